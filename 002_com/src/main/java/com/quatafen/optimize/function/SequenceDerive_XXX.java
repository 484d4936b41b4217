/*
 * Implements derive on a table sequence. It parses the parameter into new field expressions and
 * names, and builds a data structure with the old fields followed by the new ones. It then creates
 * an empty result table sized to the source and hands the whole range to the abstract calculate,
 * which a subclass fills record by record.
 */
package com.quatafen.optimize.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.ParamInfo2;

/**
 * 编译器生成的序表derive函数的基类：按参数建立新的数据结构和结果序表，
 * 由生成的calculate方法逐条记录复制原字段并算出新字段。
 */
public abstract class SequenceDerive_XXX extends SequenceFunc_XXX {
	/**
	 * 生成的方法：计算序列中[start, end)的记录，结果记录加到table
	 * @param seq 源序列
	 * @param start 起始序号，从1开始
	 * @param end 结束序号（不包含）
	 * @param exps 新字段的表达式
	 * @param newDs 结果的数据结构
	 * @param table 结果序表
	 * @param ctx 计算上下文
	 */
	public abstract void calculate(Sequence seq, int start, int end, Expression[] exps, DataStruct newDs,
			Table table, Context ctx);

	public Object calculate(Context ctx) {
		Sequence seq = srcSequence;
		// The parameter is checked before the data structure, so a call with no parameter fails
		// with this message even on a sequence without fields.
		if (param == null) {
			throw new RQException("derive: a parameter is missing");
		}
		DataStruct ds = seq.dataStruct();
		// A sequence whose members are plain values has no data structure and so no fields to
		// copy, so it is rejected.
		if (ds == null) {
			throw new RQException("derive: a table sequence is expected");
		}

		ParamInfo2 pi = ParamInfo2.parse(param, "derive", true, false);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		String[] oldNames = ds.getFieldNames();
		int oldCount = oldNames.length;
		String[] totalNames = new String[oldCount + names.length];
		System.arraycopy(oldNames, 0, totalNames, 0, oldCount);
		for (int i = 0; i < names.length; i++) {
			// A new field given without a name takes the identifier name its expression reports;
			// e.g. old fields a, b and names {null, "c"} give a, b, then the first expression's
			// identifier name, then c.
			totalNames[oldCount + i] = names[i] != null ? names[i] : exps[i].getIdentifierName();
		}

		DataStruct newDs = ds.create(totalNames);
		int len = seq.length();
		Table table = new Table(newDs, len);
		// The end is exclusive, so len + 1 covers positions 1 through len; an empty sequence gives
		// the range [1, 1) and an empty table.
		calculate(seq, 1, len + 1, exps, newDs, table, ctx);
		return table;
	}
}
