/*
 * Runs a TCP listener that hands each accepted socket to its own ConnectionThread, configured from
 * init parameters that ServiceManager reads out of server.xml under the home directory.
 * getInstance builds the single Server lazily, and its constructor loads the service configuration
 * before reading host, port, timeout and log. run() loops on accept until the volatile stopped
 * flag is set by shutdown(). It then shuts down the live connection threads and the ProxyMonitor,
 * and clears the static instance so a later getInstance builds a fresh Server.
 */
package com.ralbetix.dql.server;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.QuatafenLogger;
import com.quatafen.common.Sentence;
import com.quatafen.common.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class Server implements Runnable {
	/**
	 * 2 * 24 * 3600 * 1000 = 172,800,000, which still fits in an int, so the int multiplication
	 * does not overflow before widening to long.
	 */
	public static long devTimeout = 2 * 24 * 3600 * 1000; // 两天
	public static long MAX_COUNT = 200;
	public static long startTime = System.currentTimeMillis();

	protected static Server instance;

	private int timeout = 3000; // ms
	public static int lexiconFlushTime = 3600000; // 3600000ms
	private String host = null;
	private int port = 3366;

	private static boolean logEnabled = false; // 是否开启日志
	private static QuatafenLogger.FileHandler logFileHandler = null;
	private BrirotecConfig brirotecConfig = null;
	private ProxyMonitor proxyMonitor = null;

	volatile boolean stopped = false;
	ThreadGroup connectionGroup = new ThreadGroup("ServerConnections");

	private transient IServerListener listener = null;
	private static boolean forShutdown = false;

	private static long calculateCount = 0;

	/** 使会话标识在一定范围内唯一 **/
	static int idCounter = 0;

	// 获得自增量唯一标识
	static Object lock = new Object();

	/**
	 * Returns values from 1 to Integer.MAX_VALUE - 1, never 0 or MAX_VALUE; for example, when
	 * idCounter is MAX_VALUE - 1, c becomes MAX_VALUE and is reset, so the call returns 1.
	 */
	public static int nextId() {
		synchronized (lock) {
			int c = ++idCounter;
			if (c == Integer.MAX_VALUE) {
				idCounter = 1;
				c = 1;
			}
			return c;
		}
	}

	/**
	 * 实例运行任务计数，达到2^31-1后重置为1
	 */
	public static void increaseCalculateCount() {
		synchronized (lock) {
			calculateCount++;
			if (calculateCount == Integer.MAX_VALUE) {
				calculateCount = 1;
			}
		}
	}

	/**
	 * 设置服务器即将关闭
	 */
	public static void setForShutdown() {
		forShutdown = true;
	}

	/**
	 * 返回服务器是否即将关闭
	 * 
	 * @return 是否即将关闭
	 */
	public static boolean isForShutdown() {
		return forShutdown;
	}

	/**
	 * 设置服务器停止监听器
	 * 
	 * @param listener 服务器停止监听器
	 */
	public void setListener(IServerListener listener) {
		this.listener = listener;
	}

	/**
	 * ServiceManager.loadConfig must run first because every getInitParam below reads the map it
	 * fills. A non-numeric timeout or port throws NumberFormatException, and host has no default,
	 * so a missing host attribute fails construction.
	 */
	private Server() throws Exception {
		// 装载服务配置
		ServiceManager.loadConfig();

		String buf = ServiceManager.getInitParam("timeout");
		if (StringUtils.isValidString(buf))
			timeout = Integer.parseInt(buf);

		buf = ServiceManager.getInitParam("log");
		if (StringUtils.isValidString(buf))
			logEnabled = Boolean.parseBoolean(buf);

		buf = ServiceManager.getInitParam("host");
		if (StringUtils.isValidString(buf))
			host = buf;
		if (!StringUtils.isValidString(host))
			throw new Exception("Empty host property!");

		buf = ServiceManager.getInitParam("port");
		if (StringUtils.isValidString(buf))
			port = Integer.parseInt(buf);

		boolean isExistMDB = false;
		if (isExistMDB && brirotecConfig == null) {
			Logger.warn(ServerMsg.get().getMessage("Server.invalidraqsoftconfig"));
		}

	}

	/**
	 * 返回配置
	 * 
	 * @return BrirotecConfig
	 */
	public BrirotecConfig getBrirotecConfig() {
		return brirotecConfig;
	}

	/**
	 * The Server is created on the first call and reused until run() ends and sets instance back
	 * to null.
	 */
	public static Server getInstance() throws Exception {
		if (!StringUtils.isValidString(getHome())) {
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
		return this.host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return this.port;
	}

	/**
	 * datalogic.home takes precedence over start.home, and the chosen value is written back to
	 * start.home so later readers of that property see the same directory. When neither property
	 * is set, this throws instead of returning.
	 */
	protected static String getHome() {
		String home = System.getProperty("datalogic.home");
		if (!StringUtils.isValidString(home)) {
			home = System.getProperty("start.home");
		}
		if (!StringUtils.isValidString(home))
			throw new RuntimeException("VM arg: start.home is not setted.");
		System.setProperty("start.home", home);
		return home;
	}

	/**
	 * 获取Server绝对路径
	 * 
	 * @param path String 相对路径
	 * @return 绝对路径
	 */
	public static String getAbsolutePath(String path) {
		File f = new File(path);
		if (f.exists()) {
			return path;
		}
		String home = Server.getHome();
		if (home != null && (home.endsWith("\\") || home.endsWith("/"))) {
			home = home.substring(0, home.length() - 1);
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
	 * 停止Server服务
	 * 
	 * @param forceQuit true: 强行停止，不等待会话回话结束时自动关闭 false:不强行停止，等待会话会话结束时自动关闭
	 */
	public void stopService(boolean forceQuit) {

		if (listener != null) {
			if (forceQuit) {
				listener.closeServer();
			} else {
				listener.stopServer();
			}
		} else {
			this.shutdown();
		}

	}

	public void run() {
		ServerSocket ss = null;
		try {
			System.err.println(ServerMsg.get().getMessage("Server.beforerun"));

			InetAddress add = InetAddress.getByName(host);
			// Backlog is 10 pending connections. The SO timeout makes accept() throw
			// SocketTimeoutException, an InterruptedIOException, every timeout ms, so the loop can
			// see stopped without a pending client.
			ss = new ServerSocket(port, 10, add);
			ss.setSoTimeout(timeout);

			proxyMonitor = new ProxyMonitor();
			proxyMonitor.start();
			int c = 0;

			System.err.println(ServerMsg.get().getMessage("Server.afterrun", host + ":" + port));

			if (logEnabled) {
				// 启动日志记录器
				String home = getHome();
				String file = "log/dql.txt";
				File f = new File(home, file);
				File fp = f.getParentFile();
				if (!fp.exists())
					fp.mkdirs();
				String path = f.getAbsolutePath();
				try {
					// logFileHandler is static, so a Server created after an earlier one has
					// stopped reuses the handler rather than adding a second file handler.
					if (logFileHandler == null) {
						QuatafenLogger.FileHandler lfh = QuatafenLogger.newFileHandler(path);
						QuatafenLogger.addFileHandler(lfh);
						logFileHandler = lfh;
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			}

			while (!stopped) {
				try {
					Socket s = ss.accept();
					// c only supplies thread names and wraps back to 0 instead of overflowing.
					if (c == Integer.MAX_VALUE)
						c = 0;
					ConnectionThread con = new ConnectionThread(connectionGroup, "" + c++);
					con.setSocket(s);
					con.start();
				} catch (InterruptedIOException iioe) {
					// accept超时，继续检查是否停止
				} catch (IOException ioe) {
					ioe.printStackTrace();
					break;
				}
			}
			// activeCount is only an estimate, so the array may hold null slots, and threads may
			// end between enumeration and shutDown; hence the null and isAlive checks.
			Thread[] threads = new Thread[connectionGroup.activeCount()];
			connectionGroup.enumerate(threads);
			for (int i = 0; i < threads.length; i++) {
				Thread t = threads[i];
				if (t != null && t.isAlive())
					if (t instanceof ConnectionThread)
						((ConnectionThread) t).shutDown();
			}
			proxyMonitor.stopThread();
			System.err.println(ServerMsg.get().getMessage("Server.stop"));
		} catch (Exception x) {
			x.printStackTrace();
			// A bind failure usually means the host/port pair is taken or not local, so the
			// machine's own addresses are logged as candidates for the host setting.
			if (x instanceof BindException) { // addr is in use
				String[] allLocalHosts = AppUtil.getLocalIps(); // 列出本机地址供选择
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
				if (ss != null)
					ss.close();
			} catch (Exception x) {
			}

			// Clearing the instance makes isRunning() false and lets getInstance() create a new
			// Server.
			instance = null;
		}
	}

	public void shutdown() {
		stopped = true;
		// The loop notices stopped within one accept timeout; ServiceManager.stop() runs
		// immediately on the calling thread.
		ServiceManager.stop();
	}

	public boolean isRunning() {
		return instance != null;
	}

	public static void main(String[] args) {
		try {
			Server server = getInstance();
			server.run();
		} catch (Exception x) {
			x.printStackTrace();
		}

		// The process exits with status 0 even when startup or run threw.
		System.exit(0);
	}
}
