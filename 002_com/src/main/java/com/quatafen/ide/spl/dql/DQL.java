/*
 * Runs the DQL desktop editor: main reads user and system configuration, shows the splash and
 * start-up check, builds the window through main0, then shows it and opens any file named at
 * start. The window is a split pane with a left tab pane (source file tree and an optional
 * console) and a desktop pane that holds one internal frame per open sheet. openSheetFile picks
 * one of five sheet kinds by file extension, and openSheet places the sheet on the desktop. Much
 * of the state is shared through GVDql statics (appFrame, appMenu, appTool, toolWin, fileTree,
 * activeSheet), which the constructor, switchMenu and closeSheet keep up to date. Closing goes
 * through closeAll and then exit, which saves options and ends the JVM.
 */
package com.quatafen.ide.spl.dql;

import com.ibm.icu.text.Collator;
import com.quatafen.app.common.Section;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.dm.query.metadata.DataMaintenanceTable;
import com.quatafen.dm.query.metadata.Dictionary;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Visibility;
import com.quatafen.dm.query.search.LexiconConfig;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.TcpServer;
import com.quatafen.ide.common.control.PanelConsole;
import com.quatafen.ide.spl.RalbetixEE;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GVSplEE;
import com.quatafen.ide.spl.SPL;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.ide.spl.dql.base.DqlKeyListener;
import com.quatafen.ide.spl.dql.base.FileTree;
import com.quatafen.ide.spl.dql.base.ToolBarWindow;
import com.quatafen.ide.spl.dql.base.ViewConfig;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main frame; it also registers itself in GVDql.allFrames, and window activation points
 * GVDql.appFrame back at it.
 */
