// Stand-in for the missing calculation engine: a filter expression that is not split into column filters.
package com.quatafen.dw;

import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Node;

public class UnknownNodeFilter extends IFilter {
	private Object table;
	private Node node;

	public UnknownNodeFilter(Object table, Node node, Context ctx) {
		this.table = table;
		this.node = node;
		this.priority = Integer.MAX_VALUE;
	}

	public UnknownNodeFilter(Object table, Expression exp, Context ctx) {
		this(table, exp.getHome(), ctx);
	}
}
