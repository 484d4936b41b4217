/*
 * Wraps one sorted cursor as a node for loser-tree merging. It holds the cursor's current batch of
 * up to 999 rows as one array per field and exposes the row at rowIndex. After popCurrent copies
 * that row out, the node advances, fetching a new batch when the current one is used up. compareTo
 * orders two nodes by their current rows on the merge fields, and rowIndex -1 marks an exhausted
 * cursor.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.IArray;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.pdm.PureTable;

/**
 * 游标的排序链表节点
 * 
 *
 */
public class LoserTreeNode {
	private ICursor cursor; // 游标
	private int fieldCount; // 字段数
	private int []mergeFields; // 用于归并的字段索引
	
	// 缓存列
	private IArray []colDatas;
	private int rowCount; // 缓存列的大小
	private int rowIndex; // 当前值位置
	
	public LoserTreeNode(ICursor cs, int fieldCount, int []fields) {
		this.fieldCount = fieldCount;
		this.mergeFields = fields;
		
		// rowIndex is 1-based. If the first fetch returns nothing, cursor and colDatas stay null
		// and hasNext is false.
		Sequence data = cs.fuzzyFetch(999);
		if (data == null || data.length() <= 0) {
			rowIndex = -1;
		} else {
			cursor = cs;
			colDatas = new IArray[fieldCount];
			rowCount = data.length();
			rowIndex = 1;
			for(int f = 0; f < fieldCount; ++f) {
				colDatas[f] = data.getFieldValueArray(f);
			}
		}
	}
	
	public void popCurrent(PureTable result) {
		// 将对应第rowIndex行数弹出到结果集中
		IArray []cols = colDatas;
		int count = fieldCount;
		int pos = rowIndex;
		// Result columns are created lazily from the first node popped into the result, with
		// capacity FETCHCOUNT, so their array types follow that node's columns.
		IArray []resultDatas = result.getColDatas();
		if (resultDatas == null) {
			resultDatas = new IArray[count];
			result.setColDatas(resultDatas);
			for(int f = 0; f < count; ++f) {
				resultDatas[f] = cols[f].newInstance(ICursor.FETCHCOUNT);
			}
		}
		
		for(int f = 0; f < count; ++f) {
			resultDatas[f].add(cols[f], pos);
		}
		
		if (pos < rowCount) {
			++rowIndex; // 后移下一行
		} else {
			// 继续取一批数据
			Sequence data = cursor.fuzzyFetch(999);
			if (data == null || data.length() <= 0) {
				rowIndex = -1; // 要取的数据已空
				cursor = null;
			} else {
				rowCount = data.length();
				rowIndex = 1;
				for(int f = 0; f < count; ++f) {
					cols[f] = data.getFieldValueArray(f);
				}
			}
		}
	}
	
	public boolean hasNext() {
		return rowIndex != -1;
	}
	
	/**
	 * Callers must check hasNext on both nodes first, because an exhausted node can have null
	 * colDatas. The first nonzero field comparison decides: with fields {2,0}, equal field 2 and a
	 * smaller field 0 give a negative result.
	 */
	public int compareTo(LoserTreeNode other) {
		int row = rowIndex;
		int otherRow = other.rowIndex;
		IArray []cols = colDatas;
		IArray []otherCols = other.colDatas;
		
		for(int f : mergeFields) {
			int cmp = cols[f].compareTo(row, otherCols[f], otherRow);
			if (cmp != 0) {
				return cmp;
			}
		}
		
		return 0;
	}
}
