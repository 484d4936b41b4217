/*
 * A modal dialog that lists the attach's non-dimension fields in a table with a checkbox column
 * and, on Execute, evaluates an alter expression that removes the checked fields in the given
 * Context. The constructor builds the layout and the select-all and select-none buttons, sets up
 * the table columns, fills the rows, then loads localized texts. The checkbox column is the shared
 * state: the select buttons write to it, and the execute check and getSPLExp read it. getOption
 * reports OK only after a successful run and CANCEL after Close.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.Context;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
 * 用于生成删除列代码的对话框
 *
 */
public class DialogDeleteCol extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	static MessageManager mm = DftMessage.get();

	private int m_option = JOptionPane.CLOSED_OPTION;
	JPanel panelRight = new JPanel();
	JButton jBExecute = new JButton();
	JButton jBClose = new JButton();
	JPanel panelCenter = new JPanel(new GridBagLayout());
	JButton selectAll, selectNone;
	/**
	 * Column positions shared by rqInit, refreshTableCols, selectAllFields and getSPLExp; changing
	 * one means changing every use.
	 */
	static int COL_INDEX = 0;	// 自动序号
	static int COL_FIELD = 1;	// 字段名
	static int COL_CHOICE = 2;	// checkbox，操作标志
	JLabel label = new JLabel("选择要删除的字段");
	JTableEx tableCols = new JTableEx(mm.getMessage("DialogSetOperator.keys"));
	JScrollPane spTableCols = new JScrollPane(tableCols);

	transient Context context;
	transient Attach attach;

	/**
	 * 构造函数
	 * 
	 * @param title
	 * @param ctx
	 * @param attach
	 */
	public DialogDeleteCol(String title, Context ctx, Attach attach) {
		super(GV.appFrame, title, true);
		try {
			this.context = ctx;
			this.attach = attach;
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
	 * 获取操作执行的类型
	 * 
	 * @return
	 *         <li>0：正常执行</li>
	 *         <li>2：取消执行</li>
	 *         <li>-1：初始不明</li>
	 */
	public int getOption() {
		return m_option;
	}

	/**
	 * 刷新字段列表内容
	 */
	private void refreshTableCols() {
		// Each row holds a 0 placeholder in the index column, the field name and an unchecked
		// Boolean. Dimension fields are skipped, so they can never be offered for deletion.
		tableCols.removeAllRows();
		ArrayList<Field> fields = attach.getFields();
		for (Field field : fields) {
			if(field.isDim()) continue;
			tableCols.addRow(new Object[] { 0, field.getName(), false });
		}
	}

	private void resetLangText() {
		jBExecute.setText(mm.getMessage("button.execute"));
		jBClose.setText(mm.getMessage("button.close"));
		label.setText(mm.getMessage("DialogDeleteCol.label"));
	}

	// 选择或者取消全部列
	private void selectAllFields(JTableEx tableObj, boolean select) {
		int size = tableObj.getRowCount();
		for (int r = 0; r < size; r++) {
			// Writes Boolean values, which the Boolean casts in getSPLExp and
			// jBExecute_actionPerformed depend on.
			tableObj.setValueAt(select, r, COL_CHOICE);
		}
	}

	private void init() throws Exception {
		this.getContentPane().setLayout(new BorderLayout());
		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);

		jBExecute.setDefaultCapable(true);
		jBExecute.setMnemonic('E');
		jBExecute.addActionListener(this);
		jBClose.setMnemonic('C');
		jBClose.setDefaultCapable(false);
		jBClose.addActionListener(this);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				windowClose();
			}
		});

		// 字段选择
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object obj = e.getSource();
				if (obj == selectAll) {
					selectAllFields(tableCols, true);
				} else if (obj == selectNone) {
					selectAllFields(tableCols, false);
				}
			}
		};
		String msg = mm.getMessage("label.selectall");
		selectAll = IdeUtil.createButton("selectall", msg, al);
		msg = mm.getMessage("label.selectnone");
		selectNone = IdeUtil.createButton("selectnone", msg, al);
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(label, GM.getGBC(1, 1, false, false));
		tmp.add(new JLabel(), GM.getGBC(1, 2, true, false));// 标签没有占满空间时
		tmp.add(selectAll, GM.getGBC(1, 3, false, false, 3, 3));
		tmp.add(selectNone, GM.getGBC(1, 4, false, false, 3, 3));
		panelCenter.add(tmp, GM.getGBC(1, 1, true));
		panelCenter.add(spTableCols, GM.getGBC(2, 1, true, true));

		panelRight.add(jBExecute);
		panelRight.add(jBClose);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelRight, BorderLayout.EAST);

		setResizable(true);
	}

	private void rqInit() throws Exception {
		// Needs the table that init placed in the scroll pane; the column setup comes before
		// refreshTableCols so new rows appear with a checkbox and a read-only name.
		tableCols.setIndexCol(COL_INDEX);
		tableCols.setColumnCheckBox(COL_CHOICE);
		tableCols.setColumnEditable(COL_FIELD, false);
		tableCols.setColumnFixedWidth(COL_CHOICE, 60);
		refreshTableCols();
	}

	/**
	 * Joins the checked names with commas after the semicolon in the call. For a table T with a
	 * and c checked, the result is "T.alter(;a,c)". With nothing checked it would be "T.alter(;)",
	 * which the execute method prevents.
	 */
	public String getSPLExp() {
		StringBuffer sb = new StringBuffer();
		sb.append(attach.getName() + ".alter(;");
		String name;
		int rows = tableCols.getRowCount();
		boolean first = true;
		for (int r = 0; r < rows; r++) {
			name = (String) tableCols.getValueAt(r, COL_FIELD);
			// Assumes every cell in the choice column holds a Boolean, as refreshTableCols and
			// selectAllFields write them.
			boolean isSelect = ((Boolean) tableCols.getValueAt(r, COL_CHOICE)).booleanValue();
			if (isSelect) {
				if (first) {
					first = false;
				} else {
					sb.append(",");
				}
				sb.append(name);
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * 点击执行时执行
	 */
	void jBExecute_actionPerformed() {
		// 需要做基本的界面检查
		boolean select = false;
		// Stops at the first checked row; at least one is needed before asking for confirmation.
		int rows = tableCols.getRowCount();
		for (int i = 0; i < rows; i++) {
			boolean b = ((Boolean) tableCols.getValueAt(i, COL_CHOICE)).booleanValue();
			if (b) {
				select = true;
				break;
			}
		}
		if (!select) {
			JOptionPane.showMessageDialog(GV.appFrame,
					mm.getMessage("DialogDeleteCol.emptyfields"));
			return;
		}
		int o = JOptionPane.showConfirmDialog(GV.appFrame,
				mm.getMessage("DialogDeleteCol.execute"), mm
						.getMessage("public.hint"), JOptionPane.YES_NO_OPTION);
		// Closing the confirm box returns CLOSED_OPTION, not NO_OPTION, so anything but Yes
		// stops here.
		if (o != JOptionPane.YES_OPTION)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		String exp = getSPLExp();
		// On failure the error is shown and the method returns with the dialog still open and
		// m_option unchanged; the finally block restores the cursor on both paths.
		try {
			IdeUtil.calculate(context, exp);
		} catch (Exception e) {
			GM.showException(e);
			return;
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
		// 程序走到这里应该取消对话框了
		m_option = JOptionPane.OK_OPTION;
		setCursor(Cursor.getDefaultCursor());
		JOptionPane.showMessageDialog(GV.appFrame,
				mm.getMessage("DialogDeleteCol.finish"));
		dispose();
	}

	void jBClose_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = JOptionPane.CANCEL_OPTION;
		dispose();
	}

	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	public void actionPerformed(ActionEvent e) {
		// Only Execute and Close register this listener, so any source other than Execute is
		// handled as Close; the select buttons use their own listener set up in init.
		JButton btn = (JButton) e.getSource();
		if (btn == jBExecute) {
			jBExecute_actionPerformed();
		} else {
			jBClose_actionPerformed();
		}
	}
}
