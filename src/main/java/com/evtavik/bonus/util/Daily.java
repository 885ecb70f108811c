/*
 * Holds one named integer value with a run-time string.
 */
package com.evtavik.bonus.util;

public class Daily {
	public Daily(String nmae, int value, String runtime) {
		this.Name = nmae;
		this.Value = value;
		this.RunTime = runtime;
	}
	
	public String Name;
	public int Value;
	public String RunTime;
	
}
