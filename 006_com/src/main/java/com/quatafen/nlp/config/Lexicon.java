/*
 * Holds the loaded types, functions, methods, default values and word lists of the language
 * configuration. Setters fill the raw lists first. prepare then lets functions, methods, relation
 * words and macro words resolve against this lexicon, and merges every word list into one list
 * plus a sorted array. The newXxxValue factories parse numeric text into date, time or interval
 * ValueWords and return null for unparsable or out-of-range input. getInstance keeps one shared
 * lexicon obtained from ConfigUtils.
 */
package com.quatafen.nlp.config;

import com.quatafen.nlp.ConfigUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 词典对象，保存类型、函数、默认值及各类词的定义，并提供排好序的词表。
 */
public class Lexicon {
	/**
	 * Shared instance returned by getInstance; it stays null until the first call.
	 */
	private static Lexicon lexicon;
	private NumberType numberType;	// 数值类型
	private StringType stringType;	// 字符串类型
	private DateType dateType;		// 日期或日期时间类型
	private BoolType boolType;
	private IdentType identType;
	private ExpType expType;
	private ConditionType conditionType;
	/**
	 * getType searches this list in order; isType compares ids, so each entry needs a non-null id.
	 */
	private List<IType> typeList;
	
	private List<Function> functionList;			// 操作定义、计算定义
	private List<Method> methodList;
	private List<DefaultValueWord> defaultValueList;	// 默认值定义
	private List<RelationWord> relationWordList;		// 关系词
	private List<ConjWord> conjWordList;
	private List<NotWord> notWordList;				// 否词
	private List<OperatorWord> operatorWordList;
	private List<MacroWord> macroWordList;			// 宏定义
	
	private List<FunctionWord> functionWordList;
	private DefaultValueWord[] defaultValueWords;	// 数组形式的默认值定义列表，排好序
	private List<MethodWord> methodWordList;
	
	/**
	 * Receives every word list in prepare; only the capacity is preset, and nothing else in this
	 * class fills it.
	 */
	private List<Word> wordList = new ArrayList<Word>(128);	// 词列表
	/**
	 * Copy of wordList sorted with WordComparator; null until prepare runs.
	 */
	private Word[] sortedWords;
	
	public NumberType getNumberType() {
		return numberType;
	}

	public void setNumberType(NumberType numberType) {
		this.numberType = numberType;
	}

	public StringType getStringType() {
		return stringType;
	}

	public void setStringType(StringType stringType) {
		this.stringType = stringType;
	}

	public DateType getDateType() {
		return dateType;
	}

	public void setDateType(DateType dateType) {
		this.dateType = dateType;
	}
	
	public BoolType getBoolType() {
		return boolType;
	}

	public void setBoolType(BoolType boolType) {
		this.boolType = boolType;
	}
	
	public IdentType getIdentType() {
		return identType;
	}

	public void setIdentType(IdentType identType) {
		this.identType = identType;
	}

	public ExpType getExpType() {
		return expType;
	}

	public void setExpType(ExpType expType) {
		this.expType = expType;
	}

	public ConditionType getConditionType() {
		return conditionType;
	}

	public void setConditionType(ConditionType conditionType) {
		this.conditionType = conditionType;
	}

	public List<IType> getTypeList() {
		return typeList;
	}

	public void setTypeList(List<IType> typeList) {
		this.typeList = typeList;
	}

	public List<Function> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(List<Function> functionList) {
		this.functionList = functionList;
	}

	public List<DefaultValueWord> getDefaultValueList() {
		return defaultValueList;
	}

	public void setDefaultValueList(List<DefaultValueWord> defaultValueList) {
		this.defaultValueList = defaultValueList;
	}

	public List<RelationWord> getRelationWordList() {
		return relationWordList;
	}

	public void setRelationWordList(List<RelationWord> relationWordList) {
		this.relationWordList = relationWordList;
	}

	public List<ConjWord> getConjWordList() {
		return conjWordList;
	}

