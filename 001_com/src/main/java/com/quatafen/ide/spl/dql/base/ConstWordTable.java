/*
 * Constant-word table that reports real edits to its PanelDimWord. Writes that leave a cell
 * unchanged are dropped. Double-clicking column 2 opens a sequence editor on that cell and stores
 * the confirmed result back.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.Sequence;
import com.quatafen.ide.spl.dql.dialog.DialogEditSequence;
import com.quatafen.util.Variant;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

// 常量词表
class ConstWordTable extends JTableEx {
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
	 * @param title
	 */
	ConstWordTable(PanelDimWord panel, String title) {
		super(title);
		this.panel = panel;
	}

	public void setValueAt(Object aValue, int row, int column) {
		// A write that would not change the value stops here, so dataChanged is not fired for it.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		this.panel.dataChanged();
	}

	public void doubleClicked(int xpos, int ypos, int row, int col,
			MouseEvent e) {
		if (col != 2) {
			return;
		}

		this.panel.tableConst.acceptText();
		Object data = this.panel.tableConst.data.getValueAt(row, col);
		DialogEditSequence des = new DialogEditSequence(false);
		// String content is parsed with Variant.parse first, so the editor receives a typed value
		// rather than raw text.
		if (data != null && data instanceof String) {
			data = Variant.parse((String) data, false);
		}
		des.setObject(data);
		des.setVisible(true);
		if (des.getOption() == JOptionPane.OK_OPTION) {
			Sequence seq = des.getSequence();
			// The result depends on the element count: an empty or null sequence stores null, a
			// one-element sequence stores that element itself, and two or more store the text from
			// getSequenceString.
			if (seq == null || seq.length() < 1) {
				data = null;
			} else if (seq.length() == 1) {
				data = seq.get(1);
			} else {
				data = des.getSequenceString();
			}
			this.panel.tableConst.data.setValueAt(data, row, col);
			this.panel.tableConst.acceptText();
			this.panel.dataChanged();
		}
	}
}
