/*
 * Describes a foreign key whose persisted part is names only: its field names, the referenced
 * table name and the referenced field names, carried through JSON and Externalizable. Transient
 * links hold the owning table, the referenced table and resolved field lists that pair by index,
 * so fieldList.get(i) references refFieldList.get(i). The predicates compare those lists with both
 * tables' primary-key lists by reference identity to tell a plain reference from a key prefix,
 * full key, key-to-key or ordered join. They dereference table and the lists, so the links must be
 * set first.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;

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
 * 外键
 */
public class ForeignKey implements IJSONObject, IField, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;

	/**
	 * 外键名称
	 */
	private String name = "";

	/**
	 * 外键列表,标识名
	 */
	private List<String> fieldNameList = new ArrayList<String>();

	/**
	 * 参照表名
	 */
	private String refTableName = "";

	/**
	 * 参照表的字段列表,标识名
	 */
	private List<String> refFieldNameList = new ArrayList<String>();

	transient private LogicMetaData logicMetaData = null;

	/**
	 * 获取主存储对象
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
	}

	/**
	 * 创建外键
	 */
	public ForeignKey() {}

	/**
	 * 创建外键
	 * @param lmd 主存储对象
	 */
	public ForeignKey(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 创建副本
	 */
	public Object deepClone() {
		// Copies names into the copy's own lists via addAll, so later edits on either side stay
		// separate; table and field links are not copied.
		ForeignKey fk = new ForeignKey(logicMetaData);
		fk.setName(name);
		if (fieldNameList != null) {
			fk.fieldNameList.addAll(fieldNameList);
		}

		fk.setRefTableName(refTableName);
		if (refFieldNameList != null) {
			fk.refFieldNameList.addAll(refFieldNameList);
		}

		return fk;
	}

	/**
	 * 读取序化数据
	 * @param in 输入流对象
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到异常
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; fields must be read in writeExternal's order.
		in.readByte(); // 版本号
		name = (String)in.readObject();
		fieldNameList = (List) in.readObject();
		refTableName = (String)in.readObject();
		refFieldNameList = (List) in.readObject();
	}

	/**
	 * 写入序化数据
	 * @param out 输出流对象
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(fieldNameList);
		out.writeObject(refTableName);
		out.writeObject(refFieldNameList);
	}

	/**
	 * 从JSON文本设置参数
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json);
		}

		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch(JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + json, ex);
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
		
		try {
			// A missing or non-array fieldNameList makes getJSONArray throw JSONException, which
			// is swallowed and keeps the current names. An element getString fails on is skipped
			// and the rest are kept.
			JSONArray ja = jo.getJSONArray("fieldNameList");
			if (ja != null) {
				fieldNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						fieldNameList.add(ja.getString(i));
					} catch(Exception e) {
						// 忽略无法取为字符串的元素
					}
				}
			}
		} catch(JSONException je) {
			
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		
		name = JsonUtils.getString(jo, "name");
		refTableName = JsonUtils.getString(jo, "refTableName");

		// Parsed independently of fieldNameList, so one list can be replaced while the other keeps
		// its old contents when its key is absent.
		try {
			JSONArray ja = jo.getJSONArray("refFieldNameList");
			if (ja != null) {
				refFieldNameList.clear();
				for (int i = 0; i < ja.length(); i++) {
					try {
						refFieldNameList.add(ja.getString(i));
					} catch(Exception e) {
						// 忽略无法取为字符串的元素
					}
				}
			}
		} catch(JSONException je) {
			
		} catch(Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}
	
	/**
	 * 得到配置信息的JSON文本
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		
		JsonUtils.setList(jo, "fieldNameList", fieldNameList);
		jo.put("name", name);
		jo.put("refTableName", refTableName);
		JsonUtils.setList(jo, "refFieldNameList", refFieldNameList);
		return jo.toString();
	}

	/**
	 * 获取外键名称
	 * @return 外键名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 设置外键名称
	 * @param name 外键名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 是否主键
	 */
	public boolean isPrimary() {
		// A foreign key is never itself a primary key.
		return false;
	}

	public boolean isEquals(String fieldName) {
		return LogicMetaData.equalSymbol(name, fieldName);
	}

	/**
	 * 是否参照字段
	 */
	public boolean isRefField() {
		//没有参照表，或参照表类型为1
		if (refTable == null || refTable.getType() == Table.T_PSEUDO) {
			return false;
		}

		// The result is false only when the key maps the leading own PK fields onto the same
		// positions of the referenced PK. For own PK (a, b), key fields (b, a) referencing (q, p)
		// and referenced PK (p, q): a sits at index 1 and pairs with p = refPK[0], and b at index
		// 0 pairs with q = refPK[1], so the result is false. Pairing a with q instead would give
		// true.
		List<Field> pkList = table.getPKFieldList();
		if (pkList == null) {
			return true;
		}

		int pkCount = pkList.size();
		int fcount = fieldList.size();
		//外键字段数多于主键
		if (fcount > pkCount) {
			// A key with more fields than the own PK cannot line up with it.
			return true;
		}

		//与主键交集中对应字段不属于主键
		List<Field> refPKList = refTable.getPKFieldList();
		
		for (int i = 0; i < fcount; ++i) {
			Field key = pkList.get(i);
			int index = fieldList.indexOf(key);
			if (index < 0 || 
				refPKList.get(i) != refFieldList.get(index)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 外键字段是否为主键的真前缀
	 * @return 外键字段是否为主键的真前缀
	 */
	public boolean isPointToMaster() {
		// Compares positions, not membership: with PK (a, b, c), keys (a) and (a, b) give true,
		// (b) gives false, and (a, b, c) gives false because it is not shorter than the PK.
		FieldList pkList = table.getPKFieldList();
		int fkSize = fieldList.size();
		if (fkSize < pkList.size()) {
			for (int i = 0; i < fkSize; i++) {
				if (fieldList.get(i) != pkList.get(i)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs the same count and the same order: with PK (a, b), key (a, b) gives true and (b, a)
	 * gives false.
	 */
	public boolean containAllPK() {
		int fcount = fieldList.size();
		if (fcount != table.getPKCount()) {
			return false;
		}

		FieldList pkList = table.getPKFieldList();
		for (int i = 0; i < fcount; ++i) {
			if (fieldList.get(i) != pkList.get(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 只有一个被参照字段时返回它的dim，否则返回空
	 * @return dim
	 */
	public Field getDim()
	{
		// Returns whatever dim the single referenced field holds, which is null if none is set
		// there.
		if (refFieldList.size() == 1) {
			return refFieldList.get(0).getDim();
		}

		return null;
	}

	/**
	 * 获取外键字段名列表
	 * @return 外键字段名列表
	 */
	public List<String> getFieldNameList() {
		return fieldNameList;
	}

	/**
	 * 设置外键字段名列表
	 * @param fnl 外键字段名列表
	 */
	public void setFieldNameList(List<String> fnl) {
		fieldNameList = fnl;
	}

	/**
	 * 获取被参照表名
	 * @return 被参照表名
	 */
	public String getRefTableName() {
		return refTableName;
	}

	/**
	 * 设置被参照表名
	 * @param rtn 被参照表名
	 */
	public void setRefTableName(String rtn) {
		refTableName = rtn;
	}

	/**
	 * 获取被参照表字段名列表
	 * @return 被参照表字段名列表
	 */
	public List<String> getRefFieldNameList() {
		return refFieldNameList;
	}

	/**
	 * 设置被参照表字段名列表
	 * @param rfnl 被参照表字段名列表
	 */
	public void setRefFieldNameList(List<String> rfnl) {
		refFieldNameList = rfnl;
	}

	/**
	 * Resolved links, neither serialized nor cloned; fieldList and refFieldList must stay
	 * index-aligned with each other.
	 */
	transient private Table table = null;
	transient private Table refTable = null;
	transient private FieldList fieldList = new FieldList();
	transient private FieldList refFieldList = new FieldList();

	/**
	 * 判断是否是主键相互引用
	 * @return 是否主键相互引用
	 */
	boolean isSamePKJoin() {
		// Order-insensitive but full-length: every key field must be primary, the key must have as
		// many fields as the own PK, and the field at PK position k must pair with referenced PK
		// position k. Own PK (a, b), key (b, a) referencing (q, p), referenced PK (p, q) gives
		// true.
		if (refTable == null) {
			return false;
		}

		List<Field> pkList = table.getPKFieldList();
		int size = fieldList.size();
		if (pkList == null || pkList.size() != size) {
			return false;
		}
		List<Field> refPKList = refTable.getPKFieldList();
		Field field;
		for (int i = 0; i < size; ++i) {
			field = fieldList.get(i);
			if (!field.isPrimary()) {
				return false;
			}
			int index = pkList.indexOf(field);
			if (index < 0 || refPKList.get(index) != refFieldList.get(i)) {
				return false;
			}
		}
		return true;
	}

	//判断是否是按主键对应merge join
	public boolean isMergeJoin() {
		// Order-sensitive and allows a prefix: key field i must be own PK field i, and its
		// referenced field must be referenced PK field i. With PKs (a, b) and (p, q), key (a)→(p)
		// gives true and (b)→(q) gives false.
		if (refTable == null) {
			return false;
		}

		List<Field> pkList = table.getPKFieldList();
		int size = fieldList.size();
		if (pkList == null || pkList.size() < size) {
			return false;
		}
		
		List<Field> refPKList = refTable.getPKFieldList();
		for (int i = 0; i < size; i++) {
			if (fieldList.get(i) != pkList.get(i) || refFieldList.get(i) != refPKList.get(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 获取外键所属的表
	 * @return 外键所属的表
	 */
	public Table getTable() {
		return table;
	}
	
	/**
	 * 设置外键所属的表
	 * @param t 外键所属的表
	 */
	public void setTable(Table t) {
		this.table = t;
	}
	
	/**
	 * 获取外键字段列表
	 * @return 外键字段列表
	 */
	public FieldList getFieldList() {
		return fieldList;
	}
	
	/**
	 * 设置外键字段列表
	 * @param fl 外键字段列表
	 */
	public void setFieldList(FieldList fl) {
		this.fieldList = fl;
	}
	
	/**
	 * 获取参照表
	 * @return 参照表
	 */
	public Table getRefTable() {
		return refTable;
	}
	
	/**
	 * 设置参照表
	 * @param rt 参照表
	 */
	public void setRefTable(Table rt) {
		refTable = rt;
	}
	
	/**
	 * 获取被参照字段列表
	 * @return 被参照字段列表
	 */
	public FieldList getRefFieldList() {
		return refFieldList;
	}
	
	/**
	 * 设置被参照字段列表
	 * @param rfl 被参照字段列表
	 */
	public void setRefFieldList(FieldList rfl) {
		refFieldList = rfl;
	}
	
	transient private boolean joined = false;

	/**
	 * 外键是否在join中使用
	 */
	public boolean isJoined() {
		return joined;
	}

	/**
	 * 设置外键是否在join中使用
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
		return false;
	}
}
