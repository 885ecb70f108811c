/*
 * Runs the daily "C" product bonus. For each BonusMgm returned for the previous day, each customer
 * from getProductCusts gets one bonus, using the highest-count give item they match. process
 * builds bcu from the given day and then steps the Calendar back one day to get bonusDate and
 * lastDate. It checks the upstream daily record and the per-day "C" log, and writes that log only
 * after all settings are handled. main picks the day from args[0] or now, and exits 1 on error and
 * 0 on success.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.util.BonusCaculaterUtil;
import com.evtavik.bonus.util.BonusMgm;
import com.evtavik.bonus.util.Cust;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.MgmAid;
import com.evtavik.bonus.util.UUIDGenerator;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class BonusProduct {
    static Logger _logger = Logger.getLogger(BonusProduct.class);

    static ConfigValue _configValue = new ConfigValue();

    static ITMessageSend _iTMessageSend = new ITMessageSend();

    /**
     * 加贈點數處理
     * 
     * @param cal      the date you want to process
     * @throws SQLException
     * @throws Exception
     */
    private static void process(final Calendar cal) throws SQLException, Exception {

        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
        String processDate = DateFormat.format(cal.getTime());
        // bcu gets the unshifted day; the next line moves cal back one day, so this call must stay
        // before it. The caller's Calendar is changed as well.
        BonusCaculaterUtil bcu = new BonusCaculaterUtil(cal.getTime());

        cal.add(Calendar.DATE, -1);
        String bonusDate = DateFormat.format(cal.getTime());
        Date lastDate = cal.getTime();
        _logger.info(String.format("BonusProduct.process: processDate=%s", processDate));
        _logger.info(String.format("BonusProduct.process: bonusDate=%s", bonusDate));
        try {
            // 檢查是否有前置程式的執行紀錄
            if (!bcu.checkDaily(processDate)) {
                _logger.error("BonusProduct.process: Data Transfer Unfinished...");
                _iTMessageSend.send("BonusProduct.process", "Data Transfer Unfinished");
                return;
            }
            // The guard is keyed by processDate and "C", so it is checked once per processing day.
            if (bcu.checkLog(processDate, "C")) {
                // C...
                List<BonusMgm> mgms = bcu.getBonusMgmCs(bonusDate);
                // 確認今天是否需要執行
                if (mgms.size() > 0) {
                    // 查詢檢查消費點數的交易
                    bcu.getTranAction();
                    for (BonusMgm mgm : mgms) {
                        _logger.info(String.format("BonusProduct.process MGM=%s, ACTID=%s", mgm.Guid, mgm.TrnId));
                        // Called at the start of each setting, before that setting's giveList and
                        // customer list are loaded.
                        bcu.initData();
                        bcu.giveList = bcu.getMgmAids(mgm.Guid, "1");

                        bcu.getSpecifiedCustList(mgm);
                        // Customers are looked up by lastDate, the previous day, not by
                        // processDate.
                        List<Cust> custList = bcu.getProductCusts(lastDate, mgm);
                        for (Cust cust : custList) {
                            // 看中哪個商品, 有那些, 配給最高的那商品
                            int cnt = 0;
                            String ptype = "";
                            for (MgmAid give : bcu.giveList) {
                                // Strict less-than keeps the first item on a tie. Example:
                                // matching items with Cnt 3 (P1), 8 (P2) and 8 (P3) end with cnt 8
                                // and ptype P2. No match, or only counts of zero or less, leave
                                // cnt at 0 and no bonus is written.
                                if (give.ids.contains(cust.ID) && (cnt < give.Cnt)) {
                                    cnt = give.Cnt;
                                    ptype = give.Ptype;
                                }
                            }
                            if (cnt > 0)
                                bcu.addCustBonus("C", mgm.Guid, cust.ID, ptype, cnt, processDate, bonusDate, mgm.TrnIdName,
                                        mgm.OnLine ? processDate : null, UUIDGenerator.generateUniqueKey(), 1, true);
                        }
                    }
                    // Reached only after every setting and customer finishes; an exception skips
                    // it and the day stays unlogged.
                    bcu.updateLog(processDate, "C");
                } else
                    _logger.info("BonusProduct.process: No need today."); // 非執行日
            } else {
                _logger.info("BonusProduct.process: BONUS_MGM_C completed.");
            }
        } catch (Exception e) {
            // Errors are logged and reported here, and the process exits with status 1 instead of
            // rethrowing to main.
            _logger.error(e);
            e.printStackTrace();
            _iTMessageSend.send("BonusProduct.process", String.format("Exception - %s", e.getMessage()));
            System.exit(1);
        } finally {
            bcu.Close();
        }
    }

    public static void main(final String[] args) {
        try {
            // 取得輸入的日期, 若無則抓今日
            Timestamp date = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String today = DateFormat.format(date);
            _logger.info(String.format("BonusProduct Start %s", today));
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            if (args.length > 0) {
                // Replaces the current time with midnight of the given yyyyMMdd day.
                c.setTime((new SimpleDateFormat("yyyyMMdd")).parse(args[0]));
            }
            process(c);
            date = new Timestamp(System.currentTimeMillis());
            today = DateFormat.format(date);
            _logger.info(String.format("BonusProduct End %s", today));
        } catch (Exception e) {
            _logger.error(e.toString(), e);
            e.printStackTrace();
            _iTMessageSend.send("BonusProduct", String.format("Exception - %s", e.getMessage()));
            System.exit(1);
        }
        System.exit(0);
    }
}
