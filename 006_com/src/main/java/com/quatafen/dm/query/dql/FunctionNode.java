/*
 * Represents a non-aggregate function call. The constructor splits the parameter expression at
 * commas into params. The two rendering methods render each parameter and ask FunInfoManager for a
 * conversion under a fixed name. When no conversion is found, they print the name, option and
 * whole parameter expression as written.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.sql.FunInfoManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 函数结点，包括所有的非聚合函数
 */
public class FunctionNode extends INode {
	private String name; // 函数名
	private String option; // 函数选项，可以为null
	private ExpNode paramExp; // 函数参数表达式
	private List<INode> params; // 函数参数结点

	/**
	 * 构造函数
	 * @param fnName 函数名
	 * @param opt 函数选项
	 * @param paramExp 参数表达式
	 */
	public FunctionNode(String fnName, String opt, ExpNode paramExp) {
		name = fnName;
		option = opt;
		this.paramExp = paramExp;
		params = splitParam(paramExp);
	}
	/**
	 * 将参数拆分为不同的参数，切分的标志为逗号
	 * @param paramExp 参数表达式
	 * @return List
	 */
	public static List<INode> splitParam(ExpNode paramExp) {
		// Example: the nodes x , y + 1 give params x and ExpNode(y + 1). An empty segment, such as
		// a leading comma or two commas in a row, raises a syntax error with that comma's
		// position. A null paramExp yields an empty list.
		List<INode> paramList = new ArrayList<INode>();
		if (paramExp != null) { // 可能为NULL
			INode []nodes = paramExp.getNodes();
			int start = 0;
			int len = nodes.length;
			for (int i = 0; i < len; ++i) {
				if (nodes[i].isComma()) {
					int count = i - start;
					if (count == 0) {
						MessageManager mm = ParseMessage.get();
						int pos = ((NormalNode)nodes[i]).getToken().getPos();
						throw new RQException(mm.getMessage("syntax.error") + pos);
					} else if (count == 1) {
						paramList.add(nodes[start]);
					} else {
						INode []param = new INode[count];
						System.arraycopy(nodes, start, param, 0, count);
						paramList.add(new ExpNode(param));
					}
					
					start = i + 1;
				}
			}
			
			// A trailing comma leaves count 0, and the error reports the position of that comma at
			// start - 1.
			int count = len - start;
			if (count == 0) {
				MessageManager mm = ParseMessage.get();
				int pos = ((NormalNode)nodes[start - 1]).getToken().getPos();
				throw new RQException(mm.getMessage("syntax.error") + pos);
			} else if (count == 1) {
				paramList.add(nodes[start]);
			} else {
				INode []param = new INode[count];
				System.arraycopy(nodes, start, param, 0, count);
				paramList.add(new ExpNode(param));
			}
		}

		return paramList;
	}

	/**
	 * 归并所有字段结点到数组中
	 * @param out 保存字段结点的数组
	 */
	public void listFieldNode(List<FieldNode> out) {
		if (paramExp != null) {
			paramExp.listFieldNode(out);
		}
	}

	/**
	 * 归并所有聚合函数结点到数组中
	 * @param out 保存聚合函数结点的数组
	 */
	public void listGatherNode(List<GatherNode> out) {
		if (paramExp != null) {
			paramExp.listGatherNode(out);
		}
	}

	/**非聚合函数结点表达式比较
	 * @param node 用于和其他字段结点比较
	 * @return  boolean，true：相同，false：不同
	 */
	public boolean isEquals(INode node) {
		if (node instanceof FunctionNode ) {
			FunctionNode functionNode = (FunctionNode)node;
			// params is not compared, because it is derived from paramExp.
			return isSameString(functionNode.name, name) &&
				isSameString(functionNode.option, option) &&
				isSameExp(functionNode.paramExp, paramExp);
		} else {
			return false;
		}
	}

	/**非聚合函数转换成SPL表达式
	 * @param out 保存转换的SPL表达式
	 */
	public void toExpression(StringBuffer out) {
		// 先编译每个参数，根据函数信息表，获取最终的名字和编译后的参数转换模板
		int size = params.size();
		String []args = new String[size];
		for (int i = 0; i < size; ++i) {
			StringBuffer sb = new StringBuffer();
			params.get(i).toExpression(sb);
			args[i] = sb.toString();
		}
		// The rendered argument strings are passed in, and null means there is no entry for this
		// function name.
		String spl = FunInfoManager.getFunctionExp("RALBETIX", name, args);
		if (spl == null) { //未找到相应的函数信息，按原样输出函数
			out.append(name);
			if (option != null) {
				out.append(option);
			}

			out.append('(');
			if (paramExp != null) {
				// The fallback re-renders the whole paramExp, commas included, and not the args
				// array.
				paramExp.toExpression(out);
			}
			out.append(')');
		} else {//使用转换后的表达式
			out.append(spl);
		}
	}

	/**非聚合函数转换成SPL表达式
	 * @param out 保存转换的SPL表达式
	 */
	public void toFinalExpression(StringBuffer out) {
		// 先编译每个参数，根据函数信息表，获取最终的名字和编译后的参数转换模板
		int size = params.size();
		String []args = new String[size];
		for (int i = 0; i < size; ++i) {
			StringBuffer sb = new StringBuffer();
			// Same as toExpression, but both the arguments and the fallback use the final form.
			params.get(i).toFinalExpression(sb);
			args[i] = sb.toString();
		}
		
		String spl = FunInfoManager.getFunctionExp("RALBETIX", name, args);
		if (spl == null) {
			out.append(name);
			if (option != null) {
				out.append(option);
			}

			out.append('(');
			if (paramExp != null) {
				paramExp.toFinalExpression(out);
			}
			
			out.append(')');
		} else {
			out.append(spl);
		}
	}

	/**替换左端的表节点
	 * @param leftNode 将前面的表节点tableNode替换为该值leftNode
	 */
	public void replaceTableNode(INode leftNode) {
		// Only the parameter expression can hold table references, so the replacement is delegated
		// to it.
		if (paramExp != null) {
			paramExp.replaceTableNode(leftNode);
		}
	}
}
