/*
 * Edits one pseudo table definition in a Swing panel: its name, source file, option flag, zone
 * sequence, date field, the grid of pseudo columns, and the in-memory table settings with their
 * index options. setPseudoTable must run first: it copies the model into the controls while
 * ignoreEvents is set, records the other table names and reads the source field names that feed
 * the drop-downs and the add helpers. User edits go through onDataChanged, which calls the
 * subclass's dataChanged and sets isModified. save copies the controls back into the same
 * PseudoTable, and isValidData runs the checks separately. Subclasses supply dataChanged,
 * changeTableName and nodeChanged, which this panel calls on edits, renames and column-list
 * changes.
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
import com.quatafen.ide.common.swing.JComboBoxEx;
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
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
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
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.JTableHeader;

/**
 * Abstract because the three change hooks at the end of the public section have no body here, so a
 * concrete subclass decides how edits, renames and column changes reach the rest of the editor.
 */
public abstract class PanelPseudoTable extends JPanel implements IPanelDql {
	private static final long serialVersionUID = 1L;

	/**
	 * Java runs the field initializers before this body, so every control already exists when
	 * buildLayout wires it. ignoreEvents covers the setup so that listeners firing during wiring
	 * cannot reach dataChanged before any table is loaded. The zero minimum size lets an enclosing
	 * split pane shrink this panel completely.
	 */
	public PanelPseudoTable() {
		super();
		try {
			ignoreEvents = true;
			buildLayout();
			setMinimumSize(new Dimension(0, 0));
		} finally {
			ignoreEvents = false;
		}
	}

	/**
	 * pt and lmd must be non-null, because both are dereferenced at once. index is the field-table
	 * row to select afterwards; fillFields moves an out-of-range index to row 0, or to no
	 * selection when there are no rows. Loading always clears isModified.
	 */
	public void setPseudoTable(PseudoTable pt, LogicMetaData lmd, int index) {
		pseudoTable = pt;
		isModified = false;
		try {
			ignoreEvents = true;

			oldTableName = pt.getName();
			otherTableNames.clear();

			nameField.setText(pt.getName());
			
			String pseudoOpt = pt.getPseudoOption();
			// Only the presence of the letter v matters, so an option string "xv" checks the box
			// and "x" or null clears it.
			optvCheck.setSelected(pseudoOpt != null && pseudoOpt.indexOf("v") > -1);

			memoryCheck.setSelected(pt.isMemory());
			memoryTypeCombo.x_setSelectedCodeItem(pt.getMemoryType());

			createIndexCheck.setSelected(pt.isCreateIndex());
			// Each index option letter maps to one check box: n to keySeqCheck, s to
			// multiTreeCheck and m to paraCreateCheck. For example, "ns" checks the first two and
			// clears paraCreateCheck.
			indexLengthField.setText(pt.getIndexNumber());
			String indexOpt = pt.getIndexOpt();
			if (indexOpt != null) {
				keySeqCheck.setSelected(indexOpt.indexOf("n") > -1);
				multiTreeCheck.setSelected(indexOpt.indexOf("s") > -1);
				paraCreateCheck.setSelected(indexOpt.indexOf("m") > -1);
			} else {
				keySeqCheck.setSelected(false);
				multiTreeCheck.setSelected(false);
				paraCreateCheck.setSelected(false);
			}
			// AbstractButton.setSelected does not fire ActionEvents, so the enabled states that
			// the check-box listeners would normally refresh must be refreshed here by hand.
			updateIndexEnabled();

			// getFile returns Object, and the cast below assumes a String; any other type would
			// throw ClassCastException.
			Object file = pt.getFile();
			if (file == null) {
				fileField.setText(null);
			} else {
				fileField.setText((String) file);
			}
			zoneField.setText(GMDql.sequence2String(pt.getZone()));
			dateField.setText(pt.getDate());

			// fillFields needs pseudoTable already assigned, because fillFieldRow returns early
			// while it is null. loadSourceFields with true then re-reads sourceFieldNames, which
			// the default memory rows below depend on.
			fillFields(pt.getColumns(), index);
			loadSourceFields(pseudoTable, true);

			// The names of every other table in the metadata are kept so checkData can reject a
			// duplicate name. The table being edited is skipped by equals, not by name.
			List<PseudoTable> list = lmd.getPseudoTableList();
			if (list != null) {
				for (PseudoTable tmp : list) {
					if (tmp.equals(pt)) {
						continue;
					}
					otherTableNames.add(tmp.getName());
				}
			}
			// 填充内存表信息
			memoryTable.acceptText();
			memoryTable.removeAllRows();
			memoryTable.clearSelection();
			String[] memoryCols = pt.getMemoryColumns();
			String[] primaryKeys = pt.getPrimaryKeys();
			List<String> pks = new ArrayList<String>();
			if (primaryKeys != null) {
				for (String pk : primaryKeys) {
					pks.add(pk);
				}
			}
			// With no stored memory columns, every source field becomes a row and the primary-key
			// cell is left unset. Otherwise each stored column gets a row whose key flag is true
			// when it appears in the primary keys. For example, columns {a, b} with keys {b} give
			// rows a/false and b/true.
			if (memoryCols == null || memoryCols.length == 0) {
				// 缺省,全部为字段
				for (String fn : sourceFieldNames) {
					int row = memoryTable.addRow();
					memoryTable.data.setValueAt(fn, row, FLAG_FILED_NAME);
				}
			} else {
				// 填充缓存字段
				for (int i = 0; i < memoryCols.length; i++) {
					int row = memoryTable.addRow();
					memoryTable.data.setValueAt(memoryCols[i], row, FLAG_FILED_NAME);
					memoryTable.data.setValueAt(pks.contains(memoryCols[i]), row, FLAG_FILED_PK);
				}
			}
			filterArea.setText(pt.getMemoryFilter());

			// Order matters here. updateCtxEnabled enables zoneField before updateDateEnabled
			// checks it, and updateMemoryEnabled runs last because it can clear and disable
			// optvCheck when the memory box is checked.
			updateCtxEnabled();
			updateDateEnabled();
			updateMemoryEnabled();
		} finally {
			// Runs even if loading throws, so the panel is never left with events suppressed.
			enableMenuItems();
			ignoreEvents = false;
		}
	}

