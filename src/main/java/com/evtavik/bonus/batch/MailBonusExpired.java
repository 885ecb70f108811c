/*
 * Queues point-expiry notification mails. getValidDateList turns day offsets stored in SYS_PARAM
 * rows (CODE starting with S_MAIL) into target dates counted from today. If no row applies, it
 * falls back to one month ahead. process then sums each customer's points per bonus type expiring
 * on those dates and inserts one SYS_MAIL row through mailContentInsertDB for each row with a
 * valid address. All three methods share the static _connectionBonus, which main must open before
 * calling process.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.UUIDGenerator;
import com.evtavik.bonus.util.Validate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class MailBonusExpired {
	
	static Logger _logger = Logger.getLogger(MailBonusExpired.class);
	/**
	 * Shared by every method below and null until main assigns it, so no method here may run
	 * before that.
	 */
	static Connection _connectionBonus = null;
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	/**
	 * records counts every result row, while false_Records counts only rows whose email fails
	 * Validate.isEmail. A failing insert throws out of the loop rather than being counted.
	 */
	private static void process(String processDate) throws SQLException, Exception {
		_logger.info("MailBonusExpired 執行日期：[" + processDate + "]");
		
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		
		int records = 0;
		int false_Records = 0;
		List<String> validDates = getValidDateList();
		if (validDates.size() > 0) {
			// The loop reads CUSTID, NAME, EMAIL, TYPE_NAME, CNT and VALID_DT by positions 1 to 6,
			// so the select order must stay as is. VALID_DT is matched in style 112 (yyyyMMdd)
			// like the generated dates and returned in style 23 (yyyy-MM-dd) for the mail. Each
			// row carries the summed CNT for one customer, type and date.
			String sqlStr = "SELECT c.CUSTID, c.NAME, c.EMAIL, b.TYPE_NAME, SUM(a.CNT) AS CNT, " +
					"       CONVERT(varchar(10), a.VALID_DT, 23) AS VALID_DT" +
					"   FROM CUST_ADD_VIEW a" +
					"        INNER JOIN CUST c ON a.CUSTID = c.CUSTID" +
					"        INNER JOIN BONUS_TYPE b ON a.PTYPE = b.GUID" +
					"  WHERE CONVERT(VARCHAR(8), VALID_DT, 112) IN (?)" +
					"  GROUP BY c.CUSTID, c.NAME, c.EMAIL, b.TYPE_NAME, VALID_DT" +
					"  ORDER BY c.CUSTID, b.TYPE_NAME, VALID_DT ";
			// 將通知日清單展開為 IN ('yyyyMMdd','yyyyMMdd',...)
			String sqlIN = validDates.stream().map(x -> String.valueOf(x))
	                .collect(Collectors.joining("','", "('", "')"));
			
			// Only the literal text (?) is swapped, so the statement runs with no bound
			// parameters. For example, two dates A and B give IN ('A','B').
			pstmt = _connectionBonus.prepareStatement(sqlStr.replace("(?)", sqlIN));
			rset = pstmt.executeQuery();
			while (rset != null && rset.next()) {
				records++;
				
				String email = rset.getString(3);
				if (Validate.isEmail(email)) {
				
					// The mail states the expiry date, the bonus type name and the summed points
					// for that date.
					String body = getPointsMailBody(rset.getString(6), rset.getString(4), rset.getInt(5));
					boolean isSaveDB = mailContentInsertDB(rset.getString(1), rset.getString(2), email, body);
					_logger.debug(records + ", " + rset.getString(1) + ", " + email + ", " + "發送通知:" + isSaveDB);
				} else {
					_logger.debug(records + ", " + rset.getString(1) + ", " + email + ", " + "發送通知:[false]");
					
					// Only invalid addresses count as failures here.
					false_Records++;
				}
			}
			
			rset.close();
			pstmt.close();
		}
		_logger.info("MailBonusExpired 發送點數到期通知信總筆數:[" + records + "]");
		_logger.info("MailBonusExpired 發送點數到期通知信失敗筆數:[" + false_Records + "]");
		
		rset = null;
		pstmt = null;
	}
	
	/**
	 * Wraps the three values in a Variables document of Key/Value pairs named date, name and
	 * point. For example, cnt 150 becomes <Key>point</Key><Value>150</Value>.
	 */
	private static String getPointsMailBody(String date, String ptypeName, int cnt) {
		return "<Variables>"
				+ "<Variable>"
				+ "<Key>date</Key>"
				+ "<Value>" + date + "</Value>"
				+ "</Variable>"
				+ "<Variable>"
				+ "<Key>name</Key>"
				+ "<Value>" + ptypeName + "</Value>"
				+ "</Variable>"
				+ "<Variable>"
				+ "<Key>point</Key>"
				+ "<Value>" + cnt + "</Value>"
				+ "</Variable>"
				+ "</Variables>";
	}
	
	/**
	 * Each SYS_PARAM row whose STR_DATE is null or already reached supplies a day count in
	 * CONTENTS. A count of 30 gives today plus 29 days, and a count of 1 gives today. The CONTENTS
	 * DESC order only sets the log index and the order of dates in the list.
	 */
	private static List<String> getValidDateList() throws SQLException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		int index = 1, day = 0;
		String date = "";
		List<String> valid_dt = new ArrayList<String>();
		
		PreparedStatement pstmt = _connectionBonus.prepareStatement(
				"SELECT CONTENTS FROM SYS_PARAM WHERE CODE LIKE 'S_MAIL%' AND (STR_DATE IS NULL OR STR_DATE <= GETDATE()) ORDER BY CONTENTS DESC");
		ResultSet rset = pstmt.executeQuery();
		while (rset != null && rset.next()) {
			day = rset.getInt(1);
			_logger.info("MailBonusExpired 第" + index + "次發送點數到期通知信天數 = " + day + "天");
			
			Calendar calendar = new GregorianCalendar();
			// 以當日往後 (天數 - 1) 天計算
			calendar.add(GregorianCalendar.DATE, day - 1);
			
			date = sdf.format(calendar.getTime());
			
	    	valid_dt.add(date);
	    	
	    	_logger.info("MailBonusExpired 點數到期通知日 = " + date);
	    	
	    	index++;
		}
		rset.close();
		pstmt.close();
		
		// Used only when no parameter row applied. Calendar.add clamps the day, so running on the
		// 31st before a 30-day month yields that month's 30th.
		if (valid_dt.size() == 0) {
			_logger.info("MailBonusExpired 預設點數到期通知(一個月)");
			
			Calendar calendar = new GregorianCalendar();
			// 以當日往後一個月計算
			calendar.add(GregorianCalendar.MONTH, 1);
			
			date = sdf.format(calendar.getTime());
			valid_dt.add(date);
			
			_logger.info("MailBonusExpired 點數到期通知日 = " + date);
		}
		
		return valid_dt;
	}

	// 寫入mail table
	private static boolean mailContentInsertDB(String custId, String name, String email, String body) throws SQLException {
		// Queues one mail with a fresh UUID and the database time as ISSUE_TIME. Sender name, send
		// type and retry count come from ConfigValue. Returns true once executeUpdate completes,
		// while an insert error surfaces as SQLException.
		PreparedStatement pstmt = _connectionBonus.prepareStatement("INSERT INTO SYS_MAIL (GUID, SUBJECT, BODY, FM_NAME, FM_MAIL, "
				+ "TO_NAME, TO_ID, TO_MAIL, CATEGORY, SEND_TYPE, ISSUE_TIME, RETRY) "
				+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), ?)");
		
		pstmt.setString(1, UUIDGenerator.getUUID());
		pstmt.setString(2, "範例金融紅利點數平台-點數到期通知信");
		pstmt.setString(3, body);
		pstmt.setString(4, _configValue.getBatchName());
		pstmt.setString(5, "50150");
		pstmt.setString(6, name);
		pstmt.setString(7, custId);
		pstmt.setString(8, email);
		pstmt.setString(9, "542");
		pstmt.setString(10, _configValue.getBillhunterSendType());
		pstmt.setInt(11, _configValue.getMailMaxRetry());
		pstmt.executeUpdate();
		
		pstmt.close();
		
		return true;
	}
	
	/**
	 * Exit status is 0 on success, 3 after an SQLException and 1 after any other exception. Each
	 * failure is also sent with the job name through _iTMessageSend.send.
	 */
	public static void main(String[] args) {
		try {
			Calendar date = Calendar.getInstance();
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			_logger.info(String.format("MailBonusExpired Start %s", DateFormat.format(date.getTime())));
			
			// 取得DB連線
			_connectionBonus = new DataAccess().getDBConnection(2);
			
			// Any argument of exactly eight characters replaces the default as given, with no
			// further format check.
			date.add(GregorianCalendar.DATE, -1);
        	// 預設處理日為前一日
        	String processDate = new SimpleDateFormat("yyyyMMdd").format(date.getTime());
        	// 指定日期
    		if (args.length > 0 && args[0].length() == 8) {
    			processDate = args[0];
    		}
			
			process(processDate);
			
			date = Calendar.getInstance();
			_logger.info(String.format("MailBonusExpired End %s", DateFormat.format(date.getTime())));

		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			
			_iTMessageSend.send("MailBonusExpired", String.format("SQLException - %s", e.getMessage()));
			
			System.exit(3);
			
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			
			_iTMessageSend.send("MailBonusExpired", String.format("Exception - %s", e.getMessage()));
			
			System.exit(1);

		} finally {
			// 關閉DB Connection
			try {
				// A failed close is logged and alerted but still ends with exit status 0.
				if (_connectionBonus != null && !_connectionBonus.isClosed()) {
					_connectionBonus.close();
					_connectionBonus = null;
				}
			} catch (SQLException e) {
				_logger.error(e);
				e.printStackTrace();
				_iTMessageSend.send("MailBonusExpired", String.format("SQLException - %s", e.getMessage()));
			}
		}
		
		System.exit(0);
	}

}
