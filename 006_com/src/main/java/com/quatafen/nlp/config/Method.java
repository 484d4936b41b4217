/*
 * Describes a calculation method in the lexicon: its ids, the names that call it, its parameters,
 * its result type, and a formula that is either an executable expression or a template whose '?'
 * marks take parameter values. Instances are read from JSON or an Externalizable stream. prepare
 * must run before use: it resolves the result type and each parameter's type through the Lexicon
 * and collects the words the tokenizer should know for this method. toMethodWord turns each name
 * into a MethodWord that points back here, and MethodWord reads the formula and parameters from
 * this object.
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
 * 一个计算方法
 *
 */
public class Method extends IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;
	
	private String id;   //计算方法id
	private String idEN; //英文注释
	/**
	 * Names in a sentence that select this method; each becomes one MethodWord.
	 */
	private List<String> nameList;
	private String resultValueTypeID; //结果数据类型
	/**
	 * Ordered parameters; the position in this list is the index returned by getParamIndex. It may
	 * be null for a method without parameters.
	 */
	private List<Parameter> paramList;
	private String formula;   //计算公式
	private boolean isExpFormula;   //是否表达式（可执行的脚本，否则是简单替换，用参数值替换公式里的“？”）
	private boolean hasObjectParam;   //是否有任意对象的参数
	
	//---------运行用-------
	private IType resultValueType;      //结果数据类型
	private List<Word> wordList;         //分词器分析时用的词

	public Method() {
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

	public String getResultValueTypeID() {
		return resultValueTypeID;
	}

	public void setResultValueTypeID(String valueTypeID) {
		this.resultValueTypeID = valueTypeID;
	}
	
	public IType getResultValueType() {
		return resultValueType;
	}
	
	public void setResultValueType(IType resultValueType) {
		this.resultValueType = resultValueType;
	}

	public List<Parameter> getParamList() {
		return paramList;
	}

	public void setParamList(List<Parameter> paramList) {
		this.paramList = paramList;
	}
	
	public int getParamCount() {
		if (paramList == null) {
			return 0;
		} else {
			return paramList.size();
		}
	}
	
	/**
	 * Throws if paramList is null or index is out of range; use getParamCount to bound it.
	 */
	public Parameter getParameter(int index) {
		return paramList.get(index);
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public boolean isExpFormula() {
		return isExpFormula;
	}

	public void setExpFormula(boolean isExpression) {
		this.isExpFormula = isExpression;
	}

	public boolean isHasObjectParam() {
		return hasObjectParam;
	}

	public void setHasObjectParam(boolean hasObjectParam) {
		this.hasObjectParam = hasObjectParam;
	}
	
	/**
	 * Copies the name list and clones each parameter, but leaves resultValueType and wordList
	 * unset, so the copy needs prepare before runtime use.
	 */
	public Object deepClone() {
		Method m = new Method();
		
		m.setId(id);
		m.setIdEN(idEN);
		if (nameList != null) {
			List<String> list = new ArrayList<String>();
			list.addAll(nameList);
			m.setNameList(list);
		}
		m.setResultValueTypeID(resultValueTypeID);
		if (paramList != null) {
			List<Parameter> list = new ArrayList<Parameter>();
			for (Parameter p : paramList) {
				list.add((Parameter)p.deepClone());
			}
			m.setParamList(list);
		}
		m.setFormula(formula);
		m.setExpFormula(isExpFormula);
		m.setHasObjectParam(hasObjectParam);
		
		return m;
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		// Read order must match writeExternal field by field; the version byte is skipped without
		// a check.
		in.readByte(); //version
		id = (String)in.readObject();
		idEN = (String)in.readObject();
		// Unchecked cast of whatever list object was written for this field.
		nameList =  (List<String>)in.readObject();
		resultValueTypeID = (String)in.readObject();
		paramList = (List<Parameter>)in.readObject();
		formula = (String)in.readObject();
		isExpFormula = in.readBoolean();
		hasObjectParam = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeByte(1);		//version
		out.writeObject(id);
		out.writeObject(idEN);
		out.writeObject(nameList);
		out.writeObject(resultValueTypeID);
		out.writeObject(paramList);
		out.writeObject(formula);
		out.writeBoolean(isExpFormula);
		out.writeBoolean(hasObjectParam);
	}

	//METHOD-------------------------------------------
	private static final String KEY_ID = "id";
	private static final String KEY_ID_EN = "idEN";
	private static final String KEY_NAME_LIST = "nameList";
	private static final String KEY_RESULT_VALUE_TYPE_ID = "resultValueTypeID";
	private static final String KEY_PARAM_LIST = "paramList";
	private static final String KEY_FORMULA = "formula";
	private static final String KEY_IS_EXP_FORMULA = "isExpFormula";
	private static final String KEY_HAS_OBJECT_PARAM = "hasObjectParam";

	/**
	 * Keys missing from json leave the fields at their defaults.
	 */
	public Method(JSONObject json) {
		if (json == null) return;
		id = getString(json, KEY_ID);
		idEN = getString(json, KEY_ID_EN);
		
		// A missing or malformed nameList is swallowed here and leaves nameList null rather than
		// failing the whole method.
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
		
		resultValueTypeID = getString(json, KEY_RESULT_VALUE_TYPE_ID);
		
		try {
			JSONArray array = json.getJSONArray(KEY_PARAM_LIST);
			if (array != null) {
				paramList = new ArrayList<Parameter>();
				for (int i = 0, len = array.length(); i < len; ++i) {
					// Each element is turned into a JSONObject and parsed as a Parameter; an
					// exception ends the loop and keeps the parameters parsed before it.
					JSONObject jo = getJSONObject(array.get(i));
					Parameter p = new Parameter(jo);
					paramList.add(p);
				}
			}
		} catch(Exception x) {}
		
		formula = getString(json, KEY_FORMULA);
		isExpFormula = getBoolean(json, KEY_IS_EXP_FORMULA);
		hasObjectParam = getBoolean(json, KEY_HAS_OBJECT_PARAM);
	}

	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();
		
		json.put(KEY_ID, id);
		json.put(KEY_ID_EN, idEN);
		setList(json, KEY_NAME_LIST, nameList);
		json.put(KEY_RESULT_VALUE_TYPE_ID, resultValueTypeID);
		setList(json, KEY_PARAM_LIST, paramList);
		json.put(KEY_FORMULA, formula);
		json.put(KEY_IS_EXP_FORMULA, isExpFormula);
		json.put(KEY_HAS_OBJECT_PARAM, hasObjectParam);
		
		return json.toString();
	}
	
	//运行前预处理
	public void prepare(Lexicon lexicon) {
		// Resolved first so the result type is set even when there are no parameters.
		resultValueType = lexicon.getType(resultValueTypeID);
		// wordList is rebuilt on every call, so a repeated prepare does not duplicate words.
		wordList = new ArrayList<Word>();
		if (paramList == null) {
			return;
		}
		
		// Table and enum types already prepared for this method, so a type shared by several
		// parameters is prepared and adds its words only once.
		ArrayList<IType> types = new ArrayList<IType>();
		
		for (Parameter param : paramList) {
			param.prepare(lexicon);
			// A parameter's name words are added before the words of its type.
			param.toParamWord(wordList);
			
			IType type = param.getType();
			if (type instanceof TableType) {
				TableType table = (TableType)type;
				if (!types.contains(table)) {
					types.add(table);
					table.prepare(lexicon);
					table.getWords(wordList);
				}
			} else if (type instanceof EnumType) {
				EnumType enu = (EnumType)type;
				if (!types.contains(enu)) {
					types.add(enu);
					enu.prepare(lexicon);
					enu.getWords(wordList);
				}
			}
		}
	}
	
	//根据计算方法名称，生成词(MethodWord)
	public void toMethodWord(List<MethodWord> words) {
		// nameList must be non-null here; each name yields one MethodWord bound to this method.
		for (String name : nameList) {
			MethodWord w = new MethodWord(name, this);
			words.add(w);
		}
	}
	
	//返回此计算方法里的所有词
	public void getWords(List<Word> words) {
		// Requires prepare to have run, since wordList is null before it.
		words.addAll(wordList);
	}

	public int getParamIndex(Parameter currentParam) {
		// Matches by equals and gives -1 for a parameter that is not in this method.
		return paramList.indexOf(currentParam);
	}

}
