/*
 * Describes a table-like value type as parallel per-field lists: the field name, the ID of the
 * field's value type, a flag saying whether the parameter name may be left out, and the resolved
 * IType. The JSON constructor and toJSONString round-trip the name, type-ID and omit-flag lists on
 * top of the superclass fields, and deepClone copies those same three, while valueTypeList is
 * filled only through its setter. Entries line up by position, and NLRWebTree reads all four lists
 * with one shared index.
 */
package com.quatafen.nlr.config;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表类型
 *
 */
public class TableType extends IType {
	// 字段名列表
	private List<String> fieldNameList; 

	// 字段值类型ID列表
	private List<String> valueTypeIDList;

	// 参数名是否可省略标志列表, 如true为可以省略
	private List<Boolean> omitSignList;

	// 字段名对应的类型
	private List<IType> valueTypeList;

	/**
	 * Keys under which the three lists are stored in JSON; the constructor and toJSONString must
	 * use the same names for a round trip.
	 */
	private static final String FIELD_NAME_LIST_KEY = "fieldNameList";
	private static final String VALUE_TYPE_ID_LIST_KEY = "valueTypeIDList";
	private static final String OMIT_SIGN_LIST_KEY = "omitSignList";

	/**
	 * 构造表类型
	 */
	public TableType() {
	}

	/**
	 * 返回词种类
	 * 
	 * @return int 表类型种类
	 */
	public int getKind() {
		return TABLE;
	}

	/**
	 * 是否是标准类型
	 * 
	 * @return
	 */
	public boolean isNormalType() {
		return false;
	}

	/**
	 * 返回字段名列表
	 * 
	 * @return 字段名列表
	 */
	public List<String> getFieldNameList() {
		return fieldNameList;
	}

	/**
	 * 设置字段名列表
	 * 
	 * @param fieldNameList
	 *            字段名列表
	 */
	public void setFieldNameList(List<String> fieldNameList) {
		this.fieldNameList = fieldNameList;
	}

	/**
	 * 返回字段值类型ID列表
	 * 
	 * @return 字段值类型ID列表
	 */
	public List<String> getValueTypeIDList() {
		return valueTypeIDList;
	}

	/**
	 * 设置字段值类型ID列表
	 * 
	 * @param valueTypeIDList
	 *            字段值类型ID列表
	 */
	public void setValueTypeIDList(List<String> valueTypeIDList) {
		this.valueTypeIDList = valueTypeIDList;
	}

	/**
	 * 返回参数列表的参数名是否可省略标志列表
	 * 
	 * @return 可省略标志
	 */
	public List<Boolean> getOmitSignList() {
		return omitSignList;
	}

	/**
	 * 设置参数列表的参数名是否可省略标志列表
	 * 
	 * @param omitSignList 可省略标志
	 */
	public void setOmitSignList(List<Boolean> omitSignList) {
		this.omitSignList = omitSignList;
	}

	/**
	 * 返回字段名对应的类型
	 * 
	 * @return List<IType>字段名对应的类型
	 */
	public List<IType> getValueTypeList() {
		return valueTypeList;
	}

	/**
	 * 设置字段名对应的类型
	 * 
	 * @param valueTypeList
	 *            字段名对应的类型
	 */
	public void setValueTypeList(List<IType> valueTypeList) {
		this.valueTypeList = valueTypeList;
	}

	/**
	 * Each copied list is a fresh ArrayList, so changing the clone's lists leaves this object's
	 * lists alone; the String and Boolean elements themselves are shared.
	 */
	public Object deepClone() {
		TableType colType = new TableType();
		super.cloneType(colType);
		
		// valueTypeIDList and omitSignList are copied only when fieldNameList is present, and each
		// only when it is not null itself.
		if (this.fieldNameList != null) {
			List<String> list = new ArrayList<String>();
			list.addAll(fieldNameList);
			colType.setFieldNameList(list);
			
			if (valueTypeIDList != null) {
				list = new ArrayList<String>();
				list.addAll(valueTypeIDList);
				colType.setValueTypeIDList(list);
			}

			if (omitSignList != null) {
				List<Boolean> boolList = new ArrayList<Boolean>();
				boolList.addAll(omitSignList);
				colType.setOmitSignList(boolList);
			}
		}
		return colType;
	}

	/**
	 * 以JSON数据对象构造表类型
	 * 
	 * @param jo JSONObject
	 */
	public TableType(JSONObject jo) {
		// A null object leaves every list null and sets no superclass fields either.
		if (jo == null)
			return;
		
		super.setJSONObject(jo);
		try {
			// In org.json a missing or non-array key makes getJSONArray throw; the empty catch
			// absorbs it, so reading stops there and every later list stays null, e.g. a missing
			// fieldNameList leaves all three lists null.
			JSONArray ja = jo.getJSONArray(FIELD_NAME_LIST_KEY);
			if (ja != null) {
				fieldNameList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					fieldNameList.add(ja.getString(i));
				}
			}

			ja = jo.getJSONArray(VALUE_TYPE_ID_LIST_KEY);
			if (ja != null) {
				valueTypeIDList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					valueTypeIDList.add(ja.getString(i));
				}
			}

			ja = jo.getJSONArray(OMIT_SIGN_LIST_KEY);
			if (ja != null) {
				omitSignList = new ArrayList<Boolean>();
				for (int i = 0; i < ja.length(); i++) {
					omitSignList.add(Boolean.valueOf(ja.getBoolean(i)));
				}
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * 转换为JSON字符串
	 * 
	 * @return JSON字符串
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// Superclass fields go in first, then setList adds each list under its key.
		super.putJSONString(jo);
		
		setList(jo, FIELD_NAME_LIST_KEY, fieldNameList);
		setList(jo, VALUE_TYPE_ID_LIST_KEY, valueTypeIDList);
		setList(jo, OMIT_SIGN_LIST_KEY, omitSignList);
		
		return jo.toString();
	}
}
