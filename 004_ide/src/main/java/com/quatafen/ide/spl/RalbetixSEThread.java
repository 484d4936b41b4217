package com.quatafen.ide.spl;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;

/**
 * 使用线程启动EsprocSE
 */
class RalbetixSEThread extends Thread {
	private final String[] args;
	/**
	 * 构造函数
	 * @param ss 参数数组
	 */
	RalbetixSEThread(final String[] ss) {
		super();
		args = ss;
	}
	/**
	 * 启动EsprocSE
	 */
	public void run() {
		// Same start order as RalbetixSE.main: look and feel, external libraries, environment,
		// custom functions, then the frame.
		RalbetixSE.initLNF();
		RalbetixSE.loadExtLibs();
		try {
			String openFile = RalbetixSE.prepareEnv(args);
			RalbetixSE.loadCustomFunctions();
			SPL frame = new SPL(openFile);
			RalbetixSE.showFrame(frame);
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				GM.showException(GV.appFrame, t);
			} catch (Exception e) {
			}
			// The process stops on any startup error, because no window remains to recover in.
			System.exit(0);
		}
	}

}
