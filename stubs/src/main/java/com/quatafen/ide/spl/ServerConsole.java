// Stand-in for the missing IDE framework: starts the servers named by command-line options (-p node server, -c its console window); services the stand-in lacks are reported.
package com.quatafen.ide.spl;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.LookAndFeelManager;
import com.quatafen.server.IServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.UIManager;

public class ServerConsole {
	/** Default address of a node server: this machine. */
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 8281;

	/** Class of the node server (with a static getInstance(String host, int port)). */
	public static String unitServerName = "com.quatafen.server.UnitServerImpl";
	/** Class of the node server's console window (with a (String host, int port) constructor). */
	public static String unitServerConsoleName = null;

	private static final ArrayList<Object> runningServers = new ArrayList<Object>();

	/**
	 * config/brirotecConfig.xml under start.home; an empty configuration when there is none.
	 */
	public static BrirotecConfig loadBrirotecConfig() throws Exception {
		File f = new File(GM.getAbsolutePath("config/brirotecConfig.xml"));
		if (!f.isFile()) {
			return new BrirotecConfig();
		}
		return ConfigUtil.load(f.getAbsolutePath(), true, false);
	}

	public static void setDefaultLNF() {
		try {
			UIManager.setLookAndFeel(LookAndFeelManager.getLookAndFeelName());
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	/**
	 * The servers and console windows started.
	 */
	public static ArrayList<Object> getRunningServers() {
		return runningServers;
	}

	private static String[] hostPort(String[] args, int i) {
		String host = DEFAULT_HOST;
		String port = String.valueOf(DEFAULT_PORT);
		if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
			String hp = args[i + 1];
			int colon = hp.lastIndexOf(':');
			if (colon > 0) {
				host = hp.substring(0, colon);
				port = hp.substring(colon + 1);
			} else if (hp.length() > 0) {
				host = hp;
			}
		}
		return new String[] { host, port };
	}

	/**
	 * Runs the options: -p [host:port] starts a node server, -c [host:port] opens its console,
	 * -o and -h (ODBC and HTTP services) and -x (stopping) are not in the stand-in; -a means
	 * -p -o -h. Without options the usage is printed.
	 */
	public static void doMain(String[] args, String usage) {
		if (args == null || args.length == 0) {
			System.out.println(usage);
			return;
		}
		boolean any = false;
		for (int i = 0; i < args.length; i++) {
			String a = args[i].toLowerCase();
			if (!a.startsWith("-")) {
				continue;
			}
			any = true;
			try {
				if (a.startsWith("-p") || a.startsWith("-a")) {
					String[] hp = hostPort(args, i);
					startServer(hp[0], Integer.parseInt(hp[1]));
					if (a.startsWith("-a")) {
						Logger.info("The ODBC and HTTP services are not supported by the stand-in framework.");
					}
				} else if (a.startsWith("-c")) {
					String[] hp = hostPort(args, i);
					startConsole(hp[0], Integer.parseInt(hp[1]));
				} else if (a.startsWith("-o") || a.startsWith("-h")) {
					Logger.info("The " + (a.startsWith("-o") ? "ODBC" : "HTTP")
							+ " service is not supported by the stand-in framework.");
				} else if (a.startsWith("-x")) {
					Logger.info("Stopping servers from the command line is not supported by the stand-in framework.");
				} else {
					System.out.println(usage);
				}
			} catch (Throwable t) {
				Logger.error(t);
			}
		}
		if (!any) {
			System.out.println(usage);
		}
	}

	private static void startServer(String host, int port) throws Exception {
		Class<?> c = Class.forName(unitServerName);
		Method m = c.getMethod("getInstance", String.class, int.class);
		Object server = m.invoke(null, host, port);
		runningServers.add(server);
		if (server instanceof IServer) {
			Thread t = new Thread((IServer) server, "UnitServer " + host + ":" + port);
			t.start();
		}
	}

	private static void startConsole(String host, int port) throws Exception {
		if (!StringUtils.isValidString(unitServerConsoleName)) {
			throw new IllegalStateException("No console class");
		}
		Class<?> c = Class.forName(unitServerConsoleName);
		Constructor<?> con = c.getConstructor(String.class, int.class);
		Object console = con.newInstance(host, port);
		runningServers.add(console);
		if (console instanceof java.awt.Window) {
			((java.awt.Window) console).setVisible(true);
		}
	}
}
