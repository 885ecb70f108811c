/*
 * Drives the five grant programs, and DailyCheck once, in child JVMs over campaigns in the BONUS
 * database and customers in the BATCH database, both seeded here. put keeps one connection per
 * database in open; ok closes them before each run and the next put opens them again. setUp marks
 * the transfers of DAY as done, and tests running on another day call transfersDone for it.
 * Results are read from the BATCH tables CUST_BONUS, CUST_LIMIT and BN_LOG, and several tests run
 * a program twice on one day to see that the second run grants nothing more.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;

/** The five grant programs on campaigns and customers made here; DAY is after the second transfers. */
class BonusGrantTest {
	static final String DAY = "20240305";
	BatchTestSupport env;

	@BeforeEach
	void setUp() throws Exception {
		env = new BatchTestSupport();
		transfersDone(DAY);
	}

	/** DAILY_LOG of the day after its second transfers: DL, TR and TR2 at 0. */
	void transfersDone(String day) throws Exception {
		// No GB entry is written, so only the three transfer checks show as done.
		env.dailyLog(day, "DL", 0, "TR", 0, "TR2", 0);
	}

	@AfterEach
	void tearDown() throws Exception {
		// Connections are closed before env.close deletes the folder they point into.
		closeAll();
		env.close();
	}

	/** INSERT INTO table of column/value pairs, on a connection kept open until the next run. */
	void put(int db, String table, Object... pairs) throws Exception {
		// open is indexed by the db number itself, leaving slot 0 unused; db 3 is past its end, so
		// put serves databases 1 and 2.
		if (open[db] == null) {
			open[db] = env.connect(db);
		}
		List<String> columns = new ArrayList<>();
		for (int i = 0; i < pairs.length; i += 2) {
			columns.add((String) pairs[i]);
		}
		// Column names go into the SQL text and values are bound; the value at pair index i binds
		// to marker i / 2 + 1, so pair values 1, 3, 5 fill markers 1, 2, 3.
		try (PreparedStatement ps = open[db].prepareStatement("INSERT INTO " + table + " (" + String.join(",", columns)
				+ ") VALUES (" + columns.stream().map(c -> "?").collect(Collectors.joining(",")) + ")")) {
			for (int i = 1; i < pairs.length; i += 2) {
				ps.setObject(i / 2 + 1, pairs[i]);
			}
			ps.executeUpdate();
		}
	}

	final Connection[] open = new Connection[3];

	void closeAll() throws Exception {
		for (int db = 1; db < open.length; db++) {
			if (open[db] != null) {
				open[db].close();
				open[db] = null;
			}
		}
	}

	/** The default column/value pairs, overridden or extended by pairs. */
	static Object[] with(Object[] defaults, Object... pairs) {
		// A LinkedHashMap keeps the defaults' order; a later pair with the same column replaces
		// the value in place and new columns go last. For example, defaults ID X, CODE 01 with
		// pairs CODE 02, GUARD Y give ID X, CODE 02, GUARD Y.
		Map<Object, Object> all = new LinkedHashMap<>();
		for (Object[] list : new Object[][] {defaults, pairs}) {
			for (int i = 0; i < list.length; i += 2) {
				all.put(list[i], list[i + 1]);
			}
		}
		return all.entrySet().stream().flatMap(e -> Stream.of(e.getKey(), e.getValue())).toArray();
	}

	/**
	 * Counter behind guid(); JUnit makes a new instance for each test, so each test numbers from
	 * G1.
	 */
	int guid;

	String guid() {
		return "G" + (++guid);
	}

	/** A customer holding deposit DPT000 and service SVC001 since 2020, AUM 100 in 202401 and 202402. */
	void cust(String id, Object... pairs) throws Exception {
		// pairs override only the CUST columns; product, service and aum then add the fixed
		// holdings.
		put(1, "CUST", with(new Object[] {"ID", id, "BIRTH_M", "01", "BIRTH_D", "01", "CODE", "01", "GUARD", "N", "STAFF", "N",
				"ACC_BR", "0001"}, pairs));
		product(id, "CATEGORY_A", "DPT000", "APPLY_DT", "2020-01-01");
		service(id, "SVC001", "2020-01-01");
		aum(id, 100, 100);
	}

