/*
 * Runs the daily batch that grants activity bonus points for the day before the run date. main
 * takes the current time or a yyyyMMdd argument and hands the Calendar to process. process
 * continues only if BonusCaculaterUtil reports the daily data transfer finished and checkLog for
 * that date and type "B" returns true. It then walks every BonusMgm ending on the previous day,
 * granting give items and, after any give match, plus items per customer. The run is recorded with
 * updateLog, and the util is closed in a finally block.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.util.BonusCaculaterUtil;
import com.evtavik.bonus.util.BonusMgm;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.MgmAid;
import com.evtavik.bonus.util.UUIDGenerator;
import com.evtavik.bonus.util.Cust;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class BonusActivity {
	static Logger _logger = Logger.getLogger(BonusActivity.class);
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	private static void process(Calendar cal) throws Exception {
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
		final String processDate = DateFormat.format(cal.getTime());
		BonusCaculaterUtil bcu = new BonusCaculaterUtil(cal.getTime());
		// Moves the caller's Calendar back one day after processDate and the util were built from
		// it, so a run on the 1st of a month pays the last day of the previous month.
		cal.add(Calendar.DATE, -1);
		final String bonusDate = DateFormat.format(cal.getTime());
		final Date lastDate = cal.getTime();
		try {
			_logger.info(String.format("BonusActivity.process: processDate=%s", processDate));
			_logger.info(String.format("BonusActivity.process: bonusDate=%s", bonusDate));

			if (bcu.checkDaily(processDate)) {
				if (bcu.checkLog(processDate, "B")) {
					List<BonusMgm> mgms = bcu.getBonusMgmBsByEndDate(bonusDate);
					if (mgms.size() > 0) {
						List<String> doneList = new ArrayList<String>();
						bcu.getTranAction();
						for (BonusMgm mgm : mgms) {
							// 同類型只跑一道
							if (doneList.indexOf(mgm.TrnId) >= 0)
								continue;
							doneList.add(mgm.TrnId);
							_logger.info(String.format("BonusActivity.process MGM=%s, ACT_ID=%s", mgm.Guid, mgm.TrnId));
							bcu.initData();
							bcu.giveList = bcu.getMgmAids(mgm.Guid, "1");
							bcu.plusList = bcu.getMgmAids(mgm.Guid, "2");
							bcu.getSpecifiedCustList(mgm);
							List<Cust> custList = bcu.getActivityCusts(lastDate, mgm);
							for (Cust cust : custList) {
								String tSeq = UUIDGenerator.generateUniqueKey();
								int giveCount = 0;
								// limit is true only for the first addCustBonus call that actually
								// writes points for this customer, across give and plus items
								// alike.
								boolean limit = true;
								for (MgmAid give : bcu.giveList) {
									if (give.ids.contains(cust.ID)) {
										if(give.Cnt > 0) {
											bcu.addCustBonus("B", mgm.Guid, cust.ID, give.Ptype, give.Cnt, 
													processDate, bonusDate, mgm.TrnIdName, mgm.OnLine ? processDate : null, 
													tSeq, 1, limit);
											limit = false;
										}
										// giveCount also counts matching items whose Cnt is 0, so
										// such a customer still gets the plus items.
										giveCount++;
									}
								}
								if (giveCount > 0) {
									List<MgmAid> plusItems = bcu.getPlusItems(mgm, cust, lastDate);
									for (MgmAid plus : plusItems) {
										if(plus.Cnt > 0) {
											bcu.addCustBonus("B", mgm.Guid, cust.ID, plus.Ptype, plus.Cnt, 
													processDate, bonusDate, String.format("%s(加碼)", mgm.TrnIdName), mgm.OnLine ? processDate : null, 
													tSeq, 2, limit);
											limit = false;
										}
									}
								}
							}
						}
						// Reached only when at least one mgm ended yesterday; with none, no log is
						// written and a rerun for the same date checks again.
						bcu.updateLog(processDate, "B");
						return;
					} 
					_logger.info("BonusActivity.process: No need today.");
				} else
					_logger.info("BonusActivity.process: BONUS_MGM_B completed.");
			} else {
				_logger.error("BonusActivity.process: Data Transfer Unfinished...");
				_iTMessageSend.send("BonusActivity.process", "Data Transfer Unfinished");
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
			_logger.info(String.format("BonusActivity Start %s", today));

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);

			// The argument replaces the whole time with midnight of that day, which process then
			// steps back one day.
			if (args.length > 0)
				cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(args[0]));

			process(cal);
			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("BonusActivity End %s", today));
		} catch (Exception e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();
			_iTMessageSend.send("BonusActivity", String.format("Exception - %s", e.getMessage()));
			// Exit code 1 on any exception, 0 otherwise.
			System.exit(1);
		}
		System.exit(0);
	}
}
