/*
 * Swing panel that edits a list of verb words as table rows holding a name, a left cluster id and
 * a right cluster id, after a leading index column. setVerbWordList fills the table while
 * settingData is raised, so loading does not fire the abstract setDataChanged hook, while user
 * edits and the add, delete, up and down buttons do fire it. getVerbWordList rebuilds fresh
 * VerbWord objects from the rows and stamps each with the subclass's getTableName. isValidData
 * checks names, cluster presence and duplicates, and selectWord finds and shows a matching row.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.VerbWord;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PanelVerbWord extends JPanel {
	private static final long serialVersionUID = 1L;
	private MessageManager messages = IdeMessage.get();
	// Suppresses change notifications while the table is being filled
	private boolean settingData = false;

	private JButton addButton = GMQuery.getIconButton((byte) 1);
	private JButton deleteButton = GMQuery.getIconButton((byte) 2);
	private JButton upButton = GMQuery.getIconButton((byte) 3);
	private JButton downButton = GMQuery.getIconButton((byte) 4);

	/**
	 * Column indexes into the table model, matching the header order below: 0 is the index column,
	 * 1 the name, 2 the left cluster and 3 the right cluster.
	 */
	private final int ONE = 1;
	private final int TWO = 2;
	private final int THREE = 3;

	private final String tableIndexName = messages.getMessage("tableselectname.index");
	private final String verbWordName = messages.getMessage("panelverbword.verbwordname");
	private final String leftClusterName = messages.getMessage("panelfieldcluster.leftcluster");
	private final String rightClusterName = messages.getMessage("panelfieldcluster.rightcluster");

	/**
	 * setValueAt returns early when isItemDataChanged reports no change, so setting the same value
	 * again neither stores it nor notifies.
	 */
	private JTableEx table = new JTableEx(new String[] {
			tableIndexName, verbWordName, leftClusterName, rightClusterName}) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			if (settingData) {
				return;
			}
			setDataChanged();
		}

		// Only the name column opens a text dialog on double-click, and the panel is marked
		// changed only when that dialog returns true.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case ONE:
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, table, row, col)) {
					setDataChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	public abstract void setDataChanged();

	public PanelVerbWord() {
		super(new BorderLayout());
		initLayout();
	}

	/**
	 * When cwl is null the table is just emptied and the drop-downs are left as they were;
	 * otherwise fcl is iterated and must not be null. The finally block clears settingData even if
	 * loading throws, so later user edits still notify.
	 */
	public void setVerbWordList(List<VerbWord> cwl, List<FieldCluster> fcl, Vector<String> fkIds) {
		try {
			settingData = true;
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();

			if (cwl != null) {
				for (VerbWord word : cwl) {
					int r = table.addRow();
					table.data.setValueAt(word.getName(), r, ONE);
					table.data.setValueAt(word.getLeftFieldClusterID(), r, TWO);
					table.data.setValueAt(word.getRightFieldClusterID(), r, THREE);
				}
				// Selecting row 0 after a load leaves a current row whenever the list is
				// non-empty.
				if (table.getRowCount() > 0) {
					table.selectRow(0);
				}

				Vector<String> fcIds = new Vector<String>();
				for (FieldCluster fc : fcl) {
					fcIds.add(fc.getId());
				}
				setDropDowns(fcIds, fkIds);
			} else {
				table.acceptText();
				table.removeAllRows();
				table.clearSelection();
			}
		} finally {
			settingData = false;
		}
	}

	public abstract String getTableName();

	/**
	 * Each row becomes a new VerbWord with a trimmed name. A cluster cell that
	 * StringUtils.isValidString rejects is stored as null instead of its raw value.
	 */
	public List<VerbWord> getVerbWordList() {
		List<VerbWord> cwl = new ArrayList<VerbWord>();
		int count = table.getRowCount();
		for (int i = 0; i < count; i++) {
			VerbWord word = new VerbWord();
			Object tmp = table.data.getValueAt(i, ONE);
			word.setName(GMQuery.trimName(tmp));
			tmp = table.data.getValueAt(i, TWO);
			if (StringUtils.isValidString(tmp)) {
				word.setLeftFieldClusterID((String) tmp);
			} else {
				word.setLeftFieldClusterID(null);
			}
			tmp = table.data.getValueAt(i, THREE);
			if (StringUtils.isValidString(tmp)) {
				word.setRightFieldClusterID((String) tmp);
			} else {
				word.setRightFieldClusterID(null);
			}
			word.setEditTableName(getTableName());
			cwl.add(word);
		}
		return cwl;
	}

	/**
	 * The leading empty entry lets a row choose no cluster, and both cluster columns share one
	 * list for values and labels. For fcIds [a, b] and fkIds [k], the list is ["", a, b, k].
	 */
	public void setDropDowns(Vector<String> fcIds, Vector<String> fkIds) {
		Vector<String> ids = new Vector<String>();
		ids.add("");
		ids.addAll(fcIds);
		ids.addAll(fkIds);
		table.setColumnDropDown(leftClusterName, ids, ids);
		table.setColumnDropDown(rightClusterName, ids, ids);
	}

	/**
	 * acceptText first commits any cell still being edited. Each row's name is checked, then at
	 * least one of its two clusters must be set, and the first failure shows a message and returns
	 * false. Only then are rows checked for repeats over columns ONE to THREE.
	 */
	public boolean isValidData() {
		table.acceptText();
		for (int i = 0; i < table.getRowCount(); i++) {
			String name = (String) table.data.getValueAt(i, 1);
			String error = GMQuery.checkWordName(name, verbWordName);
			if (error != null) {
				table.selectRow(i);
				GMQuery.scrollTableRowToVisible(table, i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, error);
				return false;
			}
			Object leftCluster = table.data.getValueAt(i, TWO);
			Object rightCluster = table.data.getValueAt(i, THREE);
			if (!StringUtils.isValidString(leftCluster) && !StringUtils.isValidString(rightCluster)) {
				JOptionPane.showMessageDialog(GVQuery.appFrame, messages.getMessage("panelfieldcluster.leftrightnull"));
				return false;
			}
		}
		
		String err = table.checkRepeatRow(ONE, THREE);
		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		return true;
	}

	/**
	 * A name cell may hold several names split by LexiconConfig.splitWordNames. A row matches when
	 * any of those names equals the word's name and both cluster ids match, with two nulls
	 * counting as equal. The first matching row is selected and scrolled into view.
	 */
	public boolean selectWord(VerbWord word) {
		for (int j = 0; j < table.getRowCount(); j++) {
			Object tmp = table.data.getValueAt(j, ONE);
			if (StringUtils.isValidString(tmp)) {
				String[] names = LexiconConfig.splitWordNames((String) tmp);
				for (String name : names) {
					if (name.equals(word.getName())) {
						tmp = table.data.getValueAt(j, TWO);
						if (equalValues(tmp, word.getLeftFieldClusterID())) {
							tmp = table.data.getValueAt(j, THREE);
							if (equalValues(tmp, word.getRightFieldClusterID())) {
								table.selectRow(j);
								GMQuery.scrollTableRowToVisible(table, j);
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	private boolean equalValues(Object o1, Object o2) {
		if (o1 != null) {
			return o1.equals(o2);
		} else {
			return o2 == null;
		}
	}

	/**
	 * The four buttons are stacked in grid column 0, rows 1 to 4, below a filler label, and the
	 * table fills column 1. The last button gets a wider bottom inset.
	 */
	private void initLayout() {
		JPanel panelCluster = new JPanel(new GridBagLayout());
		panelCluster.add(new JLabel(), GMQuery.getGBC(0, 0, true));
		GridBagConstraints gbc = GMQuery.getGBC(0, 1);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelCluster.add(addButton, gbc);
		gbc = GMQuery.getGBC(0, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelCluster.add(deleteButton, gbc);
		gbc = GMQuery.getGBC(0, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelCluster.add(upButton, gbc);
		gbc = GMQuery.getGBC(0, 4);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelCluster.add(downButton, gbc);
		gbc = GMQuery.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelCluster.add(new JScrollPane(table), gbc);
		add(panelCluster, BorderLayout.CENTER);

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int row = table.addRow();
				// The new row gets a name from the verb-word title that is unique within the name
				// column.
				String newName = GMQuery.getTableUniqueName(table, ONE, GMQuery.trimNameBlank(GCQuery.TITLE_VERB_WORD));
				table.data.setValueAt(newName, row, ONE);
				GMQuery.scrollTableRowToVisible(table, row);
				setDataChanged();
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
						messages.getMessage("panelverbword.querydeleteverb"),
						messages.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
				// Choosing No or closing the dialog leaves the rows untouched.
				if (option != JOptionPane.YES_OPTION) {
					return;
				}
				table.acceptText();
				boolean removed = table.deleteSelectedRows();
				if (removed) {
					// Selection is cleared once the last row is gone.
					if (table.getRowCount() == 0) {
						table.clearSelection();
					}
					setDataChanged();
				}
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// A result of -1 means no row moved, so no change is reported.
				if (table.shiftUp() > -1) {
					setDataChanged();
				}
			}
		});
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				if (table.shiftDown() > -1) {
					setDataChanged();
				}
			}
		});

		GMQuery.initTable(table);
		table.setToolTipText(GCQuery.TOOL_TIP_WORD);
	}
}
