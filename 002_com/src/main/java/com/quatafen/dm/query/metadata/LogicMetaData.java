/*
 * Holds the logical metadata of a query model (physical table definitions, pseudo tables and an
 * optional lexicon) and runs queries against it. An instance is filled from JSON or by
 * deserialization, then prepare(ctx) links fields, primary and foreign keys, level functions and
 * master/detail relations, and binds the source data. prepare collects every problem as ErrorData
 * rather than stopping at the first one, and clears the ready flag for most of them. The query
 * methods send a command to DQL execution, a list command or a lexicon search according to its
 * first non-blank character. The context, dimension list and table links they use are set by
 * prepare.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.cellset.ICellSet;
import com.quatafen.common.ICloneable;
import com.quatafen.common.Logger;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.IQueryable;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.DQL;
import com.quatafen.dm.query.dql.LogicList;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.search.Lexicon;
import com.quatafen.dm.query.search.QueryInfo;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.expression.Expression;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 逻辑元数据
 * 
 * 包含
 *  物理表对象列表（类型为Table的列表）
 *  伪表对象列表（类型为PseudoTable的实例）
 *  包含物理表的词典对象
 *  实现了将DQL语句或JSON文档形式的指令执行的查询引擎接口IQueryable
 * 可与JSON相互转换和通过集算器创建
 */
public class LogicMetaData implements IJSONObject, ICloneable, Externalizable, IQueryable {
	// tableList中存储用Table对象描述的物理表的定义信息
	private TableList tableList;
	// pseudoTableList中存储伪表对象
	private List<PseudoTable> pseudoTableList;
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is null after deserialization until prepare stores a context; checkSources
	 * passes it on to switchFk and Join.
	 */
	private transient Context context; //集算器环境
	/**
	 * Refilled by each prepare from the tables whose isDim() is true; getDim searches only this
	 * list, so it finds nothing before prepare.
	 */
	private transient TableList dimList; //可作为维表的物理表列表，不被包含的为事实表
	/**
	 * False until prepare runs; prepare sets it true first, and most failed checks clear it while
	 * the remaining checks still run.
	 */
	private transient boolean ready;  //准备就绪的标记
	/**
	 * writeExternal does not write it and deepClone does not copy it, so a deserialized or cloned
	 * instance has no lexicon until setLexicon is called.
	 */
	private Lexicon lexicon; //词典对象
	
	/**
	 * 判断两个关键字符串是否相等（忽略大小写）
	 * @param src 第一个关键字符串
	 * @param dest 第二个字符串
	 * @return 是否相等
	 */
	public static boolean equalSymbol(String src, String dest){
		// src must be non-null or a NullPointerException is thrown; a null dest gives false.
		return src.equalsIgnoreCase(dest);
	}
	
	{
		// Runs for every construction, including the no-arg one used by Externalizable reading and
		// by deepClone, so a new instance starts not ready, with empty lists and no context.
		ready = false;
		tableList = new TableList();
		pseudoTableList = new ArrayList<PseudoTable>();
		context = null;
		dimList = new TableList();
	}
	
	/**
	 * 获取表对象列表的引用
	 * @return this.tableList 表对象的列表 Table类型
	 */
	public TableList getTableList(){
		return tableList;
	}
	
	public void setTableList(TableList list){
		// Replacing the list leaves the links and dimList from the last prepare in place; prepare
		// rebuilds them for the new tables.
		this.tableList = list;
	}
	
	/**
	 * 获取伪表对象列表
	 * @return pseudoTableList
	 */
	public List<PseudoTable> getPseudoTableList() {
		return pseudoTableList;
	}
	
	/**
	 * 设置伪表对象列表
	 * @param pseudoTableList 伪表对象列表
	 */
	public void setPseudoTableList(List<PseudoTable> pseudoTableList) {
		this.pseudoTableList = pseudoTableList;
	}
	
