/*
 * Runs BonusSwitch, which the tests expect to move due grants from CUST_BONUS in the BATCH
 * database into CUST_BONUS in the BONUS database. setUp adds points type P1 with EO_P1 and EN_P1
 * dates, A and C campaigns, BONUS_MOVE rows for MA1 and MC1, and four grants of 20240304. With GB
 * at 0 in the day's DAILY_LOG the due grants move; with no row or a failed GB nothing moves and a
 * mail is stored.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;

class BonusSwitchTest {
	static final String DAY = "20240305";
	BatchTestSupport env;

	@BeforeEach
	void setUp() throws Exception {
		env = new BatchTestSupport();
		env.update(2, "INSERT INTO BONUS_TYPE (GUID, TYPE_ID, TYPE_NAME) VALUES ('T1', 'P1', 'points')");
		// EN_P1 becomes the VALID_DT of moved rows.
		env.update(2, "INSERT INTO SYS_PARAM (CODE, CONTENTS) VALUES ('EO_P1', '20231231'), ('EN_P1', '20241231')");
		env.update(2, "INSERT INTO BONUS_MGM_A (GUID) VALUES ('MA1'), ('MA2')");
		env.update(2, "INSERT INTO BONUS_MGM_C (GUID) VALUES ('MC1')");
		env.update(2, "INSERT INTO BONUS_MOVE (MGM_GUID, MGM_TYPE) VALUES ('MA1', 'A'), ('MC1', 'C')");
		// MA1 and MC1 wait in BONUS_MOVE; MA2 does not; the B grant was given on-line (MOVE set).
		grant("G1", "A", "MA1", "A1", 100, null);
		grant("G2", "A", "MA2", "A2", 70, null);
		grant("G3", "C", "MC1", "A1", 50, null);
		grant("G4", "B", "MB1", "A3", 20, DAY);
	}

	@AfterEach
	void tearDown() throws Exception {
		env.close();
	}

	/**
	 * All grants share the date 20240304, PTYPE T1, SEQ S1 and TYPE 1.
	 */
	private void grant(String guid, String type, String mgm, String cust, int cnt, String move) throws Exception {
		env.update(1, "INSERT INTO CUST_BONUS (GUID, MGM_TYPE, MGM_GUID, CUSTID, PTYPE, CNT, DATE, KIND, MOVE, SEQ, TYPE)"
				+ " VALUES (?, ?, ?, ?, 'T1', ?, '20240304', 'kind', ?, 'S1', 1)", guid, type, mgm, cust, cnt, move);
	}

	private void dailyLog(int gb) throws Exception {
		// Transfers marked done and GB at the given value.
		env.dailyLog(DAY, "DL", 0, "TR", 0, "TR2", 0, "GB", gb);
	}

	@Test
	void movesTheDueGrantsIntoTheLedger() throws Exception {
		dailyLog(0);
		Run run = BatchTestSupport.run(BonusSwitch.class, DAY);
		assertEquals(0, run.exit, run.toString());
		// G1, G3 and G4 move; ledger rows get CONVERTED 0, GIVE_DT from the grant's DATE and
		// VALID_DT from EN_P1. Sorted by CNT, A1's 50 comes before its 100.
		assertEquals(List.of("A1|T1|50|0|2024-03-04 00:00:00|2024-12-31", "A1|T1|100|0|2024-03-04 00:00:00|2024-12-31",
				"A3|T1|20|0|2024-03-04 00:00:00|2024-12-31"),
				env.rows(2, "SELECT CUSTID, PTYPE, CNT, CONVERTED, GIVE_DT, VALID_DT FROM CUST_BONUS"
						+ " WHERE TRAN_DT IS NOT NULL ORDER BY CUSTID, CNT"));
		// Moved grants leave the BATCH table; only G2, with neither a BONUS_MOVE row nor MOVE,
		// stays.
		assertEquals(List.of("G2|null"), env.rows(1, "SELECT GUID, MOVE FROM CUST_BONUS"));
		// Each waiting BONUS_MOVE row gets MOVE set.
		assertEquals(List.of("MA1", "MC1"), env.rows(2, "SELECT MGM_GUID FROM BONUS_MOVE WHERE MOVE IS NOT NULL ORDER BY 1"));
		// BN_LOG records the day with type S.
		assertEquals(List.of("S"), env.rows(1, "SELECT TYPE FROM BN_LOG WHERE DATE = ?", DAY));

		// DailyCheck MB afterwards stores MB at 0.
		run = BatchTestSupport.run(DailyCheck.class, "MB", DAY);
		assertEquals(0, run.exit, run.toString());
		assertEquals(1, env.rows(1, "SELECT 1 FROM DAILY_LOG WHERE CONTENT LIKE '%\"Name\":\"MB\",\"Value\":0%'").size());
	}

	@Test
	void unfinishedChecksOfTheDayMoveNothing() throws Exception {
		// First no DAILY_LOG row for the day, then one whose GB check failed.
		for (int gb : new int[] {-1, 99}) {
			// The -1 pass writes nothing, so it runs with no DAILY_LOG row for the day.
			if (gb == 99) {
				dailyLog(gb);
			}
			Run run = BatchTestSupport.run(BonusSwitch.class, DAY);
			// The run still exits 0, with all four grants left where they were and no BN_LOG row.
			assertEquals(0, run.exit, run.toString());
			assertEquals(4, env.rows(1, "SELECT * FROM CUST_BONUS").size());
			assertEquals(List.of(), env.rows(2, "SELECT * FROM CUST_BONUS"));
			assertEquals(List.of(), env.rows(2, "SELECT * FROM BONUS_MOVE WHERE MOVE IS NOT NULL"));
			assertEquals(List.of(), env.rows(1, "SELECT * FROM BN_LOG"));
		}
		// One mail per pass, two in all.
		assertEquals(2, env.rows(2, "SELECT * FROM SYS_MAIL WHERE BODY LIKE '%GiveBonus Unfinished%'").size());
	}
}
