package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Base of the DQL designer tool bars. Each button runs the command of the same id as the menu
 * item, and is kept by that id so that it can be enabled with the menu.
 */
public abstract class ToolBarFactory extends JToolBar {
	private static final long serialVersionUID = 1L;

	protected HashMap<Short, JButton> buttonHolder = new HashMap<Short, JButton>();

	public ToolBarFactory() {
		setFloatable(false);
	}

	/**
	 * Enables or disables all the buttons that depend on the sheet.
	 */
	public abstract void setBarEnabled(boolean enabled);

	/**
	 * A button for the command; its tool tip is the menu text.
	 */
	protected JButton getButton(short cmdId, String menuId) {
		JButton b = new JButton(GMDql.getMenuImageIcon(menuId));
		b.setName(Short.toString(cmdId));
		String tip = IdeDqlMessage.get().getMessage("menu." + menuId);
		int pos = tip.indexOf("(");
		if (pos > 0) {
			tip = tip.substring(0, pos);
		}
		b.setToolTipText(tip);
		b.setFocusable(false);
		b.addActionListener(actionListener);
		buttonHolder.put(cmdId, b);
		return b;
	}

	public void setButtonEnabled(short cmdId, boolean enabled) {
		JButton b = buttonHolder.get(cmdId);
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	public void setButtonsEnabled(short[] cmdIds, boolean enabled) {
		for (int i = 0; i < cmdIds.length; i++) {
			setButtonEnabled(cmdIds[i], enabled);
		}
	}

	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JButton b = (JButton) e.getSource();
			try {
				GMDql.executeCmd(Short.parseShort(b.getName()));
			} catch (Throwable t) {
				GMDql.showException(GVDql.appFrame, t);
			}
		}
	};
}
