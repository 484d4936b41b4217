// Stand-in for the missing calculation engine: grouping of data too large for memory.
package com.quatafen.dm.op;

import com.quatafen.dm.Table;

public abstract class IHugeGroupsResult {
	public abstract Table getResultTable();
}
