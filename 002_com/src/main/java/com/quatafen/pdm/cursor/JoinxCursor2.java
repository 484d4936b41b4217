/*
 * Merge-joins two cursors whose rows arrive sorted by their join keys, giving result rows with
 * side one's output columns followed by side two's. Both cursors are read in blocks through
 * fuzzyFetch. init runs lazily from get or skipOver, then fetchSequence builds rows while
 * skipRecords only counts them, both walking the same two-cursor state. That state is the current
 * block, a 1-based position and a read-ahead block per side; it is copied into locals and written
 * back only when the request was met, otherwise both cursors are closed and the cursor is marked
 * finished. The option string chooses an inner, left or full join.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.Operation;
import com.quatafen.dw.PhyTable;
import com.quatafen.expression.Expression;
import com.quatafen.pdm.IPureCursor;
import com.quatafen.pdm.PureTable;
import com.quatafen.util.Variant;

import java.util.ArrayList;
import java.util.List;

/**
 *两路归并情况下的多路连接组步游标，按连接字段排序
 */
public class JoinxCursor2 extends IPureCursor {
	// join of cursor1 and cursor2
	private ICursor cursor1;
	private ICursor cursor2;
	
	private Expression exp1; // join key of cursor1
	private Expression exp2; // join key of cursor2
	
	private DataStruct dataStruct;
	private boolean finished = false;
	/**
	 * Current block of each side; cur1 and cur2 index into these.
	 */
	private PureTable table1, table2;
	/**
	 * A block already read from cursor1 whose first key did not continue the current key run; it
	 * is consumed before cursor1 is read again.
	 */
	private PureTable addData1;
	private PureTable addData2;
	private IArray mems1;
	private IArray mems2;
	/**
	 * 1-based row in table1 under comparison: -1 until init runs, 0 once side one has no more
	 * rows.
	 */
	private int cur1 = -1;
	private int cur2 = -1;
	private int joinType = 0; // 0:内连接 1:左连接 2:全连接

	private int col1 = -1; // left key field index
	private int col2 = -1; // right key field index
	Expression[][] newExps;
	String[][] newNames;
	/**
	 * For each side, the source field index read for each output expression, or -1 when that side
	 * had no data at init.
	 */
	int[][] seqs;
	/**
	 * One typed, one-element array per result column, used by newResultTable so result columns
	 * match the source column types.
	 */
	IArray[] resultTemplate;

	public JoinxCursor2(ICursor cursor1, Expression exp1, ICursor cursor2, Expression exp2,
			Expression[][] newExps, String[][] newNames, String opt,
			Context ctx) {
		this.cursor1 = cursor1;
		this.cursor2 = cursor2;
		this.exp1 = exp1;
		this.exp2 = exp2;
		this.newExps = newExps;
		this.newNames = newNames;
		this.ctx = ctx;

		// Output names are side one's expressions then side two's, using the expression's
		// identifier name when no name was given, so the field order matches seqs and
		// resultTemplate.
		List<String> nameList = new ArrayList<String>();
		for (int s = 0; s < 2; s++) {
			Expression[] expArray = newExps[s];
			if (expArray != null) {
				String[] nameArray = newNames[s];
				for (int i = 0, len = expArray.length; i < len; i++) {
					String name = nameArray[i];
					if (name == null) {
						nameList.add(expArray[i].getIdentifierName());
					} else {
						nameList.add(name);
					}
				}
			}
		}

		int size = nameList.size();
		String[] names = new String[size];
		nameList.toArray(names);
		dataStruct = new DataStruct(names);
		setDataStruct(dataStruct);

		// '1' is checked first, so an option holding both '1' and 'f' gives a left join; a null
		// option, or one with neither letter, gives an inner join.
		if (opt != null) {
			if (opt.indexOf('1') != -1) { // 左连接
				joinType = 1;
			} else if (opt.indexOf('f') != -1) { // 全连接，保留两侧多余的记录
				joinType = 2;
			}
		}
	}
	
	/**
	 * Acts only when the context changes: both input cursors move to the new context and the key
	 * expressions are duplicated for it.
	 */
	public void resetContext(Context ctx) {
		if (this.ctx != ctx) {
			cursor1.resetContext(ctx);
			cursor2.resetContext(ctx);
			exp1 = Operation.dupExpression(exp1, ctx);
			exp2 = Operation.dupExpression(exp2, ctx);
			super.resetContext(ctx);
		}
	}

