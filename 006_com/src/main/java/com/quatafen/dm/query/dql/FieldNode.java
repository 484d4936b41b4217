/*
 * Represents one member step of a dotted field reference such as t.a.b. left points to a table
 * node or to the previous FieldNode, so each node is the tail of a chain. getField resolves
 * metadata by walking left through referenced tables. prepare builds the convertors starting from
 * the leftmost step through prepareWith recursion and stores each one in fieldConvertor.
 * toExpression depends on that stored convertor, so prepare must be called first.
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
 * SQl字段结点，用于表示select 字段1，字段2，字段3，*，字段5[别名]
 * ggg.f1.f2.f3.f4 其中的成员表达式
 *
 */
public class FieldNode extends INode {
	private INode left; // 左端结点，可以是表结点或左端字段结点
	private String fieldName; // 字段名
	private String tableName; // 字段所属表名
	private String levelName; // 体现层次函数的名字
	private FieldConvertor fieldConvertor; // 字段转换对象

	/**
	 * 构造函数，不带所属表名和层次函数名
	 * @param left 左端成员表达式
	 * @param fieldName 字段名
	 */
	public FieldNode(INode left, String fieldName) {
		this.left = left;
		this.fieldName = fieldName;
	}

	/**
	 * 构造函数
	 * @param left 左端成员表达式
	 * @param fieldName 字段名
	 * @param tableName 表名
	 * @param levelName 层次函数名
	 */
	public FieldNode(INode left, String fieldName, String tableName, String levelName) {
		this.left = left;
		this.fieldName = fieldName;
		this.tableName = tableName;
		this.levelName = levelName;
	}

	/**
	 * Copies names and shares left. fieldConvertor is not copied.
	 */
	public FieldNode(FieldNode fieldNode) {
		left = fieldNode.left; 
		fieldName = fieldNode.fieldName;
		tableName = fieldNode.tableName;
		levelName = fieldNode.levelName;
	}
	
	/**
	 * Only the FieldNode part of the chain is cloned. The table node at the start is shared.
	 */
	public FieldNode deepClone() {
		FieldNode fieldNode = new FieldNode(this);
		if (left instanceof FieldNode) {
			fieldNode.left = ((FieldNode)left).deepClone();
		}
		
		return fieldNode;
	}

	/**
	 * 获取字段名
	 * @return 字段名
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * 设置字段名
	 * @param fieldName 字段名
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * 获取字段所属表名
	 * @return 所属表名，可以为null
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 设置字段所属表名
	 * @param tableName 表名，可以为null
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * 获取字段层次属性名
	 * @return 层次属性名，可以为null
	 */
	public String getLevelName() {
		return levelName;
	}

	/**
	 * 设置字段层次属性名
	 * @param levelName 层次属性名，可以为null
	 */
	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	/***
	 * 字段结点表达式比较
	 * @param node 用于和其他字段结点比较
	 * @return  boolean，true：相同，false：不同
	 */
	public boolean isEquals(INode node) {
		if (node instanceof FieldNode ) {
			FieldNode fieldNode = (FieldNode)node;
			// All three names are compared, then left is compared recursively. left is
			// dereferenced, so it must be non-null.
			return isSameString(fieldNode.fieldName, fieldName) &&
				isSameString(fieldNode.levelName, levelName) &&
				isSameString(fieldNode.tableName, tableName) &&
				fieldNode.left.isEquals(left);
		} else {
			return false;
		}
	}

	/***
	 * 字段结点表达式值比较，不考虑字段的所属表名和层次属性，可以用于判断同名字段
	 * @param other 用于和其他字段结点比较
	 * @return  boolean，true：相同，false：不同
	 */
	public boolean isEqualsField(FieldNode other) {
		// Table and level names are ignored here.
		if (other != null && left.isEquals(other.left)) { // 字段的左端INode相同
			return isSameString(other.fieldName, fieldName); // 字段名相同
		} else{
			return false;
		}
	}

	/***
	 * 判断是否是指定表的指定字段，不考虑层次属性
	 * @param table 表结点
	 * @param field 字段
	 * @return  boolean，true：相同，false：不同
	 */
	public boolean isEqualsField(TableNode table, Field field) {
		// left must be this exact table node, compared by identity, and no level function may be
		// present. A table name, if given, must name that table.
		if (left == table && levelName == null) {
			if (tableName != null && !table.getTable().isEquals(tableName)) {
				return false;
			}
			
			return field.isEquals(fieldName);
		} else {
			return false;
		}
	}

	/**
	 * 判断两个字段是否有相同的层次属性
	 * @param other 另个一个字段
	 * @return  boolean，true：相同，false：不同
	 */
	public boolean isEqualsLevel(FieldNode other) {
		return isSameString(other.levelName, levelName);
	}

	/**
	 * 将字段结点归并到数组中
	 * @param out 保存字段结点的数组
	 */
	public void listFieldNode(List<FieldNode> out) {
		// The List's contains uses equals, and INode shows no override of it, so only the
		// identical node is skipped as a duplicate.
		if (!out.contains(this)) {
			out.add(this);
		}
	}

