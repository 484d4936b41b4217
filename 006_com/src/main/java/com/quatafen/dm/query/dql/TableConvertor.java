/*
 * Builds a cursor over one logical table whose source is an in-memory Sequence or a Pseudo table,
 * shaped by everything registered on it beforehand. Field nodes are resolved into cached
 * FieldConvertor objects, and fields of annex tables are routed through a primary-key join to a
 * child TableConvertor. Foreign-key references add joins and the source fields they need, and
 * filters are collected in order. analyse() checks the fields against visibility, and cursor()
 * reads these lists at call time, so registration must come first. cursor() picks the columns,
 * optionally splits the source to line up with a multipath cursor, applies merge joins (pjoin) or
 * batched lookup joins (join), then applies the filters.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.IMultipath;
import com.quatafen.dm.cursor.MultipathCursors;
import com.quatafen.dm.op.Operable;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.ForeignKeyList;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableVisibility;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.expression.Expression;
import com.quatafen.pseudo.Pseudo;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 对表对象转换的运行时对象
 *
 */
class TableConvertor {
	private ITable table; // 对应的逻辑表对象
	private List<String> invisibleFieldList; // 属性不可见字段名集合
	private Object sourceObject; // 原表对象
	private Context ctx;
	/**
	 * Cache of convertors for this table, searched in order by the getFieldConvertor methods so
	 * that a compatible request reuses an existing entry; it also holds the convertors created for
	 * annex-table keys.
	 */
	private ArrayList<FieldConvertor> fieldList = new ArrayList<FieldConvertor>();
	
	private String joinFieldName;
	private ArrayList<Expression> filterList = new ArrayList<Expression>(); // 过滤表达式集合
	private ArrayList<JoinOperation> joinList = new ArrayList<JoinOperation>(); // 关联表的操作集合
	/**
	 * Kept free of duplicates by addSelectField; cursor() appends these after the key fields.
	 */
	private ArrayList<String> selectFieldList = new ArrayList<String>(); // 需要返回的字段名集合
	
	public TableConvertor(ITable table, Context ctx) {
		this.table = table;
		this.ctx = ctx;
		sourceObject = table.getSourceObject();
		// Only these two source types are accepted, because cursor() later casts the source to one
		// of them.
		if (!(sourceObject instanceof Sequence || sourceObject instanceof Pseudo)) {
			MessageManager mm = ParseMessage.get();
			String msg = mm.getMessage("config.tableSourceError", table.getName());
			throw new RQException(msg);
		}
	}
	
	/**
	 * 获取逻辑表对象
	 */
	public ITable getTable() {
		return table;
	}

	/**
	 * 设置表的可见性，记录不可见字段
	 */
	public void setTableVisibility(TableVisibility visibility) {
		// Replaces any earlier list; analyse() compares these names with convertor names ignoring
		// case.
		this.invisibleFieldList = visibility.getInvisibleFieldList();
	}
	
	/**
	 * 获取伪表对象
	 * @return
	 */
	public Pseudo getPseudoTable() {
		if (sourceObject instanceof Pseudo) {
			return (Pseudo)sourceObject;
		} else {
			return null;
		}
	}
	
	/**
	 * 根据表上的上下文计算返回表的数据
	 * @return
	 */
	private Sequence getSourceData() {
		// Fetches the whole reference table into memory with its key fields included, since the
		// lookup join in cursor() matches rows on the reference table's primary key.
		return cursor(true).fetch();
	}

