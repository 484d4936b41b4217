/*
 * Builds and runs the main window of the lexicon editor: a menu bar and tool bar swapped in
 * through switchMenu, a window list above the desk, and a desktop pane whose internal frames are
 * the lexicon sheets. Most shared state lives in static fields of GVQuery, such as the frame,
 * menu, tool bar, window list, active sheet and active data source. The constructor fills these
 * fields, so it must run before any sheet method. A lexicon is opened through openSheetFile, which
 * brings forward a sheet that is already open or builds a SheetLexicon and hands it to openSheet.
 * Closing goes through closeSheet, closeAll and quit, which saves the options and ends the
 * process; main checks the licence and loads the options before it shows the frame.
 */
package com.quatafen.nlq.ide;

import com.brirotec.report.config.BrirotecConfigReport;
import com.brirotec.report.model.engine.ExtCellSet;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.ide.common.AppFrame;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.nlq.ide.base.QueryKeyListener;
import com.quatafen.nlq.ide.base.ToolBarWindow;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.resources.IdeMessage;
import com.quatafen.nlq.resources.SearchMessage;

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

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Main frame of the lexicon editor: the menu and tool bar, the window list and the desk that holds
 * the lexicon sheets.
 */
public class NLQ extends AppFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Holds only the current tool bar; switchMenu empties it and adds the new one, and the
	 * GridLayout stretches that single bar across the top of the frame.
	 */
	private JPanel barPanel = new JPanel(new GridLayout());

	/**
	 * Shows the sheet of the file if it is open already.
	 */
	private boolean showOpenSheet(String sFileName) throws Exception {
		JInternalFrame dataSheet = getSheet(sFileName);
		if (dataSheet == null) {
			return false;
		}
		showSheet(dataSheet);
		GVQuery.toolWin.refresh();
		return true;
	}

	/**
	 * 打开词库文件。只有扩展名的".nlq"新建词库；已打开的文件只显示出来，返回null
	 */
	public JInternalFrame openSheetFile(String sFileName) {
		try {
			if (showOpenSheet(sFileName)) {
				return null;
			}
			// The extension test ignores case; a file with any other extension is ignored and null
			// is returned without a message.
			if (!sFileName.toLowerCase().endsWith("." + GCQuery.FILE_LEXICON)) {
				return null;
			}
			LexiconConfig lc;
			boolean isNew = false;
			// Only a name made of the dot and the extension alone means a new lexicon: it gets the
			// default configuration and a free name from getNewName, and because isNew is set it
			// is kept out of the recent files.
			if (sFileName.equals("." + GCQuery.FILE_LEXICON)) {
				lc = GMQuery.getDefaultLexiconConfig();
				sFileName = getNewName(GCQuery.NEW_LEXICON);
				isNew = true;
			} else {
				File f = new File(sFileName);
				// A missing file throws here; the catch below shows the message, and the method
				// returns null.
				if (!f.exists()) {
					throw new Exception(IdeMessage.get().getMessage("public.filenotexist", f.getName()));
				}
				lc = QueryUtils.readLexiconConfig(sFileName);
			}
			return openSheet(new SheetLexicon(sFileName, lc), !isNew);
		} catch (Throwable x) {
			GMQuery.showException(GVQuery.appFrame, x);
		}
		return null;
	}

	/**
	 * Opens a lexicon read from a stream; only sheets of type 0 go to the recent files.
	 */
	public JInternalFrame openSheetFile(InputStream is, String sFileName, byte initType) {
		try {
			if (showOpenSheet(sFileName)) {
				return null;
			}
			// The open check runs before the stream is read, so a name that is already open only
			// brings that sheet forward and the stream is left unread.
			SheetLexicon sheet = new SheetLexicon(sFileName, is);
			sheet.setType(initType);
			return openSheet(sheet, initType == ISheetQuery.TYPE_LOCAL);
		} catch (Throwable x) {
			GMQuery.showException(GVQuery.appFrame, x);
		}
		return null;
	}

	/**
	 * Puts the sheet on the desk, maximized unless a saved size is restored.
	 */
	public JInternalFrame openSheet(JInternalFrame sheet, boolean refreshRecentFile) throws Exception {
		Dimension d = desk.getSize();
		// When a saved size is restored, the sheet keeps it; otherwise it is first sized to the
		// whole desk and maximized once it has been added.
		boolean loadSize = GMQuery.loadWindowSize(sheet);
		if (!loadSize) {
			sheet.setBounds(0, 0, d.width, d.height);
		}
		sheet.show();
		desk.add(sheet);
		if (!loadSize) {
			sheet.setMaximum(true);
		}
		// A veto from setMaximum or setSelected leaves this method as the declared Exception; both
		// openSheetFile methods catch it and show it.
		sheet.setSelected(true);
		if (refreshRecentFile) {
			GVQuery.appMenu.refreshRecentFile(sheet.getTitle());
		}
		// The window list appears with a sheet only when the option to view it is on.
		if (!GVQuery.toolWin.isVisible() && ConfigOptions.bViewWinList.booleanValue()) {
			GVQuery.toolWin.setVisible(true);
		}
		GVQuery.toolWin.refresh();
		((ISheetQuery) sheet).resetSheetStyle();
		return sheet;
	}

	public NLQ() {
		// The frame is stored in GVQuery first. The data source model and report configuration are
		// created only when an earlier frame has not set them, while context is replaced every
		// time.
		GVQuery.appFrame = this;
		ImageIcon ii = GMQuery.getLogoImage(true);
		if (ii != null) {
			setIconImage(ii.getImage());
		}
		setTitle(getProductName());
		if (GVQuery.dsModel == null) {
			GVQuery.dsModel = new DataSourceListModel();
		}
		if (GVQuery.config == null) {
			GVQuery.config = new BrirotecConfigReport();
		}
		GVQuery.context = new Context();

		// The window list starts hidden above the desk; openSheet and refreshOptions show it
		// later.
		GVQuery.toolWin = new ToolBarWindow();
		GVQuery.toolWin.setVisible(false);
		switchMenu(new MenuBase(), new ToolBarBase());
		getContentPane().add(barPanel, BorderLayout.NORTH);

		desk = new JDesktopPane();
		desk.setDragMode(JDesktopPane.LIVE_DRAG_MODE);
		JPanel panelCenter = new JPanel(new BorderLayout());
		panelCenter.add(GVQuery.toolWin, BorderLayout.NORTH);
		panelCenter.add(desk, BorderLayout.CENTER);
		getContentPane().add(panelCenter, BorderLayout.CENTER);

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addComponentListener(new ResizeListener(this));
		addWindowListener(new Query_this_windowAdapter(this));
		// The key listener is registered with the toolkit, so it receives key events from every
		// window of the application, not only this frame.
		Toolkit.getDefaultToolkit().addAWTEventListener(new QueryKeyListener(), AWTEvent.KEY_EVENT_MASK);
		GVQuery.allFrames.add(this);
	}

	public void switchMenu(MenuFactory menu, JToolBar tool) {
		GVQuery.appMenu = menu;
		setJMenuBar(menu);
		// A tool bar that is not a ToolBarFactory fails this cast with ClassCastException;
		// changeMenuAndToolBar likewise needs a MenuFactory.
		GVQuery.appTool = (ToolBarFactory) tool;
		barPanel.removeAll();
		barPanel.add(tool);
		validate();
		repaint();
	}

	public void changeMenuAndToolBar(JMenuBar menu, JToolBar toolBar) {
		switchMenu((MenuFactory) menu, toolBar);
	}

	/**
	 * prefix + the smallest number from 1 that no open sheet is named with.
	 */
	public String getNewName(String prefix) {
		// Each time a title matches, index grows and the scan starts again over all frames, so
		// their order does not matter: with Lexicon1 and Lexicon2 open and the prefix Lexicon, the
		// result is Lexicon3.
		JInternalFrame[] frames = desk.getAllFrames();
		int index = 1;
		boolean found = true;
		while (found) {
			found = false;
			for (int i = 0; i < frames.length; i++) {
				if ((prefix + index).equals(frames[i].getTitle())) {
					found = true;
					index++;
					break;
				}
			}
		}
		return prefix + index;
	}

	public boolean closeSheet(Object sheet) {
		// Objects that are not query sheets are refused, which closeAll treats like a sheet that
		// declines to close.
		if (!(sheet instanceof ISheetQuery)) {
			return false;
		}
		ISheetQuery dataSheet = (ISheetQuery) sheet;
		// The title is read before close() and used afterwards to drop that sheet's live menu
		// entry; if close() returns false, nothing else changes.
		String sheetTitle = dataSheet.getSheetTitle();
		if (!dataSheet.close()) {
			return false;
		}
		GVQuery.appMenu.removeLiveMenu(sheetTitle);
		try {
			dataSheet.setSelected(false);
		} catch (PropertyVetoException e) {
		}
		desk.getDesktopManager().closeFrame(dataSheet);
		JInternalFrame[] frames = desk.getAllFrames();
		// When the last sheet closes, the base menu and tool bar come back, the active sheet is
		// cleared and the window list is hidden. Otherwise the selected sheet, or the first frame
		// if none is selected, is brought forward.
		if (frames.length == 0) {
			switchMenu(new MenuBase(), new ToolBarBase());
			GVQuery.activeSheet = null;
			GVQuery.toolWin.setVisible(false);
		} else {
			try {
				JInternalFrame as = getActiveSheet();
				showSheet(as == null ? frames[0] : as);
			} catch (Exception e) {
			}
		}
		resetTitle();
		GVQuery.toolWin.refresh();
		return true;
	}

	/**
	 * Stops at the first sheet that declines to close.
	 */
	public boolean closeAll() {
		// The frames are taken once at the start, so closing one does not disturb the loop; sheets
		// closed before a refusal stay closed.
		JInternalFrame[] frames = desk.getAllFrames();
		for (int i = 0; i < frames.length; i++) {
			if (!closeSheet(frames[i])) {
				return false;
			}
		}
		// The menu reset is queued on the event thread, so it runs after the current event
		// handling returns.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				switchMenu(new MenuBase(), new ToolBarBase());
				GVQuery.appMenu.removeAllLiveMenu();
			}
		});
		return true;
	}

	public boolean exit() {
		try {
			// A failed save of the options does not stop the exit; System.exit ends the process,
			// so the return is not reached.
			ConfigOptions.save(false);
		} catch (Throwable e) {
		}
		GVQuery.allFrames.remove(this);
		dispose();
		System.exit(0);
		return false;
	}

	public void quit() {
		if (closeAll()) {
			exit();
		}
	}

	public JInternalFrame getActiveSheet() {
		return desk.getSelectedFrame();
	}

	/**
	 * Ctrl+Tab shows the next sheet; with Ctrl held down it goes to the last one.
	 */
	public void showNextSheet(boolean isCtrlDown) {
		JInternalFrame[] frames = desk.getAllFrames();
		if (frames.length <= 1) {
			return;
		}
		JInternalFrame activeSheet = getActiveSheet();
		int size = frames.length;
		// index starts at the last frame, which is kept if the active sheet is not among the
		// frames. With three frames and the active one at 0, a plain switch shows frame 1 and Ctrl
		// shows frame 2; from frame 2 either way wraps to 0.
		int index = size - 1;
		for (int i = 0; i < size; i++) {
			if (frames[i] != activeSheet)
				continue;
			if (i == size - 1) {
				index = 0;
			} else {
				index = isCtrlDown ? size - 1 : i + 1;
			}
			break;
		}
		try {
			showSheet(frames[index]);
			GVQuery.toolWin.refreshSheet(frames[index]);
		} catch (Exception x) {
		}
	}

	public void switchWinList() {
		// The option is flipped and saved at once; a save error is only printed, and the new value
		// still applies.
		ConfigOptions.bViewWinList = Boolean.valueOf(!ConfigOptions.bViewWinList.booleanValue());
		try {
			ConfigOptions.save(false);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		refreshOptions();
	}

	/**
	 * Applies the options that take effect at once.
	 */
	public void refreshOptions() {
		// With no sheet open, the list stays hidden even when the option is on.
		boolean view = ConfigOptions.bViewWinList.booleanValue() && desk.getAllFrames().length > 0;
		GVQuery.toolWin.setVisible(view);
		if (view) {
			GVQuery.toolWin.refresh();
		}
	}

	public String getProductName() {
		return IdeMessage.get().getMessage("nlq.productname");
	}

	/**
	 * The product name followed by the title of the active sheet.
	 */
	public String resetTitle() {
		String title = getProductName();
		if (GVQuery.activeSheet != null) {
			// With a sheet titled Sheet1, the result is the product name, two spaces and [Sheet1].
			title += "  [" + GVQuery.activeSheet.getSheetTitle() + "]";
		}
		setTitle(title);
		return title;
	}

	public static final String RELEASE_DATE = "2025-10-30";

	public String getReleaseDate() {
		return RELEASE_DATE;
	}

	protected void refreshToolBarWindow(JInternalFrame selectedSheet) {
		GVQuery.toolWin.refreshSheet(selectedSheet);
	}

	/**
	 * The active connection is closed before the new one is opened.
	 */
	public void openConnection(String dsName) {
		openConnection(GVQuery.dsModel.getDataSource(dsName));
	}

	public void openConnection(DataSource ds) {
		try {
			// The old connection is closed before the new session is opened, and dsActive is
			// assigned only when no error occurs. A null data source only closes the active one
			// and sets dsActive to null.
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

	void this_windowActivated(WindowEvent e) {
		// Each activation makes this frame the shared one again and rebuilds the live menu
		// entries.
		GVQuery.appFrame = this;
		GVQuery.appMenu.resetLiveMenu();
	}

	/**
	 * If a sheet declines to close, the window stays open.
	 */
	void this_windowClosing(WindowEvent e) {
		if (!closeAll()) {
			// Switching to DO_NOTHING_ON_CLOSE keeps the window open; otherwise quit runs closeAll
			// again on the emptied desk and then exits.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			return;
		}
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		quit();
	}

	/**
	 * The licence must grant the natural language query, as for every search.
	 */
	public static void checkLicense() throws Exception {
		// When function point 7 is not granted, an RQException carries the localized message to
		// the caller.
		if (!ExtCellSet.getFunctionPoint(7)) {
			MessageManager mm = SearchMessage.get();
			throw new RQException(mm.getMessage("license.noNLQRights"));
		}
	}

	/**
	 * Starts the editor: the licence is checked first, then the options are loaded and the frame
	 * is shown; a file given as argument is opened.
	 */
	public static void main(String[] args) {
		try {
			// Without the licence, a message box shows the reason and the process ends with status
			// 0 before any window is built.
			checkLicense();
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(null, t.getMessage());
			System.exit(0);
			return;
		}
		try {
			// Failures while loading the options, the logo and defaultNlq attributes, the last
			// directory or the look and feel are only printed, so the editor still starts.
			ConfigOptions.load(false);
			ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
			if (sysConfig != null) {
				GVQuery.logo = sysConfig.getAttrValue("logo");
				GVQuery.defaultNlq = sysConfig.getAttrValue("defaultNlq");
			}
			GVQuery.lastDirectory = ConfigFile.getConfigFile().getAttrValue("fileDirectory");
			UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			NLQ frame = new NLQ();
			frame.setSize(Toolkit.getDefaultToolkit().getScreenSize());
			frame.setExtendedState(MAXIMIZED_BOTH);
			frame.setVisible(true);
			for (int i = 0; i < args.length; i++) {
				// Arguments starting with a dash are skipped, and the rest are trimmed and opened
				// in order; GVQuery.autoOpenFileName is opened after them.
				if (StringUtils.isValidString(args[i]) && !args[i].startsWith("-")) {
					frame.openSheetFile(args[i].trim());
				}
			}
			if (StringUtils.isValidString(GVQuery.autoOpenFileName)) {
				frame.openSheetFile(GVQuery.autoOpenFileName);
			}
		} catch (Throwable t) {
			// A failure while building or showing the frame is reported and ends the process.
			GMQuery.showException(GVQuery.appFrame, t);
			System.exit(0);
		}
	}
}
