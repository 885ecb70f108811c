/*
 * Runs the four second-transfer batch programs against the databases of BatchTestSupport and
 * checks what they leave behind: customer products, transactions, services, staff users and roles,
 * the TR_LOG entry and SYS_MAIL notices. Each test seeds database 1 (TR_ source tables and
 * customer tables) or database 2 (system users, roles and mail). It writes the DAILY_LOG row the
 * programs gate on through transferred, then runs a program by class and date and asserts its exit
 * code. Exit 0 covers a finished update, a quiet stop and a stop with a notice. Exit 3 is expected
 * where the database or a procedure fails, with the earlier data left as it was.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;

/** CustDepositUpdate, LoanProductUpdate, TrustProductUpdate and UserBranchUpdate after the day's FileTransfer. */
class SecondTransferTest {
	// A Tuesday: the day before is the last business day. The Monday before is not.
	static final String DAY = "20240305", MONDAY = "20240304";
	/**
	 * Created anew before each test and closed after it.
	 */
	BatchTestSupport env;

	@BeforeEach
	void setUp() throws Exception {
		env = new BatchTestSupport();
	}

	@AfterEach
	void tearDown() throws Exception {
		env.close();
	}

	/** DAILY_LOG of the date as DailyCheck DL and TR leave it after a good download and transfer. */
	private void transferred(String date, int tr) throws Exception {
		// DL is always 0 here; tr is the TR result, 0 for a good transfer, and the failure test
		// passes 99.
		env.dailyLog(date, "DL", 0, "TR", tr);
	}

	private Run run(Class<?> program, int exit, String date) throws Exception {
		// The exit is asserted here with the run's toString as the failure message, so a wrong
		// code shows the program's output.
		Run run = BatchTestSupport.run(program, date);
		assertEquals(exit, run.exit, run.toString());
		return run;
	}

	private String trLog() throws Exception {
		List<String> log = env.rows(1, "SELECT CONTENT FROM TR_LOG WHERE DATE = ?", DAY);
		// Gives an empty string when the day has no TR_LOG row, which the failure tests compare
		// against to show nothing was logged.
		return log.isEmpty() ? "" : log.get(0);
	}

	private List<String> mails() throws Exception {
		// Only one column is read; tests count the rows to count the notices sent.
		return env.rows(2, "SELECT CATEGORY FROM SYS_MAIL");
	}

	private void sql(int db, String... statements) throws Exception {
		for (String statement : statements) {
			env.update(db, statement);
		}
	}

	/** One NT$ account (held until now under an ID since changed) and one US$ account, a transaction with its fee. */
	private void deposits() throws Exception {
		// Account 0001 sits in TR_SAMST under A123456789 but in CUST_PRODUCT and CUST_SERVICE
		// under C123456789, which is the ID change the update must follow; F001 is a USD account
		// with a USD rate row, and transaction S1 has fee 15 in TR_ATRECORD.
		sql(1, "INSERT INTO TR_SAMST (IDCODE, PRDCODE, ACCIDNO, BAL, OPENDATE) VALUES ('A123456789', 'P01', '0001', '000000000012345', '20200101')",
				"INSERT INTO TR_FSCST (IDCODE, ACCIDNO, CUSTSTAT, OPENDATE) VALUES ('B223456789', 'F001', '00', '20210101')",
				"INSERT INTO TR_FSMST (ACCIDNO, CURCD, BAL) VALUES ('F001', 'USD', '000000000010000')",
				"INSERT INTO TR_CZRATE VALUES ('USD', '20240304', '000003150000', '1')",
				"INSERT INTO TR_SATXN VALUES ('" + DAY + "', 'A123456789', '20240304093000', 'T01', '0001', '000000000005000', 'S1')",
				"INSERT INTO TR_ATRECORD VALUES ('" + DAY + "', 'S1', '15')",
				"INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, CATEGORY_B, CATEGORY_C, ACC_NUM, AMONUT) VALUES ('G1', 'C123456789', 'DPT000', 'DPT001', 'TWD', '0001', 1)",
				"INSERT INTO CUST_SERVICE (GUID, CUSTID, SVC_ID) VALUES ('G2', 'C123456789', 'SVC004')");
	}

