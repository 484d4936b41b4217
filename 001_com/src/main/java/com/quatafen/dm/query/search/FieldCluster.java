/*
 * Holds a cluster ID and the IDs of its member fields, and persists both through Java
 * externalization and JSON. The FieldView list is kept separately in memory, and prepare turns it
 * into a sorted array. Only id and fieldIDList survive cloning, externalization and JSON round
 * trips, so fieldList must be set again after loading.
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

public class FieldCluster extends IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;

	private String id;
	private List<FieldView> fieldList;
	private List<String> fieldIDList;
	
	/**
	 * Sorted form of fieldList. In this class it is assigned only by prepare, so it stays null
	 * until prepare runs.
	 */
	protected FieldView []fieldSet;

	private static final String ID_KEY = "ID";
	private static final String FIELD_ID_LIST_KEY = "fieldIDList";

	public FieldCluster() {
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<FieldView> getFieldList() {
		return fieldList;
	}

	public void setFieldList(List<FieldView> fieldList) {
		this.fieldList = fieldList;
	}

	public List<String> getFieldIDList() {
		return fieldIDList;
	}

	public void setFieldIDList(List<String> fieldIDList) {
		this.fieldIDList = fieldIDList;
	}

	/**
	 * 返回此对象的一个复制
	 */
	public Object deepClone() {
		// The copy shares the id string but gets its own ID list. fieldList and fieldSet are not
		// carried over.
		FieldCluster fc = new FieldCluster();
		fc.setId(id);
		if (fieldIDList != null) {
			List<String> cloneFieldIDs = new ArrayList<String>();
			cloneFieldIDs.addAll(fieldIDList);
			fc.setFieldIDList(cloneFieldIDs);
		}
		return fc;
	}

	/**
	 * 实现反序列化接口
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and discarded. Reads must follow the same order as
		// writeExternal.
		in.readByte(); // Version
		id = (String) in.readObject();
		fieldIDList = (List<String>) in.readObject();
	}

	/**
	 * 实现序列化接口
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // Version
		out.writeObject(id);
		out.writeObject(fieldIDList);
	}

	public FieldCluster(JSONObject jo) {
		if (jo == null) {
			return;
		}

		id = getString(jo, ID_KEY);
		// A missing or unreadable array throws inside the try and is swallowed, leaving
		// fieldIDList null. The list is assigned before the loop, so if one element fails, the IDs
		// read before it are kept.
		try {
			JSONArray ja = jo.getJSONArray(FIELD_ID_LIST_KEY);
			if (ja != null) {
				fieldIDList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					fieldIDList.add(ja.getString(i));
				}
			}
		} catch (Exception ex) {
		}
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put(ID_KEY, id);
		
		setList(jo, FIELD_ID_LIST_KEY, fieldIDList);

		return jo.toString();
	}

	protected FieldView [] getFieldSet() {
		return fieldSet;
	}
	
	protected void prepare() {
		// Each sorted field is pointed back at this cluster, so prepare must run after fieldList
		// is set.
		fieldSet = Analyzer.sort(fieldList);
		for (FieldView field : fieldSet) {
			field.setFieldCluster(this);
		}
	}
}
