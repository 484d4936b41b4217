package com.quatafen.nlr.config;

import com.quatafen.dm.Env;

import java.util.Calendar;
import java.util.List;

/**
 * 词典。
 */
public class Lexicon {
	private NumberType numberType;	//数值
	private StringType stringType;	//字符串
	private DateType dateType;		//日期
	private BoolType boolType;		//布尔
	private CellType cellType;		//单元格
	private FieldType fieldType;		//字段
	
	private List<EnumType> enumTypeList;	//枚举列表
	private List<Function> functionList;	//功能列表
	/**
	 * wordArrays[n] holds the groups whose names have length n, sorted by String.compareTo for
	 * binary search; any slot may be null.
	 */
	private WordGroup[][] wordArrays;		//排序的名词数组，按名词长度分组
	
	/**
	 * 获取数值
	 * @return NumberType
	 */
	public NumberType getNumberType() {
		return numberType;
	}

	/**
	 * 设置数值
	 * @param numberType 数值
	 */
	public void setNumberType(NumberType numberType) {
		this.numberType = numberType;
	}

	/**
	 * 获取字符串
	 * @return StringType
	 */
	public StringType getStringType() {
		return stringType;
	}

	/**
	 * 设置字符串
	 * @param stringType 字符串
	 */
	public void setStringType(StringType stringType) {
		this.stringType = stringType;
	}

	/**
	 * 获取日期
	 * @return DateType
	 */
	public DateType getDateType() {
		return dateType;
	}

	/**
	 * 设置日期
	 * @param dateType 日期
	 */
	public void setDateType(DateType dateType) {
		this.dateType = dateType;
	}

	/**
	 * 获取布尔
	 * @return BoolType
	 */
	public BoolType getBoolType() {
		return boolType;
	}

	/**
	 * 设置布尔
	 * @param boolType 布尔
	 */
	public void setBoolType(BoolType boolType) {
		this.boolType = boolType;
	}

	/**
	 * 获取单元格
	 * @return CellType
	 */
	public CellType getCellType() {
		return cellType;
	}

	/**
	 * 设置单元格
	 * @param cellType 单元格
	 */
	public void setCellType(CellType cellType) {
		this.cellType = cellType;
	}
	
