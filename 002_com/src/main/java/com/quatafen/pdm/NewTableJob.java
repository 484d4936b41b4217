/*
 * Runs newTable on one PureTable segment with the given data structure, expressions and option
 * string as a Job for multi-threaded work; getResult calls join, then returns the table run
 * stored.
 */
package com.quatafen.pdm;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 给定列的分段多线程计算
class NewTableJob extends Job {
	private PureTable table;
	private DataStruct newDs;
	private Expression []exps;
	private String opt;
	private Context ctx;
	
	private PureTable result;

	public NewTableJob(PureTable table, DataStruct newDs, Expression []exps, String opt, Context ctx) {
		this.table = table;
		this.newDs = newDs;
		this.exps = exps;
		this.opt = opt;
		this.ctx = ctx;
	}

	public void run() {
		result = table.newTable(newDs, exps, opt, ctx);
	}

	public PureTable getResult() {
		join();
		return result;
	}
}
