// Stand-in for the missing IDE framework: the single-instance listener; a second start hands its file to the running IDE on a local port.
package com.quatafen.ide.common;

import com.quatafen.common.StringUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

/**
 * Listens on the loopback address; each connection sends one line, the path of a file that the
 * frame opens.
 */
public class TcpServer extends Thread {
	private final int port;
	private final AppFrame frame;
	private final String openFile;
	private ServerSocket server;

	public TcpServer(int port, AppFrame frame) {
		this(port, frame, null);
	}

	/**
	 * openFile: a file the frame opens once the listener is up.
	 */
	public TcpServer(int port, AppFrame frame, String openFile) {
		super("TcpServer-" + port);
		setDaemon(true);
		this.port = port;
		this.frame = frame;
		this.openFile = openFile;
	}

	/**
	 * True when another IDE listens on the port of this machine.
	 */
	public static boolean checkExistInstance(int port) {
		if (port < 0) {
			return false;
		}
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				s.close();
			} catch (Exception e) {
			}
		}
	}

	public void run() {
		try {
			server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			GM.outputMessage(e);
			return;
		}
		if (StringUtils.isValidString(openFile)) {
			open(openFile);
		}
		while (!server.isClosed()) {
			Socket s = null;
			try {
				s = server.accept();
				BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				String line = br.readLine();
				if (StringUtils.isValidString(line)) {
					open(line.trim());
				} else {
					toFront();
				}
			} catch (Exception e) {
				if (server.isClosed()) {
					break;
				}
				GM.outputMessage(e);
			} finally {
				if (s != null) {
					try {
						s.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	private void toFront() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.toFront();
			}
		});
	}

	private void open(final String file) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					frame.toFront();
					frame.openSheetFile(file);
				} catch (Throwable t) {
					GM.showException(t);
				}
			}
		});
	}
}
