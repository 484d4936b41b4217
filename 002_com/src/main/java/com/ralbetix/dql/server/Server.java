/*
 * Runs the listener as a process-wide singleton. getInstance resolves the home directory and
 * builds the Server, whose constructor loads server.xml through ServiceManager and reads host,
 * port, timeout, log and autoStart from it. run binds a server socket, starts a ProxyMonitor and
 * hands each accepted socket to a new ConnectionThread in the shared connections group. shutdown,
 * called directly or through stopService, sets the volatile stopped flag so the accept loop exits.
 * After the loop, run shuts down live connection threads, stops the monitor, closes the socket and
 * clears the singleton.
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

/**
 * DQL server
 *
 */
public class Server implements Runnable {
    /**
     * 48 hours in milliseconds: 48 * 1000 * 60 * 60 = 172,800,000, which fits in an int before
     * being widened to long.
     */
    public static long devTimeout = 48 * 1000 * 60 * 60; // 48小时
    public static long MAX_COUNT = 200;
    public static long startTime = System.currentTimeMillis();
    protected static Server instance = null;
    /**
     * Accept timeout in milliseconds, which bounds how long run waits before it checks stopped
     * again; the timeout attribute of server.xml replaces it.
     */
    private int timeout = 3000;
    public static int lexiconFlushTime = 60 * 60 * 1000; // 两次定期刷出分词文件时间间隔.

    private String host = null;
    private int port = 3366;
    private static boolean logEnabled = false;
    /**
     * Kept static so the dql.txt file handler is added to the logger only once per JVM, even when
     * run is entered again on a newly built instance.
     */
    private static QuatafenLogger.FileHandler logFileHandler = null;
    private boolean autoStart = false;

    private BrirotecConfig brirotecConfig = null;

    // 游标代理管理器
    private ProxyMonitor proxyMonitor = null;

    /**
     * Volatile because it is written by whichever thread calls shutdown and read by the thread
     * looping in run.
     */
    volatile boolean stopped = false;

    /**
     * Every ConnectionThread is created in this group, so run can enumerate the threads and shut
     * them down after the accept loop ends.
     */
    ThreadGroup connections = new ThreadGroup("ServerConnections");

    private transient IServerListener listener = null;

    private static boolean forShutdown = false;

    private static long calculateCount = 0;
    /**
     * Counter
     */
    static int idCounter = 0;
    static Object lock = new Object();

    /**
     * Returns ids from 1 up to Integer.MAX_VALUE - 1 while holding lock. When the increment
     * reaches Integer.MAX_VALUE, for example from idCounter = 2147483646, both the counter and the
     * result are reset to 1, so 0 and negative values are never handed out.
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

    public static void increaseCalculateCount() {
        synchronized (lock) {
            calculateCount++;
            if (calculateCount == Integer.MAX_VALUE) {
                calculateCount = 1;
            }
        }
    }

    /**
     * Once this is set, ServiceManager.loadConfig stops after reading the root attributes and
     * registers no services. A stopping console can therefore build a Server just to learn the
     * host and port.
     */
    public static void setForShutdown() {
        forShutdown = true;
    }

    public static boolean isForShutdown() {
        return forShutdown;
    }

    public void setListener(IServerListener listener) {
        this.listener = listener;
    }

    /**
     * Reads settings only after ServiceManager.loadConfig has filled the init parameters.
     * Attributes missing from server.xml keep the field defaults, but host has no default, so
     * without a host attribute construction throws. Integer.parseInt throws NumberFormatException
     * for a non-numeric timeout or port.
     */
    private Server() throws Exception {
        String buf = null;

        // 这里需要调用ServiceManager中的loadConfig方法，加载完服务器配置文件
        ServiceManager.loadConfig();

        buf = ServiceManager.getInitParam("timeout");
        if (StringUtils.isValidString(buf)) {
            timeout = Integer.parseInt(buf);
        }

        buf = ServiceManager.getInitParam("log");
        if (StringUtils.isValidString(buf)) {
            logEnabled = Boolean.parseBoolean(buf);
        }

        buf = ServiceManager.getInitParam("host");
        if (StringUtils.isValidString(buf)) {
            host = buf;
        }

        if (!StringUtils.isValidString(host))
            throw new Exception("Empty host property!");

        buf = ServiceManager.getInitParam("port");
        if (StringUtils.isValidString(buf))
            port = Integer.parseInt(buf);

        buf = ServiceManager.getInitParam("autoStart");
        if (StringUtils.isValidString(buf)) {
            autoStart = new Boolean(buf).booleanValue();

        }

        boolean isExistMDB = false;

        if(isExistMDB && brirotecConfig == null)
            Logger.warn(ServerMsg.get().getMessage("Server.invalidraqsoftconfig"));
    }