	/**
	 * 获取字段
	 * @return FieldType
	 */
	public FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * 设置字段
	 * @param fieldType 字段
	 */
	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}
	
	/**
	 * 获取枚举列表
	 * @return List<EnumType>
	 */
	public List<EnumType> getEnumTypeList() {
		return enumTypeList;
	}

	/**
	 * 设置枚举列表
	 * @param enumTypeList 枚举列表
	 */
	public void setEnumTypeList(List<EnumType> enumTypeList) {
		this.enumTypeList = enumTypeList;
	}

	/**
	 * 获取功能列表
	 * @return List<Function>
	 */
	public List<Function> getFunctionList() {
		return functionList;
	}

	/**
	 * 设置功能列表
	 * @param functionList 功能列表
	 */
	public void setFunctionList(List<Function> functionList) {
		this.functionList = functionList;
	}
	
	/**
	 * 获取排序的名词数组
	 * @return WordGroup[][]
	 */
	public WordGroup[][] getWordArrays() {
		return wordArrays;
	}

	/**
	 * 设置排序的名词数组
	 * @param wordArrays 排序的名词数组
	 */
	public void setWordArrays(WordGroup[][] wordArrays) {
		this.wordArrays = wordArrays;
	}
	
	/**
	 * 名称排序函数
	 * @param s1 String
	 * @param s2 String
	 * @return int
	 */
	static int compareNames(String s1, String s2){
		// findWordGroup searches with String.compareTo, so arrays it searches must be in that
		// order regardless of the order this collator gives.
		return Env.getCollator().compare(s1,s2);
	}
	
	/**
	 * 新建年值
	 * @param yValue String
	 * @return ValueWord
	 */
	public ValueWord newYearValue(String yValue){
		int year;
		try{
			year = Integer.parseInt(yValue);
			// Years below 1900 and non-numeric text give null, so "1899" and "abc" both yield
			// null.
			if(year < 1900){
				return null;
			}
			
			DateValue value=new DateValue(year);
			ValueWord valueWord=new ValueWord(value);
			valueWord.setType(dateType);				
			return valueWord;
			
		}catch (NumberFormatException e) {
		    return null;
		}
	}
	
	/**
	 * 新建季值
	 * @param sValue String
	 * @return ValueWord
	 */
	public ValueWord newSeasonValue(String sValue){
		return null;
	}
	
	/**
	 * 新建月值
	 * @param mValue String
	 * @return ValueWord
	 */
	public ValueWord newMonthValue(String mValue){
		int m;
		try{
			m = Integer.parseInt(mValue);
			if(m<1 || m>12){
				return null;
			}
			
			// Only a month is given, so the year comes from the current default-zone calendar.
			Calendar calendar=Calendar.getInstance();
			int year=calendar.get(Calendar.YEAR);
			
			DateValue value=new DateValue(year, m);
			ValueWord valueWord=new ValueWord(value);
			valueWord.setType(dateType);				
			return valueWord;

		}catch (NumberFormatException e) {
		    return null;
		}
	}

	/**
	 * 新建日值
	 * @param dValue String
	 * @return ValueWord
	 */
	public ValueWord newDayValue(String dValue){
		int d;
		try{
			d = Integer.parseInt(dValue);
			// The day is checked only against 1 to 31, not against the length of the current
			// month.
			if(d<1 || d>31){
				return null;
			}
			
			Calendar calendar=Calendar.getInstance();
			int year=calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
			int month=calendar.get(Calendar.MONTH)+1;
			
			DateValue value=new DateValue(year, month, d);
			ValueWord valueWord=new ValueWord(value);
			valueWord.setType(dateType);				
			return valueWord;

		}catch (NumberFormatException e) {
		    return null;
		}
	}
	
	/**
	 * 新建年月值
	 * @param yValue String
	 * @param mValue String
	 * @return ValueWord
	 */
	public ValueWord newYearMonthValue(String yValue, String mValue){
		int year,m;
		try{
			year = Integer.parseInt(yValue);
			m = Integer.parseInt(mValue);
			if(year < 1900 || m<1 || m>12){
				return null;
			}
			
			DateValue value=new DateValue(year, m);
			ValueWord valueWord=new ValueWord(value);
			valueWord.setType(dateType);				
			return valueWord;
			
		}catch (NumberFormatException e) {
		    return null;
		}
	}
	
	/**
	 * 新建年季值
	 * @param yValue String
	 * @param sValue String
	 * @return ValueWord
	 */
	public ValueWord newYearSeasonValue(String yValue, String sValue){
		return null;
	}

	/**
	 * 新建年月日值
	 * @param yValue String
	 * @param mValue String
	 * @param dValue String
	 * @return ValueWord
	 */
	public ValueWord newDateValue(String yValue, String mValue, String dValue){
		int year,m,d;
		try{
			year = Integer.parseInt(yValue);
			m = Integer.parseInt(mValue);
			d = Integer.parseInt(dValue);
			// All three parts must parse as integers; any failure gives null rather than an
			// exception.
			if(year < 1900 || m<1 || m>12 || d<1 || d>31){
				return null;
			}
			
			DateValue value=new DateValue(year, m, d);
			ValueWord valueWord=new ValueWord(value);
			valueWord.setType(dateType);				
			return valueWord;
			
		}catch (NumberFormatException e) {
		    return null;
		}
	}
	
	/**
	 * 新建年月日时间值
	 * @param yValue String
	 * @param mValue String
	 * @param dValue String
	 * @return ValueWord
	 */
	public ValueWord newDateTimeValue(String yValue, String mValue,
			String dValue, String hValue, String miValue, String sValue){
		return null;
	}

	/**
	 * 按名词查找词组，二分法
	 * @param wordArray WordGroup[]
	 * @param id String
	 * @return WordGroup
	 */
	private static WordGroup findWordGroup(WordGroup[] wordArray, String id) {
		int low = 0;
		int high = wordArray.length - 1;
		while (low <= high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			// Matching is exact and case-sensitive; the order must be the one the array was sorted
			// in.
			int cmp = wordArray[mid].getWordName().compareTo(id);
			if (cmp < 0){
				low = mid + 1;
			}else if (cmp > 0){
				high = mid - 1;
			}else{
				return wordArray[mid];
			}
		}
		return null;
	}

	/**
	 * 从名称开头扫描最长匹配的名词，长度不小于minLen
	 * @param name String
	 * @param minLen int
	 * @return WordGroup
	 */
	public WordGroup scanWordGroup(String name, int minLen) {
		// The full name is tried first, even if it is shorter than minLen, then ever shorter
		// prefixes down to length minLen; with "abcd" and minLen 2, the lengths tried are 4, 3 and
		// 2.
		int wordLen = name.length();
		int maxWordLen=wordArrays.length;
		
		// Lengths at or beyond wordArrays.length have no stored words and are skipped.
		if(wordLen < maxWordLen && wordArrays[wordLen] != null) {
			WordGroup wordGroup = findWordGroup(wordArrays[wordLen], name);
			if(wordGroup != null) return wordGroup;
		}
		
		while(wordLen > minLen) {
			wordLen--;
			name=name.substring(0, wordLen);
			if(wordLen < maxWordLen && wordArrays[wordLen] != null) {
				WordGroup wordGroup = findWordGroup(wordArrays[wordLen], name);
				if(wordGroup != null) return wordGroup;
			}
		}
		
		return null;
	}
}
