/*
 * Runs the IDE menu commands this edition adds and returns false for any id it does not handle, so
 * the caller can pass that id on to its superclass. Serial-number updates write to the shared
 * GV.config and SplEditorSE state, and can also raise an encrypted counter kept in
 * ConfigOptions.sFileTip. The download link and the service product name both come from the first
 * entry of SplEditorSE.productIds, which defaults to 4. Other helpers check Excel cell and range
 * references and choose the Excel add-in function prefix from two GVSplSE flags.
 */
package com.quatafen.ide.spl;

import com.quatafen.common.Pwd;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.GVSE;
import com.quatafen.ide.common.ServiceUtil;
import com.quatafen.ide.common.dialog.DialogSQLEditor;
import com.quatafen.ide.common.dialog.DialogSelectDataSource;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogAboutSE;
import com.quatafen.ide.spl.dialog.DialogEncrypt;
import com.quatafen.ide.spl.dialog.DialogExecCmd;
import com.quatafen.ide.spl.dialog.DialogOptionsSE;
import com.quatafen.ide.spl.dialog.DialogSerialNo;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.ide.spl.update.UpdateManager;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

//esproc专有的菜单命令
public class GMSplSE {
	// 执行esproc相关命令
	public static boolean executeCmd(short cmdId) throws Exception {
		// 执行命令
		switch (cmdId) {
		case GCSplSE.iEXEC_CMD: // 执行命令
			// The command dialog opens only when no sheet is active; with a sheet open this
			// returns false, so the caller's own handler runs the command.
			if (GV.appSheet == null) {
				DialogExecCmd dec = new DialogExecCmd();
				dec.setVisible(true);
				return true;
			}
			return false;
		case 110: // 选项
			// These settings are saved before the modal options dialog so that the checks below
			// can see what changed and refresh only the views affected.
			boolean showDB = ConfigOptions.bShowDBStruct;
			float oldRowHeight = ConfigOptions.fRowHeight;
			Font oldFont = GC.font;
			DialogOptionsSE dos = new DialogOptionsSE();
			dos.setVisible(true);
			((IDEBase) GV.appFrame).refreshOptions();
			if (showDB != ConfigOptions.bShowDBStruct.booleanValue()) {
				if (GVSpl.tabParam != null) {
					GVSpl.tabParam.resetEnv();
				}
			}
			// Any change to row height or to font size, style or name refreshes the value table;
			// for example, changing only bold still triggers it.
			if (oldRowHeight != ConfigOptions.fRowHeight.floatValue() || oldFont.getSize() != GC.font.getSize()
					|| oldFont.getStyle() != GC.font.getStyle() || !oldFont.getFontName().equals(GC.font.getFontName())) {
				GVSpl.panelValue.tableValue.refreshOptions();
			}
			if (ConfigOptions.bFuncNotice)
				GVSE.getFuncWindow().setFuncEnabled(true);

			return true;
		case 305: // 关于
			DialogAboutSE da = new DialogAboutSE(true);
			da.setVisible(true);
			return true;
		case 2451: // 序列号
			ImageIcon ii = GMSpl.getLogoImage(true);
			// The subclass sends the dialog's save back to updateSerialNo here, then checks
			// expiration again, and gets its download link from getDownloadUrl.
			DialogSerialNo dsn = new DialogSerialNo(GV.appFrame, GV.config.getRalbetixSerialNo(), null,
					ii == null ? null : ii.getImage(), true) {
				private static final long serialVersionUID = 1L;

				@Override
				public void updateSerialNo(String serialNo) throws Exception {
					GMSplSE.updateSerialNo(serialNo); // 更新序列号
					IDEBase.checkExpirationSystem(); // 检查过期
				}

				@Override
				public String getDownloadUrl() {
					return GMSplSE.getDownloadUrl();
				}
			};
			dsn.setVisible(true);
			return true;
		case GCSplSE.iEXCEL_PLUGIN: // 注册Excel插件
			// 运行bin目录下的ExcelVer.bat
			String startHome = System.getProperty("start.home");
			File binDir = new File(startHome, "bin");
			if (!(binDir.exists() && binDir.isDirectory())) {
				JOptionPane.showMessageDialog(GV.appFrame,
						IdeSplMessage.get().getMessage("dialogexeccmd.binnotexist", binDir.getAbsolutePath()));
				return true;
			}

			File exeFile = new File(binDir, "ExcelVer.bat");
			if (!(exeFile.isFile() && exeFile.exists())) {
				JOptionPane.showMessageDialog(GV.appFrame,
						IdeSplMessage.get().getMessage("dialogexeccmd.exenotexist", exeFile.getAbsolutePath()));
				return true;
			}

			// The /b switch stops start from opening a new window, and the blank element is passed
			// as start's title argument ahead of the script path.
			String[] cmds = new String[6];
			cmds[0] = "cmd.exe";
			cmds[1] = "/c";
			cmds[2] = "start";
			cmds[3] = "/b";
			cmds[4] = " ";
			cmds[5] = exeFile.getAbsolutePath();

			try {
				Process proc = Runtime.getRuntime().exec(cmds, null, binDir);
				// Standard output is scanned for ret=<n>: a value of 1 reports success, 0 reports
				// failure, and any other number shows nothing. A value that cannot be parsed is
				// printed, and any other line is printed with a leading form feed removed.
				ProcessWatchThread t = new ProcessWatchThread(proc.getInputStream()) {
					@Override
					protected void outputLine(String line) {
						if (line.startsWith("ret=")) {
							try {
								excelRet = Integer.parseInt(line.substring(4));
								// The message is posted with invokeLater because outputLine runs
								// on the watcher thread, not the Swing thread.
								SwingUtilities.invokeLater(new Thread() {
									@Override
									public void run() {
										if (excelRet == 1) {
											JOptionPane.showMessageDialog(GV.appFrame,
													IdeSplMessage.get().getMessage("gmsplc.installexcelsucc"));
										} else if (excelRet == 0) {
											JOptionPane.showMessageDialog(GV.appFrame,
													IdeSplMessage.get().getMessage("gmsplc.installexcelfail"));
										}
									}
								});
							} catch (Exception e) {
								System.out.println(line);
							}
						} else {
							String S_F = "\f";
							if (line.startsWith(S_F)) {
								line = line.substring(S_F.length());
							}
							System.out.println(line);
						}
					}
				};
				t.start();
				// A second watcher reads the error stream so that the script cannot stall on a
				// full pipe.
				ProcessWatchThread t1 = new ProcessWatchThread(proc.getErrorStream());
				t1.start();
				// This blocks the calling thread until the script exits, then stops both watchers.
				proc.waitFor();
				t.setOver(true);
				t1.setOver(true);
				if (GV.console != null) {
					((IDEBase) GV.appFrame).viewTabConsole();
				}
			} catch (Exception e) {
				GM.showException(GV.appFrame, e);
			}
			return true;
		case GCSplSE.iSQLGENERATOR: // SQL生成器
			DialogSelectDataSource dsds = new DialogSelectDataSource((byte) 1);
			dsds.setVisible(true);
			// Cancelling the data-source chooser ends the command. Any Throwable from the SQL
			// editor is shown to the user, not rethrown.
			if (dsds.getOption() != JOptionPane.OK_OPTION)
				return true;

			DataSource ds = dsds.getDataSource();
			try {
				DialogSQLEditor dse = new DialogSQLEditor(ds);
				dse.setCopyMode();
				dse.setVisible(true);
			} catch (Throwable ex) {
				GM.showException(GV.appFrame, ex);
			}
			return true;

		case GCSplSE.iEXCEL_SERVER: // Excel服务
			try {
				ExcelServer.start();
			} catch (Throwable ex) {
				GM.showException(GV.appFrame, ex);
			}
			return true;
		case GCSplSE.iSPLX_ENCRYPT: // 加密
			try {
				// checkEncrypt signals that encryption is unavailable by throwing; its message is
				// shown and the dialog is skipped.
				SplEditorSE.checkEncrypt();
			} catch (Exception e) {
				JOptionPane.showMessageDialog(GVSpl.appFrame, e.getMessage());
				return true;
			}
			DialogEncrypt de = new DialogEncrypt();
			de.setVisible(true);
			return true;

		default:
			return false;
		}
	}