	void product(String id, Object... pairs) throws Exception {
		put(1, "CUST_PRODUCT", with(new Object[] {"GUID", guid(), "CUSTID", id}, pairs));
	}

	void service(String id, String svc, String applied, Object... pairs) throws Exception {
		put(1, "CUST_SERVICE", with(new Object[] {"GUID", guid(), "CUSTID", id, "SVC_ID", svc, "APPLY_DT", applied}, pairs));
	}

	void aum(String id, int january, int february) throws Exception {
		// Deleting first makes aum replace the two months rather than add to them: after
		// cust("YES"), aum("YES", 3000, 1000) leaves just 3000 and 1000. It needs open[1], which
		// an earlier put on database 1, as in cust, has opened.
		open[1].createStatement().execute("DELETE FROM TR_AUM WHERE CUST_ID = '" + id + "'");
		put(1, "TR_AUM", "CUST_ID", id, "MONTH", "202401", "AUM", january);
		put(1, "TR_AUM", "CUST_ID", id, "MONTH", "202402", "AUM", february);
	}

	void tran(String id, String trDt, Object... pairs) throws Exception {
		// DATE defaults to DAY, and AMONUT and FEE to 0.
		put(1, "CUST_TRANSATION", with(new Object[] {"GUID", guid(), "CUST_ID", id, "DATE", DAY, "TR_DT", trDt, "AMONUT", 0, "FEE", 0}, pairs));
	}

	/** A type B campaign of activity actId; ON_LINE Y, PLUS_LINK 0 unless pairs say otherwise. */
	void mgmB(String guid, String actId, String from, String to, Object... pairs) throws Exception {
		// The MRTING row "M" plus guid links the campaign to its activity, whose ACT_NAME "act "
		// plus actId later shows up in KIND.
		put(2, "MRTING", "GUID", "M" + guid, "ACT_ID", actId, "ACT_NAME", "act " + actId);
		put(2, "BONUS_MGM_B", with(new Object[] {"GUID", guid, "MRTID", "M" + guid, "STATUS", "1", "ON_LINE", "Y", "PLUS_LINK", "0",
				"STR_DATE", from, "END_DATE", to}, pairs));
	}

	/** A give (factor 1) or plus (factor 2) condition. */
	void aid(String mgm, int factor, String ptype, int cnt, Object... pairs) throws Exception {
		// MGM_FACTOR is written as text, "1" or "2".
		put(2, "MGM_AID", with(new Object[] {"GUID", guid(), "MGM_GUID", mgm, "MGM_FACTOR", "" + factor, "PTYPE", ptype, "CNT", cnt}, pairs));
	}

	/** CUST_BONUS of a campaign, sorted: customer, points type, points, 1 give / 2 plus. */
	List<String> grants(String mgm) throws Exception {
		// The query has no ORDER BY, so the rows are sorted as strings here.
		List<String> rows = env.rows(1, "SELECT CUSTID, PTYPE, CNT, TYPE FROM CUST_BONUS WHERE MGM_GUID = ?", mgm);
		rows.sort(null);
		return rows;
	}

	List<String> bnLog() throws Exception {
		return env.rows(1, "SELECT DATE, TYPE FROM BN_LOG ORDER BY DATE, TYPE");
	}

	void ok(Class<?> program, String... args) throws Exception {
		// Closed before the child starts; a non-zero exit fails with the run's exit code and
		// output as the message.
		closeAll();
		Run run = BatchTestSupport.run(program, args);
		assertEquals(0, run.exit, run.toString());
	}

