/*
 * Pairs a measure schema with its list of measure words and carries them through deep cloning,
 * Java externalization and JSON. The JSON constructor and toJSONString are the two halves of the
 * JSON form: the schema is nested as an object under measureSchema, and the words form an array
 * under measureWordList.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeasureSchemaConfig extends IJSONObject implements Externalizable, ICloneable {
	private MeasureSchema measureSchema;
	private List<MeasureWord> measureWordList;
	
	private static final String MEASURE_SCHEMA_KEY = "measureSchema";
	private static final String MEASURE_WORD_LIST_KEY = "measureWordList";

	public MeasureSchemaConfig() {
	}

	public MeasureSchema getMeasureSchema() {
		return measureSchema;
	}

	public void setMeasureSchema(MeasureSchema measureSchema) {
		this.measureSchema = measureSchema;
	}

	public List<MeasureWord> getMeasureWordList() {
		return measureWordList;
	}

	public void setMeasureWordList(List<MeasureWord> measureWordList) {
		this.measureWordList = measureWordList;
	}

	/**
	 * Delegates to the schema and returns null when no schema is set.
	 */
	public String getType() {
		if (measureSchema != null) {
			return measureSchema.getType();
		} else {
			return null;
		}
	}
	
	/**
	 * 返回此对象的一个复制
	 */
	public Object deepClone() {
		// The schema and each word are copied through their own deepClone into a new list, so the
		// copy holds none of this object's list or elements.
		MeasureSchemaConfig msc = new MeasureSchemaConfig();
		if (measureSchema != null) {
			msc.setMeasureSchema((MeasureSchema) measureSchema.deepClone());
		}
		if (measureWordList != null) {
			List<MeasureWord> cloneList = new ArrayList<MeasureWord>();
			for (MeasureWord mw : measureWordList) {
				cloneList.add((MeasureWord) mw.deepClone());
			}
			msc.setMeasureWordList(cloneList);
		}
		return msc;
	}

	/**
	 * 实现反序列化接口
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored. The read order must match writeExternal.
		in.readByte(); // Version
		measureSchema = (MeasureSchema) in.readObject();
		measureWordList = (List<MeasureWord>) in.readObject();
	}

	/**
	 * 实现序列化接口
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // Version
		out.writeObject(measureSchema);
		out.writeObject(measureWordList);
	}

	public MeasureSchemaConfig(JSONObject jo) {
		if (jo == null) {
			return;
		}

		// The schema is built outside the try, so an exception here is not swallowed like failures
		// in the word array below.
		measureSchema = new MeasureSchema(getJSONObject(getString(jo, MEASURE_SCHEMA_KEY)));
		try {
			JSONArray ja = jo.getJSONArray(MEASURE_WORD_LIST_KEY);
			if (ja != null) {
				// The list is assigned before the loop, so a failing element keeps the words
				// parsed before it and drops the rest. A missing array leaves the list null.
				measureWordList = new ArrayList<MeasureWord>();
				for (int i = 0; i < ja.length(); i++) {
					measureWordList.add(new MeasureWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// measureSchema is written only when it is set.
		if (measureSchema != null) {
			jo.put(MEASURE_SCHEMA_KEY, getJSONObject(measureSchema.toJSONString()));
		}
		setList(jo, MEASURE_WORD_LIST_KEY, measureWordList);

		return jo.toString();
	}
}
