package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The master and detail tables of a table, as its foreign keys and those of the other tables make
 * them when the metadata is checked. They are shown, not edited: they follow the keys.
 */
public class PanelMasterDetail extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private static final int COL_INDEX = 0, COL_TABLE = 1, COL_KIND = 2;

	private JTableEx table = new JTableEx(new String[] { mm.getMessage("panelmasterdetail.index"),
			mm.getMessage("panelmasterdetail.table"), mm.getMessage("panelmasterdetail.kind") });

	private Table current;

	public PanelMasterDetail() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		GMDql.initTable(table);
		table.setIndexCol(COL_INDEX);
		table.setColumnFixedWidth(COL_INDEX, 40);
		table.setColumnEditable(COL_TABLE, false);
		table.setColumnEditable(COL_KIND, false);
	}

	public void setMasterDetailList(Table t) {
		current = t;
		table.acceptText();
		table.removeAllRows();
		if (t == null) {
			return;
		}
		addTables(t.getMasterTableList(), mm.getMessage("panelmasterdetail.master"));
		addTables(t.getDetailTableList(), mm.getMessage("panelmasterdetail.detail"));
	}

	private void addTables(TableList tl, String kind) {
		if (tl == null) {
			return;
		}
		for (int i = 0; i < tl.size(); i++) {
			int row = table.addRow();
			table.data.setValueAt(tl.get(i).getName(), row, COL_TABLE);
			table.data.setValueAt(kind, row, COL_KIND);
		}
	}

	/**
	 * Shows the tables again after the other tables changed.
	 */
	public void resetEnv() {
		setMasterDetailList(current);
	}

	public boolean addRow() {
		return false;
	}

	public boolean removeRow() {
		return false;
	}

	public boolean rowUp() {
		return false;
	}

	public boolean rowDown() {
		return false;
	}

	public boolean isValidData() {
		return true;
	}
}
