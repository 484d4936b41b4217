/*
 * Represents a comparison word built from an expression template with left and right placeholders.
 * Only the position style and the template are stored, after Word's own data, in both
 * externalization and JSON. toExpression(String, String) fills the template through
 * fillExpression, while the single-flag toExpression always throws. isBetween compares the
 * position style with PS_MIDDLE. The default constructor leaves positionStyle at 0, because the
 * field has no initializer.
 */
package com.quatafen.nlr.config;

import com.quatafen.common.Sentence;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关系语义词
 * 表达式中以?1、?2表示左右参数位置，如"?1.LEFT(4)==?2"
 * 
 */
public class RelationWord extends Word {
	private static final long serialVersionUID = 1L;

	public static String[] BETWEEN_WORDS = { "至", "到" };
	public static String BETWEEN_RIGHT = "之间";

	// 位置风格
	private int positionStyle;
	// 表达式
	private String expression;

	// json key
	private static final String PS_KEY = "ps";
	private static final String EXPRESSION_KEY = "expression";

	public RelationWord() {
	}

	public RelationWord(String name) {
		super(name);
	}

	public String getWordType() {
		return "比较词";
	}

	public int getPositionStyle() {
		return positionStyle;
	}

	public void setPositionStyle(int ps) {
		positionStyle = ps;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public Object deepClone() {
		RelationWord word = new RelationWord();
		// cloneWord copies Word's data, and the two stored fields are set after it.
		super.cloneWord(word);
		word.setPositionStyle(positionStyle);
		word.setExpression(expression);

		return word;
	}

	// 可外部化
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The read order mirrors writeExternal: Word's data, the version byte, the position style,
		// then the expression.
		super.readExternal(in);
		in.readByte();// 版本号

		positionStyle = in.readInt();
		expression = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);

		out.writeInt(positionStyle);
		out.writeObject(expression);
	}

	// JSON接口
	public RelationWord(JSONObject jo) {
		if (jo == null) return;

		super.setJSONObject(jo);
		// The position style and the expression are read from the same keys toJSONString writes.
		positionStyle = getInt(jo, PS_KEY);
		expression = getString(jo, EXPRESSION_KEY);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(PS_KEY, positionStyle);
		jo.put(EXPRESSION_KEY, expression);

		return jo.toString();
	}

	public boolean isBetween() {
		return positionStyle == PS_MIDDLE;
	}

	/**
	 * 关系词不支持此方式生成表达式，直接抛出异常
	 * 
	 * @param ifAddDsName 未使用
	 */
	@Override
	public String toExpression(boolean ifAddDsName) {
		throw new RuntimeException();
	}

	/**
	 * 根据左右参数值填充表达式
	 * 
	 * @param leftValue 填充?1的值
	 * @param rightValue 填充?2的值
	 * @return 填充后的表达式
	 */
	public String toExpression(String leftValue, String rightValue) {
		// expression must be non-null, because fillExpression calls length on it first.
		return fillExpression(expression, leftValue, rightValue);
	}

	//?1填左值，?2填右值；其它?位置首次出现填左值，之后填右值
	private static String fillExpression(String exp, String leftValue, String rightValue) {
		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 64);
		char ch;
		int pos;
		// isFind records whether an unnumbered placeholder has already taken the left value.
		boolean isFind = false;

		for (int i = 0; i < len; i++) {
			ch = exp.charAt(i);
			// Quoted runs are copied whole, so placeholders inside quotes stay as written. An
			// unmatched quote copies the rest of the template and ends the scan.
			if (ch == '\'' || ch == '"') { // 跳过引号
				pos = Sentence.scanQuotation(exp, i);
				if (pos == -1) { // 引号不配对
					sb.append(exp.substring(i));
					break;
				} else {
					sb.append(exp.substring(i, pos + 1));
					i = pos;
				}
			} else if (ch == '?') {
				i++;
				// A trailing ? always takes the right value, whatever isFind holds.
				if (i >= len) {
					sb.append(rightValue);
					break;
				}

				ch = exp.charAt(i);
				// ?1 and ?2 do not look at isFind or change it. For example, "?1.LEFT(4)==?2" with
				// "A" and "B" gives "A.LEFT(4)==B".
				if (ch == '1') {
					sb.append(leftValue);
				} else if (ch == '2') {
					sb.append(rightValue);
				} else {
					// The character after an unnumbered ? is kept, including other digits. For
					// example, "?>=?" with "x" and "y" puts "x" and ">" first, copies "=", then
					// reaches the trailing ? and gives "x>=y".
					if (isFind) { //已填充过左值，按右值处理
						sb.append(rightValue);
						sb.append(ch);
					} else { //新找到的参数位置
						sb.append(leftValue);
						sb.append(ch);
						isFind = true;
					}
				}
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

}
