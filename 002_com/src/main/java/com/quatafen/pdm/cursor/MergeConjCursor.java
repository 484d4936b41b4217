/*
 * Merges several cursors that share one data structure and are sorted on the same fields. Without
 * grouping, popLoser draws rows in merged order from a LoserTree built over one LoserTreeNode per
 * cursor. Once group() accepts a grouping on the leading merge fields, groupCount is set and reads
 * return PureTable groups instead. mergePath then gathers, for each key, every path's run of equal
 * rows into one group, emitting smaller keys of later paths as groups first. The per-path batches
 * (curTables, curColumns, rowPos), buffer and finished are shared by these paths and built lazily
 * by initMerge on the first read.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.IArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.Operable;
import com.quatafen.dm.op.Operation;
import com.quatafen.dw.IDWCursor;
import com.quatafen.dw.PhyTable;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.pdm.IPureCursor;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

/**
 * 
 * 多路归并的朴素游标，用于多路有序归并的场景。
 * 结果集中，排序字段相同的记录一定会在同一路结果集中。
 *
 */
public class MergeConjCursor extends IPureCursor {
	private ICursor[] cursors; // 子游标

	private int[] mergeFields; // 归并字段的索引
	private LoserTree loserTree; // 朴素游标中获取下个记录时的排序树

	private Sequence[] curTables; // 当前从各路游标最后一批取出的数据
	private IArray[][] curColumns; // 当前从各路游标最后一批取出的数据的各列的数据
	/**
	 * rowPos is 1-based within the path's current batch; 0 marks a path whose cursor is exhausted.
	 */
	private int rowPos[]; // 当前从各路游标最后一批取出的数据的当前获取记录位置
	private int groupCount; // 分组字段的个数
	/**
	 * Also holds surplus split off by get and skipOver; later reads return it or append to it.
	 */
	private Sequence buffer; // 分组计算群组续航时用来临时缓冲
	private boolean finished = false; // 是否已经取完

	/**
	 * Set by option g; only then may group() let this cursor do the grouping itself.
	 */
	private boolean ordered = false; // 分组字段是否已排序

	public MergeConjCursor(ICursor[] cursors, int[] mergeFields, DataStruct ds,
			String opt) {
		this.cursors = cursors;
		this.mergeFields = mergeFields;
		dataStruct = ds;
		if (opt != null && opt.indexOf('g') != -1)
			ordered = true;
	}

