/*
 * A modal Swing dialog that edits a Compute ETL step, which is a list of expression and alias
 * pairs over the fields of a source table, plus a name and an option string. The caller calls
 * setStep to load a step, shows the dialog, checks getOption, and then calls getStep, which builds
 * a new Compute from the table rows. Double-clicking a source field inserts its name into the
 * selected row's expression, or adds a new row when no row is selected. The checkbox rewrites the
 * read-only option field. OK checks the expression and alias columns before closing; cancel and
 * the close box dispose without reporting OK.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.ide.IdeUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.step.meta.Compute;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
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
	static MessageManager mm = DftMessage.get();
	/**
	 * Only jBOK_actionPerformed sets OK_OPTION; closing with the window's close box leaves this at
	 * CLOSED_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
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
	 * Column positions in tableComputes: 0 is the index column, 1 the expression and 2 the alias.
	 * getStep, getNewName and addTextToExp read cells by these positions.
	 */
	static int COL_INDEX = 0, COL_EXPS = 1, COL_ALIAS = 2;

	JTableEx tableComputes = new JTableEx(mm
			.getMessage("DialogCompute.tableComputes")) {
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			// The index column is not editable here, and cells holding non-String values are
			// skipped. A null cell is passed through to the editor as null text.
			if (col == COL_INDEX) {
				return;
			}
			Object val = data.getValueAt(row, col);
			if (val != null && !(val instanceof String)) {
				return;
			}
			DialogTextEditor dte = new DialogTextEditor();
			String exp = (String) val;
			dte.setText(exp);
			dte.setSize(640, 480);
			dte.setVisible(true);
			// On OK the edited text goes into the cell editor's text field, when the event came
			// from one, and into the model; acceptText then commits the edit.
			if (dte.getOption() == JOptionPane.OK_OPTION) {
				String txt = dte.getText();
				Object src = e.getSource();
				if (src instanceof JTextField) {
					JTextField tf = (JTextField) src;
					tf.setText(txt);
				}
				setValueAt(txt, row, col);
				acceptText();
			}
		}
	};
	JScrollPane spComputes = new JScrollPane(tableComputes);

	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();
	JCheckBox cbM = new JCheckBox("并行计算提升性能");

	JLabel labelOption = new JLabel("选项");
	JTextField tfOption = new JTextField("");

	EtlSteps es;
	String stepName;

	public DialogCompute() {
		super(GV.appFrame, "计算列", true);
		try {
			rqInit();
			resetLangText();
			// The dialog is 600 pixels wide for the Chinese UI and 620 otherwise.
			if (GM.isChineseLanguage()) {
				setSize(600, 380);
			} else {
				setSize(620, 380);
			}
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	@Override
	public void setDefaultColumn(String colName,
			HashMap<String, List<Object>> dataMap, ParamList params) {
		// A null or empty column name adds nothing. Otherwise one row is added with that name as
		// its expression and a freshly generated alias.
		if (StringUtils.isValidString(colName)) {
			tableComputes.addRow(new Object[] { 0, colName, getNewName() });
		}
	}

	/**
	 * 显示上一数据集的字段列表
	 * 
	 * @param es
	 * @param table
	 * @param fieldList
	 */
	public static void refreshFields(EtlSteps es, String table, JListEx fieldList) {
		ArrayList<String> fieldNames = new ArrayList<String>();
		// The named table must exist in es, because lastStep is dereferenced without a check.
		Step lastStep = es.get(table);
		for (String field : lastStep.getFields()) {
			fieldNames.add(field);
		}
		// The same list is used for both the data and the display values, and it is then sorted.
		fieldList.x_setData(fieldNames, fieldNames);
		fieldList.x_sort(true, true);
	}

	/**
	 * 返回0为确认，其它为取消
	 * 
	 * @return
	 */
	public int getOption() {
		return m_option;
	}

	@Override
	public void setDefaultName() {
	};

	@Override
	public void setStep(EtlSteps es, Step step) {
		// es must be set here before getStep runs, because getStep looks up the source step in it.
		this.es = es;
		this.setTitle(step.getDescription());
		stepName = step.getName();
		tfName.setText(stepName);

		tfLast.setText(step.getLastName());
		refreshFields(es, step.getLastName(), fieldList);

		// The step must be a Compute. alias must have at least as many entries as exps, since both
		// are indexed together.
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
		String opt = c.getOption();
		// With an empty option the checkbox keeps its current state; otherwise it is checked
		// exactly when the option contains 'm'.
		if (StringUtils.isValidString(opt)) {
			cbM.setSelected(opt.indexOf('m') > -1);
		}
	}

	/**
	 * 获取填写数据结果
	 */
	public Step getStep() {

		// This commits any cell still being edited, so that its text is included in the values
		// read below.
		tableComputes.acceptText();
		Compute c = new Compute();
		c.setLastName(tfLast.getText());
		c.setName(tfName.getText());

		int rows = tableComputes.getRowCount();
		// With no rows, setExps and setAlias are never called on the new Compute.
		if (rows > 0) {
			ArrayList<String> exps = new ArrayList<String>();
			ArrayList<String> alias = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				String exp = (String) tableComputes.getValueAt(r, COL_EXPS);
				// Rows with a blank expression are dropped together with their alias, so the two
				// lists stay the same length. For example, the rows (a+1, X), (empty, Y) and (b,
				// Z) give exps [a+1, b] and alias [X, Z].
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

		Step last = es.get(c.getLastName());
		// The new step takes its result type from its source step.
		c.setResultType(last.getResultType());
		return c;
	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelComputes.setText(mm.getMessage("label.computes"));
		labelList.setText(mm.getMessage("label.list"));
		labelOption.setText(mm.getMessage("label.option"));
		cbM.setText(mm.getMessage("DialogCompute.optionM"));
	}

	private String getNewName() {
		// Gathers every current alias, null included, and every source field name, so that
		// StringUtils.getNewName can choose a name based on "Compute" that is not among them.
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

		return StringUtils.getNewName("Compute", names);
	}

	private void addCompute(String field) {
		String newName = getNewName();
		int r = tableComputes.addRow();
		tableComputes.setValueAt(field, r, COL_EXPS);
		tableComputes.setValueAt(newName, r, COL_ALIAS);
	}

	void addTextToExp(String text) {
		// Empty text adds nothing and only moves the focus back to the table.
		if (!StringUtils.isValidString(text)) {
			tableComputes.requestFocus();
			return;
		}
		// With no row selected, the text becomes the expression of a new row. Otherwise it is
		// appended, space-separated, to the selected row's expression. For example, a selected "a"
		// plus the field "b" gives "a b", and a blank expression simply becomes "b".
		int selectRow = tableComputes.getSelectedRow();
		if (selectRow < 0) {
			addCompute(text);
		} else {
			// The pending edit is committed first, so that the text is appended to the value the
			// user typed.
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

		// One listener serves the four table buttons and the checkbox. Any source that is not one
		// of the buttons falls through to the final branch, which handles the checkbox.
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
					// The option is rebuilt from scratch, "m" when checked and empty otherwise, so
					// any other letters loaded by setStep are replaced.
					StringBuffer sb = new StringBuffer();
					if (cbM.isSelected()) {
						sb.append("m");
					}
					tfOption.setText(sb.toString());
				}
			}
		};

		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);

		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		// The source table comes from setStep and cannot be edited; the option can only be changed
		// through the checkbox.
		tfLast.setEditable(false);

		panelCenter.add(labelOption, GM.getGBC(2, 1));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(tfOption, gbc);
		tfOption.setEditable(false);

		panelCenter.add(labelComputes, GM.getGBC(3, 1));

		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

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
		// 计算列
		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spComputes, gbc);

		// 源字段列表
		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(fieldList), gbc);

		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click on a source field inserts its name into the expressions through
				// addTextToExp; clicks on empty space select nothing and are ignored.
				if (e.getClickCount() == 2) {
					Object val = fieldList.getSelectedValue();
					if (val == null) {
						return;
					}
					String fieldName = val.toString();
					addTextToExp(fieldName);
				}
			}
		});
		tmp = new JPanel(new GridBagLayout());
		tmp.add(cbM, GM.getGBC(1, 1, true));
		gbc = GM.getGBC(5, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(tmp, gbc);
		cbM.addActionListener(al);
		// Marks column 0 as the table's index column, which is the column the double-click editor
		// refuses.
		tableComputes.setIndexCol(COL_INDEX);
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	void jBOK_actionPerformed() {
		int rows = tableComputes.getRowCount();
		// OK requires at least one row. Then each of the expression and alias columns must pass
		// verifyColumnData, with its header passed as the column name.
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogComptue.emptyComputes"));
			return;
		}
		String colName = tableComputes.getColumnName(COL_EXPS);
		if (!tableComputes.verifyColumnData(COL_EXPS, colName)) {
			return;
		}
		// The alias column is checked under its own header name.
		colName = tableComputes.getColumnName(COL_ALIAS);
		if (!tableComputes.verifyColumnData(COL_ALIAS, colName)) {
			return;
		}
		// The window size is saved before the dialog is disposed, on OK, on cancel and on close
		// alike.
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * m_option is left unchanged here, so a close-box exit reports CLOSED_OPTION to getOption.
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so every source other than jBOK is
		// handled as cancel.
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
