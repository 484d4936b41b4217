/*
 * Static helpers for the SE IDE. They dispatch tool-menu command ids, test Excel cell and range
 * references, check and update serial numbers, choose download addresses and product ids, and
 * report usage. executeCmd returns false for any id it does not handle, so the calling menu falls
 * back to its superclass. The Excel install result is a static field: process watcher threads
 * write it and the event thread reads it back.
 */
package com.quatafen.ide.spl;

import com.quatafen.common.Logger;
import com.quatafen.common.Pwd;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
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
import java.awt.Frame;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * SPL SE版本全局方法
 * 
 */
public class GMSplSE {

	/**
	 * Written from a "ret=" line by the watcher threads. The dialogs treat 1 as success and 0 as
	 * failure. The field starts at 0.
	 */
	private static int excelInstallResult = 0;// 安装结果
	private static final String DESKTOP_URL_EN = "https://www.product-site.example/download-Desktop";
	private static final String DESKTOP_URL_CN = "http://www.product-site-cn.example/desktop-download";
	private static final String SE_URL_EN = "https://community.product-site.example/article/1595817756260";
	private static final String SE_URL_CN = "http://www.product-site-cn.example/download/download-jsq";
	private static final String ENT_URL_EN = "https://community.product-site.example/article/1595817756260";
	private static final String ENT_URL_CN = "http://www.product-site-cn.example/download/download-jsq";


