/*
 * Modal dialog that lets the user tick tables and, per table, fields, from a table-to-fields map
 * given at construction. The left TableSelectName lists table names and the right one lists the
 * fields of the current table row. Switching rows stores the right-hand ticks into selectedMap and
 * redraws the right list from it. The initializing flag mutes every listener while the constructor
 * fills both lists. Callers read getOption, getSelectedMap and, when existing tables were given,
 * getOpt after the dialog closes.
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
import javax.swing.JPanel;

/**
 * 表和字段选择对话框类
 */
public class DialogTableField extends JDialog implements ActionListener {
	/**
	 * 序列版本号
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 消息管理器
	 */
	private MessageManager messages = IdeDqlMessage.get();

	/**
	 * 确定键
	 */
	private JButton okButton = new JButton();

	/**
	 * 取消键
	 */
	private JButton cancelButton = new JButton();

	/**
	 * 表选择器
	 */
	private TableSelectName tableSelect;

	/**
	 * 字段选择器
	 */
	private TableSelectName fieldSelect;

	/**
	 * 按下的键
	 */
	private int option = -1;

	/**
	 * 表和字段的映射,key=表名,value=这个表的字段组
	 */
	private LinkedHashMap<String, String[]> tableFieldMap = null;
	
	/**
	 * 选中的表和字段映射,key=表名,value=这个表的字段组
	 */
	private Map<String, String[]> selectedMap = new HashMap<String, String[]>();

	/**
	 * 是否初始化状态
	 */
	private boolean initializing = true;

	/**
	 * 构造对话框
	 * 
	 * @param tableFieldMap 待选字段组
	 * @param labels        标签组
	 * @param title         标题
	 */
	public DialogTableField(LinkedHashMap<String, String[]> tableFieldMap,
			String[] labels, String title) {
		this(tableFieldMap, labels, title, null);
	}

	/**
	 * 构造对话框
	 * 
	 * @param tableFieldMap 待选字段组
	 * @param labels        标签组
	 * @param title         标题
	 * @param existTables   已选表组
	 */
	public DialogTableField(LinkedHashMap<String, String[]> tableFieldMap,
			String[] labels, String title, Vector<String> existTables) {
		// The initializing flag stays true until finally, so the selection callbacks below ignore
		// events fired while the lists are filled; finally also runs on the early return after an
		// exception.
		super(GVDql.appFrame, title, true); 
		this.tableFieldMap = tableFieldMap;
		try {
			initializing = true;
			layoutComponents(labels, existTables);
			setSize(650, 450);
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception e) {
			GMDql.showException(this, e);
			return;
		} finally {
			initializing = false;
		}

	}

	/**
	 * 返回操作码
	 * 
	 * @return 操作码
	 */
	public int getOption() {
		return option;
	}
	
	/**
	 * 获取选中的表和字段映射
	 * @return 选中的表和字段映射
	 */
	public Map<String, String[]> getSelectedMap(){
		return selectedMap;
	}

	/**
	 * 标签
	 */
	private JLabel optLabel = new JLabel(messages
			.getMessage("dialogtablefield.opt"));

	/**
	 * 下拉框
	 */
	private JComboBoxEx optCombo = new JComboBoxEx();

	/**
	 * 返回操作码
	 * 
	 * @return 操作码
	 */
	public int getOpt() {
		// The combo index (0, 1 or 2, in the order backup, ignore, replace added in
		// layoutComponents) is saved in the static lastOption, so the next dialog preselects it.
		lastOption = optCombo.getSelectedIndex();
		return lastOption;
	}

	/**
	 * 最后一次选择数据
	 */
	private static int lastOption = 0;

