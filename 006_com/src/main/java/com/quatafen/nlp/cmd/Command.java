/*
 * Converts a cell's natural-language expression into an SPL expression. analyze strips an optional
 * leading assignment, then splitUnits tokenises the rest into units: operators and relations,
 * quoted strings, numbers, percentages and dates, bracketed groups that scanParenWord turns
 * recursively into ParenWord phrase lists, lexicon words (adjacent same-named entries form one
 * group unit), cell names and keywords, and leftover identifiers. scanPhrase picks one word per
 * unit and wraps it in a Phrase, and combinePhrase folds the list in a fixed order of passes.
 * combineFunctionPhrase binds what remains to one function call, whose toExpression is the result.
 * Tolerated parameter errors collect in errorList, which is cleared when a function call
 * validates; its first entry is thrown when no phrase remains.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.Context;
import com.quatafen.dm.KeyWord;
import com.quatafen.nlp.config.BoolType;
import com.quatafen.nlp.config.ConjWord;
import com.quatafen.nlp.config.ConstWord;
import com.quatafen.nlp.config.DateTimeValue;
import com.quatafen.nlp.config.DateValue;
import com.quatafen.nlp.config.DefaultValueWord;
import com.quatafen.nlp.config.FunctionWord;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.IdentType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.MacroWord;
import com.quatafen.nlp.config.Method;
import com.quatafen.nlp.config.MethodWord;
import com.quatafen.nlp.config.NotWord;
import com.quatafen.nlp.config.OperatorWord;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.Parameter;
import com.quatafen.nlp.config.RelationWord;
import com.quatafen.nlp.config.SequenceType;
import com.quatafen.nlp.config.TableField;
import com.quatafen.nlp.config.TableFieldWord;
import com.quatafen.nlp.config.TableType;
import com.quatafen.nlp.config.TimeValue;
import com.quatafen.nlp.config.ValueWord;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.config.WordComparator;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * 用自然语言保存的单元格表达式
 *
 */
public class Command {
	/**
	 * English month abbreviations matched case-sensitively by scanMonthYear; the position in the
	 * array plus one is the month number, so "Mar" gives 3.
	 */
	private static final String []MONTHS = {
		"Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
	};
	
	/**
	 * Source of the sorted public word array and of the factories that build value words for
	 * dates, times, numbers and strings; combineWords relies on that array already being in
	 * WordComparator order.
	 */
	private Lexicon lexicon;
	private String command; // 保存的自然语言
	private PgmNormalCell cell; // 当前单元格
	/**
	 * Cell set of the current cell; scanSPLIdent looks up cell names here.
	 */
	private PgmCellSet pcs;
	/**
	 * Only read by newIdentifierWord to map single-quoted display values to real values; it stays
	 * null unless setDimList is called, and then no mapping happens.
	 */
	private List<Dimension> dimList; // 用到的维
	/**
	 * Failures swallowed by the four-argument scanParam for a bare Parameter land here;
	 * combineFunctionPhrase clears the list once a function call validates, and analyze throws the
	 * first entry when no phrase is left.
	 */
	private ArrayList<CommandException> errorList = new ArrayList<CommandException>(); // 表达式解析过程中出现的错误信息
	
	/**
	 * Uses the shared Lexicon instance for every word lookup and value factory.
	 */
	public Command(PgmNormalCell cell, Context ctx) {
		this(Lexicon.getInstance(), cell, ctx);
	}
	
	/**
	 * Converts through the given lexicon instead of the shared one, as the lexicon editor's
	 * search test does with the lexicon it has open.
	 */
	public Command(Lexicon lexicon, PgmNormalCell cell, Context ctx) {
		this.lexicon = lexicon;
		this.cell = cell;
		// The text is read once here, so this object converts the expression as it was at
		// construction.
		this.command = cell.getExpString();
		// The cast requires the cell to belong to a PgmCellSet; any other cell set causes a
		// ClassCastException.
		pcs = (PgmCellSet)cell.getCellSet();
	}
	
	private static boolean isWhitespace(char c) {
		return Character.isWhitespace(c);
	}
	
