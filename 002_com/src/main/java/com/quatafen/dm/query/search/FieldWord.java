/*
 * Names a field view by its ID, or by a list of IDs, and carries these through JSON and stream I/O
 * after the base Word data. The actual FieldView is transient and set from outside. prepare then
 * uses it to fill the inherited fieldSet and tableSet. The table, field cluster and aggregate
 * queries all go through that FieldView and give null or false while it is unset.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段词：字段视图的称呼
 */
public class FieldWord extends Word {
	private static final long serialVersionUID = 1L;

	private String fieldViewID; // 对应的字段视图名
	private List<String> fieldIDList; // 对应的多个字段视图名
	/**
	 * Not serialized, cloned or put in JSON, so it is null after readExternal or deepClone until
	 * set again.
	 */
	private transient FieldView fieldView; // 对应的字段视图，prepare前设置

	private static final String KEY_FIELD_VIEW_ID = "fieldViewID";
	private static final String KEY_FIELD_ID_LIST = "fieldIDList";

	public FieldWord() {
	}

	public FieldWord(String name) {
		super(name);
	}

	public FieldWord(JSONObject jo) {
		// A null object returns at once with every field unset.
		if (jo == null) return;
		super.setJSONObject(jo);
		fieldViewID = getString(jo, KEY_FIELD_VIEW_ID);
		try {
			// An absent key leaves fieldIDList null; setList omits an empty list, so empty also
			// reads back as null.
			if (jo.has(KEY_FIELD_ID_LIST)) {
				JSONArray ja = jo.getJSONArray(KEY_FIELD_ID_LIST);
				fieldIDList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					fieldIDList.add(ja.getString(i));
				}
			}
		} catch (JSONException e) {
		}
	}

	public String getWordType() {
		return "字段词";
	}

	public String getFieldViewID() {
		return fieldViewID;
	}

	public void setFieldViewID(String fieldViewID) {
		this.fieldViewID = fieldViewID;
	}

	public List<String> getFieldIDList() {
		return fieldIDList;
	}

	public void setFieldIDList(List<String> fieldIDList) {
		this.fieldIDList = fieldIDList;
	}

	public FieldView getFieldView() {
		return fieldView;
	}

	public void setFieldView(FieldView fieldView) {
		this.fieldView = fieldView;
	}

	public boolean isAggrField() {
		return fieldView != null && fieldView.isAggrField();
	}

	public Table getTable() {
		return fieldView == null ? null : fieldView.getTable();
	}

	public FieldCluster getFieldCluster() {
		return fieldView == null ? null : fieldView.getFieldCluster();
	}

	/**
	 * Without a field view, fieldSet and tableSet are left as they were. With one, the table set
	 * is derived from that single field view.
	 */
	protected void prepare(LogicMetaData lmd) {
		if (fieldView != null) {
			fieldSet = new FieldView[] { fieldView };
			tableSet = Analyzer.getTableSet(fieldSet);
		}
	}

	/**
	 * The ID list is copied into a new ArrayList, so the copy's list is independent; the transient
	 * field view is not carried over.
	 */
	public Object deepClone() {
		FieldWord ret = new FieldWord();
		super.cloneWord(ret);
		ret.setFieldViewID(fieldViewID);
		if (fieldIDList != null) {
			ret.setFieldIDList(new ArrayList<String>(fieldIDList));
		}
		return ret;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The base Word data comes first, then this class's version byte, mirroring writeExternal.
		in.readByte(); // version
		fieldViewID = (String) in.readObject();
		fieldIDList = (List<String>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version
		out.writeObject(fieldViewID);
		out.writeObject(fieldIDList);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_FIELD_VIEW_ID, fieldViewID);
		setList(jo, KEY_FIELD_ID_LIST, fieldIDList);
		return jo.toString();
	}
}
