// Stand-in for the missing calculation engine: a reference to a cell of the cell set (A1).
package com.quatafen.expression;

import com.quatafen.cellset.INormalCell;
import com.quatafen.dm.Context;

public class CSVariable extends Node {
	private INormalCell cell;

	public CSVariable(INormalCell cell) {
		this.cell = cell;
	}

	public INormalCell getSourceCell() {
		return cell;
	}

	public Object calculate(Context ctx) {
		return cell.getValue();
	}

	public Object assign(Object value, Context ctx) {
		cell.setValue(value);
		return value;
	}

	public String toString() {
		return cell.getCellId();
	}
}
