// Stand-in for the missing IDE framework: the base of the script IDE windows: start-up steps, options, console, closing.
package com.quatafen.ide.spl;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.LookAndFeelManager;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogNoticeExpiration;
import com.quatafen.ide.spl.resources.IdeSplSEMessage;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.UIManager;

public abstract class IDEBase extends AppFrame {
	private static final long serialVersionUID = 1L;

	/** Days before the expiry of the licence from which the user is reminded. */
	private static final int NOTICE_DAYS = 15;
	private static final long DAY = 24L * 3600 * 1000;

	public IDEBase() {
		addWindowListener(new IDEBase_this_windowAdapter(this));
	}

	// ---------------------------------------------------------------- start-up

	/**
	 * The look and feel of the options, and the font of the main window.
	 */
	public static void initLNF() {
		try {
			UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
		if (ConfigOptions.iColCount != null && ConfigOptions.iColCount.intValue() > 0) {
			initGlobalFontSetting(new Font("Dialog", Font.PLAIN, ConfigOptions.iColCount.intValue()));
		}
	}

	/**
	 * Puts the jars of the external library path of the configuration on the class path of
	 * the running program.
	 */
	public static void loadExtLibs() {
		if (GV.config == null || !StringUtils.isValidString(GV.config.getExtLibsPath())) {
			return;
		}
		File dir = new File(GM.getAbsolutePath(GV.config.getExtLibsPath()));
		List<URL> urls = new ArrayList<URL>();
		collectJars(dir, urls);
		if (urls.isEmpty()) {
			return;
		}
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[urls.size()]), parent));
	}

	private static void collectJars(File dir, List<URL> urls) {
		File[] fs = dir.listFiles();
		if (fs == null) {
			return;
		}
		for (File f : fs) {
			if (f.isDirectory()) {
				collectJars(f, urls);
			} else if (f.getName().toLowerCase().endsWith(".jar")) {
				try {
					urls.add(f.toURI().toURL());
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The file to open from the arguments (the first one that is no option), or "".
	 */
	public static String prepareEnv(String[] args) {
		String openFile = "";
		if (args != null) {
			for (String arg : args) {
				if (arg == null) {
					continue;
				}
				String a = arg.trim();
				if (a.length() > 0 && !a.startsWith("-") && !StringUtils.isValidString(openFile)) {
					openFile = a;
				}
			}
		}
		return openFile;
	}

	/**
	 * Shows the frame over the whole screen and opens the file of the command line.
	 */
	public static void showFrame(IDEBase frame) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setSize(d);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.setVisible(true);
		frame.startAutoRecent();
	}

	/**
	 * The expiry check of a start. The program's own copy takes the time from the licence server
	 * (ServiceUtil.getSystemTime) and returns without refusing when that fails, which it always
	 * does here (the licence-server stand-in refuses). This one returns likewise for the free
	 * edition (its default serial number carries an expiry date long past, which refuses nothing
	 * here), for a sale licence and when no expiry date is set, so here it gives the same outcome.
	 * For another licence (none can be set in this build) it compares the expiry date with this
	 * machine's clock: it refuses an expired one and reminds of one that expires soon (when the
	 * option asks for it).
	 */
	public static void checkExpirationSystem() throws Exception {
		long exp = SplEditorSE.getExpiration();
		if (exp <= 0 || SplEditorSE.isSale() || SplEditorSE.isFree()) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now > exp) {
			throw new RQException(IdeCommonMessage.get().getMessage("sn.exp") + "\n" + SplEditorSE.getNoSNMessage());
		}
		long days = (exp - now) / DAY;
		if (days <= NOTICE_DAYS && ConfigOptions.bNoticeExpiration.booleanValue()) {
			DialogNoticeExpiration dne = new DialogNoticeExpiration(null,
					IdeSplSEMessage.get().getMessage("sn.expsoon", String.valueOf(days)),
					GMSpl.getLogoImage(true).getImage());
			dne.setVisible(true);
			if (!dne.noticeExpiration()) {
				ConfigOptions.bNoticeExpiration = Boolean.FALSE;
			}
		}
	}

	// ---------------------------------------------------------------- window

	protected void windowActivated(WindowEvent e) {
		GV.appFrame = this;
	}

	public void this_windowClosing(WindowEvent e) {
		quit();
	}

	/**
	 * Extra work before the window closes; false stops the closing.
	 */
	protected boolean exitCustom() {
		return true;
	}

	/**
	 * Usage reporting; the stand-in reports nothing.
	 */
	protected void mixpanel() {
	}

	public boolean exit() {
		if (!exitCustom()) {
			return false;
		}
		try {
			ConfigOptions.save();
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
		return super.exit();
	}

	public boolean closeSheet(JInternalFrame sheet) {
		return closeSheet((Object) sheet);
	}

	/**
	 * Takes the changed options: font and look of the tables.
	 */
	public void refreshOptions() {
		GC.font = new Font("Dialog", Font.PLAIN, ConfigOptions.iFontSize.intValue());
		if (GVSpl.panelValue != null) {
			GVSpl.panelValue.tableValue.refreshOptions();
		}
		repaint();
	}

	/**
	 * Shows the console.
	 */
	public void viewTabConsole() {
		holdConsole();
		GV.console.setVisible(true);
		GV.console.toFront();
	}
}
