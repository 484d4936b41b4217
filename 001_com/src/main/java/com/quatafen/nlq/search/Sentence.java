/*
 * Turns a natural-language query into candidate queries in three stages. splitSentence cuts the
 * text into units: separators, parentheses, quoted strings, operators, ? parameters, numbers and
 * dates, lexicon words, and unknown text. For this it asks the lexicon for patterns, word groups,
 * measure words and date values. selectWords then picks one word per unit by depth-first search.
 * For each complete choice, analyzeUnits builds phrases through buildPhrases and createPhrase,
 * folds them through a fixed sequence of binding passes, and hands them to PhraseAnalyzer. analyze
 * starts all of this, collecting successes in mqlQueries and SearchException failures in
 * failedQueries; it returns the filtered, sorted successes, or the failures when there are no
 * successes.
 */
package com.quatafen.nlq.search;

import com.brirotec.report.model.engine.ExtCellSet;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.ClusterWord;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.ConstWord;
import com.quatafen.nlq.lexicon.DimWord;
import com.quatafen.nlq.lexicon.ExpConstWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.IClusterWord;
import com.quatafen.nlq.lexicon.IllegalWord;
import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.MacroWord;
import com.quatafen.nlq.lexicon.MeasureWord;
import com.quatafen.nlq.lexicon.MetricWord;
import com.quatafen.nlq.lexicon.OperatorWord;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.TableEntityWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.lexicon.UselessWord;
import com.quatafen.nlq.lexicon.ValueWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.lexicon.WordGroup;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.SearchMessage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A class for performing sentence level analysis operation, which contains a number of units and each unit contains a number of words.
 *
 */
public class Sentence {

	public static char WORD_SEPARATOR = ' ';
	public static char FIELD_SEPARATOR = '.';

	/**
	 * Matched case-insensitively at the scan position by matchBooleanLiteral, which tries them in
	 * this order.
	 */
	private static final String[] BOOLEAN_WORDS = {"true", "false"};

	// word split level
	public static final int LEVEL_SPLITWORD = 0; // split phrase

	// word analysis criteria
	public static final int LEVEL_ILLEGAL_WORD = 0; // illegal word exists
	/**
	 * Levels passed to SearchException to mark which stage rejected a word choice. Values repeat:
	 * several checks share 7, and operator and conjunction share 10. So a level identifies a group
	 * of checks rather than a single one.
	 */
	public static final int LEVEL_METRIC_CONFLICT = 1;
	public static final int LEVEL_DIM_UNMATCH = 2;
	public static final int LEVEL_INVALID_SUBTABLE = 7;
	public static final int LEVEL_AGGR_ENTITY = 7;
	public static final int LEVEL_MULTI_TABLE_DETAIL = 7;
	public static final int LEVEL_ENTITY_SUB_FIELD = 7;
	public static final int LEVEL_DIM_ENTITY = 7;
	public static final int LEVEL_MULTI_ENTITY = 7;

	public static final int LEVEL_DATAMATCH = 8;
	public static final int LEVEL_CHECKPHRASE = 9;
	public static final int LEVEL_COMBINEOPERATOR = 10; // operator is not set
	public static final int LEVEL_COMBINECONJ = 10; // conj is not set
	public static final int LEVEL_COMBINERELATION = 11; // relation is not set
	public static final int LEVEL_COMBINEAGGR = 12; // aggr is not set

	/**
	 * Supplies patterns, word groups, measure words and date/time value builders used while
	 * scanning, and the default AND word used by bindConjPhrases.
	 */
	private Lexicon lexicon;
	private String sentenceText;
	/**
	 * Set by analyze from splitSentence. selectWords changes each unit's selected word in place
	 * while it enumerates candidates.
	 */
	private Unit[] units;
	/**
	 * JSON array text of the names of UnknownUnits, built by splitSentence and copied into each
	 * failed QueryInfo; stays null while no text has gone unrecognised.
	 */
	private String unknownJSON = null;
	/**
	 * Successful queries appended by PhraseAnalyzer for every word combination analyzed; analyze
	 * filters, dedupes and sorts this list and returns the list object itself.
	 */
	private ArrayList<QueryInfo> mqlQueries = new ArrayList<QueryInfo>();
	/**
	 * One entry per combination whose phrase building threw a SearchException; analyze returns it
	 * only when mqlQueries is empty.
	 */
	private ArrayList<QueryInfo> failedQueries = new ArrayList<QueryInfo>();

	/**
	 * Constructor
	 * 
	 * @param lexicon  词典
	 * @param sentence 自然语句
	 */
	public Sentence(Lexicon lexicon, String sentence) {
		// Nothing is analyzed here; analyze does the split and the search.
		this.lexicon = lexicon;
		this.sentenceText = sentence;
	}

	/**
	 * Ends the token that matchWordAt reads after any number prefix. '-' and '/' are delimiters,
	 * but a date such as 2020-01-02 has already been consumed by scanNumberUnit before the token
	 * scan starts.
	 */
	private static boolean isDelimiter(char ch) {
		return isSeparator(ch) || isQuote(ch) || isComma(ch) || isArithmeticOperator(ch) || isParen(ch);
	}

	private static boolean isArithmeticOperator(char ch) {
		return ch == '+' || ch == '-' || ch == '*' || ch == '/';
	}

	/**
	 * Whitespace, the enumeration comma '、', '.', and brackets all count as separators;
	 * splitSentence merges a run of them into one UnitSeparator.
	 */
	private static boolean isSeparator(char ch) {
		return Character.isWhitespace(ch) || ch == '、' || ch == '.' || isBracket(ch);
	}

	/**
	 * Both ASCII and full-width parentheses count.
	 */
	private static boolean isParen(char ch) {
		return ch == '(' || ch == '（' || ch == ')' || ch == '）';
	}

	private static boolean isLeftParen(char ch) {
		return ch == '(' || ch == '（';
	}

	private static boolean isRightParen(char ch) {
		return ch == ')' || ch == '）';
	}

	private static boolean isBracket(char ch) {
		return ch == '[' || ch == ']' || ch == '{' || ch == '}';
	}

	/**
	 * Comma-like punctuation, ASCII and full-width, including '。'; splitSentence turns a run of
	 * these into one PhraseSeparator.
	 */
	private static boolean isComma(char ch) {
		return ch == ',' || ch == ';' || ch == '，' || ch == '。' || ch == '；';
	}

	/**
	 * Straight and curly quotes; findQuoteEnd decides which character closes each.
	 */
	private static boolean isQuote(char ch) {
		return ch == '"' || ch == '\'' || ch == '“' || ch == '”' || ch == '‘' || ch == '’';
	}

	private static boolean isQuestionMark(char ch) {
		return ch == '?' || ch == '？';
	}

	/**
	 * Either character can end a day number, as in 5日 or 5号.
	 */
	private static boolean isDayMarker(char ch) {
		return ch == '日' || ch == '号';
	}

	/**
	 * Returns the index of the closing quote, or -1. A curly quote must be the opening form.
	 * Starting on a closing curly quote gives -1 at once, which splitSentence reports as an
	 * unmatched quote.
	 */
	private static int findQuoteEnd(String sentence, int startPos) {
		int pos;
		char startQuote = sentence.charAt(startPos);
		char endQuote;
		// 英文引号只有单引号和双引号
		if (startQuote == '“')
			endQuote = '”';
		else if (startQuote == '”')
			return -1;
		else if (startQuote == '‘')
			endQuote = '’';
		else if (startQuote == '’')
			return -1;
		else
			endQuote = startQuote;

		// A backslash skips itself and the next character, so an escaped quote does not close the
		// string: in 'a\'b' the scan jumps from index 2 to 4 and returns 5. Reaching the end, even
		// by jumping past it, gives -1.
		pos = startPos + 1;
		int len = sentence.length();
		while (pos < len) {
			char ch = sentence.charAt(pos);
			if (ch == '\\') { // escape character
				pos += 2;
			} else {
				if (ch == endQuote) {
					return pos;
				} else {
					pos++;
				}
			}
		}

		return -1;
	}

	public String getSentence() {
		return sentenceText;
	}

	/**
	 * 设置自然语句
	 * @param sentence 字符串 
	 */
	public void setSentence(String sentence) {
		this.sentenceText = sentence;
	}

	public LogicMetaData getLogicMetaData() {
		return lexicon.getLogicMetaData();
	}

	public Lexicon getLexicon() {
		return lexicon;
	}

	public Unit[] getUnits() {
		return units;
	}

	/**
	 * Case-insensitive prefix match, so TRUE and True also match. Only the literal's own
	 * characters are taken; whatever follows is left for the next scan step.
	 */
	private static WordUnit matchBooleanLiteral(String sentence, int startPos) {
		for (String str : BOOLEAN_WORDS) {
			int len = str.length();
			if (sentence.regionMatches(true, startPos, str, 0, len)) {
				ValueWord valueWord = new ValueWord(str);
				valueWord.setDataType(12);
				return new WordUnit(sentence, startPos, startPos + len, valueWord);
			}
		}

		return null;
	}

