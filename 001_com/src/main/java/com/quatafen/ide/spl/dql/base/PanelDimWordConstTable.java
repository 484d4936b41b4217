/*
 * Shows the constant words of the selected dimension row. Every cell change that alters a value
 * calls the panel's dataChanged whatever the updating flag, and double-clicking the value column
 * opens a sequence editor.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.dm.Sequence;
import com.quatafen.ide.spl.dql.dialog.DialogEditSequence;
import com.quatafen.util.Variant;

import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;

/**
 * 数据维单词设置页面中记录常量单词的表格
 *
 */
class PanelDimWordConstTable extends JTableEx {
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
	 * @param columns	以逗号分隔的字段名称
	 */
	PanelDimWordConstTable(PanelDimWord word,String columns) {
		super(columns);
		panel = word;
	}
	
	/**
	 * 设置表中其行号为row,列号为column的值为aValue
	 */
	public void setValueAt(Object aValue, int row, int column) {
		// Unchanged values return early, so dataChanged fires only for real edits.
		if (!isItemDataChanged(row, column, aValue)) {
			return;
		}
		super.setValueAt(aValue, row, column);
		panel.dataChanged();
	}
	
	/**
	 * 鼠标双击触发的事件
	 * @param xpos 平面上的横坐标
	 * @param ypos 平面上的纵坐标
	 * @param row 所在行
	 * @param col 所在列
	 */
	public void doubleClicked(int xpos, int ypos, int row,
			int col, MouseEvent e) {
		switch (col) {
		// Column 2 holds the constant's actual value.
		case 2:
			//编辑此行的实际值
			panel.constTable.acceptText();
			Object data = panel.constTable.data.getValueAt(row, col);
			DialogEditSequence des = new DialogEditSequence(false);			
			// A stored string is parsed with Variant.parse before being shown in the editor.
			if(data!=null && (data instanceof String)){
				//将字符串解析为对象
				data = Variant.parse((String)data, false);
			}
			des.setObject(data);
			des.setVisible(true);
			if (des.getOption() == JOptionPane.OK_OPTION) {
				Sequence seq = des.getSequence();
				// An empty or missing sequence stores null, a one-element sequence stores that
				// element, and a longer one stores the dialog's sequence string.
				if (seq == null || seq.length() < 1) {
					data = null;
				} else if (seq.length() == 1) {
					data = seq.get(1);//转化数据成为Object
				} else {
					data = des.getSequenceString();
				}
				// This writes through the data model, bypassing this class's setValueAt, so
				// dataChanged is called explicitly.
				panel.constTable.data.setValueAt(data, row, col);
				panel.constTable.acceptText();
				panel.dataChanged();
			}
			break;
		}
	}
}