	/**
	 * 通过集算器上下文环境准备伪表对象列表和表对象列表，建立表之间的关联关系
	 * @param ctx 集算器上下文环境
	 * @return 构建出的错误列表
	 */
	public List<ErrorData> prepare(Context ctx){
		// The context is stored before any table work so that Table.reset and checkSources can
		// reach it through this object.
		this.context = ctx;
		this.ready = true;
		// Cleared so that repeated prepare calls do not keep dimension tables from an earlier run.
		this.dimList.clear();
		
		//最终结果
		List<ErrorData> result = new ArrayList<ErrorData>();
		try {
			// Two passes ensure every memory pseudo table is prepared before any non-memory one;
			// null entries are skipped in both.
			for (PseudoTable pseudoTable : pseudoTableList){
				if (pseudoTable != null && pseudoTable.isMemory()) {
					if(!pseudoTable.prepare(result, ctx)){
						this.ready = false;
					}
				}
			}
			for (PseudoTable pseudoTable : pseudoTableList){
				if (pseudoTable != null && !pseudoTable.isMemory()) {
					if(!pseudoTable.prepare(result, ctx)){
						this.ready = false;
					}
				}
			}
			
			for(Table table : tableList){
				// Each table is reset against this metadata and writes its own errors into result;
				// a false return only clears ready.
				if(!table.reset(this, result)){
					this.ready = false;
				}				
			}
			
			for(Table table : tableList){				
				for(Field field : table.getFieldList()){					
					// Gives each field a back-reference to its owning table, which the later key
					// and dimension steps rely on.
					field.setTable(table);
				}
				
				// Primary key names are resolved to Field objects; an unknown name adds error code
				// 1 and is left out, so the list can be shorter than getPK().
				FieldList pkFieldList = new FieldList();
				for(String pkName : table.getPK()){					
					Field field = table.getFieldByName(pkName);
					if(field != null){						
						field.setPrimary(true);
						pkFieldList.add(field);
					}else{
						this.ready = false;
						MessageManager mm = ParseMessage.get();
						String msg = mm.getMessage("config.keyNotFound",
								table.getName(), pkName);
						ErrorData error = new ErrorData((byte) 1,
								table, msg);
						result.add(error);
					}
				}
				table.setPKFieldList(pkFieldList);
			
				// For each foreign key, the key is registered on each of its fields without
				// duplicates; a missing field name adds error code 2 and is left out of the key's
				// field list.
				for(ForeignKey fk : table.getForeignKeyList()){
					fk.setTable(table);
					
					FieldList fkFieldList = new FieldList();					
					for(String fkFieldName : fk.getFieldNameList()){						
						Field field = table.getFieldByName(fkFieldName);
						if(field != null){
							if(!field.getForeignKeyList().contains(fk)){
								field.getForeignKeyList().add(fk);
							}
							if(!fkFieldList.contains(field)){
								fkFieldList.add(field);
							}
						}else{
							this.ready = false;
							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("config.fkFieldError",
									table.getName(), fk.getName(), fkFieldName);
							ErrorData error = new ErrorData((byte) 2, table, msg);
							result.add(error);
						}
					}
					
					fk.setFieldList(fkFieldList);
					
					String refTableName = fk.getRefTableName();
					// The referenced table is found by Table.isEquals; when none matches, the key
					// keeps no referenced table or referenced fields and error code 2 is recorded.
					Table refTable = getTableByName(refTableName);
					if(refTable != null){
						fk.setRefTable(refTable);
						// The key is also registered on the referenced table and its referenced
						// fields, so either side of the link can reach it.
						if(!refTable.getForeignKeyRefList().contains(fk)){
							refTable.getForeignKeyRefList().add(fk);							
						}
						
						FieldList fkRefFieldList = new FieldList();
						for(String fkRefFieldName : fk.getRefFieldNameList()){							
							Field field = refTable.getFieldByName(fkRefFieldName);;
							if(field != null){								
								if(!field.getForeignKeyRefList().contains(fk)){
									field.getForeignKeyRefList().add(fk);
								}
								if(!fkRefFieldList.contains(field)){
									fkRefFieldList.add(field);
								}
							}else{
								this.ready = false;
								MessageManager mm = ParseMessage.get();
								String msg = mm.getMessage("config.fkRefFieldError",
										table.getName(), fk.getName(), fkRefFieldName);
								ErrorData error = new ErrorData((byte) 2, table, msg);
								result.add(error);
							}
						}						
						fk.setRefFieldList(fkRefFieldList);
					}else{
						this.ready = false;
						MessageManager mm = ParseMessage.get();
						String msg = mm.getMessage("config.fkRefTableError", 
								table.getName(), fk.getName(), refTableName);
						ErrorData error = new ErrorData((byte) 2, table, msg);
						result.add(error);
					}
				}
			}
			
			for(Table table : tableList){	
				// Dimension tables are gathered here, after key resolution, because checkField and
				// the level-function steps below depend on the linked keys.
				if(table.isDim() && (!dimList.contains(table))){
					dimList.add(table);
				}
				for(Field field : table.getFieldList()){
					field.checkField(result);
				}
			}
			
			for(Table table : tableList){
				for(Field field : table.getFieldList()){
					Field dimField = field.getDim();
					// A field whose getDim() is a different field hands its level functions to
					// that dimension field (duplicates skipped) and then loses them, so only
					// fields without another dimension field keep them.
					if(dimField != null && dimField != field){
						//将非此维字段的层次函数挪到维字段字段上
						for (LevelFunction lf : field.getLevelFunctionList()) {
							if (lf != null) {
								if (!dimField.getLevelFunctionList().contains(lf)) {
									dimField.getLevelFunctionList().add(lf);
								}

							}
						}
						field.getLevelFunctionList().clear();
					}
				}
			}
			
			for (Table dimTable : dimList){
				// Level functions are read from each dimension table's primary key field and bound
				// to it; the destination table must have exactly one primary key field, otherwise
				// error code 3 is recorded and that function is skipped.
				LevelFunctionList levelList = dimTable.getPKField().getLevelFunctionList();
				if (levelList != null){
					for (LevelFunction lvf : levelList){
						lvf.bindField(dimTable.getPKField());
						String destTableName = lvf.getDestTableName();
						Table destTable = getTableByName(destTableName);
						if (destTable != null) {
							if (destTable.getPKCount() != 1){
								this.ready = false;
								MessageManager mm = ParseMessage.get();
								String msg = mm.getMessage("config.levelFunctionError",
										dimTable.getName(), lvf.getName());
								ErrorData error = new ErrorData((byte) 3, lvf, msg);
								result.add(error);
								continue;
							}
							if (!destTable.isDim()){
								// 目标表改为其主键所属维的表
								destTable = destTable.getPKField().getDim().getTable();
								lvf.setDestTableName(destTable.getName());
							}
							lvf.bindRefField(destTable.getPKField());
							// The function is registered, once, on the destination key field's
							// reference list so that the destination side can find its incoming
							// level functions.
							if (!destTable.getPKField().getLevelFunctionRefList().contains(lvf)){
								destTable.getPKField().getLevelFunctionRefList().add(lvf);
							}
						} else {
							this.ready = false;
							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("config.levelFunctionError",
									dimTable.getName(), lvf.getName());
							ErrorData error = new ErrorData((byte) 3, lvf, msg);
							result.add(error);
						}
					}
				}				
			}
			
			//相同依赖树的物理表组成一组
			TableList tmpTableList = new TableList();
			// Works on a copy so that removing grouped tables does not alter tableList.
			tmpTableList.addAll(tableList);

			// Each pass takes the head table, collects its same-dimension tables and those related
			// to them, then removes the whole group. Progress depends on the group including the
			// head table, since only removed tables leave the working list.
			while(!tmpTableList.isEmpty()) {
				Table table = tmpTableList.get(0);
				if (table != null) {
					TableList sameDimTableList = new TableList();
					table.collectSameDimTables(sameDimTableList);
					table.collectSameDimRelated(sameDimTableList);
					for (Table sameDim : sameDimTableList){
						sameDim.collectSameDimRelated(sameDimTableList);
					}
					tmpTableList.removeAll(sameDimTableList);
				}
			}
			
			for(Table table : tableList){				
				
				TableList masterTableList = new TableList();
				// Each table is added, once, to the detail list of every master found through its
				// own keys or through references.
				table.collectMasters(masterTableList);
				table.collectRefMasters(masterTableList);
				for(Table master : masterTableList){					
					if(!master.getDetailTableList().contains(table)){
						master.getDetailTableList().add(table);
					}
				}
			}
			
			for(Table table : tableList){				
				//初始化
				TableList foreignKeyTableList = table.getForeignKeyTables();
				// These results are cached on the table after the links above are complete; the
				// numeric arguments are passed through as given.
				List<List<Object>> genericForeignKeyList = table.getGenericForeignKeys(true, 1, 0);
				List<List<Object>> genericFieldList = table.getGenericFields(1);
				
				table.setForeignKeyTables(foreignKeyTableList);
				table.setGenericForeignKeys(genericForeignKeyList);
				table.setGenericFields(genericFieldList);
			}
			// Runs last because it reads the primary key field lists, foreign key fields and
			// referenced tables set above.
			checkSources(result);
		} catch (Exception e) {
			// Any exception ends the remaining steps; errors already collected are kept and one
			// more with code 10 and the exception message is appended.
			this.ready = false;
			Logger.error(e);
			ErrorData error = new ErrorData((byte) 10, null,
					"Exception: " + e.getMessage());
			result.add(error);
		}

		return result;
	}
	