	/**
	 * 保存字段表面板
	 */
	public boolean save() {
		String name = GMDql.trimName(nameField.getText());
		pseudoTable.setName(name);
		pseudoTable.setMemory(memoryCheck.isSelected());
		pseudoTable.setMemoryType(((Number) memoryTypeCombo.x_getSelectedItem()).byteValue());
		
		// When the box is cleared the option is stored as an empty string, not as null.
		String pseudoOpt = "";
		if(optvCheck.isSelected()) {
			pseudoOpt = "v";
		}
		pseudoTable.setPseudoOption(pseudoOpt);
		
		// 存储方式的内存模式
		if (pseudoTable.getMemoryType() == 0) {
			String memoryOpt = "";
			pseudoTable.setMemoryOpt(StringUtils.isValidString(memoryOpt) ? memoryOpt : null);
		}

		// 内存表字段
		String[] memoryCols = new String[memoryTable.getRowCount()];
		String[] memoryExps = new String[memoryTable.getRowCount()];
		List<String> pks = new ArrayList<String>();
		for (int i = 0; i < memoryCols.length; i++) {
			memoryCols[i] = (String) memoryTable.data.getValueAt(i, FLAG_FILED_NAME);
			Object isPK = memoryTable.data.getValueAt(i, FLAG_FILED_PK);
			if (isPK != null && isPK instanceof Boolean && (Boolean) isPK) {
				pks.add(memoryCols[i]);
			}
		}
		pseudoTable.setMemoryColumns(memoryCols);
		pseudoTable.setMemoryExps(memoryExps);
		// An empty key list is stored as null rather than as a zero-length array.
		if (pks.isEmpty()) {
			pseudoTable.setPrimaryKeys(null);
		} else {
			pseudoTable.setPrimaryKeys(pks.toArray(new String[pks.size()]));
		}
		// 内存表过滤条件
		pseudoTable.setMemoryFilter(filterArea.getText());

		// 文件
		String fileStr = fileField.getText();
		// The file text is stored as typed, untrimmed, unlike the name, which goes through
		// trimName.
		pseudoTable.setFile(fileStr);

		// 创建索引
		if (createIndexCheck.isSelected()) {
			pseudoTable.setCreateIndex(true);
			pseudoTable.setIndexNumber(indexLengthField.getText());
			String indexOpt = "";
			if (keySeqCheck.isSelected()) {
				indexOpt += "n";
			}
			if (multiTreeCheck.isSelected()) {
				indexOpt += "s";
			}
			if (paraCreateCheck.isSelected()) {
				indexOpt += "m";
			}
			pseudoTable.setIndexOpt(indexOpt);
		} else {
			pseudoTable.setCreateIndex(false);
			pseudoTable.setIndexNumber(null);
			pseudoTable.setIndexOpt(null);
		}

		// The zone is kept only when the file name ends with ctx, ignoring case; for any other
		// file it is cleared.
		if (isCtxFile()) {
			pseudoTable.setZone(getZoneSequence());
		} else {
			pseudoTable.setZone(null);
		}

		String date = dateField.getText();
		if (StringUtils.isValidString(date)) {
			pseudoTable.setDate(date);
		} else {
			pseudoTable.setDate(null);
		}

		// collectFields reuses the PseudoField objects stored in the hidden column, so this
		// updates the existing field objects in place wherever a row came from the model.
		pseudoTable.setColumns(collectFields());
		return true;
	}

	/**
	 * 返回当前的PseudoTable对象
	 * 
	 * @return
	 */
	public PseudoTable getPseudoTable() {
		return pseudoTable;
	}

	/**
	 * 获取表改名前的名字
	 * 
	 * @return
	 */
	public String getOldTableName() {
		return oldTableName;
	}

	// 回显错误信息
	public void switch2ErrorData(ErrorData ed) {
	}

	/**
	 * 在伪表的字段表中增加当前选择的字段
	 */
	public boolean addRow() {
		if (sourceFieldNames == null || sourceFieldNames.isEmpty()) {
			if (!StringUtils.isValidString(fileField.getText())) {
				JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.emptyfile"));
			} else {
				// 源对象列表为空，没有可选字段
				JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.nofield"));
			}
			return false;
		}
		String name = null;
		for (String fn : sourceFieldNames) {
			if (!containsField(fn)) {
				name = fn;
				break;
			}
		}
		if (name == null) {
			JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.nofield"));
			return false;
		}
		int r = fieldTable.addRow();
		fieldTable.data.setValueAt(name, r, 1);
		GMDql.scrollTableRowToVisible(fieldTable, r);
		refreshFields();

		return true;
	}

