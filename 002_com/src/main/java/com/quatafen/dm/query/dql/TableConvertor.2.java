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
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.expression.Expression;
import com.quatafen.pseudo.Pseudo;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

/**
 * 表对象
 *
 */
class TableConvertor {
	private ITable table;
	private Object sourceObject;
	private Context ctx;

	// 基于当前表的字段
	private ArrayList<FieldConvertor> fieldList;
	private String joinFieldName;

	private ArrayList<Expression> filterList;
	private ArrayList<JoinOperation> joinList;
	private ArrayList<String> selectFieldList;

	public TableConvertor(ITable table, Context ctx) {
		this.fieldList = new ArrayList<FieldConvertor>();
		this.filterList = new ArrayList<Expression>();
		this.joinList = new ArrayList<JoinOperation>();
		this.selectFieldList = new ArrayList<String>();

		this.table = table;
		this.ctx = ctx;

		sourceObject = table.getSourceObject();
		// Only sequences and pseudo tables are accepted as sources; rejecting anything else here
		// lets later code cast sourceObject to one of these two.
		if ((sourceObject instanceof Sequence) || (sourceObject instanceof Pseudo)) {
		} else {
			MessageManager mm = ParseMessage.get();
			String msg = mm.getMessage("config.tableSourceError", table.getName());
			throw new RQException(msg);
		}
	}

	public ITable getTable() {
		return table;
	}

	public Pseudo getPseudoTable() {
		if (sourceObject instanceof Pseudo) {
			return (Pseudo) sourceObject;
		} else {
			return null;
		}
	}

	/**
	 * 取源数据
	 * @return Sequence
	 */
	private Sequence getSourceData() {
		// Loads the whole table, key fields included, into memory; the hash-style join below needs
		// the referenced rows as a sequence.
		ICursor cursor = cursor(true);
		Sequence sequence = cursor.fetch();
		return sequence;
	}

	/**
	 * Reuses a convertor for an equivalent field node, so each field is analysed and joined only
	 * once per table.
	 */
	public FieldConvertor getFieldConvertor(FieldNode fieldNode) {
		for (FieldConvertor fc : fieldList) {
			if (fc.isCompatible(fieldNode)) {
				return fc;
			}
		}

		FieldConvertor c = createFieldConvertor(fieldNode);
		fieldList.add(c);
		return c;
	}

	public FieldConvertor getFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		for (FieldConvertor fc : fieldList) {
			if (fc.isCompatible(fieldNode, rightFieldNode)) {
				return fc;
			}
		}