	@Test
	void custDepositUpdateWritesBalancesTransactionsAndIdChanges() throws Exception {
		deposits();
		transferred(DAY, 0);
		run(CustDepositUpdate.class, 0, DAY);
		// Balances carry two implied decimals, so 000000000012345 becomes 123.4500 under
		// A123456789; the USD balance is expected as 3150.0000 in category DPT004.
		assertEquals(List.of("0001|A123456789|DPT001|TWD|123.4500", "F001|B223456789|DPT004|USD|3150.0000"),
				env.rows(1, "SELECT ACC_NUM, CUSTID, CATEGORY_B, CATEGORY_C, AMONUT FROM CUST_PRODUCT ORDER BY ACC_NUM"));
		// The 000000000005000 transaction becomes 50.0000, and its fee 15 is joined from
		// TR_ATRECORD by serial S1.
		assertEquals(List.of("A123456789|20240304093000|DPT001|50.0000|15.0000|T01"),
				env.rows(1, "SELECT CUST_ID, TR_DT, CATEGORY_B, AMONUT, FEE, TR_CODE FROM CUST_TRANSATION WHERE DATE = ?", DAY));
		// CUST_SERVICE moves from C123456789 to the new ID as well.
		assertEquals(List.of("A123456789"), env.rows(1, "SELECT CUSTID FROM CUST_SERVICE"));
		// Success is also recorded as a DEPOSIT entry in the day's TR_LOG JSON.
		assertTrue(trLog().contains("\"Name\":\"DEPOSIT\""), trLog());
	}

	@Test
	void loanProductUpdateReplacesTheLoansAndEmptiesTheLoanTables() throws Exception {
		// Loan AP1 joins TR_LNAPPLY for its apply date and TR_LNAPPROV for two codes; CUST_PRODUCT
		// holds an old CMD000 loan and an unrelated CRD000 card.
		sql(1, "INSERT INTO TR_LNLOAN VALUES ('AP1', 'A123456789', 'LN0001', '0', '20230115', NULL, 150000.25)",
				"INSERT INTO TR_LNAPPLY VALUES ('AP1', '20230110')",
				"INSERT INTO TR_LNAPPROV VALUES ('AP1', 'PJ001', 'C001')",
				"INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, ACC_NUM) VALUES ('G1', 'A123456789', 'CMD000', 'LN0000')",
				"INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, ACC_NUM) VALUES ('G2', 'A123456789', 'CRD000', 'CARD')");
		transferred(DAY, 0);
		run(LoanProductUpdate.class, 0, DAY);
		// The CMD000 row is replaced by the loan from the TR_ tables: 150000.25 as 150000.2500,
		// dates in ISO form and a null expiry. The CRD000 row is left as it was.
		assertEquals(List.of("A123456789|CMD001|PJ001|C001|LN0001|150000.2500|2023-01-10|2023-01-15|null", "A123456789|CRD000|null|null|CARD|null|null|null|null"),
				env.rows(1, "SELECT CUSTID, CATEGORY_A, CATEGORY_B, CATEGORY_C, ACC_NUM, AMONUT, APPLY_DT, ENABLE_DT, EXPIRY_DT FROM CUST_PRODUCT ORDER BY CATEGORY_A"));
		// The three loan source tables are emptied after the copy, so their summed count is 0.
		assertEquals(List.of("0"), env.rows(1, "SELECT (SELECT COUNT(*) FROM TR_LNLOAN) + (SELECT COUNT(*) FROM TR_LNAPPLY) + (SELECT COUNT(*) FROM TR_LNAPPROV)"));
		assertTrue(trLog().contains("\"Name\":\"LOAN\""), trLog());
	}

