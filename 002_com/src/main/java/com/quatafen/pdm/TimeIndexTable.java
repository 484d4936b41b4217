/*
 * Hash index on a pure table whose last key field is a time. The constructor chains every row into
 * a bucket by the hash of its base keys. findPos walks the bucket of the given keys, keeps rows
 * whose base keys match, and picks the one with the greatest time not after a given time, or the
 * greatest time when none is given. find maps that position to its record.
 */
package com.quatafen.pdm;

import com.quatafen.array.IArray;
import com.quatafen.dm.IndexTable;
import com.quatafen.util.HashUtil;
import com.quatafen.util.Variant;

/**
 * 带时间键的索引表：最后一个键是时间键，其它键相等的记录中
 * 找时间键不大于给定时间的最大的一条；没给时间时找时间键最大的一条
 *
 */
public class TimeIndexTable extends IndexTable {
	private PureTable table;
	private IArray[] keysArray; // 基本键的数组
	private IArray timeArray; // 时间键的数组

	private HashUtil hashUtil;
	private int[] entries; // 索引表的主数组
	private int[] links; // 哈希冲突的横向链表

	/**
	 * 构建索引
	 * @param table 纯序表
	 * @param fields 键字段的序号，最后一个是时间键
	 * @param capacity 容量
	 */
	public TimeIndexTable(PureTable table, int[] fields, int capacity) {
		this.table = table;
		int keyCount = fields.length - 1;
		keysArray = new IArray[keyCount];
		for (int k = 0; k < keyCount; ++k) {
			keysArray[k] = table.getFieldValueArray(fields[k]);
		}
		timeArray = table.getFieldValueArray(fields[keyCount]);

		hashUtil = new HashUtil(capacity);
		int len = table.length();
		entries = new int[hashUtil.getCapacity()];
		links = new int[len + 1];
		for (int i = 1; i <= len; ++i) {
			// With only the time key every row goes to bucket 0. Each row is pushed at the head of
			// its chain, so a chain is walked from the highest position down.
			int hash = keyCount > 0 ? hashUtil.hashCode(keysArray, i, keyCount) : 0;
			links[i] = entries[hash];
			entries[hash] = i;
		}
	}

	/**
	 * A single value is the base key when there is one base key, or the time bound when there is
	 * none; with more base keys nothing is found.
	 */
	public int findPos(Object key) {
		return findPos(new Object[] {key});
	}

	/**
	 * @param keys 基本键的值，可以再跟时间键的值
	 * @return 记录的位置，找不到返回0
	 */
	public int findPos(Object[] keys) {
		IArray[] keysArray = this.keysArray;
		int keyCount = keysArray.length;
		// Fewer values than base keys cannot match any row.
		if (keys.length < keyCount) {
			return 0;
		}

		// The value right after the base keys is the time bound; values beyond it are ignored.
		boolean hasTime = keys.length > keyCount;
		Object time = hasTime ? keys[keyCount] : null;
		int hash = keyCount > 0 ? hashUtil.hashCode(keys, keyCount) : 0;
		int result = 0;

		Next:
		for (int seq = entries[hash]; seq != 0; seq = links[seq]) {
			for (int k = 0; k < keyCount; ++k) {
				if (!keysArray[k].isEquals(seq, keys[k])) {
					continue Next;
				}
			}

			Object t = timeArray.get(seq);
			// E.g. rows of one key with times 1, 5, 9 and bound 6: 9 is skipped and 5 wins over 1.
			// Among rows with equal times the first one met wins, which is the highest position.
			if (hasTime && Variant.compare(t, time) > 0) {
				continue;
			}

			if (result == 0 || Variant.compare(t, timeArray.get(result)) > 0) {
				result = seq;
			}
		}

		return result;
	}

	public Object find(Object key) {
		int pos = findPos(key);
		return pos > 0 ? table.getMem(pos) : null;
	}

	public Object find(Object[] keys) {
		int pos = findPos(keys);
		return pos > 0 ? table.getMem(pos) : null;
	}
}
