package com.quatafen.nlr.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类型
 *
 */
public abstract class IType extends IJSONObject implements ICloneable,Externalizable {
	//数据类型
	public static final int NUMBER=1;			//数值
	public static final int STRING=2;			//字符串
	public static final int DATE=3;			//日期
	public static final int BOOL=4;			//布尔
	
	//组织类型
	public static final int ENUM=17;			//枚举
	public static final int SEQUENCE=18;	//序列
	public static final int TABLE=19;		//表

	public static final int CELL=33;			//单元格
	public static final int FIELD=34;		//字段
	
	private String id;				//ID
	
	private static final String ID_KEY="id";
	
	/**
	 * 获取id
	 * @return String
	 */
	public String getId() {
		return id;
	}

	/**
	 * 设置id
	 * @param id id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 获取类型
	 * @return int
	 */
	public abstract int getKind();
	
	public boolean isNormalType(){
		return true;
	}

	protected void cloneType(IType other){
		other.setId(this.id);
	}
	
	/**
	 * 深度克隆
	 * @return Object
	 */
	public Object deepClone(){
		// Returns null for any subclass that does not override it.
		return null;
	}
	
	/**
	 * 读取数据
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Subclasses call this first, so the version byte and id always precede their own fields
		// in the stream.
		in.readByte(); // 版本号
		id = (String)in.readObject();
	}

	/**
	 * 写入数据
	 * @param out
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(id);
	}
	
	/**
	 * json字符串
	 * @throws JSONException
	 * @return String
	 */
	public String toJSONString() throws JSONException{
		// Returns null for any subclass that does not override it.
		return null;
	}
	
	public void setJSONObject(JSONObject json){
		if(json == null) return;
		id = getString(json, ID_KEY);
	}
	
	public void putJSONString(JSONObject json) throws JSONException{
		if(json == null) return;
		json.put(ID_KEY, id);
	}
	
	/**
	 * The same instance is always compatible, a null type only with a normal type, and any other
	 * distinct type never.
	 */
	public boolean isCompatible(IType type){
		if(this == type) return true;
		if(type == null) return isNormalType();
		return false;
	}

}
