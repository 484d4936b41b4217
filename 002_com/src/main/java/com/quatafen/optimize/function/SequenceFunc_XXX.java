/*
 * Base for sequence member functions that compute straight on the storage arrays of the members.
 * It gives subclasses cell values of the cell set, parameters, the raw 1-based arrays of a
 * sequence, and helpers for the position of a minimum and for picking members by position. The
 * typed entry points calculate_int, calculate_long and calculate_double all fall back here to
 * runOriginal, which rebuilds a run call with the same option, cell set and parameter string.
 * calculateDefault picks among them by turning the member array into a pure array.
 */
package com.quatafen.optimize.function;

import com.quatafen.array.BoolArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.array.StringArray;
import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Param;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.expression.mfn.sequence.Run;

/**
 * 编译器生成的序列成员函数的基类。生成的类替换脚本中的run、calc、select等函数，
 * 按序列成员的存储数组直接计算。本类给生成的代码提供取单元格和参数的值、
 * 取序列成员数组等方法，没有为成员类型生成代码时按原run计算。
 */
public abstract class SequenceFunc_XXX extends SequenceFunction {
	/**
	 * @return 点左侧的序列
	 */
	protected Object getSrcObj() {
		return srcSequence;
	}

	/**
	 * Every cell accessor goes through this, so a function used with no cell set fails with its
	 * own class name in the message.
	 */
	private ICellSet getCellSet() {
		if (cs == null) {
			throw new RQException(getClass().getSimpleName() + ": no cell set");
		}
		return cs;
	}

	/**
	 * 取单元格的值
	 * @param r 行号
	 * @param c 列号
	 */
	protected Object getObject(int r, int c) {
		return getCellSet().getCell(r, c).getValue();
	}

	/**
	 * 取单元格的值
	 * @param cellId 单元格名，如A1
	 */
	protected Object getObject(String cellId) {
		ICellSet cs = getCellSet();
		// Lookup by cell name works only on a CellSet; any other ICellSet yields no cell and so
		// the error below.
		INormalCell cell = cs instanceof CellSet ? ((CellSet)cs).getCell(cellId) : null;
		if (cell == null) {
			throw new RQException(cellId + ": no such cell");
		}
		return cell.getValue();
	}

	/**
	 * 设置单元格的值
	 */
	protected void setObject(int r, int c, Object value) {
		getCellSet().getCell(r, c).setValue(value);
	}

	/**
	 * 取序列成员的存储数组，下标从1开始
	 * @param obj 序列
	 * @return int[]、long[]、double[]、boolean[]、String[]、Date[]或Object[]
	 */
	public static Object getDatas(Object obj) {
		// A null argument gives null instead of an error, so callers must allow for a missing
		// array.
		if (obj == null) {
			return null;
		} else if (!(obj instanceof Sequence)) {
			throw new RQException("A sequence is expected: " + obj);
		}

		IArray mems = ((Sequence)obj).getMems();
		// 数组长度和成员数一致，pmin等按数组长度计算
		mems.trimToSize();
		// Each branch returns the backing array of its type; an IArray type not listed here raises
		// an error.
		if (mems instanceof IntArray) {
			return ((IntArray)mems).getDatas();
		} else if (mems instanceof LongArray) {
			return ((LongArray)mems).getDatas();
		} else if (mems instanceof DoubleArray) {
			return ((DoubleArray)mems).getDatas();
		} else if (mems instanceof BoolArray) {
			return ((BoolArray)mems).getDatas();
		} else if (mems instanceof StringArray) {
			return ((StringArray)mems).getDatas();
		} else if (mems instanceof DateArray) {
			return ((DateArray)mems).getDatas();
		} else if (mems instanceof ObjectArray) {
			return ((ObjectArray)mems).getDatas();
		} else {
			throw new RQException("Unsupported member array: " + mems.getClass().getName());
		}
	}

	/**
	 * 取参数（序列）的成员数组
	 * @param name 参数名
	 */
	protected static Object getDatas(String name, Context ctx) {
		// The parameter is looked up by name in the context; a missing parameter is an error,
		// while a parameter whose value is null gives null.
		Param param = ctx.getParam(name);
		if (param == null) {
			throw new RQException(name + ": no such parameter");
		}
		return getDatas(param.getValue());
	}