	/**
	 * Initializes every table, applies primary keys to in-memory table sources and then turns
	 * foreign key references into record links on sequence sources.
	 */
	private void checkSources(List<ErrorData> result) {
		for (Table table : tableList) {
			table.init();
		}

		for (Table table : tableList) {
			Object srcObj = table.getSourceObject();  //物理表的数据对象
			FieldList pkList = table.getPKFieldList();
			// Only table sources get primary keys and an index, using each key field's source name
			// rather than its logical name.
			if(srcObj instanceof com.quatafen.dm.Table){  //数据为序表时
				//主键
				if(pkList != null && pkList.size() > 0){
					com.quatafen.dm.Table t = (com.quatafen.dm.Table)srcObj;
					int count = pkList.size();
					String pkNames[] = new String[count];
					for(int i = 0; i < count; i++){
						Field field = (Field)pkList.get(i);
						pkNames[i] = field.getSource();
					}
					// A sequence key needs exactly one key field (option "n") and a time key needs
					// more than one (option "t"); for example a sequence key over two fields
					// records config.seqKeyError and sets no primary key. These errors do not
					// clear ready.
					if(table.isSeqKey()){
						if(count == 1){
							t.setPrimary(pkNames, "n");
							t.createIndexTable(null);
						}else{
							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("config.seqKeyError",
									table.getName());
							ErrorData error = new ErrorData((byte) 1, table, msg);
							result.add(error);
						}
					}else if(table.isHasTimeKey()){
						if(count > 1){
							t.setPrimary(pkNames, "t");
							t.createIndexTable(null);
						}else{
							MessageManager mm = ParseMessage.get();
							String msg = mm.getMessage("config.timeKeyError",
									table.getName());
							ErrorData error = new ErrorData((byte) 1, table, msg);
							result.add(error);
						}
					}else{
						t.setPrimary(pkNames, null);
						t.createIndexTable(null);
					}
				}				
			}
			
			//fk
			ForeignKeyList fkList = table.getForeignKeyList();
			if(fkList != null){				
				for(ForeignKey fk : fkList){
					Table refTable = fk.getRefTable();
					List<String> fns = fk.getFieldNameList();
					List<String> rfns = fk.getRefFieldNameList();
					// Keys with matching field lists are checked in the loop below.
					if(fk.isRefField() && refTable != null
							&& (fns == null || rfns == null || fns.size() != rfns.size())){
						// For a key whose field lists are missing or of different lengths, the
						// referenced source must still be a Sequence; the message differs for
						// dimension tables.
						Object refObj = refTable.getSourceObject();
						if(!(refObj instanceof Sequence)){
							this.ready = false;
							MessageManager mm = ParseMessage.get();
							String msg;
							if (refTable.isDim()){ //如果是维表
								msg = mm.getMessage("config.dimtablenotmemory", table.getName(), refTable.getName());
							}else{
								msg = mm.getMessage("config.fktablenotmemory",
										table.getName(), refTable.getName());
							}
							ErrorData error = new ErrorData((byte) 2, table, msg);
							result.add(error);
						}
					}
				}
			}
		}
		
		// Handles only referencing keys with field lists of equal length and a resolved referenced
		// table. The referenced source must be a Sequence, while a table whose own source is not a
		// Sequence is skipped without error.
		for(Table table : tableList){
			ForeignKeyList fkList = table.getForeignKeyList();
			if(fkList == null || fkList.size() == 0){
				continue;
			}
			
			for(ForeignKey fk : fkList){
				if(!fk.isRefField()){
					continue;
				}
				List<String> fns = fk.getFieldNameList();
				List<String> rfns = fk.getRefFieldNameList();
				
				if(fns == null || rfns == null || fns.size() != rfns.size()){
					continue;
				}
				Table refTable = fk.getRefTable();
				if(refTable == null){
					continue;
				}
				Object refObj = refTable.getSourceObject();
				if(!(refObj instanceof Sequence)){
					this.ready = false;
					MessageManager mm = ParseMessage.get();
					String msg;
					if (refTable.isDim()){ //如果是维表
						msg = mm.getMessage("config.dimtablenotmemory", table.getName(), refTable.getName());
					} else {
						msg = mm.getMessage("config.fktablenotmemory",
								table.getName(), refTable.getName());
					}
					ErrorData error = new ErrorData((byte) 2, table, msg);
					result.add(error);
					continue;
				}
				
				Object src = table.getSourceObject();
				if(!(src instanceof Sequence)){
					continue;
				}
				
				List<String> srcFieldNames = new ArrayList<String>();
				List<String> srcRefFieldNames = new ArrayList<String>();
				// Copies are made so that logical names can be turned into source names without
				// changing the key's lists; a name with no matching field is kept as it is.
				srcFieldNames.addAll(fns);
				srcRefFieldNames.addAll(rfns);				
				for(int f = 0; f < srcFieldNames.size(); f++){ 
					String fn = srcFieldNames.get(f);
					Field field = table.getFieldByName(fn);
					if(field != null){
						String srcField = field.getSource();
						srcFieldNames.set(f, srcField);
					}
				}				
				for(int f = 0; f < srcRefFieldNames.size(); f++){
					String fn = srcRefFieldNames.get(f);
					Field field = refTable.getFieldByName(fn);
					if(field != null){
						String srcField = field.getSource();
						srcRefFieldNames.set(f, srcField);
					}
				}
				
				int fkFieldCount = srcFieldNames.size();				
				Sequence srcSequence = (Sequence)src;
				Sequence refSequence = (Sequence)refObj;
				
				fk.setRefField(true);
				// A single-field key named like its field, e.g. key cust over field cust, switches
				// that column in place to point at records of the referenced sequence. Any other
				// key, e.g. custRef over cust, joins on all key fields and adds a new column named
				// after the key.
				if(fkFieldCount == 1 && fk.getName().equals(fns.get(0))){
					fk.getFieldList().get(0).setRefFlag(true);
					srcSequence.switchFk(srcFieldNames.get(0), refSequence, null, null, context);
				}else{
					Sequence[] codes = new Sequence[1]; //定义维表数组
					codes[0] = refSequence;
					Expression[][] exps = new Expression[1][fkFieldCount]; //定义外键
					Expression[][] dataExps = new Expression[1][];
					for(int k = 0; k < fkFieldCount; k++){
						exps[0][k] = new Expression(srcFieldNames.get(k));
					}					
					
					Expression[][] newExps = new Expression[1][1];  //对应捞取字段的表达式数组
					String[][] newNames = new String[1][1];  //对应捞取字段的名称数组
					// The new column takes the expression ~ from the referenced sequence, and the
					// join result replaces the table's source object.
					newExps[0][0] = new Expression("~");
					newNames[0][0] = fk.getName();
					srcSequence = srcSequence.Join(exps, codes, dataExps, newExps, newNames, null, context);
					table.setSourceObject(srcSequence);
				}				
			}
			
			
		}
	}
	
