/*
 * Turns one field reference into an expression string over a work table, following foreign key
 * links through table converters. A converter is built for a table and a field, optionally with a
 * referenced table. analyse then fills srcName, refExp and valueRefExp, which getRefExp and
 * toExpression read, so analyse must run first. The isCompatible overloads decide whether an
 * existing converter can be reused for a field node. getFieldConvertor links a converter from the
 * referenced table back to this one through leftField, and rendering walks that chain to build a
 * dotted path.
 */
package com.quatafen.nlq.dql;

import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.ForeignKey;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.ITable;
import com.quatafen.nlq.metadata.LevelFunction;

/**
 * 字段转换器
 */
class FieldConvertor {
	/**
	 * Prefix written when a field has neither a parent converter nor a join field name.
	 */
	static final String FIELD_REF = "~.";// 当前表标识符

	/**
	 * Set through getFieldConvertor on the parent; null for a field read directly from its own
	 * table.
	 */
	private FieldConvertor leftField;// 上级字段
	private TableConvertor tableConvertor;// 所属表转换器
	private IField field;// 字段
	private LevelFunction level;// 日期层次
	private TableConvertor refTable;// 引用表
	private String srcName;// 对应的表字段名
	private String refExp;// 引用表达式
	private String valueRefExp;// 表达式

	/**
	 * 构造字段转换器
	 * @param tableConvertor 表
	 * @param field 字段
	 * @param level 层次
	 */
	public FieldConvertor(TableConvertor tableConvertor, IField field, LevelFunction level) {
		this.tableConvertor = tableConvertor;
		this.field = field;
		this.level = level;
	}

	/**
	 * 构造带引用表的字段转换器
	 * @param tableConvertor 表
	 * @param field 字段
	 * @param level 层次
	 * @param refTable 引用表
	 */
	public FieldConvertor(TableConvertor tableConvertor, IField field, LevelFunction level, TableConvertor refTable) {
		this(tableConvertor, field, level);
		setRefTable(refTable);
	}