	/**
	 * 取字段结点表达式左端起点
	 * 1、字段是二级结点访问<表A>.字段1，返回<表A>
	 * 2、字段是三级结点访问<表A>.<子表A1>.字段2，返回<表A>
	 * @return 左端起点INode
	 */
	public INode getStartNode() {
		if (left instanceof FieldNode) {
			return ((FieldNode) left).getStartNode();
		} else {
			return left;
		}
	}

	/**
	 * 准备字段转换对象
	 * @return FieldConvertor 字段转换对象
	 */
	public FieldConvertor prepare() {
		// For a.b.c, c.prepare calls b.prepareWith(c), which calls a.prepareWith(b). a gets its
		// convertor from the table with right node b, b gets its convertor from a's with right
		// node c, and c gets its convertor from b's. If left is neither kind of node, the previous
		// fieldConvertor is returned unchanged.
		if (left instanceof FieldNode) {
			//左侧也会是field
			FieldNode leftFieldNode = (FieldNode) left;
			FieldConvertor leftConvertor = leftFieldNode.prepareWith(this);
			fieldConvertor = leftConvertor.getFieldConvertor(this);
		} else if (left instanceof ITableNode) {
			// 可以是tableNode，tempTableNode
			TableConvertor tableConvertor = ((ITableNode) left).getTableConvertor();
			fieldConvertor = tableConvertor.getFieldConvertor(this);
		}
		return fieldConvertor;
	}

	/**
	 * 结合右侧字段准备字段转换对象
	 * @param rightFieldNode 右侧字段节点
	 * @return 字段转换对象
	 */
	private FieldConvertor prepareWith(FieldNode rightFieldNode) {
		// The right node is passed so that the chosen convertor can be checked against the next
		// step.
		if (left instanceof FieldNode) {
			//递归找到最左侧的那一个
			FieldNode leftFieldNode = (FieldNode) left;
			FieldConvertor leftConvertor = leftFieldNode.prepareWith(this);
			fieldConvertor = leftConvertor.getFieldConvertor(this, rightFieldNode);
		} else if (left instanceof ITableNode) {
			//tableNode 或tempTableNode
			TableConvertor tableConvertor = ((ITableNode) left).getTableConvertor();
			fieldConvertor = tableConvertor.getFieldConvertor(this, rightFieldNode);
		}
		return fieldConvertor;
	}

	/**
	 * 获取字段转换对象
	 * @return 字段转换对象
	 */
	public FieldConvertor getFieldConvertor() {
		return fieldConvertor;
	}

	/**
	 * 根据左端结点获取对应的字段
	 * @return 字段
	 */
	public IField getField() {
		// For a FieldNode on the left, the table is the left field's referenced table, and having
		// none is an error. Any other kind of left node is cast to SubTableNode.
		Table table = null;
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

		IField field = null;
		// Without a table name, this table is searched first and its annex tables after.
		if (tableName == null) {
			// 未指定表名时先在本表查找，找不到再查附表字段
			field = table.getField(fieldName);
			
			if (field == null) {
				field = table.getAnnexTableField(fieldName);
			}
		} else {
			// A table name that differs from the current table is looked up among its annex
			// tables, and the lookup must succeed.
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

		// With a level name, the field's dimension must define that level function, and its
		// destination dimension is returned. For example, "year" with no such function raises
		// unknownLevel.
		if (levelName == null) {
			return field; // 普通字段或外键
		} else {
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
	}

	/**
	 * 获取字段对应的维字段
	 * @return 维字段
	 */
	public Field getDim() {
		return getField().getDim();
	}

	/**
	 * 获取字段别名
	 * @return String 字段名
	 */
	public String getAliasName() {
		return fieldName;
	}

	/**
	 * 将字段转换为SPL表达式
	 * @param out Spl表达式的存放StringBuffer对象
	 */
	public void toExpression(StringBuffer out) {
		// fieldConvertor is null until prepare() has run.
		fieldConvertor.toExpression(out);
	}

	/**
	 * 是否是字段结点
	 * @return boolean，true：是，false：不是
	 */
	public boolean isFieldNode() {
		return true;
	}

	/**
	 * 把左端结点和本结点依次放入列表
	 * @param out 保存结点的列表
	 */
	public void toArrayList(List<INode> out) {
		// The list comes out leftmost first. For t.a.b it is t, a, b.
		if (left instanceof FieldNode) {
			((FieldNode) left).toArrayList(out);
		} else if (left != null) {
			out.add(left);
		}
		out.add(this);
	}

	/**
	 * 获取左侧
	 * @return 成员节点表达式
	 */
	public INode getLeft() {
		return left;
	}

	/**
	 * 设置左侧
	 * @param left 成员表达式
	 */
	public void setLeft(INode left) {
		this.left = left;
	}

	/**
	 * 转换成SPL表达式
	 * @param out 保存SPL表达式
	 */
	public void toFinalExpression(StringBuffer out) {
		MessageManager mm = ParseMessage.get();
		// A field node is never rendered directly in the final expression; this always throws.
		throw new RQException(fieldName + mm.getMessage("syntax.illSelectedField"));
	}

	/**
	 * 替换前面的表节点tableNode
	 * @param leftNode 替换的左端表达式
	 */
	public void replaceTableNode(INode leftNode) {
		// Walks the chain to its leftmost node and replaces the table node there.
		if (left instanceof ITableNode) { //left为TableNode
			left = leftNode;
		} else {
			left.replaceTableNode(leftNode);
		}
	}
}
