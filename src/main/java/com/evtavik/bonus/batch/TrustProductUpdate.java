/*
 * Runs a daily batch step for one processing date. It first checks that DAILY_LOG reports zero for
 * the DL and TR entries, then checks the ODS calendar table to see whether yesterday matches the
 * last business date. If both checks pass, it calls the UpdateTrust stored procedure and records
 * the CRM transfer's start and finish times in the TR_LOG JSON for that date. main opens the two
 * static connections that every helper uses, and closes them at the end. The exit code is 3 on
 * SQLException and 1 on any other exception. Otherwise it is 0, including when process only raised
 * an alert and returned.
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

public class TrustProductUpdate {
	static Logger _logger = Logger.getLogger(TrustProductUpdate.class);
	static Connection _connectionBatch = null;
	static Connection _connectionOds = null;
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	/**
	 * Passed to UpdateTrust as its second argument.
	 */
	static String trCode = "TC001";

	/**
	 * Computes the date string before isBizDay runs, because isBizDay moves cal back one day in
	 * place.
	 */
	public static void process(Calendar cal) throws SQLException {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String today = dateFormat.format(cal.getTime());
		_logger.info(String.format("TrustProductUpdate Process Date： %s", today));

		// A missing DAILY_LOG row counts as unfinished. That path alerts and returns normally,
		// without throwing.
		if (isTransferOk(today)) {
			// step1. 檢查前一天是否釋營業日
			boolean bizDay = isBizDay(cal);
			_logger.info(String.format("CustDepositUpdate.process: Yesterday is BizDay %b", bizDay));
			if (!bizDay) {
				return;
			}

			String startTime = "", finishTime = "";
			Timestamp time = new Timestamp(System.currentTimeMillis());
			dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			// The start time is taken after both checks, just before the stored procedure runs.
			startTime = dateFormat.format(time);

			if (updateCustTrust(today)) {
				time = new Timestamp(System.currentTimeMillis());
				finishTime = dateFormat.format(time);
				// Loads any existing TR_LOG content for the date, appends this transfer, then
				// writes it back.
				TransferLog transferLog = getTransferLog(today);
				transferLog.addTransfer(new Transfer(TwoTransfer.CRM.getName(), startTime, finishTime));
				saveTransferLog(transferLog);
			} else {
				_logger.error("TrustProductUpdate.process: updateCustTrust fail...");
				_iTMessageSend.send("TrustProductUpdate.process", "updateCustTrust fail");
			}
		} else {
			_logger.error("TrustProductUpdate.process: isTransferOk unfinished...");
			_iTMessageSend.send("TrustProductUpdate.process", "isTransferOk unfinished");
		}
	}

	/**
	 * Out parameter 3 holds the rows moved, 4 the rows updated and 5 a message. A negative count 3
	 * throws with that message. Otherwise the method returns true only when both counts are
	 * positive: 120/118 gives true, 120/0 gives false. The procedure runs on _connectionBatch, and
	 * the commit on that connection is issued later in saveTransferLog.
	 */
	private static boolean updateCustTrust(String date) throws SQLException {
		//搬運當日的交易記錄
		CallableStatement cabstmt = _connectionBatch.prepareCall("{ CALL UpdateTrust(?,?,?,?,?) }");
		cabstmt.setString(1, date);
		cabstmt.setString(2, trCode);
		cabstmt.registerOutParameter(3, java.sql.Types.INTEGER); // 搬運筆數
		cabstmt.registerOutParameter(4, java.sql.Types.INTEGER); // 更新筆數
		cabstmt.registerOutParameter(5, java.sql.Types.NVARCHAR);

		cabstmt.executeUpdate();
		if (cabstmt.getInt(3) < 0) {// SQLCODE  negok:正數 notok:負數
			_logger.error(cabstmt.getString(5));
			throw new SQLException(cabstmt.getString(5));
		}
		_logger.info(String.format("TrustProductUpdate.updateCustTrust PROCESSED %d / %d ",cabstmt.getInt(3), cabstmt.getInt(4)));

		if (cabstmt.getInt(3) > 0 && cabstmt.getInt(4) > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no row for the date, the method returns a new TransferLog built from the date alone.
	 * Otherwise it parses the stored JSON into one.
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
			transferLog = gson.fromJson(object, TransferLog.class);
		}

		rset.close();
		pstmt.close();
		return transferLog;
	}

	/**
	 * Returns null when no DAILY_LOG row exists for the date.
	 */
	private static DailyLog getDailyLog(String date) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Gson gson = null;
		JsonParser parser = null;
		JsonObject object;
		DailyLog dailyLog = null;

		pstmt = _connectionBatch.prepareStatement("SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ");
		pstmt.setString(1, date);
		rset = pstmt.executeQuery();
		if (rset != null && rset.next()) {
			gson = new Gson();
			parser = new JsonParser();
			object = (JsonObject) parser.parse(rset.getString(1));
			dailyLog = (DailyLog) gson.fromJson(object, DailyLog.class);
		}
		rset.close();
		pstmt.close();
		return dailyLog;
	}

	private static boolean isTransferOk(String date) throws SQLException {
		DailyLog dailyLog = getDailyLog(date);
		if (dailyLog != null) {
			// Both DL and TR must read exactly 0. Any other value means the gate fails.
			if (dailyLog.getDailyValue(DailyList.DL.getName()) == 0) {
				if (dailyLog.getDailyValue(DailyList.TR.getName()) == 0) {
					_logger.info(String.format("TrustProductUpdate.isTransferOk:%s OK", date));
					return true;
				}
			}
		}
		_logger.error(String.format("TrustProductUpdate.isTransferOk:%s Unfinished...", date));
		return false;
	}

	private static void saveTransferLog(TransferLog transferLog) throws SQLException {
		Gson gson = new Gson();
		PreparedStatement pstmtUpdate = null;
		String sqlStr = "";
		// 數值為 1 時，則新增、超過則更新
		if (transferLog.getTransfers().size() == 1) {
			sqlStr = "INSERT INTO TR_LOG (CONTENT, DATE) VALUES(?,?)";
		} else {
			sqlStr = "UPDATE TR_LOG SET CONTENT = ? WHERE DATE = ?";
		}
		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		pstmtUpdate.setString(1, gson.toJson(transferLog));
		pstmtUpdate.setString(2, transferLog.Date);
		pstmtUpdate.executeUpdate();
		pstmtUpdate.close();
		// This commit also covers the UpdateTrust work done earlier on the same connection.
		_connectionBatch.commit();
		_logger.info("TrustProductUpdate.SaveTransferLog()");
	}

	/**
	 * @ return cal 放入的是當天日期的Calendar。
	 */
	private static boolean isBizDay(Calendar cal) throws SQLException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String today = dateFormat.format(cal.getTime());

		// The shift happens in place, so the caller's Calendar now holds yesterday.
		cal.add(Calendar.DATE, -1);
		String yesterday = dateFormat.format(cal.getTime());

		// Looks up LST_BZ_DT on today's calendar row and returns true only if it formats to
		// yesterday's yyyyMMdd. For example, a stored value two days back returns false.
		PreparedStatement pstmt = _connectionOds.prepareStatement("SELECT LST_BZ_DT FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ?");
		pstmt.setString(1, today);
		ResultSet rset = pstmt.executeQuery();
		if (rset != null && rset.next()) {
			return yesterday.equals(dateFormat.format(rset.getDate("LST_BZ_DT").getTime()));
		}
		// With no calendar row for today, the method throws, and main exits with code 3.
		throw new SQLException(String.format("STG_D_ETLBZD.CAL_DT_CHAR=%s Not Found.", today));

	}

	public static void main(String[] args) {

		try {
			// 取得系統日期
			Timestamp date = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String today = DateFormat.format(date);
			_logger.info(String.format("TrustProductUpdate Start %s", today));

			DataAccess dataAccess = new DataAccess();
			// Both static connections must be set before process runs, because every helper reads
			// them directly.
			_connectionBatch = dataAccess.getDBConnection(1);
			_connectionOds = dataAccess.getDBConnection(3);

			// 處理日期：系統日期，或參數指定的日期
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			if (args.length > 0) {
				// An optional yyyyMMdd argument replaces the system date. If it cannot be parsed,
				// a ParseException leads to exit code 1.
				cal.setTime((new SimpleDateFormat("yyyyMMdd")).parse(args[0]));
			}

			process(cal);

			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("TrustProductUpdate End %s", today));

		} catch (SQLException e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();
			_iTMessageSend.send("TrustProductUpdate", String.format("SQLException - %s", e.getMessage()));
			// Distinct exit codes let a scheduler tell SQL failures (3) apart from other failures
			// (1).
			System.exit(3);
		} catch (Exception e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();
			_iTMessageSend.send("TrustProductUpdate", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		} finally {
			try {
				if (_connectionBatch != null && !_connectionBatch.isClosed()) {
					_connectionBatch.close();
					_connectionBatch = null;
				}
				if (_connectionOds != null && !_connectionOds.isClosed()) {
					_connectionOds.close();
					_connectionOds = null;
				}
			} catch (SQLException e) {
				_logger.error(e.toString(), e);
				e.printStackTrace();
				_iTMessageSend.send("TrustProductUpdate", String.format("SQLException - %s", e.getMessage()));
			}
		}
		// Reached when process returns, whether after a full update or after an alert.
		System.exit(0);
	}
}
