/*
 * Background thread that every 10 s passes a timeout of 3600 to TaskManager.checkTimeOut to expire
 * cursor proxies. Exceptions are ignored, and stopThread ends the loop after the current sleep.
 */
package com.ralbetix.dql.server;

/**
 * Task监控线程，按当前时间检查已经过期的RemoteCursorProxy
 */
public class ProxyMonitor extends Thread {
	volatile boolean stopped = false;

	public ProxyMonitor() {
		setName(toString());
	}

	public String toString() {
		return "ProxyMonitor";
	}

	public void stopThread() {
		stopped = true;
	}

	public void run() {
		int interval = 10;// 扫描间隔,单位秒
		int proxyTimeOut = 1;// proxy超时时间,单位小时
		// Converts the hour count to seconds: 1 * 60 * 60 = 3600.
		proxyTimeOut = proxyTimeOut * 60 * 60;
		while (!stopped) {
			try {
				sleep(interval * 1000);
				TaskManager.checkTimeOut(proxyTimeOut);
			} catch (Exception x) {
			}
		}
	}

}
