/*
 * Enterprise-edition IDE main frame. It builds enterprise sheets, menus and a resource tree, opens
 * sheet files from streams, unwraps transferred CloudValue parameters for display, and closes
 * docker and cloud sessions on exit. Static flags ensure each function library is loaded at most
 * once, and the optional cloud module is called by reflection so its absence is tolerated. main
 * reads the system configuration before building the frame, because the constructor's initEnt
 * checks the cloud flag that this configuration sets.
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
import javax.swing.SwingUtilities;

/**
 * 集算器终端程序客户端入口
 */
public class RalbetixEE extends SPL {
	/**
	 * 序列化序号
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 构造函数
	 * 
	 * @param openFile
	 *            启动时打开的文件
	 */
	public RalbetixEE(String openFile) {
		super(openFile);
		initEnt();
	}

	/**
	 * 构建计算表容器对象
	 * 
	 * @param filePath
	 *            计算表文件路径.
	 * @param cs
	 *            网格对象.
	 * @param stepInfo
	 *            分步执行信息
	 * @return 客户端类: SheetSplEE
	 */
	protected SheetSpl newSheetSpl(String filePath, PgmCellSet cs,
			StepInfo stepInfo) throws Exception {
		return new SheetSplEE(filePath, cs, stepInfo);
	}

	/**
	 * 从输入流打开文件
	 * 
	 * @param in
	 *            文件输入流
	 * @param filePath
	 *            文件路径
	 * @param type
	 *            文件类型，0表示本地文件
	 * @return Standard sheet
	 * @throws Exception
	 */
	public synchronized JInternalFrame openSheetFile(InputStream in,
			String filePath, byte type) throws Exception {
		// If the file is already open and can be shown, the tool window is refreshed and null is
		// returned instead of the existing sheet.
		SheetSpl sheet = (SheetSpl) getSheet(filePath);
		if (sheet != null) {
			if (showSheet(sheet)) {
				GV.toolWin.refresh();
				return null;
			}
		}
		PgmCellSet cs;
		// Files ending in .spl (in any case) go through AppUtil.readSPL whatever the type. Other
		// files go through readPgmCellSet, which may ask for a password.
		if (filePath != null && filePath.toLowerCase().endsWith(".spl")) {
			cs = AppUtil.readSPL(in);
		} else {
			cs = readPgmCellSet(in, filePath, type);
		}
		// A missing or blank path is replaced with a generated new name before opening.
		if (!StringUtils.isValidString(filePath)) {
			filePath = GMSpl.getNewName();
		} else {
			filePath = filePath.trim();
		}
		sheet = (SheetSpl) openSheet(filePath, cs, false);
		if (sheet != null && sheet instanceof SheetSplEE) {
			((SheetSplEE) sheet).setType(type);
		}
		return sheet;
	}
	
	protected void mixpanel(){
	}

	protected boolean exitCustom() {
		// If the base class refuses to exit, no session is closed.
		boolean canExit = super.exitCustom();
		if (!canExit) {
			return false;
		}
		try {
			// A negative session number means there is no docker login. Logout errors are ignored
			// so the exit continues.
			if(GVSplEE.dockerSession>=0){
				Client.logout(GVSplEE.dockerIP, GVSplEE.dockerPort, GVSplEE.dockerSession); //退出登录
			}
		}catch(Throwable t){			
		}		
		closeRemoteServer();
		if(GVSplEE.isECloudEnabled){
			try{
				Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("exitCloud");
				m.invoke(clz);
			}catch(Throwable t){				
			}			
		}
		return true;
	}

	/**
	 * 根据流获取cellSet对象
	 * 
	 * @param is
	 *            InputStream 文件输入流
	 * @param fileName
	 *            文件名字
	 * @param type 文件类型，0表示本地文件，本地加密文件需要输入密码
	 * @return PgmCellSet PgmCellSet对象
	 */
	public PgmCellSet readPgmCellSet(InputStream is, String fileName,byte type)
			throws Exception {
		String psw = null;
		// Only local files (type 0) that are encrypted prompt for a password. Any dialog option
		// other than 0 cancels and returns null.
		if (type == 0 && CellSetUtil.isEncrypted(fileName)) {
			DialogInputPassword dip = new DialogInputPassword(true);
			dip.setPassword(null);
			dip.setVisible(true);
			if (dip.getOption() != 0) {
				return null;
			}
			psw = dip.getPassword();
		}
		PgmCellSet cellSet = CellSetUtil.readPgmCellSet(is, psw);
		if (cellSet != null && fileName != null) {
			cellSet.setName(fileName);
		}
		return cellSet;
	}

	protected boolean isLocalSheet(SheetSpl sheet) {
		if(sheet instanceof SheetSplEE){
			SheetSplEE ssc = (SheetSplEE)sheet;
			return ssc.getType() == SheetSplEE.TYPE_LOCAL;
		}
		// Sheets that are not SheetSplEE are treated as local.
		return true;
	}

	
	protected void newResourceTree(){	
		// The tree is created only once and shared through GV.fileTree, so later frames reuse it.
		if (GV.fileTree == null) {
			fileTree = new FileTreeEE();
			GV.fileTree = (FileTreeEE) fileTree;
		} else {
			fileTree = GV.fileTree;
		}
	}

