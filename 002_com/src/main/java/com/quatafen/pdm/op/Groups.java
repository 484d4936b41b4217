/*
 * Groups batches of records by key expressions and accumulates aggregate columns, returning groups
 * as soon as later input shows they are complete. process picks one of three paths: a new group
 * for each run of equal keys, a new group whenever the key is true (i option), or hashing all keys
 * within each run of the sorted keys. Every path maps the batch's records to 1-based group
 * positions in resultSeqs, feeds those positions to the gather methods, then splits off the
 * finished groups and keeps the rest in resultArrays for the next batch. finish releases whatever
 * is still kept, and averages carry a count column until the shared post-processing divides and
 * drops it.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.IArray;
import com.quatafen.array.LongArray;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.op.Operation;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.Node;
import com.quatafen.expression.fn.gather.Average;
import com.quatafen.pdm.PureTable;
import com.quatafen.util.HashUtil;

import java.util.ArrayList;

/**
 * 分组
 *
 */
public class Groups extends Operation {
	/**
	 * In the hashed mode this holds only the sorted keys; groupExps holds every key.
	 */
	private Expression[] keyExps; // 分组表达式
	private String[] keyNames; // 分组字段名
	private Expression[] calcExps; // 聚合表达式
	private String[] calcNames; // 聚合字段名
	private String opt; // 选项

	private Node[] gatherMethods; // 聚合函数列表

	private boolean iterateOpt = false; // i选项，分组表达式为真时开始新组
	private boolean singleColumnOpt = false; // e选项，只返回最后一列
	private boolean wrapAsTable = false; // v选项，结果转成纯表

	// 以下是中间变量
	private int keyCount; // 分组表达式个数
	private int valCount; // 聚合表达式个数
	/**
	 * Position n in every column is group n (1-based); only groups not yet returned are kept here
	 * between batches.
	 */
	private IArray[] resultArrays; // 聚合结果，分组字段在前，聚合字段在后
	/**
	 * One entry per Average gather method, in the order the averages appear in gatherMethods, each
	 * row-aligned with resultArrays.
	 */
	private LongArray[] countArrays; // 求平均值时的计数
	/**
	 * 1-based: entry i is the group position of record i of the current batch, and index 0 is
	 * unused.
	 */
	private int[] resultSeqs; // 当前序表各条数据在结果组表中的序号
	/**
	 * keyStruct is the output layout (keys, then values); resultStruct is the same object unless
	 * averages add count columns after the values.
	 */
	private DataStruct resultStruct, keyStruct;
	
	// 不排序的选项会用到以下变量
	private Expression[] unsortExps; // 非排序字段表达式
	private String[] unsortNames;
	private Expression[] groupExps; // 分组表达式，包含排序字段表达式在前、非排序字段表达式在后的用于计算的表达式
	private HashUtil hashUtil;
	/**
	 * Each bucket chains the positions of groups whose keys hash there; positions are shifted down
	 * after finished groups are split off.
	 */
	private IntLink[] hashTable;
	/**
	 * Scratch buffer for the per-key hash codes of one record.
	 */
	private int[] hashCodes;
	
	// b选项会用到以下变量
	private DataStruct calcStruct;

	/**
	 * 分组
	 * @param exps 分组表达式数组
	 * @param names 分组表达式亦即结果字段名数组，可能为null
	 * @param newExps 聚合表达式数组
	 * @param newNames 聚合表达式亦即结果字段名数组，可能为null
	 * @param opt 选项
	 * @param ctx 上下文
	 */
	public Groups(Expression[] exps, String[] names, Expression[] newExps,
			String[] newNames, String opt, Context ctx) {
		this(null, exps, names, newExps, newNames, opt, ctx);
	}