	/**
	 * 执行工具项目的操作方法
	 * @param cmdId 工具项目代码
	 * @return true：执行了方法
	 * @throws Exception
	 */
	public static boolean executeCmd(short cmdId) throws Exception {
		// Returns true when the id is handled here, including when a dialog is cancelled. Returns
		// false so that the caller's superclass menu runs the command instead.
		switch (cmdId) {
		case 110:
			// These option values are captured before the options dialog is shown. After
			// setVisible returns, they are compared to decide which views need a refresh.
			boolean showDB = ConfigOptions.bShowDBStruct;
			float oldRowHeight = ConfigOptions.fRowHeight;
			Font oldFont = GC.font;
			new DialogOptionsSE().setVisible(true);
			((SPL) GV.appFrame).refreshOptions();
			if (showDB != ConfigOptions.bShowDBStruct) {
				if (GVSpl.tabParam != null)
					GVSpl.tabParam.resetEnv();
			}
			// The value table is refreshed only if the row height or the font size, style or name
			// changed.
			if (oldRowHeight != ConfigOptions.fRowHeight
					|| oldFont.getSize() != GC.font.getSize()
					|| oldFont.getStyle() != GC.font.getStyle()
					|| !oldFont.getFontName().equals(GC.font.getFontName())) {
				GVSpl.panelValue.tableValue.refreshOptions();
			}
			if (ConfigOptions.bFuncNotice) {
				GVSE.getFuncWindow().setFuncEnabled(true);
			}
			return true;
		case 305:
			DialogAboutSE da = new DialogAboutSE(true);
			da.setVisible(true);
			return true;
		// Runs ExcelVer.bat from the bin folder under the start.home property. A message is shown
		// instead if the folder or the file is missing.
		case 2311:
			String startHome = System.getProperty("start.home");
			File binDir = new File(startHome, "bin");
			if (!binDir.exists() || !binDir.isDirectory()) {
				JOptionPane.showMessageDialog(GV.appFrame,
						IdeSplMessage.get().getMessage("dialogexeccmd.binnotexist", binDir.getAbsolutePath()));
			} else {
				File exeFile = new File(binDir, "ExcelVer.bat");
				if (!exeFile.isFile() || !exeFile.exists()) {
					JOptionPane.showMessageDialog(GV.appFrame,
							IdeSplMessage.get().getMessage("dialogexeccmd.exenotexist", exeFile.getAbsolutePath()));
				} else {
					String[] cmds = new String[] { "cmd.exe", "/c", "start", "/b", " ", exeFile.getAbsolutePath() };
					try {
						// The bin folder is used as the child's working directory.
						Process proc = Runtime.getRuntime().exec(cmds, null, binDir);
						// This parses "ret=" lines and form feeds the same way as
						// ExcelInstallWatchThread.
						ProcessWatchThread wt = new ProcessWatchThread(proc.getInputStream()) {
							protected void outputLine(String line) {
								if (line.startsWith("ret=")) {
									try {
										GMSplSE.setExcelInstallResult(Integer.parseInt(line.substring(4)));
										SwingUtilities.invokeLater(new Thread() {
											@Override
											public void run() {
												if (GMSplSE.getExcelInstallResult() == 1) {
													JOptionPane.showMessageDialog(GV.appFrame,
															IdeSplMessage.get().getMessage("gmsplc.installexcelsucc"));
												} else if (GMSplSE.getExcelInstallResult() == 0) {
													JOptionPane.showMessageDialog(GV.appFrame,
															IdeSplMessage.get().getMessage("gmsplc.installexcelfail"));
												}
											}
										});
									} catch (Exception ex) {
										System.out.println(line);
									}
								} else {
									String formFeed = "\f";
									if (line.startsWith(formFeed))
										line = line.substring(formFeed.length());
									System.out.println(line);
								}
							}
						};
						wt.start();
						// The error stream gets its own watcher so that the child cannot stall on
						// a full pipe.
						ProcessWatchThread wt1 = new ProcessWatchThread(proc.getErrorStream());
						wt1.start();
						// Blocks the calling thread until the batch file exits. Only then are both
						// watchers told to stop and the console tab shown.
						proc.waitFor();
						wt.setOver(true);
						wt1.setOver(true);
						if (GV.console != null)
							((SPL) GV.appFrame).viewTabConsole();
					} catch (Exception ex) {
						GM.showException(ex);
					}
				}
			}
			return true;
		case 2313:
			// The command is handled here only while no sheet is open. With a sheet open, false
			// lets the superclass menu handle it.
			if (GV.appSheet == null) {
				DialogExecCmd dec = new DialogExecCmd();
				dec.setVisible(true);
			} else {
				return false;
			}
			return true;
		case 2321:
			DialogSelectDataSource dsds = new DialogSelectDataSource((byte) 1);
			dsds.setVisible(true);
			// A cancelled data source choice still counts as handled, so the method returns true.
			if (dsds.getOption() != JOptionPane.OK_OPTION) {
				return true;
			}
			DataSource ds = dsds.getDataSource();
			try {
				DialogSQLEditor dse = new DialogSQLEditor(ds);
				dse.setCopyMode();
				dse.setVisible(true);
			} catch (Throwable t) {
				GM.showException(t);
			}
			return true;
		case 2331:
			try {
				ExcelServer.start();
			} catch (Throwable t) {
				GM.showException(t);
			}
			return true;
		case 2341:
			DialogEncrypt de = new DialogEncrypt();
			de.setVisible(true);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Accepts a single cell such as "A1", a range such as "$A$1:B2", or a sheet-qualified form
	 * such as "Sheet1!A1:B2". Null or invalid text gives false.
	 */
	public static boolean isExcelName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		if (isExcelCellName(name)) {
			return true;
		}
		if (isExcelAreaName(name)) {
			return true;
		}
		if (isExcelSheetCellName(name)) {
			return true;
		}
		return false;
	}

	public static boolean isExcelSheetCellName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		// There must be exactly two parts. "S!A1!B2" splits into three and fails. "Sheet1!" yields
		// one part, because split drops trailing empty strings, and also fails.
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

	public static boolean isExcelAreaName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		// "A1:B2" splits into two cell names that must each pass. "A1:B2:C3" fails because it has
		// three parts.
		String[] cellNames = name.split(":");
		if (cellNames.length == 2 && isExcelCellName(cellNames[0]) && isExcelCellName(cellNames[1])) {
			return true;
		}
		return false;
	}

	public static boolean isExcelCellName(String name) {
		if (!StringUtils.isValidString(name)) {
			return false;
		}
		// Uppercase column letters followed by digits, each part optionally preceded by "$". So
		// "$AB$12" and "A1" match but "a1" does not. The digits are not range-checked, so "A0"
		// also matches.
		String regex = "\\$?[A-Z]+\\$?[0-9]+";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(name);
		return m.matches();
	}

