package com.evtavik.bonus.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * Decodes Base64 text, as the settings keep user names and passwords; null stays null.
	 */
	public static String base64DeCode(String value) {
		if (value == null) {
			return null;
		}
		// trim drops spaces and line ends around the settings value before decoding.
		return new String(Base64.getDecoder().decode(value.trim()), StandardCharsets.UTF_8);
	}

	/**
	 * Full-width characters U+FF01 to U+FF5E become their ASCII forms and the ideographic space
	 * U+3000 an ASCII space.
	 */
	public static String sbc2dbcCase(String value) {
		if (value == null) {
			return null;
		}
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\u3000') {
				chars[i] = ' ';
			} else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
				// The two blocks sit 0xFEE0 apart: full-width A, U+FF21, minus 0xFEE0 is U+0041,
				// ASCII A.
				chars[i] = (char) (chars[i] - 0xFEE0);
			}
		}
		return new String(chars);
	}
}
