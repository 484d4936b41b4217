/*
 * Turns a natural-language query sentence into word units, using a vocabulary grouped by word
 * length and the dimension tables of a logic model. The caller sets the model and word arrays,
 * then calls prepare(), which picks out the year, month, day, season and date-time dimensions and
 * the dimensions that have a match pattern. matchSentenceUnit scans from a start position and
 * tries candidates in turn: numbers and dates (matchNumberUnit, which calls matchDateUnit first
 * for leading digits), then the pattern dimensions via findDimTable, then a longest-match
 * dictionary lookup via matchWordGroup. The result is one WordUnit whose alternatives share the
 * longest span found. query hands this instance to a new SentenceParser, which reads the shared
 * state.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.Env;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The instance keeps mutable lookup state filled by the setters and prepare; the match methods
 * only read it, except getDefaultConjWord, which creates its default on first use.
 */
public class Lexicon {
    /**
     * These are non-final static int codes passed to ValueWord.setDataType; the shown code only
     * sets DATATYPE_NUMBER, for numeric value words.
     */
    public static int DATATYPE_DEFAULT = 0; // 无
    public static int DATATYPE_NUMBER = 1; // 数字
    public static int DATATYPE_DATE = 8; // 日期
    public static int DATATYPE_STRING = 11; // 字符串
    public static int DATATYPE_BOOL = 12; // 布尔

    // 维表逻辑模型
    private LogicMetaData logicMetaData;
    // 词库，按词长分组
    private WordGroup[][] wordArrays;

    // 日期时间：yyyy-MM-dd hh:mm:ss
    private Table dateTimeDim;
    // 日期：yyyy-MM-dd
    private Table yearMonthDayDim;
    // 年月：yyyy-MM
    private Table yearMonthDim;
    // 年季度
    private Table yearSeasonDim;
    // 季度
    private Table seasonDim;
    // 日：dd
    private Table dayDim;
    // 月份：MM
    private Table monthDim;
    // 年份：yyyy
    private Table yearDim;

    // 计量单位列表
    private List<MeasureWord> measureWords;
    // 有匹配模式的维表，用于解析数据值
    private ArrayList<Table> dimTables;

    /**
     * Stays null until setDefaultAggrWord is called; nothing here creates it.
     */
    private AggrWord defaultAggrWord;
    /**
     * Stays null until setDefaultRelationWord is called.
     */
    private RelationWord defaultRelationWord;
    /**
     * Created lazily by getDefaultConjWord when nothing was set.
     */
    private ConjWord defaultConjWord;

    // 表名词表
    private HashMap<Table, TableWord> tableWordMap = new HashMap<Table, TableWord>();

    /**
     * 构造函数
     */
    public Lexicon() {
    }

    /**
     * 构造函数
     * 
     * @param lmd 维表逻辑模型
     */
    public Lexicon(LogicMetaData lmd) {
        // Only stores the model; prepare() must still run before date or pattern values can be
        // matched.
        logicMetaData = lmd;
    }

    public LogicMetaData getLogicMetaData() {
        return logicMetaData;
    }

    /**
     * Replacing the model does not rerun prepare, so the date and pattern fields keep reflecting
     * the previous model until prepare is called again.
     */
    public void setLogicMetaData(LogicMetaData lmd) {
        logicMetaData = lmd;
    }

    /**
     * Row k holds the words whose name is k characters long, and row k may be null. Each row must
     * be sorted ascending by String.compareTo, because binarySearch uses that order and not
     * collate. Words as long as or longer than the array length can never be found.
     */
    protected void setWordArrays(WordGroup[][] wordArrays) {
        this.wordArrays = wordArrays;
    }

    /**
     * 准备语义分析所需的资源，搜集日期相关的维表以及有匹配模式的维表
     */
    protected void prepare() {
        // Without a model nothing is collected: dimTables stays null, so findDimTable returns null
        // and every date maker returns null.
        if (logicMetaData != null) {
            // The pattern list is rebuilt on each call, but a date field is only assigned when its
            // type appears, so a field set by an earlier call keeps its old table.
            dimTables = new ArrayList<Table>();

            List<Table> dimList = logicMetaData.getDimList();
            if (dimList != null) {
                int size = dimList.size();
                for (int i = 0; i < size; i++) {
                    Table dimTable = dimList.get(i);

                    // If several dimensions share a type, the last one in the list wins that
                    // field.
                    int type = dimTable.getDimType();
                    switch (type) {
                        case Table.DIM_Y: // 年
                            yearDim = dimTable;
                            break;
                        case Table.DIM_M: // 月
                            monthDim = dimTable;
                            break;
                        case Table.DIM_D: // 日
                            dayDim = dimTable;
                            break;
                        case Table.DIM_YM: // 年月
                            yearMonthDim = dimTable;
                            break;
                        case Table.DIM_YMD: // 年月日
                            yearMonthDayDim = dimTable;
                            break;
                        case Table.DIM_YMD_HMIS: // 日期时间
                            dateTimeDim = dimTable;
                            break;
                        case Table.DIM_S: // 季度
                            seasonDim = dimTable;
                            break;
                        case Table.DIM_YS: // 年季度
                            yearSeasonDim = dimTable;
                            break;
                        default:
                            break;
                    }

                    // Only tables with a compiled pattern are kept, and findDimTable tries them in
                    // this list order, so earlier dimensions take priority.
                    Pattern pattern = dimTable.getDimCompilePattern();
                    if (pattern != null) {
                        dimTables.add(dimTable);
                    }
                }
            }
        }
    }

