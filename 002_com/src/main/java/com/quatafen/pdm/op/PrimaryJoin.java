/*
 * Merges batches of source rows against several cursors by key, with one PrimaryJoinItem per
 * cursor. The constructor reads the option letters f and t and works out a join type for each
 * table. process then sends each batch to one of six routines: fetch merge, time-key join or
 * exact-key join, each either adding the tables' new fields or only filtering rows.
 * prepareStructure runs on the first batch and fixes the result layout plus srcFieldCount,
 * keyIndexes and newSeqIndexes, which later batches reuse. In fetch mode, minIndex and rankArray
 * carry the merge position across batches, and finish emits leftover cursor rows after the last
 * batch.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.BoolArray;
import com.quatafen.array.ConstArray;
import com.quatafen.array.IArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

/**
 * 按主键与多个游标做归并连接
 * 
 */
public class PrimaryJoin extends Operation {
	/**
	 * Evaluated once per batch into one array per key; row i of those arrays is what each
	 * PrimaryJoinItem compares or joins against.
	 */
	private Expression[] srcKeyExprs; // 原表关联字段，现在可以是表达式
	/**
	 * When non-empty, each expression becomes one source column of the result; when null or empty,
	 * the batch must have a data structure and all its fields are carried over.
	 */
	private Expression[] srcNewExprs; // 原表字段表达式
	/**
	 * Entry i renames source column i; a null array or null entry falls back to the expression's
	 * getFieldName.
	 */
	private String[] srcNewFieldNames; // 原表新字段名数组，最终数据中为该字段名
	private ICursor[] cursorList;
	private String[] tableOptions;

	/**
	 * These three groups are indexed by table, in parallel with cursorList and tableOptions.
	 */
	private Expression[][] keyExprGroups;
	private Expression[][] newExprGroups;
	private String[][] newNameGroups;

	/**
	 * Kept as given so duplicate can rebuild an operation with the same modes.
	 */
	private String optionFlags;

	private DataStruct resultStruct; // 结果集数据结构

	/**
	 * Example: 3 source columns, table 0 adding 2 fields and table 1 adding 1 gives {3, 5} and a
	 * 6-field result.
	 */
	private int[] newSeqIndexes; // 每个表新字段在结果集的开始位置序号

	private boolean hasNewExprs = false;
	/**
	 * Set when the option string contains f; it selects the fetch paths and is the only case where
	 * finish returns rows.
	 */
	private boolean fetchMode; // 是否取出匹配的记录
	private boolean timeMode = false; // 是否进行时间键连接

	public PrimaryJoin(Function function, Expression[] srcKeyExps,
			Expression[] srcNewExps, String[] srcNewNames,
			ICursor[] cursors, String[] options,
			Expression[][] keyExps, Expression[][] newExps,
			String[][] newNames, String opt, Context ctx) {
		super(function);
		this.srcKeyExprs = srcKeyExps;
		this.srcNewExprs = srcNewExps;
		this.srcNewFieldNames = srcNewNames;
		this.cursorList = cursors;
		this.tableOptions = options;
		this.keyExprGroups = keyExps;
		this.newExprGroups = newExps;
		this.newNameGroups = newNames;
		this.optionFlags = opt;
		// f 取出匹配的记录
		// t 进行时间键连接
		if (opt != null) {
			// Because of the else-if, a string holding both f and t turns on fetch mode only.
			if (opt.indexOf('f') != -1) {
				fetchMode = true;
			} else if (opt.indexOf('t') != -1) {
				timeMode = true;
			}
		}

		// options, keyExps and newExps are indexed by the same t, so each must be at least as long
		// as cursors.
		joinCount = cursors.length;
		joinItemArray = new PrimaryJoinItem[joinCount];
		joinTypes = new int[joinCount];
		if (fetchMode) {
			// Only the fetch paths call findMinIndex, so rankArray is allocated only for them.
			rankArray = new int[joinCount];
		}
		for (int t = 0; t < joinCount; ++t) {
			// 连接类型：缺省为0，"null"选项时有新字段为1，否则为2
			String option = options[t];
			// Join type 0 drops source rows with no match in this table, type 1 keeps them with
			// the new fields of this table left unmatched, and type 2 ("null" with no new fields)
			// is passed to PrimaryJoinItem as a third mode. Any option other than "null" falls back to
			// type 0.
			if (option == null) {
				joinTypes[t] = 0;
			} else if (option.equals("null")) {
				if (newExps[t] == null || newExps[t].length == 0) {
					joinTypes[t] = 2;
				} else {
					joinTypes[t] = 1;
				}
			} else {
				joinTypes[t] = 0;
			}

			joinItemArray[t] = new PrimaryJoinItem(cursors[t], keyExps[t],
					newExps[t], joinTypes[t], ctx);
			// One table with new expressions is enough to pick the field-adding routines over the
			// filter-only ones.
			if (newExps[t] != null && newExps[t].length > 0) {
				hasNewExprs = true;
			}
		}
	}

