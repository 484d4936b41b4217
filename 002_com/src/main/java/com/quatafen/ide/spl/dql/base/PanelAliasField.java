/*
 * An editable four-column table (row number, alias name, expression, data type), filled by
 * setAliasFieldList while the loading flag is set, so loading reports no change. Cell edits, the
 * expression dialog, addRow and removeRow call the abstract dataChanged. getAliasFieldList reads
 * the rows back into new AliasField objects. isValidData stops at the first problem, brings this
 * panel's tab forward and shows the message.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.metadata.AliasField;
import com.quatafen.dm.query.metadata.AliasFieldList;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The alias fields of a table: a name for an expression over the fields of the table.
 */
public abstract class PanelAliasField extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_INDEX = 0, COL_NAME = 1, COL_EXP = 2, COL_TYPE = 3;

	private final String nameTitle = mm.getMessage("panelaliasfield.name");

	private final String expTitle = mm.getMessage("panelaliasfield.exp");

	private boolean loading = false;

	private JTableEx table = new JTableEx(new String[] { mm.getMessage("panelaliasfield.index"), nameTitle, expTitle,
			mm.getMessage("panelaliasfield.type") }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				dataChanged();
			}
		}

		// Only a real row of the expression column opens the text dialog. A true result from
		// GMDql.dialogEditTableText counts as a change.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row >= 0 && col == COL_EXP) {
				if (GMDql.dialogEditTableText(table, row, col)) {
					dataChanged();
				}
			}
		}
	};

	public PanelAliasField() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		GMDql.initTable(table);
		table.setIndexCol(COL_INDEX);
		table.setColumnFixedWidth(COL_INDEX, 40);
		// The type drop-down takes its codes and display texts from GMDql.
		table.setColumnDropDown(COL_TYPE, GMDql.listCodeTypes(), GMDql.listDispTypes());
	}

	public abstract void dataChanged();

	public abstract void selectActiveTab();

	/**
	 * Fields of the table, for the expressions.
	 */
	public abstract Vector<String> getFieldNames();

	public void setAliasFieldList(AliasFieldList list) {
		loading = true;
		try {
			table.acceptText();
			table.removeAllRows();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					AliasField af = list.get(i);
					int row = table.addRow();
					table.data.setValueAt(af.getName(), row, COL_NAME);
					table.data.setValueAt(af.getExp(), row, COL_EXP);
					// The type is stored as a Byte, the same kind of value addRow puts in that
					// column.
					table.data.setValueAt(new Byte((byte) af.getDataType()), row, COL_TYPE);
				}
			}
		} finally {
			loading = false;
		}
	}

	/**
	 * Unlike the aggregation panel, this method gives an empty list, not null, when there are no
	 * rows.
	 */
	public AliasFieldList getAliasFieldList() {
		table.acceptText();
		AliasFieldList list = new AliasFieldList();
		for (int i = 0; i < table.getRowCount(); i++) {
			AliasField af = new AliasField();
			af.setName(GMDql.trimName(table.data.getValueAt(i, COL_NAME)));
			Object exp = table.data.getValueAt(i, COL_EXP);
			af.setExp(exp == null ? null : exp.toString());
			Object type = table.data.getValueAt(i, COL_TYPE);
			// A type cell that holds no Number becomes 0.
			af.setDataType(type instanceof Number ? ((Number) type).intValue() : 0);
			list.add(af);
		}
		return list;
	}

	/**
	 * Names must be given and differ from each other and from the fields of the table; every alias
	 * needs an expression.
	 */
	public boolean isValidData() {
		String message = table.getVerifyColumnMessage(COL_NAME, nameTitle);
		if (message != null) {
			// The tab is selected before the message is shown, so the table with the error is in
			// view.
			selectActiveTab();
			table.showErrorMessage(message);
			return false;
		}
		Vector<String> fields = getFieldNames();
		// Rows are checked in order. For each row the clash with a field name is tested before the
		// empty expression, and the first bad row is selected. contains uses equals, so only an
		// exact match of the cell value with a field name counts as a clash.
		for (int i = 0; i < table.getRowCount(); i++) {
			Object name = table.data.getValueAt(i, COL_NAME);
			if (fields != null && fields.contains(name)) {
				selectActiveTab();
				table.selectRow(i);
				table.showErrorMessage(mm.getMessage("panelaliasfield.fieldname", name));
				return false;
			}
			Object exp = table.data.getValueAt(i, COL_EXP);
			// An expression of only blanks counts as empty.
			if (exp == null || exp.toString().trim().length() == 0) {
				selectActiveTab();
				table.selectRow(i);
				table.showErrorMessage(mm.getMessage("panelaliasfield.emptyexp", name));
				return false;
			}
		}
		return true;
	}

	public boolean addRow() {
		table.acceptText();
		int row = table.addRow();
		loading = true;
		try {
			// The default name is the name column title with blanks trimmed, made unique within
			// the column. The type starts at code 0.
			table.data.setValueAt(GMDql.getTableUniqueName(table, COL_NAME, GMDql.trimNameBlank(nameTitle)), row, COL_NAME);
			table.data.setValueAt(new Byte((byte) 0), row, COL_TYPE);
		} finally {
			loading = false;
		}
		GMDql.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	public boolean removeRow() {
		table.acceptText();
		if (!table.deleteSelectedRows()) {
			return false;
		}
		dataChanged();
		return true;
	}

	/**
	 * Returns whether a row moved. Unlike addRow and removeRow, rowUp and rowDown do not call
	 * dataChanged themselves.
	 */
	public boolean rowUp() {
		table.acceptText();
		return table.shiftUp() > -1;
	}

	public boolean rowDown() {
		table.acceptText();
		return table.shiftDown() > -1;
	}
}