	/**
	 * 分组
	 * @param function 所属函数
	 * @param exps 分组表达式数组
	 * @param names 分组表达式亦即结果字段名数组，可能为null
	 * @param calcExps 聚合表达式数组
	 * @param calcNames 聚合表达式亦即结果字段名数组，可能为null
	 * @param opt 选项
	 * @param ctx 上下文
	 */
	public Groups(Function function, Expression []exps, String []names, Expression []calcExps, String []calcNames, String opt, Context ctx) {
		super(function);
		this.keyCount = exps.length;

		// Missing or empty names are filled in place from the expressions' field names, so an
		// array passed by the caller is modified.
		if (names == null) {
			names = new String[keyCount];
		}
		for (int i = 0; i < keyCount; ++i) {
			if (names[i] == null || names[i].length() == 0) {
				names[i] = exps[i].getFieldName();
			}
		}
		
		ArrayList<LongArray> countArrayList = new ArrayList<LongArray>();
		ArrayList<String> countNameList = new ArrayList<String>();

		if (calcExps != null) {
			valCount = calcExps.length;
			if (calcNames == null) {
				calcNames = new String[valCount];
			}

			for (int i = 0; i < valCount; ++i) {
				if (calcNames[i] == null || calcNames[i].length() == 0) {
					calcNames[i] = calcExps[i].getFieldName();
				}
			}

			// gatherMethods[v] is read as the method of value column v here, in the gather loops
			// and in buildFinishExps.
			gatherMethods = Sequence.prepareGatherMethods(calcExps, ctx);
			// Count fields are numbered after all output columns: with 1 key and 2 values where
			// the second is an average, the count field is "#4" and its column "avg_count_4",
			// matching the "#c" used in buildFinishExps.
			int fieldId = keyCount  + valCount;
			for (Node node : gatherMethods) {
				if (node instanceof Average) {
					Average avg = (Average) node;
					String countField = "#" + (++fieldId);
					avg.setCountFieldName(countField);
					countNameList.add("avg_count_" + fieldId);
					countArrayList.add(new LongArray(8191));
				}
			}
		}

		this.keyExps = exps;
		this.keyNames = names;
		this.calcExps = calcExps;
		this.calcNames = calcNames;
		this.opt = opt;
		
		int len = keyCount + valCount;
		String[] colNames = new String[len];
		if (names != null) {
			System.arraycopy(names, 0, colNames, 0, keyCount);
		}
		if (calcNames != null) {
			System.arraycopy(calcNames, 0, colNames, keyCount, valCount);
		}

		// Final output columns, keys as the primary key; buildFinishExps results are laid into
		// this struct.
		this.keyStruct = new DataStruct(colNames);
		this.keyStruct.setPrimary(names);
		this.resultArrays = new IArray[len]; // 当前过程中的聚合结果，是输出表中的一个组

		// Count columns go after the value columns in the raw table, in the same order as
		// countArrays.
		int countSize = countArrayList.size();
		if (countSize > 0) {
			this.countArrays = new LongArray[countSize];
			String[] tempColNames = new String[len+countSize];
			System.arraycopy(colNames, 0, tempColNames, 0, len);
			for (int i = 0; i < countSize; i++) {
				countArrays[i] = countArrayList.get(i);
				tempColNames[len+i] = countNameList.get(i);
			}
			this.resultStruct = new DataStruct(tempColNames);
			this.resultStruct.setPrimary(names);
		} else {
			this.resultStruct = keyStruct;
		}
		
		if (opt != null) {
			if (opt.indexOf('i') != -1) {
				iterateOpt = true;
			}
			
			if (opt.indexOf('e') != -1) {
				singleColumnOpt = true;
				// The v flag is read only when e is present.
				wrapAsTable = opt.indexOf('v') != -1;
			}

			// b (drop the key columns) needs a value-only struct, so it is built only when values
			// exist.
			if (valCount > 0 && opt.indexOf('b') != -1) {
				this.calcStruct = new DataStruct(calcNames);
			}
		}
	}
	
