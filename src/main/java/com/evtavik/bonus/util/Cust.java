/*
 * A plain holder of public fields with no methods; the fields keep Java defaults (null, false, 0)
 * until callers set them.
 */
package com.evtavik.bonus.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class Cust {
	public String ID;
	public String BM;
	public String BD;
	public String CODE;	
	public boolean GU;
	public boolean ST;
	public boolean NB;
	public boolean TC;
	public boolean PR;
	public boolean DM;
	public boolean DN;
	public BigDecimal AUM;
	public int AD;
	public int SVI;
	public int PRD;
	public int TRN;
	public int LIM;	
	public int NBLS;
	public Timestamp LIMDATE;
	
}
