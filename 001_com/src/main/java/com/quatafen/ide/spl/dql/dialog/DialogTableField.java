/*
 * Modal dialog in which the user ticks tables in a left list and, for the current table, ticks
 * fields in a right list, building a map from each table name to its chosen fields. The
 * constructor receives every table's full field array. When the current row of the left list
 * changes, storeFields saves the row being left and loadFields fills the right list for the new
 * row, so selectedMap keeps every table's choice while the right list shows one table at a time.
 * The initializing flag is true during construction, so the list hooks ignore events fired while
 * the lists are filled. On OK, unticked tables are dropped from selectedMap and option becomes
 * YES_OPTION; after the modal dialog returns, callers read getOption, getSelectedMap and getOpt.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.TableSelectName;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * 选择表和字段的对话框
 * Selection of tables and fields
 *
 */
public class DialogTableField extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private MessageManager messages = IdeDqlMessage.get();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	TableSelectName leftTable;
	TableSelectName rightFields;
	// 选项值
	private int option = -1;
	/**
	 * Full field array for each table as passed in, kept in insertion order; loadFields reads it
	 * to fill the right list, and a null array for a table leaves that list empty.
	 */
	LinkedHashMap<String, String[]> tableFieldMap = null;
	// 用户选择的表名-字段列表的对应关系
	Map<String, String[]> selectedMap = new HashMap<String, String[]>();
	// 是否正在初始化界面
	boolean initializing = true;
	private JLabel optLabel = new JLabel(messages.getMessage("dialogtablefield.opt"));
	// 如果存在同名的表或视图操作选项
	private JComboBoxEx optCombo = new JComboBoxEx();
	/**
	 * Static, so the index last read through getOpt preselects the duplicate-handling choice in
	 * the next dialog created in the same JVM.
	 */
	private static int lastOption = 0;

	/**
	 * 构造函数
	 * 
	 * @param tableFieldMap
	 *            表-字段的对应关系
	 * @param labels
	 *            标签列表
	 * @param title
	 *            标题
	 */
	public DialogTableField(LinkedHashMap<String, String[]> tableFieldMap, String[] labels, String title) {
		this(tableFieldMap, labels, title, null);
	}

	/**
	 * 构造函数
	 * 
	 * @param tableFieldMap
	 *            表-字段的对应关系
	 * @param labels
	 *            标签列表
	 * @param title
	 *            标题
	 * @param existTables
	 *            已存在的表名表 增加时需要判断是否已经有重复的表了，需要写覆盖、替换等操作
	 */
	public DialogTableField(LinkedHashMap<String, String[]> tableFieldMap, String[] labels, String title,
			Vector<String> existTables) {
		// Modal, with the application frame as owner, so showing the dialog blocks the caller
		// until closeDialog disposes it.
		super(GVDql.appFrame, title, true);
		this.tableFieldMap = tableFieldMap;
		try {
			initializing = true;
			initComponents(labels, existTables);
			this.setSize(650, 450);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			GMDql.showException(e);
		} finally {
			// Cleared in finally, so the list hooks start reacting even if building the layout
			// threw and the error was shown.
			initializing = false;
		}
	}

	public int getOption() {
		return option;
	}

	/**
	 * 取用户选择的表-字段的对应关系map
	 * 
	 * @return
	 */
	public Map<String, String[]> getSelectedMap() {
		return selectedMap;
	}

	/**
	 * 取操作选项
	 * 
	 * @return
	 */
	public int getOpt() {
		// Reading the choice also stores it in lastOption; the index follows the codes filled in
		// initComponents: 0 backup, 1 ignore, 2 replace.
		lastOption = optCombo.getSelectedIndex();
		return lastOption;
	}

	private void initComponents(String[] labels, Vector<String> existTables) {
		// labels needs at least two entries: index 0 titles the table list and index 1 the field
		// list.
		leftTable = new DialogTableFieldTableSelect(this, labels[0]);
		rightFields = new DialogTableFieldFieldSelect(this, labels[1]);
		getContentPane().setLayout(new BorderLayout());
		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(0);
		vf.setHorizontalFill(true);
		panelEast.setLayout(vf);
		panelEast.add(okButton);
		panelEast.add(cancelButton);
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		okButton.setText(messages.getMessage("button.ok"));
		okButton.setMnemonic('O');
		cancelButton.setText(messages.getMessage("button.cancel"));
		cancelButton.setMnemonic('C');
		this.getContentPane().add(panelEast, BorderLayout.EAST);
		// 中间面板放置两个表格
		JPanel panelTableFields = new JPanel(new GridLayout(1, 2));
		JPanel panelLeft = new JPanel(new GridBagLayout());
		JPanel panelRight = new JPanel(new GridBagLayout());
		panelLeft.add(leftTable, GMDql.getGBC(2, 1, true, true));
		panelLeft.add(new JLabel(labels[0]), GMDql.getGBC(1, 1));
		panelRight.add(rightFields, GMDql.getGBC(2, 1, true, true));
		panelRight.add(new JLabel(labels[1]), GMDql.getGBC(1, 1));
		panelTableFields.add(panelLeft);
		panelTableFields.add(panelRight);
		JPanel panelCenter = new JPanel(new BorderLayout());
		panelCenter.add(panelTableFields, BorderLayout.CENTER);
		// 如果参数传递了表名表，则说明是增加，需要写已存在操作选项：备份、忽略、替换
		if (existTables != null) {
			leftTable.setExistNames(existTables);
			Vector<Integer> codes = new Vector<Integer>();
			Vector<String> disps = new Vector<String>();
			codes.add(Integer.valueOf(0));
			codes.add(Integer.valueOf(1));
			codes.add(Integer.valueOf(2));
			disps.add(GCDql.LABEL_BAK);
			disps.add(GCDql.LABEL_IGNORE);
			disps.add(GCDql.LABEL_REPLACE);
			optCombo.x_setData(codes, disps);
			// Restores the choice from the previous dialog; on the first use this is index 0, the
			// backup option.
			optCombo.setSelectedIndex(lastOption);
			// 写到界面上
			JPanel panelOpt = new JPanel(new GridBagLayout());
			panelOpt.add(optLabel, GMDql.getGBC(0, 0));
			panelOpt.add(optCombo, GMDql.getGBC(0, 1));
			panelOpt.add(new JPanel(), GMDql.getGBC(0, 2, true));
			panelCenter.add(panelOpt, BorderLayout.SOUTH);
		}
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});
		leftTable.setExistColor(false);
		rightFields.setExistColor(false);
		// 填写表格
		if (tableFieldMap != null && !tableFieldMap.isEmpty()) {
			// selectedMap starts as a shallow copy that holds every table with all its fields, so
			// pressing OK at once returns the whole input; copying keeps later edits out of
			// tableFieldMap.
			selectedMap = (Map<String, String[]>) tableFieldMap.clone();
			Vector<String> tns = new Vector<String>();
			for (Iterator<String> it = tableFieldMap.keySet().iterator(); it.hasNext();) {
				tns.add(it.next());
			}
			leftTable.setExistNames(tns);
			leftTable.setNames(tns, false, true);
		}
		// 刷新右侧字段
		loadFields(this.leftTable.getSelectedRow());
	}

	/**
	 * 保存用户的字段选择
	 * 
	 * @param row
	 */
	void storeFields(int row) {
		// Only a ticked table has its field choice recorded; an unticked table keeps whatever
		// entry selectedMap already holds.
		if (row < 0)
			return;
		if (!leftTable.isRowSelected(row)) {
			return;
		}
		String tableName = (String) leftTable.getValueAt(row, 1);
		String[] fields = rightFields.getSelectedNames();
		// An empty choice is stored as null, which loadFields treats like no stored choice and
		// lists the fields with the plain setNames call.
		if (fields == null || fields.length == 0)
			selectedMap.put(tableName, null);
		else
			selectedMap.put(tableName, fields);
	}

	/**
	 * Shows the fields of the table at row. A negative row or a null field array clears the list;
	 * a non-empty stored choice is passed as exist names before all fields are listed.
	 */
	void loadFields(int row) {
		if (row < 0) {
			rightFields.setNames(null);
			return;
		}
		Object tableName = leftTable.getValueAt(row, 1);
		String[] fields = tableFieldMap.get(tableName);
		if (fields == null) {
			rightFields.setNames(null);
		} else {
			Vector<String> vFields = new Vector<String>();
			for (int i = 0; i < fields.length; i++) {
				vFields.add(fields[i]);
			}
			// 设置用户选择的字段
			String[] selectedFields = selectedMap.get(tableName);
			if (selectedFields == null || selectedFields.length == 0) {
				// 当前表没有选择字段，只列出全部字段
				rightFields.setNames(vFields);
			} else {
				Vector<String> existNames = new Vector<String>();
				for (int i = 0; i < selectedFields.length; i++) {
					existNames.add(selectedFields[i]);
				}
				rightFields.setExistNames(existNames);
				rightFields.setNames(vFields, false, true);
			}
		}
	}

	/**
	 * 关闭窗口
	 */
	private void closeDialog() {
		// Saves the window size before dispose, so every close path records it.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 按钮事件
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(okButton)) {
			// 保存最后选择的字段
			storeFields(leftTable.getSelectedRow());
			// 移除未选择的表
			int count = leftTable.getRowCount();
			// Example: with tables A, B and C and only A and C ticked, B is removed; A and C stay,
			// with a null value for any table whose fields were all unticked.
			for (int i = 0; i < count; i++) {
				if (!leftTable.isRowSelected(i)) {
					selectedMap.remove(leftTable.getValueAt(i, 1));
				}
			}
			option = JOptionPane.YES_OPTION;
			closeDialog();
		} else if (c.equals(cancelButton)) {
			option = JOptionPane.CANCEL_OPTION;
			closeDialog();
		}
	}
}
