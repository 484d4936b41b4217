/*
 * Modal Swing editor for a step that reads a database table and exports it as CTX or BTX. setStep
 * fills two tables from the step: source fields (with select and key ticks) and export fields
 * (name, expression, sort tick), kept in step by name as ticks change. The join and where
 * sub-dialogs write their results into ftBak, the step passed to setStep. getStep builds a new
 * FromTable from the widgets plus those ftBak settings. The caller must call setStep, then
 * setVisible (which blocks), then getOption, and only then getStep.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.meta.DataField;
import com.quatafen.ide.dft.etl.meta.ExportField;
import com.quatafen.ide.dft.etl.meta.FromTable;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.util.Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * 数据表步骤编辑对话框
 * 
 */
public class DialogFromTable extends JDialog implements IStepEditor {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 消息管理类
	 */
	static MessageManager dm = DftMessage.get();
	/**
	 * 点击确定还是取消
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	boolean isDefaultName = false; // 是否加载默认名称
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JTabbedPane tabCenter = new JTabbedPane();

	JLabel labelID = new JLabel("序号列名称"); // 序号
	/**
	 * Name for the sequence column; btnID writes it into row 0 of the export table with the
	 * expression "#".
	 */
	JTextField tfID = new JTextField();
	JButton btnID = new JButton("增加"); // 输出字段的序号列

	JLabel labelExportType = new JLabel("导出类型"); // CTX/BTX
	/**
	 * CTX is stored as export type 3 and BTX as 2; only CTX enables the segment-by-first-field
	 * option.
	 */
	JRadioButton rbCtx = new JRadioButton("CTX");
	JRadioButton rbBtx = new JRadioButton("BTX");

	JLabel labelExportPathName = new JLabel("导出目录"); // 导出路径
	JLabel labelExportField = new JLabel("导出字段"); // 导出字段
	JComboBox<String> cbExportPathName = new JComboBox<String>();

	JCheckBox cbPOption = new JCheckBox("按首字段分段"); // 按首字段分段

	JCheckBox cbSortTable = new JCheckBox("用数据库排序"); // 使用数据库排序
	JCheckBox cbRemoveKey = new JCheckBox("不导出原主键"); // 不导出原主键

