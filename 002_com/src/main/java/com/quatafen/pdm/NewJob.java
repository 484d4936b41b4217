/*
 * Builds a new PureTable from one table segment through newTable with the given structure,
 * expressions and option, wrapped as a Job for multi-threaded segment work; getResult calls join,
 * then returns what run stored.
 */
package com.quatafen.pdm;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 给定列的分段多线程计算
class NewJob extends Job {
	private PureTable table;
	private DataStruct newDs;
	private Expression []exps;
	private String opt;
	private Context ctx;
	
	private PureTable result;

	public NewJob(PureTable table, DataStruct newDs, Expression []exps, String opt, Context ctx) {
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
