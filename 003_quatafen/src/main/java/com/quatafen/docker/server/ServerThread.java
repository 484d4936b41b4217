/*
 * Serves one client socket: reads an integer command code, dispatches it, and repeats until a
 * login, close or force-close request or an exception ends the loop, after which the socket is
 * closed. Login checks credentials, claims the user name in the shared m_dockerMap under m_lock,
 * starts this machine's dockers, asks every other host in the user's host list to start theirs
 * through ClientThread, then replies with the connection id and a docker health result. Close
 * requests undo this by stopping local dockers, dropping the map entry and stopping remote
 * dockers. Uploads are stored under the user's home folder and forwarded to the other hosts.
 */
package com.quatafen.docker.server;

import com.quatafen.docker.utils.DataType;
import com.quatafen.docker.utils.ImCommon;
import com.quatafen.docker.utils.ImConfig;
import com.quatafen.docker.utils.ImUploadFile;
import com.quatafen.docker.utils.ImUserInfo;
import com.quatafen.docker.utils.ImUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class ServerThread extends Thread {
	// socket connect
	private Socket m_sock = null;

	// socket io
	private OutputStream m_out = null;
	private InputStream m_in = null;

	// worker
	private ImWorker m_work = null;

	private ImCommon m_common;

	public ServerThread(ImCommon common, Socket sk) {
		try {
			m_common = common;
			m_sock = sk;
			m_work = new ImWorker(m_common.m_loger);
			m_out = sk.getOutputStream();
			m_in = sk.getInputStream();
		} catch (IOException e) {
			// On failure the streams stay null; sendString checks m_out for that case.
			m_common.m_loger.warning("ServerThread Error: " + e.getMessage());
		}
	}

	/**
	 * Reads one status or command integer; a value of -1 is followed on the wire by an error text,
	 * which is consumed here so the stream stays aligned.
	 */
	private int response(InputStream is) throws Exception {
		DataInputStream dis = new DataInputStream(is);
		int result = dis.readInt();
		if (result == -1) {
			String errMsg = DataType.readString(is);
			m_common.m_loger.warning(errMsg);
		}
		return result;
	}

	/**
	 * Starts the user's dockers on each other host in turn, stopping at the first refusal. A
	 * refusal writes -4 plus the remote error text to the client and drops the user's map entry,
	 * so the caller must not send its own reply for that case. An exception returns false without
	 * writing anything.
	 */
	private boolean doClientConnect() {
		boolean bRet = true;
		try {// start other machine
			m_common.m_loger.info("buddy start");
			for (String s : m_work.m_user.m_hosts) {
				ClientThread client = new ClientThread(m_work.m_user,
						m_common.m_loger, s, m_common.m_serverPort);
				bRet = client.doStart(s);
				if (!bRet) {
					DataType.writeInt(m_out, -4);
					this.sendString(client.getRetError());
					m_common.m_dockerMap.remove(m_work.m_user.m_name);
					m_common.m_loger.warning(m_work.m_user.m_name
							+ " start false");
					bRet = false;
					break;
				} else {
					bRet = true;
				}
			}
		} catch (Exception e) {
			bRet = false;
			m_common.m_loger.warning(e.getMessage());
		}

		return bRet;
	}

	@Override
	public void run() {
		int reqType = 0;
		int nRet = 0;
		String user = "";
		String passwd = "";
		boolean bLoop = true;

		// when user is connect, docker is startup, then response user
		try {
			// 1.user login
			while (bLoop) {
				reqType = response(m_in);
				switch (reqType) {
				case ImConfig.NET_CMD_LOGIN: // login
				case ImConfig.NET_CMD_RELOGIN: // relogin
					user = DataType.readString(m_in);
					passwd = DataType.readString(m_in);
					// On relogin with valid credentials the existing map entry is dropped first,
					// so doLogin does not see the user as logged in and return -2.
					if (ImConfig.NET_CMD_RELOGIN == reqType && m_work.checkUser(user, passwd) != null) {
						m_common.m_dockerMap.remove(user);
					}
					// Login is the last command this loop serves; after the reply the connection
					// closes.
					bLoop = false;
					nRet = this.doLogin(user, passwd);
					// buddy start user docker
					if (nRet >= 0 && m_work.m_user.m_hosts.size() > 0) {
						if (!doClientConnect()) {
							nRet = -4; // buddy startDocker false
							removeUser(user);
							m_common.m_loger.warning("buddy login false");
						}
					}
					if (nRet == 0) {
						// update hash table
						m_common.m_lock.lock();
						try {
							// generate uuid
							m_work.m_user.m_uuid = m_work.m_user.createUuid();
							m_common.m_dockerMap.put(user, m_work.m_user);
						} catch (Exception e) {
							m_common.m_loger.warning(e.getMessage());
						} finally {
							m_common.m_lock.unlock();
						}
						m_common.m_loger.info("user=" + user + " login ok");
						DataType.writeInt(m_out, m_work.m_user.m_connId);
						doCheckDocker(user);
					}
					break;
				case ImConfig.NET_CMD_EXEC: // exec
					doExecDfx();
					break;
				case ImConfig.NET_CMD_CLOSE: // close
					bLoop = false;
					doNetClose();
					break;
				case ImConfig.NET_CMD_ALIVE: // alive
					m_common.m_loger.info("ImConfig.NET_CMD_ALIVE");
					break;
				case ImConfig.NET_CMD_FORCE_CLOSE: // force close
					bLoop = false;
					doForceClose();
					break;
				case ImConfig.NET_CMD_UPLOAD: // upload
					m_common.m_loger.info("ImConfig.NET_CMD_UPLOAD");
					doUserRecvFile();
					m_common.m_loger.info("ImConfig.NET_CMD_UPLOAD end  xxxx");
					break;
				default:
					m_common.m_loger.info("net_cmd: " + reqType
							+ " not existed");
					break;
				}

			}
		} catch (Exception e) {
			m_common.m_loger.warning("ServerThread.run " + e.getMessage());
		} finally {
			try {
				if (m_sock != null) {
					m_sock.close();
					m_sock = null;
				}
				m_common.m_loger.info("quit xxxxxxx\n");
			} catch (Exception e) {
				m_common.m_loger.warning(e.getMessage());
			}
		}
	}

	/**
	 * check docker is ok
	 * 
	 * @param user
	 *            user name
	 */
	private void doCheckDocker(String user) {
		try {
			boolean bLogin = true;
			String userName = null;
			int nCnt = 0;
			// Only buddies on this server's IP are checked, counted in the same order doLogin used
			// to start them; for user bob with two local buddies the names are img_bob_0 and
			// img_bob_1. Each check waits one second first.
			for (ImUserInfo.Buddy d : m_work.m_user.m_buddies) {
				// if running in this machine, then check docker is running ok
				if (!d.getIp().equalsIgnoreCase(m_common.m_serverIP)) {
					continue;
				}
				// login docker only check this machine ralbetix
				bLogin = false;
				Thread.sleep(1000);
				userName = String.format("img_%s_%d", user, nCnt++);
				if (m_work.isDockerOk(userName)) {
					bLogin = true;
					continue;
				}
				if (bLogin) {
					continue;
				} else {
					// The first unhealthy docker writes -5 and a message and ends the check, so
					// LOGIN_OK is only sent when all local dockers are healthy or there are none.
					m_common.m_loger.warning("user:" + user + " start ralbetix "
							+ d.getPort() + " false");
					bLogin = false;
					DataType.writeInt(m_out, -5); // ralbetix check failed
					// write error message
					DataType.writeString(m_out, "user:" + user
							+ " start ralbetix " + d.getPort() + " false");
					break;
				}
			}
			// send login finish
			if (bLogin) {
				DataType.writeInt(m_out, ImConfig.NET_CMD_LOGIN_OK);
			}
		} catch (Exception e) {
			m_common.m_loger.warning(e.getMessage());
		}
	}

	private void doUserRecvFile() throws Exception {
		String user = DataType.readString(m_in);
		int session = DataType.readInt(m_in);
		m_common.m_loger.info("ImConfig.NET_CMD_USER_UPLOAD=" + user);
		// as logout: the session that the user's login gave
		m_work.m_user = session > 0 ? ImUtils.searchUser(m_common.m_dockerMap, session) : null;
		if (m_work.m_user == null || !m_work.m_user.m_name.equals(user)) {
			m_common.m_loger.warning("user: " + user + " not login");
			DataType.writeInt(m_out, -1);
			DataType.writeString(m_out, "user: " + user + " not login");
		} else {
			DataType.writeInt(m_out, 0);
			String dstFile = null;
			// receive file
			ImUploadFile upd = new ImUploadFile(m_sock, m_common.m_loger);
			// get file name without path
			String sfile = new File(DataType.readString(m_in)).getName();
			// Takes the text after the last dot; a name with no dot gives lastIndexOf -1, so the
			// whole name is the suffix and the file lands in data. For example report.dfx goes to
			// demo, a.jar to jdbc, brirotecConfig.xml to config, notes.txt to data.
			String suffix = sfile.substring(sfile.lastIndexOf(".") + 1);

			if (suffix.equalsIgnoreCase("dfx")) {
				dstFile = m_work.m_user.m_homePath + File.separator + "demo" + File.separator + sfile;
			} else if (suffix.equalsIgnoreCase("jar")) {
				dstFile = m_work.m_user.m_homePath + File.separator + "jdbc" + File.separator + sfile;
			} else if (sfile.equalsIgnoreCase("brirotecConfig.xml")) {
				dstFile = m_work.m_user.m_homePath + File.separator + "config" + File.separator + sfile;
			} else {
				dstFile = m_work.m_user.m_homePath + File.separator + "data" + File.separator + sfile;
			}
			upd.recvFullFileName(dstFile);

			transmitFile(dstFile);

		}

	}

	/**
	 * Sends the stored file to each other host with a new ClientThread per host. The returned flag
	 * reflects only the last host, and is false when the host list is empty; failures on earlier
	 * hosts are only logged.
	 */
	private boolean transmitFile(String file) {
		boolean bRet = false;
		for (String s : m_work.m_user.m_hosts) {
			// copy files to other machine
			ClientThread client = new ClientThread(m_work.m_user, m_common.m_loger, s, m_common.m_serverPort);
			bRet = client.sendFile(file);
			if (!bRet) {
				m_common.m_loger.warning("sendFile:" + file + " false");
			}
			client.doNetClose();
		}
		return bRet;
	}

	/**
	 * run dfx script
	 */
	private void doExecDfx() {
		try {

			// When the user's docker is not live no reply is written and the script name is not
			// read.
			if (!m_work.isDockerLive(m_work.m_user.m_name)) {
				m_common.m_loger.warning(String
						.format("user: %s docker is not active",
								m_work.m_user.m_name));
				return;
			}
			String dfx = DataType.readString(m_in);
			String sRet = "load " + dfx + " ok";
			// Replies with a load message on success, or with the worker's message buffer when
			// execution fails.
			if (!m_work.execDfx(dfx))
				sRet = m_work.m_sbuf.toString();
			this.sendString(sRet);
		} catch (Exception e) {
			m_common.m_loger.warning(e.getMessage());
		}
	}

	/**
	 * login request
	 * 
	 * @param user
	 *            :user name
	 * @param passwd
	 *            :password
	 * @return 0 on success, negative error code otherwise
	 */
	private int doLogin(String user, String passwd) throws Exception {
		// Returns 0, -1 for bad credentials, -2 when the name is already in the map, or -3 when a
		// local docker fails to start; each negative code is written with a message before
		// returning.
		int nRet = 0;

		ImUserInfo uInfo = m_work.checkUser(user, passwd);
		m_common.m_loger.info("u=" + user);
		if (uInfo != null) {
			uInfo.removeLocalHost(m_common.m_serverIP);
			// already login
			boolean bLogined = true;
			// Checking and inserting under one lock lets only one of two concurrent logins for the
			// same name claim it.
			m_common.m_lock.lock();
			try {
				bLogined = m_common.m_dockerMap.containsKey(user);
				if (!bLogined) {
					m_common.m_dockerMap.put(user, m_work.m_user);
				}
			} finally {
				m_common.m_lock.unlock();
			}
			if (!bLogined) {
				if (!ImUtils.doConfigXml()) {
					m_common.m_loger.warning("do xml config false");
				}
				// Each login that claims the name draws the next value from the shared counter as
				// its connection id.
				m_work.m_user.m_connId = m_common.m_ai.getAndIncrement();
				// start the dockers of this machine
				int nUser = 0;
				for (ImUserInfo.Buddy d : m_work.m_user.m_buddies) {
					if ( !d.getIp().equalsIgnoreCase(m_common.m_serverIP) ) continue;
					// Local docker names use the user name and a counter over local buddies only,
					// e.g. bob_0, bob_1; doClose rebuilds the same names to stop them.
					String sUser= String.format("%s_%d",user, nUser++);
					if (!doStart(sUser,d)) {
						m_common.m_loger.warning("user:" + user
								+ " start docker false");
						nRet = -3; // ralbetix start fail
						DataType.writeInt(m_out, nRet);
						DataType.writeString(m_out, m_work.m_sbuf
								.toString());
						removeUser(user);
						break;
					} else {
						m_common.m_loger.info(d.getIp() + ":" + d.getPort() +" startDocker ok");
					}
				}
			} else {
				m_common.m_loger.info("u=" + user + " had logined ");
				nRet = -2; // user has login
				DataType.writeInt(m_out, nRet);
				this.sendString("u=" + user + " had logined ");
			}
		} else {
			m_common.m_loger.warning("u=" + user + " or passwd not right");
			nRet = -1; // login fail
			DataType.writeInt(m_out, nRet);
			this.sendString("u=" + user + " or passwd not right");
		}
		m_out.flush();
		return nRet;
	}

	/**
	 * start ralbetix
	 * 
	 * @param user
	 *            docker user name
	 * @param boddy
	 *            buddy to start
	 * @return true:success;false:failed
	 */
	private boolean doStart(String user, ImUserInfo.Buddy boddy) throws Exception {
		// start docker
		return m_work.startDocker(user,boddy);
	}

	@SuppressWarnings("static-access")
	private void doForceClose() {
		// net close
		try {

			String sName = DataType.readString(m_in);
			String passwd = DataType.readString(m_in);
			m_common.m_loger.info("doForceClose = " + sName);
			if (sName == null) {
				m_common.m_loger.warning("netColose recv is null");
			} else {
				// as relogin: only with the user's password
				ImUserInfo info = m_work.checkUser(sName, passwd) == null ? null : m_common.m_dockerMap.get(sName);
				// remove user
				if (info == null) {
					m_common.m_loger.warning("netColose user: " + sName
							+ " is not existed or passwd not right");
				} else if (info != null) {
					doClose(info);
					DataType.writeInt(m_out, 0);
				}

			}
		} catch (Exception e) {
			// Any failure replies -1 with the exception message; errors while sending that reply
			// are ignored.
			try {
				DataType.writeInt(m_out, -1);
				DataType.writeString(m_out, e.getMessage());
			} catch (Exception e2) {
			}

		}
	}

	@SuppressWarnings("static-access")
	private void doNetClose() {
		// net close
		try {

			// The key is the connection id given at login; zero or negative keys are logged and
			// get no reply.
			int nkey = DataType.readInt(m_in);
			m_common.m_loger.info("doNetClose = " + nkey);
			if (nkey <= 0) {
				m_common.m_loger.warning("netColose recv is invalid;");
			} else {
				ImUserInfo info = ImUtils.searchUser(m_common.m_dockerMap,
						nkey);
				// remove user
				if (info == null) {
					m_common.m_loger.warning("netColose user: " + nkey
							+ " is not existed");
				} else if (info != null) {
					doClose(info);
					DataType.writeInt(m_out, 0);
				}

			}
		} catch (Exception e) {
			try {
				DataType.writeInt(m_out, -1);
				DataType.writeString(m_out, e.getMessage());
			} catch (Exception e2) {
			}

		}

	}

	/**
	 * Order matters: local dockers stop first, then the map entry is removed, then each buddy on
	 * another IP is asked to stop its dockers. Local dockers are not stopped on Windows.
	 */
	private void doClose(ImUserInfo info) throws Exception {
		// stop local dockers, remove user, then stop buddy dockers
		if ( null == info || null == info.m_name ){
			return;
		}
		if ( !ImUtils.isWindows() ){
			// close parent docker
			int nUser = 0;
			for (ImUserInfo.Buddy d : info.m_buddies) {
				if (d.getIp().equalsIgnoreCase(m_common.m_serverIP) ) {
					String sUser= String.format("%s_%d",info.m_name, nUser++);
					m_common.m_loger.info("main stop:" + sUser);
					m_work.stopDocker( sUser );
				}
			}
		}
		removeUser( info.m_name );

		// close remote docker
		for (ImUserInfo.Buddy d : info.m_buddies) {
			if (!d.getIp().equalsIgnoreCase(m_common.m_serverIP)){
				m_common.m_loger.info("buddy " + info.m_name + " " + d.getIp() + " stop");
				ClientThread client = new ClientThread(info,
						m_common.m_loger, d
						.getIp(), m_common.m_serverPort);
				client.doStop();
			}
		}

	}

	/**
	 * remove user
	 * 
	 * @param user
	 */
	private void removeUser(String user) {
		// Null or empty names are ignored; removal happens under the shared lock, and a failure is
		// only logged.
		if (user == null || user.isEmpty())
			return;
		m_common.m_lock.lock();
		try {
			m_common.m_dockerMap.remove(user);
		} catch (Exception e) {
			m_common.m_loger.warning("removeUser " + e.getMessage());
		} finally {
			m_common.m_lock.unlock();
		}
	}

	/**
	 * Writes the text and flushes at once so the client receives it without waiting for more
	 * output.
	 */
	public void sendString(String val) throws Exception {
		if (m_out == null) {
			m_common.m_loger.warning("socket is null");
			return;
		}
		DataType.writeString(m_out, val);
		m_out.flush();
	}

}
