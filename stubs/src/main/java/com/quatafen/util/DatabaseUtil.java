// Stand-in for the missing calculation engine: database helpers.
package com.quatafen.util;

import com.quatafen.dm.Context;

public class DatabaseUtil {
	/** Closes the database sessions that the context opened by itself. */
	public static void closeAutoDBs(Context ctx) {
		if (ctx == null) {
			return;
		}
		ctx.closeAutoDBs();
	}
}
