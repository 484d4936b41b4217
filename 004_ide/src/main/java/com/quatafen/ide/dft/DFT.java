/*
 * Builds and runs the main IDE window: a desktop of internal sheet frames on the left and a tabbed
 * panel of data-source trees on the right, split by a horizontal divider. main runs mainInit and
 * shows a splash, then on the Swing event thread calls prepareEnv, builds the frame, shows it
 * through showFrame and fills the trees with refreshDataFiles. Files and tables open through
 * openSheetFile, which picks a sheet type from the path and places it with addSheet2Desk.
 * closeSheet puts back the base menu and toolbar once no frame remains. Tree nodes can be dragged
 * onto a steps sheet through listeners built in rqInit, and executeCmd dispatches numeric menu
 * commands, forwarding ids it does not handle to the current sheet.
 */
package com.quatafen.ide.dft;

import com.quatafen.app.common.Section;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.DBConfig;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.Console;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.IPrjxSheet;
import com.quatafen.ide.common.TcpServer;
import com.quatafen.ide.common.ToolBarWindow;
import com.quatafen.ide.common.dialog.DialogDataSource;
import com.quatafen.ide.common.dialog.DialogMemory;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.dft.control.DataNode;
import com.quatafen.ide.dft.control.DataTree;
import com.quatafen.ide.dft.ctx.MenuCtx;
import com.quatafen.ide.dft.ctx.SheetCtx;
import com.quatafen.ide.dft.ctx.ToolBarCtx;
import com.quatafen.ide.dft.dialog.DialogConsole;
import com.quatafen.ide.dft.dialog.DialogOptions;
import com.quatafen.ide.dft.etl.MenuEtlSteps;
import com.quatafen.ide.dft.etl.SheetEtlSteps;
import com.quatafen.ide.dft.etl.ToolBarEtlSteps;
import com.quatafen.ide.dft.etl.dialog.DialogDataPath;
import com.quatafen.ide.dft.etl.meta.FromExcel;
import com.quatafen.ide.dft.etl.meta.FromText;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.DialogSelectTable;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.DataBtx;
import com.quatafen.ide.dft.step.meta.DataCtx;
import com.quatafen.ide.dft.step.meta.DataExcel;
import com.quatafen.ide.dft.step.meta.DataTable;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;
import com.quatafen.ide.esprocw.EwUtil;
import com.quatafen.ide.spl.GMSpl;
import com.quatafen.ide.spl.GVSpl;
import com.quatafen.ide.spl.SPL;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.control.SplKeyListener;
import com.quatafen.ide.spl.dialog.DialogAboutSE;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.util.Property;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * DFT IDE主窗口
 * 
 */
