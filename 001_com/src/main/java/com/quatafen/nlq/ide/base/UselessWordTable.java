/*
 * Table used by PanelUselessWord: it reports real cell edits to the owner's dataChanged and opens
 * a text dialog when a name cell is double-clicked.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;

import java.awt.event.MouseEvent;

class UselessWordTable extends JTableEx {

	private static final long serialVersionUID = 1L;

	final PanelUselessWord owner;

    UselessWordTable(PanelUselessWord owner, String[] columnNames) {
        super(columnNames);
        this.owner = owner;
    }
    @Override
    public void setValueAt(Object aValue, int row, int column) {
        // A write that isItemDataChanged treats as no change is dropped. Real changes are stored,
        // then reported unless the owner is initializing.
        if (!isItemDataChanged(row, column, aValue)) {
            return;
        }
        super.setValueAt(aValue, row, column);
        if (owner.initializing) {
            return;
        }
        owner.dataChanged();
    }

    public void doubleClicked(int xpos, int ypos,
                              int row, int col,
                              MouseEvent e) {
        // Only column 1, the name column, reacts to double-clicks.
        switch (col) {
            case 1:
                // 名称列编辑
                GMQuery.dialogEditTableText(GVQuery.appFrame, owner.table, row, col);
                break;
        }
    }
}
