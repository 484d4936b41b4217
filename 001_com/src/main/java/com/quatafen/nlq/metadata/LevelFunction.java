/*
 * Holds one level function: a named link from a dimension field to a target table, described by a
 * target table name and a parameter expression. The three public strings are the persisted state
 * and are written and read both by Java externalization and by JSON. srcDim, destDim and the
 * owning LogicMetaData are transient links. LogicMetaData.prepareForSearch fills srcDim and
 * destDim, so getTable, getRefTable and the field-list methods give useful results only after that
 * call.
 */
package com.quatafen.nlq.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.resources.ParseMessage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 层次函数
 * 指一个具有层次的维。
 * 比如：组织：部门、科室等
 * 地区：大区、分公司、店铺
 * 时间：年、季、月、日
 */
public class LevelFunction implements IJSONObject, IRefField, ICloneable, Externalizable {
	private static final long serialVersionUID = 01L;

	public String name = "";
	public String destTableName = ""; //目标对象名
	public String formula = ""; //参数表达式
	private transient Field srcDim = null; //来自维、表或字段
	private transient Field destDim = null; //所指向的维、表或字段
	private transient LogicMetaData logicMetaData = null; //父节点

	public LevelFunction() {
	}

	public LevelFunction(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 得到名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 判断层次函数名是否相等
	 * @param levelName
	 * @return
	 */
	public boolean isEquals(String levelName) {
		// Compares names without regard to case through LogicMetaData.equalSymbol: a null name
		// throws NullPointerException, while a null levelName just gives false.
		return LogicMetaData.equalSymbol(name, levelName);
	}

	/**
	 * 得到目标对象名
	 * @return
	 */
	public String getDestTableName() {
		return destTableName;
	}

	/**
	 * 设置目标对象名
	 * @param dfn
	 */
	public void setDestTableName(String dfn) {
		destTableName = dfn;
	}

	/**
	 * 得到参数表达式
	 * @return
	 */
	public String getFormula() {
		return formula;
	}

	/**
	 * 设置参数表达式
	 * @param f
	 */
	public void setFormula(String f) {
		formula = f;
	}

	/**
	 * 得到所指向的维、表或字段
	 * @return
	 */
	public Field getDestDim() {
		return destDim;
	}

	/**
	 * 设置所指向的维、表或字段
	 * @param dm
	 */
	void setDestDim(Field dm) {
		destDim = dm;
	}

	/**
	 * 得到来自的维、表或字段
	 * @return
	 */
	public Field getSrcDim() {
		return srcDim;
	}

	/**
	 * 设置来自的维、表或字段
	 * @param sm
	 */
	void setSrcDim(Field sm) {
		srcDim = sm;
	}

	/**
	 * 得到对象
	 * @return
	 */
	public Table getTable() {
		// Dereferences srcDim, and getRefTable below dereferences destDim, so calling either
		// before prepareForSearch has set them throws NullPointerException.
		return getSrcDim().getTable();
	}

	/**
	 * 得到引用对象名
	 * @return
	 */
	public Table getRefTable() {
		return getDestDim().getTable();
	}

	/**
	 * 得到父节点
	 * @return
	 */
	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	/**
	 * 设置父节点
	 * @param lmd
	 */
	void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 克隆一个层次函数
	 */
	public Object deepClone() {
		// Copies only the owner and the three persisted strings. The clone's srcDim and destDim
		// start null and are filled again by prepareForSearch.
		LevelFunction lf = new LevelFunction(this.logicMetaData);
		lf.setName(this.name);
		lf.setDestTableName(this.destTableName);
		lf.setFormula(this.formula);
		return lf;
	}
	
	/**
	 * 根据对象输入流，读取出对象内容
	 * @param in ObjectInput 对象输入流
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte from writeExternal is read and ignored. The three strings must then be
		// read in the same order writeExternal writes them.
		in.readByte(); // 版本号
		name = (String)in.readObject();
		destTableName = (String)in.readObject();
		formula = (String)in.readObject();
	}

	/**
	 * 把属性内容写入对象输出流
	 * @param out ObjectOutput 对象输出流
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		byte version = 1;
		out.writeByte(version);
		out.writeObject(name);
		out.writeObject(destTableName);
		out.writeObject(formula);
	}

	/**
	 * 从json中得到参数
	 * @param json
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json)) {
			MessageManager mm = ParseMessage.get();
			// An invalid string, as judged by StringUtils.isValidString, fails at once with the
			// localized invalid-JSON message followed by the input text.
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
	 * 从json对象中得到参数
	 * @param jo
	 */
	public void setParamsFromJson(JSONObject jo) {
		// A null object leaves every field unchanged. Older JSON that stores the target under
		// destFieldName is still accepted. If neither key is present, destTableName keeps its
		// current value.
		if (jo == null)
			return;
		//兼容之前的版本
		if (jo.has("destTableName"))
			destTableName = JsonUtils.getString(jo, "destTableName");
		else if (jo.has("destFieldName"))
			destTableName = JsonUtils.getString(jo, "destFieldName");
		// A missing formula or name becomes null, because JsonUtils.getString turns the lookup's
		// JSONException into null.
		formula = JsonUtils.getString(jo, "formula");
		name = JsonUtils.getString(jo, "name");
	}

	/**
	 * 将参数输出为Json串
	 * @return
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		// The current key destTableName is always written, so reading old JSON and writing it back
		// moves the value to the new key.
		jo.put("destTableName", destTableName);
		jo.put("formula", formula);
		jo.put("name", name);
		return jo.toString();
	}

	public List<Field> getFieldList() {
		List<Field> fieldList = new ArrayList();
		// The list holds exactly one entry, which is null until srcDim is set; getRefFieldList
		// works the same way for destDim.
		fieldList.add(srcDim);
		return fieldList;
	}

	public List<Field> getRefFieldList() {
		List<Field> refFieldList = new ArrayList();
		refFieldList.add(destDim);
		return refFieldList;
	}
}