	@Test
	void transactionCampaignGivesPerTransactionUpToTheLimit() throws Exception {
		// Transaction code CBG01 as T1, and path P1 of code TFM001, whose NOTE later appears in
		// KIND.
		put(2, "BNK_TRANS", "GUID", "T1", "TRAN_CODE", "CBG01", "TRAN_NAME", "分期", "TRAN_TYPE", "CARD");
		put(2, "SYS_PARAM", "PARAM_ID", "P1", "CODE", "TR_PATH", "CONTENTS", "TFM001", "NOTE", "臨櫃");
		// Ten points per transaction, with CNT_LMT 3.
		put(2, "BONUS_MGM_A", "GUID", "A1", "TRNID", "T1", "TRNTM", "P1", "PTYPE", "PA", "CNT", 10, "CNT_LMT", 3, "STATUS", "1",
				"ON_LINE", "Y", "PLUS_LINK", "0", "STR_DATE", "2024-03-01", "END_DATE", "2024-03-31");
		// Give: average AUM of the two months before the day at least 1000; plus: service SVC002, or fees.
		aid("A1", 1, "PA", 0, "AUM", "Y", "AUM1", 1000, "AUM_MTH", 2);
		aid("A1", 2, "PA", 5, "SERVICE_ID", "SVC002");
		aid("A1", 2, "PA", 7, "HANDFEE", "Y", "HAND_AUM1", 500, "HAND_MTH", 1, "HAND_SUM", 1);
		// YES averages (3000 + 1000) / 2 = 2000 for the give, holds SVC002 for the 5-point plus,
		// stays under the fee plus with fees of 100 against 500, and its one CUST_LIMIT row
		// already counts toward the limit.
		cust("YES");
		aum("YES", 3000, 1000);
		service("YES", "SVC002", "2023-01-01");
		put(1, "TR_FEE", "CUST_ID", "YES", "MONTH", "202402", "FEE", 100);
		put(1, "CUST_LIMIT", "GUID", guid(), "MGM_GUID", "A1", "CUSTID", "YES", "DATE", "2024-03-02", "DATA", "20240302");
		for (int i = 0; i < 3; i++) {
			tran("YES", "20240304", "TR_CODE", "CBG01", "TR_PATH", "TFM001");
		}
		// A card purchase of the day: 14-character TR_DT, no path.
		tran("YES", "20240304101500", "TR_CODE", "CBG01");
		// LOWAUM averages 500, under 1000; PATH2 uses path TFM002, not the campaign's; NOAUM has
		// no AUM rows. None of them is expected to get a grant.
		cust("LOWAUM");
		aum("LOWAUM", 500, 500);
		tran("LOWAUM", "20240304", "TR_CODE", "CBG01", "TR_PATH", "TFM001");
		cust("PATH2");
		aum("PATH2", 3000, 3000);
		tran("PATH2", "20240304", "TR_CODE", "CBG01", "TR_PATH", "TFM002");
		// No TR_AUM rows: no average to reach.
		put(1, "CUST", "ID", "NOAUM", "CODE", "01", "GUARD", "N", "STAFF", "N");
		tran("NOAUM", "20240304", "TR_CODE", "CBG01", "TR_PATH", "TFM001");

		ok(BonusTransation.class, DAY);
		// Three transactions, but the limit of 3 leaves two grants, each with the service plus.
		assertEquals(List.of("YES|PA|10|1", "YES|PA|10|1", "YES|PA|5|2", "YES|PA|5|2"), grants("A1"));
		// KIND joins TRAN_NAME and the path's NOTE in parentheses, MOVE is the day at midnight and
		// DATE the day itself.
		assertEquals(List.of("分期(臨櫃)|2024-03-05 00:00:00|20240305"),
				env.rows(1, "SELECT DISTINCT KIND, MOVE, DATE FROM CUST_BONUS WHERE TYPE = 1"));
		// One earlier row plus one per grant: 1 + 2 = 3.
		assertEquals(List.of("3"), env.rows(1, "SELECT COUNT(*) FROM CUST_LIMIT WHERE CUSTID = 'YES'"));
		// BN_LOG records the day with type A.
		assertEquals(List.of(DAY + "|A"), bnLog());
		// A second run the same day leaves the four grants as they were.
		ok(BonusTransation.class, DAY);
		assertEquals(4, grants("A1").size());
	}