	/**
	 * Merge fields are the first cursor's sort fields, resolved to indexes in its data structure.
	 * A first cursor without sort fields raises an RQException.
	 */
	public MergeConjCursor(ICursor[] cursors, String opt) {
		String[] sortFields = cursors[0].getSortFields();
		if (sortFields == null || sortFields.length == 0) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("grouptable.dataNeedSorted"));
		}

		this.cursors = cursors;
		dataStruct = cursors[0].getDataStruct();

		int fcount = sortFields.length;
		mergeFields = new int[fcount];
		for (int i = 0; i < fcount; ++i) {
			mergeFields[i] = dataStruct.getFieldIndex(sortFields[i]);
		}

		if (opt != null && opt.indexOf('g') != -1)
			ordered = true;
	}

	public Object[] getSegmentStartValues(String option) {
		return cursors[0].getSegmentStartValues(option);
	}

	public Operable group(Function function, Expression[] exps, String opt,
			Context ctx) {
		// Own grouping needs option g, no attached operation and no option 1. Each group
		// expression must resolve to the merge field at the same position: with merge fields
		// {3,1,4}, expressions on fields 3 and 1 pass and trim the merge fields to {3,1}. Any
		// mismatch falls back to the superclass.
		if (ordered && (opList == null || opList.size() <= 0)
				&& (opt == null || opt.indexOf('1') == -1)) {
			int groupFieldCount = exps.length;
			if (groupFieldCount <= mergeFields.length) {
				for (int i = 0; i < groupFieldCount; ++i) {
					int findex = exps[i].getFieldIndex(dataStruct);
					if (findex != mergeFields[i]) {
						return super.group(function, exps, opt, ctx);
					}
				}

				if (mergeFields.length > groupFieldCount) {
					int[] tmp = new int[groupFieldCount];
					System.arraycopy(mergeFields, 0, tmp, 0, groupFieldCount);
					mergeFields = tmp;
				}
				groupCount = groupFieldCount;
				// From here on fuzzyGet counts and returns groups, each a PureTable, instead of
				// rows.
				return this;
			}
		}

		return super.group(function, exps, opt, ctx);
	}

	public void setAppendData(Sequence seq) {
		throw new RuntimeException();
	}

	public void setSegment(int startBlock, int endBlock) {
		throw new RuntimeException();
	}

	/**
	 * Uses the first sub-cursor that is an IDWCursor, or returns null if there is none.
	 */
	public PhyTable getTableMetaData() {
		for (ICursor cs : cursors) {
			if (cs instanceof IDWCursor) {
				return ((IDWCursor) cs).getTableMetaData();
			}
		}
		return null;
	}

	protected Sequence getStartBlockData(int n) {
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

	public void setEndBlock(int endBlock) {
		throw new RuntimeException();
	}

	public ICursor[] getCursors() {
		return cursors;
	}

	/**
	 * Closes every sub-cursor and drops the merge state. finished=true makes later reads return
	 * only buffer, which is cleared here as well.
	 */
	public synchronized void close() {
		super.close();
		if (cursors != null) {
			int count = cursors.length;
			for (int i = 0; i < count; ++i) {
				cursors[i].close();
			}

			// loserTree的节点已经结束不会再使用，所以不用关闭
			loserTree = null;

			curTables = null;
			curColumns = null;
			rowPos = null;
			buffer = null;
			finished = true;
		}
	}

	/**
	 * Returns false at the first sub-cursor that cannot reset. close cleared loserTree and
	 * curTables, so initMerge rebuilds them on the next read.
	 */
	public boolean reset() {
		close();

		ICursor[] cursors = this.cursors;
		int count = cursors.length;
		for (int i = 0; i < count; ++i) {
			if (!cursors[i].reset())
				return false;
		}

		finished = false;
		return true;
	}

	protected long skipOver(long n) {
		// Skipping everything before any merge has started needs no ordering, so each sub-cursor
		// skips on its own and the counts are summed.
		if (n == Long.MAX_VALUE && groupCount < 1 && loserTree == null
				&& !finished) {
			long count = 0;
			for (ICursor cs : cursors) {
				if (cs != null)
					count += cs.skip();
			}
			finished = true;
			return count;
		} else {
			long count = 0;
			// Otherwise items are read through the merge. For example, n=10 with batches of 6: the
			// second batch makes 12>10, so its items from position 5 on are kept in buffer.
			while (count < n) {
				Sequence seq = fuzzyGet(FETCHCOUNT);
				if (seq == null) {
					break;
				} else {
					int len = seq.length();
					if (count + len > n) { // 剩下的不足一次fetch
						buffer = seq.split((int) (n - count) + 1);
						count = n;
						break;
					}
					count += len;
				}
			}
			return count;
		}
	}

	/**
	 * fuzzyGet can return more than n items, for example a buffered remainder or whole groups. The
	 * surplus from position n+1 on is kept in buffer.
	 */
	protected Sequence get(int n) {
		Sequence result = fuzzyGet(n);
		if (result == null)
			return null;

		if (result.length() > n) {
			buffer = result.split(n + 1);
		}

		return result;
	}

	/**
	 * 取出下一组记录，排序字段相同的被归结到一组，然后返回
	 */
	public Sequence fetch() {
		// With grouping and attached operations, a pending cache comes first. Then every remaining
		// batch of groups runs through opList, finish output is appended last, and the cursor
		// closes.
		ArrayList<Operation> opList = this.opList;
		if (groupCount > 0 && opList != null) { // 分组续航
			Sequence result = cache;
			cache = null;
			while (true) {
				Sequence cur = nextGroups(); // 取一批数据
				if (cur == null) {
					Sequence tmp = finish(opList, ctx);
					if (tmp != null) {
						if (result == null) {
							result = tmp;
						} else {
							result = append(result, tmp);
						}
					}
					close();
					return result;
				} else {
					cur = doOperation(cur, opList, ctx);
					if (result == null) {
						result = cur;
					} else if (cur != null) {
						result = append(result, cur);
					}
				}
			}
		} else {
			// Integer.MAX_VALUE-1 is also the count that fillBuffer excludes when sizing its
			// buffer.
			return fetch(Integer.MAX_VALUE - 1);
		}
	}

	/**
	 * A pending cache is returned alone. With grouping and operations, each call processes one
	 * batch of groups, and at the end returns finish output once and closes.
	 */
	public Sequence fuzzyFetch(int n) {
		if (cache != null) {
			Sequence result = cache;
			cache = null;
			return result;
		}

		if (groupCount > 0 && opList != null) { // 分组续航
			Sequence cur = nextGroups(); // 取一批数据
			if (cur == null) {
				cur = finish(opList, ctx);
				close();
				if (cur == null || cur.length() <= 0)
					return null;
				else
					return cur;
			} else {
				return doOperation(cur, opList, ctx);
			}
		} else {
			Sequence result = null;
			ArrayList<Operation> opList = this.opList;
			// Batches are accumulated until at least n items survive the operations, since an
			// operation may shrink or drop a batch. When input runs out, finish output is appended
			// and the cursor closes.
			while (true) {
				Sequence cur = fuzzyGet(n);
				if (cur == null) {
					break;
				}

				if (opList != null) {
					cur = doOperation(cur, opList, ctx);
					if (result == null) {
						result = cur;
					} else if (cur != null) {
						result = append(result, cur);
					}
				} else {
					if (result == null) {
						result = cur;
					} else {
						result = append(result, cur);
					}
				}

				if (result != null && result.length() >= n) {
					return result;
				}
			}

			if (opList != null) {
				Sequence tmp = finish(opList, ctx);
				if (tmp != null) {
					if (result == null) {
						result = tmp;
					} else {
						result = append(result, tmp);
					}
				}
			}

			close();
			return result;
		}
	}

	// 取下一批分组数据
	private Sequence nextGroups() {
		if (finished) {
			Sequence result = buffer;
			buffer = null;
			return result;
		}

		initMerge(); // 初始化归并所需数据

		int pathCount = rowPos.length;
		if (buffer == null)
			buffer = new Sequence(32);

		int q = 1, totalCount = 0;
		outer:
		while (totalCount < FETCHCOUNT) {
			for (int i = 0; i < pathCount; ++i) {
				if (rowPos[i] > 0) {
					mergePath(i, null);
					int len = buffer.length();
					while (q <= len) {
						Sequence group = (Sequence) buffer.getMem(q);
						totalCount += group.length();
						++q;
					}
					continue outer;
				}
			}

			// 各路都已取完
			finished = true;
			break;
		}

		// Gives null rather than an empty sequence when nothing was merged.
		if (buffer.length() == 0) {
			return null;
		}

		Sequence result = buffer;
		buffer = null;
		return result;
	}

	/**
	 * An n below 1 yields null. Once finished, only the leftover buffer is returned, which may be
	 * null.
	 */
	protected Sequence fuzzyGet(int n) {
		if (n < 1)
			return null;

		if (finished) {
			Sequence result = buffer;
			buffer = null;
			return result;
		}

		initMerge(); // 初始化归并所需数据

		// With grouping, n counts groups, not rows.
		if (groupCount > 0) {
			fillBuffer(n);
			if (buffer == null || buffer.length() == 0) {
				return null;
			} else {
				Sequence result = buffer;
				buffer = null;
				return result;
			}
		} else {
			return popLoser(n);
		}
	}

	/**
	 * Setup runs once per open: either the loser tree for row merging or each path's first batch
	 * for group merging. Paths whose first fetch is empty keep rowPos 0, and finished stays true
	 * only if every path is empty.
	 */
	private void initMerge() {
		if (groupCount < 1) {
			if (loserTree != null)
				return;

			int count = cursors.length;
			LoserTreeNode[] nodes = new LoserTreeNode[count];

			for (int i = 0; i < count; ++i) {
				nodes[i] = new LoserTreeNode(cursors[i],
						dataStruct.getFieldCount(), mergeFields);
			}

			loserTree = new LoserTree(nodes);
		} else {
			if (curTables != null)
				return;

			int tcount = cursors.length;
			int fieldCount = dataStruct.getFieldCount();
			curTables = new Sequence[tcount];
			curColumns = new IArray[tcount][];
			rowPos = new int[tcount];

			finished = true;
			for (int i = 0; i < tcount; ++i) {
				Sequence table = cursors[i].fuzzyFetch(999);
				if (table != null && table.length() > 0) {
					IArray[] curValues = new IArray[fieldCount];
					for (int f = 0; f < fieldCount; ++f) {
						curValues[f] = table.getFieldValueArray(f);
					}

					curTables[i] = table;
					curColumns[i] = curValues;
					rowPos[i] = 1;
					finished = false;
				}
			}
		}
	}

	/**
	 * Appends to result the run of rows on one path whose merge fields equal those at
	 * rowPos[path], creating result's columns from the first run. With keys a,a,b starting at
	 * position 1, rows 1..2 are copied and rowPos moves to 3.
	 */
	private void fetchPathGroup(int path, PureTable result) {
		IArray[] arrays = curColumns[path];
		int fcount = arrays.length;
		int len = arrays[0].size();
		int seq = rowPos[path];
		int[] mergeFields = this.mergeFields;
		int mergeFieldCount = mergeFields.length;

		IArray[] colDatas = result.getColDatas();
		if (mergeFieldCount == 1) {
			int field = mergeFields[0];
			IArray array = arrays[field];
			for (int i = seq + 1; i <= len; ++i) {
				if (!array.isMemberEquals(seq, i)) { // 分组字段不相等
					rowPos[path] = i; // 当前取出到的位置

					if (colDatas == null) {
						colDatas = new IArray[fcount];
						result.setColDatas(colDatas);
						for (int f = 0; f < fcount; ++f) {
							colDatas[f] = arrays[f].get(seq, i);
						}
					} else {
						int count = i - seq;
						for (int f = 0; f < fcount; ++f) {
							colDatas[f].addAll(arrays[f], seq, count);
						}
					}
					return;
				}
			}

			// 取完当前批次数据，尝试补充
			int end = len + 1;
			if (colDatas == null) {
				colDatas = new IArray[fcount];
				result.setColDatas(colDatas);
				for (int f = 0; f < fcount; ++f) {
					colDatas[f] = arrays[f].get(seq, end);
				}
			} else {
				int count = end - seq;
				for (int f = 0; f < fcount; ++f) {
					colDatas[f].addAll(arrays[f], seq, count);
				}
			}

			Sequence table = cursors[path].fuzzyFetch(999);
			if (table != null && table.length() > 0) {
				curTables[path] = table;
				rowPos[path] = 1;
				for (int f = 0; f < fcount; ++f) {
					arrays[f] = table.getFieldValueArray(f);
				}

				if (arrays[field].isEquals(1, colDatas[field], 1)) {
					fetchPathGroup(path, result);
				}
			} else {
				curTables[path] = null;
				rowPos[path] = 0;
				for (int f = 0; f < fcount; ++f) {
					arrays[f] = null;
				}
			}
		} else {
			// A row ends the run as soon as any merge field differs from the run's first row.
			for (int i = seq + 1; i <= len; ++i) {
				for (int c : mergeFields) {
					if (!arrays[c].isMemberEquals(seq, i)) { // 分组字段不相等
						rowPos[path] = i; // 当前取出到的位置

						if (colDatas == null) {
							colDatas = new IArray[fcount];
							result.setColDatas(colDatas);
							for (int f = 0; f < fcount; ++f) {
								colDatas[f] = arrays[f].get(seq, i);
							}
						} else {
							int count = i - seq;
							for (int f = 0; f < fcount; ++f) {
								colDatas[f].addAll(arrays[f], seq, count);
							}
						}
						return;
					}
				}
			}

			// 取完当前批次数据，尝试补充
			int end = len + 1;
			if (colDatas == null) {
				colDatas = new IArray[fcount];
				result.setColDatas(colDatas);
				for (int f = 0; f < fcount; ++f) {
					colDatas[f] = arrays[f].get(seq, end);
				}
			} else {
				int count = end - seq;
				for (int f = 0; f < fcount; ++f) {
					colDatas[f].addAll(arrays[f], seq, count);
				}
			}

			Sequence table = cursors[path].fuzzyFetch(999);
			if (table != null && table.length() > 0) {
				curTables[path] = table;
				rowPos[path] = 1;
				for (int f = 0; f < fcount; ++f) {
					arrays[f] = table.getFieldValueArray(f);
				}

				// Recursion continues only if every merge field of the new first row equals the
				// group's first row.
				for (int c : mergeFields) {
					if (!arrays[c].isEquals(1, colDatas[c], 1)) {
						return;
					}
				}

				fetchPathGroup(path, result);
			} else {
				curTables[path] = null;
				rowPos[path] = 0;
				for (int f = 0; f < fcount; ++f) {
					arrays[f] = null;
				}
			}
		}
	}

	/**
	 * Called with null, it opens a group at path's current key, and each later path then adds its
	 * rows with that key. Before that, a later path's rows with smaller keys become groups of
	 * their own, merged with further paths too, and are added to buffer ahead of the group. A
	 * larger key stops that path.
	 */
	private void mergePath(int path, PureTable group) {
		int nextPath = path + 1;
		if (group == null) { // 从第一路开始拼装每一组
			group = new PureTable(dataStruct);
			fetchPathGroup(path, group);
			if (nextPath < rowPos.length) {
				mergePath(nextPath, group);
			}
			buffer.add(group);
			return;
		}

		// 本路中归并字段小于当前组的数据各自组成新组
		while (rowPos[path] > 0) {
			int seq = rowPos[path];
			IArray[] arrays = curColumns[path];
			IArray[] groupArrays = group.getColDatas();
			int cmp = 0;
			for (int c : mergeFields) {
				// Compares the path's current row with the group's first row field by field; the
				// first nonzero result decides.
				cmp = arrays[c].compareTo(seq, groupArrays[c], 1);
				if (cmp != 0)
					break;
			}

			if (cmp == 0) {
				fetchPathGroup(path, group);
				break;
			} else if (cmp > 0) {
				break;
			}

			PureTable newGroup = new PureTable(dataStruct);
			fetchPathGroup(path, newGroup);
			if (nextPath < rowPos.length) {
				mergePath(nextPath, newGroup);
			}

			buffer.add(newGroup);
		}

		if (nextPath < rowPos.length) {
			mergePath(nextPath, group);
		}
	}

	/**
	 * Adds whole groups until buffer holds at least n or every path is empty, starting each round
	 * at the first path with rows. Initial capacity is n only when it lies strictly between
	 * FETCHCOUNT and Integer.MAX_VALUE-1.
	 */
	private void fillBuffer(int n) {
		int pathCount = rowPos.length;
		if (buffer == null) {
			int size;
			if (n > FETCHCOUNT && n < Integer.MAX_VALUE - 1) {
				size = n;
			} else {
				size = FETCHCOUNT;
			}
			buffer = new Sequence(size);
		}

		outer:
		while (buffer.length() < n) {
			for (int i = 0; i < pathCount; ++i) {
				if (rowPos[i] > 0) {
					mergePath(i, null);
					continue outer;
				}
			}

			// 各路都已取完
			finished = true;
			break;
		}
	}

	// 用赛树从各路游标里获取n条记录
	private PureTable popLoser(int n) {
		LoserTree tree = loserTree;
		PureTable result = new PureTable(dataStruct);
		for (int i = 0; i < n && tree.hasNext(); ++i) {
			tree.pop(result);
		}

		// 取不足n条说明数据已取完
		if (result.length() < n) {
			finished = true;
		}

		if (result.length() > 0) {
			return result;
		} else {
			return null;
		}
	}
}
