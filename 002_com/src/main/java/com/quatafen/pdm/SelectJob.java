/*
 * Selects records of one table segment as a Job, either by one filter expression or by filter
 * expressions matched against values; getResult calls join, then returns the Sequence.
 */
package com.quatafen.pdm;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 给定列的分段多线程计算
class SelectJob extends Job {
	private Table table;
	private Expression exp;
	private Expression []fltExps;
	private Object []vals;
	private String opt;
	private Context ctx;
	
	private Sequence result;

	public SelectJob(Table table, Expression exp, String opt, Context ctx) {
		this.table = table;
		this.exp = exp;
		this.opt = opt;
		this.ctx = ctx;
	}

	public SelectJob(Table table, Expression []fltExps, Object []vals, String opt, Context ctx) {
		this.table = table;
		this.fltExps = fltExps;
		this.vals = vals;
		this.opt = opt;
		this.ctx = ctx;
	}
	
	public void run() {
		// Only the second constructor sets fltExps, so null means the single-expression filter in
		// exp is used.
		if (fltExps == null) {
			result = (Sequence)table.select(exp, opt, ctx);
		} else {
			result = (Sequence)table.select(fltExps, vals, opt, ctx);
		}
	}

	public Sequence getResult() {
		join();
		return result;
	}
}
