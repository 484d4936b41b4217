/*
 * Modal dialog where the user builds rows of expression and alias for the table held in an Attach.
 * Source field names come from Attach.fieldNames; double-clicking one adds it to the selected row,
 * or to a new row with a generated alias. Execute validates the rows, asks for confirmation,
 * builds an alter expression with getSPLExp and runs it through IdeUtil.calculate in the given
 * Context. The outcome is left in m_option for the caller to read through getOption.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 计算列对话框
 *
 */
public class DialogAlter extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();

	/**
	 * Stays CLOSED_OPTION until a run succeeds (OK_OPTION) or Close is pressed (CANCEL_OPTION);
	 * closing the window leaves it unchanged.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JPanel panelRight = new JPanel();

	JPanel panelCenter = new JPanel(new GridBagLayout());
	JButton jBExecute = new JButton();
	JButton jBClose = new JButton();

	JLabel labelComputes = new JLabel("计算列");
	JButton add, delete, shiftUp, shiftDown;
	/**
	 * Column positions in tableComputes: row number, expression and alias.
	 */
	static int COL_INDEX = 0;
	static int COL_EXPS = 1;
	static int COL_ALIAS = 2;
	JTableEx tableComputes = new JTableEx(mm
			.getMessage("DialogCompute.tableComputes"));
	JScrollPane spComputes = new JScrollPane(tableComputes);

	JLabel labelList = new JLabel("源字段(双击选出)");
	JListEx fieldList = new JListEx();

	transient Context context;
	transient Attach attach;

	public DialogAlter(Context ctx, Attach attach) {
		super(GV.appFrame, "计算列", true);
		try {
			context = ctx;
			this.attach = attach;
			// init builds the components. rqInit then fills the field list from attach, which must
			// already be assigned. resetLangText replaces the built-in label texts with localized
			// messages. Any exception is shown, and the dialog is still constructed.
			init();
			rqInit();
			resetLangText();
			setSize(600, 380);
			GM.setDialogDefaultButton(this, jBExecute, jBClose);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 返回用户按钮的选择
	 * 
	 * @return
	 */
	public int getOption() {
		return m_option;
	}

	private void resetLangText() {
		jBExecute.setText(mm.getMessage("button.execute"));
		jBClose.setText(mm.getMessage("button.close"));
		labelComputes.setText(mm.getMessage("label.computes"));
		labelList.setText(mm.getMessage("label.list"));
		setTitle(mm.getMessage("DialogAlter.title"));
	}

	private void addCompute(String field) {
		// Gathers the aliases already in the table and the source field names, and passes them to
		// StringUtils.getNewName as the taken names, with Compute as the prefix.
		ArrayList<String> names = new ArrayList<String>();
		int rows = tableComputes.getRowCount();
		String alias;
		for (int r = 0; r < rows; r++) {
			alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
			names.add(alias);
		}
		int size = fieldList.data.size();
		String item;
		for (int i = 0; i < size; i++) {
			item = (String) fieldList.data.getElementAt(i);
			names.add(item);
		}

		String newName = StringUtils.getNewName("Compute", names);
		int r = tableComputes.addRow();
		tableComputes.setValueAt(field, r, COL_EXPS);
		tableComputes.setValueAt(newName, r, COL_ALIAS);
	}

	/**
	 * 把文本加入表达式文本域
	 * 
	 * @param text
	 */
	void addTextToExp(String text) {
		if (!StringUtils.isValidString(text)) {
			tableComputes.requestFocus();
			return;
		}
		// With no row selected, the text becomes the expression of a new row. Otherwise it is
		// appended to the selected row's expression with a plus: expression a and field b give "a
		// + b", and an empty expression gives just "b".
		int selectRow = tableComputes.getSelectedRow();
		if (selectRow < 0) {
			addCompute(text);
		} else {
			tableComputes.acceptText();
			String tmp = (String) tableComputes.getValueAt(selectRow, COL_EXPS);
			if (StringUtils.isValidString(tmp)) {
				tmp += " + " + text;
			} else {
				tmp = text;
			}
			tableComputes.setValueAt(tmp, selectRow, COL_EXPS);
		}
	}

	private void init() throws Exception {
		getContentPane().setLayout(new BorderLayout());

		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);

		jBExecute.setDefaultCapable(true);
		jBExecute.setMnemonic('E');
		jBExecute.addActionListener(this);
		jBClose.setMnemonic('C');
		jBClose.setDefaultCapable(false);
		jBClose.addActionListener(this);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// The add, delete and shift buttons share this listener; the dialog itself handles only
		// Execute and Close.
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
				}
			}
		};

		String msg = mm.getMessage("button.add");
		add = IdeUtil.createButton("add", msg, al);
		msg = mm.getMessage("button.delete");
		delete = IdeUtil.createButton("delete", msg, al);
		msg = mm.getMessage("button.shiftup");
		shiftUp = IdeUtil.createButton("Up", msg, al);
		msg = mm.getMessage("button.shiftdown");
		shiftDown = IdeUtil.createButton("Down", msg, al);

		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(labelComputes, GM.getGBC(1, 1, false, false, 3, 3));
		tmp.add(new JLabel(), GM.getGBC(1, 2, true, false));
		tmp.add(add, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(delete, GM.getGBC(1, 4, false, false, 3, 3));
		tmp.add(shiftUp, GM.getGBC(1, 5, false, false, 3, 3));
		tmp.add(shiftDown, GM.getGBC(1, 6, false, false, 3, 3));

		panelCenter.add(tmp, GM.getGBC(1, 1, true));
		panelCenter.add(labelList, GM.getGBC(1, 2, true));
		panelCenter.add(spComputes, GM.getGBC(2, 1, true, true));
		panelCenter.add(new JScrollPane(fieldList), GM.getGBC(2, 2, true, true));

		panelRight.add(jBExecute);
		panelRight.add(jBClose);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		setResizable(true);
	}

	private void rqInit() throws Exception {
		tableComputes.setIndexCol(COL_INDEX);
		fieldList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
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

		// fieldNames is null when attach has no fields. It is passed to the list as both arguments
		// and then sorted.
		ArrayList<String> fieldNames = attach.fieldNames();
		fieldList.x_setData(fieldNames, fieldNames);
		fieldList.x_sort(true, true);
	}

	/**
	 * 执行的语句
	 * 
	 * @return
	 */
	public String getSPLExp() {
		StringBuffer sb = new StringBuffer();
		// Builds name.alter(alias:exp,...) from every row in table order: attach T with rows (c1,
		// x*2) and (c2, y) gives T.alter(c1:x*2,c2:y).
		sb.append(attach.getName() + ".alter(");
		int rows = tableComputes.getRowCount();
		String alias, exp;
		for (int r = 0; r < rows; r++) {
			alias = (String) tableComputes.getValueAt(r, COL_ALIAS);
			exp = (String) tableComputes.getValueAt(r, COL_EXPS);
			if (r > 0) {
				sb.append(",");
			}
			sb.append(alias + ":" + exp);
		}
		sb.append(")");
		return sb.toString();
	}

	void jBExecute_actionPerformed() {
		// 检查数据
		int rows = tableComputes.getRowCount();
		// An empty table is refused before anything runs, so an empty alter call is never executed
		// from here.
		if (rows == 0) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogComptue.emptyComputes"));
			return;
		}

		String colName = tableComputes.getColumnName(COL_EXPS);
		// The expression and alias columns are both checked through JTableEx.verifyColumnData; a
		// failed check returns and keeps the dialog open.
		if (!tableComputes.verifyColumnData(COL_EXPS, colName, true, this)) {
			return;
		}

		String aliasName = tableComputes.getColumnName(COL_ALIAS);
		if (!tableComputes.verifyColumnData(COL_ALIAS, aliasName, true, this)) {
			return;
		}

		int o = JOptionPane.showConfirmDialog(GV.appFrame,
				mm.getMessage("DialogAlter.execute"),
				mm.getMessage("public.hint"), JOptionPane.YES_NO_OPTION);
		// Only an explicit Yes continues; closing the confirmation box returns CLOSED_OPTION and
		// stops here as well.
		if (o != JOptionPane.YES_OPTION) {
			return;
		}
		// The wait cursor is reset in finally, so it comes back even when calculate throws.
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		String exp = getSPLExp();
		try {
			// On failure the exception is shown and the dialog stays open with m_option unchanged,
			// so the rows can be corrected.
			IdeUtil.calculate(context, exp);
		} catch (Exception x) {
			GM.showException(x);
			return;
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
		// Reached only after calculate returned normally.
		m_option = JOptionPane.OK_OPTION;
		setCursor(Cursor.getDefaultCursor());
		JOptionPane.showMessageDialog(GV.appFrame,
				mm.getMessage("DialogAlter.finish"));
		dispose();
	}

	void jBClose_actionPerformed() {
		// Saves the window size before disposing, as windowClose also does.
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// init registers this dialog as listener only on jBExecute and jBClose, so the else branch
		// handles Close.
		JButton btn = (JButton) e.getSource();
		if (btn == jBExecute) {
			jBExecute_actionPerformed();
		} else {
			jBClose_actionPerformed();
		}
	}

}