	@Test
	void trustProductUpdateMovesTheDaysTrustTransactionsAndHoldings() throws Exception {
		// The transaction's last column holds DAY, the run date; T009 is an existing holding with
		// no source row.
		sql(1, "INSERT INTO TR_CRMTR1 VALUES ('A123456789', 'FND01', '20240304', 5000, 10.5, 'B', 'T001', '1', '" + DAY + "')",
				"INSERT INTO TR_CRMAC1 VALUES ('A123456789', 20000, 'T001', '20230101')",
				"INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, ACC_NUM, AMONUT) VALUES ('G1', 'C123456789', 'FUD000', 'T009', 7)");
		transferred(DAY, 0);
		run(TrustProductUpdate.class, 0, DAY);
		assertEquals(List.of("A123456789|20240304|T001|5000.0000|TC001"),
				env.rows(1, "SELECT CUST_ID, TR_DT, ACC_NUM, AMONUT, TR_CODE FROM CUST_TRANSATION WHERE DATE = ?", DAY));
		// T001 is added from TR_CRMAC1 with its open date as APPLY_DT, while T009 stays and gets
		// the run date as RMK_DT.
		assertEquals(List.of("T001|A123456789|20000.0000|2023-01-01|null", "T009|C123456789|7.0000|null|2024-03-05"),
				env.rows(1, "SELECT ACC_NUM, CUSTID, AMONUT, APPLY_DT, RMK_DT FROM CUST_PRODUCT ORDER BY ACC_NUM"));
		assertTrue(trLog().contains("\"Name\":\"TRUST\""), trLog());
	}

	private void staff() throws Exception {
		// Each of the four role tables gets one user, U0 to U3 in role order, with branch 0100 to
		// 0103 in its _BA table.
		String[] roles = {"SFA", "H_SFA", "W_SFA", "BRSP"};
		for (int i = 0; i < roles.length; i++) {
			env.update(1, "INSERT INTO TR_" + roles[i] + " VALUES (?, ?, ?, ?)", "U" + i, "Name" + i, "u" + i + "@bank", "02-" + i);
			env.update(1, "INSERT INTO TR_" + roles[i] + "_BA VALUES (?, ?)", "U" + i, "010" + i);
		}
		// U0 also gets a second SFA branch 0109 and the BRSP role with branch 0100, so it holds
		// two roles and branch 0100 twice.
		sql(1, "INSERT INTO TR_SFA_BA VALUES ('U0', '0109')", "INSERT INTO TR_BRSP VALUES ('U0', 'Name0', 'u0@bank', '02-0')",
				"INSERT INTO TR_BRSP_BA VALUES ('U0', '0100')");
		// Database 2 starts with OLD, an SFA user on branch 0999, and ADM, an ADMIN user outside
		// the four roles.
		sql(2, "INSERT INTO SYS_ROLE VALUES ('R1', 'SFA'), ('R9', 'ADMIN')", "INSERT INTO SYS_USER (USER_ID) VALUES ('OLD'), ('ADM')",
				"INSERT INTO SYS_USERROLE VALUES ('OLD', 'R1'), ('ADM', 'R9')", "INSERT INTO SYS_USER_BR VALUES ('OLD', '0999')");
	}

	@Test
	void userBranchUpdateReplacesTheFourRolesUsersAndCompletesTheSecondTransfers() throws Exception {
		staff();
		transferred(DAY, 0);
		// The other three transfers are already logged, so this run is expected to append WEALTH
		// after LOAN.
		env.update(1, "INSERT INTO TR_LOG VALUES (?, ?)", DAY, "{\"Date\":\"" + DAY + "\",\"Transfers\":["
				+ "{\"Name\":\"DEPOSIT\"},{\"Name\":\"TRUST\"},{\"Name\":\"LOAN\"}]}");
		run(UserBranchUpdate.class, 0, DAY);
		// OLD is gone, ADM is kept without name or email, and U0 appears once despite holding two
		// roles.
		assertEquals(List.of("ADM|null|null", "U0|Name0|u0@bank", "U1|Name1|u1@bank", "U2|Name2|u2@bank", "U3|Name3|u3@bank"),
				env.rows(2, "SELECT USER_ID, NAME, EMAIL FROM SYS_USER ORDER BY USER_ID"));
		assertEquals(List.of("ADM|ADMIN", "U0|BRSP", "U0|SFA", "U1|H_SFA", "U2|W_SFA", "U3|BRSP"), env.rows(2,
				"SELECT u.USER_ID, r.ROLE_NAME FROM SYS_USERROLE u JOIN SYS_ROLE r ON r.ROLE_ID = u.ROLE_ID ORDER BY 1, 2"));
		// U0's branch 0100, listed in two tables, yields a single row.
		assertEquals(List.of("U0|0100", "U0|0109", "U1|0101", "U2|0102", "U3|0103"),
				env.rows(2, "SELECT USER_ID, BRANCH FROM SYS_USER_BR ORDER BY 1, 2"));
		// The staff source tables are emptied after loading.
		assertEquals(List.of("0"), env.rows(1, "SELECT (SELECT COUNT(*) FROM TR_SFA) + (SELECT COUNT(*) FROM TR_BRSP_BA)"));
		assertTrue(trLog().contains("\"Name\":\"LOAN\"},{\"Name\":\"WEALTH\""), trLog());
		// DailyCheck TR2 run afterwards is expected to log TR2 with value 0 in DAILY_LOG.
		BatchTestSupport.run(DailyCheck.class, "TR2", DAY);
		assertTrue(env.rows(1, "SELECT CONTENT FROM DAILY_LOG").get(0).contains("{\"Name\":\"TR2\",\"Value\":0"));
	}

