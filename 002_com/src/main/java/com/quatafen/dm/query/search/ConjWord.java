/*
 * Conjunction word that carries a relation, AND or OR, used by phrases to choose how their
 * conditions are joined. It clones, externalizes and converts to JSON; the relation is stored
 * after the base word's fields in each format.
 */
package com.quatafen.dm.query.search;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连词，如：“且”
 * 
 */
public class ConjWord extends Word {
	private static final long serialVersionUID = 0x01;
	/**
	 * Relation codes. The relation field defaults to 0, so a ConjWord whose relation is never set
	 * means AND.
	 */
	public static final int AND = 0;
	public static final int OR = 1;

	// AND 表示两项运算关系为 且，OR表示两项运算关系为 或
	private int relation;

	public ConjWord() {
	}

	public ConjWord(String name) {
		super(name);
	}

	public ConjWord(String name, int relation) {
		super(name);
		setRelation(relation);
	}

	public String getWordType() {
		return "连词";
	}

	public int getRelation() {
		return relation;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	public Object deepClone() {
		ConjWord cloneWord = new ConjWord();
		// Base word fields are copied first, then the relation.
		super.cloneWord(cloneWord);
		cloneWord.setRelation(this.relation);
		return cloneWord;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// 版本号
		in.readByte();
		relation = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// 版本号
		out.writeByte(1);
		out.writeInt(relation);
	}

	// --------------------------------------------------------------------------
	private static final String RELATION_KEY ="relation";
	
	public ConjWord(JSONObject jo) {
		// A null object leaves the word empty with relation 0, which is AND.
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		relation = getInt(jo, RELATION_KEY);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(RELATION_KEY, relation);
		return jo.toString();
	}
}
