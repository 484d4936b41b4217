// Stand-in for the missing calculation engine: the base table of the stand-in's composite table
// file (see TextComTable), read whole into memory on first use; its cursors go over the records
// in memory. It keeps no column blocks, annex tables or segments: asking for them raises an error.
package com.quatafen.dw;

import java.io.File;
import java.util.ArrayList;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;
import com.quatafen.expression.mfn.file.Import;

public class TextColPhyTable extends ColPhyTable {
	private final File file;
	private final ComTable groupTable;
	private final Context ctx;
	private Table data;

	public TextColPhyTable(File file, ComTable groupTable, Context ctx) {
		this.file = file;
		this.groupTable = groupTable;
		this.ctx = ctx == null ? new Context() : ctx;
	}

	private static RQException unsupported(String what) {
		return new RQException(what + " of a composite table is not supported by the stand-in engine");
	}

	private synchronized Table getData() {
		if (data == null) {
			Import imp = new Import();
			imp.setFunctionName("import");
			imp.setOption("t");
			imp.setDotLeftObject(new FileObject(file.getPath()));
			Object obj = imp.calculate(ctx);
			if (!(obj instanceof Table)) {
				throw new RQException(file + " has no header row");
			}
			data = (Table) obj;
		}
		return data;
	}

	public String getTableName() {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * A cursor of the given fields (all when null) of the records; expressions are not
	 * supported.
	 */
	public ICursor cursor(Expression[] exps, String[] fields, Context ctx) {
		if (exps != null) {
			throw unsupported("a cursor of expressions");
		}
		Table all = getData();
		if (fields == null) {
			return new MemoryCursor(all);
		}
		int[] index = new int[fields.length];
		for (int f = 0; f < fields.length; ++f) {
			index[f] = all.dataStruct().getFieldIndex(fields[f]);
			if (index[f] < 0) {
				throw new RQException(fields[f] + ": no such field in " + file);
			}
		}
		Table result = new Table(fields, all.length());
		for (int r = 1, n = all.length(); r <= n; ++r) {
			Object[] vals = new Object[fields.length];
			for (int f = 0; f < fields.length; ++f) {
				vals[f] = all.getRecord(r).getNormalFieldValue(index[f]);
			}
			result.newLast(vals);
		}
		return new MemoryCursor(result);
	}

	public PhyTable getAnnexTable(String name) {
		throw unsupported("an annex table");
	}

	public int getDataBlockCount() {
		throw unsupported("the data blocks");
	}

	public ComTable getGroupTable() {
		return groupTable;
	}

	public String[] getAllColNames() {
		return getData().dataStruct().getFieldNames();
	}

	/** The stand-in's tables are not kept sorted. */
	public String[] getAllSortedColNames() {
		return null;
	}

	public String[] getColNames() {
		return getAllColNames();
	}

	public ColumnMetaData getColumn(String name) {
		throw unsupported("the column blocks");
	}

	public ColumnMetaData[] getColumns(String[] names) {
		throw unsupported("the column blocks");
	}

	public ColumnMetaData getGuideColumn() {
		throw unsupported("the guide column");
	}

	public int getColumnFilterPriority(ColumnMetaData column) {
		throw unsupported("column filters");
	}

	public ArrayList<ModifyRecord> getModifyRecords() {
		throw unsupported("the modify records");
	}

	public BlockLinkReader getSegmentReader() {
		throw unsupported("the segments");
	}

	public void appendCache() {
		throw unsupported("appending");
	}

	/** The stand-in's tables are not distributed. */
	public String getDistribute() {
		return null;
	}
}
