/*
 * Member function on a cursor that fetches the cursor's records. The result is kept both per
 * instance and in one static slot shared by all instances, so getStaticResult returns the last
 * fetch made anywhere.
 */
package com.quatafen.compile.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.MemberFunction;

/**
 * 编译器加入的虚拟函数cs.FakeFetch()：编译游标上的run、derive前，用它代替游标的运算
 * 取出游标的全部记录，编译器按取出的数据确定类型（getResult、getStaticResult）。
 */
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
		// setDotLeftObject must run first; after releaseDotLeftObject the cursor is null.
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
