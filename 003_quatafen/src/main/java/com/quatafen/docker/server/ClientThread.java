/*
 * Opens a connection to one buddy node, announces itself as a buddy peer, and sends one command
 * that carries a user whose buddy list is narrowed to the entries at that node's IP. The
 * constructor connects with retries and writes the type int. doStart, doStop, sendFile and
 * deleteFile each write a command int and its payload on the same stream. doStart and doStop close
 * the socket afterwards, and doNetClose closes it if it is still open. Errors are logged instead
 * of thrown, and doStart keeps the peer's error text for getRetError.
 */
package com.quatafen.docker.server;

import com.quatafen.docker.utils.DataType;
import com.quatafen.docker.utils.ImConfig;
import com.quatafen.docker.utils.ImUploadFile;
import com.quatafen.docker.utils.ImUserInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

//后台通知客户端线程
class ClientThread extends Thread {
	private Socket m_sock = null;
	private OutputStream m_out = null;
	private InputStream m_in = null;

	private Logger m_loger = null;
	private ImUserInfo m_user = null;
	private String m_sRetError = null;

	/**
	 * When the connection fails this is only logged and the object is still built with m_sock
	 * null, so a later doStart returns false.
	 */
	public ClientThread(ImUserInfo user, Logger loger, String ip, int port) {
		m_loger = loger;
		if (!init(ip, port)) {
			m_loger.warning(String.format("network %s:%d connect false", ip, port));
		}
		m_user = (ImUserInfo) user.clone();
		m_user.m_buddies.clear();
		for (ImUserInfo.Buddy d : user.m_buddies) {
			if (d.getIp().equals(ip)) {
				m_user.m_buddies.add(d);
			}
		}
	}

	private boolean init(String ip, int port) {
		boolean bRet = false;
		try {
			m_sock = createSocket(ip, port);
			if (m_sock != null) {
				m_out = m_sock.getOutputStream();
				m_in = m_sock.getInputStream();
				// This first int tells the receiving ImServer which handler to run; SERVER_BUDDY
				// is dispatched to ServerBuddy.
				DataType.writeInt(m_out, ImConfig.SERVER_BUDDY);
				bRet = true;
			}
		} catch (Exception e) {
			m_loger.warning("ServerThread Error: " + e.getMessage());
		}

		return bRet;
	}

	/**
	 * Tries up to 10 times, sleeping one second after each failure; the IOException from the tenth
	 * try is rethrown, so init logs it and returns false after about nine seconds of waiting.
	 */
	private Socket createSocket(String hostname, int port) throws Exception {
		Socket socket = null;
		for (int i = 0; i < 10; i++) {
			try {
				socket = new Socket(hostname, port);
			} catch (IOException e) {
				if (i == 9) {
					throw e;
				}
			}
			if (socket != null) {
				break;
			}
			Thread.sleep(1000);
		}

		return socket;
	}

	public String getRetError() {
		return m_sRetError;
	}

	public boolean doStart(String ip) {
		boolean bRet = false;
		try {
			if (m_sock == null) {
				return false;
			}
			DataType.writeInt(m_out, ImConfig.NET_CMD_START);
			DataType.writeSerial(m_out, m_user);
			// A non-negative session means the peer accepted; a negative one is followed by an
			// error string, which is kept for getRetError.
			int session = DataType.readInt(m_in);
			bRet = (session >= 0);
			if (!bRet) {
				m_sRetError = DataType.readString(m_in);
				m_loger.warning(m_sRetError);
			}
			// The connection ends after this one command, and a later doStart on the same instance
			// returns false because m_sock is null.
			m_sock.close();
			m_sock = null;
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
		return bRet;
	}

	public void doStop() {
		try {
			DataType.writeInt(m_out, ImConfig.NET_CMD_STOP);
			DataType.writeString(m_out, m_user.m_name);
			// Only the number of buddies follows the user name, not the buddy entries.
			DataType.writeInt(m_out, m_user.m_buddies.size());
			// Flushing before close pushes any buffered bytes to the peer.
			m_out.flush();
			m_sock.close();
			m_sock = null;
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
	}

	public void doNetClose() {
		try {
			if (m_sock != null) {
				m_sock.close();
				m_sock = null;
			}
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
	}

	public boolean sendFile(String file) {
		boolean bRet = false;
		try {
			ImUploadFile upd = new ImUploadFile(m_sock, m_loger);
			DataType.writeInt(m_out, ImConfig.NET_CMD_TRANSMIT);
			DataType.writeSerial(m_out, m_user);
			// The file is sent only after the command int and the serialized user have been
			// written, so the file data follows them on the connection.
			upd.sendFile(file);
			bRet = true;
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
		return bRet;
	}

	public boolean deleteFile(String sType, String files) {
		boolean bRet = false;
		try {
			DataType.writeInt(m_out, ImConfig.NET_CMD_FILE_DELETE);
			DataType.writeSerial(m_out, m_user);
			DataType.writeString(m_out, sType);
			DataType.writeString(m_out, files);
			// True only means the four writes succeeded; no reply is read and the socket stays
			// open.
			bRet = true;
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
		return bRet;
	}

}
