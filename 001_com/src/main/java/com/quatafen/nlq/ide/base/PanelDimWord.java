/*
 * Edits the dimension words of a lexicon and the constant words under each dimension, in two
 * tables stacked in a vertical split pane. Each top-table row holds the dimension word names, a
 * dimension name and, in a hidden column, the DimConfig object that owns that row's constant
 * words. The bottom table shows only the selected row's constant words. Before the selection
 * leaves a row, saveConstWords writes the bottom rows back into that row's DimConfig, and
 * refreshConstTable then reloads the bottom table for the new row. The shared updating flag marks
 * programmatic changes, so the top table skips its save-and-reload handling and its dataChanged
 * call while it is set.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.spl.dql.dialog.DialogEditSequence;
import com.quatafen.nlq.ide.ConfigOptions;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.dialog.DialogBatchAddConstWord;
import com.quatafen.nlq.lexicon.ConstWord;
import com.quatafen.nlq.lexicon.DimConfig;
import com.quatafen.nlq.lexicon.DimWord;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.IdeMessage;
import com.quatafen.util.Variant;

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
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply dataChanged, which every user edit in either table ends by calling.
 */
public abstract class PanelDimWord extends JSplitPane implements IPanelQuery {
	private static final long serialVersionUID = 1L;
	/**
	 * Top-table column indices; column 0 is the index column, because indexTitle comes first in
	 * the header array.
	 */
	private final byte COL_DIM_WORD = (byte) (1);
	private final byte COL_DIM_NAME = (byte) (2);
	private final byte COL_DIM_CONFIG = (byte) (3);

	private MessageManager msg = IdeMessage.get();

	private final String dimWordTitle = msg.getMessage("paneldimword.dimwordname");
	private final String dimNameTitle = msg.getMessage("paneldimitem.dimname");
	/**
	 * A fixed literal rather than a message, because initLayout hides this column by looking up
	 * its header title.
	 */
	private final String dimConfigTitle = "TITLE_DIM_CONFIG";
	private final String indexTitle = msg.getMessage("tableselectname.index");

