/*
 * Describes a relation operator word: a position style, a display expression and an optional SQL
 * expression whose ?1 and ?2 placeholders stand for the left and right operands, plus the ID of
 * the right operand's type. Instances come from create, the JSON constructor or readExternal.
 * prepare must then resolve typeID through the Lexicon before isDateType can report true.
 * toExpression and toSQLExpression both pass their template through replaceParam, which
 * substitutes the two operand strings.
 */
package com.quatafen.nlp.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationWord extends Word {
	private static final long serialVersionUID = 1L;
	public static String[] BETWEEN_WORDS = { "至", "到" };
	public static String BETWEEN_RIGHT = "之间";

	private int ps;// 位置类型
	private String expression;// 关系表达式
	private String sql;// SQL表达式
	private String typeID;// 右参数类型
	/**
	 * Not set by readExternal, the JSON constructor or deepClone; it stays null until prepare or
	 * setType fills it.
	 */
	private IType type;// 右参数类型

	private static final String KEY_PS = "ps";
	private static final String KEY_EXP = "expression";
	private static final String KEY_SQL = "sql";
	private static final String KEY_TYPE_ID = "typeID";

	public RelationWord() {
	}

	public RelationWord(String name) {
		super(name);
	}

	/**
	 * Builds a middle-position relation from one operator text; for example create(">", ">") gives
	 * expression and SQL both equal to "?1>?2".
	 */
	public static RelationWord create(String ori, String sql) {
		RelationWord rw = new RelationWord(ori);
		rw.setPositionStyle(PS_MIDDLE);
		rw.setExpression("?1" + ori + "?2");
		rw.setSQL("?1" + sql + "?2");
		return rw;
	}

	/**
	 * 取位置类型，left、right、middle 或 none
	 * 
	 * @return int
	 */
	public int getPositionStyle() {
		return ps;
	}

	public void setPositionStyle(int ps) {
		this.ps = ps;
	}

	/**
	 * 取表达式，使用?1 ?2代表左右边运算对象
	 * 
	 * @return String
	 */
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * 取SQL表达式SQL 若未配置SQL表达式，则返回表达式
	 * 
	 * @return String
	 */
	public String getSQL() {
		if (sql == null) {
			return expression;
		} else {
			return sql;
		}
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/**
	 * 获取右侧操作数的类型ID
	 * 
	 * @return String
	 */
	public String getTypeID() {
		return typeID;
	}

	public void setTypeID(String typeID) {
		this.typeID = typeID;
	}

	/**
	 * 获取右侧操作数的类型
	 * 
	 * @return IType
	 */
	public IType getType() {
		return type;
	}

	public void setType(IType type) {
		this.type = type;
	}

	/**
	 * Copies the raw sql field rather than getSQL, so a null sql stays null and the copy still
	 * falls back to its expression. The resolved type is left null, so the copy needs prepare
	 * before isDateType is used.
	 */
	public Object deepClone() {
		RelationWord rw = new RelationWord();
		super.cloneWord(rw);
		rw.setPositionStyle(ps);
		rw.setExpression(expression);
		rw.setSQL(sql);
		rw.setTypeID(typeID);
		return rw;
	}

	/**
	 * 恢复时需要调用此
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Reads in the same order writeExternal writes: the Word fields, then a version byte that
		// is read and discarded, then ps, expression, sql and typeID. Changing either side alone
		// breaks existing data.
		super.readExternal(in);
		in.readByte();
		this.ps = in.readInt();
		this.expression = (String) in.readObject();
		this.sql = (String) in.readObject();

		this.typeID = (String) in.readObject();
	}

	/**
	 * 序列化时需要调用此
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version

		out.writeInt(ps);
		out.writeObject(expression);
		out.writeObject(sql);

		out.writeObject(typeID);
	}

	/**
	 * A null object leaves every field at its default; otherwise the name comes from the Word keys
	 * and the rest from the ps, expression, sql and typeID keys.
	 */
	public RelationWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		this.ps = getInt(jo, KEY_PS);
		this.expression = getString(jo, KEY_EXP);
		this.sql = getString(jo, KEY_SQL);
		this.typeID = getString(jo, KEY_TYPE_ID);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_PS, ps);
		jo.put(KEY_EXP, expression);
		jo.put(KEY_SQL, sql);
		jo.put(KEY_TYPE_ID, typeID);
		return jo.toString();
	}

	/**
	 * 当前关系类型是否是“之间”
	 * 
	 * @return boolean
	 */
	public boolean isBetween() {
		// True only for PS_MIDDLE, the style that create assigns.
		if (ps == PS_MIDDLE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 不支持，需使用带左右参数的toExpression
	 */
	public String toExpression() {
		throw new RuntimeException();
	}

	/**
	 * 替换占位符获取表达式
	 * 
	 * @param leftValue
	 *            String
	 * @param rightValue
	 *            String
	 * @return String
	 */
	public String toExpression(String leftValue, String rightValue) {
		return replaceParam(expression, leftValue, rightValue);
	}

	public String toSQLExpression(String leftValue, String rightValue) {
		return replaceParam(getSQL(), leftValue, rightValue);
	}

	/**
	 * 替换占位符?1、?2。其它?占位符，第一个用左参数，之后的用右参数
	 * 
	 * @param exp
	 *            String
	 * @param leftValue
	 *            String
	 * @param rightValue
	 *            String
	 * @return String
	 */
	private static String replaceParam(String exp, String leftValue,
			String rightValue) {
		// Scans left to right: ?1 becomes leftValue and ?2 becomes rightValue. Any other ?c emits
		// leftValue then c the first time, and rightValue then c afterwards. A ? at the very end
		// appends rightValue and stops. Example: "?1>?2" with "age" and "30" yields "age>30". A
		// null exp throws NullPointerException here.
		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 64);
		boolean isFind = false;
		for (int i = 0; i < len; i++) {
			char ch = exp.charAt(i);
			if (ch == '?') {
				i++;
				if (i >= len) {
					// 表达式不对，直接拼上右侧参数
					sb.append(rightValue);
					break;
				}
				ch = exp.charAt(i);
				if (ch == '1') {
					sb.append(leftValue);
				} else if (ch == '2') {
					sb.append(rightValue);
				} else {
					// 不应该放到这里
					if (isFind) {
						sb.append(rightValue);
						sb.append(ch);
					} else {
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

	@Override
	public void prepare(Lexicon lexicon) {
		this.type = lexicon.getType(typeID);
	}

	public boolean isDateType() {
		return type instanceof DateType;
	}
}
