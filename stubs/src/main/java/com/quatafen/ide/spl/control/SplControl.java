// Stand-in for the missing IDE framework: the scrolling grid that shows a script cell set, with row and column headers, an active cell and break points.
package com.quatafen.ide.spl.control;

import com.quatafen.cellset.datamodel.CellSet;
import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.CellLocation;
import com.quatafen.ide.spl.SheetSpl;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class SplControl extends JScrollPane {
	private static final long serialVersionUID = 1L;

	/** The cell set shown. */
	public PgmCellSet cellSet;
	/** The panel that draws and edits the cells. */
	public ContentPanel contentView;
	/** The sheet that holds this grid. */
	protected SheetSpl sheet;
	/** Told of selections and edits. */
	protected SplEditor editor;

	protected CellLocation activeCell;
	protected ArrayList<CellLocation> breakPoints = new ArrayList<CellLocation>();

	public SplControl(int rows, int cols) {
		cellSet = new PgmCellSet(rows, cols);
	}

	public void setSheet(SheetSpl sheet) {
		this.sheet = sheet;
	}

	public void setEditor(SplEditor editor) {
		this.editor = editor;
	}

	/**
	 * Shows the cell set: a new content panel with its headers.
	 */
	public void setCellSet(PgmCellSet cs) {
		this.cellSet = cs;
		contentView = newContentPanel(cs);
		setViewportView(contentView);
		setRowHeaderView(new Header(true));
		setColumnHeaderView(new Header(false));
		activeCell = null;
		revalidate();
		repaint();
	}

	protected ContentPanel newContentPanel(CellSet cs) {
		return new ContentPanel(cs, 1, cs.getRowCount(), 1, cs.getColCount(), true, true, this, sheet);
	}

	public PgmCellSet getCellSet() {
		return cellSet;
	}

	public ContentPanel getContentPanel() {
		return contentView;
	}

	public CellLocation getActiveCell() {
		return activeCell;
	}

	public void setActiveCell(CellLocation cl) {
		activeCell = cl;
		if (contentView != null) {
			contentView.repaint();
		}
	}

	public ArrayList<CellLocation> getBreakPoints() {
		return breakPoints;
	}

	/**
	 * Sets a break point on the cell, or removes the one it has.
	 */
	public void setBreakPoint(int row, int col) {
		for (int i = 0; i < breakPoints.size(); i++) {
			CellLocation cl = breakPoints.get(i);
			if (cl.getRow() == row && cl.getCol() == col) {
				breakPoints.remove(i);
				repaint();
				return;
			}
		}
		breakPoints.add(new CellLocation(row, col));
		repaint();
	}

	public boolean isBreakPoint(int row, int col) {
		for (CellLocation cl : breakPoints) {
			if (cl.getRow() == row && cl.getCol() == col) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shape changes go through these, so that a subclass can send them elsewhere.
	 */
	protected List<NormalCell> insertRow(PgmCellSet cs, int row, int size) {
		return cs.insertRow(row, size);
	}

	protected void addRow(PgmCellSet cs, int size) {
		cs.addRow(size);
	}

	protected List<NormalCell> removeRow(PgmCellSet cs, int row, int size) {
		return cs.removeRow(row, size);
	}

	protected List<NormalCell> insertCol(PgmCellSet cs, int col, int size) {
		return cs.insertCol(col, size);
	}

	protected void addCol(PgmCellSet cs, int size) {
		cs.addCol(size);
	}

	protected List<NormalCell> removeCol(PgmCellSet cs, int col, int size) {
		return cs.removeCol(col, size);
	}

	/**
	 * Inserts count rows before row (past the last row: appends) and redraws; the cells made.
	 */
	public List<NormalCell> insertRows(int row, int count) {
		List<NormalCell> cells;
		if (row > cellSet.getRowCount()) {
			addRow(cellSet, count);
			cells = null;
		} else {
			cells = insertRow(cellSet, row, count);
		}
		resetView();
		return cells;
	}

	/**
	 * Removes count rows from row and redraws; the cells removed.
	 */
	public List<NormalCell> removeRows(int row, int count) {
		List<NormalCell> cells = removeRow(cellSet, row, count);
		resetView();
		return cells;
	}

	public List<NormalCell> insertCols(int col, int count) {
		List<NormalCell> cells;
		if (col > cellSet.getColCount()) {
			addCol(cellSet, count);
			cells = null;
		} else {
			cells = insertCol(cellSet, col, count);
		}
		resetView();
		return cells;
	}

	public List<NormalCell> removeCols(int col, int count) {
		List<NormalCell> cells = removeCol(cellSet, col, count);
		resetView();
		return cells;
	}

	/**
	 * Redraws the grid after the cell set changed its shape.
	 */
	public void resetView() {
		if (contentView != null) {
			contentView.resetSize();
		}
		if (getRowHeader() != null && getRowHeader().getView() != null) {
			getRowHeader().getView().revalidate();
		}
		if (getColumnHeader() != null && getColumnHeader().getView() != null) {
			getColumnHeader().getView().revalidate();
		}
		revalidate();
		repaint();
	}

	/** Row numbers (left) or column names (top); a click selects the row or column. */
	private class Header extends JComponent {
		private static final long serialVersionUID = 1L;
		private final boolean isRow;

		Header(final boolean isRow) {
			this.isRow = isRow;
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (contentView == null) {
						return;
					}
					if (isRow) {
						int r = e.getY() / ContentPanel.ROW_HEIGHT + 1;
						contentView.selectRows(r, e.isShiftDown());
					} else {
						int c = e.getX() / ContentPanel.COL_WIDTH + 1;
						contentView.selectCols(c, e.isShiftDown());
					}
				}
			});
		}

		public Dimension getPreferredSize() {
			if (isRow) {
				return new Dimension(40, cellSet.getRowCount() * ContentPanel.ROW_HEIGHT);
			}
			return new Dimension(cellSet.getColCount() * ContentPanel.COL_WIDTH, ContentPanel.ROW_HEIGHT);
		}

		protected void paintComponent(Graphics g) {
			g.setColor(new Color(230, 230, 230));
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.gray);
			if (isRow) {
				for (int r = 1; r <= cellSet.getRowCount(); r++) {
					int y = (r - 1) * ContentPanel.ROW_HEIGHT;
					g.drawLine(0, y + ContentPanel.ROW_HEIGHT - 1, getWidth(), y + ContentPanel.ROW_HEIGHT - 1);
					g.setColor(Color.black);
					g.drawString(CellLocation.toRow(r), 4, y + ContentPanel.ROW_HEIGHT - 5);
					g.setColor(Color.gray);
				}
			} else {
				for (int c = 1; c <= cellSet.getColCount(); c++) {
					int x = (c - 1) * ContentPanel.COL_WIDTH;
					g.drawLine(x + ContentPanel.COL_WIDTH - 1, 0, x + ContentPanel.COL_WIDTH - 1, getHeight());
					g.setColor(Color.black);
					g.drawString(CellLocation.toCol(c), x + ContentPanel.COL_WIDTH / 2 - 4, ContentPanel.ROW_HEIGHT - 5);
					g.setColor(Color.gray);
				}
			}
		}
	}
}
