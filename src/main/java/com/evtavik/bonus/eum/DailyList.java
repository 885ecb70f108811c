package com.evtavik.bonus.eum;

import java.util.stream.Stream;

/**
 * The daily check steps; the name is the code DailyCheck takes as its first argument and stores in
 * DAILY_LOG.
 */
public enum DailyList {
	DL("DL"),//FTP下載
	TR("TR"),//檔案匯入
	TR2("TR2"),//二次轉檔
	GB("GB"),//紅利給點
	MB("MB");//紅利搬移

	private String name;

	DailyList(String name){
		this.name = name;
	}

	public String getName(){
		return this.name;
	}

	/**
	 * Returns the constant of a code, or null when no constant has that code.
	 */
	public static DailyList getDaily(String name) {
		// An unknown or null code gives null rather than the exception valueOf would throw.
		return Stream.of(DailyList.values()).filter(d -> d.getName().equals(name)).findFirst().orElse(null);
	}
}
