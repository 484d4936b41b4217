// Stand-in for the missing calculation engine: a cursor over a composite table.
package com.quatafen.dw;

public interface IDWCursor {
	PhyTable getTableMetaData();
}
