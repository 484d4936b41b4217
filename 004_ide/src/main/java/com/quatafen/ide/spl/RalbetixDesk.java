/*
 * The desktop edition of the SPL frame. main runs the product check, then builds this frame on the
 * event thread after loading the system config flags. On the first window activation it may start
 * the Excel server once. Other overrides defer to SPL or do nothing.
 */
package com.quatafen.ide.spl;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * 集算器桌面版工作环境
 *
 */
public class RalbetixDesk extends SPL {
	private static final long serialVersionUID = 1L;
	
	/**
	 * The flag is set before the start attempt, so a failed start is not retried on later
	 * activations.
	 */
	private boolean excelServerStarted = false;

	/**
	 * 发布日期
	 */
	public static final String RELEASE_DATE = "2025-08-01";

	/**
	 * @param openFile String
	 */
	public RalbetixDesk(String openFile) {
        super(openFile);
	}

	/**
	 * 定制退出
	 * @return boolean
	 */
	protected boolean exitCustom() {
		return super.exitCustom();
	}

	/**
	 * 获取产品名称
	 * @return String
	 */
	public String getProductName() {
		return IdeSplMessage.get().getMessage("esprocdesk.productname");
	}

	/**
	 * 窗口被激活
	 * @param e  窗口事件
	 */
	protected void windowActivated(WindowEvent e) {		
		super.windowActivated(e);
		startExcelServer();
	}
	private void startExcelServer(){
		if(!excelServerStarted){
			excelServerStarted = true;
			// The server starts only when both the config option and the add-in flag loaded by
			// loadSystemConfig are true.
			if (ConfigOptions.bAutoExcelServer && GMSplSE.isOfficeAddinEnabled()){
				try{
					ExcelServer.start();
				}catch(Throwable t){
					GM.showException(GV.appFrame, t);	
				}
			}
		}
	}

	/**
	 * 桌面版不添加Mixpanel
	 */
	protected void mixpanel(){
	}

	/**
	 * Sets the desktop and Xll flags to true, then lets the system config override them.
	 * isOfficeAddinEnabled keeps its previous value when the attribute is absent or empty.
	 * Boolean.parseBoolean does not throw: any text other than "true" (any case) gives false, so
	 * "yes" gives false.
	 */
	public static void loadSystemConfig() {
		GVSplSE.isDesktop = true;	// Desk版
		GVSplSE.isExcelXllEnabled = true;
		ConfigFile sysConfig = ConfigFile.getSystemConfigFile();
		if (sysConfig != null) {
			String sExcelApiEnabled = sysConfig.getAttrValue("isOfficeAddinEnabled");
			if(StringUtils.isValidString(sExcelApiEnabled)){
				try{
					GVSplSE.isOfficeAddinEnabled = Boolean.parseBoolean(sExcelApiEnabled);
				}catch(Exception ex){ 
					GM.outputMessage(ex);
				}
			}
			String sExcelXllEnabled = sysConfig.getAttrValue("isExcelXllEnabled");
			if(StringUtils.isValidString(sExcelXllEnabled)){
				try{
					GVSplSE.isExcelXllEnabled = Boolean.parseBoolean(sExcelXllEnabled);
				}catch(Exception ex){ 
					GM.outputMessage(ex);
				}
			}
		}
	}

	/**
	 * 程序入口
	 * @param args String[]
	 */
	public static void main(final String[] args) {
		mainInit();
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		// The product name, the "esprocdesk" key, the value 4 and "ralbetix_port" are passed to the
		// same check that RalbetixSE calls with "ralbetix" and 5.
		check(splashFile, ii == null ? null : ii.getImage(), false,
				IdeSplMessage.get().getMessage("esprocdesk.productname"), "esprocdesk", 4, "ralbetix_port");
		// The Thread object is used only as a Runnable. Its run executes on the event dispatch
		// thread and is never started as a new thread.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				initLNF();
				loadExtLibs();
				try {
					String openFile = prepareEnv(args);
					// This runs before the frame is built, so the add-in flag is set by the time
					// windowActivated reads it.
					initSystemConfig();
					RalbetixDesk frame = new RalbetixDesk(openFile);
					showFrame(frame);
				} catch (Throwable t) {
					// On any startup failure, the stack trace is printed and a dialog is
					// attempted. A failure of the dialog itself is ignored, and the process exits
					// with status 0.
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
	 * 获取发布日期
	 * @return String
	 */
	public String getReleaseDate(){
		return RELEASE_DATE;
	}

	static void initSystemConfig() {
		loadSystemConfig();
	}
}
