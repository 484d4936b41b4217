// Stand-in for the missing calculation engine: pseudo.cursor(F,...), a cursor over the fields of a pseudo table.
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
	 * A cursor over the pseudo table for the function fn (cursor, import ...): of the fields named
	 * in param, all fields without param; the stand-in supports no expressions or filters here.
	 */
	public static ICursor createCursor(String fn, Pseudo pseudo, IParam param, String opt, Context ctx) {
		if (param == null) {
			return pseudo.cursor(null, null);
		}
		if (param.getType() != IParam.Comma && !param.isLeaf()) {
			throw new RQException(fn + " on a pseudo table takes field names only in the stand-in engine");
		}
		int count = param.isLeaf() ? 1 : param.getSubSize();
		String[] fields = new String[count];
		for (int i = 0; i < count; ++i) {
			IParam sub = param.isLeaf() ? param : param.getSub(i);
			if (sub == null || !sub.isLeaf()) {
				throw new RQException(fn + " on a pseudo table takes field names only in the stand-in engine");
			}
			fields[i] = sub.getLeafExpression().getIdentifierName();
		}
		return pseudo.cursor(null, fields);
	}
}
