/*
 * Represents a field reference chained onto a left node, which is either the starting node or
 * another field node, so a path is walked from the right. toFieldDQL recurses left: the start
 * supplies a prefix (a table alias, or null), each FieldView builds its expression on that prefix,
 * and a level name is appended after '#'. Equality needs the same FieldView object, equal left
 * chains and level names that match case-insensitively.
 */
package com.quatafen.nlq.mql;

import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.TableView;

class FieldNode extends INode {
	private INode leftNode;//上级节点
	private FieldView fieldView;//字段
	private String levelName;//维字段层
	private boolean hasWhitespace = false;//字段后是否跟空格
	
	public FieldNode(INode leftNode, FieldView fieldView) {
		this.leftNode = leftNode;
		this.fieldView = fieldView;
	}
	
	public FieldView getFieldView() {
		return fieldView;
	}
	
	public TableView getDimFieldRefTable() {
		return fieldView.getDimFieldRefTable();
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}
	
	public boolean isHasWhitespace() {
		return hasWhitespace;
	}

	public void setHasWhitespace(boolean hasWhitespace) {
		this.hasWhitespace = hasWhitespace;
	}

	//起始的非字段节点
	public INode getStartNode() {
		// Recurses through nested field nodes until the first non-field node, normally the table
		// node.
		if (leftNode instanceof FieldNode) {
			return ((FieldNode)leftNode).getStartNode();
		} else {
			return leftNode; 
		}
	}

	public INode getLeft() {
		return leftNode;
	}

	public void setLeft(INode leftNode) {
		this.leftNode = leftNode;
	}
	
	public String getAliasName() {
		return fieldView.getAliasName();
	}
	
	//比较是否相等
	public boolean isEquals(INode other) {
		if (!(other instanceof FieldNode)) {
			return false;
		}
		
		FieldNode fnn = (FieldNode)other;
		if (fieldView == fnn.fieldView && leftNode.isEquals(fnn.leftNode)) {
			if (levelName == null) {
				if (fnn.levelName == null) {
					return true;
				} else {
					return false;
				}
			} else {
				if (fnn.levelName == null) {
					return false;
				} else {
					return levelName.equalsIgnoreCase(fnn.levelName);
				}
			}
		} else {
			return false;
		}
	}
	
	
	public String toFieldDQL() {
		String dql = leftNode.toFieldDQL();
		// A null prefix, such as a table node without alias, falls back to the field's own
		// expression; a level name month then turns an expression x into x#month.
		if (dql == null) {
			dql = fieldView.getExpString();
		} else {
			dql = fieldView.toDQL(dql);
		}
		
		if (levelName == null) {
			return dql;
		} else {
			return dql + '#' + levelName;
		}
	}
	
	public void toDQL(StringBuffer sb) {
		sb.append(toFieldDQL());
		if (hasWhitespace) {
			sb.append(' ');
		}
	}
	
	public void toHavingSPL(StringBuffer sb) {
		throw new RuntimeException();
	}
	
}
