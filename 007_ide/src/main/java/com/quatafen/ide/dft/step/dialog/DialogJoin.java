/*
 * A modal Swing dialog edits one join step of an ETL step list across three tabs. The tabs hold
 * the candidate tables to join, one key column per joined table, and the fields to output with
 * their aliases. setStep loads a Join into these tables and must run first, because getStep and
 * refreshFields read the step list it stores. Checking or unchecking a table in the first tab
 * calls refreshFields through the overridden setValueAt, which rebuilds the key columns and the
 * output field list. The OK button checks that all three tabs have content before it records
 * OK_OPTION and closes, and getStep then builds a new Join from whatever the tables hold.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.ide.IdeUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Join;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * 数据连接
 *
 */
public class DialogJoin extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	/**
	 * Stays CLOSED_OPTION when the dialog is closed from the title bar, because windowClose does
	 * not set it; only the two buttons change it, to OK_OPTION or CANCEL_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	// 右侧控制面板
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	// 中间面板
	JPanel panelCenter = new JPanel(new GridBagLayout());
	// 名称面板
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();

	// 关联类型
	String labelJoinType = new String(mm.getMessage("label.labelJoinType"));
	JRadioButton rbInner = new JRadioButton("内连接");
	JRadioButton rbLeft = new JRadioButton("左连接");
	// 前续表格
	JLabel labelLast = new JLabel("源表");
	/**
	 * Read-only. Its text is both the second key column header in refreshFields and the first
	 * table name saved by getStep.
	 */
	JTextField tfLast = new JTextField();// 源步骤名称
	// 名称、关联字段、选出字段选项卡
	JTabbedPane tabPane = new JTabbedPane();
	// 连接表名表格
	JTableEx tableNames;
	JButton tSelectAll;// 连接表名-全选
	JButton tSelectNone;// 连接表名-全不选
	/**
	 * tableNames columns: 0 is the row index, 1 the step name, 2 the checkbox.
	 */
	static int COL_TABLENAME = 1;
	static int COL_TABLECHOICE = 2;
	JScrollPane spTables;
	JButton add;// 添加连接字段
	JButton delete;// 删除连接字段
	JButton shiftUp;// 上移连接字段
	JButton shiftDown;// 下移连接字段
	/**
	 * Column 0 is the index column in all three tables.
	 */
	static int COL_INDEX = 0;
	// 关联字段表格，动态创建表
	JTableEx tableJoins = new JTableEx();
	JScrollPane spJoins = new JScrollPane(tableJoins);
	// 选出字段
	JButton selectAll;// 选出字段-全选
	JButton selectNone;// 选出字段-全不选
	/**
	 * tableFields columns: 0 index, 1 table, 2 field, 3 checkbox, 4 alias; rows are added as {0,
	 * table, field, false, ""}.
	 */
	static int COL_TABLE = 1;
	static int COL_FIELD = 2;
	static int COL_CHOICE = 3;
	static int COL_ALIAS = 4;//字段显示名称
	JTableEx tableFields;
	JScrollPane spFields;
	// ETL步骤
	EtlSteps es;
	String stepName;// 当前步骤名称
	/**
	 * Header of the first key column, so the table columns in tableJoins start at 1.
	 */
	transient String INDEX_NAME = GM.isChineseLanguage()?"序号":"Index";
	/**
	 * Set by setStep while it checks the saved tables, so that each check does not rebuild the
	 * field list; one refreshFields follows.
	 */
	transient boolean isIniting = false;

	public DialogJoin() {
		super(GV.appFrame, "数据连接", true);
		// Every write to the choice column passes through this override, whether it comes from a
		// user click, selectTable or tSelectAllFields, so each one rebuilds the key columns and
		// the field list.
		tableNames = new JTableEx(mm.getMessage("DialogJoin.tableNames")) {
			private static final long serialVersionUID = 1L;

			/**
			 * 修改表后，刷新字段表
			 */
			public void setValueAt(Object value, int row, int col) {
				super.setValueAt(value, row, col);
				if (col == COL_TABLECHOICE) {
					refreshFields();
				}
			}
		};
		spTables = new JScrollPane(tableNames);
		// 选出字段表
		tableFields = new JTableEx(mm.getMessage("DialogJoin.tableFields"));
		spFields = new JScrollPane(tableFields);
		// rqInit must run before resetLangText, which sets tab titles at indices 0 to 2; those
		// indices exist only after rqInit adds the tabs. Exceptions are shown rather than thrown,
		// so the dialog is still created.
		try {
			rqInit();
			init();
			resetLangText();
			this.setSize(600, 450);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	@Override
	public void setDefaultColumn(String colName, HashMap<String,List<Object>> dataMap,ParamList params) {
		
	}
	@Override
	public int getOption() {
		return m_option;
	}

	@Override
	public void setDefaultName() {
	}

	/**
	 * 定位选出字段表格并返回行号
	 * 
	 * @param fieldName 表名.字段名
	 * @return 行号，未找到时返回-1
	 */
	private int locateSelectRow(String fieldName) {
		// Matches the "table.field" form that getStep saves, so saved field names can be found
		// again on reload.
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String table = (String) tableFields.getValueAt(r, COL_TABLE);
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			if (fieldName.equals(table + "." + field)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * 刷新表名
	 */
	void refreshTables(Step s, EtlSteps es) {
		// 加载连接表
		tableNames.removeAllRows();
		// The source step is left out because it is always the first joined table (tfLast). Steps
		// with an empty result and the step being edited (matched by name) are also skipped. Every
		// row starts unchecked.
		Step s1 = es.get(s.getLastName());
		int size = es.size();
		for (int i = 0; i < size; i++) {
			Step s2 = es.get(i);
			if (s2.getResultType() != Step.TYPE_EMPTY && s2 != s1) {
				if (!s2.getName().equals(stepName)) {
					tableNames.addRow(new Object[] { 0, s2.getName(), false });
				}
			}
		}
	}

	void refreshFields() {
		// Skipped while setStep is still checking saved tables.
		if(isIniting){return;}
		// 刷新连接字段
		ArrayList<String> joinTables = new ArrayList<>();
		joinTables.add(INDEX_NAME);
		joinTables.add(tfLast.getText());
		int tableCount = tableNames.getRowCount();
		for (int i = 0; i < tableCount; i++) {
			String tableName = (String) tableNames.getValueAt(i, COL_TABLENAME);
			boolean isSelect = (boolean) tableNames.getValueAt(i, COL_TABLECHOICE);
			if (isSelect) {
				joinTables.add(tableName);
			}
		}
		// Existing key rows are carried over by table name, so each kept table keeps its keys.
		int oldCols = tableJoins.data.getColumnCount();
		int keyRows = tableJoins.data.getRowCount();
		Object[][] keys = new Object[keyRows][joinTables.size()];
		for (int c = 0; c < oldCols; c++) {
			int nc = joinTables.indexOf(tableJoins.data.getColumnName(c));
			if (nc < 0) {
				continue;
			}
			for (int r = 0; r < keyRows; r++) {
				keys[r][nc] = tableJoins.data.getValueAt(r, c);
			}
		}
		// setDataVector replaces the columns, so the index column has to be set again.
		tableJoins.data.setDataVector(keys, joinTables.toArray());
		tableJoins.setIndexCol(COL_INDEX);
		// 刷新选出字段
		tableFields.removeAllRows();
		int size = joinTables.size();
		// Starts at 1 to skip the index header. Each table's fields become unchecked rows with
		// empty aliases and also the drop-down choices of that table's key column. Earlier field
		// choices are discarded, so setStep applies the saved ones after this call.
		for (int c = 1; c < size; c++) {
			String table = joinTables.get(c);
			Step tmpStep = es.get(table);
			Vector<String> codeItems = new Vector<>();
			for (String field : tmpStep.getFields()) {
				codeItems.add(field);
				tableFields.addRow(new Object[] { 0, table, field, false, "" });
			}
			tableJoins.setColumnDropDown(c, codeItems, codeItems);
		}
	}

	/**
	 * Checks only the first row with a matching name. The write goes through the overridden
	 * setValueAt.
	 */
	void selectTable(String tableName) {
		int rows = tableNames.getRowCount();
		for (int r = 0; r < rows; r++) {
			String rowTable = (String) tableNames.getValueAt(r, COL_TABLENAME);
			if (rowTable.equals(tableName)) {
				tableNames.setValueAt(true, r, COL_TABLECHOICE);
				break;
			}
		}
	}

	public void setStep(EtlSteps es, Step s) {
		this.es = es;
		stepName = s.getName();
		tfName.setText(stepName);
		tfLast.setText(s.getLastName());
		this.setTitle(s.getDescription());
		refreshTables(s, es);
		Join j = (Join) s;
		// Join type 1 means inner and 0 means left, the same coding that getStep writes.
		rbInner.setSelected(j.getJoinType() == 1);
		rbLeft.setSelected(j.getJoinType() == 0);
		// 设置连接表名
		isIniting = true;
		ArrayList<String> tableNames = j.getTableNames();
		if (tableNames != null) {
			for (String table : tableNames) {
				selectTable(table);
			}
		}
		isIniting = false;
		// 刷新连接字段
		refreshFields();
		// 设置连接字段
		ArrayList<ArrayList<String>> joinKeys = j.getJoinKeys();
		if (joinKeys != null) {
			// Keys are stored column by column, one list per table, with the row count taken from
			// the first list. Example: [[id, code], [aid, acode]] gives rows {0, id, aid} and {0,
			// code, acode}.
			int rows = joinKeys.get(0).size();
			int cols = joinKeys.size();
			for (int r = 0; r < rows; r++) {
				ArrayList<Object> rowObj = new ArrayList<>();
				rowObj.add(0);
				for (int c = 0; c < cols; c++) {
					ArrayList<String> colKeys = joinKeys.get(c);
					rowObj.add(colKeys.get(r));
				}
				tableJoins.addRow(rowObj.toArray());
			}
		}
		// 设置选出字段
		ArrayList<String> fields = j.getFieldNames();
		// With no saved field names, every output field stays unchecked.
		if(fields==null)return;
		int size = fields.size();
		// The alias list runs parallel to the field list and is read at the same position. Saved
		// fields whose table is no longer checked find no row and are skipped.
		ArrayList<String> alias = j.getFieldAlias();
		for (int i = 0; i < size; i++) {
			String field = fields.get(i);
			int row = locateSelectRow(field);
			if (row > -1) {
				String alia = alias.get(i);
				tableFields.setValueAt(true, row, COL_CHOICE);
				tableFields.setValueAt(alia, row, COL_ALIAS);
			}
		}
	}

	public Step getStep() {
		tableJoins.acceptText();
		tableFields.acceptText();
		Join j = new Join();
		j.setName(tfName.getText());
		j.setLastName(tfLast.getText());
		Step last = es.get(j.getLastName());
		// The fetch count is copied from the source step.
		j.setFetchCount(last.getFetchCount());
		// 设置连接表
		ArrayList<String> names = new ArrayList<>();
		// The source comes first, then the checked tables in row order, matching the key column
		// order from refreshFields.
		names.add(j.getLastName());
		int rowCount = tableNames.getRowCount();
		for (int r = 0; r < rowCount; r++) {
			Boolean select = (Boolean) tableNames.getValueAt(r, COL_TABLECHOICE);
			if (select) {
				String tableName = (String) tableNames.getValueAt(r, COL_TABLENAME);
				names.add(tableName);
			}
		}
		j.setTableNames(names);
		// 设置连接字段
		ArrayList<ArrayList<String>> joinKeys = new ArrayList<>();
		int rows = tableJoins.getRowCount();
		if (rows > 0) {
			int joinCols = tableJoins.getColumnCount();
			for (int c = 1; c < joinCols; c++) {
				ArrayList<String> colKeys = new ArrayList<>();
				joinKeys.add(colKeys);
			}
			for (int r = 0; r < rows; r++) {
				for (int c = 1; c < joinCols; c++) {
					ArrayList<String> colKey = joinKeys.get(c - 1);
					String key = (String) tableJoins.getValueAt(r, c);
					colKey.add(key);
				}
			}
		}
		j.setJoinKeys(joinKeys);

		// 关联类型：1内连接，0左连接
		if (rbInner.isSelected()) {
			j.setJoinType(1);
		} else {
			j.setJoinType(0);
		}

		// 选出字段
		int size = tableFields.getRowCount();
		// If the field table has no rows, the new Join gets no field names or aliases at all.
		if (size > 0) {
			ArrayList<String> fields = new ArrayList<>();
			ArrayList<String> alias = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				String table = (String) tableFields.getValueAt(i, COL_TABLE);
				String field = (String) tableFields.getValueAt(i, COL_FIELD);
				boolean choice = (boolean) tableFields.getValueAt(i, COL_CHOICE);
				if (choice) {
					String alia = (String) tableFields.getValueAt(i, COL_ALIAS);
					// Saved as "table.field", with the alias at the same position, which may be
					// the default "".
					fields.add(table + "." + field);
					alias.add(alia);
				}
			}
			j.setFieldNames(fields);
			j.setFieldAlias(alias);
		}
		// The result is a table unless some joined step, the source included, yields a cursor; one
		// such step is enough.
		byte resultType = Step.TYPE_TABLE;
		for (String table : names) {// 若有一个表是序表，则关联结果为序表
			Step s = es.get(table);
			if (s.getResultType() == Step.TYPE_CURSOR) {
				resultType = Step.TYPE_CURSOR;
				break;
			}
		}
		j.setResultType(resultType);
		return j;
	}

	/**
	 * tableFields has no setValueAt override, so these writes do not trigger a refresh.
	 */
	private void selectAllFields(boolean select) {
		int size = tableFields.getRowCount();
		for (int r = 0; r < size; r++) {
			tableFields.setValueAt(select, r, COL_CHOICE);
		}
	}

	/**
	 * Each write goes through the override, so refreshFields runs once per row and the last call
	 * sees the final state.
	 */
	private void tSelectAllFields(boolean select) {
		int size = tableNames.getRowCount();
		for (int r = 0; r < size; r++) {
			tableNames.setValueAt(select, r, COL_TABLECHOICE);
		}
	}

	private void resetLangText() {
		// Replaced by the step description when setStep runs later.
		this.setTitle(mm.getMessage("dstype.txt"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		rbInner.setText(mm.getMessage("join.inner"));
		rbLeft.setText(mm.getMessage("join.left"));
		labelLast.setText(mm.getMessage("label.lastName"));
		tabPane.setTitleAt(0, mm.getMessage("DialogJoin.panelNames"));
		tabPane.setTitleAt(1, mm.getMessage("DialogJoin.JoinField"));
		tabPane.setTitleAt(2, mm.getMessage("DialogJoin.SelectedField"));
	}

	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(this);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(this);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				DialogJoin.this.windowClose();
			}
		});
		// One listener serves all eight toolbar buttons and picks the action by comparing the
		// event source with each button.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == add) {// 添加连接字段
					tableJoins.addRow();
				} else if (obj == delete) {// 删除连接字段
					tableJoins.deleteSelectedRows();
				} else if (obj == shiftUp) {// 上移连接字段
					tableJoins.shiftUp();
				} else if (obj == shiftDown) {// 下移连接字段
					tableJoins.shiftDown();
				} else if (obj == selectAll) {// 选出字段-全选
					selectAllFields(true);
				} else if (obj == tSelectAll) {// 连接表名-全选
					tSelectAllFields(true);
				} else if (obj == selectNone) {// 选出字段-全不选
					selectAllFields(false);
				} else if (obj == tSelectNone) {// 连接表名-全不选
					tSelectAllFields(false);
				}
			}
		};
		// 名称
		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));
		// 源表
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		tfLast.setEditable(false);
		// 关联类型
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(rbInner, GM.getGBC(1, 1, true));
		tmp.add(rbLeft, GM.getGBC(1, 2, true));
		tmp.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), labelJoinType));
		GridBagConstraints gbc = GM.getGBC(2, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		ButtonGroup group = new ButtonGroup();
		group.add(rbInner);
		group.add(rbLeft);
		// Inner join is the default until setStep reads the saved type.
		rbInner.setSelected(true);
		// 连接表名、关联字段、选出字段
		gbc = GM.getGBC(3, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tabPane, gbc);

		// 关联字段
		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);
		// 选出字段
		msg = mm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);
		// 连接表名-全选、全不选
		msg = mm.getMessage("label.selectall");
		tSelectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		tSelectNone = IdeUtil.createButton("selectnone", msg, al);

		// 连接表名
		JPanel panelTables = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(tSelectAll, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(tSelectNone, GM.getGBC(1, 3, false, false, 3, 3));
		panelTables.add(tmp, GM.getGBC(1, 1, true));
		panelTables.add(spTables, GM.getGBC(2, 1, true, true));
		tabPane.addTab("连接表名", panelTables);

		// 关联字段
		JPanel panelJoins = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		panelJoins.add(tmp, GM.getGBC(1, 1, true));
		panelJoins.add(spJoins, GM.getGBC(2, 1, true, true));
		tabPane.addTab("关联字段", panelJoins);

		// 选出字段
		JPanel panelFields = new JPanel(new GridBagLayout());
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(selectAll, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 3, false, false, 3, 3));
		panelFields.add(tmp, GM.getGBC(1, 1, true));
		panelFields.add(spFields, GM.getGBC(2, 1, true, true));
		tabPane.addTab("选出字段", panelFields);

		// 设置表格列属性
		tableNames.setIndexCol(COL_INDEX);
		tableNames.setColumnCheckBox(COL_TABLECHOICE);
		tableNames.setColumnEditable(COL_TABLENAME, false);
		tableNames.setColumnFixedWidth(COL_TABLECHOICE, 60);

		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnCheckBox(COL_CHOICE);
		// In the field table only the checkbox and alias columns stay editable.
		tableFields.setColumnEditable(COL_TABLE, false);
		tableFields.setColumnEditable(COL_FIELD, false);
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	private void init() throws Exception {
	}

	/**
	 * Checks run in tab order. On the first failure a message is shown, that tab is selected and
	 * the dialog stays open. For keys only the row count is checked, so rows with empty cells
	 * pass.
	 */
	void jBOK_actionPerformed() {
		// 验证
		boolean select = false;
		int rows = tableNames.getRowCount();
		for (int i = 0; i < rows; i++) {
			boolean b = (boolean) tableNames.getValueAt(i, COL_TABLECHOICE);
			if (b) {
				select = true;
				break;
			}
		}
		if (!select) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogJoin.emptytablenames"));
			tabPane.setSelectedIndex(0);
			return;
		}
		rows = tableJoins.getRowCount();
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogJoin.emptyjoinfields"));
			tabPane.setSelectedIndex(1);
			return;
		}
		rows = tableFields.getRowCount();
		select = false;
		for (int i = 0; i < rows; i++) {
			boolean b = (boolean) tableFields.getValueAt(i, COL_CHOICE);
			if (b) {
				select = true;
				break;
			}
		}
		if (!select) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogJoin.emptyselectedfields"));
			tabPane.setSelectedIndex(2);
			return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		this.dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		this.dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Any source other than jBOK counts as cancel; only jBOK and jBCancel register this
		// listener.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * Makes the step name read-only, so getStep returns the name setStep loaded.
	 */
	public void disableName() {
		tfName.setEditable(false);
	}

}
