/*
 * Tests DailyCheck, which is run with a check code and the day and records a value for that code
 * in the day's DAILY_LOG row. Each test gets a fresh BatchTestSupport environment and seeds only
 * what its code reads: the file pairs in the downloaded folder, a TR_LOG row, BN_LOG rows or a
 * BONUS_MGM_C campaign. check() then runs the program, expects exit 0, parses the single DAILY_LOG
 * row as DailyLog JSON and returns the value, which is 0 when the inputs are complete and 99 when
 * they are not.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;
import com.evtavik.bonus.eum.DownloadList;
import com.evtavik.bonus.eum.TwoTransfer;
import com.evtavik.bonus.util.DailyLog;
import com.google.gson.Gson;

class DailyCheckTest {
	// A Tuesday: the day before is a business day, so every DownloadList name is expected.
	static final String DAY = "20240305";
	BatchTestSupport env;

	@BeforeEach
	void setUp() throws Exception {
		// A new environment for every test, so that files and rows written by one test do not
		// reach the next; tearDown closes it.
		env = new BatchTestSupport();
	}

	@AfterEach
	void tearDown() throws Exception {
		env.close();
	}

	/**
	 * Runs DailyCheck as a batch program and passes run.toString() as the failure message, so a
	 * failed assertion shows the run's exit code and output.
	 */
	private int check(String code) throws Exception {
		Run run = BatchTestSupport.run(DailyCheck.class, code, DAY);
		assertEquals(0, run.exit, run.toString());
		List<String> content = env.rows(1, "SELECT CONTENT FROM DAILY_LOG WHERE DATE = ?", DAY);
		// Exactly one row for the day is expected even after several checks have run on it, so
		// each check must update the day's row rather than add a new one.
		assertEquals(1, content.size());
		DailyLog log = new Gson().fromJson(content.get(0), DailyLog.class);
		assertTrue(log.anyDaily(code));
		return log.getDailyValue(code);
	}

	private void transferLog(List<String> names) throws Exception {
		// Each name becomes one Transfers entry. Only the Name field varies, and Start and Finish
		// hold fixed text.
		String transfers = names.stream().map(n -> "{\"Name\":\"" + n + "\",\"Start\":\"x\",\"Finish\":\"y\"}")
				.collect(Collectors.joining(","));
		// The DELETE lets a test replace the day's log, as transferCheck does when it calls this a
		// second time.
		env.update(1, "DELETE FROM TR_LOG WHERE DATE = ?", DAY);
		env.update(1, "INSERT INTO TR_LOG (DATE, CONTENT) VALUES (?, ?)", DAY,
				"{\"Date\":\"" + DAY + "\",\"Transfers\":[" + transfers + "]}");
	}

	@Test
	void downloadCheckFindsEveryExpectedFilePair() throws Exception {
		Path folder = env.root.resolve("downloaded");
		for (DownloadList d : DownloadList.values()) {
			// A getDate() of 1 means the file carries DAY. Any other value gives the day before,
			// so ACCBR's pair is ACCBR20240304.H and .D.
			String date = d.getDate() == 1 ? DAY : "20240304";
			Files.writeString(folder.resolve(d.getName() + date + ".H"), "h");
			Files.writeString(folder.resolve(d.getName() + date + ".D"), "d");
		}
		assertEquals(0, check("DL"));
		// Removing only the .D half of one pair is enough to turn DL from 0 to 99.
		Files.delete(folder.resolve("ACCBR20240304.D"));
		assertEquals(99, check("DL"));
	}

	@Test
	void transferCheckReadsTheDaysTransferLog() throws Exception {
		transferLog(DownloadList.getAllList());
		assertEquals(0, check("TR"));
		// subList(1, 46) drops the first name of the list, so the log no longer holds every
		// expected transfer.
		transferLog(DownloadList.getAllList().subList(1, 46));
		assertEquals(99, check("TR"));
	}

	@Test
	void secondTransferCheckNeedsAllFourNames() throws Exception {
		transferLog(TwoTransfer.getAllNames());
		assertEquals(0, check("TR2"));
		// These are three of TwoTransfer's four names, so TR2 reports 99.
		transferLog(List.of("DEPOSIT", "TRUST", "LOAN"));
		assertEquals(99, check("TR2"));
		// The DAILY_LOG row of the day keeps the other checks' entries.
		assertEquals(99, check("MB"));
		// The query has no WHERE clause. Since DAILY_LOG holds only the one day's row, get(0)
		// reads that row.
		DailyLog log = new Gson().fromJson(env.rows(1, "SELECT CONTENT FROM DAILY_LOG").get(0), DailyLog.class);
		assertTrue(log.anyDaily("TR2"));
	}

	@Test
	void grantCheckWantsABonusLogRowForEachDueCampaign() throws Exception {
		// This campaign ends on 2024-03-04, the day before DAY. GB stays at 99 until a BN_LOG row
		// of type C exists for DAY.
		env.update(2, "INSERT INTO BONUS_MGM_C (GUID, ACTID, ACTNAME, STR_DATE, END_DATE) VALUES ('C1', 'P01', 'product', '2024-02-01', '2024-03-04')");
		assertEquals(99, check("GB"));
		env.update(1, "INSERT INTO BN_LOG (DATE, TYPE) VALUES (?, 'C')", DAY);
		assertEquals(0, check("GB"));
	}

	@Test
	void moveCheckWantsTheSwitchRow() throws Exception {
		assertEquals(99, check("MB"));
		env.update(1, "INSERT INTO BN_LOG (DATE, TYPE) VALUES (?, 'S')", DAY);
		assertEquals(0, check("MB"));
	}

	@Test
	void unknownCodeWritesNothingAndSendsTheNotice() throws Exception {
		// An unknown code still ends with exit 0. No DAILY_LOG row is written, and one notice row
		// is queued in SYS_MAIL.
		Run run = BatchTestSupport.run(DailyCheck.class, "XX", DAY);
		assertEquals(0, run.exit, run.toString());
		assertTrue(env.rows(1, "SELECT * FROM DAILY_LOG").isEmpty());
		List<String> mails = env.rows(2, "SELECT TO_MAIL, CATEGORY, RETRY FROM SYS_MAIL");
		assertEquals(List.of("it-admin@localhost|BONUS-03|0"), mails);
	}

	@Test
	void dayMissingFromTheCalendarIsAnSqlError() throws Exception {
		// 19990105 is not in the calendar, so the run exits with 3, prints an error and writes no
		// DAILY_LOG row.
		Run run = BatchTestSupport.run(DailyCheck.class, "MB", "19990105");
		assertEquals(3, run.exit, run.toString());
		assertFalse(run.output.isEmpty());
		assertTrue(env.rows(1, "SELECT * FROM DAILY_LOG").isEmpty());
	}
}
