// Stand-in for the missing calculation engine: a table read through a cursor; attaching an
// operation gives a copy whose cursors apply it.
package com.quatafen.pseudo;

import java.util.ArrayList;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.Operable;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;

public abstract class Pseudo extends Operable implements Cloneable {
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

	/**
	 * A copy of this pseudo table with op attached; this one stays as it is, so the operations of
	 * one query do not reach the next query on the same table.
	 */
	@SuppressWarnings("unchecked")
	public Operable addOperation(Operation op, Context ctx) {
		Pseudo copy;
		try {
			copy = (Pseudo)clone();
		} catch (CloneNotSupportedException e) {
			throw new RQException(e.getMessage(), e);
		}
		copy.opList = (ArrayList<Operation>)opList.clone();
		copy.opList.add(op);
		if (copy.ctx == null) copy.ctx = ctx;
		return copy;
	}

	/** Attaches this pseudo table's operations to a cursor made from it. */
	protected ICursor addOperations(ICursor cursor) {
		for (Operation op : opList) cursor.addOperation(op, ctx);
		return cursor;
	}
}
