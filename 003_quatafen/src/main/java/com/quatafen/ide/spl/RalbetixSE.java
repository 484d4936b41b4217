/*
 * Main frame of the SPL editor edition: it opens cell set files into sheets, supplies the
 * edition's menus, property toolbar, file tree and sheet class, and runs license and update checks
 * at startup. main calls mainInit, then check, which shows a splash window, validates the serial
 * number, contacts the website and may check for updates or exit, before the frame is built on the
 * Swing event thread. openSheetFile reuses an open sheet, otherwise reads the file through
 * readCellSet and readPgmCellSet, which asks for a password when the file is encrypted. The static
 * textWindowShown flag is shared by the window listeners and toggled by ControlThread_2.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.cellset.ICellSet;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.FileObject;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.GVSE;
import com.quatafen.ide.common.ToolBarPropertyBase;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.base.FileTreeSE;
import com.quatafen.ide.spl.base.JPanelFileFilter;
import com.quatafen.ide.spl.base.JSplitPaneFile;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogInputPassword;
import com.quatafen.ide.spl.dialog.DialogNoticeExpiration;
import com.quatafen.ide.spl.dialog.DialogSerialNo;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.ide.spl.dialog.DialogSplashSE;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.ide.spl.update.UpdateManager;
import com.quatafen.util.CellSetUtil;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 集算器程式设计器
 *
 */
public class RalbetixSE extends SPL{
	private static final long serialVersionUID = 1L;
	protected JPanelFileFilter jPFileFilter = null;
	/**
	 * Created on the first qualifying move and reused for every later move.
	 */
	private ControlThread_2 controlThread = null;
	/**
	 * Static, so shared by all frames; each run of the control task flips it, alternating between
	 * resetting the text window and refreshing the tool window.
	 */
	private static boolean textWindowShown = false;
	
	/**
	 * Number of days before expiration within which noticeNearExpiration shows its reminder.
	 */
	private static final long NOTICE_DAYS = 30;//提醒授权
	
	public static final String RELEASE_DATE = "2024-06-02";

	public RalbetixSE(String openFile) {
		super(openFile);
		initFunc();
	}

	/**
	 * 打开或显示文件
	 * @param filePath 文件名
	 * @param psw 密码
	 * @return 表页对象
	 * @throws Exception
	 */
	public synchronized JInternalFrame openSheetFile(String filePath, String psw) throws Exception{
		// A sheet already open for this path is brought to the front and the tool window
		// refreshed; null is returned either way, so callers get a sheet only when a new one is
		// opened.
		JInternalFrame o = getSheet(filePath);
		if (o != null) {
			if (!showSheet(o)) {
				return null;
			}
			GV.toolWin.refresh();
			return null;
		}
		// A pending edit in the current sheet must be committed first; if that fails, nothing
		// opens.
		if (GV.appSheet != null) {
			if (!GV.appSheet.submitEditor()) {
				return null;
			}
		}
		
		ICellSet cs = null;
		// A path that isValidString rejects creates a new sheet with no file: null gives prefix
		// "p", any other rejected string prefix "s", GMSpl.getNewName builds the name, and cs
		// stays null.
		if (!StringUtils.isValidString(filePath)) {
			String pre;
			if(filePath==null){
				pre="p";
			}else{
				pre="s";
			}
			filePath = GMSpl.getNewName(pre);
		} else {
			filePath = filePath.trim();
			cs  =  readCellSet(filePath, psw);
			// Null here means the file is not an SPL file or the password dialog was cancelled, so
			// no sheet opens.
			if(cs == null){
				return null;
			}
		}
		JInternalFrame sheet = openSheet(filePath,cs);
		return sheet;
	}
	
	/**
	 * 打开表页
	 * @param is 文件输入流
	 * @param fileName 文件名
	 * @return 打开的表页对象
	 * @throws Exception
	 */
	public PgmCellSet readPgmCellSet(InputStream is,String fileName) throws Exception{
		return readPgmCellSet(is,fileName,null);
	}
	
