/*
 * Describes one data item of a data-dictionary table: a display name, the field name it maps to,
 * an optional display format, sample values, a list of AggrItem aggregation choices and
 * comma-separated aliases. It converts to and from JSON, a versioned Externalizable stream and a
 * deep copy. setParamsFromJson(String) checks and parses the text, then passes the JSONObject to
 * its overload, which builds each AggrItem through AggrItem.setParamsFromJson. toJsonString leaves
 * out format and alias when they are null.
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
 * 数据字典中表的数据项，对应元数据中的字段
 */
public class DataItem implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public final transient String className = DataItem.class.getName();
	private String name = ""; // 数据项名（显示名）
	private String objectName = ""; // 对应的字段名
	private String format = null; // 显示格式
	private String[] fakeValues = null; // 模拟值
	private List<AggrItem> aggrItemList = null; // 聚合方式
	/**
	 * The field is public and also has a getter and setter, so callers may change it directly.
	 * deepClone, the stream and JSON all carry it.
	 */
	public String alias = null; // 别名，多个别名用逗号分隔

	public DataItem() {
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

	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String[] getFakeValues() {
		return this.fakeValues;
	}

	public void setFakeValues(String[] fakeValues) {
		this.fakeValues = fakeValues;
	}

	public List<AggrItem> getAggrItemList() {
		return this.aggrItemList;
	}

	public void setAggrItemList(List<AggrItem> aggrItemList) {
		this.aggrItemList = aggrItemList;
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Object deepClone() {
		DataItem di = new DataItem();
		di.setName(this.name);
		di.setObjectName(this.objectName);
		di.setFormat(this.format);
		if (this.fakeValues != null) {
			// Cloning the array gives the copy its own array. The String elements are shared,
			// which cannot leak changes because strings are immutable.
			di.setFakeValues(this.fakeValues.clone());
		}
		if (this.aggrItemList != null) {
			List<AggrItem> list = new ArrayList<AggrItem>();
			for (AggrItem item : this.aggrItemList) {
				// A null entry stays null. Every other entry is copied through AggrItem.deepClone,
				// so editing an aggregation on the copy leaves this item's list unchanged.
				list.add(item == null ? null : (AggrItem) item.deepClone());
			}
			di.setAggrItemList(list);
		}
		di.alias = this.alias;
		return di;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored. The six reads that follow must match
		// writeExternal's order exactly, because the stream has no field tags.
		in.readByte(); // version
		this.name = (String) in.readObject();
		this.objectName = (String) in.readObject();
		this.format = (String) in.readObject();
		this.fakeValues = (String[]) in.readObject();
		this.aggrItemList = (List<AggrItem>) in.readObject();
		this.alias = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.name);
		out.writeObject(this.objectName);
		out.writeObject(this.format);
		out.writeObject(this.fakeValues);
		out.writeObject(this.aggrItemList);
		out.writeObject(this.alias);
	}

	public void setParamsFromJson(String jsonStr) {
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
		// name and objectName are always overwritten. format and alias change only when the key
		// exists with a non-null value, so {"name":"Amt","objectName":"amount"} keeps any earlier
		// format and alias.
		this.name = JsonUtils.getString(jo, "name");
		this.objectName = JsonUtils.getString(jo, "objectName");
		if (jo.has("format") && !jo.isNull("format")) {
			this.format = JsonUtils.getString(jo, "format");
		}
		if (jo.has("alias") && !jo.isNull("alias")) {
			this.alias = JsonUtils.getString(jo, "alias");
		}
		try {
			if (jo.has("fakeValues")) {
				JSONArray ja = jo.getJSONArray("fakeValues");
				// The array is sized from the JSON array, so an empty JSON array gives a
				// zero-length array, not null.
				this.fakeValues = new String[ja.length()];
				for (int i = 0; i < ja.length(); i++) {
					this.fakeValues[i] = ja.getString(i);
				}
			}
			if (jo.has("aggrItemList")) {
				JSONArray ja = jo.getJSONArray("aggrItemList");
				this.aggrItemList = new ArrayList<AggrItem>();
				for (int i = 0; i < ja.length(); i++) {
					AggrItem item = new AggrItem();
					item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.aggrItemList.add(item);
				}
			}
		} catch (Exception e) {
			// Failures while reading either array are rethrown as RQException with the original
			// message. Fields set before the failure keep their new values.
			throw new RQException(e.getMessage(), e);
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		jo.put("name", this.name);
		jo.put("objectName", this.objectName);
		if (this.format != null) {
			jo.put("format", this.format);
		}
		if (this.alias != null) {
			jo.put("alias", this.alias);
		}
		JsonUtils.setStringArray(jo, "fakeValues", this.fakeValues);
		JsonUtils.setList(jo, "aggrItemList", this.aggrItemList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
