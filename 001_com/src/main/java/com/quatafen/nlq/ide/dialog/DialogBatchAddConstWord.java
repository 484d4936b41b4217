/*
 * Offers a modal checklist of candidate constant words with a name column and a real-value column.
 * A caller passes the names already in use to the constructor, seeds rows with setValues, shows
 * the dialog and then reads getOption. When that is OK_OPTION, getNames and getValues return the
 * checked names and their values. OK closes only after the name column passes verifyColumnData, so
 * an invalid name keeps the dialog open.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.base.JTableEx;
import com.quatafen.nlq.ide.base.TableSelectName;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DialogBatchAddConstWord extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private int option = JOptionPane.CLOSED_OPTION; // 选中的按钮(-1：其他，0：确定，2：取消)
	private MessageManager messageManager = IdeMessage.get();
	
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	
	/**
	 * Column indexes passed to tableSelect for the name cell and the value cell of each row.
	 */
	private final int COL_NAME = 1;
	private final int COL_VALUE = 2;
	
	private final String constWordName = messageManager.getMessage("paneldimword.constwordname"); // 常量词名称
	private final String realValueName = messageManager.getMessage("paneldimword.realvalue");
	private TableSelectName tableSelect = new TableSelectName(this, new String[]{constWordName, realValueName}, true);
	

	/**
	 * 构造函数
	 * @param existNames	已经添加过的常量词名称
	 */
	public DialogBatchAddConstWord(Vector<String> existNames) {
		super(GVQuery.appFrame, IdeMessage.get().getMessage("gmdql.baddbatch"), true);
		try {
			// Any exception during setup is reported with showException, and the dialog is still
			// constructed.
			initComponents();
			this.setSize(500, 400);
			GMQuery.setDialogDefaultButton(this, okButton, cancelButton);
			this.setResizable(true);
			
			tableSelect.setExistNames(existNames);
		} catch (Exception ex) {
			GMQuery.showException(this, ex);
		}
	}

	/**
	 * 返回按钮
	 * 
	 * @return
	 */
	public int getOption() {
		return option;
	}

	/**
	 * 设置初始值
	 * @param seq
	 */
	public void setValues(Sequence seq) {
		// A null sequence leaves the table unchanged.
		if (seq == null) return;
		
		JTableEx jTable = tableSelect.getJTable();
		
		int len = seq.length();
		// Sequence is read from index 1 to length, and each element fills both cells. A sequence
		// of a and b gives rows (a, a) and (b, b), and every row is then checked.
		for(int i = 1; i <= len; i++) {
			int row = jTable.addRow(false);
			Object val = seq.get(i);
			tableSelect.setValueAt(val, row, COL_NAME);
			tableSelect.setValueAt(val, row, COL_VALUE);
		}
		
		jTable.resetIndex();
		tableSelect.selectAll(true);
	}
	/**
	 * 取常量词名称
	 * @return
	 */
	public String[] getNames() {
		return tableSelect.getSelectedNames();
	}
	
	/**
	 * 常量词的真实值
	 * @return
	 */
	public Object[] getValues() {
		int[] indexes = tableSelect.getSelectedIndexes();
		// Returns null when tableSelect reports no selected indexes.
		if (indexes == null) return null;
			
		Object[] values = new Object[indexes.length];
		int index = 0;
		// One value per selected index, read from the value column, in the order
		// getSelectedIndexes returns.
		for(int i = 0; i < indexes.length; i++) {
			values[index] = tableSelect.getValueAt(indexes[i], COL_VALUE);
			index++;
		}
		
		return values;
	}

	/**
	 * 关闭窗口，保存窗口大小调整，资源释放
	 */
	private void closeWindow() {
		// The window size is recorded through GMQuery before dispose releases the dialog.
		GMQuery.setWindowDimension(this);
		dispose();
	}

	/**
	 * 按钮监听
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(okButton)) {
			// On a failed check this returns with option still unchanged, so the dialog stays
			// open.
			if (!tableSelect.verifyColumnData(COL_NAME, constWordName, false)) {//检查常量词名称列
				return;
			}
			option = JOptionPane.OK_OPTION;
			closeWindow();
		} else if (c.equals(cancelButton)) {
			option = JOptionPane.CANCEL_OPTION;
			closeWindow();
		}
	}

	/**
	 * 初始化界面
	 */
	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(VFlowLayout.TOP);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);
		panelEast.add(okButton);
		panelEast.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(messageManager.getMessage("button.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(messageManager.getMessage("button.cancel"));
		cancelButton.setMnemonic('C');
		getContentPane().add(panelEast, BorderLayout.EAST);
		getContentPane().add(tableSelect, BorderLayout.CENTER);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing from the title bar resets option to CLOSED_OPTION, so callers can tell
				// it apart from OK and cancel.
				option = JOptionPane.CLOSED_OPTION;
				closeWindow();
			}
		});
	}

}
