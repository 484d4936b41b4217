/*
 * Describes one dimension item: a name, a dimension name, code and display columns with their
 * titles, and an optional list of constant values. Like the other metadata items, it can be
 * deep-copied, written to a versioned binary stream, and built from or written to JSON. In JSON,
 * constants that are objects carrying a className are rebuilt as instances of that class.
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

public class DimItem implements IJSONObject, ICloneable, Externalizable{
	private static final long serialVersionUID = 1L;
	public final transient String className = DimItem.class.getName();
	/**
	 * Text fields start as empty strings; setParamsFromJson replaces each with what
	 * JsonUtils.getString returns for its key.
	 */
	private String name = "";            
	private String dimName = "";         
	private String codeCol = "";         
    private String codeTitle = "";         
    private String dispCol = "";           
    private String dispTitle = "";         
    /**
     * Elements may be null, plain JSON values, raw JSONObjects, or IJSONObject instances built by
     * setParamsFromJson.
     */
    private List<Object> constList = null; 
	
	public DimItem() {
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String n) {
		this.name = n;
	}
	
	public String getDimName() {
		return this.dimName;
	}
	
	public void setDimName(String dn) {
		this.dimName = dn;
	}
	
	public String getCodeCol() {
		return this.codeCol;
	}
	
	public void setCodeCol(String cc) {
		this.codeCol = cc;
	}
	
	public String getCodeTitle() {
		return this.codeTitle;
	}
	
	public void setCodeTitle(String ct) {
		this.codeTitle = ct;
	}
	
	public String getDispCol() {
		return this.dispCol;
	}
	
	public void setDispCol(String dc) {
		this.dispCol = dc;
	}
	
	public String getDispTitle() {
		return this.dispTitle;
	}
	
	public void setDispTitle(String dt) {
		this.dispTitle = dt;
	}

	public List<Object> getConstList() {
    	return this.constList;
    }
    
    public void setConstList(List<Object> constList) {
    	this.constList = constList;
    }
	
	/**
	 * constList is copied shallowly. The new ArrayList holds the same element objects, whatever
	 * List type the original is.
	 */
	public Object deepClone() {
		DimItem di = new DimItem();
		di.setName(this.name);
		di.setDimName(this.dimName);
		di.setCodeCol(this.codeCol);
		di.setCodeTitle(this.codeTitle);
		di.setDispCol(this.dispCol);
		di.setDispTitle(this.dispTitle);
		if (this.constList != null) {
			di.setConstList(new ArrayList<Object>(this.constList));
		}
		return di;
	}
	
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		/*
		 * for upgrading the version of the stored class format
		 */
		in.readByte();

		// Reads must follow the field order of writeExternal; constList comes back as whatever
		// List was written, or null.
		this.name = (String) in.readObject();
		this.dimName = (String) in.readObject();
		this.codeCol = (String) in.readObject();
		this.codeTitle = (String) in.readObject();
		this.dispCol = (String) in.readObject();
		this.dispTitle = (String) in.readObject();
		this.constList = (List<Object>) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		/*
		 * for upgrading the version of the stored class format
		 */
		out.writeByte(1);
		
		out.writeObject(this.name);
		out.writeObject(this.dimName);
		out.writeObject(this.codeCol);
		out.writeObject(this.codeTitle);
		out.writeObject(this.dispCol);
		out.writeObject(this.dispTitle);
		out.writeObject(this.constList);
	}
	
	/**
	 * Blank or unparsable text raises RQException, with the parse error as cause; valid text is
	 * passed on as a JSONObject.
	 */
	public void setParamsFromJson(String jsonStr) {
		if (!StringUtils.isValidString(jsonStr)) {
			MessageManager mm = ParseMessage.get();
            throw new com.quatafen.common.RQException(mm.getMessage("config.invalidJSON") + jsonStr);
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(jsonStr);
		}catch (JSONException ex) {
			MessageManager mm = ParseMessage.get();
            throw new com.quatafen.common.RQException(mm.getMessage("config.invalidJSON") + jsonStr, ex);
		}
		setParamsFromJson(jo);
	}
	
	public void setParamsFromJson(JSONObject jo) {
		// A null object leaves every field unchanged.
		if (jo == null) {
			return;
		}
		this.name = JsonUtils.getString(jo, "name");
		this.dimName = JsonUtils.getString(jo, "dimName");
		this.codeCol = JsonUtils.getString(jo, "codeCol");
		this.codeTitle = JsonUtils.getString(jo, "codeTitle");
		this.dispCol = JsonUtils.getString(jo, "dispCol");
		this.dispTitle = JsonUtils.getString(jo, "dispTitle");
		try {
			// A missing or non-array constList throws JSONException, which is swallowed, so
			// constList keeps its previous value. Other failures, such as a class that cannot be
			// found, are rethrown as RQException.
			JSONArray ja = jo.getJSONArray("constList");
			if (ja != null) {
				this.constList = new ArrayList<Object>();
				for (int i = 0; i < ja.length(); i++) {
					Object obj = ja.get(i);
					// JSON null entries become Java null, so positions in the list are kept.
					if (JSONObject.NULL.equals(obj)) {
						this.constList.add(null);
					}else if (obj instanceof JSONObject) {
						// optString yields an empty string when className is absent, so the
						// object is kept as it is.
						String className = ((JSONObject)obj).optString("className", ""); 
						if (className == null || className.isEmpty()) {
							this.constList.add(obj);
						}else {
							// The class is loaded without running its static initializers, then
							// checked to implement IJSONObject before an instance is made with its
							// no-argument constructor and filled from the same object. For
							// example, an entry written by DimItem.toJsonString carries this
							// class's name and is rebuilt as a DimItem.
							Class<?> cls = Class.forName(className, false, DimItem.class.getClassLoader());
							if (!IJSONObject.class.isAssignableFrom(cls)) {
								MessageManager mm = ParseMessage.get();
								throw new RQException(mm.getMessage("config.invalidJSON") + className);
							}
							IJSONObject iJSObj = (IJSONObject)cls.newInstance();
							iJSObj.setParamsFromJson((JSONObject)obj);
							this.constList.add(iJSObj);
						}
					}else {
						// Strings, numbers, booleans and nested arrays are kept as org.json
						// returns them.
						this.constList.add(obj);
					}
				}
			}
		}catch (JSONException je) {
		}catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}
	
	/**
	 * The className key lets a DimItem's setParamsFromJson rebuild this object by class when it
	 * appears inside a constList.
	 */
	public String toJsonString() throws JSONException{
		JSONObject jo = new JSONObject();
		jo.put("className", this.className);
		jo.put("name", this.name);
		jo.put("dimName", this.dimName);
		jo.put("codeCol", this.codeCol);
		jo.put("codeTitle", this.codeTitle);
		jo.put("dispCol", this.dispCol);
		jo.put("dispTitle", this.dispTitle);
		JsonUtils.setList(jo, "constList", this.constList);
		return jo.toString();
	}
}
