/*
 * Tests YearParamSwitch, which rolls a bonus type's EO_ and EN_ date parameters in SYS_PARAM on by
 * a year when EN_ falls on the run day. setUp gives type P1 an EN_ equal to the run day and P2
 * fixed dates, plus a SYS_SWITCH row. The program's one argument is a day offset from today, and
 * exit 1 with a mail marks a type missing a parameter.
 */
package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;

class YearParamSwitchTest {
	// The run's day is today plus the offset argument 1.
	static final LocalDate DAY = LocalDate.now().plusDays(1);
	BatchTestSupport env;

	@BeforeEach
	void setUp() throws Exception {
		env = new BatchTestSupport();
		// P1's window ends on the run day, so only P1 should move; P2 is the unchanged control.
		env.update(2, "INSERT INTO BONUS_TYPE (GUID, TYPE_ID) VALUES ('T1', 'P1'), ('T2', 'P2')");
		env.update(2, "INSERT INTO SYS_PARAM (CODE, CONTENTS, NOTE) VALUES ('EO_P1', ?, NULL), ('EN_P1', ?, NULL),"
				+ " ('EO_P2', '20231231', NULL), ('EN_P2', '20241231', NULL), ('SYS_SWITCH', 'STATUS', '0')",
				ymd(DAY.minusYears(1)), ymd(DAY));
	}

	@AfterEach
	void tearDown() throws Exception {
		env.close();
	}

	private static String ymd(LocalDate d) {
		// yyyyMMdd, the form the parameters are stored in.
		return d.format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	private List<String> params() throws Exception {
		// The EN_ and EO_ rows, ordered by code.
		return env.rows(2, "SELECT CODE, CONTENTS FROM SYS_PARAM WHERE CODE LIKE 'E%' ORDER BY CODE");
	}

	@Test
	void movesTheParametersOfTheTypeEndingThatDay() throws Exception {
		Run run = BatchTestSupport.run(YearParamSwitch.class, "1");
		assertEquals(0, run.exit, run.toString());
		// EO_P1 takes the old EN_ date, and EN_P1 moves one year on; adding 10000 to the yyyyMMdd
		// number raises only the year.
		assertEquals(List.of("EN_P1|" + (Integer.parseInt(ymd(DAY)) + 10000), "EN_P2|20241231", "EO_P1|" + ymd(DAY),
				"EO_P2|20231231"), params());
		// SYS_SWITCH ends with NOTE 0 and COF_ID SYSTEM.
		assertEquals(List.of("0|SYSTEM"), env.rows(2, "SELECT NOTE, COF_ID FROM SYS_PARAM WHERE CODE = 'SYS_SWITCH'"));
	}

	@Test
	void aLeapDayMovesToTheLastDayOfFebruary() throws Exception {
		// P2 becomes a window from 20230228 to 20240229.
		env.update(2, "UPDATE SYS_PARAM SET CONTENTS = CASE CODE WHEN 'EO_P2' THEN '20230228' ELSE '20240229' END WHERE CODE LIKE '%_P2'");
		// The offset is the day count from today to 20240229, negative once that day has passed.
		Run run = BatchTestSupport.run(YearParamSwitch.class, "" + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2024, 2, 29)));
		assertEquals(0, run.exit, run.toString());
		// EN_P2 becomes 20250228, the last February day of the next year, and EO_P2 becomes
		// 20240228.
		assertEquals(List.of("EN_P2|20250228", "EO_P2|20240228"), env.rows(2, "SELECT CODE, CONTENTS FROM SYS_PARAM WHERE CODE LIKE '%_P2' ORDER BY CODE"));
	}

	@Test
	void aTypeMissingEitherParameterStopsTheRun() throws Exception {
		// P0 sorts first, so P1 is never reached.
		env.update(2, "INSERT INTO BONUS_TYPE (GUID, TYPE_ID) VALUES ('T0', 'P0')");
		// Snapshot of the other types' parameters, which each failing run must leave unchanged.
		List<String> before = params();
		// Only EN_P0 (EO_ missing), then only EO_P0 (EN_ missing): each stops with its notice.
		String[][] cases = {{"EN_P0", "前期積分清除日"}, {"EO_P0", "本期積分到期日"}};
		for (String[] c : cases) {
			// Both P0 rows are cleared first, so each case holds exactly one of the pair.
			env.update(2, "DELETE FROM SYS_PARAM WHERE CODE LIKE '%_P0'");
			env.update(2, "INSERT INTO SYS_PARAM (CODE, CONTENTS) VALUES (?, '20241231')", c[0]);
			Run run = BatchTestSupport.run(YearParamSwitch.class, "1");
			// Exit 1 marks the stop, and exactly one mail names P0 with the missing parameter's
			// label from c[1].
			assertEquals(1, run.exit, run.toString());
			assertEquals(before, env.rows(2, "SELECT CODE, CONTENTS FROM SYS_PARAM WHERE CODE LIKE 'E%' AND CODE NOT LIKE '%_P0' ORDER BY CODE"));
			assertEquals(1, env.rows(2, "SELECT 1 FROM SYS_MAIL WHERE BODY LIKE ?", "%請確認P0" + c[1] + "參數設定%").size());
		}
	}
}
