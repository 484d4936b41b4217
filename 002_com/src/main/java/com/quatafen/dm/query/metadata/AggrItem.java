/*
 * Holds one aggregation choice for a data-dictionary data item: a display name, an integer mode
 * and comma-separated aliases. It converts to and from three forms: a deep copy, a versioned
 * Externalizable stream and JSON. setParamsFromJson(String) checks and parses the text, then hands
 * the JSONObject to its overload, which is the only place fields are filled from JSON.
 * toJsonString writes the same keys back, plus className.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据字典中数据项的聚合方式
 * mode：0求和，1平均，2最大，3最小，4计数，5去重计数
 */
public class AggrItem implements IJSONObject, ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * toJsonString writes this under the "className" key, but setParamsFromJson never reads it
	 * back, and writeExternal leaves it out of the stream.
	 */
	public final transient String className = AggrItem.class.getName();
	private String name = ""; // 聚合后的显示名
	private int mode = 0; // 聚合方式
	private String alias = null; // 别名，多个别名用逗号分隔

	public AggrItem() {
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getMode() {
		return this.mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public Object deepClone() {
		AggrItem ai = new AggrItem();
		ai.setName(this.name);
		ai.setMode(this.mode);
		ai.setAlias(this.alias);
		return ai;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and discarded. The reads that follow must keep writeExternal's
		// order and types (byte, name, int mode, alias), because the stream carries no field tags.
		in.readByte(); // version
		this.name = (String) in.readObject();
		this.mode = in.readInt();
		this.alias = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.name);
		out.writeInt(this.mode);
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
		// Every call overwrites name and mode, whatever JsonUtils returns for a missing key. Alias
		// is replaced only when the key is present with a non-null value, so an absent alias keeps
		// its earlier value.
		this.name = JsonUtils.getString(jo, "name");
		this.mode = JsonUtils.getInt(jo, "mode");
		if (jo.has("alias") && !jo.isNull("alias")) {
			this.alias = JsonUtils.getString(jo, "alias");
		}
	}

	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		jo.put("name", this.name);
		jo.put("mode", this.mode);
		if (this.alias != null) {
			jo.put("alias", this.alias);
		}
		return jo.toString();
	}

	public String toString() {
		return name;
	}
}
