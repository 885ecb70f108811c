/*
 * Carries a bonus rule's settings as public fields, plus one helper that splits EqCode.
 */
package com.evtavik.bonus.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BonusMgm {
	public String Guid;
	public String Type;
	public String TrnId;
	public String TrnIdName;
	public String TrnTm;
	public String TrnTmName;
	public String Ptype;
	public Integer Cnt;
	public Integer CntLmt; //次數上限
	public String Unit;
	public String Status;
	public String givePointsDay;
	public boolean OnLine;
	public Timestamp StrDate;
	public Timestamp EndDate;
	public String Aum;
	public BigDecimal Aum1;
	public BigDecimal Aum2;
	public String AccNp;
	public String Birthday;
	public String OpenAcc;
	public Integer Days;
	public String Salary;
	public String CustList;
	public String PlusLink;
	public String Empacc;
	public String Salaryacc;
	public String NbNHeld;
	public String TcNHeld;
	public String Foreigner;
	public String EqCode;
	
	/**
	 * "A;B" gives [A, B], and a trailing ";" adds no empty element. When StringUtil.isNullOrEmpty
	 * rejects EqCode, a new empty ArrayList is returned. Otherwise the list comes from
	 * Arrays.asList, which is fixed-size, so add or remove throws UnsupportedOperationException.
	 */
	public List<String> getEqCodeArray() {
		List<String> ret = new ArrayList<>();
		if(!StringUtil.isNullOrEmpty(EqCode)) {
			ret = Arrays.asList(EqCode.split(";")); 
		}	
		return ret;
	}
	
}
