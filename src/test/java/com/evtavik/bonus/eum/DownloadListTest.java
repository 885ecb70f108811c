/*
 * Checks DownloadList's name matching, where the longest constant name that starts a file name
 * wins and an unknown file gives an empty string, and its weekday list, which with the
 * business-day flag holds every constant but without it drops ones such as ATMASTER.
 */
package com.evtavik.bonus.eum;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class DownloadListTest {

	@Test
	void searchFileNameTakesTheLongestMatchingName() {
		assertEquals("SFA_BA", DownloadList.searchFileName("SFA_BA20240305.D"));
		assertEquals("SFA", DownloadList.searchFileName("SFA20240305.D"));
		assertEquals("FSCST", DownloadList.searchFileName("FSCST20240305.H"));
		assertEquals("", DownloadList.searchFileName("UNKNOWN20240305.D"));
	}

	@Test
	void weekDayListHoldsBusinessDayFilesOnlyAfterABusinessDay() {
		List<String> bizDay = DownloadList.getListByWeekDay(2, true);
		List<String> holiday = DownloadList.getListByWeekDay(0, false);
		assertTrue(bizDay.contains("ATMASTER"));
		assertTrue(bizDay.contains("SKCBPTCC"));
		assertFalse(holiday.contains("ATMASTER"));
		assertTrue(holiday.contains("SKCBPTCC"));
		// With the flag set there are as many entries as constants.
		assertEquals(DownloadList.values().length, bizDay.size());
	}
}
