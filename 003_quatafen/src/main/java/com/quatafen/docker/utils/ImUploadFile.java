package com.quatafen.docker.utils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * Sends and receives files over a connection. A file's content goes as its length (-1 when the
 * file is missing) and bytes; sendFile puts the name of its folder and its own name first.
 */
public class ImUploadFile {
	private static final int BUF_SIZE = 64 * 1024;

	private Socket m_sock;

	private Logger m_loger;

	public ImUploadFile(Socket sock, Logger loger) {
		m_sock = sock;
		m_loger = loger;
	}

	/**
	 * Sends the folder name, the name and the content of a file.
	 */
	public void sendFile(String fileName) throws Exception {
		File f = new File(fileName);
		File parent = f.getAbsoluteFile().getParentFile();
		OutputStream os = m_sock.getOutputStream();
		DataType.writeString(os, parent == null ? "" : parent.getName());
		DataType.writeString(os, f.getName());
		sendFullFileName(fileName);
	}

	/**
	 * Sends the content of a file.
	 * @return false when there is no such file (the receiver is told so)
	 */
	public boolean sendFullFileName(String fileName) throws Exception {
		File f = new File(fileName);
		OutputStream os = m_sock.getOutputStream();
		if (!f.isFile() || ImUtils.hasParentStep(fileName)) {
			m_loger.warning("file " + fileName + " not existed");
			DataType.writeLong(os, -1);
			return false;
		}
		long len = f.length();
		DataType.writeLong(os, len);
		InputStream is = new FileInputStream(f);
		try {
			byte[] buf = new byte[BUF_SIZE];
			long left = len;
			while (left > 0) {
				int n = is.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					throw new EOFException("file " + fileName + " got shorter while sending");
				}
				os.write(buf, 0, n);
				left -= n;
			}
			os.flush();
		} finally {
			is.close();
		}
		return true;
	}

	/**
	 * Receives the content of a file into fileName, making its folder when missing.
	 * @return false when the sender had no such file
	 */
	public boolean recvFullFileName(String fileName) throws Exception {
		InputStream is = m_sock.getInputStream();
		long len = DataType.readLong(is);
		if (len < 0) {
			m_loger.warning("file " + fileName + " not sent");
			return false;
		}
		if (ImUtils.hasParentStep(fileName)) {
			throw new IOException("file " + fileName + " leads out of its folder");
		}
		File f = new File(fileName);
		File parent = f.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream os = new FileOutputStream(f);
		try {
			byte[] buf = new byte[BUF_SIZE];
			long left = len;
			while (left > 0) {
				int n = is.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					throw new EOFException("file " + fileName + " ends after " + (len - left) + " of " + len + " bytes");
				}
				os.write(buf, 0, n);
				left -= n;
			}
		} finally {
			os.close();
		}
		return true;
	}
}
