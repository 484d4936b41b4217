/*
 * Walks one sorted right-hand cursor in step with sorted left rows to do a merge join, one block
 * at a time. The constructor may group the cursor first, then reads the first block. Each left
 * row, in ascending key order, goes to filterJoin or timeKeyJoin, which move the shared position
 * seq forward, never back, and set matched. getNewValues, match and unmatch then copy the fields
 * at seq into result columns, while hasNext, next and compare let a caller step several states as
 * a multi-way merge.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Gather;

/**
 * 归并join工作区对象，用于归并多个有序游标
 *
 */
class JoinCursorState {
	private Context context; // 计算上下文
	private ICursor cursor; // 原始游标，或多路归并对象

	private Expression[] keyExps; // jonin中关联的键
	private Expression[] newExps; // join中关联新带入的字段
	/**
	 * Any value other than 0 or 2 keeps every left row, matched or not.
	 */
	private int joinType; // 连接类型，0时过滤掉未匹配的，2时过滤掉匹配的

	private IArray[] keyArrays; // 当前各关联键值
	private IArray[] newArrays; // 当前各新字段值
	/**
	 * Set only by timeKeyJoin when it has read one block too far; the next fetchNext restores
	 * these instead of reading the cursor.
	 */
	private IArray[] savedKeyArrays; // 超前读的各关联键值
	private IArray[] savedNewArrays; // 超前读的新字段值

	private int keyCount = 0; // 键个数
	private int newCount = 0; // 新字段个数

	/**
	 * Positions are 1-based within the current block.
	 */
	private int seq; // 当前元素的序号，为-1表示没有值
	private boolean matched = false;// 当前元素是否有匹配

	public JoinCursorState(ICursor cursor, Expression[] keyExps, Expression[] newExps, int joinType, Context ctx) {
		this.context = new Context(ctx);
		this.cursor = cursor;
		this.keyExps = keyExps;
		this.newExps = newExps;
		this.joinType = joinType;
		keyCount = keyExps.length;
		keyArrays = new IArray[keyCount];

		// 如果N字段带入的是记录集分组聚合的值group()，则需要提前分组。#1, #2 ...
		if (newExps != null) {
			newCount = newExps.length;
			newArrays = new IArray[newCount];
			// 预处理分组算法中的表达式，由字段xx，换成表达式#1,#2...的组合
			for (Expression exp : newExps) {
				if (exp.getHome() instanceof Gather) {
					// When any new field is a Gather aggregate, the cursor is grouped by the keys
					// with option s and its rows carry the keys then the aggregates as positional
					// columns, e.g. 2 keys and 1 new field become #1, #2 and #3.
					cursor.group(null, keyExps, null, newExps, null, "s", ctx);
					int q = 1;
					Expression[] exps = new Expression[keyCount];
					for (int i = 0; i < keyCount; i++, q++) {
						exps[i] = new Expression("#" + q);
					}
					this.keyExps = exps;
					exps = new Expression[newCount];
					for (int i = 0; i < newCount; i++, q++) {
						exps[i] = new Expression("#" + q);
					}
					this.newExps = exps;
					break;
				}
			}
		}

		// Reads the first block so seq is valid before the first filterJoin or timeKeyJoin call.
		fetchNext();
	}

	// 1.获取下一批数据块，通过本类变量传递状态
	// 2.计算关联键和新字段的值，保存在关联数组中
	private void fetchNext() {
		if (savedKeyArrays != null) { // 如果有超前读入的数据
			// Copies into the existing keyArrays object rather than replacing it, so the saved
			// block becomes current again with seq at its first row.
			System.arraycopy(savedKeyArrays, 0, keyArrays, 0, keyCount);
			if (newCount > 0) {
				System.arraycopy(savedNewArrays, 0, newArrays, 0, newCount);
				savedNewArrays = null;
			}
			seq = 1;
			savedKeyArrays = null;
			return;
		}

		// A null or empty fetch marks the end with seq = -1, which every matching method treats as
		// no match.
		Sequence data = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
		if (data == null || data.length() == 0) {
			seq = -1;
		} else {
			ComputeStack stack = context.getComputeStack();
			Current current = new Current(data);

			try {
				// Expressions see the block through Current on the stack, and calculateAll yields
				// one value per row; the finally pop keeps the stack balanced if a calculation
				// throws.
				stack.push(current);

				seq = 1;
				for (int i = 0; i < keyCount; i++) {
					keyArrays[i] = keyExps[i].calculateAll(context);
				}

				for (int i = 0; i < newCount; i++) {
					newArrays[i] = newExps[i].calculateAll(context);
				}
			} finally {
				stack.pop();
			}
		}
	}

