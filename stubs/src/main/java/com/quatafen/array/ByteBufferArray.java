// Stand-in for the missing calculation engine: strings kept as offsets and lengths into a byte buffer.
package com.quatafen.array;

public class ByteBufferArray extends ArrayBase {
	private static final long serialVersionUID = 1L;

	private byte[] buffer;
	private int[] pos; // pos[i]: where member i starts in buffer
	private byte[] len; // len[i]: byte length of member i
	private int size;

	public ByteBufferArray(byte[] buffer, int capacity) {
		this.buffer = buffer;
		pos = new int[capacity + 1];
		len = new byte[capacity + 1];
	}

	public String getDataType() {
		return "String";
	}

	public IArray newInstance(int count) {
		return new StringArray(count);
	}

	public int[] getPos() {
		return pos;
	}

	public byte[] getLen() {
		return len;
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		if (size > pos.length - 1) throw new com.quatafen.common.RQException("a byte buffer array cannot grow");
		this.size = size;
	}

	public void ensureCapacity(int minCapacity) {
		if (minCapacity > pos.length - 1) throw new com.quatafen.common.RQException("a byte buffer array cannot grow");
	}

	public Object get(int index) {
		return new String(buffer, pos[index], len[index]);
	}

	public void set(int index, Object obj) {
		throw new com.quatafen.common.RQException("a byte buffer array cannot be changed");
	}

	public IArray dup() {
		return toPureArray();
	}
}
