/*
 * Runs the server's listening socket. A single instance, configured from ServiceManager init
 * parameters, accepts clients and starts one Connection thread for each socket. The accept loop
 * polls the volatile stopped flag using the socket timeout, so shutdown, whether called directly
 * or through stopService from a Connection, ends the loop within one timeout. Every live
 * Connection is then told to shut down, and the proxy monitor is stopped. A timer compares uptime
 * with overTime each minute and shuts the server down when the limit is passed.
 */
package com.ralbetix.dql.server;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.QuatafenLogger;
import com.quatafen.common.Sentence;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.resources.ParallelMessage;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class Server implements Runnable {

	// two days in milliseconds
	public static long overTime = 60 * 60 * 1000 * 24 * 2;

	public static long MAX_COUNT = 200;
	/**
	 * Set when the class loads; the expiry timer measures uptime from this value.
	 */
	public static long START_TIME = System.currentTimeMillis();

	protected static Server instance;

	/**
	 * Accept timeout in milliseconds, overridden by the "timeout" init parameter.
	 */
	private int timeout = 3000;

	public static int lexiconFlushTime = 3600000;
	private String host = null;

	private int port = 3366;
	
	private static boolean logEnabled = false;

	private boolean autoStart = false;

	
	private BrirotecConfig brirotecConfig = null;


	private ProxyMonitor proxyMonitor = null;

	volatile boolean stopped = false;

	/**
	 * After the accept loop ends, this group is enumerated to find the live connections to shut
	 * down.
	 */
	ThreadGroup connectionGroup = new ThreadGroup("ServerConnections");

	private transient IServerListener listener = null;

	private static boolean shutdownRequested = false;

	private static long calculateCount = 0;

	static int idCounter = 0;

	static Object idLock = new Object();

	private static Timer overTimeTimer = null;

	private static QuatafenLogger.FileHandler logFileHandler = null;

	/**
	 * Ids start at 1 and wrap: when the counter reaches Integer.MAX_VALUE, it is reset and 1 is
	 * returned.
	 */
	public static int nextId() {
		synchronized (idLock) {
			int c = ++idCounter;
			if (c == Integer.MAX_VALUE) {
				idCounter = 1;
				c = 1;
			}
			return c;
		}
	}
	
	/**
	 * Shares idLock with nextId. The long counter is reset to 1 when it reaches Integer.MAX_VALUE.
	 */
	public static void increaseCalculateCount() {
		synchronized (idLock) {
			calculateCount++;
			if (calculateCount == Integer.MAX_VALUE) {
				calculateCount = 1;
			}
		}
	}

	public static void setForShutdown() {
		shutdownRequested = true;
	}

	public static boolean isForShutdown() {
		return shutdownRequested;
	}

	public void setListener(IServerListener listener) {
		this.listener = listener;
	}


	/**
	 * Loads the service configuration, then reads the init parameters. host has no default, so a
	 * missing "host" parameter throws. port defaults to 3366.
	 */
	private Server() throws Exception {
		ServiceManager.loadConfig();

		String buf = ServiceManager.getInitParam("timeout");
		if (StringUtils.isValidString(buf)) {
			this.timeout = Integer.parseInt(buf);
		}

		buf = ServiceManager.getInitParam("log");
		if (StringUtils.isValidString(buf)) {
			logEnabled = Boolean.parseBoolean(buf);
		} 

		buf = ServiceManager.getInitParam("host");
		if (StringUtils.isValidString(buf)) {
			this.host = buf;
		}

		if (!StringUtils.isValidString(this.host)) {
			throw new Exception("Empty host property!");
		}

		buf = ServiceManager.getInitParam("port");
		if (StringUtils.isValidString(buf)) {
			this.port = Integer.parseInt(buf);
		}
		
		buf = ServiceManager.getInitParam("autoStart");
		if (StringUtils.isValidString(buf)) {
			this.autoStart = new Boolean(buf).booleanValue();
		}

		boolean isExistMDB = false;
		
		if(isExistMDB){
			if(this.brirotecConfig == null){
				Logger.warn(ServerMsg.get().getMessage("Server.invalidraqsoftconfig"));
			}
		}
	}

	public BrirotecConfig getBrirotecConfig() {
		return brirotecConfig;
	}

	/**
	 * getHome throws when no home property is set. Otherwise the first call builds the instance,
	 * and run clears it again when it ends.
	 */
	public static Server getInstance() throws Exception {
		String home = getHome();
		if (!StringUtils.isValidString(home)) {
			throw new Exception(ServerMsg.get().getMessage("Server.nohome"));
		}

		if (instance == null) {
			instance = new Server();
		}

		return instance;
	}

	public int getLexiconFlushTime() {
		return lexiconFlushTime;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getHost() {
		return host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	/**
	 * Prefers datalogic.home and falls back to start.home. The result is written back to
	 * start.home so later readers of that property see it.
	 */
	protected static String getHome() {
		String home = System.getProperty("datalogic.home");
		if (!StringUtils.isValidString(home)) {
			home = System.getProperty("start.home");
		}
		if (!StringUtils.isValidString(home)) {
			throw new RuntimeException("VM arg: start.home is not setted.");
		}
		System.setProperty("start.home", home);
		return home;
	}

	/**
	 * An existing path is returned unchanged. Otherwise it is joined to home: for example,
	 * "conf/a.xml" with home "/srv/app/" becomes "/srv/app/conf/a.xml", and its separators are
	 * then replaced with the platform separator.
	 */
	public static String getAbsolutePath(String path) {
		File f = new File(path);
		if (f.exists()) {
			return path;
		}
		String home = getHome();
		if (home != null) {
			if (home.endsWith("\\") || home.endsWith("/")) {
				home = home.substring(0, home.length() - 1);
			}
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		String filePath = home + path;
		String p = System.getProperty("file.separator");
		filePath = Sentence.replace(filePath, "/", p, 1);
		filePath = Sentence.replace(filePath, "\\", p, 1);

		return filePath;
	}

	/**
	 * With a listener, forceQuit chooses closeServer over stopServer; without one, the server
	 * shuts itself down.
	 */
	public void stopService(boolean forceQuit) {
		if (this.listener != null) {
			if (forceQuit) {
				this.listener.closeServer();
			} else {
				this.listener.stopServer();
			}
		} else {
			this.shutdown();
		}
	}

	/**
	 * Cancelling the timer keeps expire from running again.
	 */
	private void expire() {
		Logger.severe(ParallelMessage.get().getMessage(
				"UnitServerConsole.over48"));
		shutdown();
		overTimeTimer.cancel();
	}

	public void run() {
		ServerSocket ss = null;
		try {
			System.err.println(ServerMsg.get().getMessage("Server.beforerun"));
			InetAddress add = InetAddress.getByName(this.host);
			// Binds to the configured host with a backlog of 10 pending connections.
			ss = new ServerSocket(this.port, 10, add);
			// When isSign0 returns false, overTime becomes -1 and the timer task returns at once.
			if (!SplEditorSE.isSign0()) {
				overTime = -1;
			}
			ss.setSoTimeout(this.timeout);
			// A second run cancels the previous timer before creating a new one.
			if (overTimeTimer == null) {
				overTimeTimer = new Timer();
			} else {
				overTimeTimer.cancel();
				overTimeTimer = new Timer();
			}

			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					if(overTime<=0)return;
					long usedTime = System.currentTimeMillis() - START_TIME;
					if (usedTime > overTime) {
						expire();
					}
				}
			};
			// The first check runs after 10 seconds, then every 60 seconds.
			overTimeTimer.schedule(tt, 10000, 60000);
			proxyMonitor = new ProxyMonitor();
			proxyMonitor.start();

			int c = 0;
			System.err.println(ServerMsg.get().getMessage("Server.afterrun", this.host + ":" + this.port));
			
			// Logs go to log/dql.txt under home. Because the handler is static, it is added at
			// most once per JVM.
			if (logEnabled) {
				String home = getHome();
				String file = "log/dql.txt";
				File f = new File(home, file);
				File fp = f.getParentFile();
				if (!fp.exists()) {
					fp.mkdirs();
				}
				String path = f.getAbsolutePath();
				try {
					if (logFileHandler == null) {
						QuatafenLogger.FileHandler lfh = QuatafenLogger.newFileHandler(path);
						QuatafenLogger.addFileHandler(lfh);
						logFileHandler = lfh;
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
			
			while (stopped == false) {
				Socket s;
				try {
					// When accept times out, it throws an InterruptedIOException, which is ignored
					// so the loop can recheck stopped. Any other IOException ends the loop.
					s = ss.accept();
					// The counter gives each connection thread its name and wraps to 0.
					if (c == Integer.MAX_VALUE) {
						c = 0;
					}
					Connection con = new Connection(connectionGroup, "" + (c++));
					con.setSocket(s);
					con.start();
				} catch (InterruptedIOException x) {
				} catch (IOException x) {
					x.printStackTrace();
					break;
				}
			}
			// Each Connection finishes after its next read timeout, because shutDown only sets its
			// stop flag.
			Thread[] threads = new Thread[connectionGroup.activeCount()];
			connectionGroup.enumerate(threads);
			for (int i = 0; i < threads.length; i++) {
				Thread t = threads[i];
				if (t != null && t.isAlive()) {
					if (t instanceof Connection) {
						((Connection) t).shutDown();
					}
				}
			}
			proxyMonitor.stopThread();
			System.err.println(ServerMsg.get().getMessage("Server.stop"));
		} catch (Exception x) {
			x.printStackTrace();
			// A bind failure logs every local IP so the configured host can be compared with them.
			if (x instanceof BindException) {
				String[] allLocalHosts = AppUtil.getLocalIps();
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < allLocalHosts.length; i++) {
					if (i > 0) {
						sb.append(", ");
					}
					sb.append(allLocalHosts[i]);
				}
				Logger.info(ServerMsg.get().getMessage("Server.binderror", sb.toString()));
			}
		} finally {
			try {
				if (ss != null) {
					ss.close();
				}
			} catch (Exception x) {
			}
			// Clearing instance makes isRunning return false and lets getInstance build a new
			// server.
			instance = null;
		}
	}

	/**
	 * Also stops ServiceManager, in addition to ending the accept loop.
	 */
	public void shutdown() {
		stopped = true;
		ServiceManager.stop();
	}

	public boolean isRunning() {
		return instance != null;
	}

	public static void main(String[] args) {
		try {
			Server server = Server.getInstance();
			server.run();
		} catch (Exception x) {
			x.printStackTrace();
		}
		// The JVM exits with status 0 whether run returns or fails.
		System.exit(0);
	}
}
