package com.quatafen.dm.query.metadata;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON接口
 */
public interface IJSONObject {
	/**
	 * 得到配置信息的JSON文本
	 */
	public String toJsonString() throws JSONException;
	/**
	 * 从JSON文本设置参数
	 */
	public void setParamsFromJson(String json);
	/**
	 * 从JSON对象设置参数
	 */
	public void setParamsFromJson(JSONObject jo);
}