	/**
	 * Outside fetch mode, a table of type 0 or 2 lets filterJoin or timeKeyJoin drop source rows,
	 * so the output may shrink. Fetch paths add every source row and may add more, so they report
	 * false. The same is true when every table is type 1.
	 */
	public boolean isDecrease() {
		if (fetchMode)
			return false;
		for (int type : joinTypes) {
			if (type == 0 || type == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the expressions are duplicated for the new context. Names, options and the same cursor
	 * objects are passed through, and the constructor builds fresh PrimaryJoinItems over those
	 * shared cursors.
	 */
	public Operation duplicate(Context ctx) {
		Expression[] tmpSrcKeyExps = dupExpressions(srcKeyExprs, ctx);
		Expression[] tmpSrcNewExps = dupExpressions(srcNewExprs, ctx);
		Expression[][] tmpKeyExps = dupExpressions(keyExprGroups, ctx);
		Expression[][] tmpNewExps = dupExpressions(newExprGroups, ctx);

		return new PrimaryJoin(function, tmpSrcKeyExps,
				tmpSrcNewExps, srcNewFieldNames, cursorList, tableOptions,
				tmpKeyExps, tmpNewExps, newNameGroups, optionFlags, ctx);
	}

	// srcNewExprs非空时seq可以为空
	private void prepareStructure(Sequence seq, Context ctx) {
		// Builds the result field list in this order: source columns, then each table's new
		// fields. It also sets keyIndexes, where entry f is the key number that source column f
		// equals, or -1. Example: fields (id, name, amt) with keys [id] give {0, -1, -1}.
		int keyCount = srcKeyExprs.length;
		ArrayList<String> fieldList = new ArrayList<String>();
		DataStruct srcDs = null;

		if (srcNewExprs == null || srcNewExprs.length == 0) {
			// 本排列必须是纯表
			srcDs = seq.dataStruct();
			// A null data structure means the batch is not a table with one common structure, so
			// the source fields cannot be named.
			if (srcDs == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("engine.needPurePmt"));
			}

			String[] names = srcDs.getFieldNames();
			srcFieldCount = names.length;
			for (String name : names) {
				fieldList.add(name);
			}

			keyIndexes = new int[srcFieldCount];
			for (int f = 0; f < srcFieldCount; ++f) {
				keyIndexes[f] = -1;
			}

			// getFieldIndex returns -1 when a key expression is not a plain field of the source,
			// and that key then fills no source column.
			for (int k = 0; k < keyCount; ++k) {
				int f = srcKeyExprs[k].getFieldIndex(srcDs);
				if (f != -1) {
					keyIndexes[f] = k;
				}
			}
		} else {
			// Source columns come from the expressions here, and a column counts as a key column
			// when its field name equals a key expression's field name.
			int fcount = (srcFieldCount = srcNewExprs.length);
			keyIndexes = new int[fcount];
			String []oldFieldNames = new String[fcount];

			// 计算当前排列字段和所在的位置
			for (int i = 0; i < fcount; ++i) {
				oldFieldNames[i] = srcNewExprs[i].getFieldName();
				keyIndexes[i] = -1;
				for (int k = 0; k < keyCount; ++k) {
					String keyName = srcKeyExprs[k].getFieldName();
					if (keyName.equals(oldFieldNames[i])) {
						keyIndexes[i] = k;
						break;
					}
				}
			}

			for (int i = 0; i < fcount; ++i) {
				// 当前字段作为新字段
				if (srcNewFieldNames != null
						&& srcNewFieldNames[i] != null) {
					fieldList.add(srcNewFieldNames[i]);
				} else {
					fieldList.add(oldFieldNames[i]);
				}
			}
		}

		int tcount = cursorList.length;
		newSeqIndexes = new int[tcount];
		for (int t = 0; t < tcount; ++t) {
			Expression[] curNewExps = newExprGroups[t];
			// The start is recorded before table t adds its names, so a table with no new
			// expressions shares its start with the next table.
			newSeqIndexes[t] = fieldList.size();
			if (curNewExps != null) {
				String[] curNewNames = newNameGroups[t];
				int count = curNewExps.length;
				for (int i = 0; i < count; ++i) {
					if (curNewNames != null && curNewNames[i] != null) {
						fieldList.add(curNewNames[i]);
					} else {
						fieldList.add(curNewExps[i].getFieldName());
					}
				}
			}
		}

		String[] fnames;
		int fcount = fieldList.size();
		// The source structure is reused only when no table added fields, so an unchanged table
		// keeps its own DataStruct.
		if (srcDs != null && srcDs.getFieldCount() == fcount) {
			resultStruct = srcDs;
		} else {
			fnames = new String[fcount];
			fieldList.toArray(fnames);
			resultStruct = new DataStruct(fnames);
		}
	}

	/**
	 * Index t matches cursorList; each item holds the current row of its cursor.
	 */
	private PrimaryJoinItem []joinItemArray; // 归并的子表节点数组
	private int []joinTypes; // 归并的子表节点类型
	/**
	 * 0 means table t's current key equals the minimum, 1 means it is larger, and -1 means the
	 * table is exhausted.
	 */
	private int []rankArray; // 子表在当前最小值节点的排位
	/**
	 * -1 when every table is exhausted. The single-table fetch path never calls findMinIndex, so
	 * there it stays 0.
	 */
	private int minIndex; // 当前最小值节点序号
	
	private int srcFieldCount; // 原表字段的个数
	/**
	 * Filled by prepareStructure and read on fetch paths to copy cursor key values into source key
	 * columns.
	 */
	private int[] keyIndexes; // 原表中字段是否在连接表达式中以及位置
	private int joinCount; // 归并的子表的个数
	
	/**
	 * The mode checks run in a fixed order: fetch first, then time, then plain. With both f and t
	 * only fetch is set, so the time paths never run together with fetch.
	 */
	public Sequence process(Sequence seq, Context ctx) {
		if (fetchMode) {
			if (joinCount == 1) {
				return processFetchSingle(seq, ctx);
			} else {
				return processFetchMulti(seq, ctx);
			}
		} else if (timeMode) {
			if (hasNewExprs) {
				return processTimeJoinNew(seq, ctx);
			} else {
				return processTimeJoinFilter(seq, ctx);
			}
		} else if (hasNewExprs) {
			return processJoinNew(seq, ctx);
		} else {
			return processJoinFilter(seq, ctx);
		}
	}
	
	/**
	 * Scans every table and keeps the smallest current key in minIndex. Example: keys A=5, B=3,
	 * C=3. i=0 gives min 0 and rank 0. At i=1, B is smaller, so min becomes 1, B gets rank 0 and A
	 * is re-ranked 1. At i=2, C is equal, so it gets rank 0. The result is minIndex 1 and ranks
	 * {1, 0, 0}.
	 */
	private void findMinIndex() {
		PrimaryJoinItem []joinItems = joinItemArray;
		int tableCount = joinCount;
		int []ranks = rankArray;
		
		minIndex = -1;
		for (int i = 0; i < tableCount; ++i) {
			if (joinItems[i].hasNext()) {
				if (minIndex == -1) {
					ranks[i] = 0;
					minIndex = i;
				} else {
					// 判断第i个表和minIndex对应的行的大小
					int cmp = joinItems[i].compare(joinItems[minIndex]);
					if (cmp == 0) {
						ranks[i] = 0;
					} else if (cmp > 0) {
						ranks[i] = 1;
					} else {
						ranks[i] = 0;
						minIndex = i;
						// 把前面记为相等的字段重新标记为不相等
						for (int j = 0; j < i; ++j) {
							if (ranks[j] == 0) {
								ranks[j] = 1;
							}
						}
					}
				}
			} else {
				ranks[i] = -1;
			}
		}		
	}
	
	/**
	 * 多路归并结束处理当前剩余的值
	 * @param ctx Context 计算上下文
	 * @return Sequence
	 */
	public Sequence finish(Context ctx) {
		// Only fetch mode emits cursor rows that no source row reached; the other modes have
		// nothing left to flush.
		if (!fetchMode) {
			return null;
		}
		
		boolean isFirst = resultStruct == null;
		if (joinCount == 1) {
			PrimaryJoinItem joinItem = joinItemArray[0];
			if (!joinItem.hasNext()) {
				return null;
			} else if (isFirst) {
				// 本排列不可以是不带表达式的纯表
				if (srcNewExprs == null || srcNewExprs.length == 0) {
					return null;
				} else {
					prepareStructure(null, ctx);
				}
			}

			IArray[] resultArrays = new IArray[resultStruct.getFieldCount()];
			int srcRefCount = srcFieldCount;
			int []keySeqs = keyIndexes;
			int newSeq = newSeqIndexes[0];
			int resultLen = 0;
			// Drains the cursor. Rows for which isMatch is true are skipped, and every other row
			// becomes a result row whose key columns come from the cursor.
			while (joinItem.hasNext()) {
				if (joinItem.isMatch()) {
					joinItem.next();
					continue;
				}

				for (int f = 0; f < srcRefCount; ++f) {
					if (keySeqs[f] != -1) {
						if (resultArrays[f] == null) {
							// minIndex is still 0 on this path, so this refers to the only join
							// item.
							resultArrays[f] = joinItemArray[minIndex].getKeyValue(keySeqs[f]);
						} else {
							joinItemArray[minIndex].getKeyValue(keySeqs[f], resultArrays[f]);
						}
					}
				}
				
				// ICursor.FETCHCOUNT is passed as the length argument where the batch paths pass
				// the batch length, since the row count is not known here.
				joinItem.match(resultArrays, newSeq, ICursor.FETCHCOUNT);
				joinItem.next();
				resultLen++;
			}

			if (resultLen == 0) {
				return null;
			}

			// Non-key source columns were never filled, so each becomes a ConstArray of nulls with
			// one entry per emitted row.
			for (int f = 0; f < srcRefCount; ++f) {
				if (resultArrays[f] == null) {
					resultArrays[f] = new ConstArray(null, resultLen);
				}
			}

			return new PureTable(resultStruct, resultArrays);
		} else {
			if (isFirst) {
				// 本排列不可以是不带表达式的纯表
				if (srcNewExprs == null || srcNewExprs.length == 0) {
					return null;
				} else {
					prepareStructure(null, ctx);
				}
			}

			// A first call to finish in multi mode has no earlier batch to set the ranks, so the
			// merge position is computed here.
			findMinIndex();
			if (minIndex == -1) {
				return null;
			}
			
			int []keySeqs = keyIndexes;
			int srcRefCount = srcFieldCount;
			int []newSeqs = newSeqIndexes;
			PrimaryJoinItem []joinItems = joinItemArray;
			int tableCount = joinItems.length;

			IArray[] resultArrays = new IArray[resultStruct.getFieldCount()];
			int resultLen = 0;

			while (minIndex != -1) {
				// A minimum row already matched to a source row is not emitted again. Every table
				// at that key is advanced and the minimum is found anew.
				if (joinItems[minIndex].isMatch()) {
					for (int t = 0; t < tableCount; ++t) {
						if (rankArray[t] == 0) {
							joinItems[t].next();
						}
					}

					findMinIndex();
					continue;
				}

				resultLen++;
				for (int f = 0; f < srcRefCount; ++f) {
					if (keySeqs[f] != -1) {
						if (resultArrays[f] == null) {
							resultArrays[f] = joinItems[minIndex].getKeyValue(keySeqs[f]);
						} else {
							joinItems[minIndex].getKeyValue(keySeqs[f], resultArrays[f]);
						}
					}
				}

				// Tables at the minimum key give their new fields and move on; larger or exhausted
				// tables fill theirs as unmatched, keeping every column the same length.
				for (int t = 0; t < tableCount; ++t) {
					if (rankArray[t] == 0) {
						joinItems[t].match(resultArrays, newSeqs[t], ICursor.FETCHCOUNT);
						joinItems[t].next();
					} else {
						joinItems[t].unmatch(resultArrays, newSeqs[t], ICursor.FETCHCOUNT);
					}
				}

				findMinIndex();
			}

			if (resultLen == 0) {
				return null;
			}
			
			for (int f = 0; f < srcRefCount; ++f) {
				if (resultArrays[f] == null) {
					resultArrays[f] = new ConstArray(null, resultLen);
				}
			}
			
			return new PureTable(resultStruct, resultArrays);
		}
	}
	
	/**
	 * For each source row, loops until the row is written. If the cursor key is smaller and its
	 * row is not matched, a cursor-only row is written and the cursor advances. If the keys are
	 * equal, the source row is written with the cursor's fields. If the cursor key is larger or
	 * the cursor is exhausted, the source row is written unmatched. The cursor only moves forward,
	 * so rows it has passed stay behind for later batches or finish.
	 */
	private Sequence processFetchSingle(Sequence seq, Context ctx) {
		boolean isFirst = resultStruct == null;
		if (isFirst) {
			prepareStructure(seq, ctx);
		}

		Expression []srcKeyExps = srcKeyExprs;
		Expression []srcNewExps = srcNewExprs;
		int srcNewCount = srcNewExps == null ? 0 : srcNewExps.length;
		int keyCount = srcKeyExps.length;
		int []keySeqs = keyIndexes;
		int srcRefCount = srcFieldCount;
		PrimaryJoinItem joinItem = joinItemArray[0];
		
		int len = seq.length();
		// Columns are created lazily with newInstance from the matching source array, so each
		// result column takes its source array's kind.
		IArray[] resultArrays = new IArray[resultStruct.getFieldCount()];

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			// Keys and source columns are computed for the whole batch with seq as the current
			// sequence. The finally block pops it even if a computation throws.
			IArray[] keyArrays = new IArray[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyArrays[k] = srcKeyExps[k].calculateAll(ctx);
			}

			IArray[] srcRefArrays = new IArray[srcRefCount];
			if (srcNewCount > 0) {
				// 源字段带有表达式，当前归并的不是纯表（辅表）
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = srcNewExps[k].calculateAll(ctx);
				}
			} else {
				// 当前归并的是纯表
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = seq.getFieldValueArray(k);
				}
			}

			for (int i = 1; i <= len; ++i) {
				while (true) {
					if (joinItem.hasNext()) {
						// The cmp < 0 branch is where, per its own comment, the cursor key is
						// smaller than the source row's key.
						int cmp = joinItem.compare(keyArrays, i);
						if (cmp == 0) {
							// 当前行的主键已经匹配，则用当前源表行匹配主表行
							int fieldIndex = 0;
							for (IArray array : srcRefArrays) {
								if (resultArrays[fieldIndex] == null) {
									resultArrays[fieldIndex] = array.newInstance(len);
								}
								
								resultArrays[fieldIndex++].add(array, i);
							}

							// 设置归并表中的新字段值
							joinItem.match(resultArrays, fieldIndex, len);
							break;
						} else {
							if (cmp < 0) {
								if (joinItem.isMatch()) {
									joinItem.next();
								} else {
									// 当前行主键大于当前归并表主键，则用归并表的主键补一条记录
									int fieldIndex = 0;
									for (IArray array : srcRefArrays) {
										if (resultArrays[fieldIndex] == null) {
											resultArrays[fieldIndex] = array.newInstance(len);
										}
										
										// A cursor-only row has no source row, so key columns take
										// the cursor's key values and the other source columns get
										// null.
										if (keySeqs[fieldIndex] == -1) {
											resultArrays[fieldIndex].add(null);
										} else {
											joinItem.getKeyValue(keySeqs[fieldIndex], resultArrays[fieldIndex]);
										}

										fieldIndex++;
									}

									joinItem.match(resultArrays, fieldIndex, len);
									joinItem.next();
								}
							} else {
								// 当前行的主键小于归并表的主键，则不匹配
								int fieldIndex = 0;
								for (IArray array : srcRefArrays) {
									if (resultArrays[fieldIndex] == null) {
										resultArrays[fieldIndex] = array.newInstance(len);
									}
									
									resultArrays[fieldIndex++].add(array, i);
								}
								
								joinItem.unmatch(resultArrays, fieldIndex, len);
								break;
							}
						}
					} else {
						// 归并表已无数据，则不匹配
						int fieldIndex = 0;
						for (IArray array : srcRefArrays) {
							if (resultArrays[fieldIndex] == null) {
								resultArrays[fieldIndex] = array.newInstance(len);
							}

							resultArrays[fieldIndex++].add(array, i);
						}
						
						joinItem.unmatch(resultArrays, fieldIndex, len);
						break;
					}
				}
			}
		} finally {
			stack.pop();
		}

