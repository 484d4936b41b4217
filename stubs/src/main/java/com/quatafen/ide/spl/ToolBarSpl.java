// Stand-in for the missing IDE framework: the tool bar of the script IDE; each button runs a menu command.
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class ToolBarSpl extends JToolBar {
	private static final long serialVersionUID = 1L;

	/** Commands of the file buttons, always enabled. */
	private static final short[] FILE_IDS = { 5, 10, 50 };
	private static final short[][] GROUPS = { { 5, 10, 50 }, { 1101, 1103 }, { 1111, 1121, 1123 },
			{ 1221, 1223, 1231, 1241, 1243 } };
	private static final String[] KEYS = { "file.new", "file.open", "file.save", "edit.undo", "edit.redo", "edit.copy",
			"edit.cut", "edit.paste", "program.exec", "program.exe_debug", "program.stepnext", "program.pause",
			"program.stop" };

	private final HashMap<Short, JButton> buttons = new HashMap<Short, JButton>();

	public ToolBarSpl() {
		setFloatable(false);
		int k = 0;
		for (int g = 0; g < GROUPS.length; g++) {
			if (g > 0) {
				addSeparator();
			}
			for (short id : GROUPS[g]) {
				add(newButton(id, KEYS[k++]));
			}
		}
	}

	private JButton newButton(final short cmdId, String key) {
		JButton b = new JButton(GM.getMenuImageIcon(key));
		String text = IdeSplMessage.get().getMessage("menu." + key);
		b.setToolTipText(text);
		if (GM.class.getResource(GC.MENU_IMAGES_PATH + "m_" + key + ".gif") == null) {
			// no image: the button shows its command's name
			b.setText(text);
		}
		b.setFocusable(false);
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (GV.appMenu != null) {
					GV.appMenu.executeCmd(cmdId);
				}
			}
		});
		buttons.put(cmdId, b);
		return b;
	}

	public void setButtonEnabled(short cmdId, boolean enabled) {
		JButton b = buttons.get(cmdId);
		if (b != null) {
			b.setEnabled(enabled);
		}
	}

	/**
	 * Enables (or disables) every button but the file ones.
	 */
	public void setBarEnabled(boolean enabled) {
		for (Short id : buttons.keySet()) {
			boolean isFile = false;
			for (short f : FILE_IDS) {
				isFile |= f == id.shortValue();
			}
			if (!isFile) {
				buttons.get(id).setEnabled(enabled);
			}
		}
	}
}
