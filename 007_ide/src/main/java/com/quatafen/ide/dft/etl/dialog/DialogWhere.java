/*
 * Modal dialog for editing a filter condition that uses '?' placeholders, with an ordered table of
 * argument expressions, one per placeholder. setStep loads an existing FromTable's condition and
 * arguments into the widgets. Double-clicking a field appends a "field=?" clause and a matching
 * argument row. OK checks that the '?' count matches the row count. Callers read getOption and, on
 * OK_OPTION, call getStep to build a new FromTable from the current widgets.
 */
package com.quatafen.ide.dft.etl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.etl.meta.FromTable;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * 过滤条件编辑对话框
 */
public class DialogWhere extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager dm = DftMessage.get();
	/**
	 * Set to OK_OPTION or CANCEL_OPTION only by the two button handlers, so closing through the
	 * window frame leaves it at CLOSED_OPTION.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JButton jBClear = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JLabel labelFields = new JLabel("字段列表");
	JListEx listFields = new JListEx();
	JLabel labelWhere = new JLabel("检索条件");
	JTextArea taWhere = new JTextArea();
	JLabel labelArgs = new JLabel("对应参数");
	/**
	 * The index column is registered in rqInit. The expression column is read in row order, so row
	 * r supplies the value of the r-th '?' in the condition.
	 */
	final int COL_INDEX = 0;
	final int COL_EXP = 1;
	JButton add, delete, shiftUp, shiftDown;
	JTableEx tableArgs = new JTableEx(dm.getMessage("dialogwhere.tableargs")); // "参数"
	ArrayList<String> fields;
	List<String> paramNames;

	/**
	 * The layout is built before resetLangText localizes the texts that rqInit hard-coded. Any
	 * exception during setup is shown to the user instead of reaching the caller.
	 */
	public DialogWhere(ArrayList<String> fields, List<String> paramNames) {
		super(GV.appFrame, "检索条件", true);
		try {
			this.fields = fields;
			this.paramNames = paramNames;
			rqInit();
			resetLangText();
			this.setSize(800, 450);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public int getOption() {
		return m_option;
	}

	/**
	 * 重新设置语言后重置所有控件属性
	 */
	private void resetLangText() {
		// Runs after rqInit and overwrites the fixed Chinese texts set there with localized
		// messages.
		setTitle(dm.getMessage("dialogfromtable.where"));
		jBOK.setText(dm.getMessage("button.ok"));
		jBCancel.setText(dm.getMessage("button.cancel"));
		jBClear.setText(dm.getMessage("button.clear"));
		labelWhere.setText(dm.getMessage("dialogfromtable.where"));
		labelFields.setText(dm.getMessage("dialogwhere.fieldlist"));
		labelArgs.setText(dm.getMessage("dialogwhere.params")); // 对应参数
		listFields.setToolTipText(dm.getMessage("dialogwhere.listtips")); // 可双击字段添加到检索条件中
	}

	/**
	 * 导入FromTable
	 * 
	 * @param ft
	 */
	public void setStep(FromTable ft) {
		// Rows are appended to whatever the table already holds. Each argument goes to the
		// expression column, with 0 in the index column.
		String where = ft.getWhere();
		taWhere.setText(where);
		ArrayList<String> whereArgs = ft.getWhereArgs();
		if (whereArgs != null) {
			for (String arg : whereArgs) {
				tableArgs.addRow(new Object[] { Integer.valueOf(0), arg });
			}
		}
	}

	/**
	 * 导出FromTable
	 */
	public Step getStep() {
		// Only the condition and its arguments are copied into the new FromTable. Arguments are
		// collected only when the condition is a valid string, so clearing the condition also
		// drops them.
		FromTable ft = new FromTable();
		String where = taWhere.getText();
		ft.setWhere(where);
		if (StringUtils.isValidString(where)) {
			ArrayList<String> whereArgs = new ArrayList<String>();
			int c = tableArgs.getRowCount();
			for (int r = 0; r < c; r++) {
				String arg = (String) tableArgs.getValueAt(r, COL_EXP);
				whereArgs.add(arg);
			}
			ft.setWhereArgs(whereArgs);
		}
		return ft;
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

		// Closing from the frame goes through windowClose, which stores the window size and
		// disposes without changing m_option.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// One listener serves the four table buttons and Clear, dispatching on the event source.
		// Clear empties both the condition text and every argument row.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == add) {
					tableArgs.addRow();
				} else if (obj == delete) {
					tableArgs.deleteSelectedRows();
				} else if (obj == shiftUp) {
					tableArgs.shiftUp();
				} else if (obj == shiftDown) {
					tableArgs.shiftDown();
				} else if (obj == jBClear) {
					taWhere.setText("");
					tableArgs.removeAllRows();
				}
			}
		};

		jBClear.setText("清除");
		jBClear.addActionListener(al);

		panelCenter.add(labelFields, GM.getGBC(1, 1, true));
		panelCenter.add(labelWhere, GM.getGBC(1, 2, true));

		String msg = dm.getMessage("button.add"); // 增加
		add = IdeUtil.createButton("add", msg, al);
		msg = dm.getMessage("button.delete"); // 删除
		delete = IdeUtil.createButton("delete", msg, al);
		msg = dm.getMessage("button.shiftup"); // "上移"
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = dm.getMessage("button.shiftdown");// "下移"
		shiftDown = IdeUtil.createButton("Down", msg, al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(labelArgs, GM.getGBC(1, 1, false, false, 3, 3));
		tmp.add(new JLabel(), GM.getGBC(1, 2, true, false));
		tmp.add(add, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 5, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 6, false, false, 3, 3));

		panelCenter.add(tmp, GM.getGBC(1, 3, true));

		JScrollPane spWhere = new JScrollPane(taWhere);
		taWhere.setLineWrap(true);
		panelCenter.add(new JScrollPane(listFields), GM.getGBC(2, 1, true, true));
		panelCenter.add(spWhere, GM.getGBC(2, 2, true, true));
		panelCenter.add(new JScrollPane(tableArgs), GM.getGBC(2, 3, true, true));

		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		panelRight.add(new JLabel());
		panelRight.add(jBClear);
		tableArgs.setIndexCol(COL_INDEX);
		// The same Vector is passed as both the codes and the displayed values of the field list.
		Vector<String> codeFields = new Vector<String>();
		for (String field : fields) {
			codeFields.add(field);
		}
		listFields.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listFields.x_setData(codeFields, codeFields);
		// Only double-clicks act. For example, the text "a=?" plus field b gives "a=? AND b=?".
		// When the trimmed, lower-cased text ends in " and" or " or", no extra AND is inserted.
		listFields.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2) {
					return;
				}
				String field = listFields.getSelectedItems();
				if (!StringUtils.isValidString(field))
					return;
				String where = taWhere.getText();
				String lower = where.toLowerCase().trim();
				// 如果不是空的，也不是以and or结束，就自动加一个and
				if (!lower.isEmpty() && !lower.endsWith(" and") && !lower.endsWith(" or")) {
					where += " AND ";
				}
				where += field + "=?";
				taWhere.setText(where);

				// The new row's position selects a default expression. Row 2 takes
				// paramNames.get(2) when that list has at least three entries; otherwise the
				// expression cell stays empty.
				int row = tableArgs.addRow();
				if (paramNames != null && row < paramNames.size()) {
					String name = paramNames.get(row);
					tableArgs.setValueAt(name, row, COL_EXP);
				}
			}
		});

		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	/**
	 * Counts every '?' in the text. For "a=? AND b=?" the count is 2, so exactly two argument rows
	 * are required. With no '?' the row count is not compared, but the expression column is still
	 * verified. An empty condition skips both checks.
	 */
	void jBOK_actionPerformed() {
		String where = taWhere.getText();
		if (StringUtils.isValidString(where)) {
			// 确认参数个数一致
			int c = 0;
			for (int i = 0; i < where.length(); i++) {
				if (where.charAt(i) == '?')
					c++;
			}
			if (c > 0) {
				int rows = tableArgs.getRowCount();
				if (c != rows) {
					JOptionPane.showMessageDialog(this, dm.getMessage("dialogwhere.argerror")); // "对应参数的个数与参数的个数不一致！"
					return;
				}
			}
			// 确认表达式不能为空
			String colName = tableArgs.getColumnName(COL_EXP);
			if (!tableArgs.verifyColumnData(COL_EXP, colName, true, this)) {
				return;
			}
		}

		// The window size is stored before disposing on every exit path: OK, Cancel and frame
		// close.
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
	 * Only OK and Cancel register this dialog as their listener, so any source other than OK is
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
}
