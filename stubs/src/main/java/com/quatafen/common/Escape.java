// Stand-in for the missing calculation engine: adding and removing double quotes and escape characters.
package com.quatafen.common;

public class Escape {
	/** Quotes str with double quotes, escaping quotes, the escape character and control characters with a backslash. */
	public static String addEscAndQuote(String str) {
		return addEscAndQuote(str, true, '\\');
	}

	/**
	 * @param escControl when true, tab, line feed and carriage return are written as escape sequences too
	 */
	public static String addEscAndQuote(String str, boolean escControl) {
		return addEscAndQuote(str, escControl, '\\');
	}

	public static String addEscAndQuote(String str, boolean escControl, char escChar) {
		if (str == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(str.length() + 8);
		sb.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == '"' || c == escChar) {
				sb.append(escChar).append(c);
			} else if (escControl && c == '\t') {
				sb.append(escChar).append('t');
			} else if (escControl && c == '\n') {
				sb.append(escChar).append('n');
			} else if (escControl && c == '\r') {
				sb.append(escChar).append('r');
			} else {
				sb.append(c);
			}
		}
		sb.append('"');
		return sb.toString();
	}

	/** Removes surrounding double or single quotes and the backslash escapes; other text is returned unchanged. */
	public static String removeEscAndQuote(String str) {
		return removeEscAndQuote(str, '\\');
	}

	public static String removeEscAndQuote(String str, char escChar) {
		if (str == null) {
			return null;
		}
		String s = str.trim();
		int len = s.length();
		if (len < 2) {
			return str;
		}
		char q = s.charAt(0);
		if ((q != '"' && q != '\'') || s.charAt(len - 1) != q) {
			return str;
		}
		return removeEscape(s.substring(1, len - 1), escChar);
	}

	public static String removeEscape(String str, char escChar) {
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c == escChar && i + 1 < str.length()) {
				char n = str.charAt(++i);
				switch (n) {
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				default:
					sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
