/*
 * Decides which customers earn bonus points under each campaign and records the awards, over two
 * JDBC connections: campaign settings are read over the bonus connection, and customer,
 * transaction, AUM, fee, log and award tables over the batch connection. Campaign loaders build
 * BonusMgm and MgmAid objects. Bulk methods turn those settings into generated SQL that returns
 * candidate Cust rows, while the check methods test one customer at a time with extra queries.
 * Instance fields carry state between calls, so getTranAction must fill TranAction before
 * transaction types can be matched to codes, and specifiedCustList and giveList must be set before
 * the bulk queries run.
 */
package com.evtavik.bonus.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Each instance holds both connections from construction until Close. initData,
 * getSpecifiedCustList and getMeetGiveIdList assign new list objects rather than clearing the old
 * ones, so a list reference a caller took earlier keeps its former contents.
 */
public class BonusCaculaterUtil {
	static Logger _logger = Logger.getLogger(BonusCaculaterUtil.class);
	static ConfigValue _configValue = new ConfigValue();
    /**
     * Alert sender shared by all instances; the constructor and Close pass it a tag naming the
     * failing step and the exception message, next to the log entry.
     */
    static ITMessageSend _iTMessageSend = new ITMessageSend();
    
	/**
	 * Maps each TRAN_CODE from BNK_TRANS to its TRAN_TYPE. getTranAction fills it and
	 * getTranCodeList reads it in reverse, so no transaction type finds a code until it is filled.
	 */
	public Hashtable<String,String> TranAction = new Hashtable<String, String>();
	
	/**
	 * Customer IDs loaded by getSpecifiedCustList from MGM_LIST. When it has entries,
	 * getTransationCusts and getMeetGiveIdList add an ID IN filter; checkQualification rejects
	 * anyone missing from it when the campaign's CustList is Y, so an empty list there rejects
	 * every customer.
	 */
	public List<String> specifiedCustList = new ArrayList<String>() {};	
	/**
	 * IDs that matched at least one give aid, made distinct by getMeetGiveIdList and cut into
	 * batches of 10000 by giveCustsBatchCut for getActivityCusts and getProductCusts.
	 */
	public List<String> giveCustList = new ArrayList<String>(){};
	
	/**
	 * Aids that award points; apart from the reset in initData this class only reads it.
	 * getTransationCusts takes its amount, fee and card filters from the first element only, and
	 * getMeetGiveIdList runs one condition query per element.
	 */
	public List<MgmAid> giveList;
	/**
	 * Add-on aids scanned in list order by getPlusItems; like giveList it is reset by initData and
	 * otherwise only read here.
	 */
	public List<MgmAid> plusList;
	
	/**
	 * Opened as DataAccess connection 2 and used only for campaign settings, aids, named lists and
	 * transaction types.
	 */
	Connection _connectionBonus = null;
	/**
	 * Opened as DataAccess connection 1; every customer query, log check and award insert goes
	 * through it.
	 */
	Connection _connectionBatch = null;
	
