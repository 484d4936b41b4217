// Stand-in for the missing calculation engine: eval(s,args...), the value of the expression text s; ?1, ?2 ... stand for the arguments.
package com.quatafen.expression.fn;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;

public class Eval extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length == 0 || !(v[0] instanceof String)) {
			throw new RQException(name() + ": an expression text is expected");
		}
		Sequence args = null;
		if (v.length > 1) {
			args = new Sequence(v.length - 1);
			for (int i = 1; i < v.length; ++i) {
				args.add(v[i]);
			}
		}
		return calc((String) v[0], args, cs, ctx);
	}

	/**
	 * Calculates the expression text; ?, ?1, ?2 ... in it stand for the members of args.
	 */
	public static Object calc(String expStr, Sequence args, ICellSet cs, Context ctx) {
		if (args != null && expStr.indexOf('?') != -1) {
			StringBuilder sb = new StringBuilder();
			int next = 1;
			for (int i = 0, n = expStr.length(); i < n; ++i) {
				char c = expStr.charAt(i);
				if (c == '"') {
					int end = expStr.indexOf('"', i + 1);
					if (end < 0) {
						end = n - 1;
					}
					sb.append(expStr, i, end + 1);
					i = end;
				} else if (c == '?') {
					int j = i + 1;
					while (j < n && Character.isDigit(expStr.charAt(j))) {
						j++;
					}
					int k = j > i + 1 ? Integer.parseInt(expStr.substring(i + 1, j)) : next++;
					String name = "_eval_arg_" + k;
					ctx.setParamValue(name, k <= args.length() ? args.get(k) : null);
					sb.append(name);
					i = j - 1;
				} else {
					sb.append(c);
				}
			}
			expStr = sb.toString();
		}
		return new Expression(cs, ctx, expStr).calculate(ctx);
	}
}
