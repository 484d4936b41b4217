package com.quatafen.nlp.editor;

import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * Tool bar of the lexicon editor. Each button runs the menu command of the same id.
 */
public abstract class ToolBarFactory extends JToolBar {
	private static final long serialVersionUID = 1L;

	/**
	 * Buttons by command id.
	 */
	private HashMap<Short, JButton> buttons = new HashMap<Short, JButton>();

	private ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JButton b = (JButton) e.getSource();
			GMQuery.executeCmd(Short.parseShort(b.getName()));
		}
	};

	public ToolBarFactory() {
		setFloatable(false);
	}

	/**
	 * A button with the icon and the tool tip of the menu item menuId; its name holds the command
	 * id.
	 */
	protected JButton getButton(short cmdId, String menuId) {
		JButton b = new JButton(MenuFactory.getImageIcon(menuId));
		b.setName(Short.toString(cmdId));
		String tip = IdeMessage.get().getMessage("menu." + menuId);
		// The mnemonic part of a menu text, such as "(N)", is left out of the tool tip.
		int pos = tip.indexOf('(');
		if (pos > 0) {
			tip = tip.substring(0, pos);
		}
		b.setToolTipText(tip);
		b.setFocusable(false);
		b.addActionListener(actionListener);
		buttons.put(new Short(cmdId), b);
		return b;
	}

	public void setButtonEnabled(short cmdId, boolean enabled) {
		JButton b = buttons.get(new Short(cmdId));
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	public void setButtonsEnabled(short[] cmdIds, boolean enabled) {
		for (int i = 0; i < cmdIds.length; i++) {
			setButtonEnabled(cmdIds[i], enabled);
		}
	}

	/**
	 * 设置所有工具条是否可用
	 */
	public abstract void setBarEnabled(boolean bEnabled);
}
