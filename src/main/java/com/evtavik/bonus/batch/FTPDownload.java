/*
 * Downloads one day's data and header file pairs from an FTP server into a local download folder,
 * as a batch job started from main. process first works out the run dates and business-day flag
 * from a database lookup, picks the file types expected for that weekday, and zips away local
 * files that do not belong to the run; it then connects with retries and fetches matching pairs.
 * The static fields carry state between these steps: _dates, _downloadList and _ftpfiles are
 * filled in that order and read by later methods, so getDates must run before the rest.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.eum.DownloadList;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.log4j.Logger;

public class FTPDownload {
    static Logger _logger = Logger.getLogger(FTPDownload.class);
    static ConfigValue _configValue = new ConfigValue();
    static ITMessageSend _iTMessageSend = new ITMessageSend();
    static FTPClient _ftpClient = new FTPClient();
    /**
     * Counts every connect call in the run and is what connect returns on a refused connection or
     * login, so successive failures return 1, 2, 3 and so on.
     */
    static int _tryTimes = 0;
    static String _downloadPath = "C:/skb/downloaded"; // download directory        
    static String _notTransferPath = "C:/skb/notTransfered"; //archive for unfinished files
    static List<String> _downloadList; //Need download file in this day
    /**
     * Shared by getFtpFileNames and moveUnfinishedFile, which index it with the number
     * DownloadList gives each file type to pick the date a file name must carry.
     */
    static String[] _dates = null;
    /**
     * Server names that passed the type and date check; downloadFile returns false for any name
     * not in it.
     */
    static List<String> _ftpfiles = null;
    
    public static void process(String input_dt, String input_na) throws Exception {
        _logger.info(String.format("FTPDownload Process Date： %s", input_dt));
        _logger.info(String.format("FTPDownload Process Name： %s", input_na));

        //Calculate Process Date
        _dates = getDates(input_dt);

        _downloadPath = _configValue.getFtpDownloadPath();
        // Calendar numbers Sunday 1 through Saturday 7, so this gives Sunday 0 through Saturday 6.
        int dayOfWeek = Integer.parseInt(_dates[4]) - 1;
        //Check BZ Date
        boolean bizDay = "Y".equals(_dates[0]);
        _logger.info(String.format("FileTransfer.process DayOfWeek %d", dayOfWeek));
        _logger.info(String.format("FileTransfer.process Yesterday is BizDay %b", bizDay));

        //Check File List
        _downloadList = DownloadList.getListByWeekDay(dayOfWeek, bizDay);
        _notTransferPath = _configValue.getFtpNotTransferPath();

        //Move unfinished FTP data to notTransferPath
        File downloadPath = new File(_downloadPath);
        boolean isDownloadPath = downloadPath.exists();
        // Archiving runs only when the folder already exists and no name filter was given, so a
        // run for one named file leaves the folder's other files in place.
        if (isDownloadPath && input_na.length() == 0) {
            moveUnfinishedFile(_dates[2]);
        }

        //FTP Retry Connection
        int failTimes;
        // connect returns 0 only after both connect and login succeed; any other value waits half
        // an hour and tries again, and the loop repeats until a 0 comes back.
        do {
            failTimes = connect();
            if (failTimes == 0) {
                //FTP Connection
                break;
            } else {
                Thread.sleep(1800000);    //half hour
            }
        } while (failTimes > 0);

        //Create folder
        if (_ftpClient.isConnected() && !isDownloadPath) {
            downloadPath.mkdir();
        }

        //Download all file to dowmload folder
        download(_dates[1], input_na);
    }

    //connect to FTP
    private static int connect() {
        // Counted before the attempt, so the first failure returns 1.
        _tryTimes++;
       
        // connects to the server        
        _logger.info(String.format("FTPDownload Connect to FTP Server %s", _configValue.getFTPServer()));
        try {
            _ftpClient.connect(_configValue.getFTPServer(), _configValue.getFTPPort());
            _ftpClient.enterLocalPassiveMode();
            showServerReply(_ftpClient);
            int replyCode = _ftpClient.getReplyCode();
            // Any greeting outside the 2xx range counts as a failed connection.
            if (!FTPReply.isPositiveCompletion(replyCode)) {
                _logger.info("FTP Connect failed");
                _iTMessageSend.send("FTPDownload.connect", "FTP connect failed");
                return _tryTimes;
            }

            // login to the server
            boolean success = _ftpClient.login(_configValue.getFTPAccount(), _configValue.getFTPPassword());
            showServerReply(_ftpClient);
            if (!success) {
                _logger.info("FTP logon failed");
                _iTMessageSend.send("FTPDownload.connect", "FTP logon failed");
                return _tryTimes;
            }

        } catch (IOException ex) {
            _logger.error(ex);
            ex.printStackTrace();
            // An I/O error returns Integer.MAX_VALUE, which is nonzero, so process still waits and
            // retries.
            return Integer.MAX_VALUE;
        }

        return 0;
    }

    //Show FTP log
    private static void showServerReply(FTPClient ftpClient) {
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
            for (String aReply : replies) {
                _logger.info("SERVER: " + aReply);
            }
        }
    }

    //Download File
    private static void download(String input_dt, String input_na) throws IOException {
        //FTP ==> downloaded ==> transfered
        String localFilePath = "";
        // changes working directory 
        // Client Dir ==> Directory on the Host    
        if (!_ftpClient.changeWorkingDirectory(_configValue.getFTPDir())) {
            // Without the configured directory the IOException reaches main, which reports it and
            // exits with status 1.
            throw new IOException("FTP NOT FOLDER: " + _configValue.getFTPDir());            
        }

        //Get files for this day
        _ftpfiles = getFtpFileNames();
        _logger.info("FTPDownload.download: files length " + _ftpfiles.size());

        if ( (_ftpfiles==null) || (_ftpfiles.isEmpty())) {
            return;
        }
        
        // An empty prefix matches every name; a specific name other than "ALL" both narrows the
        // match to names starting with it and sets enfource, which re-downloads files already in
        // the transfer folder.
        String namePatten = "";
        boolean enfource = false;
        
        if (input_na.length() > 0 && !"ALL".equals(input_na)) {
            namePatten = input_na;
            enfource = true;
        }

        //Match FTP folder
        String paten = ".H";
        for(String file : _ftpfiles) {
            // Each pair is driven by its header (.H) name, and the data name swaps ".H" for ".D",
            // so X.H pairs with X.D. The data file is fetched first, and the header only when
            // downloadFile returns true for the data file, which includes the case where it was
            // already present.
            if (file.startsWith(namePatten) && file.endsWith(paten)) {
                //get dat file name
                String datFileName = file.replace(".H", ".D");
                
                try {
                    localFilePath = String.format("%s/%s", _downloadPath, datFileName);
                    //download dat file
                    if (downloadFile(datFileName, localFilePath, input_dt, enfource)) {
                        //download header file
                        localFilePath = String.format("%s/%s", _downloadPath, file);
                        downloadFile(file, localFilePath, input_dt, enfource);
                    }
                } catch (Exception ex) {    
                    // A failure on one pair is logged and reported, and the loop moves on to the
                    // next header.
                    _logger.error("FTPDownload.download: FTP file not found " + localFilePath);
                    _iTMessageSend.send("FTPDownload.download", String.format("File %s not found", datFileName));
                }
            }
        }
    }

    private static List<String> getFtpFileNames() throws IOException {
        //Sort by desc for filter model and service        
        List<String> ftpFileNames = new ArrayList<>();
        Comparator<String> compByLength
                = (String aName, String bName) -> bName.length() - aName.length();

        // The comparator returns b's length minus a's, so names of length 5 and 8 give 8 - 5 = 3
        // and the longer name sorts first.
        _downloadList = _downloadList.stream().sorted(compByLength).collect(Collectors.toList());

        for (String file : _ftpClient.listNames()) {
            // searchFileName maps a server name to a type and getDownload to its entry; a name is
            // kept only when that type is expected today and the eight characters before its last
            // two, the date in a name ending yyyyMMdd.H or yyyyMMdd.D, equal the _dates entry at
            // the type's index. A matching-type name under ten characters throws
            // StringIndexOutOfBoundsException here.
            DownloadList downInfo = DownloadList.getDownload(DownloadList.searchFileName(file));
            //Check file date
            if (downInfo != null && _downloadList.contains(downInfo.getName()))
              //Compare file date      
              if (_dates[downInfo.getDate()].equals( file.substring(file.length() - 10, file.length() - 2) )) 
                ftpFileNames.add(file);            
        }
        return ftpFileNames;
    }

    /*
    Get a list of file names from a directory
    dir: directory path
    depth: number of directory levels to visit
     */
    private static List<String> listFilesUsingFileWalk(String dir, int depth) throws IOException {
        // Depth 1 covers only the folder's direct entries; directories, including the start folder
        // that Files.walk also yields, are dropped, leaving bare file names without paths.
        try (Stream<Path> stream = Files.walk(Paths.get(dir), depth)) {
            return stream
                    .filter(file -> !Files.isDirectory(file))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .collect(Collectors.toList());
        }
    }

    // calcuate today / yesterday / BART last date to get BZ flag.
    private static String[] getDates(String input_dt) throws SQLException, Exception {
        String dates[] = new String[5];
        /*
        //dates[0] = yesterday is bz
        //dates[1] = today;
        //dates[2] = yesterday
        //dates[3] = BART last date
        //dates[4] = DayofWeek
         */

        Connection connectionOds = null;
        Timestamp date = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // With no input date the run date is the current day; otherwise input_dt must be yyyyMMdd
        // or parse throws ParseException.
        if (!StringUtil.isNullOrEmpty(input_dt)) {
            cal.setTime(new SimpleDateFormat("yyyyMMdd").parse(input_dt));
        }
        dates[1] = bartDateFormat.format(cal.getTime());
        dates[4] = String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
        // Day of week is read before stepping back, so dates[4] belongs to the run date and
        // dates[2] is the day before it.
        cal.add(Calendar.DATE, -1);
        dates[2] = bartDateFormat.format(cal.getTime());

        try {
            connectionOds = new DataAccess().getDBConnection(3);
            PreparedStatement pstmt = connectionOds.prepareStatement(
                    "SELECT LST_BZ_DT, BZ_FLAG FROM STAGE..STG_D_ETLBZD WHERE CAL_DT_CHAR = ? ");
            pstmt.setString(1, dates[1]);
            ResultSet rset = pstmt.executeQuery();
            if (rset != null && rset.next()) {
                dates[3] = bartDateFormat.format(new Date(rset.getDate("LST_BZ_DT").getTime()));
                // Yesterday counts as a business day only when it equals the last business date
                // stored for the run date; for a Monday run whose last business date is the
                // previous Friday, dates[0] is "N".
                dates[0] = dates[2].equals(dates[3]) ? "Y" : "N";
                rset.close();
                pstmt.close();
            } else {
                // A run date missing from the calendar table stops the whole run; the finally
                // block still closes the connection.
                throw new SQLException(String.format("STG_D_ETLBZD.CAL_DT_CHAR=%s Not Found.", dates[1]));
            }
        } finally {
            if (connectionOds != null && !connectionOds.isClosed()) {
                connectionOds.close();
            }
        }

        return dates;
    }

    // download a file unless it is already downloaded or transfered (or download is enforced)
    private static boolean downloadFile(String remoteFilePath, String localFilePath, String date, boolean enfource) {
        // new file path
        if (!_ftpfiles.contains(remoteFilePath))
            return false;
        
        File downloadFile = new File(localFilePath);
        File transferFile;
        
        // For a local path .../downloaded/X.D the delivered copy is looked for at
        // .../transfered/<date>/X.D.zip, while a header keeps its own name; the lookup depends on
        // the download path containing the word "downloaded".
        if (localFilePath.endsWith(".D")) {
            transferFile = new File(localFilePath.replace("downloaded", "transfered/" + date).replace(".D", ".D.zip"));
        } else {
            transferFile = new File(localFilePath.replace("downloaded", "transfered/" + date));
        }
        // A file already in the download folder is never fetched again, and one already
        // transferred is fetched again only when enfource is set; both skips still return true.
        if (!downloadFile.exists() && (!transferFile.exists() || enfource)) {
            //Download file
            try (
                    FileOutputStream outputStream = new FileOutputStream(localFilePath);) {
                // A transfer the server refuses or aborts fails here; the catch deletes the empty
                // or partial local file, so a later run fetches it again.
                if (!_ftpClient.retrieveFile(remoteFilePath, outputStream)) {
                    throw new IOException(String.format("%s not retrieved: %s", remoteFilePath, _ftpClient.getReplyString().trim()));
                }
                _logger.info(String.format("FTPDownload %s downloaded", remoteFilePath));
                return true;
            } catch (IOException ex) {
                _logger.error(ex);
                downloadFile.delete();
                _iTMessageSend.send("FTPDownload.downloadFile", String.format("IOException - %s", ex.getMessage()));
                return false;
            }
        }

        return true;
    }

    private static void moveUnfinishedFile(String date) throws IOException {
        List<String> list = new ArrayList<>();
        // Collects every file in the download folder whose type is not expected today, or whose
        // embedded date differs from the one its type requires.
        for (String file : listFilesUsingFileWalk(_downloadPath, 1)) {
            DownloadList downInfo = DownloadList.getDownload(DownloadList.searchFileName(file));
            //Check file date
            if (downInfo == null || !_downloadList.contains(downInfo.getName()) || !(_dates[downInfo.getDate()].equals(file.substring(file.length() - 10, file.length() - 2))) )   {
              list.add(file);
            }
        }

        if ((list != null) && (list.size() > 0)) {
            File dataDir = new File(_notTransferPath);
            if (!dataDir.exists()) {
                dataDir.mkdir();
            }
            // Archives go under a subfolder named after the date argument, which process passes as
            // yesterday.
            String dirPath = String.format("%s/%s", _notTransferPath, date);
            dataDir = new File(dirPath);
            if (!dataDir.exists()) {
                dataDir.mkdir();
            }

            // The archive name is yesterday's date. A later run for the same date writes
            // <date>_1.zip, <date>_2.zip and so on, so no earlier archive is overwritten.
            File zipFile = new File(String.format("%s/%s", dirPath, date+".zip"));
            for (int n = 1; zipFile.exists(); n++) {
                zipFile = new File(String.format("%s/%s_%d.zip", dirPath, date, n));
            }
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOut = new ZipOutputStream(fos);
            for (String srcFile : list) {
                File fileToZip = new File(String.format("%s/%s",_downloadPath,srcFile));
                FileInputStream fis = new FileInputStream(fileToZip);
                ZipEntry zipEntry = new ZipEntry(fileToZip.getName());
                zipOut.putNextEntry(zipEntry);
    
                byte[] bytes = new byte[1024];
                int length;
                // read returns -1 at end of file; with a non-empty buffer it never returns 0, so
                // the loop ends there.
                while((length = fis.read(bytes)) >= 0) {
                    zipOut.write(bytes, 0, length);
                }
                fis.close();
            }

            // Closing the zip stream finishes the archive before the underlying file stream is
            // closed.
            zipOut.close();
            fos.close();
            // The source files are deleted only once the archive is complete. If a file fails
            // before that, every source file stays in the download folder.
            for (String srcFile : list) {
                deleteFile(new File(String.format("%s/%s",_downloadPath,srcFile)));
            }
        }

        _logger.info("FTPDownload.MoveNotToTransfered()");
    }

    private static boolean deleteFile(File file) {
        boolean result = false;
        
        if (file.exists() && file.isFile()) {
            int tryCount = 0;
            // Up to ten attempts, each after a garbage collection; returns false for a missing
            // path, a directory, or when all ten attempts fail.
            while (!result && tryCount++ < 10) {
                System.gc(); // run garbage collector before each delete attempt
                result = file.delete();
            }
        }
        
        return result;
    }

    /**
     * args[0] is the run date as yyyyMMdd, empty meaning today, and args[1] a file name prefix or
     * "ALL"; the exit status is 1 after any exception and 0 otherwise.
     */
    public static void main(final String[] args) {
        String input_date = "";
        String input_name = "";

        if (args.length > 0)
            input_date = args[0];

        if (args.length > 1)
            input_name = args[1];

        try {
            Timestamp date = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String today = DateFormat.format(date);
            _logger.info(String.format("FTPDownload Start %s", today));

            process(input_date, input_name);

            date = new Timestamp(System.currentTimeMillis());
            today = DateFormat.format(date);
            _logger.info(String.format("FTPDownload End %s", today));
        } catch (Exception e) {
            _logger.error(e.toString(), e);
            e.printStackTrace();
            _iTMessageSend.send("FTPDownload", String.format("Exception - %s", e.getMessage()));
            System.exit(1);
        } finally {
            try {
                //disconnect
                if (_ftpClient.isConnected()) {
                    _ftpClient.logout();
                    _ftpClient.disconnect();
                }
            } catch (IOException ex) {
                _logger.error(ex);
                ex.printStackTrace();
            }
        }

        System.exit(0);
    }

}
