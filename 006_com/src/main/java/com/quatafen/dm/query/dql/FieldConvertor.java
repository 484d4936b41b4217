/*
 * Turns one field reference into SPL text. FieldNode.prepare obtains convertors from
 * TableConvertor objects, and for a dotted chain each step is linked to the step before it through
 * leftField. analyse() then registers the field with its table convertor, either as a selected
 * field or as a foreign key, and fills srcName, refExp and valueRefExp. getRefExp and toExpression
 * read those values, so analyse must run before either is called. They build the path from the
 * leftmost convertor outward, starting at the table's join field name or the "~." prefix.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;

/**
 * 字段节点到SPL的转换，每个字段节点对出一个FieldConvertor对象
 *
 */
class FieldConvertor {
	// 字段引用前缀
	static final String FIELD_REF = "~.";

	/**
	 * Set by getFieldConvertor on the child convertor. When it is null this is the leftmost step,
	 * and the path starts from the table's join field name or FIELD_REF.
	 */
	private FieldConvertor leftField; //左字段
	private TableConvertor tableConvertor; //表节点转换对象
	private IField field; //对应的字段
	private LevelFunction level; // 对应的右字段节点上的的层次函数
	/**
	 * A non-null value means another member step follows this field. In analyse it decides whether
	 * the field is converted as a foreign key.
	 */
	private TableConvertor refTable; // 对应的是维字段或外键时，保存维表转换对象
	private String srcName; // 和字段对应的SPL字段名
	private String refExp; // 字段的SPL引用表达式，没有级联引用前缀时为"'srcName'"
	private String valueRefExp; // 字段值的SPL引用表达式，作为外键时为"'srcName'.key()"

	/**
	 * 构造函数
	 * @param tableConvertor 表节点转换代理
	 * @param field 对应的字段
	 * @param level 对应的右字段节点上的的层次函数
	 */
	public FieldConvertor(TableConvertor tableConvertor, IField field, LevelFunction level) {
		this.tableConvertor = tableConvertor;
		this.field = field;
		this.level = level;
	}

	/**
	 * 构造函数
	 * @param tableConvertor 表节点转换代理
	 * @param field 对应的字段
	 * @param level 对应的右字段节点上的的层次函数
	 * @param refTable 保存维表转换对象
	 */
	public FieldConvertor(TableConvertor tableConvertor, IField field, LevelFunction level, TableConvertor refTable) {
		this(tableConvertor, field, level);
		setRefTable(refTable);
	}

	/**
	 * 判断与另一个字段节点是否相同
	 * @param fieldNode 另一个字段节点
	 * @return boolean，true：相同，false：不同
	 */
	public boolean isCompatible(FieldNode fieldNode) { //是否为源字段
		// A match needs three things: the same field name, level names that are both null or
		// equal, and a table name that is either absent or names this field's table. For example,
		// a node with levelName "year" against a convertor whose level is null returns false at
		// the else branch.
		String fieldName = fieldNode.getFieldName();
		if (!field.isEquals(fieldName)) {
			return false;
		}

		// 要比较层次函数，层次函数可以为null
		String levelName = fieldNode.getLevelName();
		if (levelName != null) {
			if (level == null || !level.isEquals(levelName)) {
				return false;
			}
		} else if (level != null) {
			return false;
		}

		// 要比较表名，表名可以为null
		String tableName = fieldNode.getTableName();
		if (tableName != null && !field.getTable().isEquals(tableName)) {
			return false;
		}

		return true;
	}

	/**
	 * 判断与外键是否相同
	 * @param foreignKey 另一个外键
	 * @return boolean，true：相同，false：不同
	 */
	public boolean isCompatible(ForeignKey foreignKey) { //是否是级联字段转换
		// The field matches when it is the same object or has the same name. The referenced tables
		// must then be the identical object, since == is used rather than name equality.
		if (field != foreignKey && !foreignKey.isEquals(field.getName())) {
			return false;
		}

		// 通过引用维表来判断
		if (refTable.getTable() == foreignKey.getRefTable()) {  
			return true;
		}
		return false;
	}

