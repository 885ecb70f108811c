/*
 * Groups the daily transfer categories, each with a type code and a frequency code fr, and picks
 * the names to run for a given weekday and business-day flag.
 */
package com.evtavik.bonus.eum;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public enum TwoTransfer {
	DPT("DEPOSIT",1,1),//存款 營業日
	CRM("TRUST",4,1),//信託 營業日
	LN("LOAN",2,1),//貸款 營業日
	WM("WEALTH",8,2);//投資 每天
	
	private String name;
	private int    type;
	private int    fr;
    
    
    TwoTransfer(String name,int type,int fr){
        this.name = name;
        this.type = type;
        this.fr   = fr;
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
    
   public static List<String> getAllNames() {
       return Stream.of(TwoTransfer.values()).map(t -> t.getName()).collect(Collectors.toList());
   }
   
   public static List<String> getListByFR(int fr) {
       return Stream.of(TwoTransfer.values()).filter(d -> d.getFr() == fr).map(d -> d.getName()).collect(Collectors.toList());
   }
   
   
   //dayOfWeek 星期幾 bizday是否為營業日
   public static List<String> getListByWeekDay(int dayOfWeek,boolean bizday){
	   List<String> list = new ArrayList<>();
	   if(bizday) {
		   list.addAll(getListByFR(1));
	   }
	   if(dayOfWeek == 0|| (dayOfWeek>1&&dayOfWeek<7)     ) {
		   list.addAll(getListByFR(3));
	   }
	   list.addAll(getListByFR(2));
	   return list;
   }
   
   
}
