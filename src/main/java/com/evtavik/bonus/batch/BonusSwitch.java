/*
 * Moves granted bonus rows from the batch database into the bonus database once the day's upstream
 * jobs report done. main opens two connections, batch from getDBConnection(1) and bonus from
 * getDBConnection(2), and keeps them in static fields that every helper uses. For each setting
 * type A, B and C, process marks pending CUST_BONUS rows with the run date and stamps the matching
 * BONUS_MOVE rows. It then passes each marked row to the MoveBonus procedure and deletes it from
 * CUST_BONUS, committing both connections per type. A BN_LOG row of type "S" is written after all
 * three types.
 */
package com.evtavik.bonus.batch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evtavik.bonus.eum.DailyList;
import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.DailyLog;
import com.evtavik.bonus.util.ITMessageSend;

import java.sql.CallableStatement;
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

public class BonusSwitch {

    static Logger _logger = Logger.getLogger(BonusSwitch.class);

    /**
     * Bonus database connection; the BONUS_MOVE and BONUS_MGM_ tables and the MoveBonus procedure
     * are reached through it.
     */
    static Connection _connectionBonus = null;

    /**
     * Batch database connection, used for DAILY_LOG, CUST_BONUS and BN_LOG.
     */
    static Connection _connectionBatch = null;

    static ConfigValue _configValue = new ConfigValue();

    static ITMessageSend _iTMessageSend = new ITMessageSend();

    /**
     * Processed in this order; each value is also appended to a table name in updateMove, so only
     * these fixed letters reach that SQL text.
     */
    static String[] mgmType = { "A", "B", "C" };

    private static void process(final Date date) throws SQLException, Exception {
        SimpleDateFormat DateFormat = new SimpleDateFormat("yyyyMMdd");
        String processDate = DateFormat.format(date);
        _logger.info(String.format("BonusSwitch.process %s", processDate));
        // 檢查是否有前置程式的執行紀錄
        if (checkDaily(processDate)) {
            for (String type : mgmType) {
                _logger.info(String.format("BonusSwitch.process: mgmType=%s", type));
                // Both connections leave auto-commit for the type's work, so each connection's
                // updates and deletes commit together; the two commits are separate calls, one per
                // database.
                _connectionBonus.setAutoCommit(false);
                _connectionBatch.setAutoCommit(false);

                // 檢查是否有移轉項目需要寫回BONUS
                if (updateMove(type, processDate)) {
                    moveBonus(type);
                }
                _connectionBonus.commit();
                _connectionBatch.commit();

                // Auto-commit is back on after the loop, so the BN_LOG insert in updateLog commits
                // on its own.
                _connectionBonus.setAutoCommit(true);
                _connectionBatch.setAutoCommit(true);    
            }            
            // Written only when all three types finish without an exception.
            updateLog(processDate, "S");
        } else {
            _logger.error("BonusSwitch.process: GiveBonus Unfinished...");
            _iTMessageSend.send("BonusSwitch.process", "GiveBonus Unfinished");
        }
    }

