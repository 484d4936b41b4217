/*
 * A constant word of the search lexicon keeps its value as text. In prepare it turns that text
 * into query text, looks up the dimension named by dimName, and sorts that dimension's type into a
 * lexicon data-type category. Both the binary and JSON forms keep the value text and the
 * expression flag but not dim or dataType, so a loaded word needs prepare before getDim or
 * getDataType give prepared results.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.util.Variant;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常量词。
 */
public class ConstWord extends Word {
	private static final long serialVersionUID = 1l;

	/** 数值，可能是数组 **/
	private Object value;

	/** 是不是表达式 **/
	private boolean isExpression;

	//不用序列化
	/** 常量表达式对应的维名 **/
	private transient String dimName;

	//用于序列化和反序列化，是表达式时为表达式，否则为值的字符串
	private String valueStr;

	//不用序列化
	/** 表达式对应的维或指标，以及类型 **/
	private Field dim;
	/** 数据类型 **/
	private int dataType;

	private static final String KEY_VALUE = "value";
	private static final String KEY_IS_EXPRESSION = "isExpression";

	public ConstWord() {
	}

	/**
	 * Both value and valueStr start as the raw text; prepare later replaces value with its
	 * formatted form.
	 */
	public ConstWord(String name, String value) {
		super(name);
		this.value = value;
		this.valueStr = value;
	}

	@Override
	public String getWordType() {
		return "\u5e38\u6570\u8bcd";
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public boolean isExpression() {
		return isExpression;
	}

	public void setExpression(boolean isExpression) {
		this.isExpression = isExpression;
	}

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	public int getDataType() {
		return dataType;
	}

	public String getValueStr() {
		return valueStr;
	}

	public void setValueStr(String valueStr) {
		this.valueStr = valueStr;
	}

	public Object deepClone() {
		ConstWord word = new ConstWord();
		super.cloneWord(word);
		word.setValueStr(valueStr);
		// An ArrayList value gets its own shallow list copy, so adding to the clone's list leaves
		// this word's list alone; any other value is shared.
		word.setValue(value instanceof ArrayList ? ((ArrayList<?>) value)
				.clone()
				: value);
		word.setExpression(isExpression);
		return word;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Discards the version byte that writeExternal puts before this class's fields; reads must
		// follow the write order exactly.
		in.readByte();
		value = in.readObject();
		valueStr = (String) in.readObject();
		isExpression = in.readBoolean();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(value);
		out.writeObject(valueStr);
		out.writeBoolean(isExpression);
	}

	/**
	 * A null object leaves all fields at their defaults, and value stays null until prepare runs.
	 */
	public ConstWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		valueStr = getString(jo, KEY_VALUE);
		isExpression = getBoolean(jo, KEY_IS_EXPRESSION);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_VALUE, valueStr);
		jo.put(KEY_IS_EXPRESSION, isExpression);
		return jo.toString();
	}

	public Field getDim() {
		return dim;
	}

	@Override
	protected void prepare(LogicMetaData lmd) {
		if (isExpression) {
			value = valueStr;
		} else if (valueStr != null) {
			// Non-expression text is parsed, so [1,2,3] becomes a list of three formatted strings
			// and any other result becomes one formatted string.
			Object v = Variant.parse(valueStr);
			if (v instanceof Sequence) {
				//[1,2,3]
				Sequence seq = (Sequence) v;
				List<String> valueList = new ArrayList<String>();
				int len = seq.length();
				for (int i = 1; i <= len; i++) {
					Object mem = seq.get(i);
					String str = formatValue(lmd, mem);
					valueList.add(str);
				}
				value = valueList;
			} else {
				value = formatValue(lmd, v);
			}
		} else {
			// Absent text becomes the literal text null.
			value = "null";
		}
		// The lookup runs for expressions too, and a name with no match aborts with the
		// word-config error naming this word.
		dim = Analyzer.scanDim(dimName, lmd);
		if (dim == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.wordConfigError",
					getName()));
		}
		// 按维的字段类型归类数据类型
		int type = dim.getDataType();
		// Codes 1 to 7 count as numbers, 8 to 10 as dates, 11 as strings, 12 as booleans, and any
		// other code as the default category.
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			dataType = Lexicon.DATATYPE_NUMBER;
			break;
		case 8:
		case 9:
		case 10:
			dataType = Lexicon.DATATYPE_DATE;
			break;
		case 11:
			dataType = Lexicon.DATATYPE_STRING;
			break;
		case 12:
			dataType = Lexicon.DATATYPE_BOOL;
			break;
		default:
			dataType = Lexicon.DATATYPE_DEFAULT;
			break;
		}
	}

	/**
	 * Null becomes null, and strings not already wrapped in single quotes go through
	 * addEscAndQuote with backslash escapes. Timestamps and dates are written by the metadata, and
	 * times are written as time('...').
	 */
	private String formatValue(LogicMetaData lmd, Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof String) {
			String str = (String) value;
			if (!str.startsWith("'") || !str.endsWith("'")) {
				str = Escape.addEscAndQuote(str, false, '\\');
			}
			return str;
		}
		if (value instanceof Timestamp) {
			return lmd.toString((Timestamp) value);
		}
		if (value instanceof Time) {
			return "time('" + Variant.toString(value) + "')";
		}
		if (value instanceof Date) {
			return lmd.toString((Date) value);
		}
		return Variant.toString(value);
	}
}
