/*
 * Holds the whole logical metadata model as a list of tables and, once prepared, the links between
 * those tables that the search side uses. Tables come in through setParamsFromJson or readExternal
 * and go out through toJsonString or writeExternal; only the table list is persisted.
 * prepareForSearch must run after loading and before lookups such as getDim or the date formatting
 * methods. It binds fields, keys, foreign keys and level functions to their objects, collects the
 * dimension tables and sets the ready flag. deepClone and readExternal both give unprepared
 * objects.
 */
package com.quatafen.nlq.metadata;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.IQueryable;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.resources.ParseMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Types;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逻辑元数据类
 * 根据配置文件读取到的数据类型，生成的插件内存数据结构，保存了全部的逻辑元数据信息。
 * 根据此结构中的数据交给上层解析器处理。
 */
public class LogicMetaData implements IJSONObject, ICloneable, Externalizable, IQueryable {
	private static final long serialVersionUID = 1;
	
	private TableList tableList = new TableList();
	private transient Context context = null; // 上下文
	private transient TableList dimList = new TableList(); // 具备维表大小的列表
	private transient boolean ready = false; // 引擎是否已经就绪
	/**
	 * Set by initDimTables. It is not written by writeExternal, so it is null after
	 * deserialization until prepareForSearch runs again.
	 */
	private Table timestampDim;//有格式的时间维
	private Table dateDim;//有格式的日期维
	
	/** 
	 * 判断两个符号是否相等。
	 * 不区分大小写
	 */
	public static boolean equalSymbol(String src, String dest) {
		// A null src throws NullPointerException; a null dest gives false.
		return src.equalsIgnoreCase(dest);
	}

	/**
	 * 得到所有表列表
	 * @return
	 */
	public TableList getTableList() {
		return tableList;
	}

	/**
	 * 设置所有表列表
	 * @param list
	 */
	public void setTableList(TableList list) {
		this.tableList = list; 
	}

	/**
	 * 得到上下文
	 * @return
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * 得到维表大小的列表
	 * @return
	 */
	public TableList getDimList() {
		return dimList;
	}

	/**
	 * 获取指定名称的表
	 * @param tableName String 表名
	 * @return 指定名称的表
	 */
	public Table getTableByName(String tableName) {
		for (Table table : tableList) {
			if (table.isEquals(tableName)) {
				return table;
			}
		}
		return null;
	}
	
	public Table getTableIgnoreCase(String tableName) {
		for (Table table : tableList) {
			// Unlike getTableByName, this compares names directly with equalsIgnoreCase instead of
			// going through Table.isEquals.
			if (table.getName().equalsIgnoreCase(tableName)) {
				return table;
			}
		}
		return null;
	}
	
