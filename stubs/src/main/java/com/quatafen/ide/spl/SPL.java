// Stand-in for the missing IDE framework: the main window of the script IDE (file tree, desk of script sheets, value and variable panes) and its start-up checks.
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.common.TcpServer;
import com.quatafen.ide.common.ToolBarWindow;
import com.quatafen.ide.common.control.PanelConsole;
import com.quatafen.ide.common.dialog.DialogDataSource;
import com.quatafen.ide.spl.base.FileTree;
import com.quatafen.ide.spl.base.FileTreeSE;
import com.quatafen.ide.spl.base.JSplitPaneFile;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.base.TabParam;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogInputPassword;
import com.quatafen.ide.spl.dialog.DialogOptions;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.ide.spl.dialog.DialogSplashSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.ide.spl.update.UpdateManager;
import com.quatafen.util.CellSetUtil;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SPL extends IDEBase {
	private static final long serialVersionUID = 1L;

	/** The tree of the script files. */
	protected FileTree fileTree;
	protected JTabbedPane tabBottom = new JTabbedPane();

	private static String splashFile = null;

	public SPL(String openFile) {
		GV.appFrame = this;
		GV.allFrames.add(this);
		setProgramPart();
		setTitle(getProductName());
		if (GV.dsModel == null) {
			GV.dsModel = new DataSourceListModel();
		}
		if (ConfigOptions.bIdeConsole.booleanValue()) {
			holdConsole();
		}
		GVSpl.appTool = new ToolBarSpl();
		GV.appTool = GVSpl.appTool;
		if (GV.toolBarProperty == null) {
			GV.toolBarProperty = new ToolBarPropertySE();
		}
		GVSpl.panelValue = new PanelValue();
		GVSpl.tabParam = new TabParam();
		GV.toolWin = new ToolBarWindow() {
			private static final long serialVersionUID = 1L;

			public void closeSheet(IPrjxSheet sheet) {
				SPL.this.closeSheet(sheet);
			}

			public void dispSheet(IPrjxSheet sheet) throws Exception {
				showSheet(sheet);
			}

			public ImageIcon getLogoImage() {
				return GMSpl.getLogoImage(true);
			}
		};
		newResourceTree();
		desk = new JDesktopPane();
		JPanel right = new JPanel(new BorderLayout());
		JPanel top = new JPanel(new BorderLayout());
		top.add(GV.toolBarProperty, BorderLayout.NORTH);
		top.add(GV.toolWin, BorderLayout.SOUTH);
		right.add(top, BorderLayout.NORTH);
		right.add(desk, BorderLayout.CENTER);
		tabBottom.add(IdeSplMessage.get().getMessage("spl.value"), GVSpl.panelValue);
		tabBottom.add(IdeSplMessage.get().getMessage("spl.variable"), GVSpl.tabParam);
		if (GV.console != null) {
			tabBottom.add(IdeSplMessage.get().getMessage("spl.console"), new PanelConsole(GV.console, true));
		}
		tabBottom.setPreferredSize(new java.awt.Dimension(200, 200));
		JSplitPane vert = new JSplitPane(JSplitPane.VERTICAL_SPLIT, right, tabBottom);
		vert.setResizeWeight(0.75);
		GVSplSE.jSPFileTree = new JSplitPaneFile();
		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, GVSplSE.jSPFileTree, vert);
		main.setDividerLocation(220);
		main.setOneTouchExpandable(true);
		getContentPane().add(main, BorderLayout.CENTER);
		changeMenuAndToolBar(newMenuBase(), GVSpl.appTool);
		GVSpl.appTool.setBarEnabled(false);
		if (StringUtils.isValidString(openFile)) {
			GV.directOpenFile = openFile;
		}
		mixpanel();
	}

	public String getProductName() {
		return IdeSplMessage.get().getMessage("spl.productname");
	}

	protected AppMenu newMenuBase() {
		return GVSplSE.newBaseMenu();
	}

	protected AppMenu newMenuSpl() {
		return GVSplSE.newSplMenu();
	}

	/**
	 * The right-click menu of the grid.
	 */
	public PopupSpl newPopupSpl() {
		return new PopupSplSE();
	}

	protected void newResourceTree() {
		if (GV.fileTree == null) {
			fileTree = new FileTreeSE();
			GV.fileTree = fileTree;
		} else {
			fileTree = GV.fileTree;
		}
	}

	protected SheetSpl newSheetSpl(String filePath, PgmCellSet cs, StepInfo stepInfo) throws Exception {
		return new SheetSplSE(filePath, cs, stepInfo);
	}

	/**
	 * Told by a sheet that became active: the script menu and tool bar are shown.
	 */
	public void sheetActivated(SheetSpl sheet) {
		if (!(GV.appMenu instanceof MenuSpl)) {
			changeMenuAndToolBar(newMenuSpl(), GVSpl.appTool);
		}
		GV.appMenu.resetLiveMenu();
		if (GV.toolWin != null) {
			GV.toolWin.refreshSheet(sheet);
		}
		resetTitle();
	}

	// ---------------------------------------------------------------- sheets

	public void newSheet() throws Exception {
		openSheet(GMSpl.getNewName(), new PgmCellSet(20, 6), true);
	}

	public JInternalFrame openSheetFile(String filePath) throws Exception {
		if (!AppUtil.isSPLFile(filePath)) {
			throw new com.quatafen.common.RQException(
					com.quatafen.ide.common.resources.IdeCommonMessage.get().getMessage("appframe.cannotopen", filePath));
		}
		File f = new File(filePath);
		InputStream in = new FileInputStream(f);
		try {
			return openSheetFile(in, f.getAbsolutePath(), (byte) 0);
		} finally {
			in.close();
		}
	}

	/**
	 * Opens a script read from the stream; null when it is open already (it is shown) or the
	 * reading was cancelled.
	 */
	public synchronized JInternalFrame openSheetFile(InputStream in, String filePath, byte type) throws Exception {
		JInternalFrame old = getSheet(filePath);
		if (old != null && showSheet(old)) {
			return null;
		}
		PgmCellSet cs;
		if (filePath != null && filePath.toLowerCase().endsWith("." + GCSpl.FILE_SPL)) {
			cs = AppUtil.readSPL(in);
		} else {
			cs = readPgmCellSet(in, filePath, type);
		}
		if (cs == null) {
			return null;
		}
		if (!StringUtils.isValidString(filePath)) {
			filePath = GMSpl.getNewName();
		}
		return openSheet(filePath.trim(), cs, false);
	}

	/**
	 * Reads a script file; an encrypted one asks for its password (null when cancelled).
	 */
	public PgmCellSet readPgmCellSet(InputStream is, String fileName, byte type) throws Exception {
		String psw = null;
		if (type == 0 && fileName != null && CellSetUtil.isEncrypted(fileName)) {
			DialogInputPassword dip = new DialogInputPassword(true);
			dip.setPassword(null);
			dip.setVisible(true);
			if (dip.getOption() != JOptionPane.OK_OPTION) {
				return null;
			}
			psw = dip.getPassword();
		}
		PgmCellSet cs = CellSetUtil.readPgmCellSet(is, psw);
		if (cs != null && fileName != null) {
			cs.setName(fileName);
		}
		return cs;
	}

	/**
	 * Puts a new sheet of the cell set on the desk. isNew: a new script, not yet in a file.
	 */
	public JInternalFrame openSheet(String filePath, PgmCellSet cs, boolean isNew) throws Exception {
		return openSheet(filePath, cs, (StepInfo) null);
	}

	public JInternalFrame openSheet(String filePath, PgmCellSet cs, StepInfo stepInfo) throws Exception {
		SheetSpl sheet = newSheetSpl(filePath, cs, stepInfo);
		openSheet(sheet);
		if (GV.appMenu != null) {
			GV.appMenu.addLiveMenu(filePath);
			if (new File(filePath).isFile()) {
				GV.appMenu.refreshRecentFile(filePath);
			}
		}
		return sheet;
	}

	public boolean closeSheet(Object sheet) {
		if (sheet instanceof SheetSpl && !((SheetSpl) sheet).close()) {
			return false;
		}
		if (!super.closeSheet(sheet)) {
			return false;
		}
		if (GV.appMenu != null && sheet instanceof SheetSpl) {
			GV.appMenu.removeLiveMenu(((SheetSpl) sheet).getSheetTitle());
		}
		if (getAllSheets().length == 0) {
			changeMenuAndToolBar(newMenuBase(), GVSpl.appTool);
			GVSpl.appTool.setBarEnabled(false);
			GV.appSheet = null;
			if (GVSpl.panelValue != null) {
				GVSpl.panelValue.tableValue.setValue(null);
			}
		}
		return true;
	}

	/**
	 * A sheet of a script of this machine (not of a remote store).
	 */
	protected boolean isLocalSheet(SheetSpl sheet) {
		return true;
	}

	protected boolean closeRemoteServer() {
		return true;
	}

	/**
	 * Shows the value of a variable.
	 */
	protected void selectParam(String varName, Object val, String spaceName) {
		GVSpl.panelValue.tableValue.setValue1(val, varName);
		GVSpl.panelValue.valueBar.refresh();
	}

	public void executeCmd(short cmdId) throws Exception {
		switch (cmdId) {
		case 5:
		case 10:
		case 50:
		case 55:
		case 60:
		case 310:
			GMSpl.executeCmd(cmdId);
			return;
		case 105:
			new DialogDataSource(GV.dsModel).setVisible(true);
			ConfigUtilIde.writeConfig();
			if (GVSpl.tabParam != null) {
				GVSpl.tabParam.resetEnv();
			}
			return;
		case 110: {
			DialogOptions dop = new DialogOptions();
			dop.setVisible(true);
			refreshOptions();
			return;
		}
		case 115:
			viewTabConsole();
			return;
		}
		super.executeCmd(cmdId);
	}

	public void refreshOptions() {
		super.refreshOptions();
		if (fileTree != null) {
			fileTree.refreshLocal();
		}
	}

	// ---------------------------------------------------------------- start-up

	/**
	 * Reads the configuration and the options of the IDE.
	 */
	public static void mainInit() {
		resetInstallDirectories();
		try {
			GV.config = ConfigUtilIde.loadConfig(true);
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
		if (GV.config == null) {
			GV.config = new BrirotecConfig();
		}
		try {
			ConfigOptions.load();
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
		GMSpl.setOptionLocale();
		loadSystemConfig();
	}

	/**
	 * Reads the settings of the system settings file (the splash image).
	 */
	public static void loadSystemConfig() {
		com.quatafen.ide.common.ConfigFile sys = com.quatafen.ide.common.ConfigFile.getSystemConfigFile();
		if (sys != null) {
			String s = sys.getAttrValue("splashFile");
			if (StringUtils.isValidString(s)) {
				splashFile = s;
			}
		}
	}

	public static String getSplashFile() {
		if (StringUtils.isValidString(splashFile)) {
			return GM.getAbsolutePath(splashFile);
		}
		return "/com/quatafen/ide/spl/resources/splash.png";
	}

	/**
	 * The functions that the configuration adds (custom function files); the stand-in engine
	 * takes its functions from its function library.
	 */
	public static void loadCustomFunctions() {
	}

	public static DialogSplash check(String splashFile, Image icon, boolean isServer, String productName,
			String productType, int productId) {
		return check(splashFile, icon, isServer, productName, productType, new int[] { productId }, null);
	}

	public static DialogSplash check(String splashFile, Image icon, boolean isServer, String productName,
			String productType, int productId, String portKey) {
		return check(splashFile, icon, isServer, productName, productType, new int[] { productId }, portKey);
	}

	public static DialogSplash check(String splashFile, Image icon, boolean isServer, String productName,
			String productType, int[] productIds) {
		return check(splashFile, icon, isServer, productName, productType, productIds, null);
	}

	public static DialogSplash check(String splash, Image icon, boolean isServer, String productName,
			String productType, int[] productIds, String portKey) {
		return check(splash, icon, isServer, productName, productType, productIds, portKey, null, false);
	}

	/**
	 * The start of a product: a running IDE on the port of portKey ends this start; the splash
	 * is shown; the serial number of the configuration is checked for the products (a refused
	 * one leaves the free edition); the licence's expiry, the product's use and the product's own
	 * check (extra, may be null) are checked; the splash then reports the start to the web site
	 * as the edition requires (a serial number set there is checked the same way). An exception
	 * stops the start. The last argument: its one caller passes false; what true asks for is not
	 * known from the callers and is not done by the stand-in.
	 */
	public static DialogSplash check(String splash, Image icon, boolean isServer, String productName,
			final String productType, int[] productIds, String portKey, final ICheckHandler extra, boolean flag) {
		if (flag) {
			throw new com.quatafen.common.RQException("SPL.check with true as its last argument is not done by the stand-in framework.");
		}
		if (!isServer && StringUtils.isValidString(portKey)) {
			try {
				int port = Integer.parseInt(GMSpl.getConfigValue(portKey).trim());
				if (TcpServer.checkExistInstance(port)) {
					System.exit(0);
				}
			} catch (NumberFormatException e) {
				// no port set
			}
		}
		DialogSplashSE ds = new DialogSplashSE(splash) {
			private static final long serialVersionUID = 1L;

			public boolean needConnectWebsite() {
				return SplEditorSE.isFree() || SplEditorSE.isTrial();
			}

			public boolean forceConnectWebsite() {
				return SplEditorSE.forceConnect();
			}
		};
		if (icon != null) {
			ds.setIconImage(icon);
		}
		ds.setVisible(true);
		setSerialNo(productIds);
		ICheckHandler handler = new ICheckHandler() {
			public void check() throws Exception {
				checkExpirationSystem();
				SplEditorSE.checkNoIDE();
				if (extra != null) {
					extra.check();
				}
			}
		};
		try {
			handler.check();
		} catch (RuntimeException e) {
			ds.dispose();
			throw e;
		} catch (Exception e) {
			ds.dispose();
			throw new com.quatafen.common.RQException(e.getMessage(), e);
		}
		ds.connectWebsite(productType, productName, handler);
		return ds;
	}

	/**
	 * Takes the serial number of the configuration for the products; a refused one leaves
	 * the free edition.
	 */
	private static void setSerialNo(int[] productIds) {
		String sn = GV.config == null ? null : GV.config.getRalbetixSerialNo();
		try {
			SplEditorSE.setSerialNo(productIds, sn);
		} catch (Exception e) {
			SplEditorSE.productIds = productIds;
		}
	}

	public static void checkNoUI(BrirotecConfig config, int productId, String productName) throws Exception {
		checkNoUI(config, new int[] { productId }, productName);
	}

	/**
	 * The start of a product without a window, as the program's own copies do it: the
	 * configuration is needed; its serial number is taken for the products, and a refused one
	 * stops the start (the exception goes to the caller). A free or trial licence must then reach
	 * the web site and must be of the newest version (the update stand-in refuses), or the start
	 * stops.
	 */
	public static void checkNoUI(BrirotecConfig config, int[] productIds, String productName) throws Exception {
		if (config == null) {
			throw new com.quatafen.common.RQException("The BrirotecConfig can't be null.");
		}
		SplEditorSE.setSerialNo(productIds, config.getRalbetixSerialNo());
		String serviceProductId = GMSplSE.getServiceProductId();
		if (SplEditorSE.forceConnect() && !GMSplSE.count(serviceProductId)) {
			throw new com.quatafen.common.RQException(
					com.quatafen.ide.common.resources.IdeCommonMessage.get().getMessage("dialogsplash.nointernet", productName));
		}
		if (SplEditorSE.forceUpdate()) {
			boolean isNewVersion;
			try {
				isNewVersion = UpdateManager.checkUpdateNoUI(serviceProductId);
			} catch (Exception e) {
				throw new com.quatafen.common.RQException(e.getMessage(), e);
			}
			if (!isNewVersion) {
				throw new com.quatafen.common.RQException(
						com.quatafen.ide.common.resources.IdeCommonMessage.get().getMessage("updatemanager.neednewversion"));
			}
		}
	}
}
