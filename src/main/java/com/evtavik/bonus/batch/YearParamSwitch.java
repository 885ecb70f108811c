/*
 * Runs a yearly rollover of bonus point dates, with an optional day offset taken from the command
 * line. main opens the database connections and builds the processing date, and process walks
 * every row of BONUS_TYPE. For each type, process reads the two SYS_PARAM codes EO_<TYPE_ID> and
 * EN_<TYPE_ID> through getParam. When today's date equals the EN date, it raises the SYS_SWITCH
 * status to "1", moves both dates forward one year through updateBonusDate, and sets the status
 * back to "0". All methods share the static connections, so main must open them before process
 * runs.
 */
package com.evtavik.bonus.batch;

import com.evtavik.bonus.setting.ConfigValue;
import com.evtavik.bonus.setting.DataAccess;
import com.evtavik.bonus.util.ITMessageSend;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class YearParamSwitch {
	
	static Logger _logger = Logger.getLogger(YearParamSwitch.class);

	static Connection _connectionBonus = null;
	static Connection _connectionBatch = null;

	static ConfigValue _configValue = new ConfigValue();
	static ITMessageSend _iTMessageSend = new ITMessageSend();

	private static void process(Calendar date) throws SQLException, Exception {   
		
	    // The yyyyMMdd form matters because the SYS_PARAM date values are compared to it as plain
	    // strings, for example "20250315".
	    String processDate = new SimpleDateFormat("yyyyMMdd").format(date.getTime());   //처리 일자

		_logger.info(String.format("YearParamSwitch.process %s", processDate ));
		
		try {
		    {
				PreparedStatement pstmt = 
				        _connectionBonus.prepareStatement("SELECT GUID, TYPE_ID FROM BONUS_TYPE ORDER BY TYPE_ID "); 					
				
				ResultSet rset = pstmt.executeQuery();
				String eo_date = "";
				String en_date = "";
				String type_id = "";
				
				// Rows come in TYPE_ID order, and each type is handled and committed on its own,
				// so a failure on a later type leaves the earlier rollovers in place.
				while ( rset != null && rset.next() ) {					
					type_id = rset.getString("TYPE_ID");

					// getParam returns "" both when no row matches and when the query fails, so
					// the length checks below catch either case.
					eo_date = getParam("EO_" + rset.getString("TYPE_ID"));
					en_date = getParam("EN_" + rset.getString("TYPE_ID"));
 
				    _logger.info("YearParamSwitch 點數類型:[" + type_id + "]" );
				    _logger.info("YearParamSwitch " + type_id + "前期積分清除日:[" + eo_date + "]");
				    _logger.info("YearParamSwitch " + type_id + "本期積分到期日:[" + en_date + "]" );
				    
				    // Throwing here jumps to the catch below, which exits the process with code 1,
				    // so the remaining types are not checked.
				    if ( eo_date.length() == 0 ) {
				    	_logger.error("[Warning]:請確認" + type_id + "前期積分清除日參數設定" );
						throw new Exception("請確認" + type_id + "前期積分清除日參數設定" );
				    }
				    if ( en_date.length() == 0 ) {
				    	_logger.error("[Warning]:請確認" + type_id + "本期積分到期日參數設定" );
						throw new Exception("請確認" + type_id + "本期積分到期日參數設定" );
				    }
				    
				    // Only an exact match on the day triggers the rollover; on any other date the
				    // type is just logged.
				    if ( processDate.equals( en_date ) ) {
				    	{
						    // This runs before auto-commit is turned off, so status "1" is
						    // committed at once and other readers of SYS_SWITCH can see it while
						    // the dates change.
						    changeSystemSwitch("1");
						    
						    _connectionBonus.setAutoCommit(false);
	
						    _logger.info("YearParamSwitch 更新" + type_id + "點數到期/清除日參數設定..........");
						    //yyyyMMdd 날짜를 1년 뒤 날짜로 변경 (2월 29일은 평년이면 2월 28일)
						    eo_date = LocalDate.parse(eo_date, DateTimeFormatter.BASIC_ISO_DATE).plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE);
						    // For example, EN 20250315 becomes 20260315.
						    en_date = LocalDate.parse(en_date, DateTimeFormatter.BASIC_ISO_DATE).plusYears(1).format(DateTimeFormatter.BASIC_ISO_DATE);
						    _logger.info("BonusExpiredClear EO_" + type_id + ":[" + eo_date + "]" );
						    _logger.info("BonusExpiredClear EN_" + type_id + ":[" + en_date + "]" );
						    
						    // updateBonusDate commits on its own and turns auto-commit back on, so
						    // the later changeSystemSwitch("0") is committed on its own as well.
						    updateBonusDate(type_id, eo_date, en_date);
						    changeSystemSwitch("0");
						    
						    _connectionBonus.commit();
						    _connectionBonus.setAutoCommit(true);
				    	}
				    }
				}
				
				rset.close();
				pstmt.close();				
			}
		}catch(Exception e) {
			_logger.error(e);
			e.printStackTrace();	
			// Any failure in the loop is reported through the message sender before the process
			// exits with code 1.
			_iTMessageSend.send("YearParamSwitch.process" , String.format("Exception - %s" , e.getMessage()));
			System.exit(1);
		}
	}
		
	/**
	 * Queues two updates on one statement, EO first and then EN, and runs them as a single batch
	 * committed together. A code with no matching row updates nothing and raises no error.
	 */
	private static void updateBonusDate(String ptypeId, String eo_date, String en_date ) throws SQLException
	{
		_connectionBonus.setAutoCommit(false);
		
		PreparedStatement pstmt = _connectionBonus.prepareStatement(
			"UPDATE SYS_PARAM SET CONTENTS = ? WHERE CODE = ? ");
	    
		pstmt.setString(1, eo_date);
	    pstmt.setString(2, "EO_" + ptypeId);
	    
	    pstmt.addBatch();
	    
	    pstmt.setString(1, en_date);
	    pstmt.setString(2, "EN_" + ptypeId);
	    
	    pstmt.addBatch();
	    
	    pstmt.executeBatch();
	    
	    pstmt.close();
	    _connectionBonus.commit();
	    _connectionBonus.setAutoCommit(true);
	}
	
	/**
	 * Looks up the CONTENTS of a SYS_PARAM row whose STR_DATE is null or not later than the
	 * database's current time. If several rows qualify, only the first row returned is used. SQL
	 * errors are logged and turned into "".
	 */
	private static String getParam( String code ) throws SQLException {
		
		String result = "";
		
		try {
	 		PreparedStatement pstmt = 
	 		        _connectionBonus.prepareStatement(
	 		        		  "SELECT CONTENTS"
	 		        		+" FROM SYS_PARAM"
	 		        		+" WHERE CODE = ?"
	 		        		+" AND (STR_DATE IS NULL OR STR_DATE <= GETDATE()) " ); 
	 		pstmt.setString(1, code);
	 		
	 		ResultSet rset = pstmt.executeQuery();
	 					
			if (rset != null && rset.next() ) {
				result = rset.getString("CONTENTS");
			}
			rset.close();
			pstmt.close();
		}catch(Exception e) {
			_logger.error(e);
		}
		return result;
	}

	/**
	 * Writes the given status into NOTE of the SYS_SWITCH/STATUS row, clears its date range and
	 * stamps it as changed by 'SYSTEM'. It always returns 0, and it runs under whatever
	 * auto-commit mode the connection has at the time.
	 */
	public static int changeSystemSwitch( String status ) throws SQLException {
	    
	    PreparedStatement pstmt = _connectionBonus.prepareStatement(
	    		  "UPDATE SYS_PARAM "
	    		+ "SET NOTE = ?, STR_DATE = NULL, END_DATE = NULL"
	    		+ ", COF_ID = 'SYSTEM', COF_TIME = GETDATE() "
	    		+ "WHERE CODE = 'SYS_SWITCH' AND CONTENTS = 'STATUS' ");
	    pstmt.setString(1, status);
	    pstmt.executeUpdate();
	    
	    pstmt.close();
		return 0;
	}
	
	
	
	public static void main(String[] args) {

		Calendar date = null;
		SimpleDateFormat DateFormat = null;
		
		int def = 0;
		
		try {

			date = Calendar.getInstance();
			
		    DateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"); 			
			_logger.info( String.format("YearParamSwitch Start %s", DateFormat.format(date.getTime())) ); 
			
			_connectionBatch = new DataAccess().getDBConnection(1);
			_connectionBonus = new DataAccess().getDBConnection(2);
				
			if ( args.length > 0 ) {
			    // A non-numeric argument throws NumberFormatException, which ends in the generic
			    // handler with exit code 1.
			    def = Integer.parseInt(args[0]);
			}

			// The offset is in days: with -1 on 2025-03-16, process handles 20250315.
			date.add(Calendar.DATE,  def);
			process(date);
						
			date = Calendar.getInstance();    
			_logger.info( String.format("YearParamSwitch End %s", DateFormat.format(date.getTime())) );  
			
		}catch(SQLException se) {
			_logger.error(se);
			se.printStackTrace();	 						
			_iTMessageSend.send("YearParamSwitch" , String.format("SQLException - %s" , se.getMessage()));
			System.exit(3);	 						
		}catch(Exception e) {
			_logger.error(e);
			e.printStackTrace();	 						
			_iTMessageSend.send("YearParamSwitch" , String.format("Exception - %s" , e.getMessage()));
			System.exit(1);
		}finally {
	    	try {
	    		if ( _connectionBatch != null && !_connectionBatch.isClosed() ) {
	    			_connectionBatch.close();
	    			_connectionBatch = null;
	           	}
	    		if ( _connectionBonus != null && !_connectionBonus.isClosed() ) {
	    			_connectionBonus.close();
	    			_connectionBonus = null;
	           	}
			}catch(SQLException e) {
				_logger.error(e);
				e.printStackTrace();	
				_iTMessageSend.send("YearParamSwitch" , String.format("SQLException1 - %s" , e.getMessage()));
			}
		}	
		// Exit code 0 is reached only when every step above finished without a failure.
		System.exit(0);
	}
	
}
