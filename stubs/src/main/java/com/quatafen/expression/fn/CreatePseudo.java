// Stand-in for the missing calculation engine: pseudo(rec) or pseudo(rec,n), a pseudo table made
// from its definition record (fields name, file, zone, key, column; see pseudo.PseudoDefination).
package com.quatafen.expression.fn;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Record;
import com.quatafen.expression.Function;
import com.quatafen.pseudo.PseudoTable;

public class CreatePseudo extends Function {
	public Object calculate(Context ctx) {
		Object[] v = calcParams(ctx);
		if (v.length < 1 || v.length > 2 || !(v[0] instanceof Record)) {
			throw new RQException(name() + ": a definition record is expected");
		}
		int n = 0;
		if (v.length == 2 && v[1] != null) {
			if (!(v[1] instanceof Number)) {
				throw new RQException(name() + ": the parallel number must be an integer");
			}
			n = ((Number) v[1]).intValue();
		}
		return PseudoTable.create((Record) v[0], n, option, ctx);
	}
}
