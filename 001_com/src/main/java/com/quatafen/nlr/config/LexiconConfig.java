/*
 * Holds a vocabulary configuration (type definitions, functions, methods and several word lists),
 * reads it from JSON, writes it back, and turns it into a Lexicon through prepare(). prepare
 * resolves type IDs into type objects through a map filled in a fixed order, gathers every word
 * while splitting comma-joined names into separate words, groups words of the same name and
 * indexes the groups by name length. getWordList serves both prepare and getWordNames; only the
 * IDE variant adds data-set words, and it keeps their names unsplit. Both constructors create the
 * six base type objects with their IDs, which prepare and the find helpers depend on. Static
 * helpers convert between comma-joined strings and name lists.
 */
package com.quatafen.nlr.config;

import com.quatafen.common.ICloneable;
import com.quatafen.common.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 词汇表
 *
 */
public class LexiconConfig extends IJSONObject implements ICloneable {

	/**
	 * These IDs are set on the six base type objects, used as their keys in prepare's type map,
	 * and compared against in findTargetType and findComponentType, so changing one value changes
	 * all three lookups at once.
	 */
	public static final String ID_NUMBER_TYPE = "数值";
	public static final String ID_STRING_TYPE = "字符串";
	public static final String ID_DATE_TYPE = "日期";
	public static final String ID_BOOLEAN_TYPE = "布尔值";
	public static final String ID_FIELD_TYPE = "字段";
	public static final String ID_CELL_TYPE = "单元格";

	// 表类型列表
	private List<TableType> tableTypes;

	// 序列类型列表
	private List<SequenceType> sequenceTypes;

	// 枚举类型列表
	private List<EnumType> enumTypes;

	// 函数列表
	private List<Function> functions;

	// 方法列表
	private List<Method> methods;

	// 连接词列表
	private List<ConjWord> conjWords;

	// 关系词列表
	private List<RelationWord> relationWords;

	// 无用词列表
	private List<UselessWord> uselessWords;

	// 数据集词列表
	private List<DataSetWord> dataSetWords;

	// 数值类型
	private NumberType numberType = new NumberType();

	// 字符串类型
	private StringType stringType = new StringType();

	// 日期类型
	private DateType dateType = new DateType();

	// 布尔类型
	private BoolType boolType = new BoolType();

	// 字段类型
	private FieldType fieldType = new FieldType();
	
	// 单元格类型
	private CellType cellType = new CellType();

	/**
	 * The same eight keys are read by the JSON constructor and written by toJSONString; data-set
	 * words have no key here and are set only through setDataSetWordList.
	 */
	private static final String TABLE_TYPE_LIST_KEY = "tableTypeList";
	private static final String SEQUENCE_TYPE_LIST_KEY = "sequenceTypeList";
	private static final String ENUM_TYPE_LIST_KEY = "enumTypeList";
	private static final String FUNCTION_LIST_KEY = "functionList";
	private static final String METHOD_LIST_KEY = "methodList";
	private static final String CONJ_WORD_LIST_KEY = "conjWordList";
	private static final String RELATION_WORD_LIST_KEY = "relationWordList";
	private static final String USELESS_WORD_LIST_KEY = "uselessWordList";

	/**
	 * Passed to String.split, which treats it as a regex; a comma has no special meaning there, so
	 * it splits on the literal comma. Full-width commas are turned into this separator only in
	 * string2NameList.
	 */
	public static final String WORD_SEP = ","; // 词分隔符

	/**
	 * Only the base type IDs are set; every list field stays null until a setter is called.
	 */
	public LexiconConfig() {
		initTypeIds();
	}

	/**
	 * 初始化类型ID
	 */
	private void initTypeIds() {
		// These IDs must match the typeMap keys and the find helpers' comparisons, or referenced
		// base types resolve to null.
		numberType.setId(ID_NUMBER_TYPE);
		stringType.setId(ID_STRING_TYPE);
		dateType.setId(ID_DATE_TYPE);
		boolType.setId(ID_BOOLEAN_TYPE);
		fieldType.setId(ID_FIELD_TYPE);
		cellType.setId(ID_CELL_TYPE);
	}

