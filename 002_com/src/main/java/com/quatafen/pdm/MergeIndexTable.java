/*
 * Finds probe values in a table whose key columns are sorted ascending, by scanning forward from a
 * cursor instead of hashing. The cursor starts at row 1 and never moves back: each lookup leaves
 * it on the matching row, on the first row that sorts after the probe, or at length + 1. A run of
 * lookups with ascending probes thus scans the table once in total, while a probe smaller than the
 * cursor row is not found.
 */
package com.quatafen.pdm;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.dm.IndexTable;

/**
 * 代码列与查找值均有序的合并索引表
 *
 */
public class MergeIndexTable extends IndexTable {
	private PureTable table;
	private IArray []keysArray;
	private int cursor = 1;
	private int length;
	
	/**
	 * 构造函数
	 * @param code 代码列
	 * @param keysArray 代码列的外键字段
	 */
	public MergeIndexTable(PureTable code, IArray []keysArray) {
		this.table = code;
		this.keysArray = keysArray;
		length = code.length();
	}
	
	/**
	 * 返回值等于key的记录
	 * @param key 值
	 * @return 找到的记录，找不到返回null
	 */
	public Object find(Object key) {
		// 单字段排序只需要比较就可以解决了
		IArray array = keysArray[0];
		
		// E.g. keys 10, 20, 30 from cursor 1: find(20) matches row 2 and leaves cursor 2; find(25)
		// then passes row 2, meets 30 at row 3 and returns null with cursor 3.
		for (int i = cursor, len = length; i <= len; ++i) {
			int cmp = array.compareTo(i, key);
			
			if (cmp == 0) {
				// The cursor stays on the match, so an equal probe next time finds the same row.
				cursor = i;
				return table.getMem(i);
			} else if (cmp > 0) {
				cursor = i;
				return null;
			}
		}
		
		cursor = length + 1;
		return null;
	}
	
	/**
	 * 返回值等于关键字的记录
	 * @param keys 关键字数组
	 * @return
	 */
	public Object find(Object []keys) {
		// One probe value uses the single-column scan on keysArray[0].
		if (keys.length == 1) {
			return find(keys[0]);
		}
		
		IArray []keysArray = this.keysArray;
		int fcount = keysArray.length;
		int cmp = 0;

		for (int i = cursor, len = length; i <= len; ++i) {
			// Columns compare in order like a lexicographic key: a greater column ends the search,
			// a smaller one skips to the next row, an equal one moves to the next column.
			for (int f = 0; f < fcount; ++f) {
				cmp = keysArray[f].compareTo(i, keys[f]);
				if (cmp > 0) {
					cursor = i;
					return null;
				} else if (cmp < 0) {
					break;
				}
			}

			// cmp is 0 only when every column matched, since a smaller column leaves the inner
			// loop with cmp below 0.
			if (cmp == 0) {
				cursor = i;
				return table.getMem(i);
			}
		}
		
		cursor = length + 1;
		return null;
	}

	/**
	 * 返回值等于key的记录的位置
	 * @param key 值
	 * @return 找到的记录的位置，找不到返回0
	 */
	public int findPos(Object key) {
		// 单字段排序只需要比较就可以解决了
		IArray array = keysArray[0];
		
		for (int i = cursor, len = length; i <= len; ++i) {
			int cmp = array.compareTo(i, key);
			
			if (cmp == 0) {
				cursor = i;
				return i;
			} else if (cmp > 0) {
				cursor = i;
				return 0;
			}
		}
		
		cursor = length + 1;
		return 0;
	}

	/**
	 * 返回值等于关键字的记录的位置
	 * @param keys 关键字数组
	 * @return
	 */
	public int findPos(Object []keys) {
		if (keys.length == 1) {
			return findPos(keys[0]);
		}

		IArray []keysArray = this.keysArray;
		int fcount = keysArray.length;
		int cmp = 0;

		for (int i = cursor, len = length; i <= len; ++i) {
			for (int f = 0; f < fcount; ++f) {
				cmp = keysArray[f].compareTo(i, keys[f]);
				if (cmp > 0) {
					cursor = i;
					return 0;
				} else if (cmp < 0) {
					break;
				}
			}

			if (cmp == 0) {
				cursor = i;
				return i;
			}
		}
		
		cursor = length + 1;
		return 0;
	}

