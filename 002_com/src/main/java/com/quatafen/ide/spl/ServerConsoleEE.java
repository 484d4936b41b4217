/*
 * Command-line entry point for the server console, plus static helpers that create node server
 * instances. main registers functions, picks Chinese or English help text, and checks the
 * configuration. It then runs the service logic on a separate thread. A timer started afterwards
 * shuts down every running server once the run time passes the limit, which main switches off for
 * non-trial editions. The timer reads the limit and start time through static getters.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.common.Logger;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.spl.control.SplEditorSE;
import com.quatafen.resources.ParallelMessage;
import com.quatafen.server.IServer;
import com.quatafen.server.UnitServerImpl;
import com.quatafen.server.unit.UnitServer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 【服务器管理控制台】 处理服务器管理参数和资源释放控制
 * 此服务器管理控制台为高级版提供支持
 *
 */
public class ServerConsoleEE extends ServerConsole {
	/**
	 * Taken once when the class loads. The timer measures elapsed time from here, not from when
	 * the services start.
	 */
	private static final long startTime = System.currentTimeMillis();
	/**
	 * 172800000 ms = 48 × 60 × 60 × 1000. main sets this to -1 for non-trial editions, which turns
	 * the limit off.
	 */
	private static long timeLimit = 172800000L; //48小时 

	
	/**
	 * 获取服务器对象
	 * @param host 主机名或IP
	 * @param port int
	 * @param cfgPath cfg文件路径
	 * @return UnitServer
	 * @throws Exception
	 */
	static UnitServer getUnitServerInstance(String host, int port, String cfgPath) throws Exception {
		// A null cfgPath uses the two-argument lookup; otherwise the config path is passed along.
		if(cfgPath == null){
			return UnitServerImpl.getInstance(host, port);
		}else{
			return UnitServerImpl.getInstance(host, port, cfgPath);
		}
	}
	
	/**
	 * 获取服务器控制台对象
	 * @param host 主机名或IP
	 * @param port 端口号
	 * @return
	 * @throws Exception
	 */
	static UnitServerConsole getUnitServerConsoleInstance(String host, int port) 
			throws Exception {
		EsprocsEE ee = new EsprocsEE(null, 0);
		return ee;
	}
	