	/**
	 * Builds an empty result table whose column arrays are new instances of the template arrays
	 * with the given capacity.
	 */
	private PureTable newResultTable(int size) {
		IArray[] template = resultTemplate;
		int len = template.length;
		IArray[] datas = new IArray[len];
		for (int i = 0; i < len; i++) {
			datas[i] = template[i].newInstance(size);
		}

		return new PureTable(dataStruct, datas);
	}

	/**
	 * Shrinks every column to the number of rows actually written, since the table was created
	 * with room for min(n, INITSIZE) rows.
	 */
	private void setTableSize(PureTable table, int size) {
		IArray[] datas = table.getColDatas();
		for (IArray data : datas) {
			data.setSize(size);
		}
	}

	/**
	 * Produces up to n joined rows by a merge over the two sorted streams: equal keys emit a
	 * paired row, a smaller left key emits a left-only row for left and full joins, a smaller
	 * right key emits a right-only row for full joins, and the smaller side advances. Example,
	 * full join, left keys 1,2,2, right keys 2,3, no further blocks: 1<2 gives (1,null); 2=2 pairs
	 * the second left row and, the next left key being 2, only cur1 advances; 2=2 pairs the third;
	 * left ends and the tail emits (null,3): four rows, then finished.
	 */
	private Sequence fetchSequence(int n) {
		int type = joinType;
		int cur1 = this.cur1;
		int cur2 = this.cur2;
		int col1 = this.col1;
		int col2 = this.col2;
		PureTable data1 = this.table1;
		PureTable data2 = this.table2;
		int len1 = data1 == null ? 0 : data1.length();
		int len2 = data2 == null ? 0 : data2.length();

		PureTable newTable;
		int resultCount = 0;
		// Capacity is capped at INITSIZE; rows are written at positions 1 to resultCount.
		if (n > INITSIZE) {
			newTable = newResultTable(INITSIZE);
		} else {
			newTable = newResultTable(n);
		}

		IArray[] resultDatas = newTable.getColDatas();
		int[] seq1 = seqs[0];
		int[] seq2 = seqs[1];
		int seqLen1 = seq1 == null ? 0 : seq1.length;
		int seqLen2 = seq2 == null ? 0 : seq2.length;
		IArray value1 = data1 == null ? null : data1.getFieldValueArray(col1);
		IArray value2 = data2 == null ? null : data2.getFieldValueArray(col2);
		PureTable addData1 = this.addData1;
		PureTable addData2 = this.addData2;
		boolean hasEquals;

		// 任一路有效数据结束时直接跳到多余数据处理环节
		if (cur1 != 0 && cur2 != 0) {
			while (n != 0) {
				// Compares the keys at the two current positions; value1 and value2 are the key
				// columns of the current blocks and are reloaded whenever a block is replaced.
				int cmp = value1.compareTo(cur1, value2, cur2);
				if (cmp == 0) {
					// 写连接字段到连接表
					n--;
					resultCount++;
					for (int s = 0; s < seqLen1; s++) {
						IArray arr = data1.getFieldValueArray(seq1[s]);
						resultDatas[s].set(resultCount, arr, cur1);
					}
					// 写连接字段到连接表
					for (int s = 0; s < seqLen2; s++) {
						IArray arr = data2.getFieldValueArray(seq2[s]);
						resultDatas[s + seqLen1].set(resultCount, arr, cur2);
					}

					// hasEquals turns true when side one's next row has the same key; side two
					// then stays on its row so that row also pairs with the next left duplicate.
					hasEquals = false;
					if (cur1 < len1) {
						if (value1.isMemberEquals(cur1, cur1 + 1)) {
							cur1++;
							hasEquals = true;
						}
					} else { // cur1 == len1
						// The left row is last in its block: the next block (the read-ahead one if
						// present) continues the run only if its first key equals the current key;
						// otherwise it is kept in addData1.
						PureTable data;
						if (addData1 == null) {
							data = (PureTable) cursor1.fuzzyFetch(FETCHCOUNT);
						} else {
							data = addData1;
							addData1 = null;
						}

						if (data != null && data.length() > 0) {
							IArray value = data.getFieldValueArray(col1);
							if (value1.compareTo(cur1, value, 1) == 0) {
								data1 = data;
								len1 = data.length();
								value1 = value;
								cur1 = 1;
								hasEquals = true;
							} else {
								addData1 = data;
							}
						}
					}

					if (cur2 < len2) {
						if (value2.memberCompare(cur2, cur2 + 1) == 0) {
							cur2++;
						} else if (!hasEquals) {
							cur2++;
							if (addData1 != null) {
								// 让data1中的多余数据以及新取得的data1先与后面的数据比较，尽量减少内存
								data1 = addData1;
								len1 = addData1.length();
								cur1 = 1;
								value1 = data1.getFieldValueArray(col1);
								addData1 = null;
							} else if (cur1 < len1) {
								cur1++;
							} else {
								// 不能立刻已拿更新过的data2开始判断，因为cur1后面可以可能还有相等的项，这样在return前要写入多余数据
								cur1 = 0;
								break;
							}
						}
					} else { // cur2 == len2
						// The right row is last in its block: a next block starting with the same
						// key replaces it; any other block is taken up only when no left duplicate
						// is pending, else it waits in addData2.
						PureTable data;
						if (addData2 == null) {
							data = (PureTable) cursor2.fuzzyFetch(FETCHCOUNT);
						} else {
							data = addData2;
							addData2 = null;
						}

						if (data != null && data.length() > 0) {
							IArray value = data.getFieldValueArray(col2);
							if (value2.compareTo(cur2, value, 1) == 0) {
								data2 = data;
								len2 = data.length();
								cur2 = 1;
								value2 = data2.getFieldValueArray(col2);
							} else {
								if (!hasEquals) {
									data2 = data;
									len2 = data2.length();
									cur2 = 1;
									if (addData1 != null) {
										// 让data1中的多余数据以及新取得的data1先与后面的数据比较，尽量减少内存
										data1 = addData1;
										len1 = addData1.length();
										cur1 = 1;
										value1 = data1.getFieldValueArray(col1);
										addData1 = null;
									} else if (cur1 < len1) {
										cur1++;
									} else {
										// 不能立刻已拿更新过的data2开始判断，因为cur1后面可以可能还有相等的项，这样在return前要写入多余数据
										cur1 = 0;
										break;
									}
								} else {
									addData2 = data;
								}

								// Reloads the key column, since data2 may have been replaced
								// above.
								value2 = data2.getFieldValueArray(col2);
							}
						} else {
							// Side two has no more rows: with no left duplicate pending, cur2
							// becomes 0 and side one still advances, so the tail phase starts from
							// its next unmatched row.
							if (!hasEquals) {
								cur2 = 0;
								if (addData1 != null) {
									// 让data1中的多余数据以及新取得的data1先与后面的数据比较，尽量减少内存
									data1 = addData1;
									len1 = addData1.length();
									cur1 = 1;
									value1 = data1.getFieldValueArray(col1);
									addData1 = null;
								} else if (cur1 < len1) {
									cur1++;
								} else {
									cur1 = 0;
								}

								// 不能立刻已拿更新过的data2开始判断，因为cur1后面还有可能还有相等的项，这样在return前要写入多余数据
								break;
							}
						}
					}
				} else if (cmp > 0) {
					// 全连接时右侧多余项需要返回
					if (type == 2) {
						// 写右侧多余项到连接表
						n--;
						resultCount++;
						for (int s = 0; s < seqLen1; s++) {
							resultDatas[s].set(resultCount, null);
						}

						for (int s = 0; s < seqLen2; s++) {
							IArray arr = data2.getFieldValueArray(seq2[s]);
							resultDatas[s + seqLen1].set(resultCount,arr, cur2);
						}
					}

					// The right row had no match; move to the next, reading another block when
					// past the end; if there is none, side two is exhausted and only left rows
					// remain.
					cur2++;
					if (cur2 > len2) {
						if (addData2 == null) {
							data2 = (PureTable) cursor2.fuzzyFetch(FETCHCOUNT);
						} else {
							data2 = addData2;
							addData2 = null;
						}

						if (data2 != null && data2.length() != 0) {
							cur2 = 1;
							len2 = data2.length();
							value2 = data2.getFieldValueArray(col2);
						} else {
							// 任一路有效数据结束时直接跳到多余数据处理环节
							cur2 = 0;
							break;
						}
					}
				} else { // cmp < 0
					// 取交时各集的左侧多余项不需要返回
					if (type > 0) {
						// 写左侧多余项到操作表
						n--;
						resultCount++;
						// 写连接字段的数据到操作表
						for (int s = 0; s < seqLen1; s++) {
							IArray arr = data1.getFieldValueArray(seq1[s]);
							resultDatas[s].set(resultCount,arr, cur1);
						}

						// 操作表右侧手动填null
						for (int s = 0; s < seqLen2; s++) {
							resultDatas[s + seqLen1].set(resultCount, null);
						}
					}

					// Same advance for side one; on exhaustion only right rows can still be
					// emitted.
					cur1++;
					if (cur1 > len1) {
						if (addData1 == null) {
							data1 = (PureTable) cursor1.fuzzyFetch(FETCHCOUNT);
						} else {
							data1 = addData1;
							addData1 = null;
						}

						if (data1 != null && data1.length() != 0) {
							cur1 = 1;
							len1 = data1.length();
							value1 = data1.getFieldValueArray(col1);
						} else {
							// 任一路有效数据结束时直接跳到多余数据处理环节
							cur1 = 0;
							break;
						}
					}
				}
			}
		}

		// 左右两个表一直没数据返回，经过上面的循环后有一路失效，但数据并没取完，需要在这里处理
		if (n > 0) {
			if (cur1 != 0) {
				if (type != 0) {
					// 左表多余
					while (n != 0) {
						n--;
						resultCount++;
						// 写左侧多余项的数据
						for (int s = 0; s < seqLen1; s++) {
							IArray arr = data1.getFieldValueArray(seq1[s]);
							resultDatas[s].set(resultCount, arr, cur1);
						}

						// 操作表右侧手动赋null
						for (int s = 0; s < seqLen2; s++) {
							resultDatas[s + seqLen1].set(resultCount,null);
						}

						cur1++;
						if (cur1 > len1) {
							if (addData1 == null) {
								data1 = (PureTable) cursor1.fuzzyFetch(FETCHCOUNT);
							} else {
								data1 = addData1;
								addData1 = null;
							}

							if (data1 != null && data1.length() != 0) {
								cur1 = 1;
								len1 = data1.length();
							} else {
								// 任一路有效数据结束时直接跳到多余数据处理环节
								cur1 = 0;
								break;
							}
						}
					}
				}
			} else if (cur2 != 0 && type == 2) {
				// 右表多余
				while (n != 0) {
					n--;
					resultCount++;
					// 操作表左侧赋null
					for (int s = 0; s < seqLen1; s++) {
						resultDatas[s].set(resultCount,null);
					}

					// 写右侧多余项的数据
					for (int s = 0; s < seqLen2; s++) {
						IArray arr = data2.getFieldValueArray(seq2[s]);
						resultDatas[s + seqLen1].set(resultCount, arr, cur2);
					}

					cur2++;
					if (cur2 > len2) {
						if (addData2 == null) {
							data2 = (PureTable) cursor2.fuzzyFetch(FETCHCOUNT);
						} else {
							data2 = addData2;
							addData2 = null;
						}

						if (data2 != null && data2.length() != 0) {
							cur2 = 1;
							len2 = data2.length();
						} else {
							// 任一路有效数据结束时直接跳到多余数据处理环节
							cur2 = 0;
							break;
						}
					}
				}
			}
		}

		// Reaching n rows saves positions and read-ahead blocks for the next call. Falling short
		// means the inputs are used up or the remaining rows are not wanted, so both cursors are
		// closed and later get calls return null.
		if (n <= 0) { // can return data
			this.table1 = data1;
			this.table2 = data2;
			this.cur1 = cur1;
			this.cur2 = cur2;
			this.addData1 = addData1;
			this.addData2 = addData2;
		} else { // normally may not
			cursor1.close();
			cursor2.close();
			this.table1 = null;
			this.table2 = null;
			this.addData1 = null;
			this.addData2 = null;
			finished = true;
		}

		// An empty result is returned as null rather than as an empty table.
		if (resultCount > 0) {
			setTableSize(newTable, resultCount);
			return newTable;
		} else {
			return null;
		}
	}

