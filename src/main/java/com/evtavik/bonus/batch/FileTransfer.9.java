package com.evtavik.bonus.batch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.DailyLog;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.StringUtil;
import com.evtavik.bonus.util.TransferLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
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
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class FileTransfer {

	// Logger Class 정의
	static Logger _logger = Logger.getLogger(FileTransfer.class);
	
	// SQL Connection
	static Connection _connectionBonus = null;
	static Connection _connectionBatch = null;
	static Connection _connectionOds = null;
	
	// 설정 값
	static ConfigValue _configValue = new ConfigValue();
	
	// Message Send Class 정의
	static ITMessageSend _iTMessageSend = new ITMessageSend();
	
	// FTP Download & Transfer Path, 조회일자 확인
	static String _downloadPath = "C:/skb/downloaded";
	static String _transferPath = "C:/skb/transfered";
	static String[] _fileDates = null;
	
	/**
	 * CUST_TRANSATION 기존 자료 삭제
	 * @param date
	 * @param datas
	 */
	private static void RemoveTransation(
			String date,
			String[] datas) {
		String sqlStr = "";
		PreparedStatement pstmtUpdate = null;;
		try {
			sqlStr = "DELETE FROM CUST_TRANSATION"
					+ " WHERE DATE=?"
					+ " AND (CATEGORY_A=? OR CATEGORY_B=? OR CATEGORY_C=? OR CATEGORY_D=?)";
			// One DELETE per value, each committed on its own, so an error partway through leaves
			// the earlier deletions in place.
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
			// The success log is written only when every value was deleted; an exception skips it
			// and sends an IT message instead.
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
		String sqlStr = "";
		PreparedStatement pstmtUpdate = null;;
		try {
			// The table name is put into the SQL text directly, because a parameter cannot stand
			// for a table; data must be a table name.
			sqlStr = String.format("DELETE FROM %s", data);
			pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
			pstmtUpdate.executeUpdate();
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
		// Only file names are kept, not paths, so files with the same name at different depths
		// show up as duplicates; reverse order puts the names that sort highest first.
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
		
		PreparedStatement pstmt;
		ResultSet rset;

		_fileDates = new String[4];
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		_fileDates[1] = dateFormat.format(cal.getTime());
		// This moves the caller's Calendar back one day, so after getDates the caller sees the
		// previous day, not the base date.
		cal.add(Calendar.DATE, -1);
		_fileDates[2] = dateFormat.format(cal.getTime());

		pstmt = _connectionOds.prepareStatement("SELECT LST_BZ_DT, BZ_FLAG FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ? ");
		pstmt.setString(1, _fileDates[1]);
		rset = pstmt.executeQuery();
		if(rset != null && rset.next()) {
			// LST_BZ_DT is read as a SQL date and re-formatted as yyyyMMdd so it can be compared
			// as text with [2]; a NULL LST_BZ_DT throws here before [0] is set.
			_fileDates[3] = dateFormat.format(new Date(rset.getDate("LST_BZ_DT").getTime()));
			// Example: base date 20240311 gives [2]=20240310; if LST_BZ_DT is also 20240310 then
			// [0]="Y", otherwise "N".
			_fileDates[0] = _fileDates[2].equals(_fileDates[3]) ? "Y" : "N";
			rset.close();
			pstmt.close();
		} else {
			// No calendar row for the base date stops the run here; main turns it into exit code
			// 3.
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
		DailyLog dailyLog = getDailyLog(date);
		// A missing DAILY_LOG row counts as not finished; a DL value of 0 is read as a finished
		// download.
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
		
		DailyLog dailyLog = getDailyLog(date);
		
		// All five steps (DL, TR, TR2, GB, MB) must be 0 for the day to pass; a missing row fails.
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
		
		PreparedStatement pstmt = null;
		ResultSet rset = null;
		String sqlStr = "";
		
		// If there is no TR_LOG row, a new empty log for the date is returned instead of null.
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
		
		// Type 0 leaves the message empty, so nothing is logged or sent; this is a reference
		// comparison, which matches only because the empty literal is the same interned instance.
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
		Gson gson = new Gson();
		PreparedStatement pstmtUpdate = null;;
		String sqlStr = "";
		try {
			// A log holding exactly one transfer is taken to be new for this date and is inserted;
			// with more it is updated in place, so the row must already exist by then.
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
		String downloadedFilePath = String.format("%s/%s", _downloadPath, name);
		String transferedFilePath = String.format("%s/%s/%s", _transferPath, date, name);
		File downloadedFile = new File(downloadedFilePath);
		if(downloadedFile.exists()) {
			File transferedFolder = new File(_transferPath);
			if(!transferedFolder.exists()) {
				transferedFolder.mkdir();
			}
			File dateFolder = new File(String.format("%s/%s", _transferPath, date));
			if(!dateFolder.exists()) {
				dateFolder.mkdir();
			}
			
			try {
				// Garbage collection is requested so unreferenced streams can release their file
				// handles before the copy; deleteFile does the same before each delete.
				System.gc();
				Files.copy(Paths.get(downloadedFilePath), 
						 Paths.get(transferedFilePath), 
						 StandardCopyOption.REPLACE_EXISTING);
				// The paired data file has the same name as the head file with ".H" replaced by
				// ".D"; every ".H" in the full path is replaced, including any in folder names.
				if(zipFile(downloadedFilePath.replace(".H", ".D"))) {
					// When zipping succeeds, only the .zip is archived; the raw data file is
					// removed in the finally block below.
					Files.move(Paths.get(String.format("%s.zip", downloadedFilePath.replace(".H", ".D"))), 
							Paths.get(String.format("%s.zip", transferedFilePath.replace(".H", ".D"))), 
							StandardCopyOption.REPLACE_EXISTING);
				} else {
					// If zipping fails, the uncompressed data file is moved as it is instead.
					Files.move(Paths.get(downloadedFilePath.replace(".H", ".D")), 
							 Paths.get(transferedFilePath.replace(".H", ".D")), 
							 StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				_logger.error(e);
				e.printStackTrace();
			} finally {
				deleteFile(downloadedFile);
				deleteFile(new File(downloadedFilePath.replace(".H", ".D")));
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
		try {
			String sourceFile = filePath;
			FileOutputStream fos = new FileOutputStream(String.format("%s.zip", filePath));
			ZipOutputStream zipOut = new ZipOutputStream(fos);
			File fileToZip = new File(sourceFile);
			FileInputStream fis = new FileInputStream(fileToZip);
			ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
			zipOut.putNextEntry(zipEntry);
			byte[] bytes = new byte[1024];
			int length;
			
			// read returns -1 at end of file, so the loop stops there; a read of 0 bytes writes
			// nothing and repeats.
			while((length = fis.read(bytes)) >= 0) {
				zipOut.write(bytes, 0, length);
			}
			
			// Closing the zip stream writes the central directory; without it the .zip cannot be
			// read. If an exception occurs first, the streams stay open and false is returned.
			zipOut.close();
			fis.close();
			fos.close();
			
			return true;
		} catch (Exception e) {
            _logger.error(e);
            e.printStackTrace();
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
		boolean result = false;
		if(file.exists() && file.isFile()) {
	        int tryCount = 0;
	        // Up to 10 delete attempts, with a GC request before each, for a file whose handle is
	        // still held; false means the file is still there, or it was missing or not a regular
	        // file.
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
		// The procedure is called only in test mode; failures are logged but not sent as IT
		// messages.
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
		// endPos is inclusive, e.g. startPos 3 and endPos 7 copy 5 bytes.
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
			// Both ASCII spaces and ideographic spaces (U+3000) become ASCII spaces before
			// trimming, because trim only removes characters up to U+0020; the '|' inside the
			// class is also replaced.
			return str.replaceAll("[ |\u3000]", " ").trim();
	}
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		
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
			// An optional first argument in yyyyMMdd form replaces today as the base date; a badly
			// formed value throws ParseException and ends with exit code 1.
			if(args.length > 0) {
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
			// Exit code 3 means a database error and 1 any other error. System.exit runs before
			// the finally block can close the connections.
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

		// This is reached only on success, so the exit code is 0.
		System.exit(0);
	}

}
