// Stand-in for the missing calculation engine: x(i), the members of a sequence at the given
// position(s).
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

public class ElementRef extends Function {
	/**
	 * The expression of the position.
	 */
	public Expression getExp() {
		if (param == null || !param.isLeaf()) {
			throw new RQException("(): one position is expected");
		}
		return param.getLeafExpression();
	}

	private Sequence getSequence(Context ctx) {
		Object obj = left.calculate(ctx);
		if (obj instanceof Sequence) {
			return (Sequence) obj;
		}
		throw new RQException("(): " + left + " is not a sequence");
	}

	public Object calculate(Context ctx) {
		Sequence seq = getSequence(ctx);
		Object pos = getExp().calculate(ctx);
		if (pos instanceof Number) {
			return seq.get(((Number) pos).intValue());
		} else if (pos instanceof Sequence) {
			Sequence p = (Sequence) pos;
			Sequence result = new Sequence(p.length());
			for (int i = 1, n = p.length(); i <= n; ++i) {
				result.add(seq.get(((Number) p.get(i)).intValue()));
			}
			return result;
		}
		throw new RQException("(): the position must be an integer or a sequence of integers");
	}

	public Object assign(Object value, Context ctx) {
		Sequence seq = getSequence(ctx);
		Object pos = getExp().calculate(ctx);
		if (pos instanceof Number) {
			seq.set(((Number) pos).intValue(), value);
			return value;
		}
		throw new RQException("(): the position must be an integer");
	}

	public String toString() {
		return left + "(" + (strParam == null ? "" : strParam) + ")";
	}
}