	/**
	 * Returns a value unit for a number or a date/time text at startPos, or null. A leading '-'
	 * gives a negative number when digits follow; otherwise the first character must be a digit. A
	 * trailing '%' turns the value into an expression: -5% has value (-5*0.01) and 20% has
	 * (20/100), each keeping its typed text as the name. Either way, a lexicon measure word right
	 * after the number is attached and its text counted into the unit.
	 */
	private WordUnit scanNumberUnit(String sentence, int startPos) {
		// only return numberUnit or timeUnit
		char chFirst = sentence.charAt(startPos);
		if (chFirst == '-') {
			int end = Tokenizer.scanNumber(sentence, startPos + 1);
			if (end == startPos + 1) {
				return null;
			}

			ValueWord valueWord;
			if (end < sentence.length() && sentence.charAt(end) == '%') {
				String value = "(" + sentence.substring(startPos, end) + "*0.01)";
				end++;
				String name = sentence.substring(startPos, end);
				valueWord = new ValueWord(name, value);
			} else {
				String value = sentence.substring(startPos, end);
				valueWord = new ValueWord(value);
			}
			valueWord.setDataType(1);
			MeasureWord measureWord = lexicon.scanMeasureWord(sentence, end);
			if (measureWord != null) {
				valueWord.setMeasureWord(measureWord);
				end += measureWord.getName().length();
			}
			return new WordUnit(sentence, startPos, end, valueWord);
		} else if (!Character.isDigit(chFirst)) {
			return null;
		}

		// Digit-led text tries the date and interval forms first, so 2020年 or 3天 does not end up
		// as a bare number.
		WordUnit unit = scanTimeExpression(sentence, startPos);
		if (unit != null) {
			return unit;
		}

		int end = Tokenizer.scanNumber(sentence, startPos);
		ValueWord valueWord;
		if (end < sentence.length() && sentence.charAt(end) == '%') {
			String value = "(" + sentence.substring(startPos, end) + "/100)";
			end++;
			String name = sentence.substring(startPos, end);
			valueWord = new ValueWord(name, value);
		} else {
			String value = sentence.substring(startPos, end);
			valueWord = new ValueWord(value);
		}
		valueWord.setDataType(1);
		MeasureWord measureWord = lexicon.scanMeasureWord(sentence, end);
		if (measureWord != null) {
			valueWord.setMeasureWord(measureWord);
			end += measureWord.getName().length();
		}

		return new WordUnit(sentence, startPos, end, valueWord);
	}