	/**
	 * 根据维名获得维大小的表对象
	 * @param name String 维名
	 * @return Dim 表对象
	 */
	public Table getDim(String name) {
		// Searches dimList, so it returns null for every name until prepareForSearch has run.
		for (Table table : dimList) {
			if (table.isEquals(name)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * 根据ICloneable 接口的深度复制方法，复制当前逻辑元数据对象
	 * @return Object 逻辑元数据对象
	 */
	public Object deepClone() {
		// Only the table list is deep-copied. context, dimList, ready and both date dims start
		// fresh, so the copy needs its own prepareForSearch.
		LogicMetaData lmd = new LogicMetaData();
		//表列表
		if (tableList != null)
			lmd.tableList = (TableList) tableList.deepClone();
		return lmd;
	}

	/**
	 * 根据对象输入流，读取出对象内容
	 * @param in ObjectInput 对象输入流
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // 版本号
		tableList = (TableList) in.readObject();
		//恢复关联关系
		for (Table table : tableList) {
			// Each non-null table gets its back-reference to this model restored here, since only
			// the version byte and the table list were written.
			if (table != null)
				table.setLogicMetaData(this);
		}
	}

	/**
	 * 把属性内容写入对象输出流
	 * @param out ObjectOutput 对象输出流
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		byte version = 1;
		out.writeByte(version);
		out.writeObject(tableList);
	}

	/**
	 * 从json中得到逻辑元数据参数
	 * @param json String json格式参数
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
		}
		setParamsFromJson(jo);
	}

	/**
	 * 从json对象中得到逻辑元数据参数
	 * @param jo Json对象
	 */
	public void setParamsFromJson(JSONObject jo) {
		// 表列表
		try {
			// A missing tableList key makes getJSONArray throw JSONException, which is swallowed
			// and leaves the model unchanged; any other exception is rethrown as RQException.
			// Tables are appended to the existing list, so loading twice doubles it.
			JSONArray ja = jo.getJSONArray("tableList");
			if (ja != null) {
				for (int i = 0; i < ja.length(); i++) {
					Table table = new Table(this);
					table.setParamsFromJson(QueryUtils.getJSONObject(ja.get(i)));
					tableList.add(table);
				}
			}
		} catch (JSONException je) {

		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

	}

	/**
	 * 将参数输出为Json串
	 * @return
	 * @throws Exception
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		QueryUtils.setList(jo, "tableList", tableList);
		return jo.toString();
	}
	
	/**
	 * 获取逻辑元数据引擎就绪标志
	 * @return
	 */
	public boolean getReady() {
		return ready;
	}
	
	/**
	 * 根据SQL类型得到一个类型代码。
	 * @param type int
	 * @return byte
	 * @see Types
	 */
	public static byte getTypeBySQLType(int type){
		// Maps a java.sql.Types constant to this model's one-byte type code. For example,
		// Types.VARCHAR gives 11 and Types.BINARY gives 62. Any constant not listed, such as
		// Types.CHAR, falls through to 0.
		switch (type) {
		case Types.INTEGER:
			return 1;
		case Types.SMALLINT:
			return 3;
		case Types.BIGINT:
			return 4;
		case Types.FLOAT:
			return 5;
		case Types.DOUBLE:
			return 6;
		case Types.DECIMAL:
			return 7;  
		case Types.DATE:
			return 8;   
		case Types.TIME:
			return 9;     
		case Types.TIMESTAMP:
			return 10; 
		case Types.VARCHAR:
			return 11;  
		case Types.BOOLEAN:
			return 12;
		case Types.BINARY:
			return 62;
		default:
			return 0; // null 类型
		}
	}
	
	public Object query(String sql, Object[] params, ICellSet cs, Context ctx){
		return null;
	}
	
	/**
	 * 解析器初始化
	 * @param ctx Context 上下文
	 */
	public void prepareForSearch(Context ctx) {
		context = ctx;
		// Cleared so that a repeated call rebuilds the dim list. The link lists filled below guard
		// with contains checks instead, so a repeated call adds no duplicates.
		dimList.clear();
		// 数据就绪
		for (Table table : tableList) {
			table.resetForSearch(this);
		}

		// 检查外键设置
		for (Table table : tableList) {
			// 关联字段
			for (Field field : table.getFieldList()) {
				field.setTable(table);
			}
			// 关联主键字段
			FieldList pkFieldList = new FieldList();
			// Each primary-key name must match a field of the same table. The first unknown name
			// aborts with config.keyNotFound before ready is set.
			for (String pkName : table.getPK()) {
				Field field = table.getFieldByName(pkName);
				if (field != null) {
					field.setPrimary(true);
					pkFieldList.add(field);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("config.keyNotFound", table.getName(), pkName));
				}
			}
			table.setPKFieldList(pkFieldList);
			// 关联外键字段，包括主外键/次外键/引用字段
			for (ForeignKey fk : table.getForeignKeyList()) {
				fk.setTable(table);
				// 当前表里的外键字段
				FieldList fkFieldList = new FieldList();
				// Foreign-key fields are resolved in the owning table, and each field records the
				// key only once. A name that matches no field aborts with config.fkFieldError.
				for (String fkFieldName : fk.getFieldNameList()) {
					Field field = table.getFieldByName(fkFieldName);
					if (field != null) {
						// 补充进字段信息
						if (!field.getForeignKeyList().contains(fk)) {
							field.getForeignKeyList().add(fk);
						}
						if (!fkFieldList.contains(field)) {
							fkFieldList.add(field);
						}
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("config.fkFieldError", table.getName(), fk.getName(), fkFieldName));
					}
				}
				fk.setFieldList(fkFieldList);
				// 关联外键引用表名和字段
				String refTableName = fk.getRefTableName();
				// The referenced table must exist and must contain every referenced field name;
				// otherwise the call aborts with config.fkRefTableError or config.fkRefFieldError.
				// Resolved keys are also registered on the referenced table and fields, so the
				// link can be followed from both sides.
				Table refTable = getTableByName(refTableName);
				if (refTable != null) {
					fk.setRefTable(refTable);
					if (!refTable.getForeignKeyRefList().contains(fk)) {
						refTable.getForeignKeyRefList().add(fk);
					}
					// 引用字段
					FieldList fkRefFieldList = new FieldList();
					for (String fkRefFieldName : fk.getRefFieldNameList()) {
						Field field = refTable.getFieldByName(fkRefFieldName);
						if (field != null) {
							// 补充进字段信息
							if (!field.getForeignKeyRefList().contains(fk)) {
								field.getForeignKeyRefList().add(fk);
							}
							if (!fkRefFieldList.contains(field)) {
								fkRefFieldList.add(field);
							}
						} else {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("config.fkRefFieldError", table.getName(), fk.getName(), fkRefFieldName));
						}
					}
					fk.setRefFieldList(fkRefFieldList);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("config.fkRefTableError", table.getName(), fk.getName(), refTableName));
				}
			}
		}

		// 尝试找出含有维的表，及关联的字段
		for (Table table : tableList) {
			// Dim tables are collected first, then each field resolves its dim through findDim.
			// The transfer step below reads getDim, so it depends on this pass.
			if (table.isDim()) {
				if (!dimList.contains(table)) {
					dimList.add(table);
				}
			}
			for (Field field : table.getFieldList()) {
				field.findDim();
			}
		}
		
		// 将层次函数信息转移到当前维字段上
		for (Table table : tableList) {
			for (Field field : table.getFieldList()) {
				Field dimField = field.getDim();
				// When a field's dim is another field, its level functions move to that dim field
				// without duplicates and the field's own list is emptied, so each function ends up
				// only on the dim field.
				if (dimField != null && dimField != field) {
					for (LevelFunction lf : field.getLevelFunctionList()) {
						if (lf != null && !dimField.getLevelFunctionList().contains(lf)) {
							dimField.getLevelFunctionList().add(lf);
						}
					}
					field.getLevelFunctionList().clear();
				}
			}
		}
		
		// 层次函数只能通过主键指向维表，需要将层次函数转移到主键
		for (Table dimTable : dimList) {
			LevelFunctionList levelList = dimTable.getPKField().getLevelFunctionList();
			if (levelList == null)
				continue;
			for (LevelFunction lvf : levelList) {
				lvf.setSrcDim(dimTable.getPKField());
				String destTableName = lvf.getDestTableName();
				Table destTable = getTableByName(destTableName);
				// The target table must exist and have exactly one key field; otherwise
				// config.levelFunctionError is thrown. If the target is not itself a dim, the
				// function is redirected to the table of its key field's dim, and destTableName is
				// rewritten. For example, a function naming table B, whose key field's dim lies in
				// table C, ends up pointing at C's key field, which then lists it in its reference
				// list.
				if (destTable != null && destTable.getPKCount() == 1) {
					// 大维小表的情况，变成小的引用大的
					if (!destTable.isDim()) {
						destTable = destTable.getPKField().getDim().getTable();
						lvf.setDestTableName(destTable.getName());
					}
					lvf.setDestDim(destTable.getPKField());
					if (!destTable.getPKField().getLevelFunctionRefList().contains(lvf))
						destTable.getPKField().getLevelFunctionRefList().add(lvf);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("config.levelFunctionError", dimTable.getName(), lvf.getName()));
				}
			}
		}

