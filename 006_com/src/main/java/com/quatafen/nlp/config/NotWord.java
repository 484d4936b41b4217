/*
 * A negation word whose expression form is the '!' operator. Its serialized forms carry only the
 * base word data, plus a version byte after it in the stream form.
 */
package com.quatafen.nlp.config;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 否定词语
 *
 */
public class NotWord extends Word {
	private static final long serialVersionUID = 1L;

	public NotWord() {
	}

	public NotWord(String word) {
		super(word);
	}
	
	public Object deepClone() {
		NotWord w = new NotWord();
		super.cloneWord(w);
		return w;
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		super.readExternal(in);
		// Version byte read and ignored, matching the one writeExternal adds after the base word.
		in.readByte(); //version
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		super.writeExternal(out);
		out.writeByte(1);		//version
	}

	//WORD-------------------------------------------
	public NotWord(JSONObject json) {
		if (json == null) return;
		super.setJSONObject(json);
	}

	public String toJSONString() throws JSONException {
		JSONObject json = new JSONObject();
		
		super.putJSONString(json);
		
		return json.toString();
	}
	
	public String toExpression() {
		return "!";
	}
}
