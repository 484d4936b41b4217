// Stand-in for the missing calculation engine: base of the member functions of a table sequence.
package com.quatafen.expression;

import com.quatafen.dm.Table;

public abstract class TableFunction extends MemberFunction {
	protected Table srcTable;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Table;
	}

	public void setDotLeftObject(Object obj) {
		srcTable = (Table) obj;
	}

	public void releaseDotLeftObject() {
		srcTable = null;
	}
}
