package com.quatafen.compile.op;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.op.Run;
import com.quatafen.expression.Expression;
import com.quatafen.pdm.PureTable;

public class RunOperation_XXX extends Run {
	protected boolean init = false;
	protected DataStruct ds;

	public RunOperation_XXX(Expression exp) {
		super(exp);
	}

	/**
	 * The data structure and init run only on the first call; later batches are assumed to share
	 * the first batch's structure.
	 */
	public Sequence process(Sequence seq, Context ctx) {
		if (!init) {
			ds = getDataStruct(seq);
			init(seq, ctx);
			init = true;
		}
		// PureTable is checked before Table so the more specific type wins when both tests would
		// pass.
		if (seq instanceof PureTable) {
			return processPureTable(seq, ctx);
		} else if (seq instanceof Table) {
			return processTable(seq, ctx);
		}
		// Any sequence that is neither a PureTable nor a Table is rejected.
		throw new RuntimeException();
	}

	protected Sequence init(Sequence seq, Context ctx) {
		throw new RuntimeException();
	}

	protected Sequence processPureTable(Sequence seq, Context ctx) {
		throw new RuntimeException();
	}

	protected Sequence processTable(Sequence seq, Context ctx) {
		throw new RuntimeException();
	}

	/**
	 * Only Table instances carry a data structure here; anything else throws, which also makes the
	 * first process call fail.
	 */
	protected DataStruct getDataStruct(Sequence seq) {
		if (seq instanceof Table) {
			return ((Table) seq).dataStruct();
		}
		throw new RuntimeException();
	}

	/**
	 * Valid only after the first process call has set ds; earlier use throws a
	 * NullPointerException.
	 */
	protected boolean isField(String field) {
		if (ds.getFieldIndex(field) >= 0)
			return true;
		return false;
	}

	protected int getFieldIndex(String field) {
		return ds.getFieldIndex(field);
	}

	protected IArray getArray(PureTable table, String field) {
		return table.getFieldValueArray(field);
	}

	protected IArray getArray(PureTable table, int field) {
		return table.getFieldValueArray(field);
	}

}
