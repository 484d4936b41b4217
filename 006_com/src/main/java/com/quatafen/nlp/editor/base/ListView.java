/*
 * A list that passes the element of data under the selection to select when the left button is
 * double-clicked; subclasses supply select.
 */
package com.quatafen.nlp.editor.base;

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

	public ListView() {
		setCellRenderer(new QueryListViewRenderer());
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					int index = getSelectedIndex();
					// The index is checked against data, so a double click with no selection
					// (index -1) does nothing.
					if (index >= 0 && index < data.size()) {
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
}
