/*
 * Holds the metadata of one logical table: plain fields, foreign keys, primary-key names, alias
 * fields and dimension settings, all of which persist through JSON and Java externalization. It
 * also keeps transient relationship lists (primary-key fields, referring keys, annex, master,
 * detail and foreign-key tables, generated links), which resetForSearch clears and the
 * package-level collect and build methods refill by walking foreign keys and level functions
 * between tables. annexTableList, assigned by collectSameDimTablesFromPK, drives
 * collectMasterTables, getForeignTableList, buildLinkList and buildGenericFieldList, so it has to
 * be in place before those run. Lookups by name go through each element's isEquals.
 */
package com.quatafen.nlq.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.resources.ParseMessage;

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
 * 逻辑表元数据类
 * 
 */
public class Table implements IJSONObject, ICloneable,
		Externalizable,ITable {
	private static final long serialVersionUID = 1L;

	/**
	 * Values for dimType; this class only stores, copies and serializes them as plain ints and
	 * never branches on them.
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
	public static final int DIM_WEEKS = 11;
	public static final int DIM_YWEEKS = 12;
	public static final int DIM_SWEEKS = 13;
	public static final int DIM_MWEEKS = 14;

	/**
	 * Values for type; a new table starts as T_PSEUDO.
	 */
	public static final int T_REAL = 0;
	public static final int T_PSEUDO = 1;

	private int type = T_PSEUDO;
	private int dimType = DIM_DEFAULT;
	private String dimFormatExp; // 维目标需要格式化地时间\日期字段，使用表达式指定，供外部程序进行格式化,如果不指定,默认为字符串
	private String dimPattern; // 维目标的自由子序列，用于特殊的范围计算
	private String name = ""; // 逻辑表名
	private String source = ""; // 逻辑表来源

	private FieldList fieldList = new FieldList(); // 普通字段
	private ForeignKeyList foreignKeyList = new ForeignKeyList(); // 外键字段
	private List<String> pkNameList = new ArrayList<String>(); // 主键字段名列表
	private boolean hasTimeKey = false; // 是否有时间
	private boolean seqKey = false; // 是否有序数字主键
	
	private AliasFieldList aliasFieldList = new AliasFieldList(); // 伪字段

	private transient LogicMetaData logicMetaData = null; // 逻辑元数据

	/**
	 * The transient fields below are left out of writeExternal; on reading, the no-arg constructor
	 * gives fresh empty lists and null for logicMetaData, sourceObject and dimCompilePattern.
	 */
	private transient Object sourceObject;
	private transient FieldList pkFieldList = new FieldList(); // 主键字段
	private transient ForeignKeyList foreignKeyRefList = new ForeignKeyList(); // 指向当前表的外键字段
	private transient TableList annexTableList = new TableList(); // 附属表列表（含自己）
	private transient TableList masterTableList = new TableList(); // 主表列表
	private transient TableList detailTableList = new TableList(); // 明细表列表
	private transient TableList foreignKeyTableList = new TableList(); // 外键表列表
	/**
	 * Each inner list is one link path as built by buildLinkList; degree 1 callers get this cached
	 * list instead of a rebuilt one.
	 */
	private transient List<List<Object>> genericForeignKeyList = new ArrayList<List<Object>>(); // 以当前表为驱动表的生成外键链接
	private transient List<List<Object>> genericFieldList = new ArrayList<List<Object>>(); // 以当前表为驱动表的生成字段链接
	

	
	/**
	 * Rebuilt by resetForSearch only when dimPattern is non-empty, so it stays null otherwise.
	 */
	private transient Pattern dimCompilePattern; // 由dimPattern编译得到的正则
	

	public Table() {
	}

	public Table(LogicMetaData lmd) {
		this.logicMetaData = lmd;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEquals(String tableName) {
		return LogicMetaData.equalSymbol(name, tableName);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public FieldList getFieldList() {
		return this.fieldList;
	}

	public void setFieldList(FieldList list) {
		this.fieldList = list;
	}

	public ForeignKeyList getForeignKeyList() {
		return this.foreignKeyList;
	}

	public void setForeignKeyList(ForeignKeyList list) {
		this.foreignKeyList = list;
	}

	public AliasFieldList getAliasFieldList() {
		return aliasFieldList;
	}

	public void setAliasFieldList(AliasFieldList aliasFieldList) {
		this.aliasFieldList = aliasFieldList;
	}

	/**
	 * Matches regardless of order through List.contains, which compares exactly rather than
	 * through equalSymbol: with keys [a,b], the list [b,a] gives true and [a] fails on size.
	 */
	public boolean isPK(List<String> fieldList) {
		int pkCount = pkNameList.size();
		if (pkCount != fieldList.size())
			return false;
		for (String key : pkNameList) {
			if (!fieldList.contains(key))
				return false;
		}
		return true;
	}

	/**
	 * Returns the live list, so changes by the caller alter this table's key.
	 */
	public List<String> getPK() {
		return pkNameList;
	}

	public int getPKCount() {
		return pkNameList.size();
	}

	public void setPK(List<String> pkl) {
		this.pkNameList = pkl;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String s) {
		this.source = s;
	}

	public int getDimType() {
		return dimType;
	}

	public void setDimType(int dimType) {
		this.dimType = dimType;
	}

	public String getDimFormatExp() {
		return dimFormatExp;
	}

	public void setDimFormatExp(String dimFormatExp) {
		this.dimFormatExp = dimFormatExp;
	}

	public String getDimPattern() {
		return dimPattern;
	}

	public void setDimPattern(String dimPattern) {
		this.dimPattern = dimPattern;
	}

	public FieldList getPKFieldList() {
		return pkFieldList;
	}

	/**
	 * Expects at least one primary-key field to have been set.
	 */
	public Field getPKField() {
		return pkFieldList.get(0);
	}

	public void setPKFieldList(FieldList list) {
		this.pkFieldList = list;
	}

	public TableList getAnnexTableList() {
		return annexTableList;
	}

	void setAnnexTableList(TableList list) {
		this.annexTableList = list;
	}

	public TableList getMasterTableList() {
		return masterTableList;
	}

	void setMasterTableList(TableList list) {
		this.masterTableList = list;
	}


	public Table getDetailTable(String tableName) {
		if (detailTableList != null) {
			return detailTableList.getByName(tableName);
		}
		return null;
	}

	public TableList getDetailTableList() {
		return this.detailTableList;
	}

	void setDetailTableList(TableList list) {
		this.detailTableList = list;
	}

	public TableList getForeignKeyTableList() {
		return this.foreignKeyTableList;
	}

	void setForeignKeyTableList(TableList list) {
		this.foreignKeyTableList = list;
	}


	/**
	 * Degree 1 returns the cached list; any other degree builds a fresh result on every call,
	 * starting with count 0.
	 */
	public List<List<Object>> getGenericForeignKeyList(int degree) {
		if (degree == 1) {
			return genericForeignKeyList;
		} else {
			return buildLinkList(true, degree, 0);
		}
	}
	
	void setGenericForeignKeyList(List<List<Object>> gfkl) {
		this.genericForeignKeyList = gfkl;
	}
	
	public List<List<Object>> getGenericFieldList(int degree) {
		if (degree == 1) {
			return genericFieldList;
		} else {
			return this.buildGenericFieldList(degree);
		}
	}	

	void setGenericFieldList(List<List<Object>> gfl) {
		this.genericFieldList = gfl;
	}

	public ForeignKeyList getForeignKeyRefList() {
		return this.foreignKeyRefList;
	}

	/**
	 * A dimension table has exactly one primary-key field, and that field takes part in no foreign
	 * key of its own.
	 */
	public boolean isDim() {
		return pkFieldList.size() == 1 && pkFieldList.get(0).getForeignKeyList().isEmpty();
	}

	/**
	 * Depth-first walk over foreign keys in both directions that cover the whole primary key; the
	 * contains check at entry stops cycles, and a table with no key fields is added but not
	 * expanded.
	 */
	void collectSameDimTables(TableList sameDimTableList) {
		if (sameDimTableList.contains(this))
			return;
		sameDimTableList.add(this);
		if (pkFieldList.isEmpty())
			return;
		for (ForeignKey foreign : foreignKeyList) {
			if (foreign.containAllPK()) {
				foreign.getRefTable().collectSameDimTables(sameDimTableList);
			}
		}
		for (ForeignKey foreign : foreignKeyRefList) {
			if (foreign.containAllPK()) {
				foreign.getTable().collectSameDimTables(sameDimTableList);
			}
		}
	}

	/**
	 * 从主键出发的同维表已由collectSameDimTables收集完整，同维表列表即为本表的附属表列表（含自己），
	 * 同一组的表共用这一列表
	 */
	void collectSameDimTablesFromPK(TableList sameDimTableList) {
		this.annexTableList = sameDimTableList;
	}

	/**
	 * 本表外键指向主表时，所指表为本表的主表
	 */
	void collectForeignMasterTables(TableList masterTableList) {
		for (ForeignKey fk : foreignKeyList) {
			Table refTable = fk.getRefTable();
			if (refTable != null && fk.isPointToMaster() && !masterTableList.contains(refTable)) {
				masterTableList.add(refTable);
			}
		}
	}

	/**
	 * For every annex table, follows foreign keys pointing to a master and, for a single-key
	 * table, the level functions of its dimension field; every annex table of each target is
	 * added, and only newly added ones recurse, which keeps cycles finite.
	 */
	void collectMasterTables(TableList masterTableList) {
		if (pkFieldList.isEmpty())
			return;
		for (Table sameDimTable : annexTableList) {
			FieldList pkList = sameDimTable.getPKFieldList();
			ForeignKeyList fkList = sameDimTable.getForeignKeyList();
			// 明细表的外键外表
			for (ForeignKey fk : fkList) {
				if (fk.isPointToMaster()) {
					TableList curMasterList = fk.getRefTable().getAnnexTableList();
					for (Table master : curMasterList) {
						if (!masterTableList.contains(master)) {
							masterTableList.add(master);
							master.collectMasterTables(masterTableList);
						}
					}
				}
			}
			// 多维表的维目标外表
			if (pkList.size() == 1) {
				Field dimField = pkList.get(0).getDim();
				if (dimField != null) {
					List<LevelFunction> levelList = dimField.getLevelFunctionList();
					for (LevelFunction level : levelList) {
						TableList curMasterList = level.getRefTable().getAnnexTableList();
						for (Table master : curMasterList) {
							if (!masterTableList.contains(master)) {
								masterTableList.add(master);
								master.collectMasterTables(masterTableList);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Gives the union of the annex tables of every table referenced by a foreign key of any annex
	 * table of this one, without duplicates and in order of first appearance.
	 */
	TableList getForeignTableList() {
		TableList sameDimTableList = this.annexTableList;
		TableList foreignTableList = new TableList();
		for (Table sameDimTable : sameDimTableList) {
			ForeignKeyList fkList = sameDimTable.getForeignKeyList();
			for (ForeignKey fk : fkList) {
				Table refTable = fk.getRefTable();
				if (refTable != null) {
					for (Table foreignTable : refTable.getAnnexTableList()) {
						if (!foreignTableList.contains(foreignTable)) {
							foreignTableList.add(foreignTable);
						}
					}
				}
			}
		}
		return foreignTableList;
	}
	
	/**
	 * 创建基于当前表的表与表/层次字段之间的链接列表
	 */
	List<List<Object>> buildLinkList(boolean firstBrowse, int degree, int count) {		
		List<List<Object>> resultList = new ArrayList<List<Object>>();
		if (degree < count) {
			return resultList;
		}
		// 要从（维表）主表/自己遍历
		TableList sameDimTableList = new TableList();
		// Positive degrees start from every annex table and zero from this table alone; nested
		// calls then use the target's annex list.
		if (degree > 0) {
			sameDimTableList = this.annexTableList;
		} else if (degree == 0) {
			sameDimTableList.add(this);
		} else { 
			throw new RQException("degree:" + degree);
		}
		// A first call with count 0 is treated like count 1, so the first level of links is built
		// before any depth check on nested calls.
		count = (count == 0) ? 1 : count;

		// LinkedHashMap groups links by target table, so each target is expanded once and the
		// result keeps first-seen order.
		Map<Table, List<List<Object>>> tableLinkListMap = new LinkedHashMap<Table, List<List<Object>>>();
		
		// 首次遍历，或者由链接列表关联产生的递归遍历
		for (Table table : sameDimTableList) {
			// 构造外键字段
			for (ForeignKey foreign : table.getForeignKeyList()) {
				List<Object> link = new ArrayList<Object>();
				if (firstBrowse) {
					link.add(this);
				}
				link.add(foreign);
				Table refTable = foreign.getRefTable();
				// 指向同维表的外键不备联动
				if (foreign.containAllPK() || refTable == null) {
					continue;
				}
				List<List<Object>> linkList = tableLinkListMap.get(refTable);
				if (linkList == null) {
					linkList = new ArrayList<List<Object>>();
					tableLinkListMap.put(refTable, linkList);
				}
				linkList.add(link);				
				resultList.add(link);
			}
			// 构造层次字段
            if (table.isDim()) { // 只有主表可以是维表
                // 目标字段是主键字段
                for (LevelFunction level : table.getPKFieldList().get(0).getLevelFunctionList()) {
                	List<Object> link = new ArrayList<Object>();
                	if (firstBrowse) {
                		link.add(this);
                	}
                	link.add(level.getSrcDim());
                	link.add(level);
                    Table refTable = level.getRefTable();
    				List<List<Object>> linkList = tableLinkListMap.get(refTable);
    				if (linkList == null) {
    					linkList = new ArrayList<List<Object>>();
    					tableLinkListMap.put(refTable, linkList);
    				}
    				linkList.add(link);
    				resultList.add(link);
                }		
            }			
		}
		// 扩展以外键表/层次字段目标为起点的递归联动关系
		for (Table refTable : tableLinkListMap.keySet()) {
			// Every continuation from refTable is appended to every link that reached refTable,
			// giving links × continuations new paths.
			List<List<Object>> newLinkList = refTable.buildLinkList(false, degree, count + 1);
			for (List<Object> newLink : newLinkList) {
				List<List<Object>> linkList = tableLinkListMap.get(refTable);
				for (List<Object> link : linkList) {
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
	 * 创建基于当前表的生成字段列表
	 */
	List<List<Object>> buildGenericFieldList(int degree) {		
		// This local list shadows the cached field, so building here never alters the cached
		// degree-1 list.
		List<List<Object>> genericFieldList = new ArrayList<List<Object>>();

		TableList tableList =  new TableList();
		// 要从（维表）主表/自己遍历
		if (degree > 0) {
			tableList = this.annexTableList;
		} else if (degree == 0) {
			tableList.add(this);
		} else { 
			throw new RQException("degree:" + degree);
		}
		
		// 当前表及附属表的字段
		for (Table table : tableList) {
			for (Field field : table.getFieldList()) {
				List<Object> link = new ArrayList<Object>();
				link.add(this);
				link.add(field);
				genericFieldList.add(link);				
			}
		}
		
		// Starting count at 2 allows one hop fewer than getGenericForeignKeyList: degree 2 yields
		// only direct links, and degree 1 yields none, leaving just this table's own annex fields.
		List<List<Object>> genericForeignList = buildLinkList(true, degree, 2);
		for(List<Object> genericForeign : genericForeignList){
			// Every path built by buildLinkList ends with a ForeignKey or a LevelFunction, so its
			// last element names the table the path reaches.
			IRefField refField = (IRefField)genericForeign.get(genericForeign.size()-1);
			Table refTable = refField.getRefTable();
			TableList annexTableList = refTable.getAnnexTableList();
			for(Table table : annexTableList){
				for (Field field : table.getFieldList()) {
					List<Object> link = new ArrayList<Object>();
					link.addAll(genericForeign);
					if (refField instanceof ForeignKey) {
						link.add(field);
					} else if (refField instanceof LevelFunction) {
					// 层次字段的目标字段不再重复添加
					LevelFunction level = (LevelFunction)refField;
						// The level's destination field is not appended again, but the path is
						// still added without a trailing field.
						if (!field.equals(level.getDestDim())) {
							link.add(field);
						}
					}
					genericFieldList.add(link);
				}
			}
		}
		
		return genericFieldList;
	}
	
	/**
	 * Searches plain fields only; foreign keys and alias fields need their own lookups.
	 */
	public Field getFieldByName(String fieldName) {
		for (Field field : fieldList) {
			if (field.isEquals(fieldName)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Compares raw names case-insensitively, unlike the isEquals matching used by getFieldByName.
	 */
	public Field getFieldIgnoreCase(String fieldName) {
		for (Field field : fieldList) {
			if (field.getName().equalsIgnoreCase(fieldName)) {
				return field;
			}
		}
		return null;
	}
	

	public ForeignKey getForeignKeyByName(String fkName) {
		for (ForeignKey fk : foreignKeyList) {
			if (fk.isEquals(fkName)) {
				return fk;
			}
		}
		return null;
	}

	public AliasField getAliasFieldByName(String name) {
		for (AliasField f : aliasFieldList) {
			if (f.isEquals(name)) {
				return f;
			}
		}

		return null;
	}

	/**
	 * Precedence is plain field, then foreign key, then alias field, so a name shared by a field
	 * and a key resolves to the field.
	 */
	public IField getField(String fieldName) {
		IField field = getFieldByName(fieldName);
		if (field != null)
			return field;
		
		field = getForeignKeyByName(fieldName);
		if (field != null)
			return field;
		
		return getAliasFieldByName(fieldName);
	}

	/**
	 * Skips this table itself, so only the other members of the same-dimension group are searched.
	 */
	public IField getAnnexTableField(String fieldName) {
		for (Table table : annexTableList) {
			if (table == this)
				continue;
			IField field = table.getField(fieldName);
			if (field != null) return field;
		}
		return null;
	}

	/**
	 * Alias fields are not counted here, unlike getField.
	 */
	public boolean containField(String fieldName) {
		return getFieldByName(fieldName) != null || getForeignKeyByName(fieldName) != null;
	}

	public Field getPKFieldByName(String pkFieldName) {
		for (Field pkf : pkFieldList) {
			if (pkf.isEquals(pkFieldName)) {
				return pkf;
			}
		}
		return null;
	}

	public ForeignKey getForeignKeyRefByName(String fkRefName) {
		for (ForeignKey fkRef : foreignKeyRefList) {
			if (fkRef.isEquals(fkRefName)) {
				return fkRef;
			}
		}
		return null;
	}

	public Table getAnnexTableByName(String atName) {
		for (Table at : annexTableList) {
			if (at.isEquals(atName)) {
				return at;
			}
		}
		return null;
	}

	public Table getDetailTableByName(String dtName) {
		for (Table dt : detailTableList) {
			if (dt.isEquals(dtName)) {
				return dt;
			}
		}
		return null;
	}

	public Table getMasterTableByName(String mtName) {
		for (Table mt : masterTableList) {
			if (mt.isEquals(mtName)) {
				return mt;
			}
		}
		return null;
	}

	public Table getForeignKeyTableByName(String fktName) {
		for (Table fkt : foreignKeyTableList) {
			if (fkt.isEquals(fktName)) {
				return fkt;
			}
		}
		return null;
	}


	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	/**
	 * Passes the metadata down to fields and foreign keys, skipping null entries; alias fields are
	 * not updated here.
	 */
	void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
		for (Field fd : fieldList) {
			if (fd != null)
				fd.setLogicMetaData(lmd);
		}
		for (ForeignKey fk : foreignKeyList) {
			if (fk != null)
				fk.setLogicMetaData(lmd);
		}
	}

	/**
	 * Copies only the persistent state; relationship lists start empty, sourceObject is not
	 * carried over, and logicMetaData is shared with the copy rather than cloned.
	 */
	public Object deepClone() {
		Table table = new Table(logicMetaData);
		table.setType(type);
		table.setDimType(dimType);
		table.setDimFormatExp(dimFormatExp);
		table.setDimPattern(dimPattern);
		table.setName(name);
		table.setSource(source);

		if (fieldList != null) {
			table.fieldList = (FieldList) fieldList.deepClone();
		}
		if (foreignKeyList != null) {
			table.foreignKeyList = (ForeignKeyList) foreignKeyList
					.deepClone();
		}
		if (pkNameList != null) {
			table.pkNameList.addAll(pkNameList);
		}
		table.hasTimeKey = hasTimeKey;
		table.seqKey = seqKey;

		if (aliasFieldList != null) {
			table.aliasFieldList = (AliasFieldList) aliasFieldList
					.deepClone();
		}
		return table;
	}

	/**
	 * The leading byte is the marker written as 1 by writeExternal and ignored here; the remaining
	 * reads must keep exactly the order of writeExternal.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		in.readByte();
		this.type = in.readInt();
		this.dimType = in.readInt();
		this.dimFormatExp = (String) in.readObject();
		this.dimPattern = (String) in.readObject();
		name = (String) in.readObject();
		source = (String) in.readObject();
		fieldList = (FieldList) in.readObject();
		foreignKeyList = (ForeignKeyList) in.readObject();
		pkNameList = (List<String>) in.readObject();
		hasTimeKey = in.readBoolean();
		seqKey = in.readBoolean();
		aliasFieldList = (AliasFieldList) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeInt(this.type);
		out.writeInt(this.dimType);
		out.writeObject(this.dimFormatExp);
		out.writeObject(this.dimPattern);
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
	 * An invalid string or unparsable JSON raises RQException whose message includes the input
	 * text.
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			final MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}

		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			final MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json,
					ex);
		}

		setParamsFromJson(jo);
	}

	/**
	 * A missing array key raises JSONException, which is swallowed, so that list keeps its current
	 * contents; any other failure is wrapped in RQException.
	 */
	public void setParamsFromJson(JSONObject jo) {
		if (jo == null)
			return;

		type = QueryUtils.getInt(jo, "type");
		this.dimType = QueryUtils.getInt(jo, "dimType");
		this.dimFormatExp = QueryUtils.getString(jo, "formatExp");
		this.dimPattern = QueryUtils.getString(jo, "pattern");
		name = QueryUtils.getString(jo, "name");
		source = QueryUtils.getString(jo, "source");

		try {
			JSONArray ja = jo.getJSONArray("fieldList");
			if (ja != null) {
				fieldList.clear();
				for (int i = 0; i < ja.length(); i++) {
					// Each field gets this table as its owner before its own JSON is applied.
					Field fd = new Field(logicMetaData);
					fd.setTable(this);
					fd.setParamsFromJson(QueryUtils.getJSONObject(ja.get(i)));
					fieldList.add(fd);
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}

		try {
			JSONArray ja = jo.getJSONArray("fkList");
			if (ja != null) {
				foreignKeyList.clear();
				for (int i = 0; i < ja.length(); i++) {
					ForeignKey fk = new ForeignKey(logicMetaData);
					fk.setParamsFromJson(QueryUtils.getJSONObject(ja.get(i)));
					foreignKeyList.add(fk);
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		try {
			JSONArray ja = jo.getJSONArray("pkNameList");
			if (ja != null) {
				pkNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					// An entry that cannot be read as a string is printed and skipped, so the key
					// list may come out shorter than the array.
					try {
						pkNameList.add(ja.getString(i));
					} catch (Exception ex) {
						ex.printStackTrace();
					}					
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		hasTimeKey = QueryUtils.getBoolean(jo, "hasTimeKey");
		seqKey = QueryUtils.getBoolean(jo, "isSeqKey");

		try {
			JSONArray ja = null;
			// aliasFieldList takes precedence; pseudoFieldList is read only when aliasFieldList is
			// absent.
			if (jo.has("aliasFieldList")) {
				ja = jo.getJSONArray("aliasFieldList");
			} else if (jo.has("pseudoFieldList")) { // 兼容配置文件
				ja = jo.getJSONArray("pseudoFieldList");
			}
			if (ja != null) {
				aliasFieldList.clear();
				for (int i = 0; i < ja.length(); i++) {
					AliasField f = new AliasField();
					f.setParamsFromJson(QueryUtils.getJSONObject(ja.get(i)));
					aliasFieldList.add(f);
				}
			}
		} catch (JSONException je) {
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * Uses the same keys that setParamsFromJson reads, writing alias fields only under
	 * aliasFieldList.
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", type);
		jo.put("dimType", dimType);
		jo.put("formatExp", dimFormatExp);
		jo.put("pattern", dimPattern);
		jo.put("name", name);
		jo.put("source", source);
		QueryUtils.setList(jo, "fieldList", fieldList);
		QueryUtils.setList(jo, "fkList", foreignKeyList);
		QueryUtils.setList(jo, "pkNameList", pkNameList);
		jo.put("hasTimeKey", hasTimeKey);
		jo.put("isSeqKey", seqKey);
		QueryUtils.setList(jo, "aliasFieldList", aliasFieldList);

		return jo.toString();
	}

	public Object getSourceObject() {
		return sourceObject;
	}

	public void setSourceObject(Object sourceObject) {
		this.sourceObject = sourceObject;
	}

	/**
	 * Clears the derived state in place rather than replacing it; because annexTableList may be
	 * the list shared by a whole same-dimension group, clearing it empties it for every table in
	 * that group.
	 */
	public void resetForSearch(LogicMetaData lmd) {
		this.sourceObject = null;		
		this.pkFieldList.clear();
		this.foreignKeyRefList.clear();

		this.annexTableList.clear();
		this.masterTableList.clear();
		this.detailTableList.clear();
		this.foreignKeyTableList.clear();
		this.genericForeignKeyList.clear();
		this.genericFieldList.clear();
		dimCompilePattern = null;

		for (Field field : this.fieldList) {
			if (field != null) {
				field.clearRefs();
			}
		}

		if (this.dimPattern != null && this.dimPattern.length() > 0) {
			// An invalid dimPattern makes Pattern.compile throw a PatternSyntaxException out of
			// this method.
			dimCompilePattern = Pattern.compile(this.dimPattern);
		}
		
		// Alias fields are prepared last, after the field references have been cleared and the
		// pattern rebuilt.
		for (AliasField field : this.aliasFieldList) {
			if (field != null) {
				field.prepare(this);
			}
		}		
	}

	public Pattern getDimCompilePattern() {
		return dimCompilePattern;
	}

	/**
	 * True when detail appears in this table's detail list, that is, when this table is its
	 * master.
	 */
	public boolean isMasterTable(Table detail) {
		return detailTableList != null && detailTableList.contains(detail);
	}

	public boolean isHasTimeKey() {
		return hasTimeKey;
	}

	public void setHasTimeKey(boolean hasTimeKey) {
		this.hasTimeKey = hasTimeKey;
	}

	public boolean isSeqKey() {
		return seqKey;
	}

	public void setSeqKey(boolean isSeqKey) {
		this.seqKey = isSeqKey;
	}

}
