// Stand-in for the missing calculation engine: cs.fetch(n), the next n records of a cursor (all
// that are left when n is absent).
package com.quatafen.expression.mfn.cursor;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.MemberFunction;

public class Fetch extends MemberFunction {
	protected ICursor cursor;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof ICursor;
	}

	public void setDotLeftObject(Object obj) {
		cursor = (ICursor) obj;
	}

	public void releaseDotLeftObject() {
		cursor = null;
	}

	public Object calculate(Context ctx) {
		if (param == null) {
			return cursor.fetch();
		}
		Object obj = calcLeaf(ctx);
		if (!(obj instanceof Number)) {
			throw new RQException(name() + ": an integer is expected");
		}
		return cursor.fetch(((Number) obj).intValue());
	}
}