	/**
	 * 分组，部分分组字段已排序，其余分组字段用哈希表分组
	 * @param function 所属函数
	 * @param exps 已排序的分组表达式数组
	 * @param names 已排序的分组字段名数组，可能为null
	 * @param unsortExps 未排序的分组表达式数组
	 * @param unsortNames 未排序的分组字段名数组，可能为null
	 * @param newExps 聚合表达式数组
	 * @param newNames 聚合表达式亦即结果字段名数组，可能为null
	 * @param opt 选项
	 * @param ctx 上下文
	 */
	public Groups(Function function, Expression []exps, String []names, Expression []unsortExps, 
			String []unsortNames, Expression[] newExps, String[] newNames, String opt, Context ctx) {
		super(function);
		
		int count = exps.length;
		int unsortCount = unsortExps.length;
		// keyCount covers both the sorted and the unsorted keys.
		this.keyCount = count + unsortCount;

		if (names == null) {
			names = new String[count];
		}
		
		for (int i = 0; i < count; ++i) {
			if (names[i] == null || names[i].length() == 0) {
				names[i] = exps[i].getFieldName();
			}
		}
		
		if (unsortNames == null) {
			unsortNames = new String[unsortCount];
		}
		
		for (int i = 0; i < unsortCount; ++i) {
			if (unsortNames[i] == null || unsortNames[i].length() == 0) {
				unsortNames[i] = unsortExps[i].getFieldName();
			}
		}
		
		// Sorted keys come first; gatherHashed checks group boundaries on only the first
		// keyExps.length entries.
		this.groupExps = new Expression[keyCount];
		System.arraycopy(exps, 0, this.groupExps, 0, count);
		System.arraycopy(unsortExps, 0, this.groupExps, count, unsortCount);
		
		String []pks = new String[keyCount];
		System.arraycopy(names, 0, pks, 0, count);
		System.arraycopy(unsortNames, 0, pks, count, unsortCount);
		
		ArrayList<LongArray> countArrayList = new ArrayList<LongArray>();
		ArrayList<String> countNameList = new ArrayList<String>();

		if (newExps != null) {
			valCount = newExps.length;
			if (newNames == null) {
				newNames = new String[valCount];
			}

			for (int i = 0; i < valCount; ++i) {
				if (newNames[i] == null || newNames[i].length() == 0) {
					newNames[i] = newExps[i].getFieldName();
				}
			}

			gatherMethods = Sequence.prepareGatherMethods(newExps, ctx);
			// Same count-field numbering as in the other constructor.
			int fieldId = keyCount  + valCount;
			for (Node node : gatherMethods) {
				if (node instanceof Average) {
					Average avg = (Average) node;
					String countField = "#" + (++fieldId);
					avg.setCountFieldName(countField);
					countNameList.add("avg_count_" + fieldId);
					countArrayList.add(new LongArray(8191));
				}
			}
		}

		this.keyExps = exps;
		this.keyNames = names;
		this.unsortExps = unsortExps;
		this.unsortNames = unsortNames;
		this.calcExps = newExps;
		this.calcNames = newNames;
		this.opt = opt;
		
		int len = keyCount + valCount;
		String[] colNames = new String[len];
		System.arraycopy(pks, 0, colNames, 0, keyCount);
		if (newNames != null) {
			System.arraycopy(newNames, 0, colNames, keyCount, valCount);
		}

		this.keyStruct = new DataStruct(colNames);
		this.keyStruct.setPrimary(pks);
		this.resultArrays = new IArray[len]; // 当前过程中的聚合结果，是输出表中的一个组

		int countSize = countArrayList.size();
		if (countSize > 0) {
			this.countArrays = new LongArray[countSize];
			String[] tempColNames = new String[len+countSize];
			System.arraycopy(colNames, 0, tempColNames, 0, len);
			for (int i = 0; i < countSize; i++) {
				countArrays[i] = countArrayList.get(i);
				tempColNames[len+i] = countNameList.get(i);
			}
			this.resultStruct = new DataStruct(tempColNames);
			this.resultStruct.setPrimary(names);
		} else {
			this.resultStruct = keyStruct;
		}
		
		if (opt != null) {
			if (opt.indexOf('i') != -1) {
				iterateOpt = true;
			}
			
			if (opt.indexOf('e') != -1) {
				singleColumnOpt = true;
				wrapAsTable = opt.indexOf('v') != -1;
			}

			if (valCount > 0 && opt.indexOf('b') != -1) {
				this.calcStruct = new DataStruct(calcNames);
			}
		}
		
		// Only this constructor sets unsortExps and the hash state, which makes process take the
		// hashed path.
		this.hashUtil = new HashUtil();
		this.hashTable = new IntLink[hashUtil.getCapacity()];
		this.hashCodes = new int[keyCount];
	}

