/*
 * Averages each base row's attached values by running the sum and count gatherers over the same
 * attached and guide arrays, then dividing the sums by the counts member by member.
 */
package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;

/**
 * 按基表的每行顺序获取附表字段当avg
 *
 */
public class AttachColumnAvg extends AttachColumnGather{
	
	private AttachColumnSum  sumGather;
	private AttachColumnCount countGather;
	
	public AttachColumnAvg() {
		sumGather = new AttachColumnSum();
		countGather = new AttachColumnCount();
	}

	@Override
	public IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray) {
		IArray result1 = sumGather.gather(baseRecordCount, attachArray, guideArray);
		IArray result2 = countGather.gather(baseRecordCount, attachArray, guideArray);
		return result1.memberDivide(result2);
	}

}
