/*
 * Builds an abstract Swing panel for editing an ordered list of word names in a two-column table
 * (index and name), with add, delete, move-up and move-down buttons. Subclasses implement
 * dataChanged(), which the panel calls after cell edits, double-click edits, row additions,
 * deletions and moves. A shared preventChange flag stops the table's setValueAt from firing that
 * callback while the panel fills or rearranges the table itself, so setFunctionWordList loads data
 * without it counting as a user change. getFunctionWordList reads the names back trimmed, and
 * isValidData checks the name column before the caller uses them.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.IPanelQuery;
import com.quatafen.nlq.ide.base.JTableEx;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class PanelFunctionWord extends JPanel implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	/**
	 * Prefix given to the constructor; it goes in front of the name column title, the side label
	 * and the delete confirmation text.
	 */
	private String desc = "功能";
	private boolean preventChange = false;

	private MessageManager mm = IdeMessage.get();

	private JButton jBAddFunc = GMQuery.getIconButton((byte) 1);
	private JButton jBDeleteFunc = GMQuery.getIconButton((byte) 2);
	private JButton jBUpFunc = GMQuery.getIconButton((byte) 3);
	private JButton jBDownFunc = GMQuery.getIconButton((byte) 4);

	/**
	 * Column 0 holds the row index, so word names always live in column 1.
	 */
	private final int COL_NAME = 1;

	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	/**
	 * Not final because the constructor puts desc in front of it, so the column title and
	 * validation messages carry the panel's prefix.
	 */
	private String TITLE_WORD_NAME = "词名称";

	/**
	 * Field initializers run before the constructor body, so this table is built with the
	 * unprefixed title; init() replaces it with an identical table built after the prefix is
	 * applied.
	 */
	JTableEx tableFunc = new JTableEx(new String[] { TITLE_INDEX, TITLE_WORD_NAME }) {
		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int column) {
			// Writes that isItemDataChanged reports as no change return here, so no callback fires
			// for them.
			if (!isItemDataChanged(row, column, aValue))
				return;
			super.setValueAt(aValue, row, column);
			// The value is stored first; only the notification is skipped while the panel itself
			// is changing the table.
			if (PanelFunctionWord.this.preventChange)
				return;
			PanelFunctionWord.this.dataChanged();
		}

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			switch (col) {
			case COL_NAME:
				// Only the name column opens the text dialog, and dataChanged() fires only when
				// the dialog returns true.
				if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col)) {
					PanelFunctionWord.this.dataChanged();
				}
				break;
			default:
				break;

			}
		}

	};

	public abstract void dataChanged();

	public PanelFunctionWord(String desc) {
		try {
			this.desc = desc;
			TITLE_WORD_NAME = desc + TITLE_WORD_NAME;
			// The flag stays set while init() builds the table, and the finally block clears it
			// even if init() throws.
			preventChange = true;
			init();
		} finally {
			preventChange = false;
		}
	}

	public void setFunctionWordList(List<String> nameList) {
		try {
			preventChange = true;
			tableFunc.acceptText();
			tableFunc.removeAllRows();
			tableFunc.clearSelection();
			if (nameList != null) {
				for (String word : nameList) {
					int row = tableFunc.addRow();
					// Values are written through tableFunc.data, not the overridden table
					// setValueAt, and preventChange is set as well, so loading never reports a
					// change; a null list leaves the table empty.
					tableFunc.data.setValueAt(word, row, COL_NAME);
				}
			}
			if (tableFunc.getRowCount() > 0) {
				// Selecting the first row gives the delete and move actions a target, since they
				// do nothing without a selection.
				tableFunc.selectRow(0);
			}
		} finally {
			preventChange = false;
		}
	}

	/**
	 * Returns a new list in table order with one trimmed name per row; an empty table gives an
	 * empty list, not null.
	 */
	public List<String> getFunctionWordList() {
		tableFunc.acceptText();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < tableFunc.getRowCount(); i++) {
			Object tmp = tableFunc.data.getValueAt(i, COL_NAME);
			String word = GMQuery.trimName(tmp);
			list.add(word);
		}
		return list;
	}

	/**
	 * The row is added and scrolled into view under preventChange, then exactly one dataChanged()
	 * is sent after the flag is cleared; the result is always true.
	 */
	public boolean addRow() {
		try {
			preventChange = true;
			int row = tableFunc.addRow();
			GMQuery.scrollTableRowToVisible(tableFunc, row);
		} finally {
			preventChange = false;
		}
		dataChanged();
		return true;
	}

	public boolean removeRow() {
		// With no selected row nothing happens and true is returned.
		if (tableFunc.getSelectedRow() < 0) {
			return true;
		}

		int option = JOptionPane.showOptionDialog(GVQuery.appFrame, "确定要删除" + desc + "词吗？",
				mm.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);

		// Declining the dialog returns false and leaves the table unchanged.
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}

		preventChange = true;
		boolean removed = tableFunc.deleteSelectedRows();
		preventChange = false;

		// A single dataChanged() follows a successful deletion, and the selection is cleared once
		// the last row is gone.
		if (removed) {
			if (tableFunc.getRowCount() == 0) {
				tableFunc.clearSelection();
			}
			dataChanged();
		}
		return removed;
	}

	public boolean rowUp() {
		if (tableFunc.getSelectedRow() < 0) {
			return true;
		}
		try {
			preventChange = true;
			// dataChanged() is called directly while preventChange is still true; the flag only
			// gates the table's setValueAt path, not this call. The result is true only when
			// shiftRowUp returns an index of 0 or more.
			int index = tableFunc.shiftRowUp(-1);
			boolean isUp = index > -1;
			if (isUp)
				dataChanged();
			return isUp;
		} finally {
			preventChange = false;
		}
	}

	public boolean rowDown() {
		if (tableFunc.getSelectedRow() < 0) {
			return true;
		}

		try {
			preventChange = true;
			// Same as rowUp: a negative index means no move, no notification and a false result.
			int index = tableFunc.shiftRowDown(-1);
			boolean isDown = index > -1;
			if (isDown)
				dataChanged();
			return isDown;
		} finally {
			preventChange = false;
		}
	}

	public boolean isValidData() {
		// The message uses the prefixed column title; any non-null message is shown and makes the
		// data invalid.
		String message = tableFunc.getVerifyColumnMessage(COL_NAME, TITLE_WORD_NAME);
		if (message != null) {
			tableFunc.showErrorMessage(message);
			return false;
		}
		return true;
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		setLayout(new BorderLayout());
		// This table, not the one from the field initializer, is the one placed in the scroll pane
		// and used by every other method.
		tableFunc = new JTableEx(new String[] { TITLE_INDEX, TITLE_WORD_NAME }) {
			private static final long serialVersionUID = 1L;

			public void setValueAt(Object aValue, int row, int column) {
				if (!isItemDataChanged(row, column, aValue))
					return;
				super.setValueAt(aValue, row, column);
				if (PanelFunctionWord.this.preventChange)
					return;
				PanelFunctionWord.this.dataChanged();
			}

			public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
				switch (col) {
				case COL_NAME:
					if (GMQuery.dialogEditTableText(GVQuery.appFrame, this, row, col)) {
						PanelFunctionWord.this.dataChanged();
					}
					break;
				default:
					break;

				}
			}

		};

		JPanel panelLeft = new JPanel(new GridBagLayout());
		panelLeft.add(new JLabel(desc + "词"), GMQuery.getGBC(1, 1, true));

		GridBagConstraints gbc = GMQuery.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLeft.add(jBAddFunc, gbc);

		gbc = GMQuery.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLeft.add(jBDeleteFunc, gbc);

		gbc = GMQuery.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLeft.add(jBUpFunc, gbc);

		gbc = GMQuery.getGBC(1, 5);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelLeft.add(jBDownFunc, gbc);

		gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelLeft.add(new JScrollPane(tableFunc), gbc);

		add(panelLeft, BorderLayout.CENTER);

		GMQuery.initTable(tableFunc);

		tableFunc.setToolTipText(GCQuery.TOOL_TIP_WORD);

		// Each button only calls the matching public method, so button clicks and programmatic
		// calls share the same preventChange and dataChanged() handling.
		jBAddFunc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				addRow();
			}
		});

		jBDeleteFunc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				removeRow();
			}
		});

		jBUpFunc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				rowUp();
			}
		});

		jBDownFunc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				rowDown();
			}
		});
	}
}
