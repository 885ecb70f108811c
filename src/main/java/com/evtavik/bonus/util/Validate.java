package com.evtavik.bonus.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Validate {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");
	private static final Pattern PERSON_ID = Pattern.compile("^[A-Z]\\d{9}$");
	private static final Pattern COMPANY_ID = Pattern.compile("^\\d{8}$");
	// The two-digit value of each ID letter A to Z.
	private static final int[] LETTER_CODE = {10, 11, 12, 13, 14, 15, 16, 17, 34, 18, 19, 20, 21,
			22, 35, 23, 24, 25, 26, 27, 28, 29, 32, 30, 31, 33};

	/**
	 * Strict: the value must have the pattern's length and name a real day ("20240230" is none).
	 */
	public static boolean isDate(String value, String pattern) {
		// The length check is needed because parse(String) stops without error at trailing text,
		// so "20240305x" would otherwise pass.
		if (value == null || value.length() != pattern.length()) {
			return false;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setLenient(false);
		try {
			sdf.parse(value);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	public static boolean isEmail(String value) {
		return value != null && EMAIL.matcher(value).matches();
	}

	/**
	 * Digits with an optional leading minus.
	 */
	public static boolean isInteger(String value) {
		return value != null && INTEGER.matcher(value).matches();
	}

	/**
	 * A personal ID (a letter and nine digits whose check digit fits) or an eight-digit company
	 * number.
	 */
	public static boolean isID(String value) {
		if (value == null) {
			return false;
		}
		if (COMPANY_ID.matcher(value).matches()) {
			return true;
		}
		if (!PERSON_ID.matcher(value).matches()) {
			return false;
		}
		int code = LETTER_CODE[value.charAt(0) - 'A'];
		// The letter's tens digit weighs 1 and its units digit 9. For A123456789: A is 10, giving
		// 1 + 0; digits 1 to 8 weigh 8 down to 1 for 120; the last digit adds 9, making 130, which
		// is valid.
		int sum = code / 10 + (code % 10) * 9;
		for (int i = 1; i < 9; i++) {
			sum += (value.charAt(i) - '0') * (9 - i);
		}
		sum += value.charAt(9) - '0';
		return sum % 10 == 0;
	}
}
