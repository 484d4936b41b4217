/*
 * Static helpers of the driver: a debug log controlled by isDebugMode, and reading a Clob into a
 * String.
 */
package com.ralbetix.jdbc;

import com.quatafen.common.Logger;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * JDBC驱动的工具方法
 */
public class JDBCUtil {
	/**
	 * 调试模式，打开时记录驱动方法的调用轨迹；由连接串的debugmode设置
	 */
	public static boolean isDebugMode = false;

	private JDBCUtil() {
	}

	/**
	 * 调试模式下记录方法调用轨迹
	 * @param msg 调用标记
	 */
	public static void log(String msg) {
		if (isDebugMode) {
			Logger.debug(msg);
		}
	}

	/**
	 * 把Clob转成串
	 * @param clob 大文本
	 * @return 串，clob为null时返回null
	 */
	public static String clobToString(Clob clob) throws SQLException {
		if (clob == null) {
			return null;
		}
		Reader reader = clob.getCharacterStream();
		StringBuffer sb = new StringBuffer();
		// Reads in chunks of 4096 chars and appends only len chars of each, since the last read
		// seldom fills the buffer.
		char[] buf = new char[4096];
		try {
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
		} catch (IOException e) {
			// Wrapped so callers see only SQLException, with the IOException kept as cause.
			throw new SQLException(e.getMessage(), e);
		} finally {
			try {
				// Closed in finally even after a failed read; an error on close is ignored.
				reader.close();
			} catch (IOException e) {
			}
		}
		return sb.toString();
	}
}
