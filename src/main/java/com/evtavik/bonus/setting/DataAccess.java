/*
 * Opens a JDBC connection to one configured database group, re-reading the settings file on each
 * call. On driver or SQL failure it logs, sends an IT notice through ITMessageSend and returns
 * null.
 */
package com.evtavik.bonus.setting;

import com.evtavik.bonus.util.ITMessageSend;
import com.evtavik.bonus.util.StringUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

//DB連線資訊
public class DataAccess {
	Logger logger = Logger.getLogger(DataAccess.class);
	/**
	 * 取得第apNo組DB連線
	 */
	public synchronized Connection getDBConnection(int apNo) {		
		Connection dbConnection = null;
		
		try {
			ConfigValue configValue = new ConfigValue();		
			// apNo is 1-based: apNo 2 reads the second map, built from the "2." keys. A null htDb
			// or an out-of-range index throws an exception that is not caught here.
			Map<String, String> htdb = configValue.getHtDb().get(apNo-1);	        
	        Class.forName(htdb.get("driverClassName"));
	     	dbConnection = DriverManager.getConnection(
	     			htdb.get("url"), StringUtil.base64DeCode(htdb.get("username")), StringUtil.base64DeCode(htdb.get("password")));
		} catch (ClassNotFoundException e) {
			logger.error(e);
			e.printStackTrace();
			new ITMessageSend().send("DataAccess.getDBConnection", "ClassNotFoundException - " + e.getMessage());		    
		} catch (SQLException e1) {
			logger.error(e1);
			e1.printStackTrace();
			new ITMessageSend().send("DataAccess.getDBConnection", "SQLException - " + e1.getMessage());
		}        
		// null whenever a caught exception occurred, so callers must check before use.
		return dbConnection;
	}
	
	public synchronized Connection getDBConnection() {
		return getDBConnection(1);	
	}
   
}
