/*
 * Queues point-credit notification mails for one processing date. main opens the shared static
 * connection, picks the date and calls process. process selects positive CUST_BONUS entries
 * credited on that date. For each entry with a valid email, it builds a variable body with
 * getPointsMailBody and inserts a SYS_MAIL row through mailContentInsertDB.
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
import java.util.Calendar;

import org.apache.log4j.Logger;

public class MailBonusIn {
	
	static Logger _logger = Logger.getLogger(MailBonusIn.class);
	/**
	 * Assigned by main before process runs, and used by both the query and every insert.
	 */
	static Connection _connectionBonus = null;
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	private static void process(String processDate) throws SQLException, Exception {
		_logger.info("MailBonusIn 執行日期：[" + processDate + "]");

		int records = 0;
		int false_Records = 0;
		String custId, email, body;
		
		// 依點數入帳通知信
		String query = "SELECT a.GUID, b.CUSTID, SUM(ISNULL(a.CNT, 0)) AS CNT, c.TYPE_ID, c.TYPE_NAME, b.NAME, b.EMAIL"
				+ "   FROM CUST_BONUS a"
				+ "        INNER JOIN CUST b ON a.CUSTID = b.CUSTID"
				+ "        INNER JOIN BONUS_TYPE c ON a.PTYPE = c.GUID"
				+ "  WHERE CNT > 0"
				+ "        AND (CONVERT(VARCHAR(8), a.GIVE_DT, 112) = ?"
				+ "        OR (a.GIVE_DT is null AND CONVERT(VARCHAR(8), a.TRAN_DT, 112) = ?))"
				+ "  GROUP BY a.GUID, b.CUSTID, c.TYPE_ID, c.TYPE_NAME, b.NAME, b.EMAIL"
				+ "  ORDER BY b.CUSTID, c.TYPE_ID ";
		PreparedStatement pstmt = _connectionBonus.prepareStatement(query);
		// Both placeholders take the same date: one for GIVE_DT and one for the TRAN_DT fallback.
		pstmt.setString(1, processDate);
		pstmt.setString(2, processDate);
		ResultSet rset = pstmt.executeQuery();
		while (rset != null && rset.next()) {
			
			records++;
			
			custId = rset.getString("CUSTID");
			email = rset.getString("EMAIL");
			
			if (Validate.isEmail(email)) {
				
				// The body's date is the processing date, not a column value, and CNT is the total
				// for this single entry.
				body = getPointsMailBody(processDate, rset.getString("TYPE_NAME"), rset.getInt("CNT"));
				boolean isSaveDB = mailContentInsertDB(custId, rset.getString("NAME"), email, body);
				_logger.debug(records + ", " + custId + ", " + email + ", " + "發送通知:" + isSaveDB);
			} else {
				_logger.debug(records + ", " + custId + ", " + email + ", " + "發送通知:[false]");
				
				// Only invalid addresses count as failures, while an insert error throws out of
				// the loop instead.
				false_Records++;
			}
		}

		_logger.info("MailBonusIn 發送點數入點通知信總筆數:[" + records + "]");
		_logger.info("MailBonusIn 發送點數入點通知信失敗筆數:[" + false_Records + "]");
		
		rset.close();
		pstmt.close();
		
		rset = null;
		pstmt = null;
	}
	
	/**
	 * Produces Key/Value pairs named date, name and point. For example, cnt 20 gives
	 * <Key>point</Key><Value>20</Value>.
	 */
	public static String getPointsMailBody(String date, String ptypeName, int cnt) {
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
	
	// 寫入mail table
	private static boolean mailContentInsertDB(String custId, String name, String email, String body) throws SQLException {
		// Same insert as the expiry job's, except for the subject and the FM_MAIL and CATEGORY
		// codes. Returns true once executeUpdate completes, and failures arrive as SQLException.
		PreparedStatement pstmt = _connectionBonus.prepareStatement("INSERT INTO SYS_MAIL (GUID, SUBJECT, BODY, FM_NAME, FM_MAIL, "
				+ "TO_NAME, TO_ID, TO_MAIL, CATEGORY, SEND_TYPE, ISSUE_TIME, RETRY) "
				+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GETDATE(), ?)");
		
		pstmt.setString(1, UUIDGenerator.getUUID());
		pstmt.setString(2, "範例金融紅利點數平台-點數入點通知信");
		pstmt.setString(3, body);
		pstmt.setString(4, _configValue.getBatchName());
		pstmt.setString(5, "50149");
		pstmt.setString(6, name);
		pstmt.setString(7, custId);
		pstmt.setString(8, email);
		pstmt.setString(9, "541");
		pstmt.setString(10, _configValue.getBillhunterSendType());
		pstmt.setInt(11, _configValue.getMailMaxRetry());
		pstmt.executeUpdate();
		
		pstmt.close();
		
		return true;
	}
	
	public static void main(String[] args) {
		try {
			Calendar date = Calendar.getInstance();
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			_logger.info(String.format("MailBonusIn Start %s", DateFormat.format(date.getTime())));
			
			// 取得DB連線
			_connectionBonus = new DataAccess().getDBConnection(2);
			
			// The default processDate is yesterday in yyyyMMdd form. An 8-character argument
			// replaces it exactly as given.
			date.add(Calendar.DATE, -1);
        	// 預設處理日為前一日
        	String processDate = new SimpleDateFormat("yyyyMMdd").format(date.getTime());
        	// 指定日期
    		if (args.length > 0 && args[0].length() == 8) {
    			processDate = args[0];
    		}
			
			process(processDate);
			
			date = Calendar.getInstance();
			_logger.info(String.format("MailBonusIn End %s", DateFormat.format(date.getTime())));

		} catch (SQLException e) {
			// Logs with the stack trace attached and alerts under the job name. It then exits with
			// status 3, or with status 1 in the general handler below.
			_logger.error(e.toString(), e);
			e.printStackTrace();
			
			_iTMessageSend.send("MailBonusIn", String.format("SQLException - %s", e.getMessage()));
			
			System.exit(3);
			
		} catch (Exception e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();
			
			_iTMessageSend.send("MailBonusIn", String.format("Exception - %s", e.getMessage()));
			
			System.exit(1);

		} finally {
			// 關閉DB Connection
			try {
				if (_connectionBonus != null && !_connectionBonus.isClosed()) {
					_connectionBonus.close();
					_connectionBonus = null;
				}
			} catch (SQLException e) {
				// A failed close is logged and alerted but still leads to exit status 0.
				_logger.error(e.toString(), e);
				e.printStackTrace();
				_iTMessageSend.send("MailBonusIn", String.format("SQLException - %s", e.getMessage()));
			}
		}
		
		System.exit(0);
	}

}
