/*
 * Carries out a user's container and script tasks on this node by running shell commands through
 * ImUtils.execCmd with sh -c. checkUser stores the matched user in m_user, which startDocker,
 * execSingleDfx, execDfx and copyConfigXmlFile read, so it has to succeed first. User names, paths
 * and file names pass through shellQuote before they reach the command string. doMkdir,
 * startDocker and the two dfx runners put the command output in m_sbuf, replacing what was there,
 * and turn their result false when that output contains an error marker. Command paths and the
 * share path come from ImConfig.
 */
package com.quatafen.docker.server;

import com.quatafen.docker.utils.ImConfig;
import com.quatafen.docker.utils.ImUserInfo;
import com.quatafen.docker.utils.ImUserParseXml;
import com.quatafen.docker.utils.ImUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ImWorker {
	/**
	 * Set only by checkUser and null until a login succeeds.
	 */
	public ImUserInfo m_user = null;
	/**
	 * Holds the output of the last doMkdir, startDocker, execSingleDfx or execDfx run, one line
	 * per output line.
	 */
	public StringBuffer m_sbuf = null;
	private Logger m_loger = null;

	public ImWorker(Logger log) {
		m_loger = log;
		m_sbuf = new StringBuffer();
	}

	/**
	 * Returns the user only when the handler collects exactly one entry; zero or several give null
	 * and leave m_user unchanged, and parse errors are logged and give null.
	 */
	public ImUserInfo checkUser(String username, String passwd) {
		ImUserInfo uRet = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// 解析时不加载外部实体
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			ImUserParseXml handler = new ImUserParseXml(username, passwd);
			// Relative path, resolved against the process working directory.
			parser.parse("docker_users.xml", handler);
			m_loger.info("total=" + handler.getBookList().size());
			if (handler.getBookList().size() == 1) {
				uRet = handler.getBookList().get(0);
				m_user = uRet;
			}
		} catch (Exception e) {
			m_loger.warning(e.getMessage());
		}
		return uRet;
	}

	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' so that sh reads it
	 * as one literal word; e.g. it's becomes 'it'\''s', and null becomes 'null'.
	 */
	private static String shellQuote(String s) {
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}

	public boolean doMkdir(String homePath) throws Exception {
		boolean bRet = false;

		{
			String cmd = String.format("%s %s",
					ImConfig.docker_shell_mkdir, shellQuote(homePath));
			m_loger.info("docker_shell_mkdir= " + cmd);
			String[] c_start = { "sh", "-c", cmd };

			List<String> vals = new ArrayList<String>();
			// Success needs execCmd to report true and the output to contain no case-sensitive
			// "Error".
			if (ImUtils.execCmd(c_start, vals)) {
				bRet = true;
			}
			m_sbuf.delete(0, m_sbuf.length());
			for (String line : vals) {
				m_sbuf.append(line + "\n");
			}
			if (m_sbuf != null && m_sbuf.indexOf("Error") >= 0) {
				System.out.println(m_sbuf);
				m_loger.warning(m_sbuf.toString());
				bRet = false;
			}
		}
		return bRet;
	}

	public boolean startDocker(String user, ImUserInfo.Buddy boddy)
			throws Exception {
		boolean bRet = false;
		// The buddy's port is saved in m_user before the command is built, so execSingleDfx later
		// targets this container; on Windows it is saved and true is returned without running
		// anything.
		m_user.c_port = boddy.getPort();
		// Arguments in order: user, mem, cpu, home path, port, unquoted share path, newMem, then
		// mem twice more.
		String cmd_start = String.format("%s %s %s %s %s %d %s %s %s %s",
				ImConfig.docker_shell_start, shellQuote(user), shellQuote(m_user.m_mem),
				shellQuote(m_user.m_cpu), shellQuote(m_user.m_homePath), m_user.c_port,
				ImConfig.docker_share_path, shellQuote(m_user.m_newMem), shellQuote(m_user.m_mem),
				shellQuote(m_user.m_mem));
		m_loger.info("m_ip= " + boddy.getIp());
		m_loger.info("cmd_start100= " + cmd_start);

		if (ImUtils.isWindows()) {
			return true;
		}

		String cmd_stop = String.format("%s %s", ImConfig.docker_shell_stop,
				shellQuote(user));
		String[] c_stop = { "sh", "-c", cmd_stop };

		String[] c_start = { "sh", "-c", cmd_start };

		// Any container already running for this user is stopped first, and the result of that
		// stop is ignored.
		ImUtils.execCmd(c_stop, 0);

		List<String> vals = new ArrayList<String>();
		if (ImUtils.execCmd(c_start, vals)) {
			bRet = true;
		}
		m_sbuf.delete(0, m_sbuf.length());
		for (String line : vals) {
			m_sbuf.append(line + "\n");
		}
		if (m_sbuf != null && m_sbuf.indexOf("Error") >= 0) {
			m_loger.warning(m_sbuf.toString());
			bRet = false;
		}
		return bRet;
	}

	/**
	 * True when execCmd reports success; the output is not captured.
	 */
	public boolean stopDocker(String user) throws IOException {
		boolean bRet = false;
		String cmd_stop = String.format("%s %s", ImConfig.docker_shell_stop,
				shellQuote(user));
		String[] c_stop = { "sh", "-c", cmd_stop };
		if (ImUtils.execCmd(c_stop, 0)) {
			bRet = true;
		}
		return bRet;
	}

	public boolean execSingleDfx(String dfxFile) throws IOException {
		boolean bRet = false;
		// Uses the port that startDocker stored in m_user.c_port.
		String cmd_dfx = String.format("%s %s %d",
				ImConfig.docker_client_exec, shellQuote(dfxFile), m_user.c_port);
		String[] c_dfx = { "sh", "-c", cmd_dfx };
		m_loger.info("execSingleDfx " + cmd_dfx);
		List<String> vals = new ArrayList<String>();
		if (ImUtils.execCmd(c_dfx, vals)) {
			bRet = true;
		}
		m_sbuf.delete(0, m_sbuf.length());
		for (String line : vals) {
			m_sbuf.append(line + "\n");
		}
		// Any "Exception" in the output makes the run count as failed, even when execCmd returned
		// true.
		if (m_sbuf.toString().indexOf("Exception") >= 0) {
			bRet = false;
		}
		m_loger.info("execSingleDfx exec:" + m_sbuf.toString());
		return bRet;
	}

	public boolean execDfx(String dfxFile) throws IOException {
		boolean bRet = false;
		String unit = "";
		for (ImUserInfo.Buddy d : m_user.m_buddies) {
			unit += " "
					+ String.format("%s:%d", d.getIp(), d.getPort());
		}

		String cmd_dfx = String.format("%s %s%s",
				ImConfig.docker_client_mexec, shellQuote(dfxFile), unit);
		m_loger.info("execDfx " + cmd_dfx);
		String[] c_dfx = { "sh", "-c", cmd_dfx };
		List<String> vals = new ArrayList<String>();
		if (ImUtils.execCmd(c_dfx, vals)) {
			bRet = true;
		}
		m_sbuf.delete(0, m_sbuf.length());
		for (String line : vals) {
			m_sbuf.append(line + "\n");
		}
		if (m_sbuf.toString().indexOf("Exception") >= 0) {
			bRet = false;
		}
		m_loger.info("execDfx exec:" + m_sbuf.toString());
		return bRet;
	}

	/**
	 * True only when the command succeeds and its first output line equals the fixed marker
	 * exactly; empty output gives false.
	 */
	public boolean isDockerLive(String user) throws IOException {
		boolean bRet = false;
		String cmd_image = String.format("%s %s",
				ImConfig.docker_shell_image, shellQuote(user));
		String[] c_image = { "sh", "-c", cmd_image };
		List<String> vals = new ArrayList<String>();
		if (ImUtils.execCmd(c_image, vals)) {
			if (vals.size() > 0) {
				String s = vals.get(0);
				if (s.equals("ralbetix")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	public boolean isDockerOk(String username) throws IOException {
		boolean bRet = false;
		String os = System.getProperty("os.name");
		// Windows skips the check and reports true.
		if (os.startsWith("Win")) {
			return true;
		}

		// Runs ps inside the user's container and counts the lines that match ServerConsole; only
		// an output of exactly "2" counts as ready.
		String cmd_port = "docker exec " + shellQuote(username)
				+ " ps -ef|grep ServerConsole|wc -l";
		m_loger.info(cmd_port);
		String[] c_cmd = { "sh", "-c", cmd_port };
		List<String> vals = new ArrayList<String>();
		if (ImUtils.execCmd(c_cmd, vals)) {
			if (vals.size() > 0) {
				String s = vals.get(0);
				m_loger.info("ServerConsole size=" + s);
				if (s.equals("2")) {
					bRet = true;
				}
			}
		}
		return bRet;
	}

	/**
	 * Returns null for a null user or an unknown key.
	 */
	public static ImUserInfo searchUser(Map<String, ImUserInfo> m,
			String user) {
		ImUserInfo ret = null;
		if (user == null) {
			return null;
		}
		if (m.containsKey(user)) {
			ret = m.get(user);
		}
		return ret;
	}

	/**
	 * Creates homePath and then homePath/demo one level at a time, ignoring the results of mkdir,
	 * and returns true at once if the target file exists. Otherwise it copies the file from
	 * docker_share_path, returning false when the source is missing or the copy throws.
	 */
	public boolean copyConfigXmlFile(String fileName) {
		boolean bRet = false;
		try {
			String dstConfig = m_user.m_homePath;
			File dstFile = new File(dstConfig);
			if (!dstFile.exists() && !dstFile.isDirectory()) {
				dstFile.mkdir();
			}
			dstConfig += File.separator + "demo";
			dstFile = new File(dstConfig);
			if (!dstFile.exists() && !dstFile.isDirectory()) {
				dstFile.mkdir();
			}
			dstConfig += File.separator + fileName;
			dstFile = new File(dstConfig);
			if (dstFile.exists()) {
				return true;
			}

			String srcConfig = ImConfig.docker_share_path + File.separator
					+ fileName;
			File srcFile = new File(srcConfig);
			if (srcFile.exists()) {
				ImUtils.copyFile(srcFile, dstFile);
				bRet = true;
			} else {
				m_loger.warning(String
						.format("srcFile:%s not existed", srcConfig));
				bRet = false;
			}
		} catch (IOException e) {
			m_loger.warning(e.getMessage());
		}
		return bRet;
	}
}
