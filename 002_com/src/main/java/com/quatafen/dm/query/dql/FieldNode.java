/*
 * Models one field reference in a dotted path whose left side is either another FieldNode or a
 * table-like node, with optional table and level qualifiers. getField walks the path through
 * metadata to find the field, following each foreign key's referenced table and, when a level is
 * given, the level's destination field. prepare walks the same path from the start node outward
 * and creates a FieldConvertor for each link; toExpression needs that convertor to be in place.
 * toFinalExpression always throws, so the node must be replaced before final text is generated.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.List;

/**
 * 字段节点，由三个关键信息构成：外层依赖节点、字段名称、level子句
 *
 */
public class FieldNode extends INode {
	private INode left;// 左依赖节点
	private String fieldName;// 字段名称
	private String tableName;// 子查询的表名，包含别名
	private String levelName;// 时间等衍生字段
	// 字段信息，在prepare过程中生成
	private FieldConvertor fieldConvertor;
	
	public FieldNode(INode left, String fieldName) {
		this.left = left;
		this.fieldName = fieldName;
	}
	
	public FieldNode(INode left, String fieldName, 
			String tableName, String levelName) {
		this.left = left;
		this.fieldName = fieldName;
		this.tableName = tableName;
		this.levelName = levelName;
	}
	/**
	 * 复制构造函数
	 * @param fieldNode
	 */
	public FieldNode(FieldNode fieldNode) {
		// The prepared fieldConvertor is not copied and left is shared, so a copy must be prepared
		// again before toExpression.
		left = fieldNode.left;
		fieldName = fieldNode.fieldName;
		tableName = fieldNode.tableName;
		levelName = fieldNode.levelName;
	}
	
	/**
	 * 深度克隆
	 * @return
	 */
	public FieldNode deepClone() {
		FieldNode fieldNode = new FieldNode(this);
		// Only FieldNode links are cloned; the table-like start node is still shared with the
		// original.
		if (left instanceof FieldNode) {
			fieldNode.left = ((FieldNode)left).deepClone();
		}
		return fieldNode;
	}

	public String getFieldName() {
		return fieldName;
	}

	/**
	 * 改变字段原始名称
	 * @param fieldName
	 */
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

	/**
	 * 判断两个节点是否相等，供递归算法使用
	 * @param node 另一个节点
	 * @see INode
	 * @return
	 */
	public boolean isEquals(INode node) {
		if (node instanceof FieldNode) {
			FieldNode fieldNode = (FieldNode)node;
			// Compares name, level and table name, then recurses into left; left is dereferenced,
			// so it must be non-null.
			return isSameString(fieldNode.fieldName, fieldName) &&
			isSameString(fieldNode.levelName, levelName) &&
			isSameString(fieldNode.tableName, tableName) &&
			fieldNode.left.isEquals(left);
		} else {
			return false;
		}
	}

	/**
	 * 相同字段节点的等式情形
	 * @param other 另一个节点，不含level部分，即在列调用过程中使用
	 * @return
	 */
	public boolean isEqualsField(FieldNode other) {
		if (other == null) {
			return false;
		}
		// Ignores level and table name, comparing only the left chain and the field name.
		if (!left.isEquals(other.left)) {
			return false;
		}
		return isSameString(other.fieldName, fieldName);
	}

	/**
	 * 在isEqualsField的条件基础上，增加是否有相同level的判断，主要用于select和
	 * having子句的级联调用中使用
	 * @param other 另一个节点，只含level部分
	 * @return
	 */
	public boolean isEqualsLevel(FieldNode other) {
		return isSameString(other.levelName, levelName);
	}

	/**
	 * 放到节点数组中
	 * @param out 字段节点数组，得到的节点放在数组中
	 */
	public void listFieldNode(List<FieldNode> out) {
		// Duplicates are filtered with List.contains, which uses equals rather than isEquals.
		if (!out.contains(this)) {
			out.add(this);
		}
	}
	
	/**
	 * 获取当前字段对象的起始节点，一般为表或维字段节点，有些场景下使用子表的情况
	 * @return INode
	 */
	public INode getStartNode() {
		if (left instanceof FieldNode) {
			return ((FieldNode)left).getStartNode();
		} else {
			return left;
		}
	}

