package com.quatafen.compile.function;

import com.quatafen.compile.CompilerUtil;
import com.quatafen.expression.Node;

/**
 * 编译生成的代码使用的工具：在表达式的节点树中按类型找节点
 */
public class FunctionUtil {
	/**
	 * 按节点类型搜索节点，函数的参数也搜索
	 * @param node 根节点
	 * @param cls 节点类型
	 * @return 找到的第一个节点，找不到返回null
	 */
	public static Node findNodeByClass(Node node, Class<?> cls) {
		return CompilerUtil.findNodeByClass(node, cls);
	}
}
