package com.evtavik.bonus.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.mozilla.universalchardet.UniversalDetector;

public class FileUtil {
	Logger logger = Logger.getLogger(FileUtil.class);
	// The bank's files come as UTF-8 or Big5/MS950; a file the detector cannot tell (pure ASCII) is read as MS950.
	public static final String DEFAULT_CHARSET = "MS950";

	public String detectCharset(String path) throws IOException {
		String charset = UniversalDetector.detectCharset(new File(path));
		// The detector gives null when it cannot decide, and pure ASCII reads the same in MS950,
		// so both fall back to it.
		return charset == null || "US-ASCII".equals(charset) ? DEFAULT_CHARSET : charset;
	}

	/**
	 * Reads a whole UTF-8 text file; a file that cannot be read gives "" and is logged.
	 */
	public String getFileToString(String path) {
		try {
			return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		} catch (IOException e) {
			logger.error(e);
			return "";
		}
	}

	/**
	 * The text after the last dot: "H" for "ATMASTER20240305.H".
	 */
	public String getExtension(String name) {
		// A name without a dot gives "".
		return FilenameUtils.getExtension(name);
	}
}
