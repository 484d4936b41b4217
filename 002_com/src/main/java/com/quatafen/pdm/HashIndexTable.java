/*
 * Indexes one key column of a table by hash so a value can be mapped to its record or 1-based row
 * position. A create method must run before any lookup: it fills entries with the newest row of
 * each hash bucket and links with the previous row of that bucket, 0 ending the chain. Lookups
 * hash the probe through hashUtil, walk that chain and test each row with keyArray.isEquals. The
 * Object[] and IArray[] overloads pass on only their first element.
 */
package com.quatafen.pdm;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.IndexTable;
import com.quatafen.expression.Expression;
import com.quatafen.util.HashUtil;

/**
 * 单代码的哈希索引表
 *
 */
public class HashIndexTable extends IndexTable {
	private PureTable table;
	private IArray keyArray;
	
	private HashUtil hashUtil;
	private int []entries; // 索引表的主数组
	private int []links; // 哈希冲突的横向链表
	
	/**
	 * 构造函数
	 * @param capacity 容量大小
	 */
	public HashIndexTable(int capacity) {
		hashUtil = new HashUtil(capacity);
	}

	/**
	 * 构造函数
	 * @param capacity 容量大小
	 * @param opt 选项
	 */
	public HashIndexTable(int capacity, String opt) {
		hashUtil = new HashUtil(capacity);
	}

	public int getCapacity() {
		return hashUtil.getCapacity();
	}

	/**
	 * 创建索引
	 * @param code 代码列
	 * @param keyArray 代码列的外键字段
	 */
	public void create(PureTable code, IArray keyArray) {
		int len = code.length();
		
		HashUtil hashUtil = this.hashUtil;
		// The new arrays are zero-filled, so every bucket starts empty; rows count from 1, leaving
		// 0 free as the empty and end-of-chain mark.
		int []entries = new int[hashUtil.getCapacity()];
		// len + 1 slots so row numbers 1..len index links directly.
		int []linkArray = new int[len + 1];
		
		this.table = code;
		this.keyArray = keyArray;
		this.entries = entries;
		this.links = linkArray;
		
		for (int i = 1; i <= len; ++i) {
			int hash = hashUtil.hashCode(keyArray.hashCode(i));
			
			// Each row is pushed on its bucket's head, so chains run from the highest row down;
			// e.g. rows 2 and 5 in one bucket give entries[h] = 5, links[5] = 2, links[2] = 0.
			linkArray[i] = entries[hash];
			entries[hash] = i;
		}
	}
	
	/**
	 * 创建索引
	 * @param code 代码列
	 * @param exp 代码列的外键字段
	 */
	public void create(PureTable code, Expression exp, Context ctx) {
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(code);
		// exp is evaluated with a Current over code on the stack; the finally pop runs after
		// indexing and also when either step throws.
		stack.push(current);

		try {
			IArray keyArray = exp.calculateAll(ctx);
			create(code, keyArray);
		} finally {
			stack.pop();
		}
	}

	/**
	 * 创建索引
	 * @param code 代码列
	 * @param field 代码列的外键字段索引值
	 */
	public void create(PureTable code, int field) {
		IArray keyArray = code.getFieldValueArray(field);
		create(code, keyArray);
	}

	/**
	 * 返回值等于key的记录
	 * @param key 值
	 * @return 找到的记录，找不到返回null
	 */
	public Object find(Object key) {
		int seq = hashUtil.hashCode(key);
		seq = entries[seq];
		
		// A duplicate key therefore returns its highest-numbered row.
		while (seq != 0) {
			if (keyArray.isEquals(seq, key)) {
				return table.getMem(seq);
			} else {
				seq = links[seq];
			}
		}
		
		return null;
	}
	
	public Object find(Object []keys) {
		return find(keys[0]);
	}

	/**
	 * 返回值等于key的记录的位置
	 * @param key 值
	 * @return 找到的记录的位置，找不到返回0
	 */
	public int findPos(Object key) {
		int seq = hashUtil.hashCode(key);
		seq = entries[seq];
		
		while (seq != 0) {
			if (keyArray.isEquals(seq, key)) {
				return seq;
			} else {
				seq = links[seq];
			}
		}
		
		return 0;
	}

	public int findPos(Object []keys) {
		return findPos(keys[0]);
	}

	/**
	 * 返回值等于每个key的记录的位置
	 * @param keys 值数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray keys) {
		// A null probe array yields null, not an empty position array.
		if (keys == null) return null;
		
		HashUtil hashUtil = this.hashUtil;
		IArray keyArray = this.keyArray;
		int []entries = this.entries;
		int []linkArray = this.links;
		
		int len = keys.size();
		// pos is indexed by probe row from 1; unmatched rows and pos[0] stay 0.
		int[] pos = new int[len + 1];
		for (int i = 1; i <= len; ++i) {
			int seq = hashUtil.hashCode(keys.hashCode(i));
			seq = entries[seq];
			
			while (seq != 0) {
				if (keyArray.isEquals(seq, keys, i)) {
					pos[i] = seq;
					break;
				} else {
					seq = linkArray[seq];
				}
			}
		}

		return pos;
	}

	public int[] findAllPos(IArray[] keys) {
		return findAllPos(keys[0]);
	}

	/**
	 * 返回值等于每个key的记录的位置
	 * @param keys 值数组
	 * @param signArray 值是否有效数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray keys, BoolArray signArray) {
		if (keys == null) return null;
		
		HashUtil hashUtil = this.hashUtil;
		IArray keyArray = this.keyArray;
		int []entries = this.entries;
		int []linkArray = this.links;
		
		int len = keys.size();
		int[] pos = new int[len + 1];
		// sign is read at the same 1-based index i; rows it marks false are not looked up and keep
		// 0.
		boolean []sign = signArray.isTrue().getDatas(); 
		for (int i = 1; i <= len; ++i) {
			if (sign[i]) {
				int seq = hashUtil.hashCode(keys.hashCode(i));
				seq = entries[seq];

				while (seq != 0) {
					if (keyArray.isEquals(seq, keys, i)) {
						pos[i] = seq;
						break;
					} else {
						seq = linkArray[seq];
					}
				}
			}
		}

		return pos;
	}

	public int[] findAllPos(IArray[] keys, BoolArray signArray) {
		return findAllPos(keys[0], signArray);
	}

	/**
	 * 返回值等于key的记录的位置
	 * @param key 值
	 * @param out 记录位置结果集
	 */
	public void findPos(Object key, IntArray out) {
		int seq = hashUtil.hashCode(key);
		seq = entries[seq];
		
		// Unlike findPos(Object), this walk does not stop at a match, so out receives every
		// matching row, highest first.
		while (seq != 0) {
			if (keyArray.isEquals(seq, key)) {
				out.addInt(seq);
			}
			
			seq = links[seq];
		}
	}
	
	public void findPos(Object []keys, IntArray out) {
		findPos(keys[0], out);
	}
}
