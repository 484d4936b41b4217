// Stand-in for the missing calculation engine: reads a block of a composite table held in a byte buffer.
// Plain numbers are read big-endian; the engine's value encoding is not known to the stand-in.
package com.quatafen.dw;

import java.io.IOException;

import com.quatafen.array.IArray;
import com.quatafen.common.RQException;

public class BufferReader {
	public byte[] buffer;
	public int index; // position of the next byte
	public int count; // end of the data in buffer
	public int repeatCount; // rows left in the current run
	public Object repeatValue; // value of the current run

	public BufferReader(byte[] buffer, int index, int count) {
		this.buffer = buffer;
		this.index = index;
		this.count = count;
	}

	public int read() {
		return index < count ? buffer[index++] & 0xff : -1;
	}

	public byte readByte() throws IOException {
		if (index >= count) throw new java.io.EOFException();
		return buffer[index++];
	}

	public boolean readBoolean() throws IOException {
		return readByte() != 0;
	}

	public int readInt() throws IOException {
		return ((readByte() & 0xff) << 24) | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
	}

	private static RQException unsupported() {
		return new RQException("the value encoding of composite table blocks is not supported by the stand-in engine");
	}

	public Object readObject() throws IOException {
		throw unsupported();
	}

	public void readObject(IArray array, int count) throws IOException {
		throw unsupported();
	}

	public void skipObject() throws IOException {
		throw unsupported();
	}

	public Object readRepeat(int b) throws IOException {
		throw unsupported();
	}

	public IArray getEmptyArray(int count) {
		throw unsupported();
	}
}
