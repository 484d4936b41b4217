/*
 * A modal editor for a "New" ETL step. setStep loads an existing step, and the fields of its
 * source step, into a name box, a read-only source box, an editable combo, a field list and an
 * expression/alias table. getStep builds a fresh New step from what the widgets then hold. setStep
 * must run before the dialog is used, because it alone sets es, and getStep looks up the source
 * step through es. The OK, cancel and close-box paths each save the window size and dispose, and
 * getOption then tells the caller which path ended the dialog.
 */
package com.quatafen.ide.dft.step.dialog;

import com.quatafen.ide.IdeUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.New;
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
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * 选出字段
 *
 */
public class DialogNew extends JDialog implements ActionListener, IStepEditor {
	private static final long serialVersionUID = 1L;// 避免警告
	static MessageManager mm = DftMessage.get();

	/**
	 * Stays CLOSED_OPTION when the dialog is dismissed with the close box, because windowClose
	 * never changes it.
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
	JLabel labelX = new JLabel("序列或整数");
	JComboBox<String> cbX = new JComboBox<String>();

	JLabel labelField = new JLabel("源字段(双击选出)");
	private JListEx fieldList = new JListEx();

	JLabel labelColumn = new JLabel("选出字段");
	JButton add, delete, shiftUp, shiftDown;
	/**
	 * Column indexes of tableColumns; COL_INDEX is the row-number column registered with
	 * setIndexCol, and double-click editing skips it.
	 */
	static int COL_INDEX = 0, COL_EXPS = 1, COL_ALIAS = 2;

