/*
 * Loads the day's downloaded header and data file pairs into database tables. main opens three
 * connections and reads the folder paths. process fills _fileDates from the calendar table and
 * gates the run on DAILY_LOG values. transfer walks the download folder in reverse name order, and
 * parseFile picks a loader by file name once _tb.Check returns 0. Each loader streams lines from
 * the shared _tb.DataIterator, validates fixed-width byte fields or split fields, and batches
 * inserts on _connectionBatch with periodic commits; after a successful load the run is appended
 * to the JSON in TR_LOG and the files are archived. All state is static, so files are processed
 * one at a time, and getDates must run before any loader that reads _fileDates.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.eum.DownloadList;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.DailyLog;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.StringUtil;
import com.evtavik.bonus.util.Transfer;
import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.TransferLog;
import com.evtavik.bonus.util.Validate;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.log4j.Logger;

/*
 * Loads fixed-width and delimited data files into database tables in batches.
 */
public class FileTransfer {

	/**
	 * Shared static state: every loader reads lines from _tb.DataIterator and writes through
	 * _connectionBatch. Both must be set before any loader runs, and loaders must not run at the
	 * same time.
	 */
	// Logger Class 정의
	static Logger _logger = Logger.getLogger(FileTransfer.class);
	// SQL Connection
	static Connection _connectionBonus = null;
	/**
	 * The connection behind every loader, every Remove helper and the TR_LOG and DAILY_LOG reads
	 * and writes; main opens it as connection 1. Loaders switch it to manual commit and leave it
	 * that way, which is why parseFile's finally block checks getAutoCommit and rolls back what a
	 * failed load left pending.
	 */
	static Connection _connectionBatch = null; //用于批量操作
	/**
	 * Read only by getDates, for the business-day lookup in the calendar table; main opens it as
	 * connection 3 and closes it in its finally block.
	 */
	static Connection _connectionOds = null;
	// 설정 값
	static ConfigValue _configValue = new ConfigValue();
	// Message Send Class 정의
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	/**
	 * Replaced by parseFile for each file before any loader runs. Loaders read DataIterator,
	 * DataSize, charsetNameD and Status from it, and bytesOf uses its charset, so bytesOf and the
	 * loaders must not be called before parseFile has set and loaded it.
	 */
	static TransferBase _tb;//目前文件数据处理
	static ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);
	// FTP Download & Transfer Path, 조회일자 확인
	static String _downloadPath = "C:/skb/downloaded";
	/**
	 * These defaults hold only until main runs; main overwrites both with the configured paths
	 * before process is called. MoveToTransfered builds date subfolders under _transferPath and
	 * reads and deletes files directly in _downloadPath.
	 */
	static String _transferPath = "C:/skb/transfered";

	/**
	 * Download names expected for this run, set by process from the weekday and the business-day
	 * flag. transfer skips any header file whose matched download name is not in this list.
	 */
	static List<String> _downloadList;
	/**
	 * Four yyyyMMdd-or-flag slots filled by getDates. transfer indexes it with
	 * DownloadList.getDate() to choose which date a file name must carry, CRMTR1 receives slot 3
	 * and SKCBFIP000 compares expiry dates with slot 1, so getDates must have run before any of
	 * these.
	 */
	static String[] _fileDates = null;
	/**
	 * Ordered list of sign-marker characters. The index of a character, 0 to 9, is the digit it
	 * stands for.
	 */
	//음의 표시자
	static List<String> _negNumCode = null;
	/**
	 * Names loaded successfully in this run, appended by transfer after archiving. parseFile
	 * passes !contains(name) as the clear-first flag to CFMASTER, TIMASTER and SAMASTER, so only
	 * the first file of such a name in a run empties the table and later ones append to it.
	 */
	static List<String> _completedFile = null;

	/**
	 * Runs one batch day: fills _fileDates, chooses the expected downloads, resets the per-run
	 * lists and loads files only when both DAILY_LOG checks pass. A missing calendar row makes
	 * getDates throw, and that exception leaves here to main, which alerts and exits with code 3.
	 */
	public static void process(Calendar cal) throws SQLException, Exception {

		// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives 0
		// to 6 with Sunday as 0; a Wednesday, for example, gives 4 - 1 = 3, which is the weekday
		// value DownloadList.getListByWeekDay receives.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday=1
		// getDates moves cal back by one day as a side effect, so after this call cal no longer
		// holds the run date; the run date is taken from _fileDates[1] instead.
		getDates(cal);
		String today = _fileDates[1];
		String yesterday = _fileDates[2];
		String lastBzday = _fileDates[3];
		// The flag is Y only when the day before the run date equals the last business day in the
		// calendar table, so together with the weekday it lets DownloadList pick a different file
		// list after non-business days.
		boolean bizDay = "Y".equals(_fileDates[0]);

		_logger.info(String.format("FileTransfer.process Date %s", today));
		_logger.info(String.format("FileTransfer.process Yesterday %s", yesterday));
		_logger.info(String.format("FileTransfer.process LastBzDay %s", lastBzday));
		_logger.info(String.format("FileTransfer.process DayOfWeek %d", dayOfWeek));
		_logger.info(String.format("FileTransfer.process Yesterday is BizDay %b", bizDay));

		_downloadList = DownloadList.getListByWeekDay(dayOfWeek, bizDay);
		// The list is rebuilt on every run; a character's index is the digit it stands for, so "r"
		// at index 2 marks a negative amount whose last digit is 2. Loaders call indexOf on it and
		// treat -1 as no sign.
		_negNumCode = Stream.of("p", "q", "r", "s", "t", "u", "v", "w", "x", "y").collect(Collectors.toList());
		_completedFile = new ArrayList<String>();

		// Both checks read the JSON stored in DAILY_LOG. dayCheck looks at yesterday and needs
		// five values at 0, isDownloadOk looks at the run date and needs one value at 0; a missing
		// row fails either check. If either fails no file is loaded and one alert is sent.
		if (dayCheck(yesterday) && isDownloadOk(today)) {
			transfer(today);
		} else {
			_logger.error("FileTransfer.process: dayCheck or isDownloadOk unfinished...");
			_iTMessageSend.send("FileTransfer.process", " dayCheck or isDownloadOk unfinished...");
		}
	}

	/**
	 * Loads every header file in the download folder that names an expected download and carries
	 * the date that download expects, then records the load in TR_LOG and archives the pair. A
	 * failed parse leaves both files in the download folder and writes no log entry, so a later
	 * run can pick them up again.
	 */
	private static void transfer(String date) throws SQLException, Exception {

		String startTime = "";
		String finishTime = "";
		SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyyMMdd");
		// Depth 1 lists only files directly inside the download folder, and only bare file names
		// are returned, so parseFile and MoveToTransfered rebuild full paths by prefixing
		// _downloadPath.
		List<String> files = listFilesUsingFileWalk(_downloadPath, 1);
		DownloadList download;

		for (String file : files) {
			// Only the header file starts a load; the matching data file is derived from its name
			// later in parseFile, so data files and any other files in the folder are skipped
			// here.
			if (!file.toUpperCase().endsWith(".H"))
				continue;

			// searchFileName maps a file name to a download key and getDownload returns its entry,
			// or null for an unrecognised name; unknown files and files not expected for this
			// weekday are both skipped without any log line.
			download = DownloadList.getDownload(DownloadList.searchFileName(file));
			if (download == null || !_downloadList.contains(download.getName()))
				continue;

			// The eight characters just before the two-character ".H" suffix must equal the
			// _fileDates slot this download uses; for a name ending in 12345678.H,
			// substring(length - 10, length - 2) gives "12345678". Files carrying another date are
			// skipped silently.
			if (!_fileDates[download.getDate()].equals(file.substring(file.length() - 10, file.length() - 2)))
				continue;

			_logger.info(String.format("FileTransfer.transfer: parse file= %s", file));
			Timestamp time = new Timestamp(System.currentTimeMillis());
			// The format is replaced here so the start and finish stamps carry the time of day as
			// well as the date; the earlier yyyyMMdd format object is never used for output.
			logTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			startTime = logTimeFormat.format(time);

			// parseFile returns true only when a loader ran to its end. The run date passed as
			// date, not the date in the file name, keys the TR_LOG row and names the archive
			// folder.
			if (parseFile(file, download.getName(), date)) {
				time = new Timestamp(System.currentTimeMillis());
				finishTime = logTimeFormat.format(time);

				// The stored log for the run date is read back first so that this transfer is
				// appended to those already recorded earlier on the same day, rather than
				// replacing them.
				TransferLog transferLog = getTransferLog(date);
				transferLog.addTransfer(new Transfer(download.getName(), startTime, finishTime));
				// SaveTransferLog chooses between insert and update by the number of transfers in
				// the log, so it must be called after addTransfer: a list of one means no row
				// existed yet for this date.
				SaveTransferLog(transferLog);
				MoveToTransfered(date, file);
				// Recorded only after the log and the archive step, so a later file of the same
				// download name in this run sees it and, for the loaders that take a clear-first
				// flag, appends instead of emptying the table.
				_completedFile.add(download.getName());
			}
		}
	}

	/**
	 * Checks that both files exist, loads them into a fresh TransferBase and runs the loader
	 * chosen by fn when _tb.Check returns 0 for the two values given in that case. It returns the
	 * loader's result and returns false for an unknown name, a non-zero Check, or any exception,
	 * alerting for the last two. The finally block closes the data iterator and rolls back
	 * uncommitted work on both connections on every exit.
	 */
	private static boolean parseFile(String file, String fn, String date) {

		Path headerPath = Paths.get(String.format("%s/%s", _downloadPath, file));
		// The data file shares the header's name with ".D" in place of ".H", so both files must
		// sit side by side in the download folder.
		Path dataPath = Paths.get(String.format("%s/%s", _downloadPath, file.replace(".H", ".D")));

		if (!Files.exists(dataPath) || !Files.exists(headerPath)) {
			// Status 4 maps to "Data File Not Exist" in sendErrorMessage; the same message is sent
			// whichever of the two files is missing.
			sendErrorMessage(fn, 4);
			return false;
		}

		_tb = new TransferBase();
		// Load must run before Check and before any loader, because the loaders read DataIterator,
		// DataSize and charsetNameD from _tb and bytesOf takes its charset from there.
		_tb.Load(headerPath, dataPath);

		try {
			switch (fn) {
			case "ATRECORD":
				// In each case the loader runs only when Check returns 0 for the pair of values
				// given; the int passed to the loader is the required byte length for fixed-width
				// files or the required field count for split files, and lines that do not match
				// it are logged and skipped.
				if (_tb.Check(80, 9) == 0)
					return ATRECORD(49);
				break;
			case "ATALAPL":
				if (_tb.Check(80, 9) == 0)
					return ATALAPL(13);
				// falls through
			case "AGAPL":
				if (_tb.Check(80, 9) == 0)
					return AGAPL(25);
				break;
			case "SKCBDPT":
				if (_tb.Check(59, 11) == 0)
					return SKCBDPT(date, 135);
				break;
			case "ATMASTER":
				if (_tb.Check(80, 9) == 0)
					return ATMASTER(37);
				break;
			case "CFMASTER":
				if (_tb.Check(80, 9) == 0)
					return CFMASTER(15, !_completedFile.contains(fn));
				break;
			case "ATCSTELE":
				if (_tb.Check(80, 9) == 0)
					return ATCSTELE(27);
				break;
			case "SKCBFIP000":
				if (_tb.Check(58, 11) == 0)
					return SKCBFIP000(108);
				break;
			case "TIMASTE":
				if (_tb.Check(80, 9) == 0)
					return TIMASTER(108, !_completedFile.contains(fn));
				break;
			case "TICUSTER":
				if (_tb.Check(80, 9) == 0)
					return TICUSTER(90);
				break;
			case "SKCBSVC":
				if (_tb.Check(59, 11) == 0)
					return SKCBSVC(59);
				break;
			case "SKCBPUDT":
				if (_tb.Check(59, 11) == 0)
					return SKCBPUDT(107);
				break;
			case "SKCBPTCC":
				if (_tb.Check(59, 11) == 0)
					return SKCBPTCC(128);
				break;
			case "SKCBCUST":
				// The SKCBCUST file goes to the CUST loader, the only one that writes to both
				// _connectionBatch and _connectionBonus, which is why the finally block below
				// rolls back both connections.
				if (_tb.Check(59, 11) == 0)
					return CUST(213);
				break;
			case "SFA_BA":
				if (_tb.Check(58, 11) == 0)
					return BRANCH(date, fn, 10);
				break;
			case "UT0343_M":
				if (_tb.Check(59, 11) == 0)
					return UT0343_M(60);
				break;
			case "BRSP_BA":
				if (_tb.Check(58, 11) == 0)
					return BRANCH(date, fn, 10);
				break;
			case "SKCBTRSI":
				if (_tb.Check(59, 11) == 0)
					return SKCBTRSI(date, 124);
				break;
			case "SKCBPTSI":
				if (_tb.Check(59, 11) == 0)
					return SKCBPTSI(110);
				break;
			case "SKCBPRCC":
				if (_tb.Check(59, 11) == 0)
					return SKCBPRCC(date, 130);
				break;
			case "BRSP":
				if (_tb.Check(58, 11) == 0)
					return USER(date, fn, 84);
				break;
			case "ACCBR":
				if (_tb.Check(58, 11) == 0)
					return ACCBR(15);
				break;
			case "SFA":
				if (_tb.Check(58, 11) == 0)
					return USER(date, fn, 84);
				break;
			case "QATXNREC":
				if (_tb.Check(80, 9) == 0)
					return QATXNREC(date, 8);
				break;
			case "QAMASTER":
				if (_tb.Check(80, 9) == 0)
					return QAMASTER(5);
				break;
			case "SKCBAUM":
				if (_tb.Check(58, 11) == 0)
					return AUM(27);
				break;
			case "SKCBHAND":
				if (_tb.Check(58, 11) == 0)
					return FEE(27);
				break;
			case "NBLIN":
				if (_tb.Check(56, 11) == 0)
					return NBLIN(date, 25);
				break;
			case "CRMTR1":
				if (_tb.Check(80, 9) == 0)
					return CRMTR1(date, _fileDates[3], 36);
				break;
			case "CRMFUS":
				if (_tb.Check(80, 9) == 0)
					return CRMFUS(49);
				break;
			case "CRMBDS":
				if (_tb.Check(80, 9) == 0)
					return CRMBDS(35);
				break;
			case "CRMAC1":
				if (_tb.Check(80, 9) == 0)
					return CRMAC1(30);
				break;
			case "CZRATE":
				if (_tb.Check(80, 9) == 0)
					return CZRATE(18);
				break;
			case "FTTXR":
				if (_tb.Check(80, 9) == 0)
					return FTTXR(date, 81);
				// falls through
			case "TITXNREC":
				if (_tb.Check(80, 9) == 0)
					return TITXNREC(date, 6);
				// falls through
			case "SATXNREC":
				if (_tb.Check(80, 9) == 0)
					return SATXNREC(date, 8);
				break;
			case "FTMST":
				if (_tb.Check(80, 9) == 0)
					return FTMST(116);
				break;
			case "FSTXN":
				if (_tb.Check(80, 9) == 0)
					return FSTXN(date, 10);
				break;
			case "FTCST":
				if (_tb.Check(80, 9) == 0)
					return FTCST(108);
				break;
			case "FSCST":
				if (_tb.Check(80, 9) == 0)
					return FSCST(164);
				break;
			case "FSMST":
				if (_tb.Check(80, 9) == 0)
					return FSMST(43);
				break;
			case "CFACCONT":
				if (_tb.Check(80, 9) == 0)
					return CFACCONT(14);
				break;
			case "SAMASTER":
				if (_tb.Check(80, 9) == 0)
					return SAMASTER(7, !_completedFile.contains(fn));
				break;
			case "LNLOAN":
				if (_tb.Check(80, 9) == 0)
					return LNLOAN(162);
				break;
			case "LNAPPLY":
				if (_tb.Check(80, 9) == 0)
					return LNAPPLY(42);
				break;
			case "LNAPPROV":
				if (_tb.Check(80, 9) == 0)
					return LNAPPROV(108);
				break;
			case "H_SFA":
				if (_tb.Check(58, 11) == 0)
					return USER(date, fn, 84);
				break;
			case "W_SFA":
				if (_tb.Check(58, 11) == 0)
					return USER(date, fn, 84);
				break;
			case "W_SFA_BA":
				if (_tb.Check(58, 11) == 0)
					return BRANCH(date, fn, 10);
				break;
			case "H_SFA_BA":
				if (_tb.Check(58, 11) == 0)
					return BRANCH(date, fn, 10);
				break;
			default:
				// An unrecognised name returns false without any alert or log line; the finally
				// block still closes the iterator and rolls back.
				return false;
			}
			// Reached only after a case breaks because Check returned non-zero. A Status of 0
			// returns quietly, while any other status is passed to sendErrorMessage, where 1 to 3
			// have fixed messages and other values become "File Malformat".
			if (_tb.Status == 0)
				return false;
			sendErrorMessage(fn, _tb.Status);
		} catch (SQLException e) {
			_logger.error(e.toString(),e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer." + fn,
					String.format("SQLException - %s", e.getMessage()));
			return false;
		} catch (IOException e) {
			_logger.error(e.toString(),e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer." + fn,
					String.format("IOException - %s", e.getMessage()));
			return false;
		} catch (Exception e) {
			_logger.error(e.toString(),e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer." + fn,
					String.format("Exception - %s", e.getMessage()));
			return false;
		} finally {
			// This runs on every exit, including the returns inside the switch, so the data
			// iterator is always closed, and what a failed load left uncommitted is rolled back
			// rather than committed by the next file's loader.
			_tb.closeDataIterator();
			try {
				// JDBC does not allow rollback while auto-commit is on, so each connection is
				// rolled back only when a loader left it in manual-commit mode; an error during
				// rollback is logged and does not hide the method's return value.
				if (!_connectionBatch.getAutoCommit())
					_connectionBatch.rollback();
				if (!_connectionBonus.getAutoCommit())
					_connectionBonus.rollback();
			} catch (SQLException e) {
				_logger.error(e.toString(), e);
			}
		}
		return false;
	}

	/**
	 * Loads monthly customer amounts from fixed-width lines: an 11-byte id, a 6-byte month at
	 * bytes 11 to 17 and a 10-byte amount at bytes 17 to 27. Lines of the wrong byte length or
	 * with an invalid id are skipped, bad month or amount values are logged and skipped, and valid
	 * rows are inserted in batches committed every 50000 lines.
	 */
	private static boolean AUM(int dLength) throws SQLException, IOException {
		String line, id, month, temp, sqlStr;
		BigDecimal aum;
		int total = 0;
		// i counts every line read, good or bad, and drives both the log numbers and the
		// 50000-line commits; j starts at 1 and grows by one per accepted row, so j == 1 marks the
		// first accepted row.
		int i = 1;
		int j = 1;

		sqlStr = "INSERT INTO TR_AUM (CUST_ID,MONTH,AUM) VALUES(?,?,?)";
		_connectionBatch.setAutoCommit(false);

		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

		_logger.info(String.format("FileTransfer.AUM ROWS %d", _tb.DataSize));

		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			// The length is counted in encoded bytes of charsetNameD, not in chars, so a line
			// holding multi-byte characters has the length the fixed-width layout expects only
			// when measured this way.
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				// removeSpaces turns plain spaces, "|" and the ideographic space into plain spaces
				// and trims, so an id padded with either kind of space compares cleanly in
				// Validate.isID.
				id = removeSpaces(bytesOf(line, 0, 11));

				if (Validate.isID(id)) {
					month = bytesOf(line, 11, 17);
					temp = bytesOf(line, 17, 27);

					if (!Validate.isInteger(month)) {
						_logger.error(String.format("month format error: %d, %s", i, month));
					} else if (!Validate.isInteger(temp)) {
						_logger.error(String.format("amount format error: %d, %s", i, temp));
					} else {
						// first valid row: clear the month's existing data
						if (j == 1) {
							// Only the month of the first accepted row is deleted, and RemoveData
							// commits the delete at once, before any insert runs; rows of other
							// months already in TR_AUM are left as they are.
							RemoveData(String.format("TR_AUM WHERE MONTH = '%s'", month));
						}
						// The amount is stored as an integer-valued BigDecimal, so "0000012345"
						// becomes 12345 with no implied decimal places.
						aum = new BigDecimal(temp);

						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, month);
						pstmtUpdate.setBigDecimal(3, aum);

						pstmtUpdate.addBatch();
						j++;
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			// Every 50000 lines the batch is executed and committed and a new statement replaces
			// the closed one, so the pending batch never holds more than 50000 rows.
			if (i % 50000 == 0) {
				// executeBatch returns one update count per batched row, so the sum is the number
				// of rows written, provided the driver reports real counts rather than the JDBC
				// no-info marker.
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				// commit does not change the commit mode, so this call only keeps the connection
				// explicitly in manual-commit mode for the next batch.
				_connectionBatch.setAutoCommit(false);

				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.AUM----->" + i);
			}
			i++;
		}

		// After the loop i is one past the last line number, so when the line count is an exact
		// multiple of 50000 the last batch was already flushed inside the loop; 100000 lines leave
		// i at 100001 and 100000 % 50000 is 0, so this is skipped.
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.AUM PROCESSED %d", total));
		// ShrinkDBLog calls its stored procedure only when the configuration reports test mode; in
		// any other mode it returns without touching the database.
		ShrinkDBLog();
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Uses the same layout and month-clearing rule as AUM but writes TR_FEE, parses the fee as an
	 * int and always runs a final executeBatch and commit, even right after the loop has just
	 * flushed.
	 */
	private static boolean FEE(int dLength) throws SQLException, IOException {
		
    	String sqlStr = "INSERT INTO TR_FEE (CUST_ID,MONTH,FEE) VALUES(?,?,?)";
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
        
        int i = 1;
        int j = 1;
        
        int total = 0;
    	String id   = "";	    	
    	String month = "";	    	
    	String fee   = "";	    	
        
    	_logger.info(String.format("FileTransfer.FEE ROWS %d", _tb.DataSize));
    	
    	while(_tb.DataIterator.hasNext()) { 

    		String line = _tb.DataIterator.nextLine(); 
    		
    		// dLength is compared with the encoded byte length in charsetNameD, and the fields
    		// below are cut at the same byte offsets.
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		// The regex \s matches ASCII whitespace only, not the ideographic space, and it
	    		// removes spaces inside the value as well as around it, which differs from
	    		// removeSpaces.
	    		id   = bytesOf(line, 0, 11).replaceAll("\\s", "");
	    		
	    		// 파일 손상대상
	    		if (Validate.isID(id)) { 
	    			month = bytesOf(line, 11, 17);
	    			fee   = bytesOf(line, 17, 27);
	    			
	    			if (!Validate.isInteger(month)) {
	    				_logger.error(String.format("month format error: %d, %s", i, month));
	    			}
	    			else if (!Validate.isInteger(fee)) {
	    				_logger.error(String.format("fee format error: %d, %s", i, fee));
	    			}	    			
	    			else {
		    			// As in AUM, only the month of the first accepted row is cleared, and the
		    			// delete is committed before any of this file's inserts.
		    			if (j == 1) {
			    			String month_str = String.format("TR_FEE WHERE MONTH = '%s'", month);
			    			RemoveData(month_str);
		    			}

			    		pstmtUpdate.setString(1, id);
			    		pstmtUpdate.setString(2, month);
			    		// A fee that passes Validate.isInteger but exceeds 2147483647 makes
			    		// parseInt throw NumberFormatException, which ends the load in parseFile's
			    		// general catch with an alert and a rollback of the pending batch.
			    		pstmtUpdate.setInt(3, Integer.parseInt(fee));
			    		
			    		pstmtUpdate.addBatch();
			    		
	    				j++;
	    			}    		
	    		}
    		}
    		
    		if (i % 50000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate.close();
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.AUM----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.FEE PROCESSED %d", total));
		ShrinkDBLog();
		
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Rebuilds TR_<fn> with id, name, email and phone cut from fixed byte ranges of 84-byte lines,
	 * after emptying the table. All accepted rows go into one batch with a single commit at the
	 * end.
	 */
	private static boolean USER(String date, String fn, int dLength) throws SQLException, IOException {

		// fn is put into the table name as text, so it must be one of the names parseFile routes
		// to this loader.
		RemoveData("TR_" + fn);
		
		String sqlStr = String.format("INSERT INTO TR_%s (ID,NAME,EMAIL,TEL) VALUES(?,?,?,?)", fn);
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
        int total = 0;
        byte[] source = null;

        int i = 1;
    	
    	_logger.info(String.format("%s ROWS %d", fn, _tb.DataSize));

    	while(_tb.DataIterator.hasNext()) { 
        	
    		// This loader works on the raw bytes of each line, and byteSplitToString takes
    		// inclusive end positions: 0 to 5 is six bytes, 6 to 15 ten, 16 to 65 fifty and 66 to
    		// 83 eighteen, which adds up to the 84-byte length required.
    		source = _tb.DataIterator.nextLine().getBytes(_tb.charsetNameD);

    		if (source.length != dLength) {
    			// The whole line is decoded back from its bytes for the log; the end index is
    			// length minus one because byteSplitToString treats its end position as inclusive.
    			_logger.error(String.format("dLength not match: %d(%d) \n%s", i, source.length, byteSplitToString(source, 0, source.length - 1, _tb.charsetNameD)));
    		}
    		else {
	    		String id = removeSpaces(byteSplitToString(source, 0, 5, _tb.charsetNameD));
	    		String name = removeSpaces(byteSplitToString(source, 6, 15, _tb.charsetNameD));
	    		String email = removeSpaces(byteSplitToString(source, 16, 65, _tb.charsetNameD));
	    		String tel = removeSpaces(byteSplitToString(source, 66, 83, _tb.charsetNameD));

	    		pstmtUpdate.setString(1, id);
	    		pstmtUpdate.setString(2, name);
	    		pstmtUpdate.setString(3, email);
	    		pstmtUpdate.setString(4, tel);
	    		
	    		pstmtUpdate.addBatch();
    		}

    		i++;
    	}

		// There is no periodic commit in this loader, so every accepted row of the file is held in
		// one batch until this point.
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.USER %s PROCESSED %d", fn, total));
		ShrinkDBLog();
		
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Rebuilds TR_<fn> from 10-byte lines: bytes 0 to 6 give the id and bytes 6 to 10 the branch,
	 * both trimmed with removeSpaces. Every line of the right length is inserted, with no id
	 * check, in one batch and one commit.
	 */
	private static boolean BRANCH(String date, String fn, int dLength) throws SQLException, IOException {
		
		RemoveData("TR_" + fn);
		
		String sqlStr = String.format("INSERT INTO TR_%s (ID, BRANCH) VALUES(?,?)", fn);
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
        int total = 0;

        int i = 1;
    	
    	String line = "";    	
    		
    	_logger.info(String.format("%s ROWS %d", fn, _tb.DataSize));

    	while(_tb.DataIterator.hasNext()) { 
        	
    		line = _tb.DataIterator.nextLine(); 
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	            String id = removeSpaces(bytesOf(line, 0, 6));
                String ba = removeSpaces(bytesOf(line, 6, 10));	    	
	    		
	    		pstmtUpdate.setString(1, id);
	    		pstmtUpdate.setString(2, ba);
	    		
	    		pstmtUpdate.addBatch();
    		}

    		i++;
    	}

		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.BRANCH %s PROCESSED %d", fn, total));
		ShrinkDBLog();
		
		pstmtUpdate.close();
		return true;
	}	

	/**
	 * Sets CUST.ACC_BR from 15-byte lines holding an 11-byte id and a 4-byte branch, committing
	 * every 50000 lines. An id with no CUST row updates nothing and adds 0 to the total.
	 */
	private static boolean ACCBR(int dLength) throws SQLException, IOException {
		
		_connectionBatch.setAutoCommit(false);
		
		String sqlStr = "UPDATE CUST SET ACC_BR=? WHERE ID=? ";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
        
        int i = 1;
    	int total = 0;
    	String id   = "";	    	
    	String br   = null;	 
        
    	_logger.info(String.format("FileTransfer.ACCBR ROWS %d", _tb.DataSize));
    	
    	while(_tb.DataIterator.hasNext()) { 

    		String line = _tb.DataIterator.nextLine(); 
    		
	    	// 파일 손상대상
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		id   = bytesOf(line, 0, 11).replaceAll("\\s", "");
	    		br   = bytesOf(line, 11, 15).replaceAll("\\s", "");	    
	    		
	    		// 파일 손상대상
	    		if (Validate.isID(id)) {
	        		// Parameter 1 is the new branch and parameter 2 the id, matching the
	        		// SET-then-WHERE order of the statement.
	        		pstmtUpdate.setString(1, br);
	        		pstmtUpdate.setString(2, id);
	        		
	        		pstmtUpdate.addBatch();
	    		}
    		}
        		
    		if (i % 50000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate.close();
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.ACCBR----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.ACCBR PROCESSED %d", total));
		ShrinkDBLog();
		
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Replaces the CUST_SERVICE rows of services SVC010 and SVC011 with rows built from 60-byte
	 * lines: an 11-byte id, service id, account number and three optional yyyyMMdd dates. The
	 * database makes each GUID by removing the dashes from NEWID(), and the audit columns are
	 * filled with 'system' and GETDATE().
	 */
	private static boolean UT0343_M(int dLength) throws SQLException, IOException {

		// RemoveService deletes and commits one service id at a time and only alerts on failure,
		// so loading continues even if the delete did not happen.
		RemoveService(new String[] {"SVC010", "SVC011"});
		
		String sqlStr = "INSERT INTO CUST_SERVICE (GUID,CUSTID,SVC_ID,ACC_NUM,APPLY_DT,RMK_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
        _connectionBatch.setAutoCommit(false);
        
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
        
        String enable_dt = null;
        int i = 1;
        int total = 0;
    	
    	_logger.info(String.format("FileTransfer.UT0343_M ROWS %d", _tb.DataSize));

    	while(_tb.DataIterator.hasNext()) { 
    		
    		String line = _tb.DataIterator.nextLine();
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	            String id = bytesOf(line, 0, 11).replaceAll("\\s", "");

	            // 파일 손상대상
                if (Validate.isID(id)) {
                    String svc_id = bytesOf(line, 11, 17).replaceAll("\\s", "");
                    String acc_num = bytesOf(line, 17, 36).replaceAll("\\s", "");
                    
                    String apply_dt = bytesOf(line, 36, 44).replaceAll("\\s", "");	    	
                    String rmk_dt = bytesOf(line, 44, 52).replaceAll("\\s", "");	    	
                    enable_dt = bytesOf(line, 52, 60).replaceAll("\\s", "");	    
                                
                    // An empty date passes and is stored as an empty string; a non-empty date must
                    // parse as yyyyMMdd, and the first failing date is logged and the row skipped.
                    if (apply_dt.length() > 0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
                        _logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
                    }
                    else if (rmk_dt.length() > 0 && !Validate.isDate(rmk_dt, "yyyyMMdd")) {
                        _logger.error(String.format("rmk_dt format error: %d, %s", i, rmk_dt));
                    }
                    else if (enable_dt.length() > 0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
                        _logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
                    }
                    else {
                        pstmtUpdate.setString(1, id);
                        pstmtUpdate.setString(2, svc_id);
                        pstmtUpdate.setString(3, acc_num);
                        pstmtUpdate.setString(4, apply_dt);
                        pstmtUpdate.setString(5, rmk_dt);
                        pstmtUpdate.setString(6, enable_dt);
                        
                        pstmtUpdate.addBatch();
                    }
                }
    		}

    		// This loader commits every 30000 lines rather than 50000, with the same execute,
    		// commit and statement-replacement steps.
    		if (i % 30000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate.close();
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.UT0343_M----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();

    	_logger.info(String.format("FileTransfer.UT0343_M PROCESSED %d", total));
	
		pstmtUpdate.close();
		return true;
	}	
	
	/**
	 * Follows UT0343_M for services SVC001 to SVC009 and SVC012, but the id here is 10 bytes, so
	 * every later field starts one byte earlier and the line is 59 bytes.
	 */
	private static boolean SKCBSVC(int dLength) throws SQLException, IOException {
			
		RemoveService(new String[] {"SVC001", "SVC002", "SVC003", "SVC004", "SVC005", 
				                    "SVC006", "SVC007", "SVC008", "SVC009", "SVC012"});		

		String sqlStr = "INSERT INTO CUST_SERVICE (GUID,CUSTID,SVC_ID,ACC_NUM,APPLY_DT,RMK_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
		
		String enable_dt = null;
		int i = 1;
		int total = 0;
		
		_logger.info(String.format("FileTransfer.SKCBSVC ROWS %d", _tb.DataSize));
		
    	while(_tb.DataIterator.hasNext()) { 
    		
    		String line = _tb.DataIterator.nextLine();
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
		        String id = bytesOf(line, 0, 10).replaceAll("\\s", "");	    	
		        
		        // 파일 손상대상
                if (Validate.isID(id)) {
    		        String  svc_id = bytesOf(line, 10, 16).replaceAll("\\s", "");	
    		        String acc_num = bytesOf(line, 16, 35).replaceAll("\\s", "");
    		        
    		        String apply_dt = bytesOf(line, 35, 43).replaceAll("\\s", "");	    	
    		        String rmk_dt = bytesOf(line, 43, 51).replaceAll("\\s", "");	    	
    		        enable_dt = bytesOf(line, 51, 59).replaceAll("\\s", "");	  
    		
                    if (apply_dt.length() > 0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
                        _logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
                    }
                    else if (rmk_dt.length() > 0 && !Validate.isDate(rmk_dt, "yyyyMMdd")) {
                        _logger.error(String.format("rmk_dt format error: %d, %s", i, rmk_dt));
                    }
                    else if (enable_dt.length() > 0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
                        _logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
                    }
                    else {
                        pstmtUpdate.setString(1, id);
                        pstmtUpdate.setString(2, svc_id);
                        pstmtUpdate.setString(3, acc_num);
                        pstmtUpdate.setString(4, apply_dt);
                        pstmtUpdate.setString(5, rmk_dt);
                        pstmtUpdate.setString(6, enable_dt);
                        
                        pstmtUpdate.addBatch();
                    }    		        
                }
    		}

    		if (i % 30000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate.close();
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.SKCBSVC----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.SKCBSVC PROCESSED %d", total));
	
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Rebuilds TR_CRMAC1 from "|"-separated lines with exactly dLength fields, keeping the first,
	 * ninth, seventeenth and twenty-sixth fields (indexes 0, 8, 16 and 25) for rows whose first
	 * field is a valid id.
	 */
	private static boolean CRMAC1(int dLength) throws SQLException, IOException {
		
		RemoveData("TR_CRMAC1");
		
        _connectionBatch.setAutoCommit(false);
        
		String sqlStr = "INSERT INTO TR_CRMAC1 (AC0001,AC0009,AC0017,AC0026) VALUES (?,?,?,?)";
		
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
        
        String ac0026 = null;
        int i = 1;
    	int total = 0;
    	
        String[] arr = null;
        _logger.info(String.format("FileTransfer.CRMAC1 ROWS %d", _tb.DataSize));
        
    	while(_tb.DataIterator.hasNext()) { 

    		String line = _tb.DataIterator.nextLine();
    		
    		// String.split drops trailing empty strings, so a line ending in empty fields yields
    		// fewer parts than separators and fails the field-count check below.
    		arr = line.split("\\|");
    		if (arr.length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		String ac0001 = removeSpaces(arr[0]);
	    		
	            // 파일 손상대상
	    		if (Validate.isID(ac0001)) {
		            String ac0009 = removeSpaces(arr[8]);	    		
		            String ac0017 = removeSpaces(arr[16]);
		            ac0026 = removeSpaces(arr[25]);
	
		            // The checks run in order and the first one that fails is logged and the row
		            // skipped; the date at index 25 is required here, not optional.
		            if (ac0017.length() > 12) {
		                _logger.error(String.format("ac0017 format error: %d, %s", i, ac0017));
		            }
		            else if (!Validate.isDate(ac0026, "yyyyMMdd")) {
		                _logger.error(String.format("ac0026 format error: %d, %s", i, ac0026));
		            }
		            else if (ac0009.length() != 11 || !Validate.isInteger(ac0009)) {
		                _logger.error(String.format("ac0009 format error: %d, %s", i, ac0009));
		            }
		            else {
			    		// The second argument 4 is the ROUND_HALF_UP constant; the value is an
			    		// 11-digit integer, so nothing is rounded and "00000012345" becomes
			    		// 12345.0000.
			    		BigDecimal amt = new BigDecimal(ac0009).setScale( 4 , 4 );
			    		
			    		pstmtUpdate.setString(1, ac0001);
			    		pstmtUpdate.setBigDecimal(2, amt);
			    		pstmtUpdate.setString(3, ac0017);
			    		pstmtUpdate.setString(4, ac0026);
			    		
			    		pstmtUpdate.addBatch();
		            }
	    		}	    		
    		}
    		
    		if (i % 50000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate.close();
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.CRMAC1----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();
		
    	_logger.info(String.format("FileTransfer.CRMAC1 PROCESSED %d", total));
		
		pstmtUpdate.close();
		return true;
	}	
	
	/**
	 * Replaces the CUST_PRODUCT rows of category CRD000 with card rows from 128-byte lines.
	 * Placeholder dates become empty and then NULL, flags equal to "01" become Y, and AMONUT is
	 * fixed at 0 in the SQL.
	 */
	private static boolean SKCBPTCC(int dLength) throws SQLException, IOException {
			
		// RemoveProduct deletes rows whose CATEGORY_A, B, C or D equals CRD000 and commits before
		// this loader's inserts begin.
		RemoveProduct(new String[] {"CRD000"});
		
		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,ACC_NUM,AMONUT,APPLY_DT,MST_CARD,EXPIRY_DT,CARD_TYPE,ENABLE_DT,NEW_CARD,PAY_TRANS,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,0,?,?,?,?,?,?,'N','system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);			
		
		int i = 1;
		int total = 0;
		String enable_dt = null;
		
		_logger.info(String.format("FileTransfer.SKCBPTCC ROWS %d", _tb.DataSize));
		
    	while(_tb.DataIterator.hasNext()) { 
    		
    		String line = _tb.DataIterator.nextLine();
    		
    		if (line.getBytes(_tb.charsetNameD).length != dLength) {
    			_logger.error(String.format("dLength not match: %d \n%s", i, line));
    		}
    		else {
	    		String id = bytesOf(line, 0, 11).replaceAll("\\s", ""); 
	    		
	    		// 파일 손상대상
                if (Validate.isID(id)) {
                    String category_A = bytesOf(line, 11, 17).replaceAll("\\s", "");
		    		String category_B = bytesOf(line, 17, 23).replaceAll("\\s", "");
		    		String acc_num = bytesOf(line, 31, 50).replaceAll("\\s", "");
		    		String apply_dt = bytesOf(line, 64, 72).replaceAll("\\s", "");
		    		String master_card = bytesOf(line, 80, 82).replaceAll("\\s", "");
		    		String expire_dt = bytesOf(line, 82, 90).replaceAll("\\s", "");
		    		// card_type loses only ideographic spaces and keeps plain ones, unlike the
		    		// other fields, which lose all ASCII whitespace.
		    		String card_type = bytesOf(line, 90, 105).replaceAll("\u3000", "");
		    		enable_dt = bytesOf(line, 105, 113).replaceAll("\\s", "");	    		
		    		String new_card = bytesOf(line, 23, 25).replaceAll("\\s", "");
                    
                    // Mapping these values to empty lets the date checks below pass them, so such
                    // rows are kept and store NULL instead of being rejected as bad dates.
                    enable_dt = ("00000000".equals(enable_dt) || "0".equals(enable_dt) || "19110000".equals(enable_dt)) ? "" : enable_dt;
                    expire_dt = ("20000000".equals(expire_dt)) ? "" : expire_dt;
                            
                    if (apply_dt.length() > 0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
                        _logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
                    }
                    else if (expire_dt.length() > 0 && !Validate.isDate(expire_dt, "yyyyMMdd")) {
                        _logger.error(String.format("expire_dt format error: %d, %s", i, expire_dt));
                    }
                    else if (enable_dt.length() > 0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
                        _logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
                    }
                    else {
                        pstmtUpdate.setString(1, id);
                        pstmtUpdate.setString(2, category_A);
                        pstmtUpdate.setString(3, category_B);
                        pstmtUpdate.setString(4, acc_num);
                        // Empty dates are sent as SQL NULL in this loader, whereas UT0343_M and
                        // SKCBSVC store empty strings.
                        pstmtUpdate.setString(5, (apply_dt.length() == 0) ? null : apply_dt);
                        pstmtUpdate.setString(6, ("01".equals(master_card)) ? "Y" : "N");
                        pstmtUpdate.setString(7, (expire_dt.length() == 0) ? null : expire_dt);
                        pstmtUpdate.setString(8, card_type);
                        pstmtUpdate.setString(9, (enable_dt.length() == 0) ? null : enable_dt);
                        pstmtUpdate.setString(10, ("01".equals(new_card)) ? "Y" : "N");
                        
                        pstmtUpdate.addBatch();
                    }
                }
    		}
    		

    		if (i % 30000 == 0) {
	    		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
	    		_connectionBatch.commit();
	    		
	            _connectionBatch.setAutoCommit(false);
	    		pstmtUpdate.close();
	    		pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
	    		
	    		_logger.info("FileTransfer.SKCBPTCC----->" + i);
    		}

    		i++;
    	}

    	// flush the rows left after the last full batch
		total += IntStream.of(pstmtUpdate.executeBatch()).sum();
		_connectionBatch.commit();

    	_logger.info(String.format("FileTransfer.SKCBPTCC PROCESSED %d", total));
		
		pstmtUpdate.close();
		return true;
	}	

	/**
	 * Replaces the CUST_PRODUCT rows of category DPT000 with rows from 107-byte lines, each with a
	 * 10-byte id and an amount split into 10 integer and 4 fraction digits. Rows are committed
	 * every 30000 lines.
	 */
	private static boolean SKCBPUDT(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveProduct(new String[] { "DPT000" }); //將DB中DPT000部分的bonus product清掉	
		String sqlStr = "INSERT INTO CUST_PRODUCT "
				+ "(GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,ACC_NUM,AMONUT,APPLY_DT,RMK_DT,PAY_TRANS,EXPIRY_DT,"
				+ "CARD_TYPE,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)  "
				+ "VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1, total = 0;
		Double amt = 0.0;
		String enable_dt = null;
		_logger.info(String.format("FileTransfer.SKCBPUDT ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// The length is counted in bytes of _tb.charsetNameD, and so are the field offsets
			// below.
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				String id = bytesOf(line, 0, 10).replaceAll("\\s", "");
				if (Validate.isID(id)) {
					String category_A = bytesOf(line, 10, 16).replaceAll("\\s", "");
					String category_B= bytesOf(line, 16, 22).replaceAll("\\s", "");
					String category_C = bytesOf(line, 22, 28).replaceAll("\\s", "");
					String acc_num = bytesOf(line, 34, 53).replaceAll("\\s", ""); // N(19)
					String amount1 = bytesOf(line, 53, 63).replaceAll("\\s", ""); // N(10)
					String amount2 = bytesOf(line, 63, 67).replaceAll("\\s", ""); // N(4)
					String apply_dt = bytesOf(line, 67, 75).replaceAll("\\s", ""); // yyyyMMdd
					String rmk_dt = bytesOf(line, 75, 83).replaceAll("\\s", ""); // yyyyMMdd
					String pay_trans = bytesOf(line, 83, 85).replaceAll("\\s", "");
					String expire_dt = bytesOf(line, 85, 93).replaceAll("\\s", ""); // yyyyMMdd
					String card_type = bytesOf(line, 93, 99).replaceAll("\\s", "");
					enable_dt = bytesOf(line, 99, 107).replaceAll("\\s", ""); // yyyyMMdd
					// An empty fraction part reads as .0; the row is skipped when the joined parts
					// are not a number.
					if (!Validate.isInteger(amount1 + amount2)) {
						_logger.error(String.format("amount format error: %d, %s.%s", i, amount1, amount2));
					} else {
						// The integer and fraction parts are joined as text before parsing, e.g.
						// "0000001234" and "5600" give "0000001234.5600", which is 1234.56.
						amt = Double.parseDouble(String.format("%s.%s", amount1, amount2));
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, category_A);
						pstmtUpdate.setString(3, category_B);
						pstmtUpdate.setString(4, category_C);
						pstmtUpdate.setString(5, acc_num);
						pstmtUpdate.setDouble(6, amt);
						pstmtUpdate.setString(7, apply_dt);
						pstmtUpdate.setString(8, rmk_dt);
						// Only "01" in the two-byte field becomes Y; any other value, including
						// empty, becomes N.
						pstmtUpdate.setString(9, "01".equals(pay_trans) ? "Y" : "N");
						pstmtUpdate.setString(10, expire_dt);
						pstmtUpdate.setString(11, card_type);
						pstmtUpdate.setString(12, enable_dt);
						pstmtUpdate.addBatch();
					}
				}

			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 30000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.SKCBPUDT----->" + i);
			}
			i++;
		}
		// The tail batch is flushed unless the line count was an exact multiple of 30000, in which
		// case the loop has already committed it.
		if ((i - 1) % 30000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBPUDT PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Rebuilds TR_FSCST from "|" lines with exactly dLength fields, keeping rows with a valid id
	 * at index 4 and status 00 or 01 at index 5. Open and close dates that do not parse are stored
	 * as NULL rather than rejecting the row.
	 */
	private static boolean FSCST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FSCST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FSCST(IDCODE,ACCIDNO,CUSTSTAT,OPENDATE,CLSDATE) VALUES (?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		int i = 1, total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_FSCST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String id = removeSpaces(arr[4]);
				String stat = removeSpaces(arr[5]);
				if (Validate.isID(id) && ("00".equals(stat) || "01".equals(stat))) {
					String accIdNo = removeSpaces(arr[0]);
					String _stat = removeSpaces(arr[5]);
					String openDt = removeSpaces(arr[43]);
					// Index 156 requires at least 157 fields, which the dLength of 164 from
					// parseFile guarantees for lines that pass the count check.
					String clsDt = removeSpaces(arr[156]);
					openDt = Validate.isDate(openDt, "yyyyMMdd") ? openDt : null;
					clsDt = Validate.isDate(clsDt, "yyyyMMdd") ? clsDt : null;
					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, accIdNo);
						pstmtUpdate.setString(3, _stat);
						pstmtUpdate.setString(4, openDt);
						pstmtUpdate.setString(5, clsDt);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_FSCST----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_FSCST PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Rebuilds TR_FSMST with account, currency and balance for rows whose status at index 2 is 00
	 * or 01, decoding a sign character in the balance before the numeric check.
	 */
	private static boolean FSMST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FSMST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FSMST(ACCIDNO,CURCD,BAL) VALUES (?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String amount = null;
		int i = 1, total = 0, digits = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_FSMST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String stat = removeSpaces(arr[2]);
				if ("00".equals(stat) || "01".equals(stat)) {
					String accIdNo = removeSpaces(arr[0]);
					String curcd = removeSpaces(arr[1]);
					String bal = removeSpaces(arr[8]);
					// the 15th character may be a sign code marking a negative amount
					digits = bal.length() < 15 ? -1 : _negNumCode.indexOf(bal.substring(14, 15));
		    		if (digits > -1 && digits < 10 ) {
						// For example, a 15-character balance "00000000001234t" has "t" at index
						// 4, so the amount becomes "-000000000012344".
						amount = "-" + bal.substring(0, 14) + digits;
					} else amount = bal;
					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else if (curcd.length() > 3) {
						_logger.error(String.format("curcd length error: %d, %s", i, curcd));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						_logger.error(String.format("bal length error: %d, %s", i, bal));
					} else {
						pstmtUpdate.setString(1, accIdNo);
						pstmtUpdate.setString(2, curcd);
						pstmtUpdate.setString(3, amount);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_FSMST----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_FSMST PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Rebuilds TR_FTCST with accounts whose id at index 3 is valid and whose status at index 4 is
	 * 00; open and close dates that do not parse become NULL.
	 */
	private static boolean FTCST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FTCST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FTCST (IDCODE,ACCIDNO,CUSTSTAT,OPENDATE,CLSDATE) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		int i = 1, total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.FTCST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String id = removeSpaces(arr[3]);
				String custstat = removeSpaces(arr[4]);
				if (Validate.isID(id) && "00".equals(custstat)) {
					String accidno = removeSpaces(arr[0]);
					String opendate = removeSpaces(arr[22]);
					String clsdate = removeSpaces(arr[103]);
					opendate = Validate.isDate(opendate, "yyyyMMdd") ? opendate : null;
					clsdate = Validate.isDate(clsdate, "yyyyMMdd") ? clsdate : null;
					if (accidno.length() > 13) {
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, accidno);
						pstmtUpdate.setString(3, custstat);
						pstmtUpdate.setString(4, opendate);
						pstmtUpdate.setString(5, clsdate);
						pstmtUpdate.addBatch();

					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.FTCST----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.FTCST PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	
	/**
	 * Rebuilds TR_FTMST with accounts whose status at index 36 is "0" or "6", decoding the signed
	 * balance at index 34 and storing the status with the row.
	 */
	private static boolean FTMST(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_FTMST");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FTMST (ACCIDNO, CURCD, BAL, TISTATCD) VALUES(?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String amount = null;
		int i = 1, total = 0, digits = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.FTMST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String tistatcd = removeSpaces(arr[36]);
				if ("0".equals(tistatcd) || "6".equals(tistatcd)) {
					String accidno = removeSpaces(arr[3]);
					String curcd = removeSpaces(arr[4]);
					String bal = removeSpaces(arr[34]);
					// the 15th character may be a sign code marking a negative amount
					digits = bal.length() < 15 ? -1 : _negNumCode.indexOf(bal.substring(14, 15));
					if (digits > -1 && digits < 10) {
						amount = "-" + bal.substring(0, 14) + digits;
					} else amount = bal;
					if (accidno.length() > 13) {
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else if (curcd.length() > 3) {
						_logger.error(String.format("curcd length error: %d, %s", i, curcd));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						_logger.error(String.format("bal length error: %d, %s", i, bal));
					} else {
						pstmtUpdate.setString(1, accidno);
						pstmtUpdate.setString(2, curcd);
						pstmtUpdate.setString(3, amount);
						pstmtUpdate.setString(4, tistatcd);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.FTMST----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.FTMST PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Rebuilds TR_CZRATE with rows whose flag at index 1 is "1", checking currency length, an
	 * optional yyyyMMdd date and a rate of at most 12 digits.
	 */
	private static boolean CZRATE(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_CZRATE");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CZRATE(CURRCODE,TXNDATE,CLOSERAT,CLOSFLAG) VALUES (?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String closflag = null;
		int i = 1, total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_CZRATE ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				closflag = removeSpaces(arr[1]);
				if ("1".equals(closflag)) {
					String currcode = removeSpaces(arr[0]);
					String txndate = removeSpaces(arr[2]);
					String caselrat = removeSpaces(arr[9]);
					if (currcode.length() > 3) {
						_logger.error(String.format("currcode length error: %d, %s", i, currcode));
					} else if (txndate.length() > 0 && !Validate.isDate(txndate, "yyyyMMdd")) {
						_logger.error(String.format("txndate format error: %d, %s", i, txndate));
					} else if (caselrat.length() > 12 || !Validate.isInteger(caselrat)) {
						_logger.error(String.format("caselrat format error: %d, %s", i, caselrat));
					} else {
						pstmtUpdate.setString(1, currcode);
						pstmtUpdate.setString(2, txndate);
						pstmtUpdate.setString(3, caselrat);
						pstmtUpdate.setString(4, closflag);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_CZRATE----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_CZRATE PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Rebuilds TR_TICUSTER with status-00 accounts that have a valid id and a balance that is
	 * above zero after sign decoding. Open and close dates that do not parse become NULL.
	 */
	private static boolean TICUSTER(int dLength) throws SQLException, IOException {
		// 先把舊的刪除
		RemoveData("TR_TICUSTER");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_TICUSTER(IDCODE,ACCIDNO,BAL,CUSTSTAT,OPENDATE,CLSDATE) VALUES (?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		int i = 1, total = 0, digits = 0;
		String amount = null;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_TICUSTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				String id = removeSpaces(arr[3]);
				String stat = removeSpaces(arr[4]);
				if (Validate.isID(id) && "00".equals(stat)) {
					String accIdNo = removeSpaces(arr[0]);
					String bal = removeSpaces(arr[19]);
					String openDt = removeSpaces(arr[53]);
					String clsDt = removeSpaces(arr[82]);
					// the 15th character may be a sign code marking a negative amount
					digits = bal.length() < 15 ? -1 : _negNumCode.indexOf(bal.substring(14, 15));
		    		if (digits > -1 && digits < 10 ) {
						amount = "-" + bal.substring(0, 14) + digits;
					} else amount = bal;
					
					openDt = Validate.isDate(openDt, "yyyyMMdd") ? openDt : null;
					clsDt = Validate.isDate(clsDt, "yyyyMMdd") ? clsDt : null;
					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else if (bal.length() <= 15 && Validate.isInteger(amount)) {
						if (new BigInteger(amount).compareTo(new BigInteger("0")) > 0 ) {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, accIdNo);
						pstmtUpdate.setString(3, amount);
						pstmtUpdate.setString(4, stat);
						pstmtUpdate.setString(5, openDt);
						pstmtUpdate.setString(6, clsDt);
						pstmtUpdate.addBatch();
						}
					} else {
						_logger.error(String.format("bal format error: %d, %s", i, bal));
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			if ((i % 50000) == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_TICUSTER----->" + i);
			}
			i++;
		}

		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.TR_TICUSTER PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Loads TR_TIMASTER from "|" lines with status "0" or "6" at index 25, decoding a sign
	 * character in the amount at index 21. The table is emptied first only when isRemove is true.
	 */
	private static boolean TIMASTER(int dLength, boolean isRemove) throws SQLException, IOException {
		if (isRemove) {
			RemoveData("TR_TIMASTER");
		}
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_TIMASTER(ACCIDNO,PRDCODE, TIACCIDNO, TIAMT) VALUES (?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String tiAccIdNo;
		String prdcode;
		String accIdNo;
		String stat;
		int i = 1;
		int total = 0;
		int digits = 0;
		String[] arr = null;

		String tiAmt = null;

		_logger.info(String.format("FileTransfer.TR_TIMASTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length == dLength) {
				stat = removeSpaces(arr[25]);
				if ("0".equals(stat) || "6".equals(stat)) {
					accIdNo = removeSpaces(arr[3]);
					prdcode = removeSpaces(arr[8]);
					tiAccIdNo = removeSpaces(arr[0]);
					tiAmt = removeSpaces(arr[21]);

					// 負數格式轉換
					digits = tiAmt.length() < 15 ? -1 : _negNumCode.indexOf(tiAmt.substring(14, 15));
					// Only a value of 15 or more characters can carry a sign character; after
					// decoding, only the three length checks below decide whether the row is
					// inserted.
					if (digits > -1 && digits < 10)
						tiAmt = "-" + tiAmt.substring(0, 14) + digits;

					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else if (prdcode.length() > 7) {
						_logger.error(String.format("prdcode length error: %d, %s", i, prdcode));
					} else if (tiAccIdNo.length() > 13) {
						_logger.error(String.format("tiAccIdNo length error: %d, %s", i, tiAccIdNo));
					} else {
						pstmtUpdate.setString(1, accIdNo);
						pstmtUpdate.setString(2, prdcode);
						pstmtUpdate.setString(3, tiAccIdNo);
						pstmtUpdate.setString(4, tiAmt);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_TIMASTER----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_TIMASTER PROCESSED %d", total));
		
		ShrinkDBLog();
		
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Loads TR_SAMST from lines separated by ":=" rather than "|", for rows with a valid id at
	 * index 2. The table is emptied first only when isRemove is true.
	 */
	private static boolean SAMASTER(int dLength, boolean isRemove) throws SQLException, IOException {
		if (isRemove) {
			RemoveData("TR_SAMST");
		}
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_SAMST (IDCODE, PRDCODE, ACCIDNO, BAL, OPENDATE, STKFLAG, VISAFLAG) VALUES(?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String idCode;
		String accIdno;
		String prdCode;
		String bal;
		String stkFlag;
		String visaFlag;
		String openDate;
		int i = 1;
		int total = 0;
		int digits = 0;
		String[] arr = null;

		_logger.info(String.format("FileTransfer.SAMST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			// split takes a regex, and ":=" contains no special characters, so the line is split
			// on that literal two-character separator.
			arr = line.split(":=");
			if (arr.length == dLength) {
				idCode = removeSpaces(arr[2]);
				if(Validate.isID(idCode)) {
					prdCode = removeSpaces(arr[1]);
					accIdno = removeSpaces(arr[0]);
					// bal is not trimmed, so any padding counts toward the 15-character sign
					// position and the length limit, and must be absent for isInteger to pass.
					bal = arr[6];
					openDate = removeSpaces(arr[5]);
					stkFlag = removeSpaces(arr[3]);
					visaFlag = removeSpaces(arr[4]);

					openDate = Validate.isDate(openDate, "yyyyMMdd") ? openDate : null;
					
					// 負數格式轉換
					digits = bal.length() < 15 ? -1 : _negNumCode.indexOf(bal.substring(14, 15));
					String amount = (digits > -1 && digits < 10)
							? "-" + bal.substring(0, 14) + digits
							: bal;

					if (prdCode.length() > 7) {
						_logger.error(String.format("prdCode length error: %d, %s", i, prdCode));
					} else if (accIdno.length() > 13) {
						_logger.error(String.format("accIdno length error: %d, %s", i, accIdno));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						_logger.error(String.format("bal length error: %d, %s", i, bal));
					} else if (stkFlag.length() > 1) {
						_logger.error(String.format("stkfLag length error: %d, %s", i, stkFlag));
					} else if (visaFlag.length() > 6) {
						_logger.error(String.format("visafLag length error: %d, %s", i, visaFlag));
					} else {
						pstmtUpdate.setString(1, idCode);
						pstmtUpdate.setString(2, prdCode);
						pstmtUpdate.setString(3, accIdno);
						pstmtUpdate.setString(4, amount);
						pstmtUpdate.setString(5, openDate);
						pstmtUpdate.setString(6, stkFlag);
						pstmtUpdate.setString(7, visaFlag);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_SAMST----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.TR_SAMST PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Rebuilds TR_ATALAPL from ":=" lines, keeping rows with a valid id at index 2 and status 01
	 * or 02 at index 3; apply, change and used dates that do not parse become NULL.
	 */
	private static boolean ATALAPL(int dLength) throws SQLException, IOException {
		RemoveData("TR_ATALAPL");
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_ATALAPL (ATALA_ID_CODE, ATALA_ACC_ID_NO, ATALA_APPLY_DATE, ATALA_NOW_STAT, ATALA_CHG_DATE, ATALA_USED_DATE) VALUES (?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String idcode;
		String accidno;
		String nowstat;
		String applydate;
		String useddate;
		String chgdate;
		
		int i = 1;
		int total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.ATALAPL ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			arr = line.split(":=");
			if (arr.length == dLength) {
				idcode = removeSpaces(arr[2]);
				nowstat = removeSpaces(arr[3]);
				if (Validate.isID(idcode) && ("01".equals(nowstat) || "02".equals(nowstat))) {
					accidno = removeSpaces(arr[1]);
					applydate = removeSpaces(arr[6]);
					chgdate = removeSpaces(arr[8]);
					useddate = removeSpaces(arr[7]);

					applydate = Validate.isDate(applydate, "yyyyMMdd") ? applydate : null;
					chgdate = Validate.isDate(chgdate, "yyyyMMdd") ? chgdate : null;
					useddate = Validate.isDate(useddate, "yyyyMMdd") ? useddate : null;

					if (accidno.length() > 13) {
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else if (nowstat.length() > 2) {
						_logger.error(String.format("nowstat length error: %d, %s", i, nowstat));
					} else {
						pstmtUpdate.setString(1, idcode);
						pstmtUpdate.setString(2, accidno);
						pstmtUpdate.setString(3, applydate);
						pstmtUpdate.setString(4, nowstat);
						pstmtUpdate.setString(5, chgdate);
						pstmtUpdate.setString(6, useddate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.ATALAPL----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.ATALAPL PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Rebuilds TR_AGAPL with rows whose status at index 9 is "1"; no id check is made, and dates
	 * that do not parse become NULL.
	 */
	private static boolean AGAPL(int dLength) throws SQLException, IOException {
		RemoveData("TR_AGAPL");
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_AGAPL (ACCIDNO, PRODID, APPLYDATE, STOPDATE, STATDATE) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String stat;
		String accIdno;
		String prodId;
		String applyDate;
		String stopDate;
		String statDate;
		int i = 1;
		int total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_AGAPL ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length == dLength) {
				stat = removeSpaces(arr[9]);
				if ("1".equals(stat)) {
					accIdno = removeSpaces(arr[3]);
					prodId = removeSpaces(arr[0]);
					applyDate = removeSpaces(arr[18]);
					stopDate = removeSpaces(arr[19]);
					statDate = removeSpaces(arr[13]);

					applyDate = Validate.isDate(applyDate, "yyyyMMdd") ? applyDate : null;
					stopDate = Validate.isDate(stopDate, "yyyyMMdd") ? stopDate : null;
					statDate = Validate.isDate(statDate, "yyyyMMdd") ? statDate : null;

					if (accIdno.length() > 13) {
						_logger.error(String.format("accIdno length error: %d, %s", i, accIdno));
					} else if (prodId.length() > 7) {
						_logger.error(String.format("prodId length error: %d, %s", i, prodId));
					} else {
						pstmtUpdate.setString(1, accIdno);
						pstmtUpdate.setString(2, prodId);
						pstmtUpdate.setString(3, applyDate);
						pstmtUpdate.setString(4, stopDate);
						pstmtUpdate.setString(5, statDate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_AGAPL----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.TR_AGAPL PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Rebuilds TR_QAMST from ":=" lines with a valid id at index 2, decoding the signed balance at
	 * index 4.
	 */
	private static boolean QAMASTER(int dLength) throws SQLException, IOException {
		RemoveData("TR_QAMST");
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_QAMST (IDCODE, PRDCODE, ACCIDNO, BAL, OPENDATE) VALUES(?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String idcode;
		String prdcode;
		String accidno;
		String bal;
		String opendate;
		int i = 1;
		int total = 0;
		int digits = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.QAMST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();
			
			arr = line.split(":=");
			if (arr.length == dLength) {
				idcode = removeSpaces(arr[2]);
				if(Validate.isID(idcode)) {
					prdcode = removeSpaces(arr[1]);
					accidno = removeSpaces(arr[0]);
					// Unlike SAMASTER, the balance is trimmed before the sign position and length
					// are checked.
					bal = removeSpaces(arr[4]);
					opendate = removeSpaces(arr[3]);

					opendate = Validate.isDate(opendate, "yyyyMMdd") ? opendate : null;

					// 負數格式轉換
					digits = bal.length() < 15 ? -1 : _negNumCode.indexOf(bal.substring(14, 15));
					// Same sign rule as in SAMASTER. A bal shorter than 15 characters after
					// trimming has no sign character and goes to the checks below as it is.
					String amount = (digits > -1 && digits < 10)
							? "-" + bal.substring(0, 14) + digits
							: bal;

					if (prdcode.length() > 7) {
						_logger.error(String.format("prdCode length error: %d, %s", i, prdcode));
					} else if (accidno.length() > 13) {
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					} else if (bal.length() > 15 || !Validate.isInteger(amount)) {
						_logger.error(String.format("bal length error: %d, %s", i, bal));
					} else {
						pstmtUpdate.setString(1, idcode);
						pstmtUpdate.setString(2, prdcode);
						pstmtUpdate.setString(3, accidno);
						pstmtUpdate.setString(4, amount);
						pstmtUpdate.setString(5, opendate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.QAMST----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.QAMST PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Rebuilds TR_CFACCONT with the account and close date of rows whose status at index 8 is 00;
	 * a close date that does not parse becomes NULL.
	 */
	private static boolean CFACCONT(int dLength) throws SQLException, IOException {
		RemoveData("TR_CFACCONT");
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CFACCONT(ACCIDNO, CLSDATE) VALUES (?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		String line = null;
		String accIdNo;
		String custstat = null;
		String clsDate;
		int i = 1;
		int total = 0;
		String[] arr = null;
		_logger.info(String.format("FileTransfer.TR_CFACCONT ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length == dLength) {
				custstat = removeSpaces(arr[8]);
				if ("00".equals(custstat)) {
					accIdNo = removeSpaces(arr[0]);
					clsDate = removeSpaces(arr[7]);

					clsDate = Validate.isDate(clsDate, "yyyyMMdd") ? clsDate : null;

					if (accIdNo.length() > 13) {
						_logger.error(String.format("accIdNo length error: %d, %s", i, accIdNo));
					} else {
						pstmtUpdate.setString(1, accIdNo);
						pstmtUpdate.setString(2, clsDate);
						pstmtUpdate.addBatch();
					}
				}
			} else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}
			
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_CFACCONT----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.TR_CFACCONT PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	//CRM静止用户档案
	private static boolean CRMTR1(String date,String lastBzday,int dLength) throws SQLException, IOException{
	
		//执行前先清空
		RemoveData("TR_CRMTR1");

		// Rebuilds TR_CRMTR1 from "|" lines whose first field is a valid id and whose third field
		// equals lastBzday. j is the keep flag: the first failing check logs the line and sets it
		// to 0, so the remaining checks are skipped.
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CRMTR1 (TN0001,TN0002,TN0003,TN0010,TN0012,TN0013,TN0019,TN0024,TN0000) VALUES (?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String tn0001,tn0002,tn0003,tn0010,tn0012,tn0013,tn0019,tn0024;
		tn0001 = tn0002 = tn0003 = tn0010 = tn0012 = tn0013 = tn0019 = tn0024 = null;
		int i,total,j;
		i = 1;
		total = 0;
		BigDecimal bg0010,bg0012;
		bg0012 = null;
		String[] arr = null;
		j = 0;

		_logger.info(String.format("FileTransfer.CRMTR1 ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}
			if (j==1){

				tn0001 = removeSpaces(arr[0]);
				tn0003 = removeSpaces(arr[2]);

				if (Validate.isID(tn0001) && lastBzday.equals(tn0003)){
					j=1;
				}else{
					j=0;
				}

				if (j==1){
					tn0002 = removeSpaces(arr[1]);
					tn0010 = removeSpaces(arr[9]);
					tn0012 = removeSpaces(arr[11]);
					// sbc2dbcCase is applied without trimming, and only the character at index 4
					// of the result is stored, or an empty string when the result is shorter than
					// five characters.
					tn0013 = StringUtil.sbc2dbcCase(arr[12]);
					tn0019 = removeSpaces(arr[18]);
					tn0024 = removeSpaces(arr[23]);

					if (tn0002.length() > 11){
						_logger.error(String.format("tn0002 length error: %d, %s",i,tn0002));
						j=0;
					}

					if (j==1 && !Validate.isDate(tn0003,"yyyyMMdd")){
						_logger.error(String.format("tn0003 format error: %d, %s",i,tn0003));
						j=0;
					}

					if (j==1 && tn0019.length()>12){
						_logger.error(String.format("tn0019 length error: %d, %s",i,tn0019));
						j=0;
					}

					if (j==1 && tn0024.length()>1){
						_logger.error(String.format("tn0024 length error: %d, %s",i,tn0024));
						j=0;
					}
					bg0010 = null;

					if (j==1 && tn0010.length() == 11 && Validate.isInteger(tn0010)){
						// An 11-digit integer becomes a BigDecimal with four zero decimals, so
						// nothing is rounded despite the ROUND_HALF_UP mode.
						bg0010 = new BigDecimal(tn0010).setScale(4,BigDecimal.ROUND_HALF_UP);
					}else if (j==1){
						_logger.error(String.format("tn0010 format error: %d, %s",i,tn0010));
						j=0;
					}

					if (j==1 && tn0012.length() == 9 && Validate.isInteger(tn0012) ){
						// The nine digits carry two implied decimals: "001234567" becomes
						// "0012345.67", which is 12345.67 and then 12345.6700 at scale 4.
						bg0012 = new BigDecimal(tn0012.substring(0,7) + "." + tn0012.substring(7,9)).setScale(4,BigDecimal.ROUND_HALF_UP);	
					}else if (j==1){
						_logger.error(String.format("tn0012 format error: %d, %s",i,tn0012));
						j=0;
					}

					if (j==1){
						pstmtUpdate.setString(1, tn0001);
						pstmtUpdate.setString(2, tn0002);
						pstmtUpdate.setString(3, tn0003);
						pstmtUpdate.setBigDecimal(4, bg0010);
						pstmtUpdate.setBigDecimal(5, bg0012);
						pstmtUpdate.setString(6, tn0013.length()>4?tn0013.substring(4,5):"");
						pstmtUpdate.setString(7, tn0019);
						pstmtUpdate.setString(8, tn0024);
						// TN0000 receives the run date passed in by parseFile, not a date read
						// from the file.
						pstmtUpdate.setString(9, date);
						pstmtUpdate.addBatch();
					}
				}
			}
			//每50000次批量处理一次
			if (i % 50000 == 0){
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				// A new statement replaces the old one, which is closed, after each commit.
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.CRMTR1----->"+i);
			}
			i++;
		}
		//清理缓存
		if ((i - 1) % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.CRMTR1 PROCESSED %d",total));
		pstmtUpdate.close();
		return true;
	}
	
	
	//CRM未开通用户档案
	private static boolean CRMFUS(int dLength) throws SQLException, IOException{
	
		//执行前先清空
		RemoveData("TR_CRMFUS");

		// Rebuilds TR_CRMFUS with the trimmed first field of each "|" line that has exactly
		// dLength fields, dropping values longer than four characters.
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CRMFUS (FUD001) VALUES (?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String fud001;
		fud001 = null;
		int i,j,total;
		i = 1;
		j = total = 0;
		String[] arr = null;
		
		_logger.info(String.format("FileTransfer.CRMFUS ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length !=dLength){
			    _logger.error(String.format("dLength not match: %d \n%s",i,line));
			    j=0;
		    }else{
		    	j=1;
		    }
			if (j==1){
				fud001 = removeSpaces(arr[0]);
				
				if (fud001.length() > 4){
					_logger.error(String.format("fud001 length error: %d, %s",i,fud001));
					j=0;
				}
				if (j==1){
					pstmtUpdate.setString(1, fud001);
					pstmtUpdate.addBatch();
				}
			}
			//每50000次批量处理一次
			if (i % 50000 == 0){
			    total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			    _connectionBatch.commit();
			    _connectionBatch.setAutoCommit(false);
			    pstmtUpdate.close();
			    pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
			    _logger.info("FileTransfer.CRMFUS----->"+i);
			}
			i++;
		}
		//清理缓存
		if ((i - 1) % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.CRMFUS PROCESSED %d",total));
		pstmtUpdate.close();
		return true;
	}
	
	
	//计算黑名单
	private static boolean CRMBDS(int dLength) throws SQLException, IOException{
	
		//执行前先清空
		RemoveData("TR_CRMBDS");

		// Rebuilds TR_CRMBDS with the first and thirteenth fields of each line, capped at 12 and 2
		// characters; no id check is made.
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_CRMBDS (BD0001,BD0013) VALUES (?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String bd0001,bd0013;
		bd0013 = null;
		int i,j,total;
		i = 1;
		j = total = 0;
		String[] arr = null;

		_logger.info(String.format("FileTransfer.CRMBDS ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");
			if (arr.length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}
			if (j==1){
				bd0001 = removeSpaces(arr[0]);
				bd0013 = removeSpaces(arr[12]);

				if (bd0001.length() > 12){
					_logger.error(String.format("bd0001 length error: %d, %s",i,bd0001));
					j=0;
				}
				else if (bd0013.length() > 2){
					_logger.error(String.format("bd0013 length error: %d, %s",i,bd0013));
					j=0;
				}
				if (j==1){
					pstmtUpdate.setString(1, bd0001);
					pstmtUpdate.setString(2, bd0013);
					pstmtUpdate.addBatch();
				}
			}
			//每50000次批量处理一次
			if (i % 50000 == 0){
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.CRMBDS----->"+i);
			}
			i++;
		}
		//清理缓存
		if ((i - 1) % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.CRMBDS PROCESSED %d",total));
		ShrinkDBLog();
		pstmtUpdate.close();
		return true;
	}
	
	
	//信用卡小额分期
	private static boolean SKCBTRSI(String date,int dLength) throws SQLException, IOException{
		
		// Only this date's CUST_TRANSATION rows in FUD006 are deleted, so other dates keep their
		// rows. The loader then inserts instalment rows from 124-byte lines with TR_TYPE '02' and
		// TR_CODE 'CBG01' fixed in the SQL.
		RemoveTransation(date,new String[]{"FUD006"});
		
		String sqlStr = "INSERT INTO CUST_TRANSATION (GUID,CUST_ID,DATE,TR_DT,CATEGORY_A,CATEGORY_B,CATEGORY_C,CATEGORY_D,ACC_NUM,AUT_CODE,AMONUT,FEE,TR_PATH,TR_TYPE,TR_CODE)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,?,?,'02','CBG01')";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i,j,total;
		i = 1;
		j = total = 0;
		BigDecimal amt,fee;
		String id,tr_dt,category_A,category_B,category_C,category_D,acc_num,aut_code,amount,hand,tr_path = null;
		
		fee = null;

		_logger.info(String.format("FileTransfer.SKCBTRSI ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();
			// The record length is measured in bytes of the data charset, and the fields below are
			// cut at byte offsets too.
			if (line.getBytes(_tb.charsetNameD).length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}

			if (j==1){
				
				id = bytesOf(line, 0, 11).replaceAll("\\s", "");
				if (Validate.isID(id)){
					tr_dt = bytesOf(line, 11, 19).replaceAll("\\s", "");
					category_A = bytesOf(line, 19, 25).replaceAll("\\s", "");
					category_B = "FUD006";
					category_C = bytesOf(line, 31, 37).replaceAll("\\s", "");
					category_D = bytesOf(line, 37, 43).replaceAll("\\s", "");
					aut_code = bytesOf(line, 43, 51).replaceAll("\\s", "");
					acc_num = bytesOf(line, 51, 70).replaceAll("\\s", "");
					amount = bytesOf(line, 80, 94).replaceAll("\\s", "");
					hand = bytesOf(line, 94, 108).replaceAll("\\s", "");
					tr_path = bytesOf(line, 108, 118).replaceAll("\\s", "");
					// Any path other than TFM001, including an empty field, is stored as TFM002.
					tr_path = "TFM001".equals(tr_path)?tr_path:"TFM002";
					
					if (j==1 && !Validate.isDate(tr_dt,"yyyyMMdd")){
						_logger.error(String.format("tr_dt format error: %d, %s",i,tr_dt));
						j=0;
					}

					if (j == 1 && !Validate.isInteger(amount)){
						_logger.error(String.format("amount1 format error: %d, %s",i,amount));
						j=0;
					}
					if (j == 1 && !Validate.isInteger(hand)){
						_logger.error(String.format("fee2 format error: %d, %s",i,hand));
						j=0;
					}

					if (j==1){

						
						// Amount and fee are whole numbers stored at scale 4; no implied decimal
						// places are applied in this loader.
						amt = new BigDecimal(amount).setScale(4,BigDecimal.ROUND_HALF_UP);
						fee = new BigDecimal(hand).setScale(4,BigDecimal.ROUND_HALF_UP);

						pstmtUpdate.setString(1, id);
				    	pstmtUpdate.setString(2, date);
						pstmtUpdate.setString(3, tr_dt);
						pstmtUpdate.setString(4, category_A);
						pstmtUpdate.setString(5, category_B);
						pstmtUpdate.setString(6, category_C);
						pstmtUpdate.setString(7, category_D);
						pstmtUpdate.setString(8, acc_num);
						pstmtUpdate.setString(9, aut_code);
						pstmtUpdate.setBigDecimal(10, amt);
						pstmtUpdate.setBigDecimal(11, fee);
				    	pstmtUpdate.setString(12, tr_path);
				    	pstmtUpdate.addBatch();
					}
				}
			}
			//每30000次批量处理一次
			if (i % 30000 == 0){
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.SKCBTRSI----->"+i);
			}
			i++;
		}
		//清理缓存
		if ((i - 1) % 30000 != 0){// not the perfect 30000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBTRSI PROCESSED %d",total));
		pstmtUpdate.close();
		return true;
	}
	
	//信用卡普通消费
	private static boolean SKCBDPT(String date,int dLength) throws SQLException, IOException{

		// Deletes this date's DPT000 transactions and loads purchase rows from 135-byte lines,
		// each with a 10-byte id and an amount and a fee split into 10 integer and 4 fraction
		// digits.
		RemoveTransation(date,new String[]{"DPT000"});
		
		String sqlStr = "INSERT INTO CUST_TRANSATION (GUID,CUST_ID,DATE,TR_DT,CATEGORY_A,CATEGORY_B,CATEGORY_C,ACC_NUM,TR_CODE,AMONUT,FEE,MCC_CODE,TR_TYPE)  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,?,'02')";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i,j,total;
		i = 1;
		j = total = 0;
		Double amt,fee;
		String id,tr_dt,category_A,category_B,category_C,acc_num,tr_code,amount1,amount2,fee1,fee2,mcc_code = null;
		
		amt = fee = 0.00;

		_logger.info(String.format("FileTransfer.SKCBTRSI ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}

			if (j==1){
				
				id = bytesOf(line, 0, 10).replaceAll("\\s", "");
				if (Validate.isID(id)){
					// The transaction date spans 14 bytes here and is stored without any date
					// check.
					tr_dt = bytesOf(line, 10, 24).replaceAll("\\s", "");
					category_A = bytesOf(line, 24, 30).replaceAll("\\s", "");
					category_B = bytesOf(line, 30, 36).replaceAll("\\s", "");
					category_C = bytesOf(line, 36, 42).replaceAll("\\s", "");
					tr_code = bytesOf(line, 48, 58).replaceAll("\\s", "");
					
					acc_num = bytesOf(line, 58, 77).replaceAll("\\s", "");
					amount1 = bytesOf(line, 87, 97).replaceAll("\\s", "");
					amount2 = bytesOf(line, 97, 101).replaceAll("\\s", "");
					fee1 = bytesOf(line, 101, 111).replaceAll("\\s", "");
					fee2 = bytesOf(line, 111, 115).replaceAll("\\s", "");
					mcc_code = bytesOf(line, 115, 125).replaceAll("\\s", "");
					
					// An empty fraction part reads as .0; the row is skipped when the joined parts
					// are not a number.
					if (!Validate.isInteger(amount1 + amount2)) {
						_logger.error(String.format("amount format error: %d, %s.%s", i, amount1, amount2));
					} else if (!Validate.isInteger(fee1 + fee2)) {
						_logger.error(String.format("fee format error: %d, %s.%s", i, fee1, fee2));
					} else {
						// The integer and fraction parts are joined as text: "0000012345" and "6700"
						// give 12345.67.
						amt = Double.parseDouble(String.format("%s.%s", amount1,amount2));
						fee = Double.parseDouble(String.format("%s.%s", fee1,fee2));

					
						pstmtUpdate.setString(1, id);
				    	pstmtUpdate.setString(2, date);
						pstmtUpdate.setString(3, tr_dt);
						pstmtUpdate.setString(4, category_A);
						pstmtUpdate.setString(5, category_B);
						pstmtUpdate.setString(6, category_C);
						pstmtUpdate.setString(7, acc_num);
						pstmtUpdate.setString(8, tr_code);
						pstmtUpdate.setDouble(9, amt);
						pstmtUpdate.setDouble(10, fee);
						pstmtUpdate.setString(11, mcc_code);
				    	pstmtUpdate.addBatch();
					}

				}
			}
			//每30000次批量处理一次
			if (i % 30000 == 0){
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.SKCBTRSI----->"+i);
			}
			i++;
		}
		//清理缓存
		if ((i - 1) % 30000 != 0){// not the perfect 30000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBTRSI PROCESSED %d",total));
		pstmtUpdate.close();
		return true;
	}
	
	//Upload transation flow data
	private static boolean FSTXN(String date,int dLength) throws SQLException, IOException{
	
		// Rebuilds TR_FSTXN from ":=" lines with a valid id, joining the date and time fields into
		// one yyyyMMddHHmmss value, decoding the signed amount and inserting only amounts above
		// zero.
		RemoveData("TR_FSTXN");
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FSTXN (DATE, IDCODE, ENTRYDT, TXNIDCD, ACCIDNO, CURCD, TXNAMT, CHANNEL, TXNSEQ) VALUES(?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String idCode,entryDt,txnIdcd,accIdno,curcd,txnAmt,channel,txnTlr,txnSer = null;
		int i,j,total,digits;
		i = 1;
		j = total = digits = 0;
		String[] arr = null;

		_logger.info(String.format("FileTransfer.FSTXN ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();

			arr = line.split(":=");
			if (arr.length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}
			if (j==1){
				idCode = removeSpaces(arr[1]);


				if (Validate.isID(idCode)){
					// The two fields are joined before trimming, so an 8-character date and a
					// 6-character time make the 14 characters the yyyyMMddHHmmss check expects.
					entryDt = removeSpaces(arr[2] + arr[3]);//Date + Time
					txnIdcd = removeSpaces(arr[4]);
					accIdno = removeSpaces(arr[0]);
					curcd = removeSpaces(arr[5]);
					// The raw amount keeps its spaces; one shorter than 15 characters has no sign
					// character and goes to the checks as it is.
					txnAmt = arr[6];
					channel = removeSpaces(arr[7]);
					txnTlr = removeSpaces(arr[8]);
					txnSer = removeSpaces(arr[9]);

					//Deals with tail numric overlap
					digits = txnAmt.length() < 15 ? -1 : _negNumCode.indexOf(txnAmt.substring(14,15));
					String amount;

					if (digits > -1 && digits < 10){
						amount = "-"+txnAmt.substring(0, 14)+digits;

					}else{
						amount = txnAmt;
					}

					
					if (!Validate.isDate(entryDt,"yyyyMMddHHmmss")){
						_logger.error(String.format("entRydt length error: %d, %s",i,entryDt));
						j=0;
					}
					if (j==1 && txnIdcd.length()>5){
						_logger.error(String.format("txnIdcd length error: %d, %s",i,txnIdcd));
						j=0;
					}
					if (j==1 && accIdno.length()>13){
						_logger.error(String.format("accIdno length error: %d, %s",i,accIdno));
						j=0;
					}
					if (j==1 && curcd.length()>3){
						_logger.error(String.format("curcd length error: %d, %s",i,curcd));
						j=0;
					}
					if (j==1 && (txnAmt.length()>15 || !Validate.isInteger(amount))){
						_logger.error(String.format("txnAmt foromat error: %d, %s",i,txnAmt));
						j=0;
					}
					if (j==1 && channel.length()>2){
						_logger.error(String.format("chanNel length error: %d, %s",i,channel));
						j=0;
					}
					// TXNSEQ is the teller and serial joined together, and the combined text must
					// fit in 13 characters.
					if (j==1 && (txnTlr + txnSer).length()>13){
						_logger.error(String.format("TXNSEQ length error: %d, %s",i,txnTlr + txnSer));
						j=0;
					}
					//only positive amounts are inserted
					if (j==1){
						// Zero amounts and amounts made negative by a sign character are dropped
						// here without a log line.
						if (new BigInteger(amount).compareTo(new BigInteger("0")) > 0){
							pstmtUpdate.setString(1, date);
							pstmtUpdate.setString(2, idCode);
							pstmtUpdate.setString(3, entryDt);
							pstmtUpdate.setString(4, txnIdcd);
							pstmtUpdate.setString(5, accIdno);
							pstmtUpdate.setString(6, curcd);
							pstmtUpdate.setString(7, amount);//正负处理
							pstmtUpdate.setString(8, channel);
							pstmtUpdate.setString(9, txnTlr + txnSer);
							pstmtUpdate.addBatch();
						}
					}
				}
			}
			//每50000次批量处理一次
			if (i % 50000 == 0){
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.TR_FSTXN----->"+i);
			}
			i++;
		}
		//清理缓存
		if ((i - 1) % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_FSTXN PROCESSED %d",total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * TR_FTTXR 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean FTTXR(String date, int dLength) throws SQLException, IOException {

		// Rebuilds TR_FTTXR from "|" lines with exactly dLength fields; no id check is made, the
		// date and time come from indexes 5 and 18, and only positive amounts are inserted.
		RemoveData("TR_FTTXR");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_FTTXR (DATE, ENTRYDT, TXNIDCD, ACCIDNO, CURCD, TXNAMT, CHANNEL, TXNSEQ) VALUES (?,?,?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.FTTXR ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();

			arr = line.split("\\|");

			if (arr.length == dLength) {

				String entrydt = removeSpaces(arr[5] + arr[18]);
				String txnidcd = removeSpaces(arr[8]);
				String accidno = removeSpaces(arr[0]);
				String curcd = removeSpaces(arr[1]);
				String txnamt = removeSpaces(arr[23]);
				String channel = removeSpaces(arr[66]);
				String txntlr = removeSpaces(arr[14]);
				String txnser = removeSpaces(arr[15]);
				String amount;

				// The last of the 15 amount characters is looked up in _negNumCode. A position 0
				// to 9 marks a negative amount, and that position becomes the last digit. For
				// example, if the code at position 3 ends "00000000000123", the amount becomes
				// "-000000000001233". Any other character, or a value shorter
				// than 15 characters, leaves the text as is.
				digits = txnamt.length() < 15 ? -1 : _negNumCode.indexOf(txnamt.substring(14, 15));
				// The non-short-circuit & evaluates both comparisons, which gives the same result
				// as && here because neither side has side effects.
				if (digits > -1 & digits < 10)
					amount = "-" + txnamt.substring(0, 14) + digits ;
				else
					amount = txnamt;

				if (!Validate.isDate(entrydt,"yyyyMMddHHmmss"))
					_logger.error(String.format("entrydt format error: %d, %s", i, entrydt));
				else if (txnidcd.length() > 5)
					_logger.error(String.format("txnIdcd length error: %d, %s", i, txnidcd));
				else if (accidno.length() > 13)
					_logger.error(String.format("accidno length error: %d, %s", i, accidno));
				else if (curcd.length() > 3)
					_logger.error(String.format("curcd length error: %d, %s", i, curcd));
				else if (txnamt.length() > 15 || !Validate.isInteger(amount))
					_logger.error(String.format("txnamt length error: %d, %s", i, txnamt));
				else if (channel.length() > 2)
					_logger.error(String.format("channel length error: %d, %s", i, channel));
				else if ((txntlr + txnser).length() > 13)
					_logger.error(String.format("TXNSEQ length error: %d, %s", i, txntlr + txnser));
				else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0) {

					pstmtUpdate.setString(1, date);
					pstmtUpdate.setString(2, entrydt);
					pstmtUpdate.setString(3, txnidcd);
					pstmtUpdate.setString(4, accidno);
					pstmtUpdate.setString(5, curcd);
					pstmtUpdate.setString(6, amount);
					pstmtUpdate.setString(7, channel);
					pstmtUpdate.setString(8, txntlr + txnser);
					pstmtUpdate.addBatch();
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.FTTXR----->" + i);
			}
			i++;
        }
        if ((i - 1) % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.FTTXR PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * TR_TITXNREC 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean TITXNREC(String date, int dLength) throws SQLException, IOException {

		// Rebuilds TR_TITXNREC from ":=" lines; the fifth field is cut into a 6-character teller
		// part and a 7-character serial part that are joined again for TXNSEQ.
		RemoveData("TR_TITXNREC");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_TITXNREC (DATE, ENTRYDT, TXNIDCD, ACCIDNO, TXNAMT, TXNSEQ) VALUES (?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.TITXNREC ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();

			arr = line.split(":=");

			if (arr.length == dLength) {

				String entrydt = removeSpaces(arr[1] + arr[2]);
				String txnidcd = removeSpaces(arr[3]);
				String accidno = removeSpaces(arr[0]);
				String txnamt  = removeSpaces(arr[4]);
				// substring(0, 6) and substring(6, 13) need that field to have at least 13
				// characters; a shorter field throws StringIndexOutOfBoundsException, which ends
				// the load in parseFile's general catch.
				String txntlr  = removeSpaces(arr[5].substring(0, 6));
				String txnser  = removeSpaces(arr[5].substring(6, 13));
				String amount;

				digits = txnamt.length() < 15 ? -1 : _negNumCode.indexOf(txnamt.substring(14, 15));
				if (digits > -1 & digits < 10)
					amount = "-" + txnamt.substring(0, 14) + digits ;
				else
					amount = txnamt;

				if (!Validate.isDate(entrydt,"yyyyMMddHHmmss"))
					_logger.error(String.format("entrydt format error: %d, %s", i, entrydt));
				else if (txnidcd.length() > 5)
					_logger.error(String.format("txnIdcd length error: %d, %s", i, txnidcd));
				else if (accidno.length() > 13)
					_logger.error(String.format("accidno length error: %d, %s", i, accidno));
				else if (txnamt.length() > 15 || !Validate.isInteger(amount))
					_logger.error(String.format("txnamt length error: %d, %s", i, txnamt));
				else if ((txntlr + txnser).length() > 13)
					_logger.error(String.format("TXNSEQ length error: %d, %s", i, txntlr + txnser));
				else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0)  {

					pstmtUpdate.setString(1, date);
					pstmtUpdate.setString(2, entrydt);
					pstmtUpdate.setString(3, txnidcd);
					pstmtUpdate.setString(4, accidno);
					// A row reaching this point never carries a sign character, since one makes
					// the amount negative and fails the check above, so the raw txnamt stored here
					// equals the decoded amount.
					pstmtUpdate.setString(5, txnamt);
					pstmtUpdate.setString(6, txntlr + txnser);
					pstmtUpdate.addBatch();
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TITXNREC----->" + i);
			}
			i++;
        }
        if ((i - 1) % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.TITXNREC PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * TR_SATXN 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean SATXNREC(String date, int dLength) throws SQLException, IOException {

		// Rebuilds TR_SATXN from ":=" lines with a valid id at index 1, storing only amounts that
		// are positive after sign decoding.
		RemoveData("TR_SATXN");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_SATXN (DATE, IDCODE, ENTRYDT, TXNIDCD, ACCIDNO, TXNAMT, TXNSEQ) VALUES(?,?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String txnAmt;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.SATXN ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split(":=");

			if (arr.length == dLength) {

				String idCode = removeSpaces(arr[1]);

				if (Validate.isID(idCode)) {
					String entryDt = removeSpaces(arr[2] + arr[3]);
					String txnIdcd = removeSpaces(arr[4]);
					String accIdno = removeSpaces(arr[0]);
					// The amount is taken untrimmed, so padding shifts the sign position and must
					// be absent for isInteger to pass.
					txnAmt  = arr[6];
					String txnSeq  = removeSpaces(arr[7]);
					String amount;

					digits = txnAmt.length() < 15 ? -1 : _negNumCode.indexOf(txnAmt.substring(14, 15));
					if (digits > -1 & digits < 10)
						amount = "-" + txnAmt.substring(0, 14) + digits ;
					else
						amount = txnAmt;

					if (!Validate.isDate(entryDt,"yyyyMMddHHmmss"))
						_logger.error(String.format("entrydt format error: %d, %s", i, entryDt));
					else if (txnIdcd.length() > 5)
						_logger.error(String.format("txnIdcd length error: %d, %s", i, txnIdcd));
					else if (accIdno.length() > 13)
						_logger.error(String.format("accIdno length error: %d, %s", i, accIdno));
					else if (txnAmt.length() > 15 || !Validate.isInteger(amount))
						_logger.error(String.format("txnAmt length error: %d, %s", i, txnAmt));
					else if (txnSeq.length() > 13)
						_logger.error(String.format("txnSeq length error: %d, %s", i, txnSeq));
					else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0) {

						pstmtUpdate.setString(1, date);
						pstmtUpdate.setString(2, idCode);
						pstmtUpdate.setString(3, entryDt);
						pstmtUpdate.setString(4, txnIdcd);
						pstmtUpdate.setString(5, accIdno);
						pstmtUpdate.setString(6, amount);
						pstmtUpdate.setString(7, txnSeq);
						pstmtUpdate.addBatch();
					}
				}
			}
			else {
				// This log line also shows the number of fields found, which helps tell a short
				// line from a wrong separator.
				_logger.error(String.format("dLength not match: %d(%d) \n%s", i, arr.length, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_SATXN----->" + i);
			}
			i++;
        }
        if ((i - 1) % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }
		_logger.info(String.format("FileTransfer.TR_SATXN PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * TR_QATXN 테이블에 데이터 삽입
	 * @param date 적재일자
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean QATXNREC(String date, int dLength) throws SQLException, IOException {

		// Follows SATXNREC for TR_QATXN: a valid id at index 1, date and time joined, untrimmed
		// amount decoded, and only positive amounts inserted.
		RemoveData("TR_QATXN");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_QATXN (DATE, IDCODE, ENTRYDT, TXNIDCD, ACCIDNO, TXNAMT, TXNSEQ) VALUES (?,?,?,?,?,?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		int digits = 0;
		String amount;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.QATXN ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split(":=");

			if (arr.length == dLength) {

				String idcode = removeSpaces(arr[1]);
				if(Validate.isID(idcode)) {

					String entrydt = removeSpaces(arr[2] + arr[3]);
					String txnidco = removeSpaces(arr[4]);
					String accidno = removeSpaces(arr[0]);
					String txnamt  = arr[6];
					String txnseq  = removeSpaces(arr[7]);

					digits = txnamt.length() < 15 ? -1 : _negNumCode.indexOf(txnamt.substring(14, 15));
					if (digits > -1 & digits < 10)
						amount = "-" + txnamt.substring(0, 14) + digits ;
					else
						amount = txnamt;

					if (!Validate.isDate(entrydt,"yyyyMMddHHmmss"))
						_logger.error(String.format("entrydt length error: %d, %s", i, entrydt));
					else if (txnidco.length() > 5)
						_logger.error(String.format("txnidco length error: %d, %s", i, txnidco));
					else if (accidno.length() > 13)
						_logger.error(String.format("accidno length error: %d, %s", i, accidno));
					else if (txnamt.length() > 15 || !Validate.isInteger(amount))
						_logger.error(String.format("txnamt length error: %d, %s", i, txnamt));
					else if (txnseq.length() > 13)
						_logger.error(String.format("txnseq length error: %d, %s", i, txnseq));
					else if (new BigInteger(amount).compareTo(BigInteger.ZERO)>0)  {

						pstmtUpdate.setString(1, date);
						pstmtUpdate.setString(2, idcode);
						pstmtUpdate.setString(3, entrydt);
						pstmtUpdate.setString(4, txnidco);
						pstmtUpdate.setString(5, accidno);
						pstmtUpdate.setString(6, amount);
						pstmtUpdate.setString(7, txnseq);
						pstmtUpdate.addBatch();
					}
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.QATXN----->" + i);
			}
			i++;
        }
        if ((i - 1) % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.QATXN PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * TR_ATRECORD 테이블에 데이터 삽입
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean ATRECORD(int dLength) throws SQLException, IOException {

		// Rebuilds TR_ATRECORD from "|" lines: a sequence number cut from the first field and the
		// change amount at index 28. DATE is filled by the database with CONVERT style 112, which
		// renders today's date as yyyymmdd.
		RemoveData("TR_ATRECORD");
		_connectionBatch.setAutoCommit(false);

        String sqlStr = "INSERT INTO TR_ATRECORD (DATE, TXNSEQNO, CHGAMT) VALUES(convert(varchar, getdate(), 112),?,?)";
        PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

        int i = 1;
        int total = 0;
		String[] arr = null;

        /**
         * Read Data
         */
        _logger.info(String.format("FileTransfer.ATRECORD ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");

			if (arr.length == dLength) {
				// substring(4, 17) takes 13 characters, so the first field must have at least 17
				// characters or the load ends with an exception.
				String txnSeqno = removeSpaces(arr[0].substring(4, 17));
				String chgAmt = removeSpaces(arr[28]);

				if (txnSeqno.length() > 17)
					_logger.error(String.format("txnSeqno length error: %d, %s", i, txnSeqno));
				else if (chgAmt.length() > 6)
					_logger.error(String.format("chgAmt length error: %d, %s", i, chgAmt));
				else {

					pstmtUpdate.setString(1, txnSeqno);
					pstmtUpdate.setString(2, chgAmt);
					pstmtUpdate.addBatch();
				}
			}
			else {
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			}

			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.TR_ATRECORD----->" + i);
			}
			i++;
        }
        if ((i - 1) % 50000 != 0) {
            total += IntStream.of(pstmtUpdate.executeBatch()).sum();
            _connectionBatch.commit();
        }

		_logger.info(String.format("FileTransfer.TR_ATRECORD PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * CUST_SERVICE 테이블에 데이터 삽입
	 *
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	private static boolean ATCSTELE(int dLength) throws SQLException, IOException {

		//개별 서비스를 삭제한다.
		String[] svc_ids = new String[] {
				"SVC004"
				,"SVC005"
				};
		// Clears services SVC004 and SVC005, then inserts one row per 27-byte line with a valid id
		// and status "01" at bytes 17 to 19; account, remark date and enable date are sent as
		// NULL.
		RemoveService(svc_ids);

		String sqlStr = "INSERT INTO CUST_SERVICE (GUID,CUSTID,SVC_ID,ACC_NUM,APPLY_DT,RMK_DT,ENABLE_DT,MOD_ID,MOD_TIME,COF_ID,COF_TIME)"
				+ "  VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,'system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

		String id, svc_id, acc_num, apply_dt, rmk_dt, enable_dt, stat;
		enable_dt = null;
		int i = 1;
		int total = 0;
		_logger.info(String.format("FileTransfer.ATCSTELE ROWS %d", _tb.DataSize));
		while(_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// This is a fixed-width record, and its length is checked in bytes of the data
			// charset. The fields below are cut at byte positions too.
			if (line.getBytes(_tb.charsetNameD).length != dLength)
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			else {
				id = bytesOf(line, 0, 11).replaceAll("\\s","");
				// stat keeps its spaces, so it must be exactly "01" for the row to be kept.
				stat = bytesOf(line, 17, 19);

				if (Validate.isID(id) && "01".equals(stat)) {
					svc_id = bytesOf(line, 11, 17).replaceAll("\\s","");
					acc_num = null;
					apply_dt = bytesOf(line, 19, 27).replaceAll("\\s","");
					rmk_dt = null;
					enable_dt = null;

					if (apply_dt.length() > 0 && !Validate.isDate(apply_dt,"yyyyMMdd")) {
						_logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
					}
					else {
						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, svc_id);
						pstmtUpdate.setString(3, acc_num);
						pstmtUpdate.setString(4, apply_dt);
						pstmtUpdate.setString(5, rmk_dt);
						pstmtUpdate.setString(6, enable_dt);
						pstmtUpdate.addBatch();
					}
				}
			}
			if (i % 30000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.ATCSTELE----->" + i);
			}
			i++;
		}
		if ((i - 1) % 30000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.ATCSTELE PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Replaces the CUST_PRODUCT rows of FUD006 with point rows from 110-byte lines; category B is
	 * fixed as FUD006 and the point value is a whole number stored at scale 4.
	 */
	private static boolean SKCBPTSI(int dLength) throws SQLException, IOException {
		RemoveProduct(new String[] { "FUD006" });

		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,CATEGORY_D,ACC_NUM,AMONUT,APPLY_DT,EXPIRY_DT,CARD_TYPE,PAY_TRANS,MOD_ID,MOD_TIME,COF_ID,COF_TIME) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,'N','system',GETDATE(),'system',GETDATE())";

		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, category_A, category_B, category_C, category_D, acc_num, amount, apply_dt, expire_dt, card_type;
		BigDecimal amt=null;
		_logger.info(String.format("FileTransfer.SKCBPTSI ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			// The length check counts bytes in charsetNameD, and so do the offsets below.
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
					id = bytesOf(line, 0, 11).replaceAll("\\s", "");//ID
				if (Validate.isID(id)) {
					category_A = bytesOf(line, 11, 17).replaceAll("\\s", "");//Barcode
					category_B = "FUD006";
					category_C = bytesOf(line, 23, 29).replaceAll("\\s", "");//Barcode			        
					category_D = bytesOf(line, 29, 35).replaceAll("\\s", "");//Barcode
			        acc_num = bytesOf(line, 35, 54).replaceAll("\\s", "");//卡號
			        amount = bytesOf(line, 54, 68).replaceAll("\\s", "");//點數
			        apply_dt = bytesOf(line, 68, 76).replaceAll("\\s", "");//累積生效時間
			        expire_dt = bytesOf(line, 86, 94).replaceAll("\\s", "");//累積失效時間
			        card_type = bytesOf(line, 94, 100).replaceAll("\\s", "");//紅利別
			        if (apply_dt.length()>0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
						_logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
					}
			        else if (expire_dt.length()>0 && !Validate.isDate(expire_dt, "yyyyMMdd")) {
						_logger.error(String.format("expire_dt format error: %d, %s", i, expire_dt));
					}
			        else if (!Validate.isInteger(amount)) {
						_logger.error(String.format("amount1 format error: %d, %s", i, amount));
					}
			        else {
				        
			        	amt = (new BigDecimal(amount)).setScale(4, BigDecimal.ROUND_HALF_UP);

						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, category_A);
						pstmtUpdate.setString(3, category_B);
						pstmtUpdate.setString(4, category_C);
						pstmtUpdate.setString(5, category_D);
						pstmtUpdate.setString(6, acc_num);
						pstmtUpdate.setBigDecimal(7, amt);
						// Empty dates are stored as empty strings in this loader, not as NULL.
						pstmtUpdate.setString(8, apply_dt);
						pstmtUpdate.setString(9, expire_dt);
						pstmtUpdate.setString(10, card_type);
						pstmtUpdate.addBatch();
			        }
				}
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 30000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate.close();
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.SKCBPTSI----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 30000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBPTSI PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Deletes this date's CRD000 transactions and inserts card spending rows from 130-byte lines,
	 * with FEE 0, TR_PATH 'TFM002' and TR_TYPE '02' fixed in the SQL.
	 */
	private static boolean SKCBPRCC(String date, int dLength) throws SQLException, IOException {
		RemoveTransation(date, new String[] { "CRD000" });

		String sqlStr = "INSERT INTO CUST_TRANSATION (GUID,CUST_ID,DATE,TR_DT,CATEGORY_A,CATEGORY_B,ACC_NUM,TR_CODE,AUT_CODE,AMONUT,FEE,MCC_CODE,TR_PATH,TR_TYPE) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,0,?,'TFM002','02')";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, tr_dt, category_A, category_B, acc_num, aut_code, amount1, amount2, mcc_code;
		Double amt = 0.0;
		_logger.info(String.format("FileTransfer.SKCBPRCC ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
					id = bytesOf(line, 0, 11).replaceAll("\\s", "");//ID
					if (Validate.isID(id)) {
						tr_dt = bytesOf(line, 11, 19).replaceAll("\\s", "");//消費日期
						category_A = bytesOf(line, 19, 25).replaceAll("\\s", "");//Barcode
						category_B = bytesOf(line, 25, 31).replaceAll("\\s", "");//Barcode
				        acc_num = bytesOf(line, 53, 72).replaceAll("\\s", "");//卡號
				        aut_code = bytesOf(line, 72, 82).replaceAll("\\s", "");//授權碼
				        amount1 = bytesOf(line, 82, 92).replaceAll("\\s", "");//點數
				        amount2 = bytesOf(line, 92, 96).replaceAll("\\s", "");//點數
				        mcc_code = bytesOf(line, 110, 120).replaceAll("\\s", "");//MCC
				        if (!Validate.isDate(tr_dt, "yyyyMMdd")) {
							_logger.error(String.format("tr_dt format error: %d, %s", i, tr_dt));
						}
				        else if (!Validate.isInteger(amount1)) {
							_logger.error(String.format("amount1 format error: %d, %s", i, amount1));
						}
				        else if (!Validate.isInteger(amount2)) {
							_logger.error(String.format("amount2 format error: %d, %s", i, amount2));
						}
				        else {
				        
				        	// The integer and fraction parts are joined with a point, so
				        	// "0000000150" and "0000" give 150.0.
				        	amt = Double.parseDouble(String.format("%s.%s",amount1,amount2));

				        	pstmtUpdate.setString(1, id);
				        	pstmtUpdate.setString(2, date);
							pstmtUpdate.setString(3, tr_dt);
							pstmtUpdate.setString(4, category_A);
							pstmtUpdate.setString(5, category_B);
							pstmtUpdate.setString(6, acc_num);
							// A positive amount gets CS001, and any other amount gets CS002.
							pstmtUpdate.setString(7, amt>0.0 ? "CS001" : "CS002");
							pstmtUpdate.setString(8, aut_code);
							pstmtUpdate.setDouble(9, amt);
							pstmtUpdate.setString(10, mcc_code);
							pstmtUpdate.addBatch();
				        }
					}
		        
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 30000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate.close();
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.SKCBPRCC----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 30000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.SKCBPRCC PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Replaces the CUST_PRODUCT rows of FUD005 with rows from 108-byte lines whose expiry date is
	 * on or after the run date; the amount is joined from 10 integer and 4 fraction digits.
	 */
	private static boolean SKCBFIP000(int dLength) throws SQLException, IOException {
		RemoveProduct(new String[] { "FUD005" });

		String sqlStr = "INSERT INTO CUST_PRODUCT (GUID,CUSTID,CATEGORY_A,CATEGORY_B,CATEGORY_C,CATEGORY_D,ACC_NUM,AMONUT,APPLY_DT,EXPIRY_DT,ENABLE_DT,CARD_TYPE,PAY_TRANS,MOD_ID,MOD_TIME,COF_ID,COF_TIME) "
				+ " VALUES(REPLACE(NEWID(),'-',''),?,?,?,?,?,?,?,?,?,?,?,'N','system',GETDATE(),'system',GETDATE())";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, category_A, category_B, category_C, category_D, acc_num, apply_dt, expire_dt, enable_dt, amount1, amount2, card_type;
		Double amt = 0.0;
		_logger.info(String.format("FileTransfer.SKCBFIP000 ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
					id = bytesOf(line, 0, 11).replaceAll("\\s", "");//ID
				if (Validate.isID(id)) {
					category_A = bytesOf(line, 11, 17).replaceAll("\\s", "");//Barcode
					category_B = "FUD005";
					category_C = bytesOf(line, 23, 29).replaceAll("\\s", "");//Barcode			        
					category_D = bytesOf(line, 29, 35).replaceAll("\\s", "");//Barcode
			        acc_num = bytesOf(line, 35, 54).replaceAll("\\s", "");//卡號
			        amount1 = bytesOf(line, 54, 64).replaceAll("\\s", "");//點數
			        amount2 = bytesOf(line, 64, 68).replaceAll("\\s", "");//點數
			        apply_dt = bytesOf(line, 68, 76).replaceAll("\\s", "");//累積生效時間
			        card_type = bytesOf(line, 84, 86).replaceAll("\\s", "");//卡別
			        expire_dt = bytesOf(line, 86, 94).replaceAll("\\s", "");//累積失效時間
			        enable_dt = bytesOf(line, 100, 108).replaceAll("\\s", "");//點數生效日
			        if (apply_dt.length()>0 && !Validate.isDate(apply_dt, "yyyyMMdd")) {
						_logger.error(String.format("apply_dt format error: %d, %s", i, apply_dt));
					}
			        else if (expire_dt.length()>0 && !Validate.isDate(expire_dt, "yyyyMMdd")) {
						_logger.error(String.format("expire_dt format error: %d, %s", i, expire_dt));
					}
			        else if (enable_dt.length()>0 && !Validate.isDate(enable_dt, "yyyyMMdd")) {
						_logger.error(String.format("enable_dt format error: %d, %s", i, enable_dt));
					}
			        else if (!Validate.isInteger(amount1)) {
						_logger.error(String.format("amount1 format error: %d, %s", i, amount1));
					}
			        else if (!Validate.isInteger(amount2)) {
						_logger.error(String.format("amount2 format error: %d, %s", i, amount2));
					}
			        
			        else if (expire_dt.compareTo(_fileDates[1])>=0){
				        
			        	amt = Double.parseDouble(String.format("%s.%s",amount1,amount2));

						pstmtUpdate.setString(1, id);
						pstmtUpdate.setString(2, category_A);
						pstmtUpdate.setString(3, category_B);
						pstmtUpdate.setString(4, category_C);
						pstmtUpdate.setString(5, category_D);
						pstmtUpdate.setString(6, acc_num);
						pstmtUpdate.setDouble(7, amt);
						pstmtUpdate.setString(8, apply_dt);
						pstmtUpdate.setString(9, expire_dt);
						pstmtUpdate.setString(10, enable_dt);
						pstmtUpdate.setString(11, card_type);
						pstmtUpdate.addBatch();
			        }
				}
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 30000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate.close();
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.SKCBFIP000----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 30000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.SKCBFIP000 PROCESSED %d", total));
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Deletes TR_NBLIN rows for the run date only, then loads 25-byte lines, committing every
	 * 100000 lines; the id is not validated.
	 */
	private static boolean NBLIN(String date, int dLength) throws SQLException, IOException {
		RemoveData("TR_NBLIN", date);

		String sqlStr = "INSERT INTO TR_NBLIN (ID, DATE,LIN_DT, CH, COUNT) VALUES(?,?,?,?,?)";
		_connectionBatch.setAutoCommit(false);
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		
		int i = 1;
		int total = 0;
		String id, linDt, ch, count;
		String line = "";
		_logger.info(String.format("FileTransfer.NBLIN ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				id = bytesOf(line, 0, 11).replaceAll("\\s", "");//ID
				// The date, channel and count fields keep their spaces, so the count must be four
				// digits with no padding to pass isInteger.
				linDt = bytesOf(line, 11, 19);//LINE 加入日期
				ch = bytesOf(line, 19, 21);//Channel
				count = bytesOf(line, 21, 25);//邀請朋友人數
				if (!Validate.isDate(linDt, "yyyyMMdd")) {
					_logger.error(String.format("linDt format error: %d, %s", i, linDt));
				}
		        else if (!Validate.isInteger(count)) {
					_logger.error(String.format("count format error: %d, %s", i, count));
				}
		        else {
				
		        	pstmtUpdate.setString(1, id);
		        	pstmtUpdate.setString(2, date);
					pstmtUpdate.setString(3, linDt);
					pstmtUpdate.setString(4, ch);
					// The count field is 4 bytes long, so parseInt cannot overflow here.
					pstmtUpdate.setInt(5, Integer.parseInt(count));	
					pstmtUpdate.addBatch();
		        }
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 100000 == 0) {
					total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					pstmtUpdate.close();
					pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
					_logger.info("FileTransfer.NBLIN----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 100000 != 0){
			total = total + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.NBLIN PROCESSED %d", total));
		
		ShrinkDBLog();
		pstmtUpdate.close();
		return true;
	}
	
	/**
	 * Writes each accepted customer twice: a CUST insert on _connectionBatch and a CreateCUST
	 * procedure call on _connectionBonus, both batched and committed every 20000 lines. CUST is
	 * emptied on the batch connection before either statement runs.
	 */
	private static boolean CUST(int dLength) throws SQLException, IOException {
		RemoveData("CUST");

		_connectionBatch.setAutoCommit(false);
		// Both connections are in manual-commit mode from here, so parseFile's finally block may
		// roll back pending work on each of them.
		_connectionBonus.setAutoCommit(false);

		String sqlStr1 = "{CALL CreateCUST(?,?,?,?,?,?,?,?,?,?,?,?)}";
		CallableStatement stmt = _connectionBonus.prepareCall(sqlStr1);
		
		
		String sqlStr2 = "INSERT INTO CUST (ID,GENDER,BIRTH_M,BIRTH_D,CODE,GUARD,STAFF) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr2);
		
		int i = 1;
		int total1 = 0, total2 = 0;
		String id, name, gender, birth, mobile, email, addr1, addr2, sfa, code, guard, staff = null;
		String line = "";
		_logger.info(String.format("FileTransfer.CUST ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				id = bytesOf(line, 0, 11).replaceAll("\\s", "");//ID
				if (Validate.isID(id)) {
					// The name and both addresses lose only ideographic spaces; the other fields
					// lose all ASCII whitespace.
					name = bytesOf(line, 11, 21).replaceAll("\u3000", "");//姓名			        
					gender = bytesOf(line, 21, 23).replaceAll("\\s", "");//性別
			        birth = bytesOf(line, 23, 31).replaceAll("\\s", "");//生日
			        mobile = bytesOf(line, 61, 71).replaceAll("\\s", "");//手機
			        email= bytesOf(line, 31, 61).replaceAll("\\s", "");//email
			        addr1 = bytesOf(line, 71, 121).replaceAll("\u3000", "");//地址
			        addr2 = bytesOf(line, 121, 171).replaceAll("\u3000", "");//地址
			        sfa =  bytesOf(line, 181, 191).replaceAll("\\s", "");//SFA-ID
			        code = bytesOf(line, 191, 193).replaceAll("\\s", "");
			        guard = bytesOf(line, 195, 197).replaceAll("\\s", "");//守護天使
			        staff = bytesOf(line, 211, 213).replaceAll("\\s", "");
			        pstmtUpdate.setString(1, id);
			        pstmtUpdate.setString(2, gender);
			        // birth is read as yyyyMMdd, so chars 4 to 6 give the month and 6 to 8 the
			        // day. A birth value shorter than 8 chars stores empty month and day.
			        pstmtUpdate.setString(3, birth.length() < 8 ? "" : birth.substring(4,6));
			        pstmtUpdate.setString(4, birth.length() < 8 ? "" : birth.substring(6,8));
			        pstmtUpdate.setString(5, code);
			        pstmtUpdate.setString(6, "01".equals(guard) ? "Y" : "N");
			        pstmtUpdate.setString(7, "01".equals(staff) ? "Y" : "N");
			        pstmtUpdate.addBatch();
			    
			        stmt.setString(1, id);
				    stmt.setString(2, name);
					stmt.setString(3, gender);
					stmt.setString(4, birth);
					stmt.setString(5, email);
					stmt.setString(6, mobile);
					stmt.setString(7, addr1);
					stmt.setString(8, addr2);
					stmt.setString(9, sfa);
					stmt.setString(10, code);
					stmt.setString(11, "01".equals(guard) ? "Y" : "N");
					stmt.setString(12, "01".equals(staff) ? "Y" : "N");
					stmt.addBatch();
				}
			}
			else _logger.error(String.format("dLength not match: %d \n%s", i, line));
				
				if (i % 20000 == 0) {
					total1 = total1 + IntStream.of(stmt.executeBatch()).sum();
					_connectionBonus.commit();
					_connectionBonus.setAutoCommit(false);
					// Only the procedure call statement is reopened after a commit; the insert
					// statement is reused across batches.
					stmt.close();
					stmt = _connectionBonus.prepareCall(sqlStr1);

					total2 = total2 + IntStream.of(pstmtUpdate.executeBatch()).sum();
					_connectionBatch.commit();
					_connectionBatch.setAutoCommit(false);
					
					_logger.info("FileTransfer.CUST----->" + i);
				}
			i++;
		}
		
		// i is one past the last processed line here
		if((i - 1) % 20000 != 0){
			// The procedure batch is executed and committed before the insert batch, so if the
			// insert batch then fails, the procedure's work stays committed.
			total1 = total1 + IntStream.of(stmt.executeBatch()).sum();
			_connectionBonus.commit();
			total2 = total2 + IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		
		_logger.info(String.format("FileTransfer.CUST PROCESSED %d/%d", total1, total2));
		stmt.close();
		pstmtUpdate.close();
		return true;
	}

	// Loads customer rows (":=" separated) into CUST, committing every 20000 lines.
	private static boolean CFMASTER(int dLength, boolean rmv) throws SQLException, IOException
	{
		// rmv is true only for the first CFMASTER file in a run, so later files of that name
		// append to CUST instead of emptying it.
		if (rmv)
			RemoveData("CUST");
		_connectionBatch.setAutoCommit(false);
		// GUARD is fixed as 'N' in the SQL, so the statement has 14 parameters for its 15 columns.
		String sqlStr = "INSERT INTO CUST (ID,GENDER,BIRTH_M,BIRTH_D,CODE,GUARD,STAFF,NAME,BRTH_DT,EMAIL,MOBILE,ADDR1,ADDR2,ACC_BR,SFA) VALUES (?,?,?,?,?,'N',?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmtBatch = _connectionBatch.prepareStatement(sqlStr);
    	String id = null;
		String gender = null;
		String birth = null;
		String code = null;
		String staff = null;
		String name = null;
		String email = null;
		String mobile = null;
		String addr1 = null;
		String addr2 = null;
		String accbr = null;
		String sfa = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.CFMASTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split(":=");
			if (arr.length == dLength) {
				id = removeSpaces(arr[0]);
				if (Validate.isID(id)) {
					// sbc2dbcCase runs before trimming for the name and after trimming for the
					// addresses.
					name = removeSpaces(StringUtil.sbc2dbcCase(arr[1]));
					gender = removeSpaces(arr[2]);
					birth = removeSpaces(arr[3]);
					email = removeSpaces(arr[4]);
					mobile = removeSpaces(arr[5]);
					addr1 = StringUtil.sbc2dbcCase(removeSpaces(arr[6]));
					addr2 = StringUtil.sbc2dbcCase(removeSpaces(arr[7]));
					// ACC_BR is always written empty here; the ACCBR loader sets it from its own
					// file.
					accbr = "";
					sfa = removeSpaces(arr[9]);
					code = removeSpaces(arr[10]);
					staff = removeSpaces(arr[14]);
					// An invalid birth date becomes empty, which stores empty month and day and a
					// NULL BRTH_DT below.
					if (!Validate.isDate(birth, "yyyyMMdd"))
						birth = "";
					// map the source grade to the stored code
					if ("AA".equals(code))
						code = "04";
					else if ("BB".equals(code))
						code = "03";
					else if ("CC".equals(code))
						code = "02";
					else
						code = "01";
					if (gender.length() > 2) 
						_logger.error(String.format("gender length error: %d, %s", i, gender));
					else if (email.length() > 100) 
						_logger.error(String.format("email length error: %d, %s", i, email));
					else if (mobile.length() > 16) 
						_logger.error(String.format("mobile length error: %d, %s", i, mobile));
					else if (addr1.length() > 300) 
						_logger.error(String.format("addr1 length error: %d, %s", i, addr1));
					else if (addr2.length() > 300) 
						_logger.error(String.format("addr2 length error: %d, %s", i, addr2));
					else if (accbr.length() > 4) 
						_logger.error(String.format("accbr length error: %d, %s", i, accbr));
					else if (sfa.length() > 6) 
						_logger.error(String.format("sfa length error: %d, %s", i, sfa));
					else if (staff.length() > 2) 
						_logger.error(String.format("staff length error: %d, %s", i, staff));
					else {
						pstmtBatch.setString(1, id);
						// Only "M" maps to 01; any other gender, including an empty one, maps to
						// 02.
						pstmtBatch.setString(2, "M".equals(gender) ? "01" : "02");
						pstmtBatch.setString(3, birth.isEmpty() ? "" : birth.substring(4, 6));
						pstmtBatch.setString(4, birth.isEmpty() ? "" : birth.substring(6, 8));
						pstmtBatch.setString(5, code);
						pstmtBatch.setString(6, "01".equals(staff) ? "Y" : "N");
						pstmtBatch.setString(7, name);
						pstmtBatch.setString(8, birth.isEmpty() ? null : birth);
						pstmtBatch.setString(9, email);
						pstmtBatch.setString(10, mobile);
						pstmtBatch.setString(11, addr1);
						pstmtBatch.setString(12, addr2);
						pstmtBatch.setString(13, accbr);
						pstmtBatch.setString(14, sfa);
						pstmtBatch.addBatch();
					}
				}
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 20000 == 0) {
				total += IntStream.of(pstmtBatch.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtBatch.close();
				pstmtBatch = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info("FileTransfer.CFMASTER----->" + i);
			}
			i++;
		}
		// i is one past the last line read; when that line was a multiple of 20000 its batch is
		// already executed and committed.
		if ((i - 1) % 20000 != 0) {
			total += IntStream.of(pstmtBatch.executeBatch()).sum();
			_connectionBatch.commit();
		}
        _logger.info(String.format("FileTransfer.CFMASTER PROCESSED %d", total));
		ShrinkDBLog();
		pstmtBatch.close();
		return true;
	}
	
	private static boolean ATMASTER(int dLength) throws SQLException, IOException 
	{
		// Rebuilds TR_ATMASTER from "|" lines with a valid id and status 01 or 02, and for kind
		// "12" with status "01" also batches an update that sets CUST.GUARD to Y. Both statements
		// run on _connectionBatch and are committed together every 50000 lines.
		RemoveData("TR_ATMASTER");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_ATMASTER(ATMST_ID_CODE, ATMST_IDENT_KIND, ATMST_NOW_STAT, ATMST_ACC_ID_NO, ATMST_IDENT_DATE, ATMST_CHG_DATE, ATMST_ATM_APPLY_ITEM) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String sqlStr1 = "UPDATE CUST SET GUARD = 'Y' WHERE ID = ? ";
		PreparedStatement pstmtUpdateBH = _connectionBatch.prepareStatement(sqlStr1);
    	String id = null;
		String stat = null;
		String kind = null;
		String accidno = null;
		String identDt = null;
		String chgDt = null;
		String atmApplyItm = null;
		int i = 1;
    	int total = 0;
    	int total1 = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.ATMASTER ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				id = removeSpaces(arr[8]);
				stat = removeSpaces(arr[15]);
				if (Validate.isID(id) && ("01".equals(stat) || "02".equals(stat))) {
				kind = removeSpaces(arr[1]);
				accidno = removeSpaces(arr[0]);
				identDt = removeSpaces(arr[9]);
				chgDt = removeSpaces(arr[12]);
				// The apply item is stored untrimmed, so its padding counts toward the
				// 10-character limit.
				atmApplyItm = arr[17];
				if (!Validate.isDate(identDt, "yyyyMMdd"))
					identDt = null;
				if (!Validate.isDate(chgDt, "yyyyMMdd"))
					chgDt = null;
				if (kind.length() > 2) 
					_logger.error(String.format("kind length error: %d, %s", i, kind));
				else if (stat.length() > 2) 
					_logger.error(String.format("stat length error: %d, %s", i, stat));
				else if (accidno.length() > 13) 
					_logger.error(String.format("accidno length error: %d, %s", i, accidno));
				else if (atmApplyItm.length() > 10) 
					_logger.error(String.format("atmApplyItm length error: %d, %s", i, atmApplyItm));
				else {
					pstmtUpdate.setString(1, id);
					pstmtUpdate.setString(2, kind);
					pstmtUpdate.setString(3, stat);
					pstmtUpdate.setString(4, accidno);
					pstmtUpdate.setString(5, identDt);
					pstmtUpdate.setString(6, chgDt);
					pstmtUpdate.setString(7, atmApplyItm);
					pstmtUpdate.addBatch();
					// kind 12 with status 01 also sets the customer's GUARD flag
					if ("12".equals(kind) && "01".equals(stat)) {
						pstmtUpdateBH.setString(1, id);
						pstmtUpdateBH.addBatch();
					}
					}
				}
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				total1 += IntStream.of(pstmtUpdateBH.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdateBH.close();
				pstmtUpdateBH = _connectionBatch.prepareStatement(sqlStr1);
		        _logger.info("FileTransfer.ATMASTER----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			total1 += IntStream.of(pstmtUpdateBH.executeBatch()).sum();
			_connectionBatch.commit();
		}
		pstmtUpdate.close();
		_logger.info(String.format("FileTransfer.ATMASTER PROCESSED %d/%d", total, total1));
		ShrinkDBLog();
		pstmtUpdateBH.close();
		return true;
	}
	
	private static boolean LNAPPLY(int dLength) throws SQLException, IOException 
	{
		// Rebuilds TR_LNAPPLY with the application number and date of rows whose first field is a
		// valid id; the id itself is not stored.
		RemoveData("TR_LNAPPLY");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_LNAPPLY (LNAPL_APL_NO,LNAPL_DATE) VALUES (?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
    	String lnaplAplNo = null;
		String lnaplDate = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.LNAPPLY ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				if (Validate.isID(removeSpaces(arr[0]))) {
					lnaplAplNo = removeSpaces(arr[1]);
					lnaplDate = removeSpaces(arr[17]);
					if (lnaplAplNo.length() > 50) 
						_logger.error(String.format("lnaplAplNo length error: %d, %s", i, lnaplAplNo));
					else if (!Validate.isDate(lnaplDate, "yyyyMMdd")) 
						_logger.error(String.format("lnaplDate format error: %d, %s", i, lnaplDate));
	    			else {
						pstmtUpdate.setString(1, lnaplAplNo);
						pstmtUpdate.setString(2, lnaplDate);
						pstmtUpdate.addBatch();
	    			}
				} 
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info("FileTransfer.LNAPPLY----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.LNAPPLY PROCESSED %d", total));
		ShrinkDBLog();
		pstmtUpdate.close();
		return true;
	}
	
	private static boolean LNAPPROV(int dLength) throws SQLException, IOException 
	{
		// Rebuilds TR_LNAPPROV with the approval number, project code and centre code at indexes
		// 1, 7 and 67 for rows whose first field is a valid id.
		RemoveData("TR_LNAPPROV");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_LNAPPROV (LNLNP_APRV_NO,LNLNP_PROJ_CODE,LNLNP_CENT_CODE) VALUES (?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
    	String lnlnpAprvNo = null;
		String lnlnpProjCode = null;
		String lnlnpCentCode = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.LNAPPROV ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				if (Validate.isID(removeSpaces(arr[0]))) {
					lnlnpAprvNo = removeSpaces(arr[1]);
					lnlnpProjCode = removeSpaces(arr[7]);
					lnlnpCentCode = removeSpaces(arr[67]);
					if (lnlnpAprvNo.length() > 12) 
						_logger.error(String.format("lnlnpAprvNo length error: %d, %s", i, lnlnpAprvNo));
					else if (lnlnpProjCode.length() > 5) 
						_logger.error(String.format("lnlnpProjCode length error: %d, %s", i, lnlnpProjCode));
					else if (lnlnpCentCode.length() > 4) 
						_logger.error(String.format("lnlnpCentCode length error: %d, %s", i, lnlnpCentCode));
	    			else {
						pstmtUpdate.setString(1, lnlnpAprvNo);
						pstmtUpdate.setString(2, lnlnpProjCode);
						pstmtUpdate.setString(3, lnlnpCentCode);
						pstmtUpdate.addBatch();
	    			}
				} 
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info("FileTransfer.LNAPPROV----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.LNAPPROV PROCESSED %d", total));
		ShrinkDBLog();
		pstmtUpdate.close();
		return true;
	}
	
	private static boolean LNLOAN(int dLength) throws SQLException, IOException 
	{
		// Rebuilds TR_LNLOAN with loans of valid ids, requiring a valid first-loan date and a
		// 15-digit balance; a due date of 99999999 is stored as NULL.
		RemoveData("TR_LNLOAN");
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_LNLOAN (LNLOA_APRV_NO,LNLOA_ID_CODE,LNLOA_LN_ID_NO,LNLOA_REC_STAT,LNLOA_FST_LN_DATE,LNLOA_DUE_DATE,LNLOA_LN_BAL) VALUES (?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
    	String idCode = null;
		String aprvNo = null;
		String lnIdNo = null;
		String recStat = null;
		String fstLnDate = null;
		String dueDate = null;
		String lnBal = null;
		BigDecimal bigDecimal = null;
		int i = 1;
    	int total = 0;
		String[] arr = null;
        _logger.info(String.format("FileTransfer.LNLOAN ROWS %d", _tb.DataSize));
		while (_tb.DataIterator.hasNext()) {
			String line = _tb.DataIterator.nextLine();
			arr = line.split("\\|");
			if (arr.length == dLength) {
				idCode = removeSpaces(arr[0]);
				if (Validate.isID(idCode)) {
				aprvNo = removeSpaces(arr[1]);
				lnIdNo = removeSpaces(arr[2]);
				recStat = removeSpaces(arr[6]);
				fstLnDate = removeSpaces(arr[9]);
				dueDate = removeSpaces(arr[10]);
				lnBal = removeSpaces(arr[13]);
				// 99999999 means no due date
				if ("99999999".equals(dueDate))
					dueDate = "";
				if (aprvNo.length() > 12) 
					_logger.error(String.format("aprvNo length error: %d, %s", i, aprvNo));
				else if (lnIdNo.length() > 18) 
					_logger.error(String.format("lnIdNo length error: %d, %s", i, lnIdNo));
				else if (recStat.length() > 1) 
					_logger.error(String.format("recStat length error: %d, %s", i, recStat));
				else if (!Validate.isDate(fstLnDate, "yyyyMMdd")) 
					_logger.error(String.format("fstLnDate format error: %d, %s", i, fstLnDate));
				else if (lnBal.length() != 15 || !Validate.isInteger(lnBal)) 
					_logger.error(String.format("lnBal format error: %d, %s", i, lnBal));
				else if (dueDate.length() > 0 && !Validate.isDate(dueDate, "yyyyMMdd")) 
					_logger.error(String.format("dueDate format error: %d, %s", i, dueDate));
    			else {
    				// the balance carries two implied decimal places
    				bigDecimal = new BigDecimal(lnBal.substring(0, lnBal.length() - 2) + "." + lnBal.substring(lnBal.length() - 2));
					// For example, "000000001234567" splits into "0000000012345" and "67", giving
					// 12345.67.
					pstmtUpdate.setString(1, aprvNo);
					pstmtUpdate.setString(2, idCode);
					pstmtUpdate.setString(3, lnIdNo);
					pstmtUpdate.setString(4, recStat);
					pstmtUpdate.setString(5, fstLnDate);
					pstmtUpdate.setString(6, dueDate.isEmpty() ? null : dueDate);
					pstmtUpdate.setBigDecimal(7, bigDecimal);
					pstmtUpdate.addBatch();
    			}
				} 
			} else 
				_logger.error(String.format("dLength not match: %d \n%s", i, line));
			if (i % 50000 == 0) {
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate.close();
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		        _logger.info("FileTransfer.LNLOAN----->" + i);
			}
			i++;
		}
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.LNLOAN PROCESSED %d", total));
		ShrinkDBLog();
		pstmtUpdate.close();
		return true;
	}

	/**
	 * Deletes CUST_PRODUCT rows whose CATEGORY_A, B, C or D equals each given code, committing
	 * after each code. Errors are logged and alerted but not thrown, so the caller goes on to
	 * insert.
	 */
	private static void RemoveProduct(String[] datas) {
		try {
			final String sqlStr = "DELETE CUST_PRODUCT WHERE CATEGORY_A=? OR CATEGORY_B=? OR CATEGORY_C=? OR CATEGORY_D=?";
			PreparedStatement pstmtUpdate = null;
			for (int i = 0; i < datas.length; i++) {
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdate.setString(1, datas[i]);
				pstmtUpdate.setString(2, datas[i]);
				pstmtUpdate.setString(3, datas[i]);
				pstmtUpdate.setString(4, datas[i]);
				pstmtUpdate.executeUpdate();
				_connectionBatch.commit();
			}
		    _logger.info(String.format("FileTransfer.RemoveProduct=[%s]", String.join(", ", datas)));
		} catch (SQLException e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveProduct", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveProduct", String.format("Exception - %s", e.getMessage()));
		} 
	}
	
	/**
	 * Deletes the CUST_SERVICE rows of each given service id, committing after each id; errors are
	 * alerted and not thrown.
	 */
	private static void RemoveService(String[] datas) {
		try {
			final String sqlStr = "DELETE FROM CUST_SERVICE WHERE SVC_ID=?";
			PreparedStatement pstmtUpdate = null;
			for (int i = 0; i < datas.length; i++) {
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdate.setString(1, datas[i]);
				pstmtUpdate.executeUpdate();
				_connectionBatch.commit();
			}
		    _logger.info(String.format("FileTransfer.RemoveService=[%s]", String.join(", ", datas)));
		} catch (SQLException e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveService", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
		    _logger.error(e);                    
		    e.printStackTrace();
		    _iTMessageSend.send("FileTransfer.RemoveService", String.format("Exception - %s", e.getMessage()));
		} 
	}

	/**
	 * CUST_TRANSATION 기존 자료 삭제
	 * @param date
	 * @param datas
	 */
	private static void RemoveTransation(
			String date,
			String[] datas) {
		// Deletes the CUST_TRANSATION rows of one date whose CATEGORY_A, B, C or D matches each
		// given code, committing after each code; errors are alerted and not thrown.
		String sqlStr = "";
		PreparedStatement pstmtUpdate = null;;
		try {
			sqlStr = "DELETE FROM CUST_TRANSATION"
					+ " WHERE DATE=?"
					+ " AND (CATEGORY_A=? OR CATEGORY_B=? OR CATEGORY_C=? OR CATEGORY_D=?)";
			for(int i=0; i<datas.length; i++) {
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				pstmtUpdate.setString(1, date);
				pstmtUpdate.setString(2, datas[i]);
				pstmtUpdate.setString(3, datas[i]);
				pstmtUpdate.setString(4, datas[i]);
				pstmtUpdate.setString(5, datas[i]);
				pstmtUpdate.executeUpdate();
				_connectionBatch.commit();
			}
			_logger.info(String.format("FileTransfer.RemoveTransation date=%s, datas=[%s]", date, String.join(", ", datas)));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.RemoveTransation", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.RemoveTransation", String.format("Exception - %s", e.getMessage()));
		}
	}

	/**
	 * Table 자료 삭제
	 * @param data
	 */
	private static void RemoveData(String data) {
		// Runs DELETE FROM followed by the given text, so callers pass a table name, or a table
		// name with a WHERE clause as AUM and FEE do. The text goes into the SQL as it is; callers
		// here pass fixed names or a month that has passed Validate.isInteger.
		String sqlStr = "";
		PreparedStatement pstmtUpdate = null;;
		try {
			sqlStr = String.format("DELETE FROM %s", data);
			pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
			pstmtUpdate.executeUpdate();
			// Commits at once, so the delete stands even if the load that follows fails.
			_connectionBatch.commit();
			_logger.info(String.format("FileTransfer.RemoveData=%s", data));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.RemoveData1", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.RemoveData1", String.format("Exception - %s", e.getMessage()));
		}
	}

	/**
	 * Table 일자 자료 삭제
	 * @param data
	 * @param date
	 */
	private static void RemoveData(
			String data,
			String date) {
		// Deletes one table's rows for one date, binding the date as a parameter; errors are
		// alerted and not thrown.
		String sqlStr = "";
		PreparedStatement pstmtUpdate = null;;
		try {
			sqlStr = String.format("DELETE FROM %s WHERE DATE = ?", data);
			pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
			pstmtUpdate.setString(1, date);
			pstmtUpdate.executeUpdate();
			_connectionBatch.commit();
			_logger.info(String.format("FileTransfer.RemoveData=%s, date=%s", data, date));
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.RemoveData2", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.RemoveData2", String.format("Exception - %s", e.getMessage()));
		}
	}

	/**
	 * 폴더 내 파일명 목록 (역순 정렬)
	 * @param dir
	 * @param depth
	 * @return
	 * @throws IOException
	 */
	private static List<String> listFilesUsingFileWalk(
			String dir,
			int depth)
			throws IOException {
		// Files.walk includes the folder itself, which the directory filter removes. Reverse
		// natural order sorts names descending, so "B.H" comes before "A.H".
		return Files.walk(Paths.get(dir), depth)
				.filter(file -> !Files.isDirectory(file))
				.map(Path::getFileName)
				.map(Path::toString)
				.sorted(Comparator.reverseOrder())
				.collect(Collectors.toList());
	}

	/**
	 * 조회일자 설정
	 * [1] 기준일, [2] 전일, [3] LST_BZ_DT
	 * [0] 전일과 LST_BZ_DT가 같으면 "Y", 아니면 "N"
	 * 
	 * @param cal
	 * @throws SQLException
	 */
	private static void getDates(
			Calendar cal) 
			throws SQLException {
		
		// Fills _fileDates from cal and the calendar table on _connectionOds, and throws when the
		// run date has no row there.
		PreparedStatement pstmt;
		ResultSet rset;

		_fileDates = new String[4];
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		_fileDates[1] = dateFormat.format(cal.getTime());
		// This moves the caller's Calendar back one day, which process relies on no longer
		// needing.
		cal.add(Calendar.DATE, -1);
		_fileDates[2] = dateFormat.format(cal.getTime());

		pstmt = _connectionOds.prepareStatement("SELECT LST_BZ_DT, BZ_FLAG FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ? ");
		pstmt.setString(1, _fileDates[1]);
		rset = pstmt.executeQuery();
		if(rset != null && rset.next()) {
			_fileDates[3] = dateFormat.format(new Date(rset.getDate("LST_BZ_DT").getTime()));
			// The flag is Y when yesterday equals LST_BZ_DT; when the last business day lies
			// further back, as after a day off, it is N.
			_fileDates[0] = _fileDates[2].equals(_fileDates[3]) ? "Y" : "N";
			rset.close();
			pstmt.close();
		} else {
			// process lets this exception pass, and main alerts and exits with code 3.
			throw new SQLException(String.format("STG_D_ETLBZD.CAL_DT_CHAR=%s Not Found.", _fileDates[1]));
		}
	}
	
	/**
	 * 파일 다운로드 정상 종료 확인
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	private static boolean isDownloadOk(
			String date) 
			throws SQLException {
		// Needs a DAILY_LOG row for the date whose DL value is 0; a missing row counts as not
		// finished.
		DailyLog dailyLog = getDailyLog(date);
		if(dailyLog != null
				&& dailyLog.getDailyValue(DailyList.DL.getName()) == 0) {
			_logger.info(String.format("FileTransfer.isDownloadOk:%s OK", date));
			return true;
		} else {
			_logger.error(String.format("FileTransfer.isDownloadOk:%s Unfinished...", date));
			return false;
		}
	}

	/**
	 * 해당 일자 Log 체크
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	private static boolean dayCheck (
			String date) 
			throws SQLException {
		
		// All five values DL, TR, TR2, GB and MB must be 0 for the date; process calls this for
		// the day before the run date.
		DailyLog dailyLog = getDailyLog(date);
		
		if(dailyLog != null
				&& dailyLog.getDailyValue(DailyList.DL.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.TR.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.TR2.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.GB.getName()) == 0
				&& dailyLog.getDailyValue(DailyList.MB.getName()) == 0) {
			_logger.info(String.format("FileTransfer.allDayCheck:%s OK", date));
			return true;
		} else {
			_logger.error(String.format("FileTransfer.allDayCheck:%s unfinished...", date));
			return false;
		}
	}
	
	/**
	 * TransferLog 정보 Read
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	private static TransferLog getTransferLog(
			String date) 
			throws SQLException {
		
		// Returns the stored log for the date, or a new empty TransferLog when no row exists. The
		// JSON is parsed into a JsonObject first, so stored JSON that is not an object fails the
		// cast.
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlStr = "";
		
		TransferLog transferLog = new TransferLog(date);
		
		sqlStr = "SELECT CONTENT FROM TR_LOG WHERE DATE = ? ";
		pstmt = _connectionBatch.prepareStatement(sqlStr);
		pstmt.setString(1, date);
		rset = pstmt.executeQuery();
		if(rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			transferLog = gson.fromJson(object, TransferLog.class); 
		}
		return transferLog;
	}

	/**
	 * DailyLog 정보 Read
	 * @param date
	 * @return
	 * @throws SQLException
	 */
	private static DailyLog getDailyLog(
			String date) 
			throws SQLException {
		// Returns null when no row exists for the date; both callers treat null as not finished.
		DailyLog dailyLog = null;
		PreparedStatement pstmt = _connectionBatch.prepareStatement("SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ");
		pstmt.setString(1, date);
		ResultSet rset = pstmt.executeQuery();
		if(rset != null && rset.next()) {
			Gson gson = new Gson();
			JsonParser parser = new JsonParser();
			JsonObject object = (JsonObject) parser.parse(rset.getString(1));
			dailyLog = gson.fromJson(object, DailyLog.class); 
		}
		
		return dailyLog;
	}
	
	/**
	 * 오류 발생시 ITMessage 전송
	 * @param fn
	 * @param tp
	 */
	private static void sendErrorMessage(
			String fn,
			int tp) {
		// Status 0 sends nothing, 1 to 4 have fixed messages and any other value becomes "File
		// Malformat". The message then goes both to the log and to an alert named after fn.
		String message = "";
		switch(tp) {
		case 0:
			break;
		case 1:
			message = "Head File Formate Error";
			break;
		case 2:
			message = "Data File Formate Error";
			break;
		case 3:
			message = "Head & Data File Not Match";
			break;
		case 4:
			message = "Data File Not Exist";
			break;
		default:
			message = "File Malformat";
			break;
		}
		
		if(message != "") {
			_logger.error(String.format(String.format("FileTransfer.%s %s", fn, message)));
			_iTMessageSend.send(String.format("FileTransfer.%s", fn), message);
		}
	}

	/**
	 * TransferLog 저장
	 * @param transferLog
	 */
	private static void SaveTransferLog(
			TransferLog transferLog) {
		// Inserts on the first transfer of a date and updates afterwards, deciding by the list
		// size, so the log must already hold the new transfer. Errors are alerted, not thrown.
		Gson gson = new Gson();
		PreparedStatement pstmtUpdate = null;;
		String sqlStr = "";
		try {
			if(transferLog.getTransfers().size() == 1) {
				sqlStr = "INSERT INTO TR_LOG (CONTENT, DATE) VALUES(?,?)";
			} else {
				sqlStr = "UPDATE TR_LOG SET CONTENT = ? WHERE DATE = ?";
			}
			pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
			pstmtUpdate.setString(1, gson.toJson(transferLog));
			pstmtUpdate.setString(2, transferLog.Date);
			pstmtUpdate.executeUpdate();
			_connectionBatch.commit();
			_logger.info("FileTransfer.SaveTransferLog()");
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.logTransfer", String.format("SQLException - %s", e.getMessage()));
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer.logTransfer", String.format("Exception - %s", e.getMessage()));
		}
	}

	/**
	 * 작업 완료된 파일을 별도의 폴더에 보관하고 다운로드 받은 파일 삭제
	 * @param date
	 * @param name
	 */
	private static void MoveToTransfered(
			String date,
			String name) {
		// Copies the header into <transfer path>/<date>/, archives the data file zipped or as it
		// is, then deletes the downloaded pair. Does nothing when the header no longer exists in
		// the download folder.
		String downloadedFilePath = String.format("%s/%s", _downloadPath, name);
		String transferedFilePath = String.format("%s/%s/%s", _transferPath, date, name);
		File downloadedFile = new File(downloadedFilePath);
		if(downloadedFile.exists()) {
			File transferedFolder = new File(_transferPath);
			if(!transferedFolder.exists()) {
				// mkdir creates one level only, so the parent of the transfer folder must already
				// exist for these folders to be made.
				transferedFolder.mkdir();
			}
			File dateFolder = new File(String.format("%s/%s", _transferPath, date));
			if(!dateFolder.exists()) {
				dateFolder.mkdir();
			}
			
			try {
				System.gc();
				Files.copy(Paths.get(downloadedFilePath), 
						 Paths.get(transferedFilePath), 
						 StandardCopyOption.REPLACE_EXISTING);
				// zipFile writes <data file>.zip next to the data file; on success that zip is
				// moved into the archive folder.
				if(zipFile(downloadedFilePath.replace(".H", ".D"))) {
					// When zipping succeeds, only the .zip is archived; the raw data file is
					// removed below.
					Files.move(Paths.get(String.format("%s.zip", downloadedFilePath.replace(".H", ".D"))), 
							Paths.get(String.format("%s.zip", transferedFilePath.replace(".H", ".D"))), 
							StandardCopyOption.REPLACE_EXISTING);
				} else {
					Files.move(Paths.get(downloadedFilePath.replace(".H", ".D")), 
							 Paths.get(transferedFilePath.replace(".H", ".D")), 
							 StandardCopyOption.REPLACE_EXISTING);
				}
				// The downloaded pair is removed only once it is archived; a failed copy or move
				// leaves it in the download folder.
				deleteFile(downloadedFile);
				deleteFile(new File(downloadedFilePath.replace(".H", ".D")));
			} catch (IOException e) {
				_logger.error(e);
				e.printStackTrace();
			}
		}
		_logger.info("FileTransfer.MoveToTransfered()");
	}

	/**
	 * File Zip 처리
	 * @param filePath
	 * @return
	 */
	private static boolean zipFile(
			String filePath ) {
		// Writes filePath.zip holding a single entry named after the file, copying the file in 1
		// KB reads.
		String sourceFile = filePath;
		File fileToZip = new File(sourceFile);
		try (FileOutputStream fos = new FileOutputStream(String.format("%s.zip", filePath));
				ZipOutputStream zipOut = new ZipOutputStream(fos);
				FileInputStream fis = new FileInputStream(fileToZip)) {
			ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
			zipOut.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			
			// read returns -1 at end of file, which ends the loop; a return of 0 writes nothing
			// and reads again.
			while((length = fis.read(bytes)) >= 0) {
				zipOut.write(bytes, 0, length);
			}
			
			// Closing the zip stream writes the central directory; without it the .zip cannot be
			// read. If an exception occurs first, the streams are closed and false is returned.
			zipOut.close();
			// try-with-resources closes these streams again afterwards, and closing an already
			// closed stream does nothing.
			fis.close();
			fos.close();
			
			return true;
		} catch (Exception e) {
            _logger.error(e);
            e.printStackTrace();
            // A false result makes MoveToTransfered move the raw data file instead of a zip.
            return false;
       }
	}
	
	/**
	 * 파일 삭제
	 * @param file
	 * @return
	 */
	private static boolean deleteFile(
			File file) {
		// Tries up to 10 deletes, requesting garbage collection before each one; returns false for
		// a missing path or a directory.
		boolean result = false;
		if(file.exists() && file.isFile()) {
	        int tryCount = 0;
	        // tryCount++ < 10 allows tries with tryCount 0 to 9, ten attempts in all.
	        while (!result && tryCount++ < 10) {
	        	System.gc();
	            result = file.delete();
	        }
		}
        return result;
    }
	
	/**
	 * DB Log File Shrink
	 */
	private static void ShrinkDBLog() {
		// Calls the ShrinkDBLog procedure only when the configuration reports test mode; in other
		// modes nothing runs. Errors are logged only.
		if(_configValue.isTestMode()) {
			try {
				CallableStatement stmt = _connectionBatch.prepareCall("{CALL ShrinkDBLog()}");
			    stmt.execute();
			    _connectionBatch.commit();
			    _logger.info("FileTransfer.ShrinkDBLog()");
			} catch (SQLException e) {
				_logger.error(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * The characters of a fixed-width line that stand at bytes begin to end (exclusive) in the
	 * data charset, since dLength and the field offsets count bytes.
	 */
	private static String bytesOf(String line, int begin, int end) throws UnsupportedEncodingException {
		// Encodes the whole line on each call and decodes the byte range; a range that cuts a
		// multi-byte character decodes with a replacement character. Callers check the line length
		// first, so the range stays within the bytes.
		return new String(line.getBytes(_tb.charsetNameD), begin, end - begin, _tb.charsetNameD);
	}

	/**
	 * Byte 자료 String 처리
	 * @param source
	 * @param startPos
	 * @param endPos
	 * @param charset
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String byteSplitToString(
			byte[] source,
			int startPos,
			int endPos,
			String charset) 
			throws UnsupportedEncodingException {
		// endPos is inclusive, so the copy is endPos - startPos + 1 bytes; 6 to 15 copies ten
		// bytes. The text is then passed through sbc2dbcCase.
		byte[] target = new byte[endPos-startPos+1];
		System.arraycopy(source, startPos, target, 0, target.length);
		return StringUtil.sbc2dbcCase(new String(target, charset));
	}
	
	/**
	 * String 공백문자 처리
	 * @param str
	 * @return
	 */
	private static String removeSpaces(
			String str) {
			// Inside the brackets "|" is a literal, so plain spaces, "|" and the ideographic space
			// all become plain spaces before trim removes the ends; "A|B " becomes "A B".
			return str.replaceAll("[ |\u3000]", " ").trim();
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
		// Opens connections 1 to 3 as the batch, bonus and ODS connections, reads both folder
		// paths, sets the run date to now or to args[0] given as yyyyMMdd, and runs process. SQL
		// errors exit with code 3 and other errors with code 1.
		try {
			Timestamp date = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String today = DateFormat.format(date);
			_logger.info(String.format("FileTransfer Start %s", today));
			
			// DataAccess Class 정의
			DataAccess dataAccess = new DataAccess();
			
			// DB Connection
			_connectionBatch = dataAccess.getDBConnection(1);
			_connectionBonus = dataAccess.getDBConnection(2);
			_connectionOds = dataAccess.getDBConnection(3);
			
			// FTP Download & Transfer Path
			_downloadPath = _configValue.getFtpDownloadPath();
			_transferPath = _configValue.getFtpTransferPath();
			
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			if(args.length > 0) {
				// Parsing args[0] gives a time of midnight; only the date part is used later.
				c.setTime(new SimpleDateFormat("yyyyMMdd").parse(args[0]));
			}
			process(c);
			
			date = new Timestamp(System.currentTimeMillis());
			today = DateFormat.format(date);
			_logger.info(String.format("FileTransfer End %s", today));
			
		} catch (SQLException e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer", String.format("SQLException - %s", e.getMessage()));
			System.exit(3);
		} catch (Exception e) {
			_logger.error(e);
			e.printStackTrace();
			_iTMessageSend.send("FileTransfer", String.format("Exception - %s", e.getMessage()));
			System.exit(1);
		} finally {
			try {
				if(_connectionBatch != null && !_connectionBatch.isClosed()) {
					_connectionBatch.close();
					_connectionBatch = null;
				}
				if(_connectionBonus != null && !_connectionBonus.isClosed()) {
					_connectionBonus.close();
					_connectionBonus = null;
				}
				if(_connectionOds != null && !_connectionOds.isClosed()) {
					_connectionOds.close();
					_connectionOds = null;
				}
			} catch (SQLException e) {
				_logger.error(e);
				e.printStackTrace();
				_iTMessageSend.send("FileTransfer", String.format("SQLException1 - %s", e.getMessage()));
			}
		}

		// Reached after a normal run, which exits with code 0.
		System.exit(0);
	}

}
