package com.quatafen.docker.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.quatafen.docker.server.ImParseXml;

/**
 * Helpers of the container server: commands, files and users.
 */
public class ImUtils {
	public static boolean isWindows() {
		String os = System.getProperty("os.name");
		return os != null && os.startsWith("Win");
	}

	/**
	 * Runs a command and keeps its output lines (standard and error output) in vals.
	 * @return whether the command ended with exit code 0
	 */
	public static boolean execCmd(String[] cmd, List<String> vals) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				vals.add(line);
			}
		} finally {
			br.close();
		}
		try {
			return p.waitFor() == 0;
		} catch (InterruptedException e) {
			p.destroy();
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Runs a command, dropping its output.
	 * @param waitSeconds how long to wait for its end; 0 waits until it ends
	 * @return whether the command ended in time with exit code 0
	 */
	public static boolean execCmd(String[] cmd, int waitSeconds) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		final Process p = pb.start();
		Thread drain = new Thread() {
			public void run() {
				try {
					byte[] buf = new byte[4096];
					while (p.getInputStream().read(buf) >= 0) {
					}
				} catch (IOException e) {
				}
			}
		};
		drain.setDaemon(true);
		drain.start();
		try {
			if (waitSeconds <= 0) {
				return p.waitFor() == 0;
			}
			if (!p.waitFor(waitSeconds, TimeUnit.SECONDS)) {
				return false;
			}
			return p.exitValue() == 0;
		} catch (InterruptedException e) {
			p.destroy();
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Reads docker_server.xml again for the folder shared with the containers.
	 * @return whether the shared folder is set and exists
	 */
	public static boolean doConfigXml() {
		try {
			List<String> list = new ImParseXml(ImConfig.SERVER_XML).readXml("Config");
			if (list.size() >= 2) {
				ImConfig.docker_share_path = list.get(1);
			}
		} catch (Exception e) {
			return false;
		}
		return ImConfig.docker_share_path != null && new File(ImConfig.docker_share_path).isDirectory();
	}

	/**
	 * The user with this connection number, or null.
	 */
	public static ImUserInfo searchUser(Map<String, ImUserInfo> m, int connId) {
		List<ImUserInfo> users;
		synchronized (m) {
			users = new ArrayList<ImUserInfo>(m.values());
		}
		for (ImUserInfo u : users) {
			if (u.m_connId == connId) {
				return u;
			}
		}
		return null;
	}

	/**
	 * The folder sPath (relative to the user's home) as a full path, made when missing.
	 * @return null when sPath leads out of the home or the folder cannot be made
	 */
	public static String getDestFile(String sPath, String homePath) {
		if (homePath == null) {
			return null;
		}
		try {
			File home = new File(homePath).getCanonicalFile();
			File dst = home;
			if (sPath != null && sPath.trim().length() > 0) {
				dst = new File(home, sPath).getCanonicalFile();
			}
			if (!dst.toPath().startsWith(home.toPath())) {
				return null;
			}
			if (!dst.isDirectory() && !dst.mkdirs()) {
				return null;
			}
			return dst.getPath();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Deletes a file (no folder).
	 */
	public static boolean deleteFile(String fileName) {
		if (hasParentStep(fileName)) {
			return false;
		}
		File f = new File(fileName);
		return f.isFile() && f.delete();
	}

	/**
	 * Whether a path steps up a folder (..): the file names that clients send must not.
	 */
	public static boolean hasParentStep(String path) {
		for (String s : path.split("[/\\\\]")) {
			if (s.equals("..")) {
				return true;
			}
		}
		return false;
	}
}