	/**
	 * 最小值的位置，数组下标从1开始
	 */
	protected static int pmin(int[] datas) {
		// Slot 0 is never read: the loop starts at 1, and pos 0 marks that no member has been seen
		// yet, so an array with only slot 0 returns 0. The strict < keeps the first of equal
		// minimums, e.g. {_, 5, 2, 2} gives 2.
		int pos = 0;
		for (int i = 1; i < datas.length; i++) {
			if (pos == 0 || datas[i] < datas[pos]) pos = i;
		}
		return pos;
	}

	/**
	 * Same scan as the int form, for long members.
	 */
	protected static int pmin(long[] datas) {
		int pos = 0;
		for (int i = 1; i < datas.length; i++) {
			if (pos == 0 || datas[i] < datas[pos]) pos = i;
		}
		return pos;
	}

	/**
	 * Same scan as the int form, for double members.
	 */
	protected static int pmin(double[] datas) {
		int pos = 0;
		for (int i = 1; i < datas.length; i++) {
			if (pos == 0 || datas[i] < datas[pos]) pos = i;
		}
		return pos;
	}

	/**
	 * 按位置数组取成员，结果下标从1开始
	 */
	protected static int[] getElments(int[] datas, int[] pos) {
		// pos is 1-based like datas: result[i] is datas[pos[i]] for i from 1 and result[0] keeps
		// the default value; e.g. datas {_, 7, 8, 9} and pos {_, 3, 1} give {_, 9, 7}.
		int[] result = new int[pos.length];
		for (int i = 1; i < pos.length; i++) {
			result[i] = datas[pos[i]];
		}
		return result;
	}

	protected static long[] getElments(long[] datas, int[] pos) {
		long[] result = new long[pos.length];
		for (int i = 1; i < pos.length; i++) {
			result[i] = datas[pos[i]];
		}
		return result;
	}

	protected static double[] getElments(double[] datas, int[] pos) {
		double[] result = new double[pos.length];
		for (int i = 1; i < pos.length; i++) {
			result[i] = datas[pos[i]];
		}
		return result;
	}

	protected static Object[] getElments(Object[] datas, int[] pos) {
		Object[] result = new Object[pos.length];
		for (int i = 1; i < pos.length; i++) {
			result[i] = datas[pos[i]];
		}
		return result;
	}

	/**
	 * A subclass overrides the typed forms it supports; any form not overridden computes with the
	 * original run function.
	 */
	public Object calculate_int(Context ctx) {
		return runOriginal(ctx);
	}

	public Object calculate_long(Context ctx) {
		return runOriginal(ctx);
	}

	public Object calculate_double(Context ctx) {
		return runOriginal(ctx);
	}

	/**
	 * 成员数组不是整数、长整数或浮点数数组时调用：成员都是同一种数时先把成员数组
	 * 转成对应的纯数组再按类型计算，否则用原run函数计算
	 */
	protected Object calculateDefault(Context ctx) {
		// toPureArray gives an int, long or double array when the members share one numeric type;
		// the source sequence is then given that pure array as its storage before the typed form
		// reads it.
		IArray mems = srcSequence.getMems();
		IArray pure = mems.toPureArray();
		if (pure instanceof IntArray) {
			srcSequence.setMems(pure);
			return calculate_int(ctx);
		} else if (pure instanceof LongArray) {
			srcSequence.setMems(pure);
			return calculate_long(ctx);
		} else if (pure instanceof DoubleArray) {
			srcSequence.setMems(pure);
			return calculate_double(ctx);
		} else {
			// Mixed or non-numeric members go through the original run.
			return runOriginal(ctx);
		}
	}

	/**
	 * 用原run函数计算
	 */
	protected Object runOriginal(Context ctx) {
		// The Run gets the same option, cell set, parameter string and left operand as this call,
		// so it computes the same expression without the typed arrays.
		Run run = new Run();
		run.setFunctionName("run");
		run.setOption(option);
		run.setParameter(cs, ctx, strParam);
		run.setDotLeftObject(srcSequence);
		try {
			return run.calculate(ctx);
		} finally {
			run.releaseDotLeftObject();
		}
	}
}
