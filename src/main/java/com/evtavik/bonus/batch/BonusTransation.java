/*
 * Daily batch that grants BONUS_MGM_A transaction bonuses for one date through a
 * BonusCaculaterUtil. process first requires the daily data transfer check to pass, then runs only
 * when checkLog for type A returns true. It loads the day's programs and, for each distinct
 * TRN_ID, fills the helper's give and plus lists, finds qualifying customers and writes one base
 * bonus row plus its plus rows per granted count. The date is marked with updateLog only after
 * every program is handled, and the helper is closed on every path.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.util.BonusCaculaterUtil;
import com.evtavik.bonus.util.BonusMgm;
import com.evtavik.bonus.util.Cust;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.MgmAid;
import com.evtavik.bonus.util.UUIDGenerator;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * BONUS_MGM_A
 */
public class BonusTransation{

	static Logger _logger = Logger.getLogger(BonusTransation.class);

	static ConfigValue _configValue = new ConfigValue();
	/**
	 * Shared sender for both the unfinished-transfer alert in process and the exception alert in
	 * main.
	 */
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	private static void process(java.util.Date date) throws Exception {
		// The same yyyyMMdd formatter produces processDate and, for online programs, the date
		// stored with each bonus row.
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");

		String processDate = DateFormat.format(date);

		BonusCaculaterUtil bcu;
		// bcu holds the database work and the per-program give and plus lists, and is closed in
		// the finally block on every path.
		bcu = new BonusCaculaterUtil(date);

		try{
			_logger.info(String.format("BonusTransation.process: processDate=%s", processDate));

			// check daily data transfer ok
			if (!bcu.checkDaily(processDate)){
				_logger.error("BonusTransation.process: Data Transfer Unfinished...");

				_iTMessageSend.send("BonusTransation", "Data Transfer Unfinished");

				// Returning here skips updateLog, so the date is left unmarked.
				return;
			}
		
			// check BONUS_MGM_A completed
			if (bcu.checkLog(processDate, "A")){

				// TRN_IDs already handled in this run; a later program with the same TRN_ID is
				// skipped whole, so only the first one listed pays out.
				List<String> doneList = new ArrayList<String>();

				// get list for BONUS_MGM_A by date
				List<BonusMgm> mgms = bcu.getBonusMgmAs(processDate);

				// for each BONUS_MGM_A
				if (mgms.size() > 0){
					// get transaction actions
					bcu.getTranAction();

					for(BonusMgm mgm:mgms){

						// skip duplicated TRN_ID
						if (doneList.indexOf(mgm.TrnId) >= 0){
							continue;
						}

						_logger.info(String.format("BonusTransation.process MGM=%s, TRN_ID=%s", mgm.Guid, mgm.TrnId));

						// get give list by MGM Id
						bcu.giveList = bcu.getMgmAids(mgm.Guid, "1");

						// get plus list by MGM Id
						bcu.plusList = bcu.getMgmAids(mgm.Guid, "2");

						// get specified customer list by MGM Id
						bcu.getSpecifiedCustList(mgm);

						// get customers and transaction counts by transaction date
						List<Cust> custList = bcu.getTransationCusts(processDate, date, mgm);

				    	for(Cust cust:custList){

				    		// Starts as the customer's transaction count; a non-empty give list
				    		// replaces it with the conditional count, or with 0 when the condition
				    		// fails.
				    		int givingCount = cust.TRN;

				    		// get giving count by transaction date and give condition
				    		if (bcu.giveList != null && bcu.giveList.size()>0){
				    			// Only the first entry of the give list is consulted.
				    			if (bcu.checkGiveCondition(mgm, bcu.giveList.get(0), cust, date)){
						    		givingCount = bcu.getTransationGiveCount(mgm, bcu.giveList.get(0), cust, processDate);
				    			} else{
				    				// never get bonus
				    				givingCount = 0;
				    			}
				    		}

				    		if (givingCount > 0){
					    		// get plus items matching condition
					    		List<MgmAid> plusItems = bcu.getPlusItems(mgm, cust, date);

					    		// Example: givingCount 3 with two plus items writes three base
					    		// rows and six plus rows, each base row sharing its tSeq with the
					    		// two plus rows of the same pass.
					    		for(int i=0;i<givingCount;i++){
						    		String tSeq = UUIDGenerator.generateUniqueKey();

						    		// Type 1 marks the base bonus; the online date is filled only
						    		// for online programs, otherwise null.
						    		bcu.addCustBonus("A", mgm.Guid, cust.ID, mgm.Ptype, mgm.Cnt, processDate, 
						    				processDate, String.format("%s(%s)", mgm.TrnIdName, mgm.TrnTmName), 
						    				mgm.OnLine ? DateFormat.format(date) : null, tSeq, 1, true);

						    		// add plus bonus to database by date
						    		for(MgmAid plus : plusItems){
							    		bcu.addCustBonus("A", mgm.Guid, cust.ID, mgm.Ptype, plus.Cnt, processDate, 
							    				processDate, String.format("%s(%s)(加碼)", mgm.TrnIdName, mgm.TrnTmName), 
							    				mgm.OnLine ? DateFormat.format(date) : null, tSeq, 2, false);
						    		}
					    		}
				    		}
				    	}

				    	// add TRN_ID to done list
				    	doneList.add(mgm.TrnId);
					}

					// mark BONUS_MGM_A completed for processDate
					bcu.updateLog(processDate, "A");
				}else{
					//no need to process today
					_logger.info("BonusTransation.process: No need today.");
				}
			}else{
				_logger.info("BonusTransation.process: BONUS_MGM_A completed.");
			}
		} finally{
			bcu.Close();
		}
	}

	/**
	 * Runs one pass for today, or for the yyyyMMdd date in the first argument, exiting 0 on
	 * success or 1 after logging and alerting on any exception.
	 */
	public static void main(String[] args) {

		try {

			Timestamp date = new java.sql.Timestamp(System
					.currentTimeMillis());
			java.text.SimpleDateFormat DateFormat = new java.text.SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");

			String today = DateFormat.format(date);

			_logger.info(String.format("BonusTransation Start %s", today));

			java.util.Date dt = new java.util.Date();
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			dt = c.getTime();
			if (args.length > 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				dt = sdf.parse(args[0]);
			}

			process(dt);
			
			date = new Timestamp(System.currentTimeMillis());

			today = DateFormat.format(date);

			_logger.info(String.format("BonusTransation End %s", today));
		} catch (Exception e) {
			_logger.error(e.toString(), e);
			e.printStackTrace();

			_iTMessageSend.send("BonusTransation", String.format("Exception - %s", e.getMessage()));

			System.exit(1);
		}

		System.exit(0);
	}

}
