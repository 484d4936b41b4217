/*
 * Holds the metadata of one logical table: its name, physical source, fields, foreign keys,
 * primary-key names, alias fields and dimension format settings, which persist through JSON and
 * Externalizable and are copied by deepClone. Transient fields hold relationships derived from
 * that metadata: key fields, annex, master, detail and foreign-key table lists, and cached link
 * lists. reset clears them, binds the source object and compiles dimPattern. The traversal methods
 * walk foreign keys and level functions through those lists to build hop chains and to collect
 * same-dimension and master tables, so they give meaningful results only after the lists are
 * refilled following reset. resolvePseudo takes a Pseudo from master tables or the table's own
 * source and hands it to the annex tables.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.pseudo.Pseudo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表。
 */

public class Table implements IJSONObject,ICloneable,Externalizable,ITable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Codes stored in dimType; this class only stores, copies, serializes and converts them to
	 * JSON, and never branches on them.
	 */
	public static final int DIM_DEFAULT = 0;
	public static final int DIM_Y = 1;
	public static final int DIM_M = 2;
	public static final int DIM_D = 3;
	public static final int DIM_YM = 4;
	public static final int DIM_YMD = 5;
	public static final int DIM_YMD_HMIS = 6;
	public static final int DIM_S = 7;
	public static final int DIM_W = 8;
	public static final int DIM_YS = 9;
	public static final int DIM_NUMBER = 10;
	
	//数据来源
	public static final int T_REAL = 0;
	/**
	 * Source kinds for type; only T_REAL makes reset look up a source object by name.
	 */
	public static final int T_PSEUDO = 1;
	
	/**
	 * Defaults to T_PSEUDO, so a table built without JSON or setType skips the source lookup in
	 * reset.
	 */
	private int type = T_PSEUDO;
	private int dimType = DIM_DEFAULT;
	private String dimFormatExp;
	private String dimPattern;
	private String name = "";
	private String source = "";
	/**
	 * The fields from here to aliasFieldList are the persistent state; the serializer, the JSON
	 * methods and deepClone all handle this same set.
	 */
	private FieldList fieldList = new FieldList();
	private ForeignKeyList foreignKeyList = new ForeignKeyList();
	private List<String> pkNameList = new ArrayList<String>();
	private boolean hasTimeKey = false;
	private boolean seqKey = false;
	
	private AliasFieldList aliasFieldList = new AliasFieldList();
	
	/**
	 * Transient fields are never written by writeExternal; because deserialization runs the public
	 * no-arg constructor, the lists below come back empty rather than null, while logicMetaData
	 * stays null until setLogicMetaData.
	 */
	private transient LogicMetaData logicMetaData = null;
	private transient Object sourceObject;
	private transient FieldList pkFieldList = new FieldList();
	private transient ForeignKeyList foreignKeyRefList = new ForeignKeyList();
	private transient TableList annexTableList = new TableList();
	private transient TableList masterTableList = new TableList();
	private transient TableList detailTableList = new TableList();
	private transient TableList foreignKeyTableList = new TableList();
	private transient List<List<Object>> genericForeignKeyList = new ArrayList<List<Object>>();
	private transient List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
	/**
	 * Compiled from dimPattern by reset; stays null when dimPattern is null or empty.
	 */
	private transient Pattern dimCompilePattern;
	/**
	 * Cache filled by resolvePseudo or setPseudo; once it is non-null, setPseudo no longer
	 * replaces it.
	 */
	private transient Pseudo pseudo = null;
	
	/**
	 * 实现Externalizable接口使用，不可删除
	 */
	public Table() {
		
	}

	public Table(LogicMetaData lmd)
	{
		// Only the table keeps this reference; fields and foreign keys receive it through
		// setLogicMetaData.
		logicMetaData = lmd;
	}

	/**
	 * 获得名称
	 * @return String 名称
	 */
	public String getName() 
	{
		return name;
	}

	/**
	 * 设置名称
	 * @param name String 名称
	 */
	public void setName(String name) 
	{
		this.name = name;
	}
	
	/**
	 * 判断表名是否相等
	 * @param tableName String 表名
	 * @return boolean true:相等 false:不相等
	 */
	public boolean isEquals(String tableName)
	{
		// Every by-name lookup on tables goes through this, so name matching follows
		// LogicMetaData.equalSymbol rather than String.equals.
		return LogicMetaData.equalSymbol(name, tableName);
	}
	
	/**
	 * 获得类型
	 * @return int 表类型
	 */
	public int getType() 
	{
		return type;
	}

	/**
	 * 设置类型
	 * @param type int 表类型
	 */
	public void setType(int type) 
	{
		this.type = type;
	}

	/**
	 * 获得字段清单
	 * @return FieldList 字段清单
	 */
	public FieldList getFieldList() 
	{
		return fieldList;
	}

	/**
	 * 设置字段清单
	 * @param list FieldList 字段清单
	 */
	public void setFieldList(FieldList list) 
	{
		fieldList = list;
	}

	/**
	 * 获得外键清单
	 * @return ForeignKeyList 外键清单
	 */
	public ForeignKeyList getForeignKeyList() 
	{
		return foreignKeyList;
	}

	/**
	 * 设置外键清单
	 * @param list ForeignKeyList 外键清单
	 */
	public void setForeignKeyList(ForeignKeyList list) 
	{
		foreignKeyList = list;
	}

	
	/**
	 * 获得别名字段清单
	 * @return AliasFieldList 别名字段清单
	 */
	public AliasFieldList getAliasFieldList() 
	{
		return aliasFieldList;
	}

	/**
	 * 设置别名字段清单
	 * @param aliasFieldList AliasFieldList 别名字段清单
	 */
	public void setAliasFieldList(AliasFieldList aliasFieldList) 
	{
		this.aliasFieldList = aliasFieldList;
	}
	
	/**
	 * 判断字段列表是否是主键
	 * @param fieldList List<String> 字段列表
	 * @return boolean true:是 false:不是
	 */
	public boolean isPK(List<String> fieldList)
	{
		// Compares sizes first, then checks membership, so order does not matter: key names
		// ["id","date"] match ["date","id"], while ["id"] fails at the size check.
		int pkCount = pkNameList.size();
		if(pkCount!=fieldList.size()) return false;
		for(String key:pkNameList)
		{
			if(!fieldList.contains(key)) return false;
		}
		return true;
	}
	
	/**
	 * 获得主键
	 * @return List<String> 主键字段名列表
	 */
	public List<String> getPK() 
	{
		// Returns the stored list itself, so changes made by the caller alter this table's key.
		return pkNameList;
	}
	/**
	 * 返回主键个数
	 * @return int 主键个数
	 */
	public int getPKCount() {
		return pkNameList.size();
	}
	
	
	/**
	 * 设置主键
	 * @param pkl List<String> 主键字段名列表
	 */
	public void setPK(List<String> pkl) 
	{
		pkNameList = pkl;
	}
	
	/**
	 * 获得物理表名
	 * @return String 物理表名
	 */
	public String getSource() 
	{
		return source;
	}
	
	/**
	 * 设置物理表名
	 * @param s String 物理表名
	 */
	public void setSource(String s) 
	{
		source = s;
	}
	
	
	/**
	 * 获得维类型
	 * @return int 维类型编号
	 */
	public int getDimType() {
		return dimType;
	}

	
	/**
	 * 设置维类型
	 * @param dimType int 维类型编号
	 */
	public void setDimType(int dimType) {
		this.dimType = dimType;
	}

	/**
	 * 获得格式表达式
	 * @return String 格式表达式
	 */
	public String getDimFormatExp() {
		return dimFormatExp;
	}

	/**
	 * 设置格式表达式
	 * @param dimFormatExp String 格式表达式
	 */
	public void setDimFormatExp(String dimFormatExp) {
		this.dimFormatExp = dimFormatExp;
	}

	/**
	 * 获取正则表达式
	 * @return String 正则表达式
	 */
	public String getDimPattern() {
		return dimPattern;
	}

	/**
	 * 设置正则表达式
	 * @param dimPattern String 正则表达式
	 */
	public void setDimPattern(String dimPattern) {
		this.dimPattern = dimPattern;
	}

	/**
	 * 获得主键字段清单
	 * @return FieldList 主键字段清单
	 */
	public FieldList getPKFieldList() 
	{
		return pkFieldList;
	}
	
	/**
	 * 获得主键字段
	 * @return Field 主键字段
	 */
	public Field getPKField() 
	{
		// Assumes at least one key field; for a composite key only the first is returned.
		return pkFieldList.get(0);
	}

	/**
	 * 设置主键字段清单
	 * @param list FieldList 主键字段清单
	 */
	public void setPKFieldList(FieldList list) 
	{
		pkFieldList = list;
	}


	/**
	 * 获得附属表列表
	 * @return TableList 附属表列表
	 */
	public TableList getAnnexTableList() 
	{
		return annexTableList;
	}

	/**
	 * 设置附属表列表
	 * @param list TableList 附属表列表
	 */
	void setAnnexTableList(TableList list) 
	{
		annexTableList = list;
	}

	/**
	 * 获得主表列表
	 * @return TableList 主表列表
	 */
	public TableList getMasterTableList() 
	{
		return masterTableList;
	}

	/**
	 * 设置主表列表
	 * @param list TableList 主表列表
	 */
	void setMasterTableList(TableList list) 
	{
		masterTableList = list;
	}
	
	/**
	 * 根据表名取出当前表的一个明细表
	 * @param tableName:明细表名
	 * @return 返回明细表
	 */
	public Table getDetailTable(String tableName)
	{
		// The null check guards against a null list passed to setDetailTableList.
		if(detailTableList!=null) return detailTableList.getByName(tableName);
		return null;
	}
	/**
	 * 获得详表列表
	 * @return TableList 详表列表
	 */
	public TableList getDetailTableList() 
	{
		return detailTableList;
	}

	/**
	 * 设置详表列表
	 * @param list TableList 详表列表
	 */
	void setDetailTableList(TableList list) 
	{
		detailTableList = list;
	}

	/**
	 * 获得外键表列表
	 * @return TableList 外键表列表
	 */
	public TableList getForeignKeyTableList() 
	{
		return foreignKeyTableList;
	}

	/**
	 * 设置外键表列表
	 * @param list TableList 外键表列表
	 */
	void setForeignKeyTableList(TableList list) 
	{
		foreignKeyTableList = list;
	}

	/**
	 * 获得跳degree层的外键链清单
	 * @param degree 跳转到维度
	 * @return List<List<Foreign>> 外键链清单
	 */
	public List<List<Object>> getGenericForeignKeyList(int degree) 
	{
		// Degree 1 returns the list stored through setGenericForeignKeyList; every other degree
		// recomputes the chains on each call, starting with hop count 0.
		if (degree == 1)
			return genericForeignKeyList;
		List<List<Object>> genericForeignKeyList = buildForeignKeyLinks(true, degree, 0);
		return genericForeignKeyList;
	}

	/**
	 * 设置跳degree层的外键链清单
	 * @param gfkl List<List<Foreign>> 外键链清单
	 */
	void setGenericForeignKeyList(List<List<Object>> gfkl) 
	{
		genericForeignKeyList = gfkl;
	}

	/**
	 * 返回跳degree层的候选引用字段列表
	 * @param degree 跳转维度层数
	 * @return List<List<Field>> 返回跳degree层的候选引用字段列表
	 */
	public List<List<Object>> getGenericFieldList(int degree)
	{
		// Degree 1 returns the stored list; other degrees are rebuilt on every call by
		// buildGenericFieldList.
		if (degree == 1)
			return genericFieldList;
		List<List<Object>> genericFieldList = buildGenericFieldList(degree);
		return genericFieldList;
	}
	
	void setGenericFieldList(List<List<Object>> gfl)
	{
		genericFieldList = gfl;
	}

	/**
	 * 获得外键引用清单
	 * @return ForeignKeyList 外键引用清单
	 */
	public ForeignKeyList getForeignKeyRefList() 
	{
		return foreignKeyRefList;
	}

	/**
	 * 判断是否是维表
	 * @return boolean true 是 false 不是
	 */
	public boolean isDim() 
	{
		// A table counts as a dimension only when it has exactly one key field and that field
		// carries no foreign keys of its own.
		return pkFieldList.size()==1 && pkFieldList.get(0).getForeignKeyList().isEmpty();
	}
	
	/**
	 * 收集同一维度的附属表
	 * @param sameDimTableList 同一维度的附属表列表
	 */
	void collectSameDimTables(TableList sameDimTableList) 
	{
		// The contains check stops the recursion, because same-dimension links are followed in
		// both directions and would otherwise loop between two tables.
		if (sameDimTableList.contains(this))
			return;
		sameDimTableList.add(this);
		// A keyless table is still added to the group but is not expanded further.
		if (pkFieldList.isEmpty())
			return;
		// Outgoing same-dimension keys lead to referenced tables, and the loop below follows
		// incoming references back to their owning tables, so the whole connected group is
		// gathered.
		for (ForeignKey foreign : foreignKeyList) {
			if(foreign.isSameDim())
				foreign.getRefTable().collectSameDimTables(sameDimTableList);
		}
		for (ForeignKey foreign : foreignKeyRefList) {
			if(foreign.isSameDim())
				foreign.getTable().collectSameDimTables(sameDimTableList);
		}
	}
	
	/**
	 * 收集同中附属表Pk所在维对应的主表的主表, 和附属表pk,外键,关联层次字段对应的主表以及那些表的主表（即所有维的所有主表
	 * @param masterTableList TableList 主表列表
	 */
	void collectMasterTables(TableList masterTableList) 
	{
		if (pkFieldList.isEmpty())	//pk为空的表不能作为主表
			return;
		// For each annex table, keys marked as pointing to a master add the referenced table's
		// annex tables; each new master is added before it recurses, so a table already in the
		// list is never visited twice.
		for (Table sameDimTable : annexTableList) 
		{
			FieldList pkList = sameDimTable.getPKFieldList();
			ForeignKeyList fkList = sameDimTable.getForeignKeyList();
			for(ForeignKey fk : fkList)
			{
				if (fk.isPointToMaster()) 
				{
					TableList curMasterList = fk.getRefTable().getAnnexTableList();
					for (Table master : curMasterList) 
					{
						if (!masterTableList.contains(master)) 
						{
							masterTableList.add(master);
							master.collectMasterTables(masterTableList);
						}
					}
				}
			}
			//收集同一维度字段对应的附属表的主表，包括本表
			if(pkList.size()==1)
			{
				Field dimField = pkList.get(0).getDim();
				// Skips only the level-function step for this annex table; its foreign keys have
				// already been handled above.
				if(dimField==null) continue;
				List<LevelFunction> levelList = dimField.getLevelFunctionList();
				for(LevelFunction level:levelList)
				{
					TableList curMasterList = level.getRefTable().getAnnexTableList();
					for (Table master : curMasterList) 
					{
						if (!masterTableList.contains(master)) 
						{
							masterTableList.add(master);
							master.collectMasterTables(masterTableList);
						}
					}
				}
			}
		}
	}

	/**
	 * 获得附属表对应的外键对应的维表对应的附属表列表
	 * @return TableList 外键对应的维表对应的附属表列表
	 */
	TableList getAnnexForeignTableList() 
	{
		// Gathers the annex tables of every table referenced by any annex table's foreign keys,
		// dropping duplicates and skipping keys with no referenced table.
		TableList sameDimTableList = annexTableList;
		TableList foreignTableList = new TableList();
		for (Table sameDimTable : sameDimTableList) {
			ForeignKeyList fkList = sameDimTable.getForeignKeyList();
			for(ForeignKey fk : fkList)
			{
				Table refTable = fk.getRefTable();
				if (refTable != null) {
					for (Table foreignTable : refTable.getAnnexTableList()) {
						if (!foreignTableList.contains(foreignTable))
							foreignTableList.add(foreignTable);
					}
				}
			}
		}
		return foreignTableList;
	}

	/**
	 * 递归计算从当前表出发可以经过外键到达所有可触及的表的所有链（经过的外键），
	 * 这个方法会被递归调用
	 * @param firstBrowse boolean true 第一次调用 false 否
	 * @param degree 跳转维度
	 * @param count 跳数
	 * @return List<List<Foreign>> 外键链清单
	 */
	List<List<Object>> buildForeignKeyLinks(boolean firstBrowse, int degree, int count) 
	{
		// Example: getGenericForeignKeyList(2) calls this with count 0, which becomes 1; each key
		// from A yields [this, fk]; then B is built with count 2 and yields [fk2]; its own
		// recursion uses count 3 > 2 and returns empty. Result: [this, fk] and [this, fk, fk2], so
		// degree caps the hops.
		List<List<Object>> resultList = new ArrayList<List<Object>>();
		// The depth limit is the only thing that ends the recursion; cyclic foreign keys are
		// walked again until count passes degree.
		if (degree < count)
			return resultList;
		TableList sameDimTableList = new TableList();
		// A positive degree starts from the whole annex group, and recursive calls keep the same
		// degree, so every hop expands from annex groups; degree 0 starts from this table alone
		// and then returns empty at the next level.
		if (degree > 0)
			sameDimTableList = annexTableList;
		else if (degree == 0)
			sameDimTableList.add(this);
		else
			throw new RQException("degree:" + degree);
		// Normalizes the first call so that count 0 and count 1 both mean the first hop.
		count = count == 0 ? 1 : count;
		// The LinkedHashMap groups links by target table in insertion order, so each target is
		// expanded once and the output order is repeatable.
		Map<Table, List<List<Object>>> tableLinkListMap = new LinkedHashMap<Table, List<List<Object>>>();
		for (Table table : sameDimTableList) 
		{
			for (ForeignKey foreign : table.getForeignKeyList())
			{
				List<Object> link = new ArrayList<Object>();
				// Only the outermost call puts the start table at the head; inner results are
				// suffixes without it.
				if (firstBrowse)
					link.add(this);
				link.add(foreign);
				Table refTable = foreign.getRefTable();
				// Same-dimension keys and keys with no referenced table are built but discarded,
				// so they never appear in the result.
				if(foreign.isSameDim())
					continue;
				if(refTable==null)
					continue;
				List<List<Object>> linkList = tableLinkListMap.get(refTable);
				if (linkList == null) {
					linkList = new ArrayList<List<Object>>();
					tableLinkListMap.put(refTable, linkList);
				}
				linkList.add(link);
				resultList.add(link);
			}
			if (table.isDim())
			{
				// A dimension table also reaches further tables through the level functions of its
				// single key field; such a link holds the source dimension and then the level
				// function.
				for(LevelFunction level:table.getPKFieldList().get(0).getLevelFunctionList())
				{
					List<Object> link = new ArrayList<Object>();
					if (firstBrowse)
						link.add(this);
					link.add(level.getSrcDim());
					link.add(level);
					Table refTable = level.getRefTable();
					List<List<Object>> linkList = tableLinkListMap.get(refTable);
					if (linkList == null) 
					{
						linkList = new ArrayList<List<Object>>();
						tableLinkListMap.put(refTable, linkList);
					}
					linkList.add(link);
					resultList.add(link);
				}
			}
		}
		for (Table refTable : tableLinkListMap.keySet()) 
		{
			// Every suffix from the target table is appended to every link that reached it, giving
			// a cross product of prefixes and suffixes.
			List<List<Object>> newLinkList = refTable.buildForeignKeyLinks(false, degree, count + 1);
			for (List<Object> newLink : newLinkList) 
			{
				List<List<Object>> linkList = tableLinkListMap.get(refTable);
				for (List<Object> link : linkList) 
				{
					List<Object> resultlink = new ArrayList<Object>();
					resultlink.addAll(link);
					resultlink.addAll(newLink);
					resultList.add(resultlink);
				}
			}
		}
		return resultList;
	}

	/**
	 * 构建跳degree 层的候选引用字段列表
	 * @param degree 跳转维度层数
	 * @return List<List<Field>> 跳degree 层的候选引用字段列表
	 */
	List<List<Object>> buildGenericFieldList(int degree) 
	{
		// Entries are [this, field] for fields of the start tables, followed by foreign-key chains
		// extended with one field of the final table.
		List<List<Object>> genericFieldList = new ArrayList<List<Object>>();
		TableList tableList = new TableList();
		// The same rule as in buildForeignKeyLinks: positive degree uses the annex group, zero
		// uses this table, negative throws.
		if (degree > 0)
			tableList = annexTableList;
		else if (degree == 0)
			tableList.add(this);
		else
			throw new RQException("degree:" + degree);
		// 0跳用本表字段
		for (Table table : tableList) {
			for (Field field : table.getFieldList()) {
				List<Object> link = new ArrayList<Object>();
				link.add(this);
				link.add(field);
				genericFieldList.add(link);
			}
		}
		// 大于0跳，根据外键关系所得到的字段和出发表字段
		List<List<Object>> genericForeignList = buildForeignKeyLinks(true,
				degree, 2);
		for (List<Object> genericForeign : genericForeignList)
		{
			// The last element of every chain is the ForeignKey or LevelFunction of the final hop;
			// both supply the table whose annex group provides the fields.
			IRefField refField = (IRefField)genericForeign.get(genericForeign.size()-1);
			Table refTable = refField.getRefTable();
			TableList annexTableList = refTable.getAnnexTableList();
			for (Table table : annexTableList)
			{
				for (Field field : table.getFieldList())
				{
					List<Object> link = new ArrayList<Object>();
					link.addAll(genericForeign);
					if(refField instanceof ForeignKey)
						link.add(field);
					else if(refField instanceof LevelFunction)
					{
						LevelFunction level = (LevelFunction)refField;
						// For a level function, the destination dimension field itself is not
						// appended, though the entry is still added.
						if(!field.equals(level.getDestDim()))
							link.add(field);
					}
					genericFieldList.add(link);
				}
			}
		}
		return genericFieldList;
	}

	/**
	 * 根据名称取出字段
	 * @param fieldName 字段名
	 * @return Field 字段
	 */
	public Field getFieldByName(String fieldName) 
	{
		// Returns the first field matching under isEquals, so duplicate names resolve to the
		// earliest field.
		for(Field field:fieldList)
		{
			if(field.isEquals(fieldName))
				return field;
		}
		return null;
	}
	
	public Field getFieldIgnoreCase(String fieldName) 
	{
		for(Field field:fieldList)
		{
			// Unlike getFieldByName, this compares names with plain case-insensitive equality.
			if(field.getName().equalsIgnoreCase(fieldName))
				return field;
		}
		return null;
	}

	/**
	 * 根据名称取出外键
	 * @param fkName 外键名
	 * @return ForeignKey 外键
	 */
	public ForeignKey getForeignKeyByName(String fkName) 
	{
		for(ForeignKey fk:foreignKeyList)
		{
			if(fk.isEquals(fkName))
				return fk;
		}
		return null;
	}
	
	/**
	 * 根据名称取出别名字段
	 * @param name String 别名
	 * @return AliasField 别名字段
	 */
	public AliasField getAliasFieldByName(String name) 
	{
		for(AliasField f:aliasFieldList)
		{
			if(f.isEquals(name))
				return f;
		}
		return null;
	}

	/**
	 * 按名称取出字段名（字段，外键，别名字段）
	 * @param fieldName String 字段名
	 * @return IField 字段
	 */
	public IField getField(String fieldName) 
	{
		// Precedence is field, then foreign key, then alias field; a name shared between kinds
		// resolves to the first kind found.
		IField field = getFieldByName(fieldName);
		if(field!=null) return field;
		field = getForeignKeyByName(fieldName);
		if(field!=null) return field;
		return getAliasFieldByName(fieldName);
	}
	
	/**
	 * 从附属表汇总取字段（字段，外键)
	 * @param fieldName 字段名
	 * @return IField 字段
	 */
	public IField getAnnexTableField(String fieldName)
	{
		IField field;
		for(Table table:annexTableList)
		{
			// The annex group can contain this table itself; skipping it keeps the search to the
			// other tables in the group.
			if(table==this) continue;
			field = table.getField(fieldName);
			if(field!=null) return field;
		}
		return null;
	}
	
	/**
	 * 判断是否包含某个字段
	 * @param fieldName String 字段名
	 * @return boolean true：是 false：不是
	 */
	public boolean containField(String fieldName)
	{
		// Alias fields are not considered here, unlike in getField.
		return getFieldByName(fieldName)!=null||getForeignKeyByName(fieldName)!=null;
	}

	/**
	 * 按名称取出主键字段
	 * @param pkFieldName 字段名
	 * @return Field 主键字段
	 */
	public Field getPKFieldByName(String pkFieldName) 
	{
		for(Field pkf:pkFieldList)
		{
			if(pkf.isEquals(pkFieldName))
				return pkf;
		}
		return null;
	}

	/**
	 * 按名称取出外键引用
	 * @param fkRefName 外键引用名
	 * @return ForeignKey 外键引用
	 */
	public ForeignKey getForeignKeyRefByName(String fkRefName) 
	{
		for(ForeignKey fkRef:foreignKeyRefList)
		{
			if(fkRef.isEquals(fkRefName))
				return fkRef;
		}
		return null;
	}
	
	/**
	 * 按名称取附属表
	 * @param atName 附属表名
	 * @return Table 附属表
	 */
	public Table getAnnexTableByName(String atName)
	{
		for(Table at:annexTableList)
		{
			if(at.isEquals(atName))
				return at;
		}
		return null;
	}

	/**
	 * 按名称取明细表
	 * @param dtName 明细表名
	 * @return Table 明细表
	 */	
	public Table getDetailTableByName(String dtName)
	{
		for(Table dt:detailTableList)
		{
			if(dt.isEquals(dtName))
				return dt;
		}
		return null;
	}
	
	/**
	 * 按名称取主表
	 * @param mtName 主表名
	 * @return Table 主表
	 */
	public Table getMasterTableByName(String mtName)
	{
		for(Table mt:masterTableList)
		{
			if(mt.isEquals(mtName))
				return mt;
		}
		return null;
	}
	
	/**
	 * 按名称取外键表
	 * @param fktName 外键表名
	 * @return Table 外键表
	 */
	public Table getForeignKeyTableByName(String fktName)
	{
		for(Table fkt:foreignKeyTableList)
		{
			if(fkt.isEquals(fktName))
				return fkt;
		}
		return null;
	}
	
	/**
	 * 返回逻辑元数据
	 * @return logicMetaData 逻辑元数据
	 */
	public LogicMetaData getLogicMetaData() 
	{
		return logicMetaData;
	}
	
	void setLogicMetaData(LogicMetaData lmd) 
	{
		logicMetaData = lmd;
		// Pushes the metadata down to fields and foreign keys, skipping null entries; alias fields
		// are not updated.
		for(Field fd:fieldList)
		{
			if(fd!=null) fd.setLogicMetaData(lmd);
		}
		for(ForeignKey fk:foreignKeyList)
		{
			if(fk!=null) fk.setLogicMetaData(lmd);
		}
	}
	
	/**
	 * 复制
	 * @return 复制生成的表
	 */
	public Object deepClone()
	{
		// Copies only the persistent state; logicMetaData is shared, while sourceObject, pseudo
		// and all derived lists start empty in the copy until reset and the relationship setters
		// run.
		Table table = new Table(logicMetaData);
		table.setType(type);
		table.setDimType(dimType);
		table.setDimFormatExp(dimFormatExp);
		table.setDimPattern(dimPattern);
		table.setName(name);
		table.setSource(source);
		if(fieldList!=null) table.fieldList = (FieldList)fieldList.deepClone();
		if(foreignKeyList!=null) table.foreignKeyList = (ForeignKeyList)foreignKeyList.deepClone();
		// Copies the names into the clone's own list, so later key changes do not affect both
		// tables.
		if(pkNameList!=null) table.pkNameList.addAll(pkNameList);
		table.hasTimeKey = hasTimeKey;
		table.seqKey = seqKey;
		if(aliasFieldList!=null) table.aliasFieldList = (AliasFieldList)aliasFieldList.deepClone();
		return table;
	}
	
	/**
	 * 串行化
	 */	
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException
	{
		// The version byte is read and ignored; every following read must match writeExternal's
		// order and types exactly.
		in.readByte();//版本
		type = in.readInt();
		dimType = in.readInt();
		dimFormatExp = (String)in.readObject();
		dimPattern = (String)in.readObject();
		name = (String)in.readObject();
		source = (String)in.readObject();
		fieldList = (FieldList)in.readObject();
		foreignKeyList    = (ForeignKeyList)in.readObject();
		pkNameList = (List<String>)in.readObject();
		hasTimeKey = in.readBoolean();
		seqKey = in.readBoolean();
		aliasFieldList = (AliasFieldList)in.readObject();
	}
	
	/**
	 * 串行化
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// Field order here defines the stream format that readExternal relies on.
		out.writeByte(1);//版本
		out.writeInt(type);
		out.writeInt(dimType);
		out.writeObject(dimFormatExp);
		out.writeObject(dimPattern);
		out.writeObject(name);
		out.writeObject(source);
		out.writeObject(fieldList);
		out.writeObject(foreignKeyList);
		out.writeObject(pkNameList);
		out.writeBoolean(hasTimeKey);
		out.writeBoolean(seqKey);
		out.writeObject(aliasFieldList);
	}

	
	/**
	 * JSON转对象
	 * @param json 存放配置参数的JSON串
	 */
	public void setParamsFromJson(String json) 
	{
		// Null or invalid strings are rejected before parsing, and parse errors are wrapped with
		// the same message plus the text.
		if(!StringUtils.isValidString(json))
		{
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON")+json);
		}

		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON")+json,ex);
		}
		setParamsFromJson(jo);
	}
	

	/**
	 * JSON转对象
	 * @param jo 存放配置参数的JSON对象
	 */
	public void setParamsFromJson(JSONObject jo) 
	{
		if (jo == null) {
			return;
		}

		// Scalars are overwritten directly from the object, while each list below is replaced only
		// when its key holds an array.
		type = JsonUtils.getInt(jo, "type");
		dimType = JsonUtils.getInt(jo, "dimType");
		dimFormatExp = JsonUtils.getString(jo, "formatExp");
		dimPattern = JsonUtils.getString(jo, "pattern");
		name = JsonUtils.getString(jo, "name");
		source = JsonUtils.getString(jo, "source");
		JSONArray ja;
		// A JSONException, such as a missing key, leaves the current list unchanged; any other
		// failure is rethrown as RQException.
		try{
			ja = jo.getJSONArray("fieldList");
			if(ja!=null)
			{
				fieldList.clear();
				for (int i=0; i<ja.length(); i++) 
				{
					// New fields and foreign keys receive this table's current logicMetaData, so
					// it should be set before parsing when they need it.
					Field fd = new Field(logicMetaData);
					fd.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					fieldList.add(fd);
				}
			}
		} catch (JSONException je) {
			//没有该字段不处理
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
		
		try{
			ja = jo.getJSONArray("fkList");
			if(ja!=null)
			{
				foreignKeyList.clear();
				for (int i=0; i<ja.length(); i++) 
				{
					ForeignKey fk = new ForeignKey(logicMetaData);
					fk.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					foreignKeyList.add(fk);
				}
			}
		} catch (JSONException je) {
			//没有该字段不处理
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
		
		try{
			ja = jo.getJSONArray("pkNameList");
			if(ja!=null)
			{
				pkNameList.clear();
				for (int i=0; i<ja.length(); i++) 
				{
					try {
						// A key entry that cannot be read as a string is printed and skipped, so
						// the rest of the list still loads.
						pkNameList.add(ja.getString(i));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (JSONException je) {
			//没有该字段不处理
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
		hasTimeKey = JsonUtils.getBoolean(jo, "hasTimeKey");
		seqKey 	   = JsonUtils.getBoolean(jo, "isSeqKey");
		
		try{
			ja = jo.getJSONArray("aliasFieldList");
			if(ja!=null)
			{
				aliasFieldList.clear();
				for (int i=0; i<ja.length(); i++) 
				{
					AliasField f = new AliasField();
					f.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					aliasFieldList.add(f);
				}
			}
		} catch (JSONException je) {
			//没有该字段不处理
		}catch(Exception e){
			throw new RQException(e.getMessage(), e);
		}
	}
	
	/**
	 * 将配置参数对象转成JSON格式的字符串
	 * @return 返回JSON格式的字符串
	 */
	public String toJsonString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		
		// The keys here match those read by setParamsFromJson, including "formatExp", "pattern",
		// "fkList" and "isSeqKey", which differ from the field names; renaming one side breaks
		// round trips.
		jo.put("type", type);
		jo.put("dimType", dimType);
		jo.put("formatExp", dimFormatExp);
		jo.put("pattern", dimPattern);
		jo.put("name",name);
		jo.put("source",source);
		JsonUtils.setList(jo, "fieldList", fieldList);
		JsonUtils.setList(jo, "fkList", foreignKeyList);
		JsonUtils.setList(jo, "pkNameList", pkNameList);
		jo.put("hasTimeKey", hasTimeKey);
		jo.put("isSeqKey", seqKey);
		JsonUtils.setList(jo, "aliasFieldList", aliasFieldList);

		return  jo.toString();
	}
	
	/**
	 * 取出表对应的源对象(Pseudo,Sequence)
	 * @return 表对应的源对象
	 */
	public Object getSourceObject() 
	{
		return sourceObject;
	}
	
	public void setSourceObject(Object sourceObject) 
	{
		this.sourceObject = sourceObject;
	}
	
	/**
	 * 清空运算所用属性
	 * @param lmd 逻辑元数据
	 * @param result 错误信息列表
	 */
	public boolean reset(LogicMetaData lmd,List<ErrorData> result)
	{
		// Clearing every derived list and the compiled pattern first lets a table be reset
		// repeatedly without stale relationships.
		boolean sign = true;
		sourceObject = null;
		pkFieldList.clear();
		foreignKeyRefList.clear();
		annexTableList.clear();
		masterTableList.clear();
		detailTableList.clear();
		foreignKeyTableList.clear();
		genericForeignKeyList.clear();
		genericFieldList.clear();
		dimCompilePattern = null;
		String msg;
		if(type==T_REAL) 
		{
			try
			{
				// For real tables the source name is resolved through lmd; only a Pseudo or
				// Sequence is accepted, and any other object or null records error code 0.
				Object obj = lmd.getSourceObject(source);
				if(obj!=null && (obj instanceof Pseudo || obj instanceof Sequence))
				{
					sourceObject = obj;
				}
				else
				{
					sign=false;
					MessageManager mm = ParseMessage.get();
					msg = mm.getMessage("config.tableSourceError", getName());
					ErrorData error = new ErrorData((byte) 0, this, msg);
					result.add(error);
				}
			}
			catch(RuntimeException e)
			{
				sign=false;
				MessageManager mm = ParseMessage.get();
				msg = mm.getMessage("config.tableSourceError", getName());
				ErrorData error = new ErrorData((byte) 1, this, msg);
				result.add(error);
			}
		}
		
		for(Field field:fieldList)
		{
			if(field!=null) field.reset();
		}
		
		// An invalid dimPattern makes Pattern.compile throw, and nothing here catches it.
		if(dimPattern!=null && dimPattern.length()>0)
			dimCompilePattern = Pattern.compile(dimPattern);
		// Alias fields are reset after the fields and receive this table, so they are reset
		// against fields that have already been reset.
		for(AliasField field:aliasFieldList)
		{
			if(field!=null) field.reset(this);
		}
		return sign;
	}
	
	/**
	 * 返回正则表达式
	 * @return Pattern
	 */
	public Pattern getDimCompilePattern() 
	{
		return dimCompilePattern;
	}

	/**
	 * 判断表是否该表的主表
	 * @param detail 被判断的表
	 * @return boolean true：是该表的主表 false：不是该表的主表
	 */
	public boolean isMasterTable(Table detail)
	{
		// True when detail is in this table's detail list, meaning this table is its master.
		return detailTableList!=null && detailTableList.contains(detail);
	}
	
	/**
	 * 是否有时间键
	 * @return hasTimeKey
	 */
	public boolean isHasTimeKey() {
		return hasTimeKey;
	}

	/**
	 * 设置是否有时间键
	 * @param hasTimeKey
	 */
	public void setHasTimeKey(boolean hasTimeKey) {
		this.hasTimeKey = hasTimeKey;
	}

	/**
	 * 是否序号键
	 * @return seqKey
	 */
	public boolean isSeqKey() {
		return seqKey;
	}

	/**
	 * 设置是否序号键
	 * @param isSeqKey
	 */
	public void setSeqKey(boolean isSeqKey) {
		this.seqKey = isSeqKey;
	}

	/**
	 * 设置组表，仅在尚未设置时生效
	 * @param pseudo 组表
	 */
	private void setPseudo(Pseudo pseudo)
	{
		// The first Pseudo set wins; a source object that is itself a Pseudo is told about it as
		// well.
		if(this.pseudo==null)
		{
			this.pseudo = pseudo;
			if(sourceObject instanceof Pseudo)
				((Pseudo)sourceObject).setMcsTable(pseudo);
		}
	}
	
	/**
	 * 获得表主要引用的组表
	 * @return Pseudo 组表
	 */
	Pseudo resolvePseudo()
	{
		// The cached value short-circuits the search, so repeated calls and annex tables set
		// earlier reuse the same Pseudo.
		if(pseudo!=null) return pseudo;
		// Takes the first master that resolves to a Pseudo, walking master chains recursively.
		for(Table masterTable:masterTableList)
		{
			pseudo = masterTable.resolvePseudo();
			if(pseudo==null) continue;
			if(sourceObject instanceof Pseudo)
			{
				((Pseudo)sourceObject).setMcsTable(pseudo);
			}
			break;
		}
		if(pseudo==null)
		{
			// Without a master Pseudo, the table's own Pseudo source is used; otherwise the result
			// is null.
			if (sourceObject instanceof Pseudo)
				pseudo = (Pseudo)sourceObject;
			else
				return null;
		}
		// Annex tables get the resolved Pseudo only if they have none yet, because setPseudo
		// ignores later values.
		for(Table annexTable:annexTableList)
		{
			annexTable.setPseudo(pseudo);
		}
		return pseudo;
	}
}
