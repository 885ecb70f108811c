/*
 * Tests the mail batches and Housekeeping against a local SMTP server and a local Billhunter
 * service. MailBonusIn and MailBonusExpired queue notice rows in SYS_MAIL, and MailSend delivers
 * the pending rows: SEND_TYPE 1 by SMTP and 2 by Billhunter, taking one from RETRY on each
 * failure. EmailUtil sends a test mail, and Housekeeping deletes old log rows, old mails and old
 * transfered folders. setUp writes the settings and seeds BONUS_TYPE and CUST, credit() and mail()
 * insert rows, and queued() and row() give the unsent rows and the expected form of a notice.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;
import com.evtavik.bonus.util.EmailUtil;
import com.icegreen.greenmail.util.GreenMail;

import billhunter.BillhunterStandIn;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import mail.SmtpStandIn;

/** The mail programs and Housekeeping against the SMTP (port 25) and Billhunter stand-ins. */
class MailTest {
	/**
	 * The date is taken once, and every date in the tests is counted from it.
	 */
	static final LocalDate TODAY = LocalDate.now();
	/**
	 * FM_MAIL and CATEGORY are fixed at 50149 and 541. Each test chooses the other values, with
	 * SEND_TYPE coming from the type argument.
	 */
	static final String MAIL = "INSERT INTO SYS_MAIL (GUID, SUBJECT, BODY, FM_MAIL, TO_NAME, TO_ID, TO_MAIL, CATEGORY,"
			+ " SEND_TYPE, ISSUE_TIME, SEND_TIME, RETRY) VALUES (?, ?, ?, '50149', ?, ?, ?, '541', ?, ?, ?, ?)";
	/**
	 * Two IT addresses separated by ";" lead the error-notice test to expect one notice row for
	 * each address.
	 */
	static final Map<String, String> SETTINGS = Map.of("email.isSend", "true", "email.repeatSendMailSecond", "1",
			"it.email", "it1@bank.example;it2@bank.example");
	BatchTestSupport env;
	GreenMail smtp;
	BillhunterStandIn billhunter;

	@BeforeEach
	void setUp() throws Exception {
		env = new BatchTestSupport(SETTINGS);
		env.update(2, "INSERT INTO BONUS_TYPE VALUES ('T1', 'P1', 'Points'), ('T2', 'P2', 'Miles')");
		// C1's address has no "@", and no credit or expiry notice is expected for C1.
		env.update(2, "INSERT INTO CUST VALUES ('A1', 'Amy', 'amy@bank.example'), ('B1', 'Bob', 'bob@bank.example'),"
				+ " ('C1', 'Cat', 'cat-at-bank')");
	}

	@AfterEach
	void tearDown() throws Exception {
		if (smtp != null) {
			smtp.stop();
		}
		if (billhunter != null) {
			billhunter.stop();
		}
		env.close();
	}

