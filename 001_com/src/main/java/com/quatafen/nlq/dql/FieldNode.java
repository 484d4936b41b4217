/*
 * Represents a field reference as a chain of FieldNode links ending at a table-like node, as in
 * T.a.b, where each link's left is the previous one. getField walks the chain to resolve metadata
 * through reference tables, annex tables and dimension levels, throwing RQException with a
 * localized message when a step fails. prepare must run before toExpression, which only delegates
 * to the stored FieldConvertor.
 */
package com.quatafen.nlq.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.ParseMessage;

import java.util.List;

public class FieldNode extends INode {
	private INode left; // FieldNode or a table node
	private String fieldName; // the field name
	private String tableName; // the lookup table name or null
	private String levelName; // the level name or null
	private FieldConvertor fieldConvertor; // set by prepare()

	// ==================Constructor============================
	public FieldNode(INode left, String fieldName) {
		this.left = left;
		this.fieldName = fieldName;
	}

	public FieldNode(INode left, String fieldName, String tableName, String levelName) {
		this.left = left;
		this.fieldName = fieldName;
		this.tableName = tableName;
		this.levelName = levelName;
	}

	/**
	 * Copies the names and shares the same left node; fieldConvertor is not copied, so a copy
	 * needs prepare before toExpression.
	 */
	public FieldNode(FieldNode fieldNode) {
		this.left = fieldNode.left;
		this.fieldName = fieldNode.fieldName;
		this.tableName = fieldNode.tableName;
		this.levelName = fieldNode.levelName;
	}

	/**
	 * Only FieldNode links are cloned recursively; the table node at the chain's end stays shared
	 * with the original.
	 */
	public FieldNode deepClone() {
		FieldNode fieldNode = new FieldNode(this);
		if (left instanceof FieldNode) {
			fieldNode.left = ((FieldNode) left).deepClone();
		}
		return fieldNode;
	}

	// ==================Method============================
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public boolean isEquals(INode o) {
		if (o instanceof FieldNode) {
			FieldNode fd = (FieldNode) o;
			// All three names must match, two nulls counting as equal, and the left chains must be
			// equal in turn.
			return isSame(fd.fieldName, fieldName) && isSame(fd.levelName, levelName) && isSame(fd.tableName, tableName) && fd.left.isEquals(left);
		}

		return false;
	}

	/**
	 * Table and level names are ignored here: only the left chain and the field name are compared,
	 * and null gives false.
	 */
	public boolean isEqualsField(FieldNode other) {
		if (other != null) {
			if (left.isEquals(other.left)) {
				return isSame(other.fieldName, fieldName);
			}
		}
		return false;
	}

	public boolean isEqualsLevel(FieldNode other) {
		return isSame(other.levelName, levelName);
	}

	public void listFieldNode(List<FieldNode> out) {
		// contains relies on equals, which neither this class nor INode overrides, so only this
		// same instance counts as already listed.
		if (!out.contains(this)) {
			out.add(this);
		}
	}

	public INode getStartNode() {
		if (left instanceof FieldNode) {
			return ((FieldNode) left).getStartNode();
		} else {
			return left;
		}
	}

	/**
	 * For T.a.b, b.prepare calls a.prepareConvertor(b), which takes T's TableConvertor and calls
	 * getFieldConvertor(a, b); b then gets its own convertor from a's through
	 * getFieldConvertor(b). Each link stores its convertor on the way. If left is neither kind,
	 * the stored value is returned unchanged, null if never set.
	 */
	public FieldConvertor prepare() {
		if (left instanceof FieldNode) {
			FieldNode leftFieldNode = ((FieldNode) left);
			FieldConvertor leftConvertor = leftFieldNode.prepareConvertor(this);

			fieldConvertor = leftConvertor.getFieldConvertor(this);
		} else if (left instanceof ITableNode) {
			TableConvertor tbleConvertor = ((ITableNode) left).getTableConvertor();

			fieldConvertor = tbleConvertor.getFieldConvertor(this);
		}
		return fieldConvertor;
	}

	/**
	 * Passes the next link to the right, so this link's convertor is built from both this link and
	 * the one that follows it.
	 */
	private FieldConvertor prepareConvertor(FieldNode rightFieldNode) {
		if (left instanceof FieldNode) {
			FieldNode leftFieldNode = ((FieldNode) left);
			FieldConvertor leftConvertor = leftFieldNode.prepareConvertor(this);

			fieldConvertor = leftConvertor.getFieldConvertor(this, rightFieldNode);
		} else if (left instanceof ITableNode) {
			TableConvertor tbleConvertor = ((ITableNode) left).getTableConvertor();

			fieldConvertor = tbleConvertor.getFieldConvertor(this, rightFieldNode);
		}
		
		return fieldConvertor;
	}

	public FieldConvertor getFieldConvertor() {
		return fieldConvertor;
	}

	public IField getField() {
		// A table or dimension node gives its table, a field link gives the table its field
		// references, and any other left node is treated as a SubTableNode.
		Table table;
		if (left instanceof TableNode) {
			table = ((TableNode) left).getTable();
		} else if (left instanceof DimNode) {
			table = ((DimNode) left).getTable();
		} else if (left instanceof FieldNode) {
			IField field = ((FieldNode) left).getField();
			table = field.getRefTable();
			if (table == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(field.getName() + mm.getMessage("field.illegalFK"));
			}
		} else {
			table = ((SubTableNode) left).getSubTable();
		}

		IField field;
		if (tableName == null) {
			field = table.getField(fieldName);
			if (field == null) {
				field = table.getAnnexTableField(fieldName);
			}
		} else {
			// A table name equal to the resolved table keeps it; otherwise the name must match one
			// of its annex tables.
			if (!table.isEquals(tableName)) {
				table = table.getAnnexTableByName(tableName);
				if (table == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownTable"));
				}
			}

			field = table.getField(fieldName);
		}
		
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldName + mm.getMessage("field.notExist"));
		}

		// With a level name, the result is the destination dimension of that level function, not
		// the field itself.
		if (levelName == null) {
			return field;
		}

		Field dim = field.getDim();
		if (dim == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
		}

		LevelFunction level = dim.getLevelFunctionByName(levelName);
		if (level == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
		}

		return level.getDestDim();
	}

	// 返回字段所属的维
	public Field getDim() {
		return getField().getDim();
	}

	public String getAliasName() {
		return fieldName;
	}

	public void toExpression(StringBuffer expBuf) {
		fieldConvertor.toExpression(expBuf);
	}

	public boolean isFieldNode() {
		return true;
	}

	/**
	 * Appends from the table end, e.g. T, a, b for T.a.b; a null left adds nothing before this
	 * node.
	 */
	public void toArrayList(List<INode> r) {
		if (left instanceof FieldNode) {
			((FieldNode) left).toArrayList(r);
		} else if (left != null) {
			r.add(left);
		}

		r.add(this);
	}
	
	public INode getLeft() {
		return left;
	}
	
	public void setLeft(INode left) {
		this.left = left;
	}

	/**
	 * A bare field cannot appear in a final expression, so it is always reported as an illegal
	 * selected field.
	 */
	public void toFinalExpression(StringBuffer expBuf) {
		MessageManager mm = ParseMessage.get();
		throw new RQException(fieldName + mm.getMessage("syntax.illSelectedField"));
	}

	/**
	 * Intermediate links delegate until the link whose left is a table node, which then swaps in
	 * the new node.
	 */
	public void replaceTableNode(INode leftNode) {
		if (left instanceof ITableNode) {
			left = leftNode;
		} else {
			left.replaceTableNode(leftNode);
		}
	}
}
