/*
 * Runs the main window of the lexicon editor. The window has a toolbar panel on top and a
 * window-list bar. Below them, a split pane holds an optional console tab on the left and a
 * desktop of internal sheets on the right. Most methods share their state through static fields of
 * GVQuery: the active frame, menu, toolbar, sheet, window list and data source. At startup, main
 * loads options, shows a splash unless another instance answers on the configured port, builds the
 * frame through main0, then opens the file named on the command line or the auto-open file. Sheets
 * for .nlp files are opened through openSheetFile and openSheet and closed through closeSheet or
 * closeAll, and closing the window saves options and ends the process.
 */
package com.quatafen.nlp.editor;

import com.quatafen.app.common.Section;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.TcpServer;
import com.quatafen.ide.common.control.PanelConsole;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.ide.spl.dql.ConfigFile;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.nlp.ConfigUtils;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.editor.base.QueryKeyListener;
import com.quatafen.nlp.editor.base.ToolBarWindow;
import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.InputStream;
import java.text.Collator;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class NLPEditor extends AppFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the one current toolbar; switchMenu empties it before adding the next one.
	 */
	private JPanel barPanel = new JPanel();
	public JSplitPane jSPMain;
	private JTabbedPane jTabLeft;// 左窗口容器
	private PanelConsole panelConsole;
	/**
	 * Pixel threshold that the constructor compares with the saved console divider location.
	 */
	private static int SPLIT_GAP = 50;
	/**
	 * Divider position to restore when the console tab comes back; it is loaded from the saved
	 * options and captured again by refreshOptions when the console is hidden.
	 */
	private int lastLeftLocation;// 记录左边窗口分隔位置
	public static final String QUERY_PORT_KEY = "nlc_port";// 接收打开文件指令的监听端口配置key

	/**
	 * Opens a sheet for a lexicon path, or brings an already open sheet with that title forward
	 * and returns null. The bare name ".nlp" means a new lexicon with the default config and a
	 * generated free name. A missing file raises an error that is shown in a dialog. Any failure,
	 * and any name not ending in .nlp, returns null.
	 */
	public JInternalFrame openSheetFile(String sFileName) {
		try {
			JInternalFrame dataSheet = getSheet(sFileName);
			if (dataSheet != null) {
				showSheet(dataSheet);
				GVQuery.toolWin.refresh();
				return null;
			}
			LexiconConfig lc;
			dataSheet = null;
			boolean isNew = false;
			if (sFileName.endsWith(".nlp")) {
				if (sFileName.equals(".nlp")) {
					lc = GMQuery.getDefaultLexiconConfig();
					sFileName = GVQuery
							.getNewName(GCQuery.NEW_LEXICON);
					isNew = true;
				} else {
					File f = new File(sFileName);
					if (!f.exists()) {
						String msg = IdeMessage.get().getMessage("public.filenotexist",
								f.getName());
						throw new Exception(msg);
					}
					lc = ConfigUtils.readLexiconConfig(sFileName);
				}
				dataSheet = new SheetLexicon(sFileName, lc);
			}
			if (dataSheet == null)
				return null;
			// Only existing files reach the recent-file list, hence !isNew.
			return openSheet(dataSheet, !isNew);
		} catch (Exception x) {
			GMQuery.showException(GVQuery.appFrame, x);
		}
		return null;
	}

	/**
	 * Stream variant of the path method: the lexicon is read from is, and initType is handed to
	 * the sheet. Only type 0 updates the recent-file list. The stream is not closed here.
	 */
	public JInternalFrame openSheetFile(InputStream is, String sFileName, byte initType) {
		try {
			JInternalFrame dataSheet = getSheet(sFileName);
			if (dataSheet != null) {
				showSheet(dataSheet);
				GVQuery.toolWin.refresh();
				return null;
			}
			ISheetQuery si = null;
			if (sFileName.endsWith(".nlp")) {
				si = new SheetLexicon(sFileName,is);
				((SheetLexicon) si).setType(initType);
			}
			if (si == null)
				return null;
			return openSheet((JInternalFrame) si,initType == 0);
		} catch (Exception x) {
			GMQuery.showException(GVQuery.appFrame, x);
		}
		return null;
	}
	
	/**
	 * Adds a sheet to the desktop and selects it. Its bounds come from the stored window size when
	 * loadWindowSize finds one; otherwise it fills the desktop. If the active sheet is maximized
	 * and not iconified, that sheet is restored and the new sheet is maximized instead. A new
	 * sheet with no stored size is maximized too. setMaximum and setSelected can throw
	 * PropertyVetoException, which goes to the caller.
	 */
	public JInternalFrame openSheet(JInternalFrame is, boolean refreshRecentFile) throws Exception {
		if(is==null) return null;
		JInternalFrame dataSheet = is;
		Dimension d = desk.getSize();
		boolean loadSheet = GMQuery.loadWindowSize(dataSheet);
		if (!loadSheet) {
			dataSheet.setBounds(0, 0, d.width, d.height);
		}
		boolean setMax = false;
		if (GVQuery.activeSheet != null
				&& GVQuery.activeSheet.isMaximum() && !GVQuery.activeSheet.isIcon()) {
			GVQuery.activeSheet.resumeSheet();
			if (loadSheet)
				((ISheetQuery) dataSheet).setForceMax();
			setMax = true;
		}
		dataSheet.show();
		desk.add(dataSheet);
		if (setMax || !GMQuery.loadWindowSize(dataSheet)) {
			dataSheet.setMaximum(true);
		}
		dataSheet.setSelected(true);
		if (refreshRecentFile)
			GVQuery.appMenu.refreshRecentFile(dataSheet.getTitle());
		// The window list is shown only when the view option allows it, and it is refreshed in
		// either case.
		if (!GVQuery.toolWin.isVisible() && ConfigOptions.bViewWinList)
			GVQuery.toolWin.setVisible(true);
		GVQuery.toolWin.refresh();
		((ISheetQuery) dataSheet).resetSheetStyle();
		return dataSheet;
	}
	
	/**
	 * 构造函数 初始化工作
	 */
	public NLPEditor() {
		try {
			// Set first so that an exception caught below is shown with this frame as its owner.
			GVQuery.appFrame = this;
			ImageIcon ii = GMQuery.getLogoImage(true);
			if (ii != null)
				setIconImage(ii.getImage());
			setTitle(getFixTitle());

			// Created hidden; openSheet makes it visible when the window-list option is on.
			GVQuery.toolWin = new ToolBarWindow();
			GVQuery.toolWin.setVisible(false);

			barPanel.setLayout(new GridLayout());
			// The base menu and toolbar serve while no sheet is open; closeSheet switches back to
			// them when the last sheet closes.
			switchMenu(new MenuBase(), new ToolBarBase());
			getContentPane().add(barPanel, BorderLayout.NORTH);
			desk = new JDesktopPane();
			desk.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
			desk.revalidate();

			jSPMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			jSPMain.setOneTouchExpandable(true);
			jSPMain.setDividerSize(7);
			jTabLeft = new JTabbedPane();
			jTabLeft.setMinimumSize(new Dimension(0, 0));

			jSPMain.setLeftComponent(jTabLeft);
			jSPMain.setRightComponent(desk);
			JPanel panelCenter = new JPanel(new BorderLayout());
			panelCenter.add(GVQuery.toolWin, BorderLayout.NORTH);
			panelCenter.add(jSPMain, BorderLayout.CENTER);

			boolean isInit = false;
			// Without a saved non-negative location, the left pane starts collapsed at 0 and
			// isInit marks that the default expand position below applies.
			if (ConfigOptions.iConsoleLocation != null && ConfigOptions.iConsoleLocation > -1) {
				lastLeftLocation = ConfigOptions.iConsoleLocation;
				if (lastLeftLocation <= SPLIT_GAP) {
					int POS_MAIN = (new Double(0.22
							* Toolkit.getDefaultToolkit().getScreenSize().getWidth())).intValue();
					jSPMain.setDividerLocation(POS_MAIN);
				} else
					jSPMain.setDividerLocation(0);
				jSPMain.setDividerLocation(lastLeftLocation);
			} else {
				jSPMain.setDividerLocation(0);
				isInit = true;
			}
			getContentPane().add(panelCenter, BorderLayout.CENTER);

			GVQuery.context = new Context();
			if (ConfigOptions.bIdeConsole) {
				consoleVisible(true);
			}
			
			// pack gives the split pane a real size, which the width calculation below reads.
			pack();
			jbInit();
			GVQuery.allFrames.add(this);

			// The listener receives every key event of the application, not just those of this
			// frame.
			Toolkit.getDefaultToolkit().addAWTEventListener(new QueryKeyListener(), AWTEvent.KEY_EVENT_MASK);
			
			// Sets the position the split pane returns to when the divider is expanded. On first
			// run, or with a saved location of 0, it is 40% of the pane width, so a 1000-pixel
			// pane gives 400; otherwise it is the saved location.
			int width = jSPMain.getWidth();
			if (isInit || lastLeftLocation == 0) {
				width = Math.round(width * 0.4f);
			} else {
				width = lastLeftLocation;
			}
			jSPMain.setLastDividerLocation(width);

			// getQueryPort returns -1 for a missing or unparsable setting, and then no listener is
			// started.
			int port = getQueryPort();
			// 启动tcp监听，接收文件打开等指令
			if (port > -1) {
				TcpServer server = new TcpServer(port, this, doubleClickOpenFile);
				server.start();
			}
		} catch (Throwable e) {
			GMQuery.showException(GVQuery.appFrame, e, true, GMQuery.getLogoImage(true));
			exit();
		}
	}

	/**
	 * Parses the configured listener port: "5000" gives 5000, while a blank value gives -1 and
	 * "abc" gives -1 plus a debug log line. Callers treat -1 as no port.
	 */
	public static int getQueryPort() {
		String port = GMSpl.getConfigValue(QUERY_PORT_KEY);
		int iport = -1;
		if (StringUtils.isValidString(port)) {
			try {
				iport = Integer.parseInt(port);
			} catch (Exception e) {
				Logger.debug("Invalid " + QUERY_PORT_KEY + ": " + port);
			}
		}
		return iport;
	}

	/**
	 * The command-line file takes precedence over the configured auto-open file. Errors are
	 * swallowed so the editor still appears.
	 */
	public void startAutoRecent() {
		try {
			if (StringUtils.isValidString(doubleClickOpenFile))
				openSheetFile(doubleClickOpenFile);
			else if (StringUtils.isValidString(GVQuery.autoOpenFileName))
				openSheetFile(GVQuery.autoOpenFileName);
		} catch (Exception e) {
		}
		try {
			GVQuery.allFrames.add(this);
		} catch (Exception e) {
		}
	}

	/**
	 * Records the menu and toolbar in GVQuery; the toolbar must be a ToolBarFactory, or the cast
	 * throws ClassCastException.
	 */
	public void switchMenu(MenuFactory menu, JToolBar tool) {
		GVQuery.appMenu = menu;
		this.setJMenuBar(menu);
		GVQuery.appTool = (ToolBarFactory) tool;
		
		barPanel.removeAll();
		barPanel.add(tool);
		validate();
		repaint();
	}

	/**
	 * Returns the first name prefix+N not used by an open sheet, with each title reduced to its
	 * file name without extension. Example: with sheets titled /a/lex1.nlp and lex2, the prefix
	 * "lex" yields "lex3"; with only lex2 open it yields "lex1".
	 */
	public String getNewName(String prefix) {
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames == null) {
			return prefix + 1;
		}
		Section titles = new Section();
		for (int i = 0; i < frames.length; i++) {
			String title = frames[i].getTitle();

			File f = new File(title);
			title = f.getName();

			// lastIndexOf strips only the final extension, so a.b.nlp becomes a.b.
			int index = title.lastIndexOf(".");
			if (index > -1) {
				title = title.substring(0, index);
			}
			titles.addSection(title);
		}
		int index = 1;
		while (titles.containsSection(prefix + index)) {
			index++;
		}
		return prefix + index;
	}

	/**
	 * When no sheet has that title, getSheet's result reaches closeSheet(Object), which returns
	 * false for null.
	 */
	public boolean closeSheet(String sheetTitle) throws Exception{
		return closeSheet(getSheet(sheetTitle));
	}
	
	/**
	 * Failures while saving options or closing the job space are ignored, so the JVM is always
	 * terminated.
	 */
	public boolean exit() {
		try {
			ConfigOptions.save(false);
		} catch (Throwable e2) {
		}
		GVQuery.allFrames.remove(this);
		if(spaceId!=null) {
			try {
				JobSpaceManager.closeSpace(spaceId);//级联关闭
			}catch(Exception x) {}
		}
		System.exit(0);
		return false;
	}
	
	/**
	 * Returns false for null or for an object that is not an ISheetQuery, and also when the
	 * sheet's own close refuses. Otherwise it removes the sheet's live menu and frame. With no
	 * frames left, it restores the base menu, clears the active sheet and hides the window list.
	 * With frames left, it shows the selected frame or the first one. The title and window list
	 * are refreshed at the end.
	 */
	public boolean closeSheet(Object sheet) {
		if (sheet!=null&&sheet instanceof ISheetQuery) {
			ISheetQuery dataSheet = (ISheetQuery)sheet;
			String sheetTitle = dataSheet.getSheetTitle();
			if (!dataSheet.close())
				return false;
			GVQuery.appMenu.removeLiveMenu(sheetTitle);
			try {
				// A veto while deselecting is only printed and does not stop the close.
				dataSheet.setSelected(false);
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
			desk.getDesktopManager().closeFrame((JInternalFrame)dataSheet);
			JInternalFrame[] frames = desk.getAllFrames();
			if (frames.length == 0) {
				switchMenu(new MenuBase(), new ToolBarBase());
				GVQuery.activeSheet = null;
				GVQuery.toolWin.setVisible(false);
			} else {
				try {
					if ( frames.length>0) {
						JInternalFrame as = GVQuery.appFrame.getActiveSheet();
						if(as==null)
							as = frames[0];
						super.showSheet(as,false);
					}
				} catch (Exception e) {
				}
			}
			

			GVQuery.getInstance().resetTitle();
			GVQuery.toolWin.refresh();
			return true;
		} else
			return false;
	}
	public JInternalFrame getActiveSheet() {
		return desk.getSelectedFrame();
	}
	
	public String getProductName() {
		return "NLP编辑";
	}
	
	public String productName="";

	/**
	 * Also stores the product name in productName as a side effect.
	 */
	public String getFixTitle() {
		productName = getProductName();

		return productName;
	}

	/**
	 * With an active sheet titled lex1.nlp, the title becomes "NLP编辑  [lex1.nlp]"; with none, it
	 * is the product name alone.
	 */
	public String resetTitle() {
		String fixTitle = getFixTitle();
		ISheetQuery sheet = GVQuery.activeSheet;
		if (sheet != null) {
			String sheetTitle = sheet.getSheetTitle();
			fixTitle += "  [" + sheetTitle + "]";
		}
		setTitle(fixTitle);
		return fixTitle;
	}

	/**
	 * Called from the constructor after pack; it wires resize handling and the window events that
	 * drive closing.
	 */
	private void jbInit() throws Exception {
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		this.setEnabled(true);
		this.addComponentListener(new ResizeListener(this));
		this.addWindowListener(new Query_this_windowAdapter(this));
	}

	/**
	 * Forwards sheet selection changes to the window list.
	 */
	protected void refreshToolBarWindow(JInternalFrame selectedSheet) {
		GVQuery.toolWin.refreshSheet(selectedSheet);
	}

	static {
		// Runs once when the class loads; on macOS it sets the dock icon, and any failure is only
		// reported.
		try {
			if( GMQuery.isMacOS() ) {
				ImageIcon ii = GMQuery.getLogoImage(false);
				if (ii != null)
					GMQuery.setMacOSDockIcon(ii.getImage());
			}
		} catch (Throwable t) {
			GMQuery.outputMessage(t);
		}
	}
	
	/**
	 * Set by showSplash and disposed by main once the frame is visible; it stays null when another
	 * instance is already running.
	 */
	public static DialogSplash splashWindow=null;
	/**
	 * File path taken from the command line by main0; used by startAutoRecent and handed to the
	 * TCP server.
	 */
	private static String doubleClickOpenFile=null;
	/**
	 * When set, exit closes this job space before ending the process.
	 */
	public static String spaceId=null;

	/**
	 * Options and the system config load first, because they provide the splash file and logo. The
	 * splash comes next, then the frame through main0, then the auto-open file. A failure in the
	 * splash or frame stage shows a dialog and ends the process.
	 */
	public static void main(String[] args) throws Throwable {
		String splashFile = null;
		try {
			// A failure to create the collator for the default locale is only printed.
			Collator.getInstance(Locale.getDefault());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ConfigOptions.load(false);
			ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
			if (sysConfig != null) {
				splashFile = sysConfig.getAttrValue("splashFile");
				GVQuery.logo = sysConfig.getAttrValue("logo");
				GVQuery.defaultNlc = sysConfig.getAttrValue("defaultNlc");

				GVQuery.fileExtNames = new Section(GMQuery.getFileExts());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 显示启动画面
		try {
			File f = null;
			if (StringUtils.isValidString(splashFile)) {
				splashFile = GMQuery.getAbsolutePath(splashFile);
				f = new File(splashFile);
				if (!f.exists())
					f = null;
			}
			// When the configured splash file is blank or missing on disk, a bundled image chosen
			// by language suffix is used.
			if (f == null) {
				splashFile = "/com/quatafen/nlp/editor/images/nlc"
						+ GMQuery.getLanguageSuffix() + ".png";
			}

			showSplash(splashFile);
		} catch (Exception e) {
			GMQuery.showException(GVQuery.appFrame, e, false, GMQuery.getLogoImage(true));
			System.exit(0);
		}
		// 完全初始化IDE窗口
		try {
			NLPEditor rf = main0(args);
			rf.setVisible(true);
			rf.startAutoRecent();
			if (splashWindow != null)
				splashWindow.dispose();
		} catch (Exception e) {
			GMQuery.showException(GVQuery.appFrame, e, false, GMQuery.getLogoImage(true));
			System.exit(0);
		}
	}

	public static void showSplash(final String splashFile) {
		int port = getQueryPort();
		// 已有实例在运行时不显示启动画面
		if (TcpServer.checkExistInstance(port)) {
			return;
		}
		
		splashWindow = new DialogSplash(splashFile) {
			private static final long serialVersionUID = 1L;

			protected String getDefaultImageName() {
				return "nlc";
			}

		};
		
		splashWindow.setVisible(true);
		splashWindow.revalidate();
		splashWindow.repaint();
	}

	/**
	 * A single argument that contains a space is split on spaces unless its second character is
	 * ':'. So "a.nlp -x" becomes two arguments, while "C:\My Files\a.nlp" stays whole. Every
	 * argument not starting with '-' is taken as the file to open, so the last one wins.
	 */
	public static NLPEditor main0(String[] args) throws Throwable {
		resetInstallDirectories();
		if (args.length == 1) {
			String arg = args[0].trim();
			if (arg.trim().indexOf(" ") > 0 && arg.charAt(1) != ':') {
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}
		
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i].toLowerCase();
				if (arg.equalsIgnoreCase("com.quatafen.nlc.ide.editor.NLCEditor")) continue;
				if (!arg.startsWith("-")) {
					// 直接打开文件
					doubleClickOpenFile = args[i];
					if(StringUtils.isValidString(doubleClickOpenFile))
						doubleClickOpenFile = doubleClickOpenFile.trim();
				}
			}
		}

		ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
		GVQuery.lastDirectory = ConfigFile.getConfigFile().getAttrValue("fileDirectory");
		UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
		// Compares version strings as text; for example "1.5.0_22" sorts below "1.6.1", which
		// shows an error dialog and exits.
		if(sTmp.compareTo("1.6.1") < 0){
			MessageManager mm = IdeMessage.get();
			String productName = GVQuery.appFrame != null ? GVQuery.appFrame.getProductName() : "NLP编辑";
			String t1 = mm.getMessage("dql.jdkversion", productName, sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2,
					JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		
		GMQuery.getAbsolutePath("config");
		// The frame is sized to the full screen and then maximized.
		NLPEditor frame = new NLPEditor();
		frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		frame.setExtendedState(frame.MAXIMIZED_BOTH);
		return frame;
	}
	
	/**
	 * brirotec.home is start.home when that is set, else user.home. The config, logo and log
	 * directories are created if missing.
	 */
	public static void resetInstallDirectories(){
		String startHome = System.getProperty("start.home");
		if(!StringUtils.isValidString(startHome)) {
			System.setProperty("brirotec.home", System.getProperty("user.home"));
		}else
			System.setProperty("brirotec.home", (startHome + ""));
		
		String[] path = { "config", "logo", "log" };

		// mkdirs also creates any missing parent directories.
		for (int i = 0; i < path.length; i++) {
			File f = new File(GM.getAbsolutePath(path[i]));
			if (!f.exists())
				f.mkdirs();
		}
	}

	/**
	 * Closes sheets one at a time and returns false at the first refusal, so the application stays
	 * open. Sheets closed before that point remain closed. On success, the base menu is restored
	 * later on the event thread, and the last used directory is written to the config file when
	 * that file exists.
	 */
	public boolean closeAll() {
		JInternalFrame[] frames = desk.getAllFrames();
		try {
			for (int i = 0; i < frames.length; i++) {
				// Every desktop frame is expected to be an ISheetQuery; any other frame throws
				// ClassCastException, which is shown before returning false.
				ISheetQuery ids = (ISheetQuery) frames[i];
				if (!closeSheet(ids))
					return false;
			}
		} catch (Exception x) {
			GMQuery.showException(GVQuery.appFrame, x);
			return false;
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() {
				switchMenu(new MenuBase(), new ToolBarBase());
				GVQuery.appMenu.removeAllLiveMenu();
			}
		});

		File f = new File(ConfigFile.FILE_PATH());
		if (f.exists()) {
			try {
				ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
				ConfigFile.getConfigFile().setAttrValue("fileDirectory",
						GVQuery.lastDirectory);
			} catch (Throwable x) {
				GMQuery.showException(GVQuery.appFrame, x);
			}
		}
		return true;
	}

	/**
	 * Toggles the window-list option, saves it, then shows or hides the bar to match.
	 */
	public void switchWinList() {
		ConfigOptions.bViewWinList = new Boolean(
				!ConfigOptions.bViewWinList);
		try {
			ConfigOptions.save(false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		GVQuery.toolWin.setVisible(ConfigOptions.bViewWinList);
		if (GVQuery.toolWin.isVisible())
			GVQuery.toolWin.refresh();
	}

	/**
	 * Exits only when every sheet closed.
	 */
	public void quit() {
		if (closeAll()) {
			exit();
		}
	}

	/**
	 * When the console option is on, holdConsole is called before the tab is shown. If the tab was
	 * absent, the divider goes back to the remembered location, or to 22% of the pane size (220
	 * for a 1000-pixel pane). When the option is off, the current divider location is remembered
	 * before the tab is removed.
	 */
	public void refreshOptions() {
		if (ConfigOptions.bIdeConsole) {
			int index = getTabIndex(STR_CONSOLE);
			holdConsole();
			consoleVisible(true);
			if (index < 0) {// 原为关闭状态时，恢复上次位置，否则按窗口比例定位
				if (lastLeftLocation > 0)
					jSPMain.setDividerLocation(lastLeftLocation);
				else {
					jSPMain.setDividerLocation(0.22);
				}
			}
		} else {
			if (jSPMain.getLeftComponent() != null) {
				lastLeftLocation = jSPMain.getDividerLocation();
				consoleVisible(false);
			}
		}
	}

	/**
	 * Localized console tab title; tabs are located by comparing their titles with it.
	 */
	private final String STR_CONSOLE = IdeSplMessage.get().getMessage("dfx.tabconsole");

	/**
	 * Returns the index of the first tab whose title equals tabName, or -1 when there is none.
	 */
	private int getTabIndex(String tabName) {
		int count = jTabLeft.getTabCount();
		for (int i = 0; i < count; i++) {
			if (jTabLeft.getTitleAt(i).equals(tabName))
				return i;
		}
		return -1;
	}

	/**
	 * Showing adds the tab only if it is absent. The panel is created once, and the console output
	 * is cleared when the panel is reused. Hiding removes the tab but keeps the panel.
	 */
	public void consoleVisible(boolean isVisible) {

		int index = getTabIndex(STR_CONSOLE);
		if (isVisible) {
			if (index < 0) {
				if (panelConsole == null) {
					panelConsole = new PanelConsole(GVQuery.console, false);
					panelConsole.setMinimumSize(new Dimension(0, 0));
				} else
					GVQuery.console.clear();
				jTabLeft.addTab(STR_CONSOLE, panelConsole);
			}
			showConsoleTab();
		} else {
			if (index > -1)
				jTabLeft.remove(index);
		}
	}

	public void showConsoleTab() {
		int index = getTabIndex(STR_CONSOLE);
		if (index > -1)
			jTabLeft.setSelectedIndex(index);
	}

	/**
	 * Closes the currently active data source, then looks up the named one, opens its session and
	 * adds it to the recent connections. An unknown name leaves dsActive null. The finally block
	 * restores the cursor even after a failure.
	 */
	public void openConnection(String dsName) {
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (GVQuery.dsActive != null)
				GVQuery.dsActive.close();
			DataSource ds = GVQuery.dsModel.getDataSource(dsName);
			if (ds != null) {
				ds.getDBSession();
				GVQuery.appMenu.refreshRecentConn(ds.getName());
			}
			GVQuery.dsActive = ds;
		} catch (Throwable e) {
			GMQuery.showException(GVQuery.appFrame, e);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Same as the name-based variant for a given source; passing null only closes the active one.
	 */
	public void openConnection(DataSource ds) {
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			if (GVQuery.dsActive != null)
				GVQuery.dsActive.close();
			if (ds != null) {
				ds.getDBSession();
				GVQuery.appMenu.refreshRecentConn(ds.getName());
			}
			GVQuery.dsActive = ds;
		} catch (Throwable e) {
			GMQuery.showException(GVQuery.appFrame, e);
		} finally {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * The activated window becomes the shared app frame, and the live menu is rebuilt for it.
	 */
	void this_windowActivated(WindowEvent e) {
		GVQuery.appFrame = this;
		GVQuery.appMenu.resetLiveMenu();
	}

	/**
	 * If any sheet refuses to close, the close operation becomes do-nothing so the window stays
	 * open. Otherwise quit runs closeAll again and then exits.
	 */
	void this_windowClosing(WindowEvent e) {
		update(this.getGraphics());
		if (!closeAll()) {
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			return;
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		quit();
	}
	
	public static final String RELEASE_DATE="2025-10-30";
	public String getReleaseDate() {return RELEASE_DATE;};
	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		
	}
}
