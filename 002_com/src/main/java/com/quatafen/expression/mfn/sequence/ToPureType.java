/*
 * Converts a sequence into pure-typed storage, returning it unchanged when it is empty or already
 * a PureTable.
 */
package com.quatafen.expression.mfn.sequence;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.pdm.PureTable;

/**
 * 序表/序列对象.toPure()
 * 转换成pureType类型
 * 
 */
public class ToPureType extends SequenceFunction {

	public Object calculate(Context ctx) {
		Sequence seq = srcSequence;
		int len = seq.length();
		if (len == 0) {
			return seq;
		}

		if (seq instanceof PureTable) {
			return seq;
		}

		// Sequences with a data structure are converted column by column, each field's values
		// becoming a pure array, and the arrays form a PureTable with the same structure; the
		// others convert their member array directly.
		DataStruct ds = seq.dataStruct();
		if (ds != null) {
			int fcount = ds.getFieldCount();
			IArray[] arrays = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				arrays[f] = seq.getFieldValueArray(f);
				arrays[f] = arrays[f].toPureArray();
			}

			return new PureTable(ds, arrays);
		} else {
			IArray mems = seq.getMems();
			mems = mems.toPureArray();
			return new Sequence(mems);
		}
	}
}
