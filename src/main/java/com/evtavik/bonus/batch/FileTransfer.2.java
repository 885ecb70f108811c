package com.evtavik.bonus.batch;

import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

/*
 * Loads fixed-width and delimited data files into database tables in batches.
 */
public class FileTransfer {
	
    static Logger _logger = Logger.getLogger(FileTransfer.class );

	static Connection _connectionBatch = null;
	static TransferBase _tb;
	
	private static boolean FEE(int dLength) throws SQLException, IOException {
		
    	String sqlStr = "INSERT INTO TR_FEE (CUST_ID,MONTH,FEE) VALUES(?,?,?)";
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
        
        int i = 1;
        int j = 1;
        
        int total = 0;
    	String id   = "";	    	
    	String month = "";	    	
    	String fee   = "";	    	
        
    	_logger.info(String.format("FileTransfer.FEE ROWS %d", _tb.DataSize));
    	
    	while(_tb.DataIterator.hasNext()) { 

    		String line = _tb.DataIterator.nextLine(); 
    		
    		// dLength is compared with the encoded byte length in charsetNameD, but the fields
    		// below are cut by char index. The offsets line up only when every char before them
    		// encodes to one byte.
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		id   = line.substring(0, 11).replaceAll("\\s", "");
	    		
	    		// 파일 손상대상
	    		if (Validate.isID(id)) { 
	    			month = line.substring(11, 17);
	    			fee   = line.substring(17, 27);
	    			
	    			// month and fee must both pass the integer check. fee is then parsed with
	    			// Integer.parseInt, so a value outside the int range still throws
	    			// NumberFormatException and stops the load.
	    			if (!Validate.isInteger(month)) {
	    				_logger.error(String.format("month format error: %d, %s", i, month));
	    			}
	    			else if (!Validate.isInteger(fee)) {
	    				_logger.error(String.format("fee format error: %d, %s", i, fee));
	    			}	    			
	    			else {
		    			// j counts rows added to the batch, so the month's existing TR_FEE rows
		    			// are deleted once, just before the first valid row. The month comes from
		    			// that first row and is assumed for the whole file. If no row is valid,
		    			// nothing is deleted.
		    			if (j == 1) {
			    			String month_str = String.format("TR_FEE WHERE MONTH = '%s'", month);
			    			RemoveData(month_str);
		    			}

			    		pstmtUpdate.setString(1, id);
			    		pstmtUpdate.setString(2, month);
			    		pstmtUpdate.setInt(3, Integer.parseInt(fee));
			    		
			    		pstmtUpdate.addBatch();
			    		
	    				j++;
	    			}    		
	    		}
    		}
    		
    		// The flush interval counts every line read, including rejected ones, so a chunk can
    		// hold fewer than 50000 rows. Rows committed in earlier chunks stay in the table if a
    		// later chunk throws.
    		if (i % 50000 == 0) {
	    		// total adds up the driver's per-statement counts. A driver that reports
	    		// Statement.SUCCESS_NO_INFO (-2) makes this total smaller than the number of rows
	    		// written.
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		// A fresh statement is prepared for each chunk. The batch on the previous
	    		// statement has already been executed and committed at this point.
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.AUM----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.FEE PROCESSED %d", total));
		// The log is shrunk only after the final commit, once all rows of this load are written.
		ShrinkDBLog();
		
		return true;
	}

	private static boolean USER(String date, String fn, int dLength) throws SQLException, IOException {

		// The whole target table is cleared before any line is read, so a file where every line is
		// rejected leaves the table empty.
		RemoveData("TR_" + fn);
		
		String sqlStr = String.format("INSERT INTO TR_%s (ID,NAME,EMAIL,TEL) VALUES(?,?,?,?)", fn);
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
        int total = 0;
        byte[] source = null;

        int i = 1;
    	
    	_logger.info(String.format("%s ROWS %d", fn, _tb.DataSize));

    	// This loader has no periodic flush. Every accepted row is held in one batch and committed
    	// once at the end.
    	while(_tb.DataIterator.hasNext()) { 
        	
    		// Each line is encoded once, and the fields are cut from the bytes rather than the
    		// chars. This keeps the offsets valid for multi-byte text in the name and email.
    		source = _tb.DataIterator.nextLine().getBytes(_tb.charsetNameD);

    		if (source.length != dLength) {
    			_logger.error(String.format("dLength not match: %d(%d) \n%s", i, source.length, byteSplitToString(source, 0, source.length - 1, _tb.charsetNameD)));
    		}
    		else {
	    		String id = removeSpaces(byteSplitToString(source, 0, 5, _tb.charsetNameD));
	    		String name = removeSpaces(byteSplitToString(source, 6, 15, _tb.charsetNameD));
	    		String email = removeSpaces(byteSplitToString(source, 16, 65, _tb.charsetNameD));
	    		String tel = removeSpaces(byteSplitToString(source, 66, 83, _tb.charsetNameD));

	    		pstmtUpdate.setString(1, id);
	    		pstmtUpdate.setString(2, name);
	    		pstmtUpdate.setString(3, email);
	    		pstmtUpdate.setString(4, tel);
	    		
	    		pstmtUpdate.addBatch();
    		}

    		i++;
    	}

		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.USER %s PROCESSED %d", fn, total));
		ShrinkDBLog();
		
		return true;
	}

	private static boolean BRANCH(String date, String fn, int dLength) throws SQLException, IOException {
		
		RemoveData("TR_" + fn);
		
		String sqlStr = String.format("INSERT INTO TR_%s (ID, BRANCH) VALUES(?,?)", fn);
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
        int total = 0;

        int i = 1;
    	
    	String line = "";    	
    		
    	_logger.info(String.format("%s ROWS %d", fn, _tb.DataSize));

    	while(_tb.DataIterator.hasNext()) { 
        	
    		line = _tb.DataIterator.nextLine(); 
    		
    		// Like USER, this loader commits everything in one batch at the end, with no
    		// intermediate flush.
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	            String id = removeSpaces(line.substring(0, 6));
                String ba = removeSpaces(line.substring(6, 10));	    	
	    		
	    		pstmtUpdate.setString(1, id);
	    		pstmtUpdate.setString(2, ba);
	    		
	    		pstmtUpdate.addBatch();
    		}

    		i++;
    	}

		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.BRANCH %s PROCESSED %d", fn, total));
		ShrinkDBLog();
		
		return true;
	}	

