/*
 * A conjunction word carrying either AND (0) or OR (1). The relation is persisted after the base
 * word's data, both through Externalizable and through JSON, and the word renders as && or || in
 * expressions.
 */
package com.quatafen.nlr.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连词
 * 
 */
public class ConjWord extends Word {
	private static final long serialVersionUID = 1L;

	// 和条件关系
	public static final int AND = 0;
	public static final int OR = 1;

	/**
	 * Defaults to 0, which is AND, when a constructor does not set it.
	 */
	private int relation;
	
	private static final String JSON_RELATION = "relation";
	
	public ConjWord() {
	}
	
	public ConjWord(String name) {
		super(name);
	}
	
	public ConjWord(String name, int relation) {
		super(name);
		setRelation(relation);
	}
	
	/**
	 * Builds a ready-made AND conjunction whose name is the "&&" operator itself.
	 */
	public static ConjWord newAnd() {
		return new ConjWord("&&", AND);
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
		ConjWord word = new ConjWord();
		super.cloneWord(word);
		word.setRelation(this.relation);
		return word;
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The version byte is read but not checked. The read order is base data, version, then
		// relation, matching writeExternal.
		in.readByte(); // version
		relation = in.readInt();
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1); // version
		out.writeInt(relation);
	}
	
	/**
	 * A null object leaves the word at its defaults, with relation AND.
	 */
	public ConjWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		relation = getInt(jo, JSON_RELATION);
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(JSON_RELATION,  relation);
		return jo.toString();
	}
	
	public String toExpression(boolean ifAddDsName) {
		// Any value other than AND renders as "||", so a relation of 5 gives "||". ifAddDsName has
		// no effect here.
		if (relation == AND) {
			return "&&";
		} else {
			return "||";
		}
	}
}
