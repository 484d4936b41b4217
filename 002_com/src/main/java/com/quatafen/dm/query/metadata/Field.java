/*
 * Holds one field of a logical table: a persisted part (name, source, data type, own level list)
 * read and written as JSON and through Externalizable, plus transient links to its table, the
 * foreign keys leaving and targeting it, the primary flag and the resolved dim. resolveDim follows
 * the field's foreign keys, pairing each key field with the referenced field at the same index,
 * until it reaches a primary-key field, and reports cycles into an error list. isRefField,
 * getRefTable, getLevelFunctionByName and isAggrField read that dim. reset clears the links so
 * resolution can start again.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;
import com.quatafen.pseudo.Pseudo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段
 */
public class Field implements IJSONObject, ICloneable, Externalizable, IField {
	private static final long serialVersionUID = 1L;

	// 用于检测循环引用的标记对象
    private static final Field CIRCULAR_MARKER = new Field();
	
	/**
	 * 字段名
	 */
	private String name = "";

	/**
	 * 字段来源
	 */
	private String source = "";

	/**
	 * 字段类型
	 */
	private int dataType = 0;
	
	/**
	 * 层次列表
	 */
	private LevelFunctionList levelFunctionList = new LevelFunctionList();

	// 逻辑表
	transient private Table table = null;
	
	// 从它出发的外键
	transient private ForeignKeyList foreignKeyList = new ForeignKeyList();

	// 以它为主键的外键
	transient private ForeignKeyList foreignKeyRefList = new ForeignKeyList();
	
	/**
	 * 外键参照的字段
	 */
	transient private Field dim = null;
	
	/**
	 * 初始化，类似会话时的初始化
	 */
	void reset() {
		// Clears only session state: key lists, dim, primary flag and level back-references. The
		// table, owner, joined flag and persisted configuration are kept. Nulling dim is what lets
		// resolveDim run again.
		foreignKeyList.clear();
		foreignKeyRefList.clear();
		dim = null;
		primary = false;
		levelFunctionRefList.clear();
	}
	
	/**
	 * 创建字段
	 */
	public Field()
	{
		
	}
	
	/**
	 * 创建字段
	 * @param lmd 主存储对象
	 */
	public Field(LogicMetaData lmd)
	{
		this.logicMetaData = lmd;
	}
	
	/**
	 * 字段是否主键
	 */
	transient private boolean primary = false;
	
	/**
	 * 获取字段是否主键
	 * @return 是否主键
	 */
	public boolean isPrimary() {
		return primary;
	}
	
	/**
	 * 设置字段是否主键
	 * @param isPrimary 是否主键
	 */
	public void setPrimary(boolean isPrimary) {
		this.primary = isPrimary;
	}

	/**
	 * 获取字段点向的层次字段列表
	 */
	transient private LevelFunctionList levelFunctionRefList = new LevelFunctionList();
	
	/**
	 * 是否参照字段，主键的第一个字段不作为参照字段使用
	 * @return 是否参照字段
	 */
	public boolean isRefField() {
		//没有参照不是参照字段
		if (dim == null || (table.getSourceObject() instanceof Pseudo)) {
			// When dim is set, table must be non-null here, since its source object is checked.
			// Fields of a Pseudo-sourced table never count as reference fields.
			return false;
		}

		Table dimTable = dim.getTable();
		Object dimData = dimTable.getSourceObject();
		if (dimData == null || (dimData instanceof Pseudo)) {
			return false;
		}

		//主键的第一个字段不作为参照字段
		if (primary && table.getPKFieldList().get(0) == this) {
			return false;
		}

		// Only a foreign key named like this field is considered, and it must consist of exactly
		// this one field; a composite key (x, y) named x gives false.
		ForeignKey fk = table.getForeignKeyByName(name);
		if (fk == null) {
			return false;
		}

		FieldList list = fk.getFieldList();
		return list.size() == 1 && list.get(0) == this;
	}