	/**
	 * Takes side one's read-ahead block if present, clearing it, otherwise reads a new block from
	 * cursor1.
	 */
	private PureTable fetch1() {
		PureTable data = addData1;
		if (data == null) {
			return (PureTable) cursor1.fuzzyFetch(FETCHCOUNT);
		}

		addData1 = null;
		return data;
	}

	private PureTable fetch2() {
		PureTable data = addData2;
		if (data == null) {
			return (PureTable) cursor2.fuzzyFetch(FETCHCOUNT);
		}

		addData2 = null;
		return data;
	}

	/**
	 * Counts up to n join rows without building them, following the same merge rules as
	 * fetchSequence but reading records and comparing key values with Variant. The returned count
	 * is below n only when the inputs ran out.
	 */
	private long skipRecords(long n) {
		int type = joinType;
		int cur1 = this.cur1;
		int cur2 = this.cur2;
		int col1 = this.col1;
		int col2 = this.col2;
		PureTable data1 = this.table1;
		PureTable data2 = this.table2;
		int len1 = data1 == null ? 0 : data1.length();
		int len2 = data2 == null ? 0 : data2.length();
		BaseRecord r1, r2;
		Object value1, value2;
		PureTable data;
		long count = 0;
		boolean hasEquals;

		// 任一路有效数据结束时直接跳到多余数据处理环节
		if (cur1 != 0 && cur2 != 0) {
			r1 = (BaseRecord) data1.getMem(cur1);
			r2 = (BaseRecord) data2.getMem(cur2);
			value1 = r1.getNormalFieldValue(col1);
			value2 = r2.getNormalFieldValue(col2);

			while (count < n) {
				int cmp = Variant.compare(value1, value2, true);
				if (cmp == 0) {
					count++;
					hasEquals = false;
					// This local holds a side-one block whose first key differs from the current
					// run; it becomes side one's block once the run ends.
					PureTable addData2 = null;
					if (cur1 < len1) {
						BaseRecord next = (BaseRecord) data1.getMem(cur1 + 1);
						if (Variant.isEquals(value1, next.getNormalFieldValue(col1)))
						{
							cur1++;
							r1 = next;
							hasEquals = true;
						}
					} else { // cur1 == len1
						data = fetch1();
						if (data != null && data.length() > 0) {
							BaseRecord next = (BaseRecord) data.getMem(1);
							if (Variant.isEquals(value1, next.getNormalFieldValue(col1)))
							{
								data1 = data;
								len1 = data.length();
								cur1 = 1;
								r1 = next;
								hasEquals = true;
							} else {
								addData2 = data;
							}
						}
					}

					if (cur2 < len2) {
						BaseRecord next = (BaseRecord) data2.getMem(cur2 + 1);
						if (Variant.isEquals(value2, next.getNormalFieldValue(col2)))
						{
							cur2++;
							r2 = next;
							if (addData2 != null) {
								// Side two continues the run, so the current left row is put back
								// at the front of the pending block, which becomes current; that
								// left row then pairs with the next right duplicate.
								addData2.insert(1, r1);
								data1 = addData2;
								len1 = data1.length();
								cur1 = 1;
							}
						} else if (!hasEquals) {
							cur2++;
							if (addData2 != null) {
								data1 = addData2;
								len1 = addData2.length();
								cur1 = 1;
								r1 = (BaseRecord) data1.getMem(1);
								value1 = r1.getNormalFieldValue(col1);
							} else if (cur1 < len1) {
								cur1++;
								r1 = (BaseRecord) data1.getMem(cur1);
								value1 = r1.getNormalFieldValue(col1);
							} else {
								cur1 = 0;
								break;
							}

							r2 = next;
							value2 = r2.getNormalFieldValue(col2);
						}
					} else { // cur2 == len2
						data = fetch2();
						if (data != null && data.length() > 0) {
							BaseRecord next = (BaseRecord) data.getMem(1);
							if (Variant.isEquals(value2, next.getNormalFieldValue(col2)))
							{
								data2 = data;
								len2 = data.length();
								cur2 = 1;
								r2 = next;
								if (addData2 != null) {
									addData2.insert(1, r1);
									data1 = addData2;
									len1 = data1.length();
									cur1 = 1;
								}
							} else {
								if (!hasEquals) {
									data2 = data;
									len2 = data2.length();
									cur2 = 1;

									if (addData2 != null) {
										data1 = addData2;
										len1 = addData2.length();
										cur1 = 1;
										r1 = (BaseRecord) data1.getMem(1);
										value1 = r1.getNormalFieldValue(col1);
									} else if (cur1 < len1) {
										cur1++;
										r1 = (BaseRecord) data1.getMem(cur1);
										value1 = r1.getNormalFieldValue(col1);
									} else {
										cur1 = 0;
										break;
									}
								} else {
									// Side one continues the run but side two's block is used up:
									// the current right row is prepended to the new block and the
									// loop repeats with unchanged keys, pairing it with the next
									// left duplicate.
									data.insert(1, r2);
									data2 = data;
									len2 = data2.length();
									cur2 = 1;
									continue;
								}

								r2 = next;
								value2 = r2.getNormalFieldValue(col2);
							}
						} else {
							if (!hasEquals) {
								cur2 = 0;
								if (addData2 != null) {
									data1 = addData2;
									len1 = addData2.length();
									cur1 = 1;
								} else if (cur1 < len1) {
									cur1++;
								} else {
									cur1 = 0;
								}

								break;
							}
						}
					}
				} else if (cmp > 0) {
					// 全连接时右侧多余项需要返回
					if (type == 2) {
						// 写右侧多余项
						count++;
					}

					cur2++;
					if (cur2 > len2) {
						data2 = fetch2();
						if (data2 != null && data2.length() != 0) {
							cur2 = 1;
							len2 = data2.length();
						} else {
							cur2 = 0;
							break;
						}
					}

					r2 = (BaseRecord) data2.getMem(cur2);
					value2 = r2.getNormalFieldValue(col2);
				} else {
					// cmp < 0，取交时各集的左侧多余项不需要返回
					if (type > 0) {
						// 写左侧多余项
						count++;
					}

					cur1++;
					if (cur1 > len1) {
						data1 = fetch1();
						if (data1 == null || data1.length() == 0) {
							cur1 = 0;
							break;
						} else {
							cur1 = 1;
							len1 = data1.length();
						}
					}

					r1 = (BaseRecord) data1.getMem(cur1);
					value1 = r1.getNormalFieldValue(col1);
				}
			}
		}

		// 左右两个表一直没数据返回，经过上面的循环后有一路失效，但数据并没取完，需要在这里处理
		if (n > 0) {
			if (cur1 != 0) {
				if (type != 0) {
					// 左表多余
					while (count < n) {
						count++;
						// 写左侧多余项
						cur1++;
						if (cur1 > len1) {
							data1 = fetch1();
							if (data1 == null || data1.length() == 0) {
								cur1 = 0;
								break;
							} else {
								cur1 = 1;
								len1 = data1.length();
							}
						}
					}
				}
			} else if (cur2 != 0 && type == 2) {
				// 右表多余
				while (count < n) {
					count++;
					// 写右侧多余项
					cur2++;
					if (cur2 > len2) {
						data2 = fetch2();
						if (data2 != null && data2.length() != 0) {
							cur2 = 1;
							len2 = data2.length();
						} else {
							cur2 = 0;
							break;
						}
					}
				}
			}
		}

		// As in fetchSequence: keep the positions if n was reached, else close both inputs and
		// finish.
		if (count >= n) { // can return data
			this.table1 = data1;
			this.table2 = data2;
			this.cur1 = cur1;
			this.cur2 = cur2;
		} else { // normally may not
			cursor1.close();
			cursor2.close();
			this.table1 = null;
			this.table2 = null;
			finished = true;
		}

		return count;
	}

