/*
 * Tests TransferBase on a header (.H) and data (.D) file pair in a temporary directory: its header
 * checks and the charset it reads the data in. load writes both files in the given charset and
 * asserts that Load succeeds; each test closes the data iterator afterwards.
 */
package com.evtavik.bonus.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferBaseTest {
	@TempDir
	Path dir;

	private TransferBase load(String name, String header, List<String> data, String charset) throws Exception {
		Path h = dir.resolve(name + ".H");
		Path d = dir.resolve(name + ".D");
		Files.write(h, List.of(header), Charset.forName(charset));
		Files.write(d, data, Charset.forName(charset));
		TransferBase tb = new TransferBase();
		assertTrue(tb.Load(h, d));
		return tb;
	}

	@Test
	void checkComparesHeaderLengthAndTrailingCount() throws Exception {
		List<String> data = List.of("A123456789 1", "B123456789 2");
		// The header is 24 characters: the name, a yyyyMMdd date and the 8-digit count 00000002,
		// which matches the two data lines.
		TransferBase tb = load("ATMASTER20240305", "ATMASTER2024030500000002", data, "UTF-8");
		assertEquals(2, tb.DataSize);
		// Check gives 0 when length and count match, and 1 when the expected length is 25 but the
		// header has 24.
		assertEquals(0, tb.Check(24, 8));
		assertEquals(1, tb.Check(25, 8));
		tb.closeDataIterator();

		TransferBase wrongCount = load("ATMASTER20240306", "ATMASTER2024030600000003", data, "UTF-8");
		// A header count of 3 against 2 data lines gives 3.
		assertEquals(3, wrongCount.Check(24, 8));
		wrongCount.closeDataIterator();
	}

	@Test
	void fixedCharsetFilesAreReadInTheirCharset() throws Exception {
		String line = "A123456789王小明台北市";
		TransferBase cf = load("CFMASTER20240305", "CFMASTER2024030500000001", List.of(line), "MS950");
		// CFMASTER data is read as MS950 and LNAPPLY as BIG5, so the Chinese line comes back
		// intact.
		assertEquals("MS950", cf.charsetNameD);
		assertEquals(1, cf.DataSize);
		assertEquals(line, cf.DataIterator.nextLine());
		cf.closeDataIterator();

		TransferBase ln = load("LNAPPLY20240305", "LNAPPLY2024030500000001", List.of(line), "BIG5");
		assertEquals("BIG5", ln.charsetNameD);
		assertEquals(line, ln.DataIterator.nextLine());
		ln.closeDataIterator();
	}
}
