/*
 * Mails an error notice to every configured IT address and records each attempt in SYS_MAIL. The
 * body comes from an HTML template whose placeholders are filled with the time, source, code name
 * and message. The connection comes from database group 2, and mail still goes out when that
 * connection is null. The static connecting flag breaks the cycle with DataAccess, whose
 * connection failures call send again.
 */
package com.evtavik.bonus.util;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.apache.log4j.Logger;

public class ITMessageSend {
	Logger logger = Logger.getLogger(ITMessageSend.class);
	private String batch = "批次"; //批次名稱
	private String category = "BONUS-03";
	private ConfigValue configValue = null;
	// True while send asks for its connection: a failed connection alerts through send again, and
	// that nested notice is only logged, or the two would call each other without end.
	private static boolean connecting = false;

	public ITMessageSend() {
		configValue = new ConfigValue();
	}

	public void send(String codeName, String errorMessage) {
		// With it.run false, the notice is only logged.
		if(!configValue.isItRun()) {
			logger.info("send IT_Messaage：codeName = " + codeName + ": " + errorMessage);
			return;
		}		
		if (connecting) {
			logger.error("send IT_Messaage：codeName = " + codeName + ": " + errorMessage);
			return;
		}
		
		Connection con = null;
		PreparedStatement pstmt = null;
		String sqlstr = "";
		boolean isSend = false;
		String fmName = "範例銀行紅利點數平台";
		String toName = "系統管理員";		
		String subject = fmName + "-程式異常通知信";
		String body = "";
		try {			
			connecting = true;
			try {
				// The finally block clears the flag even when getDBConnection throws.
				con = new DataAccess().getDBConnection(2);
			} finally {
				connecting = false;
			}
			// templatesBase is joined by concatenation, so it must end with a path separator.
			body = new FileUtil().getFileToString(configValue.getMailTemplatesBase() + "errorMessage_mail.html");
			Timestamp now = new Timestamp(System.currentTimeMillis());	
			body = body.replace("{occurTime}", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(now));
			body = body.replace("{eventSource}", batch);
			body = body.replace("{errorCodeName}", codeName);
			// replace substitutes every occurrence; a null codeName or errorMessage throws
			// NullPointerException.
			body = body.replace("{errorMessage}", errorMessage);
			for(String toMail: configValue.getItEmail()) {
				isSend = new EmailUtil().sendJavaMail(subject, body, toName, toMail);
				
				// Without a connection the notice is still mailed, only not recorded.
				if (con != null) {
					sqlstr = "INSERT INTO SYS_MAIL (GUID, SUBJECT, BODY, FM_NAME, FM_MAIL, TO_NAME, TO_ID, TO_MAIL, CC_NAME, CC_MAIL, " +  
							"CATEGORY, SEND_TYPE, ISSUE_TIME, SEND_TIME, RETRY)VALUES  (?, ?, ?, ?, ?, ?, ?, ?, " +
							"NULL, NULL, ?, ?, ?, ?, ?) ";		
					pstmt = con.prepareStatement(sqlstr);
					pstmt.setString(1, UUIDGenerator.getUUID());
					pstmt.setString(2, subject);
					pstmt.setString(3, body);
					pstmt.setString(4, configValue.getBatchName());
					pstmt.setString(5, configValue.getMailFromMail());
					pstmt.setString(6, toMail);
					pstmt.setString(7, toMail);
					pstmt.setString(8, toMail);
					pstmt.setString(9, category);
					pstmt.setString(10, "1");
					pstmt.setTimestamp(11, now);
					// A failed send stores no send time and a retry value of 10 instead of 0.
					pstmt.setTimestamp(12, isSend?now:null);
					pstmt.setInt(13, isSend?0:10);
					pstmt.executeUpdate(); //insert SYS_MAIL
				}

				if(isSend) {
					logger.info(toMail + ": " + "ITMessage send Success");
					
				}else {
					logger.error(toMail + ": " + "ITMessage Send Fail");
					
				}
			}
			if (pstmt != null)
				pstmt.close();
		} catch (SQLException e) {
			logger.error(e);
			e.printStackTrace();
		}finally {
			try {
				// Runs on success or SQL failure alike, closing the connection if it is still
				// open.
				if(con != null && !con.isClosed()) con.close();
			}catch(SQLException ex) {
				logger.error(ex);
				ex.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {

	}

}