	public Context getContext(){
		return this.context;
	}
	
	public TableList getDimList(){
		return this.dimList;
	}
	
	public Table getTableByName(String tableName){
		// Returns the first table accepted by Table.isEquals, or null when none matches.
		for(Table table : tableList){
			if(table.isEquals(tableName)){
				return table;
			}
		}
		return null;
	}
	
	public Table getTableIgnoreCase(String tableName){
		for(Table table : tableList){
			// Compares names ignoring case, unlike getTableByName; the first match wins.
			if(table.getName().equalsIgnoreCase(tableName)){
				return table;
			}
		}
		return null;
	}


	public Table getDim(String name){
		// Searches only dimList, so it gives null before prepare or for tables whose isDim() is
		// false.
		for(Table table : dimList){
			if(table.isEquals(name)){
				return table;
			}
		}
		return null;		
	}
	
	//根据伪表名称获取源数据对象
	public Object getSourceObject(String pseudoName){
		// The name must match exactly, case included; null is returned for a null name, no pseudo
		// tables or no match.
		if(pseudoName == null || pseudoTableList == null || pseudoTableList.isEmpty()){
			return null;
		}
		for(PseudoTable pt : pseudoTableList){
			if(pseudoName.equals(pt.getName())){
				return pt.getSourceObject();
			}
		}
		return null;
	}
	
