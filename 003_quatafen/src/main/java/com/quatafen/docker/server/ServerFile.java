/*
 * Runs one client session: run reads an int command code, dispatches it, and repeats until a close
 * or force-close command or an exception ends the loop, then closes the socket. A login checks
 * credentials through ImWorker, registers the user in the shared m_dockerUpload map under m_lock
 * with a connection id and uuid, and makes its home directory. The list, upload, download and
 * delete commands find the user in that map by the login name and move paths and files relative to
 * its home over the same socket. Deletes are also forwarded to the user's other hosts through
 * ClientThread.
 */
package com.quatafen.docker.server;

import com.quatafen.docker.utils.DataType;
import com.quatafen.docker.utils.ImCommon;
import com.quatafen.docker.utils.ImConfig;
import com.quatafen.docker.utils.ImFileInfo;
import com.quatafen.docker.utils.ImUploadFile;
import com.quatafen.docker.utils.ImUserInfo;
import com.quatafen.docker.utils.ImUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** 
Description: 共享实例类,用于client端对用户自定义路径的文件进行上传,下载和删除;
 */
class ServerFile extends Thread {
	private Socket m_sock = null;
	private OutputStream m_out = null;
	private InputStream m_in = null;
	/**
	 * Each file command reloads m_work.m_user from the shared map before using it.
	 */
	private ImWorker m_work = null;
	private ImCommon m_common; //公共对象;

	public ServerFile(ImCommon common, Socket sk) {
		try {
			m_common = common;
			m_sock = sk;

			m_work = new ImWorker(m_common.m_loger);
			m_out = sk.getOutputStream();
			m_in = sk.getInputStream();

		} catch (IOException e) {
			m_common.m_loger.warning("ServerThread Error: " + e.getMessage());
		}
	}

	//返回状态失败码和错误信息;
	private int response(InputStream is) throws Exception {
		DataInputStream dis = new DataInputStream(is);
		int result = dis.readInt();
		//error code;
		if (result == -1) {
			String errMsg = DataType.readString(is);
			m_common.m_loger.warning(errMsg);
		}
		return result;
	}

