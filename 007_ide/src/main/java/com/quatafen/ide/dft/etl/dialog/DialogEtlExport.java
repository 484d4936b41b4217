/*
 * Provides a modal dialog that edits one export step of an ETL step chain, in the form of an
 * EtlExport. The caller first passes the chain and step to setStep, which fills the text fields,
 * the type and path combos and the field table, then shows the dialog. After it closes, the caller
 * checks getOption and calls getStep, which builds a new EtlExport from the widgets. When a
 * sequence-column name is set, a row whose expression is "#" sits in the first table row, and
 * addID, delete, shiftUp and shiftDown keep that row in place.
 */
package com.quatafen.ide.dft.etl.dialog;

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
import com.quatafen.ide.dft.etl.meta.EtlExport;
import com.quatafen.ide.dft.etl.meta.ExportField;
import com.quatafen.ide.dft.etl.resources.EtlMessage;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.util.Property;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

/**
 * Implements IStepEditor, so its set/get methods are the only link between the widgets and the
 * step model.
 */
public class DialogEtlExport extends JDialog implements IStepEditor {
	private static final long serialVersionUID = 1L;
	
	/**
	 * 语言资源管理器
	 */
	static MessageManager em = EtlMessage.get();
	static MessageManager mm = DftMessage.get();
	// 窗口选项
	private int m_option = JOptionPane.CLOSED_OPTION;

	// 字段
	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField(); // 名称

	JLabel labelTitle = new JLabel("标题");
	JTextField tfTitle = new JTextField(); // 标头(用于说明本步骤的功能)

	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField(); // 被处理的源表

	JLabel labelID = new JLabel("序号列名称");
	JTextField tfID = new JTextField(); // 序号列
	JButton btnID = new JButton("增加");

	JLabel labelExportType = new JLabel("导出类型");
	JComboBoxEx cbExportType = new JComboBoxEx(); // 导出类型

	JLabel labelExportPathName = new JLabel("导出目录");
	JComboBox<String> cbExportPathName = new JComboBox<String>(); // 目标路径
	JCheckBox cbPOption = new JCheckBox("按首字段分段");

