// Stand-in for the missing calculation engine: s.split(d), the parts of the string split at d (at every character without d).
package com.quatafen.expression.mfn.string;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.StringFunction;

public class Split extends StringFunction {
	public Object calculate(Context ctx) {
		Object d = param == null ? null : calcLeaf(ctx);
		Sequence result = new Sequence();
		if (d == null || d.toString().length() == 0) {
			for (int i = 0; i < srcStr.length(); ++i) {
				result.add(String.valueOf(srcStr.charAt(i)));
			}
			return result;
		}
		String sep = d.toString();
		int start = 0;
		while (true) {
			int i = srcStr.indexOf(sep, start);
			if (i < 0) {
				result.add(srcStr.substring(start));
				return result;
			}
			result.add(srcStr.substring(start, i));
			start = i + sep.length();
		}
	}
}