	@Test
	void withoutTheLastBusinessDayOrTheTransferNothingRuns() throws Exception {
		deposits();
		staff();
		// The trust row is dated MONDAY, so the Monday pass has data it could have moved.
		sql(1, "INSERT INTO TR_LNLOAN VALUES ('AP1', 'A123456789', 'LN0001', '0', '20230115', NULL, 1)",
				"INSERT INTO TR_CRMTR1 VALUES ('A123456789', 'FND01', '20240301', 5000, 10.5, 'B', 'T001', '1', '" + MONDAY + "')",
				"INSERT INTO TR_CRMAC1 VALUES ('A123456789', 20000, 'T001', '20230101')");
		// Monday: yesterday was no business day, so the first three end quietly.
		transferred(MONDAY, 0);
		for (Class<?> program : List.of(CustDepositUpdate.class, LoanProductUpdate.class, TrustProductUpdate.class)) {
			// Each exits 0, and the mail check below shows that none sent a notice.
			run(program, 0, MONDAY);
		}
		assertEquals(List.of(), mails());
		// The day's transfer check failed: all four send the notice and change nothing.
		transferred(DAY, 99);
		for (Class<?> program : List.of(CustDepositUpdate.class, LoanProductUpdate.class, TrustProductUpdate.class, UserBranchUpdate.class)) {
			// With TR at 99 each of the four exits 0 after sending one notice, four in all.
			run(program, 0, DAY);
		}
		assertEquals(4, mails().size());
		// Deposit data is not applied: G1 keeps the old ID and amount 1.
		assertEquals(List.of("G1|C123456789|1.0000"), env.rows(1, "SELECT GUID, CUSTID, AMONUT FROM CUST_PRODUCT"));
		assertEquals(List.of(), env.rows(1, "SELECT * FROM CUST_TRANSATION"));
		// The loan and staff source tables keep their rows.
		assertEquals(List.of("1|1"), env.rows(1, "SELECT (SELECT COUNT(*) FROM TR_LNLOAN), (SELECT COUNT(*) FROM TR_SFA)"));
		assertEquals(List.of("ADM", "OLD"), env.rows(2, "SELECT USER_ID FROM SYS_USER ORDER BY 1"));
		assertEquals("", trLog());
	}

	@Test
	void missingDataChangesNothingAndSendsTheNotice() throws Exception {
		transferred(DAY, 0);
		staff();
		// Deleting TR_W_SFA_BA leaves one role without branches, and no deposit, loan or trust
		// source rows exist; CUST_PRODUCT holds only a CMD000 row.
		sql(1, "DELETE FROM TR_W_SFA_BA", "INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A) VALUES ('G1', 'A123456789', 'CMD000')");
		for (Class<?> program : List.of(CustDepositUpdate.class, LoanProductUpdate.class, TrustProductUpdate.class, UserBranchUpdate.class)) {
			run(program, 0, DAY);
		}
		// LoanProductUpdate sends two: "Empty Data" and "updateLoanData fail".
		assertEquals(5, mails().size());
		// Nothing is replaced: G1 survives, OLD is still a user and TR_SFA keeps its row.
		assertEquals(List.of("G1"), env.rows(1, "SELECT GUID FROM CUST_PRODUCT"));
		assertEquals(List.of("ADM", "OLD"), env.rows(2, "SELECT USER_ID FROM SYS_USER ORDER BY 1"));
		assertEquals(List.of("1"), env.rows(1, "SELECT COUNT(*) FROM TR_SFA"));
		assertEquals("", trLog());
	}

