/*
 * Function definition with an ID, an English ID, a list of names, parameters and a formula.
 * toFunctionWord yields one FunctionWord per name. prepare collects the words of each parameter,
 * and of each distinct table or enum parameter type, into a word list that getWords copies out.
 * toExpression turns argument strings into an expression by evaluating the formula or substituting
 * into it through MethodWord. The definition round-trips through externalization and JSON, but the
 * prepared word list does not.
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

public class Function extends IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;

	private String id;
	private String idEN; // English
	private List<String> nameList;
	private List<Parameter> paramList;
	private String formula;
	private boolean isExpFormula; // 是否是表达式格式
	private boolean hasObjectParam; // 输入或输出是否包含对象参数
	
	private List<Word> wordList; // transient

	private static final String KEY_ID = "id";
	private static final String KEY_ID_EN = "idEN";
	private static final String KEY_NAME_LIST = "nameList";
	private static final String KEY_PARAM_LIST = "paramList";
	private static final String KEY_FORMULA = "formula";
	private static final String KEY_IS_EXP_FORMULA = "isExpFormula";
	private static final String KEY_HAS_OBJECT_PARAM = "hasObjectParam";

	public Function() {
	}

	public Function(String id) {
		this.id = id;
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

	public List<Parameter> getParamList() {
		return paramList;
	}

	public void setParamList(List<Parameter> paramList) {
		this.paramList = paramList;
	}
	
	/**
	 * Uses List.indexOf, so the match is by equals; returns -1 when there are no parameters or
	 * none matches.
	 */
	public int getParamIndex(Parameter param){
		if(paramList == null){
			return -1;
		}
		
		return paramList.indexOf(param);
	}

	public int getParamCount() {
		if(paramList == null){
			return 0;
		}
		
		return paramList.size();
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

	public void setExpFormula(boolean isExpFormula) {
		this.isExpFormula = isExpFormula;
	}
	
	public boolean isHasObjectParam() {
		return hasObjectParam;
	}

	public void setHasObjectParam(boolean hasObjectParam) {
		this.hasObjectParam = hasObjectParam;
	}

	public Object deepClone() {
		Function func = new Function(id);
		func.setIdEN(idEN);

		if (nameList != null) {
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(nameList);
			func.setNameList(cloneList);
		}

		// The new list holds the same Parameter objects, so changes to a parameter show in both
		// functions.
		if (paramList != null) {
			List<Parameter> cloneList = new ArrayList<Parameter>();
			cloneList.addAll(paramList);
			func.setParamList(cloneList);
		}

		func.setFormula(formula);
		func.setExpFormula(isExpFormula);
		func.setHasObjectParam(hasObjectParam);
		
		return func;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Skips the format byte written as 1; fields are read in the exact order writeExternal
		// writes them.
		in.readByte();
		id = (String) in.readObject();
		idEN = (String) in.readObject();
		nameList = (List<String>) in.readObject();
		paramList = (List<Parameter>) in.readObject();
		formula = (String) in.readObject();
		isExpFormula = in.readBoolean();
		hasObjectParam = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		out.writeObject(id);
		out.writeObject(idEN);
		out.writeObject(nameList);
		out.writeObject(paramList);
		out.writeObject(formula);
		out.writeBoolean(isExpFormula);
		out.writeBoolean(hasObjectParam);
	}

	public Function(JSONObject jo) {
		if (jo == null) {
			return;
		}
		
		id = getString(jo, KEY_ID);
		idEN = getString(jo, KEY_ID_EN);
		try {
			// getJSONArray throws on a missing key, which is swallowed and leaves the list null;
			// the parameter list below works the same way.
			JSONArray ja = jo.getJSONArray(KEY_NAME_LIST);
			if (ja != null) {
				nameList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					nameList.add(ja.getString(i));
				}
			}
		} catch (Exception e) {
		}
		
		try {
			JSONArray ja = jo.getJSONArray(KEY_PARAM_LIST);
			if (ja != null) {
				paramList = new ArrayList<Parameter>();
				for (int i = 0; i < ja.length(); i++) {
					paramList.add(new Parameter(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		formula = getString(jo, KEY_FORMULA);
		isExpFormula = getBoolean(jo, KEY_IS_EXP_FORMULA);
		hasObjectParam = getBoolean(jo, KEY_HAS_OBJECT_PARAM);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(KEY_ID, id);
		jo.put(KEY_ID_EN, idEN);
		setList(jo, KEY_NAME_LIST, nameList);
		setList(jo, KEY_PARAM_LIST, paramList);
		jo.put(KEY_FORMULA, formula);
		jo.put(KEY_IS_EXP_FORMULA, isExpFormula);
		jo.put(KEY_HAS_OBJECT_PARAM, hasObjectParam);
		return jo.toString();
	}

	/**
	 * Appends one FunctionWord per name to the caller's list, each pointing back to this function;
	 * nothing is added when nameList is null.
	 */
	public void toFunctionWord(List<FunctionWord> wordList){
		if (nameList != null) {
			for (String name : nameList) {
				FunctionWord word = new FunctionWord(name, this);
				wordList.add(word);
			}
		}
	}
	
	public void prepare(Lexicon lexicon){
		// 函数参数词、类型下生成的词
		wordList = new ArrayList<Word>();

		// wordList is replaced on every call and stays empty when there are no parameters, so
		// getWords still works.
		if (paramList == null) {
			return;
		}

		ArrayList<IType> typeList = new ArrayList<IType>();
		for (Parameter param : paramList) {
			param.prepare(lexicon);
			param.toParamWord(wordList);

			IType type = param.getType();
			if (type instanceof TableType) {
				TableType tableType = (TableType) type;
				// Types are tracked so a table or enum type shared by several parameters adds its
				// words only once per call.
				if (!typeList.contains(tableType)) {
					typeList.add(tableType);
					// The type is prepared before its words are read, since EnumType.getWords
					// needs the list that prepare builds.
					tableType.prepare(lexicon);
					tableType.getWords(wordList);
				}
			} else if (type instanceof EnumType) {
				EnumType enumType = (EnumType) type;
				if (!typeList.contains(enumType)) {
					typeList.add(enumType);
					enumType.prepare(lexicon);
					enumType.getWords(wordList);
				}
			}
		}
	}
	
	/**
	 * prepare must run first; otherwise wordList is null and addAll throws NullPointerException.
	 */
	public void getWords(List<Word> out){
		out.addAll(wordList);
	}
	
	public String toExpression(String[] paramValues){
		// Expression formulas are evaluated with the arguments. Otherwise a null argument array
		// returns the formula as is, and any other array is substituted into it by
		// MethodWord.replace.
		if(isExpFormula()){
			return MethodWord.eval(formula, paramValues);
		} else if(paramValues == null){
			return formula;
		} else {
			return MethodWord.replace(formula, paramValues);
		}
	}
}
