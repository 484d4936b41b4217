/*
 * Fills relation expression templates with a field expression and an argument to produce MQL
 * filter text. Templates mark their slots with ?, ?1 and ?2. Quoted literals are copied unchanged,
 * so a ? inside quotes is left alone. toExpression picks the relation word's template and falls
 * back to field=value when there is none. For a list argument it builds one expression per value
 * and joins them with OR or AND.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.RelationWord;

import java.util.List;

public final class Analyzer { 

	/**
	 * 替换表达式中的参数
	 * 
	 * @param exp 表达式模板
	 * @param paramExp 参数表达式
	 * @return 表达式字符串
	 */
	public static String replaceParam(String exp, String paramExp) {
		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 64);
		for (int i = 0; i < len; ++i) {
			char c = exp.charAt(i);
			// A quoted segment is copied through its closing quote. If scanQuotation returns -1,
			// the rest of the template is copied verbatim and scanning stops.
			if (c == '\'' || c == '"') {
				int p = com.quatafen.common.Sentence.scanQuotation(exp, i);
				if (p == -1) {
					sb.append(exp.substring(i));
					break;
				} else {
					sb.append(exp.substring(i, p + 1));
					i = p;
				}
			} else if (c == '?') { // ?或?1
				// ?1 becomes the parameter. A bare ? followed by any other character keeps that
				// character, so 'abs(?)' with x becomes 'abs(x)'.
				if (++i < len) {
					c = exp.charAt(i);
					if (c == '1') {
						sb.append(paramExp);
					} else {
						sb.append(paramExp).append(c);
					}
				} else {
					sb.append(paramExp);
					break;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// 把第一个?替换成filedExp, 把第二个?替换成argValue
	public static String replaceParam(String exp, String filedExp, String argValue) {
		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 64);
		boolean isFind = false;
		for (int i = 0; i < len; ++i) {
			char c = exp.charAt(i);
			if (c == '\'' || c == '"') {
				int p = com.quatafen.common.Sentence.scanQuotation(exp, i);
				if (p == -1) {
					sb.append(exp.substring(i));
					break;
				} else {
					sb.append(exp.substring(i, p + 1));
					i = p;
				}
			} else if (c == '?') { // ?、?1或?2
				if (++i < len) {
					c = exp.charAt(i);
					if (c == '1') {
						sb.append(filedExp);
					} else if (c == '2') {
						sb.append(argValue);
					} else { //假定?和?1?2只会出现其中的一种情况
						if (isFind) {
							sb.append(argValue).append(c);
						} else {
							sb.append(filedExp).append(c);
							isFind = true;
						}
					}
				} else {
					// A trailing ? always takes the argument, even if no bare ? came before it, so
					// the template '?' alone yields just the argument.
					sb.append(argValue);
					break;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 生成字段的MQL表达式
	 */
	public static String toExpression(String fieldExp, RelationWord relationWord, String argValue) {
		if(relationWord == null){
			return fieldExp + "=" + argValue; //主要用在selectPhrase的条件中，如国籍男生的国籍=汉 
		}else{
			String exp = relationWord.getExpression();
			return replaceParam(exp, fieldExp, argValue);
		}
	}
	
	public static String toExpression(String fieldExp, RelationWord relationWord, Object argValue) {
		// With no relation word, a list becomes field IN (v1,v2). Each value is appended through
		// its toString, unquoted.
		if (argValue instanceof List) {
			List<?> list = (List<?>) argValue;
			StringBuffer sb = new StringBuffer();
			
			if(relationWord == null){
				sb.append(fieldExp);
				sb.append(" IN (");
				for(int i = 0, size = list.size(); i < size; i++){
					if(i > 0){
						sb.append(',');
					}
					sb.append(list.get(i));
				}
				sb.append(')');
			}else{
				String exp = relationWord.getExpression(); 
				String operator;
				// Equality relations join values with OR, others with AND. For example, an
				// equality template '?=?' on a with [1,2] gives (a=1) OR (a=2).
				if (relationWord.isEqualRelation()) {
					operator = " OR ";
				} else {
					operator = " AND ";
				}
				for(Object value : list){
					if(sb.length() == 0){
						sb.append('(');
					}else{
						sb.append(')');
						sb.append(operator);
						sb.append('(');
					}
					String newExp = replaceParam(exp, fieldExp,	String.valueOf(value));
					sb.append(newExp);
				}
				sb.append(')');
			}
			return sb.toString();
		}else{
			// Any other object is converted with String.valueOf, so null becomes the text null.
			String tempExp = String.valueOf(argValue); 
			if(relationWord == null){
				return fieldExp + "=" + tempExp;
			}else{
				String exp = relationWord.getExpression();
				return replaceParam(exp, fieldExp, tempExp);
			}
		}
		
	}
}
