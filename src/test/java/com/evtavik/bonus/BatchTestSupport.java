/*
 * Builds a throwaway environment for running the batch programs end to end. The constructor makes
 * a temporary root, creates the databases and the three file folders under it, and writes the
 * shipped settings into SETTINGS_DIR with their folder paths pointed at that root. Tests then seed
 * rows with update or dailyLog, start a program with run, read results with rows and finally call
 * close. SETTINGS_DIR is shared by every instance, so each constructor or writeSettings call
 * overwrites the settings that a later run reads.
 */
package com.evtavik.bonus;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

import com.evtavik.bonus.util.Daily;
import com.evtavik.bonus.util.DailyLog;
import com.google.gson.Gson;

import sqlserver.CreateDatabases;

/**
 * Runs the batch programs as the scheduler does: the settings file at the fixed path points at
 * databases and folders of the test's own, and each program's main runs in a child JVM.
 */
public class BatchTestSupport {
	/**
	 * Shared by every instance: writeSettings writes the settings file here and the constructor
	 * copies the mail template here, and close removes neither.
	 */
	public static final Path SETTINGS_DIR = Paths.get("/Users/example/Env/skb");
	/**
	 * Names of the database files under root/db; connect picks one by db - 1, so a db number
	 * outside 1 to 3 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[] DB_NAMES = {"BATCH", "BONUS", "STAGE"};
	/**
	 * Temporary folder holding db, downloaded, transfered and notTransfered; unique to this
	 * instance and deleted by close.
	 */
	public final Path root;

	public BatchTestSupport() throws IOException, SQLException {
		this(Map.of());
	}

	/** Fresh databases and folders, and the shipped settings with these keys changed. */
	public BatchTestSupport(Map<String, String> settings) throws IOException, SQLException {
		root = Files.createTempDirectory("skb");
		// "sql" and the src/main/resources paths are relative, so they resolve against the working
		// directory and the tests must run from the project folder.
		CreateDatabases.create(root.resolve("db"), Paths.get("sql"));
		// These are the three folders whose shipped paths writeSettings rewrites, so the rewritten
		// settings name folders that exist.
		for (String folder : new String[] {"downloaded", "transfered", "notTransfered"}) {
			Files.createDirectories(root.resolve(folder));
		}
		writeSettings(settings);
		// REPLACE_EXISTING lets a later instance overwrite the template left by an earlier one
		// instead of failing with FileAlreadyExistsException.
		Files.copy(Paths.get("src/main/resources/errorMessage_mail.html"), SETTINGS_DIR.resolve("errorMessage_mail.html"),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Always starts again from the shipped file, so a second call keeps only the overrides it is
	 * given; keys absent from the file are not added and commented lines are never changed.
	 */
	public void writeSettings(Map<String, String> settings) throws IOException {
		List<String> lines = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get("src/main/resources/skb_batch.properties"), StandardCharsets.UTF_8)) {
			line = line.replace("/Users/example/Env/skb/db/", root.resolve("db") + "/")
					.replace("/Users/example/Env/skb/downloaded", root.resolve("downloaded").toString())
					.replace("/Users/example/Env/skb/transfered", root.resolve("transfered").toString())
					.replace("/Users/example/Env/skb/notTransfered", root.resolve("notTransfered").toString());
			// The key is the text before the first '='; eq > 0 skips lines without '=' and lines
			// starting with it. For example, overrides {"A": "x"} turn "A=old" into "A=x" but
			// leave "A = old" alone, as its key is "A " with the space.
			int eq = line.indexOf('=');
			if (!line.startsWith("#") && eq > 0 && settings.containsKey(line.substring(0, eq))) {
				line = line.substring(0, eq + 1) + settings.get(line.substring(0, eq));
			}
			lines.add(line);
		}
		Files.createDirectories(SETTINGS_DIR);
		Files.write(SETTINGS_DIR.resolve("skb_batch.properties"), lines, StandardCharsets.UTF_8);
	}

	public void close() throws IOException {
		// Removes only the root tree; failures are ignored, and the files in SETTINGS_DIR stay.
		FileUtils.deleteQuietly(root.toFile());
	}

	/** What a run left: its exit code and everything it printed. */
	public static class Run {
		public final int exit;
		public final String output;

		Run(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}

		@Override
		public String toString() {
			return "exit " + exit + "\n" + output;
		}
	}

	/**
	 * Starts the program's main in a new JVM using this JVM's java binary and class path, with
	 * args after the class name. Output is read to its end before waiting, so a child that prints
	 * much cannot stall on a full pipe; the five-minute wait starts only once the child has closed
	 * its output. Output is decoded as UTF-8.
	 */
	public static Run run(Class<?> program, String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), program.getName()));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		byte[] out = process.getInputStream().readAllBytes();
		if (!process.waitFor(5, TimeUnit.MINUTES)) {
			process.destroyForcibly();
		}
		return new Run(process.exitValue(), new String(out, StandardCharsets.UTF_8));
	}

	/** A connection to database 1 (batch), 2 (bonus) or 3 (STAGE) through the stand-in driver. */
	public Connection connect(int db) throws SQLException {
		try {
			// Loading the driver class lets DriverManager resolve the jdbc:h2sqlserver: URL; a
			// missing class comes back as SQLException so callers handle one exception type.
			Class.forName("sqlserver.H2SqlServerDriver");
		} catch (ClassNotFoundException e) {
			throw new SQLException(e);
		}
		// The database file is root/db/NAME; user sa with an empty password.
		return DriverManager.getConnection("jdbc:h2sqlserver:" + root.resolve("db").resolve(DB_NAMES[db - 1]), "sa", "");
	}

	/**
	 * Opens and closes a connection per call and returns the count of changed rows; params bind to
	 * the ? markers in order, starting at 1.
	 */
	public int update(int db, String sql, Object... params) throws SQLException {
		try (Connection con = connect(db); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** Stores the day's DAILY_LOG as DailyCheck does, from pairs of check code and value: "DL", 0, "TR", 99. */
	public void dailyLog(String day, Object... checks) throws SQLException {
		// checks alternate a String code and an Integer value; other types throw
		// ClassCastException and an odd count throws ArrayIndexOutOfBoundsException. The log goes
		// to the BATCH database as the Gson JSON of DailyLog.
		DailyLog log = new DailyLog(day);
		for (int i = 0; i < checks.length; i += 2) {
			log.addDaily(new Daily((String) checks[i], (Integer) checks[i + 1], "test"));
		}
		update(1, "INSERT INTO DAILY_LOG (DATE, CONTENT) VALUES (?, ?)", day, new Gson().toJson(log));
	}

	/** The rows of a query, each row's columns joined by "|" (null as "null"). */
	public List<String> rows(int db, String sql, Object... params) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection con = connect(db); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					StringBuilder row = new StringBuilder();
					for (int c = 1; c <= n; c++) {
						// The separator comes before every column but the first, so a row of 0 and
						// NULL reads "0|null".
						row.append(c > 1 ? "|" : "").append(rs.getString(c));
					}
					rows.add(row.toString());
				}
			}
		}
		return rows;
	}
}
