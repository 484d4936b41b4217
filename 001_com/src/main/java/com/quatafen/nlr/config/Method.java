/*
 * Holds a function definition: its ID, the type IDs of its result and target, its parameter list,
 * its formula and its word name. The stored fields round-trip through Java externalization and
 * through JSON. The resolved result and target types are set from outside through setters and are
 * neither stored nor cloned. deepClone copies each parameter through MethodParam.deepClone, so the
 * clone shares no parameter objects with the original. isTargetCell reads the resolved target
 * type, so it answers true only after setTargetType has been given a CellType.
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
 * 函数，在EA中表现为类
 * 
 */
public class Method extends IJSONObject implements Externalizable, ICloneable {

	private static final long serialVersionUID = 1L;

	// 函数ID
	private String id;
	// 返回值的类型ID
	private String resultValueTypeID;
	// 作用对象的类型ID
	private String targetTypeID;
	// 参数列表
	private List<MethodParam> paramList;
	// 公式
	public String formula;
	// 函数语义词名
	private String methodWordName;

	// 以下属性不需要存储
	// 返回值的类型
	private IType resultValueType;
	// 作用对象的类型
	private IType targetType;

	// json key
	private static final String ID_KEY = "id";
	/**
	 * The JSON constructor and toJSONString share these key constants, so renaming one means JSON
	 * written under the old name no longer loads into that field.
	 */
	private static final String RESULT_VALUE_TYPE_ID_KEY = "resultValueTypeID";
	private static final String TARGET_TYPE_ID_KEY = "targetTypeID";
	private static final String PARAM_LIST_KEY = "paramList";
	private static final String FORMULA_KEY = "formula";
	private static final String METHOD_WORD_NAME_KEY = "methodWordName";

	public Method() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTargetTypeID() {
		return targetTypeID;
	}

	public void setTargetTypeID(String targetTypeID) {
		this.targetTypeID = targetTypeID;
	}

	public IType getTargetType() {
		return targetType;
	}

	public void setTargetType(IType targetType) {
		this.targetType = targetType;
	}

	public String getResultValueTypeID() {
		return resultValueTypeID;
	}

	public void setResultValueTypeID(String resultValueTypeID) {
		this.resultValueTypeID = resultValueTypeID;
	}

	public List<MethodParam> getParamList() {
		return paramList;
	}

	public void setParamList(List<MethodParam> paramList) {
		this.paramList = paramList;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public IType getResultValueType() {
		return resultValueType;
	}

	public void setResultValueType(IType resultValueType) {
		this.resultValueType = resultValueType;
	}

	public String getMethodWordName() {
		return methodWordName;
	}

	public void setMethodWordName(String methodWordName) {
		this.methodWordName = methodWordName;
	}

	public Object deepClone() {
		Method method = new Method();
		method.setId(id);
		method.setResultValueTypeID(resultValueTypeID);
		method.setTargetTypeID(targetTypeID);
		// A null parameter list stays null in the clone, while an empty list becomes a new empty
		// list.
		if (paramList != null) {
			List<MethodParam> cloneList = new ArrayList<MethodParam>();
			for (MethodParam mp : paramList) {
				cloneList.add((MethodParam) mp.deepClone());
			}
			method.setParamList(cloneList);
		}
		method.setFormula(formula);
		method.setMethodWordName(methodWordName);

		// resultValueType and targetType are not copied, so isTargetCell on the clone returns
		// false until setTargetType is called on it.
		return method;
	}

	// 可外部化
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is read and discarded, and the reads below must stay in the same order
		// as the writes in writeExternal or the stream falls out of step.
		in.readByte();// 版本号

		id = (String) in.readObject();
		resultValueTypeID = (String) in.readObject();
		targetTypeID = (String) in.readObject();
		// The cast is unchecked, so the element type of the list read back is not verified here.
		paramList = (List<MethodParam>) in.readObject();
		formula = (String) in.readObject();
		methodWordName = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// Version byte 1 is written first, then each field as an object, so a null field is
		// written as null and reads back as null.
		out.writeByte(1);
		out.writeObject(id);
		out.writeObject(resultValueTypeID);
		out.writeObject(targetTypeID);
		out.writeObject(paramList);
		out.writeObject(formula);
		out.writeObject(methodWordName);
	}

	// JSON接口
	public Method(JSONObject jo) {
		// With a null object every field keeps its default of null.
		if (jo == null) return;

		id = getString(jo, ID_KEY);
		resultValueTypeID = getString(jo, RESULT_VALUE_TYPE_ID_KEY);
		targetTypeID = getString(jo, TARGET_TYPE_ID_KEY);
		try {
			// In org.json a missing or non-array key makes getJSONArray throw JSONException, and
			// the empty catch then leaves paramList null. A failure partway through the loop keeps
			// the parameters already added.
			JSONArray ja = jo.getJSONArray(PARAM_LIST_KEY);
			if (ja != null) {
				paramList = new ArrayList<MethodParam>();
				for (int i = 0; i < ja.length(); ++i) {
					paramList.add(new MethodParam(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}
		// formula and methodWordName are read after the try block, so a bad parameter list does
		// not stop them from loading.
		formula = getString(jo, FORMULA_KEY);
		methodWordName = getString(jo, METHOD_WORD_NAME_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// In org.json, put with a null value removes the key, so a null field is left out of the
		// output rather than written as null.
		jo.put(ID_KEY, id);
		jo.put(RESULT_VALUE_TYPE_ID_KEY, resultValueTypeID);
		jo.put(TARGET_TYPE_ID_KEY, targetTypeID);
		setList(jo, PARAM_LIST_KEY, paramList);
		jo.put(FORMULA_KEY, formula);
		jo.put(METHOD_WORD_NAME_KEY, methodWordName);

		return jo.toString();
	}
	
	/**
	 * 作用对象是否单元格
	 * @return true：是
	 */
	public boolean isTargetCell() {
		// Returns false while no target type is set, because instanceof is false for null.
		return targetType instanceof CellType;
	}
}
