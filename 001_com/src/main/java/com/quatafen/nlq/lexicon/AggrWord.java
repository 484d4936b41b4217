/*
 * Represents a lexicon word that names an aggregate function, with a position style, a result data
 * type, a match flag and an optional expression. The persisted fields are copied by deepClone,
 * externalized after the superclass data, and stored in JSON on top of the superclass keys. The
 * linked Aggregate is runtime-only and is left out of all three paths. The is* predicates compare
 * the aggregate name without regard to case, so the name must be set before they are called.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合词
 */
public class AggrWord extends Word {
	private static final long serialVersionUID = 1l;

	/**
	 * Lists every name the is* predicates below recognise; getCountName and getSumName return two
	 * of these literals.
	 */
	public static String[] AGGREGATE_NAMES = new String[] { "sum", "count",
			"avg", "max", "min", "maxp", "minp" };

	/** 聚合名："sum"，"count"，"avg"，"max"，"min"，"maxp"，"minp" **/
	private String aggregateName;

	/** 聚合词的位置风格 **/
	private int positionStyle;

	/** 聚合词的结果数据类型 **/
	private int dataType = 0;

	/** 是否需要去匹配指标 **/
	private boolean needMatch = true;

	/** 聚合词带的表达式 **/
	private String function;

	//不用序列化
	private Aggregate aggregate;

	private static final String KEY_AGGREGATE_NAME = "aggregateName";
	/**
	 * positionStyle is stored under the short key "ps", not under its field name.
	 */
	private static final String KEY_POSITION_STYLE = "ps";
	private static final String KEY_DATA_TYPE = "dataType";
	private static final String KEY_NEED_MATCH = "needMatch";
	private static final String KEY_FUNCTION = "function";

	public AggrWord() {
	}

	public AggrWord(String name) {
		super(name);
	}

	public static String getCountName() {
		return "count";
	}

	public static String getSumName() {
		return "sum";
	}

	@Override
	public String getWordType() {
		return "\u805a\u5408\u8bcd";
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public boolean isNeedMatch() {
		return needMatch;
	}

	public void setNeedMatch(boolean needMatch) {
		this.needMatch = needMatch;
	}

	public int getPositionStyle() {
		return positionStyle;
	}

	public void setPositionStyle(int ps) {
		positionStyle = ps;
	}

	public String getAggregateName() {
		return aggregateName;
	}

	public void setAggregateName(String aggregateName) {
		this.aggregateName = aggregateName;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}

	public Aggregate getAggregate() {
		return aggregate;
	}

	/**
	 * Package-private, so only lexicon code attaches the Aggregate; the link is neither cloned nor
	 * serialized.
	 */
	void setAggregate(Aggregate aggregate) {
		this.aggregate = aggregate;
	}

	/**
	 * "SUM" and "sum" both match; a null aggregateName throws NullPointerException here and in
	 * every predicate below.
	 */
	public boolean isSum() {
		return aggregateName.equalsIgnoreCase("sum");
	}

	public boolean isCount() {
		return aggregateName.equalsIgnoreCase("count");
	}

	public boolean isAvg() {
		return aggregateName.equalsIgnoreCase("avg");
	}

	public boolean isMax() {
		return aggregateName.equalsIgnoreCase("max");
	}

	public boolean isMin() {
		return aggregateName.equalsIgnoreCase("min");
	}

	/**
	 * maxp and minp also make needCountParam return true, together with max and min.
	 */
	public boolean isTopAggr() {
		return aggregateName.equalsIgnoreCase("maxp")
				|| aggregateName.equalsIgnoreCase("minp");
	}

	/**
	 * 是否需要计次参数
	 */
	public boolean needCountParam() {
		return aggregateName.equalsIgnoreCase("max")
				|| aggregateName.equalsIgnoreCase("min")
				|| aggregateName.equalsIgnoreCase("maxp")
				|| aggregateName.equalsIgnoreCase("minp");
	}

	/**
	 * Base Word state comes from cloneWord; the Aggregate link stays null on the copy.
	 */
	public Object deepClone() {
		AggrWord word = new AggrWord();
		super.cloneWord(word);
		word.setAggregateName(aggregateName);
		word.setPositionStyle(positionStyle);
		word.setDataType(dataType);
		word.setNeedMatch(needMatch);
		word.setFunction(function);
		return word;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Discards the marker byte written by writeExternal; the reads below must keep the order
		// and types of the writes.
		in.readByte();
		aggregateName = (String) in.readObject();
		positionStyle = in.readInt();
		dataType = in.readInt();
		needMatch = in.readBoolean();
		function = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(aggregateName);
		out.writeInt(positionStyle);
		out.writeInt(dataType);
		out.writeBoolean(needMatch);
		out.writeObject(function);
	}

	/**
	 * A null object leaves the defaults, dataType 0 and needMatch true; JSON without the needMatch
	 * key also keeps true.
	 */
	public AggrWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		aggregateName = getString(jo, KEY_AGGREGATE_NAME);
		positionStyle = getInt(jo, KEY_POSITION_STYLE);
		dataType = getInt(jo, KEY_DATA_TYPE);
		if (jo.has(KEY_NEED_MATCH)) {
			needMatch = getBoolean(jo, KEY_NEED_MATCH);
		}
		function = getString(jo, KEY_FUNCTION);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_AGGREGATE_NAME, aggregateName);
		jo.put(KEY_POSITION_STYLE, positionStyle);
		jo.put(KEY_DATA_TYPE, dataType);
		jo.put(KEY_NEED_MATCH, needMatch);
		jo.put(KEY_FUNCTION, function);
		return jo.toString();
	}
}
