/*
 * Converts a sequence into object-based storage: a pure table becomes a row table, a Table is
 * returned unchanged, and any other sequence is rebuilt from an object-array copy of its members.
 */
package com.quatafen.expression.mfn.sequence;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.pdm.PureTable;

/**
 * 序表/序列对象.toObject()
 * 转换成objeType类型（或pureTable转Table）。
 * 
 */
public class ToObjectType extends SequenceFunction {

	public Object calculate(Context ctx) {
		Sequence seq = srcSequence;
		if (seq instanceof PureTable) {
			return ((PureTable)seq).toRowTable();
		}
		if (seq instanceof Table) {
			return seq;
		}
		IArray mems = seq.getMems();
		mems = mems.toObjectArray();
		return new Sequence(mems);
	}
}
