// Stand-in for the missing calculation engine: a table read through a cursor, with the operations
// attached to it applied to every cursor made from it.
package com.quatafen.pseudo;

import java.util.ArrayList;

import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.Operable;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;

public abstract class Pseudo extends Operable {
	protected ArrayList<Operation> opList = new ArrayList<Operation>();
	protected Context ctx;
	protected Pseudo mcsTable; // the pseudo table whose segments this one follows

	/** A cursor of the given fields (all when null); exps are not used by the stand-in. */
	public abstract ICursor cursor(Expression[] exps, String[] fields);

	/** The fields the records come sorted by, null when not sorted. */
	public String[] getSortedColNames() {
		return null;
	}

	public void setMcsTable(Pseudo mcsTable) {
		this.mcsTable = mcsTable;
	}

	public Operable addOperation(Operation op, Context ctx) {
		opList.add(op);
		if (this.ctx == null) this.ctx = ctx;
		return this;
	}

	/** Attaches this pseudo table's operations to a cursor made from it. */
	protected ICursor addOperations(ICursor cursor) {
		for (Operation op : opList) cursor.addOperation(op, ctx);
		return cursor;
	}
}
