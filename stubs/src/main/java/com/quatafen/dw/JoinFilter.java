// Stand-in for the missing calculation engine: a filter that joins code records by key and gives their fields.
package com.quatafen.dw;

import com.quatafen.array.IArray;

public class JoinFilter extends IFilter {
	public IArray getFindResultArray() {
		throw unsupported();
	}

	public IArray getFindResultSeqArray() {
		throw unsupported();
	}

	public IArray getFindResultFieldArray(int field) {
		throw unsupported();
	}
}
