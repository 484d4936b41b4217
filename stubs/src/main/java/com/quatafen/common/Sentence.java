// Stand-in for the missing calculation engine: scanning helpers for expression text (quotes, brackets, replacing).
package com.quatafen.common;

public class Sentence {
	/** replace flag: compare ignoring case. */
	public static final int IGNORE_CASE = 1;
	/** replace flag: leave text inside quotes unchanged. */
	public static final int IGNORE_QUOTE = 2;

	/**
	 * Index of the quote that closes the one at start (same quote character, backslash escapes skipped), or -1.
	 */
	public static int scanQuotation(String str, int start) {
		if (str == null || start < 0 || start >= str.length()) {
			return -1;
		}
		char q = str.charAt(start);
		int len = str.length();
		for (int i = start + 1; i < len; i++) {
			char c = str.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == q) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the bracket that closes the (, [ or { at start, skipping quoted text and nested brackets, or -1. */
	public static int scanBracket(String str, int start) {
		if (str == null || start < 0 || start >= str.length()) {
			return -1;
		}
		char open = str.charAt(start);
		char close;
		if (open == '(') {
			close = ')';
		} else if (open == '[') {
			close = ']';
		} else if (open == '{') {
			close = '}';
		} else {
			return -1;
		}
		int depth = 0;
		int len = str.length();
		for (int i = start; i < len; i++) {
			char c = str.charAt(i);
			if (c == '"' || c == '\'') {
				int q = scanQuotation(str, i);
				if (q < 0) {
					return -1;
				}
				i = q;
			} else if (c == open) {
				depth++;
			} else if (c == close) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Replaces every occurrence of oldStr by newStr; flags are IGNORE_CASE and IGNORE_QUOTE, 0 for none. */
	public static String replace(String src, String oldStr, String newStr, int flags) {
		if (src == null || oldStr == null || oldStr.length() == 0) {
			return src;
		}
		if (newStr == null) {
			newStr = "";
		}
		boolean ignoreCase = (flags & IGNORE_CASE) != 0;
		boolean ignoreQuote = (flags & IGNORE_QUOTE) != 0;
		int len = src.length();
		int olen = oldStr.length();
		StringBuilder sb = new StringBuilder(len);
		for (int i = 0; i < len;) {
			char c = src.charAt(i);
			if (ignoreQuote && (c == '"' || c == '\'')) {
				int q = scanQuotation(src, i);
				if (q < 0) {
					sb.append(src.substring(i));
					break;
				}
				sb.append(src, i, q + 1);
				i = q + 1;
			} else if (src.regionMatches(ignoreCase, i, oldStr, 0, olen)) {
				sb.append(newStr);
				i += olen;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
