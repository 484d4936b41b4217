// Stand-in for the missing calculation engine: an ordered list of Params (0-based).
package com.quatafen.dm;

import java.io.Serializable;
import java.util.ArrayList;

public class ParamList implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<Param> params = new ArrayList<Param>();

	public int count() {
		return params.size();
	}

	public Param get(int index) {
		return params.get(index);
	}

	public Param get(String name) {
		for (Param p : params) {
			if (p.getName() != null && p.getName().equals(name)) return p;
		}
		return null;
	}

	public void add(Param param) {
		params.add(param);
	}

	public void addAll(ParamList other) {
		if (other != null) params.addAll(other.params);
	}

	public void add(int index, Param param) {
		params.add(index, param);
	}

	public Param remove(String name) {
		Param p = get(name);
		if (p != null) params.remove(p);
		return p;
	}

	public Param remove(int index) {
		return params.remove(index);
	}

	public void clear() {
		params.clear();
	}
}
