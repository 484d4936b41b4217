/*
 * Counts, for each base row, the attached rows that the attached array marks true, using the guide
 * array to map each attached row to its base position.
 */
package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;

/**
 * 按基表的每行顺序获取附表字段的count
 *
 */
public class AttachColumnCount extends AttachColumnGather {
	@Override
	public IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray) {
		LongArray result = new LongArray(baseRecordCount);
		result.setSize(baseRecordCount);
		int pos;
		int[] guideData = guideArray.getDatas();
		boolean[] trueArray = attachArray.isTrue().getDatas();
		int len = guideArray.size();
		
		// Guide and data arrays are 1-based.
		for (int i = 1; i <= len; i++) {
			if (trueArray[i]) {
				pos = guideData[i];
				result.plus1(pos);
			}
		}
		return result;
	}
}
