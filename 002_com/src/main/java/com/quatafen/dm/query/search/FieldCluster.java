package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;
import com.quatafen.dm.query.metadata.Table;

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
 * 字段簇
 * <br>字段簇是一组字段
 *
 */
public class FieldCluster extends IJSONObject implements Externalizable, ICloneable{
	private static final long serialVersionUID = 1L;
	
	// 字段簇ID
	private String id;
	//字段簇中的字段id串
	private List<String> fieldIDList;

	//字段簇中的字段
	private List<FieldView> fieldList;
	//排序后的字段
	protected FieldView[] fieldSet;

	/**
	 * 构造函数
	 */
	public FieldCluster(){		
	}

	/**
	 * 获得字段簇的ID
	 * @return String ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置字段簇的ID
	 * @param id String ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获得字段簇中的字段
	 * @return List<FieldView>字段列表
	 */
	public List<FieldView> getFieldList() {
		return fieldList;
	}

	/**
	 * 设置簇中的字段列表
	 * @param fieldList List<FieldView>字段列表
	 */
	public void setFieldList(List<FieldView> fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * 获得字段簇中的fieldID列表
	 * @return List<String> fieldID列表
	 */
	public List<String> getFieldIDList() {
		return fieldIDList;
	}

	/**
	 * 设置簇中的fieldID列表
	 * @param fieldIDList List<String>fieldID列表
	 */
	public void setFieldIDList(List<String> fieldIDList) {
		this.fieldIDList = fieldIDList;
	}

	/**
	 * 深克隆
	 */
	public Object deepClone() {
		// The clone gets a new copy of fieldIDList plus id and tableName; fieldList, fieldSet and
		// table are left null.
		FieldCluster fc = new FieldCluster();
		fc.setId(id);
		if(fieldIDList!=null){
			List<String> cloneFieldIDs = new ArrayList<String>();
			cloneFieldIDs.addAll(fieldIDList);
			fc.setFieldIDList(cloneFieldIDs);
		}
		fc.setTableName(tableName);
		return fc;
	}

	/** 
	 * 从流中读出对象
	 * @param in ObjectInput
	 * @throws IOException,ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		@SuppressWarnings("unused")
		int ver = in.readByte();
		id = (String) in.readObject();
		fieldIDList = (List<String>) in.readObject();
	}

	/** 
	 * 将变量写入到流中
	 * @param out ObjectOutput
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Only id and fieldIDList are streamed; fieldList, fieldSet, table and tableName have to
		// be set again after reading.
		out.writeByte(1);
		out.writeObject(id);
		out.writeObject(fieldIDList);
	}
	
	private static final String ID_KEY = "ID";
	private static final String FIELD_ID_LIST_KEY = "fieldIDList";

	/**
	 * 将jo转换为FieldCluster
	 * @param jo JSONObject
	 */
	public FieldCluster(JSONObject jo){
		if(jo==null)return;
		id = getString(jo, ID_KEY);
		// getJSONArray throws when the key is missing, and the catch turns that into fieldIDList
		// staying null instead of a failed constructor.
		try{
			JSONArray ja = jo.getJSONArray(FIELD_ID_LIST_KEY);
			if(ja!=null){
				fieldIDList = new ArrayList<String>();
				for(int i=0;i<ja.length(); i++){
					fieldIDList.add(ja.getString(i));
				}
			}
		}catch(Exception ex){}				
	}
	
	/**
	 * 将fieldCluster转换为JSONString
	 * @return String
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(ID_KEY, id);
		setList(jo, FIELD_ID_LIST_KEY, fieldIDList);
		return jo.toString();
	}

	/**
	 * 获得字段簇中字段的集合
	 * @return FieldView[] 字段的集合
	 */
	protected FieldView[] getFieldSet() {
		return fieldSet;
	}

	/**
	 * 排序字段簇中的字段，并把此字段簇关联到各字段
	 */
	protected void prepare() {
		fieldSet = Analyzer.sort(fieldList);
		for (FieldView field : fieldSet) {
			// fc的相关信息存在field里
			field.setFieldCluster(this);
		}
	}

	//当前字段簇属于哪个表
	private Table table;

	/**
	 * 获得字段簇来自维表
	 * @return Table
	 */
	public Table getTable() {
		return table;
	}

	/**
	 * 设置字段簇的维表
	 * @param table Table
	 */
	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * tableName is only kept in memory; it is neither streamed nor put into JSON.
	 */
	private transient String tableName;

	/**
	 * 获得此字段簇是为哪个表 配置的
	 * @return String 表名
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 设置字段簇是为哪个表配置的
	 * @param tableName String 表名
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}	
}
