// Stand-in for the missing calculation engine: reads a chain of blocks of a composite table file as a stream;
// the stand-in has no such files, so it reads from the stream it is given.
package com.quatafen.dw;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BlockLinkReader extends InputStream {
	private InputStream in;

	public BlockLinkReader(InputStream in) {
		this.in = in;
	}

	/** A second reader of the same stream. */
	public BlockLinkReader(BlockLinkReader reader) {
		this.in = reader.in;
	}

	public int read() throws IOException {
		return in.read();
	}

	public int readInt32() throws IOException {
		return new DataInputStream(this).readInt();
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
			throw new com.quatafen.common.RQException(e.getMessage(), e);
		}
	}
}