	/**
	 * Opens the batch connection first and the bonus connection second. Any exception is logged,
	 * alerted and ends the JVM with status 1, so code after construction runs only when both
	 * getDBConnection calls returned without throwing.
	 */
	public BonusCaculaterUtil(Date date) {
    	try {
			_connectionBatch = new DataAccess().getDBConnection(1);
			_connectionBonus = new DataAccess().getDBConnection(2);
		}
		catch (Exception e) {
			_logger.error(e);
	    	e.printStackTrace();
            _iTMessageSend.send("BonusCaculater", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		}
	}
	
	/**
	 * Closes whichever connection is still open and nulls its field, so a repeated Close skips it.
	 * A SQLException is logged and alerted, not rethrown.
	 */
	public void Close() {  
		try {
			if (_connectionBatch != null && !_connectionBatch.isClosed()) {
				_connectionBatch.close();
				_connectionBatch = null;
			}
			if (_connectionBonus != null && !_connectionBonus.isClosed()) {
				_connectionBonus.close();
				_connectionBonus = null;
			}
        } catch (SQLException ex) {
			_logger.error(ex);
	    	ex.printStackTrace();
            _iTMessageSend.send("BonusCaculater.Close", String.format("Exception - %s", ex.getMessage()));
		}
	}

	/**
	 * Gives the four lists fresh empty instances; calling it between campaigns keeps one
	 * campaign's IDs and aids out of the next. TranAction is not touched, so transaction types
	 * loaded once stay available.
	 */
	public void initData() {
        specifiedCustList = new ArrayList<String>();
        giveCustList = new ArrayList<String>();
        giveList = new ArrayList<MgmAid>();
        plusList = new ArrayList<MgmAid>();
	}
	    
    //是否為本月執行績效檢核
	public boolean checkLog(String date, String type) throws SQLException {
		// Counts BN_LOG rows for the date and type and returns true only when there are none,
		// meaning the run has not been recorded. updateLog inserts the matching row, so checkLog
		// followed by updateLog makes a later checkLog with the same pair return false.
		_logger.info("BonusCaculater.checkLog()");
		int c = 0;
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("SELECT COUNT(*) AS CNT FROM BN_LOG WHERE DATE=? AND TYPE=?");
        pstmtQuery.setString(1, date);
        pstmtQuery.setString(2, type);
        ResultSet rset = pstmtQuery.executeQuery();
        if (rset!=null && rset.next())
        	c = rset.getInt("CNT");
	       
        // c stays 0 when no row comes back, which also counts as not yet run.
        if (c<=0)
			return true;
		return false;
	}

    //更新為本月執行績效檢核
	public void updateLog(String date, String type) throws SQLException {
		// Inserts the date and type into BN_LOG without looking for an existing row; checkLog is
		// the method that reads these rows.
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("INSERT INTO BN_LOG (DATE,TYPE) VALUES(?,?) ");
        pstmtQuery.setString(1, date);
        pstmtQuery.setString(2, type);
        pstmtQuery.executeUpdate();
        
		_logger.info("BonusCaculater.updateLog()");
	}
	
    //檢查批次資料是否完成
	public boolean checkDaily(String date) throws SQLException {
		// Only the first DAILY_LOG row for the date is read. Its CONTENT is parsed as JSON into a
		// DailyLog, and the method returns true only when such a row exists and the DL, TR and TR2
		// values are all zero; no row, or any nonzero value, returns false.
		_logger.info("BonusCaculater.checkDaily()");
		DailyLog dailyLog = null;
		PreparedStatement pstmt = _connectionBatch.prepareStatement("SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ");
        pstmt.setString(1, date);
        ResultSet rset = pstmt.executeQuery();
        if (rset!=null && rset.next()) {
    		Gson gson = new Gson();
    		JsonParser parser = new JsonParser();
    		// A CONTENT that does not parse as a JSON object throws out of checkDaily instead of
    		// returning false.
    		JsonObject object = (JsonObject)parser.parse(rset.getString(1)); 
            dailyLog = gson.fromJson(object, DailyLog.class);
        }        

		//判斷批次檢核結果，是否可執行績效
        if (dailyLog != null && dailyLog.getDailyValue(DailyList.DL.getName())==0 
        	&& dailyLog.getDailyValue(DailyList.TR.getName())==0
        	&& dailyLog.getDailyValue(DailyList.TR2.getName())==0) 
			return true;
		return false;
	}
    
    //排除條件
	public boolean checkQualification(BonusMgm mgm, Cust cust, Date date, String processDate) {
		// Tests one customer against the campaign's exclusion and target settings in a fixed
		// order, returning false at the first that fails and true when none does. Each setting
		// applies only when its flag is Y, or for EqCode and CntLmt when non-empty or positive.
		// Empacc rejects a set ST flag, Salaryacc a set PR flag, NbNHeld a clear NB flag and
		// TcNHeld a clear TC flag. processDate must be yyyyMMdd for the birthday test.
		_logger.debug(String.format("排除對象 Empacc:%s Salaryacc:%s NbNHeld:%s TcNHeld:%s",
			mgm.Empacc, mgm.Salaryacc, mgm.NbNHeld, mgm.TcNHeld));
		
		//員工
		if (mgm.Empacc!=null && mgm.Empacc.equals("Y") && cust.ST)
			return false;
		//薪轉戶
		if (mgm.Salaryacc!=null && mgm.Salaryacc.equals("Y") && cust.PR)
			return false;
		//必須為網銀客戶
		if (mgm.NbNHeld!=null && mgm.NbNHeld.equals("Y") && !cust.NB)
			return false;
		//必須為電子守護客戶
		if (mgm.TcNHeld!=null && mgm.TcNHeld.equals("Y") && !cust.TC)
			return false;

		// AUM bounds of zero mean no bound: with Aum1 50000 and Aum2 0 a customer at 40000 is
		// rejected and one at 900000 passes. AccNp rejects when Validate.isID returns false for
		// the ID. The birthday test applies to type A only and compares BM and BD with
		// processDate, e.g. 20240515 needs BM 05 and BD 15. OpenAcc rejects a PRD of 0 or an AD
		// above Days, Salary rejects a set PR flag, and CustList and EqCode require membership in
		// their lists.
		_logger.debug(String.format("活動對象 Aum:%s AccNp:%s Birthday:%s OpenAcc:%s Salary:%s CustList:%s", 
				mgm.Aum, mgm.AccNp, mgm.Birthday, mgm.OpenAcc, mgm.Salary, mgm.CustList));
		//活動對象(資產條件)
		if (mgm.Aum!=null && mgm.Aum.equals("Y") &&
				((mgm.Aum1.compareTo(new BigDecimal(0))!=0 &&
					cust.AUM.compareTo(mgm.Aum1)==-1) ||
				(mgm.Aum2.compareTo(new BigDecimal(0))!=0 &&
					cust.AUM.compareTo(mgm.Aum2)==1)))
			return false;
		//開戶有達成會計科目 Account
		if(mgm.AccNp!=null && "Y".equals(mgm.AccNp) && !Validate.isID(cust.ID))
			return false;
		//生日
		if (mgm.Type.equals("A") && mgm.Birthday!=null && mgm.Birthday.equals("Y") && 
				(!cust.BD.equals(processDate.substring(6,8)) || 
				 !cust.BM.equals(processDate.substring(4,6))))
			return false;
		//開立活存帳戶天數
		if (mgm.OpenAcc!=null && mgm.OpenAcc.equals("Y") &&
				(cust.PRD == 0 || cust.AD > mgm.Days))
			return false;
		//薪轉戶 (自然人)
		if (mgm.Salary!=null && mgm.Salary.equals("Y") &&
				(cust.PR))
			return false;
		//指定ID名單
		if (mgm.CustList!=null && mgm.CustList.equals("Y") && 
			(specifiedCustList.indexOf(cust.ID)<0))
			return false;
		//限定員工代號
		if (mgm.EqCode!=null && !mgm.EqCode.equals("") && 
			(!mgm.getEqCodeArray().contains(cust.CODE)))
			return false;
		//活動已達上限
		_logger.debug(String.format("給點限制 %s %s", mgm.CntLmt, cust.LIM));
		// CntLmt caps awards per customer: with CntLmt 3, a customer whose loaded LIM is already 3
		// is rejected. A null or non-positive CntLmt means no cap.
		if (mgm.CntLmt!=null && mgm.CntLmt>0 && cust.LIM>=mgm.CntLmt)
		    return false;
		//都沒有被排除表示為目標客人
		return true;
	}

	//達成條件
	public boolean checkGiveCondition(BonusMgm mgm, MgmAid give, Cust cust, Date date) throws SQLException, ParseException {
		// Runs the same kinds of condition as getAidConditioSQL for one customer, with one query
		// per check, returning false at the first unmet condition. Product, service, investment
		// and new-card checks use the campaign's StrDate to EndDate window. Transaction and
		// credit-card conditions are skipped for type A. AUM and fee windows depend on the
		// campaign: type A and type B with TrnId B1 use months before the run date, any other type
		// the campaign's own months.
		_logger.debug(String.format("給點條件 PdtHold:%s ServiceId:%s FTranid:%s Aum:%s Handfee:%s TrnDoing:%s CardSetting:%b NBLogin:%b",
				give.PdtHold, 
				give.ServiceId, 
				give.FTranid,
				give.Aum,
				give.Handfee, 
				give.TrnDoing,
				give.CardSetting,
				give.NBLogin));
		
		// Turns StrDate and EndDate into yyyyMMdd strings, the form the check methods compare
		// against TR_DT and APPLY_DT.
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
		//產品持有
		if (give.PdtHold!=null && give.PdtHold.equals("Y") &&
			!checkProduct(cust, give.getProductList(), give.PdApp, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate)))
			return false;
		//服務項目
		if (give.ServiceId!=null && !give.ServiceId.equals("") &&
			!checkService(cust, give.getServiceArray(), give.SerApp, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate)))
			return false;
		//投資交易
		if (give.FTranid!=null && !give.FTranid.equals("") &&
			!checkFinaceTransation(cust.ID, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate), give))
			return false;
		//授信交易
		if (!mgm.Type.equals("A") && give.TrnDoing!=null && !give.TrnDoing.equals("") &&
			!checkTransation(cust.ID, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate), give, 
						getTranCodeList(give.getTrnDoingArray().toArray(new String[0])), 
						give.getTrnPathArray()))
			return false;
		//活期性存款
		if (mgm.Type.equals("B") && mgm.TrnId.equals("B1")) {
			//AUM條件
			if (give.Aum!=null && give.Aum.equals("Y") && !checkAum(cust.ID, date, give.Aum1, give.Aum2, give.AumMth))
				return false;
		}
		else if (mgm.Type.equals("A")) {
			// For type A the AUM window counts back AumMth months from date, e.g. a run in May
			// 2024 with AumMth 3 averages April, March and February 2024; the B1 branch above
			// makes the same call. TrnId is compared only after Type equals B, so its value does
			// not matter for other types.
			if (give.Aum!=null && give.Aum.equals("Y") && !checkAum(cust.ID, date, give.Aum1, give.Aum2, give.AumMth))
				return false;
		}
		else if (give.Aum!=null && give.Aum.equals("Y") && !checkAumByActTime(cust, mgm, give.Aum1, give.Aum2))
			return false;//依活動時間計算AUM
		//手續費
		if (mgm.Type.equals("B") && mgm.TrnId.equals("B1")) {
			//手續費條件
			if (give.Handfee!=null && give.Handfee.equals("Y") && 
				!checkFee(cust.ID, date, give.HandAum1, give.HandAum2, give.HandSum, give.HandMth))
				return false;
		}
		else if (mgm.Type.equals("A")) {
			// Fee windows follow the same split: type A and B1 sum HandSum months ending HandMth
			// months before date, other types use checkFeeByActTime over the campaign months. Card
			// conditions then need the DM flag when MasterCard is set and a new card in the
			// campaign window when NewCard is set; NBLogin needs NBLS of at least LoginCount.
			if (give.Handfee!=null && give.Handfee.equals("Y") && 
					!checkFee(cust.ID, date, give.HandAum1, give.HandAum2, give.HandSum, give.HandMth))
					return false;
		}
		else if (give.Handfee!=null && give.Handfee.equals("Y") && 
			!checkFeeByActTime(cust, mgm, give.HandAum1, give.HandAum2))
			return false; //依活動時間計算手續費
		//信用卡
		if (!mgm.Type.equals("A") && give.CardSetting) { 
			//信用卡現持有卡別
			if (give.MasterCard && !cust.DM) 
				return false;
			//信用卡 新申辦
			if (give.NewCard && !checkNewCreditCard(cust, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate)))
				return false;
		}
		//NB_N
		if (give.NBLogin && cust.NBLS<give.LoginCount)
			return false;
		//都沒有被排除表示為目標客人
		return true;
	}
	
	//加碼
	public List<MgmAid> getPlusItems(BonusMgm mgm, Cust cust, Date date) throws SQLException, ParseException {
		// Returns every add-on aid whose conditions the customer meets, using the same
		// per-customer methods and window rules as checkGiveCondition joined in one OR, so any
		// failed condition skips the aid. With PlusLink 1 the loop stops at the first match and
		// the result holds at most one aid, the earliest in plusList; when plusList comes from
		// getMgmAids that is the one with the highest CNT.
		List<MgmAid> items = new ArrayList<MgmAid>();
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
		//判斷加碼條件
		for(MgmAid plus:plusList) {
			_logger.debug(String.format("加碼條件 PdtHold:%s ServiceId:%s FTranid:%s Aum:%s Handfee:%s TrnDoing:%s CardSetting:%b NBLogin:%b",
					plus.PdtHold, 
					plus.ServiceId, 
					plus.FTranid,
					plus.Aum,
					plus.Handfee, 
					plus.TrnDoing,
					plus.CardSetting,
					plus.NBLogin));
			
			// The ORs short-circuit left to right, so the queries behind later conditions do not
			// run once an earlier one has failed. The nested ternaries pick the AUM and fee method
			// as the if/else chains in checkGiveCondition do; the transaction condition here has
			// no type A guard.
			if ((plus.PdtHold!=null && plus.PdtHold.equals("Y") && 
				!checkProduct(cust, plus.getProductList(), plus.PdApp, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate)))
			||(plus.ServiceId!=null && !plus.ServiceId.equals("") &&
				!checkService(cust, plus.getServiceArray(), plus.SerApp, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate)))
			||(plus.FTranid!=null && !plus.FTranid.equals("") &&
				!checkFinaceTransation(cust.ID, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate), plus))
			||(plus.TrnDoing!=null && !plus.TrnDoing.equals("") &&
				!checkTransation(cust.ID, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate), plus,
						getTranCodeList(plus.getTrnDoingArray().toArray(new String[0])), plus.getTrnPathArray())) 
			|| (mgm.Type.equals("B") && mgm.TrnId.equals("B1")
				?(plus.Aum!=null && plus.Aum.equals("Y") && !checkAum(cust.ID, date, plus.Aum1, plus.Aum2, plus.AumMth))
				:(mgm.Type.equals("A")
						?(plus.Aum!=null && plus.Aum.equals("Y") && !checkAum(cust.ID, date, plus.Aum1, plus.Aum2, plus.AumMth))
						:(plus.Aum!=null && plus.Aum.equals("Y") && !checkAumByActTime(cust, mgm, plus.Aum1, plus.Aum2)))) || 
				(mgm.Type.equals("B") && mgm.TrnId.equals("B1")
				?(plus.Handfee!=null && plus.Handfee.equals("Y") && !checkFee(cust.ID, date, plus.HandAum1, plus.HandAum2, plus.HandSum, plus.HandMth))
				:(mgm.Type.equals("A")
						?(plus.Handfee!=null && plus.Handfee.equals("Y") && !checkFee(cust.ID, date, plus.HandAum1, plus.HandAum2, plus.HandSum, plus.HandMth))
						:(plus.Handfee!=null && plus.Handfee.equals("Y") && !checkFeeByActTime(cust, mgm, plus.HandAum1, plus.HandAum2)))) ||
			       (!mgm.Type.equals("A") && plus.CardSetting && 
			       ((plus.MasterCard && !cust.DM) || 
			        (plus.NewCard && !checkNewCreditCard(cust, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate)))))
			|| (plus.NBLogin && cust.NBLS<plus.LoginCount)
			) 
				continue;
			//都沒有被排除表示為目標客人
			items.add(plus);
			//取一筆就結束
			if (mgm.PlusLink.equals("1")) break;
		}
		// An empty list means no add-on aid matched.
		return items;
	}
	
	//計算累積基數
	public int getTransationGiveCount(BonusMgm mgm, MgmAid give, Cust cust, String processDate) throws SQLException {
		// Works out how many times to award for a transaction campaign. When TrnCount exceeds 1,
		// matching transactions in the campaign window (code TrnId, path TrnTm, amount at least
		// TrnVolume, fee at least TrnHand) are counted and divided by TrnCount with integer
		// division, so 10 transactions at TrnCount 3 give 3.
		int transationNum = 0;
		int givingCount = 0;
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
		if (give.TrnCount>1) {
			transationNum = getTransationCount(cust.ID, DateFormat.format(mgm.StrDate), DateFormat.format(mgm.EndDate), mgm.TrnId, mgm.TrnTm, give.TrnVolume, give.TrnHand)/give.TrnCount;
		}
		else {
			// cust.TRN comes from the TRN subquery of getTransationCusts, which counts only
			// transactions whose DATE is processDate.
			transationNum = cust.TRN;
		}
		//活動已達上限
		if (mgm.CntLmt<=0) {
			//沒有限制的話就是實際基數
			givingCount = transationNum;
		}
		else {
			//有限制的話就是限制剩餘的筆數
			givingCount = (transationNum>(mgm.CntLmt-cust.LIM))?(mgm.CntLmt-cust.LIM):transationNum;
		}
		// A positive CntLmt caps the result at the awards still left: CntLmt 5, LIM 2 and 4
		// transactions give min(4, 3) = 3. With CntLmt 0 or less the full count is returned.
		_logger.info(String.format("%s 交易筆數:%s 給點筆數:%s", cust.ID, transationNum, givingCount));
		return givingCount;
	}

    /**
     * Loads candidates for a transaction campaign in one query over V_CUST. A derived table
     * computes TRN, LIM, NBLS, AUM, AD, CDS and BR per customer, and the outer WHERE keeps those
     * with at least one matching transaction, then appends filters from the first give aid and the
     * campaign settings. The twelve ? markers are bound by position, so the order of the
     * subqueries in the text must match the setter indices below.
     */
    public List<Cust> getTransationCusts(String processDate, Date date, BonusMgm mgm) throws SQLException {
    	List<Cust> custs = new ArrayList<Cust>();
    	String sql = "";
    	String query1 = "";
    	SimpleDateFormat monthFormat;
    	// The (?1) token marks where the TRN subquery text goes, swapped in by the replace below
    	// once the optional amount and fee filters are known; it is not a JDBC parameter. AUM is
    	// the first TR_AUM value for the month bound at index 9, defaulting to 0, and AD is the
    	// days from the first product application to processDate, also 0 when there is none.
    	sql = "SELECT a.* FROM (SELECT c.ID, c.BM, c.BD, c.CODE, c.GU, c.ST, c.NB, c.TC, c.PR, c.SVI, c.PRD, c.DM, c.DN, "
    			+ "(?1) "
    			+ " (SELECT COUNT(*) FROM CUST_LIMIT l WHERE l.MGM_GUID=? AND l.CUSTID = c.ID) AS LIM, "
    			+ " (SELECT SUM(t.COUNT) FROM TR_NBLIN t WHERE t.ID = c.ID AND t.LIN_DT>=? AND LIN_DT<=?) AS NBLS, "
    			+ "CAST(ISNULL((SELECT TOP 1 AUM AS AUM FROM TR_AUM WHERE  CUST_ID = c.ID AND MONTH = ?), 0) AS numeric(11, 0)) as AUM, "
    			+ "ISNULL(DATEDIFF(day, (SELECT TOP (1) APPLY_DT FROM CUST_PRODUCT WHERE CUSTID = c.ID ORDER BY APPLY_DT), ?), 0) AS AD, "
    			+ " (SELECT COUNT(*) FROM CUST_PRODUCT WHERE  CUSTID = c.ID AND CATEGORY_B = 'CJI001' AND NEW_CARD = 'Y' AND APPLY_DT >= ? AND APPLY_DT <= ?) as CDS, "
    			+ " (SELECT CAST(ISNULL((SELECT TOP 1 ACC_BR FROM CUST u WHERE u.ID = c.ID), '') AS VARCHAR)) AS BR "
    			+ " FROM dbo.V_CUST AS c ) AS a"
    			+ " WHERE a.TRN >= 1 ";
    	
    	//交易筆數
    	query1 = "(SELECT COUNT(*) FROM  dbo.CUST_TRANSATION t WHERE t.DATE=? AND t.TR_DT>=? AND TR_DT<=? AND t.CUST_ID = c.ID AND t.TR_CODE=? AND t.TR_PATH=? ";
    	// Only giveList.get(0) shapes the TRN count and the card filters. A TrnVolume or TrnHand
    	// of 0 adds no amount or fee filter.
    	if (giveList != null && giveList.size()>0) {
    		query1 += (giveList.get(0).TrnVolume>0)?" AND AMONUT >= " + giveList.get(0).TrnVolume : "" ; //交易金額
    		query1 += (giveList.get(0).TrnHand>0)?" AND FEE >= " + giveList.get(0).TrnHand : "" ; //交易手續費
    		if (giveList.get(0).CardSetting) {
    			// The card filters go on the outer query, not the TRN subquery, because DM, DN and
    			// CDS are columns of the derived table a.
    			if (giveList.get(0).MasterCard)
    				sql += " AND a.DM = 1 ";//現持信用卡
    			if (giveList.get(0).NewCard)
    				sql += " AND (a.DN = 1 AND a.CDS >= 1)"; //新辦信用卡
    		}
    	}
		// Closes the TRN subquery and names it; the trailing comma joins it to the LIM subquery
		// that follows (?1) in the select list.
		query1 += ") AS TRN, ";
    	sql = sql.replace("(?1)", query1);
    	
    	//排除對象
    	_logger.info(String.format("BonusCaculater.getTransationCusts 排除對象 Empacc:%s Salaryacc:%s NbNHeld:%s TcNHeld:%s", mgm.Empacc, mgm.Salaryacc, mgm.NbNHeld, mgm.TcNHeld));
    	//員工
		if ("Y".equals(mgm.Empacc))
			sql += " AND a.ST = 0";
		//薪轉戶
		if ("Y".equals(mgm.Salaryacc))
			sql += " AND a.PR = 0";
		//NBN 
		if ("Y".equals(mgm.NbNHeld))
			sql += " AND a.NB = 0";
		//TC 
		if ("Y".equals(mgm.TcNHeld))
			sql += " AND a.TC = 0";
		
		//活動對象
		_logger.info(String.format("BonusCaculater.getTransationCusts 活動對象 Aum:%s AccNp:%s Birthday:%s OpenAcc:%s Salary:%s CustList:%s", mgm.Aum, mgm.AccNp, mgm.Birthday, mgm.OpenAcc, mgm.Salary, mgm.CustList));
		//資產屬性
		if ("Y".equals(mgm.Aum)) {
			// With Aum2 zero only the lower bound applies, e.g. Aum1 50000 gives a.AUM >= 50000;
			// otherwise both ends are inclusive.
			if (mgm.Aum2.compareTo(new BigDecimal(0)) == 0)
				sql += " AND a.AUM >= " + mgm.Aum1.toString();
			else 
				sql += " AND (a.AUM >= " + mgm.Aum1.toString() + " AND a.AUM <= " + mgm.Aum2.toString() + ") ";
		}
		//活側開立行
		if ("Y".equals(mgm.AccNp)) 
			sql += " AND a.BR != ''";
		//生日
		if ("Y".equals(mgm.Birthday)) 
			sql += " AND a.BM = "+ sqlString(processDate.substring(4,6))+ " "+
			       " AND a.BD = " + sqlString(processDate.substring(6,8));
		//開立活存帳戶天數
		if ("Y".equals(mgm.OpenAcc)) 
			sql += " AND a.AD <= " + mgm.Days;
		//薪轉戶 (自然人)
		if ("Y".equals(mgm.Salary)) 
			sql += " AND a.PR = 1 ";
		//指定ID名單
		if (specifiedCustList != null && specifiedCustList.size()>0) 
		{
			// The named-customer filter is added whenever the list has entries;
			// getSpecifiedCustList leaves it empty unless CustList is Y.
			String sqlIN = " AND a.ID IN " + sqlInList(specifiedCustList);
			sql += sqlIN;
		}
		
		_logger.info(String.format("BonusCaculater.getTransationCusts SQL= %s", sql));
		// AUM is looked up for the month before date, e.g. a run dated 2024-05-10 binds 202404 at
		// index 9.
		monthFormat = new SimpleDateFormat("yyyyMM");
		// 前一個月
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, -1);
        // Indices 1 to 5 belong to the TRN subquery, which comes first in the text; 6 is the
        // campaign GUID for LIM, 7 and 8 the NBLS login window, 9 the AUM month, 10 the AD
        // reference date, and 11 and 12 the new-card window for CDS.
        PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
        pstmtQuery.setString(1, processDate);
        pstmtQuery.setTimestamp(2, mgm.StrDate);
        pstmtQuery.setTimestamp(3, mgm.EndDate);
        pstmtQuery.setString(4, mgm.TrnId);
        pstmtQuery.setString(5, mgm.TrnTm);
        pstmtQuery.setString(6, mgm.Guid);
        pstmtQuery.setTimestamp(7, mgm.StrDate);
        pstmtQuery.setTimestamp(8, mgm.EndDate);
        pstmtQuery.setString(9, monthFormat.format(c.getTime()));
        pstmtQuery.setString(10, processDate);
        pstmtQuery.setTimestamp(11, mgm.StrDate);
        pstmtQuery.setTimestamp(12, mgm.EndDate);
        ResultSet rset = pstmtQuery.executeQuery();
        // Each row becomes a Cust; SQL NULL in NBLS (no login rows) or another int column reads as
        // 0 through getInt, and a NULL boolean column reads as false.
        while (rset!=null && rset.next()) {
	        Cust cust = new Cust();
	        cust.ID = rset.getString("ID");
	        cust.BM = rset.getString("BM");
	        cust.BD = rset.getString("BD");
	        cust.CODE = rset.getString("CODE");
	        cust.GU = rset.getBoolean("GU");
	        cust.ST = rset.getBoolean("ST");
	        cust.NB = rset.getBoolean("NB");
	        cust.TC = rset.getBoolean("TC");
	        cust.PR = rset.getBoolean("PR");
	        cust.AUM = rset.getBigDecimal("AUM");
	        cust.AD  = rset.getInt("AD");
	        cust.SVI = rset.getInt("SVI");
	        cust.PRD = rset.getInt("PRD");
	        cust.LIM = rset.getInt("LIM");
	        cust.TRN = rset.getInt("TRN");
	        cust.NBLS = rset.getInt("NBLS");
	        cust.DM = rset.getBoolean("DM");
	        cust.DN = rset.getBoolean("DN");
	        
            custs.add(cust);
        }
		_logger.info(String.format("BonusCaculater.getTransationCusts getCusts %s", custs.size()));

		return custs;
    }
    
    /**
     * First runs getMeetGiveIdList to fill giveCustList with IDs that meet any give aid, then
     * queries V_CUST per batch of at most 10000 of those IDs and appends every row to one list.
     * The query shape depends on TrnId: B1 and B3 have their own month rules and every other value
     * uses the default shape. If no ID meets a give aid, no batch runs and the result is empty.
     */
    public List<Cust> getActivityCusts(Date date, BonusMgm mgm) throws SQLException, Exception {
    	Calendar c = Calendar.getInstance();
    	SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat MonthFormat = new SimpleDateFormat("yyyyMM");
    	List<Cust> custs = new ArrayList<Cust>();
    	PreparedStatement pstmtQuery = null;
    	String month = "";
    	String aumMonth = "";
    	String sql = "";
		String sqlIN = "";
    	
    	//取得符合給點條件的客戶ID
    	getMeetGiveIdList(mgm, date);

    	//排除對象
    	_logger.info(String.format("BonusCaculater.getActivityCusts 排除對象 Empacc:%s Salaryacc:%s NbNHeld:%s TcNHeld:%s", mgm.Empacc, mgm.Salaryacc, mgm.NbNHeld, mgm.TcNHeld));
    	//活動對象(資產條件)
		_logger.info(String.format("BonusCaculater.getActivityCusts 活動對象 Aum:%s AccNp:%s Birthday:%s OpenAcc:%s Salary:%s CustList:%s", mgm.Aum, mgm.AccNp, mgm.Birthday, mgm.OpenAcc, mgm.Salary, mgm.CustList));

		// 前一個月
		c.setTime(date);
		// c now holds the month before date; aumMonth is that month for every TR_AUM lookup, and
		// the B1 and B3 branches derive their other months from c.
		c.add(Calendar.MONTH, -1);
		aumMonth = MonthFormat.format(c.getTime());
		
	    //每批查詢的ID數
	    final int batchSize = 1000*10;
		_logger.info(String.format("BonusCaculater.getActivityCusts aumMonth %s", aumMonth));
	    // sql and pstmtQuery are rebuilt for each batch, so the switch repeats the same filters
	    // per batch and only the ID IN list differs.
	    for (List<String> btIds : giveCustsBatchCut(batchSize)){
	    	_logger.info("BonusCaculater.getActivityCusts ------->"+btIds.size());

	    	//限定本批客戶ID
	    	sqlIN = " AND a.ID IN " + sqlInList(btIds);

			//判斷活動種類
	    	switch (mgm.TrnId)
	    	{
    		// B1 selects by birth month: birthCal moves two months on from c, one month past date,
    		// so a run dated 2024-05-10 gives month 202406 and binds BM 06. LIM counts CUST_LIMIT
    		// rows for the campaign whose DATA equals that month, and LIM = 0 drops customers that
    		// already have such a row.
    		case "B1":	
    						//取基準日的下一個月
    						Calendar birthCal = (Calendar) c.clone();
    						birthCal.add(Calendar.MONTH, 2);
    						month = MonthFormat.format(birthCal.getTime());
    						_logger.info(String.format("BonusCaculater.getActivityCusts month %s", month));
    						// AD is fixed at 0 and LIMDATE is a typed NULL so that this shape
    						// selects every column the row loop below reads; each branch must keep
    						// that column set or getInt and getTimestamp throw.
    						sql = "SELECT ID, GENDER, BM, BD, CODE, GU, ST, NB, TC, PR, AUM, AD, SVI, DM, DN, PRD, LIM, LIMDATE, NBLS " +
    							  " FROM (SELECT c.ID, c.GENDER, c.BM, c.BD, c.CODE, c.GU, c.ST, c.NB, c.TC, c.PR, c.SVI, c.PRD, c.DM, c.DN, " +
    							  "0 as AD,  CAST(ISNULL((SELECT TOP 1 AUM AS AUM FROM TR_AUM WHERE  CUST_ID = c.ID AND MONTH = ?), 0) AS numeric(11, 0)) as AUM, " + 
    							  " (SELECT COUNT(*) FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID AND l.DATA = ?) AS LIM, " +
							  	  " CONVERT(datetime, null) AS LIMDATE, " +
    							  " (SELECT ISNULL(SUM(t.COUNT), 0) FROM TR_NBLIN t WHERE t.ID = c.ID AND t.LIN_DT >= ? AND LIN_DT <= ?) AS NBLS, " + 
    							  " (SELECT CAST(ISNULL((SELECT TOP 1 ACC_BR FROM CUST u WHERE u.ID = c.ID), '') AS VARCHAR)) AS BR " + 	 
    							  " FROM dbo.V_CUST AS c) AS a " +
								  " WHERE a.LIM = 0 AND a.PRD >= 1 " +
								  " AND a.BM = ? ";
    							  			   
    							  
    						if ("Y".equals(mgm.Empacc)) //員工
    						    sql += " AND a.ST = 0";
    						if ("Y".equals(mgm.Salaryacc)) //薪轉戶
    						    sql += " AND a.PR = 0";
    						if ("Y".equals(mgm.NbNHeld)) //NBN 
    						    sql += " AND a.NB = 0";
    						if ("Y".equals(mgm.TcNHeld)) //TC 
    						    sql += " AND a.TC = 0";
    						
    		    		    if ("Y".equals(mgm.Aum)) { //資產屬性
    					    	if (mgm.Aum2.compareTo(new BigDecimal(0)) == 0)
    					    		sql += "AND a.AUM >= " + mgm.Aum1.toString();
    					    	else 
    					    		sql += "AND (a.AUM >= " + mgm.Aum1.toString() + " AND a.AUM <= " + mgm.Aum2.toString() + ") ";
    					    }
    		    		    if ("Y".equals(mgm.AccNp))  //活側開立行
    		    		    	sql += " AND a.BR != ''" ; 
    		    		    
    		    		    sql += sqlIN;
    		    		    
    						sql += " ORDER BY ID ASC ";
	
    						pstmtQuery = _connectionBatch.prepareStatement(sql);
    						// Binding follows the text: 1 the AUM month, 2 the campaign GUID, 3
    						// the target month for CUST_LIMIT.DATA, 4 and 5 the login window as
    						// yyyyMMdd strings, 6 the two-digit birth month taken from characters
    						// 5 and 6 of month.
    						pstmtQuery.setString(1, aumMonth);
    						pstmtQuery.setString(2, mgm.Guid);
    						pstmtQuery.setString(3, month); //limit.data
    						pstmtQuery.setString(4, DateFormat.format(mgm.StrDate));
    						pstmtQuery.setString(5, DateFormat.format(mgm.EndDate));
    						pstmtQuery.setString(6, month.substring(4,6));
    						break;
	    		// B3 selects by the month of the customer's first product application, which must
	    		// be the month before date: a run dated 2024-05-10 gives month 202404 and binds
	    		// 04. LIM is keyed on the current month (limitMonth 202405), and the latest claim
	    		// must be absent or at least six month boundaries before the database clock, not
	    		// before date.
	    		case "B3":
    						month = MonthFormat.format(c.getTime());
    						_logger.info(String.format("BonusCaculater.getActivityCusts month %s", month));
    						Calendar cal = Calendar.getInstance();
    						cal.setTime(date);
    						String limitMonth = MonthFormat.format(cal.getTime());
    						_logger.info(String.format("BonusCaculater.getActivityCusts limitMonth %s", limitMonth));
    						// APY_DT is the earliest APPLY_DT and RMK_DT the latest RMK_DT among
    						// the customer's products; the date tests convert with style 112,
    						// yyyymmdd text, so they compare whole calendar days.
    						sql = "SELECT ID, GENDER, BM, BD, CODE, GU, ST, NB, TC, PR, AUM, AD, SVI, PRD, DM, DN, LIM, LIMDATE, RMK_DT, APY_DT, NBLS " +
    							  " FROM (SELECT c.ID, c.GENDER, c.BM, c.BD, c.CODE, c.GU, c.ST, c.NB, c.TC, c.PR, c.SVI, c.PRD, c.DM, c.DN, " +
    							  "0 as AD,  CAST(ISNULL((SELECT TOP 1 AUM AS AUM FROM TR_AUM WHERE  CUST_ID = c.ID AND MONTH = ?), 0) AS numeric(11, 0)) as AUM, " + 
    							  " (SELECT COUNT(*) FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID AND l.DATA = ?) AS LIM, " +
    							  " (SELECT TOP 1 DATE FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID ORDER BY DATE DESC) AS LIMDATE, " +
							  	  " (SELECT TOP 1 RMK_DT FROM  dbo.CUST_PRODUCT p WHERE p.CUSTID = c.ID ORDER BY p.RMK_DT DESC) AS RMK_DT, " +
    							  " (SELECT TOP 1 APPLY_DT FROM  dbo.CUST_PRODUCT p WHERE p.CUSTID = c.ID ORDER BY p.APPLY_DT) AS APY_DT, " +
    							  " (SELECT ISNULL(SUM(t.COUNT), 0) FROM TR_NBLIN t WHERE t.ID = c.ID AND t.LIN_DT >= ? AND LIN_DT <= ?) AS NBLS, " + 
    							  " (SELECT CAST(ISNULL((SELECT TOP 1 ACC_BR FROM CUST u WHERE u.ID = c.ID), '') AS VARCHAR)) AS BR " + 	 
    							  " FROM dbo.V_CUST AS c) AS a " +
								  " WHERE a.LIM = 0 AND a.PRD >= 1 AND convert(varchar, a.APY_DT, 112) >= convert(varchar, ?, 112) " +
    							  " AND (LIMDATE IS NULL OR DATEDIFF(MONTH, LIMDATE, GETDATE()) >= 6) " + // 距離上次領取滿半年
    							  " AND SUBSTRING(convert(varchar, a.APY_DT, 112),5,2) = ? ";
    							  			   
    							  
    						if ("Y".equals(mgm.Empacc)) //員工
    						    sql += " AND a.ST = 0";
    						if ("Y".equals(mgm.Salaryacc)) //薪轉戶
    						    sql += " AND a.PR = 0";
    						if ("Y".equals(mgm.NbNHeld)) //NBN 
    						    sql += " AND a.NB = 0";
    						if ("Y".equals(mgm.TcNHeld)) //TC 
    						    sql += " AND a.TC = 0";
    						
    		    		    if ("Y".equals(mgm.Aum)) { //資產屬性
    					    	if (mgm.Aum2.compareTo(new BigDecimal(0)) == 0)
    					    		sql += "AND a.AUM >= " + mgm.Aum1.toString();
    					    	else 
    					    		sql += "AND (a.AUM >= " + mgm.Aum1.toString() + " AND a.AUM <= " + mgm.Aum2.toString() + ") ";
    					    }
    		    		    if ("Y".equals(mgm.AccNp))  //活側開立行
    		    		    	sql += " AND a.BR != ''" ; 
    		    		    
    		    		    sql += sqlIN;
    		    		    
    						sql += " ORDER BY ID ASC ";
	
    						pstmtQuery = _connectionBatch.prepareStatement(sql);
    						pstmtQuery.setString(1, aumMonth);
    						pstmtQuery.setString(2, mgm.Guid);
    						// Index 3 is the current month for CUST_LIMIT.DATA while index 8 is
    						// the previous month's two digits for the application month; index 7
    						// binds StrDate as a timestamp for the first-application test.
    						pstmtQuery.setString(3, limitMonth); //limit.data
    						pstmtQuery.setString(4, mgm.Guid); 
    						pstmtQuery.setString(5, DateFormat.format(mgm.StrDate));
    						pstmtQuery.setString(6, DateFormat.format(mgm.EndDate));
    						pstmtQuery.setTimestamp(7, mgm.StrDate);
    						pstmtQuery.setString(8, month.substring(4,6));
    						break;
	    		// Every other TrnId uses this shape. LIM here counts all CUST_LIMIT rows for the
	    		// GUID with no DATA filter, so any earlier row excludes the customer. AD is the
	    		// days from the first product application to the run date bound at index 2, and
	    		// OpenAcc with Days 30 keeps customers who first applied no more than 30 days
	    		// before date.
	    		default:	
    						sql = "SELECT ID, GENDER, BM, BD, CODE, GU, ST, NB, TC, PR, AUM, AD, SVI, PRD, DM, DN, LIM, LIMDATE, NBLS " +
						    	  " FROM (SELECT c.ID, c.GENDER, c.BM, c.BD, c.CODE, c.GU, c.ST, c.NB, c.TC, c.PR, c.SVI, c.PRD, c.DM, c.DN, " +
							      " CAST(ISNULL((SELECT TOP 1 AUM AS AUM FROM TR_AUM WHERE  CUST_ID = c.ID AND MONTH = ?), 0) AS numeric(11, 0)) as AUM, " +
							      " ISNULL(DATEDIFF(day, (SELECT TOP (1) APPLY_DT FROM CUST_PRODUCT WHERE CUSTID = c.ID ORDER BY APPLY_DT), ?), 0) AS AD, " + 
							      " (SELECT COUNT(*) FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID) AS LIM, " +
							      " (SELECT TOP 1 DATE FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID ORDER BY DATE DESC) AS LIMDATE, " +
							      " (SELECT ISNULL(SUM(t.COUNT), 0) FROM TR_NBLIN t WHERE t.ID = c.ID AND t.LIN_DT >= ? AND LIN_DT <= ?) AS NBLS, " + 
							      " (SELECT CAST(ISNULL((SELECT TOP 1 ACC_BR FROM CUST u WHERE u.ID = c.ID), '') AS VARCHAR)) AS BR " +
							      " FROM dbo.V_CUST AS c) AS a " +
						    	  " WHERE a.LIM = 0 AND a.PRD >= 1 ";
	
						    if ("Y".equals(mgm.Empacc)) //員工
						        sql += " AND a.ST = 0";
						    if ("Y".equals(mgm.Salaryacc)) //薪轉戶
						        sql += " AND a.PR = 0";
						    if ("Y".equals(mgm.NbNHeld)) //NBN 
						        sql += " AND a.NB = 0";
						    if ("Y".equals(mgm.TcNHeld)) //TC 
						        sql += " AND a.TC = 0";
						    if ("Y".equals(mgm.Aum)) { //資產屬性
						    	if (mgm.Aum2.compareTo(new BigDecimal(0)) == 0)
						    		sql += " AND a.AUM >= " + mgm.Aum1.toString();
						    	else 
						    		sql += " AND (a.AUM >= " + mgm.Aum1.toString() + " AND a.AUM <= " + mgm.Aum2.toString() + ") ";	    		
						    }
						    if ("Y".equals(mgm.AccNp))  //活側開立行
						    	sql += " AND a.BR != ''" ; 
						    if ("Y".equals(mgm.OpenAcc)) //開立活存帳戶天數
						    	sql += " AND a.AD <= " + mgm.Days;
						    if ("Y".equals(mgm.Salary)) //薪轉戶 (自然人)
						    	sql += " AND a.PR = 1 ";
						    
						    sql += sqlIN;
						    
						    sql += " ORDER BY ID ASC ";
						    
						    pstmtQuery = _connectionBatch.prepareStatement(sql);
						    pstmtQuery.setString(1, aumMonth);
						    // Six parameters only: the AUM month, the AD reference date as
						    // yyyyMMdd, the GUID twice for LIM and LIMDATE, and the login window
						    // as timestamps.
						    pstmtQuery.setString(2, DateFormat.format(date));
						    pstmtQuery.setString(3, mgm.Guid);
						    pstmtQuery.setString(4, mgm.Guid);
						    pstmtQuery.setTimestamp(5, mgm.StrDate);
						    pstmtQuery.setTimestamp(6, mgm.EndDate);
						    break;
	    	}
	    	_logger.info(String.format("BonusCaculater.getActivityCusts SQL= %s", sql));
	         // The same column mapping serves all three shapes because each selects AD and
	         // LIMDATE, as a constant where they do not apply.
	         ResultSet rset = pstmtQuery.executeQuery();
	         while (rset!=null && rset.next()) {
		         Cust cust = new Cust();
		         cust.ID = rset.getString("ID");
		         cust.BM = rset.getString("BM");
		         cust.BD = rset.getString("BD");
		         cust.CODE = rset.getString("CODE");
		         cust.GU = rset.getBoolean("GU");
		         cust.ST = rset.getBoolean("ST");
		         cust.NB = rset.getBoolean("NB");
		         cust.TC = rset.getBoolean("TC");
		         cust.PR = rset.getBoolean("PR");
		         cust.AUM = rset.getBigDecimal("AUM");
		         cust.AD  = rset.getInt("AD");
		         cust.SVI = rset.getInt("SVI");
		         cust.PRD = rset.getInt("PRD");
		         cust.DM = rset.getBoolean("DM");
		         cust.DN = rset.getBoolean("DN");
		         cust.NBLS = rset.getInt("NBLS");
		         cust.LIMDATE = rset.getTimestamp("LIMDATE");
		         custs.add(cust);
		     }
	    }
		_logger.info(String.format("BonusCaculater.getActivityCusts getCusts %s", custs.size()));

		return custs;
    }

    /**
     * Same two-step pattern as getActivityCusts: getMeetGiveIdList fills giveCustList, then V_CUST
     * is queried per 10000-ID batch with LIM = 0 (no CUST_LIMIT row for the campaign), PRD at
     * least 1, the exclusion and AUM filters and, when EqCode is set, a CODE IN filter from
     * getEqCodeArray. Rows from all batches go into one list.
     */
    public List<Cust> getProductCusts(Date date, BonusMgm mgm) throws SQLException, Exception {
    	List<Cust> custs = new ArrayList<Cust>();
    	PreparedStatement pstmtQuery = null;
    	String sql = "";
    	String sqlIN = "";
    	
    	//取得符合給點條件的客戶ID
    	getMeetGiveIdList(mgm, date);

    	//排除對象
    	_logger.info(String.format("BonusCaculater.getActivityCusts 排除對象 Empacc:%s Salaryacc:%s NbNHeld:%s TcNHeld:%s", mgm.Empacc, mgm.Salaryacc, mgm.NbNHeld, mgm.TcNHeld));
    	//活動對象(資產條件)
		_logger.info(String.format("BonusCaculater.getActivityCusts 活動對象 Aum:%s AccNp:%s Birthday:%s OpenAcc:%s Salary:%s CustList:%s", mgm.Aum, mgm.AccNp, mgm.Birthday, mgm.OpenAcc, mgm.Salary, mgm.CustList));

	    //每批查詢的ID數
	    final int batchSize = 1000*10;
	    for (List<String> btIds : giveCustsBatchCut(batchSize)){
	    	_logger.info("BonusCaculater.getProductCusts ------->"+btIds.size());
	    	
    	    // NBLS has no ISNULL here, so a customer without login rows gets SQL NULL, which
    	    // getInt below reads as 0. Parameters: 1 and 2 the GUID for LIM and LIMDATE, 3 and 4
    	    // the login window, 5 the AUM month.
    	    sql = "SELECT a.* FROM (SELECT c.ID, c.GENDER, c.BM, c.BD, c.CODE, c.GU, c.ST, c.NB, c.TC, c.PR, c.SVI, c.PRD, c.DM, c.DN, " +
    			" (SELECT COUNT(*) FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID) AS LIM, " +
    			" (SELECT TOP 1 DATE FROM CUST_LIMIT l WHERE l.MGM_GUID = ? AND l.CUSTID = c.ID ORDER BY DATE DESC) AS LIMDATE, " +
    			" (SELECT SUM(t.COUNT) FROM TR_NBLIN t WHERE t.ID = c.ID AND t.LIN_DT>=? AND LIN_DT<=?) AS NBLS, " + 
    			" CAST(ISNULL((SELECT TOP 1 AUM AS AUM FROM TR_AUM WHERE  CUST_ID = c.ID AND MONTH = ?), 0) AS numeric(11, 0)) as AUM " +
    			" FROM dbo.V_CUST AS c) AS a " +
		    	"WHERE a.PRD >= 1 AND a.LIM = 0 ";
	    	
    		if ("Y".equals(mgm.Empacc)) //員工
    		    sql += " AND a.ST = 0";
    		if ("Y".equals(mgm.Salaryacc)) //薪轉戶
    		    sql += " AND a.PR = 0";
    		if ("Y".equals(mgm.NbNHeld)) //NBN 
    		    sql += " AND a.NB = 0";
    		if ("Y".equals(mgm.TcNHeld)) //TC 
    		    sql += " AND a.TC = 0";
    		
    		if ("Y".equals(mgm.Aum)) {//資產屬性
		    	if (mgm.Aum2.compareTo(new BigDecimal(0)) == 0)
		    		sql += "AND a.AUM >= " + mgm.Aum1.toString();
		    	else 
		    		sql += "AND (a.AUM >= " + mgm.Aum1.toString() + " AND a.AUM <= " + mgm.Aum2.toString() + ") ";
		    }
    		
    		if (!StringUtil.isNullOrEmpty(mgm.EqCode)) {
	    		sqlIN = " AND a.CODE IN " + sqlInList(mgm.getEqCodeArray());
				sql = sql + sqlIN;
    		}
		 
    		//取得前一個月
    		Calendar c = Calendar.getInstance();
    		// The previous month depends only on date, so every batch binds the same AUM month.
    		c.setTime(date);
		    c.add(Calendar.MONTH, -1);
	         
		    //限定本批客戶ID
		    sqlIN = " AND a.ID IN " + sqlInList(btIds);
		    sql += sqlIN;
		    
		    sql += " ORDER BY ID ASC ";
		    
	         pstmtQuery = _connectionBatch.prepareStatement(sql);
	         pstmtQuery.setString(1, mgm.Guid);
	         pstmtQuery.setString(2, mgm.Guid);
	         pstmtQuery.setTimestamp(3, mgm.StrDate);
	         pstmtQuery.setTimestamp(4, mgm.EndDate);
	         pstmtQuery.setString(5, new SimpleDateFormat("yyyyMM").format(c.getTime()));
	         ResultSet rset = pstmtQuery.executeQuery();
	         while (rset!=null && rset.next()) {
		         Cust cust = new Cust();
		         cust.ID = rset.getString("ID");
		         cust.BM = rset.getString("BM");
		         cust.BD = rset.getString("BD");
		         cust.CODE = rset.getString("CODE");
		         cust.GU = rset.getBoolean("GU");
		         cust.ST = rset.getBoolean("ST");
		         cust.NB = rset.getBoolean("NB");
		         cust.TC = rset.getBoolean("TC");
		         cust.PR = rset.getBoolean("PR");
		         cust.AUM = rset.getBigDecimal("AUM");
		         cust.SVI = rset.getInt("SVI");
		         cust.PRD = rset.getInt("PRD");
		         cust.DM = rset.getBoolean("DM");
		         cust.DN = rset.getBoolean("DN");
		         cust.NBLS = rset.getInt("NBLS");
		         cust.LIM = rset.getInt("LIM");
		         cust.LIMDATE = rset.getTimestamp("LIMDATE");
		         custs.add(cust);
		     }
	    }
		_logger.info(String.format("BonusCaculater.getProductCusts getCusts %s", custs.size()));
	    return custs;
    }
    
    /**
     * Loads every type A campaign active for processDate, joining BNK_TRANS for the transaction
     * code and name and SYS_PARAM for the path. The window excludes the start day and reaches one
     * day past the end: STR_DATE 20240501 and END_DATE 20240531 match processDate 20240502 through
     * 20240601, since yyyyMMdd strings compare like dates. Rows come ordered by STATUS descending.
     */
    public List<BonusMgm> getBonusMgmAs(String processDate) throws SQLException {
    	List<BonusMgm> mgms = new ArrayList<BonusMgm>();
        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement("SELECT m.*, t.TRAN_CODE AS TRNCODE, t.TRAN_NAME AS TRNNAME, p.CONTENTS AS TRNPATH, p.NOTE AS TRNPATHNAME "+
        																 "   FROM BONUS_MGM_A m "+
        																 "       JOIN BNK_TRANS t ON m.TRNID=t.GUID "+
        																 "       JOIN SYS_PARAM p ON m.TRNTM=p.PARAM_ID "+
        																 " WHERE ? > convert(varchar, m.STR_DATE, 112) "+
    																	 "       AND ? <= convert(varchar, dateadd(day, 1, m.END_DATE), 112)"+
        																 " ORDER BY m.STATUS DESC");
        pstmtQuery.setString(1, processDate);
        pstmtQuery.setString(2, processDate);
        ResultSet rset = pstmtQuery.executeQuery();
        while (rset!=null && rset.next()) {
	        BonusMgm mgm = new BonusMgm();
	        mgm.Guid = rset.getString("GUID");
	        // TrnId and TrnTm take the code and path contents, not the GUID and PARAM_ID stored on
	        // the campaign; getTransationCusts and getTransationCount bind them directly against
	        // TR_CODE and TR_PATH.
	        mgm.Type = "A";
	        mgm.TrnId = rset.getString("TRNCODE");
	        mgm.TrnTm = rset.getString("TRNPATH");
	        mgm.TrnIdName = rset.getString("TRNNAME");
	        mgm.TrnTmName = rset.getString("TRNPATHNAME");
	        mgm.Ptype = rset.getString("PTYPE");
	        mgm.Cnt  = rset.getInt("CNT");
	        mgm.CntLmt = rset.getInt("CNT_LMT");
	        mgm.Status = rset.getString("STATUS");
	        mgm.OnLine = "Y".equals(rset.getString("ON_LINE"));
	        mgm.Aum  = rset.getString("AUM");
	        // NULL AUM bounds become zero; a zero Aum2 means no upper limit in every AUM filter
	        // and check.
	        mgm.Aum1 = (rset.getBigDecimal("AUM1")!=null) ? rset.getBigDecimal("AUM1") : new BigDecimal(0);
	        mgm.Aum2 = (rset.getBigDecimal("AUM2")!=null) ? rset.getBigDecimal("AUM2") : new BigDecimal(0);
	        mgm.AccNp = rset.getString("ACC_NP");
	        mgm.Birthday = rset.getString("BIRTHDAY");
	        mgm.Salary = rset.getString("SALARY");
	        mgm.OpenAcc = rset.getString("OPEN_ACC");
	        mgm.Days = rset.getInt("DAYS");
	        mgm.CustList = rset.getString("LIST");
	        mgm.PlusLink = rset.getString("PLUS_LINK");
	        //排除對象
	        mgm.Empacc = rset.getString("EMP_ACC");
	        mgm.Salaryacc = rset.getString("SALARY_ACC");
	        mgm.NbNHeld = rset.getString("NB_N_HELD");
	        mgm.TcNHeld = rset.getString("TC_N_HELD");
	        mgm.Foreigner = rset.getString("FOREIGNER");
	        
	        mgm.StrDate  = rset.getTimestamp("STR_DATE");
	        mgm.EndDate  = rset.getTimestamp("END_DATE");
	        
            mgms.add(mgm);
        }
		_logger.info(String.format("BonusCaculater.getBonusMgms %s", mgms.size()));
    	return mgms;
    }
    
    /**
     * Finds the type B campaign for one activity code active on processDate, both ends inclusive.
     * Only the first row is read, so the list holds at most one campaign, the one that sorts first
     * by STATUS descending.
     */
    public List<BonusMgm> getBonusMgmBs(String code, String processDate) throws SQLException {
    	List<BonusMgm> mgms = new ArrayList<BonusMgm>();
        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement(" SELECT m.*, t.ACT_ID, t.ACT_NAME " +
																		 "FROM BONUS_MGM_B m JOIN MRTING t ON m.MRTID = t.GUID " +
																		 " WHERE t.ACT_ID = ? AND ?>=convert(varchar, m.STR_DATE, 112) AND ?<=convert(varchar, m.END_DATE, 112) " +
																		 "  ORDER BY m.STATUS DESC ");
        pstmtQuery.setString(1, code);
        pstmtQuery.setString(2, processDate);
        pstmtQuery.setString(3, processDate);
        ResultSet rset = pstmtQuery.executeQuery();
        if (rset != null && rset.next()) {
	        BonusMgm mgm = new BonusMgm();
	        mgm.Guid = rset.getString("GUID");
	        mgm.Type = "B";
	        mgm.TrnId = rset.getString("ACT_ID");
	        mgm.TrnIdName = rset.getString("ACT_NAME");
	        mgm.Status = rset.getString("STATUS");
	        mgm.givePointsDay = rset.getString("GIVEPOINTS_DAY");
	        mgm.OnLine = "Y".equals(rset.getString("ON_LINE"));
	        mgm.Aum  = rset.getString("AUM");
	        mgm.Aum1 = (rset.getBigDecimal("AUM1")!=null) ? rset.getBigDecimal("AUM1") : new BigDecimal(0);
	        mgm.Aum2 = (rset.getBigDecimal("AUM2")!=null) ? rset.getBigDecimal("AUM2") : new BigDecimal(0);
	        mgm.AccNp = rset.getString("ACC_NP");
	        mgm.Birthday = rset.getString("BIRTHDAY");
	        mgm.Salary = rset.getString("SALARY");
	        mgm.OpenAcc = rset.getString("OPEN_ACC");
	        mgm.Days = rset.getInt("DAYS");
	        mgm.CustList = rset.getString("LIST");
	        mgm.PlusLink = rset.getString("PLUS_LINK");
	        //排除對象
	        mgm.Empacc = rset.getString("EMP_ACC");
	        mgm.Salaryacc = rset.getString("SALARY_ACC");
	        mgm.NbNHeld = rset.getString("NB_N_HELD");
	        mgm.TcNHeld = rset.getString("TC_N_HELD");
	        mgm.Foreigner = rset.getString("FOREIGNER");

	        mgm.StrDate  = rset.getTimestamp("STR_DATE");
	        mgm.EndDate  = rset.getTimestamp("END_DATE");

            mgms.add(mgm);
        }
		_logger.info(String.format("BonusCaculater.getBonusMgms %s", mgms.size()));
    	return mgms;
    }

    /**
     * Returns every type B campaign whose END_DATE falls on processDate, for all activities except
     * B1 and B3.
     */
    public List<BonusMgm> getBonusMgmBsByEndDate(String processDate) throws SQLException {
    	List<BonusMgm> mgms = new ArrayList<BonusMgm>();
        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement("SELECT m.*, t.ACT_ID, t.ACT_NAME " +
        																 "FROM BONUS_MGM_B m INNER JOIN MRTING t ON m.MRTID = t.GUID " +
        																 " WHERE ? = convert(varchar, m.END_DATE, 112) " +
																		 "       AND t.ACT_ID NOT IN ('B1', 'B3') " +
																		 " ORDER BY m.STATUS DESC ");
        pstmtQuery.setString(1, processDate);
        ResultSet rset = pstmtQuery.executeQuery();
        while (rset!=null && rset.next()) {
	        BonusMgm mgm = new BonusMgm();
	        mgm.Guid = rset.getString("GUID");
	        mgm.Type = "B";
	        mgm.TrnId = rset.getString("ACT_ID");
	        mgm.TrnIdName = rset.getString("ACT_NAME");
	        mgm.Status = rset.getString("STATUS");
	        mgm.OnLine = "Y".equals(rset.getString("ON_LINE"));
	        mgm.Aum  = rset.getString("AUM");
	        mgm.Aum1 = (rset.getBigDecimal("AUM1")!=null) ? rset.getBigDecimal("AUM1") : new BigDecimal(0);
	        mgm.Aum2 = (rset.getBigDecimal("AUM2")!=null) ? rset.getBigDecimal("AUM2") : new BigDecimal(0);
	        mgm.AccNp = rset.getString("ACC_NP");
	        mgm.Birthday = rset.getString("BIRTHDAY");
	        mgm.Salary = rset.getString("SALARY");
	        mgm.OpenAcc = rset.getString("OPEN_ACC");
	        mgm.Days = rset.getInt("DAYS");
	        mgm.CustList = rset.getString("LIST");
	        mgm.PlusLink = rset.getString("PLUS_LINK");
	        //排除對象
	        mgm.Empacc = rset.getString("EMP_ACC");
	        mgm.Salaryacc = rset.getString("SALARY_ACC");
	        mgm.NbNHeld = rset.getString("NB_N_HELD");
	        mgm.TcNHeld = rset.getString("TC_N_HELD");
	        mgm.Foreigner = rset.getString("FOREIGNER");

	        mgm.StrDate  = rset.getTimestamp("STR_DATE");
	        mgm.EndDate  = rset.getTimestamp("END_DATE");

            mgms.add(mgm);
        }
		_logger.info(String.format("BonusCaculater.getBonusMgmBsByEndDate %s", mgms.size()));
    	return mgms;
    }

    /**
     * Type C campaigns ending on processDate. Only AUM bounds, EqCode, the named-list flag and the
     * exclusion flags are set here, not Birthday, OpenAcc, PlusLink or CntLmt.
     */
    public List<BonusMgm> getBonusMgmCs(String processDate) throws SQLException {
    	List<BonusMgm> mgms = new ArrayList<BonusMgm>();
        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement("SELECT m.* FROM BONUS_MGM_C m WHERE ? = convert(varchar, m.END_DATE, 112) ");
        pstmtQuery.setString(1, processDate);
        ResultSet rset = pstmtQuery.executeQuery();
        while (rset!=null && rset.next()) {
	        BonusMgm mgm = new BonusMgm();
	        mgm.Guid = rset.getString("GUID");
	        mgm.Type = "C";
	        mgm.TrnId = rset.getString("ACTID");
	        mgm.TrnIdName = rset.getString("ACTNAME");
	        mgm.OnLine = "Y".equals(rset.getString("ON_LINE"));
	        mgm.Aum  = rset.getString("AUM");
	        mgm.Aum1 = (rset.getBigDecimal("AUM1")!=null) ? rset.getBigDecimal("AUM1") : new BigDecimal(0);
	        mgm.Aum2 = (rset.getBigDecimal("AUM2")!=null) ? rset.getBigDecimal("AUM2") : new BigDecimal(0);
	        // getProductCusts and checkQualification filter on EqCode when it is non-empty.
	        mgm.EqCode = rset.getString("EQ_CODE");
	        mgm.CustList = rset.getString("LIST");
	        //排除對象
	        mgm.Empacc = rset.getString("EMP_ACC");
	        mgm.Salaryacc = rset.getString("SALARY_ACC");
	        mgm.NbNHeld = rset.getString("NB_N_HELD");
	        mgm.TcNHeld = rset.getString("TC_N_HELD");
	        mgm.Foreigner = rset.getString("FOREIGNER");
	        
	        mgm.StrDate  = rset.getTimestamp("STR_DATE");
	        mgm.EndDate  = rset.getTimestamp("END_DATE");
	        
            mgms.add(mgm);
        }
		_logger.info(String.format("BonusCaculater.getBonusMgms %s", mgms.size()));
    	return mgms;
    }    
    
    /**
     * Loads a campaign's aids for one factor ordered by CNT descending, mapping text flags to
     * booleans and NULL numeric columns to 0 through getInt. When a list comes from here its first
     * element has the highest CNT, which is the aid getTransationCusts reads and the one PlusLink
     * 1 tries first.
     */
    public List<MgmAid> getMgmAids(String guid, String factor) throws SQLException {
    	List<MgmAid> aids = new ArrayList<MgmAid>();
        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement("SELECT * FROM MGM_AID WHERE MGM_GUID=? AND MGM_FACTOR=? ORDER BY CNT DESC");
        pstmtQuery.setString(1, guid);
        pstmtQuery.setString(2, factor);
        ResultSet rset = pstmtQuery.executeQuery();
        while (rset!=null && rset.next()) {
	        MgmAid aid = new MgmAid();
	        aid.Guid = rset.getString("GUID");
	        aid.Ptype = rset.getString("PTYPE");
	        aid.Cnt = rset.getInt("CNT");
	        //產品
	        aid.PdtHold = rset.getString("PDT_HOLD");
	        aid.CatgyA = rset.getString("CATGY_A");
	        aid.CatgyB = rset.getString("CATGY_B");
	        aid.CatgyC = rset.getString("CATGY_C");
	        aid.CatgyD = rset.getString("CATGY_D");
	        // Flags are true only for exactly Y; NULL or any other text gives false.
	        aid.PdApp = "Y".equals(rset.getString("PD_APPLICATION"));
	        //服務
	        aid.ServiceId = rset.getString("SERVICE_ID");
	        aid.SerApp = "Y".equals(rset.getString("SER_APPLICATION"));
	        //投資交易
	        aid.FTranid = rset.getString("F_TRANID");
	        aid.FTranPath = rset.getString("F_TRAN_PATH");
	        aid.FTranVolume = rset.getInt("F_TRAN_VOLUME");
	        aid.FTranCount = rset.getInt("F_TRAN_COUNT");
	        //AUM
	        aid.Aum = rset.getString("AUM");
	        aid.Aum1 = (rset.getBigDecimal("AUM1")!=null) ? rset.getBigDecimal("AUM1") : new BigDecimal(0);
	        aid.Aum2 = (rset.getBigDecimal("AUM2")!=null) ? rset.getBigDecimal("AUM2") : new BigDecimal(0);
	        aid.AumMth = rset.getInt("AUM_MTH");
	        aid.TrnDoing = rset.getString("TRN_DOING");
	        aid.TrnPath = rset.getString("TRN_PATH");
	        aid.TrnVolume = rset.getInt("TRN_VOLUME");
	        aid.TrnCount = rset.getInt("TRN_COUNT");
	        aid.TrnHand = rset.getInt("TRN_HAND");	        
	        //手續費
	        aid.Handfee = rset.getString("HANDFEE");
	        aid.HandAum1 = rset.getInt("HAND_AUM1");
	        aid.HandAum2 = rset.getInt("HAND_AUM2");
	        aid.HandMth = rset.getInt("HAND_MTH");
	        aid.HandSum = rset.getInt("HAND_SUM");
	        //信用卡
	        aid.Other = rset.getString("OTHER");
	        aid.CardSetting = "Y".equals(rset.getString("CARD_SETTING"));
	        aid.MasterCard = "Y".equals(rset.getString("MASTER_CARD"));
	        aid.NewCard = "Y".equals(rset.getString("NEW_CARD"));
	        //線上客戶
	        aid.NBLogin = "Y".equals(rset.getString("ONLINE_BANK"));
	        aid.LoginCount = rset.getInt("LOGIN_COUNT");
	        
            aids.add(aid);
        }
		_logger.info(String.format("BonusCaculater.getMgmAids(%s, %s) %s", guid, factor, aids.size()));
    	return aids;
    }

    /**
     * Replaces specifiedCustList in both branches: with the campaign's MGM_LIST IDs when CustList
     * is Y, otherwise with an empty list, so an ID filter from an earlier campaign does not carry
     * over.
     */
    public void getSpecifiedCustList(BonusMgm mgm) throws SQLException {
		//指定客戶的話，將ID指定名單加入到指定名單裡
	    if (mgm.CustList!=null && mgm.CustList.equals("Y")) {
	    	specifiedCustList = new ArrayList<String>();
	        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement("SELECT CUSTID FROM MGM_LIST WHERE MGM_GUID=?");
	        pstmtQuery.setString(1, mgm.Guid);
	        ResultSet rset = pstmtQuery.executeQuery();
	        while (rset!=null && rset.next()) {
	        	specifiedCustList.add(rset.getString("CUSTID"));
	        }
			_logger.info(String.format("BonusCaculater.getSpecifiedCustList %s", specifiedCustList.size()));
	    }
		else {
        	specifiedCustList = new ArrayList<String>();
		}
    }

	//取得符合給點條件的客戶ID
    public void getMeetGiveIdList(BonusMgm mgm, Date date) throws SQLException, ParseException {
    	// For each give aid, runs the SQL from getAidConditioSQL, narrowed to specifiedCustList
    	// when it has entries, and adds each returned ID both to giveCustList and to that aid's
    	// ids. A customer meeting two aids appears once in giveCustList after the distinct step
    	// but in both aids' ids. An empty giveList leaves giveCustList empty.
    	String sql ="";
        String custid = "";

    	// giveCustList is replaced before the loop, so IDs from an earlier campaign are dropped;
    	// each aid's ids list is only appended to here.
    	giveCustList = new ArrayList<String>();
	     //取得合格的目標客人，並產生IDList
	    for (MgmAid give:giveList) {
			_logger.info(String.format("BonusCaculater.getMeetGiveIdList 給點條件 PdtHold:%s ServiceId:%s FTranid:%s Aum:%s Handfee:%s TrnDoing:%s CardSetting:%b NBLogin:%b",
					give.PdtHold, 
					give.ServiceId, 
					give.FTranid,
					give.Aum,
					give.Handfee, 
					give.TrnDoing,
					give.CardSetting,
					give.NBLogin));

			sql = getAidConditioSQL(mgm, give, date);

		    //指定ID名單
			if (specifiedCustList != null && specifiedCustList.size()>0) {
				// c.ID refers to the V_CUST alias in the statement from getAidConditioSQL.
				String sqlIN = " AND c.ID IN " + sqlInList(specifiedCustList);
				sql += sqlIN;
			}

			_logger.info(String.format("BonusCaculater.getMeetGiveIdList SQL= %s", sql));
	        PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
	        ResultSet rset = pstmtQuery.executeQuery();
	        while (rset!=null && rset.next()) {
		        custid = rset.getString("ID");
		        giveCustList.add(custid); //目標ID
		        give.ids.add(custid);
		    }
	    }
	    
	    //去除重複ID
	    giveCustList = giveCustList.stream().distinct().collect(Collectors.toList());
		_logger.info(String.format("BonusCaculater.getMeetGiveIdList Custs %s", giveCustList.size()));
    }
    
    /**
     * Builds one SELECT ID over V_CUST for a single aid by appending a correlated subquery per
     * active condition, so a customer is returned only when every configured condition holds.
     * Values are written into the text as quoted literals via sqlString or sqlInList, or as
     * numbers, so the statement has no parameters. AUM and fee windows follow the same
     * campaign-type rules as checkAum, checkAumByActTime, checkFee and checkFeeByActTime.
     */
    private String getAidConditioSQL(BonusMgm mgm, MgmAid aid, Date date) throws SQLException, ParseException {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
		Calendar c = null;
		List<String> months = null;
		
    	// Every customer must have SVI and PRD above zero, even when the aid has no product or
    	// service condition.
    	String sql = "SELECT ID FROM V_CUST c WHERE c.SVI > 0 and c.PRD > 0 ";
    	String pdQuery = "";
    	String srQuery = "";
    	String ftQuery = "";
    	String trQuery = "";
    	String aumQuery = "";
    	String feeQuery = "";
    	String month1 = "";
    	String month2 = "";
    	String sqlIN = "";
    	String pdIN = "";
    	String trINCode = "";
    	String trINPath = "";
    	int mths = 0;
    	int i=0;
		
    	//持有產品
    	if ("Y".equals(aid.PdtHold)) {
			_logger.debug("BonusCaculater.getAidConditioSQL.pdApp= "+aid.PdApp);
			// The (?) token appears four times, once per category column, and replace swaps in the
			// same quoted product list for each, so a match at any of the four levels counts. Only
			// products with no RMK_DT count, and PdApp further limits them to applications within
			// the campaign window.
			pdQuery = " AND (SELECT COUNT(*) FROM CUST_PRODUCT p WHERE p.CUSTID = c.ID AND (p.CATEGORY_A IN (?) OR p.CATEGORY_B IN (?) OR "+
					      " p.CATEGORY_C IN (?) OR p.CATEGORY_D IN (?)) AND p.RMK_DT IS NULL "+
					      ((aid.PdApp)?"AND CONVERT(VARCHAR, p.APPLY_DT, 112) >= '"+dateFormat.format(mgm.StrDate)+"' AND "+
					      "CONVERT(VARCHAR, p.APPLY_DT, 112) <= '"+dateFormat.format(mgm.EndDate)+"'":"") +
					      ") >= 1";
    		pdIN = sqlInList(aid.getProductList());
    		pdQuery = pdQuery.replace("(?)", pdIN);
			sql += pdQuery;
		}
		
		//持有服務
		if (!StringUtil.isNullOrEmpty(aid.ServiceId)) {
			_logger.debug("BonusCaculater.getAidConditioSQL.serApp= "+aid.SerApp);
			int i2 = 0;
			srQuery = " AND (";
			// Services are joined with AND, so the customer needs a current entry (RMK_DT NULL)
			// for every listed service, not just one.
			for(String sId : aid.getServiceArray()) {
				if (i2>0) srQuery += " AND ";
				srQuery += "(SELECT COUNT(*) FROM CUST_SERVICE WHERE CUSTID = c.ID AND SVC_ID = "+sqlString(sId)+" AND RMK_DT IS NULL "+
						((aid.SerApp)?"AND CONVERT(VARCHAR, APPLY_DT, 112) >= '"+dateFormat.format(mgm.StrDate)+"' AND "+
								"CONVERT(VARCHAR, APPLY_DT, 112) < = '"+dateFormat.format(mgm.EndDate)+"'":"")+
						") >= 1";
				i2++;
			}
			srQuery += ")";
			sql += srQuery;
		}
		
		//投資交易
		if (!StringUtil.isNullOrEmpty(aid.FTranid)) {
			// The inner aggregate always yields one row per customer, so the outer COUNT is 1 when
			// that row meets both thresholds and 0 otherwise; FTranCount 2 and FTranVolume 100000
			// need at least two matching transactions totalling 100000 or more. FTranRsp Y adds a
			// TR_TYPE filter.
			ftQuery = " AND (SELECT COUNT(*) FROM (SELECT COUNT(*) AS CNT, ISNULL(SUM(AMONUT), 0) AS AMT "+
					  "FROM CUST_TRANSATION "+
					  " WHERE CUST_ID = c.ID AND TR_DT >= '"+dateFormat.format(mgm.StrDate)+"' AND TR_DT <= '"+dateFormat.format(mgm.EndDate)+"'"+
					  " AND CATEGORY_B = "+sqlString(aid.FTranid)+
			                   ((!StringUtil.isNullOrEmpty(aid.FTranPath))?" AND TR_PATH = "+sqlString(aid.FTranPath)+" ":"")+
			                   (("Y".equals(aid.FTranRsp))?" AND TR_TYPE='01'":"")+
					  " ) f";
			ftQuery += " WHERE CNT >= " + aid.FTranCount + 
					   " AND AMT >= " + aid.FTranVolume;

			ftQuery += ") >= 1";
			sql += ftQuery;
		}	
		
		// Transaction conditions apply to non-A campaigns only. TrnDoing lists transaction types
		// that getTranCodeList maps to codes through TranAction, so an unfilled TranAction leaves
		// the code list empty.
		if(!mgm.Type.equals("A") && !StringUtil.isNullOrEmpty(aid.TrnDoing)) {
			//授信交易
			trQuery = " AND (SELECT COUNT(*) FROM (SELECT COUNT(*) AS CNT, ISNULL(SUM(AMONUT), 0)AS AMT, ISNULL(SUM(FEE), 0) AS FEE "+
					            "FROM CUST_TRANSATION WHERE CUST_ID = c.ID "+
					            " AND TR_DT >= '"+dateFormat.format(mgm.StrDate)+"' AND TR_DT <= '"+dateFormat.format(mgm.EndDate)+"' "+
					            "AND TR_CODE IN ";
			trINCode = sqlInList(getTranCodeList(aid.getTrnDoingArray().toArray(new String[0])));
			trQuery += trINCode + " ";

			if (aid.getTrnPathArray() != null && aid.getTrnPathArray().size()>0) {
				trINPath = sqlInList(aid.getTrnPathArray());
				trQuery += " AND TR_PATH IN " + trINPath + " ";
			}
			
			// All three thresholds apply to totals within the campaign window, e.g. TrnCount 3,
			// TrnVolume 0 and TrnHand 50 need three or more transactions whose fees add up to at
			// least 50.
			trQuery += ") h WHERE CNT >= " + aid.TrnCount + " and AMT >= " + aid.TrnVolume +
					 	  " and FEE >= " + aid.TrnHand;
			trQuery += ") >= 1";
			sql += trQuery;
		}	
		
		//AUM條件
		if ("Y".equals(aid.Aum)) {
			c = Calendar.getInstance();
			c.setTime(date);
			months = new ArrayList<String>();
			// AUM month lists: B1 counts back AumMth months from date, other non-A types use the
			// campaign months as checkAumByActTime does, and type A uses the same months as
			// checkAum.
			if (mgm.Type.equals("B") && mgm.TrnId.equals("B1")) {
				// 前幾個月
				mths = aid.AumMth;
				// For B1, a run in May 2024 with AumMth 2 adds 202404 and 202403, and mths 2
				// becomes the divisor.
				while (mths>i) {
					c.add(Calendar.MONTH, -1);
					months.add(monthFormat.format(c.getTime()));
					i++;
				}
			}
			else if (!mgm.Type.equals("A")) {
				//活動時間 
				mths = 0;
				month1 = monthFormat.format(mgm.EndDate);
				month2 = monthFormat.format(mgm.StrDate);
				Calendar bef = Calendar.getInstance(); 
				Calendar aft = Calendar.getInstance();
				bef.setTime(monthFormat.parse(month1));
				aft.setTime(monthFormat.parse(month2));
				// Month span between start and end: start 202401 and end 202404 give r = 0 - 3 and
				// t = 0, so mths is 3 and the loop adds 202403, 202402 and 202401, leaving out the
				// end month. A same-month campaign gives 0, which the next line raises to 1.
				int r = aft.get(Calendar.MONTH) - bef.get(Calendar.MONTH);
				int t= (aft.get(Calendar.YEAR)-bef.get(Calendar.YEAR))*12;
				mths = Math.abs(t+r);
				if (month1.equals(month2)) mths = 1;
				while(mths>i) {
					bef.add(Calendar.MONTH, -1);
					months.add(monthFormat.format(bef.getTime()));
					i++;
				}
			}
			else {
				// Type A looks from the month before the run date back AumMth months, as checkAum
				// does: the months after month2 up to month1.
				c.add(Calendar.MONTH, -1);
				month1 = monthFormat.format(c.getTime());
				if (aid.AumMth>0) c.add(Calendar.MONTH, -1*aid.AumMth);
				month2 = monthFormat.format(c.getTime());
				// E.g. a run in May 2024 with AumMth 3 gives month1 202404 and month2 202401, and
				// the loop adds 202402, 202403 and 202404.
				mths = aid.AumMth;
				while (mths>i) {
					c.add(Calendar.MONTH, 1);
					months.add(monthFormat.format(c.getTime()));
					i++;
				}
			}

			// mths is the divisor for the average; in the type A branch it is aid.AumMth as given,
			// so an AumMth of zero puts a division by zero into the generated SQL.
			aumQuery = " AND (SELECT COUNT(*) FROM (SELECT ISNULL(SUM(AUM), 0)/"+mths+" AS AUM FROM TR_AUM "+
				       "WHERE CUST_ID=c.ID"+
				       " AND MONTH IN (?)) m"+
				       " WHERE AUM >= "+aid.Aum1+
				       ((aid.Aum2.compareTo(new BigDecimal(0))>0)?" AND AUM <= "+aid.Aum2.toString():"")+
				       ") >= 1";
			// The month list becomes ('m1','m2',...) and replaces the (?) token; the months come
			// from the formatter, so they hold only digits.
			sqlIN = months.stream().map(x->String.valueOf(x)).collect(Collectors.joining("','", "('", "')"));
			aumQuery = aumQuery.replace("(?)", sqlIN);
    		sql += aumQuery;
		}
		
		// i restarts at 1 because the first month is added before each loop below, so HandSum
		// counts months in total; the AUM block above may have left i at its own month count.
		if ("Y".equals(aid.Handfee)) {
			i = 1;
			int sum = 0;
			c = Calendar.getInstance();
			months = new ArrayList<String>();
			if (mgm.Type.equals("B") && mgm.TrnId.equals("B1")) {
				//自基準月往前取手續費月份
				c.setTime(date);
				// B1 fee months: a run in May 2024 with HandMth 1 and HandSum 3 gives 202404,
				// 202403 and 202402; a HandSum of 0 or 1 gives only the first month.
				c.add(Calendar.MONTH, -aid.HandMth);
				months.add(monthFormat.format(c.getTime()));

				while (aid.HandSum>i) {
					c.add(Calendar.MONTH, -1);
					months.add(monthFormat.format(c.getTime()));
					i++;
				}
			}
			else if (mgm.Type.equals("A")) {
				//自基準月往前取手續費月份
				c.setTime(date);
				// Type A builds the same window as B1, matching checkFee.
				c.add(Calendar.MONTH, -aid.HandMth);
				months.add(monthFormat.format(c.getTime()));

				while (aid.HandSum>i) {
					c.add(Calendar.MONTH, -1);
					months.add(monthFormat.format(c.getTime()));
					i++;
				}
			}
			else {
				//活動時間
				month1 = monthFormat.format(mgm.EndDate);
				month2 = monthFormat.format(mgm.StrDate);
				Calendar bef = Calendar.getInstance(); 
				Calendar aft = Calendar.getInstance();
				bef.setTime(monthFormat.parse(month1));
				aft.setTime(monthFormat.parse(month2));
				int r = aft.get(Calendar.MONTH) - bef.get(Calendar.MONTH);
				int t= (aft.get(Calendar.YEAR)-bef.get(Calendar.YEAR))*12;
				// sum is the month distance from start to end, e.g. 202401 to 202404 gives 3.
				sum = Math.abs(t+r);
				// As in checkFeeByActTime, the activity-time fee window holds the end month and
				// sum-1 earlier months; a single-month activity gives the end month alone.
				months.add(month1);
				while(sum>0 && sum>i) {
					bef.add(Calendar.MONTH, -1);
					months.add(monthFormat.format(bef.getTime()));
					i++;
				}
			}
			// SUM over no TR_FEE rows is NULL and NULL fails FEE >= HandAum1, so a customer with
			// no fee rows in those months is excluded even when HandAum1 is 0. A HandAum2 of 0
			// means no upper limit.
			feeQuery = " AND (SELECT COUNT(*) FROM (SELECT SUM(FEE) AS FEE FROM TR_FEE "+
				       "WHERE CUST_ID = c.ID"+
				       " AND MONTH IN (?)) f WHERE FEE >= "+aid.HandAum1+
			           ((aid.HandAum2>0)?" AND FEE <= "+aid.HandAum2:"") +
				       ") >= 1";
			sqlIN = months.stream().map(x->String.valueOf(x)).collect(Collectors.joining("','", "('", "')"));
			feeQuery = feeQuery.replace("(?)", sqlIN);
    		sql += feeQuery;
			
		}	
		
		//信用卡
		if (aid.CardSetting) {
			// DM is read from V_CUST directly; NewCard needs a product row with the fixed
			// CATEGORY_B code and NEW_CARD Y applied within the campaign window.
			if (aid.MasterCard)
				sql += " AND c.DM = 1" ;//現在持有信用卡
			if (aid.NewCard) //新辦
				sql += " AND (SELECT COUNT(*) FROM CUST_PRODUCT pt WHERE pt.CUSTID = c.ID AND pt.CATEGORY_B = 'CJI001' AND NEW_CARD = 'Y' "+
						" AND pt.APPLY_DT >= '"+dateFormat.format(mgm.StrDate)+"' AND pt.APPLY_DT <= '"+dateFormat.format(mgm.EndDate)+"') >= 1 ";
					
		}	
		
		//線上客戶
		if (aid.NBLogin) {
			// SUM over no login rows is NULL, so even a LoginCount of 0 excludes customers with no
			// TR_NBLIN rows in the window.
			sql += " AND (SELECT SUM(t.COUNT) FROM TR_NBLIN t WHERE t.ID = c.ID AND t.LIN_DT >= '"+dateFormat.format(mgm.StrDate)+
	    			"' AND LIN_DT <= '"+dateFormat.format(mgm.EndDate)+"') >= "+aid.LoginCount;
		}
		return sql;
	}
    
    /**
     * Cuts giveCustList into consecutive chunks of at most max IDs: 25000 IDs with max 10000 give
     * (25000 + 9999) / 10000 = 3 chunks of 10000, 10000 and 5000. A null or empty list returns an
     * empty list, so the callers' batch loops do not run.
     */
    private List<List<String>> giveCustsBatchCut(int max) {
    	List<List<String>> list = new ArrayList<List<String>>();
    	
    	if (giveCustList != null && giveCustList.size()>0) {
		    int limit = (giveCustList.size()+max-1)/max;
		    // Each chunk takes skip and limit over the same list; Stream.iterate is ordered, so
		    // collect keeps the chunks in index order even though the stream is parallel.
		    list =	Stream.iterate(0, n->n+1).limit(limit).parallel()
		    			.map(batch->giveCustList.stream()
	                                .skip(batch*max)
	                                .limit(max).parallel()
	                                .collect(Collectors.toList()))
	                    .collect(Collectors.toList());
    	}
    	return list;
    }
    
    /**
     * Returns true when the customer has at least one current product (RMK_DT NULL) whose category
     * at any of the four levels is in the list, optionally applied between strDate and endDate. A
     * PRD of zero or less returns false without a query.
     */
    private boolean checkProduct(Cust cust, List<String> product, boolean pdApp, String strDate, String endDate) throws SQLException {
    	_logger.debug("BonusCaculater.checkProduct.pdApp= "+pdApp);
    	if (cust.PRD<=0) return false;
    	
        int c = 0;
        String sql = "SELECT COUNT(*) AS CNT FROM CUST_PRODUCT WHERE CUSTID=? "+
        		     " AND (CATEGORY_A IN (?) OR CATEGORY_B IN (?) OR "+
        		     " CATEGORY_C IN (?) OR CATEGORY_D IN (?)) AND RMK_DT IS NULL"+
        		     ((pdApp)?
        		      " AND CONVERT(VARCHAR, APPLY_DT, 112) >= '"+strDate+
                      "' AND CONVERT(VARCHAR, APPLY_DT, 112) < = '"+endDate+"' ":"");
        	
        String sqlIN = sqlInList(product);
        // replace swaps only the four (?) tokens for the quoted list; the lone ? after CUSTID
        // stays a JDBC parameter, bound as index 1 below.
        sql = sql.replace("(?)", sqlIN);
        	
        PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
        pstmtQuery.setString(1, cust.ID);
        ResultSet rset = pstmtQuery.executeQuery();
        if (rset!=null && rset.next())
        	c = rset.getInt("CNT");
       
        if (c>0)
			return true;
		return false;
    }
    
    /**
     * Counts the customer's CUST row once, with one AND subquery per service, so the count is 1
     * only when every listed service has a current entry. An SVI of zero or less returns false
     * without a query; an empty service list only checks that the CUST row exists.
     */
    private boolean checkService(Cust cust, List<String> service, boolean serApp, String strDate, String endDate) throws SQLException {
    	_logger.debug("BonusCaculater.checkService.serApp= "+serApp);
    	if (cust.SVI<=0) return false;
    	
        int c = 0;
        String sql = "SELECT COUNT(*) AS C FROM CUST WHERE ID = ?";
        
        String where = " AND (SELECT COUNT(*) FROM CUST_SERVICE WHERE CUSTID = ? AND SVC_ID = ? AND RMK_DT IS NULL"+
        		       ((serApp)?" AND CONVERT(VARCHAR, APPLY_DT, 112) >= '"+strDate+"' AND "+
                       "CONVERT(VARCHAR, APPLY_DT, 112) < = '"+endDate+"'":"")+
        		       ") >= 1 ";
        		       
        		       
        for(int s = 0; s < service.size(); s++) {
        	sql += where;
        }
        PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
        pstmtQuery.setString(1, cust.ID);
        // Index 1 is the outer ID; each service then takes two indices, customer ID and service
        // ID, so two services bind 2-3 and 4-5, matching the two ? in each appended subquery.
        int idx = 2;
        for(String sId : service) {
        	pstmtQuery.setString(idx++, cust.ID);
        	pstmtQuery.setString(idx++, sId);
        }
        ResultSet rset = pstmtQuery.executeQuery();
        if (rset!=null && rset.next())
        	c = rset.getInt("C");
       
        if (c>0)
			return true;
		return false;
    }

	/**
	 * Sums the customer's transactions of category FTranid in the window, optionally on one path
	 * and with TR_TYPE 01 when FTranRsp is Y. It passes when the count reaches FTranCount and
	 * either the total amount or the total fee reaches FTranVolume; with no rows the count and
	 * both sums are 0.
	 */
	private boolean checkFinaceTransation(String cust, String sdate, String edate, MgmAid aid) throws SQLException {
		int cnt = 0;
		int amt = 0;
		int fee =0;
		String sql = "SELECT COUNT(*) AS CNT, ISNULL(SUM(AMONUT), 0)AS AMT, ISNULL(SUM(FEE), 0) AS FEE FROM CUST_TRANSATION "+
				     " WHERE CUST_ID=? AND TR_DT>=? AND TR_DT<=? AND CATEGORY_B=? ";

        sql += ((!StringUtil.isNullOrEmpty(aid.FTranPath))?" AND TR_PATH = ?":"")+
        	   (("Y".equals(aid.FTranRsp))?" AND TR_TYPE='01'":"");
        	    			  
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
        pstmtQuery.setString(1, cust);
        pstmtQuery.setString(2, sdate);
        pstmtQuery.setString(3, edate);
        pstmtQuery.setString(4, aid.FTranid);
        // The path parameter exists as index 5 only when the path clause was appended above, so
        // both places must test the same condition.
        if (!StringUtil.isNullOrEmpty(aid.FTranPath))
        	pstmtQuery.setString(5, aid.FTranPath);
        ResultSet rset = pstmtQuery.executeQuery();
        if (rset!=null && rset.next()){
        	cnt = rset.getInt("CNT");
        	amt = rset.getInt("AMT");
        	fee = rset.getInt("FEE");
        }
        if (cnt>=aid.FTranCount && 
        	(amt>=aid.FTranVolume || fee>=aid.FTranVolume))
        	return true;
        return false;
	}

	/**
	 * Totals the customer's transactions with any given code, and any given path when paths are
	 * supplied, between the two dates, and passes only when count, amount and fee reach TrnCount,
	 * TrnVolume and TrnHand. With no rows the SUMs are NULL and getInt reads them as 0, so zero
	 * thresholds still pass.
	 */
	private boolean checkTransation(String cust, String strDate, String endDate, MgmAid aid, List<String> trnCodes, List<String> trnPaths) throws SQLException {
    	int cnt = 0;
    	int amt = 0;
    	int fee = 0;
	    String sql = "SELECT COUNT(*) AS CNT, SUM(AMONUT) AS AMT, SUM(FEE) AS FEE "+
			     	 " FROM CUST_TRANSATION WHERE CUST_ID=? AND TR_DT>=? AND TR_DT <=? AND "+
				     " TR_CODE IN ";

	    String sqlINCode = sqlInList(trnCodes);
	    sql += sqlINCode + " ";
	    if (trnPaths != null && trnPaths.size()>0) {
	    	String sqlINPath = sqlInList(trnPaths);

	    	sql += " AND TR_PATH IN " + sqlINPath + " ";
	    }

	    PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
	    pstmtQuery.setString(1, cust);
	    pstmtQuery.setString(2, strDate);
	    pstmtQuery.setString(3, endDate);
	   
	    ResultSet rset = pstmtQuery.executeQuery();
	    if (rset!=null && rset.next()){
	    	cnt = rset.getInt("CNT");
	    	amt = rset.getInt("AMT");
	    	fee = rset.getInt("FEE");
          
	    }
        if (cnt>=aid.TrnCount && amt>=aid.TrnVolume && fee>=aid.TrnHand)
        	return true;
	    return false;
	}
	
	/**
	 * Averages the customer's TR_AUM over the mth months before dt's month: dt in May 2024 with
	 * mth 3 reads 202404, 202403 and 202402 and divides their sum by 3.
	 */
	private boolean checkAum(String custId, Date dt, BigDecimal aum1, BigDecimal aum2, int mth) throws SQLException {
		BigDecimal aum = new BigDecimal(0);
		List<String> months = new ArrayList<String>();
		int cnt = 0;
		int i=0;
		
		// 前幾個月
		Calendar c = Calendar.getInstance();
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMM");
		c.setTime(dt);
		// The month steps back before each add, so dt's own month is never included.
		while (mth>i) {
			c.add(Calendar.MONTH, -1);
			months.add(DateFormat.format(c.getTime()));
			i++;
		}
		
		String sqlIN = months.stream().map(x->String.valueOf(x)).collect(Collectors.joining("','", "('", "')"));
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("SELECT SUM(AUM) AS AUM, COUNT(*) AS CNT FROM TR_AUM WHERE CUST_ID=? AND MONTH IN (?) "
			.replace("(?)", sqlIN));
		pstmtQuery.setString(1, custId);
	    ResultSet rset = pstmtQuery.executeQuery();
	    if (rset!=null && rset.next()){
		    // Averages by dividing the summed AUM by the month count, to 4 decimals; a customer
		    // with no TR_AUM rows in those months gets a null SUM here and keeps the average 0.
		    if (rset.getBigDecimal("AUM")!=null)
		    	aum = rset.getBigDecimal("AUM").divide(new BigDecimal(mth), 4, BigDecimal.ROUND_HALF_UP);
	    	// cnt counts every TR_AUM row found in those months, so several rows for one month
	    	// also raise it.
	    	cnt = rset.getInt("CNT");
	    }

		// Passes only when a row was found for each month, the average is at least aum1, and
		// either aum2 is zero (no upper bound) or the average is at most aum2.
		if (cnt>=mth &&
			aum.compareTo(aum1)>-1 && (aum2.compareTo(new BigDecimal(0))==0 ||
			aum.compareTo(aum2)<1))
			return true;
		return false;
	}
	
	/**
	 * Averages TR_AUM over the campaign's month span, counted back from the month before EndDate:
	 * a campaign from 202401 to 202404 reads 202403, 202402 and 201401's successor 202401 and
	 * divides by 3, while one within a single month reads only the month before it. It does not
	 * count rows, so a missing month adds nothing to the sum.
	 */
	private boolean checkAumByActTime(Cust cust, BonusMgm mgm, BigDecimal aum1, BigDecimal aum2) throws ParseException, SQLException {
		BigDecimal aum = new BigDecimal(0);
		List<String> months = new ArrayList<String>();
        int mth = 0;
		int i=0;
			
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMM");
		//活動時間 
		String month1 = DateFormat.format(mgm.EndDate);
		String month2 = DateFormat.format(mgm.StrDate);
		Calendar bef = Calendar.getInstance(); 
		Calendar aft = Calendar.getInstance();
		bef.setTime(DateFormat.parse(month1));
		aft.setTime(DateFormat.parse(month2));
		int r = aft.get(Calendar.MONTH) - bef.get(Calendar.MONTH);
		int t= (aft.get(Calendar.YEAR)-bef.get(Calendar.YEAR))*12;
		mth = Math.abs(t+r);
		if (month1.equals(month2)) mth = 1;
		while(mth>i) {
			bef.add(Calendar.MONTH, -1);
			months.add(DateFormat.format(bef.getTime()));
			i++;
		}
			
        
		String sqlIN = months.stream().map(x->String.valueOf(x)).collect(Collectors.joining("','", "('", "')"));
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("SELECT SUM(AUM) AS AUM FROM TR_AUM WHERE CUST_ID=? AND MONTH IN (?) "
				.replace("(?)", sqlIN));
		pstmtQuery.setString(1, cust.ID);
	    ResultSet rset = pstmtQuery.executeQuery();
	    if (rset!=null && rset.next()){
		    if (rset.getBigDecimal("AUM")!=null)
		    	aum = rset.getBigDecimal("AUM").divide(new BigDecimal(mth), 4, BigDecimal.ROUND_HALF_UP);
	    }

		// A zero aum2 means no upper limit; otherwise the average must lie between aum1 and aum2
		// inclusive.
		if (aum.compareTo(aum1)>-1 && (aum2.compareTo(new BigDecimal(0))==0 ||
			aum.compareTo(aum2)<1))
			return true;
		return false;
	}
	
	/**
	 * Sums TR_FEE over sum consecutive months ending mth months before dt: dt in May 2024, mth 1
	 * and sum 3 read 202404, 202403 and 202402. fee1 is the inclusive minimum and fee2 the
	 * inclusive maximum unless it is 0; with no rows getInt reads the NULL sum as 0, so fee1 0
	 * still passes.
	 */
	private boolean checkFee(String custId, Date dt, int fee1, int fee2, int sum, int mth) throws SQLException {
		int i = 1;
		int fee = 0;
		List<String> months = new ArrayList<String>();
		
		Calendar c = Calendar.getInstance();
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMM");
		c.setTime(dt);
		c.add(Calendar.MONTH, -mth);
		months.add(DateFormat.format(c.getTime()));
		while (sum>i) {
			c.add(Calendar.MONTH, -1);
			months.add(DateFormat.format(c.getTime()));
			i++;
		}
		
		String sql = "SELECT SUM(FEE) AS FEE FROM TR_FEE WHERE CUST_ID=? AND MONTH IN (?) ";
		String sqlIN = months.stream().map(x->String.valueOf(x)).collect(Collectors.joining("','", "('", "')"));
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql.replace("(?)", sqlIN));
		pstmtQuery.setString(1, custId);
	    ResultSet rset = pstmtQuery.executeQuery();
	    if (rset!=null && rset.next()){
	    	fee = rset.getInt("FEE");
	    }
		if (fee>=fee1 && (fee2==0 ||
			fee2>=fee))
			return true;
		return false;
	}

	/**
	 * Same fee test as checkFee, but over the campaign's own months counted back from the end
	 * month inclusive.
	 */
	private boolean checkFeeByActTime(Cust cust, BonusMgm mgm, int fee1, int fee2) throws SQLException, ParseException {
		int i = 1;
		int fee = 0;
		int sum = 0;
		List<String> months = new ArrayList<String>();
		
		SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMM");
		//活動時間
		String month1 = DateFormat.format(mgm.EndDate);
		String month2 = DateFormat.format(mgm.StrDate);
		// Like the SQL builder, this fee window includes the end month itself and then sum-1
		// earlier months; e.g. start 202401, end 202404 gives 202404, 202403, 202402.
		months.add(month1);
		Calendar bef = Calendar.getInstance(); 
		Calendar aft = Calendar.getInstance();
		bef.setTime(DateFormat.parse(month1));
		aft.setTime(DateFormat.parse(month2));
		int r = aft.get(Calendar.MONTH) - bef.get(Calendar.MONTH);
		int t= (aft.get(Calendar.YEAR)-bef.get(Calendar.YEAR))*12;
		sum = Math.abs(t+r);
		// i starts at 1 because month1 is already in the list; a start and end in the same month
		// give sum 0, so only the end month is read.
		while(sum>0 && sum>i) {
			bef.add(Calendar.MONTH, -1);
			months.add(DateFormat.format(bef.getTime()));
			i++;
		}

		String sql = "SELECT SUM(FEE) AS FEE FROM TR_FEE WHERE CUST_ID=? AND MONTH IN (?) ";
		String sqlIN = months.stream().map(x->String.valueOf(x)).collect(Collectors.joining("','", "('", "')"));
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql.replace("(?)", sqlIN));
		pstmtQuery.setString(1, cust.ID);
	    ResultSet rset = pstmtQuery.executeQuery();
	    if (rset!=null && rset.next()){
	    	fee = rset.getInt("FEE");
	    }
		if (fee>=fee1 && (fee2==0 ||
			fee2>=fee))
			return true;
		return false;
	}
	
	/**
	 * Counts product rows with the fixed CATEGORY_B code and NEW_CARD Y whose APPLY_DT lies
	 * between the two yyyyMMdd strings; a PRD of zero or less returns false without a query.
	 */
	private boolean checkNewCreditCard(Cust cust, String strDate, String endDate) throws SQLException {
	    if (cust.PRD>0) {
		    int c = 0;
		    String sql = "SELECT COUNT(*) AS C FROM CUST_PRODUCT WHERE CUSTID = ? AND CATEGORY_B = 'CJI001' AND NEW_CARD = 'Y' "+
					     "AND APPLY_DT >= ? AND APPLY_DT <= ? ";
		    PreparedStatement pstmtQuery = _connectionBatch.prepareStatement(sql);
		    pstmtQuery.setString(1, cust.ID);
		    pstmtQuery.setString(2, strDate);
		    pstmtQuery.setString(3, endDate);
		    ResultSet rset = pstmtQuery.executeQuery();
		    if (rset!=null && rset.next())
		    	c = rset.getInt("C");
		       
		    if (c>0)
				return true;
	    }
	    return false;
	}
    
	/**
	 * Fills the shared TranAction map from BNK_TRANS and returns that same map. Entries are only
	 * added, so a repeat call merges, and when one code has several types the row read last wins.
	 * Hashtable rejects nulls, so a NULL TRAN_CODE or TRAN_TYPE throws NullPointerException.
	 */
	public Hashtable<String,String> getTranAction() throws SQLException {
        PreparedStatement pstmtQuery = _connectionBonus.prepareStatement("SELECT DISTINCT TRAN_CODE, TRAN_TYPE FROM BNK_TRANS");
        ResultSet rset = pstmtQuery.executeQuery();
        while (rset!=null && rset.next()) {
            TranAction.put(rset.getString("TRAN_CODE"), rset.getString("TRAN_TYPE"));
        }
		_logger.info(String.format("BonusCaculater.getTranAction %s", TranAction.size()));
		return TranAction;
	}
	
	/**
	 * Inverts TranAction: returns each code whose type is in tranType, e.g. with codes c1 and c3
	 * mapped to type X and c2 to Y, types [X] give c1 and c3 in Hashtable iteration order. An
	 * unfilled map gives an empty list.
	 */
	private List<String> getTranCodeList(String[] tranType) {
        List<String> codes = new ArrayList<String>();
		TranAction.forEach(
			(k,v)->{if (Arrays.asList(tranType).indexOf(v)>=0) codes.add(k);}
		);
		return codes;
	}
	
	/**
	 * Quotes a value as a SQL string literal by doubling embedded single quotes, e.g. it's becomes
	 * 'it''s'. A null value becomes the text null inside quotes, since String.valueOf renders it
	 * that way.
	 */
	private static String sqlString(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	/**
	 * Joins the quoted values into (a,b,...) for an IN clause; a null or empty collection yields a
	 * list with one empty string, so the generated SQL stays well-formed.
	 */
	private static String sqlInList(Collection<?> values) {
		if (values == null || values.isEmpty())
			return "('')";
		return values.stream().map(BonusCaculaterUtil::sqlString).collect(Collectors.joining(",", "(", ")"));
	}

	/**
	 * Counts one customer's transactions with exactly this code and path whose individual amount
	 * and fee each reach the given minimums between the two dates; getTransationGiveCount divides
	 * this by TrnCount.
	 */
	private int getTransationCount(String custId, String strDate, String endDate, String code, String path, int amt, int fee) throws SQLException {
        int cnt = 0;
        PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("SELECT COUNT(*) AS CNT FROM CUST_TRANSATION "+
        														  "WHERE CUST_ID=? AND TR_DT>=? AND TR_DT<=? AND TR_CODE=? AND TR_PATH=? AND "+
        														  "AMONUT>=? AND FEE>=? ");
        pstmtQuery.setString(1, custId);
        pstmtQuery.setString(2, strDate);
        pstmtQuery.setString(3, endDate);
        pstmtQuery.setString(4, code);
        pstmtQuery.setString(5, path);
        pstmtQuery.setInt(6, amt);
        pstmtQuery.setInt(7, fee);
        ResultSet rset = pstmtQuery.executeQuery();
        if (rset!=null && rset.next())
        	cnt = rset.getInt("CNT");
        
        return cnt;
	}
	    
    /**
     * Writes one CUST_BONUS row with a database-generated GUID (newid without dashes) and, when
     * limit is true, a CUST_LIMIT row for the same campaign and customer holding date and data.
     * Those rows feed the LIM and LIMDATE subqueries: getProductCusts and the default activity
     * shape exclude a customer with any such row, while B1 and B3 count only rows whose DATA
     * equals their month.
     */
    public void addCustBonus(String mgmType, String mgmid, String custId, String ptype, int cnt, String date, String data, String kind, String move, String seq, int type, boolean limit) throws SQLException {
		_logger.info(String.format("給點 %s %s %d %b", custId, kind, cnt, limit));
        PreparedStatement pstmtQuery = null;
    	
        pstmtQuery = _connectionBatch.prepareStatement("INSERT INTO CUST_BONUS (GUID,MGM_TYPE,MGM_GUID,CUSTID,PTYPE,CNT,DATE,KIND,MOVE,SEQ,TYPE) VALUES(replace(newid(), '-',''),?,?,?,?,?,?,?,?,?,?) ");
        pstmtQuery.setString(1, mgmType);
        pstmtQuery.setString(2, mgmid);
        pstmtQuery.setString(3, custId);
        pstmtQuery.setString(4, ptype);
        pstmtQuery.setInt(5, cnt);
        pstmtQuery.setString(6, date);
        pstmtQuery.setString(7, kind);
        pstmtQuery.setString(8, move);
        pstmtQuery.setString(9, seq);
        pstmtQuery.setInt(10, type);
        pstmtQuery.executeUpdate();
     
        // The two inserts are separate statements; whether they commit together depends on the
        // connection's auto-commit setting, which this class never changes.
        if (limit) {
        	//寫入已領取表
            pstmtQuery = _connectionBatch.prepareStatement("INSERT INTO CUST_LIMIT (GUID,MGM_GUID,CUSTID,DATE,DATA) VALUES(replace(newid(), '-',''),?,?,?,?) ");
            pstmtQuery.setString(1, mgmid);
            pstmtQuery.setString(2, custId);
            pstmtQuery.setString(3, date);
            pstmtQuery.setString(4, data);
            pstmtQuery.executeUpdate();
        }
        
		_logger.info("BonusCaculater.addCustBonus()");
    }
}
