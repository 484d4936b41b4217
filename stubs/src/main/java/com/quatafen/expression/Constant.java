// Stand-in for the missing calculation engine: a literal value node.
package com.quatafen.expression;

import com.quatafen.dm.Context;

public class Constant extends Node {
	protected Object value;

	public Constant(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object calculate(Context ctx) {
		return value;
	}

	public String toString() {
		if (value instanceof String) {
			return "\"" + value + "\"";
		}
		return String.valueOf(value);
	}
}
