/*
 * Runs a monthly bonus grant for the "B3" setting. It first needs the upstream daily check to
 * pass, then takes the first matching BonusMgm and goes on only on its configured day of month and
 * only when checkLog allows the month. Each eligible customer then gets their matching give items
 * plus any extra items. BonusCaculaterUtil does the database work and holds the shared lists:
 * process fills giveList and plusList on it before walking customers, and closes it in finally.
 * main takes the date from args[0] as yyyyMMdd, or uses now, and turns any exception into an alert
 * and exit status 1.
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

public class BonusNewCust {
    static Logger _logger = Logger.getLogger(BonusActivity.class);

    static ConfigValue _configValue = new ConfigValue();

    static ITMessageSend _iTMessageSend = new ITMessageSend();

    /**
     * Key passed to getBonusMgmBs and used as the type for checkLog and updateLog, so the run
     * guard is tracked per code and month.
     */
    static String _code = "B3";

    private static void process(final Date date) throws SQLException, Exception {
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat MonthFormat = new SimpleDateFormat("yyyyMM");
        String processDate = DateFormat.format(date);
        String processMonth = MonthFormat.format(date);
        // Holds the same yyyyMMdd value as processDate; it is passed to addCustBonus only when
        // mgm.OnLine is true, and null is passed otherwise.
        String bonusDate = DateFormat.format(date);
        BonusCaculaterUtil bcu = new BonusCaculaterUtil(date);
        BonusMgm mgm = null;
        String runDay = "";
        try {
            _logger.info(String.format("BonusNewCust.process: processDate=%s", processDate));
            if (!bcu.checkDaily(processDate)) {
                _logger.error("BonusNewCust.process: Data Transfer Unfinished...");
                _iTMessageSend.send("BonusNewCust.process", "Data Transfer Unfinished");
                return;
            }
            // B3
            mgm = bcu.getBonusMgmBs(_code, processDate).stream().findFirst().orElse(null);
            if (mgm == null) {
                _logger.error(String.format("BonusNewCust.process: BONUS_MGM_B=%s Not Setting", _code));
                _iTMessageSend.send("BonusNewCust.process",
                        String.format("BonusBirthday.process: BONUS_MGM_B=%s Not Setting", _code));
                return;
            }
            runDay = mgm.givePointsDay;
            _logger.info(String.format("BonusNewCust.process: runDay=%s", runDay));
            if (StringUtil.isNullOrEmpty(runDay)) {
                _logger.error(String.format("BonusNewCust.process: BONUS_MGM_B=%s.GIVEPOINTS_DAY Not Setting", _code));
                _iTMessageSend.send("BonusNewCust.process",
                        String.format("BonusBirthday.process: BONUS_MGM_B=%s.GIVEPOINTS_DAY Not Setting", _code));
                return;
            }
            // givePointsDay must equal the two-digit day taken from the yyyyMMdd string, so "05"
            // matches a date ending in 05 while "5" never matches.
            if (!runDay.equals(processDate.substring(6, 8))) {
                _logger.info("BonusNewCust.process: Today is not an process day");
                return;
            }
            // The guard is keyed by processMonth, not processDate, so the check is made per month
            // rather than per day.
            if (bcu.checkLog(processMonth, _code)) {
                _logger.info(String.format("BonusNewCust.process MGM=%s", mgm.Guid));
                // These loads come before getActivityCusts and the loop, because giveList is read
                // in the loop and plusList is set on bcu before getPlusItems is called.
                bcu.getTranAction();
                bcu.giveList = bcu.getMgmAids(mgm.Guid, "1");
                bcu.plusList = bcu.getMgmAids(mgm.Guid, "2");
                bcu.getSpecifiedCustList(mgm);
                List<Cust> custList = bcu.getActivityCusts(date, mgm);
                for (Cust cust : custList) {
                    // One key per customer, shared by every give and plus row written for that
                    // customer.
                    String tSeq = UUIDGenerator.generateUniqueKey();
                    int giveCount = 0;
                    // True only for the first addCustBonus call made for this customer, whether
                    // give or plus; every later call for the same customer passes false.
                    boolean limit = true;
                    for (MgmAid give : bcu.giveList) {
                        if (give.ids.contains(cust.ID)) {
                            if (give.Cnt > 0) {
                                bcu.addCustBonus("B", mgm.Guid, cust.ID, give.Ptype, give.Cnt, processDate,
                                        processMonth, mgm.TrnIdName, mgm.OnLine ? bonusDate : null, tSeq, 1, limit);
                                limit = false;
                            }
                            // Counted even when Cnt is zero, so matching any give item unlocks the
                            // plus items. Example: one matching give item with Cnt 0 and one plus
                            // item with Cnt 3 write a single plus row, and that row carries limit
                            // true.
                            giveCount++;
                        }
                    }

                    if (giveCount > 0) {
                        for (MgmAid plus : bcu.getPlusItems(mgm, cust, date)) {
                            if (plus.Cnt > 0) {
                                // The trailing 2 marks a plus row, where give rows pass 1, and the
                                // transaction name gets the plus suffix.
                                bcu.addCustBonus("B", mgm.Guid, cust.ID, plus.Ptype, plus.Cnt, processDate,
                                        processMonth, String.format("%s(加碼)", mgm.TrnIdName), mgm.OnLine ? bonusDate : null, tSeq, 2, limit);
                                limit = false;
                            }
                        }
                    }
                }
                // Written only after every customer is processed; an exception before this leaves
                // no log entry for the month.
                bcu.updateLog(processMonth, _code);
            } else {
                _logger.info(String.format("BonusTransation.process: BONUS_MGM_B=%s Executed this month.", _code));
            }
        } finally {
            // Runs on every early return as well as when an exception is thrown.
            bcu.Close();
        }
    }

    public static void main(final String[] args) {
        try {
            // 取得輸入的日期, 若無則抓今日
            Timestamp date = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String today = DateFormat.format(date);
            _logger.info(String.format("BonusNewCust Start %s", today));
            Date dt = new Date();
            Calendar c = Calendar.getInstance();
            c.setTime(dt);
            dt = c.getTime();
            // args[0] must be yyyyMMdd; a parse failure reaches the catch and exits with status 1.
            if (args.length > 0) {
                dt = (new SimpleDateFormat("yyyyMMdd")).parse(args[0]);
            }
            process(dt);
            date = new Timestamp(System.currentTimeMillis());
            today = DateFormat.format(date);
            _logger.info(String.format("BonusNewCust End %s", today));
        } catch (Exception e) {
            _logger.error(e.toString(), e);
            _iTMessageSend.send("BonusNewCust", String.format("Exception - %s", e.getMessage()));
            System.exit(1);
        }
        System.exit(0);
    }
}