		// 查找字段与字段之间的同维关系
		// 从每张表中出发，寻找同维关系，所有的同维关系都应该是连通的
		TableList tmpTableList = new TableList();
		tmpTableList.addAll(tableList);
		// Each pass starts from the first remaining table and gathers its same-dimension group. It
		// searches from the table and its key, then from the key of each table found, and finally
		// removes the whole group from the working copy.
		while (!tmpTableList.isEmpty()) {
			Table table = tmpTableList.get(0);
			if (table != null) {
				// 从主键列表开始找，找到的都是同一维的下的表
				TableList sameDimTableList = new TableList();
				table.collectSameDimTables(sameDimTableList);
				table.collectSameDimTablesFromPK(sameDimTableList);
				// 在新找到的表列表中找同维表
				for (Table sameDim : sameDimTableList) {
					sameDim.collectSameDimTablesFromPK(sameDimTableList);
				}
				tmpTableList.removeAll(sameDimTableList);
			}
		}
		
		// 查找表与表之间的父子明细级联关系
		for (Table table : tableList) {
			// Each table found as a master of this table, whether directly or through a foreign
			// key that references this table, gets this table added once to its detail list.
			TableList masterTableList = new TableList();
			table.collectMasterTables(masterTableList);
			// 如果某表的某外键引用的是当前表，则当前表为主表，该表为明细表
			table.collectForeignMasterTables(masterTableList);
			for (Table master : masterTableList) {
				if (!master.getDetailTableList().contains(table))
					master.getDetailTableList().add(table);
			}
		}
		