	/**
	 * 准备过程
	 * @return FieldConvertor
	 */
	public FieldConvertor prepare() {
		// Example for path T.a.b.c: c.prepare() calls b.prepare(c), which calls a.prepare(b). a
		// gets its convertor from T's table convertor, with b as the right node. Then b's
		// convertor comes from a's, and c's from b's, and each link keeps its own. If left is of
		// neither kind, the current convertor, possibly null, is returned.
		if (left instanceof FieldNode) {
			FieldNode leftFieldNode = (FieldNode)left;
			FieldConvertor leftConvertor = leftFieldNode.prepare(this);
			fieldConvertor = leftConvertor.getFieldConvertor(this);
		} else if (left instanceof ITableNode) {
			TableConvertor tableConvertor = ((ITableNode)left).getTableConvertor();
			fieldConvertor = tableConvertor.getFieldConvertor(this);
		}
		return fieldConvertor;
	}
	
	/**
	 * 准备过程
	 * @param rightFieldNode 右子节点，这里不会是树型结构
	 * @return FieldConvertor
	 */
	private FieldConvertor prepare(FieldNode rightFieldNode) {
		if (left instanceof FieldNode) {
			FieldNode leftFieldNode = (FieldNode)left;
			FieldConvertor leftConvertor = leftFieldNode.prepare(this);
			fieldConvertor = leftConvertor.getFieldConvertor(this, rightFieldNode);
		} else if (left instanceof ITableNode) {
			TableConvertor tableConvertor = ((ITableNode)left).getTableConvertor();
			fieldConvertor = tableConvertor.getFieldConvertor(this, rightFieldNode);
		}
		return fieldConvertor;
	}
	
	public FieldConvertor getFieldConvertor() {
		return fieldConvertor;
	}
	
	public IField getField() {
		Table table;
		// Any left node that is not a table, dimension or field node is treated as a SubTableNode.
		if (left instanceof TableNode) {
			table = ((TableNode)left).getTable();
		} else if (left instanceof DimNode) {
			table = ((DimNode)left).getTable();
		} else if (left instanceof FieldNode) {
			IField field = ((FieldNode)left).getField();
			table = field.getRefTable();
			if (table == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(field.getName() + mm.getMessage("field.illegalFK"));
			}
		} else {
			table = ((SubTableNode)left).getSubTable();
		}
		IField field;
		// Without a table qualifier, a missing field is looked up among annex table fields; with
		// one, a non-matching qualifier switches to the annex table of that name.
		if (tableName == null) {
			field = table.getField(fieldName);
			if (field == null) {
				field = table.getAnnexTableField(fieldName);
			}
		} else {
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
		if (levelName == null) {
			return field;
		}
		// A level needs the field to have a dimension that defines a level function of that name;
		// the function's destination dimension is returned instead of the field.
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
	
	public Field getDim() {
		return getField().getDim();
	}
	
	public String getAliasName() {
		return fieldName;
	}
	
	public void toExpression(StringBuffer out) {
		fieldConvertor.toExpression(out);
	}
	
	/**
	 * 判断是否为字段节点
	 * @return true 字段节点，false 不是字段节点
	 */
	public boolean isFieldNode() {
		return true;
	}
	
	/**
	 * 树表达为线性列表，形如ABC.DF.GH
	 * @param out 放置到列表中
	 */
	public void toArrayList(List<INode> out) {
		// Example: path T.a.b yields [T, a, b].
		if (left instanceof FieldNode) {
			((FieldNode)left).toArrayList(out);
		} else if (left != null) {
			out.add(left);
		}
		out.add(this);
	}

	public INode getLeft() {
		return left;
	}

	public void setLeft(INode left) {
		this.left = left;
	}
	
	/**
	 * 字段不可能成为最终表达式，在生成最终表达式时必须完成转换
	 * @param out
	 */
	public void toFinalExpression(StringBuffer out) {
		MessageManager mm = ParseMessage.get();
		throw new RQException(fieldName + mm.getMessage("syntax.illSelectedField"));
	}
	
	/**
	 * 表达式用于OLAP关联，需要改变主表的字段链，即维表字段与事实表字段关联
	 * 所以，主表字段链的结束节点要替换掉
	 * @param leftNode 事实表节点
	 */
	public void replaceTableNode(INode leftNode) {
		// Only the table-like node at the root of the chain is replaced; intermediate field links
		// keep their identity.
		if (left instanceof ITableNode) {
			left = leftNode;
		} else {
			left.replaceTableNode(leftNode);
		}
	}
}
