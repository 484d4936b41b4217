/*
 * Builds a non-floating toolbar of New, Open and Save buttons, and lets subclasses add more
 * through getBtxButton or getCommonButton. Each button stores its command number as its name and
 * in buttonHolder; a click parses that name and runs the command on GV.appFrame. Buttons are
 * enabled by command number, and New and Open are exempt from setBarEnabled.
 */
package com.quatafen.ide.dft;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * DFT基础工具栏：新建、打开、保存
 *
 */
public class ToolBarBase extends JToolBar {
	private static final long serialVersionUID = 1L;

	/**
	 * 语言资源
	 */
	protected MessageManager mm = DftMessage.get();

	/**
	 * 按命令号保存的按钮
	 */
	protected HashMap<Short, JButton> buttonHolder = new HashMap<Short, JButton>();

	/**
	 * 不依赖于工作表的命令
	 */
	private static final short[] BASE_CMDS = { MenuBase.iNEW, 10 };

	/**
	 * 按钮执行对应的命令
	 */
	private ActionListener buttonAction = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JButton b = (JButton) e.getSource();
			// Any Throwable from the command, including one from a name that is not a number, is
			// shown through GM.showException and does not reach the event thread.
			try {
				GV.appFrame.executeCmd(Short.parseShort(b.getName()));
			} catch (Throwable x) {
				GM.showException(x);
			}
		}
	};

	public ToolBarBase() {
		setFloatable(false);
		add(getBtxButton(MenuBase.iNEW, MenuBase.NEW));
		add(getCommonButton((short) 10, "file.open"));
		add(getCommonButton((short) 50, "file.save"));
		// Save starts disabled until enableSave(true) or setBarEnabled(true) is called.
		enableSave(false);
	}

	/**
	 * DFT命令的按钮，提示文字取自"menu."+menuId
	 */
	public JButton getBtxButton(short cmdId, String menuId) {
		return newButton(cmdId, MenuBase.getMenuImageIcon(menuId), mm.getMessage("menu." + menuId));
	}

	/**
	 * 公共命令的按钮
	 */
	public JButton getCommonButton(short cmdId, String menuId) {
		return newButton(cmdId, GM.getMenuImageIcon(menuId),
				IdeCommonMessage.get().getMessage("menu." + menuId));
	}

	private JButton newButton(short cmdId, ImageIcon icon, String tip) {
		JButton b = new JButton(icon);
		b.setName(Short.toString(cmdId));
		// 去掉菜单文字中的快捷字母，如"打开(O)"
		int pos = tip.indexOf("(");
		// Example: "Open(O)" becomes "Open"; a tip that starts with "(" is kept whole.
		if (pos > 0) {
			tip = tip.substring(0, pos);
		}
		b.setToolTipText(tip);
		b.setFocusable(false);
		b.addActionListener(buttonAction);
		// A later button with the same command number replaces the earlier one here, so only the
		// last one is reachable by number.
		buttonHolder.put(cmdId, b);
		return b;
	}

	public void setButtonEnabled(short cmdId, boolean enabled) {
		// Unknown command numbers are ignored.
		JButton b = buttonHolder.get(cmdId);
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	public void setButtonsEnabled(short[] cmdIds, boolean enabled) {
		if (cmdIds == null) {
			return;
		}
		for (int i = 0; i < cmdIds.length; i++) {
			setButtonEnabled(cmdIds[i], enabled);
		}
	}

	/**
	 * 依赖于工作表的按钮可用状态
	 */
	public void setBarEnabled(boolean enabled) {
		Iterator<Short> it = buttonHolder.keySet().iterator();
		while (it.hasNext()) {
			short cmd = it.next();
			// Save is not a base command, so this switches it as well.
			if (!isBaseCmd(cmd)) {
				setButtonEnabled(cmd, enabled);
			}
		}
	}

	private boolean isBaseCmd(short cmd) {
		for (int i = 0; i < BASE_CMDS.length; i++) {
			if (BASE_CMDS[i] == cmd) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存按钮的可用状态
	 */
	public void enableSave(boolean enabled) {
		setButtonEnabled((short) 50, enabled);
	}
}
