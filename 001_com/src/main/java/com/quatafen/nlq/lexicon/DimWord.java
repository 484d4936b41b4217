/*
 * Represents a dimension word that names a dimension of the logical metadata. dimName is its only
 * persisted field, copied by deepClone, externalized and stored in JSON. prepare resolves it to a
 * Field through DQLExp.scanDim. It throws RQException naming the word when nothing is found, and
 * otherwise reduces the field's data type to the same coarse code ConstWord uses.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.resources.ParseMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维词
 */
public class DimWord extends Word {
	private static final long serialVersionUID = 1l;

	/** 维名 **/
	private String dimName;

	//不用序列化
	/** 表达式对应的维或指标，以及类型 **/
	private Field dim;
	/** 数据类型 **/
	private int dataType;

	private static final String KEY_DIM_NAME = "dimName";

	public DimWord() {
	}

	public DimWord(String name) {
		super(name);
	}

	public DimWord(String name, String dimName) {
		super(name);
		this.dimName = dimName;
	}

	@Override
	public String getWordType() {
		return "\u7ef4\u8bcd";
	}

	public String getDimName() {
		return dimName;
	}

	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	/**
	 * The resolved dim and dataType are not copied, so the clone needs prepare before getDim or
	 * getDataType give results.
	 */
	public Object deepClone() {
		DimWord word = new DimWord();
		super.cloneWord(word);
		word.setDimName(dimName);
		return word;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Skips the marker byte that writeExternal writes before dimName.
		in.readByte();
		dimName = (String) in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(dimName);
	}

	public DimWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		dimName = getString(jo, KEY_DIM_NAME);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_DIM_NAME, dimName);
		return jo.toString();
	}

	public Field getDim() {
		return dim;
	}

	@Override
	protected void prepare(Lexicon lexicon) {
		LogicMetaData lmd = lexicon.getLogicMetaData();
		dim = DQLExp.scanDim(dimName, lmd);
		if (dim == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.wordConfigError",
					getName()));
		}
		// 按维的字段类型归类数据类型
		int type = dim.getDataType();
		// Maps types 1 to 7 to 1 and 8 to 10 to 8, keeps 11 and 12, and sends any other type to 0;
		// dataType stays 0 until prepare succeeds.
		switch (type) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			dataType = 1;
			break;
		case 8:
		case 9:
		case 10:
			dataType = 8;
			break;
		case 11:
			dataType = 11;
			break;
		case 12:
			dataType = 12;
			break;
		default:
			dataType = 0;
			break;
		}
	}

	
	public int getDataType() {
		return dataType;
	}
}
