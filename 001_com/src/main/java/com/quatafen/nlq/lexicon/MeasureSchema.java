/*
 * Describes a measure type: a dimension name such as length or time, plus its list of units. Each
 * unit's measure-word string becomes one lexicon word through getMeasureWordList. Instances can be
 * copied with deepClone, Java-serialized, or built from and written to JSON. The serialized and
 * JSON forms carry only the type and the units list.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;
import com.quatafen.common.StringUtils;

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
 * 度量类型
 */
public class MeasureSchema extends  IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * 量纲（volume），长度1米（meter），时间2秒(second)
	 */
	private String type;
	/**
	 * 单位列表
	 */
	private List<Units> unitsList;
	
	private static final String TYPE_KEY = "type";
	private static final String UNITS_LIST_KEY = "unitsList";
	
	/**
	 * 创建度量类型对象
	 */
	public MeasureSchema() {}
	
	/**
	 * 获取量纲
	 * @return
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * 设置量纲
	 * @param type
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * 获取单位列表
	 * @return 单位列表
	 */
	public List<Units> getUnitsList() {
		return unitsList;
	}
	
	/**
	 * 设置单位列表
	 * @param unitsList 单位列表
	 */
	public void setUnitsList(List<Units> unitsList) {
		this.unitsList = unitsList;
	}
	
	/**
	 * 获取量词
	 * @return
	 */
	public List<MeasureWord> getMeasureWordList() {
		// Creates one MeasureWord for each unit whose measureWordNames passes
		// StringUtils.isValidString; other units are skipped. The whole string becomes the word
		// name without being split. For example, a "length" schema with units "meter" (names
		// "m,meter") and "inch" (no names) yields a single word "m,meter" with type "length" and
		// unit "meter". The words carry only the names and are not linked back through setUnits. A
		// null units list gives an empty list.
		List<MeasureWord> measureWordList = new ArrayList<MeasureWord>();
		if(unitsList != null) {
			for(Units units : unitsList) {
				String measureWordNames = units.getMeasureWordNames();
				if(StringUtils.isValidString(measureWordNames)) {
					MeasureWord mw = new MeasureWord();
					mw.setName(measureWordNames);
					mw.setMeasureSchemaType(type);
					mw.setUnitName(units.getName());
					measureWordList.add(mw);
				}
			}
		}
		return measureWordList;
	}
	
	/**
	 * Each unit is copied through its own deepClone, so the copy shares no Units with the source;
	 * a null list stays null in the copy.
	 */
	public Object deepClone() {
		MeasureSchema ms = new MeasureSchema();
		ms.setType(type);
		if(unitsList != null) {
			List<Units> cloneList = new ArrayList<Units>();
			for(Units units : unitsList) {
				cloneList.add((Units)units.deepClone());
			}
			ms.setUnitsList(cloneList);
		}
		return ms;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version byte leads the stream, and readExternal must consume the fields in this same
		// order.
		out.writeByte(1); //版本号
		out.writeObject(type);
		out.writeObject(unitsList);

	}

	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is read to keep the stream aligned, but its value is not checked.
		in.readByte(); //版本号
		type = (String)in.readObject();
		unitsList = (List<Units>)in.readObject();
	}
	
	/**
	 * 构建对象
	 * @param jo JSONObject，包含所有信息的Json对象
	 */
	public MeasureSchema(JSONObject jo) {
		if( jo == null ){
			return;
		}
		type = getString(jo,TYPE_KEY);
		// The list is created before parsing. A missing or unreadable units array therefore leaves
		// an empty list, and a failure partway through keeps the units parsed up to that point. A
		// null JSON object leaves both fields null instead.
		unitsList = new ArrayList<Units>();
		try{
			JSONArray ja = jo.getJSONArray(UNITS_LIST_KEY);
			if(ja != null){
				for(int i=0;i<ja.length();i++){
					Units units = new Units(getJSONObject(ja.get(i)));
					unitsList.add(units);
				}
			}
		}catch(Exception ex){
		}
	}
	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(TYPE_KEY,type );
		setList(jo,UNITS_LIST_KEY,unitsList);
		return jo.toString();
	}
}