	/**
	 * Reads the leading number, then chooses a form by the character right after it. Returns null
	 * in three cases: the number runs to the end of the sentence, the next character starts no
	 * known form, or the lexicon rejects the fields read. scanNumberUnit then falls back to a
	 * plain number.
	 */
	private WordUnit scanTimeExpression(String sentence, int startPos) {
		int end = Tokenizer.scanNumber(sentence, startPos);
		int len = sentence.length();
		if (end == len) {
			return null;
		}

		String num = sentence.substring(startPos, end);

		// 3天 gives itx(null,3). If the lexicon has a 天 measure word, the word keeps 3 as its value
		// and carries the interval separately.
		if (sentence.charAt(end) == '天') {
			String interval = "itx(null," + num + ")";
			ValueWord word;

			MeasureWord measureWord = lexicon.getMeasureWord("天");
			if (measureWord == null) {
				word = new ValueWord(interval);
				word.setDataType(13);
			} else {
				word = new ValueWord(num);
				word.setMeasureWord(measureWord);
				word.setTimeIntervalValue(interval);
			}
			WordUnit unit = new WordUnit(word);
			unit.setSentencePos(sentence, startPos, end + 1);
			return unit;
		} else if (sentence.charAt(end) == '个') {
			if (++end == len) {
				return null;
			}

			if (sentence.charAt(end) == '月') {
				// 6个月 gives itx(null,0,6); this form looks up no measure word.
				String interval = "itx(null,0," + num + ")";
				ValueWord word = new ValueWord(interval);
				word.setDataType(13);
				word.setName(sentence.substring(startPos, end + 1));
				WordUnit unit = new WordUnit(word);
				unit.setSentencePos(sentence, startPos, end + 1);
				return unit;
			} else if (sentence.charAt(end) == '小') {
				if (++end == len || sentence.charAt(end) != '时') {
					return null;
				}

				// Hours become seconds: "3个小时" gives itx(10800). A num that is not integer text
				// within int range is no time expression.
				int n;
				try {
					n = Integer.parseInt(num);
				} catch (NumberFormatException e) {
					return null;
				}
				num = String.valueOf(n * 3600);
				String interval = "itx(" + num + ")";
				ValueWord word = new ValueWord(interval);
				word.setDataType(13);
				word.setName(sentence.substring(startPos, end + 1));
				WordUnit unit = new WordUnit(word);
				unit.setSentencePos(sentence, startPos, end + 1);
				return unit;
			}

			return null;
		} else if (sentence.charAt(end) == '小') {
			if (++end == len || sentence.charAt(end) != '时') {
				return null;
			}

			int n;
			try {
				n = Integer.parseInt(num) * 3600;
			} catch (NumberFormatException e) {
				return null;
			}
			String interval = "itx(" + String.valueOf(n) + ")";
			MeasureWord measureWord = lexicon.getMeasureWord("小时");
			ValueWord word;
			if (measureWord == null) {
				word = new ValueWord(interval);
				word.setDataType(13);
			} else {
				word = new ValueWord(num);
				word.setMeasureWord(measureWord);
				word.setTimeIntervalValue(interval);
			}

			WordUnit unit = new WordUnit(word);
			unit.setSentencePos(sentence, startPos, end + 1);
			return unit;
		} else if (sentence.charAt(end) == '分') {
			if (++end == len || sentence.charAt(end) != '钟') {
				return null;
			}

			int n;
			try {
				n = Integer.parseInt(num) * 60;
			} catch (NumberFormatException e) {
				return null;
			}
			String interval = "itx(" + String.valueOf(n) + ")";
			MeasureWord measureWord = lexicon.getMeasureWord("分钟");
			ValueWord word;
			if (measureWord == null) {
				word = new ValueWord(interval);
				word.setDataType(13);
			} else {
				word = new ValueWord(num);
				word.setMeasureWord(measureWord);
				word.setTimeIntervalValue(interval);
			}

			WordUnit unit = new WordUnit(word);
			unit.setSentencePos(sentence, startPos, end + 1);
			return unit;
		} else if (sentence.charAt(end) == '秒') {
			String interval = "itx(" + num + ")";
			MeasureWord measureWord = lexicon.getMeasureWord("秒");
			ValueWord word;
			if (measureWord == null) {
				word = new ValueWord(interval);
				word.setDataType(13);
			} else {
				word = new ValueWord(num);
				word.setMeasureWord(measureWord);
				word.setTimeIntervalValue(interval);
			}

			WordUnit unit = new WordUnit(word);
			unit.setSentencePos(sentence, startPos, end + 1);
			return unit;
		} else if (sentence.charAt(end) == '年') {
			int mEnd = Tokenizer.scanNumber(sentence, end + 1);

			String mValue;
			if (mEnd < len && mEnd > end + 1 && sentence.charAt(mEnd) == '月') {
				mValue = sentence.substring(end + 1, mEnd);
				int dEnd = Tokenizer.scanNumber(sentence, mEnd + 1);
				if (dEnd < len && dEnd > mEnd + 1 && isDayMarker(sentence.charAt(dEnd))) {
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
								ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, miValue,
										sValue);
								if (valueWord != null) {
									valueWord.setName(sentence.substring(startPos, sEnd + 1));
									WordUnit unit = new WordUnit(valueWord);
									unit.setSentencePos(sentence, startPos, sEnd + 1);
									return unit;
								}
							} else {
								ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, miValue,
										"00");
								if (valueWord != null) {
									valueWord.setName(sentence.substring(startPos, miEnd + 1));
									WordUnit unit = new WordUnit(valueWord);
									unit.setSentencePos(sentence, startPos, miEnd + 1);
									return unit;
								}
							}
						} else {
							ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, "00", "00");
							if (valueWord != null) {
								valueWord.setName(sentence.substring(startPos, hEnd + 1));
								WordUnit unit = new WordUnit(valueWord);
								unit.setSentencePos(sentence, startPos, hEnd + 1);
								return unit;
							}
						}
					} else {
						// If newDateValue returns null here, the method ends with null; no
						// year-month fallback is tried.
						ValueWord valueWord = lexicon.newDateValue(num, mValue, dValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, dEnd + 1));
							WordUnit unit = new WordUnit(valueWord);
							unit.setSentencePos(sentence, startPos, dEnd + 1);
							return unit;
						}
					}
				} else {
					ValueWord valueWord = lexicon.newYearMonthValue(num, mValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, mEnd + 1));
						WordUnit unit = new WordUnit(valueWord);
						unit.setSentencePos(sentence, startPos, mEnd + 1);
						return unit;
					}
				}
			} else if (mEnd < len && mEnd > end + 1 && sentence.charAt(mEnd) == '季') {
				String sValue = sentence.substring(end + 1, mEnd);
				ValueWord valueWord = lexicon.newYearSeasonValue(num, sValue);
				if (valueWord != null) {
					if (++mEnd < len && sentence.charAt(mEnd) == '度') {
						mEnd++;
					}

					valueWord.setName(sentence.substring(startPos, mEnd));
					WordUnit unit = new WordUnit(valueWord);
					unit.setSentencePos(sentence, startPos, mEnd);
					return unit;
				} else {
					// try yearvalue again
					valueWord = lexicon.newYearValue(num);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, end + 1));
						WordUnit unit = new WordUnit(valueWord);
						unit.setSentencePos(sentence, startPos, end + 1);
						return unit;
					}
				}
			} else {
				ValueWord valueWord = lexicon.newYearValue(num);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, end + 1));
					WordUnit unit = new WordUnit(valueWord);
					unit.setSentencePos(sentence, startPos, end + 1);
					return unit;
				}
			}
		} else if (sentence.charAt(end) == '-') {
			int mEnd = Tokenizer.scanNumber(sentence, end + 1);
			if (mEnd == end + 1) {
				return null;
			}

			String mValue = sentence.substring(end + 1, mEnd);
			if (mEnd < len && sentence.charAt(mEnd) == '-') {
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
						ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, miValue, sValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, sEnd));
							WordUnit unit = new WordUnit(valueWord);
							unit.setSentencePos(sentence, startPos, sEnd);
							return unit;
						}
					} else {
						ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, miValue, "00");
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, miEnd));
							WordUnit unit = new WordUnit(valueWord);
							unit.setSentencePos(sentence, startPos, miEnd);
							return unit;
						}
					}
				} else {
					ValueWord valueWord = lexicon.newDateValue(num, mValue, dValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, dEnd));
						WordUnit unit = new WordUnit(valueWord);
						unit.setSentencePos(sentence, startPos, dEnd);
						return unit;
					}
				}
			} else {
				ValueWord valueWord = lexicon.newYearMonthValue(num, mValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, mEnd));
					WordUnit unit = new WordUnit(valueWord);
					unit.setSentencePos(sentence, startPos, mEnd);
					return unit;
				}
			}
		} else if (sentence.charAt(end) == '/') {
			int mEnd = Tokenizer.scanNumber(sentence, end + 1);
			if (mEnd == end + 1) {
				return null;
			}

			String mValue = sentence.substring(end + 1, mEnd);
			if (mEnd < len && sentence.charAt(mEnd) == '/') {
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
						ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, miValue, sValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, sEnd));
							WordUnit unit = new WordUnit(valueWord);
							unit.setSentencePos(sentence, startPos, sEnd);
							return unit;
						}
					} else {
						ValueWord valueWord = lexicon.newDateTimeValue(num, mValue, dValue, hValue, miValue, "00");
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, miEnd));
							WordUnit unit = new WordUnit(valueWord);
							unit.setSentencePos(sentence, startPos, miEnd);
							return unit;
						}
					}
				} else {
					ValueWord valueWord = lexicon.newDateValue(num, mValue, dValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, dEnd));
						WordUnit unit = new WordUnit(valueWord);
						unit.setSentencePos(sentence, startPos, dEnd);
						return unit;
					}
				}
			} else {
				ValueWord valueWord = lexicon.newYearMonthValue(num, mValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, mEnd));
					WordUnit unit = new WordUnit(valueWord);
					unit.setSentencePos(sentence, startPos, mEnd);
					return unit;
				}
			}
		} else if (sentence.charAt(end) == '月') {
			String mValue = sentence.substring(startPos, end);
			ValueWord valueWord = lexicon.newMonthValue(mValue);
			if (valueWord != null) {
				valueWord.setName(sentence.substring(startPos, end + 1));
				WordUnit unit = new WordUnit(valueWord);
				unit.setSentencePos(sentence, startPos, end + 1);
				return unit;
			}
		} else if (sentence.charAt(end) == '季') {
			String sValue = sentence.substring(startPos, end);
			ValueWord valueWord = lexicon.newSeasonValue(sValue);
			if (valueWord != null) {
				if (++end < len && sentence.charAt(end) == '度') {
					end++;
				}

				valueWord.setName(sentence.substring(startPos, end));
				WordUnit unit = new WordUnit(valueWord);
				unit.setSentencePos(sentence, startPos, end);
				return unit;
			}
		} else if (isDayMarker(sentence.charAt(end))) {
			String dValue = sentence.substring(startPos, end);
			ValueWord valueWord = lexicon.newDayValue(dValue);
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
	 * Finds the word unit starting at startPos, or returns null. A number or date prefix is
	 * scanned first; the token then runs to the next delimiter and is looked up as a pattern and
	 * as a word group. Results covering the same span become alternative words of one unit, while
	 * a longer match replaces a shorter one.
	 */
	Unit matchWordAt(String sentence, int startPos) {
		WordUnit unit = scanNumberUnit(sentence, startPos);

		int endPos;
		if (unit == null) {
			endPos = startPos + 1; // at least one character
		} else {
			endPos = unit.getEndPos();
		}

		int len = sentence.length();
		// The token covers at least one character, or the whole number prefix, and extends to the
		// next delimiter. For 2020年销售额, the number covers 5 characters and the token all 8.
		while (endPos < len) {
			char c = sentence.charAt(endPos);
			if (isDelimiter(c)) {
				break;
			} else {
				endPos++;
			}
		}

		String name = sentence.substring(startPos, endPos);
		//可能需要考虑和属性值重名的问题
		Table pattern = lexicon.getPattern(name);
		// The token names a pattern value; if its key field's search type is 11, the value is
		// quoted. If the number unit ends exactly where the token ends, the pattern value becomes
		// another reading of that unit. Otherwise it replaces the shorter number unit.
		if (pattern != null) {
			String value = name;
			int dataType = pattern.getPKField().getDataType();
			dataType = LexiconConfig.getDqlSearchDataType(dataType);
			if (dataType == 11) {
				value = Lexicon.AddQuotation(name);
			}

			ValueWord valueWord = new ValueWord(name, value, pattern);
			valueWord.setDataType(dataType);
			if (unit == null) {
				unit = new WordUnit(valueWord);
				unit.setSentencePos(sentence, startPos, endPos);
			} else {
				if (unit.getEndPos() == endPos) {
					unit.addWord(valueWord);
				} else {
					unit = new WordUnit(valueWord);
					unit.setSentencePos(sentence, startPos, endPos);
				}
			}
		}

		// The unit end comes from the word group's name length counted from startPos, so that name
		// is taken as a prefix of the token. The second argument is 1 when there is no unit yet,
		// else the length already covered.
		if (unit == null) {
			WordGroup wordGroup = lexicon.scanWordGroup(name, 1);
			if (wordGroup != null) {
				endPos = startPos + wordGroup.getWordName().length();
				unit = new WordUnit(sentence, startPos, endPos, wordGroup);
			}
		} else {
			int minEndPos = unit.getEndPos();
			WordGroup wordGroup = lexicon.scanWordGroup(name, minEndPos - startPos); 
			if (wordGroup != null) {
				endPos = startPos + wordGroup.getWordName().length();
				// A word group longer than the current unit replaces it; one no longer than it
				// adds its words as alternatives.
				if (endPos > minEndPos) {
					unit = new WordUnit(sentence, startPos, endPos, wordGroup);
				} else {
					unit.addWords(wordGroup);
				}
			}
		}

		return unit;
	}

	/**
	 * 分析自然语句，词义分割
	 * @param sentence 自然语句
	 * @return 分析得到的单位
	 */
	public Unit[] splitSentence(String sentence) {
		// Each branch below consumes at least one character, so the loop always ends. Units record
		// their start and end positions in the text passed in.
		int pos = 0;
		int len = sentence.length();
		ArrayList<Unit> list = new ArrayList<Unit>();
		int paramCount = 0;

		while (pos < len) {
			char c = sentence.charAt(pos);
			// A run of separators merges into one UnitSeparator by stretching the last unit's end.
			if (isSeparator(c)) {
				pos++;
				Unit textUnit = null;
				if (list.size() > 0) {
					textUnit = list.get(list.size()-1);
				}
				if (textUnit instanceof UnitSeparator) {
					textUnit.setEndPos(pos);
				} else {
					textUnit = new UnitSeparator(sentence, pos-1, pos);
					list.add(textUnit);
				}
			} else if (isLeftParen(c)) {
				pos++;
				ParenUnit parenUnit = new ParenUnit(sentence, pos-1, pos, true);
				list.add(parenUnit);

			} else if (isRightParen(c)) {
				pos++;
				ParenUnit parenUnit = new ParenUnit(sentence, pos-1, pos, false);
				list.add(parenUnit);

			} else if (isComma(c)) {
				pos++;
				Unit textUnit = null;
				if (list.size() > 0) {
					textUnit = list.get(list.size()-1);
				}
				if (textUnit instanceof PhraseSeparator) {
					textUnit.setEndPos(pos);
				} else {
					textUnit = new PhraseSeparator(sentence, pos-1, pos);
					list.add(textUnit);
				}

			} else if (isQuote(c)) {
				int end = findQuoteEnd(sentence, pos);
				if (end == -1) {
					MessageManager mm = SearchMessage.get();
					throw new SearchException(mm.getMessage("search.quotationNotMatch"), Sentence.LEVEL_SPLITWORD);
				} else {
					pos++;
					String value = sentence.substring(pos, end);
					value = Lexicon.AddQuotation(value);
					ValueWord valueWord = new ValueWord(value);
					valueWord.setDataType(11);
					WordUnit unit = new WordUnit(sentence, pos, end, valueWord);

					list.add(unit);
					pos = end+1;
				}

			} else if (isArithmeticOperator(c)) {
				pos++;
				String operator = String.valueOf(c);
				OperatorWord ow = new OperatorWord(operator, operator);
				WordGroup wordGroup = new WordGroup(ow);
				WordUnit wordUnit = new WordUnit(sentence, pos-1, pos, wordGroup);
				list.add(wordUnit);

			} else if (isQuestionMark(c)) {
				pos++;
				paramCount++;
				ValueWord valueWord = new ValueWord("?" + paramCount);
				valueWord.setParamIndex(paramCount);
				WordUnit unit = new WordUnit(sentence, pos-1, pos, valueWord);
				list.add(unit);

			} else if (c == '之' && pos + 1 < len && sentence.charAt(pos + 1) == '间' 
				&& list.size() > 1
				&& list.get(list.size() - 2).hasBetweenWord()) {

				UselessWord uselessWord = new UselessWord(RelationWord.BETWEEN_RIGHT);
				WordUnit unit = new WordUnit(sentence, pos, pos + 2, uselessWord);
				list.add(unit);
				pos += 2;

			} else {
				// When the first word of a matched unit is a macro, its value text is split
				// recursively and those units are inserted instead. Their positions refer to the
				// macro text, not this sentence.
				Unit unit = matchWordAt(sentence, pos);
				if (unit != null) {
					pos = unit.getEndPos();
					Word word = unit.getWord(0);
					if (word instanceof MacroWord) {
						String exp = ((MacroWord)word).getValue();
						Unit[] units = splitSentence(exp);

						if (units != null) {
							for (Unit u : units) {
								list.add(u);
							}
						}
					} else {
						list.add(unit);
					}

					continue;
				}

				// No word starts here. Unknown text grows one character at a time by stretching a
				// preceding UnknownUnit; a boolean literal is tried only where a new unknown run
				// would begin.
				Unit textUnit = null;
				if (list.size() > 0) {
					textUnit = list.get(list.size()-1);
				}

				if (textUnit instanceof UnknownUnit) {
					pos++;
					textUnit.setEndPos(pos);
				} else {
					unit = matchBooleanLiteral(sentence, pos);

					if (unit == null) {
						unit = new UnknownUnit(sentence, pos, pos + 1);
						pos++;
					} else {
						pos = unit.getEndPos();
					}

					list.add(unit);
				}
			}
		}

		Unit[] units = new Unit[list.size()];
		list.toArray(units);

		// Appends each unknown unit's name to unknownJSON as a JSON string array, e.g.
		// ["ab","cd"]. If the field already holds a closed array from an earlier split, such as a
		// macro's, its closing bracket is cut off and the new names continue it.
		for (Unit unit : units) {
			if (unit instanceof UnknownUnit) {
				if (unknownJSON == null) {
					unknownJSON = "[\"" +unit.getName()+'"';
				} else {
					if (unknownJSON.endsWith("]")) {
						unknownJSON = unknownJSON.substring(0, unknownJSON.length() - 1);
					}
					unknownJSON += (",\"" +unit.getName()+'"');
				}
			}
		}

		// Closes the array only when names were added after the last closing bracket.
		if (unknownJSON != null && !unknownJSON.endsWith("]")) {
			unknownJSON += ']';
		}
		
		return units;
	}

	/**
	 * 将分析得到的units集合转换为JSON字符串
	 * @param units Unit数组，存放分析得到的单元 
	 * @return 字符串
	 */
	public static String toWordsJSON(Unit[] units) {
		// Writes each unit's toJSON output, comma-separated, inside brackets; an empty array gives
		// [].
		StringBuffer wordsBuffer = new StringBuffer(256);
		wordsBuffer.append('[');
		int count = units.length;
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				wordsBuffer.append(',');
			}
			Unit unit = units[i];
			unit.toJSON(wordsBuffer);
		}

		wordsBuffer.append(']');
		return wordsBuffer.toString();
	}

	/**
	 * Enumerates word choices depth-first. For the unit at unitIndex it selects a word in place
	 * and recurses into the next unit. Once the last unit has a choice, it calls analyzeUnits,
	 * which reads the current selections of all units. leftFieldCluster is the limit cluster of
	 * the word chosen just before; a word in that cluster is taken alone, and no other word of
	 * this unit is tried.
	 */
	private void selectWords(Unit[] units, FieldCluster leftFieldCluster, int unitIndex) {
		Word word;
		Unit unit = units[unitIndex];
		int next = unitIndex + 1;
		int len = units.length;
		if (next < len) {
			if (leftFieldCluster != null) {
				int wordCount = unit.getWordCount();
				for (int i = 0; i < wordCount; ++i) {
					word = unit.getWord(i);
					if (leftFieldCluster.containField(word)) {
						unit.selectWord(i);
						selectWords(units, leftFieldCluster, next);
						return;
					}
				}
			}

			int wordCount = unit.getWordCount();
			for (int i = 0; i < wordCount; ++i) {
				unit.selectWord(i);
				word = unit.getWord(i);
				// A word that needs a cluster word is not followed further, so no combination
				// using it here is analyzed.
				if (word.ifNeedClusterWord()) {
					continue;
				}

				// A word that refers to a dimension table greedily selects field words of that
				// table in the following units. If none follow, the search goes on with this
				// word's limit cluster. If some do, it resumes after them without a cluster, and
				// if they reach the end, the combination is analyzed at once.
				TableView dimTable = word.getDimFieldRefTable();
				if (dimTable != null) {
					int q = next;
					while (q < len) {
						if (units[q].selectFieldWord(dimTable)) {
							q++;
						} else {
							break;
						}
					}

					if (q == next) {
						FieldCluster curFieldCluster = word.getLimitFieldCluster();
						selectWords(units, curFieldCluster, next);
					} else if (q < len) {
						selectWords(units, null, q);
					} else {
						analyzeUnits(units);
					}
				} else if (word instanceof UselessWord) {
					selectWords(units, leftFieldCluster, next);
				} else {
					FieldCluster curFieldCluster = word.getLimitFieldCluster();
					selectWords(units, curFieldCluster, next);
				}
			}
		} else {
			// Last unit: each choice that does not need a cluster word completes a combination and
			// is analyzed at once.
			if (leftFieldCluster != null) {
				int wordCount = unit.getWordCount();
				for (int i = 0; i < wordCount; ++i) {
					word = unit.getWord(i);
					if (leftFieldCluster.containField(word)) {
						unit.selectWord(i);
						analyzeUnits(units);
						return;
					}
				}
			}

			int wordCount = unit.getWordCount();
			for (int i = 0; i < wordCount; ++i) {
				unit.selectWord(i);
				word = unit.getWord(i);
				if (!word.ifNeedClusterWord()) {
					analyzeUnits(units);
				}
			}
		}
	}

	/**
	 * Snapshots the selected words as JSON, builds phrases over all units and lets PhraseAnalyzer
	 * append its queries to mqlQueries. A SearchException is recorded as a failed query carrying
	 * that JSON and the unknown-text JSON. Any other exception is caught, and that combination
	 * produces no entry.
	 */
	private void analyzeUnits(Unit[] units) {
		String wordsJSON = toWordsJSON(units);

		try {
			ArrayList<Phrase> phraseList = buildPhrases(units, 0, units.length);
			PhraseAnalyzer phraseAnalyzer = new PhraseAnalyzer(this, phraseList, wordsJSON);
			phraseAnalyzer.analyze(mqlQueries);
		} catch (SearchException se) {
			QueryInfo qi = new QueryInfo(wordsJSON, se);
			qi.setUnknownJSON(unknownJSON);
			failedQueries.add(qi);
		} catch (Exception e) {
		}
	}

	/**
	 * 分析句子
	 * @return 分析得到的 QueryInfo 数组
	 */
	public ArrayList<QueryInfo> analyze() {
		// Throws RQException unless ExtCellSet.getFunctionPoint(7) is true, before any parsing
		// happens.
		boolean isNLQ = ExtCellSet.getFunctionPoint(7);
		if (!isNLQ) {
			MessageManager msg = SearchMessage.get();
			throw new RQException(msg.getMessage("license.noNLQRights"));
		}

		// units is replaced on each call, but mqlQueries and failedQueries are only ever appended
		// to, so results of earlier calls stay in the lists.
		units = splitSentence(sentenceText);
		if (units.length > 0) {
			selectWords(units, null, 0);
		}

		// When at least one query succeeded, the failures are ignored and the successes are
		// filtered.
		if (mqlQueries.size() > 0) {
			// if any single-table query exists, drop the multi-table queries
			boolean hasSingleTable = false;
			for (QueryInfo queryInfo : mqlQueries) {
				if (queryInfo.getTableCount() == 1) {
					hasSingleTable = true;
					break;
				}
			}

			if (hasSingleTable) {
				for (int i = mqlQueries.size() - 1; i >= 0; --i) {
					QueryInfo queryInfo = mqlQueries.get(i);
					if (queryInfo.getTableCount() > 1) {
						mqlQueries.remove(i);
					}
				}
			}

			// remove a query whose MQL already appears in an earlier query
			for (int i = mqlQueries.size() - 1; i > 0; --i) {
				// Walking i downward means a removal never shifts an index still to be visited.
				// For MQL texts A, B, A, the entry at 2 matches the one at 0 and is dropped,
				// leaving A, B.
				String mql = mqlQueries.get(i).getMQL();
				for (int j = i - 1; j >= 0; --j) {
					String curMQL = mqlQueries.get(j).getMQL();
					if (mql.equals(curMQL)) {
						mqlQueries.remove(i);
						break;
					}
				}
			}

			// The ordering comes from QueryInfo's own comparison.
			Collections.sort(mqlQueries);
			return mqlQueries;
		} else {
			Collections.sort(failedQueries);
			return failedQueries;
		}
	}

	/**
	 * Folds the raw phrase list in a fixed order: fields and clusters, aggregates, arithmetic
	 * operators, value merging, relations, value merging again, then cluster verbs and fields with
	 * their values. The second merge sees value phrases made adjacent by removing relation
	 * phrases. Remaining cluster phrases then become field phrases, and finishPhrases binds the
	 * conjunctions.
	 */
	private void expandClusterPhrases(ArrayList<Phrase> phraseList) {
		attachFieldPhrases(phraseList);
		attachAggrPhrases(phraseList);
		bindOperatorPhrases(phraseList);
		combineValuePhrases(phraseList);
		bindRelationPhrases(phraseList);
		combineValuePhrases(phraseList);
		bindVerbPhrases(phraseList);

		int size = phraseList.size();
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			// A cluster phrase still present after binding is checked, then replaced by one
			// cluster-field phrase per marked field word, all spanning the same units; fieldWords
			// must hold at least one entry.
			if (phrase instanceof ClusterPhrase) {
				ClusterPhrase clusterPhrase = (ClusterPhrase)phrase;
				clusterPhrase.checkValidity();

				FieldWord[] fieldWords = clusterPhrase.getMarkFieldWords();
				Unit[] units = clusterPhrase.getUnits();
				int start = clusterPhrase.getStart();
				int end = clusterPhrase.getEnd();
				FieldPhrase fieldPhrase = new FieldPhrase(units, start, end, fieldWords[0]);
				fieldPhrase.setClusterField(true);

				phraseList.set(i, fieldPhrase);
				// The extra field phrases go in right after i, highest index first, so they end up
				// in field order. size and i are moved past them, so phrases inserted here are not rescanned.
				int f = fieldWords.length - 1, p = i + 1;
				for (; f > 0; --f) {
					fieldPhrase = new FieldPhrase(units, start, end, fieldWords[f]);
					fieldPhrase.setClusterField(true);
					phraseList.add(p, fieldPhrase);
				}
				size += fieldWords.length - 1;
				i += fieldWords.length - 1;
			}
		}

		finishPhrases(phraseList);
	}

	/**
	 * Find the other parenthesis with the equal deep.
	 * @param units an array of Unit
	 * @param start index to start searching
	 * @param end index to end searching
	 * @return index of Unit which is the other parenthesis matched with units[start]
	 */
	public static int scanParen(Unit[] units, int start, int end) {
		// deep counts the left parentheses opened after start. For ( ( a ) ) starting at 0, the
		// right parenthesis at 3 closes the inner pair and 4 is returned. Without a match, end is
		// returned, so the rest of the range counts as inside.
		int deep = 0;

		for (int i = start + 1; i < end; ++i) {
			if (units[i] instanceof ParenUnit) {
				ParenUnit parenUnit = (ParenUnit)units[i];
				if (parenUnit.isLeftParen()) {
					++deep;
				} else if (deep == 0) {
					return i;
				} else {
					--deep;
				}
			}
		}

		return end;
	}

	/**
	 * Builds phrases for units[start, end) and expands them. Parenthesised content is built and
	 * fully expanded by a recursive call before being spliced in, so its inner binding finishes
	 * first. A right parenthesis without a partner is skipped.
	 */
	private ArrayList<Phrase> buildPhrases(Unit[] units, int start, int end) {
		ArrayList<Phrase> phraseList = new ArrayList<Phrase>();

		int i = start;
		while (i < end) {
			Unit unit = units[i];
			if (unit instanceof ParenUnit) {
				ParenUnit parenUnit = (ParenUnit)unit;
				if (parenUnit.isLeftParen()) {
					int rightParen = scanParen(units, i, end);
					ArrayList<Phrase> list = buildPhrases(units, i + 1, rightParen);
					// The inner call has already bound its operators; marking them in-paren keeps
					// bindOperatorPhrases at this level from binding them again to neighbours
					// outside the parentheses.
					for (Phrase phrase : list) {
						if (phrase instanceof OperatorPhrase) {
							((OperatorPhrase)phrase).setInParen(true);
						}
					}

					phraseList.addAll(list);
					i = rightParen + 1;
					continue;
				} else {
					++i;
					continue;
				}
			}

			i = createPhrase(units, i, phraseList);
		}

		expandClusterPhrases(phraseList);
		return phraseList;
	}

	/**
	 * Makes at most one phrase from the unit at i and returns the index of the next unit to read.
	 * A cluster plus its field spans two units, and an aggregate with a count can span more. The
	 * instanceof tests run in order and the first match wins; a word of no listed type, including
	 * a null selection, makes no phrase.
	 */
	private int createPhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		Unit unit = units[i];
		Word word = unit.getSelectedWord();

		if (word instanceof PhraseEndWord) {
			EndPhrase phrase = new EndPhrase(units, i, i + 1);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof DimWord) {
			DimPhrase phrase = new DimPhrase(units, i, i + 1, (DimWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof TableEntityWord) {
			TableEntityPhrase phrase = new TableEntityPhrase(units, i, i + 1, (TableEntityWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof FieldWord) {
			return createFieldPhrase(units, i, phraseList);
		} else if (word instanceof MetricWord) {
			MetricPhrase phrase = new MetricPhrase(units, i, i + 1, (MetricWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof AggrWord) {
			return createAggrPhrase(units, i, phraseList);
		} else if (word instanceof RelationWord) {
			RelationPhrase phrase = new RelationPhrase(units, i, i + 1, (RelationWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ConjWord) {
			ConjPhrase phrase = new ConjPhrase(units, i, i + 1, (ConjWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ConstWord) {
			ConstPhrase phrase = new ConstPhrase(units, i, i + 1, (ConstWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ValueWord) {
			ValuePhrase phrase = new ValuePhrase(units, i, i + 1, (ValueWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ExpConstWord) {
			ExpConstPhrase phrase = new ExpConstPhrase(units, i, i + 1, (ExpConstWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof ClusterWord) {
			// A cluster word directly followed by one of its own fields is attached to that
			// field's phrase, and both units are consumed. Otherwise it stands alone as a one-unit
			// cluster phrase, whose start is i - 1 because i has already moved on.
			ClusterWord clusterWord = (ClusterWord)word;
			// look forward to check whether following the handled-by cluster word
			i++;
			if (i < units.length) {
				unit = units[i];
				word = unit.getSelectedWord();
				if (word instanceof FieldWord && clusterWord.containField((FieldWord)word)) {
					return createClusterFieldPhrase(clusterWord, units, i, phraseList);
				}
			}

			ClusterPhrase phrase = new ClusterPhrase(units, i - 1, i, clusterWord);
			phraseList.add(phrase);
			return i;
		} else if (word instanceof IClusterWord) {
			ClusterPhrase phrase = new ClusterPhrase(units, i, i + 1, (IClusterWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof OperatorWord) {
			OperatorPhrase phrase = new OperatorPhrase(units, i, i + 1, (OperatorWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof UnknownWord) {
			UnknownPhrase phrase = new UnknownPhrase(units, i, i + 1, (UnknownWord)word);
			phraseList.add(phrase);
			return i + 1;
		} else if (word instanceof IllegalWord) {
			// An illegal word aborts this combination; analyzeUnits records the exception as a
			// failed query.
			String msg = ((IllegalWord)word).getMessage();
			throw new SearchException(msg, Sentence.LEVEL_ILLEGAL_WORD);
		} else {
			return i + 1;
		}
	}

	private int createFieldPhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		FieldWord fieldWord = (FieldWord)units[i].getSelectedWord();

		int next = i + 1;
		FieldPhrase phrase = new FieldPhrase(units, i, next, fieldWord);
		phraseList.add(phrase);
		return next;
	}

	private int createClusterFieldPhrase(ClusterWord clusterWord, Unit[] units,
		int i, ArrayList<Phrase> phraseList) {

		// Like createFieldPhrase, but records the cluster word that precedes the field.
		FieldWord fieldWord = (FieldWord)units[i].getSelectedWord();

		int next = i + 1;
		FieldPhrase phrase = new FieldPhrase(units, i, next, fieldWord);
		phrase.setLeftClusterWord(clusterWord);
		phraseList.add(phrase);
		return next;
	}

	/**
	 * When the aggregate takes a count, useless words after it are skipped and the first numeric
	 * value supplies the count: aggregate, useless word, 5 gives countParam 5 and a three-unit
	 * span. A non-numeric value or any other word stops the scan and is not consumed; the useless
	 * words skipped before it stay inside the span.
	 */
	private int createAggrPhrase(Unit[] units, int i, ArrayList<Phrase> phraseList) {
		AggrWord aggrWord = (AggrWord)units[i].getSelectedWord();
		int next = i + 1;
		String countParam = null;
		if (aggrWord.needCountParam()) {
			int len = units.length;
			while (next < len) {
				Word nextWord = units[next].getSelectedWord();
				if (nextWord instanceof ValueWord) {
					ValueWord valueWord = (ValueWord)nextWord;
					if (valueWord.isNumber()) {
						countParam = valueWord.getName();
						next++;
					}

					break;
				} else if (!(nextWord instanceof UselessWord)) {
					break;
				}

				next++;
			}
		}

		AggrPhrase phrase = new AggrPhrase(units, i, next, aggrWord, countParam);
		phraseList.add(phrase);
		return next;
	}

	/**
	 * Joins clusters and fields in one pass. A cluster without a foreign-key field is attached to
	 * the next phrase when that is a field phrase it contains, and then dropped. Otherwise a head
	 * field phrase is offered to each following field phrase through setLeftFieldPhrase until one
	 * refuses. The head is made from the foreign-key field or is an existing field phrase; when at
	 * least one accepts, the head is removed and lives on only through them.
	 */
	private void attachFieldPhrases(ArrayList<Phrase> phraseList) {
		FieldWord fieldWord;
		// The last phrase is never examined as a head, since nothing follows it.
		int end = phraseList.size() - 1;
		int i = 0;
		while (i < end) {
			Phrase phrase = phraseList.get(i);
			ClusterWord clusterWord = phrase.getClusterWord();
			if (clusterWord != null) {
				fieldWord = clusterWord.getFkFieldWord();
				if (fieldWord == null) {
					Phrase nextPhrase = phraseList.get(i + 1);
					if (nextPhrase instanceof FieldPhrase) {
						FieldPhrase fieldPhrase = (FieldPhrase)nextPhrase;
						fieldWord = fieldPhrase.getFieldWord();
						if (clusterWord.containField(fieldWord)) {
							fieldPhrase.setLeftClusterWord(clusterWord);
							phraseList.remove(i);
							end--;
						} else {
							i++;
						}
					} else {
						i++;
					}

					continue;
				}

				FieldPhrase fieldPhrase = new FieldPhrase(phrase, fieldWord);
				int q = i + 1;
				while (q <= end) {
					phrase = phraseList.get(q);
					if (phrase instanceof FieldPhrase) {
						boolean sign = ((FieldPhrase)phrase).setLeftFieldPhrase(fieldPhrase);
						if (sign) {
							++q;
						} else {
							break;
						}
					} else {
						break;
					}
				}

				// After the head is removed, index q - 1 holds the first phrase that refused, so
				// the scan resumes there. A head at 0 with 1 and 2 accepting and 3 refusing gives
				// i = 2, the old phrase 3.
				if (q > i + 1) {
					phraseList.remove(i);
					end--;
					i = q - 1;
				} else {
					++i;
				}
			} else if (phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase)phrase;

				int q = i + 1;
				while (q <= end) {
					phrase = phraseList.get(q);
					if (phrase instanceof FieldPhrase) {
						boolean sign = ((FieldPhrase)phrase).setLeftFieldPhrase(fieldPhrase);
						if (sign) {
							++q;
						} else {
							break;
						}
					} else {
						break;
					}
				}

				if (q > i + 1) {
					phraseList.remove(i);
					end--;
					i = q - 1;
				} else {
					++i;
				}

			} else {
				++i;
			}
		}
	}

	/**
	 * Attaches each aggregate phrase to its operand by position style: 1 looks only at the next
	 * phrase, 2 only at the previous one, and any other value tries the previous phrase, then the
	 * next. A field-like operand takes the aggregate if isValidAggr allows. For a count only, a
	 * table entity or a cluster with a foreign key is replaced by a new field phrase carrying the
	 * aggregate. An aggregate that is used is removed from the list.
	 */
	private void attachAggrPhrases(ArrayList<Phrase> phraseList) {
		int size = phraseList.size();

		int i = 0;
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof AggrPhrase)) {
				++i;
				continue;
			}

			AggrPhrase aggr = (AggrPhrase)phrase;
			int ps = aggr.getPositionStyle();
			if (ps == 1) {
				// An aggregate that binds forward but is the last phrase ends the pass.
				if (i + 1 == size) {
					return;
				}

				phrase = phraseList.get(i + 1);
				if (phrase instanceof AbstractFieldPhrase) {
					AbstractFieldPhrase field = (AbstractFieldPhrase)phrase;
					if (field.isValidAggr(aggr)) {
						field.setAggrPhrase(aggr);
						phraseList.remove(i);
						size--;
						// Removing the aggregate moved the operand to i, so i steps past it.
						++i;
					} else {
						++i;
						continue;
					}
				} else if (phrase instanceof TableEntityPhrase && aggr.isCount()) {
					FieldPhrase fieldPhrase = new FieldPhrase((TableEntityPhrase)phrase, aggr);
					phraseList.remove(i);
					phraseList.set(i, fieldPhrase);
					size--;
					++i;
				} else if (phrase instanceof ClusterPhrase && aggr.isCount()) {
					FieldWord fieldWord = ((ClusterPhrase)phrase).getForeignKeyField();
					if (fieldWord != null) {
						Unit[] units = phrase.getUnits();
						int start = phrase.getStart();
						int end = phrase.getEnd();
						FieldPhrase fieldPhrase = new FieldPhrase(units, start, end, fieldWord);
						fieldPhrase.setAggrPhrase(aggr);
						phraseList.remove(i);
						phraseList.set(i, fieldPhrase);
						size--;
					}

					++i;
				} else {
					++i;
				}
			} else if (ps == 2) {
				// Style 2: when bound, the aggregate is removed and the following phrase now sits
				// at i, so i is not advanced.
				if (i == 0) {
					++i;
					continue;
				}

				phrase = phraseList.get(i - 1);
				if (phrase instanceof AbstractFieldPhrase) {
					AbstractFieldPhrase field = (AbstractFieldPhrase)phrase;
					if (field.isValidAggr(aggr)) {
						field.setAggrPhrase(aggr);
						phraseList.remove(i);
						size--;
					} else {
						++i;
					}
				} else if (phrase instanceof TableEntityPhrase && aggr.isCount()) {
					FieldPhrase fieldPhrase = new FieldPhrase((TableEntityPhrase)phrase, aggr);
					phraseList.remove(i);
					phraseList.set(i - 1, fieldPhrase);
					size--;
				} else if (phrase instanceof ClusterPhrase && aggr.isCount()) {
					FieldWord fieldWord = ((ClusterPhrase)phrase).getForeignKeyField();
					if (fieldWord != null) {
						Unit[] units = phrase.getUnits();
						int start = phrase.getStart();
						int end = phrase.getEnd();
						FieldPhrase fieldPhrase = new FieldPhrase(units, start, end, fieldWord);
						fieldPhrase.setAggrPhrase(aggr);
						phraseList.remove(i);
						phraseList.set(i - 1, fieldPhrase);
						size--;
					} else {
						++i;
					}
				} else {
					++i;
				}
			} else {
				// try the previous phrase first, then the next one
				if (i > 0) {
					phrase = phraseList.get(i - 1);
					if (phrase instanceof AbstractFieldPhrase) {
						AbstractFieldPhrase field = (AbstractFieldPhrase)phraseList.get(i - 1);
						if (field.isValidAggr(aggr)) {
							field.setAggrPhrase(aggr);
							phraseList.remove(i);
							size--;
							continue;
						}

						if (phrase instanceof TableEntityPhrase && aggr.isCount()) {
							FieldPhrase fieldPhrase = new FieldPhrase((TableEntityPhrase)phrase, aggr);
							phraseList.remove(i);
							phraseList.set(i - 1, fieldPhrase);
							size--;
							continue;
						}
					}
				}

				if (i + 1 == size) {
					return;
				}

				phrase = phraseList.get(i + 1);
				if (phrase instanceof AbstractFieldPhrase) {
					AbstractFieldPhrase field = (AbstractFieldPhrase)phrase;
					if (field.isValidAggr(aggr)) {
						field.setAggrPhrase(aggr);
						phraseList.remove(i);
						size--;
						++i;
					} else {
						++i;
						continue;
					}
				} else if (phrase instanceof TableEntityPhrase && aggr.isCount()) {
					FieldPhrase fieldPhrase = new FieldPhrase((TableEntityPhrase)phrase, aggr);
					phraseList.remove(i);
					phraseList.set(i, fieldPhrase);
					size--;
					++i;
				} else {
					++i;
				}
			}
		}
	}

	/**
	 * Each value phrase absorbs the following values it can combine with, either directly or
	 * across a conjunction whose type matches its own. For example, value, conj, value becomes one
	 * value phrase holding both values and the conjunction word, and the list shrinks by two.
	 * Absorbing stops at the first phrase that fits neither pattern.
	 */
	private void combineValuePhrases(ArrayList<Phrase> phraseList) {
		int p;
		int size = phraseList.size();
		for(int i = 0; i < size; i++){
			Phrase phrase = phraseList.get(i);
			if(phrase instanceof ValuePhrase){
				ValuePhrase valuePhrase = (ValuePhrase)phrase;
				p = i + 1;
				while(p < size){
					Phrase next = phraseList.get(p);
					if(valuePhrase.canCombine(next)){
						size--;
						phraseList.remove(p);
						valuePhrase.combineValue(next);
					}
					else if(next instanceof ConjPhrase && p + 1 < size){
						ConjPhrase conjPhrase = (ConjPhrase)next;
						ConjWord conjWord = conjPhrase.getConjWord();
						if(valuePhrase.isSameConjType(conjWord)){
							next = phraseList.get(p + 1);
							if(next instanceof ValuePhrase && valuePhrase.canCombine(next)){
								size -= 2;
								phraseList.remove(p);
								phraseList.remove(p);
								valuePhrase.setConjWord(conjWord);
								valuePhrase.combineValue(next);
							}
							else{
								break;
							}
						}
						else{
							break;
						}
					}
					else{
						break;
					}
				}
			}
		}
	}

	/**
	 * Binds the values left of a cluster phrase to its left field set. The phrase just before must
	 * be a value that accepts the set with argument 2. Values further left, across conjunctions,
	 * get argument 4 until a refusal, a non-conj phrase, or a value preceded by a field phrase,
	 * which is left for that field. Returns true once the nearest value accepted.
	 */
	private boolean matchLeftValues(ArrayList<Phrase> phraseList, ClusterPhrase verbPhrase, int i) {
		if (i == 0) return false;
		FieldView[] leftFieldSet = verbPhrase.getLeftFieldSet();
		if (leftFieldSet == null) return false;
		Phrase phrase = phraseList.get(i - 1);
		if(!(phrase instanceof ValuePhrase)) return false;
		ValuePhrase vp = (ValuePhrase)phrase;
		if (!vp.setLimitPhrase(verbPhrase, leftFieldSet, 2)) return false;

		for(int j = i - 2; j >= 0; j--) {
			phrase = phraseList.get(j);
			if (phrase instanceof ValuePhrase) {
				vp = (ValuePhrase)phrase;
				if (j != 0 && (phraseList.get(j-1) instanceof FieldPhrase))
					return true;
				if (!vp.setLimitPhrase(verbPhrase, leftFieldSet, 4))
					return true;
			} else if (!(phrase instanceof ConjPhrase)) {
				return true;
			}
		}

		return true;
	}

	/**
	 * Mirror of matchLeftValues on the right side, using argument 1 for the nearest value. A value
	 * followed by a cluster phrase positioned PS_RIGHT is left for that phrase, ending the walk.
	 */
	private boolean matchRightValues(ArrayList<Phrase> phraseList, ClusterPhrase verbPhrase, int i) {
		int size = phraseList.size();
		if (i + 1 == size) return false;
		FieldView[] rightFieldSet = verbPhrase.getRightFieldSet();
		if (rightFieldSet == null) return false;
		Phrase phrase = phraseList.get(i + 1);
		if(!(phrase instanceof ValuePhrase)) return false;
		ValuePhrase vp = (ValuePhrase) phrase;
		if(!vp.setLimitPhrase(verbPhrase, rightFieldSet, 1)) return false;

		for(int j = i + 2; j < size; j++) {
			phrase = phraseList.get(j);
			if (phrase instanceof ValuePhrase) {
				vp = (ValuePhrase)phrase;
				if (j + 1 == size) {
					// last word
					if(!vp.setLimitPhrase(
						verbPhrase,
						rightFieldSet,
						4))
						return true;
				} else {
					Phrase next = phraseList.get(j + 1);
					if (next instanceof ClusterPhrase &&
						((ClusterPhrase)next).getPositionStyle() == Word.PS_RIGHT)
						return true;
					if(!vp.setLimitPhrase(
						verbPhrase,
						rightFieldSet,
						4))
						return true;
				}
			} else if (!(phrase instanceof ConjPhrase)) {
				return true;
			}
		}

		return true;
	}

	/**
	 * Two passes. First, each cluster phrase binds values on both sides. With both sides matched,
	 * the nearest left and right values are joined into a ConjPhrase that replaces the left value,
	 * and the cluster and right value are removed; a one-sided match removes only the cluster.
	 * Second, field phrases are bound to the values that follow them.
	 */
	private void bindVerbPhrases(ArrayList<Phrase> phraseList) {
		int i, size = phraseList.size();
		i = 0;
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof ClusterPhrase)) {
				++i;
				continue;
			}

			ClusterPhrase verbPhrase = (ClusterPhrase)phrase;

			boolean leftMatch, rightMatch;

			leftMatch = matchLeftValues(phraseList, verbPhrase, i);
			rightMatch = matchRightValues(phraseList, verbPhrase, i);

			// i stays put after a removal because the next unexamined phrase has moved down to i.
			if (leftMatch && rightMatch) {
				Phrase leftPhrase = phraseList.get(i - 1);
				Phrase rightPhrase = phraseList.get(i + 1);
				ConjPhrase conjPhrase = new ConjPhrase(leftPhrase, rightPhrase);

				phraseList.set(i - 1, conjPhrase);
				size -= 2;
				phraseList.remove(i);
				phraseList.remove(i);
			} else if (leftMatch || rightMatch) {
				--size;
				phraseList.remove(i);
			} else {
				++i;
			}
		}

		// Field-value pass: the bound size - 1 leaves room for a next phrase, and size is
		// refreshed after each rewrite.
		for (i = 0; i < size - 1; i++) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof AbstractFieldPhrase) {
				AbstractFieldPhrase fieldPhrase = (AbstractFieldPhrase)phrase;
				Phrase next = phraseList.get(i+1);
				// Several fields before one value all take the values that follow: same-dimension
				// fields side by side, or fields joined by conjunctions. j stops on the first
				// value; if something else comes first, the field is left as it is.
				if (!(next instanceof ValuePhrase)) {
					int j = i + 1;
					ValuePhrase vp = null;
					while (true) {
						if (next instanceof AbstractFieldPhrase) {
							if (fieldPhrase.getDim() == next.getDim() && ++j < size) {
								next = phraseList.get(j);
								continue;
							}
						} else if (next instanceof ConjPhrase) {
							if(++j + 1 < size) {
								next = phraseList.get(j);
								if (next instanceof AbstractFieldPhrase) {
									next = phraseList.get(++j);
									continue;
								}
							}
						} else if (next instanceof ValuePhrase) {
							vp = (ValuePhrase)next;
						}

						break;
					}

					if(vp == null) continue;
					// The field right before the values binds first. The clone is taken before
					// binding, so each earlier field gets an unbound copy. After that field is
					// removed, j already points past the first value.
					int lastField = j - 1;
					fieldPhrase = (AbstractFieldPhrase)phraseList.get(lastField);
					ArrayList<Phrase> valueList = new ArrayList<Phrase>();
					ValuePhrase clone = vp.newInstance();
					if (!vp.setLimitPhrase(fieldPhrase)) continue;

					valueList.add(clone);
					--size;
					phraseList.remove(lastField);

					while (j < size) {
						phrase = phraseList.get(j);
						if (phrase.isSameTypeFilter(clone)) {
							vp = (ValuePhrase)phrase;
							clone = vp.newInstance();
							if (!vp.setLimitPhrase(fieldPhrase)) break;
							valueList.add(clone);
							vp.setSelectField(false);
						} else if (phrase instanceof ConjPhrase) {
							valueList.add(((ConjPhrase)phrase).newInstance());
						} else {
							break;
						}

						j++;
					}

					// A trailing conjunction is not part of this value list, so it is dropped from
					// it.
					int valueCount = valueList.size();
					if(valueList.get(valueCount - 1) instanceof ConjPhrase){
						valueList.remove(--valueCount);
					}
					// Going back over the earlier fields, each is replaced by a copy of the first
					// value bound to it, with copies of the remaining values and conjunctions
					// inserted after it. F1 F2 V1 c V2 becomes V1' c' V2' V1 c V2, where the
					// primed copies limit F1. Conjunctions between the fields themselves are left
					// in place.
					for (int f = lastField - 1; f >= i; --f) {
						phrase = phraseList.get(f);
						if (phrase instanceof AbstractFieldPhrase) {
							fieldPhrase = (AbstractFieldPhrase)phrase;
							vp = (ValuePhrase)valueList.get(0);
							vp = vp.newInstance();
							if (!vp.setLimitPhrase(fieldPhrase)) break;
							phraseList.set(f, vp);
							for (int v = 1; v < valueCount; v++) {
								phrase = valueList.get(v);
								if (phrase instanceof ValuePhrase) {
									vp = (ValuePhrase)phrase;
									vp = vp.newInstance();
									vp.setLimitPhrase(fieldPhrase);
									vp.setSelectField(false);
									phraseList.add(f + v, vp);
								} else {
									phraseList.add(f + v, ((ConjPhrase)phrase).newInstance());
								}
							}
						}
					}

					i += valueCount;
					size = phraseList.size();
				} else {
					// One field directly followed by a value: that value and later values of the
					// same filter type, across conjunctions, are limited to the field, and the
					// field phrase is removed. Only the first value keeps its select-field flag,
					// and nothing changes if it refuses.
					ValuePhrase vp = (ValuePhrase)next;
					if (vp.setLimitPhrase(fieldPhrase)) {
						for (int j = i + 2; j < size; j++) {
							phrase = phraseList.get(j);
							if (phrase.isSameTypeFilter(vp)) {
								vp = (ValuePhrase)phrase;
								if (!vp.setLimitPhrase(fieldPhrase)) break;
								vp.setSelectField(false);
							} else if (!(phrase instanceof ConjPhrase)) {
								break;
							}
						}

						--size;
						phraseList.remove(i);
					}
				}
			}
		}
	}

	/**
	 * Gives each relation phrase its operands, throwing a SearchException at LEVEL_COMBINERELATION
	 * with the relation's name whenever the neighbours do not fit. Relations that already have a
	 * compare phrase are skipped.
	 */
	private void bindRelationPhrases(ArrayList<Phrase> phraseList) {
		int i, size = phraseList.size();
		i = 0;
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof RelationPhrase)) {
				++i;
				continue;
			}

			RelationPhrase rp = (RelationPhrase)phrase;
			if (rp.hasComparePhrase()) {
				++i;
				continue;
			}

			RelationWord relationWord = rp.getRelationWord();
			// BETWEEN needs a single value on each side, with no relation on the left one. The two
			// merge into an interval on the left value, which keeps the relation, and the relation
			// and right value are removed.
			if (relationWord.isBetween()) {
				if((i == 0) || (i+1 == size)) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.relationError", relationWord.getName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
				}
				else {
					Phrase left = phraseList.get(i - 1);
					Phrase right = phraseList.get(i + 1);
					if (!(left instanceof ValuePhrase) || !(right instanceof ValuePhrase)) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}

					ValuePhrase leftValue = (ValuePhrase)left;
					ValuePhrase rightValue = (ValuePhrase)right;
					if (leftValue.getRelationWord() != null || leftValue.getValueCount() != 1
						|| rightValue.getValueCount() != 1) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}

					if (!leftValue.combineInterval(rightValue)) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}

					leftValue.setRelationPhrase(rp);
					phraseList.remove(i);
					phraseList.remove(i);
					size -= 2;
				}
			} else if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
				if (i == 0) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.relationError", relationWord.getName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
				}

				Phrase left = phraseList.get(i - 1);
				if (left instanceof ValuePhrase) {
					ValuePhrase vp = (ValuePhrase)left;
					if (vp.getRelationWord() != null) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}

					if (i - 1 > 0) {
						if (phraseList.get(i - 2) instanceof OperatorPhrase) {
							Phrase left1 = phraseList.get(i - 2);
							rp.setComparePhrase(left1, left);
							// Both operands are removed, leaving the relation holding them at i -
							// 2; i moves back so the scan continues just after it.
							phraseList.remove(i - 1);
							phraseList.remove(i - 2);
							--i;
							size -= 2;
							continue;
						}
					}

					vp.setRelationPhrase(rp);
					phraseList.remove(i);
					--size;
				} else if (left.isComputePhrase()) {
					if(i - 1 == 0) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}
					Phrase left1 = phraseList.get(i - 2);
					if(left1.isComputePhrase()) {
						rp.setComparePhrase(left1, left);
						phraseList.remove(i - 1);
						phraseList.remove(i - 2);
						--i;
						size -= 2;
					}
					else {	
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}
				} else {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.relationError", relationWord.getName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
				}
			} else {
				// Otherwise the relation precedes its operand, mirroring the case above.
				if (i + 1 == size) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.relationError", relationWord.getName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
				}

				Phrase right = phraseList.get(i + 1);
				if (right instanceof ValuePhrase) {
					ValuePhrase vp = (ValuePhrase)right;
					if (vp.getRelationWord() != null) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}

					if (i > 0 && phraseList.get(i - 1) instanceof OperatorPhrase) {
						Phrase left = phraseList.get(i - 1);
						rp.setComparePhrase(left, right);
						// After the first removal the relation is at i - 1 and the value at i, so
						// the second call removes the value.
						phraseList.remove(i - 1);
						phraseList.remove(i);
						size -= 2;
						continue;
					}

					// The value keeps the relation and now sits at i, so i is advanced past it.
					vp.setRelationPhrase(rp);
					phraseList.remove(i);
					++i;
					--size;
					continue;
				} else if (right.isComputePhrase()) {
					if(i == 0) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}
					Phrase left = phraseList.get(i - 1);
					if(left.isComputePhrase()) {
						rp.setComparePhrase(left, right);
						phraseList.remove(i - 1);
						phraseList.remove(i);
						size -= 2;
					}
					else {	
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.relationError", relationWord.getName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
					}
				} else {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.relationError", relationWord.getName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINERELATION);
				}
			}
		}
	}

	/**
	 * Binds, from start on, each conjunction that still holds a single phrase; one holding more
	 * was bound already. A SearchException at LEVEL_COMBINECONJ, with the conjunction's name, is
	 * thrown when a side is missing or is not a filter. End phrases to its left are removed. An
	 * end phrase to its right makes the rest of the list bind first by recursion, after which this
	 * method returns.
	 */
	private void bindConjPhrases(ArrayList<Phrase> phraseList, int start) {
		int i = start;
		int size = phraseList.size();
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof ConjPhrase)) {
				++i;
				continue;
			}

			ConjPhrase conjPhrase = (ConjPhrase)phrase;
			if (conjPhrase.getConjCount() > 1) {
				++i;
				continue;
			}

			// AND joins onto an AND conjunction directly to its left when there is one. Otherwise
			// it pairs left and right if checkValidity allows; when it does not, the conjunction
			// is simply dropped.
			if (conjPhrase.getRelation() == ConjWord.AND) {
				if(i == start || i + 1 == size) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);					
				}
				
				Phrase left = phraseList.get(i - 1);
				while(left instanceof EndPhrase) {
					if(--i == 0) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);						
					}
					phraseList.remove(i);
					--size;
					left = phraseList.get(i - 1);
				}
				
				if (!left.isFilterPhrase()) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);					
				}

				Phrase right = phraseList.get(i + 1);
				if (right instanceof EndPhrase) {
					phraseList.remove(i + 1);
					// The phrases after the end phrase are bound first, so their conjunctions
					// cannot claim this right operand. The list is re-read afterwards because the
					// recursion changed it.
					bindConjPhrases(phraseList, i + 1);
					size = phraseList.size();
					if (i + 1 == size) { // link phrase cannot be only phrase now
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);						
					}
					
					right = phraseList.get(i + 1);
					while(right instanceof EndPhrase) {
						phraseList.remove(i + 1);
						--size;
						if (i + 1 == size) { // link phrase cannot be only phrase now
							MessageManager mm = SearchMessage.get();
							String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
							throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);						
						}
						right = phraseList.get(i + 1);
					}
					
					if (!right.isFilterPhrase()) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);					
					}

					if (conjPhrase.checkValidity(left, right)) {
						conjPhrase.add(left);
						conjPhrase.add(right);
						phraseList.remove(i - 1);
						phraseList.remove(i);
					} else {
						phraseList.remove(i);
					}

					return;
				} else if (right.isFilterPhrase()) {
					if (left instanceof ConjPhrase && ((ConjPhrase)left).getRelation() == ConjWord.AND) {
						((ConjPhrase)left).add(right);
						phraseList.remove(i);
						phraseList.remove(i);
						size -= 2;
						continue;
					}

					if (conjPhrase.checkValidity(left, right)) {
						conjPhrase.add(left);
						conjPhrase.add(right);
						phraseList.remove(i - 1);
						phraseList.remove(i);
						size -= 2;
						continue;
					}

					phraseList.remove(i);
					--size;
					continue;
				} else {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);
				}
			} else {
				// OR binds more loosely than AND: the operands on each side are first gathered
				// with adjacent AND-linked filters. For A and B or C and D, when A and C filter
				// different fields, the first AND gives AND(A,B). At the OR, C and D go into the
				// unbound AND that followed C, and the result is OR(AND(A,B), AND(C,D)).
				if(i == start || i + 1 == size) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);					
				}
			
				Phrase left = phraseList.get(i - 1);
				while(left instanceof EndPhrase) {
					if(--i == 0) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);						
					}
					phraseList.remove(i);
					--size;
					left = phraseList.get(i - 1);
				}
				
				if (!left.isFilterPhrase()) {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);					
				}

				Phrase right = phraseList.get(i + 1);
				if (right instanceof EndPhrase) {
					phraseList.remove(i + 1);
					bindConjPhrases(phraseList, i + 1);
					size = phraseList.size();
					if (i + 1 == size) { // link phrase cannot be only phrase now
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);						
					}
					
					right = phraseList.get(i + 1);
					while(right instanceof EndPhrase) {
						phraseList.remove(i + 1);
						--size;
						if (i + 1 == size) { // link phrase cannot be only phrase now
							MessageManager mm = SearchMessage.get();
							String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
							throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);						
						}
						right = phraseList.get(i + 1);
					}
					
					if (!right.isFilterPhrase()) {
						MessageManager mm = SearchMessage.get();
						String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
						throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);					
					}

					conjPhrase.add(left);
					conjPhrase.add(right);
					phraseList.remove(i - 1);
					phraseList.remove(i);
					return;
				} else if (right.isFilterPhrase()) {
					// An OR already on the left just gains the right operand, or the AND group
					// built around it.
					if (left instanceof ConjPhrase && ((ConjPhrase)left).getRelation() == ConjWord.OR) {
						ConjPhrase rightAnd = null;

						int j = i + 2;
						while (j < size) {
							phrase = phraseList.get(j);
							if (phrase instanceof ConjPhrase) {
								ConjPhrase rightConj = (ConjPhrase)phrase;
								if (rightConj.getRelation() == ConjWord.AND) {
									if (rightAnd == null) rightAnd = rightConj;
									rightAnd.add(right);
									phraseList.remove(j);
									--size;
									continue;
								}
							} else if (phrase.isFilterPhrase()) {
								if (rightAnd == null) {
									rightAnd = new ConjPhrase(null, -1, -1, lexicon.getDefaultAndWord());
									rightAnd.add(right);
								}
								rightAnd.add(phrase);
								phraseList.remove(j);
								--size;
								continue;
							}
							break;
						}

						if (rightAnd == null)
							((ConjPhrase)left).add(right);
						else
							((ConjPhrase)left).add(rightAnd);
						phraseList.remove(i);
						phraseList.remove(i);
						size -= 2;
						continue;
					}

					// Filters on the same field join this OR together with same-field filters
					// directly before them: for P1 P2 or P3 on one field, all three go into one
					// OR, P1 first.
					if (left.isSameFieldFilter(right)) {
						conjPhrase.add(left);
						conjPhrase.add(right);
						phraseList.remove(i - 1);
						phraseList.remove(i);
						int j = i - 2;
						while (j >= 0) {
							phrase = phraseList.get(j);
							if (left.isSameFieldFilter(phrase)) {
								conjPhrase.addFirst(phrase);
								phraseList.remove(j);
								--i;
								--size;
								--j;
								continue;
							}
							break;
						}

						size -= 2;
						continue;
					} else {
						// Otherwise AND-linked filters next to each side are gathered into AND
						// groups, and the OR takes the two groups. Each group reuses an adjacent
						// unbound AND conjunction or is created with the lexicon's default AND
						// word.
						ConjPhrase rightAnd = null;
						int j = i + 2;
						while (j < size) {
							phrase = phraseList.get(j);
							if (phrase instanceof ConjPhrase) {
								ConjPhrase rightConj = (ConjPhrase)phrase;
								if (rightConj.getRelation() == ConjWord.AND) {
									if (rightAnd == null) rightAnd = rightConj;
									rightAnd.add(right);
									phraseList.remove(j);
									--size;
									continue;
								}
							} else if (phrase.isFilterPhrase()) {
								if (rightAnd == null) {
									rightAnd = new ConjPhrase(null, -1, -1, lexicon.getDefaultAndWord());
									rightAnd.add(right);
								}
								rightAnd.add(phrase);
								phraseList.remove(j);
								--size;
								continue;
							}

							break;
						}

						ConjPhrase leftAnd = null;
						int j1 = i - 2;
						while (j1 >= 0) {
							phrase = phraseList.get(j1);
							if (phrase instanceof ConjPhrase) {
								ConjPhrase leftConj = (ConjPhrase)phrase;
								if (leftConj.getRelation() == ConjWord.AND) {
									if (leftAnd == null) leftAnd = leftConj;
									leftAnd.add(left);
									phraseList.remove(j1);
									--i;
									--size;
									--j1;
									continue;
								}
							} else if (phrase.isFilterPhrase()) {
								if (leftAnd == null) {
									leftAnd = new ConjPhrase(null, -1, -1, lexicon.getDefaultAndWord());
									leftAnd.add(phrase);
									leftAnd.add(left);
								} else {
									leftAnd.addFirst(phrase);
								}

								phraseList.remove(j1);
								--i;
								--size;
								--j1;
								continue;
							}

							break;
						}

						if (leftAnd == null)
							conjPhrase.add(left);
						else
							conjPhrase.add(leftAnd);
						if (rightAnd == null)
							conjPhrase.add(right);
						else
							conjPhrase.add(rightAnd);
						phraseList.remove(i - 1);
						phraseList.remove(i);
						size -= 2;
						continue;
					}
				} else {
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.conjError", conjPhrase.getConjWordName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINECONJ);
				}
			}
		}
	}

	// bind conjunctions, drop link phrases and merge adjacent value phrases limiting the same field
	private void finishPhrases(ArrayList<Phrase> phraseList) {
		// Conjunctions are bound before end phrases are dropped, because the binding uses end
		// phrases to split the list.
		bindConjPhrases(phraseList, 0);

		int i = 0;
		int size = phraseList.size();
		Phrase phrase;
		while(i < size) {
			phrase = phraseList.get(i);
			if (phrase instanceof EndPhrase) {
				phraseList.remove(i);
				--size;
			} else if(phrase instanceof ValuePhrase && i + 1 < size) {
				Phrase next = phraseList.get(i + 1);
				if(next instanceof ValuePhrase) {
					ValuePhrase vp1 = (ValuePhrase)phrase;
					ValuePhrase vp2 = (ValuePhrase)next;
					// Two adjacent values limiting the same field are joined into one ConjPhrase.
					// i still advances, so for three such values only the first two are joined.
					if(vp1.isSameLimitField(vp2)) {
						ConjPhrase conjPhrase = new ConjPhrase(vp1, vp2);
						phraseList.remove(i);
						--size;
						phraseList.set(i, conjPhrase);
					}
				}
				++i;
			} else {
				++i;
			}
		}
	}

	/**
	 * Binds each arithmetic operator outside parentheses to its neighbours, which must be compute
	 * or value phrases. Otherwise, or when the operator is first or last in the list, a
	 * SearchException at LEVEL_COMBINEOPERATOR is thrown. Operators bind strictly left to right
	 * with no precedence: for a + b * c, + takes a and b first, and that operator phrase is then
	 * checked as the left operand of *.
	 */
	private void bindOperatorPhrases(ArrayList<Phrase> phraseList) {
		int i = 0;
		int size = phraseList.size();
		OperatorPhrase op;
		while(i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof OperatorPhrase)) {
				++i;
				continue;
			}

			op = (OperatorPhrase)phrase;
			if (op.isInParen()) {
				++i;
				continue;
			}

			if (i == 0 || i + 1 == size) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.operatorError", op.getOperatorName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINEOPERATOR);
			}

			Phrase right = phraseList.get(i + 1);
			if (!right.isComputePhrase() && !(right instanceof ValuePhrase)) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.operatorError", op.getOperatorName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINEOPERATOR);
			}

			Phrase left = phraseList.get(i - 1);
			if (!left.isComputePhrase() && !(left instanceof ValuePhrase)) {
				MessageManager mm = SearchMessage.get();
				String msg = mm.getMessage("search.operatorError", op.getOperatorName());
				throw new SearchException(msg, Sentence.LEVEL_COMBINEOPERATOR);
			}

			op.setComputePhrase(left, right);
			// After both removals the operator sits at i - 1 holding its operands and the next
			// phrase is at i, so i is not advanced.
			phraseList.remove(i - 1);
			phraseList.remove(i);
			size -= 2;
		}
	}
}
