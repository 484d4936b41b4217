package com.quatafen.dm.query.dql;

/**
 * 标记对象
 *
 */
public final class Token {
	private char type;
	private String string;
	private String originString;
	private int pos; // 起始位置
	private boolean hasWhitespace = false; // 后面是否跟着空白

	public Token(char type, String id, int pos, String origin) {
		this.type = type;
		this.string = id;
		this.pos = pos;
		this.originString = origin;
	}

	public boolean isKeyWord() {
		return type == 0;
	}

	public int getPos() {
		return pos;
	}

	public void setType(char type) {
		this.type = type;
	}

	public char getType() {
		return type;
	}

	public void setString(String string) {
		this.string = string;
	}

	public void setOriginString(String originString) {
		this.originString = originString;
	}

	public String getString() {
		return string;
	}

	public String getOriginString() {
		return originString;
	}

	public String toString() {
		return string;
	}

	// 源串中此标记后面是否跟着空白字符
	public boolean isHasWhitespace() {
		return hasWhitespace;
	}

	public void setHasWhitespace(boolean hasWhitespace) {
		this.hasWhitespace = hasWhitespace;
	}

	public boolean equals(Token other) {
		return this.string.equals(other.string);
	}

	public boolean equals(String str) {
		return this.string.equals(str);
	}

	public boolean equalsIgnoreCase(String str) {
		return this.string.equalsIgnoreCase(str);
	}

	// 通过观察前面的标记，通用的判断是否可以有右值
	public boolean canHaveRightExp() {
		if (type == '\u0004' || type == '.') {
			return true;
		} else if (type == '\0' && Tokenizer.isOperatorKeyWord(string)) {
			return true;
		} else {
			return false;
		}
	}

	// 判断是否关键词
	public boolean isKeyWord(String str) {
		return type == '\0' && string.equals(str);
	}

	public boolean isMergeKeyWord() {
		if (type != '\0') {
			return false;
		} else {
			return string.equals("UNION") || string.equals("INTERSECT") || string.equals("EXCEPT")
					|| string.equals("MINUS");
		}
	}

	public boolean isComma() {
		return type == ',';
	}

	// 判断是否是逻辑运算符AND、OR、&&、||
	public boolean isLogicalOperator() {
		if (type == '\0') {
			return string.equals("AND") || string.equals("OR");
		} else if (type == '\u0004') {
			return string.equals("&&") || string.equals("||");
		} else {
			return false;
		}
	}

	// 规则是否符合from的字句结束
	public boolean isFromEnd() {
		if (type != '\0') {
			return false;
		} else {
			return string.equals("HAVING") || string.equals("ORDER") || string.equals("LIMIT");
		}
	}
	
	// 规则是否符合having的字句结束
	public boolean isHavingEnd() {
		if (type != '\0') {
			return false;
		} else {
			return string.equals("ORDER") || string.equals("LIMIT");
		}
	}
	public String getLevelName() {
		return string.substring(1);
	}

	public String getTableName() {
		return string.substring(1);
	}

	public void toExpression(StringBuffer out) {
		if (type == '\0') {
			if (string.equals("AND")) {
				out.append("&&");
			} else if (string.equals("OR")) {
				out.append("||");
			} else if (string.equals("NULL")) {
				out.append(" null ");
			} else {
				out.append(originString);
			}
		} else if (type == '?') {
			out.append(string);
		} else {
			out.append(originString);
		}
	}
}
