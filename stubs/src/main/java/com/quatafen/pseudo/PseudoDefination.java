// Stand-in for the missing calculation engine: the definition of a pseudo table (name, file,
// zone or key, columns).
package com.quatafen.pseudo;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;

public class PseudoDefination {
	private String name;
	private Object file; // a file name, or a sequence of them
	private Sequence zone;
	private String key; // key field names separated by commas, a time key marked @t
	private String[] keys;
	private List<PseudoColumn> columns;

	public PseudoDefination() {
	}

	/** Reads the definition record: fields name, file, zone, key, column (records of columns). */
	public PseudoDefination(BaseRecord rec) {
		name = (String)getFieldValue(rec, "name");
		file = getFieldValue(rec, "file");
		Object z = getFieldValue(rec, "zone");
		zone = z instanceof Sequence ? (Sequence)z : null;
		Object k = getFieldValue(rec, "key");
		if (k instanceof Sequence) {
			Sequence s = (Sequence)k;
			keys = new String[s.length()];
			for (int i = 1; i <= s.length(); ++i) keys[i - 1] = String.valueOf(s.getMem(i));
		} else if (k != null) {
			key = k.toString();
		}
		Object cols = getFieldValue(rec, "column");
		if (cols instanceof Sequence) {
			Sequence s = (Sequence)cols;
			columns = new ArrayList<PseudoColumn>();
			for (int i = 1; i <= s.length(); ++i) {
				Object c = s.getMem(i);
				if (c instanceof BaseRecord) columns.add(new PseudoColumn((BaseRecord)c));
			}
		}
	}

	/** The value of the named field of rec, null when rec has no such field. */
	public static Object getFieldValue(BaseRecord rec, String field) {
		int i = rec.getFieldIndex(field);
		return i < 0 ? null : rec.getNormalFieldValue(i);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getFile() {
		return file;
	}

	public void setFile(Object file) {
		this.file = file;
	}

	public Sequence getZone() {
		return zone;
	}

	public void setZone(Sequence zone) {
		this.zone = zone;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String[] getKeys() {
		return keys;
	}

	public void setKeys(String[] keys) {
		this.keys = keys;
	}

	public List<PseudoColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<PseudoColumn> columns) {
		this.columns = columns;
	}

	/** The key field names, without time key marks. */
	public String[] getKeyNames() {
		if (keys != null) return keys;
		if (key == null || key.trim().length() == 0) return null;
		String[] names = key.split(",");
		for (int i = 0; i < names.length; ++i) {
			String n = names[i].trim();
			int at = n.indexOf('@');
			names[i] = at == -1 ? n : n.substring(0, at);
		}
		return names;
	}
}
