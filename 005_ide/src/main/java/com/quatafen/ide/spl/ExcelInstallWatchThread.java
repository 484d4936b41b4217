/*
 * Watches the output of the child process that installs the Excel add-in. It turns a "ret=" line
 * into a stored result code plus a success or failure dialog, and echoes every other line to
 * standard output.
 */
package com.quatafen.ide.spl;

import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.resources.IdeSplMessage;

import java.io.InputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 监控安装Excel集算器加载项过程中子进程
 */
class ExcelInstallWatchThread extends ProcessWatchThread {

	/**
	 * 构造函数
	 * @param in 输入流
	 */
	ExcelInstallWatchThread(InputStream in) {
		super(in);
	}

	/**
	 * 输出某一行
	 * @param line 行
	 */
	protected void outputLine(String line) {
		// The result code is the text after the four-character prefix. For example, "ret=1" stores
		// 1 and shows the success message, and "ret=0" shows the failure message. Other numbers
		// are stored silently, and text that is not a number falls to the catch and is printed.
		if (line.startsWith("ret=")) {
			try {
				GMSplSE.setExcelInstallResult(Integer.parseInt(line.substring(4)));
				// The dialog is posted to the Swing event thread because this method runs on the
				// watcher thread.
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
			// Only one leading form feed is dropped before the line is printed.
			if (line.startsWith(formFeed)) {
				line = line.substring(formFeed.length());
			}
		    System.out.println(line);
		}
	}

}
