/*
 * Describes one dimension level, persisted as three strings (name, destination table name,
 * formula) through JSON and Externalizable. Transient srcDim and destDim link the source dim field
 * to the destination dim field; only package code can set them, and they are neither serialized
 * nor cloned. getTable, getRefTable, getFieldList and getRefFieldList present that link in the
 * shape of a one-field foreign key, with source paired to destination at index 0, so the level can
 * be walked like a ForeignKey once both dims are set.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维层次
 */
public class LevelFunction implements IJSONObject, IRefField, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;

	/**
	 * 层次名
	 */
	public String name = "";

	/**
	 * 下一节点表名
	 */
	public String destTableName = "";

	/**
	 * 计算层次的表达式
	 */
	public String formula = "";

	/**
	 * Source dim of the level; getTable and getFieldList read it.
	 */
	transient private Field srcDim = null;

	/**
	 * 获取源维
	 * @return srcDim
	 */
	public Field getSrcDim()
	{
		return srcDim;
	}
	
	/**
	 * 设置源维
	 * @param srcDim srcDim
	 */
	void setSrcDim(Field srcDim)
	{
		this.srcDim = srcDim;
	}

	transient private Field destDim = null;

	/**
	 * 获取 destDim
	 * @return destDim
	 */
	public Field getDestDim()
	{
		return destDim;
	}

	/**
	 * 设置 destDim
	 * @param destDim destDim
	 */
	void setDestDim(Field destDim)
	{
		this.destDim = destDim;
	}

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
	 * 创建层次
	 */
	public LevelFunction() {}

	/**
	 * 创建层次
	 * @param lmd 主存储对象
	 */
	public LevelFunction(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 创建副本
	 */
	public Object deepClone() {
		// Copies the three strings and the owner reference; srcDim and destDim stay null in the
		// copy.
		LevelFunction lf = new LevelFunction(logicMetaData);
		lf.setName(name);
		lf.setDestTableName(destTableName);
		lf.setFormula(formula);

		return lf;
	}

	/**
	 * 读取序化数据
	 * @param in 输入流对象
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到异常
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; the order matches writeExternal.
		in.readByte(); // 版本号
		name = (String)in.readObject();
		destTableName = (String)in.readObject();
		formula = (String)in.readObject();
	}

	/**
	 * 写入序化数据
	 * @param out 输出流对象
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(name);
		out.writeObject(destTableName);
		out.writeObject(formula);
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
		
		// With no list to parse, all three values are replaced for every non-null object, using
		// whatever JsonUtils.getString returns for an absent key.
		destTableName = JsonUtils.getString(jo, "destTableName");
		formula = JsonUtils.getString(jo, "formula"); 
		name = JsonUtils.getString(jo, "name"); 
	}
	
	/**
	 * 得到配置信息的JSON文本
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("destTableName", destTableName);
		jo.put("formula", formula);
		jo.put("name", name);

		
		return jo.toString();
	}

	/**
	 * 获取层次名称
	 * @return 层次名称
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 设置层次名称
	 * @param name 层次名称
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Matched through LogicMetaData.equalSymbol, as field and key names are.
	 */
	public boolean isEquals(String levelName) {
		return LogicMetaData.equalSymbol(name, levelName);
	}

	/**
	 * 获取下一节点表名
	 * @return 下一节点表名
	 */
	public String getDestTableName() {
		return destTableName;
	}
	
	/**
	 * 设置下一节点表名
	 * @param dfn 下一节点表名
	 */
	public void setDestTableName(String dfn) {
		destTableName = dfn;
	}
	
	/**
	 * 获取计算当前维层次的表达式，可作为字段表达式使用
	 * @return 表达式
	 */
	public String getFormula() {
		return formula;
	}
	
	/**
	 * 设置计算当前维层次的表达式，可作为字段表达式使用
	 * @param f 表达式
	 */
	public void setFormula(String f) {
		formula = f;
	}

	/**
	 * 获取层次所属的表
	 * @return 层次所属的表
	 */
	public Table getTable() {
		// Requires srcDim to be set; the level's table is the source dim's table.
		return getSrcDim().getTable();
	}

	/**
	 * 获取参照表
	 * @return 参照表
	 */
	public Table getRefTable() {
		// Requires destDim to be set.
		return getDestDim().getTable();
	}
	
	/**
	 * 获取层次的字段列表
	 * @return 层次的字段列表
	 */
	public List<Field> getFieldList() {
		// Builds a new one-element list on each call, so changes to it do not reach the level; the
		// element is null while srcDim is unset.
		List<Field> fieldList = new ArrayList<Field>();
		fieldList.add(srcDim);
		return fieldList;
	}
	
	/**
	 * 获取层次的被参照字段列表
	 * @return 层次的被参照字段列表
	 */
	public List<Field> getRefFieldList() {
		// Same shape as getFieldList: destDim at index 0 pairs with srcDim at index 0 there.
		List<Field> refFieldList = new ArrayList<Field>();
		refFieldList.add(destDim);
		return refFieldList;
	}
}
