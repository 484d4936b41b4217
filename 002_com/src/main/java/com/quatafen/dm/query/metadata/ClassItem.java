/*
 * Models a data-dictionary category as a name, a list of TableItem objects and a list of dimension
 * names. It converts to and from JSON, a versioned Externalizable stream and a deep copy.
 * setParamsFromJson(String) checks and parses the text, then passes the JSONObject to its
 * overload, which builds each TableItem by calling that item's own setParamsFromJson. toJsonString
 * hands both lists to JsonUtils.setList. Either list may be null, and deepClone and the stream
 * keep a null list null.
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
 * 数据字典中的分类，由若干表项和维构成
 */
public class ClassItem implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public final transient String className = ClassItem.class.getName();
	private String name = ""; // 分类名
	private List<TableItem> tableItemList = null; // 分类中的表项
	private List<String> dimItemNameList = null; // 分类中的维名

	public ClassItem() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<TableItem> getTableItemList() {
		return this.tableItemList;
	}

	public void setTableItemList(List<TableItem> tableItemList) {
		this.tableItemList = tableItemList;
	}

	public List<String> getDimItemNameList() {
		return this.dimItemNameList;
	}

	public void setDimItemNameList(List<String> dimItemNameList) {
		this.dimItemNameList = dimItemNameList;
	}

	public Object deepClone() {
		ClassItem ci = new ClassItem();
		ci.setName(this.name);
		if (this.tableItemList != null) {
			List<TableItem> list = new ArrayList<TableItem>();
			for (TableItem item : this.tableItemList) {
				// A null entry stays null at the same index. Every other entry is copied through
				// TableItem.deepClone, so the clone shares no TableItem with this object.
				list.add(item == null ? null : (TableItem) item.deepClone());
			}
			ci.setTableItemList(list);
		}
		if (this.dimItemNameList != null) {
			// Strings are immutable, so copying the list alone is enough to detach the clone's
			// dimension names.
			ci.setDimItemNameList(new ArrayList<String>(this.dimItemNameList));
		}
		return ci;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // version
		this.name = (String) in.readObject();
		// These casts are unchecked: the element types are whatever writeExternal wrote. The write
		// and read order (byte, name, table list, dim list) must stay matched.
		this.tableItemList = (List<TableItem>) in.readObject();
		this.dimItemNameList = (List<String>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.name);
		out.writeObject(this.tableItemList);
		out.writeObject(this.dimItemNameList);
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
		this.name = JsonUtils.getString(jo, "name");
		try {
			// Each list is replaced only when its key is present, and a missing key leaves the
			// current list untouched. For example, {"name":"Sales","dimItemNameList":["Region"]}
			// sets the dimension names to [Region] and keeps any existing table items.
			if (jo.has("tableItemList")) {
				JSONArray ja = jo.getJSONArray("tableItemList");
				this.tableItemList = new ArrayList<TableItem>();
				for (int i = 0; i < ja.length(); i++) {
					TableItem item = new TableItem();
					item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.tableItemList.add(item);
				}
			}
			if (jo.has("dimItemNameList")) {
				JSONArray ja = jo.getJSONArray("dimItemNameList");
				this.dimItemNameList = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					this.dimItemNameList.add(ja.getString(i));
				}
			}
		} catch (Exception e) {
			// Any failure while reading the arrays surfaces as an RQException carrying the same
			// message. Fields assigned before the failure, such as name or an already rebuilt
			// tableItemList, keep their new values.
			throw new RQException(e.getMessage(), e);
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		jo.put("name", this.name);
		JsonUtils.setList(jo, "tableItemList", this.tableItemList);
		JsonUtils.setList(jo, "dimItemNameList", this.dimItemNameList);
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