	/**
	 * 根据字段节点创建字段转换对象
	 * @param fieldNode
	 * @return
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		// Linear scan, so the first compatible convertor wins and a new one is only created and
		// cached when none matches.
		for (FieldConvertor fieldConvertor : fieldList) {
			if (fieldConvertor.isCompatible(fieldNode)) {
				return fieldConvertor;
			}
		}
		
		FieldConvertor fieldConvertor = createFieldConvertor(fieldNode);
		fieldList.add(fieldConvertor);
		return fieldConvertor;
	}

	/**
	 * 根据字段节点和外键引用字段节点创建字段转换对象
	 * @param fieldNode
	 * @param rightFieldNode 外键引用字段
	 * @return
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		for (FieldConvertor fieldConvertor : fieldList) {
			if (fieldConvertor.isCompatible(fieldNode, rightFieldNode)) {
				return fieldConvertor;
			}
		}
		
		FieldConvertor fieldConvertor = createFieldConvertor(fieldNode, rightFieldNode);
		fieldList.add(fieldConvertor);
		return fieldConvertor;
	}
	
	/**
	 * 获取附表外键的转换对象
	 * @param annexTable
	 * @return
	 */
	private FieldConvertor getAnnexTableFK(Table annexTable) {
		// The cast requires this table to be a Table; this is reached only when a field belongs to
		// a different table than this one.
		Table table = (Table)this.table;
		ForeignKey foreignKey = null;
		ForeignKeyList fkList = table.getForeignKeyList();
		if (fkList != null) {
			for (ForeignKey fk : fkList) {
				// A declared foreign key is used only if it is marked primary and refers to this
				// exact annex table object.
				if (fk.getRefTable() == annexTable && fk.isPrimary()) {
					foreignKey = fk;
					break;
				}
			}
		}
		// Otherwise a key is synthesised that joins this table's primary key to the annex table's
		// primary key; for an annex table named B it is called "FK_B". It is not added to the
		// table's key list.
		if (foreignKey == null) {
			foreignKey = new ForeignKey(annexTable.getLogicMetaData());
			foreignKey.setName("FK_" + annexTable.getName());
			foreignKey.setFieldNameList(table.getPK());
			foreignKey.setRefTableName(annexTable.getName());
			foreignKey.setRefFieldNameList(annexTable.getPK());
			foreignKey.setTable(table);
			foreignKey.setFieldList(table.getPKFieldList());
			foreignKey.setRefTable(annexTable);
			foreignKey.setRefFieldList(annexTable.getPKFieldList());
		}
		
		for (FieldConvertor fieldConvertor : fieldList) {
			if (fieldConvertor.isCompatible(foreignKey)) {
				return fieldConvertor;
			}
		}
		
		// Each new annex key gets its own convertor for the annex table, through which the annex
		// fields are later resolved.
		TableConvertor refTable = new TableConvertor(annexTable, ctx);
		FieldConvertor fieldConvertor = new FieldConvertor(this, foreignKey, null, refTable);
		fieldList.add(fieldConvertor);
		return fieldConvertor;
	}

