/*
 * STAND-IN for Microsoft SQL Server (not part of the product): rewrites the T-SQL forms that H2
 * rejects into forms with the same meaning: CONVERT with a style, "< =" with a blank, and a derived
 * table that refers to a column of the outer query.
 */
package sqlserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TSql {
	private static final Pattern LESS_EQUAL = Pattern.compile("<\\s+=");
	private static final Pattern CONVERT = Pattern.compile("(?i)\\bCONVERT\\s*\\(");
	private static final Pattern VARCHAR_LENGTH = Pattern.compile("(?i)N?VARCHAR\\s*\\(\\s*(\\d+)\\s*\\)");
	private static final Pattern DERIVED_COUNT = Pattern.compile("(?i)SELECT\\s+COUNT\\(\\*\\)\\s+FROM\\s*\\(\\s*SELECT\\s");
	private static final Pattern ALIAS_WHERE = Pattern.compile("(?i)^\\s*(\\w+)\\s+WHERE\\s");
	private static final Pattern SELECT_ITEM = Pattern.compile("(?is)^(.*?)\\s*\\bAS\\s+(\\w+)\\s*$");

	private TSql() {
	}

	public static String translate(String sql) {
		if (sql == null) {
			return null;
		}
		String out = LESS_EQUAL.matcher(sql).replaceAll("<=");
		out = convertStyles(out);
		out = derivedCounts(out);
		return out;
	}

	/** CONVERT(varchar[(n)], x, 112) and CONVERT(varchar(n), x, 23): H2's CONVERT has no style. */
	static String convertStyles(String sql) {
		StringBuilder out = new StringBuilder();
		int from = 0;
		Matcher m = CONVERT.matcher(sql);
		while (m.find(from)) {
			int open = m.end() - 1;
			int close = closing(sql, open);
			List<String> args = splitTopLevel(sql.substring(open + 1, close));
			out.append(sql, from, m.start());
			if (args.size() == 3 && args.get(2).trim().equals("112")) {
				String expr = convertStyles(args.get(1).trim());
				String text = "REPLACE(LEFT(CAST(" + expr + " AS VARCHAR), 10), '-', '')";
				Matcher len = VARCHAR_LENGTH.matcher(args.get(0));
				if (len.find() && Integer.parseInt(len.group(1)) < 8) {
					text = "LEFT(" + text + ", " + len.group(1) + ")";
				}
				out.append(text);
			} else if (args.size() == 3) {
				out.append("CONVERT(").append(args.get(0).trim()).append(", ")
						.append(convertStyles(args.get(1).trim())).append(")");
			} else {
				out.append(m.group()).append(convertStyles(sql.substring(open + 1, close))).append(")");
			}
			from = close + 1;
		}
		out.append(sql.substring(from));
		return out.toString();
	}

	/**
	 * (SELECT COUNT(*) FROM (SELECT aggregates AS A ... FROM T WHERE ... c.ID ...) x WHERE cond on A):
	 * H2 cannot see the outer c.ID inside a derived table. Same meaning: (SELECT 1 FROM T WHERE ...
	 * HAVING cond on the aggregates), since aggregates without GROUP BY always give one row.
	 */
	static String derivedCounts(String sql) {
		Matcher m = DERIVED_COUNT.matcher(sql);
		int from = 0;
		StringBuilder out = new StringBuilder();
		while (m.find(from)) {
			int outerOpen = sql.lastIndexOf('(', m.start());
			int innerOpen = sql.indexOf('(', m.start() + "SELECT COUNT(*)".length());
			int innerClose = closing(sql, innerOpen);
			int outerClose = outerOpen < 0 ? -1 : closing(sql, outerOpen);
			Matcher alias = ALIAS_WHERE.matcher(sql.substring(innerClose + 1));
			if (outerClose < innerClose || !alias.find()) {
				out.append(sql, from, m.end());
				from = m.end();
				continue;
			}
			String inner = sql.substring(innerOpen + 1, innerClose).trim().substring("SELECT".length());
			int fromAt = topLevelKeyword(inner, "FROM");
			Map<String, String> items = new LinkedHashMap<>();
			for (String item : splitTopLevel(inner.substring(0, fromAt))) {
				Matcher named = SELECT_ITEM.matcher(item.trim());
				if (named.find()) {
					items.put(named.group(2).toUpperCase(Locale.ROOT), named.group(1));
				}
			}
			String condition = sql.substring(innerClose + 1 + alias.end(), outerClose);
			for (Map.Entry<String, String> item : items.entrySet()) {
				condition = Pattern.compile("(?i)\\b" + item.getKey() + "\\b").matcher(condition)
						.replaceAll(Matcher.quoteReplacement("(" + item.getValue() + ")"));
			}
			out.append(sql, from, m.start());
			out.append("SELECT 1 ").append(derivedCounts(inner.substring(fromAt))).append(" HAVING ").append(condition);
			from = outerClose;
		}
		out.append(sql.substring(from));
		return out.toString();
	}

	private static int topLevelKeyword(String text, String keyword) {
		int[] level = levels(text, 0);
		for (int i = 0; i < text.length(); i++) {
			if (level[i] == 0 && text.regionMatches(true, i, keyword, 0, keyword.length())
					&& (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
					&& (i + keyword.length() == text.length() || !Character.isLetterOrDigit(text.charAt(i + keyword.length())))) {
				return i;
			}
		}
		return -1;
	}

	/** The index of the parenthesis that closes the one at open. */
	private static int closing(String text, int open) {
		int[] level = levels(text, open);
		for (int i = open + 1; i < text.length(); i++) {
			if (level[i] == 0 && text.charAt(i) == ')') {
				return i;
			}
		}
		throw new IllegalArgumentException("unbalanced parentheses: " + text);
	}

	private static List<String> splitTopLevel(String text) {
		List<String> parts = new ArrayList<>();
		int[] level = levels(text, 0);
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (level[i] == 0 && text.charAt(i) == ',') {
				parts.add(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(text.substring(start));
		return parts;
	}

	/**
	 * The parenthesis depth of each character from start on, counted from 0 there (a parenthesis
	 * stands at the depth outside it); -1 for the characters of a quoted string.
	 */
	private static int[] levels(String text, int start) {
		int[] level = new int[text.length()];
		int depth = 0;
		boolean quoted = false;
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
			}
			if (!quoted && c == ')') {
				depth--;
			}
			level[i] = quoted || c == '\'' ? -1 : depth;
			if (!quoted && c == '(') {
				depth++;
			}
		}
		return level;
	}
}
