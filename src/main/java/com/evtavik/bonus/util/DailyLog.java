/*
 * Keeps a date's list of Daily entries, at most one per name when added through addDaily, and
 * looks values up by name.
 */
package com.evtavik.bonus.util;

import java.util.ArrayList;
import java.util.List;

public class DailyLog {
	public String Date;
	private List<Daily> Dailys = new ArrayList<>();
	
	public DailyLog(String date) {
		this.Date = date;
	}
	
	/**
	 * Returns the live list, so direct changes bypass the one-per-name rule.
	 */
	public List<Daily> getDailys(){
		return this.Dailys;
	}
	
	/**
	 * An entry with an existing name replaces it in place, keeping list order; otherwise it is
	 * appended.
	 */
	public void addDaily(Daily daily) {
		int index = -1;
		
		for(int i = 0; i < this.Dailys.size(); i++) {
			if(this.Dailys.get(i).Name.equals(daily.Name)) {
				index = i; 
				break;
			}
		}
		
		if(index != -1) {
			this.Dailys.set(index, daily);
		}else {
			this.Dailys.add(daily);
		}		
	}
	
	public boolean anyDaily(String dailyName) {
		for(Daily daily: this.Dailys) {
			if(daily.Name.equals(dailyName)) {
				return true;
			}
		}		
		return false;
	}
	
	/**
	 * Returns 99 when no entry has the name, so a missing name looks the same as a stored 99.
	 */
	public int getDailyValue(String dailyName) {
		for(int i = 0; i < this.Dailys.size(); i++) {
			if(this.Dailys.get(i).Name.equals(dailyName)) {
				return this.Dailys.get(i).Value;
			}
		}		
		return 99;
	}
}
