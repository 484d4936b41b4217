/*
 * Table of field cluster rows owned by a PanelFieldCluster. Real value edits are reported to the
 * owner. When the selected row changes, the owner saves the row being left and then loads the new
 * one. If the save fails, the old row is selected again.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class ClusterTable extends JTableEx{
	private static final long serialVersionUID = 1L;
	
	final PanelFieldCluster owner;
	
	ClusterTable(PanelFieldCluster o, String[] colNames){
		super(colNames);
		owner = o;
	}
	
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // An unchanged value is neither stored nor reported.
        if (!isItemDataChanged(row, column, aValue)) {
            return;
        }
        super.setValueAt(aValue, row, column);
        if (owner.ignoreChanges) {
            return;
        }
        owner.setDataChanged();
    }

    public void doubleClicked(int xpos, int ypos, final int row, final int col, final MouseEvent e) {
        switch (col) {
        case 1: // 字段群编号
            // Only column 1 opens a text edit dialog on double click.
            GMQuery.dialogEditTableText(GVQuery.appFrame, owner.table, row, col);
            break;
        }
    }
	
    @Override
	public void rowfocusChanged(final int oldRow, final int newRow) {
        if (owner.ignoreChanges) return;
        // The new row is loaded only after the editor's data has been saved into the row being
        // left.
        if (!owner.saveRow(oldRow)) {
            if (oldRow > -1) {
                // Reselection runs later on the event queue. The flag is set so that any
                // rowfocusChanged call this causes stops at the first check.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        owner.ignoreChanges = true;
                        try {
                            owner.table.acceptText();
                            owner.table.setRowSelectionInterval(oldRow, oldRow);
                            owner.table.setEditingRow(oldRow);
                        } finally {
                            owner.ignoreChanges = false;
                        }
                    }
                });
            }
            return;
        }
        owner.loadRow(newRow);
    }
}
