/*
 * Edits a list of DataItem fields in a vertical split pane, with a field table on top and a
 * PanelAggrItem below it showing the aggregate-function list of the selected row. Each row keeps
 * its aggregate list in hidden column 5. When row focus moves, the lower panel's list is written
 * back into the old row and the new row's list is loaded. The dataChanging flag stops change
 * notifications and focus-driven copying while the code itself fills, deletes or reselects rows.
 * Subclasses supply dataChanged and selectActiveTab.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.app.common.Section;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.DataItem;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.dialog.DialogEditSequence;
import com.quatafen.ide.spl.dql.dialog.DialogFormat;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * 字段项及其聚合函数的编辑面板
 *
 */
public abstract class PanelFieldItem extends JSplitPane implements IPanelDql {
	/**
	 * 序列化ID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 公共消息管理器
	 */
	private MessageManager messages = IdeDqlMessage.get();
	/**
	 * 编号列标题
	 */
	private final String indexTitle = messages
			.getMessage("tableselectname.index");
	/**
	 * 格式化列标题
	 */
	private final String formatTitle = messages
			.getMessage("panelfielditem.format");
	/**
	 * 模拟值列标题
	 */
	private final String fakeValueTitle = messages
			.getMessage("panelfielditem.fakevalue");

	/**
	 * 列表隐藏列标题
	 */
	private final String aggrListTitle = "TITLE_AGGR_LIST"; // 列表隐藏列标题

	/** 字段列表，列有：编号、名称、标题、格式、模拟值、聚合函数列表 */
	JTableEx tableField = new JTableEx(
	// 编号
			new StringBuilder()
					.append(indexTitle)
					.append(",")
					// 名称
					.append(GCDql.TITLE_NAME)
					.append(",")
					// 标题
					.append(GCDql.TITLE_FIELD_TITLE).append(",")
					// 格式
					.append(formatTitle).append(",")
					// 模拟值
					.append(fakeValueTitle).append(",")
					// 聚合函数列表，该列不显示出来
					.append(aggrListTitle).toString()) {

		private static final long serialVersionUID = 1L;

		public void setValueAt(Object aValue, int row, int col) {
			// Returns without storing or notifying when isItemDataChanged reports the value as
			// unchanged.
			if (!isItemDataChanged(row, col, aValue)) {
				return;
			}
			// 将值保存到表格中
			super.setValueAt(aValue, row, col);
			// While the panel fills or reselects rows itself, the value is stored but dataChanged
			// is not fired.
			if (dataChanging) {
				return;
			}
			dataChanged();
		}

		// The lower panel's edits are written into the row losing focus before the new row's list
		// is shown, otherwise they would be overwritten; a negative row is skipped by
		// saveAggrItemList.
		public void rowfocusChanged(int row, int speRow) {
			if (dataChanging) {
				return;
			}
			// 将当前行的值保存
			saveAggrItemList(row);
			// 显示指定行的值
			loadAggrItemList(speRow);
		}

		/**
		 * 双击单元格触发事件
		 * 
		 * @param xpos
		 *            鼠标X坐标
		 * @param ypos
		 *            鼠标Y座标
		 * @param row
		 *            单元格行
		 * @param col
		 *            单元格列
		 * @param ev
		 *            MouseEvent
		 */
		public void doubleClicked(int xpos, int ypos, final int row,
				final int col, MouseEvent ev) {
			// Column 1 opens a text editor, column 3 the format dialog and column 4 the sequence
			// editor; double clicks on other columns do nothing.
			switch (col) {
			case 1:
				GMDql.dialogEditTableText(GV.appFrame, tableField, row, col);
				break;
			case 3:
				// Commits any in-cell edit before the stored format is read.
				this.acceptText();
				DialogFormat df = new DialogFormat();
				Object format = data.getValueAt(row, 3);
				df.setFormat(format == null ? null : (String) format);
				df.setVisible(true);
				if (df.getOption() == JOptionPane.OK_OPTION) {
					data.setValueAt(df.getFormat(), row, 3);
					this.acceptText();
					dataChanged();
				}
				break;
			// 模拟值，使用序列编辑器
			case 4:
				tableField.acceptText();
				Object data = tableField.data.getValueAt(row, col);
				DialogEditSequence des = new DialogEditSequence(false);
				des.setObject(data);
				des.setTitle(fakeValueTitle);
				des.setVisible(true);
				if (des.getOption() == JOptionPane.OK_OPTION) {
					// The sequence is stored in its string form, the same form setDataItemList
					// writes from an item's fake values.
					String str = des.getSequenceString();
					tableField.data.setValueAt(str, row, col);
					tableField.acceptText();
					dataChanged();
				}
				break;
			}
		}
	};

