/*
 * Daily job that updates customer stored-value balances and merges customer identity records
 * through two stored procedures on the batch database. main opens the batch and ODS connections
 * into static fields, then process checks that DAILY_LOG shows the day's transfers finished and
 * that yesterday was the last business day in the ODS calendar. When both procedures report rows
 * processed, a DPT entry with start and finish times is added to the day's TR_LOG JSON and saved.
 * Failures are logged and alerted, and SQL errors propagate to main.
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

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * 異動日處理
 *  1. 客戶儲值餘額更新
 *  2. 身分證修改及命名應用
 */
public class CustDepositUpdate {

	static Logger _logger = Logger.getLogger(CustDepositUpdate.class);
	/**
	 * Batch connection opened in main; every stored procedure call and DAILY_LOG or TR_LOG access
	 * here goes through it.
	 */
	static Connection _connectionBatch = null;
	/**
	 * ODS connection, used only for the business-calendar lookup in isBizDay.
	 */
	static Connection _connectionOds = null;
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	public static void process(java.util.Calendar cal) throws SQLException {
		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd");

		// today is formatted before isBizDay runs, because isBizDay moves cal back one day.
		String today = dateFormat.format(cal.getTime());
		_logger.info(String.format("CustDepositUpdate Process Date： %s", today));
		
		// check daily data transfer ok
		if (isTransferOk(today)){
			// check yesterday is the last business day
			boolean bizDay = isBizDay(cal);
			
			_logger.info(String.format("CustDepositUpdate.process: Yesterday is BizDay %b", bizDay));
						
			// Returning here sends no alert and writes no transfer log: work is done only on the
			// day after a business day.
			if (!bizDay)
				return;
	
			String startTime = "";
			String finishTime = "";
	
			java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
			dateFormat = new java.text.SimpleDateFormat("yyyyMMdd HH:mm:ss");
			startTime = dateFormat.format(timestamp);
	
			// 更新客戶儲值餘額
			// 身分證修改及命名應用
			if (updateCustDeposit(today) && updateCust()){
	
				timestamp = new java.sql.Timestamp(System.currentTimeMillis());
				finishTime = dateFormat.format(timestamp);
	
				// Reuses any transfer log already stored for today and appends the DPT entry to
				// it.
				TransferLog transferLog = getTransferLog(today);
	
				transferLog.addTransfer(new Transfer(TwoTransfer.DPT.getName(),
						startTime, finishTime));
	
				saveTransferLog(transferLog);
	
			}else{
				_logger.error("CustDepositUpdate.process: updateCustDeposit fail...");

				_iTMessageSend.send("CustDepositUpdate.process","updateCustDeposit fail");
			}
		}else{
			_logger.error("CustDepositUpdate.process: isTransferOk unfinished...");

			_iTMessageSend.send("CustDepositUpdate.process", "isTransferOk unfinished");
		}
	}

	// 身分證修改及命名應用
	private static boolean updateCust() throws SQLException {

		// Out parameter 1 is a row count, negative meaning failure with the message in parameter
		// 2; a count of 0 is returned as false rather than thrown.
		CallableStatement cabstmt = _connectionBatch
				.prepareCall("{ CALL MergeCust(?,?) }");

		cabstmt.registerOutParameter(1, java.sql.Types.INTEGER);
		cabstmt.registerOutParameter(2, java.sql.Types.NVARCHAR);

		cabstmt.executeUpdate();

		if (cabstmt.getInt(1) < 0) {
			throw new SQLException(cabstmt.getString(2));
		} else {
			_logger.info(String.format("CustDepositUpdate.updateCust PROCESSED %d", cabstmt.getInt(1)));

			if (cabstmt.getInt(1) > 0) {
				return true;
			}else {
				return false;
			}
		}
	}

