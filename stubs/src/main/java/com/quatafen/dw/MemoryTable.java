// Stand-in for the missing calculation engine: an in-memory table made from the records of a sequence.
package com.quatafen.dw;

import com.quatafen.dm.Table;

public class MemoryTable extends Table {
	private static final long serialVersionUID = 1L;

	public MemoryTable(Table table) {
		super(table.dataStruct(), table.length());
		addAll(table);
	}
}
