// Stand-in for the missing calculation engine: collects grouped aggregates batch by batch.
package com.quatafen.dm.op;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;

public abstract class IGroupsResult {
	public abstract void push(Sequence seq, Context ctx);

	public abstract Table getResultTable();

	/** Feeds every batch of the cursor. */
	public void push(ICursor cursor) {
		throw new RQException("grouping a cursor is not supported by the stand-in engine");
	}

	public void finish(Context ctx) {
	}

	public Object result() {
		return getResultTable();
	}

	/** Merges the results of several parallel groupings. */
	public Table combineGroupsResult(IGroupsResult[] results, Context ctx) {
		throw new RQException("combining parallel groupings is not supported by the stand-in engine");
	}
}
