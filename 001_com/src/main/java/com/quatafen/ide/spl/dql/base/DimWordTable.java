/*
 * Dimension-word table tied to its PanelDimWord through the panel's adjusting flag. Edits notify
 * the panel unless it is adjusting. Double-clicking column 1 opens a text editor on that cell.
 * When focus leaves a row that fails checkRowChange, the selection is put back on the old row;
 * otherwise the new row becomes the panel's current row.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

// 维词汇表
class DimWordTable extends JTableEx {
	/**
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;
	final PanelDimWord panel;

	/**
	 * 构造方法
	 * 
	 * @param panel
	 *            PanelDimWord
	 * @param columnNames
	 */
	DimWordTable(PanelDimWord panel, String[] columnNames) {
		super(columnNames);
		this.panel = panel;
	}

	public void setValueAt(Object aValue, int row, int column) {
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		// The value is stored even while adjusting; only the change notification is skipped.
		if (PanelDimWord.isAdjusting(this.panel)) {
			return;
		}
		this.panel.dataChanged();
	}

	public void doubleClicked(int xpos, int ypos, int row, int col,
			MouseEvent e) {
		switch (col) {
		case 1:
			GMDql.dialogEditTableText(
					PanelDimWord.getTableDim(this.panel), row, col);
			break;
		}
	}

	public void rowfocusChanged(final int oldRow, int newRow) {
		if (PanelDimWord.isAdjusting(this.panel)) {
			return;
		}
		if (!PanelDimWord.checkRowChange(this.panel, oldRow)) {
			// invokeLater runs the restore after the current event has been handled, on the event
			// thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						// While the flag is true, any rowfocusChanged or setValueAt call made
						// during the restore returns early. The finally block clears the flag even
						// if a step throws.
						PanelDimWord.setAdjusting(DimWordTable.this.panel,
								true);
						PanelDimWord.getTableDim(DimWordTable.this.panel)
								.acceptText();
						PanelDimWord.getTableDim(DimWordTable.this.panel)
								.selectRow(oldRow);
						GMDql.scrollTableRowToVisible(PanelDimWord
								.getTableDim(DimWordTable.this.panel), oldRow);
					} finally {
						PanelDimWord.setAdjusting(DimWordTable.this.panel,
								false);
					}
				}
			});
			return;
		}
		// Reached only when the old row passed checkRowChange.
		PanelDimWord.setCurrentRow(this.panel, newRow);
	}
}
