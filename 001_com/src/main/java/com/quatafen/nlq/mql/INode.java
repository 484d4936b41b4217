/*
 * Abstract base of the query expression tree. The defaults describe a plain term: no alias, not a
 * comma, keyword, metric, top or gather, equal to nothing, and contributing no gather nodes;
 * subclasses override what applies. toFieldDQL and toSPL throw unless overridden, and toString
 * renders through toDQL.
 */
package com.quatafen.nlq.mql;

import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.Metric;

import java.util.List;

abstract class INode {
	public abstract void toDQL(StringBuffer sb);

	public String toFieldDQL() {
		throw new RuntimeException();
	}
	
	public String getAliasName() {
		return null;
	}

	public boolean isComma() {
		return false;
	}

	public boolean isKeyWord(String keyWord) {
		return false;
	}

	public Metric checkMetric(Lexicon lexicon, String tableName) {
		return null;
	}

	public boolean isMetric() {
		return false;
	}

	public boolean isMQLFunction() {
		return false;
	}

	public boolean isTop() {
		return false;
	}

	public boolean isTableGather(TableNode tableNode) {
		return false;
	}

	public void listGatherNode(List<FunctionNode> gatherNodes) {
	}

	public boolean isEquals(INode other) {
		return false;
	}

	public String toSPL(int byCount) {
		throw new RuntimeException();
	}
	
	public String toString() {
		StringBuffer out = new StringBuffer();
		toDQL(out);
		return out.toString();
	}

	public abstract void toHavingSPL(StringBuffer out);

}
