package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of all lexicon words; identity and ordering rest solely on name, compared through
 * Lexicon.collate.
 */
public abstract class Word extends IJSONObject implements Comparable<Object>, ICloneable, Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * 词语的语法位置：左侧、右侧、中间或无
	 */
	public static final int PS_LEFT = 1;
	public static final int PS_RIGHT = 2;
	public static final int PS_MIDDLE = 3;
	public static final int PS_NONE = 4;

	protected String name;// 唯一id

	private static final String NAME_KEY = "name";

	public Word() {
	}

	public Word(String name) {
		this.name = name;
	}

	public abstract String getWordType();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Equality accepts a Word or a String and matches by name, so a word can equal a plain name.
	 * Any other type is never equal. hashCode is not overridden.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Word) && !(o instanceof String))
			return false;
		return compareTo(o) == 0;
	}

	public int compareTo(Object o) {
		String name2;
		if (o instanceof Word) {
			name2 = ((Word) o).name;
		} else {
			name2 = (String) o;
		}
		return Lexicon.collate(name, name2);
	}

	protected void cloneWord(Word word) {
		word.setName(name);
	}

	/**
	 * The version byte is read and ignored; subclasses append their own data after this.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		this.name = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1); // 版本号
		out.writeObject(this.name);
	}

	/**
	 * Does nothing here; subclasses may override it to resolve references against the lexicon.
	 */
	protected void prepare(Lexicon lexicon) {
	}

	public TableView getTableView() {
		return null;
	}

	public FieldCluster getFieldCluster() {
		return null;
	}

	public FieldCluster getLimitFieldCluster() {
		return null;
	}

	public TableView getDimFieldRefTable() {
		return null;
	}

	public void setJSONObject(JSONObject jo) {
		if (jo == null)
			return;
		this.name = getString(jo, NAME_KEY);
	}

	public void putJSONString(JSONObject jo) throws JSONException {
		if (jo == null)
			return;
		jo.put(NAME_KEY, this.name);
	}

	public boolean ifNeedClusterWord() {
		return false;
	}

}
