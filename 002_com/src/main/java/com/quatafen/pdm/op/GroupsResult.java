/*
 * Groups rows into result columns by key and accumulates aggregate values for each group, batch by
 * batch, using a mode fixed at construction: hash chains, ordered runs, boolean breaks, direct
 * integer indexing, a single total row, or externally hashed partitions. Every push evaluates the
 * key expressions over the batch, maps each input row to a 1-based result row in resultSeqs, then
 * hands that mapping to each gather method to update its value column. Averages keep a parallel
 * count column so partial results can be re-aggregated. Partial results from several instances can
 * be merged pairwise through the shared hash layout or regrouped as plain tables, and
 * getResultTable applies the finishing steps, filtering and sorting.
 */
package com.quatafen.pdm.op;

import com.quatafen.array.BoolArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.GroupsSyncReader;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.IGroupsResult;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Gather;
import com.quatafen.expression.Node;
import com.quatafen.expression.fn.gather.Average;
import com.quatafen.pdm.CombineGroupsJob;
import com.quatafen.pdm.PureTable;
import com.quatafen.resources.EngineMessage;
import com.quatafen.thread.ThreadPool;
import com.quatafen.util.HashUtil;

import java.util.ArrayList;

/**
 * groups运算的中间结果及计算方法
 *
 */
public class GroupsResult extends IGroupsResult {
	/**
	 * Both tuning values are static, so the setters below change resizing for every instance in
	 * the process, including ones already running.
	 */
	private static double resizeTimes = 2.0; // 扩容倍数
	private static double resizeThreshold = 0.75; // 扩容阀值，容量达不到该值不扩容
	/**
	 * 设置扩容倍数
	 * @param d
	 */
	public static void setResizeTimes(Number d) {
		resizeTimes = d.doubleValue();
	}
	/**
	 * 设置扩容阀值
	 * @param d
	 */
	public static void setResizeThreshold(Number d) {
		resizeThreshold = d.doubleValue();
	}
	
	private Expression []exps; // 分组表达式
	private String []names;    // 分组字段名
	private Expression []calcExps; // 汇总表达式
	private String []calcNames; // 汇总字段名
	private String option; // 计算选项
	private Context ctx; // 计算上下文
	/**
	 * Chosen once in the constructor and never changed afterwards; each push dispatches on it.
	 */
	private int groupMode = GM_HASH; // 分组的实现方式
	private boolean singleValue; // 是否返回单值序列，选项e

	//开始计算后才能赋值
	private Node []gatherMethods = null; // 聚合方法，sum，count等
	
	private int keyCount; // 分组表达式的个数
	private int valCount; // 汇总表达式的个数
	
	private DataStruct resultStruct; // groups的结果数据结构

	private HashUtil hashUtil; // 哈希工具
	/**
	 * A chain runs hashTable[h] -> hashLink[seq] -> hashLink[next] ... until 0, newest group
	 * first; this is why result row numbers start at 1 and slot 0 is never a row. The code grows
	 * hashLink so that its length always stays above the number of groups.
	 */
	private int []hashTable; // 对应全表哈希值的哈希链表第一个结果表<seq>值，从1开始
	private int []hashLink; // 哈希链表在哈希表中的链表，<seq>seq在结果表中的序号，从1开始
	private int repeatCount = 0; // 哈希冲突的次数

	/**
	 * Indexed from 1 to the batch length; entry i is the result row that input row i is gathered
	 * into, and it is overwritten on every push.
	 */
	private int []resultSeqs; // 表达式组上的序号对应结果表的序号，一次push的输入值
	private int []hashCodes; // 键表达式计算出来的哈希值
	/**
	 * Key columns come first, at 0 to keyCount-1, followed by one column per aggregate; all stay
	 * null until the first batch arrives, so a null resultArrays[0] means no data yet.
	 */
	private IArray []resultArrays; // 键表达式和累计表达式的结果数组
	/**
	 * One array per Average aggregate, in the order the Averages appear in gatherMethods; the
	 * running index c in each push loop relies on that order.
	 */
	private LongArray []countArrays; // avg汇总的计数结果数组
	/**
	 * Same object as resultStruct when there is no Average; otherwise it has one extra trailing
	 * column per count array.
	 */
	private DataStruct regatherStruct; // 再聚合时结果数据结构
	
	// groups的分组部分的实现方式
	protected static final int GM_HASH = 0; // 普通分组
	protected static final int GM_SORTED = 1; // 有序分组
	protected static final int GM_BOOL = 2; // 布尔分组，分组表达式的值为0，1，true，false
	protected static final int GM_TOTAL = 3; // 汇总，没有分组表达式就是汇总
	protected static final int GM_SEQ = 4; // 分组表达式只有一个并且为整数，并且最大值比较小
	protected static final int GM_HASH_SELECT = 10; // 哈希分机预先分成若干组计算，用于并行计算
	
	/**
	 * 创建groups计算的中间结果
	 * @param exps 分组表达式
	 * @param names 分组字段名
	 * @param calcExps 汇总表达式
	 * @param calcNames 汇总字段名
	 * @param opt 计算选项
	 * @param ctx 计算上下文
	 */
	public GroupsResult(Expression []exps, String []names, 
			Expression []calcExps, String []calcNames, 
			String opt, Context ctx) {
		this(exps, names, calcExps, calcNames, opt, ctx, Env.getDefaultHashCapacity());
	}
	
