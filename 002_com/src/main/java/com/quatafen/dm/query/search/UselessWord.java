/*
 * A word with no content beyond what Word holds: the clone, the binary form and the JSON form
 * carry only Word's fields, plus a version byte in the binary form.
 */
package com.quatafen.dm.query.search;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

public class UselessWord extends Word {
	private static final long serialVersionUID = 1L;

	public UselessWord() {
	}

	public UselessWord(String name) {
		super(name);
	}

	public String getWordType() {
		return "无效词";
	}

	public Object deepClone() {
		UselessWord word = new UselessWord();
		super.cloneWord(word);
		return word;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Only a version byte follows Word's data, and it is read and discarded to keep the stream
		// aligned.
		in.readByte();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(1);
	}

	public UselessWord(JSONObject jo) {
		if (jo == null)
			return;
		super.setJSONObject(jo);
	}

	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		return jo.toString();
	}
}
