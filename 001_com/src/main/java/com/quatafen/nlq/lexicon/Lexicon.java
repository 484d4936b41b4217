/*
 * Dictionary that natural-language query analysis works against. It holds word groups indexed by
 * length, measure words, table views, default aggregate, relation and conjunction words, and the
 * time dimension tables of the logical metadata. prepare must run after the metadata is set: it
 * files each dimension table into a year, month, day or combined slot by its dim type, and
 * collects the tables that have a compiled pattern. The new*Value factories check numeric date
 * parts and substitute them into a slot table's format expression to build ValueWords. query
 * passes the text and this lexicon to Sentence, and executeDQL runs DQL through a DB config, or
 * else a session factory.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.DBConfig;
import com.quatafen.common.ISessionFactory;
import com.quatafen.common.RQException;
import com.quatafen.dm.Env;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.SearchMessage;
import com.quatafen.nlq.search.QueryInfo;
import com.quatafen.nlq.search.Sentence;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 词典
 *
 */
public class Lexicon {
	/**
	 * 词的种类---默认
	 */
	public final static int DATATYPE_DEFAULT = 0;
	/**
	 * 词的种类---数值
	 */
	public final static int DATATYPE_NUMBER = 1;

	/**
	 * 词的种类---日期
	 */
	public final static int DATATYPE_DATE = 8;

	/**
	 * 词的种类---字符串
	 */
	public final static int DATATYPE_STRING = 11;

	/**
	 * 词的种类---布尔
	 */
	public final static int DATATYPE_BOOL = 12;

	/**
	 * No display string exists for this code, so getDataTypeString reports it as the default kind.
	 */
	public final static int DATATYPE_TIMEINTERVAL = 13;

	public final static String AND = " AND ";

	public final static String OR = " OR ";

	public final static String EQUAL = "=";

	public final static String NOTEQUAL = "<>";

	/**
	 * Year numbers below this are read as durations in newYearValue and newYearMonthValue, and
	 * rejected by the other date factories.
	 */
	private final static int MIN_YEAR = 1900;
	
	//查询服务
	private DBConfig dbConfig = null;
	private ISessionFactory sessionFactory = null;
	/**
	 * Set by both setDBConfig and setDBSessionFactory, so whichever of them is called last decides
	 * the value.
	 */
	private boolean ralbetixDql = false;

	/**
	 * 逻辑数据，维表
	 */
	private LogicMetaData logicMetaData;

	/**
	 * 按长度排序的词组数组
	 */
	private WordGroup wordGroups[][];

	/**
	 * 日期时间维表
	 */
	private Table dateTimeTable;

	/**
	 * 日期维表
	 */
	private Table dateTable;

	/**
	 * 年月维表
	 */
	private Table yearMonthTable;

	/**
	 * 年季维表
	 */
	private Table yearSeasonTable;

	/**
	 * 年维表
	 */
	private Table yearTable;

	/**
	 * 季维表
	 */
	private Table seasonTable;

	/**
	 * 月维表
	 */
	private Table monthTable;

	/**
	 * 日维表
	 */
	private Table dayTable;

	/**
	 * 视图
	 */
	private List<TableView> tableViewList;

	/**
	 * 计量词列表
	 */
	private List<MeasureWord> measureWordList;

	/**
	 * 有pattern的维表
	 */
	private ArrayList<Table> patternTables;

	/**
	 * 默认统计词sum
	 */
	private AggrWord defaultSumWord;

	/**
	 * 默认统计词Max
	 */
	private AggrWord defaultMaxWord;

	/**
	 * 默认比较关系：等于
	 */
	private RelationWord defaultEqualWord;

	/**
	 * 默认连接词：并且
	 */
	private ConjWord defaultAndWord;

	/**
	 * 构造词典
	 */
	public Lexicon() {
		
	}