    public BrirotecConfig getBrirotecConfig() {
        return brirotecConfig;
    }


    /**
     * 得到服务器单例
     * 
     * @return Server
     */
    public static Server getInstance() throws Exception {
        // Resolving home first also publishes it as start.home, before the constructor resolves
        // server.xml against it.
        if (!StringUtils.isValidString(getHome()))
            throw new Exception(ServerMsg.get().getMessage("Server.nohome"));

        // Built on the first call and reused until run finishes and clears instance. The next call
        // then constructs a fresh Server, which reloads server.xml and all services.
        if (instance == null)
            instance = new Server();

        return instance;
    }

    public int getLexiconFlushTime() {
        return lexiconFlushTime;
    }

    /**
     * 设置当前服务器IP地址
     * 
     * @param host
     *            String
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * 获取当前服务IP地址，以便客户端连接服务器
     * 
     * @return String
     */
    public String getHost() {
        return host;
    }

    /**
     * 设置服务端口
     * 
     * @param port
     *            port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * 获取当前服务端口
     * 
     * @return int
     */
    public int getPort() {
        return port;
    }

    public boolean isAutoStart() {
        return autoStart;
    }
    
    /**
     * 得到Home路径
     * 
     * @return String
     */
    protected static String getHome() {
        // datalogic.home takes precedence over start.home. Whichever one is used is written back
        // to start.home, so later readers of that property see the same base directory.
        String home = System.getProperty("datalogic.home");
        if (!StringUtils.isValidString(home))
            home = System.getProperty("start.home");

        if (!StringUtils.isValidString(home))
            throw new RuntimeException("VM arg: start.home is not setted.");
        System.setProperty("start.home", home);// 统一设置基本路径参数
        return home;
    }

    /**
     * 将相对路径转成绝对路径
     * 
     * @param path
     *            String
     * @return String
     * 
     */
    public static String getAbsolutePath(String path) {
        // A path that already exists as given, whether relative to the working directory or
        // absolute, is returned unchanged; any other path is resolved under home.
        File f = new File(path);
        if (f.exists())
            return path;

        String home = getHome();
        // The trailing separator is trimmed and a leading slash added, so exactly one separator
        // joins the two parts. For example, home "/opt/app/" and "ralbetix-services/server.xml"
        // give "/opt/app/ralbetix-services/server.xml" before the replace calls swap slashes for
        // file.separator.
        if (home != null && (home.endsWith("\\") || home.endsWith("/")))
            home = home.substring(0, home.length() - 1);

        if (!path.startsWith("/"))
            path = "/" + path;
        String filePath = home + path;
        String p = System.getProperty("file.separator");
        filePath = Sentence.replace(filePath, "/", p, 1);
        filePath = Sentence.replace(filePath, "\\", p, 1);
        return filePath;
    }

    /**
     * With a listener attached, stopping is delegated to it, and forceQuit chooses closeServer
     * over stopServer. Without a listener, shutdown is called directly and forceQuit has no
     * effect.
     */
    public void stopService(boolean forceQuit) {
        if (listener != null) {
            if (forceQuit)
                listener.closeServer();
            else
                listener.stopServer();
        } else {
            shutdown();
        }
    }

