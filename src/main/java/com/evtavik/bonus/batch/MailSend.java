/*
 * Polls the SYS_MAIL table on a fixed-rate timer and sends each pending row through either
 * sendJavaMail or sendBillhunter, chosen by the row's SEND_TYPE. After each row it writes back the
 * result: a send time on success, one less retry on failure, or retries cleared when the row
 * cannot be sent. Each run opens the static connection afresh, works through all pending rows in
 * issue order, and closes the connection in its finally block. Errors are logged and reported
 * through ITMessageSend.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.EmailUtil;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.Validate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class MailSend {

	static Logger _logger = Logger.getLogger(MailSend.class);
	/**
	 * Replaced at the start of every timer run and closed at its end. Runs never overlap because
	 * one Timer thread executes them in turn.
	 */
	static Connection _connectionBonus = null;

	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	/**
	 * Schedules the task to start at once and then repeat. new Timer() starts a non-daemon thread,
	 * so the JVM keeps running after main returns.
	 */
	public void process() {
		Timer timer = new Timer();
		TimerTask parserTimerTask = new TimerTask() {
			@Override
			public void run() {
				_logger.debug("MailSend 預訂執行時間：" + new Date(scheduledExecutionTime()) + ", 實際執行時間：" + new Date());

				PreparedStatement pstmtQuery = null;
				PreparedStatement pstmtUpdate = null;
				ResultSet rset = null;

				try {
					_connectionBonus = new DataAccess().getDBConnection(2);
					EmailUtil emailUtil = new EmailUtil();

					// Picks only unsent rows (SEND_TIME null) that still have retries, oldest
					// issue_time first. Any row whose RETRY is set to 0 below is never picked
					// again.
					String sqlStr = "" +
							"select GUID, SUBJECT, FM_MAIL, BODY, TO_NAME, TO_ID, TO_MAIL, CATEGORY, SEND_TYPE, RETRY " +
							"FROM SYS_MAIL a " +
							"where SEND_TIME is null and RETRY > 0 " +
							"order by issue_time asc";
					pstmtQuery = _connectionBonus.prepareStatement(sqlStr);

					rset = pstmtQuery.executeQuery();
					while (rset != null && rset.next()) {
						boolean isSend = false;
						// An invalid TO_MAIL is never attempted; the else branch clears its
						// retries instead.
						if (Validate.isEmail(rset.getString("TO_MAIL"))) {
							if ("1".equals(rset.getString("SEND_TYPE"))) {
								isSend = emailUtil.sendJavaMail(rset.getString("SUBJECT"), rset.getString("BODY"), rset.getString("TO_NAME"), rset.getString("TO_MAIL"));
								// On success the row gets a send time and RETRY 0. On failure
								// RETRY drops by one, so a row starting at RETRY 3 is tried at
								// most three times across runs.
								sqlStr = "UPDATE SYS_MAIL SET "+(isSend?"SEND_TIME = GETDATE(), RETRY = 0":"RETRY = RETRY-1")+" WHERE GUID = ? ";

								_logger.debug("JavaMail發送通知: " + rset.getString("GUID") + ", " + rset.getString("TO_MAIL") + "[" + isSend + "]");
							} else if ("2".equals(rset.getString("SEND_TYPE"))) {
								// Name and address are wrapped in a Mail_To fragment and passed
								// with CATEGORY, FM_MAIL, BODY and TO_ID.
								isSend = emailUtil.sendBillhunter(
										"<Mail_To><Name>"+rset.getString("TO_NAME")+"</Name><Email>"+rset.getString("TO_MAIL")+"</Email></Mail_To>",
										rset.getString("CATEGORY"), rset.getString("FM_MAIL"), "1", rset.getString("BODY"), rset.getString("TO_ID"));
								sqlStr = "UPDATE SYS_MAIL SET "+(isSend?"SEND_TIME = GETDATE(), RETRY = 0":"RETRY = RETRY-1")+" WHERE GUID = ? ";

								_logger.debug("Billhunter發送通知: " + rset.getString("GUID") + ", " + rset.getString("TO_MAIL") + "[" + isSend + "]");
							} else {// 錯誤的發送模式
								// An unrecognised SEND_TYPE clears the retries, so the row drops
								// out of later queries without a send attempt.
								sqlStr = "UPDATE SYS_MAIL SET RETRY = 0 WHERE GUID = ? ";

								_logger.debug(
										"發送通知: " + rset.getString("GUID") + ", " + rset.getString("TO_MAIL") + "[false]"
										+ "[" + "發送失敗-Send Type Error" + "]");
							}
						} else {// 不是E-Mail地址
							sqlStr = "UPDATE SYS_MAIL SET RETRY = 0 WHERE GUID = ? ";

							_logger.debug(
									"發送通知: " + rset.getString("GUID") + ", " + rset.getString("TO_MAIL") + "[false]"
									+ "[" + "發送失敗-Email格式錯誤" + "]");
						}

						// A new statement is prepared for each row and closed after its update.
						pstmtUpdate = _connectionBonus.prepareStatement(sqlStr);
						// Every branch above has set sqlStr, so each row gets exactly one update,
						// keyed by its GUID.
						pstmtUpdate.setString(1, rset.getString("GUID"));
						pstmtUpdate.executeUpdate();
						pstmtUpdate.close();
					}
				} catch (SQLException e) {
					// Any exception ends the whole run. Rows not yet handled stay pending for the
					// next tick.
					_iTMessageSend.send("MailSend", String.format("SQLException - %s", e.getMessage()));
					_logger.error(e);
					e.printStackTrace();
				} catch (Exception e) {
					_iTMessageSend.send("MailSend", String.format("Exception - %s", e.getMessage()));
					_logger.error(e);
					e.printStackTrace();
				} finally {
					try {
						if (rset != null)
							rset.close();

						if (pstmtQuery != null)
							pstmtQuery.close();

						if (pstmtUpdate != null)
							pstmtUpdate.close();

						// Closing here means the next run's getDBConnection call opens a new
						// connection.
						if ((_connectionBonus != null && !_connectionBonus.isClosed()))
							_connectionBonus.close();
					} catch (SQLException e) {
						_iTMessageSend.send("MailSend", String.format("SQLException - %s", e.getMessage()));
						_logger.error(e);
						e.printStackTrace();
					}
				}

				_logger.debug("MailSend 實際結束執行時間：" + new Date());
			}
		};

		// The period is seconds converted to milliseconds, so 60 gives 60000 ms. The long
		// multiplier keeps large settings from overflowing int. At a fixed rate, a run that
		// overruns is followed by catch-up runs back to back.
		timer.scheduleAtFixedRate(parserTimerTask, 0, _configValue.getRepeatSendMailSecond() * 1000L);
	}

	public static void main(String[] args) {
		MailSend mailSend = new MailSend();
		mailSend.process();
	}

}
