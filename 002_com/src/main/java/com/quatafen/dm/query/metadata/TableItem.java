/*
 * Holds one data dictionary entry: a display name, the table name it maps to, and an optional list
 * of data items. deepClone, the Externalizable pair and the JSON pair all carry these same three
 * fields. deepClone clones each data item separately. The stream form puts a one-byte marker
 * before the fields. The string form of setParamsFromJson checks and parses the text, then hands
 * the resulting object to the JSONObject form, which fills the fields.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.JsonUtils;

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
 * 数据字典中的表，对应元数据中的表
 */
public class TableItem implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * toJsonString writes this under the className key, but setParamsFromJson never reads it back.
	 */
	public final transient String className = TableItem.class.getName();
	private String name = ""; // 表项名（显示名）
	private String objectName = ""; // 对应的表名
	/**
	 * Stays null until it is set or read from JSON, and deepClone keeps a null list null instead
	 * of making it empty.
	 */
	private List<DataItem> dataItemList = null; // 数据项

	public TableItem() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public List<DataItem> getDataItemList() {
		return this.dataItemList;
	}

	public void setDataItemList(List<DataItem> dataItemList) {
		this.dataItemList = dataItemList;
	}

	public Object deepClone() {
		TableItem ti = new TableItem();
		ti.setName(this.name);
		ti.setObjectName(this.objectName);
		if (this.dataItemList != null) {
			List<DataItem> list = new ArrayList<DataItem>();
			for (DataItem item : this.dataItemList) {
				list.add(item == null ? null : (DataItem) item.deepClone());
			}
			ti.setDataItemList(list);
		}
		return ti;
	}

	/**
	 * Must read in exactly the order writeExternal writes. The marker byte is read and thrown away
	 * without being checked.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // version
		this.name = (String) in.readObject();
		this.objectName = (String) in.readObject();
		this.dataItemList = (List<DataItem>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.name);
		out.writeObject(this.objectName);
		out.writeObject(this.dataItemList);
	}

	public void setParamsFromJson(String jsonStr) {
		// Text that fails StringUtils.isValidString, or that the JSON parser rejects, raises an
		// RQException whose message ends with the raw text.
		if (!StringUtils.isValidString(jsonStr)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(jsonStr);
		} catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr, ex);
		}
		setParamsFromJson(jo);
	}

	public void setParamsFromJson(JSONObject jo) {
		if (jo == null) {
			return;
		}
		// name and objectName are overwritten on every call. dataItemList is replaced only when
		// its key is present, so without the key the current list is kept.
		this.name = JsonUtils.getString(jo, "name");
		this.objectName = JsonUtils.getString(jo, "objectName");
		try {
			if (jo.has("dataItemList")) {
				JSONArray ja = jo.getJSONArray("dataItemList");
				this.dataItemList = new ArrayList<DataItem>();
				for (int i = 0; i < ja.length(); i++) {
					// Each array element becomes a new DataItem filled from its own JSON. Any
					// failure in this block, such as a value that is not an array, is rethrown as
					// RQException.
					DataItem item = new DataItem();
					item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.dataItemList.add(item);
				}
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		jo.put("name", this.name);
		jo.put("objectName", this.objectName);
		JsonUtils.setList(jo, "dataItemList", this.dataItemList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
