// Stand-in for the missing calculation engine: reads values written by ByteArrayOutputRecord.
package com.quatafen.common;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public class ByteArrayInputRecord {
	private final DataInputStream in;

	public ByteArrayInputRecord(byte[] buf) {
		in = new DataInputStream(new ByteArrayInputStream(buf));
	}

	public int readInt() throws IOException {
		return in.readInt();
	}

	public long readLong() throws IOException {
		return in.readLong();
	}

	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	public String readString() throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	public byte[] readBytes() throws IOException {
		int len = in.readInt();
		if (len < 0) {
			return null;
		}
		byte[] b = new byte[len];
		in.readFully(b);
		return b;
	}

	/** Fills r from the bytes its serialize() wrote; r must be an IRecord. */
	public void readRecord(Object r) throws IOException, ClassNotFoundException {
		if (!(r instanceof IRecord)) {
			throw new RQException("readRecord of " + (r == null ? "null" : r.getClass().getName())
					+ " is not supported by the stand-in engine");
		}
		((IRecord) r).fillRecord(readBytes());
	}

	public Object readObject() throws IOException, ClassNotFoundException {
		byte[] b = readBytes();
		if (b == null) {
			return null;
		}
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
		try {
			return ois.readObject();
		} finally {
			ois.close();
		}
	}

	public Object readObject(boolean flag) throws IOException, ClassNotFoundException {
		return readObject();
	}
}