	/**
	 * 基本类型、枚举类型、表类型，序列类型，建立关联关系
	 */
	public Lexicon prepare() {
		// The base type objects are handed over by reference, so the Lexicon and this config share
		// them.
		Lexicon lexicon = new Lexicon();
		lexicon.setBoolType(boolType);
		lexicon.setCellType(cellType);
		lexicon.setDateType(dateType);
		lexicon.setFieldType(fieldType);
		lexicon.setNumberType(numberType);
		lexicon.setStringType(stringType);

		// 建立类型映射
		Map<String, IType> typeMap = new HashMap<String, IType>();
		// The map starts with the six base types; enums, then table types, then sequence types are
		// added in that order, and each lookup sees only entries put before it, so the order of
		// the sections below is load-bearing.
		typeMap.put(ID_BOOLEAN_TYPE, boolType); // 布尔值
		typeMap.put(ID_NUMBER_TYPE, numberType); // 数值
		typeMap.put(ID_STRING_TYPE, stringType); // 字符串
		typeMap.put(ID_DATE_TYPE, dateType); // 日期
		typeMap.put(ID_FIELD_TYPE, fieldType); // 字段
		typeMap.put(ID_CELL_TYPE, cellType); // 单元格

		// -----枚举类型--begin----
		lexicon.setEnumTypeList(enumTypes);
		// Each enum is registered before its value type is looked up, so its value type can be a
		// base type, an earlier enum or itself; a table or sequence type ID resolves to null
		// because those are not in the map yet.
		if (enumTypes != null) {
			for (EnumType et : enumTypes) {
				// 先枚举类型放入类型映射，因为让基于该枚举的表类型可以引用它
				typeMap.put(et.getId(), et);

				// 枚举值类型
				String valueTypeID = et.getValueTypeID();
				IType valueType = typeMap.get(valueTypeID);
				et.setValueType(valueType);

				// 枚举项
				List<EnumItem> eil = et.getItemList();
				if (eil != null) {
					for (EnumItem item : eil) {
						// 建立枚举项到枚举类型的关联
						item.setEnumType(et);
					}
				}
			}
		}
		// -----枚举类型--end----

		// -----表类型--begin----
		if (tableTypes != null) {
			// Value-type IDs resolve against base types, all enums and table types earlier in this
			// list; a later table type or any sequence type gives null, and the table is
			// registered only after its own list is built.
			for (TableType tt : tableTypes) {
				List<IType> valueTypeList = new ArrayList<IType>();

				// The ID list is iterated with no null check, so a table type with a null list
				// throws NullPointerException here.
				List<String> valueTypeIDList = tt.getValueTypeIDList();
				for (String valueTypeID : valueTypeIDList) {
					IType valueType = typeMap.get(valueTypeID); // 字段值类型可能是基本类型，也可以是表类型，也可以是枚举类型，都在类型映射
					valueTypeList.add(valueType);
				}
				tt.setValueTypeList(valueTypeList);
				typeMap.put(tt.getId(), tt);
			}
		}
		// -----表类型--end----

		// -----序列类型--begin----
		if (sequenceTypes != null) {
			// Sequence types run last, so their value type may be any base, enum or table type, or
			// an earlier sequence type.
			for (SequenceType st : sequenceTypes) {
				String valueTypeID = st.getValueTypeID();
				IType valueType = typeMap.get(valueTypeID);
				st.setValueType(valueType);

				typeMap.put(st.getId(), st);
			}
		}
		// -----序列类型--end----

		// -----函数--begin----
		lexicon.setFunctionList(functions);
		if (functions != null) {
			// A function's target type can only be the field or cell type (anything else gives
			// null), while parameter value types use the full type map and component types only
			// the six base types.
			for (Function func : functions) {
				// 设置目标类型
				String targetTypeId = func.getTargetTypeID();
				IType targetType = findTargetType(targetTypeId);
				func.setTargetType(targetType);

				List<Parameter> paramList = func.getParamList();
				if (paramList != null) {
					for (Parameter param : paramList) {
						// Gives each parameter a back-reference to its function before its types
						// are resolved.
						param.setFunction(func); // 设置函数引用入参

						// 设置值类型
						String valueTypeId = param.getValueTypeID();
						IType valueType = typeMap.get(valueTypeId);
						param.setValueType(valueType);

						// 设置组件类型
						List<String> componentIds = param.getComponentIDList();
						// The component list is always non-null; it is empty when the parameter
						// has no component IDs.
						List<IType> componentList = new ArrayList<IType>();
						if (componentIds != null) {
							for (String id : componentIds) {
								IType componentType = findComponentType(id);
								componentList.add(componentType);
							}
						}
						param.setComponentList(componentList);
					}
				}
			}
		}
		// -----函数--end----

		// -----方法--begin----
		if (methods != null) {
			// Methods follow the function pattern, plus a result value type taken from the full
			// type map.
			for (Method method : methods) {
				// 设置结果值类型
				String resultValueTypeID = method.getResultValueTypeID();
				IType resultValueType = typeMap.get(resultValueTypeID);
				method.setResultValueType(resultValueType);

				// 设置目标类型
				String targetTypeID = method.getTargetTypeID();
				IType targetType = findTargetType(targetTypeID);
				method.setTargetType(targetType);

				// 设置参数
				List<MethodParam> methodParamList = method.getParamList();
				if (methodParamList != null) {
					for (MethodParam param : methodParamList) {
						param.setMethod(method); // 设置方法引用入参

						// 设置值类型
						String valueTypeID = param.getValueTypeID();
						IType valueType = typeMap.get(valueTypeID);
						param.setValueType(valueType);

						// 设置组件类型
						List<String> componentIds = param.getComponentIDList();
						List<IType> componentList = new ArrayList<IType>();
						if (componentIds != null) {
							for (String id : componentIds) {
								IType componentType = findComponentType(id);
								componentList.add(componentType);
							}
						}
						param.setComponentList(componentList);
					}
				}
			}
		}
		// -----方法--end----

		// 放入词
		// -----词--begin----
		List<Word> wordList = getWordList(false); // 先取得其他类别的词
		// -----数据集词-begin--
		if (dataSetWords != null) {
			// 按,拆分的数据集词列表
			List<DataSetWord> dswl = (List<DataSetWord>) splitWordList(dataSetWords);

			// getWordList(false) leaves out data-set words, so they are added here in split form,
			// each followed by its own field words split the same way.
			for (DataSetWord dsw : dswl) {
				wordList.add(dsw); // 数据集词

				// 字段词
				if (dsw.getFieldWordList() != null) {
					List<FieldWord> list = (List<FieldWord>) splitWordList(dsw.getFieldWordList());
					wordList.addAll(list);
				}
			}
		}
		// -----数据集词-end--

		// -----关键字-begin--
		String[] keys = KeyWord.KEYS;
		// One new KeyWord per entry of KeyWord.KEYS, appended after the data-set and field words.
		if (keys != null) {
			for (String key : keys) {
				KeyWord keyWord = new KeyWord();
				keyWord.setName(key);
				wordList.add(keyWord);
			}
		}
		// -----关键字-end--

		// -----默认值词-begin--
		// 布尔默认值
		keys = new String[] { "不要", "非", "取消", "不" };
		// These four words become boolean default-value words whose value is the text "false".
		if (keys != null) {
			for (String key : keys) {
				DefaultValueWord dvw = new DefaultValueWord();
				dvw.setName(key);
				dvw.setBoolType(true);
				dvw.setValue("false"); // 默认值
				wordList.add(dvw);
			}
		}

		// 普通默认值
		keys = new String[] { "缺省", "默认" };
		// These two words become non-boolean default-value words whose value is the text "null", a
		// string rather than a Java null.
		if (keys != null) {
			for (String key : keys) {
				DefaultValueWord dvw = new DefaultValueWord();
				dvw.setName(key);
				dvw.setBoolType(false);
				dvw.setValue("null"); // 默认值
				wordList.add(dvw);
			}
		}
		// -----默认值词-end--

		// -----组合词--begin----
		Map<String, List<Word>> wordNameMap = new HashMap<String, List<Word>>();
		// Words from every category that share a name land in one list in wordList order; for
		// example, a const word and a relation word both named X give one list of two.
		for (Word word : wordList) {
			String wordName = word.getName();
			List<Word> sameNameWords = wordNameMap.get(wordName);
			if (sameNameWords != null) {
				sameNameWords.add(word); // 相同词名，放入组合列表
			} else { // 词名第一次出现，放入
				sameNameWords = new ArrayList<Word>();
				sameNameWords.add(word);
				wordNameMap.put(wordName, sameNameWords);
			}
		}

		// -----相同长度词列表-begin--
		Map<Integer, List<WordGroup>> wordGroupMap = new HashMap<Integer, List<WordGroup>>(); // 相同长度词组列表

		// HashMap key order is arbitrary; the order inside each length bucket is fixed only by the
		// sort below.
		Iterator<String> it = wordNameMap.keySet().iterator();
		int maxLen = 0;
		while (it.hasNext()) {
			String wordName = it.next();
			List<Word> sameNameWords = wordNameMap.get(wordName);
			if (sameNameWords == null) {
				continue;
			}

			WordGroup wg = new WordGroup(sameNameWords.toArray(new Word[sameNameWords.size()]));

			wordName = wg.getWordName(); // 相同词名的词，词名只取一个即可
			// Length is counted in Java chars, so a two-character name lands in bucket 2.
			int len = wordName.length();
			maxLen = Math.max(len, maxLen);

			// 放入相同长度的词组列表
			List<WordGroup> wordGroupList = wordGroupMap.get(len);
			if (wordGroupList != null) {
				wordGroupList.add(wg);
			} else { // 第一次出现，放入
				wordGroupList = new ArrayList<WordGroup>();
				wordGroupList.add(wg);
				wordGroupMap.put(len, wordGroupList);
			}
		}

		// 按词长度放入词组数组
		WordGroup[][] wordArrays = new WordGroup[maxLen + 1][]; // 0位置不用
		for (int i = 1; i <= maxLen; i++) {
			List<WordGroup> wordGroupList = wordGroupMap.get(i);
			if (wordGroupList != null) {
				// Uses WordGroup's own compareTo to order the groups within one length.
				Collections.sort(wordGroupList); // 排序
				wordArrays[i] = wordGroupList.toArray(new WordGroup[wordGroupList.size()]);
			}
		}
		// -----相同长度词列表-end--

		lexicon.setWordArrays(wordArrays);
		// -----组合词--end----

		// -----词--end----
		return lexicon;
	}

