/*
 * Handles exactly one request per connection: run reads an int command code and calls the matching
 * handler, which reads the rest of that command from the same stream, and the socket is closed
 * afterwards even after an exception. Starting reads a serialized user and starts one docker per
 * buddy through an ImWorker, and stopping rebuilds the same container names from a name and a
 * count. The transmit and delete commands resolve a path relative to the user's home directory to
 * receive or delete files.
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

/** 
@Description ：dockerUpload对应的buddy线程
 */
class ServerBuddy extends Thread {
	private Socket m_sock = null;
	private OutputStream m_out = null;
	private InputStream m_in = null;
	private ImWorker m_work = null;
	private ImCommon m_common; //公共对象;

	/**
	 * Stream errors are only logged, so m_in or m_out may stay null; the first read in run then
	 * throws, and that exception is caught and logged there.
	 */
	public ServerBuddy(ImCommon common, Socket sk) {
		try {
			m_common = common;
			m_sock = sk;

			m_work = new ImWorker(m_common.m_loger);
			m_out = sk.getOutputStream();
			m_in = sk.getInputStream();

		} catch (IOException e) {
			m_common.m_loger.warning("buddy Error: " + e.getMessage());
		}
	}

	//返回状态失败码和错误信息;
	private int response(InputStream is) throws Exception {
		// The first int selects the command; if it is -1, an error message string follows, which
		// is read and logged before -1 is returned.
		DataInputStream dis = new DataInputStream(is);
		int result = dis.readInt();
		//error code;
		if (result == -1) {
			String errMsg = DataType.readString(is);
			m_common.m_loger.warning(errMsg);
		}
		return result;
	}

	//只处理一个请求,处理完后关闭连接;
	public void run() {
		int reqType = 0;
		try {
			reqType = response(m_in);
			System.out.println("reqType = " + reqType);
			// Each case reads the rest of its own payload from m_in; an unknown code reads nothing
			// more, and the socket is still closed in finally.
			switch (reqType) {
			case ImConfig.NET_CMD_START:
				//分配实例;注册用户
				m_common.m_loger.info("buddy NET_CMD_START ");
				doBuddyStart();
				break;
			case ImConfig.NET_CMD_STOP:
				//停止实例
				doBuddyStop();
				break;
			case ImConfig.NET_CMD_TRANSMIT:
				//传输文件
				m_common.m_loger.info("buddy NET_CMD_TRANSMIT");
				transmitFile();
				break;
			case ImConfig.NET_CMD_FILE_DELETE:
				deleteFile();
				break;
			default:
				break;
			}

		} catch (Exception e) {
			m_common.m_loger.warning("buddy.run " + e.getMessage());
		} finally {
			try {
				if (m_sock != null) {
					m_sock.close();
					m_sock = null;
				}
				m_common.m_loger.info("buddy quit xxxxxxx\n");
			} catch (Exception e) {
				m_common.m_loger.warning(e.getMessage());
			}
		}
	}

	private boolean doStart(String user, ImUserInfo.Buddy boddy) throws Exception {
		return m_work.startDocker(user, boddy);
	}

