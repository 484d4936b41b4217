// Stand-in for the missing calculation engine: a parsed function parameter; a leaf holds one
// expression, an inner node holds the items split at ';', ',' or ':' (null for an empty item).
package com.quatafen.expression;

import java.util.ArrayList;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

public class IParam {
	public static final char Normal = 0;
	public static final char Semicolon = ';';
	public static final char Comma = ',';
	public static final char Colon = ':';

	private char type;
	private Expression leaf;
	private ArrayList<IParam> subs;

	/** A leaf parameter. */
	public IParam(Expression exp) {
		this.type = Normal;
		this.leaf = exp;
	}

	/** An inner parameter with the given separator. */
	public IParam(char type) {
		this.type = type;
		this.subs = new ArrayList<IParam>();
	}

	public char getType() {
		return type;
	}

	public boolean isLeaf() {
		return type == Normal;
	}

	public int getSubSize() {
		return subs == null ? 0 : subs.size();
	}

	public IParam getSub(int index) {
		if (subs == null) {
			throw new RQException("a leaf parameter has no sub-parameters");
		}
		return subs.get(index);
	}

	public void addSub(IParam sub) {
		subs.add(sub);
	}

	public Expression getLeafExpression() {
		if (leaf == null) {
			throw new RQException("the parameter is not a leaf");
		}
		return leaf;
	}

	public void optimize(Context ctx) {
		if (isLeaf()) {
			leaf.optimize(ctx);
		} else {
			for (IParam sub : subs) {
				if (sub != null) {
					sub.optimize(ctx);
				}
			}
		}
	}

	public String toString() {
		if (isLeaf()) {
			return leaf.toString();
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < subs.size(); ++i) {
			if (i > 0) {
				sb.append(type);
			}
			IParam sub = subs.get(i);
			if (sub != null) {
				sb.append(sub.toString());
			}
		}
		return sb.toString();
	}
}