	/**
	 * 讲表页从文件中读出来
	 * @param filePath 文件路径
	 * @param psw 密码
	 * @return 返回读出来的表页
	 * @throws Exception
	 */
	public PgmCellSet readCellSet(String filePath, String psw) throws Exception{
		// The lower-cased copy is used only for the extension checks; the trimmed path keeps its
		// case for reading.
		filePath = filePath.trim();
		PgmCellSet cs = null;
		String path = filePath.toLowerCase();
		// Files that AppUtil.isSPLFile rejects yield null rather than an error.
		if(!AppUtil.isSPLFile(path)){
			return cs;
		}
		BufferedInputStream bis = null;
		try {
			FileObject fo = new FileObject(filePath,"s");
			bis = new BufferedInputStream(fo.getInputStream());
			// A path ending in .spl is parsed by GMSpl.readSPL from the path; any other SPL file
			// is decoded from the buffered stream with password handling.
			if(path.endsWith(".spl")){
				cs = GMSpl.readSPL(filePath);
			}else{
				cs = readPgmCellSet(bis,filePath, psw);
			}
		} finally {
			if (bis != null) {
				bis.close();
			}
		}
		return cs;
	}
	
	/**
	 * 读取报表模板文件，如果加密，则弹出对话框，让用户输入密码
	 * @param is 要打开的模板文件的输入流
	 * @return 读取的报表模板文件
	 * @throws Exception
	 */
	public PgmCellSet readPgmCellSet(InputStream is, String fileName,
			String psw) throws Exception {
		// A password dialog opens only for an encrypted file when no password was passed in; a
		// supplied password goes straight to CellSetUtil.
		if (CellSetUtil.isEncrypted(fileName) && psw == null) {
			DialogInputPassword dip = new DialogInputPassword(true);
			dip.setPassword(null);
			dip.setVisible(true);
			// Cancelling returns null, which openSheetFile treats as not opening the file.
			if (dip.getOption() != JOptionPane.OK_OPTION) {
				return null;
			}
			psw = dip.getPassword();
		}
		PgmCellSet cellSet = CellSetUtil.readPgmCellSet(is, psw);
		// A null fileName leaves the cell set's name as read.
		if (cellSet != null && fileName != null) {
			cellSet.setName(fileName);
		}
		return cellSet;
	}

	protected void initFunc() {
		// Moving the frame while the function window is displayed queues the shared
		// ControlThread_2 on the event thread; resizing always resets the text window with the
		// current textWindowShown value.
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				if(!GVSE.getFuncWindow().isDisplay()){
					return;
				}
				if (controlThread == null) {
					controlThread = new ControlThread_2();
				}
				// ControlThread_2.run itself queues another runnable, so the toggle happens in a
				// later event after the move, not during it.
				SwingUtilities.invokeLater(controlThread);
			}

