/*
 * Records the ORDER BY items of a select as zero-based column numbers paired with ASC/DESC
 * strings, then sorts a query result by them. Items take effect in the order addOrder was called.
 * A null or "ASC" string means ascending, and any other string means descending. A Sequence is
 * sorted in memory with an explicit direction array, while a cursor goes to CursorUtil.sortx.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.IntArrayList;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.util.CursorUtil;

import java.util.ArrayList;

/**
 * select中有order by时使用
 *
 */
class OrderBy {
	private IntArrayList columns = new IntArrayList();
	private ArrayList<String> orders = new ArrayList<String>();
	
	/**
	 * 构建
	 */
	public OrderBy() {

	}
	
	/**
	 * 加入排序字段
	 * @param colNo 列号
	 * @param order ASC/DESC
	 */
	public void addOrder(int colNo, String order) {
		columns.addInt(colNo);
		orders.add(order);
	}
	
	/**
	 * 结果排序
	 * @param val SPL序列或游标
	 * @param ctx 计算上下文
	 * @return
	 */
	public Object sort(Object val, Context ctx) {
		int count = columns.size();
		if (val instanceof Sequence) {
			Expression []exps = new Expression[count];
			int []orders = new int[count];
			for (int i = 0; i < count; ++i) {
				// Column numbers are zero-based but # field references are one-based, so column 0
				// becomes #1.
				exps[i] = new Expression("#" + (columns.getInt(i) + 1));
				
				String order = this.orders.get(i);
				if (order == null || order.equals("ASC")) {
					orders[i] = 1;
				} else {
					orders[i] = -1;
				}
			}
			
			Sequence sequence = (Sequence)val;
			// Each expression gets a direction from the int array: 1 for ascending, -1 for
			// descending.
			return sequence.sort(exps, orders, null, null, ctx);
		} else {
			Expression []exps = new Expression[count];
			for (int i = 0; i < count; ++i) {
				String order = this.orders.get(i);
				if (order == null || order.equals("ASC")) {
					exps[i] = new Expression("#" + (columns.getInt(i) + 1));
				} else {
					// The cursor sort takes no direction array, so descending is written as a
					// negated field, e.g. column 2 DESC gives -#3.
					exps[i] = new Expression("-#" + (columns.getInt(i) + 1));
				}
			}
			
			ICursor cs = (ICursor)val;
			return CursorUtil.sortx(cs, exps, ctx, -1, null);
		}
	}
	
	/**
	 * 取排序字段的个数
	 * @return
	 */
	public int count() {
		return columns.size();
	}
	
	/**
	 * 取列号
	 * @param i 排序项序号
	 * @return
	 */
	public int getColumn(int i) {
		return columns.getInt(i);
	}
	
	/**
	 * 取排序字段是否升序
	 * @param i 排序项序号
	 * @return true：升序，false：降序
	 */
	public boolean isAsc(int i) {
		String order = orders.get(i);
		return order == null || order.equals("ASC");
	}
}
