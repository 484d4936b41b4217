/*
 * Base for compiled between(x,a:b) functions. Whenever parameters are set through either setter,
 * prepare splits them into the tested expression and the two bound expressions. The static compare
 * helpers give subclasses typed comparisons in which null sorts lowest.
 */
package com.quatafen.compile.function;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

import java.util.Date;

/**
 * 编译器生成的between(x,a:b)函数的基类：取出参数的三个表达式，
 * 给生成的代码提供按类型的比较方法。
 */
public abstract class Between_XXX extends Function {
	protected Expression exp;
	protected Expression startExp;
	protected Expression endExp;

	public void setParameter(ICellSet cs, Context ctx, String param) {
		super.setParameter(cs, ctx, param);
		prepare();
	}

	public void setParam(IParam param) {
		super.setParam(param);
		prepare();
	}

	private void prepare() {
		IParam param = this.param;
		// The parameter must be a two-part list whose first part is a single expression and whose
		// second is a pair such as a:b; any other shape is rejected.
		if (param == null || param.isLeaf() || param.getSubSize() != 2) {
			throw new RQException("between: invalid parameter");
		}
		IParam sub0 = param.getSub(0);
		IParam sub1 = param.getSub(1);
		if (sub0 == null || !sub0.isLeaf() || sub1 == null || sub1.getSubSize() != 2) {
			throw new RQException("between: invalid parameter");
		}
		exp = sub0.getLeafExpression();
		IParam startParam = sub1.getSub(0);
		IParam endParam = sub1.getSub(1);
		// A missing bound leaves its expression null instead of failing.
		startExp = startParam == null ? null : startParam.getLeafExpression();
		endExp = endParam == null ? null : endParam.getLeafExpression();
		// After prepare the option is never null, matching setOption, which also replaces null
		// with an empty string.
		if (option == null) {
			option = "";
		}
	}

	public void setOption(String option) {
		super.setOption(option == null ? "" : option);
	}

	/**
	 * 空值最小
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareObject(Object o1, Object o2) {
		// Identical references, including two nulls, are equal; otherwise null is below any value
		// and the rest use the first object's compareTo.
		if (o1 == o2) {
			return 0;
		} else if (o1 == null) {
			return -1;
		} else if (o2 == null) {
			return 1;
		} else {
			return ((Comparable)o1).compareTo(o2);
		}
	}

	protected static int compareInteger(Object o1, Object o2) {
		if (o1 instanceof Number && o2 instanceof Number) {
			// Both sides are narrowed to int first, so 2.7 and 2 compare equal.
			return Integer.compare(((Number)o1).intValue(), ((Number)o2).intValue());
		}
		return compareObject(o1, o2);
	}

	protected static int compareLong(Object o1, Object o2) {
		if (o1 instanceof Number && o2 instanceof Number) {
			return Long.compare(((Number)o1).longValue(), ((Number)o2).longValue());
		}
		return compareObject(o1, o2);
	}

	protected static int compareDouble(Object o1, Object o2) {
		if (o1 instanceof Number && o2 instanceof Number) {
			return Double.compare(((Number)o1).doubleValue(), ((Number)o2).doubleValue());
		}
		return compareObject(o1, o2);
	}

	protected static int compareString(Object o1, Object o2) {
		// A non-String argument fails the cast with ClassCastException before any comparison.
		return compareObject((String)o1, (String)o2);
	}

	protected static int compareBoolean(Object o1, Object o2) {
		return compareObject((Boolean)o1, (Boolean)o2);
	}

	protected static int compareDate(Object o1, Object o2) {
		if (o1 instanceof Date && o2 instanceof Date) {
			// Dates compare by their millisecond time.
			return Long.compare(((Date)o1).getTime(), ((Date)o2).getTime());
		}
		return compareObject(o1, o2);
	}
}