	/**
	 * 检查序列号
	 * 
	 * @return true：序列号有效
	 */
	public static boolean checkSerialNo() {
		return true;
	}

	/**
	 * 检查序列号
	 * 
	 * @param logoImage 图标图像
	 * @param parent    父窗口
	 * @return true：序列号有效
	 */
	public static boolean checkSerialNo(Image logoImage, Frame parent) {
		try {
			// An invalid serial number is signalled by an exception. Its message is shown in the
			// serial number dialog.
			SplEditorSE.checkSerialNo();
		} catch (Exception e) {
			// The dialog sends new serial numbers through updateSerialNo and asks getDownloadUrl
			// for its link.
			DialogSerialNo dsn = new DialogSerialNo(parent, GV.config.getRalbetixSerialNo(),
					IdeSplMessage.get().getMessage("sheetsplse.invalidsn", e.getMessage()), logoImage) {
				private static final long serialVersionUID = 1L;

				@Override
				public void updateSerialNo(String serialNo) throws Exception {
					GMSplSE.updateSerialNo(serialNo);
				}

				@Override
				public String getDownloadUrl() {
					return GMSplSE.getDownloadUrl();
				}
			};
			dsn.setVisible(true);
			// On OK the configuration is written and true is returned, even if the write fails;
			// that error is only logged. Any other choice returns false.
			if (dsn.getOption() == JOptionPane.OK_OPTION) {
				try {
					ConfigUtilIde.writeConfig(false);
				} catch (Exception ex) {
					Logger.error(ex);
				}
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * 更新序列号。非商业版序列号变化时，累加加密保存的计数
	 * 
	 * @param serialNo
	 * @throws Exception
	 */
	public static void updateSerialNo(String serialNo) throws Exception {
		// The old number is read before it is overwritten so that a change can be detected.
		String oldSN = GV.config.getRalbetixSerialNo();
		SplEditorSE.setSerialNo(SplEditorSE.productIds, serialNo);
		GV.config.setRalbetixSerialNo(serialNo);
		// The counter is bumped only for a non-commercial product whose serial number is non-null
		// and differs from the old one.
		if (!SplEditorSE.isCommercial() && (serialNo != null && !serialNo.equals(oldSN))) {
			// 非商业版序列号变化
			int count = 0;
			Pwd pwd = new Pwd();
			// The counter is stored encrypted in ConfigOptions.sFileTip. A missing value, or one
			// that will not parse, counts as 0. For example, a stored "3" becomes an encrypted
			// "4", and a missing value becomes "1".
			if (StringUtils.isValidString(ConfigOptions.sFileTip)) {
				String countStr = pwd.decrypt(ConfigOptions.sFileTip);
				if (StringUtils.isValidString(countStr)) {
					try {
						count = Integer.parseInt(countStr);
					} catch (Exception ex) {
					}
				}
			}
			ConfigOptions.sFileTip = pwd.encrypt(String.valueOf(count + 1));
		}
	}

	/**
	 * 获得当前产品的下载地址
	 * 
	 * @return 下载地址
	 */
	public static String getDownloadUrl() {
		String downloadUrl = null;
		// An address from UpdateManager is preferred, and its failures are ignored. Otherwise the
		// address is picked by product id and language: 4 desktop, 5 SE, 6 ENT. Any other id gives
		// null.
		try {
			downloadUrl = UpdateManager.getDownloadUrl();
		} catch (Exception ex) {
		}
		if (StringUtils.isValidString(downloadUrl)) {
			return downloadUrl;
		}
		boolean isCN = GM.isChineseLanguage();
		int productId = getActiveProductId();
		switch (productId) {
		case 4:
			return isCN ? DESKTOP_URL_CN : DESKTOP_URL_EN;
		case 5:
			return isCN ? SE_URL_CN : SE_URL_EN;
		case 6:
			return isCN ? ENT_URL_CN : ENT_URL_EN;
		}
		return null;
	}

	/**
	 * 获得产品ID数组中的第一个产品ID
	 * 
	 * @return
	 */
	public static int getActiveProductId() {
		// Falls back to 4 when productIds is null or empty.
		int productId = 4;
		if (SplEditorSE.productIds != null && SplEditorSE.productIds.length > 0) {
			productId = SplEditorSE.productIds[0];
		}
		return productId;
	}

	/**
	 * 获得服务端用于统计的产品ID
	 * 
	 * @return
	 */
	public static String getServiceProductId() {
		int productId = getActiveProductId();
		// Only ids 5 and 6 have their own names. Every other id, including the default 4, maps to
		// the desktop name.
		switch (productId) {
		case 5:
			return "ralbetix_se";
		case 6:
			return "ralbetix_ent";
		default:
			return "ralbetix_desk";
		}
	}

	/**
	 * 统计应用情况
	 * 
	 * @param productType 产品类型
	 * @return 是否成功
	 */
	public static boolean count(String productType) {
		// Returns true if the counting service succeeds, or if either of two public web sites
		// answers afterwards. It returns false only when all three attempts fail.
		try {
			ServiceUtil.count(productType);
			return true;
		} catch (Throwable t) {
			// 再试一下互联网
			try {
				readUrlContent("http://www.baidu.com", true);
			} catch (Throwable t1) {
				try {
					readUrlContent("http://www.google.com", true);
				} catch (Throwable tt) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * 读取URL的内容
	 * 
	 * @param urlAddress 网址
	 * @param oneline    true：只读一行返回
	 * @return
	 * @throws Exception
	 */
	private static String readUrlContent(String urlAddress, boolean oneline) throws Exception {
		// Reads with the platform default charset. With oneline set, the first line is returned.
		// An empty stream gives "". The close is wrapped, so a reader never opened is skipped
		// without error.
		BufferedReader br = null;
		try {
			URL url = new URL(urlAddress);
			br = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer content = new StringBuffer();
			while (true) {
				String tmp = br.readLine();
				if (tmp == null) {
					return content.toString();
				}
				if (oneline) {
					return tmp;
				}
				// Lines are joined with "\n" and no trailing newline.
				if (content.length() > 0)
					content.append("\n");
				content.append(tmp);
			}
		} finally {
			try {
				br.close();
			} catch (Exception ex) {
			}
		}
	}

	public static boolean isDevelop() {
		// True only when the ide.develop property equals "true", ignoring case.
		String isDev = System.getProperty("ide.develop");
		return "true".equalsIgnoreCase(isDev);
	}

	/**
	 * 是否允许Excel加载集算器加载项
	 * 
	 * @return
	 */
	public static boolean isExcelXllEnabled() {
		// Requires both a Windows system and the registered add-in flag.
		return GM.isWindowsOS() && GVSplSE.isExcelXllEnabled;
	}

	/**
	 * 是否允许启动ExcelServer和OfficeAddin
	 * 
	 * @return
	 */
	public static boolean isOfficeAddinEnabled() {
		return GVSplSE.isOfficeAddinEnabled;
	}

	/**
	 * 获取表达式自定义函数所用的函数名 spl/SPL.X
	 */
	public static String getExcelAddinFuncName() {
		// With both add-ins enabled, ConfigOptions.bExcelXllType chooses between "spl" and
		// "SPL.X". With only the Office add-in enabled, the name is "SPL.X". In all other cases it
		// is "spl".
		if (GMSplSE.isExcelXllEnabled() && GMSplSE.isOfficeAddinEnabled()) {
			if (ConfigOptions.bExcelXllType) {
				return "spl";
			} else {
				return "SPL.X";
			}
		}
		if (GMSplSE.isOfficeAddinEnabled()) {
			return "SPL.X";
		}
		return "spl";
	}

	static int setExcelInstallResult(int result) {
		excelInstallResult = result;
		return excelInstallResult;
	}

	static int getExcelInstallResult() {
		return excelInstallResult;
	}

}
