/*
 * Encodes and decodes the values sent over the server's sockets: fixed-size big-endian ints and
 * longs, and length-prefixed byte blocks carrying UTF-8 strings or Java-serialized objects.
 * Strings and objects share readBytes and writeBytes, where a negative length stands for null, and
 * every write flushes so each value leaves at once.
 */
package com.quatafen.docker.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Values on the wire: an int is 4 bytes, high byte first; a string is its UTF-8 length (-1 for
 * null) and bytes; an object is the length and bytes of its Java serial form.
 */
public class DataType {
	/**
	 * A new DataInputStream per call adds no buffering, so only the 4 bytes read are taken from
	 * is; a stream ending early throws EOFException.
	 */
	public static int readInt(InputStream is) throws IOException {
		return new DataInputStream(is).readInt();
	}

	public static void writeInt(OutputStream os, int val) throws IOException {
		// ByteBuffer is big-endian by default, matching readInt; e.g. 258 goes out as 00 00 01 02.
		os.write(ByteBuffer.allocate(4).putInt(val).array());
		os.flush();
	}

	public static long readLong(InputStream is) throws IOException {
		return new DataInputStream(is).readLong();
	}

	public static void writeLong(OutputStream os, long val) throws IOException {
		os.write(ByteBuffer.allocate(8).putLong(val).array());
		os.flush();
	}

	public static String readString(InputStream is) throws IOException {
		byte[] bs = readBytes(is);
		return bs == null ? null : new String(bs, "UTF-8");
	}

	public static void writeString(OutputStream os, String val) throws IOException {
		writeBytes(os, val == null ? null : val.getBytes("UTF-8"));
	}

	public static Object readSerial(InputStream is) throws Exception {
		byte[] bs = readBytes(is);
		if (bs == null) {
			return null;
		}
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bs)) {
			// only the server's own values and the java.lang / java.util types they hold
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Names beginning with "[" are array classes, e.g. "[B" for byte[]; any name
				// outside these prefixes throws before the class is looked up.
				String name = desc.getName();
				if (!name.startsWith("com.quatafen.docker.utils.") && !name.startsWith("java.lang.")
						&& !name.startsWith("java.util.") && !name.startsWith("[")) {
					throw new InvalidClassException(name, "not a value of the container server");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public static void writeSerial(OutputStream os, Object val) throws IOException {
		if (val == null) {
			writeBytes(os, null);
			return;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(val);
		// Closing first flushes the object stream's buffered data into bos, so toByteArray gets
		// the whole form.
		oos.close();
		writeBytes(os, bos.toByteArray());
	}

	private static byte[] readBytes(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		int len = dis.readInt();
		// Any negative length reads as null, while 0 gives an empty array, so "" and null stay
		// apart.
		if (len < 0) {
			return null;
		}
		byte[] bs = new byte[len];
		dis.readFully(bs);
		return bs;
	}

	private static void writeBytes(OutputStream os, byte[] bs) throws IOException {
		if (bs == null) {
			writeInt(os, -1);
		} else {
			// Length and bytes go out in one write; e.g. 3 bytes become a 7-byte array, 00 00 00
			// 03 and then the bytes.
			os.write(ByteBuffer.allocate(4 + bs.length).putInt(bs.length).put(bs).array());
			os.flush();
		}
	}
}