	/**
	 * Holds the last ret value parsed from the plug-in script's output; it is static so the posted
	 * Runnable can read it.
	 */
	static int excelRet = 0;

	private static final String DOWNLOAD_URL_DESK_EN = "https://www.product-site.example/download-Desktop";
	private static final String DOWNLOAD_URL_DESK_ZH = "http://www.product-site-cn.example/desktop-download";
	private static final String DOWNLOAD_URL_SE_EN = "https://community.product-site.example/article/1595817756260";
	private static final String DOWNLOAD_URL_SE_ZH = "http://www.product-site-cn.example/download/download-jsq";
	private static final String DOWNLOAD_URL_EE_EN = "https://community.product-site.example/article/1595817756260";
	private static final String DOWNLOAD_URL_EE_ZH = "http://www.product-site-cn.example/download/download-jsq";

	// 是否Excel单元格或区域名称，可带sheet名（sheet!A1）
	public static boolean isExcelName(String cellReference) {
		if (!StringUtils.isValidString(cellReference)) {
			return false;
		}
		// At most one ! is allowed. For example, Sheet1!A1:B2 splits into sheet Sheet1 and range
		// A1:B2, while a!b!C3 is rejected, and so is !A1 because its sheet name is blank.
		String[] parts = cellReference.split("!");
		if (parts.length > 2) {
			return false;
		}
		String sheetName = "";
		String cellName = cellReference;
		if (parts.length == 2) {
			sheetName = parts[0].trim();
			cellName = parts[1].trim();
			if (!StringUtils.isValidString(sheetName)) {
				return false;
			}
		}
		if (isExcelCellName(cellName)) {
			return true;
		}
		if (isExcelAreaName(cellName)) {
			return true;
		}
		return false;
	}

