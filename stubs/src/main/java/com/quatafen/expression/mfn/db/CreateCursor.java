// Stand-in for the missing calculation engine: db.cursor(sql,args...), a cursor over the result
// of a query.
package com.quatafen.expression.mfn.db;

import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.expression.MemberFunction;

public class CreateCursor extends MemberFunction {
	protected DBObject db;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof DBObject;
	}

	public void setDotLeftObject(Object obj) {
		db = (DBObject) obj;
	}

	public void releaseDotLeftObject() {
		db = null;
	}

	public Object calculate(Context ctx) {
		throw unsupported();
	}
}
