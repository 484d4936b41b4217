// Stand-in for the missing calculation engine: T.cursor(F,...), a cursor over the fields of a column table.
package com.quatafen.expression.mfn.dw;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.expression.IParam;
import com.quatafen.expression.PhyTableFunction;

public class CreateCursor extends PhyTableFunction {
	public Object calculate(Context ctx) {
		return createCursor((ColPhyTable) table, param, option, ctx);
	}

	/**
	 * A cursor of the fields named in param (all fields without param); the stand-in supports no
	 * expressions, filters or options here.
	 */
	public static ICursor createCursor(ColPhyTable table, IParam param, String opt, Context ctx) {
		if (param == null) {
			return table.cursor(null, null, ctx);
		}
		if (param.getType() != IParam.Comma && !param.isLeaf()) {
			throw new RQException("cursor on a column table takes field names only in the stand-in engine");
		}
		int count = param.isLeaf() ? 1 : param.getSubSize();
		String[] fields = new String[count];
		for (int i = 0; i < count; ++i) {
			IParam sub = param.isLeaf() ? param : param.getSub(i);
			if (sub == null || !sub.isLeaf()) {
				throw new RQException("cursor on a column table takes field names only in the stand-in engine");
			}
			fields[i] = sub.getLeafExpression().getIdentifierName();
		}
		return table.cursor(null, fields, ctx);
	}

	public static void setOptionX(ICursor cursor, String opt) {
		throw new RQException("option x of a column table cursor is not supported by the stand-in engine");
	}
}
