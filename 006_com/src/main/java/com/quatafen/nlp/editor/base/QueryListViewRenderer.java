/*
 * Renders each list entry as a new panel holding a fixed 20x20 icon label and a name label, both
 * coloured from the list's selection or normal colours. String values are drawn as folders,
 * Function and Method values get their own icons, and each icon is loaded once per path and kept
 * in GVQuery.iconMap.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * 列表单元格描绘器，用于设置图标
 *
 */
public class QueryListViewRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * 重载单元格描绘函数，设置图标
	 * @param list
	 * @param value
	 * @param index
	 * @param isSelected
	 * @param cellHasFocus
	 */
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		String val = "";
		boolean isFolder = false;
		// A null value shows an empty name and gets no type-specific icon.
		if (value != null) {
			val = GMQuery.getObjectName(value);
			if(value instanceof String) {
				isFolder = true;
			}
		}

		JPanel panel = new JPanel(new GridBagLayout());
		JLabel label1 = new JLabel(val);
		if(isSelected) {
			panel.setForeground(list.getSelectionForeground());
			panel.setBackground(list.getSelectionBackground());
			label1.setForeground(list.getSelectionForeground());
			label1.setBackground(list.getSelectionBackground());
		}else{
			panel.setForeground(list.getForeground());
			panel.setBackground(list.getBackground());
			label1.setForeground(list.getForeground());
			label1.setBackground(list.getBackground());
		}

		GridBagConstraints gbc = GMQuery.getGBC(1, 2, true);
		gbc.insets = new Insets(0, 0, 0, 0);
		panel.add(label1, gbc);
		
        JLabel label = new JLabel();
		Dimension d = new Dimension(20, 20);
		label.setMinimumSize(d);
		label.setPreferredSize(d);

		// The path is this prefix plus a suffix chosen by value type; a null or any other value
		// keeps the bare prefix, which is then looked up and cached under that key.
		String url = "/com/quatafen/nlp/editor/images/tree";
		if (isFolder) {
			url += "folder.gif";
		} else if(value instanceof Function){
			url+="table.gif";
		} else if(value instanceof Method) {
			url+="view.gif";
		}
		// Loaded on first use and shared with every later cell that uses the same path.
		Icon icon = GVQuery.iconMap.get(url);
		if(icon == null) {
			icon = GMQuery.getImageIcon(url);
			GVQuery.iconMap.put(url, icon);
		}
		label.setIcon(icon);
		gbc = GMQuery.getGBC(1, 1);
		gbc.insets = new Insets(0, 4, 0, 0);
		panel.add(label, gbc);
		return panel;
	}
}
