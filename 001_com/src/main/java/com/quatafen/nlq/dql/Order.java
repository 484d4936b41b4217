package com.quatafen.nlq.dql;

import com.quatafen.common.IntArrayList;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.util.CursorUtil;

import java.util.ArrayList;

/**
 * 排序信息
 */
class Order {
	/**
	 * Zero-based column numbers; each entry pairs with the entry at the same index in orderList.
	 */
	private IntArrayList colNoList = new IntArrayList(); // 排序的字段列表
	private ArrayList<String> orderList = new ArrayList<String>(); // 排序规则列表
	
	/**
	 * 构造函数，只创建空对象
	 */
	public Order() {
	}

	/**
	 * 添加排序条件
	 * @param int colNo 第几列
	 * @param String order 排序方式，ASC、DESC
	 */
	public void addOrder(int colNo, String order) {
		colNoList.addInt(colNo);
		orderList.add(order);
	}

	/**
	 * 利用条件排序
	 * @param val 序表或游标
	 * @param ctx 环境变量
	 * @return 排序后的序表或游标
	 */
	public Object sort(Object val, Context ctx) {
		// With no orders added the arrays are empty, and the sort keys are left to Sequence and
		// CursorUtil.
		int count = colNoList.size();
		if (val instanceof Sequence) {
			Expression[] exps = new Expression[count];
			int[] orders = new int[count];
			for (int i = 0; i < count; i++) {
				// Columns are written as #n, which counts from 1, so column 0 becomes #1.
				exps[i] = new Expression("#" + (colNoList.getInt(i) + 1));
				String order = orderList.get(i);
				// Null counts as ascending; any value other than "ASC", including lower-case
				// "asc", sorts descending.
				if (order == null || order.equals("ASC")) orders[i] = 1;
				else orders[i] = -1;
			}
			
			Sequence sequence = (Sequence)val;
			return sequence.sort(exps, orders, null, null, ctx);
		} else {
			Expression[] exps = new Expression[count];
			for (int i = 0; i < count; i++) {
				String order = orderList.get(i);
				if (order == null || order.equals("ASC")) {
					exps[i] = new Expression("#" + (colNoList.getInt(i) + 1));
				} else {
					// A cursor takes no order array, so descending is written by negating the key,
					// e.g. column 2 gives -#3; this only works for values that can be negated.
					exps[i] = new Expression("-#" + (colNoList.getInt(i) + 1));
				}
			}
			
			ICursor cs = (ICursor)val;
			// Any value that is not a Sequence is cast to ICursor, so other types throw
			// ClassCastException.
			return CursorUtil.sortx(cs, exps, ctx, -1, null);
		}
	}
	
	/**
	 * 返回排序条件数量
	 * @return
	 */
	public int count() {
		return colNoList.size();
	}
	
	/**
	 * 返回排序字段
	 * @param i int 第几个排序条件
	 * @return int 排序字段
	 */
	public int getColumn(int i) {
		return colNoList.getInt(i);
	}
	
	/**
	 * 是否按升序排序
	 * @param i int 第几个排序条件
	 * @return boolean
	 */
	public boolean isAsc(int i) {
		String order = orderList.get(i);
		if (order == null || order.equals("ASC")) return true;
		return false;
	}
}
