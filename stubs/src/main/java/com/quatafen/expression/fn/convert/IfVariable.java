// Stand-in for the missing calculation engine: ifv(name), whether a variable of that name is defined.
package com.quatafen.expression.fn.convert;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.Node;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.VarParam;

public class IfVariable extends Function {
	public Object calculate(Context ctx) {
		if (param == null || !param.isLeaf()) {
			throw new RQException(name() + ": one name is expected");
		}
		Node home = param.getLeafExpression().getHome();
		if (home instanceof VarParam) {
			return true;
		} else if (home instanceof UnknownSymbol) {
			return ctx != null && ctx.getParam(((UnknownSymbol) home).getName()) != null;
		}
		return false;
	}
}