	/**
	 * 对于给定的左表vals，过滤右表中的数据，确定是否匹配
	 * 
	 * @param srcKeyArrays IArray[] 左表数据
	 * @param index        int 左表数据的序号
	 * @return boolean
	 */
	public boolean filterJoin(IArray[] srcKeyArrays, int index) {
		// Returns whether the left row is kept: on a match joinType 2 drops it, on no match
		// joinType 0 drops it.
		int joinType = this.joinType;
		if (seq == -1) {
			return joinType != 0;
		}

		IArray[] keyArrays = this.keyArrays;
		int keyCount = this.keyCount;
		int cmp = 0;

		// Compares key by key: a left key greater than the right one advances seq, reading the
		// next block at the end, and retries; a smaller one means the right side is already past
		// this left row. Example: left key 5, right rows 3 and 5 with seq 1 gives seq 2, then
		// equal, so matched.
		while (true) {
			for (int f = 0; f < keyCount; ++f) {
				cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
				if (cmp > 0) {
					seq++;
					if (seq > keyArrays[0].size()) {
						fetchNext();
						if (seq == -1) {
							matched = false;
							return joinType != 0;
						}
					}

					break;
				} else if (cmp < 0) {
					matched = false;
					return joinType != 0;
				}
			}

			if (cmp == 0) {
				matched = true;
				return joinType != 2;
			}
		}
	}

	/**
	 * 判断右表是否有数据待匹配(前面的keyCount-1列相等，最后一列右表小于等于左表)
	 * 
	 * @param srcKeyArrays IArray[] 数据
	 * @param index        int 数据序号
	 * @return boolean
	 */
	public boolean timeKeyJoin(IArray[] srcKeyArrays, int index) {
		int joinType = this.joinType;
		if (seq == -1) {
			return joinType != 0;
		}

		IArray[] keyArrays = this.keyArrays;
		int keyCount = this.keyCount;
		// The last key is matched by less-or-equal, so a left row pairs with the last right row of
		// its group whose time key does not exceed its own.
		int timeIndex = keyCount - 1;
		int cmp = 0;

		nextRow:
		while (true) {// 先判断除时间(最后一个)主键以外的其它主键
			for (int f = 0; f < timeIndex; ++f) {
				cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
				if (cmp > 0) {
					seq++;
					if (seq > keyArrays[0].size()) {
						fetchNext();
						if (seq == -1) {
							matched = false;
							return joinType != 0;
						}
					}

					continue nextRow;
				} else if (cmp < 0) {
					matched = false;
					return joinType != 0;
				}
			}

			// 其它主键相等，判断时间主键
			cmp = srcKeyArrays[timeIndex].compareTo(index, keyArrays[timeIndex], seq);
			if (cmp < 0) {// 当前的右表时间主键大于左表，数据不符合
				matched = false;
				return joinType != 0;
			} else if (cmp == 0) {// 右表时间主键等于左表，找到匹配的
				matched = true;
				return joinType != 2;
			}

			// 右表时间主键小于左表，继续找其它主键相等且时间主键不大于左表的最后一行
			nextBlock:
			while (true) {
				// prevSeq is the current candidate row and q scans ahead. Example: one group with
				// right times 1, 3, 7 and left time 5: row 1 is below 5, row 2 (3) passes, row 3
				// (7) is greater, so seq ends at 2.
				int prevSeq = seq;
				int size = keyArrays[0].size();
				int q = prevSeq + 1;
				scan:
				while (true) {
					if (q > size) {// 当前右表数据遍历完了，取下一块
						// The block's last row becomes the candidate.
						prevSeq = size;
						// 备份当前的右表数据
						IArray[] prevKeyArrays = new IArray[keyCount];
						IArray[] prevNewArrays = null;
						System.arraycopy(keyArrays, 0, prevKeyArrays, 0, keyCount);
						if (newCount > 0) {
							prevNewArrays = new IArray[newCount];
							System.arraycopy(newArrays, 0, prevNewArrays, 0, newCount);
						}
						fetchNext();
						if (seq != -1) {
							// 主键相等则继续找，不等则处理下一个左表
							for (int f = 0; f < keyCount; ++f) {
								cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
								if (cmp != 0) break;
							}

							// The new block's first row is past this left row, so that block is
							// parked in the saved arrays for the next fetchNext and the previous
							// block's last row stays the match.
							if (cmp < 0) {// 新块超前，保存起来，还是用之前块的最后一行
								savedKeyArrays = keyArrays;
								savedNewArrays = newArrays;
								this.keyArrays = prevKeyArrays;
								newArrays = prevNewArrays;
								seq = prevSeq;
								break scan;
							} else if (cmp == 0) {
								matched = true;
								return joinType != 2;
							} else {
								// The left row is still ahead of the new block's first row, so
								// that block is scanned from row 1.
								continue nextBlock;
							}
						}

						// 没取到下一块，还是用之前的
						seq = prevSeq;
						System.arraycopy(prevKeyArrays, 0, keyArrays, 0, keyCount);
						if (newCount > 0) {
							System.arraycopy(prevNewArrays, 0, newArrays, 0, newCount);
						}
						break scan;
					}

					// 先比较n-1个主键
					for (int f = 0; f < timeIndex; ++f) {
						// A change in any non-time key against the candidate ends the group, so
						// the row before q is the match.
						if (!keyArrays[f].isMemberEquals(prevSeq, q)) {
							seq = q - 1;
							break scan;
						}
					}

					// 比较最后一个主键
					cmp = srcKeyArrays[timeIndex].compareTo(index, keyArrays[timeIndex], q);
					if (cmp < 0) {// 找到的右表的时间主键大于左表，取前一行
						seq = q - 1;
						break scan;
					} else if (cmp == 0) {
						seq = q;
						break scan;
					}

					q++;
				}

				matched = true;
				return joinType != 2;
			}
		}
	}

