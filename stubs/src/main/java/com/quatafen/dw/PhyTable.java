// Stand-in for the missing calculation engine: a table (base or annex) of a composite table file.
package com.quatafen.dw;

import com.quatafen.dm.Context;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;

public abstract class PhyTable implements IPhyTable {
	public abstract String getTableName();

	public abstract ICursor cursor(Expression[] exps, String[] fields, Context ctx);

	public abstract PhyTable getAnnexTable(String name);

	public abstract int getDataBlockCount();

	public abstract ComTable getGroupTable();
}