    /**
     * 檢查是否有前置程式的執行紀錄
     * 
     * @return
     * @throws SQLException
     */
    private static boolean checkDaily(final String date) throws SQLException {
        _logger.info("BonusSwitch.checkLog()");
        DailyLog dailyLog = getDailyLog(date);
        if (dailyLog != null) {
            // All four DailyList counters must be 0. A missing DAILY_LOG row yields null and
            // returns false, as does any non-zero counter.
            if ((dailyLog.getDailyValue(DailyList.DL.getName()) == 0) &&
                    (dailyLog.getDailyValue(DailyList.TR.getName()) == 0) &&
                    (dailyLog.getDailyValue(DailyList.TR2.getName()) == 0) &&
                    (dailyLog.getDailyValue(DailyList.GB.getName()) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 將移轉的資料寫回BatchDB, 並更新狀態
     * CUST_BONUS.MOVE=今天, BONUS_MOVE.MOVE=現在
     * 
     * @param type
     */
    private static boolean updateMove(final String type, final String date) throws SQLException {
        _logger.info(String.format("BonusSwitch.updateMove %s, %s", type, date));
        // The list can hold the same GUID more than once if several BONUS_MOVE rows share it; the
        // IN list then repeats that GUID.
        List<String> guids = new ArrayList<>();
        // The table suffix comes from the type value, while MGM_TYPE is bound as a parameter.
        PreparedStatement pstmt = _connectionBonus
                .prepareStatement(new StringBuilder(
                        "SELECT m.* FROM BONUS_MOVE m join BONUS_MGM_")
                                .append(type)
                                .append(" b ON m.MGM_GUID = b.GUID ")
                                .append(" WHERE m.MGM_TYPE = ? AND m.MOVE IS NULL")
                                .toString());
        pstmt.setString(1, type);
        ResultSet rset = pstmt.executeQuery();
        while (rset != null && rset.next()) {
            guids.add(rset.getString("MGM_GUID"));
        }
        rset.close();
        pstmt.close();
        _logger.info(String.format("BonusSwitch.updateMove MGM_TYPE=%s, MGM_GUID.COUNT=%d", type, guids.size()));
        if (guids.size() > 0) {
            // one bind parameter per GUID
            String sqlIN = guids.stream().map(x -> "?").collect(Collectors.joining(",", " AND MGM_GUID IN (", ")"));

            pstmt = _connectionBatch.prepareStatement(
                    new StringBuilder("UPDATE CUST_BONUS SET MOVE = ? WHERE MGM_TYPE = ? AND MOVE IS NULL")
                            .append(sqlIN)
                            .toString());
            // Placeholders here are date at 1, type at 2 and the GUIDs from 3 on; with three GUIDs
            // they take positions 3 to 5.
            pstmt.setString(1, date);
            pstmt.setString(2, type);
            for (int i = 0; i < guids.size(); i++) {
                pstmt.setString(3 + i, guids.get(i));
            }
            int total1 = pstmt.executeUpdate();
            pstmt.close();
            
            // Runs after the CUST_BONUS update. Its GUIDs start at 2 because only the type
            // precedes them, and MOVE is set to the database's current time rather than the date
            // string.
            pstmt = _connectionBonus.prepareStatement(
                    new StringBuilder(
                            "UPDATE BONUS_MOVE SET MOVE = GETDATE() WHERE MGM_TYPE = ? AND MOVE IS NULL")
                                    .append(sqlIN)
                                    .toString());
            pstmt.setString(1, type);
            for (int i = 0; i < guids.size(); i++) {
                pstmt.setString(2 + i, guids.get(i));
            }
            int total2 = pstmt.executeUpdate();
            pstmt.close();
            _logger.info(String.format("BonusSwitch.updateMove PROCESSED %d / %d", total1, total2));
        }
        return true;
    }

    private static void moveBonus(final String type) throws SQLException {
        _logger.info(String.format("BonusSwitch.moveBonus %s", type));
        CallableStatement cabstmt = _connectionBonus.prepareCall("{CALL MoveBonus(?,?,?,?,?,?,?,?)}");
        PreparedStatement pstmtQuery = _connectionBatch
                .prepareStatement(
                        "SELECT * FROM CUST_BONUS WHERE MGM_TYPE=? AND MOVE IS NOT NULL AND MOVE <= getdate() ");
        pstmtQuery.setString(1, type);
        ResultSet rset = pstmtQuery.executeQuery();
        int total = 0;
        while (rset != null && rset.next()) {
            // Binds the eight procedure parameters from the row in this order: GUID, customer,
            // point type, count, date, kind, sequence, type.
            cabstmt.setString(1, rset.getString("MGM_GUID"));
            cabstmt.setString(2, rset.getString("CUSTID"));
            cabstmt.setString(3, rset.getString("PTYPE"));
            cabstmt.setInt(4, rset.getInt("CNT"));
            cabstmt.setString(5, rset.getString("DATE"));
            cabstmt.setString(6, rset.getString("KIND"));
            cabstmt.setString(7, rset.getString("SEQ"));
            cabstmt.setInt(8, rset.getInt("TYPE"));
            cabstmt.addBatch();
            ++total;
        }
        // executeBatch is skipped when no row was read.
        if (total > 0) {
            cabstmt.executeBatch();
        }
        cabstmt.close();
        rset.close();
        pstmtQuery.close();
        // Deletes with the same condition as the query, removing the rows just passed to
        // MoveBonus; both connections commit back in process.
        pstmtQuery = _connectionBatch.prepareStatement(
                "DELETE FROM CUST_BONUS WHERE MGM_TYPE=? AND MOVE IS NOT NULL AND MOVE <= getdate() ");
        pstmtQuery.setString(1, type);
        pstmtQuery.executeUpdate();
        pstmtQuery.close();
        _logger.info(String.format("BonusSwitch.moveBonus PROCESSED %d", total));
    }

    /**
     * 更新執行紀錄
     * 
     * @param date
     * @param type
     * @throws SQLException
     */
    private static void updateLog(final String date, final String type) throws SQLException {
        PreparedStatement pstmtQuery = null;
        // Runs on the batch connection with auto-commit on, so the date and type row is stored at
        // once.
        pstmtQuery = _connectionBatch.prepareStatement("INSERT INTO BN_LOG (DATE,TYPE) VALUES(?,?) ");
        pstmtQuery.setString(1, date);
        pstmtQuery.setString(2, type);
        pstmtQuery.executeUpdate();

        _logger.info("BonusCaculater.updateLog()");
    }

    /**
     * 從DAILY_LOG拿執行紀錄
     * 
     * @param date
     * @return
     * @throws SQLException
     */
    private static DailyLog getDailyLog(final String date) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rset = null;
        String sqlStr = "";

        DailyLog dailyLog = null;

        sqlStr = "SELECT CONTENT FROM DAILY_LOG WHERE DATE = ? ";
        pstmt = _connectionBatch.prepareStatement(sqlStr);
        pstmt.setString(1, date);
        rset = pstmt.executeQuery();
        // Only the first row for the date is read; its CONTENT column is parsed as JSON and mapped
        // onto DailyLog by Gson.
        if (rset != null && rset.next()) {
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonObject object = (JsonObject) parser.parse(rset.getString(1));
            dailyLog = gson.fromJson(object, DailyLog.class);
        }
        return dailyLog;
    }

    public static void main(final String[] args) {
        try {
            // 取得輸入的日期, 若無則抓今日
            Timestamp date = new Timestamp(System.currentTimeMillis());
            SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            String today = DateFormat.format(date);
            _logger.info(String.format("BonusSwitch Start %s", today));

            // Opened before the date is parsed so that process can use both connections.
            _connectionBatch = new DataAccess().getDBConnection(1);
            _connectionBonus = new DataAccess().getDBConnection(2);

            Calendar c = Calendar.getInstance();
            c.setTime(date);

            // args[0] must be yyyyMMdd; a parse failure is caught below and exits with status 1.
            if (args.length > 0) {
                c.setTime((new SimpleDateFormat("yyyyMMdd")).parse(args[0]));
            }
            process(c.getTime());
            date = new Timestamp(System.currentTimeMillis());
            today = DateFormat.format(date);
            _logger.info(String.format("BonusSwitch End %s", today));
        } catch (SQLException e) {
            _logger.error(e.toString(), e);
            e.printStackTrace();
            _iTMessageSend.send("BonusSwitch", String.format("SQLException - %s", e.getMessage()));
            System.exit(3);
        } catch (Exception e) {
            _logger.error(e.toString(), e);
            e.printStackTrace();
            _iTMessageSend.send("BonusSwitch", String.format("Exception - %s", e.getMessage()));
            System.exit(1);
        } finally {
            // Each connection is closed only if it is open, and is then cleared; a failure here is
            // logged and reported without changing the exit path.
            try {
                if (_connectionBatch != null && !_connectionBatch.isClosed()) {
                    _connectionBatch.close();
                    _connectionBatch = null;
                }
                if (_connectionBonus != null && !_connectionBonus.isClosed()) {
                    _connectionBonus.close();
                    _connectionBonus = null;
                }
            } catch (SQLException e2) {
                _logger.error(e2);
                e2.printStackTrace();
                _iTMessageSend.send("BonusSwitch", String.format("SQLException - %s", e2.getMessage()));
            }
        }
        System.exit(0);
    }
}
