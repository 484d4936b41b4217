/*
 * Static helpers called by compiled code that evaluate engine functions on ready values. Each
 * argument is wrapped as a constant expression, the parameter tree is built with comma or colon
 * separators, and an engine function or operator object computes the result. Most helpers take the
 * context from FunctionExecutor.ctx, while rand and runPCSFunction receive it as an argument.
 * Other members build tables and records, load cell sets and call functions defined in them, and
 * read or write record fields by zero-based index.
 */
package com.quatafen.compile.runtime;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Constant;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.MemberFunction;
import com.quatafen.expression.Operator;
import com.quatafen.expression.fn.Output;
import com.quatafen.expression.fn.PCSFunction;
import com.quatafen.expression.fn.To;
import com.quatafen.expression.fn.convert.ToChar;
import com.quatafen.expression.fn.convert.ToInteger;
import com.quatafen.expression.fn.convert.ToString;
import com.quatafen.expression.fn.convert.Typeof;
import com.quatafen.expression.fn.datetime.Interval;
import com.quatafen.expression.fn.datetime.WorkDay;
import com.quatafen.expression.fn.gather.Average;
import com.quatafen.expression.fn.gather.Max;
import com.quatafen.expression.fn.gather.Min;
import com.quatafen.expression.fn.math.Rand;
import com.quatafen.expression.fn.string.Right;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayInputStream;
import java.util.Date;

/**
 * 编译生成的代码调用的函数库：常用函数按参数值计算。
 * 函数本身的计算交给计算引擎的函数节点，参数以常量传入。
 */
public class FunLib {
	/**
	 * 值作为常量的单个参数
	 */
	static IParam leaf(Object value) {
		return new IParam(new Expression(new Constant(value)));
	}

	/**
	 * 值作为常量的多个参数，用分隔符type连接
	 */
	static IParam params(char type, Object... values) {
		// One value returns a bare leaf instead of a one-element list, so a single argument
		// reaches the function in the same shape as a one-argument call.
		if (values.length == 1) {
			return leaf(values[0]);
		}
		IParam param = new IParam(type);
		for (Object value : values) {
			param.addSub(leaf(value));
		}
		return param;
	}

	/**
	 * 用计算引擎的函数计算
	 */
	static Object calcFunction(Function fn, String name, String option, IParam param, Context ctx) {
		// The given function object is configured and evaluated in place; each caller here passes
		// a newly created one, so no state carries between calls.
		fn.setFunctionName(name);
		fn.setOption(option);
		fn.setParam(param);
		return fn.calculate(ctx);
	}

	/**
	 * 用计算引擎的成员函数计算
	 */
	static Object calcMember(MemberFunction fn, String name, Object left, String option, IParam param, Context ctx) {
		fn.setFunctionName(name);
		fn.setOption(option);
		fn.setParam(param);
		// The left object is checked before binding, and the finally block unbinds it even when
		// the calculation throws, so the function keeps no reference to it.
		if (!fn.isLeftTypeMatch(left)) {
			throw new RQException("." + name + ": " + (left == null ? "null" : left.getClass().getSimpleName())
					+ " is not supported");
		}
		fn.setDotLeftObject(left);
		try {
			return fn.calculate(ctx);
		} finally {
			fn.releaseDotLeftObject();
		}
	}

	/**
	 * 用计算引擎的运算符计算
	 */
	static Object calcOperator(Operator op, Object left, Object right, Context ctx) {
		// Both operands are wrapped as constants so the operator computes on values rather than on
		// sub-expressions.
		op.setLeft(new Constant(left));
		op.setRight(new Constant(right));
		return op.calculate(ctx);
	}

	private static Context ctx() {
		// Reads the static context field of FunctionExecutor on each call, so all helpers using it
		// share that one context.
		return FunctionExecutor.ctx;
	}

	public static Object avg(Object... values) {
		return calcFunction(new Average(), "avg", null, params(IParam.Comma, values), ctx());
	}

	public static Integer rand(Object n, String option, Context ctx) {
		return (Integer)calcFunction(new Rand(), "rand", option, leaf(n), ctx);
	}

	public static Object output(String option, Object... values) {
		return calcFunction(new Output(), "output", option, params(IParam.Comma, values), ctx());
	}

	public static String typeof(Object value, String option) {
		return (String)calcFunction(new Typeof(), "typeof", option, leaf(value), ctx());
	}

	public static Number interval(Object date1, Object date2, String option) {
		return (Number)calcFunction(new Interval(), "interval", option, params(IParam.Comma, date1, date2), ctx());
	}

	/**
	 * 按字段名建立空序表，pkNames为主键
	 */
	public static Table create(String[] names, String[] pkNames) {
		Table table = new Table(names);
		// Without key names the table has no primary key.
		if (pkNames != null) {
			table.setPrimary(pkNames);
		}
		return table;
	}

