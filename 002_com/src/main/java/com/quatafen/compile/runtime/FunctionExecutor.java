/*
 * Runtime helpers that evaluate engine functions by building expression text and calculating it
 * against the shared static Context ctx. The calculateFN overloads form "fun@option(param)". The
 * calculateMFN overloads form "null.fun@option(param)", parse it, and then put the real left
 * object into the parsed null constant, so the member function runs on that object. getExpression
 * caches parsed expressions by their text, while the calculate methods build a new Expression on
 * every call.
 */
package com.quatafen.compile.runtime;

import com.quatafen.compile.parser.NodeParser;
import com.quatafen.dm.Context;
import com.quatafen.expression.Constant;
import com.quatafen.expression.Expression;

import java.sql.Timestamp;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FunctionExecutor {
	/**
	 * Keyed by the exact expression text, with no eviction.
	 */
	private static final ConcurrentMap<String, Expression> expCcache = new ConcurrentHashMap<String, Expression>();
	/**
	 * A single public Context shared by every calculation in these methods.
	 */
	public static Context ctx = new Context();

	public static Expression getExpression(String expStr) {
		Expression expression = expCcache.get(expStr);
		if (expression != null) {
			return expression;
		}
		// When two threads miss at the same time, putIfAbsent keeps the first stored instance and
		// the other thread returns it, discarding its own parse.
		expression = new Expression(expStr);
		Expression oldExpression = expCcache.putIfAbsent(expStr, expression);
		if (oldExpression != null) {
			expression = oldExpression;
		}
		return expression;
	}

	public static Object calculateFN(String fun, String option) {
		if (option == null)
			option = "";
		String expStr = String.format("%s@%s()", fun, option);
		Expression exp = new Expression(expStr);
		return exp.calculate(ctx);
	}

	public static Object calculateFN(String fun, String option, String param) {
		if (option == null)
			option = "";
		String expStr = String.format("%s@%s(%s)", fun, option, param);
		Expression exp = new Expression(expStr);
		return exp.calculate(ctx);
	}

	/**
	 * The objs array is rewritten in place, so an array the caller passes in is changed. Timestamp
	 * is tested before Date because a Timestamp is also a Date and must become datetime(...).
	 * separators[i-1] goes between objs[i-1] and objs[i], so the array needs at least
	 * objs.length-1 entries. Example: objs 1 and "a" with {','} gives "1," followed by
	 * toMacroString("a").
	 */
	public static Object calculateFN(String fun, String option, char[] separators, Object... objs) {
		String param = "", expStr = "";
		int s = 0;
		if (objs == null || objs.length == 0) {
			param = "";
		} else {
			int size = objs.length;
			for (int i = 0; i < size; i++) {
				if (objs[i] instanceof String) {
					objs[i] = NodeParser.toMacroString((String) objs[i]);
				} else if (objs[i] instanceof Timestamp) {
					objs[i] = "datetime(\"" + objs[i] + "\")";
				} else if (objs[i] instanceof Date) {
					objs[i] = "date(\"" + objs[i] + "\")";
				}
			}
			StringBuilder sb = new StringBuilder();
			// A null argument is written as the literal text null.
			sb.append(objs[0] != null ? objs[0].toString() : "null");
			for (int i = 1; i < size; i++) {
				sb.append(separators[s++]);
				sb.append(objs[i] != null ? objs[i].toString() : "null");
			}
			param = sb.toString();
		}
		if (option == null)
			option = "";
		expStr = String.format("%s@%s(%s)", fun, option, param);
		// Unlike the other overloads, this one passes ctx to the Expression constructor as well as
		// to calculate.
		Expression exp = new Expression(ctx, expStr);
		return exp.calculate(ctx);
	}

	public static Object calculateMFN(Object left, String fun, String option, String param) {
		if (option == null)
			option = "";
		String expStr = String.format("null.%s@%s(%s)", fun, option, param);
		Expression exp = new Expression(expStr);
		((Constant) exp.getHome().getLeft()).setValue(left);
		return exp.calculate(ctx);
	}

	public static Object calculateMFN(Object left, String fun, String option) {
		if (option == null)
			option = "";
		String expStr = String.format("null.%s@%s()", fun, option);
		Expression exp = new Expression(expStr);
		((Constant) exp.getHome().getLeft()).setValue(left);
		return exp.calculate(ctx);
	}

	/**
	 * Form with no option and no parameters: "null.fun()".
	 */
	public static Object calculateMFN(Object left, String fun) {
		String expStr = String.format("null.%s()", fun);
		Expression exp = new Expression(expStr);
		((Constant) exp.getHome().getLeft()).setValue(left);
		return exp.calculate(ctx);
	}
	
	/**
	 * Same argument formatting as the matching calculateFN.
	 */
	public static Object calculateMFN(Object left, String fun, String option, char[] separators, Object... objs) {
		String param = "", expStr = "";
		int s = 0;
		if (objs == null || objs.length == 0) {
			param = "";
		} else {
			int size = objs.length;
			for (int i = 0; i < size; i++) {
				if (objs[i] instanceof String) {
					objs[i] = NodeParser.toMacroString((String) objs[i]);
				} else if (objs[i] instanceof Timestamp) {
					objs[i] = "datetime(\"" + objs[i] + "\")";
				} else if (objs[i] instanceof Date) {
					objs[i] = "date(\"" + objs[i] + "\")";
				}
			}
			StringBuilder sb = new StringBuilder();
			// Unlike calculateFN, a null argument is written as empty text, so it leaves an empty
			// slot between separators.
			sb.append(objs[0] != null ? objs[0].toString() : "");
			for (int i = 1; i < size; i++) {
				sb.append(separators[s++]);
				sb.append(objs[i] != null ? objs[i].toString() : "");
			}
			param = sb.toString();
		}
		if (option == null)
			option = "";
		expStr = String.format("null.%s@%s(%s)", fun, option, param);
		Expression exp = new Expression(expStr);
		((Constant) exp.getHome().getLeft()).setValue(left);
		return exp.calculate(ctx);
	}
}
