// Stand-in for the missing calculation engine: a reference to a context parameter.
package com.quatafen.expression;

import com.quatafen.dm.Context;
import com.quatafen.dm.Param;

public class VarParam extends Node {
	private Param param;

	public VarParam(Param param) {
		this.param = param;
	}

	public Param getParam() {
		return param;
	}

	public Object calculate(Context ctx) {
		return param.getValue();
	}

	public Object assign(Object value, Context ctx) {
		param.setValue(value);
		return value;
	}

	public String toString() {
		return param.getName();
	}
}
