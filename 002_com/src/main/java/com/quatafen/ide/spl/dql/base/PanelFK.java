/*
 * Edits the foreign keys of one table as rows of a grid and converts them to and from a
 * ForeignKeyList. setForeignKeyList fills the grid from a Table under the loading flag, and
 * getForeignKeyList builds new ForeignKey objects from the cells. Both of these rely on split and
 * join for the comma-separated field cells. isValidData checks each row against the fields that
 * getFieldNames reports. The metadata passed to setForeignKeyList is kept and later used to build
 * keys and to look up primary keys, so setForeignKeyList should run before getForeignKeyList.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.common.Section;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The foreign keys of a table. A key names fields of this table, comma separated, the table it
 * refers to and the fields of that table they refer to, in the same order; with no referred
 * fields the key refers to the primary key.
 */
public abstract class PanelFK extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	/**
	 * Column positions in the grid; COL_INDEX holds the row number and is never read back as key
	 * data.
	 */
	private static final int COL_INDEX = 0, COL_NAME = 1, COL_FIELDS = 2, COL_REF_TABLE = 3, COL_REF_FIELDS = 4;

	private final String nameTitle = mm.getMessage("panelfk.name");

	/**
	 * True while the panel writes cells itself, so the grid's setValueAt override does not report
	 * those writes as user edits.
	 */
	private boolean loading = false;

	/**
	 * The override calls dataChanged only when a cell's value really differs and no load is
	 * running; typing the same text again, or null over null, raises no notice.
	 */
	private JTableEx table = new JTableEx(new String[] { mm.getMessage("panelfk.index"), nameTitle,
			mm.getMessage("panelfk.fields"), mm.getMessage("panelfk.reftable"), mm.getMessage("panelfk.reffields") }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				dataChanged();
			}
		}
	};

	private Table current;

	/**
	 * Kept from setForeignKeyList; each ForeignKey built in getForeignKeyList gets it, and it is
	 * used to find the referred table's primary key.
	 */
	private LogicMetaData lmd;

	/**
	 * Shows the field names passed to resetFieldList; it starts as a single space so the label
	 * keeps its height when empty.
	 */
	private JLabel noteLabel = new JLabel(" ");

	public PanelFK() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		add(noteLabel, BorderLayout.SOUTH);
		GMDql.initTable(table);
		table.setIndexCol(COL_INDEX);
		table.setColumnFixedWidth(COL_INDEX, 40);
	}

	public abstract void dataChanged();

	public abstract void selectActiveTab();

	/**
	 * Fields of the table as edited.
	 */
	public abstract Section getFieldNames();

	/**
	 * Names of all tables of the metadata.
	 */
	@SuppressWarnings("rawtypes")
	public abstract Vector getTotalTableNames();

	/**
	 * acceptText runs before the rows are cleared, so a pending cell edit is committed to the old
	 * rows rather than left in the editor. resetEnv refreshes the referred-table drop-down before
	 * any row is filled.
	 */
	public void setForeignKeyList(Table t, LogicMetaData lmd) {
		this.current = t;
		this.lmd = lmd;
		loading = true;
		try {
			table.acceptText();
			table.removeAllRows();
			resetEnv();
			ForeignKeyList fkl = t == null ? null : t.getForeignKeyList();
			if (fkl != null) {
				for (int i = 0; i < fkl.size(); i++) {
					ForeignKey fk = fkl.get(i);
					int row = table.addRow();
					table.data.setValueAt(fk.getName(), row, COL_NAME);
					// Field lists are shown joined by commas; for example, the list [A, B] becomes
					// "A,B".
					table.data.setValueAt(join(fk.getFieldNameList()), row, COL_FIELDS);
					table.data.setValueAt(fk.getRefTableName(), row, COL_REF_TABLE);
					table.data.setValueAt(join(fk.getRefFieldNameList()), row, COL_REF_FIELDS);
				}
			}
		} finally {
			loading = false;
		}
	}

	/**
	 * A null list gives "" and a one-element list gives that element with no comma.
	 */
	private static String join(List<String> list) {
		if (list == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				buf.append(',');
			}
			buf.append(list.get(i));
		}
		return buf.toString();
	}

	/**
	 * Splits on commas, trims each token and drops blank ones; " a, ,b " gives [a, b], and null or
	 * "" gives an empty list, never null.
	 */
	private static List<String> split(Object text) {
		List<String> list = new ArrayList<String>();
		if (text == null) {
			return list;
		}
		StringTokenizer st = new StringTokenizer(text.toString(), ",");
		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();
			if (s.length() > 0) {
				list.add(s);
			}
		}
		return list;
	}

	/**
	 * Builds a fresh list on each call, one key per grid row in row order, so rows moved with
	 * rowUp or rowDown change the key order.
	 */
	public ForeignKeyList getForeignKeyList() {
		table.acceptText();
		ForeignKeyList fkl = new ForeignKeyList();
		for (int i = 0; i < table.getRowCount(); i++) {
			ForeignKey fk = new ForeignKey(lmd);
			fk.setName(GMDql.trimName(table.data.getValueAt(i, COL_NAME)));
			fk.setFieldNameList(split(table.data.getValueAt(i, COL_FIELDS)));
			Object ref = table.data.getValueAt(i, COL_REF_TABLE);
			fk.setRefTableName(ref == null ? null : ref.toString());
			List<String> refFields = split(table.data.getValueAt(i, COL_REF_FIELDS));
			// An empty referred-field cell is filled with the referred table's primary key when
			// the metadata knows that table; a table with primary key [ID] gives [ID]. Otherwise
			// the list stays empty.
			if (refFields.isEmpty() && lmd != null && ref != null) {
				Table refTable = lmd.getTableByName(ref.toString());
				if (refTable != null && refTable.getPK() != null) {
					refFields.addAll(refTable.getPK());
				}
			}
			fk.setRefFieldNameList(refFields);
			fkl.add(fk);
		}
		return fkl;
	}

	/**
	 * Refreshes the tables offered as referred tables.
	 */
	@SuppressWarnings("unchecked")
	public void resetEnv() {
		// Each table name is turned into a string with String.valueOf, and the same vector serves
		// as both the values and the display texts of the drop-down.
		Vector<String> names = new Vector<String>();
		Vector<Object> all = getTotalTableNames();
		if (all != null) {
			for (int i = 0; i < all.size(); i++) {
				names.add(String.valueOf(all.get(i)));
			}
		}
		table.setColumnDropDown(COL_REF_TABLE, names, names, true);
	}

	/**
	 * The fields of the table were edited on the field tab: the note lists them.
	 */
	public void resetFieldList(FieldList fieldList) {
		StringBuffer buf = new StringBuffer();
		if (fieldList != null) {
			for (int i = 0; i < fieldList.size(); i++) {
				Field f = fieldList.get(i);
				if (i > 0) {
					buf.append(',');
				}
				buf.append(f.getName());
			}
		}
		// The note message gets the field names joined by commas, or "" when fieldList is null.
		noteLabel.setText(mm.getMessage("panelfk.note", buf.toString()));
	}

	/**
	 * Selects the key an error is about; its name is in the message.
	 */
	public void switch2ErrorData(ErrorData ed) {
		String msg = ed.getErrMsg();
		if (msg == null) {
			return;
		}
		// Among the key names found in the message, the longest one wins; with keys "fk_ord" and
		// "fk_ord_item" and a message naming "fk_ord_item", both match but row "fk_ord_item" is
		// selected.
		int best = -1, bestLen = -1;
		for (int i = 0; i < table.getRowCount(); i++) {
			Object name = table.data.getValueAt(i, COL_NAME);
			if (name != null && msg.indexOf(name.toString()) >= 0 && name.toString().length() > bestLen) {
				best = i;
				bestLen = name.toString().length();
			}
		}
		if (best >= 0) {
			table.selectRow(best);
			GMDql.scrollTableRowToVisible(table, best);
		}
	}

	/**
	 * Every key needs a name of its own, fields of this table, a referred table and as many
	 * referred fields as fields.
	 */
	public boolean isValidData() {
		// Names are checked first, across the whole column, before any row is looked at on its
		// own.
		String message = table.getVerifyColumnMessage(COL_NAME, nameTitle);
		if (message != null) {
			selectActiveTab();
			table.showErrorMessage(message);
			return false;
		}
		// When getFieldNames returns null, field names are not checked against the table, but an
		// empty field list is still an error.
		Section fields = getFieldNames();
		for (int i = 0; i < table.getRowCount(); i++) {
			Object name = table.data.getValueAt(i, COL_NAME);
			List<String> fl = split(table.data.getValueAt(i, COL_FIELDS));
			String err = null;
			if (fl.isEmpty()) {
				err = mm.getMessage("panelfk.nofields", name);
			} else {
				// The loop stops at the first field this table lacks, so the message names only
				// that field.
				for (int j = 0; j < fl.size() && err == null; j++) {
					if (fields != null && !fields.containsSection(fl.get(j))) {
						err = mm.getMessage("panelfk.fieldnotexist", name, fl.get(j));
					}
				}
			}
			Object ref = table.data.getValueAt(i, COL_REF_TABLE);
			if (err == null && (ref == null || !StringUtils.isValidString(ref.toString()))) {
				err = mm.getMessage("panelfk.noreftable", name);
			}
			if (err == null) {
				List<String> rfl = split(table.data.getValueAt(i, COL_REF_FIELDS));
				// An empty referred list passes, since getForeignKeyList fills it from the primary
				// key; otherwise the counts must match, so "A,B" with "X" fails.
				if (!rfl.isEmpty() && rfl.size() != fl.size()) {
					err = mm.getMessage("panelfk.fieldcount", name);
				}
			}
			// Only the first faulty row is reported; its tab is brought forward and the row is
			// selected before the message is shown.
			if (err != null) {
				selectActiveTab();
				table.selectRow(i);
				table.showErrorMessage(err);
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
			// The default name is built from the name column's title and made unique within the
			// column. It is written under the loading flag, so dataChanged runs once, below.
			table.data.setValueAt(GMDql.getTableUniqueName(table, COL_NAME, GMDql.trimNameBlank(nameTitle)), row, COL_NAME);
		} finally {
			loading = false;
		}
		GMDql.scrollTableRowToVisible(table, row);
		dataChanged();
		return true;
	}

	public boolean removeRow() {
		table.acceptText();
		// When no row is deleted, the method returns false and raises no change notice.
		if (!table.deleteSelectedRows()) {
			return false;
		}
		dataChanged();
		return true;
	}

	public boolean rowUp() {
		table.acceptText();
		// Returns whether a row moved, which is signalled by shiftUp returning a value other than
		// -1. It calls no dataChanged itself.
		return table.shiftUp() > -1;
	}

	public boolean rowDown() {
		table.acceptText();
		return table.shiftDown() > -1;
	}
}
