package com.quatafen.docker.client;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.quatafen.docker.utils.DataType;
import com.quatafen.docker.utils.ImConfig;
import com.quatafen.docker.utils.ImFileInfo;
import com.quatafen.docker.utils.ImUploadFile;
import com.quatafen.docker.utils.ImUtils;

/**
 * Client of the container server.
 * <p>
 * The static methods talk to the manager: login (1000) and relogin (1001) start the user's
 * containers and give the session number, logout (1998) ends the session, sendFile (1020)
 * files a file in the user's home by its type and copies it to the buddies (with the session
 * that the user's login here gave).
 * <p>
 * An instance is a session of the file service: loginUpload (1002), then list (1022), upload
 * (1023), download (1024), delete (1025) files in folders of the user's home, keepAlive (1008),
 * and close (1998).
 */
public class Client {
	private static final int CONNECT_TIMEOUT = 10 * 1000;

	// starting the containers may take a while
	private static final int READ_TIMEOUT = 5 * 60 * 1000;

	private static Logger m_loger = Logger.getLogger("docker");

	// message of the last refusal or error the server sent
	private static volatile String m_lastError = null;

	// session of the last login of a user, by server and user: sendFile carries it
	private static final Map<String, Integer> m_sessions = new ConcurrentHashMap<String, Integer>();

	private Socket m_sock;

	private OutputStream m_out;

	private InputStream m_in;

	private int m_session = -1;

	private String m_error = null;

	/**
	 * Logs in: the server starts the user's containers.
	 * @return the session number, or a negative code: -1 wrong user or password, -2 already
	 *         logged in, -3 a container did not start, -4 a buddy did not start, -5 a container
	 *         does not answer
	 */
	public static int login(String ip, int port, String user, String pwd) throws Exception {
		return login(ImConfig.NET_CMD_LOGIN, ip, port, user, pwd);
	}

	/**
	 * Logs in again, replacing a session of the user that is still open.
	 */
	public static int relogin(String ip, int port, String user, String pwd) throws Exception {
		return login(ImConfig.NET_CMD_RELOGIN, ip, port, user, pwd);
	}

	private static int login(int cmd, String ip, int port, String user, String pwd) throws Exception {
		m_lastError = null;
		Socket sock = connect(ip, port);
		try {
			OutputStream out = sock.getOutputStream();
			InputStream in = sock.getInputStream();
			DataType.writeInt(out, ImConfig.SERVER_MANAGER);
			DataType.writeInt(out, cmd);
			DataType.writeString(out, user);
			DataType.writeString(out, pwd);
			int session = DataType.readInt(in);
			if (session < 0) {
				m_lastError = DataType.readString(in);
				return session;
			}
			int state = DataType.readInt(in);
			if (state == ImConfig.NET_CMD_LOGIN_OK) {
				m_sessions.put(ip + ":" + port + "/" + user, session);
				return session;
			}
			m_lastError = DataType.readString(in);
			return state;
		} finally {
			sock.close();
		}
	}

	/**
	 * Ends a session: the server stops the user's containers.
	 * @return whether the server knew the session
	 */
	public static boolean logout(String ip, int port, int session) throws Exception {
		m_lastError = null;
		Socket sock = connect(ip, port);
		try {
			OutputStream out = sock.getOutputStream();
			InputStream in = sock.getInputStream();
			DataType.writeInt(out, ImConfig.SERVER_MANAGER);
			DataType.writeInt(out, ImConfig.NET_CMD_CLOSE);
			DataType.writeInt(out, session);
			int ret;
			try {
				ret = DataType.readInt(in);
			} catch (EOFException e) {
				// the server closes without answer when it has no such session
				m_lastError = "session " + session + " is not open";
				return false;
			}
			if (ret < 0) {
				m_lastError = DataType.readString(in);
				return false;
			}
			return true;
		} finally {
			sock.close();
		}
	}

	/**
	 * Sends a file to the home of a user logged in by this client: the server files it by its type
	 * (dfx to demo, jar to jdbc, brirotecConfig.xml to config, else data) and copies it to the
	 * buddies.
	 */
	public static boolean sendFile(String ip, int port, String user, String file) throws Exception {
		m_lastError = null;
		Socket sock = connect(ip, port);
		try {
			OutputStream out = sock.getOutputStream();
			InputStream in = sock.getInputStream();
			DataType.writeInt(out, ImConfig.SERVER_MANAGER);
			DataType.writeInt(out, ImConfig.NET_CMD_UPLOAD);
			DataType.writeString(out, user);
			Integer session = m_sessions.get(ip + ":" + port + "/" + user);
			DataType.writeInt(out, session == null ? 0 : session);
			if (DataType.readInt(in) < 0) {
				m_lastError = DataType.readString(in);
				return false;
			}
			DataType.writeString(out, new File(file).getName());
			return new ImUploadFile(sock, m_loger).sendFullFileName(file);
		} finally {
			sock.close();
		}
	}