		return new PureTable(resultStruct, resultArrays);
	}

	/**
	 * The first batch positions the merge with findMinIndex; later batches continue from the
	 * minIndex and rankArray left by the previous batch or step.
	 */
	private Sequence processFetchMulti(Sequence seq, Context ctx) {
		boolean isFirst = resultStruct == null;
		if (isFirst) {
			prepareStructure(seq, ctx);
			findMinIndex();
		}

		Expression []srcKeyExps = srcKeyExprs;
		Expression []srcNewExps = srcNewExprs;
		int srcNewCount = srcNewExps == null ? 0 : srcNewExps.length;
		int keyCount = srcKeyExps.length;
		int []keySeqs = keyIndexes;
		int srcRefCount = srcFieldCount;
		int []newSeqs = newSeqIndexes;
		PrimaryJoinItem []joinItems = joinItemArray;
		int tableCount = joinItems.length;		
		
		int len = seq.length();
		IArray[] resultArrays = new IArray[resultStruct.getFieldCount()];

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			IArray[] keyArrays = new IArray[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyArrays[k] = srcKeyExps[k].calculateAll(ctx);
			}

			IArray[] srcRefArrays = new IArray[srcRefCount];
			if (srcNewCount > 0) {
				// 源字段带有表达式，当前归并的不是纯表（辅表）
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = srcNewExps[k].calculateAll(ctx);
				}
			} else {
				// 当前归并的是纯表
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = seq.getFieldValueArray(k);
				}
			}

			for (int i = 1; i <= len; ++i) {
				while (true) {
					if (minIndex != -1) {
						int cmp = joinItems[minIndex].compare(keyArrays, i);
						if (cmp == 0) {
							// 当前行的主键已经匹配，则用当前源表行匹配主表行
							int fieldIndex = 0;
							for (IArray array : srcRefArrays) {
								if (resultArrays[fieldIndex] == null) {
									resultArrays[fieldIndex] = array.newInstance(len);
								}
								
								resultArrays[fieldIndex++].add(array, i);
							}

							// 设置各归并表中的新字段值
							for (int t = 0; t < tableCount; ++t) {
								// Tables at the minimum get matched values but are not advanced
								// here; advancing happens in the cmp < 0 branch once a later row
								// or finish moves past the key.
								if (rankArray[t] == 0) {
									joinItems[t].match(resultArrays, newSeqs[t], len);
								} else {
									joinItems[t].unmatch(resultArrays, newSeqs[t], len);
								}
							}

							break;
						} else {
							if (cmp < 0) {
								// Every table at the minimum key is advanced together, so tables
								// that share a key stay in step.
								if (joinItems[minIndex].isMatch()) {
									for (int t = 0; t < tableCount; ++t) {
										if (rankArray[t] == 0) {
											joinItems[t].next();
										}
									}

									findMinIndex();
								} else {
									// 当前行主键大于当前归并表主键，则用归并表的主键补一条记录
									int fieldIndex = 0;
									for (IArray array : srcRefArrays) {
										if (resultArrays[fieldIndex] == null) {
											resultArrays[fieldIndex] = array.newInstance(len);
										}
										
										if (keySeqs[fieldIndex] == -1) {
											resultArrays[fieldIndex].add(null);
										} else {
											joinItems[minIndex].getKeyValue(keySeqs[fieldIndex], resultArrays[fieldIndex]);
										}

										fieldIndex++;
									}

									for (int t = 0; t < tableCount; ++t) {
										if (rankArray[t] == 0) {
											joinItems[t].match(resultArrays, newSeqs[t], len);
											joinItems[t].next();
										} else {
											joinItems[t].unmatch(resultArrays, newSeqs[t], len);
										}
									}

									findMinIndex();
								}
							} else {
								// 当前行的主键小于各归并表的主键，则不匹配
								int fieldIndex = 0;
								for (IArray array : srcRefArrays) {
									if (resultArrays[fieldIndex] == null) {
										resultArrays[fieldIndex] = array.newInstance(len);
									}
									
									resultArrays[fieldIndex++].add(array, i);
								}
								
								// The source key is below every table's current key, so no table
								// matches this row.
								for (int t = 0; t < tableCount; ++t) {
									joinItems[t].unmatch(resultArrays, newSeqs[t], len);
								}

								break;
							}
						}
					} else {
						// 归并表都已无数据，则不匹配
						int fieldIndex = 0;
						for (IArray array : srcRefArrays) {
							if (resultArrays[fieldIndex] == null) {
								resultArrays[fieldIndex] = array.newInstance(len);
							}

							resultArrays[fieldIndex++].add(array, i);
						}
						
						for (int t = 0; t < tableCount; ++t) {
							joinItems[t].unmatch(resultArrays, newSeqs[t], len);
						}

						break;
					}
				}
			}
		} finally {
			stack.pop();
		}

		return new PureTable(resultStruct, resultArrays);
	}

	/**
	 * A row is kept only if filterJoin returns true for each table in order. The check stops at
	 * the first table that fails, so later tables are not asked about that row. Kept rows get
	 * their source columns and then each table's new values at that table's start index.
	 */
	private Sequence processJoinNew(Sequence seq, Context ctx) {
		boolean isFirst = resultStruct == null;
		if (isFirst) {
			prepareStructure(seq, ctx);
		}

		Expression []srcKeyExps = srcKeyExprs;
		Expression []srcNewExps = srcNewExprs;
		int srcNewCount = srcNewExps == null ? 0 : srcNewExps.length;
		int keyCount = srcKeyExps.length;
		int srcRefCount = srcFieldCount;
		int []newSeqs = newSeqIndexes;
		PrimaryJoinItem []joinItems = joinItemArray;
		int tableCount = joinItems.length;
		
		int len = seq.length();
		IArray[] resultArrays = new IArray[resultStruct.getFieldCount()];

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			IArray[] keyArrays = new IArray[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyArrays[k] = srcKeyExps[k].calculateAll(ctx);
			}

			IArray[] srcRefArrays = new IArray[srcRefCount];
			if (srcNewCount > 0) {
				// 源字段带有表达式，当前归并的不是纯表（辅表）
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = srcNewExps[k].calculateAll(ctx);
				}
			} else {
				// 当前归并的是纯表
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = seq.getFieldValueArray(k);
				}
			}

			for (int i = 1; i <= len; ++i) {
				int t = 0;
				for (; t < tableCount; ++t) {
					if (!joinItems[t].filterJoin(keyArrays, i)) {
						break;
					}
				}
				
				if (t == tableCount) {
					// 每张表都能一一匹配上，把源表的各个字段做为当前主表的各个字段的值
					int fieldIndex = 0;
					for (IArray array : srcRefArrays) {
						if (resultArrays[fieldIndex] == null) {
							resultArrays[fieldIndex] = array.newInstance(len);
						}

						resultArrays[fieldIndex++].push(array, i);
					}

					for (t = 0; t < tableCount; ++t) {
						joinItems[t].getNewValues(resultArrays, newSeqs[t], len);
					}
				}
			}
		} finally {
			stack.pop();
		}

		return new PureTable(resultStruct, resultArrays);
	}

	// 用于标记记录是否去掉
	private BoolArray signCache;
	/**
	 * One BoolArray is reused across batches: it is grown to the batch length and cleared, and
	 * then refilled by push in row order.
	 */
	private BoolArray getSignArray(int len) {
		if (signCache == null) {
			signCache = new BoolArray(len);
		} else {
			signCache.ensureCapacity(len);
			signCache.clear();
		}
		
		return signCache;
	}
	
	private Sequence processJoinFilter(Sequence seq, Context ctx) {
		boolean isFirst = resultStruct == null;
		if (isFirst) {
			prepareStructure(seq, ctx);
		}

		Expression []srcKeyExps = srcKeyExprs;
		PrimaryJoinItem []joinItems = joinItemArray;
		int keyCount = srcKeyExps.length;
		int tableCount = joinItems.length;
		int len = seq.length();

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			IArray[] keyArrays = new IArray[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyArrays[k] = srcKeyExps[k].calculateAll(ctx);
			}

			// A PureTable is filtered with a mask so it keeps its column form; any other sequence
			// has its kept members copied into a new Sequence.
			if (seq instanceof PureTable) {
				BoolArray signArray = getSignArray(len);
				
				for (int i = 1; i <= len; ++i) {
					int t = 0;
					for (; t < tableCount; ++t) {
						if (!joinItems[t].filterJoin(keyArrays, i)) {
							break;
						}
					}
					
					// Exactly one flag is pushed per row, so flag i lines up with row i for
					// select.
					if (t < tableCount) {
						// 有一张表无法一一匹配上，则把源表此行记录去掉
						signArray.pushBool(false);
					} else {
						// 每张表都能一一匹配上
						signArray.pushBool(true);
					}
				}
					
				return ((PureTable)seq).select(signArray);
			} else {
				Sequence result = new Sequence(len);
				IArray array = result.getMems();
	
				for (int i = 1; i <= len; ++i) {
					int t = 0;
					for (; t < tableCount; ++t) {
						if (!joinItems[t].filterJoin(keyArrays, i)) {
							break;
						}
					}
					
					if (t == tableCount) {
						// 每张表都能一一匹配上，把源表$这行添加到结果中
						array.push(seq.getMem(i));
					}
				}
	
				return result;
			}
		} finally {
			stack.pop();
		}
	}

	/**
	 * This matches processJoinNew except that timeKeyJoin decides the match, so rows are paired by
	 * the time key rule of PrimaryJoinItem instead of exact key equality.
	 */
	private Sequence processTimeJoinNew(Sequence seq, Context ctx) {
		boolean isFirst = resultStruct == null;
		if (isFirst) {
			prepareStructure(seq, ctx);
		}

		Expression []srcKeyExps = srcKeyExprs;
		Expression []srcNewExps = srcNewExprs;
		int srcNewCount = srcNewExps == null ? 0 : srcNewExps.length;
		int keyCount = srcKeyExps.length;
		int srcRefCount = srcFieldCount;
		int []newSeqs = newSeqIndexes;
		PrimaryJoinItem []joinItems = joinItemArray;
		int tableCount = joinItems.length;
		
		int len = seq.length();
		IArray[] resultArrays = new IArray[resultStruct.getFieldCount()];

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			IArray[] keyArrays = new IArray[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyArrays[k] = srcKeyExps[k].calculateAll(ctx);
			}

			IArray[] srcRefArrays = new IArray[srcRefCount];
			if (srcNewCount > 0) {
				// 源字段带有表达式，当前归并的不是纯表（辅表）
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = srcNewExps[k].calculateAll(ctx);
				}
			} else {
				// 当前归并的是纯表
				for (int k = 0; k < srcRefCount; ++k) {
					srcRefArrays[k] = seq.getFieldValueArray(k);
				}
			}

			for (int i = 1; i <= len; ++i) {
				int t = 0;
				for (; t < tableCount; ++t) {
					if (!joinItems[t].timeKeyJoin(keyArrays, i)) {
						break;
					}
				}
				
				if (t == tableCount) {
					// 每张表都能一一匹配上，把源表的各个字段做为当前主表的各个字段的值
					int fieldIndex = 0;
					for (IArray array : srcRefArrays) {
						if (resultArrays[fieldIndex] == null) {
							resultArrays[fieldIndex] = array.newInstance(len);
						}

						resultArrays[fieldIndex++].push(array, i);
					}

					for (t = 0; t < tableCount; ++t) {
						joinItems[t].getNewValues(resultArrays, newSeqs[t], len);
					}
				}
			}
		} finally {
			stack.pop();
		}

		return new PureTable(resultStruct, resultArrays);
	}

	/**
	 * Same as processJoinFilter except that timeKeyJoin decides which rows are kept.
	 */
	private Sequence processTimeJoinFilter(Sequence seq, Context ctx) {
		boolean isFirst = resultStruct == null;
		if (isFirst) {
			prepareStructure(seq, ctx);
		}

		Expression []srcKeyExps = srcKeyExprs;
		PrimaryJoinItem []joinItems = joinItemArray;
		int keyCount = srcKeyExps.length;
		int tableCount = joinItems.length;
		int len = seq.length();
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(seq);
		stack.push(current);
		try {
			IArray[] keyArrays = new IArray[keyCount];
			for (int k = 0; k < keyCount; ++k) {
				keyArrays[k] = srcKeyExps[k].calculateAll(ctx);
			}

			// The same two output forms as the exact-key filter: a mask select for a PureTable, or
			// member copies for any other sequence.
			if (seq instanceof PureTable) {
				BoolArray signArray = getSignArray(len);
				
				for (int i = 1; i <= len; ++i) {
					int t = 0;
					for (; t < tableCount; ++t) {
						if (!joinItems[t].timeKeyJoin(keyArrays, i)) {
							break;
						}
					}
					
					if (t < tableCount) {
						// 有一张表无法一一匹配上，则把源表此行记录去掉
						signArray.pushBool(false);
					} else {
						// 每张表都能一一匹配上
						signArray.pushBool(true);
					}
				}
					
				return ((PureTable)seq).select(signArray);
			} else {
				Sequence result = new Sequence(len);
				IArray array = result.getMems();
	
				for (int i = 1; i <= len; ++i) {
					int t = 0;
					for (; t < tableCount; ++t) {
						if (!joinItems[t].timeKeyJoin(keyArrays, i)) {
							break;
						}
					}
					
					if (t == tableCount) {
						// 每张表都能一一匹配上，把源表$这行添加到结果中
						array.push(seq.getMem(i));
					}
				}
	
				return result;
			}
		} finally {
			stack.pop();
		}
	}
}