	/**
	 * 构造词典
	 * @param lmd 逻辑数据表
	 */
	public Lexicon(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 获取逻辑元数据
	 * @return 逻辑元数据
	 */
	public LogicMetaData getLogicMetaData() {
		return logicMetaData;
	}

	/**
	 * 设置逻辑元数据
	 * @param lmd 逻辑元数据
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/**
	 * 设置词组数组
	 * @param wordArrays 词组数组
	 */
	protected void setWordArrays(WordGroup wordArrays[][]) {
		// The first index is the word length. Each row must be sorted by getWordName in
		// String.compareTo order because findWordGroup binary-searches it. Rows may be null for
		// lengths that have no words.
		wordGroups = wordArrays;
	}

	/**
	 * 准备,取各个维度对应的维表
	 */
	protected void prepare() {
		// Returning here leaves patternTables null, and getPattern then returns null. When several
		// tables share a dim type, the last one in the list takes the slot; types without a case
		// get no slot but can still enter patternTables.
		if(logicMetaData == null)
			return;
		patternTables = new ArrayList<Table>();
		List<Table> dimList = logicMetaData.getDimList();
		if(dimList != null) {
			int size = dimList.size();
			for(int i = 0; i < size; ++i) {
				Table dimTable = dimList.get(i);
				int type = dimTable.getDimType();
				switch(type) {
				case 1:
					yearTable = dimTable;
					break;
				case 2:
					monthTable = dimTable;
					break;
				case 3:
					dayTable = dimTable;
					break;
				case 4:
					yearMonthTable = dimTable;
					break;
				case 5:
					dateTable = dimTable;
					break;
				case 6:
					dateTimeTable = dimTable;
					break;
				case 7:
					seasonTable = dimTable;
					break;
				case 9:
					yearSeasonTable = dimTable;
					break;
				}
				// Collection of pattern tables does not depend on the dim type, so any dimension
				// with a compiled pattern can be found by getPattern.
				Pattern pattern = dimTable.getDimCompilePattern();
				if(pattern != null)
					patternTables.add(dimTable);
			}
		}
	}

	/**
	 * 给字符串添加引号
	 * @param str 字符串
	 * @return 含引号的字符串
	 */
	public static String AddQuotation(String str) {
		return "'" + str + "'";
	}

	/**
	 * 按环境配置的排序规则比较两个字符串大小.
	 * 通常是英文按字典顺序比较，中文按拼音顺序比较才能返回正确的结果。
	 * @param s1 字符串1
	 * @param s2 字符串2
	 * @return 比较结果，当s1大于s2时返回正数，当s1小于s2时返回负数，当他们相等时返回0。
	 */
	static int collate(String s1, String s2) {
		// The environment collator is used here, but findWordGroup relies on plain compareTo, so
		// word rows must not be sorted with this method.
		return Env.getCollator().compare(s1, s2);
	}

	/**
	 * 查找指定词在词数组中的位置位置
	 *
	 * @param wordArray
	 *            词数组
	 * @param id
	 *            词内容
	 * @return 词组
	 */
	private static WordGroup findWordGroup(WordGroup wordArray[], String id) {
		int low = 0;
		int high = wordArray.length - 1;

		while (low <= high) {
			// The unsigned shift halves the sum correctly even if low + high overflows int.
			int mid = (low + high) >>> 1;
			int cmp = wordArray[mid].getWordName().compareTo(id);

			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return wordArray[mid]; // key found
		}
		return null; // key not found
	}

	/**
	 * 从指定的位置扫描词，无需考虑优先级就可以判定是否含其他词的词如产品种类
	 * @param name 名称
	 * @param minLen 最小长度
	 * @return 词组
	 */
	public WordGroup scanWordGroup(String name, int minLen) {
		// Longest-prefix lookup. The whole name is tried first, then ever shorter prefixes, down
		// to length minLen + 1. For example, "ABCD" with minLen 1 tries "ABCD", then "ABC", then
		// "AB". Lengths that are at or past the array size, or whose row is null, are skipped.
		WordGroup wordGroup;

		int wordLen = name.length();

		int maxWordLen = wordGroups.length;

		if (wordLen < maxWordLen && wordGroups[wordLen] != null) {
			wordGroup = findWordGroup(wordGroups[wordLen], name);
			if (wordGroup != null)
				return wordGroup;
		}

		while (wordLen > minLen) {
			--wordLen;
			name = name.substring(0, wordLen);
			if (wordLen < maxWordLen && wordGroups[wordLen] != null) {
				wordGroup = findWordGroup(wordGroups[wordLen], name);
				if (wordGroup != null)
					return wordGroup;
			}
		}

		return null;
	}

	/**
	 * 创建新的年维词
	 * @param yValue 年值
	 * @return 值词
	 */
	public ValueWord newYearValue(String yValue) {
		// A year below 1900 is a duration of year*12 months, for example "3" gives
		// "itx(null,0,36)" named "3年". If a 年 measure word exists, the word keeps the raw "3",
		// attaches that measure word and stores the interval separately. Otherwise the interval
		// text itself is the word, with the time-interval data type.
		try {
			int year = Integer.parseInt(yValue);
			if (year < MIN_YEAR) {
				String interval = "itx(null,0," + String.valueOf(year * 12) + ")";
				MeasureWord measureWord = getMeasureWord("年");
				ValueWord word;
				if (measureWord == null) {
					word = new ValueWord(interval);
					word.setDataType(DATATYPE_TIMEINTERVAL);
				} else {
					word = new ValueWord(yValue);
					word.setMeasureWord(measureWord);
					word.setTimeIntervalValue(interval);
				}
				word.setName(yValue + "年");
				return word;
			}
		} catch (NumberFormatException ex) {
			//data to convert is not number
			return null;
		}

		// Only real calendar years reach this point, and they need a year dimension table.
		if (yearTable == null)
			return null;

		String exp = yearTable.getDimFormatExp();
		if (exp == null || exp.length() == 0) {
			// 没有配置日期时间维表的表达式
			return new ValueWord(yValue, yearTable);
		}

		// "?1" is replaced before the bare '?'. Done the other way round, "?1" would become the
		// value followed by a stray 1.
		exp = Tokenizer.replace(exp, "?1", yValue, true);
		exp = Tokenizer.replace(exp, '?', yValue, true);
		return new ValueWord(exp, yearTable);
	}

	public ValueWord newSeasonValue(String sValue) {
		// Returns null unless a season table exists and the value parses to 1..4. It does not fall
		// back to the year-season table.
		if (seasonTable == null)
			return null;

		try {
			int season = Integer.parseInt(sValue);
			if (season < 1 || season > 4) {
				// 季值为1到4之间
				return null;
			}
		} catch (NumberFormatException ex) {
			//data to convert is not number
			return null;
		}

		String exp = seasonTable.getDimFormatExp();
		if (exp == null || exp.length() == 0) {
			// 没有配置日期时间维表的表达式
			return new ValueWord(sValue, seasonTable);
		}

		exp = Tokenizer.replace(exp, "?1", sValue, true);
		exp = Tokenizer.replace(exp, '?', sValue,true);
		return new ValueWord(exp, seasonTable);
	}

	/**
	 * The month table is preferred. Without it, the year-month table is used with the current year
	 * filled in for ?1, and that fallback requires a format expression, whereas the month table
	 * accepts the bare value.
	 */
	public ValueWord newMonthValue(String mValue) {
		if (monthTable != null) {
			try {
				int month = Integer.parseInt(mValue);
				if (month < 1 || month > 12) {
					// 月值为1到12之间！
					return null;
				}
			} catch (NumberFormatException ex) {
				//data to convert is not number
				return null;
			}
			String exp = monthTable.getDimFormatExp();
			if (exp == null || exp.length() == 0) {
				// 没有配置日期时间维表的表达式
				return new ValueWord(mValue, monthTable);
			}

			exp = Tokenizer.replace(exp, "?1", mValue, true);
			exp = Tokenizer.replace(exp, '?', mValue,true);
			return new ValueWord(exp, monthTable);
		}

		if (yearMonthTable != null) {
			try {
				int month = Integer.parseInt(mValue);
				if (month < 1 || month > 12) {
					// 月值为1到12之间！
					return null;
				}
			} catch (NumberFormatException ex) {
				//data to convert is not number
				return null;
			}
			String exp = yearMonthTable.getDimFormatExp();
			if (exp == null || exp.length() == 0) {
				// 没有配置日期时间维表的表达式，命名不符合规范
				return null;
			}

			// Calendar.getInstance uses the default time zone and locale, so the year filled in is
			// the local current year.
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			String yValue = Integer.toString(year);
			exp = Tokenizer.replace(exp, "?1", yValue, true);
			exp = Tokenizer.replace(exp, "?2", mValue, true);
			return new ValueWord(exp, yearMonthTable);
		}

		// 无法在日期维表中找到与用户输入匹配的值！
		return null;
	}

	/**
	 * Same scheme as newMonthValue: the day table is preferred, otherwise the date table is filled
	 * with the current year and month.
	 */
	public ValueWord newDayValue(String dValue) {
		if (dayTable != null) {
			try {
				int day = Integer.parseInt(dValue);
				if (day < 1 || day > 31) {
					// 日值为1到31之间
					return null;
				}
			} catch (NumberFormatException ex) {
				//data to convert is not number
				return null;
			}
			String exp = dayTable.getDimFormatExp();
			if (exp == null || exp.length() == 0) {
				// 没有配置日期时间维表的表达式
				return new ValueWord(dValue, dayTable);
			}

			exp = Tokenizer.replace(exp, "?1", dValue, true);
			exp = Tokenizer.replace(exp, '?', dValue,true);
			return new ValueWord(exp, dayTable);
		}

		if (dateTable != null) {
			try {
				int day = Integer.parseInt(dValue);
				if (day < 1 || day > 31) {
					// 日值为1到31之间
					return null;
				}
			} catch (NumberFormatException ex) {
				//data to convert is not number
				return null;
			}
			String exp = dateTable.getDimFormatExp();
			if (exp == null || exp.length() == 0) {
				// 没有配置日期时间维表的表达式，命名不符合规范
				return null;
			}

			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			// Calendar.MONTH counts January as 0, so one is added to get 1..12 for ?2.
			month++;
			String yValue = Integer.toString(year);
			String mValue = Integer.toString(month);
			exp = Tokenizer.replace(exp, "?1", yValue, true);
			exp = Tokenizer.replace(exp, "?2", mValue, true);
			exp = Tokenizer.replace(exp, "?3", dValue, true);

			return new ValueWord(exp, dateTable);
		}

		// 无法在日期维表中找到与用户输入匹配的值！
		return null;
	}

	/**
	 * 创建新的年月值，年份小于1900或月份不合法时作为时间间隔
	 * @param yValue 年值
	 * @param mValue 月值
	 * @return 值词
	 */
	public ValueWord newYearMonthValue(String yValue, String mValue) {
		try {
			int year = Integer.parseInt(yValue);
			int month = Integer.parseInt(mValue);
			// Out-of-range parts turn into a month count instead of failing. For example, "1","6"
			// gives itx(null,0,18), and "2020","13" gives itx(null,0,24253). This branch does not
			// need the year-month table.
			if (year < MIN_YEAR || month < 1 || month > 12) {
				String interval = "itx(null,0," + String.valueOf(year * 12 + month) + ")";
				ValueWord word = new ValueWord(interval);
				word.setDataType(DATATYPE_TIMEINTERVAL);
				return word;
			}
		} catch (NumberFormatException ex) {
			//data to convert is not number
			return null;
		}

		if (yearMonthTable == null)
			return null;

		String exp = yearMonthTable.getDimFormatExp();
		if (exp == null || exp.length() == 0) {
			// 没有配置日期时间维表的表达式，命名不符合规范
			return null;
		}

		exp = Tokenizer.replace(exp, "?1", yValue, true);
		exp = Tokenizer.replace(exp, "?2", mValue, true);
		return new ValueWord(exp, yearMonthTable);
	}

	public ValueWord newYearSeasonValue(String yValue, String sValue) {
		if(yearSeasonTable==null)
			return null;

		try {
			int year = Integer.parseInt(yValue);
			int season = Integer.parseInt(sValue);
			// Unlike newYearMonthValue, invalid parts give null here rather than an interval.
			if (year < MIN_YEAR || season < 1 || season > 4) {
				// 年小于1900或季值不在1到4之间
				return null;
			}
		} catch (NumberFormatException ex) {
			//data to convert is not number
			return null;
		}

		String exp = yearSeasonTable.getDimFormatExp();
		if(exp==null||exp.length()==0) {
			// 没有配置日期时间维表的表达式，命名不符合规范
			return null;
		}

		exp = Tokenizer.replace(exp, "?1", yValue, true);
		exp = Tokenizer.replace(exp, "?2", sValue, true);
		return new ValueWord(exp, yearSeasonTable);
	}

	/**
	 * 创建新的日期值。
	 * @param String yValue，mValue，dValue；年月日的值
	 * @return 值词
	 */
	public ValueWord newDateValue(String yValue, String mValue, String dValue) {
		if(dateTable==null)
			return null;
		try {
			int year = Integer.parseInt(yValue);
			int month = Integer.parseInt(mValue);
			int day = Integer.parseInt(dValue);
			// Each part is only range-checked, so a day such as 31 is accepted in any month.
			if (year < MIN_YEAR || month < 1 || month > 12 || day < 1 || day > 31) {
				// 年月日的值不合法
				return null;
			}
		} catch (NumberFormatException ex) {
			//data to convert is not number
			return null;
		}

		String exp = dateTable.getDimFormatExp();
		if (exp == null || exp.length() == 0) {
			// 没有配置日期时间维表的表达式，命名不符合规范
			return null;
		}

		exp = Tokenizer.replace(exp, "?1", yValue, true);
		exp = Tokenizer.replace(exp, "?2", mValue, true);
		exp = Tokenizer.replace(exp, "?3", dValue, true);

		return new ValueWord(exp, dateTable);
	}

	/**
	 * 创建新的时间值
	 * @param yValue 年值
	 * @param mValue 月值
	 * @param dValue 日值
	 * @param hValue 时值
	 * @param miValue 分值
	 * @param sValue 秒值
	 * @return 值词
	 */
	public ValueWord newDateTimeValue(String yValue, String mValue,
			String dValue, String hValue, String miValue, String sValue) {
		if (dateTimeTable == null) {
			return null;
		}

		try {
			int year = Integer.parseInt(yValue);
			int month = Integer.parseInt(mValue);
			int day = Integer.parseInt(dValue);
			int hour = Integer.parseInt(hValue);
			int minute = Integer.parseInt(miValue);
			int second = Integer.parseInt(sValue);
			// Hour must be 0..23 and minute and second 0..59; days are not checked against the
			// month.
			if (year < MIN_YEAR || month < 1 || month > 12 || day < 1 ||
					day > 31 || hour < 0 || hour > 23 || minute < 0 || minute > 59 ||
					second < 0 || second > 59) {
				// 日期时间的值不合法
				return null;
			}
		} catch (NumberFormatException ex) {
			//data to convert is not number
			return null;
		}
		String exp = dateTimeTable.getDimFormatExp();
		if (exp == null || exp.length() == 0) {
			//未指定日期时间维表的表达式，命名不符合规范
			return null;
		}
		// Placeholders ?1 to ?6 are the year, month, day, hour, minute and second.
		exp = Tokenizer.replace(exp, "?1", yValue, true);
		exp = Tokenizer.replace(exp, "?2", mValue, true);
		exp = Tokenizer.replace(exp, "?3", dValue, true);
		exp = Tokenizer.replace(exp, "?4", hValue, true);
		exp = Tokenizer.replace(exp, "?5", miValue, true);
		exp = Tokenizer.replace(exp, "?6", sValue, true);
		return new ValueWord(exp, dateTimeTable);
	}

	/**
	 * 获取模式与指定名称匹配的维表
	 *
	 * @param name 名称
	 * @return 维表
	 */
	public Table getPattern(String name) {
		// Returns the first pattern table, in dimension list order, whose pattern matches the
		// whole name; matches() requires the full string, not a substring.
		Matcher matcher;
		if (patternTables == null)
			return null;

		Table table;
		Pattern pattern;
		for (int i = 0; i < patternTables.size(); i++) {
			table = patternTables.get(i);
			pattern = table.getDimCompilePattern();
			matcher = pattern.matcher(name);
			if (matcher.matches()) {
				return table;
			}
		}
		return null;
	}

	/**
	 * 从指定的位置扫描计量词
	 *
	 * @param s
	 *            字符串
	 * @param startPos
	 *            起始位置
	 * @return 计量词
	 */
	public MeasureWord scanMeasureWord(String s, int startPos) {
		if (measureWordList != null)
			for (MeasureWord measureWord : measureWordList) {
				String name = measureWord.getName();
				// The first word in list order that appears at startPos wins, so a shorter name
				// listed before a longer one sharing its prefix hides the longer one.
				// regionMatches returns false, rather than throwing, when the name would run past
				// the end of s.
				if (s.regionMatches(startPos, name, 0, name.length())) {
					return measureWord;
				}
			}
		return null;
	}

	public AggrWord getDefaultSumWord() {
		return defaultSumWord;
	}

	void setDefaultSumWord(AggrWord defaultSumWord) {
		this.defaultSumWord = defaultSumWord;
	}

	public AggrWord getDefaultMaxWord() {
		return defaultMaxWord;
	}

	public void setDefaultMaxWord(AggrWord defaultMaxWord) {
		this.defaultMaxWord = defaultMaxWord;
	}

	public RelationWord getDefaultEqualWord() {
		return defaultEqualWord;
	}

	void setDefaultEqualWord(RelationWord defaultEqualWord) {
		this.defaultEqualWord = defaultEqualWord;
	}

	/**
	 * 根据指定的词ID得到计量词词
	 *
	 * @param id
	 *            词ID
	 * @return 计量词
	 */
	public MeasureWord getMeasureWord(String id) {
		for (MeasureWord measureWord : measureWordList) {
			// Matching is exact string equality on the name.
			if (measureWord.getName().equals(id))
				return measureWord;
		}
		return null;
	}

	public ConjWord getDefaultAndWord() {
		if (defaultAndWord == null) {
			// Created on first use when no default conjunction was set, so this getter never
			// returns null.
			defaultAndWord = new ConjWord("并且", ConjWord.AND);
		}
		return defaultAndWord;
	}

	void setDefaultAndWord(ConjWord defaultAndWord) {
		this.defaultAndWord = defaultAndWord;
	}

	/**
	 * 分词
	 * @param query 待分词的字符串
	 * @return 查询信息
	 */
	public List<QueryInfo> query(String query) {
		// A new Sentence is built for every call; it analyzes the query against this lexicon's
		// words and tables.
		Sentence sentence = new Sentence(this, query);
		return sentence.analyze();
	}

	/**
	 * @return the measureWordList
	 */
	public List<MeasureWord> getMeasureWordList() {
		return measureWordList;
	}

	/**
	 * @param measureWordList the measureWordList to set
	 */
	public void setMeasureWordList(List<MeasureWord> measureWordList) {
		this.measureWordList = measureWordList;
	}

	/**
	 * 词的种类---默认
	 */
	public final static String DATATYPE_DEFAULT_DISP = SearchMessage.get().getMessage("lexicon.dtdefault");

	/**
	 * 词的种类---数值
	 */
	public final static String DATATYPE_NUMBER_DISP = SearchMessage.get().getMessage("lexicon.dtnumber");

	/**
	 * 词的种类---日期
	 */
	public final static String DATATYPE_DATE_DISP = SearchMessage.get().getMessage("lexicon.dtdate");

	/**
	 * 词的种类---字符串
	 */
	public final static String DATATYPE_STRING_DISP = SearchMessage.get().getMessage("lexicon.dtstr");

	/**
	 * 词的种类---布尔
	 */
	public final static String DATATYPE_BOOL_DISP = SearchMessage.get().getMessage("lexicon.dtbool");

	/**
	 * 根据词的种类标志获取词的种类描述
	 * @param dataType 词的种类标志
	 * @return 词的种类描述
	 */
	public static String getDataTypeString(int dataType) {
		switch (dataType) {
		case DATATYPE_NUMBER:
			return DATATYPE_NUMBER_DISP;
		case DATATYPE_DATE:
			return DATATYPE_DATE_DISP;
		case DATATYPE_STRING:
			return DATATYPE_STRING_DISP;
		case DATATYPE_BOOL:
			return DATATYPE_BOOL_DISP;
		// DATATYPE_TIMEINTERVAL and any unknown code fall through to the default description.
		default:
			return DATATYPE_DEFAULT_DISP;
		}
	}

	/**
	 * @return the tableViewList
	 */
	public List<TableView> getTableViewList() {
		return tableViewList;
	}

	/**
	 * @param tableViewList the tableViewList to set
	 */
	public void setTableViewList(List<TableView> tableViewList) {
		this.tableViewList = tableViewList;
	}

	/**
	 * 获取指定名称对应的表视图
	 * @param tableName 表名称
	 * @return 表视图
	 */
	public TableView getTableView(String tableName) {
		for(TableView table : tableViewList) {
			// Returns the first view whose isEquals accepts the name.
			if(table.isEquals(tableName)) {
				return table;
			}
		}
		return null;
	}

	/**
	 * 根据对应维表获取相应的表视图
	 * @param table 维表
	 * @return 表视图
	 */
	public TableView getTableView(Table table) {
		for(TableView tv : tableViewList) {
			// Compared by identity, so the argument must be the same Table instance held by the
			// view.
			if(tv.getTable() == table) {
				return tv;
			}
		}
		return null;
	}

	public static String getDimJSON(Field dim)
	{
		// Produces a JSON fragment: the field's table name in double quotes, or the literal null.
		if(dim!=null) return "\""+dim.getTable().getName()+"\"";
		else return "null";
	}

	/**
	 * 获取指定表名及指标名的指标
	 * @param tableName 表名称
	 * @param metricName 指标名称
	 * @return 指标
	 */
	public Metric getMetric(String tableName ,String metricName) {
		// Looks up the view by table name, then asks that view for the metric.
		TableView tableView = getTableView(tableName);
		return tableView.getMetric(metricName);
	}
	
	/**
	 * 设置数据库配置
	 * @param dbConfig 数据库配置
	 * @param isRalbetixDQL 是否是SPL
	 */
	public void setDBConfig(DBConfig dbConfig, boolean isRalbetixDQL) {
		this.dbConfig = dbConfig;
		this.ralbetixDql = isRalbetixDQL;
	}
	
	/**
	 * 设置数据库会话工厂
	 * @param dbsf 数据库会话工厂
	 * @param isRalbetixDQL 是否是SPL
	 */
	public void setDBSessionFactory(ISessionFactory dbsf, boolean isRalbetixDQL) {
		this.sessionFactory = dbsf;
		this.ralbetixDql = isRalbetixDQL;
	}
	
	/**
	 * 返回是否是SPL的DQL
	 * @return true：SPL的DQL，false：否
	 */
	public boolean isRalbetixDQL() {
		return ralbetixDql;
	}
	
	/**
	 * 执行DQL语句，优先使用数据库配置，其次使用会话工厂
	 * @param dql DQL语句
	 * @param paramList 参数内容
	 * @return 游标，未设置数据源时返回null
	 */
	public ICursor executeDQL(String dql, List<Object> paramList) {
		try {
			// The DB config wins when both sources are set. Any failure is rethrown as RQException
			// with the same message, and null is returned when neither source is set.
			if(this.dbConfig != null){
				return QueryUtils.dqlQuery(dbConfig, dql, paramList);
			}else if(this.sessionFactory != null) {
				return QueryUtils.dqlQuery(sessionFactory, dql, paramList);
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(),e);
		}
		
		return null;
	}
}
