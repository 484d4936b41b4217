// Stand-in for the missing calculation engine: a @+ b, member-wise addition.
package com.quatafen.expression.operator;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Operator;
import com.quatafen.util.Variant;

public class MemAdd extends Operator {
	public MemAdd() {
		priority = PRI_ADD;
	}

	public Object calculate(Context ctx) {
		return MemAdd.memberwise(left.calculate(ctx), right.calculate(ctx), '+');
	}

	/**
	 * Applies the arithmetic operator to the members at the same position; a single value is
	 * used with every member.
	 */
	public static Sequence memberwise(Object a, Object b, char op) {
		if (!(a instanceof Sequence) && !(b instanceof Sequence)) {
			throw new RQException("\"@" + op + "\": sequences are expected");
		}
		Sequence sa = a instanceof Sequence ? (Sequence) a : null;
		Sequence sb = b instanceof Sequence ? (Sequence) b : null;
		int len = sa != null ? sa.length() : sb.length();
		if (sa != null && sb != null && sb.length() != len) {
			throw new RQException("\"@" + op + "\": the sequences differ in length");
		}
		Sequence result = new Sequence(len);
		for (int i = 1; i <= len; ++i) {
			Object x = sa != null ? sa.get(i) : a;
			Object y = sb != null ? sb.get(i) : b;
			switch (op) {
			case '+': result.add(Variant.add(x, y)); break;
			case '-': result.add(Variant.subtract(x, y)); break;
			case '*': result.add(Variant.multiply(x, y)); break;
			case '/': result.add(Variant.divide(x, y)); break;
			case '%': result.add(Mod.mod(x, y)); break;
			default: result.add(Diff.diff(x, y)); break;
			}
		}
		return result;
	}
}