	public void run() {
		int reqType = 0;
		// Holds the name from the last login command; file commands look the user up by it in the
		// shared map.
		String user = "";
		String passwd = "";
		// Only a close command sets this false, so a true value in finally means an exception
		// ended the loop, and the user's entry is then dropped.
		boolean bLoop = true;
		try {

			while (bLoop) {
				reqType = response(m_in);
				System.out.println("reqType = " + reqType);
				switch (reqType) {
				case ImConfig.NET_CMD_ALIVE:
					//打印log
					m_common.m_loger.info("ImConfig.NET_CMD_ALIVE");
					break;
				case ImConfig.NET_CMD_LOGIN_UPLOAD:
					user = DataType.readString(m_in);
					passwd = DataType.readString(m_in);
					// On refusal, doLoginUpload writes its own negative code and message; on
					// success, the connection id written below is the whole reply.
					if (doLoginUpload(user, passwd) < 0) {
						m_common.m_loger.warning("user=" + user + " login false");
						user = ""; // a refused login opens none of the user's files
					} else {
						m_work.m_user.m_connId = m_common.m_ai.getAndIncrement();
						// The lock guards the map shared by all connection threads; uuid creation
						// and the put both happen under it.
						m_common.m_lock.lock();
						try {
							//动态生成uuid;
							m_work.m_user.m_uuid = m_work.m_user.createUuid();
							m_common.m_dockerUpload.put(user, m_work.m_user);
						} catch (Exception e) {
							m_common.m_loger.warning(e.getMessage());
						} finally {
							m_common.m_lock.unlock();
						}

						m_common.m_loger.info("user=" + user + " login ok");
						//返回状态信息;ok
						DataType.writeInt(m_out, m_work.m_user.m_connId);
					}

					if (ImUtils.isWindows() && !user.isEmpty()) {
						m_work.m_user.m_homePath = "d:\\tmp\\user\\aaa";
					}
					break;
				case ImConfig.NET_CMD_FILE_LIST: //将节点上文件列表传回
					m_common.m_loger.info("ImConfig.NET_CMD_FILE_LIST");
					doUserListFiles(user);
					break;
				case ImConfig.NET_CMD_USER_UPLOAD: //管理员上传文件
					doUserRecvFiles(user);
					m_common.m_loger.info("ImConfig.NET_CMD_USER_UPLOAD end  xxxx");
					break;
				case ImConfig.NET_CMD_USER_DOWNLOAD:
					doUserSendFiles(user);
					m_common.m_loger.info("ImConfig.NET_CMD_USER_DOWNLOAD end  xxxx");
					break;
				case ImConfig.NET_CMD_FILE_DELETE:
					doUserDeleteFiles(user);
					m_common.m_loger.info("ImConfig.NET_CMD_FILE_DELETE end  xxxx");
					break;
				case ImConfig.NET_CMD_CLOSE:
					bLoop = false;
					doNetClose();
					break;
				case ImConfig.NET_CMD_FORCE_CLOSE:
					bLoop = false;
					doForceClose();
					break;
				// An unknown code is only logged, and the loop waits for the next code.
				default:
					m_common.m_loger.info("net_cmd: " + reqType + " not existed");
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			m_common.m_loger.warning("ServerThread.run " + e.getMessage());
		} finally {
			if (bLoop) {
				removeUser(user);
			}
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

	//列表灵活目录返回的文件列表;
	private void doUserListFiles(String user) throws Exception {
		// Reply pattern shared by the file commands: int 0 accepts the request, and the client
		// then sends its paths; -1 is followed by a message, and nothing more is read.
		m_work.m_user = m_common.m_dockerUpload.get(user);
		if (m_work.m_user == null) {
			m_common.m_loger.warning("user: " + m_work.m_user + " not login");
			DataType.writeInt(m_out, -1);
			DataType.writeString(m_out, "user: " + m_work.m_user + " not login");
			m_common.m_loger.warning("user: " + m_work.m_user + " not login");
		} else {
			DataType.writeInt(m_out, 0);
			//传过来的是相对该用户的路径;
			String sPath = DataType.readString(m_in); //接收相对路径
			String dstFile = ImUtils.getDestFile(sPath, m_work.m_user.m_homePath);
			// If the path doesn't resolve, nothing follows the 0 reply.
			if (dstFile != null) {
				ImFileInfo info = new ImFileInfo();
				info.getFiles(dstFile);
				DataType.writeSerial(m_out, info);
			}
		}

	}

	private void doUserRecvFiles(String user) throws Exception {
		m_common.m_loger.info("ImConfig.NET_CMD_USER_UPLOAD=" + user);
		m_work.m_user = m_common.m_dockerUpload.get(user);
		if (m_work.m_user != null) {
			DataType.writeInt(m_out, 0);

			String dstFile = null;
			ImUploadFile upd = new ImUploadFile(m_sock, m_common.m_loger);

			//传过来的是相对该用户的路径;
			String sPath = DataType.readString(m_in); //接收相对路径
			// After the relative path comes a file count, then for each file its name and its
			// content, received through ImUploadFile on this socket.
			int nSize = DataType.readInt(m_in); //多个文件上传

			for (int n = 0; n < nSize; ++n) {
				String sfile = DataType.readString(m_in); //接收多个文件
				dstFile = ImUtils.getDestFile(sPath, m_work.m_user.m_homePath);
				if (dstFile != null) {
					dstFile += File.separator;
					dstFile += sfile;
					System.out.println("sfile=" + sfile + " dstFile=" + dstFile);
					upd.recvFullFileName(dstFile); //接收文件
				}
			}
		} else {
			m_common.m_loger.warning("user: " + m_work.m_user + " not login");
			DataType.writeInt(m_out, -1);
			DataType.writeString(m_out, "user: " + m_work.m_user + " not login");
			m_common.m_loger.warning("user: " + m_work.m_user + " not login");
		}
		m_common.m_loger.info("ImConfig.NET_CMD_USER_UPLOAD xxxxx");
	}

	//将文件发送给client端;
	private void doUserSendFiles(String user) throws Exception {
		System.out.println("ImConfig.NET_CMD_USER_UPLOAD=" + user);
		m_work.m_user = m_common.m_dockerUpload.get(user);
		if (m_work.m_user == null) {
			m_common.m_loger.warning("user: " + m_work.m_user + " not login");
			DataType.writeInt(m_out, -1);
			DataType.writeString(m_out, "user: " + m_work.m_user + " not login");
			return;
		}
		DataType.writeInt(m_out, 0);

		String dstFile = null;
		ImUploadFile upd = new ImUploadFile(m_sock, m_common.m_loger);

		//传过来的是相对该用户的路径;
		String sType = DataType.readString(m_in); //接收相对路径
		String vals = DataType.readString(m_in); //接收多个文件
		String dstPath = ImUtils.getDestFile(sType, m_work.m_user.m_homePath);
		if (dstPath != null) {
			//按照多个文件名
			String[] files = vals.split("#"); //使用#切割字符串
			// String.split drops trailing empty parts, so a.txt#b.txt# sends two files, while an
			// empty string still yields one empty name.
			for (String s : files) {
				dstFile = dstPath;
				dstFile += File.separator;
				dstFile += s;
				System.out.println("sfile=" + s + " dstFile=" + dstFile);
				upd.sendFile(dstFile); //发送文件
			}
		}
	}

	//删除本地文件,并通知其他节点删除;
	private void doUserDeleteFiles(String user) throws Exception {
		System.out.println("ImConfig.NET_CMD_USER_UPLOAD=" + user);
		m_work.m_user = m_common.m_dockerUpload.get(user);
		if (m_work.m_user == null) {
			m_common.m_loger.warning("user: " + m_work.m_user + " not login");
			DataType.writeInt(m_out, -1);
			DataType.writeString(m_out, "user: " + m_work.m_user + " not login");
			return;
		}
		// This first 0 only confirms the login; a second status follows once the deletes finish.
		DataType.writeInt(m_out, 0);
		String dstFile = null;

		//传过来的是相对该用户的路径;
		String sType = DataType.readString(m_in); //接收相对路径
		String vals = DataType.readString(m_in); //接收多个文件
		String dstPath = ImUtils.getDestFile(sType, m_work.m_user.m_homePath);
		boolean bOk = true;
		String sInfo = "";
		// Whenever the path resolves, the local deletes run, and then the same request goes to the
		// other nodes even after a local failure; their result doesn't change the reply.
		if (dstPath != null) {
			//按照多个文件名
			String[] files = vals.split("#"); //使用#切割字符串
			for (String s : files) {
				dstFile = dstPath;
				dstFile += File.separator;
				dstFile += s;
				if (!ImUtils.deleteFile(dstFile)) {
					m_common.m_loger.warning("delete file:" + dstFile + " false");
					// Failed names collect with a leading comma that substring(1) strips: failures
					// b and c give ,b,c and then the message delete file:b,c false.
					sInfo += "," + s;
					bOk = false;
				}
			}
			//向其他节点传送删除消息;
			deleteFileOfNode(sType, vals);
			if (!bOk) {
				sInfo = sInfo.substring(1);
				sInfo = "delete file:" + sInfo + " false";
			}
		} else {
			sInfo = "path:" + dstPath + " not existed";
		}

		// Any message, from failed deletes or an unresolved path, makes the final status -1
		// followed by the message; otherwise it is 0.
		if (!sInfo.isEmpty()) {
			DataType.writeInt(m_out, -1);
			DataType.writeString(m_out, sInfo);
		} else {
			DataType.writeInt(m_out, 0);
		}
	}

	//删除当前用户所有节点的文件;
	private boolean deleteFileOfNode(String sType, String file) {
		boolean bRet = false;
		// Each host gets its own ClientThread on the shared server port, closed after use; bRet is
		// overwritten per host, so the return reflects only the last host and is false when there
		// are no hosts.
		for (String s : m_work.m_user.m_hosts) {
			ClientThread client = new ClientThread(m_work.m_user, m_common.m_loger, s, m_common.m_serverPort);
			if (!(bRet = client.deleteFile(sType, file))) {
				m_common.m_loger.warning("sendFile:" + file + " false");
			}
			client.doNetClose();
		}
		return bRet;
	}

	//第一次登陆成功生成工作目录....
	//获得用户信息;
	private int doLoginUpload(String user, String passwd) throws Exception {
		int nRet = 0;
		ImUserInfo uInfo = m_work.checkUser(user, passwd);
		if (uInfo == null) {
			nRet = -1;
			m_common.m_loger.warning("doLoginManager user=" + user + " or passwd not right");
			DataType.writeInt(m_out, nRet);
			sendString("doLoginManager user=" + user + " or passwd not right");
		} else {
			uInfo.removeLocalHost(m_common.m_serverIP);
			boolean bLogined = true;
			m_common.m_lock.lock();
			try {
				// Check and put happen under one lock, so of two logins racing for the same name
				// only one finds it absent.
				bLogined = m_common.m_dockerUpload.containsKey(user);
				if (!bLogined) {
					m_common.m_dockerUpload.put(user, m_work.m_user);
				}
			} finally {
				m_common.m_lock.unlock();
			}
			if (bLogined) {
				nRet = -2;
				m_common.m_loger.info("u=" + user + " had logined ");
				DataType.writeInt(m_out, nRet);
				sendString("u=" + user + " had logined ");
			}
		}
		if (nRet == 0) {
			if (!ImUtils.isWindows()) {
				m_work.doMkdir(uInfo.m_homePath);
			}
		}

		return nRet;
	}

	private void doForceClose() throws Exception {
		String sName = DataType.readString(m_in);
		String passwd = DataType.readString(m_in);
		System.out.println("doForceClose = " + sName);
		if (sName == null) {
			m_common.m_loger.warning("netColose recv is null");
		} else {
			// as in the manager: only with the user's password
			ImUserInfo info = m_work.checkUser(sName, passwd) == null ? null : m_common.m_dockerUpload.get(sName);
			// info is null both for a failed credential check and for a name missing from the map;
			// either way nothing is removed.
			if (info == null) {
				m_common.m_loger.warning("netColose user: " + info + " is not existed");
			} else {
				if (info != null && info.m_name != null) {
					removeUser(info.m_name);
				}
			}
		}
	}

	private void doNetClose() throws Exception {
		// The client sends a connection id; ids of 0 or below are rejected, and a valid one is
		// looked up in the shared map by searchUser, whose entry is then removed by name.
		int nkey = DataType.readInt(m_in);
		m_common.m_loger.info("doNetClose = " + nkey);
		if (nkey <= 0) {
			m_common.m_loger.warning("netColose recv is invalid;");
		} else {
			ImUserInfo info = ImUtils.searchUser(m_common.m_dockerUpload, nkey);
			if (info == null) {
				m_common.m_loger.warning("netColose user: " + info + " is not existed");
			} else {
				if (info != null && info.m_name != null) {
					removeUser(info.m_name);
				}
			}
		}
	}

	private void removeUser(String user) {
		// Null or empty names are ignored, so a session that never logged in removes nothing.
		if (user != null && !user.isEmpty()) {
			m_common.m_lock.lock();
			try {
				m_common.m_dockerUpload.remove(user);
			} catch (Exception e) {
				m_common.m_loger.warning(e.getMessage());
			} finally {
				m_common.m_lock.unlock();
			}
		}
	}

	/** 
	@Description ：发送文本消息;
	@param val
	@throws Exception...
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
