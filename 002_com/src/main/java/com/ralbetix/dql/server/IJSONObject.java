package com.ralbetix.dql.server;

import org.json.JSONObject;

/**
 * 能按JSON读写的配置对象，JSON中"class"键记录对象的类名
 */
public interface IJSONObject {
	/**
	 * 从JSON对象设置内容
	 * @param json JSON对象
	 */
	public void setJson(JSONObject json) throws Exception;

	/**
	 * 取内容对应的JSON对象
	 * @return JSON对象
	 */
	public JSONObject getJson() throws Exception;
}
