/*
 * Groups rows from several cursors in parallel with one shared chained hash table, accumulating
 * aggregate values per group. The constructor fixes the column layout: key columns, value columns,
 * and one hidden count column per average. It also sizes the table to a 2^n-1 mask. groups() runs
 * one job per cursor. Each job fetches batches, computes key values and hash codes, then calls a
 * synchronized gather method that maps each row to a 1-based group number and folds its values in,
 * growing the table when full. After all jobs join, getResultTable finishes the aggregates, turns
 * average sums into averages, applies options and sorts.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.IArray;
import com.quatafen.array.LongArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.IHugeGroupsResult;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Node;
import com.quatafen.expression.fn.gather.Average;
import com.quatafen.pdm.PureTable;
import com.quatafen.thread.Job;
import com.quatafen.thread.ThreadPool;

import java.util.ArrayList;

/**
 * 分组结果
 *
 */
public class HugeGroupsResult extends IHugeGroupsResult {
	/**
	 * Used when the requested capacity is below 1; like every capacity here it has the form 2^n-1,
	 * so hashIndex can use it directly as a bit mask.
	 */
	private static final int MASK_DEFAULT = 0xFFFFF; // 默认容量
	
	private Expression []exps;
	private String []names;
	
	private Expression []calcExps; // 汇总表达式
	private String []calcNames; // 汇总表达式的别名
	
	private String option;
	private Context ctx;
	
	/**
	 * Indexed by masked hash; holds the first group number in that bucket, with 0 meaning empty,
	 * so group numbers start at 1.
	 */
	private int []hashTable; // 哈希表存放索引链表的第一个元素
	/**
	 * hashLink[g] is the next group in the same bucket as group g, or 0 at the chain end.
	 */
	private int []hashLink; // 哈希表产生的索引链表的next
	private int tableCapacity;
	
	/**
	 * Full unmasked hash of group g, kept so expand can re-mask it without recomputing keys.
	 */
	private int []hashCodes; // 存放各组的hashCode，用于扩容时重建哈希表
	private IArray []resultArrays; // 分组结果的各列
	/**
	 * One column per Average gather, in the order the averages appear; they follow the key and
	 * value columns in tableStruct.
	 */
	private LongArray []countArrays; // avg使用的计数列
	private int keyCount; // 分组字段个数
	private int valCount; // 计算的表达式的个数
	private Node []gathers = null; // 值表达式对应的gather的表达式节点
	
	private DataStruct tableStruct; // 带有count字段的struct
	private DataStruct resultStruct; // 结果的struct
	
	public HugeGroupsResult(Expression []exps, String []names, Expression []calcExps, 
			String []calcNames, String opt, int capacity, Context ctx) {
		this.keyCount = exps.length;
		
		// A supplied names array is filled in place, so the caller's array receives the derived
		// field names.
		if (names == null) {
			names = new String[this.keyCount];
		}
		
		// 没有别名的表达式使用表达式的值作为别名
		for (int i = 0; i < this.keyCount; ++i) {
			if (names[i] == null || names[i].length() == 0) {
				names[i] = exps[i].getFieldName();
			}
		}

		ArrayList<LongArray> countArrayList = new ArrayList<LongArray>();
		ArrayList<String> countNameList = new ArrayList<String>();
		if (calcExps != null) {
			this.valCount = calcExps.length;
			
			if (calcNames == null) {
				calcNames = new String[this.valCount];
			}
			
			// 没有别名的表达式使用表达式的值作为别名
			for (int i = 0; i < this.valCount; ++i) {
				if (calcNames[i] == null || calcNames[i].length() == 0) {
					calcNames[i] = calcExps[i].getFieldName();
				}
			}
			
			// Average nodes get count field names continuing after keys and values, e.g. 2 keys
			// and 3 values with two averages give "#6" and "#7", with columns avg_count_6 and
			// avg_count_7.
			this.gathers = Sequence.prepareGatherMethods(calcExps, ctx);
			
			// avg需要特殊处理
			int fieldId = keyCount + this.valCount;
			for (Node gather : gathers) {
				if (gather instanceof Average) {
					Average avg = (Average)gather;
					avg.setCountFieldName("#" + (++fieldId));
					countNameList.add("avg_count_" + fieldId);
					countArrayList.add(new LongArray(8191));
				}
			}
		}
		
		this.exps = exps;
		this.names = names;
		this.calcExps = calcExps;
		this.calcNames = calcNames;
		this.option = opt;
		this.ctx = ctx;
		
		// valCount stays 0 when calcExps is null, so the table holds only key columns.
		int fieldCount = keyCount + valCount;
		String []colNames = new String[fieldCount];
		if (names != null) {
			System.arraycopy(names, 0, colNames, 0, keyCount);
		}
		if (calcNames != null) {
			System.arraycopy(calcNames, 0, colNames, keyCount, valCount);
		}
		this.resultStruct = new DataStruct(colNames);
		this.resultStruct.setPrimary(this.names);
		
		resultArrays = new IArray[fieldCount];
		
		// avg需要count
		int countSize = countArrayList.size();
		// Count columns extend the struct only when an average exists; otherwise tableStruct is
		// the same object as resultStruct.
		if (countSize > 0) {
			countArrays = new LongArray[countSize];
			String []tempColNames = new String[fieldCount + countSize];
			System.arraycopy(colNames, 0, tempColNames, 0, fieldCount);
			for (int i = 0; i < countSize; ++i) {
				countArrays[i] = countArrayList.get(i);
				tempColNames[fieldCount + i] = countNameList.get(i);
			}
			
			this.tableStruct = new DataStruct(tempColNames);
			this.tableStruct.setPrimary(this.names);
		} else {
			this.tableStruct = resultStruct;
		}
		
		// Rounds up to the next mask 255, 511, 1023, ...; e.g. a capacity of 300 gives 511 and 100
		// gives 255.
		int minCapacity = Integer.MAX_VALUE >> 1;
		if (capacity >= 1) {
			// 容量为2的次方减一，最小255
			for (int i = 255; i >= 0; i = (i << 1) + 1) {
				if (capacity <= i) {
					minCapacity = i;
					break;
				}
			}
		} else {
			minCapacity = MASK_DEFAULT;
		}

		this.tableCapacity = minCapacity;
		// Sized mask+1 because hashIndex yields buckets 0..mask and group numbers run 1..mask.
		this.hashTable = new int[tableCapacity + 1];
		this.hashLink = new int[tableCapacity + 1];
		hashCodes = new int[tableCapacity + 1];
	}
	
