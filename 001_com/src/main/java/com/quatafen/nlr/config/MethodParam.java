/*
 * Describes one formal parameter of a Method: its ID, its value type ID, the component type IDs
 * for list-shaped values, and a constant flag. Those four fields are stored through
 * externalization and JSON. The owning Method, the resolved value type and the component types are
 * runtime links that are set by setters and left out of storage and cloning. isBoolParam and
 * isTargetCell answer from those links, so setValueType and setMethod must be called before they
 * mean anything.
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
public class MethodParam extends IJSONObject implements Externalizable,
		ICloneable {

	private static final long serialVersionUID = 1L;

	// 参数ID
	private String id;
	// 参数类型ID
	private String valueTypeID;
	// 组件参数类型ID列表
	private List<String> componentIDList;
	// 常量，指属性均为常量
	private boolean isConst;

	// 以下不需要存储
	// 所属函数
	private Method method;
	// 属性值类型
	private IType valueType;
	// 存储结构为列表时的组件类型定义列表
	private List<IType> componentList;

	// json key
	private static final String ID_KEY = "id";
	/**
	 * The JSON constructor and toJSONString share these keys.
	 */
	private static final String VALUE_TYPE_ID_KEY = "valueTypeID";
	private static final String COMPONENT_ID_LIST_KEY = "componentIDList";
	private static final String IS_CONST_KEY = "isConst";

	public MethodParam() {
	}

	public MethodParam(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public boolean isConst() {
		return isConst;
	}

	public void setConst(boolean isConst) {
		this.isConst = isConst;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public IType getValueType() {
		return valueType;
	}

	public void setValueType(IType valueType) {
		this.valueType = valueType;
	}

	public boolean isBoolParam() {
		// Returns false until setValueType is given a BoolType, because a null value type fails
		// instanceof.
		return valueType instanceof BoolType;
	}

	public List<IType> getComponentList() {
		return componentList;
	}

	public void setComponentList(List<IType> componentList) {
		this.componentList = componentList;
	}

	public Object deepClone() {
		MethodParam param = new MethodParam();
		param.setId(id);
		param.setValueTypeID(valueTypeID);
		// The ID strings are copied into a fresh list, so adding to or removing from either list
		// does not affect the other. A null list stays null.
		if (componentIDList != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(componentIDList);
			param.setComponentIDList(cloneList);
		}
		// The owning method and the resolved types are not carried over, so the clone needs
		// setMethod before isTargetCell can be used.
		param.setConst(isConst);

		return param;
	}

	// 可外部化
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is discarded. The reads follow the order of writeExternal, with isConst
		// last as a primitive boolean rather than an object.
		in.readByte();// 版本号

		id = (String) in.readObject();
		valueTypeID = (String) in.readObject();
		componentIDList = (List<String>) in.readObject();
		isConst = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(id);
		out.writeObject(valueTypeID);
		out.writeObject(componentIDList);
		out.writeBoolean(isConst);
	}

	// JSON接口
	public MethodParam(JSONObject jo) {
		if (jo == null) return;

		id = getString(jo, ID_KEY);
		valueTypeID = getString(jo, VALUE_TYPE_ID_KEY);
		try {
			// A missing or non-array key throws JSONException in org.json, which is swallowed and
			// leaves componentIDList null. A failure on one element keeps the IDs already added.
			JSONArray ja = jo.getJSONArray(COMPONENT_ID_LIST_KEY);
			if (ja != null) {
				componentIDList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); ++i) {
					componentIDList.add(ja.getString(i));
				}
			}
		} catch (Exception ex) {
		}
		// isConst is read even when the component list failed to parse.
		isConst = getBoolean(jo, IS_CONST_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// A null id or valueTypeID removes its key, because org.json put with null removes the
		// entry.
		jo.put(ID_KEY, id);
		jo.put(VALUE_TYPE_ID_KEY, valueTypeID);
		setList(jo, COMPONENT_ID_LIST_KEY, componentIDList);
		jo.put(IS_CONST_KEY, isConst);

		return jo.toString();
	}
	
	/**
	 * 作用对象是否单元格
	 * @return true：是
	 */
	public boolean isTargetCell() {
		// Delegates to the owning Method, so setMethod must have been called, and the answer
		// follows that method's target type.
		return method.isTargetCell();
	}
}
