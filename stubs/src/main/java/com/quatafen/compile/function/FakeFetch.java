// Stand-in for the missing calculation engine: cs.FakeFetch(), fetches all the records of a
// cursor and keeps them for the script compiler (getResult / getStaticResult).
package com.quatafen.compile.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.MemberFunction;

public class FakeFetch extends MemberFunction {
	private static Object staticResult;

	private ICursor cursor;
	private Object result;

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
		result = cursor.fetch();
		setStaticResult(result);
		return result;
	}

	public Object getResult() {
		return result;
	}

	public static synchronized void setStaticResult(Object obj) {
		staticResult = obj;
	}

	public static synchronized Object getStaticResult() {
		return staticResult;
	}
}
