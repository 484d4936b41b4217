package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 把DQL、SQL和LIST语句拆分成标记
 * 标记类型：'\0'关键字，'\u0001'名字，'\u0002'字符串常量，'\u0003'数值常量，'\u0004'运算符，
 * '?'参数，'@'选项或表名，'#'层次，其它符号以自身为类型
 */
public final class Tokenizer {
	public static final char KEYWORD = '\0';
	public static final char IDENT = '\u0001';
	public static final char STRING = '\u0002';
	public static final char NUMBER = '\u0003';
	public static final char OPERATOR = '\u0004';

	// DQL的条件用函数形式写，比如between(x,1:9)、like@s(x,"a*")，这些词不是关键字
	private static final String[] DQL_KEYWORDS = new String[] { "SELECT", "TOP", "ON", "FROM", "WHERE", "BY",
			"UNION", "INTERSECT", "EXCEPT", "MINUS", "HAVING", "ORDER", "LIMIT", "OFFSET", "AS", "ASC", "DESC",
			"AND", "OR", "NOT", "NULL", "TRUE", "FALSE", "JOIN" };

	private static final String[] SQL_KEYWORDS = new String[] { "SELECT", "TOP", "FROM", "WHERE", "GROUP", "BY",
			"HAVING", "ORDER", "LIMIT", "OFFSET", "AS", "ASC", "DESC", "AND", "OR", "NOT", "NULL", "TRUE", "FALSE",
			"JOIN", "ON", "LIKE", "IN", "BETWEEN", "IS", "CASE", "WHEN", "THEN", "ELSE", "END", "DISTINCT" };

	private static final String[] LIST_KEYWORDS = new String[] { "LIST", "TABLE", "DIM", "METADATA", "OF", "SUB",
			"LAYER", "FIELD", "DEPTH", "PRIMARY", "FOREIGN", "KEY", "TYPE" };

	// 聚合函数
	private static final String[] GATHER_FUNCTIONS = new String[] { "SUM", "COUNT", "AVG", "MAX", "MIN", "ICOUNT",
			"COUNTIF", "TOP", "FIRST", "LAST" };

	// 后面跟表达式的关键字
	private static final String[] OPERATOR_KEYWORDS = new String[] { "AND", "OR", "NOT", "LIKE", "IN", "BETWEEN",
			"IS", "CASE", "WHEN", "THEN", "ELSE", "SELECT", "DISTINCT" };

	// 由两个字符构成的运算符
	private static final String[] DOUBLE_OPERATORS = new String[] { "==", "!=", "<=", ">=", "&&", "||" };

	private static final HashSet<String> dqlKeyWords = toSet(DQL_KEYWORDS);
	private static final HashSet<String> sqlKeyWords = toSet(SQL_KEYWORDS);
	private static final HashSet<String> listKeyWords = toSet(LIST_KEYWORDS);
	private static final HashSet<String> gatherFunctions = toSet(GATHER_FUNCTIONS);
	private static final HashSet<String> operatorKeyWords = toSet(OPERATOR_KEYWORDS);

	private static final int MODE_DQL = 0;
	private static final int MODE_SQL = 1;
	private static final int MODE_LIST = 2;

	private Tokenizer() {
	}

	private static HashSet<String> toSet(String[] words) {
		HashSet<String> set = new HashSet<String>();
		for (String word : words) {
			set.add(word);
		}
		return set;
	}

	/**
	 * 拆分DQL语句或表达式
	 * @param dql DQL语句
	 * @return 标记数组
	 */
	public static Token[] parse(String dql) {
		return parse(dql, MODE_DQL, dqlKeyWords);
	}

	/**
	 * 拆分SQL语句，字符串常量改写成DQL的双引号形式，双引号括起来的是名字
	 * @param sql SQL语句
	 * @return 标记数组
	 */
	public static Token[] parseSQL(String sql) {
		return parse(sql, MODE_SQL, sqlKeyWords);
	}

