/*
 * Holds the editable setup of a lexicon: self-defined table, sequence and enum types, functions,
 * methods and six kinds of word lists. It turns that setup into a runtime Lexicon or into a flat
 * list of words. The lists come from the setters, the JSON constructor or deepClone, and
 * toJSONString writes them back under the same keys. The seven built-in types never go to JSON;
 * init rebuilds them with fixed ids. prepare collects built-in and self-defined types into one map
 * keyed by id, resolves the type ids that enum types, sequence types, parameters and methods refer
 * to, fills in default names and changes the configured objects in place. splitWordList expands a
 * word whose name packs several comma-separated names into one word per name.
 */
package com.quatafen.nlp;

import com.quatafen.common.ICloneable;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.config.BoolType;
import com.quatafen.nlp.config.ConditionType;
import com.quatafen.nlp.config.ConjWord;
import com.quatafen.nlp.config.ConstWord;
import com.quatafen.nlp.config.DateType;
import com.quatafen.nlp.config.DefaultValueWord;
import com.quatafen.nlp.config.EnumItem;
import com.quatafen.nlp.config.EnumType;
import com.quatafen.nlp.config.ExpType;
import com.quatafen.nlp.config.Function;
import com.quatafen.nlp.config.FunctionWord;
import com.quatafen.nlp.config.IJSONObject;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.IdentType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.MacroWord;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.MethodWord;
import com.quatafen.nlp.config.NotWord;
import com.quatafen.nlp.config.NumberType;
import com.quatafen.nlp.config.OperatorWord;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.config.RelationWord;
import com.quatafen.nlp.config.SequenceType;
import com.quatafen.nlp.config.StringType;
import com.quatafen.nlp.config.TableType;
import com.quatafen.nlp.config.Word;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LexiconConfig extends IJSONObject implements ICloneable {
	/**
	 * Fixed ids of the built-in types. prepare uses them as keys of its type map, so a
	 * self-defined type's value type, parameter type or result type refers to a built-in type by
	 * one of these strings.
	 */
	public static final String ID_NUMBER_TYPE = "数值";
	public static final String ID_STRING_TYPE = "字符串";
	public static final String ID_DATE_TYPE = "日期";
	public static final String ID_BOOLEAN_TYPE = "布尔值";
	public static final String ID_IDENT_TYPE = "标识符";
	public static final String ID_EXP_TYPE = "计算式";
	public static final String ID_CONDITION_TYPE = "条件式";
	/**
	 * Each list stays null until a setter or the JSON constructor fills it, and null means the
	 * section is absent. Every method here checks for null before it walks a list.
	 */
	private List<TableType> tableTypeList;
	private List<SequenceType> sequenceTypeList;
	private List<EnumType> enumTypeList;
	private List<Function> functionList;
	private List<Method> methodList;
	private List<ConjWord> conjWordList;
	private List<RelationWord> relationWordList;
	private List<DefaultValueWord> defaultValueWordList;
	private List<NotWord> notWordList;
	private List<OperatorWord> operatorWordList;
	private List<MacroWord> macroWordList;
	
	/**
	 * Built-in type instances, created with each LexiconConfig and given their ids by init.
	 * prepare passes these same objects to the Lexicon rather than copies.
	 */
	private NumberType numberType = new NumberType();
	private StringType stringType = new StringType();
	private DateType dateType = new DateType();
	private BoolType boolType = new BoolType();
	private IdentType identType = new IdentType();
	private ExpType expType = new ExpType();
	private ConditionType condType = new ConditionType();
	
	/**
	 * JSON keys shared by the JSON constructor and toJSONString. Renaming one makes JSON written
	 * earlier lose that section on reading, because a missing key leaves its list null.
	 */
	private static final String KEY_TABLE_TYPE_LIST = "tableTypeList"; //$NON-NLS-1$
	private static final String KEY_SEQUENCE_TYPE_LIST = "sequenceTypeList"; //$NON-NLS-1$
	private static final String KEY_ENUM_TYPE_LIST = "enumTypeList"; //$NON-NLS-1$
	private static final String KEY_FUNCTION_LIST = "functionList"; //$NON-NLS-1$
	private static final String KEY_METHOD_LIST = "methodList"; //$NON-NLS-1$
	private static final String KEY_CONJ_WORD_LIST = "conjWordList"; //$NON-NLS-1$
	private static final String KEY_RELATION_WORD_LIST = "relationWordList"; //$NON-NLS-1$
	private static final String KEY_DEFAULT_VALUE_WORD_LIST = "defaultValueWordList"; //$NON-NLS-1$
	private static final String KEY_NOT_WORD_LIST = "notWordList"; //$NON-NLS-1$
	private static final String KEY_OPERATOR_WORD_LIST = "operatorWordList"; //$NON-NLS-1$
	private static final String KEY_MACRO_WORD_LIST = "macroWordList"; //$NON-NLS-1$
	
	/**
	 * Separator between several names packed into one name string, as in "a,b". It is used for
	 * splitting word names and for joining name lists.
	 */
	public static final String WORD_SEP = ",";

	/**
	 * Used by deepClone as well, so a clone gets fresh built-in type objects from the field
	 * initializers instead of copies of this one's.
	 */
	public LexiconConfig() {
		init();
	}
	
	/**
	 * Both constructors call this first, so the built-in types have their ids even when the JSON
	 * cannot be read.
	 */
	private void init() {
		numberType.setId(ID_NUMBER_TYPE);
		stringType.setId(ID_STRING_TYPE);
		dateType.setId(ID_DATE_TYPE);
		boolType.setId(ID_BOOLEAN_TYPE);
		identType.setId(ID_IDENT_TYPE);
		expType.setId(ID_EXP_TYPE);
		condType.setId(ID_CONDITION_TYPE);
	}

	/**
	 * Adds enum, table and sequence types in that order. HashMap.put replaces an earlier entry
	 * with the same id, so a sequence type whose id matches an enum type wins. prepare calls this
	 * after the built-ins, so a self-defined type that reuses a built-in id also replaces it.
	 */
	private void putSelfDefineTypes(Map<String, IType> typeMap) {
		if (enumTypeList != null) {
			for (EnumType et : enumTypeList) {
				typeMap.put(et.getId(), et);
			}
		}
		if (tableTypeList != null) {
			for (TableType tt : tableTypeList) {
				typeMap.put(tt.getId(), tt);
			}
		}
		if (sequenceTypeList != null) {
			for (SequenceType st : sequenceTypeList) {
				typeMap.put(st.getId(), st);
			}
		}
	}

	/**
	 * Returns a new single-element list holding the id, used as the name list of a function or
	 * method that has none.
	 */
	private List<String> getDefaultList(String ID) {
		ArrayList<String> nameWords = new ArrayList<String>();
		nameWords.add(ID);
		return nameWords;
	}

	/**
	 * Builds the Lexicon in one pass over the configured objects, and the steps depend on one
	 * another. All types must be in typeMap before any type id is resolved. A type id with no
	 * matching entry resolves to null, because HashMap.get finds nothing. Calling this fills in
	 * null names and sets resolved types on the configured functions, methods and enum items
	 * themselves.
	 */
	public Lexicon prepare() {
		Lexicon lexicon = new Lexicon();
		lexicon.setNumberType(numberType);
		lexicon.setStringType(stringType);
		lexicon.setDateType(dateType);
		lexicon.setBoolType(boolType);
		lexicon.setIdentType(identType);
		lexicon.setExpType(expType);
		lexicon.setConditionType(condType);
		Map<String, IType> typeMap = new HashMap<String, IType>();
		typeMap.put(ID_NUMBER_TYPE, numberType);
		typeMap.put(ID_STRING_TYPE, stringType);
		typeMap.put(ID_DATE_TYPE, dateType);
		typeMap.put(ID_BOOLEAN_TYPE, boolType);
		typeMap.put(ID_IDENT_TYPE, identType);
		typeMap.put(ID_EXP_TYPE, expType);
		typeMap.put(ID_CONDITION_TYPE, condType);
		this.putSelfDefineTypes(typeMap);
		// The type list follows HashMap iteration order, not the order in which types were
		// configured or added.
		List<IType> typeList = new ArrayList<IType>();
		Iterator<String> keys = typeMap.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			IType type = typeMap.get(key);
			typeList.add(type);
		}
		lexicon.setTypeList(typeList);
		if (enumTypeList != null) {
			for (EnumType et : enumTypeList) {
				String valueTypeID = et.getValueTypeID();
				// An enum type's value type, for example the built-in numeric type when
				// valueTypeID equals ID_NUMBER_TYPE, is looked up in the finished map.
				IType valueType = typeMap.get(valueTypeID);
				et.setValueType(valueType);
				List<EnumItem> eil = et.getItemList();
				if (eil != null) {
					for (EnumItem item : eil) {
						String nameWords = item.getConstWordName();
						// An item with no const word name is named by its id. createConstWordList
						// then has a name to split, so calling prepare before getWordList can add
						// const words.
						if (nameWords == null) {
							item.setConstWordName(item.getId());
						}
						// Gives each item a back-reference to the enum type that owns it.
						item.setEnumType(et);
					}
				}
			}
		}
		if (sequenceTypeList != null) {
			for (SequenceType st : sequenceTypeList) {
				String valueTypeID = st.getValueTypeID();
				IType valueType = typeMap.get(valueTypeID);
				st.setValueType(valueType);
			}
		}
		// The Lexicon receives this same list object, so the name and parameter-type changes made
		// below are visible through it.
		lexicon.setFunctionList(functionList);
		if (functionList != null) {
			for (Function func : functionList) {
				List<String> nameWords = func.getNameList();
				if (nameWords == null) {
					func.setNameList(this.getDefaultList(func.getId()));
				}
				List<Parameter> paramList = func.getParamList();
				if (paramList != null) {
					for (Parameter param : paramList) {
						String typeId = param.getTypeID();
						IType type = typeMap.get(typeId);
						param.setType(type);
					}
				}
			}
		}
		lexicon.setMethodList(methodList);
		if (methodList != null) {
			for (Method method : methodList) {
				List<String> nameWords = method.getNameList();
				if (nameWords == null) {
					method.setNameList(this.getDefaultList(method.getId()));
				}
				// The result type is resolved like parameter types. An unknown or null id leaves
				// the method with a null result type.
				String resultValueTypeID = method.getResultValueTypeID();
				IType resultValueType = typeMap.get(resultValueTypeID);
				method.setResultValueType(resultValueType);
				List<Parameter> paramList = method.getParamList();
				if (paramList != null) {
					for (Parameter param : paramList) {
						String valueTypeID = param.getTypeID();
						IType valueType = typeMap.get(valueTypeID);
						param.setType(valueType);
					}
				}
			}
		}		
		// Each word list is expanded so that every packed name becomes its own word. A null list
		// becomes an empty list, so the Lexicon never gets null here. The raw casts only bridge
		// the wildcard type that splitWordList returns.
		lexicon.setRelationWordList((List) splitWordList(relationWordList));
		lexicon.setConjWordList((List) splitWordList(conjWordList));
		lexicon.setDefaultValueList((List) splitWordList(defaultValueWordList));
		lexicon.setNotWordList((List) splitWordList(notWordList));
		lexicon.setOperatorWordList((List) splitWordList(operatorWordList));
		lexicon.setMacroWordList((List) splitWordList(macroWordList));
		// Called last, once every list and type has been set on the Lexicon.
		lexicon.prepare();
		return lexicon;
	}

	/**
	 * Collects const words, function and parameter words, method words, then the six expanded word
	 * lists, in that order. It builds new word objects on each call and does not change the
	 * configured lists, except that splitWordList may return original word instances.
	 */
	public List<Word> getWordList(boolean isNlrIde) {
		List<Word> wordList = new ArrayList<Word>();

		List<ConstWord> constWordList = createConstWordList();
		if (constWordList != null) {
			wordList.addAll(constWordList);
		}

		List<Word> funcParamWordList = createFuncWordList(functionList);
		if (funcParamWordList != null) {
			wordList.addAll(funcParamWordList);
		}
		
		List<MethodWord> methodWordList = createMethodWordList(methodList);
		if (methodWordList != null) {
			wordList.addAll(methodWordList);
		}
		
		if (relationWordList != null) {
			List<RelationWord> list = (List<RelationWord>) splitWordList(relationWordList);
			wordList.addAll(list);
		}
		if (conjWordList != null) {
			List<ConjWord> list = (List<ConjWord>) splitWordList(conjWordList);
			wordList.addAll(list);
		}
		if (defaultValueWordList != null) {
			List<DefaultValueWord> list = (List<DefaultValueWord>) splitWordList(defaultValueWordList);
			wordList.addAll(list);
		}
		if (notWordList != null) {
			List<NotWord> list = (List<NotWord>) splitWordList(notWordList);
			wordList.addAll(list);
		}
		if (operatorWordList != null) {
			List<OperatorWord> list = (List<OperatorWord>) splitWordList(operatorWordList);
			wordList.addAll(list);
		}
		if (macroWordList != null) {
			List<MacroWord> list = (List<MacroWord>) splitWordList(macroWordList);
			wordList.addAll(list);
		}
		return wordList;
	}

	/**
	 * Returns one name per word in getWordList order, so a name shared by two words appears twice.
	 */
	public ArrayList<String> getWordNames() {
		List<Word> wordList = getWordList(true);
		ArrayList<String> wordNames = new ArrayList<String>();
		for (Word word : wordList) {
			wordNames.add(word.getName());
		}
		return wordNames;
	}

	/**
	 * Walks each enum type's items and turns each packed const word name into const words. For
	 * example, the name "x,y" gives two ConstWords, "x" and "y", both carrying the same enum type
	 * id, item id and item. Unlike string2NameList, this does not turn full-width commas into
	 * separators.
	 */
	private List<ConstWord> createConstWordList() {
		List<ConstWord> wordList = new ArrayList<ConstWord>();
		if (enumTypeList != null) {
			for (EnumType et : this.enumTypeList) {
				String enumTypeID = et.getId();
				List<EnumItem> itemList = et.getItemList();
				if (itemList != null) {
					for (EnumItem item : itemList) {
						String enumItemID = item.getId();
						String wordName = item.getConstWordName();
						if (!StringUtils.isValidString(wordName)) {
							// items without a word name produce no const word
							continue;
						}
						String[] wordNames = wordName.split(WORD_SEP);
						for (String name : wordNames) {
							ConstWord cw = new ConstWord();
							cw.setName(name);
							cw.setEnumTypeID(enumTypeID);
							cw.setEnumItemID(enumItemID);
							cw.setEnumIte(item);
							wordList.add(cw);
						}
					}
				}
			}
		}
		return wordList;
	}

	/**
	 * One function word per name of each function, then one parameter word per name of each of
	 * its parameters. A function without names is called by its id, as prepare gives it.
	 */
	private List<Word> createFuncWordList(List<Function> functionList) {
		// Parameters add their own words straight into this list through toParamWord, so they sit
		// right after their function's words.
		List<Word> wordList = new ArrayList<Word>();
		if (functionList != null) {
			for (Function func : functionList) {
				List<String> nameList = func.getNameList();
				if (nameList == null) {
					nameList = getDefaultList(func.getId());
				}
				for (String name : nameList) {
					wordList.add(new FunctionWord(name, func));
				}
				List<Parameter> paramList = func.getParamList();
				if (paramList != null) {
					for (Parameter parameter : paramList) {
						parameter.toParamWord(wordList);
					}
				}
			}
		}
		return wordList;
	}

	/**
	 * One method word per name of each method; a method without names is called by its id.
	 */
	private List<MethodWord> createMethodWordList(List<Method> methodList) {
		// Unlike prepare, this does not store the default name list on the method, so the method
		// keeps a null name list.
		List<MethodWord> list = new ArrayList<MethodWord>();
		if (methodList != null) {
			for (Method method : methodList) {
				List<String> nameList = method.getNameList();
				if (nameList == null) {
					nameList = getDefaultList(method.getId());
				}
				for (String name : nameList) {
					list.add(new MethodWord(name, method));
				}
			}
		}
		return list;
	}
	
	/**
	 * Words with a null name are dropped. A name with one part keeps the original instance. A name
	 * with several parts gives a deep clone per part, so the clones do not share state with the
	 * configured word. For example, "a,b" gives two clones named "a" and "b". String.split drops
	 * trailing empty parts, so "a," has one part and the word is kept unchanged with the name
	 * "a,".
	 */
	public static List<? extends Word> splitWordList(List<? extends Word> wordList) {
		List<Word> splitWordList = new ArrayList<Word>();
		if (wordList == null) {
			return splitWordList;
		}
		for (Word word : wordList) {
			String name = word.getName();
			if (name != null) {
				String[] names = name.split(WORD_SEP);
				if (names.length > 1) {
					for (String subName : names) {
						Word subWord = (Word)word.deepClone();
						subWord.setName(subName);
						splitWordList.add(subWord);
					}
				} else {
					splitWordList.add(word);
				}
			}
		}
		return splitWordList;
	}

	public List<EnumType> getEnumTypeList() {
		return enumTypeList;
	}

	public void setEnumTypeList(List<EnumType> enumTypeList) {
		this.enumTypeList = enumTypeList;
	}

	public List<Function> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(List<Function> functionList) {
		this.functionList = functionList;
	}

	public List<Method> getMethodList() {
		return methodList;
	}

	public void setMethodList(List<Method> methodList) {
		this.methodList = methodList;
	}

	public List<ConjWord> getConjWordList() {
		return conjWordList;
	}

	public void setConjWordList(List<ConjWord> conjWordList) {
		this.conjWordList = conjWordList;
	}

	public List<RelationWord> getRelationWordList() {
		return relationWordList;
	}

	public void setRelationWordList(List<RelationWord> relationWordList) {
		this.relationWordList = relationWordList;
	}

	public List<MacroWord> getMacroWordList() {
		return macroWordList;
	}

	public void setMacroWordList(List<MacroWord> macroWordList) {
		this.macroWordList = macroWordList;
	}

	public List<DefaultValueWord> getDefaultValueWordList() {
		return defaultValueWordList;
	}

	public void setDefaultValueWordList(List<DefaultValueWord> defaultValueWordList) {
		this.defaultValueWordList = defaultValueWordList;
	}

	public List<NotWord> getNotWordList() {
		return notWordList;
	}

	public void setNotWordList(List<NotWord> notWordList) {
		this.notWordList = notWordList;
	}

	public List<OperatorWord> getOperatorWordList() {
		return operatorWordList;
	}

	public void setOperatorWordList(List<OperatorWord> operatorWordList) {
		this.operatorWordList = operatorWordList;
	}	
	
	public List<TableType> getTableTypeList() {
		return tableTypeList;
	}

	public void setTableTypeList(List<TableType> tableTypeList) {
		this.tableTypeList = tableTypeList;
	}

	
	public List<SequenceType> getSequenceTypeList() {
		return sequenceTypeList;
	}

	public void setSequenceTypeList(List<SequenceType> sequenceTypeList) {
		this.sequenceTypeList = sequenceTypeList;
	}

	/**
	 * An empty or unusable string leaves only the built-in types. Text that JSONObject rejects is
	 * printed and also leaves every list null. Each section is read in its own try block. A
	 * missing key makes getJSONArray throw, the empty catch swallows it and that list stays null,
	 * so one bad section does not stop the others. The list is assigned before its loop, so an
	 * element that fails partway leaves the list holding the elements read before it.
	 */
	public LexiconConfig(String json) {
		init();
		if (!StringUtils.isValidString(json)) {
			return;
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		try {
			JSONArray ja = jo.getJSONArray(KEY_TABLE_TYPE_LIST);
			if (ja != null) {
				tableTypeList = new ArrayList<TableType>();
				for (int i = 0; i < ja.length(); i++) {
					tableTypeList.add(new TableType(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}		

		try {
			JSONArray ja = jo.getJSONArray(KEY_SEQUENCE_TYPE_LIST);
			if (ja != null) {
				sequenceTypeList = new ArrayList<SequenceType>();
				for (int i = 0; i < ja.length(); i++) {
					sequenceTypeList.add(new SequenceType(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}		

		try {
			JSONArray ja = jo.getJSONArray(KEY_ENUM_TYPE_LIST);
			if (ja != null) {
				enumTypeList = new ArrayList<EnumType>();
				for (int i = 0; i < ja.length(); i++) {
					enumTypeList.add(new EnumType(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		
		try {
			JSONArray ja = jo.getJSONArray(KEY_FUNCTION_LIST);
			if (ja != null) {
				functionList = new ArrayList<Function>();
				for (int i = 0; i < ja.length(); i++) {
					functionList.add(new Function(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		
		try {
			JSONArray ja = jo.getJSONArray(KEY_METHOD_LIST);
			if (ja != null) {
				methodList = new ArrayList<Method>();
				for (int i = 0; i < ja.length(); i++) {
					methodList.add(new Method(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}		
		try {
			JSONArray ja = jo.getJSONArray(KEY_CONJ_WORD_LIST);
			if (ja != null) {
				conjWordList = new ArrayList<ConjWord>();
				for (int i = 0; i < ja.length(); i++) {
					conjWordList.add(new ConjWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}		
		try {
			JSONArray ja = jo.getJSONArray(KEY_RELATION_WORD_LIST);
			if (ja != null) {
				relationWordList = new ArrayList<RelationWord>();
				for (int i = 0; i < ja.length(); i++) {
					relationWordList.add(new RelationWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}		
		try {
			JSONArray ja = jo.getJSONArray(KEY_DEFAULT_VALUE_WORD_LIST);
			if (ja != null) {
				defaultValueWordList = new ArrayList<DefaultValueWord>();
				for (int i = 0; i < ja.length(); i++) {
					defaultValueWordList.add(new DefaultValueWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		try {
			JSONArray ja = jo.getJSONArray(KEY_NOT_WORD_LIST);
			if (ja != null) {
				notWordList = new ArrayList<NotWord>();
				for (int i = 0; i < ja.length(); i++) {
					notWordList.add(new NotWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		try {
			JSONArray ja = jo.getJSONArray(KEY_OPERATOR_WORD_LIST);
			if (ja != null) {
				operatorWordList = new ArrayList<OperatorWord>();
				for (int i = 0; i < ja.length(); i++) {
					operatorWordList.add(new OperatorWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
		try {
			JSONArray ja = jo.getJSONArray(KEY_MACRO_WORD_LIST);
			if (ja != null) {
				macroWordList = new ArrayList<MacroWord>();
				for (int i = 0; i < ja.length(); i++) {
					macroWordList.add(new MacroWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each non-null list is rebuilt with deep clones of its elements, and null lists stay null in
	 * the copy. The built-in types are not copied; the clone's constructor creates its own with
	 * the same ids.
	 */
	public Object deepClone() {
		LexiconConfig lc = new LexiconConfig();
		if (tableTypeList != null) {
			List<TableType> cloneList = new ArrayList<TableType>();
			for (TableType tt : tableTypeList) {
				cloneList.add((TableType)tt.deepClone());
			}
			lc.setTableTypeList(cloneList);
		}		
		if (sequenceTypeList != null) {
			List<SequenceType> cloneList = new ArrayList<SequenceType>();
			for (SequenceType st : sequenceTypeList) {
				cloneList.add((SequenceType)st.deepClone());
			}
			lc.setSequenceTypeList(cloneList);
		}		
		if (enumTypeList != null) {
			List<EnumType> cloneList = new ArrayList<EnumType>();
			for (EnumType et : enumTypeList) {
				cloneList.add((EnumType)et.deepClone());
			}
			lc.setEnumTypeList(cloneList);
		}		
		if (functionList != null) {
			List<Function> cloneList = new ArrayList<Function>();
			for (Function func : functionList) {
				cloneList.add((Function)func.deepClone());
			}
			lc.setFunctionList(cloneList);
		}
		if (methodList != null) {
			List<Method> cloneList = new ArrayList<Method>();
			for (Method method : methodList) {
				cloneList.add((Method)method.deepClone());
			}
			lc.setMethodList(cloneList);
		}
		if (conjWordList != null) {
			List<ConjWord> cloneList = new ArrayList<ConjWord>();
			for (ConjWord word : conjWordList) {
				cloneList.add((ConjWord)word.deepClone());
			}
			lc.setConjWordList(cloneList);
		}
		if (relationWordList != null) {
			List<RelationWord> cloneList = new ArrayList<RelationWord>();
			for (RelationWord word : relationWordList) {
				cloneList.add((RelationWord)word.deepClone());
			}
			lc.setRelationWordList(cloneList);
		}
		if (defaultValueWordList != null) {
			List<DefaultValueWord> cloneList = new ArrayList<DefaultValueWord>();
			for (DefaultValueWord word : defaultValueWordList) {
				cloneList.add((DefaultValueWord)word.deepClone());
			}
			lc.setDefaultValueWordList(cloneList);
		}
		if (notWordList != null) {
			List<NotWord> cloneList = new ArrayList<NotWord>();
			for (NotWord word : notWordList) {
				cloneList.add((NotWord)word.deepClone());
			}
			lc.setNotWordList(cloneList);
		}
		if (operatorWordList != null) {
			List<OperatorWord> cloneList = new ArrayList<OperatorWord>();
			for (OperatorWord word : operatorWordList) {
				cloneList.add((OperatorWord)word.deepClone());
			}
			lc.setOperatorWordList(cloneList);
		}
		if (macroWordList != null) {
			List<MacroWord> cloneList = new ArrayList<MacroWord>();
			for (MacroWord word : macroWordList) {
				cloneList.add((MacroWord)word.deepClone());
			}
			lc.setMacroWordList(cloneList);
		}
		return lc;
	}

	/**
	 * Only the eleven configured lists are written, pretty-printed with an indent of four. The
	 * built-in types are omitted because init recreates them.
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, KEY_TABLE_TYPE_LIST, tableTypeList);
		setList(jo, KEY_SEQUENCE_TYPE_LIST, sequenceTypeList);
		setList(jo, KEY_ENUM_TYPE_LIST, enumTypeList);
		setList(jo, KEY_FUNCTION_LIST, functionList);
		setList(jo, KEY_METHOD_LIST, methodList);
		setList(jo, KEY_CONJ_WORD_LIST, conjWordList);
		setList(jo, KEY_RELATION_WORD_LIST, relationWordList);
		setList(jo, KEY_DEFAULT_VALUE_WORD_LIST, defaultValueWordList);
		setList(jo, KEY_NOT_WORD_LIST, notWordList);
		setList(jo, KEY_OPERATOR_WORD_LIST, operatorWordList);
		setList(jo, KEY_MACRO_WORD_LIST, macroWordList);
		return jo.toString(4);
	}
	
	/* static method */
	public static String nameList2String(List<String> nameList) {
		if (nameList == null || nameList.isEmpty()) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (String name : nameList) {
			if (buf.length() > 0) {
				buf.append(WORD_SEP);
			}
			buf.append(name);
		}
		return buf.toString();
	}
	
	/**
	 * A null input gives null, while any other input gives a list that may be empty. Full-width
	 * commas are first turned into WORD_SEP, so "a，b,c" splits into "a", "b", "c". Only pieces
	 * accepted by StringUtils.isValidString are kept. replaceAll takes a regex, and the full-width
	 * comma has no special meaning in one.
	 */
	public static List<String> string2NameList(String wordName) {
		if (wordName == null) {
			return null;
		}
		List<String> nameList = new ArrayList<String>();
		wordName = wordName.replaceAll("，", WORD_SEP);
		String[] wordNames = wordName.split(WORD_SEP);
		for (String name : wordNames) {
			if (StringUtils.isValidString(name)) {
				nameList.add(name);
			}
		}
		return nameList;
	}

	/**
	 * Array form of string2NameList, returning null only when wordName is null.
	 */
	public static String[] splitWordNames(String wordName) {
		List<String> nameList = string2NameList(wordName);
		if (nameList == null) {
			return null;
		}
		return nameList.toArray(new String[nameList.size()]);
	}
}
