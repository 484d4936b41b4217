// Stand-in for the missing IDE framework: the editor of a script grid: selection, undoable edits, copy, cut and paste, rows and columns.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.Area;
import com.quatafen.common.Matrix;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.IAtomicCmd;
import com.quatafen.ide.common.control.CellRect;
import com.quatafen.ide.common.control.CellSelection;
import com.quatafen.ide.spl.AtomicCell;
import com.quatafen.ide.spl.AtomicSpl;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.SheetSpl;

import java.util.LinkedList;
import java.util.Vector;

public class SplEditor {
	private static final int UNDO_LIMIT = 100;

	protected SheetSpl sheet;
	protected EditControl control;

	/** How the cells are selected (GCSpl.SELECT_STATE_...). */
	public byte selectState = 0;
	/** Rows (or columns) selected as a whole, 1-based. */
	public Vector<Integer> selectedRows = new Vector<Integer>();
	public Vector<Integer> selectedCols = new Vector<Integer>();

	private boolean dataChanged = false;
	private final LinkedList<Vector<IAtomicCmd>> undoList = new LinkedList<Vector<IAtomicCmd>>();
	private final LinkedList<Vector<IAtomicCmd>> redoList = new LinkedList<Vector<IAtomicCmd>>();

	public SplEditor(SheetSpl sheet) {
		this.sheet = sheet;
	}

	protected EditControl newEditControl(int rows, int cols) {
		EditControl c = new EditControl(rows, cols);
		c.setSheet(sheet);
		return c;
	}

	/**
	 * Shows the cell set in a new grid.
	 */
	public void setCellSet(PgmCellSet cs) {
		control = newEditControl(cs.getRowCount(), cs.getColCount());
		control.setEditor(this);
		control.setCellSet(cs);
		undoList.clear();
		redoList.clear();
	}

	public EditControl getComponent() {
		return control;
	}

	// ---------------------------------------------------------------- selection

	/**
	 * Told by the grid when the selection changed.
	 */
	public void selectionChanged(byte state, Area area) {
		selectState = state;
		selectedRows.clear();
		selectedCols.clear();
		if (area != null) {
			if (state == 3) {
				for (int r = area.getBeginRow(); r <= area.getEndRow(); r++) {
					selectedRows.add(r);
				}
			} else if (state == 4) {
				for (int c = area.getBeginCol(); c <= area.getEndCol(); c++) {
					selectedCols.add(c);
				}
			}
		}
		if (sheet != null) {
			sheet.selectStateChanged();
		}
	}

	/**
	 * The selected block, or null.
	 */
	public CellRect getSelectedRect() {
		Area a = control == null || control.contentView == null ? null : control.contentView.getSelectedArea();
		return a == null ? null : new CellRect(a);
	}

	/**
	 * The stand-in grid selects one block at a time.
	 */
	public boolean isMultiRectSelected() {
		return false;
	}

	// ---------------------------------------------------------------- commands

	/**
	 * Told by the grid when a cell's text was typed.
	 */
	public void cellTextInput(int row, int col, String text) {
		PgmNormalCell cell = control.cellSet.getPgmNormalCell(row, col);
		AtomicCell ac = new AtomicCell(control, cell);
		ac.setProperty(AtomicCell.CELL_EXP);
		ac.setValue(text);
		executeCmd(ac);
		if (sheet != null) {
			sheet.cellExpChanged(row, col, text);
		}
	}

	public void executeCmd(IAtomicCmd cmd) {
		Vector<IAtomicCmd> cmds = new Vector<IAtomicCmd>();
		cmds.add(cmd);
		executeCmd(cmds);
	}

	/**
	 * Runs the commands as one undoable step.
	 */
	public void executeCmd(Vector<IAtomicCmd> cmds) {
		if (cmds == null || cmds.isEmpty()) {
			return;
		}
		Vector<IAtomicCmd> undo = run(cmds);
		undoList.addFirst(undo);
		if (undoList.size() > UNDO_LIMIT) {
			undoList.removeLast();
		}
		redoList.clear();
		afterChange();
	}

