/*
 * Runs assignment expressions on one row range of a source table as a Job and copies every
 * replaced column back into those source rows.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 给定列的分段多线程计算
class SubsetRunJob extends Job {
	private PureTable src; // 源表
	private Context ctx;
	private Expression []assignExps; // assign引用的字段
	private Expression []exps;
	private int startIndex;
	private int endIndex;

	public SubsetRunJob(PureTable src, int start, int end, Expression []assignExps, Expression []exps, Context ctx) {
		this.src = src;
		this.startIndex = start;
		this.endIndex = end;
		this.assignExps = assignExps;
		this.exps = exps;
		this.ctx = ctx;
	}

	public void run() {
		PureTable sub = src.getSubset(startIndex, endIndex);
		DataStruct ds = src.dataStruct();
		// A clone of the column array keeps the pre-run column references, so a column that run
		// replaces can be detected by identity below.
		IArray []colDatas = sub.getColDatas().clone(); // 原序列
		int colCount = assignExps.length;
		int []fields = new int[colCount];
		
		for (int i = 0; i < colCount; ++i) {
			fields[i] = assignExps[i].getFieldIndex(ds);
		}
		
		sub.run(assignExps, exps, ctx);
		
		IArray []newColDatas = sub.getColDatas(); // 新序列
		for (int i = 0; i < colCount; ++i) {
			int f = fields[i];
			IArray oldCol = colDatas[f];
			IArray newCol = newColDatas[f];
			IArray arr;
			
			// 列被替换时才需要把新值写回源表
			if (oldCol != newCol) {
				arr = src.getColDatas()[f];
				// Subset row k maps to source row startIndex + k - 1; e.g. startIndex 101 sends
				// subset row 1 to source row 101.
				for (int j = startIndex, k = 1; j <= endIndex; ++j, ++k) {
					arr.set(j, newCol, k);
				}
			}
		}
	}
}
