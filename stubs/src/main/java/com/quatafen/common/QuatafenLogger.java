// Stand-in for the missing calculation engine: file handlers that copy the engine log to files.
package com.quatafen.common;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

public class QuatafenLogger {
	private static final ArrayList<FileHandler> handlers = new ArrayList<FileHandler>();

	public static class FileHandler {
		private final String path;
		private final Writer writer;

		public FileHandler(String path) throws IOException {
			this.path = path;
			this.writer = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
		}

		public String getPath() {
			return path;
		}

		public synchronized void write(String line) {
			try {
				writer.write(line);
				writer.write(System.getProperty("line.separator"));
				writer.flush();
			} catch (IOException e) {
				// a log file that cannot be written is skipped
			}
		}

		public synchronized void close() {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
	}

	public static FileHandler newFileHandler(String path) throws IOException {
		return new FileHandler(path);
	}

	public static void addFileHandler(FileHandler fh) {
		synchronized (handlers) {
			handlers.add(fh);
		}
	}

	public static void removeFileHandler(FileHandler fh) {
		synchronized (handlers) {
			handlers.remove(fh);
		}
	}

	static void publish(String line) {
		synchronized (handlers) {
			for (FileHandler fh : handlers) {
				fh.write(line);
			}
		}
	}
}
