/*
 * Holds one select-list entry, an expression node with an optional alias, and writes it to DQL as
 * the expression followed by AS and an alias. Metric, top and function tests pass through to the
 * expression, and seq must be set before toDQL because it numbers generated aliases.
 */
package com.quatafen.nlq.mql;

import java.util.List;

/**
 * select列
 *
 */
class Column {
	private INode exp;//select表达式 
	private String aliasName;//select表达式别名
	/**
	 * Position of the column; it numbers generated aliases and gather nodes read it when they emit
	 * #seq in having SPL.
	 */
	private int seq;
	
	public Column(INode exp, String aliasName) {
		this.exp = exp;
		this.aliasName = aliasName;
	}
	
	public String getAliasName() {
		return aliasName;
	}

	public INode getExp() {
		return exp;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}
	
	/**
	 * The explicit alias wins, then the expression's own alias, else F_ plus col unquoted; e.g.
	 * alias sales gives "sales", while no alias at seq 3 gives F_3.
	 */
	private String getAliasName(int col) {
		String aliasName = this.aliasName;
		if (aliasName == null) {
			aliasName = exp.getAliasName();
			if (aliasName == null) { // 无别名，生成新别名
				return "F_" + col;
			} else {
				if (aliasName.charAt(0) == '"') {
					return aliasName;
				} else {
					return "\"" + aliasName + '"';
				}
			}
		} else {
			if (aliasName.charAt(0) == '"') {
				return aliasName;
			} else {
				return "\"" + aliasName + '"';
			}
		}
	}
	
	public void toDQL(StringBuffer sb) {
		exp.toDQL(sb);
		sb.append(" AS ");
		sb.append(getAliasName(seq));
	}
	
	public boolean isMetric() {
		return exp.isMetric();
	}

	public boolean isTop() {
		return exp.isTop();
	}

	public boolean isMQLFunction() {
		return exp.isMQLFunction();
	}

	public boolean isGather() {
		if (exp instanceof GatherNode || exp.isMetric()) {
			return true;
		} else {
			return false;
		}
	}

	public void getGatherColumn(TableNode tableNode, List<Column> columnList) {
		if (exp.isTableGather(tableNode)) {
			columnList.add(this);
		}
	}

	public boolean isEqualField(String fieldName) {
		if (aliasName != null && aliasName.equalsIgnoreCase(fieldName)) {
			return true;
		} else {
			return false;
		}
	}

}
