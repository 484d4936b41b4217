/*
 * Models a function call in the query that may resolve to a lexicon metric. checkMetric looks the
 * metric up by table and function name and stores it; from then on the node reports itself as
 * metric and MQL function and is collected by listGatherNode. It renders as fnName(param) in DQL,
 * through the metric's function text in toSPL, and in having output as #seq of its bound column or
 * as the raw call.
 */
package com.quatafen.nlq.mql;

import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.Metric;

import java.util.List;

class FunctionNode extends INode {
	protected TableNode tableNode;//指标所属表
	protected String fnName;//函数名
	protected INode param;//参数
	protected Metric metric;//指标
	/**
	 * When set, toSPL returns this name directly instead of the metric's expression.
	 */
	protected String paramFieldName = null;//参数字段
	protected Column column;

	public FunctionNode(String fnName) {
		this.fnName = fnName;
	}
	
	public FunctionNode(String fnName, INode param) {
		this.fnName = fnName;
		this.param = param;
	}
	
	public INode getParam() {
		return param;
	}
	
	public void setParam(INode param) {
		this.param = param;
	}

	public void toDQL(StringBuffer sb) {
		sb.append(fnName);
		sb.append('(');
		if (param != null) {
			param.toDQL(sb);
		}
		sb.append(')');
	}
	
	public Metric checkMetric(Lexicon lexicon, String tableName) {
		// Overwrites any earlier metric, leaving null when the lexicon has none.
		metric = lexicon.getMetric(tableName, fnName);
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
		if (metric != null) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isTableGather(TableNode tableNode) {
		if (this.tableNode == tableNode) {
			return true;
		} else {
			return false;
		}
	}

	public Metric getMetric() {
		return metric;
	}
	
	public void setMetric(TableNode tableNode, Metric metric) {
		this.tableNode = tableNode;
		this.metric = metric;
	}
	
	public void setParamFieldName(String paramFieldName) {
		this.paramFieldName = paramFieldName;
	}

	public String getParamFieldName() {
		return paramFieldName;
	}

	public Column getColumn() {
		return column;
	}

	public void setColumn(Column column) {
		this.column = column;
	}

	public void listGatherNode(List<FunctionNode> gatherNodes) {
		if (metric != null) {
			gatherNodes.add(this);
		}
	}

	public boolean isEquals(INode other) {
		if (!(other instanceof FunctionNode)) {
			return false;
		}
		
		FunctionNode fn = (FunctionNode)other;
		// Table nodes compare by identity, names case-insensitively and parameters recursively; a
		// null parameter matches only a null one.
		if (tableNode == fn.tableNode && fnName.equalsIgnoreCase(fn.fnName)) {
			if (param == null) {
				if (fn.param == null) {
					return true;
				} else {
					return false;
				}
			} else if (fn.param == null) {
				return false;
			} else {
				return param.isEquals(fn.param);
			}
		} else {
			return false;
		}
	}

	//metric#1或weightavg(qty_audited,price,1)
	public String toSPL(int byCount) {
		if (paramFieldName != null) {
			return paramFieldName;
		}
		
		String spl = metric.getFunction();
		char[] chars = spl.toCharArray();
		int count = chars.length;
		// Each '?' becomes '~' and a '1' directly after it becomes a space, so sum(?1) turns into
		// sum(~ ); byCount plays no part here.
		for (int i = 0; i < count; ++i) {
			if (chars[i] == '?') {//转换原始字段
				chars[i] = '~';
				if (++i < count && chars[i] == '1') {
					chars[i] = ' ';
				}
			}
		}
		
		int resultIndex = metric.getResultIndex();
		// A positive result index selects one return value: with index 2 the text becomes (sum(~
		// ))(2).
		if (resultIndex > 0) {//指标返回值可能不是最后一个
			return "(" + String.valueOf(chars) + ")" + "(" + resultIndex + ")";
		} else {
			return new String(chars);
		}
	}
	
	public void toHavingSPL(StringBuffer out) {
		// With a bound select column the having clause refers to it by position; otherwise the
		// call is written out with its parameter in having form.
		if (column != null) {
			out.append("#" + column.getSeq());
			out.append(' ');
		} else {
			out.append(fnName);
			out.append('(');
			if (param != null) {
				param.toHavingSPL(out);
			}
			out.append(')');
		}
	}
	
}