	@Test
	void activityCampaignGivesEachCustomerWhatItsConditionsSelect() throws Exception {
		put(2, "BNK_TRANS", "GUID", "T2", "TRAN_CODE", "LN001", "TRAN_NAME", "loan", "TRAN_TYPE", "LOAN");
		// B2 ran 2024-01-15 to yesterday; each kind of condition is a give (G-) and a plus (P-) item.
		mgmB("B2", "B2", "2024-01-15", "2024-03-04", "ON_LINE", "N");
		// Each row is a suffix for the points types followed by one condition's column/value
		// pairs.
		Object[][] kinds = {
				{"PD", "PDT_HOLD", "Y", "CATGY_A", "FUD001"},
				{"PDW", "PDT_HOLD", "Y", "CATGY_B", "FUD002", "PD_APPLICATION", "Y"},
				{"SV", "SERVICE_ID", "SVC002"},
				{"SVW", "SERVICE_ID", "SVC003", "SER_APPLICATION", "Y"},
				{"FT", "F_TRANID", "FUD005", "F_TRAN_COUNT", 2, "F_TRAN_VOLUME", 1000},
				{"TR", "TRN_DOING", "LOAN", "TRN_COUNT", 1, "TRN_VOLUME", 0, "TRN_HAND", 0},
				{"AUM", "AUM", "Y", "AUM1", 5000},
				{"FEE", "HANDFEE", "Y", "HAND_AUM1", 300},
				{"DM", "CARD_SETTING", "Y", "MASTER_CARD", "Y"},
				{"DN", "CARD_SETTING", "Y", "NEW_CARD", "Y"},
				{"NB", "ONLINE_BANK", "Y", "LOGIN_COUNT", 3}};
		List<String> expected = new ArrayList<>();
		for (Object[] kind : kinds) {
			// Drops the suffix, leaving just the condition pairs.
			Object[] condition = Arrays.copyOfRange(kind, 1, kind.length);
			aid("B2", 1, "G-" + kind[0], 10, condition);
			aid("B2", 2, "P-" + kind[0], 1, condition);
			cust("Y_" + kind[0]);
			// Each kind adds two expected grants, so the 11 kinds make 22.
			expected.addAll(List.of("Y_" + kind[0] + "|G-" + kind[0] + "|10|1", "Y_" + kind[0] + "|P-" + kind[0] + "|1|2"));
		}
		// Each Y_ customer meets its own kind; N misses every one of them narrowly.
		cust("N");
		// The N rows sit just outside each condition: a product and a service with RMK_DT
		// 2024-01-02, applications before the campaign began, one fund purchase against a count of
		// 2, a loan before the start, an average of 4000 against 5000, fees of 299 against 300,
		// MST_CARD N, a new card applied in 2023 and 2 logins against 3.
		product("Y_PD", "CATEGORY_A", "FUD001", "APPLY_DT", "2019-05-01");
		product("N", "CATEGORY_A", "FUD001", "APPLY_DT", "2019-05-01", "RMK_DT", "2024-01-02");
		product("Y_PDW", "CATEGORY_B", "FUD002", "APPLY_DT", "2024-02-01");
		product("N", "CATEGORY_B", "FUD002", "APPLY_DT", "2023-12-01");
		service("Y_SV", "SVC002", "2019-05-01");
		service("N", "SVC002", "2019-05-01", "RMK_DT", "2024-01-02");
		service("Y_SVW", "SVC003", "2024-03-04");
		service("N", "SVC003", "2024-01-14");
		// Two purchases of 600 make 1200, meeting both the count of 2 and the volume of 1000.
		tran("Y_FT", "20240120", "CATEGORY_B", "FUD005", "AMONUT", 600);
		tran("Y_FT", "20240304", "CATEGORY_B", "FUD005", "AMONUT", 600);
		tran("N", "20240120", "CATEGORY_B", "FUD005", "AMONUT", 5000);
		tran("Y_TR", "20240210", "TR_CODE", "LN001");
		tran("N", "20240110", "TR_CODE", "LN001");
		// (6000 + 4000) / 2 = 5000, just meeting AUM1.
		aum("Y_AUM", 6000, 4000);
		aum("N", 4000, 4000);
		put(1, "TR_FEE", "CUST_ID", "Y_FEE", "MONTH", "202402", "FEE", 300);
		put(1, "TR_FEE", "CUST_ID", "N", "MONTH", "202402", "FEE", 299);
		product("Y_DM", "CATEGORY_A", "CRD000", "CATEGORY_B", "CJI002", "MST_CARD", "Y", "NEW_CARD", "N");
		product("N", "CATEGORY_A", "CRD000", "CATEGORY_B", "CJI002", "MST_CARD", "N", "NEW_CARD", "N");
		product("Y_DN", "CATEGORY_A", "CRD000", "CATEGORY_B", "CJI001", "MST_CARD", "N", "NEW_CARD", "Y", "APPLY_DT", "2024-02-20");
		product("N", "CATEGORY_A", "CRD000", "CATEGORY_B", "CJI001", "MST_CARD", "N", "NEW_CARD", "Y", "APPLY_DT", "2023-06-01");
		put(1, "TR_NBLIN", "ID", "Y_NB", "DATE", "20240201", "LIN_DT", "2024-02-01", "COUNT", 3);
		put(1, "TR_NBLIN", "ID", "N", "DATE", "20240201", "LIN_DT", "2024-02-01", "COUNT", 2);

		// B5: every exclusion flag and a customer list; only OK is left.
		mgmB("B5", "B5", "2024-02-01", "2024-03-04", "EMP_ACC", "Y", "SALARY_ACC", "Y", "NB_N_HELD", "Y", "TC_N_HELD", "Y", "LIST", "Y");
		aid("B5", 1, "GX", 20, "PDT_HOLD", "Y", "CATGY_A", "DPT000");
		// Every listed customer but OK carries one feature the others lack: STAFF is staff, PAY
		// holds a DPT001 product with PAY_TRANS Y, NBANK holds SVC004, GUARD SVC005, and LIMIT
		// already has a CUST_LIMIT row; UNLISTED is missing from MGM_LIST.
		for (String id : new String[] {"OK", "STAFF", "PAY", "NBANK", "GUARD", "LIMIT"}) {
			cust(id, "STAFF", id.equals("STAFF") ? "Y" : "N");
			put(2, "MGM_LIST", "MGM_GUID", "B5", "CUSTID", id);
		}
		cust("UNLISTED");
		product("PAY", "CATEGORY_A", "DPT001", "PAY_TRANS", "Y");
		service("NBANK", "SVC004", "2023-01-01");
		service("GUARD", "SVC005", "2023-01-01");
		put(1, "CUST_LIMIT", "GUID", guid(), "MGM_GUID", "B5", "CUSTID", "LIMIT", "DATE", "2024-02-10", "DATA", "20240210");
		// B6 ended two days ago: not today's.
		mgmB("B6", "B6", "2024-02-01", "2024-03-03");
		aid("B6", 1, "GX", 20, "PDT_HOLD", "Y", "CATGY_A", "DPT000");

		ok(BonusActivity.class, DAY);
		expected.sort(null);
		// expected was filled in kind order, so it is sorted like grants before comparing.
		assertEquals(expected, grants("B2"));
		assertEquals(List.of("OK|GX|20|1"), grants("B5"));
		// DATE is the day, KIND the ACT_NAME "act B2" from MRTING, and MOVE NULL.
		assertEquals(List.of("20240305|act B2|null"), env.rows(1, "SELECT DISTINCT DATE, KIND, MOVE FROM CUST_BONUS WHERE TYPE = 1 AND MGM_GUID = 'B2'"));
		// DATA holds 20240304, the day before DAY and the END_DATE of B2 and B5: one row for each
		// of the 11 Y_ customers plus OK makes 12.
		assertEquals(List.of("12"), env.rows(1, "SELECT COUNT(*) FROM CUST_LIMIT WHERE DATA = '20240304'"));
		// One BN_LOG row of type B for the run, though two campaigns gave points.
		assertEquals(List.of(DAY + "|B"), bnLog());
		ok(BonusActivity.class, DAY);
		// Still B2's 22 grants plus OK's one: the rerun added none and B6 gave none.
		assertEquals(expected.size() + 1, env.rows(1, "SELECT * FROM CUST_BONUS").size());
		// DailyCheck GB then records GB with value 0 in the day's DAILY_LOG.
		ok(DailyCheck.class, "GB", DAY);
		assertEquals(List.of("1"), env.rows(1, "SELECT COUNT(*) FROM DAILY_LOG WHERE CONTENT LIKE '%\"GB\",\"Value\":0%'"));
	}

