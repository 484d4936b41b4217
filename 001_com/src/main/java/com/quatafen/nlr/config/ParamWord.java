/*
 * Names a parameter of a Function as a word, identified by a function ID and a parameter ID, with
 * a position style. The three stored fields follow Word's own data in both externalization and
 * JSON. The Parameter object is a runtime link set through setParameter. getFunction, getValueType
 * and getComponentList all read through it, so it must be set before they are used. toExpression
 * without values always throws.
 */
package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamWord extends Word {

	// 函数ID
	private String functionID;
	// 参数ID
	private String paramID;
	// 位置风格
	private int positionStyle = PS_LEFT;

	// 以下不需要存储
	// 所属参数
	private Parameter parameter;

	// json key
	private static final String FUNCTION_ID_KEY = "functionID";
	private static final String PARAM_ID_KEY = "paramID";
	/**
	 * The position style is stored under the short key "ps", the same key RelationWord uses.
	 */
	private static final String PS_KEY = "ps";

	public ParamWord() {
	}

	public String getFunctionID() {
		return functionID;
	}

	public void setFunctionID(String functionID) {
		this.functionID = functionID;
	}

	public String getParamID() {
		return paramID;
	}

	public void setParamID(String paramID) {
		this.paramID = paramID;
	}

	public int getPositionStyle() {
		return positionStyle;
	}

	public void setPositionStyle(int ps) {
		positionStyle = ps;
	}

	public Parameter getParameter() {
		return parameter;
	}

	public void setParameter(Parameter parameter) {
		this.parameter = parameter;
	}

	public String getWordType() {
		return "参数词";
	}

	public Object deepClone() {
		ParamWord word = new ParamWord();

		// cloneWord copies Word's fields, but the Parameter link is not copied, so the clone needs
		// setParameter.
		super.cloneWord(word);
		word.setFunctionID(functionID);
		word.setParamID(paramID);
		word.setPositionStyle(positionStyle);

		return word;
	}

	// 可外部化
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Word's data is read first, then the version byte, then the three fields in the order
		// writeExternal writes them.
		super.readExternal(in);
		in.readByte();// 版本号

		functionID = (String) in.readObject();
		paramID = (String) in.readObject();
		positionStyle = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(functionID);
		out.writeObject(paramID);
		out.writeInt(positionStyle);
	}

	// JSON接口
	public ParamWord(JSONObject jo) {
		if (jo == null) return;

		super.setJSONObject(jo);
		functionID = getString(jo, FUNCTION_ID_KEY);
		paramID = getString(jo, PARAM_ID_KEY);
		// positionStyle is always assigned from getInt here, which replaces the PS_LEFT value from
		// the field initializer.
		positionStyle = getInt(jo, PS_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(FUNCTION_ID_KEY, functionID);
		jo.put(PARAM_ID_KEY, paramID);
		jo.put(PS_KEY, positionStyle);

		return jo.toString();
	}

	public Function getFunction() {
		// Requires setParameter to have been called first. The function comes from the Parameter
		// object, not from functionID.
		return parameter.getFunction();
	}

	@Override
	public IType getValueType() {
		return parameter.getValueType();
	}

	public List<IType> getComponentList() {
		return parameter.getComponentList();
	}

	/**
	 * 参数词不支持生成表达式，直接抛出异常
	 * 
	 * @param ifAddDsName 未使用
	 */
	@Override
	public String toExpression(boolean ifAddDsName) {
		throw new RuntimeException();
	}
}