	// 是否带sheet名的Excel单元格或区域名称
	public static boolean isExcelSheetCellName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		// Unlike isExcelName, the sheet part is required and neither part is trimmed, so "S! A1"
		// fails.
		String[] names = name.split("!");
		if (names.length == 2) {
			String sheetName = names[0];
			if (!StringUtils.isValidString(sheetName)) {
				return false;
			}
			String cellName = names[1];
			if (isExcelCellName(cellName)) {
				return true;
			}
			if (isExcelAreaName(cellName)) {
				return true;
			}
		}
		return false;
	}

	// 是否Excel区域名称，如A1:B2
	public static boolean isExcelAreaName(String cellReference) {
		if (!StringUtils.isValidString(cellReference)) {
			return false;
		}
		String[] cellNames = cellReference.split(":");
		// Exactly two valid cells around one colon are needed: A1:B2 passes, while A1:B2:C3 and
		// A1: fail. The two cells may be in any order.
		if (cellNames.length == 2 && isExcelCellName(cellNames[0]) && isExcelCellName(cellNames[1])) {
			return true;
		}
		return false;
	}

	// 是否Excel单元格名称
	public static boolean isExcelCellName(String cellName) {
		if (!StringUtils.isValidString(cellName)) {
			return false;
		}
		// The pattern is upper-case letters, then digits, each optionally followed by $. So AB12,
		// A$1 and AB12$ match, while a1, $A$1 and A1B do not.
		String cellNameRegex = "^[A-Z]+(\\$)?\\d+(\\$)?$";
		return cellName.matches(cellNameRegex);
	}

	public static void updateSerialNo(String serialNo) throws Exception {
		updateSerialNo(serialNo, true);
	}

	// 设置序列号
	public static void updateSerialNo(String serialNo, boolean isRalbetix) throws Exception {
		// A blank serial clears the config value, calls deleteSN and then throws, so the serial
		// dialog sees the failure.
		if (!StringUtils.isValidString(serialNo)) {
			GV.config.setRalbetixSerialNo(null);
			SplEditorSE.deleteSN();
			throw new Exception(SplEditorSE.getNoSNMessage());
		}
		// The old value is read before overwriting it, so the counter only moves when the serial
		// really changes.
		String oldSN = GV.config.getRalbetixSerialNo();
		SplEditorSE.setSerialNo(SplEditorSE.productIds, serialNo);
		GV.config.setRalbetixSerialNo(serialNo);
		// 更新试用次数
		if (isRalbetix && SplEditorSE.isTrial() && serialNo != null && !serialNo.equals(oldSN)) {
			// A missing, blank or unparsable stored count counts as 0, so the first change stores
			// 1 and a stored 2 becomes 3, re-encrypted.
			int count = 0;
			Pwd pwd = new Pwd();
			if (StringUtils.isValidString(ConfigOptions.sFileTip)) {
				String countStr = pwd.decrypt(ConfigOptions.sFileTip);
				if (StringUtils.isValidString(countStr)) {
					try {
						count = Integer.parseInt(countStr);
					} catch (Exception e) {
					}
				}
			}
			ConfigOptions.sFileTip = pwd.encrypt(String.valueOf(count + 1));
		}
	}

	public static boolean checkSerialNo() {
		return true;
	}

	// 获取下载地址
	public static String getDownloadUrl() {
		// The update manager's link wins, and its errors are ignored. Otherwise a fixed link is
		// chosen by product id and by Chinese or other language; ids outside 4 to 7 give null.
		String downloadUrl = null;
		try {
			downloadUrl = UpdateManager.getDownloadUrl();
		} catch (Exception e) {
		}
		if (StringUtils.isValidString(downloadUrl)) {
			return downloadUrl;
		}
		boolean isCN = GM.isChineseLanguage();
		int productId = getActiveProductId();
		switch (productId) {
		case 4: // 桌面版
			return isCN ? DOWNLOAD_URL_DESK_ZH : DOWNLOAD_URL_DESK_EN;
		case 5:
			return isCN ? DOWNLOAD_URL_SE_ZH : DOWNLOAD_URL_SE_EN;
		case 6:
		case 7:
			return isCN ? DOWNLOAD_URL_EE_ZH : DOWNLOAD_URL_EE_EN;
		}
		return null;
	}

	public static int getActiveProductId() {
		// When productIds is null or empty the id is 4; otherwise the first entry is used.
		int productId = 4;
		if (SplEditorSE.productIds != null && SplEditorSE.productIds.length > 0) {
			productId = SplEditorSE.productIds[0];
		}
		return productId;
	}

	public static String getServiceProductId() {
		int productId = getActiveProductId();
		switch (productId) {
		case 4: // 桌面版
			return "ralbetix_desk";
		case 6:
		case 7:
			return "ralbetix_ent";
		}
		// Every id other than 4, 6 and 7 maps to "ralbetix_se".
		return "ralbetix_se";
	}

	// 调用服务器接口进行统计
	public static boolean count(String productType) {
		// This returns false only when the service call and both site reads all throw. Reaching
		// either public site counts as success.
		try {
			ServiceUtil.count(productType);
		} catch (Throwable t) {
			try {
				getContent("http://www.baidu.com", true);
			} catch (Throwable t1) {
				try {
					getContent("http://www.google.com", true);
				} catch (Throwable tt) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * With oneline set, this returns the first line, or an empty string if there is none.
	 * Otherwise it joins all lines with newlines and adds none at the end.
	 */
	private static String getContent(String urlAddress, boolean oneline) throws Exception {
		BufferedReader br = null;
		try {
			URL url = new URL(urlAddress);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer content = new StringBuffer();
			String tmp;
			while ((tmp = br.readLine()) != null) {
				if (oneline)
					return tmp;
				if (content.length() > 0) {
					content.append("\n");
				}
				content.append(tmp);
			}
			return content.toString();
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
	}

	// 开发时打开的标识
	public static boolean isDevelop() {
		String isDev = System.getProperty("ide.develop");
		// This is true only when ide.develop equals "true" in any case; if the property is unset,
		// the result is false.
		return "true".equalsIgnoreCase(isDev);
	}

	// 是否启用excelXll，仅支持windows操作系统
	public static boolean isExcelXllEnabled() {
		if (GM.isWindowsOS() && GVSplSE.isExcelXllEnabled.booleanValue()) {
			return true;
		}
		return false;
	}

	// 是否启用office addin
	public static boolean isOfficeAddinEnabled() {
		return GVSplSE.isOfficeAddinEnabled.booleanValue();
	}

	// 返回当前Excel addin的函数前缀
	public static String getExcelAddinFuncName() {
		// With both add-ins on, bExcelXllType picks spl over SPL.X. The office add-in alone gives
		// SPL.X, and every other case gives spl.
		if (isExcelXllEnabled() && isOfficeAddinEnabled()) {
			if (ConfigOptions.bExcelXllType) {
				return "spl";
			}
			return "SPL.X";
		} else if (isOfficeAddinEnabled()) {
			return "SPL.X";
		}
		return "spl";
	}

}
