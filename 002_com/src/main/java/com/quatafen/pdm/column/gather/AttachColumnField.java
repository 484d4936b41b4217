/*
 * Gives each base row a Sequence of the attach values whose guide entry points at it, in the order
 * they appear in attachArray.
 */
package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.Sequence;

/**
 * 按基表的每行顺序获取附表字段的值：基表每行得到它的附表各行的字段值组成的序列
 *
 */
public class AttachColumnField extends AttachColumnGather {
	@Override
	public IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray) {
		ObjectArray result = new ObjectArray(baseRecordCount);
		result.setSize(baseRecordCount);
		Object[] datas = result.getDatas();
		for (int i = 1; i <= baseRecordCount; i++) {
			datas[i] = new Sequence();
		}

		int[] guideData = guideArray.getDatas();
		int len = guideArray.size();
		// guideData[i] is the 1-based base row of attach member i; guide 1,1,3 puts two values in
		// row 1, three's one in row 3, and row 2 keeps the empty Sequence made above.
		for (int i = 1; i <= len; i++) {
			((Sequence)datas[guideData[i]]).add(attachArray.get(i));
		}
		return result;
	}
}
