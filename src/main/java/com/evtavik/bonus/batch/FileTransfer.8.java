package com.evtavik.bonus.batch;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.StringUtil;
import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class FileTransfer {
	static Logger _logger = Logger.getLogger(com.evtavik.bonus.batch.FileTransfer.class);
	static Connection _connectionBatch = null;
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	static TransferBase _tb;

	// Loads customer rows (":=" separated) into CUST, committing every 20000 lines.
	private static boolean CFMASTER(int dLength, boolean rmv) throws SQLException, IOException
	{
		if (rmv)
			RemoveData("CUST");
		_connectionBatch.setAutoCommit(false);
		// GUARD is written as 'N' for every row; ATMASTER later sets it to 'Y', so CUST must be
		// loaded before ATMASTER runs.
		String sqlStr = "INSERT INTO CUST (ID,GENDER,BIRTH_M,BIRTH_D,CODE,GUARD,STAFF,NAME,BRTH_DT,EMAIL,MOBILE,ADDR1,ADDR2,ACC_BR,SFA) VALUES (?,?,?,?,?,'N',?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmtBatch = _connectionBatch.prepareStatement(sqlStr);
    	String id = null;
		String gender = null;
		String birth = null;
		String code = null;
		String staff = null;
		String name = null;
		String email = null;
		String mobile = null;
		String addr1 = null;
		String addr2 = null;
		String accbr = null;
		String sfa = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.CFMASTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split(":=");
			// Fields are read up to index 14, so dLength must be at least 15 or the reads below
			// throw ArrayIndexOutOfBoundsException. A row whose ID fails validation is dropped
			// silently.
			if (arr.length == dLength) {
				id = removeSpaces(arr[0]);
				if (Validate.isID(id)) {
					name = removeSpaces(StringUtil.sbc2dbcCase(arr[1]));
					gender = removeSpaces(arr[2]);
					birth = removeSpaces(arr[3]);
					email = removeSpaces(arr[4]);
					mobile = removeSpaces(arr[5]);
					addr1 = StringUtil.sbc2dbcCase(removeSpaces(arr[6]));
					addr2 = StringUtil.sbc2dbcCase(removeSpaces(arr[7]));
					// accbr is always empty, so its length check below never rejects a row and
					// ACC_BR is always stored as "".
					accbr = "";
					sfa = removeSpaces(arr[9]);
					code = removeSpaces(arr[10]);
					staff = removeSpaces(arr[14]);
					if (!Validate.isDate(birth, "yyyyMMdd"))
						birth = "";
					// map the source grade to the stored code
					if ("AA".equals(code))
						code = "04";
					else if ("BB".equals(code))
						code = "03";
					else if ("CC".equals(code))
						code = "02";
					else
						code = "01";
					// Only the first failing length check is logged, and the row is skipped
					// without being counted in the processed total.
					if (gender.length() > 2) 
						_logger.error(String.format("gender length error: %d, %s", i, gender));
					else if (email.length() > 100) 
						_logger.error(String.format("email length error: %d, %s", i, email));
					else if (mobile.length() > 16) 
						_logger.error(String.format("mobile length error: %d, %s", i, mobile));
					else if (addr1.length() > 300) 
						_logger.error(String.format("addr1 length error: %d, %s", i, addr1));
					else if (addr2.length() > 300) 
						_logger.error(String.format("addr2 length error: %d, %s", i, addr2));
					else if (accbr.length() > 4) 
						_logger.error(String.format("accbr length error: %d, %s", i, accbr));
					else if (sfa.length() > 6) 
						_logger.error(String.format("sfa length error: %d, %s", i, sfa));
					else if (staff.length() > 2) 
						_logger.error(String.format("staff length error: %d, %s", i, staff));
					else {
						pstmtBatch.setString(1, id);
						// Any gender other than "M", including empty, is stored as "02".
						pstmtBatch.setString(2, "M".equals(gender) ? "01" : "02");
						// birth is either empty or a valid yyyyMMdd string here, so positions 4-6
						// and 6-8 are month and day; for 19850317 this gives "03" and "17".
						pstmtBatch.setString(3, birth.isEmpty() ? "" : birth.substring(4, 6));
						pstmtBatch.setString(4, birth.isEmpty() ? "" : birth.substring(6, 8));
						pstmtBatch.setString(5, code);
						pstmtBatch.setString(6, "01".equals(staff) ? "Y" : "N");
						pstmtBatch.setString(7, name);
						// An empty birth is stored as SQL NULL in BRTH_DT while the month and day
						// columns get empty strings.
						pstmtBatch.setString(8, birth.isEmpty() ? null : birth);
						pstmtBatch.setString(9, email);
						pstmtBatch.setString(10, mobile);
						pstmtBatch.setString(11, addr1);
						pstmtBatch.setString(12, addr2);
						pstmtBatch.setString(13, accbr);
						pstmtBatch.setString(14, sfa);
						pstmtBatch.addBatch();
					}
				}
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			// The modulus counts every input line, including rejected ones, so a flush holds up to
			// 20000 lines' worth of rows, not 20000 inserts. Committing here bounds the
			// transaction size; rows already committed stay in CUST if a later line throws.
			if (i % 20000 == 0) {
				total += IntStream.of(pstmtBatch.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtBatch = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info(new StringBuilder("FileTransfer.CFMASTER----->").append(i).toString());
			}
			i++;
		}
		// When the last line number i-1 was a multiple of 20000, i is one past it, so this test is
		// still true and an empty batch is executed and committed; harmless but it runs every
		// time.
		if (i % 20000 != 0) {
			total += IntStream.of(pstmtBatch.executeBatch()).sum();
			_connectionBatch.commit();
		}
        _logger.info(String.format("FileTransfer.CFMASTER PROCESSED %d", total));
		ShrinkDBLog();
		return true;
	}
	
	private static boolean ATMASTER(int dLength) throws SQLException, IOException 
	{
		RemoveData("TR_ATMASTER");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_ATMASTER(ATMST_ID_CODE, ATMST_IDENT_KIND, ATMST_NOW_STAT, ATMST_ACC_ID_NO, ATMST_IDENT_DATE, ATMST_CHG_DATE, ATMST_ATM_APPLY_ITEM) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String sqlStr1 = "UPDATE CUST SET GUARD = 'Y' WHERE ID = ? ";
		PreparedStatement pstmtUpdateBH = _connectionBatch.prepareStatement(sqlStr1);
    	String id = null;
		String stat = null;
		String kind = null;
		String accidno = null;
		String inentDt = null;
		String chgDt = null;
		String atmApplyItm = null;
		int i = 1;
    	int total = 0;
    	int total1 = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.ATMASTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// split takes a regex, so the pipe must be escaped; an unescaped "|" would split
			// between every character. Trailing empty fields are dropped by split, which makes
			// arr.length smaller than dLength for lines ending in empty columns.
			arr = line.split("\\|");
			if (arr.length == dLength) {
				id = removeSpaces(arr[8]);
				stat = removeSpaces(arr[15]);
				// Only status 01 or 02 rows with a valid ID are kept; others are skipped without a
				// log entry. Index 17 is read below, so dLength must exceed 17.
				if (Validate.isID(id) && ("01".equals(stat) || "02".equals(stat))) {
				kind = removeSpaces(arr[1]);
				accidno = removeSpaces(arr[0]);
				inentDt = removeSpaces(arr[9]);
				chgDt = removeSpaces(arr[12]);
				// Unlike the other fields, atmApplyItm is not passed through removeSpaces, so
				// surrounding spaces count toward the 10-character limit and are stored.
				atmApplyItm = arr[17];
				if (!Validate.isDate(inentDt, "yyyyMMdd"))
					inentDt = null;
				if (!Validate.isDate(chgDt, "yyyyMMdd"))
					chgDt = null;
				if (kind.length() > 2) 
					_logger.error(String.format("kind length error: %d, %s", i, kind));
				else if (stat.length() > 2) 
					_logger.error(String.format("stat length error: %d, %s", i, stat));
				else if (accidno.length() > 13) 
					_logger.error(String.format("accidno length error: %d, %s", i, accidno));
				else if (atmApplyItm.length() > 10) 
					_logger.error(String.format("atmApplyItm length error: %d, %s", i, atmApplyItm));
				else {
					pstmtUpdate.setString(1, id);
					pstmtUpdate.setString(2, kind);
					pstmtUpdate.setString(3, stat);
					pstmtUpdate.setString(4, accidno);
					pstmtUpdate.setString(5, inentDt);
					pstmtUpdate.setString(6, chgDt);
					pstmtUpdate.setString(7, atmApplyItm);
					pstmtUpdate.addBatch();
					// kind 12 with status 01 also sets the customer's GUARD flag
					if ("12".equals(kind) && "01".equals(stat)) {
						pstmtUpdateBH.setString(1, id);
						pstmtUpdateBH.addBatch();
					}
					}
				}
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			// Both statements are flushed together before the single commit, so the TR_ATMASTER
			// rows and their GUARD updates land in the same transaction.
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				// total1 counts CUST rows updated; an ID missing from CUST adds zero rather than
				// failing.
				total1 += IntStream.of(pstmtUpdateBH.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdateBH = _connectionBatch.prepareStatement(sqlStr1);
		        _logger.info(new StringBuilder("FileTransfer.ATMASTER----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			total1 += IntStream.of(pstmtUpdateBH.executeBatch()).sum();
			_connectionBatch.commit();
		}
		pstmtUpdate.close();
		_logger.info(String.format("FileTransfer.ATMASTER PROCESSED %d/%d", total, total1));
		ShrinkDBLog();
		return true;
	}
	
	private static boolean LNAPPLY(int dLength) throws SQLException, IOException 
	{
		RemoveData("TR_LNAPPLY");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_LNAPPLY (LNAPL_APL_NO,LNAPL_DATE) VALUES (?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
    	String lnaplAplNo = null;
		String lnaplDate = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.LNAPPLY ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				// Index 17 is read, so dLength must exceed 17. Rows are skipped without logging
				// when the ID fails validation.
				if (Validate.isID(removeSpaces(arr[0]))) {
					lnaplAplNo = removeSpaces(arr[1]);
					lnaplDate = removeSpaces(arr[17]);
					if (lnaplAplNo.length() > 50) 
						_logger.error(String.format("lnaplAplNo length error: %d, %s", i, lnaplAplNo));
					else if (!Validate.isDate(lnaplDate, "yyyyMMdd")) 
						_logger.error(String.format("lnaplDate format error: %d, %s", i, lnaplDate));
	    			else {
						pstmtUpdate.setString(1, lnaplAplNo);
						pstmtUpdate.setString(2, lnaplDate);
						pstmtUpdate.addBatch();
	    			}
				} 
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info(new StringBuilder("FileTransfer.LNAPPLY----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.LNAPPLY PROCESSED %d", total));
		ShrinkDBLog();
		return true;
	}
	
	private static boolean LNAPPROV(int dLength) throws SQLException, IOException 
	{
		RemoveData("TR_LNAPPROV");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_LNAPPROV (LNLNP_APRV_NO,LNLNP_PROJ_CODE,LNLNP_CENT_CODE) VALUES (?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
    	String lnlnpAprvNo = null;
		String lnlnpProjCode = null;
		String lnlnpCentCode = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.LNAPPROV ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				if (Validate.isID(removeSpaces(arr[0]))) {
					lnlnpAprvNo = removeSpaces(arr[1]);
					lnlnpProjCode = removeSpaces(arr[7]);
					// Index 67 is read, so dLength must be at least 68.
					lnlnpCentCode = removeSpaces(arr[67]);
					if (lnlnpAprvNo.length() > 12) 
						_logger.error(String.format("lnlnpAprvNo length error: %d, %s", i, lnlnpAprvNo));
					else if (lnlnpProjCode.length() > 5) 
						_logger.error(String.format("lnlnpProjCode length error: %d, %s", i, lnlnpProjCode));
					else if (lnlnpCentCode.length() > 4) 
						_logger.error(String.format("lnlnpCentCode length error: %d, %s", i, lnlnpCentCode));
	    			else {
						pstmtUpdate.setString(1, lnlnpAprvNo);
						pstmtUpdate.setString(2, lnlnpProjCode);
						pstmtUpdate.setString(3, lnlnpCentCode);
						pstmtUpdate.addBatch();
	    			}
				} 
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info(new StringBuilder("FileTransfer.LNAPPROV----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.LNAPPROV PROCESSED %d", total));
		ShrinkDBLog();
		return true;
	}
	
	private static boolean LNLOAN(int dLength) throws SQLException, IOException 
	{
		RemoveData("TR_LNLOAN");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_LNLOAN (LNLOA_APRV_NO,LNLOA_ID_CODE,LNLOA_LN_ID_NO,LNLOA_REC_STAT,LNLOA_FST_LN_DATE,LNLOA_DUE_DATE,LNLOA_LN_BAL) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
    	String idCode = null;
		String aprvNo = null;
		String lnIdNo = null;
		String recStat = null;
		String fstLnDate = null;
		String dueDate = null;
		String lnBal = null;
		BigDecimal bigDecimal = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.LNLOAN ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				idCode = removeSpaces(arr[0]);
				if (Validate.isID(idCode)) {
				aprvNo = removeSpaces(arr[1]);
				lnIdNo = removeSpaces(arr[2]);
				recStat = removeSpaces(arr[6]);
				fstLnDate = removeSpaces(arr[9]);
				dueDate = removeSpaces(arr[10]);
				lnBal = removeSpaces(arr[13]);
				// 99999999 means no due date
				if ("99999999".equals(dueDate))
					dueDate = "";
				if (aprvNo.length() > 12) 
					_logger.error(String.format("aprvNo length error: %d, %s", i, aprvNo));
				else if (lnIdNo.length() > 18) 
					_logger.error(String.format("lnIdNo length error: %d, %s", i, lnIdNo));
				else if (recStat.length() > 1) 
					_logger.error(String.format("recStat length error: %d, %s", i, recStat));
				else if (!Validate.isDate(fstLnDate, "yyyyMMdd")) 
					_logger.error(String.format("fstLnDate format error: %d, %s", i, fstLnDate));
				else if (lnBal.length() != 15 || !Validate.isInteger(lnBal)) 
					_logger.error(String.format("lnBal format error: %d, %s", i, lnBal));
				else if (dueDate.length() > 0 && !Validate.isDate(dueDate, "yyyyMMdd")) 
					_logger.error(String.format("dueDate format error: %d, %s", i, dueDate));
    			else {
    				// the balance carries two implied decimal places
    				bigDecimal = new BigDecimal(lnBal.substring(0, lnBal.length() - 2) + "." + lnBal.substring(lnBal.length() - 2));
					pstmtUpdate.setString(1, aprvNo);
					pstmtUpdate.setString(2, idCode);
					pstmtUpdate.setString(3, lnIdNo);
					pstmtUpdate.setString(4, recStat);
					pstmtUpdate.setString(5, fstLnDate);
					pstmtUpdate.setString(6, dueDate.isEmpty() ? null : dueDate);
					pstmtUpdate.setBigDecimal(7, bigDecimal);
					pstmtUpdate.addBatch();
    			}
				} 
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info(new StringBuilder("FileTransfer.LNLOAN----->").append(i).toString());
			}
			i++;
		}
		if (i % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.LNLOAN PROCESSED %d", total));
		ShrinkDBLog();
		return true;
	}

	private static void RemoveProduct(String[] datas) {
		try {
			// One value is matched against all four category columns, so a row is removed if any
			// of them equals it.
			final String sqlStr = "DELETE CUST_PRODUCT WHERE CATEGORY_A=? OR CATEGORY_B=? OR CATEGORY_C=? OR CATEGORY_D=?";
			PreparedStatement pstmtUpdate = null;
			for (int i = 0; i < datas.length; i++) {
				// A new statement is prepared for each value and committed after each delete, so a
				// failure part way leaves the earlier deletes committed. Those commits take effect
				// only while auto-commit is off; with auto-commit on, commit throws and the catch
				// below reports it.
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdate.setString(1, datas[i]);
				pstmtUpdate.setString(2, datas[i]);
				pstmtUpdate.setString(3, datas[i]);
				pstmtUpdate.setString(4, datas[i]);
				pstmtUpdate.executeUpdate();
				_connectionBatch.commit();
			}
		    _logger.info(String.format("FileTransfer.RemoveProduct=[%s]", String.join(", ", datas)));
		} catch (SQLException e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveProduct", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveProduct", String.format("Exception - %s", e.getMessage()));
		} 
	}
	
	private static void RemoveService(String[] datas) {
		try {
			final String sqlStr = "DELETE FROM CUST_SERVICE WHERE SVC_ID=?";
			PreparedStatement pstmtUpdate = null;
			// Each service ID is deleted and committed separately; a failure stops the loop, but
			// earlier IDs remain deleted.
			for (int i = 0; i < datas.length; i++) {
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdate.setString(1, datas[i]);
				pstmtUpdate.executeUpdate();
				_connectionBatch.commit();
			}
		    _logger.info(String.format("FileTransfer.RemoveService=[%s]", String.join(", ", datas)));
		} catch (SQLException e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveService", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveService", String.format("Exception - %s", e.getMessage()));
		} 
	}

}
