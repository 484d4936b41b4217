// Stand-in for the missing calculation engine: T.cursor(...), a cursor over a column table.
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

	public static ICursor createCursor(ColPhyTable table, IParam param, String opt, Context ctx) {
		throw new RQException("cursor on a column table is not supported by the stand-in engine");
	}

	public static void setOptionX(ICursor cursor, String opt) {
		throw new RQException("option x of a column table cursor is not supported by the stand-in engine");
	}
}
