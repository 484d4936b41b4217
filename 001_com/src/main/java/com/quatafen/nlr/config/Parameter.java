/*
 * Defines a formal parameter of a Function: its ID, its kind (constant, expression constant or
 * formula), its value type ID, its component type IDs, two flags and the list of ParamWords that
 * name it. The stored fields round-trip through externalization and JSON in a fixed order.
 * deepClone copies both lists, so the clone shares neither list with the original. The owning
 * Function, the resolved value type and the component types are set from outside and are neither
 * stored nor cloned. isBoolParam and isTargetCell read these links, so setValueType and
 * setFunction must be called first.
 */
package com.quatafen.nlr.config;

import com.quatafen.common.ICloneable;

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
 * 函数形参，在EA中表现为类属性
 * 
 */
public class Parameter extends IJSONObject implements Externalizable,
		ICloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the values for the type field, which defaults to TYPE_CONST. Both readExternal and
	 * the JSON constructor overwrite type with the stored int as it is.
	 */
	public static final int TYPE_CONST = 0; //常量
	public static final int TYPE_EXPCONST = 1; //表达式常量
	public static final int TYPE_FORMULA = 2; //公式

	// 参数ID
	private String id;
	// 参数类型
	private int type = TYPE_CONST;
	// 参数数据类型ID
	private String valueTypeID;
	// 组件参数类型ID列表
	private List<String> componentIDList;
	// 是否追加数据集名
	private boolean isAddDataSetName;
	// 是否允许省略参数名
	private boolean canOmitParamName = false;
	// 参数词列表
	private List<ParamWord> paramWordList;

	// 以下不需要存储
	// 所属函数
	private Function function;
	// 属性值类型
	private IType valueType;
	// 存储结构为列表时的组件类型定义列表
	private List<IType> componentList;

	// json key
	private static final String ID_KEY = "id";
	/**
	 * The JSON constructor and toJSONString share these keys, so renaming one stops older JSON
	 * from loading into that field.
	 */
	private static final String TYPE_KEY = "type";
	private static final String VALUE_TYPE_ID_KEY = "valueTypeID";
	private static final String COMPONENT_ID_LIST_KEY = "componentIDList";
	private static final String IS_ADD_DATA_SET_NAME_KEY = "isAddDataSetName";
	private static final String CAN_OMIT_PARAM_NAME_KEY = "canOmitParamName";
	private static final String PARAM_WORD_LIST_KEY = "paramWordList";

	public Parameter() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValueTypeID() {
		return valueTypeID;
	}

	public void setValueTypeID(String valueTypeID) {
		this.valueTypeID = valueTypeID;
	}

	public List<String> getComponentIDList() {
		return componentIDList;
	}

	public void setComponentIDList(List<String> componentIDList) {
		this.componentIDList = componentIDList;
	}

	public boolean isAddDataSetName() {
		return isAddDataSetName;
	}

	public void setAddDataSetName(boolean isAddDataSetName) {
		this.isAddDataSetName = isAddDataSetName;
	}

	public boolean canOmitParamName() {
		return canOmitParamName;
	}

	public void setCanOmitParamName(boolean canOmitParamName) {
		this.canOmitParamName = canOmitParamName;
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public IType getValueType() {
		return valueType;
	}

	public void setValueType(IType valueType) {
		this.valueType = valueType;
	}

	public boolean isBoolParam() {
		// Returns false while no value type is set, because instanceof is false for null.
		return valueType instanceof BoolType;
	}

	public List<IType> getComponentList() {
		return componentList;
	}

	public void setComponentList(List<IType> componentList) {
		this.componentList = componentList;
	}

	public List<ParamWord> getParamWordList() {
		return paramWordList;
	}

	public void setParamWordList(List<ParamWord> paramWordList) {
		this.paramWordList = paramWordList;
	}

	public Object deepClone() {
		Parameter param = new Parameter();
		param.setId(id);
		param.setType(type);
		param.setValueTypeID(valueTypeID);
		// The ID strings are copied into a fresh list, and a null list stays null.
		if (componentIDList != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(componentIDList);
			param.setComponentIDList(cloneList);
		}
		param.setAddDataSetName(isAddDataSetName);
		param.setCanOmitParamName(canOmitParamName);
		// Each ParamWord is copied through its own deepClone, which does not carry the Parameter
		// link, so the cloned words need setParameter again.
		if (paramWordList != null) {
			List<ParamWord> cloneList = new ArrayList<ParamWord>();
			for (ParamWord word : paramWordList) {
				cloneList.add((ParamWord) word.deepClone());
			}
			param.setParamWordList(cloneList);
		}

		// function, valueType and componentList are left null in the clone.
		return param;
	}

	// 可外部化
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is discarded. The objects, the int and the two booleans must be read in
		// exactly the order writeExternal writes them, or every later read goes out of step.
		in.readByte();// 版本号

		id = (String) in.readObject();
		type = in.readInt();
		valueTypeID = (String) in.readObject();
		componentIDList = (List<String>) in.readObject();
		isAddDataSetName = in.readBoolean();
		canOmitParamName = in.readBoolean();
		// The cast is unchecked, so the element type of the list read back is not verified here.
		paramWordList = (List<ParamWord>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Version byte 1 comes before the fields, in the same order readExternal expects.
		out.writeByte(1);
		out.writeObject(id);
		out.writeInt(type);
		out.writeObject(valueTypeID);
		out.writeObject(componentIDList);
		out.writeBoolean(isAddDataSetName);
		out.writeBoolean(canOmitParamName);
		out.writeObject(paramWordList);
	}

	// JSON接口
	public Parameter(JSONObject jo) {
		if (jo == null) return;

		id = getString(jo, ID_KEY);
		// type receives whatever int getInt returns, even a value outside the three constants.
		type = getInt(jo, TYPE_KEY);
		valueTypeID = getString(jo, VALUE_TYPE_ID_KEY);
		try {
			// A missing or non-array key throws JSONException in org.json, which is swallowed and
			// leaves componentIDList null. An element that fails keeps the IDs already added.
			JSONArray ja = jo.getJSONArray(COMPONENT_ID_LIST_KEY);
			if (ja != null) {
				componentIDList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); ++i) {
					componentIDList.add(ja.getString(i));
				}
			}
		} catch (Exception ex) {
		}
		isAddDataSetName = getBoolean(jo, IS_ADD_DATA_SET_NAME_KEY);
		canOmitParamName = getBoolean(jo, CAN_OMIT_PARAM_NAME_KEY);
		// The has check means JSON without paramWordList leaves the list null without going
		// through the exception path.
		if (jo.has(PARAM_WORD_LIST_KEY)) {
			try {
				JSONArray ja = jo.getJSONArray(PARAM_WORD_LIST_KEY);
				if (ja != null) {
					paramWordList = new ArrayList<ParamWord>();
					for (int i = 0; i < ja.length(); ++i) {
						// Each element becomes a ParamWord through its JSON constructor. If one
						// element fails, the loop ends and the words already added are kept.
						paramWordList.add(new ParamWord(getJSONObject(ja.get(i))));
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(ID_KEY, id);
		jo.put(TYPE_KEY, type);
		jo.put(VALUE_TYPE_ID_KEY, valueTypeID);
		setList(jo, COMPONENT_ID_LIST_KEY, componentIDList);
		jo.put(IS_ADD_DATA_SET_NAME_KEY, isAddDataSetName);
		jo.put(CAN_OMIT_PARAM_NAME_KEY, canOmitParamName);
		// The ParamWords are written through the same inherited setList helper as the ID list.
		setList(jo, PARAM_WORD_LIST_KEY, paramWordList);

		return jo.toString();
	}
	
	/**
	 * 作用对象是否单元格
	 * @return true：是
	 */
	public boolean isTargetCell() {
		// Delegates to the owning Function, so setFunction must have been called first.
		return function.isTargetCell();
	}
}