	private Vector<IAtomicCmd> run(Vector<IAtomicCmd> cmds) {
		Vector<IAtomicCmd> reverse = new Vector<IAtomicCmd>();
		for (IAtomicCmd c : cmds) {
			IAtomicCmd u = c.execute();
			if (u != null) {
				reverse.add(0, u);
			}
		}
		return reverse;
	}

	private void afterChange() {
		setDataChanged(true);
		control.resetView();
		if (sheet != null) {
			sheet.refresh();
		}
	}

	public boolean canUndo() {
		return !undoList.isEmpty();
	}

	public boolean canRedo() {
		return !redoList.isEmpty();
	}

	public boolean undo() {
		if (undoList.isEmpty()) {
			return false;
		}
		redoList.addFirst(run(undoList.removeFirst()));
		afterChange();
		return true;
	}

	public boolean redo() {
		if (redoList.isEmpty()) {
			return false;
		}
		undoList.addFirst(run(redoList.removeFirst()));
		afterChange();
		return true;
	}

	public boolean isDataChanged() {
		return dataChanged;
	}

	public void setDataChanged(boolean changed) {
		dataChanged = changed;
	}

	/**
	 * Commands that empty the cells of the block (the tips too when type is 1).
	 */
	public Vector<IAtomicCmd> getClearRectCmds(CellRect rect, byte type) {
		Vector<IAtomicCmd> cmds = new Vector<IAtomicCmd>();
		PgmCellSet cs = control.cellSet;
		for (int r = rect.getBeginRow(); r <= rect.getEndRow() && r <= cs.getRowCount(); r++) {
			for (int c = rect.getBeginCol(); c <= rect.getEndCol() && c <= cs.getColCount(); c++) {
				PgmNormalCell cell = cs.getPgmNormalCell(r, c);
				if (cell.getExpString() != null) {
					AtomicCell ac = new AtomicCell(control, cell);
					ac.setValue(null);
					cmds.add(ac);
				}
				if (type == 1 && cell.getTip() != null) {
					AtomicCell ac = new AtomicCell(control, cell);
					ac.setProperty(AtomicCell.CELL_TIP);
					ac.setValue(null);
					cmds.add(ac);
				}
			}
		}
		return cmds;
	}

	public IAtomicCmd getAppendRows(int count) {
		AtomicSpl as = new AtomicSpl(control);
		as.setType(AtomicSpl.APPEND_ROW);
		as.setRect(new CellRect(control.cellSet.getRowCount() + 1, 1, count, 1));
		return as;
	}

	public IAtomicCmd getAppendCols(int count) {
		AtomicSpl as = new AtomicSpl(control);
		as.setType(AtomicSpl.APPEND_COL);
		as.setRect(new CellRect(1, control.cellSet.getColCount() + 1, 1, count));
		return as;
	}