	protected boolean closeRemoteServer() {
		// The cast inside getResourceTree needs the tree installed by newResourceTree. Entries are
		// removed from the last index down with their messages suppressed. A failure on one entry
		// is reported and the loop continues.
		GVSplEE.getResourceTree().setClosing();
		List<ICloudClientIDE> cloudList = GVSplEE.getResourceTree().getCloudList();
		if (cloudList != null && cloudList.size() > 0) {
			int i = cloudList.size() - 1;
			for (; i >= 0; i--) {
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

	@Override
	protected void selectParam(String varName, Object val,String spaceName) {
		byte dataType = CloudValue.TYPE_OBJECT;
		// A CloudValue is unwrapped so the table shows its converted value, not the wrapper.
		if (val instanceof CloudValue) {
			CloudValue cv = (CloudValue) val;
			val = cv.getValue();
			dataType = cv.getDataType();
		}
		
		GVSpl.panelValue.tableValue.setValue1(val, varName);
		GVSpl.panelValue.valueBar.refresh();
		this.repaint();		
	}
	
	@Override
	protected AppMenu newMenuBase() {
		return GVSplEE.newBaseMenu();
	}
	
	@Override
	protected AppMenu newMenuSpl() {
		return GVSplEE.newSplMenu();
	}

	public static void initEnt(){
		loadEntFunctions();
		initCloud();
	}

	public static boolean isEntFuncLoad = false;
	/**
	 * 加载企业版的函数
	 */
	public static void loadEntFunctions(){
		// The flag is set before loading, so later calls do nothing even if loading failed. Cloud
		// function errors are swallowed here.
		if(isEntFuncLoad){
			return;
		}
		isEntFuncLoad = true;
		loadCustomFunctions();
		try {
			loadCloudQFunctions();
		}catch(Throwable ex){
		}
	}

	private static boolean isCustomFuncLoad = false;
	/**
	 * 加载自定义函数到系统中
	 */
	public static void loadCustomFunctions() {
		// This has its own flag because EsprocsEE.loadQFunctions also calls it. The flag is set
		// before loading, so a failed load is not retried, and errors from the properties file are
		// ignored.
		if(isCustomFuncLoad){
			return;
		}
		isCustomFuncLoad = true;
		SPL.loadCustomFunctions();
		try {
			FunctionLib.loadCustomFunctions("splfunctions.properties");
		} catch (Throwable t) {
		}
	}
	public static final String RELEASE_DATE="2025-03-13";

	private static void loadCloudQFunctions(){
		try{
			// A missing cloud module is ignored. Other failures are rethrown unchecked, though
			// loadEntFunctions discards them.
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("loadQFunctions");
			m.invoke(clz);
		}catch(ClassNotFoundException ex){
		}catch(Throwable t){
			throw new RuntimeException(t.getMessage(),t);
		}
	}
	// 初始化企业版的Cloud功能
	private static void initCloud() {
		// Runs only when loadSystemConfig has enabled the cloud tool; failures are logged, not
		// thrown.
		if (GVSplEE.isECloudEnabled == false) {
			return;
		}
		try {
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("initCloud");
			m.invoke(clz);
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	/**
	 * 用于启动时设置参数
	 */
	public static void loadSystemConfig(){
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if(sysConfig!=null){
			try{
				// parseBoolean yields true only for "true" in any case, so any other text sets the
				// flag false. A missing attribute keeps the current value.
				String sCloudEnabled = sysConfig.getAttrValue("isAIOEnabled");
				if(sCloudEnabled!=null){				
					GVSplEE.isAIOEnabled = Boolean.parseBoolean(sCloudEnabled);
				}			
			}catch(Exception ex){		
			}
			try{
				String sCloudEnabled = sysConfig.getAttrValue("isECloudEnabled");
				if(sCloudEnabled!=null){				
					GVSplEE.isECloudEnabled = Boolean.parseBoolean(sCloudEnabled);
				}			
			}catch(Exception ex){		
			}
		}
	}
	
	/**
	 * 程序入口
	 * 
	 * @param args
	 *            启动参数
	 */
	public static void main(final String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		check(splashFile, ii == null ? null : ii.getImage(), false, IdeSplMessage.get()
				.getMessage("spl.productname"), "ralbeTix", 6, "ralbetix_port");
		// Everything after the splash check runs on the Swing thread. Any failure while building
		// the frame is printed, shown if possible, and ends the process with status 0.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				IDEBase.initLNF();
				IDEBase.loadExtLibs();
				try {
					// 初始化环境变量
					String openFile = IDEBase.prepareEnv(args);
					RalbetixEE.loadSystemConfig();
					// 主显示窗口
					RalbetixEE frame = new RalbetixEE(openFile);
					IDEBase.showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(GV.appFrame, t);
					} catch (Exception e) {
					}
					System.exit(0);
				}
			}
		});
	}

	/**
	 * 获取产品名称
	 * 
	 * @return
	 */
	public String getProductName() {
		return IdeSplMessage.get().getMessage("spl.productname");
	}
	
	/**
	 * 获取版本发布日期
	 * 
	 * @return 发布日期
	 */
	public String getReleaseDate() {
		return RELEASE_DATE;
	}
}
