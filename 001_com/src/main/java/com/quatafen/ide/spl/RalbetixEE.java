/*
 * Enterprise edition of the SPL editing frame, built on RalbetixSE. Startup through main loads
 * system settings into GVSplEE before the frame is built, and the constructor then loads extra
 * function libraries and, when enabled, starts the cloud module by reflection. Sheets are created
 * as SheetSplEE carrying a type byte, where type 0 marks a local file; that byte decides whether a
 * password is asked for and whether a sheet counts as local. On exit the session in
 * GVSplEE.dockerSession is logged out and remote cloud clients are removed.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.docker.client.Client;
import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.common.AppMenu;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.base.FileTreeEE;
import com.quatafen.ide.spl.dialog.DialogInputPassword;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.util.CellSetUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 集算器可视化编辑环境，企业版
 *
 */
public class RalbetixEE extends RalbetixSE {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 * 
	 * @param openFile
	 *            要打开的文件
	 */
	public RalbetixEE(String openFile) {
		super(openFile);
		// Runs after the superclass constructor; loadEntFunctions returns at once on later calls,
		// so another frame does not reload functions.
		initEnterpriseFeatures();
	}

	/**
	 * 创建页面
	 * 
	 * @param filePath 文件路径
	 * @param cs       PgmCellSet型
	 * @param stepInfo 分步信息
	 * @return SheetSpl
	 * @throws Exception
	 */
	protected SheetSpl newSheetSpl(String filePath, PgmCellSet cs,
			StepInfo stepInfo) throws Exception {
		// Sheets made by this factory are SheetSplEE, which is what lets openSheetFile and
		// isLocalSheet read their type.
		return new SheetSplEE(filePath, cs, stepInfo);
	}

	public synchronized JInternalFrame openSheetFile(InputStream in,
			String filePath, byte type) throws Exception {
		//查看文件是否之前已打开，已打开则显示，无需重复打开
		SheetSpl sheet = (SheetSpl) getSheet(filePath);
		// If the file is already open and can be shown, the tool window is refreshed and null is
		// returned; if showing fails, the file is read and opened again.
		if (sheet != null) {
			if (showSheet(sheet)) {
				GV.toolWin.refresh();
				return null;
			}
		}

		PgmCellSet cs;
		// .spl files are read by AppUtil.readSPL whatever their type; other files go through
		// readPgmCellSet, which may prompt for a password.
		if (filePath != null && filePath.toLowerCase().endsWith(".spl")) {
			cs = AppUtil.readSPL(in);
		} else {
			cs = readPgmCellSet(in, filePath, type);
		}

		//处理文件名
		if (!StringUtils.isValidString(filePath)) {
			// A blank path gets a generated new-sheet name.
			filePath = GMSpl.getNewName();
		} else {
			filePath = filePath.trim();
		}

		sheet = (SheetSpl) this.openSheet(filePath, cs, false);
		// The type byte is stored on the sheet after opening so later local checks can use it.
		if (sheet != null && sheet instanceof SheetSplEE) {
			((SheetSplEE) sheet).setType(type);
		}
		return sheet;
	}

	/**
	 * 自定义退出操作
	 * 
	 * @return true：可以退出，false：不能退出
	 */
	protected boolean exitCustom() {
		// The superclass veto comes first; remote resources are released only when it allows exit.
		boolean canExit = super.exitCustom();
		if (!canExit) {
			return false;
		}
		
		try {
			// A negative session number means no session is open; logout errors are swallowed so
			// exit still goes ahead.
			if (GVSplEE.dockerSession >= 0) {
				Client.logout(GVSplEE.dockerIP, GVSplEE.dockerPort, GVSplEE.dockerSession);
			}
		} catch (Throwable t) {
		}

		closeRemoteServer();
		if(GVSplEE.isECloudEnabled){
			try{
				// The cloud class is looked up by name, so exit still works when it is not on the
				// classpath; every error here is ignored.
				Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("exitCloud", null);
				m.invoke(clz, null);
			}catch(Throwable t){
			}
		}
		return true;
	}

	public PgmCellSet readPgmCellSet(InputStream is, String fileName,
			byte type) throws Exception {
		String psw = null;
		// 只有本地文件需要输入密码
		if (type == 0 && CellSetUtil.isEncrypted(fileName)) {
			DialogInputPassword dip = new DialogInputPassword(true);
			dip.setPassword(null);
			dip.setVisible(true);
			if (dip.getOption() != JOptionPane.OK_OPTION) {
				return null;
			}
			psw = dip.getPassword();
		}
		PgmCellSet cellSet = CellSetUtil.readPgmCellSet(is, psw);
		if (cellSet != null && fileName != null)
			cellSet.setName(fileName);
		return cellSet;
	}

	protected boolean isLocalSheet(SheetSpl sheet) {
		if (sheet instanceof SheetSplEE) {
			SheetSplEE ssc = (SheetSplEE) sheet;
			return ssc.getType() == 0;
		}
		// Sheets that are not SheetSplEE count as local.
		return true;
	}

	protected void newResourceTree() {
		// A tree already registered in GV is reused; otherwise a FileTreeEE is created and
		// published to GV.
		if (GV.fileTree == null) {
			fileTree = new FileTreeEE();
			GV.fileTree = fileTree;
		} else {
			fileTree = GV.fileTree;
		}
	}

