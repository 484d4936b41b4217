/*
 * Reads a script into a cell set that times each cell, and runs a cell set to take its first
 * result.
 */
package com.quatafen.compile;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;

/**
 * 编译器用的网格工具：读入可计时的网格，执行网格并取返回值
 */
public class CellSetUtil2 {
	/**
	 * 读入脚本文件为可统计各格执行时间的网格
	 * @param file 脚本文件
	 * @return PgmCellSet2
	 */
	public static PgmCellSet2 readCellSet(String file) throws Exception {
		PgmCellSet cellSet = AppUtil.readCellSet(file);
		// The copy is built of timing cells, so the cell set just read serves only as the source;
		// the copy is named by the file path.
		PgmCellSet2 result = PgmCellSet2.copy(cellSet);
		result.setName(file);
		return result;
	}

	/**
	 * 执行网格
	 * @param cellSet 网格
	 * @return 网格的返回值，没有返回值时为null
	 */
	public static Object execute(PgmCellSet cellSet) {
		if (cellSet == null) {
			throw new RQException("No cell set to execute");
		}
		cellSet.calculateResult();
		// Only the first result is returned; a cell set with no result gives null.
		if (cellSet.hasNextResult()) {
			return cellSet.nextResult();
		}
		return null;
	}
}
