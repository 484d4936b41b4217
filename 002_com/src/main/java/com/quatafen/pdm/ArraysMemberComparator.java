/*
 * Orders 1-based member positions by several IArrays in turn, as a sort on several keys: the first
 * array whose members differ decides, and positions equal in every array compare as 0.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;

import java.util.Comparator;

/**
 * 按多个数组的成员依次比较位置：比较的对象是数组成员的位置（从1开始的整数），
 * 前面的数组成员相等时再比较后面的数组
 *
 */
public class ArraysMemberComparator implements Comparator<Object> {
	private IArray[] arrays;

	public ArraysMemberComparator(IArray[] arrays) {
		this.arrays = arrays;
	}

	public int compare(Object o1, Object o2) {
		int i1 = ((Number)o1).intValue();
		int i2 = ((Number)o2).intValue();
		for (IArray array : arrays) {
			int cmp = array.memberCompare(i1, i2);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}
}
