/*
 * Walks a key-ordered cursor in step with ascending source rows to do merge-style joins. It keeps
 * one fetched batch of the cursor's evaluated key and new-field columns in memory, with a 1-based
 * position seq into that batch. The constructor evaluates the first batch; when any new-field
 * expression is an aggregate, the cursor is first grouped by the keys. filterJoin matches exact
 * keys and timeKeyJoin matches as-of on the last key; both only move seq forward, so source rows
 * must arrive in ascending key order. Each sets isMatch, which getNewValues reads afterwards to
 * copy the matched row's new fields or nulls into result columns.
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

class PrimaryJoinItem {
	private Context ctx;
	private ICursor cursor;
	private Expression []keyExps;
	private Expression []newExps; // 附表字段表达式
	
	/**
	 * 0 keeps only matched source rows, 2 keeps only unmatched ones, and any other value keeps
	 * every row, as the returns of filterJoin and timeKeyJoin show.
	 */
	private int joinType;
	
	private IArray[] keyArrays;
	private IArray[] newArrays;
	/**
	 * Holds a batch that timeKeyJoin has already read ahead; while it is non-null, the next
	 * cacheData call makes it current instead of fetching.
	 */
	private IArray[] cacheKeyArrays; // 缓存键值
	private IArray[] cacheNewArrays; // 缓存字段值
	private int keyCount = 0;
	private int newCount = 0;
	/**
	 * 1-based position of the current cursor row within keyArrays, or -1 once the cursor has no
	 * more rows.
	 */
	private int seq;
	private boolean isMatch = false; // 最近join操作是否有匹配
	
	public PrimaryJoinItem(ICursor cursor, Expression[] keyExps, Expression[] newExps, int joinType, Context ctx) {
		this.ctx = new Context(ctx);
		this.cursor = cursor;
		this.keyExps = keyExps;
		this.newExps = newExps;
		this.joinType = joinType;
		keyCount = keyExps.length;
		keyArrays = new IArray[keyCount];
		
		if (newExps != null) {
			newCount = newExps.length;
			newArrays = new IArray[newCount];
			
			// 如果是分组
			for (Expression exp : newExps) {
				// With an aggregate new field the cursor is grouped by the keys, so each key
				// yields one row; the option "s" is passed through as is.
				if (exp.getHome() instanceof Gather) {
					cursor.group(null, keyExps, null, newExps, null, "s", ctx);
					
					// 修改keyExps和newExps
					int q = 1;
					Expression[] exps = new Expression[keyCount];
					for (int i = 0; i < keyCount; ++i, ++q) {
						exps[i] = new Expression("#" + q);
					}
					
					this.keyExps = exps;
					exps = new Expression[newCount];
					for (int i = 0; i < newCount; ++i, ++q) {
						exps[i] = new Expression("#" + q);
					}
					
					this.newExps = exps;
					// One grouping covers all new fields, so the scan stops at the first aggregate
					// found.
					break;
				}
			}
		}
		
		cacheData(); // 缓存第一批数据
	}
	
	private void cacheData() {
		// A batch stashed by timeKeyJoin is reused before anything more is read from the cursor,
		// so its rows are neither skipped nor read twice.
		if (cacheKeyArrays != null) {
			System.arraycopy(cacheKeyArrays, 0, keyArrays, 0, keyCount);
			if (newCount > 0) {
				System.arraycopy(cacheNewArrays, 0, newArrays, 0, newCount);
				cacheNewArrays = null;
			}
			
			seq = 1;
			cacheKeyArrays = null;
			return;
		}
		
		// 获取一批记录
		Sequence data = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
		if (data != null && data.length() > 0) {
			ComputeStack stack = ctx.getComputeStack();
			Current current = new Current(data);
			
			try {
				// The batch is made current on the stack so that calculateAll evaluates each
				// expression over all its records at once; the pop in finally keeps the stack
				// balanced even if evaluation throws.
				stack.push(current);
				seq = 1;
				
				// 计算键表达式的数组值
				for (int i = 0; i < keyCount; ++i) {
					keyArrays[i] = keyExps[i].calculateAll(ctx);
				}
	
				// 计算新字段表达式的数组值
				for (int i = 0; i < newCount; ++i) {
					newArrays[i] = newExps[i].calculateAll(ctx);
				}
			} finally {
				stack.pop();
			}
		} else {
			// -1 marks exhaustion; filterJoin, timeKeyJoin and hasNext test for it.
			seq = -1;
		}
	}
	
	/**
	 * 过滤一条记录，用于选择join
	 * @param srcKeyArrays 字段表达式结果构成的数组
	 * @param index 源数据索引
	 * @return boolean 能否保留记录
	 */
	public boolean filterJoin(IArray[] srcKeyArrays, int index) {
		int joinType = this.joinType;
		// With the cursor exhausted, no later key can match.
		if (seq == -1) {
			if (joinType != 0) {
				return true;
			} else {
				return false;
			}
		}

		IArray[] keyArrays = this.keyArrays;
		int keyCount = this.keyCount;
		int cmp = 0;
		
		// Merge step comparing key columns in order: a larger source key advances seq (loading the
		// next batch past its end) and retries, while a smaller one means no cursor row equals it.
		// Example: source key 5 against cursor keys 3,5 at seq 1 moves seq to 2, then matches.
		while (true) {
			for (int f = 0; f < keyCount; ++f) {
				cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
				if (cmp > 0) {
					seq++;
					if (seq > keyArrays[0].size()) {
						cacheData();
						if (seq == -1) {
							isMatch = false;
							if (joinType != 0) {
								return true;
							} else {
								return false;
							}
						}
					}

					break;
				} else if (cmp < 0) {
					isMatch = false;
					if (joinType != 0) {
						return true;
					} else {
						return false;
					}
				}
			}

			// Reached only when every key column compared equal; joinType 2 drops matched rows.
			if (cmp == 0) {
				isMatch = true;
				if (joinType == 2) {
					return false;
				} else {
					return true;
				}
			}
		}
	}

	/**
	 * As-of join: every key but the last must be equal, and the match is the last cursor row in
	 * that group whose last (time) key is not greater than the source's. It returns whether the
	 * source row is kept by the same joinType rules as filterJoin, and leaves seq on the matched
	 * row.
	 */
	public boolean timeKeyJoin(IArray[] srcKeyArrays, int index) {
		int joinType = this.joinType;
		if (seq == -1) {
			if (joinType != 0) {
				return true;
			} else {
				return false;
			}
		}

		IArray[] keyArrays = this.keyArrays;
		int keyCount = this.keyCount;
		int cmp = 0, seq1, seqCount, f;
		IArray cacheKey0;
		// Index of the time key; with a single key it is 0, so the loop below does nothing and
		// only the time is compared.
		int timeIndex = keyCount - 1;
		
		while (true) {
			for (f = 0; f < timeIndex; ++f) {
				cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
				if (cmp > 0) {
					seq++;
					if (seq > keyArrays[0].size()) {
						cacheData();
						if (seq == -1) {
							isMatch = false;
							if (joinType != 0) {
								return true;
							} else {
								return false;
							}
						}
					}

					break;
				} else if (cmp < 0) {
					isMatch = false;
					if (joinType != 0) {
						return true;
					} else {
						return false;
					}
				}
			}

			// f equals timeIndex only when no break happened, meaning all non-time keys are equal
			// at seq.
			if (f == timeIndex) {
				cmp = srcKeyArrays[timeIndex].compareTo(index, keyArrays[timeIndex], seq);
				if (cmp < 0) {
					isMatch = false;
					if (joinType != 0) {
						return true;
					} else {
						return false;
					}
				} else if (cmp == 0) {
					isMatch = true;
					if (joinType == 2) {
						return false;
					} else {
						return true;
					}
				}
				
				// 先向后查序列，因为BY的项有序
				seq1 = seq;
				cacheKey0 = keyArrays[0];
				seqCount = cacheKey0.size(); // 当前缓存序列的成员数
	
				// Example: group times 1,3,7, source time 5 and seq at 1. At i=2, 5>3 continues;
				// at i=3, 5<7, so seq becomes 2.
				for (int i = seq1 + 1; i <= seqCount; ++i) { // 从当前成员的下一个开始找
					for (f = 0; f < timeIndex; ++f) {
						// A change in the non-time keys ends the group, so the previous row is the
						// last one whose time is below the source's.
						if (!keyArrays[f].isMemberEquals(seq1, i)) {
							seq = i - 1;
							isMatch = true;
							if (joinType == 2) {
								return false;
							} else {
								return true;
							}
						}
					}
					
					cmp = srcKeyArrays[timeIndex].compareTo(index, keyArrays[timeIndex], i);
					
					if (cmp < 0) {
						// 找到结果了，cacheData前>=cacheKey，之后<cacheKey
						seq = i - 1;
						isMatch = true;
						if (joinType == 2) {
							return false;
						} else {
							return true;
						}
					} else if (cmp == 0) {
						// 由于有序，若相等，之后都相等
						seq = i;
						isMatch = true;
						if (joinType == 2) {
							return false;
						} else {
							return true;
						}
					}
				}
				
				// 到了序列尾，读取下一批数据继续找
				IArray[] prevKeyArrays = new IArray[keyCount];
				// The current batch is copied because cacheData overwrites keyArrays and newArrays
				// in place, and the best match may still be this batch's last row.
				IArray[] prevNewArrays = null;
				System.arraycopy(keyArrays, 0, prevKeyArrays, 0, keyCount);
				if (newCount > 0) {
					prevNewArrays = new IArray[newCount];
					System.arraycopy(newArrays, 0, prevNewArrays, 0, newCount);
				}

				int prevSeq = seqCount;
				cacheData();
				// No more data: the last row of the previous batch is the answer.
				if (seq == -1) {
					seq = prevSeq;
					System.arraycopy(prevKeyArrays, 0, keyArrays, 0, keyCount);
					if (newCount > 0) {
						System.arraycopy(prevNewArrays, 0, newArrays, 0, newCount);
					}

					isMatch = true;
					if (joinType == 2) {
						return false;
					} else {
						return true;
					}
				} else {
					// Compares every key, time included, with the first row of the new batch.
					for (f = 0; f < keyCount; ++f) {
						cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
						if (cmp != 0) {
							break;
						}
					}
					
					// The new batch starts past the source row, so the match is the previous
					// batch's last row; the new batch is stashed in the cache fields so the next
					// cacheData makes it current again.
					if (cmp < 0) {
						cacheKeyArrays = keyArrays;
						cacheNewArrays = newArrays;
						this.keyArrays = prevKeyArrays;
						newArrays = prevNewArrays;
						seq = prevSeq;

						isMatch = true;
						if (joinType == 2) {
							return false;
						} else {
							return true;
						}
					} else if (cmp == 0) {
						isMatch = true;
						if (joinType == 2) {
							return false;
						} else {
							return true;
						}
					} else {
						// The first row of the new batch is below the source, so the forward scan
						// repeats batch by batch until one of its returns is reached.
						while (true) {
							seq1 = seq;
							cacheKey0 = keyArrays[0];
							seqCount = cacheKey0.size(); // 当前缓存序列的成员数

							for (int i = seq1 + 1; i <= seqCount; ++i) { // 从当前成员的下一个开始找
								for (f = 0; f < timeIndex; ++f) {
									if (!keyArrays[f].isMemberEquals(seq1, i)) {
										seq = i - 1;
										isMatch = true;
										if (joinType == 2) {
											return false;
										} else {
											return true;
										}
									}
								}
								
								cmp = srcKeyArrays[timeIndex].compareTo(index, keyArrays[timeIndex], i);
								
								if (cmp < 0) {
									// 找到结果了，cacheData前>=cacheKey，之后<cacheKey
									seq = i - 1;
									isMatch = true;
									if (joinType == 2) {
										return false;
									} else {
										return true;
									}
								} else if (cmp == 0) {
									// 由于有序，若相等，之后都相等
									seq = i;
									isMatch = true;
									if (joinType == 2) {
										return false;
									} else {
										return true;
									}
								}
							}
							
							// 到了序列尾，读取下一批数据继续找
							prevSeq = seqCount;
							System.arraycopy(keyArrays, 0, prevKeyArrays, 0, keyCount);
							if (newCount > 0) {
								System.arraycopy(newArrays, 0, prevNewArrays, 0, newCount);
							}

							cacheData();
							if (seq == -1) {
								seq = prevSeq;
								System.arraycopy(prevKeyArrays, 0, keyArrays, 0, keyCount);
								if (newCount > 0) {
									System.arraycopy(prevNewArrays, 0, newArrays, 0, newCount);
								}

								isMatch = true;
								if (joinType == 2) {
									return false;
								} else {
									return true;
								}
							} else {
								for (f = 0; f < keyCount; ++f) {
									cmp = srcKeyArrays[f].compareTo(index, keyArrays[f], seq);
									if (cmp != 0) {
										break;
									}
								}
								
								if (cmp < 0) {
									cacheKeyArrays = keyArrays;
									cacheNewArrays = newArrays;
									this.keyArrays = prevKeyArrays;
									newArrays = prevNewArrays;
									seq = prevSeq;

									isMatch = true;
									if (joinType == 2) {
										return false;
									} else {
										return true;
									}
								} else if (cmp == 0) {
									isMatch = true;
									if (joinType == 2) {
										return false;
									} else {
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * 获取新生成的字段值
	 * @param resultArrays 每个字段的数组构成的数组
	 * @param fieldIndex 字段序号
	 * @param capacity 数组容量
	 */
	public void getNewValues(IArray[] resultArrays, int fieldIndex, int capacity) {
		// Result columns are created lazily with the cursor column's type and the given capacity;
		// fieldIndex advances once per new field, so the caller passes the index of the first new
		// field.
		if (newCount > 0) {
			if (isMatch) {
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
	
	// 看能否取下一个序列成员
	public boolean hasNext() {
		// seq is -1 only after cacheData found no rows; otherwise it points at a row of the
		// current batch.
		if (seq > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	// 取下一个序列成员
	public void next() {
		// Clears isMatch so the row just left is no longer reported as matched; stepping past the
		// batch end loads the next batch or sets seq to -1.
		seq++;
		isMatch = false;
		
		if (seq > keyArrays[0].size()) {
			cacheData();
		}
	}
	
	/**
	 * 取得join以后的结果，含已join的新字段
	 * @param resultArrays 每个字段的数组构成的数组
	 * @param fieldIndex 字段序号
	 * @param capacity 数组容量
	 */
	public void match(IArray[] resultArrays, int fieldIndex, int capacity) {
		// Unlike getNewValues, this marks the row as matched without testing and appends through
		// add.
		isMatch = true;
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
	 * 由于没有join到，生成对应的null字段
	 * @param resultArrays 每个字段的数组构成的数组
	 * @param fieldIndex 字段序号
	 * @param capacity 数组容量
	 */
	public void unmatch(IArray[] resultArrays, int fieldIndex, int capacity) {
		if (newCount > 0) {
			// newArrays[0] is still null if no batch was ever evaluated, as when the cursor was
			// empty from the start, so there is no column type to copy and ObjectArray is used.
			if (newArrays[0] != null) {
				for (IArray array : newArrays) {
					if (resultArrays[fieldIndex] == null) {
						resultArrays[fieldIndex] = array.newInstance(capacity);
					}

					resultArrays[fieldIndex++].add(null);
				}
			} else {
				for (int i = 0; i < newCount; ++i) {
					if (resultArrays[fieldIndex] == null) {
						resultArrays[fieldIndex] = new ObjectArray(capacity);
					}

					resultArrays[fieldIndex++].add(null);
				}
			}
		}
	}

	/**
	 * 最近的join操作是否有匹配
	 * @return true：有匹配；false：没有匹配
	 */
	public boolean isMatch() {
		return isMatch;
	}
	
	/**
	 * 获取join到的主表键值
	 * @param keySeq 键序号
	 * @param outArray 结果集的数组，用于填入键值
	 */
	public void getKeyValue(int keySeq, IArray outArray) {
		outArray.add(keyArrays[keySeq], seq);
	}
	
	/**
	 * 获取join到的主表键值
	 * @param keySeq 键序号
	 * @return 主表键
	 */
	public IArray getKeyValue(int keySeq) {
		// A new array of the key column's type holding only the value at seq.
		IArray result = keyArrays[keySeq].newInstance(ICursor.FETCHCOUNT);
		result.push(keyArrays[keySeq], seq);
		return result;
	}
	
	/**
	 * Positive when this item's current key is greater than the source row's key.
	 */
	public int compare(IArray[] srcKeyArrays, int index) {
		return compare(keyArrays, seq, srcKeyArrays, index, keyCount);
	}
	
	/**
	 * Orders two items by their current rows, using this item's key count.
	 */
	public int compare(PrimaryJoinItem item) {
		return compare(keyArrays, seq, item.keyArrays, item.seq, keyCount);
	}
	
	/**
	 * Lexicographic: the first differing key column decides, and the result is 0 only when all
	 * count columns are equal.
	 */
	private int compare(IArray[] arrays1, int index1, IArray[] arrays2, int index2, int count) {
		for (int f = 0; f < count; ++f) {
			int cmp = arrays1[f].compareTo(index1, arrays2[f], index2);
			if (cmp != 0) {
				return cmp;
			}
		}
		
		return 0;
	}
}
