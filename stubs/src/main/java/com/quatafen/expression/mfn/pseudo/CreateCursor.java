// Stand-in for the missing calculation engine: pseudo.cursor(...), a cursor over a pseudo table.
package com.quatafen.expression.mfn.pseudo;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.IParam;
import com.quatafen.pseudo.Pseudo;

public class CreateCursor extends PseudoFunction {
	public Object calculate(Context ctx) {
		return createCursor("cursor", pseudo, param, option, ctx);
	}

	/**
	 * A cursor over the pseudo table for the function fn (cursor, import ...).
	 */
	public static ICursor createCursor(String fn, Pseudo pseudo, IParam param, String opt, Context ctx) {
		throw new RQException(fn + " on a pseudo table is not supported by the stand-in engine");
	}
}
