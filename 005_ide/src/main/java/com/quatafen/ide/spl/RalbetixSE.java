/*
 * Main IDE frame for SPL programs, adding startup licensing checks and file loading to the SPL
 * base frame. On startup, main calls check, which shows the splash unless another instance answers
 * on the port. It then validates the serial number and expiration, connects the splash to the
 * website, and may require an update before the frame is shown on the event thread. Opening a file
 * runs openSheetFile → readCellSet → readPgmCellSet, which asks for a password when needed, then
 * openSheet. The text-window flag and the fetched system time are static, so all frames in the
 * process share them.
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
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.TcpServer;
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

public class RalbetixSE extends SPL {
	private static final long serialVersionUID = 1L;

	/**
	 * 文件过滤面板
	 */
	protected JPanelFileFilter jPFileFilter = null;

	/**
	 * 控制类
	 */
	private ControlThread_2 controlThread = null;

	/**
	 * 文字窗口是否已显示
	 */
	private static boolean textWindowShown = false;
	/**
	 * 联网获取的系统时间
	 */
	private static Long systemTime = null;

	/**
	 * 构造函数
	 * 
	 * @param openFile
	 *            准备打开的文件
	 */
	public RalbetixSE(String openFile) {
		super(openFile);
		// Runs after the SPL constructor, so the component listener is added to a fully built
		// frame.
		initFunc();
	}

	/**
	 * 打开文件到参数窗口
	 * 
	 * @param filePath
	 *            文件路径
	 * @param psw
	 *            密码
	 * @return 打开的参数窗口
	 * @throws Exception
	 *             出错时抛出错误
	 */
	public synchronized JInternalFrame openSheetFile(String filePath, String psw)
			throws Exception {
		// An already open file is only brought forward; both branches return null, so a non-null
		// result always means a newly created sheet.
		JInternalFrame o = getSheet(filePath);
		if (o != null) {
			// 文件已打开
			if (!showSheet(o)) {
				return null;
			}
			GV.toolWin.refresh();
			return null;
		}
		// Aborts when the active sheet cannot commit its in-progress cell edit, so switching
		// sheets does not drop that edit.
		if (GV.appSheet != null && !GV.appSheet.submitEditor()) {
			return null;
		}
		// 创建Cellset文件对象 CellSet
		ICellSet cs = null;
		if (!StringUtils.isValidString(filePath)) {
			// A null path gives a new name with prefix "p", and a non-null but invalid path gives
			// prefix "s"; in both cases cs stays null, so openSheet receives no cell set.
			String pre = (filePath == null) ? "p" : "s";
			filePath = GMSpl.getNewName(pre);
		} else {
			filePath = filePath.trim();
			// 打开程序网文件
			cs = readCellSet(filePath, psw);
			// Null means the file is not an SPL type or the password prompt was cancelled, so no
			// sheet is opened.
			if (cs == null)
				return null;
		}
		JInternalFrame sheet = openSheet(filePath, cs);
		return sheet;
	}

	/**
	 * 从流读取程序集
	 * 
	 * @param is
	 *            流
	 * @param fileName
	 *            文件名
	 * @return 程序集
	 * @throws Exception
	 *             出错时抛出错误
	 */
	public PgmCellSet readPgmCellSet(InputStream is, String fileName) throws Exception {
		return readPgmCellSet(is, fileName, null);
	}

	/**
	 * 从文件路径读取程序集
	 * 
	 * @param filePath
	 *            文件路径
	 * @param psw
	 *            密码
	 * @return 程序集
	 * @throws Exception
	 *             出错时抛出错误
	 */
	public PgmCellSet readCellSet(String filePath, String psw) throws Exception {
		filePath = filePath.trim();
		PgmCellSet cs = null;
		// The lowercased copy is used only for the extension tests; the trimmed original path is
		// used to open the file.
		String path = filePath.toLowerCase();
		if (AppUtil.isSPLFile(path)) {
			BufferedInputStream bis = null;
			try {
				FileObject fo = new FileObject(filePath, "s");
				bis = new BufferedInputStream(fo.getInputStream());
				// Files ending in ".spl" are read by path through GMSpl.readSPL; other SPL file
				// types are parsed from the buffered stream with the password.
				if (path.endsWith(".spl")) {
					cs = GMSpl.readSPL(filePath);
				} else {
					cs = readPgmCellSet(bis, filePath, psw);
				}
			} finally {
				// The finally block closes the stream even when parsing throws.
				if (bis != null)
					bis.close();
			}
		}
		return cs;
	}

	/**
	 * 从流读取程序集
	 * 
	 * @param is
	 *            流
	 * @param fileName
	 *            文件名
	 * @return 程序集
	 * @throws Exception
	 *             出错时抛出错误
	 */
	public PgmCellSet readPgmCellSet(InputStream is, String fileName, String psw) throws Exception {
		// The dialog appears only for an encrypted file when no password was passed; any non-null
		// psw skips the prompt.
		if(CellSetUtil.isEncrypted(fileName) && psw == null){
			DialogInputPassword dip = new DialogInputPassword(true);
			dip.setPassword(null);
			dip.setVisible(true);
			// Cancel or close returns null, which readCellSet and openSheetFile pass on as
			// "nothing opened".
			if(dip.getOption() != JOptionPane.OK_OPTION){
				return null;
			}
			psw = dip.getPassword();
		}
		PgmCellSet cellSet = CellSetUtil.readPgmCellSet(is, psw);
		// Gives the cell set the name it was read under, when both exist.
		if (cellSet != null && fileName != null) {
			cellSet.setName(fileName);
		}
		return cellSet;
	}

	/**
	 * 初始化功能说明条
	 */
	protected void initFunc() {
		// 说明条
		this.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				// Moves are ignored while the function window is hidden.
				if (!GVSE.getFuncWindow().isDisplay()) {
					return;
				}
				// One ControlThread_2 is created lazily per frame and reused. invokeLater calls
				// its run() on the event thread without starting it as a thread, and run() then
				// queues the actual toggle.
				if (getControlThread(RalbetixSE.this) == null) {
					setControlThread(RalbetixSE.this, new ControlThread_2());
				}
				SwingUtilities.invokeLater(getControlThread(RalbetixSE.this));
			}

			public void componentResized(ComponentEvent e) {
				// On resize, the text window is reset using the current shared shown flag.
				GVSplSE.getSplProperty().resetTextWindow(isTextWindowShown(),
						true);
			}
		});
	}

	/**
	 * 退出程序
	 * 
	 * @return 是否可以退出
	 */
	protected boolean exitCustom() {
		// The divider position is saved only when the base class allows the exit, so a cancelled
		// exit leaves ConfigOptions untouched.
		boolean canExit = super.exitCustom();
		if (!canExit) {
			return false;
		}
		if (GVSplSE.jSPFileTree != null)
			ConfigOptions.iFileLocation = new Integer(GVSplSE.jSPFileTree
					.getRealDividerLocation());
		return true;
	}

	/**
	 * 创建文件树面板
	 */
	protected void initFileTree() {
		JSplitPaneFile jSPFileTree = new JSplitPaneFile();
		jPFileTree.add(jSPFileTree, BorderLayout.CENTER);
		GVSplSE.jSPFileTree = jSPFileTree;
		// A negative or missing saved location leaves the split pane at its default divider.
		if (ConfigOptions.iFileLocation != null
				&& ConfigOptions.iFileLocation.intValue() >= 0)
			GVSplSE.jSPFileTree.setDividerLocation(ConfigOptions.iFileLocation
					.intValue());
	}

	/**
	 * 生成Spl参数窗口
	 * 
	 * @param filePath
	 *            文件路径
	 * @param cs
	 *            程序集
	 * @param stepInfo
	 *            单步信息
	 * @return SheetSpl 参数窗口
	 * @throws Exception
	 *             出错时抛出错误
	 */
	protected SheetSpl newSheetSpl(String filePath, PgmCellSet cs, StepInfo stepInfo)
			throws Exception {
		return new SheetSplSE(filePath, cs, stepInfo);
	}

	/**
	 * 创建Base类型菜单
	 * 
	 * @return Base类型菜单
	 */
	protected AppMenu newMenuBase() {
		return GVSplSE.newBaseMenu();
	}

	/**
	 * 创建Spl类型菜单
	 * 
	 * @return Spl类型菜单
	 */
	protected AppMenu newMenuSpl() {
		return GVSplSE.newSplMenu();
	}

	/**
	 * 创建属性条
	 * 
	 * @return 属性条
	 */
	protected ToolBarPropertyBase newToolBarProperty() {
		return GVSplSE.newSplProperty();
	}

	/**
	 * 新建资源树
	 */
	protected void newResourceTree() {
		// The first frame creates the FileTreeSE and publishes it in GV.fileTree; any later frame
		// reuses that same tree.
		if (GV.fileTree == null) {
			fileTree = new FileTreeSE();
			GV.fileTree = fileTree;
		} else {
			fileTree = GV.fileTree;
		}
	}

	/**
	 * 主函数
	 * 
	 * @param args
	 *            参数
	 */
	public static void main(final String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		// Runs the splash, serial, update and expiration checks synchronously before any frame
		// work is queued; product id 5 and the port key identify this edition.
		check(splashFile, ii == null ? null : ii.getImage(), true,
				IdeSplMessage.get().getMessage("spl.productname"), "ralbetix", 5, "ralbetix_port");
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				SPL.initLNF();
				SPL.loadExtLibs();
				try {
					String openFile = SPL.prepareEnv(args);
					RalbetixSE frame = new RalbetixSE(openFile);
					SPL.showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(t);
					} catch (Exception e) {
					}
					// Any startup failure is printed, shown if possible, and then ends the process
					// with status 0.
					System.exit(0);
				}
			}
		});
	}

	/**
	 * 文字按钮点击控制线程
	 */
	class ControlThread extends Thread {
		/**
		 * 线程运行
		 */
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Toggles the shared flag: when shown, it resets the text window and marks it
					// hidden; otherwise it refreshes the tool window and marks it shown.
					if (isTextWindowShown()) {
						GVSplSE.getSplProperty().resetTextWindow(isTextWindowShown(),
								true);
						setTextWindowShown(false);
					} else {
						GV.toolWin.refresh();
						setTextWindowShown(true);
					}
				}
			});
		}
	}

	/**
	 * 文字按钮点击控制线程
	 */
	class ControlThread_2 extends Thread {
		/**
		 * Captures the enclosing frame when the thread is constructed.
		 */
		final RalbetixSE owner;
		 
		ControlThread_2() {
			super();
			owner = RalbetixSE.this;
		}

		/**
		 * 线程运行
		 */
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Same toggle as ControlThread; this is the variant that initFunc stores and
					// reuses.
					if (isTextWindowShown()) {
						GVSplSE.getSplProperty().resetTextWindow(isTextWindowShown(),
								true);
						setTextWindowShown(false);
					} else {
						GV.toolWin.refresh();
						setTextWindowShown(true);
					}
				}
			});
		}
	}

	/**
	 * 产品发布日期
	 */
	public static final String RELEASE_DATE = "2024-07-31";

	/**
	 * 产品发布日期
	 * 
	 * @return 日期
	 */
	public String getReleaseDate() {
		return RELEASE_DATE;
	}

	/**
	 * 产品名称
	 * 
	 * @return 产品名称
	 */
	public String getProductName() {
		return IdeSplMessage.get().getMessage("spl.productname");
	}
 
	public static DialogSplashSE showSplashSE(String splashFile,
			final String defaultImageName, final String portKey) {
		// A port of -1 skips the instance check; if another instance already answers on the port,
		// no splash is shown and null is returned.
		final int port = getPort(portKey);
		if (port > -1 && TcpServer.checkExistInstance(port))
			return null;
		DialogSplashSE splashWindow = new DialogSplashSE(splashFile) {
			private static final long serialVersionUID = 1L;

			protected String getDefaultImageName() {
				return defaultImageName;
			}

			// Non-commercial builds contact the website; forceConnectWebsite further requires the
			// build to be neither commercial nor on sale.
			public boolean needConnectWebsite() {
				return !SplEditorSE.isCommercial();
			}
			
			public boolean forceConnectWebsite() {
				return !SplEditorSE.isCommercial() && !SplEditorSE.getSale();
			}

		};
		// 显示欢迎窗口
		splashWindow.setVisible(true);
		// Revalidate and repaint make the splash paint right away, since startup continues on this
		// thread.
		splashWindow.revalidate();
		splashWindow.repaint();
		return splashWindow;
	}
	/**
	 * 检测更新包和序列号
	 * @param splashFile 启动图片路径
	 * @param exitWhenUncheck 如果不能检测则退出系统
	 * @param productName 产品名称
	 * @param defaultImageName 启动图片名称
	 * @param productId 产品ID
	 * @return 成功返回引导条对象
	 */
	public static DialogSplash check(String splashFile, Image logoImage,
			boolean exitWhenUncheck, String productName,
			String defaultImageName, int productId) {
		return check(splashFile, logoImage, exitWhenUncheck, productName,
				defaultImageName, productId, null);
	}

	public static DialogSplash check(String splashFile, Image logoImage,
			boolean exitWhenUncheck, String productName,
			String defaultImageName, int productId, String portKey) {
		// Single-id overloads wrap the id in a one-element array and delegate.
		int[] productIds = new int[]{productId};
		return check(splashFile, logoImage,
				exitWhenUncheck, productName,
				defaultImageName, productIds, portKey);
	}
	/**
	 * 检测更新包和序列号
	 * @param splashFile 启动图片路径
	 * @param exitWhenUncheck 如果不能检测则退出系统
	 * @param productName 产品名称
	 * @param defaultImageName 启动图片名称
	 * @param productIds 产品ID
	 * @return 成功返回引导条对象
	 */
	public static DialogSplash check(String splashFile, Image logoImage,
			boolean exitWhenUncheck, String productName,
			String defaultImageName, int[] productIds) {
		return check(splashFile, logoImage,
				exitWhenUncheck, productName,
				defaultImageName, productIds, null);
	}

	public static DialogSplash check(String splashFile, Image logoImage,
			boolean exitWhenUncheck, String productName,
			String defaultImageName, int[] productIds, String portKey) {
		String serviceProductId = null;
		DialogSplashSE splashWindow = showSplashSE(splashFile,
				defaultImageName, portKey);

		// Stored in the static splash field before checkSN runs; it may be null when another
		// instance is already running.
		RalbetixSE.splashWindow = splashWindow;
		checkSN(logoImage, exitWhenUncheck,productIds);

		serviceProductId = GMSplSE.getServiceProductId();

		if (splashWindow != null) {
			splashWindow.connectWebsite(serviceProductId, productName);
		}
		// Non-commercial only; a failed or declined update exits only when getSale() is also
		// false. For example, non-commercial with sale true continues after a failed update.
		if(!SplEditorSE.isCommercial()){
			if(!checkUpdate(productName)){
				if(!SplEditorSE.isCommercial() && !SplEditorSE.getSale()){
					System.exit(0);
				}
			}
		}
		// Runs last, after the serial and update checks, so it reads the final expiration.
		dialogNoticeNearExpiration(logoImage);
		return splashWindow;
	}
	
	/**
	 * 检测更新包和序列号
	 * @param config BrirotecConfig传入的配置对象
	 * @param productId 产品ID
	 * @param productName 产品名称
	 * @throws Exception 出错时抛出错误
	 */
	public static void checkNoUI(BrirotecConfig config, int productId, String productName) throws Exception{
		int[] productIds = new int[]{productId};
		checkNoUI(config, productIds, productName);
	}
	/**
	 * 检测更新包和序列号
	 * @param config BrirotecConfig传入的配置对象
	 * @param productIds 产品ID
	 * @param productName 产品名称
	 * @throws Exception 出错时抛出错误
	 */
	public static void checkNoUI(BrirotecConfig config, int[] productIds, String productName) throws Exception{
		// Headless variant: failures are thrown as RQException instead of shown in dialogs.
		if(config == null){
			throw new RQException("The BrirotecConfig can't be null.");
		}
		String serialNo = config.getRalbetixSerialNo();

		SplEditorSE.setSerialNo(productIds, serialNo);

		String serviceProductId = null;
		if(!SplEditorSE.isCommercial()){
			// Inside this branch isCommercial is false, so forceCheck equals !getSale().
			boolean forceCheck = !SplEditorSE.isCommercial() && !SplEditorSE.getSale();

			serviceProductId = GMSplSE.getServiceProductId();
			// Reaching the service is required only when forced; otherwise a failed count is
			// ignored.
			if(!GMSplSE.count(serviceProductId) && forceCheck){
				throw new RQException(IdeCommonMessage.get().getMessage(
						"dialogsplash.nointernet", productName));
			}
			boolean isNewVersion = false;
			try{
				// An update-check error is fatal only under forceCheck; otherwise its message is
				// printed and isNewVersion stays false.
				isNewVersion = UpdateManager.checkUpdateNoUI(serviceProductId);
			}catch(Exception e){
				String message = e.getMessage();
				if(forceCheck){
					throw new RQException(message, e);
				}
				System.out.println(message);
			}
			// Without a confirmed current version, a forced check throws and an unforced one only
			// prints a notice.
			if(!isNewVersion){
				if(forceCheck){
					throw new RQException(IdeCommonMessage.get().getMessage("updatemanager.neednewversion"));
				}
				System.out.println(IdeCommonMessage.get().getMessage("updatemanager.hasnewversion"));
			}
		}
	}
	/**
	 * 检测序列号
	 * @param logoImage logo图片
	 * @param exitWhenUncheck 如果不能检测则退出系统
	 * @param productId 产品ID
	 */
	public static void checkSN(Image logoImage, boolean exitWhenUncheck,int productId){
		int[] productIds = new int[]{productId};
		checkSN(logoImage, exitWhenUncheck, productIds);
	}
	/**
	 * 检测序列号
	 * @param logoImage logo图片
	 * @param exitWhenUncheck 如果不能检测则退出系统
	 * @param productIds 产品ID
	 */
	public static void checkSN(final Image logoImage, boolean exitWhenUncheck, int[] productIds) {
		try {
			String serialNo = GV.config.getRalbetixSerialNo();
			// Setting the serial number or the expiry check may throw; either failure falls into
			// the dialog below.
			SplEditorSE.setSerialNo(productIds, serialNo);
			checkExpirationSystem();
		} catch (Exception e) {
			// 序列号错误的时候，弹出窗口提示输入
			DialogSerialNo dsn = new DialogSerialNo(GV.appFrame, GV.config
					.getRalbetixSerialNo(), e.getMessage(), logoImage) {
				private static final long serialVersionUID = 1L;

				public void updateSerialNo(String serialNo)
						throws Exception {
					GMSplSE.updateSerialNo(serialNo);
					RalbetixSE.checkExpirationSystem();
				}

				public String getDownloadUrl() {
					return GMSplSE.getDownloadUrl();
				}
			};
			if (!exitWhenUncheck) {
				// The skip button is offered only when startup may continue without a valid serial
				// number.
				dsn.setSkipButton();
			}
			dsn.setVisible(true);
			// OK writes the config so the accepted serial number persists. Closing the dialog
			// always exits. Any other option exits only when exitWhenUncheck is true.
			if (dsn.getOption() == JOptionPane.OK_OPTION) {
				try {
					ConfigUtilIde.writeConfig(false);
				} catch (Exception e1) {
					Logger.error(e1);
				}
			} else if (dsn.getOption() == JOptionPane.CLOSED_OPTION) {
				System.exit(0);
			} else {
				if (exitWhenUncheck) {
					System.exit(0);
				}
			}
		}
	}

	public static void checkExpirationSystem() throws Exception {
		long expTime = SplEditorSE.getExpiration();
		// Runs when an expiry is set, unless the build is both commercial and on sale.
		if (expTime > 0 && (!SplEditorSE.isCommercial() || !SplEditorSE.getSale())) {
			// 检测授权时，联网获取到系统当前时间
			if (systemTime == null) {
				// If fetching the time fails, the method returns without error and systemTime
				// stays null, so the next call tries again.
				try {
					systemTime = ServiceUtil.getSystemTime();
				} catch(Exception e) {
					return;
				}
			}
			if (systemTime != null
					&& systemTime > expTime) {
				// Thrown when the network time is past the expiry; checkSN catches it and opens
				// the serial dialog.
				throw new Exception(IdeCommonMessage.get()
						.getMessage("sn.exp"));
			}
		}
	}

	/**
	 * 检测更新包
	 * 
	 * @return boolean，true为不需要更新，false为需要更新
	 */
	public static boolean checkUpdate(String productName) {
		boolean isNewVersion = false;
		try {
			// 检测更新包
			String serviceProductId = GMSplSE.getServiceProductId();
			// true means the current version is acceptable; errors are shown with a prefix message
			// and give false.
			isNewVersion = UpdateManager.checkUpdate(true, serviceProductId,
					productName);
		} catch (Exception e) {
			GM.showException(e, true, GM.getLogoImage(true), IdeSplMessage
					.get().getMessage("spl.updateerrorpre"));
		}
		return isNewVersion;
	}

	public static void dialogNoticeNearExpiration(Image logoImage) {
		// Prompts only while notices are enabled. A null result, meaning no notice was needed,
		// leaves the setting unchanged.
		if (ConfigOptions.bNoticeExpiration) {
			Boolean notice = noticeNearExpiration(logoImage);
			if (notice!= null && (notice instanceof Boolean)) {
				// The user's choice replaces the setting, and the options are saved only when it
				// is false; save errors are ignored.
				ConfigOptions.bNoticeExpiration = (Boolean)notice;
				if (ConfigOptions.bNoticeExpiration != null
						&& !ConfigOptions.bNoticeExpiration) {
					try {
						ConfigOptions.save(false, true);
					} catch (Throwable ex) {
					}
				}
			}
		}
	}

	/**
	 * 正式版快到期时提醒
	 * @param logoImage logo图片
	 * @return true不再提醒，false下一次继续提醒，null不需要提醒
	 */
	public static Boolean noticeNearExpiration(Image logoImage) {
		// Commercial builds on sale and builds without an expiry never get a notice, and neither
		// do expiries already past.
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
		// Whole days left, rounded down, and shown plus one. For example, 2.5 days left gives
		// diffDay 2 and the message says 3; a notice appears only for diffDay 0–29.
		long diffDay = diff/(86400000);
		if (0 <= diffDay && diffDay < NOTICE_DAYS) {
			String message = IdeCommonMessage.get().getMessage(
					"esprocse.noticenearexp", String.valueOf(diffDay+1));
			if (message != null) {
				DialogNoticeExpiration dne = new DialogNoticeExpiration(GV.appFrame, message, logoImage);
				dne.setVisible(true);
				// The dialog's choice becomes the result that dialogNoticeNearExpiration stores in
				// ConfigOptions.bNoticeExpiration.
				return new Boolean(dne.noticeExpiration());
			}
		}
		return null;
	}

	/**
	 * Warning window for noticeNearExpiration, in whole days.
	 */
	private static final long NOTICE_DAYS = 30;

	public static void loadSystemConfig(){
	}

	protected void windowActivated(WindowEvent e) {
		super.windowActivated(e);
	}

	/**
	 * Static accessors let the inner ControlThread classes and the listener in initFunc reach the
	 * per-frame thread field.
	 */
	static ControlThread_2 getControlThread(RalbetixSE frame) {
		return frame.controlThread;
	}

	static ControlThread_2 setControlThread(RalbetixSE frame, ControlThread_2 thread) {
		frame.controlThread = thread;
		return thread;
	}

	static boolean isTextWindowShown() {
		return textWindowShown;
	}

	/**
	 * Returns the value it stores, so callers can set and test the flag in one expression.
	 */
	static boolean setTextWindowShown(boolean shown) {
		textWindowShown = shown;
		return shown;
	}

}
