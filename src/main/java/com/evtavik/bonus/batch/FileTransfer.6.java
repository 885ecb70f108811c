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

/**
 * Loads the current input from _tb into staging tables, one method per table. Every method reads
 * the same shared iterator and connection, so _tb, _connectionBatch and _negNumCode must be set
 * before a method is called.
 */
public class FileTransfer {

	static Logger _logger = Logger.getLogger(FileTransfer.class);
	static Connection _connectionBatch = null;
	static TransferBase _tb;
	//음의 표시자
	static List<String> _negNumCode = null;

	/**
	 * TR_FTTXR 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean FTTXR(String date, int dLength) throws SQLException, IOException {

		// The table is emptied first, so each run loads only the current file.
		RemoveData("TR_FTTXR");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_FTTXR (DATE, ENTRYDT, TXNIDCD, ACCIDNO, CURCD, TXNAMT, CHANNEL, TXNSEQ) VALUES (?,?,?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.FTTXR ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();

			// The pipe has to be escaped because split takes a regular expression. Trailing empty
			// fields are dropped by split, which can make the field count differ from dLength.
			arr = line.split("\\|");

			// Lines whose field count is not exactly dLength are logged in full and skipped.
			if (arr.length == dLength) {

				// Date and time come from two separate fields and are joined before the 14-digit
				// yyyyMMddHHmmss check.
				String entrydt = removeSpaces(arr[5] + arr[18]);
				String txnidcd = removeSpaces(arr[8]);
				String accidno = removeSpaces(arr[0]);
				String curcd = removeSpaces(arr[1]);
				String txnamt = removeSpaces(arr[23]);
				String channel = removeSpaces(arr[66]);
				String txntlr = removeSpaces(arr[14]);
				String txnser = removeSpaces(arr[15]);
				String amount;

				// The last of the 15 amount characters is looked up in _negNumCode. A position 0
				// to 9 marks a negative amount, and that position becomes the last digit. For
				// example, if the code at position 3 ends "00000000000123", the amount becomes
				// "-000000000001233". Any other character leaves the text as is. Values shorter
				// than 15 characters make substring throw and stop the whole load.
				digits = _negNumCode.indexOf(txnamt.substring(14, 15));
				// Both sides are always evaluated because & is not short-circuit, but the result
				// is the same as &&.
				if (digits > -1 & digits < 10)
					amount = "-" + txnamt.substring(0, 14) + digits ;
				else
					amount = txnamt;

				// The checks run in order, and only the first failure is logged. A row that fails
				// any check is skipped and never added to the batch.
				if (!Validate.isDate(entrydt,"yyyyMMddHHmmss"))
					_logger.error(String.format("entrydt format error: %d, %s", i, entrydt));
				else if (txnidcd.length() > 5)
					_logger.error(String.format("txnIdcd length error: %d, %s", i, txnidcd));
				else if (accidno.length() > 13)
					_logger.error(String.format("accidno length error: %d, %s", i, accidno));
				else if (curcd.length() > 3)
					_logger.error(String.format("curcd length error: %d, %s", i, curcd));
				else if (txnamt.length() > 15 || !Validate.isInteger(amount))
					_logger.error(String.format("txnamt length error: %d, %s", i, txnamt));
				else if (channel.length() > 2)
					_logger.error(String.format("channel length error: %d, %s", i, channel));
				else if ((txntlr + txnser).length() > 13)
					_logger.error(String.format("TXNSEQ length error: %d, %s", i, txntlr + txnser));
				else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0) {

					pstmtUpdate.setString(1, date);
					pstmtUpdate.setString(2, entrydt);
					pstmtUpdate.setString(3, txnidcd);
					pstmtUpdate.setString(4, accidno);
					pstmtUpdate.setString(5, curcd);
					pstmtUpdate.setString(6, amount);
					pstmtUpdate.setString(7, channel);
					// TXNSEQ is the two parts joined together, so their combined length is what
					// the check above limits to 13.
					pstmtUpdate.setString(8, txntlr + txnser);
					pstmtUpdate.addBatch();
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			// Every 50000 input lines, counted whether a line was accepted or not, the pending
			// batch is executed and committed. Chunks committed earlier stay in the table if a
			// later chunk fails.
			if (i % 50000 == 0) {
				// The update counts returned for the batch are added together to give the logged
				// total of processed rows.
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				// A new statement is prepared after each commit, and the next rows are added to
				// it.
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.FTTXR----->" + i);
			}
			i++;
        }
        if (i % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.FTTXR PROCESSED %d", total));
		return true;
	}

	/**
	 * TR_TITXNREC 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean TITXNREC(String date, int dLength) throws SQLException, IOException {

		RemoveData("TR_TITXNREC");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_TITXNREC (DATE, ENTRYDT, TXNIDCD, ACCIDNO, TXNAMT, TXNSEQ) VALUES (?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.TITXNREC ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();

			// This file uses ":=" as the field separator, not the pipe.
			arr = line.split(":=");

			if (arr.length == dLength) {

				String entrydt = removeSpaces(arr[1] + arr[2]);
				String txnidcd = removeSpaces(arr[3]);
				String accidno = removeSpaces(arr[0]);
				String txnamt  = removeSpaces(arr[4]);
				// Field 5 must hold at least 13 characters. The first 6 are one part of the
				// sequence and the next 7 are the other, and a shorter field makes substring
				// throw.
				String txntlr  = removeSpaces(arr[5].substring(0, 6));
				String txnser  = removeSpaces(arr[5].substring(6, 13));
				String amount;

				digits = _negNumCode.indexOf(txnamt.substring(14, 15));
				if (digits > -1 & digits < 10)
					amount = "-" + txnamt.substring(0, 14) + digits ;
				else
					amount = txnamt;

				if (!Validate.isDate(entrydt,"yyyyMMddHHmmss"))
					_logger.error(String.format("entrydt format error: %d, %s", i, entrydt));
				else if (txnidcd.length() > 5)
					_logger.error(String.format("txnIdcd length error: %d, %s", i, txnidcd));
				else if (accidno.length() > 13)
					_logger.error(String.format("accidno length error: %d, %s", i, accidno));
				else if (txnamt.length() > 15 || !Validate.isInteger(amount))
					_logger.error(String.format("txnamt length error: %d, %s", i, txnamt));
				else if ((txntlr + txnser).length() > 13)
					_logger.error(String.format("TXNSEQ length error: %d, %s", i, txntlr + txnser));
				else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0)  {

					pstmtUpdate.setString(1, date);
					pstmtUpdate.setString(2, entrydt);
					pstmtUpdate.setString(3, txnidcd);
					pstmtUpdate.setString(4, accidno);
					pstmtUpdate.setString(5, txnamt);
					pstmtUpdate.setString(6, txntlr + txnser);
					pstmtUpdate.addBatch();
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TITXNREC----->" + i);
			}
			i++;
        }
        if (i % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.TITXNREC PROCESSED %d", total));
		return true;
	}

	/**
	 * TR_SATXN 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean SATXNREC(String date, int dLength) throws SQLException, IOException {

		RemoveData("TR_SATXN");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_SATXN (DATE, IDCODE, ENTRYDT, TXNIDCD, ACCIDNO, TXNAMT, TXNSEQ) VALUES(?,?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String txnAmt;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.SATXN ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split(":=");

			if (arr.length == dLength) {

				String idCode = removeSpaces(arr[1]);

				// Rows whose id code fails Validate.isID are skipped without any log line.
				if (Validate.isID(idCode)) {
					String entRydt = removeSpaces(arr[2] + arr[3]);
					String txnIdcd = removeSpaces(arr[4]);
					String accIdno = removeSpaces(arr[0]);
					// The amount is not passed through removeSpaces here, so spaces in the field
					// make the integer check fail.
					txnAmt  = arr[6];
					String txnSeq  = removeSpaces(arr[7]);
					String amount;

					digits = _negNumCode.indexOf(txnAmt.substring(14, 15));
					if (digits > -1 & digits < 10)
						amount = "-" + txnAmt.substring(0, 14) + digits ;
					else
						amount = txnAmt;

					if (!Validate.isDate(entRydt,"yyyyMMddHHmmss"))
						_logger.error(String.format("entrydt format error: %d, %s", i, entRydt));
					else if (txnIdcd.length() > 5)
						_logger.error(String.format("txnIdcd length error: %d, %s", i, txnIdcd));
					else if (accIdno.length() > 13)
						_logger.error(String.format("accIdno length error: %d, %s", i, accIdno));
					else if (txnAmt.length() > 15 || !Validate.isInteger(amount))
						_logger.error(String.format("txnAmt length error: %d, %s", i, txnAmt));
					else if (txnSeq.length() > 13)
						_logger.error(String.format("txnSeq length error: %d, %s", i, txnSeq));
					else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0) {

						pstmtUpdate.setString(1, date);
						pstmtUpdate.setString(2, idCode);
						pstmtUpdate.setString(3, entRydt);
						pstmtUpdate.setString(4, txnIdcd);
						pstmtUpdate.setString(5, accIdno);
						pstmtUpdate.setString(6, amount);
						pstmtUpdate.setString(7, txnSeq);
						pstmtUpdate.addBatch();
					}
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d(%d) \n%s", i, arr.length, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_SATXN----->" + i);
			}
			i++;
        }
        if (i % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }
		_logger.info(String.format("FileTransfer.TR_SATXN PROCESSED %d", total));
		return true;
	}

	/**
	 * TR_QATXN 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean QATXNREC(String date, int dLength) throws SQLException, IOException {

		RemoveData("TR_QATXN");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_QATXN (DATE, IDCODE, ENTRYDT, TXNIDCD, ACCIDNO, TXNAMT, TXNSEQ) VALUES (?,?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String amount;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.QATXN ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split(":=");

			if (arr.length == dLength) {

				String idcode = removeSpaces(arr[1]);
				// Rows whose id code fails Validate.isID are skipped without any log line.
				if(Validate.isID(idcode)) {

					String entrydt = removeSpaces(arr[2] + arr[3]);
					String txnidco = removeSpaces(arr[4]);
					String accidno = removeSpaces(arr[0]);
					String txnamt  = arr[6];
					String txnseq  = removeSpaces(arr[7]);

					digits = _negNumCode.indexOf(txnamt.substring(14, 15));
					if (digits > -1 & digits < 10)
						amount = "-" + txnamt.substring(0, 14) + digits ;
					else
						amount = txnamt;

					if (!Validate.isDate(entrydt,"yyyyMMddHHmmss"))
						_logger.error(String.format("entrydt length error: %d, %s", i, entrydt));
					else if (txnidco.length() > 5)
						_logger.error(String.format("txnidco length error: %d, %s", i, txnidco));
					else if (accidno.length() > 13)
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					else if (txnamt.length() > 15 || !Validate.isInteger(amount))
						_logger.error(String.format("txnamt length error: %d, %s", i, txnamt));
					else if (txnseq.length() > 13)
						_logger.error(String.format("txnseq length error: %d, %s", i, txnseq));
					else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0)  {

						pstmtUpdate.setString(1, date);
						pstmtUpdate.setString(2, idcode);
						pstmtUpdate.setString(3, entrydt);
						pstmtUpdate.setString(4, txnidco);
						pstmtUpdate.setString(5, accidno);
						pstmtUpdate.setString(6, amount);
						pstmtUpdate.setString(7, txnseq);
						pstmtUpdate.addBatch();
					}
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.QATXN----->" + i);
			}
			i++;
        }
        if (i % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.QATXN PROCESSED %d", total));
		return true;
	}

	/**
	 * TR_ATRECORD 테이블에 데이터 삽입
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean ATRECORD(int dLength) throws SQLException, IOException {

		RemoveData("TR_ATRECORD");
		_connectionBatch.setAutoCommit(false);

        // DATE is set on the database side to the server's current day. Style 112 gives yyyymmdd
        // text.
        String sqlStr = "INSERT INTO TR_ATRECORD (DATE, TXNSEQNO, CHGAMT) VALUES(convert(varchar, getdate(), 112),?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.ATRECORD ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");

			if (arr.length == dLength) {
				// Characters 4 to 16 of the first field become the sequence number. A first field
				// shorter than 17 characters makes substring throw.
				String txnSeqno = removeSpaces(arr[0].substring(4, 17));
				String chgAmt = removeSpaces(arr[28]);

				if (txnSeqno.length() > 17)
					_logger.error(String.format("txnSeqno length error: %d, %s", i, txnSeqno));
				else if (chgAmt.length() > 6)
					_logger.error(String.format("chgAmt length error: %d, %s", i, chgAmt));
				else {

					pstmtUpdate.setString(1, txnSeqno);
					pstmtUpdate.setString(2, chgAmt);
					pstmtUpdate.addBatch();
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_ATRECORD----->" + i);
			}
			i++;
        }
        if (i % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.TR_ATRECORD PROCESSED %d", total));
		return true;
	}

	/**
	 * CUST_SERVICE 테이블에 데이터 삽입
	 *
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean ATCSTELE(int dLength) throws SQLException, IOException {

		//개별 서비스를 삭제한다.
		String[] svc_ids = new String[] {
				"SVC004"
				,"SVC005"
				};
		// Only rows for these service ids are removed before the reload. Other services in
		// CUST_SERVICE are kept.
		RemoveService(svc_ids);

		// The GUID is generated per row from NEWID() with the hyphens removed. The modifier and
		// confirmer are always 'system' with the server time.
		String sqlStr = "INSERT INTO CUST_SERVICE (GUID,CUSTID,SVC_ID,ACC_NUM,APPLY_DT,RMK_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)"
				+ "  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

		String id, svc_id, acc_num, apply_dt, rmk_dt, enable_dt, stat;
		enable_dt = null;
		int i = 1;
		int total = 0;
		_logger.info(String.format("FileTransfer.ATCSTELE ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// This is a fixed-width record, and its length is checked in bytes of the data
			// charset. The substrings below count characters, so the positions match the bytes
			// only for single-byte content.
			if (line.getBytes(_tb.charsetNameD).length != dLength)
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			else {
				// Positions 0 to 10 hold the customer id, 11 to 16 the service id, 17 to 18 the
				// status and 19 to 26 the apply date.
				id = line.substring(0, 11).replaceAll("\\s","");
				stat = line.substring(17, 19);

				// Only status "01" rows with a valid id are inserted. Other rows are skipped
				// without a log line.
				if (Validate.isID(id) && "01".equals(stat)) {
					svc_id = line.substring(11, 17).replaceAll("\\s","");
					acc_num = null;
					apply_dt = line.substring(19, 27).replaceAll("\\s","");
					rmk_dt = null;
					enable_dt = null;

					// A blank apply date is allowed and is stored as an empty string. Only a
					// non-empty date must parse as yyyyMMdd.
					if (apply_dt.length() > 0 && !Validate.isDate(apply_dt,"yyyyMMdd")) {
						_logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
					}
					else {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, svc_id);
						pstmtUpdate.setString(3, acc_num);
						pstmtUpdate.setString(4, apply_dt);
						pstmtUpdate.setString(5, rmk_dt);
						pstmtUpdate.setString(6, enable_dt);
						pstmtUpdate.addBatch();
					}
				}
			}
			// This load commits every 30000 lines instead of 50000.
			if (i % 30000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.ATCSTELE----->" + i);
			}
			i++;
		}
		if (i % 30000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.ATCSTELE PROCESSED %d", total));
		return true;
	}

}