	/**
	 * Export table columns are row index, name, expression and sort tick; COL_INDEX and COL_NAME
	 * also address the same columns of dataFields.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	static int COL_EXP = 2;
	static int COL_SORT = 3;
	JTableEx exportFields = new JTableEx(dm.getMessage("dialogfromtext.exportfields")){
		private static final long serialVersionUID = 1L;

		// When the sort cell reads ticked, the tick stays only if the expression is blank, starts
		// with "#" or starts with "{"; any other expression gets a warning and the tick is
		// cleared. So a row with expression "a+b" cannot be a sort column.
		public void clicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (col == COL_SORT) {
				boolean isChecked = (Boolean) exportFields.getValueAt(row, COL_SORT);
				if (!isChecked) {
					return;
				}
				String exp = (String) exportFields.getValueAt(row, COL_EXP);
				if (StringUtils.isValidString(exp)) {
					if (exp.startsWith("#")) {
						return;
					}
					if (exp.startsWith("{")) {
						return;
					}
					JOptionPane.showMessageDialog(this, dm.getMessage("dialogfromtext.forbiddensortexp"));
					exportFields.setValueAt(false, row, COL_SORT);
				}
			}
		}

		// Only the expression column reacts: the chosen table is written as "{name}", so picking
		// orders gives "{orders}". If the event came from an open text editor, its text is set
		// too, so the editor and the model hold the same value when acceptText runs.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if(col != COL_EXP) return;
			// 选择表，以{表名}的形式写入表达式
			DialogSelectTable dst = new DialogSelectTable(es, tfName.getText());
			dst.setVisible(true);
			if(dst.getOption() != JOptionPane.OK_OPTION) return;
			String tableName = "{" + dst.getSelectedTable() + "}";
			Object src = e.getSource();
			if(src instanceof JTextField){
				JTextField tf = (JTextField)src;
				tf.setText(tableName);
			}			
			setValueAt(tableName, row, col);
			acceptText();
		}
	};
	JButton exportAdd;
	JButton exportDelete;
	JButton exportShiftUp;
	JButton exportShiftDown;

	JPanel panelExport = new JPanel(new GridBagLayout());

	JPanel panelTable = new JPanel(new GridBagLayout());
	JPanel panelRight = new JPanel();

	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JLabel labelDB = new JLabel("数据源");
	JLabel labelTable = new JLabel("表名");
	JTextField tfDB = new JTextField();
	JTextField tfTable = new JTextField();

	JButton btFieldCalcInfo = new JButton("字段统计");
	JButton btJoinTable = new JButton("关联表");
	JButton btWhere = new JButton("检索条件");

	/**
	 * Source-field columns are row index, name, select tick and key tick; COL_SELECT has the same
	 * value as COL_EXP but refers to the other table.
	 */
	static int COL_SELECT = 2;
	static int COL_KEY = 3;
	JTableEx dataFields = new JTableEx(dm.getMessage("dialogfromtable.datafields")) {
		private static final long serialVersionUID = 1L;

		public void clicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (col == COL_SELECT) {
				fieldSelectChange(row);
			} else if (col == COL_KEY) {
				boolean isKey = (Boolean) dataFields.getValueAt(row, COL_KEY);
				// Ticking key also ticks select, so a key field is always added to the export list
				// with its sort tick on.
				if (isKey)
					dataFields.setValueAt(true, row, COL_SELECT);
				fieldSelectChange(row);
			}
		}
	};
	JButton selectAll;
	JButton selectNone;
	JButton shiftUp;
	JButton shiftDown;

	EtlSteps es;
	String stepName;
	/**
	 * The step given to setStep; join and where edits are stored here and copied by getStep, so
	 * getStep fails with a null pointer if setStep was never called.
	 */
	FromTable ftBak;

	/**
	 * 构造函数
	 */
	public DialogFromTable() {
		// Modal, so setVisible blocks until ok, cancel or window close disposes the dialog.
		super(GV.appFrame, "数据表", true);
		try {
			rqInit();
			resetLangText();
			setSize(800, 640);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);

		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Each row goes through fieldSelectChange, so select none also removes any export row whose
	 * name matches a source field, including rows the user edited.
	 */
	private void selectAll(boolean select) {
		int size = dataFields.getRowCount();
		for (int r = 0; r < size; r++) {
			dataFields.setValueAt(select, r, COL_SELECT);
			fieldSelectChange(r);
		}
	}

	void shiftUp() {
		dataFields.shiftUp();
	}

	void shiftDown() {
		dataFields.shiftDown();
	}

	// 是否选中字段变化
	private void fieldSelectChange(int row) {
		// Export rows are found by name alone; the first match wins.
		boolean isSelect = (Boolean) dataFields.getValueAt(row, COL_SELECT);
		boolean isKey = (Boolean) dataFields.getValueAt(row, COL_KEY);
		String field = (String) dataFields.getValueAt(row, COL_NAME);

		// 将字段添加到导出字段
		if (isSelect) {
			int exportsRows = exportFields.getRowCount();
			boolean exist = false;
			for (int r = 0; r < exportsRows; r++) {
				String exportName = (String) exportFields.getValueAt(r, COL_NAME);
				// Export rows are matched to data fields by name, so renaming an export row cuts
				// this link. An existing match takes its sort tick from the key column rather than
				// being added twice.
				if (field.equals(exportName)) {
					exportFields.setValueAt(isKey, r, COL_SORT);
					exist = true;
					break;
				}
			}
			// 不存在则添加
			if (!exist) {
				// New rows go at the end with a null expression and the key tick as the sort tick;
				// selecting a non-key field amount appends amount, null, unticked.
				exportFields.addRow(new Object[] { 0, field, null, isKey });
			}
		} else {
			// 将字段删除
			int exportsRows = exportFields.getRowCount();
			for (int r = 0; r < exportsRows; r++) {
				String exportName = (String) exportFields.getValueAt(r, COL_NAME);
				if (field.equals(exportName)) {
					// The table deletes through its selection, so the row is selected first; this
					// moves the user's selection.
					exportFields.selectRow(r);
					exportFields.deleteSelectedRow();
					break;
				}
			}
		}
	}

	// 检测是否包含有不导出原主键
	private void checkNotExportKey() {
		// The remove-key option is enabled only while some export row has exactly the expression
		// "#"; when none does, the tick is also cleared so getStep does not save a stale setting.
		int rows = exportFields.getRowCount();
		boolean existID = false;
		for (int r = 0; r < rows; r++) {
			String exp = (String) exportFields.getValueAt(r, COL_EXP);
			if ("#".equals(exp)) {
				existID = true;
				break;
			}
		}
		cbRemoveKey.setEnabled(existID);
		if (!existID)
			cbRemoveKey.setSelected(false);
	}

	// 关联表
	private void joinTable() {
		// On OK only the join table, join type and join fields are copied into ftBak. Both tables
		// are then rebuilt from ftBak.getInitialFields(), so earlier select and key ticks, custom
		// export rows and any "#" row are dropped, and every field comes back selected, not key,
		// with a blank expression.
		String db = tfDB.getText();
		String srcTable = tfTable.getText();
		DialogFromJoin dfj = new DialogFromJoin(db, srcTable);
		dfj.setStep(ftBak);
		dfj.setVisible(true);
		if (dfj.getOption() != JOptionPane.OK_OPTION)
			return;
		FromTable ft = (FromTable) dfj.getStep();
		ftBak.setJoinTable(ft.getJoinTable());
		ftBak.setJoinType(ft.getJoinType());
		ftBak.setJoinFields(ft.getJoinFields());

		String fields[] = ftBak.getInitialFields();
		dataFields.removeAllRows();
		exportFields.removeAllRows();
		for (String field : fields) {
			dataFields.addRow(new Object[] { 0, field, true, false, false });
			exportFields.addRow(new Object[] { 0, field, null, false });
		}
	}

	// 检索条件
	private void where() {
		// The field list passed to DialogWhere is every source-field name in table order, selected
		// or not, plus the step set's parameter names.
		ArrayList<String> fields = new ArrayList<String>();
		for (int r = 0; r < dataFields.getRowCount(); r++) {
			String field = (String) dataFields.getValueAt(r, COL_NAME);
			fields.add(field);
		}
		
		List<String> paramNames = es.getParamNames();
		DialogWhere dw = new DialogWhere(fields, paramNames);
		dw.setStep(ftBak);
		dw.setVisible(true);
		if (dw.getOption() != JOptionPane.OK_OPTION)
			return;
		// Only the where expression and its arguments go into ftBak; neither table changes.
		FromTable ft = (FromTable) dw.getStep();
		ftBak.setWhere(ft.getWhere());
		ftBak.setWhereArgs(ft.getWhereArgs());
	}

	// 字段统计信息
	private void calcFieldInformation() {
		// Works on the selected source row only; no selection or a blank name does nothing.
		int row = dataFields.getSelectedRow();
		if (row < 0)
			return;
		String keyField = (String) dataFields.getValueAt(row, COL_NAME);

		if ("".equals(keyField))
			return;

		// Fields that belong to the joined table are renamed with FromTable.getSelectName before
		// they go into the SQL.
		if (FromTable.isJoinTableField(ftBak.getJoinTable(), keyField))
			keyField = FromTable.getSelectName(keyField);

		String db = tfDB.getText();
		String tableExp = ftBak.getFromExp();
		// For field id the query reads SELECT Min(id),Max(id),Count(Distinct id),Count(id) FROM
		// followed by the step's from-expression, so it returns the minimum, maximum, distinct
		// count and value count.
		String selectExp = "Min(" + keyField + "),Max(" + keyField + "),Count(Distinct " + keyField + "),Count("
				+ keyField + ")";

		// 查询最小、最大、去重数量
		String querySQL = "SELECT " + selectExp + " FROM " + tableExp;

		StringBuffer str = new StringBuffer();
		// The SQL is escaped and quoted into a connect("db").query(...) expression and evaluated
		// in the step set's parent context, not sent straight to a driver.
		str.append("connect(\"" + db + "\").query");
		str.append("(" + Escape.addEscAndQuote(querySQL) + ")");

		Context ctx = es.getParentContext();
		Sequence result = (Sequence) Step.calculate(str.toString(), ctx);
		// Reads the record at position 1 of the result; a failed query or connection throws here,
		// and the listener's catch shows it.
		BaseRecord rowData = (BaseRecord) result.get(1);
		String msg = dm.getMessage("dialogfromtext.fieldresult", keyField, rowData.getFieldValue(0),
				rowData.getFieldValue(1), rowData.getFieldValue(2), rowData.getFieldValue(3));

		DialogInputText dit = new DialogInputText(GV.appFrame, false);
		dit.setText(msg);
		dit.setTitle(dm.getMessage("dialogfromtext.resulttitle"));
		dit.setVisible(true);
	}

	/**
	 * 初始化界面
	 * 
	 * @throws Exception
	 */
	void rqInit() throws Exception {

		getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		// One listener serves all buttons and both radio buttons by comparing the event source.
		// Any exception is shown with GM.showException, so it does not escape the event thread.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object b = e.getSource();
					if (b == jBOK) {
						ok();
					} else if (b == jBCancel) {
						cancel();
					} else if (b == selectAll) {
						selectAll(true);
					} else if (b == selectNone) {
						selectAll(false);
					} else if (b == btFieldCalcInfo) {
						calcFieldInformation();
					} else if (b == btJoinTable) {
						joinTable();
					} else if (b == btWhere) {
						where();
					} else if (b == shiftUp) {
						shiftUp();
					} else if (b == shiftDown) {
						shiftDown();
					} else if (b == exportAdd) {
						exportAdd();
					} else if (b == exportDelete) {
						exportDelete();
					} else if (b == exportShiftUp) {
						exportShiftUp();
					} else if (b == exportShiftDown) {
						exportShiftDown();
					} else if (b == btnID) {
						exportAddID();
					} else if (b == rbCtx) {
						cbPOption.setEnabled(true);
					} else if (b == rbBtx) {
						cbPOption.setEnabled(false);
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};

		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);
		btFieldCalcInfo.addActionListener(al);
		btJoinTable.addActionListener(al);
		btWhere.addActionListener(al);

		// Closing the window leaves m_option at CLOSED_OPTION, so the caller sees neither OK nor
		// cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// 数据处理
		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));

		// 数据源
		panelTable.add(labelDB, GM.getGBC(1, 1));
		panelTable.add(tfDB, GM.getGBC(1, 2, true));
		panelTable.add(labelTable, GM.getGBC(1, 3));
		panelTable.add(tfTable, GM.getGBC(1, 4, true));

		String msg;
		msg = dm.getMessage("label.selectall");
		// These buttons are built here, not as fields, because IdeUtil.createButton needs the
		// listener created above.
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = dm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);
		msg = dm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = dm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

		JPanel panelFields = new JPanel(new BorderLayout());

		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(btFieldCalcInfo, GM.getGBC(1, 1, false, false));
		tmp.add(btJoinTable, GM.getGBC(1, 2, false, false));
		tmp.add(btWhere, GM.getGBC(1, 3, false, false));
		tmp.add(new JLabel(), GM.getGBC(1, 4, true, false));
		tmp.add(selectAll, GM.getGBC(1, 5, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 6, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 7, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 8, false, false, 3, 3));

		panelFields.add(tmp, BorderLayout.NORTH);
		panelFields.add(new JScrollPane(dataFields), BorderLayout.CENTER);

		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		panelTable.add(panelFields, gbc);

		// Names are read-only because export rows are linked to source fields by name.
		dataFields.setIndexCol(COL_INDEX);
		dataFields.setColumnCheckBox(COL_SELECT);
		dataFields.setColumnCheckBox(COL_KEY);
		dataFields.setColumnEditable(COL_NAME, false);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		panelExport.add(labelID, GM.getGBC(1, 1));
		tmp = new JPanel(new GridBagLayout());
		btnID.addActionListener(al);
		tmp.add(tfID, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnID, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(1, 2, true);
		panelExport.add(tmp, gbc);

		rbCtx.addActionListener(al);
		rbBtx.addActionListener(al);
		// CTX is the default; setStep changes it to match the step.
		rbCtx.setSelected(true);
		ButtonGroup group = new ButtonGroup();
		group.add(rbBtx);
		group.add(rbCtx);
		GridLayout gl = new GridLayout();
		gl.setRows(1);
		gl.setColumns(2);
		tmp = new JPanel(gl);
		tmp.add(rbCtx);
		tmp.add(rbBtx);
		tmp.setBorder(BorderFactory.createEtchedBorder());
		panelExport.add(labelExportType, GM.getGBC(1, 3));
		panelExport.add(tmp, GM.getGBC(1, 4, true));

		panelExport.add(labelExportPathName, GM.getGBC(2, 1));
		panelExport.add(cbExportPathName, GM.getGBC(2, 2, true));

		msg = dm.getMessage("button.add");
		exportAdd = IdeUtil.createButton("add", msg, al);
		msg = dm.getMessage("button.delete");
		exportDelete = IdeUtil.createButton("delete", msg, al);
		msg = dm.getMessage("button.shiftup");
		exportShiftUp = IdeUtil.createButton("Up", msg, al);
		msg = dm.getMessage("button.shiftdown");
		exportShiftDown = IdeUtil.createButton("Down", msg, al);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(exportAdd, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(exportDelete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(exportShiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(exportShiftDown, GM.getGBC(1, 5, false, false, 3, 3));

		panelExport.add(labelExportField, GM.getGBC(3, 1));
		gbc = GM.getGBC(3, 2, true);
		gbc.gridwidth = 3;
		panelExport.add(tmp, gbc);

		exportFields.setIndexCol(COL_INDEX);
		exportFields.setColumnFixedWidth(COL_NAME, 200);
		// The sort column holds the dimension flag that ok checks and getStep saves.
		exportFields.setColumnCheckBox(COL_SORT);
		exportFields.setColumnFixedWidth(COL_SORT, 60);
		exportFields.setToolTipText(dm.getMessage("dialogfromtext.exportfieldtip"));

		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelExport.add(new JScrollPane(exportFields), gbc);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbPOption, GM.getGBC(1, 1, true));
		tmp.add(cbSortTable, GM.getGBC(1, 2, true));
		tmp.add(cbRemoveKey, GM.getGBC(2, 1, true));
		gbc = GM.getGBC(5, 1, true);
		gbc.gridwidth = 4;
		panelExport.add(tmp, gbc);

		tabCenter.add(dm.getMessage("dialogfromtable.tabsource"), panelTable);
		tabCenter.add(dm.getMessage("dialogfromtext.export"), panelExport);

		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tabCenter, gbc);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);

		// Data source and table are shown only; they come from the step and are written back
		// unchanged by getStep.
		tfDB.setEditable(false);
		tfTable.setEditable(false);

		setResizable(true);

		ArrayList<Property> paths = DFT.listPaths();
		for (Property ef : paths) {
			cbExportPathName.addItem(ef.getName());
		}
		// With no configured paths the list is empty and this throws; the constructor's catch
		// reports it.
		cbExportPathName.setSelectedIndex(0);
	}

	/**
	 * 获得操作选项（确定还是取消）
	 */
	public int getOption() {
		return m_option;
	}

	// 点击确定
	void ok() {
		// A rejected name returns early and keeps the dialog open.
		if (IdeUtil.checkDupName(es, stepName, tfName.getText()) == false) {
			return;
		}
		boolean isCtx = rbCtx.isSelected();
		if (isCtx) {
			boolean isDimensionsAhead = true;
			int rows = exportFields.getRowCount();
			// For CTX the ticked sort rows must form one block that starts at row 0. With ticks on
			// rows 0, 1 and 3, firstDim is 0 and lastDim is 3, and unticked row 2 fails the check.
			// A single tick on row 2 fails because firstDim is 2.
			int firstDim = 0, lastDim = 0;
			for (int r = 0; r < rows; r++) {
				boolean isDim = (Boolean) exportFields.getValueAt(r, COL_SORT);
				if (isDim) {
					firstDim = r;
					break;
				}
			}
			for (int r = rows - 1; r >= 0; r--) {
				boolean isDim = (Boolean) exportFields.getValueAt(r, COL_SORT);
				if (isDim) {
					lastDim = r;
					break;
				}
			}
			// With no ticks both indexes stay 0 and the inner loop never runs, so an export list
			// without sort columns passes.
			if (firstDim == 0) {
				for (int r = 0; r < lastDim; r++) {
					boolean isDim = (Boolean) exportFields.getValueAt(r, COL_SORT);
					if (!isDim) {
						isDimensionsAhead = false;
						break;
					}
				}
			} else {
				isDimensionsAhead = false;
			}
			if (!isDimensionsAhead) {
				JOptionPane.showMessageDialog(this, dm.getMessage("dialogfromtext.dimensionahead"));
				// Tab 1 is the export tab, where the rows at fault are shown.
				tabCenter.setSelectedIndex(1);
				return;
			}
		}
		
		String colName = exportFields.getColumnName(COL_NAME);
		// The name column, with its header as the label, must pass the table's own check before
		// the dialog can close as OK.
		if(!exportFields.verifyColumnData(COL_NAME, colName, true, this)){
			tabCenter.setSelectedIndex(1);
			return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	// 点击取消
	void cancel() {
		// Saves the dialog size before closing, as ok does.
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	// 关闭
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	void subInit() {
	}

	/**
	 * Matches by exact name; a null list means nothing was saved.
	 */
	private boolean isColSelected(ArrayList<DataField> selects, String column) {
		if (selects == null)
			return false;
		for (DataField tf : selects)
			if (tf.getName().equals(column))
				return true;
		return false;
	}

	/**
	 * A null key array is treated as no primary keys.
	 */
	private boolean isKey(String keys[], String checkName) {
		if (keys == null)
			return false;
		for (String key : keys)
			if (key.equals(checkName))
				return true;
		return false;
	}

	/**
	 * 传入参数
	 */
	public void setStep(EtlSteps es, Step step) {
		// Expects a FromTable; any other Step type fails on the cast.
		this.es = es;
		FromTable ft = (FromTable) step;
		ftBak = ft;
		stepName = ft.getName();
		ArrayList<DataField> selects = ft.getDataFields();
		String db = ft.getDB();
		String table = ft.getTable();

		// Joining needs an open connection, so the button is disabled when the data source is
		// unknown or closed.
		DataSource dsDB = GV.dsModel.getDataSource(db);
		if (dsDB != null)
			btJoinTable.setEnabled(!dsDB.isClosed());
		else
			btJoinTable.setEnabled(false);

		tfName.setText(ft.getName());
		cbSortTable.setSelected(ft.isSortTable());
		cbRemoveKey.setSelected(ft.isRemoveKey());
		tfDB.setText(db);
		tfTable.setText(table);

		// 加载选择数据
		if (selects != null) {
			// Saved selections come first in their saved order, all ticked, with their saved key
			// flags.
			for (DataField tf : selects) {
				dataFields.addRow(new Object[] { 0, tf.getName(), true, tf.isKey() });
			}
		}

		// 加载源表所有字段
		String fields[] = ft.getInitialFields();
		String defaultKeys[] = GM.getPrimaryKeys(db, table);
		for (String field : fields) {
			if (!isColSelected(selects, field)) {
				// Remaining source fields follow. They are ticked only when the step has no saved
				// selection list, so a new step starts with every field selected, and their key
				// ticks come from the database primary keys. With fields a, b, c and saved
				// selection c, the rows are c ticked, then a and b unticked.
				dataFields.addRow(new Object[] { 0, field, (selects == null), isKey(defaultKeys, field), false });
			}
		}

		int type = ft.getExportType();
		boolean isCtx = (type == 3); // 3为CTX，2为BTX
		// Any type other than 3 loads as BTX, and getStep will then write 2.
		if (isCtx) {
			rbCtx.setSelected(true);
		} else {
			rbBtx.setSelected(true);
			cbPOption.setEnabled(false);
		}
		String dir = ft.getExportPath();
		// A blank saved path keeps the first path chosen in rqInit.
		if (StringUtils.isValidString(dir))
			cbExportPathName.setSelectedItem(dir);

		String option = ft.getExportOption();
		// The option is ticked when "p" appears anywhere in the saved option string.
		cbPOption.setSelected((option != null && option.indexOf("p") >= 0));
		ArrayList<ExportField> listExportFields = ft.getExportFields();

		// 加载默认输出字段
		if (listExportFields == null) {
			// With no saved export list, every source field is exported with a blank expression
			// and its primary-key flag as the sort tick.
			for (String field : fields) {
				exportFields.addRow(new Object[] { 0, field, null, isKey(defaultKeys, field) });
			}
		} else {
			// 不为空时，获取有序号字段
			for (ExportField ef : listExportFields) {
				// A "#" row fills the sequence-name box only when it is the first row loaded,
				// matching exportAddID, which only places it at row 0.
				if (exportFields.getRowCount() == 0) {
					if ("#".equals(ef.getExp())) {
						tfID.setText(ef.getName());
					}
				}
				exportFields.addRow(new Object[] { 0, ef.getName(), ef.getExp(), ef.isDimension() });
			}
		}

		// Syncs the remove-key checkbox with the loaded rows after the saved value was applied.
		checkNotExportKey();
	}

	/**
	 * 获得操作结果
	 */
	public Step getStep() {
		// Join and where settings come from ftBak; everything else is read from the widgets, and
		// unselected source rows are left out.
		FromTable ft = new FromTable();
		ft.setJoinTable(ftBak.getJoinTable());
		ft.setJoinType(ftBak.getJoinType());
		ft.setJoinFields(ftBak.getJoinFields());
		ft.setWhere(ftBak.getWhere());
		ft.setWhereArgs(ftBak.getWhereArgs());

		ft.setName(tfName.getText());
		ft.setSortTable(cbSortTable.isSelected());
		ft.setRemoveKey(cbRemoveKey.isSelected());
		ft.setDB(tfDB.getText());
		ft.setTable(tfTable.getText());

		ArrayList<DataField> selects = new ArrayList<DataField>();
		int c = dataFields.getRowCount();
		for (int r = 0; r < c; r++) {
			boolean isSelect = (Boolean) dataFields.getValueAt(r, COL_SELECT);
			if (!isSelect)
				continue;
			String name = (String) dataFields.getValueAt(r, COL_NAME);
			boolean isKey = (Boolean) dataFields.getValueAt(r, COL_KEY);
			DataField tf = new DataField(name, isKey);
			selects.add(tf);
		}
		ft.setDataFields(selects);
		int type = 3; // CTX
		if (rbBtx.isSelected())
			type = 2; // BTX
		ft.setExportType(type);
		ft.setExportPath((String) cbExportPathName.getSelectedItem());

		String option = "";
		if (cbPOption.isSelected())
			option = "p";
		ft.setExportOption(option);
		ArrayList<ExportField> listExportFields = new ArrayList<ExportField>();
		c = exportFields.getRowCount();
		for (int r = 0; r < c; r++) {
			String name = (String) exportFields.getValueAt(r, COL_NAME);
			String exp = (String) exportFields.getValueAt(r, COL_EXP);
			boolean isDim = (Boolean) exportFields.getValueAt(r, COL_SORT);
			listExportFields.add(new ExportField(name, exp, isDim));
		}
		// An empty export list is stored as null, which setStep reads as "export every source
		// field", so clearing all rows reloads as the full default list.
		if (listExportFields.isEmpty())
			listExportFields = null;
		ft.setExportFields(listExportFields);
		ft.setResultType(Step.TYPE_TABLE);
		return ft;
	}

	/**
	 * 更换语言
	 */
	void resetLangText() {
		// Overwrites the texts given at construction with strings from DftMessage.
		setTitle(dm.getMessage("dialogfromtable.title"));
		jBOK.setText(dm.getMessage("button.ok"));
		jBCancel.setText(dm.getMessage("button.cancel"));

		labelName.setText(dm.getMessage("label.name"));
		labelID.setText(dm.getMessage("label.idname"));
		btnID.setText(dm.getMessage("button.add"));

		labelExportType.setText(dm.getMessage("dialogfromtext.exporttype"));

		labelExportPathName.setText(dm.getMessage("dialogfromtext.exportpath"));
		cbPOption.setText(dm.getMessage("dialogfromtext.optionp"));
		cbRemoveKey.setText(dm.getMessage("dialogfromtext.removekey"));

		btFieldCalcInfo.setText(dm.getMessage("dialogfromtext.fieldinfo"));
		labelExportField.setText(dm.getMessage("dialogfromtext.exportfield"));

		labelDB.setText(dm.getMessage("dialogfromtable.db"));
		labelTable.setText(dm.getMessage("dialogfromtable.table"));
		cbSortTable.setText(dm.getMessage("dialogfromtable.sorttable"));

		btJoinTable.setText(dm.getMessage("dialogfromtable.jointable"));
		btWhere.setText(dm.getMessage("dialogfromtable.where"));
	}

	/**
	 * These interface methods do nothing here; the name is taken from the step in setStep.
	 */
	public void setDefaultName() {
	}

	
	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {
	}
	
	public void disableName() {
	}

	// 添加/修改序号字段
	void exportAddID() {
		// A blank name changes no rows. If row 0 already has "#", it is renamed; otherwise a row
		// with "#" and the sort tick on is inserted at row 0. With seq typed and row 0 holding
		// amount, seq is inserted above amount, and pressing again with id renames it.
		String IDName = tfID.getText();
		String row0Exp = exportFields.getRowCount() > 0 ? (String) exportFields.getValueAt(0, COL_EXP) : null;
		if (StringUtils.isValidString(IDName)) {
			if ("#".equals(row0Exp)) {
				exportFields.setValueAt(IDName, 0, COL_NAME);
			} else {
				exportFields.insertRow(0, new Object[] { 0, IDName, "#", true }, true);
			}
		}
		checkNotExportKey();
	}

	void exportAdd() {
		// Adds a row with an empty name and expression; ok rejects it through the name check
		// unless it is filled in.
		exportFields.addRow(new Object[] { 0, "", "", false });
	}

	void exportDelete() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// While a sequence name is set, row 0 is taken to be the "#" row, so deleting it clears
		// the name box.
		if (StringUtils.isValidString(IDName) && row == 0) {
			tfID.setText("");
		}
		exportFields.deleteSelectedRow();
		checkNotExportKey();
	}

	void exportShiftUp() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// While a sequence name is set, rows 0 and 1 cannot move up, which keeps the "#" row at
		// row 0; no selection (-1) also returns here.
		if (StringUtils.isValidString(IDName) && row < 2)
			return;
		exportFields.shiftRowUp(row);
	}

	void exportShiftDown() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// While a sequence name is set, the "#" row at row 0 cannot move down.
		if (StringUtils.isValidString(IDName) && row == 0)
			return;
		exportFields.shiftRowDown(row);
	}
}
