// Stand-in for the missing calculation engine: writes numbers and values in the binary layout
// that ObjectReader reads (big-endian integers, type-tagged values).
package com.quatafen.dm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;

public class ObjectWriter extends OutputStream {
	static final int NULL = 0, STRING = 1, INT = 2, LONG = 3, DOUBLE = 4, TRUE = 5, FALSE = 6,
			DECIMAL = 7, DATE = 8, SQLDATE = 9, TIME = 10, TIMESTAMP = 11, BYTES = 12, SEQUENCE = 13,
			SERIALIZED = 14;

	private OutputStream out;

	public ObjectWriter(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void writeInt32(int v) throws IOException {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	public void writeLong64(long v) throws IOException {
		writeInt32((int)(v >>> 32));
		writeInt32((int)v);
	}

	/** The low 40 bits of v. */
	public void writeLong40(long v) throws IOException {
		out.write((int)(v >>> 32));
		writeInt32((int)v);
	}

	public void writeString(String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		writeInt32(b.length);
		out.write(b);
	}

	public void writeObject(Object o) throws IOException {
		if (o == null) {
			out.write(NULL);
		} else if (o instanceof String) {
			out.write(STRING);
			writeString((String)o);
		} else if (o instanceof Integer) {
			out.write(INT);
			writeInt32((Integer)o);
		} else if (o instanceof Long) {
			out.write(LONG);
			writeLong64((Long)o);
		} else if (o instanceof Double) {
			out.write(DOUBLE);
			writeLong64(Double.doubleToLongBits((Double)o));
		} else if (o instanceof Boolean) {
			out.write((Boolean)o ? TRUE : FALSE);
		} else if (o instanceof BigDecimal) {
			out.write(DECIMAL);
			writeString(o.toString());
		} else if (o instanceof Date) {
			int tag = o instanceof java.sql.Timestamp ? TIMESTAMP : o instanceof java.sql.Time ? TIME
					: o instanceof java.sql.Date ? SQLDATE : DATE;
			out.write(tag);
			writeLong64(((Date)o).getTime());
		} else if (o instanceof byte[]) {
			out.write(BYTES);
			writeInt32(((byte[])o).length);
			out.write((byte[])o);
		} else if (o instanceof Sequence && !(o instanceof Table)) {
			Sequence seq = (Sequence)o;
			out.write(SEQUENCE);
			writeInt32(seq.length());
			for (int i = 1; i <= seq.length(); ++i) writeObject(seq.getMem(i));
		} else {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(o);
			oos.close();
			out.write(SERIALIZED);
			writeInt32(bos.size());
			out.write(bos.toByteArray());
		}
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