	static String day(LocalDate d) {
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	void credit(String cust, String type, int cnt, int converted, LocalDate give, LocalDate tran, LocalDate valid)
			throws Exception {
		env.update(2, "INSERT INTO CUST_BONUS VALUES (RANDOM_UUID(), ?, ?, ?, ?, ?, ?, ?)", cust, type, cnt, converted,
				give, tran, valid);
	}

	void mail(String guid, String name, String to, String type, int retry, LocalDateTime issued, LocalDateTime sent)
			throws Exception {
		// The body carries the GUID as its point value, and TO_ID is the GUID in upper case, so m2
		// reaches Billhunter as Cust_ID M2.
		env.update(2, MAIL, guid, "Subject " + guid, "<Variables><Key>point</Key><Value>" + guid + "</Value></Variables>",
				name, guid.toUpperCase(), to, type, Timestamp.valueOf(issued), sent == null ? null : Timestamp.valueOf(sent),
				retry);
	}

	List<String> queued() throws Exception {
		// Rows are ordered by customer and then by body. A customer's Miles notice therefore comes
		// before its Points notice, because the name is part of the body.
		return env.rows(2, "SELECT TO_ID, TO_MAIL, FM_MAIL, CATEGORY, SEND_TYPE, RETRY, BODY FROM SYS_MAIL"
				+ " WHERE SEND_TIME IS NULL ORDER BY TO_ID, BODY");
	}

	static String row(String cust, String mail, String template, String category, String date, String name, int cnt) {
		// The fixed "|2|3|" means that queued notices have SEND_TYPE 2 and RETRY 3.
		return cust + "|" + mail + "|" + template + "|" + category + "|2|3|<Variables><Variable><Key>date</Key><Value>"
				+ date + "</Value></Variable><Variable><Key>name</Key><Value>" + name
				+ "</Value></Variable><Variable><Key>point</Key><Value>" + cnt + "</Value></Variable></Variables>";
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// The loop polls every 50 ms for up to a minute and fails the test when time runs out.
		long end = System.currentTimeMillis() + 60_000;
		while (!done.call()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}

	/**
	 * MailSend runs until stopped: start it in a child JVM, wait for the rows, destroy it. The test
	 * keeps BONUS open meanwhile, so the child reaches it through H2's auto server.
	 */
	String mailSend(Callable<Boolean> done) throws Exception {
		Path log = env.root.resolve("MailSend.log");
		Connection bonus = env.connect(2);
		// The child runs with the same java binary and classpath, and its output and errors go to
		// one log file.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), MailSend.class.getName()).redirectErrorStream(true)
				.redirectOutput(log.toFile()).start();
		try {
			waitFor(done);
		} finally {
			// The process is killed and waited for before the log is read. The bonus connection is
			// closed only after that.
			p.destroyForcibly().waitFor();
			bonus.close();
		}
		return Files.readString(log);
	}

	List<String> received() throws Exception {
		List<String> mails = new ArrayList<>();
		for (MimeMessage m : smtp.getReceivedMessages()) {
			// Each message is recorded as its first recipient plus its subject, sorted so that the
			// order of delivery does not matter.
			mails.add(((InternetAddress) m.getAllRecipients()[0]).getAddress() + " " + m.getSubject());
		}
		mails.sort(null);
		return mails;
	}

	@Test
	void creditNoticesAreQueuedForYesterdayOrTheGivenDay() throws Exception {
		LocalDate yesterday = TODAY.minusDays(1), before = TODAY.minusDays(2);
		credit("A1", "T1", 100, 0, yesterday, before, null);
		credit("A1", "T2", 50, 0, null, yesterday, null);
		credit("B1", "T1", 30, 0, before, null, null);
		credit("B1", "T2", 0, 0, yesterday, null, null);
		// For yesterday, A1's two credits qualify, one by give date and one by transaction date.
		// B1's T2 has a count of 0 and C1 has no valid address, and neither is queued.
		credit("C1", "T1", 10, 0, yesterday, null, null);

		Run run = BatchTestSupport.run(MailBonusIn.class);
		assertEquals(0, run.exit, run.toString());
		String y = day(yesterday);
		assertEquals(List.of(row("A1", "amy@bank.example", "50149", "541", y, "Miles", 50),
				row("A1", "amy@bank.example", "50149", "541", y, "Points", 100)), queued());

		// Given the day before, B1's T1 credit is queued too, which adds a third row.
		run = BatchTestSupport.run(MailBonusIn.class, day(before));
		assertEquals(0, run.exit, run.toString());
		assertEquals(row("B1", "bob@bank.example", "50149", "541", day(before), "Points", 30), queued().get(2));
		assertEquals(3, queued().size());
	}

	@Test
	void expiryNoticesAreQueuedForTheNoticeDays() throws Exception {
		// S_MAIL3's STR_DATE is two days ahead. B1's credit expiring in 14 days is not queued,
		// while those matching S_MAIL1 and S_MAIL2 are.
		env.update(2, "INSERT INTO SYS_PARAM (CODE, CONTENTS, STR_DATE) VALUES ('S_MAIL1', '30', NULL),"
				+ " ('S_MAIL2', '7', NULL), ('S_MAIL3', '15', DATEADD(day, 2, GETDATE()))");
		// Notice days of 30 and 7 match credits that expire 29 and 6 days from today.
		LocalDate in30 = TODAY.plusDays(29), in7 = TODAY.plusDays(6);
		credit("A1", "T1", 100, 40, null, null, in30);
		credit("A1", "T1", 5, 0, null, null, in30);
		// A1's T1 credits give (100 - 40) + (5 - 0) = 65. T2 gives 5 - 5 = 0 and is not queued.
		credit("A1", "T2", 5, 5, null, null, in30);
		credit("B1", "T2", 20, 0, null, null, in7);
		credit("B1", "T1", 20, 0, null, null, TODAY.plusDays(14));
		credit("C1", "T1", 20, 0, null, null, in7);

		Run run = BatchTestSupport.run(MailBonusExpired.class);
		assertEquals(0, run.exit, run.toString());
		assertEquals(List.of(row("A1", "amy@bank.example", "50150", "542", in30.toString(), "Points", 65),
				row("B1", "bob@bank.example", "50150", "542", in7.toString(), "Miles", 20)), queued());

		// Without S_MAIL parameters the notice day is a month ahead.
		env.update(2, "DELETE FROM SYS_PARAM");
		env.update(2, "DELETE FROM SYS_MAIL");
		// With no S_MAIL parameters, only a credit expiring one month after the given day is
		// noticed.
		credit("B1", "T1", 7, 0, null, null, TODAY.plusMonths(1));
		run = BatchTestSupport.run(MailBonusExpired.class, day(TODAY));
		assertEquals(0, run.exit, run.toString());
		assertEquals(List.of(row("B1", "bob@bank.example", "50150", "542", TODAY.plusMonths(1).toString(), "Points", 7)),
				queued());
	}

	@Test
	void pendingMailsGoBySmtpAndBillhunter() throws Exception {
		smtp = SmtpStandIn.start();
		billhunter = BillhunterStandIn.start("http://localhost:8089/billhunter", "http://tempuri.org/");
		LocalDateTime now = LocalDateTime.now();
		mail("m1", "Amy", "amy@bank.example", "1", 3, now.minusMinutes(2), null);
		mail("m2", "Bob", "bob@bank.example", "2", 3, now.minusMinutes(1), null);
		// m3 has already been sent, so its RETRY stays at 3. m1 goes by SMTP and m2 by Billhunter,
		// and each ends with RETRY 0.
		mail("m3", "Amy", "amy@bank.example", "1", 3, now.minusMinutes(3), now.minusMinutes(3));

		mailSend(() -> env.rows(2, "SELECT GUID FROM SYS_MAIL WHERE SEND_TIME IS NULL").isEmpty());
		assertEquals(List.of("m1|0", "m2|0", "m3|3"), env.rows(2, "SELECT GUID, RETRY FROM SYS_MAIL ORDER BY GUID"));
		assertEquals(List.of("amy@bank.example Subject m1"), received());
		// Template_No comes from CATEGORY and Project_Class from FM_MAIL. The answer BH-0000 is
		// the reply that was recorded.
		assertEquals(List.of(Map.of("Mail_Tos", "<Mail_To><Name>Bob</Name><Email>bob@bank.example</Email></Mail_To>",
				"Template_No", "541", "Project_Class", "50149", "Priority", "1", "Cust_ID", "M2", "answer", "BH-0000",
				"Variables", "<Variables><Key>point</Key><Value>m2</Value></Variables>")), billhunter.calls);
	}

	@Test
	void badAddressUnknownTypeAndFailedSendsWithNoServers() throws Exception {
		LocalDateTime now = LocalDateTime.now();
		mail("f1", "Amy", "amy@bank.example", "1", 3, now.minusMinutes(4), null);
		mail("f2", "Bob", "bob@bank.example", "2", 2, now.minusMinutes(3), null);
		mail("f3", "Amy", "amy-at-bank", "1", 3, now.minusMinutes(2), null);
		// With no servers, f1 and f2 lose one retry each (3 to 2 and 2 to 1). f3's bad address and
		// f4's unknown type 9 drop straight to 0.
		mail("f4", "Bob", "bob@bank.example", "9", 3, now.minusMinutes(1), null);
		String rows = "SELECT GUID, RETRY, SEND_TIME FROM SYS_MAIL ORDER BY GUID";

		// One round (the next is an hour away): the rows go oldest first, so f4 is the last one.
		Map<String, String> settings = new HashMap<>(SETTINGS);
		// With a one-hour repeat, only one round runs while the test waits.
		settings.put("email.repeatSendMailSecond", "3600");
		env.writeSettings(settings);
		mailSend(() -> env.rows(2, "SELECT GUID FROM SYS_MAIL WHERE GUID = 'f4' AND RETRY = 0").size() == 1);
		assertEquals(List.of("f1|2|null", "f2|1|null", "f3|0|null", "f4|0|null"), env.rows(2, rows));

		// Every second: each failed send takes one more from RETRY until none is left.
		env.writeSettings(SETTINGS);
		// At one-second rounds, f1 and f2 keep failing until both reach 0, and no SEND_TIME is
		// ever set.
		mailSend(() -> env.rows(2, "SELECT GUID FROM SYS_MAIL WHERE RETRY > 0").isEmpty());
		assertEquals(List.of("f1|0|null", "f2|0|null", "f3|0|null", "f4|0|null"), env.rows(2, rows));
	}

	@Test
	@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void testMailAndErrorNoticeGoBySmtpAndRecordWhetherTheyWent() throws Exception {
		Run run = BatchTestSupport.run(EmailUtil.class);
		assertTrue(run.output.trim().endsWith("false"), run.toString());
		// "seven" is not a number, so Housekeeping exits with 1 and queues an error notice for
		// each IT address. With no SMTP server, these stay unsent with RETRY 10.
		run = BatchTestSupport.run(Housekeeping.class, "seven");
		assertEquals(1, run.exit, run.toString());
		String notice = "SELECT TO_MAIL, SEND_TYPE, CATEGORY, RETRY, SEND_TIME IS NOT NULL FROM SYS_MAIL ORDER BY RETRY, TO_MAIL";
		assertEquals(List.of("it1@bank.example|1|BONUS-03|10|FALSE", "it2@bank.example|1|BONUS-03|10|FALSE"),
				env.rows(2, notice));

		smtp = SmtpStandIn.start();
		run = BatchTestSupport.run(EmailUtil.class);
		assertTrue(run.output.trim().endsWith("true"), run.toString());
		run = BatchTestSupport.run(Housekeeping.class, "seven");
		assertEquals(1, run.exit, run.toString());
		// The new notices have RETRY 0 and sort before the two earlier ones with RETRY 10, so
		// subList(0, 2) selects them.
		assertEquals(List.of("it1@bank.example|1|BONUS-03|0|TRUE", "it2@bank.example|1|BONUS-03|0|TRUE"),
				env.rows(2, notice).subList(0, 2));
		String subject = "範例銀行紅利點數平台-程式異常通知信";
		assertEquals(List.of("it1@bank.example " + subject, "it2@bank.example " + subject, "user@mail.example 紅利測試信"),
				received());
		for (String body : env.rows(2, "SELECT BODY FROM SYS_MAIL")) {
			// Every SYS_MAIL body names Housekeeping and quotes the number-format error.
			assertTrue(body.contains("Housekeeping") && body.contains("For input string: \"seven\""), body);
		}

		// Without the bonus database the notices are mailed, not recorded, and the run ends.
		Map<String, String> settings = new HashMap<>(SETTINGS);
		// The second database points at a file that does not exist. MailBonusIn then exits with 1,
		// and the received count grows from three to seven.
		settings.put("2.url", "jdbc:h2sqlserver:" + env.root.resolve("missing"));
		env.writeSettings(settings);
		run = BatchTestSupport.run(MailBonusIn.class);
		assertEquals(1, run.exit, run.toString());
		assertEquals(7, received().size());
	}

	@Test
	void housekeepingLeavesOnlyWhatIsInUse() throws Exception {
		// Given "5" as the argument, the row from 7 days ago stays and the one from 8 days ago
		// goes.
		String old = day(TODAY.minusDays(8)), kept = day(TODAY.minusDays(7));
		for (String table : new String[] {"DAILY_LOG", "TR_LOG"}) {
			env.update(1, "INSERT INTO " + table + " VALUES (?, '{}'), (?, '{}'), (?, '{}')", old, kept, day(TODAY));
		}
		// The last two rows carry a month rather than a day. Only B3 from this month and S from 7
		// days ago are expected to remain.
		env.update(1, "INSERT INTO BN_LOG VALUES (?, 'A'), (?, 'S'), (?, 'B1'), (?, 'B3')", old, kept,
				day(TODAY.minusMonths(2)).substring(0, 6), day(TODAY).substring(0, 6));
		LocalDateTime before = TODAY.minusDays(8).atTime(12, 0), now = LocalDateTime.now();
		mail("sent", "Amy", "amy@bank.example", "1", 0, before, before);
		mail("retired", "Amy", "amy-at-bank", "1", 0, before, null);
		mail("pending", "Amy", "amy@bank.example", "1", 2, before, null);
		// Only the old unsent row with RETRY 2 and today's row remain. Both old rows with RETRY 0
		// are deleted, whether sent or not.
		mail("today", "Amy", "amy@bank.example", "1", 0, now, now);
		Path transfered = env.root.resolve("transfered");
		// Folders aged 10 and 6 days go, while those aged 5 and 0 days keep their CUST.zip. The
		// folder named "other" has no date and stays.
		for (int age : new int[] {10, 6, 5, 0}) {
			Files.createDirectories(transfered.resolve(day(TODAY.minusDays(age))));
			Files.writeString(transfered.resolve(day(TODAY.minusDays(age))).resolve("CUST.zip"), "z");
		}
		Files.createDirectories(transfered.resolve("other"));

		Run run = BatchTestSupport.run(Housekeeping.class, "5");
		assertEquals(0, run.exit, run.toString());
		assertEquals(List.of(kept, day(TODAY)), env.rows(1, "SELECT DATE FROM DAILY_LOG ORDER BY DATE"));
		assertEquals(List.of(kept, day(TODAY)), env.rows(1, "SELECT DATE FROM TR_LOG ORDER BY DATE"));
		assertEquals(List.of(day(TODAY).substring(0, 6) + "|B3", kept + "|S"),
				env.rows(1, "SELECT DATE, TYPE FROM BN_LOG ORDER BY TYPE"));
		assertEquals(List.of("pending", "today"), env.rows(2, "SELECT GUID FROM SYS_MAIL ORDER BY GUID"));
		List<String> left = new ArrayList<>();
		// A "+" marks a folder that still holds its CUST.zip.
		Files.list(transfered).forEach(f -> left.add(f.getFileName() + (Files.exists(f.resolve("CUST.zip")) ? "+" : "")));
		left.sort(null);
		assertEquals(List.of(day(TODAY.minusDays(5)) + "+", day(TODAY) + "+", "other"), left);
	}
}
