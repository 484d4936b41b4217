/*
 * Word table bound to a cluster-word panel that reports user edits back to it. setValueAt skips
 * unchanged values, stores the rest, and outside loading flags the panel changed; an ID from the
 * reference-value field list also ticks the verb and noun flags. Double-clicking the name column
 * opens a text dialog.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;

import java.awt.event.MouseEvent;

class PanelClusterWordTable extends JTableEx {
	
	private static final long serialVersionUID = 1L;
	final PanelClusterWord owner;
	
	PanelClusterWordTable(PanelClusterWord word, String[] columns) {
		super(columns);
		this.owner = word;
	}
	
	public void setValueAt(Object aValue,int row,int column){
		if(!isItemDataChanged(row, column, aValue))return;
		super.setValueAt(aValue, row, column);
		if(owner.loading)return;
		owner.setDataChanged();
		//编号是引用值类字段时，默认同时为名词和动词
		if(column == 2){
			if(StringUtils.isValidString(aValue)&&owner.fieldViewIds != null&&owner.fieldViewIds.contains((String)aValue)){
				data.setValueAt(true, row, 4);
				data.setValueAt(true, row, 3);
			}
		}
	}
	
	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		switch (col) {
		case 1: // 名称
			boolean changed = GMQuery.dialogEditTableText(GVQuery.appFrame, owner.wordTable, row, col);
			if (changed) {
				owner.setDataChanged();
			}
			break;
		}
	}

}