	private JTableEx tableDim = new JTableEx(new String[] { indexTitle,
			dimWordTitle, dimNameTitle, dimConfigTitle }) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// An unchanged value returns early, so merely leaving a cell neither stores it nor
			// raises dataChanged.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			// The value is still stored during programmatic updates; only the change notification
			// is suppressed.
			if (updating) {
				return;
			}
			dataChanged();
		}

		@Override
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// Only the dimension word column opens a text-edit dialog on double click; other
			// columns do nothing.
			switch (col) {
			case COL_DIM_WORD: // 查询词
				GMQuery.dialogEditTableText(GVQuery.appFrame, tableDim, row,
						col);
				break;
			}
		}

		@Override
		public void rowfocusChanged(final int oldRow, final int newRow) {
			if (updating) {
				return;
			}
			// A failed save means duplicate constant rows were reported. The selection is then
			// forced back to oldRow on a later event, after the current change has finished, with
			// updating set so the revert does not re-enter this handler. With oldRow -1 nothing
			// was selected, so there is nothing to return to.
			if (!saveConstWords(oldRow)) {
				if (oldRow > -1) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							try {
								updating = true;
								tableDim.acceptText();
								tableDim.setRowSelectionInterval(oldRow,
										oldRow);
								tableDim.setEditingRow(oldRow);
							} finally {
								updating = false;
							}
						}
					});
				}
				return;
			}
			// The bottom table is reloaded only after the old row's constants were saved.
			refreshConstTable(newRow);
		}
	};

	// ***常量词表格***//
	private final byte COL_CONST_WORD = (byte) (1);
	/**
	 * Bottom-table columns; COL_EXPRESSION is made a check-box column in initLayout.
	 */
	private final byte COL_REAL_VALUE = (byte) (2);
	private final byte COL_EXPRESSION = (byte) (3);

	private final String realValueTitle = msg
			.getMessage("paneldimword.realvalue");
	private final String expValueTitle = msg.getMessage("paneldimword.expvalue");
	private final String constWordTitle = msg
			.getMessage("paneldimword.constwordname");

	JTableEx tableConst = new JTableEx(indexTitle + "," + constWordTitle + ","
			+ realValueTitle + "," + expValueTitle) {
		private static final long serialVersionUID = 1L;

		@Override
		public void setValueAt(Object aValue, int row, int column) {
			// Unlike the top table, this has no updating check, so every stored change raises
			// dataChanged.
			if (!isItemDataChanged(row, column, aValue)) {
				return;
			}
			super.setValueAt(aValue, row, column);
			dataChanged();
		}

		@Override
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			switch (col) {
			case COL_REAL_VALUE:
				tableConst.acceptText();
				// The cell holds the value as text; Variant.parse turns it into an object, and a
				// string result loses its quotes and escapes before it is shown in the sequence
				// editor.
				Object data = tableConst.data.getValueAt(row, col);
				DialogEditSequence des = new DialogEditSequence(false);
				if (data != null && data instanceof String) {
					data = Variant.parse((String) data, false);
					if (StringUtils.isValidString(data)) {
						data = Escape.removeEscAndQuote((String) data);
					}
				}
				des.setObject(data);
				des.setVisible(true);
				if (des.getOption() == JOptionPane.OK_OPTION) {
					Sequence seq = des.getSequence();
					// An empty sequence clears the cell. A single element is stored as itself,
					// re-quoted if it is a string. Two or more elements are stored as the dialog's
					// sequence text.
					if (seq == null || seq.length() < 1) {
						data = null;
					} else if (seq.length() == 1) {
						data = seq.get(1);
						if (data != null && StringUtils.isValidString(data)) {
							data = Escape.addEscAndQuote((String) data, false);
						}
					} else {
						data = des.getSequenceString();
					}
					tableConst.data.setValueAt(data, row, col);
					tableConst.acceptText();
					dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * These buttons act on the bottom table; updateButtons enables them only while a dimension row
	 * is selected.
	 */
	private JButton btnCopy = GMQuery.getIconButton((byte) 5);
	private JButton btnPaste = GMQuery.getIconButton((byte) 6);

	private JButton btnBatchAdd = GMQuery.getIconButton((byte) 14);
	private JButton btnAdd = GMQuery.getIconButton((byte) 1);
	private JButton btnDelete = GMQuery.getIconButton((byte) 2);
	private JButton btnUp = GMQuery.getIconButton((byte) 3);
	private JButton btnDown = GMQuery.getIconButton((byte) 4);

	// ***以上为第二格表格***//
	private LogicMetaData lmd;

	/**
	 * True while the panel changes tables itself; it tells the top table's handlers to skip
	 * saving, reloading and notifying.
	 */
	private boolean updating = false;

	/**
	 * The flag is held during layout so that building the tables raises no change or focus
	 * handling.
	 */
	public PanelDimWord() {
		try {
			updating = true;
			initLayout();
		} finally {
			updating = false;
		}
	}

	/**
	 * No environment-dependent state is kept here, so this is empty.
	 */
	public void resetEnv() {
	}

	/**
	 * Called after user edits in either table; during programmatic top-table updates it is
	 * withheld.
	 */
	public abstract void dataChanged();

	public void setLogicMetaData(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	/**
	 * Rebuilds the top table from the list, storing each DimConfig reference itself in the hidden
	 * column, so later saves update those same objects. A null list leaves the table empty. The
	 * dimension name column becomes a drop-down of lmdDimNames when that vector is non-empty, and
	 * a plain editor otherwise.
	 */
	public void setDimConfigList(List<DimConfig> list, Vector<String> lmdDimNames) {
		try {
			updating = true;
			tableDim.acceptText();
			tableDim.clearSelection();
			tableDim.removeAllRows();
			if (list != null) {
				for (DimConfig dc : list) {
					int row = tableDim.addRow();
					tableDim.data.setValueAt(dc.getNames(), row, COL_DIM_WORD);
					tableDim.data.setValueAt(dc.getDimName(), row, COL_DIM_NAME);
					tableDim.data.setValueAt(dc, row, COL_DIM_CONFIG);
				}
			}

			if (lmdDimNames != null && !lmdDimNames.isEmpty()) {
				tableDim.setColumnDropDown(COL_DIM_NAME, lmdDimNames, lmdDimNames, true);
			} else {
				tableDim.setColumnDefaultEditor(COL_DIM_NAME);
			}
			if (tableDim.getRowCount() > 0) {
				tableDim.selectRow(0);
			}
			// With no rows the selected row is -1, which leaves the bottom table empty.
			refreshConstTable(tableDim.getSelectedRow());
			updateButtons();
		} finally {
			updating = false;
		}
	}

	/**
	 * Returns null, not an empty list, when there are no rows. Stored DimConfig objects are reused
	 * and given the edited names, and a row without one gets a new DimConfig. Constant words come
	 * from whatever each DimConfig holds; saveConstWords puts the selected row's words there, and
	 * isValidData calls it.
	 */
	public List<DimConfig> getDimConfigList() {
		tableDim.acceptText();
		int count = tableDim.getRowCount();
		if (count == 0) {
			return null;
		}
		List<DimConfig> dcList = new ArrayList<DimConfig>();
		for (int i = 0; i < count; i++) {
			DimConfig dc = (DimConfig) tableDim.data.getValueAt(i, COL_DIM_CONFIG);
			if (dc == null) {
				dc = new DimConfig();
			}
			Object tmp = tableDim.data.getValueAt(i, COL_DIM_WORD);
			dc.setNames((String) tmp, ConfigOptions.bTrimName);
			tmp = tableDim.data.getValueAt(i, COL_DIM_NAME);
			dc.setDimName(GMQuery.trimName(tmp));
			dcList.add(dc);
		}
		return dcList;
	}

	/**
	 * The current row's constants are saved first; if they hold duplicates, nothing is added and
	 * false is returned. The new row gets a unique name built from the dimension word title.
	 */
	public boolean addRow() {
		if (!saveConstWords(tableDim.getSelectedRow())) {
			return false;
		}
		try {
			updating = true;
			int row = tableDim.addRow();
			String newName = GMQuery.getTableUniqueName(tableDim, COL_DIM_WORD,
					GMQuery.trimNameBlank(GCQuery.TITLE_DIM_WORD));
			tableDim.data.setValueAt(newName, row, COL_DIM_WORD);
			GMQuery.scrollTableRowToVisible(tableDim, row);
			refreshConstTable(tableDim.getSelectedRow());
			updateButtons();
		} finally {
			updating = false;
		}
		return true;
	}

	/**
	 * OK_OPTION and YES_OPTION share the value 0 in Swing, so a Yes answer passes. The constant
	 * table is not saved first; afterwards it is reloaded from whichever row is then selected.
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
				msg.getMessage("paneldimword.querydeletedim"),
				msg.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.OK_OPTION) {
			return false;
		}
		updating = true;
		boolean removed = tableDim.deleteSelectedRows();
		updating = false;
		refreshConstTable(tableDim.getSelectedRow());
		updateButtons();
		return removed;
	}

	/**
	 * shiftUp returns -1 when no row moved, which becomes false. A failed save of the constants
	 * blocks the move.
	 */
	public boolean rowUp() {
		if (!saveConstWords(tableDim.getSelectedRow())) {
			return false;
		}
		boolean isUp;
		updating = true;
		isUp = tableDim.shiftUp() > -1;
		updating = false;
		refreshConstTable(tableDim.getSelectedRow());
		return isUp;
	}

	public boolean rowDown() {
		if (!saveConstWords(tableDim.getSelectedRow())) {
			return false;
		}
		boolean isDown;
		updating = true;
		isDown = tableDim.shiftDown() > -1;
		updating = false;
		refreshConstTable(tableDim.getSelectedRow());
		return isDown;
	}

	/**
	 * For a DimWord, only the dimension row is selected. For a ConstWord, the matching constant
	 * row is also selected: same name (case-sensitive), same value text ignoring case, and same
	 * expression flag. List index i equals the table row because loadConstWords adds rows in list
	 * order.
	 */
	public void selectWord(Word word) {
		if (word == null || word.getName() == null) {
			return;
		}
		if (word instanceof DimWord) {
			DimWord dw = (DimWord) word;
			findDimRow(dw.getDimName());
		} else if (word instanceof ConstWord) {
			ConstWord cw = (ConstWord) word;
			String dimName = cw.getDimName();
			int row = findDimRow(dimName);
			if (row > -1) {
				DimConfig dc = (DimConfig) tableDim.data.getValueAt(row, COL_DIM_CONFIG);
				if (dc == null) {
					return;
				}
				List<ConstWord> list = dc.getConstWordList();
				if (list == null) {
					return;
				}
				for (int i = 0; i < list.size(); i++) {
					ConstWord tmp = list.get(i);
					if (cw.getName().equals(tmp.getName())
							&& cw.getValueStr().equalsIgnoreCase(
									tmp.getValueStr())
							&& cw.isExpression() == tmp.isExpression()) {
						tableConst.selectRow(i);
						GMQuery.scrollTableRowToVisible(tableConst, i);
						break;
					}
				}
			}
		}
	}

	/**
	 * The dimension name cell may hold several names, split by LexiconConfig.splitWordNames and
	 * compared ignoring case. The first matching row is selected and its constants loaded. -1
	 * means no match, or that saving the current row's constants failed.
	 */
	private int findDimRow(String dimName) {
		for (int i = 0; i < tableDim.getRowCount(); i++) {
			Object temp = tableDim.data.getValueAt(i, COL_DIM_NAME);
			if (StringUtils.isValidString(temp)) {
				String[] wordNames = LexiconConfig.splitWordNames((String) temp);
				for (String wn : wordNames) {
					if (dimName.equalsIgnoreCase(wn)) {
						if (!saveConstWords(tableDim.getSelectedRow())) {
							return -1;
						}
						updating = true;
						tableDim.selectRow(i);
						GMQuery.scrollTableRowToVisible(tableDim, i);
						updating = false;
						refreshConstTable(i);
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Checks in order and stops at the first failure: saving the constants, the two column-wide
	 * checks, then each row's dimension word name and its constant word names. The failing row is
	 * selected and its constants shown before the message.
	 */
	public boolean isValidData() {
		if (!saveConstWords(tableDim.getSelectedRow())) { // 校验数据有效性并添保存到当前维度中
			return false;
		}
		if (!tableDim.verifyColumnData(COL_DIM_WORD, dimWordTitle, false)) {
			return false;
		}
		if (!tableDim.verifyColumnData(COL_DIM_NAME, dimNameTitle, true)) {
			return false;
		}
		for (int i = 0; i < tableDim.getRowCount(); i++) {
			String dimWordName = (String) tableDim.data.getValueAt(i, COL_DIM_WORD);
			String errMsg = GMQuery.checkWordName(dimWordName, dimWordTitle);
			if (errMsg != null) {
				updating = true;
				tableDim.setRowSelectionInterval(i, i);
				updating = false;
				refreshConstTable(i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, errMsg);
				return false;
			}
			// 校验其名称
			if (errMsg == null) {
				DimConfig dc = (DimConfig) tableDim.data.getValueAt(i, COL_DIM_CONFIG);
				if (dc != null) {
					List<ConstWord> cwList = dc.getConstWordList();
					if (cwList != null) {
						for (int j = 0; j < cwList.size(); j++) {
							ConstWord cw = cwList.get(j);
							// An empty constant name gets its own message that names the
							// dimension, instead of the general name check.
							if (!StringUtils.isValidString(cw.getName())) {
								String dimName = (String)tableDim.data.getValueAt(i, COL_DIM_NAME);
								errMsg = msg.getMessage(
										"paneldimword.emptyconstwordname",
										dimName);
								break;
							}
							errMsg = GMQuery.checkWordName(cw.getName(),
									constWordTitle);
							if (errMsg != null) {
								break;
							}
						}
					}
				}
			}
			if (errMsg != null) {
				updating = true;
				tableDim.selectRow(i);
				GMQuery.scrollTableRowToVisible(tableDim, i);
				updating = false;
				refreshConstTable(i);
				JOptionPane.showMessageDialog(GVQuery.appFrame, errMsg);
				return false;
			}
		}
		return true;
	}

	/**
	 * Pending edits are committed before the rows are cleared. A negative row or a row without a
	 * DimConfig leaves the table empty.
	 */
	private void refreshConstTable(int row) {
		tableConst.acceptText();
		tableConst.removeAllRows();
		tableConst.clearSelection();
		if (row < 0) {
			return;
		}
		DimConfig dc = (DimConfig) tableDim.data.getValueAt(row, COL_DIM_CONFIG);
		if (dc == null) {
			return;
		}
		loadConstWords(dc);
	}

	/**
	 * Creates the row's DimConfig on first save, so new rows have somewhere to hold constants. No
	 * selection (-1) counts as success.
	 */
	private boolean saveConstWords(int row) {
		if (row < 0) {
			return true;
		}
		DimConfig dc = (DimConfig) tableDim.data.getValueAt(row, COL_DIM_CONFIG);
		if (dc == null) {
			dc = new DimConfig();
			tableDim.data.setValueAt(dc, row, COL_DIM_CONFIG);
		}
		if (!saveConstWords(row, dc)) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a fresh ConstWord per row, reading an empty expression cell as false and the value
	 * through toString. An empty table stores null, not an empty list. On a duplicate the message
	 * is shown and dc keeps its previous list.
	 */
	private boolean saveConstWords(int row, DimConfig dc) {
		tableConst.acceptText();
		int count = tableConst.getRowCount();
		if (count == 0) {
			dc.setConstWordList(null);
			return true;
		}
		ArrayList<ConstWord> list = new ArrayList<ConstWord>();
		for (int i = 0; i < count; i++) {
			ConstWord cw = new ConstWord();
			Object tmp = tableConst.data.getValueAt(i, COL_CONST_WORD);
			cw.setName(GMQuery.trimName(tmp));
			tmp = tableConst.data.getValueAt(i, COL_EXPRESSION);

			cw.setExpression(tmp != null && (Boolean) tmp);

			tmp = tableConst.data.getValueAt(i, COL_REAL_VALUE);
			cw.setValueStr(tmp == null ? null : tmp.toString());
			list.add(cw);
		}

		updating = true;
		String err = tableConst.checkRepeatRow();
		updating = false;

		if (err != null) {
			JOptionPane.showMessageDialog(GVQuery.appFrame, err);
			return false;
		}
		dc.setConstWordList(list);
		return true;
	}

	/**
	 * resetIndex renumbers the index column after the rows are added in list order; the first row
	 * is then selected.
	 */
	private void loadConstWords(DimConfig dc) {
		List<ConstWord> list = dc.getConstWordList();
		if (list != null) {
			for (ConstWord cw : list) {
				addConstRow(cw);
			}
			tableConst.resetIndex();
			if (tableConst.getRowCount() > 0) {
				tableConst.selectRow(0);
			}
		}
	}

	/**
	 * All seven buttons share one state, true only while a top-table row is selected. This runs
	 * from setDimConfigList, addRow, removeRow and initLayout.
	 */
	private void updateButtons() {
		int row = tableDim.getSelectedRow();
		boolean enabled = row > -1;
		btnCopy.setEnabled(enabled);
		btnPaste.setEnabled(enabled);
		btnBatchAdd.setEnabled(enabled);
		btnAdd.setEnabled(enabled);
		btnDelete.setEnabled(enabled);
		btnUp.setEnabled(enabled);
		btnDown.setEnabled(enabled);
	}

	private void addConstRow(ConstWord cw) {
		setConstRow(cw, tableConst.insertRow(-1, (Object[]) null, false));
	}

	private void setConstRow(ConstWord cw, int r) {
		tableConst.data.setValueAt(cw.getName(), r, COL_CONST_WORD);
		tableConst.data.setValueAt(cw.getValueStr(), r, COL_REAL_VALUE);
		// Stored as a Boolean so the check-box column can show it.
		tableConst.data.setValueAt(new Boolean(cw.isExpression()), r, COL_EXPRESSION);
	}

	/**
	 * Mismatched or null arrays add nothing. String values get quotes and escapes, the same form
	 * the real-value dialog stores. The expression cell is left empty, which saveConstWords reads
	 * as false.
	 */
	private void addConstWords(String[] names, Object[] values) {
		if (names == null || values == null || names.length != values.length) {
			return;
		}
		int len = names.length;
		for (int i = 0; i < len; i++) {
			int row = tableConst.addRow();
			tableConst.data.setValueAt(names[i], row, COL_CONST_WORD);
			Object value = values[i];
			if (value != null && value instanceof String) {
				value = Escape.addEscAndQuote((String) value, false);
			}
			tableConst.data.setValueAt(value, row, COL_REAL_VALUE);
		}
		GMQuery.scrollTableRowToVisible(tableConst,
				tableConst.getRowCount() - 1);
	}

	/**
	 * Collects the tokens in order into a list.
	 */
	private List<String> splitRows(String str, char delim) {
		ArgumentTokenizer rows = new ArgumentTokenizer(str, delim);
		List<String> list = new ArrayList<String>();
		while (rows.hasMoreTokens()) {
			list.add(rows.nextToken());
		}
		return list;
	}

	/**
	 * The divider starts at 45% of the application frame height; an 800-pixel frame gives 360. The
	 * top pane holds a label over the dimension table. The bottom pane has a label and seven
	 * buttons in grid row 3, and the constant table in row 4.
	 */
	private void initLayout() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		int split_pos = new Double(0.45 * GVQuery.appFrame.getHeight())
				.intValue();
		setDividerLocation(split_pos);
		JPanel panelTop = new JPanel(new GridBagLayout());
		JPanel panelBottom = new JPanel(new GridBagLayout());
		add(panelTop, JSplitPane.TOP);
		add(panelBottom, JSplitPane.BOTTOM);
		// 第一格-维度词表格
		panelTop.add(new JLabel(GCQuery.TITLE_DIM_WORD),
				GMQuery.getGBC(1, 1, true));
		JScrollPane spDim = new JScrollPane(tableDim);
		panelTop.add(spDim, GMQuery.getGBC(2, 1, true, true));

		GridBagConstraints gbc = GMQuery.getGBC(3, 1, true);
		gbc.insets = new Insets(3, 8, 3, 3);
		panelBottom.add(new JLabel(GCQuery.TITLE_CONST_WORD), gbc);
		gbc = GMQuery.getGBC(3, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnBatchAdd, gbc);
		gbc = GMQuery.getGBC(3, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnCopy, gbc);
		gbc = GMQuery.getGBC(3, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnPaste, gbc);
		gbc = GMQuery.getGBC(3, 5);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnAdd, gbc);
		gbc = GMQuery.getGBC(3, 6);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnDelete, gbc);
		gbc = GMQuery.getGBC(3, 7);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelBottom.add(btnUp, gbc);
		gbc = GMQuery.getGBC(3, 8);
		gbc.insets = new Insets(3, 3, 3, 8);
		panelBottom.add(btnDown, gbc);
		gbc = GMQuery.getGBC(4, 1, true, true);
		// Spans the eight grid cells of row 3: the label plus seven buttons.
		gbc.gridwidth = 8;
		panelBottom.add(new JScrollPane(tableConst), gbc);
		GMQuery.initTable(tableDim);
		GMQuery.initTable(tableConst);
		tableDim.setToolTipText(GCQuery.TOOL_TIP_WORD);
		tableDim.setColumnVisible(dimConfigTitle, false);
		btnCopy.setToolTipText(msg.getMessage("paneldimword.copytip"));
		btnPaste.setToolTipText(msg.getMessage("paneldimword.pastetip"));
		// When one row or none is selected, every row is copied. Example: one of five rows
		// selected copies all five. The selected column must be the constant word or the real
		// value. Values are joined with newlines, with an empty line for an empty cell, and the
		// copied range is then reselected.
		btnCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableConst.acceptText();
				int rc = tableConst.getRowCount();

				int[] selectedRows = tableConst.getSelectedRows();
				if (selectedRows == null || selectedRows.length <= 1) {
					selectedRows = new int[rc];
					for (int i = 0; i < rc; i++) {
						selectedRows[i] = i;
					}
				}
				int col = tableConst.getSelectedColumn();
				if (col != COL_CONST_WORD && col != COL_REAL_VALUE) {
					JOptionPane
							.showMessageDialog(
									GVQuery.appFrame,
									msg.getMessage("paneldimword.emptycopycol"));
					return;
				}
				StringBuffer buf = new StringBuffer();
				for (int i = 0; i < selectedRows.length; i++) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					Object obj = tableConst.data.getValueAt(selectedRows[i], col);
					if (obj != null) {
						if (col == COL_CONST_WORD) {
							buf.append(GMQuery.trimName(obj));
						} else {
							buf.append(Variant.toString(obj));
						}
					}
				}
				GMQuery.clipBoard(buf.toString());
				int startRow = selectedRows[0];
				int endRow = selectedRows[selectedRows.length - 1];
				tableConst.requestFocusInWindow();
				tableConst.selectRow(endRow);
				tableConst.setRowSelectionInterval(startRow, endRow);
				GMQuery.scrollTableRowToVisible(tableConst, endRow);
			}
		});
		// Clipboard text that Variant.parse reads as a Sequence yields its elements. Otherwise the
		// text is split by lines, then by commas, then by tabs, stopping at the first split that
		// gives two or more pieces; "a,b,c" on one line gives three values. Values fill the
		// selected column from the selected row down, and a row is added each time row + i reaches
		// the old row count.
		btnPaste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableConst.acceptText();
				String str = GMQuery.clipBoard();
				if (!StringUtils.isValidString(str)) {
					return;
				}
				int row = tableConst.getSelectedRow();
				int col = tableConst.getSelectedColumn();
				if (row < 0 || (col != COL_CONST_WORD && col != COL_REAL_VALUE)) {
					JOptionPane.showMessageDialog(GVQuery.appFrame,
							msg.getMessage("paneldimword.emptypastecol"));
					return;
				}
				Object obj = Variant.parse(str);
				Object[] data;
				if (obj instanceof Sequence) {
					Sequence seq = (Sequence) obj;
					data = seq.toArray();
				} else {
					// Windows and old Mac line endings both become newlines before splitting.
					str = str.replaceAll("\r\n", "\n"); // win下\r\n
					str = str.replaceAll("\r", "\n");
					List<String> list = splitRows(str, '\n');
					if (list.size() < 2) {
						list = splitRows(str, ',');
						if (list.size() < 2) {
							list = splitRows(str, '\t');
						}
					}
					data = list.toArray();
				}
				if (data == null || data.length == 0) {
					return;
				}
				int rc = tableConst.getRowCount();
				for (int i = 0; i < data.length; i++) {
					if (row + i >= rc) {
						tableConst.addRow();
					}
					tableConst.data.setValueAt(data[i], row + i, col);
				}
				dataChanged();
				tableConst.requestFocusInWindow();
				int endRow = row + data.length - 1;
				tableConst.selectRow(endRow);
				tableConst.setRowSelectionInterval(row, endRow);
				GMQuery.scrollTableRowToVisible(tableConst, endRow);
			}
		});
		// Needs logic metadata and a dimension name on the selected row. Queries the primary-key
		// field of that dimension's table, shows the fetched values in a dialog along with the
		// constant names already present, and adds the chosen names and values.
		btnBatchAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableConst.acceptText();
				tableConst.requestFocusInWindow();
				if (lmd == null) {
					JOptionPane.showMessageDialog(GVQuery.appFrame,
							msg.getMessage("paneldimword.emptylmd"));
					return;
				}
				int row = tableDim.getSelectedRow();
				Object name = tableDim.data.getValueAt(row, COL_DIM_WORD);
				Object dimName = tableDim.data.getValueAt(row, COL_DIM_NAME);
				if (!StringUtils.isValidString(dimName)) {
					JOptionPane.showMessageDialog(GVQuery.appFrame, msg
							.getMessage("paneldimword.emptydimname", name));
					return;
				}
				String tableName = (String) dimName;
				Table dimTable = lmd.getDim(tableName);
				if (dimTable == null) {
					JOptionPane
							.showMessageDialog(
									GVQuery.appFrame,
									msg.getMessage(
											"paneldimword.nodimtable",
											tableName));
					return;
				}
				Field pkField = dimTable.getPKField();
				String fieldName = pkField.getSource();
				// The query is built from the field's source name and the dimension table name as
				// given.
				String strDql = "SELECT " + fieldName + " FROM " + tableName;
				if (!GMQuery.checkConnection(GVQuery.appFrame)) {
					return;
				}
				Sequence seq;
				try {
					ICursor cursor = QueryUtils.dqlQuery(
							GMQuery.getActiveDBConfig(), strDql, null);
					Sequence result = cursor.fetch();
					// The whole result is fetched, then reduced to that one field's values.
					seq = result.fieldValues(fieldName);
				} catch (Throwable e) {
					GMQuery.showException(GVQuery.appFrame, e);
					return;
				}
				Vector<String> existNames = new Vector<String>();
				int rc = tableConst.getRowCount();
				for (int i = 0; i < rc; i++) {
					Object constName = tableConst.data.getValueAt(i, COL_CONST_WORD);
					if (StringUtils.isValidString(constName)) {
						existNames.add((String) constName);
					}
				}
				DialogBatchAddConstWord jdialog = new DialogBatchAddConstWord(
						existNames);
				jdialog.setValues(seq);
				jdialog.setVisible(true);
				if (jdialog.getOption() != JOptionPane.OK_OPTION) {
					return;
				}
				addConstWords(jdialog.getNames(), jdialog.getValues());
				dataChanged();
			}
		});
		// The new constant gets a unique name built from the constant word title.
		btnAdd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableConst.acceptText();
				tableConst.requestFocusInWindow();
				int row = tableConst.addRow();
				String newName = GMQuery.getTableUniqueName(tableConst, COL_CONST_WORD,
						GMQuery.trimNameBlank(GCQuery.TITLE_CONST_WORD));
				tableConst.data.setValueAt(newName, row, COL_CONST_WORD);
				GMQuery.scrollTableRowToVisible(tableConst, row);
				dataChanged();
			}
		});
		btnDelete.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				int option = JOptionPane.showOptionDialog(GVQuery.appFrame,
						msg.getMessage("paneldimword.querydeleteconst"),
						msg.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						null, null, null);
				if (option != JOptionPane.OK_OPTION) {
					return;
				}
				tableConst.requestFocusInWindow();
				// dataChanged is raised only when rows were actually deleted.
				if (tableConst.deleteSelectedRows()) {
					dataChanged();
				}
			}
		});
		btnUp.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableConst.requestFocusInWindow();
				// -1 means no row moved, so there is no change notification.
				if (tableConst.shiftUp() > -1) {
					dataChanged();
				}
			}
		});
		btnDown.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				tableConst.requestFocusInWindow();
				if (tableConst.shiftDown() > -1) {
					dataChanged();
				}
			}
		});
		tableConst.setColumnCheckBox(COL_EXPRESSION);
		// The expression column's fixed width depends on the UI language: 100 for Chinese, 160
		// otherwise.
		if (GMQuery.isChineseLanguage()) {
			tableConst.setColumnFixedWidth(COL_EXPRESSION, 100);
		} else {
			tableConst.setColumnFixedWidth(COL_EXPRESSION, 160);
		}
		updateButtons();
	}

}
