// Stand-in for the missing calculation engine: a != b.
package com.quatafen.expression.operator;

import com.quatafen.expression.Relation;

public class NotEquals extends Relation {
	public int getRelation() {
		return NOT_EQUAL;
	}
}
