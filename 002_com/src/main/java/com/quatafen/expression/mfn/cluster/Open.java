/*
 * Implements the open member function on a cluster file, returning the group table that the file
 * opens for the given context.
 */
package com.quatafen.expression.mfn.cluster;

import com.quatafen.dm.Context;
import com.quatafen.expression.ClusterFileFunction;

/**
 * 取集文件.open()
 *
 */
public class Open extends ClusterFileFunction {
	public Object calculate(Context ctx) {
		return file.openGroupTable(ctx);
	}

}