	protected boolean closeRemoteServer() {
		// Going from the last index down keeps the remaining indices valid if deleting a cloud
		// removes it from this list. Messages are turned off for each server, and a failure on one
		// is reported without stopping the rest.
		GVSplEE.getResourceTree().setClosing();
		List<ICloudClientIDE> cloudList = GVSplEE.getResourceTree().getCloudList();
		if (cloudList != null && cloudList.size() > 0) {
			for (int i = cloudList.size() - 1; i >= 0; i--) {
				try {
					ICloudClientIDE server = cloudList.get(i);
					server.setShowMessage(false);
					GVSplEE.getResourceTree().deleteCloud(server);
				} catch (Exception ex) {
					GM.outputMessage(ex);
				}
			}
		}
		return true;
	}

	protected void selectParam(String varName, Object val, String spaceName) {
		byte dataType = 0;
		// CloudValue wrappers are unwrapped so the value panel shows the inner value.
		if (val instanceof CloudValue) {
			CloudValue cv = (CloudValue) val;
			val = cv.getValue();
			dataType = cv.getDataType();
		}

		GVSpl.panelValue.tableValue.setValue1(val, varName);
		GVSpl.panelValue.valueBar.refresh();
		repaint();
	}

	/**
	 * 主菜单
	 * 
	 * @return 主菜单
	 */
	protected AppMenu newMenuBase() {
		return GVSplEE.newBaseMenu();
	}

	/**
	 * 创建SPL菜单
	 * 
	 * @return AppMenu
	 */
	protected AppMenu newMenuSpl() {
		return GVSplEE.newSplMenu();
	}

	// ==============================================================
	/**
	 * 初始化企业版功能
	 */
	private static void initEnterpriseFeatures() {
		loadEntFunctions();
		initCloud();
	}

	/**
	 * 是否已经加载了企业版函数
	 */
	public static boolean isEntFuncLoad = false;

	/**
	 * 发布日期(yyyy-MM-dd)
	 */
	public static final String RELEASE_DATE = "2024-06-02";

	/**
	 * 加载扩展函数
	 */
	public static void loadEntFunctions() {
		// The flag is set before loading, so a failed load is not retried.
		if (isEntFuncLoad) {
			return;
		}
		isEntFuncLoad = true;
		try {
			FunctionLib.loadCustomFunctions("splfunctions.properties");
		} catch (Throwable ex) {
		}
		try {
			loadQFunctions();
		} catch (Throwable ex) {
		}
	}

	private static void loadQFunctions() {
		try {
			// ClassNotFoundException means the cloud module is absent and is ignored; other
			// failures are rethrown, and loadEntFunctions then swallows them.
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("loadQFunctions", null);
			m.invoke(clz, null);

		} catch (ClassNotFoundException ex) {
			//ignore
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
	}

	/**
	 * 初始化云服务
	 */
	private static void initCloud() {
		// Errors are logged rather than thrown, so the frame still opens.
		if (GVSplEE.isECloudEnabled) {
			try {
				Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("initCloud", null);
				m.invoke(clz, null);

			} catch (Throwable t) {
				Logger.error(t);
			}
		}
	}

	/**
	 * 加载配置项
	 */
	public static void loadSystemConfig() {
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			try {
				// Each flag changes only when its key is present, so missing keys keep the GVSplEE
				// defaults; Boolean.parseBoolean turns any value other than "true", ignoring case,
				// into false.
				String sCloudEnabled = sysConfig.getAttrValue("isAIOEnabled");
				if (sCloudEnabled != null) {
					GVSplEE.isAIOEnabled = Boolean.parseBoolean(sCloudEnabled);
				}
			} catch (Exception ex) {
			}

			try {
				String sCloudEnabled = sysConfig.getAttrValue("isECloudEnabled");
				if (sCloudEnabled != null) {
					GVSplEE.isECloudEnabled = Boolean.parseBoolean(sCloudEnabled);
				}
			} catch (Exception ex) {
			}
		}
	}

	//=============================================================
	//EE主函数
	public static void main(final String args[]) {
		SPL.mainInit();
		String splashFile = getSplashFile();

		ImageIcon ii = GMSpl.getLogoImage(true);
		check(splashFile, ii == null ? null : ii.getImage(), true,
				IdeSplMessage.get().getMessage("spl.productname"), "ralbetix",
				6);
		// The Thread is only handed over as a Runnable for the Swing event thread and is never
		// started itself.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				SPL.initLNF();
				SPL.loadExtLibs();

				try {
					String openFile = SPL.prepareEnv(args);
					// Settings must be loaded before the frame is built, because initCloud in the
					// constructor reads GVSplEE.isECloudEnabled.
					RalbetixEE.loadSystemConfig();
					RalbetixEE frame = new RalbetixEE(openFile);
					SPL.showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(t);
					} catch (Exception e) {
					}
					// Any startup failure is printed, shown if possible, and ends the process.
					System.exit(0);
				}
			}
		});
	}

	public String getProductName() {
		return IdeSplMessage.get().getMessage("spl.productname");
	}

	public String getReleaseDate() {
		return RELEASE_DATE;
	}
}