	/**
	 * 根据字段节点创建FieldConvertor
	 * @param fieldNode
	 * @return
	 */
	public FieldConvertor createFieldConvertor(FieldNode fieldNode) {
		IField field = DQLUtils.getField(table, fieldNode);
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldNode.getFieldName() + mm.getMessage("field.notExist"));
		}
		if (field.getTable() != null && field.getTable() != table) { // 附表的字段计算按分表关联组织树编译表达式
			// The annex key's convertor resolves the field against the annex table, so several
			// annex fields reuse the same cached key convertor.
			FieldConvertor fieldConvertor = getAnnexTableFK(field.getTable());
			return fieldConvertor.getFieldConvertor(fieldNode);
		}
		LevelFunction level = null;
		String levelName = fieldNode.getLevelName();
		// A level name is accepted only on a plain Field that defines it; on any other field kind,
		// or when the name is unknown, parsing fails.
		if (levelName != null) {
			if (field instanceof Field) {
				level = ((Field) field).getLevelFunctionByName(levelName);
				if (level == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
				}
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
			}
		}
		return new FieldConvertor(this, field, level);
	}
	
	/**
	 * 根据字段节点和外键引用字段节点创建FieldConvertor
	 * @param fieldNode
	 * @param rightFieldNode 外键引用字段
	 * @return
	 */
	public FieldConvertor createFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		IField field = DQLUtils.getField(table, fieldNode);
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldNode.getFieldName() + mm.getMessage("field.notExist"));
		}
		if (field.getTable() != null && field.getTable() != table) { // 附表的字段计算按分表关联组织树编译表达式
			// Same annex routing as the single-node variant, passing the referenced field node
			// along.
			FieldConvertor fieldConvertor = getAnnexTableFK(field.getTable());
			return fieldConvertor.getFieldConvertor(fieldNode, rightFieldNode);
		}
		LevelFunction level = null;
		String levelName = fieldNode.getLevelName();
		if (levelName != null) {
			if (field instanceof Field) {
				level = ((Field) field).getLevelFunctionByName(levelName);
				if (level == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
				}
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(levelName + mm.getMessage("syntax.unknownLevel"));
			}
		}
		// The referenced field is found from the local field and its level; its table becomes the
		// target of the new reference convertor.
		IField rightField = DQLUtils.getRightField(field, level, rightFieldNode);
		if (rightField == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(rightFieldNode.getFieldName() + mm.getMessage("field.notExist"));
		}
		TableConvertor refTable = new TableConvertor(rightField.getTable(), ctx);
		return new FieldConvertor(this, field, level, refTable);
	}
	
	/**
	 * 分析查询对象表中的字段是否超出权限控制范围
	 */
	public void analyse() {
		List<String> invisibleFieldList = this.invisibleFieldList;
		// Without visibility rules every convertor is analysed. Otherwise a convertor whose name
		// matches an invisible name, for example "Salary" against "salary", aborts the whole
		// analysis before its own analyse runs.
		if (invisibleFieldList == null) {
			for (FieldConvertor field : fieldList) {
				field.analyse();
			}
		} else {
			for (FieldConvertor field : fieldList) {
				String fieldName = field.getFieldName();
				for (String invisibleField : invisibleFieldList) {
					if (fieldName.equalsIgnoreCase(invisibleField)) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(fieldName + mm.getMessage("field.invisible"));
					}
				}
	
				field.analyse();
			}
		}
	}

	/**
	 * 添加外键字段引用
	 * @param field
	 * @param level 表示层次的时间函数
	 * @param tableConvertor 外表转换对象
	 * @return 返回外键字段的实际名字
	 */
	public String addForeignKey(IField field, LevelFunction level, TableConvertor tableConvertor) {
		// Any non-Field must be a ForeignKey here. All of its source fields are selected so the
		// join expressions built in cursor() can read them, while a plain field selects only its
		// own source.
		if (!(field instanceof Field)) {
			FieldList fieldList = ((ForeignKey)field).getFieldList();
			for (Field srcField : fieldList) {
				addSelectField(srcField.getSource());
			}
		} else {
			addSelectField(((Field)field).getSource());
		}
		
		// Joins are applied by cursor() in the order they are added here.
		JoinOperation join = new JoinOperation(field, level, tableConvertor);
		joinList.add(join);

		ITable refTable = tableConvertor.getTable();
		// Gives for example "dept@Department" for field dept referring to table Department, the
		// same name cursor() uses for the column holding the joined record.
		return field.getName() + "@" + refTable.getName();
	}
	
	/**
	 * 添加过滤表达式
	 * @param exp
	 * @param ctx
	 */
	public void addFilter(Expression exp, Context ctx) {
		// Filters are applied by cursor() in insertion order, after all joins.
		filterList.add(exp);
	}
	
	/**
	 * 获取在子查询中参与关联的字段名
	 * @return
	 */
	public String getJoinFieldName() {
		return joinFieldName;
	}

	/**
	 * 设置在子查询中参与关联的字段名
	 * @param joinFieldName 字段名
	 */
	public void setJoinFieldName(String joinFieldName) {
		this.joinFieldName = joinFieldName;
	}

	/**
	 * 获取主键字段集合
	 */
	public String[] getPrimaryKey() {
		FieldList pkList = table.getPKFieldList();
		// Source names come back in key order; a table without a key is an error.
		if (pkList == null || pkList.size() == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}

		int count = pkList.size();
		String []pks = new String[count];
		for (int i = 0; i < count; ++i) {
			pks[i] = pkList.get(i).getSource();
		}

		return pks;
	}
	
	/**
	 * 获取前几个主键字段
	 * @param count 主键字段个数
	 */
	public String[] getPrimaryKey(int count) {
		FieldList pkList = table.getPKFieldList();
		// Returns the first count key sources, e.g. count 2 on a three-field key gives the first
		// two; a key shorter than count is an error.
		if (pkList == null || pkList.size() < count) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("dw.segFieldNotMatch"));
		}

		String []pks = new String[count];
		for (int i = 0; i < count; ++i) {
			pks[i] = pkList.get(i).getSource();
		}

		return pks;
	}
	
	/**
	 * 根据表上的上下文设置和过滤条件生成游标
	 * @param containKey 是否包含主键
	 * @return
	 */
	public ICursor cursor(boolean containKey) {
		return cursor(containKey, null);
	}

	/**
	 * 根据表上的上下文设置和过滤条件生成游标
	 * @param containKey 是否包含主键
	 * @param syncCursor 依此游标的分段信息对它自己生成对应段的游标
	 * @return
	 */
	public ICursor cursor(boolean containKey, ICursor syncCursor) {
		ArrayList<String> fieldNameList = new ArrayList<String>();
		// Key fields come first and selected fields follow without repeats, e.g. key [id] and
		// selected [name, id] give [id, name].
		if (containKey) {
			FieldList fieldList = table.getPKFieldList();
			for(Field field : fieldList) {
				fieldNameList.add(field.getSource());
			}
		}
		
		for (String field : selectFieldList) {
			if (!fieldNameList.contains(field)) {
				fieldNameList.add(field);
			}
		}
		
		String[] fields = new String[fieldNameList.size()];
		fieldNameList.toArray(fields);
		
		Operable operable;
		// A Pseudo is used as is; its column list is applied only at the end through its own
		// cursor call.
		if (sourceObject instanceof Pseudo) {
			operable = (Pseudo)sourceObject;
		} else {
			Sequence seq = (Sequence)sourceObject;
			
			// With a multipath sync cursor the sequence is split into segments by primary key so
			// that each path covers matching key ranges.
			if (syncCursor instanceof MultipathCursors) {
				FieldList pkList = table.getPKFieldList();
				int keyCount = pkList.size();
				String []keys = new String[keyCount];
				for (int k = 0; k < keyCount; ++k) {
					keys[k] = pkList.get(k).getSource();
				}
				operable = createSyncCursor(seq, keys, (MultipathCursors)syncCursor, ctx);
			} else {
				operable = seq.cursor();
			}
		}
		
		int joinCount = joinList.size();
		if (joinCount > 0) {
			ArrayList<String> fkNameList = new ArrayList<String>(joinCount);
			ArrayList<Expression[]> fkExpsList = new ArrayList<Expression[]>();
			ArrayList<Sequence> refTableList = new ArrayList<Sequence>();
			ArrayList<Expression[]> keyExpsList = new ArrayList<Expression[]>();
			
			for (JoinOperation join : joinList) {
				IField field = join.getField();
				LevelFunction level = join.getLevel();
				TableConvertor tableConvertor = join.getTableConvertor();
				ITable refTable = tableConvertor.getTable();
				
				boolean isMerge = false;
				Expression []exps;
				if (!(field instanceof Field)) { // 外键
					ForeignKey fk = (ForeignKey)field;
					// A foreign key is merge-joined only when both tables are sorted and the key
					// itself allows merging.
					if (refTable.isSorted() && table.isSorted()) {
						isMerge = fk.isMergeJoin();
					}
					
					FieldList fieldList = fk.getFieldList();
					int size = fieldList.size();
					exps = new Expression[size];
					for (int i = 0; i < size; ++i) {
						Field srcField = fieldList.get(i);
						// "~." reads the field from the current record, one expression per key
						// field.
						String source = "~." + FieldConvertor.getFieldValueRefExp(srcField);
						exps[i] = new Expression(ctx, source);
					}
				} else { // 普通字段
					String source = "~." + FieldConvertor.getFieldValueRefExp((Field)field);
					if (level != null) {
						source = DQLUtils.convert(source, level);
					}
					exps = new Expression[]{new Expression(ctx, source)};
					
					// A plain field is merge-joined only when both tables are sorted and it is the
					// very same object as this table's first key field.
					if (tableConvertor.getTable().isSorted() && table.isSorted()) {
						FieldList pkList = table.getPKFieldList();
						isMerge = (pkList != null && pkList.get(0) == field);
					}
				}
				
				String fkName = field.getName() + "@" + refTable.getName();
				// add caution：join字段既然付给了表达式，这个字段就应该在此取数
				FieldList pkList = refTable.getPKFieldList();
				int pkCount = pkList.size();
				Expression []keyExps = new Expression[pkCount];
				for (int i = 0; i < pkCount; ++i) {
					Field key = pkList.get(i);
					String source = "~." + FieldConvertor.getFieldValueRefExp(key);
					keyExps[i] = new Expression(ctx, source);
				}

				if (isMerge) {
					// The reference cursor gets the same sync cursor so its segments line up with
					// this table's; "~" stores the whole reference record under the join name.
					ICursor []cursors = new ICursor[]{tableConvertor.cursor(true, syncCursor)};
					Expression [][]refKeyExps = new Expression[][]{keyExps};
					Expression []curExps = new Expression[]{new Expression("~")};
					Expression [][]refExps = new Expression[][]{curExps};
					String [][]dimNames = new String[][]{new String[]{fkName}};
					String opt = null;
					// Option "t" is passed when the reference table has a time key.
					if (refTable instanceof Table && ((Table)refTable).isHasTimeKey()) {
						opt = "t";
					}
					operable = operable.pjoin(null, exps, null, null, cursors, new String[1], refKeyExps,
						refExps, dimNames, opt, ctx);
				}else {
					// Lookup joins are collected so that they are applied together in one join
					// call below.
					Sequence refData = tableConvertor.getSourceData();
					fkNameList.add(fkName);
					fkExpsList.add(exps);
					refTableList.add(refData);
					keyExpsList.add(keyExps);
				}
			}
			
			int fkCount = fkNameList.size();
			if (fkCount > 0) {
				Expression [][]fkExps = new Expression[fkCount][];
				Sequence []dimTables = new Sequence[fkCount];
				Expression [][]keyExps = new Expression[fkCount][];
				fkExpsList.toArray(fkExps);
				keyExpsList.toArray(keyExps);

				Expression [][]dimExps = new Expression[fkCount][];
				String [][]dimNames = new String[fkCount][];
				for (int i = 0; i < fkCount; ++i) {
					dimTables[i] = refTableList.get(i);
					dimExps[i] = new Expression[]{new Expression("~")};
					dimNames[i] = new String[]{fkNameList.get(i)};
				}

				operable = operable.join(null, null, fkExps, dimTables, keyExps, dimExps, dimNames, null, ctx);
			}
		}
		
		for (Expression exp : filterList) {
			operable = operable.select(null, exp, null, ctx);
		}
		if (operable instanceof ICursor) {
			return (ICursor)operable;
		} else {
			// A Pseudo cursor with no requested columns falls back to the first key field, or to
			// null when the table has no key.
			if (fields.length == 0) {
				FieldList pkList = table.getPKFieldList();
				if (pkList == null || pkList.size() == 0) {
					fields = null;
				} else {
					fields = new String[]{pkList.get(0).getSource()};
				}
			}
			return ((Pseudo)operable).cursor(null, fields);
		}
	}
	
	/**
	 * Splits the sequence into as many cursors as the sync cursor has paths, using each path's
	 * first key values as segment boundaries.
	 */
	private static ICursor createSyncCursor(Sequence seq, String []keys, IMultipath mcs, Context ctx) {
		ICursor []cursors = mcs.getParallelCursors();
		int pathCount = cursors.length;
		// With a single path the whole sequence becomes the one segment.
		if (pathCount == 1) {
			ICursor []resultCursors = new ICursor[]{seq.cursor()};
			return new MultipathCursors(resultCursors, ctx);
		}
		
		int len = seq.length();
		int fcount = keys.length;
		Object[][] minValues = new Object[pathCount][];
		for (int i = 0; i < pathCount; i++) {
			// Each path is peeked for its first record, whose first fcount fields are taken as the
			// key values; an empty path raises an error.
			Sequence data = cursors[i].peek(1);
			if (data == null)
				throw new RQException("Less data.");

			BaseRecord r = (BaseRecord)data.get(1);
			Object[] vals = new Object[fcount];
			minValues[i] = vals;
			for (int f = 0; f < fcount; ++f) {
				vals[f] = r.getNormalFieldValue(f);
			}
		}

		ICursor []resultCursors = new ICursor[pathCount];
		Expression []exps = new Expression[fcount];
		for (int f = 0; f < fcount; f++) {
			exps[f] = new Expression(ctx, keys[f]);
		}

		int start = 1;
		for (int i = 1; i < pathCount; i++) {
			// The position of path i's first key in the sequence, searched from the previous
			// boundary, ends segment i-1 and starts segment i; a negative result is negated before
			// use.
			int index = (Integer)seq.pselect(exps, minValues[i], start, "s", ctx);
			if (index < 0) {
				index = -index;
			}

			resultCursors[i - 1] = seq.cursor(start, index);
			start = index;
		}

		// Segment ends are exclusive, as len + 1 on the last one shows; e.g. length 10 with
		// boundaries 4 and 8 gives [1,4), [4,8) and [8,11).
		resultCursors[pathCount - 1] = seq.cursor(start, len + 1);
		return new MultipathCursors(resultCursors, ctx);
	}

	/**
	 * 添加返回字段
	 * @param fieldName
	 */
	void addSelectField(String fieldName) {
		// Keeps the list free of duplicates so that each source column is requested only once.
		if (!selectFieldList.contains(fieldName)) {
			selectFieldList.add(fieldName);
		}
	}
}
