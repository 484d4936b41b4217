// Stand-in for the missing calculation engine: call(script,args...), runs another script with
// the arguments given to its parameters in order and gives its result.
package com.quatafen.expression.fn;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DfxManager;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.ParamList;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

public class Call extends Function {
	private Object calcScript(Context ctx) {
		if (param == null) {
			throw new RQException(name() + ": the script is missing");
		}
		IParam sub = param.isLeaf() ? param : param.getSub(0);
		if (sub == null) {
			throw new RQException(name() + ": the script is missing");
		}
		return sub.getLeafExpression().calculate(ctx);
	}

	/**
	 * The script the call runs, read from its file.
	 */
	public PgmCellSet getCallPgmCellSet(Context ctx) {
		Object obj = calcScript(ctx);
		if (obj instanceof FileObject) {
			return DfxManager.readDfx((FileObject) obj, ctx);
		} else if (obj instanceof String) {
			return DfxManager.readDfx((String) obj, ctx);
		}
		throw new RQException(name() + ": a script file is expected");
	}

	public Object calculate(Context ctx) {
		PgmCellSet pcs = getCallPgmCellSet(ctx);
		Context newCtx = new Context();
		pcs.setContext(newCtx);
		if (param != null && !param.isLeaf()) {
			ParamList params = pcs.getParamList();
			int argCount = param.getSubSize() - 1;
			if (argCount > 0 && (params == null || params.count() < argCount)) {
				throw new RQException(name() + ": the script has fewer parameters than arguments");
			}
			for (int i = 0; i < argCount; ++i) {
				IParam sub = param.getSub(i + 1);
				Object value = sub == null ? null : sub.getLeafExpression().calculate(ctx);
				newCtx.setParamValue(params.get(i).getName(), value);
			}
		}
		pcs.calculateResult();
		return pcs.nextResult();
	}
}
