/*
 * Runs a single-process server console window. main loads custom functions and, through reflection
 * on an optional cloud class, a remote store; it then reads the config, shows a splash, builds the
 * console, and finishes setup on the Swing event thread. Each server start arms a shared timer
 * that checks elapsed run time every minute and shuts the console down once limitTime is passed,
 * unless limitTime is non-positive. quit hands the remote store back to the same reflective class
 * to close it.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.resources.ParallelMessage;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * 单进程企业版服务器控制台界面
 *
 */
public class EsprocsEE extends UnitServerConsole {
	private static final long serialVersionUID = 1L;
	private static String logoFile = "esprocsee_logo.png";
	private Object remoteStore = null; // ECloud的远程存储

	private static long limitTime = 172800000;// 2天
	private static Timer timer = null;

	public EsprocsEE(String specifyHost, int specifyPort) {
		super(specifyHost, specifyPort);
	}

	/**
	 * 注册自定义函数，并初始化远程存储
	 */
	public static Object loadQFunctions() {
		// Custom functions load before the reflective call. Any failure is logged and yields null,
		// so startup carries on without a remote store; this includes the class being absent or
		// initRemoteStore rethrowing.
		try {
			FunctionLib.loadCustomFunctions("splfunctions.properties");
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("loadQFunctions");
			m.invoke(clz);
			return initRemoteStore();
		} catch (Throwable t) {
			Logger.error(t);
			return null;
		}
	}

	public static Object initRemoteStore() {
		try {
			// A missing class gives null, while a failure from loading the config or from
			// initQJDBC is rethrown unchecked.
			BrirotecConfig config = ServerConsole.loadBrirotecConfig();
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("initQJDBC", BrirotecConfig.class);
			return m.invoke(clz, config);
		} catch (ClassNotFoundException ex) {
			// 异常信息：java.lang.ClassNotFoundException:
			// com.quatafen.ecloud.ide.GMCloud
			return null;
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
	}

	public static void closeRemoteStore(Object remoteStore) {
		if (remoteStore == null)
			return; // 无企业版包时remoteStore为null
		try {
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("closeRemoteStore", Object.class);
			m.invoke(clz, remoteStore);
			Logger.info("Remote store is closed.");
		} catch (ClassNotFoundException ex) {
			// 异常信息：java.lang.ClassNotFoundException:
			// com.quatafen.ecloud.ide.GMCloud
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	/**
	 * Called only from the event-thread task in main, so quit sees the store loaded before the
	 * window appeared.
	 */
	private void setRemoteStore(Object store) {
		remoteStore = store;
	}

	/**
	 * 退出
	 */
	public void quit() {
		closeRemoteStore(remoteStore);
	}

	/**
	 * 运行超时退出
	 */
	private void exitOverTime() {
		Logger.severe(ParallelMessage.get().getMessage("UnitServerConsole.over48"));
		// Runs on the timer thread, not the Swing thread.
		instance.shutDown();
		timer.cancel();
	}

	@Override
	public synchronized void serverStarted(int atPort) {
		super.serverStarted(atPort);

		// timer is static, so a restart cancels the previous timer and only one run-time check
		// stays active.
		if (timer == null) {
			timer = new Timer();
		} else {
			timer.cancel();
			timer = new Timer();
		}

		// Captured per start, so the limit counts from the latest start rather than from launch.
		final long START_TIME = System.currentTimeMillis();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// limitTime is read on each tick, so setting it to -1 after the timer is armed
				// still stops the shutdown.
				if (limitTime <= 0)
					return;
				long usedTime = System.currentTimeMillis() - START_TIME;
				// With a 10 s delay and 60 s period, shutdown comes at most about one period after
				// the limit is crossed.
				if (usedTime > limitTime) {
					exitOverTime();
				}
			}
		};
		// 等待10秒后开始，每分钟检测一次运行时间
		timer.schedule(tt, 10000, 60000);
	}

	private static EsprocsEE instance;

	public static void main(String[] args) {
		final Object rs = loadQFunctions();
		if (rs != null)
			Logger.info("Remote store is loaded.");
		// prepareArgs yields the host at index 0 (may be null) and the port as an Integer at index
		// 1.
		Object[] obj = prepareArgs(args);
		String specifyHost = (String) obj[0];
		int specifyPort = ((Integer) obj[1]).intValue();
		ServerConsole.setDefaultLNF();
		// A config failure is only printed; startup continues with GV.config left unset.
		try {
			ConfigOptions.load2(false, false);
			BrirotecConfig rc = ServerConsole.loadBrirotecConfig();
			GV.config = rc;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		final String splashFile = RalbetixSE.getSplashFile();
		ImageIcon ii = IdeUtil.getLogoImage(true, logoFile);
		// Keeps the text after the first space, e.g. "X Y Z" becomes "Y Z"; after trim a space can
		// never sit at index 0.
		String name = UNITSERVER.trim();
		int index = name.indexOf(" ");
		if (index > 0)
			name = name.substring(index + 1);
		final DialogSplash ds = RalbetixSE.check(splashFile, ii == null ? null
				: ii.getImage(), true, name, "", 6);
		instance = new EsprocsEE(specifyHost, specifyPort);
		final String sHost = specifyHost;
		// The Thread is used only as a Runnable; run executes on the event thread, not on a new
		// thread.
		SwingUtilities.invokeLater(new Thread() {
			@Override
			public void run() {
				instance.setRemoteStore(rs);
				ds.dispose();
				instance.setVisible(true);
				// Set before clickStart, so the limit is already off when the timer task first
				// runs.
				if (SplEditorSE.isCommercial())
					EsprocsEE.limitTime = -1;
				// A host on the command line means auto-start; if starting throws, the console
				// quits.
				if (sHost != null) {
					try {
						instance.clickStart();
					} catch (Exception x) {
						instance.jBQuit_actionPerformed(null);
					}
				}
			}
		});
	}

}
