// Stand-in for the missing IDE framework: an undoable change of a script grid as a whole: rows or columns inserted or removed, arguments set, cells swapped.
package com.quatafen.ide.spl;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Area;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.IAtomicCmd;
import com.quatafen.ide.common.control.CellRect;
import com.quatafen.ide.common.control.CellSelection;
import com.quatafen.ide.spl.control.SplControl;

import java.util.List;

/**
 * execute applies the change chosen by type to the control's cell set and returns a command of the
 * opposite type that undoes it. Removals keep the removed cells as value, and executing an
 * INSERT_ROW or INSERT_COL that holds such a list writes their texts back. SET_PARAM is undone
 * with the old arguments and SWAP_RECT with the same cells.
 */
public class AtomicSpl implements IAtomicCmd {
	public static final byte INSERT_ROW = 1;
	public static final byte APPEND_ROW = 2;
	public static final byte REMOVE_ROW = 3;
	public static final byte INSERT_COL = 4;
	public static final byte APPEND_COL = 5;
	public static final byte REMOVE_COL = 6;
	/** value: the new arguments (a ParamList). */
	public static final byte SET_PARAM = 7;
	/** value: the cut cells (a CellSelection); they change places with the cells of rect. */
	public static final byte SWAP_RECT = 16;

	private final SplControl control;
	private byte type;
	private CellRect rect;
	private Object value;

	public AtomicSpl(SplControl control) {
		this.control = control;
	}

	public void setType(byte type) {
		this.type = type;
	}

	public void setRect(CellRect rect) {
		this.rect = rect;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Makes the change; the returned command undoes it.
	 */
	public IAtomicCmd execute() {
		PgmCellSet cs = control.cellSet;
		AtomicSpl undo = new AtomicSpl(control);
		switch (type) {
		case INSERT_ROW:
		case APPEND_ROW: {
			int row = type == APPEND_ROW ? cs.getRowCount() + 1 : rect.getBeginRow();
			control.insertRows(row, rect.getRowCount());
			undo.setType(REMOVE_ROW);
			undo.setRect(new CellRect(row, 1, rect.getRowCount(), cs.getColCount()));
			break;
		}
		case REMOVE_ROW: {
			List<NormalCell> removed = control.removeRows(rect.getBeginRow(), rect.getRowCount());
			undo.setType(INSERT_ROW);
			undo.setRect(rect);
			undo.setValue(removed);
			break;
		}
		case INSERT_COL:
		case APPEND_COL: {
			int col = type == APPEND_COL ? cs.getColCount() + 1 : rect.getBeginCol();
			control.insertCols(col, rect.getColCount());
			undo.setType(REMOVE_COL);
			undo.setRect(new CellRect(1, col, cs.getRowCount(), rect.getColCount()));
			break;
		}
		case REMOVE_COL: {
			List<NormalCell> removed = control.removeCols(rect.getBeginCol(), rect.getColCount());
			undo.setType(INSERT_COL);
			undo.setRect(rect);
			undo.setValue(removed);
			break;
		}
		case SET_PARAM:
			undo.setType(SET_PARAM);
			undo.setValue(cs.getParamList());
			cs.setParamList((ParamList) value);
			break;
		case SWAP_RECT:
			swap((CellSelection) value);
			undo.setType(SWAP_RECT);
			undo.setRect(rect);
			undo.setValue(value);
			break;
		default:
			throw new IllegalStateException("Unknown grid change " + type);
		}
		if ((type == INSERT_ROW || type == INSERT_COL) && value instanceof List) {
			restore((List<?>) value);
		}
		control.resetView();
		return undo;
	}

	/**
	 * Puts back the texts of removed cells.
	 */
	private void restore(List<?> cells) {
		PgmCellSet cs = control.cellSet;
		for (Object o : cells) {
			if (o instanceof NormalCell) {
				NormalCell nc = (NormalCell) o;
				INormalCell target = cs.getCell(nc.getRow(), nc.getCol());
				if (target != null) {
					target.setExpString(nc.getExpString());
				}
			}
		}
	}

	private void swap(CellSelection sel) {
		PgmCellSet cs = control.cellSet;
		Area src = sel.getSelectArea();
		int rows = Math.min(src.getEndRow() - src.getBeginRow(), rect.getRowCount() - 1) + 1;
		int cols = Math.min(src.getEndCol() - src.getBeginCol(), rect.getColCount() - 1) + 1;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				INormalCell a = cs.getCell(src.getBeginRow() + r, src.getBeginCol() + c);
				INormalCell b = cs.getCell(rect.getBeginRow() + r, rect.getBeginCol() + c);
				if (a == null || b == null) {
					continue;
				}
				String t = a.getExpString();
				a.setExpString(b.getExpString());
				b.setExpString(t);
			}
		}
	}

	public String toString() {
		return "grid change " + type;
	}
}
