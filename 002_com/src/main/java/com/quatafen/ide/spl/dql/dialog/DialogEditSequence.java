/*
 * Modal dialog that edits a Sequence as table rows, one element per row in the value column.
 * Callers fill it with setSequence or setObject before showing it. The buttons add, insert, delete
 * and move rows. OK checks the value column and records OK_OPTION, while cancel and the window
 * close button only dispose. After the dialog closes, callers read getOption and then getSequence
 * or getSequenceString, which rebuild a Sequence from the value column and turn parsable text into
 * typed values.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.JTableEx;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DialogEditSequence extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Table column that holds the element values; every read and write of sequence data goes
	 * through this index.
	 */
	private final int valueColumn = 1;
	private MessageManager messages = IdeDqlMessage.get();
	private final String indexTitle = messages.getMessage("tableselectname.index");
	private final String valueTitle = messages.getMessage("tableselectname.value");
	private JTableEx table = new JTableEx(indexTitle + "," + valueTitle);
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JButton addButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton upButton = new JButton();
	private JButton downButton = new JButton();
	private JButton insertButton = new JButton();
	/**
	 * Only a successful OK sets OK_OPTION, so every other way of closing leaves the result
	 * reported as cancelled.
	 */
	private int option = JOptionPane.CANCEL_OPTION;
	/**
	 * Passed to verifyColumnData when OK is pressed.
	 */
	private boolean caseRepeat;// 是否允许有重复名

	/**
	 * 构造函数
	 * 
	 */
	public DialogEditSequence(boolean caseRepeat) {
		// The title given here is replaced a few lines later by setTitle with the localized
		// message.
		super(GVDql.appFrame, "\u503c\u7f16\u8f91", true);
		// Errors while building the UI are shown to the user rather than thrown, so construction
		// still returns a dialog.
		try {
			this.caseRepeat = caseRepeat;
			initUI();
			// The dialog is 400 pixels wide for Chinese and 480 otherwise, and 300 high in both
			// cases.
			setSize(GMDql.isChineseLanguage() ? 400 : 480, 300);
			setTitle(messages.getMessage("dialogeditseries.editvalue"));
			GMDql.setDialogDefaultButton(this, okButton,cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this,ex);
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * 设置序列
	 * 
	 * @param seq
	 *            Sequence
	 */
	public void setSequence(Sequence seq) {
		// A null sequence leaves the table as it is; rows are appended to any existing rows, never
		// cleared.
		if (seq == null) {
			return;
		}
		int len = seq.length();
		// Sequence positions start at 1; each value goes into the row just appended at the end.
		for (int i = 1; i <= len; i++) {
			table.addRow();
			table.data.setValueAt(seq.get(i), table.getRowCount() - 1, valueColumn);
		}
	}

	public Sequence getSequence() {
		// An empty table yields null rather than an empty Sequence, and getSequenceString passes
		// that null on to sequence2String.
		if (table.getRowCount() == 0) {
			return null;
		}
		Sequence seq = new Sequence();
		for (int i = 0; i < table.getRowCount(); i++) {
			Object val = table.data.getValueAt(i, valueColumn);
			// Cells that pass isValidString are parsed by Variant.parse, and the parsed object
			// replaces the text only when it is not a String, for example a number. Otherwise the
			// original cell value is kept.
			if(StringUtils.isValidString(val)){
				Object tmp = Variant.parse((String)val);
				if(!(tmp instanceof String)){
					val = tmp;
				}
			}
			// Every row adds exactly one element, nulls included, so the sequence length equals
			// the row count.
			seq.add(val);
		}
		return seq;
	}

	public String getSequenceString() {
		Sequence seq = getSequence();
		return GMDql.sequence2String(seq);
	}

	/**
	 * 根据对象obj设置编辑框的值
	 * @param obj Object
	 */
	public void setObject(Object obj){
		// Null adds nothing, because setSequence returns at once on null.
		if(obj == null){
			setSequence(null);
		}else{
			Sequence seq = null;
			if(obj instanceof Sequence){
				seq = (Sequence)obj;
			}else{
				// Any object that is not a Sequence must be a String, which GMDql.string2Sequence
				// converts; other types fail this cast.
				String str = (String)obj;
				seq = GMDql.string2Sequence(str);
			}
			setSequence(seq);
		}
	}
	/**
	 * 初始化界面
	 * 
	 * @throws Exception
	 */
	private void initUI() throws Exception {
		okButton.setMnemonic('O');
		okButton.setText(messages.getMessage("button.ok"));
		okButton.addActionListener(new DialogEditSequence_jBOK_actionAdapter(this));
		cancelButton.setMnemonic('C');
		cancelButton.setText(messages.getMessage("button.cancel"));
		cancelButton.addActionListener(new DialogEditSequence_jBCancel_actionAdapter(this));
		addButton.setMnemonic('A');
		addButton.setText(messages.getMessage("button.add"));
		addButton.addActionListener(new DialogEditSequence_jBAdd_actionAdapter(this));
		deleteButton.setMnemonic('D');
		deleteButton.setText(messages.getMessage("button.delete"));
		deleteButton.addActionListener(new DialogEditSequenceActionAdapter(this));
		// The default close is disabled so this_windowClosing handles it, saving the window
		// dimension before disposing.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new DialogEditSequence_this_windowAdapter(this));
		upButton.setMnemonic('U');
		upButton.setText(messages.getMessage("button.up"));
		upButton.addActionListener(new DialogEditSequence_jBUp_actionAdapter(this));
		downButton.setMnemonic('W');
		downButton.setText(messages.getMessage("button.down"));
		downButton.addActionListener(new DialogEditSequence_jBDown_actionAdapter(this));
		insertButton.setMnemonic('I');
		insertButton.setText(messages.getMessage("button.insert"));
		insertButton.addActionListener(new DialogEditSequence_jBInsert_actionAdapter(this));
		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		JPanel jPEast = new JPanel(new VFlowLayout());
		jPEast.add(okButton, null);
		jPEast.add(cancelButton, null);
		// An empty panel separates OK and Cancel from the row-editing buttons in the vertical
		// button column.
		jPEast.add(new JPanel(), null);
		jPEast.add(addButton, null);
		jPEast.add(insertButton, null);
		jPEast.add(deleteButton, null);
		jPEast.add(upButton, null);
		jPEast.add(downButton, null);
		getContentPane().add(jPEast, BorderLayout.EAST);
		GMDql.initTable(table);
	}

	/**
	 * 确定
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		// If the value column fails verification the dialog stays open and option is unchanged.
		if (!table.verifyColumnData(valueColumn, valueTitle, caseRepeat, this)) {
			return;
		}
		option = JOptionPane.OK_OPTION;
		// Every closing path saves the window dimension before dispose.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 取消
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBCancel_actionPerformed(ActionEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 添加行
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBAdd_actionPerformed(ActionEvent e) {
		table.addRow();
	}

	/**
	 * 删除行
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBDelete_actionPerformed(ActionEvent e) {
		table.deleteSelectedRows();
	}

	/**
	 * 关闭事件
	 * 
	 * @param e
	 *            WindowEvent
	 */
	void this_windowClosing(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 上移
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBUp_actionPerformed(ActionEvent e) {
		table.shiftUp();
	}

	/**
	 * 下移
	 * 
	 * @param e
	 *            ActionEvent
	 */
	void jBDown_actionPerformed(ActionEvent e) {
		table.shiftDown();
	}

	/**
	 * 插入行
	 * @param e ActionEvent
	 */
	void jBInsert_actionPerformed(ActionEvent e) {
		// Inserts a blank row, with one null cell per column, at the selected row index.
		table.insertRow(table.getSelectedRow(), new Object[2]);
	}

}
