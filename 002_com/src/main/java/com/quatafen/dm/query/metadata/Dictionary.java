/*
 * Groups three lists of metadata items (TableItem, ClassItem and DimItem) and carries them through
 * deep copies, a versioned binary stream and JSON. In JSON the lists sit under tableItemList,
 * classItemList and dimItemList, next to a className key naming this class. setParamsFromJson
 * hands each array element to the item's own setParamsFromJson, and toJsonString writes the lists
 * back under the same keys.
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

public class Dictionary implements IJSONObject, ICloneable, Externalizable{
	private static final long serialVersionUID = 1L;
	/**
	 * Not written by writeExternal; it only labels the JSON output.
	 */
	public final transient String className = Dictionary.class.getName();
	private List<TableItem> tableItems = null;
	private List<ClassItem> classItems = null;
	private List<DimItem> dimItems = null;
	
	public Dictionary() {  
    }
    
    public List<TableItem> getTableItemList() {
    	return this.tableItems;
    }
    
    public void setTableItemList(List<TableItem> til) {
    	this.tableItems = til;
    }
    
    public List<ClassItem> getClassItemList() {
    	return this.classItems;
    }
    
    public void setClassItemList(List<ClassItem> cil) {
    	this.classItems = cil;
    }
    
    public List<DimItem> getDimItemList() {
        return this.dimItems;
    }
    
    public void setDimItemList(List<DimItem> dil) {
    	this.dimItems = dil;
    }
    
    /**
     * A null list stays null in the copy, and null entries keep their positions; every other entry
     * is copied through its own deepClone.
     */
    public Object deepClone() {
		Dictionary dct = new Dictionary();
		if (this.tableItems != null) {
			List<TableItem> tableItemList = new ArrayList<TableItem>();
			for (TableItem item : this.tableItems) {
				if (item != null) {
					tableItemList.add((TableItem)item.deepClone());
				}else {
					tableItemList.add(null);
				}
			}
			dct.setTableItemList(tableItemList);
		}
		if (this.classItems != null) {
			List<ClassItem> classItemList = new ArrayList<ClassItem>();
			for (ClassItem item : this.classItems) {
				if (item != null) {
					classItemList.add((ClassItem)item.deepClone());
				}else {
					classItemList.add(null);
				}
			}
			dct.setClassItemList(classItemList);
		}
		if (this.dimItems != null) {
			List<DimItem> dimItemList = new ArrayList<DimItem>();
			for (DimItem item : this.dimItems) {
				if (item != null) {
					dimItemList.add((DimItem)item.deepClone());
				}else {
					dimItemList.add(null);
				}
			}
			dct.setDimItemList(dimItemList);
		}
		return dct;
	}
    
    public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
    	// The version byte is discarded, and the three lists must be read in the order
    	// writeExternal wrote them.
    	in.readByte(); // version
    	this.tableItems = (List<TableItem>)in.readObject();
    	this.classItems = (List<ClassItem>)in.readObject();
    	this.dimItems = (List<DimItem>)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(this.tableItems);
		out.writeObject(this.classItems);
		out.writeObject(this.dimItems);
	}
	
	/**
	 * Blank text, or text org.json cannot parse as an object, raises RQException; a parse error is
	 * kept as the cause.
	 */
	public void setParamsFromJson(String jsonStr) {
		if (!StringUtils.isValidString(jsonStr)) {
			MessageManager mm = ParseMessage.get();
            throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(jsonStr);
		}catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
            throw new RQException(mm.getMessage("config.invalidJSON") + jsonStr, ex);
		}
		setParamsFromJson(jo);
	}
	
	/**
	 * Each list loads in its own try block. A key that is missing or not an array makes
	 * getJSONArray throw JSONException, which is swallowed. That list stays unchanged while the
	 * other two still load.
	 */
	public void setParamsFromJson(JSONObject jo) {
		JSONArray ja = null;
		try {
			ja = jo.getJSONArray("tableItemList");
			if (ja != null) {
				// The list is replaced before the loop, so an item that fails partway leaves it
				// holding the items read so far; any failure other than JSONException is rethrown
				// as RQException.
				this.tableItems = new ArrayList<TableItem>();
				for (int i = 0; i < ja.length(); i++) {
					TableItem item = new TableItem();
					item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.tableItems.add(item);
				}
			}
		}catch (JSONException je) {
		}catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		try {
			ja = jo.getJSONArray("classItemList");
			if (ja != null) {
				this.classItems = new ArrayList<ClassItem>();
				for (int i = 0; i < ja.length(); i++) {
					ClassItem item = new ClassItem();
					item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.classItems.add(item);
				}
			}
		}catch (JSONException je) {
		}catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
		try {
			ja = jo.getJSONArray("dimItemList");
			if (ja != null) {
				this.dimItems = new ArrayList<DimItem>();
				for (int i = 0; i < ja.length(); i++) {
					DimItem item = new DimItem();
					item.setParamsFromJson(JsonUtils.getJSONObject(ja.get(i)));
					this.dimItems.add(item);
				}
			}
		}catch (JSONException je) {
		}catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}
	
	public String toJsonString() throws JSONException{
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		JsonUtils.setList(jo, "tableItemList", this.tableItems);
		JsonUtils.setList(jo, "classItemList", this.classItems);
		JsonUtils.setList(jo, "dimItemList", this.dimItems);
		return jo.toString();
	}
}
