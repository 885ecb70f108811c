/*
 * Refreshes loan product rows in CUST_PRODUCT from the V_SKCBPTLN view for one processing date.
 * main opens the batch and ODS connections into static fields, builds a Calendar from now or from
 * a yyyyMMdd argument, and calls process. process continues only when that date's DAILY_LOG shows
 * DL and TR values of 0 and the ODS calendar reports yesterday as the last business day. It then
 * replaces the loan categories, clears the TR_LN staging tables and records an LN entry with start
 * and finish times in the date's TR_LOG JSON. Failures are logged and sent through ITMessageSend.
 */
package com.evtavik.bonus.batch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.eum.TwoTransfer;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.DailyLog;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.Transfer;
import com.evtavik.bonus.util.TransferLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class LoanProductUpdate {
	static Logger _logger = Logger.getLogger(LoanProductUpdate.class);
	/**
	 * Shared by every query method and assigned only in main, so process needs both connections
	 * set before it is called.
	 */
	static Connection _connectionBatch  = null;
	static Connection _connectionOds  = null;
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	/**
	 * CATEGORY_A codes whose CUST_PRODUCT rows are deleted before the view's rows are inserted
	 * again.
	 */
	static String[] _data = new String[] { "CMD000", "CMD001" };
	
	/**
	 * The steps run in a fixed order: transfer check, business-day check, data replacement, then
	 * the TR_LOG update. isBizDay moves cal back one day as a side effect.
	 */
	public static void process(Calendar cal) throws SQLException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String today = dateFormat.format(cal.getTime());
		_logger.info(String.format("LoanProductUpdate Process Date： %s", today));
		
		// TR is done?
		if(isTransferOk(today)) {
			// yesterday is biz day?
			boolean bizDay = isBizDay(cal);
			_logger.info(String.format("LoanProductUpdate.process Yesterday is BizDay %b", bizDay));

			// A non-business yesterday ends the run quietly, with no alert and no TR_LOG entry.
			if(bizDay == false) {
				return;
			}

			// The start time is taken before updateLoanData, so the logged interval covers the
			// delete, insert and staging cleanup.
			Timestamp time = new Timestamp(System.currentTimeMillis());
			dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			String startTime = dateFormat.format(time);
			String finishTime = "";

			// TR_LOG is written only when the data was replaced. The empty-view case has already
			// sent its own alert inside updateLoanData.
			if(updateLoanData(today)) {
				// update TR_LOG				
				TransferLog transferLog = getTransferLog(today);
				
				time = new Timestamp(System.currentTimeMillis());
				finishTime = dateFormat.format(time);
				
				transferLog.addTransfer(new Transfer(TwoTransfer.LN.getName(), startTime, finishTime));
				saveTransferLog(transferLog);
				
			} else {
				_logger.error("LoanProductUpdate.process: updateLoanData fail...");
				_iTMessageSend.send("LoanProductUpdate.process", "updateLoanData fail");
			}
			
		} else {
			_logger.error("LoanProductUpdate.process: isTransferOk unfinished...");
			_iTMessageSend.send("LoanProductUpdate.process", "isTransferOk unfinished");
		}
	}
	
	/**
	 * checkData runs first so that an empty view never deletes existing products without giving
	 * replacements.
	 */
	private static boolean updateLoanData(String date) throws SQLException{
		if(checkData()){
			RemoveProduct(_data);	
			InsertData();
			RemoveTempData();
			return true;
		}else{
			_logger.info("LoanProductUpdate.process: Empty Data");
			_iTMessageSend.send("LoanProductUpdate.process", "Empty Data");
			return false;
		}
	}
	
	private static boolean checkData() throws SQLException{
		PreparedStatement pstmtQuery = null;
		ResultSet rset = null;
		
		int c = 0;
		pstmtQuery = _connectionBatch.prepareStatement("SELECT COUNT(*) as COUNT FROM V_SKCBPTLN");
		rset = pstmtQuery.executeQuery();
		if (rset != null && rset.next()) {
			c = rset.getInt("COUNT");
		}
		
		_logger.info(String.format("LoanProductUpdate.checkData: V_SKCBPTLN COUNT=%d", c));
		
		// A count of zero, or no row returned, both give false.
		if(c > 0)
			return true;
		else
			return false;
	}
	
	// remove products whose CATEGORY_A matches any of datas
	private static void RemoveProduct(String[] datas) throws SQLException {
		// A separate statement is prepared and committed for each code, so deletes for earlier
		// codes are already committed if a later one fails.
		String sqlStr = "DELETE CUST_PRODUCT WHERE CATEGORY_A=?";
		PreparedStatement pstmtUpdate = null;
		
		for (int i = 0; i < datas.length; i++) {
			pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
			pstmtUpdate.setString(1, datas[i]);
			pstmtUpdate.executeUpdate();
			_connectionBatch.commit();
		}	
		_logger.info(String.format("LoanProductUpdate.RemoveProduct: %s", String.join(", ", datas)));
	}
	
	private static void RemoveTempData() throws SQLException {
		// All three staging tables are emptied under a single commit, after InsertData has read
		// the view.
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_LNLOAN");
		pstmtUpdate.executeUpdate();
		pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_LNAPPLY");
		pstmtUpdate.executeUpdate();
		pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_LNAPPROV");
		pstmtUpdate.executeUpdate();
		
		_connectionBatch.commit();	
		_logger.info("LoanProductUpdate.RemoveTempData()");
	}
	
	private static void InsertData() throws SQLException {
		//把JDBC的AutoCommit设置成false
		_connectionBatch.setAutoCommit(false);	
		
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("SELECT * FROM V_SKCBPTLN");
		
		// GUID comes from NEWID() with its dashes removed. PAY_TRANS is fixed to 'N', and the
		// MOD/COF columns get 'system' and GETDATE(), which leaves nine placeholders filled in
		// column order.
		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,ACC_NUM,AMONUT,APPLY_DT,PAY_TRANS,EXPIRY_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,'N',?,?,'system',GETDATE(),'system',GETDATE())";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		ResultSet rset = pstmtQuery.executeQuery();
		String id = null;
		String category_A = null;
		String category_B = null;	
		String category_C = null;
		String acc_num = null;
		String amount = null;
		String apply_dt = null;
		String expire_dt = null;
		String enable_dt = null;
		// i is the 1-based number of the row being added. After the loop, i - 1 equals the number
		// of rows read.
		int i = 1;
		int total=0;
		
		while (rset != null && rset.next()) {
			id = rset.getString("LNLOA_ID_CODE");
			category_A = rset.getString("A");
			category_B = rset.getString("B");
			category_C = rset.getString("C");
			acc_num = rset.getString("LNLOA_LN_ID_NO");
			amount = rset.getString("LNLOA_LN_BAL");
			apply_dt = rset.getString("LNAPL_DATE");
			expire_dt = rset.getString("LNLOA_DUE_DATE");
			enable_dt = rset.getString("LNLOA_FST_LN_DATE");
			
			pstmtUpdate.setString(1, id);
			pstmtUpdate.setString(2, category_A);
			pstmtUpdate.setString(3, category_B);
			pstmtUpdate.setString(4, category_C);
			pstmtUpdate.setString(5, acc_num);
			pstmtUpdate.setString(6, amount);
			pstmtUpdate.setString(7, apply_dt);
			pstmtUpdate.setString(8, expire_dt);
			pstmtUpdate.setString(9, enable_dt);
			pstmtUpdate.addBatch();//加入這組參數
			
			// Every 30000th row flushes the batch, adds the update counts to total, commits and
			// prepares a new statement. For example, 65000 rows flush at 30000 and 60000, and the
			// last 5000 are left for the final flush.
			if((i%30000) == 0) {//每執行30000條就提交一次
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();//執行
				_connectionBatch.commit();//提交JDBC事務
				_connectionBatch.setAutoCommit(false);//再把AutoCommit設置成false
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);//例項化物件
				_logger.info("LoanProductUpdate.InsertData----->" + i);
			}
			
			i++;
		}
	
		// In the 65000-row example i ends at 65001, and 65000 % 30000 = 5000, so the remaining
		// batch runs. A row count that is an exact multiple of 30000, or zero, skips this step
		// because nothing is pending.
		if(((i - 1)%30000) != 0) {  //小於30000條要執行
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();//執行不足30000條的語句
			_connectionBatch.commit();//並提交
		}
		pstmtUpdate.close();
		pstmtQuery.close();
		
		_logger.info(String.format("LoanProductUpdate.InsertData: CUST_PRODUCT %d", total));
	}
	
	/**
	 * Returns an empty TransferLog for the date when TR_LOG has no row. Otherwise it returns the
	 * log parsed from the stored JSON.
	 */
	private static TransferLog getTransferLog(String date) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlStr = "";
		TransferLog transferLog = new TransferLog(date);

		sqlStr = "SELECT CONTENT FROM TR_LOG WHERE DATE = ? ";
		pstmt = _connectionBatch.prepareStatement(sqlStr);
		pstmt.setString(1, date);
		rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			transferLog = (TransferLog) gson.fromJson(object, TransferLog.class);
		}

		return transferLog;
	}
	
	private static void saveTransferLog(TransferLog transferLog) throws SQLException {
		Gson gson = new Gson();

		PreparedStatement pstmtUpdate = null;
		String sqlStr = "";

		// After process adds the LN entry, a size of 1 means the log started empty, so a new row
		// is inserted. Any larger size means a row was loaded and is updated by DATE.
		if (transferLog.getTransfers().size() == 1) {
			sqlStr = "INSERT INTO TR_LOG (CONTENT, DATE) VALUES(?,?)";
		} else {
			sqlStr = "UPDATE TR_LOG SET CONTENT = ? WHERE DATE = ?";
		}

		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		pstmtUpdate.setString(1, gson.toJson(transferLog));
		// The log's Date field is used as the row key, matching the date used for the lookup.
		pstmtUpdate.setString(2, transferLog.Date);
		pstmtUpdate.executeUpdate();

		_connectionBatch.commit();
		_logger.info("LoanProductUpdate.SaveTransferLog()");
	}
	
	/**
	 * Returns null when DAILY_LOG has no row for the date. isTransferOk treats that as unfinished.
	 */
	private static DailyLog getDailyLog(String date) throws SQLException {
		DailyLog dailyLog = null;
		PreparedStatement pstmt = _connectionBatch.prepareStatement("SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ");
		pstmt.setString(1, date);
		ResultSet rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			dailyLog = (DailyLog)gson.fromJson(object, DailyLog.class);
		}

		return dailyLog;
	}
	
	private static boolean isTransferOk(String date) throws SQLException {
		DailyLog dailyLog = getDailyLog(date);
		// Both the DL and TR values must be exactly 0 for the transfer to count as finished.
		if (dailyLog != null
				&& dailyLog.getDailyValue(DailyList.DL.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.TR.getName()) == 0
				) {	
			_logger.info(String.format("LoanProductUpdate.isTransferOk:%s OK", date));
			return true;
		}else{
			_logger.error(String.format("LoanProductUpdate.isTransferOk:%s Unfinished...", date));
			return false;
		}
	}	
	
	// yesterday is biz day?
	private static boolean isBizDay(Calendar cal) throws SQLException{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String today = dateFormat.format(cal.getTime());
		// This changes the caller's Calendar, so after this call cal points at yesterday.
		cal.add(Calendar.DATE, -1);
		String yesterday = dateFormat.format(cal.getTime());
		
		// Looks up today's row in the ODS business-day calendar by its yyyyMMdd string.
		PreparedStatement pstmt = _connectionOds.prepareStatement("SELECT LST_BZ_DT FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ?");
		pstmt.setString(1, today);
		ResultSet rset = pstmt.executeQuery();
		
		if (rset != null && rset.next()) {	
			// Yesterday counts as a business day only when it matches LST_BZ_DT when both are
			// formatted as yyyyMMdd.
			return yesterday.equals(dateFormat.format(rset.getDate("LST_BZ_DT").getTime()));
		}else{
			// A date missing from the calendar throws here, which main reports as an SQLException
			// and exits with code 3.
			throw new SQLException(String.format("STG_D_ETLBZD.CAL_DT_CHAR=%s Not Found.", today));
		}
		
	}

	public static void main(String[] args)
	{
		try {
			Timestamp date = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String today = DateFormat.format(date);
			_logger.info(String.format("LoanProductUpdate Start %s", today));
			
			DataAccess dataAccess = new DataAccess();                
			// Both connections are stored in the static fields that every other method reads.
			_connectionBatch = dataAccess.getDBConnection(1);
			_connectionOds = dataAccess.getDBConnection(3);
			// set Calendar
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			
			// An optional yyyyMMdd argument replaces the current time. A parse failure falls into
			// the general catch and exits with code 1.
			if(args.length > 0){
				// set parameter date
				cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(args[0]));
			}
			process(cal);
			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("LoanProductUpdate End %s", today));
		}catch(SQLException se){
			_logger.error(se.toString(), se);
			se.printStackTrace();
			_iTMessageSend.send("LoanProductUpdate", String.format("SQLException - %s", se.getMessage()));
			System.exit(3);
		}catch(Exception e){
			_logger.error(e.toString(), e);
			e.printStackTrace();
			_iTMessageSend.send("LoanProductUpdate", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		}finally{
			try {
				if (_connectionBatch != null && !_connectionBatch.isClosed()) {
					_connectionBatch.close();
					_connectionBatch = null;
				}
				if (_connectionOds != null && !_connectionOds.isClosed()) {
					_connectionOds.close();
					_connectionOds = null;
				}
			} catch (SQLException se) {
				_logger.error(se.toString(), se);
				se.printStackTrace();
				_iTMessageSend.send("LoanProductUpdate", String.format("SQLException - %s", se.getMessage()));
			}
		}
		// The run also reaches exit code 0 when process returns early or only sends an alert, so a
		// success code does not mean data was replaced.
		System.exit(0);
	}

}
