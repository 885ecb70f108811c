package com.evtavik.bonus.batch;
import com.evtavik.bonus.util.StringUtil;
import com.evtavik.bonus.util.TransferBase;
import com.evtavik.bonus.util.Validate;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.log4j.Logger;

public class FileTransfer {
	
	static Logger _logger = Logger.getLogger(FileTransfer.class);
	static Connection _connectionBatch = null; //用于批量操作
	static TransferBase _tb;//目前文件数据处理
	static List<String> _negNumCode = null; 
	
	
	//CRM静止用户档案
	private static boolean CRMTR1(String date,String lastBzday,int dLength) throws SQLException, IOException{
	
		//执行前先清空
		RemoveData("TR_CRMTR1");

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

			// split drops trailing empty fields, so a line ending in empty fields fails the
			// dLength check.
			arr = line.split("\\|");
			// A line whose split field count differs from dLength is logged and skipped but still
			// counts toward i and the batch interval.
			if (arr.length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}
			if (j==1){

				tn0001 = removeSpaces(arr[0]);
				tn0003 = removeSpaces(arr[2]);

				// Rows are kept only when the first field is a valid ID and the third field equals
				// lastBzday, so any other business day in the file is skipped without logging.
				if (Validate.isID(tn0001) && lastBzday.equals(tn0003)){
					j=1;
				}else{
					j=0;
				}

				if (j==1){
					tn0002 = removeSpaces(arr[1]);
					tn0010 = removeSpaces(arr[9]);
					tn0012 = removeSpaces(arr[11]);
					// tn0013 is converted with sbc2dbcCase rather than removeSpaces, so its spaces
					// are kept and the character positions read below stay in place.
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
						// tn0010 must be exactly 11 digits and is stored as a whole number with
						// scale 4.
						bg0010 = new BigDecimal(tn0010).setScale(4,BigDecimal.ROUND_HALF_UP);
					}else if (j==1){
						_logger.error(String.format("tn0010 format error: %d, %s",i,tn0010));
						j=0;
					}

					if (j==1 && tn0012.length() == 9 && Validate.isInteger(tn0012) ){
						// tn0012 must be 9 digits with two implied decimals: "001234567" becomes
						// 12345.6700.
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
						// Only the fifth character of the converted tn0013 is stored; a value of
						// four or fewer characters stores an empty string.
						pstmtUpdate.setString(6, tn0013.length()>4?tn0013.substring(4,5):"");
						pstmtUpdate.setString(7, tn0019);
						pstmtUpdate.setString(8, tn0024);
						pstmtUpdate.setString(9, date);
						pstmtUpdate.addBatch();
					}
				}
			}
			//每50000次批量处理一次
			if (i % 50000 == 0){
				// total sums the per-row update counts the driver returns, so it counts inserted
				// rows, not lines read.
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				// A new statement replaces the old one after each commit; the earlier statement is
				// not closed here.
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.CRMTR1----->"+i);
			}
			i++;
		}
		//清理缓存
		if (i % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.CRMTR1 PROCESSED %d",total));
		return true;
	}
	
	
	//CRM未开通用户档案
	private static boolean CRMFUS(int dLength) throws SQLException, IOException{
	
		//执行前先清空
		RemoveData("TR_CRMFUS");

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
			    pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
			    _logger.info("FileTransfer.CRMFUS----->"+i);
			}
			i++;
		}
		//清理缓存
		if (i % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.CRMFUS PROCESSED %d",total));
		return true;
	}
	
	
	//计算黑名单
	private static boolean CRMBDS(int dLength) throws SQLException, IOException{
	
		//执行前先清空
		RemoveData("TR_CRMBDS");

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

				// Only the first length failure is logged; a long bd0001 hides a bad bd0013.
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
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.CRMBDS----->"+i);
			}
			i++;
		}
		//清理缓存
		if (i % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.CRMBDS PROCESSED %d",total));
		// Runs after the final commit so the log shrink sees all inserted rows.
		ShrinkDBLog();
		return true;
	}
	
	
	//信用卡小额分期
	private static boolean SKCBTRSI(String date,int dLength) throws SQLException, IOException{
		
		// Existing FUD006 rows for this date are removed first, so rerunning a date replaces
		// rather than duplicates its rows.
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
			// The record length is measured in bytes of the data charset, while the fields below
			// are cut by character index, so these match only when every character before a cut is
			// one byte.
			if (line.getBytes(_tb.charsetNameD).length !=dLength){
				_logger.error(String.format("dLength not match: %d \n%s",i,line));
				j=0;
			}else{
				j=1;
			}

			if (j==1){
				
				// Fixed-width layout: ID in characters 0 to 10, then date, categories,
				// authorization code and account number; characters 25 to 30 and 70 to 80 are not
				// read.
				id = line.substring(0,11).replaceAll("\\s", "");
				if (Validate.isID(id)){
					tr_dt = line.substring(11,19).replaceAll("\\s", "");
					category_A = line.substring(19,25).replaceAll("\\s", "");
					category_B = "FUD006";
					category_C = line.substring(31,37).replaceAll("\\s", "");
					category_D = line.substring(37,43).replaceAll("\\s", "");
					aut_code = line.substring(43,51).replaceAll("\\s", "");
					acc_num = line.substring(51,70).replaceAll("\\s", "");
					amount = line.substring(80,94).replaceAll("\\s", "");
					hand = line.substring(94,108).replaceAll("\\s", "");
					tr_path = line.substring(108,118).replaceAll("\\s", "");
					// Any path other than TFM001, including an empty one, is stored as TFM002.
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

						
						// The amounts are whole integers stored with scale 4; no implied decimal
						// places are applied.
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
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.SKCBTRSI----->"+i);
			}
			i++;
		}
		//清理缓存
		if (i % 30000 != 0){// not the perfect 30000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBTRSI PROCESSED %d",total));
		return true;
	}
	
	//信用卡普通消费
	private static boolean SKCBDPT(String date,int dLength) throws SQLException, IOException{

		// Existing DPT000 rows for this date are removed before loading.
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
				
				id = line.substring(0,10).replaceAll("\\s", "");
				if (Validate.isID(id)){
					// tr_dt is 14 characters, so it holds date and time, and it is stored without
					// format validation.
					tr_dt = line.substring(10,24).replaceAll("\\s", "");
					category_A = line.substring(24,30).replaceAll("\\s", "");
					category_B = line.substring(30,36).replaceAll("\\s", "");
					category_C = line.substring(36,42).replaceAll("\\s", "");
					tr_code = line.substring(48,58).replaceAll("\\s", "");
					
					acc_num = line.substring(58,77).replaceAll("\\s", "");
					amount1 = line.substring(87,97).replaceAll("\\s", "");
					amount2 = line.substring(97,101).replaceAll("\\s", "");
					fee1 = line.substring(101,111).replaceAll("\\s", "");
					fee2 = line.substring(111,115).replaceAll("\\s", "");
					mcc_code = line.substring(115,125).replaceAll("\\s", "");
					
					// The integer and fraction parts are joined as text: "0000012345" and "6700"
					// give 12345.67. A part that is not numeric throws NumberFormatException and
					// ends the run, since no validation precedes this.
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
			//每30000次批量处理一次
			if (i % 30000 == 0){
				total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
				_connectionBatch.commit();
				_connectionBatch.setAutoCommit(false);
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.SKCBTRSI----->"+i);
			}
			i++;
		}
		//清理缓存
		if (i % 30000 != 0){// not the perfect 30000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.SKCBTRSI PROCESSED %d",total));
		return true;
	}
	
	//Upload transation flow data
	private static boolean FSTXN(String date,int dLength) throws SQLException, IOException{
	
		// The staging table is emptied first, so each run holds only this file's rows.
		RemoveData("TR_FSTXN");
		
		_connectionBatch.setAutoCommit(false);
		String sqlStr = "INSERT INTO TR_FSTXN (DATE, IDCODE, ENTRYDT, TXNIDCD, ACCIDNO, CURCD, TXNAMT, CHANNEL, TXNSEQ) VALUES(?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);
		String idCode,entRydt,txnIdcd,accIdno,curcd,txnAmt,chanNel,txnTlr,txnSer = null;
		int i,j,total,digits;
		i = 1;
		j = total = digits = 0;
		String[] arr = null;

		_logger.info(String.format("FileTransfer.FSTXN ROWS %d",_tb.DataSize));
		while(_tb.DataIterator.hasNext()){

			String line = _tb.DataIterator.nextLine();

			// Fields are separated by ":=", and the account number is field 0 while the ID is
			// field 1.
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
					// Date and time fields are joined before validation as one yyyyMMddHHmmss
					// value.
					entRydt = removeSpaces(arr[2] + arr[3]);//Date + Time
					txnIdcd = removeSpaces(arr[4]);
					accIdno = removeSpaces(arr[0]);
					curcd = removeSpaces(arr[5]);
					// The raw amount keeps its spaces; it needs at least 15 characters or
					// substring throws before any check runs.
					txnAmt = arr[6];
					chanNel = removeSpaces(arr[7]);
					txnTlr = removeSpaces(arr[8]);
					txnSer = removeSpaces(arr[9]);

					//Deals with tail numric overlap
					digits = _negNumCode.indexOf(txnAmt.substring(14,15));
					String amount;

					if (digits > -1 && digits < 10){
						amount = "-"+txnAmt.substring(0, 14)+digits;

					}else{
						amount = txnAmt;
					}

					
					if (!Validate.isDate(entRydt,"yyyyMMddHHmmss")){
						_logger.error(String.format("entRydt length error: %d, %s",i,entRydt));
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
					// The length check runs on the raw field while the integer check runs on the
					// rewritten amount, which may carry a leading minus sign.
					if (j==1 && (txnAmt.length()>15 || !Validate.isInteger(amount))){
						_logger.error(String.format("txnAmt foromat error: %d, %s",i,txnAmt));
						j=0;
					}
					if (j==1 && chanNel.length()>2){
						_logger.error(String.format("chanNel length error: %d, %s",i,chanNel));
						j=0;
					}
					// Teller and serial are stored joined as one sequence of at most 13
					// characters.
					if (j==1 && (txnTlr + txnSer).length()>13){
						_logger.error(String.format("TXNSEQ length error: %d, %s",i,txnTlr + txnSer));
						j=0;
					}
					//only positive amounts are inserted
					if (j==1){
						// Only amounts above zero are inserted, so every overpunched (negative)
						// amount and zero amount is dropped here after passing validation.
						if (new BigInteger(amount).compareTo(new BigInteger("0")) > 0){
							pstmtUpdate.setString(1, date);
							pstmtUpdate.setString(2, idCode);
							pstmtUpdate.setString(3, entRydt);
							pstmtUpdate.setString(4, txnIdcd);
							pstmtUpdate.setString(5, accIdno);
							pstmtUpdate.setString(6, curcd);
							pstmtUpdate.setString(7, amount);//正负处理
							pstmtUpdate.setString(8, chanNel);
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
				pstmtUpdate = _connectionBatch.prepareStatement(sqlStr);	
				_logger.info("FileTransfer.TR_FSTXN----->"+i);
			}
			i++;
		}
		//清理缓存
		if (i % 50000 != 0){// not the perfect 50000 on last loop
			total+=  IntStream.of(pstmtUpdate.executeBatch()).sum();
			_connectionBatch.commit();
		}
		_logger.info(String.format("FileTransfer.TR_FSTXN PROCESSED %d",total));
		return true;
	}
}
