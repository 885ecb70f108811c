/*
 * Sends mail by two routes, a SOAP web-service call and direct SMTP through Commons Email. A new
 * ConfigValue is read at construction and shared by both routes. Each route is gated by its own
 * config flag and reports true without sending when that flag is off. Failures are caught and
 * reported as false rather than thrown.
 */
package com.evtavik.bonus.util;

import com.evtavik.bonus.setting.ConfigValue;

import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.log4j.Logger;

public class EmailUtil {
	Logger logger = Logger.getLogger(EmailUtil.class);	
	ConfigValue configValue = null;
	
	public EmailUtil() {
		init();
	}
	private void init() {
		configValue = new ConfigValue();		
		logger.info("EmailUtil.isJavaMailIsSend: [" +  configValue.isMailIsSend() + "]"); 
		logger.info("EmailUtil..isBillhunterIsSend: [" +  configValue.isBillhunterIsSend() + "]"); 
	}
	
	/**
	 * 透過BillHunter發送Email
	 */
	public boolean sendBillhunter(String mailTos, String category, String fmMail, String priority, String body, String custid) {
		// A disabled flag counts as success, so callers see true even though nothing was sent.
		if(!configValue.isBillhunterIsSend())
			return true;
		
		String operationName = "SendMail_Now";
		Service service = new Service();
        String ret = "";
        Call call;
		try {
			call = (Call) service.createCall();			
			call.setTargetEndpointAddress(configValue.getBillhunterUrl());
			// Every parameter and the operation share the configured namespace.
			call.setOperationName(new QName(configValue.getBillhunterSoapaction(),operationName));

			// The six parameters are declared in the same order as the invoke array below;
			// swapping either list misplaces values.
			call.addParameter(new QName(configValue.getBillhunterSoapaction(),"Mail_Tos"), XMLType.XSD_STRING, ParameterMode.IN);
			call.addParameter(new QName(configValue.getBillhunterSoapaction(),"Template_No"), XMLType.XSD_STRING, ParameterMode.IN);
			call.addParameter(new QName(configValue.getBillhunterSoapaction(),"Project_Class"), XMLType.XSD_STRING, ParameterMode.IN);
			call.addParameter(new QName(configValue.getBillhunterSoapaction(),"Priority"), XMLType.XSD_STRING, ParameterMode.IN);
			call.addParameter(new QName(configValue.getBillhunterSoapaction(),"Variables"), XMLType.XSD_STRING, ParameterMode.IN);
			call.addParameter(new QName(configValue.getBillhunterSoapaction(),"Cust_ID"), XMLType.XSD_STRING, ParameterMode.IN);

			call.setReturnType(XMLType.XSD_STRING);
			call.setUseSOAPAction(true);

			// The URI is plain concatenation: a namespace ending in "/" gives
			// namespace/SendMail_Now, and no separator is inserted otherwise.
			call.setSOAPActionURI(configValue.getBillhunterSoapaction() + operationName);
	        
        ret = (String) call.invoke(new Object[] { mailTos, category, fmMail, priority, body, custid });
			logger.info("ret=[" + ret + "]");
		} catch (ServiceException e) {			
			logger.error(e);
			e.printStackTrace();
			return false;
		} catch (RemoteException e) {			
			logger.error(e);
			e.printStackTrace();
			return false;
		}

		// Only this exact reply string counts as success; any other reply, including null, returns
		// false.
		return "BH-0000".equals(ret);	    
	}

	/**
	 * 透過JavaMail發送Email
	 */
	public boolean sendJavaMail(String subject, String body, String toName, String toMail) {
		if(!configValue.isMailIsSend())
			return true;
		
		try {
			HtmlEmail email = new HtmlEmail();
			email.setHostName(configValue.getMailHostName());
			// The port is the literal 25; this method reads no configured port, SSL or
			// authentication settings.
			email.setSmtpPort(25);

			email.setFrom(configValue.getMailFromMail(), configValue.getMailFromName());
			email.addTo(toMail, toName);		
			email.setSubject(subject);
			email.setCharset(configValue.getMailCharset());
			email.setHtmlMsg(body);

			email.send();
		}catch(EmailException e) {
			e.getMessage();
			e.printStackTrace();
			return false;
		}

		return true;	    
	}

	/**
	 * Sends one test HTML mail to a fixed address and prints the boolean result.
	 */
	public static void main(String[] args) {
		System.out.println(new EmailUtil().sendJavaMail("紅利測試信", "<html><body>HTML訊息測試</body></html>", "測試使用者", "user@mail.example"));
	}

}
