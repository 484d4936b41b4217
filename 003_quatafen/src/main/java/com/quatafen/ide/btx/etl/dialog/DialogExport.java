/*
 * Modal Swing editor for an export step in an ETL step list: it loads an existing Export step into
 * its controls and builds a new Export from them on demand. The caller passes the step list and
 * step to setStep, shows the dialog, checks getOption, and calls getStep only after OK. The
 * export-type combo drives which controls are live: file types enable the file name and a per-type
 * subset of option checkboxes, and the table type enables the data source and table pickers. The
 * option text field is never typed into; it is rebuilt from the checkboxes as a string of letters.
 * The field table lists the source step's fields, and each row carries a chosen flag and a key
 * flag.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.DFT;
import com.quatafen.ide.btx.Util;
import com.quatafen.ide.btx.etl.SheetEtlSteps;
import com.quatafen.ide.btx.etl.meta.EtlSteps;
import com.quatafen.ide.btx.etl.meta.Export;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.btx.resources.BtxMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * 写文件步骤
 * 
 */
@SuppressWarnings("rawtypes")
public class DialogExport extends JDialog implements ActionListener,
		IStepEditor {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared message source for all label, button and warning texts.
	 */
	static MessageManager mm = BtxMessage.get();

	/**
	 * True when the step name should follow the chosen file name; set by setDefaultName, and by
	 * the name field's key listener while that field is empty.
	 */
	boolean isDefaultName = false;
	/**
	 * Exit code: stays -1 if the window is closed, becomes 0 on a validated OK and 2 on Cancel.
	 */
	private int m_option = -1;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();

	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField();

	JLabel labelExportType = new JLabel("导出类型");
	JComboBoxEx cbExportType = new JComboBoxEx();

	JLabel labelDB = new JLabel("数据源");
	JComboBox<String> cbDB = new JComboBox<String>();

	JLabel labelTable = new JLabel("数据表");
	JComboBox<String> cbTable = new JComboBox<String>();

	JLabel labelFileName = new JLabel("文件名");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");

	JLabel labelOption = new JLabel("导出选项");
	/**
	 * The initial "t" is overwritten during setup, because enableFiles calls setOptions while
	 * every checkbox is still unticked, which leaves this field empty.
	 */
	JTextField tfOption = new JTextField("t");

	JLabel labelFields = new JLabel("导出字段");
	JButton selectAll, selectNone;

	/**
	 * Column indexes of tableFields; each row holds {index, field name, chosen Boolean, key
	 * Boolean}.
	 */
	static int COL_INDEX = 0, COL_FIELD = 1, COL_CHOICE = 2, COL_KEY = 3;
	JTableEx tableFields = new JTableEx(mm.getMessage("DialogExport.tableFields"));
	JScrollPane spFields = new JScrollPane(tableFields);

	JCheckBox cbT = new JCheckBox("导出字段信息(标题)");
	JCheckBox cbA = new JCheckBox("追加写入");
	JCheckBox cbZ = new JCheckBox("分段写入到二进制文件f中");
	JCheckBox cbW = new JCheckBox("换行符使用windows风格");
	JCheckBox cbQ = new JCheckBox("导出的文本字段值和标题都带有引号");
	JCheckBox cbO = new JCheckBox("用引号作为转义符");
	EtlSteps es;
	String stepName;
	/**
	 * Set only while rqInit runs, so that refreshTables does nothing until the controls exist.
	 */
	private boolean isIniting = false;
	// 是否有数据表
	private boolean hasTable = true;

	/**
	 * 初始化
	 */
	public DialogExport() {
		super(GV.appFrame, "数据导出", true);
		try {
			// The table export choice and the table listing both depend on the application frame
			// being a DFT.
			hasTable = GV.appFrame instanceof DFT;
			isIniting = true;
			rqInit();
			isIniting = false;
			// Runs after setup so the table combo is filled for the first listed data source.
			refreshTables();
			// Replaces the built-in Chinese texts with localized messages; setStep later sets the
			// title again from the step.
			resetLangText();
			setSize(600, 450);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Empty: this editor uses no default column data.
	 */
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	/**
	 * 取退出状态码
	 * 
	 * @return 退出状态码
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 设置默认名称
	 */
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * Called only after the file chooser. With a default name, the step name is built from the
	 * file's base name, so "/tmp/a.csv" gives Util.getLegalName("Export_a.csv").
	 */
	private void refresh() {
		if (isDefaultName) {
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();
			tfName.setText(Util.getLegalName("Export_" + fileName));
		}
	}

	/**
	 * Linear scan by field name; returns -1 when the source step no longer has the field, so such
	 * saved fields are skipped. fieldName must be non-null because equals is called on it.
	 */
	private int locateSelectRow(String fieldName) {
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			if (fieldName.equals(field))
				return r;
		}
		return -1;
	}

	/**
	 * Maps an export-type code to a file extension; the table code 4 and any unlisted code give
	 * null, and callers read null as "not a file".
	 */
	private String getFileExt(int exportType) {
		String ext = null;
		switch (exportType) {
		case 3:
			ext = "ctx";
			break;
		case 2:
			ext = "btx";
			break;
		case 5:
			ext = "txt";
			break;
		case 6:
			ext = "csv";
			break;
		case 7:
			ext = "xlsx";
			break;
		}
		return ext;
	}

	/**
	 * 启用导出文件或数据表
	 * 
	 */
	private void enableFiles() {
		// The combo holds Integer codes set in rqInit, so the cast relies on that data.
		int currentType = (Integer) cbExportType.x_getSelectedItem();

		String ext = getFileExt(currentType);
		// 是导出文件？
		boolean isFile = ext != null;

		labelFileName.setEnabled(isFile);
		tfFileName.setEnabled(isFile);
		btnFileName.setEnabled(isFile);

		labelDB.setEnabled(!isFile);
		cbDB.setEnabled(!isFile);
		labelTable.setEnabled(!isFile);
		cbTable.setEnabled(!isFile);

		// Code 3 (ctx) and the table code fall into disableAll, so neither offers any option
		// letter.
		if (currentType == 2) { // 二进制
			enableBtx();
		} else if (currentType == 6 || currentType == 5) {
			enableText();
		} else if (currentType == 7) {
			enableExcel();
		} else {
			disableAll();
		}
	}

	/**
	 * Disabling also unticks the box, so an option that does not apply can never reach the option
	 * string.
	 */
	void setEnabled(JCheckBox cb, boolean en) {
		cb.setEnabled(en);
		if (!en)
			cb.setSelected(false);
	}

	void disableAll() {
		setEnabled(cbT, false);
		setEnabled(cbA, false);
		setEnabled(cbZ, false);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		// Rebuilds the option text after the ticks have changed; the same holds for the three
		// enable methods below.
		setOptions();
	}

	/**
	 * Binary files allow only the z option.
	 */
	void enableBtx() {
		setEnabled(cbT, false);
		setEnabled(cbA, false);
		setEnabled(cbZ, true);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		setOptions();
	}

	/**
	 * txt and csv allow every option except z.
	 */
	void enableText() {
		setEnabled(cbT, true);
		setEnabled(cbA, true);
		setEnabled(cbZ, false);
		setEnabled(cbW, true);
		setEnabled(cbQ, true);
		setEnabled(cbO, true);
		setOptions();
	}

	/**
	 * Excel allows only the title and append options.
	 */
	void enableExcel() {
		setEnabled(cbT, true);
		setEnabled(cbA, true);
		setEnabled(cbZ, false);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		setOptions();
	}

	/**
	 * Appends one unchosen, non-key row per field of the source step named in tfLast; the step
	 * must exist in es. Existing rows are not cleared, so this is meant to run once per dialog.
	 */
	void refreshFields() {
		Step step = es.get(tfLast.getText());
		String[] fields = step.getFields();
		if (fields == null)
			return;
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			tableFields.addRow(new Object[] { Integer.valueOf(0), fieldName,
					Boolean.valueOf(false), Boolean.valueOf(false) });
		}
	}

	/**
	 * 设置写文件步骤
	 * 
	 * @param es
	 * @param step
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);
		tfLast.setText(step.getLastName());

		// The step is assumed to be an Export; any other Step type makes this cast fail.
		Export e = (Export) step;
		cbExportType.x_setSelectedCodeItem(e.getExportType());
		// Must run after the type is selected; its setOptions call rewrites tfOption, which is why
		// the saved option is written back further down.
		enableFiles();
		// Rows must exist before the saved selections below can be located.
		refreshFields();
		tfFileName.setText(e.getFileName());

		cbDB.setSelectedItem(e.getDBName());
		cbTable.setSelectedItem(e.getTable());
		ArrayList<String> fields = e.getExportFields();
		if (fields != null) {
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				String field = fields.get(i);
				int row = locateSelectRow(field);
				// Saved fields that are missing from the source step are dropped without notice.
				if (row > -1) {
					tableFields.setValueAt(true, row, COL_CHOICE);
					tableFields.setValueAt(e.isKey(field), row, COL_KEY);
				}
			}
		}
		// The saved string is shown as is, and each box is ticked when its letter appears anywhere
		// in it; for "tq" only cbT and cbQ end up ticked. A null or empty option leaves the boxes
		// as enableFiles left them.
		String opt = e.getOption();
		tfOption.setText(opt);
		if (StringUtils.isValidString(opt)) {
			cbT.setSelected(opt.indexOf('t') > -1);
			cbA.setSelected(opt.indexOf('a') > -1);
			cbZ.setSelected(opt.indexOf('z') > -1);
			cbW.setSelected(opt.indexOf('w') > -1);
			cbQ.setSelected(opt.indexOf('q') > -1);
			cbO.setSelected(opt.indexOf('o') > -1);
		}
	}

	/**
	 * 获取写文件步骤
	 */
	public Step getStep() {
		tableFields.acceptText();

		// Builds a new Export each time instead of changing the step given to setStep.
		Export e = new Export();
		e.setName(tfName.getText());
		e.setLastName(tfLast.getText());
		int type = (Integer) cbExportType.x_getSelectedItem();
		e.setExportType(type);
		e.setFileName(tfFileName.getText());
		// The data source and table are stored only for the table type; the file name is stored
		// for every type.
		if (type == 4) {
			e.setDBName((String) cbDB.getSelectedItem());
			e.setTable((String) cbTable.getSelectedItem());
		} else {
			e.setFileName(tfFileName.getText());
		}
		int size = tableFields.getRowCount();
		// Keys are gathered only from chosen rows, so the key list is always a subset of the field
		// list. With an empty table, neither list is set.
		if (size > 0) {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> keys = new ArrayList<String>();
			String field;
			boolean choice, key;
			for (int i = 0; i < size; i++) {
				field = (String) tableFields.getValueAt(i, COL_FIELD);
				choice = ((Boolean) tableFields.getValueAt(i, COL_CHOICE))
						.booleanValue();
				if (choice) {
					key = ((Boolean) tableFields.getValueAt(i, COL_KEY))
							.booleanValue();
					fields.add(field);
					if (key) {
						keys.add(field);
					}
				}
			}
			e.setExportFields(fields);
			e.setExportKeys(keys);
		}
		e.setOption(tfOption.getText());
		e.setResultType((byte) 0);
		return e;
	}

	/**
	 * 根据勾选情况设置选项
	 */
	private void setOptions() {
		// Letters always come out in the fixed order t, a, z, w, q, o, whatever order the boxes
		// were ticked in; for example, ticking Q then T gives "tq".
		StringBuffer sb = new StringBuffer();
		if (cbT.isSelected()) {
			sb.append("t");
		}
		if (cbA.isSelected()) {
			sb.append("a");
		}
		if (cbZ.isSelected()) {
			sb.append("z");
		}
		if (cbW.isSelected()) {
			sb.append("w");
		}
		if (cbQ.isSelected()) {
			sb.append("q");
		}
		if (cbO.isSelected()) {
			sb.append("o");
		}
		tfOption.setText(sb.toString());
	}

	/**
	 * Changes only the chosen column; key flags are left as they are.
	 */
	private void selectAllFields(boolean select) {
		int size = tableFields.getRowCount();
		for (int r = 0; r < size; r++) {
			tableFields.setValueAt(select, r, COL_CHOICE);
		}
	}

	private void resetLangText() {
		setTitle(mm.getMessage("dstype.txt"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelExportType.setText(mm.getMessage("label.exportType"));
		labelDB.setText(mm.getMessage("label.DB"));
		labelTable.setText(mm.getMessage("label.table"));
		labelFileName.setText(mm.getMessage("label.filename"));
		labelOption.setText(mm.getMessage("label.option"));
		labelFields.setText(mm.getMessage("DialogExport.fields"));
		cbT.setText(mm.getMessage("DialogExport.optionT"));
		cbA.setText(mm.getMessage("DialogExport.optionA"));
		cbZ.setText(mm.getMessage("DialogExport.optionZ"));
		cbW.setText(mm.getMessage("DialogExport.optionW"));
		cbQ.setText(mm.getMessage("DialogExport.optionQ"));
		cbO.setText(mm.getMessage("DialogExport.optionO"));
	}

	/**
	 * Replaces or appends the extension that matches the current type; types without an extension
	 * leave the name unchanged.
	 */
	private void changeFileExt() {
		String exportFile = tfFileName.getText();
		if (!StringUtils.isValidString(exportFile))
			return;
		int exportType = (Integer) cbExportType.x_getSelectedItem();

		// 只在文件名部分查找扩展名，目录名中的点不算
		int sepIndex = Math.max(exportFile.lastIndexOf('/'),
				exportFile.lastIndexOf('\\'));
		int endIndex = exportFile.lastIndexOf('.');
		String prefix = exportFile;
		// A dot right after the separator, as in "/tmp/.x", is kept as part of the name, which
		// gives "/tmp/.x.csv".
		if (endIndex > sepIndex + 1)
			prefix = exportFile.substring(0, endIndex);
		String ext = getFileExt(exportType);
		if (ext != null)
			tfFileName.setText(prefix + "." + ext);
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
				windowClose();
			}
		});

		// One listener for the select buttons, type combo, data source combo, file button and all
		// six option checkboxes; the checkboxes reach the final else branch and rebuild the option
		// text.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == selectAll) {
					selectAllFields(true);
				} else if (obj == selectNone) {
					selectAllFields(false);
				} else if (obj == cbExportType) {
					enableFiles();
					// enableFiles runs first so that the option text is rebuilt, then the file
					// name's extension is made to match the new type.
					changeFileExt();
				} else if (obj == cbDB) {
					refreshTables();
				} else if (obj == btnFileName) {
					int outType = (Integer) cbExportType.x_getSelectedItem();
					String fileExt = getFileExt(outType);
					// The chooser is filtered by the current type's extension; cancelling it
					// leaves the file name unchanged, but refresh still runs.
					File file = GM.dialogSelectFile(fileExt);
					if (file != null) {
						tfFileName.setText(file.getAbsolutePath());
					}
					refresh();
				} else {
					setOptions();
				}
			}
		};

		// The codes are listed in display order. When hasTable is false, code 4 is left out, so
		// the table choice is only offered under a DFT frame.
		Vector<Integer> code = new Vector<Integer>();
		// disp must stay in the same order as code, since x_setData pairs the two by position.
		Vector<String> disp = new Vector<String>();
		code.add(3);
		code.add(2);
		code.add(5);
		code.add(6);
		code.add(7);
		if (hasTable) {
			code.add(4);
		}
		disp.add("ctx");
		disp.add("btx");
		disp.add("txt");
		disp.add("csv");
		disp.add("xlsx");
		if (hasTable) {
			disp.add(mm.getMessage("DialogExport.table"));
		}
		cbExportType.x_setData(code, disp);
		cbExportType.addActionListener(al);
		// Selecting the first entry, ctx, fires the listener above and sets the initial enabled
		// state.
		cbExportType.setSelectedIndex(0);
		enableFiles();

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// The source step comes only from setStep and cannot be edited here.
		tfLast.setEditable(false);

		panelCenter.add(labelFileName, GM.getGBC(2, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		btnFileName.addActionListener(al);
		tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelExportType, GM.getGBC(3, 1));
		panelCenter.add(cbExportType, GM.getGBC(3, 2, true));
		panelCenter.add(labelOption, GM.getGBC(3, 3));
		panelCenter.add(tfOption, GM.getGBC(3, 4, true));
		// Read-only, so the option text can change only through the checkboxes.
		tfOption.setEditable(false);

		panelCenter.add(labelDB, GM.getGBC(4, 1));
		panelCenter.add(cbDB, GM.getGBC(4, 2, true));
		panelCenter.add(labelTable, GM.getGBC(4, 3));
		panelCenter.add(cbTable, GM.getGBC(4, 4, true));

		panelCenter.add(labelFields, GM.getGBC(5, 1));
		tmp = new JPanel(new GridBagLayout());
		String msg = mm.getMessage("label.selectall");
		selectAll = SheetEtlSteps.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = SheetEtlSteps.createButton("selectnone", msg, al);
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(selectAll, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 3, false, false, 3, 3));
		gbc = GM.getGBC(5, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		gbc = GM.getGBC(6, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(spFields, gbc);
		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnEditable(COL_FIELD, false);
		tableFields.setColumnCheckBox(COL_CHOICE);
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);
		tableFields.setColumnCheckBox(COL_KEY);
		tableFields.setColumnFixedWidth(COL_KEY, 50);

		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbT, GM.getGBC(1, 1, true));
		tmp.add(cbA, GM.getGBC(1, 2, true));
		tmp.add(cbZ, GM.getGBC(2, 1, true));
		tmp.add(cbW, GM.getGBC(2, 2, true));
		tmp.add(cbQ, GM.getGBC(3, 1, true));
		tmp.add(cbO, GM.getGBC(3, 2, true));
		gbc = GM.getGBC(7, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		cbT.addActionListener(al);
		cbA.addActionListener(al);
		cbZ.addActionListener(al);
		cbW.addActionListener(al);
		cbQ.addActionListener(al);
		cbO.addActionListener(al);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		// Items are added before the listener is attached, so filling the combo does not trigger
		// refreshTables.
		Vector<String> dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++) {
			cbDB.addItem(dbNames.get(i));
		}
		cbDB.addActionListener(al);
		// Editable so that a table name that is not listed can be typed in.
		cbTable.setEditable(true);
		tfName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Typing a name turns off name following; clearing the field turns it on again.
				isDefaultName = tfName.getText().isEmpty();
			}
		});
		setResizable(true);
	}

	/**
	 * 选择确定按钮处理
	 */
	void jBOK_actionPerformed() {
		// Checks run in this order and stop at the first failure, leaving the dialog open: unique
		// step name, at least one chosen field, then a table name for the table type or a file
		// name for every other type.
		if (!Util.checkDupName(es, stepName, tfName.getText()))
			return;
		int rows = tableFields.getRowCount();
		boolean select = false;
		for (int i = 0; i < rows; i++) {
			boolean b = (Boolean) tableFields.getValueAt(i, COL_CHOICE);
			if (b) {
				select = true;
				break;
			}
		}
		if (!select) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogExport.emptyFields"));
			return;
		}
		int exportType = (Integer) cbExportType.x_getSelectedItem();
		if (exportType == 4) {
			String table = (String) cbTable.getSelectedItem();
			if (!StringUtils.isValidString(table)) {
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("DialogExport.emptytable"));
				return;
			}
		} else {
			String exportFile = tfFileName.getText();
			if (!StringUtils.isValidString(exportFile)) {
				JOptionPane.showMessageDialog(GV.appFrame,
						mm.getMessage("DialogExport.emptyfile"));
				return;
			}
			// ctx export also needs at least one chosen row marked as key; a key on an unchosen
			// row does not count.
			if (exportType == 3) {
				boolean hasKey = false;
				for (int i = 0; i < rows; i++) {
					boolean b = (Boolean) tableFields.getValueAt(i, COL_CHOICE);
					if (b) {
						b = (Boolean) tableFields.getValueAt(i, COL_KEY);
						if (b) {
							hasKey = true;
							break;
						}
					}
				}
				if (!hasKey) {
					JOptionPane.showMessageDialog(GV.appFrame,
							mm.getMessage("DialogExport.emptyKey"));
					return;
				}
			}
			// Makes the saved file name carry the extension of the chosen type before the dialog
			// closes.
			changeFileExt();
		}
		GM.setWindowDimension(this);
		m_option = 0;
		this.dispose();
	}

	/**
	 * 刷新数据表
	 * 
	 */
	private void refreshTables() {
		if (isIniting) {
			return;
		}
		// invokeLater runs this run method later on the event dispatch thread, after the current
		// event finishes.
		Thread t = new Thread() {
			public void run() {
				String db = (String) cbDB.getSelectedItem();
				String table = (String) cbTable.getSelectedItem();
				// The chosen or typed table name is read before clearing and set again after
				// refilling, so it survives a change of data source.
				cbTable.removeAllItems();
				// Outside a DFT frame the table list stays empty.
				if (!(GV.appFrame instanceof DFT)) {
					return;
				}
				String[] tableNames = DFT.listDBTables(db);
				for (int i = 0; i < tableNames.length; i++) {
					cbTable.addItem(tableNames[i]);
				}
				if (StringUtils.isValidString(table)) {
					cbTable.setSelectedItem(table);
				}
			}
		};
		SwingUtilities.invokeLater(t);
	}

	/**
	 * 选择取消按钮处理
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = 2;
		this.dispose();
	}

	/**
	 * 关闭窗口
	 */
	void windowClose() {
		// m_option is left unchanged, so a dialog that was only closed still reports -1.
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * 监听按钮事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Only the OK and Cancel buttons use this listener; any source other than OK is treated as
		// Cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK)
			jBOK_actionPerformed();
		else
			jBCancel_actionPerformed();
	}

	/**
	 * Makes the step name read-only, so that the duplicate-name check in jBOK_actionPerformed runs
	 * against the name it was opened with.
	 */
	public void disableName() {
		tfName.setEditable(false);
	}
}