	/**
	 * 创建groups计算的中间结果
	 * @param exps 分组表达式
	 * @param names 分组字段名
	 * @param calcExps 汇总表达式
	 * @param calcNames 汇总字段名
	 * @param opt 计算选项
	 * @param ctx 计算上下文
	 * @param capacity 哈希表容量
	 */
	public GroupsResult(Expression []exps, String []names, 
			Expression []calcExps, String []calcNames, 
			String opt, Context ctx, int capacity) {
		// Blank or missing field names, for keys and for aggregates alike, are filled from the
		// expression's own field name.
		if (exps != null) {
			keyCount = exps.length; // 分组表达式个数
			
			if (names == null) {
				names = new String[keyCount];
			}
			
			// 给没有字段名的字段起名字
			for (int i = 0; i < keyCount; ++i) {
				// When the caller passes a non-null names array, the blanks are filled in that
				// array itself, and that array is also the one kept in this.names.
				if (names[i] == null || names[i].length() == 0) {
					names[i] = exps[i].getFieldName();
				}
			}
		}
		
		ArrayList<LongArray> countArrayList = new ArrayList<LongArray>();
		ArrayList<String> countNameList = new ArrayList<String>();
		
		if (calcExps != null) {
			valCount = calcExps.length; // 汇总表达式个数
			
			if (calcNames == null) {
				calcNames = new String[valCount];
			}
			
			// 给没有字段名的字段起名字
			for (int i = 0; i < valCount; ++i) {
				if (calcNames[i] == null || calcNames[i].length() == 0) {
					calcNames[i] = calcExps[i].getFieldName();
				}
			}
			
			gatherMethods = Sequence.prepareGatherMethods(calcExps, ctx);
			// Count fields are numbered after every key and value field. Example: 1 key and 2
			// aggregates, the second an avg: fieldId goes 3 -> 4, the Average reads its count from
			// "#4", and the regather column is named "avg_count_4".
			int fieldId = keyCount + valCount;
			for (Node node : gatherMethods) {
				if (node instanceof Average) {
					Average avg = (Average) node;
					fieldId++;
					avg.setCountFieldName("#" + fieldId);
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
		
		// 生成结果的数据结构
		int fieldCount = keyCount + valCount;
		// The result columns are the key names followed by the aggregate names; with no keys only
		// the aggregates remain.
		String []colNames = new String[fieldCount];
		if (names != null) {
			System.arraycopy(names, 0, colNames, 0, keyCount);
		}
		if (calcNames != null) {
			System.arraycopy(calcNames, 0, colNames, keyCount, valCount);
		}
		
		resultStruct = new DataStruct(colNames); // groups的结果数据结构
		// The key fields become the primary key, so a result with no keys gets a null primary.
		resultStruct.setPrimary(names);
		resultArrays = new IArray[fieldCount];
		
		int countSize = countArrayList.size();
		if (countSize > 0) { // 如果有avg汇总，需要创建计数数组，再聚合时使用
			// The count arrays are created above with an initial capacity of 8191 and are filled
			// alongside the value columns during each push.
			countArrays = new LongArray[countSize];
			String[] tempColNames = new String[fieldCount + countSize];
			System.arraycopy(colNames, 0, tempColNames, 0, fieldCount);
			for (int i = 0; i < countSize; i++) {
				countArrays[i] = countArrayList.get(i);
				tempColNames[fieldCount+i] = countNameList.get(i);
			}
			regatherStruct = new DataStruct(tempColNames); // 再聚合时使用
			regatherStruct.setPrimary(names);
		} else {
			// Without averages no extra count columns exist, so intermediate tables use the same
			// structure as the final result.
			regatherStruct = resultStruct;
		}
		
		// Only the first matching letter of o, i, n, z takes effect; 'i' and 'n' both require
		// exactly one key expression, otherwise construction fails.
		if (opt != null) {
			if (opt.indexOf('o') != -1) { // 有序分组
				groupMode = GM_SORTED;
			} else if (opt.indexOf('i') != -1) { // 分组表达式是单值并且是boolean值
				groupMode = GM_BOOL;
				if (keyCount != 1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("groups" + mm.getMessage("function.invalidParam"));
				}
			} else if (opt.indexOf('n') != -1) {  // 分组表达式是单值并且为取值范围在有效串内的非负整数
				groupMode = GM_SEQ; 
				if (keyCount != 1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("groups" + mm.getMessage("function.invalidParam"));
				}
			} else if (opt.indexOf('z') != -1) {  // 哈希分组
				groupMode = GM_HASH_SELECT; 
			}
			
			// 'e' is honoured only when there is exactly one aggregate; its column is then
			// returned as a plain sequence.
			if (valCount == 1 && opt.indexOf('e') != -1) {
				singleValue = true; // 汇总表达式只有一个
			}
		}
		
		// No key expressions overrides any option-chosen mode, so every input row falls into the
		// single total row.
		if (keyCount == 0) { // 无分组，汇总运算
			groupMode = GM_TOTAL;
		} else if (groupMode == GM_HASH) { // 普通哈希分组
			// HashUtil may adjust the requested capacity, so both tables use the capacity it
			// reports; hashCodes holds one hash per key expression for the multi-key path.
			hashUtil = new HashUtil(capacity); // 用传入的hash大小来减少扩容影响
			hashTable = new int[hashUtil.getCapacity()];
			hashLink = new int[hashUtil.getCapacity()];
			hashCodes = new int[keyCount];
		}
	}

	public void setGroupCount(int groupCount) {
		
	}
	
	// groups选项z会告诉大小
	public void setCapacity(int capacity) {
		// Only the partitioned mode takes its table size from here. It replaces both tables with
		// empty ones, so it has to be called before any pushSelect.
		if (groupMode == GM_HASH_SELECT) {
			hashTable = new int[capacity];
			hashLink = new int[capacity];
		}
	}
	
	/**
	 * 返回groups的结果表的数据结构
	 * @return DataStruct
	 */
	public DataStruct getResultDataStruct() {
		return resultStruct;
	}

	/**
	 * returns groups字段表达式数组
	 * @return Expression[]
	 */
	public Expression[] getExps() {
		return exps;
	}

	/**
	 * returns groups分组字段名
	 * @return String[]
	 */
	public String[] getNames() {
		return names;
	}

	/**
	 * returns groups返回字段表达式数组
	 * @return Expression[]
	 */
	public Expression[] getCalcExps() {
		return calcExps;
	}

	/**
	 * returns groups返回字段名
	 * @return String[]
	 */
	public String[] getCalcNames() {
		return calcNames;
	}

	/**
	 * returns groups选项
	 * @return String
	 */
	public String getOption() {
		return option;
	}
	
	/**
	 * 是否是有序分组
	 * @return true：是，false：否
	 */
	public boolean isSortedGroup() {
		return groupMode == GM_SORTED;
	}
	
	/**
	 * 返回再聚合的汇总表达式数组
	 * @return Expression[]
	 */
	public Expression []getRegatherExpressions() {
		// The re-aggregation input has the keys first, so aggregate i is read from field
		// keyCount+1+i; for example, 2 keys and 2 aggregates read #3 and #4.
		if (valCount == 0) {
			return null;
		}
		
		if (countArrays == null) {
			Expression []valExps = new Expression[valCount];
			int q = keyCount + 1; // 输入字段序号
			for (int i = 0; i < valCount; ++i, ++q) {
				Node gather = calcExps[i].getHome();
				gather.prepare(ctx);
				valExps[i] = gather.getRegatherExpression(q);
			}
			
			return valExps;
		} else {
			Expression []valExps = new Expression[valCount + countArrays.length];
			int q = keyCount + 1;
			for (int i = 0; i < valCount; ++i, ++q) {
				Node gather = calcExps[i].getHome();
				gather.prepare(ctx);
				valExps[i] = gather.getRegatherExpression(q);
			}
			for (int i = 0; i < countArrays.length; ++i, ++q) {
				// Partial counts of an average are combined by summing them; with 2 keys, 2
				// aggregates and one avg, this adds sum(#5) after the two regather expressions.
				valExps[valCount + i] = new Expression("sum(#" + q + ")");
			}
			return valExps;
		}
	}
	
	/**
	 * 返回再聚合DataStruct
	 * @return
	 */
	public DataStruct getRegatherDataStruct() {
		return regatherStruct;
	}
	
	/**
	 * 返回计算结果表表达式
	 * @return Expression[]
	 */
	public Expression [] getResultExpressions() {
		// Converts a re-aggregated table back into the result layout by dividing each avg sum by
		// its count. Example: 1 key, aggregates [count, avg]: fcount is 3 and c starts at 4,
		// giving "#1", "#2", and "if(#4==0,null,#3/#4)".
		if (countArrays == null) {
			return null;
		} else {
			int fcount = keyCount + valCount;
			Expression [] exps = new Expression[fcount];
			int index = 0;
			for (int i = 1; i <= keyCount; ++i, ++index) {
				exps[index] = new Expression("#" + i);
			}
			for (int i = 0, c = fcount + 1; i < valCount; ++i, ++index) {
				if (gatherMethods[i] instanceof Average) {
					String sumField = "#" + (index + 1);
					String countField = "#" + c;
					String exp = "if(" + countField + "==0,null," + sumField + "/" + countField + ")";
					exps[index] = new Expression(exp);
					c++;
				} else {
					exps[index] = new Expression("#" + (index + 1));
				}
			}
			return exps;
		}
	}
	
	/**
	 * groups的中间结果表，并进行finish1计算
	 * @return Sequence 该表会有重复数据，应该进行进一步处理
	 */
	public Table getTempResult() {
		// A null first column means nothing has been pushed yet.
		if (resultArrays[0] == null) {
			return null;
		} else {
			PureTable result;
			if (countArrays == null) {
				result = new PureTable(regatherStruct, resultArrays);
			} else {
				// The count columns are appended after the key and value columns to match the
				// regatherStruct layout.
				IArray[] arrays = new IArray[resultArrays.length + countArrays.length];
				System.arraycopy(resultArrays, 0, arrays, 0, resultArrays.length);
				System.arraycopy(countArrays, 0, arrays, resultArrays.length, countArrays.length);
				result = new PureTable(regatherStruct, arrays);
			}
	
			// 执行结果的finish1()。分组表达式的finish1()已经执行过
			if (valCount > 0) {
				// This is the intermediate finish step; the table still keeps avg sums and counts
				// separate so that it can be regrouped later.
				result.finishGather1(gatherMethods);
			}
	
			return result;
		}
	}
	
	/**
	 * 返回groups的分组结果表
	 * @return Sequence
	 */
	public Table getResultTable() {
		// With no data the result is null, or an empty table with the result structure when option
		// 't' is given.
		if (resultArrays[0] == null) {
			// groups的中间结果是空表，而且需要空表返回
			if (option != null && option.indexOf('t') != -1) {
				return new Table(resultStruct);
			} else {
				return null;
			}
		} else {
			PureTable result;
			if (countArrays == null) {
				result = new PureTable(regatherStruct, resultArrays);
			} else {
				IArray[] arrays = new IArray[resultArrays.length + countArrays.length];
				System.arraycopy(resultArrays, 0, arrays, 0, resultArrays.length);
				System.arraycopy(countArrays, 0, arrays, resultArrays.length, countArrays.length);
				result = new PureTable(regatherStruct, arrays);
			}
	
			// 执行结果的finish()。分组表达式的finish()已经执行过
			result.finishGather(gatherMethods);
			// In integer-key mode hashLink maps each key value to its result row, so the output is
			// arranged by key value 1..len rather than sorted.
			if(groupMode==GM_SEQ){
				Expression [] newExps = getResultExpressions();
				if (newExps != null) { // 比如avg
					result = result.newTable(getResultDataStruct(), newExps, null, ctx);
				}
				int []hashLink=this.hashLink;
				// hashLink was sized by getHashLink to maxSeq+1, so len is the largest key value
				// seen.
				int len=hashLink.length-1;
				if (option != null && option.indexOf('0') != -1) { // 去掉值为空的组
					int count=0;
					// With option '0' only key values that actually occurred are kept, and because
					// the loop walks keys 1..len in order the rows come out ordered by key.
					for(int i=1;i<=len;i++){
						if(hashLink[i]>0){
							count++;
						}
					}
					if(count==0){
						return new PureTable(result.dataStruct());
					}
					int []seqs=new int[count];
					int q=0;
					for(int i=1;i<=len;i++){
						if(hashLink[i]>0){
							seqs[q++]=hashLink[i];
						}
					}
					result=result.get(seqs);
					
				}else{
					// Without '0' every key value 1..len gets a row, picked through hashLink;
					// slots whose mapping is 0 carry no gathered row.
					IArray[] colDatas=result.getColDatas();
					int fcount=colDatas.length;
					IArray[] resultDatas=new IArray[fcount];
					for(int i=0;i<fcount;i++){
						resultDatas[i]=colDatas[i].get(hashLink, 1, len, true);
					}
					// Positions flagged in the key column's signs array are given their own index
					// as key value and the flags are cleared, so the key column lists 1..len.
					IntArray array=(IntArray)resultDatas[0];
					boolean []signs=array.getSigns();
					if(signs!=null){
						int []datas=array.getDatas();
						array.setSigns(null);
						for(int i=1;i<=len;i++){
							if(signs[i]){
								datas[i]=i;
							}
						}
					}
					
					result=new PureTable(result.dataStruct(), resultDatas);
				}
			}else{
				// Records whose first key field is null are removed before the avg division and
				// the sort.
				if (option != null && option.indexOf('0') != -1) { // 去掉值为空的组
					result.deleteNullFieldRecord(0);
				}
	
				Expression [] newExps = getResultExpressions();
				if (newExps != null) { // 比如avg
					result = result.newTable(getResultDataStruct(), newExps, null, ctx);
				}
	
				// GM_TOTAL为汇总，没有排序
				boolean doSort = option == null || (option.indexOf('u') == -1 && option.indexOf('o') == -1);
				// Sorting uses the key columns in order; option 'u' keeps the order of first
				// appearance, and 'o' input is already ordered.
				if (doSort && keyCount > 0) { // 没有选项u，则对结果进行排序
					int []fields = new int[keyCount];
					for (int i = 0; i < keyCount; ++i) {
						fields[i] = i;
					}
		
					result.sortFields(fields);
				}
			}
			// The returned table wraps only the values of the last result field.
			if (singleValue) {
				// 如果选项中含有单值选项并且通过调用产生的结果，将其改造为单值序列返回。
				Sequence seq=result.fieldValues(resultStruct.getFieldCount()-1);
				result = new PureTable(seq);
			}
	
			return result;
		}
	}
	
	/**
	 * 计算结束时调用
	 * @param ctx Context
	 */
	public void finish(Context ctx) {
	}
	
	/**
	 * 返回groups的分组结果表
	 * @return Sequence
	 */
	public Object result() {
		return getResultTable();
	}
	
	/**
	 * 将序表按照groups的方式放入groups的结果
	 * @param sequence
	 * @param ctx
	 */
	public void push(Sequence sequence, Context ctx) {
		// Empty or null batches are ignored, which leaves resultArrays untouched.
		if (sequence == null || sequence.length() == 0) return; 
		
		if (groupMode == GM_HASH) { // 普通分组
			pushHash(sequence, ctx);
		} else if (groupMode == GM_SORTED) { // 有序分组
			pushSorted(sequence, ctx);
		} else if (groupMode == GM_BOOL) { // 布尔分组
			pushBool(sequence, ctx);
		} else if (groupMode == GM_SEQ) {
			pushSeq(sequence, ctx);
		} else { // 汇总
			pushTotal(sequence, ctx);
		}
	}
	
	/**
	 * 从游标读取数据进行分组计算
	 * @param cursor 输入游标
	 */
	public void push(ICursor cursor) {
		Context ctx = this.ctx;
		
		if (groupMode == GM_HASH) { // 普通分组
			while (true) {
				// Batches are drained from the cursor until it returns null or an empty sequence;
				// the mode is checked once, outside the loop.
				Sequence src = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
				if (src == null || src.length() == 0) break;

				pushHash(src, ctx);
			}
		} else if (groupMode == GM_SORTED) { // 有序分组
			while (true) {
				Sequence src = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
				if (src == null || src.length() == 0) break;

				pushSorted(src, ctx);
			}
		} else if (groupMode == GM_BOOL) { // 布尔分组
			while (true) {
				Sequence src = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
				if (src == null || src.length() == 0) break;

				pushBool(src, ctx);
			}
		} else if (groupMode == GM_SEQ) {
			while (true) {
				Sequence src = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
				if (src == null || src.length() == 0) break;
				pushSeq(src, ctx);
			}
		} else { // 汇总
			while (true) {
				Sequence src = cursor.fuzzyFetch(ICursor.FETCHCOUNT);
				if (src == null || src.length() == 0) break;

				pushTotal(src, ctx);
			}
		}
	}
	/**
	 * 用遍历器给参数，并行的哈希计算
	 * @param reader 遍历器
	 * @param hashStart 哈希起始值
	 * @param hashEnd 哈希结束值，值域是[0,hashEnd)
	 */
	public void push(GroupsSyncReader reader, int hashStart, int hashEnd) {
		Context ctx = this.ctx;
		// Batch indexes start at 1 and increase until the reader returns null.
		int index=1;
		while(true){
			Object []objs=reader.getData(index++);
			if(objs==null){
				return;
			}
			// Each batch is an array of the table, its key, and the precomputed hash value of
			// every row.
			pushSelect((Sequence)objs[0], objs[1], (IntArray)objs[2], hashStart, hashEnd, ctx);
		}
	}
	
	/**
	 * 哈希分析时接收要计算的输入参数，table为原始表，hashValue为原表的主键哈希
	 * @param table
	 * @param key
	 * @param hashValue
	 * @param hashStart
	 * @param hashEnd
	 */
	public void push(Sequence table, Object key, IntArray hashValue, int hashStart, int hashEnd) {
		pushSelect(table, key, hashValue, hashStart, hashEnd, ctx);
	}
	
	/**
	 * 把groups的多个中间结果合并成一个
	 * @param values groups的多个中间结果组成的数组
	 * @return groups的结果表
	 */
	public Object combineResult(Object[] values) {
		// Values that are not Sequences, such as null partials, are skipped; all other rows are
		// concatenated before they are regrouped.
		int count = values.length;
		Sequence result = new Sequence();

		for (int i = 0; i < count; ++i) {
			if (values[i] instanceof Sequence) {
				result.addAll((Sequence)values[i]);
			}
		}

		// With 'o' each partial is already final, so the rows are only concatenated and derived.
		if (option != null && option.indexOf('o') != -1) { // 选项有o说明中间结果就是最终结果
			return result.derive("o");
		}

		int dcount = exps == null ? 0 : exps.length;  // 分组表达式个数
		int mcount = calcExps == null ? 0 : calcExps.length;  // 汇总表达式个数

		Expression []exps2 = null;
		if (dcount > 0) {
			exps2 = new Expression[dcount];

			// After concatenation the keys sit in the first dcount fields, so the keys are
			// regrouped on plain field references.
			for (int i = 0, q = 1; i < dcount; ++i, ++q) { // 现在假设第一个字段序号为1
				exps2[i] = new Expression(ctx, "#" + q);
			}
		}

		Expression []calcExps2 = null;
		if (mcount > 0) {
			calcExps2 = new Expression[mcount];

			for (int i = 0, q = dcount + 1; i < mcount; ++i, ++q) { // 现在假设第一个字段序号为1
				// Each aggregate is replaced by its regather form, which reads the partial value
				// in field q.
				Gather gather = (Gather)calcExps[i].getHome();
				gather.prepare(ctx);
				calcExps2[i] = gather.getRegatherExpression(q);
			}
		}

		// The same names and option are reused, so the options that shape the final table, such as
		// sorting or '0', apply again here.
		return result.groups(exps2, names, calcExps2, calcNames, option, ctx);
	}

	/**
	 * 返回hashLink，保证其最大值不小于maxSeq
	 * @param maxSeq 整数选项，序号的最大值
	 * @return 在scr序号对应的结果表hashLink[seq]=i;
	 */
	private int[] getHashLink(int maxSeq) {
		// In integer-key mode hashLink is reused as a direct key-to-row map. Growing it keeps the
		// old mappings, so groups from earlier batches still resolve.
		if (hashLink == null) {
			hashLink = new int[maxSeq + 1]; // 保证有maxSeq个值可用
		} else if (hashLink.length < maxSeq + 1) {
			int []tmp = new int[maxSeq + 1];
			System.arraycopy(hashLink, 0, tmp, 0, hashLink.length);
			hashLink = tmp;
		}

		return hashLink;
	}

	/**
	 * 返回resultSeqs的数据，保证其值数大于len
	 * @param len 输入表的记录数
	 * @return 返回类似于resultSeqs
	 */
	private int[] getResultSeqs(int len) {
		// The array is reused across batches and only reallocated when a batch is longer than
		// every earlier one.
		if (resultSeqs == null || resultSeqs.length <= len) {
			resultSeqs = new int[len + 1];

			// In total mode nothing overwrites these entries, so filling them once with 1 on
			// allocation sends every input row to row 1.
			if (keyCount == 0) { // 整个输入等同于seq=1的记录进行哈希
				for (int seqs[] = resultSeqs, i = 1; i <= len; ++i) {
					seqs[i] = 1;
				}
			}
		}

		return resultSeqs;
	}

	/**
	 * 扩容
	 */
	private void resizeHash() {
		// Only the hash mode calls this, at the start of each pushHash, so a table may run over
		// the threshold during a long batch until the next push.
		if (resultArrays[0] == null) {
			return;
		}
		int oldCapacity = hashTable.length;
		
		//1. 是否够大
		int maxCapacity = Env.getMaxHashCapacity();
		// Once the table is within 20% of Env's maximum capacity it is left as it is.
		if (oldCapacity * 1.2 >= maxCapacity) {
			return;
		}

		//2. 填充因子和冲突次数判断
		IArray []arrays = resultArrays;
		int dataLen = arrays[0].size();
		
		// Resize only when the fill reaches the threshold or collisions reach 30% of the groups.
		// Example: capacity 1000 with threshold 0.75 keeps 700 groups with 100 collisions, but 800
		// groups, or 700 groups with 250 collisions, trigger growth.
		if (oldCapacity * resizeThreshold > dataLen && repeatCount < dataLen * 0.3) {
			return;
		}

		//3. 扩容并重新哈希
		int newCapacity = (int) (oldCapacity * resizeTimes);
		if (newCapacity > maxCapacity) {
			newCapacity = maxCapacity;
		}
		HashUtil newHashUtil = new HashUtil(newCapacity);
		newCapacity = newHashUtil.getCapacity();
		int []newHashTable = new int[newCapacity];
		hashUtil = newHashUtil;
		hashTable = newHashTable;
		
		// The chains are rebuilt in place; hashLink never needs to grow here because its length
		// already exceeds the group count.
		int []links = hashLink;		
		if (keyCount == 1) { // 有一个键表达式
			IArray keyArray = arrays[0];
			int len = keyArray.size();
			
			// Each stored key is rehashed from its own array value and pushed onto the head of its
			// new bucket chain, so chain order becomes newest row first per bucket.
			for (int i = 1; i <= len; ++i) {
				int hash = newHashUtil.hashCode(keyArray.hashCode(i));
				links[i] = newHashTable[hash];
				newHashTable[hash] = i;
			}
		} else { // 多个键表达式
			int len = arrays[0].size();
			int keys = keyCount;
			for (int i = 1; i <= len; ++i) {
				int hash = newHashUtil.hashCode(arrays, i, keys);
				links[i] = newHashTable[hash];
				newHashTable[hash] = i;
			}
		}
	}
	
	/**
	 * 合并两个groups的中间结果
	 * @param other 另一个groups创建的中间结果
	 */
	public void combineGroupsResult(GroupsResult other) {
		// Merges another partial result into this one in place; the merge walks both hash tables
		// by the same bucket index, so both must use the same hash table length.
		IArray []otherArrays = other.resultArrays;

		// An empty other changes nothing, while an empty this takes over the other's arrays and
		// structures by reference.
		if (otherArrays[0] == null) {
			return;
		} else if (resultArrays[0] == null) {
			this.hashTable = other.hashTable;
			this.hashLink = other.hashLink;
			this.resultArrays = other.resultArrays;
			this.countArrays = other.countArrays;
			this.regatherStruct = other.regatherStruct;
			this.resultStruct = other.resultStruct;
			return;
		}

		if (keyCount == 0) { //整个结果一条汇总记录
			LongArray []otherCounts = other.countArrays;
			// Both results hold a single total row, so row 1 of the other maps to row 1 here;
			// index 0 is unused.
			int []seqs = new int[] {1, 1}; // 另一结果的第1条记录对应本结果的第1条记录
			int c = 0;
			for (int i = 0;i < valCount; i++) {
				if (gatherMethods[i] instanceof Average) {
					combineAverage(resultArrays[i], countArrays[c], otherArrays[i], otherCounts[c], seqs);
					c++;
				} else {
					gatherMethods[i].gather2(resultArrays[i], otherArrays[i], seqs, this.ctx);
				}
			}

			return;
		}
		
		int keys = keyCount;
		int vals = valCount;
		int []hashTable = this.hashTable;
		int []hashLink = this.hashLink;
		// linkLen is re-read after every growth, because hashLink may be replaced while new rows
		// are appended.
		int linkLen = hashLink.length;
		int hashTableLen = hashTable.length;
		IArray []arrays = resultArrays;
		LongArray []counts = countArrays;
		int resultLen = arrays.length;
		int countLen = counts == null ? 0 : counts.length;

		int maxLen = otherArrays[0].size(); // 另一个结果的记录数
		// seqs[otherSeq] ends up as the matching row here, or 0 when the other's row was appended
		// as a new group.
		int []seqs = getResultSeqs(maxLen);
		if (keys == 1) { // 单一键值的计算
			IArray keyArray = arrays[0];
			LongArray []otherCounts = other.countArrays;
			int []otherHashTable = other.hashTable;
			int []otherHashLink = other.hashLink;
			IArray otherKeyArray = otherArrays[0];

			// The same key hashes to the same bucket index in both tables, so each key only needs
			// to be looked for in the bucket with the same index here.
			for (int hash = 0; hash < hashTableLen; hash++) {
				// 记录链上的所有记录
				for (int otherSeq = otherHashTable[hash]; otherSeq != 0; otherSeq = otherHashLink[otherSeq]) {
					int seq = hashTable[hash];
					for (; seq != 0; seq = hashLink[seq]) {
						if (keyArray.isEquals(seq, otherKeyArray, otherSeq)) {
							// 相同记录的处理
							seqs[otherSeq] = seq;
							break;
						}
					}

					// 如果是新记录
					if (seq == 0) {
						// A new key is appended here together with its aggregate values and
						// counts, so the later gather2 pass receives 0 for it.
						keyArray.add(otherKeyArray, otherSeq);
						int size = keyArray.size();
						seqs[otherSeq] = 0; // 标记为新记录
	
						for (int q = keys; q < resultLen; ++q) {
							arrays[q].add(otherArrays[q], otherSeq);
						}
						
						for (int q = 0; q < countLen; ++q) {
							counts[q].add(otherCounts[q], otherSeq);
						}
	
						// 加入哈希链表，放在节点前
						// 如果hashLink是一个小空间，将其新创建
						if (linkLen <= size) {
							// The link array grows by half, for example 8192 to 12288, before slot
							// size is written.
							int newLen = linkLen * 3 / 2;
							this.hashLink = new int[newLen];
							System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
							hashLink = this.hashLink;
							linkLen = newLen;
						}

						// The new row is linked in as the head of the bucket's chain.
						hashLink[size] = hashTable[hash];
						hashTable[hash] = size;
					}
				}
			}
			

			int c = 0;
			// Value columns start at index keys, while c walks the count arrays in the order the
			// Averages appear.
			for (int i = 0, q = keys; i < vals; ++i, ++q) { // 汇总表达式
				if (gatherMethods[i] instanceof Average) {
					combineAverage(arrays[q], counts[c], otherArrays[q], otherCounts[c], seqs);
					c++;
				} else {
					gatherMethods[i].gather2(arrays[q], otherArrays[q], seqs, this.ctx);
				}
			}
		} else { // 多键值的计算
			LongArray []otherCounts = other.countArrays;
			int []otherHashTable = other.hashTable;
			int []otherHashLink = other.hashLink;

			for (int hash = 0; hash < hashTableLen; hash++) {
				// 记录链上的所有记录
				for (int otherSeq = otherHashTable[hash]; otherSeq != 0; otherSeq = otherHashLink[otherSeq]) {
					// 逐个记录进行合并
					int seq = hashTable[hash];
					for (; seq != 0; seq = hashLink[seq]) {
						// 逐个键值表达式进行比较
						int i = 0;
						for (; i < keys; ++i) {
							if (!arrays[i].isEquals(seq, otherArrays[i], otherSeq)) {
								break;
							}
						}

						// 找到相同的主键
						if (i == keys) {
							seqs[otherSeq] = seq;
							break;
						}
					}

					// 如果是新记录
					if (seq == 0) {
						// All key columns are appended together, so every key column keeps the
						// same size as arrays[0].
						for (int i = 0; i < keys; ++i) {
							arrays[i].add(otherArrays[i], otherSeq);
						}
						
						int size = arrays[0].size();
						seqs[otherSeq] = 0; // 标记为新记录
	
						for (int q = keys; q < resultLen; ++q) {
							arrays[q].add(otherArrays[q], otherSeq);
						}
						
						for (int q = 0; q < countLen; ++q) {
							counts[q].add(otherCounts[q], otherSeq);
						}

						if (linkLen <= size) {
							int newLen = linkLen * 3 / 2;
							this.hashLink = new int[newLen];
							System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
							hashLink = this.hashLink;
							linkLen = newLen;
						}
						
						hashLink[size] = hashTable[hash];
						hashTable[hash] = size;
					}
				}
			}

			int c = 0;
			for (int i = 0, q = keys; i < vals; ++i, ++q) { //汇总表达式
				if (gatherMethods[i] instanceof Average) {
					combineAverage(arrays[q], counts[c], otherArrays[q], otherCounts[c], seqs);
					c++;
				} else {
					gatherMethods[i].gather2(arrays[q], otherArrays[q], seqs, this.ctx);
				}
			}
		}
	}

	@Override
	public Table combineGroupsResult(IGroupsResult[] results, Context ctx) {
		// The fast merge works only for hash mode with equal hash table lengths everywhere, or for
		// total mode; every other case goes to the superclass merge.
		if (groupMode == GM_HASH) {
			// 哈希表大小不一致时不能按哈希位置合并
			int count = this.hashTable.length;
			// A single differing table length, for example after one instance has resized, sends
			// the whole merge to the superclass.
			for (int i = 0, len = results.length; i < len; ++i) {
				GroupsResult gr = (GroupsResult)results[i];
				if (count != gr.hashTable.length) {
					return super.combineGroupsResult(results, ctx);
				}
			}
		} else if (groupMode != GM_TOTAL) {
			return super.combineGroupsResult(results, ctx);
		}

		ThreadPool pool = ThreadPool.instance();
		
		IGroupsResult []srcGrs = results;
		// Worked example with 6 partials: jobs merge (1,2) and (3,4) in parallel while this merges
		// 0, and 5 is carried over, leaving 3. The next round merges (1,2) in a job while this
		// merges the first, leaving 1, which the final loop merges in.
		while (srcGrs.length > 2) { // 两两并行合并，直到剩下不超过两个
			int srcCount = srcGrs.length - 1;
			int jobCount = srcCount / 2;
			int dstCount = jobCount + (srcCount % 2);
			
			CombineGroupsJob []jobs = new CombineGroupsJob[jobCount];
			for (int i = 0; i < jobCount; i++) {
				jobs[i] = new CombineGroupsJob(
						(GroupsResult) srcGrs[i * 2 + 1],
						(GroupsResult) srcGrs[i * 2 + 2]);
				pool.submit(jobs[i]);
			}
			
			// 把第一个结果合并到当前结果
			combineGroupsResult((GroupsResult) srcGrs[0]);

			GroupsResult []dstGrs = new GroupsResult[dstCount];
			for (int i = 0; i < jobCount; ++i) {
				dstGrs[i] = jobs[i].getResult();
			}

			// With an odd number of partials after index 0, the last one is carried into the next
			// round unmerged.
			if (dstCount > jobCount) {
				dstGrs[jobCount] = (GroupsResult) srcGrs[srcCount];
			}
			srcGrs = dstGrs;
		}

		// At most two partials remain, and each one is merged sequentially into this instance.
		for (IGroupsResult result : srcGrs) {
			GroupsResult gr = (GroupsResult) result;
			combineGroupsResult(gr);
		}

		return getResultTable();
	}

	// 合并avg的和与计数
	private void combineAverage(IArray sumArray, LongArray countArray, IArray sumArray2, LongArray countArray2, int []seqs) {
        // seqs maps each row of the second array to a row of the first; sums and counts are
        // updated together so that they stay aligned.
        int size = sumArray.size();
        int len = sumArray2.size();
		for (int i = 1; i <= len; i++) {
			// A target row beyond the current size is appended as a new row; otherwise the other's
			// sum and count are added into row seqs[i].
			if (size < seqs[i]) {
				sumArray.add(sumArray2, i);
				countArray.add(countArray2, i);
				size++;
			} else {
				sumArray.memberAdd(seqs[i], sumArray2, i);
				countArray.memberAdd(seqs[i], countArray2, i);
			}
		}
	}
	
	private void pushHash(Sequence sequence, Context ctx) {
		// The resize check has to run before the table fields are copied into locals, because
		// resizeHash replaces hashUtil and hashTable.
		resizeHash();
		int len = sequence.length();
		int keys = keyCount;
		int vals = valCount;
		HashUtil hashUtil = this.hashUtil;
		int []hashTable = this.hashTable;
		int []hashLink = this.hashLink;
		// Growth replaces this.hashLink, so the local copy and linkLen are refreshed after every
		// growth.
		int linkLen = hashLink.length;
		int repeats = this.repeatCount;
		IArray []arrays = resultArrays;

		// seqs is filled for every row of the batch before any aggregate is gathered.
		int []seqs = getResultSeqs(len);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		// The batch becomes the current sequence so that calculateAll evaluates every expression
		// over all of its rows; the finally block pops it even when evaluation fails.
		stack.push(current);
		try {
			if (keys == 1) {// 有一个键表达式
				IArray array = exps[0].calculateAll(ctx);
				IArray resultArray0;
				
				if (arrays[0] == null) {
					resultArray0 = arrays[0] = array.newInstance(8191);
				} else {
					resultArray0 = arrays[0];
				}
				
				for (int i = 1; i <= len; ++i) {
					// The value hash is reduced to a bucket index by HashUtil, which depends on
					// the capacity it currently uses.
					int hash = hashUtil.hashCode(array.hashCode(i));
					int seq = hashTable[hash];
					if (seq != 0) { // 有重复记录，可能含有重复值
						// 找到hash链上的相同项
						for (int j = seq;; j = hashLink[j]) {
							if (j == 0) { // hash链上没有找到相同项，则增加到hash链上
								// repeatCount counts new groups that land in a bucket that is
								// already occupied; resizeHash uses it together with the fill
								// level.
								repeats++;
								resultArray0.add(array, i);
								int size = resultArray0.size();
								seqs[i] = size;

								// 如果hashLink是一个小空间，将其新创建
								if (linkLen <= size) {
									int newLen = linkLen * 3 / 2;
									this.hashLink = new int[newLen];
									System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
									hashLink = this.hashLink;
									linkLen = newLen;
								}
								// The new row becomes the chain head and links to the previous
								// head, so the chain still reaches every older row.
								hashTable[hash] = size; // 在hash表里用新的大值覆盖原来小值
								hashLink[size] = seq;
								break;
							}

							if (resultArray0.isEquals(j, array, i)) {
								seqs[i] = j;
								break;
							}
						}
					} else { // 无重复记录
						// An empty bucket gets the new row as its only entry; hashLink[size] is a
						// fresh slot that still holds 0, which ends the chain.
						resultArray0.add(array, i);
						int size = resultArray0.size();
						seqs[i] = size;
						hashTable[hash] = size;

						// 如果hashLink是一个小空间，将其新创建
						if (linkLen <= size) {
							// Growth happens as soon as size reaches linkLen, so hashLink[size]
							// can always be written afterwards.
							int newLen = linkLen * 3 / 2;
							this.hashLink = new int[newLen];
							System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
							hashLink = this.hashLink;
							linkLen = newLen;
						}
					}
				}
			} else { // 多个键表达式
				// The shared hashCodes buffer is overwritten for every row; it holds one hash per
				// key expression.
				int []codes = hashCodes;
				IArray []keyArrays = new IArray[keys];
				
				for (int i = 0; i < keys; ++i) { // 结果表的键表达式组集合
					keyArrays[i] = exps[i].calculateAll(ctx);

					if (arrays[i] == null) {
						arrays[i] = keyArrays[i].newInstance(8191);
					}
				}

				for (int i = 1; i <= len; ++i) {
					// 表达式组的哈希值
					for (int k = 0; k < keys; ++k) {
						// Each key column contributes its own value hash, and HashUtil combines
						// them into one bucket index.
						codes[k] = keyArrays[k].hashCode(i);
					}

					// 表达式组中的元素在结果表数组里的哈希值
					int hash = hashUtil.hashCode(codes, keys);
					int seq = hashTable[hash]; // 找到hash链上的相同项
					if (seq != 0) { // 有重复记录或可能含有重复值
						for (int j = seq;;j = hashLink[j]) {
							if (j == 0) { // hash链上没有找到相同项，则增加到hash链上
								for (int k = 0; k < keys; ++k) {
									arrays[k].add(keyArrays[k], i);
								}
		
								repeats++;
								int size = arrays[0].size();
								seqs[i] = size;
		
								// 如果hashLink是一个小空间，将其新创建
								if (linkLen <= size) {
									int newLen = linkLen * 3 / 2;
									this.hashLink = new int[newLen];
									System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
									hashLink = this.hashLink;
									linkLen = newLen;
								}
								hashTable[hash] = size; // 在hash表里用新的大值覆盖原来小值
								hashLink[size] = seq;
								break;
							}
		
							int k = 0;
							for (; k < keys; ++k) {
								if (!arrays[k].isEquals(j, keyArrays[k], i)) {
									break;
								}
							}
		
							if (k == keys) { // 键表达式组完全相同
								seqs[i] = j;
								break;
							}
						}
					} else { // 无重复记录
						for (int k = 0; k < keys; ++k) {
							arrays[k].add(keyArrays[k], i);
						}
		
						int size = arrays[0].size();
						seqs[i] = size;
		
						hashTable[hash] = size;
		
						// 如果hashLink是一个小空间，将其新创建
						if (linkLen <= size) {
							int newLen = linkLen * 3 / 2;
							this.hashLink = new int[newLen];
							System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
							hashLink = this.hashLink;
							linkLen = newLen;
						}
					}
				}
			}
			
			// The collision count is written back only once the whole batch has been processed.
			this.repeatCount = repeats;

			int c = 0;
			// Value column q is keys plus the aggregate's index; gather may return a new array, so
			// the column is reassigned from its result.
			for (int i = 0, q = keys; i < vals; ++i, ++q) {
				if (gatherMethods[i] instanceof Average) {
					Average avg = (Average) gatherMethods[i];
					arrays[q] = avg.gather(arrays[q], countArrays[c++], seqs, ctx);
				} else {
					arrays[q] = gatherMethods[i].gather(arrays[q], seqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}
	}
	
	private void pushSeq(Sequence sequence, Context ctx) {
		int len = sequence.length();
		int vals = valCount;
		IArray []arrays = resultArrays;

		int []seqs = getResultSeqs(len);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			// The key values are used directly as row indexes into seqMap, so they have to be
			// integers no larger than the batch maximum.
			IArray seqArray = exps[0].calculateAll(ctx);
			Object maxSeq = seqArray.max();
			if((maxSeq instanceof Number)==false){
				MessageManager mm = EngineMessage.get();
				throw new RQException("groups: " + mm.getMessage("engine.needIntExp"));
			}
			int n=((Number)maxSeq).intValue();
			// A batch whose largest key is below 1 is skipped entirely, and no aggregate is
			// updated for it.
			if(n<1){
				return;
			}
			// Slots 1..n of seqMap are usable, and seqMap[v] is 0 until key value v first appears.
			int []seqMap = getHashLink(n);
			IntArray resultArray0;
			if(arrays[0]==null){
				resultArray0 = (IntArray)(arrays[0] = new IntArray(8191));
			}else{
				resultArray0 = (IntArray)arrays[0];
			}
			// Example with an empty state and keys 3, 1, 3: key 3 becomes row 1 and map[3]=1, key
			// 1 becomes row 2, and the second 3 reuses row 1, giving seqs [_,1,2,1].
			for(int i=1;i<=len;i++){
				int seq=seqArray.getInt(i);
				if(seqMap[seq]==0){
					resultArray0.addInt(seq);
					int size=resultArray0.size();
					seqs[i]=size;
					seqMap[seq]=size;
				}else{
					seqs[i]=seqMap[seq];
				}
			}
			int c = 0;
			for (int i = 0, q = keyCount; i < vals; ++i, ++q) {
				if (gatherMethods[i] instanceof Average) {
					Average avg = (Average) gatherMethods[i];
					arrays[q] = avg.gather(arrays[q], countArrays[c++], seqs, ctx);
				} else {
					arrays[q] = gatherMethods[i].gather(arrays[q], seqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}
	}
	
	private void pushSorted(Sequence sequence, Context ctx) {
		int len = sequence.length();
		int keys = keyCount;
		int vals = valCount;
		IArray []arrays = resultArrays;

		int []seqs = getResultSeqs(len);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			// 只需要将结果表的最后一条记录的键值组与之比较，判断是否相同即可
			if (keys == 1) {// 有一个键表达式
				// Input is assumed to arrive grouped by key, so only the last result row is
				// compared; equal keys separated by other keys form separate rows.
				IArray array = exps[0].calculateAll(ctx);
				IArray resultArray0;
				int i = 1;
				int resultSize;
		
				// The first batch seeds row 1 from input row 1, and the loop starts at row 2.
				if (arrays[0] == null) {
					resultArray0 = arrays[0] = array.newInstance(8191);
					resultArray0.add(array, 1);
					i = 2;
					resultSize = 1;
					seqs[1] = 1;
				} else {
					resultArray0 = arrays[0];
					resultSize = resultArray0.size();
				}
				
				// Example with keys A, A, B on an empty state: seqs become 1, 1, 2; if the next
				// batch starts with B, it continues row 2.
				for (; i <= len; ++i) {
					if (resultArray0.isEquals(resultSize, array, i)) {
						seqs[i] = resultSize;
					} else {
						resultArray0.add(array, i);
						resultSize++;
						seqs[i] = resultSize; // 序号从1开始
					}
				}
				
				arrays[0] = resultArray0;
			} else { // 有多个键表达式
				int i = 1;
				int resultSize; // 结果表最大序号
				
				// In the multi-key branch row 1 is seeded inside the loop below, which pushes the
				// first record's key values into each new key column.
				if (arrays[0] == null) {
					i = 2;
					resultSize = 1;
					seqs[1] = 1;
				} else {
					resultSize = arrays[0].size();
				}
				
				IArray []keyArrays = new IArray[keys];
				
				for (int k = 0; k < keys; ++k) { // 结果表的键表达式组集合
					keyArrays[k] = exps[k].calculateAll(ctx);

					if (arrays[k] == null) {
						arrays[k] = keyArrays[k].newInstance(8191);
						arrays[k].push(keyArrays[k], 1); // 加入第一条记录的键值
					}
				}

				// A row that differs from the last result row in any key column opens a new group.
				for (; i <= len; ++i) {
					int k = 0;
					for (; k < keys; ++k) {
						if (!arrays[k].isEquals(resultSize, keyArrays[k], i)) {
							break;
						}
					}

					// 是同一组
					if (k == keys) {
						seqs[i] = resultSize;
						continue;
					}

					// 新增一条记录
					for (k = 0; k < keys; ++k) {
						arrays[k].add(keyArrays[k], i);
					}
					
					resultSize++;
					seqs[i] = resultSize;
				}
			}

			int c = 0;
			for (int i = 0, q = keys; i < vals; ++i, ++q) {
				if (gatherMethods[i] instanceof Average) {
					Average avg = (Average) gatherMethods[i];
					arrays[q] = avg.gather(arrays[q], countArrays[c++], seqs, ctx);
				} else {
					arrays[q] = gatherMethods[i].gather(arrays[q], seqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}
	}
	
	private void pushBool(Sequence sequence, Context ctx) {
		int len = sequence.length();
		int vals = valCount;
		IArray []arrays = resultArrays;

		int []seqs = getResultSeqs(len);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			// The single key value works as a break flag: any row not false starts a new group,
			// and false rows join the current one.
			IArray array = exps[0].calculateAll(ctx);
			IArray resultArray0;
			int i = 1;
			int resultSize;
	
			if (arrays[0] == null) {
				resultArray0 = arrays[0] = array.newInstance(8191);
				resultArray0.add(array, 1);
				i = 2;
				resultSize = 1;
				seqs[1] = 1;
			} else {
				resultArray0 = arrays[0];
				resultSize = resultArray0.size();
			}

			// Example with t, f, f, t, f on an empty state: the first row always opens row 1,
			// giving seqs 1, 1, 1, 2, 2.
			for (; i <= len; ++i) {
				if (array.isFalse(i)) {
					seqs[i] = resultSize;
				} else {
					resultArray0.add(array, i);
					resultSize++;
					seqs[i] = resultSize; // 序号从1开始
				}
			}
		
			arrays[0] = resultArray0;
			
			int c = 0;
			for (int k = 0, q = keyCount; k < vals; ++k, ++q) {
				if (gatherMethods[k] instanceof Average) {
					Average avg = (Average) gatherMethods[k];
					arrays[q] = avg.gather(arrays[q], countArrays[c++], seqs, ctx);
				} else {
					arrays[q] = gatherMethods[k].gather(arrays[q], seqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}
	}

	private void pushTotal(Sequence sequence, Context ctx) {
		int len = sequence.length();

		int []seqs = getResultSeqs(len);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			int c = 0;
			// With no keys the aggregate columns start at index 0, and every seqs entry is 1.
			for (int i = 0; i < valCount; ++i) {
				if (gatherMethods[i] instanceof Average) {
					Average avg = (Average) gatherMethods[i];
					resultArrays[i] = avg.gather(resultArrays[i], countArrays[c++], seqs, ctx);
				} else {
					resultArrays[i] = gatherMethods[i].gather(resultArrays[i], seqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}
	}
	
	/**
	 * 用于哈希并行计算，用hashdata进行分区
	 * @param sequence
	 * @param key
	 * @param hashArr
	 * @param hashStart
	 * @param hashEnd
	 * @param ctx
	 */
	private void pushSelect(Sequence sequence,Object key,IntArray hashArr, int hashStart, int hashEnd, Context ctx) {
		int len = sequence.length();
		// select[i] keeps the rows whose precomputed hash falls in this partition: hash % hashEnd
		// must equal hashStart. Example: with hashEnd 4 and hashStart 1, hashes 1, 5 and 9 are
		// kept.
		boolean []select = new boolean[len + 1];
		int []hashData=hashArr.getDatas();
		for(int i=1;i<=len;i++){
			int hash=hashData[i];
			select[i]=hash%hashEnd==hashStart;
		}
		BoolArray sign=new BoolArray(select,len);
		// The filtered table and the hash array are cut down by the same mask, so row i still
		// matches hashData[i].
		sequence = ((PureTable)sequence).select(sign);
		hashArr=(IntArray)hashArr.select(sign);
		hashData=hashArr.getDatas();
		
		len = sequence.length();
		int keys = keyCount;
		int vals = valCount;
		int []hashTable = this.hashTable;
		int []hashLink = this.hashLink;
		int linkLen = hashLink.length;
		int repeats = this.repeatCount;
		IArray []arrays = resultArrays;

		int []seqs = getResultSeqs(len);
		
		ComputeStack stack = ctx.getComputeStack();
		Current current = new Current(sequence);
		stack.push(current);
		try {
			if (keys == 1) {// 有一个键表达式
				IArray array = exps[0].calculateAll(ctx);
				IArray resultArray0;
				
				if (arrays[0] == null) {
					resultArray0 = arrays[0] = array.newInstance(8191);
				} else {
					resultArray0 = arrays[0];
				}
				for (int i = 1; i <= len; ++i) {
					// The stored hash is used directly as the bucket index, so the table size
					// given to setCapacity has to exceed every hash value.
					int hash = hashData[i];
					int seq = hashTable[hash];
					if (seq != 0) { // 有重复记录，可能含有重复值
						// 找到hash链上的相同项
						for (int j = seq;; j = hashLink[j]) {
							if (j == 0) { // hash链上没有找到相同项，则增加到hash链上
								repeats++;
								resultArray0.add(array, i);
								int size = resultArray0.size();
								seqs[i] = size;

								// 如果hashLink是一个小空间，将其新创建
								if (linkLen <= size) {
									int newLen = linkLen * 3 / 2;
									this.hashLink = new int[newLen];
									System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
									hashLink = this.hashLink;
									linkLen = newLen;
								}
								hashTable[hash] = size; // 在hash表里用新的大值覆盖原来小值
								hashLink[size] = seq;
								break;
							}

							if (resultArray0.isEquals(j, array, i)) {
								seqs[i] = j;
								break;
							}
						}
					} else { // 无重复记录
						resultArray0.add(array, i);
						int size = resultArray0.size();
						seqs[i] = size;
						hashTable[hash] = size;

						// 如果hashLink是一个小空间，将其新创建
						if (linkLen <= size) {
							int newLen = linkLen * 3 / 2;
							this.hashLink = new int[newLen];
							System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
							hashLink = this.hashLink;
							linkLen = newLen;
						}
					}
				}
			} else { // 多个键表达式
				// Unlike pushHash, no per-row key hashes are computed here, because the bucket
				// comes from hashData.
				IArray []keyArrays = new IArray[keys];
				
				for (int i = 0; i < keys; ++i) { // 结果表的键表达式组集合
					keyArrays[i] = exps[i].calculateAll(ctx);

					if (arrays[i] == null) {
						arrays[i] = keyArrays[i].newInstance(8191);
					}
				}

				for (int i = 1; i <= len; ++i) {
					// 表达式组中的元素在结果表数组里的哈希值
					int hash = hashData[i];
					
					// The chain search, head insertion and hashLink growth are the same as in
					// pushHash.
					int seq = hashTable[hash]; // 找到hash链上的相同项
					if (seq != 0) { // 有重复记录或可能含有重复值
						for (int j = seq;;j = hashLink[j]) {
							if (j == 0) { // hash链上没有找到相同项，则增加到hash链上
								for (int k = 0; k < keys; ++k) {
									arrays[k].add(keyArrays[k], i);
								}
		
								repeats++;
								int size = arrays[0].size();
								seqs[i] = size;
		
								// 如果hashLink是一个小空间，将其新创建
								if (linkLen <= size) {
									int newLen = linkLen * 3 / 2;
									this.hashLink = new int[newLen];
									System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
									hashLink = this.hashLink;
									linkLen = newLen;
								}
								hashTable[hash] = size; // 在hash表里用新的大值覆盖原来小值
								hashLink[size] = seq;
								break;
							}
		
							int k = 0;
							for (; k < keys; ++k) {
								if (!arrays[k].isEquals(j, keyArrays[k], i)) {
									break;
								}
							}
		
							if (k == keys) { // 键表达式组完全相同
								seqs[i] = j;
								break;
							}
						}
					} else { // 无重复记录
						for (int k = 0; k < keys; ++k) {
							arrays[k].add(keyArrays[k], i);
						}
		
						int size = arrays[0].size();
						seqs[i] = size;
		
						hashTable[hash] = size;
		
						// 如果hashLink是一个小空间，将其新创建
						if (linkLen <= size) {
							int newLen = linkLen * 3 / 2;
							this.hashLink = new int[newLen];
							System.arraycopy(hashLink, 0, this.hashLink, 0, linkLen);
							hashLink = this.hashLink;
							linkLen = newLen;
						}
					}
				}
			}
			
			// The collision count is kept, but resizeHash is never called here, so the table size
			// from setCapacity stays fixed.
			this.repeatCount = repeats;

			int c = 0;
			for (int i = 0, q = keys; i < vals; ++i, ++q) {
				if (gatherMethods[i] instanceof Average) {
					Average avg = (Average) gatherMethods[i];
					arrays[q] = avg.gather(arrays[q], countArrays[c++], seqs, ctx);
				} else {
					arrays[q] = gatherMethods[i].gather(arrays[q], seqs, ctx);
				}
			}
		} finally {
			stack.pop();
		}
	}
}
