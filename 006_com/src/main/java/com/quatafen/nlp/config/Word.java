package com.quatafen.nlp.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单词基类。
 * 
 */
public abstract class Word extends IJSONObject implements Comparable<Object>,
		ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;
	public static final String WORD_SEP = ","; // 单词之间的分隔符

	/**
	 * Position of a word relative to its operands. RelationWord treats middle as "between".
	 */
	public static final int PS_LEFT = 1;
	public static final int PS_RIGHT = 2;
	public static final int PS_MIDDLE = 3;
	public static final int PS_NONE = 4;

	protected String name; // 关键字

	private static final String KEY_NAME = "name";

	public Word() {
	}

	public Word(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNameLength() {
		// name must be non-null.
		return name.length();
	}

	public boolean equals(Object obj) {
		// Equality follows name comparison only, so two words of different subclasses with the
		// same name are equal. Any other type than Word or String is never equal.
		if (!(obj instanceof Word) && !(obj instanceof String)) {
			return false;
		}
		if (compareTo(obj) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public int hashCode() {
		// Equality is decided by Lexicon.compare, so every word shares one hash value to stay
		// consistent with equals.
		return 0;
	}

	public int compareTo(Object obj) {
		String str = null;
		if (obj instanceof Word) {
			str = ((Word) obj).name;
		} else {
			// Any argument that is neither a Word nor a String throws ClassCastException.
			str = (String) obj;
		}
		return Lexicon.compare(this.name, str);
	}

	/**
	 * 预处理，如拼装连接的结构或日期等
	 * 
	 * @param lexicon
	 *            Lexicon
	 */
	public void prepare(Lexicon lexicon) {
	}

	protected void cloneWord(Word word) {
		word.setName(name);
	}

	/**
	 * 恢复时需要调用此
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Skips the version byte. Subclasses read their own version byte after calling this,
		// matching writeExternal.
		in.readByte();
		this.name = (String) in.readObject();
	}

	/**
	 * 序列化时需要调用此
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // version
		out.writeObject(name);
	}

	public void setJSONObject(JSONObject jo) {
		// A null object leaves the name unchanged.
		if (jo == null) {
			return;
		}
		this.name = getString(jo, KEY_NAME);
	}

	public void putJSONString(JSONObject jo) throws JSONException {
		if (jo == null) {
			return;
		}
		jo.put(KEY_NAME, this.name);
	}

	/**
	 * 是否是常数
	 * 
	 * @return boolean
	 */
	public boolean isConst() {
		return false;
	}

	public boolean isData() {
		return false;
	}

	public boolean isNumber() {
		return false;
	}

	public IType getValueType() {
		return null;
	}

	/**
	 * 返回当前单词的表达式。只对语言可以获取的单词有效。
	 * 
	 * @return String
	 */
	public abstract String toExpression();

	public boolean isDot() {
		return false;
	}

	/**
	 * 返回单词的自然语言描述
	 * @param isEnglish boolean
	 * @return String
	 */
	public String toString(boolean isEnglish) {
		return name;
	}

}
