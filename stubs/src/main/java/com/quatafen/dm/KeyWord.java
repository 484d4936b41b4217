// Stand-in for the missing calculation engine: the reserved identifiers and symbol characters of
// the script language (~ current member, ~~ iteration value, # current position, #n field n,
// #A1 position in cell A1's loop, ~n member n, ? and ?n arguments).
package com.quatafen.dm;

public class KeyWord {
	private static final String SYMBOLS = "+-*/%=&|!<>,;()[]{}:.\\'\"^`@$";

	/** Whitespace and operator characters end an identifier. */
	public static boolean isSymbol(char c) {
		return Character.isWhitespace(c) || SYMBOLS.indexOf(c) != -1;
	}

	private static boolean isDigits(String s, int from) {
		if (s.length() <= from) return false;
		for (int i = from; i < s.length(); ++i) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	public static boolean isCurrentElement(String id) {
		return "~".equals(id);
	}

	public static boolean isIterateParam(String id) {
		return "~~".equals(id);
	}

	public static boolean isCurrentSeq(String id) {
		return "#".equals(id);
	}

	public static boolean isFieldId(String id) {
		return id != null && id.startsWith("#") && isDigits(id, 1);
	}

	/** # followed by a cell name such as A1. */
	public static boolean isCurrentCellSeq(String id) {
		if (id == null || id.length() < 3 || id.charAt(0) != '#') return false;
		int i = 1;
		while (i < id.length() && Character.isLetter(id.charAt(i))) i++;
		return i > 1 && isDigits(id, i);
	}

	public static boolean isElementId(String id) {
		return id != null && id.startsWith("~") && isDigits(id, 1);
	}

	public static boolean isArg(String id) {
		return id != null && id.startsWith("?") && (id.length() == 1 || isDigits(id, 1));
	}
}
