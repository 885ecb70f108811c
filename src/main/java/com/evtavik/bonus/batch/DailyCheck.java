/*
 * Runs one named daily batch check for a given date and records whether it passed. main opens
 * three database connections into static fields, builds the run date, and calls process. process
 * fills the shared _fileDates array through getDates before any check reads it. It then runs the
 * check chosen by the DailyList code, sends an alert for anything missing, and appends a 0 or 99
 * status entry to that date's DAILY_LOG JSON row.
 */
package com.evtavik.bonus.batch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.eum.DownloadList;
import com.evtavik.bonus.eum.TwoTransfer;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.Daily;
import com.evtavik.bonus.util.DailyLog;
import com.evtavik.bonus.util.FileUtil;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.TransferLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class DailyCheck {
	
	/**
	 * Shared by every static method; the class keeps no per-call state besides these static
	 * fields.
	 */
	static Logger _logger = Logger.getLogger(DailyCheck.class);

	/**
	 * The three connections are opened in main (DataAccess indices 2, 1 and 3) and must be set
	 * before process runs. Bonus serves getRunMgmResult, Batch serves the BN_LOG, TR_LOG and
	 * DAILY_LOG tables, and Ods serves the business-day lookup.
	 */
	static Connection _connectionBonus = null;
	static Connection _connectionBatch = null;
	static Connection _connectionOds = null;
	
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	
	/**
	 * Filled by getDates: [0] "Y"/"N" flag, [1] input date, [2] the day before, [3] last business
	 * day, [4] two days before, and [5] Calendar.DAY_OF_WEEK as text. All dates are yyyyMMdd.
	 */
	static String[] _fileDates = null;

	/// <summary>
	/// 確認流程
	/// </summary>
	public static void process(Calendar cal, String input_na) throws SQLException, Exception {
		boolean success = false;
		DailyList daily = DailyList.getDaily(input_na);
		// An unknown code logs, alerts and returns before getDates, so nothing is written to
		// DAILY_LOG for it.
		if (daily == null) {
			_logger.error(String.format("DailyCheck Warning:請確認傳入參數： %s", input_na));
			_iTMessageSend.send("DailyCheck.process", String.format("DailyCheck Warning:請確認傳入參數： %s", input_na));
			return;
		}
		// Must run first, because every check below reads _fileDates. It also moves the caller's
		// Calendar back.
		getDates(cal);
		String today = _fileDates[1];
		switch(daily) {
			case DL:
				success = isDownloadOk();
				break;
			case TR:
				success = confirmTransfer();
				break;
			case TR2:
				success = secondaryTransfer();
				break;
			case GB:
				success = bonusConfirm();
				break;
			case MB:
				success = moveConfirm(today);
				break;
		}
		// The status is 0 on success and 99 on failure. The entry is stored under the input date,
		// not the current date.
		saveDailyLog(today, new Daily(input_na, success ? 0 : 99, new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(new Timestamp(System.currentTimeMillis()))));
	}
	
	/// <summary>
	/// DL: 確認H、D檔ftp搬移Ok
	/// </summary>
	private static boolean isDownloadOk() throws SQLException, IOException {
		String date = _fileDates[1];
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so this gives 0 to 6. For example, Friday
		// 20200724 gives 6 - 1 = 5.
		int dayOfWeek = Integer.parseInt(_fileDates[5]) - 1;
		_logger.info(String.format("DailyCheck.isDownloadOk: date=%s", date));
		_logger.info(String.format("DailyCheck.isDownloadOk: dayWeek=%d", dayOfWeek));
		boolean bizDay = "Y".equals(_fileDates[0]);
		_logger.info(String.format("DailyCheck.isDownloadOk: Yesterday is BizDay=%b", bizDay));
		String downloadPath = _configValue.getFtpDownloadPath();

		// Each list holds the download names expected for that weekday. Every matching file found
		// below is removed, so whatever remains is missing.
		List<String> listH = DownloadList.getListByWeekDay(dayOfWeek, bizDay);
		List<String> listD = DownloadList.getListByWeekDay(dayOfWeek, bizDay);

		// If the download directory is absent, no file is matched and every expected name is
		// reported missing.
		if (Files.exists(Paths.get(downloadPath))) {
			FileUtil fileUtil = new FileUtil();
			List<String> ftpList = listFilesUsingFileWalk(downloadPath, 1);
			ftpList.forEach(f -> {
				DownloadList downInfo = DownloadList.getDownload(DownloadList.searchFileName(f));
				String ext = fileUtil.getExtension(f);
				// The date in the name is taken from the eight characters ending two before the
				// end. For "ABC20200724.H" (length 13), substring(3, 11) gives "20200724". That
				// value is compared with the _fileDates slot selected by downInfo.getDate(). The
				// substring is evaluated only after the null and membership tests succeed.
				if (downInfo != null && listH.contains(downInfo.getName()) && _fileDates[downInfo.getDate()].equals(f.substring(f.length() - 10, f.length() -2)) && "H".equals(ext)) {
					listH.remove(downInfo.getName());
				} else if (downInfo != null && listD.contains(downInfo.getName()) && _fileDates[downInfo.getDate()].equals(f.substring(f.length() - 10, f.length() -2)) && "D".equals(ext)) {
					listD.remove(downInfo.getName());
				}
			});
		}
		// Success requires both lists to be emptied. Otherwise each non-empty list is logged, and
		// one combined alert is sent.
		if (listH.size() == 0 && listD.size() == 0) {
			_logger.info("DailyCheck.isDownloadOk: OK");
			return true;
		}
		
		var message = "DailyCheck.isDownloadOk: \n";
		if (listH.size() > 0) {
			message += String.format("H檔缺少: %s \n", listH);
			_logger.error(String.format("DailyCheck.isDownloadOk: H File Lack %s", listH));
		}
		if (listD.size() > 0) {
			message += String.format("D檔缺少: %s ", listD);
			_logger.error(String.format("DailyCheck.isDownloadOk: D File Lack %s", listD));
		}
		_iTMessageSend.send("DailyCheck.isDownloadOk", message);
		return false;
	}

	/**
	 * With depth 1 the walk sees only the directory itself and its direct entries. The directory
	 * entries are filtered out, leaving bare file names with no path.
	 */
	private static List<String> listFilesUsingFileWalk(String dir, int depth) throws IOException {
		var stream = Files.walk(Paths.get(dir), depth);
		try {
			return stream
				.filter(file -> !Files.isDirectory(file))
				.map(Path::getFileName)
				.map(Path::toString)
				.collect(Collectors.toList());
		} finally {
			// A stream from Files.walk holds open directory handles, so it is closed even if
			// collecting fails.
			stream.close();
		}
	}

	/// <summary>
	/// TR: 確認今日轉檔已完成
	/// </summary>
	private static boolean confirmTransfer() throws SQLException {
		String date = _fileDates[1];
		int dayOfWeek = Integer.parseInt(_fileDates[5]) - 1;
		_logger.info(String.format("DailyCheck.confirmTransfer: Today=%s", date));
		_logger.info(String.format("DailyCheck.confirmTransfer: DayOfWeek=%d", dayOfWeek));
		boolean bizDay = "Y".equals(_fileDates[0]);
		_logger.info(String.format("DailyCheck.confirmTransfer: Yesterday is BizDay=%b", bizDay));

		// The expected list comes from the same weekday/business-day table as the download check.
		// Each transfer name recorded in TR_LOG for today is crossed off.
		List<String> missingList = DownloadList.getListByWeekDay(dayOfWeek, bizDay);
		TransferLog transferLog = getTransferLog(date);
		// Names in the log that are not in the list are ignored, so extra transfers never cause a
		// failure.
		transferLog.getTransfers().forEach(t -> {
			missingList.remove(t.Name);
		});
		if (missingList.size() == 0) {
			_logger.info("DailyCheck.confirmTransfer: OK");
			return true;
		}
		var message = "DailyCheck.confirmTransfer: \n";
		message += String.format("轉檔未完成: %s ", missingList);
		_logger.error(String.format("DailyCheck.confirmTransfer: %s", message));
		_iTMessageSend.send("DailyCheck.confirmTransfer", message);
		return false;
}

	/// <summary>
	/// TR2: 確認二次轉檔已完成
	/// </summary>
	private static boolean secondaryTransfer() throws SQLException {
		String date = _fileDates[1];
		int dayOfWeek = Integer.parseInt(_fileDates[5]) - 1;
		_logger.info(String.format("DailyCheck.secondaryTransfer: Today=%s", date));
		_logger.info(String.format("DailyCheck.secondaryTransfer: dayWeek=%d", dayOfWeek));
		boolean bizDay = "Y".equals(_fileDates[0]);
		_logger.info(String.format("DailyCheck.secondaryTransfer: Yesterday is BizDay=%b", bizDay));

		// Same algorithm as confirmTransfer, but the expected names come from the TwoTransfer
		// table. The same TR_LOG entry is checked against them.
		List<String> missingList = TwoTransfer.getListByWeekDay(dayOfWeek, bizDay);
		_logger.info(String.format("DailyCheck.secondaryTransfer: 2TFR List=%s", missingList));
		TransferLog transferLog = getTransferLog(date);
		transferLog.getTransfers().forEach(t -> {
			missingList.remove(t.Name);
		});		
		if (missingList.size() == 0) {
			_logger.info("DailyCheck.secondaryTransfer: OK");
			return true;
		}
		var message = "DailyCheck.secondaryTransfer: \n";
		message += String.format("二次轉檔未完成: %s ", missingList);
		_logger.error(String.format("DailyCheck.secondaryTransfer: %s", message));
		_iTMessageSend.send("DailyCheck.secondaryTransfer", message);
		return false;
	}

	/// <summary>
	/// GB: 確認給點已完成
	/// </summary>
	private static boolean bonusConfirm() throws SQLException {
		List<String> missingList = new ArrayList<String>();
		String today = _fileDates[1];
		// The first six characters give the month, for example "20200724" gives "202007".
		String month = today.substring(0, 6);
		_logger.info(String.format("DailyCheck.bonusConfirm: today=%s", today));
		_logger.info(String.format("DailyCheck.bonusConfirm: month=%s", month));

		// Only the bonus types that actually ran for today's date are checked. An empty result
		// means the check passes.
		List<String> mgmList = getRunMgmResult(today);
		_logger.info(String.format("DailyCheck.bonusConfirm: bonusMgm=%s", mgmList));

		for (String mgm : mgmList) {
			// B1 and B3 are logged in BN_LOG under the month key (for example "202007"). Every
			// other type is logged under the full date.
			boolean confirm = checkBnlog(mgm, ("B1".equals(mgm) || "B3".equals(mgm)) ? month : today);
			if (!confirm) {
				missingList.add(mgm);
			}
		}
		if (missingList.size() == 0) {
			_logger.info("DailyCheck.bonusConfirm: OK");
			return true;
		}
		var message = "DailyCheck.bonusConfirm: \n";
		message += String.format("給點未完成: %s ", missingList);
		_logger.error(String.format("DailyCheck.bonusConfirm: %s", message));
		_iTMessageSend.send("DailyCheck.bonusConfirm", message);
		return false;
	}

	/// <summary>
	/// MB: 確認點數移轉已完成
	/// </summary>
	private static boolean moveConfirm(String date) throws SQLException {
		_logger.info(String.format("DailyCheck.moveConfirm: date=%s", date));

		// Point transfer completion is recorded in BN_LOG with type "S" under the input date.
		boolean confirm = checkBnlog("S", date);
		if (!confirm) {
			_logger.error("DailyCheck.moveConfirm: unfinished.");
			_iTMessageSend.send("DailyCheck.bonusConfirm", "點數移轉未完成");
			return false;
		}
		_logger.info("DailyCheck.moveConfirm: OK");		
		return true;
	}

	/// <summary>
	/// 取得今天有執行給點的項目
	/// </summary>
	private static List<String> getRunMgmResult(String today) throws SQLException {
		// Characters 6 to 8 give the day of the month as two digits, for example "20200724" gives
		// "24". This is matched against GIVEPOINTS_DAY for B1 and B3.
		String day = today.substring(6, 8);
		_logger.info(String.format("DailyCheck.getRunMgmResult: day=%s", day));
		List<String> list = new ArrayList<String>();
		String sql = "";
		// A single row of five counts is returned. convert style 112 renders dates as yyyymmdd, so
		// the comparisons are string comparisons against today. A and the B1/B3 counts require
		// today to be after STR_DATE and no later than the day after END_DATE. B and C require
		// today to be exactly the day after END_DATE.
		sql += "select (select count(*) ";
		sql += "          from BONUS_MGM_A m ";
		sql += "               join BNK_TRANS t on m.TRNID=t.GUID  ";
		sql += "			     join SYS_PARAM p on m.TRNTM=p.PARAM_ID ";
		sql += "		   where ? > convert(varchar, m.STR_DATE, 112) ";
		sql += "		         and ? <= convert(varchar, dateadd(day, 1, m.END_DATE), 112)) as A, "; 
		sql += "       (select count(*) ";
		sql += "	        from BONUS_MGM_B m ";
		sql += "		         join MRTING t on m.MRTID = t.GUID ";
		sql += "		   where ? = convert(varchar, dateadd(day, 1, m.END_DATE), 112) ";
		sql += "		         and t.ACT_ID NOT IN ('B1', 'B3')) as B, ";
		sql += "	   (select count(*) ";
		sql += "	      from BONUS_MGM_B m";
		sql += "		       join MRTING t on m.MRTID = t.GUID ";
		sql += "		 where t.ACT_ID = 'B1' ";
		sql += "		       and ? > convert(varchar, m.STR_DATE, 112) ";
		sql += "			   and ? <= convert(varchar, dateadd(day, 1, m.END_DATE), 112) ";
		sql += "			   and m.GIVEPOINTS_DAY = ?) as B1, ";
		sql += "	   (select count(*) ";
		sql += "	      from BONUS_MGM_B m ";
		sql += "		       join MRTING t on m.MRTID = t.GUID ";
		sql += "	     where t.ACT_ID = 'B3' ";
		sql += "		       and ? > convert(varchar, m.STR_DATE, 112) ";
		sql += "			   and ? <= convert(varchar, dateadd(day, 1, m.END_DATE), 112) ";
		sql += "			   and m.GIVEPOINTS_DAY = ?) as B3,";
		sql += "	   (select count(*) ";
		sql += "	      from BONUS_MGM_C m ";
		sql += "		 where ? = convert(varchar, dateadd(day, 1, m.END_DATE), 112)) as C ";

		// The ten placeholders are filled in the order they appear in the SQL text. Reordering a
		// subquery means renumbering these setters.
		PreparedStatement pstmt = _connectionBonus.prepareStatement(sql);
		pstmt.setString(1, today); // for A
		pstmt.setString(2, today); // for A
		pstmt.setString(3, today); // for B
		pstmt.setString(4, today); // for B1
		pstmt.setString(5, today); // for B1
		pstmt.setString(6, day); // for B1
		pstmt.setString(7, today); // for B3
		pstmt.setString(8, today); // for B3
		pstmt.setString(9, day); // for B3
		pstmt.setString(10, today); // for C
		ResultSet rset = pstmt.executeQuery();

		// Each count above zero adds its label, so the list order is always A, B, B1, B3, C.
		if (rset != null && rset.next()) {
			if (rset.getInt("A") > 0) {
				list.add("A");
			}
			if (rset.getInt("B") > 0) {
				list.add("B");
			}
			if (rset.getInt("B1") > 0) {
				list.add("B1");
			}
			if (rset.getInt("B3") > 0) {
				list.add("B3");
			}
			if (rset.getInt("C") > 0) {
				list.add("C");
			}
		}
		rset.close();
		pstmt.close();
		return list;
	}
	/**
	 * Returns true when at least one BN_LOG row exists for that date and type. How many rows exist
	 * does not matter.
	 */
	private static boolean checkBnlog(String type, String date) throws SQLException {
		int c = 0;
		PreparedStatement pstmtQuery = _connectionBatch.prepareStatement("SELECT COUNT(*) AS CNT FROM BN_LOG WHERE DATE=? AND TYPE=?");
		pstmtQuery.setString(1, date);
		pstmtQuery.setString(2, type);
		ResultSet rset = pstmtQuery.executeQuery();
		if (rset != null && rset.next()) {
			c = rset.getInt("CNT");
		}
		rset.close();
		pstmtQuery.close();
		if (c > 0) {
			return true;
		}
		return false;
	}

	/**
	 * When TR_LOG has no row for the date, the freshly built TransferLog(date) is returned instead
	 * of a parsed one. Only the first row's CONTENT is read.
	 */
	private static TransferLog getTransferLog(String date) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlStr = "";
		TransferLog transferLog = new TransferLog(date);

		sqlStr = "SELECT CONTENT FROM TR_LOG WHERE DATE = ? ";
		pstmt = _connectionBatch.prepareStatement(sqlStr);
		pstmt.setString(1, date);
		rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			// CONTENT is expected to be a JSON object. Gson maps it onto TransferLog, replacing
			// the placeholder object.
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			transferLog = gson.fromJson(object, TransferLog.class);
		}
		rset.close();
		pstmt.close();
		return transferLog;
	}

	/// <summary>
	/// 取得執行日期：所有日期都是String ex:"20200724"
	/// </summary>
	private static void getDates(Calendar cal) throws SQLException {
		_fileDates = new String[6];

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		_fileDates[1] = dateFormat.format(cal.getTime()); // 輸入日
		_fileDates[5] = String.valueOf(cal.get(Calendar.DAY_OF_WEEK)); // 星期
		
		// This mutates the Calendar passed in, so the caller's date ends up one or two days
		// earlier.
		cal.add(Calendar.DATE, -1);
		_fileDates[2] = dateFormat.format(cal.getTime()); // 輸入日前一天

		// The business-day calendar row for the input date supplies the last business day before
		// it.
		PreparedStatement pstmt = _connectionOds.prepareStatement("SELECT LST_BZ_DT, BZ_FLAG FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ? ");
		pstmt.setString(1, _fileDates[1]);
		ResultSet rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			_fileDates[3] = dateFormat.format(new Date(rset.getDate("LST_BZ_DT").getTime())); // 上個營業日
			// "Y" means the previous calendar day was itself the last business day. For example,
			// for input 20200727 (a Monday), the previous day is 20200726. If the table gives
			// 20200724 as the last business day, the flag is "N".
			_fileDates[0] = _fileDates[2].equals(_fileDates[3]) ? "Y" : "N";
			rset.close();
			pstmt.close();

			cal.add(Calendar.DATE, -1);
			_fileDates[4] = dateFormat.format(cal.getTime()); // 輸入日前兩天
		} else {
			// Without a calendar row, every check lacks its business-day flag, so the run aborts
			// with an SQLException. main then exits with code 3.
			throw new SQLException(String.format("STG_D_ETLBZD.CAL_DT_CHAR=%s Not Found.", _fileDates[1]));
		}
	}
		
	/**
	 * Returns null when the date has no DAILY_LOG row. saveDailyLog relies on that null to choose
	 * INSERT over UPDATE.
	 */
	private static DailyLog getDailyLog(String date) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlStr = "";
		DailyLog dailyLog = null;

		sqlStr = "SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ";
		pstmt = _connectionBatch.prepareStatement(sqlStr);
		pstmt.setString(1, date);
		rset = pstmt.executeQuery();

		if (rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			dailyLog = gson.fromJson(object, DailyLog.class);
		}

		rset.close();
		pstmt.close();
		return dailyLog;
	}

	/**
	 * Read-modify-write: the whole JSON document for the date is loaded, one Daily entry is
	 * appended, and the full document is written back.
	 */
	private static void saveDailyLog(String date, Daily daily) throws SQLException {
		PreparedStatement pstmtUpdate = null;
		String sqlStr = "";
		DailyLog dailyLog = getDailyLog(date);
		if (dailyLog == null) {
			dailyLog = new DailyLog(date);
			sqlStr = "INSERT INTO DAILY_LOG (CONTENT, DATE) VALUES(?,?)";
		} else {
			sqlStr = "UPDATE DAILY_LOG SET CONTENT = ? WHERE DATE = ?";
		}

		dailyLog.addDaily(daily);

		// Both statements take CONTENT first and DATE second, so the same two setters serve INSERT
		// and UPDATE.
		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		pstmtUpdate.setString(1, new Gson().toJson(dailyLog));
		// The key comes from the log object. That is the date passed in for a new log, or the
		// stored Date field for an existing one.
		pstmtUpdate.setString(2, dailyLog.Date);

		pstmtUpdate.executeUpdate();
		pstmtUpdate.close();

		_logger.info("DailyCheck.saveDailyLog()");
	}
	
	public static void main(String[] args) {

		var input_name = "";

		try {
			Timestamp date = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String today = DateFormat.format(date);
			_logger.info(String.format("DailyCheck Start %s", today));

			/// 取得連線
			DataAccess dataAccess = new DataAccess();
			// The connection indices are fixed: 1 is the batch database, 2 the bonus database and
			// 3 the ODS source, matching the fields' uses above.
			_connectionBatch = dataAccess.getDBConnection(1);
			_connectionBonus = dataAccess.getDBConnection(2);
			_connectionOds = dataAccess.getDBConnection(3);

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// args[0] is the check code; without it the empty name fails the DailyList lookup.
			// args[1], when given, replaces the current time with midnight of that yyyyMMdd date.
			if (args.length > 0) {
				input_name = args[0];
			}
			if (args.length > 1) {
				_logger.info(String.format("DailyCheck input_date： %s", args[1]));
				cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(args[1]));
			}
			
			_logger.info(String.format("DailyCheck input_name： %s", input_name));

			/// 確認流程
			process(cal, input_name);
			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("DailyCheck End %s", today));
		} catch (SQLException err) {
			_logger.error(err.toString(), err); 
			err.printStackTrace();
			_iTMessageSend.send("CustDataUpdate", String.format("SQLException - %s", err.getMessage()));
			System.exit(3);
		} catch (Exception err) {
			_logger.error(err.toString(), err); 
			err.printStackTrace();
			_iTMessageSend.send("CustDataUpdate", String.format("Exception - %s", err.getMessage()));
			System.exit(1);
		} finally {
			// Each connection is closed only if it was opened and is still open, then cleared.
			try {
				if (_connectionBatch != null && !_connectionBatch.isClosed()) {
					_connectionBatch.close();
					_connectionBatch = null;
				}
				if (_connectionBonus != null && !_connectionBonus.isClosed()) {
					_connectionBonus.close();
					_connectionBonus = null;
				}
				if (_connectionOds != null && !_connectionOds.isClosed()) {
					_connectionOds.close();
					_connectionOds = null;
				}
			} catch (SQLException err) {
				_logger.error(err.toString(), err); 
				err.printStackTrace();
				_iTMessageSend.send("CustDataUpdate", String.format("SQLException - %s", err.getMessage()));
			}
		}
		// Reached after normal completion, giving exit code 0.
		System.exit(0);
	}
}
