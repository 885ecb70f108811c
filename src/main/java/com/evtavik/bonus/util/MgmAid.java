/*
 * Public fields, mostly strings, integers and flags, that callers set and read directly with no
 * checks. The list getters split semicolon-separated fields: getProductList merges CatgyA to
 * CatgyD into one list, and the other three each split a single field.
 */
package com.evtavik.bonus.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MgmAid {
	public String Guid;
	public String MgmGuid;
	public String MgmType;
	public String MgmFactor;
	public String Ptype;
	public Integer Cnt;
	
	public String PdtHold;
	public String CatgyA;
	public String CatgyB;
	public String CatgyC;
	public String CatgyD;
	public boolean PdApp				= false;
	
	public String ServiceId;
	public boolean SerApp				= false;
	
	public String FTranid;
	public String FTranPath;
	public Integer FTranVolume;
	public Integer FTranCount;
	public String FTranRsp;
	public String Aum;
	public BigDecimal Aum1;
	public BigDecimal Aum2;
	public Integer AumMth;
	public String TrnDoing;
	public String TrnPath;
	public Integer TrnVolume;
	public Integer TrnCount;
	public Integer TrnHand;
	public String Handfee;
	public Integer HandAum1;
	public Integer HandAum2;
	public Integer HandMth;
	public Integer HandSum;
	
	public boolean CardSetting			= false;
	public boolean MasterCard			= false;
	public boolean NewCard				= false;
	
	public boolean NBLogin = false;
	public Integer LoginCount;
	
	public String Other;
	
	public List<String> ids=new ArrayList<String>();
	
	/**
	 * Adds the tokens of CatgyA, CatgyB, CatgyC and CatgyD, in that order, to a new mutable list,
	 * skipping any field StringUtil.isNullOrEmpty accepts and keeping duplicates. split drops
	 * trailing empty tokens, so "P1;;P2;" adds P1, "", P2.
	 */
	public List<String> getProductList(){
		List<String> products = new ArrayList<String>();
		if ( !StringUtil.isNullOrEmpty(this.CatgyA) ){			
			String[] catgy = this.CatgyA.split(";");
			for (String prd : catgy) {
				products.add(prd);
			}
		}
		if ( !StringUtil.isNullOrEmpty(this.CatgyB) ){			
			String[] catgy = this.CatgyB.split(";");
			for (String prd : catgy) {
				products.add(prd);
			}
		}
		if ( !StringUtil.isNullOrEmpty(this.CatgyC) ){			
			String[] catgy = this.CatgyC.split(";");
			for (String prd : catgy) {
				products.add(prd);
			}
		}
		if ( !StringUtil.isNullOrEmpty(this.CatgyD) ){			
			String[] catgy = this.CatgyD.split(";");
			for (String prd : catgy) {
				products.add(prd);
			}
		}
		
		return products;
	}
	
	/**
	 * A non-empty ServiceId gives a fixed-size Arrays.asList list, so add or remove on it throws
	 * UnsupportedOperationException; only the empty result is a mutable ArrayList.
	 */
	public List<String> getServiceArray(){
		List<String> list=new ArrayList<String>();;
		if(!StringUtil.isNullOrEmpty(ServiceId)) {
			list = Arrays.asList(this.ServiceId.split(";"));
		}
		return list;	
	}
	
	/**
	 * Same split and list rules as getServiceArray, for TrnDoing.
	 */
	public List<String> getTrnDoingArray(){
		List<String> list=new ArrayList<String>();;
		if(!StringUtil.isNullOrEmpty(TrnDoing)) {
			list = Arrays.asList(this.TrnDoing.split(";"));
		}
		return list;	
	}
	
	/**
	 * Same split and list rules, for TrnPath.
	 */
	public List<String> getTrnPathArray(){
		List<String> list=new ArrayList<String>();;
		if(!StringUtil.isNullOrEmpty(TrnPath)) {
			list = Arrays.asList(this.TrnPath.split(";"));
		}
		return list;	
	}
}
