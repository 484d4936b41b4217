/*
 * Keeps, for each base row, the largest attached value that the guide array maps to it. A slot is
 * overwritten whenever its current value compares lower than the next attached value.
 */
package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;

/**
 * 按基表的每行顺序获取附表字段的max
 *
 */
public class AttachColumnMax extends AttachColumnGather {
	@Override
	public IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray) {
		IArray result = attachArray.newInstance(baseRecordCount);
		result.setSize(baseRecordCount);
		int[] guideData = guideArray.getDatas();
		int pos;
		int len = guideArray.size();
		
		for (int i = 1; i <= len; i++) {
			pos = guideData[i];
			if (result.compareTo(pos, attachArray, i) < 0) {
				result.set(pos, attachArray, i);
			}
		}
		return result;
	}
}