	/**
	 * Runs once per start or reset, detected by cur1 still being -1; reads the first block of each
	 * side and sets each position to 1, or to 0 when that side returned nothing.
	 */
	private void init() {
		if (cur1 != -1) {
			return;
		}

		table1 = (PureTable) cursor1.fuzzyFetch(FETCHCOUNT);
		table2 = (PureTable) cursor2.fuzzyFetch(FETCHCOUNT);

		if (table1 == null || table1.length() <= 0) {
			cur1 = 0;
		} else {
			cur1 = 1;
		}

		if (table2 == null || table2.length() <= 0) {
			cur2 = 0;
		} else {
			cur2 = 1;
		}

		DataStruct ds1 = table1 == null ? null : table1.dataStruct();
		DataStruct ds2 = table2 == null ? null : table2.dataStruct();
		// Key columns are resolved only when both sides have data. If either key is not a plain
		// field, col1 is left at -1. When a side has no data no key is compared: column 0 stands
		// in, and fetchSequence keeps the other side's rows for an outer join or returns none.
		if (cur1 > 0 && cur2 > 0 && ds1 != null && ds2 != null) {
			col1 = exp1.getFieldIndex(ds1);
			if (col1 == -1) {
				// 用于切换到下面的计算过程
			} else {
				col2 = exp2.getFieldIndex(ds2);
				if (col2 == -1) {
					col1 = -1;
				}
			}
		} else {
			col1 = 0;
			col2 = 0;
		}
		
		// With a key that is not a plain field, key values are evaluated over each first block;
		// get and skipOver then throw an RQException.
		if (col1 == -1) {
			if (cur1 > 0) {
				mems1 = table1.calc(exp1, ctx).getMems();
			}

			if (cur2 > 0) {
				mems2 = table2.calc(exp2, ctx).getMems();
			}
		}

		// compute index of fields in the result sequence
		seqs = new int[2][];
		// Each output expression is mapped to a field index in its side's first block; every later
		// block is read with these same indexes.
		for (int s = 0; s < 2; s++) {
			Expression[] expArray = newExps[s];
			if (expArray != null) {
				int len = expArray.length;
				int[] seq = new int[len];
				seqs[s] = seq;
				DataStruct ds = s == 0?ds1:ds2;
				for (int i = 0; i < len; i++) {
					seq[i] = ds == null ? -1 : expArray[i].getFieldIndex(ds);
				}
			}
		}
		
		// One-element arrays of each source column's type, used to create result columns of
		// matching types; a side without data gives object columns.
		int len = dataStruct.getFieldCount();
		int len1 = seqs[0].length;
		int len2 = seqs[1].length;
		IArray[] template = new IArray[len];
		int[] seq = seqs[0];
		for (int i = 0; i < len1; ++i) {
			template[i] = table1 == null ? new ObjectArray(1) : table1.getFieldValueArray(seq[i]).newInstance(1);
		}

		seq = seqs[1];
		for (int i = 0; i < len2; ++i) {
			template[i + len1] = table2 == null ? new ObjectArray(1) : table2.getFieldValueArray(seq[i]).newInstance(1);
		}
		
		resultTemplate = template;
	}