	/**
	 * 词列表
	 * 
	 * @param isNlrIde，是否云枢提供给ide的，不要按,分割字符
	 * @return
	 */
	public List<Word> getWordList(boolean isNlrIde) {
		// Order: const words, function parameter and function words, method words, relation words,
		// conjunction words, useless words, then IDE-only data-set words; a fresh list is built on
		// each call, but the word objects in it may be the stored ones.
		List<Word> wordList = new ArrayList<Word>();

		// 枚举类型里面的常数
		// -----常数词-begin--
		List<ConstWord> constWordList = getConstWords();
		if (constWordList != null) {
			wordList.addAll(constWordList);
		}
		// -----常数词--end--

		// 函数入参里面的词
		// ----函数入参词--begin--
		List<Word> funcParamWordList = getFuncParamWords(functions);
		if (funcParamWordList != null) {
			wordList.addAll(funcParamWordList);
		}
		// ----函数入参词--end--

		// ----方法读词--begin--
		List<MethodWord> methodWordList = getMethodWords(methods);
		if (methodWordList != null) {
			wordList.addAll(methodWordList);
		}
		// ----方法读词--end--

		// -----关系词--begin--
		if (relationWords != null) {
			// 按,分割
			List<RelationWord> list = (List<RelationWord>) splitWordList(relationWords);
			wordList.addAll(list);
		}
		// -----关系词--end--

		// -----连接词-begin--
		if (conjWords != null) {
			// 按,分割
			List<ConjWord> list = (List<ConjWord>) splitWordList(conjWords);
			wordList.addAll(list);
		}
		// -----连接词--end--

		// -----无用词--begin--
		if (uselessWords != null) {
			// Useless words are added as configured; unlike relation and conjunction words,
			// comma-joined names are not split.
			wordList.addAll(uselessWords);
		}
		// -----无用词--end--

		// -----协助ide的词--begin--
		// 云枢不能按,分割
		if (isNlrIde) {
			// -----数据集词列表-begin--
			if (dataSetWords != null) {
				// The IDE variant adds data-set and field words exactly as stored, so a
				// comma-joined name stays a single word.
				for (DataSetWord dsw : dataSetWords) {
					wordList.add(dsw);
					if (dsw.getFieldWordList() != null) {
						wordList.addAll(dsw.getFieldWordList()); // 字段词
					}
				}
			}
			// -----数据集词列表-end--
		}
		// -----协助ide的词--end--
		return wordList;
	}

