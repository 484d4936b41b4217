/*
 * Orders member positions of one IArray by the members at those positions; each compared object
 * must be a Number whose int value is a 1-based position.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;

import java.util.Comparator;

/**
 * 按数组成员比较位置：比较的对象是数组成员的位置（从1开始的整数）
 *
 */
public class ArrayMemberComparator implements Comparator<Object> {
	private IArray array;

	public ArrayMemberComparator(IArray array) {
		this.array = array;
	}

	public int compare(Object o1, Object o2) {
		return array.memberCompare(((Number)o1).intValue(), ((Number)o2).intValue());
	}
}