	/**
	 * 获取带入字段当前的值
	 * 
	 * @param resultArrays IArray[] 带入字段数组
	 * @param fieldIndex   int 带入字段序号
	 * @param capacity     int 结果集容量
	 */
	public void getNewValues(IArray[] resultArrays, int fieldIndex, int capacity) {
		// Fills one result column per new field starting at fieldIndex, creating each with
		// capacity on first use; an unmatched row gets nulls.
		if (newCount > 0) {
			if (matched) {
				for (IArray array : newArrays) {
					if (resultArrays[fieldIndex] == null) {
						resultArrays[fieldIndex] = array.newInstance(capacity);
					}

					resultArrays[fieldIndex++].push(array, seq);
				}
			} else {
				for (IArray array : newArrays) {
					if (resultArrays[fieldIndex] == null) {
						resultArrays[fieldIndex] = array.newInstance(capacity);
					}

					resultArrays[fieldIndex++].pushNull();
				}
			}
		}
	}

	/**
	 * 有否有下一组数据
	 * 
	 * @return boolean
	 */
	public boolean hasNext() {
		// seq is -1 once the cursor is exhausted.
		return seq > 0;
	}

	/**
	 * 下一组数据
	 */
	public void next() {
		// Crossing the block end reads the next block or sets seq to -1.
		seq++;
		matched = false;
		if (seq > keyArrays[0].size()) {
			fetchNext();
		}
	}

	/**
	 * 匹配并执行数据填充
	 * 
	 * @param resultArrays IArray[] 带入字段数组
	 * @param fieldIndex   int 带入字段序号
	 * @param capacity     int 结果集容量
	 */
	public void match(IArray[] resultArrays, int fieldIndex, int capacity) {
		// Sets matched unconditionally, without comparing keys, then appends the new-field values
		// at seq.
		matched = true;
		if (newCount > 0) {
			for (IArray array : newArrays) {
				if (resultArrays[fieldIndex] == null) {
					resultArrays[fieldIndex] = array.newInstance(capacity);
				}

				resultArrays[fieldIndex++].add(array, seq);
			}
		}
	}

	/**
	 * 未匹配，执行数据填充，填充的右表数据为null值
	 * 
	 * @param resultArrays IArray[] 带入字段数组
	 * @param fieldIndex   int 带入字段序号
	 * @param capacity     int 结果集容量
	 */
	public void unmatch(IArray[] resultArrays, int fieldIndex, int capacity) {
		if (newCount > 0) {
			if (newArrays != null) {
				for (IArray array : newArrays) {
					if (resultArrays[fieldIndex] == null) {
						resultArrays[fieldIndex] = array.newInstance(capacity);
					}

					resultArrays[fieldIndex++].add(null);
				}
			} else {
				for (int i = 0; i < newCount; i++) {
					if (resultArrays[fieldIndex] == null) {
						resultArrays[fieldIndex] = new ObjectArray(capacity);
					}

					resultArrays[fieldIndex++].add(null);
				}
			}
		}
	}

	public boolean isMatch() {
		return matched;
	}

	/**
	 * 返回第keySeq个key的值，加入outArray中
	 * 
	 * @param keySeq
	 * @param outArray
	 */
	public void getKeyValue(int keySeq, IArray outArray) {
		outArray.add(keyArrays[keySeq], seq);
	}

	public IArray getKeyValue(int keySeq) {
		// Returns a fresh array holding only the key value at seq.
		IArray result = keyArrays[keySeq].newInstance(ICursor.FETCHCOUNT);
		result.push(keyArrays[keySeq], seq);
		return result;
	}

	/**
	 * 比较两个key大小
	 * 
	 * @param srcKeyArrays
	 * @param index
	 * @return 正数:key>srcKey 0:key=srcKey 负数:key<srcKey
	 */
	public int compare(IArray[] srcKeyArrays, int index) {
		return compareKeys(keyArrays, seq, srcKeyArrays, index, keyCount);
	}

	/**
	 * 返回两个游标当前行key比较大小
	 * 
	 * @param item
	 * @return 正数：当前游标的数据大 0：相等 负数：item的数据大
	 */
	public int compare(JoinCursorState item) {
		return compareKeys(keyArrays, seq, item.keyArrays, item.seq, keyCount);
	}

	/**
	 * The first nonzero key comparison decides; 0 only when all count keys are equal.
	 */
	private int compareKeys(IArray[] arrays1, int index1, IArray[] arrays2, int index2, int count) {
		for (int f = 0; f < count; ++f) {
			int cmp = arrays1[f].compareTo(index1, arrays2[f], index2);
			if (cmp != 0) return cmp;
		}

		return 0;
	}
}
