package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;

/**
 * 按基表的每行顺序获取附表字段的min
 *
 */
public class AttachColumnMin extends AttachColumnGather {
	@Override
	public IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray) {
		IArray result = attachArray.newInstance(baseRecordCount);
		result.setSize(baseRecordCount);
		int pos;
		int lastPos = -1;
		int[] guideData = guideArray.getDatas();
		int len = guideArray.size();
		
		for (int i = 1; i <= len; i++) {
			pos = guideData[i];
			// A new guide position means the first attached row for that base row, which is taken
			// as the starting minimum; a null start is replaced by the next non-null value.
			if (pos != lastPos) {
				result.set(pos, attachArray, i);
			} else if (!attachArray.isNull(i) && (result.isNull(pos) || result.compareTo(pos, attachArray, i) > 0)) {
				result.set(pos, attachArray, i);
			}
			lastPos = pos;
		}
		return result;
	}

}
