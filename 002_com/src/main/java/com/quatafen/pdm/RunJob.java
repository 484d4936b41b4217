/*
 * Runs one slice of a PureTable, rows start through end, through assignment and other expressions
 * on a worker thread. Then it copies back into the source table every assigned column whose array
 * the slice replaced.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 用于多线程批量处理时情况
class RunJob extends Job
{
	private PureTable src;
	private Context ctx;
	private Expression[] assignExps;
	private Expression[] exps;
	private int start;
	private int end;
	
	public RunJob(PureTable src, int start, int end, Expression[] assignExps, Expression[] exps, Context ctx)
	{
		this.src = src;
		this.start = start;
		this.end = end;
		this.assignExps = assignExps;
		this.exps = exps;
		this.ctx = ctx;
	}
	
	public void run()
	{
		PureTable sub = src.getSubset(start, end);
		DataStruct ds = src.dataStruct();
		// The clone keeps the slice's original column references, so the reference test below can
		// spot columns that run replaced.
		IArray []colDatas = sub.getColDatas().clone();
		int colCount = assignExps.length;
		int []fields = new int[colCount];
		for (int i = 0; i < colCount; ++i) {
			fields[i] = assignExps[i].getFieldIndex(ds);
		}
		
		sub.run(assignExps, exps, ctx);
		
		IArray []newColDatas = sub.getColDatas();
		for (int i = 0; i < colCount; ++i) {
			int f = fields[i];
			IArray oldCol = colDatas[f];
			IArray newCol = newColDatas[f];
			if (oldCol != newCol) {
				// 把赋值列的值拷贝回到源纯表中
				IArray arr = src.getColDatas()[f];
				// Source row j runs from start to end while slice row k starts at 1.
				for (int j = start, k = 1; j <= end; ++j, ++k) {
					arr.set(j, newCol, k);
				}
			}
		}
	}
}