	@Test
	void activityConditionsReadTheActivityMonths() throws Exception {
		// B7 lies in one month: its fee condition reads that month.
		mgmB("B7", "B7", "2024-03-01", "2024-03-04");
		// With no HAND_MTH the fee condition reads 202403, where only C1 has fees of 300, so C2
		// gets no PF.
		aid("B7", 1, "PF", 10, "HANDFEE", "Y", "HAND_AUM1", 300);
		// B8's AUM plus items average 202312 to 202402: at least 60, or at most 50.
		mgmB("B8", "B8", "2023-12-01", "2024-03-04");
		aid("B8", 1, "PG", 20, "PDT_HOLD", "Y", "CATGY_A", "DPT000");
		aid("B8", 2, "PH", 5, "AUM", "Y", "AUM1", 60);
		aid("B8", 2, "PL", 7, "AUM", "Y", "AUM2", 50);
		cust("C1");
		put(1, "TR_FEE", "CUST_ID", "C1", "MONTH", "202403", "FEE", 300);
		cust("C2");
		// C2 is left with no AUM rows, and the test expects it to get PL, the at-most-50 plus,
		// while C1 gets PH.
		open[1].createStatement().execute("DELETE FROM TR_AUM WHERE CUST_ID = 'C2'");

		ok(BonusActivity.class, DAY);
		assertEquals(List.of("C1|PF|10|1"), grants("B7"));
		// Both get the PG give through the DPT000 that cust gives them.
		assertEquals(List.of("C1|PG|20|1", "C1|PH|5|2", "C2|PG|20|1", "C2|PL|7|2"), grants("B8"));
	}