	/**
	 * 聚合函数列表
	 */
	private PanelAggrItem aggrItem = new PanelAggrItem() {
		private static final long serialVersionUID = 1L;

		// Any edit in the aggregate panel counts as a change to this whole panel.
		public void isDataChanged() {
			dataChanged();
		}

		// 获取数据名称，返回当前字段表的当前行的字段名
		public String getDataName() {
			int row = tableField.getSelectedRow();
			// 字段名称列
			Object name = tableField.data.getValueAt(row, 1);
			// A null name cell gives an empty string instead of null.
			return name == null ? "" : (String) name;
		}
	};

	// 逻辑元数据定义
	private LogicMetaData logicMetaData;

	// 正在执行数据改变处理，内部初始化一些显示的事件不响应changed事件
	private boolean dataChanging = false;// 正在数据改变

	// 构造函数
	public PanelFieldItem() {
		this(null);
	}

	/**
	 * 构造函数
	 * 
	 * @param lmd
	 *            逻辑元数据定义
	 */
	public PanelFieldItem(LogicMetaData lmd) {
		// The metadata must be set before initLayout, because initLayout hands it to the aggregate
		// panel.
		logicMetaData = lmd;
		initLayout();
	}

	/**
	 * 设置逻辑元数据定义
	 * 
	 * @param lmd
	 *            LogicMetaData
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		// Only the field is updated here; the aggregate panel keeps the metadata it received
		// during construction.
		this.logicMetaData = lmd;
	}

	/**
	 * 数据已经被改变
	 */
	public abstract void dataChanged();

	/**
	 * 显示表中数据项
	 * 
	 * @param list
	 *            表中数据项对象列表
	 */
	public void setDataItemList(List<DataItem> list) {
		try {
			// The flag covers the whole rebuild and is cleared in finally, so an exception cannot
			// leave notifications switched off.
			dataChanging = true;
			tableField.acceptText();
			// 移除所有行
			tableField.removeAllRows();
			tableField.clearSelection();
			if (list != null) {
				int count = list.size();
				for (int i = 0; i < count; i++) {
					DataItem di = list.get(i);
					tableField.addRow();
					// 名字
					tableField.data.setValueAt(di.getName(), i, 1);
					// 标题
					tableField.data.setValueAt(di.getObjectName(), i, 2);
					// 格式
					tableField.data.setValueAt(di.getFormat(), i, 3);
					// 模拟值
					String[] fakes = di.getFakeValues();
					// Fake values are joined into one section string, or an empty string when the
					// item has none; getDataItemList splits it back into an array.
					tableField.data.setValueAt(fakes == null ? ""
							: new Section(fakes, true).toSectionString(), i, 4);
					// 聚合函数
					tableField.data.setValueAt(di.getAggrItemList(), i, 5);
				}
			}
			// With rows present, the first row is selected and its list shown; otherwise the lower
			// panel gets a null list, provided the cleared table reports a negative selected row.
			if (tableField.getRowCount() > 0) {
				tableField.selectRow(0);
			}
			loadAggrItemList(tableField.getSelectedRow());
			updateButtons();
		} finally {
			dataChanging = false;
		}
	}

	/**
	 * 获得数据项对象列表
	 * 
	 * @return List<DataItem>
	 */
	public List<DataItem> getDataItemList() {
		// Column 5 holds each list as last saved by saveAggrItemList, which runs on focus change
		// and in isValidData.
		tableField.acceptText();
		int count = tableField.getRowCount();
		// An empty table yields null rather than an empty list.
		if (count == 0) {
			return null;
		}
		List<DataItem> list = new ArrayList<DataItem>();
		for (int i = 0; i < count; i++) {
			DataItem di = new DataItem();
			// 名称
			Object tmp = tableField.data.getValueAt(i, 1);
			// 去空格
			di.setName(tmp == null ? null : GMDql.trimName(tmp));
			// 标题
			tmp = tableField.data.getValueAt(i, 2);
			// 去空格
			di.setObjectName(tmp == null ? null : GMDql.trimName(tmp));
			// 格式化
			tmp = tableField.data.getValueAt(i, 3);
			di.setFormat(tmp == null ? null : (String) tmp);
			// 模拟值
			Object data = tableField.data.getValueAt(i, 4);
			// Fake values that fail isValidString become null; otherwise the section string is
			// split back into an array.
			di.setFakeValues(StringUtils.isValidString(data) ? new Section(
					(String) data, true).toStringArray() : null);
			// 聚合函数
			tmp = tableField.data.getValueAt(i, 5);
			di.setAggrItemList(tmp == null ? null : (List) tmp);
			list.add(di);
		}
		return list;
	}

