// Stand-in for the missing calculation engine: a find filter over several key columns.
package com.quatafen.dw;

public class FindsFilter extends FindFilter {
	public FindsFilter(ColumnMetaData column, int priority, Object code, String opt) {
		super(column, priority, code, opt);
	}
}
