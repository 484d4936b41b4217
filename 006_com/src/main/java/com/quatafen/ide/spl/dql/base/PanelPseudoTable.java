/*
 * Provides a Swing editor panel for one pseudo table: its name, file path, zone, key, an option
 * flag and a grid of field rows (name, alias, enum, list, bits, expression, date name).
 * setPseudoTable copies a model into the widgets with preventEvents raised, so the listeners stay
 * quiet; later user edits reach markModified, which calls the subclass hook dataChanged. Row add,
 * remove and move rewrite the model's columns through syncColumns, which also calls nodeChanged;
 * save writes every widget back into the same PseudoTable. The file suffix decides what is
 * editable: "ctx" enables zone, option and the field grid, and "btx" enables the key.
 */
package com.quatafen.ide.spl.dql.base;

import com.ralbetix.dql.jdbc.DQLUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.metadata.ErrorData;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.PseudoField;
import com.quatafen.dm.query.metadata.PseudoTable;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.SheetMetaData;
import com.quatafen.ide.spl.dql.dialog.DialogEditSequence;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.pseudo.PseudoColumn;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

/**
 * Subclasses supply the three hooks dataChanged, changeTableName and nodeChanged; everything else
 * is driven from setPseudoTable, save and the row commands.
 */
public abstract class PanelPseudoTable extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	/**
	 * Rebuilt by collectColumns whenever the grid has rows, holding one trimmed old name per
	 * collected row in the same order as the returned list.
	 */
	private List<String> oldNames;
	/**
	 * Replaced only when updateFieldDropDown is called with fileChanged true; addRow picks from
	 * it, and validateData runs its per-row checks only when it is not null.
	 */
	private Vector<String> sourceFieldNames = null;// 数据源的字段名

	/**
	 * Flipped after every sort and reset to ascending when a different column is sorted, so the
	 * first double-click on a column sorts ascending and the second descending.
	 */
	private boolean sortDescending = false; // 排序递增递减标志
	private int sortColumn = -1; // 排序列

	private MessageManager msg = IdeDqlMessage.get();

	private JLabel labelName = new JLabel(msg
			.getMessage("panelpseudotable.labelname"));
	private JTextField tableNameField = new JTextField();
	private JLabel labelFile = new JLabel(msg
			.getMessage("panelpseudotable.file"));
	private JTextField fileField = new JTextField();
	private JButton selectButton = new JButton(msg
			.getMessage("public.select"));

	private JLabel labelZone = new JLabel(msg
			.getMessage("panelpseudotable.zone"));

	private JTextField zoneField = new JTextField();

	private JButton editZoneButton = new JButton(msg
			.getMessage("paneltable.editbutton"));
	private JLabel labelKey = new JLabel(msg
			.getMessage("panelpseudotable.labelkey"));
	private JTextField keyField = new JTextField();
	private JCheckBox keyOptionCheck = new JCheckBox(msg
			.getMessage("panelpseudotable.labelkeyoption"));

	// 表头
	private final byte COLUMN_NAME = 1; // 索引序号列不需要添加
	private final byte COLUMN_ALIAS = 2;
	private final byte COLUMN_ENUM = 3;
	private final byte COLUMN_LIST = 4;
	private final byte COLUMN_BITS = 5;
	private final byte COLUMN_EXP = 6;
	private final byte COLUMN_DATE_NAME = 7;
	private final byte COLUMN_OLD_NAME = 8; // 修改前的字段名
	/**
	 * Holds the PseudoField object itself, so collectColumns updates that same instance instead of
	 * creating a new one for the row.
	 */
	private final byte COLUMN_FIELD = 9; // 存储字段对象的列

	private final String indexTitle = msg.getMessage("tableselectname.index");
	private final String realNameTitle = msg
			.getMessage("panelpseudotable.realname");
	private final String aliasTitle = msg.getMessage("panelpseudotable.alias");
	private final String pseudoEnumTitle = msg
			.getMessage("panelpseudotable.pseudoenum");
	private final String pseudoListTitle = msg
			.getMessage("panelpseudotable.pseudolist");
	private final String bitsTitle = msg.getMessage("panelpseudotable.bits");
	private final String expTitle = msg.getMessage("panelpseudotable.exp");
	private final String dateNameTitle = msg
			.getMessage("panelpseudotable.datename");
	/**
	 * Untranslated titles of the two hidden columns; initComponents hides them by these exact
	 * strings.
	 */
	private final String titleOldName = "TITLE_OLD_NAME";
	private final String titleField = "TITLE_FIELD";

	private JTableEx fieldTable = new JTableEx(indexTitle + ","
			+ realNameTitle + "," + aliasTitle + "," + pseudoEnumTitle + ","
			+ pseudoListTitle + "," + bitsTitle + "," + expTitle + ","
			+ dateNameTitle + "," + titleOldName + "," + titleField) {
		private static final long serialVersionUID = 1L;

		// Edits made through the table mark the panel modified unless a programmatic update has
		// raised preventEvents.
		public void setValueAt(Object aValue, int row, int column) {
			super.setValueAt(aValue, row, column);
			if (!preventEvents) {
				markModified();
			}
		}
	};
	
	private JLabel labelPartCol = new JLabel(msg
			.getMessage("panelpseudotable.partcol"));
	private JScrollPane fieldScroll = new JScrollPane(fieldTable);

	/**
	 * Raised around programmatic updates; the document listeners and markModified return early
	 * while it is true, and fillTable saves and restores the old value instead of forcing it back
	 * to false.
	 */
	private boolean preventEvents = false;

	/**
	 * Refilled on each setPseudoTable with the name of every other table in the metadata;
	 * validateData rejects a trimmed table name found here.
	 */
	private ArrayList<String> otherTableNames = new ArrayList<String>();// 非当前伪表时的排重检查使用

	private PseudoTable pseudoTable;
	/**
	 * Set on load, but the name field listener also overwrites it on every keystroke, so it tracks
	 * the latest name.
	 */
	private String oldTableName;

	// 标记数据修改
	public boolean isModified = false;

	private JCheckBox optionCheck = new JCheckBox(msg
			.getMessage("panelpseudotable.optv"));

	/**
	 * Widgets are built with preventEvents raised so listener setup cannot fire markModified
	 * before a table is loaded.
	 */
	public PanelPseudoTable() {
		try {
			preventEvents = true;
			initComponents();
			this.setMinimumSize(new Dimension(0, 0));
		} finally {
			preventEvents = false;
		}
	}

	/**
	 * pseudoTable must be set before any widget text changes, because the listeners and fillRow
	 * read it; if the loaded path does not end in "ctx", the final updateEnabled call empties the
	 * grid that was just filled.
	 */
	public void setPseudoTable(PseudoTable pt, LogicMetaData lmd, int index) {
		pseudoTable = pt;
		isModified = false;
		try {
			preventEvents = true;
			oldTableName = pt.getName();
			otherTableNames.clear();

			tableNameField.setText(pt.getName());
			String pseudoOpt = pt.getPseudoOption();
			// The option check mirrors whether the option string contains "v"; save writes back
			// exactly "v" or an empty string.
			optionCheck.setSelected(pseudoOpt != null
					&& pseudoOpt.indexOf("v") > -1);

			Object file = pt.getFile();
			if (file == null) {
				fileField.setText(null);
			} else {
				// A non-null file value must be a String, or this cast throws ClassCastException.
				fileField.setText((String) file);
			}
			zoneField.setText(GMDql.sequence2String(pt.getZone()));
			String keyFunc = pt.getKey(); // keys@t(sales_id)
			boolean isT = false;
			String key = null;
			// Splits the key function into text and flag. For "keys@t(sales_id)": "@t" is at 4, so
			// the flag is set; "(" is at 6 and the last ")" at 15, giving "sales_id". For
			// "keys(a,b)" the index is -1, so the flag stays off and the key is "a,b".
			if (StringUtils.isValidString(keyFunc)) {
				int optIndex = keyFunc.indexOf("@t");
				if (optIndex > 0) {
					isT = true;
				}
				int begin = keyFunc.indexOf("(");
				int end = keyFunc.lastIndexOf(")");
				if (begin > optIndex && end > begin) {
					key = keyFunc.substring(begin + 1, end);
				}
			}
			// Setting this text fires the key listener, which enables keyOptionCheck from the text
			// alone; updateEnabled below then overrides that from the file suffix.
			keyField.setText(key);
			keyOptionCheck.setSelected(isT);
			fillTable(pt.getColumns(), index);
			// true reloads sourceFieldNames from the table's source object before the name
			// drop-down is rebuilt.
			updateFieldDropDown(pseudoTable, true);

			List<PseudoTable> list = lmd.getPseudoTableList();
			if (list != null) {
				for (PseudoTable tmp : list) {
					// Skips the edited table by equals, so its own name never counts as a
					// duplicate.
					if (tmp.equals(pt))
						continue;
					otherTableNames.add(tmp.getName());
				}
			}
			updateEnabled();
		} finally {
			// In finally so the menu entries are enabled even if loading throws.
			enableMenus();
			preventEvents = false;
		}
	}

	/**
	 * Copies widgets into the model without validating and always returns true. A key "a,b" with
	 * the check selected becomes "keys@t(a,b)", which setPseudoTable parses back to the same text
	 * and flag.
	 */
	public boolean save() {
		String name = GMDql.trimName(tableNameField.getText());
		pseudoTable.setName(name);
		String pseudoOpt = "";
		if (optionCheck.isSelected()) {
			pseudoOpt = "v";
		}
		pseudoTable.setPseudoOption(pseudoOpt);
		String fileStr = fileField.getText();
		pseudoTable.setFile(fileStr);
		// The zone is kept only for a "ctx" file; any other path clears it.
		if (isCtxFile()) {
			pseudoTable.setZone(getZoneSequence());
		} else {
			pseudoTable.setZone(null);
		}
		String keyFunc = StringUtils.isValidString(keyField.getText()) ? keyField
				.getText() : null;
		if (keyFunc != null) {
			String keyOpt = keyOptionCheck.isSelected() ? "@t" : "";
			keyFunc = "keys" + keyOpt + "(" + keyFunc + ")";
		}
		pseudoTable.setKey(keyFunc);
		pseudoTable.setColumns(getColumns());
		return true;
	}

	public PseudoTable getPseudoTable() {
		return pseudoTable;
	}

	public String getOldTableName() {
		return oldTableName;
	}

	public void switch2ErrorData(ErrorData ed) {
	}

	/**
	 * Works only for a "ctx" file. It adds a row for the first source field not yet named in the
	 * grid; with sources [id, name] and a row already holding id, the new row gets name. If every
	 * source field is used, or there are no source fields, it shows a message and adds nothing.
	 */
	public boolean addRow() {
		if(!isCtxFile()){
			return false;
		}
		if (sourceFieldNames != null && !sourceFieldNames.isEmpty()) {
			// 选择未赋源字段
			String name = null;
			for (String fn : sourceFieldNames) {
				if (!hasFieldName(fn)) {
					name = fn;
					break;
				}
			}
			if (name == null) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						msg.getMessage("panelpseudotable.nofield"));
				return false;
			}
			int r = fieldTable.addRow();
			// Written to the model after the row exists; syncColumns then pushes the new list into
			// pseudoTable and calls nodeChanged.
			fieldTable.data.setValueAt(name, r, COLUMN_NAME);
			GMDql.scrollTableRowToVisible(fieldTable, r);
			syncColumns();
			return true;
		}
		if (!StringUtils.isValidString(fileField.getText())) {
			JOptionPane.showMessageDialog(GVDql.appFrame,
					msg.getMessage("panelpseudotable.emptyfile"));
			return false;
		} else {
			JOptionPane.showMessageDialog(GVDql.appFrame,
					msg.getMessage("panelpseudotable.nofield"));
			return false;
		}
	}

	/**
	 * Needs a selected row and a Yes answer; deletion runs with preventEvents raised, and the
	 * model is synced only when rows were actually removed.
	 */
	public boolean removeRow() {
		if(!isCtxFile()){
			return false;
		}
		if (fieldTable.getSelectedRow() < 0) {
			JOptionPane.showMessageDialog(GVDql.appFrame,
					msg.getMessage("panelfield.selectrow"));
			return false;
		}
		int option = JOptionPane
				.showOptionDialog(GVDql.appFrame,
						msg.getMessage("panelfield.querydelete"),
						msg.getMessage("public.delete"),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE, null, null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		try {
			preventEvents = true;
			boolean removed = fieldTable.deleteSelectedRows();
			if (!removed)
				return false;
		} finally {
			preventEvents = false;
		}
		syncColumns();
		return true;
	}

	/**
	 * Reports success when the returned index is not -1; the model is synced inside the
	 * preventEvents block, so the move itself does not mark the panel modified.
	 */
	public boolean rowUp() {
		if(!isCtxFile()){
			return false;
		}
		try {
			preventEvents = true;
			int index = fieldTable.shiftRowUp(-1);
			syncColumns();
			return index > -1;
		} finally {
			preventEvents = false;
		}
	}

	public boolean rowDown() {
		if(!isCtxFile()){
			return false;
		}
		try {
			preventEvents = true;
			int index = fieldTable.shiftRowDown(-1);
			syncColumns();
			return index > -1;
		} finally {
			preventEvents = false;
		}
	}

	public boolean isValidData() {
		return validateData(true);
	}

	/**
	 * Called by markModified before isModified is set.
	 */
	public abstract void dataChanged();

	/**
	 * Called after every keystroke in the name field, once pseudoTable already has the new name.
	 */
	public abstract boolean changeTableName();

	/**
	 * Called by syncColumns with the rebuilt column list and the currently selected row.
	 */
	public abstract void nodeChanged(List<PseudoColumn> newFields,
			int selectedRow);

	/**
	 * Returns null for a blank zone, which save stores as no zone.
	 */
	private Sequence getZoneSequence() {
		String zoneStr = zoneField.getText();
		if (StringUtils.isValidString(zoneStr)) {
			return GMDql.string2Sequence(zoneStr);
		}
		return null;
	}
	
	private void fillTable(List<PseudoColumn> fl) {
		fillTable(fl, -1);
	}

	/**
	 * The selection index is clamped: with 3 rows an index of 5 becomes 0, with no rows it becomes
	 * -1, and -1 leaves nothing selected.
	 */
	private void fillTable(List<PseudoColumn> fl, int index) {
		boolean oldPrevent = preventEvents;
		try {
			fieldTable.acceptText();
			fieldTable.removeAllRows();
			fieldTable.clearSelection();
			preventEvents = true;
			if (fl != null) {
				int count = fl.size();
				for (int i = 0; i < count; i++) {
					PseudoColumn f = fl.get(i);
					int row = fieldTable.addRow();
					fillRow(row, f);
				}
			}
			if (index > fieldTable.getRowCount() - 1) {
				if (fieldTable.getRowCount() > 0) {
					index = 0;
				} else
					index = -1;
			}
			if (index > -1) {
				fieldTable.selectRow(index);
				GMDql.scrollTableRowToVisible(fieldTable, index);
			}
		} finally {
			preventEvents = oldPrevent;
		}
	}

	private void fillRow(int row, PseudoColumn col) {
		// Columns that are not PseudoField, and any call before a table is loaded, leave the row
		// blank.
		if (pseudoTable == null || col == null
				|| !(col instanceof PseudoField)) {
			return;
		}

		PseudoField f = (PseudoField) col;

		fieldTable.data.setValueAt(f.getName(), row, COLUMN_NAME);
		fieldTable.data.setValueAt(GMDql.sequence2String(f.getAlias()), row,
				COLUMN_ALIAS);
		fieldTable.data.setValueAt(f.get_enum(), row, COLUMN_ENUM);
		fieldTable.data.setValueAt(GMDql.sequence2String(f.getList()), row,
				COLUMN_LIST);
		fieldTable.data.setValueAt(GMDql.sequence2String(f.getBits()), row,
				COLUMN_BITS);
		fieldTable.data.setValueAt(f.getExp(), row, COLUMN_EXP);
		fieldTable.data.setValueAt(f.getDateName(), row, COLUMN_DATE_NAME);
		// The name goes into both the visible column and the hidden old-name column, so the
		// load-time name is kept after the visible one is edited.
		fieldTable.data.setValueAt(f.getName(), row, COLUMN_OLD_NAME);
		fieldTable.data.setValueAt(f, row, COLUMN_FIELD);
	}

	private List<PseudoColumn> getColumns() {
		return collectColumns(false);
	}

	/**
	 * Overwrites the stored PseudoField of each row, or of each selected row when copying, with
	 * the cell values, so the returned list shares objects with the grid. Each row is also written
	 * as tab-separated text with CRLF between rows, and that text goes to the clipboard only in
	 * copy mode. Alias, list and bits cells are cast to String, so any other value type there
	 * throws ClassCastException.
	 */
	private List<PseudoColumn> collectColumns(boolean copySelectedRows) {
		fieldTable.acceptText();
		int count = fieldTable.getRowCount();

		List<PseudoColumn> list = new ArrayList<PseudoColumn>();
		// An empty grid returns before oldNames is reset, so oldNames keeps its previous contents.
		if (count == 0) {
			return list;
		}

		oldNames = new ArrayList<String>();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			if (copySelectedRows && !fieldTable.isRowSelected(i))
				continue;

			PseudoField f = (PseudoField) (fieldTable.data.getValueAt(i,
					COLUMN_FIELD));
			if (f == null) {
				f = new PseudoField();
			}

			if (buf.length() > 0) {
				buf.append("\r\n");
			}

			Object tmp = fieldTable.data.getValueAt(i, COLUMN_NAME);
			f.setName(tmp == null ? null : GMDql.trimName(tmp));
			buf.append(f.getName() + "\t");

			tmp = fieldTable.data.getValueAt(i, COLUMN_ALIAS);
			String aliasStr = tmp == null ? null : (String) tmp;
			f.setAlias(GMDql.string2Sequence(aliasStr));
			Sequence seq = f.getAlias();
			buf.append(seq == null ? "" : seq.toString() + "\t");

			tmp = fieldTable.data.getValueAt(i, COLUMN_ENUM);
			f.set_enum(GMDql.trimName(tmp));
			buf.append(f.get_enum() + "\t");

			tmp = fieldTable.data.getValueAt(i, COLUMN_LIST);
			String enumStr = tmp == null ? null : (String) tmp;
			f.setList(GMDql.string2Sequence(enumStr));
			seq = f.getList();
			buf.append(seq == null ? "" : seq.toString() + "\t");

			tmp = fieldTable.data.getValueAt(i, COLUMN_BITS);
			String bitsStr = tmp == null ? null : (String) tmp;
			f.setBits(GMDql.string2Sequence(bitsStr));
			seq = f.getBits();
			buf.append(seq == null ? "" : seq.toString() + "\t");

			tmp = fieldTable.data.getValueAt(i, COLUMN_EXP);
			f.setExp(GMDql.trimName(tmp));
			buf.append(f.getExp() + "\t");

			tmp = fieldTable.data.getValueAt(i, COLUMN_DATE_NAME);
			f.setDateName(tmp == null ? null : GMDql.trimName(tmp));
			buf.append(f.getDateName());

			tmp = fieldTable.data.getValueAt(i, COLUMN_OLD_NAME);
			oldNames.add(GMDql.trimName(tmp));

			list.add(f);
		}
		if (copySelectedRows) {
			GMDql.clipBoard(buf.toString());
		}
		return list;
	}

	/**
	 * The selected row is read after collectColumns; false reuses the cached sourceFieldNames
	 * instead of reading the source again.
	 */
	private void syncColumns() {
		List<PseudoColumn> fieldList = collectColumns(false);
		int selectIndex = fieldTable.getSelectedRow();
		pseudoTable.setColumns(fieldList);
		updateFieldDropDown(pseudoTable, false);
		nodeChanged(fieldList, selectIndex);
	}

	/**
	 * 更新表字段列表下拉框
	 * 
	 * @param pt
	 *            伪表
	 * @param fileChanged
	 *            文件变更
	 */
	private void updateFieldDropDown(PseudoTable pt, boolean fileChanged) {
		// With fileChanged true the cached names are replaced by those of pt's source object, or
		// by an empty vector when pt is null.
		if (fileChanged) {
			sourceFieldNames = new Vector<String>();
			if (pt != null) {
				Object srcObj = pt.getSourceObject();
				sourceFieldNames = GMDql.getSourceObjectFieldNames(srcObj);
			}
		}
		Vector<String> fNames = new Vector<String>();// 给定一个空节点
		fNames.add("");
		fNames.addAll(sourceFieldNames);
		// The real-name column's drop-down gets the cached source names for both of its lists.
		fieldTable.setColumnDropDown(realNameTitle, sourceFieldNames,
				sourceFieldNames, true);
	}

	/**
	 * Exact, case-sensitive match against the name column; empty cells never match.
	 */
	private boolean hasFieldName(String fieldName) {
		for (int i = 0; i < fieldTable.getRowCount(); i++) {
			Object name = fieldTable.data.getValueAt(i, COLUMN_NAME);
			if (fieldName.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Checks run in this order and the first failure returns false: a non-blank name, a name not
	 * used by another table, a non-blank file, numeric zone entries, then per-row checks when
	 * source names are loaded.
	 */
	private boolean validateData(boolean showMessage) {
		String tableName = tableNameField.getText();
		if (!StringUtils.isValidString(tableName)) {
			if (showMessage) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						msg.getMessage("paneltable.emptytablename"));
			}
			return false;
		}
		// 表名不能跟其他表名重复
		if (otherTableNames.contains(GMDql.trimName(tableName))) {
			if (showMessage) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						msg.getMessage("paneltable.existtablename", tableName));
			}
			return false;
		}
		String fileStr = fileField.getText();
		if (!StringUtils.isValidString(fileStr)) {
			if (showMessage) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						msg.getMessage("panelpseudotable.emptyfile"));
			}
			return false;
		}

		String zoneStr = zoneField.getText();

		if (StringUtils.isValidString(zoneStr)) {
			Sequence zoneSeq = GMDql.string2Sequence(zoneStr);
			// Sequence positions run from 1 to length, so every parsed zone element must be a
			// Number.
			int len = zoneSeq.length();
			for (int i = 1; i <= len; i++) {
				Object zone = zoneSeq.get(i);
				if (!(zone instanceof Number)) {
					// 分区无效
					JOptionPane.showMessageDialog(GVDql.appFrame, msg
							.getMessage("panelpseudotable.invalidzone", zone));
					return false;
				}
			}
		}

		// Alias and bit names are gathered into totalFieldNames along with the source names as
		// each row is checked.
		if (sourceFieldNames != null) {
			Vector<String> totalFieldNames = new Vector<String>();
			totalFieldNames.addAll(sourceFieldNames);

			for (int i = 0; i < fieldTable.getRowCount(); i++) {
				Object name = fieldTable.data.getValueAt(i, COLUMN_NAME);
				if (!StringUtils.isValidString(name)) {
					fieldTable.selectRow(i);
					JOptionPane.showMessageDialog(GVDql.appFrame,
							msg.getMessage("jtableex.null",
									String.valueOf(i + 1), realNameTitle),
							msg.getMessage("public.note"),
							JOptionPane.WARNING_MESSAGE);
					return false;
				}

				Object alias = fieldTable.data.getValueAt(i, COLUMN_ALIAS);
				String aliasStr = alias == null ? null : (String) alias;
				Sequence aliasSeq = GMDql.string2Sequence(aliasStr);
				// Every alias entry must be non-null, and string entries must not be blank.
				if (aliasSeq != null && aliasSeq.length() > 0) {
					int size = aliasSeq.length();
					for (int j = 1; j <= size; j++) {
						Object aliasName = aliasSeq.get(j);
						if (aliasName == null
								|| (aliasName instanceof String && !StringUtils
										.isValidString(aliasName))) {
							fieldTable.selectRow(i);
							JOptionPane
									.showMessageDialog(
											GVDql.appFrame,
											msg.getMessage(
													"panelpseudotable.emptyaliasname",
													name));
							return false;
						}
						if (StringUtils.isValidString(aliasName)
								&& !totalFieldNames.contains(aliasName)) {
							totalFieldNames.add((String) aliasName);
						}
					}
				}

				Object enumStr = fieldTable.data.getValueAt(i, COLUMN_ENUM);
				Object enumListObj = fieldTable.data
						.getValueAt(i, COLUMN_LIST);
				String enumListStr = enumListObj == null ? null
						: (String) enumListObj;
				Sequence enumListSeq = GMDql.string2Sequence(enumListStr);
				// The enum name and the list must be given together: a list without a name fails
				// with emptypseudoname, and a name without a list fails with noenumpseudoname.
				if (enumListSeq != null && enumListSeq.length() > 0) {
					if (!StringUtils.isValidString(enumStr)) {
						JOptionPane.showMessageDialog(GVDql.appFrame, msg
								.getMessage("panelpseudotable.emptypseudoname"));
						return false;
					}
				} else if (StringUtils.isValidString(enumStr)) {
					JOptionPane
							.showMessageDialog(
									GVDql.appFrame,
									msg.getMessage("panelpseudotable.noenumpseudoname"));
					return false;
				}
				if (StringUtils.isValidString(enumStr)
						&& totalFieldNames.contains(enumStr)) {
				}

				Object bits = fieldTable.data.getValueAt(i, COLUMN_BITS);
				String bitsStr = bits == null ? null : (String) bits;
				Sequence bitsSeq = GMDql.string2Sequence(bitsStr);
				// Each bit name must be a non-blank String; a number among the bits fails with
				// invalidbitname.
				if (bitsSeq != null && bitsSeq.length() > 0) {
					int size = bitsSeq.length();
					for (int j = 1; j <= size; j++) {
						Object bitName = bitsSeq.get(j);
						if (bitName != null && !(bitName instanceof String)) {
							fieldTable.selectRow(i);
							JOptionPane
									.showMessageDialog(
											GVDql.appFrame,
											msg.getMessage(
													"panelpseudotable.invalidbitname",
													name, bitName));
							return false;
						}

						if (!StringUtils.isValidString(bitName)) {
							fieldTable.selectRow(i);
							JOptionPane
									.showMessageDialog(
											GVDql.appFrame,
											msg.getMessage(
													"panelpseudotable.emptybitname",
													name));
							return false;
						}
						if (!totalFieldNames.contains(bitName)) {
							totalFieldNames.add((String) bitName);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * dataChanged runs before the flag is set.
	 */
	private void markModified() {
		if (preventEvents)
			return;
		dataChanged();
		isModified = true;
	}

	private void initComponents() {
		setLayout(new BorderLayout());

		JPanel panelMain = new JPanel(new BorderLayout());
		this.add(panelMain, BorderLayout.CENTER);
		// 表主要信息
		JPanel panelTable = new JPanel();
		panelTable.setLayout(new GridBagLayout());

		panelTable.add(labelName, GMDql.getGBC(0, 0));

		GridBagConstraints gbc = GMDql.getGBC(0, 1, true);
		gbc.gridwidth = 2;
		panelTable.add(tableNameField, gbc);
		panelTable.add(labelFile, GMDql.getGBC(2, 0));
		panelTable.add(fileField, GMDql.getGBC(2, 1, true));
		panelTable.add(selectButton, GMDql.getGBC(2, 2));
		gbc = GMDql.getGBC(3, 0, true);
		gbc.gridwidth = 3;
		JPanel panelOpt = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelOpt.add(optionCheck);

		panelTable.add(panelOpt, gbc);
		panelTable.add(labelZone, GMDql.getGBC(4, 0));
		panelTable.add(zoneField, GMDql.getGBC(4, 1, true));
		panelTable.add(editZoneButton, GMDql.getGBC(4, 2));
		panelTable.add(labelKey, GMDql.getGBC(5, 0));

		gbc = GMDql.getGBC(5, 1, true, false, 0, 0);
		gbc.gridwidth = 2;
		JPanel panelKey = new JPanel(new GridBagLayout());
		panelTable.add(panelKey, gbc);
		panelKey.add(keyField, GMDql.getGBC(0, 0, true));

		panelKey.add(keyOptionCheck, GMDql.getGBC(0, 1));

		panelMain.add(panelTable, BorderLayout.NORTH);

		// 表字段
		JPanel panelField = new JPanel(new GridBagLayout());
		panelMain.add(panelField, BorderLayout.CENTER);

		gbc = GMDql.getGBC(1, 1, true);
		panelField.add(labelPartCol, gbc);

		gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelField.add(fieldScroll, gbc);
		panelMain.setMinimumSize(new Dimension(1, 1));
		// The hidden columns are hidden only after initTable has prepared the table.
		GMDql.initTable(fieldTable);
		fieldTable.setColumnVisible(titleOldName, false);
		fieldTable.setColumnVisible(titleField, false);

		// 双击表头排序
		JTableHeader header = fieldTable.getTableHeader();
		header.setToolTipText(msg.getMessage("tablelistview.labelsort"));
		// Double-clicking a header sorts by that column through sortByColumn and then marks the
		// panel modified.
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int col = fieldTable.columnAtPoint(e.getPoint());
					sortByColumn(col);
					markModified();
				}
			}
		});

		tableNameField.getDocument().addDocumentListener(
				new DocumentListener() {

					public void insertUpdate(DocumentEvent e) {
						update();
					}

					public void removeUpdate(DocumentEvent e) {
						update();
					}

					public void changedUpdate(DocumentEvent e) {
						update();
					}

					// Each keystroke renames the model at once and calls changeTableName;
					// programmatic loads are skipped through preventEvents.
					private void update() {
						if (preventEvents)
							return;
						String t = tableNameField.getText();
						pseudoTable.setName(tableNameField.getText());
						oldTableName = t;
						changeTableName();
						markModified();
					}
				});
		keyField.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
				update();
			}

			// This listener has no preventEvents check of its own; markModified does that check,
			// but the enabled state of the key option is still updated during loads.
			private void update() {
				markModified();
				keyOptionCheck.setEnabled(StringUtils.isValidString(keyField
						.getText()));
			}
		});

		keyOptionCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				markModified();
			}
		});

		editZoneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editZone();
			}
		});

		// Pressing Enter in the zone field rebuilds the source field list, as Enter does in the
		// file field.
		zoneField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFromFile();
			}
		});

		zoneField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					editZone();
				}
			}
		});

		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectFile();
			}
		});

		fileField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFromFile();
			}
		});

		fileField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					selectFile();
				}
			}
		});

		fileField.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
				update();
			}

			// The enabled state follows the path as it is typed, so moving to a path that does not
			// end in "ctx" empties the field grid at once.
			private void update() {
				if (preventEvents)
					return;
				markModified();
				updateEnabled();
			}
		});
		
		zoneField.getDocument().addDocumentListener(new DocumentListener() {

			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				if (preventEvents)
					return;
				zoneEdited();
				markModified();
			}
		});

		optionCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				markModified();
			}
		});
	}

	/**
	 * Only the name, enum and expression columns sort; any other column returns without sorting.
	 * Sorting name twice and then enum gives ascending, descending, then ascending again.
	 */
	private void sortByColumn(int col) {
		fieldTable.acceptText();
		List<PseudoColumn> fl = getColumns();
		byte sortType;
		switch (col) {
		case COLUMN_NAME:
			sortType = 0;
			break;
		case COLUMN_ENUM:
			sortType = 2;
			break;
		case COLUMN_EXP:
			sortType = 1;
			break;
		default:
			return;
		}
		if (col != sortColumn) {
			sortDescending = false;
			sortColumn = col;
		}
		Collections.sort(fl, new PseudoFieldComparator(sortType,
				sortDescending));
		// Refills with index -1, so no row stays selected after a sort.
		fillTable(fl);
		sortDescending = !sortDescending; // 下次排序时改变排序方式
	}

	/**
	 * Changes are applied only on OK: the new text, a rebuild of the source field list, then
	 * markModified.
	 */
	private void editZone() {
		DialogEditSequence des = new DialogEditSequence(true);
		des.setTitle(msg.getMessage("panelpseudotable.zone"));
		des.setObject(zoneField.getText());
		des.setVisible(true);
		if (des.getOption() == JOptionPane.OK_OPTION) {
			zoneField.setText(des.getSequenceString());
			updateFromFile();
			zoneEdited();
			markModified();
		}
	}
	
	private void zoneEdited(){
		
	}

	/**
	 * Filters on the "ctx,btx" extensions; cancelling returns null and changes nothing. Setting
	 * the path fires the file listener before updateFromFile runs.
	 */
	private void selectFile() {
		File f = GMDql.dialogSelectFile(GV.appFrame, "ctx,btx", false);
		if (f == null)
			return;

		fileField.setText(f.getAbsolutePath());
		updateFromFile();
	}

	/**
	 * Returns silently when validateData(false) fails. It builds a throwaway PseudoTable from the
	 * current name, file and zone, prepares it against the shared context, logs any errors, and
	 * refreshes the source field names from it.
	 */
	private void updateFromFile() {
		if (!validateData(false))
			return;

		String name = GMDql.trimName(tableNameField.getText());
		String fileStr = fileField.getText();
		// 默认表名时改用文件名作表名
		if (name.startsWith("pseudo")) {
			File f = new File(fileStr);
			String newName = f.getName();
			int index = newName.lastIndexOf(".");
			if (index > 0) {
				newName = newName.substring(0, index);
			}
			newName = newName.replaceAll("'", "");
			tableNameField.setText(newName);
		}

		try {
			name = GMDql.trimName(tableNameField.getText());
			PseudoTable table = new PseudoTable();
			table.setName(name);
			table.setFile(fileStr);
			table.setZone(getZoneSequence());
			List<ErrorData> result = new ArrayList<ErrorData>();
			table.prepare(result, GVDql.context);
			if (!result.isEmpty()) {
				Logger.error(DQLUtil.getErrorString(result));
			}
			updateFieldDropDown(table, true);
			com.quatafen.pseudo.PseudoTable pt = table.getPseudoTable();
			List<String> pks = new ArrayList<String>();
			if (pt != null) {
				String[] primaryKeys = pt.getPrimaryKey();
				if (primaryKeys != null) {
					for (String pk : primaryKeys) {
						pks.add(pk);
					}
				}
			}
		} catch (Exception ex) {
			// On any failure the drop-down is rebuilt with no source fields.
			Logger.error(ex);
			updateFieldDropDown(null, true);
		}
		
		updateEnabled();
	}
	
	/**
	 * Case-insensitive suffix test with no dot required, so both "a.CTX" and "actx" match.
	 */
	private boolean isCtxFile(){
		String fileName = fileField.getText();
		return fileName!=null && fileName.toLowerCase().endsWith("ctx");
	}
	
	private boolean isBtxFile(){
		String fileName = fileField.getText();
		return fileName!=null && fileName.toLowerCase().endsWith("btx");
	}
	
	/**
	 * A "ctx" path enables zone, option and the field grid; a "btx" path enables only the key
	 * widgets; any other path disables all of them. A disabled grid is also emptied of its rows.
	 */
	private void updateEnabled(){
		boolean isCtxFile = isCtxFile();
		labelZone.setEnabled(isCtxFile);
		zoneField.setEnabled(isCtxFile);
		editZoneButton.setEnabled(isCtxFile);
		
		boolean isBtxFile = isBtxFile();
		labelKey.setEnabled(isBtxFile);
		keyField.setEnabled(isBtxFile);
		keyOptionCheck.setEnabled(isBtxFile);
		
		if(isCtxFile){
			optionCheck.setEnabled(true);
		}else{
			optionCheck.setEnabled(false);
		}
		
		if(isCtxFile){// 设置是否可编辑
			fieldScroll.setEnabled(true);
			labelPartCol.setEnabled(true);
			fieldTable.setEnabled(true);
		}else{
			fieldScroll.setEnabled(false);
			labelPartCol.setEnabled(false);
			fieldTable.setEnabled(false);
			fieldTable.acceptText();
			fieldTable.removeAllRows();
			fieldTable.clearSelection();
		}
	}
	
	/**
	 * Enables the two menu entries listed by their ids.
	 */
	private void enableMenus() {
		SheetMetaData.enableMenus(new short[] { 4121, 4123 }, true);
	}

}
