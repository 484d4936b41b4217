/*
 * Describes one parameter of a calculation method: its ids, the names that may introduce it in a
 * sentence, its type id, and whether its name or the whole parameter may be omitted. It is loaded
 * from JSON or an Externalizable stream. prepare resolves typeID to an IType through the Lexicon.
 * toParamWord adds one ParamWord per name to the owning method's word list.
 */
package com.quatafen.nlp.config;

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
 * 计算方法的参数
 *
 */
public class Parameter extends IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;
	
	private String id;  //参数id
	private String idEN; //英文注释
	/**
	 * Names that introduce this parameter in a sentence; when null, toParamWord adds nothing.
	 */
	private List<String> nameList;
	private String typeID; //参数类型
	private boolean canOmitParamName = false;     //参数名可以省略
	private boolean canOmitParam = false;       //整个参数都可以省略
	
	//---------运行用-------
	private IType type;      //参数类型

	//PARAM-------------------------------------------
	private static final String KEY_ID = "id";
	private static final String KEY_ID_EN = "idEN";
	private static final String KEY_NAME_LIST = "nameList";
	private static final String KEY_TYPE_ID = "typeID";
	private static final String KEY_CAN_OMIT_PARAM_NAME = "canOmitParamName";
	private static final String KEY_CAN_OMIT_PARAM = "canOmitParam";
	
	public Parameter() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdEN() {
		return idEN;
	}

	public void setIdEN(String idEN) {
		this.idEN = idEN;
	}

	public List<String> getNameList() {
		return nameList;
	}

	public void setNameList(List<String> nameList) {
		this.nameList = nameList;
	}

	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}
	
	public boolean canOmitParamName() {
		return canOmitParamName;
	}
	
	public void setCanOmitParamName(boolean canOmitName) {
		this.canOmitParamName = canOmitName;
	}

	public boolean isCanOmitParam() {
		return canOmitParam;
	}
	
	public void setCanOmitParam(boolean canOmitParam) {
		this.canOmitParam = canOmitParam;
	}
	
	public IType getType() {
		return type;
	}

	public void setType(IType type) {
		this.type = type;
	}
	
	/**
	 * False until prepare has resolved type.
	 */
	public boolean isBoolParam() {
		return type instanceof BoolType;
	}

	/**
	 * type is not copied, so the clone must be prepared again before getType or isBoolParam
	 * reflect the type id.
	 */
	public Object deepClone() {
		Parameter p = new Parameter();
		
		p.setId(id);
		p.setIdEN(idEN);
		if (nameList != null) {
			List<String> list = new ArrayList<String>();
			list.addAll(nameList);
			p.setNameList(list);
		}
		p.setTypeID(typeID);
		p.setCanOmitParamName(canOmitParamName);
		p.setCanOmitParam(canOmitParam);
		
		return p;
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		// Fields are read in exactly the order writeExternal writes them, after a version byte
		// that is not checked.
		in.readByte(); //version
		id = (String)in.readObject();
		idEN = (String)in.readObject();
		nameList = (List<String>)in.readObject();
		typeID = (String)in.readObject();
		canOmitParamName = in.readBoolean();
		canOmitParam = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(1);		//version
		out.writeObject(id);
		out.writeObject(idEN);
		out.writeObject(nameList);
		out.writeObject(typeID);
		out.writeBoolean(canOmitParamName);
		out.writeBoolean(canOmitParam);
	}

	//PARAM-------------------------------------------
	public Parameter(JSONObject json) {
		if (json == null) return;
		id = getString(json, KEY_ID);
		idEN = getString(json, KEY_ID_EN);
		
		// A missing or malformed nameList is ignored and leaves nameList null.
		try {
			JSONArray array = json.getJSONArray(KEY_NAME_LIST);
			if (array != null) {
				nameList = new ArrayList<String>();
				for (int i = 0, len = array.length(); i < len; ++i) {
					String tmp =array.getString(i);
					nameList.add(tmp);
				}
			}
		} catch(Exception x) {}
		
		typeID = getString(json, KEY_TYPE_ID);
		// These assignments replace the false defaults with whatever getBoolean gives for each
		// key.
		canOmitParamName = getBoolean(json, KEY_CAN_OMIT_PARAM_NAME);
		canOmitParam = getBoolean(json, KEY_CAN_OMIT_PARAM);
	}

	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put(KEY_ID, id);
		json.put(KEY_ID_EN, idEN);
		setList(json, KEY_NAME_LIST, nameList);
		json.put(KEY_TYPE_ID, typeID);
		json.put(KEY_CAN_OMIT_PARAM_NAME, canOmitParamName);
		json.put(KEY_CAN_OMIT_PARAM, canOmitParam);
		
		return json.toString();
	}
	
	//根据参数名称，生成词(ParamWord)
	public void toParamWord(List<Word> words) {
		if (nameList != null) {
			for (String name : nameList) {
				ParamWord w = new ParamWord(name, this);
				words.add(w);
			}
		}
	}
	
	public void prepare(Lexicon lexicon) {
		// Method.prepare calls this before reading getType to pick out table and enum types.
		type = lexicon.getType(typeID);
	}
}
