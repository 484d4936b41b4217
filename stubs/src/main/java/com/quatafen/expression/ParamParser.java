// Stand-in for the missing calculation engine: splits a parameter text at ';', then ',', then
// ':' (outside brackets and quotes) into an IParam tree whose leaves are expressions.
package com.quatafen.expression;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.cellset.ICellSet;
import com.quatafen.dm.Context;

public final class ParamParser {
	private static final char[] SEPARATORS = {IParam.Semicolon, IParam.Comma, IParam.Colon};

	private ParamParser() {
	}

	/**
	 * Null for an empty text.
	 */
	public static IParam parse(String str, ICellSet cs, Context ctx) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		return parse(str, cs, ctx, 0);
	}

	public static IParam newLeafParam(String str, ICellSet cs, Context ctx) {
		return new IParam(new Expression(cs, ctx, str));
	}

	private static IParam parse(String str, ICellSet cs, Context ctx, int level) {
		if (str.trim().length() == 0) {
			return null;
		}
		if (level == SEPARATORS.length) {
			return newLeafParam(str.trim(), cs, ctx);
		}
		char sep = SEPARATORS[level];
		List<String> items = split(str, sep);
		if (items.size() == 1) {
			return parse(str, cs, ctx, level + 1);
		}
		IParam param = new IParam(sep);
		for (String item : items) {
			param.addSub(parse(item, cs, ctx, level + 1));
		}
		return param;
	}

	/**
	 * Splits at the separator where it stands outside brackets and quotes.
	 */
	static List<String> split(String str, char sep) {
		List<String> list = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		int n = str.length();
		for (int i = 0; i < n; ++i) {
			char c = str.charAt(i);
			if (c == '"' || c == '\'') {
				int end = ExpressionParser.skipQuoted(str, i);
				if (end < 0) {
					break;
				}
				i = end;
			} else if (c == '(' || c == '[' || c == '{') {
				depth++;
			} else if (c == ')' || c == ']' || c == '}') {
				depth--;
			} else if (c == sep && depth == 0) {
				list.add(str.substring(start, i));
				start = i + 1;
			}
		}
		list.add(str.substring(start));
		return list;
	}
}
