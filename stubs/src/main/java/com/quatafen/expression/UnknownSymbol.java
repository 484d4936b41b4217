// Stand-in for the missing calculation engine: a bare name, resolved when calculated as a field
// of a current object on the compute stack or else as a context parameter.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;

public class UnknownSymbol extends Node {
	private String name;

	public UnknownSymbol(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Object calculate(Context ctx) {
		Object[] found = new Object[1];
		if (StackUtil.findField(ctx, name, found)) {
			return found[0];
		}
		if (ctx != null) {
			Param param = ctx.getParam(name);
			if (param != null) {
				return param.getValue();
			}
		}
		throw new RQException("unknown name: " + name);
	}

	public Object assign(Object value, Context ctx) {
		if (StackUtil.setField(ctx, name, value)) {
			return value;
		}
		if (ctx == null) {
			throw new RQException("unknown name: " + name);
		}
		// a child context shares its parents' names: the name is set where it is held, else in the outermost
		while (ctx.getParamList().get(name) == null && ctx.getParent() != null) {
			ctx = ctx.getParent();
		}
		ctx.setParamValue(name, value);
		return value;
	}

	public String toString() {
		return name;
	}
}
