/*
 * Gathers, for one table, the field converters, join operations, filters and selected source
 * columns that turn parsed field nodes into a query. getFieldConvertor reuses a compatible
 * converter from fieldList or builds a new one. A field that belongs to another table goes through
 * a foreign-key converter, either found on this table or built from both primary keys, whose own
 * TableConvertor resolves the field. analyse then runs every converter in list order.
 * addForeignKey records a join and adds the key's source columns to the selection list.
 */
package com.quatafen.nlq.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Expression;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.FieldList;
import com.quatafen.nlq.metadata.ForeignKey;
import com.quatafen.nlq.metadata.ForeignKeyList;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.ITable;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.ParseMessage;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * *存放同一个表的字段列表和连接列表 *字段列表中的字段相同的情况下合并 *同一个父表的所有字段放在一个连接中
 */
/**
 * table转换器
 * 
 **/
class TableConvertor {
	/**
	 * Must be a Table whenever a field from another table is resolved, because getAnnexTableFK
	 * casts it.
	 */
	private ITable table;
	private Context ctx;
	/**
	 * Each field node shares one converter here, matched through isCompatible; analyse follows
	 * this insertion order.
	 */
	private ArrayList<FieldConvertor> fieldList = new ArrayList<FieldConvertor>();
	private String joinFieldName;

	private ArrayList<Expression> filterList = new ArrayList<Expression>(); // 查询过滤条件

	private ArrayList<JoinOperation> joinList = new ArrayList<JoinOperation>();

	// 查询的字段列表
	private ArrayList<String> selectFieldList = new ArrayList<String>();

	public TableConvertor(ITable table, Context ctx) {
		this.table = table;
		this.ctx = ctx;
	}

	/**
	 * 获取table
	 * 
	 * @return ITable
	 **/

	public ITable getTable() {
		return table;
	}

