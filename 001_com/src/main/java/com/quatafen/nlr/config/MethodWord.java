/*
 * Links a function word to a Method by ID and turns that method's formula into an expression. Only
 * methodID is stored, after the data Word writes. The Method object itself is set through
 * setMethod. getFormula, both toExpression forms, getParamCount and getParamList all read through
 * that Method, so it must be set before any of them is called. The array form of toExpression
 * replaces numbered placeholders with actual values and copies quoted text unchanged.
 */
package com.quatafen.nlr.config;

import com.quatafen.common.Sentence;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 函数语义词，在EA中表现为操作
 * 
 */
public class MethodWord extends Word {
	// 函数ID
	private String methodID;

	// 以下不需要存储
	// 函数定义
	private Method method;

	// json key
	private static final String METHOD_ID_KEY = "methodID";

	public MethodWord() {
	}

	public String getWordType() {
		return "函数词";
	}

	public String getMethodID() {
		return methodID;
	}

	public void setMethodID(String methodID) {
		this.methodID = methodID;
	}

	public Method getMethod() {
		return method;
	}

	public void setMethod(Method method) {
		this.method = method;
	}

	public Object deepClone() {
		MethodWord word = new MethodWord();

		// cloneWord copies Word's fields, but the linked Method is not copied, so the clone needs
		// setMethod before use.
		super.cloneWord(word);
		word.setMethodID(methodID);

		return word;
	}

	// 可外部化
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Word's data comes first in the stream, then this class's version byte, then methodID,
		// matching the order in writeExternal.
		super.readExternal(in);
		in.readByte();// 版本号

		methodID = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(methodID);
	}

	// JSON接口
	public MethodWord(JSONObject jo) {
		if (jo == null) return;

		// The Word fields and methodID are read from the same JSON object.
		super.setJSONObject(jo);
		methodID = getString(jo, METHOD_ID_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(METHOD_ID_KEY, methodID);

		return jo.toString();
	}
	
	/** 获取函数公式
	 * @return 函数公式
	 */
	public String getFormula() {
		return method.getFormula();
	}
	
	/**
	 * 生成表达式
	 * 
	 * @param ifAddDsName 未使用
	 * @return 函数公式
	 */
	@Override
	public String toExpression(boolean ifAddDsName) {
		return method.getFormula();
	}

	/**
	 * 根据实际参数填充公式，?1对应paramValues[0]，依此类推
	 * 
	 * @param paramValues 实际参数值
	 * @return 填充后的表达式
	 */
	public String toExpression(String[] paramValues) {
		String exp = method.getFormula();
		// A null array returns the formula unchanged, with its placeholders still in place.
		if (paramValues == null) {
			return exp;
		}

		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 64);
		char ch;
		int pos;

		for (int i = 0; i < len; i++) {
			ch = exp.charAt(i);
			// A quoted run is copied as it stands, so a ?1 inside quotes is not replaced. The
			// result of Sentence.scanQuotation is used as the index of the closing quote.
			if (ch == '\'' || ch == '"') { // 跳过引号
				pos = Sentence.scanQuotation(exp, i);
				// With no matching quote, the rest of the formula is copied unchanged and scanning
				// stops.
				if (pos == -1) { // 引号不配对
					sb.append(exp.substring(i));
					break;
				} else {
					sb.append(exp.substring(i, pos + 1));
					i = pos;
				}
			} else if (ch == '?') {
				i++;
				// A ? at the very end of the formula is filled with the first value.
				if (i >= len) {
					sb.append(paramValues[0]);
					break;
				}

				ch = exp.charAt(i);
				// Digits 1 to 9 select index digit minus one (49 is the code of '1'). For example,
				// "SUM(?1,?2)" with {"A","B"} gives "SUM(A,B)". The array must hold at least as
				// many values as the highest digit used.
				if (ch > '0' && ch <= '9') {
					int n = ch - 49;
					sb.append(paramValues[n]);
				} else {
					// Any other following character, including 0, gets the first value and is then
					// kept, so "?x" becomes paramValues[0] followed by x.
					sb.append(paramValues[0]); //按第一个参数处理
					sb.append(ch);
				}
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**获取参数个数
	 * @return 参数个数
	 */
	public int getParamCount() {
		List<MethodParam> paramList = method.getParamList();
		// A null parameter list counts as zero parameters.
		return paramList == null ? 0 : paramList.size();
	}
	
	/**
	 * 获取参数列表
	 * @return MethodParam列表
	 */
	public List<MethodParam> getParamList(){
		return method.getParamList();
	}
	
}