			public void componentResized(ComponentEvent e){
				GVSplSE.getSplProperty().resetTextWindow(textWindowShown, true);
			}
		});
	}

	class ControlThread extends Thread {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(textWindowShown){
						GVSplSE.getSplProperty().resetTextWindow(textWindowShown, true);
						textWindowShown = false;
					}else{
						GV.toolWin.refresh();
						textWindowShown = true;
					}
				}
			});
		}
	}
	

	/**
	 * Used as a Runnable on the event thread rather than started as a thread; each run resets the
	 * text window and clears textWindowShown when it is true, otherwise refreshes the tool window
	 * and sets it.
	 */
	class ControlThread_2 extends Thread {
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if(textWindowShown){
						GVSplSE.getSplProperty().resetTextWindow(textWindowShown, true);
						textWindowShown = false;
					}else{
						GV.toolWin.refresh();
						textWindowShown = true;
					}
				}
			});
		}
	}
	
	/**
	 * Exit stops if the superclass refuses; otherwise the file tree divider position is stored in
	 * ConfigOptions.iFileLocation, which initFileTree restores.
	 */
	protected boolean exitCustom(){
		boolean canExit = super.exitCustom();
		if(!canExit){
			return false;
		}
		
		//处理文件浏览窗
		if (GVSplSE.jSPFileTree != null) {
			ConfigOptions.iFileLocation = GVSplSE.jSPFileTree.getRealDividerLocation(); 
		}
		return true;
	}

	protected void initFileTree() {
		JSplitPaneFile jSPFileTree = new JSplitPaneFile();
		jPFileTree.add(jSPFileTree,BorderLayout.CENTER);
		GVSplSE.jSPFileTree = jSPFileTree;
		// A null or negative saved location leaves the split pane's default divider position.
		if (ConfigOptions.iFileLocation != null 
				&& ConfigOptions.iFileLocation.intValue() >= 0) {
			GVSplSE.jSPFileTree.setDividerLocation(ConfigOptions.iFileLocation.intValue());
		}
	}
	
	protected SheetSpl newSheetSpl(String filePath,PgmCellSet cs,StepInfo stepInfo) throws Exception{
		return new SheetSplSE(filePath,cs,stepInfo);
	}

	protected AppMenu newMenuBase() {
		return GVSplSE.newBaseMenu();
	}

	protected AppMenu newMenuSpl() {
		return GVSplSE.newSplMenu();
	}

	protected ToolBarPropertyBase newToolBarProperty() {
		return GVSplSE.newSplProperty();
	}
	
	protected void newResourceTree() {
		// One FileTreeSE is shared through GV.fileTree; later frames reuse it instead of creating
		// another.
		if (GV.fileTree == null) {
			fileTree = new FileTreeSE();
			GV.fileTree = fileTree;
		} else {
			fileTree = GV.fileTree;
		}
	}
	

	/**
	 * 程序入口
	 * @param args String[] 
	 */
	public static void main(final String[] args) {
		// License and update checks run on the calling thread before any frame exists, and check
		// may end the process; the frame is then created on the event thread, and any Throwable
		// there is printed, shown if possible, and ends the process.
		mainInit();
		
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		
		//检查授权
		check(splashFile, ii == null ? null: ii.getImage(), true, IdeSplMessage.get().getMessage("spl.productname"),"ralbetix", 5);
		
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				SPL.initLNF();
				SPL.loadExtLibs();

				String openFile = null;
				try {
					openFile = SPL.prepareEnv(args);
					RalbetixSE frame = new RalbetixSE(openFile);
					SPL.showFrame(frame);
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
	
	/**
	 * The splash contacts the website unless the editor is commercial, and forces the contact only
	 * when it is neither commercial nor getSale.
	 */
	public static DialogSplashSE showSplashSE(String splashFile, String defaultImageName){
		DialogSplashSE splashWindow = new DialogSplashSE(splashFile) {
			private static final long serialVersionUID = 1L;
			protected String getDefaultImageName() {
				return defaultImageName;
			}
			
			public boolean needConnectWebsite(){
				return !SplEditorSE.isCommercial();
			}
			
			public boolean forceConnectWebsite(){
				return !SplEditorSE.isCommercial() && !SplEditorSE.getSale();
			}
		};
		splashWindow.setVisible(true);
		splashWindow.revalidate();
		splashWindow.repaint();
		return splashWindow;
	}
	
	public static DialogSplash check(String splashFile, Image logoImage, boolean exitWhenUncheck,
			String productName, String defaultImageName, int productId) {
		return check(splashFile, logoImage, exitWhenUncheck, productName, defaultImageName, new int[]{productId});
	}

	public static DialogSplash check(String splashFile, Image logoImage, boolean exitWhenUncheck,
			String productName, String defaultImageName, int[] productIds) {
		DialogSplashSE splashWindow = showSplashSE(splashFile, defaultImageName);
		
		// The splash is stored in the inherited static splashWindow field before the serial number
		// is checked.
		RalbetixSE.splashWindow = splashWindow;
		
		// May end the process when the serial number is rejected and not confirmed.
		checkSN(logoImage, exitWhenUncheck, productIds);
		
		String serviceProductId = GMSplSE.getServiceProductId();
		
		splashWindow.connectWebsite(serviceProductId, productName);
		
		//检查更新
		boolean isNewVersion = false;
		// Only non-commercial editions check for updates. Outcomes: commercial continues;
		// non-commercial with a new version continues; non-commercial without one exits when
		// getSale is false and continues when it is true.
		if (!SplEditorSE.isCommercial()) {
			isNewVersion = checkUpdate(productName);
		}
		
		// 没有更新，退出程序。
		if (!SplEditorSE.isCommercial() && !isNewVersion) {
			// 非商用版，非更新时，强制退出
			if(!SplEditorSE.isCommercial() && !SplEditorSE.getSale()){
				System.exit(0);
			}
		}
		
		//显示快要失效属性
		dialogNoticeNearExpiration(logoImage);
		return splashWindow;
	}
	
	/**
	 * 命令行模式检查授权和更新
	 * @param config BrirotecConfig
	 * @param productId 产品ID
	 * @param productName 产品名称
	 * @throws Exception
	 */
	public static void checkNoUI(BrirotecConfig config, int productId, String productName) throws Exception{
		checkNoUI(config, new int[]{productId}, productName);
	}
	
	/**
	 * 命令行模式检查授权和更新
	 * @param config BrirotecConfig
	 * @param productIds 产品ID
	 * @param productName 产品名称
	 * @throws Exception
	 */
	public static void checkNoUI(BrirotecConfig config, int[] productIds, String productName) throws Exception{
		// A null config throws at once, before the serial number is set.
		if(config == null){
			throw new RQException("The BrirotecConfig can't be null.");
		}
		
		String serialNo = config.getRalbetixSerialNo();
		SplEditorSE.setSerialNo(productIds, serialNo);
		//非商用版，非更新时，强制退出
		if(!SplEditorSE.isCommercial()){
			boolean forceCheck = !SplEditorSE.isCommercial() && !SplEditorSE.getSale();
			String serviceProductId = GMSplSE.getServiceProductId();
			//连接官网
			boolean connectSuccess = GMSplSE.count(serviceProductId);
			if (!connectSuccess && forceCheck) {
				throw new RQException(IdeCommonMessage.get().getMessage("dialogsplash.nointernet", productName));
			}
			//检查更新
			boolean isNewVersion = false;
			try{
				isNewVersion = UpdateManager.checkUpdateNoUI(serviceProductId);
			}catch(Exception e){
				String message = e.getMessage();
				if(forceCheck){
					throw new RQException(message, e);
				}else{
					System.out.println(message);
				}
			}
			// Without a new version, forceCheck throws; otherwise a message is printed and the
			// method returns normally.
			if (!isNewVersion) {
				if(forceCheck){
					throw new RQException(IdeCommonMessage.get().getMessage("updatemanager.neednewversion"));
				}else{
					System.out.println(IdeCommonMessage.get().getMessage("updatemanager.hasnewversion"));
				}
		    }
		}
	}
	
	public static void checkSN(Image logoImage, boolean exitWhenUncheck, int productId) {
		checkSN(logoImage, exitWhenUncheck, new int[]{productId});
	}
	
	public static void checkSN(Image logoImage, boolean exitWhenUncheck, int[] productIds) {
		// check SN
		try {
			// setSerialNo throwing marks the serial as rejected, and its message is shown in the
			// serial dialog.
			String serialNo = GV.config.getRalbetixSerialNo();
			SplEditorSE.setSerialNo(productIds, serialNo);
		} catch (Exception e) {
			DialogSerialNo dsn = new DialogSerialNo(GV.appFrame, GV.config.getRalbetixSerialNo(), e.getMessage(), logoImage) {
				private static final long serialVersionUID = 1L;
				public void updateSerialNo(String serialNo) throws Exception {
					GMSplSE.updateSerialNo(serialNo);
				}
				public String getDownloadUrl() {
					return GMSplSE.getDownloadUrl();
				}
			};
			// When exitWhenUncheck is false the dialog offers a skip button.
			if(!exitWhenUncheck){
				dsn.setSkipButton();
			}
			dsn.setVisible(true);
			// OK saves the configuration and logs any write error; option -1 always exits; any
			// other option exits only when exitWhenUncheck is true, otherwise startup continues.
			if (dsn.getOption() == JOptionPane.OK_OPTION) {
				try {
					ConfigUtilIde.writeConfig(false);
				} catch (Exception e1) {
					Logger.error(e1);
				}
			} else if(dsn.getOption() == -1){
				System.exit(0);
			} else if (exitWhenUncheck) {
				System.exit(0);
			}
		}
	}
	
	/**
	 * 提示用户更新
	 * @param productName SPL/IDE版本软件
	 * @return true:可以更新
	 */
	public static boolean checkUpdate(String productName) {
		// Errors are shown in a dialog and reported as false, so a failed check counts as no new
		// version; in check this exits a non-commercial edition whose getSale is false.
		boolean isNewVersion = false;
		try {
			String serviceProductId = GMSplSE.getServiceProductId();
			isNewVersion = UpdateManager.checkUpdate(true, serviceProductId, productName);
		} catch (Exception e) {
			GM.showException(e, true, GM.getLogoImage(true), IdeSplMessage.get().getMessage("spl.updateerrorpre"));
		}
		return isNewVersion;
	}
	
	public static void dialogNoticeNearExpiration(Image logoImage){
		// Runs only while bNoticeExpiration is true; a null result leaves the option unchanged,
		// and when the user turns the reminder off the option is saved, ignoring any save error.
		if (ConfigOptions.bNoticeExpiration) {
			Boolean notice = noticeNearExpiration(logoImage);
			if (notice != null && notice instanceof Boolean) {
				ConfigOptions.bNoticeExpiration = notice;
				if (ConfigOptions.bNoticeExpiration != null
						&& !ConfigOptions.bNoticeExpiration) {
					// 保存不显示到期的属性提醒
					try {
						ConfigOptions.save(false, true);
					} catch (Throwable ex) {}
				}
			}
		}
	}
	
	public static Boolean noticeNearExpiration(Image logoImage) {
		// Returns null, meaning no change, for a commercial edition with getSale true, a
		// nonpositive expiration, an expiration already passed, and when NOTICE_DAYS or more days
		// remain.
		if (SplEditorSE.isCommercial() && SplEditorSE.getSale()) {
			return null;
		}
		long expTime = SplEditorSE.getExpiration();
		if (expTime <= 0) {
			return null;
		}
		long now = System.currentTimeMillis();
		long diff = expTime - now;
		if (diff < 0) {
			return null;
		}
		// 一天的毫秒数
		long diffDay = diff / 86400000L;
		if (0 <= diffDay && diffDay < NOTICE_DAYS) {
			String message = IdeCommonMessage.get().getMessage("esprocse.noticenearexp", String.valueOf(diffDay + 1));
			if (message != null) {
				DialogNoticeExpiration dne = new DialogNoticeExpiration(
						GV.appFrame, message, logoImage);
				dne.setVisible(true);
				// The result is the dialog's noticeExpiration choice, which
				// dialogNoticeNearExpiration stores in ConfigOptions.
				return new Boolean(dne.noticeExpiration());
			}

		}
		return null;
	}
	
	public static void loadSystemConfig() {
	}
	
	protected void windowActivated(WindowEvent e) {
	   	super.windowActivated(e);
	}
	
	//替换界面标题
	public String getProductName(){
		return IdeSplMessage.get().getMessage("spl.productname");
	}
	
	public String getReleaseDate(){
		return RELEASE_DATE;
	}
}
