/*
 * Enterprise-edition server console window. main loads extra functions and an optional remote
 * store, reads configuration and shows a splash. It then builds the single instance and, on the
 * Swing thread, attaches the store, shows the window and auto-starts when a host was given. The
 * optional cloud module is reached only by reflection, and a missing class is ignored. Each server
 * start arms a timer that shuts the server down once the time limit has passed, and quit closes
 * the remote store.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.ide.IdeUtil;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.ide.spl.dialog.DialogSplash;
import com.quatafen.resources.ParallelMessage;
import com.quatafen.server.UnitServerImpl;
import com.quatafen.server.unit.UnitServer;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * 集算器 Ralbetix Server企业版服务控制台
 *
 */
public class EsprocsEE extends UnitServerConsole {
	private static final long serialVersionUID = 1L; // 序列化版本ID
	private static String logoFile = "esprocsee_logo.png"; // logo文件名
	private Object remoteStore = null;

	// 试用版的运行时限，48小时
	private static long timeLimit = 1000L * 3600 * 48;
	private static Timer timer = null;
	private static EsprocsEE instance;
	private static boolean qLoaded = false;

	/**
	 * 构建服务控制台窗口
	 * 
	 * @param specifyHost
	 *            本机IP或主机名
	 * @param specifyPort
	 *            界面端口
	 */
	public EsprocsEE(String specifyHost, int specifyPort) {
		super(specifyHost, specifyPort);
	}

	boolean isEE() {
		return true;
	}

	UnitServer getUnitServerInstance(String host, int port) throws Exception {
		return UnitServerImpl.getInstance(host, port);
	}

	public static boolean isQLoaded() {
		return qLoaded;
	}

	public static Object loadQFunctions() {
		try {
			// Set before any loading step, so it stays true even if a later step throws. Every
			// Throwable is logged and null is returned.
			qLoaded = true;
			RalbetixEE.loadCustomFunctions();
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
			BrirotecConfig config = ServerConsole.loadBrirotecConfig();
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("initQJDBC", BrirotecConfig.class);
			return m.invoke(clz, config);
		} catch (ClassNotFoundException ex) {
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
		return null;
	}

	public static void closeRemoteStore(Object remoteStore) {
		if (remoteStore == null)
			return;
		try {
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("closeRemoteStore", Object.class);
			m.invoke(clz, remoteStore);
			Logger.info("Remote store is closed.");
		} catch (ClassNotFoundException ex) {
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	private void setRemoteStore(Object rs) {
		this.remoteStore = rs;
	}

	public void quit() {
		closeRemoteStore(remoteStore);
	}

	private void shutDownOverTime() {
		Logger.severe(ParallelMessage.get().getMessage(
				"UnitServerConsole.over48"));
		shutDown();
		timer.cancel();
	}

	@Override
	public synchronized void serverStarted(int atPort) {
		super.serverStarted(atPort);
		// A restarted server cancels the previous timer and its pending checks, so only one
		// countdown runs, measured from this start.
		if (timer == null) {
			timer = new Timer();
		} else {
			timer.cancel();
			timer = new Timer();
		}
		final long START_TIME = System.currentTimeMillis();
		TimerTask tt = new TimerTask() {
			public void run() {
				if (getTimeLimit() <= 0)
					return;
				long usedTime = System.currentTimeMillis() - START_TIME;
				if (usedTime > getTimeLimit()) {
					shutDownOverTime(EsprocsEE.this);
				}
			}
		};
		// The first check runs after 10 seconds, then every 60 seconds. The limit is read on each
		// run, so a later setTimeLimit(-1) stops the shutdown.
		timer.schedule(tt, 10000, 60000);
	}

	/**
	 * 程序入口
	 * 
	 * @param args
	 *            主机和端口
	 */
	public static void main(String[] args) {
		Object rs = loadQFunctions();
		if (rs != null) {
			Logger.info("Remote store is loaded.");
		}
		Object[] obj = prepareArgs(args);
		final String specifyHost = (String) obj[0];
		final int specifyPort = (Integer) obj[1];

		ServerConsole.setDefaultLNF();
		try {
			ConfigOptions.load2(false, false);
			// 读取系统配置文件
			BrirotecConfig rc = ServerConsole.loadBrirotecConfig();
			GV.config = (BrirotecConfig) rc;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		String splashFile = SPL.getSplashFile();
		ImageIcon ii = IdeUtil.getLogoImage(true, logoFile);
		// The splash title is the text after the first space of the trimmed name: for "A B C" it
		// becomes "B C", and a name with no space is kept whole.
		String name = UNITSERVER.trim();
		int index = name.indexOf(" ");
		if (index > 0)
			name = name.substring(index + 1);
		final DialogSplash ds = SPL.check(splashFile, ii == null ? null
				: ii.getImage(), true, name, "", 6);

		instance = new EsprocsEE(specifyHost, specifyPort);

		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				setRemoteStore(getInstance(), rs);
				ds.dispose();
				getInstance().setVisible(true);
				if (!SplEditorSE.isTrial()) {
					setTimeLimit(-1);
				}
				// Auto-start happens only when a host was given; if starting throws, the quit
				// action runs.
				if (specifyHost != null) {
					try {
						getInstance().clickStart();
					} catch (Exception x) {
						getInstance().jBQuit_actionPerformed(null);
					}
				}
			}
		});
	}

	static long getTimeLimit() {
		return timeLimit;
	}

	static void shutDownOverTime(EsprocsEE server) {
		server.shutDownOverTime();
	}

	static EsprocsEE getInstance() {
		return instance;
	}

	static void setRemoteStore(EsprocsEE server, Object rs) {
		server.setRemoteStore(rs);
	}

	static long setTimeLimit(long value) {
		timeLimit = value;
		return value;
	}
}
