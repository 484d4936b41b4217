/*
 * Turns one resolved query field into the text used in the generated script. It links to a
 * convertor on its left for foreign-key paths and to a TableConvertor for the table the field
 * lives in. The compatibility checks let an existing convertor be reused for an equal field
 * reference. analyse must run before getRefExp or toExpression: it registers the field or a
 * foreign key with the table convertor and fills srcName, refExp and valueRefExp, which those
 * methods read. Reference text is built by prefixing the left convertor's reference, the table's
 * join field name, or the current-record reference.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;

/**
 * 查询字段转换对应java方法的处理类
 *
 */
class FieldConvertor {
	// 字段引用，当前明细表的字段使用该方式
	static final String FIELD_REF = "~.";
	private FieldConvertor leftField;// 左字段级，即FieldNode的左子节点对应的字段
	private TableConvertor tableConvertor;// 表信息
	private IField field;// 关联的字段信息
	private LevelFunction level;// 时间字段的level信息
	private TableConvertor refTable;// 外键关联的表信息
	// 中间结果变量，最终用于脚本生成
	private String srcName;// 原始字段名，即脚本中的名称
	private String refExp;// 字段名称的引用，即字段在某个上下文中的引用形式，比如：'field1'
	// 字段值名称引用，即字段在某个上下文中的引用形式，比如：'field1'.key()
	private String valueRefExp;

	public FieldConvertor(TableConvertor tableConvertor, IField field,
			LevelFunction level) {
		this.tableConvertor = tableConvertor;
		this.field = field;
		this.level = level;
	}
	
	public FieldConvertor(TableConvertor tableConvertor, IField field,
			LevelFunction level, TableConvertor refTable) {
		this(tableConvertor, field, level);
		setRefTable(refTable);
	}
	
	/**
	 * 检查给定的FieldNode节点是否与当前字段兼容，用于公共表达式的优化
	 * 
	 * @param fieldNode 字段节点
	 * @return true 兼容；false 不兼容
	 */
	public boolean isCompatible(FieldNode fieldNode) {
		String fieldName = fieldNode.getFieldName();// 该FieldNode对象原始名称
		if (!field.isEquals(fieldName)) {// 原始名称不匹配，直接返回
			return false;
		}
		// The level must match both ways: a node with a level needs a convertor with the same
		// level, and a node without one rejects a convertor that has a level.
		String levelName = fieldNode.getLevelName();// 时间字段
		if (levelName != null) {
			if (level == null || !level.isEquals(levelName)) {
				return false;
			}
		} else if (level != null) {
			return false;
		}
		// A table name is checked only when the node carries one; otherwise the field name and
		// level decide.
		String tableName = fieldNode.getTableName();
		if (tableName != null && !field.getTable().isEquals(tableName)) {
			return false;
		}
		return true;
	}
	