	public static String right(Object str, Object n) {
		return (String)calcFunction(new Right(), "right", null, params(IParam.Comma, str, n), ctx());
	}

	public static Date workDay(Object date, Object n, Object holidays, String option) {
		// Without holidays only two parameters are passed, so the engine sees workday(date,n).
		IParam param = holidays == null ? params(IParam.Comma, date, n) : params(IParam.Comma, date, n, holidays);
		return (Date)calcFunction(new WorkDay(), "workday", option, param, ctx());
	}

	public static Object max(Object... values) {
		return calcFunction(new Max(), "max", null, params(IParam.Comma, values), ctx());
	}

	public static Object min(Object... values) {
		return calcFunction(new Min(), "min", null, params(IParam.Comma, values), ctx());
	}

	/**
	 * new(v1:n1,...)，产生记录
	 */
	public static BaseRecord NewRecord(String[] names, Object... values) {
		return new Record(new DataStruct(names), values);
	}

	/**
	 * new@t(v1:n1,...)，产生只有一条记录的序表
	 */
	public static Table NewTable(String[] names, Object... values) {
		// The table is created with room for one record and newLast appends the values as that
		// record.
		Table table = new Table(names, 1);
		table.newLast(values);
		return table;
	}

	/**
	 * to(n)
	 */
	public static Sequence To(Object n) {
		return (Sequence)calcFunction(new To(), "to", null, leaf(n), ctx());
	}

	/**
	 * to(a,b)
	 */
	public static Sequence To(Object a, Object b, String option) {
		return (Sequence)calcFunction(new To(), "to", option, params(IParam.Comma, a, b), ctx());
	}

	public static String ToChar(Object value) {
		return (String)calcFunction(new ToChar(), "char", null, leaf(value), ctx());
	}

	/**
	 * string(x)、string(x,fmt)、string(x,fmt:loc)
	 */
	public static String ToString(Object value, Object format, Object locale, String option) {
		IParam param;
		// The parameter becomes value alone, value,fmt or value,fmt:loc; when only a locale is
		// given the format slot holds a null constant.
		if (format == null && locale == null) {
			param = leaf(value);
		} else {
			param = new IParam(IParam.Comma);
			param.addSub(leaf(value));
			param.addSub(locale == null ? leaf(format) : params(IParam.Colon, format, locale));
		}
		return (String)calcFunction(new ToString(), "string", option, param, ctx());
	}

	public static Integer ToInteger(Object value) {
		return (Integer)calcFunction(new ToInteger(), "int", null, leaf(value), ctx());
	}

	/**
	 * 调用网格中定义的函数
	 * @param fnName 函数名
	 * @param ctx 计算上下文
	 * @param cellSet 定义函数的网格
	 * @param args 参数值
	 * @return 函数的返回值
	 */
	public static Object runPCSFunction(String fnName, Context ctx, PgmCellSet cellSet, Object... args) {
		PgmCellSet.FuncInfo funcInfo = cellSet.getFuncInfo(fnName);
		if (funcInfo == null) {
			// The cell-set name in the message is the file name when the set came from
			// loadCellSet(String).
			throw new RQException(fnName + ": no such function in " + cellSet.getName());
		}
		PCSFunction fn = new PCSFunction(funcInfo);
		// With no arguments the parameter is null, so the function is called with none.
		IParam param = args == null || args.length == 0 ? null : params(IParam.Comma, args);
		return calcFunction(fn, fnName, null, param, ctx);
	}

	/**
	 * 由字节装入网格
	 */
	public static PgmCellSet loadCellSet(byte[] bytes) {
		try {
			return CellSetUtil.readPgmCellSet(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			// Any read failure is rethrown as RQException keeping the original exception as cause.
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * 由文件装入网格
	 */
	public static PgmCellSet loadCellSet(String fileName) {
		try {
			PgmCellSet cellSet = AppUtil.readCellSet(fileName);
			cellSet.setName(fileName);
			return cellSet;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * 第一个非空的值
	 */
	public static Object ifn(Object value1, Object value2) {
		// Only null falls through, so ifn(0, 5) returns 0.
		return value1 != null ? value1 : value2;
	}

	/**
	 * 取记录的字段值
	 * @param record 记录
	 * @param index 字段序号，从0开始
	 */
	public static Object getField(BaseRecord record, int index) {
		// A null record yields null rather than failing; setField has no such check.
		if (record == null) {
			return null;
		}
		return record.getNormalFieldValue(index);
	}

	/**
	 * 设置记录的字段值
	 * @param record 记录
	 * @param index 字段序号，从0开始
	 * @param value 值
	 * @return 设置的值
	 */
	public static Object setField(BaseRecord record, int index, Object value) {
		record.setNormalFieldValue(index, value);
		return value;
	}
}
