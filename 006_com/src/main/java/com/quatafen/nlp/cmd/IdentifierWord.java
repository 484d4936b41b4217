/*
 * A word naming an identifier as the inclusive character range [start, end] of a larger command
 * string. The name, text and expression are the substring covered by that range. For example,
 * command "abc" with start 1 and end 2 gives "bc" and a name length of 2. setEnd can move the end
 * to widen the range.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.Word;

import org.json.JSONException;

public class IdentifierWord extends Word {
	private int start;
	private int end;

	// 构造字段
	public IdentifierWord(String command, int start) {
		super(command);
		this.start = start;
		// With end equal to start, the name is a single character.
		this.end = start;
	}

	public IdentifierWord(String command, int start, int end) {
		super(command);
		this.start = start;
		this.end = end;
	}

	
	public IdentifierWord(String name) {
		super(name);
		this.start = 0;
		// Covers the whole string. An empty name gives end -1 and therefore an empty substring.
		this.end = name.length()-1;
	}
	
	@Override
	public String getName() {
		return name.substring(start, end + 1);
	}

	public int getNameLength() {
		return end - start + 1;
	}

	@Override
	public Object deepClone() {
		throw new RuntimeException();
	}

	@Override
	public String toJSONString() throws JSONException {
		return getName();
	}

	@Override
	public boolean isData() {
		return true;// 字段
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
	
	@Override
	public String toString() {
		return name.substring(start, end+1);
	}

	

	@Override
	public String toExpression() {
		return this.toString();
	}
}
