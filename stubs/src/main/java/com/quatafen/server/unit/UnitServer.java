// Stand-in for the missing calculation engine: the node server. It listens on host:port and answers
// every connection with one line saying that node requests are not supported by the stand-in, then closes it.
package com.quatafen.server.unit;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import com.quatafen.common.Logger;
import com.quatafen.server.IServer;

public class UnitServer implements IServer {
	protected final String host;
	protected final int port;
	protected String cfgPath;
	private volatile boolean running;
	private volatile boolean stop;
	private ServerSocket serverSocket;

	protected UnitServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getConfigPath() {
		return cfgPath;
	}

	public boolean isRunning() {
		return running;
	}

	public void run() {
		stop = false;
		try {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
			ss.setSoTimeout(500);
			serverSocket = ss;
			running = true;
			Logger.info("Node server started on " + host + ":" + port);
			while (!stop) {
				Socket s;
				try {
					s = ss.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				try {
					OutputStream os = s.getOutputStream();
					os.write("Node server requests are not supported by the stand-in engine.\n"
							.getBytes(StandardCharsets.UTF_8));
					os.flush();
				} catch (IOException e) {
					// the client went away
				} finally {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		} catch (IOException e) {
			if (!stop) {
				Logger.error(e);
			}
		} finally {
			running = false;
			ServerSocket ss = serverSocket;
			serverSocket = null;
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
			Logger.info("Node server on " + host + ":" + port + " stopped.");
		}
	}

	public void shutDown() {
		stop = true;
		ServerSocket ss = serverSocket;
		if (ss != null) {
			try {
				ss.close();
			} catch (IOException e) {
			}
		}
	}
}
