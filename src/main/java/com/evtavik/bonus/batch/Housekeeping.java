/*
 * Clears old batch data: it calls a HouseKeeping stored procedure on two databases, committing
 * each, then deletes dated subfolders of the transfer folder that are older than a day threshold.
 * main opens both connections and sets the transfer path and the optional threshold before process
 * runs, and process relies on them, so it cannot be called alone. The exit status is 3 after an
 * SQLException, 1 after any other exception and 0 on success.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.Validate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class Housekeeping {

    static Logger _logger = Logger.getLogger(Housekeeping.class);
    static Connection _connectionBonus = null;
    static Connection _connectionBatch = null;
    static ConfigValue _configValue = new ConfigValue();
    static ITMessageSend _iTMessageSend = new ITMessageSend();    
    /**
     * Folders more than this many days old are deleted; main replaces the value with args[0] when
     * one is given.
     */
    static int dayDiff = 7;
    static String _transferPath = "C:/skb/transfered";
    
    private static void process() throws SQLException, Exception {
        deleteRelatedTable();        
        deleteTransferList();
    }
    
    //Delete EOD related table DB data
    private static void deleteRelatedTable() throws SQLException {
        //Batch
        CallableStatement stmt = _connectionBatch.prepareCall("{CALL HouseKeeping()}");
        stmt.execute();
        _connectionBatch.commit();   
        stmt.close();

        //bonus
        stmt = _connectionBonus.prepareCall("{CALL HouseKeeping()}");
        stmt.execute();
        _connectionBonus.commit();
        stmt.close();
        
        _logger.info("Housekeeping deleteRelatedTable: Delete DB Data Success.");
    }
    
    private static void deleteTransferList() throws Exception {
        //Delete transfer folders older than dayDiff days
        for (String dir: listFilesUsingFileWalk(_transferPath,1)) {
            // Only folder names that read as yyyyMMdd dates are considered, and getDiffFolderDate
            // decides whether each is old enough.
            if ( (Validate.isDate(dir,"yyyyMMdd")) && getDiffFolderDate(dir) ) {
                _logger.info(String.format("Housekeeping deleteTransferList: Delete %s/%s",_transferPath,dir));
                // Reverse path order puts a folder's contents before the folder itself, so each
                // directory is already empty when its delete runs.
                Files.walk(Paths.get(String.format("%s/%s",_transferPath,dir)))
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            }
        }
    }
    
    //Get a folder list from a directory
    //dir: directory path
    private static List<String> listFilesUsingFileWalk(String dir, int depth) throws IOException {
        // Keeps only directories, so the start folder itself is included and passes through the
        // same date check; names come newest first because yyyyMMdd text sorts in date order.
        try (Stream<Path> stream = Files.walk(Paths.get(dir), depth)) {
            return stream
                    .filter(file -> Files.isDirectory(file))
                    .map(Path::getFileName)
                    .map(Path::toString)
                    .sorted(Comparator.reverseOrder())
                    .collect(Collectors.toList());
        }
    }
    
    private static boolean getDiffFolderDate(String folderDate) throws ParseException {
        LocalDate today = LocalDate.now(); 
        //Convert folderDate (20170601) to LocalDate
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        //parse folderDate String into Java.util.Date instance
        Date date = dateFormat.parse(folderDate);
        //convert java.util.Date to Java LocalDate
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        // Calendar months start at 0, hence the +1.
        LocalDate getFolderDate = LocalDate.of(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH)+1, currentDate.get(Calendar.DAY_OF_MONTH));
        
        // Getting difference between the dates
        return  ChronoUnit.DAYS.between(getFolderDate, today) > dayDiff  //delete
                ;
    }
    
    public static void main(final String[] args) {
        try {
            Timestamp date = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String today = DateFormat.format(date);
            _logger.info(String.format("Housekeeping Start %s", today));

            _connectionBatch = new DataAccess().getDBConnection(1);
            _connectionBonus = new DataAccess().getDBConnection(2);            
            
            _transferPath = _configValue.getFtpTransferPath();
            if (args.length > 0) {
                // A non-numeric argument throws NumberFormatException, which the general catch
                // reports with status 1.
                dayDiff = Integer.parseInt(args[0]);
            }
            process();

            date = new Timestamp(System.currentTimeMillis());
            today = DateFormat.format(date);
            _logger.info(String.format("Housekeeping End %s", today));
        } catch (SQLException e) {
            _logger.error(e.toString(), e);
            e.printStackTrace();
            _iTMessageSend.send("Housekeeping", String.format("SQLException - %s", e.getMessage()));
            System.exit(3);
        } catch (Exception e) {
            _logger.error(e.toString(), e);
            e.printStackTrace();
            _iTMessageSend.send("Housekeeping", String.format("Exception - %s", e.getMessage()));
            System.exit(1);
        } finally {
            try {
                // Closes whichever connections are still open; a close error is reported but the
                // run still ends with status 0.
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
                _iTMessageSend.send("Housekeeping", String.format("SQLException - %s", ex.getMessage()));
            }
        }

        System.exit(0);
    }
}
