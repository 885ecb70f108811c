/*
 * Batch job that, for one yyyyMMdd date, rebuilds user, user-role and user-branch records in the
 * bonus database from staging tables in the batch database. main opens both connections into
 * static fields and picks the date, and every other method depends on those fields being set
 * first. process runs only when the DAILY_LOG row for that date has both tracked values at zero,
 * and only when every code in _data has rows in both TR_<code> and TR_<code>_BA. It then deletes
 * the existing users holding those roles, re-creates them through stored procedures, empties the
 * staging tables, and adds an entry to the date's JSON log in TR_LOG.
 */
package com.evtavik.bonus.batch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.eum.TwoTransfer;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.DailyLog;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.Transfer;
import com.evtavik.bonus.util.TransferLog;
import com.evtavik.bonus.util.Validate;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class UserBranchUpdate {
	static Logger _logger = Logger.getLogger(UserBranchUpdate.class);
	static Connection _connectionBonus = null;
	/**
	 * Staging tables, DAILY_LOG and TR_LOG are read through this connection, while SYS_* tables
	 * and the stored procedures use _connectionBonus.
	 */
	static Connection _connectionBatch = null;
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	/**
	 * Each code names two staging tables, TR_<code> and TR_<code>_BA, and is passed as the role
	 * name to CreateUserRole. clearData spells the same four role names out in its SQL, and
	 * RemoveTempData lists the eight tables by hand, so adding a code means editing all three
	 * places.
	 */
	static String[] _data = { "SFA", "H_SFA", "W_SFA", "BRSP" };

	/**
	 * 主要流程
	 * 1. 檢查是否更新完成
	 * 2. 檢查TR_xxx, TR_xxx_BA
	 * 3. 先刪除SYS_USER_BR, SYS_USERROLE, SYS_USER
	 * 4. 新增 User，UserRole，UserBranch
	 * 5. 刪除TR_xxx, TR_xxx_BA
	 * 6. 記錄更新時間
	 * 
	 * @param dbDate
	 * @throws SQLException
	 * @throws Exception
	 */
	private static void process(String dbDate) throws SQLException, Exception {
		_logger.info(String.format("UserBranchUpdate Process Date： %s", dbDate));

		// An unfinished date only sends a message and returns, so main still exits with status 0.
		if (!isTransferOk(dbDate)) {		
			_logger.error("UserBranchUpdate.process: isTransferOk unfinished...");
			_iTMessageSend.send("UserBranchUpdate.process", "isTransferOk unfinished");
			return;
		}

		boolean check = true;
		// The start timestamp is taken here, before the staging checks, so the recorded start time
		// covers the whole run.
		Timestamp time = new Timestamp(System.currentTimeMillis());
		SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		String startTime = "";
		String finishTime = "";

		// A single empty or unreadable table stops the run before anything is deleted, so a
		// partial feed never wipes the existing users.
		for (int i = 0; i < _data.length; i++) {
			if (!checkData(_data[i]) || !checkData(_data[i] + "_BA")) {
				check = false;
				break;
			}
		}

		if (check) {
			// Deletion must come before insertion, because clearData selects every user holding
			// these roles and would otherwise remove the rows just inserted.
			clearData();

			for (int i = 0; i < _data.length; i++) {
				InsertData(_data[i]);
			}

			// RemoveTempData catches and reports its own errors, so the transfer log is still
			// written even if the staging tables were not emptied.
			RemoveTempData();

			startTime = logTimeFormat.format(time);
			TransferLog transferLog = getTransferLog(dbDate);
			time = new Timestamp(System.currentTimeMillis());
			finishTime = logTimeFormat.format(time);
			// The entry is recorded under the name given by TwoTransfer.WM, with the start and
			// finish times formatted as "yyyyMMdd HH:mm:ss".
			transferLog.addTransfer(new Transfer(TwoTransfer.WM.getName(), startTime, finishTime));
			saveTransferLog(transferLog);
		} else {
			_logger.info("UserBranchUpdate.process: Missing Data");
			_iTMessageSend.send("UserBranchUpdate.process", "Empty Data");
		}
	}

	/**
	 * 確認Temp Table TR_xxx是否有資料
	 * 
	 * @param data xxx
	 * @return
	 */
	private static boolean checkData(String data) {
		String qSql = "";
		PreparedStatement pstmtQuery = null;
		ResultSet rset = null;
		int c = 0;

		try {
			// The table name is built by string formatting, so data must be a bare code such as
			// "SFA", which gives TR_SFA.
			qSql = String.format("SELECT COUNT(ID) AS COUNT FROM TR_%s", data);
			pstmtQuery = _connectionBatch.prepareStatement(qSql);
			rset = pstmtQuery.executeQuery();

			// If the query returns no row or throws an SQLException, c stays 0 and the method
			// returns false, so a missing table counts as empty.
			if (rset != null && rset.next()) {
				c = rset.getInt("COUNT");
			}
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
		}

		_logger.info(String.format("UserBranchUpdate.checkData: TR_%s COUNT=%d", data, c));

		if (c > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 清除原Bonus的user資料
	 */
	private static void clearData() throws SQLException {
		int total1 = 0, total2 = 0, total3 = 0;
		PreparedStatement pstmtUpdate1 = null;
		PreparedStatement pstmtUpdate2 = null;
		PreparedStatement pstmtUpdate3 = null;
		String userID = null;
		// A user who holds more than one of these roles appears once per role, so the same id can
		// be batched several times. The repeated deletes match no rows, so the logged totals stay
		// at the number of rows actually removed.
		String qSql = "SELECT u.USER_ID "
				+ "FROM SYS_USER u "
				+ " JOIN SYS_USERROLE ur ON u.USER_ID = ur.USER_ID "
				+ " JOIN SYS_ROLE r ON r.ROLE_ID = ur.ROLE_ID "
				+ " WHERE r.ROLE_NAME ='BRSP' OR r.ROLE_NAME ='H_SFA' OR r.ROLE_NAME ='W_SFA' OR r.ROLE_NAME ='SFA' ";
		String dSql1 = "DELETE FROM SYS_USER_BR WHERE USER_ID =? ";
		String dSql2 = "DELETE FROM SYS_USERROLE WHERE USER_ID =?";

		String dSql3 = "DELETE FROM SYS_USER WHERE USER_ID =?";

		try {
			// With autocommit off, the explicit commits below decide when each table's deletes
			// become permanent.
			_connectionBonus.setAutoCommit(false);
			pstmtUpdate1 = _connectionBonus.prepareStatement(dSql1);
			pstmtUpdate2 = _connectionBonus.prepareStatement(dSql2);
			pstmtUpdate3 = _connectionBonus.prepareStatement(dSql3);
			PreparedStatement pstmtQuery = _connectionBonus.prepareStatement(qSql);
			ResultSet rset = pstmtQuery.executeQuery();

			while (rset != null && rset.next()) {
				userID = rset.getString("USER_ID");
				pstmtUpdate1.setString(1, userID);
				pstmtUpdate1.addBatch();
				pstmtUpdate2.setString(1, userID);
				pstmtUpdate2.addBatch();
				pstmtUpdate3.setString(1, userID);
				pstmtUpdate3.addBatch();
			}

			// Rows that reference a user id are deleted before the SYS_USER row itself. Each batch
			// is committed on its own, so if a later batch fails, the earlier deletes stay in
			// place. The SQLException is rethrown up to main, which exits with status 3.
			total1 = IntStream.of(pstmtUpdate1.executeBatch()).sum();
			_connectionBonus.commit();
			total2 = IntStream.of(pstmtUpdate2.executeBatch()).sum();
			_connectionBonus.commit();
			total3 = IntStream.of(pstmtUpdate3.executeBatch()).sum();
			_connectionBonus.commit();
			_logger.info(String.format("UserBranchUpdate.clearData: SYS_USER_BR=%d, SYS_USERROLE=%d, SYS_USER=%d", total1, total2, total3));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * 新增User, UserRole, UserBranch
	 * 
	 * @param data xxx
	 */
	private static void InsertData(String data) throws SQLException {
		CallableStatement stmt1 = null;
		CallableStatement stmt2 = null;
		CallableStatement stmt3 = null;
		PreparedStatement pstmtQuery = null;
		ResultSet rset = null;
		String qSql = null;
		String branch = null;

		try {
			_connectionBonus.setAutoCommit(false);
			// The inner join keeps only ids that appear in both tables. An id with n branch rows
			// produces n rows, and all three procedure calls run once for each of them.
			qSql = String.format("SELECT a.ID,a.NAME,a.EMAIL,a.TEL,b.BRANCH FROM TR_%s a JOIN TR_%s_BA b ON a.ID=b.ID", data, data);
			pstmtQuery = _connectionBatch.prepareStatement(qSql);
			rset = pstmtQuery.executeQuery();

			while (rset != null && rset.next()) {
				String id = rset.getString("ID");
				String name = rset.getString("NAME");
				String email = rset.getString("EMAIL");
				String tel = rset.getString("TEL");
				branch = rset.getString("BRANCH");

				// CreateUser
				stmt1 = _connectionBonus.prepareCall("{CALL CreateUser(?,?,?,?)}");
				stmt1.setString(1, id);
				stmt1.setString(2, name);
				stmt1.setString(3, email);
				stmt1.setString(4, tel);
				stmt1.execute();
				stmt1.close();
				_connectionBonus.commit();

				// CreateUserRole
				stmt2 = _connectionBonus.prepareCall("{CALL CreateUserRole(?,?)}");
				stmt2.setString(1, id);
				// The role argument is the staging code itself, which must match ROLE_NAME values
				// in SYS_ROLE for clearData to find these users on the next run.
				stmt2.setString(2, data);
				stmt2.execute();
				stmt2.close();
				_connectionBonus.commit();

				// CreateUserBranch
				stmt3 = _connectionBonus.prepareCall("{CALL CreateUserBranch(?,?)}");
				stmt3.setString(1, id);
				stmt3.setString(2, branch);
				stmt3.execute();
				stmt3.close();
				_connectionBonus.commit();
			}

			_logger.info(String.format("UserBranchUpdate.InsertData: USER, USERROLE, USERBRANCH with %s", data));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			throw e;
		}
	}

	private static void RemoveTempData() {
		try {
			PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_SFA");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_SFA_BA");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_H_SFA");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_H_SFA_BA");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_W_SFA");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_W_SFA_BA");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_BRSP");
			pstmtUpdate.executeUpdate();
			pstmtUpdate = _connectionBatch.prepareStatement("DELETE FROM TR_BRSP_BA");
			pstmtUpdate.executeUpdate();
			// One commit covers all eight deletes on the batch connection.
			_connectionBatch.commit();
			_logger.info("LoanProductUpdate.RemoveTempData()");
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			// Failures are only logged and sent as a message, never thrown, so process carries on
			// to the log update.
			_iTMessageSend.send("LoanProductUpdate.RemoveTempData", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("LoanProductUpdate.RemoveTempData", String.format("Exception - %s", e.getMessage()));
		}
	}

	/**
	 * 取TransferLog資訊
	 * 
	 * @param date
	 * @throws SQLException
	 * @throws Exception
	 * @return {@link TransferLog}
	 */
	private static TransferLog getTransferLog(String date) throws SQLException, Exception {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlStr = "";
		// When TR_LOG has no row for the date, an empty log for that date is returned.
		// saveTransferLog relies on this to choose INSERT.
		TransferLog transferLog = new TransferLog(date);
		sqlStr = "SELECT CONTENT FROM TR_LOG WHERE DATE = ? ";

		pstmt = _connectionBatch.prepareStatement(sqlStr);
		pstmt.setString(1, date);
		rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			// CONTENT must be a JSON object. Any other JSON shape fails the cast, and the
			// exception propagates to main, which exits with status 1.
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			transferLog = gson.fromJson(object, TransferLog.class);
		}

		return transferLog;
	}

	private static void saveTransferLog(TransferLog transferLog) throws SQLException {
		Gson gson = new Gson();
		PreparedStatement pstmtUpdate = null;
		String sqlStr = "";

		// After process adds its entry, a size of 1 means the log started empty, so a new row is
		// inserted. Otherwise the date's row is updated. For example, with no stored row the fresh
		// log grows to one entry and is inserted, while a stored log with two entries grows to
		// three and is updated.
		if (transferLog.getTransfers().size() == 1) {
			sqlStr = "INSERT INTO TR_LOG (CONTENT, DATE) VALUES(?,?)";
		} else {
			sqlStr = "UPDATE TR_LOG SET CONTENT = ? WHERE DATE = ?";
		}

		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		pstmtUpdate.setString(1, gson.toJson(transferLog));
		pstmtUpdate.setString(2, transferLog.Date);
		pstmtUpdate.executeUpdate();
		_connectionBatch.commit();
		_logger.info("UserBranchUpdate.SaveTransferLog()");
	}

	/**
	 * 檢查DailyLog，確認是否完成更新
	 * 
	 * @param date
	 * @throws SQLException
	 * @return
	 */
	private static DailyLog getDailyLog(String date) throws SQLException {
		// The method returns null when DAILY_LOG has no row for the date.
		DailyLog dailyLog = null;

		PreparedStatement pstmt = _connectionBatch.prepareStatement("SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ");
		pstmt.setString(1, date);
		ResultSet rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			dailyLog = gson.fromJson(object, DailyLog.class);
		}

		return dailyLog;
	}

	private static boolean isTransferOk(String date) throws SQLException {
		DailyLog dailyLog = getDailyLog(date);			
		// The check passes only when the row exists and both the DailyList.DL and DailyList.TR
		// values equal 0. Any other value, or a missing row, means the date is unfinished.
		if (dailyLog != null
				&& dailyLog.getDailyValue(DailyList.DL.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.TR.getName()) == 0) {
			_logger.info(String.format("UserBranchUpdate.isTransferOk:%s OK", date));
			return true;
		} else {
			_logger.error(String.format("UserBranchUpdate.isTransferOk:%s Unfinished...", date));
			return false;
		}
	}
	
	public static void main(String[] args) {
		try {
			Timestamp date = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String today = DateFormat.format(date);
			_logger.info(String.format("UserBranchUpdate Start %s", today));
			_connectionBatch = new DataAccess().getDBConnection(1);
			_connectionBonus = new DataAccess().getDBConnection(2);
			// The date defaults to today in yyyyMMdd. A first argument overrides it, and an
			// invalid date makes the job exit with status 2.
			String dbDate = new SimpleDateFormat("yyyyMMdd").format(date);

			if (args.length > 0) {
				dbDate = args[0];
				if (!Validate.isDate(dbDate, "yyyyMMdd")) {
					_logger.error(String.format("UserBranchUpdate: [Warning]:請確認傳入參數 %s", dbDate));
					_iTMessageSend.send("UserBranchUpdate", String.format("[Warning]:請確認傳入參數 %s", dbDate));
					System.exit(2);
				}
			}

			// Exit codes are 0 when process returns (including when it stops early), 3 for an
			// SQLException, and 1 for any other exception.
			process(dbDate);
			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("UserBranchUpdate End %s", today));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("UserBranchUpdate", String.format("SQLException - %s", e.getMessage()));
			System.exit(3);
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("UserBranchUpdate", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		} finally {
			// Both connections are closed if they are still open, and the fields are reset to
			// null.
			try {
				if (_connectionBatch != null && !_connectionBatch.isClosed()) {
					_connectionBatch.close();
					_connectionBatch = null;
				}

				if (_connectionBonus != null && !_connectionBonus.isClosed()) {
					_connectionBonus.close();
					_connectionBonus = null;
				}
			} catch (SQLException e) {
				_logger.error(e);
				e.printStackTrace();
				_iTMessageSend.send("UserBranchUpdate", String.format("SQLException - %s", e.getMessage()));
			}
		}

		System.exit(0);
	}
}