	public PseudoTable getPseudoTable(String name){
		if(name == null || pseudoTableList == null){
			return null;
		}
		for(PseudoTable pt : pseudoTableList){
			if(name.equals(pt.getName())){
				return pt;
			}
		}
		return null;
	}

	
	public Object deepClone() {
		// Only the table and pseudo table lists are copied; context, dimList, ready and the
		// lexicon start fresh, so the clone needs its own prepare.
		LogicMetaData lmd = new LogicMetaData();
		if(tableList != null){
			lmd.tableList = (TableList)tableList.deepClone();
		}		
		if(pseudoTableList != null){
			List<PseudoTable> list = lmd.pseudoTableList;
			for(PseudoTable pseudoTable : pseudoTableList){
				list.add((PseudoTable)pseudoTable.deepClone());
			}
		}
		return lmd;
	}

	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and not checked. The read order must match writeExternal: byte,
		// table list, pseudo table list.
		in.readByte(); // version
		tableList = (TableList) in.readObject();
		pseudoTableList = (List<PseudoTable>)in.readObject();
		//重新连接关联关系
		for(Table table : tableList){
			if(table != null){
				// Tables are re-attached to this instance; transient state comes from the
				// initializer, so prepare must run again before querying.
				table.attach(this);
			}
		}
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// Writes version 1, then the two lists; the lexicon is not written.
		out.writeByte(1);	// version
		out.writeObject(tableList);
		out.writeObject(pseudoTableList);
	}

	/**
	 * 将JSON字符串转化为MetaData
	 * @param json 代表MetaData的json字符串
	 */
	public void setParamsFromJson(String json){
		// Empty or invalid strings and unparsable text both raise RQException with the JSON text
		// appended; parse errors keep the JSONException as cause.
		if(!StringUtils.isValidString(json)){
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}
		JSONObject jo = null;
		try{
			jo = new JSONObject(json);
		}catch(JSONException ex){
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
		}
		setParamsFromJson(jo);
	}
	
	/**
	 * 从JSON对象转化为MetaData
	 * @param jo JSON对象
	 */
	public void setParamsFromJson(JSONObject jo){
		//表对象数组Table
		try{
			// Tables are appended to the existing list, so calling this twice yields duplicates.
			// Any JSONException in this block, including an absent key, ends the section quietly
			// and keeps the tables already added.
			JSONArray ja = jo.getJSONArray("tableList");
			if(ja != null){
				for(int i = 0; i < ja.length(); i++){
					// Tables get this metadata as owner, while pseudo tables below are built
					// without it.
					Table table = new Table(this);
					table.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					tableList.add(table);
				}
			}
		}catch(JSONException je) {
			//不含此项属性
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
		
		//伪表对象列表
		try {
			JSONArray ja = jo.getJSONArray("pseudoTableList");
			if(ja != null){
				for(int i = 0; i < ja.length(); i++){
					PseudoTable pseudoTable = new PseudoTable();
					pseudoTable.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					pseudoTableList.add(pseudoTable);
				}
			}
		}catch(JSONException je) {
			//不含此项属性
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}		
	}
	
	/**
	 * 从内存中的MetaData变量转化为JSON字符串
	 * @return JSON字符串
	 */
	public String toJsonString() throws JSONException{
		JSONObject jo = new JSONObject();
		// Uses the same two keys that setParamsFromJson reads, so the output can be read back;
		// dimension links and the lexicon are not included.
		JsonUtils.setList(jo, "tableList", tableList);
		JsonUtils.setList(jo, "pseudoTableList", pseudoTableList);
		
		return jo.toString();
	}
	
	public boolean getReady() {
		// Reflects only the last prepare call; some errors from checkSources do not clear it.
		return this.ready;
	}

	public Lexicon getLexicon() {
		return lexicon;
	}
	
	public void setLexicon(Lexicon lexicon) {
		this.lexicon = lexicon;
	}

	//==================查询引擎接口IQueryable的实现================
    /**
     * 以DQL的SQL字符串形式执行查询 
     * 
     * @param sql 带参数的语句
     * @param params 语句参数
     * @param cs 网格对象
     * @param ctx 计算所需的上下文
     * @return 查询结果
     */
	public Object query(String sql, Object[] params, ICellSet cs, Context ctx) {
		ArrayList<Object> list = null;
		
		// A null params array stays null in the list form rather than becoming an empty list.
		if (params != null) {
			list =new ArrayList<Object>(params.length);
			for (Object obj : params) {
				list.add(obj);
			}
		}
		return query(sql, list, cs, ctx);
	}

    /**
     * 以DQL的SQL字符串形式执行查询或搜索
     * @param sql 带参数的语句
     * @param params 语句参数值列表
     * @param cs 网格对象
     * @param ctx 计算所需的上下文
     * @return 查询结果：DQL查询取出的数据，列表命令生成的序表或词典搜索结果
     */
	public Object query(String sql, ArrayList<Object> params, ICellSet cs, Context ctx) {
		//查询命令的第一个非空白字符
		char c = ' ';
		// Stops at the first non-whitespace character; for empty or all-blank text no letter is
		// found and the lexicon branch runs.
		for (int i = 0; i < sql.length(); i++) {
			c = sql.charAt(i);
			if (!Character.isWhitespace(c)) break;
		}
		
		//若查询命令的第一个字符是英文字母s或S，则按DQL语句执行，游标结果取出数据
		if (c == 's' || c == 'S') {
			DQL dql = new DQL(this, ctx, sql, params);
			Object val = dql.execute();
	
			if (val instanceof ICursor) {
				// A cursor result is fetched here, so the caller receives the fetched data rather
				// than an open cursor.
				return ((ICursor)val).fetch();
			}
			return val;
		}
		//若查询命令的第一个字符是英文字母l或L(List的首字母)，则是列表命令
		else if (c == 'l' || c== 'L'){ //List query
			LogicList logicList = new LogicList(sql, this);
			return logicList.toTable();
		}else{
			//其余情况用词典搜索
			if (lexicon != null) {
				List<QueryInfo> list = lexicon.query(sql);
				// No hits give null rather than an empty sequence; otherwise each hit becomes one
				// JSON member of the returned sequence.
				if (list == null || list.size() == 0) return null;
				
				Sequence seq = new Sequence(list.size());
				for (QueryInfo qi : list){
					seq.add(qi.toJSON());
				}
				return seq;
			} else{
				MessageManager mm = ParseMessage.get();
				// Without a lexicon, text that is neither DQL nor a list command raises
				// RQException with the syntax error message followed by 0.
				throw new RQException(mm.getMessage("syntax.error") + 0);
			}
		}
	}
}
