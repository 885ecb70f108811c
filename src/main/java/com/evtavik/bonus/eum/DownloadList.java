/*
 * Lists the known import file prefixes, each with numeric group codes (type, fr, down, date), and
 * builds name lists by filtering on those codes. The lookups return the name string, not the
 * constant name: for FSCUSTER that is "FSCST". Every list keeps the declaration order of the
 * constants.
 */
package com.evtavik.bonus.eum;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum DownloadList {
	ATMASTER("ATMASTER",1,1,1,2),
	CFMASTER("CFMASTER", 1, 1, 1, 2),
	/**
	 * The name differs from the constant name here, so getDownload("FSCUSTER") finds nothing,
	 * while getDownload("FSCST") returns this constant.
	 */
	FSCUSTER("FSCST", 1, 1, 1, 2),
	FSMASTER("FSMST", 1, 1, 1, 2),
	FTCUSTER("FTCST", 1, 1, 1, 2),
	FTMASTER("FTMST", 1, 1, 1, 2),
	CZRATE("CZRATE", 1, 1, 1, 2),
	
	TICUSTER("TICUSTER", 1, 1, 1, 2),
	TIMASTE("TIMASTE", 1, 1, 1, 2),
	SAMASTER("SAMASTER", 1, 1, 1, 2),
	QAMASTER("QAMASTER", 1, 1, 1, 2),
		
	CFACCONT("CFACCONT", 1, 1, 1, 2),//負債匯入
	FSTXNREC("FSTXN",1,1,1,2),//外匯匯入
	FTTXNREC("FTTXR",1,1,1,2),//外匯基金交易匯入
	TITXNREC("TITXNREC",1,1,1,2),//SKB投資匯入
	SATXNREC("SATXNREC",1,1,1,2),//活期儲蓄匯入
	QATXNREC("QATXNREC",1,1,1,2),//定期儲蓄匯入
	
	ATRECORD("ATRECORD",1,2,1,2),//轉帳匯入
	
	AGAPL("AGAPL", 1, 1, 1, 2),             //貸款DB 房貸帳戶
	ATALAPL("ATALAPL", 1, 1, 1, 2),         //貸款DB liv帳戶
	ATCSTELE("ATCSTELE", 1, 1, 1, 2),       //貸款DB liv與SKB營業場所

	
	LNAPPLY("LNAPPLY", 2, 1, 1, 2),      //貸款活期匯入
	LNAPPROV("LNAPPROV", 2, 1, 1, 2),    //貸款定期匯入
	LNLOAN("LNLOAN", 2, 1, 1, 2),        //貸款負債匯入
		
	SKCBPTCC("SKCBPTCC", 3, 2, 2, 1),     //CARD匯入
	SKCBPRCC("SKCBPRCC", 3, 2, 2, 1),	   //CARD 抵用券
	
	CRMAC1("CRMAC1", 4, 1, 2, 2),		   //CRM匯入
	CRMTR1("CRMTR1", 4, 1, 2, 2),		   //CRM信託匯入
	CRMFUS("CRMFUS", 4, 1, 2, 2),
	CRMBDS("CRMBDS", 4, 1, 2, 2),	
	
	SKCBPTSI("SKCBPTSI", 5, 1, 2, 2),			//金融債卷匯入
	SKCBTRSI("SKCBTRSI", 5, 1, 2, 2),
	
	NBLIN("NBLIN", 6, 2, 2, 1),
	
	UT0343_M("UT0343_M", 7, 2, 2, 1),		//日AUM 客戶匯入證卷
	
	SKCBFIP000("SKCBFIP000", 8, 2, 2, 2),    	//集團資料
	SKCBHAND("SKCBHAND", 8, 2, 2, 2),
	SKCBAUM("SKCBAUM", 8, 2, 2, 2),
	BRSP("BRSP", 8, 2, 2, 2),
	W_SFA("W_SFA", 8, 2, 2, 2),
	H_SFA("H_SFA", 8, 2, 2, 2),
	SFA("SFA", 8, 2, 2, 2),
	BRSP_BA("BRSP_BA",8,2,2,2),
	W_SFA_BA("W_SFA_BA", 8, 2, 2, 2),
	H_SFA_BA("H_SFA_BA", 8, 2, 2, 2),
	SFA_BA("SFA_BA", 8, 2, 2, 2),
	ACCBR("ACCBR", 8, 2, 2, 2);

	private String name;
	private int type;
	private int fr;
	/**
	 * getListByDown filters on it.
	 */
	private int   down;
	private int date;

	DownloadList(String name,int type,int fr,int down,int date){
		this.name=name;
		this.type = type;
		this.fr=fr;
		this.down=down;
		this.date=date;
	}
	public String getName(){
		return this.name;
	}
	public int getType(){
		return this.type;
	}
	public int getFr(){
		return this.fr;
	}
	public int getDown(){
		return this.down;
	}
	public int getDate(){
		return this.date;
	}
	
    public static List<String> getListByType(int type) {
       return Stream.of(DownloadList.values()).filter(t -> t.getType() == type).map(t -> t.getName()).collect(Collectors.toList());
    }
    
    public static List<String> getListByFR(int fr) {
        return Stream.of(DownloadList.values()).filter(d -> d.getFr() == fr).map(d -> d.getName()).collect(Collectors.toList());
    }
    
    public static List<String> getListByDown(int down) {
        return Stream.of(DownloadList.values()).filter(d -> d.getDown() == down).map(d -> d.getName()).collect(Collectors.toList());
    }
    
    //根據星期幾取得名單 1:只要營業日 2:每日 3:排除周日,周六
   public static List<String> getListByWeekDay(int weekDay,boolean bizday){
	   List<String> list = new ArrayList<>();
	   if(bizday) {
		   list.addAll(getListByFR(1));
	   }
	   if(weekDay == 0|| (weekDay>1&&weekDay<7)     ) {
		   list.addAll(getListByFR(3));
	   }
	   list.addAll(getListByFR(2));
	   return list;
   }
   
   public static String searchFileName(String fileName) {

	   // Sorts longer names first, and the sort is stable, so names of equal length keep their
	   // declaration order.
	   Comparator<String> compByLength = (aName,bName) ->
	   bName.length()-aName.length();
	   
	   List<String> listName = getAllList().stream().sorted(compByLength).collect(Collectors.toList());
		//由長到短比對,回傳檔名開頭符合的名稱
        for(String f : listName){
            if(fileName.startsWith(f)){
                return f;
            }
        }
        return "";
	   
	  
    }
   
   public static DownloadList getDownload(String name) {
		// This compares against the name string, not the constant name, and returns null when
		// nothing matches.
		return Stream.of(DownloadList.values()).filter(d -> d.getName().equals(name)).findFirst().orElse(null);
	}
   public static List<String> getAllList() {
       return Stream.of(DownloadList.values()).map(t -> t.getName()).collect(Collectors.toList());
   }
	
}
