// Stand-in for the missing calculation engine: the relation codes and the base of the
// comparison operators.
package com.quatafen.expression;

import com.quatafen.dm.Context;
import com.quatafen.util.Variant;

public abstract class Relation extends Operator {
	public static final int EQUAL = 1;
	public static final int GREATER = 2;
	public static final int GREATER_EQUAL = 3;
	public static final int LESS = 4;
	public static final int LESS_EQUAL = 5;
	public static final int NOT_EQUAL = 6;
	public static final int AND = 7;
	public static final int OR = 8;

	public Relation() {
		priority = PRI_EQ;
	}

	/**
	 * The relation that holds after the two operands swap sides.
	 */
	public static int getInverseRelation(int relation) {
		switch (relation) {
		case GREATER:
			return LESS;
		case GREATER_EQUAL:
			return LESS_EQUAL;
		case LESS:
			return GREATER;
		case LESS_EQUAL:
			return GREATER_EQUAL;
		default:
			return relation;
		}
	}

	public abstract int getRelation();

	public Object calculate(Context ctx) {
		Object l = left.calculate(ctx);
		Object r = right.calculate(ctx);
		switch (getRelation()) {
		case EQUAL:
			return Variant.isEquals(l, r);
		case NOT_EQUAL:
			return !Variant.isEquals(l, r);
		case GREATER:
			return Variant.compare(l, r, true) > 0;
		case GREATER_EQUAL:
			return Variant.compare(l, r, true) >= 0;
		case LESS:
			return Variant.compare(l, r, true) < 0;
		default:
			return Variant.compare(l, r, true) <= 0;
		}
	}
}
