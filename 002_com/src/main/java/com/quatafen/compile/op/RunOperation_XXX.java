/*
 * Base for operations run over a Sequence. On its first call, process does a one-time setup, then
 * sends PureTable and Table input to separate overridable handlers. The field layout captured at
 * setup is shared by the field helpers. A cell set reached through the current cell lets
 * subclasses read and write grid cells. Sequence member storage can be fetched from an object or
 * from a named context parameter.
 */
package com.quatafen.compile.op;

import com.quatafen.array.IArray;
import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Param;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.op.Run;
import com.quatafen.expression.Expression;
import com.quatafen.optimize.function.SequenceFunc_XXX;
import com.quatafen.pdm.PureTable;

public class RunOperation_XXX extends Run {
	/**
	 * Set after the first process call, so the data structure and init run only once per instance;
	 * later calls reuse the first sequence's layout.
	 */
	protected boolean init = false;
	protected DataStruct ds;
	protected INormalCell currentCell; // 附加运算的单元格

	public RunOperation_XXX(Expression exp) {
		super(exp);
	}

	public Sequence process(Sequence seq, Context ctx) {
		if (!init) {
			// ds is captured before init so that init can already use isField and getFieldIndex; a
			// sequence that is not a Table throws here, before init runs.
			ds = getDataStruct(seq);
			init(seq, ctx);
			init = true;
		}
		// PureTable is tested before Table; any other sequence type reaches the throw below.
		if (seq instanceof PureTable) {
			return processPureTable(seq, ctx);
		} else if (seq instanceof Table) {
			return processTable(seq, ctx);
		}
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

	protected DataStruct getDataStruct(Sequence seq) {
		if (seq instanceof Table) {
			return ((Table) seq).dataStruct();
		}
		throw new RuntimeException();
	}

	/**
	 * Uses the structure captured on the first process call; an index below zero means the name is
	 * not a field.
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


	/**
	 * 设置附加运算的单元格，生成的代码通过它取、设网格中单元格的值
	 */
	public void setCurrentCell(INormalCell cell) {
		this.currentCell = cell;
	}

	/**
	 * Throws RQException when setCurrentCell was never called or the cell's owner is not a
	 * CellSet, so every cell accessor below needs a current cell set first.
	 */
	private CellSet getCellSet() {
		if (currentCell == null || !(currentCell.getCellSet() instanceof CellSet)) {
			throw new RQException(getClass().getSimpleName() + ": no cell set");
		}
		return (CellSet)currentCell.getCellSet();
	}

	protected Object getObject(String cellId) {
		INormalCell cell = getCellSet().getCell(cellId);
		if (cell == null) {
			throw new RQException(cellId + ": no such cell");
		}
		return cell.getValue();
	}

	protected Object getObject(int r, int c) {
		return getCellSet().getCell(r, c).getValue();
	}

	protected void setObject(int r, int c, Object value) {
		getCellSet().getCell(r, c).setValue(value);
	}

	/**
	 * 取序列成员的存储数组，见SequenceFunc_XXX.getDatas
	 */
	protected Object getDatas(Object obj) {
		return SequenceFunc_XXX.getDatas(obj);
	}

	/**
	 * Looks the name up in the context's parameters; a missing parameter throws instead of passing
	 * null on.
	 */
	protected Object getDatas(String name, Context ctx) {
		Param param = ctx.getParam(name);
		if (param == null) {
			throw new RQException(name + ": no such parameter");
		}
		return SequenceFunc_XXX.getDatas(param.getValue());
	}
}
