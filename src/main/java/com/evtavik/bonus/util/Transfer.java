/*
 * Name, Start and Finish strings of one transfer, as listed by TransferLog.
 */
package com.evtavik.bonus.util;

public class Transfer {
		public String Name;
		public String Start;
		public String Finish;
		public Transfer(String name,String start,String finish) {
			Name=name;
			Start=start;
			Finish=finish;
		}
}
