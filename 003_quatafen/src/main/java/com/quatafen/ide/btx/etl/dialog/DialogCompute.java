/*
 * Modal Swing dialog that edits a Compute step: setStep copies the step's name, source table,
 * expression/alias pairs and option letters into the form, the user edits rows in a table, and
 * getStep reads them back into a new Compute. The source fields come from the step that es returns
 * for the source name, and double-clicking one inserts it into the expressions. The m and i check
 * boxes rebuild the read-only option text. setStep must run before getStep, because getStep looks
 * up the source step through es to copy its result type. Callers read getOption after the dialog
 * closes to learn how it ended.
 */
package com.quatafen.ide.btx.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.btx.etl.SheetEtlSteps;
import com.quatafen.ide.btx.etl.meta.Compute;
import com.quatafen.ide.btx.etl.meta.EtlSteps;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.btx.resources.BtxMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dialog.DialogTextEditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class DialogCompute extends JDialog implements ActionListener,
		IStepEditor {
	private static final long serialVersionUID = 1L;

	static MessageManager mm = BtxMessage.get();

	/**
	 * Stays -1 when the window is closed from its frame, because windowClose does not set it; only
	 * the OK and Cancel paths change it, to OK_OPTION or CANCEL_OPTION.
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

	JLabel labelComputes = new JLabel("计算列");
	JButton add, delete, shiftUp, shiftDown;

	/**
	 * Column positions in the computes table: index, expression, alias. Every row is built in that
	 * order, e.g. {0, exp, alias}.
	 */
	static int COL_INDEX = 0, COL_EXPS = 1, COL_ALIAS = 2;

	/**
	 * Double-clicking an expression or alias cell opens a DialogTextEditor on its text; the index
	 * column and cells holding a non-String value are skipped.
	 */
	JTableEx tableComputes = new JTableEx(mm
			.getMessage("DialogCompute.tableComputes")) {
		public void doubleClicked(int xpos, int ypos, int row, int col,
				java.awt.event.MouseEvent e) {
			if (col == COL_INDEX)
				return;

			Object val = data.getValueAt(row, col);
			if (val != null && !(val instanceof String))
				return;

			DialogTextEditor dte = new DialogTextEditor();
			String exp = (String) val;
			dte.setText(exp);
			dte.setVisible(true);
			if (dte.getOption() == JOptionPane.OK_OPTION) {
				String txt = dte.getText();
				// If the double-click came from an in-place editing text field, that field is set
				// as well, so the cell editor and the model hold the same text once acceptText
				// runs.
				Object src = e.getSource();
				if (src instanceof JTextField) {
					JTextField tf = (JTextField) src;
					tf.setText(txt);
				}
				this.setValueAt(txt, row, col);
				this.acceptText();
			}
		}
	};
	JScrollPane spComputes = new JScrollPane(tableComputes);

	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();

	JCheckBox cbM = new JCheckBox("并行计算提升性能");
	JCheckBox cbI = new JCheckBox("计算结果为空时不生成该行记录");

	JLabel labelOption = new JLabel("选项");
	JTextField tfOption = new JTextField("");

	/**
	 * Step collection set by setStep; getStep looks up the source step through it.
	 */
	EtlSteps es;
	String stepName;

	/**
	 * 构造
	 */
	public DialogCompute() {
		super(GV.appFrame, "计算列", true);
		try {
			rqInit();
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
		// A row is added only for a usable column name, and it gets a generated alias that differs
		// from every existing alias and source field.
		if (StringUtils.isValidString(colName)) {
			tableComputes.addRow(new Object[] { 0, colName, getNewName() });
		}
	}

	/**
	 * Fills the list with the field names of the step that es returns for the given table name,
	 * passing the same list for both arguments, then sorts it.
	 */
	public static void refreshFields(EtlSteps es, String table,
			JListEx fieldList) {
		ArrayList<String> fieldNames = new ArrayList<String>();
		Step lastStep = es.get(table);
		for (String field : lastStep.getFields()) {
			fieldNames.add(field);
		}
		fieldList.x_setData(fieldNames, fieldNames);
		fieldList.x_sort(true, true);
	}

	@Override
	public int getOption() {
		return m_option;
	}

	@Override
	public void setDefaultName() {
	}

	/**
	 * 给对话框指定Step
	 * 
	 * @param step
	 *            Step 要显示的步骤
	 */
	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);
		tfLast.setText(step.getLastName());
		refreshFields(es, step.getLastName(), fieldList);

		// The cast requires a Compute step. Expressions and aliases are paired by index, so alias
		// must have at least as many entries as exps.
		Compute c = (Compute) step;
		ArrayList<String> exps = c.getExps();
		ArrayList<String> alias = c.getAlias();
		if (exps != null) {
			int size = exps.size();
			for (int i = 0; i < size; i++) {
				String exp = exps.get(i);
				String alia = alias.get(i);
				tableComputes.addRow(new Object[] { 0, exp, alia });
			}
		}
		tfOption.setText(c.getOption());
		// The check boxes are set only when the option holds text; with a null or empty option
		// they keep their current state. For example, option "mi" ticks both boxes.
		String opt = c.getOption();
		if (StringUtils.isValidString(opt)) {
			cbM.setSelected(opt.indexOf('m') > -1);
			cbI.setSelected(opt.indexOf('i') > -1);
		}
	}

	/**
	 * 取对话框所指定的步骤
	 * 
	 * @return Step
	 */
	public Step getStep() {
		// Commits any cell still being edited, so its text is included in the rows read below.
		tableComputes.acceptText();

		Compute c = new Compute();
		c.setLastName(tfLast.getText());
		c.setName(tfName.getText());
		int rows = tableComputes.getRowCount();
		if (rows > 0) {
			ArrayList<String> exps = new ArrayList<String>();
			ArrayList<String> alias = new ArrayList<String>();
			// A row whose expression is not a valid string is dropped together with its alias,
			// which keeps both lists the same length and paired by index. With no rows at all,
			// neither list is set on the Compute.
			for (int r = 0; r < rows; r++) {
				String exp = (String) tableComputes.getValueAt(r, COL_EXPS);
				if (StringUtils.isValidString(exp)) {
					exps.add(exp);
					String alia = (String) tableComputes
							.getValueAt(r, COL_ALIAS);
					alias.add(alia);
				}
			}
			c.setExps(exps);
			c.setAlias(alias);
		}

		c.setOption(tfOption.getText());
		// Uses es from setStep; the new step takes the source step's result type.
		Step last = es.get(c.getLastName());
		c.setResultType(last.getResultType());
		return c;
	}

	/**
	 * 重置当前画面的语言设置
	 */
	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));

		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelComputes.setText(mm.getMessage("label.computes"));
		labelList.setText(mm.getMessage("label.list"));
		labelOption.setText(mm.getMessage("label.option"));
		cbM.setText(mm.getMessage("DialogCompute.optionM"));
		cbI.setText(mm.getMessage("DialogCompute.optionI"));
	}

	/**
	 * Gathers every alias in the table and every source field name, so the name generated from the
	 * "Compute" prefix differs from all of them.
	 */
	private String getNewName() {
		ArrayList<String> names = new ArrayList<String>();
		int rows = tableComputes.getRowCount();
		for (int r = 0; r < rows; r++) {
			String alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
			names.add(alias);
		}

		rows = fieldList.data.getSize();
		for (int r = 0; r < rows; r++) {
			String alias = (String) fieldList.data.get(r);
			names.add(alias);
		}
		String newName = StringUtils.getNewName("Compute", names);
		return newName;
	}

	private void addCompute(String field) {
		String newName = getNewName();
		int r = tableComputes.addRow();
		tableComputes.setValueAt(field, r, COL_EXPS);
		tableComputes.setValueAt(newName, r, COL_ALIAS);
	}

	/**
	 * Inserts a field name into the expressions. With no selected row it adds a new row. Otherwise
	 * it appends to the selected row's expression with a space, e.g. "A" plus "B" gives "A B", or
	 * it fills an empty expression. Invalid text only moves focus to the table.
	 */
	void addTextToExp(String text) {
		if (!StringUtils.isValidString(text)) {
			tableComputes.requestFocus();
			return;
		}
		int selectRow = tableComputes.getSelectedRow();
		if (selectRow < 0) {
			addCompute(text);
		} else {
			// Commits pending edits first, so the appended text builds on what the user typed.
			tableComputes.acceptText();
			String tmp = (String) tableComputes.getValueAt(selectRow, COL_EXPS);
			if (StringUtils.isValidString(tmp)) {
				tmp += " " + text;
			} else {
				tmp = text;
			}
			tableComputes.setValueAt(tmp, selectRow, COL_EXPS);
		}
	}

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

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Shared handler for the four table buttons and both check boxes; any source that is not
		// one of the buttons is treated as a check box.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == add) {
					addCompute("");
				} else if (obj == delete) {
					tableComputes.deleteSelectedRows();
				} else if (obj == shiftUp) {
					tableComputes.shiftUp();
				} else if (obj == shiftDown) {
					tableComputes.shiftDown();
				} else {
					// The option text is rebuilt only from the two boxes, m first and then i.
					// Ticking both gives "mi", ticking none gives empty text, and any other
					// letters in the loaded option are not kept.
					StringBuffer sb = new StringBuffer();
					if (cbM.isSelected())
						sb.append("m");
					if (cbI.isSelected())
						sb.append("i");
					tfOption.setText(sb.toString());
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// The source table and the option are read-only: the source comes from setStep, and the
		// option changes only through the check boxes.
		tfLast.setEditable(false);
		panelCenter.add(labelOption, GM.getGBC(2, 1));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tfOption, gbc);
		tfOption.setEditable(false);

		panelCenter.add(labelComputes, GM.getGBC(3, 1));
		// 创建按钮面板
		String msg = mm.getMessage("button.add");
		add = SheetEtlSteps.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = SheetEtlSteps.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = SheetEtlSteps.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = SheetEtlSteps.createButton("Down", msg, al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));

		gbc = GM.getGBC(3, 2, true);
		panelCenter.add(tmp, gbc);

		gbc = GM.getGBC(3, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelList, gbc);
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spComputes, gbc);

		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(fieldList), gbc);
		// Double-clicking a source field passes its name to addTextToExp; a double-click with
		// nothing selected does nothing.
		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					Object val = fieldList.getSelectedValue();
					if (val == null)
						return;
					String fieldName = val.toString();
					addTextToExp(fieldName);
				}
			}
		});

		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbM, GM.getGBC(1, 1, true));
		tmp.add(cbI, GM.getGBC(1, 2, true));
		gbc = GM.getGBC(5, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		cbM.addActionListener(al);
		cbI.addActionListener(al);

		tableComputes.setIndexCol(COL_INDEX);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	/**
	 * Validates before closing. An empty table shows a message and keeps the dialog open, and both
	 * the expression column and the alias column must pass verifyColumnData. Only then is OK
	 * recorded.
	 */
	void jBOK_actionPerformed() {
		int rows = tableComputes.getRowCount();
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogComptue.emptyComputes"));
			return;
		}

		String colName = tableComputes.getColumnName(COL_EXPS);
		if (!tableComputes.verifyColumnData(COL_EXPS, colName)) {
			return;
		}

		if (!tableComputes.verifyColumnData(COL_ALIAS,
				tableComputes.getColumnName(COL_ALIAS))) {
			return;
		}

		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * Only jBOK and jBCancel are registered with this listener, so any source other than jBOK is
	 * handled as Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	@Override
	public void disableName() {
		tfName.setEditable(false);
	}
}
