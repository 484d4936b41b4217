/*
 * Indexes a table by several key columns at once, hashing each row's values across all key arrays
 * together. A create method must run before any lookup: it fills entries with the newest row of
 * each hash bucket and links with the previous row of that bucket, with 0 ending the chain.
 * Lookups hash the probe keys, walk the chain and accept a row only when every key array equals
 * its probe value. The single-value find, findPos and findAllPos overloads throw RuntimeException.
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
 * 代码列为数组的哈希索引表
 *
 */
public class HashArrayIndexTable extends IndexTable {
	private PureTable table;
	private IArray []keysArray;
	
	protected HashUtil hashUtil;
	private int []entries; // 索引表的主数组
	private int []links; // 哈希冲突的横向链表
	
	/**
	 * 构造函数
	 * @param capacity 容量大小
	 */
	public HashArrayIndexTable(int capacity) {
		hashUtil = new HashUtil(capacity);
	}

	/**
	 * 构造函数
	 * @param capacity 容量大小
	 * @param opt 选项
	 */
	public HashArrayIndexTable(int capacity, String opt) {
		hashUtil = new HashUtil(capacity);
	}

	public int getCapacity() {
		return hashUtil.getCapacity();
	}

	/**
	 * 创建索引
	 * @param code 代码列
	 * @param keysArray 代码列的外键字段数组
	 */
	public void create(PureTable code, IArray []keysArray) {
		int len = code.length();
		int keyCount = keysArray.length;
		
		HashUtil hashUtil = this.hashUtil;
		// Zero-filled arrays start every bucket empty; rows count from 1, so 0 marks an empty
		// bucket or a chain end, and links gets len + 1 slots.
		int []entries = new int[hashUtil.getCapacity()];
		int []linkArray = new int[len + 1];
		
		this.table = code;
		this.keysArray = keysArray;
		this.entries = entries;
		this.links = linkArray;
		
		for (int i = 1; i <= len; ++i) {
			int hash = hashUtil.hashCode(keysArray, i, keyCount);
			
			// Rows are pushed on their bucket's head in ascending order; e.g. rows 3 and 7 in one
			// bucket give entries[h] = 7, links[7] = 3, links[3] = 0, so row 7 is tried first.
			linkArray[i] = entries[hash];
			entries[hash] = i;
		}
	}
	
	/**
	 * 创建索引
	 * @param code 代码列
	 * @param exps 代码列的外键表达式数组
	 * @param ctx 计算上下文
	 */
	public void create(PureTable code, Expression []exps, Context ctx) {
		IArray keysArray[] = new IArray[exps.length];

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(code);
		// The expressions are evaluated against code's rows while its Current is on the stack; the
		// stack is popped before indexing, so create runs outside that frame.
		stack.push(current);

		try {
			for (int k = 0; k < keysArray.length; ++k) {
				keysArray[k] = exps[k].calculateAll(ctx);
			}
		} finally {
			stack.pop();
		}

		create(code, keysArray);
	}

	/**
	 * 创建索引
	 * @param code 代码列
	 * @param fields 代码列的外键字段索引值数组
	 */
	public void create(PureTable code, int []fields) {
		int keyCount = fields.length;
		IArray []keysArray = new IArray[keyCount];
		for (int k = 0; k < keyCount; ++k) {
			// fields are column indexes of code; their value arrays become the key arrays.
			keysArray[k] = code.getFieldValueArray(fields[k]);
		}

		create(code, keysArray);
	}
	
	/**
	 * 返回值等于key的记录
	 * @param key 值
	 * @return 找到的记录，找不到返回null
	 */
	public Object find(Object key) {
		throw new RuntimeException();
	}
	
	/**
	 * 返回值等于关键字的记录
	 * @param keys 关键字数组
	 * @return
	 */
	public Object find(Object []keys) {
		IArray []keysArray = this.keysArray;
		int keyCount = keysArray.length;
		// keyCount comes from the indexed key arrays, so keys must hold at least that many values.
		int seq = hashUtil.hashCode(keys, keyCount);
		
		seq = entries[seq];
		// At the first key that differs, continue Next moves down the chain; only a row matching
		// all keyCount keys is returned, the highest such row first.
		Next:
		while (seq != 0) {
			for (int k = 0; k < keyCount; ++k) {
				if (!keysArray[k].isEquals(seq, keys[k])) {
					seq = links[seq];
					continue Next;
				}
			}

			return table.getMem(seq);
		}
		
		return null;
	}
	
