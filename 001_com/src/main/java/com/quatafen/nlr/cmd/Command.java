/*
 * Parses a command string against a Lexicon and reports which functions, with which parameters, it
 * could call. splitSentence cuts the text into Units, and a Unit may offer several candidate
 * words; analyze then walks every combination of selected words. For each combination,
 * findFunction fixes the target function when the text names one, and collectPhrases turns the
 * selected words into Phrases. resolvePhrases then folds that list through a fixed series of
 * rewrites, and collectFunctionInfos records the result. A CommandException from one combination
 * is stored in the error list and the walk goes on, so results and errors both accumulate in
 * instance fields.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlr.config.BoolType;
import com.quatafen.nlr.config.ConjWord;
import com.quatafen.nlr.config.ConstWord;
import com.quatafen.nlr.config.DataSetWord;
import com.quatafen.nlr.config.DefaultValueWord;
import com.quatafen.nlr.config.FieldWord;
import com.quatafen.nlr.config.Function;
import com.quatafen.nlr.config.FunctionWord;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.KeyWord;
import com.quatafen.nlr.config.Lexicon;
import com.quatafen.nlr.config.MethodWord;
import com.quatafen.nlr.config.ParamWord;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.config.RelationWord;
import com.quatafen.nlr.config.SequenceType;
import com.quatafen.nlr.config.StringType;
import com.quatafen.nlr.config.TableType;
import com.quatafen.nlr.config.ValueWord;
import com.quatafen.nlr.config.Word;
import com.quatafen.nlr.config.WordGroup;
import com.quatafen.nlr.resources.CommandMessage;

import java.util.ArrayList;
import java.util.List;

public class Command {
	static final String AT_SIGN = "@";
	
	/**
	 * Source of word groups, value types and the date and number value factories used while
	 * tokenizing and building phrases.
	 */
	private Lexicon lexicon;
	private String command;
	/**
	 * Tokens of command, set by analyze; each Unit keeps its own selected word, which
	 * walkSelections changes in place.
	 */
	private Unit []units;
	/**
	 * Grows by one entry per successful binding, over every word selection that analyze tries.
	 */
	private ArrayList<FunctionInfo> functionInfos = new ArrayList<FunctionInfo>();
	/**
	 * Target function set by findFunction for the selection being analyzed, or null when the text
	 * names none; collectFunctionInfos reads it, so it must be set first.
	 */
	private Function function;
	/**
	 * CommandExceptions from rejected selections or rejected candidate functions; getErrorList
	 * exposes this list directly.
	 */
	private ArrayList<CommandException> errors = new ArrayList<CommandException>();
	
	/**
	 * Only stores its inputs; no parsing happens until analyze or getPrevUnit is called.
	 */
	public Command(Lexicon lexicon, String command) {
		this.lexicon = lexicon;
		this.command = command;
	}
	
	/**
	 * Characters that end a word scan in parseWordUnit and scanWordGroupAt, including full-width
	 * punctuation; '-' and '.' are here too, so a run of letters stops before them.
	 */
	private static boolean isDelimiter(char c) {
		return Character.isWhitespace(c) || c == '+' || c == '-' || c == '*' || 
			   c == '/' || c == '%' || c == '=' || c == '&' || 
			   c == '|' || c == '!' || c == '\\' || c == ',' || 
			   c == '>' || c == '<' || c == '(' || c == ')' || 
			   c == '[' || c == ']' || c == ':' || c == '{' || 
			   c == '}' || c == '^' || c == '.' || c == '"' || 
			   c == '\'' || c == ';' || c == '，' || c == '：' || 
			   c == '；' || c == '。';
	}
	
	private static boolean isSpace(char c) {
		return Character.isWhitespace(c);
	}

	/**
	 * Suffixes that close a day number in parseDateTime, both after a month and on their own.
	 */
	private static boolean isDayChar(char c) {
		return c == '\u65e5' || c == '\u53f7';
	}
	
	/**
	 * Straight and curly quotes, opening and closing alike; splitSentence hands any of them to
	 * findQuoteEnd.
	 */
	private static boolean isQuoteChar(char c) {
		return c == '\"' || c == '\'' ||
			   c == '“' || c == '”' ||
			   c == '‘' || c == '’';
	}
	
	/**
	 * Limited to ASCII (below 127), so letters that Java would otherwise accept, such as CJK
	 * ideographs, never start an IdentiferWord.
	 */
	private static boolean  isIdentStart(char ch) {
		return ch < 127 && Character.isJavaIdentifierStart(ch);
	}
	
	private static boolean isIdentPart(char ch) {
		return ch < 127 && Character.isJavaIdentifierPart(ch);
	}

	/**
	 * Returns the index of the quote that closes the one at start, or -1 when none is found. A
	 * curly opening quote is closed by its curly partner, a straight quote closes itself, and a
	 * curly closing quote cannot open a string. A backslash skips the next character, so for the
	 * six characters "a\"b" from 0 the escaped quote at index 3 is passed over and 5 is returned.
	 */
	private static int findQuoteEnd(String text, int start) {
		char ch2, quote = text.charAt(start);
		switch (quote) {
		case '“':
			quote = '”';
			break;
		case '‘':
			quote = '’';
			break;
		case '”':
		case '’':
			return -1;
		}

		for (int i = start + 1, len = text.length(); i < len; ++i) {
			ch2 = text.charAt(i);
			if (ch2 == '\\') {
				i++;
				continue;
			}

			if (ch2 == quote) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Returns the index just past a run of digits with an optional fractional part; for "3.5kg"
	 * from 0 it returns 3. A '.' is taken even with no digits after it, so "12." ends at 3; the
	 * integer part may be empty, so ".5" ends at 2, and a start on any other non-digit returns
	 * start itself.
	 */
	private static int scanNumber(String command, int start) {
		int len = command.length();
		while (start < len && Character.isDigit(command.charAt(start))) {
			start++;
		}
		
		if (start < len && command.charAt(start) == '.') {
			start++;
			while (start < len && Character.isDigit(command.charAt(start))) {
				start++;
			}
		}
		
		return start;
	}
	
	/**
	 * Returns the first index at or after start whose character is not an ASCII identifier part;
	 * splitSentence calls it one past the identifier's first character.
	 */
	private static int scanIdentifier(String command, int start) {
		char ch;
		int len = command.length();
		while (start < len) {
			ch = command.charAt(start);
			if (isIdentPart(ch)) {
				start++;
			} else {
				break;
			}
		}
		
		return start;
	}
	
	/**
	 * Tries to read a date or time that begins with the digits at startPos, returning a WordUnit
	 * named by exactly the text it consumed, or null. The character after the first number picks
	 * the family: 年 leads on to month, day, hour, minute and second; '-' or '/' lead to numeric
	 * dates with ':' times; 月, 季 or a day suffix give a lone month, season or day. Each deeper
	 * field needs at least one digit. When a field is missing, the shorter form built so far is
	 * used, and absent time parts are filled with "00".
	 */
	private Unit parseDateTime(String sentence, int startPos) {
		int len;
		int middlePos, endPos = scanNumber(sentence, startPos);
		String yValue, mValue, dValue, hValue, miValue, sValue;
		len = sentence.length();
		// A bare number that ends the text has no suffix to decide a date form.
		if (endPos == len) return null;
		
		if (sentence.charAt(endPos) == '\u5e74') { //"年"
			yValue = sentence.substring(startPos, endPos);
			middlePos = scanNumber(sentence, endPos + 1);
			// middlePos > endPos + 1 requires a non-empty month number, so "2021年月" stops at the
			// year.
			if (middlePos < len && middlePos > endPos + 1 && sentence.charAt(middlePos) == '\u6708') { //"月"
				mValue = sentence.substring(endPos + 1, middlePos);
				endPos = scanNumber(sentence, middlePos + 1);
				if (endPos < len && endPos > middlePos + 1 && isDayChar(sentence.charAt(endPos))) {
					dValue = sentence.substring(middlePos + 1, endPos);
					middlePos = scanNumber(sentence, endPos + 1);
					if (middlePos < len && middlePos > endPos + 1 && sentence.charAt(middlePos) == '\u65f6') { //"时"
						hValue = sentence.substring(endPos + 1, middlePos);
						endPos = scanNumber(sentence, middlePos + 1);
						if (endPos < len && endPos > middlePos + 1 && sentence.charAt(endPos) == '\u5206') { //"分"
							miValue = sentence.substring(middlePos + 1, endPos);
							middlePos = scanNumber(sentence, endPos + 1);
							if (middlePos < len && middlePos > endPos + 1 && sentence.charAt(middlePos) == '\u79d2') { //"秒"
								sValue = sentence.substring(endPos + 1, middlePos);
								
								ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, miValue, sValue);
								// If the lexicon rejects these fields, no shorter form is tried
								// and the method ends at its final return null.
								if (valueWord != null) {
									valueWord.setName(sentence.substring(startPos, middlePos + 1));
									return new WordUnit(sentence, startPos, middlePos + 1, valueWord);
								}
							} else {
								ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, miValue, "00");
								if (valueWord != null) {
									valueWord.setName(sentence.substring(startPos, endPos + 1));
									return new WordUnit(sentence, startPos, endPos + 1, valueWord);
								}
							}
						} else {
							ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, "00", "00");
							if (valueWord != null) {
								valueWord.setName(sentence.substring(startPos, middlePos + 1));
								return new WordUnit(sentence, startPos, middlePos + 1, valueWord);
							}
						}
					} else {
						ValueWord valueWord = lexicon.newDateValue(yValue, mValue, dValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, endPos + 1));
							return new WordUnit(sentence, startPos, endPos + 1, valueWord);
						}
					}
				} else {
					// For "2021年3月" the year is "2021" and the month "3"; nothing follows 月, so
					// this branch returns a unit covering all seven characters.
					ValueWord valueWord = lexicon.newYearMonthValue(yValue, mValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, middlePos + 1));
						return new WordUnit(sentence, startPos, middlePos + 1, valueWord);
					}
				}
			} else if (middlePos < len && middlePos > endPos + 1 && sentence.charAt(middlePos) == '\u5b63') { //"季"
				// Year plus season; when the lexicon rejects the season number, the unit falls
				// back to the year alone and ends just after 年.
				sValue = sentence.substring(endPos + 1, middlePos);
				ValueWord valueWord = lexicon.newYearSeasonValue(yValue, sValue);
				if (valueWord != null) {
					endPos = middlePos + 1;
					if (endPos < len && sentence.charAt(endPos) == '\u5ea6') {
						endPos++;
					}
					
					valueWord.setName(sentence.substring(startPos, endPos));
					return new WordUnit(sentence, startPos, endPos, valueWord);
				} else {
					valueWord = lexicon.newYearValue(yValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, endPos + 1));
						return new WordUnit(sentence, startPos, endPos + 1, valueWord);
					}
				}
			} else {
				ValueWord valueWord = lexicon.newYearValue(yValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, endPos + 1));
					return new WordUnit(sentence, startPos, endPos + 1, valueWord);
				}
			}
		} else if (sentence.charAt(endPos) == '-') {
			middlePos = scanNumber(sentence, endPos + 1);
			// No digits after the '-' means this is not a date, so the method returns null and
			// parseNumber reads a plain number instead.
			if (middlePos == endPos + 1) return null;
			
			yValue = sentence.substring(startPos, endPos);
			mValue = sentence.substring(endPos + 1, middlePos);
			if (middlePos < len && sentence.charAt(middlePos) == '-') {
				endPos = scanNumber(sentence, middlePos + 1);
				dValue = sentence.substring(middlePos + 1, endPos);
				
				// The character right after the day, such as a space, is skipped unchecked before
				// the hour is read. For "2020-3-5 10:20" this gives day "5", hour "10" and minute
				// "20"; with no second ':' the seconds are "00" and the unit covers all 14
				// characters.
				middlePos = scanNumber(sentence, endPos + 1);
				if (middlePos < len && middlePos > endPos + 1 && sentence.charAt(middlePos) == ':') {
					hValue = sentence.substring(endPos + 1, middlePos);
					endPos = scanNumber(sentence, middlePos + 1);
					miValue = sentence.substring(middlePos + 1, endPos);
					if (endPos < len && endPos > middlePos + 1 && sentence.charAt(endPos) == ':') {
						middlePos = scanNumber(sentence, endPos + 1);
						sValue = sentence.substring(endPos + 1, middlePos);
						ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, miValue, sValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, middlePos));
							return new WordUnit(sentence, startPos, middlePos, valueWord);
						}
					} else {
						ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, miValue, "00");
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, endPos));
							return new WordUnit(sentence, startPos, endPos, valueWord);
						}
					}
				} else {
					ValueWord valueWord = lexicon.newDateValue(yValue, mValue, dValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, endPos));
						return new WordUnit(sentence, startPos, endPos, valueWord);
					}
				}
			} else {
				ValueWord valueWord = lexicon.newYearMonthValue(yValue, mValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, middlePos));
					return new WordUnit(sentence, startPos, middlePos, valueWord);
				}
			}
		} else if (sentence.charAt(endPos) == '/') {
			// Same steps as the '-' branch, with '/' between the date parts.
			middlePos = scanNumber(sentence, endPos + 1);
			if (middlePos == endPos + 1) return null;
			
			yValue = sentence.substring(startPos, endPos);
			mValue = sentence.substring(endPos + 1, middlePos);
			if (middlePos < len && sentence.charAt(middlePos) == '/') {
				endPos = scanNumber(sentence, middlePos + 1);
				dValue = sentence.substring(middlePos + 1, endPos);
				
				middlePos = scanNumber(sentence, endPos + 1);
				if (middlePos < len && middlePos > endPos + 1 && sentence.charAt(middlePos) == ':') {
					hValue = sentence.substring(endPos + 1, middlePos);
					endPos = scanNumber(sentence, middlePos + 1);
					miValue = sentence.substring(middlePos + 1, endPos);
					if (endPos < len && endPos > middlePos + 1 && sentence.charAt(endPos) == ':') {
						middlePos = scanNumber(sentence, endPos + 1);
						sValue = sentence.substring(endPos + 1, middlePos);
						ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, miValue, sValue);
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, middlePos));
							return new WordUnit(sentence, startPos, middlePos, valueWord);
						}
					} else {
						ValueWord valueWord = lexicon.newDateTimeValue(yValue, mValue, dValue, hValue, miValue, "00");
						if (valueWord != null) {
							valueWord.setName(sentence.substring(startPos, endPos));
							return new WordUnit(sentence, startPos, endPos, valueWord);
						}
					}
				} else {
					ValueWord valueWord = lexicon.newDateValue(yValue, mValue, dValue);
					if (valueWord != null) {
						valueWord.setName(sentence.substring(startPos, endPos));
						return new WordUnit(sentence, startPos, endPos, valueWord);
					}
				}
			} else {
				ValueWord valueWord = lexicon.newYearMonthValue(yValue, mValue);
				if (valueWord != null) {
					valueWord.setName(sentence.substring(startPos, middlePos));
					return new WordUnit(sentence, startPos, middlePos, valueWord);
				}
			}
		} else if (sentence.charAt(endPos) == '\u6708') { //"月"
			// A number ending in 月 with no year before it is a lone month.
			mValue = sentence.substring(startPos, endPos);
			ValueWord valueWord = lexicon.newMonthValue(mValue);
			if (valueWord != null) {
				valueWord.setName(sentence.substring(startPos, endPos + 1));
				return new WordUnit(sentence, startPos, endPos + 1, valueWord);
			}
		} else if (sentence.charAt(endPos) == '\u5b63') { //"季"
			sValue = sentence.substring(startPos, endPos);
			ValueWord valueWord = lexicon.newSeasonValue(sValue);
			if (valueWord != null) {
				endPos++;
				if (endPos < len && sentence.charAt(endPos) == '\u5ea6') {
					endPos++;
				}
				
				valueWord.setName(sentence.substring(startPos, endPos));
				return new WordUnit(sentence, startPos, endPos, valueWord);
			}
		} else if (isDayChar(sentence.charAt(endPos))) {
			// Day numbers accept either isDayChar suffix.
			dValue = sentence.substring(startPos, endPos);
			ValueWord valueWord = lexicon.newDayValue(dValue);
			if (valueWord != null) {
				valueWord.setName(sentence.substring(startPos, endPos + 1));
				return new WordUnit(sentence, startPos, endPos + 1, valueWord);
			}
		}

		return null;
	}
	
	/**
	 * Reads a numeric literal at startPos and returns a WordUnit typed with the lexicon's number
	 * type, or null when the text there is not a number. A leading '-' must be followed by digits
	 * and is never tried as a date, while a leading digit is first offered to parseDateTime. A
	 * trailing '%' keeps the typed text as the name but turns the value into a division by 100,
	 * e.g. "-5%" is named "-5%" with value "(-5/100)".
	 */
	private Unit parseNumber(String sentence, int startPos) {
		char c = sentence.charAt(startPos);
		if (c == '-') {
			int endPos = scanNumber(sentence, startPos + 1);
			if (endPos == startPos + 1) return null;
			
			ValueWord valueWord;
			if (endPos < sentence.length() && sentence.charAt(endPos) == '%') {
				String value = '(' + sentence.substring(startPos, endPos) + "/100)";
				endPos++;
				
				String name = sentence.substring(startPos, endPos);
				valueWord = new ValueWord(name, value);
			} else {
				String value = sentence.substring(startPos, endPos);
				valueWord = new ValueWord(value);
			}
			
			valueWord.setType(lexicon.getNumberType());
			return new WordUnit(sentence, startPos, endPos, valueWord);
		} else if (!Character.isDigit(c)) {
			return null;
		}

		Unit unit = parseDateTime(sentence, startPos);
		if (unit != null) {
			return unit;
		}

		int endPos = scanNumber(sentence, startPos);
		ValueWord valueWord;
		if (endPos < sentence.length() && sentence.charAt(endPos) == '%') {
			String value = '(' + sentence.substring(startPos, endPos) + "/100)";
			endPos++;
			String name = sentence.substring(startPos, endPos);
			valueWord = new ValueWord(name, value);
		} else {
			String value = sentence.substring(startPos, endPos);
			valueWord = new ValueWord(value);
		}
		
		valueWord.setType(lexicon.getNumberType());
		return new WordUnit(sentence, startPos, endPos, valueWord);
	}
	
	/**
	 * 支持词中的空格
	 * @param sentence String
	 * @param startPos int
	 * @param spacePos int 从现在开始查
	 * @return WordGroup
	 */
	private WordGroup scanWordGroupAt(String sentence, int startPos, int spacePos) {
		// Grows the candidate word one space-separated piece at a time. While spacePos sits on a
		// plain ' ', the text from startPos to the next delimiter after it is looked up, and the
		// first match wins. The second argument passed to the lexicon is the length already
		// covered before that space. For "net profit rate" from 0 with spacePos 3, it tries "net
		// profit" and then "net profit rate". Tabs and other whitespace end the search, since only
		// ' ' is tested.
		char c;
		int endPos;
		String name;
		WordGroup wordGroup;
		int len = sentence.length();
		while (spacePos < len && sentence.charAt(spacePos) == ' ') {
			endPos = spacePos + 1;
			while (endPos < len) {
				c = sentence.charAt(endPos);
				
				//到分隔符为止
				if (isDelimiter(c)) {
					break;
				}
				
				endPos++;
			}
			
			name = sentence.substring(startPos, endPos);
			wordGroup = lexicon.scanWordGroup(name, spacePos - startPos);
			if (wordGroup != null) {
				return wordGroup;
			}
			
			spacePos = endPos;
		}
		
		return null;
	}
	
	/**
	 * Builds the unit that starts at startPos from a number, a lexicon word group or both, or
	 * returns null when neither matches. The raw run reaches the next delimiter, but a word group
	 * match trims the unit to the group's name length and leaves the rest of the run for the next
	 * call from splitSentence.
	 */
	private Unit parseWordUnit(String sentence, int startPos) {
		char c;
		int endPos;
		
		Unit unit = parseNumber(sentence, startPos);
		// Without a number, the first character is taken even if it is a delimiter, so the run is
		// never empty.
		endPos = unit == null ? startPos + 1 : unit.getEndPos();
		int len = sentence.length();
		while (endPos < len) {
			c = sentence.charAt(endPos);
			if (isDelimiter(c)) {
				break;
			}
			
			endPos++;
		}

		String name = sentence.substring(startPos, endPos);
		WordGroup wordGroup;
		if (unit == null) {
			// If the run alone matches no group, names that continue past a space are tried next.
			wordGroup = lexicon.scanWordGroup(name, 1);
			if (wordGroup != null) {
				endPos = startPos + wordGroup.getWordName().length();
				unit = new WordGroupUnit(sentence, startPos, endPos, wordGroup);
			} else {
				wordGroup = scanWordGroupAt(sentence, startPos, endPos);
				if (wordGroup != null) {
					endPos = startPos + wordGroup.getWordName().length();
					unit = new WordGroupUnit(sentence, startPos, endPos, wordGroup);
				}
			}
		} else {
			// A number may begin a longer lexicon word. If the group ends past the number, the
			// group replaces the number unit; otherwise it is added as another candidate word of
			// the same unit, so walkSelections tries both.
			int minEndPos = unit.getEndPos();
			wordGroup = lexicon.scanWordGroup(name, minEndPos - startPos);
			if (wordGroup != null) {
				endPos = startPos + wordGroup.getWordName().length();
				if (endPos > minEndPos) {
					unit = new WordGroupUnit(sentence, startPos, endPos, wordGroup);
				} else {
					unit = unit.addWords(wordGroup);
				}
			}
		}
		
		return unit;
	}

	/**
	 * Tokenizes cmd into Units in text order; whitespace only separates and produces no unit. The
	 * checks run in a fixed order: operator, separator, paren, quote, number or word group, ASCII
	 * identifier, unknown. A character claimed by an earlier class never reaches a later one.
	 */
	public Unit []splitSentence(String cmd) {
		char c;
		String op;
		String value;
		int index = 0, endPos, len = cmd.length();
		ArrayList<Unit> list = new ArrayList<Unit>();
		while (index < len) {
			c = cmd.charAt(index);
			if (isSpace(c)) {
				index++;
				continue;
			}

			// Consecutive operator characters form one OperatorWord. Spaces between them are
			// dropped from its name but kept in the unit's span, so two operator characters with a
			// space between give a two-character name over a three-character span.
			if (OperatorWord.isOperator(c)) {
				op = String.valueOf(c);
				int opStart = index;
				for (index++; index < len; index++) {
					c = cmd.charAt(index);
					if (OperatorWord.isOperator(c)) {
						op += c;
					} else if (!isSpace(c)) {
						break;
					}
				}
				
				OperatorWord word = new OperatorWord(op);
				WordUnit unit = new WordUnit(cmd, opStart, index, word);
				list.add(unit);
				continue;
			} else if (SeparatorWord.isSeparator(c)) {
				SeparatorWord word = new SeparatorWord(c);
				WordUnit unit = new WordUnit(cmd, index, index + 1, word);
				list.add(unit);
				index++;
				continue;
			} else if (ParenWord.isParen(c)) {
				ParenWord word = new ParenWord(c);
				WordUnit unit = new WordUnit(cmd, index, index + 1, word);
				list.add(unit);
				index++;
				continue;
			} else if (isQuoteChar(c)) {
				endPos = findQuoteEnd(cmd, index);
				// An unclosed quote aborts the whole split rather than being treated as text.
				if (endPos == -1) {
					MessageManager mm = CommandMessage.get();
					throw new CommandException(mm.getMessage("command.quotationNotMatch"));
				}
				
				Unit unit;
				// A straight double-quoted string keeps its quotes, and its unit covers them.
				if (c == '"') {
					endPos++;
					value = cmd.substring(index, endPos);
					ValueWord valueWord = new ValueWord(value);
					valueWord.setType(lexicon.getStringType());
					unit = new WordUnit(cmd, index, endPos, valueWord);
					list.add(unit);
					index = endPos;
					continue;
				}
				
				// Other quote styles are rewrapped in straight double quotes, while the unit spans
				// only the text inside them; index then resumes after the closing quote.
				index++;
				value = '"' + cmd.substring(index, endPos) + '"';
				ValueWord valueWord = new ValueWord(value);
				valueWord.setType(lexicon.getStringType());
				unit = new WordUnit(cmd, index, endPos, valueWord);
				list.add(unit);
				index = endPos + 1;
				continue;
			}
			
			Unit unit = parseWordUnit(cmd, index);
			if (unit != null) {
				index = unit.getEndPos();
				list.add(unit);
			} else if (isIdentStart(c)) {
				endPos = scanIdentifier(cmd, index + 1);
				String id = cmd.substring(index, endPos);
				IdentiferWord word = new IdentiferWord(id);
				unit = new WordUnit(cmd, index, endPos, word);
				list.add(unit);
				index = endPos;
			} else {
				// An unrecognised character extends a directly preceding UnknownUnit, and
				// otherwise it starts a new one. Whitespace adds no unit, so two such characters
				// separated only by spaces merge into one unit that spans the spaces.
				index++;
				Unit prevUnit = null;
				if (list.size() > 0) {
					prevUnit = list.get(list.size() - 1);
				}
				
				if (prevUnit instanceof UnknownUnit) {
					prevUnit.setEndPos(index);
				} else {
					StringType stringType = lexicon.getStringType();
					unit = new UnknownUnit(cmd, index - 1, index, stringType);
					list.add(unit);
				}
			}
		}

		Unit []result = new Unit[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Re-splits command and then tries every word selection. The returned list is the
	 * functionInfos field itself, holding the results of all selections; an empty command skips
	 * the walk.
	 */
	public List<FunctionInfo> analyze() {
		units = splitSentence(command);
		if (units.length > 0) {
			walkSelections(units, 0);
		}
		return functionInfos;
	}
	
	/**
	 * Works depth-first over the product of every unit's candidate words: each level selects a
	 * word in its unit and recurses, and the last level runs analyzeSelection once per choice.
	 * Three units with 2, 1 and 3 words give 2 × 1 × 3 = 6 analyses. The selections are stored in
	 * the Units themselves, so analyzeSelection sees the current combination through
	 * getSelectedWord. A unit with no words ends its branch with no analysis.
	 */
	private void walkSelections(Unit []units, int unitIndex) {
		Unit unit = units[unitIndex];
		int next = unitIndex + 1;
		if (next < units.length) {
			int wordCount = unit.getWordCount();
			for (int i = 0; i < wordCount; ++i) {
				unit.selectWord(i);
				walkSelections(units, next);
			}
		} else {
			int wordCount = unit.getWordCount();
			for (int i = 0; i < wordCount; ++i) {
				unit.selectWord(i);
				analyzeSelection(units);
			}
		}
	}
	
	/**
	 * Runs the full pipeline for the current selection. findFunction must run before
	 * collectFunctionInfos because it sets the function field. A CommandException marks this
	 * selection as rejected and is kept, while other exceptions are printed and dropped; either
	 * way the walk continues.
	 */
	private void analyzeSelection(Unit []units) {
		try {
			function = findFunction(units);
			
			List<Phrase> phraseList = new ArrayList<Phrase>();
			collectPhrases(units, 0, units.length, phraseList);
			resolvePhrases(phraseList);
			collectFunctionInfos(phraseList);
		} catch (CommandException re) {
			errors.add(re);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the index of the bracket that closes the one at index, searching up to end and
	 * throwing parenNotMatch when none is found. Any opener other than '(' or '[' is paired with
	 * '}'. Nesting counts only brackets of the same kind, so for "( a ( b ) )" from 0 the inner
	 * pair raises and then lowers the depth, and 5 is returned.
	 */
	private int findClosingParen(Unit []units, int index, int end) {
		char paren, rightParen, c;
		Word word = units[index].getSelectedWord();
		paren = word.getName().charAt(0);
		if (paren == '(') {
			rightParen = ')';
		} else if (paren == '[') {
			rightParen = ']';
		} else {
			rightParen = '}';
		}
		
		int deep = 0;
		for (index++; index < end; index++) {
			word = units[index].getSelectedWord();
			if (word instanceof ParenWord) {
				c = word.getName().charAt(0);
				if (c == rightParen) {
					if (deep == 0) {
						return index;
					}
					
					deep--;
				} else if (c == paren) {
					deep++;
				}
			}
		}

		MessageManager mm = CommandMessage.get();
		throw new CommandException(mm.getMessage("command.parenNotMatch"));
	}

	/**
	 * Gives each RelationPhrase its operand and removes that operand from the list. A PS_RIGHT
	 * relation takes the value just before it and any other relation takes the value just after
	 * it; both go in through setRightPhrase. A relation at the edge with nothing on its side, or
	 * with a non-value there, throws relationError.
	 */
	private void linkRelations(List<Phrase> phraseList) {
		int i = 0;
		int size = phraseList.size();
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof RelationPhrase)) {
				i++;
				continue;
			}
			
			RelationPhrase rp = (RelationPhrase)phrase;
			if (rp.getPositionStyle() == Word.PS_RIGHT) {
				if (i == 0) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}

				Phrase left = phraseList.get(i - 1);
				if (left instanceof IValuePhrase) {
					rp.setRightPhrase((IValuePhrase)left);
					// The relation shifts into slot i - 1, so i, left unchanged, now points at the
					// phrase after it.
					phraseList.remove(i - 1);
					size--;
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}
			} else {
				if (i + 1 == size) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}

				Phrase right = phraseList.get(i + 1);
				if (right instanceof IValuePhrase) {
					rp.setRightPhrase((IValuePhrase)right);
					phraseList.remove(i + 1);
					// i moves past the relation; the removed operand's slot is now filled by the
					// following phrase.
					i++;
					size--;
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.relationError", phrase.getWordName());
					throw new CommandException(msg);
				}
			}
		}
	}
	
	/**
	 * Joins neighbouring boolean phrases. A boolean, a conjunction and a boolean become the
	 * ConjPhrase holding both sides, and two booleans with nothing between them are joined under a
	 * new AND conjunction. A ConjPhrase met where a left boolean is expected, or a conjunction
	 * with nothing valid after it, throws conjError.
	 */
	private void linkConjunctions(List<Phrase> phraseList) {
		int i = 0;
		int size = phraseList.size();
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!phrase.isBoolType()) {
				i++;
				continue;
			}
			
			if (phrase instanceof ConjPhrase) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.conjError", phrase.getWordName());
				throw new CommandException(msg);
			}

			int next = i + 1;
			if (next == size) {
				break;
			}
			
			Phrase nextPhrase = phraseList.get(next);
			if (nextPhrase instanceof ConjPhrase) {
				ConjPhrase conjPhrase = (ConjPhrase)nextPhrase;
				next++;
				if (next == size) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.conjError", conjPhrase.getWordName());
					throw new CommandException(msg);
				}
				
				nextPhrase = phraseList.get(next);
				// When the right side is a plain value followed by a relation, that value first
				// becomes the relation's left operand, and the relation is then taken as the right
				// side.
				if (!nextPhrase.isBoolType() && nextPhrase.isValidLeftValue() && next + 1 < size) {
					IValuePhrase valuePhrase = (IValuePhrase)nextPhrase;
					nextPhrase = phraseList.get(next + 1);
					if (nextPhrase instanceof RelationPhrase) {
						RelationPhrase rp = (RelationPhrase)nextPhrase;
						if (rp.setLeftValuePhrase(valuePhrase)) {
							phraseList.remove(next);
							size--;
						} else {
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.conjError", conjPhrase.getWordName());
							throw new CommandException(msg);
						}
					}
				}
				
				if (nextPhrase instanceof ConjPhrase || !nextPhrase.isBoolType()) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.conjError", conjPhrase.getWordName());
					throw new CommandException(msg);
				}
				
				conjPhrase.setLeftPhrase((IValuePhrase)phrase);
				conjPhrase.setRightPhrase((IValuePhrase)nextPhrase);
				
				// Removing the left side moves the conjunction to slot i; i++ then lands on the
				// right side, which is removed, leaving i just past the conjunction.
				phraseList.remove(i);
				i++;
				phraseList.remove(i);
				size -= 2;
			} else if (nextPhrase.isBoolType()) {
				// Adjacent booleans with no word between them are joined by AND, and the
				// conjunction takes the left one's slot.
				ConjPhrase conjPhrase = new ConjPhrase(lexicon, ConjWord.newAnd());
				conjPhrase.setLeftPhrase((IValuePhrase)phrase);
				conjPhrase.setRightPhrase((IValuePhrase)nextPhrase);
				phraseList.set(i, conjPhrase);
				phraseList.remove(next);
				i++;
				size--;
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Gives a relation or value phrase its left operand from the phrase just before it, removing
	 * that operand from the list. size holds the last index, so i + 1 is always in range. One left
	 * value can feed a run of relations: after the first accepts it, each following RelationPhrase
	 * is offered the same value until one refuses. A non-relation stops the run unless the left
	 * value is a ConjPhrase.
	 */
	private void linkLeftValues(List<Phrase> phraseList) {
		int size = phraseList.size() - 1;
		for (int i = 0; i < size; ++i) {
			Phrase phrase = phraseList.get(i);
			if (!phrase.isValidLeftValue()) {
				continue;
			}
			
			IValuePhrase valuePhrase = (IValuePhrase)phrase;
			Phrase next = phraseList.get(i + 1);
			if (next instanceof RelationPhrase) {
				RelationPhrase rp = (RelationPhrase)next;
				if (rp.setLeftValuePhrase(valuePhrase)) {
					for (int j = i + 2; j <= size; j++) {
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
					
					// The left value is now held by the relation, so it leaves the list; the loop's
					// ++i skips the relation that moved into slot i.
					phraseList.remove(i);
					size--;
				} 
			} else if (next instanceof IValuePhrase) {
				IValuePhrase nextPhrase = (IValuePhrase)next;
				if (nextPhrase.setLeftValuePhrase(valuePhrase)) {
					phraseList.remove(i);
					size--;
					// i++ skips the phrase that moved into slot i and now holds the left value.
					i++;
				}
			}
		}
	}
	
	/**
	 * Word kinds that become a plain DataPhrase in collectPhrases and buildParenPhrase.
	 */
	private boolean isValueWord(Word word) {	
		return word instanceof ConstWord ||
			   word instanceof FieldWord ||
			   word instanceof ValueWord ||
			   word instanceof IdentiferWord;
	}

	/**
	 * Turns the units from index up to end, the inside of a bracket pair, into phrases, resolves
	 * them on their own and wraps the result in a ParenPhrase. Nested brackets recurse, so inner
	 * groups are resolved first. Parameter, default value and function words are not allowed
	 * inside brackets and throw parenError; any other word kind, DataSetWord included, is skipped.
	 */
	private Phrase buildParenPhrase(Unit []units, int index, int end, ParenWord parenWord) {
		Word word;
		Phrase phrase;
		ArrayList<Phrase> phraseList = new ArrayList<Phrase>();
		while (index < end) {
			word = units[index].getSelectedWord();
			if (isValueWord(word)) {
				phrase = new DataPhrase(word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof OperatorWord) {
				phrase = new OperatorPhrase((OperatorWord)word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof RelationWord) {
				phrase = new RelationPhrase(lexicon, (RelationWord)word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof ConjWord) {
				phrase = new ConjPhrase(lexicon, (ConjWord)word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof KeyWord) {
				phrase = new KeyPhrase((KeyWord)word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof MethodWord) {
				phrase = new MethodPhrase((MethodWord)word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof SeparatorWord) {
				phrase = new SeparatorPhrase((SeparatorWord)word);
				phraseList.add(phrase);
				index++;
			} else if (word instanceof ParenWord) {
				int parenEnd = findClosingParen(units, index, end);
				phrase = buildParenPhrase(units, index + 1, parenEnd, (ParenWord)word);
				phraseList.add(phrase);
				// Resume after the closing bracket; unlike collectPhrases, this loop advances
				// index itself in each branch.
				index = parenEnd + 1;
			} else if (word instanceof DefaultValueWord || 
					   word instanceof ParamWord ||
					   word instanceof FunctionWord) {
				MessageManager mm = CommandMessage.get();
				throw new CommandException(mm.getMessage("command.parenError"));
			} else {
				index++;
			}
		}
		
		resolvePhrases(phraseList);
		return new ParenPhrase(parenWord, phraseList);
	}
	
	/**
	 * Maps each selected word from index up to end into a phrase in result, in text order. A
	 * FunctionWord adds no phrase and is only accepted at index 0, and word kinds not listed here
	 * add nothing.
	 */
	private void collectPhrases(Unit []units, int index, int end, List<Phrase> result) {
		Word word;
		Phrase phrase;
		while (index < end) {
			word = units[index].getSelectedWord();
			if (isValueWord(word)) {
				phrase = new DataPhrase(word);
				result.add(phrase);
			} else if (word instanceof OperatorWord) {
				phrase = new OperatorPhrase((OperatorWord)word);
				result.add(phrase);
			} else if (word instanceof RelationWord) {
				phrase = new RelationPhrase(lexicon, (RelationWord)word);
				result.add(phrase);
			} else if (word instanceof ConjWord) {
				phrase = new ConjPhrase(lexicon, (ConjWord)word);
				result.add(phrase);
			} else if (word instanceof KeyWord) {
				phrase = new KeyPhrase((KeyWord)word);
				result.add(phrase);
			} else if (word instanceof MethodWord) {
				phrase = new MethodPhrase((MethodWord)word);
				result.add(phrase);
			} else if (word instanceof SeparatorWord) {
				phrase = new SeparatorPhrase((SeparatorWord)word);
				result.add(phrase);
			} else if (word instanceof ParenWord) {
				int parenEnd = findClosingParen(units, index, end);
				phrase = buildParenPhrase(units, index + 1, parenEnd, (ParenWord)word);
				result.add(phrase);
				// The loop's final index++ then steps past the closing bracket.
				index = parenEnd;
			} else if (word instanceof ParamWord) {
				phrase = new ParamPhrase((ParamWord)word);
				result.add(phrase);
			} else if (word instanceof DefaultValueWord) {
				// A default value must be followed by the ParamWord it belongs to. Both are
				// consumed, and only a DataPhrase carrying that parameter is added. The value and
				// the parameter must agree on being boolean, otherwise paramValueError is thrown.
				DefaultValueWord defaultValue = (DefaultValueWord)word;
				DataPhrase phrase2 = new DataPhrase(defaultValue);
				index++;
				if (index == end) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.missingParam", word.getName());
					throw new CommandException(msg);
				}
				
				word = units[index].getSelectedWord();
				if (!(word instanceof ParamWord)) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.missingParam", word.getName());
					throw new CommandException(msg);
				}

				Parameter parameter = ((ParamWord)word).getParameter();
				if (defaultValue.isBoolType()) {
					if (!parameter.isBoolParam()) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.paramValueError", word.getName());
						throw new CommandException(msg);
					}
				} else if (parameter.isBoolParam()) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.paramValueError", word.getName());
					throw new CommandException(msg);
				}

				phrase2.setParameter(parameter);
				result.add(phrase2);
			} else if (word instanceof FunctionWord) {
				if (index != 0) {
					MessageManager mm = CommandMessage.get();
					throw new CommandException(mm.getMessage("command.funcWordPosError"));
				}
			} else if (word instanceof DataSetWord) {
				phrase = new DataPhrase(word);
				result.add(phrase);
			}

			index++;
		}
	}
	
	/**
	 * Runs two passes over the list. The first turns an identifier directly followed by a bracket
	 * group into a MethodPhrase whose parameters are the group's phrases, so f(a, b) becomes one
	 * phrase. The second folds each value-operator-value chain into one ComputePhrase holding the
	 * operands and operators in text order. An operator at either end of the list, or next to a
	 * non-value, throws logicError.
	 */
	private void combinePhrases(List<Phrase> phraseList) {
		Phrase phrase;
		Phrase prev, nextPhrase;
		int i = 0, size = phraseList.size();
		
		for (i = 0; i < size; ++i) {
			phrase = phraseList.get(i);
			if (phrase instanceof ParenPhrase) {
				if (i == 0)	continue;
				
				prev = phraseList.get(i - 1);
				if (prev.isIdentiferWord()) {
					MethodPhrase methodPhrase = new MethodPhrase(prev.getWordName());
					List<Phrase> paramList = ((ParenPhrase)phrase).getPhraseList();
					methodPhrase.setParamList(paramList);
					// The identifier's slot is removed and the group's slot, now at i, is
					// replaced; the loop's ++i continues after the new MethodPhrase.
					i--;
					size--;
					phraseList.remove(i);
					phraseList.set(i, methodPhrase);
				}
			}
		}
		
		i = 0;
		while (i < size) {
			phrase = phraseList.get(i);
			if (!(phrase instanceof OperatorPhrase)) {
				i++;
				continue;
			}
			
			int next = i + 1;
			if (i == 0 || next == size) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.logicError", phrase.getWordName());
				throw new CommandException(msg);
			}
					
			prev = phraseList.get(i - 1);
			nextPhrase = phraseList.get(next);
			if (prev instanceof IValuePhrase && nextPhrase instanceof IValuePhrase) {
				List<Phrase> list = new ArrayList<Phrase>();
				list.add(prev);
				list.add(phrase);
				list.add(nextPhrase);
				// Each further operator must be followed by a value. For a + b * c with the first
				// operator at 1, the chain takes * and then c, and the loop stops with next at 5.
				for (next++; next < size; ++next) {
					nextPhrase = phraseList.get(next);
					if (!(nextPhrase instanceof OperatorPhrase)) {
						break;
					}
					
					list.add(nextPhrase);
					if (++next == size) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.logicError", phrase.getWordName());
						throw new CommandException(msg);
					} else {
						nextPhrase = phraseList.get(next);
						if (nextPhrase instanceof IValuePhrase) {
							list.add(nextPhrase);
						} else {
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.logicError", phrase.getWordName());
							throw new CommandException(msg);
						}
					}
				}
				
				// Removes everything from the operator through the last operand, then puts the
				// ComputePhrase in the first operand's slot, so i now points at the phrase after
				// it. In the example the list shrinks from five phrases to one.
				for (int j = next - 1; j >= i; j--) {
					phraseList.remove(j);
					size--;
				}
				
				ComputePhrase computePhrase = new ComputePhrase(list);
				phraseList.set(i - 1, computePhrase);
			} else {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.logicError", phrase.getWordName());
				throw new CommandException(msg);
			}
		}
	}
	
	/**
	 * Gives each MethodPhrase that has parameters the phrases directly before it, in text order,
	 * and removes them from the list. For a method needing two at i = 2 in [x, a, call], index is
	 * 0, x and then a are moved into the method, and the method ends at slot 0. When there is one
	 * phrase too few, or the first candidate is not a value, the method drops its first parameter
	 * if canOmitFirstParam allows it. Otherwise, or when a taken phrase is not a value,
	 * methodParamError is thrown.
	 */
	private void attachMethodParams(List<Phrase> phraseList) {
		int index;
		Phrase phrase;
		int i = 0, size = phraseList.size();
		while (i < size) {
			phrase = phraseList.get(i);
			if (phrase instanceof MethodPhrase) {
				MethodPhrase methodPhrase = (MethodPhrase)phrase;
				int pcount = methodPhrase.getParamCount();
				if (pcount == 0) {
					i++;
					continue;
				}

				index = i - pcount;
				if (index < -1) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.methodParamError", methodPhrase.getWordName());
					throw new CommandException(msg);
				} else if (index == -1 ||//call()
						   !(phraseList.get(index) instanceof IValuePhrase)) {
					//x.call(a)//call(x,a)
					if (methodPhrase.canOmitFirstParam()) {
						index++;
						pcount--;
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.methodParamError", methodPhrase.getWordName());
						throw new CommandException(msg);
					}
				}
								
				for (int p = 0; p < pcount; p++) {
					// Removing at a fixed index pulls the next parameter into that slot, so
					// parameters are added left to right.
					phrase = phraseList.remove(index);
					if (phrase instanceof IValuePhrase) {
						methodPhrase.addParam(phrase);
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.methodParamError", methodPhrase.getWordName());
						throw new CommandException(msg);
					}
				}
				
				i -= pcount;//'i' is now the index of method
				size -= pcount;
			}
			
			i++;
		}
	}
	
	/**
	 * Scans for the starts of conditional clauses and replaces each clause with one IfPhrase built
	 * by buildIf. Parameter, separator and value phrases are kept and stepped over, and any other
	 * phrase kind is dropped from the list.
	 */
	private void buildIfPhrases(List<Phrase> phraseList) {
		int i = 0;
		int size = phraseList.size();
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (startsIf(phraseList, i, phrase)) {
				IfPhrase ifPhrase = new IfPhrase();
				buildIf(phraseList, i, ifPhrase);
				i++;
				// buildIf has already shrunk the list, so size is read again; i moves past the new
				// IfPhrase.
				size = phraseList.size();
			} else if (phrase instanceof ParamPhrase) {
				i++;
			} else if (phrase instanceof SeparatorPhrase) {
				i++;
			} else if (phrase instanceof KeyPhrase) { //找到"then"前没有ifPhrase, 是非法的
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.logicError", phrase.getWordName());
				throw new CommandException(msg);
			} else if (phrase instanceof IValuePhrase) {
				i++;
			} else {
				phraseList.remove(i);
				size--;
			}
		}
	}
	
	/**
	 * A clause starts at an if keyword, or at a boolean phrase followed by a then keyword, a
	 * non-boolean value or a parameter. A boolean at the end of the list, or one followed by
	 * another boolean, another keyword or anything else, does not start a clause.
	 */
	private boolean startsIf(List<Phrase> phraseList, int i, Phrase phrase) {
		if (phrase instanceof KeyPhrase) {
			KeyPhrase keyPhrase = (KeyPhrase)phrase;
			if (keyPhrase.isIf()) {
				return true;
			}
			
			return false;
		} else if (phrase.isBoolType()) {
			i++;
			if (i == phraseList.size()) {
				return false;
			}
			
			Phrase nextPhrase = phraseList.get(i);
			if (nextPhrase instanceof	KeyPhrase) {
				KeyPhrase keyPhrase = (KeyPhrase)nextPhrase;
				return keyPhrase.isThen();
			} else if (nextPhrase.isBoolType()) {
				return false;
			} else if (nextPhrase instanceof IValuePhrase) {
				return true;
			} else if (nextPhrase instanceof ParamPhrase) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Collects condition and value pairs from start into ifPhrase, then puts ifPhrase at start and
	 * removes the rest of the consumed span. A boolean phrase is a condition on its own; a
	 * non-boolean value followed by a boolean phrase becomes that phrase's left operand, and the
	 * pair forms the condition. An else keyword takes the remaining values as the else value and
	 * ends the clause. For [if, c, v, else, w], the if is skipped, c gets v, else gets w, and the
	 * list becomes [IfPhrase].
	 */
	private void buildIf(List<Phrase> phraseList, int start, IfPhrase ifPhrase) {
		int index = start;
		int size = phraseList.size();
		while (index < size) {
			Phrase phrase = phraseList.get(index);
			if (phrase instanceof IValuePhrase) {
				IValuePhrase valuePhrase = (IValuePhrase)phrase;
				if (valuePhrase.isBoolType()) {
					Value value = new Value();
					index = collectValues(phraseList, index + 1, value);
					ifPhrase.addRelationValue(valuePhrase, value);
				} else {
					int next = index + 1;
					if (next == size) break;
					
					Phrase nextPhrase = phraseList.get(next);
					if (nextPhrase.isBoolType()) {
						IValuePhrase leftValue = (IValuePhrase)phrase;
						IValuePhrase relation = (IValuePhrase)nextPhrase;
						relation.setLeftValuePhrase(leftValue);
						Value value = new Value();
						index = collectValues(phraseList, next + 1, value);
						ifPhrase.addRelationValue(relation, value);
					} else {
						break;
					}
				}
			} else if (phrase instanceof SeparatorPhrase) {
				index++;
				continue;
			} else if (phrase instanceof KeyPhrase) {
				KeyPhrase keyPhrase = (KeyPhrase)phrase;
				if (keyPhrase.isElse()) {
					Value value = new Value();
					index = collectValues(phraseList, index + 1, value);
					ifPhrase.setElseValue(value);
					break;
				} else if (keyPhrase.isThen()) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.logicError", phrase.getWordName());
					throw new CommandException(msg);
				} else {
					// Any other keyword, such as if, is skipped.
					index++;
					continue;
				}
			} else {
				break;
			}
		}
		
		ifPhrase.checkValidity();
		phraseList.set(start, ifPhrase);
		// index is one past the last consumed phrase, so this removes start + 1 through index - 1.
		for (index--; index > start; index--) {
			phraseList.remove(index);
		}
	}
	
	/**
	 * A boolean literal true, used as the value of a flag-style parameter that appears without an
	 * explicit value.
	 */
	private DataPhrase trueValuePhrase() {
		BoolType booleanType = lexicon.getBoolType();
		ValueWord valueWord = new ValueWord("true");
		valueWord.setType(booleanType);
		return new DataPhrase(valueWord);
	}

	//返回收集完后的下一个表达式开头
	private int collectValues(List<Phrase> phraseList, int start, Value value) {
		// Adds value phrases from start to value until it meets a boolean phrase, an else or if
		// keyword, or another phrase kind such as a separator; other keywords such as then are
		// skipped. A left-positioned parameter binds the value after it, a right-positioned one
		// binds the value before it, and a boolean parameter adds a true value. prevValue is
		// cleared after a boolean parameter, so a right-positioned parameter cannot attach across
		// it.
		Phrase phrase;
		ParamPhrase paramPhrase;
		IValuePhrase prevValue = null;
		int index = start, size = phraseList.size();
		while (index < size) {
			phrase = phraseList.get(index);
			if (phrase.isBoolType()) {
				return index;
			} else if (phrase instanceof IValuePhrase) {
				prevValue = (IValuePhrase)phrase;
				value.addValuePhrase(prevValue);
				index++;
			} else if (phrase instanceof ParamPhrase) {
				paramPhrase = (ParamPhrase)phrase;
				if (paramPhrase.isBoolParam()) {
					prevValue = null;
					IValuePhrase trueValue = trueValuePhrase();
					trueValue.setParamPhrase(paramPhrase);
					value.addValuePhrase(trueValue);
					index++;
				} else if (paramPhrase.getPositionStyle() == Word.PS_LEFT) {
					index++;
					if (index == size) {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
						throw new CommandException(msg);
					}
					
					phrase = phraseList.get(index);
					if (phrase instanceof IValuePhrase) {
						prevValue = (IValuePhrase)phrase;
						prevValue.setParamPhrase(paramPhrase);
						value.addValuePhrase(prevValue);
						index++;
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
						throw new CommandException(msg);
					}
				} else if (prevValue != null) {
					// A right-positioned parameter labels the value collected just before it and
					// adds no new value.
					prevValue.setParamPhrase(paramPhrase);
					index++;
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
					throw new CommandException(msg);
				}
			} else if (phrase instanceof KeyPhrase) {
				KeyPhrase keyPhrase = (KeyPhrase)phrase;
				if (keyPhrase.isElse() || keyPhrase.isIf()) {
					return index;
				} else {
					index++;
				}
			} else {
				return index;
			}
		}
		
		return size;
	}
	
	/**
	 * Replaces a table-typed parameter and the phrases it reads with one DataPhrase, whose value
	 * is their expressions joined by commas record after record, and returns the index after it. A
	 * PS_LEFT parameter reads forward, filling columns first to last; otherwise it reads backward,
	 * filling columns last to first and prepending records. A mismatched column is skipped when
	 * its omit sign is true and ends the record otherwise, and a separator before a column is
	 * stepped over. Reading stops at the first record that matches nothing, and no record at all
	 * throws lessParamValue.
	 */
	private int expandTableParam(List<Phrase> phraseList, int i) {
		int index;
		ParamPhrase paramPhrase = (ParamPhrase)phraseList.get(i);
		Parameter parameter = paramPhrase.getParameter();
		TableType tableType = (TableType)paramPhrase.getValueType();
		List<IType> typeList = tableType.getValueTypeList();
		List<Boolean> signList = tableType.getOmitSignList();

		String value = null;
		int size = phraseList.size();
		int colCount = typeList.size();
		if (paramPhrase.getPositionStyle() == Word.PS_LEFT) {
			for (index = i + 1; index < size; ) {
				String record = "";
				boolean match = false;
				for (int f = 0; f < colCount; ++f) {
					if (f > 0)	record += ',';
					// Running out of phrases mid-record is allowed only for columns that may be
					// omitted.
					if (index == size) {
						if (signList.get(f)) {
							continue;
						} else {
							MessageManager mm = CommandMessage.get();
							String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
							throw new CommandException(msg);
						}
					}
					
					Phrase right = phraseList.get(index);
					if (right instanceof SeparatorPhrase && ++index < size) {
						right = phraseList.get(index);
					}
					
					// For a number column and a string column, [P, 1, "a", 2, "b"] yields two
					// records, and index stops at 5.
					if (right.isTypeMatch(typeList.get(f))) {
						index++;
						match = true;
						record += right.toExpression(parameter);
					} else {
						if (signList.get(f)) {
							continue;
						}
						
						break;
					}
				}
				
				if (!match) {
					break;
				}
				
				if (value == null) {
					value = record;
				} else {
					value += ',' + record;
				}
			}
			
			if (value == null) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
				throw new CommandException(msg);
			}

			// Removes the consumed phrases after the parameter; index ends at i, so the DataPhrase
			// takes the parameter's slot.
			for (index--; index > i; index--) {
				phraseList.remove(index);
			}
			
		} else {
			// colCount now holds the last column index, since columns are filled from the end.
			for (index = i - 1, colCount--; index >= 0; ) {
				String record = "";
				boolean match = false;
				for (int f = colCount; f >= 0; --f) {
					if (f != colCount)	record = ',' + record;
					// Unlike the forward case, reaching the start of the list mid-record ends the
					// record without an error.
					if (index < 0) {
						if (signList.get(f)) {
							continue;
						} else {
							break;
						}
					}
					
					Phrase left = phraseList.get(index);
					if (left instanceof SeparatorPhrase && index > 0) {
						index--;
						left = phraseList.get(index);
					}
					
					if (left.isTypeMatch(typeList.get(f))) {
						index--;
						match = true;
						record = left.toExpression(parameter) + record;
					} else {
						if (signList.get(f)) {
							continue;
						}
						
						break;
					}
				}
				
				if (!match) {//非表格或数据类型不匹配，不需要扩展表格
					break;
				}
				
				if (value == null) {
					value = record;
				} else {
					value = record + ',' + value;
				}
			}
			
			if (value == null) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
				throw new CommandException(msg);
			}

			// After index++, index marks the first consumed phrase. Slots from the parameter back
			// to just after it are removed, so i ends equal to index and the DataPhrase takes that
			// slot.
			for (index++; i > index; i--) {
				phraseList.remove(i);
			}
		}
		
		ValueWord valueWord = new ValueWord(value);
		valueWord.setType(tableType);
		
		DataPhrase dataPhrase = new DataPhrase(valueWord);
		dataPhrase.setParameter(parameter);
		phraseList.set(index, dataPhrase);
		return index + 1;//跳过表格
	}

	/**
	 * Works like expandTableParam for a sequence type. Every phrase matching the element type,
	 * with separators between them skipped, is joined by commas into one DataPhrase that takes the
	 * place of the parameter and its items. A PS_LEFT parameter reads forward and any other reads
	 * backward; reading stops at the first phrase that is neither a match nor a separator. For [P,
	 * 1, ",", 2, X] with numbers, 1 and 2 are joined, phrases 1 to 3 are removed, the list becomes
	 * [DataPhrase, X] and 1 is returned.
	 */
	private int expandSequenceParam(List<Phrase> phraseList, int i) {
		int index;
		String value = null;
		ParamPhrase paramPhrase = (ParamPhrase)phraseList.get(i);
		Parameter parameter = paramPhrase.getParameter();
		SequenceType sequenceType = (SequenceType)paramPhrase.getValueType();
		IType valueType = sequenceType.getValueType();
		int size = phraseList.size();
		if (paramPhrase.getPositionStyle() == Word.PS_LEFT) {
			for (index = i + 1; index < size; ++index) {
				Phrase right = phraseList.get(index);
				if (right.isTypeMatch(valueType)) {
					if (value == null) {
						value = right.toExpression(parameter);
					} else {
						value += ',' + right.toExpression(parameter);
					}
				} else { //分隔符
					if (!(right instanceof SeparatorPhrase)) {
						break;
					}
				}
			}
			
			if (value == null) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
				throw new CommandException(msg);
			}
			
			// Separators met before the stop are removed along with the items.
			for (index--; index > i; index--) {
				phraseList.remove(index);
			}
		} else {
			for (index = i - 1; index >= 0; --index) {
				Phrase left = phraseList.get(index);
				if (left.isTypeMatch(valueType)) {
					if (value == null) {
						value = left.toExpression(parameter);
					} else {
						value = left.toExpression(parameter) + ',' + value;
					}
				} else {
					if (!(left instanceof SeparatorPhrase)) {
						break;
					}
				}
			}
			
			if (value == null) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
				throw new CommandException(msg);
			}

			// After index++, index marks the first consumed phrase; the loop removes down to it,
			// leaving i equal to index.
			for (index++; i > index; i--) {
				phraseList.remove(i);
			}
		}
		
		ValueWord valueWord = new ValueWord(value);
		valueWord.setType(sequenceType);
		
		DataPhrase dataPhrase = new DataPhrase(valueWord);
		dataPhrase.setParameter(parameter);
		phraseList.set(index, dataPhrase);
		return index + 1;
	}
	
	/**
	 * Attaches each ParamPhrase left in the list to its value. Table and sequence parameters
	 * gather several phrases, and a boolean parameter becomes a true value. A PS_LEFT parameter
	 * labels the value after it and any other labels the value before it, and in both cases the
	 * ParamPhrase leaves the list. A value can carry only one parameter, so a missing or already
	 * labelled value throws lessParamValue.
	 */
	private void bindParams(List<Phrase> phraseList) {
		int i = 0;
		int size = phraseList.size();
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (!(phrase instanceof ParamPhrase)) {
				i++;
				continue;
			}
			
			ParamPhrase paramPhrase = (ParamPhrase)phrase;
			IType type = paramPhrase.getValueType();
			if (type instanceof TableType) {
				i = expandTableParam(phraseList, i);
				size = phraseList.size();
			} else if (type instanceof SequenceType) {
				i = expandSequenceParam(phraseList, i);
				size = phraseList.size();
			} else if (paramPhrase.isBoolParam()) {
				DataPhrase trueValue = trueValuePhrase();
				trueValue.setParamPhrase(paramPhrase);
				phraseList.set(i, trueValue);
				i++;
			} else if (paramPhrase.getPositionStyle() == Word.PS_LEFT) {
				if (i + 1 == size) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
					throw new CommandException(msg);
				}

				Phrase right = phraseList.get(i + 1);
				if (right instanceof IValuePhrase) {
					IValuePhrase valuePhrase = (IValuePhrase)right;
					if (valuePhrase.getParameter() == null) {
						valuePhrase.setParamPhrase(paramPhrase);
						phraseList.remove(i);
						// The value moved into slot i, so i++ steps past it.
						i++;
						size--;
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
						throw new CommandException(msg);
					}
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
					throw new CommandException(msg);
				}
			} else if (i == 0) {
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
				throw new CommandException(msg);
			} else {
				Phrase left = phraseList.get(i - 1);
				if (left instanceof IValuePhrase) {
					IValuePhrase valuePhrase = (IValuePhrase)left;
					if (valuePhrase.getParameter() == null) {
						valuePhrase.setParamPhrase(paramPhrase);
						// The following phrase moves into slot i, so i is left as it is.
						phraseList.remove(i);
						size--;
					} else {
						MessageManager mm = CommandMessage.get();
						String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
						throw new CommandException(msg);
					}
				} else {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.lessParamValue", paramPhrase.getWordName());
					throw new CommandException(msg);
				}
			}
		}
	}
	
	/**
	 * Rewrites a phrase list in place through a fixed series of steps, each relying on the ones
	 * before it. Method parameters are attached after calls and arithmetic are combined, and if
	 * clauses are built after conjunctions have joined their conditions. Separators are removed
	 * only at the end because earlier steps still see them: collectValues stops at one, while
	 * buildIf and the table and sequence expansion step over them.
	 */
	private void resolvePhrases(List<Phrase> phraseList) {
		combinePhrases(phraseList);
		attachMethodParams(phraseList);
		linkRelations(phraseList);
		linkConjunctions(phraseList);
		buildIfPhrases(phraseList);
		linkLeftValues(phraseList);
		bindParams(phraseList);
		
		int i = 0;
		int size = phraseList.size();
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof SeparatorPhrase) {
				phraseList.remove(i);
				size--;
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Returns the function the selection names, or null. A FunctionWord is accepted only as the
	 * first unit and fixes the function. After that, or when there is none, every ParamWord must
	 * belong to the same function as the first one seen, otherwise unknownParam is thrown.
	 */
	private Function findFunction(Unit []units) {
		Word word;
		Function found = null;
		int size = units.length;
		for (int i = 0; i < size; ++i) {
			word = units[i].getSelectedWord();
			if (word instanceof ParamWord) {
				ParamWord paramWord = (ParamWord)word;
				if (found == null) {
					found = paramWord.getFunction();
				} else if (paramWord.getFunction() != found) {
					//命令中参数与公式不匹配
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.unknownParam", found.getId(), paramWord.getName());
					throw new CommandException(msg);
				}
			} else if (word instanceof FunctionWord) {
				if (i != 0) {
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.functionPosError", word.getName());
					throw new CommandException(msg);
				}
				
				found = ((FunctionWord)word).getFunction();
			}
		}

		return found;
	}
	
	/**
	 * Lets each phrase list its parameters into a FunctionInfo. With no function fixed, every
	 * lexicon function is tried as a candidate; a candidate whose phrases throw is left out, and
	 * its exception is kept only when it has a message. With a function fixed, a failure
	 * propagates to analyzeSelection instead.
	 */
	private void collectFunctionInfos(List<Phrase> phraseList) {
		if (function == null) {
			List<Function> list = lexicon.getFunctionList();
			for (Function candidate : list) {
				try {
					FunctionInfo functionInfo = new FunctionInfo(candidate);
					for (Phrase phrase : phraseList) {
						phrase.listParam(functionInfo);
					}
					
					functionInfos.add(functionInfo);
				} catch (CommandException re) {
					if (re.getMessage() != null) {
						errors.add(re);
					}
				}
			}
		} else {
			//归属已经确定的函数信息
			FunctionInfo functionInfo = new FunctionInfo(function);
			for (Phrase phrase : phraseList) {
				phrase.listParam(functionInfo);
			}
			
			functionInfos.add(functionInfo);
		}
	}
	
	/**
	 * Returns the list itself, not a copy, and it keeps growing as analyze runs.
	 */
	public ArrayList<CommandException> getErrorList() {
		return errors;
	}
	
	//获取前一个单元块
	public Unit getPrevUnit(int pos) {
		// Tokenizes command afresh, independent of analyze, and returns the unit before the first
		// one starting at or after pos. With units starting at 0, 4 and 9, pos 5 gives the unit at
		// 4, pos 0 gives null, and a pos past every start gives the last unit.
		Unit []result = splitSentence(command);
		if (result == null || result.length == 0) return null;
		
		int size = result.length;
		for (int i = 0; i < size; ++i) {
			Unit unit = result[i];
			if (unit.getStartPos() >= pos) {
				if (i > 0) return result[i-1];
				else return null;
			}
		}
		
		return result[size - 1];
	}
	
}
