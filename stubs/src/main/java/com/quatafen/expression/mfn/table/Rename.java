// Stand-in for the missing calculation engine: T.rename(F:F',...), renames fields.
package com.quatafen.expression.mfn.table;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.expression.IParam;
import com.quatafen.expression.TableFunction;

/**
 * T.rename(F:F',...): the fields F get the names F' in T itself; T is returned.
 */
public class Rename extends TableFunction {
	public Object calculate(Context ctx) {
		if (param == null) {
			return srcTable;
		}
		DataStruct ds = srcTable.dataStruct();
		String[] names = ds.getFieldNames().clone();
		int n = param.getType() == IParam.Comma ? param.getSubSize() : 1;
		for (int i = 0; i < n; ++i) {
			IParam item = param.getType() == IParam.Comma ? param.getSub(i) : param;
			if (item == null || item.getType() != IParam.Colon || item.getSubSize() != 2 || item.getSub(1) == null) {
				throw new RQException("rename: F:F' is expected");
			}
			String oldName = item.getSub(0).getLeafExpression().getIdentifierName();
			String newName = item.getSub(1).getLeafExpression().getIdentifierName();
			int f = ds.getFieldIndex(oldName);
			if (f < 0) {
				throw new RQException("rename: field " + oldName + " is not in the table");
			}
			names[f] = newName;
		}
		DataStruct newDs = new DataStruct(names);
		int[] pk = ds.getPKIndex();
		if (pk != null && pk.length > 0) {
			String[] keys = new String[pk.length];
			for (int i = 0; i < pk.length; ++i) {
				keys[i] = names[pk[i]];
			}
			newDs.setPrimary(keys);
		}
		srcTable.setDataStruct(newDs);
		for (int i = 1, len = srcTable.length(); i <= len; ++i) {
			BaseRecord r = (BaseRecord) srcTable.getMem(i);
			srcTable.set(i, new Record(newDs, r.getFieldValues().clone()));
		}
		return srcTable;
	}
}
