// Stand-in for the missing calculation engine: an object that writes itself to bytes and reads itself back.
package com.quatafen.common;

import java.io.IOException;

public interface IRecord {
	byte[] serialize() throws IOException;

	void fillRecord(byte[] buf) throws IOException, ClassNotFoundException;
}
