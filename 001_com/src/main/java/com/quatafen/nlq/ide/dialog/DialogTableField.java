/*
 * Modal dialog in which the user picks tables on the left and, for the current table, fields on
 * the right, then confirms with OK or Cancel. tableFieldMap holds every field of every table, and
 * selectedMap holds the choice per table name. selectedMap starts as a copy of tableFieldMap, so
 * everything begins chosen. The two TableSelectName lists call back into saveSelection and
 * loadFields as the current row or the ticks change, and the initializing flag silences those
 * callbacks until the constructor ends. On OK the current row is saved and unticked tables are
 * dropped, after which callers read getOption, then getSelectedMap, getOpt, isUpdate and
 * deleteNotExist.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.base.TableSelectName;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class DialogTableField extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private MessageManager messageManager = IdeMessage.get();

	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();

	TableSelectName tableSelect;
	private TableSelectName fieldSelect;
	private int option = JOptionPane.CLOSED_OPTION;

	/**
	 * Every field of every table, keyed by table name; the dialog reads and clones it but never
	 * changes it.
	 */
	LinkedHashMap<String, String[]> tableFieldMap = null;
	/**
	 * For each table this holds all its fields when its row is ticked, or the ticked subset once
	 * saveSelection has run. It holds null when the table is unticked or no field is ticked.
	 */
	LinkedHashMap<String, String[]> selectedMap = new LinkedHashMap<String, String[]>();
	/**
	 * While this is true every list callback returns at once, so filling the lists in initUI does
	 * not rewrite selectedMap.
	 */
	boolean initializing = true;
	private JLabel optLabel = new JLabel(
			messageManager.getMessage("dialogtablefield.opt"));
	private JComboBoxEx optCombo = new JComboBoxEx();
	/**
	 * Static, so the ignore/replace index stored by getOpt in one dialog preselects the combo in
	 * the next one built in the same JVM.
	 */
	private static int lastOpt = 0;
	private JRadioButton updateRadio = new JRadioButton(
			messageManager.getMessage("dialogloadlexicon.loadandupdate"));
	private JRadioButton onlyLoadRadio = new JRadioButton(
			messageManager.getMessage("dialogloadlexicon.onlyload"));
	private JCheckBox deleteNotExistCheck = new JCheckBox();

	/**
	 * labels[0] and labels[1] title the table and field lists. A non-null existTables adds the
	 * ignore/replace option, and isCreate false adds the update radios.
	 */
	public DialogTableField(LinkedHashMap<String, String[]> tableFieldMap,
			String[] labels, String title, Vector<String> existTables,
			boolean isCreate) {
		super(GVQuery.appFrame, title, true);

		this.tableFieldMap = tableFieldMap;
		try {
			initializing = true;
			initUI(labels, existTables, isCreate);
			setSize(650, 450);
			GMQuery.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			GMQuery.showException(this, e);
		} finally {
			// Cleared in finally so the callbacks work even if building the UI threw.
			initializing = false;
		}
	}

	public int getOption() {
		return option;
	}

	public LinkedHashMap<String, String[]> getSelectedMap() {
		return selectedMap;
	}

	public int getOpt() {
		lastOpt = optCombo.getSelectedIndex();
		return lastOpt;
	}

	public boolean isUpdate() {
		return updateRadio.isSelected();
	}

	public void setUpdate(boolean isUpdate) {
		if (isUpdate) {
			updateRadio.setSelected(true);
		} else {
			onlyLoadRadio.setSelected(true);
		}
		// Both calls set the delete check's enabled state; updateEnabled also clears the check
		// when only loading.
		updateEnabled();
		updateDeleteCheck();
	}

	public boolean deleteNotExist() {
		return deleteNotExistCheck.isSelected();
	}

	public void setDeleteNotExist(boolean delete) {
		deleteNotExistCheck.setSelected(delete);
	}

	private void updateDeleteCheck() {
		deleteNotExistCheck.setEnabled(updateRadio.isSelected());
	}

	private void initUI(String[] labels, Vector<String> existTables,
			boolean isCreate) {
		tableSelect = new TableSelectName(this, labels[0]) {
			private static final long serialVersionUID = 1L;

			public void rowChanged(int oldRow, int newRow) {
				if (initializing) {
					return;
				}
				saveSelection(oldRow);
				loadFields(newRow);
			}

			public void rowSelectedChanged(int row, boolean selected) {
				if (initializing) {
					return;
				}
				// Column 1 of the table list holds the table name used as the map key.
				String tableName = (String) tableSelect.getValueAt(row, 1);
				if (selected) {
					selectedMap.put(tableName, tableFieldMap.get(tableName));
				} else {
					selectedMap.put(tableName, null);
				}
				// Reloads the field list only when the toggled row equals lastSelectedRow, so the
				// ticks shown follow the new entry.
				if (lastSelectedRow == row) {
					loadFields(row);
				}
			}

			public void allRowsSelected(boolean allSelected,
					boolean isHeaderClicked) {
				if (initializing) {
					return;
				}
				if (allSelected) {
					// The clone is a new map whose field arrays are shared with tableFieldMap, so
					// later puts and clears on selectedMap leave tableFieldMap intact.
					selectedMap = (LinkedHashMap<String, String[]>) tableFieldMap
							.clone();
				} else {
					selectedMap.clear();
				}
				if (isHeaderClicked) {
					loadFields(tableSelect.getSelectedRow());
				}
			}
		};
		fieldSelect = new TableSelectName(this, labels[1]) {
			private static final long serialVersionUID = 1L;

			public void rowSelectedChanged(int row, boolean selected) {
				if (initializing) {
					return;
				}
				if (selected) {
					// Ticking a field ticks its table too, so a table with chosen fields cannot
					// stay unticked.
					int tableRow = tableSelect.getSelectedRow();
					if (!tableSelect.isRowSelected(tableRow)) {
						tableSelect.setRowSelected(tableRow, true);
					}
				}
			}

			public void allRowsSelected(boolean allSelected,
					boolean isHeaderClicked) {
				if (initializing) {
					return;
				}
				int row = tableSelect.getSelectedRow();
				tableSelect.setRowSelected(row, allSelected);
				tableSelect.rowSelectedChanged(row, allSelected);
			}
		};
		getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(VFlowLayout.TOP);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);
		panelEast.add(okButton);
		panelEast.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(messageManager.getMessage("button.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(messageManager.getMessage("button.cancel"));
		cancelButton.setMnemonic('C');
		getContentPane().add(panelEast, BorderLayout.EAST);
		JPanel panelTableFields = new JPanel(new GridLayout(1, 2));
		JPanel panelLeft = new JPanel(new GridBagLayout());
		JPanel panelRight = new JPanel(new GridBagLayout());
		panelLeft.add(tableSelect, GMQuery.getGBC(2, 1, true, true));
		panelLeft.add(new JLabel(labels[0]), GMQuery.getGBC(1, 1));
		panelRight.add(fieldSelect, GMQuery.getGBC(2, 1, true, true));
		panelRight.add(new JLabel(labels[1]), GMQuery.getGBC(1, 1));
		panelTableFields.add(panelLeft);
		panelTableFields.add(panelRight);
		JPanel panelCenter = new JPanel(new BorderLayout());
		panelCenter.add(panelTableFields, BorderLayout.CENTER);
		JPanel panelSouth = new JPanel(new GridBagLayout());
		// The update/only-load radios and the delete check appear only when editing, not when
		// creating.
		if (!isCreate) {
			panelSouth.add(updateRadio, GMQuery.getGBC(0, 0));
			panelSouth.add(deleteNotExistCheck, GMQuery.getGBC(0, 1, true));
			panelSouth.add(onlyLoadRadio, GMQuery.getGBC(1, 0));
			panelCenter.add(panelSouth, BorderLayout.SOUTH);
		}
		// With existTables, those tables are marked as existing. A combo then offers codes 0
		// (GCQuery.LABEL_IGNORE) and 1 (GCQuery.LABEL_REPLACE), preselecting the index from the
		// last getOpt call.
		if (existTables != null) {
			tableSelect.setExistNames(existTables);
			Vector<Integer> codes = new Vector<Integer>();
			Vector<String> disps = new Vector<String>();
			codes.add(Integer.valueOf(0));
			codes.add(Integer.valueOf(1));
			disps.add(GCQuery.LABEL_IGNORE);
			disps.add(GCQuery.LABEL_REPLACE);
			optCombo.x_setData(codes, disps);
			optCombo.setSelectedIndex(lastOpt);
			JPanel panelOpt = new JPanel(new GridBagLayout());
			panelOpt.add(optLabel, GMQuery.getGBC(0, 0));
			panelOpt.add(optCombo, GMQuery.getGBC(0, 1));
			panelOpt.add(new JPanel(), GMQuery.getGBC(0, 2, true));
			panelSouth
					.add(panelOpt, GMQuery.getGBC(2, 0, true, false, 0, 0));
			panelCenter.add(panelSouth, BorderLayout.SOUTH);
		}
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		// Closing with the window button also goes through closeDialog and leaves option at
		// CLOSED_OPTION.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});
		tableSelect.setExistColor(false);
		fieldSelect.setExistColor(false);
		// Every table starts fully chosen: selectedMap is a copy of the whole map, and every table
		// name is marked existing before the list is filled.
		if (tableFieldMap != null && !tableFieldMap.isEmpty()) {
			selectedMap = (LinkedHashMap<String, String[]>) tableFieldMap
					.clone();

			Vector<String> tns = new Vector<String>();
			Iterator<String> it = tableFieldMap.keySet().iterator();
			while (it.hasNext()) {
				tns.add(it.next());
			}
			tableSelect.setExistNames(tns);
			tableSelect.setNames(tns, false, true);
		}
		// Runs even though initializing is still true, since loadFields is not a callback; a row
		// of -1 empties the field list.
		loadFields(tableSelect.getSelectedRow());

		ButtonGroup bg = new ButtonGroup();
		bg.add(updateRadio);
		bg.add(onlyLoadRadio);
		deleteNotExistCheck.setText(
				messageManager.getMessage("dialogloadlexicon.deletenotinlmd"));
		onlyLoadRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});
		updateRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabled();
			}
		});
		// Editing defaults to only loading. When creating, neither radio is selected, so
		// updateEnabled leaves the option controls enabled.
		if (!isCreate) {
			onlyLoadRadio.setSelected(true);
		}
		updateEnabled();
	}

	/**
	 * With only-load selected, the delete check and the ignore/replace controls are disabled and
	 * the check is cleared. With update selected, or neither radio selected, they are enabled.
	 */
	void updateEnabled() {
		boolean onlyLoad = onlyLoadRadio.isSelected();
		deleteNotExistCheck.setEnabled(!onlyLoad);
		optLabel.setEnabled(!onlyLoad);
		optCombo.setEnabled(!onlyLoad);
		if (onlyLoad) {
			deleteNotExistCheck.setSelected(false);
		}
	}

	/**
	 * Writes the right-hand ticks back for one table. A row below 0 changes nothing, and an
	 * unticked table or one with no field ticked gets null. Otherwise the table gets the ticked
	 * field names.
	 */
	void saveSelection(int row) {
		if (row < 0) {
			return;
		}
		String tableName = (String) tableSelect.getValueAt(row, 1);
		if (!tableSelect.isRowSelected(row)) {
			selectedMap.put(tableName, null);
			return;
		}
		String[] fields = fieldSelect.getSelectedNames();
		if (fields == null || fields.length == 0) {
			selectedMap.put(tableName, null);
		} else {
			selectedMap.put(tableName, fields);
		}
	}

	/**
	 * Fills the field list for the table at row from tableFieldMap. With no saved subset the plain
	 * field names are shown. With a saved subset its names are marked existing first; for fields
	 * a, b, c with saved {a}, a is marked before setNames.
	 */
	void loadFields(int row) {
		if (row < 0) {
			fieldSelect.setNames(null);
			return;
		}
		Object tableName = tableSelect.getValueAt(row, 1);
		String[] fields = tableFieldMap.get(tableName);
		if (fields == null) {
			fieldSelect.setNames(null);
		} else {
			Vector<String> vFields = new Vector<String>();
			for (int i = 0; i < fields.length; i++) {
				vFields.add(fields[i]);
			}
			String[] selectedFields = selectedMap.get(tableName);
			if (selectedFields == null || selectedFields.length == 0) {
				fieldSelect.setNames(vFields);
			} else {
				Vector<String> existNames = new Vector<String>();
				for (int i = 0; i < selectedFields.length; i++) {
					existNames.add(selectedFields[i]);
				}
				fieldSelect.setExistNames(existNames);
				fieldSelect.setNames(vFields, false, true);
			}
		}
	}

	void closeDialog() {
		GMQuery.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null) {
			return;
		} else if (c.equals(okButton)) {
			// The current row's field ticks are saved here because saveSelection otherwise runs
			// only when the row changes.
			saveSelection(tableSelect.getSelectedRow());
			int count = tableSelect.getRowCount();
			// Unticked tables are removed, so the result holds only ticked tables; a ticked table
			// with no ticked field keeps a null value.
			for (int i = 0; i < count; i++) {
				if (!tableSelect.isRowSelected(i)) {
					selectedMap.remove(tableSelect.getValueAt(i, 1));
				}
			}
			option = JOptionPane.OK_OPTION;
			closeDialog();
		} else if (c.equals(cancelButton)) {
			option = JOptionPane.CANCEL_OPTION;
			closeDialog();
		}
	}
}
