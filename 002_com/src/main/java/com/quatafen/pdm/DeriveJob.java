/*
 * Runs Table.derive on one table with the given new data structure, expressions and option string
 * as a Job, so segments can be derived on separate threads; getResult calls join, then returns the
 * table run stored.
 */
package com.quatafen.pdm;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.thread.Job;

// 给定列的分段多线程计算
class DeriveJob extends Job {
	private Table table;
	private DataStruct newDs;
	private Expression []exps;
	private String opt;
	private Context ctx;
	
	private Table result;

	public DeriveJob(Table table, DataStruct newDs, Expression []exps, String opt, Context ctx) {
		this.table = table;
		this.newDs = newDs;
		this.exps = exps;
		this.opt = opt;
		this.ctx = ctx;
	}

	public void run() {
		result = table.derive(newDs, exps, opt, ctx);
	}

	public Table getResult() {
		join();
		return result;
	}
}