	/**
	 * 返回分组表达式
	 * @return
	 */
	public Expression[] getExps() {
		return exps;
	}
	
	/**
	 * 返回分组字段名
	 * @return
	 */
	public String[] getNames() {
		return names;
	}

	/**
	 * 返回汇总表达式
	 * @return
	 */
	public Expression[] getCalcExps() {
		return calcExps;
	}
	
	public String[] getCalcNames() {
		return calcNames;
	}
	
	public String getOption() {
		return option;
	}
	
	public boolean isSortedGroup() {
		return false;
	}
	

	/**
	 * 有avg时返回把中间结果转成最终结果的表达式，否则返回null
	 * @return
	 */
	public Expression[] getResultExpressions() {
		// Without averages the gathered table is already final and getResultTable skips the
		// conversion.
		if (countArrays == null) {
			return null;
		}
		
		int fcount = keyCount + valCount;
		Expression []exps = new Expression[fcount];
		int index = 0;
		for (int i = 1; i <= keyCount; ++i, ++index) {
			exps[index] = new Expression("#" + i);
		}

		// c starts after all result columns, matching the appended counts; e.g. 1 key and values
		// sum, avg gives "#1", "#2", "#3/#4".
		for (int i = 0, c = fcount + 1; i < valCount; ++i, ++index) {
			if (gathers[i] instanceof Average) {
				// avg用和除以计数
				String str = "#" + (index + 1) + "/#" + c;
				++c;
				exps[index] = new Expression(str);
			} else {
				exps[index] = new Expression("#" + (index + 1));
			}
		}
		
		return exps;
	}
	
	/**
	 * 返回结果的数据结构
	 * @return
	 */
	public DataStruct getResultDataStruct() {
		return resultStruct;
	}
	
