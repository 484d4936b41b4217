// Stand-in for the missing calculation engine: reads what ObjectWriter writes.
package com.quatafen.dm;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.Date;

public class ObjectReader extends InputStream {
	private InputStream in;

	public ObjectReader(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}

	public void setInputStream(InputStream in) {
		this.in = in;
	}

	public int read() throws IOException {
		return in.read();
	}

	/** Reads b.length bytes (fewer only at the end of the stream). */
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0) return total == 0 ? -1 : total;
			total += n;
		}
		return total;
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return b;
	}

	private void readFully(byte[] b) throws IOException {
		if (b.length > 0 && read(b, 0, b.length) != b.length) throw new EOFException();
	}

	public int readInt32() throws IOException {
		return (readByte() << 24) | (readByte() << 16) | (readByte() << 8) | readByte();
	}

	public long readLong64() throws IOException {
		return ((long)readInt32() << 32) | (readInt32() & 0xffffffffL);
	}

	public long readLong40() throws IOException {
		return ((long)readByte() << 32) | (readInt32() & 0xffffffffL);
	}

	public String readString() throws IOException {
		byte[] b = new byte[readInt32()];
		readFully(b);
		return new String(b, "UTF-8");
	}

	public Object readObject() throws IOException {
		int tag = readByte();
		switch (tag) {
		case ObjectWriter.NULL: return null;
		case ObjectWriter.STRING: return readString();
		case ObjectWriter.INT: return readInt32();
		case ObjectWriter.LONG: return readLong64();
		case ObjectWriter.DOUBLE: return Double.longBitsToDouble(readLong64());
		case ObjectWriter.TRUE: return Boolean.TRUE;
		case ObjectWriter.FALSE: return Boolean.FALSE;
		case ObjectWriter.DECIMAL: return new BigDecimal(readString());
		case ObjectWriter.DATE: return new Date(readLong64());
		case ObjectWriter.SQLDATE: return new java.sql.Date(readLong64());
		case ObjectWriter.TIME: return new java.sql.Time(readLong64());
		case ObjectWriter.TIMESTAMP: return new java.sql.Timestamp(readLong64());
		case ObjectWriter.BYTES: {
			byte[] b = new byte[readInt32()];
			readFully(b);
			return b;
		}
		case ObjectWriter.SEQUENCE: {
			int n = readInt32();
			Sequence seq = new Sequence(n);
			for (int i = 0; i < n; ++i) seq.add(readObject());
			return seq;
		}
		case ObjectWriter.SERIALIZED: {
			byte[] b = new byte[readInt32()];
			readFully(b);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b));
			try {
				return ois.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			} finally {
				ois.close();
			}
		}
		default:
			throw new IOException("unknown value tag " + tag);
		}
	}

	public void skipObject() throws IOException {
		readObject();
	}

	public void close() throws IOException {
		in.close();
	}
}
