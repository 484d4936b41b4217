package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;

/**
 * 字段转换器
 *
 */
class FieldConvertor {
	/**
	 * Prefix for a field of the current record in an SPL expression; used when the field has
	 * neither a parent field nor a join field name.
	 */
	static final String ROOT_PREFIX = "~.";

	private FieldConvertor leftField; // 引用字段的主字段
	private TableConvertor tableConvertor; // 字段所在的转换表
	private IField field; // 字段，外键或非引用字段
	private LevelFunction level;
	private TableConvertor refTable; // 引用表，外键时有效
	private String srcName; // 字段在当前表中的名称
	private String quotedName; // quote(srcName)
	private String fieldExpr; // quotedName或keyExpr的结果

	public FieldConvertor(TableConvertor tableConvertor, IField field, LevelFunction level) {
		this.tableConvertor = tableConvertor;
		this.field = field;
		this.level = level;
	}
	
	public FieldConvertor(TableConvertor tableConvertor, IField field, LevelFunction level, TableConvertor refTable) {
		this(tableConvertor, field, level);
		setRefTable(refTable);
	}
	
	/**
	 * 检查字段是否和当前节点兼容
	 * @param fieldNode 字段语法树节点
	 * @return
	 */
	public boolean isCompatible(FieldNode fieldNode) {
		String fieldName = fieldNode.getFieldName();
		if (!field.isEquals(fieldName)) {
			return false;
		}
		
		String levelName = fieldNode.getLevelName();
		if (levelName != null) {
			// A level in the node must match this convertor's level, and a node without one only
			// matches a convertor without one, so the same field with different levels gets
			// separate convertors.
			if (level == null || !level.isEquals(levelName)) {
				return false;
			}
		} else if (level != null) {
			return false;
		}
		
		String tableName = fieldNode.getTableName();
		// The table name is optional; when absent, any table with a matching field name is
		// accepted.
		if (tableName != null && !field.getTable().isEquals(tableName)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 检查外键字段和当前节点字段是否兼容
	 * @param foreignKey 外键字段
	 * @return
	 */
	public boolean isCompatible(ForeignKey foreignKey) {
		// Matches either the same foreign key object or a field with the key's name, and also
		// requires the same referenced table.
		if (field != foreignKey && !foreignKey.isEquals(field.getName())) {
			return false;
		}

		return refTable.getTable() == foreignKey.getRefTable();
	}
	
	/**
	 * 检查引用字段和当前节点字段是否兼容
	 * @param fieldNode 字段语法树节点
	 * @param rightFieldNode 引用字段语法树节点
	 * @return
	 */
	public boolean isCompatible(FieldNode fieldNode, FieldNode rightFieldNode) {
		if (!isCompatible(fieldNode)) {
			return false;
		}
		
		// A field without a referenced table cannot be followed to a right-hand field, so it is
		// never compatible here.
		if (refTable != null) {
			ITable table = refTable.getTable();
			String tableName = rightFieldNode.getTableName();
			if (tableName != null) {
				return table.isEquals(tableName);
			} else {
				String fieldName = rightFieldNode.getFieldName();
				return table.getField(fieldName) != null;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 取父字段
	 * @return
	 */
	public FieldConvertor getLeftField() {
		return leftField;
	}

	/**
	 * 设置父字段
	 * @param leftField
	 */
	public void setLeftField(FieldConvertor leftField) {
		this.leftField = leftField;
	}

	/**
	 * 取字段所在的表转换器
	 * @return
	 */
	public TableConvertor getTableConvertor() {
		return tableConvertor;
	}

	/**
	 * 取字段
	 * @return
	 */
	public IField getField() {
		return field;
	}
	
	/**
	 * 取引用字段上的取维函数
	 * @return
	 */
	public LevelFunction getLevel() {
		return level;
	}

	/**
	 * 取引用表
	 * @return
	 */
	public TableConvertor getRefTable() {
		return refTable;
	}

	/**
	 * 设置引用表
	 * @param refTable
	 */
	public void setRefTable(TableConvertor refTable) {
		this.refTable = refTable;
	}
	
	/**
	 * 取指定字段的转换对象，用于有外键的情况
	 * @param fieldNode 字段语法树节点
	 * @return
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		// Needs refTable to be set; the child convertor is linked back to this one so getRefExp
		// can build the path from the root.
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode);
		fieldConvertor.setLeftField(this);
		return fieldConvertor;
	}
	
	/**
	 * 取指定字段的转换对象，用于有引用字段的情况
	 * @param fieldNode 字段节点
	 * @param rightFieldNode 引用字段语法树节点
	 * @return
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		FieldConvertor fieldConvertor = refTable.getFieldConvertor(fieldNode, rightFieldNode);
		fieldConvertor.setLeftField(this);
		return fieldConvertor;
	}
	
	static String quote(String fieldName) {
		return "'" + fieldName + "'";
	}
	
	static String keyExpr(String refField) {
		return refField + ".key()";
	}
	
	static String keyExpr(Field field) {
		if (field.isRefField()) {
			return quote(field.getSource()) + ".key()";
		} else {
			return quote(field.getSource());
		}
	}
	
	/**
	 * 解析表达式中的字段，构建外键加入到源表中
	 */
	public void analyse() {
		if (refTable != null) {
			refTable.analyse();
		}
		
		if (field instanceof Field) {
			// A plain field, or one already joined to the same table, is read straight from the
			// source; otherwise a new foreign key is added to the source table.
			if (refTable == null || field.isJoined() && field.getRefTable() == refTable.getTable()) {
				srcName = ((Field)field).getSource();
				tableConvertor.useField(srcName);
				
				quotedName = quote(srcName);
				// A joined reference field produces 'src'.key(), a plain field only 'src'.
				fieldExpr = keyExpr((Field)field);
			} else {
				srcName = tableConvertor.addForeignKey(field, level, refTable); // 生成外键
				quotedName = quote(srcName);
				fieldExpr = keyExpr(quotedName);
			}
		} else {
			if (refTable == null) {
				// A foreign key without a referenced table has nothing to point to.
				throw new RuntimeException("Select foreign key error");
			}
			
			ForeignKey fk = (ForeignKey)field;
			if (fk.isJoined() && fk.getRefTable() == refTable.getTable()) {
				srcName = fk.getName(); // 已有外键，直接使用
				tableConvertor.useField(srcName);
				
				quotedName = quote(srcName);
				fieldExpr = quotedName;
			} else {
				srcName = tableConvertor.addForeignKey(fk, null, refTable); // 生成外键
				quotedName = quote(srcName);
				fieldExpr = quotedName;
			}
		}
	}
	
	/**
	 * 源表中的名称
	 * @return
	 */
	public String getSrcName() {
		return srcName;
	}
	
	/**
	 * Builds the dotted path from the root through each parent field, e.g. J.'A'.'B' when the join
	 * field name is J.
	 */
	public String getRefExp() {
		if (leftField == null) {
			String joinFieldName = tableConvertor.getJoinFieldName();
			if (joinFieldName == null) {
				return quotedName;
			} else {
				return joinFieldName + '.' + quotedName;
			}
		} else {
			return leftField.getRefExp() + '.' + quotedName;
		}
	}
	
	/**
	 * 取字段在SPL表达式中的形式
	 * @param out 输出表达式的缓冲区
	 */
	public void toExpression(StringBuffer out) {
		// A level function is applied only to a field that is not itself a reference; the result
		// is wrapped in brackets so the converted expression stays one operand.
		if (level != null && refTable == null) {
			// 有使用取维函数
			String fieldExp; 
			if (leftField == null) {
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName != null) {
					fieldExp = joinFieldName + '.' + fieldExpr;
				} else {
					fieldExp = ROOT_PREFIX + fieldExpr;
				}
			} else {
				fieldExp = leftField.getRefExp() + '.' + fieldExpr;
			}
			
			fieldExp = DQLUtils.convert(fieldExp, level);
			out.append('(');
			out.append(fieldExp);
			out.append(')');
		} else {
			// 将表达式输出，如 ~.'S1'.key()
			if (leftField == null) {
				String joinFieldName = tableConvertor.getJoinFieldName();
				if (joinFieldName != null) {
					out.append(joinFieldName);
					out.append('.');
				} else {
					out.append(ROOT_PREFIX);
				}
			} else {
				out.append(leftField.getRefExp());
				out.append('.');
			}
			
			out.append(fieldExpr);
		}
	}
}
