/*
 * Sequence helpers called from compiled code. Most methods wrap engine member functions or
 * operators: they pack arguments into an IParam through FunLib and evaluate with the shared
 * FunctionExecutor.ctx. The typed overloads either cast the result or, for Table sources, rebuild
 * it through toTable as a table with the source's data structure. The getNullable and setNullable
 * methods read and write by 1-based position for relative access in loops. Reads outside 1..length
 * yield null or are skipped, while writes there throw RQException.
 */
package com.quatafen.compile.runtime;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.mfn.sequence.Conj;
import com.quatafen.expression.mfn.sequence.Insert;
import com.quatafen.expression.mfn.sequence.MGet;
import com.quatafen.expression.mfn.sequence.RecordValue;
import com.quatafen.expression.mfn.sequence.Select;
import com.quatafen.expression.operator.Diff;
import com.quatafen.expression.operator.ISect;
import com.quatafen.expression.operator.MemAdd;
import com.quatafen.expression.operator.MemDivide;
import com.quatafen.expression.operator.MemIntDivide;
import com.quatafen.expression.operator.MemMod;
import com.quatafen.expression.operator.MemMultiply;
import com.quatafen.expression.operator.MemSubtract;
import com.quatafen.expression.operator.Mod;

/**
 * 编译生成的代码调用的序列函数库：序列的成员函数和运算，
 * 以及循环中按相对位置取、设成员（超出范围时为空）
 */
public class SequenceLib {
	/**
	 * Every wrapper here that takes no Context argument gets the shared context through this
	 * method.
	 */
	private static Context ctx() {
		return FunctionExecutor.ctx;
	}

	/**
	 * 把结果转成和源一样的序表
	 */
	private static Table toTable(Table src, Object result) {
		// Tables and null pass through unchanged. Any other result must be a Sequence, which is
		// copied into a new Table built on src's data structure, so a 3-member Sequence becomes a
		// 3-record Table with src's fields.
		if (result instanceof Table || result == null) {
			return (Table)result;
		}
		Sequence seq = (Sequence)result;
		Table table = new Table(src.dataStruct(), seq.length());
		table.addAll(seq);
		return table;
	}

	/**
	 * A.conj()，序列的序列连成一个序列
	 */
	public static Sequence conj(Object seq, String option) {
		return (Sequence)FunLib.calcMember(new Conj(), "conj", seq, option, null, ctx());
	}

	/**
	 * A\B，序列为差集，数为整除
	 */
	public static Sequence diff(Sequence left, Sequence right) {
		// Casting to Object selects the general overload, and the cast back to Sequence throws
		// ClassCastException if the operator returns a non-sequence, such as a number.
		return (Sequence)diff((Object)left, (Object)right);
	}

	public static Object diff(Object left, Object right) {
		return FunLib.calcOperator(new Diff(), left, right, ctx());
	}