		// 初始化各表的各维表
		for (Table table : tableList) {
			// 某表的外键维：主外键/次外键
			TableList foreignKeyTableList = table.getForeignTableList();
			// These are computed only here, after all earlier phases have linked keys, dims, level
			// functions and details.
			List<List<Object>> genericForeignKeyList = table.buildLinkList(true, 1, 0);
			List<List<Object>> genericFieldList = table.buildGenericFieldList(1);
			table.setForeignKeyTableList(foreignKeyTableList);
			table.setGenericForeignKeyList(genericForeignKeyList);
			table.setGenericFieldList(genericFieldList);
		}

		// 查找有格式的时间维和日期维表
		initDimTables();

		// Set only once every phase has finished without throwing.
		ready = true;
	}

	
	/**
	 * 查找有格式的时间维和日期维表
	 */
	private void initDimTables() {
		TableList dimTables = dimList;
		int size = dimTables.size();
		for (int i = 0; i < size; i++) {
			Table dimTable = dimTables.get(i);
			// If several dim tables share a type, the last one in dimList wins. A type found in
			// none leaves the matching field as it was, and other types are ignored.
			int type = dimTable.getDimType();
			switch (type) {
			case Table.DIM_YMD: // 日期维
				this.dateDim =dimTable;
				break;
			case Table.DIM_YMD_HMIS: // 时间维
				this.timestampDim =dimTable;
				break;
			}
		}
	}
	
	/**
	 * 转换为有格式的时间字符串
	 * @param date
	 * @return
	 */
	public String toString(java.sql.Timestamp date){
		// Fails with search.lessDateDimFormatExp unless prepareForSearch found a timestamp dim
		// that has a format expression.
		if(timestampDim==null||timestampDim.getDimFormatExp()==null){
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.lessDateDimFormatExp"));
		}
		
		String exp = timestampDim.getDimFormatExp();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(java.util.Calendar.YEAR);
		// Calendar counts months from 0, hence the +1: a month index of 2 is written as 3. All
		// fields are read in the default time zone of Calendar.getInstance.
		int month = calendar.get(java.util.Calendar.MONTH)+1;
		int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		int hour = calendar.get(java.util.Calendar.HOUR_OF_DAY);
		int minute = calendar.get(java.util.Calendar.MINUTE);
		int second = calendar.get(java.util.Calendar.SECOND);
		
		// The placeholders ?1 to ?6 receive year, month, day, 24-hour hour, minute and second
		// without zero padding, so a minute of 7 is written as 7, not 07.
		exp = Tokenizer.replace(exp, "?1", Integer.toString(year), true);
		exp = Tokenizer.replace(exp, "?2", Integer.toString(month), true);
		exp = Tokenizer.replace(exp, "?3", Integer.toString(day), true);
		exp = Tokenizer.replace(exp, "?4", Integer.toString(hour), true);
		exp = Tokenizer.replace(exp, "?5", Integer.toString(minute), true);
		exp = Tokenizer.replace(exp, "?6", Integer.toString(second), true);
		
		return exp;
	}
	
	/**
	 * 转换为有格式的日期字符串
	 * @param date
	 * @return
	 */
	public String toString(java.sql.Date date){
		// Follows the same rule as the timestamp form but uses the date dim, and it raises the
		// same message key.
		if(dateDim==null||dateDim.getDimFormatExp()==null){
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.lessDateDimFormatExp"));
		}
		
		String exp = dateDim.getDimFormatExp();
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(date);
		int year = calendar.get(java.util.Calendar.YEAR);
		int month = calendar.get(java.util.Calendar.MONTH)+1;
		int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		
		// Only ?1 to ?3 are replaced here, so any other placeholder in the expression stays as
		// written.
		exp = Tokenizer.replace(exp, "?1", Integer.toString(year), true);
		exp = Tokenizer.replace(exp, "?2", Integer.toString(month), true);
		exp = Tokenizer.replace(exp, "?3", Integer.toString(day), true);
		
		return exp;
	}
}
