/*
 * Represents a conjunction word carrying an integer relation, AND or OR. The relation is copied by
 * deepClone, externalized after the superclass data and a one-byte marker, and stored in JSON
 * under "relation".
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连词
 */
public class ConjWord extends Word {
	private static final long serialVersionUID = 1l;

	/**
	 * A new ConjWord has relation 0, which equals AND; setRelation takes any int without checking
	 * it against these constants.
	 */
	public static final int AND = 0;
	public static final int OR = 1;

	/** 关系 **/
	private int relation;

	private static final String KEY_RELATION = "relation";

	public ConjWord() {
	}

	public ConjWord(String name) {
		super(name);
	}

	public ConjWord(String name, int relation) {
		super(name);
		setRelation(relation);
	}

	@Override
	public String getWordType() {
		return "\u8fde\u8bcd";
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
		word.setRelation(relation);
		return word;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Skips the marker byte that writeExternal writes before the relation.
		in.readByte();
		relation = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeInt(relation);
	}

	/**
	 * A null object leaves relation at 0, that is AND.
	 */
	public ConjWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		relation = getInt(jo, KEY_RELATION);
	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_RELATION, relation);
		return jo.toString();
	}

}
