/*
 * Runs the main window of a desktop editor that holds step (.etl) files, .ctx files and calculator
 * sheets built from files or database tables, each as an internal frame on a desktop pane. The
 * window stacks a menu and toolbar strip over a split pane holding the desktop and a value panel.
 * Menu command ids go either to window-level actions or to the current sheet. The window shares
 * its menu, toolbar, tool window and active sheet with the rest of the IDE through the static GV
 * fields. mainInit must run before a frame is built, and showFrame then displays it and opens any
 * startup file.
 */
package com.quatafen.ide.btx;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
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
import com.quatafen.ide.dft.dialog.DialogAbout;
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
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.base.PanelValue;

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

/**
 * Subclasses only have to supply getMenuBase; the menu and toolbar factories for each sheet kind
 * have defaults here that can be overridden.
 */
public abstract class AbstractBtx extends AppFrame {
	
	private static final long serialVersionUID = 1L;

	/**
	 * The same logo file feeds the dock icon, the tool window logo and the frame icon.
	 */
	private static String defLogoName = "btx_logo.png";

	public static final int SPLIT_WIDTH = 8;

	/**
	 * Computed once when the class loads, as a quarter of the screen width: a 1920-pixel screen
	 * gives 480.
	 */
	public static final int POS_MAIN = (int) (0.25 * Toolkit
			.getDefaultToolkit().getScreenSize().getWidth());

	/**
	 * Always holds just the current toolbar; changeMenuAndToolBar empties and refills it on each
	 * swap.
	 */
	private JPanel barPanel = new JPanel(new BorderLayout());

	private JSplitPane splitMain = new JSplitPane();

	private ToolBarBase currentToolBar;

	/**
	 * The table-name cache is keyed by data source name, and the field cache below is keyed by
	 * data source name joined to table name, so "db1" and "orders" give the key "db1orders".
	 */
	private HashMap<String, String[]> dbTables = new HashMap<String, String[]>();
	private HashMap<String, String[]> tableFields = new HashMap<String, String[]>();

	/**
	 * Set through setCurrentSheet and cleared when a sheet closes; executeCmd sends save, save-as
	 * and sheet-specific commands here and drops them while it is null.
	 */
	transient IPrjxSheet currentSheet = null;

	AppMenu currentMenu; // 当前主程序菜单

	/**
	 * 获得构造日期
	 * 
	 * @return String
	 */
	public String getReleaseDate() {
		return "2024-07-31";
	}