		FieldConvertor c = createFieldConvertor(fieldNode, rightFieldNode);
		fieldList.add(c);
		return c;
	}

	/**
	 * Finds the convertor that reaches fields of an annex table. A declared primary foreign key to
	 * that table wins; otherwise one is built matching this table's primary key to the annex
	 * table's primary key.
	 */
	private FieldConvertor getAnnexTableFK(Table annexTable) {
		Table table = (Table) this.table;
		ForeignKey fk = null;
		ForeignKeyList fkList = table.getForeignKeyList();
		if (fkList != null) {
			for (ForeignKey tFk : fkList) {
				if (tFk.getRefTable() == annexTable && tFk.isPrimary()) {
					fk = tFk;
					break;
				}
			}
		}

		if (fk == null) {
			fk = new ForeignKey(annexTable.getLogicMetaData());
			fk.setName("FK_" + annexTable.getName());
			fk.setFieldNameList(table.getPK());
			fk.setRefTableName(annexTable.getName());
			fk.setRefFieldNameList(annexTable.getPK());
			fk.setTable(table);
			fk.setFieldList(table.getPKFieldList());
			fk.setRefTable(annexTable);
			fk.setRefFieldList(annexTable.getPKFieldList());
		}

		for (FieldConvertor fc : fieldList) {
			if (fc.isCompatible(fk)) {
				return fc;
			}
		}

		// Created once; later lookups find it in fieldList through the compatibility check above.
		TableConvertor refTables = new TableConvertor(annexTable, ctx);
		FieldConvertor c = new FieldConvertor(this, fk, null, refTables);
		fieldList.add(c);
		return c;
	}

	public FieldConvertor createFieldConvertor(FieldNode fieldNode) {
		FieldConvertor fc;
		IField field = DQLUtils.getField(table, fieldNode);
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldNode.getFieldName() + mm.getMessage("field.notExist"));
		} else if (field.getTable() == null || field.getTable() == table) {
			LevelFunction level = null;
			String levelName = fieldNode.getLevelName();
			// A level name is accepted only on a plain Field that defines a level function of that
			// name; otherwise parsing fails.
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

			fc = new FieldConvertor(this, field, level);
		} else {
			FieldConvertor annexTableFk = getAnnexTableFK(field.getTable());
			fc = annexTableFk.getFieldConvertor(fieldNode);
		}

		return fc;
	}

	public FieldConvertor createFieldConvertor(FieldNode fieldNode, FieldNode rightFieldNode) {
		FieldConvertor fc;
		IField field = DQLUtils.getField(table, fieldNode);
		if (field == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(fieldNode.getFieldName() + mm.getMessage("field.notExist"));
		} else if (field.getTable() == null || field.getTable() == table) {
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

			IField rightField = DQLUtils.getRightField(field, level, rightFieldNode);
			if (rightField == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(rightFieldNode.getFieldName() + mm.getMessage("field.notExist"));
			}

			// The right-hand field's table becomes the referenced table of the new convertor.
			TableConvertor refTableConvertor = new TableConvertor(rightField.getTable(), ctx);
			fc = new FieldConvertor(this, field, level, refTableConvertor);
		} else {
			FieldConvertor annexTableFk = getAnnexTableFK(field.getTable());
			fc = annexTableFk.getFieldConvertor(fieldNode, rightFieldNode);
		}

		return fc;
	}

	public void analyse() {
		for (FieldConvertor fc : fieldList) {
			fc.analyse();
		}
	}

	/**
	 * Adds the foreign key's source columns to the selected fields so the join expressions can
	 * read them. The returned "field@table" name is the field under which the referenced record is
	 * stored.
	 */
	public String addForeignKey(IField field, LevelFunction level, TableConvertor tableConvertor) {
		if (field instanceof Field) {
			addSelectField(((Field) field).getSource());
		} else {
			ForeignKey fk = (ForeignKey) field;
			FieldList fieldList = fk.getFieldList();
			for (Field f : fieldList) {
				addSelectField(f.getSource());
			}
		}

		JoinOperation join = new JoinOperation(field, level, tableConvertor);
		joinList.add(join);
		ITable refTable = tableConvertor.getTable();
		return field.getName() + "@" + refTable.getName();
	}

	public void addFilter(Expression exp, Context ctx) {
		filterList.add(exp);
	}

	public String getJoinFieldName() {
		return joinFieldName;
	}

	public void setJoinFieldName(String joinFieldName) {
		this.joinFieldName = joinFieldName;
	}

	public String[] getPrimaryKey() {
		FieldList pkList = table.getPKFieldList();
		if (pkList == null || pkList.size() == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("ds.lessKey"));
		}

		int count = pkList.size();
		String[] pks = new String[count];
		for (int i = 0; i < count; ++i) {
			pks[i] = pkList.get(i).getSource();
		}

		return pks;
	}

	public String[] getPrimaryKey(int count) {
		FieldList pkList = table.getPKFieldList();
		// Fewer key fields than requested is an error; extra key fields are ignored.
		if (pkList == null || pkList.size() < count) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("dw.segFieldNotMatch"));
		}

		String[] pks = new String[count];
		for (int i = 0; i < count; ++i) {
			pks[i] = pkList.get(i).getSource();
		}

		return pks;
	}

	public ICursor cursor(boolean containKey) {
		return cursor(containKey, null);
	}

	public ICursor cursor(boolean containKey, ICursor syncCursor) {
		// 源字段
		String[] fields;
		ArrayList<String> fieldNameList = new ArrayList<String>();

		// 主键
		if (containKey) {
			// Key fields come first, then selected fields not already listed, so the key keeps the
			// leading positions.
			FieldList fieldList = table.getPKFieldList();
			for (Field field : fieldList) {
				fieldNameList.add(field.getSource());
			}
		}

		// 加入select指定字段
		for (String field : selectFieldList) {
			if (!fieldNameList.contains(field)) {
				fieldNameList.add(field);
			}
		}

		fields = new String[fieldNameList.size()];
		fieldNameList.toArray(fields);

		Operable operable;
		if (sourceObject instanceof Pseudo) {
			operable = (Pseudo) sourceObject;
		} else {
			Sequence seq = (Sequence) sourceObject;
			// With a multipath main cursor, this table is split on the same key boundaries so each
			// path joins only its matching range.
			if (syncCursor instanceof MultipathCursors) {
				FieldList pkList = table.getPKFieldList();
				int keyCount = pkList.size();
				String[] keys = new String[keyCount];
				for (int k = 0; k < keyCount; ++k) {
					keys[k] = pkList.get(k).getSource();
				}

				operable = createSyncCursor(seq, keys, (MultipathCursors) syncCursor, ctx);
			} else {
				operable = seq.cursor();
			}
		}

		// 关联
		int joinCount = joinList.size();
		if (joinCount > 0) {
			Expression[][] fkExps;
			Sequence[] fks;
			Expression[][] keyExps;

			ArrayList<String> fkNameList = new ArrayList<String>(joinCount);
			ArrayList<Expression[]> fkExpsList = new ArrayList<Expression[]>();
			ArrayList<Sequence> refTableList = new ArrayList<Sequence>();
			ArrayList<Expression[]> keyExpsList = new ArrayList<Expression[]>();

			for (JoinOperation join : joinList) {
				IField field = join.getField();
				LevelFunction level = join.getLevel();
				TableConvertor tableConvertor = join.getTableConvertor();
				ITable refTable = tableConvertor.getTable();

				// 外键表达式
				Expression[] exps;

				boolean isMerge = false;// 是否归并。主键-主键的连接
				if (field instanceof Field) {
					String source = "~." + FieldConvertor.getFieldValueRefExp((Field) field);
					if (level != null) {
						source = DQLUtils.convert(source, level);
					}

					exps = new Expression[] { new Expression(ctx, source) };

					// 主键是不是只用这一个字段。主键-主键的连接
					FieldList pkList = field.getTable().getPKFieldList();
					// Merge join only when this field alone is the whole primary key of its table.
					isMerge = (pkList != null && pkList.size() == 1 && pkList.get(0) == field);
				} else {
					ForeignKey fk = (ForeignKey) field;
					isMerge = fk.isMergeJoin();

					FieldList fieldList = fk.getFieldList();
					int size = fieldList.size();
					exps = new Expression[size];
					for (int i = 0; i < size; ++i) {
						Field srcField = fieldList.get(i);
						String source = "~." + FieldConvertor.getFieldValueRefExp(srcField);
						exps[i] = new Expression(ctx, source);
					}
				}

				// 外键连接引用表，按引用表主键顺序排列
				String fkName = field.getName() + "@" + refTable.getName();
				FieldList pkList = refTable.getPKFieldList();
				int pkCount = pkList.size();
				Expression[] keyExps2 = new Expression[pkCount];
				for (int i = 0; i < pkCount; ++i) {
					Field key = pkList.get(i);
					String source = "~." + FieldConvertor.getFieldValueRefExp(key);
					keyExps2[i] = new Expression(ctx, source);
				}

				if (isMerge) {
					// The referenced table is read as a cursor aligned with syncCursor and merged
					// in key order instead of being loaded into memory.
					ICursor[] srcCursor = new ICursor[] { tableConvertor.cursor(true, syncCursor) };
					Expression[][] cpxsrcKeyExps = new Expression[][] { keyExps2 };
					Expression[] curExps = new Expression[] { new Expression("~") };
					Expression[][] cpxsrcExps = new Expression[][] { curExps };
					String[][] dimNames = new String[][] { { fkName } };

					String opt = null;
					if (refTable instanceof Table && ((Table) refTable).isHasTimeKey()) {
						opt = "t"; // 字典表带有时间有效段，允许主键重复
					}
					// 没有序号列，按原始顺序归并
					operable = operable.pjoin(null, exps, null, null, srcCursor, new String[1],
							cpxsrcKeyExps, cpxsrcExps, dimNames, opt, ctx);
				} else {
					// Non-merge joins are only collected here and run as a single join call after
					// the loop.
					Sequence refData = tableConvertor.getSourceData();

					fkNameList.add(fkName);
					fkExpsList.add(exps);
					refTableList.add(refData);
					keyExpsList.add(keyExps2);
				}
			}

			// 保存外键表达式到数组
			int fkCount = fkNameList.size();
			if (fkCount > 0) {
				fkExps = new Expression[fkCount][];
				fks = new Sequence[fkCount];
				keyExps = new Expression[fkCount][];
				fkExpsList.toArray(fkExps);
				keyExpsList.toArray(keyExps);

				Expression[][] dimExps = new Expression[fkCount][];
				String[][] dimNames = new String[fkCount][];

				for (int i = 0; i < fkCount; ++i) {
					fks[i] = refTableList.get(i);
					dimExps[i] = new Expression[] { new Expression("~") };
					dimNames[i] = new String[] { fkNameList.get(i) };
				}

				// Each match stores the whole referenced record ("~") in a new field named
				// "field@table".
				operable = operable.join(null, null, fkExps, fks, keyExps, dimExps, dimNames, null, ctx);
			}
		}

		// 过滤条件
		for (Expression exp : filterList) {
			// Filters run after the joins, so they can use joined fields.
			operable = operable.select(null, exp, null, ctx);
		}

		// A sequence source is already a cursor here; a pseudo table is turned into one with the
		// field list passed down.
		if (operable instanceof ICursor) {
			return (ICursor) operable;
		} else {
			// 无字段时取第一个主键字段
			if (fields.length == 0) {
				FieldList pkList = table.getPKFieldList();
				if (pkList == null || pkList.size() == 0) {
					fields = null;
				} else {
					fields = new String[] { pkList.get(0).getSource() };
				}
			}

			return ((Pseudo) operable).cursor(null, fields);
		}
	}

	/**
	 * 基于已并行的主表游标，创建同步的维表游标
	 * @param seq 维表
	 * @param keys 主键字段数组
	 * @param mcs 主表游标
	 * @param ctx 计算上下文
	 * @return 多路游标
	 */
	private static ICursor createSyncCursor(Sequence seq, String[] keys, IMultipath mcs, Context ctx) {
		// Path 0 starts at row 1 and path i starts where the lowest key of main path i falls, so
		// the ranges cover every row exactly once.
		ICursor[] cursors = mcs.getParallelCursors();
		int pathCount = cursors.length;

		// One path needs no split.
		if (pathCount == 1) {
			ICursor[] resultCursors = new ICursor[] { seq.cursor() };
			return new MultipathCursors(resultCursors, ctx);
		}

		int len = seq.length();
		int fcount = keys.length;
		Object[][] minValues = new Object[pathCount][];
		for (int i = 0; i < pathCount; ++i) {
			// The first record of each path holds its lowest key; an empty path fails with "Less
			// data.".
			Sequence data = cursors[i].peek(1);
			if (data == null) {
				throw new RQException("Less data.");
			}

			BaseRecord r = (BaseRecord) data.get(1);
			Object[] vals = new Object[fcount];
			minValues[i] = vals;
			for (int f = 0; f < fcount; ++f) {
				// Reads the first fcount field values, so main records must carry the key fields
				// first, in the same order as keys.
				vals[f] = r.getNormalFieldValue(f);
			}
		}

		ICursor[] resultCursors = new ICursor[pathCount];
		Expression[] exps = new Expression[fcount];
		for (int f = 0; f < fcount; ++f) {
			exps[f] = new Expression(ctx, keys[f]);
		}

		int start = 1;
		for (int i = 1; i < pathCount; ++i) {
			// A negative result from the sorted search is made positive and used as the boundary.
			int index = (Integer) seq.pselect(exps, minValues[i], start, "s", ctx);
			if (index < 0) {
				index = -index;
			}

			// The end is exclusive. With 10 rows and boundaries 4 and 8, three paths get rows 1-3,
			// 4-7 and 8-10.
			resultCursors[i - 1] = seq.cursor(start, index);
			start = index;
		}

		// len + 1 because the end is exclusive, so the last path reaches row len.
		resultCursors[pathCount - 1] = seq.cursor(start, len + 1);
		return new MultipathCursors(resultCursors, ctx);
	}

	/**
	 * Keeps first-insertion order and drops duplicates.
	 */
	void addSelectField(String fieldName) {
		if (!selectFieldList.contains(fieldName)) {
			selectFieldList.add(fieldName);
		}
	}
}
