/*
 * Runs the node's listening server. The constructor reads host:port, the share path and an
 * optional manager role from docker_server.xml. run accepts connections, reads a type int from
 * each one and hands the socket to a handler thread. One ImCommon is created and passed to every
 * handler, so they share its logger, server address and manager flag.
 */
package com.quatafen.docker.server;

import com.quatafen.docker.utils.DataType;
import com.quatafen.docker.utils.ImCommon;
import com.quatafen.docker.utils.ImConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

//后台主控制线程
public class ImServer extends Thread {
	/**
	 * Stays null when setup fails, and then run skips its loop and exits at once.
	 */
	private ServerSocket server = null;
	private ImCommon m_common;

	public ImServer() {
		try {
			// Used as is when the config has fewer than two entries, with the socket bound on all
			// addresses.
			int port = 9001;
			ImConfig.init();
			m_common = new ImCommon();
			ImParseXml xml = new ImParseXml("docker_server.xml");
			List<String> list = xml.readXml("Config");
			// Config entries: the first is host:port, the second the share path, and an optional
			// third the role.
			if (list.size() >= 2) {
				String hostname = list.get(0);
				int off = hostname.lastIndexOf(":");
				String[] vals = new String[2];
				vals[0] = hostname.substring(0, off);
				vals[1] = hostname.substring(off + 1);
				port = Integer.parseInt(vals[1]);
				m_common.m_serverIP = vals[0];

				InetAddress addr = InetAddress.getByName(vals[0]);
				ImConfig.docker_share_path = list.get(1);

				if (list.size() >= 3) {
					// 第三项为manager时作为管理节点
					if (list.get(2).equalsIgnoreCase("manager")) {
						m_common.m_bManager = true;
					}
				}

				m_common.m_loger.info("port=" + port + "; ip=" + vals[0]);
				// Backlog of 1, bound only to the configured address.
				server = new ServerSocket(port, 1, addr);
			} else {
				server = new ServerSocket(port);
			}
			m_common.m_serverPort = port;
		} catch (Exception e) {
			m_common.m_loger.warning("startServer " + e.getMessage());
		}
	}

	public int getPort() {
		return m_common.m_serverPort;
	}

	@Override
	public void run() {
		try {
			while (server != null) {
				Socket sock = server.accept();
				if (sock != null) {
					InputStream ism = sock.getInputStream();
					int nType;
					try {
						// a client sends its first int at once; one that sends nothing is dropped after 5 s
						sock.setSoTimeout(5000);
						nType = DataType.readInt(ism);
						sock.setSoTimeout(0);
					} catch (IOException e) {
						// a connection that closes or stays silent before its first int ends itself, not the server
						m_common.m_loger.warning("connection closed without request");
						sock.close();
						continue;
					}
					// A manager request that reaches a node not marked as manager falls through to
					// the last branch and is closed.
					if (nType == ImConfig.SERVER_MANAGER && m_common.m_bManager) {
						// 单机管理线程
						ServerThread th = new ServerThread(m_common, sock);
						th.start();
					} else if (nType == ImConfig.SERVER_BUDDY) {
						// 集群管理线程
						ServerBuddy th = new ServerBuddy(m_common, sock);
						th.start();
					} else if (nType == ImConfig.SERVER_FILE) {
						// 文件接收
						ServerFile th = new ServerFile(m_common, sock);
						th.start();
					} else {
						m_common.m_loger.warning("serverType is not existed ");
						sock.close();
					}
				}
				// Pausing a second after each accepted connection limits accepting to about one
				// per second.
				sleep(1000);
			}
			m_common.m_loger.warning("illegal quit......");
		} catch (Exception e) {
			m_common.m_loger.warning(e.getMessage());
		} finally {
			try {
				if (server != null) {
					server.close();
				}
			} catch (IOException e) {
				m_common.m_loger.warning(e.getMessage());
			}
		}
	}

	/**
	 * Failures in the constructor are only logged there, so main still starts the thread.
	 */
	public static void main(String[] args) {
		try {
			ImServer sv = new ImServer();
			sv.start();
			sv.m_common.m_loger.info("server start with port:" + sv.getPort());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