	/**
	 * 获取字段转换器
	 * 
	 * @param fieldNode
	 *            字段节点
	 * @return FieldConvertor
	 **/

	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		FieldConvertor oldFieldConvertor;
		// Linear scan in which the first compatible converter wins, so a later duplicate node
		// never creates a second converter.
		for (Iterator iter = fieldList.iterator(); iter.hasNext();) {
			oldFieldConvertor = (FieldConvertor) iter.next();
			if (oldFieldConvertor.isCompatible(fieldNode)) {
				return oldFieldConvertor;
			}
		}
		// The converter that createFieldConvertor returns is stored here even when a referenced
		// table's converter resolved it.
		FieldConvertor newFieldConvertor = createFieldConvertor(fieldNode);
		fieldList.add(newFieldConvertor);
		return newFieldConvertor;
	}

	/**
	 * 获取字段转换器
	 * 
	 * @param fieldNode
	 *            字段节点
	 * @param rightFieldNode
	 *            字段节点
	 * @return FieldConvertor
	 **/

	public FieldConvertor getFieldConvertor(FieldNode fieldNode,
			FieldNode rightFieldNode) {
		FieldConvertor oldFieldConvertor;
		for (Iterator iter = fieldList.iterator(); iter.hasNext();) {
			oldFieldConvertor = (FieldConvertor) iter.next();
			if (oldFieldConvertor.isCompatible(fieldNode, rightFieldNode)) {
				return oldFieldConvertor;
			}
		}
		FieldConvertor newFieldConvertor = createFieldConvertor(fieldNode,
				rightFieldNode);
		fieldList.add(newFieldConvertor);
		return newFieldConvertor;
	}

	/**
	 * Returns the converter for the link from this table to annexTable, creating it once and
	 * reusing it through isCompatible on later calls.
	 */
	private FieldConvertor getAnnexTableFK(Table annexTable) {
		// 查找复杂应用的外键
		Table table = (Table) this.table;
		ForeignKeyList fkList = table.getForeignKeyList();
		ForeignKey oldFK = null;
		if (fkList != null) {
			for (Iterator iter = fkList.iterator(); iter.hasNext();) {
				ForeignKey fk = (ForeignKey) iter.next();
				// Table identity is compared by reference, and only a key marked primary
				// qualifies.
				if (fk.getRefTable() == annexTable && fk.isPrimary()) {
					oldFK = fk;
					break;
				}
			}
		}
		// 若未找到，则自己合成
		if (oldFK == null) {
			// When no such key exists, one is built that joins this table's primary key to
			// annexTable's primary key. For an annex table named Dept its name is FK_Dept. It is
			// not added to fkList, so each call builds a new object and reuse depends on
			// isCompatible matching it.
			oldFK = new ForeignKey(annexTable.getLogicMetaData());
			oldFK.setName("FK_" + annexTable.getName());
			oldFK.setFieldNameList(table.getPK());
			oldFK.setRefTableName(annexTable.getName());
			oldFK.setRefFieldNameList(annexTable.getPK());
			oldFK.setTable(table);
			oldFK.setFieldList(table.getPKFieldList());
			oldFK.setRefTable(annexTable);
			oldFK.setRefFieldList(annexTable.getPKFieldList());
		}
		FieldConvertor oldFieldConvertor;
		for (Iterator iter = fieldList.iterator(); iter.hasNext();) {
			oldFieldConvertor = (FieldConvertor) iter.next();
			if (oldFieldConvertor.isCompatible(oldFK)) {
				return oldFieldConvertor;
			}
		}
		// A fresh TableConvertor for the annex table, owned by the new converter, holds that
		// table's own fields and joins.
		TableConvertor refTable = new TableConvertor(annexTable, ctx);
		FieldConvertor newFieldConvertor = new FieldConvertor(this, oldFK, null,
				refTable);
		fieldList.add(newFieldConvertor);
		return newFieldConvertor;
	}

	/**
	 * 创建字段转换器
	 * 
	 * @param fieldNode
	 *            字段节点
	 * @return FieldConvertor
	 **/

	public FieldConvertor createFieldConvertor(FieldNode fieldNode) {
		// A lookup that finds nothing fails with the field name followed by the field.notExist
		// message.
		IField field = DQLUtils.getField(table, fieldNode);
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldNode.getFieldName()
					+ mm.getMessage("field.notExist"));
		}
		// A field owned by another table is resolved through the foreign-key converter to that
		// table rather than here.
		if (field.getTable() != null && field.getTable() != table) {
			FieldConvertor fieldConvertor = getAnnexTableFK(field.getTable());
			// 用fk的引用表访问其中的字段
			return fieldConvertor.getFieldConvertor(fieldNode);
		}
		LevelFunction levelFunction = null;
		String levelName = fieldNode.getLevelName();
		// A level needs a concrete Field that defines a function with that name. A non-Field, or a
		// name that is not found, both raise syntax.unknownLevel.
		if (levelName != null) {
			if (field instanceof Field) {
				levelFunction = ((Field) field).getLevelFunctionByName(levelName);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(levelName
						+ mm.getMessage("syntax.unknownLevel"));
			}
			if (levelFunction == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(levelName
						+ mm.getMessage("syntax.unknownLevel"));
			}
		}
		return new FieldConvertor(this, field, levelFunction);
	}

	/**
	 * 创建字段转换器
	 * 
	 * @param fieldNode
	 *            字段节点
	 * @param rightFieldNode
	 *            字段节点
	 * @return FieldConvertor
	 **/

	public FieldConvertor createFieldConvertor(FieldNode fieldNode,
			FieldNode rightFieldNode) {
		IField field = DQLUtils.getField(table, fieldNode);
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldNode.getFieldName()
					+ mm.getMessage("field.notExist"));
		}
		if (field.getTable() != null && field.getTable() != table) {
			FieldConvertor fieldConvertor = getAnnexTableFK(field.getTable());
			return fieldConvertor.getFieldConvertor(fieldNode, rightFieldNode);
		}
		LevelFunction levelFunction = null;
		String levelName = fieldNode.getLevelName();
		if (levelName != null) {
			if (field instanceof Field) {
				levelFunction = ((Field) field).getLevelFunctionByName(levelName);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(levelName
						+ mm.getMessage("syntax.unknownLevel"));
			}
			if (levelFunction == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(levelName
						+ mm.getMessage("syntax.unknownLevel"));
			}
		}
		// The right-hand node is resolved relative to the left field and its level. The right
		// field's table becomes the referenced TableConvertor.
		IField rightField = DQLUtils.getRightField(field, levelFunction,
				rightFieldNode);
		if (rightField == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(rightFieldNode.getFieldName()
					+ mm.getMessage("field.notExist"));
		}
		TableConvertor refTable = new TableConvertor(rightField.getTable(), ctx);
		return new FieldConvertor(this, field, levelFunction, refTable);
	}

	/**
	 * 分析
	 * 
	 **/

	public void analyse() {
		// Converters created during this loop would break the for-each iterator, so all field
		// nodes must be registered before analyse runs.
		for (FieldConvertor fieldConvertor : fieldList) {
			fieldConvertor.analyse();
		}

	}

	/**
	 * 添加外键
	 * 
	 * @param field
	 *            IField
	 * @param level
	 *            LevelFunction
	 * @param refTable
	 *            TableConvertor
	 * @return String
	 **/

	public String addForeignKey(IField field, LevelFunction level,
			TableConvertor refTable) {
		// A plain Field adds its single source column. Any other field is cast to ForeignKey and
		// adds all of its columns, so another IField type throws ClassCastException.
		if (field instanceof Field) {
			addSelectField(((Field) field).getSource());
		} else {
			FieldList fieldList = ((ForeignKey) field).getFieldList();
			for (Field f : fieldList) {
				addSelectField(f.getSource());
			}
		}
		JoinOperation join = new JoinOperation(field, level, refTable);
		joinList.add(join);
		ITable t = refTable.getTable();
		// The join is named from the field and the referenced table: field dept joined to table
		// Dept gives dept@Dept.
		return field.getName() + "@" + t.getName();
	}

	/**
	 * 添加过滤器
	 * 
	 * @param exp
	 *            Expression
	 * @param ctx
	 *            Context
	 **/

	public void addFilter(Expression exp, Context ctx) {
		filterList.add(exp);
	}

	/**
	 * 获取连接字段名
	 * 
	 * @return String
	 **/

	public String getJoinFieldName() {
		return joinFieldName;
	}

	/**
	 * 设置连接字段名
	 * 
	 * @param fieldName
	 *            String
	 **/

	public void setJoinFieldName(String fieldName) {
		joinFieldName = fieldName;
	}

	/**
	 * 获取主键字段
	 * 
	 * @return String[]
	 **/

	public String[] getPrimaryKey() {
		// A key that is missing or empty fails with ds.lessKey. Otherwise the result holds the
		// source column names in key order.
		FieldList pk = table.getPKFieldList();
		if (pk == null || pk.size() == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}

		int len = pk.size();
		String[] fields = new String[len];
		for (int i = 0; i < len; ++i) {
			Field f = pk.get(i);
			fields[i] = f.getSource();
		}
		return fields;
	}

	/**
	 * 获取主键字段
	 * 
	 * @param count
	 *            计数
	 * @return String[]
	 **/

	public String[] getPrimaryKey(int count) {
		FieldList pk = table.getPKFieldList();
		// The first count key columns are returned. For a key (a, b, c) and count 2, the result
		// holds the sources of a and b. A count larger than the key fails with
		// dw.segFieldNotMatch, and a count of zero gives an empty array.
		if (pk == null || pk.size() < count) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("dw.segFieldNotMatch"));
		}

		String[] fields = new String[count];
		for (int i = 0; i < count; ++i) {
			Field f = pk.get(i);
			fields[i] = f.getSource();
		}
		return fields;
	}

	void addSelectField(String field) {
		// Duplicates are dropped and first-seen order is kept, so a key column shared by several
		// joins is selected once.
		if (!this.selectFieldList.contains(field)) {
			this.selectFieldList.add(field);
		}
	}
}
