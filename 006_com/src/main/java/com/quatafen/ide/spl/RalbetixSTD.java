/*
 * Extends the SPL IDE frame with editing-sheet, file-tree and menu types taken from its EE
 * companions. It adds password-aware sheet loading, one-time loading of function libraries, and
 * optional cloud features. Cloud calls go by reflection to a cloud class; a missing class is
 * skipped, and other errors are logged, ignored or rethrown, depending on the method. Construction
 * runs `initEnt`, which is guarded by static flags that EsprocsEE also relies on. On exit, after
 * the parent allows it, the frame logs out any docker session, removes all connected cloud servers
 * and, in nodes mode, exits the cloud.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.app.config.BrirotecConfig;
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
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogInputPassword;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.util.CellSetUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * ralbeTix Standard Edition
 */
public class RalbetixSTD extends SPL {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 * 
	 * @param openFile File to open
	 */
	public RalbetixSTD(String openFile) {
		super(openFile);
		// Runs after the SPL constructor, so the function libraries and cloud are loaded only once
		// the base frame exists.
		initEnt();
	}

	protected SheetSpl newSheetSpl(String filePath, PgmCellSet cs, StepInfo stepInfo) throws Exception {
		return new SheetSplEE(filePath, cs, stepInfo);
	}

	/**
	 * Open a sheet file
	 * 
	 * @param in Input stream
	 * @param filePath File path
	 * @param type File type
	 * @return Opened sheet, or null if the sheet was already open
	 */
	public synchronized JInternalFrame openSheetFile(InputStream in, String filePath, byte type) throws Exception {
		// When the file is already open and showSheet succeeds, only the tool window is refreshed
		// and null is returned. When showSheet fails, the file is read and opened again.
		SheetSpl sheet = (SheetSpl) getSheet(filePath);
		if (sheet != null) {
			if (showSheet(sheet)) {
				GV.toolWin.refresh();
				return null;
			}
		}
		PgmCellSet cs;
		// The extension is matched ignoring case, so "A.SPL" is read as SPL text; every other name
		// goes through the cell set reader, which may ask for a password.
		if (filePath != null && filePath.toLowerCase().endsWith(".spl")) {
			cs = AppUtil.readSPL(in);
		} else {
			cs = readPgmCellSet(in, filePath, type);
		}
		// A null or empty path gets a generated name, so the opened sheet always has one.
		if (!StringUtils.isValidString(filePath)) {
			filePath = GMSpl.getNewName();
		} else {
			filePath = filePath.trim();
		}
		sheet = (SheetSpl) openSheet(filePath, cs, false);
		// Recording the type lets isLocalSheet tell local sheets from others later.
		if (sheet != null && sheet instanceof SheetSplEE) {
			((SheetSplEE) sheet).setType(type);
		}
		return sheet;
	}
	
	protected void mixpanel() {
	}
	
	protected boolean exitCustom() {
		// The parent may veto the exit; in that case no remote session is touched.
		boolean canExit = super.exitCustom();
		if (!canExit) {
			return false;
		}
		try {
			// A negative session means no docker login; logout errors are ignored so that exit
			// still goes ahead.
			if (GVSplEE.dockerSession >= 0) {
				Client.logout(GVSplEE.dockerIP, GVSplEE.dockerPort, GVSplEE.dockerSession);
			}
		} catch (Throwable t) {
			//
		}
		closeRemoteServer();
		// The cloud is exited only in nodes mode, matching initCloud, which only starts it then.
		if (SplEditorSE.isNodes()) {
			try {
				Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("exitCloud", null);
				m.invoke(clz, null);
			} catch (Throwable t) {
				//
			}
		}
		return true;
	}

	public PgmCellSet readPgmCellSet(InputStream is, String fileName,
			byte type) throws Exception {
		String psw = null;
		// A password is asked for only for type 0 files that are encrypted. Cancelling the dialog
		// returns null instead of a cell set.
		if (type == 0 && CellSetUtil.isEncrypted(fileName)) {
			DialogInputPassword dip = new DialogInputPassword(true);
			dip.setPassword(null);
			dip.setVisible(true);
			if (dip.getOption() == JOptionPane.OK_OPTION) {
				psw = dip.getPassword();
			} else {
				return null;
			}
		}
		PgmCellSet cellSet = CellSetUtil.readPgmCellSet(is, psw);
		// The name is set only when both the cell set and the file name are present.
		if (cellSet != null && fileName != null) {
			cellSet.setName(fileName);
		}
		return cellSet;
	}

	/**
	 * Determine if it is a local file
	 * 
	 * @param sheet Editing window
	 * @return Whether it is a local file
	 */
	protected boolean isLocalSheet(SheetSpl sheet) {
		// Sheets that are not SheetSplEE count as local.
		if (sheet instanceof SheetSplEE) {
			SheetSplEE ssc = (SheetSplEE) sheet;
			return ssc.getType() == SheetSplEE.TYPE_LOCAL;
		}
		return true;
	}

	protected void newResourceTree() {
		// The first frame creates the tree and publishes it in GV.fileTree; later frames reuse the
		// same tree.
		if (GV.fileTree == null) {
			fileTree = new FileTreeEE();
			GV.fileTree = fileTree;
		} else {
			fileTree = GV.fileTree;
		}
	}

