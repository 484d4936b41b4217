/*
 * Each list cell is drawn as a fresh panel instead of the inherited label: the text comes from
 * GMDql.getObjectName, the colors follow the list's selection state, and the icon comes from the
 * shared GVDql.iconMap cache. Each image path is loaded only on its first miss in that cache and
 * reused after that.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;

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
 * Draws a list item of the DQL designer as its name after an icon: a folder for a string, a table
 * for any other object.
 */
public class DqlListViewRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// A null value keeps the empty text and isFolder stays false, so it gets the table icon.
		String val = "";
		boolean isFolder = false;
		if (value != null) {
			val = GMDql.getObjectName(value);
			isFolder = value instanceof String;
		}
		JPanel panel = new JPanel(new GridBagLayout());
		JLabel textLabel = new JLabel(val);
		// The panel and the label both take the list's colors, so a selected row is highlighted
		// across the whole cell and not just behind the text.
		if (isSelected) {
			panel.setForeground(list.getSelectionForeground());
			panel.setBackground(list.getSelectionBackground());
			textLabel.setForeground(list.getSelectionForeground());
		} else {
			panel.setForeground(list.getForeground());
			panel.setBackground(list.getBackground());
			textLabel.setForeground(list.getForeground());
		}
		GridBagConstraints gbc = GMDql.getGBC(1, 2, true);
		gbc.insets = new Insets(0, 0, 0, 0);
		panel.add(textLabel, gbc);

		JLabel label = new JLabel();
		// The fixed 20 by 20 size keeps every row the same height, whichever icon is shown.
		Dimension d = new Dimension(20, 20);
		label.setMinimumSize(d);
		label.setPreferredSize(d);
		// The full image path is the cache key, so the folder and table icons each take at most
		// one entry.
		String url = GCDql.IMAGES_PATH + (isFolder ? "tree_folder.gif" : "tree_table.gif");
		Icon icon = GVDql.iconMap.get(url);
		// On a miss the image is loaded once and stored in the shared map; later cells, and other
		// users of GVDql.iconMap, reuse the same Icon.
		if (icon == null) {
			icon = GMDql.getImageIcon(url);
			GVDql.iconMap.put(url, icon);
		}
		label.setIcon(icon);
		gbc = GMDql.getGBC(1, 1);
		gbc.insets = new Insets(0, 4, 0, 0);
		panel.add(label, gbc);
		return panel;
	}
}
