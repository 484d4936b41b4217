/*
 * Builds and runs the main window of an ETL desktop IDE. main() loads configuration and shows a
 * splash screen, then on the Swing event thread it parses arguments, registers database session
 * factories, builds the frame and shows it. The frame keeps a desktop pane of internal sheets
 * beside a value panel, and swaps the shared menu and toolbar held in GV as sheets open and close.
 * openSheetFile chooses the sheet type from its argument, and executeCmd routes menu command ids
 * either to frame actions or to the current sheet. Table and column lists of data sources are
 * cached in maps keyed by data source name.
 */
package com.quatafen.ide.btx;

import com.quatafen.app.common.Section;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.DBConfig;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Env;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.ToolBarBase;
import com.quatafen.ide.dft.IEditSheet;
import com.quatafen.ide.dft.ToolBarCalculator;
import com.quatafen.ide.dft.MenuCalculator;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.etl.MenuEtlSteps;
import com.quatafen.ide.dft.etl.ToolBarEtlSteps;
import com.quatafen.ide.dft.ctx.MenuCtx;
import com.quatafen.ide.dft.ctx.SheetCtx;
import com.quatafen.ide.dft.ctx.ToolBarCtx;
import com.quatafen.ide.dft.dialog.DialogConsole;
import com.quatafen.ide.dft.dialog.DialogOptions;
import com.quatafen.ide.btx.etl.SheetCalculator;
import com.quatafen.ide.btx.etl.SheetEtlSteps;
import com.quatafen.ide.dft.step.dialog.DialogSelectTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataTable;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.common.TcpServer;
import com.quatafen.ide.common.ToolBarWindow;
import com.quatafen.ide.common.dialog.DialogDataSource;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.RalbetixSE;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.dialog.DialogAboutSE;
import com.quatafen.ide.spl.dialog.DialogSplash;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * ETL的主界面
 *
 */