	static {
		// Runs once at class load, before any window exists; any failure is only printed so that
		// loading the class still succeeds.
		try {
			// 在macOS上设置Dock图标
			if (GM.isMacOS()) {
				ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
				if (ii != null) {
					GM.setMacOSDockIcon(ii.getImage());
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * 构造函数
	 */
	public AbstractBtx() {
		this(null);
	}

	/**
	 * 构造函数
	 * 
	 * @param openFile
	 *            String
	 */
	public AbstractBtx(String openFile) {
		// A failure while reading the last used directory is shown, but construction still goes
		// on.
		try {
			// restore the last used file directory
			ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
			GV.lastDirectory = ConfigFile.getConfigFile().getAttrValue(
					"fileDirectory");
		} catch (Throwable t) {
			GM.showException(t);
		}
		try {
			// GV.appFrame must be set before the tool window is built, because its callbacks
			// forward close and display requests through GV.appFrame.
			GV.appFrame = this;
			setProgramPart();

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
			// The value panel is created here so that it exists before it is placed in the right
			// half of the split pane below.
			GVSpl.panelValue = new PanelValue();
			GVSpl.panelValue.valueBar.disablePin();
			desk = new JDesktopPane();
			desk.revalidate();

			// The trimmed path is only stored here; startAutoRecent opens it after the window has
			// been shown.
			if (StringUtils.isValidString(openFile)) {
				GV.directOpenFile = openFile.trim();
			}
			// The base menu and toolbar are installed first, which also fills barPanel before it
			// is added to the content pane.
			changeMenuAndToolBar(getMenuBase(), getToolBarBase());

			getContentPane().add(barPanel, BorderLayout.NORTH);
			JPanel panelCenter = new JPanel(new BorderLayout());
			panelCenter.add(GV.toolWin, BorderLayout.NORTH);
			panelCenter.add(splitMain, BorderLayout.CENTER);

			splitMain.setOneTouchExpandable(true);
			splitMain.setDividerSize(SPLIT_WIDTH);
			splitMain.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
			// The desktop gets three quarters of the screen width, so on a 1920-pixel screen the
			// divider sits at 1440 and the value panel takes the rest.
			int POS_DESK = (int) (0.75 * Toolkit.getDefaultToolkit()
					.getScreenSize().getWidth());
			splitMain.setDividerLocation(POS_DESK);

			// 把desk和panelValue放到splitMain中
			splitMain.add(desk, "left");
			splitMain.add(GVSpl.panelValue, "right");

			// 把panelCenter放到内容面板中
			getContentPane().add(panelCenter, BorderLayout.CENTER);

			// Packing comes before rqInit, so the close listener is attached only once the layout
			// is complete.
			pack();
			rqInit();

			ImageIcon  ii = IdeUtil.getLogoImage(true, defLogoName);
			if (ii != null) {
				setIconImage(ii.getImage());
			}
		} catch (Throwable e) {
			GM.showException(e);
		}
	}

	private void rqInit() {
		// DISPOSE_ON_CLOSE is the starting state; the closing handler switches it to
		// DO_NOTHING_ON_CLOSE when a sheet refuses to close.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setEnabled(true);
		this.addWindowListener(new BTX_this_windowAdapter(this));
	}

	/**
	 * 返回产品名称
	 * 
	 * @return String
	 */
	@Override
	public String getProductName() {
		return DftMessage.get().getMessage("productname");
	}

	/**
	 * 返回窗口数组
	 * 
	 * @return JInternalFrame[]
	 */
	public JInternalFrame[] getAllInternalFrames() {
		return desk.getAllFrames();
	}

	/**
	 * 返回打开的sheet名称
	 * 
	 * @return String[]
	 */
	public String[] getSheetTitles() {
		// Reads the desktop of GV.appFrame, not necessarily this one's, and returns null rather
		// than an empty array when no frames are open; getNewName passes the result on to build a
		// unique name.
		JInternalFrame[] sheets = GV.appFrame.getDesk().getAllFrames();
		if (sheets == null || sheets.length == 0) {
			return null;
		}
		int len = sheets.length;
		String[] titles = new String[len];
		for (int i = 0; i < len; i++) {
			titles[i] = ((IEditSheet) sheets[i]).getSheetTitle();
		}
		return titles;
	}

	/**
	 * 关闭编辑区
	 * 
	 * @return boolean
	 */
	public boolean closeSheet() {
		return closeSheet(currentSheet);
	}

	/**
	 * 关闭编辑区
	 * 
	 * @param sheet
	 *            要关闭的sheet
	 * 
	 * @return boolean
	 */
	@Override
	public boolean closeSheet(Object sheet) {
		return closeSheet(sheet, true);
	}

	/**
	 * 关闭编辑区
	 * 
	 * @param sheet
	 *            要关闭的sheet
	 * @param showSheet
	 *            true：在关闭时显示第一个sheet
	 * @return boolean
	 */
	public boolean closeSheet(Object sheet, boolean showSheet) {
		// A null sheet, or a sheet whose own close() returns false, leaves all state untouched and
		// yields false.
		if (sheet == null) {
			return false;
		}
		if (!((IEditSheet) sheet).close()) {
			return false;
		}
		String sheetTitle = ((IEditSheet) sheet).getSheetTitle();
		// The live menu entry is removed by title before the frame is closed, while the title can
		// still be read.
		GV.appMenu.removeLiveMenu(sheetTitle);
		currentSheet = null;
		desk.getDesktopManager().closeFrame((JInternalFrame) sheet);
		JInternalFrame[] frames = desk.getAllFrames();
		// Closing the last frame puts the window back to its empty state: base menu and toolbar,
		// status and save disabled, tool window hidden, value panel cleared and no active sheet.
		if (frames.length == 0) {
			changeMenuAndToolBar(getMenuBase(), getToolBarBase());
			setStatus(false);
			enableSave(false);
			GV.toolWin.setVisible(false);
			GVSpl.panelValue.tableValue.setValue(null, false);
			GV.appSheet = null;
		} else {
			try {
				// Otherwise the first remaining frame is brought forward, and any failure while
				// showing it is ignored.
				if (showSheet && frames.length > 0) {
					showSheet(frames[0], false);
				}
			} catch (Exception e) {
			}
		}
		// The title, tool window and menu enablement are refreshed on both paths.
		resetTitle();
		GV.toolWin.refresh();
		refresh();
		return true;
	}
	
	/**
	 * 重置标题
	 * 
	 * @return 返回新标题
	 */
	@Override
	public String resetTitle() {
		// The title is the fixed text, then "  [" + file name + "]", then " - " + sheet title for
		// calculator sheets: fixed "X", file "a.txt" and sheet "T" give "X  [a.txt] - T".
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
	 * 关闭所有编辑区
	 * 
	 * @return boolean
	 */
	@Override
	public boolean closeAll() {
		// Sheets close in desktop order without bringing a next sheet forward; the first refusal
		// stops the loop, leaves the later frames open and returns false.
		JInternalFrame[] frames = desk.getAllFrames();
		try {
			for (int i = 0; i < frames.length; i++) {
				Object sheet = frames[i];
				if (!closeSheet(sheet, false))
					return false;
			}
			return true;
		} catch (Exception x) {
			GM.showException(x);
			return false;
		}

	}

	/**
	 * 退出程序
	 * 
	 * @return boolean
	 */
	public boolean exit() {
		// The last directory and the configuration are saved on a best-effort basis, since errors
		// are only printed, and the process then exits either way.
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
	 * 关闭所有程序
	 */
	@Override
	public void quit() {
		// Exits only when every open sheet agreed to close.
		if (closeAll()) {
			exit();
		}
	}

	/**
	 * 打开文件
	 * 
	 * @param filePath
	 *            选择的文件表达式
	 * @return JInternalFrame 新建的窗口
	 * @throws Exception
	 */
	@Override
	public JInternalFrame openSheetFile(String filePath) throws Exception {
		// Picks the sheet kind from the argument. Null creates a new step sheet with a generated
		// name, the OPEN_TABLE marker builds a calculator sheet from a chosen database table, and
		// any other value is treated as a file path, possibly carrying the SPECIAL_OPEN prefix.
		JInternalFrame o = null;
		if (filePath == null) {
			if (!StringUtils.isValidString(filePath)) {
				filePath = getNewName();
			}
			o = new SheetEtlSteps(filePath);
		} else if (filePath.equals(SheetCalculator.OPEN_TABLE)) {
			// The table dialog takes its title from the open-table menu item's text.
			JMenuItem mi = ((MenuBase) GV.appMenu)
					.getMenuItem(MenuBase.iOPEN_TABLE);
			String stitle = mi.getText();
			DialogSelectTable dst = new DialogSelectTable(stitle);
			dst.setVisible(true);
			if (dst.getOption() != JOptionPane.OK_OPTION) {
				return null;
			}
			String table = dst.getTable();
			// The table is read through the first open data source that getActiveDS finds; refresh
			// keeps this menu item disabled while there is none.
			String activeDS = this.getActiveDS();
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
			// With the prefix removed, the rest of the string is handled as an ordinary file path.
			if (filePath.startsWith(SheetCalculator.SPECIAL_OPEN)) {
				isSpecialOpen = true;
				filePath = filePath.substring(SheetCalculator.SPECIAL_OPEN
						.length());
			}
			// A file that is already open is only brought forward, and null is returned, the same
			// as for a cancelled dialog.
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
			if (filePath.endsWith(".etl")) {// step(job)文件
				o = new SheetEtlSteps(filePath);
			} else if (filePath.endsWith(".ctx")) {
				// verifyFile answers with a Boolean at index 0 that says whether to go on, and the
				// password to use at index 1.
				Object[] res = IdeUtil.verifyFile(filePath);
				if (!(Boolean) res[0]) {
					return null;
				}
				String pwd = (String) res[1];
				o = new SheetCtx(filePath, pwd);
			} else if (isSpecialOpen) {
				// Opening with the prefix shows the step's editor first; if it is cancelled, null
				// is returned before any frame is added.
				EtlSteps es = SheetCalculator.newEtlSteps();
				Step step = MenuCalculator.openFileStep(file, true, getTableNames(), null);
				IStepEditor ise = step.getEditor();
				ise.setStep(es, step);
				ise.setDefaultName();
				ise.setVisible(true);
				if (ise.getOption() != JOptionPane.OK_OPTION) {
					return null;
				}
				Step tmpstep = ise.getStep();
				tmpstep.calcData(es);
				SheetCalculator sc = new SheetCalculator(filePath);
				sc.doSetStep(tmpstep);
				o = sc;
			} else {
				SheetCalculator sc = new SheetCalculator(filePath);
				// A plain file open builds the step directly, with no editor.
				Step step = MenuCalculator.openFileStep(file, false, getTableNames(), null);
				sc.doSetStep(step);
				o = sc;
			}
		}
		// When no saved size is found, the new frame is sized to fill the desktop.
		Dimension d = desk.getSize(); // 若成功load，o的属性会自动reset
		boolean loadSheet = GM.loadWindowSize(o);
		if (!loadSheet) {
			o.setBounds(0, 0, d.width, d.height);
		}
		// 计算是否最大化
		boolean setMax = false;
		// If the active sheet is maximized and not iconified, it is restored and the new frame is
		// maximized instead, so the maximized look carries over to the new sheet.
		if (GV.appSheet != null && GV.appSheet.isMaximum()
				&& !GV.appSheet.isIcon()) {
			GV.appSheet.resumeSheet();
			if (loadSheet) {
				((IPrjxSheet) o).setForceMax();
			}
			setMax = true;
		}
		o.show();
		desk.add(o);
		// 需要重新 GM.loadWindowSize(o);
		if (setMax || !GM.loadWindowSize(o)) {
			o.setMaximum(true);
		}
		o.setSelected(true);
		try {
			// Only paths with a dot after their first character reach the recent-file list:
			// "a.etl" gives index 1 and is added, while a name with no dot gives -1 and is
			// skipped.
			if (filePath.indexOf('.') > 0)
				GV.appMenu.refreshRecentFile(o.getTitle());
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (!GV.toolWin.isVisible()) {
			GV.toolWin.setVisible(true);
		}
		// 显示当前sheet信息
		GV.toolWin.refresh();
		((IPrjxSheet) o).resetSheetStyle();
		return o;
	}

	/**
	 * Wraps an existing step in a new, unnamed calculator sheet that is marked as changed. It is
	 * placed on the desktop the same way as a file, but it is not added to the recent-file list.
	 */
	public JInternalFrame openSheetFile(Step step) throws Exception {
		JInternalFrame o = null;
		SheetCalculator sc = new SheetCalculator("");
		sc.doSetStep(step);
		sc.setDataChanged();
		o = sc;
		Dimension d = desk.getSize(); // 若成功load，o的属性会自动reset
		boolean loadSheet = GM.loadWindowSize(o);
		if (!loadSheet) {
			o.setBounds(0, 0, d.width, d.height);
		}
		// 计算是否最大化
		boolean setMax = false;
		if (GV.appSheet != null && GV.appSheet.isMaximum()
				&& !GV.appSheet.isIcon()) {
			GV.appSheet.resumeSheet();
			if (loadSheet) {
				((IPrjxSheet) o).setForceMax();
			}
			setMax = true;
		}
		o.show();
		desk.add(o);
		// 需要重新 GM.loadWindowSize(o);
		if (setMax || !GM.loadWindowSize(o)) {
			o.setMaximum(true);
		}
		o.setSelected(true);
		if (!GV.toolWin.isVisible()) {
			GV.toolWin.setVisible(true);
		}
		// 显示当前sheet信息
		GV.toolWin.refresh();
		((IPrjxSheet) o).resetSheetStyle();
		return o;
	}

	/**
	 * 获取所有计算窗口的表名
	 * 
	 * @return String[]
	 */
	public static String[] getTableNames() {
		// Collects the table name of each calculator sheet in frame order; the open-file steps
		// receive this list.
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
	 * 初始化自动打开最近文件
	 */
	public void startAutoRecent() {
		// A file given at startup takes priority; otherwise, when auto-open is enabled, the text
		// of the first recent-file menu item is opened as a path.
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
	 * 防止主程序在多个启动后控制混乱，在任何窗口被激交后重设菜单的张数
	 * 
	 * @param e
	 *            WindowEvent
	 */
	protected void this_windowActivated(WindowEvent e) {
		// The shared GV fields are pointed back at this window each time it becomes active.
		GV.appFrame = this;
		GV.appMenu.resetLiveMenu();
		GV.appMenu.resetPrivilegeMenu();
	}

	/**
	 * 关闭所有程序
	 * 
	 * @param e
	 *            WindowEvent
	 */
	void this_windowClosing(WindowEvent e) {
		// The window is repainted first; if a sheet refuses to close, or exit returns, the close
		// operation is switched so that the window stays open.
		update(getGraphics());
		if (!closeAll()) {
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			return;
		}
		if (!exit()) {
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			return;
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Supplies the menu used at startup and whenever the last sheet closes.
	 */
	public abstract AppMenu getMenuBase();

	/**
	 * 获得组表文件菜单
	 * 
	 * @return JMenuBar
	 */
	public AppMenu getMenuCtx() {
		return new MenuCtx();
	}

	/**
	 * 获得计算窗口菜单
	 * 
	 * @return JMenuBar
	 */
	public AppMenu getMenuCalculator() {
		return new MenuCalculator();
	}

	/**
	 * 获得步骤文件菜单
	 * 
	 * @return JMenuBar
	 */
	public AppMenu getMenuEtlSteps() {
		return new MenuEtlSteps("");
	}

	/**
	 * 获得可用按钮条
	 * 
	 * @return JToolBar
	 */
	public ToolBarBase getToolBarBase() {
		return new ToolBarBase();
	}

	public ToolBarCalculator getToolBarCalculator() {
		return new ToolBarCalculator();
	}

	/**
	 * 获得组表文件按钮条
	 * 
	 * @return JToolBar
	 */
	public ToolBarBase getToolBarCtx() {
		return new ToolBarCtx();
	}

	/**
	 * 获得步骤文件按钮条
	 * 
	 * @return JToolBar
	 */
	public ToolBarBase getToolBarEtlSteps() {
		return new ToolBarEtlSteps();
	}

	/**
	 * 修改菜单和按钮条
	 * 
	 * @param menu
	 *            JMenuBar
	 * @param toolBar
	 *            JToolBar
	 */
	@Override
	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		// The menu must be an AppMenu and the toolbar a ToolBarBase, because both are cast and
		// published through GV for other components.
		currentMenu = (AppMenu) menu;
		GV.appMenu = currentMenu;
		setJMenuBar(menu);
		currentToolBar = (ToolBarBase) toolBar;
		GV.appTool = currentToolBar;
		barPanel.removeAll();
		barPanel.add(currentToolBar, BorderLayout.CENTER);
		this.invalidate();
		this.repaint();
	}

	/**
	 * 设置当前sheet
	 * 
	 * @param sb
	 *            IPrjxSheet
	 */
	public void setCurrentSheet(IPrjxSheet sb) {
		this.currentSheet = sb;
	}

	/**
	 * 获得活动数据源
	 * 
	 * @return String
	 */
	public String getActiveDS() {
		// Returns the first data source in list order that is not closed, or null when every
		// source is closed or the list is empty.
		Vector dbNames = GV.dsModel.listNames();
		for (int i = 0; i < dbNames.size(); i++) {
			String name = (String) dbNames.get(i);
			DataSource ds = GV.dsModel.getDataSource(name);
			if (!ds.isClosed()) {
				return name;
			}
		}
		return null;
	}

	/**
	 * 修改菜单
	 */
	public void refresh() {
		// The open-table item is enabled only while a data source is open, and the title then gets
		// " - [name]" added, for example " - [db1]".
		MenuBase mb = (MenuBase) GV.appMenu;
		String activeDS = this.getActiveDS();
		boolean en = activeDS != null;
		mb.setMenuEnabled(MenuBase.iOPEN_TABLE, en);
		String title = resetTitle();
		if (en) {
			setTitle(title + " - [" + activeDS + "]");
		}
	}

	/**
	 * 执行菜单命令
	 * 
	 * @param cmdId
	 *            菜单命令标识
	 * @throws Exception
	 */
	public void executeCmd(short cmdId) throws Exception {
		// Window-level commands are handled first; any other id goes to the current sheet, with
		// save and save-as called directly and all others passed to the sheet's own executeCmd.
		switch (cmdId) {
		case MenuBase.iNEW: // 新建
			GV.appFrame.openSheetFile(null);
			break;
		case 10: // 打开文件
			File file = GM
					.dialogSelectFile("\"" + Consts.FileExtsAll + "\"");
			if (file != null)
				GV.appFrame.openSheetFile(file.getAbsolutePath());
			break;
		case MenuBase.iOPEN_EDIT: // 按步骤打开文件
			file = GM.dialogSelectFile("\"" + Consts.FileExts + "\"");
			if (file != null) {
				GV.appFrame.openSheetFile(SheetCalculator.SPECIAL_OPEN
						+ file.getAbsolutePath());
			}
			break;
		case MenuBase.iOPEN_TABLE: // 打开数据库表
			GV.appFrame.openSheetFile(SheetCalculator.OPEN_TABLE);
			break;
		case 25:
		case 27:
			((AbstractBtx) GV.appFrame).closeSheet();
			break;
		case 30: // 关闭全部
			GV.appFrame.closeAll();
			break;
		case 80: // 退出
			GV.appFrame.quit();
			break;

		case 205: // 窗口排列
		case 210:
		case 215:
		case 220:
			// The four arrange ids are passed through unchanged so that arrangeSheet can tell the
			// layouts apart.
			GV.appFrame.arrangeSheet(cmdId);
			break;
		case 105: // 数据源
			// After the data source dialog closes, refresh re-checks which source is open, and the
			// configuration is written so the changes persist.
			DialogDataSource dds = new DialogDataSource(GV.dsModel);
			dds.setVisible(true);
			((AbstractBtx) GV.appFrame).refresh();
			ConfigUtilIde.writeConfig();
			break;
		case 110: // 选项
			new DialogOptions().setVisible(true);
			break;
		case 115: // 控制台
			new DialogConsole(GV.appFrame, GV.console).setVisible(true);
			break;
		case 305: // 关于
			DialogAbout da = new DialogAbout();
			da.init();
			da.setVisible(true);
			break;
		case 310: // 内存
			// The memory dialog is created on first use and reused after that.
			if (GV.dialogMemory == null)
				GV.dialogMemory = new DialogMemory();
			GV.dialogMemory.setVisible(true);
			break;
		default:
			if (currentSheet == null)
				return;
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
	 * 禁用保存
	 */
	public void disableEdit() {
		// Affects only the toolbar's save control; enableSave below changes both the menu and the
		// toolbar.
		currentToolBar.enableSave(false);
	}

	/**
	 * 设置状态
	 * 
	 * @param en
	 *            boolean
	 */
	public void setStatus(boolean en) {
		((MenuBase) GV.appMenu).setStatus(en);
		currentToolBar.setBarEnabled(en);
	}

	/**
	 * 使能保存
	 * 
	 * @param en
	 *            进入编辑状态时使能
	 */
	public void enableSave(boolean en) {
		((MenuBase) GV.appMenu).enableSave(en);
		currentToolBar.enableSave(en);
	}

	/**
	 * Builds a name from the prefix "ETL" and the titles of the open sheets, so that it does not
	 * clash with them.
	 */
	public static String getNewName() {
		String pre = "ETL";
		String[] titles = ((AbstractBtx) GV.appFrame).getSheetTitles();
		return StringUtils.getNewName(pre, titles);
	}

	/**
	 * 列出数据库表名
	 * 
	 * @param dbName
	 *            数据源名称
	 * @return String[]
	 */
	public String[] listDBTables(String dbName) {
		// An unknown or closed data source gives an empty array that is not cached, so the tables
		// are listed again once the source is open. Otherwise the sorted names are cached per
		// source, and later calls return that same array.
		DataSource ds = GV.dsModel.getDataSource(dbName);
		if (ds == null || ds.isClosed()) {
			return new String[0];
		}
		String[] tables = dbTables.get(dbName);
		if (tables != null) {
			return tables;
		}
		Vector tableNames = GM.listSchemaTables(ds, null, false);
		tables = new String[tableNames.size()];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = (String) tableNames.get(i);
		}
		Arrays.sort(tables);
		dbTables.put(dbName, tables);
		return tables;
	}

	/**
	 * 列出表字段
	 * 
	 * @param dbName
	 *            数据源名称
	 * @param table
	 *            数据库表
	 * @return String[]
	 */
	public String[] listTableFields(String dbName, String table) {
		DataSource ds = GV.dsModel.getDataSource(dbName);
		if (ds == null || ds.isClosed()) {
			return new String[0];
		}
		// With "db1" and "orders" the key is "db1orders".
		String key = dbName + table;
		String[] cols = tableFields.get(key);
		if (cols != null) {
			return cols;
		}
		// If listing or sorting fails, the error is printed and an empty array is returned without
		// being cached, so the next call tries the database again.
		try {
			cols = GM.listColumnNames(ds, null, table);
			Arrays.sort(cols);
		} catch (Throwable e) {
			e.printStackTrace();
			return new String[0];
		}
		tableFields.put(key, cols);
		return cols;
	}

	public static void mainInit() {
		// The startup order is install directories, config file path, configuration (a new default
		// object if loading fails or yields null), options, locale, data source model and optional
		// console. Any other failure is shown and then ends the process.
		resetInstallDirectories();
		try {
			String configFile = GM.getAbsolutePath("config/btxconfig.xml");
			ConfigFile.setFileName(configFile);
			try {
				GV.config = ConfigUtilIde.loadConfig(true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (GV.config == null) {
				GV.config = new BrirotecConfig();
			}
			ConfigOptions.load();
			// A stored column count of exactly 5 is replaced with 12; every other value is kept.
			if (ConfigOptions.iColCount == 5) {
				ConfigOptions.iColCount = 12;
			}
			GMSpl.setOptionLocale();
			GV.dsModel = new DataSourceListModel();
			if (ConfigOptions.bIdeConsole)
				GV.console = new Console(new JTextArea());
		} catch (Throwable e) {
			GM.showException(e);
			System.exit(0);
		}
	}

	public static void showFrame(AbstractBtx frame) {
		// When btx_port is set, it is parsed; a value that cannot be parsed, such as "abc", leaves
		// -1001 in place, which means no TCP server is started.
		String port = GMSpl.getConfigValue("btx_port");
		if (StringUtils.isValidString(port)) {
			Logger.info("btx_port="+port);
			int iport = -1001;
			try {
				iport = Integer.parseInt(port);
			} catch (Exception e1) {
				Logger.debug("Invalid btx_port: " + port);
			}
			if (iport != -1001) {
				TcpServer ts = new TcpServer(iport, frame);
				ts.start();
			}
		} else {
			Logger.info("No btx_port.");
		}
		// 初始化程序窗口的大小为全屏幕
		frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		frame.setExtendedState(Frame.MAXIMIZED_BOTH);

		frame.setVisible(true);
		frame.startAutoRecent();
	}
}
