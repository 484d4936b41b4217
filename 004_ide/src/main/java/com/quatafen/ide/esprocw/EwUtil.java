/*
 * Gives the data explorer its drag cursors, its toolbar buttons and its calculation context. All
 * buttons are built through one helper, which puts the command number in the action command, trims
 * the shortcut letter from the tooltip and makes the button unfocusable. Icons and texts come
 * either from the DFT menu resources or from the explorer's own image folder and messages.
 */
package com.quatafen.ide.esprocw;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.esprocw.resources.EwMessage;

import java.awt.Cursor;
import java.awt.dnd.DragSource;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.text.JTextComponent;

/**
 * 数据探索器的公用函数
 *
 */
public class EwUtil {
	/**
	 * 拖动时的光标
	 * 
	 * @param canDrop true，可放下；false，不可放下
	 */
	public static Cursor getCursor(boolean canDrop) {
		return canDrop ? DragSource.DefaultCopyDrop : DragSource.DefaultCopyNoDrop;
	}

	/**
	 * 计算命令的按钮，图标和提示取自DFT的菜单"menu."+menuId
	 */
	public static JButton getBtxButton(short cmdId, String menuId, ActionListener al) {
		MessageManager mm = DftMessage.get();
		// Uses the same icon and text as ToolBarBase.getBtxButton, but the command number goes in
		// the action command instead of the name, and the listener is the caller's.
		return newButton(MenuBase.getMenuImageIcon(menuId), mm.getMessage("menu." + menuId), cmdId, al);
	}

	/**
	 * 按钮，图标取自数据探索器的图片目录，提示取自"button."+imageName
	 */
	public static JButton createButton(String imageName, ActionListener al, short cmdId) {
		ImageIcon icon = GM.getImageIcon(EwConst.IMAGES_PATH + imageName + ".gif");
		return newButton(icon, EwMessage.get().getMessage("button." + imageName), cmdId, al);
	}

	/**
	 * 主窗口的按钮，事件源就是按钮本身，不用命令号
	 */
	public static JButton createButton(String imageName, ActionListener al) {
		ImageIcon icon = GM.getImageIcon(EwConst.IMAGES_PATH + imageName + ".gif");
		JButton b = newButton(icon, EwMessage.get().getMessage("button." + imageName), (short) 0, al);
		// newButton has set the action command to "0"; this replaces it with the image name, which
		// the listener can test.
		b.setActionCommand(imageName);
		return b;
	}

	/**
	 * 按配置准备计算环境：主目录、并行数和数据源，返回新的计算上下文。
	 * The data sources of the config's auto-connect list are connected, so that one of them is the
	 * active connection whose tables the window opens; one that fails to connect is reported and
	 * left closed.
	 */
	public static Context prepareEnv(BrirotecConfig config) {
		// With a null config no environment is set and no source is connected, but the context is
		// still prepared.
		if (config != null) {
			ConfigUtil.setEnv(config);
			List<String> autoConnect = config.getAutoConnectList();
			if (autoConnect != null && GV.dsModel != null) {
				for (String name : autoConnect) {
					DataSource ds = GV.dsModel.getDataSource(name);
					// Names with no matching data source are skipped; a failed connect is shown
					// and the loop goes on.
					if (ds == null) {
						continue;
					}
					try {
						ds.connect();
					} catch (Exception x) {
						GM.showException(x);
					}
				}
			}
		}
		return GM.prepareParentContext();
	}

	/**
	 * 在表达式编辑框的光标处插入文本，替换选中的文字
	 */
	public static void addTextToExp(String text, JTextComponent exp) {
		if (text == null || exp == null) {
			return;
		}
		// With no selection the text goes in at the caret, and focus returns to the editor
		// afterwards.
		exp.replaceSelection(text);
		exp.requestFocus();
	}

	private static JButton newButton(ImageIcon icon, String tip, short cmdId, ActionListener al) {
		JButton b = new JButton(icon);
		b.setActionCommand(Short.toString(cmdId));
		// A null tip leaves the button without a tooltip, and a null listener leaves it without an
		// action listener.
		if (tip != null) {
			// 去掉菜单文字中的快捷字母，如"排序(S)"
			int pos = tip.indexOf("(");
			if (pos > 0) {
				tip = tip.substring(0, pos);
			}
			b.setToolTipText(tip);
		}
		b.setFocusable(false);
		if (al != null) {
			b.addActionListener(al);
		}
		return b;
	}
}