	//共享单个实例;
	private int doBuddyStart() throws Exception {
		int nRet = 0;
		// A null user skips every step and writes no reply, so only the flush below runs.
		ImUserInfo uInfo = (ImUserInfo) DataType.readSerial(m_in);
		if (uInfo != null) {
			m_work.m_user = uInfo;
			// Takes the shared counter's value and advances it; this id goes back to the client on
			// success.
			m_work.m_user.m_connId = m_common.m_ai.getAndIncrement();

			//解析配置文件
			if (!ImUtils.doConfigXml()) {
				m_common.m_loger.warning("do xml config false");
			}

			int nUser = 0;
			m_common.m_loger.info("buddy = " + uInfo.m_buddies.size());
			for (ImUserInfo.Buddy d : uInfo.m_buddies) {
				// Names are the user name plus the buddy's index: user bob with two buddies starts
				// bob_0 and bob_1, the same names doBuddyStop rebuilds from a name and a count.
				String sUser = String.format("%s_%d", uInfo.m_name, nUser++);
				// On the first failure, nRet becomes -3 and the reply is -3 plus the worker's
				// message buffer; later buddies are not started.
				if (!doStart(sUser, d)) {
					m_common.m_loger.warning("buddyServer:" + uInfo.m_name + " start docker false");
					nRet = -3;
					DataType.writeInt(m_out, nRet);
					DataType.writeString(m_out, m_work.m_sbuf.toString());
					break;
				}
			}

			// Success reply: the connection id, then the user name and uuid joined by &.
			if (nRet >= 0) {
				//返回连接号;分配具体资源
				DataType.writeInt(m_out, m_work.m_user.m_connId);
				DataType.writeString(m_out, m_work.m_user.m_name + "&" + m_work.m_user.m_uuid);
				m_common.m_loger.info("user=" + uInfo.m_name + " login ok");
			}
		} else {
			m_common.m_loger.warning("buddy Start uInfo is null");
		}
		m_out.flush();
		return nRet;
	}

	private void doBuddyStop() throws Exception {
		// Reads the name, then the count; a count of 0 or less stops nothing, and no reply is
		// written.
		String user = DataType.readString(m_in);
		int nCnt = DataType.readInt(m_in);

		if (user != null) {
			for (int i = 0; i < nCnt; ++i) {
				String sUser = String.format("%s_%d", user, i);
				m_common.m_loger.info("buddy NET_CMD_STOP=" + sUser);
				m_work.stopDocker(sUser);
			}
		}
	}

	/** 
	@Description ：接收单个文件,保存到该用户目录下的相对路径;
	@throws Exception...
	 */
	private void transmitFile() throws Exception {

		ImUserInfo uInfo = (ImUserInfo) DataType.readSerial(m_in);
		if (uInfo == null) {
			m_common.m_loger.warning("User is null ");
		} else {
			if (!ImUtils.isWindows()) {
				m_work.doMkdir(uInfo.m_homePath);
			}
			ImUploadFile upd = new ImUploadFile(m_sock, m_common.m_loger);
			String dstFile = null;

			//传过来的是相对该用户的路径;
			String sType = DataType.readString(m_in); //接收相对路径
			String sfile = DataType.readString(m_in); //接收单个文件
			// Read order is user, relative path, file name, then the file content through
			// ImUploadFile on the same socket; a null destination skips the receive.
			dstFile = ImUtils.getDestFile(sType, uInfo.m_homePath);
			if (dstFile != null) {
				dstFile += File.separator;
				dstFile += sfile;
				m_common.m_loger.info("buddy File:" + dstFile + " ");
				upd.recvFullFileName(dstFile); //接收文件
			}
		}
	}

	//删除某个文件;
	private void deleteFile() throws Exception {
		// Takes the same user and relative path as transmitFile but writes no reply, so failures
		// reach only the log.
		ImUserInfo uInfo = (ImUserInfo) DataType.readSerial(m_in);
		if (uInfo == null) {
			m_common.m_loger.warning("User is null ");
		} else {
			String dstFile = null;

			//传过来的是相对该用户的路径;
			String sType = DataType.readString(m_in); //接收相对路径
			String vals = DataType.readString(m_in); //接收多个文件
			String dstPath = ImUtils.getDestFile(sType, uInfo.m_homePath);
			m_common.m_loger.info("dstPath =  " + dstPath);
			m_common.m_loger.info("vals =  " + vals);

			if (dstPath != null) {
				//按照多个文件名
				String[] files = vals.split("#"); //使用#切割字符串
				// Names arrive joined by #, so a#b deletes a and b in the resolved directory.
				for (String s : files) {
					dstFile = dstPath;
					dstFile += File.separator;
					dstFile += s;
					if (!ImUtils.deleteFile(dstFile)) {
						m_common.m_loger.warning("delete file:" + dstFile + " false");
					}
				}
			}
		}
	}
}
