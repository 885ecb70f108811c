package com.evtavik.bonus.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.evtavik.bonus.BatchTestSupport;
import com.evtavik.bonus.BatchTestSupport.Run;

import ftp.FtpStandIn;

class FTPDownloadTest {
	// A Tuesday after a business day: every name is expected; SKCBPTCC carries the day's date,
	// the others the day before's.
	static final String DAY = "20240305";
	BatchTestSupport env;
	FtpServer server;
	Path served;

	@BeforeEach
	void setUp() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		env = new BatchTestSupport(Map.of("ftp.port", String.valueOf(port)));
		served = Files.createDirectories(env.root.resolve("ftp"));
		server = FtpStandIn.start(port, "bonus", "bonus", served);
	}

	@AfterEach
	void tearDown() throws Exception {
		server.stop();
		env.close();
	}

	private void serve(String... names) throws Exception {
		for (String name : names) {
			Files.writeString(served.resolve(name), "served " + name);
		}
	}

	private Set<String> files(String folder) throws Exception {
		try (var list = Files.list(env.root.resolve(folder))) {
			return list.map(p -> p.getFileName().toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void downloadsTheDaysPairsSkipsWhatIsThereAndZipsLeftovers() throws Exception {
		serve("CFMASTER20240304.H", "CFMASTER20240304.D", "SKCBPTCC20240305.H", "SKCBPTCC20240305.D",
				// wrong date for ATMASTER (it carries the day before's), a name nobody expects, no .D for ACCBR
				"ATMASTER20240305.H", "ATMASTER20240305.D", "OTHER20240304.H", "OTHER20240304.D", "ACCBR20240304.H",
				// already transferred today / already downloaded
				"FSCST20240304.H", "FSCST20240304.D", "LNLOAN20240304.H", "LNLOAN20240304.D");
		Path downloaded = env.root.resolve("downloaded");
		// A pair counts as already transferred on DAY when transfered/DAY holds its .H and its
		// .D.zip.
		Path transfered = Files.createDirectories(env.root.resolve("transfered").resolve(DAY));
		Files.writeString(transfered.resolve("FSCST20240304.H"), "old");
		Files.writeString(transfered.resolve("FSCST20240304.D.zip"), "old");
		// An existing .D keeps its local content, but its .H is still fetched.
		Files.writeString(downloaded.resolve("LNLOAN20240304.D"), "local");
		// leftovers of an earlier day
		Files.writeString(downloaded.resolve("ATMASTER20240303.H"), "left");
		Files.writeString(downloaded.resolve("ATMASTER20240303.D"), "left");
		// listed, but the server refuses to send it (a folder): neither it nor its .H is kept
		Files.createDirectory(served.resolve("SAMASTER20240304.D"));
		serve("SAMASTER20240304.H");

		Run run = BatchTestSupport.run(FTPDownload.class, DAY);
		assertEquals(0, run.exit, run.toString());
		assertEquals(new TreeSet<>(List.of("CFMASTER20240304.D", "CFMASTER20240304.H", "LNLOAN20240304.D",
				"LNLOAN20240304.H", "SKCBPTCC20240305.D", "SKCBPTCC20240305.H")), files("downloaded"));
		assertEquals("served CFMASTER20240304.D", Files.readString(downloaded.resolve("CFMASTER20240304.D")));
		assertEquals("local", Files.readString(downloaded.resolve("LNLOAN20240304.D")));
		// Leftovers of earlier days go into a zip named after the day before, under notTransfered.
		assertEquals(Set.of("ATMASTER20240303.H", "ATMASTER20240303.D"), zipped("20240304.zip"));

		// A prefix fetches again what was transferred, and leaves the download folder as it is.
		Files.writeString(downloaded.resolve("ATMASTER20240302.H"), "left");
		// With a name prefix, only the matching pair is fetched, and that happens even though it
		// was already transferred.
		run = BatchTestSupport.run(FTPDownload.class, DAY, "FSCST");
		assertEquals(0, run.exit, run.toString());
		assertEquals(new TreeSet<>(List.of("ATMASTER20240302.H", "CFMASTER20240304.D", "CFMASTER20240304.H",
				"FSCST20240304.D", "FSCST20240304.H", "LNLOAN20240304.D", "LNLOAN20240304.H", "SKCBPTCC20240305.D",
				"SKCBPTCC20240305.H")), files("downloaded"));

		// A second plain run of the day archives its leftovers beside the first archive.
		assertEquals(0, BatchTestSupport.run(FTPDownload.class, DAY).exit);
		assertEquals(Set.of("ATMASTER20240303.H", "ATMASTER20240303.D"), zipped("20240304.zip"));
		// A second archive on the same day gets a _1 suffix, so the first one is left as it was.
		assertEquals(Set.of("ATMASTER20240302.H"), zipped("20240304_1.zip"));
	}

	private Set<String> zipped(String name) throws Exception {
		try (ZipFile zip = new ZipFile(env.root.resolve("notTransfered/20240304").resolve(name).toFile())) {
			return zip.stream().map(e -> e.getName()).collect(Collectors.toCollection(TreeSet::new));
		}
	}
}