	/**
	 * 解析dim
	 * @param result 错误输出
	 * @return dim
	 */
	Field resolveDim(List<ErrorData> result) {
		// dim doubles as resolution state: CIRCULAR_MARKER means this field is already on the
		// current path, so reaching it again is a cycle. For A→B→A: A is marked, B is marked, the
		// recursion reaches A and reports the error, and both A and B end with dim null.
		if (dim == CIRCULAR_MARKER) {
			MessageManager mm = ParseMessage.get();
			String msg = mm.getMessage("config.fieldCircularRef", table.getName(), name);
			ErrorData error = new ErrorData(ErrorData.TYPE_TABLE_PK, table, msg);
			result.add(error);
			dim = null;
			return null;
		} else if (dim != null) {
			// A non-null dim is cached; a null dim is not, so a field without a reference is
			// recomputed on each call.
			return dim;
		}

		// Marked before recursing, so a chain that loops back here is detected instead of
		// recursing forever.
		dim = CIRCULAR_MARKER;
		
		//已知外键，返回参照字段对应主键
		if (foreignKeyList != null) {
			// The first key that contains this field and has equal-length lists decides; later
			// keys are ignored. For key fields (x, y) referencing (p, q), y resolves through q, so
			// a chain A→B→C ends at C's result.
			for (ForeignKey fk : foreignKeyList) {
				FieldList fieldList = fk.getFieldList();
				FieldList refFieldList = fk.getRefFieldList();

				if (fieldList != null && refFieldList != null &&
					fieldList.size() == refFieldList.size()) {
					int index = fieldList.indexOf(this);
					if (index != -1) {
						dim = refFieldList.get(index).resolveDim(result);
						return dim;
					}
				}
			}
		}
		//没有参照
		//是自己主键，设置自己为dim
		if (isPrimary()) {
			dim = this;
		} else {
			//不是自己主键，没有参照
			dim = null;
		}
		
		return dim;
	}
	
	/**
	 * 按名称（忽略大小写）在参照字段的层次列表中查找层次
	 * @param lfName 层次名
	 * @return 层次，找不到时返回null
	 */
	public LevelFunction getLevelFunctionByName(String lfName) {
		// Searches the levels of the resolved dim field, not this field's own list, so it returns
		// null while dim is unset.
		if (dim != null) {
			for (LevelFunction lf : dim.getLevelFunctionList()) {
				if (lf.getName().equalsIgnoreCase(lfName)) {
					return lf;
				}
			}
		}
		return null;
	}
	
