// Stand-in for the missing calculation engine: writes values to a byte array (read back by ByteArrayInputRecord).
package com.quatafen.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class ByteArrayOutputRecord {
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bos);

	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	public void writeString(String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	public void writeBytes(byte[] b) throws IOException {
		if (b == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(b.length);
			out.write(b);
		}
	}

	/** Writes an IRecord through its own serialize(), anything else through Java serialization. */
	public void writeRecord(Object r) throws IOException {
		if (r instanceof IRecord) {
			writeBytes(((IRecord) r).serialize());
		} else {
			writeObject(r);
		}
	}

	public void writeObject(Object obj) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(b);
		oos.writeObject(obj);
		oos.close();
		writeBytes(b.toByteArray());
	}

	/** The flag is kept by the caller's format; every object is written the same way here. */
	public void writeObject(Object obj, boolean flag) throws IOException {
		writeObject(obj);
	}

	public byte[] toByteArray() throws IOException {
		out.flush();
		return bos.toByteArray();
	}
}