	@Test
	void aUserTheBonusDatabaseRefusesIsAnSqlErrorAndKeepsTheStaffTables() throws Exception {
		staff();
		transferred(DAY, 0);
		// OLD is still referenced elsewhere, so clearing cannot delete it.
		sql(2, "ALTER TABLE SYS_USER ADD UNIQUE (USER_ID)", "CREATE TABLE USER_REF (USER_ID VARCHAR(20) REFERENCES SYS_USER (USER_ID))",
				"INSERT INTO USER_REF VALUES ('OLD')");
		// Exit 3 marks the SQL error.
		run(UserBranchUpdate.class, 3, DAY);
		// CreateUserBranch fails on branch 0102.
		sql(2, "DELETE FROM USER_REF", "ALTER TABLE SYS_USER_BR ADD CHECK (BRANCH <> '0102')");
		run(UserBranchUpdate.class, 3, DAY);
		// TR_W_SFA still holds its row after both failed runs, and no transfer is logged.
		assertEquals(List.of("1"), env.rows(1, "SELECT COUNT(*) FROM TR_W_SFA"));
		assertEquals("", trLog());
		// One notice for each failed run.
		assertEquals(2, mails().size());
	}

	@Test
	void aProcedureErrorIsAnSqlErrorAndUndoesItsWork() throws Exception {
		transferred(DAY, 0);
		// A balance in a currency without the day's closing rate.
		deposits();
		// This JPY balance has no TR_CZRATE row.
		sql(1, "INSERT INTO TR_FSMST (ACCIDNO, CURCD, BAL) VALUES ('F001', 'JPY', '000000000010000')");
		assertTrue(run(CustDepositUpdate.class, 3, DAY).output.contains("TR_CZRATE has no closing rate for JPY"));
		// The procedure's work is undone, so 0001 keeps the old ID and amount.
		assertEquals(List.of("0001|C123456789|1.0000"), env.rows(1, "SELECT ACC_NUM, CUSTID, AMONUT FROM CUST_PRODUCT"));
		// The accounts of ID C123456789 went to two other IDs.
		sql(1, "DELETE FROM TR_FSMST WHERE CURCD = 'JPY'", "INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, CATEGORY_C, ACC_NUM) "
				+ "VALUES ('G3', 'C123456789', 'DPT000', 'USD', 'F001')");
		// Account 0001 now maps C123456789 to A123456789 and F001 maps it to B223456789.
		assertTrue(run(CustDepositUpdate.class, 3, DAY).output.contains("customer ID C123456789 changed to both"));
		// CUST_SERVICE keeps the old ID, so this failed run changed nothing there either.
		assertEquals(List.of("C123456789"), env.rows(1, "SELECT CUSTID FROM CUST_SERVICE"));
		// Two holdings rows for one trust account.
		sql(1, "INSERT INTO TR_CRMTR1 VALUES ('A123456789', 'FND01', '20240304', 5000, 10.5, 'B', 'T001', '1', '" + DAY + "')",
				"INSERT INTO TR_CRMAC1 VALUES ('A123456789', 20000, 'T001', '20230101'), ('B223456789', 1, 'T001', '20230101')",
				"INSERT INTO CUST_PRODUCT (GUID, CUSTID, CATEGORY_A, ACC_NUM) VALUES ('G4', 'A123456789', 'FUD000', 'T001')");
		// T001 appears under two IDs in TR_CRMAC1, and the trust run is expected to fail with exit
		// 3.
		run(TrustProductUpdate.class, 3, DAY);
		// The day's trust transaction is not kept.
		assertEquals(List.of(), env.rows(1, "SELECT * FROM CUST_TRANSATION WHERE TR_CODE = 'TC001'"));
		assertEquals("", trLog());
		// One notice for each of the three failed runs.
		assertEquals(3, mails().size());
	}
}
