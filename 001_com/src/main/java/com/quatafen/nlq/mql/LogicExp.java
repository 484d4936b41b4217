/*
 * Holds an ordered run of child nodes, such as the parts of an argument list or condition, and
 * passes each operation to them in order. Rendering concatenates the children's output, gather
 * collection recurses into each, and equality needs the same length with every pair equal.
 */
package com.quatafen.nlq.mql;

import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.Metric;

import java.util.List;

class LogicExp extends INode {
	private INode[] nodes;
	
	public LogicExp(INode[] nodes) {
		this.nodes = nodes;
	}
	
	public INode[] getNodes() {
		return nodes;
	}
	
	public Metric checkMetric(Lexicon lexicon, String tableName) {
		// With at least three nodes and a comma second, as in m,x, the metric comes from the first
		// node; any other shape has none.
		if (nodes.length > 2 && nodes[1].isComma()) {
			return nodes[0].checkMetric(lexicon, tableName);
		} else {
			return null;
		}
	}

	public void listGatherNode(List<FunctionNode> gatherNodes) {
		for (INode fn : nodes) {
			fn.listGatherNode(gatherNodes);
		}
	}

	public boolean isEquals(INode other) {
		if (!(other instanceof LogicExp)) {
			return false;
		}
		
		LogicExp le = (LogicExp)other;
		int count = nodes.length;
		if (count != le.nodes.length) {
			return false;
		}
		
		for (int i = 0; i < count; ++i) {
			if (!nodes[i].isEquals(le.nodes[i])) {
				return false;
			}
		}
		
		return true;
	}
	
	public void toDQL(StringBuffer sb) {
		for (INode fn : nodes) {
			fn.toDQL(sb);
		}
	}
	
	public void toHavingSPL(StringBuffer out) {
		for (INode node : nodes) {
			node.toHavingSPL(out);
		}		
	}
	
}
