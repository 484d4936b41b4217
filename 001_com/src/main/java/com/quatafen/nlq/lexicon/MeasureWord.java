/*
 * Represents a measure word, the lexicon entry for a unit such as a unit name spoken in a query.
 * It records the schema type and unit name as plain strings, and can optionally hold a live link
 * to its Units object. Base Word data is handled first in every copy, serialization and JSON step,
 * and the two string fields are appended after it.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 量词
*/
public class MeasureWord extends Word {
	private static final long serialVersionUID = 1L;
	/**
	 * 度量类型，见MeasureSchema.type
	 */
	private String measureSchemaType;
	/**
	 * 单位名，见Units.name
	 */
	private String unitName;
	
	/**
	 * 其所属的单位
	 */
	private Units units;
	
	private static final String MEASURE_SCHEMA_TYPE_KEY="measureSchemaType";
	private static final String UNIT_NAME_KEY="unitName";
	
	/**
	 * 创建空的量词
	 */
	public MeasureWord() {
	}
	
	/**
	 * 构建量词
	 * @param name 量词名
	 */
	public MeasureWord(String name) {
		super(name);
	}
	
	/**
	 * 获取词类型
	 * @return 量词
	 */
	public String getWordType() {
		return "量词";
	}
	
	/**
	 * 获取度量类型
	 * @return String 度量类型
	 */
	public String getMeasureSchemaType() {
		return measureSchemaType;
	}
	
	/**
	 * 设置度量类型
	 * @param measureSchemaType 度量类型
	 */
	public void setMeasureSchemaType(String measureSchemaType) {
		this.measureSchemaType = measureSchemaType;
	}

	/**
	 * 获取单位名
	 * @return String 单位名
	 */
	public String getUnitName() {
		return unitName;
	}

	/**
	 * 设置单位名
	 * @param unitName 单位名
	 */
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	/**
	 * 获取所属单位
	 * @return Units 所属单位
	 */
	public Units getUnits() {
		return units;
	}

	/**
	 * 设置所属单位
	 * @param u 所属单位
	 */
	public void setUnits(Units u) {
		this.units = u;
	}
	
	/**
	 * 获取度量对象
	 * @return 度量对象
	 */
	public MeasureSchema getMeasureSchema() {
		// Reaches the schema through the linked Units, so setUnits must have been called first;
		// words built from names alone have no link.
		return units.getMeasureSchema();
	}

	/**
	 * 深度克隆量词，所属单位不复制
	 */
	public Object deepClone() {
		MeasureWord word = new MeasureWord();
		super.cloneWord(word);
		word.setMeasureSchemaType(measureSchemaType);
		word.setUnitName(unitName);
		return word;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The base Word fields come first, then this class's version byte and two strings,
		// matching the order written by writeExternal. The version value is read but not checked.
		super.readExternal(in);
		in.readByte(); //版本号
		measureSchemaType = (String)in.readObject();
		unitName = (String)in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); //版本号
		out.writeObject(measureSchemaType);
		out.writeObject(unitName);
	}
	
	/**
	 * 构建对象
	 * @param jo JSONObject，包含所有信息的Json对象
	 */
	public MeasureWord(JSONObject jo) {
		if( jo == null ){
			return;
		}
		// Base word fields are loaded from the same JSON object before the two measure keys,
		// mirroring the order in toJSONString.
		super.setJSONObject(jo);
		measureSchemaType = getString(jo,MEASURE_SCHEMA_TYPE_KEY);
		unitName = getString(jo,UNIT_NAME_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(MEASURE_SCHEMA_TYPE_KEY, measureSchemaType);
		jo.put(UNIT_NAME_KEY, unitName);
		
		return jo.toString();
	}
}