	/**
	 * 词名列表
	 * 
	 * @return
	 */
	public ArrayList<String> getWordNames() {
		// Uses the IDE variant, so names come in getWordList order with duplicates kept and
		// data-set and field names unsplit.
		List<Word> wordList = getWordList(true);
		ArrayList<String> wordNames = new ArrayList<String>();

		for (Word word : wordList) {
			wordNames.add(word.getName());
		}
		return wordNames;
	}

	/**
	 * 找到目标类型，目标类型是字段还是单独的单元格
	 * 
	 * @param targetTypeId
	 * @return
	 */
	private IType findTargetType(String targetTypeId) {
		// Only the field and cell IDs map to a type; every other ID, including enum and table IDs,
		// returns null.
		if (targetTypeId == null) {
			return null;
		}

		if (targetTypeId.equals(ID_FIELD_TYPE)) {
			return fieldType;
		} else if (targetTypeId.equals(ID_CELL_TYPE)) {
			return cellType;
		} else {
			return null;
		}
	}

	/**
	 * 找到组件类型。 组件类型可能是基本类型，也可以是集合类型。 集合类型如果是列表，是串起来的基本类型
	 * 
	 * @param componentId
	 * @return
	 */
	private IType findComponentType(String componentId) {
		// Checks only the six base type IDs in turn; enum, table and sequence IDs return null,
		// unlike the type-map lookups in prepare.
		if (componentId == null) {
			return null;
		}

		if (componentId.equals(ID_NUMBER_TYPE)) { // 数值
			return numberType;
		} else if (componentId.equals(ID_STRING_TYPE)) { // 字符串
			return stringType;
		} else if (componentId.equals(ID_DATE_TYPE)) { // 日期
			return dateType;
		} else if (componentId.equals(ID_BOOLEAN_TYPE)) { // 布尔
			return boolType;
		} else if (componentId.equals(ID_FIELD_TYPE)) { // 字段
			return fieldType;
		} else if (componentId.equals(ID_CELL_TYPE)) { // 单元格
			return cellType;
		} else {
			return null;
		}
	}