	/**
	 * Close all connected remote servers
	 * 
	 * @return Whether the process was successful
	 */
	protected boolean closeRemoteServer() {
		// The tree is marked as closing before the servers are removed.
		GVSplEE.getResourceTree().setClosing();
		List<ICloudClientIDE> cloudList = GVSplEE.getResourceTree().getCloudList();
		if (cloudList != null && cloudList.size() > 0) {
			// Walks from the last index down, so removing entries during the loop does not shift
			// the ones still to visit. A failure on one server is printed, and the others are
			// still removed.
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

	/**
	 * Option values
	 * 
	 * @param varName
	 *            Variable name
	 * @param val
	 *            Value
	 * @param spaceName
	 *            Space name
	 */
	protected void selectParam(String varName, Object val, String spaceName) {
		byte dataType = 0;
		// A CloudValue is unwrapped, so the value table is given the plain value.
		if (val instanceof CloudValue) {
			CloudValue cv = (CloudValue) val;
			val = cv.getValue();
			dataType = cv.getDataType();
		}
		GVSpl.panelValue.tableValue.setValue1(val, varName);
		GVSpl.panelValue.valueBar.refresh();
		repaint();
	}

	protected AppMenu newMenuBase() {
		return GVSplEE.newBaseMenu();
	}

	protected AppMenu newMenuSpl() {
		return GVSplEE.newSplMenu();
	}
	
	/**
	 * Initialize Ent
	 */
	public static void initEnt() {
		loadEntFunctions();
		initCloud();
	}
	
	public static boolean isEntFuncLoad=false;
	public static void loadEntFunctions() {
		// The flag is set before loading, so any later call returns at once, even if this load
		// failed part way.
		if(isEntFuncLoad) return;
		isEntFuncLoad=true;
		loadCustomFunctions();
		try {
			// A failure in loading the cloud functions, including the RuntimeException they may
			// throw, is ignored.
			loadCloudFunctions();
		}catch(Throwable ex) {
		}
	}
	
	private static boolean customFunctionsLoaded = false; 
	
	public static void loadCustomFunctions() {
		// Shared with EsprocsEE.loadQFunctions through RalbetixEE, so whichever runs first does
		// the loading.
		if (customFunctionsLoaded) return;
		customFunctionsLoaded = true;
		SPL.loadCustomFunctions();
		try {
			// A failure to load this properties file is ignored once the base functions have
			// loaded.
			FunctionLib.loadCustomFunctions("splfunctions.properties");
		}catch(Throwable ex) {
		}
	}
	
	private static void loadCloudFunctions() {
		try {
            Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
            Method m = clz.getMethod("loadQFunctions", null);
            m.invoke(clz, null);
        }catch(ClassNotFoundException ex) {
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage(), t);
        }
	}
	
	private static void initCloud(){
		// Cloud set-up happens only in nodes mode; failures are logged and do not stop
		// construction.
		if (SplEditorSE.isNodes()) {
			try {
				Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
				Method m = clz.getMethod("initCloud", null);
				m.invoke(clz, null);
			} catch (Throwable t) {
				Logger.error(t);
			}
		}
	}
	
	public static void loadSystemConfig(){
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			try {
				String sCloudEnabled = sysConfig.getAttrValue("isAIOEnabled");
				// parseBoolean gives true only for "true", ignoring case, so "yes" becomes false.
				// A missing attribute leaves GVSplEE.isAIOEnabled unchanged.
				if (sCloudEnabled != null) {
					GVSplEE.isAIOEnabled = Boolean.parseBoolean(sCloudEnabled);
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Current release date.
	 */
	public static final String RELEASE_DATE = "2026-11-11";

	/**
	 * Verify the serial number
	 */
	public static void setSerialNo() throws Exception {
		String configDir = GM.getAbsolutePath("config");
		String filePath = new File(configDir, "brirotecConfig.xml").getAbsolutePath();
		// The config file is read from brirotecConfig.xml in the config folder under the
		// application path.
		BrirotecConfig config = ConfigUtil.load(filePath, false, false);
		// This check passes {5}, while RalbetixEE passes {6}.
		SPL.checkNoUI(config, new int[] { 5 }, IdeSplMessage.get().getMessage("spl.productname"));
	}
	
	
	
	/**
	 * Program entrance
	 * 
	 * @param args Parameter array
	 */
	public static void main(String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		// The same startup as RalbetixEE.main, but with `{5}`. This static method is the one that
		// runs when this class is launched.
		SPL.check(splashFile, ii == null ? null : ii.getImage(), false, IdeSplMessage.get().getMessage("spl.productname"), "ralbeTix", new int[] { 5 }, "ralbetix_port");
		SwingUtilities.invokeLater(new Thread() {

			/**
			 * Override
			 * 
			 * @see java.lang.Thread#run()
			 */
			public void run() {
				IDEBase.initLNF();
				IDEBase.loadExtLibs();
				try {
					String openFile = IDEBase.prepareEnv(args);
					loadSystemConfig();
					// The constructor runs initEnt, so the function libraries and cloud are set up
					// before the frame is shown.
					RalbetixSTD frame = new RalbetixSTD(openFile);
					IDEBase.showFrame(frame);
				} catch (Throwable t) {
					t.printStackTrace();
					try {
						GM.showException(GV.appFrame, t);
					} catch (Exception e) {
						//
					}
					System.exit(0);
				}
			}
		});
	}


	/**
	 * The same resource key as RalbetixEE, so both classes report the same product name.
	 */
	public String getProductName() {
		return IdeSplMessage.get().getMessage("spl.productname");
	}

	public String getReleaseDate() {
		return RELEASE_DATE;
	}
}