	/**
	 * 拆分LIST语句
	 * @param str LIST语句
	 * @return 标记数组
	 */
	public static Token[] parseList(String str) {
		return parse(str, MODE_LIST, listKeyWords);
	}

	private static Token[] parse(String str, int mode, HashSet<String> keyWords) {
		ArrayList<Token> tokenList = new ArrayList<Token>();
		if (str == null) {
			return new Token[0];
		}

		int len = str.length();
		int i = 0;
		while (i < len) {
			char c = str.charAt(i);
			if (Character.isWhitespace(c)) {
				if (tokenList.size() > 0) {
					tokenList.get(tokenList.size() - 1).setHasWhitespace(true);
				}
				i++;
				continue;
			}

			int start = i;
			if (c == '"') {
				int end = scanQuotation(str, i, '"');
				while (mode == MODE_SQL && end < len && str.charAt(end) == '"') {
					end = scanQuotation(str, end, '"'); // 两个引号表示引号本身
				}
				String text = str.substring(start, end);
				if (mode == MODE_SQL) {
					// SQL中双引号括起来的是名字
					String name = text.substring(1, text.length() - 1).replace("\"\"", "\"");
					tokenList.add(new Token(IDENT, name, start, text));
				} else {
					tokenList.add(new Token(STRING, text, start, text));
				}
				i = end;
			} else if (c == '\'') {
				int end = scanQuotation(str, i, '\'');
				String text = str.substring(start, end);
				if (mode == MODE_SQL) {
					// SQL的字符串常量改写成双引号形式
					String value = text.substring(1, text.length() - 1).replace("''", "'");
					String exp = toDoubleQuoted(value);
					tokenList.add(new Token(STRING, exp, start, exp));
				} else {
					// 单引号括起来的是名字
					tokenList.add(new Token(IDENT, text, start, text));
				}
				i = end;
			} else if (c == '`' && mode == MODE_SQL) {
				int end = scanQuotation(str, i, '`');
				String text = str.substring(start, end);
				tokenList.add(new Token(IDENT, text.substring(1, text.length() - 1), start, text));
				i = end;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < len && Character.isDigit(str.charAt(i + 1)))) {
				int end = scanNumber(str, i);
				// 科学计数法和类型后缀
				if (end < len && (str.charAt(end) == 'e' || str.charAt(end) == 'E')) {
					int e = end + 1;
					if (e < len && (str.charAt(e) == '+' || str.charAt(e) == '-')) {
						e++;
					}
					if (e < len && Character.isDigit(str.charAt(e))) {
						end = scanDigits(str, e);
					}
				}
				while (end < len && isIdentifierPart(str.charAt(end))) {
					end++;
				}
				String text = str.substring(start, end);
				tokenList.add(new Token(NUMBER, text, start, text));
				i = end;
			} else if (isIdentifierStart(c)) {
				int end = i + 1;
				while (end < len && isIdentifierPart(str.charAt(end))) {
					end++;
				}
				String text = str.substring(start, end);
				String upper = text.toUpperCase();
				if (keyWords.contains(upper)) {
					tokenList.add(new Token(KEYWORD, upper, start, text));
				} else {
					tokenList.add(new Token(IDENT, text, start, text));
				}
				i = end;
			} else if (c == '?') {
				int end = scanDigits(str, i + 1);
				String text = str.substring(start, end);
				tokenList.add(new Token('?', text.substring(1), start, text));
				i = end;
			} else if ((c == '@' || c == '#') && i + 1 < len && isIdentifierPart(str.charAt(i + 1))) {
				int end = i + 1;
				while (end < len && isIdentifierPart(str.charAt(end))) {
					end++;
				}
				String text = str.substring(start, end);
				tokenList.add(new Token(c, text, start, text));
				i = end;
			} else if (c == ',' || c == '(' || c == ')' || c == '.' || c == ':' || c == ';' || c == '[' ||
					c == ']' || c == '{' || c == '}' || c == '@' || c == '#') {
				String text = String.valueOf(c);
				tokenList.add(new Token(c, text, start, text));
				i++;
			} else {
				String op = null;
				if (i + 1 < len) {
					String two = str.substring(i, i + 2);
					for (String dop : DOUBLE_OPERATORS) {
						if (dop.equals(two)) {
							op = two;
							break;
						}
					}
				}
				if (op == null) {
					op = String.valueOf(c);
				}
				tokenList.add(new Token(OPERATOR, op, start, op));
				i += op.length();
			}
		}