	/**
	 * 检查给定的外键是否与当前字段兼容，用于公共表达式的优化
	 * 
	 * @param foreignKey 表外键
	 * @return true 兼容；false 不兼容
	 */
	public boolean isCompatible(ForeignKey foreignKey) {
		// Matches by identity or by name, then requires refTable's table to be the very same
		// object as the key's referenced table; refTable must be set when this is called.
		if (field != foreignKey && !foreignKey.isEquals(field.getName())) {
			return false;
		}
		if (refTable.getTable() == foreignKey.getRefTable()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 检查给定的FieldNode节点是否与当前字段兼容，用于公共表达式的优化
	 * 具体条件与isCompatible(FieldNode)基础上增加右子节点的兼容
	 * 
	 * @param fieldNode 字段节点
	 * @param rightFieldNode 关联的右子表达式字段节点
	 * @return true 兼容；false 不兼容
	 */
	public boolean isCompatible(FieldNode fieldNode,
			FieldNode rightFieldNode) {
		if (!isCompatible(fieldNode)) {
			return false;
		}
		// Without a referenced table the field is not a foreign key, so no right-hand field can
		// follow it.
		if (refTable != null) {
			ITable table = refTable.getTable();
			String tableName = rightFieldNode.getTableName();
			if (tableName != null) {
				return table.isEquals(tableName);
			}
			// 看表中是否存在该字段
			String fieldName = rightFieldNode.getFieldName();
			if (table.getField(fieldName) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public FieldConvertor getLeftField() {
		return leftField;
	}
	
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
	 * 设置关联的表信息，如果有的话，此时字段是外键
	 * @param refTable 关联的表对象
	 */
	public void setRefTable(TableConvertor refTable) {
		this.refTable = refTable;
	}

	/**
	 * 根据给定的外键FieldNode对象获取对应的FieldConvertor对象，即外键关联的维表FieldConvertor
	 * 
	 * @param fieldNode 外键
	 * @return 维表字段的FieldConvertor
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		// The new convertor's leftField is set to this one, so its getRefExp is prefixed with this
		// field's reference.
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode);
		fieldConvertor.setLeftField(this);
		return fieldConvertor;
	}
	
	/**
	 * 根据给定的外键FieldNode对象获取对应的FieldConvertor对象，即外键关联的维表FieldConvertor
	 * 
	 * @param fieldNode 外键
	 * @param rightFieldNode 关联的右子表达式字段节点
	 * @return 维表字段的FieldConvertor
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode,
			FieldNode rightFieldNode) {
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode, rightFieldNode);
		fieldConvertor.setLeftField(this);
		return fieldConvertor;
	}
	
	/**
	 * 根据字段名称计算中间过程使用的字段表达式
	 * @param fieldName 原始字段名称
	 * @return
	 */
	static String getFieldRefExp(String fieldName) {
		// Example: abc becomes 'abc'.
		return new StringBuilder("'").append(fieldName).append("'").toString();
	}

	/**
	 * 根据字段名称计算中间过程使用的字段值引用表达式
	 * @param refField 字段引用，字段原始名或按'引用，可以是"."的多级连接
	 * @return
	 */
	static String getFieldValueRefExp(String refField) {
		// Example: 'abc' becomes 'abc'.key().
		return new StringBuilder(String.valueOf(refField)).append(".key()").toString();
	}

	/**
	 * 根据字段对象计算中间过程使用的字段值引用表达式
	 * @param field
	 * @return
	 */
	static String getFieldValueRefExp(Field field) {
		// The quoted source gets .key() only for a reference field; a plain field yields just the
		// quoted source.
		if (field.isRefField()) {// 字段本身一般为"."的多级连接，需要把第一级字段加引号
			return new StringBuilder("'").append(field.getSource()).append("'").append(
			".key()").toString();
		} else {
			return new StringBuilder("'").append(field.getSource()).append("'").toString();
		}
	}

	/**
	 * 解析字段对应的dfx脚本中的名称和字段引用，分两种情况：
	 * 1. getFieldRefExp(srcName)是一个字段，该字段名等价于srcName。
	 * 需要添加到tableConvertor的字段集合中
	 * 2. getFieldRefExp(srcName)是一个关联表达式，如'a.b'，这种情况通常
	 * 需要生成一个外键（使用已有的外键或查询外键列表中重复的），
	 * 该字段的名称使用外键关联的目标表的主键字段名称，必须是一个直接的字段
	 */
	public void analyse() {
		// The referenced table is analysed first, before this field registers itself with its own
		// table convertor.
		if (refTable != null) {
			refTable.analyse();
		}
		if (field instanceof Field) {
			// A plain field that points at a table other than the one it is already joined to gets
			// a foreign key added, and the name returned for that key becomes srcName.
			if (refTable != null && (!field.isJoined() ||
					field.getRefTable() != refTable.getTable())) {
				// 是一个标准的外键关联，该字段不构成外键并且科技生成一个外键
				// 获得该字段名称，可能是直接字段也可能是外键构造的字段
				srcName = tableConvertor.addForeignKey(field, level, refTable);
				refExp = getFieldRefExp(srcName);
				valueRefExp = getFieldValueRefExp(refExp);
			} else {
				srcName = ((Field)field).getSource();
				tableConvertor.addSelectField(srcName);
				refExp = getFieldRefExp(srcName);
				valueRefExp = getFieldValueRefExp((Field)field);
			}
		} else {// 外键字段
			if (refTable == null) {
				throw new RuntimeException("Select foreign key error");
			}
			ForeignKey fk = (ForeignKey)field;
			// A key already joined to the same table is selected as is. In both branches a foreign
			// key's value reference is its quoted name, with no .key() suffix.
			if (fk.isJoined() && fk.getRefTable() == refTable.getTable()) {
				srcName = fk.getName();
				tableConvertor.addSelectField(srcName);
				refExp = getFieldRefExp(srcName);
				valueRefExp = refExp;
			} else {
				// 根据给定外键信息到表内寻找是否有符合条件的已有外键，来
				// 自子句或select子句的同名外键，否则就生成一个新的
				srcName = tableConvertor.addForeignKey(fk, null, refTable);
				refExp = getFieldRefExp(srcName);
				valueRefExp = refExp;
			}
		}
	}
	
	/**
	 * 提供related函数计算时需要明细表字段原始名称的使用
	 * @return
	 */
	public String getSrcName() {
		return srcName;
	}
	
	/**
	 * 生成当前表达式中与左子表达式关联对应的脚本中的表达式
	 */
	public String getRefExp() {
		// Example: with leftField's reference 'a' and refExp 'b' the result is 'a'.'b'; with no
		// leftField and join field name j it is j.'b'; with neither it is just 'b'.
		if (leftField == null) {
			// 使用主表的关联表达式，一般为维表的.
			String joinFieldName = tableConvertor.getJoinFieldName();
			if (joinFieldName == null) {
				return refExp;
			} else {
				return new StringBuilder(joinFieldName).append('.').append(refExp).toString();
			}
		} else {
			return new StringBuilder(String.valueOf(leftField.getRefExp())).append('.').append(refExp).toString();
		}
	}

	/**
	 * 普通转换，生成关联字段的脚本表达式表达式
	 * 
	 * @param out
	 */
	public void toExpression(StringBuffer out) {
		// A level field without a referenced table is wrapped: the full value reference is passed
		// to DQLUtils.convert with the level, and the result is written in parentheses.
		if (level != null && refTable == null) {// level时间字段
			String fieldExp;
			if (leftField == null) {
				// 使用主表的关联表达式，一般为维表的.
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName != null) {
					fieldExp = new StringBuilder(joinFieldName).append('.').append(valueRefExp).toString();
				} else {
					// With no join field the value is read from the current record, e.g. ~.'f'.
					fieldExp = new StringBuilder(FIELD_REF).append(valueRefExp).toString();
				}
			} else {
				fieldExp = new StringBuilder(String.valueOf(leftField.getRefExp())).append('.').append(valueRefExp).toString();
			}
			fieldExp = DQLUtils.convert(fieldExp, level);
			out.append('(');
			out.append(fieldExp);// 内层节点已经按最终形式转换的
			out.append(')');
		} else {
			// The prefix comes from the left convertor's getRefExp, which carries no .key(); only
			// the final segment uses the value reference.
			if (leftField == null) {
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName != null) {
					out.append(joinFieldName);
					out.append('.');
				} else {
					out.append(FIELD_REF);
				}
			} else {
				out.append(leftField.getRefExp());
				out.append('.');
			}
			out.append(valueRefExp);// 使用valueExp，最后形式为字段取值表达式
		}
	}
	
}
