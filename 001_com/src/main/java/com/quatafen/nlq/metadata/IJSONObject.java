/*
 * Contract for objects that write themselves as JSON text and load settings from JSON.
 */
package com.quatafen.nlq.metadata;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJSONObject {

	public String toJsonString() throws JSONException;

	public void setParamsFromJson(String json);

	public void setParamsFromJson(JSONObject jo);

}
