// Stand-in for the missing calculation engine: base of the aggregate functions; a group is
// gathered value by value (first, add) and partial results are combined (regather).
package com.quatafen.expression;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public abstract class Gather extends Function {
	protected Expression exp;

	public void prepare(Context ctx) {
		if (param == null || !param.isLeaf()) {
			throw new RQException(name() + ": one expression is expected");
		}
		exp = param.getLeafExpression();
	}

	/** The partial result of a group after its first value. */
	protected abstract Object first(Object val);

	/** The partial result after one more value. */
	protected abstract Object add(Object old, Object val);

	/** Two partial results combined. */
	protected abstract Object regather(Object a, Object b);

	/** The value of the first member of a group. */
	public Object gather(Context ctx) {
		return first(exp.calculate(ctx));
	}

	/** The value after one more member. */
	public Object gather(Object oldValue, Context ctx) {
		return add(oldValue, exp.calculate(ctx));
	}

	public IArray gather(IArray result, int[] resultSeqs, Context ctx) {
		IArray values = exp.calculateAll(ctx);
		if (result == null) {
			result = new ObjectArray(Math.max(values.size(), 8));
		}
		for (int i = 1, n = values.size(); i <= n; ++i) {
			int pos = resultSeqs[i];
			Object v = values.get(i);
			if (pos > result.size()) {
				while (result.size() < pos - 1) {
					result.pushNull();
				}
				result.push(first(v));
			} else {
				result.set(pos, add(result.get(pos), v));
			}
		}
		return result;
	}

	public void gather2(IArray result, IArray other, int[] seqs, Context ctx) {
		for (int i = 1, n = other.size(); i <= n; ++i) {
			int pos = seqs[i];
			if (pos > result.size()) {
				while (result.size() < pos - 1) {
					result.pushNull();
				}
				result.push(other.get(i));
			} else {
				result.set(pos, regather(result.get(pos), other.get(i)));
			}
		}
	}

	public Expression getRegatherExpression(int q) {
		return new Expression(name() + "(#" + q + ")");
	}
}
