package com.evtavik.bonus.batch;

import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class FileTransfer {
	
	static Logger _logger = Logger.getLogger(FileTransfer.class);
	static Connection _connectionBatch = null;
	static TransferBase _tb;
	static List<String> _negNumCode = null;	
	
	
	/**
	 * Reads fixed-width records from _tb and inserts those of exactly dLength bytes into
	 * CUST_PRODUCT. Rows are committed in chunks of 30000 input lines, and the method always
	 * returns true unless an exception is thrown.
	 */
	private static boolean SKCBPUDT(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveProduct(new String[] { "DPT000" }); //將DB中DPT000部分的bonus product清掉	
		String sqlStr = "INSERT INTO CUST_PRODUCT "
				+ "(GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,ACC_NUM,AMONUT,APPLY_DT,RMK_DT,PAY_TRANS,EXPIRY_DT,"
				+ "CARD_TYPE,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  "
				+ "VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
		// Auto-commit is turned off so that rows are committed in chunks by the loop rather than
		// one at a time.
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1, total = 0;
		Double amt = 0.0;
		String enable_dt = null;
		_logger.info(String.format("FileTransfer.SKCBPUDT ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// The length is counted in bytes of _tb.charsetNameD, while the field offsets below
			// are character indexes, so the offsets only line up when each character in the record
			// takes one byte.
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				String id = line.substring(0, 10).replaceAll("\\s", "");
				if (!Validate.isID(id)) {
					String category_A = line.substring(10, 16).replaceAll("\\s", "");
					String category_B= line.substring(16, 22).replaceAll("\\s", "");
					String category_C = line.substring(22, 28).replaceAll("\\s", "");
					String acc_num = line.substring(34, 53).replaceAll("\\s", ""); // N(19)
					String amount1 = line.substring(53, 63).replaceAll("\\s", ""); // N(10)
					String amount2 = line.substring(63, 67).replaceAll("\\s", ""); // N(4)
					String apply_dt = line.substring(67, 75).replaceAll("\\s", ""); // yyyyMMdd
					String rmk_dt = line.substring(75, 83).replaceAll("\\s", ""); // yyyyMMdd
					String pay_trans = line.substring(83, 85).replaceAll("\\s", "");
					String expire_dt = line.substring(85, 93).replaceAll("\\s", ""); // yyyyMMdd
					String card_type = line.substring(93, 99).replaceAll("\\s", "");
					enable_dt = line.substring(99, 107).replaceAll("\\s", ""); // yyyyMMdd
					// The integer and fraction parts are joined as text before parsing, e.g.
					// "0000001234" and "5600" give "0000001234.5600", which is 1234.56. An empty
					// or non-numeric part throws NumberFormatException and ends the whole run.
					amt = Double.parseDouble(String.format("%s.%s", amount1, amount2));
					pstmtUpdate.setString(1, id);
					pstmtUpdate.setString(2, category_A);
					pstmtUpdate.setString(3, category_B);
					pstmtUpdate.setString(4, category_C);
					pstmtUpdate.setString(5, acc_num);
					pstmtUpdate.setDouble(6, amt);
					pstmtUpdate.setString(7, apply_dt);
					pstmtUpdate.setString(8, rmk_dt);
					// Only the code "01" maps to "Y". Any other value, including blank, is stored
					// as "N".
					pstmtUpdate.setString(9, "01".equals(pay_trans) ? "Y" : "N");
					pstmtUpdate.setString(10, expire_dt);
					pstmtUpdate.setString(11, card_type);
					pstmtUpdate.setString(12, enable_dt);
					pstmtUpdate.addBatch();
				}

			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			// i counts every line read, rejected ones included, so a commit happens every 30000
			// input lines, not every 30000 inserted rows.
			if ((i % 30000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				// A new statement is prepared after each commit, so the next batch starts empty.
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.SKCBPUDT----->" + i);
			}
			i++;
		}
		if ((i % 30000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBPUDT PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Reads pipe-delimited records with exactly dLength fields into TR_FSCST, taking the ID from
	 * field 4, the status from field 5 and the dates from fields 43 and 156.
	 */
	private static boolean FSCST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FSCST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FSCST(IDCODE,ACCIDNO,CUSTSTAT,OPENDATE,CLSDATE) VALUES (?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		int i = 1, total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_FSCST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// String.split drops trailing empty strings, so a line whose last fields are blank
			// yields fewer elements and fails the dLength check.
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String id = removeSpaces(arr[4]);
				String stat = removeSpaces(arr[5]);
				// Only records whose ID passes Validate.isID and whose status is "00" or "01" are
				// loaded. Others are skipped without a log entry.
				if (Validate.isID(id) && ("00".equals(stat) || "01".equals(stat))) {
					String accIdNo = removeSpaces(arr[0]);
					String _stat = removeSpaces(arr[5]);
					String openDt = removeSpaces(arr[43]);
					String clsDt = removeSpaces(arr[156]);
					// A value that is not a valid yyyyMMdd date is stored as NULL rather than
					// rejecting the row.
					openDt = Validate.isDate(openDt, "yyyyMMdd") ? openDt : null;
					clsDt = Validate.isDate(clsDt, "yyyyMMdd") ? clsDt : null;
					// Account numbers longer than 13 characters are logged and skipped. Shorter
					// ones are inserted as they are.
					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, accIdNo);
						pstmtUpdate.setString(3, _stat);
						pstmtUpdate.setString(4, openDt);
						pstmtUpdate.setString(5, clsDt);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_FSCST----->" + i);
			}
			i++;
		}
		if ((i % 50000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_FSCST PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads account balances into TR_FSMST from fields 0, 1 and 8 of records whose status field 2
	 * is "00" or "01".
	 */
	private static boolean FSMST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FSMST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FSMST(ACCIDNO,CURCD,BAL) VALUES (?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String amount = null;
		int i = 1, total = 0, digits = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_FSMST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String stat = removeSpaces(arr[2]);
				if ("00".equals(stat) || "01".equals(stat)) {
					String accIdNo = removeSpaces(arr[0]);
					String curcd = removeSpaces(arr[1]);
					String bal = removeSpaces(arr[8]);
					// the 15th character may be a sign code marking a negative amount
					digits = _negNumCode.indexOf(bal.substring(14, 15));
		    		if (digits > -1 && digits < 10 ) {
						amount = "-" + bal.substring(0, 14) + digits;
					} else amount = bal;
					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else if (curcd.length() > 3) {
						_logger.error(String.format("curcd length error: %d, %s", i, curcd));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						_logger.error(String.format("bal length error: %d, %s", i, bal));
					} else {
						pstmtUpdate.setString(1, accIdNo);
						pstmtUpdate.setString(2, curcd);
						pstmtUpdate.setString(3, amount);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			// Commits happen every 50000 input lines counted by i, whether or not the lines were
			// inserted.
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_FSMST----->" + i);
			}
			i++;
		}
		if ((i % 50000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_FSMST PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads TR_FTCST from pipe-delimited records, taking the ID from field 3, the status from
	 * field 4 and the dates from fields 22 and 103.
	 */
	private static boolean FTCST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FTCST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FTCST (IDCODE,ACCIDNO,CUSTSTAT,OPENDATE,CLSDATE) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		int i = 1, total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.FTCST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String id = removeSpaces(arr[3]);
				String custstat = removeSpaces(arr[4]);
				// Only customer status "00" is loaded. FSCST also accepts "01".
				if (Validate.isID(id) && "00".equals(custstat)) {
					String accidno = removeSpaces(arr[0]);
					String opendate = removeSpaces(arr[22]);
					String clsdate = removeSpaces(arr[103]);
					opendate = Validate.isDate(opendate, "yyyyMMdd") ? opendate : null;
					clsdate = Validate.isDate(clsdate, "yyyyMMdd") ? clsdate : null;
					if (accidno.length() > 13) {
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, accidno);
						pstmtUpdate.setString(3, custstat);
						pstmtUpdate.setString(4, opendate);
						pstmtUpdate.setString(5, clsdate);
						pstmtUpdate.addBatch();

					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.FTCST----->" + i);
			}
			i++;
		}
		if ((i % 50000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.FTCST PROCESSED %d", total));
		return true;
	}
	
	
	/**
	 * Loads TR_FTMST, taking the account from field 3, the currency from field 4 and the balance
	 * from field 34.
	 */
	private static boolean FTMST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FTMST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FTMST (ACCIDNO, CURCD, BAL, TISTATCD) VALUES(?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String amount = null;
		int i = 1, total = 0, digits = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.FTMST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String tistatcd = removeSpaces(arr[36]);
				// Rows are kept only when the status in field 36 is "0" or "6", and that status is
				// stored with the row.
				if ("0".equals(tistatcd) || "6".equals(tistatcd)) {
					String accidno = removeSpaces(arr[3]);
					String curcd = removeSpaces(arr[4]);
					String bal = removeSpaces(arr[34]);
					// the 15th character may be a sign code marking a negative amount
					digits = _negNumCode.indexOf(bal.substring(14, 15));
					if (digits > -1 && digits < 10) {
						amount = "-" + bal.substring(0, 14) + digits;
					} else amount = bal;
					if (accidno.length() > 13) {
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else if (curcd.length() > 3) {
						_logger.error(String.format("curcd length error: %d, %s", i, curcd));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						_logger.error(String.format("bal length error: %d, %s", i, bal));
					} else {
						pstmtUpdate.setString(1, accidno);
						pstmtUpdate.setString(2, curcd);
						pstmtUpdate.setString(3, amount);
						pstmtUpdate.setString(4, tistatcd);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.FTMST----->" + i);
			}
			i++;
		}
		if ((i % 50000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.FTMST PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads closing rates into TR_CZRATE, taking the currency from field 0, the date from field 2
	 * and the rate from field 9.
	 */
	private static boolean CZRATE(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_CZRATE");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CZRATE(CURRCODE,TXNDATE,CLOSERAT,CLOSFLAG) VALUES (?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String closflag = null;
		int i = 1, total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_CZRATE ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				closflag = removeSpaces(arr[1]);
				// Only rows with the flag "1" are loaded, so the stored CLOSFLAG is always "1".
				if ("1".equals(closflag)) {
					String currcode = removeSpaces(arr[0]);
					String txndate = removeSpaces(arr[2]);
					String caselrat = removeSpaces(arr[9]);
					if (currcode.length() > 3) {
						_logger.error(String.format("currcode length error: %d, %s", i, currcode));
					} else if (txndate.length() > 0 && !Validate.isDate(txndate, "yyyyMMdd")) {
						_logger.error(String.format("txndate format error: %d, %s", i, txndate));
					} else if (caselrat.length() > 12 || !Validate.isInteger(caselrat)) {
						_logger.error(String.format("caselrat format error: %d, %s", i, caselrat));
					} else {
						pstmtUpdate.setString(1, currcode);
						pstmtUpdate.setString(2, txndate);
						pstmtUpdate.setString(3, caselrat);
						pstmtUpdate.setString(4, closflag);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_CZRATE----->" + i);
			}
			i++;
		}
		if ((i % 50000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_CZRATE PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads TR_TICUSTER with customers of status "00" that have a valid ID and a positive balance.
	 */
	private static boolean TICUSTER(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_TICUSTER");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_TICUSTER(IDCODE,ACCIDNO,BAL,CUSTSTAT,OPENDATE,CLSDATE) VALUES (?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		int i = 1, total = 0, digits = 0;
		String amount = null;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_TICUSTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String id = removeSpaces(arr[3]);
				String stat = removeSpaces(arr[4]);
				if (Validate.isID(id) && "00".equals(stat)) {
					String accIdNo = removeSpaces(arr[0]);
					String bal = removeSpaces(arr[19]);
					String openDt = removeSpaces(arr[53]);
					String clsDt = removeSpaces(arr[82]);
					// the 15th character may be a sign code marking a negative amount
					digits = _negNumCode.indexOf(bal.substring(14, 15));
		    		if (digits > -1 && digits < 10 ) {
						amount = "-" + bal.substring(0, 14) + digits;
					} else amount = bal;
					
					openDt = Validate.isDate(openDt, "yyyyMMdd") ? openDt : null;
					clsDt = Validate.isDate(clsDt, "yyyyMMdd") ? clsDt : null;
					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else if (bal.length() <= 15 && Validate.isInteger(amount)) {
						// Only amounts greater than zero are inserted. Zero and negative balances
						// are dropped without a log entry.
						if (new BigInteger(amount).compareTo(new BigInteger("0")) > 0 ) {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, accIdNo);
						pstmtUpdate.setString(3, amount);
						pstmtUpdate.setString(4, stat);
						pstmtUpdate.setString(5, openDt);
						pstmtUpdate.setString(6, clsDt);
						pstmtUpdate.addBatch();
						}
					} else {
						_logger.error(String.format("bal format error: %d, %s", i, bal));
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_TICUSTER----->" + i);
			}
			i++;
		}

		if ((i % 50000) != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.TR_TICUSTER PROCESSED %d", total));
		return true;
	}
	
}