	/**
	 * 枚举类型里面的（常数）词
	 * 
	 * @return
	 */
	private List<ConstWord> getConstWords() {
		// Each enum item's const-word name may list several names; each becomes its own ConstWord
		// pointing at the item and carrying both the enum type ID and item ID.
		List<ConstWord> wordList = new ArrayList<ConstWord>();

		if (enumTypes != null) {
			for (EnumType et : enumTypes) {
				String enumTypeID = et.getId();

				List<EnumItem> itemList = et.getItemList();
				if (itemList != null) {
					for (EnumItem item : itemList) {
						String enumItemID = item.getId();

						String wordName = item.getConstWordName();
						if (!StringUtils.isValidString(wordName)) {
							continue;
						}

						// For example, "a,b" gives two ConstWords named "a" and "b"; split drops
						// trailing empty pieces but keeps inner ones, so "a,,b" gives "a", "" and
						// "b".
						String[] wordNames = wordName.split(WORD_SEP); // 按分割符分隔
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
	 * 函数入参里面的词
	 * 
	 * @return
	 */
	private List<Word> getFuncParamWords(List<Function> functionList) {
		// For each function, its parameter words are split and stamped with the function and
		// parameter IDs, then its function words are split and each gets the list of that
		// function's parameter words; parameter words enter the result before function words.
		List<Word> wordList = new ArrayList<Word>();

		if (functionList != null) {
			for (Function func : functionList) {
				String functionID = func.getId();

				List<Parameter> paramList = func.getParamList();
				List<ParamWord> funcParamWordList = new ArrayList<ParamWord>(); // 函数里面的参数列表

				if (paramList != null) {
					for (Parameter param : paramList) {
						String paramID = param.getId();

						List<ParamWord> paramWordList = param.getParamWordList();
						// splitWordList returns an empty list for null, so a parameter without
						// words is skipped safely.
						paramWordList = (List<ParamWord>) splitWordList(paramWordList); // 按,分割
						for (ParamWord paramWord : paramWordList) {
							// 设置入参ID
							paramWord.setFunctionID(functionID);
							paramWord.setParamID(paramID);

							// 函数入参词
							paramWord.setParameter(param);
							funcParamWordList.add(paramWord);

							wordList.add(paramWord);
						}
					}
				}

				List<FunctionWord> funcWordList = func.getFunctionWordList();
				if (funcWordList != null) {
					List<FunctionWord> list = (List<FunctionWord>) splitWordList(funcWordList);
					for (FunctionWord funcWord : list) {
						funcWord.setFunction(func);
						// All function words of one function share this same list instance.
						funcWord.setParamWordList(funcParamWordList);
						wordList.add(funcWord);
					}
				}
			}
		}
		return wordList;
	}

	/**
	 * 方法里面的词
	 * 
	 * @param methodList
	 * @return
	 */
	private List<MethodWord> getMethodWords(List<Method> methodList) {
		// Methods with no valid method-word name are skipped; otherwise each comma-separated name
		// gives a MethodWord linked to the method and its ID.
		List<MethodWord> list = new ArrayList<MethodWord>();

		if (methodList != null) {
			for (Method method : methodList) {
				String wordName = method.getMethodWordName();
				if (!StringUtils.isValidString(wordName)) {
					continue;
				}

				String[] wordNames = wordName.split(WORD_SEP); // 按分割符分隔
				for (String name : wordNames) {
					MethodWord word = new MethodWord();
					word.setName(name);
					word.setMethod(method);
					word.setMethodID(method.getId());

					list.add(word);
				}
			}
		}
		return list;
	}

	/**
	 * 按照,号将每个词拆分为多个词
	 * 
	 * @param wordList
	 * @return
	 */
	public static List<? extends Word> splitWordList(List<? extends Word> wordList) {
		// Words with a null name are dropped; the result is a new list, but single-name words in
		// it are the original objects.
		List<Word> splitWordList = new ArrayList<Word>();
		if (wordList == null) {
			return splitWordList;
		}

		for (Word word : wordList) {
			String name = word.getName();
			if (name != null) {
				String[] names = name.split(WORD_SEP); // 词可能是以,分隔的多个词
				// "a,b" gives two words; "a," splits to just "a", so length is 1 and the original
				// word is kept with its name "a," unchanged.
				if (names.length > 1) { // 词名包含,号，拆分为多个词
					for (String subName : names) {
						// Each piece is a deep clone renamed to its part, so pieces do not share
						// state with each other or with the source word.
						Word subWord = (Word) word.deepClone();
						subWord.setName(subName);
						splitWordList.add(subWord);
					}
				} else { // 不包含,
					splitWordList.add(word);
				}
			}
		}
		return splitWordList;
	}

	/**
	 * Getters return the stored list itself and setters store the caller's list, so outside
	 * changes show up in the next prepare or getWordList call.
	 */
	public List<EnumType> getEnumTypeList() {
		return enumTypes;
	}

	public void setEnumTypeList(List<EnumType> enumTypeList) {
		this.enumTypes = enumTypeList;
	}

	public List<Function> getFunctionList() {
		return functions;
	}

	public void setFunctionList(List<Function> functionList) {
		this.functions = functionList;
	}

	public List<Method> getMethodList() {
		return methods;
	}

	public void setMethodList(List<Method> methodList) {
		this.methods = methodList;
	}

	public List<ConjWord> getConjWordList() {
		return conjWords;
	}

	public void setConjWordList(List<ConjWord> conjWordList) {
		this.conjWords = conjWordList;
	}

	public List<DataSetWord> getDataSetWordList() {
		return dataSetWords;
	}

	public void setDataSetWordList(List<DataSetWord> dataSetWordList) {
		this.dataSetWords = dataSetWordList;
	}

	public List<RelationWord> getRelationWordList() {
		return relationWords;
	}

	public void setRelationWordList(List<RelationWord> relationWordList) {
		this.relationWords = relationWordList;
	}

	public List<UselessWord> getUselessWordList() {
		return uselessWords;
	}

	public void setUselessWordList(List<UselessWord> uselessWordList) {
		this.uselessWords = uselessWordList;
	}

	public List<TableType> getTableTypeList() {
		return tableTypes;
	}

	public void setTableTypeList(List<TableType> tableTypeList) {
		this.tableTypes = tableTypeList;
	}

	public List<SequenceType> getSequenceTypeList() {
		return sequenceTypes;
	}

	public void setSequenceTypeList(List<SequenceType> sequenceTypeList) {
		this.sequenceTypes = sequenceTypeList;
	}

	/**
	 * Base type IDs are set before parsing, so even an empty or invalid JSON string yields a
	 * usable object with all lists null.
	 */
	public LexiconConfig(String json) {
		initTypeIds();

		if (!StringUtils.isValidString(json)) {
			return;
		}

		JSONObject jo = null;
		try {
			// Unparseable JSON prints the stack trace and returns with every list still null.
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// 表类型
		JSONArray ja;
		try {
			// Each section has its own try, so a missing key (org.json's getJSONArray throws)
			// leaves only that field null. Because the list is assigned before its loop, a failing
			// element leaves the entries read before it in place.
			ja = jo.getJSONArray(TABLE_TYPE_LIST_KEY);
			if (ja != null) {
				tableTypes = new ArrayList<TableType>();
				for (int i = 0; i < ja.length(); i++) {
					tableTypes.add(new TableType(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 序列类型
		try {
			ja = jo.getJSONArray(SEQUENCE_TYPE_LIST_KEY);
			if (ja != null) {
				sequenceTypes = new ArrayList<SequenceType>();
				for (int i = 0; i < ja.length(); i++) {
					sequenceTypes.add(new SequenceType(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 枚举类型
		try {
			ja = jo.getJSONArray(ENUM_TYPE_LIST_KEY);
			if (ja != null) {
				enumTypes = new ArrayList<EnumType>();
				for (int i = 0; i < ja.length(); i++) {
					enumTypes.add(new EnumType(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 函数
		try {
			ja = jo.getJSONArray(FUNCTION_LIST_KEY);
			if (ja != null) {
				functions = new ArrayList<Function>();
				for (int i = 0; i < ja.length(); i++) {
					functions.add(new Function(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 方法
		try {
			ja = jo.getJSONArray(METHOD_LIST_KEY);
			if (ja != null) {
				methods = new ArrayList<Method>();
				for (int i = 0; i < ja.length(); i++) {
					methods.add(new Method(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 连接词
		try {
			ja = jo.getJSONArray(CONJ_WORD_LIST_KEY);
			if (ja != null) {
				conjWords = new ArrayList<ConjWord>();
				for (int i = 0; i < ja.length(); i++) {
					conjWords.add(new ConjWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 关系词
		try {
			ja = jo.getJSONArray(RELATION_WORD_LIST_KEY);
			if (ja != null) {
				relationWords = new ArrayList<RelationWord>();
				for (int i = 0; i < ja.length(); i++) {
					relationWords.add(new RelationWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		// 无用词
		try {
			ja = jo.getJSONArray(USELESS_WORD_LIST_KEY);
			if (ja != null) {
				uselessWords = new ArrayList<UselessWord>();
				for (int i = 0; i < ja.length(); i++) {
					uselessWords.add(new UselessWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 复制自己
	 */
	public Object deepClone() {
		// The new instance builds fresh base type objects in its constructor rather than copying
		// these; each non-null list is rebuilt from deep clones of its elements, and null lists
		// stay null.
		LexiconConfig lc = new LexiconConfig();

		if (tableTypes != null) {
			List<TableType> cloneList = new ArrayList<TableType>();
			for (TableType tt : tableTypes) {
				cloneList.add((TableType) tt.deepClone());
			}
			lc.setTableTypeList(cloneList);
		}

		if (sequenceTypes != null) {
			List<SequenceType> cloneList = new ArrayList<SequenceType>();
			for (SequenceType st : sequenceTypes) {
				cloneList.add((SequenceType) st.deepClone());
			}
			lc.setSequenceTypeList(cloneList);
		}

		if (enumTypes != null) {
			List<EnumType> cloneList = new ArrayList<EnumType>();
			for (EnumType et : enumTypes) {
				cloneList.add((EnumType) et.deepClone());
			}
			lc.setEnumTypeList(cloneList);
		}

		if (functions != null) {
			List<Function> cloneList = new ArrayList<Function>();
			for (Function func : functions) {
				cloneList.add((Function) func.deepClone());
			}
			lc.setFunctionList(cloneList);
		}

		if (methods != null) {
			List<Method> cloneList = new ArrayList<Method>();
			for (Method method : methods) {
				cloneList.add((Method) method.deepClone());
			}
			lc.setMethodList(cloneList);
		}

		if (conjWords != null) {
			List<ConjWord> cloneList = new ArrayList<ConjWord>();
			for (ConjWord word : conjWords) {
				cloneList.add((ConjWord) word.deepClone());
			}
			lc.setConjWordList(cloneList);
		}

		if (dataSetWords != null) {
			List<DataSetWord> cloneList = new ArrayList<DataSetWord>();
			for (DataSetWord word : dataSetWords) {
				cloneList.add((DataSetWord) word.deepClone());
			}
			lc.setDataSetWordList(cloneList);
		}

		if (relationWords != null) {
			List<RelationWord> cloneList = new ArrayList<RelationWord>();
			for (RelationWord word : relationWords) {
				cloneList.add((RelationWord) word.deepClone());
			}
			lc.setRelationWordList(cloneList);
		}

		if (uselessWords != null) {
			List<UselessWord> cloneList = new ArrayList<UselessWord>();
			for (UselessWord word : uselessWords) {
				cloneList.add((UselessWord) word.deepClone());
			}
			lc.setUselessWordList(cloneList);
		}

		return lc;
	}

	@Override
	public String toJSONString() throws JSONException {
		// Writes the eight list keys the JSON constructor reads, through the inherited setList
		// helper.
		JSONObject jo = new JSONObject();

		setList(jo, TABLE_TYPE_LIST_KEY, tableTypes);
		setList(jo, SEQUENCE_TYPE_LIST_KEY, sequenceTypes);
		setList(jo, ENUM_TYPE_LIST_KEY, enumTypes);
		setList(jo, FUNCTION_LIST_KEY, functions);
		setList(jo, METHOD_LIST_KEY, methods);
		setList(jo, CONJ_WORD_LIST_KEY, conjWords);
		setList(jo, RELATION_WORD_LIST_KEY, relationWords);
		setList(jo, USELESS_WORD_LIST_KEY, uselessWords);

		return jo.toString();
	}

	/**
	 * 字符串列表转换为字符串
	 * 
	 * @param nameList
	 * @return
	 */
	public static String nameList2String(List<String> nameList) {
		// Null or empty input returns null rather than an empty string; ["a","b"] becomes "a,b",
		// with a separator only between names.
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
	 * 字符串转换为字符串列表
	 * 
	 * @param wordName
	 * @return
	 */
	public static List<String> string2NameList(String wordName) {
		if (wordName == null) {
			return null;
		}

		List<String> nameList = new ArrayList<String>();

		// Full-width commas are turned into the ASCII separator first, so "a，b" splits into "a"
		// and "b"; only pieces StringUtils.isValidString accepts are kept.
		wordName = wordName.replaceAll("，", WORD_SEP); // 中文逗号替换为英文逗号
		String[] wordNames = wordName.split(WORD_SEP);
		for (String name : wordNames) {
			if (StringUtils.isValidString(name)) {
				nameList.add(name);
			}
		}

		return nameList;
	}

	/**
	 * 以逗号分隔的字符串拆分为一个字符数组
	 * 
	 * @param wordName
	 * @return
	 */
	public static String[] splitWordNames(String wordName) {
		// Returns null only for null input; otherwise an array of the names string2NameList keeps.
		List<String> nameList = string2NameList(wordName);
		if (nameList == null) {
			return null;
		}

		return nameList.toArray(new String[nameList.size()]);
	}
}
