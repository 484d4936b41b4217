/*
 * Collects a user's per-table visibility settings as a list of TableVisibility entries and finds
 * one by table name. The list starts empty, can be replaced or set to null, and can hold null
 * entries, which both the lookup and deepClone tolerate. The stream form holds only a marker byte
 * and the list. In JSON the list sits under tableVisibilityList, and
 * TableVisibility.setParamsFromJson fills each entry.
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
 * 用户的可见性配置，由各表的可见性构成
 */
public class Visibility implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public final transient String className = Visibility.class.getName();
	private List<TableVisibility> tableVisibilityList = new ArrayList<TableVisibility>();

	public Visibility() {
	}

	public List<TableVisibility> getTableVisibilityList() {
		return this.tableVisibilityList;
	}

	public void setTableVisibilityList(List<TableVisibility> list) {
		this.tableVisibilityList = list;
	}

	/**
	 * 取指定表的可见性
	 * @param tableName 表名
	 * @return 没有配置时返回null
	 */
	public TableVisibility getTableVisibility(String tableName) {
		if (tableVisibilityList == null || tableName == null) {
			return null;
		}
		// Matching uses equals, so it is exact and case-sensitive. The first entry with the name
		// wins, so a later duplicate is never returned.
		for (TableVisibility tv : tableVisibilityList) {
			if (tv != null && tableName.equals(tv.getName())) {
				return tv;
			}
		}
		return null;
	}

	public Object deepClone() {
		Visibility vsb = new Visibility();
		// A null list stays null in the copy rather than becoming empty. Null entries are copied
		// as null, and every other entry is deep-cloned so no field lists are shared.
		if (this.tableVisibilityList == null) {
			vsb.setTableVisibilityList(null);
		} else {
			List<TableVisibility> list = new ArrayList<TableVisibility>();
			for (TableVisibility tv : this.tableVisibilityList) {
				list.add(tv == null ? null : (TableVisibility) tv.deepClone());
			}
			vsb.setTableVisibilityList(list);
		}
		return vsb;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte(); // version
		// Replaces the whole list with whatever list object the stream holds, including null.
		this.tableVisibilityList = (List<TableVisibility>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.tableVisibilityList);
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
		try {
			// Without the key the current list is kept. With it, a new list replaces the old one
			// and each element is parsed as a TableVisibility, and any exception is rethrown as
			// RQException.
			if (jo.has("tableVisibilityList")) {
				JSONArray ja = jo.getJSONArray("tableVisibilityList");
				this.tableVisibilityList = new ArrayList<TableVisibility>();
				for (int i = 0; i < ja.length(); i++) {
					TableVisibility tv = new TableVisibility();
					tv.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.tableVisibilityList.add(tv);
				}
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		// className is written next to the list, but setParamsFromJson never reads it.
		JsonUtils.setList(jo, "tableVisibilityList", this.tableVisibilityList);
		return jo.toString();
	}
}
