// Stand-in for the missing calculation engine: T{f1:n1,...}, the named fields of an attached
// table; read only by the column readers, not calculated here.
package com.quatafen.expression;

import com.quatafen.dm.Context;

public class Moves extends Function {
	public Object calculate(Context ctx) {
		throw unsupported();
	}

	public String toString() {
		return left + "{" + (strParam == null ? "" : strParam) + "}";
	}
}
