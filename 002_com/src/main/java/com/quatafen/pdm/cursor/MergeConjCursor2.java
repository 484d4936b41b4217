/*
 * Merges two cursors whose rows are already ordered by one field into a single ordered stream,
 * working column by column. Each side keeps one fetched block as an array of field columns plus a
 * 1-based read position, where position 0 means that side has no block. fuzzyGet does the merge,
 * drawing a fresh block whenever a side's position runs past its block. get and skipOver build on
 * fuzzyGet, and any rows beyond the amount asked for are held in pending for the next call.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.IArray;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.IDWCursor;
import com.quatafen.dw.PhyTable;
import com.quatafen.pdm.IPureCursor;
import com.quatafen.pdm.PureTable;

public class MergeConjCursor2 extends IPureCursor{
	/**
	 * Rows on both sides must be sorted by the merge field; the merge never reorders rows within
	 * one side.
	 */
	private ICursor cursor1;
	private ICursor cursor2;
	/**
	 * Index of the merge field, used for every comparison in fuzzyGet.
	 */
	private int mergeFieldIndex;
	private IArray []buffer1, buffer2;
	/**
	 * 1-based read positions into buffer1/buffer2; 0 means that side has no current block, or has
	 * run out.
	 */
	private int position1 = 0, position2 = 0;
	private Sequence pending;
	/**
	 * Set only when no more rows can come, or after close.
	 */
	private boolean finished = false;
	
	public MergeConjCursor2(ICursor cs1, ICursor cs2, int mergeField, String opt) {
		// The output structure is taken from the first cursor, so the second must give its fields
		// in the same order.
		this(cs1, cs2, mergeField, cs1.getDataStruct(), opt);
	}
	
	/**
	 * opt is accepted but not read here. The field count of ds is used to read columns from both
	 * cursors.
	 */
	public MergeConjCursor2(ICursor cs1, ICursor cs2, int mergeField, DataStruct ds, String opt) {
		cursor1 = cs1;
		cursor2 = cs2;
		mergeFieldIndex = mergeField;
		this.dataStruct = ds;
	}
	
	public Object[] getSegmentStartValues(String exps) {
		return cursor1.getSegmentStartValues(exps);
	}

	@Override
	public void setAppendData(Sequence data) {
		// Segmenting, caching and appending are not supported; each of these calls throws.
		throw new RuntimeException();
	}

	public void setSegment(int start, int end) {
		throw new RuntimeException();
	}
	
	//返回第一个为IDWCursor的游标的表，都不是时返回null
	public PhyTable getTableMetaData() {
		if (cursor1 instanceof IDWCursor)
			return ((IDWCursor)cursor1).getTableMetaData();
		if (cursor2 instanceof IDWCursor)
			return ((IDWCursor)cursor2).getTableMetaData();
		return null;
	}
	
	protected Sequence getStartBlockData(int index) {
		throw new RuntimeException();
	}
	
	public void setCache(Sequence cache) {
		throw new RuntimeException();
	}
	
	public int getStartBlock() {
		throw new RuntimeException();
	}
	
	public int getEndBlock() {
		throw new RuntimeException();
	}
	
	public void setEndBlock(int block) {
		throw new RuntimeException();
	}

	public synchronized void close() {
		super.close();
		// Closes both source cursors and drops the buffers, so a later read starts from empty
		// state.
		cursor1.close();
		cursor2.close();
		buffer1 = null;
		buffer2 = null;
		pending = null;
		position1 = 0;
		position2 = 0;
		finished = true;
	}
	
	public boolean reset() {
		// Clears the buffers first, so that after a reset fillBuffers fetches fresh blocks from
		// both sides.
		close();

		if (!cursor1.reset() || !cursor2.reset()) {
			return false;
		}
		// finished is cleared only when both sides reset; otherwise the cursor stays closed.
		finished = false;
		return true;
	}
	
	protected long skipOver(long n) {
		// Fast path for skipping everything before any row is read: the two sources are skipped
		// directly and their counts are added.
		if (n == Long.MAX_VALUE && !finished && position1 == 0 && position2 == 0 && pending == null) {
			finished = true;
			return cursor1.skip() + cursor2.skip();
		} else {
			long count = 0;
			while (count < n) {
				Sequence data = fuzzyGet(FETCHCOUNT);
				if (data == null) {
					break;
				}

				int len = data.length();
				if (count + len > n) {
					// Keeps only the rows still needed. With n=10, count=4 and len=8, split(7)
					// leaves 6 rows counted and puts the last 2 back into pending.
					pending = data.split((int) (n - count) + 1);
					count = n;
					break;
				} else {
					count += len;
				}
			}
			
			return count;
		}
	}

	protected Sequence get(int n) {
		Sequence result = fuzzyGet(n);
		if (result == null) {
			return null;
		}

		// fuzzyGet can return fewer or more rows than asked, so chunks are appended until n is
		// reached or the data runs out.
		while (result.length() < n) {
			Sequence table = fuzzyGet(n);
			if (table == null) {
				break;
			} else {
				result.append(table);
			}
		}

		if (result.length() > n) {
			// split(n+1) keeps rows 1..n; e.g. with n=100 and 130 rows, 30 rows go to pending.
			pending = result.split(n + 1);
		}

		return result;
	}

	//将新缓冲进来的结果放到buffer1/buffer2中
	private void fillBuffers() {
		// Does nothing while either side still has a block, so it only loads the first blocks or
		// runs when both are empty.
		if (position1 > 0 || position2 > 0) {
			return;
		}

		int fieldCount = this.dataStruct.getFieldCount();
		// Stays true only if neither side returns any rows.
		finished = true;
		
		Sequence table = cursor1.fuzzyFetch(ICursor.FETCHCOUNT);
		if (table != null && table.length() > 0) {
			buffer1 = new IArray[fieldCount];
			position1 = 1;
			finished = false;
			for (int f = 0; f < fieldCount; ++f) {
				buffer1[f] = table.getFieldValueArray(f);
			}
			
		} else {
			position1 = 0;
		}
		
		table = cursor2.fuzzyFetch(ICursor.FETCHCOUNT);
		if (table != null && table.length() > 0) {
			buffer2 = new IArray[fieldCount];
			position2 = 1;
			finished = false;
			for (int f = 0; f < fieldCount; ++f) {
				buffer2[f] = table.getFieldValueArray(f);
			}
		} else {
			position2 = 0;
		}
	}
  
	protected Sequence fuzzyGet(int n) {
		// Leftover rows from get or skipOver are served before any new merging.
		if (pending != null) {
			Sequence result = pending;
			pending = null;
			return result;
		}
		
		//把两个buffer补齐一步，不一定补齐
		fillBuffers();
		//两个buffer都为空的时候
		if (finished) {
			return null;
		}

		IArray []values1 = buffer1;
		IArray []values2 = buffer2;
		
		int p1 = position1;
		int p2 = position2;
		int fieldCount = this.dataStruct.getFieldCount();
		IArray []results = new IArray[fieldCount];

		// Side one has run out, so the rest of side two's block is passed through without
		// comparing.
		if (p1 == 0) {
			if (p2 == 1) {
				// Only the column references are copied, so giving values2 new columns below
				// leaves these results unchanged.
				System.arraycopy(values2, 0, results, 0, fieldCount);
			} else {
				//复制残留数据
				int len = values2[0].size() + 1;
				for (int f = 0; f < fieldCount; ++f) {
					results[f] = values2[f].get(p2, len);
				}
			}
			
			// Loads the next block of side two for the next call, or marks the end.
			Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
			if (table != null && table.length() > 0) {
				position2 = 1;
				for (int f = 0; f < fieldCount; ++f) {
					values2[f] = table.getFieldValueArray(f);
				}
			} else {
				position2 = 0;
				buffer2 = null;
				finished = true;
			}
		} else if (p2 == 0) {
			if (p1 == 1) {
				System.arraycopy(values1, 0, results, 0, fieldCount);
			} else {
				int len = values1[0].size() + 1;
				for (int f = 0; f < fieldCount; ++f) {
					results[f] = values1[f].get(p1, len);
				}
			}
			
			Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
			if (table != null && table.length() > 0) {
				position1 = 1;
				for (int f = 0; f < fieldCount; ++f) {
					values1[f] = table.getFieldValueArray(f);
				}
			} else {
				position1 = 0;
				buffer1 = null;
				finished = true;
			}
		} else {
			// Both sides have data: an ordered merge that can exceed n, because runs of equal keys
			// are taken whole.
			int resultLen = 0;
			int len1 = values1[0].size();
			int len2 = values2[0].size();
			int f = mergeFieldIndex;
			
			while (resultLen < n) {
				// compareTo decides which side supplies the next run of rows.
				int cmp = values1[f].compareTo(p1, values2[f], p2);

				if (cmp == 0) {
					// 相等则归并此段的数据
					int len = values1[f].getNextEqualCount(p1);
					// With equal keys, side one's run is added before side two's, so ties keep
					// side one first.
					resultLen += len;
					
					if (results[0] == null) {
						// Output columns are made lazily, from whichever side gives the first run,
						// with 128 extra slots because runs can pass n.
						int size = n + 128;
						for (int i = 0; i < fieldCount; ++i) {
							results[i] = values1[i].newInstance(size);
							results[i].addAll(values1[i], p1, len);
						}
					} else {
						for (int i = 0; i < fieldCount; ++i) {
							results[i].addAll(values1[i], p1, len);
						}
					}
					
					p1 += len;
					// The run used up this block: fetch the next one or mark side one done.
					if (p1 > len1) {
						Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
						if (table != null && table.length() > 0) {
							p1 = 1;
							for (int i = 0; i < fieldCount; ++i) {
								values1[i] = table.getFieldValueArray(i);
							}

							len1 = values1[0].size();
						} else {
							p1 = 0;
							buffer1 = null;
						}
					}
					
					// Takes side two's run of the same key after side one's.
					len = values2[f].getNextEqualCount(p2);
					resultLen += len;

					for (int i = 0; i < fieldCount; ++i) {
						results[i].addAll(values2[i], p2, len);
					}
					
					p2 += len;
					if (p2 > len2) {
						Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
						if (table != null && table.length() > 0) {
							p2 = 1;
							for (int i = 0; i < fieldCount; ++i) {
								values2[i] = table.getFieldValueArray(i);
							}

							len2 = values2[0].size();
						} else {
							p2 = 0;
							buffer2 = null;
							break;
						}
					}
					
					// 第一路已取完，结束本次归并
					if (p1 == 0) {
						// Leaves the merge so that the next call takes the single-side branch for
						// side two.
						break;
					}
				} else if (cmp < 0) {
					int len = values1[f].getNextEqualCount(p1);
					resultLen += len;
					
					if (results[0] == null) {
						int size = n + 128;
						for (int i = 0; i < fieldCount; ++i) {
							results[i] = values1[i].newInstance(size);
							results[i].addAll(values1[i], p1, len);
						}
					} else {
						for (int i = 0; i < fieldCount; ++i) {
							results[i].addAll(values1[i], p1, len);
						}
					}
					
					p1 += len;
					if (p1 > len1) {
						Sequence table = cursor1.fuzzyFetch(FETCHCOUNT);
						if (table != null && table.length() > 0) {
							p1 = 1;
							for (int i = 0; i < fieldCount; ++i) {
								values1[i] = table.getFieldValueArray(i);
							}

							len1 = values1[0].size();
						} else {
							p1 = 0;
							buffer1 = null;
							break;
						}
					}
				} else {
					int len = values2[f].getNextEqualCount(p2);
					resultLen += len;
					
					if (results[0] == null) {
						int size = n + 128;
						for (int i = 0; i < fieldCount; ++i) {
							results[i] = values2[i].newInstance(size);
							results[i].addAll(values2[i], p2, len);
						}
					} else {
						for (int i = 0; i < fieldCount; ++i) {
							results[i].addAll(values2[i], p2, len);
						}
					}
					
					p2 += len;
					if (p2 > len2) {
						Sequence table = cursor2.fuzzyFetch(FETCHCOUNT);
						if (table != null && table.length() > 0) {
							p2 = 1;
							for (int i = 0; i < fieldCount; ++i) {
								values2[i] = table.getFieldValueArray(i);
							}

							len2 = values2[0].size();
						} else {
							p2 = 0;
							buffer2 = null;
							break;
						}
					}
				}
			}
			
			// Saves positions for the next call; a 0 here sends that call to a single-side branch.
			position1 = p1;
			position2 = p2;
		}

		// The result is built from the column arrays directly, using this cursor's data structure.
		return new PureTable(dataStruct, results);
	}
}
