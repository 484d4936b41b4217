/*
 * Holds a fixed piece of expression text and writes it unchanged in both output forms.
 */
package com.quatafen.dm.query.dql;

public class CommonNode extends INode {
	private String text;

	public CommonNode(String exp) {
		text = exp;
	}

	public boolean isEquals(INode obj) {
		if (obj instanceof CommonNode) {
			CommonNode node = (CommonNode) obj;
			return node.text.equals(text);
		} else {
			return false;
		}
	}

	/**
	 * Lets a caller test the text directly against a name without building another node.
	 */
	public boolean isEquals(String fieldName) {
		return text.equals(fieldName);
	}

	public void toExpression(StringBuffer sb) {
		sb.append(text);
	}
	
	public void toFinalExpression(StringBuffer sb) {
		sb.append(text);
	}
}
