// Stand-in for the missing IDE framework: a combo box of (code, display) pairs; it shows the displays and answers the codes.
package com.quatafen.ide.common.swing;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class JComboBoxEx extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	/** Codes, in the order of the shown displays. */
	private List<Object> codes = new ArrayList<Object>();

	public JComboBoxEx() {
		super(new DefaultComboBoxModel<Object>());
	}

	/**
	 * Items whose codes are their displays.
	 */
	public void setListData(Object[] items) {
		List<Object> list = new ArrayList<Object>();
		if (items != null) {
			for (Object o : items) {
				list.add(o);
			}
		}
		x_setData(list, list);
	}

	public void setListData(Vector items) {
		x_setData(items, items);
	}

	public void x_setData(List codeList, List dispList) {
		DefaultComboBoxModel<Object> m = new DefaultComboBoxModel<Object>();
		codes = new ArrayList<Object>();
		int n = codeList == null ? 0 : codeList.size();
		for (int i = 0; i < n; i++) {
			codes.add(codeList.get(i));
			m.addElement(dispList != null && i < dispList.size() ? dispList.get(i) : codeList.get(i));
		}
		setModel(m);
	}

	/**
	 * The codes of all items, separated by commas.
	 */
	public String totalItems() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < codes.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(codes.get(i));
		}
		return sb.toString();
	}

	/**
	 * The code of the selected item; a typed value that is no item is returned as it is.
	 */
	public Object x_getSelectedItem() {
		int i = getSelectedIndex();
		if (i >= 0 && i < codes.size()) {
			return codes.get(i);
		}
		return isEditable() ? getEditor().getItem() : getSelectedItem();
	}

	public Object x_getCodeItem(Object disp) {
		for (int i = 0; i < getItemCount(); i++) {
			Object d = getItemAt(i);
			if (d == null ? disp == null : d.equals(disp)) {
				return codes.get(i);
			}
		}
		return disp;
	}

	public Object x_getDispItem(Object code) {
		int i = indexOfCode(code);
		return i < 0 ? code : getItemAt(i);
	}

	private int indexOfCode(Object code) {
		for (int i = 0; i < codes.size(); i++) {
			Object c = codes.get(i);
			if (c == null ? code == null : c.equals(code) || (c instanceof Number && code instanceof Number
					&& ((Number) c).longValue() == ((Number) code).longValue())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Selects the item of the code; a code that is no item is shown as typed text in an
	 * editable box.
	 */
	public void x_setSelectedCodeItem(Object code) {
		int i = indexOfCode(code);
		if (i >= 0) {
			setSelectedIndex(i);
		} else if (isEditable()) {
			setSelectedItem(code);
		} else {
			setSelectedIndex(-1);
		}
	}

	/**
	 * An editor for table cells: the cell holds the code.
	 */
	public TableCellEditor getCellEditor() {
		final JComboBoxEx self = this;
		return new DefaultCellEditor(this) {
			private static final long serialVersionUID = 1L;

			public Object getCellEditorValue() {
				return self.x_getSelectedItem();
			}

			public java.awt.Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
					int row, int column) {
				self.x_setSelectedCodeItem(value);
				return self;
			}
		};
	}

	/**
	 * Shows a cell's code as its display.
	 */
	public TableCellRenderer getCellRenderer() {
		return new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			public java.awt.Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, int row, int column) {
				return super.getTableCellRendererComponent(table, x_getDispItem(value), isSelected,
						hasFocus, row, column);
			}
		};
	}
}
