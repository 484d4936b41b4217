// Stand-in for the missing calculation engine: keeps the rows whose key column value is found in a code
// table; the found code records become the column's values.
package com.quatafen.dw;

import com.quatafen.array.IArray;

public class FindFilter extends IFilter {
	protected Object code;
	protected String opt;
	protected IArray findResult;

	public FindFilter(ColumnMetaData column, int priority, Object code, String opt) {
		super(column, priority);
		this.code = code;
		this.opt = opt;
	}

	/** The code records found for the rows of the last block. */
	public IArray getFindResultArray() {
		if (findResult == null) throw unsupported();
		return findResult;
	}
}
