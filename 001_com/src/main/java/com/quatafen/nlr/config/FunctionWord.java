/*
 * A word that refers to a function by functionID and carries a list of parameter pattern strings.
 * The resolved Function and its ParamWord list are held for use after lookup, but they are not
 * cloned, written to JSON or externalized. Each serializer runs Word's step first and then adds
 * functionID and the pattern list, and readExternal must follow writeExternal's order.
 * toExpression throws RuntimeException.
 */
package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能名词
 *
 */
public class FunctionWord extends Word {
	private String functionID;			//功能ID
	private List<String> paramPatternList;		//参数模式列表
	
	private Function function;	//功能对象
	private List<ParamWord> paramWordList;			//参数名词列表
	
	private static final String FUNCTION_ID_KEY="functionID";
	private static final String PARAM_PATTERN_LIST_KEY="paramPatternList";
	
	public FunctionWord(){
	}

	public String getWordType() {
		return "功能词";
	}
	
	/**
	 * 获取功能ID
	 * @return String
	 */
	public String getFunctionID() {
		return functionID;
	}

	/**
	 * 设置功能ID
	 * @param functionID 功能ID
	 */
	public void setFunctionID(String functionID) {
		this.functionID = functionID;
	}

	/**
	 * 获取参数模式列表
	 * @return List<String>
	 */
	public List<String> getParamPatternList() {
		return paramPatternList;
	}

	/**
	 * 设置参数模式列表
	 * @param paramPatternList 参数模式列表
	 */
	public void setParamPatternList(List<String> paramPatternList) {
		this.paramPatternList = paramPatternList;
	}

	/**
	 * 获取功能
	 * @return Function
	 */
	public Function getFunction() {
		return function;
	}

	/**
	 * 设置功能
	 * @param function 功能
	 */
	public void setFunction(Function function) {
		this.function = function;
	}
	
	/**
	 * 获取参数名词列表
	 * @return List<ParamWord>
	 */
	public List<ParamWord> getParamWordList() {
		return paramWordList;
	}

	/**
	 * 设置参数名词列表
	 * @param paramWordList 参数名词列表
	 */
	public void setParamWordList(List<ParamWord> paramWordList) {
		this.paramWordList = paramWordList;
	}
	 
	/**
	 * 深度克隆
	 * @return Object
	 */
	public Object deepClone(){
		FunctionWord other = new FunctionWord();
		super.cloneWord(other);
		// The pattern strings are copied into a new list, so the clone's list can be changed on
		// its own; function and paramWordList stay null in the clone.
		other.setFunctionID(functionID);
				
		if(paramPatternList != null){
			List<String> paramPatternList2 = new ArrayList<String>();
			paramPatternList2.addAll(paramPatternList);
			other.setParamPatternList(paramPatternList2);
		}
		
		return other;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The version byte, written as 1, is read but not checked.
		in.readByte(); // 版本号
		functionID = (String)in.readObject();
		paramPatternList = (List<String>)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // 版本号
		out.writeObject(functionID);
		out.writeObject(paramPatternList);
	}
	
	public FunctionWord(JSONObject json){
		if(json == null) return;
		super.setJSONObject(json);
		
		functionID = getString(json, FUNCTION_ID_KEY);

		// A missing paramPatternList key throws and the exception is swallowed, leaving the list
		// null; a failure part way through keeps the strings already added.
		try{
			JSONArray array = json.getJSONArray(PARAM_PATTERN_LIST_KEY);
			if(array != null){
				paramPatternList = new ArrayList<String>();
				for(int i = 0; i < array.length(); i++){
					paramPatternList.add(array.getString(i));
				}
			}
		}catch(Exception e){}
	}
	
	public String toJSONString() throws JSONException{
		JSONObject json = new JSONObject();
		super.putJSONString(json);
		json.put(FUNCTION_ID_KEY, functionID);
		// An empty pattern list is left out of the JSON, so it comes back as null.
		setList(json, PARAM_PATTERN_LIST_KEY, paramPatternList);
		return json.toString();
	}

	public String toExpression(boolean ifAddDsName) {
		throw new RuntimeException();
	}
}
