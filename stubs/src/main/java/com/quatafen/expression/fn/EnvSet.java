// Stand-in for the missing calculation engine: env(v,x), sets a global variable.
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.UnknownSymbol;

public class EnvSet extends Function {
	public Object calculate(Context ctx) {
		if (param == null || param.getSubSize() != 2 || param.getSub(0) == null) {
			throw new RQException(name() + ": invalid parameter");
		}
		Node home = param.getSub(0).getLeafExpression().getHome();
		IParam valueParam = param.getSub(1);
		Object value = valueParam == null ? null : valueParam.getLeafExpression().calculate(ctx);
		if (home instanceof UnknownSymbol) {
			ctx.setParamValue(((UnknownSymbol) home).getName(), value);
		} else {
			home.assign(value, ctx);
		}
		return value;
	}
}