	@Test
	void birthdayCampaignRunsOnItsDayOnceAMonth() throws Exception {
		// Campaign BB of activity B1 gives on day 05 of each month.
		mgmB("BB", "B1", "2024-01-01", "2024-12-31", "GIVEPOINTS_DAY", "05");
		// Average AUM of the two months before at least 1000, or fees of the two months before at least 300.
		aid("BB", 1, "PB", 100, "AUM", "Y", "AUM1", 1000, "AUM_MTH", 2);
		aid("BB", 1, "PB", 50, "HANDFEE", "Y", "HAND_AUM1", 300, "HAND_MTH", 1, "HAND_SUM", 2);
		aid("BB", 2, "PB", 5, "ONLINE_BANK", "Y", "LOGIN_COUNT", 2);
		cust("APRIL", "BIRTH_M", "04");
		// APRIL averages (1500 + 500) / 2 = 1000, meeting AUM1 for 100 points; its fees 200 + 100
		// = 300 over the two months give 50, and 2 logins give the 5-point plus.
		aum("APRIL", 1500, 500);
		put(1, "TR_FEE", "CUST_ID", "APRIL", "MONTH", "202401", "FEE", 200);
		put(1, "TR_FEE", "CUST_ID", "APRIL", "MONTH", "202402", "FEE", 100);
		put(1, "TR_NBLIN", "ID", "APRIL", "DATE", "20240201", "LIN_DT", "2024-02-01", "COUNT", 2);
		// APRIL2 averages (1500 + 400) / 2 = 950 and has no fees, so it gets nothing.
		cust("APRIL2", "BIRTH_M", "04");
		aum("APRIL2", 1500, 400);
		// MARCH is born in the current month and meets the AUM give, yet the test expects no grant
		// for it.
		cust("MARCH", "BIRTH_M", "03");
		aum("MARCH", 3000, 3000);

		// The run on the 6th, with its transfers marked done, is expected to grant nothing; the
		// run on the 5th gives the April birthdays.
		transfersDone("20240306");
		ok(BonusBirthday.class, "20240306");
		ok(BonusBirthday.class, "20240305");
		assertEquals(List.of("APRIL|PB|100|1", "APRIL|PB|50|1", "APRIL|PB|5|2"), grants("BB"));
		// MOVE is the first day of the birthday month.
		assertEquals(List.of("20240305|2024-04-01 00:00:00"), env.rows(1, "SELECT DISTINCT DATE, MOVE FROM CUST_BONUS"));
		// CUST_LIMIT keeps the birthday month 202404 in DATA.
		assertEquals(List.of("APRIL|202404"), env.rows(1, "SELECT CUSTID, DATA FROM CUST_LIMIT"));
		// BN_LOG holds the run's month and the ACT_ID B1 rather than a day and a letter.
		assertEquals(List.of("202403|B1"), bnLog());
		ok(BonusBirthday.class, "20240305");
		assertEquals(3, grants("BB").size());
	}