	/**
	 * 判级另一个字段节点是否相同，另一个字段节点在字段节点的右侧
	 * @param fieldNode 另一个字段节点
	 * @return boolean，true：相同，false：不同
	 */
	public boolean isCompatible(FieldNode fieldNode, FieldNode rightFieldNode) { //左端是否兼容
		// Left-end compatibility also needs the right-hand node to resolve in the referenced
		// table. That holds when its explicit table name names that table, or when its field name
		// exists there. Without refTable the result is always false.
		if (!isCompatible(fieldNode)) {
			return false;
		}
		if (refTable!=null) { // 只有引用维表时才可能兼容
			ITable table = refTable.getTable();
			String tableName = rightFieldNode.getTableName();
			
			//比较左字段引用表与右字段引用表是否相同
			if (tableName != null) {
				return table.isEquals(tableName);
			} else {
				String fieldName = rightFieldNode.getFieldName();
				//是否为右字段
				if (table.getField(fieldName) != null) {
					return true;
				}
				return false;
			}
		}

		return false;
	}

	/**
	 * 获取左字段的字段节点转换代理
	 * @return 左字段的字段节点转换代理
	 */
	public FieldConvertor getLeftField() {
		return leftField;
	}

	/**
	 * 设置左字段的字段节点转换代理
	 * @param leftField 左字段的字段节点转换对象
	 */
	public void setLeftField(FieldConvertor leftField) { // 设定左端，用在转换
		this.leftField = leftField;
	}

	/**
	 * 获取表节点转换代理
	 * @return 表节点转换代理
	 */
	public TableConvertor getTableConvertor() {
		return tableConvertor;
	}

	/**
	 * 获取对应的字段
	 * @return 字段
	 */
	public IField getField() {
		return field;
	}

	/**
	 * 获取字段右侧对应的层次函数
	 * @return 层次函数，可以为null
	 */
	public LevelFunction getLevel() {
		return level;
	}

	/**
	 * 获取右侧表节点转换代理
	 * @return 表节点转换代理
	 */
	public TableConvertor getRefTable() {
		return refTable;
	}

	/**
	 * 设置右侧表的表节点转换代理
	 * @param refTable 右侧表的表节点转换代理
	 */
	public void setRefTable(TableConvertor refTable) {
		this.refTable = refTable;
	}

	/**
	 * 获取子字段节点的字段节点转换代理
	 * @param fieldNode 子字段节点
	 * @return 字段节点转换代理
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		// The lookup goes to the referenced table's convertor, and the result is linked back to
		// this convertor so that its getRefExp prefixes this path. refTable must be non-null here.
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode);
		fieldConvertor.setLeftField(this);
		return fieldConvertor;
	}

	
	/**
	 * 获取子字段节点的字段节点转换代理
	 * @param fieldNode 子字段节点
	 * @param rightFieldNode 右侧字段节点
	 * @return 字段节点转换代理
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode, rightFieldNode);
		fieldConvertor.setLeftField(this);
		return fieldConvertor;
	}

	/**
	 * 根据字段名获取引用表达式
	 * @param fieldName 字段名
	 * @return 引用表达式
	 */
	static String getFieldRefExp(String fieldName) {
		// Example: "abc" becomes "'abc'".
		return new StringBuilder("'").append(fieldName).append("'").toString();
	}

	/**
	 * 字段值表达式
	 * @param refField 引用表达式
	 * @return 字段值表达式
	 */
	static String getFieldValueRefExp(String refField) {
		// Example: "'abc'" becomes "'abc'.key()". String.valueOf turns a null argument into
		// "null".
		return new StringBuilder(String.valueOf(refField)).append(".key()").toString();
	}

	/**
	 * 根据字段获取字段值表达式，引用字段要取键值
	 * @param field 字段
	 * @return 字段值表达式
	 */
	static String getFieldValueRefExp(Field field) {
		// For a reference field, .key() is appended so the expression yields the key value and not
		// the referenced record.
		if (field.isRefField()) {
			return new StringBuilder("'").append(field.getSource()).append("'").append(".key()").toString();
		} else {
			return new StringBuilder("'").append(field.getSource()).append("'").toString();
		}
	}

