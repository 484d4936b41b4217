/*
 * Reads a whole column-stored physical table into memory by building a cursor from the table,
 * parameters and options, then returning everything it fetches at once.
 */
package com.quatafen.pdm.mfn.dw;

import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.expression.PhyTableFunction;
import com.quatafen.expression.mfn.dw.CreateCursor;

public class Import extends PhyTableFunction {
	public Object calculate(Context ctx) {
		ICursor cursor = CreateCursor.createCursor((ColPhyTable) table, param, option, ctx);
		return cursor.fetch();
	}

	/**
	 * Matches only a ColPhyTable operand whose option string contains 'v'.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		if (obj instanceof ColPhyTable) {
			if (option != null && option.indexOf('v') != -1) return true;
		}
		return false;
	}
}