	/**
	 * Reallocates only when the buffer is too short, sizing it len + 1 for 1-based indexing; with
	 * no keys, every record is put in group 1 when the buffer is allocated.
	 */
	private int[] getResultSeqs(int len) {
		if (resultSeqs == null || resultSeqs.length <= len) {
			this.resultSeqs = new int[len + 1];
			if (keyCount == 0) { // 没有分组表达式时所有记录都是一个组
				int []seqs = this.resultSeqs;
				for (int i = 1; i <= len; ++i) {
					seqs[i] = 1;
				}
			}
		}

		return resultSeqs;
	}

	public boolean isDecrease() {
		return true;
	}

	/**
	 * 生成自己的复制
	 * @param ctx 上下文
	 * @return Operation
	 */
	@Override
	public Operation duplicate(Context ctx) {
		// The copy gets fresh intermediate state; the name arrays are shared, but their names are
		// already filled, so the new constructor leaves them unchanged.
		Expression []exps = dupExpressions(keyExps, ctx);
		Expression []newExps = dupExpressions(calcExps, ctx);
		if (unsortExps == null) {
			return new Groups(function, exps, keyNames, newExps, calcNames, opt, ctx);
		} else {
			Expression []unsortExps = dupExpressions(this.unsortExps, ctx);
			return new Groups(function, exps, keyNames, unsortExps, unsortNames, newExps, calcNames, opt, ctx);
		}
	}

	/**
	 * 结束分组
	 * @param ctx 上下文
	 * @return 分组后的序表
	 */
	public Sequence finish(Context ctx) {
		// Returns the groups still kept after the last batch; because finishAll clears
		// resultArrays, a second call returns null.
		return finishAll(ctx);
	}

	/**
	 * Returns null when there are no averages. Example: 1 key and values sum, avg with fcount 3
	 * give "#1", "#2", "#3/#4", turning the avg sum into the mean and leaving the count column out
	 * of the result.
	 */
	private Expression[] buildFinishExps() {
		if (countArrays == null)
			return null;
		
		int fcount = keyCount + valCount;
		Expression [] exps = new Expression[fcount];
		int index = 0;
		for (int i = 1; i <= keyCount; i++) {
			exps[index] = new Expression("#" + i);
			index++;
		}
		int c = fcount + 1;
		for (int i = 0; i < valCount; i++) {
			if (gatherMethods[i] instanceof Average) {
				String str = new StringBuilder("#")
						.append(index + 1)
						.append("/").append("#")
						.append(c++).toString();
				exps[index] = new Expression(str);
			} else {
				exps[index] = new Expression("#" + (index + 1));
			}
			index++;
		}

		return exps;
	}

	/**
	 * Returns every group except the last, which may continue in the next batch, or null if no
	 * group exists yet.
	 */
	private Sequence popGroup(Context ctx) {
		if (resultArrays[0] == null || resultArrays[0].size() == 0) {
			return null;
		}

		PureTable result;
		int size = resultArrays[0].size();
		int arrayCount = resultArrays.length;
		IArray[] nextArrays = new IArray[arrayCount];
		for (int i = 0; i < arrayCount; ++i) {
			nextArrays[i] = resultArrays[i]
					.newInstance(8191);
			// The last group (position size) is copied into fresh arrays and removed, so the
			// returned table holds groups 1..size-1.
			nextArrays[i].push(resultArrays[i], size);
			resultArrays[i].remove(size);
		}

		if (countArrays == null) {
			result = new PureTable(resultStruct, resultArrays);
		} else {
			int countArrayCount = countArrays.length;
			LongArray[] nextCountArrays = new LongArray[countArrayCount];
			for (int i = 0; i < countArrayCount; ++i) {
				nextCountArrays[i] = new LongArray(8191);
				// Count rows are moved the same way so that they stay aligned with the groups.
				nextCountArrays[i].push(countArrays[i], size);
				countArrays[i].remove(size);
			}

			IArray[] arrays = new IArray[arrayCount + countArrayCount];
			System.arraycopy(resultArrays, 0, arrays, 0, arrayCount);
			System.arraycopy(countArrays, 0, arrays, resultArrays.length, countArrayCount);

			result = new PureTable(resultStruct, arrays);
			this.countArrays = nextCountArrays;
		}

		this.resultArrays = nextArrays;
		// finishGather runs on the raw table, before averages are divided and count columns are
		// dropped.
		result.finishGather(gatherMethods);
		
		// Option 0: records are filtered by deleteNullFieldRecord on column 0.
		if (opt != null && opt.indexOf('0') != -1) {
			result.deleteNullFieldRecord(0);
		}
		
		Expression []cexps = buildFinishExps();
		if (cexps != null) {
			result = result.newTable(keyStruct, cexps, null, ctx);
		}
		
		// e takes precedence over b: only the last output column is returned, wrapped in a table
		// when v is also set.
		if (this.singleColumnOpt) {
			IArray[] datas = result.getColDatas();
			Sequence seq = new Sequence(datas[datas.length-1]);
			if (wrapAsTable) {
				return new PureTable(seq);
			} else {
				return seq;
			}
		}
		
		// b选项，去掉分组字段
		if (this.calcStruct == null) {
			return result;
		} else {
			IArray[] arrays = new IArray[valCount];
			System.arraycopy(result.getColDatas(), keyCount, arrays, 0, valCount);
			return new PureTable(calcStruct, arrays);
		}
	}

