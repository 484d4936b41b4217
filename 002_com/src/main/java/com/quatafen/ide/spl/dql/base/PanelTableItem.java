/*
 * Edits one table item of a dictionary: its name, the object it stands for and its data items, the
 * last held by an embedded field panel. setTableItem loads all three under the loading flag, so
 * the text listeners and the field panel stay quiet during the load. isValidData checks the name
 * and then the field panel. save writes the object name and data items back. On a rename, save
 * calls changeTableName and records the old and new name for getChangedNames.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.TableItem;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A table item of a dictionary: the name it is shown by, the table of the metadata it stands for,
 * and its data items.
 */
public abstract class PanelTableItem extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private JTextField nameField = new JTextField();

	private JTextField objectField = new JTextField();

	/**
	 * The embedded panel sends its change notices and tab requests on to this panel's own abstract
	 * methods.
	 */
	private PanelFieldItem fieldPanel = new PanelFieldItem() {
		private static final long serialVersionUID = 1L;

		public void dataChanged() {
			PanelTableItem.this.dataChanged();
		}

		public void selectActiveTab() {
			PanelTableItem.this.selectActiveTab();
		}
	};

	private TableItem tableItem;

	private Dictionary dictionary;

	/**
	 * Reset by setTableItem and at the start of each save, so it only ever describes the last
	 * save.
	 */
	private String[] changedNames = null;

	private boolean loading = false;

	public PanelTableItem() {
		setLayout(new BorderLayout());
		JPanel panelTop = new JPanel(new GridBagLayout());
		panelTop.add(new JLabel(GCDql.TITLE_TABLE_NAME), GMDql.getGBC(1, 1));
		panelTop.add(nameField, GMDql.getGBC(1, 2, true));
		panelTop.add(new JLabel(mm.getMessage("paneltableitem.object")), GMDql.getGBC(2, 1));
		panelTop.add(objectField, GMDql.getGBC(2, 2, true));
		add(panelTop, BorderLayout.NORTH);
		add(fieldPanel, BorderLayout.CENTER);
		// One listener serves both text fields; every keystroke counts as a change unless a load
		// is running.
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				changed();
			}

			public void removeUpdate(DocumentEvent e) {
				changed();
			}

			public void changedUpdate(DocumentEvent e) {
				changed();
			}
		};
		nameField.getDocument().addDocumentListener(dl);
		objectField.getDocument().addDocumentListener(dl);
	}

	private void changed() {
		if (!loading) {
			dataChanged();
		}
	}

	public abstract void dataChanged();

	public abstract void selectActiveTab();

	/**
	 * The name of the table item was changed: the sheet renames it in its tree and list.
	 */
	public abstract boolean changeTableName();

	public void setTableItem(TableItem tableItem, Dictionary dictionary) {
		this.tableItem = tableItem;
		this.dictionary = dictionary;
		changedNames = null;
		loading = true;
		try {
			nameField.setText(tableItem == null ? "" : tableItem.getName());
			objectField.setText(tableItem == null ? "" : tableItem.getObjectName());
			// A null table item clears the fields and gives the field panel a null list.
			fieldPanel.setDataItemList(tableItem == null ? null : tableItem.getDataItemList());
		} finally {
			loading = false;
		}
	}

	public TableItem getTableItem() {
		return tableItem;
	}

	/**
	 * The name as edited.
	 */
	public String getTableName() {
		return GMDql.trimName(nameField.getText());
	}

	/**
	 * The old and the new name when the last save renamed the table item, else null.
	 */
	public String[] getChangedNames() {
		return changedNames;
	}

	/**
	 * The name must be given and no other table item may have it.
	 */
	public boolean isValidData() {
		// With no table item loaded there is nothing to check.
		if (tableItem == null) {
			return true;
		}
		String name = getTableName();
		if (!StringUtils.isValidString(name)) {
			selectActiveTab();
			JOptionPane.showMessageDialog(GVDql.appFrame, mm.getMessage("paneltableitem.emptyname"));
			return false;
		}
		if (dictionary != null && dictionary.getTableItemList() != null) {
			List<TableItem> til = dictionary.getTableItemList();
			for (int i = 0; i < til.size(); i++) {
				TableItem ti = til.get(i);
				// The loaded item is skipped by identity, so keeping its own name is allowed,
				// while any other item with an equal name fails.
				if (ti != tableItem && name.equals(ti.getName())) {
					selectActiveTab();
					JOptionPane.showMessageDialog(GVDql.appFrame, mm.getMessage("paneltableitem.existname", name));
					return false;
				}
			}
		}
		// The field panel is checked only after the name passes, and it reports its own errors.
		return fieldPanel.isValidData();
	}

	/**
	 * Writes the edits into the table item.
	 */
	public void save() {
		changedNames = null;
		if (tableItem == null) {
			return;
		}
		String newName = getTableName();
		String oldName = tableItem.getName();
		// The object name is trimmed in the same way as the table name.
		tableItem.setObjectName(GMDql.trimName(objectField.getText()));
		tableItem.setDataItemList(fieldPanel.getDataItemList());
		// save does not write the new name into the item; it leaves the rename to changeTableName.
		// If the name goes from "Orders" to "Order", changedNames becomes {"Orders", "Order"}.
		if (oldName == null ? newName != null : !oldName.equals(newName)) {
			changeTableName();
			changedNames = new String[] { oldName, newName };
		}
	}

	public boolean addRow() {
		// The row commands all act on the data item grid of the embedded field panel.
		return fieldPanel.addRow();
	}

	public boolean removeRow() {
		return fieldPanel.removeRow();
	}

	public boolean rowUp() {
		return fieldPanel.rowUp();
	}

	public boolean rowDown() {
		return fieldPanel.rowDown();
	}
}