	/**
	 * 返回值等于key的记录的位置
	 * @param key 值
	 * @return 找到的记录的位置，找不到返回0
	 */
	public int findPos(Object key) {
		throw new RuntimeException();
	}
	
	/**
	 * 返回值等于关键字的记录的位置
	 * @param keys 关键字数组
	 * @return
	 */
	public int findPos(Object []keys) {
		IArray []keysArray = this.keysArray;
		int keyCount = keysArray.length;
		int seq = hashUtil.hashCode(keys, keyCount);
		
		seq = entries[seq];
		Next:
		while (seq != 0) {
			for (int k = 0; k < keyCount; ++k) {
				if (!keysArray[k].isEquals(seq, keys[k])) {
					seq = links[seq];
					continue Next;
				}
			}

			return seq;
		}
		
		return 0;
	}
	
	/**
	 * 返回值等于每个key的记录的位置
	 * @param key 值数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray key) {
		throw new RuntimeException();
	}
	
	public int[] findAllPos(IArray[] keys) {
		HashUtil hashUtil = this.hashUtil;
		int []entries = this.entries;
		int []linkArray = this.links;
		IArray []keysArray = this.keysArray;
		
		int keyCount = keys.length;		
		// Here keyCount comes from the probe arrays and len from keys[0]; pos[i] stays 0 when
		// probe row i matches no row.
		int len = keys[0].size();
		int[] pos = new int[len + 1];
		for (int i = 1; i <= len; ++i) {
			int seq = hashUtil.hashCode(keys, i, keyCount);
			
			seq = entries[seq];
			Next:
			while (seq != 0) {
				for (int k = 0; k < keyCount; ++k) {
					// Compares indexed row seq with probe row i of the same key column.
					if (!keysArray[k].isEquals(seq, keys[k], i)) {
						seq = linkArray[seq];
						continue Next;
					}
				}

				pos[i] = seq;
				break;
			}
		}

		return pos;
	}
	
	/**
	 * 返回值等于每个key的记录的位置
	 * @param key 值数组
	 * @param signArray 值是否有效数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray key, BoolArray signArray) {
		throw new RuntimeException();
	}

	public int[] findAllPos(IArray[] keys, BoolArray signArray) {
		HashUtil hashUtil = this.hashUtil;
		int []entries = this.entries;
		int []linkArray = this.links;
		IArray []keysArray = this.keysArray;
		
		int keyCount = keys.length;
		int len = keys[0].size();
		int[] pos = new int[len + 1];
		for (int i = 1; i <= len; ++i) {
			// Probe rows not marked true in signArray are skipped and keep position 0.
			if (signArray.isTrue(i)) {
				int seq = hashUtil.hashCode(keys, i, keyCount);

				seq = entries[seq];
				Next:
				while (seq != 0) {
					for (int k = 0; k < keyCount; ++k) {
						if (!keysArray[k].isEquals(seq, keys[k], i)) {
							seq = linkArray[seq];
							continue Next;
						}
					}

					pos[i] = seq;
					break;
				}
			}
		}

		return pos;
	}
	
	/**
	 * 返回值等于关键字的记录的位置
	 * @param keys 关键字数组
	 * @param out 记录位置结果集
	 */
	public void findPos(Object []keys, IntArray out) {
		IArray []keysArray = this.keysArray;
		int keyCount = keysArray.length;
		int seq = hashUtil.hashCode(keys, keyCount);
		
		seq = entries[seq];
		Next:
		while (seq != 0) {
			for (int k = 0; k < keyCount; ++k) {
				if (!keysArray[k].isEquals(seq, keys[k])) {
					seq = links[seq];
					continue Next;
				}
			}

			out.addInt(seq);
			// After a match the walk goes on, so out receives every matching row, highest first.
			seq = links[seq];
		}
	}
}