	/**
	 * Double-click opens a DialogTextEditor on a String or empty cell outside the index column; on
	 * OK the text goes into the model cell and acceptText is called.
	 */
	JTableEx tableColumns = new JTableEx(mm.getMessage("DialogCompute.tableComputes")) {
		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			// 如果不是第一列，才能双击编辑
			if (col == COL_INDEX) {
				return;
			}
			Object val = data.getValueAt(row, col);
			// Cells holding anything other than a String are not edited, since the cast below
			// would fail on them.
			if ((val != null) && (!(val instanceof String))) {
				return;
			}
			DialogTextEditor dte = new DialogTextEditor();
			String exp = (String) val;
			dte.setText(exp);
			dte.setVisible(true);
			if (dte.getOption() == JOptionPane.OK_OPTION) {
				String txt = dte.getText();
				Object src = e.getSource();
				// When the double-click came from an in-cell text field, that field gets the new
				// text as well as the model cell.
				if (src instanceof JTextField) {
					JTextField tf = (JTextField) src;
					tf.setText(txt);
				}
				setValueAt(txt, row, col);
				acceptText();
			}
		}
	};
	JScrollPane spColumns = new JScrollPane(tableColumns);

	JTextField tfOption = new JTextField("t");

	// 每次使用前通过setStep设置
	EtlSteps es;
	String stepName;

	/**
	 * 构造函数
	 */
	public DialogNew() {
		super(GV.appFrame, "选出字段", true);
		try {
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public void setDefaultColumn(String argName, HashMap<String, List<Object>> dmargs, ParamList pl) {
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
		// The step passed in must be a New, or this cast throws ClassCastException.
		New n = (New) step;
		tfName.setText(n.getName());
		tfLast.setText(n.getLastName());

		ArrayList<String> fieldNames = new ArrayList<String>();
		// The source name must resolve to a step in es, since its fields are read at once; each
		// field enters the list, and only detail columns also go into cbX.
		Step lastStep = es.get(tfLast.getText());
		for (String field : lastStep.getFields()) {
			fieldNames.add(field);
			if (lastStep.isDetailColumn(field)) {
				cbX.addItem(field);
			}
		}
		// The same names serve as both the values and the displayed text of the list, which is
		// then sorted.
		fieldList.x_setData(fieldNames, fieldNames);
		fieldList.x_sort(true, true);

		// cbX is editable, so a stored X that is not among the detail columns is still shown.
		cbX.setSelectedItem(n.getX());
		ArrayList<String> exps = n.getExps();
		ArrayList<String> alias = n.getAlias();
		// Without expressions the table stays empty; otherwise alias is read at each expression
		// index, so it must be at least as long as exps.
		if (exps == null) {
			return;
		}
		int size = exps.size();
		for (int i = 0; i < size; i++) {
			String exp = exps.get(i);
			String alia = alias.get(i);
			// The leading 0 only fills the index column.
			tableColumns.addRow(new Object[] { 0, exp, alia });
		}

	}

	public Step getStep() {
		New n = new New();
		n.setName(tfName.getText());

		// From the editable combo this is either a chosen detail column or the typed text; X is
		// set only when it is a non-empty string.
		String X = (String) cbX.getSelectedItem();
		if (StringUtils.isValidString(X)) {
			n.setX(X);
		}

		int rows = tableColumns.getRowCount();
		if (rows > 0) {
			ArrayList<String> exps = new ArrayList<String>();
			ArrayList<String> alias = new ArrayList<String>();
			for (int r = 0; r < rows; r++) {
				String exp = (String) tableColumns.getValueAt(r, COL_EXPS);
				// Rows with a blank expression are dropped together with their alias, keeping the
				// two lists parallel: rows (a,x), ("",y), (b,null) yield exps [a,b] and alias
				// [x,null].
				if (!StringUtils.isValidString(exp)) {
					continue;
				}
				exps.add(exp);
				String alia = (String) tableColumns.getValueAt(r, COL_ALIAS);
				alias.add(alia);
			}
			// Both lists stay unset when the table has no rows.
			n.setExps(exps);
			n.setAlias(alias);
		}
		n.setLastName(tfLast.getText());
		Step last = es.get(n.getLastName());
		// The result type is taken from the source step, found again by the name in tfLast.
		n.setResultType(last);
		return n;

	}

	private void resetLangText() {
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		labelName.setText(mm.getMessage("label.name"));
		labelLast.setText(mm.getMessage("label.lastName"));
		labelX.setText(mm.getMessage("label.X"));
		labelField.setText(mm.getMessage("label.list"));
		labelColumn.setText(mm.getMessage("DialogNew.column"));

	}

	private void addColumn(String field) {
		// The new row uses the field as both expression and alias; the add button passes "" and so
		// appends a blank row.
		int r = tableColumns.addRow();
		tableColumns.setValueAt(field, r, COL_EXPS);
		tableColumns.setValueAt(field, r, COL_ALIAS);

	}

	/**
	 * 将选中的字段添加为选出字段
	 */
	void addTextToExp(String text) {
		// A blank name adds no row and only moves focus to the table.
		if (!StringUtils.isValidString(text)) {
			tableColumns.requestFocus();
			return;
		}
		addColumn(text);
	}

	private void rqInit() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		// This text is replaced by the localized one in resetLangText, which the constructor calls
		// after rqInit.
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
		// One listener serves the four table buttons, telling them apart by identity; any
		// exception is shown to the user instead of being thrown.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Object btn = e.getSource();
					JButton b = (JButton) btn;
					if (b == add) {
						addColumn("");
					} else if (b == delete) {
						tableColumns.deleteSelectedRows();
					} else if (b == shiftUp) {
						tableColumns.shiftUp();
					} else if (b == shiftDown) {
						tableColumns.shiftDown();
					}
				} catch (Exception x) {
					GM.showException(x);
				}

			}
		};
		cbX.setEditable(true);
		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);

		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);

		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

		// Grid rows: 1 holds name and source, 2 the combo across three columns, 3 the two labels
		// and the button strip, and 4 the field list and table.
		panelCenter.add(labelName, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(1, 2, true);
		panelCenter.add(tfName, gbc);
		panelCenter.add(labelLast, GM.getGBC(1, 3));
		panelCenter.add(tfLast, GM.getGBC(1, 4, true));
		tfLast.setEditable(false);

		panelCenter.add(labelX, GM.getGBC(2, 1));
		gbc = GM.getGBC(2, 2, true);
		gbc.gridwidth = 3;
		panelCenter.add(cbX, gbc);

		gbc = GM.getGBC(3, 1, true);
		gbc.gridwidth = 2;
		panelCenter.add(labelField, gbc);
		panelCenter.add(labelColumn, GM.getGBC(3, 3));

		JPanel tmp = new JPanel(new GridBagLayout());

		tmp.add(new JLabel(), GM.getGBC(1, 1, true, false));
		tmp.add(add, GM.getGBC(1, 2, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 5, false, false, 3, 3));
		gbc = GM.getGBC(3, 4, true);
		panelCenter.add(tmp, gbc);

		gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(new JScrollPane(fieldList), gbc);

		gbc = GM.getGBC(4, 3, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spColumns, gbc);
		tableColumns.setIndexCol(COL_INDEX);
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Only a double click with a selected field adds a row.
				if (e.getClickCount() == 2) {
					Object val = fieldList.getSelectedValue();
					if (val == null)
						return;
					String fieldName = val.toString();
					addTextToExp(fieldName);
				}
			}
		});
		setResizable(true);
	}

	/**
	 * OK按钮事件
	 */
	void jBOK_actionPerformed() {
		int rows = tableColumns.getRowCount();

		// An empty table blocks OK with a message, and the dialog stays open.
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame, mm.getMessage("DialogNew.emptyColumn"));
			return;
		}

		String colName = tableColumns.getColumnName(COL_EXPS);
		// If the expression column fails verification, the dialog stays open and m_option is
		// unchanged.
		if (!tableColumns.verifyColumnData(COL_EXPS, colName)) {
			return;
		}
		GM.setWindowDimension(this);
		m_option = JOptionPane.OK_OPTION;
		dispose();
	}

	/**
	 * “取消”按钮事件
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	/**
	 * 点击x关闭对话框事件
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 点击确定和取消按钮事件
	 * 
	 * @param e
	 *            事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Only jBOK and jBCancel register this listener, so any source other than jBOK counts as
		// cancel.
		JButton btn = (JButton) e.getSource();
		if (btn == jBOK) {
			jBOK_actionPerformed();
		} else {
			jBCancel_actionPerformed();
		}
	}

	/**
	 * Locks the step name, while the other fields stay editable.
	 */
	public void disableName() {
		tfName.setEditable(false);
	}

}
