/*
 * Draws each list entry as a new panel with an icon and the name from GMQuery.getObjectName,
 * showing String values as folders and all other values as tables.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;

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
 * list view cell renderer
 *
 */
public class QueryListViewRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		String val = "";
		boolean isFolder = false;
		// A null value gets an empty label and the table icon.
		if (value!=null){
			val = GMQuery.getObjectName(value);
			if( value instanceof String ){
				isFolder = true;
			}
		}
		JPanel panel = new JPanel(new GridBagLayout());

		JLabel label1 = new JLabel(val);
		// Panel and label both take the list's selection or normal colors so the whole cell
		// highlights together.
		if (isSelected) {
			panel.setForeground(list.getSelectionForeground());
			panel.setBackground(list.getSelectionBackground());
			label1.setForeground(list.getSelectionForeground());
			label1.setBackground(list.getSelectionBackground());
		} else {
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

		// The path is this prefix plus folder.gif or table.gif, so only these two images are used.
		String url = "/com/quatafen/nlq/ide/images/tree";
		if (isFolder) {
			url += "folder.gif";
		} else {
			url += "table.gif";
		}
		// Icons are cached in the shared GVQuery.iconMap under their path, so later cells reuse an
		// icon already loaded.
		Icon icon = GVQuery.iconMap.get(url);
		if( icon==null ){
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
