// Stand-in for the missing calculation engine: maps hash codes to slots of a hash table of prime size.
package com.quatafen.util;

import com.quatafen.array.ArrayUtil;
import com.quatafen.array.IArray;
import com.quatafen.dm.Env;

public class HashUtil {
	private final int capacity;

	/** A table of the environment's default hash capacity. */
	public HashUtil() {
		this(Env.getDefaultHashCapacity());
	}

	public HashUtil(int capacity) {
		this.capacity = nextPrime(Math.max(capacity, 3));
	}

	private static int nextPrime(int n) {
		for (int p = n;; p++) {
			if (isPrime(p)) {
				return p;
			}
		}
	}

	private static boolean isPrime(int n) {
		if (n < 2) {
			return false;
		}
		for (int d = 2; (long) d * d <= n; d++) {
			if (n % d == 0) {
				return false;
			}
		}
		return true;
	}

	public int getCapacity() {
		return capacity;
	}

	/** Slot of a hash code, in 0 .. capacity-1. */
	public int hashCode(int h) {
		return (h & 0x7fffffff) % capacity;
	}

	/** Slot of a value; equal values give the slot of IArray.hashCode for them. */
	public int hashCode(Object key) {
		return hashCode(ArrayUtil.hashCode(key));
	}

	/** Slot of the first count key values combined (as hashCode(int[], int) of their hash codes). */
	public int hashCode(Object[] keys, int count) {
		int h = 0;
		for (int i = 0; i < count; i++) {
			h = h * 31 + ArrayUtil.hashCode(keys[i]);
		}
		return hashCode(h);
	}

	/** Slot of the values at row of the first count arrays combined. */
	public int hashCode(IArray[] arrays, int row, int count) {
		int h = 0;
		for (int i = 0; i < count; i++) {
			h = h * 31 + arrays[i].hashCode(row);
		}
		return hashCode(h);
	}

	/** Slot of the first count hash codes combined. */
	public int hashCode(int[] hashCodes, int count) {
		int h = 0;
		for (int i = 0; i < count; i++) {
			h = h * 31 + hashCodes[i];
		}
		return hashCode(h);
	}
}