	/**
	 * 从JSON文本设置参数
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			throw new RQException("无效的json串:" + json);
		}

		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch(JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		} 
		
		setParamsFromJson(jo);
	}
	
	/**
	 * 从JSON对象设置参数
	 */
	public void setParamsFromJson(JSONObject jo) {
		if (jo == null) {
			return;
		}
		
		// dataType is read before the levels and name and source after them, so a failure while
		// reading levels leaves name and source unchanged.
		dataType = JsonUtils.getInt(jo, "type");
		
		try {
			// org.json's getJSONArray throws JSONException when levelList is missing or not an
			// array; the empty catch then keeps the current levels, while any other exception is
			// wrapped in RQException.
			JSONArray ja = jo.getJSONArray("levelList");
			if (ja != null) {
				levelFunctionList.clear();
				for (int i = 0; i < ja.length(); i++) {
					LevelFunction lv = new LevelFunction(logicMetaData);
					lv.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					levelFunctionList.add(lv);
				}
			}
		} catch(JSONException je) {
			
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		name = JsonUtils.getString(jo, "name");
		source = JsonUtils.getString(jo, "source");
	}
	
	/**
	 * 得到配置信息的JSON文本
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("type", dataType);
		
		JsonUtils.setList(jo, "levelList", levelFunctionList);
		
		jo.put("name", name);
		jo.put("source", source);
		
		return jo.toString();
	}
	
	
	/**
	 * 获取字段名
	 * @return 字段名
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * 设置字段名
	 * @param name 字段名
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isEquals(String fieldName) {
		return LogicMetaData.equalSymbol(name, fieldName);
	}

	/**
	 * 获取字段来源
	 * @return 字段来源
	 */
	public String getSource() {
		return this.source;
	}

	/**
	 * 设置字段来源
	 * @param ds 字段来源
	 */
	public void setSource(String ds) {
		this.source = ds;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dt) {
		this.dataType = dt;
	}

	public LevelFunctionList getLevelFunctionList() {
		return levelFunctionList;
	}
	
	public void setLevelFunctionList(LevelFunctionList list) {
		this.levelFunctionList = list;
	}

	public LevelFunctionList getLevelFunctionRefList() {
		return levelFunctionRefList;
	}
	
	/**
	 * 获取字段所属的表
	 * @return 表对象
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * 设置所属表
	 * @param t 表对象
	 */
	public void setTable(Table t) {
		this.table = t;
	}

	public Field getDim()
	{
		return dim;
	}

	public void setDim(Field dim)
	{
		this.dim = dim;
	}
	
	/**
	 * 获取外键参照字段的表
	 */
	public Table getRefTable()
	{
		// A composite-key referenced table yields null even though dim is set. A primary field
		// resolved to itself returns its own table when that table has one PK field.
		if (dim == null) {
			return null;
		} else {
			Table table = dim.getTable();
			if (table.getPKCount() == 1) {
				return table;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * 获取从它开始的外键列表
	 */
	public ForeignKeyList getForeignKeyList() {
		return foreignKeyList;
	}

	/**
	 * 获取以它为主键的外键列表
	 */
	public ForeignKeyList getForeignKeyRefList() {
		return foreignKeyRefList;
	}
	
	transient private LogicMetaData logicMetaData = null;
	
	/**
	 * 获取主存储对象
	 * @return 主存储对象
	 */
	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}
	
	/**
	 * 设置主存储对象
	 * @param lmd 主存储对象
	 */
	void setLogicMetaData(LogicMetaData lmd) {
		this.logicMetaData = lmd;
		for (LevelFunction lf : levelFunctionList) {
			if (lf != null) {
				lf.setLogicMetaData(lmd);
			}
		}
	}
	
	/**
	 * 创建副本
	 */
	public Object deepClone() {
		// Copies the persisted part and the owner reference only; table, keys, dim, primary and
		// joined start at their defaults in the copy.
		Field f = new Field(logicMetaData);
		f.setName(name);
		f.setSource(source);
		f.setDataType(dataType);
		if (levelFunctionList != null) {
			// Cloned level by level, so editing the copy's levels leaves this field's levels
			// untouched.
			f.levelFunctionList = (LevelFunctionList)levelFunctionList.deepClone();
		}

		return f;
	}

	
	/**
	 * 读取序化数据
	 * @param in 输入流对象
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到异常
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; the read order must match writeExternal exactly.
		in.readByte(); // 版本号
		name = (String)in.readObject();
		source = (String)in.readObject();
		dataType = in.readInt();
		levelFunctionList = (LevelFunctionList)in.readObject();
	}
	
	/**
	 * 写入序化数据
	 * @param out 输出流对象
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(source);
		out.writeInt(dataType);
		out.writeObject(levelFunctionList);
	}
	
	transient private boolean joined = false;
	
	/**
	 * 字段是否在join中使用
	 */
	public boolean isJoined() {
		return joined;
	}

	/**
	 * 设置字段是否在join中使用
	 * @param isJoined 是否在join中使用
	 */
	void setJoined(boolean isJoined) {
		this.joined = isJoined;
	}

	/**
	 * 是否聚合字段，求和、求最大值等
	 * @return 是否聚合字段
	 */
	public boolean isAggrField() {
		// 类型值1到7为聚合类型
		return (dim == null && 
				dataType >= 1 && 
				dataType <= 7);
	}
}