	/**
	 * 获取分组结果
	 * @return Table
	 */
	public Table getResultTable() {
		// A null first column means no batch was ever gathered; option 't' then yields an empty
		// table, otherwise null.
		if (resultArrays[0] == null) {
			int code = 't';
			if (option != null && option.indexOf(code) != -1) {
				return new Table(resultStruct);
			} else {
				return null;
			}
		}

		PureTable result;
		if (countArrays == null) {
			result = new PureTable(tableStruct, resultArrays);
		} else {
			// Count columns are appended so the table matches tableStruct and the "#n" count names
			// given to Average.
			IArray []arrays = new IArray[resultArrays.length + countArrays.length];
			System.arraycopy(resultArrays, 0, arrays, 0, resultArrays.length);
			System.arraycopy(countArrays, 0, arrays, resultArrays.length, countArrays.length);
			result = new PureTable(tableStruct, arrays);
		}
		
		// 结束汇总计算
		result.finishGather(gathers);
		
		// 去掉空记录
		if (option != null && option.indexOf('0') != -1) {
			result.deleteNullFieldRecord(0);
		}
		
		Expression []newExps = getResultExpressions();
		if (newExps != null) {
			result = result.newTable(getResultDataStruct(), newExps, null, ctx);
		}
		
		// 无序分组结果按分组字段重新排序
		boolean doSort = option == null || 
			(option.indexOf('u') == -1 && option.indexOf('o') == -1);
		if (doSort && keyCount > 0) {
			int []fields = new int[keyCount];
			for (int i = 0; i < keyCount; ++i) {
				fields[i] = i;
			}
			
			result.sortFields(fields);
		}
		
		// Option 'e' with a single aggregate keeps only the last field's values, rebuilt as a
		// table from that sequence.
		if (valCount == 1 && option != null && option.indexOf('e') != -1) {
			Sequence seq = result.fieldValues(resultStruct.getFieldCount() - 1);
			result = new PureTable(seq);
		}
		
		return result;
	}

	/**
	 * 对游标的数据进行分组计算
	 * @param cursors
	 */
	public Table groups(ICursor []cursors) {
		// Each job gets its own context and duplicated expressions, so evaluation state is per
		// job; the shared table is touched only inside the synchronized gather methods.
		int csCount = cursors.length;
		ThreadPool pool = ThreadPool.newInstance(csCount);
		HugeGroupsJob []jobs = new HugeGroupsJob[csCount];
		
		for (int i = 0; i < csCount; ++i) {
			// 每个作业使用独立的上下文和表达式副本
			Context tmpCtx = ctx.newComputeContext();
			Expression[] tmpExps = Operation.dupExpressions(exps, tmpCtx);
			Expression[] tmpCalcExps = Operation.dupExpressions(calcExps, tmpCtx);
			jobs[i] = new HugeGroupsJob(cursors[i], tmpExps, tmpCalcExps, tmpCtx);
			pool.submit(jobs[i]);
		}
		
		// All jobs must finish before the result columns are read.
		for (int i = 0; i < csCount; ++i) {
			jobs[i].join();
		}
		
		return getResultTable();
	}
	
	// 对哈希值重新分配，解决哈希倾斜问题
	private int hashIndex(int h) {
		// Folds high bits into low bits before masking; e.g. h=0x10001 gives 0x10002, masked with
		// 255 to bucket 2.
		return (h + (h >> 16)) & tableCapacity;
	}
	
	/**
	 * 扩展哈希表大小
	 */
	private void expand() {
		int oldCapacity = tableCapacity;
		// Doubling plus one keeps the 2^n-1 mask form, e.g. 255 becomes 511.
		int newCapacity = (tableCapacity << 1) + 1;
		hashTable = new int[newCapacity + 1];
		hashLink = new int[newCapacity + 1];
		// Must be set before the rehash loop, because hashIndex reads tableCapacity.
		tableCapacity = newCapacity; // 先设置，扩容中需要用
		
		int []newCodes = new int[newCapacity + 1];
		// Expand is called only when the group count equals the old capacity, so slots
		// 1..oldCapacity all hold real groups.
		System.arraycopy(hashCodes, 1, newCodes, 1, oldCapacity);
		hashCodes = newCodes;
		
		for (IArray array : resultArrays) {
			if (array != null) {
				array.ensureCapacity(newCapacity);
			}
		}
		
		if (countArrays != null) {
			for (IArray array : countArrays) {
				array.ensureCapacity(newCapacity);
			}
		}
		
		// 重新建立哈希索引链
		int []hashTable = this.hashTable;
		int []hashLink = this.hashLink;
		int []hashCodes = this.hashCodes;
		
		// Chains are rebuilt from scratch, each group pushed onto its new bucket's head; this
		// includes the group that triggered the growth, which is why callers skip linking it.
		for (int i = 1; i <= oldCapacity; ++i) {
			int hash = hashIndex(hashCodes[i]);
			hashLink[i] = hashTable[hash];
			hashTable[hash] = i;
		}
	}
	