public class DQL extends AppFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds only the current toolbar; switchMenu empties it and adds the new one.
	 */
	private JPanel toolBarPanel = new JPanel();

	/**
	 * The left side holds leftTabs and the right side holds the desktop; on exit its divider
	 * position is passed to fileTree.saveExpandState.
	 */
	public JSplitPane jSPMain;

	/**
	 * Compared with ConfigOptions.iLeftTab at start-up; 0 is the source tree tab, the first tab
	 * added.
	 */
	private static final int DEFAULT_LEFT_TAB = 0;
	private JTabbedPane leftTabs;
	/**
	 * Built lazily on first display and reused each time the console tab is added again.
	 */
	private PanelConsole consolePanel;

	public FileTree fileTree;

	/**
	 * A saved divider position at or below this value counts as "not placed by the user". For
	 * example, 30 puts the divider at 22% of screen width (422 on a 1920-pixel screen), while 300
	 * puts it at 300.
	 */
	private static int CONSOLE_LOCATION_LIMIT = 50;
	/**
	 * Last divider position: read from ConfigOptions.iConsoleLocation at start-up, and captured
	 * again by refreshOptions just before it hides the console.
	 */
	private int consoleLocation;

	@Override
	public JInternalFrame openSheetFile(String fileName) {
		try {
			// Returns null, not the existing frame, so callers cannot tell "already open" from
			// failure by the result.
			JInternalFrame o = getSheet(fileName);
			if (o != null) {
				showSheet(o);
				GVDql.toolWin.refresh();
				return null;
			}
			JInternalFrame sheet = null;
			boolean isNew = false;
			if (fileName.endsWith(".glmd")) {
				LogicMetaData lmd;
				// Only the bare extension means "new"; a path such as "a/.glmd" is read as a file.
				if (fileName.equals(".glmd")) {
					lmd = GMDql.getDefaultLogicMetaData();
					// GVDql.getNewName picks the first unused prefix plus number, in the way
					// getNewName below does.
					fileName = GVDql.getNewName(GCDql.NEW_DQL_MD);
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeDqlMessage.get().getMessage("public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					// Only the metadata branch records the opened path in GMDql.gmldfile.
					GMDql.gmldfile = fileName;
					lmd = IOUtil.readLogicMetaData(fileName);
				}
				sheet = new SheetMetaData(fileName, lmd);
			} else if (fileName.endsWith(".gdct")) {
				Dictionary dct;
				if (fileName.equals(".gdct")) {
					dct = new Dictionary();
					fileName = GVDql.getNewName(GCDql.NEW_DICTIONARY);
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeDqlMessage.get().getMessage("public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					dct = IOUtil.readDictionary(fileName);
				}
				sheet = new SheetDictionary(fileName, dct);
			} else if (fileName.endsWith(".gvsb")) {
				// A disabled feature returns null with no message to the user; the flag comes from
				// the system config in main.
				if (!GVDql.isVisiblityEnabled) {
					return null;
				}
				Visibility vsb;
				if (fileName.equals(".gvsb")) {
					vsb = new Visibility();
					fileName = GVDql.getNewName(GCDql.NEW_VISIBILITY);
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeDqlMessage.get().getMessage("public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					vsb = IOUtil.readVisibility(fileName);
				}
				sheet = new SheetVisibility(fileName, vsb);
			} else if (fileName.endsWith(".glxc")) {
				if (!GVDql.isLexiconEnabled) {
					return null;
				}
				LexiconConfig lc;
				if (fileName.equals(".glxc")) {
					lc = GMDql.getDefaultLexiconConfig();
					// Falls back to an empty LexiconConfig when no default is configured.
					if (lc == null) {
						lc = new LexiconConfig();
					}
					fileName = GVDql.getNewName(GCDql.NEW_LEXICON);
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeDqlMessage.get().getMessage("public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					lc = IOUtil.readLexiconConfig(fileName);
				}
				sheet = new SheetLexicon(fileName, lc);
			} else if (fileName.endsWith(".json")) {
				if (!GVDql.isDataMaintenanceEnabled) {
					return null;
				}
				DataMaintenanceTable table;
				if (fileName.equals(".json")) {
					table = new DataMaintenanceTable();
					fileName = GVDql.getNewName(GCDql.NEW_DATA_M);
					isNew = true;
				} else {
					File f = new File(fileName);
					if (!f.exists()) {
						String msg = IdeDqlMessage.get().getMessage("public.filenotexist", f.getName());
						throw new Exception(msg);
					}
					table = IOUtil.readDataMaintenanceTable(fileName);
				}
				sheet = new SheetDataMaintenance(fileName, table);
			}
			if (sheet == null) {
				return null;
			}
			// The recent-file list is updated only for sheets read from disk, never for new ones.
			return openSheet(sheet, !isNew);
		} catch (Exception x) {
			GMDql.showException(GV.appFrame, x);
			return null;
		}
	}

	@Override
	public JInternalFrame openSheetFile(InputStream in, String fileName, byte sheetType) {
		try {
			JInternalFrame o = getSheet(fileName);
			if (o != null) {
				showSheet(o);
				GVDql.toolWin.refresh();
				return null;
			}
			ISheetDql sheet = null;
			if (fileName.endsWith(".glmd")) {
				sheet = new SheetMetaData(fileName, in);
				((SheetMetaData) sheet).setType(sheetType);
			} else if (fileName.endsWith(".gdct")) {
				sheet = new SheetDictionary(fileName, in);
				((SheetDictionary) sheet).setType(sheetType);
			} else if (fileName.endsWith(".gvsb")) {
				if (!GVDql.isVisiblityEnabled) {
					return null;
				}
				sheet = new SheetVisibility(fileName, in);
				((SheetVisibility) sheet).setType(sheetType);
			} else if (fileName.endsWith(".glxc")) {
				if (!GVDql.isLexiconEnabled) {
					return null;
				}
				sheet = new SheetLexicon(fileName, in);
				((SheetLexicon) sheet).setType(sheetType);
			} else if (fileName.endsWith(".json")) {
				if (!GVDql.isDataMaintenanceEnabled) {
					return null;
				}
				sheet = new SheetDataMaintenance(fileName, in);
				((SheetDataMaintenance) sheet).setType(sheetType);
			}
			if (sheet == null) {
				return null;
			}
			// The recent-file list is refreshed only for TYPE_LOCAL sheets.
			return openSheet(sheet, sheetType == ISheetDql.TYPE_LOCAL);
		} catch (Exception x) {
			GMDql.showException(GV.appFrame, x);
			return null;
		}
	}

	/**
	 * The sheet must implement ISheetDql; the casts further down throw ClassCastException
	 * otherwise. It uses the saved window size if GMDql.loadWindowSize finds one, else fills the
	 * desktop. If the active sheet is maximized, the new sheet opens maximized too.
	 */
	public JInternalFrame openSheet(JInternalFrame sheet, boolean refreshRecentFile) throws Exception {
		if (sheet == null) {
			return null;
		}
		Dimension d = desk.getSize();
		boolean loadSheet = GMDql.loadWindowSize(sheet);
		if (!loadSheet) {
			sheet.setBounds(0, 0, d.width, d.height);
		}
		boolean setMax = false;
		// A minimized sheet can still report isMaximum, so isIcon is checked; resumeSheet is
		// called on the old sheet before the new one takes over the maximized state.
		if (GVDql.activeSheet != null && GVDql.activeSheet.isMaximum() && !GVDql.activeSheet.isIcon()) {
			GVDql.activeSheet.resumeSheet();
			if (loadSheet) {
				((ISheetDql) sheet).setForceMax();
			}
			setMax = true;
		}
		// setMaximum is called only after the frame is on the desktop, because an internal frame
		// maximizes to its parent's bounds.
		sheet.show();
		desk.add(sheet);
		// loadWindowSize is asked again now that the sheet is on the desktop; with no saved size
		// the sheet is maximized.
		if (setMax || !GMDql.loadWindowSize(sheet)) {
			sheet.setMaximum(true);
		}
		sheet.setSelected(true);
		if (refreshRecentFile) {
			GVDql.appMenu.refreshRecentFile(sheet.getTitle());
		}
		// Shows the window-list toolbar on the first opened sheet only when the bViewWinList
		// option is on; it is hidden again when the last sheet closes.
		if (!GVDql.toolWin.isVisible() && ConfigOptions.bViewWinList) {
			GVDql.toolWin.setVisible(true);
		}
		GVDql.toolWin.refresh();
		((ISheetDql) sheet).resetSheetStyle();
		return sheet;
	}

	/**
	 * Order matters: desk, fileTree and leftTabs must exist before the divider and console code
	 * below uses them. Any failure is shown and then ends the program through exit().
	 */
	public DQL() {
		try {
			setTitle(getFixTitle());

			GVDql.appFrame = this;
			GV.dsModel = new DataSourceListModel();
			GVDql.toolWin = new ToolBarWindow();
			GVDql.toolWin.setVisible(false);

			toolBarPanel.setLayout(new GridLayout());
			// toolBarPanel already has its layout when switchMenu fills it; this also sets
			// GVDql.appMenu and appTool to the base menu and toolbar.
			switchMenu(new MenuBase(), new ToolBarBase());
			getContentPane().add(toolBarPanel, BorderLayout.NORTH);
			
			desk = new JDesktopPane();
			desk.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
			desk.revalidate();
			
			fileTree = new FileTree();
			GVDql.fileTree = fileTree;
			JScrollPane jSPFileTree = new JScrollPane(fileTree.getComponent());

			// Zero minimum sizes let the one-touch divider collapse the left pane completely.
			fileTree.setMinimumSize(new Dimension(0, 0));
			jSPFileTree.setMinimumSize(new Dimension(0, 0));

			jSPMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			jSPMain.setOneTouchExpandable(true);
			jSPMain.setDividerSize(7);

			leftTabs = new JTabbedPane();
			leftTabs.add(IdeDqlMessage.get().getMessage("dql.src"), jSPFileTree);
			leftTabs.setMinimumSize(new Dimension(0, 0));
			jSPMain.setLeftComponent(leftTabs);
			jSPMain.setRightComponent(desk);

			JPanel panelCenter = new JPanel(new BorderLayout());
			panelCenter.add(GVDql.toolWin, BorderLayout.NORTH);
			panelCenter.add(jSPMain, BorderLayout.CENTER);
			
			boolean isInit = false;
			// No saved position, or a negative one, collapses the left pane (divider 0) and marks
			// the first start for the last-divider logic below.
			if (ConfigOptions.iConsoleLocation == null || ConfigOptions.iConsoleLocation.intValue() <= -1) {
				jSPMain.setDividerLocation(0);
				isInit = true;
			} else {
				consoleLocation = ConfigOptions.iConsoleLocation.intValue();
				if (consoleLocation <= CONSOLE_LOCATION_LIMIT) {
					int POS_MAIN = new Double(0.22 * Toolkit.getDefaultToolkit().getScreenSize().getWidth()).intValue();
					jSPMain.setDividerLocation(POS_MAIN);
				} else {
					jSPMain.setDividerLocation(0);
				}
				// Positions above the limit override the 0 set just above, so a saved 300 ends at
				// 300.
				if (consoleLocation > CONSOLE_LOCATION_LIMIT) {
					jSPMain.setDividerLocation(consoleLocation);
				}
			}

			fileTree.changeMainPath(GMDql.getAbsolutePath(GV.config.getMainPath()));
			getContentPane().add(panelCenter, BorderLayout.CENTER);

			ImageIcon ii = GMDql.getLogoImage(true);
			if (ii != null) {
				setIconImage(ii.getImage());
			}

			// A failed view-config load is ignored; the fallback below gives five empty slots.
			try {
				GMDql.loadViewConfigs();
			} catch (Throwable t) {
			}
			
			if (GVDql.viewConfigs == null) {
				GVDql.viewConfigs = new ViewConfig[5];
			}

			GVDql.context = new Context();

			// The console tab is added only when the option is on; with iLeftTab equal to 0,
			// selection returns to the source tree tab even though consoleVisible selected the
			// console.
			if (ConfigOptions.bIdeConsole) {
				consoleVisible(true);
				if (ConfigOptions.iLeftTab == DEFAULT_LEFT_TAB) {
					leftTabs.setSelectedIndex(0);
				}
			}
			// pack lays out the frame, so jSPMain.getWidth below returns a real width instead of
			// 0.
			pack();
			initListeners();
			GVDql.allFrames.add(this);
			
			// Registered on the whole toolkit, so DqlKeyListener sees key events from every window
			// of the application.
			Toolkit.getDefaultToolkit().addAWTEventListener(
					new DqlKeyListener(), AWTEvent.KEY_EVENT_MASK);
			
			// Sets the position the one-touch arrow restores. On a first start with a 1000-pixel
			// split, 1000 * 0.4 = 400; otherwise the saved position is used.
			int width = jSPMain.getWidth();
			if (isInit || consoleLocation == 0) {//首次打开
				width = Math.round(width * 0.4f);
			} else {
				width = consoleLocation;
			}
			jSPMain.setLastDividerLocation(width);
			
			// The command server starts only for a port of 0 or above and receives the file named
			// on the command line.
			int port = getDqlPort();
			if (port > -1) {
				new TcpServer(port, this, openFileName).start();
			}
		} catch (Throwable e) {
			GMDql.showException(GV.appFrame, e, true, GMDql.getLogoImage(true));
			exit();
		}
	}
	
	/**
	 * 获取dql命令服务端口
	 * @return 端口号，小于0不需要启动服务
	 */
	public static int getDqlPort() {
		String port = GMSpl.getConfigValue(DQL_PORT_KEY);
		// -1 is returned when the key is missing or not a number; for example, "8899" gives 8899,
		// and "abc" is logged and gives -1.
		int iport = -1;
		if (StringUtils.isValidString(port)) {
			try {
				iport = Integer.parseInt(port);
			} catch (Exception e) {//invalidNumber
				Logger.debug("Invalid " + DQL_PORT_KEY + ": " + port);
			}
		}
		return iport;
	}

	/**
	 * Config key for the command port; also passed to SPL.check in main.
	 */
	public static final String DQL_PORT_KEY = "dql_port";

	/**
	 * Errors while auto-opening are swallowed, so a bad start-up file never stops the window from
	 * appearing.
	 */
	public void startAutoRecent() {
		try {
			if (StringUtils.isValidString(GVDql.autoOpenFileName)) {
				openSheetFile(GVDql.autoOpenFileName);
			}
		} catch (Exception x) {
		}
		try {
			GVDql.allFrames.add(this);
		} catch (Exception x) {
		}
	}

	/**
	 * tool must be a ToolBarFactory or the cast throws; validate and repaint make the swapped
	 * toolbar show at once.
	 */
	public void switchMenu(MenuFactory menu, JToolBar tool) {
		GVDql.appMenu = menu;
		setJMenuBar(menu);
		GVDql.appTool = (ToolBarFactory) tool;
		toolBarPanel.removeAll();
		toolBarPanel.add(tool);
		validate();
		repaint();
	}

	/**
	 * Builds a set of open frame titles with the directory and the last extension removed, then
	 * returns prefix plus the smallest free number from 1. For example, with "dict1.gdct" and
	 * "/d/dict2.gdct" open, prefix "dict" gives "dict3".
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
	 * Saves view configs, tree state with the divider position, the selected left tab and options;
	 * each step swallows or logs its own failure, so the later steps still run. It then closes the
	 * job space and cloud clients. System.exit means the return is never reached.
	 */
	public boolean exit() {
		try {
			GMDql.saveViewConfigs();
		} catch (Throwable ex) {
			GMDql.writeLog(ex);
		}
		if (fileTree != null && fileTree instanceof FileTree) {
			fileTree.saveExpandState(jSPMain.getDividerLocation());
		}
		ConfigOptions.iLeftTab = leftTabs.getSelectedIndex();
		try {
			ConfigOptions.save(false);
		} catch (Throwable t) {}
		GVDql.allFrames.remove(this);

		if (spaceId != null) {
			try {
				JobSpaceManager.closeSpace(spaceId);
			} catch (Exception ex) {
			}
		}
		closeCloudServer();
		System.exit(0);
		return false;
	}

	/**
	 * setClosing is called before any client is removed. The loop walks from the end, so indices
	 * stay valid if deleteCloud shrinks the same list; a failure on one client is logged and the
	 * rest are still removed.
	 */
	protected boolean closeCloudServer() {
		GVDql.fileTree.setClosing();
		List<ICloudClientDql> cloudList = GVDql.fileTree.getCloudList();
		if (cloudList != null && cloudList.size() > 0) {
			for (int i = cloudList.size() - 1; i >= 0; i--) {
				try {
					ICloudClientDql server = cloudList.get(i);
					server.setShowMessage(false);
					GVDql.fileTree.deleteCloud(server);
				} catch (Exception ex) {
					GMDql.writeLog(ex);
				}
			}
		}
		return true;
	}

	/**
	 * An unknown title gives a null sheet, which the overload below turns into false.
	 */
	public boolean closeSheet(String sheetTitle) throws Exception {
		return closeSheet(getSheet(sheetTitle));
	}

	/**
	 * Returns false for anything that is not an ISheetDql or whose own close() refuses. The title
	 * is read before close because the live menu item is removed by that title.
	 */
	public boolean closeSheet(Object sheet) {
		if (sheet == null || !(sheet instanceof ISheetDql)) {
			return false;
		}
		ISheetDql dataSheet = (ISheetDql) sheet;
		String sheetTitle = dataSheet.getSheetTitle();
		if (!dataSheet.close()) {
			return false;
		}
		GVDql.appMenu.removeLiveMenu(sheetTitle);
		try {
			dataSheet.setSelected(false);
		} catch (PropertyVetoException e) {
			e.printStackTrace();
		}
		desk.getDesktopManager().closeFrame(dataSheet);

		// With the last sheet gone, the base menu returns, activeSheet is cleared and the window
		// list is hidden; otherwise the selected frame, or the first one, is shown.
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length == 0) {
			switchMenu(new MenuBase(), new ToolBarBase());
			GVDql.activeSheet = null;
			GVDql.toolWin.setVisible(false);
		} else {
			try {
				if (frames.length > 0) {
					JInternalFrame as = GVDql.appFrame.getActiveSheet();
					if (as == null) {
						as = frames[0];
					}
					super.showSheet(as, false);
				}
			} catch (Exception x) {
			}
		}
		GVDql.getDQL().resetTitle();
		GVDql.toolWin.refresh();
		return true;
	}

	@Override
	public JInternalFrame getActiveSheet() {
		return desk.getSelectedFrame();
	}

	private void initListeners() throws Exception {
		// DISPOSE_ON_CLOSE is the default; this_windowClosing switches it to DO_NOTHING_ON_CLOSE
		// when a sheet refuses to close.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setEnabled(true);
		addComponentListener(new DQLComponentListener(this));
		addWindowListener(new DQLWindowAdapter(this));
	}

	/**
	 * Set by main through SPL.check and disposed once the main frame is visible.
	 */
	public static DialogSplash splashWindow = null;

	/**
	 * The locale is set before anything loads messages. A missing user config is replaced by a
	 * default BrirotecConfig, and Env's main path is then left unset. Configuration errors are
	 * only printed, so start-up continues.
	 */
	public static void main(String[] args) throws Throwable {
		String splashFile = null;
		try {
			GMDql.setOptionLocale();
			Collator.getInstance(Locale.getDefault());
			GV.config = ConfigUtilIde.loadConfig(true);
			ConfigOptions.load(false);

			if (GV.config == null) {
				GV.config = new BrirotecConfig();
			} else {
				Env.setMainPath(GV.config.getMainPath());
			}
			ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
			if (sysConfig != null) {
				splashFile = sysConfig.getAttrValue("splashFile");
				GVDql.logo = sysConfig.getAttrValue("logo");
				GVDql.defaultLmd = sysConfig.getAttrValue("defaultLmd");
				GVDql.defaultLxc = sysConfig.getAttrValue("defaultLxc");

				// Each feature flag changes only when the attribute is a valid string; otherwise
				// the GVDql default stays.
				String sLexiconEnabled = sysConfig.getAttrValue("isLexiconEnabled");
				if (StringUtils.isValidString(sLexiconEnabled)) {
					try {
						GVDql.isLexiconEnabled = Boolean.parseBoolean(sLexiconEnabled);
					} catch (Exception ex) {
					}
				}
				String sVisiblityEnabled = sysConfig.getAttrValue("isVisiblityEnabled");
				if (StringUtils.isValidString(sVisiblityEnabled)) {
					try {
						GVDql.isVisiblityEnabled = Boolean.parseBoolean(sVisiblityEnabled);
					} catch (Exception ex) {
					}
				}
				String sDataMaintenanceEnabled = sysConfig.getAttrValue("isDataMaintenanceEnabled");
				if (StringUtils.isValidString(sDataMaintenanceEnabled)) {
					try {
						GVDql.isDataMaintenanceEnabled = Boolean.parseBoolean(sDataMaintenanceEnabled);
					} catch (Exception ex) {
					}
				}

				GVDql.fileExtNames = new Section(GMDql.getFileExts());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			File f = null;
			if (StringUtils.isValidString(splashFile)) {
				splashFile = GMDql.getAbsolutePath(splashFile);
				f = new File(splashFile);
				if (!f.exists()) {
					f = null;
				}
			}
			// A configured splash file that does not exist falls back to the bundled image chosen
			// by language suffix.
			if (f == null) {
				splashFile = "/com/quatafen/ide/spl/dql/images/dql" + GMDql.getLanguageSuffix() + ".png";
			}
			ImageIcon ii = GMDql.getLogoImage(true);
			try {
				// The expiration-notice flag is copied into the shared options for SPL.check and
				// copied back in finally, so any change made during the check reaches DQL's
				// options.
				com.quatafen.ide.common.ConfigOptions.bNoticeExpiration = ConfigOptions.bNoticeExpiration;
				splashWindow = SPL.check(splashFile, (ii == null ? null : ii.getImage()),
						false, IdeDqlMessage.get().getMessage("appframe.productname"),
						"dql", 6, DQL_PORT_KEY);
			} finally {
				ConfigOptions.bNoticeExpiration = com.quatafen.ide.common.ConfigOptions.bNoticeExpiration;
			}
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e, false, GMDql.getLogoImage(true));
			System.exit(0);
		}
		try {
			// The frame is made visible before the auto-open file is opened and before the splash
			// is removed.
			DQL rf = main0(args);
			rf.setVisible(true);
			rf.startAutoRecent();
			if (splashWindow != null)
				splashWindow.dispose();
		} catch (Exception e) {
			GMDql.showException(GV.appFrame, e, false, GMDql.getLogoImage(true));
			System.exit(0);
		}
	}

	/**
	 * A single argument that contains spaces is split into several. Each argument that does not
	 * start with "-" and is not this class name becomes openFileName, so the last one wins; for
	 * example, "a.glmd -x" gives openFileName "a.glmd".
	 */
	public static DQL main0(String[] args) throws Throwable {
		resetInstallDirectories();

		String arg = "";
		if (args.length == 1) {
			arg = args[0];
			if (arg.trim().indexOf(" ") > 0) {
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// Lower-casing is only used for the checks; openFileName keeps the original case.
				arg = args[i].toLowerCase();
				if (!arg.equalsIgnoreCase("com.quatafen.ide.spl.dql.DQL")) {
					if (!arg.startsWith("-")) {
						openFileName = args[i];
					}
				}
			}
		}

		ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
		GVDql.lastDirectory = ConfigFile.getConfigFile().getAttrValue("fileDirectory");
		UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());

		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
		// The Java version is compared as a string; for example, "1.5.0_22" sorts before "1.6.1",
		// which shows the error and exits.
		if (sTmp.compareTo("1.6.1") < 0) {
			MessageManager mm = IdeDqlMessage.get();
			String productName = GVDql.appFrame != null ? GVDql.appFrame.getProductName()
					: mm.getMessage("appframe.productname");
			String t1 = mm.getMessage("dql.jdkversion", productName, sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2, JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			try {
				String sCloudEnabled = sysConfig.getAttrValue("isAIOEnabled");
				// isAIOEnabled changes only when the attribute is present.
				if (sCloudEnabled != null) {
					GVSplEE.isAIOEnabled = Boolean.parseBoolean(sCloudEnabled);
				}
			} catch (Exception ex) {
			}
		}
		// Custom functions are loaded before the frame is built.
		RalbetixEE.loadCustomFunctions();
		DQL frame = new DQL();
		// The size is set to the full screen as the restore size, then the frame is maximized.
		frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		return frame;
	}

	// 需要打开的文件
	private static String openFileName = null;
	// 作业区
	public static String spaceId = null;

	public boolean closeAll() {
		// Stops at the first sheet that refuses to close and returns false, leaving that sheet and
		// the ones after it open.
		JInternalFrame[] frames = desk.getAllFrames();
		try {
			for (int i = 0; i < frames.length; i++) {
				ISheetDql ids = (ISheetDql) frames[i];
				if (!closeSheet(ids))
					return false;
			}
		} catch (Exception x) {
			GMDql.showException(GV.appFrame, x);
			return false;
		}
		// Resetting the menu is deferred to the event thread after the current event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				switchMenu(new MenuBase(), new ToolBarBase());
				GVDql.appMenu.removeAllLiveMenu();
			}
		});
		// lastDirectory is written only when the config file already exists.
		File f = new File(ConfigFile.FILE_PATH());
		if (f.exists()) {
			try {
				ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
				ConfigFile.getConfigFile().setAttrValue("fileDirectory", GVDql.lastDirectory);
			} catch (Throwable x) {
				GMDql.showException(GV.appFrame, x);
			}
		}
		return true;
	}

	/**
	 * Cycles through the desktop's frame order. With 3 frames and the active one at 0, the next
	 * frame is 1, or 2 when isCtrlDown. With the active frame last, it wraps to 0. If no frame
	 * matches, the last one (index 2) is shown.
	 */
	public void showNextSheet(boolean isCtrlDown) {
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length <= 1) {
			return;
		}
		JInternalFrame activeSheet = getActiveSheet();
		int size = frames.length;
		int index = size - 1;
		for (int i = 0; i < size; i++) {
			if (!frames[i].equals(activeSheet))
				continue;
			if (i == size - 1) {
				index = 0;
			} else {
				if (isCtrlDown) {
					index = size - 1;
				} else {
					index = i + 1;
				}
			}
			break;
		}
		try {
			super.showSheet(frames[index]);
			GVDql.toolWin.refreshSheet(frames[index]);
		} catch (Exception x) {
		}
	}

	/**
	 * The toggled option is saved at once; a failed save is only printed, but the visibility still
	 * changes.
	 */
	public void switchWinList() {
		ConfigOptions.bViewWinList = new Boolean(!ConfigOptions.bViewWinList
				.booleanValue());
		try {
			ConfigOptions.save(false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		GVDql.toolWin.setVisible(ConfigOptions.bViewWinList);
		if (GVDql.toolWin.isVisible()) {
			GVDql.toolWin.refresh();
		}
	}

	/**
	 * exit runs only when every sheet agreed to close.
	 */
	public void quit() {
		if (closeAll()) {
			exit();
		}
	}

	/**
	 * Turning the console on restores the divider only when the console tab was not already
	 * present: to consoleLocation if positive, else to 22% of the split. Turning it off first
	 * stores the current divider position so it can be restored later.
	 */
	public void refreshOptions() {
		fileTree.changeMainPath(com.quatafen.ide.common.ConfigOptions.sMainPath);
		if (ConfigOptions.bIdeConsole) {
			int index = tabIndex(consoleTabName);
			holdConsole();
			consoleVisible(true);
			if (index < 0) {
				if (consoleLocation > 0) {
					jSPMain.setDividerLocation(consoleLocation);
				} else {
					jSPMain.setDividerLocation(0.22);
				}
			}
		} else {
			if (jSPMain.getLeftComponent() != null) {
				consoleLocation = jSPMain.getDividerLocation();
				consoleVisible(false);
			}
		}
		// Only metadata sheets take part in automatic error display.
		if (ConfigOptions.bAutoViewError) {
			JInternalFrame[] sheets = getAllSheets();
			if (sheets != null) {
				for (JInternalFrame sheet : sheets) {
					if (sheet != null && sheet instanceof SheetMetaData) {
						((SheetMetaData) sheet).autoViewError();
					}
				}
			}
		}
	}

	/**
	 * Resolved once from the SPL messages; tabIndex matches this exact title, so the console tab
	 * must be added under it.
	 */
	private final String consoleTabName = IdeSplMessage.get().getMessage("dfx.tabconsole");

	/**
	 * Returns the first tab whose title equals tabName, or -1 when there is none.
	 */
	private int tabIndex(String tabName) {
		int count = leftTabs.getTabCount();
		for (int i = 0; i < count; i++) {
			if (leftTabs.getTitleAt(i).equals(tabName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adding the console tab again reuses the old panel and clears GVDql.console; showing always
	 * selects the console tab, and hiding removes the tab but keeps the panel.
	 */
	public void consoleVisible(boolean isVisible) {
		int index = tabIndex(consoleTabName);
		if (isVisible) {
			if (index < 0) {
				if (consolePanel == null) {
					consolePanel = new PanelConsole(GVDql.console, false);
					consolePanel.setMinimumSize(new Dimension(0, 0));
				} else {
					GVDql.console.clear();
				}
				leftTabs.addTab(consoleTabName, consolePanel);
			}
			showConsoleTab();
		} else {
			if (index > -1) {
				leftTabs.remove(index);
			}
		}
	}

	public void showConsoleTab() {
		int index = tabIndex(consoleTabName);
		if (index > -1) {
			leftTabs.setSelectedIndex(index);
		}
	}

	/**
	 * Makes this frame GVDql.appFrame again whenever its window is activated.
	 */
	void this_windowActivated(WindowEvent e) {
		GVDql.appFrame = this;
		GVDql.appMenu.resetLiveMenu();
	}

	/**
	 * If any sheet refuses to close, the window is kept open by switching to DO_NOTHING_ON_CLOSE.
	 * Otherwise quit runs closeAll again, which finds no sheets left, and then exits.
	 */
	void this_windowClosing(WindowEvent e) {
		update(getGraphics());
		if (!closeAll()) {
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			return;
		}
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		quit();
	}
	
	@Override
	public String getProductName() {
		return IdeDqlMessage.get().getMessage("appframe.productname");
	}
	
	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
	}
}
