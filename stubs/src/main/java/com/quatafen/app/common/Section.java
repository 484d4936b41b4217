// Stand-in for the missing calculation engine: a list of names, read from and written to separated text.
package com.quatafen.app.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

public class Section implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ArrayList<String> list = new ArrayList<String>();
	private final boolean repeatable;
	private final char sep;

	public Section() {
		this(false);
	}

	/** @param repeatable true: the same name may be added more than once */
	public Section(boolean repeatable) {
		this.repeatable = repeatable;
		this.sep = ',';
	}

	public Section(String str) {
		this(str, ',');
	}

	public Section(String str, boolean repeatable) {
		this(str, ',', repeatable);
	}

	public Section(String str, char sep) {
		this(str, sep, false);
	}

	public Section(String str, char sep, boolean repeatable) {
		this.repeatable = repeatable;
		this.sep = sep;
		if (str == null) {
			return;
		}
		com.quatafen.common.ArgumentTokenizer at = new com.quatafen.common.ArgumentTokenizer(str, sep);
		while (at.hasMoreTokens()) {
			String s = at.nextToken().trim();
			if (s.length() > 0) {
				addSection(s);
			}
		}
	}

	public Section(String[] items) {
		this(items, false);
	}

	public Section(String[] items, boolean repeatable) {
		this.repeatable = repeatable;
		this.sep = ',';
		if (items != null) {
			for (String s : items) {
				addSection(s);
			}
		}
	}

	/** Adds the name; without repeats, a name already held is not added again. */
	public void addSection(String s) {
		if (repeatable || !list.contains(s)) {
			list.add(s);
		}
	}

	public void removeSection(String s) {
		list.remove(s);
	}

	public boolean containsSection(String s) {
		return list.contains(s);
	}

	public int indexOf(String s) {
		return list.indexOf(s);
	}

	public int size() {
		return list.size();
	}

	public String get(int i) {
		return list.get(i);
	}

	public String getSection(int i) {
		return list.get(i);
	}

	public void clear() {
		list.clear();
	}

	public String[] toStringArray() {
		return list.toArray(new String[list.size()]);
	}

	public Vector<String> toVector() {
		return new Vector<String>(list);
	}

	public String toSectionString() {
		return toSectionString(sep);
	}

	public String toSectionString(char c) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				sb.append(c);
			}
			sb.append(list.get(i));
		}
		return sb.toString();
	}

	public String toString() {
		return toSectionString();
	}
}
