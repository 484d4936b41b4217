// Stand-in for the missing calculation engine: avg(x,...), the average of the non-null numbers
// (members of sequences included); as an aggregate the partial result of a group is its sum and
// count, divided at the finish; the program's groups gather the sums with the count kept apart in
// a count array (field countFieldName) and divide them themselves.
package com.quatafen.expression.fn.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Gather;
import com.quatafen.util.Variant;

public class Average extends Gather {
	private String countFieldName;

	public void setCountFieldName(String name) {
		this.countFieldName = name;
	}

	public Object calculate(Context ctx) {
		Object sum = null;
		int count = 0;
		for (Object obj : calcParams(ctx)) {
			if (obj instanceof Sequence) {
				Sequence seq = (Sequence) obj;
				for (int i = 1, n = seq.length(); i <= n; ++i) {
					Object m = seq.get(i);
					if (m != null) {
						sum = sum == null ? m : Variant.add(sum, m);
						count++;
					}
				}
			} else if (obj != null) {
				sum = sum == null ? obj : Variant.add(sum, obj);
				count++;
			}
		}
		return count == 0 ? null : Variant.divide(sum, count);
	}

	/** The partial result of a group: {sum, count of the non-null values}. */
	protected Object first(Object val) {
		return add(new Object[] {null, 0L}, val);
	}

	protected Object add(Object old, Object val) {
		Object[] sumCount = (Object[]) old;
		if (val != null) {
			sumCount[0] = addSum(sumCount[0], val);
			sumCount[1] = (Long) sumCount[1] + 1;
		}
		return old;
	}

	protected Object regather(Object a, Object b) {
		Object[] x = (Object[]) a, y = (Object[]) b;
		x[0] = addSum(x[0], y[0]);
		x[1] = (Long) x[1] + (Long) y[1];
		return a;
	}

	private static Object addSum(Object old, Object val) {
		if (val == null) {
			return old;
		} else if (old == null) {
			return val;
		}
		return Variant.add(old, val);
	}

	public boolean needFinish() {
		return true;
	}

	/** Divides each {sum, count}; the sums gathered with a count array are left to the caller. */
	public IArray finish(IArray array) {
		for (int i = 1, n = array.size(); i <= n; ++i) {
			if (array.get(i) instanceof Object[]) {
				Object[] sumCount = (Object[]) array.get(i);
				array.set(i, (Long) sumCount[1] == 0 ? null : Variant.divide(sumCount[0], sumCount[1]));
			}
		}
		return array;
	}

	/**
	 * Gathers the sums into result and the numbers of non-null values into count.
	 */
	public IArray gather(IArray result, LongArray count, int[] resultSeqs, Context ctx) {
		IArray values = exp.calculateAll(ctx);
		if (result == null) {
			result = new ObjectArray(Math.max(values.size(), 8));
		}
		for (int i = 1, n = values.size(); i <= n; ++i) {
			int pos = resultSeqs[i];
			Object v = values.get(i);
			long c = v == null ? 0 : 1;
			if (pos > result.size()) {
				while (result.size() < pos - 1) {
					result.pushNull();
				}
				result.push(v);
			} else {
				result.set(pos, addSum(result.get(pos), v));
			}
			if (pos > count.size()) {
				while (count.size() < pos - 1) {
					count.push(0L);
				}
				count.push(c);
			} else {
				count.set(pos, count.getLong(pos) + c);
			}
		}
		return result;
	}

	/** Partial sums are added up; the counts are added up by the caller. */
	public Expression getRegatherExpression(int q) {
		return new Expression("sum(#" + q + ")");
	}
}