	/**
	 * 删除选择行
	 */
	public boolean removeRow() {
		// A selection and a Yes answer are both required before anything is deleted. ignoreEvents
		// is raised only around the deletion itself.
		if (fieldTable.getSelectedRow() < 0) {
			JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelfield.selectrow"));
			return false;
		}
		int option = JOptionPane.showOptionDialog(GVDql.appFrame, messages.getMessage("panelfield.querydelete"),
				messages.getMessage("public.delete"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				null, null);
		if (option != JOptionPane.YES_OPTION) {
			return false;
		}
		ignoreEvents = true;
		boolean removed = fieldTable.deleteSelectedRows();
		ignoreEvents = false;
		if (!removed) {
			return false;
		}
		refreshFields();

		return true;
	}

	/**
	 * Succeeds when shiftRowUp returns an index of zero or more. refreshFields runs even when
	 * nothing moved, so the model and the subclass are resynced either way.
	 */
	public boolean rowUp() {
		try {
			ignoreEvents = true;
			int index = fieldTable.shiftRowUp(-1);
			refreshFields();
			return index > -1;
		} finally {
			ignoreEvents = false;
		}
	}

	/**
	 * Mirror of rowUp: reports success when shiftRowDown returns an index of zero or more, and
	 * resyncs the model in every case.
	 */
	public boolean rowDown() {
		try {
			ignoreEvents = true;
			int index = fieldTable.shiftRowDown(-1);
			refreshFields();
			return index > -1;
		} finally {
			ignoreEvents = false;
		}
	}

	/**
	 * 验证数据有效性
	 * 
	 * @return boolean
	 */
	public boolean isValidData() {
		// Passing true makes checkData show the name and file messages as well; its other checks
		// show their dialogs either way.
		return checkData(true);
	}

	/**
	 * 重写数据修改事件
	 */
	public abstract void dataChanged();

	/**
	 * 子类重写，表名修改
	 * 
	 * @return boolean
	 */
	public abstract boolean changeTableName();

	// 伪表中的字段改动会影响字段按钮面板
	public abstract void nodeChanged(List<PseudoColumn> fieldList, int selectedIndex);
	
	
	

	/**
	 * Must stay above every field that calls messages.getMessage, because instance initializers
	 * run in declaration order.
	 */
	private MessageManager messages = IdeDqlMessage.get();

	private JLabel labelName = new JLabel(messages.getMessage("panelpseudotable.labelname"));
	private JTextField nameField = new JTextField();

	private JLabel labelFile = new JLabel(messages.getMessage("panelpseudotable.file"));
	private JTextField fileField = new JTextField();
	private JButton selectButton = new JButton(messages.getMessage("public.select"));
	private JCheckBox memoryCheck = new JCheckBox(messages.getMessage("panelpseudotable.ismemory"));
	private JLabel labelMemoryType = new JLabel(messages.getMessage("panelpseudotable.memorytype"));
	private JComboBoxEx memoryTypeCombo = new JComboBoxEx();

	// 分段信息
	private JLabel labelZone = new JLabel(messages.getMessage("panelpseudotable.zone"));
	private JTextField zoneField = new JTextField();
	private JButton zoneButton = new JButton(messages.getMessage("paneltable.editbutton"));

	// 日期字段
	private JLabel labelDateField = new JLabel(messages.getMessage("panelpseudotable.datefield"));
	private JTextField dateField = new JTextField();

	// 上次收集字段时的旧字段名
	private List<String> oldFieldNames;
	
	/**
	 * Stays null until the first loadSourceFields call, which setPseudoTable makes. It is shared
	 * by the drop-downs, addRow, the add button and checkData.
	 */
	private Vector<String> sourceFieldNames = null;

	/**
	 * Sort state for header double-clicks: sortColumn is the column sorted last, and sortDesc
	 * gives the direction for the next sort on that same column.
	 */
	private boolean sortDesc = false;

	private int sortColumn = -1;

	// 字段表各列的序号
	private final byte FLAG_FIELD_REALNAME = 1;
	private final byte FLAG_FIELD_ALIAS = 2;
	private final byte FLAG_FIELD_ENUM = 3;
	private final byte FLAG_FIELD_ENUMLIST = 4;
	private final byte FLAG_FIELD_BITS = 5;
	private final byte FLAG_FIELD_EXP = 6;
	private final byte FLAG_FIELD_OLDNAME = 7;
	private final byte FLAG_FIELD_FIELD = 8;

	// 字段表内可编辑列，直接对应字段对象
	private final String titleIndex = messages.getMessage("tableselectname.index");
	private final String titleRealName = messages.getMessage("panelpseudotable.realname");
	private final String titleAlias = messages.getMessage("panelpseudotable.alias");
	private final String titleEnum = messages.getMessage("panelpseudotable.pseudoenum");
	private final String titleList = messages.getMessage("panelpseudotable.pseudolist");
	private final String titleBits = messages.getMessage("panelpseudotable.bits");
	private final String titleExp = messages.getMessage("panelpseudotable.exp");
	/**
	 * These two columns are hidden in buildLayout, so fixed strings serve as their keys for
	 * setColumnVisible instead of translated titles.
	 */
	private final String titleOldName = "TITLE_OLD_NAME";
	private final String titleFieldCol = "TITLE_FIELD";

	// 真实字段，别名，伪列,伪枚举选项，枚举列表，表达式,旧名称
	private JTableEx fieldTable = new JTableEx(
			titleIndex + "," + titleRealName + "," + titleAlias + "," + titleEnum + "," + titleList + "," + titleBits
					+ "," + titleExp + "," + titleOldName + "," + titleFieldCol) {

		@Override
		public void y_valueChanged(ListSelectionEvent e) {
			int index = -1;
			int r = e.getFirstIndex();
			if (r > -1 && fieldTable.getSelectionModel().isSelectedIndex(fieldTable.getSelectedRow())) {
				index = r;
			}
			List<PseudoColumn> fieldList = collectFields();
			nodeChanged(fieldList, index);
		}

		@Override
		public void focusGainedEvent(FocusEvent e) {
			enableMenuItems();
		}

		// On any key release, enables the two menu ids that getMenuCtrlC and getMenuCtrlV return
		// for the current app type.
		@Override
		public void keyReleasedEvent(KeyEvent e) {
			byte type = GV.dqlAppType;
			short menuCtrlC = getMenuCtrlC(type);
			short menuCtrlV = getMenuCtrlV(type);
			SheetMetaData.enableMenus(new short[] { menuCtrlC, menuCtrlV }, true);
		}
	};
	private JScrollPane fieldTableScroll = new JScrollPane(fieldTable);

	/**
	 * Raised while code fills controls, so that document listeners and onDataChanged do not count
	 * those changes as user edits. fillFields saves and restores the previous value so it can run
	 * inside an outer suppressed block.
	 */
	private boolean ignoreEvents = false;

	private ArrayList<String> otherTableNames = new ArrayList<String>();

	private PseudoTable pseudoTable;

	/**
	 * Holds the name before the latest rename; the name-field listener replaces it after each call
	 * to changeTableName.
	 */
	private String oldTableName;

	/**
	 * Public, set by onDataChanged and cleared only by setPseudoTable.
	 */
	public boolean isModified = false;

	// 上下拖拉面板
	private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	// 已选表
	private JLabel labelMemoryField = new JLabel(messages.getMessage("panelpseudotable.labelmemoryfield"));

	// 已选表的添加、删除按钮
	private JButton addFieldButton = GMDql.getIconButton((byte) 1);
	private JButton deleteFieldButton = GMDql.getIconButton((byte) 2);

	/**
	 * Column indexes into memoryTable; index 0 is the row-number column and 2 is the primary-key
	 * check-box column.
	 */
	private final int FLAG_FILED_NAME = 1;
	private final int FLAG_FILED_PK = 2;

	private final String titleField = messages.getMessage("panelpseudotable.field");
	private final String titleMemoryExp = messages.getMessage("panelpseudotable.memoryexp");
	private final String titlePk = messages.getMessage("public.pk");

	// 已选表
	private JTableEx memoryTable = new JTableEx(new String[] { titleIndex, titleField, titlePk }) {

		@Override
		public void focusGainedEvent(FocusEvent e) {
			enableMenuItems();
		}

		@Override
		public void keyReleasedEvent(KeyEvent e) {
			byte type = GV.dqlAppType;
			short menuCtrlC = getMenuCtrlC(type);
			short menuCtrlV = getMenuCtrlV(type);
			SheetMetaData.enableMenus(new short[] { menuCtrlC, menuCtrlV }, true);
		}
	};
	private JScrollPane memoryTableScroll = new JScrollPane(memoryTable);

	private JLabel labelFilter = new JLabel(messages.getMessage("panelpseudotable.filter"));
	private JTextArea filterArea = new JTextArea();
	private JScrollPane filterScroll = new JScrollPane(filterArea);

	private JCheckBox createIndexCheck = new JCheckBox(messages.getMessage("panelmemorytable.createindex"));
	private JLabel labelIndexLength = new JLabel(messages.getMessage("panelmemorytable.indexlength"));
	private JTextField indexLengthField = new JTextField();

	private JLabel labelIndexOpts = new JLabel(messages.getMessage("panelmemorytable.indexopts"));
	private JCheckBox keySeqCheck = new JCheckBox(messages.getMessage("panelmemorytable.keyisseq"));
	private JCheckBox multiTreeCheck = new JCheckBox(messages.getMessage("panelmemorytable.multitree"));
	private JCheckBox paraCreateCheck = new JCheckBox(messages.getMessage("panelmemorytable.paracreate"));
	
	private JCheckBox optvCheck = new JCheckBox(messages.getMessage("panelpseudotable.optv"));

	/**
	 * 产生伪表的主面板
	 */
	private void buildLayout() {
		setLayout(new BorderLayout());

		JPanel panelMain = new JPanel(new BorderLayout());
		JPanel panelSouth = new JPanel(new GridBagLayout());
		add(splitPane, BorderLayout.CENTER);

		// 产生矩表数据面板
		JPanel panelTable = new JPanel();
		panelTable.setLayout(new GridBagLayout());
		panelTable.add(labelName, GMDql.getGBC(0, 0));
		GridBagConstraints gbc = GMDql.getGBC(0, 1, true);
		gbc.gridwidth = 2;
		panelTable.add(nameField, gbc);

		panelTable.add(labelFile, GMDql.getGBC(2, 0));
		panelTable.add(fileField, GMDql.getGBC(2, 1, true));
		panelTable.add(selectButton, GMDql.getGBC(2, 2));

		gbc = GMDql.getGBC(3, 0, true);
		gbc.gridwidth = 3;
		JPanel panelOpt = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelOpt.add(optvCheck);
		panelTable.add(panelOpt, gbc);

		panelTable.add(labelZone, GMDql.getGBC(4, 0));
		panelTable.add(zoneField, GMDql.getGBC(4, 1, true));
		panelTable.add(zoneButton, GMDql.getGBC(4, 2));

		panelTable.add(labelDateField, GMDql.getGBC(5, 0));
		gbc = GMDql.getGBC(5, 1, true);
		gbc.gridwidth = 2;
		panelTable.add(dateField, gbc);
		panelMain.add(panelTable, BorderLayout.NORTH);

		JPanel panelField = new JPanel(new GridBagLayout());
		panelMain.add(panelField, BorderLayout.CENTER);
		gbc = GMDql.getGBC(1, 1, true);
		panelField.add(new JLabel(messages.getMessage("panelpseudotable.partcol")), gbc);

		gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 5;
		panelField.add(fieldTableScroll, gbc);

		panelMain.setMinimumSize(new Dimension(1, 1));
		panelSouth.setMinimumSize(new Dimension(1, 1));

		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerSize(9);
		splitPane.setDividerLocation((int) (GVDql.appFrame.getHeight() * 0.45));
		splitPane.setTopComponent(panelMain);
		splitPane.setBottomComponent(panelSouth);

		// 内存表类型
		JPanel panelMemory = new JPanel(new GridBagLayout());
		panelMemory.add(memoryCheck, GMDql.getGBC(0, 0));

		panelMemory.add(labelMemoryType, GMDql.getGBC(0, 1));
		panelMemory.add(memoryTypeCombo, GMDql.getGBC(0, 2));
		panelMemory.add(new JPanel(), GMDql.getGBC(0, 7, true));
		panelSouth.add(panelMemory, GMDql.getGBC(0, 0, true));

		// 内存表索引
		JPanel panelCreateIndex = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelCreateIndex.add(createIndexCheck);
		panelCreateIndex.add(new JLabel("    "));
		panelCreateIndex.add(labelIndexLength);
		panelCreateIndex.add(indexLengthField);
		panelSouth.add(panelCreateIndex, GMDql.getGBC(1, 0, true));

		JPanel panelIndexOpt = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelIndexOpt.add(new JLabel(""));
		panelIndexOpt.add(labelIndexOpts);
		panelIndexOpt.add(keySeqCheck);
		panelIndexOpt.add(multiTreeCheck);
		panelIndexOpt.add(paraCreateCheck);
		panelSouth.add(panelIndexOpt, GMDql.getGBC(2, 0, true));

		JPanel panelMemorySelect = new JPanel(new GridLayout(1, 2));
		JPanel panelMemoryLeft = new JPanel(new GridBagLayout());
		JPanel panelMemoryRight = new JPanel(new GridBagLayout());
		panelMemorySelect.add(panelMemoryLeft);
		panelMemorySelect.add(panelMemoryRight);
		panelSouth.add(panelMemorySelect, GMDql.getGBC(3, 0, true, true));

		panelMemoryLeft.add(labelMemoryField, GMDql.getGBC(0, 0, true));
		panelMemoryLeft.add(addFieldButton, GMDql.getGBC(0, 1));
		panelMemoryLeft.add(deleteFieldButton, GMDql.getGBC(0, 2));

		gbc = GMDql.getGBC(1, 0, true, true);
		gbc.gridwidth = 3;
		panelMemoryLeft.add(memoryTableScroll, gbc);

		panelMemoryRight.add(labelFilter, GMDql.getGBC(0, 0, true));
		panelMemoryRight.add(filterScroll, GMDql.getGBC(1, 0, true, true));

		GMDql.initTable(memoryTable);
		addFieldButton.setToolTipText(messages.getMessage("panelpseudotable.addfield"));
		deleteFieldButton.setToolTipText(messages.getMessage("panelpseudotable.deletefield"));

		// The combo's codes are Byte 0 and 1, in the same order as the two display labels; save
		// and checkMemoryType read the selected code back through Number.byteValue.
		Vector<Byte> codeData = new Vector<Byte>();
		codeData.add((byte) 0);
		codeData.add((byte) 1);
		Vector<String> dispData = new Vector<String>();
		dispData.add(messages.getMessage("panelpseudotable.memorytable"));
		dispData.add(messages.getMessage("panelpseudotable.table"));
		memoryTypeCombo.x_setData(codeData, dispData);
		memoryTypeCombo.setPreferredSize(new Dimension(GMDql.isChineseLanguage()?120:180, 30));

		// No ignoreEvents check is needed here: setSelected calls from code fire no ActionEvent,
		// and onDataChanged does its own check.
		memoryCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateMemoryEnabled();
				onDataChanged();
			}
		});
		// JComboBox does fire ActionEvents when code selects an item, so this runs during
		// setPseudoTable; onDataChanged is then suppressed by ignoreEvents.
		memoryTypeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
				checkMemoryType();
			}
		});
		filterArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				onDataChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				onDataChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				onDataChanged();
			}
		});
		// Unlike the name, date, file and zone listeners, this one has no ignoreEvents check of
		// its own and relies on the one in onDataChanged.
		indexLengthField.getDocument().addDocumentListener(new DocumentListener() {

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
				onDataChanged();
			}

		});
		// Checks ignoreEvents itself, so updateIndexEnabled is skipped as well while events are
		// suppressed; setPseudoTable calls updateIndexEnabled directly instead.
		createIndexCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (ignoreEvents) {
					return;
				}
				updateIndexEnabled();
				onDataChanged();
			}
		});
		keySeqCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
			}
		});
		multiTreeCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
			}
		});
		paraCreateCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onDataChanged();
			}
		});

		indexLengthField.setPreferredSize(new Dimension(160, 25));

		GMDql.initTable(fieldTable);
		// 旧名称列和字段对象列不显示出来
		fieldTable.setColumnVisible(titleOldName, false);
		fieldTable.setColumnVisible(titleFieldCol, false);
		JTableHeader header = fieldTable.getTableHeader();
		header.setToolTipText(messages.getMessage("tablelistview.labelsort"));
		// Only a double-click sorts. sortFields ignores columns other than 1, 3 and 6, but
		// onDataChanged still runs, so even a double-click on another column marks the table
		// modified.
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int col = fieldTable.columnAtPoint(e.getPoint());
					sortFields(col);
					onDataChanged();
				}
			}
		});

		nameField.getDocument().addDocumentListener(new DocumentListener() {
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
				if (ignoreEvents) {
					return;
				}
				// Every keystroke renames the table at once and moves oldTableName to the new text
				// after the subclass is told.
				String t = nameField.getText();
				// The name goes into the model untrimmed here, while save later stores the
				// trimName form.
				pseudoTable.setName(nameField.getText());
				changeTableName();
				oldTableName = t;
				onDataChanged();
			}
		});
		dateField.getDocument().addDocumentListener(new DocumentListener() {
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
				if (ignoreEvents) {
					return;
				}
				onDataChanged();
			}
		});

		zoneButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editZone();
			}
		});
		// Pressing Enter in the zone field re-reads the source fields, just as the zone editor's
		// OK does.
		zoneField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				loadFileFields();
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
				loadFileFields();
			}
		});
		// A double left-click opens the file chooser, the same as the select button.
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

			private void update() {
				if (ignoreEvents) {
					return;
				}
				onDataChanged();
			}
		});
		
		// Editing the zone changes whether a date field makes sense, so the date controls are
		// refreshed before the edit is recorded.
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
				if (ignoreEvents) {
					return;
				}
				updateDateEnabled();
				onDataChanged();
			}
		});
		
		// A row is added even when every source field is already listed; its name cell is then
		// left empty. This listener iterates sourceFieldNames directly, so that list must already
		// be loaded.
		addFieldButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// 从源字段里逐个找一个未选择的
				int row = memoryTable.addRow();
				String newName = null;
				for (String fn : sourceFieldNames) {
					if (!containsMemoryField(fn)) {
						newName = fn;
						break;
					}
				}
				if (newName != null) {
					memoryTable.data.setValueAt(newName, row, FLAG_FILED_NAME);
				}
				onDataChanged();
			}
		});
		deleteFieldButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				memoryTable.deleteSelectedRows();
				onDataChanged();
			}
		});
		// Works with updateMemoryEnabled to keep the option and memory mode mutually exclusive.
		// Checking this box clears and disables memoryCheck. setSelected fires no ActionEvent, so
		// updateMemoryEnabled is called explicitly and then re-enables this box because memory is
		// now off.
		optvCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateMemoryCheckState();
				updateMemoryEnabled();
				onDataChanged();
			}
		});
		// The primary-key column gets check-box cells and a width that depends on the interface
		// language.
		memoryTable.setColumnCheckBox(titlePk);
		memoryTable.setColumnFixedWidth(FLAG_FILED_PK, GMDql.isChineseLanguage() ? 75 : 100);
	}

	/**
	 * 根据v选项更新内存选项的状态
	 */
	private void updateMemoryCheckState() {
		if(optvCheck.isSelected()) {
			memoryCheck.setSelected(false);
			memoryCheck.setEnabled(false);
		} else {
			memoryCheck.setEnabled(true);
		}
	}
	
	/**
	 * 按列对字段表排序
	 * 
	 * @param col
	 */
	private void sortFields(int col) {
		fieldTable.acceptText();
		List<PseudoColumn> fl = collectFields();
		byte sortType;
		switch (col) {
		case 1:
			sortType = 0;
			break;
		case 3:
			sortType = 2;
			break;
		case 6:
			sortType = 1;
			break;
		default:
			return;
		}
		if (col != sortColumn) {
			sortDesc = false;
			sortColumn = col;
		}
		Collections.sort(fl, new PseudoFieldComparator(sortType, sortDesc));
		fillFields(fl);
		sortDesc = !sortDesc;
	}

	/**
	 * 编辑分段参数
	 */
	private void editZone() {
		DialogEditSequence des = new DialogEditSequence(true);
		des.setTitle(messages.getMessage("panelpseudotable.zone"));
		des.setObject(zoneField.getText());

		des.setVisible(true);
		if (des.getOption() == JOptionPane.OK_OPTION) {
			zoneField.setText(des.getSequenceString());
			loadFileFields();
			updateDateEnabled();

			onDataChanged();
		}
	}

	/**
	 * 更新日期字段选项状态
	 */
	private void updateDateEnabled() {
		// The date controls are enabled only when the zone text gives a non-null sequence and the
		// zone field itself is enabled, which is true only for ctx files.
		Sequence zoneSeq = getZoneSequence();
		boolean isDateEnabled = zoneSeq != null && zoneField.isEnabled();
		labelDateField.setEnabled(isDateEnabled);
		dateField.setEnabled(isDateEnabled);
	}

	/**
	 * 选择一个集文件
	 */
	private void selectFile() {
		// Opens a chooser filtered to ctx; cancelling returns null and leaves everything
		// unchanged.
		File f = GMDql.dialogSelectFile(GV.appFrame, "ctx", false);
		if (f == null) {
			return;
		}

		fileField.setText(f.getAbsolutePath());
		loadFileFields();
	}

	/**
	 * 根据文件加载源字段及已选表
	 */
	private void loadFileFields() {
		if (!checkData(false)) {
			return;
		}
		String name = GMDql.trimName(nameField.getText());
		String fileStr = fileField.getText();

		if (name.startsWith("pseudo")) {
			File f = new File(fileStr);
			String newName = f.getName();
			int index = newName.lastIndexOf(".");
			if (index > 0) {
				newName = newName.substring(0, index);
			}
			// 去掉单引号
			newName = newName.replaceAll("'", "");
			// setText fires the name-field listener, so the rename reaches pseudoTable and
			// changeTableName unless events are suppressed.
			nameField.setText(newName);
		}

		try {
			name = GMDql.trimName(nameField.getText());
			// A temporary table with only the name, file and zone is prepared to find the source
			// object. Errors from prepare are logged, and loading then continues with whatever the
			// table reports.
			PseudoTable table = new PseudoTable();
			table.setName(name);
			table.setFile(fileStr);
			table.setZone(getZoneSequence());
			List<ErrorData> result = new ArrayList<ErrorData>();
			table.prepare(result, GVDql.context);
			if (!result.isEmpty()) {
				Logger.error(DQLUtil.getErrorString(result));
			}
			loadSourceFields(table, true);

			// The memory table is always rebuilt from scratch. Each source field gets a row, and a
			// row is flagged as key when the physical table's primary key lists that field, which
			// discards any earlier choices.
			memoryTable.acceptText();
			memoryTable.removeAllRows();
			memoryTable.clearSelection();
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
			for (String fn : sourceFieldNames) {
				int row = memoryTable.addRow();
				memoryTable.data.setValueAt(fn, row, FLAG_FILED_NAME);
				memoryTable.data.setValueAt(pks.contains(fn), row, FLAG_FILED_PK);
			}
		} catch (Exception ex) {
			// On any exception the source field list becomes empty, because loadSourceFields(null,
			// true) leaves an empty vector. Any memory rows already added remain.
			Logger.error(ex);
			loadSourceFields(null, true);
		}
		updateCtxEnabled();
	}

	/**
	 * 选择文件名是否是ctx
	 * 
	 * @return boolean
	 */
	private boolean isCtxFile() {
		String fileName = fileField.getText();
		// The test is only on the ending, ignoring case, so "a.CTX" matches and so does a name
		// ending in "ctx" with no dot before it.
		return fileName != null && fileName.toLowerCase().endsWith("ctx");
	}

	/**
	 * Enables the zone controls for ctx files only. It repeats the date rule with isCtxFile in
	 * place of zoneField.isEnabled, so it does not depend on the field's current enabled state.
	 */
	private void updateCtxEnabled() {
		// 只有文件结尾为ctx的ctx才能编辑
		boolean isCtxFile = isCtxFile();
		labelZone.setEnabled(isCtxFile);
		zoneField.setEnabled(isCtxFile);
		zoneButton.setEnabled(isCtxFile);

		Sequence zoneSeq = getZoneSequence();
		boolean isDateEnabled = zoneSeq != null && isCtxFile;
		labelDateField.setEnabled(isDateEnabled);
		dateField.setEnabled(isDateEnabled);
	}

	private void enableMenuItems() {
		// Enables two fixed menu ids whenever either grid gains focus or a table is loaded.
		SheetMetaData.enableMenus(new short[] { 4121, 4123 }, true);
	}

	/**
	 * Returns null for blank zone text, so callers treat "no zone" and "empty text" alike.
	 */
	private Sequence getZoneSequence() {
		String zoneStr = zoneField.getText();
		if (StringUtils.isValidString(zoneStr)) {
			Sequence zoneSeq = GMDql.string2Sequence(zoneStr);
			return zoneSeq;
		}
		return null;
	}

	private void fillFields(List<PseudoColumn> fl) {
		fillFields(fl, -1);
	}

	/**
	 * 将字段列表的内容填充到字段列表GUI中
	 * 
	 * @param fl
	 */
	private void fillFields(List<PseudoColumn> fl, int index) {
		// ignoreEvents is raised only after the old rows are removed, and the caller's value is
		// restored at the end. An index past the last row becomes 0 when rows exist and -1
		// otherwise, so index 5 with three rows selects row 0. An index of -1 leaves nothing
		// selected.
		boolean oldPrevent = ignoreEvents;
		try {
			fieldTable.acceptText();
			fieldTable.removeAllRows();
			fieldTable.clearSelection();
			ignoreEvents = true;

			if (fl != null) {
				int count = fl.size();
				for (int i = 0; i < count; i++) {
					PseudoColumn f = (PseudoColumn) fl.get(i);
					int r = fieldTable.addRow();
					fillFieldRow(r, f);
				}
			}
			if (index > fieldTable.getRowCount() - 1) {
				if (fieldTable.getRowCount() > 0) {
					index = 0;
				} else {
					index = -1;
				}
			}
			if (index > -1) {
				fieldTable.selectRow(index);
				GMDql.scrollTableRowToVisible(fieldTable, index);
			}
		} finally {
			ignoreEvents = oldPrevent;
		}
	}

	/**
	 * 填充字段行
	 * 
	 * @param row
	 * @param f
	 */
	private void fillFieldRow(int row, PseudoColumn col) {
		// Does nothing until a table is loaded, and fills only PseudoField columns; any other
		// PseudoColumn leaves its new row blank. The name is written both to the visible real-name
		// column and to the hidden old-name column, and the field object itself goes in the hidden
		// last column so collectFields can reuse it.
		if (pseudoTable == null || col == null) {
			return;
		}
		if (col instanceof PseudoField) { // 如果是单独的字段
			PseudoField f = (PseudoField) col;
			fieldTable.data.setValueAt(f.getName(), row, FLAG_FIELD_REALNAME);
			fieldTable.data.setValueAt(GMDql.sequence2String(f.getAlias()), row, FLAG_FIELD_ALIAS);
			fieldTable.data.setValueAt(f.get_enum(), row, FLAG_FIELD_ENUM);
			fieldTable.data.setValueAt(GMDql.sequence2String(f.getList()), row, FLAG_FIELD_ENUMLIST);
			fieldTable.data.setValueAt(GMDql.sequence2String(f.getBits()), row, FLAG_FIELD_BITS);
			fieldTable.data.setValueAt(f.getExp(), row, FLAG_FIELD_EXP);
			fieldTable.data.setValueAt(f.getName(), row, FLAG_FIELD_OLDNAME);
			fieldTable.data.setValueAt(f, row, FLAG_FIELD_FIELD);// 填充字段对象
		}
	}

	/**
	 * 从字段列表GUI中收集字段信息
	 * 
	 * @return
	 */
	private List<PseudoColumn> collectFields() {
		return collectFields(false);
	}

	/**
	 * 从字段列表GUI中收集字段信息
	 * 
	 * @param copySelectedRows
	 *            是否复制选择行到系统缓存。
	 * @return
	 */
	private List<PseudoColumn> collectFields(boolean copySelectedRows) {
		// Returns a new empty list when the grid has no rows, leaving oldFieldNames from the
		// previous call untouched. Otherwise oldFieldNames is rebuilt in step with the returned
		// list, so entry i of each belongs to the same row. Text cells are cast to String, so
		// those columns must hold strings.
		fieldTable.acceptText();
		int count = fieldTable.getRowCount();
		List<PseudoColumn> list = new ArrayList<PseudoColumn>();
		if (count == 0) {
			return list;
		}
		oldFieldNames = new ArrayList<String>();
		// The clipboard text has one line per row, joined by CRLF. An empty alias, list or bits
		// cell adds nothing, not even a tab, while a null name, enum or expression is written as
		// the text "null".
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			// In copy mode only selected rows are collected, and the text buffer is placed on the
			// clipboard at the end.
			if (copySelectedRows && !fieldTable.isRowSelected(i)) {
				continue;
			}
			PseudoField f = (PseudoField) fieldTable.data.getValueAt(i, FLAG_FIELD_FIELD);// 先尝试从界面上直接取
			if (f == null) {
				// 没有取到再new一个
				f = new PseudoField();
			}
			if (buf.length() > 0) {
				buf.append("\r\n");
			}
			Object tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_REALNAME);
			f.setName(tmp == null ? null : GMDql.trimName(tmp));
			buf.append(f.getName() + "\t");
			tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_ALIAS);
			String aliasStr = tmp == null ? null : (String) tmp;
			f.setAlias(GMDql.string2Sequence(aliasStr));
			Sequence seq = f.getAlias();
			buf.append(seq == null ? "" : seq.toString() + "\t");

			tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_ENUM);
			f.set_enum(GMDql.trimName(tmp));
			buf.append(f.get_enum() + "\t");

			tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_ENUMLIST);
			String enumStr = tmp == null ? null : (String) tmp;
			f.setList(GMDql.string2Sequence(enumStr));
			seq = f.getList();
			buf.append(seq == null ? "" : seq.toString() + "\t");

			tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_BITS);
			String bitsStr = tmp == null ? null : (String) tmp;
			f.setBits(GMDql.string2Sequence(bitsStr));
			seq = f.getBits();
			buf.append(seq == null ? "" : seq.toString() + "\t");

			tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_EXP);
			f.setExp(GMDql.trimName(tmp));
			buf.append(f.getExp() + "\t");
			tmp = fieldTable.data.getValueAt(i, FLAG_FIELD_OLDNAME);
			oldFieldNames.add(GMDql.trimName(tmp));

			list.add(f);
		}
		if (copySelectedRows) {
			GMDql.clipBoard(buf.toString());
		}
		return list;
	}

	/**
	 * 刷新字段信息
	 */
	private void refreshFields() {
		// Pushes the grid into the model, then refreshes the drop-downs without re-reading the
		// file, and notifies the subclass with the current selection. pseudoTable must be set.
		List<PseudoColumn> fieldList = collectFields(false);// 收集数据到伪列列表
		int selectIndex = fieldTable.getSelectedRow();
		pseudoTable.setColumns(fieldList);// 设置伪表列

		loadSourceFields(pseudoTable, false);// 获取下拉列表

		nodeChanged(fieldList, selectIndex);
	}

	/**
	 * 将源对象列表装入下拉
	 */
	private void loadSourceFields(PseudoTable table, boolean fileChanged) {
		// true rebuilds sourceFieldNames from the table's source object, or makes it empty when
		// table is null. false reuses the list already loaded. Both grids then get drop-downs that
		// use the same list for codes and display text.
		if (fileChanged) {
			sourceFieldNames = new Vector<String>();
			if (table != null) {
				Object srcObj = table.getSourceObject();
				sourceFieldNames = GMDql.getSourceObjectFieldNames(srcObj);
			}
		}

		Vector<String> fNames = new Vector<String>();
		fNames.add("");
		fNames.addAll(sourceFieldNames);
		// 真实字段列
		fieldTable.setColumnDropDown(titleRealName, sourceFieldNames, sourceFieldNames, true);
		// 缓存字段
		memoryTable.setColumnDropDown(FLAG_FILED_NAME, sourceFieldNames, sourceFieldNames, true);
	}

	/**
	 * 字段选择模式下，判断字段伪表中是否已包含某字段
	 * 
	 * @param fieldName
	 * @return boolean
	 */
	private boolean containsField(String fieldName) {
		// Exact, case-sensitive comparison against the real-name column; fieldName must not be
		// null.
		for (int i = 0; i < fieldTable.getRowCount(); i++) {
			Object name = fieldTable.data.getValueAt(i, FLAG_FIELD_REALNAME);
			if (fieldName.equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 编辑数据有效性
	 * 
	 * @param showMessage
	 * @return boolean
	 */
	private boolean checkData(boolean showMessage) {
		// Checks run in a fixed order and the first failure returns false: name present, name
		// unique, memory columns and index length, file present, zone, then each field row.
		// showMessage governs only the name and file messages, so every other failure shows a
		// dialog even when it is false.
		String tableName = nameField.getText();
		if (!StringUtils.isValidString(tableName)) {
			if (showMessage) {
				JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("paneltable.emptytablename"));
			}
			return false;
		}
		// Compares the trimmed name, as save stores it.
		if (otherTableNames.contains(GMDql.trimName(tableName))) {
			if (showMessage) {
				JOptionPane.showMessageDialog(GVDql.appFrame,
						messages.getMessage("paneltable.existtablename", tableName));
			}
			return false;
		}

		boolean isMemory = memoryCheck.isSelected();
		memoryTable.acceptText();
		// The memory columns and the index length are checked only in memory mode; the index
		// length must parse as an int when it is not blank.
		if (isMemory) {
			// 验证已选表
			if (!memoryTable.verifyColumnData(FLAG_FILED_NAME, titleField)) {
				return false;
			}
			// 验证索引长度
			if (StringUtils.isValidString(indexLengthField.getText())) {
				try {
					Integer.parseInt(indexLengthField.getText());
				} catch (Exception ex) {
					indexLengthField.requestFocusInWindow();
					JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.errorindexnumber"));
					return false;
				}
			}
		}

		String fileStr = fileField.getText();

		if (!StringUtils.isValidString(fileStr)) {
			if (showMessage) {
				JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.emptyfile"));
			}
			return false;
		}

		String zoneStr = zoneField.getText();
		if (StringUtils.isValidString(zoneStr)) {
			// 判断数据合法性
			Sequence zoneSeq = GMDql.string2Sequence(zoneStr);
			int len = zoneSeq.length();
			// Sequences are read with indexes 1 to length. Every zone element must be a Number, so
			// a sequence holding 1, 2 and a string fails on the string, and the message names it.
			for (int i = 1; i <= len; i++) {
				Object zone = zoneSeq.get(i);
				if (!(zone instanceof Number)) {
					JOptionPane.showMessageDialog(GVDql.appFrame,
							messages.getMessage("panelpseudotable.invalidzone", zone));
					return false;
				}
			}
		}

		// 判断是否有相同的伪列名，伪列表达式

		if (sourceFieldNames != null) {
			// totalFieldNames starts with the source fields and gathers the aliases and bit names
			// of each row as the loop goes on.
			Vector<String> totalFieldNames = new Vector<String>();
			totalFieldNames.addAll(sourceFieldNames);
			for (int i = 0; i < fieldTable.getRowCount(); i++) {
				Object name = fieldTable.data.getValueAt(i, FLAG_FIELD_REALNAME);
				// 真实字段不能为空
				if (!StringUtils.isValidString(name)) {
					fieldTable.selectRow(i);
					JOptionPane.showMessageDialog(GVDql.appFrame,
							messages.getMessage("jtableex.null", String.valueOf(i + 1), titleRealName),
							messages.getMessage("public.note"), JOptionPane.WARNING_MESSAGE);
					return false;
				}

				Object alias = fieldTable.data.getValueAt(i, FLAG_FIELD_ALIAS);
				String aliasStr = alias == null ? null : (String) alias;
				Sequence aliasSeq = GMDql.string2Sequence(aliasStr);
				if (aliasSeq != null && aliasSeq.length() > 0) {
					// 别名序列的每个别名不能为空
					int size = aliasSeq.length();
					for (int j = 1; j <= size; j++) {
						Object aliasName = aliasSeq.get(j);
						// A null or blank alias element fails the row; an element that is not a
						// String passes but is not added to totalFieldNames.
						if (aliasName == null || (aliasName instanceof String && !StringUtils.isValidString(aliasName))) {
							fieldTable.selectRow(i);
							JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.emptyaliasname", name));
							return false;
						}
						if (StringUtils.isValidString(aliasName) && !totalFieldNames.contains(aliasName)) {
							totalFieldNames.add((String) aliasName);
						}
					}
				}

				// 枚举列和枚举列表必须同时存在
				Object enumStr = fieldTable.data.getValueAt(i, FLAG_FIELD_ENUM);
				Object enumListObj = fieldTable.data.getValueAt(i, FLAG_FIELD_ENUMLIST);
				String enumListStr = enumListObj == null ? null : (String) enumListObj;
				Sequence enumListSeq = GMDql.string2Sequence(enumListStr);
				// An enum name and a non-empty enum list must appear together: a list with no name
				// fails with one message, and a name with no list fails with another.
				if (enumListSeq != null && enumListSeq.length() > 0) {
					if (!StringUtils.isValidString(enumStr)) {
						JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.emptypseudoname"));
						return false;
					}
				} else {
					// 没有枚举列表，就不能有枚举列
					if (StringUtils.isValidString(enumStr)) {
						JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.noenumpseudoname"));
						return false;
					}
				}
				if (StringUtils.isValidString(enumStr)) {
					if (totalFieldNames.contains(enumStr)) {
					}
				}
				// 判断bit序列的每个元素都不为空且已存在
				Object bits = fieldTable.data.getValueAt(i, FLAG_FIELD_BITS);
				String bitsStr = bits == null ? null : (String) bits;
				Sequence bitsSeq = GMDql.string2Sequence(bitsStr);
				if (bitsSeq != null && bitsSeq.length() > 0) {
					int size = bitsSeq.length();
					for (int j = 1; j <= size; j++) {
						Object bitName = bitsSeq.get(j);
						// Each bit name must be a non-blank String: a number fails as invalid, and
						// null or blank fails as empty.
						if (bitName != null && !(bitName instanceof String)) {
							fieldTable.selectRow(i);
							JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.invalidbitname", name, bitName));
							return false;
						}
						if (!StringUtils.isValidString(bitName)) {
							fieldTable.selectRow(i);
							JOptionPane.showMessageDialog(GVDql.appFrame, messages.getMessage("panelpseudotable.emptybitname", name));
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
	 * 更新内存相关控件的状态
	 */
	private void updateMemoryEnabled() {
		// Memory mode and the v option exclude each other: turning memory on clears and disables
		// optvCheck, and turning it off re-enables it. updateIndexEnabled must run after
		// createIndexCheck's state is set, because it reads memoryCheck as well.
		boolean isMemory = memoryCheck.isSelected();
		if(isMemory) {
			optvCheck.setSelected(false);
			optvCheck.setEnabled(false);
		} else {
			optvCheck.setEnabled(true);
		}
		labelMemoryType.setEnabled(isMemory);
		memoryTypeCombo.setEnabled(isMemory);

		createIndexCheck.setEnabled(isMemory);
		updateIndexEnabled();
		checkMemoryType();

		labelMemoryField.setEnabled(isMemory);
		memoryTable.setEnabled(isMemory);
		memoryTableScroll.setEnabled(isMemory);
		labelFilter.setEnabled(isMemory);
		filterArea.setEnabled(isMemory);
		filterScroll.setEnabled(isMemory);

		addFieldButton.setEnabled(isMemory);
		deleteFieldButton.setEnabled(isMemory);
	}

	/**
	 * 数据发生改变
	 */
	private void onDataChanged() {
		// dataChanged runs before isModified becomes true, so the subclass still sees the earlier
		// flag value during the call.
		if (ignoreEvents) {
			return;
		}
		dataChanged();
		isModified = true;
	}

	/**
	 * 是否包含已选伪列
	 * 
	 * @param name
	 * @return boolean
	 */
	private boolean containsMemoryField(String memoryField) {
		// Exact, case-sensitive comparison against memoryTable's name column; memoryField must not
		// be null.
		for (int i = 0; i < memoryTable.getRowCount(); i++) {
			Object name = memoryTable.data.getValueAt(i, FLAG_FILED_NAME);
			if (memoryField.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 更新创建索引状态
	 */
	private void updateIndexEnabled() {
		// The index length and option controls need both memory mode and the create-index box;
		// createIndexCheck itself is enabled only in memory mode.
		boolean enabled = memoryCheck.isSelected() && createIndexCheck.isSelected();
		labelIndexLength.setEnabled(enabled);
		indexLengthField.setEnabled(enabled);
		labelIndexOpts.setEnabled(enabled);
		keySeqCheck.setEnabled(enabled);
		multiTreeCheck.setEnabled(enabled);
		paraCreateCheck.setEnabled(enabled);
	}

	/**
	 * 检查内存类型
	 */
	private void checkMemoryType() {
		boolean isMemory = memoryCheck.isSelected();
		// The combo must hold a Number item, which buildLayout guarantees by filling it with Byte
		// codes 0 and 1.
		byte type = ((Number) memoryTypeCombo.x_getSelectedItem()).byteValue();
		boolean enabled = (type == 0 && isMemory);
	}
	
}
