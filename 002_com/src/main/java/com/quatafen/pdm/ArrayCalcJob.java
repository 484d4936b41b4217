/*
 * Evaluates one expression over all rows of a table as a Job so segments can run on separate
 * threads; getResult calls join before returning the array run stored.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 给定列的数组计算，用于分段多线程计算
class ArrayCalcJob extends Job {
	private Table table;
	private Expression exp;
	private Context ctx;
	
	private IArray result;

	public ArrayCalcJob(Table table, Expression exp, Context ctx) {
		this.table = table;
		this.exp = exp;
		this.ctx = ctx;
	}

	public void run() {
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(table);
		stack.push(current);

		try {
			result = exp.calculateAll(ctx);
		} finally {
			// Popping in finally keeps the context's compute stack balanced if calculateAll
			// throws.
			stack.pop();
		}
	}

	public IArray getResult() {
		join();
		return result;
	}
}
