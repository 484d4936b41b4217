package com.quatafen.dm.query.dql;

import com.quatafen.common.IntArrayList;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;

import java.util.ArrayList;

/**
 * 表示Order by排序结点
 *
 */
class Order {
	private IntArrayList colNoList = new IntArrayList(); // 用于排序的列
	private ArrayList<String> orderList = new ArrayList<String>(); // 排序顺序

	public Order() {
	}

	/**
	 * 添加排序结点
	 * @param colNo 列编号
	 * @param order 排序规则
	 */
	public void addOrder(int colNo, String order) {
		// Column numbers and orders are kept in parallel lists, so index i in one matches index i
		// in the other.
		colNoList.addInt(colNo); // 记录需要排序的列号
		orderList.add(order);
	}

	/**
	 * 排序计算
	 * @param val 序列或游标
	 * @param ctx Context对象
	 * @return 排序后的序列，不支持的类型返回null
	 */
	public Object sort(Object val, Context ctx) {
		int count = colNoList.size();
		Sequence sequence;
		if (val instanceof Sequence) {
			sequence = (Sequence) val;
		} else if (val instanceof ICursor) {
			ICursor cs = (ICursor) val;
			// The cursor's data is read through fetch() and sorted as a sequence, so the result is
			// never a cursor.
			sequence = cs.fetch();
		} else {
			return null;
		}

		Expression []exps = new Expression[count];
		int []orders = new int[count];
		for (int i = 0; i < count; ++i) {
			// Column number 0 becomes #1, 1 becomes #2, and so on.
			exps[i] = new Expression("#" + (colNoList.getInt(i) + 1)); // 列号从0开始，#n从1开始
			String order = orderList.get(i);
			// Only null or the exact string "ASC" means ascending. Any other value, including
			// "asc", sorts descending.
			if (order == null || order.equals("ASC")) {
				orders[i] = 1; // 顺序
			} else {
				orders[i] = -1; // 倒序
			}
		}
		
		return sequence.sort(exps, orders, null, null, ctx);
	}

	/**
	 * 返回排序的个数
	 * @return 排序个数
	 */
	public int count() {
		return colNoList.size();
	}

	/**
	 * 获取排序列号
	 * @param i 序号
	 * @return 列号
	 */
	public int getColumn(int i) {
		return colNoList.getInt(i);
	}
	/**
	 * 是否为顺序
	 * @param i 序号
	 * @return boolean，true：顺序，false：倒序
	 */
	public boolean isAsc(int i) {
		String order = orderList.get(i);
		// This follows the same rule as sort: only null or "ASC" means ascending.
		if (order == null || order.equals("ASC")) {
			return true; // 顺序
		} else {
			return false; // 倒序
		}
	}
}
