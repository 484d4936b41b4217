// Stand-in for the missing calculation engine: #A1, the loop count of the for-cell A1.
package com.quatafen.expression;

import com.quatafen.cellset.INormalCell;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public class ForCellCurSeq extends Node {
	private INormalCell cell;

	public ForCellCurSeq(INormalCell cell) {
		this.cell = cell;
	}

	public INormalCell getCell() {
		return cell;
	}

	public Object calculate(Context ctx) {
		throw new RQException("#" + cell.getCellId() + ": loop counters are not supported by the stand-in engine");
	}

	public String toString() {
		return "#" + cell.getCellId();
	}
}
