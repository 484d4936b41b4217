/*
 * Base for the lexicon's type descriptors: each subclass reports a numeric kind through getKind,
 * while the shared id string names the type and is what isType matches against. The id travels
 * through Java externalization and through JSON under the key id. cloneType copies it into another
 * instance.
 */
package com.quatafen.nlp.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IType extends IJSONObject implements ICloneable, Externalizable {
	public static final int NUMBER = 1;		// 数值型
	public static final int STRING = 2;		// 字符串
	public static final int DATE = 3;		// 时间型
	public static final int BOOL = 4;		// 逻辑
	public static final int ENUM = 17;		// 枚举型
	public static final int SEQUENCE = 18;	// 均质序列
	public static final int TABLE = 19;
	public static final int IDENT = 20;
	public static final int EXP = 34;
	public static final int CONDITION = 35;
	
    private String id;		// 类型名，string,date等关键字
    
    private static final String KEY_ID = "id";

    /**
     * 返回id
     * 
     * @return
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * id must be set beforehand, because a null id throws NullPointerException here.
     */
    public boolean isType(String name) {
    	return id.equals(name);
    }
       
    public abstract int getKind();

    /**
     * 判断是否为DateType或NumberType等普通类型
     * 
     * @return
     */
    public boolean isNormalType() {
    	return false;
    }
    
    protected void cloneType(IType type) {
    	setId(type.getId());
    }
    
    public Object deepClone() {
        return null;
    }
    
    /**
     * Reads back, and discards, the version byte that writeExternal writes before the id; the two
     * methods must keep the same field order.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    	@SuppressWarnings("unused")
		byte v = in.readByte();
    	id = (String)in.readObject();
    }

    public void writeExternal(ObjectOutput out) throws IOException {
    	out.writeByte(1);
    	out.writeObject(id);
    }
    
    public String toJSONString() throws JSONException {
		return null;
	}
	
	/**
	 * 
	 * @param jo 包含id的JSONObject
	 */
	public void setJSONObject(JSONObject jo) {
		if (jo == null) return;
		this.id = getString(jo, KEY_ID);
	}
	
	/**
	 * 把id写入jo
	 * @throws JSONException
	 */
	public void putJSONString(JSONObject jo) throws JSONException {
		if (jo == null) return;
		jo.put(KEY_ID, id);
	}

	/**
	 * The same instance is always compatible; a null other is compatible only when this type
	 * reports itself as normal, which the base class never does.
	 */
	public boolean isCompatible(IType other) {
		if (this == other) {
			return true;
		} else if (other == null) {
			return isNormalType();
		} else {
			return false;
		}
	}

}
