/*
 * Holds the default measure setup for search: one aggregation schema and a list of measure words.
 * It can be built from JSON, written back to JSON, deep-copied, and serialized through
 * Externalizable. readExternal must consume values in the order writeExternal emits them: a
 * version byte, the schema, then the list.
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

/**
 * 量词的默认配置
 *
 */
public class MeasureSchemaConfig extends IJSONObject implements Externalizable, ICloneable {
	// 默认聚合计算
	private MeasureSchema measureSchema;
	
	// 量词集合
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
	 * Delegates to the schema, so a config without a schema reports a null type.
	 */
	public String getType() {
		if (measureSchema != null) {
			return measureSchema.getType();
		} else {
			return null;
		}
	}
	
	/**
	 * Builds a new config whose schema and each word are copies made by their own deepClone, so
	 * edits to the clone leave this object untouched; null fields stay null in the copy.
	 */
	public Object deepClone() {
		MeasureSchemaConfig msc = new MeasureSchemaConfig();
		if (measureSchema != null) {
			msc.setMeasureSchema((MeasureSchema)measureSchema.deepClone());
		}
		if (measureWordList != null) {
			List<MeasureWord> cloneList = new ArrayList<MeasureWord>();			
			for (MeasureWord mw : measureWordList) {
				cloneList.add((MeasureWord)mw.deepClone());
			}
			msc.setMeasureWordList(cloneList);
		}
		return msc;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and discarded; reading it keeps the stream aligned with what
		// writeExternal wrote.
		in.readByte(); // 版本号
		measureSchema = (MeasureSchema)in.readObject();
		measureWordList = (List<MeasureWord>)in.readObject();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(measureSchema);
		out.writeObject(measureWordList);
	}
	
	public MeasureSchemaConfig(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// A missing or non-object measureSchema key makes getJSONObject return null, and that null
		// is still passed to the MeasureSchema constructor.
		measureSchema = new MeasureSchema(getJSONObject(jo, MEASURE_SCHEMA_KEY));
		// org.json's getJSONArray throws when the key is absent, so the empty catch leaves
		// measureWordList null; a failure partway through the loop leaves the list holding only
		// the words read before it.
		try {
			JSONArray ja = jo.getJSONArray(MEASURE_WORD_LIST_KEY);
			if (ja != null) {
				measureWordList = new ArrayList<MeasureWord>();
				for (int i = 0; i < ja.length(); i++) {
					measureWordList.add(new MeasureWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}
	}
	
	protected JSONObject getJSONObject(JSONObject jo, String key) {
		try {
			return jo.getJSONObject(key);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		// The schema key is left out when measureSchema is null.
		if (measureSchema != null) {
			jo.put(MEASURE_SCHEMA_KEY, getJSONObject(measureSchema.toJSONString()));
		}
		setList(jo, MEASURE_WORD_LIST_KEY, measureWordList);
		return jo.toString();
	}	
}
