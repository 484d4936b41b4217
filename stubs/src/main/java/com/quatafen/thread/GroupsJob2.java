// Stand-in for the missing calculation engine: groups the rows of a table whose key hash falls
// in this job's share (hash % hashEnd == hashStart), for parallel grouping.
package com.quatafen.thread;

import com.quatafen.array.IntArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.pdm.op.GroupsResult;

public class GroupsJob2 extends Job {
	private Sequence table;
	private Object key; // the key array, or an array of key arrays
	private IntArray hashValue;
	private int hashStart;
	private int hashEnd;
	private GroupsResult groupsResult;

	public GroupsJob2(Sequence table, Object key, IntArray hashValue, Expression[] exps, String[] names,
			Expression[] calcExps, String[] calcNames, String opt, Context ctx, int capacity) {
		this.table = table;
		this.key = key;
		this.hashValue = hashValue;
		groupsResult = new GroupsResult(exps, names, calcExps, calcNames, opt, ctx);
		groupsResult.setCapacity(capacity);
	}

	public void setHashStart(int hashStart) {
		this.hashStart = hashStart;
	}

	public void setHashEnd(int hashEnd) {
		this.hashEnd = hashEnd;
	}

	public void run() {
		groupsResult.push(table, key, hashValue, hashStart, hashEnd);
	}

	public GroupsResult getGroupsResult() {
		return groupsResult;
	}
}