	/**
	 * Returns null once finished or for n below 1; otherwise initialises on first use and
	 * delegates to fetchSequence when key columns were resolved.
	 */
	protected Sequence get(int n) {
		if (finished || n < 1) {
			return null;
		}

		init();
		if (col1 != -1) {
			return fetchSequence(n);
		} else {
			throw new RQException("todo");
		}
	}

	/**
	 * Returns 0 once finished or for n below 1; otherwise skips through skipRecords under the same
	 * key-column condition as get.
	 */
	protected long skipOver(long n) {
		if (finished || n < 1) {
			return 0;
		}

		init();
		if (col1 != -1) {
			return skipRecords(n);
		} else {
			throw new RQException("todo");
		}
	}

	/**
	 * Closes both inputs and drops all buffered blocks; finished makes later get and skipOver
	 * calls return nothing.
	 */
	public synchronized void close() {
		super.close();
		if (cursor1 != null) {
			cursor1.close();
			cursor2.close();
			table1 = null;
			table2 = null;
			mems1 = null;
			mems2 = null;
			addData1 = null;
			addData2 = null;
			finished = true;
		}
	}

	/**
	 * Closes, then resets both inputs; cursor2 is reset only if cursor1's reset succeeds. Setting
	 * the positions to -1 makes the next get or skipOver run init again.
	 */
	public boolean reset() {
		close();
		if (cursor1.reset() && cursor2.reset()) {
			finished = false;
			cur1 = -1;
			cur2 = -1;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Appended data, segments, caches and block bounds have no effect here: these setters do
	 * nothing and the getters return null or 0.
	 */
	public void setAppendData(Sequence seq) {
	}

	public void setSegment(int startBlock, int endBlock) {
	}

	public PhyTable getTableMetaData() {
		return null;
	}

	  /**
	   * 设置块缓存数据用于提高定位效率，类似于 setAppendData
	   * @param cache 包含多块数据的序列，每一块作为一个成员。缓存里的数据必须是连续的
	   */
	public void setCache(Sequence cache) {
	}
	
    /**
     * 获取可以局部遍历的第一个块
     */
    public int getStartBlock() {
    	return 0;
    }
    
    /**
     * 获取可以局部遍历的最后一个块
     */
    public int getEndBlock() {
    	return 0;
    }

    /**
     * 设置可以局部遍历的最后一个块
     * @param endBlock
     */
    public void setEndBlock(int endBlock) {
    }


	protected Sequence getStartBlockData(int blocks) {
		return null;
	}
}
