// Stand-in for the missing calculation engine: keeps the rows whose key column value is a position in a code
// table.
package com.quatafen.dw;

public class MemberFilter extends FindFilter {
	public MemberFilter(ColumnMetaData column, int priority, Object code, String opt) {
		super(column, priority, code, opt);
	}
}
