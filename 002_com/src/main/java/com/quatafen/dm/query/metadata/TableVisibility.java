/*
 * Records how one table is shown to a user: a visibility code, the filter text for the conditional
 * case, and the names of fields to hide. A new object starts visible, with no filter and no field
 * list. deepClone, the Externalizable pair and the JSON pair all carry the same four fields.
 * readExternal must consume them in the order writeExternal emits them, with visible as a raw byte
 * between the name and the filter.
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
 * 表的可见性：0不可见，1可见，2按条件可见；以及表中不可见的字段
 */
public class TableVisibility implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public final transient String className = TableVisibility.class.getName();
	private String name = ""; // 表名
	/**
	 * Defaults to 1, so a new instance read from JSON with no visible key stays visible.
	 */
	private byte visible = 1; // 可见性
	private String filter = null; // 按条件可见时的条件
	private List<String> invisibleFieldList = null; // 不可见的字段名

	public TableVisibility() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 取可见性
	 * @return 0不可见，1可见，2按条件可见
	 */
	public byte isVisible() {
		return this.visible;
	}

	public void setVisibile(byte visible) {
		this.visible = visible;
	}

	public String getFilter() {
		return this.filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public List<String> getInvisibleFieldList() {
		return this.invisibleFieldList;
	}

	public void setInvisibleFieldList(List<String> invisibleFieldList) {
		this.invisibleFieldList = invisibleFieldList;
	}

	public Object deepClone() {
		TableVisibility tv = new TableVisibility();
		tv.setName(this.name);
		tv.setVisibile(this.visible);
		tv.setFilter(this.filter);
		if (this.invisibleFieldList != null) {
			// The copy gets its own ArrayList, so adding or removing names on it leaves this
			// object's list alone.
			tv.setInvisibleFieldList(new ArrayList<String>(this.invisibleFieldList));
		}
		return tv;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // version
		this.name = (String) in.readObject();
		// Read with readByte to match writeByte in writeExternal. Changing one side to writeObject
		// without the other would misalign every later field in the stream.
		this.visible = in.readByte();
		this.filter = (String) in.readObject();
		this.invisibleFieldList = (List<String>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.name);
		out.writeByte(this.visible);
		out.writeObject(this.filter);
		out.writeObject(this.invisibleFieldList);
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
		// name is always overwritten. visible and filter change only when their keys are present,
		// and a JSON null for filter is skipped, so an earlier filter survives.
		this.name = JsonUtils.getString(jo, "name");
		if (jo.has("visible")) {
			this.visible = JsonUtils.getByte(jo, "visible");
		}
		if (jo.has("filter") && !jo.isNull("filter")) {
			this.filter = JsonUtils.getString(jo, "filter");
		}
		try {
			if (jo.has("invisibleFieldList")) {
				JSONArray ja = jo.getJSONArray("invisibleFieldList");
				// When the key is present, a new list replaces any existing one. A JSONException
				// raised while reading the array is rethrown as RQException.
				this.invisibleFieldList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					this.invisibleFieldList.add(ja.getString(i));
				}
			}
		} catch (JSONException je) {
			throw new RQException(je.getMessage(), je);
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		jo.put("name", this.name);
		jo.put("visible", this.visible);
		// A null filter is left out rather than written as JSON null. On reading, the missing key
		// leaves filter untouched, so the pair round-trips.
		if (this.filter != null) {
			jo.put("filter", this.filter);
		}
		JsonUtils.setList(jo, "invisibleFieldList", this.invisibleFieldList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