		Token[] tokens = new Token[tokenList.size()];
		tokenList.toArray(tokens);
		return tokens;
	}

	private static String toDoubleQuoted(String value) {
		StringBuffer sb = new StringBuffer(value.length() + 2);
		sb.append('"');
		for (int i = 0, len = value.length(); i < len; i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		sb.append('"');
		return sb.toString();
	}

	// 返回引号结束后的位置
	private static int scanQuotation(String str, int start, char quote) {
		int len = str.length();
		for (int i = start + 1; i < len; i++) {
			char c = str.charAt(i);
			if (c == '\\' && quote == '"') {
				i++;
			} else if (c == quote) {
				if (quote != '"' && i + 1 < len && str.charAt(i + 1) == quote) {
					i++; // 两个引号表示引号本身
				} else {
					return i + 1;
				}
			}
		}

		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("syntax.error") + start);
	}

	private static boolean isIdentifierStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '$';
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private static int scanDigits(String str, int start) {
		int len = str.length();
		while (start < len && Character.isDigit(str.charAt(start))) {
			start++;
		}
		return start;
	}

	/**
	 * 从指定位置扫描数值（整数或小数），返回数值后面的位置
	 * @param str 字符串
	 * @param start 开始位置
	 * @return 数值结束后的位置，start处不是数值时返回start
	 */
	public static int scanNumber(String str, int start) {
		int len = str.length();
		int end = scanDigits(str, start);
		if (end < len - 1 && str.charAt(end) == '.' && Character.isDigit(str.charAt(end + 1))) {
			end = scanDigits(str, end + 1);
		}
		return end;
	}

	/**
	 * 返回与start处的左括号匹配的右括号的位置
	 * @param tokens 标记数组
	 * @param start 左括号的位置
	 * @param next 结束位置（不包含）
	 * @return 右括号的位置
	 */
	public static int scanParen(Token[] tokens, int start, int next) {
		int deep = 0;
		for (int i = start; i < next; i++) {
			char type = tokens[i].getType();
			if (type == '(') {
				deep++;
			} else if (type == ')') {
				deep--;
				if (deep == 0) {
					return i;
				}
			}
		}

		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("syntax.lessParen") + tokens[start].getPos());
	}

	/**
	 * 扫描括号外的逗号
	 * @return 逗号的位置，找不到返回-1
	 */
	public static int scanComma(Token[] tokens, int start, int next) {
		for (int i = start; i < next; i++) {
			char type = tokens[i].getType();
			if (type == ',') {
				return i;
			} else if (type == '(') {
				i = scanParen(tokens, i, next);
			}
		}
		return -1;
	}

	/**
	 * 扫描括号外的关键字
	 * @return 关键字的位置，找不到返回-1
	 */
	public static int scanKeyWord(String keyWord, Token[] tokens, int start, int next) {
		for (int i = start; i < next; i++) {
			Token token = tokens[i];
			if (token.isKeyWord(keyWord)) {
				return i;
			} else if (token.getType() == '(') {
				i = scanParen(tokens, i, next);
			}
		}
		return -1;
	}

	/**
	 * 扫描括号外的逻辑运算符AND、OR、&&、||
	 * @return 运算符的位置，找不到返回-1
	 */
	public static int scanLogicalOperator(Token[] tokens, int start, int next) {
		for (int i = start; i < next; i++) {
			Token token = tokens[i];
			if (token.isLogicalOperator()) {
				return i;
			} else if (token.getType() == '(') {
				i = scanParen(tokens, i, next);
			}
		}
		return -1;
	}

	/**
	 * 是否是聚合函数名
	 */
	public static boolean isGatherFunction(String name) {
		return name != null && gatherFunctions.contains(name.toUpperCase());
	}

	/**
	 * 关键字后面是否跟的是表达式
	 */
	public static boolean isOperatorKeyWord(String keyWord) {
		return keyWord != null && operatorKeyWords.contains(keyWord.toUpperCase());
	}

	/**
	 * 替换字符串中的子串
	 * @param src 源串
	 * @param findString 要找的子串
	 * @param replaceString 替换成的串
	 * @param skipQuotation 是否跳过引号中的内容
	 * @return 替换后的串
	 */
	public static String replace(String src, String findString, String replaceString, boolean skipQuotation) {
		if (src == null || findString == null || findString.length() == 0) {
			return src;
		}

		int len = src.length();
		int flen = findString.length();
		StringBuffer sb = null;
		int last = 0;
		for (int i = 0; i < len;) {
			char c = src.charAt(i);
			if (skipQuotation && (c == '"' || c == '\'')) {
				int end = skipQuotation(src, i, c);
				i = end;
			} else if (src.startsWith(findString, i)) {
				if (sb == null) {
					sb = new StringBuffer(len + 16);
				}
				sb.append(src, last, i);
				sb.append(replaceString);
				i += flen;
				last = i;
			} else {
				i++;
			}
		}

		if (sb == null) {
			return src;
		}
		sb.append(src, last, len);
		return sb.toString();
	}

	/**
	 * 替换字符串中的字符
	 * @see #replace(String, String, String, boolean)
	 */
	public static String replace(String src, char findChar, String replaceString, boolean skipQuotation) {
		return replace(src, String.valueOf(findChar), replaceString, skipQuotation);
	}

	// 引号不配对时认为到结尾
	private static int skipQuotation(String str, int start, char quote) {
		int len = str.length();
		for (int i = start + 1; i < len; i++) {
			char c = str.charAt(i);
			if (c == '\\' && quote == '"') {
				i++;
			} else if (c == quote) {
				return i + 1;
			}
		}
		return len;
	}

	/**
	 * 把表达式中以表名做前缀的字段引用改成以别名做前缀，比如T.a改成A.a
	 * @param exp 表达式
	 * @param tableName 表名
	 * @param aliasName 别名
	 * @return 替换后的表达式
	 */
	public static String replaceTable(String exp, String tableName, String aliasName) {
		if (exp == null || tableName == null || aliasName == null || tableName.equals(aliasName)) {
			return exp;
		}

		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 16);
		int i = 0;
		boolean afterDot = false;
		while (i < len) {
			char c = exp.charAt(i);
			if (c == '"') {
				int end = skipQuotation(exp, i, c);
				sb.append(exp, i, end);
				i = end;
				afterDot = false;
			} else if (isIdentifierStart(c) || c == '\'') {
				int end;
				if (c == '\'') {
					end = skipQuotation(exp, i, c);
				} else {
					end = i + 1;
					while (end < len && isIdentifierPart(exp.charAt(end))) {
						end++;
					}
				}
				String name = exp.substring(i, end);
				int dot = end;
				while (dot < len && Character.isWhitespace(exp.charAt(dot))) {
					dot++;
				}
				if (!afterDot && dot < len && exp.charAt(dot) == '.' && name.equals(tableName)) {
					sb.append(aliasName);
				} else {
					sb.append(name);
				}
				i = end;
				afterDot = false;
			} else {
				sb.append(c);
				if (!Character.isWhitespace(c)) {
					afterDot = c == '.';
				}
				i++;
			}
		}
		return sb.toString();
	}
}
