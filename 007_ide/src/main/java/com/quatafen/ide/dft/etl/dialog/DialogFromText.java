/*
 * Edits one text-file source step of an ETL flow in a modal Swing dialog. setStep loads a FromText
 * into the widgets, and getStep builds a new FromText from whatever the widgets hold. The
 * dataFields table lists source columns with select, key and sorted flags. The exportFields table
 * lists exported columns with name, expression and a sort flag. Listeners keep the two tables in
 * step by field name: selecting adds a row, deselecting removes it, renaming renames it. Changing
 * the separator or the T/Q/O options re-reads the column names from the file and clears both
 * tables. Two buttons run the step's own expression against the file to show per-field statistics
 * or to check row order.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.DFT;
import com.quatafen.ide.dft.etl.meta.DataField;
import com.quatafen.ide.dft.etl.meta.ExportField;
import com.quatafen.ide.dft.etl.meta.FromText;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.DialogDataText;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataText;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.util.CellSetUtil;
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
import java.io.File;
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
 * Implements IStepEditor, so it is driven through setStep, getStep and getOption. setStep must run
 * before any action that reads es, such as the probes, the table picker and the name check in ok.
 */
public class DialogFromText extends JDialog implements  IStepEditor
{

	private static final long serialVersionUID = 1L;
	/**
	 * 用于中文提示Message
	 */
	static MessageManager dm = DftMessage.get();
	/**
	 * Stays CLOSED_OPTION when the window is closed from the title bar, because windowClose does
	 * not change it. Only ok and cancel set it.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	boolean isDefaultName = false;
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField(); // 名称

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JTabbedPane tabCenter = new JTabbedPane();

	JLabel labelID = new JLabel("序号列名称"); // 序号列
	JTextField tfID = new JTextField();
	JButton btnID = new JButton("增加");

	JLabel labelExportType = new JLabel("导出类型"); // 类型
	JRadioButton rbCtx = new JRadioButton("CTX");
	JRadioButton rbBtx = new JRadioButton("BTX");
	JLabel lbExportPath = new JLabel("导出目录");
	JComboBox<String> cbExportPath = new JComboBox<String>();
	JCheckBox cbPOption = new JCheckBox("按首字段分段");
	JCheckBox cbUseTextSort = new JCheckBox("使用原序");
	JCheckBox cbRemoveKey = new JCheckBox("不导出原主键");

	/**
	 * Column indexes of exportFields. COL_INDEX and COL_NAME are also used on dataFields, so both
	 * tables keep the field name in column 1 and can be matched by name.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	static int COL_EXP = 2;
	static int COL_SORT = 3;
	/**
	 * Export table rows are {index, name, expression, sort flag}. getStep saves the sort flag as
	 * the ExportField dimension flag. An expression of "#" marks the sequence column, "{name}"
	 * refers to a table picked in DialogSelectTable, and an empty or null expression exports the
	 * source field of that name.
	 */
	JTableEx exportFields = new JTableEx(
			dm.getMessage("dialogfromtext.exportfields")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void clicked(int xPos, int yPos, int row, int col, MouseEvent e) {
			// The "use original order" box is recomputed before validation. Unchecking needs no
			// further check.
			if (col == COL_SORT) {
				// 更新使用原序状态
				checkSortState();
				// 如果选择了按序，检验表达式是否有效
				boolean isChecked = (Boolean) exportFields.getValueAt(row,
						COL_SORT);
				if (!isChecked) {
					return;
				}

				// 只支持序号列和{表}形式的表达式
				String exp = (String) exportFields.getValueAt(row, COL_EXP);
				// Only a non-empty expression is checked. A plain field (empty expression), "#" or
				// "{T}" keeps the flag. An expression such as "x+1" triggers the message and the
				// flag is cleared again.
				if (StringUtils.isValidString(exp)) {
					if (exp.startsWith("#")) {
						return;
					} else if (exp.startsWith("{")) {
						return;
					} else {
						JOptionPane.showMessageDialog(this,
								dm.getMessage("dialogfromtext.forbiddensortexp"));
						exportFields.setValueAt(false, row, COL_SORT);
					}
				}
			}
		}

		// Only double-clicks on the expression cell are handled. They replace the expression with
		// a table reference chosen from the steps in es.
		public void doubleClicked(int xPos, int yPos, int row, int col,
				MouseEvent evt) {
			if (col != COL_EXP) {
				return;
			}
			String exp = (String) exportFields.getValueAt(row, COL_EXP);
			// A sequence column keeps its "#" expression.
			if ("#".equals(exp)) {
				// 序号列
				return;
			}
			DialogSelectTable dst = new DialogSelectTable(es,
					tfName.getText());
			dst.setVisible(true);
			if (dst.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			// For example, choosing table T gives the expression "{T}".
			String tableName = "{" + dst.getSelectedTable() + "}";

			// When the click came from the cell editor's text field, that field is updated too.
			// This way the editor and the model hold the same text when acceptText ends the edit.
			Object src = evt.getSource();
			if (src instanceof JTextField) {
				JTextField tf = (JTextField) src;
				tf.setText(tableName);
			}
			setValueAt(tableName, row, col);
			acceptText();
		}
	};
	JLabel labelExportField = new JLabel("导出字段"); // 导出字段
	JButton exportAdd;
	JButton exportDelete;
	JButton exportShiftUp;
	JButton exportShiftDown;
	JPanel panelExport = new JPanel(new GridBagLayout());

	JPanel panelText = new JPanel(new GridBagLayout());
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JLabel lbFilePath = new JLabel("文件目录");
	JComboBox<String> cbFilePath = new JComboBox<String>();
	JLabel labelFileName = new JLabel("文件名");
	JTextField tfFileName = new JTextField();
	JLabel labelSeperator = new JLabel("分隔符号");
	JComboBoxEx cbSeperator = DialogDataText.getSeperatorComboBox(false); // 分隔符号

	JLabel labelCharset = new JLabel("字符集"); // 字符集
	String strDefault = dm.getMessage("label.default");
	String charset[] = new String[] { strDefault, "UTF-8", "GBK", "iso-8859-1" };
	JComboBox<String> cbCharset = new JComboBox<String>(charset);

	JCheckBox cbT = new JCheckBox("第一行记录作为字段名"); // T
	JCheckBox cbQ = new JCheckBox("去掉引号"); // Q
	JCheckBox cbO = new JCheckBox("引号作为转义符"); // O
	JCheckBox cbK = new JCheckBox("保留数据项两端的空白"); // K

	JButton btFieldCalcInfo = new JButton("字段统计");
	JButton btCheckHasSort = new JButton("检查有序");

	/**
	 * Column indexes of dataFields, whose rows are {index, name, selected, key, sorted}.
	 */
	static int COL_SELECT = 2; // 选择
	static int COL_KEY = 3; // 主键
	static int COL_HASSORT = 4; // 是否有序

	JTableEx dataFields = new JTableEx(dm.getMessage("dialogfromtext.datafields")) {
		private static final long serialVersionUID = 1L;

		// The old name is read before the write so that a rename can be carried over to every
		// export row that still uses the old name. Writes to other columns only store the value.
		public void setValueAt(Object aValue, int row, int column) {
			String oldName = (String) getValueAt(row, COL_NAME);
			super.setValueAt(aValue, row, column);
			if (column == COL_NAME) {
				String newName = (String) aValue;
				renameExportField(oldName, newName);
			}
		}

		public void clicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (col == COL_SELECT) {
				fieldSelectChange(row);
			} else if (col == COL_KEY) { // 主键
				boolean isKey = (Boolean) dataFields.getValueAt(row, COL_KEY); // 主键
				if (isKey) {
					dataFields.setValueAt(true, row, COL_SELECT);// 选择
				}
				fieldSelectChange(row);
			} else if (col == COL_HASSORT) { // 是否有序
				boolean hasSort = (Boolean) dataFields.getValueAt(row, COL_HASSORT); // 是否有序
				if (hasSort) {
					// 联动导出字段
					String field = (String) dataFields.getValueAt(row, COL_NAME); // 字段
					for (int i = 0; i < exportFields.getRowCount(); i++) {
						String exportName = (String) exportFields.getValueAt(i, COL_NAME);
						if (field.equals(exportName)) {
							exportFields.setValueAt(true, i, COL_SORT);
							break;
						}
					}
				}
				checkSortState();
			}
		}

	};

