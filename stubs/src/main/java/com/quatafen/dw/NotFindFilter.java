// Stand-in for the missing calculation engine: keeps the rows whose key column value is not found in a code table.
package com.quatafen.dw;

public class NotFindFilter extends IFilter {
	private Object code;

	public NotFindFilter(ColumnMetaData column, int priority, Object code, String opt) {
		super(column, priority);
		this.code = code;
	}
}