public class DFT extends AppFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Logo resource name shared by the dock icon, the frame icon, the splash screen and the About
	 * dialog.
	 */
	private static String defLogoName="dft_logo.png";
	static {
		// Mac系统的程序图标
		try {
			// Runs once at class load, before any frame exists, so the macOS dock shows the logo
			// from startup; any Throwable is only printed so a missing image cannot abort class
			// initialization.
			if (GM.isMacOS()) {
				ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
				if( ii != null ) GM.setMacOSDockIcon(ii.getImage());
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	public static final int SPLIT_WIDTH = 8;
	/**
	 * A quarter of the screen width, e.g. 1920 pixels gives 480.
	 */
	public static final int POS_MAIN = new Double(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 0.25).intValue();
	/**
	 * Holds only the current toolbar; changeMenuAndToolBar empties it and adds the new one.
	 */
	private JPanel barPanel = new JPanel(new BorderLayout());
	private JSplitPane splitMain = new JSplitPane();
	/**
	 * Same object as GV.appTool; disableEdit, setStatus and enableSave act on it directly.
	 */
	private ToolBarBase currentToolBar;
	/**
	 * 数据库和表数据缓存。格式为 数据库名 : 数据库的表清单
	 */
	private static HashMap<String,String[]> dbTables = new HashMap<String,String[]>();
	/**
	 * 表和字段数据缓存。格式为 数据库名+表名 : 表的字段清单
	 */
	private HashMap<String,String[]> tableFields = new HashMap<String,String[]>();

	/**
	 * Target of closeSheet() and of the save, save-as and sheet-level commands in executeCmd; it
	 * is set through setCurrentSheet and cleared when any sheet is closed.
	 */
	transient IPrjxSheet currentSheet = null;
	
	public String getReleaseDate() {
		return "2024-07-31";
	}

	public DFT() {
		this(null);
	}

	public DFT(String openFile) {
		// A failure while reading the last-used directory is shown but does not stop construction
		// of the UI.
		try {
			// 读取上次文件打开目录
			ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
			GV.lastDirectory = ConfigFile.getConfigFile().getAttrValue("fileDirectory");
		} catch (Throwable t) {
			GM.showException(t);
		}
		try {
			// UI 初期化
			GV.appFrame = this;
			// GV.appFrame is assigned first because the tool window's callbacks below reach the
			// frame through GV.appFrame.
			setProgramPart();
			// The tool window delegates closing and showing sheets back to the frame, so both
			// paths share closeSheet and showSheet.
			GV.toolWin = new ToolBarWindow() {
				private static final long serialVersionUID = 1L;

				public void closeSheet(IPrjxSheet sheet) {
					GV.appFrame.closeSheet(sheet);
				}

				public void dispSheet(IPrjxSheet sheet) throws Exception {
					GV.appFrame.showSheet(sheet);
				}

				public String getSheetIconName() {
					return null;
				}

				public ImageIcon getLogoImage() {
					return IdeUtil.getLogoImage(true, defLogoName);
				}
			};
			// The value panel goes to the right of the split pane with its pin disabled.
			GVSpl.panelValue = new PanelValue();
			GVSpl.panelValue.valueBar.disablePin();

			desk = new JDesktopPane();
			desk.revalidate();

			// The file is only remembered here; startAutoRecent opens it after the frame is
			// visible.
			if (StringUtils.isValidString(openFile)) {
				GV.directOpenFile = openFile.trim();
			}

			// No sheet is open yet, so the base menu and toolbar are installed.
			changeMenuAndToolBar(getMenuBase(), getToolBarBase());
			getContentPane().add(barPanel, BorderLayout.NORTH);

			JPanel panelCenter = new JPanel(new BorderLayout());
			panelCenter.add(GV.toolWin, BorderLayout.NORTH);
			panelCenter.add(splitMain, BorderLayout.CENTER);

			splitMain.setOneTouchExpandable(true);
			splitMain.setDividerSize(SPLIT_WIDTH);
			splitMain.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			// The desktop gets three quarters of the screen width, e.g. 1440 of 1920 pixels, and
			// the value panel gets the rest.
			int POS_DESK = new Double(Toolkit.getDefaultToolkit().getScreenSize().getWidth() * 0.75).intValue();
			splitMain.setDividerLocation(POS_DESK);
			splitMain.add(desk, JSplitPane.LEFT);
			splitMain.add(GVSpl.panelValue, JSplitPane.RIGHT);

			getContentPane().add(panelCenter, BorderLayout.CENTER);

			pack();
			rqInit();
			ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
			if (ii != null)
				setIconImage(ii.getImage());
		} catch (Throwable e) {
			GM.showException(e);
		}
	}

	/**
	 * DISPOSE_ON_CLOSE is the default; this_windowClosing switches to DO_NOTHING_ON_CLOSE when
	 * closing is refused.
	 */
	private void rqInit() {
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setEnabled(true);
		addWindowListener(new DFT_this_windowAdapter(this));
	}

	public String getProductName() {
		return DftMessage.get().getMessage("productname");
	}

	/**
	 * 获取打开的所有窗口
	 */
	public JInternalFrame[] getAllInternalFrames() {
		return desk.getAllFrames();
	}

	/**
	 * Returns null rather than an empty array when no frames are open, and casts every frame to
	 * IEditSheet, so each internal frame must implement it.
	 */
	public String[] getSheetTitles() {
		JInternalFrame[] sheets = GV.appFrame.getDesk().getAllFrames();
		if (sheets == null || sheets.length == 0)
			return null;
		int len = sheets.length;
		String[] titles = new String[len];
		for (int i = 0; i < len; i++) {
			titles[i] = ((IEditSheet) sheets[i]).getSheetTitle();
		}
		return titles;
	}

	/**
	 * 关闭当前窗口
	 */
	public boolean closeSheet() {
		return closeSheet(currentSheet);
	}

	public boolean closeSheet(Object sheet) {
		return closeSheet(sheet, true);
	}

	/**
	 * Returns false when sheet is null or the sheet's own close() refuses. After a close, the base
	 * menu and toolbar come back and the shared state is cleared if no frames remain; otherwise
	 * the first remaining frame is shown when showSheet is true, and errors from showing it are
	 * ignored.
	 */
	public boolean closeSheet(Object sheet, boolean showSheet) {
		if (sheet == null)
			return false;
		if (!((IEditSheet) sheet).close())
			return false;
		String sheetTitle = ((IEditSheet) sheet).getSheetTitle();
		GV.appMenu.removeLiveMenu(sheetTitle);
		// Cleared whichever sheet was closed; showing another sheet is what sets a new current
		// one.
		currentSheet = null;
		desk.getDesktopManager().closeFrame((JInternalFrame) sheet);
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length == 0) {
			changeMenuAndToolBar(getMenuBase(), getToolBarBase());
			setStatus(false);
			enableSave(false);
			GV.toolWin.setVisible(false);
			GVSpl.panelValue.tableValue.setValue(null, false);
			GV.appSheet = null;
		} else {
			try {
				// closeAll passes showSheet false so frames that are about to be closed are not
				// activated one by one.
				if (showSheet && frames.length > 0) {
					showSheet(frames[0], false);
				}
			} catch (Exception e) {
			}
		}
		resetTitle();
		GV.toolWin.refresh();
		refresh();
		return true;
	}
	
	@Override
	public String resetTitle() {
		// Builds fixed title + "  [file name]" and, for calculator sheets, " - sheet title"; e.g.
		// fixed X, file a.btx and sheet T1 give "X  [a.btx] - T1". With no active sheet only the
		// fixed title is used.
		String fixTitle = getFixTitle();
		IPrjxSheet sheet = GV.appSheet;
		String tableName = "";
		if (sheet instanceof SheetCalculator) {
			SheetCalculator sc = (SheetCalculator) sheet;
			tableName = " - " + sc.getSheetTitle();
		}
		if (sheet != null) {
			String sheetTitle = sheet.getFileName();
			fixTitle = fixTitle + "  [" + sheetTitle + "]" + tableName;
		}
		setTitle(fixTitle);
		return fixTitle;
	}
	
	/**
	 * 关闭所有窗口
	 */
	public boolean closeAll() {
		// Stops at the first sheet that refuses to close; sheets closed before it stay closed and
		// false is returned.
		JInternalFrame[] frames = desk.getAllFrames();
		try {
			for (int i = 0; i < frames.length; i++) {
				Object sheet = frames[i];
				if (!closeSheet(sheet, false)) {
					return false;
				}
			}
			return true;
		} catch (Exception x) {
			GM.showException(x);
		}
		return false;
	}

	/**
	 * 退出
	 */
	public boolean exit() {
		// Saves the last directory and the IDE config, with errors only printed, then ends the
		// JVM; the final return only satisfies the signature because System.exit does not return
		// normally.
		try {
			ConfigFile cf = ConfigFile.getConfigFile();
			cf.setConfigNode(ConfigFile.NODE_OPTIONS);
			cf.setAttrValue("fileDirectory", GV.lastDirectory);
			cf.save();
			ConfigUtilIde.writeConfig();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		System.exit(0);
		return false;
	}

	/**
	 * Exits only when every sheet agreed to close.
	 */
	public void quit() {
		if (closeAll()) {
			exit();
		}
	}

	/**
	 * 打开指定的Sheet
	 * 
	 * @param filePath Sheet的文件路径。 null：一个新建的空表达式表，非 null：打开指定的文件
	 */
	public JInternalFrame openSheetFile(String filePath) throws Exception {
		// Takes three kinds of input: null creates a new ETL steps sheet, the OPEN_TABLE marker
		// asks for a database table, and any other string is a file path, optionally prefixed with
		// SPECIAL_OPEN. Returns null when the user cancels or when the file is already open.
		JInternalFrame o = null;
		if (filePath == null) { // 新建的空表
			// A new sheet gets a generated name from getNewName, based on the titles already open.
			if (!StringUtils.isValidString(filePath))
				filePath = getNewName();
			o = new SheetEtlSteps(filePath);
		} else {
			if (filePath.equals(SheetCalculator.OPEN_TABLE)) {
				// The text of the Open Table menu item is reused as the dialog title.
				JMenuItem mi = ((MenuBase) GV.appMenu).getMenuItem(MenuBase.iOPEN_TABLE);
				String stitle = mi.getText();
				DialogSelectTable dst = new DialogSelectTable(stitle);
				dst.setVisible(true);
				if (dst.getOption() != JOptionPane.OK_OPTION)
					return null;
				String table = dst.getTable();

				// The table is bound to the first open data source, and calcData runs against a
				// fresh EtlSteps before the step is handed to the calculator sheet.
				String activeDS = getActiveDS();
				SheetCalculator sc = new SheetCalculator(table);
				DataTable dt = new DataTable();
				dt.setName(table);
				dt.setDB(activeDS);
				dt.setTable(table);
				EtlSteps es = new EtlSteps();
				dt.calcData(es);
				sc.doSetStep(dt);
				o = sc;
			} else {
				boolean isSpecialOpen = false;
				// The prefix is removed, and the flag routes a data file through the step editor
				// instead of opening it directly.
				if (filePath.startsWith(SheetCalculator.SPECIAL_OPEN)) {
					isSpecialOpen = true;
					filePath = filePath.substring(SheetCalculator.SPECIAL_OPEN.length());
				}
				// A file that is already open is only brought to the front; returning null here
				// skips the layout code below.
				o = getSheet(filePath);
				if (o != null) {
					if (!showSheet(o)) {
						return null;
					}
					GV.toolWin.refresh();
					return null;
				}
				File file = new File(filePath);
				if (!file.exists()) {
					throw new Exception("File " + filePath + " is not exist.");
				}
				// The file type is decided by extension: .etl opens as step sheets, .ctx opens
				// after IdeUtil.verifyFile, and anything else opens as a calculator sheet.
				if (filePath.endsWith(".etl")) {
					o = new SheetEtlSteps(filePath);
				} else if (filePath.endsWith(".ctx")) {
					// verifyFile returns an ok flag at index 0 and a password string at index 1,
					// which is passed on to SheetCtx.
					Object[] res = IdeUtil.verifyFile(filePath);
					if (!(Boolean) res[0])
						return null;
					String pwd = (String) res[1];
					o = new SheetCtx(filePath,pwd);
				} else {
					// The step editor dialog is shown first; on cancel nothing opens, and on OK
					// the edited step is computed and placed in a new calculator sheet.
					if (isSpecialOpen) {
						EtlSteps es = SheetCalculator.newEtlSteps();
						Step step = MenuCalculator.openFileStep(file, true, getTableNames(), null);
						IStepEditor ise = step.getEditor();
						ise.setStep(es, step);
						ise.setDefaultName();
						ise.setVisible(true);
						if (ise.getOption() != JOptionPane.OK_OPTION)
							return null;
						Step tmpstep = ise.getStep();
						tmpstep.calcData(es);
						SheetCalculator sc = new SheetCalculator(filePath);
						sc.doSetStep(tmpstep);
						o = sc;
					} else {
						SheetCalculator sc = new SheetCalculator(filePath);
						// The plain open reads the file without the editor and passes the table
						// names of the calculator sheets already open.
						Step step = MenuCalculator.openFileStep(file, false, getTableNames(), null);
						sc.doSetStep(step);
						o = sc;
					}
				}
			}
		}

		// A saved window size from GM.loadWindowSize is used when one exists; otherwise the sheet
		// fills the desktop.
		Dimension d = desk.getSize();
		boolean loadSheet = GM.loadWindowSize(o);
		if (!loadSheet) {
			o.setBounds(0, 0, d.width, d.height);
		}
		boolean setMax = false;
		// If the active sheet is maximized and not iconified, it is restored and the new sheet is
		// maximized, so the maximized look carries over to the new sheet.
		if (GV.appSheet != null && GV.appSheet.isMaximum() && !GV.appSheet.isIcon()) {
			GV.appSheet.resumeSheet();
			if (loadSheet) {
				((IPrjxSheet) o).setForceMax();
			}
			setMax = true;
		}
		o.show();
		desk.add(o);
		if (setMax || !GM.loadWindowSize(o)) {
			o.setMaximum(true);
		}
		o.setSelected(true);
		try {
			// The recent-file list is updated only when a dot appears after the first character,
			// so names without an extension are skipped; errors are only printed.
			if (filePath.indexOf('.') > 0) GV.appMenu.refreshRecentFile(o.getTitle());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (!GV.toolWin.isVisible())
			GV.toolWin.setVisible(true);
		GV.toolWin.refresh();

		((IPrjxSheet) o).resetSheetStyle();
		return o;
	}
	
	/**
	 * 打开指定的Sheet
	 * 
	 * @param step 步骤对象
	 */
	public JInternalFrame openSheetFile(Step step) throws Exception {
		// Uses the same placement and maximize rules as the path version, but the sheet has an
		// empty name and is marked as changed, and no recent-file entry is recorded.
		JInternalFrame o = null;
		SheetCalculator sc = new SheetCalculator("");
		sc.doSetStep(step);
		sc.setDataChanged();
		o = sc;

		Dimension d = desk.getSize();
		boolean loadSheet = GM.loadWindowSize(o);
		if (!loadSheet) {
			o.setBounds(0, 0, d.width, d.height);
		}
		boolean setMax = false;
		if (GV.appSheet != null && GV.appSheet.isMaximum() && !GV.appSheet.isIcon()) {
			GV.appSheet.resumeSheet();
			if (loadSheet) {
				((IPrjxSheet) o).setForceMax();
			}
			setMax = true;
		}
		o.show();
		desk.add(o);
		if (setMax || !GM.loadWindowSize(o)) {
			o.setMaximum(true);
		}
		o.setSelected(true);
		if (!GV.toolWin.isVisible())
			GV.toolWin.setVisible(true);
		GV.toolWin.refresh();

		((IPrjxSheet) o).resetSheetStyle();
		return o;
	}
	
	/**
	 * Collects the table names of open calculator sheets in desktop frame order and skips other
	 * sheet types; the result is an empty array when there are none.
	 */
	public static String[] getTableNames() {
		JInternalFrame[] frames = GV.appFrame.getAllSheets();
		ArrayList<String> tableNames = new ArrayList<String>();

		for (int i = 0; i < frames.length; i++) {
			JInternalFrame frame = frames[i];
			if (frame instanceof SheetCalculator) {
				SheetCalculator sc = (SheetCalculator) frame;
				tableNames.add(sc.getTableName());
			}
		}
		String[] names = new String[tableNames.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = tableNames.get(i);
		}
		return names;
	}

	/**
	 * 开始时自动打开最近文件
	 */
	public void startAutoRecent() {
		// A file given on the command line takes priority; otherwise, when auto-open is enabled,
		// the text of the first recent-file menu item is used as the path.
		try {
			if (StringUtils.isValidString(GV.directOpenFile)) {
				openSheetFile(GV.directOpenFile);
			} else if (ConfigOptions.bAutoOpen) {
				JMenuItem mi = GV.appMenu.fileItem[0];
				if (mi != null) {
					String file = mi.getText();
					openSheetFile(file);
				}
			}
		} catch (Throwable x) {
			GM.showException(x);
		}
	}

	/**
	 * Activation points GV.appFrame back at this frame and refreshes the live and privilege menus.
	 */
	protected void this_windowActivated(WindowEvent e) {
		GV.appFrame = this;
		GV.appMenu.resetLiveMenu();
		GV.appMenu.resetPrivilegeMenu();
	}

	/**
	 * If any sheet refuses to close, the close operation becomes DO_NOTHING_ON_CLOSE so the window
	 * stays open; exit normally ends the JVM before the else branch runs.
	 */
	void this_windowClosing(WindowEvent e) {
		update(getGraphics());
		if (!closeAll()) {
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		}
		if (!exit()) {
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			return;
		} else {
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
	}

	/**
	 * 获取菜单
	 * 
	 * @return base菜单
	 */
	public AppMenu getMenuBase() {
		// Each getter builds a new menu or toolbar instance; changeMenuAndToolBar installs it.
		return new MenuBase("");
	}
	
	
	/**
	 * 获取菜单
	 * 
	 * @return CTX菜单
	 */
	public AppMenu getMenuCtx() {
		return new MenuCtx();
	}
	
	/**
	 * 获取Calculator菜单
	 * 
	 * @return Calculator菜单
	 */
	public AppMenu getMenuCalculator() {
		return new MenuCalculator();
	}
	
	/**
	 * 获取EtlSteps菜单
	 * 
	 * @return EtlSteps菜单
	 */
	public AppMenu getMenuEtlSteps() {
		return new MenuEtlSteps("");
	}

	/**
	 * 获取工具栏
	 * 
	 * @return base工具栏
	 */
	public ToolBarBase getToolBarBase() {
		return new ToolBarBase();
	}
	
	/**
	 * 获取Calculator工具栏
	 * 
	 * @return Calculator工具栏
	 */
	public ToolBarCalculator getToolBarCalculator() {
		return new ToolBarCalculator();
	}

	/**
	 * 获取ctx工具栏
	 * 
	 * @return ctx工具栏
	 */
	public ToolBarBase getToolBarCtx() {
		return new ToolBarCtx();
	}
	
	/**
	 * 获取etlsteps工具栏
	 * 
	 * @return etlsteps工具栏
	 */
	public ToolBarBase getToolBarEtlSteps() {
		return new ToolBarEtlSteps();
	}
	
	/**
	 * The menu must be an AppMenu and the toolbar a ToolBarBase, or the casts fail. GV.appMenu and
	 * GV.appTool are updated so other code sees the new pair.
	 */
	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		GV.appMenu = (AppMenu) menu;
		setJMenuBar(menu);
		currentToolBar = (ToolBarBase) toolBar;
		GV.appTool = currentToolBar;

		barPanel.removeAll();
		barPanel.add(currentToolBar, BorderLayout.CENTER);
		invalidate();
		repaint();
	}

	public void setCurrentSheet(IPrjxSheet sb) {
		currentSheet = sb;
	}
	
	/**
	 * Returns the first data source in list order that is not closed, or null if none is open.
	 */
	public static String getActiveDS() {
		Vector dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++) {
			String name = (String) dbNames.get(i);
			DataSource ds = GV.dsModel.getDataSource(name);
			if (!ds.isClosed()) return name;
		}
		return null;
	}	
	
	/**
	 * Open Table is enabled only while a data source is open, and that source's name is appended
	 * to the title, e.g. "... - [db1]".
	 */
	public void refresh() {
		MenuBase mb = (MenuBase)GV.appMenu;
		String activeDS = getActiveDS();
		boolean en = activeDS != null;
		mb.setMenuEnabled(MenuBase.iOPEN_TABLE, en);
		String title = resetTitle();
		if (en) {
			setTitle(title + " - ["+activeDS+"]");
		}
	}
	
	/**
	 * Frame-level ids are handled here. Any other id goes to the current sheet, is ignored when
	 * there is none, and 50 and 55 map to save and save-as.
	 */
	public void executeCmd(short cmdId) throws Exception {
		switch (cmdId) {
		//文件菜单
		case 10: { // 打开文件
			// The file dialog filter is the quoted list of all supported extensions.
			File file = GM.dialogSelectFile("\"" + Consts.FileExtsAll + "\"");
			if (file != null) {
				GV.appFrame.openSheetFile(file.getAbsolutePath());
			}
			break;
		}

		case MenuBase.iOPEN_TABLE: // 打开数据库表
			GV.appFrame.openSheetFile(SheetCalculator.OPEN_TABLE);
			break;
		case MenuBase.iNEW: // 新建
			GV.appFrame.openSheetFile(null);
			break;

		case MenuBase.iOPEN_EDIT: { // 通过步骤编辑器打开文件
			File file = GM.dialogSelectFile("\"" + Consts.FileExts + "\"");
			if (file != null) {
				// The SPECIAL_OPEN prefix makes openSheetFile open the file through the step
				// editor.
				GV.appFrame.openSheetFile(SheetCalculator.SPECIAL_OPEN+file.getAbsolutePath());
			}
			break;
		}
			
		case 80: // 退出
			GV.appFrame.quit();
			break;
			
		// Both ids close the current sheet.
		case 25:
		case 27:
			((DFT) GV.appFrame).closeSheet();
			break;
		case 30:
			GV.appFrame.closeAll();
			break;

		case 105: { // 数据源管理
			// After the dialog, the menu and title are refreshed for the possibly changed open
			// source and the config is written so the changes persist.
			DialogDataSource dds = new DialogDataSource(GV.dsModel);
			dds.setVisible(true);
			((DFT) GV.appFrame).refresh();
			ConfigUtilIde.writeConfig();
			break;
		}

		case 110: // 选项
			new DialogOptions().setVisible(true);
			break;

		case 115: // 控制台
			new DialogConsole(GV.appFrame, GV.console).setVisible(true);
			break;

		// The four window arrangement ids are passed on unchanged to arrangeSheet.
		case 205:
		case 210:
		case 215:
		case 220: // 窗口排列
			GV.appFrame.arrangeSheet(cmdId);
			break;

		case 305: { // 关于
			DialogAboutSE das = new DialogAboutSE(GV.appFrame, getTitle(), true) {
				private static final long serialVersionUID = -1629079510953912481L;

				protected ImageIcon getLogoImageIcon() {
					return IdeUtil.getLogoImage(false, DFT.defLogoName);
				}
			};
			// The update check button is hidden in this About dialog.
			das.setCheckUpdateVisible(false);
			das.setVisible(true);
			break;
		}

		case 310: // 内存状态
			// The memory dialog is created once and reused on later calls.
			if (GV.dialogMemory == null) {
				GV.dialogMemory = new DialogMemory();
			}
			GV.dialogMemory.setVisible(true);
			break;
		default:
			if (currentSheet == null) return;
			switch (cmdId) {
			case 50: // 保存
				currentSheet.save();
				break;
			case 55: // 另存为
				currentSheet.saveAs();
				break;
			default:
				currentSheet.executeCmd(cmdId);
			}
		}
	}

	/**
	 * Only the toolbar's save button is disabled; the menu is left as it is.
	 */
	public void disableEdit() {
		currentToolBar.enableSave(false);
	}

	public void setStatus(boolean en) {
		((MenuBase) GV.appMenu).setStatus(en);
		currentToolBar.setBarEnabled(en);
	}
	
	public void enableSave(boolean en) {
		((MenuBase) GV.appMenu).enableSave(en);
		currentToolBar.enableSave(en);
	}
	
	/**
	 * 获取一个新的窗口名称
	 * @return String 新窗口名称
	 */
	public static String getNewName() {
		// The prefix ETL is combined with the open sheet titles, which are null when no sheet is
		// open.
		String pre = "ETL";
		String[] titles = ((DFT) GV.appFrame).getSheetTitles();
		return StringUtils.getNewName(pre, titles);
	}
	
	/**
	 * 返回指定库的表清单，调用此方法的地方如果需要动态修改返回的对象，请clone后再进行编辑
	 * @param dbName  数据库名
	 * @return String[] 表清单
	 */
	public static String[] listDBTables(String dbName) {
		// An unknown or closed data source gives a new empty array that is not cached. Otherwise
		// the first call lists and sorts the schema tables and caches them in the static map by
		// source name, and later calls return the same array, so callers must clone it before
		// editing.
		DataSource ds = GV.dsModel.getDataSource(dbName);
		if (ds == null || ds.isClosed()) return new String[0];
		String[] tables = dbTables.get(dbName);
		if (tables != null) return tables;
		
		Vector tableNames = GM.listSchemaTables(ds, null, false);
		tables = new String[tableNames.size()];
		for (int i=0; i<tables.length; i++) {
			tables[i] = (String)tableNames.get(i);
		}
		Arrays.sort(tables);
		dbTables.put(dbName, tables);
		return tables;
	}

	/**
	 * 获取数据源的表的字段清单
	 * @param dbName  数据源
	 * @param table   表名
	 * @return String[] 字段清单
	 */
	public String[] listTableFields(String dbName, String table) {
		DataSource ds = GV.dsModel.getDataSource(dbName);
		if (ds == null || ds.isClosed()) return new String[0];
		// The cache key is the plain concatenation, e.g. source sales and table orders give
		// salesorders.
		String key = dbName + table;
		String[] cols = tableFields.get(key);
		if (cols != null) return cols;
		
		try {
			// If reading the columns fails, the error is logged and an empty list is returned
			// without being cached.
			cols = GM.listColumnNames(ds, null, table);
			Arrays.sort(cols);
		} catch (Throwable e) {
			Logger.info("List columns of " + table + " in " + dbName + " failed." + e.getMessage());
			e.printStackTrace();
			return new String[0];
		}
		tableFields.put(key, cols);
		return cols;
	}
	
	/**
	 * Runs before any UI is built: it sets install directories, points ConfigFile at
	 * config/dftconfig.xml, loads the options and creates the data source model that prepareEnv
	 * iterates later. A console is created only when the option is on, and any failure is shown
	 * before the JVM exits.
	 */
	public static void mainInit() {
		resetInstallDirectories();
		try {
			String configFile = GM.getAbsolutePath("config/dftconfig.xml");
			ConfigFile.setFileName(configFile);
			try {
				GV.config = ConfigUtilIde.loadConfig(true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// If the config could not be loaded, an empty BrirotecConfig is used so startup can
			// continue.
			if (GV.config == null) {
				GV.config = new BrirotecConfig();
			}
			ConfigOptions.load();
			// iColCount为5时改为12
			if(ConfigOptions.iColCount==5){
				ConfigOptions.iColCount = 12;
			}
			GMSpl.setOptionLocale();

			// The model must exist before prepareEnv, which reads the data sources from it.
			GV.dsModel = new DataSourceListModel();
			if (ConfigOptions.bIdeConsole) GV.console = new Console(new JTextArea());
		} catch (Throwable e) {
			GM.showException(e);
			System.exit(0);
		}
	}

	public static void showFrame(DFT frame) {
		// A valid dft_port starts a TcpServer bound to this frame. An unparsable value such as abc
		// is only logged, and -1001 then serves as the marker that skips the server.
		String port = GMSpl.getConfigValue("dft_port");
		if (StringUtils.isValidString(port)) {
			Logger.info("dft_port="+port);
			int iport = -1001;
			try {
				iport = Integer.parseInt(port);
			}catch(Exception e) {
				Logger.debug("Invalid dft_port: " + port);
			}
			if (iport != -1001) {
				TcpServer ts = new TcpServer(iport,frame);
				ts.start();
			}
		} else {
			Logger.info("No dft_port.");
		}
		
		// The frame is sized to the screen and maximized before it is shown, and auto-open runs
		// only after it is visible.
		frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		frame.setVisible(true);
		frame.startAutoRecent();
	}

	/**
	 * A single argument that contains a space and has no drive colon at index 1 is split on
	 * spaces, e.g. "-help x" becomes -help and x, while "d:\my file.btx" stays whole. -help or -?
	 * logs the usage and exits, the class name is skipped, and the first other argument, in its
	 * original case, becomes the file to open.
	 */
	private static String prepareEnv(String[] args) {
		String openFile = "";
		String arg = "";
		String usage = "Usage: "+DFT.class.getName()+"\n"
				+"where possible options include:\n"
				+"-help                            Print out these messages\n"
				+"-?                               Print out these messages\n"
				+"where btx/etl/ctx file option is to specify the default to be openned\n"
				+"Example:\n"
				+"java "+DFT.class.getName()+" d:\\test.btx      Start DFT IDE with default file d:\\test.btx\n";
		
		// btx etl ctx 文件打开处理
		if( args.length == 1 ) {
			arg = args[0].trim();
			if( arg.trim().indexOf(" ")>0 && arg.charAt(1)!=':' ) {
				Section st = new Section(arg,' ');
				args = st.toStringArray();
			}
		}
		if( args.length > 0 ) {
			for(int i=0;i<args.length;i++) {
				arg = args[i].toLowerCase();
				if( arg.equalsIgnoreCase(DFT.class.getName()) ) continue;
				if( arg.startsWith("-") ) {
					if (arg.startsWith("-help")
						|| arg.startsWith("-?") ) {
						Logger.debug(usage);
						System.exit(0);
					}
				} else {
					if( !StringUtils.isValidString(openFile) ) openFile = args[i];
				}
			}
		}
		
		// Versions are compared as strings; anything lower than 1.4.1 shows an error dialog and
		// exits.
		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
		MessageManager mm = IdeCommonMessage.get();
		if (sTmp.compareTo("1.4.1") < 0) {
			String t1 = mm.getMessage("prjx.jdkversion", "", sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2, JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		
		// A session factory is created for each configured data source and registered in Env under
		// its name; a failure is logged and the loop goes on to the next source.
		int c = GV.dsModel.getSize();
		for(int i=0;i<c;i++) {
			DBConfig db = GV.dsModel.getDataSource(i).getDBConfig();
			String dbName = db.getName();
			try {
				ISessionFactory isf = db.createSessionFactory();
				Env.setDBSessionFactory(dbName, isf);
			} catch(Throwable x) {
				Logger.info("Create database factory: "+dbName+" failed."+x.getMessage());
				x.printStackTrace();
			}
		}
		
		return openFile;
	}
	
	/**
	 * Configuration is loaded on the calling thread before the splash screen is shown. Everything
	 * else runs on the event thread: look and feel, arguments, system config, the frame, then
	 * disposing the splash and showing the frame. Any Throwable there is shown and ends the JVM.
	 */
	public static void main(String[] args) {
		mainInit();
		// 开机画面
		String splashFile = RalbetixSE.getSplashFile();
		ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
		int[] versions = new int[]{ 5, 6 };
		final DialogSplash ds = RalbetixSE.check(
				splashFile, 
				ii==null?null:ii.getImage(), 
					true,
					DftMessage.get().getMessage("dft.title"),
					"",
					versions);

		// The Thread is only used as a Runnable; invokeLater calls run on the event thread and
		// never starts the thread.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				IdeUtil.initLNF(ConfigOptions.iColCount);

				try {
					String openFile = prepareEnv(args);

					RalbetixSE.loadSystemConfig();
					DFT frame = new DFT(openFile);
					ds.dispose();
					showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(t);
					} catch (Exception e) {
					}
					System.exit(0);
				}
			}
		});
	}
	
}

/**
 * Forwards window activation and closing to the frame's package-level handlers.
 */
class DFT_this_windowAdapter extends java.awt.event.WindowAdapter {
	DFT adaptee;
	DFT_this_windowAdapter(DFT adaptee) {
		this.adaptee = adaptee;
	}

	public void windowActivated(WindowEvent e) {
		adaptee.this_windowActivated(e);
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
