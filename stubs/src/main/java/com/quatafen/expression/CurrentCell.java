// Stand-in for the missing calculation engine: @, the cell being calculated.
package com.quatafen.expression;

import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.INormalCell;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public class CurrentCell extends Node {
	private ICellSet cs;

	public CurrentCell(ICellSet cs) {
		this.cs = cs;
	}

	public INormalCell getCell() {
		INormalCell cell = cs == null ? null : cs.getCurrent();
		if (cell == null) {
			throw new RQException("@: no cell is being calculated");
		}
		return cell;
	}

	public Object calculate(Context ctx) {
		return getCell().getValue();
	}

	public Object assign(Object value, Context ctx) {
		getCell().setValue(value);
		return value;
	}

	public String toString() {
		return "@";
	}
}
