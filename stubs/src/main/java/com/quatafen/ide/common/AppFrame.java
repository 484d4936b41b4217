// Stand-in for the missing IDE framework: the main window of an IDE; sheets are internal frames on its desk.
package com.quatafen.ide.common;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public abstract class AppFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	/** The desk that holds the sheets. */
	protected JDesktopPane desk;

	public AppFrame() {
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Name of the product in the title bar.
	 */
	public String getProductName() {
		return "";
	}

	public String getReleaseDate() {
		return "";
	}

	/**
	 * The fixed part of the title: the product name.
	 */
	public String getFixTitle() {
		return getProductName();
	}

	/**
	 * The title: the fixed part, then the title of the active sheet in brackets.
	 */
	public String resetTitle() {
		String title = getFixTitle();
		JInternalFrame sheet = getActiveSheet();
		if (sheet != null && StringUtils.isValidString(sheet.getTitle())) {
			title += "  [" + sheet.getTitle() + "]";
		}
		setTitle(title);
		return title;
	}

	/**
	 * Frame icon from the logo image.
	 */
	public void setProgramPart() {
		setIconImage(GM.getLogoImage(true).getImage());
	}

	public JDesktopPane getDesk() {
		return desk;
	}

	public JInternalFrame[] getAllSheets() {
		if (desk == null) {
			return new JInternalFrame[0];
		}
		return desk.getAllFrames();
	}

	public JInternalFrame[] getAllInternalFrames() {
		return getAllSheets();
	}

	/**
	 * Titles of the open sheets.
	 */
	public java.util.List<String> getSheetNameList() {
		java.util.List<String> names = new java.util.ArrayList<String>();
		JInternalFrame[] frames = getAllSheets();
		for (int i = 0; i < frames.length; i++) {
			names.add(frames[i].getTitle());
		}
		return names;
	}

	public JInternalFrame getActiveSheet() {
		return desk == null ? null : desk.getSelectedFrame();
	}

	/**
	 * The sheet with the title (or, for a file, the path), or null.
	 */
	public JInternalFrame getSheet(String title) {
		if (title == null) {
			return null;
		}
		JInternalFrame[] frames = getAllSheets();
		for (JInternalFrame f : frames) {
			if (title.equals(f.getTitle())) {
				return f;
			}
		}
		String path = new File(title).getAbsolutePath();
		for (JInternalFrame f : frames) {
			if (f.getTitle() != null && path.equals(new File(f.getTitle()).getAbsolutePath())) {
				return f;
			}
		}
		return null;
	}

	public boolean showSheet(JInternalFrame sheet) throws Exception {
		return showSheet(sheet, true);
	}

	/**
	 * Brings the sheet to the front and selects it; false when there is none. showError: an
	 * error is shown to the user instead of being thrown.
	 */
	public boolean showSheet(JInternalFrame sheet, boolean showError) throws Exception {
		if (sheet == null) {
			return false;
		}
		try {
			if (sheet.isIcon()) {
				sheet.setIcon(false);
			}
			sheet.setVisible(true);
			sheet.toFront();
			sheet.setSelected(true);
			refreshToolBarWindow(sheet);
			resetTitle();
			return true;
		} catch (Exception e) {
			if (showError) {
				GM.showException(e);
				return false;
			}
			throw e;
		}
	}

	protected void refreshToolBarWindow(JInternalFrame sheet) {
		if (GV.toolWin != null) {
			GV.toolWin.refreshSheet(sheet);
		}
	}

	/**
	 * Puts a new sheet on the desk, sized to the desk, and shows it.
	 */
	public JInternalFrame openSheet(JInternalFrame sheet) throws Exception {
		if (sheet == null) {
			return null;
		}
		Dimension d = desk.getSize();
		if (!GM.loadWindowSize(sheet)) {
			sheet.setBounds(0, 0, d.width, d.height);
		}
		desk.add(sheet);
		sheet.setVisible(true);
		showSheet(sheet, false);
		if (GV.toolWin != null) {
			GV.toolWin.refresh();
		}
		return sheet;
	}

	/**
	 * Opens a file in a sheet; each IDE knows its own file types.
	 */
	public JInternalFrame openSheetFile(String filePath) throws Exception {
		throw new RQException(IdeCommonMessage.get().getMessage("appframe.cannotopen", filePath));
	}

	public JInternalFrame openSheetFile(InputStream in, String fileName, byte sheetType) throws Exception {
		throw new RQException(IdeCommonMessage.get().getMessage("appframe.cannotopen", fileName));
	}

	/**
	 * Closes the sheet (an internal frame of the desk).
	 */
	public boolean closeSheet(Object sheet) {
		if (!(sheet instanceof JInternalFrame)) {
			return false;
		}
		JInternalFrame f = (JInternalFrame) sheet;
		f.dispose();
		if (desk != null) {
			desk.remove(f);
			desk.repaint();
		}
		if (GV.appSheet == sheet) {
			GV.appSheet = null;
		}
		if (GV.toolWin != null) {
			GV.toolWin.refresh();
		}
		resetTitle();
		return true;
	}

	/**
	 * Closes every sheet; false when one of them stays open.
	 */
	public boolean closeAll() {
		JInternalFrame[] frames = getAllSheets();
		for (JInternalFrame f : frames) {
			if (!closeSheet(f)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Closes the sheets and the window; false when a sheet stays open.
	 */
	public boolean exit() {
		if (!closeAll()) {
			return false;
		}
		GV.allFrames.remove(this);
		dispose();
		return true;
	}

	public void quit() {
		if (exit()) {
			System.exit(0);
		}
	}

	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		setJMenuBar(menu);
		if (menu instanceof AppMenu) {
			GV.appMenu = (AppMenu) menu;
		}
		if (toolBar != null) {
			GV.appTool = toolBar;
			if (getContentPane().getLayout() instanceof BorderLayout) {
				Component north = ((BorderLayout) getContentPane().getLayout()).getLayoutComponent(BorderLayout.NORTH);
				if (north != null && north != toolBar) {
					getContentPane().remove(north);
				}
				getContentPane().add(toolBar, BorderLayout.NORTH);
			}
		}
		validate();
		repaint();
	}

	/**
	 * Runs a menu command: the window commands here, the others on the active sheet.
	 */
	public void executeCmd(short cmdId) throws Exception {
		switch (cmdId) {
		case 25:
		case 27:
			closeSheet(getActiveSheet());
			return;
		case 30:
			closeAll();
			return;
		case 80:
			quit();
			return;
		case 205:
		case 210:
		case 215:
			arrangeSheet(cmdId);
			return;
		case 310:
			System.gc();
			return;
		}
		JInternalFrame sheet = getActiveSheet();
		if (sheet instanceof IPrjxSheet) {
			((IPrjxSheet) sheet).executeCmd(cmdId);
		}
	}

	/**
	 * Opens the file named on the command line, if any.
	 */
	public void startAutoRecent() {
		if (StringUtils.isValidString(GV.directOpenFile)) {
			try {
				openSheetFile(GV.directOpenFile);
			} catch (Throwable t) {
				GM.showException(t);
			}
		}
	}

	/**
	 * Selects the next (or, with Ctrl, the previous) sheet.
	 */
	public void showNextSheet(boolean isCtrlDown) {
		JInternalFrame[] frames = getAllSheets();
		if (frames.length < 2) {
			return;
		}
		JInternalFrame active = getActiveSheet();
		int i = 0;
		for (; i < frames.length; i++) {
			if (frames[i] == active) {
				break;
			}
		}
		int next = isCtrlDown ? i - 1 : i + 1;
		next = (next + frames.length) % frames.length;
		try {
			showSheet(frames[next], true);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * Cascades (menu command 205) or tiles the sheets side by side (210) or one above the other
	 * (215).
	 */
	public void arrangeSheet(short cmdId) {
		JInternalFrame[] frames = getAllSheets();
		if (frames.length == 0) {
			return;
		}
		Dimension d = desk.getSize();
		for (int i = 0; i < frames.length; i++) {
			JInternalFrame f = frames[i];
			try {
				if (f.isMaximum()) {
					f.setMaximum(false);
				}
				if (f.isIcon()) {
					f.setIcon(false);
				}
			} catch (Exception e) {
			}
			if (cmdId == 210) {
				int w = d.width / frames.length;
				f.setBounds(i * w, 0, w, d.height);
			} else if (cmdId == 215) {
				int h = d.height / frames.length;
				f.setBounds(0, i * h, d.width, h);
			} else {
				int off = 24 * i;
				f.setBounds(off, off, Math.max(200, d.width - 24 * (frames.length - 1)),
						Math.max(150, d.height - 24 * (frames.length - 1)));
				f.toFront();
			}
		}
	}

	/**
	 * start.home is the program directory; without it the user's home. The config and log
	 * directories are made there.
	 */
	public static void resetInstallDirectories() {
		String home = System.getProperty("start.home");
		if (!StringUtils.isValidString(home)) {
			home = System.getProperty("user.home");
		}
		System.setProperty("brirotec.home", home);
		String[] dirs = { "config", "log" };
		for (String dir : dirs) {
			File f = new File(home, dir);
			if (!f.exists()) {
				f.mkdirs();
			}
		}
	}

	/**
	 * Gives GV.console a hidden console when there is none, so that writes to it do not fail.
	 */
	public static void holdConsole() {
		if (GV.console == null) {
			GV.console = new Console(new JTextArea());
		}
	}

	/**
	 * The font of every Swing component.
	 */
	public static void initGlobalFontSetting(Font font) {
		FontUIResource fontRes = new FontUIResource(font);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof FontUIResource) {
				UIManager.put(key, fontRes);
			}
		}
	}
}