	/**
	 * Inserts as many rows (columns when isRow is false) as are selected, before the
	 * selection; after it when after is set.
	 */
	public boolean insertRowsCols(boolean isRow, boolean after) {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return false;
		}
		AtomicSpl as = new AtomicSpl(control);
		if (isRow) {
			as.setType(AtomicSpl.INSERT_ROW);
			int row = after ? rect.getEndRow() + 1 : rect.getBeginRow();
			as.setRect(new CellRect(row, 1, rect.getRowCount(), 1));
		} else {
			as.setType(AtomicSpl.INSERT_COL);
			int col = after ? rect.getEndCol() + 1 : rect.getBeginCol();
			as.setRect(new CellRect(1, col, 1, rect.getColCount()));
		}
		executeCmd(as);
		return true;
	}

	/**
	 * Removes the selected rows (columns when isRow is false).
	 */
	public boolean removeRowsCols(boolean isRow) {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return false;
		}
		AtomicSpl as = new AtomicSpl(control);
		if (isRow) {
			if (rect.getRowCount() >= control.cellSet.getRowCount()) {
				return false;
			}
			as.setType(AtomicSpl.REMOVE_ROW);
			as.setRect(new CellRect(rect.getBeginRow(), 1, rect.getRowCount(), 1));
		} else {
			if (rect.getColCount() >= control.cellSet.getColCount()) {
				return false;
			}
			as.setType(AtomicSpl.REMOVE_COL);
			as.setRect(new CellRect(1, rect.getBeginCol(), 1, rect.getColCount()));
		}
		executeCmd(as);
		return true;
	}

	/**
	 * Empties the selected cells.
	 */
	public boolean clear() {
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return false;
		}
		executeCmd(getClearRectCmds(rect, (byte) 0));
		return true;
	}

	// ---------------------------------------------------------------- clipboard

	/**
	 * Copies the texts of the selected cells (also to the system clipboard, tab separated).
	 */
	public boolean copy() {
		control.getContentPanel().submitEditor();
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return false;
		}
		PgmCellSet cs = control.cellSet;
		Matrix m = new Matrix(rect.getRowCount(), rect.getColCount());
		StringBuffer sb = new StringBuffer();
		for (int r = 0; r < rect.getRowCount(); r++) {
			if (r > 0) {
				sb.append('\n');
			}
			for (int c = 0; c < rect.getColCount(); c++) {
				INormalCell cell = cs.getCell(rect.getBeginRow() + r, rect.getBeginCol() + c);
				String exp = cell == null ? null : cell.getExpString();
				m.set(r, c, exp);
				if (c > 0) {
					sb.append('\t');
				}
				if (exp != null) {
					sb.append(exp);
				}
			}
		}
		CellSelection sel = new CellSelection(m, rect, cs);
		sel.setSelectState(selectState);
		GVSpl.cellSelection = sel;
		GM.clipBoard(sb.toString());
		return true;
	}

	/**
	 * Copies, then marks the cells as cut: they are emptied when pasted elsewhere.
	 */
	public boolean cut() {
		if (!copy()) {
			return false;
		}
		GVSpl.cellSelection.setCutStatus();
		return true;
	}

	/**
	 * Pastes copied cells (else the clipboard's text) at the selection; rows and columns are
	 * added when needed.
	 */
	public boolean paste() {
		control.getContentPanel().submitEditor();
		CellRect rect = getSelectedRect();
		if (rect == null) {
			return false;
		}
		CellSelection sel = GVSpl.cellSelection;
		Matrix m;
		if (sel != null) {
			m = sel.matrix;
		} else {
			String text = GM.clipBoard(false);
			if (text == null) {
				return false;
			}
			m = GM.string2Matrix(text, false);
		}
		PgmCellSet cs = control.cellSet;
		Vector<IAtomicCmd> cmds = new Vector<IAtomicCmd>();
		if (sel != null && sel.isCutStatus() && sel.srcCellSet == cs) {
			cmds.addAll(getClearRectCmds(new CellRect(sel.getSelectArea()), (byte) 0));
		}
		int needRows = rect.getBeginRow() + m.getRowSize() - 1 - cs.getRowCount();
		int needCols = rect.getBeginCol() + m.getColSize() - 1 - cs.getColCount();
		if (needRows > 0) {
			getAppendRows(needRows).execute();
		}
		if (needCols > 0) {
			getAppendCols(needCols).execute();
		}
		for (int r = 0; r < m.getRowSize(); r++) {
			for (int c = 0; c < m.getColSize(); c++) {
				PgmNormalCell cell = cs.getPgmNormalCell(rect.getBeginRow() + r, rect.getBeginCol() + c);
				AtomicCell ac = new AtomicCell(control, cell);
				Object v = m.get(r, c);
				ac.setValue(v == null ? null : v.toString());
				cmds.add(ac);
			}
		}
		if (sel != null && sel.isCutStatus()) {
			GVSpl.cellSelection = null;
		}
		executeCmd(cmds);
		return true;
	}

	/** Alt+C; nothing in the base editor. */
	protected void altC() {
	}

	/** Alt+V; nothing in the base editor. */
	protected void altV() {
	}
}
