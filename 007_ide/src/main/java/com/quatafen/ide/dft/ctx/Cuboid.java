/*
 * Keeps a cuboid's name, key list and expression list, and renders them together with a file name
 * as an SPL cuboid call.
 */
package com.quatafen.ide.dft.ctx;

import com.quatafen.common.Escape;

import java.util.ArrayList;

public class Cuboid {
	String name;
	ArrayList<String> keys;
	ArrayList<String> exps;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setKeys(ArrayList<String> keys) {
		this.keys = keys;
	}

	public ArrayList<String> getKeys() {
		return keys;
	}

	public void setExps(ArrayList<String> exps) {
		this.exps = exps;
	}

	public ArrayList<String> getExps() {
		return exps;
	}

	public String getSPLExp(String fullName) {
		StringBuffer sb = new StringBuffer();
		sb.append("cuboid(file(");
		sb.append(Escape.addEscAndQuote(fullName) + ")");
		// Each key is preceded by a comma after the file argument, while expressions are only
		// separated by commas. Keys [a,b] and exps [sum(x)] give cuboid(file(<quoted
		// name>),a,b;sum(x)). Both lists must be set.
		int c = keys.size();
		for (int i = 0; i < c; i++) {
			sb.append(",");
			sb.append(keys.get(i));
		}
		sb.append(";");
		c = exps.size();
		for (int i = 0; i < c; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(exps.get(i));
		}
		sb.append(")");
		return sb.toString();
	}
}
