/*
 * Runs the monthly birthday bonus batch for the mgm code "B1". process loads the first BonusMgm
 * configured for that code on the run date and continues only when the run's day of month equals
 * its givePointsDay. checkLog and updateLog are keyed by the yyyyMM month, so the grant runs once
 * per month. Points are recorded against the following month, and online mgms also receive that
 * month's first day. For each customer, matching give items are added and, after any match, plus
 * items follow under one tSeq.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.util.BonusCaculaterUtil;
import com.evtavik.bonus.util.BonusMgm;
import com.evtavik.bonus.util.Cust;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.MgmAid;
import com.evtavik.bonus.util.StringUtil;
import com.evtavik.bonus.util.UUIDGenerator;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class BonusBirthday {
	static Logger _logger = Logger.getLogger(BonusActivity.class);
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	/**
	 * Used both to look up the BonusMgm and as the log type for checkLog and updateLog.
	 */
	static String _code = "B1";
	

	private static void process(Date date) throws SQLException, Exception {
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat MonthFormat = new SimpleDateFormat("yyyyMM");
		final String processDate = DateFormat.format(date);
		final String processMonth = MonthFormat.format(date);
		// Holds the current month until the checkLog branch moves it one month ahead.
		String bonusDate = MonthFormat.format(date);
		BonusCaculaterUtil bcu = new BonusCaculaterUtil(date);
		BonusMgm mgm = null;
		String runDay = "";
		try {
			_logger.info(String.format("BonusBirthday.process: processDate=%s", processDate));
			
			if(bcu.checkDaily(processDate)) {
				List<BonusMgm> mgmList = bcu.getBonusMgmBs(_code, processDate);
				// If several mgms match, only the first is used; an empty list gives null and
				// triggers the alert below.
				mgm = mgmList.stream().findFirst().orElse(null);
				if(mgm == null) {
					_logger.error(String.format("BonusBirthday.process: BONUS_MGM_B=%s Not Setting", _code));
					_iTMessageSend.send("BonusBirthday.process", String.format("BonusBirthday.process: BONUS_MGM_B=%s Not Setting", _code));
					return;
				}
				runDay = mgm.givePointsDay;
				_logger.info(String.format("BonusBirthday.process: runDay=%s", runDay));
				if(StringUtil.isNullOrEmpty(runDay)) {
					_logger.error(String.format("BonusBirthday.process: BONUS_MGM_B=%s.GIVEPOINTS_DAY Not Setting", _code));
					_iTMessageSend.send("BonusBirthday.process", String.format("BonusBirthday.process: BONUS_MGM_B=%s.GIVEPOINTS_DAY Not Setting", _code));
					return;
				}

				// Compares runDay with the two-digit day of processDate, so runDay must be
				// zero-padded: "5" never matches "05".
				if (!runDay.equals(processDate.substring(6, 8))) {
					_logger.info("BonusBirthday.process: Today is not an process day");
					return;
				}
				
				// A second run on the matching day in the same month falls through to the
				// "Executed this month" log.
				if (bcu.checkLog(processMonth, _code)) {
					_logger.info(String.format("BonusBirthday.process MGM=%s", mgm.Guid));
					bcu.getTranAction();
					Calendar c = Calendar.getInstance();
					c.setTime(date);
					// Adding one month rolls over the year, so a December run gives yyyyMM for
					// January of the next year.
					c.add(Calendar.MONTH, 1);
					bonusDate = MonthFormat.format(c.getTime());
					_logger.info(String.format("BonusBirthday.process Bonus Date=%s", bonusDate));
					bcu.giveList = bcu.getMgmAids(mgm.Guid, "1");
					bcu.plusList = bcu.getMgmAids(mgm.Guid, "2");
					bcu.getSpecifiedCustList(mgm);
					// Uses the run date itself, not the previous day.
					List<Cust> custList = bcu.getActivityCusts(date, mgm);
					for (Cust cust : custList) {
						String tSeq = UUIDGenerator.generateUniqueKey();
						int giveCount = 0;
						boolean limit = true;
						for (MgmAid give : bcu.giveList) {
							if (give.ids.contains(cust.ID)) {
								if(give.Cnt > 0) {
									bcu.addCustBonus("B", mgm.Guid, cust.ID, give.Ptype, give.Cnt, 
											processDate, bonusDate, mgm.TrnIdName, mgm.OnLine ? bonusDate + "01" : null, 
											tSeq, 1, limit);
									limit = false;
								}
								giveCount++;
							}
						}
						// Plus items are fetched only for customers matched by at least one give
						// item, and share the customer's tSeq with the give entries.
						if (giveCount > 0) {
							List<MgmAid> plusItems = bcu.getPlusItems(mgm, cust, date);
							for (MgmAid plus : plusItems) {
								if(plus.Cnt > 0) {
									bcu.addCustBonus("B", mgm.Guid, cust.ID, plus.Ptype, plus.Cnt, 
											processDate, bonusDate, String.format("%s(加碼)", mgm.TrnIdName), mgm.OnLine ? bonusDate + "01" : null, 
											tSeq, 2, limit);
									limit = false;
								}
							}
						}
					}
					bcu.updateLog(processMonth, _code);
					return;
				}
				_logger.info(String.format("BonusTransation.process: BONUS_MGM_B=%s Executed this month.", _code));
			} else {
				_logger.error("BonusBirthday.process: Data Transfer Unfinished...");
				_iTMessageSend.send("BonusBirthday.process", "Data Transfer Unfinished");
			}
		} finally {
			bcu.Close();
		}
	}

	public static void main(String[] args) {
		try {
			Timestamp date = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String today = DateFormat.format(date);
			_logger.info(String.format("BonusBirthday Start %s", today));
			
			
			// Setting and reading back the Calendar yields the same instant, so dt stays the
			// current time unless an argument is given.
			Date dt = new Date();
			java.util.Calendar c = java.util.Calendar.getInstance();
			c.setTime(dt);
			dt = c.getTime();

			if (args.length > 0)
				dt = new SimpleDateFormat("yyyyMMdd").parse(args[0]);

			process(dt);
			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("BonusBirthday End %s", today));
		} catch (Exception e) {
			_logger.error(e.toString(), e);
			_iTMessageSend.send("BonusBirthday", String.format("Exception - %s", e.getMessage()));
			// Exit code 1 on any exception, 0 otherwise.
			System.exit(1);
		}
		System.exit(0);
	}
}
