package com.evtavik.bonus.batch;

import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class FileTransfer {
	/**
	 * Shared static state: every loader reads lines from _tb.DataIterator and writes through
	 * _connectionBatch. Both must be set before any loader runs, and loaders must not run at the
	 * same time.
	 */
	static Logger _logger = Logger.getLogger(FileTransfer.class);

	static Connection _connectionBatch = null;

	static TransferBase _tb;
	/**
	 * Ordered list of sign-marker characters. The index of a character, 0 to 9, is the digit it
	 * stands for.
	 */
	static List<String> _negNumCode = null;

	/**
	 * Loads TR_TIMASTER from "|"-separated lines. Only lines with exactly dLength fields and a
	 * status of "0" or "6" in field 25 are inserted. When isRemove is true, the table is cleared
	 * first, so the load replaces its contents. Otherwise the rows are appended.
	 */
	private static boolean TIMASTER(int dLength, boolean isRemove) throws SQLException, IOException {
		if (isRemove) {
			RemoveData("TR_TIMASTER");
		}
		
		// Auto-commit is turned off so the inserts are committed in chunks, not row by row.
		FileTransfer._connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_TIMASTER(ACCIDNO,PRDCODE, TIACCIDNO, TIAMT) VALUES (?,?,?,?)";
		PreparedStatement pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String tiAccIdNo;
		String prdcode;
		String accIdNo;
		String stat;
		int i = 1;
		int total = 0;
		int digits = 0;
		String[] arr = null;

		String tiAmt = null;

		FileTransfer._logger.info(String.format("FileTransfer.TR_TIMASTER ROWS %d", FileTransfer._tb.DataSize));
		while (FileTransfer._tb.DataIterator.hasNext()) {
			line = FileTransfer._tb.DataIterator.nextLine();

			arr = line.split("\\|");
			// A line with the wrong field count is logged with its line number and skipped. It is
			// never partly inserted.
			if (arr.length == dLength) {
				stat = FileTransfer.removeSpaces(arr[25]);
				if ("0".equals(stat) || "6".equals(stat)) {
					accIdNo = FileTransfer.removeSpaces(arr[3]);
					prdcode = FileTransfer.removeSpaces(arr[8]);
					tiAccIdNo = FileTransfer.removeSpaces(arr[0]);
					tiAmt = FileTransfer.removeSpaces(arr[21]);

					// 負數格式轉換
					digits = FileTransfer._negNumCode.indexOf(tiAmt.substring(14, 15));
					if (digits > -1 && digits < 10)
						tiAmt = new StringBuilder("-").append(tiAmt.substring(0, 14)).append(digits).toString();

					// Rows whose keys are too long for the columns are logged and dropped, not
					// truncated. Only the first failing check is reported.
					if (accIdNo.length() > 13) {
						FileTransfer._logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else if (prdcode.length() > 7) {
						FileTransfer._logger.error(String.format("prdcode length error: %d, %s", i, prdcode));
					} else if (tiAccIdNo.length() > 13) {
						FileTransfer._logger.error(String.format("tiAccIdNo length error: %d, %s", i, tiAccIdNo));
					} else {
						pstmtUpdate.setString(1, accIdNo);
						pstmtUpdate.setString(2, prdcode);
						pstmtUpdate.setString(3, tiAccIdNo);
						pstmtUpdate.setString(4, tiAmt);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				FileTransfer._logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			// Commits every 50000 input lines. The count uses i, so lines that were rejected,
			// filtered out or logged also count. A failure later in the loop leaves the earlier
			// chunks committed.
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				FileTransfer._connectionBatch.commit();
				
				// Starts the next chunk with a new statement on the same connection. Auto-commit
				// stays off, so the next rows are again committed only at the next boundary or
				// after the loop.
				FileTransfer._connectionBatch.setAutoCommit(false);
				pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
				FileTransfer._logger.info(new StringBuilder("FileTransfer.TR_TIMASTER----->").append(i).toString());
			}
			i++;
		}
		// Sends and commits the rows still batched after the last full 50000-line chunk. total
		// sums the update counts the driver returns, not the number of lines read.
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			FileTransfer._connectionBatch.commit();
		}
		FileTransfer._logger.info(String.format("FileTransfer.TR_TIMASTER PROCESSED %d", total));
		
		// Runs only after the final commit, so every chunk is already written.
		FileTransfer.ShrinkDBLog();
		
		return true;
	}

	/**
	 * Loads TR_SAMST from ":="-separated lines, keeping only rows whose field 2 passes
	 * Validate.isID. When isRemove is true, the table is cleared first.
	 */
	private static boolean SAMASTER(int dLength, boolean isRemove) throws SQLException, IOException {
		if (isRemove) {
			RemoveData("TR_SAMST");
		}
		
		FileTransfer._connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_SAMST (IDCODE, PRDCODE, ACCIDNO, BAL, OPENDATE, STKFLAG, VISAFLAG) VALUES(?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String idCode;
		String accIdno;
		String prdCode;
		String bal;
		String stkfLag;
		String visafLag;
		String openDate;
		int i = 1;
		int total = 0;
		int digits = 0;
		String[] arr = null;

		FileTransfer._logger.info(String.format("FileTransfer.SAMST ROWS %d", FileTransfer._tb.DataSize));
		while (FileTransfer._tb.DataIterator.hasNext()) {
			line = FileTransfer._tb.DataIterator.nextLine();

			arr = line.split(":=");
			if (arr.length == dLength) {
				idCode = FileTransfer.removeSpaces(arr[2]);
				if(Validate.isID(idCode)) {
					prdCode = FileTransfer.removeSpaces(arr[1]);
					accIdno = FileTransfer.removeSpaces(arr[0]);
					// bal is kept untrimmed, unlike the other fields. Its length and sign
					// character are taken from the raw text.
					bal = arr[6];
					openDate = FileTransfer.removeSpaces(arr[5]);
					stkfLag = FileTransfer.removeSpaces(arr[3]);
					visafLag = FileTransfer.removeSpaces(arr[4]);

					// A date that does not parse as yyyyMMdd is stored as null rather than
					// rejecting the row.
					openDate = Validate.isDate(openDate, "yyyyMMdd") ? openDate : null;
					
					// 負數格式轉換
					digits = FileTransfer._negNumCode.indexOf(bal.substring(14, 15));
					// Same sign rule as in TIMASTER. The converted value goes into the insert,
					// while the length check below still tests the raw bal.
					String amount = (digits > -1 && digits < 10)
							? new StringBuilder("-").append(bal.substring(0, 14)).append(digits).toString()
							: bal;

					if (prdCode.length() > 7) {
						FileTransfer._logger.error(String.format("prdCode length error: %d, %s", i, prdCode));
					} else if (accIdno.length() > 13) {
						FileTransfer._logger.error(String.format("accIdno length error: %d, %s", i, accIdno));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						FileTransfer._logger.error(String.format("bal length error: %d, %s", i, bal));
					} else if (stkfLag.length() > 1) {
						FileTransfer._logger.error(String.format("stkfLag length error: %d, %s", i, stkfLag));
					} else if (visafLag.length() > 6) {
						FileTransfer._logger.error(String.format("visafLag length error: %d, %s", i, visafLag));
					} else {
						pstmtUpdate.setString(1, idCode);
						pstmtUpdate.setString(2, prdCode);
						pstmtUpdate.setString(3, accIdno);
						pstmtUpdate.setString(4, amount);
						pstmtUpdate.setString(5, openDate);
						pstmtUpdate.setString(6, stkfLag);
						pstmtUpdate.setString(7, visafLag);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				FileTransfer._logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				FileTransfer._connectionBatch.commit();
				
				FileTransfer._connectionBatch.setAutoCommit(false);
				pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
				FileTransfer._logger.info(new StringBuilder("FileTransfer.TR_SAMST----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			FileTransfer._connectionBatch.commit();
		}
		
		FileTransfer._logger.info(String.format("FileTransfer.TR_SAMST PROCESSED %d", total));
		return true;
	}

	/**
	 * Always clears TR_ATALAPL before loading. Keeps only rows with a valid ID in field 2 and a
	 * status of "01" or "02" in field 3.
	 */
	private static boolean ATALAPL(int dLength) throws SQLException, IOException {
		RemoveData("TR_ATALAPL");
		
		FileTransfer._connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_ATALAPL (ATALA_ID_CODE, ATALA_ACC_ID_NO, ATALA_APPLY_DATE, ATALA_NOW_STAT, ATALA_CHG_DATE, ATALA_USED_DATE) VALUES (?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String idcode;
		String accidno;
		String nowstat;
		String applydate;
		String useddate;
		String chgdate;
		
		int i = 1;
		int total = 0;
		String[] arr = null;
		FileTransfer._logger.info(String.format("FileTransfer.ATALAPL ROWS %d", FileTransfer._tb.DataSize));
		while (FileTransfer._tb.DataIterator.hasNext()) {
			line = FileTransfer._tb.DataIterator.nextLine();

			arr = line.split(":=");
			if (arr.length == dLength) {
				idcode = FileTransfer.removeSpaces(arr[2]);
				nowstat = FileTransfer.removeSpaces(arr[3]);
				if (Validate.isID(idcode) && ("01".equals(nowstat) || "02".equals(nowstat))) {
					accidno = FileTransfer.removeSpaces(arr[1]);
					applydate = FileTransfer.removeSpaces(arr[6]);
					chgdate = FileTransfer.removeSpaces(arr[8]);
					useddate = FileTransfer.removeSpaces(arr[7]);

					// Each invalid date is set to null on its own, so one bad date does not drop
					// the row.
					applydate = Validate.isDate(applydate, "yyyyMMdd") ? applydate : null;
					chgdate = Validate.isDate(chgdate, "yyyyMMdd") ? chgdate : null;
					useddate = Validate.isDate(useddate, "yyyyMMdd") ? useddate : null;

					if (accidno.length() > 13) {
						FileTransfer._logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else if (nowstat.length() > 2) {
						FileTransfer._logger.error(String.format("nowstat length error: %d, %s", i, nowstat));
					} else {
						pstmtUpdate.setString(1, idcode);
						pstmtUpdate.setString(2, accidno);
						pstmtUpdate.setString(3, applydate);
						pstmtUpdate.setString(4, nowstat);
						pstmtUpdate.setString(5, chgdate);
						pstmtUpdate.setString(6, useddate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				FileTransfer._logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				FileTransfer._connectionBatch.commit();
				
				FileTransfer._connectionBatch.setAutoCommit(false);
				pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
				FileTransfer._logger.info(new StringBuilder("FileTransfer.ATALAPL----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			FileTransfer._connectionBatch.commit();
		}
		
		FileTransfer._logger.info(String.format("FileTransfer.ATALAPL PROCESSED %d", total));
		return true;
	}

	/**
	 * Always clears TR_AGAPL, then loads "|"-separated lines whose field 9 is "1". Invalid dates
	 * become null.
	 */
	private static boolean AGAPL(int dLength) throws SQLException, IOException {
		RemoveData("TR_AGAPL");
		
		FileTransfer._connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_AGAPL (ACCIDNO, PRODID, APPLYDATE, STOPDATE, STATDATE) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String stat;
		String accIdno;
		String prodId;
		String applyDate;
		String stopDate;
		String statDate;
		int i = 1;
		int total = 0;
		String[] arr = null;
		FileTransfer._logger.info(String.format("FileTransfer.TR_AGAPL ROWS %d", FileTransfer._tb.DataSize));
		while (FileTransfer._tb.DataIterator.hasNext()) {
			line = FileTransfer._tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length == dLength) {
				stat = FileTransfer.removeSpaces(arr[9]);
				if ("1".equals(stat)) {
					accIdno = FileTransfer.removeSpaces(arr[3]);
					prodId = FileTransfer.removeSpaces(arr[0]);
					applyDate = FileTransfer.removeSpaces(arr[18]);
					stopDate = FileTransfer.removeSpaces(arr[19]);
					statDate = FileTransfer.removeSpaces(arr[13]);

					applyDate = Validate.isDate(applyDate, "yyyyMMdd") ? applyDate : null;
					stopDate = Validate.isDate(stopDate, "yyyyMMdd") ? stopDate : null;
					statDate = Validate.isDate(statDate, "yyyyMMdd") ? statDate : null;

					if (accIdno.length() > 13) {
						FileTransfer._logger.error(String.format("accIdno length error: %d, %s", i, accIdno));
					} else if (prodId.length() > 7) {
						FileTransfer._logger.error(String.format("prodId length error: %d, %s", i, prodId));
					} else {
						pstmtUpdate.setString(1, accIdno);
						pstmtUpdate.setString(2, prodId);
						pstmtUpdate.setString(3, applyDate);
						pstmtUpdate.setString(4, stopDate);
						pstmtUpdate.setString(5, statDate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				FileTransfer._logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				FileTransfer._connectionBatch.commit();
				
				FileTransfer._connectionBatch.setAutoCommit(false);
				pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
				FileTransfer._logger.info(new StringBuilder("FileTransfer.TR_AGAPL----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			FileTransfer._connectionBatch.commit();
		}
		
		FileTransfer._logger.info(String.format("FileTransfer.TR_AGAPL PROCESSED %d", total));
		return true;
	}

	/**
	 * Always clears TR_QAMST, then loads ":="-separated lines with a valid ID in field 2. Unlike
	 * SAMASTER, bal is trimmed before the sign conversion.
	 */
	private static boolean QAMASTER(int dLength) throws SQLException, IOException {
		RemoveData("TR_QAMST");
		
		FileTransfer._connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_QAMST (IDCODE, PRDCODE, ACCIDNO, BAL, OPENDATE) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String idcode;
		String prdcode;
		String accidno;
		String bal;
		String opendate;
		int i = 1;
		int total = 0;
		int digits = 0;
		String[] arr = null;
		FileTransfer._logger.info(String.format("FileTransfer.QAMST ROWS %d", FileTransfer._tb.DataSize));
		while (FileTransfer._tb.DataIterator.hasNext()) {
			line = FileTransfer._tb.DataIterator.nextLine();
			
			arr = line.split(":=");
			if (arr.length == dLength) {
				idcode = FileTransfer.removeSpaces(arr[2]);
				if(Validate.isID(idcode)) {
					prdcode = FileTransfer.removeSpaces(arr[1]);
					accidno = FileTransfer.removeSpaces(arr[0]);
					bal = FileTransfer.removeSpaces(arr[4]);
					opendate = FileTransfer.removeSpaces(arr[3]);

					opendate = Validate.isDate(opendate, "yyyyMMdd") ? opendate : null;

					// 負數格式轉換
					digits = FileTransfer._negNumCode.indexOf(bal.substring(14, 15));
					// Same sign rule as in SAMASTER. A bal shorter than 15 characters after
					// trimming throws here, before the length checks below run.
					String amount = (digits > -1 && digits < 10)
							? new StringBuilder("-").append(bal.substring(0, 14)).append(digits).toString()
							: bal;

					if (prdcode.length() > 7) {
						FileTransfer._logger.error(String.format("prdCode length error: %d, %s", i, prdcode));
					} else if (accidno.length() > 13) {
						FileTransfer._logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						FileTransfer._logger.error(String.format("bal length error: %d, %s", i, bal));
					} else {
						pstmtUpdate.setString(1, idcode);
						pstmtUpdate.setString(2, prdcode);
						pstmtUpdate.setString(3, accidno);
						pstmtUpdate.setString(4, amount);
						pstmtUpdate.setString(5, opendate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				FileTransfer._logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				FileTransfer._connectionBatch.commit();
				
				FileTransfer._connectionBatch.setAutoCommit(false);
				pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
				FileTransfer._logger.info(new StringBuilder("FileTransfer.QAMST----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			FileTransfer._connectionBatch.commit();
		}
		
		FileTransfer._logger.info(String.format("FileTransfer.QAMST PROCESSED %d", total));
		return true;
	}

	/**
	 * Always clears TR_CFACCONT, then loads "|"-separated lines whose field 8 is "00". Only the
	 * account ID and close date are kept.
	 */
	private static boolean CFACCONT(int dLength) throws SQLException, IOException {
		RemoveData("TR_CFACCONT");
		
		FileTransfer._connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CFACCONT(ACCIDNO, CLSDATE) VALUES (?,?)";
		PreparedStatement pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String accIdNo;
		String custstat = null;
		String clsDate;
		int i = 1;
		int total = 0;
		String[] arr = null;
		FileTransfer._logger.info(String.format("FileTransfer.TR_CFACCONT ROWS %d", FileTransfer._tb.DataSize));
		while (FileTransfer._tb.DataIterator.hasNext()) {
			line = FileTransfer._tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length == dLength) {
				custstat = FileTransfer.removeSpaces(arr[8]);
				if ("00".equals(custstat)) {
					accIdNo = FileTransfer.removeSpaces(arr[0]);
					clsDate = FileTransfer.removeSpaces(arr[7]);

					// An invalid close date is stored as null, and the row is still inserted.
					clsDate = Validate.isDate(clsDate, "yyyyMMdd") ? clsDate : null;

					if (accIdNo.length() > 13) {
						FileTransfer._logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else {
						pstmtUpdate.setString(1, accIdNo);
						pstmtUpdate.setString(2, clsDate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				FileTransfer._logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				FileTransfer._connectionBatch.commit();
				
				FileTransfer._connectionBatch.setAutoCommit(false);
				pstmtUpdate = FileTransfer._connectionBatch.prepareStatement(sqlStr);
				FileTransfer._logger.info(new StringBuilder("FileTransfer.TR_CFACCONT----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			FileTransfer._connectionBatch.commit();
		}
		
		FileTransfer._logger.info(String.format("FileTransfer.TR_CFACCONT PROCESSED %d", total));
		return true;
	}

}