	/**
	 * 判断字段节点是否与此字段转换器兼容，即是否是对同一个字段的引用
	 * @param fieldNode 字段节点
	 * @return true/false
	 */
	public boolean isCompatible(FieldNode fieldNode) {
		// Matches only when the field names are equal, the date levels are both absent or both
		// present and equal, and, if the node names a table, that table is this field's table.
		String fieldName = fieldNode.getFieldName();
		if (!field.isEquals(fieldName)) {
			return false;
		}

		String levelName = fieldNode.getLevelName();
		if (levelName != null) {
			if (level == null || !level.isEquals(levelName)) {
				return false;
			}
		} else if (level != null) {
			return false;
		}

		String tableName = fieldNode.getTableName();
		if (tableName != null) {
			if (!field.getTable().isEquals(tableName)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断外键字段节点是否与此字段转换器的字段兼容
	 * @param foreignKey 外键字段节点
	 * @return true/false
	 */
	public boolean isCompatible(ForeignKey foreignKey) {
		// refTable is dereferenced without a check, so this overload expects a converter built
		// with a referenced table.
		if (field != foreignKey && !foreignKey.isEquals(field.getName())) {
			return false;
		}

		if (refTable.getTable() == foreignKey.getRefTable()) {
			return true;
		}

		return false;
	}

	/**
	 * 判断字段节点是否与此字段表达式转换器兼容
	 * 
	 * @param fieldNode 字段节点
	 * @param rightFieldNode 上级字段节点
	 * @return true/false
	 */
	public boolean isCompatible(FieldNode fieldNode, FieldNode rightFieldNode) {
		if (!isCompatible(fieldNode)) {
			return false;
		}

		// Always false without a referenced table. If the right node names a table, that name must
		// be the referenced table; otherwise its field name must exist in the referenced table.
		if (refTable != null) {
			ITable table = refTable.getTable();
			String tableName = rightFieldNode.getTableName();
			if (tableName != null) {
				return table.isEquals(tableName);
			} else {
				String fieldName = rightFieldNode.getFieldName();
				if (table.getField(fieldName) != null) {
					return true;
				}
			}
		}

		return false;
	}

	public FieldConvertor getLeftField() {
		return leftField;
	}

	/**
	 * 设置上级字段
	 * @param leftField
	 */
	public void setLeftField(FieldConvertor leftField) {
		this.leftField = leftField;
	}

	public TableConvertor getTableConvertor() {
		return tableConvertor;
	}

	public IField getField() {
		return field;
	}

	public LevelFunction getLevel() {
		return level;
	}

	public TableConvertor getRefTable() {
		return refTable;
	}

	/**
	 * 设置引用的表转换器
	 * @param refTable
	 */
	public void setRefTable(TableConvertor refTable) {
		this.refTable = refTable;
	}

	/**
	 * 取指定字段引用的字段转换器，并把当前字段设为其上级字段
	 * @param fieldNode
	 * @return
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		// Requires refTable. The returned converter gets this one as its leftField, replacing any
		// earlier value.
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode);
		fieldConvertor.setLeftField(this);

		return fieldConvertor;
	}

	/**
	 * 取指定字段引用的字段转换器，并把当前字段设为其上级字段
	 * @param fieldNode 当前字段节点
	 * @param rightFieldNode 上级字段节点
	 * @return
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode, rightFieldNode);
		fieldConvertor.setLeftField(this);

		return fieldConvertor;
	}

	/**
	 * 取字段引用名
	 * @param fieldName
	 * @return
	 */
	static String getFieldRefExp(String fieldName) {
		// Example: amount becomes 'amount'.
		return new StringBuilder().append('\'').append(fieldName).append('\'').toString();
	}

	/**
	 * 取字段值的引用表达式
	 * @param refField 关联字段
	 * @return key表达式
	 */
	static String getFieldValueRefExp(String refField) {
		// Example: 'cust' becomes 'cust'.key().
		return new StringBuilder().append(refField).append(".key()").toString();
	}

	/**
	 * 取字段值的引用表达式
	 * @param field 关联字段
	 * @return key表达式
	 */
	static String getFieldValueRefExp(Field field) {
		// A reference field is read through key(): source cust gives 'cust'.key(), while a plain
		// field gives 'cust'.
		if (field.isRefField()) {
			return new StringBuilder().append('\'').append(field.getSource()).append('\'').append(".key()")
					.toString();
		} else {
			return new StringBuilder().append('\'').append(field.getSource()).append('\'').toString();
		}
	}

	/**
	 * 分析字段节点
	 */
	public void analyse() {
		// The referenced table is analysed first, so its own fields are resolved before this one
		// builds on them.
		if (refTable != null) {
			refTable.analyse();
		}

		if (field instanceof Field) {
			// This branch covers a local field, or a joined field whose reference already points
			// at the same table. It selects the source column directly.
			if (refTable == null || (field.isJoined() && field.getRefTable() == refTable.getTable())) {
				// 本地字段或相同的引用表
				srcName = ((Field) field).getSource();
				tableConvertor.addSelectField(srcName);
				refExp = getFieldRefExp(srcName);
				valueRefExp = getFieldValueRefExp((Field) field);
			} else {
				// 不同的引用表，需要构造下一级关联字段
				srcName = tableConvertor.addForeignKey(field, level, refTable);
				// Here addForeignKey has returned the name of a new work-table field for the link,
				// and the value is read through key() on it.
				refExp = getFieldRefExp(srcName);

				// 取字段值的引用表达式
				valueRefExp = getFieldValueRefExp(refExp);
			}
		} else {
			// 外键字段
			if (refTable == null) {
				throw new RuntimeException("Select foreign key error");
			}

			// A non-Field is cast to ForeignKey; the check above rejects a foreign key that has no
			// referenced table.
			ForeignKey fk = (ForeignKey) field;
			if (fk.isJoined() && fk.getRefTable() == refTable.getTable()) {
				// 相同的引用表
				srcName = fk.getName();
				tableConvertor.addSelectField(srcName);
				refExp = getFieldRefExp(srcName);
				// Unlike a plain reference field, no key() is appended; the foreign key's
				// reference is used as its value.
				valueRefExp = refExp; // 外键的值即为表达式
			} else {
				// 构造外键关联字段
				srcName = tableConvertor.addForeignKey(fk, null, refTable);
				refExp = getFieldRefExp(srcName);
				valueRefExp = refExp;
			}
		}
	}

	/**
	 * 取当前字段在工作表中的字段名
	 * @return 字段名
	 */
	public String getSrcName() {
		return srcName;
	}

	/**
	 * 取关联表达式
	 * @return 当前字段的关联表达式
	 */
	public String getRefExp() {
		// The path is built recursively up the leftField chain. For example, join field j, parent
		// refExp 'cust' and own refExp 'city' give j.'cust'.'city'.
		if (leftField == null) {
			String joinFieldName = tableConvertor.getJoinFieldName();
			if (joinFieldName == null) {
				return refExp;
			} else {
				return new StringBuilder().append(joinFieldName).append('.').append(refExp).toString();
			}
		} else {
			return new StringBuilder().append(leftField.getRefExp()).append('.').append(refExp).toString();
		}
	}

	/**
	 * 输出字段表达式
	 * 
	 * @param out 字段表达式
	 */
	public void toExpression(StringBuffer out) {
		// A date level is applied only to a field without a referenced table; otherwise the plain
		// path is written and the level is ignored.
		if (level == null || refTable != null) {
			if (leftField == null) {
				// 没有上级字段
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName == null) {
					// 不需要关联
					out.append(FIELD_REF); // "~."
				} else {
					// Example: with join field j and valueRefExp 'amount' this writes j.'amount';
					// with no join it writes ~.'amount'.
					out.append(joinFieldName);
					out.append('.');
				}
			} else {
				// 有上级字段，取上级字段的关联路径
				out.append(leftField.getRefExp());
				out.append('.');
			}

			out.append(valueRefExp);
		} else {
			// 日期层次函数，在关联路径外套上层次转换
			String fieldExp;
			if (leftField == null) {
				// 没有上级字段
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName != null) {
					fieldExp = new StringBuilder().append(joinFieldName).append('.').append(valueRefExp).toString();
				} else {
					fieldExp = new StringBuilder().append(FIELD_REF).append(valueRefExp).toString();
				}
			} else {
				// 有上级字段，取上级字段的关联路径
				fieldExp = new StringBuilder().append(leftField.getRefExp()).append('.').append(valueRefExp).toString();
			}

			// DQLUtils.convert applies the date level to the full path, and the result is wrapped
			// in parentheses.
			fieldExp = DQLUtils.convert(fieldExp, level);

			out.append('(');
			out.append(fieldExp);
			out.append(')');
		}
	}
}