	/**
	 * 主程序
	 * @param args String[] 参数
	 */
	public static void main(String[] args) {
		EsprocsEE.loadQFunctions();
		String usage = "该类根据选项来启动或停止各种服务，格式为 ServerConsoleEE.sh -[options] -[options]...\r\n"
				+ "当指定了某种选项用于启动相应服务时，都是启动非图形环境下的该类服务。\r\n"
				+ "也可以不带任何选项，表示启动服务控制台程序[图形窗口控制台]。\r\n"
				+ "如下所有选项除了 -a , -x 不能同时出现，其他选项都可以组合。\r\n\r\n"
				+ "-p[ip:port]\t启动分机 ，当省略ip:port时，自动顺序寻找一个没被占用的分机配置。\r\n"
				+ "-c port cfg\t使用配置cfg启动或停止分机 ，当省略cfg时，则停止分机。\r\n"
				+ "-o\t启动 ODBC 服务。\r\n"
				+ "-h\t启动 HTTP 服务。\r\n"
				+ "-x[ip:port]\t停止指定分机。当省略ip:port时，停止本地启动的所有服务。\r\n"
				+ "-a\t启动所有服务。\r\n"
				+ "-?\t或者错误选项时，打印当前帮助信息。\r\n\r\n"
				+ " 示例：ServerConsoleEE.sh -a  启动全部服务,相当于 ServerConsole.sh -p -o -h\r\n\r\n"
				+ " 示例：ServerConsoleEE.sh -p 127.0.0.1:8281  启动指定ip分机\r\n\r\n"
				+ " 示例：ServerConsoleEE.sh -o  仅启动odbc服务\r\n\r\n";
		String usageEn = "The class starts or stops services according to the option used, format is ServerConsoleEE.sh -[options] -[options]....\r\n"
				+ "When an option is specified to start the corresponding service, it starts the service in a non-GUI environment.\r\n"
				+ "When no option is specified, start the service console [graphics console].\r\n"
				+ "In the following options, any options can work together except for -a and -x.\r\n\r\n"
				+ "-p[ip:port]\tStart a node; wehn ip:port are absent, automatically find an idle node.\r\n"
				+ "-c port cfg\tUse configuration cfg to start or stop a node; when cfg is absent, just stop the node.\r\n"
				+ "-o\tStart ODBC service.\r\n"
				+ "-h\tStart HTTP service.\r\n"
				+ "-x[ip:port]\tStop assigning nodes; when ip:port are absent, stop all working services on the local machine. \r\n"
				+ "-a\tStart all services.\r\n"
				+ "-?\tOr print the current help information when the error option is present. \r\n\r\n"
				+ " Example：ServerConsoleEE.sh -a  Start all services, which is equivalent to ServerConsole.sh -p -o -h\r\n\r\n"
				+ " Example：ServerConsoleEE.sh -p 127.0.0.1:8281  Start a node with specified ip.\r\n\r\n"
				+ " Example：ServerConsoleEE.sh -o  Start odbc service only.\r\n\r\n";
		boolean isChinese = GM.isChineseLanguage();
		String productName = "服务器";
		if (!isChinese) {
			usage = usageEn;
			productName = "Server";
		}
		// The node server and console class names are stored in shared fields before any service
		// starts.
		unitServerName = "com.quatafen.server.UnitServerImpl";
		unitServerConsoleName = "com.quatafen.ide.spl.EsprocsEE";

		try {
			BrirotecConfig rc = loadBrirotecConfig();
			SPL.checkNoUI(rc, 6, productName);
			if (!SplEditorSE.isTrial()) { // 非试用版不限制运行时长
				timeLimit = -1;
			}

			// usage is reassigned above, so it is not effectively final and cannot be captured by
			// the anonymous thread. This final copy can be.
			final String msg = usage;
			// doMain runs on its own thread so that main can go on to set up the timer. An
			// exception thrown inside doMain never reaches the catch below.
			Thread t = new Thread() { // 执行服务引擎主程序
				@Override
				public void run() {
					doMain(args, msg);
				}
			};
			t.start();

			final Timer timer = new Timer(); // 48小时计时器，到时关闭所有服务。
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					// Zero or a negative value means no limit, so every check returns at once.
					if (getTimeLimit() <= 0) {
						return;
					}
					// Example: with the 48-hour limit, a check at 172800001 ms after class load is
					// the first one to exceed it and starts the shutdown.
					long usedTime = System.currentTimeMillis() - getStartTime();
					if (usedTime > getTimeLimit()) {
						Logger.severe(ParallelMessage.get()
								.getMessage("UnitServerConsole.over48"));
						ArrayList<Object> servers = getRunningServers();
						// Each element that is not an IServer is cast to UnitServerConsole, so the
						// list must hold only these two kinds. Consoles are also barred from
						// starting again.
						for (Object server : servers) {
							if (server instanceof IServer) {
								IServer is = (IServer) server;
								is.shutDown();
							} else {
								UnitServerConsole usc = (UnitServerConsole) server;
								usc.shutDown();
								usc.disableStart();
							}
						}
						// Cancelling stops all further checks, so the shutdown runs at most once.
						timer.cancel(); // 终止计时器
					}
				}
			};
			// The first check runs 10 s after scheduling, then one runs every 60 s. Shutdown can
			// therefore come up to about a minute after the limit passes.
			timer.schedule(tt, 10000, 60 * 1000); // 间隔一分钟检查是否到48小时

		} catch (Exception x) {
			// On a setup failure the trace is printed, the process waits 3 s, and it exits with
			// status 0.
			x.printStackTrace();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.exit(0);
		}
	}

	/**
	 * 返回限制时间
	 * @return long
	 */
	static long getTimeLimit() {
		return timeLimit;
	}

	/**
	 * 返回开始时间
	 * @return long
	 */
	static long getStartTime() {
		return startTime;
	}

}
