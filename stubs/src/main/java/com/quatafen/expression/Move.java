// Stand-in for the missing calculation engine: f[i] / ~[i], the field or member at the offset i
// from the current member of the innermost loop; f[a:b] / ~[a:b] the sequence of them.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Sequence;

public class Move extends Function {
	private Object valueAt(Sequence seq, int i) {
		if (i < 1 || i > seq.length()) {
			return null;
		}
		Object obj = seq.get(i);
		if (left instanceof CurrentElement) {
			return obj;
		} else if (left instanceof UnknownSymbol) {
			if (!(obj instanceof BaseRecord)) {
				throw new RQException(toString() + ": the member is not a record");
			}
			BaseRecord r = (BaseRecord) obj;
			int f = r.getFieldIndex(((UnknownSymbol) left).getName());
			if (f < 0) {
				throw new RQException("field not found: " + left);
			}
			return r.getNormalFieldValue(f);
		}
		throw new RQException(toString() + " is not supported by the stand-in engine");
	}

	private static int toInt(Object obj, int def) {
		if (obj == null) {
			return def;
		} else if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}
		throw new RQException("[]: the offset must be an integer");
	}

	public Object calculate(Context ctx) {
		if (param == null) {
			throw new RQException("[]: the offset is missing");
		}
		Current current = StackUtil.getTopCurrent(ctx);
		Sequence seq = current.getSequence();
		int cur = current.getCurrentIndex();
		if (param.isLeaf()) {
			int offset = toInt(param.getLeafExpression().calculate(ctx), 0);
			return valueAt(seq, cur + offset);
		}
		if (param.getType() != IParam.Colon || param.getSubSize() != 2) {
			throw new RQException("[" + param + "]: invalid offset");
		}
		IParam startParam = param.getSub(0);
		IParam endParam = param.getSub(1);
		int start = startParam == null ? 1 : cur + toInt(startParam.getLeafExpression().calculate(ctx), 0);
		int end = endParam == null ? seq.length() : cur + toInt(endParam.getLeafExpression().calculate(ctx), 0);
		start = Math.max(start, 1);
		end = Math.min(end, seq.length());
		Sequence result = new Sequence();
		for (int i = start; i <= end; ++i) {
			result.add(valueAt(seq, i));
		}
		return result;
	}

	public String toString() {
		return left + "[" + (strParam == null ? "" : strParam) + "]";
	}
}
