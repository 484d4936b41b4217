// Stand-in for the missing IDE framework: runs the options of a server console: starts and stops the node servers,
// the ODBC and the HTTP service of this machine (addresses in config/unitServer.xml under start.home, see
// com.quatafen.server.ServiceConfig), or opens the console window when no option is given.
package com.quatafen.ide.spl;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.app.config.ConfigUtil;
import com.quatafen.common.Logger;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.LookAndFeelManager;
import com.quatafen.server.AbstractServer;
import com.quatafen.server.IServer;
import com.quatafen.server.ServiceConfig;
import com.quatafen.server.ServiceConfig.Address;
import com.quatafen.server.http.HttpServer;
import com.quatafen.server.odbc.OdbcServer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class ServerConsole {
	/** Default address of a node server: this machine. */
	public static final String DEFAULT_HOST = "127.0.0.1";
	public static final int DEFAULT_PORT = 8281;

	/** Class of the node server (with a static getInstance(String host, int port[, String cfgPath])). */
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
	 * The servers and console windows started in this process.
	 */
	public static ArrayList<Object> getRunningServers() {
		return runningServers;
	}

	/**
	 * Runs the options (see the usage): -p [ip:port] starts a node (without an address the first
	 * node of the configuration whose address is free), -c port cfg starts the node of that port
	 * in the configuration file cfg (without cfg it stops the node of that port), -o starts the
	 * ODBC service, -h the HTTP service, -a means -p -o -h, -x [ip:port] stops that node (without
	 * an address every service of the configuration and of this process). No option opens the
	 * console window. -? or a wrong option prints the usage. Without a window the process ends
	 * when the services it started have stopped, or at once when it started none.
	 */
	public static void doMain(String[] args, String usage) {
		List<String[]> options = parseOptions(args);
		if (options == null) {
			System.out.println(usage);
			System.exit(0);
			return;
		}
		if (options.isEmpty()) {
			try {
				startConsole(null, 0);
				return;
			} catch (Throwable t) {
				Logger.error(t);
				System.exit(0);
				return;
			}
		}
		List<AbstractServer> started = new ArrayList<AbstractServer>();
		for (String[] op : options) {
			try {
				runOption(op, started);
			} catch (Throwable t) {
				Logger.error(t.getMessage() == null ? t.toString() : t.getMessage());
			}
		}
		// The process lives as long as the services it started.
		while (true) {
			boolean any = false;
			for (AbstractServer s : started) {
				if (s.isRunning()) {
					any = true;
				}
			}
			if (!any) {
				break;
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				break;
			}
		}
		System.exit(0);
	}

	/**
	 * Each option with its values: { "p", "127.0.0.1:8281" }. Null for -?, a wrong option or -a
	 * with -x.
	 */
	private static List<String[]> parseOptions(String[] args) {
		List<String[]> options = new ArrayList<String[]>();
		boolean hasA = false, hasX = false;
		if (args == null) {
			return options;
		}
		List<String> cur = null;
		for (String arg : args) {
			if (arg == null || arg.trim().length() == 0) {
				continue;
			}
			arg = arg.trim();
			if (arg.startsWith("-")) {
				if (arg.length() < 2) {
					return null;
				}
				String name = arg.substring(1, 2).toLowerCase();
				if ("pcohxa".indexOf(name) < 0) {
					return null;
				}
				hasA |= name.equals("a");
				hasX |= name.equals("x");
				if (cur != null) {
					options.add(cur.toArray(new String[cur.size()]));
				}
				cur = new ArrayList<String>();
				cur.add(name);
				if (arg.length() > 2) {
					cur.add(arg.substring(2));
				}
			} else if (cur == null) {
				return null;
			} else {
				cur.add(arg);
			}
		}
		if (cur != null) {
			options.add(cur.toArray(new String[cur.size()]));
		}
		if (hasA && hasX) {
			return null;
		}
		return options;
	}

	private static void runOption(String[] op, List<AbstractServer> started) throws Exception {
		char name = op[0].charAt(0);
		switch (name) {
		case 'a':
			runOption(new String[] { "p" }, started);
			runOption(new String[] { "o" }, started);
			runOption(new String[] { "h" }, started);
			break;
		case 'p':
			if (op.length > 1) {
				Address a = parseAddress(op[1]);
				started.add(startNode(a.host, a.port, null));
			} else {
				ServiceConfig sc = loadServiceConfig();
				for (Address a : sc.getHosts()) {
					if (AbstractServer.isFree(a.host, a.port)) {
						started.add(startNode(a.host, a.port, null));
						return;
					}
				}
				throw new Exception("Every node of " + sc.getPath() + " is in use or not of this machine.");
			}
			break;
		case 'c':
			if (op.length < 2) {
				throw new Exception("-c needs a port.");
			}
			int port = parsePort(op[1]);
			if (op.length > 2) {
				ServiceConfig sc = ServiceConfig.load(GM.getAbsolutePath(op[2]));
				Address a = sc.getHost(port);
				if (a == null) {
					throw new Exception(sc.getPath() + " has no node of port " + port + ".");
				}
				started.add(startNode(a.host, a.port, sc.getPath()));
			} else {
				String host = DEFAULT_HOST;
				File f = new File(GM.getAbsolutePath(ServiceConfig.FILE));
				if (f.isFile()) {
					Address a = ServiceConfig.load(f.getPath()).getHost(port);
					if (a != null) {
						host = a.host;
					}
				}
				stop(host, port);
			}
			break;
		case 'o':
		case 'h': {
			ServiceConfig sc = loadServiceConfig();
			Address a = name == 'o' ? sc.getOdbc() : sc.getHttp();
			if (a == null) {
				throw new Exception(sc.getPath() + " names no " + (name == 'o' ? "<Odbc>" : "<Http>") + " service.");
			}
			AbstractServer s = name == 'o' ? new OdbcServer(a.host, a.port) : new HttpServer(a.host, a.port);
			s.start();
			runningServers.add(s);
			started.add(s);
			break;
		}
		case 'x':
			if (op.length > 1) {
				Address a = parseAddress(op[1]);
				stop(a.host, a.port);
			} else {
				stopAll();
			}
			break;
		}
	}

	private static ServiceConfig loadServiceConfig() throws Exception {
		return ServiceConfig.load(GM.getAbsolutePath(ServiceConfig.FILE));
	}

	private static Address parseAddress(String hp) throws Exception {
		int colon = hp.lastIndexOf(':');
		if (colon <= 0) {
			throw new Exception("Wrong address \"" + hp + "\": ip:port is expected.");
		}
		return new Address(hp.substring(0, colon), parsePort(hp.substring(colon + 1)));
	}

	private static int parsePort(String s) throws Exception {
		try {
			int port = Integer.parseInt(s.trim());
			if (port > 0 && port < 65536) {
				return port;
			}
		} catch (NumberFormatException e) {
		}
		throw new Exception("Wrong port \"" + s + "\".");
	}

	private static AbstractServer startNode(String host, int port, String cfgPath) throws Exception {
		Class<?> c = Class.forName(unitServerName);
		Object server;
		if (cfgPath == null) {
			Method m = c.getMethod("getInstance", String.class, int.class);
			server = m.invoke(null, host, port);
		} else {
			Method m = c.getMethod("getInstance", String.class, int.class, String.class);
			server = m.invoke(null, host, port, cfgPath);
		}
		AbstractServer s = (AbstractServer) server;
		s.start();
		runningServers.add(s);
		return s;
	}

	private static void stop(String host, int port) throws Exception {
		if (!AbstractServer.requestStop(host, port)) {
			throw new Exception("No service answers at " + host + ":" + port + ".");
		}
		Logger.info("Stopped the service at " + host + ":" + port + ".");
	}

	/**
	 * Stops the services of this process and every service of the configuration that answers.
	 */
	private static void stopAll() throws Exception {
		for (Object o : runningServers) {
			if (o instanceof IServer) {
				((IServer) o).shutDown();
			}
		}
		File f = new File(GM.getAbsolutePath(ServiceConfig.FILE));
		if (!f.isFile()) {
			throw new Exception("The service configuration " + f.getAbsolutePath() + " does not exist.");
		}
		ServiceConfig sc = ServiceConfig.load(f.getPath());
		List<Address> all = new ArrayList<Address>(sc.getHosts());
		if (sc.getOdbc() != null) {
			all.add(sc.getOdbc());
		}
		if (sc.getHttp() != null) {
			all.add(sc.getHttp());
		}
		int n = 0;
		for (Address a : all) {
			if (AbstractServer.requestStop(a.host, a.port)) {
				Logger.info("Stopped the service at " + a + ".");
				n++;
			}
		}
		if (n == 0) {
			Logger.info("No service of " + sc.getPath() + " was running.");
		}
	}

	private static void startConsole(final String host, final int port) throws Exception {
		if (unitServerConsoleName == null) {
			throw new IllegalStateException("No console class");
		}
		final Class<?> c = Class.forName(unitServerConsoleName);
		final Constructor<?> con = c.getConstructor(String.class, int.class);
		final Exception[] error = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					Object console = con.newInstance(host, port);
					runningServers.add(console);
					((java.awt.Window) console).setVisible(true);
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		if (error[0] != null) {
			throw error[0];
		}
	}
}
