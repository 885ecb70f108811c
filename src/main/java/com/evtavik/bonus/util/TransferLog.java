/*
 * Holds Transfer records for one Date string; anyTransfer does a linear, case-sensitive match on
 * Name.
 */
package com.evtavik.bonus.util;

import java.util.ArrayList;
import java.util.List;

public class TransferLog {
	public String Date;	
	private List<Transfer> Transfers=new ArrayList<Transfer>();
	
	/**
	 * Returns the internal list, so changes through it alter this log.
	 */
	public List<Transfer> getTransfers() {
		return this.Transfers;
	}
	
	public void addTransfer(Transfer transfer) {
		Transfers.add(transfer);
	}
	
	public boolean anyTransfer(String transfer) {
		for (int i=0;i<Transfers.size();i++) {
			if(Transfers.get(i).Name.equals(transfer)) {
				return true;
			}
		}		
		return false;
	}
	
	public TransferLog(String date) {
		Date=date;
	}
}
