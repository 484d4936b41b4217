/*
 * Modal Swing dialog that edits an Export step in an ETL step list. setStep loads an existing step
 * into the form: the export type, the target file or database table, the chosen fields with
 * optional key flags, and the option letters. getStep builds a new Export from the current form.
 * The selected export type code drives most behaviour: enableFiles switches between file and table
 * controls and sets which option checkboxes can be used, setOptions rebuilds the option string
 * from the checkboxes, and changeFileExt rewrites the file extension and the key column header.
 * The OK handler validates the form before setting m_option, which getOption reports after the
 * dialog is disposed.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Export;
import com.quatafen.ide.dft.step.meta.Step;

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
 * 数据导出步骤对话框
 * 
 */
public class DialogExport extends JDialog implements ActionListener,
		IStepEditor {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every instance; supplies the localized labels, table header and validation
	 * messages.
	 */
	static MessageManager mm = DftMessage.get();
	/**
	 * When true, refresh() derives the step name from the chosen file name; set by setDefaultName
	 * and recomputed by the name field's key listener.
	 */
	boolean isDefaultName = false;

	/** -1: 未选择, 0: 确定, 2: 取消 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	/** 右侧面板 */
	JPanel panelRight = new JPanel();
	/**
	 * Both buttons register this dialog as their listener, so actionPerformed sends them to the OK
	 * or cancel handler.
	 */
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	/** 中间面板 */
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();

	/** 数据源步骤名称 */
	JLabel labelLast = new JLabel("源表");
	/**
	 * Read-only; refreshFields looks up the source step in es by this text to get the field list.
	 */
	JTextField tfLast = new JTextField();

	/** 导出类型 */
	JLabel labelExportType = new JLabel("导出类型");
	/**
	 * Holds Integer export type codes paired with display strings; x_getSelectedItem returns the
	 * code, which callers cast to Integer.
	 */
	JComboBoxEx cbExportType = new JComboBoxEx();

	/** 数据库 */
	JLabel labelDB = new JLabel("数据源");
	JComboBox<String> cbDB = new JComboBox<String>();

	/** 数据表 */
	JLabel labelTable = new JLabel("数据表");
	JComboBox<String> cbTable = new JComboBox<String>();

	/** 文件名称 */
	JLabel labelFileName = new JLabel("文件名");
	JTextField tfFileName = new JTextField();
	JButton btnFileName = new JButton("...");

	/** 导出选项 */
	JLabel labelOption = new JLabel("导出选项");
	/**
	 * Read-only mirror of the option letters; setOptions overwrites the initial "t" as soon as
	 * enableFiles runs in rqInit.
	 */
	JTextField tfOption = new JTextField("t");

	/** 导出字段 */
	JLabel labelFields = new JLabel("导出字段");
	JButton selectAll;
	JButton selectNone;

	/**
	 * Column indices of tableFields: row number, field name, export checkbox, key checkbox; rows
	 * are built in this order by refreshFields.
	 */
	static int COL_INDEX = 0;
	static int COL_FIELD = 1;
	static int COL_CHOICE = 2;
	static int COL_KEY = 3;
	JTableEx tableFields = new JTableEx(mm
			.getMessage("DialogExport.tableFields"));
	JScrollPane spFields = new JScrollPane(tableFields);
	/**
	 * Each checkbox maps to one option letter (t, a, z, w, q, o, p); setOptions and setStep
	 * translate between the letters and the checkboxes.
	 */
	JCheckBox cbT = new JCheckBox("首行是标题"); // header row
	JCheckBox cbA = new JCheckBox("追加写入"); // append
	JCheckBox cbZ = new JCheckBox("分段写入到二进制文件f中"); // segmented
	JCheckBox cbW = new JCheckBox("换行符使用windows风格"); // windows new line
	JCheckBox cbQ = new JCheckBox("导出的文本字段值和标题都带有引号"); // values and titles with quotation
	JCheckBox cbO = new JCheckBox("用引号作为转义符"); // quotation escape
	JCheckBox cbP = new JCheckBox("首字段为分段键"); // first field as segment key

	EtlSteps es;
	String stepName;
	/**
	 * True only while rqInit runs; refreshTables returns at once while it is set.
	 */
	private boolean isIniting = false;
	/**
	 * Table export (code 4) is offered only when this is true.
	 */
	private boolean hasTable = true;

	/** 构造函数 */
	public DialogExport() {
		super(GV.appFrame, "数据导出", true);
		try {
			// Must be computed before rqInit, which reads it to decide whether to add the table
			// export type.
			hasTable = GV.appFrame instanceof DFT;
			isIniting = true;
			rqInit();
			isIniting = false;
			// Called after isIniting is cleared so the table list for the initially selected data
			// source is actually queued for loading.
			refreshTables();
			resetLangText();

			setSize(600, 450);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 设置列名
	 * @param colName 列名
	 * @param dataMap 缓冲区数据
	 * @param params 表达式中的参数
	 */
	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	/**
	 * 获取对话框的选择项
	 */
	@Override
	public int getOption() {
		return m_option;
	}

	/**
	 * 设置默认名称
	 */
	@Override
	public void setDefaultName() {
		isDefaultName = true;
	}

	/**
	 * 根据导出文件名设置步骤名称
	 */
	private void refresh() {
		// Example: with isDefaultName true and file "/out/sales.csv", File.getName gives
		// "sales.csv" and the name field receives IdeUtil.getLegalName("Export_sales.csv").
		if (isDefaultName) {
			String fileName = tfFileName.getText();
			fileName = new File(fileName).getName();
			tfName.setText(IdeUtil.getLegalName("Export_" + fileName));
		}
	}

	/**
	 * 根据字段名，寻找在表格中的行号
	 * @param fieldName	字段名
	 * @return	行号
	 */
	private int locateSelectRow(String fieldName) {
		// Linear scan returning the first row whose field name matches, or -1; fieldName must be
		// non-null because equals is called on it.
		int rows = tableFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String field = (String) tableFields.getValueAt(r, COL_FIELD);
			if (fieldName.equals(field)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * 获取文件的后缀
	 * @param exportType 导出类型
	 * @return 文件后缀名，导出到数据表时为null
	 */
	private String getFileExt(int exportType) {
		// Code 4 (database table) and any unlisted code fall through to null, which callers treat
		// as "not a file target".
		String ext = null;
		switch (exportType) {
		case 2:
			ext = "btx";
			break;
		case 3:
			ext = "ctx";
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
	 * 设置文件选项的状态
	 */
	private void enableFiles() {
		// Example: code 6 gives "csv", so the file controls are enabled, the data source and table
		// controls are disabled, and the text options apply.
		int currentType = (Integer) cbExportType.x_getSelectedItem();
		String ext = getFileExt(currentType);
		boolean isFile = ext != null;

		labelFileName.setEnabled(isFile);
		tfFileName.setEnabled(isFile);
		btnFileName.setEnabled(isFile);

		labelDB.setEnabled(!isFile);
		cbDB.setEnabled(!isFile);
		labelTable.setEnabled(!isFile);
		cbTable.setEnabled(!isFile);

		if (currentType == 2) {
			enableBtx();
		} else if (currentType == 3) {
			enableCtx();
		} else if (currentType == 6 || currentType == 5) {
			enableText();
		} else if (currentType == 7) {
			enableExcel();
		} else {
			disableAll();
		}
	}

	/**
	 * Disabling also unchecks, so an option hidden for the current type cannot stay in the option
	 * string.
	 */
	void setEnabled(JCheckBox cb, boolean en) {
		cb.setEnabled(en);
		if (!en) {
			cb.setSelected(false);
		}
	}

	/**
	 * Used for table export; every box ends unchecked, so the option string becomes empty.
	 */
	void disableAll() {
		setEnabled(cbT, false);
		setEnabled(cbA, false);
		setEnabled(cbZ, false);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		setEnabled(cbP, false);
		// Each enable method ends with setOptions so tfOption reflects the checkboxes after the
		// unchecks above.
		setOptions();
	}

	/*
	 * From left to right, from top to bottom. Parameters for BTX, CTX: z, p
	 */

	void enableBtx() {
		setEnabled(cbT, false);
		setEnabled(cbA, false);
		setEnabled(cbZ, true);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		setEnabled(cbP, false);
		setOptions();
	}

	/**
	 * Composite ctx export allows only the p (first field as segment key) option.
	 */
	void enableCtx() {
		setEnabled(cbT, false);
		setEnabled(cbA, false);
		setEnabled(cbZ, false);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		setEnabled(cbP, true);
		setOptions();
	}

	/**
	 * 文本导出：
	 * t: 首行是字段标题
	 * a: 导出结果追加到文件末尾
	 * w: 按照windows风格来导出换行
	 * q: 导出的文本字段值和标题都带有引号
	 * o: 用引号作为转义符
	 */
	void enableText() {
		setEnabled(cbT, true);
		setEnabled(cbA, true);
		setEnabled(cbZ, false);
		setEnabled(cbW, true);
		setEnabled(cbQ, true);
		setEnabled(cbO, true);
		setEnabled(cbP, false);
		setOptions();
	}

	/**
	 * 导出为excel时：
	 * t: 首行是字段标题
	 * a: 导出结果追加到文件末尾
	 */
	void enableExcel() {
		setEnabled(cbT, true);
		setEnabled(cbA, true);
		setEnabled(cbZ, false);
		setEnabled(cbW, false);
		setEnabled(cbQ, false);
		setEnabled(cbO, false);
		setEnabled(cbP, false);
		setOptions();
	}

	/**
	 * 根据源表，刷新字段， 默认不选
	 */
	void refreshFields() {
		// Requires es to be set first, as setStep does. Rows are appended without clearing, with
		// both checkboxes unchecked.
		Step step = es.get(tfLast.getText());
		String[] fields = step.getFields();
		if (fields == null) {
			return;
		}
		for (int i = 0; i < fields.length; i++) {
			String fieldName = fields[i];
			tableFields.addRow(new Object[] { 0, fieldName, false, false });
		}
	}

	/**
	 * 设置步骤Step
	 * @param es 集合
	 * @param step 插入的步骤
	 */
	@Override
	public void setStep(EtlSteps es, Step step) {
		// Order matters: the type is selected and enableFiles runs before the field rows are built
		// and before the saved option letters are applied. As a result, enableFiles' unchecking
		// does not erase the stored options.
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);
		tfLast.setText(step.getLastName());
		Export e = (Export) step;

		cbExportType.x_setSelectedCodeItem(e.getExportType());
		enableFiles();
		refreshFields();

		tfFileName.setText(e.getFileName());
		cbDB.setSelectedItem(e.getDBName());
		cbTable.setSelectedItem(e.getTable());
		// Saved fields no longer present in the source step get row -1 and are skipped.
		ArrayList<String> fields = e.getExportFields();
		if (fields != null) {
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				String field = fields.get(i);
				int row = locateSelectRow(field);
				if (row > -1) {
					tableFields.setValueAt(true, row, COL_CHOICE);
					tableFields.setValueAt(e.isKey(field), row, COL_KEY);
				}
			}
		}
		// tfOption shows the stored string verbatim; the checkboxes are set only from letters
		// present in it, whether or not they are enabled for this type.
		String opt = e.getOption();
		tfOption.setText(opt);
		// With an empty option string, the checkboxes keep the states left by enableFiles.
		if (StringUtils.isValidString(opt)) {
			cbT.setSelected(opt.indexOf('t') > -1);
			cbA.setSelected(opt.indexOf('a') > -1);
			cbZ.setSelected(opt.indexOf('z') > -1);
			cbW.setSelected(opt.indexOf('w') > -1);
			cbQ.setSelected(opt.indexOf('q') > -1);
			cbO.setSelected(opt.indexOf('o') > -1);
			cbP.setSelected(opt.indexOf('p') > -1);
		}
		// Normalizes the loaded file name's extension to the type and sets the key column header.
		changeFileExt();
	}

	/**
	 * 获取步骤
	 * @return Step
	 */
	@Override
	public Step getStep() {
		tableFields.acceptText();
		// Builds a fresh Export; the step passed to setStep is not modified.
		Export e = new Export();
		e.setName(tfName.getText());
		e.setLastName(tfLast.getText());
		int type = (Integer) cbExportType.x_getSelectedItem();
		e.setExportType(type);
		e.setFileName(tfFileName.getText());
		// Only the table type (4) records a data source and table; the file name is stored for
		// every type.
		if (type != 4) {
			e.setFileName(tfFileName.getText());
		} else {
			e.setDBName((String) cbDB.getSelectedItem());
			e.setTable((String) cbTable.getSelectedItem());
		}
		int size = tableFields.getRowCount();
		// With no rows, export fields and keys are left unset on the Export.
		if (size > 0) {
			ArrayList<String> fields = new ArrayList<String>();
			ArrayList<String> keys = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				String field = (String) tableFields.getValueAt(i, COL_FIELD);
				boolean choice = (Boolean) tableFields
						.getValueAt(i, COL_CHOICE);
				// Keys are a subset of the chosen fields, in table order. Example: rows a (chosen,
				// key), b (chosen), c (key only) give fields [a, b] and keys [a].
				if (choice) { // 被选中的字段
					boolean key = (Boolean) tableFields
							.getValueAt(i, COL_KEY);
					fields.add(field);
					if (key) {
						keys.add(field); // 如果是分段、维表字段，则记录
					}
				}
			}
			e.setExportFields(fields);
			e.setExportKeys(keys);
		}
		e.setOption(tfOption.getText());
		e.setResultType(Step.TYPE_EMPTY);
		return e;
	}

	/**
	 * 根据选项生成option
	 */
	private void setOptions() {
		// Letters are always emitted in the fixed order t a z w q o p, regardless of click order;
		// for example, Q then T checked gives "tq".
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
		if (cbP.isSelected()) {
			sb.append("p");
		}
		tfOption.setText(sb.toString());
	}

	/** 设置全部勾选 */
	public void selectAllFields(boolean select) {
		selectAllFields(select, COL_CHOICE);
	}

	/**
	 * 全选、全不选 COL_CHOICE 或 COL_KEY
	 */
	public void selectAllFields(boolean select, int colIndex) {
		// Writes the flag into every row of the given column; also used by changeFileExt to clear
		// all key flags.
		int size = tableFields.getRowCount();
		for (int r = 0; r < size; r++) {
			tableFields.setValueAt(select, r, colIndex);
		}
	}

	/**
	 * dialog重新设置语言
	 */
	private void resetLangText() {
		// Runs after rqInit so these messages replace the hard-coded Chinese defaults; setStep
		// later replaces the title with the step description.
		setTitle(mm.getMessage("dstype.txt"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelExportType.setText(mm
				.getMessage("label.exportType"));
		labelDB.setText(mm.getMessage("label.DB"));
		labelTable.setText(mm.getMessage("label.table"));
		labelFileName.setText(mm
				.getMessage("label.filename"));
		labelOption.setText(mm.getMessage("label.option"));
		labelFields.setText(mm.getMessage("DialogExport.fields"));

		cbT.setText(mm.getMessage("DialogExport.optionT")); // header row
		cbA.setText(mm.getMessage("DialogExport.optionA")); // append
		cbZ.setText(mm.getMessage("DialogExport.optionZ")); // segmented
		cbW.setText(mm.getMessage("DialogExport.optionW")); // windows new line
		cbQ.setText(mm.getMessage("DialogExport.optionQ")); // values and titles with quotation
		cbO.setText(mm.getMessage("DialogExport.optionO")); // quotation escape
		cbP.setText(mm.getMessage("DialogExport.optionP")); // first field as segment key
	}

	/**
	 * 根据导出类型变更目标文件的扩展名
	 */
	private void changeFileExt() {
		// With an empty file name this returns early, so the key header and key clearing below are
		// also skipped.
		String exportFile = tfFileName.getText();
		if (!StringUtils.isValidString(exportFile)) {
			return;
		}
		int exportType = (Integer) cbExportType.x_getSelectedItem();
		int endIndex = exportFile.lastIndexOf('.');
		// 只截去文件名中的扩展名，不截目录名中的点
		int sepIndex = Math.max(exportFile.lastIndexOf('/'),
				exportFile.lastIndexOf('\\'));
		String prefix = exportFile;
		// endIndex > 0 keeps names that start with a dot. Example: "C:\out.v1\data" has its dot
		// before the last separator, so it becomes "C:\out.v1\data.csv"; "/tmp/a.txt" switched to
		// code 6 becomes "/tmp/a.csv".
		if (endIndex > 0 && endIndex > sepIndex) {
			prefix = exportFile.substring(0, endIndex);
		}
		String ext = getFileExt(exportType);
		if (ext != null) {
			tfFileName.setText(prefix + "." + ext);
		}
		String keyTitle = "";
		// Key flags mean dimension fields for ctx and keys for a table; for other types they are
		// cleared and the header is left blank.
		if (exportType == 3) {
			keyTitle = mm.getMessage("DialogExport.Dimension");
		} else if (exportType == 4) {
			keyTitle = mm.getMessage("DialogExport.Key");
		} else {
			selectAllFields(false, COL_KEY);
		}
		tableFields.getColumn(COL_KEY).setHeaderValue(keyTitle);
	}

	/**
	 * 设置界面组件的状态和布局
	 */
	private void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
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
		// Closing through the window frame keeps m_option at CLOSED_OPTION.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});
		// One listener serves the type combo, data source combo, file button, select buttons and
		// checkboxes; any source not matched is assumed to be an option checkbox.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == selectAll) {
					selectAllFields(true, COL_CHOICE);
				} else if (obj == selectNone) {
					selectAllFields(false, COL_CHOICE);
				} else if (obj == cbExportType) {
					// enableFiles runs first so changeFileExt sees the newly selected type.
					enableFiles();
					changeFileExt();
				} else if (obj == cbDB) {
					refreshTables();
				} else if (obj == btnFileName) {
					int outType = (Integer) cbExportType.x_getSelectedItem();
					String fileExt = getFileExt(outType);
					// For the table type the extension is null. refresh() runs even if no file was
					// chosen.
					File file = GM.dialogSelectFile(DialogExport.this,
							fileExt);
					if (file != null) {
						tfFileName.setText(file.getAbsolutePath());
					}
					refresh();
				} else { // checkbox
					setOptions();
				}
			}
		};
		// 导出类型代码：3-ctx, 2-btx, 5-txt, 6-csv, 7-xlsx, 4-数据表
		Vector<Integer> code = new Vector<Integer>();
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
		cbExportType.setSelectedIndex(0);

		// Sets the initial control and checkbox state for the default ctx type.
		enableFiles();

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);

		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		tfLast.setEditable(false);

		// Grid row counter; rows are name/source, file, export type, data source/table, field
		// buttons, field table, then options.
		int id = 2;
		panelCenter.add(labelFileName, GM.getGBC(id, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		btnFileName.addActionListener(al);
		tmp.add(tfFileName, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnFileName, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(id, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);

		id++;
		panelCenter.add(labelExportType, GM.getGBC(id, 1));
		panelCenter.add(cbExportType, GM.getGBC(id, 2, true));
		tfOption.setEditable(false);

		id++;
		panelCenter.add(labelDB, GM.getGBC(id, 1));
		panelCenter.add(cbDB, GM.getGBC(id, 2, true));
		panelCenter.add(labelTable, GM.getGBC(id, 3));
		panelCenter.add(cbTable, GM.getGBC(id, 4, true));

		id++;
		panelCenter.add(labelFields, GM.getGBC(id, 1));
		tmp = new JPanel(new GridBagLayout());
		String msg = mm.getMessage("label.selectall"); // 全选
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone"); // 全不选
		selectNone = IdeUtil.createButton("selectnone", msg, al);
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(selectAll, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 3, false, false, 3, 3));
		gbc = GM.getGBC(id, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tmp, gbc);
		id++;
		gbc = GM.getGBC(id, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(spFields, gbc);

		tableFields.setIndexCol(COL_INDEX);
		tableFields.setColumnEditable(COL_FIELD, false);
		tableFields.setColumnCheckBox(COL_CHOICE);
		tableFields.setColumnFixedWidth(COL_CHOICE, 60);
		tableFields.setColumnCheckBox(COL_KEY);
		// The key column is widened when the UI language is not Chinese.
		int w = 50;
		if (!GM.isChineseLanguage()) {
			w = 70;
		}
		tableFields.setColumnFixedWidth(COL_KEY, w);

		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbT, GM.getGBC(1, 1, true));
		tmp.add(cbA, GM.getGBC(1, 2, true));
		tmp.add(cbZ, GM.getGBC(2, 1, true));
		tmp.add(cbW, GM.getGBC(2, 2, true));
		tmp.add(cbQ, GM.getGBC(3, 1, true));
		tmp.add(cbO, GM.getGBC(3, 2, true));
		tmp.add(cbP, GM.getGBC(4, 1, true));
		gbc = GM.getGBC(++id, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		cbT.addActionListener(al);
		cbA.addActionListener(al);
		cbZ.addActionListener(al);
		cbW.addActionListener(al);
		cbQ.addActionListener(al);
		cbO.addActionListener(al);
		cbP.addActionListener(al);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, "Center");
		this.getContentPane().add(panelRight, "East");

		// Data source names are filled in before the listener is attached, so adding them does not
		// trigger refreshTables.
		Vector<String> dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++) {
			cbDB.addItem(dbNames.get(i));
		}
		cbDB.addActionListener(al);
		// Editable so a table name absent from the list can be typed.
		cbTable.setEditable(true);

		tfName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// Typing in the name field stops automatic naming unless the field is empty.
				isDefaultName = tfName.getText().isEmpty();
			}
		});
		setResizable(true);
	}

	/**
	 * “确定”按钮点击事件
	 */
	void jBOK_actionPerformed() {
		// When IdeUtil.checkDupName returns false, the dialog stays open.
		if (!IdeUtil.checkDupName(es, stepName, tfName.getText())) {
			return;
		}

		// At least one row must be checked in the export column.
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
			JOptionPane.showMessageDialog(this,
					mm.getMessage("DialogExport.emptyFields"));
			return;
		}
		int exportType = (Integer) cbExportType.x_getSelectedItem();
		if (exportType == 4) {
			// 检查表名非空
			String table = (String) cbTable.getSelectedItem();
			if (!StringUtils.isValidString(table)) {
				JOptionPane.showMessageDialog(this, mm.getMessage("DialogExport.emptytable"));
				return;
			}
		} else { // 检查文件名非空
			String exportFile = tfFileName.getText();
			if (!StringUtils.isValidString(exportFile)) {
				JOptionPane.showMessageDialog(this, mm.getMessage("DialogExport.emptyfile"));
				return;
			}
			// For ctx, chosen key rows must form a leading run in table order. prevIsKey starts
			// true so keys may begin at the first chosen row; after a non-key, any later key is
			// rejected. Example: key, key, plain passes; key, plain, key and plain, key fail.
			if (exportType == 3) {
				// 有分段维度键，必须要求分段维度字段是连续的
				boolean hasKey = false;
				for (int i = 0; i < rows; i++) {
					boolean b = (Boolean) tableFields
							.getValueAt(i, COL_CHOICE);
					if (b) {
						b = (Boolean) tableFields.getValueAt(i, COL_KEY);
						if (b) {
							hasKey = true;
							break;
						}
					}
				}
				if (hasKey) {
					boolean prevIsKey = true;
					for (int i = 0; i < rows; i++) {
						boolean b = (Boolean) tableFields.getValueAt(i,
								COL_CHOICE);
						if (b) {
							b = (Boolean) tableFields.getValueAt(i, COL_KEY);
							if (!prevIsKey && b) {
								JOptionPane.showMessageDialog(this,
										mm.getMessage("DialogExport.isNotContinusDim"));
								return;
							}
							prevIsKey = b;
						}
					}
				}
			}
			// The extension is normalized to the type before the dialog closes.
			changeFileExt();
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	/**
	 * 刷新数据表列表
	 */
	private void refreshTables() {
		if (isIniting) {
			return;
		}
		// The Thread is only used as a Runnable for invokeLater, so run executes on the event
		// dispatch thread, not in a new thread. It saves the typed table, reloads the list for the
		// selected data source and reselects that name. For a frame that is not DFT, the list is
		// cleared and left empty.
		Thread t = new Thread() {
			@Override
			public void run() {
				String db = (String) cbDB.getSelectedItem();
				String table = (String) cbTable.getSelectedItem();
				cbTable.removeAllItems();
				if (!(GV.appFrame instanceof DFT)) {
					return;
				}
				String[] tableNames = IdeUtil.listDBTables(db);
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
	 * “取消”按钮点击事件
	 */
	void jBCancel_actionPerformed() {
		// Unlike windowClose, this records CANCEL_OPTION explicitly.
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * 窗口关闭事件
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener; any source other than jBOK is handled as
		// cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * 禁用名称编辑
	 */
	@Override
	public void disableName() {
		// Makes the step name read-only; isDefaultName can still rename it through refresh().
		tfName.setEditable(false);
	}
}
