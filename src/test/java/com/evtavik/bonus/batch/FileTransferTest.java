/*
 * Tests FileTransfer, which loads every DownloadList .H/.D pair found in the downloaded folder
 * into that file's table, records the transfers in TR_LOG, and moves each pair into
 * transfered/<day>. setUp writes a passing DAILY_LOG for 20240304, because the program refuses to
 * load when the day before is unfinished. pair() writes a file pair, and load() writes a pair and
 * also records, in expected, a query and the rows it must return. The main test builds all 46
 * pairs, runs FileTransfer once and then compares every query. The other tests cover a header
 * count that does not match, a day before that did not pass MB, and a pair that cannot be
 * archived.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;
import com.evtavik.bonus.eum.DownloadList;
import com.evtavik.bonus.util.DailyLog;
import com.google.gson.Gson;

class FileTransferTest {
	// A Tuesday after a business day: all 46 names are expected, SKCBPTCC, SKCBPRCC, NBLIN and
	// UT0343_M with the day's date, the others with the day before's.
	static final String DAY = "20240305";
	static final String ID = "A123456789";
	/**
	 * The rows store this 15-digit amount exactly as it appears in the line, so it is written into
	 * each expected row unchanged.
	 */
	static final String AMT = "000000000012345";
	// a second customer, whose lines leave a date empty: each row of a batch binds '' into a date column
	static final String ID2 = "F128765439";
	BatchTestSupport env;
	Path downloaded;
	/**
	 * The map is keyed by query, so two loads sharing a query would keep only the last
	 * expectation. LinkedHashMap makes the checks run in load order.
	 */
	final Map<String, List<String>> expected = new LinkedHashMap<>();

	@BeforeEach
	void setUp() throws Exception {
		// testMode makes the loaders call ShrinkDBLog after their loads
		env = new BatchTestSupport(Map.of("testMode", "true"));
		downloaded = env.root.resolve("downloaded");
		// All five codes are 0 for the day before. The second test replaces this row with one that
		// lacks MB, to show that the load then stops.
		env.dailyLog("20240304", "DL", 0, "TR", 0, "TR2", 0, "GB", 0, "MB", 0);
	}

	@AfterEach
	void tearDown() throws Exception {
		env.close();
	}

	/** A fixed-width line of len characters with each value at its offset. */
	static String fixed(int len, Object... at) {
		// The at array holds pairs of an offset and a string. For example, fixed(10, 0, "S00001",
		// 6, "0101") gives "S000010101". A value that runs past len throws from getChars.
		char[] line = new char[len];
		Arrays.fill(line, ' ');
		for (int i = 0; i < at.length; i += 2) {
			String value = (String) at[i + 1];
			value.getChars(0, value.length(), line, (Integer) at[i]);
		}
		return new String(line);
	}

	/** A line of n fields joined by sep with each value at its index (the last one never empty). */
	static String fields(String sep, int n, Object... at) {
		String[] f = new String[n];
		Arrays.fill(f, "");
		// The last field holds a space, so the line ends with a character after the last
		// separator. For example, fields("|", 3, 0, "A") gives "A|| ".
		f[n - 1] = " ";
		for (int i = 0; i < at.length; i += 2) {
			f[(Integer) at[i]] = (String) at[i + 1];
		}
		return String.join(sep, f);
	}

	/** Writes NAME<date>.H (h bytes, the line count in its last s) and .D with the lines. */
	void pair(String name, int h, int s, Charset charset, List<String> lines, int count) throws Exception {
		// DAY is used only for names whose getDate() is 1, such as SKCBPTCC. The others carry
		// 20240304.
		String date = DownloadList.getDownload(name).getDate() == 1 ? DAY : "20240304";
		String header = name + date;
		// The name and date are padded with spaces so that the count fills the last s of h
		// characters. For AGAPL with h 80 and s 9: "AGAPL20240304" is 13 characters, then come 58
		// spaces, then "000000001". A header longer than h - s makes repeat() throw.
		header += " ".repeat(h - s - header.length()) + String.format("%0" + s + "d", count);
		Files.writeString(downloaded.resolve(name + date + ".H"), header + "\n", StandardCharsets.US_ASCII);
		// Files.write ends every line with the line separator, and the charset decides the byte
		// offsets that the fixed-width loaders cut at.
		Files.write(downloaded.resolve(name + date + ".D"), lines, charset);
	}

	/** One data line for name, and the row its table must hold afterwards. */
	void load(String name, int h, int s, String line, String query, String row) throws Exception {
		load(name, h, s, List.of(line), query, List.of(row));
	}

	/** The data lines for name, and the rows its table must hold afterwards in the query's order. */
	void load(String name, int h, int s, List<String> lines, String query, List<String> rows) throws Exception {
		// MS950 is the default charset. The header count is the true number of lines, so the
		// header and data always match here.
		pair(name, h, s, Charset.forName("MS950"), lines, lines.size());
		expected.put(query, rows);
	}

	/**
	 * Runs DailyCheck for the code and reads that code's value back from DAY's DAILY_LOG row.
	 */
	private int dailyValue(String code) throws Exception {
		Run run = BatchTestSupport.run(DailyCheck.class, code, DAY);
		assertEquals(0, run.exit, run.toString());
		return new Gson().fromJson(env.rows(1, "SELECT CONTENT FROM DAILY_LOG WHERE DATE = ?", DAY).get(0),
				DailyLog.class).getDailyValue(code);
	}

	@Test
	void loadsEveryDownloadListFileIntoItsTable() throws Exception {
		String pipe = "|", eq = ":=";
		// This is the date and time fields joined together, which is how the transaction tables
		// store the time of a transaction.
		String t = "20240304101500";
		// fixed-width files
		load("SKCBAUM", 58, 11, fixed(27, 0, ID, 11, "202402", 17, "0000012345"),
				"SELECT CUST_ID, MONTH, AUM FROM TR_AUM", ID + "|202402|12345.00");
		load("SKCBHAND", 58, 11, fixed(27, 0, ID, 11, "202402", 17, "0000000150"),
				"SELECT CUST_ID, MONTH, FEE FROM TR_FEE", ID + "|202402|150");
		for (String user : new String[] {"SFA", "H_SFA", "W_SFA"}) {
			load(user, 58, 11, fixed(84, 0, "S00001", 6, "Lee", 16, "sfa@bank.tw", 66, "0227001234"),
					"SELECT * FROM TR_" + user, "S00001|Lee|sfa@bank.tw|0227001234");
		}
		// UTF-8, cut by bytes: the 3-character name fills 9 of its 10 bytes
		pair("BRSP", 58, 11, StandardCharsets.UTF_8, List.of(fixed(78, 0, "B00001", 6, "王小明", 10, "brsp@bank.tw", 60, "0227001234")), 1);
		expected.put("SELECT * FROM TR_BRSP", List.of("B00001|王小明|brsp@bank.tw|0227001234"));
		for (String branch : new String[] {"BRSP_BA", "SFA_BA", "H_SFA_BA", "W_SFA_BA"}) {
			load(branch, 58, 11, fixed(10, 0, "S00001", 6, "0101"), "SELECT * FROM TR_" + branch, "S00001|0101");
		}
		// ACCBR fills CUST.ACC_BR. The CFMASTER row expected later carries the same 0101.
		load("ACCBR", 58, 11, fixed(15, 0, ID, 11, "0101"), "SELECT ID, ACC_BR FROM CUST", ID + "|0101");
		// RMK_DT is never set in these lines, and both rows expect it as 1900-01-01. The set dates
		// come back as ISO dates.
		load("UT0343_M", 59, 11, List.of(fixed(60, 0, ID, 11, "SVC010", 17, "1234567890123", 36, "20240101", 52, "20240102"),
				fixed(60, 0, ID2, 11, "SVC010", 17, "1234500002222", 36, "20210301", 52, "20210302")),
				"SELECT CUSTID, ACC_NUM, APPLY_DT, RMK_DT, ENABLE_DT FROM CUST_SERVICE WHERE SVC_ID = 'SVC010' ORDER BY CUSTID",
				List.of(ID + "|1234567890123|2024-01-01|1900-01-01|2024-01-02", ID2 + "|1234500002222|2021-03-01|1900-01-01|2021-03-02"));
		// 29999 lines, the status 02 ones skipped: the rows of the last, unfilled batch of 30000 are kept
		List<String> atcstele = new ArrayList<>(Collections.nCopies(29997, fixed(27, 0, ID, 11, "SVC004", 17, "02")));
		atcstele.add(0, fixed(27, 0, ID, 11, "SVC004", 17, "01", 19, "20240105"));
		// The file has 1 + 29997 + 1 = 29999 lines. ID2's line has no date, and its APPLY_DT is
		// expected as 1900-01-01.
		atcstele.add(fixed(27, 0, ID2, 11, "SVC004", 17, "01"));
		load("ATCSTELE", 80, 9, atcstele,
				"SELECT CUSTID, ACC_NUM, APPLY_DT, RMK_DT FROM CUST_SERVICE WHERE SVC_ID = 'SVC004' ORDER BY CUSTID",
				List.of(ID + "|null|2024-01-05|null", ID2 + "|null|1900-01-01|null"));
		// The query is shared by the three product loaders, each of which adds its own CATEGORY_A
		// value. AMONUT is the column's name as it stands.
		String product = "SELECT CUSTID, CATEGORY_B, CATEGORY_C, CATEGORY_D, ACC_NUM, AMONUT, APPLY_DT, EXPIRY_DT, "
				+ "CARD_TYPE, ENABLE_DT, MST_CARD, NEW_CARD, PAY_TRANS FROM CUST_PRODUCT WHERE CATEGORY_A = ";
		// No amount is set, so AMONUT is expected as 0.0000. The card type keeps its trailing
		// spaces up to 15 characters.
		load("SKCBPTCC", 59, 11, fixed(128, 0, ID, 11, "CRD000", 17, "CRD001", 23, "01", 31, "4000123412341234",
				64, "20240101", 80, "01", 82, "20261231", 90, "VISA GOLD", 105, "00000000"), product + "'CRD000'",
				ID + "|CRD001|null|null|4000123412341234|0.0000|2024-01-01|2026-12-31|VISA GOLD      |null|Y|Y|N");
		// CATEGORY_B is expected as FUD006 for every row. ID2's empty category fields are stored
		// as empty strings, not null, and its missing apply date becomes 1900-01-01.
		load("SKCBPTSI", 59, 11, List.of(fixed(110, 0, ID, 11, "PTS001", 23, "PTS002", 29, "PTS003", 35, "4000123412341234",
				54, "150", 68, "20240101", 86, "20251231", 94, "BONUS1"),
				fixed(110, 0, ID2, 11, "PTS001", 35, "4000123412345678", 54, "20", 86, "20251231")),
				product + "'PTS001' ORDER BY CUSTID",
				List.of(ID + "|FUD006|PTS002|PTS003|4000123412341234|150.0000|2024-01-01|2025-12-31|BONUS1|null|null|null|N",
						ID2 + "|FUD006|||4000123412345678|20.0000|1900-01-01|2025-12-31||null|null|null|N"));
		// The integer field "0000000080" and the fraction field "2500" together give 80.2500.
		// ID2's "0000000005" and "0000" give 5.0000.
		load("SKCBFIP000", 58, 11, List.of(fixed(108, 0, ID, 11, "FIP001", 23, "FIP002", 29, "FIP003", 35, "4000123412341234",
				54, "0000000080", 64, "2500", 68, "20240101", 84, "01", 86, "20251231", 100, "20240102"),
				fixed(108, 0, ID2, 11, "FIP001", 35, "4000123412345678", 54, "0000000005", 64, "0000", 86, "20251231")),
				product + "'FIP001' ORDER BY CUSTID",
				List.of(ID + "|FUD005|FIP002|FIP003|4000123412341234|80.2500|2024-01-01|2025-12-31|01|2024-01-02|null|null|N",
						ID2 + "|FUD005|||4000123412345678|5.0000|1900-01-01|2025-12-31||1900-01-01|null|null|N"));
		String transaction = "SELECT CUST_ID, DATE, TR_DT, CATEGORY_B, CATEGORY_C, CATEGORY_D, ACC_NUM, AUT_CODE, AMONUT, "
				+ "FEE, TR_PATH, TR_TYPE, TR_CODE, MCC_CODE FROM CUST_TRANSATION WHERE CATEGORY_A = ";
		// "0000001234" and "5000" give 1234.5000. DATE holds DAY, and TR_PATH, TR_TYPE and TR_CODE
		// hold values that the line does not carry.
		load("SKCBPRCC", 59, 11, fixed(130, 0, ID, 11, "20240304", 19, "PRC001", 25, "CRD000", 53, "4000123412341234",
				72, "AUT0000001", 82, "0000001234", 92, "5000", 110, "5411"), transaction + "'PRC001'",
				ID + "|" + DAY + "|20240304|CRD000|null|null|4000123412341234|AUT0000001|1234.5000|0.0000|TFM002|02|CS001|5411");
		// the fields are cut at byte offsets: five double-byte characters fill the unread bytes 70 to 79
		String trsi = fixed(124, 0, ID2, 11, "20240304", 19, "TRS001", 80, "500", 94, "0", 108, "TFM001");
		load("SKCBTRSI", 59, 11, List.of(fixed(124, 0, ID, 11, "20240304", 19, "TRS001", 31, "TRS002", 37, "TRS003",
				43, "AUT00002", 51, "4000123412341234", 80, "12000", 94, "100", 108, "TFM001"),
				trsi.substring(0, 70) + "台北市信義" + trsi.substring(80)), transaction + "'TRS001' ORDER BY CUST_ID",
				List.of(ID + "|" + DAY + "|20240304|FUD006|TRS002|TRS003|4000123412341234|AUT00002|12000.0000|100.0000|TFM001|02|CBG01|null",
						ID2 + "|" + DAY + "|20240304|FUD006|||||500.0000|0.0000|TFM001|02|CBG01|null"));
		// "20240301" is stored as 2024-03-01, "0003" as 3, and DATE as DAY.
		load("NBLIN", 56, 11, fixed(25, 0, ID, 11, "20240301", 19, "LN", 21, "0003"),
				"SELECT * FROM TR_NBLIN", ID + "|" + DAY + "|2024-03-01|LN|3");
		// "|"-separated files
		load("CRMAC1", 80, 9, fields(pipe, 30, 0, ID, 8, "00000012345", 16, "AC17", 25, "20240301"),
				"SELECT * FROM TR_CRMAC1", ID + "|12345.0000|AC17|20240301");
		// "001234567" is read with two decimals as 12345.67, and only the last character of
		// "ABCDX" is kept.
		load("CRMTR1", 80, 9, fields(pipe, 36, 0, ID, 1, "TR0001", 2, "20240304", 9, "00000000100", 11, "001234567",
				12, "ABCDX", 18, "T19", 23, "Y"), "SELECT * FROM TR_CRMTR1",
				ID + "|TR0001|20240304|100.0000|12345.6700|X|T19|Y|" + DAY);
		load("CRMFUS", 80, 9, fields(pipe, 49, 0, "F001"), "SELECT * FROM TR_CRMFUS", "F001");
		load("CRMBDS", 80, 9, fields(pipe, 35, 0, ID, 12, "BD"), "SELECT * FROM TR_CRMBDS", ID + "|BD");
		load("FSCST", 80, 9, fields(pipe, 164, 0, "FS0001", 4, ID, 5, "01", 43, "20200101", 156, "x"),
				"SELECT * FROM TR_FSCST", ID + "|FS0001|01|20200101|null");
		// a sign code in the 15th place makes the amount negative: r is 2
		// a blank balance is logged and skipped
		load("FSMST", 80, 9, List.of(fields(pipe, 43, 0, "FS0001", 1, "USD", 2, "00", 8, "00000000001234r"),
				fields(pipe, 43, 0, "FS0002", 1, "USD", 2, "00")), "SELECT * FROM TR_FSMST", List.of("FS0001|USD|-000000000012342"));
		load("FTCST", 80, 9, fields(pipe, 108, 0, "FT0001", 3, ID, 4, "00", 22, "20200101", 103, "20231231"),
				"SELECT * FROM TR_FTCST", ID + "|FT0001|00|20200101|20231231");
		load("FTMST", 80, 9, fields(pipe, 116, 3, "FT0001", 4, "USD", 34, AMT, 36, "6"),
				"SELECT * FROM TR_FTMST", "FT0001|USD|" + AMT + "|6");
		// The table's column order differs from the file's: the currency comes first, and the
		// field at index 1 comes last.
		load("CZRATE", 80, 9, fields(pipe, 18, 0, "USD", 1, "1", 2, "20240304", 9, "3150000"),
				"SELECT * FROM TR_CZRATE", "USD|20240304|3150000|1");
		load("TICUSTER", 80, 9, fields(pipe, 90, 0, "TI0001", 3, ID, 4, "00", 19, AMT, 53, "20200101"),
				"SELECT * FROM TR_TICUSTER", ID + "|TI0001|" + AMT + "|00|20200101|null");
		load("TIMASTE", 80, 9, fields(pipe, 108, 0, "TA0001", 3, "TI0001", 8, "P000001", 21, AMT, 25, "0"),
				"SELECT * FROM TR_TIMASTER", "TI0001|P000001|TA0001|" + AMT);
		load("CFACCONT", 80, 9, fields(pipe, 14, 0, "CF0001", 7, "20240301", 8, "00"),
				"SELECT * FROM TR_CFACCONT", "CF0001|20240301");
		// Field 5 (date) and field 18 (time) form the timestamp. Fields 14 and 15 are joined into
		// "TL02SER0002".
		load("FTTXR", 80, 9, fields(pipe, 81, 0, "FT0001", 1, "USD", 5, "20240304", 18, "101500", 8, "T2001",
				14, "TL02", 15, "SER0002", 23, AMT, 66, "02"), "SELECT * FROM TR_FTTXR",
				DAY + "|" + t + "|T2001|FT0001|USD|" + AMT + "|02|TL02SER0002");
		// The loader drops the first four characters of field 0. DATE is expected to be the
		// current date of the machine, not DAY.
		load("ATRECORD", 80, 9, fields(pipe, 49, 0, "0000SEQ0000000001", 28, "150"), "SELECT * FROM TR_ATRECORD",
				new SimpleDateFormat("yyyyMMdd").format(new Date()) + "|SEQ0000000001|150");
		load("AGAPL", 80, 9, fields(pipe, 25, 0, "P0001", 3, "AG0001", 9, "1", 13, "20200102", 18, "20200101"),
				"SELECT * FROM TR_AGAPL", "AG0001|P0001|20200101|null|20200102");
		load("ATMASTER", 80, 9, fields(pipe, 37, 0, "AT0001", 1, "12", 8, ID, 9, "20200101", 15, "01", 17, "ITEM"),
				"SELECT * FROM TR_ATMASTER", ID + "|12|01|AT0001|20200101|null|ITEM");
		load("LNAPPROV", 80, 9, fields(pipe, 108, 0, ID, 1, "AP0001", 7, "PJ001", 67, "C001"),
				"SELECT * FROM TR_LNAPPROV", "AP0001|PJ001|C001");
		// "000000001234567" is read with two decimals as 12345.67, and the end date 99999999 is
		// expected as null.
		load("LNLOAN", 80, 9, fields(pipe, 162, 0, ID, 1, "AP0001", 2, "LN0001", 6, "1", 9, "20200101", 10, "99999999",
				13, "000000001234567"), "SELECT * FROM TR_LNLOAN", "AP0001|" + ID + "|LN0001|1|20200101|null|12345.67");
		// BIG5 text before the fields read: the second bytes of 稅 and 會 are "|" (0x7C)
		pair("LNAPPLY", 80, 9, Charset.forName("BIG5"),
				List.of(fields(pipe, 42, 0, ID, 1, "AP0001", 2, "房貸稅會", 17, "20240101")), 1);
		// The row still expects the fields after the BIG5 text to be read at their own places.
		expected.put("SELECT * FROM TR_LNAPPLY", List.of("AP0001|20240101"));
		// ":="-separated files
		load("SAMASTER", 80, 9, fields(eq, 7, 0, "SA0001", 1, "SA01", 2, ID, 3, "Y", 4, "VISA01", 5, "20200101", 6, AMT),
				"SELECT * FROM TR_SAMST", ID + "|SA01|SA0001|" + AMT + "|20200101|Y|VISA01");
		load("QAMASTER", 80, 9, fields(eq, 5, 0, "QA0001", 1, "QA01", 2, ID, 3, "20200101", 4, AMT),
				"SELECT * FROM TR_QAMST", ID + "|QA01|QA0001|" + AMT + "|20200101");
		load("ATALAPL", 80, 9, fields(eq, 13, 1, "AL0001", 2, ID, 3, "01", 6, "20200101", 7, "20200102", 8, "20200103"),
				"SELECT * FROM TR_ATALAPL", ID + "|AL0001|20200101|01|20200103|20200102");
		load("FSTXN", 80, 9, fields(eq, 10, 0, "FS0001", 1, ID, 2, "20240304", 3, "101500", 4, "T1001", 5, "USD",
				6, AMT, 7, "01", 8, "TL01", 9, "SER0001"), "SELECT * FROM TR_FSTXN",
				DAY + "|" + ID + "|" + t + "|T1001|FS0001|USD|" + AMT + "|01|TL01SER0001");
		load("TITXNREC", 80, 9, fields(eq, 6, 0, "TI0001", 1, "20240304", 2, "101500", 3, "T3001", 4, AMT,
				5, "TLR003SER0003"), "SELECT * FROM TR_TITXNREC", DAY + "|" + t + "|T3001|TI0001|" + AMT + "|TLR003SER0003");
		for (String[] txn : new String[][] {{"SATXNREC", "TR_SATXN"}, {"QATXNREC", "TR_QATXN"}}) {
			load(txn[0], 80, 9, fields(eq, 8, 0, "AC0001", 1, ID, 2, "20240304", 3, "101500", 4, "T4001", 6, AMT, 7, "SEQ4"),
					"SELECT * FROM " + txn[1], DAY + "|" + ID + "|" + t + "|T4001|AC0001|" + AMT + "|SEQ4");
		}
		// MS950 names and addresses; GUARD from ATMASTER (kind 12, status 01), ACC_BR from ACCBR
		pair("CFMASTER", 80, 9, Charset.forName("MS950"), List.of(fields(eq, 15, 0, ID, 1, "王小明", 2, "M",
				3, "19850317", 4, "a@b.tw", 5, "0912345678", 6, "台北市信義路", 7, "５樓", 9, "S00001", 10, "AA", 14, "01")), 1);
		expected.put("SELECT * FROM CUST",
				List.of(ID + "|01|03|17|04|Y|Y|王小明|1985-03-17|a@b.tw|0912345678|台北市信義路|5樓|0101|S00001"));
		// Every DownloadList name has exactly one pair in the folder, so half the file count
		// equals the number of names.
		assertEquals(DownloadList.values().length, Files.list(downloaded).count() / 2);

		// DL must already pass on the written files before FileTransfer runs.
		assertEquals(0, dailyValue("DL"));
		Run run = BatchTestSupport.run(FileTransfer.class, DAY);
		assertEquals(0, run.exit, run.toString());
		for (Map.Entry<String, List<String>> table : expected.entrySet()) {
			assertEquals(table.getValue(), env.rows(1, table.getKey()), table.getKey());
		}
		// TR reaching 0 means that the TR_LOG FileTransfer wrote for DAY lists every expected
		// transfer.
		assertEquals(0, dailyValue("TR"));
		assertEquals(0, Files.list(downloaded).count());
		Set<String> moved = Files.list(env.root.resolve("transfered").resolve(DAY)).map(p -> p.getFileName().toString())
				.collect(Collectors.toCollection(TreeSet::new));
		assertTrue(moved.containsAll(List.of("CFMASTER20240304.H", "CFMASTER20240304.D.zip")), moved.toString());
		// There are 46 pairs, each archived as its .H plus a zipped .D, which gives 92 files.
		assertEquals(92, moved.size());
		// A full load sends no notice.
		assertTrue(env.rows(2, "SELECT BODY FROM SYS_MAIL").isEmpty());
	}

	@Test
	void headerCountMismatchOrAnUnfinishedDayLoadsNothing() throws Exception {
		env.dailyLog(DAY, "DL", 0);
		// The header claims 2 lines but the data has 1, so AGAPL is not loaded, and the run still
		// ends with exit 0.
		pair("AGAPL", 80, 9, StandardCharsets.US_ASCII, List.of(fields("|", 25, 3, "AG0001", 9, "1")), 2);
		Run run = BatchTestSupport.run(FileTransfer.class, DAY);
		assertEquals(0, run.exit, run.toString());
		assertTrue(env.rows(1, "SELECT * FROM TR_AGAPL").isEmpty());
		assertTrue(env.rows(1, "SELECT * FROM TR_LOG").isEmpty());
		// A pair that was not loaded stays in the downloaded folder.
		assertEquals(2, Files.list(downloaded).count());
		List<String> mails = env.rows(2, "SELECT BODY FROM SYS_MAIL");
		assertEquals(1, mails.size());
		assertTrue(mails.get(0).contains("FileTransfer.AGAPL") && mails.get(0).contains("Head & Data File Not Match"),
				mails.get(0));

		// the same pair with a matching header, but the day before did not pass MB
		pair("AGAPL", 80, 9, StandardCharsets.US_ASCII, List.of(fields("|", 25, 3, "AG0001", 9, "1")), 1);
		env.update(1, "DELETE FROM DAILY_LOG WHERE DATE = '20240304'");
		// This is the same passing day before, but without MB.
		env.dailyLog("20240304", "DL", 0, "TR", 0, "TR2", 0, "GB", 0);
		run = BatchTestSupport.run(FileTransfer.class, DAY);
		assertEquals(0, run.exit, run.toString());
		assertTrue(env.rows(1, "SELECT * FROM TR_AGAPL").isEmpty());
		assertEquals(2, Files.list(downloaded).count());
		assertTrue(env.rows(2, "SELECT BODY FROM SYS_MAIL").stream().anyMatch(b -> b.contains("dayCheck or isDownloadOk unfinished")));
	}

	@Test
	void aPairThatCannotBeArchivedStaysDownloaded() throws Exception {
		env.dailyLog(DAY, "DL", 0);
		// a file where the day's transfered folder belongs makes the copy fail
		Files.createDirectories(env.root.resolve("transfered"));
		// A plain file named DAY stands where the day's transfered folder must be created.
		Files.writeString(env.root.resolve("transfered").resolve(DAY), "");
		pair("AGAPL", 80, 9, StandardCharsets.US_ASCII, List.of(fields("|", 25, 3, "AG0001", 9, "1")), 1);
		Run run = BatchTestSupport.run(FileTransfer.class, DAY);
		assertEquals(0, run.exit, run.toString());
		// The load itself still happens, but the pair stays in the downloaded folder because the
		// move failed.
		assertEquals(1, env.rows(1, "SELECT * FROM TR_AGAPL").size());
		assertEquals(2, Files.list(downloaded).count());
	}
}