	/**
	 * 添加一行
	 */
	public boolean addRow() {
		// The new name is the field-item title with blanks trimmed, made unique against the names
		// already in column 1.
		String name = GMDql.getTableUniqueName(tableField, 1,
				GMDql.trimNameBlank(GCDql.TITLE_FIELD_ITEM));
		int r = tableField.addRow();
		tableField.data.setValueAt(name, r, 1);
		GMDql.scrollTableRowToVisible(tableField, r);
		updateButtons();
		return true;
	}

	/**
	 * 删除当前选中行
	 * 
	 * @return true 删除成功
	 */
	public boolean removeRow() {
		int option = JOptionPane.showOptionDialog(GVDql.appFrame, messages
				.getMessage("panelfielditem.querydeletefield"), messages
				.getMessage("public.delete"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		// In a YES/NO dialog YES has the same value as OK_OPTION, so only YES goes on to delete.
		if (option != JOptionPane.OK_OPTION) {
			return false;
		}
		// Deleting moves the selection, and the flag keeps rowfocusChanged from saving the lower
		// panel into a removed row.
		dataChanging = true;
		boolean removed = tableField.deleteSelectedRows();
		dataChanging = false;
		if (!removed) {
			return false;
		}
		// The list of the newly selected row is loaded here because the focus handler was
		// suppressed.
		loadAggrItemList(tableField.getSelectedRow());
		updateButtons();
		return true;
	}

	/**
	 * 当前行上移
	 * 
	 * @return true 移动成功
	 */
	public boolean rowUp() {
		// A result of -1 from shiftUp means no row moved.
		return tableField.shiftUp() > -1;
	}

	/**
	 * 当前行下移
	 * 
	 * @return true 移动成功
	 */
	public boolean rowDown() {
		return tableField.shiftDown() > -1;
	}

	/**
	 * 显示指定的tab选项卡，如果有的话
	 */
	public abstract void selectActiveTab();

	/**
	 * 校验面板数据
	 * 
	 * @return true 面板数据有效
	 */
	public boolean isValidData() {
		// 验证字段列表的名称列
		String message = tableField.getVerifyColumnMessage(1, GCDql.TITLE_NAME);
		if (message != null) {
			selectActiveTab();
			tableField.showErrorMessage(message);
			return false;
		}
		int row = tableField.getSelectedRow();
		// 验证聚合函数
		saveAggrItemList(row);
		for (int i = 0, count = tableField.getRowCount(); i < count; i++) {
			loadAggrItemList(i);
			if (!aggrItem.isValidData()) {
				// On failure the offending row is selected without triggering a save, so its list
				// stays shown for correction.
				dataChanging = true;
				tableField.setRowSelectionInterval(i, i);
				dataChanging = false;
				return false;
			}
		}

		// Restores the original selection and its list without firing the focus handler.
		dataChanging = true;
		if (row > -1) {
			tableField.setRowSelectionInterval(row, row);
		}
		loadAggrItemList(row);
		dataChanging = false;

		return true;
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		setOrientation(JSplitPane.VERTICAL_SPLIT);
		setOneTouchExpandable(true);
		setDividerSize(9);
		// The divider starts at half the application frame's height, for example 400 for an
		// 800-pixel frame.
		setDividerLocation(new Double(0.5 * GVDql.appFrame.getHeight())
				.intValue());

		setTopComponent(new JScrollPane(tableField));
		setBottomComponent(aggrItem);

		// 初始化表格
		GMDql.initTable(tableField);
		// 隐藏
		tableField.setColumnVisible(aggrListTitle, false);
		// Hidden columns keep their data in the model, and getDataItemList reads them by model
		// index.
		tableField.setColumnVisible(fakeValueTitle, false);

		// 设置逻辑元数据定义
		aggrItem.setLogicMetaData(logicMetaData);
	}

	/**
	 * 保存当前字段的聚合函数列表
	 * 
	 * @param row
	 *            行
	 */
	private void saveAggrItemList(int row) {
		if (row < 0) {// 没有选中任何行
			return;
		}
		tableField.data.setValueAt(aggrItem.getAggrItemList(), row, 5);
	}

	/**
	 * 显示选中字段的当前聚合函数列表
	 * 
	 * @param row
	 *            行
	 */
	private void loadAggrItemList(int row) {
		if (row < 0) {// 没有选中任何行
			// With no selection the lower panel is cleared.
			aggrItem.setAggrItemList(null);
			return;
		}
		aggrItem
				.setAggrItemList((List) tableField.data.getValueAt(
						row, 5));
	}

	/**
	 * 更新按钮状态
	 */
	private void updateButtons() {
		int row = tableField.getSelectedRow();
		// The aggregate buttons are enabled only while a field row is selected.
		aggrItem.enableButton(row > -1);
	}

}
