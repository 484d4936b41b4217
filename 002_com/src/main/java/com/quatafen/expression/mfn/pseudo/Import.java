/*
 * Builds an import cursor over the pseudo table and returns its fetched rows, falling back to an
 * empty table with the cursor's structure when nothing is fetched.
 */
package com.quatafen.expression.mfn.pseudo;

import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;

public class Import extends PseudoFunction {

	public Object calculate(Context ctx) {
		ICursor cursor = CreateCursor.createCursor("import", pseudo, param, option, ctx);
		Sequence seq = cursor.fetch();
		if (seq != null) {
			return seq;
		}
		// With no rows, an empty Table keeps the field structure; null is returned only when the
		// cursor reports no structure either.
		DataStruct ds = cursor.getDataStruct();
		if (ds != null) {
			return new Table(ds);
		}
		return null;
	}

}