	// 更新客戶儲值餘額
	private static boolean updateCustDeposit(String date) throws SQLException {
		// Parameter 1 is the processing date; out parameters 2 to 4 are counts and 5 the error
		// message. A negative first count throws, while true needs all three counts above zero.
		CallableStatement cabstmt = _connectionBatch
				.prepareCall("{ CALL UpdateDeposit(?,?,?,?,?) }");
		cabstmt.setString(1, date);
	
		cabstmt.registerOutParameter(2, java.sql.Types.INTEGER);
		cabstmt.registerOutParameter(3, java.sql.Types.INTEGER);
		cabstmt.registerOutParameter(4, java.sql.Types.INTEGER);
		cabstmt.registerOutParameter(5, java.sql.Types.NVARCHAR);

		cabstmt.executeUpdate();

		if (cabstmt.getInt(2) < 0) {
			throw new SQLException(cabstmt.getString(5));
		} else {
			_logger.info(String.format("CustDepositUpdate.updateCustDeposit PROCESSED %d / %d / %d", cabstmt.getInt(2), 
						cabstmt.getInt(3), cabstmt.getInt(4)));

			if (cabstmt.getInt(2) > 0 && cabstmt.getInt(3) > 0 && cabstmt.getInt(4) > 0) {
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Returns an empty TransferLog for the date when TR_LOG has no row, otherwise the stored JSON
	 * content read back with Gson.
	 */
	private static TransferLog getTransferLog(String date) throws SQLException {

		TransferLog transferLog = new TransferLog(date);

		PreparedStatement pstmt = _connectionBatch
				.prepareStatement("SELECT CONTENT FROM TR_LOG WHERE DATE = ? ");

		pstmt.setString(1, date);

		ResultSet rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();

			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser
					.parse(rset.getString(1));

			transferLog = gson.fromJson(object, TransferLog.class);
		}

		rset.close();
		pstmt.close();
		return transferLog;
	}

	private static void saveTransferLog(TransferLog transferLog)
			throws SQLException {
		Gson gson = new Gson();

		String sqlStr = "";

		// A log holding exactly one transfer is taken as new and inserted, any larger one is
		// updated in place. Example: getTransferLog found no row, DPT is appended, size is 1, so
		// INSERT.
		if (transferLog.getTransfers().size() == 1) {
			sqlStr = "INSERT INTO TR_LOG (CONTENT, DATE) VALUES(?,?)";
		} else {
			sqlStr = "UPDATE TR_LOG SET CONTENT = ? WHERE DATE = ?";
		}

		PreparedStatement pstmtUpdate = _connectionBatch
				.prepareStatement(sqlStr);

		pstmtUpdate.setString(1, gson.toJson(transferLog));
		pstmtUpdate.setString(2, transferLog.Date);

		pstmtUpdate.executeUpdate();
		pstmtUpdate.close();

		// The commit is issued on the batch connection after the TR_LOG write.
		_connectionBatch.commit();

		_logger.info("CustDepositUpdate.SaveTransferLog()");
	}

	/**
	 * Returns null when DAILY_LOG has no row for the date, which isTransferOk treats as
	 * unfinished.
	 */
	private static DailyLog getDailyLog(String date) throws SQLException {

		DailyLog dailyLog = null;

		PreparedStatement pstmt = _connectionBatch
				.prepareStatement("SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ");

		pstmt.setString(1, date);

		ResultSet rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();

			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser
					.parse(rset.getString(1));

			dailyLog = gson.fromJson(object, DailyLog.class);
		}

		rset.close();
		pstmt.close();
		return dailyLog;
	}

	private static boolean isTransferOk(String date) throws SQLException {

		DailyLog dailyLog = getDailyLog(date);

		// Both the DL and TR entries must equal 0 for the day to count as transferred.
		if (dailyLog != null
				&& dailyLog.getDailyValue(DailyList.DL.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.TR.getName()) == 0) {
			_logger.info(String.format("CustDepositUpdate.isTransferOk:%s OK", date));

			return true;
		} else {
			_logger.error(String.format("CustDepositUpdate.isTransferOk:%s Unfinished...", date));

			return false;
		}
	}

	/**
	 * Moves cal back one day as a side effect. The calendar row for today gives LST_BZ_DT, and the
	 * result is true only when it equals yesterday; if it lies two days back, false. A missing row
	 * throws.
	 */
	private static boolean isBizDay(java.util.Calendar cal) throws SQLException {
		java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(
				"yyyyMMdd");

		String today = dateFormat.format(cal.getTime());
		cal.add(java.util.GregorianCalendar.DATE, -1);

		String yesterday = dateFormat.format(cal.getTime());

		PreparedStatement pstmt = _connectionOds
				.prepareStatement("SELECT LST_BZ_DT FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ?");

		pstmt.setString(1, today);

		ResultSet rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			return yesterday.equals(dateFormat.format(rset.getDate("LST_BZ_DT")
					.getTime()));
		} else {
			throw new SQLException(String.format(
					"STG_D_ETLBZD.CAL_DT_CHAR=%s Not Found.", today));
		}
	}

	public static void main(String[] args) {

		try {

			Timestamp date = new java.sql.Timestamp(System
					.currentTimeMillis());
			java.text.SimpleDateFormat DateFormat = new java.text.SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");

			String today = DateFormat.format(date);

			_logger.info(String.format("CustDepositUpdate Start %s", today));

			DataAccess dataAccess = new DataAccess();
			// Connection 1 serves the batch tables and procedures, connection 3 the ODS business
			// calendar.
			_connectionBatch = dataAccess.getDBConnection(1);
			_connectionOds = dataAccess.getDBConnection(3);
			
			java.util.Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(date);
			if (args.length > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// An optional yyyyMMdd argument replaces the current time as the processing date.
				cal.setTime(sdf.parse(args[0]));
			}

			process(cal);

			date = new Timestamp(System.currentTimeMillis());

			today = DateFormat.format(date);

			_logger.info(String.format("CustDepositUpdate End %s", today));

		} catch (SQLException e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();

			_iTMessageSend.send("CustDataUpdate", String.format("SQLException - %s", e.getMessage()));

			// Exit code 3 marks a SQL failure, 1 any other exception, 0 a normal end.
			System.exit(3);
		} catch (Exception e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();

			_iTMessageSend.send("CustDataUpdate", String.format("Exception - %s", e.getMessage()));

			System.exit(1);
		} finally {

			// Closes each connection still open and clears its static field.
			try {
				if (_connectionBatch != null && _connectionBatch.isClosed() == false) {
					_connectionBatch.close();
					_connectionBatch = null;
				}
				if (_connectionOds != null && _connectionOds.isClosed() == false) {
					_connectionOds.close();
					_connectionOds = null;
				}
			} catch (SQLException e) {

				_logger.error(e.toString(), e);
				e.printStackTrace();

				_iTMessageSend.send("CustDataUpdate", String.format("SQLException - %s", e.getMessage()));
			}
		}

		System.exit(0);
	}
}
