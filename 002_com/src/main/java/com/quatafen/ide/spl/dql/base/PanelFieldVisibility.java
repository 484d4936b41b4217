/*
 * Edits the list of hidden field names of a table, one field per grid row, and each cell is chosen
 * from a drop-down of the table's fields. setInvisibleFieldList loads both the hidden names and
 * the offered fields under the loading flag. getInvisibleFieldList reads the non-null cells back
 * in row order. addRow uses that result to propose a field that is not yet hidden.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The fields of a table that a visibility hides; each row names one field of the table.
 */
public abstract class PanelFieldVisibility extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_INDEX = 0, COL_FIELD = 1;

	private JTableEx table = new JTableEx(new String[] { mm.getMessage("panelfieldvisibility.index"),
			GCDql.TITLE_FIELD_NAME }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			// Change notices reach dataChanged only for real value changes made outside a load.
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				dataChanged();
			}
		}
	};

	/**
	 * A copy of the offered field names, shared by the drop-down and by addRow; it is never null.
	 */
	private Vector<String> fields = new Vector<String>();

	private boolean loading = false;

	public PanelFieldVisibility() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		GMDql.initTable(table);
		table.setIndexCol(COL_INDEX);
		table.setColumnFixedWidth(COL_INDEX, 40);
	}

	public abstract void dataChanged();

	/**
	 * @param invisibleFields
	 *            the hidden fields
	 * @param fields
	 *            the fields of the table, offered in the list
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void setInvisibleFieldList(List<String> invisibleFields, Vector fields) {
		loading = true;
		try {
			// The given vector is copied, so later changes to the caller's vector do not alter the
			// drop-down.
			this.fields = fields == null ? new Vector<String>() : new Vector<String>(fields);
			table.acceptText();
			table.removeAllRows();
			// The same copy serves as the values and the display texts of the drop-down.
			table.setColumnDropDown(COL_FIELD, this.fields, this.fields, true);
			if (invisibleFields != null) {
				for (int i = 0; i < invisibleFields.size(); i++) {
					int row = table.addRow();
					table.data.setValueAt(invisibleFields.get(i), row, COL_FIELD);
				}
			}
		} finally {
			loading = false;
		}
	}

	public List<String> getInvisibleFieldList() {
		table.acceptText();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < table.getRowCount(); i++) {
			Object f = table.data.getValueAt(i, COL_FIELD);
			// Rows whose cell is still empty are left out of the result.
			if (f != null) {
				list.add(f.toString());
			}
		}
		return list;
	}

	/**
	 * Each row must name a field, and no field twice.
	 */
	public boolean isValidData() {
		String message = table.getVerifyColumnMessage(COL_FIELD, GCDql.TITLE_FIELD_NAME);
		if (message != null) {
			table.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * Adds the first field of the table not hidden yet.
	 */
	public boolean addRow() {
		// getInvisibleFieldList also commits any pending cell edit before the search.
		List<String> hidden = getInvisibleFieldList();
		String field = null;
		for (int i = 0; i < fields.size(); i++) {
			// For example, with fields [A, B, C] and A already hidden, B is added. When every
			// field is hidden, field stays null and the new row is blank.
			if (!hidden.contains(fields.get(i))) {
				field = fields.get(i);
				break;
			}
		}
		int row = table.addRow();
		table.data.setValueAt(field, row, COL_FIELD);
		GMDql.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	public boolean removeRow() {
		table.acceptText();
		// Nothing selected or nothing deleted returns false without a change notice.
		if (!table.deleteSelectedRows()) {
			return false;
		}
		dataChanged();
		return true;
	}

	public boolean rowUp() {
		// Returns whether a row moved. No change notice is sent here.
		table.acceptText();
		return table.shiftUp() > -1;
	}

	public boolean rowDown() {
		table.acceptText();
		return table.shiftDown() > -1;
	}
}