	/**
	 * 单字段分组
	 * @param sequence
	 * @param keyArray
	 * @param hashArray 对keyArray进行hash计算的结果
	 * @param resultSeqs
	 * @param gathers
	 * @param ctx
	 */
	private synchronized void gatherSingleKey(Sequence sequence, IArray keyArray, int []hashArray,
										int []resultSeqs, Node[] gathers, Context ctx) {
		// Fields are cached in locals for the loop and must be re-read after expand, which
		// replaces the arrays.
		int capacity = tableCapacity;
		int []hashTable = this.hashTable;
		int []hashLink = this.hashLink;
		int []hashCodes = this.hashCodes;
		IArray []resultArrays = this.resultArrays;
		int keyCount = this.keyCount;
		int valCount = this.valCount;
		int groupCount = 0;
		
		IArray resultArray0; // 第一个键
		if (resultArrays[0] == null) {
			// The first batch creates the key column, with the element type of its key array.
			resultArray0 = keyArray.newInstance(capacity);
			resultArrays[0] = resultArray0;
		} else {
			resultArray0 = resultArrays[0];
			// Later batches continue numbering from the existing groups, since a group's number is
			// its 1-based position in the key column.
			groupCount = resultArray0.size();
		}
		
		// 计算分组字段序号
		for (int i = 1, len = sequence.length(); i <= len; ++i) {
			int hash = hashIndex(hashArray[i]);			
			int seq = hashTable[hash];
			boolean isEquals = false;
			
			for (; seq != 0; seq = hashLink[seq]) {
				// Walks the bucket chain comparing the stored key of group seq with row i until a
				// match or 0.
				if (resultArray0.isEquals(seq, keyArray, i)) {
					isEquals = true;
					break;
				}
			}

			if (isEquals) {
				resultSeqs[i] = seq;
			} else {
				groupCount++;
				resultArray0.push(keyArray, i);
				// push appends, so the new group's number equals the column's new size.
				hashCodes[groupCount] = hashArray[i];
				resultSeqs[i] = groupCount;
				
				// When the group count reaches the mask, the table is grown instead of linking;
				// the rehash links the new group.
				if (groupCount == capacity) { // 到当前长度空间不足则进行扩充
					expand();
					capacity = tableCapacity; // expand后重新取值
					
					hashTable = this.hashTable;
					hashLink = this.hashLink;
					hashCodes = this.hashCodes;
				} else {
					hashLink[groupCount] = hashTable[hash];
					hashTable[hash] = groupCount;
				}
			}
		}
		
		// 对表达式分组计算字段进行累计
		for (int v = 0, c = 0; v < valCount; ++v) {
			if (gathers[v] instanceof Average) {
				Average avg = (Average)gathers[v];
				resultArrays[keyCount + v] = avg.gather(resultArrays[keyCount + v], 
						countArrays[c++], resultSeqs, ctx);
			} else {
				resultArrays[keyCount + v] = gathers[v].gather(
						resultArrays[keyCount + v], resultSeqs, ctx);
			}
		}
	}
		
	/**
	 * 多字段分组
	 * @param sequence
	 * @param keysArray 对应分组字段计算出来的值
	 * @param hashArray 对分组字段所有值的hashCode计算的结果
	 * @param resultSeqs sequence中每条记录对应的结果集行号
	 * @param gathers 和value对应的gather方法
	 * @param ctx
	 */
	private synchronized void gatherMultiKey(Sequence sequence, IArray []keysArray, int []hashArray,
										int []resultSeqs, Node[] gathers, Context ctx) {
		int capacity = tableCapacity;
		int []hashTable = this.hashTable;
		int []hashLink = this.hashLink;
		int []hashCodes = this.hashCodes;
		IArray []resultArrays = this.resultArrays;
		int keyCount = this.keyCount;
		int valCount = this.valCount;
		int groupCount = 0; // 分组的数量
		
		// Value columns start null and are created by the gather calls below.
		if (resultArrays[0] == null) {
			// 初始化结果集的各个列
			for (int k = 0; k < keyCount; ++k) {
				resultArrays[k] = keysArray[k].newInstance(capacity);				
			}
		} else {
			groupCount = resultArrays[0].size();
		}
		
		// 计算分组字段序号
		for (int i = 1, len = sequence.length(); i <= len; ++i) {
			int hash = hashIndex(hashArray[i]);			
			int seq = hashTable[hash];
			
			// 在索引链中找到完全一致的行
			while (seq != 0) {
				boolean isEquals = true;
				for (int k = 0; k < keyCount; ++k) {
					if (!resultArrays[k].isEquals(seq, keysArray[k], i)) {
						isEquals = false;
						break;
					}
				}
				
				if (isEquals) {
					break;
				}
				
				seq = hashLink[seq];
			}

			if (seq != 0) {
				resultSeqs[i] = seq;
			} else {
				groupCount++;
				for (int k = 0; k < keyCount; ++k) {
					resultArrays[k].push(keysArray[k], i);
				}
				
				hashCodes[groupCount] = hashArray[i];
				resultSeqs[i] = groupCount;
				
				// Same growth rule as the single-key path.
				if (groupCount == capacity) { // 到当前长度空间不足则进行扩充
					expand();
					capacity = tableCapacity; // expand后重新取值
					
					hashTable = this.hashTable;
					hashLink = this.hashLink;
					hashCodes = this.hashCodes;
				} else {
					// 放入队头
					hashLink[groupCount] = hashTable[hash];
					hashTable[hash] = groupCount;
				}
			}
		}
		
		// 对表达式分组计算字段进行累计
		for (int v = 0, c = 0; v < valCount; ++v) {
			if (gathers[v] instanceof Average) {
				Average avg = (Average)gathers[v];
				resultArrays[keyCount + v] = avg.gather(resultArrays[keyCount + v], 
						countArrays[c++], resultSeqs, ctx);
			} else {
				resultArrays[keyCount + v] = gathers[v].gather(
						resultArrays[keyCount + v], resultSeqs, ctx);
			}
		}
	}
	