	@Test
	void newCustomerCampaignGivesToLastMonthsNewCustomers() throws Exception {
		mgmB("BN", "B3", "2023-06-01", "2024-12-31", "GIVEPOINTS_DAY", "05");
		aid("BN", 1, "PN", 30, "SERVICE_ID", "SVC001");
		// NEW is added without cust, so it holds only the DPT000 product and SVC001 service
		// applied in February, the month before DAY; OLD's date from 2020.
		put(1, "CUST", "ID", "NEW", "CODE", "01", "GUARD", "N", "STAFF", "N");
		product("NEW", "CATEGORY_A", "DPT000", "APPLY_DT", "2024-02-10");
		service("NEW", "SVC001", "2024-02-10");
		cust("OLD");

		// The run on the 4th, not GIVEPOINTS_DAY, is expected to grant nothing.
		transfersDone("20240304");
		ok(BonusNewCust.class, "20240304");
		ok(BonusNewCust.class, DAY);
		assertEquals(List.of("NEW|PN|30|1"), grants("BN"));
		// DATA holds the month 202403 and the grant's DATE the run day.
		assertEquals(List.of("NEW|202403|20240305"), env.rows(1, "SELECT c.CUSTID, l.DATA, c.DATE FROM CUST_BONUS c JOIN CUST_LIMIT l ON l.CUSTID = c.CUSTID"));
		assertEquals(List.of("202403|B3"), bnLog());
	}

	@Test
	void productCampaignGivesTheBestMatchingGiveOnly() throws Exception {
		// EQ_CODE lists the customer codes 01 and 02; CODE3 has code 03.
		put(2, "BONUS_MGM_C", "GUID", "C1", "ACTID", "P01", "ACTNAME", "商品", "ON_LINE", "Y", "EQ_CODE", "01;02",
				"STR_DATE", "2024-02-01", "END_DATE", "2024-03-04");
		aid("C1", 1, "PC1", 100, "PDT_HOLD", "Y", "CATGY_C", "FUD001");
		aid("C1", 1, "PC2", 30, "PDT_HOLD", "Y", "CATGY_A", "DPT000");
		cust("BOTH");
		// BOTH meets both gives, PC1 through FUD001 and PC2 through the DPT000 from cust, and the
		// test expects only PC1's 100 points.
		product("BOTH", "CATEGORY_A", "FUN000", "CATEGORY_C", "FUD001");
		cust("BASE", "CODE", "02");
		cust("CODE3", "CODE", "03");
		product("CODE3", "CATEGORY_A", "FUN000", "CATEGORY_C", "FUD001");

		ok(BonusProduct.class, DAY);
		// CODE3 holds FUD001 but its code is not listed, so it gets nothing; BASE gets PC2 only.
		assertEquals(List.of("BASE|PC2|30|1", "BOTH|PC1|100|1"), grants("C1"));
		// DATA is the campaign's END_DATE, 20240304.
		assertEquals(List.of("BASE|20240304", "BOTH|20240304"), env.rows(1, "SELECT CUSTID, DATA FROM CUST_LIMIT ORDER BY CUSTID"));
		assertEquals(List.of(DAY + "|C"), bnLog());
	}
}