	/**
	 * Like popGroup, but groups 1..count are returned and groups count+1 onward stay, so several
	 * groups can carry to the next batch.
	 */
	private Sequence splitGroup(int count, Context ctx) {
		if (resultArrays[0] == null || resultArrays[0].size() == 0) {
			return null;
		}

		PureTable result;
		int next = count + 1;
		int arrayCount = resultArrays.length;
		IArray[] nextArrays = new IArray[arrayCount];
		for (int i = 0; i < arrayCount; ++i) {
			// split(next) leaves the first count members in the returned arrays and moves the rest
			// into nextArrays.
			nextArrays[i] = resultArrays[i].split(next);
		}

		if (countArrays == null) {
			result = new PureTable(resultStruct, resultArrays);
		} else {
			int countArrayCount = countArrays.length;
			LongArray[] nextCountArrays = new LongArray[countArrayCount];
			for (int i = 0; i < countArrayCount; ++i) {
				nextCountArrays[i] = (LongArray) countArrays[i].split(next);
			}

			IArray[] arrays = new IArray[arrayCount + countArrayCount];
			System.arraycopy(resultArrays, 0, arrays, 0, arrayCount);
			System.arraycopy(countArrays, 0, arrays, resultArrays.length, countArrayCount);

			result = new PureTable(resultStruct, arrays);
			this.countArrays = nextCountArrays;
		}

		this.resultArrays = nextArrays;
		result.finishGather(gatherMethods);
		
		if (opt != null && opt.indexOf('0') != -1) {
			result.deleteNullFieldRecord(0);
		}
		
		Expression []cexps = buildFinishExps();
		if (cexps != null) {
			result = result.newTable(keyStruct, cexps, null, ctx);
		}
		
		if (this.singleColumnOpt) {
			IArray[] datas = result.getColDatas();
			Sequence seq = new Sequence(datas[datas.length-1]);
			if (wrapAsTable) {
				return new PureTable(seq);
			} else {
				return seq;
			}
		}
		
		// b选项，去掉分组字段
		if (this.calcStruct == null) {
			return result;
		} else {
			IArray[] arrays = new IArray[valCount];
			System.arraycopy(result.getColDatas(), keyCount, arrays, 0, valCount);
			return new PureTable(calcStruct, arrays);
		}
	}

	/**
	 * Returns every kept group; nothing is held back because no more input follows.
	 */
	private Sequence finishAll(Context ctx) {
		if (resultArrays == null || resultArrays[0] == null || resultArrays[0].size() == 0) {
			return null;
		}

		PureTable result;
		if (countArrays == null) {
			result = new PureTable(resultStruct, resultArrays);
		} else {
			IArray[] arrays = new IArray[resultArrays.length + countArrays.length];
			System.arraycopy(resultArrays, 0, arrays, 0, resultArrays.length);
			System.arraycopy(countArrays, 0, arrays, resultArrays.length, countArrays.length);
			result = new PureTable(resultStruct, arrays);
		}
		// Cleared so that a later finish finds no data and returns null.
		resultArrays = null;

		result.finishGather(gatherMethods);
		
		if (opt != null && opt.indexOf('0') != -1) {
			result.deleteNullFieldRecord(0);
		}
		
		Expression []cexps = buildFinishExps();
		if (cexps != null) {
			result = result.newTable(keyStruct, cexps, null, ctx);
		}
		
		if (this.singleColumnOpt) {
			IArray[] datas = result.getColDatas();
			Sequence seq = new Sequence(datas[datas.length-1]);
			if (wrapAsTable) {
				return new PureTable(seq);
			} else {
				return seq;
			}
		}
		
		// b选项，去掉分组字段
		if (this.calcStruct == null) {
			return result;
		} else {
			IArray[] arrays = new IArray[valCount];
			System.arraycopy(result.getColDatas(), keyCount, arrays, 0, valCount);
			return new PureTable(calcStruct, arrays);
		}
	}
	
