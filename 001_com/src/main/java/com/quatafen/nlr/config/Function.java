/*
 * Describes a function, such as a built-in operation, a statistic or a number/text tool, by ID,
 * target type ID, parameter list and function word list. The resolved targetType is held alongside
 * these but is not part of the JSON or the externalized data. Objects come from three paths: the
 * JSON constructor, readExternal after the public no-arg constructor, or deepClone; toJSONString
 * and writeExternal are the matching writers. isTargetCell reads the resolved targetType, so it
 * returns false until setTargetType has been called with a CellType.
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
 * 功能对象。包括内置运算、统计函数、数值文本工具等
 *
 */
public class Function extends IJSONObject implements Externalizable,ICloneable {
	private static final long serialVersionUID = 1L;
	
	private String id;							//功能ID
	private String targetTypeID;		//目标类型ID
	private List<Parameter> paramList;			//参数
	private List<FunctionWord> functionWordList;	//功能词
	
	private IType targetType;	//目标类型
	
	private static final String ID_KEY="id";
	private static final String TARGET_TYPE_ID_KEY="targetTypeID";
	private static final String PARAM_LIST_KEY="paramList";
	private static final String FUNCTION_WORD_LIST_KEY="functionWordList";
	
	public Function(){
	}

	/**
	 * 获取ID
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置ID
	 * @param id 功能ID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取目标类型ID
	 * @return String
	 */
	public String getTargetTypeID() {
		return targetTypeID;
	}
	
	/**
	 * 设置目标类型ID
	 * @param targetTypeID 目标类型ID
	 */
	public void setTargetTypeID(String targetTypeID) {
		this.targetTypeID = targetTypeID;
	}

	/**
	 * 获取目标类型
	 * @return IType
	 */
	public IType getTargetType() {
		return targetType;
	}

	/**
	 * 设置目标类型
	 * @param targetType 目标类型
	 */
	public void setTargetType(IType targetType) {
		this.targetType = targetType;
	}

	/**
	 * 获取参数列表
	 * @return List<Parameter>
	 */
	public List<Parameter> getParamList() {
		return paramList;
	}
	
	/**
	 * 设置参数列表
	 * @param paramList 参数列表
	 */
	public void setParamList(List<Parameter> paramList) {
		this.paramList = paramList;
	}
	
	/**
	 * 获取功能词列表
	 * @return List<FunctionWord>
	 */
	public List<FunctionWord> getFunctionWordList() {
		return functionWordList;
	}

	/**
	 * 设置功能词列表
	 * @param funcWordList 功能词列表
	 */
	public void setFunctionWordList(List<FunctionWord> funcWordList) {
		this.functionWordList = funcWordList;
	}
	
	/**
	 * 深度克隆
	 * @return Object
	 */
	public Object deepClone(){
		// The lists are new ArrayLists holding the same Parameter and FunctionWord objects, so a
		// change to an element is seen by both copies while adding or removing is not; targetType
		// is not copied.
		Function other = new Function();
		other.setId(id);
		other.setTargetTypeID(targetTypeID);
		
		if(this.paramList!=null){
			List<Parameter> paramList=new ArrayList<Parameter>();
			paramList.addAll(this.paramList);
			other.setParamList(paramList);
		}
			
		if(this.functionWordList!=null){
			List<FunctionWord> functionWordList=new ArrayList<FunctionWord>();
			functionWordList.addAll(this.functionWordList);
			other.setFunctionWordList(functionWordList);
		}
		
		return other;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; the four objects must be read in the order
		// writeExternal writes them.
		in.readByte(); // 版本号
		id = (String)in.readObject();
		targetTypeID = (String)in.readObject();
		paramList = (List<Parameter>)in.readObject();
		functionWordList = (List<FunctionWord>)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(id);
		out.writeObject(targetTypeID);
		out.writeObject(paramList);
		out.writeObject(functionWordList);
	}
	
	public Function(JSONObject json){
		if(json == null) return;
		id = getString(json, ID_KEY);
		targetTypeID = getString(json, TARGET_TYPE_ID_KEY);
		
		// Each list is parsed in its own try block, so a missing or bad paramList does not stop
		// functionWordList from loading. A missing key leaves that list null, and an element that
		// fails ends its loop but keeps the elements added before it.
		try{
			JSONArray array = json.getJSONArray(PARAM_LIST_KEY);
			if(array != null){
				paramList = new ArrayList<Parameter>();
				for(int i = 0; i < array.length(); i++){
					paramList.add(new Parameter(getJSONObject(array.get(i))));
				}
			}
		}catch(Exception e){}
		
		try{
			JSONArray array = json.getJSONArray(FUNCTION_WORD_LIST_KEY);
			if(array != null){
				functionWordList = new ArrayList<FunctionWord>();
				for(int i = 0; i < array.length(); i++){
					functionWordList.add(new FunctionWord(getJSONObject(array.get(i))));
				}
			}
		}catch(Exception e){}
		
	}
	
	public String toJSONString() throws JSONException{
		JSONObject json = new JSONObject();
		json.put(ID_KEY, id);
		json.put(TARGET_TYPE_ID_KEY, targetTypeID);
		// setList leaves out null or empty lists, so an empty list reads back as null through the
		// JSON constructor.
		setList(json, PARAM_LIST_KEY, paramList);
		setList(json, FUNCTION_WORD_LIST_KEY, functionWordList);
		
		return json.toString();
	}

	/**
	 * 判断目标对象是否为单元格
	 * @return boolean
	 */
	public boolean isTargetCell(){
		return targetType instanceof CellType;
	}
}
