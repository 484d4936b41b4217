/*
 * Modal editor for a set-operation step. setStep selects the operator and fills two checkbox
 * tables. The first lists every other step name except the source and the step itself, ticking the
 * stored tables. The second lists the source step's fields, ticking the stored keys. getStep reads
 * the ticked rows back into a new SetOperator. OK requires at least one ticked table, and setStep
 * must run before getStep because it assigns es.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.SetOperator;
import com.quatafen.ide.dft.step.meta.Step;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 集合运算步骤的编辑界面：运算、参与运算的其它表、比较的键字段
 *
 */
public class DialogSetOperator extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelName = new JLabel("名称");
	JTextField tfName = new JTextField();
	JLabel labelLast = new JLabel("源表");
	JTextField tfLast = new JTextField();
	JLabel labelOperator = new JLabel("运算");
	JComboBoxEx cbOperator = new JComboBoxEx();

	/**
	 * 参与运算的表
	 */
	JLabel labelTables = new JLabel("参与运算的表");
	/**
	 * Both tables use column 0 for the index, column 1 for the name and column 2 for the checkbox,
	 * so COL_FIELD and COL_TABLE refer to the same column.
	 */
	static int COL_INDEX = 0;
	static int COL_TABLE = 1;
	static int COL_CHOICE = 2;
	JTableEx tableTables = new JTableEx(mm.getMessage("DialogSetOperator.tables"));

	/**
	 * 键字段，勾选源表的字段
	 */
	JLabel labelKeys = new JLabel("键字段");
	static int COL_FIELD = 1;
	JTableEx tableKeys = new JTableEx(mm.getMessage("DialogSetOperator.keys"));

	EtlSteps es;
	String stepName;

	public DialogSetOperator() {
		super(GV.appFrame, "集合运算", true);
		try {
			rqInit();
			resetLangText();
			setSize(600, 420);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * Ticks the key row matching colName. It does nothing if tableKeys has not been filled by
	 * setStep yet.
	 */
	public void setDefaultColumn(String colName, HashMap<String, List<Object>> dataMap, ParamList params) {
		if (!StringUtils.isValidString(colName)) {
			return;
		}
		selectKey(colName);
	}

	public int getOption() {
		return m_option;
	}

	public void setDefaultName() {
	}

	public void setStep(EtlSteps es, Step step) {
		this.es = es;
		setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(step.getName());
		String lastName = step.getLastName();
		tfLast.setText(lastName);

		SetOperator so = (SetOperator) step;
		String op = so.getOperator();
		// A step with no stored operator shows union.
		cbOperator.x_setSelectedCodeItem(op == null ? SetOperator.OPERATOR_UNION : op);

		// 其它步骤都可参与运算
		ArrayList<String> selected = so.getTables();
		// Example: steps A, B and C, editing C whose source is A, produce a single row for B.
		for (String name : es.listStepNames()) {
			if (name.equals(lastName) || name.equals(stepName)) {
				continue;
			}
			boolean b = selected != null && selected.contains(name);
			tableTables.addRow(new Object[] { 0, name, Boolean.valueOf(b) });
		}

		// Fields start unticked and are then ticked by selectKey. A stored key that is not a field
		// of the source step is silently dropped.
		Step last = es.get(lastName);
		if (last != null && last.getFields() != null) {
			for (String field : last.getFields()) {
				tableKeys.addRow(new Object[] { 0, field, Boolean.FALSE });
			}
		}
		ArrayList<String> keys = so.getKeys();
		if (keys != null) {
			for (String key : keys) {
				selectKey(key);
			}
		}
	}

	/**
	 * 勾选键字段
	 */
	private void selectKey(String field) {
		// Compares against the name cell and ticks only the first match.
		for (int r = 0; r < tableKeys.getRowCount(); r++) {
			if (field.equals(tableKeys.getValueAt(r, COL_FIELD))) {
				tableKeys.setValueAt(Boolean.TRUE, r, COL_CHOICE);
				return;
			}
		}
	}

	/**
	 * 勾选或取消勾选表格所有的行
	 * 
	 * @param table
	 *            表格
	 * @param select
	 *            是否勾选
	 * @param col
	 *            勾选列
	 */
	public static void selectAllFields(JTableEx table, boolean select, int col) {
		// Commits any open edit first so it is not written back over the new values.
		table.acceptText();
		for (int r = 0; r < table.getRowCount(); r++) {
			table.setValueAt(Boolean.valueOf(select), r, col);
		}
	}

	/**
	 * 表格中勾选的行
	 */
	private ArrayList<String> getChoices(JTableEx table, int col) {
		// The checkbox is always read from COL_CHOICE, while col picks the name column. Any
		// non-Boolean value counts as unticked.
		ArrayList<String> names = new ArrayList<String>();
		for (int r = 0; r < table.getRowCount(); r++) {
			Object b = table.getValueAt(r, COL_CHOICE);
			if (b instanceof Boolean && ((Boolean) b).booleanValue()) {
				names.add((String) table.getValueAt(r, col));
			}
		}
		return names;
	}

	public Step getStep() {
		tableTables.acceptText();
		tableKeys.acceptText();
		SetOperator so = new SetOperator();
		so.setName(tfName.getText());
		so.setLastName(tfLast.getText());
		so.setOperator((String) cbOperator.x_getSelectedItem());

		// Always set, even to an empty list; the OK handler prevents saving with none ticked.
		so.setTables(getChoices(tableTables, COL_TABLE));
		ArrayList<String> keys = getChoices(tableKeys, COL_FIELD);
		// 没有勾选键字段时按整条记录比较
		if (!keys.isEmpty()) {
			so.setKeys(keys);
		}
		// es is set only in setStep; the result type is derived from the source step.
		Step last = es.get(so.getLastName());
		so.setResultType(last);
		return so;
	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelOperator.setText(mm.getMessage("DialogSetOperator.operator"));
		labelTables.setText(mm.getMessage("DialogSetOperator.labelTables"));
		labelKeys.setText(mm.getMessage("DialogSetOperator.labelKeys"));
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

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// Codes and display texts are paired here, and setStep selects an item by its code.
		cbOperator.x_setData(SetOperator.getCodeOperator(), SetOperator.getDispOperator());

		panelCenter.add(labelName, GM.getGBC(1, 1));
		panelCenter.add(tfName, GM.getGBC(1, 2, true));
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		tfLast.setEditable(false);
		panelCenter.add(labelOperator, GM.getGBC(2, 1));
		panelCenter.add(cbOperator, GM.getGBC(2, 2, true));

		GridBagConstraints gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelTables, gbc);
		gbc = GM.getGBC(3, 3, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelKeys, gbc);

		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(tableTables), gbc);
		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(tableKeys), gbc);

		tableTables.setIndexCol(COL_INDEX);
		// Name columns are not editable, so ticking the checkbox is the only change the user can
		// make in either table.
		tableTables.setColumnCheckBox(COL_CHOICE);
		tableTables.setColumnEditable(COL_TABLE, false);
		tableKeys.setIndexCol(COL_INDEX);
		tableKeys.setColumnCheckBox(COL_CHOICE);
		tableKeys.setColumnEditable(COL_FIELD, false);

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	void jBOK_actionPerformed() {
		tableTables.acceptText();
		// At least one other table must take part; an empty key list is allowed.
		if (getChoices(tableTables, COL_TABLE).isEmpty()) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogSetOperator.emptyTables"));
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

	/**
	 * Leaves m_option as CLOSED_OPTION.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		this.dispose();
	}

	/**
	 * Only the two buttons register this listener, so any source other than OK is handled as
	 * Cancel.
	 */
	public void actionPerformed(ActionEvent e) {
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	public void disableName() {
		tfName.setEditable(false);
	}
}
