// Stand-in for the missing calculation engine: base of the member functions of a physical table.
package com.quatafen.expression;

import com.quatafen.dw.IPhyTable;

public abstract class PhyTableFunction extends MemberFunction {
	protected IPhyTable table;

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof IPhyTable;
	}

	public void setDotLeftObject(Object obj) {
		table = (IPhyTable) obj;
	}

	public void releaseDotLeftObject() {
		table = null;
	}
}
