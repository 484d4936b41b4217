// Stand-in for the missing calculation engine: name(args), a call of a function defined in a
// cell of the script.
package com.quatafen.expression.fn;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;

public class PCSFunction extends Function {
	private PgmCellSet.FuncInfo funcInfo;

	public PCSFunction(PgmCellSet.FuncInfo funcInfo) {
		this.funcInfo = funcInfo;
		this.functionName = funcInfo.getFnName();
	}

	public PgmCellSet.FuncInfo getFuncInfo() {
		return funcInfo;
	}

	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