    @Override
    public void run() {
        ServerSocket ss = null;
        try {
            System.err.println(ServerMsg.get().getMessage("Server.beforerun"));
            InetAddress add = InetAddress.getByName(host);
            // Backlog of 10 pending connections, bound only to the configured host's address; a
            // port already in use raises BindException, which is handled in the outer catch.
            ss = new ServerSocket(port, 10, add);
            // accept will wait for client connections.
            // The accept timeout lets the loop wake up regularly to see the stopped flag instead
            // of blocking forever.
            ss.setSoTimeout(timeout);
            proxyMonitor = new ProxyMonitor();
            proxyMonitor.start();
            int c = 0;
            System.err.println(ServerMsg.get().getMessage("Server.afterrun",
                    host + ":" + port));

            if (logEnabled) {
                String home = getHome();

                String file = "log/dql.txt";
                File f = new File(home, file);
                File fp = f.getParentFile();
                if (!fp.exists())
                    fp.mkdirs(); // 没有LOG目录需要，就创建一个
                String path = f.getAbsolutePath();

                try {
                    // The static handler check keeps repeated runs in one JVM from registering
                    // dql.txt twice. A failure here is printed and the server keeps running
                    // without the file log.
                    if (logFileHandler == null) {
                        QuatafenLogger.FileHandler lfh = QuatafenLogger
                                .newFileHandler(path);
                        QuatafenLogger.addFileHandler(lfh);
                        logFileHandler = lfh;
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

            while (!stopped) {
                // A timed-out accept surfaces as InterruptedIOException (SocketTimeoutException
                // extends it) and just returns to the stopped check; any other IOException ends
                // the loop.
                try {
                    Socket s = ss.accept();
                    if (c == Integer.MAX_VALUE)
                        c = 0;
                    ConnectionThread con = new ConnectionThread(
                            connections, c++ + "");
                    con.setSocket(s);
                    con.start();
                } catch (InterruptedIOException iioe) {
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    break;
                }
            }
            // end while
            Thread[] threads = new Thread[connections.activeCount()];
            connections.enumerate(threads);
            for (int i = 0; i < threads.length; i++) {
                Thread t = threads[i];
                if (t != null && t.isAlive()) {
                    if (t instanceof ConnectionThread) {
                        ((ConnectionThread) t).shutDown();
                    }
                }
            }
            proxyMonitor.stopThread();

            System.err.println(ServerMsg.get().getMessage("Server.stop"));
        } catch (Exception x) {
            x.printStackTrace();
            // On a bind failure the machine's local addresses are logged to help choose a valid
            // host value.
            if (x instanceof BindException) {
                String[] allLocalHosts = AppUtil.getLocalIps();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < allLocalHosts.length; i++) {
                    if (i > 0)
                        sb.append(", ");
                    sb.append(allLocalHosts[i]);
                }
                Logger.info(ServerMsg.get().getMessage("Server.binderror",
                        sb.toString()));
            }
        } finally {
            try {
                if(ss != null) ss.close();
            } catch (Exception x) {
            }
            // Clearing the singleton makes isRunning false and lets getInstance build a new
            // Server, even when run ended with an exception.
            instance = null;
        }
    }

    /**
     * 关闭服务器。回收所有资源，停止监听客户端连接。
     */
    public void shutdown() {
        // Setting the flag only ends the accept loop at the next timeout, which is at most one
        // accept timeout later.
        stopped = true;
        // Makes each registered service stop its frequency writer; the listener thread ends by
        // itself once it sees stopped.
        ServiceManager.stop();
    }

    /**
     * 是否处于运行中
     * 
     * @return boolean
     */
    public boolean isRunning() {
        // Reports whether a singleton exists, not whether the socket is bound, so it is true from
        // getInstance until the finally block of run.
        return instance != null;
    }

    /**
     * Runs the server on the main thread and exits the JVM once run returns or startup throws.
     */
    public static void main(String[] args) {
        try {
            Server server = Server.getInstance();
            
            server.run();
        } catch (Exception x) {
            x.printStackTrace();
        }
        System.exit(0);
    }

}