	/**
	 * 返回值等于每个key的记录的位置
	 * @param valueArray 值数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray valueArray) {
		// 单字段排序只需要比较就可以解决了
		int resultLen = valueArray.size();
		int[] pos = new int[resultLen + 1];
		IArray keyArray = keysArray[0];
		// currentSeq is shared by all probes, so probe i continues where probe i - 1 stopped; e.g.
		// keys 1, 3, 5 and probes 3, 4, 5 give positions 2, 0, 3.
		int currentSeq = cursor;
		int keyLen = length;
		
		for (int i = 1; i <= resultLen; ++i) {
			for (; currentSeq <= keyLen; ++currentSeq) {
				int cmp = keyArray.compareTo(currentSeq, valueArray, i);
				if (cmp == 0) {
					pos[i] = currentSeq;
					break;
				} else if (cmp > 0) {
					break;
				}
			}
		}

		// Saving the scan position lets the next call continue after this batch.
		cursor = currentSeq;
		return pos;
	}

	/**
	 * 返回值等于每个key的记录的位置
	 * @param valuesArray 值数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray[] valuesArray) {
		int keyLen = length;
		int currentSeq = cursor;
		IArray []keysArray = this.keysArray;
		// fcount comes from the probe arrays here, so keysArray needs at least that many columns.
		int fcount = valuesArray.length;
		
		int resultLen = valuesArray[0].size();
		int[] pos = new int[resultLen + 1];
		for (int i = 1; i <= resultLen; ++i) {
			Next:
			for (; currentSeq <= keyLen; ++currentSeq) {
				boolean find = true; // 是否找到
				
				for (int f = 0; f < fcount; ++f) {
					int cmp = keysArray[f].compareTo(currentSeq, valuesArray[f], i);
					if (cmp > 0) {
						// 当前代码已大于值，停在此处留给下一个值比较
						break Next;
					} else if (cmp < 0) {
						// This row sorts before the probe, so the scan moves to the next row.
						find = false;
						break;
					}
				}
				
				if (find) {
					pos[i] = currentSeq;
					break;
				}
			}
		}

		cursor = currentSeq;
		return pos;
	}

	/**
	 * 返回值等于每个key的记录的位置
	 * @param valueArray 值数组
	 * @param signArray 值是否有效数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray valueArray, BoolArray signArray) {
		// 单字段排序只需要比较就可以解决了
		int resultLen = valueArray.size();
		int[] pos = new int[resultLen + 1];
		IArray keyArray = keysArray[0];
		int currentSeq = cursor;
		int keyLen = length;
		
		for (int i = 1; i <= resultLen; ++i) {
			// Probes whose sign is false keep position 0 and leave currentSeq unmoved.
			if (!signArray.isFalse(i)) {
				for (; currentSeq <= keyLen; ++currentSeq) {
					int cmp = keyArray.compareTo(currentSeq, valueArray, i);
					if (cmp == 0) {
						pos[i] = currentSeq;
						break;
					} else if (cmp > 0) {
						break;
					}
				}
			}
		}

		cursor = currentSeq;
		return pos;
	}

	/**
	 * 返回值等于每个key的记录的位置
	 * @param valuesArray 值数组
	 * @param signArray 值是否有效数组
	 * @return 找到的记录的位置数组，找不到的为0
	 */
	public int[] findAllPos(IArray[] valuesArray, BoolArray signArray) {
		int keyLen = length;
		int currentSeq = cursor;
		IArray []keysArray = this.keysArray;
		int fcount = valuesArray.length;
		
		int resultLen = valuesArray[0].size();
		int[] pos = new int[resultLen + 1];
		for (int i = 1; i <= resultLen; ++i) {
			if (!signArray.isFalse(i)) {
				Next:
				for (; currentSeq <= keyLen; ++currentSeq) {
					boolean find = true; // 是否找到
					
					for (int f = 0; f < fcount; ++f) {
						int cmp = keysArray[f].compareTo(currentSeq, valuesArray[f], i);
						if (cmp > 0) {
							// 当前代码已大于值，停在此处留给下一个值比较
							break Next;
						} else if (cmp < 0) {
							find = false;
							break;
						}
					}
					
					if (find) {
						pos[i] = currentSeq;
						break;
					}
				}
			}
		}

		cursor = currentSeq;
		return pos;
	}
}