    // 按环境的排序规则比较字符串
    static int collate(String s1, String s2) {
        // Uses the environment's collator for locale-aware ordering; the word lookup here does not
        // go through it.
        return Env.getCollator().compare(s1, s2);
    }

    // 折半查找
    private static WordGroup binarySearch(WordGroup[] wordArray, String id) {
        // Standard binary search over one length row; an empty row gives high = -1, so the loop is
        // skipped and the result is null.
        int low = 0;
        int high = wordArray.length - 1;

        while (low <= high) {
            // The unsigned shift halves the sum even if low + high passes Integer.MAX_VALUE, so
            // mid cannot go negative.
            int mid = (low + high) >>> 1;
            // Exact code-point order via compareTo: the row must be sorted the same way, or
            // matches are missed.
            int cmp = wordArray[mid].getWordName().compareTo(id);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return wordArray[mid];
            }
        }
        return null;
    }

    /**
     * 从名字的完整长度逐步缩短到minLen，取最长匹配的词
     * 
     * @param name 待匹配的字符串
     * @param minLen 最小长度
     * @return 最大匹配的词
     */
    private WordGroup matchWordGroup(String name, int minLen) {
        // Tries the whole name first, then ever shorter prefixes. The last length tried equals
        // minLen. Example: for name "abcd" and minLen 1, it looks up "abcd" in row 4, then "abc"
        // in row 3, "ab" in row 2 and "a" in row 1, and returns the first hit. If the name is no
        // longer than minLen, only the full name is tried.
        int wordLen = name.length();
        int maxWordLen = wordArrays.length;
        // Skips the lookup when the name is longer than any stored word or when no word of that
        // length exists.
        if (wordLen < maxWordLen && wordArrays[wordLen] != null) {
            WordGroup wordGroup = binarySearch(wordArrays[wordLen], name);
            if (wordGroup != null) {
                return wordGroup;
            }
        }

        while (wordLen > minLen) {
            wordLen--;
            name = name.substring(0, wordLen);

            if (wordLen < maxWordLen && wordArrays[wordLen] != null) {
                WordGroup wordGroup = binarySearch(wordArrays[wordLen], name);
                if (wordGroup != null) {
                    return wordGroup;
                }
            }
        }
        return null;
    }

    /**
     * 前向匹配句子单元
     * 
     * @param sentence 句子
     * @param startPos 开始扫描位置
     * @return 句子单元
     */
    WordUnit matchSentenceUnit(String sentence, int startPos) {
        // A number or date unit is tried first, so "3月" becomes a month value before any
        // dictionary word is considered. startPos must be inside the sentence, because
        // matchNumberUnit reads the character there.
        WordUnit unit = matchNumberUnit(sentence, startPos);
        // The candidate span grows from the end of the number unit, or from one character past the
        // start, up to the first symbol character. This gives the longest stretch that dictionary
        // and pattern words may cover.
        int endPos = unit == null ? startPos + 1 : unit.getEndPos();
        int len = sentence.length();
        for (; endPos < len; endPos++) {
            char c = sentence.charAt(endPos);
            if (Analyzer.isSymbol(c)) {
                break;
            }
        }

        String name = sentence.substring(startPos, endPos);
        // The whole span is tested against every dimension pattern; a hit becomes a value word
        // whose expression is the span in double quotes.
        Table pattern = findDimTable(name);
        ValueWord valueWord;
        if (pattern != null) {
            valueWord = new ValueWord(name, '"' + name + '"', pattern);
            // With no number unit, or one that ends before the span, the pattern word covers more
            // text and replaces it. When both end at the same place, the pattern word is kept as
            // an alternative in the same unit.
            if (unit == null) {
                unit = new WordUnit(valueWord);
                unit.setSentencePos(sentence, startPos, endPos);
            } else if (unit.getEndPos() == endPos) {
                unit.addWord(valueWord);
            } else {
                unit = new WordUnit(valueWord);
                unit.setSentencePos(sentence, startPos, endPos);
            }
        }

        if (unit == null) {
            // With no unit yet, any dictionary word of one character or more may match. Its length
            // sets the unit's end, so the span may shrink back to the word.
            WordGroup wordGroup = matchWordGroup(name, 1);
            if (wordGroup != null) {
                endPos = startPos + wordGroup.getWordName().length();
                unit = new WordUnit(sentence, startPos, endPos, wordGroup);
            }
        } else {
            int minEndPos = unit.getEndPos();
            // minLen is the current unit's length, so only dictionary words at least as long as
            // what is already matched are considered.
            WordGroup wordGroup = matchWordGroup(name, minEndPos - startPos);
            if (wordGroup != null) {
                endPos = startPos + wordGroup.getWordName().length();
                // A longer dictionary word replaces the unit, because the longest match wins. One
                // of equal length is added as another reading of the same span.
                if (endPos > minEndPos) { // 说明匹配到更长的
                    unit = new WordUnit(sentence, startPos, endPos, wordGroup);
                } else {
                    unit.addWords(wordGroup);
                }
            }
        }
        return unit;
    }

    /**
     * 构造年值词
     * 
     * @param yValue 年值字符串
     * @return 值词
     */
    private ValueWord makeYear(String yValue) {
        // Year values need a year dimension; without one, "Y年" is not turned into a value here.
        if (yearDim == null) {
            return null;
        }

        try {
            int year = Integer.parseInt(yValue);
            // Years below 1900 are rejected, so a short count such as "12年" is not read as a year.
            // Non-integer text makes parseInt throw and also gives null.
            if (year < 1900) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // With no format expression the typed text itself is the value. Otherwise "?1" is handled
        // before the bare '?'. Doing the bare '?' first would also hit the '?' of "?1" and leave a
        // stray "1" behind.
        String exp = yearDim.getDimFormatExp();
        if (exp == null || exp.length() == 0) {
            return new ValueWord(yValue, yearDim);
        } else {
            exp = Tokenizer.replace(exp, "?1", yValue, true);
            exp = Tokenizer.replace(exp, '?', yValue, true);
            return new ValueWord(exp, yearDim);
        }
    }

    /**
     * 构造季值词
     * 
     * @param sValue 季值字符串
     * @return 值词
     */
    private ValueWord makeSeason(String sValue) {
        // Season values need a season dimension; only 1 to 4 are accepted.
        if (seasonDim == null) {
            return null;
        }

        try {
            int season = Integer.parseInt(sValue);
            if (season < 1 || season > 4) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        String exp = seasonDim.getDimFormatExp();
        if (exp == null || exp.length() == 0) {
            return new ValueWord(sValue, seasonDim);
        } else {
            exp = Tokenizer.replace(exp, "?1", sValue, true);
            exp = Tokenizer.replace(exp, '?', sValue, true);
            return new ValueWord(exp, seasonDim);
        }
    }

    /**
     * 构造月值词
     * 
     * @param mValue 月值字符串
     * @return 值词
     */
    private ValueWord makeMonth(String mValue) {
        // A month dimension is preferred. The month text is used as typed, so "3" and "03" give
        // different values.
        if (monthDim != null) {
            try {
                int month = Integer.parseInt(mValue);
                if (month < 1 || month > 12) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            String exp = monthDim.getDimFormatExp();
            if (exp == null || exp.length() == 0) {
                return new ValueWord(mValue, monthDim);
            } else {
                exp = Tokenizer.replace(exp, "?1", mValue, true);
                exp = Tokenizer.replace(exp, '?', mValue, true);
                return new ValueWord(exp, monthDim);
            }
        } else if (yearMonthDim != null) {
            try {
                int month = Integer.parseInt(mValue);
                if (month < 1 || month > 12) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            String exp = yearMonthDim.getDimFormatExp();
            if (exp == null || exp.length() == 0) {
                return null;
            } else {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);

                String yValue = Integer.toString(year);
                exp = Tokenizer.replace(exp, "?1", yValue, true);
                exp = Tokenizer.replace(exp, "?2", mValue, true);
                return new ValueWord(exp, yearMonthDim);
            }
        }
        return null;
    }

    /**
     * 构造日值词
     * 
     * @param dValue 日字符串
     * @return 值词
     */
    private ValueWord makeDay(String dValue) {
        // Days 1 to 31 are accepted without checking the month, so "31日" passes even when the
        // month has 30 days.
        if (dayDim != null) {
            try {
                int day = Integer.parseInt(dValue);
                if (day < 1 || day > 31) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            String exp = dayDim.getDimFormatExp();
            if (exp == null || exp.length() == 0) {
                return new ValueWord(dValue, dayDim);
            } else {
                exp = Tokenizer.replace(exp, "?1", dValue, true);
                exp = Tokenizer.replace(exp, '?', dValue, true);
                return new ValueWord(exp, dayDim);
            }
        } else if (yearMonthDayDim != null) {
            try {
                int day = Integer.parseInt(dValue);
                if (day < 1 || day > 31) {
                    return null;
                }
            } catch (NumberFormatException e) {
                return null;
            }

            String exp = yearMonthDayDim.getDimFormatExp();
            if (exp == null || exp.length() == 0) {
                return null;
            } else {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;

                String yValue = Integer.toString(year);
                String mValue = Integer.toString(month);

                exp = Tokenizer.replace(exp, "?1", yValue, true);
                exp = Tokenizer.replace(exp, "?2", mValue, true);
                exp = Tokenizer.replace(exp, "?3", dValue, true);
                return new ValueWord(exp, yearMonthDayDim);
            }
        }
        return null;
    }

    /**
     * 构造年月值词
     * 
     * @param yValue 年值字符串
     * @param mValue 月值字符串
     * @return 值词
     */
    private ValueWord makeYearMonth(String yValue, String mValue) {
        // Unlike the single-part makers, the combined makers need a format expression and return
        // null without one; "?1" is the year and "?2" the month.
        if (yearMonthDim == null) {
            return null;
        }

        try {
            int year = Integer.parseInt(yValue);
            int month = Integer.parseInt(mValue);
            if (year < 1900 || month < 1 || month > 12) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        String exp = yearMonthDim.getDimFormatExp();
        if (exp == null || exp.length() == 0) {
            return null;
        } else {
            exp = Tokenizer.replace(exp, "?1", yValue, true);
            exp = Tokenizer.replace(exp, "?2", mValue, true);
            return new ValueWord(exp, yearMonthDim);
        }
    }

    /**
     * 构造年季度值词
     * 
     * @param yValue 年值字符串
     * @param sValue 季值字符串
     * @return 值词
     */
    private ValueWord makeYearSeason(String yValue, String sValue) {
        // Year at least 1900 and season 1 to 4; "?1" and "?2" take year and season.
        if (yearSeasonDim == null) {
            return null;
        }

        try {
            int year = Integer.parseInt(yValue);
            int season = Integer.parseInt(sValue);
            if (year < 1900 || season < 1 || season > 4) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        String exp = yearSeasonDim.getDimFormatExp();
        if (exp == null || exp.length() == 0) {
            return null;
        } else {
            exp = Tokenizer.replace(exp, "?1", yValue, true);
            exp = Tokenizer.replace(exp, "?2", sValue, true);
            return new ValueWord(exp, yearSeasonDim);
        }
    }

    /**
     * 构造年月日值词
     * 
     * @param yValue 年值字符串
     * @param mValue 月值字符串
     * @param dValue 日值字符串
     * @return 值词
     */
    private ValueWord makeYearMonthDay(String yValue, String mValue, String dValue) {
        // Each part is range-checked on its own, so a day of 31 is accepted in any month.
        if (yearMonthDayDim == null) {
            return null;
        }

        try {
            int year = Integer.parseInt(yValue);
            int month = Integer.parseInt(mValue);
            int day = Integer.parseInt(dValue);
            if (year < 1900 || month < 1 || month > 12 || day < 1 || day > 31) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        String exp = yearMonthDayDim.getDimFormatExp();
        if (exp == null || exp.length() == 0) {
            return null;
        } else {
            exp = Tokenizer.replace(exp, "?1", yValue, true);
            exp = Tokenizer.replace(exp, "?2", mValue, true);
            exp = Tokenizer.replace(exp, "?3", dValue, true);
            return new ValueWord(exp, yearMonthDayDim);
        }
    }

    /**
     * 构造日期时间值词
     * 
     * @param yValue 年值字符串
     * @param mValue 月值字符串
     * @param dValue 日值字符串
     * @param hValue 时值字符串
     * @param miValue 分值字符串
     * @param sValue 秒值字符串
     * @return 值词
     */
    private ValueWord makeDateTime(String yValue, String mValue, String dValue, String hValue, String miValue, String sValue) {
        // Needs the date-time dimension; callers pass "00" for missing minute or second parts.
        if (dateTimeDim == null) {
            return null;
        }

        try {
            int year = Integer.parseInt(yValue);
            int month = Integer.parseInt(mValue);
            int day = Integer.parseInt(dValue);
            int hour = Integer.parseInt(hValue);
            int minute = Integer.parseInt(miValue);
            int second = Integer.parseInt(sValue);
            // The accepted ranges are hour 0 to 24 and minute and second 0 to 60, all inclusive.
            if (year < 1900 || month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 24 || minute < 0 || minute > 60 || second < 0 || second > 60) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }

        // "?1" to "?6" take year, month, day, hour, minute and second in that order.
        String exp = dateTimeDim.getDimFormatExp();
        if (exp == null || exp.length() == 0) {
            return null;
        } else {
            exp = Tokenizer.replace(exp, "?1", yValue, true);
            exp = Tokenizer.replace(exp, "?2", mValue, true);
            exp = Tokenizer.replace(exp, "?3", dValue, true);
            exp = Tokenizer.replace(exp, "?4", hValue, true);
            exp = Tokenizer.replace(exp, "?5", miValue, true);
            exp = Tokenizer.replace(exp, "?6", sValue, true);
            return new ValueWord(exp, dateTimeDim);
        }
    }

    /**
     * 查找匹配模式与名字相符的维表
     * 
     * @param name 待匹配的字符串
     * @return 匹配到的维表
     */
    private Table findDimTable(String name) {
        // Null until prepare has run with a model.
        if (dimTables == null) {
            return null;
        }

        for (Table table : dimTables) {
            Pattern pattern = table.getDimCompilePattern();
            pattern.matcher(name);
            // matches() requires the pattern to cover the whole name, not just part of it. The
            // first table in prepare order wins.
            if (pattern.matcher(name).matches()) {
                return table;
            }
        }
        return null;
    }

    /**
     * 匹配计量单位
     * 
     * @param sentence 句子
     * @param startPos 开始扫描位置
     * @return 匹配到的计量单位
     */
    private MeasureWord matchMeasureWord(String sentence, int startPos) {
        // The first word in list order that matches at startPos is taken. If one unit name is a
        // prefix of another, the shorter one wins when it is listed first.
        if (measureWords != null) {
            for (MeasureWord word : measureWords) {
                String name = word.getName();
                // regionMatches returns false when the name runs past the end of the sentence, so
                // no bounds check is needed.
                if (sentence.regionMatches(startPos, name, 0, name.length())) {
                    return word;
                }
            }
        }
        return null;
    }

    /**
     * 匹配数字单元
     * 
     * @param sentence 句子
     * @param startPos 开始扫描位置
     * @return 句子单元
     */
    private WordUnit matchNumberUnit(String sentence, int startPos) {
        // startPos must be less than the sentence length, or charAt throws.
        char c = sentence.charAt(startPos);
        if (c == '-') { // 负号
            // A minus sign is kept only when at least one number character follows; the sign
            // becomes part of the name and the value.
            int end = Tokenizer.scanNumber(sentence, startPos + 1);
            if (end == startPos + 1) { // 单独一个负号
                return null;
            }

            ValueWord valueWord;
            // 数字后跟百分号时转成除以100的表达式
            if (end < sentence.length() && sentence.charAt(end) == '%') {
                String value = "(" + sentence.substring(startPos, end) + "/100)";
                end++;
                String name = sentence.substring(startPos, end);
                valueWord = new ValueWord(name, value);
            } else {
                String value = sentence.substring(startPos, end);
                valueWord = new ValueWord(value);
            }
            valueWord.setDataType(DATATYPE_NUMBER); // 数字

            // 计量单位
            MeasureWord measureWord = matchMeasureWord(sentence, end);
            if (measureWord != null) {
                valueWord.setMeasureWord(measureWord);
                end += measureWord.getName().length();
            }
            return new WordUnit(sentence, startPos, end, valueWord);
        } else if (Character.isDigit(c)) { // 整数或小数

            // 先匹配日期单元
            WordUnit unit = matchDateUnit(sentence, startPos);
            if (unit != null)
                return unit;
            int end = Tokenizer.scanNumber(sentence, startPos);

            // 数字后跟百分号时转成除以100的表达式
            ValueWord valueWord;
            // Same '%' rule as the negative case: "12.5%" gets value "(12.5/100)".
            if (end < sentence.length() && sentence.charAt(end) == '%') {
                String value = "(" + sentence.substring(startPos, end) + "/100)";
                end++;
                String name = sentence.substring(startPos, end);
                valueWord = new ValueWord(name, value);
            } else {
                String value = sentence.substring(startPos, end);
                valueWord = new ValueWord(value);
            }
            valueWord.setDataType(DATATYPE_NUMBER); // 数字

            // 计量单位
            MeasureWord measureWord = matchMeasureWord(sentence, end);
            if (measureWord != null) {
                valueWord.setMeasureWord(measureWord);
                end += measureWord.getName().length();
            }
            return new WordUnit(sentence, startPos, end, valueWord);
        }
        return null;
    }

    /**
     * Either character can close the day part of a date, as in "5日" or "5号".
     */
    private static boolean isDayChar(char c) {
        return c == '日' || c == '号';
    }

    /**
     * 匹配日期单元，支持以年月日时分秒汉字、'-'或'/'分隔的日期，以及单独的年、月、季度、日
     * 
     * @param sentence 句子
     * @param startPos 开始扫描位置
     * @return 句子单元
     */
    private WordUnit matchDateUnit(String sentence, int startPos) {
        // The first number ends at the first separator; if the sentence ends there, there is no
        // suffix to read and no date.
        int end = Tokenizer.scanNumber(sentence, startPos);
        int len = sentence.length();
        if (end == len) {
            return null;
        }

        // Reads Y年M月D日H时M分S秒 from the most detailed form down. Each later part needs at least one
        // digit and its suffix character. The deepest complete form decides which maker runs, and
        // missing minutes or seconds become "00". If that maker returns null, no shorter form is
        // tried and the method ends with null.
        if (sentence.charAt(end) == '年') {
            String yValue = sentence.substring(startPos, end);

            int mEnd = Tokenizer.scanNumber(sentence, end + 1);
            if (mEnd < len && mEnd > end + 1 && sentence.charAt(mEnd) == '月') {
                String mValue = sentence.substring(end + 1, mEnd);

                int dEnd = Tokenizer.scanNumber(sentence, mEnd + 1);
                if (dEnd < len && dEnd > mEnd + 1 && isDayChar(sentence.charAt(dEnd))) {
                    String dValue = sentence.substring(mEnd + 1, dEnd);

                    int hEnd = Tokenizer.scanNumber(sentence, dEnd + 1);
                    if (hEnd < len && hEnd > dEnd + 1 && sentence.charAt(hEnd) == '时') {
                        String hValue = sentence.substring(dEnd + 1, hEnd);

                        int miEnd = Tokenizer.scanNumber(sentence, hEnd + 1);
                        if (miEnd < len && miEnd > hEnd + 1 && sentence.charAt(miEnd) == '分') {
                            String miValue = sentence.substring(hEnd + 1, miEnd);

                            int sEnd = Tokenizer.scanNumber(sentence, miEnd + 1);
                            if (sEnd < len && sEnd > miEnd + 1 && sentence.charAt(sEnd) == '秒') {
                                String sValue = sentence.substring(miEnd + 1, sEnd);
                                ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, miValue, sValue);
                                if (valueWord != null) {
                                    // The name covers the whole matched text, including the final
                                    // suffix character, so the unit ends just after it.
                                    valueWord.setName(sentence.substring(startPos, sEnd + 1));
                                    WordUnit unit = new WordUnit(valueWord);
                                    unit.setSentencePos(sentence, startPos, sEnd + 1);
                                    return unit;
                                }
                            } else {
                                ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, miValue, "00");
                                if (valueWord != null) {
                                    valueWord.setName(sentence.substring(startPos, miEnd + 1));
                                    WordUnit unit = new WordUnit(valueWord);
                                    unit.setSentencePos(sentence, startPos, miEnd + 1);
                                    return unit;
                                }
                            }
                        } else {
                            ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, "00", "00");
                            if (valueWord != null) {
                                valueWord.setName(sentence.substring(startPos, hEnd + 1));
                                WordUnit unit = new WordUnit(valueWord);
                                unit.setSentencePos(sentence, startPos, hEnd + 1);
                                return unit;
                            }
                        }
                    } else {
                        ValueWord valueWord = makeYearMonthDay(yValue, mValue, dValue);
                        if (valueWord != null) {
                            valueWord.setName(sentence.substring(startPos, dEnd + 1));
                            WordUnit unit = new WordUnit(valueWord);
                            unit.setSentencePos(sentence, startPos, dEnd + 1);
                            return unit;
                        }
                    }
                } else {
                    ValueWord valueWord = makeYearMonth(yValue, mValue);
                    if (valueWord != null) {
                        valueWord.setName(sentence.substring(startPos, mEnd + 1));
                        WordUnit unit = new WordUnit(valueWord);
                        unit.setSentencePos(sentence, startPos, mEnd + 1);
                        return unit;
                    }
                }
            } else if (mEnd < len && mEnd > end + 1 && sentence.charAt(mEnd) == '季') {
                String sValue = sentence.substring(end + 1, mEnd);
                ValueWord valueWord = makeYearSeason(yValue, sValue);
                if (valueWord != null) {

                    if (++mEnd < len && sentence.charAt(mEnd) == '度')
                        mEnd++;
                    valueWord.setName(sentence.substring(startPos, mEnd));
                    WordUnit unit = new WordUnit(valueWord);
                    unit.setSentencePos(sentence, startPos, mEnd);
                    return unit;
                } else {
                    // 没有年季度维表时只当作年
                    valueWord = makeYear(yValue);
                    if (valueWord != null) {
                        valueWord.setName(sentence.substring(startPos, end + 1));
                        WordUnit unit = new WordUnit(valueWord);
                        unit.setSentencePos(sentence, startPos, end + 1);
                        return unit;
                    }
                }
            } else {
                ValueWord valueWord = makeYear(yValue);
                if (valueWord != null) {
                    valueWord.setName(sentence.substring(startPos, end + 1));
                    WordUnit unit = new WordUnit(valueWord);
                    unit.setSentencePos(sentence, startPos, end + 1);
                    return unit;
                }
            }
        } else if (sentence.charAt(end) == '-') { // 以'-'分隔的年月日

            int mEnd = Tokenizer.scanNumber(sentence, end + 1);
            if (mEnd == end + 1) { // 没有月部分
                return null;
            }

            String yValue = sentence.substring(startPos, end);
            String mValue = sentence.substring(end + 1, mEnd);

            if (mEnd < len && sentence.charAt(mEnd) == '-') { // 第二个'-'
                int dEnd = Tokenizer.scanNumber(sentence, mEnd + 1);

                String dValue = sentence.substring(mEnd + 1, dEnd);
                // The hour scan starts one character after the day, so any single separator, such
                // as a space, may sit between the date and the time. A colon must follow the hour.
                int hEnd = Tokenizer.scanNumber(sentence, dEnd + 1);
                if (hEnd < len && hEnd > dEnd + 1 && sentence.charAt(hEnd) == ':') {
                    String hValue = sentence.substring(dEnd + 1, hEnd);

                    int miEnd = Tokenizer.scanNumber(sentence, hEnd + 1);
                    String miValue = sentence.substring(hEnd + 1, miEnd);
                    if (miEnd < len && miEnd > hEnd + 1 && sentence.charAt(miEnd) == ':') {
                        int sEnd = Tokenizer.scanNumber(sentence, miEnd + 1);
                        String sValue = sentence.substring(miEnd + 1, sEnd);
                        ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, miValue, sValue);
                        if (valueWord != null) {
                            valueWord.setName(sentence.substring(startPos, sEnd));
                            WordUnit unit = new WordUnit(valueWord);
                            unit.setSentencePos(sentence, startPos, sEnd);
                            return unit;
                        }
                    } else {
                        ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, miValue, "00");
                        if (valueWord != null) {
                            valueWord.setName(sentence.substring(startPos, miEnd));
                            WordUnit unit = new WordUnit(valueWord);
                            unit.setSentencePos(sentence, startPos, miEnd);
                            return unit;
                        }
                    }
                } else {
                    ValueWord valueWord = makeYearMonthDay(yValue, mValue, dValue);
                    if (valueWord != null) {
                        valueWord.setName(sentence.substring(startPos, dEnd));
                        WordUnit unit = new WordUnit(valueWord);
                        unit.setSentencePos(sentence, startPos, dEnd);
                        return unit;
                    }
                }
            } else {
                ValueWord valueWord = makeYearMonth(yValue, mValue);
                if (valueWord != null) {
                    valueWord.setName(sentence.substring(startPos, mEnd));
                    WordUnit unit = new WordUnit(valueWord);
                    unit.setSentencePos(sentence, startPos, mEnd);
                    return unit;
                }
            }
        } else if (sentence.charAt(end) == '/') { // 以'/'分隔的年月日

            int mEnd = Tokenizer.scanNumber(sentence, end + 1);
            if (mEnd == end + 1) { // 没有月部分
                return null;
            }

            String yValue = sentence.substring(startPos, end);
            String mValue = sentence.substring(end + 1, mEnd);

            if (mEnd < len && sentence.charAt(mEnd) == '/') { // 第二个'/'
                int dEnd = Tokenizer.scanNumber(sentence, mEnd + 1);

                String dValue = sentence.substring(mEnd + 1, dEnd);
                int hEnd = Tokenizer.scanNumber(sentence, dEnd + 1);
                if (hEnd < len && hEnd > dEnd + 1 && sentence.charAt(hEnd) == ':') {
                    String hValue = sentence.substring(dEnd + 1, hEnd);

                    int miEnd = Tokenizer.scanNumber(sentence, hEnd + 1);
                    String miValue = sentence.substring(hEnd + 1, miEnd);
                    if (miEnd < len && miEnd > hEnd + 1 && sentence.charAt(miEnd) == ':') {
                        int sEnd = Tokenizer.scanNumber(sentence, miEnd + 1);
                        String sValue = sentence.substring(miEnd + 1, sEnd);
                        ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, miValue, sValue);
                        if (valueWord != null) {
                            valueWord.setName(sentence.substring(startPos, sEnd));
                            WordUnit unit = new WordUnit(valueWord);
                            unit.setSentencePos(sentence, startPos, sEnd);
                            return unit;
                        }
                    } else {
                        ValueWord valueWord = makeDateTime(yValue, mValue, dValue, hValue, miValue, "00");
                        if (valueWord != null) {
                            valueWord.setName(sentence.substring(startPos, miEnd));
                            WordUnit unit = new WordUnit(valueWord);
                            unit.setSentencePos(sentence, startPos, miEnd);
                            return unit;
                        }
                    }
                } else {
                    ValueWord valueWord = makeYearMonthDay(yValue, mValue, dValue);
                    if (valueWord != null) {
                        valueWord.setName(sentence.substring(startPos, dEnd));
                        WordUnit unit = new WordUnit(valueWord);
                        unit.setSentencePos(sentence, startPos, dEnd);
                        return unit;
                    }
                }
            } else {
                ValueWord valueWord = makeYearMonth(yValue, mValue);
                if (valueWord != null) {
                    valueWord.setName(sentence.substring(startPos, mEnd));
                    WordUnit unit = new WordUnit(valueWord);
                    unit.setSentencePos(sentence, startPos, mEnd);
                    return unit;
                }
            }
        } else if (sentence.charAt(end) == '月') { // 月份

            String mValue = sentence.substring(startPos, end);
            ValueWord valueWord = makeMonth(mValue);
            if (valueWord != null) {
                valueWord.setName(sentence.substring(startPos, end + 1));
                WordUnit unit = new WordUnit(valueWord);
                unit.setSentencePos(sentence, startPos, end + 1);
                return unit;
            }
        } else if (sentence.charAt(end) == '季') { // 季度

            String sValue = sentence.substring(startPos, end);
            ValueWord valueWord = makeSeason(sValue);
            if (valueWord != null) {
                if (++end < len && sentence.charAt(end) == '度')
                    end++;
                valueWord.setName(sentence.substring(startPos, end));
                WordUnit unit = new WordUnit(valueWord);
                unit.setSentencePos(sentence, startPos, end);
                return unit;
            }
        } else if (isDayChar(sentence.charAt(end))) { // 日期号

            String dValue = sentence.substring(startPos, end);
            ValueWord valueWord = makeDay(dValue);
            if (valueWord != null) {
                valueWord.setName(sentence.substring(startPos, end + 1));
                WordUnit unit = new WordUnit(valueWord);
                unit.setSentencePos(sentence, startPos, end + 1);
                return unit;
            }
        }

        return null;
    }

    /**
     * 获取默认的聚合词
     * 
     * @return 默认的聚合词
     */
    AggrWord getDefaultAggrWord() {
        return defaultAggrWord;
    }

    /**
     * 设置默认的聚合词
     * 
     * @param defaultSumWord 默认的聚合词
     */
    void setDefaultAggrWord(AggrWord defaultSumWord) {
        this.defaultAggrWord = defaultSumWord;
    }

    /**
     * 获取默认的关系词
     * 
     * @return 默认的关系词
     */
    RelationWord getDefaultRelationWord() {
        return defaultRelationWord;
    }

    /**
     * 设置默认的关系词
     * 
     * @param defaultEqualWord 默认的关系词
     */
    void setDefaultRelationWord(RelationWord defaultEqualWord) {
        this.defaultRelationWord = defaultEqualWord;
    }

    /**
     * 获取默认的连词
     * 
     * @return 默认的连词
     */
    ConjWord getDefaultConjWord() {
        // Created once on first use when no default was set; later calls return the same instance
        // until setDefaultConjWord replaces it.
        if (defaultConjWord == null) {
            defaultConjWord = new ConjWord("并且", 0);
        }
        return defaultConjWord;
    }

    /**
     * 设置默认的连词
     * 
     * @param defaultAndWord 默认的连词
     */
    void setDefaultConjWord(ConjWord defaultAndWord) {
        this.defaultConjWord = defaultAndWord;
    }

    /**
     * 自然语言查询
     * 
     * @param query 查询表达式
     * @return 查询信息
     */
    public List<QueryInfo> query(String query) {
        // A new parser is made on each call, but it works on this lexicon's shared state, so setup
        // and prepare must be done first.
        SentenceParser sentenceParser = new SentenceParser(this, query);
        return sentenceParser.analyze();
    }

    /**
     * 添加表对应的TableWord
     * 
     * @param table 表
     * @param tableWord 表对应的TableWord
     */
    void putTableWord(Table table, TableWord tableWord) {
        // The map is keyed by Table's equals and hashCode; putting the same table again replaces
        // its earlier TableWord.
        tableWordMap.put(table, tableWord);
    }

    /**
     * 表查找TableWord
     * 
     * @param table 表
     * @return 表对应的TableWord
     */
    TableWord getTableWord(Table table) {
        // Returns null for a table that was never registered.
        return tableWordMap.get(table);
    }

    public List<MeasureWord> getMeasureWordList() {
        return measureWords;
    }

    public void setMeasureWordList(List<MeasureWord> measureWordList) {
        // The list order sets the priority used by matchMeasureWord, and a null list means no
        // measure words are matched.
        this.measureWords = measureWordList;
    }
}
