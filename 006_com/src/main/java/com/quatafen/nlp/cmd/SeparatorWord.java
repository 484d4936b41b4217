/*
 * Word for a punctuation separator, whose name is normalised to ASCII.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.Word;

import org.json.JSONException;

//分割词
@SuppressWarnings("serial")
class SeparatorWord extends Word {
	//根据分割字符得到一个SeparatorWord
	public SeparatorWord(char separator) {
		// Full-width forms map to ASCII, e.g. '：' gives ":"; any character other than a comma or
		// colon, even one that is not a separator, becomes ";".
		if (separator == ',' || separator == '，') {
			name = ",";
		} else if (separator == ':' || separator == '：') {
			name = ":";
		} else {
			name = ";";
		}
	}

	//是否是分割符
	static boolean isSeparator(char c) {
		if (c == ',' || c == ':' || c == ';' 
		|| c == '，' || c == '：' || c == '；') {
			return true;
		} else {
			return false;
		}
	}
	
	public Object deepClone() {
		throw new RuntimeException();
	}
	
	public String toJSONString() throws JSONException {
		return name;
	}

	public String toExpression() {
		return name;
	}
}