	JButton selectAll; // 全选
	JButton selectNone; // 全不选

	/**
	 * Set by setStep. It provides the parent context for the probes and the step list for the name
	 * check and the table picker.
	 */
	EtlSteps es;
	/**
	 * Name the step had when loaded. It is passed to IdeUtil.checkDupName together with the edited
	 * name.
	 */
	String stepName;
	/**
	 * True only while setStep changes the separator combo. Setting a combo item fires its action
	 * listener, and resetFields would otherwise re-read the file and wipe both tables during
	 * loading.
	 */
	boolean isIniting = false;

	/**
	 * Layout is built before resetLangText relabels it. An exception is shown rather than thrown,
	 * so the dialog may open partly built.
	 */
	public DialogFromText() {
		super(GV.appFrame, "文本源", true);
		try {
			rqInit();
			resetLangText(); // 界面上字段的中文名称
			setSize(800, 640);
			GM.setDialogDefaultButton(this, jBOK, jBCancel); // 设置默认按钮
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Each row goes through fieldSelectChange. Select-all adds missing export rows and resets
	 * existing ones' sort flag to the key flag. Select-none removes every export row whose name
	 * matches a source field.
	 */
	private void selectAll(boolean select) {
		int size = dataFields.getRowCount();
		for (int r = 0; r < size; r++) {
			dataFields.setValueAt(select, r, COL_SELECT);// 选择
			fieldSelectChange(r);
		}
	}

	void shiftUp() {
		dataFields.shiftUp();
	}

	void shiftDown() {
		dataFields.shiftDown();
	}

	/**
	 * 检查使用原序的状态
	 */
	private void checkSortState() {
		boolean isSortIdentical = isSortIdendical();
		cbUseTextSort.setSelected(isSortIdentical);
	}

	/**
	 * 字段选择状态变化
	 * @param row int
	 */
	private void fieldSelectChange(int row) {
		// The match is by name, and only the first matching export row is touched.
		boolean isSelect = (Boolean) dataFields.getValueAt(row, COL_SELECT);
		boolean isKey = (Boolean) dataFields.getValueAt(row, COL_KEY);
		String field = (String) dataFields.getValueAt(row, COL_NAME); // 字段
		if (isSelect) {
			int exportsRows = exportFields.getRowCount();
			boolean exist = false;
			for (int r = 0; r < exportsRows; r++) {
				String exportName = (String) exportFields.getValueAt(r, COL_NAME);// 名称
				//如果已存在，按主键设置按序
				if (field.equals(exportName)) {
					// A field that is already exported gets its sort flag set equal to its key
					// flag. Selecting a key field therefore exports it as sorted, and a non-key
					// field loses any sort flag it had.
					exportFields.setValueAt(isKey, r, COL_SORT); // 按序
					exist = true;
					break;
				}
			}
			// 联动
			if (!exist) {
				// A new export row goes at the end, with a null expression, meaning the plain
				// source field.
				exportFields.addRow(new Object[] { 0, field, null, isKey });
			}
		} else {
			int exportsRows = exportFields.getRowCount();
			for (int r = 0; r < exportsRows; r++) {
				String exportName = (String) exportFields.getValueAt(r, COL_NAME);// 名称
				if (field.equals(exportName)) {
					// Deletion works through the selection, so the matching row becomes the
					// selected row before it is removed.
					exportFields.selectRow(r);
					exportFields.deleteSelectedRow();
					break;
				}
			}
		}

	}

	/**
	 * 重新命名导出字段
	 * @param oldName String
	 * @param newName String
	 */
	private void renameExportField(String oldName, String newName) {
		// Every export row carrying the old name is renamed, not just the first one.
		int rows = exportFields.getRowCount();
		for (int r = 0; r < rows; r++) {
			String tmp = (String) exportFields.getValueAt(r, COL_NAME);
			if (oldName.equals(tmp)) {
				exportFields.setValueAt(newName, r, COL_NAME);
			}
		}
	}
	
	/**
	 * 如果选择了第一行记录作为字段名,原字段不支持改名
	 */
	private void checkCBTState() {
		// Called after setStep and after each T/Q/O change.
		boolean allowEdit = !cbT.isSelected();
		dataFields.setColumnEditable(COL_NAME, allowEdit);
	}
	
	/**
	 * 存在序号列时才允许不导出原主键
	 */
	private void checkNotExportKey() {
		// Scans every export row for a "#" expression, not just row 0. It is called again after
		// the sequence column is added or deleted.
		int rows = exportFields.getRowCount();
		boolean existID = false;
		for (int r = 0; r < rows; r++) {
			String exp = (String) exportFields.getValueAt(r, COL_EXP);// 表达式
			if ("#".equals(exp)) {
				existID = true;
				break;
			}
		}
		cbRemoveKey.setEnabled(existID);
		if (!existID) {
			// The box is also unchecked when disabled, so getStep never saves "remove key" without
			// a sequence column.
			cbRemoveKey.setSelected(false);
		}
	}

	/**
	 * 原字段的有序字段和导出字段的按序字段是否一致
	 * @return
	 */
	public boolean isSortIdendical() {
		// Compares two ordered name lists. One holds the selected source fields marked sorted, in
		// table order. The other holds the export rows flagged sorted, skipping "#". With sorted
		// sources [a,b], export rows a, id(#), b give [a,b] and return true. Export order b, a
		// returns false. Two empty lists return true.
		ArrayList<String> txtSorts = new ArrayList<String>();
		ArrayList<String> exportSorts = new ArrayList<String>();
		for (int r = 0; r < dataFields.getRowCount(); r++) {
			boolean isSelect = (Boolean) dataFields.getValueAt(r, COL_SELECT); // 选择
			if (isSelect) {
				boolean hasSort = (Boolean) dataFields.getValueAt(r, COL_HASSORT);
				if (hasSort) {
					String field = (String) dataFields.getValueAt(r, COL_NAME); // 字段
					txtSorts.add(field);
				}
			}
		}
		for (int r = 0; r < exportFields.getRowCount(); r++) {
			boolean isSort = (Boolean) exportFields.getValueAt(r, COL_SORT); // 按序
			if (isSort) {
				String exp = (String) exportFields.getValueAt(r, COL_EXP);
				// The sequence column has no source field, so it is left out of the comparison.
				if(!"#".equals(exp)) {
					String field = (String) exportFields.getValueAt(r, COL_NAME); // 字段
					exportSorts.add(field);
				}
			}
		}
		if (txtSorts.size() != exportSorts.size()) {
			return false;
		}
		for (int i = 0; i < txtSorts.size(); i++) {
			String txt = txtSorts.get(i);
			String export = exportSorts.get(i);
			if (!txt.equals(export)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Works on the selected source row only. Nothing happens when no row is selected.
	 */
	private void calcFieldInformation() {
		int row = dataFields.getSelectedRow();
		if (row < 0) {
			return;
		}
		String keyField = (String) dataFields.getValueAt(row, COL_NAME); // 字段
		String countField = keyField;
		// Without a header the field is read by position. Row 2 (0-based) is read as "#3", and
		// because the loaded data then has that single column it is counted as "#1".
		if (!cbT.isSelected()) {
			// 生成字段名#i
			keyField = "#" + (row + 1);
			countField = "#" + 1; // 结果中只有这一列
		}
		// With a header, an empty field name is refused.
		if (!StringUtils.isValidString(keyField)) {
			JOptionPane.showMessageDialog(this,
					dm.getMessage("dialogfromtext.invalidfield"));
			return;
		}
		// The step is built from the current widgets, so unsaved edits are probed as they stand.
		FromText ft = (FromText) getStep();

		StringBuffer str = new StringBuffer();
		str.append(ft.createSPLExp(true, keyField)); // 取字段数据
		// For a field amt this appends ".total(min(amt),max(amt),icount(amt),count(amt))". The
		// result is a four-item sequence read with 1-based get.
		String countExp = "min(" + countField + "),max(" + countField
				+ "),icount(" + countField + "),count(" + countField + ")";
		str.append(".total(" + countExp + ")");
		Context ctx = es.getParentContext();
		Sequence result = (Sequence) Step.calculate(str.toString(), ctx);
		
		String msg = dm.getMessage("dialogfromtext.fieldresult", keyField,
				result.get(1), result.get(2), result.get(3), result.get(4));
		DialogInputText dit = new DialogInputText(GV.appFrame, false);
		dit.setText(msg);
		dit.setTitle(dm.getMessage("dialogfromtext.resulttitle"));
		dit.setVisible(true);
	}

	/**
	 * Reads every column marked sorted and reports whether the file's rows are in ascending order
	 * on them, taken together.
	 */
	private void checkHasSort() {
		int rows = dataFields.getRowCount();
		if(rows<1){
			return;
		}
		// sortFields names the columns to read. countFields names the same columns as they appear
		// in the loaded data.
		String sortFields = "";
		String countFields = ""; // COLS的取值
		int c = 0; //字段序号
		for (int r = 0; r < rows; r++) {
			boolean hasSort = (Boolean) dataFields.getValueAt(r, COL_HASSORT);
			String field = (String) dataFields.getValueAt(r, COL_NAME);
			String countField = field; //参与比较的字段名
			if (hasSort) {
				// Without a header, positions in the file and in the loaded data differ. If rows 0
				// and 2 are marked sorted, sortFields is "#1,#3" and countFields is "#1,#2". With
				// a header both hold the real names, for example "a,c".
				if (!cbT.isSelected()) {
					//如果第一条记录不是字段名，就要生成字段名 #1 #2
					field = "#" + (r + 1); // 生成字段名
					c++; //字段序号加1
					countField = "#" + (c); // 结果中的列序号
				}
				if (sortFields.length() > 0) {
					sortFields += ",";
					countFields += ",";
				}
				sortFields += field;
				countFields += countField;
			}
		}
		if (!StringUtils.isValidString(sortFields)) {
			JOptionPane.showMessageDialog(this,
					dm.getMessage("dialogfromtext.nosortfield"));
			return;
		}

		// A small cell program is built. A1 reads the sorted columns, B1 holds the column list as
		// a string, A2 and B2 initialise the result r and the previous value o, A3 to C4 scan the
		// data, and A5 returns r.
		PgmCellSet pcs = new PgmCellSet(5, 3); // 5行3列
		FromText ft = (FromText) getStep();

		INormalCell nc = pcs.getCell(1, 1);
		String exp = ft.createSPLExp(true, sortFields); // 取字段数据
		nc.setExpString("=" + exp);

		nc = pcs.getCell(1, 2);
		// COLS is stored quoted so that B3 can splice it in with the ${COLS} macro as a list of
		// field expressions.
		nc.setExpString("=COLS="+Escape.addEscAndQuote(countFields));//COLS为参与比较的字段

		nc = pcs.getCell(2, 1);
		nc.setExpString("=r=-1");

		nc = pcs.getCell(2, 2);
		nc.setExpString("=o=null");

		// Loops over the data read by A1 in batches of 9999 records. r and o live at program
		// level, so the comparison carries across batch boundaries.
		nc = pcs.getCell(3, 1);
		nc.setExpString("for A1,9999");

		// For each record, v holds the compared values. cmp(o,v) against the previous record is
		// folded into r by max; the first record has o null and contributes -1. pselect stops at
		// the first record where r>0. Values 1,2,3 end with -1, values 1,2,2 end with 0, and
		// values 1,3,2 end with 1.
		nc = pcs.getCell(3, 2);
		exp = "=A3.pselect( (\r\n" + 
			"	v=[${COLS}],\r\n" + 
			"	r=max( if( o, cmp( o, v ), -1 ), r ),\r\n" + 
			"	o=v,\r\n" + 
			"	r>0\r\n" + 
			") )";
		nc.setExpString(exp);

		// Once a descending step is found, the outer loop stops reading further batches.
		nc = pcs.getCell(4, 2);
		nc.setExpString("if r>0");

		nc = pcs.getCell(4, 3);
		nc.setExpString("break");

		nc = pcs.getCell(5, 1);
		nc.setExpString("return r");

		Context ctx = es.getParentContext();
		pcs.setContext(ctx);
		pcs.calculateResult();
		// 取返回结果
		int r = ((Integer) pcs.nextResult()).intValue();

		String result;
		// -1表示有序
		if (r == -1) {
			result = dm.getMessage("dialogfromtext.ordered");
		} else if (r == 0) {
			result = dm.getMessage("dialogfromtext.ordered0");
		} else {
			result = dm.getMessage("dialogfromtext.ordered1");
		}

		String msg = dm.getMessage("dialogfromtext.sortresult", sortFields,
				result);

		// In debug mode the generated cell set is written to a file for inspection.
		if (DFT.isDebug()) {
			String sfile = "d:/debug.splx";
			try {
				CellSetUtil.writePgmCellSet(sfile, pcs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DialogInputText dit = new DialogInputText(GV.appFrame, false);
		dit.setText(msg);
		dit.setTitle(dm.getMessage("dialogfromtext.checksortresult"));
		dit.setVisible(true);
	}

	/**
	 * Builds the whole layout and wires every button and option to one listener that dispatches on
	 * the event source. Any exception from a handler is shown rather than propagated.
	 */
	void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);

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
					} else if (b == btCheckHasSort) {
						checkHasSort();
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
					} else if (b == cbSeperator) {
						resetFields();
					} else if (b == cbT || b==cbQ || b==cbO) {
						resetFields();
						checkCBTState();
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
		btCheckHasSort.addActionListener(al);

		// Closing from the title bar goes through windowClose, which leaves m_option at
		// CLOSED_OPTION.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));

		panelText.add(lbFilePath, GM.getGBC(1, 1));
		panelText.add(cbFilePath, GM.getGBC(1, 2, true));
		panelText.add(labelFileName, GM.getGBC(1, 3));
		panelText.add(tfFileName, GM.getGBC(1, 4, true));

		panelText.add(labelCharset, GM.getGBC(2, 1));
		panelText.add(cbCharset, GM.getGBC(2, 2, true));

		panelText.add(labelSeperator, GM.getGBC(2, 3));
		panelText.add(cbSeperator, GM.getGBC(2, 4, true));

		String msg = dm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = dm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);

		msg = dm.getMessage("button.shiftup");
		msg = dm.getMessage("button.shiftdown");

		// 原字段
		JPanel panelFields = new JPanel(new BorderLayout());
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(btFieldCalcInfo, GM.getGBC(1, 1,false,false));
		tmp.add(btCheckHasSort, GM.getGBC(1, 2,false,false));
		tmp.add(new JLabel(), GM.getGBC(1, 3, true, false)); // 空列
		tmp.add(selectAll, GM.getGBC(1, 4,false,false,3,3));
		tmp.add(selectNone, GM.getGBC(1, 5,false,false,3,3));
		panelFields.add(tmp, BorderLayout.NORTH);
		panelFields.add(new JScrollPane(dataFields), BorderLayout.CENTER);
		GridBagConstraints gbc = GM.getGBC(3, 1, true, true);
		gbc.gridwidth = 4;
		panelText.add(panelFields, gbc);

		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbT, GM.getGBC(1, 1, true));
		tmp.add(cbQ, GM.getGBC(1, 2, true));
		tmp.add(cbO, GM.getGBC(2, 1, true));
		tmp.add(cbK, GM.getGBC(2, 2, true));
		gbc = GM.getGBC(4, 1, true);
		gbc.gridwidth = 4;
		panelText.add(tmp, gbc);

		// The select, key and sorted columns are check boxes. Their Boolean values are cast
		// directly throughout this class.
		dataFields.setIndexCol(COL_INDEX);
		dataFields.setColumnCheckBox(COL_SELECT);
		dataFields.setColumnCheckBox(COL_KEY);
		dataFields.setColumnCheckBox(COL_HASSORT);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		// Export information
		panelExport.add(labelID, GM.getGBC(1, 1));
		tmp = new JPanel(new GridBagLayout());
		btnID.addActionListener(al);
		tmp.add(tfID, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnID, GM.getGBC(1, 2, false, false, 2, 0));
		gbc = GM.getGBC(1, 2, true);
		panelExport.add(tmp, gbc);

		rbCtx.addActionListener(al);
		rbBtx.addActionListener(al);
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
		tmp.setBorder(BorderFactory.createEtchedBorder()); // 设置边框
		panelExport.add(labelExportType, GM.getGBC(1, 3));
		panelExport.add(tmp, GM.getGBC(1, 4, true));

		panelExport.add(lbExportPath, GM.getGBC(2, 1));
		panelExport.add(cbExportPath, GM.getGBC(2, 2, true));

		msg = dm.getMessage("button.add");
		exportAdd = IdeUtil.createButton("add", msg, al);
		msg = dm.getMessage("button.delete");
		exportDelete = IdeUtil.createButton("delete", msg, al);
		msg = dm.getMessage("button.shiftup");
		exportShiftUp = IdeUtil.createButton("Up", msg, al);
		msg = dm.getMessage("button.shiftdown");
		exportShiftDown = IdeUtil.createButton("Down", msg, al);
		tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false)); // 空列
		tmp.add(exportAdd, GM.getGBC(1, 2, false, false,3,3));
		tmp.add(exportDelete, GM.getGBC(1, 3,false, false,3,3));
		tmp.add(exportShiftUp, GM.getGBC(1, 4,false, false,3,3));
		tmp.add(exportShiftDown, GM.getGBC(1, 5,false, false,3,3));

		panelExport.add(labelExportField, GM.getGBC(3, 1));
		gbc = GM.getGBC(3, 2, true);
		gbc.gridwidth = 3;
		panelExport.add(tmp, gbc);

		exportFields.setIndexCol(COL_INDEX);
		exportFields.setColumnFixedWidth(COL_NAME, 200);
		exportFields.setColumnCheckBox(COL_SORT);
		exportFields.setColumnFixedWidth(COL_SORT, 60);
		exportFields.setToolTipText(dm.getMessage("dialogfromtext.exportfieldtip"));
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 4;
		panelExport.add(new JScrollPane(exportFields), gbc);

		tmp= new JPanel(new GridBagLayout());
		tmp.add(cbPOption, GM.getGBC(1, 1, true));
		tmp.add(cbUseTextSort, GM.getGBC(1, 2, true));
		tmp.add(cbRemoveKey, GM.getGBC(2, 1, true));
		gbc = GM.getGBC(5, 1, true);
		gbc.gridwidth = 4;
		panelExport.add(tmp, gbc); 

		tabCenter.add(dm.getMessage("dialogfromtext.title"), panelText);
		tabCenter.add(dm.getMessage("dialogfromtext.export"), panelExport);
		gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(tabCenter, gbc);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);

		this.setResizable(true);

		// Both directory combos list the same path names from DFT.listPaths. setSelectedIndex(0)
		// below needs at least one entry; on an empty list JComboBox throws, and the constructor
		// shows the exception.
		ArrayList<Property> paths = DFT.listPaths();
		for (Property ef : paths) {
			cbExportPath.addItem(ef.getName());
			cbFilePath.addItem(ef.getName());
		}

		// These listeners are added only after setup, so building the combos does not trigger a
		// reload.
		cbSeperator.addActionListener(al);
		cbT.addActionListener(al);
		cbQ.addActionListener(al);
		cbO.addActionListener(al);

		cbExportPath.setSelectedIndex(0);
		cbFilePath.setSelectedIndex(0);
		// The original-order box is display only. checkSortState sets it from the two tables.
		cbUseTextSort.setEnabled(false);
		// The file name cannot be typed here; it comes from the loaded step.
		tfFileName.setEditable(false);
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * Checks run in order: step name uniqueness, then dimension placement for CTX, then export
	 * names. The first failure stays in the dialog with m_option unchanged.
	 */
	void ok() {
		// 校验名称
		if (!IdeUtil.checkDupName(es, stepName, tfName.getText())) {
			return;
		}

		//导出CTX时维字段必须在前面
		boolean isCtx=rbCtx.isSelected();
		if(isCtx) {
			boolean isDimensionsAhead=true;
			int rows=exportFields.getRowCount();
			int firstDim=0;
			int lastDim=0;
			for (int r = 0; r < rows; r++) {
				boolean isDim=(Boolean) exportFields.getValueAt(r, COL_SORT);
				if(isDim) {
					firstDim=r;
					break;
				}
			}
			for (int r = rows-1; r >=0 ; r--) {
				boolean isDim=(Boolean) exportFields.getValueAt(r, COL_SORT);
				if(isDim) {
					lastDim=r;
					break;
				}
			}
			if(firstDim==0) {
				for (int r = 0; r < lastDim; r++) {
					boolean isDim=(Boolean) exportFields.getValueAt(r, COL_SORT);
					if(!isDim) {
						isDimensionsAhead = false;
						break;
					}
				}
			}else {
				isDimensionsAhead = false;
			}
			
			if(!isDimensionsAhead) {
				JOptionPane.showMessageDialog(this,
						dm.getMessage("dialogfromtext.dimensionahead"));
				// Switches to the export tab so the offending table is visible.
				tabCenter.setSelectedIndex(1);
				return;
			}

		}
		
		String colName = exportFields.getColumnName(COL_NAME);
		// Export name checks are delegated to JTableEx.verifyColumnData using the column's header
		// as its label.
		if (!exportFields.verifyColumnData(COL_NAME, colName, true, this)) {
			// 导出字段名称无效
			tabCenter.setSelectedIndex(1);
			return;
		}

		// The window size is stored before dispose, as in cancel and windowClose.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void cancel() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Replaces both tables with the column names currently read from the file. This discards
	 * export expressions, sort flags and any sequence column. If reading fails, both tables stay
	 * empty and the exception is shown.
	 */
	private void resetFields() {
		if(isIniting) {
			return;
		}
		String fileName = tfFileName.getText();
		String tmp = (String) cbSeperator.x_getSelectedItem();
		// The separator is the first character of the selected code item.
		char seperator = tmp.charAt(0);
		dataFields.removeAllRows();
		exportFields.removeAllRows();
		try {
			String filePath = (String) cbFilePath.getSelectedItem();
			// The file is resolved inside the directory that the selected path name maps to.
			String parent = DFT.getPathNameDirectory(filePath);
			String absoluteFilePath = new File(parent, fileName).getAbsolutePath();
			// The current option string is passed so that T decides whether names come from the
			// header line or are generated.
			List<String> fields = DataText.listColNames(absoluteFilePath, seperator, getStepOption());
			
			for (String field : fields) {
				boolean isSelect = true;
				boolean isKey = false;
				boolean isSort = false;
				// Each column starts selected, non-key and unsorted, with a matching plain export
				// row.
				dataFields.addRow(new Object[] { 0, field, isSelect, isKey, isSort });
				// 更改导出字段
				exportFields.addRow(new Object[] { 0, field, null, false });
			}
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * Option letters are appended in a fixed t, q, o, k order. T and K checked give "tk", and none
	 * checked gives "". setStep reads them back with indexOf.
	 */
	private String getStepOption() {
		StringBuffer opt = new StringBuffer();
		if (cbT.isSelected()) {
			opt.append('t');
		}
		if (cbQ.isSelected()) {
			opt.append('q');
		}
		if (cbO.isSelected()) {
			opt.append('o');
		}
		if (cbK.isSelected()) {
			opt.append('k');
		}
		return opt.toString();
	}

	/**
	 * Restores every widget from the saved step without reading the file. Check box setSelected
	 * does not fire action events, so only the separator change needs the isIniting guard.
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es=es;
		FromText ft = (FromText) step;
		this.stepName=ft.getName();
		tfName.setText(ft.getName());
		char s = ft.getSeperator();
		isIniting = true;
		cbSeperator.x_setSelectedCodeItem(new String( new char[] {s}));
		isIniting = false;
		tfFileName.setText(ft.getFileName());// 设置文件名
		String charset = ft.getCharset();

		// 初始字符集
		if (charset != null) {
			cbCharset.setSelectedItem(charset);
		} else {
			cbCharset.setSelectedItem(strDefault);
		}

		String opt = ft.getOption();
		// With an empty saved option the four boxes keep their current state.
		if (StringUtils.isValidString(opt)) {
			cbT.setSelected(opt.indexOf('t') > -1);
			cbQ.setSelected(opt.indexOf('q') > -1);
			cbO.setSelected(opt.indexOf('o') > -1);
			cbK.setSelected(opt.indexOf('k') > -1);
		}
		cbUseTextSort.setSelected(ft.isSortTable()); //是否使用原序
		cbRemoveKey.setSelected(ft.isRemoveKey());

		//初始化数据
		String[] fields = ft.listAllFields();

		// Source rows come from the saved field list, with the saved select, key and sorted flags.
		for (String field : fields) {
			boolean isSelect = ft.isSelect(field);
			boolean isKey = ft.isKey(field);

			boolean isSort = ft.isSort(field);
			dataFields.addRow(new Object[] { 0, field, isSelect, isKey, isSort });
		}

		// 导出类型
		int type = ft.getExportType();
		// Type 3 means CTX and anything else BTX, matching the 3/2 written by getStep. BTX also
		// disables the p option.
		boolean isCtx = type == 3; // 判别是导出为CTX还是BTX
		if (isCtx) {
			rbCtx.setSelected(true);
		} else {
			rbBtx.setSelected(true);
			cbPOption.setEnabled(false);
		}
		
		String dir = ft.getFilePath();
		if (StringUtils.isValidString(dir)) {
			cbFilePath.setSelectedItem(dir);
		}
		dir = ft.getExportPath();
		if (StringUtils.isValidString(dir)) {
			cbExportPath.setSelectedItem(dir);
		}

		String option =ft.getExportOption();
		cbPOption.setSelected(option!=null&&option.indexOf("p")>=0);

		ArrayList<ExportField> listExportFields = ft.getExportFields();

		// 增加导出表达式
		if (listExportFields == null) {
			for (String field : fields) {
				exportFields.addRow(new Object[] { 0, field, null, false });
			}
		} else {
			for (ExportField ef : listExportFields) {
				// A "#" row is taken as the sequence column only when it is the first export row.
				// Its name goes into the ID box.
				if (exportFields.getRowCount() == 0
						&& "#".equals(ef.getExp())) {
					tfID.setText(ef.getName()); //是序号列
				}
				exportFields.addRow(new Object[] { 0, ef.getName(),
						ef.getExp(), ef.isDimension() });
			}
		}
		// Run after both tables are filled, since both checks read table contents.
		checkNotExportKey();
		checkCBTState();
	}

	/**
	 * Returns a new FromText on every call. The probes use it to work on unsaved edits.
	 */
	public Step getStep() {
		FromText ft = new FromText();
		ft.setName(tfName.getText());
		ft.setFilePath((String) cbFilePath.getSelectedItem());
		ft.setFileName(tfFileName.getText());

		String tmp = (String) cbSeperator.x_getSelectedItem();
		ft.setSeperator(tmp.charAt(0));

		String charset = (String) cbCharset.getSelectedItem();
		// The identity check works because the combo holds the same String instance as strDefault,
		// taken from the charset array. The default entry is saved as a null charset, which
		// setStep maps back to it.
		if (charset == strDefault) {
			ft.setCharset(null);
		} else {
			ft.setCharset(charset);
		}
		String opt = getStepOption();
		ft.setOption(opt);
		ft.setSortTable(cbUseTextSort.isSelected());
		ft.setRemoveKey(cbRemoveKey.isSelected());
		
		
		// Names of every source row are collected, selected or not. They are saved only when there
		// is no header line, since only then are the names the user's own.
		ArrayList<String> specifiedNames = new ArrayList<String>(); //原始数据
		ArrayList<DataField> selects = new ArrayList<DataField>();
		ArrayList<String> sorts=new ArrayList<String>();
		int c = dataFields.getRowCount();
		for (int r = 0; r < c; r++) {
			String name = (String) dataFields.getValueAt(r, COL_NAME); //原始字段名
			specifiedNames.add(name);
			boolean isSelect = (Boolean) dataFields.getValueAt(r, COL_SELECT);
			if (isSelect) {
				boolean isKey = (Boolean) dataFields.getValueAt(r, COL_KEY);
				DataField tf = new DataField(name, isKey);
				selects.add(tf);

				boolean isSort = (Boolean) dataFields.getValueAt(r, COL_HASSORT);
				// Only selected fields can be listed as sorted.
				if(isSort) {
					sorts.add(name);
				}
			}
		}
		ft.setDataFields(selects);
		ft.setSorts(sorts);

		//原始字段名
		if(!cbT.isSelected()) {
			ft.setSpecifiedNames(specifiedNames);
		}
		
		// 导出文件
		int		type = 3; // 默认是CTX
		if (rbBtx.isSelected()) {
			type = 2;
		}
		ft.setExportType(type);
		ft.setExportPath((String) cbExportPath.getSelectedItem());
		String option="";
		if(cbPOption.isSelected()) {
			option="p";
		}
		ft.setExportOption(option);
		
		ArrayList<ExportField> listExportFields = new ArrayList<ExportField>();
		c = exportFields.getRowCount();
		for (int r=0 ; r<c; r++) {
			String name = (String) exportFields.getValueAt(r, COL_NAME);
			String exp = (String) exportFields.getValueAt(r, COL_EXP);
			boolean isDim = (Boolean) exportFields.getValueAt(r, COL_SORT);
			listExportFields.add(new ExportField(name, exp, isDim));
		}
		// An empty export table is saved as null. setStep turns null back into one export row per
		// field.
		if (listExportFields.isEmpty()) {
			listExportFields = null;
		}
		ft.setExportFields(listExportFields);
		ft.setResultType(Step.TYPE_TABLE);
		return ft;
	}

	/**
	 * Replaces the placeholder texts given at construction with texts from the message resources.
	 */
	void resetLangText() {	//设置界面文字
		setTitle(dm.getMessage("dialogfromtext.title"));
		jBOK.setText(dm.getMessage("button.ok"));
		jBCancel.setText(dm.getMessage("button.cancel"));
		labelName.setText(dm.getMessage("label.name"));
		labelFileName.setText(dm.getMessage("label.filename"));
		labelSeperator.setText(dm.getMessage("label.seperator"));
		labelCharset.setText(dm.getMessage("label.charset"));
		labelID.setText(dm.getMessage("label.idname"));
		btnID.setText(dm.getMessage("button.add"));
		labelExportType.setText(dm.getMessage("dialogfromtext.exporttype"));
		lbExportPath.setText(dm.getMessage("dialogfromtext.exportpath"));
		labelExportField.setText(dm.getMessage("dialogfromtext.exportfield"));
		cbPOption.setText(dm.getMessage("dialogfromtext.optionp"));
		cbUseTextSort.setText(dm.getMessage("dialogfromtext.textsort"));
		cbRemoveKey.setText(dm.getMessage("dialogfromtext.removekey"));
		lbFilePath.setText(dm.getMessage("dialogfromtext.filepath"));

		btFieldCalcInfo.setText(dm.getMessage("dialogfromtext.fieldinfo"));
		btCheckHasSort.setText(dm.getMessage("dialogfromtext.checksort"));

		cbT.setText(dm.getMessage("Text.OptionT"));
		cbQ.setText(dm.getMessage("Text.OptionQ"));
		cbO.setText(dm.getMessage("Text.OptionO"));
		cbK.setText(dm.getMessage("Text.OptionK"));
	}

	/**
	 * Left empty, like the next two methods. The name and columns come from setStep alone.
	 */
	public void setDefaultName() {
	}

	@Override
	public void setDefaultColumn(String colName, HashMap<String,List<Object>> dataMap,ParamList params) {
	}

	@Override
	public void disableName() {
		
	}

	/**
	 * The sequence column always sits in row 0 with expression "#" and the sorted flag set; an
	 * existing one is renamed rather than duplicated. An empty table gets a new sequence column.
	 */
	void exportAddID() {
		String IDName = tfID.getText();
		String row0Exp = exportFields.getRowCount() > 0 ? (String) exportFields.getValueAt(0, COL_EXP) : null;
		// A blank ID name leaves the table unchanged and only refreshes the remove-key box.
		if (StringUtils.isValidString(IDName)) {
			//如果第一行是序号列，名字改成IDName;
			if("#".equals(row0Exp)) {
				exportFields.setValueAt(IDName, 0, COL_NAME);
			}else {
				//不是序号列，添加
				exportFields.insertRow(0, new Object[] {0, IDName,"#",true},true);
			}
		}
		checkNotExportKey();
	}
	
	/**
	 * Appends a blank, unsorted row for the user to fill in.
	 */
	void exportAdd() {
		exportFields.addRow(new Object[] { 0, "", "",false});
	}

	void exportDelete() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// Row 0 holds the sequence column when an ID name is set, so deleting row 0 also clears
		// the ID box.
		if (StringUtils.isValidString(IDName) && row == 0) {
			tfID.setText("");
		}
		exportFields.deleteSelectedRow();
		checkNotExportKey();
	}

	void exportShiftUp() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// With an ID name set, rows 0 and 1 cannot move up, keeping the sequence column at row 0.
		// A missing selection (-1) also returns here.
		if (StringUtils.isValidString(IDName) && row < 2) {
			return;
		}
		exportFields.shiftRowUp(row);
	}

	void exportShiftDown() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// With an ID name set, row 0 (the sequence column) cannot move down.
		if (StringUtils.isValidString(IDName) && row == 0) {
			return;
		}
		exportFields.shiftRowDown(row);

	}

}