	/**
	 * 解析，不同情况对引用表达式
	 */
	public void analyse() {
		// The referenced table is analysed first, so its own fields are registered recursively
		// before this one.
		if (refTable != null) {
			refTable.analyse();
		}
		
		if (field instanceof Field) {
			// A Field with a following step becomes a foreign key unless it is already joined to
			// exactly this referenced table. srcName is whatever name addForeignKey returns.
			if (refTable != null && (!field.isJoined() || field.getRefTable() != refTable.getTable())) {
				// 要作为外键进行转换
				srcName = tableConvertor.addForeignKey(field, level, refTable);
				refExp = getFieldRefExp(srcName);
				valueRefExp = getFieldValueRefExp(refExp);
			} else {
				// 作为普通字段进行转换
				srcName = ((Field) field).getSource();
				tableConvertor.addSelectField(srcName);
				refExp = getFieldRefExp(srcName);
				valueRefExp = getFieldValueRefExp((Field) field);
			}
		} else {
			// Any non-Field field is cast to ForeignKey. With no following step there is nothing
			// to resolve through it, so a RuntimeException is thrown.
			if (refTable == null) {
				throw new RuntimeException("Select foreign key error");
			} else {
				ForeignKey fk = (ForeignKey) field;
				// Here valueRefExp equals refExp without .key() in both branches.
				if (fk.isJoined() && fk.getRefTable() == refTable.getTable()) {
					// 维表已经有了，直接引用
					srcName = fk.getName();
					tableConvertor.addSelectField(srcName);
					refExp = getFieldRefExp(srcName);
					valueRefExp = refExp;
				} else {
					// 要作为外键进行转换
					srcName = tableConvertor.addForeignKey(fk, null, refTable);
					refExp = getFieldRefExp(srcName);
					valueRefExp = refExp;
				}
			}
		}
	}

	/**
	 * 获取左字段转换后SPL数据序列的的的名字
	 * @return 左字段转换后SPL数据序列的的的名字
	 */
	public String getSrcName() {
		return srcName;
	}
	
	public String getFieldName() {
		return field.getName();
	}

	/**
	 * 获取转换后的表达式，包含级联表达式和最后的键值引用
	 * @return 转换后的表达式
	 */
	public String getRefExp() {
		// 级联时要返回所有的引用路径
		if (leftField == null) {
			// The path is built recursively. For example, with join name "A", a left step refExp
			// "'f'" and this refExp "'g'", the result is "A.'f'.'g'". Without a join name the
			// leftmost part is refExp alone.
			String joinFieldName = tableConvertor.getJoinFieldName();

			// 返回的是字段映象，如：A.id
			if (joinFieldName == null) {
				return refExp;
			} else {
				return new StringBuilder(joinFieldName).append('.').append(refExp).toString();
			} 
		} else {
			return new StringBuilder(String.valueOf(leftField.getRefExp())).append('.').append(refExp).toString();
		}
	}

	// 转换成完整的表达式
	/**
	 * 转换成完整的SPL表达式
	 * @param out 保存转换后的SPL表达式
	 */
	public void toExpression(StringBuffer out) {
		// A level function is applied only when no member step follows. The path ends with
		// valueRefExp, is wrapped by DQLUtils.convert, and is enclosed in parentheses.
		if (level != null && refTable == null) {
			String fieldExp;
			// 存在层次函数的普通字段引用
			if (leftField == null) {
				//获取表对象的相关的主表引用
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName != null) {
					fieldExp = new StringBuilder(joinFieldName).append('.').append(valueRefExp).toString();
				} else {
					// With no join name the FIELD_REF prefix is used, giving for example "~.'d'"
					// before the level conversion.
					fieldExp = new StringBuilder(FIELD_REF).append(valueRefExp).toString();
				}
			} else {
				fieldExp = new StringBuilder(String.valueOf(leftField.getRefExp())).append('.').append(valueRefExp).toString();
			}
			fieldExp = DQLUtils.convert(fieldExp, level);
			out.append('(');
			out.append(fieldExp);
			out.append(')');
		} else {
			// 可能存在级联字段引用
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
			out.append(valueRefExp);
		}
	}
}
