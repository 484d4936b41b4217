/*
 * Lexicon word for an aggregate function. It records which kind of aggregate it is (one of the
 * constants below), whether it stands before or after the field, and which data type it supports.
 * It can be deep-cloned, written and read in binary through writeExternal and readExternal, and
 * round-tripped through JSON under the type, ps and dataType keys.
 */
package com.quatafen.dm.query.search;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合词
 *
 */
public class AggrWord extends Word {
	private static final long serialVersionUID = 1L;
	/**
	 * 聚合类型
	 */
	public static final int NONE = 0; // 非聚合词
	public static final int SUM = 1; // 求和
	public static final int COUNT = 2; // 计数
	public static final int MAX = 3; // 最大值
	public static final int MIN = 4; // 最小值
	public static final int AVG = 5; // 平均值

	private int type; // 是哪种聚合
	private int positionStyle; // 前还是后
	/**
	 * Starts at the Lexicon default and keeps it when the JSON constructor gets null.
	 */
	private int dataType = Lexicon.DATATYPE_DEFAULT;//支持的数据类型
	
	/**
	 * Constructor
	 */
	public AggrWord() {
	}
	
	public AggrWord(String name) {
		super(name);
	}
	
	public AggrWord(String name, int type) {
		super(name);
		this.type = type;
	}
	
	public String getWordType() {
		return "聚合词";
	}
	
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public int getPositionStyle() {
		return positionStyle;
	}
	
	public void setPositionStyle(int ps) {
		this.positionStyle = ps;
	}
	
	public Object deepClone() {
		// The fresh instance gets the base fields through cloneWord, then each of the three own
		// fields.
		AggrWord ret = new AggrWord();
		super.cloneWord(ret);
		ret.setType(type);
		ret.setPositionStyle(positionStyle);
		ret.setDataType(dataType);
		return ret;
	}
	
	public int getDataType() {
		return dataType;
	}
	
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
	
	/**
	 * 读取序列化数据
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in); 

		// The version byte is read to stay aligned with writeExternal but is not checked; the
		// field order must match writeExternal exactly.
		in.readByte(); //version num
		type = in.readInt();
		positionStyle = in.readInt();
		dataType = in.readInt();
	}
	 
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out); 

		out.writeByte(1); //version num
		out.writeInt(type);
		out.writeInt(positionStyle);
		out.writeInt(dataType);
	}
	
	//JSON键名
	private static final String TYPE_KEY = "type";
	private static final String PS_KEY = "ps";
	private static final String DATA_TYPE_KEY = "dataType";

	public AggrWord(JSONObject jo) {
		// A null object leaves every field at its default, including the Lexicon data type;
		// otherwise the base fields are set before the three own keys.
		if (jo == null) return;
		
		super.setJSONObject(jo);
		this.type = getInt(jo, TYPE_KEY);
		this.positionStyle = getInt(jo, PS_KEY);		
		this.dataType = getInt(jo, DATA_TYPE_KEY);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);

		jo.put(TYPE_KEY, type);
		jo.put(PS_KEY, positionStyle);		
		jo.put(DATA_TYPE_KEY, dataType);
		return jo.toString();
	}
}