	private static boolean isDayChar(char c) {
		// Accepts either of the two characters the date scanners treat as a day marker after a
		// number.
		if (c == '日' || c == '号') {
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isHourChar(char c) {
		// Accepts either of the two characters the date and time scanners treat as an hour marker
		// after a number.
		if (c == '时' || c == '点') {
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isQuotation(char c) {
		// Accepts the straight double quote or the opening curly double quote; scanQuotation picks
		// the matching closing mark.
		if (c == '\"' || c == '“') {
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isSingleQuotation(char c) {
		// Accepts the straight single quote or the opening curly single quote; scanQuotation picks
		// the matching closing mark.
		if (c == '\'' || c == '‘') {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isParen(char c) {
		// Has package access; it recognises round, square and full-width round opening brackets,
		// which are the only kinds scanParen can close.
		if (c == '(' || c == '[' || c == '（') {
			return true;
		} else {
			return false;
		}
	}
	
	private static boolean isSymbol(String command, int i) {
		// True when the character at i cannot be part of an identifier; splitUnits uses it on the
		// character before a bracket, where a space counts as a symbol.
		return !isIdentifierPart( command.charAt(i));
	}
	
	/**
	 * 判断一个字符是否可以作为标识符的开始
	 * @param ch 字符
	 * @return true：是，false：否
	 */
	private static boolean isIdentifierStart(char ch) {
		return Character.isJavaIdentifierStart(ch);
	}
	
	/**
	 * 判断一个字符是否可以作为标识符的一部分
	 * @param ch 字符	
	 * @return true：是，false：否
	 */
	private static boolean isIdentifierPart(char ch) {
		// Adds '@' to Java's identifier characters so a name containing '@' scans as one
		// identifier instead of breaking at it.
		return Character.isJavaIdentifierPart(ch) || ch == '@';
	}
	
	/**
	 * 扫描一个标识，即一个由字母/数字或@构成的字符串
	 * @param command 表达式
	 * @param start 
	 * @return 标识的结束位置
	 */
	private static int scanIdentifier(String command, int start) {
		// Returns the index of the first non-identifier character at or after start, or the length
		// when the rest is all identifier characters; for "ab+c" with start 1 it returns 2.
		int len = command.length();
		for (; start < len; ++start) {
			char ch = command.charAt(start);
			if (!isIdentifierPart(ch)) {
				return start;
			}
		}
		
		return start;
	}
	
	/**
	 * 扫描一个标识，即一个由字母/数字或@构成的字符串
	 * @param command 表达式
	 * @param start 
	 * @return 标识的结束位置
	 */
	private static int scanIdent(String command, int start) {
		// Gives the same result as scanIdentifier; callers read a return value equal to start as
		// "no identifier here".
		int len = command.length();
		for (; start < len; ++start) {
			char ch = command.charAt(start);
			if (!isIdentifierPart(ch)) {
				break;
			}
		}
		
		return start;
	}
	
	/**
	 * 扫描一段由双引号或单引号引起来的字符串
	 * @param str 表达式
	 * @param start 
	 * @return 结束引号的位置
	 */
	private static int scanQuotation(String str, int start) {
		// The opening mark at start decides the closing one: straight quotes close with
		// themselves, curly ones with their right-hand counterpart, so a straight quote cannot
		// close a curly string.
		char quote = str.charAt(start);
		char endQuote;
		switch (quote) {
		case '\"':
			endQuote = quote;
			break;
		case '“':
			endQuote = '”';
			break;
		case '\'':
			endQuote = quote;
			break;
		case '‘':
			endQuote = '’';
			break;
		default:
			endQuote = quote;
			break;
		}
		
		int idx = start + 1;
		int len = str.length();
		
		// A backslash skips itself and the next character, so an escaped quote does not end the
		// string; for "a\"b" starting at the first quote the escaped quote is passed and index 5,
		// the final quote, is returned.
		while (true) {
			if (idx < len) {
				char ch = str.charAt(idx);
				if (ch == '\\') {
					idx += 2;
					continue;
				} else if (ch == endQuote) {
					return idx;
				} else {
					idx++;
					continue;
				}
			} else {
				// Running past the end, including a trailing backslash that jumps beyond it, means
				// there is no closing mark.
				MessageManager mm = CommandMessage.get();
				throw new CommandException(mm.getMessage("command.quotationNotMatch"));
			}
		}
	}
	
	/**
	 * 扫描一组由圆括号或方括号引起来的字符串，括号可以嵌套
	 * @param command 表达式
	 * @param start 开括号的位置
	 * @return 闭括号的位置
	 */
	private int scanParen(String command, int start) {
		// The closing character is chosen from the opening one; anything other than '(' or '[' is
		// taken to be the full-width bracket, matching what isParen accepts.
		char c = command.charAt(start);
		char endChar;
		if (c == '(') {
			endChar = ')';
		} else if (c == '[') {
			endChar = ']';
		} else {
			endChar = '）';
		}

		int len = command.length();
		// Quoted text is skipped whole so brackets inside strings do not count, and a nested
		// opening bracket of any kind recurses and resumes after its own close; for "(a[b)c])"
		// from 0 the ')' inside the square brackets is passed over and 7 is returned.
		for (int i = start + 1; i < len; ++i) {
			c = command.charAt(i);
			if (c == endChar) {
				return i;
			} else if (isQuotation(c)) {
				i = scanQuotation(command, i);
			} else if (isSingleQuotation(c)) {
				i = scanQuotation(command, i);
			} else if (isParen(c)) {
				int end = scanParen(command, i);
				if (end == -1) {
					MessageManager mm = CommandMessage.get();
					throw new CommandException(mm.getMessage("command.parenNotMatch"));
				}

				i = end;
			}
		}

		// Reaching the end without the closing character is an error; an unclosed nested bracket
		// raises the same error from the recursive call.
		MessageManager mm = CommandMessage.get();
		throw new CommandException(mm.getMessage("command.parenNotMatch"));
	}
	
	/**
	 * 扫描命令，得到一个数字，先读取整数部分，如果当前位置的下一个字符是点，
	 * 再继续读取小数部分，不支持科学计数法
	 * @param command 命令
	 * @param start 开始扫描的位置
	 * @return 数字后面第一个不是数字的位置
	 */
	public static int scanNumber(String command, int start) {
		// Returns start itself when the first character is neither a digit nor a dot, which
		// callers use as the not-a-number signal; "12.5x" from 0 gives 4, and "7." gives 2 because
		// the dot is consumed even with no fraction digits.
		int len = command.length();
		while (start < len && Character.isDigit(command.charAt(start))) {
			++start;
		}

		if (start < len && command.charAt(start) == '.') {
			++start;
			while (start < len && Character.isDigit(command.charAt(start))) {
				++start;
			}
		}
		
		return start;
	}
	
	/**
	 * 从指定的位置扫描一个年时间值，并且要生成单词，例如：2010年10月10日14时，
	 * 应该生成一个单词，而不是三个单词
	 * @param sentence 指令
	 * @param numStart 数字的开始位置
	 * @param numEnd 年的位置，当指令为2010年时，是年字的位置
	 * @return 年时间值，没有找到则返回空
	 */
	private ValueWord scanYear(String sentence, int numStart, int numEnd) {
		// numEnd is the index of the year character; the scan then tries month, day, an optional
		// morning or afternoon marker, hour, minute and second in that order, builds the most
		// detailed value the text supports, and names the word after exactly the characters
		// consumed so the caller can advance by the name length.
		int len = sentence.length();
		String num = sentence.substring(numStart, numEnd);
		ValueWord valueWord;
		
		// mEnd > numEnd + 1 means at least one digit follows the year character, and mEnd < len
		// guarantees a character after those digits to test as a unit marker.
		int mEnd = scanNumber(sentence, numEnd + 1);
		if (mEnd < len && mEnd > numEnd + 1) { // 有数字
			if (sentence.charAt(mEnd) == '月') {
				String mValue = sentence.substring(numEnd + 1, mEnd);
				int dEnd = scanNumber(sentence, mEnd + 1);
				if (dEnd < len && dEnd > mEnd + 1 && isDayChar(sentence.charAt(dEnd))) { // 天
					String dValue = sentence.substring(mEnd + 1, dEnd);
					// Steps past the day character and at most one space before looking for a time
					// of day.
					dEnd++;
					if (dEnd < len && sentence.charAt(dEnd) == ' ') { // 跳过空格
						dEnd++;
					}
					
					// sign stays -1 without a marker, becomes 0 after the morning marker and 1
					// after the afternoon marker; the two-character marker is only looked for when
					// more than two characters remain after the day.
					int sign = -1;
					if (dEnd + 2 < len) {
						 // 检查有没有上/下午
						if (sentence.charAt(dEnd) == '上' && sentence.charAt(dEnd + 1) == '午') {
							dEnd += 2;
							sign = 0;
						} else if (sentence.charAt(dEnd) == '下' && sentence.charAt(dEnd + 1) == '午') {
							dEnd += 2;
							sign = 1;
						}
					}
					
					int hEnd = scanNumber(sentence, dEnd);
					if (hEnd < len && hEnd > dEnd && isHourChar(sentence.charAt(hEnd))) { // 时
						String hValue = sentence.substring(dEnd, hEnd);
						// Afternoon hours below 12 move to the 24-hour clock, so 3 becomes 15
						// while 12 stays 12.
						if (sign == 1) { // 下午
							int h = Integer.parseInt(hValue);
							if (h < 12) { // 下午是12小时以后，因此加12个小时
								h += 12;
								hValue = Integer.toString(h);
							}
						}
						
						// Minutes and seconds are optional and each needs its marker; missing ones
						// become "00". For "2010年1月2日下午3时30分" the hour becomes 15, minutes "30",
						// seconds "00", and the name covers all 16 characters.
						int miEnd = scanNumber(sentence, hEnd + 1);
						if (miEnd < len && miEnd > hEnd + 1 && sentence.charAt(miEnd) == '分') { // 分
							String miValue = sentence.substring(hEnd + 1, miEnd);
							int sEnd = scanNumber(sentence, miEnd + 1);
							if (sEnd < len && sEnd > miEnd + 1 && sentence.charAt(sEnd) == '秒') { // 秒
								String sValue = sentence.substring(miEnd + 1, sEnd);
								valueWord = lexicon.newDateTimeValue(num, mValue, dValue, 
									hValue, miValue, sValue);
								if (valueWord != null) {
									valueWord.setName(sentence.substring(numStart, sEnd + 1));
									return valueWord;
								}
							} else { // 没有秒
								valueWord = lexicon.newDateTimeValue(num, mValue, dValue, 
									hValue, miValue, "00");
								if (valueWord != null) {
									valueWord.setName(sentence.substring(numStart, miEnd + 1));
									return valueWord;
								}
							}
						} else { // 没有分
							valueWord = lexicon.newDateTimeValue(num, mValue, dValue, 
								hValue, "00", "00");
							if (valueWord != null) {
								valueWord.setName(sentence.substring(numStart, hEnd + 1));
								return valueWord;
							}
						}
					} else { // 没有时
						// Without an hour the morning or afternoon marker is given back and kept
						// out of the date word's name, so the caller rescans it as a separate
						// unit.
						if (sign != -1) { // 有上午/下午字样
							// 去掉上/下午字样
							dEnd -= 2;
						}
						
						valueWord = lexicon.newDateValue(num, mValue, dValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(numStart, dEnd));
							return valueWord;
						}
					}
				} else { // 没有天
					// A month without a day gives a year-month value named through the month
					// character.
					valueWord = lexicon.newYearMonthValue(num, mValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(numStart, mEnd + 1));
						return valueWord;
					}
				}
			} else if (mEnd < len && mEnd > numEnd + 1 && sentence.charAt(mEnd) == '季') {
				String sValue = sentence.substring(numEnd + 1, mEnd);
				valueWord = lexicon.newYearSeasonValue(num, sValue);
				if (valueWord != null) {
					mEnd++;
					if (mEnd < len && sentence.charAt(mEnd) == '度') {
						mEnd++;
					}
					
					valueWord.setName(sentence.substring(numStart, mEnd));
					return valueWord;
				} else {
					valueWord = lexicon.newYearValue(num);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(numStart, numEnd + 1));
						return valueWord;
					}
				}
			} else { // 没有接月字样
				// Digits after the year that carry no month or quarter marker are left for later
				// units; only the year and its marker are consumed.
				valueWord = lexicon.newYearValue(num);
				if (valueWord != null) {
					if (valueWord.getName() == null) { // 没有别名设置别名
						valueWord.setName(sentence.substring(numStart, numEnd + 1));
					}
					
					return valueWord;
				}
			}
		} else {
			// Nothing usable after the year character also gives just the year value.
			valueWord = lexicon.newYearValue(num);
			if (valueWord != null) {
				if (valueWord.getName() == null) { // 没有别名设置别名
					valueWord.setName(sentence.substring(numStart, numEnd + 1));
				}
				
				return valueWord;
			}
		}
		
		// Null when the lexicon rejects every candidate, so scanValue falls back to reading the
		// digits as a plain number.
		return null;
	}
	
	/**
	 * 从指定的位置扫描一个年时间值
	 * @param sentence 指令
	 * @param numStart 数字的开始位置
	 * @param numEnd 年的位置
	 * @param separator 分隔符
	 * @return 年时间值，没有找到则返回空
	 */
	private ValueWord scanYear(String sentence, int numStart, int numEnd, char separator) {
		// Handles forms such as 2010-1-2 and 2010/1/2 with an optional time: numEnd is the first
		// separator, the same separator must follow the month, and ':' separates the time parts,
		// which need no unit markers here.
		ValueWord valueWord;
		
		int mEnd = scanNumber(sentence, numEnd + 1);
		// No digit after the first separator means no date, as in "5-x"; "5-3" also returns null
		// further down because no second separator follows the 3.
		if (mEnd == numEnd + 1) {
			return null;
		}
		
		int len = sentence.length();
		String num = sentence.substring(numStart, numEnd);
		String mValue = sentence.substring(numEnd + 1, mEnd);
		if (mEnd < len && sentence.charAt(mEnd) == separator) {
			// hEnd starts one character past the day digits, the position of the space between
			// date and time.
			int dEnd = scanNumber(sentence, mEnd + 1);
			String dValue = sentence.substring(mEnd + 1, dEnd);
			int hEnd = scanNumber(sentence, dEnd + 1);
			if (hEnd < len && hEnd > dEnd + 1 && sentence.charAt(hEnd) == ':') { // 时
				String hValue = sentence.substring(dEnd + 1, hEnd);
				int miEnd = scanNumber(sentence, hEnd + 1);
				String miValue = sentence.substring(hEnd + 1, miEnd);
				if (miEnd < len && miEnd > hEnd + 1 && sentence.charAt(miEnd) == ':') { // 分
					int sEnd = scanNumber(sentence, miEnd + 1);
					String sValue = sentence.substring(miEnd + 1, sEnd);
					valueWord = lexicon.newDateTimeValue(num, mValue, dValue, 
						hValue, miValue, sValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(numStart, sEnd));
						return valueWord;
					}
				} else { // 没有秒
					// Hours and minutes without seconds default the seconds to "00"; "2010-1-2
					// 8:05" yields hour "8", minutes "05", and the name covers all 13 characters.
					valueWord = lexicon.newDateTimeValue(num, mValue, dValue, 
						hValue, miValue, "00");
					if (valueWord != null) {
						valueWord.setName(sentence.substring(numStart, miEnd));
						return valueWord;
					}
				}
			} else { // 没有时
				// Without a time part the name ends at the day digits, so a following space is not
				// consumed.
				valueWord = lexicon.newDateValue(num, mValue, dValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(numStart, dEnd));
					return valueWord;
				}
			}
		}
		
		// Null also when the second separator is missing, as in 2010-10, so the digits are read as
		// a number and the '-' as an operator.
		return null;
	}
	
	/**
	 * 从指定的位置扫描时间区间
	 * @param sentence 指令
	 * @param numStart 数字的开始位置
	 * @param numEnd 数字的结束位置
	 * @return 时间区间，没有找到则返回空
	 */
	private ValueWord scanTimeInterval(String sentence, int numStart, int numEnd) {
		// 暂不支持时间区间
		return null;
	}
	
	/**
	 * 从指定的位置扫描一个时间值，优先判断是否是时间区间
	 * @param sentence 指令
	 * @param startPos 数字的开始位置
	 * @param end 待决的年/月/日/时的位置，当指令是2010年时是年的位置，20日是日的位置
	 * @return 找到的时间值，没有找到则返回空
	 */
	private ValueWord scanDate(String sentence, int startPos, int end) {
		// Dispatches on the character just after the leading digits: the year character, '-' and
		// '/' go to the year scanners, the month, quarter and day characters build partial dates
		// here, and the hour characters go to scanHour.
		ValueWord valueWord;
		
		int len = sentence.length();
		// Digits that end the sentence have no marker after them and cannot be a date.
		if (end == len) {
			return null;
		}
		
		// 检查是否是时间区间
		valueWord = scanTimeInterval(sentence, startPos, end);
		if (valueWord != null) {
			return valueWord;
		}
		
		if (sentence.charAt(end) == '年') {
			return scanYear(sentence, startPos, end);
		} else if (sentence.charAt(end) == '-'){
			return scanYear(sentence, startPos, end, '-');
		} else if (sentence.charAt(end) == '/') {
			return scanYear(sentence, startPos, end, '/');
		} else if (sentence.charAt(end) == '月') {
			// A month followed by day digits and a day marker becomes a month-day value; otherwise
			// a month value named through the month character.
			String mValue = sentence.substring(startPos, end);
			int dEnd = scanNumber(sentence, end + 1);
			if (dEnd < len && dEnd > end + 1 && isDayChar(sentence.charAt(dEnd))) { // 日
				String dValue = sentence.substring(end + 1, dEnd);
				valueWord = lexicon.newMonthDayValue(mValue, dValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, dEnd + 1));
					return valueWord;
				}
			} else {
				valueWord = lexicon.newMonthValue(mValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, end + 1));
					return valueWord;
				}
			}
		} else if (sentence.charAt(end) == '季') {
			// A quarter value; the optional character after the quarter marker joins the name only
			// when the lexicon accepts the quarter.
			String sValue = sentence.substring(startPos, end);
			valueWord = lexicon.newSeasonValue(sValue);
			if (valueWord != null) {
				end++;
				if (end < len && sentence.charAt(end) == '度') {
					end++;
				}
				
				valueWord.setName(sentence.substring(startPos, end));
				return valueWord;
			}
		} else if (isDayChar(sentence.charAt(end))) { // 日
			String dValue = sentence.substring(startPos, end);
			valueWord = lexicon.newDayValue(dValue);
			if (valueWord != null) {
				valueWord.setName(sentence.substring(startPos, end + 1));
				return valueWord;
			}
		} else if (isHourChar(sentence.charAt(end))) { // 时
			return scanHour(sentence, startPos, end);
		}
		
		// Any other character after the digits, or a lexicon rejection, means no date.
		return null;
	}
	
	/**
	 * 从指定的位置扫描一个时间值
	 * @param sentence 指令
	 * @param numStart 数字的开始位置
	 * @param numEnd 时单词的位置，当指令是22时时，这个参数就等于时的位置
	 * @return 找到的时间值，没有找到则返回空
	 */
	private ValueWord scanHour(String sentence, int numStart, int numEnd) {
		// hour is the digits before the hour character; what follows it picks one of three forms:
		// no digits (hour only), digits ending in the minute marker with optional seconds, or
		// digits without a marker, which are taken as minutes.
		ValueWord valueWord;
		
		int len = sentence.length();
		String hour = sentence.substring(numStart, numEnd);

		int mEnd = scanNumber(sentence, numEnd + 1);
		if (mEnd == numEnd + 1) { // 没有分
			valueWord = lexicon.newTimeValue(hour);
			if (valueWord != null) {
				valueWord.setName(sentence.substring(numStart, numEnd + 1));
				return valueWord;
			}
		} else if (mEnd < len && sentence.charAt(mEnd) == '分') {
			String minute = sentence.substring(numEnd + 1, mEnd);
			int sEnd = scanNumber(sentence, mEnd + 1);
			if (sEnd < len && sEnd > mEnd + 1 && sentence.charAt(sEnd) == '秒') { // 秒
				String second = sentence.substring(mEnd + 1, sEnd);
				valueWord = lexicon.newTimeValue(hour, minute, second);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(numStart, sEnd + 1));
					return valueWord;
				}
			} else { // 没有秒
				valueWord = lexicon.newTimeValue(hour, minute);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(numStart, mEnd + 1));
					return valueWord;
				}
			}
		} else { // 没有分字样
			// So "8点30" gives hour 8 and minute 30 and is named by all four characters, even
			// though the minutes run to the end of the sentence.
			String minute = sentence.substring(numEnd + 1, mEnd);
			valueWord = lexicon.newTimeValue(hour, minute);
			if (valueWord != null) {
				valueWord.setName(sentence.substring(numStart, mEnd));
				return valueWord;
			}
		}
		
		return null;
	}
	
	/**
	 * 从指定的位置扫描月份和年
	 * @param sentence 指令
	 * @param start 开始扫描的位置
	 * @return 找到的时间值，如果没找到返回空
	 */
	private ValueWord scanMonthYear(String sentence, int start) {
		// Tries each abbreviation at start; a match must be followed, after at most one space, by
		// digits, which become the year of a DateValue built from that year and the month number;
		// "Mar 2021" gives month 3, year 2021 and the name "Mar 2021".
		int month = 1;
		for (String name : MONTHS) {
			int size = name.length();
			if (sentence.regionMatches(start, name, 0, size)) {
				int numStart = start + size;
				int len = sentence.length();
				if (numStart < len && sentence.charAt(numStart) == ' ') {
					numStart++;
				}
				
				int numNext = len;
				for (int i = numStart; i < len; ++i) {
					if (!Character.isDigit(sentence.charAt(i))) {
						numNext = i;
						break;
					}
				}
				
				// A month name with no digits after it is not a date and no further abbreviation
				// is tried, so "March 5" returns null.
				if (numNext == numStart) {
					return null;
				}
				
				String strYear = sentence.substring(numStart, numNext);
				int year = Integer.parseInt(strYear);
				DateValue value = new DateValue(year, month);
				ValueWord valueWord = new ValueWord(value);
				valueWord.setType(lexicon.getDateType());
				// The name runs from the month name through the last year digit, including the
				// optional space, so the caller skips the whole text.
				valueWord.setName(sentence.substring(start, numNext));
				return valueWord;
			}
			
			month++;
		}
		
		return null;
	}
	
	/**
	 * 从指定的位置扫描一个数值数据
	 * @param sentence 指令
	 * @param startPos 开始扫描的位置
	 * @return 找到的数值数据
	 */
	private ValueWord scanValue(String sentence, int startPos) {
		// Only text starting with a digit is considered; dates and times are tried first, then a
		// percentage, then a plain number, so a non-null result is returned for every digit start.
		char c = sentence.charAt(startPos);
		if (!Character.isDigit(c)) { // 必须以数字开头
			return null;
		}
		
		String value;
		ValueWord word;
		int end = scanNumber(sentence, startPos);
		word = scanDate(sentence, startPos, end);
		if (word != null) {
			return word;
		}
		
		// A percentage becomes a division in the expression while the name keeps the source text:
		// "15%" is named "15%" and valued "(15/100)".
		if (end < sentence.length() && sentence.charAt(end) == '%') { // 百分数
			value = new StringBuilder("(")
				.append(sentence.substring(startPos, end))
				.append("/100)").toString();
			end++;
			String name = sentence.substring(startPos, end);
			word = new ValueWord(name, value);
		} else {
			// Digits with an optional fraction are kept as written, so "3.50" stays "3.50".
			value = sentence.substring(startPos, end);
			word = new ValueWord(value);
		}

		word.setType(lexicon.getNumberType());
		return word;
	}
	
	/**
	 * 检查取出的一段字符串是否正好是一个单词，即字符串后面的字符
	 * 不是标识符的一部分
	 * @param command 命令
	 * @param startPos 取出的一段字符串的开始位置
	 * @param count 取出的字符串长度
	 * @return true：是一个单词，false：不是一个单词
	 */
	public static boolean checkWordSegmentation(String command, int startPos, int count) {
		// A match is a whole word when it ends the command or the next character cannot continue
		// an identifier; "sum" matches in "sum(x)" but not in "summary".
		int pos = startPos + count;
		if (pos >= command.length()) {
			return true;
		}
		
		char c = command.charAt(pos);
		return !isIdentifierPart(c);
	}
	
	/**
	 * 从指定的位置开始扫描一个单词
	 * @param words 单词候补区
	 * @param command 命令
	 * @param startPos 开始扫描的位置
	 * @return 找到的单词
	 */
	private Word scanWord(Word []words, String command, int startPos) {
		// Order matters: month-year, then numbers and dates, then lexicon words, then default
		// values, so text starting with a digit never reaches the lexicon.
		Word valueWord;
		
		// 检查是否是月份
		valueWord = scanMonthYear(command, startPos);
		if (valueWord != null) {
			return valueWord;
		}
		
		// 检查是否值，百分数，日期
		valueWord = scanValue(command, startPos);
		if (valueWord != null) {
			return valueWord;
		}
		
		// 测试指令里是否有出现定义的单词
		Word []wordsCopy = words;
		// Words are tried in the array's order and the first name matching at startPos is
		// decisive: if it is only a prefix of a longer identifier the search stops rather than
		// trying later words.
		for (Word word : wordsCopy) {
			String name = word.getName();
			int size = name.length();
			if (!command.regionMatches(startPos, name, 0, size)) { // 用词模式匹配
				continue;
			}
			
			// 匹配到的词后面还连着标识符字符时不算一个单词
			if (checkWordSegmentation(command, startPos, size)) {
				return word;
			} else {
				break;
			}
		}
		
		// 检查是否是缺省值
		return ValueWord.scanDefaultValue(command, startPos);
	}
	
	/**
	 * 从指定的位置开始扫描一个单元对象
	 * @param words 单词候补区
	 * @param command 命令
	 * @param startPos 开始扫描的位置
	 * @return 找到的单元对象
	 */
	private Unit scanUnit(Word []words, String command, int startPos) {
		// Same order as scanWord, but the result is wrapped in a unit recording its start
		// position, same-named words are grouped, and cell names and keywords are tried last
		// through scanSPLIdent.
		Word valueWord;
		
		// 检查是否是月份
		valueWord = scanMonthYear(command, startPos);
		if (valueWord != null) {
			return new WordUnit(command, startPos, valueWord);
		}
		
		// 检查是否值，百分数，日期
		valueWord = scanValue(command, startPos);
		if (valueWord != null) {
			return new WordUnit(command, startPos, valueWord);
		}
		
		// 测试指令里是否有出现定义的单词
		for (int i = 0, len = words.length; i < len; ++i) {
			String name = words[i].getName();
			int size = name.length();
			if (!command.regionMatches(startPos, name, 0, size)) { // 用词模式匹配
				continue;
			}
			
			// 匹配到的词后面还连着标识符字符时不算一个单词
			if (checkWordSegmentation(command, startPos, size)) {
				int count = 1;
				for (int j = i + 1; j < len; ++j) {
					if (words[j].getName().equals(name)) {
						count++;
					} else {
						break;
					}
				}
				
				if (count == 1) {
					return new WordUnit(command, startPos, words[i]);
				} else {
					Word []wordGroup = new Word[count];
					System.arraycopy(words, i, wordGroup, 0, count);
					// The group's end position is startPos plus the name length; selectNextWord
					// compares it with the next unit's start to see whether a bracket follows with
					// no gap.
					return new WordGroupUnit(command, startPos, startPos + size, wordGroup);
				}
			} else {
				break;
			}
		}
		
		// 检查是否是缺省值
		valueWord = ValueWord.scanDefaultValue(command, startPos);
		if (valueWord != null) {
			return new WordUnit(command, startPos, valueWord);
		}
		
		// 是否为单元格名或关键字
		valueWord = scanSPLIdent(command, startPos);
		if (valueWord != null) {
			return new WordUnit(command, startPos, valueWord);
		}

		return null;
	}
	
	private Word scanSPLIdent(String command, int startPos) {
		// Takes the run up to the next KeyWord symbol and keeps it verbatim, as both name and
		// value, when it names a cell of this cell set or is one of the listed keyword forms;
		// anything else gives null.
		String id = scanId(command, startPos);
		INormalCell cell = pcs.getCell(id);
		if (cell != null) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isCurrentElement(id)) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isIterateParam(id)) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isCurrentSeq(id)) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isFieldId(id)) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isCurrentCellSeq(id)) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isElementId(id)) {
			return new ValueWord(id, id);
		}
		
		if (KeyWord.isArg(id)) {
			return new ValueWord(id, id);
		}
		
		return null;
	}
	
	private static String scanId(String command, int index) {
		// The search starts at index + 1, so the character at index is always part of the id even
		// when it is a symbol; the id runs to the next symbol or the end.
		int len = command.length();
		for (int i = index + 1; i < len; i++) {
			char c = command.charAt(i);
			if (KeyWord.isSymbol(c)) {
				return command.substring(index, i);
			}
		}
		
		return command.substring(index, len);
	}
	
	/**
	 * 跳过空格，返回不是空格的第一个位置，如果都是空格，则返回指令结束位置
	 * @param command 命令
	 * @param index 开始扫描的位置
	 * @return 指令结束位置或不是空格的第一个位置
	 */
	private static int skipWhitespace(String command, int index) {
		// Used before reading the digits of a negative number or a '#' reference, so "- 5" still
		// yields the value -5.
		int len = command.length();
		while (index < len) {
			if (!isWhitespace(command.charAt(index))) {
				return index;
			}
			
			index++;
		}
		
		return index;
	}
	
	/**
	 * 把自然语言表达式转换成SPL表达式
	 * @param cell 当前单元格
	 * @param ctx 上下文环境
	 * @return SPL表达式
	 */
	public static String toSPL(PgmNormalCell cell, Context ctx) {
		// A fresh Command is built for each call, so errors and dimensions never carry over
		// between cells, and no dimension mapping is applied.
		Command command = new Command(cell, ctx);
		return command.analyze();
	}
	
	/**
	 * 解析自然语言表达式
	 * @return 解析后的SPL表达式
	 */
	public String analyze() {
		// Scanning starts at index 1, so the first character of the expression text is never read;
		// index 1 is also the restart point when no assignment is found.
		int index = 1;
		int len = command.length();
		String id = null;

		// 解析赋值
		while (index < len) {
			char c = command.charAt(index);
			//过滤空白字符，取第一个非空白字符的位置
			if (Character.isWhitespace(c)) {
				index++;
				continue;
			}
			
			//首字符为符号，退出
			if (KeyWord.isSymbol(c)) {
				break;
			}
			
			id = scanId(command, index);
			index += id.length();

			while (index < len) {
				c = command.charAt(index);
				if (Character.isWhitespace(c)) {
					index++;
				} else if (c == '=') {
					index++;
					break;
				} else {
					id = null;
					index = 1;
					break;
				}
			}
			
			// A text that is only a name, or a name and '=', has nothing after it to convert, so
			// it is parsed whole instead.
			if (index == len) {
				id = null;
				index = 1;
			}
			
			break;
		}

		// The same sorted public array is passed as both the active and the public list; a
		// function word later narrows the active list inside splitUnits.
		Word []publicWords = lexicon.getSortedWords();
		List<Unit> unitList = splitUnits(publicWords, publicWords, command, index);
		String exp = analyze(unitList);
		if (id == null) {
			return exp;
		} else {
			// The target is prefixed unchanged, so "x = ..." becomes "x=" followed by the
			// converted expression.
			return new StringBuilder(id).append("=").append(exp).toString();
		}
	}
	
	/**
	 * 检查参数列表的最后一个参数是否是函数名、过程名、表名等，因为这些名
	 * 称作为参数值时需要作为字符串看待，因此要特别处理
	 * @param wordList 单词列表
	 * @return true：是，false：不是
	 */
	private boolean isLastIdentParam(ArrayList<Word> wordList) {
		// Inside brackets: when the previous word is a parameter whose value type is an identifier
		// type, the next identifier run is taken literally as its value instead of being looked
		// up.
		int size = wordList.size();
		if (size == 0) {
			return false;
		}
		
		Word word = wordList.get(size - 1);
		if (word instanceof ParamWord) {
			return ((ParamWord)word).getValueType() instanceof IdentType;
		} else {
			return false;
		}
	}
	
	/**
	 * 检查参数列表的最后一个参数是否是函数名、过程名、表名等，因为这些名
	 * 称作为参数值时需要作为字符串看待，因此要特别处理
	 * @param unitList 单元列表
	 * @return true：是，false：不是
	 */
	private boolean isLastIdentParam(List<Unit> unitList) {
		// The top-level form delegates the test to the last unit's isIdentParam, since a unit may
		// hold several candidate words.
		int size = unitList.size();
		if (size == 0) {
			return false;
		}
		
		Unit unit = unitList.get(size - 1);
		return unit.isIdentParam();
	}
	
	/**
	 * 根据前一单词判断减号是否为运算符号
	 * @param prevWord 前一单词
	 * @return 是，否
	 */
	private boolean needOperatorWord(Word prevWord) {
		// Decides whether a '-' after prevWord is subtraction (true) or may begin a negative
		// number (false). After nothing, a parameter, operator, relation, separator, conjunction,
		// default value or table field it may be a sign; after a method word it is subtraction
		// only when the method has no parameters, or exactly one that is its object parameter;
		// after anything else it is subtraction.
		if (prevWord instanceof MethodWord) {
			MethodWord methodWord = (MethodWord)prevWord;
			int pcount = methodWord.getParamCount();
			if (pcount == 0 || pcount == 1 && methodWord.isHasObjectParam()) {
				return true;
			} else {
				return false;
			}
		} else if (prevWord == null || prevWord instanceof ParamWord ||
			prevWord instanceof OperatorWord || prevWord instanceof RelationWord || 
			prevWord instanceof SeparatorWord || prevWord instanceof ConjWord ||
			prevWord instanceof DefaultValueWord || prevWord instanceof TableFieldWord) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 把自然语言表达式拆成多个单元对象
	 * @param words 单词
	 * @param publicWords 公共单词列表
	 * @param command 正在解析的命令
	 * @param startPos 正在解析的开始位置，用来跳过赋值部分
	 * @return 单元对象列表
	 */
	private List<Unit> splitUnits(Word []words, Word []publicWords, String command, int startPos) {
		// Walks the command once, turning each token into a unit that records its start and
		// sometimes its end; prevWord carries the last word produced so that '-' and '(' are read
		// in context, words is the active lexicon list, which a function word can replace
		// mid-scan, and publicWords serves square brackets and macro expansion.
		int len = command.length();
		List<Unit> unitList = new ArrayList<Unit>();
		Word prevWord = null;
		for (int i = startPos; i < len;) {
			// startPos is reset to each token's first character and is the position stored in that
			// token's unit.
			startPos = i;
			char c = command.charAt(i);
			
			// 跳过空格
			if (isWhitespace(c)) {
				i++;
				continue;
			}
			
			// 分隔符
			if (SeparatorWord.isSeparator(c)) {
				// A separator becomes prevWord, so a '-' right after it may start a negative
				// number.
				prevWord = new SeparatorWord(c);
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				i++;
				continue;
			}
			
			// 减号或负号
			if (c == '-') {
				i++;
				// A sign is only formed when digits follow, after optional spaces: in "x * -3" the
				// '-' after '*' gives the value -3 and i moves past the digits; with no digits it
				// stays an operator, or "--" / "-=" when those follow directly.
				if (!needOperatorWord(prevWord)) { // 不是运算符，应该是负号
					int numStart = skipWhitespace(command, i);
					int numEnd = scanNumber(command, numStart);
					if (numEnd == numStart) { // 不是数字，应该是减号
						if (i < len && command.charAt(i) == '-') { // 减减
							prevWord = new OperatorWord("--");
							i++;
						} else if (i < len && command.charAt(i) == '=') { // 减等
							prevWord = new OperatorWord("-=");
							i++;
						} else {
							prevWord = new OperatorWord("-");
						}
					} else {
						// The minus and its digits form one value word, so later passes see a
						// literal rather than an operator and a number.
						String value = new StringBuilder("-")
							.append(command.substring(numStart, numEnd))
							.toString();
						prevWord = new ValueWord(value);
						i = numEnd;
					}
				} else if (i < len && command.charAt(i) == '-') { // 减减
					prevWord = new OperatorWord("--");
					i++;
				} else if (i < len && command.charAt(i) == '=') { // 减等
					prevWord = new OperatorWord("-=");
					i++;
				} else {
					prevWord = new OperatorWord("-");
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 运算符
			if (OperatorWord.isOperator(c)) {
				// An operator character followed by a second-operator character forms one
				// two-character operator copied from the text; OperatorWord decides which
				// characters qualify.
				i++;
				if (i < len && OperatorWord.isOperator2(command.charAt(i))) { // 双字符运算符
					i++;
					prevWord = new OperatorWord(command.substring(i - 2, i));
				} else {
					prevWord = new OperatorWord(String.valueOf(c));
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 双等号和等号
			if (c == '=') {
				// Both "=" and "==" are created with "=" as the second argument, while the first
				// keeps the spelling; only "==" consumes two characters.
				i++;
				if (i < len && command.charAt(i) == '=') {
					prevWord = RelationWord.create("==", "=");
					i++;
				} else {
					prevWord = RelationWord.create("=", "=");
				}
				
				// This unit also records its end position explicitly.
				WordUnit unit = new WordUnit(command, startPos, i, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 不等号或者叹号
			if (c == '!') {
				// A lone '!' is a negation word; "!=" becomes an inequality relation with "<>" as
				// its second argument, the same pair used for "<>" below.
				i++;
				if (i < len && command.charAt(i) == '=') {
					prevWord = RelationWord.create("!=", "<>");
					i++;
				} else { // 叹号
					prevWord = new NotWord("!");
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 小于，小于等于和不等于
			if (c == '<') {
				// "<=" keeps its own spelling for both arguments, and "<>" is normalised to the
				// "!=" / "<>" pair.
				i++;
				if (i < len && command.charAt(i) == '=') {
					i++;
					String op = command.substring(i - 2, i);
					prevWord = RelationWord.create(op, op);
				} else if (i < len && command.charAt(i) == '>') { // 不等于
					prevWord = RelationWord.create("!=", "<>");
					i++;
				} else {
					String op = String.valueOf(c);
					prevWord = RelationWord.create(op, op);
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 大于和大于等于
			if (c == '>') {
				i++;
				if (i < len && command.charAt(i) == '=') {
					i++;
					String op = command.substring(i - 2, i);
					prevWord = RelationWord.create(op, op);
				} else {
					String op = String.valueOf(c);
					prevWord = RelationWord.create(op, op);
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 与运算、与等和按位与
			if (c == '&') {
				// "&&" becomes the logical and conjunction, "&=" a compound operator, and a single
				// '&' a plain operator.
				i++;
				if (i < len && command.charAt(i) == '&') { // 与运算
					prevWord = ConjWord.newAnd();
					i++;
				} else if (i < len && command.charAt(i) == '='){ // 与等
					prevWord = new OperatorWord("&=");
					i++;
				} else { // 按位与
					prevWord = new OperatorWord("&");
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 或运算、或等和按位或
			if (c == '|') {
				// '|' follows the same pattern as '&', with the or conjunction for "||".
				i++;
				if (i < len && command.charAt(i) == '|') { // 或运算
					prevWord = ConjWord.newOr();
					i++;
				} else if (i < len && command.charAt(i) == '=') { // 或等运算
					prevWord = new OperatorWord("|=");
					i++;
				} else { // 按位或
					prevWord = new OperatorWord("|");
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 点运算符
			if (c == '.') {
				// A dot here begins a token, as in the member access of "a.b"; a dot inside a
				// number such as 3.5 is consumed by scanNumber through scanUnit.
				i++;
				prevWord = new OperatorWord(".");
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 波浪号
			if (c == '~') {
				// '~' is kept as a literal value word with the text "~".
				i++;
				prevWord = new ValueWord("~");
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 井号
			if (c == '#') {
				// '#' followed, after optional spaces, by digits becomes one value such as "#3";
				// otherwise '#' stands alone.
				i++;
				int numStart = skipWhitespace(command, i);
				int numEnd = scanNumber(command, numStart);
				if (numEnd == numStart) { // 不是数字
					prevWord = new ValueWord("#");
				} else {
					i = numEnd;
					String value = new StringBuilder("#")
						.append(command.substring(numStart, numEnd))
						.toString();
					prevWord = new ValueWord(value);
				}
				
				WordUnit unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 双引号扫描
			if (isQuotation(c)) {
				// The closing quote's index is found first, then i skips the opening mark;
				// whatever the quote style, the content is rewrapped in straight double quotes
				// with escapes copied as written, so “abc” becomes "abc".
				int end = scanQuotation(command, i);  // 扫描双引号括起来的字符串
				i++; // 去掉左引号
				String value = new StringBuilder().append('"')
					.append(command.substring(i, end))
					.append('"').toString();
				// The string type comes from the lexicon so that quoted text can later match
				// string-typed parameters.
				prevWord = new ValueWord(value, lexicon.getStringType());
				i = end + 1;
				WordUnit unit = new WordUnit(command, startPos, end + 1, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 单引号扫描
			if (isSingleQuotation(c)) {
				// Single-quoted text becomes an identifier, or a dimension's real value when it
				// names one of that dimension's display values; see newIdentifierWord.
				int end = scanQuotation(command, i);
				i++; // 去掉左引号
				prevWord = newIdentifierWord(command.substring(i, end));
				i = end + 1;
				WordUnit unit = new WordUnit(command, startPos, end + 1, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 方括号使用公共单词列表
			if (c == '[') {
				// Square brackets always read their contents with the public words only, whatever
				// word came before them.
				int end = scanParen(command, i); // 扫描方括号
				prevWord = scanParenWord(publicWords, publicWords, command, i, end);
				i = end + 1;
				WordUnit unit = new WordUnit(command, startPos, end + 1, prevWord);
				unitList.add(unit);
				continue;
			}
			
			// 打开圆括号
			if (isParen(c)) {
				// Round brackets right after a method word that has no object parameter, with no
				// symbol between them, are read with the method's own words merged into the public
				// ones so its parameter names are recognised inside; otherwise only public words
				// apply.
				int end = scanParen(command, i);  // 扫描圆括号
				Word []methodWords;
				if (prevWord instanceof MethodWord) {
					MethodWord methodWord = (MethodWord)prevWord;
					if (!methodWord.isHasObjectParam() && !isSymbol(command, i - 1)) {
						methodWords = getMethodUsedWords(publicWords, methodWord);
					} else {
						methodWords = publicWords;
					}
				} else {
					methodWords = publicWords;
				}
				
				prevWord = scanParenWord(publicWords, methodWords, command, i, end);
				i = end + 1;
				WordUnit unit = new WordUnit(command, startPos, end + 1, prevWord);
				unitList.add(unit);
				continue;
			}
			
			
			// 上个成员是函数名、过程名、表名等参数时，把后面的标识作为参数值
			if (isLastIdentParam(unitList)) {
				int end = scanIdent(command, i);
				if (end > i) {
					// The identifier covers the inclusive range i to end - 1 of the command.
					prevWord = new IdentifierWord(command, i, end - 1);
					WordUnit unit = new WordUnit(command, startPos, prevWord);
					unitList.add(unit);
					i = end;
					continue;
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.paramValueError", prevWord.getName());
					throw new CommandException(msg);
				}
			}
			
			// 检测定义的单词
			Unit unit = scanUnit(words, command, i);
			if (unit != null) {
				// For a group unit the first word only steers scanning here; which word is used is
				// decided later by selectNextWord.
				prevWord = unit.getWord(0);
				// A macro is replaced by the units of its value text, scanned with the public
				// words; those units refer to positions in the macro text, and prevWord is cleared
				// so a following '-' may read as a sign.
				if (prevWord instanceof MacroWord) { // 宏
					MacroWord macroWord = (MacroWord)prevWord;
					String exp = macroWord.getValue();
					List<Unit> units = splitUnits(publicWords, publicWords, exp, 0);
					for (Unit u : units) {
						unitList.add(u);
					}
					
					// The cursor advances by the macro name's length in the command, not by the
					// length of its expansion.
					i += macroWord.getNameLength();
					prevWord = null;
				} else if (prevWord instanceof FunctionWord) { // 函数
					// After a function word the active list becomes the function's words merged
					// with the public ones, and it stays that way for the rest of this scan.
					FunctionWord functionWord = (FunctionWord)prevWord;
					
					// 后面的单词使用函数用到的词和公共单词
					List<Word> functionWordList = new ArrayList<Word>(128);
					functionWord.getFunction().getWords(functionWordList);
					words = combineWords(functionWordList, publicWords);
					
					// The cursor advances by the word's name length, which is why the date
					// scanners set each name to exactly the text they consumed.
					i += prevWord.getNameLength();
					unitList.add(unit);
				} else {
					i += prevWord.getNameLength();
					unitList.add(unit);
				}

				continue;
			}
			
			// 检测标识符，识别标识符要放在判断单词之后
			if (isIdentifierStart(c)) {
				// Scanning from i + 1 lets the first character be any identifier start; end is
				// exclusive and the word stores the inclusive last index end - 1.
				int end = scanIdentifier(command, i + 1);
				prevWord = new IdentifierWord(command, i, end - 1);
				unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
				i = end;
				continue;
			}

			// 未识别的字符，并入前面的标识符或作为新的标识符
			if (prevWord instanceof IdentifierWord) {
				IdentifierWord ident = (IdentifierWord)prevWord;
				// getEnd is the inclusive last index, so i - 1 means the identifier ends
				// immediately before this character.
				if (ident.getEnd() == i - 1) {
					ident.setEnd(i);
				} else {
					prevWord = new IdentifierWord(command, i);
					unit = new WordUnit(command, startPos, prevWord);
					unitList.add(unit);
				}
			} else {
				prevWord = new IdentifierWord(command, i);
				unit = new WordUnit(command, startPos, prevWord);
				unitList.add(unit);
			}
			
			i++;
		}
		
		return unitList;
	}
	
	/**
	 * 合并方法用到的词和公共单词
	 * @param publicWords 公共单词
	 * @param methodWord 方法单词
	 * @return 方法用到的所有词
	 */
	private Word[] getMethodUsedWords(Word []publicWords, MethodWord methodWord) {
		// Collects the method's own words and merges them with the public list; with no method
		// words the public array itself comes back.
		List<Word> methodWordList = new ArrayList<Word>(32);
		methodWord.getWords(methodWordList);
		return combineWords(methodWordList, publicWords);
	}
	
	/**
	 * 合并实际能用到的词列表
	 * @param methodWordList 方法中实际能用到的词列表
	 * @param publicWords 默认的词
	 * @return 合并好的词列表
	 */
	private Word[] combineWords(List<Word> methodWordList, Word []publicWords) {
		// 把方法词排序
		int localSize = methodWordList.size();
		// Returning the public array itself keeps the identity test publicWords == words in
		// scanParenWord true when nothing was added.
		if (localSize == 0) {
			return publicWords;
		}
		
		Word []methodWords = new Word[localSize];
		methodWordList.toArray(methodWords);
		// Method words are sorted with WordComparator because the merge below assumes both lists
		// are in that order.
		WordComparator comparator = new WordComparator();
		Arrays.sort(methodWords, comparator);
		
		// 把普通词和方法词合并起来
		int publicSize = publicWords.length;
		// Room for every word of both lists; on a tie both are kept, method word first, so every
		// candidate survives.
		Word []words = new Word[localSize + publicSize];
		int i = 0, p = 0, index = 0;
		while (i < localSize && p < publicSize) {
			int cmp = comparator.compare(methodWords[i], publicWords[p]);
			if (cmp == 0) {
				words[index++] = methodWords[i];
				words[index++] = publicWords[p];
				i++;
				p++;
			} else if (cmp < 0) {
				words[index++] = methodWords[i++];
			} else {
				words[index++] = publicWords[p++];
			}
		}
		
		// 只会有一个循环执行
		while (i < localSize) {
			words[index++] = methodWords[i++];
		}
		
		while (p < publicSize) {
			words[index++] = publicWords[p++];
		}
		
		return words;
	}
	
	/**
	 * 根据开始和结束括号的位置得到表示括号内容的单词对象
	 * @param publicWords 公共单词列表
	 * @param words 可能用到的单词
	 * @param command 自然语言指令
	 * @param start 开始括号的位置
	 * @param end 结束括号的位置
	 * @return 括号对象
	 */
	private ParenWord scanParenWord(Word []publicWords, Word []words, String command,
		int start, int end) {
		// 记录左括号前是否是符号
		boolean hasLeftSeparator = true;
		// hasLeftSeparator is true at the start of the command or when a non-identifier character
		// precedes the bracket; combineFunction only joins a bracket to the preceding name when it
		// is false.
		if (start > 0) {
			hasLeftSeparator = isSymbol(command, start - 1);
		}
		
		char paren = command.charAt(start); // 记录是方括号还是圆括号等
		ArrayList<Word> list = new ArrayList<Word>();
		Word prevWord = null;
		// Tokenises the text strictly between the brackets with the same rules as splitUnits, but
		// collects bare words rather than units, bounds the operator look-ahead by end, and takes
		// the first lexicon match instead of grouping same-named words.
		for (int i = start + 1; i < end;) {
			char c = command.charAt(i);
			// 跳过空格
			if (isWhitespace(c)) {
				i++;
				continue;
			}
			
			// 分隔符
			if (SeparatorWord.isSeparator(c)) {
				prevWord = new SeparatorWord(c);
				list.add(prevWord);
				i++;
				continue;
			}
			
			// 减号或负号
			if (c == '-') {
				i++;
				// Same sign rule as the top level; scanNumber cannot run past the closing bracket
				// because that character is neither a digit nor a dot.
				if (!needOperatorWord(prevWord)) { // 不是运算符，应该是负号
					int numStart = skipWhitespace(command, i);
					int numEnd = scanNumber(command, numStart);
					if (numEnd == numStart) { // 不是数字，应该是减号
						if (i < end && command.charAt(i) == '-') { // 减减
							prevWord = new OperatorWord("--");
							i++;
						} else if (i < end && command.charAt(i) == '=') { // 减等
							prevWord = new OperatorWord("-=");
							i++;
						} else {
							prevWord = new OperatorWord("-");
						}
					} else {
						String value = new StringBuilder("-")
							.append(command.substring(numStart, numEnd))
							.toString();
						prevWord = new ValueWord(value);
						i = numEnd;
					}
				} else if (i < end && command.charAt(i) == '-') { // 减减
					prevWord = new OperatorWord("--");
					i++;
				} else if (i < end && command.charAt(i) == '=') { // 减等
					prevWord = new OperatorWord("-=");
					i++;
				} else {
					prevWord = new OperatorWord("-");
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 运算符
			if (OperatorWord.isOperator(c)) {
				i++;
				if (i < end && OperatorWord.isOperator2(command.charAt(i))) { // 双字符运算符
					i++;
					prevWord = new OperatorWord(command.substring(i - 2, i));
				} else {
					prevWord = new OperatorWord(String.valueOf(c));
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 双等号和等号
			if (c == '=') {
				i++;
				if (i < end && command.charAt(i) == '=') {
					prevWord = RelationWord.create("==", "=");
					i++;
				} else {
					prevWord = RelationWord.create("=", "=");
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 不等号或者叹号
			if (c == '!') {
				i++;
				if (i < end && command.charAt(i) == '=') {
					prevWord = RelationWord.create("!=", "<>");
					i++;
				} else { // 叹号
					prevWord = new NotWord("!");
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 小于，小于等于和不等于
			if (c == '<') {
				i++;
				if (i < end && command.charAt(i) == '=') {
					i++;
					String op = command.substring(i - 2, i);
					prevWord = RelationWord.create(op, op);
				} else if (i < end && command.charAt(i) == '>') { // 不等于
					prevWord = RelationWord.create("!=", "<>");
					i++;
				} else {
					String op = String.valueOf(c);
					prevWord = RelationWord.create(op, op);
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 大于和大于等于
			if (c == '>') {
				i++;
				if (i < end && command.charAt(i) == '=') {
					i++;
					String op = command.substring(i - 2, i);
					prevWord = RelationWord.create(op, op);
				} else {
					String op = String.valueOf(c);
					prevWord = RelationWord.create(op, op);
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 与运算、与等和按位与
			if (c == '&') {
				i++;
				if (i < end && command.charAt(i) == '&') { // 与运算
					prevWord = ConjWord.newAnd();
					i++;
				} else if (i < end && command.charAt(i) == '='){ // 与等
					prevWord = new OperatorWord("&=");
					i++;
				} else { // 按位与
					prevWord = new OperatorWord("&");
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 或运算、或等和按位或
			if (c == '|') {
				i++;
				if (i < end && command.charAt(i) == '|') { // 或运算
					prevWord = ConjWord.newOr();
					i++;
				} else if (i < end && command.charAt(i) == '=') { // 或等运算
					prevWord = new OperatorWord("|=");
					i++;
				} else { // 按位或
					prevWord = new OperatorWord("|");
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 点运算符
			if (c == '.') {
				i++;
				prevWord = new OperatorWord(".");
				list.add(prevWord);
				continue;
			}
			
			// 波浪号
			if (c == '~') {
				i++;
				prevWord = new ValueWord("~");
				list.add(prevWord);
				continue;
			}
			
			// 井号
			if (c == '#') {
				i++;
				int numStart = skipWhitespace(command, i);
				int numEnd = scanNumber(command, numStart);
				if (numEnd == numStart) { // 不是数字
					prevWord = new ValueWord("#");
				} else {
					i = numEnd;
					String value = new StringBuilder("#")
						.append(command.substring(numStart, numEnd))
						.toString();
					prevWord = new ValueWord(value);
				}
				
				list.add(prevWord);
				continue;
			}
			
			// 取出用双引号括起来的字符串
			if (isQuotation(c)) {
				int right = scanQuotation(command, i); // 扫描双引号
				i++; // 去掉左引号
				String value = new StringBuilder().append('"')
					.append(command.substring(i, right))
					.append('"').toString();
				prevWord = new ValueWord(value, lexicon.getStringType());
				i = right + 1;
				list.add(prevWord);
				continue;
			}
			
			// 单引号扫描
			if (isSingleQuotation(c)) {
				int right = scanQuotation(command, i);
				i++; // 去掉左引号
				prevWord = newIdentifierWord(command.substring(i, right));
				i = right + 1;
				list.add(prevWord);
				continue;
			}
			
			// 方括号使用公共单词列表
			if (c == '[') {
				// A nested square bracket is scanned recursively with public words and becomes one
				// ParenWord in this list.
				int right = scanParen(command, i); // 扫描方括号
				prevWord = scanParenWord(publicWords, publicWords, command, i, right);
				i = right + 1;
				list.add(prevWord);
				continue;
			}
			
			// 打开圆括号
			if (isParen(c)) {
				// A nested round bracket gets the method's own words under the same adjacency rule
				// as at the top level.
				int right = scanParen(command, i); // 扫描圆括号
				Word []methodWords;
				if (prevWord instanceof MethodWord) {
					MethodWord methodWord = (MethodWord)prevWord;
					if (!methodWord.isHasObjectParam() && !isSymbol(command, i - 1)) {
						methodWords = getMethodUsedWords(publicWords, methodWord);
					} else {
						methodWords = publicWords;
					}
				} else {
					methodWords = publicWords;
				}
				
				prevWord = scanParenWord(publicWords, methodWords, command, i, right);
				i = right + 1;
				list.add(prevWord);
				continue;
			}
			
			
			// 上个成员是函数名、过程名、表名等参数时，把后面的标识作为参数值
			if (isLastIdentParam(list)) {
				// An identifier run after a name-typed parameter is kept literally, as at the top
				// level.
				int next = scanIdent(command, i);
				if (next > i) {
					prevWord = new IdentifierWord(command, i, next - 1);
					list.add(prevWord);
					i = next;
					continue;
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.paramValueError", prevWord.getName());
					throw new CommandException(msg);
				}
			}
			
			// 检测定义的单词
			Word word = scanWord(words, command, i);
			// Each unit of the macro expansion contributes only its first word.
			if (word instanceof MacroWord) { // 宏
				MacroWord macroWord = (MacroWord)word;
				String exp = macroWord.getValue();
				List<Unit> units = splitUnits(publicWords, publicWords, exp, 0);
				for (Unit u : units) {
					list.add(u.getWord(0));
				}
				
				// prevWord is cleared after a macro, as at the top level, so the expansion does
				// not steer how a following '-' or '(' is read.
				prevWord = null;
				i += word.getNameLength();
				continue;
			}
			
			if (word != null) {
				// The identity test means only the first qualifying method switches the list; once
				// switched, later method words in the same bracket leave it alone.
				if (word instanceof MethodWord && publicWords == words) {
					MethodWord methodWord = (MethodWord)word;
					if (methodWord.isHasObjectParam() || prevWord == null) {
						// 有对象参数或是第一个成员时，后面的单词使用方法用到的词
						words = getMethodUsedWords(publicWords, methodWord);
					}
				}
				
				prevWord = word;
				// i advances by the matched name's length, which for date and time value words is
				// exactly the text their scanner consumed.
				i += word.getNameLength();
				list.add(word);
				continue;
			}
			
			// 检测标识符
			if (isIdentifierStart(c)) {
				int next = scanIdentifier(command, i + 1);
				prevWord = new IdentifierWord(command, i, next - 1);
				list.add(prevWord);
				i = next;
				continue;
			}
			
			// 未识别的字符，并入前面的标识符或作为新的标识符
			if (prevWord instanceof IdentifierWord) {
				IdentifierWord ident = (IdentifierWord)prevWord;
				if (ident.getEnd() == i - 1) {
					ident.setEnd(i);
				} else {
					prevWord = new IdentifierWord(command, i);
					list.add(prevWord);
				}
			} else {
				prevWord = new IdentifierWord(command, i);
				list.add(prevWord);
			}
			
			i++;
		}
		
		// The collected words become phrases and are folded by the same combinePhrase passes as
		// the top level, so the ParenWord carries an already structured phrase list.
		List<Phrase> phraseList = new ArrayList<Phrase>();
		scanParenPhrase(list, 0, list.size(), phraseList);
		combinePhrase(phraseList);
		return new ParenWord(paren, phraseList, hasLeftSeparator);
	}
	
	/**
	 * 根据单词列表解析成短语
	 * @param wordList 单词
	 * @param index 开始
	 * @param end 结束位置，右侧
	 * @param result 存放结果
	 */
	private void scanParenPhrase(List<Word> wordList, int index, int end, List<Phrase> result) {
		// Maps each word to its phrase type; a default-value word must be followed by a parameter
		// word and becomes that parameter's value, with bool defaults only on bool parameters and
		// other defaults only on non-bool ones. A word matching none of the checks adds no phrase.
		for (; index < end; ++index) {
			Word word = wordList.get(index);
			if (word instanceof DefaultValueWord) {
				index++;
				// A default value at the end of the list has no parameter to attach to.
				if (index == end) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.missingParam", word.getName());
					throw new CommandException(msg);
				}

				DefaultValueWord defaultValue = (DefaultValueWord)word;
				word = wordList.get(index);
				// The word after a default value must be a parameter word; otherwise the message
				// names that word.
				if (!(word instanceof ParamWord)) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.missingParam", word.getName());
					throw new CommandException(msg);
				}

				ParamWord paramWord = (ParamWord)word;
				Parameter parameter = paramWord.getParameter();
				if (defaultValue.isBoolType()) { // 开关类参数
					if (!parameter.isBoolParam()) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.paramValueError", word.getName());
						throw new CommandException(msg);
					}
				} else {
					if (parameter.isBoolParam()) {
						// 前面提供了缺省值后面要求没有值
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.paramValueError", word.getName());
						throw new CommandException(msg);
					}
				}

				DataPhrase phrase = new DataPhrase(defaultValue);
				ParamPhrase paramPhrase = new ParamPhrase(paramWord);
				paramPhrase.setValuePhrase(phrase);
				result.add(paramPhrase);
			} else if (word.isData()) {
				Phrase phrase = new DataPhrase(word);
				result.add(phrase);
			} else if (word instanceof OperatorWord) {
				Phrase phrase = new OperatorPhrase((OperatorWord)word);
				result.add(phrase);
			} else if (word instanceof RelationWord) {
				Phrase phrase = new RelationPhrase(lexicon, (RelationWord)word);
				result.add(phrase);
			} else if (word instanceof ConjWord) {
				Phrase phrase = new ConjPhrase(lexicon, (ConjWord)word);
				result.add(phrase);
			} else if (word instanceof SeparatorWord) {
				Phrase phrase = new SeparatorPhrase((SeparatorWord)word);
				result.add(phrase);
			} else if (word instanceof ParenWord) {
				Phrase phrase = new ParenPhrase((ParenWord)word);
				result.add(phrase);
			} else if (word instanceof ParamWord) {
				Phrase phrase = new ParamPhrase((ParamWord)word);
				result.add(phrase);
			} else if (word instanceof NotWord) {
				Phrase phrase = new NotPhrase(lexicon, (NotWord)word);
				result.add(phrase);
			} else if (word instanceof TableFieldWord) {
				Phrase phrase = new TableFieldPhrase((TableFieldWord)word);
				result.add(phrase);
			} else if (word instanceof MethodWord) {
				Phrase phrase = new MethodPhrase((MethodWord)word);
				result.add(phrase);
			}
		}
	}
	
	/**
	 * 在有多个词时，选出下一个要处理的词
	 * @param phraseList 短语列表
	 * @param unitList 单元列表
	 * @param index 单元索引
	 * @return 选中的词
	 */
	private Word selectNextWord(List<Phrase> phraseList, List<Unit> unitList, int index) {
		// For a group unit, picks which same-named word to use: a method word when a bracket
		// starts exactly where the unit ends; otherwise, if the last phrase still needs a
		// right-hand value, the first word that is not a constant, parameter or table field, and
		// if not, the first word that is one; failing both, the first word.
		Unit unit = unitList.get(index);
		int wordCount = unit.getWordCount();
		
		if (wordCount == 1) {
			return unit.getWord(0);
		}
		
		// 后面紧跟括号时优先选方法词
		if (index + 1 < unitList.size()) {
			Unit nextUnit = unitList.get(index + 1);
			// No gap is allowed: the unit's end position must equal the bracket unit's start, so
			// "top(" qualifies while "top (" does not.
			if (nextUnit.isParen() && unit.getEndPos() == nextUnit.getStartPos()) {
				for (int i = 0; i < wordCount; ++i) {
					Word word = unit.getWord(i);
					if (word instanceof MethodWord) {
						return word;
					}
				}
			}
		}

		// 判断是否需要右值
		boolean needRightPhrase = false;
		int size = phraseList.size();
		if (size > 0) {
			Phrase phrase = phraseList.get(size - 1);
			needRightPhrase = phrase.needRightPhrase();
		}
		
		for (int i = 0; i < wordCount; ++i) {
			Word word = unit.getWord(i);
			if (word instanceof ConstWord || word instanceof ParamWord || 
			    word instanceof TableFieldWord) {
				if (!needRightPhrase) {
					return word;
				}
			} else if (needRightPhrase) {
				return word;
			}
		}

		return unit.getWord(0);
	}
	
	/**
	 * 根据单元列表解析成短语
	 * @param unitList 单元对象列表
	 * @param index 开始位置
	 * @param end 结束位置，右侧
	 * @param result 存放结果
	 */
	private void scanPhrase(List<Unit> unitList, int index, int end, List<Phrase> result) {
		// Top-level counterpart of scanParenPhrase: each unit yields one chosen word and one
		// phrase, function words additionally become FunctionPhrase, and for a default value the
		// next unit supplies the parameter.
		for (; index < end; ++index) {
			// The phrases built so far are passed in so the choice can depend on whether the last
			// one awaits a right-hand value.
			Word word = selectNextWord(result, unitList, index);
			if (word instanceof DefaultValueWord) {
				index++;
				if (index == end) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.missingParam", word.getName());
					throw new CommandException(msg);
				}

				DefaultValueWord defaultValue = (DefaultValueWord)word;
				Unit unit = unitList.get(index);
				// The parameter word is chosen by the following unit's selectParamWord.
				ParamWord paramWord = unit.selectParamWord();
				Parameter parameter = paramWord.getParameter();
				if (defaultValue.isBoolType()) { // 开关类参数
					if (!parameter.isBoolParam()) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.paramValueError", word.getName());
						throw new CommandException(msg);
					}
				} else {
					if (parameter.isBoolParam()) {
						// 前面提供了缺省值后面要求没有值
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.paramValueError", word.getName());
						throw new CommandException(msg);
					}
				}

				DataPhrase phrase = new DataPhrase(defaultValue);
				ParamPhrase paramPhrase = new ParamPhrase(paramWord);
				paramPhrase.setValuePhrase(phrase);
				result.add(paramPhrase);
			} else if (word.isData()) {
				Phrase phrase = new DataPhrase(word);
				result.add(phrase);
			} else if (word instanceof OperatorWord) {
				Phrase phrase = new OperatorPhrase((OperatorWord)word);
				result.add(phrase);
			} else if (word instanceof RelationWord) {
				Phrase phrase = new RelationPhrase(lexicon, (RelationWord)word);
				result.add(phrase);
			} else if (word instanceof ConjWord) {
				Phrase phrase = new ConjPhrase(lexicon, (ConjWord)word);
				result.add(phrase);
			} else if (word instanceof SeparatorWord) {
				Phrase phrase = new SeparatorPhrase((SeparatorWord)word);
				result.add(phrase);
			} else if (word instanceof ParenWord) {
				Phrase phrase = new ParenPhrase((ParenWord)word);
				result.add(phrase);
			} else if (word instanceof ParamWord) {
				Phrase phrase = new ParamPhrase((ParamWord)word);
				result.add(phrase);
			} else if (word instanceof NotWord) {
				Phrase phrase = new NotPhrase(lexicon, (NotWord)word);
				result.add(phrase);
			} else if (word instanceof TableFieldWord) {
				Phrase phrase = new TableFieldPhrase((TableFieldWord)word);
				result.add(phrase);
			} else if (word instanceof MethodWord) {
				Phrase phrase = new MethodPhrase((MethodWord)word);
				result.add(phrase);
			} else if (word instanceof FunctionWord) {
				Phrase phrase = new FunctionPhrase((FunctionWord)word);
				result.add(phrase);
			}
		}
	}
	
	/**
	 * 把单元列表转成SPL表达式
	 * @param unitList 单元列表
	 * @return SPL表达式
	*/
	private String analyze(List<Unit> unitList) {
		// Builds phrases, folds them, then binds the rest to a single function call; a null phrase
		// means nothing was produced, and the first recorded parameter error, if any, is thrown to
		// explain why.
		List<Phrase> phraseList = new ArrayList<Phrase>();
		scanPhrase(unitList, 0, unitList.size(), phraseList);
		combinePhrase(phraseList);
		Phrase phrase = combineFunctionPhrase(phraseList);

		if (phrase != null) {
			return phrase.toExpression();
		} else {
			if (errorList.size() > 0) {
				throw errorList.get(0);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * 合并比较运算符右侧的值
	 * @param phraseList 短语列表
	 */
	private void combineRelationRightValue(List<Phrase> phraseList) {
		// Gives each relation its operand: with position style 2 the value before it is taken and
		// removed, otherwise the value after it; a relation at the list edge or next to a
		// non-value is an error.
		int size = phraseList.size();
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof RelationPhrase)) {
				continue;
			}
			
			RelationPhrase rp = (RelationPhrase)phrase;
			if (rp.getPositionStyle() == 2) { // 值在比较词的左侧
				// A left-side relation at the very start has no value to take.
				if (i == 0) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}
				
				Phrase left = phraseList.get(i - 1);
				if (left instanceof IValuePhrase) {
					rp.setRightPhrase((IValuePhrase)left);
					phraseList.remove(i - 1);
					size--; // 删除了一个成员
					i--; // 比较短语前移了一位
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}
			} else {
				// A right-side relation at the end has no value to take.
				if (i + 1 == size) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}
				
				Phrase right = phraseList.get(i + 1);
				if (!(right instanceof IValuePhrase)) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}
				
				rp.setRightPhrase((IValuePhrase)right);
				phraseList.remove(i + 1);
				size--; // 删除了一个成员
			}
		}
	}
	
	/**
	 * 把子句均合并到连词上
	 * @param phraseList 短语列表
	 */
	private void combineConjPhrase(List<Phrase> phraseList) {
		// From each boolean phrase, absorbs following clauses into a left-nested chain: an
		// explicit conjunction joins the next boolean clause, a boolean clause with no conjunction
		// is joined by and, and a value followed by a relation that accepts it becomes a clause
		// joined by and. For boolean A, B, C in "A B or C" the result is (A and B) or C.
		int size = phraseList.size();
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (!phrase.isBoolType()) {
				continue;
			}

			if (phrase instanceof MethodPhrase) {
				MethodPhrase methodPhrase = (MethodPhrase)phrase;
				if (!methodPhrase.isParamSet()) {
					// 参数还没设置，先不处理
					continue;
				}
			}

			// A conjunction that reaches this point as a starting phrase was not consumed by an
			// earlier chain and has no left side.
			if (phrase instanceof ConjPhrase) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.conjError", phrase.getWordName());
				throw new CommandException(msg);
			}

			// The cast assumes every boolean phrase implements IValuePhrase; it starts the chain
			// as the left side.
			IValuePhrase leftFilter = (IValuePhrase)phrase;
			int j = i + 1;
			while (j < size) {
				Phrase nextPhrase = phraseList.get(j);
				if (nextPhrase instanceof ConjPhrase) {
					ConjPhrase conjPhrase = (ConjPhrase)nextPhrase;
					phraseList.remove(j); // 去掉连词
					size--; // 表达式段数减1
					// A conjunction at the end of the list has no right clause.
					if (j == size) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.conjError", conjPhrase.getWordName());
						throw new CommandException(msg);
					}

					nextPhrase = phraseList.get(j);
					// Right after a conjunction, a value followed by a relation becomes that
					// relation's left side first, so in "... or b < 2" the clause b < 2 is
					// complete before it is joined.
					if (!nextPhrase.isBoolType() && nextPhrase.isValidLeftValue() && j + 1 < size) {
						IValuePhrase valuePhrase = (IValuePhrase)nextPhrase;
						nextPhrase = phraseList.get(j + 1);
						if (nextPhrase instanceof RelationPhrase) {
							RelationPhrase rp = (RelationPhrase)nextPhrase;
							if (!rp.setLeftValuePhrase(valuePhrase)) {
								MessageManager mm = CommandMessage.get();
								String msg = mm.getMessage("command.conjError", conjPhrase.getWordName());
								throw new CommandException(msg);
							}
							
							phraseList.remove(j); // 去掉左值
							size--; // 表达式段数减1
						}
					}
					
					// The joined clause must be boolean and not another conjunction; anything else
					// after a conjunction is an error.
					if (!(nextPhrase instanceof ConjPhrase) && nextPhrase.isBoolType()) {
						conjPhrase.setLeftPhrase(leftFilter);
						conjPhrase.setRightPhrase((IValuePhrase)nextPhrase);
						leftFilter = conjPhrase;
						phraseList.remove(j); // 去掉第二个子句
						size--; // 表达式段数减1
						continue;
					}
					
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.conjError", conjPhrase.getWordName());
					throw new CommandException(msg);
				} else if (nextPhrase.isBoolType()) { // 上下子句间没有连词，默认用“与”连起来
					ConjPhrase conjPhrase = new ConjPhrase(lexicon, ConjWord.newAnd());
					conjPhrase.setLeftPhrase(leftFilter);
					conjPhrase.setRightPhrase((IValuePhrase)nextPhrase);
					leftFilter = conjPhrase;
					phraseList.remove(j); // 去掉第二个子句
					size--; // 表达式段数减1
					continue;
				}
				
				// The chain stops at the first phrase that neither continues it nor forms a
				// value-and-relation pair.
				if (!nextPhrase.isValidLeftValue() || j + 1 >= size) {
					break;
				}
				
				IValuePhrase valuePhrase = (IValuePhrase)nextPhrase;
				nextPhrase = phraseList.get(j + 1);
				if (!(nextPhrase instanceof RelationPhrase)) {
					break;
				}
				
				RelationPhrase rp = (RelationPhrase)nextPhrase;
				if (!rp.setLeftValuePhrase(valuePhrase)) {
					break;
				}
				
				// An implicit and joins the chain with the newly completed relation; both the
				// value and the relation are removed from the list.
				ConjPhrase conjPhrase = new ConjPhrase(lexicon, ConjWord.newAnd());
				conjPhrase.setLeftPhrase(leftFilter);
				conjPhrase.setRightPhrase(rp);
				leftFilter = conjPhrase;
				phraseList.remove(j); // 去掉左值
				phraseList.remove(j); // 去掉比较运算符
				size -= 2; // 表达式段数减2
			}
			
			// The starting phrase is replaced by the chain built from it, or kept as it was when
			// nothing joined.
			phraseList.set(i, leftFilter);
		}
	}
	
	/**
	 * 合并比较运算符左侧的值
	 * @param phraseList 短语列表
	 */
	private void combineRelationLeftValue(List<Phrase> phraseList) {
		// Attaches a value to the relation that follows it, or to a following value phrase that
		// accepts a left value, and removes the value from the list; a value accepted by one
		// relation is also offered to the relations after it until one refuses.
		int size = phraseList.size() - 1;
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (phrase.isValidLeftValue()) {
				IValuePhrase valuePhrase = (IValuePhrase)phrase;
				Phrase next = phraseList.get(i + 1);
				if (next instanceof RelationPhrase) {
					RelationPhrase rp = (RelationPhrase)next;
					if (rp.setLeftValuePhrase(valuePhrase)) {
						for (int j = i + 2; j < size; ++j) {
							next = phraseList.get(j);
							if (next instanceof RelationPhrase) {
								rp = (RelationPhrase)next;
								if (!rp.setLeftValuePhrase(valuePhrase)) {
									break;
								}
							} else if (!(phrase instanceof ConjPhrase)) {
								break;
							}
						}
						
						phraseList.remove(i); // 删除对应的表达式
						size--; // 删除一个成员
						i++;
					}
				} else if (next instanceof IValuePhrase) {
					IValuePhrase nextPhrase = (IValuePhrase)next;
					if (nextPhrase.setLeftValuePhrase(valuePhrase)) {
						phraseList.remove(i); // 删除对应的表达式
						size--; // 删除一个成员
						i++;
					}
				}
			}
		}
	}
	
	/**
	 * 合并函数调用和圆括号
	 * @param phraseList 短语列表
	 */
	private void combineFunction(List<Phrase> phraseList) {
		// Joins brackets written directly after a name: square brackets after a field become an
		// indexed MethodPhrase, round brackets after a native function become a call, and round
		// brackets after a method word fill its parameters in place; then each not phrase takes
		// the value after it.
		int size = phraseList.size();

		// Starts at 1 because a bracket needs a phrase before it.
		for (int i = 1; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof ParenPhrase) { // 有可能是函数或字段
				ParenPhrase parenPhrase = (ParenPhrase)phrase;
				if (!parenPhrase.isHasLeftSeparator()) { // 必须紧跟着函数名或字段名
					Phrase prev = phraseList.get(i - 1);
					// Square brackets join only a preceding field; otherwise they stay a separate
					// phrase.
					if (parenPhrase.isBracket()) { // 方括号，只有可能是字段
						if (prev.isField()) {
							MethodPhrase methodPhrase = new MethodPhrase(prev.getWordName(), parenPhrase);
							List<Phrase> paramList = parenPhrase.getPhraseList();
							methodPhrase.setParamList(paramList);
							// The name at i - 1 is removed and the new phrase replaces the
							// bracket, leaving one entry; i steps back to that entry.
							i--;
							size--; // 合并掉一个成员
							phraseList.remove(i); // 删除字段名
							phraseList.set(i, methodPhrase); // 添加方法
						}
					} else if (prev.isNativeFunction())  { // 系统函数
						MethodPhrase methodPhrase = new MethodPhrase(prev.getWordName(), parenPhrase);
						List<Phrase> paramList = parenPhrase.getPhraseList();
						methodPhrase.setParamList(paramList);
						i--;
						size--; // 合并掉一个成员
						phraseList.remove(i); // 删除函数名
						phraseList.set(i, methodPhrase); // 添加方法
					} else if (prev instanceof MethodPhrase) { // 选项词
						MethodPhrase methodPhrase = (MethodPhrase)prev;
						// Only method phrases whose parameters are not yet set and that have no
						// object parameter take a bracket here; the others are left for
						// combineMethodPhrase.
						if (!methodPhrase.isParamSet() && !methodPhrase.isHasObjectParam()) {
							Method method = methodPhrase.getMethod();
							List<Phrase> paramList = parenPhrase.getPhraseList();
							// Inside the bracket a named parameter takes the value after it,
							// separators are skipped, and other phrases are matched by position
							// through scanParam; a named parameter the method lacks ends matching,
							// and an unclaimed phrase is an error.
							int index = 0;
							while (index < paramList.size()) {
								phrase = paramList.get(index);
								if (phrase instanceof ParamPhrase) {
									ParamPhrase paramPhrase = (ParamPhrase)phrase;
									Parameter parameter = paramPhrase.getParameter();
									int paramIndex = method.getParamIndex(parameter); // 要求的参数顺序
									if (paramIndex < 0) {
										break;
									}

									index = scanParam(methodPhrase, paramPhrase, paramList, index + 1);
								} else if (phrase instanceof SeparatorPhrase) {
									// 跳过分隔符
									index++;
								} else {
									int next = scanParam(methodPhrase, paramList, index);
									if (next == index) {
										MessageManager mm = CommandMessage.get();
										String msg = mm.getMessage("command.paramValueError",
											methodPhrase.getWordName());
										throw new CommandException(msg);
									}
									
									index = next;
								}
							}
							
							// The method is validated once its bracket contents are consumed, then
							// the bracket itself is removed.
							methodPhrase.checkValidity();
							phraseList.remove(i); // 删除圆括号
							size--; // 删除一个成员
							i--;
						}
					}
				}
			}
		}
		
		// 合并not成员
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof NotPhrase) {
				i++;
				NotPhrase notPhrase = (NotPhrase)phrase;
				if (i == size) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.conjError", notPhrase.getWordName());
					throw new CommandException(msg);
				}
				
				phrase = phraseList.get(i);
				if (phrase instanceof IValuePhrase) {
					notPhrase.setRightPhrase(phrase); // 设置取反的子句
					phraseList.remove(i); // 去掉该子句
					size--; // 删除一个成员
					i--;
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.conjError", notPhrase.getWordName());
					throw new CommandException(msg);
				}
			}
		}
	}
	
	/**
	 * 合并运算符左右的值
	 * @param phraseList 短语列表
	 */
	private void combineComputePhrase(List<Phrase> phraseList) {
		// Collapses each run of value, operator, value, operator and so on into one ComputePhrase
		// at the run's start; an operator may be followed by one subtraction sign used as unary
		// minus, and a leading subtraction with no value before it starts a negated run.
		int size = phraseList.size();
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof OperatorPhrase)) { // 不是运算符号跳过
				continue;
			}

			int next = i + 1;
			// An operator cannot be the last phrase.
			if (next == size) { // 运算符号不能在最后一个成员
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.logicError", phrase.getWordName());
				throw new CommandException(msg);
			}

			Phrase prevPhrase = null;
			Phrase nextPhrase = phraseList.get(next);
			List<Phrase> list = new ArrayList<Phrase>();
			if (i > 0) {
				prevPhrase = phraseList.get(i - 1);
			} 

			int start;
			if (prevPhrase instanceof IValuePhrase) {
				start = i - 1;
				list.add(prevPhrase);
				list.add(phrase);
				if (nextPhrase instanceof OperatorPhrase) {
					OperatorPhrase op = (OperatorPhrase)nextPhrase;
					if (op.isSubtract()) {// 运算符后面只能再跟负号
						list.add(nextPhrase);
						next++;
						if (next == size) { // 运算符号不能在最后一个成员
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.logicError", phrase.getWordName());
							throw new CommandException(msg);
						}
						
						nextPhrase = phraseList.get(next);
						if (nextPhrase instanceof IValuePhrase) {
							list.add(nextPhrase);
						} else {
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.logicError", phrase.getWordName());
							throw new CommandException(msg);
						}
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.logicError", phrase.getWordName());
						throw new CommandException(msg);
					}
				} else if (nextPhrase instanceof IValuePhrase) {
					list.add(nextPhrase);
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.logicError", phrase.getWordName());
					throw new CommandException(msg);
				}
			} else {
				// 运算符前面没有值，只允许负号
				OperatorPhrase op = (OperatorPhrase)phrase;
				// With nothing before it, the list "-", x gives the run [-, x].
				if (op.isSubtract()) { // 如-1
					start = i;
					if (nextPhrase instanceof IValuePhrase) {
						list.add(phrase); // 把负号放进去
						list.add(nextPhrase); // 把负号右侧的值放进去
					} else {//负号右侧不是值
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.logicError", phrase.getWordName());
						throw new CommandException(msg);
					}
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.logicError", phrase.getWordName());
					throw new CommandException(msg);
				}
			}
			

			// 继续合并后面的运算符和值
			next++;
			// The run grows while operators keep following; each operator needs a value,
			// optionally preceded by one subtraction sign.
			for (; next < size; ++next) {
				nextPhrase = phraseList.get(next);
				if (nextPhrase instanceof OperatorPhrase) {
					list.add(nextPhrase);
					next++;
					if (next == size) { // 运算符号不能在最后一个成员
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.logicError", phrase.getWordName());
						throw new CommandException(msg);
					}
					
					nextPhrase = phraseList.get(next);
					if (nextPhrase instanceof OperatorPhrase) {
						OperatorPhrase op = (OperatorPhrase)nextPhrase;
						if (op.isSubtract()) {// 运算符后面只能再跟负号
							list.add(nextPhrase);
							next++;
							if (next == size) { // 运算符号不能在最后一个成员
								MessageManager mm = CommandMessage.get();
								String msg = mm.getMessage("command.logicError", phrase.getWordName());
								throw new CommandException(msg);
							}
							
							nextPhrase = phraseList.get(next);
							if (nextPhrase instanceof IValuePhrase) {
								list.add(nextPhrase);
							} else {
								MessageManager mm = CommandMessage.get();
								String msg = mm.getMessage("command.logicError", phrase.getWordName());
								throw new CommandException(msg);
							}
						} else {
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.logicError", phrase.getWordName());
							throw new CommandException(msg);
						}
					} else if (nextPhrase instanceof IValuePhrase) {
						list.add(nextPhrase);
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.logicError", phrase.getWordName());
						throw new CommandException(msg);
					}
				} else {
					break;
				}
			}
			
			// Entries from the last consumed one back to start + 1 are removed, and the compute
			// phrase replaces the entry at start.
			for (int j = next - 1; j > start; --j) {
				phraseList.remove(j); // 删除参加运算的成员
				size--; // 删除一个成员
			}
			
			ComputePhrase computePhrase = new ComputePhrase(list);
			phraseList.set(start, computePhrase);
		}
	}
	
	/**
	 * 把函数参数和函数组合
	 * @param phraseList 短语列表
	 */
	private void combineMethodPhrase(List<Phrase> phraseList) {
		// Supplies arguments to each method phrase still lacking them. An object parameter comes
		// from the phrase just before, or "null" when it may be omitted and none is usable; a
		// method without one takes a directly following bracket as call syntax; otherwise phrases
		// after the method are consumed one parameter at a time until the count is reached, a
		// phrase fits no parameter, or the list ends.
		int size = phraseList.size();
		for (int i = 0; i < size; ++i) { // i为当前正在处理的方法位置
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof MethodPhrase) {
				MethodPhrase methodPhrase = (MethodPhrase)phrase;
				if (methodPhrase.isParamSet()) { // 参数已经全部设定好，无需处理
					continue;
				}

				Method method = methodPhrase.getMethod();
				int pcount = method.getParamCount();
				// Methods without parameters need no arguments.
				if (pcount == 0) { // 没有参数
					continue;
				}

				int paramIndex;
				int p = 0; // p为当前正在处理的参数位置
				if (methodPhrase.isHasObjectParam()) { // 第0个参数是对象参数
					Parameter param = methodPhrase.getParamList().get(p);
					boolean canOmitParam = param.isCanOmitParam();
					// With an omittable object parameter the preceding phrase is used when it is a
					// value; otherwise the argument text is the literal "null".
					if (canOmitParam) { // 该参数可以省略
						if (i > 0) { // 试图用方法前的成员作为对象参数
							phrase = phraseList.get(i - 1);
							if (phrase instanceof IValuePhrase) { // 确实有可以作为参数的成员
								String exp = phrase.toExpression();
								methodPhrase.addParam(p, exp);
								i--; // 删除了一个成员
								size--; // 删除一个成员
								phraseList.remove(i); // 删除对象参数
							} else { // 没有成员作为对象参数，设置成空
								methodPhrase.addParam(p, "null");
							}
						} else { // 方法前面没有任何成员
							methodPhrase.addParam(p, "null");
						}
					} else { // 该参数必须有值
						if (i == 0) { // 方法前没有成员，无法设置参数
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.methodParamError", methodPhrase.getWordName());
							throw new CommandException(msg);
						}

						// A required object parameter always consumes the preceding phrase, which
						// must be a value.
						i--; // 删除了一个成员
						phrase = phraseList.remove(i); // 删除对象参数对应的实际参数
						if (phrase instanceof IValuePhrase) {
							// 左侧的值作为对象参数
							String exp = phrase.toExpression();
							methodPhrase.addParam(p, exp);
							size--;
						} else {
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.methodParamError", methodPhrase.getWordName());
							throw new CommandException(msg);
						}
					}
					
					p++;
				} else if (i + 1 < size) {
					phrase = phraseList.get(i + 1); // 下一个成员
					// A bracket right after the method is matched like call syntax and removed,
					// and the positional scan below is skipped for this method.
					if (phrase instanceof ParenPhrase) { // 带括号，和调用函数形式一样
						List<Phrase> paramList = ((ParenPhrase)phrase).getPhraseList();
						int index = 0;
						while (index < paramList.size()) {
							phrase = paramList.get(index);
							if (phrase instanceof ParamPhrase) {
								ParamPhrase paramPhrase = (ParamPhrase)phrase;
								Parameter parameter = paramPhrase.getParameter();
								paramIndex = method.getParamIndex(parameter); // 要求的参数顺序
								if (paramIndex < 0) {
									break;
								}

								index = scanParam(methodPhrase, paramPhrase, paramList, index + 1);
							} else if (phrase instanceof SeparatorPhrase) {
								// 跳过分隔符
								index++;
							} else {
								int next = scanParam(methodPhrase, paramList, index);
								if (next == index) {
									MessageManager mm = CommandMessage.get();
									String msg = mm.getMessage("command.paramValueError",
										methodPhrase.getWordName());
									throw new CommandException(msg);
								}

								index = next;
							}
						}
						
						methodPhrase.checkValidity();
						phraseList.remove(i + 1); // 删除圆括号
						size--; // 删除一个成员
						continue;
					}
				}
				
				int index = i + 1;
				// p counts filled parameters, including the object parameter, and bounds how many
				// following phrases are taken.
				while (p < pcount && index != size) { // 从方法后面的成员中取参数
					phrase = phraseList.get(index);
					if (phrase instanceof ParamPhrase) {
						ParamPhrase paramPhrase = (ParamPhrase)phrase;
						Parameter parameter = paramPhrase.getParameter();
						paramIndex = method.getParamIndex(parameter); // 要求的参数顺序
						if (paramIndex < 0) {
							break;
						}

						int end = scanParam(methodPhrase, paramPhrase, phraseList, index + 1);
						p++;
						// The parameter phrase and the values scanned after it are removed from
						// the last one backwards so the indices stay valid.
						for (int n = end - 1; n >= index; --n) {
							phraseList.remove(n); // 删除参加输入的成员
							size--; // 删除一个成员
						}
					} else if (phrase instanceof SeparatorPhrase) {// 标点
						phraseList.remove(index);
						size--; // 删除一个成员
						continue;
					} else {
						// Here an unmatched phrase ends argument collection without error and
						// stays in the list.
						try {
							int end = scanParam(methodPhrase, phraseList, index);
							p++;
							for (int n = end - 1; n >= index; --n) {
								phraseList.remove(n); // 删除参加输入的成员
								size--; // 删除一个成员
							}
						} catch (CommandException e) {
							break; // 允许找不到参数值
						}
					}
				}
				
				methodPhrase.checkValidity();
			}
		}
	}
	
	/**
	 * 根据短语列表形成语法树
	 * @param phraseList 短语列表
	 */
	private void combinePhrase(List<Phrase> phraseList) {
		combineFunction(phraseList); // 合并函数调用和圆括号
		combineComputePhrase(phraseList); // 合并运算符左右的值
		combineRelationRightValue(phraseList); // 合并比较运算符右侧的值
		combineConjPhrase(phraseList); // 合并逻辑运算符左右的比较式或逻辑式
		combineRelationLeftValue(phraseList); // 合并比较运算符左侧的值	
		combineMethodPhrase(phraseList); // 合并函数调用和参数
	}
	
	/**
	 * 不知道当前成员对应哪个参数时，按可省略参数名的参数依次匹配
	 * @param fi 函数
	 * @param phraseList 短语
	 * @param i 当前成员索引
	 * @return 下一个成员索引
	 */
	private int scanParam(IFunctionCall fi, List<Phrase> phraseList, int i) {
		// Offers the phrase at i to each parameter that has no value yet and may be given without
		// its name, in declaration order; the first one that consumes it wins, and an unclaimed
		// phrase raises an unknown-value error showing its text. A null parameter list returns i
		// unchanged.
		List<Parameter> paramList = fi.getParamList();
		if (paramList == null) { // 没有参数
			return i;
		}
		
		int fcount = paramList.size();
		for (int f = 0; f < fcount; ++f) {
			// Parameters already given, for example by name, are skipped.
			if (fi.hasParamValue(f)) {// 该位置已经有值
				continue;
			}
			
			Parameter param = paramList.get(f); // 正在处理的参数
			if (param.canOmitParamName()) { // 参数名可以省略
				int index = scanParam(fi, param, phraseList, i);
				if (index > i) { // 找到参数
					return index; // 使用找到的参数索引值
				}
			}
		}

		String value = phraseList.get(i).toString();
		MessageManager mm = CommandMessage.get();
		String msg = mm.getMessage("command.unknownValue", value);
		throw new CommandException(msg);
	}
	
	
	/**
	 * 从指定位置扫描输入项值，可能是字符串、数值或集合等
	 * @param fi 调用的函数
	 * @param param 输入项
	 * @param phraseList 短语列表
	 * @param i 从指定位置扫描
	 * @return 扫描结束位置
	 */
	private int scanParam(IFunctionCall fi, Parameter param, List<Phrase> phraseList, int i) {
		// Returns i + 1, or the end of a sequence or table, when the value fits and i when it does
		// not; errors from sequence or table scanning are recorded in errorList and also reported
		// as i, so the caller goes on to the next parameter.
		try {
			IType type = param.getType();
			if (type instanceof SequenceType) { // 序列
				return scanSequenceParam(fi, param, phraseList, i);
			} else if (type instanceof TableType) { // 表
				return scanTableParam(fi, param, phraseList, i);
			} else {
				Phrase valuePhrase = phraseList.get(i);
				// Whether the phrase fits is decided by the phrase itself against the parameter,
				// with the lexicon supplying the types.
				if (valuePhrase.isMatch(lexicon, param)) {
					String exp = valuePhrase.toExpression();
					fi.addParam(param, exp);
					return i + 1;
				} else {
					return i;
				}
			}
		} catch (CommandException e) {
			errorList.add(e);
			return i;
		}
	}
	
	/**
	 * 从指定位置扫描输入项值，可能是字符串、数值或集合等
	 * @param fi 调用的函数
	 * @param paramPhrase 输入项成员
	 * @param phraseList 短语列表
	 * @param i 从指定位置扫描
	 * @return 扫描结束位置
	 */
	private int scanParam(IFunctionCall fi, ParamPhrase paramPhrase,
		List<Phrase> phraseList, int i) {
		// A parameter phrase that already carries a value, set from a default-value word, uses it
		// and consumes nothing; a bool parameter without a value means true; otherwise the phrase
		// at i must supply a matching value, and its absence or a mismatch is an error naming the
		// parameter word.
		Parameter param = paramPhrase.getParameter();
		Phrase valuePhrase = paramPhrase.getValuePhrase();
		if (valuePhrase != null) {
			String exp = valuePhrase.toExpression();
			fi.addParam(param, exp);
			return i;
		}

		// 逻辑类型参数没有提供值时取真
		IType type = param.getType();
		if (type instanceof BoolType) {
			String value = BoolType.trueValue();
			fi.addParam(param, value);
			return i;
		}
		
		// A named non-bool parameter at the end of the list lacks its value.
		if (i >= phraseList.size()) { // 到末尾，说明输入项后没有值
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
			throw new CommandException(msg);
		}
		
		if (type instanceof SequenceType) { // 序列
			return scanSequenceParam(fi, param, phraseList, i);
		} else if (type instanceof TableType) { // 表
			return scanTableParam(fi, param, phraseList, i);
		} else {
			valuePhrase = phraseList.get(i);
			if (valuePhrase.isMatch(lexicon, param)) {
				String exp = valuePhrase.toExpression();
				fi.addParam(param, exp);
				return i + 1;
			} else {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
				throw new CommandException(msg);
			}
		}
	}
	
	/**
	 * 扫描序列参数
	 * @param fi 调用的函数
	 * @param param 输入项
	 * @param phraseList 短语列表
	 * @param i 从指定位置扫描
	 * @return 扫描结束位置
	 */
	private int scanSequenceParam(IFunctionCall fi, Parameter param,
		List<Phrase> phraseList, int i) {
		// The sequence overload below gathers all following matching values into one argument.
		SequenceType sequenceType = (SequenceType)param.getType();
		ParamValue paramValue = scanSequenceParam(param.getId(), sequenceType, phraseList, i);
		fi.addParam(param, paramValue.getValue());
		return paramValue.getNextIndex();
	}
	
	/**
	 * 扫描序列参数
	 * @param id 输入项
	 * @param sequenceType 序列类型
	 * @param phraseList 短语列表
	 * @param i 从指定位置扫描
	 * @return 参数值
	 */
	private ParamValue scanSequenceParam(String id, SequenceType sequenceType,
		List<Phrase> phraseList, int i) {
		// Collects consecutive phrases matching the element type, skipping separators, into a
		// comma-separated list; "1, 2, 3 x" gives "1,2,3" and stops at x, with the skipped
		// separators counted as consumed.
		IType valueType = sequenceType.getValueType();
		int size = phraseList.size();
		String value = null;
		int index = i;
		for (; index < size; ++index) { // 连续取值，直到遇到类型不匹配的成员
			Phrase right = phraseList.get(index);
			if (right instanceof SeparatorPhrase) { // 跳过分隔符
				continue;
			} else if (right.isTypeMatch(lexicon, valueType)) {
				String exp = right.toExpression();
				if (value == null) {
					value = exp;
				} else {
					value = new StringBuilder(value).append(",")
						.append(exp).toString();
				}
			} else {
				break;
			}
		}
	
		// At least one element is required.
		if (value == null) {
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.lessParamValue", id);
			throw new CommandException(msg);
		} else {
			return new ParamValue(value, index);
		}
	}
	
	/**
	 * 扫描一个接受表格输入的参数
	 * @param fi 函数调用
	 * @param param 表参数
	 * @param phraseList 短语列表
	 * @param i 开始扫描的成员索引
	 * @return 扫描到的参数最后一个值右侧的成员索引
	 */
	private int scanTableParam(IFunctionCall fi, Parameter param,
		List<Phrase> phraseList, int i) {
		// Returns the position after the last row taken.
		TableType tableType = (TableType)param.getType();
		ParamValue paramValue = scanTableParam(param.getId(), tableType, phraseList, i);
		fi.addParam(param, paramValue.getValue());
		return paramValue.getNextIndex();
	}
	
	private ParamValue scanTableParam(String id, TableType tableType,
		List<Phrase> phraseList, int i) {
		// Reads rows of values: within a row each phrase fills a field either by name (a parameter
		// or table-field phrase naming the field, then its value, or nothing for bool fields) or
		// by type into the first empty field that allows omitting the name; a row ends when all
		// fields are filled, an unknown name or value appears, or the list ends. Rows and fields
		// are both joined with commas.
		List<TableField> fieldList = tableType.getFieldList();
		int index = i;
		int size = phraseList.size();
		int colCount = fieldList.size();
		String value = null;
		String values[];
		int valCount;
		String record;
		int seq;
		IType type;
		
		while (index < size) {
			values = new String[colCount];
			valCount = 0;
			fieldLoop:for (; valCount < colCount && index < size;) {
				Phrase right = phraseList.get(index);
				if (right instanceof SeparatorPhrase) { // 跳过分隔符
					index++;
				} else if (right instanceof ParamPhrase) {
					// 作为字段名输入时必须有值
					String wordName = ((ParamPhrase)right).getWordName();
					seq = -1;
					for (int c = 0; c < colCount; ++c) {
						TableField tableField = fieldList.get(c);
						if (tableField.containWord(wordName)) {
							seq = c;
							break;
						}
					}
					
					// A named field already filled in this row ends the row, so repeating a field
					// name starts the next row.
					if (seq != -1 && values[seq] == null) {
						type = fieldList.get(seq).getValueType();
						// A bool field named without a value is set to BoolType's true value,
						// consuming only the name.
						if (type instanceof BoolType) {
							index++;
							valCount++;
							values[seq] = BoolType.trueValue();
						} else {
							index++;
							if (index == size) {
								MessageManager mm = CommandMessage.get();
								String msg = mm.getMessage("command.lessParamValue", id);
								throw new CommandException(msg);
							}
							
							right = phraseList.get(index);
							if (right.isTypeMatch(lexicon, type)) {
								index++;
								valCount++;
								values[seq] = right.toExpression();
							} else {
								MessageManager mm = CommandMessage.get();
								String msg = mm.getMessage("command.lessParamValue", id);
								throw new CommandException(msg);
							}
						}
					} else { // 未知的字段名
						break;
					}
				} else if (right instanceof TableFieldPhrase) {
					TableFieldPhrase fieldPhrase = (TableFieldPhrase)right;
					// Table-field phrases are looked up by name in the table type rather than
					// through each field's word list.
					seq = tableType.getFieldIndex(fieldPhrase.getWordName());
					if (seq != -1 && values[seq] == null) {
						IType fieldType = tableType.getFieldType(seq);
						if (fieldType instanceof BoolType) {
							index++;
							valCount++;
							values[seq] = BoolType.trueValue();
						} else {
							index++;
							if (index == size) {
								MessageManager mm = CommandMessage.get();
								String msg = mm.getMessage("command.lessParamValue", id);
								throw new CommandException(msg);
							}
							
							// 判断类型匹配
							if (fieldType instanceof TableType) {
								String wordName = fieldPhrase.getWordName();
								ParamValue paramValue = scanTableParam(wordName, (TableType)fieldType,
									phraseList, index);
								index = paramValue.getNextIndex();
								valCount++;
								values[seq] = new StringBuilder("[")
									.append(paramValue.getValue()).append("]")
									.toString();
							} else if (fieldType instanceof SequenceType) {
								String wordName = fieldPhrase.getWordName();
								ParamValue paramValue = scanSequenceParam(
									wordName, (SequenceType)fieldType, phraseList, index);
								index = paramValue.getNextIndex();
								valCount++;
								values[seq] = new StringBuilder("[")
									.append(paramValue.getValue()).append("]")
									.toString();
							} else {
								right = phraseList.get(index);
								if (right.isTypeMatch(lexicon, fieldType)) {
									index++;
									valCount++;
									values[seq] = right.toExpression();
								} else {
									MessageManager mm = CommandMessage.get();
									String msg = mm.getMessage("command.lessParamValue", id);
									throw new CommandException(msg);
								}
							}
						}
					} else { // 未知的字段名
						break;
					}
				} else { // 没有字段名，只能靠类型判断
					// An unnamed value fills the first empty field that allows name omission and
					// whose type matches; for fields name and score, a string then a number fill
					// name, then score.
					for (int c = 0; c < colCount; ++c) {
						TableField tableField = fieldList.get(c);
						if (values[c] == null && tableField.canOmitParamName()) {
							type = tableField.getValueType();
							if (right.isTypeMatch(lexicon, type)) {
								values[c] = right.toExpression();
								index++;
								valCount++;
								continue fieldLoop;
							}
						}
					}
					
					// 未知的参数值
					break;
				}
			}

			// A row that takes nothing ends the scan, which is how the outer loop stops at a
			// phrase no field accepts.
			if (valCount == 0) { // 一个字段都没处理
				break;
			}
			
			// 连在一起作为一行值
			record = "";
			// Empty fields are left blank between commas, so fields a, b, c with only a and c set
			// give "x,,z", unless a missing field cannot omit its value, which drops the row and
			// ends the scan.
			for (int c = 0; c < colCount; ++c) {
				if (c > 0) {
					record = new StringBuilder(record).append(",").toString();
				}
				
				if (values[c] == null) {
					// 只要有一个没有并且不能省略，则不添加该行
					TableField tableField = fieldList.get(c);
					if (!tableField.canOmitParamValue()) {
						record = null;
						break;
					}
				} else {
					record = new StringBuilder(record).append(values[c]).toString();
				}
			}

			if (record == null) {
				break;
			}
			
			if (value == null) {
				value = record;
			} else {
				value = new StringBuilder(value).append(",")
					.append(record).toString();
			}
		}

		// No complete row means the parameter got no value.
		if (value == null) {
			MessageManager mm = CommandMessage.get();
			String msg = mm.getMessage("command.lessParamValue", id);
			throw new CommandException(msg);
		}
		
		return new ParamValue(value, index);
	}
	
	/**
	 * 把短语列表合并成一个短语对象
	 * @param phraseList 短语列表
	 * @return 合并后的短语对象，没有成员返回空
	 */
	private Phrase combineFunctionPhrase(List<Phrase> phraseList) {
		// Reduces the folded list to one result. A single phrase is returned, with a function's
		// object parameter filled from getPrevCell; otherwise the first phrase must be a function,
		// or the second one with an object parameter fed by the first, and every remaining phrase
		// is matched to its parameters by name or position.
		int size = phraseList.size();
		if (size == 0) { // 转换失败，没有成员
			return null;
		} else if (size == 1) {
			Phrase phrase = phraseList.get(0);
			if (phrase instanceof FunctionPhrase) {
				FunctionPhrase fp = (FunctionPhrase)phrase;
				if (fp.isHasObjectParam()) {
					String id = cell.getPrevCell(); // 把前一个单元格作为第一个参数
					fp.addParam(0, id);
				}

				// 测试函数调用是否完整
				fp.checkValidity();
				
				// 到这里已经成功转换了
				errorList.clear();
			}

			// A single non-function phrase is returned without validation and without clearing
			// errorList.
			return phrase;
		}
		
		// 第一个或第二个成员必须是函数
		Phrase phrase = phraseList.get(0);
		int index = 1;
		FunctionPhrase fp;
		
		if (phrase instanceof FunctionPhrase) {
			fp = (FunctionPhrase)phrase;
			if (fp.isHasObjectParam()) { // 在第一个参数插入对象参数
				String id = cell.getPrevCell(); // 把前一个单元格作为第一个参数
				fp.addParam(0, id);
			}
		} else {
			phrase = phraseList.get(1);
			
			// With the function second, the first phrase becomes its object argument and index 2
			// skips both.
			if (phrase instanceof FunctionPhrase) {
				fp = (FunctionPhrase)phrase;
				if (fp.isHasObjectParam()) {// 第一个成员作为对象参数
					phrase = phraseList.get(0);
					index = 2;
					String exp = phrase.toExpression();
					fp.addParam(0, exp);
				} else { // 没有对象参数，无法转换
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.logicError", phrase.getWordName());
					throw new CommandException(msg);
				}
			} else { // 没有函数，无法转换
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.logicError", phrase.getWordName());
				throw new CommandException(msg);
			}
		}
		

		// Separators are skipped, a named parameter consumes its value, and anything else must be
		// claimed by position or the call is reported as having a bad parameter value.
		while (index < size) {
			phrase = phraseList.get(index);
			if (phrase instanceof SeparatorPhrase) { // 跳过分隔符
				index++;
			} else if (phrase instanceof ParamPhrase) {
				ParamPhrase paramPhrase = (ParamPhrase)phrase;
				index = scanParam(fp, paramPhrase, phraseList, index + 1);
			} else {
				int next = scanParam(fp, phraseList, index);
				if (next == index) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.paramValueError", fp.getWordName());
					throw new CommandException(msg);
				}
				
				index = next;
			}
		}
		
		// 测试函数调用是否完整
		fp.checkValidity();
		
		// 到这里已经成功转换了
		errorList.clear();
		return fp;
	}
	
	/**
	 * Returns the field itself; it holds the tolerated parameter errors of the last analyze call
	 * and is empty after a successful function conversion.
	 */
	public ArrayList<CommandException> getErrorList() {
		return errorList;
	}
	
	/**
	 * 获取用到的维列表
	 * @return 维列表
	 */
	public List<Dimension> getDimList() {
		// Null until setDimList is called.
		return dimList;
	}
	
	/**
	 * 设置用到的维列表
	 * @param dimList 维列表
	 */
	public void setDimList(List<Dimension> dimList) {
		// Must be set before analyze to affect how single-quoted names convert.
		this.dimList = dimList;
	}
	
	/**
	 * 新建一个标识符单词
	 * @param name 名称
	 * @return 如果名称是某个维的显示值，返回对应真实值的单词，否则返回标识符单词
	 */
	private Word newIdentifierWord(String name) {
		// Without '@' every dimension is asked for the real value of the display name; with
		// "disp@dim", split at the first '@', only the first dimension whose name matches dim is
		// asked for disp. A hit becomes a value word; otherwise the name is returned as a
		// single-quoted identifier.
		if (dimList != null) {
			int atIndex = name.indexOf('@');
			if (atIndex == -1) {
				for (Dimension dim : dimList) {
					// The first non-null real value from any dimension wins.
					Object realValue = dim.getRealValue(name);
					if (realValue != null) {
						return toValueWord(realValue);
					}
				}
			} else {
				String dimName = name.substring(atIndex + 1);
				String dispValue = name.substring(0, atIndex);
				for (Dimension dim : dimList) {
					if (dim.isDimNameEquals(dimName)) {
						// 只在第一个同名的维中查找
						Object realValue = dim.getRealValue(dispValue);
						if (realValue != null) {
							return toValueWord(realValue);
						}
						
						break;
					}
				}
			}
		}
		
		// 不是当前用到的维
		String value = new StringBuilder().append('\'').append(name)
			.append('\'').toString();
		// The quotes are kept in the identifier text.
		return new IdentifierWord(value);
	}
	
	private ValueWord toValueWord(Object value) {
		// Converts a real value by type: strings are wrapped in double quotes, java.sql.Date keeps
		// year, month and day, java.sql.Time keeps hour, minute and second, any other
		// java.util.Date keeps all six fields, and other objects are wrapped unchanged; the sql
		// types are tested first because they extend java.util.Date.
		if (value instanceof String) {
			String name = new StringBuilder().append('"')
				.append((String)value).append('"').toString();
			return new ValueWord(name);
		} else if (value instanceof Date) { // 定义在java.sql
			// Fields are read in the default time zone and locale of Calendar.getInstance.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date)value);
			int year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, hence the + 1.
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			DateValue dateValue = new DateValue(year, month, day);
			ValueWord valueWord = new ValueWord(dateValue);
			valueWord.setType(lexicon.getDateType());
			return valueWord;
		} else if (value instanceof Time) { // 定义在java.sql
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Time)value);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			TimeValue timeValue = new TimeValue(hour, minute, second);
			ValueWord valueWord = new ValueWord(timeValue);
			valueWord.setType(lexicon.getDateType());
			return valueWord;
		} else if (value instanceof java.util.Date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((java.util.Date)value);
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int second = calendar.get(Calendar.SECOND);
			DateTimeValue dateTimeValue = new DateTimeValue(year, month, day, hour, minute, second);
			ValueWord valueWord = new ValueWord(dateTimeValue);
			valueWord.setType(lexicon.getDateType());
			return valueWord;
		} else {
			return new ValueWord(value);
		}
	}
}
