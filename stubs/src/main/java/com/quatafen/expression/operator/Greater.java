// Stand-in for the missing calculation engine: a > b.
package com.quatafen.expression.operator;

import com.quatafen.expression.Relation;

public class Greater extends Relation {
	public int getRelation() {
		return GREATER;
	}
}
