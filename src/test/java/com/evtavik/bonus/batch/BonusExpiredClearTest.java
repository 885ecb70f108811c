/*
 * Runs BonusExpiredClear with a day argument against a BONUS database seeded in setUp: points
 * types P1 and P2, an EO_P1 cutoff of 20231231, the SYS_SWITCH row and five CUST_BONUS rows. Each
 * test checks CONVERTED per row, the printed total or the exit code, and the NOTE and COF_ID of
 * SYS_SWITCH afterwards.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;

class BonusExpiredClearTest {
	BatchTestSupport env;

	@BeforeEach
	void setUp() throws Exception {
		env = new BatchTestSupport();
		env.update(2, "INSERT INTO BONUS_TYPE (GUID, TYPE_ID) VALUES ('T1', 'P1'), ('T2', 'P2')");
		// P2 has no EO_ parameter: its points are never cleared.
		env.update(2, "INSERT INTO SYS_PARAM (CODE, CONTENTS, NOTE) VALUES ('EO_P1', '20231231', NULL),"
				+ " ('SYS_SWITCH', 'STATUS', '0')");
		// B1 is valid on the cutoff and partly converted, B2 before it, B3 after it, B4 already
		// fully converted, and B5 has the other type.
		env.update(2, "INSERT INTO CUST_BONUS (GUID, CUSTID, PTYPE, CNT, CONVERTED, VALID_DT) VALUES"
				+ " ('B1', 'A1', 'T1', 100, 30, '2023-12-31'), ('B2', 'A1', 'T1', 40, 0, '2023-06-30'),"
				+ " ('B3', 'A1', 'T1', 50, 0, '2024-12-31'), ('B4', 'A2', 'T1', 20, 20, '2023-06-30'),"
				+ " ('B5', 'A2', 'T2', 60, 0, '2023-06-30')");
	}

	@AfterEach
	void tearDown() throws Exception {
		env.close();
	}

	private List<String> ledger() throws Exception {
		return env.rows(2, "SELECT GUID, CONVERTED FROM CUST_BONUS ORDER BY GUID");
	}

	@Test
	void clearsThePointsValidUpToTheCutoff() throws Exception {
		Run run = BatchTestSupport.run(BonusExpiredClear.class, "20240101");
		assertEquals(0, run.exit, run.toString());
		// P1 rows valid up to 20231231 end with CONVERTED equal to CNT: B1 adds 70, B2 40 and B4
		// nothing, 110 in all, the printed total.
		assertEquals(List.of("B1|100", "B2|40", "B3|0", "B4|20", "B5|0"), ledger());
		assertTrue(run.output.contains("點數清除:[110]"), run.output);
		// After a clearing run the switch NOTE is back at 0 and COF_ID reads SYSTEM.
		assertEquals(List.of("0|SYSTEM"), env.rows(2, "SELECT NOTE, COF_ID FROM SYS_PARAM WHERE CODE = 'SYS_SWITCH'"));
	}

	@Test
	void aFailingClearSetsTheSwitchBack() throws Exception {
		// Another session holds A1's row B2, so ClearBonus for A1 times out.
		try (Connection other = env.connect(2)) {
			// The uncommitted update keeps the row lock while the child runs; closing the
			// connection at the end of the try block releases it.
			other.setAutoCommit(false);
			other.createStatement().executeUpdate("UPDATE CUST_BONUS SET CNT = CNT WHERE GUID = 'B2'");
			Run run = BatchTestSupport.run(BonusExpiredClear.class, "20240101");
			assertEquals(1, run.exit, run.toString());
		}
		// Even after the failing run the switch ends at 0 with COF_ID SYSTEM.
		assertEquals(List.of("0|SYSTEM"), env.rows(2, "SELECT NOTE, COF_ID FROM SYS_PARAM WHERE CODE = 'SYS_SWITCH'"));
	}

	@Test
	void theCutoffDayItselfClearsNothing() throws Exception {
		Run run = BatchTestSupport.run(BonusExpiredClear.class, "20231231");
		assertEquals(0, run.exit, run.toString());
		// On the cutoff day every row keeps its CONVERTED and COF_ID stays NULL, so the run leaves
		// the switch untouched.
		assertEquals(List.of("B1|30", "B2|0", "B3|0", "B4|20", "B5|0"), ledger());
		assertEquals(List.of("0|null"), env.rows(2, "SELECT NOTE, COF_ID FROM SYS_PARAM WHERE CODE = 'SYS_SWITCH'"));
	}
}
