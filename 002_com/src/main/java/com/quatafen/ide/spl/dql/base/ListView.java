/*
 * An abstract list that reports an item when it is double-clicked with the left button. It passes
 * the matching entry of the inherited data vector to the subclass's select method, and it draws
 * with the Dql list renderer and a lowered bevel border.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.common.swing.JListEx;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;

/**
 * 双击选择的列表
 * 
 */
public abstract class ListView extends JListEx {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public ListView() {
		setCellRenderer(new DqlListViewRenderer());
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() == 2) {
					int index = getSelectedIndex();
					// Skips the case of no selection (-1) and any index beyond data.
					if(index >= 0 && index < data.size()){
						select(data.get(index));
					}
				}
			}
		});
		this.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	}
	
	/**
	 * 选择
	 * 
	 * @param obj 选中的对象
	 */
	public abstract void select(Object obj);
	
	/**
	 * 设置数据
	 * 
	 * @param listData 数据数组
	 */
	public void setListData(Object[] listData) {
		// Empties the inherited data vector first, then passes the array on to the parent
		// setListData.
		data.removeAllElements();
		super.setListData(listData);
	}

}
