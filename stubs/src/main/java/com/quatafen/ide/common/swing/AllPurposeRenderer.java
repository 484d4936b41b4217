// Stand-in for the missing IDE framework: renders any cell value as text (Boolean as a check box).
package com.quatafen.ide.common.swing;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class AllPurposeRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 1L;

	private final CheckBoxRenderer boolRenderer = new CheckBoxRenderer();

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (value instanceof Boolean) {
			return boolRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}
		if (value instanceof Number) {
			setHorizontalAlignment(RIGHT);
		} else {
			setHorizontalAlignment(LEFT);
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
