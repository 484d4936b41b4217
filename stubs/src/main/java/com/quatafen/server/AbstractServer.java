// Stand-in for the missing calculation engine: a service that listens on host:port of this machine. A connection whose
// first line is the stop request stops the service (this is how another process stops it); any other request is
// answered with one line saying that the stand-in engine does not serve it.
package com.quatafen.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import com.quatafen.common.Logger;

public abstract class AbstractServer implements IServer {
	/** The line that asks a service to stop. */
	public static final String STOP_REQUEST = "STOP";
	/** The answer of a service that stops. */
	public static final String STOPPED = "STOPPED";

	protected final String host;
	protected final int port;
	private volatile boolean running;
	private volatile boolean stop;
	private volatile Exception startError;
	private ServerSocket serverSocket;

	protected AbstractServer(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** The name of the service in the log, e.g. "Node server". */
	protected abstract String getServiceName();

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Runs the service on a thread of its own and waits until it listens; an address that is
	 * taken or not of this machine is thrown.
	 */
	public synchronized void start() throws Exception {
		if (running) {
			throw new Exception(getServiceName() + " " + host + ":" + port + " is already running.");
		}
		startError = null;
		Thread t = new Thread(this, getServiceName() + " " + host + ":" + port);
		t.start();
		while (!running && t.isAlive()) {
			Thread.sleep(20);
		}
		if (!running) {
			Exception e = startError;
			throw new Exception(getServiceName() + " " + host + ":" + port + " can not start: "
					+ (e == null ? "" : e.getMessage()), e);
		}
	}

	public void run() {
		stop = false;
		try {
			ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			try {
				ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
			} catch (IOException e) {
				ss.close();
				startError = e;
				return;
			}
			ss.setSoTimeout(500);
			serverSocket = ss;
			running = true;
			Logger.info(getServiceName() + " started on " + host + ":" + port);
			while (!stop) {
				final Socket s;
				try {
					s = ss.accept();
				} catch (SocketTimeoutException e) {
					continue;
				}
				Thread t = new Thread(getServiceName() + " connection") {
					public void run() {
						serve(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			if (!stop) {
				startError = e;
				Logger.error(e);
			}
		} finally {
			ServerSocket ss = serverSocket;
			serverSocket = null;
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
				Logger.info(getServiceName() + " on " + host + ":" + port + " stopped.");
			}
			running = false;
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(5000);
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String line;
			try {
				line = br.readLine();
			} catch (SocketTimeoutException e) {
				line = null;
			}
			OutputStream os = s.getOutputStream();
			if (line != null && STOP_REQUEST.equals(line.trim())) {
				Logger.info(getServiceName() + " on " + host + ":" + port + " is asked to stop by "
						+ s.getInetAddress().getHostAddress() + ".");
				shutDown();
				os.write((STOPPED + "\n").getBytes(StandardCharsets.UTF_8));
			} else {
				answer(line, os);
			}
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

	/**
	 * Answers a request other than the stop request; line is its first line, null when none came.
	 */
	protected void answer(String line, OutputStream os) throws IOException {
		os.write((getServiceName() + " requests are not supported by the stand-in engine.\n")
				.getBytes(StandardCharsets.UTF_8));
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

	/**
	 * Asks the service at host:port, in this or another process, to stop. Returns false when no
	 * service of this kind answers there.
	 */
	public static boolean requestStop(String host, int port) {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), 2000);
			s.setSoTimeout(5000);
			OutputStream os = s.getOutputStream();
			os.write((STOP_REQUEST + "\n").getBytes(StandardCharsets.UTF_8));
			os.flush();
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			String answer = br.readLine();
			return answer != null && STOPPED.equals(answer.trim());
		} catch (IOException e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Whether host:port of this machine can be taken.
	 */
	public static boolean isFree(String host, int port) {
		ServerSocket ss = null;
		try {
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(InetAddress.getByName(host), port));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (ss != null) {
				try {
					ss.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