	private static boolean ACCBR(int dLength) throws SQLException, IOException {
		
		_connectionBatch.setAutoCommit(false);
		
		String sqlStr = "UPDATE CUST SET ACC_BR=? WHERE ID=? ";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
        
        int i = 1;
    	int total = 0;
    	String id   = "";	    	
    	String br   = null;	 
        
    	_logger.info(String.format("FileTransfer.ACCBR ROWS %d", _tb.DataSize));
    	
    	while(_tb.DataIterator.hasNext()) { 

    		String line = _tb.DataIterator.nextLine(); 
    		
	    	// 파일 손상대상
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		// All whitespace is removed, including any inside the field, before the ID check
	    		// and binding.
	    		id   = line.substring(0, 11).replaceAll("\\s", "");
	    		br   = line.substring(11, 15).replaceAll("\\s", "");	    
	    		
	    		// 파일 손상대상
	    		if (Validate.isID(id)) {
	        		// The parameter order follows the SQL: ACC_BR is the first placeholder and the
	        		// WHERE ID is the second. The update count added to total counts only
	        		// customers that matched.
	        		pstmtUpdate.setString(1, br);
	        		pstmtUpdate.setString(2, id);
	        		
	        		pstmtUpdate.addBatch();
	    		}
    		}
        		
    		if (i % 50000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.ACCBR----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.ACCBR PROCESSED %d", total));
		ShrinkDBLog();
		
		return true;
	}
	
	private static boolean UT0343_M(int dLength) throws SQLException, IOException {

		// Only the SVC010 and SVC011 services are replaced here. SKCBSVC replaces a separate list
		// of service codes in the same CUST_SERVICE table.
		RemoveService(new String[] {"SVC010", "SVC011"});
		
		// GUID is generated by the database on each insert, so repeated identical lines become
		// separate rows.
		String sqlStr = "INSERT INTO CUST_SERVICE (GUID,CUSTID,SVC_ID,ACC_NUM,APPLY_DT,RMK_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
        
        String enable_dt = null;
        int i = 1;
        int total = 0;
    	
    	_logger.info(String.format("FileTransfer.UT0343_M ROWS %d", _tb.DataSize));

    	while(_tb.DataIterator.hasNext()) { 
    		
    		String line = _tb.DataIterator.nextLine();
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	            // In this layout the ID is 11 characters. SKCBSVC reads the same fields from a
	            // 10-character ID, so its offsets are shifted left by one.
	            String id = line.substring(0, 11).replaceAll("\\s", "");

	            // 파일 손상대상
                if (Validate.isID(id)) {
                    String svc_id = line.substring(11, 17).replaceAll("\\s", "");
                    String acc_num = line.substring(17, 36).replaceAll("\\s", "");
                    
                    String apply_dt = line.substring(36, 44).replaceAll("\\s", "");	    	
                    String rmk_dt = line.substring(44, 52).replaceAll("\\s", "");	    	
                    enable_dt = line.substring(52, 60).replaceAll("\\s", "");	    
                                
                    // An empty date is accepted and bound as an empty string, not null. Only a
                    // non-empty value must parse as yyyyMMdd.
                    if (apply_dt.length() > 0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
                        _logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
                    }
                    else if (rmk_dt.length() > 0 && !Validate.isDate(rmk_dt, "yyyyMMdd")) {
                        _logger.error(String.format("rmk_dt format error: %d, %s", i, rmk_dt));
                    }
                    else if (enable_dt.length() > 0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
                        _logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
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

    		// The service and product loaders flush every 30000 lines read, while the other
    		// chunked loaders flush every 50000.
    		if (i % 30000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.UT0343_M----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();

    	_logger.info(String.format("FileTransfer.UT0343_M PROCESSED %d", total));
	
		return true;
	}	
	
	private static boolean SKCBSVC(int dLength) throws SQLException, IOException {
			
		RemoveService(new String[] {"SVC001", "SVC002", "SVC003", "SVC004", "SVC005", 
				                    "SVC006", "SVC007", "SVC008", "SVC009", "SVC012"});		

		String sqlStr = "INSERT INTO CUST_SERVICE (GUID,CUSTID,SVC_ID,ACC_NUM,APPLY_DT,RMK_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
		
		String enable_dt = null;
		int i = 1;
		int total = 0;
		
		_logger.info(String.format("FileTransfer.SKCBSVC ROWS %d", _tb.DataSize));
		
    	while(_tb.DataIterator.hasNext()) { 
    		
    		String line = _tb.DataIterator.nextLine();
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
		        // The ID is 10 characters here, one shorter than in UT0343_M, so svc_id starts at
		        // 10 instead of 11.
		        String id = line.substring(0, 10).replaceAll("\\s", "");	    	
		        
		        // 파일 손상대상
                if (Validate.isID(id)) {
    		        String  svc_id = line.substring(10, 16).replaceAll("\\s", "");	
    		        String acc_num = line.substring(16, 35).replaceAll("\\s", "");
    		        
    		        String apply_dt = line.substring(35, 43).replaceAll("\\s", "");	    	
    		        String rmk_dt = line.substring(43, 51).replaceAll("\\s", "");	    	
    		        enable_dt = line.substring(51, 59).replaceAll("\\s", "");	  
    		
                    if (apply_dt.length() > 0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
                        _logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
                    }
                    else if (rmk_dt.length() > 0 && !Validate.isDate(rmk_dt, "yyyyMMdd")) {
                        _logger.error(String.format("rmk_dt format error: %d, %s", i, rmk_dt));
                    }
                    else if (enable_dt.length() > 0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
                        _logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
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

    		if (i % 30000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.SKCBSVC----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.SKCBSVC PROCESSED %d", total));
	
		return true;
	}
	
	private static boolean CRMAC1(int dLength) throws SQLException, IOException {
		
		RemoveData("TR_CRMAC1");
		
        _connectionBatch.setAutoCommit(false);
        
		String sqlStr = "INSERT INTO TR_CRMAC1 (AC0001,AC0009,AC0017,AC0026) VALUES (?,?,?,?)";
		
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
        
        String ac0026 = null;
        int i = 1;
    	int total = 0;
    	
        String[] arr = null;
        _logger.info(String.format("FileTransfer.CRMAC1 ROWS %d", _tb.DataSize));
        
    	while(_tb.DataIterator.hasNext()) { 

    		String line = _tb.DataIterator.nextLine();
    		
    		arr = line.split("\\|");
    		// Here dLength is a field count, not a byte length. String.split drops trailing empty
    		// strings, so a line whose last fields are blank yields fewer elements and is rejected
    		// as a length mismatch.
    		if (arr.length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		String ac0001 = removeSpaces(arr[0]);
	    		
	            // 파일 손상대상
	    		if (Validate.isID(ac0001)) {
		            // Indexes are zero-based, so arr[8], arr[16] and arr[25] are the 9th, 17th and
		            // 26th pipe-separated fields.
		            String ac0009 = removeSpaces(arr[8]);	    		
		            String ac0017 = removeSpaces(arr[16]);
		            ac0026 = removeSpaces(arr[25]);
	
		            // AC0017 is limited to 12 characters after spaces are removed. AC0026 must be
		            // a real yyyyMMdd date, and AC0009 must be exactly 11 integer digits before it
		            // is converted.
		            if (ac0017.length() > 12) {
		                _logger.error(String.format("ac0017 format error: %d, %s", i, ac0017));
		            }
		            else if (!Validate.isDate(ac0026, "yyyyMMdd")) {
		                _logger.error(String.format("ac0026 format error: %d, %s", i, ac0026));
		            }
		            else if (ac0009.length() != 11 || !Validate.isInteger(ac0009)) {
		                _logger.error(String.format("ac0009 format error: %d, %s", i, ac0009));
		            }
		            else {
			    		BigDecimal amt = new BigDecimal(ac0009).setScale( 4 , 4 );
			    		
			    		pstmtUpdate.setString(1, ac0001);
			    		// setScale(4, 4) uses rounding mode 4, half-up, so the 11-digit integer
			    		// keeps its value with four decimal places: "00000012345" is bound as
			    		// 12345.0000.
			    		pstmtUpdate.setBigDecimal(2, amt);
			    		pstmtUpdate.setString(3, ac0017);
			    		pstmtUpdate.setString(4, ac0026);
			    		
			    		pstmtUpdate.addBatch();
		            }
	    		}	    		
    		}
    		
    		if (i % 50000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.CRMAC1----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.CRMAC1 PROCESSED %d", total));
		
		return true;
	}	
	
	private static boolean SKCBPTCC(int dLength) throws SQLException, IOException {
			
		// Existing CRD000 product rows are removed before loading, so a rerun replaces them
		// instead of duplicating them.
		RemoveProduct(new String[] {"CRD000"});
		
		// AMONUT is bound to the literal 0 and PAY_TRANS to 'N'. Neither comes from the file.
		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,ACC_NUM,AMONUT,APPLY_DT,MST_CARD,EXPIRY_DT,CARD_TYPE,ENABLE_DT,NEW_CARD,PAY_TRANS,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,0,?,?,?,?,?,?,'N','system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);			
		
		int i = 1;
		int total = 0;
		String enable_dt = null;
		
		_logger.info(String.format("FileTransfer.SKCBPTCC ROWS %d", _tb.DataSize));
		
    	while(_tb.DataIterator.hasNext()) { 
    		
    		String line = _tb.DataIterator.nextLine();
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		String id = line.substring(0, 11).replaceAll("\\s", ""); 
	    		
	    		// 파일 손상대상
                if (Validate.isID(id)) {
                    String category_A = line.substring(11, 17).replaceAll("\\s", "");
		    		String category_B = line.substring(17, 23).replaceAll("\\s", "");
		    		String acc_num = line.substring(31, 50).replaceAll("\\s", "");
		    		String apply_dt = line.substring(64, 72).replaceAll("\\s", "");
		    		String master_card = line.substring(80, 82).replaceAll("\\s", "");
		    		String expire_dt = line.substring(82, 90).replaceAll("\\s", "");
		    		// Only U+3000 ideographic spaces are stripped from card_type. ASCII spaces are
		    		// kept, unlike in the other fields.
		    		String card_type = line.substring(90, 105).replaceAll("\u3000", "");
		    		enable_dt = line.substring(105, 113).replaceAll("\\s", "");	    		
		    		// new_card is read from columns 23 to 25, which lie before acc_num in the
		    		// record. Columns 25–31, 50–64 and 72–80 are not read.
		    		String new_card = line.substring(23, 25).replaceAll("\\s", "");
                    
                    // These placeholder values mean "no date" and are turned into an empty string
                    // before validation, so they are neither rejected nor stored. Empty dates are
                    // then bound as SQL null below.
                    enable_dt = ("00000000".equals(enable_dt) || "0".equals(enable_dt) || "19110000".equals(enable_dt)) ? "" : enable_dt;
                    expire_dt = ("20000000".equals(expire_dt)) ? "" : expire_dt;
                            
                    if (apply_dt.length() > 0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
                        _logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
                    }
                    else if (expire_dt.length() > 0 && !Validate.isDate(expire_dt, "yyyyMMdd")) {
                        _logger.error(String.format("expire_dt format error: %d, %s", i, expire_dt));
                    }
                    else if (enable_dt.length() > 0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
                        _logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
                    }
                    else {
                        pstmtUpdate.setString(1, id);
                        pstmtUpdate.setString(2, category_A);
                        pstmtUpdate.setString(3, category_B);
                        pstmtUpdate.setString(4, acc_num);
                        pstmtUpdate.setString(5, (apply_dt.length() == 0) ? null : apply_dt);
                        // Only the code "01" maps to Y. Any other value, including blank, is
                        // stored as N.
                        pstmtUpdate.setString(6, ("01".equals(master_card)) ? "Y" : "N");
                        pstmtUpdate.setString(7, (expire_dt.length() == 0) ? null : expire_dt);
                        pstmtUpdate.setString(8, card_type);
                        pstmtUpdate.setString(9, (enable_dt.length() == 0) ? null : enable_dt);
                        pstmtUpdate.setString(10, ("01".equals(new_card)) ? "Y" : "N");
                        
                        pstmtUpdate.addBatch();
                    }
                }
    		}
    		

    		if (i % 30000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.SKCBPTCC----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();

    	_logger.info(String.format("FileTransfer.SKCBPTCC PROCESSED %d", total));
		
		return true;
	}	
}
