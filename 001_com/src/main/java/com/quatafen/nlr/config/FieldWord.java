/*
 * Names a field of a data set as a word, holding its field name, value type ID and data set name
 * alongside a resolved value type. Cloning, JSON and externalization each run Word's matching step
 * first, then handle the three strings; none of them copies or stores valueType.
 */
package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段名词
 *
 */
public class FieldWord extends Word {
	private String fieldName;				//字段名（纯标识）
	private String valueTypeID;			//字段值类型ID
	private String dataSetName;		//字段所在的数据集
	
	private static final String FIELD_NAME_KEY="fieldName";
	private static final String VALUE_TYPE_ID_KEY="valueTypeID";
	private static final String DS_NAME_KEY="dsName";
	
	private IType valueType;
	
	public FieldWord(){
	}

	public String getWordType() {
		return "字段词";
	}
	
	/**
	 * 获取字段名
	 * @return String
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * 设置字段名
	 * @param String fieldName 字段名
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * 获取值类型ID
	 * @return String
	 */
	public String getValueTypeID() {
		return valueTypeID;
	}

	/**
	 * 设置值类型ID
	 * @param String valueTypeID 值类型ID
	 */
	public void setValueTypeID(String valueTypeID) {
		this.valueTypeID = valueTypeID;
	}
	
	/**
	 * 获取值类型
	 * @return IType
	 */
	public IType getValueType() {
		return valueType;
	}
	
	/**
	 * 设置值类型
	 * @param IType valueType 值类型
	 */
	public void setValueType(IType valueType) {
		this.valueType = valueType;
	}

	/**
	 * 获取数据集名
	 * @return String
	 */
	public String getDataSetName() {
		return dataSetName;
	}

	/**
	 * 设置数据集名
	 * @param String dsName 数据集名
	 */
	public void setDataSetName(String dsName) {
		this.dataSetName = dsName;
	}

	/**
	 * 深度克隆
	 * @return Object
	 */
	public Object deepClone(){
		// The clone's valueType stays null until setValueType is called.
		FieldWord other = new FieldWord();
		super.cloneWord(other);
		other.fieldName = fieldName;
		other.valueTypeID = valueTypeID;
		other.dataSetName = dataSetName;
		return other;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The version byte is read and discarded, but it must be consumed so the strings that
		// follow line up.
		in.readByte(); // 版本号
		fieldName = (String)in.readObject();
		valueTypeID = (String)in.readObject();
		dataSetName = (String)in.readObject();
	}

	/**
	 * The write order here (Word data, version 1, fieldName, valueTypeID, dataSetName) must match
	 * the order readExternal reads.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(fieldName);
		out.writeObject(valueTypeID);
		out.writeObject(dataSetName);
	}

	public FieldWord(JSONObject json){
		if(json == null) return;
		super.setJSONObject(json);
		
		// A missing key leaves the matching field null, since getString returns null when the key
		// is absent.
		fieldName = getString(json, FIELD_NAME_KEY);
		valueTypeID = getString(json, VALUE_TYPE_ID_KEY);
		dataSetName = getString(json, DS_NAME_KEY);
	}
	
	public String toJSONString() throws JSONException{
		JSONObject json = new JSONObject();
		super.putJSONString(json);
		
		json.put(FIELD_NAME_KEY, fieldName);
		json.put(VALUE_TYPE_ID_KEY, valueTypeID);
		json.put(DS_NAME_KEY, dataSetName);
		return json.toString();
	}

	public boolean isData(){
		return true;
	}
	
	public String toExpression(boolean ifAddDsName) {
		// With dataSetName "orders" and fieldName "amount" this gives "orders.amount"; if the
		// prefix is not wanted or dataSetName is null, it gives just "amount".
		if(ifAddDsName && dataSetName != null){
			return dataSetName + "." + fieldName;
		}else{
			return fieldName;
		}
	}
	
	public boolean isField(){
		return true;
	}
}
