// Stand-in for the missing calculation engine: a set of "name=value" segments separated by ';'.
package com.quatafen.common;

import java.util.LinkedHashMap;
import java.util.Set;

public class SegmentSet {
	private final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

	public SegmentSet() {
	}

	public SegmentSet(String str) {
		this(str, ';');
	}

	public SegmentSet(String str, char sep) {
		if (str == null) {
			return;
		}
		int start = 0;
		int len = str.length();
		while (start <= len) {
			int end = str.indexOf(sep, start);
			if (end < 0) {
				end = len;
			}
			String seg = str.substring(start, end).trim();
			if (seg.length() > 0) {
				int eq = seg.indexOf('=');
				if (eq < 0) {
					map.put(seg, null);
				} else {
					map.put(seg.substring(0, eq).trim(), seg.substring(eq + 1).trim());
				}
			}
			start = end + 1;
		}
	}

	public String get(String key) {
		return map.get(key);
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String k : map.keySet()) {
			if (sb.length() > 0) {
				sb.append(';');
			}
			sb.append(k);
			String v = map.get(k);
			if (v != null) {
				sb.append('=').append(v);
			}
		}
		return sb.toString();
	}
}
