/*
 * Maps display strings to real values for a named dimension and looks them up in both directions.
 * The forward lookup is a hash lookup, and re-adding a display value replaces its real value. The
 * reverse lookup scans the entries and returns the first key whose value equals the argument. When
 * several keys share a value, which one is returned depends on HashMap iteration order, and no
 * match gives null.
 */
package com.quatafen.nlp.cmd;

import java.util.HashMap;
import java.util.Iterator;

public class Dimension {
	private String name;
	private HashMap<String, Object> nameValueMap = new HashMap<String, Object>();

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	public void addRow(String dispValue,Object realValue) {
		nameValueMap.put(dispValue, realValue);
	}
	
	public Object getRealValue(String dispValue) {
		return nameValueMap.get(dispValue);
	}
	

	public String getDispValue(Object realValue) {
		Iterator<String> keys = nameValueMap.keySet().iterator();
		while(keys.hasNext()) {
			String disp = keys.next();
			Object code = nameValueMap.get(disp);
			if(code.equals(realValue)) {
				return disp;
			}
		}
		return null;
	}
	
	public boolean isDimNameEquals(String dimName) {
		return name.equals(dimName);
	}
}
