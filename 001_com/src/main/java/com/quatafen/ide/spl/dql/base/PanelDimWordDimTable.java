package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GMDql;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * 数据维单词设置页面中记录数据维的表格
 *
 */
class PanelDimWordDimTable extends JTableEx {
	/**
	 * 序列化版本号
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * 所属的数据维单词设置页面
	 */
	final PanelDimWord panel;

	/**
	 * 构造函数
	 * @param columnNames String[] 字段名称列表
	 */
	PanelDimWordDimTable(PanelDimWord word,String[] columnNames) {
		super(columnNames);
		panel = word;
	}

	/**
	 * 设置相应单元格的值
	 * @param aValue Object	值
	 * @param row int	行号
	 * @param column int	列号
	 */
	public void setValueAt(Object aValue, int row, int column) {
		// Unchanged values are ignored, so no spurious change event fires.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		// Writes made by the panel itself while loading or selecting are not reported as user
		// edits.
		if (PanelDimWord.isUpdating(panel)) {
			return;
		}
		panel.dataChanged();
	}
	
	/**
	 * 双击列的效果
	 * @param xpos int 平面上的像素横坐标
	 * @param ypos int 平面上的像素纵坐标	
	 * @param row  int	单元格所在的行号
	 * @param col  int	单元格所在的列号	
	 * @param e    MouseEvent	鼠标事件类
	 */
	public void doubleClicked(int xpos, int ypos, int row, int col,
			MouseEvent e){
		switch(col){
		// Only the word-name column opens the text edit dialog on double-click.
		case 1:
			GMDql.dialogEditTableText(PanelDimWord.getDimTable(panel), row, col);
			break;
		}
	}
	
	/**
	 * 焦点改变
	 * @param oldRow 原有焦点所在的行
	 * @param newRow	当前焦点所在的行
	 */
	public void rowfocusChanged(final int oldRow, final int newRow) {
		if (PanelDimWord.isUpdating(panel)) {
			return;
		}
		// If committing the old row's constant words fails, selection is moved back to that row
		// later. Doing it later avoids fighting the selection change still in progress, and the
		// flag stops this handler from running again.
		if (!PanelDimWord.commitConstWords(panel, oldRow)) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						PanelDimWord.setUpdating(panel, true);
						PanelDimWord.getDimTable(panel).acceptText();
						PanelDimWord.getDimTable(panel).selectRow(oldRow);
						GMDql.scrollTableRowToVisible(PanelDimWord.getDimTable(panel), oldRow);
					} finally {
						PanelDimWord.setUpdating(panel, false);
					}
				}
			});
			return;
		}
		// The constant table is refreshed only after a successful commit, so edits are never
		// discarded.
		PanelDimWord.refreshConstTable(panel, newRow);
	}
}
