// Stand-in for the missing calculation engine: a command cell (if, else, else if, for, next,
// break, func, return, goto) and its expression text.
package com.quatafen.cellset.datamodel;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.cellset.ICellSet;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;

public class Command {
	public static final byte IF = 1;
	public static final byte ELSE = 2;
	public static final byte ELSEIF = 3;
	public static final byte FOR = 4;
	public static final byte NEXT = 5;
	public static final byte BREAK = 6;
	public static final byte FUNC = 8;
	public static final byte RETURN = 9;
	public static final byte GOTO = 17;

	private static final String[] KEYWORDS = {"else if", "if", "else", "for", "next", "break", "func", "return", "goto"};
	private static final byte[] TYPES = {ELSEIF, IF, ELSE, FOR, NEXT, BREAK, FUNC, RETURN, GOTO};

	private byte type;
	private String expStr;
	private String location;

	private Command(byte type, String expStr, String location) {
		this.type = type;
		this.expStr = expStr;
		this.location = location;
	}

	/**
	 * The command written in the cell text, null if the text is not a command.
	 */
	public static Command parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		for (int i = 0; i < KEYWORDS.length; ++i) {
			String kw = KEYWORDS[i];
			if (s.equals(kw) || (s.startsWith(kw) && !isNamePart(s.charAt(kw.length())))) {
				String rest = s.substring(kw.length()).trim();
				byte type = TYPES[i];
				if (type == NEXT || type == GOTO || type == BREAK) {
					return new Command(type, null, rest.length() == 0 ? null : rest);
				}
				return new Command(type, rest.length() == 0 ? null : rest, null);
			}
		}
		return null;
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	public byte getType() {
		return type;
	}

	/** The expression text after the keyword, null if none. */
	public String getExpression() {
		return expStr;
	}

	/** The cell named after next / goto / break, null if none. */
	public String getLocation() {
		return location;
	}

	public Expression getExpression(ICellSet cs, Context ctx) {
		if (expStr == null) {
			return null;
		}
		return new Expression(cs, ctx, expStr);
	}

	/**
	 * The expressions of a for command written as "a;b" (start; condition).
	 */
	public Expression[] getExpressions(ICellSet cs, Context ctx) {
		if (expStr == null) {
			return null;
		}
		List<String> parts = splitSemicolon(expStr);
		Expression[] exps = new Expression[parts.size()];
		for (int i = 0; i < exps.length; ++i) {
			String s = parts.get(i).trim();
			exps[i] = s.length() == 0 ? null : new Expression(cs, ctx, s);
		}
		return exps;
	}

	private static List<String> splitSemicolon(String s) {
		List<String> list = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		boolean quote = false;
		for (int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			if (c == '"') {
				quote = !quote;
			} else if (quote) {
				continue;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == ';' && depth == 0) {
				list.add(s.substring(start, i));
				start = i + 1;
			}
		}
		list.add(s.substring(start));
		return list;
	}
}
