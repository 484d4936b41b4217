/*
 * Edits dimension items as table rows, with one column per DimItem property and the constant list
 * kept as a string. setDropDownFields supplies the table items and their data items: the two table
 * columns offer the table items, and the code and display column drop downs are rebuilt for the
 * focused row from the table items chosen on it. setDimItemList fills rows while loading is set,
 * so no change notices go out, and getDimItemList turns the rows back into DimItem objects,
 * parsing each constant string into a list.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.metadata.DimItem;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.dialog.DialogEditSequence;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The dimension items of a dictionary. A dimension item names a dimension and tells which data item
 * of which table item holds its codes and which holds the text shown for them; it may list the
 * constant values of the dimension.
 */
public abstract class PanelDimItem extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	/**
	 * COL_CODE_TABLE and COL_DISP_TABLE hold table item names that serve as keys of fieldsMap;
	 * COL_CONST holds the constant list as the string made by sequence2String.
	 */
	private static final int COL_INDEX = 0, COL_NAME = 1, COL_DIM = 2, COL_CODE_TABLE = 3, COL_CODE_COL = 4,
			COL_DISP_TABLE = 5, COL_DISP_COL = 6, COL_CONST = 7;

	private final String nameTitle = mm.getMessage("paneldimitem.name");

	private JTableEx table = new JTableEx(new String[] { mm.getMessage("paneldimitem.index"), nameTitle,
			mm.getMessage("paneldimitem.dimname"), mm.getMessage("paneldimitem.codetable"),
			mm.getMessage("paneldimitem.codecol"), mm.getMessage("paneldimitem.disptable"),
			mm.getMessage("paneldimitem.dispcol"), mm.getMessage("paneldimitem.constlist") }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			Object old = getValueAt(row, column);
			super.setValueAt(aValue, row, column);
			// Only real changes made outside loading raise dataChanged; writing an equal value
			// again does not.
			if (!loading && (old == null ? aValue != null : !old.equals(aValue))) {
				dataChanged();
			}
		}

		public void rowfocusChanged(int row, int speRow) {
			// The column drop downs depend on the row's table cells, so they are rebuilt whenever
			// focus moves.
			setFieldDropDowns(row);
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// Only the constant column, which is read-only in the table, is edited through this
			// dialog.
			if (row < 0 || col != COL_CONST) {
				return;
			}
			// Pending cell text is accepted first, so that the dialog starts from the current
			// value.
			acceptText();
			DialogEditSequence des = new DialogEditSequence(false);
			des.setObject(data.getValueAt(row, col));
			des.setTitle(mm.getMessage("paneldimitem.constlist"));
			des.setVisible(true);
			if (des.getOption() == JOptionPane.OK_OPTION) {
				// The dialog's string is stored as given, and dataChanged is called on every OK,
				// even when the list is unchanged.
				data.setValueAt(des.getSequenceString(), row, col);
				dataChanged();
			}
		}
	};

	/**
	 * Data item names of each table item.
	 */
	private Map<String, Vector<String>> fieldsMap = new LinkedHashMap<String, Vector<String>>();

	/**
	 * Set during setDimItemList so that the overridden setValueAt does not report the rows being
	 * loaded.
	 */
	private boolean loading = false;

	public PanelDimItem() {
		setLayout(new BorderLayout());
		add(new JLabel(GCDql.TITLE_DIM_ITEM), BorderLayout.NORTH);
		add(new JScrollPane(table), BorderLayout.CENTER);
		GMDql.initTable(table);
		table.setIndexCol(COL_INDEX);
		table.setColumnFixedWidth(COL_INDEX, 40);
		table.setColumnEditable(COL_CONST, false);
	}

	public abstract void dataChanged();

	public abstract void selectActiveTab();

	/**
	 * The table items and their data items the code and display columns are chosen from.
	 */
	public void setDropDownFields(Map<String, Vector<String>> fieldsMap) {
		// A null map becomes an empty one, so later calls to fieldsMap.get never run on null.
		this.fieldsMap = fieldsMap == null ? new LinkedHashMap<String, Vector<String>>() : fieldsMap;
		// The table item names are offered in the map's key order.
		Vector<String> tables = new Vector<String>(this.fieldsMap.keySet());
		table.acceptText();
		table.setColumnDropDown(COL_CODE_TABLE, tables, tables, true);
		table.setColumnDropDown(COL_DISP_TABLE, tables, tables, true);
		// Rebuilds the drop downs for the selected row so that they match the new map.
		setFieldDropDowns(table.getSelectedRow());
	}

	/**
	 * The column drop downs offer the data items of the table items of the row.
	 */
	private void setFieldDropDowns(int row) {
		// With no row selected, or a table item missing from the map, the drop downs offer empty
		// vectors.
		Vector<String> codeFields = new Vector<String>();
		Vector<String> dispFields = new Vector<String>();
		if (row >= 0 && row < table.getRowCount()) {
			// For example, a row whose code table is T1, where T1's entry lists two data items,
			// offers those two names in the code column.
			Vector<String> v = fieldsMap.get(table.data.getValueAt(row, COL_CODE_TABLE));
			if (v != null) {
				codeFields = v;
			}
			v = fieldsMap.get(table.data.getValueAt(row, COL_DISP_TABLE));
			if (v != null) {
				dispFields = v;
			}
		}
		table.setColumnDropDown(COL_CODE_COL, codeFields, codeFields, true);
		table.setColumnDropDown(COL_DISP_COL, dispFields, dispFields, true);
	}

	public void setDimItemList(List<DimItem> list) {
		loading = true;
		try {
			table.acceptText();
			table.removeAllRows();
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					DimItem di = list.get(i);
					int row = table.addRow();
					table.data.setValueAt(di.getName(), row, COL_NAME);
					table.data.setValueAt(di.getDimName(), row, COL_DIM);
					table.data.setValueAt(di.getCodeTitle(), row, COL_CODE_TABLE);
					table.data.setValueAt(di.getCodeCol(), row, COL_CODE_COL);
					table.data.setValueAt(di.getDispTitle(), row, COL_DISP_TABLE);
					table.data.setValueAt(di.getDispCol(), row, COL_DISP_COL);
					// The constants are collected into a Sequence and stored as its string; a null
					// list leaves the cell null.
					List<Object> consts = di.getConstList();
					String str = null;
					if (consts != null) {
						Sequence seq = new Sequence();
						for (int j = 0; j < consts.size(); j++) {
							seq.add(consts.get(j));
						}
						str = GMDql.sequence2String(seq);
					}
					table.data.setValueAt(str, row, COL_CONST);
				}
			}
			if (table.getRowCount() > 0) {
				table.selectRow(0);
			}
		} finally {
			loading = false;
		}
	}

	/**
	 * Null cells become empty strings, so the properties set through this method never receive
	 * null.
	 */
	private static String text(Object o) {
		return o == null ? "" : o.toString();
	}

	public List<DimItem> getDimItemList() {
		table.acceptText();
		List<DimItem> list = new ArrayList<DimItem>();
		for (int i = 0; i < table.getRowCount(); i++) {
			DimItem di = new DimItem();
			di.setName(GMDql.trimName(text(table.data.getValueAt(i, COL_NAME))));
			di.setDimName(text(table.data.getValueAt(i, COL_DIM)));
			di.setCodeTitle(text(table.data.getValueAt(i, COL_CODE_TABLE)));
			di.setCodeCol(text(table.data.getValueAt(i, COL_CODE_COL)));
			di.setDispTitle(text(table.data.getValueAt(i, COL_DISP_TABLE)));
			di.setDispCol(text(table.data.getValueAt(i, COL_DISP_COL)));
			Object consts = table.data.getValueAt(i, COL_CONST);
			// A cell that is not a string, such as null, gives no sequence, so setConstList is not
			// called for that item.
			Sequence seq = consts instanceof String ? GMDql.string2Sequence((String) consts) : null;
			if (seq != null) {
				List<Object> cl = new ArrayList<Object>();
				for (int j = 1; j <= seq.length(); j++) {
					cl.add(seq.get(j));
				}
				di.setConstList(cl);
			}
			list.add(di);
		}
		return list;
	}

	/**
	 * Names must be given and differ.
	 */
	public boolean isValidData() {
		String message = table.getVerifyColumnMessage(COL_NAME, nameTitle);
		if (message != null) {
			selectActiveTab();
			table.showErrorMessage(message);
			return false;
		}
		return true;
	}

	public boolean addRow() {
		table.acceptText();
		int row = table.addRow();
		// The new row gets a unique name built from the dimension item title; its other cells stay
		// empty.
		table.data.setValueAt(GMDql.getTableUniqueName(table, COL_NAME, GMDql.trimNameBlank(GCDql.TITLE_DIM_ITEM)), row,
				COL_NAME);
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

	public boolean rowUp() {
		table.acceptText();
		// shiftUp and shiftDown return -1 when nothing moves; a move is not reported through
		// dataChanged here.
		return table.shiftUp() > -1;
	}

	public boolean rowDown() {
		table.acceptText();
		return table.shiftDown() > -1;
	}
}
