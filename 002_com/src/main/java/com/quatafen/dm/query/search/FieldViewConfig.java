/*
 * Holds one field's setup in a table view: its field view, the field words that name it, and
 * whether it is a display field. It is read from JSON through the lenient helpers of IJSONObject,
 * so missing keys become null or false. The object is turned back into JSON by toJSONString and
 * copied by deepClone. It is also written to and read from a stream field by field, and
 * readExternal must read in exactly the order writeExternal writes.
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
 * 表视图中一个字段的配置：字段视图、它的字段词和是否是显示字段
 */
public class FieldViewConfig extends IJSONObject implements Externalizable, ICloneable {
	private static final long serialVersionUID = 1L;

	private FieldView fieldView;
	private List<FieldWord> fieldWordList;
	private boolean displayField = false;

	private static final String KEY_FIELD_VIEW = "fieldView";
	private static final String KEY_FIELD_WORD_LIST = "fieldWordList";
	private static final String KEY_DISPLAY_FIELD = "displayField";

	public FieldViewConfig() {
	}

	public FieldViewConfig(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// When jo is not null, a FieldView is always built; a missing or unparsable fieldView key
		// hands it null.
		fieldView = new FieldView(getJSONObject(getObject(jo, KEY_FIELD_VIEW)));
		// A missing or non-boolean key gives false.
		displayField = getBoolean(jo, KEY_DISPLAY_FIELD);
		try {
			// An absent key leaves fieldWordList null. Because setList omits empty lists, an empty
			// list read back also comes out as null.
			if (jo.has(KEY_FIELD_WORD_LIST)) {
				JSONArray ja = jo.getJSONArray(KEY_FIELD_WORD_LIST);
				fieldWordList = new ArrayList<FieldWord>();
				for (int i = 0; i < ja.length(); i++) {
					// An element that is not a JSON object reaches FieldWord as null, which yields
					// a FieldWord with nothing set.
					fieldWordList.add(new FieldWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (JSONException ex) {
		}
	}

	public FieldView getFieldView() {
		return fieldView;
	}

	public void setFieldView(FieldView fieldView) {
		this.fieldView = fieldView;
	}

	public List<FieldWord> getFieldWordList() {
		return fieldWordList;
	}

	public void setFieldWordList(List<FieldWord> fieldWordList) {
		this.fieldWordList = fieldWordList;
	}

	/**
	 * 字段词名用逗号连接，没有字段词时返回null
	 */
	public String getFieldWordNames() {
		// Names are joined with LexiconConfig.WORD_SEP between them only, so words "a" and "b"
		// give "a", the separator, then "b".
		if (fieldWordList == null || fieldWordList.isEmpty()) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (FieldWord fw : fieldWordList) {
			if (buf.length() > 0) {
				buf.append(LexiconConfig.WORD_SEP);
			}
			buf.append(fw.getName());
		}
		return buf.toString();
	}

	public boolean isDisplayField() {
		return displayField;
	}

	public void setDisplayField(boolean displayField) {
		this.displayField = displayField;
	}

	/**
	 * A null field view or list stays null in the copy; each field word is deep-cloned.
	 */
	public Object deepClone() {
		FieldViewConfig fvc = new FieldViewConfig();
		if (fieldView != null) {
			fvc.setFieldView((FieldView) fieldView.deepClone());
		}
		if (fieldWordList != null) {
			List<FieldWord> list = new ArrayList<FieldWord>();
			for (FieldWord fw : fieldWordList) {
				list.add((FieldWord) fw.deepClone());
			}
			fvc.setFieldWordList(list);
		}
		fvc.setDisplayField(displayField);
		return fvc;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is discarded, and the field reads below must match the write order in
		// writeExternal.
		in.readByte(); // version
		fieldView = (FieldView) in.readObject();
		fieldWordList = (List<FieldWord>) in.readObject();
		displayField = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(fieldView);
		out.writeObject(fieldWordList);
		out.writeBoolean(displayField);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		if (fieldView != null) {
			// The nested object is rebuilt from the field view's JSON text, so it is stored as an
			// object, not a string.
			jo.put(KEY_FIELD_VIEW, new JSONObject(fieldView.toJSONString()));
		}
		setList(jo, KEY_FIELD_WORD_LIST, fieldWordList);
		jo.put(KEY_DISPLAY_FIELD, displayField);
		return jo.toString();
	}
}
