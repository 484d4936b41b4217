/*
 * A word produced for one name of a Method; it delegates the type, parameters and formula to that
 * Method. toExpression turns the method's formula into expression text for given parameter values.
 * An expression formula is evaluated, and a template formula has its '?' placeholders substituted.
 */
package com.quatafen.nlp.config;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Expression;
import com.quatafen.expression.fn.Eval;

import java.util.List;

import org.json.JSONException;

/**
 * 计算方法名称对应的词语
 *
 */
public class MethodWord extends Word {
	private Method method;  //描述计算方法

	public MethodWord(String name, Method method) {
		super(name);
		this.method = method;
	}
	
	public IType getValueType() {
		return method.getResultValueType();
	}

	public Method getMethod() {
		return method;
	}
	
	public void setMethod(Method method) {
		this.method = method;
	}
	
	public Object deepClone() {
		throw new RuntimeException();
	}

	public String toJSONString() throws JSONException {
		return name;
	}
	
	public String toExpression() {
		throw new RuntimeException();
	}

	public String getFormula() {
		return method.getFormula();
	}
	
	/**
	 * With paramValues, each value becomes an argument to Eval.calc; otherwise the formula is
	 * evaluated as a plain Expression. A null result stays null, and any other result is converted
	 * with toString.
	 */
	public static String eval(String formula, String []paramValues) {
		Context ctx = new Context();
		Object obj;
		if (paramValues != null) {
			Sequence arg = new Sequence();
			for (String param : paramValues) {
				arg.add(param);
			}
			obj = Eval.calc(formula, arg, null, ctx);
		} else {
			Expression exp = new Expression(ctx, formula);
			obj = exp.calculate(ctx);
		}
		
		if (obj == null) {
			return null;
		} else {
			return obj.toString();
		}
	}
	
	//将formula里的占位符用参数值替换
	public static String replace(String formula, String []paramValues) {
		// '?n', where n is a single digit from 1 to 9, takes paramValues[n-1]. A '?' followed by
		// any other character takes paramValues[0] and keeps that character, and a '?' at the end
		// takes paramValues[0]. For "?1+?2" with {"x","y"} the result is "x+y"; only one digit is
		// read, so "?12" gives "x2".
		int len = formula.length();
		StringBuffer sb = new StringBuffer(len + 64);
		
		for (int i = 0; i < len; ++i) {
			char ch = formula.charAt(i);
			if (ch == '?') {
				if (++i >= len) {
					sb.append(paramValues[0]);
					break;
				}
				
				ch = formula.charAt(i);
				if (ch <= '0' || ch > '9') {   //如果问号后不是数字，那么用第一个参数代替
					sb.append(paramValues[0]);
					sb.append(ch);
					continue;
				}
				
				int index = ch - '1';  //0开始
				sb.append(paramValues[index]);
			} else {
				sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	public String toExpression(String []paramValues) {
		String exp = method.getFormula();
		if (method.isExpFormula()) {
			return eval(exp, paramValues);
		} else {
			// A template formula with no values is returned as is, placeholders included.
			if (paramValues == null) {
				return exp;
			} else {
				return replace(exp, paramValues);
			}
		}
	}
	
	public int getParamCount() {
		return method.getParamCount();
	}
	
	public List<Parameter> getParamList() {
		return method.getParamList();
	}
	
	public boolean isHasObjectParam() {
		return method.isHasObjectParam();
	}
	
	public void getWords(List<Word> words) {
		method.getWords(words);
	}

	/**
	 * Uses the English id when it is asked for and non-empty, otherwise the method id.
	 */
	public String toString(boolean isEN) {
		if (isEN) {
			String idEN = method.getIdEN();
			if (idEN != null && idEN.length() > 0) {
				return idEN;
			}
		}

		return method.getId();
	}
}
