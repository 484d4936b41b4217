// Stand-in for the missing calculation engine: an index from key values to member positions.
package com.quatafen.dm;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;

public abstract class IndexTable {
	/** Position of the member with the key, 0 when there is none. */
	public abstract int findPos(Object key);

	public abstract int findPos(Object[] keys);

	public abstract Object find(Object key);

	public abstract Object find(Object[] keys);

	public int[] findAllPos(IArray keys) {
		int n = keys.size();
		int[] result = new int[n + 1];
		for (int i = 1; i <= n; ++i) result[i] = findPos(keys.get(i));
		return result;
	}

	public int[] findAllPos(IArray keys, BoolArray signArray) {
		int n = keys.size();
		int[] result = new int[n + 1];
		for (int i = 1; i <= n; ++i) {
			if (signArray.isTrue(i)) result[i] = findPos(keys.get(i));
		}
		return result;
	}

	public int[] findAllPos(IArray[] keys) {
		int n = keys[0].size();
		int[] result = new int[n + 1];
		for (int i = 1; i <= n; ++i) result[i] = findPos(row(keys, i));
		return result;
	}

	public int[] findAllPos(IArray[] keys, BoolArray signArray) {
		int n = keys[0].size();
		int[] result = new int[n + 1];
		for (int i = 1; i <= n; ++i) {
			if (signArray.isTrue(i)) result[i] = findPos(row(keys, i));
		}
		return result;
	}

	private static Object[] row(IArray[] keys, int i) {
		Object[] vals = new Object[keys.length];
		for (int k = 0; k < keys.length; ++k) vals[k] = keys[k].get(i);
		return vals;
	}
}