	/**
	 * Assumes records arrive ordered by the keys: a record joins the last group if its keys equal
	 * that group's keys, otherwise it opens a new group.
	 */
	private Sequence gatherOrdered(Sequence sequence, Context ctx) {
		int i, k, len;
		int keyCount = this.keyCount;
		int valCount = this.valCount;
		IArray[] resultArrays = this.resultArrays;
		len = sequence.length();
		int[] resultSeqs = getResultSeqs(len);

		// The batch is pushed as the current sequence so calculateAll evaluates each key over all
		// its records; the finally block always pops it.
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			if (keyCount == 1) { // 单个分组表达式
				IArray newArray = keyExps[0].calculateAll(ctx);
				IArray resultArray0;
				int resultSize;
				i = 1;
				
				// On the first batch, record 1 seeds group 1; later batches compare first against
				// the group carried over from the previous batch.
				if (resultArrays[0] == null) {
					resultArray0 = resultArrays[0] = newArray.newInstance(8191);
					resultArray0.add(newArray, 1);
					resultSize = 1;
					resultSeqs[1] = 1;
					i = 2;
				} else {
					resultArray0 = resultArrays[0];
					resultSize = resultArray0.size();
				}

				for (; i <= len; ++i) {
					// Example: with carried group A and keys A, A, B, resultSeqs becomes 1, 1, 2;
					// popGroup then returns A and keeps B.
					if (resultArray0.isEquals(resultSize, newArray, i)) { // 和前一条记录是同一组
						resultSeqs[i] = resultSize;
					} else {
						resultArray0.add(newArray, i);
						++resultSize;
						resultSeqs[i] = resultSize;
					}
				}
				
				resultArrays[0] = resultArray0;
			} else {
				i = 1;
				int resultSize;
				if (resultArrays[0] == null) {
					resultSize = 1;
					resultSeqs[1] = 1;
					i = 2;
				} else {
					resultSize = resultArrays[0].size();
				}
				
				IArray[] newArrays = new IArray[keyCount];
				for (k = 0; k < keyCount; ++k) {
					newArrays[k] = keyExps[k].calculateAll(ctx);
					// Multi-key first batch: each key column is seeded with record 1's value
					// before the comparison loop starts at record 2.
					if (resultArrays[k] == null) {
						resultArrays[k] = newArrays[k].newInstance(8191);
						resultArrays[k].push(newArrays[k], 1);
					}
				}
				
				for (; i <= len; ++i) {
					for (k = 0; k < keyCount; ++k) {
						// A record is in the same group only if every key equals the last group's
						// key; the first mismatch breaks out with k < keyCount.
						if (!resultArrays[k].isEquals(resultSize, newArrays[k], i)) { // 分组表达式结果相等则是同一组
							break;
						}
					}

					if (k == keyCount) { // 和前一条记录是同一组
						resultSeqs[i] = resultSize;
					} else {
						for (k = 0; k < keyCount; ++k) {
							resultArrays[k].add(newArrays[k], i);
						}
						
						++resultSize;
						resultSeqs[i] = resultSize;
					}
				}
			}

			// Each gather method receives its current column (null before the first batch) and the
			// position map and returns the updated column; averages also update their count array,
			// taken in order by c.
			int c = 0;
			for (int v = 0; v < valCount; ++v) {
				if (gatherMethods[v] instanceof Average) {
					Average avg = (Average)gatherMethods[v];
					resultArrays[keyCount + v] = avg.gather(resultArrays[keyCount + v], countArrays[c++], resultSeqs, ctx);
				} else {
					resultArrays[keyCount + v] = gatherMethods[v].gather(resultArrays[keyCount + v], resultSeqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}

		return popGroup(ctx);
	}
	
	/**
	 * Only the sorted keys bound a group's lifetime: records whose sorted keys differ from the
	 * batch's final record belong to finished sorted runs, and within any run groups are found by
	 * hashing all keys.
	 */
	private Sequence gatherHashed(Sequence sequence, Context ctx) {
		int i, k, len;
		Expression[] groupExps = this.groupExps;
		int sortedKeyCount = keyExps.length; // 排好序的分组字段个数
		int keyCount = this.keyCount;
		int[] hashCodes = this.hashCodes;
		HashUtil hashUtil = this.hashUtil;
		IntLink []hashTable = this.hashTable;
		IArray[] resultArrays = this.resultArrays;
		
		len = sequence.length();
		int[] resultSeqs = getResultSeqs(len);
		Sequence result = null;

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		
		IArray[] newArrays = new IArray[keyCount];
		try {
			for (k = 0; k < keyCount; ++k) {
				newArrays[k] = groupExps[k].calculateAll(ctx);
			}
			
			// 排好序的分组去掉最后一组，下次处理
			int last = len - 1;
			for (; last > 0; --last) {
				for (k = 0; k < sortedKeyCount; ++k) {
					if (!newArrays[k].isMemberEquals(last, len)) {
						break;
					}
				}

				if (k != sortedKeyCount) {
					break;
				}
			}

			// 结果组初始化
			if (resultArrays[0] == null) {
				for (k = 0; k < keyCount; ++k) {
					resultArrays[k] = newArrays[k].newInstance(8191);
				}
			}

			// 原有记录的处理（last为0时整批都属于最后一组）
			int resultSize = 0;
			// With last at 0 the whole batch carries the final sorted keys. Record 1 is compared
			// on the sorted keys with the last kept group. On a mismatch, all kept groups count as
			// finished and resultSize becomes their number; otherwise resultSize stays 0 and
			// nothing is returned.
			if (last == 0) {
				int prevSize = resultArrays[0].size();
				if (prevSize > 0) {
					for (k = 0; k < sortedKeyCount; ++k) {
						if (!newArrays[k].isEquals(1, resultArrays[k], prevSize)) {
							break;
						}
					}
					
					if (k != sortedKeyCount) { // 不是前一组，实际是一个新组的情况
						resultSize = prevSize;
					}
				}
			} else { // 计算前last条
				// Records 1..last may still join groups carried from the previous batch, because
				// those groups share the hash table.
				for (i = 1; i <= last; ++i) {
					for (k = 0; k < keyCount; ++k) { // 求分组表达式hash值
						hashCodes[k] = newArrays[k].hashCode(i);
					}
					
					int hash = hashUtil.hashCode(hashCodes, keyCount);
					IntLink entry = hashTable[hash];
					
					for (; entry != null; entry = entry.next) {
						for (k = 0; k < keyCount; ++k) { // 组内每个字段结果都相等才算同组
							if (!resultArrays[k].isEquals(entry.value, newArrays[k], i)) {
								break;
							}
						}
						
						if (k == keyCount) {
							break;
						}
					}
					
					if (entry != null) { // 前面已经有此组
						resultSeqs[i] = entry.value;
					} else {
						for (k = 0; k < keyCount; ++k) { // 增加一个新组
							resultArrays[k].add(newArrays[k], i);
						}
						
						resultSeqs[i] = resultArrays[0].size();
						hashTable[hash] = new IntLink(resultSeqs[i], hashTable[hash]);
					}
				}
				
				// Every group present now ends before the batch's final sorted run, so all of them
				// are finished.
				resultSize = resultArrays[0].size();
			}

			// 算出结果后前面的组肯定不可能再有新增的行，可以清一下快速链表hash表
			if (resultSize > 0) {
				for (k = 0; k < hashTable.length; ++k) {
					hashTable[k] = null;
				}
			}

			// 后面的记录
			for (i = last + 1; i <= len; ++i) {
				for (k = 0; k < keyCount; ++k) { // 求分组表达式hash值
					hashCodes[k] = newArrays[k].hashCode(i);
				}
				
				int hash = hashUtil.hashCode(hashCodes, keyCount);
				IntLink entry = hashTable[hash];
				
				for (; entry != null; entry = entry.next) {
					for (k = 0; k < keyCount; ++k) { // 组内每个字段结果都相等才算同组
						if (!resultArrays[k].isEquals(entry.value, newArrays[k], i)) {
							break;
						}
					}
					
					if (k == keyCount) {
						break;
					}
				}
				
				if (entry != null) { // 前面已经有此组
					resultSeqs[i] = entry.value;
				} else {
					for (k = 0; k < keyCount; ++k) { // 增加一个新组
						resultArrays[k].add(newArrays[k], i);
					}
					
					resultSeqs[i] = resultArrays[0].size();
					hashTable[hash] = new IntLink(resultSeqs[i], hashTable[hash]);
				}
			}
			
			// 计算各聚合值
			int c = 0;
			for (int v = 0, vcount = valCount; v < vcount; ++v) {
				if (gatherMethods[v] instanceof Average) {
					Average avg = (Average)gatherMethods[v];
					resultArrays[keyCount + v] = avg.gather(resultArrays[keyCount + v], countArrays[c++], resultSeqs, ctx);
				} else {
					resultArrays[keyCount + v] = gatherMethods[v].gather(resultArrays[keyCount + v], resultSeqs, ctx);
				}
			}

			// 返回处理过程产生的结果组
			if (resultSize > 0) {
				// Example: with resultSize 5, groups 1..5 are returned and a kept group at
				// position 7 becomes position 2, so every hash entry is reduced by 5.
				result = splitGroup(resultSize, ctx);
				// 重新设置快速链表中的组内序号
				IntLink []ilinks = hashTable;
				for (k = 0, len = ilinks.length; k < len; ++k) {
					for (IntLink link = ilinks[k]; link != null; link = link.next) {
						link.value -= resultSize;
					}
				}
			}

			return result;
		} finally {
			stack.pop();
		}
	}

	/**
	 * i option: a record whose key is true opens a new group and a false one joins the previous
	 * group; the key column stores the value of the record that opened each group.
	 */
	private Sequence gatherBoolean(Sequence sequence, Context ctx) {
		int i, lenth;
		int keyCount = this.keyCount;
		int valCount = this.valCount;
		IArray[] resultArrays = this.resultArrays;

		lenth = sequence.length();
		int[] resultSeqs = getResultSeqs(lenth);

		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			IArray newArray = keyExps[0].calculateAll(ctx);
			IArray resultArray0;
			int resultSize;
			i = 1;
			
			// On the first batch, record 1 opens group 1 whatever its key value.
			if (resultArrays[0] == null) {
				resultArray0 = resultArrays[0] = newArray.newInstance(8191);
				resultArray0.add(newArray, 1);
				resultSize = 1;
				resultSeqs[1] = 1;
				i = 2;
			} else {
				resultArray0 = resultArrays[0];
				resultSize = resultArray0.size();
			}

			for (; i <= lenth; ++i) {
				// Example: carried group 1 and keys true, false, true give resultSeqs 2, 2, 3;
				// popGroup returns groups 1 and 2 and keeps 3.
				if (newArray.isFalse(i)) { // 和前一条记录是同一组（false）
					resultSeqs[i] = resultSize;
				} else {
					resultArray0.add(newArray, i);
					++resultSize;
					resultSeqs[i] = resultSize;
				}
			}
			
			resultArrays[0] = resultArray0;

			int c = 0;
			for (int v = 0; v < valCount; ++v) {
				if (gatherMethods[v] instanceof Average) {
					Average avg = (Average)gatherMethods[v];
					resultArrays[keyCount + v] = avg.gather(resultArrays[keyCount + v], countArrays[c++], resultSeqs, ctx);
				} else {
					resultArrays[keyCount + v] = gatherMethods[v].gather(resultArrays[keyCount + v], resultSeqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}

		return popGroup(ctx);
	}

	/**
	 * 执行分组
	 * @param seq 待分组的序表
	 * @param ctx 上下文
	 * @return 分组后的结果（序表或序列）
	 */
	@Override
	public Sequence process(Sequence seq, Context ctx) {
		// The i option is checked first, so it overrides the hashed mode even when unsorted keys
		// were given.
		if (iterateOpt) {
			return gatherBoolean(seq, ctx);
		} else if (unsortExps != null) {
			return gatherHashed(seq, ctx);
		} else {
			return gatherOrdered(seq, ctx);
		}
	}
}