	public void setConjWordList(List<ConjWord> conjWordList) {
		this.conjWordList = conjWordList;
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

	public List<MacroWord> getMacroWordList() {
		return macroWordList;
	}

	public void setMacroWordList(List<MacroWord> macroWordList) {
		this.macroWordList = macroWordList;
	}

	public List<Method> getMethodList() {
		return methodList;
	}

	public void setMethodList(List<Method> methodList) {
		this.methodList = methodList;
	}
	
	/**
	 * 词名字典序比较
	 * 
	 * @param s1
	 * @param s2
	 * @return 正数表示s1>s2, 0表示相等，负数表示s1<s2
	 */
	static int compare(String s1, String s2) {
		// Plain String.compareTo, so order follows UTF-16 code units; for example,
		// compare("a","b") is -1.
		return s1.compareTo(s2);
	}
	
	/**
	 * Numbers below 1900 are read as a count of years and turned into a month interval: "3" gives
	 * 36 months and the expression itx(null,0,36). 1900 and above become a year-only DateValue
	 * typed as dateType. Non-numeric text returns null.
	 */
	public ValueWord newYearValue(String yValue) {
		try {
			int y = Integer.parseInt(yValue);
			if (y < 1900) {
				// 小于1900的数按年数处理，生成以月为单位的时间间隔
				String num = String.valueOf(y * 12);
				String itx = "itx(null,0," + num + ")";
				TimeInterval ti = new TimeInterval(itx);
				ti.setMonthInterval(num);
				return new ValueWord(itx, ti);
			} else {
				DateValue dv = new DateValue(y);
				ValueWord valueWord = new ValueWord(dv);
				valueWord.setType(dateType);
				return valueWord;
			}
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public ValueWord newSeasonValue(String sValue) {
		return null;
	}
	
	/**
	 * Month is checked against 1..12, but day only against 1..31 regardless of month, so month 2
	 * with day 30 passes the check.
	 */
	public ValueWord newMonthDayValue(String mValue, String dValue) {
		try {
			int m = Integer.parseInt(mValue);
			if (m < 1 || m > 12) return null;
			int d = Integer.parseInt(dValue);
			if (d < 1 || d > 31) return null;	// 粗略判断
			DateValue dv = new DateValue();
			dv.setMonth(m);
			dv.setDay(d);
			ValueWord valueWord = new ValueWord(dv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public ValueWord newMonthValue(String mValue) {
		try {
			int m = Integer.parseInt(mValue);
			if (m < 1 || m > 12) return null;
			DateValue dv = new DateValue();
			dv.setMonth(m);
			ValueWord valueWord = new ValueWord(dv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public ValueWord newDayValue(String dValue) {
		try {
			int d = Integer.parseInt(dValue);
			if (d < 1 || d > 31) return null;	// 粗略判断
			DateValue dv = new DateValue();
			dv.setDay(d);
			ValueWord valueWord = new ValueWord(dv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Years below 1900 return null here rather than becoming an interval as in newYearValue.
	 */
	public ValueWord newYearMonthValue(String yValue, String mValue) {
		try {
			int y = Integer.parseInt(yValue);
			int m = Integer.parseInt(mValue);
			if (y < 1900 || m < 1 || m > 12) return null;
			DateValue dv = new DateValue(y, m);
			ValueWord valueWord = new ValueWord(dv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public ValueWord newYearSeasonValue(String yValue, String sValue) {
		return null;
	}
	
	public ValueWord newDateValue(String yValue, String mValue, String dValue) {
		try {
			int y = Integer.parseInt(yValue);
			int m = Integer.parseInt(mValue);
			int d = Integer.parseInt(dValue);
			if (y < 1900 || m < 1 || m > 12 || d < 1 || d > 31) return null;
			DateValue dv = new DateValue(y, m, d);
			ValueWord valueWord = new ValueWord(dv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * 生成日期时间值
	 * @param yValue
	 * @param mValue
	 * @param dValue
	 * @param hValue
	 * @param miValue
	 * @param sValue
	 * @return
	 */
	public ValueWord newDateTimeValue(String yValue, String mValue, String dValue, String hValue, String miValue, String sValue) {
		// Each of the six parts must parse as an int, or the call returns null; month 13 or minute
		// 60 also returns null.
		try {
			int y = Integer.parseInt(yValue);
			int m = Integer.parseInt(mValue);
			int d = Integer.parseInt(dValue);
			int hour = Integer.parseInt(hValue);
			int minute = Integer.parseInt(miValue);
			int second = Integer.parseInt(sValue);
			// Hour must be 0..23 and minute and second 0..59.
			if (y < 1900 || m < 1 || m > 12 || d < 1 || d > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) return null;
			DateTimeValue dtv = new DateTimeValue(y, m, d, hour, minute, second);
			ValueWord valueWord = new ValueWord(dtv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * 生成时间值
	 * @param hValue
	 * @param miValue
	 * @param sValue
	 * @return
	 */
	public ValueWord newTimeValue(String hValue, String miValue, String sValue) {
		try {
			int hour = Integer.parseInt(hValue);
			int minute = Integer.parseInt(miValue);
			int second = Integer.parseInt(sValue);
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59) return null;
			TimeValue tv = new TimeValue(hour, minute, second);
			ValueWord valueWord = new ValueWord(tv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public ValueWord newTimeValue(String hValue, String miValue) {
		try {
			int hour = Integer.parseInt(hValue);
			int minute = Integer.parseInt(miValue);
			if (hour < 0 || hour > 24 || minute < 0 || minute > 60) return null;
			TimeValue tv = new TimeValue(hour, minute);
			ValueWord valueWord = new ValueWord(tv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	public ValueWord newTimeValue(String hValue) {
		try {
			int hour = Integer.parseInt(hValue);
			if (hour < 0 || hour > 24) return null;
			TimeValue tv = new TimeValue(hour);
			ValueWord valueWord = new ValueWord(tv);
			valueWord.setType(dateType);
			return valueWord;
		} catch (NumberFormatException e) {
			return null;
		}
	}
	
	/**
	 * Publishes the new list in functionWordList before the loop so each toFunctionWord call
	 * appends into the same list; prepare(this) runs on each function before its words are added.
	 */
	private void prepareFunctionWord(List<Function> functionList) {
		List<FunctionWord> wordList = new ArrayList<FunctionWord>();
		functionWordList = wordList;
		for (Function function : functionList) {
			function.prepare(this);
			function.toFunctionWord(wordList);
		}
	}
	
	/**
	 * Copies the default values into an array and sorts it with WordComparator;
	 * getDefaultValueWord scans this array in that order.
	 */
	private void prepareDefaultValueWord(List<DefaultValueWord> wordList) {
		int count = wordList.size();
		defaultValueWords = new DefaultValueWord[count];
		wordList.toArray(defaultValueWords);
		WordComparator comparator = new WordComparator();
		Arrays.sort(defaultValueWords, comparator);
	}
	
	/**
	 * Same shape as prepareFunctionWord: each method is prepared against this lexicon, then adds
	 * its words to a fresh methodWordList.
	 */
	private void prepareMethodWord(List<Method> methodList) {
		methodWordList = new ArrayList<MethodWord>();
		for (Method method : methodList) {
			method.prepare(this);
			method.toMethodWord(methodWordList);
		}
	}
	
	/**
	 * Returns the first default word, in sorted order, whose name occurs in cmd starting at pos,
	 * or null if none does. It needs prepare to have built defaultValueWords from a non-null
	 * defaultValueList.
	 */
	public DefaultValueWord getDefaultValueWord(String cmd, int pos) {
		for (DefaultValueWord word : defaultValueWords) {
			String name = word.getName();
			if (cmd.regionMatches(pos, name, 0, name.length())) return word;
		}
		return null;
	}
	
	/**
	 * A null or empty id returns null, a known id returns the first matching type in typeList, and
	 * any other id throws RuntimeException; typeList must be set first.
	 */
	public IType getType(String id) {
		if (id == null || id.length()==0) {
			return null;
		}		
		for (IType type : typeList) {
			if (type.isType(id)) {
				return type;
			}
		}
		throw new RuntimeException("未知的类型：" + id);
	}
	
	/**
	 * 在加载完相关的表(类型、函数、默认值、关系词、否定词等)后准备数据
	 */
	public void prepare() {
		// Each source list is optional and is skipped when null. Functions, methods, relation
		// words and macro words are prepared against this lexicon before their words join
		// wordList. Calling prepare a second time appends everything again, so wordList and
		// sortedWords end up with duplicates.
		if (functionList!=null) {
			prepareFunctionWord(functionList);
			wordList.addAll(functionWordList);
		}		
		if (defaultValueList!=null) {
			prepareDefaultValueWord(defaultValueList);
			wordList.addAll(defaultValueList);
		}
		if (methodList!=null) {
			prepareMethodWord(methodList);
			wordList.addAll(methodWordList);
		}
		if (relationWordList != null) {
			for (RelationWord word : relationWordList) {
				word.prepare(this);
			}
			wordList.addAll(relationWordList);
		}
		if (conjWordList != null) {
			wordList.addAll(conjWordList);
		}
		if (notWordList != null) {
			wordList.addAll(notWordList);
		}
		if (operatorWordList != null) {
			wordList.addAll(operatorWordList);
		}
		if (macroWordList != null) {
			for (MacroWord word : macroWordList) {
				word.prepare(this);
			}
			wordList.addAll(macroWordList);
		}
		// Sorting happens once over the finished list, so later changes made to wordList through
		// getWordList do not appear in sortedWords.
		int count = wordList.size();
		sortedWords = new Word[count];
		wordList.toArray(sortedWords);
		WordComparator comparator = new WordComparator();
		Arrays.sort(sortedWords, comparator);
	}
	
	public List<Word> getWordList() {
		return wordList;
	}

	public Word[] getSortedWords() {
		return sortedWords;
	}

	/**
	 * Fetches the lexicon from ConfigUtils on the first call and returns that same cached object
	 * on every later call.
	 */
	public static Lexicon getInstance() {
		if (lexicon == null) {
			lexicon = ConfigUtils.getLexiconInstance();
		}
		return lexicon;
	}
}
