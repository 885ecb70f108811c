/*
 * Loads a batch's settings from a UTF-8 properties file each time an instance is built and exposes
 * them through getters. A constructor picks the file path, then init parses strings, booleans and
 * integers. It also builds one connection map per numbered database group. Three getters
 * Base64-decode their stored values on every call. Other classes here build a new instance for
 * each use, so the file is re-read every time.
 */
package com.evtavik.bonus.setting;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Holds batch settings read from a UTF-8 properties file; every field is overwritten by init(), so
 * the initializers only survive when loading fails partway or the file cannot be opened.
 */
public class ConfigValue {
	Logger logger = Logger.getLogger(ConfigValue.class);
	private String propertiesFilePath = "skb_batch.properties";
	/**
	 * One map per database group: index 0 holds the keys prefixed "1.", index 1 those prefixed
	 * "2.", and so on; it stays null if init stops before building it.
	 */
	private List<Map<String, String>> htDb = null;
	private String batchName = "";
	/**
	 * Number of database groups read, counting up from 1.
	 */
	private int maxDBNo = 1;
	private boolean testMode = false;
	/**
	 * init never assigns this, so isEnabledPermission always returns true.
	 */
	private boolean enabledPermission = true;
	private boolean mailIsSend = false;
	private boolean mailAuthenticator = false;
	private String mailAuthuser = "";
	/**
	 * Kept in stored form; getMailAuthpwd Base64-decodes it.
	 */
	private String mailAuthpwd = "";
	private String mailFromName = "";
	private String mailFromMail = "";
	private String mailTransportProtocol = "";
	private String mailHostName = "";
	private boolean mailSsl = false;
	private boolean mailDebug = false;
	private int mailSmtpPort = 465;
	private int repeatSendMailSecond = 0;
	private String mailSendType = "";
	private String mailCharset = "UTF-8";
	private int mailMaxRetry = 1;
	private String mailImageUrl = "";
	private String mailTemplatesBase = "/";		
	private String mailPortalUrl = "/";
	private boolean billhunterIsSend = true;
	private String billhunterUrl = "";
	private String billhunterSoapaction = "";
	private String billhunterSendType = "";
	private String ftpserver = "";
	private int ftpport = 21;
	/**
	 * Both FTP credentials are kept in stored form and decoded by their getters.
	 */
	private String ftpaccount = "";
	private String ftppassword = "";
	private String ftpdir = "";
	private String ftpdownloadPath = "C:\\skb\\downloaded";
	private String ftptransferPath = "C:\\skb\\transfered";
	private String ftpNotTransferPath = "C:\\skb\\notTransfered";
	private boolean itRun = true;
	/**
	 * Addresses split from one semicolon-separated property.
	 */
	private String[] itEmail = null;
	
	/**
	 * The file name is prefixed with a fixed directory chosen by whether os.name starts with
	 * "Windows".
	 */
	public ConfigValue(){
		if(System.getProperty("os.name").startsWith("Windows")) {
			propertiesFilePath = "D:/skb/" + propertiesFilePath;
		}else {			
			propertiesFilePath = "/Users/example/Env/skb/" + propertiesFilePath;
		}
		init();
	}
	/**
	 * The path is used as given, so a relative path resolves against the working directory.
	 */
	public ConfigValue(String filePath) {
		propertiesFilePath = filePath;
		init();	
	}
	
