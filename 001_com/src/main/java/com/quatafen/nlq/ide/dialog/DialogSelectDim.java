/*
 * Modal dialog in which the user ticks dimension names in a TableSelectName list and confirms with
 * OK or Cancel. A caller fills the list with setDimNames and shows the dialog. Afterwards it reads
 * getOption and, on OK_OPTION, the comma-joined choice from getDimNames. Both buttons go through
 * actionPerformed, which records the option and closes the dialog via closeDialog.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.nlq.ide.GCQuery;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.ide.base.TableSelectName;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 选取维
 */
public class DialogSelectDim extends JDialog
		implements
			ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public DialogSelectDim() {
		// Field initializers at the bottom of the class run after this super call and before
		// initUI, so the buttons and the table already exist when the layout is built.
		super(GVQuery.appFrame, IdeMessage.get().getMessage("dialogselectdim.title"), true);
		try {
			initUI();
			setSize(400, 250);
			GMQuery.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			// A failure while building the UI is shown to the user, and the half-built dialog is
			// still returned.
			GMQuery.showException(this, e);
		}
	}

	/**
	 * 获取选项
	 * 
	 * @return int
	 */
	public int getOption() {
		return option;
	}

	/**
	 * 设置维列表
	 * 
	 * @param dimNames Vector 维名称列表
	 * @param namesStr String 已选取的维列表
	 */
	public void setDimNames(Vector<String> dimNames, String namesStr) {
		// Names already chosen are handed to the table as exist names before setNames fills it, so
		// they are in place when the rows are created.
		if (StringUtils.isValidString(namesStr)) {
			String[] names = LexiconConfig.splitWordNames(namesStr);
			Vector<String> existNames = new Vector<String>();
			if (names != null) {
				for (String name : names) {
					existNames.add(name);
				}
			}
			tableSelect.setExistNames(existNames);
		}
		tableSelect.setNames(dimNames, false, true);
	}

	/**
	 * 获取已选择的维
	 * 
	 * @return String
	 */
	public String getDimNames() {
		String[] names = tableSelect.getSelectedNames();
		// Returns null rather than an empty string when nothing is ticked; ticking Year and Region
		// gives "Year,Region".
		if (names != null && names.length != 0) {
			StringBuffer buf = new StringBuffer();
			for (String name : names) {
				if (buf.length() > 0) {
					buf.append(",");
				}
				buf.append(name);
			}
			return buf.toString();
		} else {
			return null;
		}
	}

	/**
	 * 按钮动作
	 * 
	 * @param e ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null) {
			return;
		} else if (c.equals(okButton)) {
			option = JOptionPane.OK_OPTION;
			closeDialog();
		} else if (c.equals(cancelButton)) {
			option = JOptionPane.CANCEL_OPTION;
			closeDialog();
		}
	}

	/**
	 * 关闭对话框
	 */
	private void closeDialog() {
		// The window dimension is recorded before dispose releases the dialog.
		GMQuery.setWindowDimension(this);
		dispose();
	}

	/**
	 * 初始化界面
	 */
	private void initUI() {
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
		tableSelect.setExistColor(false);
	}

	private MessageManager messageManager = IdeMessage.get();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	/**
	 * Stays CLOSED_OPTION if the window is closed without pressing OK or Cancel.
	 */
	private int option = JOptionPane.CLOSED_OPTION;
	private TableSelectName tableSelect = new TableSelectName(this, GCQuery.TITLE_DIM_NAME);
}
