// Stand-in for the missing calculation engine: a <= b.
package com.quatafen.expression.operator;

import com.quatafen.expression.Relation;

public class NotGreater extends Relation {
	public int getRelation() {
		return LESS_EQUAL;
	}
}
