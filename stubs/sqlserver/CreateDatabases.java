/*
 * STAND-IN for Microsoft SQL Server (not part of the product): creates the three empty databases
 * BATCH, BONUS and STAGE as H2 files from sql/batch.sql, sql/bonus.sql and sql/stage.sql, registers
 * the stored procedures (Java functions in this folder) and fills the ODS business-day calendar
 * STG_D_ETLBZD for the years around today.
 * Usage: java -cp ... sqlserver.CreateDatabases [database folder] [sql folder]
 */
package sqlserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class CreateDatabases {
	static final String[][] BATCH_PROCEDURES = {
			{"UpdateDeposit", "DepositProcedures.updateDeposit"},
			{"MergeCust", "DepositProcedures.mergeCust"},
			{"UpdateTrust", "DepositProcedures.updateTrust"},
			{"ShrinkDBLog", "HousekeepingProcedures.shrinkDBLog"},
			{"HouseKeeping", "HousekeepingProcedures.batchHouseKeeping"}};
	static final String[][] BONUS_PROCEDURES = {
			{"MoveBonus", "LedgerProcedures.moveBonus"},
			{"ClearBonus", "LedgerProcedures.clearBonus"},
			{"CreateUser", "UserProcedures.createUser"},
			{"CreateUserRole", "UserProcedures.createUserRole"},
			{"CreateUserBranch", "UserProcedures.createUserBranch"},
			{"CreateCUST", "CustomerProcedures.createCust"},
			{"HouseKeeping", "HousekeepingProcedures.bonusHouseKeeping"}};

	public static void main(String[] args) throws Exception {
		Path dbDir = Paths.get(args.length > 0 ? args[0] : "/Users/example/Env/skb/db");
		Path sqlDir = Paths.get(args.length > 1 ? args[1] : "sql");
		create(dbDir, sqlDir);
		System.out.println("created BATCH, BONUS and STAGE in " + dbDir.toAbsolutePath());
	}

	public static void create(Path dbDir, Path sqlDir) throws IOException, SQLException {
		Files.createDirectories(dbDir);
		create(dbDir.resolve("BATCH"), sqlDir.resolve("batch.sql"), BATCH_PROCEDURES, false);
		create(dbDir.resolve("BONUS"), sqlDir.resolve("bonus.sql"), BONUS_PROCEDURES, false);
		create(dbDir.resolve("STAGE"), sqlDir.resolve("stage.sql"), new String[0][], true);
	}

	private static void create(Path db, Path script, String[][] procedures, boolean calendar)
			throws IOException, SQLException {
		Files.deleteIfExists(Paths.get(db + ".mv.db"));
		Files.deleteIfExists(Paths.get(db + ".trace.db"));
		String url = "jdbc:h2:" + db.toAbsolutePath() + H2SqlServerDriver.OPTIONS
				+ ";INIT=CREATE SCHEMA IF NOT EXISTS DBO\\;SET SCHEMA DBO";
		try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
			String text = new String(Files.readAllBytes(script), StandardCharsets.UTF_8);
			// Splits at lines holding only GO, in any case, as sqlcmd and SQL Server Management
			// Studio do; unlike them it takes no repeat count, so a line such as GO 2 stays inside
			// the batch.
			for (String batch : text.split("(?im)^\\s*GO\\s*$")) {
				if (!batch.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
					st.execute(batch);
				}
			}
			for (String[] procedure : procedures) {
				st.execute("CREATE FORCE ALIAS " + procedure[0] + " FOR 'sqlserver." + procedure[1] + "'");
			}
			if (calendar) {
				fillCalendar(con, LocalDate.now().getYear() - 3, LocalDate.now().getYear() + 2);
			}
		}
	}

	/** Every day of the years: BZ_FLAG Y Monday to Friday, LST_BZ_DT the business day before. */
	static void fillCalendar(Connection con, int fromYear, int toYear) throws SQLException {
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd");
		try (PreparedStatement ps = con.prepareStatement(
				"INSERT INTO STG_D_ETLBZD (CAL_DT_CHAR, LST_BZ_DT, BZ_FLAG) VALUES (?, ?, ?)")) {
			for (LocalDate d = LocalDate.of(fromYear, 1, 1); d.getYear() <= toYear; d = d.plusDays(1)) {
				LocalDate last = d.minusDays(1);
				while (isWeekend(last)) {
					last = last.minusDays(1);
				}
				ps.setString(1, d.format(f));
				ps.setDate(2, java.sql.Date.valueOf(last));
				ps.setString(3, isWeekend(d) ? "N" : "Y");
				ps.addBatch();
			}
			ps.executeBatch();
		}
	}

	private static boolean isWeekend(LocalDate d) {
		return d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY;
	}
}
