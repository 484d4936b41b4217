/*
 * Represents an aggregate over a table, rendered as table.fn(param) with the alias or table name
 * as prefix, with special forms for top and count distinct. The constructor splits a top argument
 * list into a count expression and the field after the last comma. checkMetric resolves the metric
 * through the parameter against this node's own table, ignoring the name passed in. toSPL chooses
 * icount, top, a plain aggregate over a precomputed parameter field, or the metric's SPL, wrapped
 * in a two-step group@o when the metric has inherent dimensions; getParamDQL must run first for
 * the icount form.
 */
package com.quatafen.nlq.mql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.Metric;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.resources.ParseMessage;

import java.util.List;

class GatherNode extends FunctionNode {
	private String topCount = null;//top条件
	private boolean isICount = false;
	
	public GatherNode(TableNode tableNode, String fnName, INode param) {
		super(fnName);
		this.tableNode = tableNode;
		
		if (fnName.equalsIgnoreCase("top")) {
			// top expects a LogicExp whose second-to-last node is a comma; for top(3,x) the nodes
			// 3, comma, x give topCount 3 and parameter x, while fewer than three nodes is a
			// syntax error.
			LogicExp logicExp = (LogicExp)param;
			INode[] nodes = logicExp.getNodes();
			int len = nodes.length;
			int commaPos = len - 2;//倒数第二个应该是逗号
			if (len < 3 || !nodes[commaPos].isComma()) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + "top");
			}
			
			// Nodes before the comma are joined without separators to form the count expression.
			topCount = nodes[0].toString();
			for (int i = 1; i < commaPos; ++i) {
				topCount += nodes[i].toString();
			}
			this.param = nodes[len - 1];
		} else {
			this.param = param;
		}
	}
	
	public INode getParam() {
		return param;
	}
	
	public void setParam(INode param) {
		this.param = param;
	}

	public String getFnName() {
		return fnName.toLowerCase();
	}

	public TableNode getTableNode() {
		return tableNode;
	}
	
	public void setTableNode(TableNode tableNode) {
		this.tableNode = tableNode;
	}

	public Column getColumn() {
		return column;
	}
	
	public void setColumn(Column column) {
		this.column = column;
	}

	/**
	 * Unlike a plain function node, a gather node is always collected, metric or not.
	 */
	public void listGatherNode(List<FunctionNode> gatherNodes) {
		gatherNodes.add(this);
	}

	public boolean isEquals(INode other) {
		if (!(other instanceof GatherNode)) {
			return false;
		}
		
		GatherNode gn = (GatherNode)other;
		if (tableNode == gn.tableNode && fnName.equalsIgnoreCase(gn.fnName)) {
			if (param == null) {
				if (gn.param == null) {
					return true;
				} else {
					return false;
				}
			} else if (gn.param == null) {
				return false;
			} else {
				return param.isEquals(gn.param);
			}
		} else {
			return false;
		}
	}
	
	public void toDQL(StringBuffer sb) {
		String name = tableNode.getAliasName();
		if (name == null) {
			name = tableNode.getTableName();
		}
		sb.append(name);
		sb.append('.');
		sb.append(fnName);
		sb.append('(');
		if (param != null) {
			param.toDQL(sb);
		}
		sb.append(')');
	}

	public Metric checkMetric(Lexicon lexicon, String tableName) {
		metric = param.checkMetric(lexicon, tableNode.getTableName());
		return metric;
	}

	public boolean isMetric() {
		if (metric != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isMQLFunction() {
		if (isMetric() || isTop()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTop() {
		if (topCount != null) {
			return true;
		} else {
			return false;
		}
	}

	public String getTopCount() {
		return topCount;
	}

	public FieldNode getTopField() {
		return (FieldNode)param;
	}


	public boolean isTableGather(TableNode tableNode) {
		if (this.tableNode == tableNode) {
			return true;
		} else {
			return false;
		}
	}

	public FunctionNode getMetricFunction() {
		return (FunctionNode)param;
	}

	public void getParamDQL(StringBuffer sb) {
		// count(DISTINCT a) emits only a, skipping the keyword, and marks the node so toSPL
		// produces icount.
		if (fnName.equalsIgnoreCase("count") && param instanceof LogicExp) {//特殊处理 count(distinct x)->icount(x)
			LogicExp logicExp = (LogicExp)param;
			INode[] nodes = logicExp.getNodes();
			if (nodes[0].isKeyWord("DISTINCT")) {
				for (int i = 1; i < nodes.length; ++i) {
					nodes[i].toDQL(sb);
				}
				this.isICount = true;
				return;
			}
		}
		
		param.toDQL(sb);
	}
	
	public String toSPL(int byCount) {
		if (isICount) {
			return "~.icount(" + paramFieldName + ')';
		} else if (topCount != null) {
			return "~.top(" + topCount + ';' + paramFieldName + ')';
		} else if (paramFieldName != null) {
			return "~." + fnName + '(' + paramFieldName + ')';
		} else {		
			Field[] dims = metric.getInherentDims();//指标维
			
			if (dims == null) {//简单分组
				return param.toSPL(byCount);
			} else {//分层计算
				// With byCount 2, two inherent dims and fnName sum this gives
				// ~.group@o(#3,#4).(inner).sum(), where the inner SPL sees byCount 4.
				String spl = "~.group@o(";//分层计算转换成2步
				for (int i = 0; i < dims.length; ++i) {
					if (i > 0) {
						spl += ',';
					}
					
					++byCount;
					spl += "#" + byCount;
				}
				spl += ").(";
				
				spl += param.toSPL(byCount);
				spl += ").";
				spl += fnName;
				spl += "()";
				return spl;
			}
		}
	}
	
	public void toHavingSPL(StringBuffer out) {
		// The select column must be bound before this is called, since its position is what gets
		// written.
		out.append("#" + column.getSeq());
		out.append(' ');
	}
	
}
