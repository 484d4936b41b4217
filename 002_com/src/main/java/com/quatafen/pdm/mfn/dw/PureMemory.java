/*
 * Loads a column-stored physical table completely into memory as a PureMemoryTable. Rows are read
 * with one cursor fetch, honouring the 'x' option. A result that is not already a PureTable is
 * rebuilt from its field columns turned into pure arrays. The table's partition and distribute
 * settings are copied, and segment fields come from the first field or from the sorted columns.
 */
package com.quatafen.pdm.mfn.dw;

import com.quatafen.array.IArray;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.dw.MemoryTable;
import com.quatafen.expression.PhyTableFunction;
import com.quatafen.pdm.PureMemoryTable;
import com.quatafen.pdm.PureTable;

public class PureMemory extends PhyTableFunction {
	public Object calculate(Context ctx) {
		ColPhyTable tmd = (ColPhyTable) this.table;
		ICursor cursor = com.quatafen.expression.mfn.dw.CreateCursor.createCursor(tmd, param, option, ctx);
		if (option != null && option.indexOf('x') != -1) {
			com.quatafen.expression.mfn.dw.CreateCursor.setOptionX(cursor, option);
		}
		Sequence seq = cursor.fetch();
		PureTable table;
		// A fetched PureTable is used as is.
		if (seq instanceof PureTable) {
			table = (PureTable) seq;
		} else if (seq == null) {
			// When the cursor yields nothing, no table is built.
			return null;
		} else {
			// convert the fetched sequence into a pure table
			DataStruct ds = seq.dataStruct();
			if (ds == null) {
				// Without a data structure there are no fields to convert, so a plain MemoryTable
				// over a derived copy is returned instead.
				return new MemoryTable(seq.derive("o"));
			}
			int fcount = ds.getFieldCount();
			IArray []arrays = new IArray[fcount];
			for (int f = 0; f < fcount; ++f) {
				arrays[f] = seq.getFieldValueArray(f);
				// Each column is converted to its pure array form before the PureTable is built.
				arrays[f] = arrays[f].toPureArray();
			}
			table = new PureTable(ds, arrays);
		}

		PureMemoryTable result = new PureMemoryTable(table);

		// set distribute and partition
		Integer partition = tmd.getGroupTable().getPartition();
		// Distribute is copied only together with a partition, and both are skipped when the group
		// table has no partition.
		if (partition != null) {
			String distribute = tmd.getDistribute();
			result.setDistribute(distribute);
			result.setPart(partition);
		}

		// set segment
		if (option != null &&
			option.indexOf('p') != -1) { // use the first field as the segment field
			result.setSegmentField1();
		} else {
			// If the table has no sorted columns, no segment fields are set.
			String []sortedFieldNames = tmd.getAllSortedColNames();
			if (sortedFieldNames != null) {
				result.setSegmentFields(sortedFieldNames);
			}
		}

		return result;
	}

	/**
	 * As with Import, only a ColPhyTable with the 'v' option qualifies.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		if (obj instanceof ColPhyTable) {
			if (option != null && option.indexOf('v') != -1) return true;
		}
		return false;
	}
}
