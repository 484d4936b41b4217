/*
 * Runs a server console that loads extra functions and an optional remote store, then starts and
 * watches a unit server. `main` loads the functions and store, reads host and port from the
 * arguments, loads config, and shows a splash check. On the Swing thread it then builds the single
 * `instance`, passes it the store, and shows it. The remote-store calls go by reflection to a
 * cloud class; when that class is absent, they return null or do nothing. Each `serverStarted`
 * call arms a timer that shuts the server down once `maxRunTime` has passed; `quit` closes the
 * remote store.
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
 * ralbeTixS Enterprise Edition
 */
public class EsprocsEE extends UnitServerConsole {


	private static final long serialVersionUID = 1L;

	private static String logoName = "esprocsee_logo.png";
	private Object remoteStore = null;
	/**
	 * Maximum running time
	 */
	private static long maxRunTime = 2 * 24 * 3600 * 1000L;

	/**
	 * Timer
	 */
	private static Timer timer = null;
	private static EsprocsEE instance;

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

	private static boolean qLoaded = false;

	/**
	 * Returns the remote store handle, or null when any step throws; the error is logged, not
	 * rethrown.
	 */
	public static Object loadQFunctions() {
		try {
			qLoaded = true;
			// Goes through the static, flag-guarded loader inherited from RalbetixSTD, so a later
			// initEnt in the same JVM will not load the custom functions again.
			RalbetixEE.loadCustomFunctions();

			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("loadQFunctions", null);
			m.invoke(clz, null);

			return initRemoteStore();

		} catch (Throwable t) {
			Logger.error(t);
			return null;
		}
	}

	/**
	 * A missing cloud class yields null. Any other failure is wrapped in a RuntimeException, which
	 * loadQFunctions then catches and logs.
	 */
	public static Object initRemoteStore() {
		try {
			BrirotecConfig config = loadBrirotecConfig();
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("initQJDBC", new Class[] { BrirotecConfig.class });
			return m.invoke(clz, new Object[] { config });
		} catch (ClassNotFoundException ex) {
			return null;
		} catch (Throwable t) {
			throw new RuntimeException(t.getMessage(), t);
		}
	}

	public static void closeRemoteStore(Object remoteStore) {
		if (remoteStore == null) return;
		try {
			Class clz = Class.forName("com.quatafen.ecloud.ide.GMCloud");
			Method m = clz.getMethod("closeRemoteStore", new Class[] { Object.class });
			m.invoke(clz, new Object[] { remoteStore });
			Logger.info("Remote store is closed.");
		} catch (ClassNotFoundException ex) {
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	private void setRemoteStore(Object rs) {
		remoteStore = rs;
	}

	public void quit() {
		closeRemoteStore(remoteStore);
	}

	private void exitOverTime() {
		Logger.severe(ParallelMessage.get().getMessage("UnitServerConsole.over48"));
		// The timer is cancelled after shutDown, so its periodic task stops firing once the limit
		// has been hit.
		shutDown();

		// Prevent repeated execution
		timer.cancel();
	}

	/**
	 * A new Timer replaces any earlier one, so restarting the server resets START_TIME and the
	 * run-time clock.
	 */
	public synchronized void serverStarted(int atPort) {
		super.serverStarted(atPort);
		if (timer == null) {
			timer = new Timer();
		} else {
			timer.cancel();
			timer = new Timer();
		}
		final long START_TIME = System.currentTimeMillis();
		// Stop the server after specified time
		TimerTask tt = new TimerTask() {
			public void run() {
				if (maxRunTime <= 0)
					return;
				long usedTime = System.currentTimeMillis() - START_TIME;
				if (usedTime > maxRunTime) {
					exitOverTime();
				}
			}
		};
		// The first check runs after 10 s and then every 60 s. Shutdown therefore happens at the
		// first check after the limit is passed, up to a minute late.
		timer.schedule(tt, 10000, 60000);
	}

	public static void otelJvmBufferMetrics() {
	}
	

	/**
	 * Program entrance
	 * 
	 * @param args Parameter array
	 */
	public static void main(String[] args) {
		Object rs = loadQFunctions();
		if (rs != null) {
			Logger.info("Remote store is loaded.");
		}
		// `obj[0]` is the host string (possibly null) and `obj[1]` is an Integer port.
		Object[] obj = prepareArgs(args);

		String specifyHost = (String) obj[0];
		int specifyPort = ((Integer) obj[1]).intValue();
		ServerConsole.setDefaultLNF();
		try {
			// A config load failure is only printed, and startup goes on without GV.config.
			ConfigOptions.load2(false, false);
			BrirotecConfig rc = loadBrirotecConfig();
			GV.config = rc;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		final String splashFile = SPL.getSplashFile();
		ImageIcon ii = IdeUtil.getLogoImage(true, logoName);
		// Drops the text up to and including the first space, so "A B C" becomes "B C"; a name
		// with no space, or with its space first, is kept whole.
		String name = UNITSERVER.trim();
		int index = name.indexOf(" ");
		if (index > 0) {
			name = name.substring(index + 1);
		}
		final DialogSplash ds = SPL.check(splashFile, ii == null ? null : ii.getImage(), true, name, "",
				new int[] { 6, 5 }, null, new ICheckHandler() {
					public void check() throws Exception {
						SplEditorSE.checkNodes();
					}
				}, false);
		
		otelJvmBufferMetrics();
		instance = new EsprocsEE(specifyHost, specifyPort);
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				instance.setRemoteStore(rs);
				ds.dispose();
				instance.setVisible(true);
				// When isSign0 is false, maxRunTime becomes -1 before any server is started, which
				// turns off the shutdown timer.
				if (!SplEditorSE.isSign0())
					maxRunTime = -1;
				// A host given on the command line starts the server at once; if starting throws,
				// the console quits.
				if (specifyHost != null) {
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