	/**
	 * 分组作业
	 *
	 */
	private class HugeGroupsJob extends Job {
		private ICursor cs;
		private Context ctx;
		private Expression []exps;
		/**
		 * Built from this job's duplicated expressions; stays null without calcExps, where
		 * valCount is 0 and it is never read.
		 */
		private Node []gathers;
		
		/**
		 * 构建作业
		 * @param cs
		 * @param exps
		 * @param calcExps
		 * @param ctx
		 */
		public HugeGroupsJob(ICursor cs, Expression []exps, Expression []calcExps, Context ctx) {
			this.cs = cs;
			this.ctx = ctx;
			this.exps = exps;
			
			if (calcExps != null) {
				this.gathers = Sequence.prepareGatherMethods(calcExps, ctx);
			}
		}
		
		public void run() {
			ICursor cs = this.cs;
			Context ctx = this.ctx;
			Expression []exps = this.exps;
			Node []gathers = this.gathers;
			Sequence data;
			// Each batch is pushed as the current sequence so expressions evaluate over its rows;
			// finally pops it even when a calculation throws.
			ComputeStack stack = ctx.getComputeStack();

			int []hashArray = null;
			int []resultSeqs = null;
			int keyCount = exps.length;
			
			if (keyCount == 1) {
				Expression exp = exps[0];
				while (true) {
					// A null or empty batch ends the cursor.
					data = cs.fuzzyFetch(ICursor.FETCHCOUNT);
					if (data == null || data.length() == 0) {
						break;
					}
					
					Current current = new Current(data);
					stack.push(current);
					try {
						IArray keyArray = exp.calculateAll(ctx);
						int count = keyArray.size();
						// Buffers are reused across batches and reallocated only when a batch
						// doesn't fit; index 0 is unused because rows are 1-based.
						if (hashArray == null || hashArray.length <= count) {
							hashArray = new int[count + 1];
							resultSeqs = new int[count + 1];
						}
						
						for (int i = 1; i <= count; ++i) {
							hashArray[i] = keyArray.hashCode(i);
						}
						
						gatherSingleKey(data, keyArray, hashArray, resultSeqs, gathers, ctx);
					} finally {
						stack.pop();
					}
				}

				// The single-key path ends here; multi-key grouping follows.
				return;
			}

			IArray []keysArray = new IArray[keyCount];
			
			while (true) {
				data = cs.fuzzyFetch(ICursor.FETCHCOUNT);
				if (data == null || data.length() == 0) {
					break;
				}
				
				Current current = new Current(data);
				stack.push(current);
				try {
					// 计算分组字段值
					for (int k = 0; k < keyCount; ++k) {
						keysArray[k] = exps[k].calculateAll(ctx);
					}
					
					int count = keysArray[0].size();
					if (hashArray == null || hashArray.length <= count) {
						hashArray = new int[count + 1];
						resultSeqs = new int[count + 1];
					}
					
					for (int i = 1; i <= count; ++i) {
						int h = keysArray[0].hashCode(i);
						
						for (int k = 1; k < keyCount; ++k) {
							// Combines key hashes by h*31+next, e.g. hashes 3 and 5 give 98;
							// overflow just wraps.
							h = h * 31 + keysArray[k].hashCode(i);
						}
						hashArray[i] = h;
					}

					gatherMultiKey(data, keysArray, hashArray, resultSeqs, gathers, ctx);
				} finally {
					stack.pop();
				}
			}
		}
	}
}
