/*
 * A named field defined by an expression string and a data-type code, stored through
 * Externalizable and JSON. prepare binds it to its table and tokenizes the expression, and
 * getExpNode then scans those tokens against that table, so prepare must run first. The table and
 * tokens are neither serialized nor copied by deepClone, so a copy or a deserialized instance
 * needs prepare again.
 */
package com.quatafen.nlq.metadata;

import com.quatafen.common.ICloneable;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.dql.ExpNode;
import com.quatafen.nlq.dql.TableNode;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class AliasField implements IJSONObject, ICloneable, IField, Externalizable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String exp;
	private int dataType = 0;
	private transient Table table = null;
	private transient Token[] tokens;

	public AliasField() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExp() {
		return exp;
	}

	public void setExp(String exp) {
		this.exp = exp;
	}

	public int getDataType() {
		return dataType;
	}

	public void setDataType(int type) {
		this.dataType = type;
	}

	public Object deepClone() {
		AliasField f = new AliasField();
		f.setName(name);
		f.setExp(exp);
		f.setDataType(dataType);
		return f;
	}

	/**
	 * Must read in the order writeExternal writes: a version byte that is discarded, then name,
	 * exp and dataType.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		name = (String) in.readObject();
		exp = (String) in.readObject();
		dataType = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);// 版本号
		out.writeObject(name);
		out.writeObject(exp);
		out.writeInt(dataType);
	}

	/**
	 * A blank or unparsable string raises RQException quoting the text.
	 */
	public void setParamsFromJson(String json) {
		if (!StringUtils.isValidString(json))
			throw new RQException("无效的json串:" + json);
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException ex) {
			throw new RQException("无效的json串:" + json, ex);
		}
		setParamsFromJson(jo);
	}

	/**
	 * exp comes from the exp key, else from source, and stays unchanged if neither exists. A type
	 * key is taken as is, while the older dataType key holds an SQL type that LogicMetaData
	 * converts.
	 */
	public void setParamsFromJson(JSONObject jo) {
		if (jo == null)
			return;
		name = JsonUtils.getString(jo, "name");
		if (jo.has("exp"))
			exp = JsonUtils.getString(jo, "exp");
		else if (jo.has("source"))
			exp = JsonUtils.getString(jo, "source");
		if (jo.has("type")) {
			dataType = JsonUtils.getInt(jo, "type");
		} else if (jo.has("dataType")) { //兼容旧元数据
			int sqlType = JsonUtils.getInt(jo, "dataType");
			dataType = LogicMetaData.getTypeBySQLType(sqlType);
		}
	}

	/**
	 * Always writes type, so reading the result back takes the first type branch of
	 * setParamsFromJson.
	 */
	public String toJsonString() throws JSONException {
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("exp", exp);
		jo.put("type", dataType);
		return jo.toString();
	}

	void prepare(Table table) {
		this.table = table;
		this.tokens = Tokenizer.parse(exp);
	}

	public Table getRefTable() {
		return null;
	}

	public Table getTable() {
		return table;
	}

	public Field getDim() {
		return null;
	}

	/***
	 * field name equal with fieldName ?
	 */
	public boolean isEquals(String fieldName) {
		return LogicMetaData.equalSymbol(name, fieldName);
	}

	public boolean isPrimary() {
		return false;
	}

	public boolean isRefField() {
		return false;
	}

	public boolean isJoined() {
		return false;
	}

	/**
	 * Codes 1 to 7 count, so type 4 gives true and type 0 gives false.
	 */
	public boolean isAggrField() {
		return dataType >= 1 && dataType <= 7;
	}

	/**
	 * Builds a fresh TableNode on each call and scans the whole token array.
	 */
	public ExpNode getExpNode() {
		TableNode tableNode = new TableNode(table);
		return DQLUtils.scanExp(tableNode, tokens, 0, tokens.length);
	}
}
