package com.quatafen.pdm.column.gather;

import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;

/**
 * 附表字段聚合父类
 *
 */
public abstract class AttachColumnGather {
	
	/**
	 * 获取附表字段按基表排列的array
	 * @param baseRecordCount	基表的行数
	 * @param attachArray	一般通过ColumnMetaDataReader.readArray获得后传入
	 * @param guideArray	一般用AttachRowCountReader.readGuideArray获得后传入
	 * @return 按基表的顺序排列的array
	 */
	public abstract IArray gather(int baseRecordCount, IArray attachArray, IntArray guideArray);
	
	

}
