package com.evtavik.bonus.batch;
import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class FileTransfer {
	static Logger _logger = Logger.getLogger(FileTransfer.class);
	
	static Connection _connectionBonus = null;
	static Connection _connectionBatch = null;
	static TransferBase _tb;
	
	static String[] _fileDates = null;
	
	/**
	 * Loads fixed-width product lines into CUST_PRODUCT under category FUD006. Rows already stored
	 * under FUD006 are removed first, so a rerun replaces that category rather than adding to it.
	 * Always returns true; failures surface only as exceptions.
	 */
	private static boolean SKCBPTSI(int dLength) throws SQLException, IOException {
		RemoveProduct(new String[] { "FUD006" });

		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,CATEGORY_D,ACC_NUM,AMONUT,APPLY_DT,EXPIRY_DT,CARD_TYPE,PAY_TRANS,MOD_ID,MOD_TIME,COF_ID,COF_TIME) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,'N','system',GETDATE(),'system',GETDATE())";

		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, category_A, category_B, category_C, category_D, acc_num, amount, apply_dt, expire_dt, card_type;
		BigDecimal amt=null;
		_logger.info(String.format("FileTransfer.SKCBPTSI ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// The length check counts bytes in charsetNameD, but the substring offsets below count
			// chars. The two only line up when every char in the record encodes to one byte in
			// that charset.
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
					id = line.substring(0,11).replaceAll("\\s", "");//ID
				if (Validate.isID(id)) {
					category_A = line.substring(11,17).replaceAll("\\s", "");//Barcode
					// Bytes 17 to 23 of the record are never read; category B is always the fixed
					// code.
					category_B = "FUD006";
					category_C = line.substring(23,29).replaceAll("\\s", "");//Barcode			        
					category_D = line.substring(29,35).replaceAll("\\s", "");//Barcode
			        acc_num = line.substring(35,54).replaceAll("\\s", "");//卡號
			        amount = line.substring(54,68).replaceAll("\\s", "");//點數
			        apply_dt = line.substring(68,76).replaceAll("\\s", "");//累積生效時間
			        expire_dt = line.substring(86,94).replaceAll("\\s", "");//累積失效時間
			        card_type = line.substring(94,100).replaceAll("\\s", "");//紅利別
			        // An empty date is accepted and stored as empty. A non-empty date must parse
			        // as yyyyMMdd, or the line is logged and skipped.
			        if (apply_dt.length()>0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
						_logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
					}
			        else if (expire_dt.length()>0 && !Validate.isDate(expire_dt, "yyyyMMdd")) {
						_logger.error(String.format("expire_dt format error: %d, %s", i, expire_dt));
					}
			        else if (!Validate.isInteger(amount)) {
						_logger.error(String.format("amount1 format error: %d, %s", i, amount));
					}
			        else {
				        
			        	// The whole-number amount is stored with four decimals, e.g. "150" becomes
			        	// 150.0000.
			        	amt = (new BigDecimal(amount)).setScale(4, BigDecimal.ROUND_HALF_UP);

						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, category_A);
						pstmtUpdate.setString(3, category_B);
						pstmtUpdate.setString(4, category_C);
						pstmtUpdate.setString(5, category_D);
						pstmtUpdate.setString(6, acc_num);
						pstmtUpdate.setBigDecimal(7, amt);
						pstmtUpdate.setString(8, apply_dt);
						pstmtUpdate.setString(9, expire_dt);
						pstmtUpdate.setString(10, card_type);
						pstmtUpdate.addBatch();
			        }
				}
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				// i counts every line read, including rejected ones. Commits therefore happen
				// every 30000 lines of input, not every 30000 inserted rows.
				if (i % 30000 == 0) {
					// total adds the per-statement counts from executeBatch. A JDBC driver may
					// report SUCCESS_NO_INFO (-2) instead of a count, so total can differ from the
					// number of rows written.
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					// Each chunk after a commit goes through a newly prepared statement.
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.SKCBPTSI----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 30000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBPTSI PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads fixed-width transaction lines into CUST_TRANSATION, tagging each row with date.
	 * Existing CRD000 transactions for that date are removed first.
	 */
	private static boolean SKCBPRCC(String date, int dLength) throws SQLException, IOException {
		RemoveTransation(date, new String[] { "CRD000" });

		String sqlStr = "INSERT INTO CUST_TRANSATION (GUID,CUST_ID,DATE,TR_DT,CATEGORY_A,CATEGORY_B,ACC_NUM,TR_CODE,AUT_CODE,AMONUT,FEE,MCC_CODE,TR_PATH,TR_TYPE) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,0,?,'TFM002','02')";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, tr_dt, category_A, category_B, acc_num, aut_code, amount1, amount2, mcc_code;
		Double amt = 0.0;
		_logger.info(String.format("FileTransfer.SKCBPRCC ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
					id = line.substring(0,11).replaceAll("\\s", "");//ID
					if (Validate.isID(id)) {
						tr_dt = line.substring(11,19).replaceAll("\\s", "");//消費日期
						category_A = line.substring(19,25).replaceAll("\\s", "");//Barcode
						category_B = line.substring(25,31).replaceAll("\\s", "");//Barcode
				        acc_num = line.substring(53,72).replaceAll("\\s", "");//卡號
				        aut_code = line.substring(72,82).replaceAll("\\s", "");//授權碼
				        amount1 = line.substring(82,92).replaceAll("\\s", "");//點數
				        amount2 = line.substring(92,96).replaceAll("\\s", "");//點數
				        mcc_code = line.substring(110,120).replaceAll("\\s", "");//MCC
				        // Unlike the product loads, the transaction date is required; an empty
				        // value fails validation.
				        if (!Validate.isDate(tr_dt, "yyyyMMdd")) {
							_logger.error(String.format("tr_dt format error: %d, %s", i, tr_dt));
						}
				        else if (!Validate.isInteger(amount1)) {
							_logger.error(String.format("amount1 format error: %d, %s", i, amount1));
						}
				        else if (!Validate.isInteger(amount2)) {
							_logger.error(String.format("amount2 format error: %d, %s", i, amount2));
						}
				        else {
				        
				        	// The amount is built from the integer part plus a four-char fraction
				        	// field, e.g. "123" and "5000" give 123.5.
				        	amt = Double.parseDouble(String.format("%s.%s",amount1,amount2));

				        	pstmtUpdate.setString(1, id);
				        	pstmtUpdate.setString(2, date);
							pstmtUpdate.setString(3, tr_dt);
							pstmtUpdate.setString(4, category_A);
							pstmtUpdate.setString(5, category_B);
							pstmtUpdate.setString(6, acc_num);
							// Only a positive amount gets CS001; zero and negative amounts both
							// get CS002.
							pstmtUpdate.setString(7, amt>0.0 ? "CS001" : "CS002");
							pstmtUpdate.setString(8, aut_code);
							pstmtUpdate.setDouble(9, amt);
							pstmtUpdate.setString(10, mcc_code);
							pstmtUpdate.addBatch();
				        }
					}
		        
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 30000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.SKCBPRCC----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 30000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.SKCBPRCC PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads fixed-width product lines into CUST_PRODUCT under category FUD005, after removing the
	 * rows already stored there. This is the same layout as SKCBPTSI, but the amount is split into
	 * integer and fraction fields, and an enable date is added.
	 */
	private static boolean SKCBFIP000(int dLength) throws SQLException, IOException {
		RemoveProduct(new String[] { "FUD005" });

		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,CATEGORY_D,ACC_NUM,AMONUT,APPLY_DT,EXPIRY_DT,ENABLE_DT,CARD_TYPE,PAY_TRANS,MOD_ID,MOD_TIME,COF_ID,COF_TIME) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,?,'N','system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, category_A, category_B, category_C, category_D, acc_num, apply_dt, expire_dt, enable_dt, amount1, amount2, card_type;
		Double amt = 0.0;
		_logger.info(String.format("FileTransfer.SKCBFIP000 ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
					id = line.substring(0,11).replaceAll("\\s", "");//ID
				if (Validate.isID(id)) {
					category_A = line.substring(11,17).replaceAll("\\s", "");//Barcode
					category_B = "FUD005";
					category_C = line.substring(23,29).replaceAll("\\s", "");//Barcode			        
					category_D = line.substring(29,35).replaceAll("\\s", "");//Barcode
			        acc_num = line.substring(35,54).replaceAll("\\s", "");//卡號
			        amount1 = line.substring(54,64).replaceAll("\\s", "");//點數
			        amount2 = line.substring(64,68).replaceAll("\\s", "");//點數
			        apply_dt = line.substring(68,76).replaceAll("\\s", "");//累積生效時間
			        card_type = line.substring(84,86).replaceAll("\\s", "");//卡別
			        expire_dt = line.substring(86,94).replaceAll("\\s", "");//累積失效時間
			        enable_dt = line.substring(100,108).replaceAll("\\s", "");//點數生效日
			        if (apply_dt.length()>0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
						_logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
					}
			        else if (expire_dt.length()>0 && !Validate.isDate(expire_dt, "yyyyMMdd")) {
						_logger.error(String.format("expire_dt format error: %d, %s", i, expire_dt));
					}
			        else if (enable_dt.length()>0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
						_logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
					}
			        else if (!Validate.isInteger(amount1)) {
						_logger.error(String.format("amount1 format error: %d, %s", i, amount1));
					}
			        else if (!Validate.isInteger(amount2)) {
						_logger.error(String.format("amount2 format error: %d, %s", i, amount2));
					}
			        
			        else if (expire_dt.compareTo(_fileDates[1])>=0){
				        
			        	// Integer field plus four-digit fraction field, e.g. "80" and "2500" give
			        	// 80.25.
			        	amt = Double.parseDouble(String.format("%s.%s",amount1,amount2));

						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, category_A);
						pstmtUpdate.setString(3, category_B);
						pstmtUpdate.setString(4, category_C);
						pstmtUpdate.setString(5, category_D);
						pstmtUpdate.setString(6, acc_num);
						pstmtUpdate.setDouble(7, amt);
						pstmtUpdate.setString(8, apply_dt);
						pstmtUpdate.setString(9, expire_dt);
						pstmtUpdate.setString(10, enable_dt);
						pstmtUpdate.setString(11, card_type);
						pstmtUpdate.addBatch();
			        }
				}
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 30000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.SKCBFIP000----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 30000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.SKCBFIP000 PROCESSED %d", total));
		return true;
	}
	
	/**
	 * Loads LINE-join records into TR_NBLIN for the given date, replacing that date's existing
	 * rows. There is no ID check here, so any line of the right length and valid fields is
	 * inserted.
	 */
	private static boolean NBLIN(String date, int dLength) throws SQLException, IOException {
		RemoveData("TR_NBLIN", date);

		String sqlStr = "INSERT INTO TR_NBLIN (ID, DATE,LIN_DT, CH, COUNT) VALUES(?,?,?,?,?)";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, linDt, ch, count;
		String line = "";
		_logger.info(String.format("FileTransfer.NBLIN ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				id = line.substring(0,11).replaceAll("\\s", "");//ID
				// The date, channel and count fields are used without stripping whitespace.
				// Padding inside them therefore reaches validation and the database as is.
				linDt = line.substring(11,19);//LINE 加入日期
				ch = line.substring(19,21);//Channel
				count = line.substring(21,25);//邀請朋友人數
				if (!Validate.isDate(linDt, "yyyyMMdd")) {
					_logger.error(String.format("linDt format error: %d, %s", i, linDt));
				}
		        else if (!Validate.isInteger(count)) {
					_logger.error(String.format("count format error: %d, %s", i, count));
				}
		        else {
				
		        	pstmtUpdate.setString(1, id);
		        	pstmtUpdate.setString(2, date);
					pstmtUpdate.setString(3, linDt);
					pstmtUpdate.setString(4, ch);
					pstmtUpdate.setInt(5, Integer.parseInt(count));	
					pstmtUpdate.addBatch();
		        }
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				// Commits every 100000 lines read, counting rejected lines too.
				if (i % 100000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.NBLIN----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 100000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.NBLIN PROCESSED %d", total));
		
		// Runs only after the final commit, once all rows are written.
		ShrinkDBLog();
		return true;
	}
	
	/**
	 * Writes each valid customer twice. One write goes through the CreateCUST procedure on the
	 * bonus connection; the other is an insert into CUST on the batch connection. CUST is cleared
	 * first.
	 */
	private static boolean CUST(int dLength) throws SQLException, IOException {
		RemoveData("CUST");

		_connectionBatch.setAutoCommit(false);
		_connectionBonus.setAutoCommit(false);

		String sqlStr1 = "{CALL CreateCUST(?,?,?,?,?,?,?,?,?,?,?,?)}";
		CallableStatement stmt = _connectionBonus.prepareCall(sqlStr1);
		
		
		String sqlStr2 = "INSERT INTO CUST (ID,GENDER,BIRTH_M,BIRTH_D,CODE,GUARD,STAFF) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr2);
		
		int i = 1;
		int total1 = 0, total2 = 0;
		String id, name, gender, birth, mobile, email, addr1, addr2, sfa, code, guard, staff = null;
		String line = "";
		_logger.info(String.format("FileTransfer.CUST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				id = line.substring(0,11).replaceAll("\\s", "");//ID
				if (Validate.isID(id)) {
					// Name and address fields strip only the ideographic space U+3000; ASCII
					// spaces are kept.
					name = line.substring(11,21).replaceAll("\u3000", "");//姓名			        
					gender = line.substring(21,23).replaceAll("\\s", "");//性別
			        birth = line.substring(23,31).replaceAll("\\s", "");//生日
			        mobile = line.substring(61,71).replaceAll("\\s", "");//手機
			        email= line.substring(31,61).replaceAll("\\s", "");//email
			        addr1 = line.substring(71,121).replaceAll("\u3000", "");//地址
			        addr2 = line.substring(121,171).replaceAll("\u3000", "");//地址
			        sfa =  line.substring(181,191).replaceAll("\\s", "");//SFA-ID
			        code = line.substring(191,193).replaceAll("\\s", "");
			        guard = line.substring(195,197).replaceAll("\\s", "");//守護天使
			        staff = line.substring(211,213).replaceAll("\\s", "");
			        pstmtUpdate.setString(1, id);
			        pstmtUpdate.setString(2, gender);
			        // birth is read as yyyyMMdd, so chars 4 to 6 give the month and 6 to 8 the
			        // day. A birth value shorter than 8 chars throws
			        // StringIndexOutOfBoundsException and ends the whole load.
			        pstmtUpdate.setString(3, birth.substring(4,6));
			        pstmtUpdate.setString(4, birth.substring(6,8));
			        pstmtUpdate.setString(5, code);
			        // Only the exact code "01" maps to Y; anything else, including empty, maps to
			        // N.
			        pstmtUpdate.setString(6, "01".equals(guard) ? "Y" : "N");
			        pstmtUpdate.setString(7, "01".equals(staff) ? "Y" : "N");
			        pstmtUpdate.addBatch();
			    
			        stmt.setString(1, id);
				    stmt.setString(2, name);
					stmt.setString(3, gender);
					stmt.setString(4, birth);
					stmt.setString(5, email);
					stmt.setString(6, mobile);
					stmt.setString(7, addr1);
					stmt.setString(8, addr2);
					stmt.setString(9, sfa);
					stmt.setString(10, code);
					stmt.setString(11, "01".equals(guard) ? "Y" : "N");
					stmt.setString(12, "01".equals(staff) ? "Y" : "N");
					stmt.addBatch();
				}
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				// Each chunk commits the bonus connection before the batch connection. If the
				// second commit fails, the bonus side already holds that chunk's rows while CUST
				// does not.
				if (i % 20000 == 0) {
					total1 = total1 + IntStream.of(stmt.executeBatch()).sum();
					_connectionBonus.commit();
					_connectionBonus.setAutoCommit(false);
					// Only the callable statement is re-prepared after a commit; the CUST insert
					// statement is reused.
					stmt = _connectionBonus.prepareCall(sqlStr1);

					total2 = total2 + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					
					_logger.info("FileTransfer.CUST----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 20000 != 0){
			total1 = total1 + IntStream.of(stmt.executeBatch()).sum();
			_connectionBonus.commit();
			total2 = total2 + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		// The first count is from CreateCUST, the second from the CUST insert.
		_logger.info(String.format("FileTransfer.CUST PROCESSED %d/%d", total1, total2));
		return true;
	}

}
