/*
 * Collects shared constant declarations for generated code and hands out increasing ids starting
 * at 1. toString emits each non-null item followed by a semicolon and a line separator, or an
 * empty string when nothing was added.
 */
package com.quatafen.compile;

import java.util.ArrayList;
import java.util.List;

public class ConstPool {
	protected List<LineItem> constVars = new ArrayList<>(128);
	private int id = 0;

	public synchronized int generateNextId() {
		return ++id;
	}

	public synchronized void addItem(LineItem item) {
		constVars.add(item);
	}

	public List<LineItem> getConstVars() {
		return constVars;
	}

	public String toString() {
		if(constVars == null || constVars.isEmpty()) return "";
		
		StringBuilder result = new StringBuilder();
		for (LineItem item : constVars) {
			if (item != null) {
				result.append(item.toString()).append(";").append(System.lineSeparator());
			}
		}
		return result.toString();
	}
}
