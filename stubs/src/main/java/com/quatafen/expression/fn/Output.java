// Stand-in for the missing calculation engine: output(x,...), writes the values to the console and gives the last one.
package com.quatafen.expression.fn;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.util.Variant;

public class Output extends Function {
	public Object calculate(Context ctx) {
		Object last = null;
		StringBuilder sb = new StringBuilder();
		for (Object obj : calcParams(ctx)) {
			if (sb.length() > 0) {
				sb.append('\t');
			}
			sb.append(obj == null ? "" : Variant.toString(obj));
			last = obj;
		}
		System.out.println(sb);
		return last;
	}
}
