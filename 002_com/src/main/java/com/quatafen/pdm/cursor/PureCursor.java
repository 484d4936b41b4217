/*
 * Splits a filter at its && operators into a flat list of operand nodes, or hands back the root
 * node alone when the top is not an And.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.dm.Context;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Node;
import com.quatafen.expression.operator.And;

import java.util.ArrayList;

/**
 * 组表纯序表游标的公用方法
 *
 */
public class PureCursor {
	/**
	 * 分析过滤表达式。用&&连接的表达式拆成各部分的列表，
	 * 各部分都不能转成列过滤器，按节点留给调用者整体计算。
	 * @param table 组表
	 * @param filter 过滤表达式
	 * @param ctx 计算上下文
	 * @return 节点，或&&各部分节点的列表
	 */
	public static Object parseFilter(ColPhyTable table, Expression filter, Context ctx) {
		Node home = filter.getHome();
		if (home instanceof And) {
			ArrayList<Object> list = new ArrayList<Object>();
			splitAnd(home, list);
			return list;
		} else {
			return home;
		}
	}

	/**
	 * Recurses into both sides of every nested And, so (a&&b)&&(c&&d) yields a, b, c, d in that
	 * order; any other node, even one with an And below it, is added whole.
	 */
	private static void splitAnd(Node node, ArrayList<Object> list) {
		if (node instanceof And) {
			splitAnd(node.getLeft(), list);
			splitAnd(node.getRight(), list);
		} else {
			list.add(node);
		}
	}
}
