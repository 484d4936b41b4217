// Stand-in for the missing calculation engine: a column-stored table of a composite table file.
package com.quatafen.dw;

import java.util.ArrayList;


public abstract class ColPhyTable extends PhyTable {
	public abstract String[] getColNames();

	public abstract ColumnMetaData getColumn(String name);

	public abstract ColumnMetaData[] getColumns(String[] names);

	public abstract ColumnMetaData getGuideColumn();

	public abstract int getColumnFilterPriority(ColumnMetaData column);

	public abstract ArrayList<ModifyRecord> getModifyRecords();

	/** The stream of the table's segment information. */
	public abstract BlockLinkReader getSegmentReader();

	public abstract void appendCache() throws java.io.IOException;

	public abstract String getDistribute();
}
