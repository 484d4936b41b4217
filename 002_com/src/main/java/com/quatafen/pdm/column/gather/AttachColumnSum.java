/*
 * Sums the attached values of each base row into a result array sized to the base block. Each
 * attached row is added at the base position that the guide array gives it.
 */
package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;

/**
 * 按基表的每行顺序获取附表字段的sum
 *
 */
public class AttachColumnSum extends AttachColumnGather {
	@Override
	public IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray) {
		IArray result;
		if (attachArray instanceof IntArray) {
			// 如果是整数，先扩充精度，再累加
			result = new LongArray(baseRecordCount);
		} else {
			result = attachArray.newInstance(baseRecordCount);
			if (result instanceof IntArray) {
				result = new LongArray(baseRecordCount);
			}
		}
		result.setSize(baseRecordCount);
		int pos;
		int[] guideData = guideArray.getDatas();
		int len = guideArray.size();
		
		for (int i = 1; i <= len; i++) {
			pos = guideData[i];
			// memberAdd returns the array to keep using, so the result is reassigned each time.
			result = result.memberAdd(pos, attachArray, i);
		}
		return result;
	}
}
