/*
 * Conjunction word that joins conditions with AND or OR and renders as && or ||. It deep-clones
 * itself and round-trips through Java externalization and JSON, adding the relation code to the
 * base word's data.
 */
package com.quatafen.nlp.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class ConjWord extends Word {
	private static final long serialVersionUID = 1L;

	public static final int AND = 0;
	public static final int OR = 1;

	/**
	 * Defaults to 0, which equals AND, so a word built without a relation, including from a null
	 * JSON object, behaves as AND.
	 */
	private int relation; // AND|OR
	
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
	
	public static ConjWord newAnd(){
		return new ConjWord("&&", AND);
	}

	public static ConjWord newOr(){
		return new ConjWord("||", OR);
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
		word.setRelation(relation);
		return word;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		super.readExternal(in);
		// Skips the format byte that writeExternal writes as 1; the reads must stay in the same
		// order as the writes.
		in.readByte();
		relation = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
		out.writeInt(relation);
	}
	
	public ConjWord(JSONObject jo) {
		if (jo == null) {
			return;
		}
		super.setJSONObject(jo);
		relation = getInt(jo, KEY_RELATION);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(KEY_RELATION, relation);
		return jo.toString();
	}

	public String toExpression() {
		// Any relation other than AND, not just OR, yields ||; for example relation 2 renders as
		// ||.
		if (relation == AND) {
			return "&&";
		} else {
			return "||";
		}
	}
}
