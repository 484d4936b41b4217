/*
 * Desktop entry point that runs the RalbetixSE startup with its own product name and license-check
 * arguments, and turns on Excel support before the main frame is created. main runs the license
 * check with a splash window on the calling thread, then builds and shows the frame on the Swing
 * event thread. Any failure during frame setup is printed, shown if possible, and ends the
 * process.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * 集算器程式设计器
 *
 */
public class RalbetixDesk extends RalbetixSE{
	private static final long serialVersionUID = 1L;
	public static final String RELEASE_DATE = "2024-06-02";
	
	public RalbetixDesk(String openFile)
	{
		super(openFile);
	}
	
	//替换界面标题
	public String getProductName(){
		return IdeSplMessage.get().getMessage("esprocdesk.productname");
	}

	//打开Excel功能
	private static void enableExcel() {
		GVSplSE.isExcelEnabled = true;
	}
	
	/**
	 * 程序入口
	 * @param args String[] 
	 */
	public static void main(final String[] args) {
		mainInit();
		
		String splashFile = getSplashFile();
		ImageIcon ii = GMSpl.getLogoImage(true);
		
		//检查授权
		check(splashFile, ii == null ? null: ii.getImage(), true, IdeSplMessage.get().getMessage("esprocdesk.productname"), "esprocdesk", 4);
		
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				SPL.initLNF();
				SPL.loadExtLibs();
				String openFile = null;
				try {
					openFile = SPL.prepareEnv(args);
					// Excel support must be switched on before the frame is built, because
					// MenuBaseSE.getToolMenu reads GVSplSE.isExcelEnabled when it builds the tool
					// menu.
					initExcelSupport();
					RalbetixDesk frame = new RalbetixDesk(openFile);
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
	
	
	public String getReleaseDate(){
		return RELEASE_DATE;
	}
	
	static void initExcelSupport() {
		enableExcel();
	}
}