	/**
	 * A^B，交集
	 */
	public static Sequence isect(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new ISect(), left, right, ctx());
	}

	public static Sequence memAdd(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new MemAdd(), left, right, ctx());
	}

	public static Sequence memDivide(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new MemDivide(), left, right, ctx());
	}

	public static Sequence memIntDivide(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new MemIntDivide(), left, right, ctx());
	}

	public static Sequence memMod(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new MemMod(), left, right, ctx());
	}

	public static Sequence memMultiply(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new MemMultiply(), left, right, ctx());
	}

	public static Sequence memSubtract(Object left, Object right) {
		return (Sequence)FunLib.calcOperator(new MemSubtract(), left, right, ctx());
	}

	/**
	 * A%B
	 */
	public static Sequence mod(Sequence left, Sequence right) {
		return (Sequence)mod((Object)left, (Object)right);
	}

	public static Object mod(Object left, Object right) {
		return FunLib.calcOperator(new Mod(), left, right, ctx());
	}

	/**
	 * A(p)=v，p为位置序列，各位置的成员设为v
	 * @return v
	 */
	public static Object elementAssign(Object seq, Object pos, Object value) {
		// Positions are 1-based and each member of pos must be a Number. With pos = [1,3] and
		// value 0, members 1 and 3 both become 0.
		Sequence src = (Sequence)seq;
		if (pos instanceof Sequence) {
			Sequence posSeq = (Sequence)pos;
			for (int i = 1, len = posSeq.length(); i <= len; ++i) {
				src.set(((Number)posSeq.get(i)).intValue(), value);
			}
		} else {
			src.set(((Number)pos).intValue(), value);
		}
		return value;
	}

	/**
	 * A.select()
	 */
	public static Table select(Table seq, String option, Context ctx) {
		// Delegates to the Object overload, then restores the Table type so the caller keeps the
		// source's field structure.
		return toTable(seq, select((Object)seq, option, ctx));
	}

	public static Sequence select(Sequence seq, String option, Context ctx) {
		return (Sequence)select((Object)seq, option, ctx);
	}

	public static Object select(Object seq, String option, Context ctx) {
		return FunLib.calcMember(new Select(), "select", seq, option, null, ctx);
	}

	/**
	 * A.select(x)
	 */
	public static Table select(Table seq, Expression exp, String option, Context ctx) {
		return toTable(seq, seq.select(exp, option, ctx));
	}

	public static Sequence select(Sequence seq, Expression exp, String option, Context ctx) {
		return (Sequence)seq.select(exp, option, ctx);
	}

	public static Object select(Object seq, Expression exp, String option, Context ctx) {
		// A null source yields null here, whereas the Sequence overload above calls select on seq
		// directly.
		if (seq == null) {
			return null;
		}
		return ((Sequence)seq).select(exp, option, ctx);
	}

	/**
	 * A.len()
	 */
	public static Integer len(Sequence seq) {
		if (seq == null) {
			return null;
		}
		return seq.length();
	}

	/**
	 * A.insert(k,x)，k为空时插到最后
	 */
	public static Table insert(Table seq, Integer pos, Object value, String option) {
		return toTable(seq, insert((Object)seq, pos, value, option));
	}

	public static Sequence insert(Sequence seq, Integer pos, Object value, String option) {
		return (Sequence)insert((Object)seq, pos, value, option);
	}

	public static Object insert(Object seq, Integer pos, Object value, String option) {
		// A null position is passed as 0, which the method comment describes as inserting at the
		// end.
		IParam param = FunLib.params(IParam.Comma, pos == null ? Integer.valueOf(0) : pos, value);
		return FunLib.calcMember(new Insert(), "insert", seq, option, param, ctx());
	}

	/**
	 * A.m(i)
	 */
	public static Object MGet(Object seq, Object index, String option) {
		// The single index is wrapped as a leaf parameter, and calcMember is given the member name
		// m.
		return FunLib.calcMember(new MGet(), "m", seq, option, FunLib.leaf(index), ctx());
	}

	/**
	 * A.m(a:b)
	 */
	public static Table MGet(Table seq, Object start, Object end, String option) {
		return toTable(seq, MGet((Object)seq, start, end, option));
	}

	public static Sequence MGet(Sequence seq, Object start, Object end, String option) {
		return (Sequence)MGet((Object)seq, start, end, option);
	}

	public static Object MGet(Object seq, Object start, Object end, String option) {
		IParam param = new IParam(IParam.Colon);
		// Either bound may be null and is then added as an empty sub-parameter, so the colon pair
		// always keeps two slots; A.m(3:) has start 3 and an empty end.
		param.addSub(start == null ? null : FunLib.leaf(start));
		param.addSub(end == null ? null : FunLib.leaf(end));
		return FunLib.calcMember(new MGet(), "m", seq, option, param, ctx());
	}

	/**
	 * A.record(...)
	 */
	public static Sequence recordValue(Object seq, Object value1, Object value2, String option) {
		// The parameter shape depends on which values are given. Both values give a comma pair,
		// value1 alone gives a single leaf, and neither leaves param null; value2 without value1
		// is dropped.
		IParam param = null;
		if (value1 != null && value2 != null) {
			param = FunLib.params(IParam.Comma, value1, value2);
		} else if (value1 != null) {
			param = FunLib.leaf(value1);
		}
		return (Sequence)FunLib.calcMember(new RecordValue(), "record", seq, option, param, ctx());
	}

	private static boolean isValid(Sequence seq, int pos) {
		// Shared bounds rule for the relative-access methods: seq is non-null and pos lies within
		// 1..length.
		return seq != null && pos >= 1 && pos <= seq.length();
	}

	/**
	 * 循环中的相对位置取成员，超出范围为空
	 */
	public static Object getNullable(Sequence seq, int pos) {
		return isValid(seq, pos) ? seq.get(pos) : null;
	}

	/**
	 * 循环中的相对区间取成员：从cur+start到cur+end，范围外的位置不取
	 */
	public static Sequence getNullable(Sequence seq, int cur, int start, int end) {
		// Positions run from cur+start to cur+end inclusive, and invalid ones are skipped, so the
		// result can be shorter than the window. With length 5, cur 4, start -1 and end 2, the
		// loop tries positions 3 to 6 and reads only 3, 4 and 5.
		Sequence result = new Sequence();
		for (int p = cur + start; p <= cur + end; ++p) {
			if (isValid(seq, p)) {
				result.add(seq.get(p));
			}
		}
		return result;
	}

	/**
	 * 循环中的相对位置取记录的字段，超出范围为空
	 */
	public static Object getNullable(Sequence seq, int pos, int field) {
		if (!isValid(seq, pos)) {
			return null;
		}
		BaseRecord r = (BaseRecord)seq.get(pos);
		// A null member yields null; field is passed unchanged to getNormalFieldValue.
		return r == null ? null : r.getNormalFieldValue(field);
	}

	/**
	 * 循环中的相对区间取记录的字段
	 */
	public static Sequence getNullable(Sequence seq, int cur, int field, int start, int end) {
		Sequence result = new Sequence();
		for (int p = cur + start; p <= cur + end; ++p) {
			if (isValid(seq, p)) {
				BaseRecord r = (BaseRecord)seq.get(p);
				// A null record contributes null and keeps its slot, while an out-of-range
				// position adds nothing.
				result.add(r == null ? null : r.getNormalFieldValue(field));
			}
		}
		return result;
	}

	/**
	 * 循环中的相对位置设成员，超出范围时出错
	 * @return 设的值
	 */
	public static Object setNullable(Sequence seq, int pos, Object value) {
		if (!isValid(seq, pos)) {
			// Unlike the getters, an out-of-range write is an error rather than being ignored.
			throw new RQException(pos + ": index out of bounds");
		}
		seq.set(pos, value);
		return value;
	}

	/**
	 * 循环中的相对位置设记录的字段
	 * @return 设的值
	 */
	public static Object setNullable(Sequence seq, int pos, int field, Object value) {
		if (!isValid(seq, pos)) {
			throw new RQException(pos + ": index out of bounds");
		}
		((BaseRecord)seq.get(pos)).setNormalFieldValue(field, value);
		return value;
	}
}
