/*
 * Reads lines from a list of log files in turn, using only files whose first line is an integer
 * date within the inclusive range; that first line is consumed and never returned.
 */
package com.quatafen.nlq.dql;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 读取多个日志文件内容，只读取规定时间内的日志
 */
public class LogReader {
	private int startDate;
	private int endDate;
	private ArrayList<String> fileList;
	private BufferedReader reader = null;
	private int fileIndex = 0; // 文件遍历位置

	/**
	 * 构造函数
	 * @param fileList ArrayList<String> 文件名
	 * @param startDate int 起始日期
	 * @param endDate int 结束日期
	 */
	public LogReader(ArrayList<String> fileList, int startDate, int endDate) {
		this.fileList = fileList;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	/**
	 * 读取日志记录
	 * @return String
	 */
	public String next() {
		// Returns null only when no remaining file qualifies; a read error or end of file closes
		// the current reader and moves on to the next file.
		if (reader == null) {
			reader = openNextReader();
			if (reader == null) {
				return null;
			}
		}
		
		String line = null;
		try {
			line = reader.readLine();
		} catch (Exception e) {
			closeReader(reader);
			reader = null;
			return next();
		}
		if (line == null) {
			closeReader(reader);
			reader = null;
			return next();
		} else {
			return line;
		}
	}
	
	// 打开下一个首行日期在范围内的文件
	private BufferedReader openNextReader() {
		// fileIndex moves past each tried file, so a skipped or failed file is never reopened.
		// With range 10 to 20, a file starting with 15 is used, while one starting with 25 or a
		// non-number is closed and skipped.
		int size = fileList.size();
		int date = 0;
		BufferedReader reader = null;
		while (fileIndex < size) {
			try {
				String file = fileList.get(fileIndex++);
				InputStream in = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line = reader.readLine();
				date = Integer.parseInt(line);
				if (date < startDate || date > endDate) {
					closeReader(reader);
					continue;
				}
				return reader;
			} catch (Exception e) {
				closeReader(reader);
			}
		}
		return null;
	}

	/**
	 * 关闭读取器
	 */
	public void close() {
		closeReader(reader);
	}

	private void closeReader(BufferedReader br) {
		try {
			if (br != null) {
				br.close();
			}
		} catch (Exception e) {
		}
	}

}
