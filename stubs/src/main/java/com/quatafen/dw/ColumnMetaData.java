// Stand-in for the missing calculation engine: a column of a column-stored composite table.
package com.quatafen.dw;

import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.Sequence;

public abstract class ColumnMetaData {
	public abstract String getColName();

	/** The engine's type code of the column. */
	public abstract int getDataType();

	public abstract BlockLink getDataBlockLink();

	public abstract ObjectReader getSegmentReader();

	public abstract int getSerialBytesLen();

	/** The dictionary of a dictionary-encoded column, null when there is none. */
	public abstract Sequence getDict();

	/** The dictionary as an array of values of the column's type. */
	public abstract Object getDictArray();

	public abstract boolean hasMaxMinValues();
}