public class DFT extends AppFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * 图片目录
	 */
	public static String IMAGE_SRC = "/com/quatafen/ide/dft/etl/resources/";

	/**
	 * The same logo file is used for the macOS dock icon, the window icon, the tool window logo
	 * and the about dialog.
	 */
	private static String defLogoName = "dft_logo.png"; // 默认的logo图片

	// 多语言处理
	MessageManager dm = DftMessage.get();

	/**
	 * 切割宽度
	 */
	public static final int SPLIT_WIDTH = 8;

	/**
	 * 主分隔条的位置
	 */
	public static final int POS_MAIN = new Double(
			0.25 * Toolkit.getDefaultToolkit().getScreenSize().getWidth())
			.intValue();

	/**
	 * 工具栏面板
	 */
	private JPanel barPanel = new JPanel(new BorderLayout());

	/**
	 * 工作表窗口面板分隔条
	 */
	private JSplitPane splitMain = new JSplitPane();

	/**
	 * 当前工具栏
	 */
	private ToolBarBase currentToolBar;

	/**
	 * 当前工作表
	 */
	protected transient IPrjxSheet currentSheet = null;

	/**
	 * 拖放响应
	 */
	DropTargetListener dropListener;

	/**
	 * 数据资源面板
	 */
	JTabbedPane tabDataSource = new JTabbedPane();
	/**
	 * Holds tabDataSource; showRight hides or shows this panel and changes the divider width to
	 * match.
	 */
	JPanel panelRight = new JPanel(new BorderLayout());

	/**
	 * 数据源
	 */
	HashMap<Integer, DataTree> dataTreeMap = new HashMap<Integer, DataTree>();

	/**
	 * 当前数据源
	 */
	DataTree currentTree;
	/**
	 * Assigned in rqInit during construction; addTab hands it to each tree's drag recognizer, so
	 * trees must only be added after rqInit has run, as refreshDataFiles is in main.
	 */
	DragGestureListener dgl;
	DragSource dragSource = DragSource.getDefaultDragSource();

	static {
		// mac下设置Dock图标
		try {
			// Runs once when the class loads and only on macOS; any failure is printed rather than
			// thrown, so loading the class never fails here.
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
	 * Passes null, so no file is queued for opening at startup.
	 */
	public DFT() {
		this(null);
	}

	/**
	 * Set to true by prepareEnv when any command-line argument starts with -d.
	 */
	protected static transient boolean isDebug = false;

	public static boolean isDebug() {
		return isDebug;
	}

	public String getReleaseDate() {
		return "2025-08-01";
	}

	/**
	 * Steps run in a fixed order: read the last used directory, publish this frame, build the tool
	 * window and value panel, create the desktop, install the base menu and toolbar, lay out the
	 * split pane, then call rqInit. An error in the first block is shown but construction still
	 * continues; an error in the second is shown and leaves the frame partly built.
	 */
	public DFT(String openFile) {
		try {
			ConfigFile.getConfigFile().setConfigNode(ConfigFile.NODE_OPTIONS);
			GV.lastDirectory = ConfigFile.getConfigFile().getAttrValue(
					"fileDirectory");
		} catch (Throwable t) {
			GM.showException(t);
		}
		try {
			// Assigned before the tool window is created, because that window's callbacks reach
			// the frame through GV.appFrame, not through this.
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

				// Gives an icon only for calculator, steps and ctx sheets; any other frame gets
				// null.
				public ImageIcon getSheetIconName(JInternalFrame sheet) {
					if (sheet instanceof SheetCalculator) {
						SheetCalculator sc = (SheetCalculator) sheet;
						return sc.getSheetImageIcon();
					}
					if (sheet instanceof SheetEtlSteps) {
						SheetEtlSteps ses = (SheetEtlSteps) sheet;
						return ses.getSheetImageIcon();
					}
					if (sheet instanceof SheetCtx) {
						SheetCtx sc = (SheetCtx) sheet;
						return sc.getSheetImageIcon();
					}
					return null;
				}

				@Override
				public ImageIcon getLogoImage() {
					return IdeUtil.getLogoImage(true, defLogoName);
				}
			};

			GVSpl.panelValue = new PanelValue();// 值
			GVSpl.panelValue.valueBar.disablePin();// 固定窗按钮

			// addSheet2Desk reads this desktop's size to place new sheets, so it must exist before
			// any sheet is opened.
			desk = new JDesktopPane();
			desk.revalidate();
			// 直接打开的文件
			if (StringUtils.isValidString(openFile)) {
				GV.directOpenFile = openFile.trim();
			}

			// dataTreeMap is keyed by tab index, so the selected index finds the matching tree. A
			// negative index, for example while all tabs are being removed, is ignored, and
			// currentTree keeps its old value.
			tabDataSource.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent event) {
					int index = tabDataSource.getSelectedIndex();
					if (index < 0)
						return;
					currentTree = dataTreeMap.get(index);
				}
			});
			panelRight.add(tabDataSource, BorderLayout.CENTER);

			// The base menu and toolbar are installed here so that barPanel already holds a
			// toolbar when it is added to the frame.
			changeMenuAndToolBar(getMenuBase(), getToolBarBase());

			getContentPane().add(barPanel, BorderLayout.NORTH);

			JPanel panelCenter = new JPanel(new BorderLayout());
			panelCenter.add(GV.toolWin, BorderLayout.NORTH);
			panelCenter.add(splitMain, BorderLayout.CENTER);

			splitMain.setOneTouchExpandable(true);
			splitMain.setDividerSize(SPLIT_WIDTH);
			splitMain.setOrientation(JSplitPane.HORIZONTAL_SPLIT);

			// The divider sits at three quarters of the screen width; on a 1920 pixel wide screen
			// that is 1440, which leaves the remaining 480 pixels for the data-source panel.
			final int POS_DESK = new Double(
					0.75 * Toolkit.getDefaultToolkit().getScreenSize()
							.getWidth()).intValue();
			splitMain.setDividerLocation(POS_DESK);
			splitMain.add(desk, "left");
			splitMain.add(panelRight, "right");

			getContentPane().add(panelCenter, BorderLayout.CENTER);

			// The key listener is registered with the toolkit, so it receives key events from
			// every window of the application, not only this frame.
			Toolkit.getDefaultToolkit().addAWTEventListener(new SplKeyListener(),
					AWTEvent.KEY_EVENT_MASK);

			pack();

			// Called after pack so that the close behaviour and the drag and drop listeners exist
			// before the first tree or drop target is created.
			rqInit();

			ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
			if (ii != null) {
				setIconImage(ii.getImage());
			}

		} catch (Throwable e) {
			GM.showException(e);
		}
	}

	/**
	 * The tree is stored under the tab count taken before the tab is added, which is the index the
	 * new tab gets: with two tabs present, the new tree becomes key 2 and its tab index 2. The map
	 * and the tabs therefore stay aligned only when both are cleared together.
	 */
	private void addTab(String title, DataNode root) {
		DataTree dataTree = new DataTree(root) {
			private static final long serialVersionUID = 1L;

			public void nodeSelected(DataNode node) {
			}

			// A table node reuses an open sheet whose title equals the table name, and otherwise
			// builds a calculator sheet for it; a file node goes through openSheetFile with its
			// absolute path. Errors are shown to the user, not thrown.
			public void doubleClicked(final DataNode node) {
				// 只处理文件节点(4)和表节点(3)
				if ((node.getType() != DataNode.TYPE_FILE)
						&& (node.getType() != DataNode.TYPE_TABLE)) {
					return;
				}
				try {
					if (node.getType() == DataNode.TYPE_TABLE) {
						String db = node.getDBName();
						String table = node.getName();
						JInternalFrame o = getSheet(table);
						if (o != null) {
							showSheet(o);
							return;
						}
						addSheet2Desk(openTableSheet(db, table));
					} else {
						final String filePath = node.getFile().getAbsolutePath();
						openSheetFile(filePath);
					}
				} catch (Exception x) {
					GM.showException(x);
				}
			}

			// The popup holds a single item that sends the refresh-files command, built through
			// the current MenuBase.
			public void rightClicked(MouseEvent e) {
				JPopupMenu pop = new JPopupMenu();
				MenuBase mb = (MenuBase) GV.appMenu;
				// 刷新数据文件
				JMenuItem tmi = mb.newMenuItem(
						MenuBase.iREFRESH_FILES, "file.refresh", 'R',
						64, true);
				pop.add(tmi);
				pop.show(e.getComponent(), e.getX(), e.getY());
			}
		};
		dataTree.setToolTipText(dm.getMessage("dft.tips"));
		// Trees only offer copy drags, and the gesture is handled by dgl, which decides whether a
		// drag may start.
		dragSource.createDefaultDragGestureRecognizer(dataTree,
				DnDConstants.ACTION_COPY, dgl);
		JScrollPane sPane = new JScrollPane(dataTree);
		Integer i = tabDataSource.getTabCount();
		dataTreeMap.put(i, dataTree);
		tabDataSource.add(title, sPane);
	}

	/**
	 * Casts the active sheet to SheetEtlSteps; getTransferable checked that type when the drag
	 * began. Errors from adding the node are shown rather than thrown.
	 */
	private void addDataNode2Sheet(DataNode node) {
		SheetEtlSteps ses = (SheetEtlSteps) GV.appSheet;
		try {
			ses.addDataNode(node);
		} catch (Exception e) {
			GM.showException(e);
		}
	}

	/**
	 * Returning null cancels the drag. A drag starts only when a node is selected, the active
	 * sheet is a steps sheet, and the node is a table or file node.
	 */
	private Transferable getTransferable() {
		DataNode node = currentTree.getSelectedNode();
		if (node == null) {
			return null;
		}
		if (GV.appSheet == null)
			return null;
		if (!(GV.appSheet instanceof SheetEtlSteps))
			return null;
		// 只能拖动表节点(3)和文件节点(4)
		if ((node.getType() != DataNode.TYPE_TABLE)
				&& (node.getType() != DataNode.TYPE_FILE)) {
			return null;
		}
		return new TransferableObject(node);
	}

	/**
	 * The window adapter sends close events to this_windowClosing, which may switch the close
	 * operation set here to do-nothing.
	 */
	private void rqInit() {
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setEnabled(true);
		this.addWindowListener(new DFT_this_windowAdapter(this));
		// A drag starts only when getTransferable returns a node; any exception is swallowed, so a
		// failed drag ends silently.
		dgl = new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					Transferable tf = getTransferable();
					if (tf != null)
						dge.startDrag(EwUtil.getCursor(true), tf);
				} catch (Exception e) {
				}
			}
		};
		// Only drop does any work: it unwraps the DataNode through TransferableObject's flavor and
		// adds it to the active sheet, printing any failure. The listener takes effect only on
		// components passed to putDropListener.
		dropListener = new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent dtde) {
			}

			public void dragExit(DropTargetEvent dte) {
			}

			public void dragOver(DropTargetDragEvent dtde) {
			}

			public void dropActionChanged(DropTargetDragEvent dtde) {
			}

			public void drop(DropTargetDropEvent dtde) {
				try {
					DataNode node = (DataNode) dtde.getTransferable().getTransferData(
							TransferableObject.objectFlavor);
					addDataNode2Sheet(node);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}

	/**
	 * 显示或隐藏右边的数据源面板
	 */
	public void showRight(boolean show) {
		// Returns early when the panel is already in the wanted state, so the divider position is
		// not reset without need.
		if (panelRight.isVisible() == show) {
			return;
		}
		panelRight.setVisible(show);
		// A hidden panel also gets a zero-width divider; on show the divider width is restored and
		// the divider moves back to 75 percent.
		splitMain.setDividerSize(show ? SPLIT_WIDTH : 0);
		if (show) {
			splitMain.setDividerLocation(0.75);
		}
		splitMain.revalidate();
	}

	/**
	 * Uses the listener built in rqInit, so it must be called only after the frame has been
	 * constructed.
	 */
	public void putDropListener(Component dropTarget) {
		dropTarget.setDropTarget(new DropTarget(dropTarget, dropListener));
	}

	public String getProductName() {
		return DftMessage.get().getMessage("productname");
	}

	public JInternalFrame[] getAllInternalFrames() {
		return desk.getAllFrames();
	}

	/**
	 * 关闭当前工作表
	 */
	public boolean closeSheet() {
		// currentSheet is set by setCurrentSheet and cleared by closeSheet; with no current sheet
		// this returns false.
		return closeSheet(currentSheet);
	}

	/**
	 * 关闭传入的工作表
	 */
	public boolean closeSheet(Object sheet) {
		return closeSheet(sheet, true);
	}

	/**
	 * Returns false and changes nothing when the sheet is null or its own close() refuses.
	 * Otherwise it removes the sheet's live menu entry, closes the frame, and either resets the
	 * window to the no-sheet state or, when asked, activates the first remaining frame. The sheet
	 * must implement IEditSheet and be a JInternalFrame.
	 */
	public boolean closeSheet(Object sheet, boolean showSheet) {
		if (sheet == null) {
			return false;
		}
		if (!((IEditSheet) sheet).close()) {
			return false;
		}
		String sheetTitle = ((IEditSheet) sheet).getSheetTitle();
		GV.appMenu.removeLiveMenu(sheetTitle);
		currentSheet = null;
		desk.getDesktopManager().closeFrame((JInternalFrame) sheet);
		JInternalFrame[] frames = desk.getAllFrames();
		// When the last frame closes, the base menu and toolbar return, edit and save actions are
		// disabled, the tool window is hidden, the value panel is cleared and GV.appSheet is set
		// to null.
		if (frames.length == 0) {
			changeMenuAndToolBar(getMenuBase(), getToolBarBase()); // 关闭最后一个sheet，修改菜单
			setStatus(false);
			enableSave(false);
			GV.toolWin.setVisible(false);
			GVSpl.panelValue.tableValue.setValue(null, false);
			GV.appSheet = null;
		} else {
			try {
				// closeAll passes false, so remaining frames are not activated one after another
				// while they are all being closed; an activation error is ignored.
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

	/**
	 * Builds the title from the fixed title, then "  [file name]" for any active sheet, plus " -
	 * title" for a calculator sheet. For example, a fixed title "X" and a calculator sheet on
	 * a.txt titled t give "X  [a.txt] - t". The title is returned so refresh can add the data
	 * source.
	 */
	public String resetTitle() {
		String fixTitle = getFixTitle();
		IPrjxSheet sheet = GV.appSheet;
		String tableName = "";
		if (sheet instanceof SheetCalculator) {
			SheetCalculator sc = (SheetCalculator) sheet;
			tableName = " - " + sc.getSheetTitle();
		}
		if (sheet != null) {
			String sheetTitle = sheet.getFileName();
			fixTitle += "  [" + sheetTitle + "]" + tableName;
		}
		setTitle(fixTitle);
		return fixTitle;
	}

	/**
	 * 关闭所有工作表
	 */
	public boolean closeAll() {
		// Works on a snapshot of the frames and stops at the first sheet that refuses to close,
		// which leaves that sheet and the later ones open and returns false.
		JInternalFrame[] frames = desk.getAllFrames();
		try {
			for (int i = 0; i < frames.length; i++) {
				Object sheet = frames[i];
				if (!closeSheet(sheet, false)) {
					return false;
				}
			}
		} catch (Exception x) {
			GM.showException(x);
			return false;
		}
		return true;
	}

	public boolean exit() {
		try {
			// The last used directory is saved to the options node before the IDE configuration is
			// written; failures are only printed, so the process still exits.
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
	 * 退出
	 */
	public void quit() {
		// The process exits only after every sheet has agreed to close.
		if (closeAll() == false) {
			return;
		}
		if (exit() == false) {
			return;
		}
	}

	/**
	 * The step's name and table are both the table name, and its data is computed in a fresh
	 * EtlSteps before the calculator sheet takes it. The sheet is returned without being added to
	 * the desktop; callers do that.
	 */
	private JInternalFrame openTableSheet(String db, String table)
			throws Exception {
		SheetCalculator sc = new SheetCalculator(table);
		DataTable dt = new DataTable();
		dt.setName(table);
		dt.setDB(db);
		dt.setTable(table);
		EtlSteps es = new EtlSteps();
		dt.calcData(es);
		sc.doSetStep(dt);
		return sc;
	}

	public JInternalFrame openSheetFile(String filePath) throws Exception {
		// The path selects the case: null makes a new steps sheet with a generated name, the
		// OPEN_TABLE marker asks for a table, and any other value is a file path that may carry
		// the SPECIAL_OPEN prefix.
		JInternalFrame o = null;
		if (filePath == null) {
			if (!StringUtils.isValidString(filePath)) {
				filePath = getNewName();
			}
			o = new SheetEtlSteps(filePath);
		} else if (filePath.equals(SheetCalculator.OPEN_TABLE)) {
			// 打开表的菜单项
			JMenuItem mi = ((MenuBase) GV.appMenu).getMenuItem(MenuBase.iOPEN_TABLE);
			String stitle = mi.getText();
			DialogSelectTable dst = new DialogSelectTable(stitle);
			dst.setVisible(true);
			if (dst.getOption() != JOptionPane.OK_OPTION) {
				return null;
			}
			// The chosen table is opened against the active connection, and an open sheet with the
			// same title is shown instead of a second one being built.
			String db = IdeUtil.getActiveConnection();
			String table = dst.getTable();
			o = getSheet(table);
			if (o != null) {
				showSheet(o);
				return o;
			}
			o = openTableSheet(db, table);
		} else {
			boolean isSpecialOpen = false;
			// The prefix is stripped so the rest is a plain path; such a file goes through its
			// step editor before loading.
			if (filePath.startsWith(SheetCalculator.SPECIAL_OPEN)) {
				isSpecialOpen = true;
				filePath = filePath.substring(SheetCalculator.SPECIAL_OPEN.length());
			}
			// 文件是否已打开
			o = getSheet(filePath);
			if (o != null) {
				if (!showSheet(o)) {
					return null;
				}
				GV.toolWin.refresh();
				return null;
			}
			File file = new File(filePath);
			// A missing file is reported by throwing, not by returning null.
			if (!file.exists()) {
				throw new Exception("File " + filePath + " is not exist.");
			}
			// verifyFile yields a Boolean in res[0] and the password in res[1]; a false result
			// returns null, and the password is passed on to SheetCtx.
			if (filePath.endsWith(".ctx")) {
				Object[] res = IdeUtil.verifyFile(filePath);
				if ((Boolean) res[0] == false) {
					return null;
				}
				String pwd = (String) res[1];
				o = new SheetCtx(filePath, pwd);
			} else if (filePath.endsWith(".etl")) {
				o = new SheetEtlSteps(filePath);
			} else if (isSpecialOpen) {
				EtlSteps es = SheetCalculator.newEtlSteps();
				Step step = MenuCalculator.openFileStep(file, true); // 打开文件操作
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
				// Any other extension is loaded straight into a calculator sheet, with no editing.
				SheetCalculator sc = new SheetCalculator(filePath);
				Step step = MenuCalculator.openFileStep(file); // 打开文件操作
				sc.doSetStep(step);
				o = sc;
			}
		}
		// All sheets opened by this method reach the desktop here. Only paths with a dot after
		// their first character are added to the recent files list, and a failure there is printed
		// without undoing the open.
		addSheet2Desk(o);
		try {
			if (filePath.indexOf('.') > 0) {
				GV.appMenu.refreshRecentFile(o.getTitle());
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return o;
	}

	private void addSheet2Desk(JInternalFrame o) throws Exception {
		Dimension d = desk.getSize();

		// A saved window size is used when one exists; otherwise the sheet fills the desktop.
		boolean loadSheet = GM.loadWindowSize(o);
		if (!loadSheet)
			o.setBounds(0, 0, d.width, d.height);
		// 如果当前正在最大化状态，则新的sheet也最大化
		boolean setMax = false;
		// When the active sheet is maximized and not iconified it is restored first and the new
		// sheet is maximized, forced to maximize even when a saved size was loaded.
		if (GV.appSheet != null && GV.appSheet.isMaximum()
				&& !GV.appSheet.isIcon()) {
			GV.appSheet.resumeSheet();
			if (loadSheet)
				((IPrjxSheet) o).setForceMax();
			setMax = true;
		}
		o.show();
		desk.add(o);
		// A sheet with no saved size is maximized as well, so new sheets without saved bounds
		// always start full size.
		if (setMax || !GM.loadWindowSize(o))
			o.setMaximum(true);
		o.setSelected(true);
		if (!GV.toolWin.isVisible())
			GV.toolWin.setVisible(true);
		GV.toolWin.refresh();
		((IPrjxSheet) o).resetSheetStyle();
	}

	/**
	 * The step goes into an untitled calculator sheet marked as changed; unlike the path version,
	 * nothing is added to the recent files list.
	 */
	public JInternalFrame openSheetFile(Step step) throws Exception {
		JInternalFrame o = null;
		SheetCalculator sc = new SheetCalculator("");
		sc.doSetStep(step);
		sc.setDataChanged();
		o = sc;
		addSheet2Desk(o);
		return o;
	}

	/**
	 * Only calculator sheets contribute, in the order the frames are returned; other sheet types
	 * are skipped.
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
	 * 启动时自动打开文件
	 */
	public void startAutoRecent() {
		// A file given at startup takes priority; otherwise, when auto-open is on, the text of the
		// first recent-file menu item is opened as a path. Errors are shown, not thrown.
		try {
			if (StringUtils.isValidString(GV.directOpenFile)) {
				// 直接打开的文件
				openSheetFile(GV.directOpenFile);
			} else if (ConfigOptions.bAutoOpen) {
				// 自动打开最近的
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
	 * Activation publishes this frame again and refreshes the live and privilege menus.
	 */
	protected void this_windowActivated(WindowEvent e) {
		GV.appFrame = this;
		GV.appMenu.resetLiveMenu();
		GV.appMenu.resetPrivilegeMenu();
	}

	/**
	 * If any sheet refuses to close, the close operation becomes do-nothing so the window stays
	 * open; otherwise it is set back to dispose.
	 */
	void this_windowClosing(WindowEvent e) {
		update(getGraphics());
		if (closeAll() == false) {
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			return;
		}
		if (exit() == false) {
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			return;
		}
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}

	/**
	 * Each of these factories returns a new instance on every call, so closeSheet installs a fresh
	 * base menu and toolbar rather than reusing old ones.
	 */
	public AppMenu getMenuBase() {
		return new MenuBase("");
	}

	public AppMenu getMenuCtx() {
		return new MenuCtx();
	}

	public AppMenu getMenuCalculator() {
		return new MenuCalculator();
	}

	public ToolBarBase getToolBarBase() {
		return new ToolBarBase();
	}

	public ToolBarCalculator getToolBarCalculator() {
		return new ToolBarCalculator();
	}

	public ToolBarBase getToolBarCtx() {
		return new ToolBarCtx();
	}

	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		// The menu must be an AppMenu and the toolbar a ToolBarBase; both are published so
		// setStatus, enableSave and other code act on the current pair.
		GV.appMenu = (AppMenu) menu;
		this.setJMenuBar(menu);

		currentToolBar = (ToolBarBase) toolBar;
		GV.appTool = currentToolBar;

		// barPanel is emptied first so it only ever holds the latest toolbar.
		barPanel.removeAll();
		barPanel.add(currentToolBar, BorderLayout.CENTER);

		this.invalidate();
		this.repaint();
	}

	/**
	 * 设置当前sheet页
	 */
	public void setCurrentSheet(IPrjxSheet sb) {
		currentSheet = sb;
	}

	public static ArrayList<Property> listPaths() {
		final String DEFAULT_PATH = "Current";
		ArrayList<Property> pathProperties = new ArrayList<Property>();
		if (StringUtils.isValidString(ConfigOptions.sFileTip)) {
			// ConfigOptions.sFileTip holds entries split by ";", each "title,path". For example
			// "Data,/d;Tmp" gives (Data, /d) and (Tmp, ""), and blank entries are skipped.
			StringTokenizer paths = new StringTokenizer(ConfigOptions.sFileTip, ";");
			while (paths.hasMoreTokens()) {
				String dir = paths.nextToken();
				if (!StringUtils.isValidString(dir)) {
					continue;
				}
				StringTokenizer st = new StringTokenizer(dir, ",");
				String title = st.nextToken();
				String path = "";
				if (st.hasMoreTokens()) {
					path = st.nextToken();
				}
				pathProperties.add(new Property(title, path));
			}
		}
		// When there is no valid path entry, one "Current" entry pointing at brirotec.home is used,
		// so the list is never empty.
		if (pathProperties.isEmpty()) {
			String startHome = System.getProperty("brirotec.home");
			pathProperties.add(new Property(DEFAULT_PATH, startHome));
		}
		return pathProperties;
	}

	/**
	 * Parses the path list again on each call and returns the directory of the first entry whose
	 * name matches exactly, or null when none does.
	 */
	public static String getPathNameDirectory(String pathName) {
		ArrayList<Property> dirs = listPaths();
		for (Property ef : dirs) {
			if (ef.getName().equals(pathName))
				return ef.getValue();
		}
		return null;
	}

	public void refreshDataFiles() {
		// The selected index is remembered so it can be restored, but tabs are rebuilt in source
		// order, so after the list changes the same index may show a different tab.
		int current = tabDataSource.getSelectedIndex();
		tabDataSource.removeAll();
		// Cleared together with the tabs so that tab indexes and map keys stay aligned for the
		// selection listener.
		dataTreeMap.clear();

		Vector<String> dbNames = GV.dsModel.listNames();
		String db;
		for (int i = 0; i < dbNames.size(); i++) {
			db = dbNames.get(i);
			String[] tables = IdeUtil.listDBTables(db);
			// A data source that lists no tables gets no tab.
			if (tables.length > 0) {
				// 数据库根节点
				DataNode dbRoot = new DataNode(db, DataNode.TYPE_DB);
				addTab(db, dbRoot);
			}
		}

		// Each path entry becomes a tab titled with its name and rooted at its directory value;
		// listPaths always gives at least one entry.
		ArrayList<Property> efs = listPaths();
		for (Property ef : efs) {
			// 目录根节点
			DataNode dirRoot = new DataNode(ef.getValue(), DataNode.TYPE_DIRECTORY);
			dirRoot.setFilePath(ef.getName());// 路径别名
			addTab(ef.getName(), dirRoot);
		}
		// The old index is reselected only if it still exists among the new tabs.
		if (current >= 0 && current < tabDataSource.getTabCount()) {
			tabDataSource.setSelectedIndex(current);
		}
	}

	public void refresh() {
		MenuBase mb = (MenuBase) GV.appMenu;
		String activeDS = IdeUtil.getActiveConnection();
		// Opening a table needs an active connection, so the menu item follows whether one exists.
		boolean en = (activeDS != null);
		mb.setMenuEnabled(MenuBase.iOPEN_TABLE, en); // 打开表
		// With an active source the title gets " - [name]" added, for example "X  [a.etl] -
		// [db1]".
		String title = resetTitle();
		if (en)
			setTitle(title + " - [" + activeDS + "]");
	}

	public void dialogDataPath() {
		DialogDataPath ddp = new DialogDataPath();
		ddp.setVisible(true);
	}

	/**
	 * 按照ID执行命令
	 */
	public void executeCmd(short cmdId) throws Exception {
		// The first switch handles commands that need no open sheet, each returning at once; any
		// other id falls through to the second switch.
		switch (cmdId) {
		case 10: // 打开文件
			// The extension filter is passed wrapped in double quotes.
			File file = GM.dialogSelectFile("\"" + Consts.FileExtsAll
					+ "\"");
			if (file != null) {
				GV.appFrame.openSheetFile(file.getAbsolutePath());
			}
			return;
		case 25:
		case 27: // 关闭
			((DFT) GV.appFrame).closeSheet();
			return;
		case 30: // 关闭全部
			GV.appFrame.closeAll();
			return;
		case 80: // 退出
			GV.appFrame.quit();
			return;
		// After the dialog closes, the title and menu are refreshed, the trees rebuilt from the
		// edited sources, and the configuration written.
		case 105: // 数据源
			DialogDataSource dds = new DialogDataSource(GV.dsModel);
			dds.setVisible(true);
			refresh();
			refreshDataFiles();
			ConfigUtilIde.writeConfig();
			return;
		case 110: // 选项
			new DialogOptions().setVisible(true);
			return;
		case 115: // 控制台
			new DialogConsole(GV.appFrame, GV.console).setVisible(true);
			return;
		case 205:
		case 210:
		case 215:
		// All four arrangement ids are passed on unchanged for arrangeSheet to tell apart.
		case 220: // 排列窗口
			GV.appFrame.arrangeSheet(cmdId);
			return;
		case 305: // 关于
			DialogAboutSE das = new DialogAboutSE(GV.appFrame, getFixTitle(),
					true) {
				private static final long serialVersionUID = -1629079510953912481L;

				protected ImageIcon getLogoImageIcon() {
					return IdeUtil.getLogoImage(false, defLogoName);
				}
			};
			das.setCheckUpdateVisible(false);
			das.setVisible(true);
			return;
		// The memory dialog is created once and reused on later calls.
		case 310: // 内存
			if (GV.dialogMemory == null)
				GV.dialogMemory = new DialogMemory();
			GV.dialogMemory.setVisible(true);
			return;
		// The SPECIAL_OPEN prefix sends the file through the edit-before-open branch of
		// openSheetFile, and this filter uses FileExts instead of FileExtsAll.
		case MenuBase.iOPEN_EDIT: // 编辑后打开文件
			file = GM.dialogSelectFile("\"" + Consts.FileExts
					+ "\"");
			if (file != null) {
				GV.appFrame.openSheetFile(SheetCalculator.SPECIAL_OPEN
						+ file.getAbsolutePath());
			}
			return;
		case MenuBase.iOPEN_TABLE: // 打开表
			GV.appFrame.openSheetFile(SheetCalculator.OPEN_TABLE);
			return;
		case MenuBase.iREFRESH_FILES: // 刷新数据文件
			refreshDataFiles();
			return;
		case MenuBase.iNEW: // 新建
			GV.appFrame.openSheetFile(null);
			return;
		case MenuBase.iDATA_PATH: // 数据路径
			dialogDataPath();
			return;
		}
		// Commands left over need a current sheet and are silently ignored when there is none.
		if (currentSheet == null) {
			return;
		}
		// Save and save-as are called directly; any other id is passed to the sheet's own
		// executeCmd.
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

	/**
	 * 设置无编辑状态
	 */
	public void disableEdit() {
		// Only the toolbar's save control is changed; the menu is left as it is.
		currentToolBar.enableSave(false);
	}

	// 设置文件是否已打开，启用菜单
	public void setStatus(boolean en) {
		((MenuBase) GV.appMenu).setStatus(en);
		// Both the menu, cast to MenuBase, and the current toolbar follow the same flag.
		currentToolBar.setBarEnabled(en);
	}

	public void enableSave(boolean en) {
		((MenuBase) GV.appMenu).enableSave(en);
		currentToolBar.enableSave(en);
	}

	public AppMenu getMenuEtlSteps() {
		return new MenuEtlSteps("");
	}

	public ToolBarBase getToolBarEtlSteps() {
		return new ToolBarEtlSteps();
	}

	/**
	 * The step type comes from the lowercase name ending: txt and csv give a text step, with csv
	 * using a comma separator; xls and xlsx give an Excel step; btx and ctx give their own data
	 * steps. Any other ending throws, and a null file gives null.
	 */
	public static Step createFileStep(File file, boolean isSpecial,
			String[] existNames, Context ctx) throws Exception {
		if (file == null) {
			return null;
		}
		String fileName = file.getAbsolutePath();
		String lowerFileName = fileName.toLowerCase();
		Step step = null;
		if (lowerFileName.endsWith("txt")) {
			FromText ft = new FromText();
			String sName = file.getName();
			ft.setName(IdeUtil.getLegalName(sName));
			ft.setFileName(fileName);
			step = ft;
		} else if (lowerFileName.endsWith("csv")) {
			FromText dt = new FromText();
			String sName = file.getName();
			dt.setName(IdeUtil.getLegalName(sName));
			dt.setSeperator(',');
			dt.setFileName(fileName);
			step = dt;
		} else if (lowerFileName.endsWith("xls") || lowerFileName.endsWith("xlsx")) {
			FromExcel de = new FromExcel();
			de.setName(IdeUtil.getLegalName(file.getName()));
			// On a special open a failure to read sheet names is ignored and the sheet stays
			// unset; otherwise the error propagates, including when the file lists no sheets.
			if (isSpecial) {// 读取sheet名失败时忽略
				try {
					List<String> sheets = DataExcel.listSheetNames(file.getAbsolutePath(), "");
					de.setSheet(sheets.get(0));
				} catch (Exception e) {
				}
			} else {// 默认打开第一个sheet
				List<String> sheets = DataExcel.listSheetNames(file.getAbsolutePath(), "");
				de.setSheet(sheets.get(0));
			}
			de.setFileName(fileName);
			step = de;
		} else if (lowerFileName.endsWith("btx")) {
			DataBtx db = new DataBtx();
			db.setName(IdeUtil.getLegalName(file.getName()));
			db.setFileName(fileName);
			step = db;
		} else if (lowerFileName.endsWith("ctx")) {
			DataCtx dc = new DataCtx();
			dc.setName(IdeUtil.getLegalName(file.getName()));
			dc.setFileName(fileName);
			step = dc;
		} else {
			throw new Exception("Unsupported file:" + file);
		}

		// The step name is made unique against existNames before any data is computed.
		String name = step.getName();
		String newName = StringUtils.getNewName(name, existNames);
		step.setName(newName);
		// A special open returns the step without computing data, because the caller edits and
		// computes it.
		if (isSpecial) // 直接打开时返回，不calcdata
			return step;
		// Data is computed in a fresh EtlSteps, with ctx as parent context when one is given.
		EtlSteps es = new EtlSteps();
		if (ctx != null) {
			es.setParentContext(ctx);
		}
		step.calcData(es);
		return step;
	}

	/**
	 * Makes a name starting with "ETL" that differs from every open sheet title.
	 */
	public static String getNewName() {
		String pre = "ETL";
		String[] titles = IdeUtil.listSheetTitles(GV.appFrame);
		return StringUtils.getNewName(pre, titles);
	}

	/**
	 * Sets up shared state before any window exists: install directories, the config file name
	 * before loading, the options, the locale and the data source model. prepareEnv reads that
	 * model, so it must run after this. A config that fails to load falls back to a new default
	 * BrirotecConfig; any other failure is shown and ends the process.
	 */
	public static void mainInit() {
		resetInstallDirectories();
		try {
			String configFile = GM.getAbsolutePath("config/dftconfig.xml");
			ConfigFile.setFileName(configFile);// 设置配置文件名
			try {
				GV.config = ConfigUtilIde.loadConfig(true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			if (GV.config == null) {
				GV.config = new BrirotecConfig();
			}

			// 读取用户配置信息
			ConfigOptions.load();
			GMSpl.setOptionLocale();
			IdeUtil.disableCursor = true;
			GV.dsModel = new DataSourceListModel();
			// A console is created only when the IDE console option is on, so the console field
			// may stay null.
			if (ConfigOptions.bIdeConsole) {// 启用IDE控制台时才创建
				GV.console = new Console(new JTextArea());
			}
		} catch (Throwable e) {
			GM.showException(e);
			System.exit(0);
		}
	}

	/**
	 * 每次切换sheet的时候刷新组件的显示或隐藏
	 */
	protected void refreshToolBarWindow(JInternalFrame sheet) {
		GV.toolWin.refreshSheet(sheet);
	}

	public static void showFrame(DFT frame) {
		// The port comes from the configuration value dft_port; without one no server starts.
		String port = GMSpl.getConfigValue("dft_port");
		if (StringUtils.isValidString(port)) {
			Logger.info("dft_port=" + port);
			// The value stays -1001 only when parsing fails, and in that case no server starts;
			// any parsed number is passed to TcpServer.
			int iport = -1001;
			try {
				iport = Integer.parseInt(port);
			} catch (Exception e1) {
				Logger.debug("Invalid dft_port: " + port);
			}
			if (iport != -1001) {
				TcpServer ts = new TcpServer(iport, frame);
				ts.start();
			}
		} else {
			Logger.info("No dft_port.");
		}
		// The frame is sized to the screen and maximized before it is shown; auto-open runs only
		// once it is visible.
		frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.setVisible(true);
		frame.startAutoRecent();
	}

	/**
	 * Parses arguments, checks the Java version, then registers a session factory for each data
	 * source. It returns the file to open, or an empty string when none is given.
	 */
	public static String prepareEnv(String[] args) {
		String openFile = "";
		String arg = "";
		// Read the parameter
		String usage = "Usage: com.quatafen.ide.dft.DFT\n"
				+ "where possible options include:\n"
				+ "-help                            Print out these messages\n"
				+ "-?                               Print out these messages\n"
				+ "where btx/etl/ctx file option is to specify the default to be openned\n"
				+ "Example:\n"
				+ "java com.quatafen.ide.dft.DFT d:\\test.btx      Start DFT IDE with default file d:\\test.btx\n";
		if (args.length == 1) {
			arg = args[0].trim();
			// One argument containing a space is split on spaces unless its second character is a
			// colon. For example "a.etl -d" becomes "a.etl" and "-d", while "C:\My Files\a.etl"
			// stays whole.
			if (arg.trim().indexOf(" ") > 0 && arg.charAt(1) != ':') {
				// 根路径空格存在时，DOS把它作为多个参数，但根路径空格却是Linux的默认参数分隔符，需要重新处理参数
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				// The lowercase copy is used only to test options; the file path is kept in its
				// original case.
				arg = args[i].toLowerCase();
				if (arg.equalsIgnoreCase("com.quatafen.ide.dft.DFT")) {
					continue;
				}
				if (!arg.startsWith("-")) {
					// 第一个不是参数的文件为打开的文件路径
					if (!StringUtils.isValidString(openFile)) {
						// Only the first argument that is not an option is kept; the class name
						// itself is skipped.
						openFile = args[i];
					}
				} else if (arg.startsWith("-d")) {
					isDebug = true;
				} else if (arg.startsWith("-help") || arg.startsWith("-?")) {
					// Help prints the usage through the logger and ends the process.
					Logger.debug(usage);
					System.exit(0);
				}
			}
		}
		// Checking Java Version
		String sTmp = System.getProperty("java.version");
		String sPath = System.getProperty("java.home");
		MessageManager mm = IdeCommonMessage.get();
		// The version is compared as a string; below the threshold an error dialog is shown and
		// the process ends.
		if (sTmp.compareTo("1.4.1") < 0) {
			String t1 = mm.getMessage("prjx.jdkversion", "",
					sPath, sTmp);
			String t2 = mm.getMessage("public.prompt");
			JOptionPane.showMessageDialog(null, t1, t2, JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}

		// 更新Env中连接池
		int c = GV.dsModel.getSize();
		// Each data source's session factory is registered in Env under its name; a failure is
		// logged and the remaining sources are still tried.
		for (int i = 0; i < c; i++) {
			DBConfig db = GV.dsModel.getDataSource(i).getDBConfig();
			String dbName = db.getName();
			try {
				ISessionFactory isf = db.createSessionFactory();
				Env.setDBSessionFactory(dbName, isf);
			} catch (Throwable x) {
				Logger.info("Create database factory: " + dbName + " failed."
						+ x.getMessage());
				x.printStackTrace();
			}
		}
		return openFile;
	}

	/**
	 * Config setup and the splash run on the calling thread; the frame is built on the Swing event
	 * thread, and any failure there is printed, shown and ends the process.
	 */
	public static void main(final String[] args) {
		mainInit();

		String splashFile = SPL.getSplashFile();
		ImageIcon ii = IdeUtil.getLogoImage(true, defLogoName);
		final int[] versions = new int[] { 5, 6 };
		try {
			// Failures to load or save options around the splash are ignored, so they never stop
			// startup.
			ConfigOptions.load2(false, false);
		} catch (Throwable e1) {
		}
		final DialogSplash ds = SPL.check(splashFile, (ii == null ? null : ii.getImage()), false, DftMessage.get().getMessage("dft.title"), "", versions);
		try {
			ConfigOptions.save(false, true);
		} catch (Throwable e1) {
		}
		// The Thread is used only as a Runnable: invokeLater calls its run on the event thread and
		// the thread itself is never started.
		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run() {
				IdeUtil.initLNF();
				try {
					String openFile = prepareEnv(args);
					SPL.loadSystemConfig();

					DFT frame = new DFT(openFile);
					ds.dispose();
					showFrame(frame);
					// Trees are built only after the frame is shown, by which time rqInit has set
					// the drag listener that addTab needs.
					frame.refreshDataFiles();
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
