// Stand-in for the missing calculation engine: [a,b,...], a sequence of the item values.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public class ValueList extends Function {
	public Object calculate(Context ctx) {
		Sequence seq = new Sequence();
		if (param == null) {
			return seq;
		}
		if (param.isLeaf()) {
			seq.add(param.getLeafExpression().calculate(ctx));
		} else if (param.getType() == IParam.Comma) {
			for (int i = 0, n = param.getSubSize(); i < n; ++i) {
				IParam sub = param.getSub(i);
				if (sub == null) {
					seq.add(null);
				} else if (sub.isLeaf()) {
					seq.add(sub.getLeafExpression().calculate(ctx));
				} else {
					throw new RQException("[]: invalid item " + sub);
				}
			}
		} else {
			throw new RQException("[" + param + "] is not supported by the stand-in engine");
		}
		return seq;
	}

	public String toString() {
		return "[" + (strParam == null ? "" : strParam) + "]";
	}
}