	/**
	 * These indices must match the order of the column headers passed to the JTableEx constructor
	 * below.
	 */
	static int COL_INDEX = 0;
	static int COL_NAME = 1;
	static int COL_EXP = 2;
	static int COL_DIMENSION = 3;
	/**
	 * 导出字段表，双击表达式列可选择序号化表
	 */
	JTableEx exportFields = new JTableEx("序号,字段名,表达式/序号化表,维字段") {
		private static final long serialVersionUID = 1L;

		// Reacts only in the expression column: it opens a table picker on the current step chain
		// and, on OK, stores the chosen table wrapped in braces, so a pick of T1 becomes "{T1}".
		// An in-place editor text field that raised the event gets the same text. acceptText then
		// commits the cell edit.
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (col != COL_EXP) {
				return;
			}
			// es is null until setStep has run, so the picker relies on setStep being called
			// before the dialog is shown.
			DialogSelectTable dst = new DialogSelectTable(es, tfName.getText());
			dst.setVisible(true);
			if (dst.getOption() != JOptionPane.OK_OPTION)
				return;
			String tableName = new StringBuilder("{").append(dst.getSelectedTable()).append("}").toString();
			Object src = e.getSource();
			if (src instanceof JTextField) {
				JTextField tf = (JTextField) src;
				tf.setText(tableName);
			}
			super.setValueAt(tableName, row, col);
			acceptText();
		}
	};
	
	JButton add, delete, shiftUp, shiftDown;
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	EtlSteps es;

	public DialogEtlExport() {
		super(GV.appFrame, "导出", true);
		try {
			rqInit();
			// 语言切换
			resetLangText();
			setSize(800, 640);

			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * The partition checkbox can be used only while code 3, shown as "ctx", is selected; code 2
	 * ("btx") disables it.
	 */
	void exportTypeChanged() {
		int type = (Integer) cbExportType.x_getSelectedItem();
		boolean isCtx = type == 3;
		cbPOption.setEnabled(isCtx);
	}

	/**
	 * With a blank name this does nothing. If the first row already has expression "#", it is
	 * renamed. Otherwise a new first row is inserted with expression "#" and the dimension box
	 * checked, so pressing the button twice renames rather than duplicates.
	 */
	void addID() {
		String IDName = tfID.getText();
		String row0Exp = (String) exportFields.getValueAt(0, COL_EXP);
		if (StringUtils.isValidString(IDName)) {
			if ("#".equals(row0Exp)) {
				exportFields.setValueAt(IDName, 0, COL_NAME);
			} else {
				exportFields.insertRow(0, new Object[] {
						0, IDName,
						"#", true
				}, true);
			}
		}
	}

	void add() {
		exportFields.addRow(new Object[] {
				0, "", "", Boolean.valueOf(false)
		});
	}

	/**
	 * Removing the first row while a sequence name is set also clears that name, so the later row
	 * guards no longer protect a row that is gone.
	 */
	void delete() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// 删除序号时，清空序号名。
		if (StringUtils.isValidString(IDName) && row == 0) {
			tfID.setText("");
		}
		exportFields.deleteSelectedRow();
	}

	void shiftUp() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// With a sequence name set, rows 0 and 1 never move up, so row 1 cannot take the sequence
		// row's place. Without a name, any row may move.
		if (StringUtils.isValidString(IDName) && row < 2) {// 序号列固定在第一行，其他行不能上移至第一行
			return;
		}
		exportFields.shiftRowUp(row);
	}

	void shiftDown() {
		String IDName = tfID.getText();
		int row = exportFields.getSelectedRow();
		// Only row 0 is blocked here, and only while a sequence name is set. Row 1 and below may
		// still move down freely.
		if (StringUtils.isValidString(IDName) && row == 0) {// 序号列固定在第一行，不能下移
			return;
		}
		exportFields.shiftRowDown(row);
	}

	void rqInit() {
		getContentPane().setLayout(new BorderLayout());
		// One shared listener dispatches on the event source. Any exception from a handler is
		// shown to the user instead of escaping the event thread.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object b = e.getSource();
					if (b == add) {
						add();
					} else if (b == delete) {
						delete();
					} else if (b == shiftUp) {
						shiftUp();
					} else if (b == shiftDown) {
						shiftDown();
					} else if (b == jBOK) {
						ok();
					} else if (b == jBCancel) {
						cancel();
					} else if (b == btnID) {
						addID();
					} else if (b == cbExportType) {
						exportTypeChanged();
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}
		};
		
		// Parallel vectors: index 0 pairs code 3 with "ctx" and index 1 pairs code 2 with "btx".
		// getStep and setStep use the code, and the user sees the label.
		Vector<Integer> code = new Vector<Integer>();
		Vector<String> disp = new Vector<String>();
		
		code.add(3);
		code.add(2);
		
		disp.add("ctx");
		disp.add("btx");
		
		cbExportType.x_setData(code, disp);
		
		cbExportType.addActionListener(al);
		// This selection is made after the listener is registered, so the listener can see it.
		cbExportType.setSelectedIndex(0);

		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);

		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));

		panelCenter.add(labelTitle, GM.getGBC(1, 3));
		panelCenter.add(tfTitle, GM.getGBC(1, 4, true));

		panelCenter.add(labelLast, GM.getGBC(2, 1));
		panelCenter.add(tfLast, GM.getGBC(2, 2, true));
		tfLast.setEditable(false);

		panelCenter.add(labelID, GM.getGBC(2, 3));
		JPanel tmp = new JPanel(new GridBagLayout());
		btnID.addActionListener(al);
		tmp.add(tfID, GM.getGBC(1, 1, true, false, 0, 0));
		tmp.add(btnID, GM.getGBC(1, 2, false, false, 2, 0));
		GridBagConstraints gbc = GM.getGBC(2, 4, true);
		panelCenter.add(tmp, gbc);

		panelCenter.add(labelExportType, GM.getGBC(3, 1));
		panelCenter.add(cbExportType, GM.getGBC(3, 2, true));

		panelCenter.add(labelExportPathName, GM.getGBC(3, 3));
		panelCenter.add(cbExportPathName, GM.getGBC(3, 4, true));
		panelCenter.add(cbPOption, GM.getGBC(4, 2, true));
		
		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

		// 上方为按钮栏，下方为字段表
		tmp = new JPanel(new GridBagLayout());// 按钮栏的布局
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));

		JPanel newFieldPanel = new JPanel(new BorderLayout());// 字段整体布局
		newFieldPanel.add(tmp, BorderLayout.NORTH);

		// The index column is numbered by the table, so the 0 placed in that column by add, addID
		// and setStep is only a placeholder.
		exportFields.setIndexCol(COL_INDEX);
		exportFields.setColumnFixedWidth(COL_NAME, 200);
		exportFields.setColumnCheckBox(COL_DIMENSION);
		exportFields.setColumnFixedWidth(COL_DIMENSION, 60);
		exportFields.setToolTipText("双击表达式编辑");
		newFieldPanel.add(new JScrollPane(exportFields), BorderLayout.CENTER);

		// The field panel spans all four grid columns and takes the extra space in both directions
		// as the dialog is resized.
		gbc = GM.getGBC(5, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(newFieldPanel, gbc);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		
		//目标路径
		ArrayList<Property> paths = DFT.listPaths();
		for(Property ef:paths){
			cbExportPathName.addItem(ef.getName());
		}
		cbExportPathName.setSelectedIndex(0);
		
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * ok, cancel and windowClose all save the window size through GM.setWindowDimension before
	 * disposing the dialog.
	 */
	void ok() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void cancel() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void resetLangText() {

	}

	/**
	 * The step must be an EtlExport, and its source-step name must resolve through es.get.
	 * Otherwise the getFields call fails. Saved fields are appended in order, and a "#" expression
	 * on the first appended row restores the sequence name into tfID.
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		tfName.setText(step.getName());
		
		EtlExport ee=(EtlExport)step;
		tfLast.setText(ee.getLastName());
		cbExportType.x_setSelectedCodeItem(ee.getExportType());
		cbExportPathName.setSelectedItem(ee.getExportPathName());
		cbPOption.setSelected(ee.isPOption());
		
		ArrayList<ExportField> listExportFields = ee.getExportFields();
		if (listExportFields == null) {
			listExportFields = new ArrayList<ExportField>();
		}
		Step lastStep = es.get(tfLast.getText());
		String[] fields = lastStep.getFields();
		Vector<String> codeItems = new Vector<String>();
		for (String col : fields) {
			codeItems.add(col);
		}

		for (ExportField ef : listExportFields) {
			// 首行表达式为#时即为序号列
			if (exportFields.getRowCount() == 0 && "#".equals(ef.getExp())) {
				tfID.setText(ef.getName());
			}
			exportFields.addRow(new Object[] {
					0, ef.getName(),
					ef.getExp(),
					ef.isDimension()
			});
		}
	}

	/**
	 * Builds a new EtlExport rather than changing the one passed to setStep. Name, type code,
	 * path, partition flag, source name and table rows are copied, and the result type is always
	 * Step.TYPE_TABLE.
	 */
	public Step getStep() {
		EtlExport ee = new EtlExport();
		ee.setName(tfName.getText());
		
		ee.setExportType((Integer) cbExportType.x_getSelectedItem());
		ee.setExportPathName((String) cbExportPathName.getSelectedItem());
		ee.setPOption(cbPOption.isSelected());

		ArrayList<ExportField> listExportFields = new ArrayList<ExportField>();
		int c = exportFields.getRowCount();
		for (int r = 0; r < c; r++) {
			String name = (String) exportFields.getValueAt(r, COL_NAME);
			String exp = (String) exportFields.getValueAt(r, COL_EXP);
			// The cast expects every dimension cell to hold a Boolean. Rows created by add, addID
			// and setStep all do.
			boolean isDim = (Boolean) exportFields.getValueAt(r, COL_DIMENSION);
			listExportFields.add(new ExportField(name, exp, isDim));
		}
		// 为空时再传null
		if (listExportFields.isEmpty()) {
			listExportFields = null;
		}
		ee.setExportFields(listExportFields);
		ee.setLastName(tfLast.getText());
		ee.setResultType(Step.TYPE_TABLE);
		return ee;
	}

	/**
	 * 窗口选项
	 * 
	 * @return int
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * The IStepEditor hooks below are left empty, so naming defaults, column defaults and locking
	 * the name have no effect in this dialog.
	 */
	public void setDefaultName() {
	}

	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {
	}

	public void disableName() {
	}

}
