package com.evtavik.bonus.batch;

import com.evtavik.bonus.eum.DownloadList;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.Transfer;
import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.TransferLog;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class FileTransfer {

	static Logger _logger = Logger.getLogger(FileTransfer.class);
	static Connection _connectionBonus = null;
	static Connection _connectionBatch = null;
	static Connection _connectionOds = null;
	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	static TransferBase _tb;
	static ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);
	static String _downloadPath = "C:/skb/downloaded";
	static String _transferPath = "C:/skb/transfered";

	static List<String> _downloadList;
	static String[] _fileDates = null;
	static List<String> _negNumCode = null;
	static List<String> _completedFile = null;

	public static void process(Calendar cal) throws SQLException, Exception {

		// Calendar counts Sunday as 1, so after subtracting 1 the range is 0 (Sunday) to 6
		// (Saturday). getListByWeekDay uses this value.
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1; // Sunday=1
		getDates(cal);
		String today = _fileDates[1];
		String yesterday = _fileDates[2];
		String lastBzday = _fileDates[3];
		boolean bizDay = "Y".equals(_fileDates[0]);

		_logger.info(String.format("FileTransfer.process Date %s", today));
		_logger.info(String.format("FileTransfer.process Yesterday %s", yesterday));
		_logger.info(String.format("FileTransfer.process LastBzDay %s", lastBzday));
		_logger.info(String.format("FileTransfer.process DayOfWeek %d", dayOfWeek));
		_logger.info(String.format("FileTransfer.process Yesterday is BizDay %b", bizDay));

		_downloadList = DownloadList.getListByWeekDay(dayOfWeek, bizDay);
		_negNumCode = Stream.of("p", "q", "r", "s", "t", "u", "v", "w", "x", "y").collect(Collectors.toList());
		_completedFile = new ArrayList<String>();

		// Files are transferred only when both the prior-day check and the download check pass.
		// Otherwise nothing is parsed and an alert is sent instead.
		if (dayCheck(yesterday) && isDownloadOk(today)) {
			transfer(today);
		} else {
			_logger.error("FileTransfer.process: dayCheck or isDownloadOk unfinished...");
			_iTMessageSend.send("FileTransfer.process", " dayCheck or isDownloadOk unfinished...");
		}
	}

	private static void transfer(String date) throws SQLException, Exception {

		String startTime = "";
		String finishTime = "";
		SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyyMMdd");
		List<String> files = listFilesUsingFileWalk(_downloadPath, 1);
		DownloadList download;

		for (String file : files) {
			// Only header files drive processing. The matching data file is derived from the
			// header name in parseFile.
			if (!file.toUpperCase().endsWith(".H"))
				continue;

			download = DownloadList.getDownload(DownloadList.searchFileName(file));
			// Files are skipped if they match no known download or are not scheduled for this
			// weekday and business-day state.
			if (download == null || !_downloadList.contains(download.getName()))
				continue;

			// The header name must end with an 8-character date just before ".H". For
			// "ABC12345678.H" the substring is "12345678", and it must equal the _fileDates entry
			// chosen by download.getDate(), or the file is skipped.
			if (!_fileDates[download.getDate()].equals(file.substring(file.length() - 10, file.length() - 2)))
				continue;

			_logger.info(String.format("FileTransfer.transfer: parse file= %s", file));
			Timestamp time = new Timestamp(System.currentTimeMillis());
			logTimeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
			startTime = logTimeFormat.format(time);

			// Timing, the transfer log, the move to the transfered folder and the completed-list
			// entry all happen only when parsing reports success. A failed file stays in the
			// download folder.
			if (parseFile(file, download.getName(), date)) {
				time = new Timestamp(System.currentTimeMillis());
				finishTime = logTimeFormat.format(time);

				TransferLog transferLog = getTransferLog(date);
				transferLog.addTransfer(new Transfer(download.getName(), startTime, finishTime));
				SaveTransferLog(transferLog);
				MoveToTransfered(date, file);
				// Later files of the same name see this entry, so the CFMASTER, TIMASTER and
				// SAMASTER flags are true only for the first one parsed in this run.
				_completedFile.add(download.getName());
			}
		}
	}

	private static boolean parseFile(String file, String fn, String date) {

		Path headerPath = Paths.get(String.format("%s/%s", _downloadPath, file));
		Path dataPath = Paths.get(String.format("%s/%s", _downloadPath, file.replace(".H", ".D")));

		// Both the header and the data file must exist. Otherwise error code 4 is reported and
		// nothing is loaded.
		if (!Files.exists(dataPath) || !Files.exists(headerPath)) {
			sendErrorMessage(fn, 4);
			return false;
		}

		// The loader is kept in a static field so the per-file methods and the finally block work
		// on the same instance. Only one file can be parsed at a time.
		_tb = new TransferBase();
		_tb.Load(headerPath, dataPath);

		try {
			switch (fn) {
			case "ATRECORD":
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
				// falls through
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
				return false;
			}
			// This is reached when a case breaks without returning, which is when the header check
			// failed. A zero Status returns false without an alert, and any other Status is
			// reported.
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
			// iterator is always closed.
			_tb.closeDataIterator();
		}
		return false;
	}

	/**
	 * Loads fixed-width AUM lines into TR_AUM. The id is at characters 0-11, the month at 11-17
	 * and the amount at 17-27. Rows are batched and committed every 50000 lines read.
	 */
	private static boolean AUM(int dLength) throws SQLException, IOException {
		String line, id, month, temp, sqlStr;
		BigDecimal aum;
		int total = 0;
		int i = 1;
		int j = 1;

		sqlStr = "INSERT INTO TR_AUM (CUST_ID,MONTH,AUM) VALUES(?,?,?)";
		_connectionBatch.setAutoCommit(false);

		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);

		_logger.info(String.format("FileTransfer.AUM ROWS %d", _tb.DataSize));

		while (_tb.DataIterator.hasNext()) {
			line = _tb.DataIterator.nextLine();

			// Length is measured in bytes in the data file's charset, not in characters. A line
			// with multi-byte text must still total dLength bytes.
			if (line.getBytes(_tb.charsetNameD).length == dLength) {
				id = removeSpaces(line.substring(0, 11));

				// Lines with an invalid id are dropped without a log entry, unlike month or amount
				// errors.
				if (Validate.isID(id)) {
					month = line.substring(11, 17);
					temp = line.substring(17, 27);

					if (!Validate.isInteger(month)) {
						_logger.error(String.format("month format error: %d, %s", i, month));
					} else if (!Validate.isInteger(temp)) {
						_logger.error(String.format("amount format error: %d, %s", i, temp));
					} else {
						// first valid row: clear the month's existing data
						if (j == 1) {
							// Only the month of the first valid row is cleared. Rows for other
							// months in the same file are inserted on top of existing data. An
							// empty or fully invalid file deletes nothing.
							RemoveData(String.format("TR_AUM WHERE MONTH = '%s'", month));
						}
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
			// i counts every line read, including rejected ones, so a commit happens every 50000
			// lines, not every 50000 inserted rows.
			if (i % 50000 == 0) {
				// The executeBatch counts are summed into total. Drivers may return negative
				// status codes instead of row counts, and those would be summed as they are.
				total += IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);

				// A fresh statement is prepared after each commit. Later rows go to this new
				// statement.
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
				_logger.info("FileTransfer.AUM----->" + i);
			}
			i++;
		}

		// This flushes the rows left after the last full 50000-line block. When the line count is
		// an exact multiple, including zero lines, the loop has already committed and nothing more
		// is executed.
		if ((i - 1) % 50000 != 0) {
			total += IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}

		_logger.info(String.format("FileTransfer.AUM PROCESSED %d", total));
		ShrinkDBLog();
		return true;
	}

}