	/**
	 * The message of the last refusal of a static call.
	 */
	public static String getLastError() {
		return m_lastError;
	}

	private static Socket connect(String ip, int port) throws IOException {
		Socket sock = new Socket();
		sock.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
		sock.setSoTimeout(READ_TIMEOUT);
		return sock;
	}

	/**
	 * Opens a connection to the file service.
	 */
	public Client(String ip, int port) throws IOException {
		m_sock = connect(ip, port);
		m_out = m_sock.getOutputStream();
		m_in = m_sock.getInputStream();
		DataType.writeInt(m_out, ImConfig.SERVER_FILE);
	}

	/**
	 * Logs in to the file service.
	 * @return the session number, or -1 wrong user or password, -2 already logged in
	 */
	public int loginUpload(String user, String pwd) throws Exception {
		m_error = null;
		DataType.writeInt(m_out, ImConfig.NET_CMD_LOGIN_UPLOAD);
		DataType.writeString(m_out, user);
		DataType.writeString(m_out, pwd);
		int ret = DataType.readInt(m_in);
		if (ret < 0) {
			m_error = DataType.readString(m_in);
		} else {
			m_session = ret;
		}
		return ret;
	}

	public int getSession() {
		return m_session;
	}

	/**
	 * The message of the last refusal of this session.
	 */
	public String getError() {
		return m_error;
	}

	/**
	 * A folder path that steps up (..) would lead out of the user's home: the server serves no
	 * such folder and answers nothing, so it is refused here.
	 */
	private boolean outOfHome(String path) {
		if (path != null && ImUtils.hasParentStep(path)) {
			m_error = "path " + path + " leads out of the home";
			return true;
		}
		return false;
	}

	private boolean accepted() throws IOException {
		m_error = null;
		if (DataType.readInt(m_in) < 0) {
			m_error = DataType.readString(m_in);
			return false;
		}
		return true;
	}

	/**
	 * The files of a folder of the user's home ("" for the home), or null when refused.
	 */
	public ImFileInfo listFiles(String path) throws Exception {
		if (outOfHome(path)) {
			return null;
		}
		DataType.writeInt(m_out, ImConfig.NET_CMD_FILE_LIST);
		if (!accepted()) {
			return null;
		}
		DataType.writeString(m_out, path);
		return (ImFileInfo) DataType.readSerial(m_in);
	}

	/**
	 * Uploads local files into a folder of the user's home.
	 */
	public boolean upload(String path, String[] files) throws Exception {
		if (outOfHome(path)) {
			return false;
		}
		DataType.writeInt(m_out, ImConfig.NET_CMD_USER_UPLOAD);
		if (!accepted()) {
			return false;
		}
		DataType.writeString(m_out, path);
		DataType.writeInt(m_out, files.length);
		ImUploadFile upd = new ImUploadFile(m_sock, m_loger);
		boolean bRet = true;
		for (String f : files) {
			DataType.writeString(m_out, new File(f).getName());
			bRet = upd.sendFullFileName(f) && bRet;
		}
		return bRet;
	}

	/**
	 * Downloads files of a folder of the user's home into a local folder.
	 * @return whether every file came
	 */
	public boolean download(String path, String[] names, String localPath) throws Exception {
		if (outOfHome(path)) {
			return false;
		}
		DataType.writeInt(m_out, ImConfig.NET_CMD_USER_DOWNLOAD);
		if (!accepted()) {
			return false;
		}
		DataType.writeString(m_out, path);
		DataType.writeString(m_out, join(names));
		ImUploadFile upd = new ImUploadFile(m_sock, m_loger);
		boolean bRet = true;
		for (int i = 0; i < names.length; i++) {
			DataType.readString(m_in); // folder
			String name = new File(DataType.readString(m_in)).getName();
			bRet = upd.recvFullFileName(localPath + File.separator + name) && bRet;
		}
		return bRet;
	}

	/**
	 * Deletes files of a folder of the user's home, here and on the buddies.
	 */
	public boolean delete(String path, String[] names) throws Exception {
		if (outOfHome(path)) {
			return false;
		}
		DataType.writeInt(m_out, ImConfig.NET_CMD_FILE_DELETE);
		if (!accepted()) {
			return false;
		}
		DataType.writeString(m_out, path);
		DataType.writeString(m_out, join(names));
		return accepted();
	}

	public void keepAlive() throws IOException {
		DataType.writeInt(m_out, ImConfig.NET_CMD_ALIVE);
	}

	/**
	 * Ends the session and the connection.
	 */
	public void close() throws IOException {
		try {
			if (m_session > 0) {
				DataType.writeInt(m_out, ImConfig.NET_CMD_CLOSE);
				DataType.writeInt(m_out, m_session);
			}
		} finally {
			m_session = -1;
			m_sock.close();
		}
	}

	private static String join(String[] names) {
		StringBuilder sb = new StringBuilder();
		for (String s : names) {
			if (sb.length() > 0) {
				sb.append('#');
			}
			sb.append(s);
		}
		return sb.toString();
	}
}
