/*
 * Clears expired bonus points for each bonus type. main opens two connections through DataAccess,
 * defaults the date to yesterday or takes a yyyyMMdd argument, and calls process. For each
 * BONUS_TYPE row, process reads the SYS_PARAM value EO_<TYPE_ID> as the cutoff date. When the run
 * date is later than the cutoff, it lists customers with unconverted points valid up to the cutoff
 * and calls ClearBonus once per customer, summing the counts it returns. SYS_SWITCH is set to "1"
 * around that loop and reset to "0" afterwards.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.ITMessageSend;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/*
功能：點數清除
*/
public class BonusExpiredClear {
	static Logger _logger = Logger.getLogger(BonusExpiredClear.class);
	static Connection _connectionBonus = null;
	static Connection _connectionBatch = null;
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	
	private static void process(Calendar date) throws SQLException, Exception {
		CallableStatement cstmt = null;
		String processDate = new SimpleDateFormat("yyyyMMdd").format(date.getTime());
		_logger.info(String.format("BonusExpiredClear.process %s", processDate));
		try {
			PreparedStatement w_pstmt = null;
			ResultSet w_rset = null;
			w_pstmt = _connectionBonus.prepareStatement("SELECT GUID, TYPE_ID FROM BONUS_TYPE ORDER BY TYPE_ID ");
			w_rset = w_pstmt.executeQuery();
			while (w_rset != null && w_rset.next()) {
				String type_guid = w_rset.getString("GUID");
				String type_id = w_rset.getString("TYPE_ID");
				// The cutoff is looked up per type, so each type can expire on its own date.
				String eo_date = getParam(String.format("EO_%s", w_rset.getString("TYPE_ID")));
				_logger.info("BonusExpiredClear 點數類型:[" + type_id + "]");
				_logger.info("BonusExpiredClear " + type_id + "前期積分清除日:[" + eo_date + "]");
				
				// A missing parameter makes the cutoff equal to processDate, so the comparison
				// below is 0 and that type is not cleared in this run.
				if (eo_date.equals(""))
					eo_date = processDate;
				
				// String comparison orders yyyyMMdd values by date only when the parameter uses
				// the same eight-digit form.
				if (processDate.compareTo(eo_date) > 0) {
					List<String> custs = getCustList(type_guid, eo_date);
					_logger.info("BonusExpiredClear 客戶名單:[" + custs.size() + "]");
					
					if (custs.size() > 0) {
						_logger.info("BonusExpiredClear 關閉系統服務..........");
						// SYS_SWITCH is set to "1" for the whole clearing loop and back to "0"
						// after it, also when an exception inside the loop ends the run.
						changeSystemSwitch("1");
						int total = 0;
						try {
							for(String cust : custs) {
								// A new call is prepared and closed for each customer; out
								// parameter 4 returns a count that is added to total.
								cstmt = _connectionBonus.prepareCall("{CALL ClearBonus(?,?,?,?)}");
								cstmt.setString(1, type_guid);
								cstmt.setString(2, cust);
								cstmt.setString(3, eo_date);
								cstmt.registerOutParameter(4, Types.INTEGER);
								cstmt.executeUpdate();
								total += cstmt.getInt(4);
								cstmt.close();
							}
							_logger.info("BonusExpiredClear 點數清除:[" + total + "]");
						} finally {
							_logger.info("BonusExpiredClear 開啟系統服務..........");
							changeSystemSwitch("0");
						}
					}
				}
			}
			w_rset.close();
			w_pstmt.close();
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("BonusExpiredClear.process", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		}
	}
	
	/**
	 * Returns each customer once who has rows of the given type with VALID_DT on or before
	 * validDate and CONVERTED below CNT; an SQLException is logged and the list collected so far
	 * is returned, so process may find no customers.
	 */
	private static List<String> getCustList(String ptype, String validDate) {
		List<String> custs = new ArrayList<String>();
		PreparedStatement w_pstmt = null;
		ResultSet w_rset = null;
		
		try {
			w_pstmt = _connectionBonus.prepareStatement("SELECT DISTINCT(CUSTID) AS CUSTID FROM CUST_BONUS WHERE PTYPE=? AND VALID_DT<=? AND CONVERTED < CNT ");
			w_pstmt.setString(1, ptype);
			w_pstmt.setString(2, validDate);
			w_rset = w_pstmt.executeQuery();
			while (w_rset != null && w_rset.next())
				custs.add(w_rset.getString("CUSTID"));
			w_rset.close();
			w_pstmt.close();
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
		}
		return custs;
	}

	/**
	 * Writes status into NOTE of the SYS_SWITCH/STATUS row, clears its date range and stamps
	 * SYSTEM with the database's current time.
	 */
	private static void changeSystemSwitch(String status) throws SQLException {
		PreparedStatement w_pstmt = _connectionBonus.prepareStatement("UPDATE SYS_PARAM SET NOTE = ?, STR_DATE = NULL, END_DATE = NULL, COF_ID = 'SYSTEM', COF_TIME = GETDATE() WHERE CODE = 'SYS_SWITCH' AND CONTENTS = 'STATUS'");
		w_pstmt.setString(1, status);
		w_pstmt.executeUpdate();
		w_pstmt.close();
	}

	/**
	 * Returns CONTENTS of the first row whose STR_DATE is unset or already reached, or "" when no
	 * row matches or the query fails.
	 */
	private static String getParam(String code) throws SQLException {
		String result = "";
		try {
			PreparedStatement w_pstmt = _connectionBonus.prepareStatement("SELECT CONTENTS FROM SYS_PARAM WHERE CODE = ? AND (STR_DATE IS NULL OR STR_DATE <= GETDATE()) ");
			w_pstmt.setString(1, code);
			ResultSet w_rset = w_pstmt.executeQuery();
			if (w_rset != null && w_rset.next())
				result = w_rset.getString("CONTENTS");

			w_rset.close();
			w_pstmt.close();
		} catch (Exception e) {
			_logger.error(e);
		}
		return result;
	}

	public static void main(String[] args) {
		try {
			Calendar date = Calendar.getInstance();
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			_logger.info(String.format("BonusExpiredClear Start %s", DateFormat.format(date.getTime())));

			_connectionBatch = new DataAccess().getDBConnection(1);
			_connectionBonus = new DataAccess().getDBConnection(2);
			// Defaults to yesterday; an argument replaces this date as given, without stepping
			// back a day.
			date.add(Calendar.DATE, -1);
			if (args.length > 0)
				date.setTime(new SimpleDateFormat("yyyyMMdd").parse(args[0]));
			process(date);
			date = Calendar.getInstance();
			_logger.info(String.format("BonusExpiredClear End %s", DateFormat.format(date.getTime())));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("BonusExpiredClear", String.format("SQLException - %s", e.getMessage()));
			// An SQLException reaching main exits with 3, any other exception with 1.
			System.exit(3);
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("BonusExpiredClear", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		} finally {
			// Each connection is closed only if still open and the field reset to null; a close
			// failure is logged and reported but does not change the exit code.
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
				_iTMessageSend.send("BonusExpiredClear", String.format("SQLException_1 - %s", e.getMessage()));
			}
		}
		System.exit(0);
	}
}
