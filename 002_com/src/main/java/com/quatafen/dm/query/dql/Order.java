/*
 * Records ORDER BY columns as zero-based column numbers paired with direction strings, then sorts
 * an in-memory Sequence or a cursor by them. Fill it with addOrder before calling sort; count,
 * getColumn and isAsc read the same parallel lists by index.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.IntArrayList;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.util.CursorUtil;

import java.util.ArrayList;

class Order {
	private IntArrayList colNoList;
	private ArrayList<String> orderList;

	public Order() {
		colNoList = new IntArrayList();
		orderList = new ArrayList<String>();
	}

	public void addOrder(int colNo, String order) {
		colNoList.addInt(colNo);
		orderList.add(order);
	}

	public Object sort(Object val, Context ctx) {
		int count = colNoList.size();
		if (val instanceof Sequence) {
			Expression[] exps = new Expression[count];
			int[] orders = new int[count];

			for (int i = 0; i < count; ++i) {
				// Column numbers are zero-based but the "#n" field reference is one-based, so
				// column 0 becomes "#1".
				exps[i] = new Expression("#" + (colNoList.getInt(i) + 1));
				String order = orderList.get(i);
				// A null direction counts as ascending; any string other than "ASC" sorts
				// descending as -1.
				if (order == null || order.equals("ASC")) {
					orders[i] = 1;
				} else {
					orders[i] = -1;
				}
			}

			Sequence sequence = (Sequence) val;
			return sequence.sort(exps, orders, null, null, ctx);
		} else {
			Expression[] exps = new Expression[count];
			for (int i = 0; i < count; ++i) {
				String order = orderList.get(i);
				if (order == null || order.equals("ASC")) {
					exps[i] = new Expression("#" + (colNoList.getInt(i) + 1));
				} else {
					// The cursor sort takes no direction array, so descending negates the field,
					// e.g. column 2 becomes "-#3".
					exps[i] = new Expression("-#" + (colNoList.getInt(i) + 1));
				}
			}

			// Any value that is not a Sequence is cast to a cursor, which throws if it is neither.
			ICursor cs = (ICursor) val;
			return CursorUtil.sortx(cs, exps, ctx, -1, null);
		}
	}

	public int count() {
		return colNoList.size();
	}

	public int getColumn(int i) {
		return colNoList.getInt(i);
	}

	public boolean isAsc(int i) {
		String order = orderList.get(i);
		if (order == null || order.equals("ASC")) {
			return true;
		} else {
			return false;
		}
	}
}