	/**
	 * A missing string key yields null, and a missing boolean key yields false. A missing or
	 * non-numeric integer key throws NumberFormatException, which the IOException handler does not
	 * catch, so it escapes the constructor. Fields assigned before that point keep their new
	 * values, and later ones keep their initializers.
	 */
	public void init() {
		Properties prop = new Properties();
		InputStreamReader input = null;
		try {
			// The explicit UTF-8 reader matters because Properties.load on a raw stream decodes as
			// ISO-8859-1.
			input = new InputStreamReader(new FileInputStream(propertiesFilePath), "UTF-8");		
			prop.load(input);
			batchName = prop.getProperty("b.apName");
			maxDBNo = Integer.valueOf(prop.getProperty("maxDBNo"));
			testMode = Boolean.valueOf(prop.getProperty("testMode"));
			mailIsSend = Boolean.valueOf(prop.getProperty("email.isSend")).booleanValue();	
			mailAuthenticator = Boolean.valueOf(prop.getProperty("email.authenticator")).booleanValue();
			mailAuthuser = prop.getProperty("email.authuser");
			mailAuthpwd = prop.getProperty("email.authpwd");
			mailFromName = prop.getProperty("email.fromName");
			mailFromMail = prop.getProperty("email.fromMail");
			mailTransportProtocol = prop.getProperty("email.transport.protocol");
			mailHostName = prop.getProperty("email.hostName");
			mailSmtpPort = Integer.valueOf(prop.getProperty("email.smtpPort"));
			mailSsl = Boolean.valueOf(prop.getProperty("email.sSL")).booleanValue();
			mailDebug = Boolean.valueOf(prop.getProperty("email.debug")).booleanValue();
			mailSendType = prop.getProperty("email.sendType");
			repeatSendMailSecond = Integer.valueOf(prop.getProperty("email.repeatSendMailSecond"));
			mailCharset = prop.getProperty("email.charset");
			mailMaxRetry = Integer.valueOf(prop.getProperty("email.maxRetry"));
			mailImageUrl = prop.getProperty("email.imageUrl");
			mailTemplatesBase = prop.getProperty("email.templatesBase");
			mailPortalUrl = prop.getProperty("email.portalUrl");
			billhunterIsSend = Boolean.valueOf(prop.getProperty("billhunter.isSend")).booleanValue();	
			billhunterUrl = prop.getProperty("billhunter.url");
			billhunterSoapaction = prop.getProperty("billhunter.soapaction");
			billhunterSendType = prop.getProperty("billhunter.sendType");
			ftpserver = prop.getProperty("ftp.server");
			ftpport = Integer.parseInt(prop.getProperty("ftp.port"));
			ftpaccount = prop.getProperty("ftp.account");
			ftppassword = prop.getProperty("ftp.password");
			ftpdir = prop.getProperty("ftp.dir");
			ftpdownloadPath = prop.getProperty("ftp.downloadPath");
			ftptransferPath = prop.getProperty("ftp.transferPath");
			ftpNotTransferPath =prop.getProperty("ftp.notTransferPath");
			itRun = Boolean.valueOf(prop.getProperty("it.run"));
			// "a;b" gives {"a", "b"}; a missing key throws NullPointerException here.
			itEmail = prop.getProperty("it.email").split(";");
			// The list is only built after every single-valued key has parsed.
			htDb = new ArrayList<>();
			Map<String, String> dBInfo = null;
			// With maxDBNo 2 this reads 1.url and 2.url into indexes 0 and 1; with 0 or less the
			// list is empty.
			for(int i = 1; i <= maxDBNo; i++) {
				dBInfo = new HashMap<>();
				dBInfo.put("dns", prop.getProperty(String.valueOf(i) + ".dns"));
				dBInfo.put("driverClassName", prop.getProperty(String.valueOf(i) + ".driverClassName"));
				dBInfo.put("username", prop.getProperty(String.valueOf(i) + ".username"));
				dBInfo.put("password", prop.getProperty(String.valueOf(i) + ".password"));
				dBInfo.put("url", prop.getProperty(String.valueOf(i) + ".url"));				
				htDb.add(dBInfo);				
			}					
		}catch(IOException ex) {
			logger.error(ex);
			ex.printStackTrace();
		}finally{
			// input is null when opening the file threw, so there is nothing to close.
			if(input != null){
				try{
					input.close();
				}catch (IOException ex){
					logger.error(ex);
					ex.printStackTrace();
				}
			}
		}
	}
	public String getPropertiesFilePath() {
		return propertiesFilePath;
	}
	public List<Map<String, String>> getHtDb() {
		return htDb;
	}
	public String getBatchName() {
		return batchName;
	}
	public int getMaxDBNo() {
		return maxDBNo;
	}
	public boolean isTestMode() {
		return testMode;
	}
	public boolean isEnabledPermission() {
		return enabledPermission;
	}
	public boolean isMailIsSend() {
		return mailIsSend;
	}
	public boolean isMailAuthenticator() {
		return mailAuthenticator;
	}
	public String getMailAuthuser() {
		return mailAuthuser;
	}
	public String getMailAuthpwd() {
		// Decodes on every call. A null value throws NullPointerException, and malformed Base64
		// throws IllegalArgumentException. The bytes become text in the platform default charset.
		byte[] decodedBytes = Base64.getDecoder().decode(mailAuthpwd);
		String decodedString = new String(decodedBytes);
		return decodedString;
	}
	public String getMailFromName() {
		return mailFromName;
	}
	public String getMailFromMail() {
		return mailFromMail;
	}
	public String getMailTransportProtocol() {
		return mailTransportProtocol;
	}
	public String getMailHostName() {
		return mailHostName;
	}
	public boolean isMailSsl() {
		return mailSsl;
	}
	public boolean isMailDebug() {
		return mailDebug;
	}
	public int getMailSmtpPort() {
		return mailSmtpPort;
	}
	public String getMailSendType() {
		return mailSendType;
	}
	public int getRepeatSendMailSecond() {
		return repeatSendMailSecond;
	}
	public String getMailCharset() {
		return mailCharset;
	}
	public int getMailMaxRetry() {
		return mailMaxRetry;
	}
	public String getMailImageUrl() {
		return mailImageUrl;
	}
	public String getMailPortalUrl() {
		return mailPortalUrl;
	}
	public String getMailTemplatesBase() {
		return mailTemplatesBase;
	}
	public boolean isBillhunterIsSend() {
		return billhunterIsSend;
	}
	public String getBillhunterUrl() {
		return billhunterUrl;
	}
	public String getBillhunterSoapaction() {
		return billhunterSoapaction;
	}
	public String getBillhunterSendType() {
		return billhunterSendType;
	}
	
	public boolean isItRun() {
		return itRun;
	}
	public String[] getItEmail() {
		return itEmail;
	}
	public String getFTPServer() {
		return ftpserver;
	}
	public int getFTPPort() {
		return ftpport;
	}
	public String getFTPAccount() {
		// Decoded the same way as getMailAuthpwd, with the same failure cases.
		byte[] decodedBytes = Base64.getDecoder().decode(ftpaccount);
		String decodedString = new String(decodedBytes);
		return decodedString;
	}
	public String getFTPPassword() {
		byte[] decodedBytes = Base64.getDecoder().decode(ftppassword);
		String decodedString = new String(decodedBytes);
		return decodedString;
	}
	public String getFTPDir() {
		return ftpdir;
	}
	public String getFtpDownloadPath() {
		return ftpdownloadPath;
	}
	public String getFtpTransferPath() {
		return ftptransferPath;
	}
	public String getFtpNotTransferPath() {
		return ftpNotTransferPath;
	}
	
}