	/**
	 * 设置面板布局
	 * 
	 * @param labels      标签组
	 * @param existTables 已选择表名集合
	 */
	private void layoutComponents(String[] labels, Vector<String> existTables) {
		// Column 1 of both TableSelectName tables holds the name, as every getValueAt(row, 1) here
		// reads it.
		tableSelect = new TableSelectName(this, labels[0]) {
			private static final long serialVersionUID = 1L;
			/**
			 * 当前选择行发生改变时调用该方法。
			 */
			public void rowChanged(int oldRowIndex, int newRowIndex) {
				if (initializing)
					return;
				// Stores the old row's ticked fields before showing the new row, because
				// showFields rebuilds the right list and would lose unsaved ticks.
				storeFields(oldRowIndex);
				showFields(newRowIndex);
			}

			/**
			 * 点击行事件，选择或取消。
			 */
			public void rowSelectedChanged(int row, boolean selected) {
				if (initializing)
					return;
				String tableName = (String) tableSelect.getValueAt(row, 1);
				if (selected) {
					selectedMap.put(tableName, tableFieldMap
							.get(tableName));
				} else {
					// An unticked table keeps its key with a null value; the OK handler removes
					// keys of unticked rows.
					selectedMap.put(tableName, null);
				}
				// Only the row whose fields are on display needs redrawing, so the field ticks
				// follow the table's new state.
				if (lastSelectedRow == row) {
					showFields(row);
				}
			}

			/**
			 * 全选或全不选时响应。
			 */
			public void allRowsSelected(boolean selectOrNot, boolean isButton) {
				if (initializing)
					return;
				if (selectOrNot) {
					// A shallow clone of the full map, so ticking all tables selects every field
					// of every table; the field arrays are shared with tableFieldMap.
					selectedMap = (Map<String, String[]>) tableFieldMap.clone();
				} else {
					selectedMap.clear();
				}
				if (isButton) {
					showFields(tableSelect.getSelectedRow());
				}
			}
		};
		fieldSelect = new TableSelectName(this, labels[1]) {
			/**
			 * 序列版本号
			 */
			private static final long serialVersionUID = 1L;

			public void rowSelectedChanged(int row, boolean selected) {
				if (initializing)
					return;
				if (selected) {
					// Ticking any field also ticks its owning table, so a table with chosen fields
					// is never dropped on OK.
					int r = tableSelect.getSelectedRow();
					if (!tableSelect.isRowSelected(r)) {
						tableSelect.setRowSelected(r, true);
					}
				}
			}

			public void allRowsSelected(boolean selectOrNot, boolean isButton) {
				if (initializing)
					return;
				int row = tableSelect.getSelectedRow();
				// Both calls are made so the table row's tick and selectedMap are set together,
				// since setRowSelected alone is not shown to update selectedMap.
				tableSelect.setRowSelected(row, selectOrNot);
				tableSelect.rowSelectedChanged(row, selectOrNot);
			}
		};

		getContentPane().setLayout(new java.awt.BorderLayout());

		JPanel panelEast = new JPanel();
		VFlowLayout vf = new VFlowLayout();
		vf.setAlignment(VFlowLayout.TOP);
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
		getContentPane().add(panelEast, BorderLayout.EAST);

		// Center
		JPanel panelTableFields = new JPanel(new java.awt.GridLayout(1, 2));
		JPanel panelLeft = new JPanel(new java.awt.GridBagLayout());
		JPanel panelRight = new JPanel(new java.awt.GridBagLayout());

		panelLeft.add(tableSelect, GMDql.getGBC(2, 1, true, true));
		panelLeft.add(new JLabel(labels[0]), GMDql.getGBC(1, 1));
		panelRight.add(fieldSelect, GMDql.getGBC(2, 1, true, true));
		panelRight.add(new JLabel(labels[1]), GMDql.getGBC(1, 1));

		panelTableFields.add(panelLeft);
		panelTableFields.add(panelRight);

		JPanel panelCenter = new JPanel(new java.awt.BorderLayout());
		panelCenter.add(panelTableFields, BorderLayout.CENTER);
		// Only with existing tables does the dialog show the combo whose codes 0, 1 and 2 getOpt
		// later returns.
		if (existTables != null) {
			// 有已存在的表时,多一个选择处理方式
			tableSelect.setExistNames(existTables);
			Vector<Integer> codes = new Vector<Integer>();
			Vector<String> disps = new Vector<String>();
			codes.add(Integer.valueOf(0));
			codes.add(Integer.valueOf(1));
			codes.add(Integer.valueOf(2));
			disps.add(GCDql.LABEL_BAK);
			disps.add(GCDql.LABEL_IGNORE);
			disps.add(GCDql.LABEL_REPLACE);
			optCombo.x_setData(codes, disps);
			// lastOption is static, so the choice made in one dialog carries into the next; it is
			// updated only when getOpt is called.
			optCombo.setSelectedIndex(lastOption);
			JPanel panelOpt = new JPanel(new java.awt.GridBagLayout());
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

		tableSelect.setExistColor(false);
		fieldSelect.setExistColor(false);
		// Starting from a clone of the full map means every table and field counts as selected
		// until the user unticks something.
		if (tableFieldMap != null && !tableFieldMap.isEmpty()) {
			selectedMap = (Map<String, String[]>) tableFieldMap.clone();

			Vector<String> tns = new Vector<String>();
			Iterator<String> it = tableFieldMap.keySet().iterator();
			while (it.hasNext()) {
				tns.add(it.next());
			}
			tableSelect.setExistNames(tns);
			tableSelect.setNames(tns, false, true);
		}
		// With no table rows or no selected row this gets a negative index and clears the field
		// list.
		showFields(tableSelect.getSelectedRow());
	}

	/**
	 * 保存指定行所选的字段
	 */
	private void storeFields(int row) {
		// A negative row means no table is current; an unticked table keeps the null entry
		// rowSelectedChanged set.
		if (row < 0)
			return;
		if (!tableSelect.isRowSelected(row))
			return;
		String tableName = (String) tableSelect.getValueAt(row, 1);
		String[] fields = fieldSelect.getSelectedNames();
		// No ticked fields is stored as null, the same value as an unticked table, and showFields
		// treats null and empty alike.
		if (fields == null || fields.length == 0) {
			selectedMap.put(tableName, null);
		} else {
			selectedMap.put(tableName, fields);
		}
	}

	/**
	 * 显示字段
	 */
	private void showFields(int row) {
		// A negative row clears the field list instead of reading column 1.
		if (row < 0) {
			fieldSelect.setNames((Vector<String>) null);
			return;
		}
		Object tableName = tableSelect.getValueAt(row, 1);
		String[] fields = tableFieldMap.get(tableName);
		if (fields == null) {
			fieldSelect.setNames((Vector<String>) null);
			return;
		} else {
			Vector<String> vFields = new Vector<String>();
			for (int i = 0; i < fields.length; i++) {
				vFields.add(fields[i]);
			}
			// For example, fields {a, b, c} with stored {a} set a as an exist name before listing
			// all three; a null or empty entry lists them with no exist names.
			String[] selectedFields = selectedMap.get(tableName);
			if (selectedFields == null || selectedFields.length == 0) {
				fieldSelect.setNames(vFields);
			} else {
				Vector<String> existNames = new Vector<String>();
					for (int i = 0; i < selectedFields.length; i++) {
						existNames.add(selectedFields[i]);
					}
				fieldSelect.setExistNames(existNames);
				fieldSelect.setNames(vFields, false, true);
			}
		}
	}

	/**
	 * 关闭对话框
	 */
	private void closeDialog() { 
		// Records the window size through GMDql before dispose, on every close path.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 处理按钮事件
	 * 
	 * @param e 事件
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(okButton)) {
			// The current row is stored first, because its ticks are saved only on a row change
			// and the last edits would otherwise be lost.
			storeFields(tableSelect.getSelectedRow());
			int count = tableSelect.getRowCount();
			// Drops unticked tables, so the returned map holds only ticked tables, each mapped to
			// its fields or to null.
			for (int i = 0; i < count; i++) {
				if (!tableSelect.isRowSelected(i)) {
					selectedMap.remove(tableSelect.getValueAt(i, 1));
				}
			}
			option = 0;
			closeDialog();
		} else if (c.equals(cancelButton)) {
			// Cancel sets 2; closing the window leaves option at -1, and selectedMap may already
			// hold edits made in the dialog.
			option = 2;
			closeDialog();
		}
	}

}
