/*
 * STAND-IN for Microsoft SQL Server (not part of the product): stored procedures as H2 Java
 * functions, registered by CreateDatabases.
 */
package sqlserver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class HousekeepingProcedures {

	/** ShrinkDBLog: SQL Server shrinks the transaction log after a large load; H2 writes a checkpoint. */
	public static void shrinkDBLog(Connection con) throws SQLException {
		try (Statement st = con.createStatement()) {
			st.execute("CHECKPOINT");
		}
	}

	/**
	 * Days a day's rows are kept: Housekeeping's default day count (dayDiff = 7), after which that
	 * day's transfered/<yyyyMMdd> folder is gone and the day can no longer be run again from its files.
	 */
	static final int KEEP_DAYS = 7;

	/** The first day kept: today less KEEP_DAYS (the folder rule: deleted when more than 7 days old). */
	static LocalDate cutoff() {
		return LocalDate.now().minusDays(KEEP_DAYS);
	}

	/**
	 * HouseKeeping on BATCH ("Delete EOD related table DB data"): the day logs of days past use.
	 * DAILY_LOG and TR_LOG hold one row per day, read only for the day being run (DailyCheck,
	 * FileTransfer, the *Update programs, BonusCaculaterUtil.checkDaily) and FileTransfer's look
	 * at the day before. BN_LOG rows keep a bonus step from running twice for its day (yyyyMMdd)
	 * or, for B1/B3, for its month (yyyyMM): day rows go with the other logs, month rows once their
	 * month ended before the cutoff day. Staging (TR_*) is left: FileTransfer clears each table
	 * before loading it, UserBranchUpdate and LoanProductUpdate clear theirs after use, and a failed
	 * second transfer is run again from what is left. TR_AUM, TR_FEE and TR_NBLIN keep months
	 * and days that the bonus rules read over a campaign's periods.
	 */
	public static void batchHouseKeeping(Connection con) throws SQLException {
		String day = cutoff().format(DateTimeFormatter.BASIC_ISO_DATE);
		UserProcedures.update(con, "DELETE FROM DAILY_LOG WHERE DATE < ?", day);
		UserProcedures.update(con, "DELETE FROM TR_LOG WHERE DATE < ?", day);
		UserProcedures.update(con, "DELETE FROM BN_LOG WHERE LEN(DATE) = 8 AND DATE < ?", day);
		UserProcedures.update(con, "DELETE FROM BN_LOG WHERE LEN(DATE) = 6 AND DATE < ?", day.substring(0, 6));
	}

	/**
	 * HouseKeeping on BONUS: the SYS_MAIL rows MailSend will never pick again (it sends rows with
	 * SEND_TIME null and RETRY above 0: sent rows, and rows retired with RETRY 0) once issued
	 * before the cutoff day, so each row still shows for a week whether its mail went.
	 */
	public static void bonusHouseKeeping(Connection con) throws SQLException {
		UserProcedures.update(con, "DELETE FROM SYS_MAIL WHERE ISSUE_TIME < ? AND (SEND_TIME IS NOT NULL OR RETRY IS NULL OR RETRY <= 0)",
				Timestamp.valueOf(cutoff().atStartOfDay()));
	}
}
