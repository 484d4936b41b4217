/*
 * Joins a column-stored table, read block by block through per-column readers, with a second
 * cursor by walking both in step on their join keys, so both sides must be ordered by those keys.
 * The constructor gathers filters from the filter expression and the foreign-key codes. prepare
 * then fixes the column layout in allStruct, the key mapping into the second cursor and the result
 * structure. get sends type 1 joins to getType1, getType1Filter or getType1Exp and the rest to
 * getJoin or getFilterJoin, which pull blocks through readNextBlock and batches through
 * cursor.fetch. Row positions, blockArrays and cache carry over between calls.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.array.ArrayUtil;
import com.quatafen.array.IArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.ComputeStack;
import com.quatafen.dm.Context;
import com.quatafen.dm.Current;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.BlockLinkReader;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.ColPhyTable;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.dw.ColumnsOr;
import com.quatafen.dw.FindFilter;
import com.quatafen.dw.FindsFilter;
import com.quatafen.dw.IFilter;
import com.quatafen.dw.IPhyTable;
import com.quatafen.dw.LogicAnd;
import com.quatafen.dw.MemberFilter;
import com.quatafen.dw.ModifyRecord;
import com.quatafen.dw.NotFindFilter;
import com.quatafen.dw.PhyTable;
import com.quatafen.dw.UnknownNodeFilter;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Moves;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.fn.gather.Top;
import com.quatafen.expression.mfn.sequence.Avg;
import com.quatafen.expression.mfn.sequence.Count;
import com.quatafen.expression.mfn.sequence.Max;
import com.quatafen.expression.mfn.sequence.Min;
import com.quatafen.expression.mfn.sequence.New;
import com.quatafen.expression.mfn.sequence.Sum;
import com.quatafen.expression.operator.And;
import com.quatafen.parallel.ClusterPhyTable;
import com.quatafen.pdm.BlockLinkReader2;
import com.quatafen.pdm.DataBlockReader;
import com.quatafen.pdm.IPureCursor;
import com.quatafen.pdm.PureRecord;
import com.quatafen.pdm.PureTable;
import com.quatafen.pdm.column.reader.ColumnMetaDataReader;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.Variant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 适用于两路游标有序，并且需要根据第二路游标定位表的场景。
 */
public class JoinCursor extends IPureCursor {
	/**
	 * newTempTable gives each column of a temp table this starting room; rows are then added with
	 * newLast.
	 */
	private static final int TEMP_TABLE_SIZE = 100; // 临时表的初始大小

	/**
	 * The filter steps cast it to ColPhyTable, and readers and blockCount are set up only when it
	 * is one.
	 */
	private IPhyTable phyTable; // 定位表
	/**
	 * Each entry must be non-null, or prepare throws. A plain field name here marks a copied
	 * field; anything else turns on the expression paths.
	 */
	private Expression[] exps; // 获取字段值的表达式数组
	/**
	 * Null entries are filled in by prepare with the expression's field name, written into the
	 * array passed to the constructor.
	 */
	private String[] fields; // 取数表达式的别名数组

	/**
	 * Read together with codes and opts by the same index f in addKeyFilters, so the three arrays
	 * must line up.
	 */
	private String[] fkNames; // 外键字段名
	private Sequence[] codes; // 外键对应的排列
	private String[] opts; // 过滤选项

	/**
	 * Built by setFilter and addKeyFilters before prepare; null means no filtering. getType1 and
	 * getJoin send the non-null case to their filtered versions, and the array's order fixes the
	 * order of the filter columns in blockArrays.
	 */
	private IFilter[] filters; // 过滤条件
	/**
	 * Same length as filters; a non-null slot makes readNextBlock replace that filter's first
	 * column with the filter's found-value array.
	 */
	private FindFilter[] findFilters; // 与filters对应的外键过滤器

	/**
	 * Join keys left after removing the filter columns; filterColCount plus this gives
	 * valueOffset, the first column whose values are read row by row instead of for the whole
	 * block.
	 */
	private int otherKeyCount; // 关联字段里非过滤的字段数
	/**
	 * Lets the filtered and expression paths rebuild keys1 from blockArrays after every new block,
	 * because there the keys need not be the leading columns.
	 */
	private int[] keyColIndex; // 关联字段在allStruct中的索引
	/**
	 * Sum of colCount over all filters; the first filterColCount columns of blockArrays are the
	 * ones the filters read.
	 */
	private int filterColCount; // 字段上过滤所用列数

	/**
	 * Set when either side runs out or no block exists; get and the join paths then return null at
	 * once.
	 */
	private boolean eof;
	/**
	 * Type 1 sends get to the getType1 family; any other type uses getJoin or getFilterJoin.
	 */
	private boolean joinType1; // 连接类型为1时为true
	/**
	 * Type 2 keeps the result to the fetched fields and, in initResultArrays, gives expressions a
	 * one-row table of both sides; types other than 1 and 2 put every field of the second cursor
	 * first in the result.
	 */
	private boolean joinType2; // 连接类型为2时为true
	private DataStruct resultStruct; // 结果集的数据结构
	/**
	 * One-row arrays whose newInstance gives result columns of the right kind; stays null until a
	 * block and a cache both exist.
	 */
	private IArray[] resultArrays; // 用于生成结果集各列的模板数组

	private int blockCount; // 数据块的数目
	/**
	 * Blocks already consumed, including those passed over by seekBlock; readNextBlock stops at
	 * blockCount.
	 */
	private int blockIndex = 0; // 读取的block序号

	private ColumnMetaData[] columns; // table字段对应的列
	private BlockLinkReader blockLinkReader; // 读block链表的reader
	private BlockLinkReader2[] colReaders; // 列的reader
	private ObjectReader[] segmentReaders; // 读数据段信息的reader
	private BufferReader[] bufReaders; // 读数据段的数据的reader
	/**
	 * Kept across get calls so the block position resumes; -1 once the last block is passed.
	 */
	private int savedLen1; // 当前块的记录数
	/**
	 * Join-key columns of the current block, taken through keyColIndex; null before the first
	 * filtered or expression call, which makes that call first move to a row that passes the
	 * filters.
	 */
	private IArray[] savedKeys1; // 当前块的关联字段列
	/**
	 * Columns in allStruct order. Key and filter columns are decoded up front; the others start
	 * empty and get one value per row from bufReaders.readObject, or are passed over with
	 * skipObject.
	 */
	private IArray[] blockArrays; // 当前块的列数据

	private ICursor cursor; // 参照表
	private String[] csNames; // 关联字段数组
	/**
	 * One batch of rows fetched from the second cursor; replaced when cur2 runs past its length.
	 */
	private PureTable cache; // 从第二路游标取的数据
	/**
	 * Rows are 1-based. -1 means no block read yet, so the next get calls readNextBlock, which
	 * sets it to 1.
	 */
	private int cur1Row = -1; // 左表的当前处理行
	/**
	 * 1-based row in cache; set back to 1 whenever a new batch is fetched.
	 */
	private int cur2Row = -1; // 右表的当前处理行
	/**
	 * Number of leading key values compared by compareRows on each side.
	 */
	private int keyCount; // 关联字段数

	/**
	 * Only set for join types other than 1 and 2, where the result starts with these fields.
	 */
	private int srcFieldCount; // 第2路序列的字段数
	private int[] cursorKeyIndex; // 关联字段在第二路序列中的索引
	/**
	 * One entry per result field; a negative value means the field is not in allStruct and is
	 * taken from the second cursor through cursorIndex.
	 */
	private int[] allIndex; // 结果字段在allStruct中的索引
	/**
	 * Read only where allIndex is negative, or in expression mode, where both indexes may be -1
	 * and the field is computed by its node.
	 */
	private int[] cursorIndex; // 第2路序列的字段索引号
	/**
	 * Set when any fetch expression is not a plain field name; turns on the grouping paths that
	 * fill tempTable and evaluate nodes.
	 */
	private boolean hasExps; // 是否需要计算表达式
	/**
	 * Collects the rows that matched one row of the other side; fillRow and fillRowReversed read
	 * it and then reset it.
	 */
	private PureTable tempTable; // 计算表达式用的临时表

	/**
	 * With r, several rows of one side are matched to a single row of the other before moving on;
	 * see the join loops.
	 */
	private boolean hasRepeat; // 有r选项时为true

	/**
	 * Names read from the table, in the same order as columns, colReaders, bufReaders and
	 * blockArrays.
	 */
	private DataStruct allStruct; // 所有取数表达式和取数字段名构成的结构
	/**
	 * Used once, on the first fetch, to jump near the first key of the second cursor; cleared
	 * afterwards and not restored by reset.
	 */
	private boolean seekFirst; // 是否先根据第二路游标的首条记录定位数据块

	/**
	 * One node per fetch expression from createNode; evaluated with a temp table as its dot-left
	 * object.
	 */
	private Node[] nodes; // 取数表达式对应的节点
	/**
	 * One column per filter field, each an ObjectArray of size 2 whose rows 1 and 2 take the block
	 * minimum and maximum for isValueRangeMatch.
	 */
	private PureTable skipTable; // 过滤时存放块的最小值和最大值
	/**
	 * Receives the decoded filter columns of a block so calculateAll and calculateAnd can evaluate
	 * the filters over it.
	 */
	private PureTable calcTable; // 过滤时存放块的列数据

	/**
	 * Indexed by 1-based row of the current block; true rows passed every filter. Null when there
	 * are no filters.
	 */
	private boolean[] matchFlags; // block的过滤结果

	/**
	 * 构造函数
	 * 
	 * @param table
	 *            定位表
	 * @param exps
	 *            获取字段值的表达式数组
	 * @param fields
	 *            取数表达式的别名数组
	 * @param cs2
	 *            参照表
	 * @param csNames
	 *            关联字段数组
	 * @param type
	 *            连接类型，低4位为类型，0x10表示先定位数据块
	 * @param option
	 *            选项
	 * @param filter
	 *            附加过滤条件
	 * @param fkNames
	 *            外键字段名
	 * @param codes
	 *            外键对应的排列
	 * @param opts
	 *            过滤列上的选项
	 * @param ctx
	 *            计算上下文
	 */
	public JoinCursor(IPhyTable table, Expression[] exps, String[] fields, ICursor cs2, String[] csNames, int type,
			String option, Expression filter, String[] fkNames, Sequence[] codes, String[] opts, Context ctx) {

		// The order below matters: filters are complete before prepare runs, since prepare derives
		// the filter columns and their count from them.
		phyTable = table;
		cursor = cs2;
		this.csNames = csNames; // 关联字段数组
		this.exps = exps;
		this.fields = fields;
		this.fkNames = fkNames;
		this.codes = codes;
		this.opts = opts;
		if (option != null && option.indexOf("r") != -1) {
			hasRepeat = true;
		}
		// The 0x10 bit asks for a seek and the low four bits give the type: 0x12 gives seekFirst
		// true and type 2.
		seekFirst = (type & 0x10) == 16;
		type &= 15;
		joinType1 = type == 1;
		joinType2 = type == 2;

		this.ctx = ctx;
		// setFilter runs first so addKeyFilters can merge key filters into the filters it made.
		if (filter != null) {
			setFilter((ColPhyTable) table, filter, ctx);
		}

		if (fkNames != null) {
			addKeyFilters((ColPhyTable) table, ctx);
		}

		// Marks FindsFilter entries so readNextBlock can substitute their found values; slots
		// already made by addKeyFilters are kept and only overwritten here.
		if (filters != null) {
			int len = filters.length;
			for (int i = 0; i < len; i++) {
				if (filters[i] instanceof FindsFilter) {
					if (findFilters == null) {
						findFilters = new FindFilter[len];
					}
					findFilters[i] = (FindsFilter) filters[i];
				}
			}
		}

		prepare();
	}

	/**
	 * For each key field f, builds a filter on its column against codes[f]: MemberFilter when
	 * opts[f] holds #, else NotFindFilter when it holds null, else FindFilter. A missing column
	 * throws. A filter on a column that already had one is joined to it with LogicAnd in the same
	 * slot; others are appended, and findFilterList runs parallel to filterList with null for the
	 * earlier filters.
	 */
	private void addKeyFilters(ColPhyTable table, Context ctx) {
		int fcount = fkNames.length;
		ArrayList<IFilter> filterList = new ArrayList<IFilter>();
		ArrayList<FindFilter> findFilterList = new ArrayList<FindFilter>();

		if (filters != null) {
			for (IFilter filter : filters) {
				filterList.add(filter);
				findFilterList.add(null);
			}
		}

		// Only the filters present before this loop are candidates for merging, so two key fields
		// on the same column stay separate entries.
		int fltCount = filterList.size();
		for (int f = 0; f < fcount; ++f) {
			ColumnMetaData column = table.getColumn(fkNames[f]);
			if (column == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(fkNames[f] + mm.getMessage("ds.fieldNotExist"));
			}

			IFilter filter;
			// The table's priority for the column is passed into the filter; this method appends
			// in key order and does not sort.
			int pri = table.getColumnFilterPriority(column);
			if (opts[f] != null && opts[f].indexOf("#") != -1) {
				filter = new MemberFilter(column, pri, codes[f], null);
			} else if (opts[f] != null && opts[f].indexOf("null") != -1) {
				filter = new NotFindFilter(column, pri, codes[f], null);
			} else {
				filter = new FindFilter(column, pri, codes[f], null);
			}

			int i = 0;
			for (; i < fltCount; i++) {
				IFilter oldFlt = filterList.get(i);
				if (oldFlt.isSameColumn(filter)) {
					LogicAnd andFlt = new LogicAnd(oldFlt, filter);
					filterList.set(i, andFlt);
					findFilterList.set(i, (FindFilter) filter);
					break;
				}
			}

			if (i == fltCount) {
				filterList.add(filter);
				findFilterList.add((FindFilter) filter);
			}
		}
		int total = filterList.size();
		filters = new IFilter[total];
		findFilters = new FindFilter[total];
		filterList.toArray(filters);
		findFilterList.toArray(findFilters);
	}

	/**
	 * Turns the filter expression into IFilter entries through PureCursor.parseFilter, whose
	 * result kind picks the branch. A Top result leaves filters as they were.
	 */
	private void setFilter(ColPhyTable table, Expression filter, Context ctx) {
		Object obj = PureCursor.parseFilter(table, filter, ctx);
		if (obj instanceof IFilter) {
			filters = new IFilter[] { (IFilter) obj };
		} else if (obj instanceof ArrayList) {
			ArrayList<Object> list = (ArrayList<Object>) obj;
			ArrayList<IFilter> filterList = new ArrayList<IFilter>();
			Node node = null;
			// Parts that are not IFilters are chained with And into one node: parts a, b, c give
			// And(And(a, b), c).
			for (Object f : list) {
				if (f instanceof IFilter) {
					filterList.add((IFilter) f);
				} else if (node == null) {
					node = (Node) f;
				} else {
					And and = new And();
					and.setLeft(node);
					and.setRight((Node) f);
					node = and;
				}
			}

			int size = filterList.size();
			// With at least one IFilter, the chained rest becomes one UnknownNodeFilter and the
			// array is sorted by the filters' natural order; with none, the whole original
			// expression becomes a single UnknownNodeFilter.
			if (size > 0) {
				if (node != null) {
					filterList.add(new UnknownNodeFilter(table, node, ctx));
					size++;
				}

				filters = new IFilter[size];
				filterList.toArray(filters);
				Arrays.sort(filters);
			} else {
				filters = new IFilter[] { new UnknownNodeFilter(table, filter, ctx) };
			}
		} else if (obj instanceof ColumnsOr) {
			ArrayList<ModifyRecord> modifyRecords = table.getModifyRecords();
			// The OR of columns is split into its filters only when the table has no modify
			// records and no fetch expressions were given; otherwise the whole expression is
			// evaluated as one node.
			if (modifyRecords == null && exps == null) {
				filters = ((ColumnsOr) obj).toArray();
			} else {
				filters = new IFilter[] { new UnknownNodeFilter(table, filter, ctx) };
			}
		} else if (obj instanceof Top) {
			return;
		} else {
			filters = new IFilter[] { new UnknownNodeFilter(table, filter, ctx) };
		}
	}

	/**
	 * Derives, from the row structure of the second cursor, the join keys on both sides, the table
	 * columns to read and their order, the result structure and the index maps used by the get
	 * paths, then opens the column readers.
	 */
	private void prepare() {
		String[] keyNames;
		if (phyTable instanceof IPhyTable)
			keyNames = phyTable.getAllSortedColNames();
		else
			keyNames = ((ClusterPhyTable) phyTable).getAllSortedColNames();

		String[] joinNames = keyNames;
		// peek looks at the first row without consuming it; if the second cursor is empty, eof is
		// set and no setup is done, so get returns null.
		Sequence seq = cursor.peek(1);
		if (seq == null) {
			eof = true;
			return;
		}

		DataStruct ds2 = seq.dataStruct();
		// Type 1 joins on the sorted columns of the table, or on the first csNames.length of them.
		// csNames, when given, names the matching fields of the second cursor and must not have
		// more entries than there are keys.
		if (joinType1) {
			if (joinNames == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("ds.lessKey"));
			} else {
				keyCount = joinNames.length;
			}

			// Without csNames, key i maps to field i of the second cursor. Example: table sorted
			// by (a, b, c) and csNames {x, y} give keyCount 2, joining a with x and b with y.
			cursorKeyIndex = new int[keyCount];
			if (csNames == null) {
				for (int i = 0; i < keyCount; ++i) {
					cursorKeyIndex[i] = i;
				}
			} else {
				if (csNames.length > keyCount) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(mm.getMessage("ds.lessKey"));
				}

				keyCount = csNames.length;
				cursorKeyIndex = new int[keyCount];
				for (int i = 0; i < keyCount; ++i) {
					cursorKeyIndex[i] = ds2.getFieldIndex(csNames[i]);
				}
			}
		} else {
			// Other types take the keys from csNames or else the second cursor's primary key;
			// having neither throws. Their count then picks that many leading table columns.
			if (csNames == null) {
				cursorKeyIndex = ds2.getPKIndex();
			} else {
				int csNamesLen = csNames.length;
				cursorKeyIndex = new int[csNamesLen];
				for (int i = 0; i < csNamesLen; ++i) {
					cursorKeyIndex[i] = ds2.getFieldIndex(csNames[i]);
				}
			}

			if (cursorKeyIndex == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("ds.lessKey"));
			} else {
				keyCount = cursorKeyIndex.length;
			}

			// 取表的前keyCount个字段作为关联字段
			joinNames = new String[keyCount];
			String[] allNames;
			if (phyTable instanceof IPhyTable)
				allNames = phyTable.getAllColNames();
			else
				allNames = ((ClusterPhyTable) phyTable).getAllColNames();

			for (int i = 0; i < keyCount; ++i) {
				joinNames[i] = allNames[i];
			}
		}

		ArrayList<String> allList = new ArrayList<String>();
		ArrayList<String> filtersList = new ArrayList<String>();
		// Each filter is initialised and optimised before its columns are asked for; each column
		// name is listed once, in filter order.
		if (filters != null) {
			for (IFilter filter : filters) {
				filter.initExp();
				filter.deepOptimize(ctx);
				ColumnMetaData col = filter.getColumn();
				if (col != null) {
					String colName = col.getColName();
					if (!filtersList.contains(colName))
						filtersList.add(colName);
				} else {
					List<ColumnMetaData> tempList = filter.getColumns();
					for (ColumnMetaData tempCol : tempList) {
						String colName = tempCol.getColName();
						if (!filtersList.contains(colName))
							filtersList.add(colName);
					}
				}
			}
			int len = filtersList.size();
			String[] filterNames = new String[len];
			IArray[] skipArrays = new IArray[len];
			IArray[] calcArrays = new IArray[len];
			for (int i = 0; i < len; i++) {
				filterNames[i] = filtersList.get(i);
				// Three slots with size 2: rows 1 and 2 hold a block's minimum and maximum,
				// written by readNextBlock.
				skipArrays[i] = new ObjectArray(new Object[3], 2);
			}
			DataStruct filterDs = new DataStruct(filterNames);
			skipTable = new PureTable(filterDs, skipArrays);
			// calcArrays starts empty; readNextBlock fills these slots with decoded filter
			// columns.
			calcTable = new PureTable(filterDs, calcArrays);
		}
		// allList order is filter columns, then join keys not yet listed, then fields used by
		// expressions; readNextBlock relies on it when it treats the first filterColCount columns
		// as filter columns and columns from valueOffset on as row-by-row values.
		allList.addAll(filtersList);

		// keyList keeps every join key; a key that is also a filter column is not added again to
		// allList.
		ArrayList<String> keyList = new ArrayList<String>();
		for (int i = 0; i < keyCount; i++) {
			String f = joinNames[i];
			keyList.add(f);
			if (!allList.contains(f)) {
				allList.add(f);
			}
		}

		ArrayList<String> allkeyList = new ArrayList<String>();
		if (keyNames != null) {
			for (String f : keyNames)
				allkeyList.add(f);
		}

		// fetchKeyListFlag marks which sorted table keys are fetched as plain fields. The result
		// gets a primary key only when all are: keys (a, b) with fields a, b, c give the aliases
		// of a and b; fields a, c give none.
		ArrayList<String> fetchKeyList = new ArrayList<String>();
		int[] fetchKeyListFlag = new int[keyNames == null ? 0 : keyNames.length];
		int len = exps.length;
		for (int i = 0; i < len; i++) {
			Expression exp = exps[i];
			if (exp == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("Expression.missingParam"));
			}

			if (fields[i] == null) {
				fields[i] = exps[i].getFieldName();
			}

			Node home = exp.getHome();
			// A plain field is read from the table unless the second cursor has a field of that
			// name, in which case it comes from the cursor.
			if (home instanceof UnknownSymbol) {
				String f = exp.getFieldName();
				if (!allList.contains(f) && ds2.getFieldIndex(f) < 0) {
					allList.add(f);
				}

				int i1 = allkeyList.indexOf(f);
				if (i1 >= 0) {
					fetchKeyList.add(fields[i]);
					fetchKeyListFlag[i1] = 1;
				}
			} else {
				// Any other expression turns on hasExps. Only the table fields it needs are added:
				// the sub-fields of a Moves, the field of the second parameter of a Top, or the
				// used fields that the second cursor lacks.
				hasExps = true;
				if (exp.getHome() instanceof Moves) {
					IParam fieldParam = ((Moves) exp.getHome()).getParam();
					ParamInfo2 pi = ParamInfo2.parse(fieldParam, "cursor", false, false);
					String[] subFields = pi.getExpressionStrs1();
					for (String f : subFields) {
						if (!allList.contains(f)) {
							allList.add(f);
						}
					}
				} else if (exp.getHome() instanceof Top) {
					IParam fieldParam = ((Top) exp.getHome()).getParam();
					if (fieldParam != null && !fieldParam.isLeaf()) {
						IParam sub1 = fieldParam.getSub(1);
						String f = sub1.getLeafExpression().getFieldName();
						if (!allList.contains(f)) {
							allList.add(f);
						}
					}
				} else {
					ArrayList<String> tempList = new ArrayList<String>();
					exp.getUsedFields(ctx, tempList);
					for (String f : tempList) {
						if (!allList.contains(f) && ds2.getFieldIndex(f) < 0) {
							allList.add(f);
						}
					}
				}
			}
		}

		String[] allExpNames = new String[allList.size()];
		allList.toArray(allExpNames);

		if (hasExps) {
			int len1 = exps.length;
			nodes = new Node[len1];
			for (int i = 0; i < len1; i++) {
				nodes[i] = createNode(exps[i], ctx);
			}
		}

		// columns line up with allExpNames, and so with colReaders, bufReaders and blockArrays.
		if (phyTable instanceof ColPhyTable) {
			columns = ((ColPhyTable) phyTable).getColumns(allExpNames);
			bufReaders = new BufferReader[columns.length];
			openReaders();
			blockCount = ((PhyTable) phyTable).getDataBlockCount();
		}

		// For types other than 1 and 2 the result is all cursor fields, then the fetched fields:
		// cursor (id, v) and fields (x, y) give (id, v, x, y).
		if (joinType1 || joinType2) {
			resultStruct = new DataStruct(fields);
		} else {
			srcFieldCount = ds2.getFieldCount();
			String[] fieldNames = new String[srcFieldCount + fields.length];
			System.arraycopy(ds2.getFieldNames(), 0, fieldNames, 0, srcFieldCount);
			System.arraycopy(fields, 0, fieldNames, srcFieldCount, fields.length);
			resultStruct = new DataStruct(fieldNames);
		}

		// With keyNames null the flag array is empty and the loop leaves hasKey true.
		boolean hasKey = true;
		for (int i : fetchKeyListFlag) {
			if (i == 1) {
			} else {
				hasKey = false;
				break;
			}
		}

		if (hasKey) {
			String[] keys = new String[fetchKeyList.size()];
			fetchKeyList.toArray(keys);
			resultStruct.setPrimary(keys);
		}

		allStruct = new DataStruct(allExpNames);
		int len1;
		// Each result field is looked up in allStruct first and in the second cursor second; a
		// field in neither throws. cursorIndex stays 0 where allIndex is found and is not read
		// then.
		if (!hasExps) {
			len1 = fields.length;
			int expLen = exps.length;
			allIndex = new int[len1];
			cursorIndex = new int[len1];
			for (int i = 0; i < len1; i++) {
				String f;
				if (i < expLen)
					f = exps[i].getFieldName();
				else
					f = fields[i];
				allIndex[i] = allStruct.getFieldIndex(f);
				if (allIndex[i] < 0) {
					int idx = ds2.getFieldIndex(f);
					if (idx < 0) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(f + mm.getMessage("ds.fieldNotExist"));
					} else {
						cursorIndex[i] = idx;
					}
				}
			}
		} else {
			// In expression mode both lookups are kept without checks; a field in neither has both
			// indexes -1 and is computed from its node.
			len1 = fields.length;
			allIndex = new int[len1];
			cursorIndex = new int[len1];
			for (int i = 0; i < len1; i++) {
				String f = exps[i].getFieldName();
				allIndex[i] = allStruct.getFieldIndex(f);
				cursorIndex[i] = ds2.getFieldIndex(f);
			}
		}

		// 获取关联字段对应blockArrays的索引
		len1 = keyList.size();
		// keyColIndex maps each join key to its column in blockArrays.
		keyColIndex = new int[len1];
		for (int i = 0; i < len1; i++) {
			keyColIndex[i] = allStruct.getFieldIndex(keyList.get(i));
		}

		// 根据filters读数据，需要读取的关联字段
		if (filtersList.size() != 0) {
			keyList.removeAll(filtersList);
		}
		otherKeyCount = keyList.size();

		// 过滤所用的列数
		if (filters != null) {
			for (IFilter f : filters) {
				filterColCount += f.colCount;
			}
		}
	}

	// 读下一个数据块，返回记录数，没有数据时返回-1
	private int readNextBlock() {
		// Loads the next block into blockArrays and returns its record count, or -1 when blocks
		// run out. Without filters the first keyCount columns are decoded whole, which holds
		// because allStruct then starts with the keys; the rest are set up for row-by-row reading.
		// With filters it passes over blocks until one has a passing row.
		if (blockIndex >= blockCount)
			return -1;

		// cur1Row is reset to 1 before reading, so callers take the new block from its first row.
		cur1Row = 1;
		try {
			int colCount;
			if (filters == null) { // 没有过滤条件，关联字段以外的列在使用时才读取
				blockIndex++;
				int recordCount = blockLinkReader.readInt32(); // 读数据段的行数
				colCount = colReaders.length;
				IArray[] arrays = new IArray[colCount];
				for (int f = 0; f < keyCount; ++f) {
					bufReaders[f] = colReaders[f].readPureBlockData(recordCount); // 读字段的数据
					arrays[f] = DataBlockReader.readArray(bufReaders[f], columns[f], recordCount); // 读具体数据
				}

				// Value columns get an empty array of recordCount rows; the join loops fill a row
				// with readObject or pass it with skipObject, once per row in order, which keeps
				// each buffer in step.
				for (int f = keyCount; f < colCount; ++f) {
					bufReaders[f] = colReaders[f].readBlockDataRow(recordCount); // 读字段的数据
					arrays[f] = bufReaders[f].getEmptyArray(recordCount);
					arrays[f].setSize(recordCount);
				}

				blockArrays = arrays;
				return recordCount;
			} else { // 有过滤条件
				int filterCount = filters.length;
				Context ctx = this.ctx;
				ComputeStack stack = ctx.getComputeStack();
				// skipTable and calcTable are pushed on the compute stack in turn so filter
				// evaluation sees the block's min and max, then its decoded columns, as the
				// current table.
				Current currentSkip = new Current(skipTable);
				IArray[] skipArrays = skipTable.getColDatas();
				Current currentCalc = new Current(calcTable);
				IArray[] calcArrays = calcTable.getColDatas();
				int match = 0;
				int skipArraysLen = skipArrays.length;
				while (blockIndex < blockCount) {
					blockIndex++;
					colCount = colReaders.length;
					long[] positions = new long[colCount];
					int recordCount = blockLinkReader.readInt32();
					int c = 0;
					// First pass: for each filter, its columns' segment entries give the block
					// position, minimum and maximum; a negative isValueRangeMatch means no row of
					// this block can pass, so this pass stops.
					for (int f = 0; f < filterCount; f++) {
						int fcount = filters[f].colCount;
						for (int i = 0; i < fcount && c < skipArraysLen; c++, i++) {
							positions[c] = segmentReaders[c].readLong40();
							Object minValue = segmentReaders[c].readObject();
							Object maxValue = segmentReaders[c].readObject();
							segmentReaders[c].skipObject();
							skipArrays[c].set(1, minValue);
							skipArrays[c].set(2, maxValue);
						}

						try {
							stack.push(currentSkip);
							match = filters[f].isValueRangeMatch(ctx);
						} finally {
							stack.pop();
						}

						if (match < 0) { // 不需要读
							break;
						}
					}

					// Segment entries not yet read, including those of filters not reached after a
					// break, are still consumed so each segment reader stays at the next block's
					// entry.
					for (; c < colCount; c++) {
						positions[c] = segmentReaders[c].readLong40();
						segmentReaders[c].skipObject();
						segmentReaders[c].skipObject();
						segmentReaders[c].skipObject();
					}

					if (match < 0) {
						continue;
					}

					IArray[] arrays = new IArray[colCount];
					IArray matchResult = null;
					c = 0;
					// Second pass: filter columns are decoded in filter order. After the first
					// filter only rows still true are decoded and calculateAnd narrows
					// matchResult; once no row is true the block is dropped.
					for (int f = 0; f < filterCount; f++) {
						int fcount = filters[f].colCount;
						for (int i = 0; i < fcount && c < skipArraysLen; c++, i++) {
							bufReaders[c] = colReaders[c].readPureBlockData(positions[c], recordCount);
							if (matchResult == null) { // 第1个过滤字段
								arrays[c] = calcArrays[c] = DataBlockReader.readArray(bufReaders[c], columns[c], recordCount);
							} else {
								arrays[c] = calcArrays[c] = DataBlockReader.readArray(bufReaders[c], columns[c], matchResult,
										recordCount);
							}
						}

						try {
							stack.push(currentCalc);
							if (f == 0) { // 第1个过滤字段
								matchResult = filters[f].calculateAll(ctx);
							} else {
								matchResult = filters[f].calculateAnd(ctx, matchResult);
							}
						} finally {
							stack.pop();
						}

						if (!matchResult.containTrue()) { // 已没有为true的了
							break;
						}
					}

					if (matchResult.containTrue()) {
						// col steps by each filter's colCount, so it points at the first column of
						// filter i, the slot a FindFilter's found values replace.
						for (int i = 0, col = 0; i < filterCount && col < c; col += filters[i].colCount, i++) {
							if (findFilters != null && findFilters[i] != null) {
								arrays[col] = findFilters[i].getFindResultArray();
							}
						}

						// 读取过滤列以外的关联字段
						int valueOffset = filterColCount + otherKeyCount;
						// Other join keys are decoded only for rows still true; columns from
						// valueOffset on are left for row-by-row reading.
						for (int f = c; f < valueOffset; ++f) {
							bufReaders[f] = colReaders[f].readPureBlockData(positions[f], recordCount);
							arrays[f] = DataBlockReader.readArray(bufReaders[f], columns[f], matchResult, recordCount);
						}

						// 其余的列在使用时才读取
						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f] = colReaders[f].readBlockDataRow(positions[f], recordCount);
							arrays[f] = bufReaders[f].getEmptyArray(recordCount);
						}

						blockArrays = arrays;
						// matchFlags holds one boolean per row, read by the filtered join loops to
						// pass over failing rows.
						matchFlags = matchResult.isTrue().getDatas();
						return recordCount;
					}
				}
			}
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}

		// Reached when a filtered scan passes the last block without any row passing.
		return -1;
	}

	private void initResultArrays() {
		// Builds one-row template arrays so newResultTable can create result columns of the right
		// kind. Needs both a block and a cache; without one, resultArrays stays null and a later
		// call may build it.
		if (blockArrays == null || cache == null) {
			return;
		}

		int len = resultStruct.getFieldCount();
		IArray[] datas = new IArray[len];
		if (hasExps) {
			PureTable temp = null;
			Node[] nodes = this.nodes;
			int[] fieldIndex2 = cursorIndex;
			for (int i = 0; i < len; i++) {
				Node node = nodes[i];
				// A FieldRef copies its column kind from the table block, or from the cache when
				// the cursor holds the field.
				if (node instanceof FieldRef) {
					if (fieldIndex2[i] < 0) {
						String fname = ((FieldRef) node).getName();
						int idx = allStruct.getFieldIndex(fname);
						datas[i] = blockArrays[idx].newInstance(1);
					} else {
						datas[i] = cache.getFieldValueArray(fieldIndex2[i]).newInstance(1);
					}
				} else {
					// For type 2 the node runs against a one-row table of all table fields
					// followed by all cursor fields; other types run it against the whole cache.
					// The value it returns picks the array kind through ArrayUtil.newArray(obj,
					// 1).
					if (joinType2) {
						if (temp == null) {
							int tempLen1 = allStruct.getFieldCount();
							int tempLen2 = cache.dataStruct().getFieldCount();
							int tempLen = tempLen1 + tempLen2;
							String[] tempFields = new String[tempLen];
							System.arraycopy(allStruct.getFieldNames(), 0, tempFields, 0, tempLen1);
							System.arraycopy(cache.dataStruct().getFieldNames(), 0, tempFields, tempLen1, tempLen2);
							DataStruct tempDs = new DataStruct(tempFields);
							IArray[] tempDatas = new IArray[tempLen];
							for (int j = 0; j < tempLen1; j++) {
								tempDatas[j] = blockArrays[j].newInstance(1);
								tempDatas[j].setSize(1);
							}

							for (int j = 0; j < tempLen2; j++) {
								tempDatas[j + tempLen1] = cache.getFieldValueArray(j).newInstance(1);
								tempDatas[j + tempLen1].setSize(1);
							}
							temp = new PureTable(tempDs, tempDatas);
						}

						node.setDotLeftObject(temp);

					} else {
						node.setDotLeftObject(cache);
					}

					Object obj = node.calculate(ctx);
					datas[i] = ArrayUtil.newArray(obj, 1);
				}
			}
		} else {
			// Without expressions, a negative allIndex means the field comes from the second
			// cursor.
			for (int i = 0; i < len; i++) {
				int idx = allIndex[i];
				if (idx < 0) { // 字段来自第二路游标
					datas[i] = cache.getFieldValueArray(cursorIndex[i]).newInstance(1);
				} else {
					datas[i] = blockArrays[idx].newInstance(1);
				}
			}
		}

		resultArrays = datas;
	}

	private PureTable newResultTable(int size) {
		// Makes a result table of size rows from the templates; returns null while resultArrays is
		// not built.
		int len = resultStruct.getFieldCount();
		IArray[] datas = new IArray[len];
		IArray[] template = resultArrays;
		if (template == null) {
			return null;
		}

		for (int i = 0; i < len; i++) {
			datas[i] = template[i].newInstance(size);
			datas[i].setSize(size);
		}

		return new PureTable(resultStruct, datas);
	}

	private PureTable newTempTable(PureTable cache) {
		// Makes an empty table with the fields of cache, each column started from the matching
		// column of cache with room for TEMP_TABLE_SIZE rows; null when cache has no column data.
		int len = cache.dataStruct().getFieldCount();
		IArray[] datas = new IArray[len];
		IArray[] arrays = cache.getColDatas();
		if (arrays == null) {
			return null;
		}

		for (int i = 0; i < len; i++) {
			datas[i] = arrays[i].newInstance(TEMP_TABLE_SIZE);
		}

		return new PureTable(cache.dataStruct(), datas);
	}

	/**
	 * Moves the readers to the block before the first block whose minimum key is not less than
	 * vals, since matching rows may sit at the end of that previous block. Example: block minimums
	 * 10, 20, 30 and seek 25 stop at block 2 and start reading at block 1. If no block qualifies,
	 * reading starts at the last block; eof is set only when there are no blocks.
	 */
	private void seekBlock(Object[] vals) {
		int blockCount = this.blockCount;
		int colCount = colReaders.length;
		Object[] keys1 = new Object[keyCount];
		long[] lastPos = new long[colCount]; // 上一块的开始位置
		long[] pos = new long[colCount]; // 当前块的开始位置
		Object[] blockMinVals = new Object[colCount];
		ObjectReader[] readers = new ObjectReader[colCount];
		// segmentReaders are reopened so they can be stepped to the chosen block after readers has
		// scanned ahead.
		segmentReaders = new ObjectReader[colCount];
		for (int f = 0; f < colCount; ++f) {
			readers[f] = columns[f].getSegmentReader();
			segmentReaders[f] = columns[f].getSegmentReader();
		}

		try {
			int b;
			for (b = 0; b < blockCount; ++b) {
				for (int f = 0; f < colCount; ++f) {
					// Each segment entry starts with the block position; where min and max values
					// are stored, the third stored object is kept in blockMinVals.
					pos[f] = readers[f].readLong40();
					if (columns[f].hasMaxMinValues()) {
						readers[f].skipObject();
						readers[f].skipObject();
						blockMinVals[f] = readers[f].readObject();
					}
				}

				// The key minimums are picked through keyColIndex and compared on keyCount values
				// with Variant.compareArrays.
				for (int i = 0; i < keyCount; i++) {
					keys1[i] = blockMinVals[keyColIndex[i]];
				}

				int cmp = Variant.compareArrays(keys1, vals, keyCount);
				if (cmp < 0 && b == blockCount - 1) {
					// The last block may still hold matching rows, so reading starts there.
					for (int f = 0; f < colCount; ++f) {
						lastPos[f] = pos[f];
					}
					b++;
					cmp = 0;
				}

				if (cmp >= 0) {
					// b of 0 means the first block already reaches the key, so nothing is moved.
					if (b == 0) {
						return;
					} else {
						// Reading starts at block b - 1: blockIndex, colReaders and the per-block
						// entries of blockLinkReader and segmentReaders all move forward by b - 1
						// blocks. Example: b of 2 skips one entry and adds 1 to blockIndex.
						this.blockIndex += b - 1;
						for (int i = 0; i < colCount; i++) {
							if (colReaders[i] != null)
								colReaders[i].seek(lastPos[i]);
						}
						for (int i = 0; i < (b - 1); i++) {
							blockLinkReader.readInt32();
							for (int f = 0; f < colCount; ++f) {
								segmentReaders[f].readLong40();
								if (columns[f].hasMaxMinValues()) {
									segmentReaders[f].skipObject();
									segmentReaders[f].skipObject();
									segmentReaders[f].skipObject();
								}
							}
						}

						return;
					}
				} else {
					// This block starts below the key, so its positions become the candidate
					// start.
					for (int f = 0; f < colCount; ++f) {
						lastPos[f] = pos[f];
					}
				}
			}
		} catch (IOException e) {
			throw new RQException(e);
		}

		eof = true;
	}

	protected Sequence get(int n) {
		// Returns null once eof is set or for n below 1; otherwise hands off by join type.
		if (eof || n < 1)
			return null;

		if (joinType1)
			return getType1(n);
		else
			return getJoin(n);
	}

	/**
	 * Merge join for type 1 without expressions or filters. An equal pair emits a row, a larger
	 * cursor key advances the table row and a smaller one advances the cursor row. Without r, cur2
	 * stays after a match, so several table rows can match one cursor row; with r, one table row
	 * takes the following equal cursor rows.
	 */
	private Sequence getType1(int n) {
		// 必须按关联字段有序时才匹配
		if (eof || n < 1)
			return null;

		if (hasExps)
			return getType1Exp(n);
		else if (filters != null)
			return getType1Filter(n);

		int keyCount = this.keyCount;
		int len = resultStruct.getFieldCount();
		IArray[] keys2 = new IArray[keyCount];

		// A new batch is fetched when none is held; its first key drives the one-time seek.
		if (cache == null || cache.length() == 0) {
			cache = (PureTable) cursor.fetch(ICursor.FETCHCOUNT);
			cur2Row = 1;

			Object[] objs = new Object[keyCount];
			for (int i = 0; i < keyCount; i++) {
				objs[i] = cache.getFieldValue(1, cursorKeyIndex[i]);
			}

			if (seekFirst) {
				seekBlock(objs);
				seekFirst = false;
			}
		}

		int cur1 = cur1Row;
		int len1 = savedLen1;
		// On the first call the first block is read and the result templates are built.
		if (cur1 == -1) {
			len1 = readNextBlock();
			cur1 = cur1Row;
			if (resultArrays == null)
				initResultArrays();
		}

		BlockLinkReader2[] colReaders = this.colReaders;
		int colCount = colReaders.length;
		BufferReader[] bufReaders = this.bufReaders;
		int cur2 = cur2Row;
		PureTable cache = this.cache;
		IArray[] mems2 = cache.getColDatas();
		int len2 = cache.length();
		int[] fieldIndex1 = allIndex;
		int[] fieldIndex2 = cursorIndex;
		int[] keyIndex2 = cursorKeyIndex;
		boolean hasR = hasRepeat;
		ICursor cursor2 = cursor;

		IArray[] objs = blockArrays;
		int resultCount = 0;
		int initSize;
		PureTable newTable;
		// The result table starts at no more than INITSIZE rows and grows through ensureSize as
		// rows are added.
		if (n > INITSIZE) {
			newTable = newResultTable(INITSIZE);
			initSize = INITSIZE;
		} else {
			newTable = newResultTable(n);
			initSize = n;
		}

		IArray[] result = newTable.getColDatas(); // 结果集中各字段值序列
		try {
			for (int i = 0; i < keyCount; i++) {
				keys2[i] = mems2[keyIndex2[i]];
			}

			while (true) {
				int cmp = compareRows(keys2, cur2, objs, cur1, keyCount);
				if (cmp == 0) {
					// The lazy value columns are decoded for this row only on a match; the other
					// branch skips them, so every table row advances the buffers exactly once.
					for (int f = keyCount; f < colCount; ++f) {
						bufReaders[f].readObject(objs[f], cur1);
					}

					if (++resultCount > initSize) {
						initSize = ensureSize(newTable, resultCount);
					}

					for (int i = 0; i < len; i++) {
						int idx = fieldIndex1[i];
						if (idx < 0) {
							result[i].set(resultCount, mems2[fieldIndex2[i]], cur2);
						} else {
							result[i].set(resultCount, objs[idx], cur1);
						}
					}

					// With r, each following cursor row with the same key is also paired with this
					// table row, across batch refills. Example: table keys 5, 5 and cursor keys 5,
					// 5, 6: the first table row takes both cursor 5s, then the second table row
					// meets 6 and is passed over.
					if (hasR) { // r选项
						if (++cur2 > len2) {
							cur2 = 1;
							cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
							if (cache == null || cache.length() == 0) {
								eof = true;
								break;
							}

							mems2 = cache.getColDatas();
							len2 = cache.length();
							for (int i = 0; i < keyCount; i++) {
								keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
							}
						}

						while (true) {
							if (0 == compareRows(keys2, cur2, objs, cur1, keyCount)) {
								if (++resultCount > initSize) {
									initSize = ensureSize(newTable, resultCount);
								}

								for (int i = 0; i < len; i++) {
									int idx = fieldIndex1[i];
									if (idx < 0) {
										result[i].set(resultCount, mems2[fieldIndex2[i]], cur2);
									} else {
										result[i].set(resultCount, objs[idx], cur1);
									}
								}

								if (++cur2 <= len2) {
									continue;
								}

								cur2 = 1;
								cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
								if (cache == null || cache.length() == 0) {
									eof = true;
									break;
								}

								mems2 = cache.getColDatas();
								len2 = cache.length();
								for (int i = 0; i < keyCount; i++) {
									keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
								}

							} else {
								break;
							}
						}
					}

					// Moving past the block's last row reads the next block; no block left ends
					// the join.
					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						colReaders = this.colReaders;
						objs = blockArrays;
						if (len1 < 0) {
							eof = true;
							break;
						}
					}

				} else if (cmp > 0) {
					// The cursor key is greater, so this table row has no partner and its lazy
					// values are skipped.
					for (int f = keyCount; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						colReaders = this.colReaders;
						objs = blockArrays;
						if (len1 < 0) {
							eof = true;
							break;
						}
					}
				} else if (cmp < 0) {
					// The cursor key is smaller, so the next cursor row is taken, fetching a batch
					// at the end of one.
					if (++cur2 > len2) {
						cur2 = 1;
						cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
						if (cache == null || cache.length() == 0) {
							eof = true;
							break;
						}

						mems2 = cache.getColDatas();
						len2 = cache.length();

						for (int i = 0; i < keyCount; i++) {
							keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
						}
					}
				}

				// The check runs once per step, so rows added by the r loop can carry a batch past
				// n.
				if (resultCount >= n) {
					break;
				}
			}

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}

		// Positions and the current batch are stored so the next call continues from here.
		savedLen1 = len1;
		blockArrays = objs;
		this.colReaders = colReaders;
		this.bufReaders = bufReaders;
		this.cache = cache;
		cur1Row = cur1;
		cur2Row = cur2;
		// Result columns are cut to the rows written; an empty batch returns null.
		if (resultCount > 0) {
			for (IArray array : result) {
				array.setSize(resultCount);
			}

			return newTable;
		} else {
			return null;
		}
	}

	/**
	 * Type 1 merge join with filters and no expressions: as getType1, but only rows whose
	 * matchFlags entry is true are joined, keys are read through keyColIndex and row-by-row values
	 * start at valueOffset.
	 */
	private Sequence getType1Filter(int n) {
		if (eof || n < 1)
			return null;

		int keyCount = this.keyCount;
		int len = resultStruct.getFieldCount();
		IArray[] keys2 = new IArray[keyCount];
		IArray[] keys1 = savedKeys1;

		if (cache == null || cache.length() == 0) {
			cache = (PureTable) cursor.fetch(ICursor.FETCHCOUNT);
			cur2Row = 1;

			// 首次取数时定位数据块
			if (seekFirst) {
				Object[] objs = new Object[keyCount];
				for (int i = 0; i < keyCount; i++) {
					objs[i] = cache.getFieldValue(1, cursorKeyIndex[i]);
				}
				seekBlock(objs);
				seekFirst = false;
			}
		}

		int cur1 = cur1Row;
		int len1 = savedLen1;
		// No block passing the filters means the join is done.
		if (cur1 == -1) {
			len1 = readNextBlock();
			if (len1 < 0) {
				eof = true;
				return null;
			} else {
				cur1 = cur1Row;
			}

			if (resultArrays == null)
				initResultArrays();
		}

		BlockLinkReader2[] colReaders = this.colReaders;
		int colCount = colReaders.length;
		BufferReader[] bufReaders = this.bufReaders;
		int cur2 = cur2Row;
		PureTable cache = this.cache;
		IArray[] mems2 = cache.getColDatas();
		int len2 = cache.length();
		int[] fieldIndex1 = allIndex;
		int[] fieldIndex2 = cursorIndex;
		int[] keyIndex2 = cursorKeyIndex;
		boolean hasR = hasRepeat;

		ICursor cursor2 = cursor;
		int keyOffset = filterColCount;
		int valueOffset = keyOffset + otherKeyCount;
		int[] keyColIndex = this.keyColIndex;

		IArray[] objs = blockArrays;
		boolean[] matchResult = matchFlags;
		int resultCount = 0;
		int initSize;
		PureTable newTable;
		if (n > INITSIZE) {
			newTable = newResultTable(INITSIZE);
			initSize = INITSIZE;
		} else {
			newTable = newResultTable(n);
			initSize = n;
		}

		IArray[] result = newTable.getColDatas(); // 结果集中各字段值序列

		try {
			for (int i = 0; i < keyCount; i++) {
				keys2[i] = mems2[keyIndex2[i]];
			}

			boolean flag;
			// On the first call keys1 is built and cur1 moved to the first passing row, skipping
			// the lazy values of failing rows.
			if (keys1 == null) {
				keys1 = new IArray[keyCount];
				for (int i = 0; i < keyCount; i++) {
					keys1[i] = objs[keyColIndex[i]];
				}

				while (true) {
					flag = matchResult[cur1];
					if (flag) {
						break;
					}

					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						objs = blockArrays;
						matchResult = matchFlags;
						for (int i = 0; i < keyCount; i++) {
							keys1[i] = objs[keyColIndex[i]];
						}

						if (len1 < 0) {
							eof = true;
							return null;
						}
					}
				}
			}

			joinLoop: while (true) {
				int cmp = compareRows(keys2, cur2, keys1, cur1, keyCount);
				if (cmp == 0) {
					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].readObject(objs[f], cur1);
					}

					if (++resultCount > initSize) {
						initSize = ensureSize(newTable, resultCount);
					}

					for (int i = 0; i < len; i++) {
						int idx = fieldIndex1[i];
						if (idx < 0) {
							result[i].set(resultCount, mems2[fieldIndex2[i]], cur2);
						} else {
							result[i].set(resultCount, objs[idx], cur1);
						}
					}

					// As in getType1, r pairs each following equal cursor row with this table row.
					if (hasR) { // r选项
						if (++cur2 > len2) {
							cur2 = 1;
							cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
							if (cache == null || cache.length() == 0) {
								eof = true;
								break;
							}

							mems2 = cache.getColDatas();
							len2 = cache.length();
							for (int i = 0; i < keyCount; i++) {
								keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
							}
						}

						while (true) {
							if (0 == compareRows(keys2, cur2, keys1, cur1, keyCount)) {
								if (++resultCount > initSize) {
									initSize = ensureSize(newTable, resultCount);
								}

								for (int i = 0; i < len; i++) {
									int idx = fieldIndex1[i];
									if (idx < 0) {
										result[i].set(resultCount, mems2[fieldIndex2[i]], cur2);
									} else {
										result[i].set(resultCount, objs[idx], cur1);
									}
								}

								if (++cur2 <= len2) {
									continue;
								}

								cur2 = 1;
								cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
								if (cache == null || cache.length() == 0) {
									eof = true;
									break;
								}

								mems2 = cache.getColDatas();
								len2 = cache.length();
								for (int i = 0; i < keyCount; i++) {
									keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
								}
							} else {
								break;
							}
						}
					}

					// After a match cur1 moves to the next passing row, skipping failing rows'
					// values; running out of blocks ends the join.
					while (true) {
						if (++cur1 > len1) {
							cur1 = 1;
							len1 = readNextBlock();
							matchResult = matchFlags;
							objs = blockArrays;
							for (int i = 0; i < keyCount; i++) {
								keys1[i] = objs[keyColIndex[i]];
							}

							if (len1 < 0) {
								eof = true;
								break joinLoop;
							}
						}

						flag = matchResult[cur1];
						if (flag) {
							break;
						}

						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f].skipObject();
						}
					}
				} else if (cmp > 0) {
					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					while (true) {
						if (++cur1 > len1) {
							cur1 = 1;
							len1 = readNextBlock();
							matchResult = matchFlags;
							objs = blockArrays;
							for (int i = 0; i < keyCount; i++) {
								keys1[i] = objs[keyColIndex[i]];
							}

							if (len1 < 0) {
								eof = true;
								break joinLoop;
							}
						}

						flag = matchResult[cur1];
						if (flag) {
							break;
						}

						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f].skipObject();
						}
					}
				} else if (cmp < 0) {
					if (++cur2 > len2) {
						cur2 = 1;
						cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
						if (cache == null || cache.length() == 0) {
							eof = true;
							break;
						}

						mems2 = cache.getColDatas();
						len2 = cache.length();

						for (int i = 0; i < keyCount; i++) {
							keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
						}
					}
				}

				if (resultCount >= n) {
					break;
				}
			}

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}

		savedLen1 = len1;
		// keys1 is saved so later calls skip the first-row search.
		savedKeys1 = keys1;
		this.colReaders = colReaders;
		this.bufReaders = bufReaders;
		this.cache = cache;
		cur1Row = cur1;
		cur2Row = cur2;
		blockArrays = objs;

		if (resultCount > 0) {
			for (IArray array : result) {
				array.setSize(resultCount);
			}

			return newTable;
		} else {
			return null;
		}
	}

	/**
	 * Type 1 join with expressions: cursor rows equal to the current table row are collected in
	 * tempTable, and when the next cursor row differs the table row is emitted once through
	 * fillRow, its nodes evaluated over the collected rows. Example: table key 7 and cursor keys
	 * 7, 7, 8 give one row whose sum covers the two 7s. Table rows are used where matchFlags is
	 * null or true.
	 */
	private Sequence getType1Exp(int n) {
		// 必须按关联字段有序时才匹配
		if (eof || n < 1)
			return null;

		int keyCount = this.keyCount;
		int len = resultStruct.getFieldCount();
		IArray[] keys2 = new IArray[keyCount];
		IArray[] keys1 = savedKeys1;

		if (cache == null || cache.length() == 0) {
			cache = (PureTable) cursor.fetch(ICursor.FETCHCOUNT);
			cur2Row = 1;

			// 首次取数时定位数据块
			if (seekFirst) {
				Object[] objs = new Object[keyCount];
				for (int i = 0; i < keyCount; i++) {
					objs[i] = cache.getFieldValue(1, cursorKeyIndex[i]);
				}

				seekBlock(objs);
				seekFirst = false;
			}
		}

		// keys2 is rebuilt from the cache at every call.
		for (int i = 0; i < keyCount; ++i) {
			keys2[i] = cache.getFieldValueArray(cursorKeyIndex[i]);
		}

		int cur1 = cur1Row;
		int len1 = savedLen1;
		if (cur1 == -1) {
			len1 = readNextBlock();
			if (len1 < 0) {
				eof = true;
				return null;
			} else {
				cur1 = cur1Row;
			}

			if (resultArrays == null)
				initResultArrays();
		}

		BlockLinkReader2[] colReaders = this.colReaders;
		int colCount = colReaders.length;
		BufferReader[] bufReaders = this.bufReaders;
		int cur2 = cur2Row;
		PureTable cache2 = cache;
		IArray[] mems2 = cache.getColDatas();
		int len2 = cache.length();
		int[] keyIndex2 = cursorKeyIndex;

		ICursor cursor2 = cursor;
		int keyOffset = filterColCount;
		int valueOffset = keyOffset + otherKeyCount;
		int[] keyColIndex = this.keyColIndex;

		IArray[] objs = blockArrays;
		// cache1 and r expose the current table row to fillRow; both are rebuilt with every new
		// block.
		PureTable cache1 = new PureTable(allStruct, objs);
		PureRecord r = new PureRecord(cache1, cur1);
		int resultCount = 0;
		int initSize;
		PureTable resultTable;
		if (n > INITSIZE) {
			resultTable = newResultTable(INITSIZE);
			initSize = INITSIZE;
		} else {
			resultTable = newResultTable(n);
			initSize = n;
		}

		IArray[] result = resultTable.getColDatas(); // 结果集中各字段值序列
		PureTable tempTable = this.tempTable; // 存放关联上的第二路记录的临时表
		// tempTable is made from the cache structure once and kept across calls, so a group
		// collected in part survives into the next call.
		if (tempTable == null) {
			tempTable = newTempTable(cache);
			this.tempTable = tempTable;
		}

		boolean[] matchResult = matchFlags;
		try {
			if (keys1 == null) {
				keys1 = new IArray[keyCount];
				for (int i = 0; i < keyCount; i++) {
					keys1[i] = objs[keyColIndex[i]];
				}

				while (true) {
					if (matchResult == null || matchResult[cur1]) {
						break;
					}

					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						matchResult = matchFlags;
						objs = blockArrays;
						cache1 = new PureTable(allStruct, objs);
						r.setTable(cache1);
						for (int i = 0; i < keyCount; i++) {
							keys1[i] = objs[keyColIndex[i]];
						}

						if (len1 < 0) {
							eof = true;
							return null;
						}
					}
				}
			}

			joinLoop: while (true) {
				int cmp = compareRows(keys2, cur2, keys1, cur1, keyCount);
				if (cmp == 0) {
					tempTable.newLast(mems2, cur2);
					if (++cur2 > len2) {
						cur2 = 1;
						cache2 = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
						if (cache2 == null || cache2.length() == 0) {
							eof = true;
							break;
						}

						mems2 = cache2.getColDatas();
						len2 = cache2.length();
						for (int i = 0; i < keyCount; i++) {
							keys2[i] = cache2.getFieldValueArray(keyIndex2[i]);
						}
					}

					// The group closes when the next cursor row has another key; the table row is
					// then emitted and cur1 moves to the next passing row.
					if (0 != compareRows(keys2, cur2, keys1, cur1, keyCount)) {
						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f].readObject(objs[f], cur1);
						}

						if (++resultCount > initSize) {
							initSize = ensureSize(resultTable, resultCount);
						}

						r.setRow(cur1);
						fillRow(result, resultCount, tempTable, r, len);

						while (true) {
							if (++cur1 > len1) {
								cur1 = 1;
								len1 = readNextBlock();
								matchResult = matchFlags;
								objs = blockArrays;
								cache1 = new PureTable(allStruct, objs);
								r.setTable(cache1);
								for (int i = 0; i < keyCount; i++) {
									keys1[i] = objs[keyColIndex[i]];
								}

								if (len1 < 0) {
									eof = true;
									break joinLoop;
								}
							}

							if (matchResult == null || matchResult[cur1]) {
								break;
							}

							for (int f = valueOffset; f < colCount; ++f) {
								bufReaders[f].skipObject();
							}
						}
					}
				} else if (cmp < 0) {
					if (++cur2 > len2) {
						cur2 = 1;
						cache2 = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
						if (cache2 == null || cache2.length() == 0) {
							eof = true;
							break;
						}

						mems2 = cache2.getColDatas();
						len2 = cache2.length();
						for (int i = 0; i < keyCount; i++) {
							keys2[i] = cache2.getFieldValueArray(keyIndex2[i]);
						}
					}
				} else if (cmp > 0) {
					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					while (true) {
						if (++cur1 > len1) {
							cur1 = 1;
							len1 = readNextBlock();
							matchResult = matchFlags;
							objs = blockArrays;
							cache1 = new PureTable(allStruct, objs);
							r.setTable(cache1);
							for (int i = 0; i < keyCount; i++) {
								keys1[i] = objs[keyColIndex[i]];
							}

							if (len1 < 0) {
								eof = true;
								break joinLoop;
							}
						}

						if (matchResult == null || matchResult[cur1]) {
							break;
						}

						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f].skipObject();
						}
					}
				}

				// One row is added per closed group, so equality is enough to stop at n.
				if (resultCount == n) {
					break;
				}
			}

			// When the cursor runs out during a group, that last group is still emitted.
			if (eof && tempTable != null && tempTable.length() != 0) { // 输出最后一组关联上的记录
				for (int f = valueOffset; f < colCount; ++f) {
					bufReaders[f].readObject(objs[f], cur1);
				}

				if (++resultCount > initSize) {
					initSize = ensureSize(resultTable, resultCount);
				}

				r.setRow(cur1);
				fillRow(result, resultCount, tempTable, r, len);
			}

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}

		savedLen1 = len1;
		savedKeys1 = keys1;
		this.colReaders = colReaders;
		this.bufReaders = bufReaders;
		this.cache = cache2;
		cur1Row = cur1;
		cur2Row = cur2;
		blockArrays = objs;
		if (resultCount > 0) {
			for (IArray array : result) {
				array.setSize(resultCount);
			}

			return resultTable;
		} else {
			return null;
		}
	}

	/**
	 * Merge join for types other than 1 without filters. An equal pair moves the table row on;
	 * without expressions each pair is emitted, and with r the cursor row also moves on, so pairs
	 * are taken one to one. With expressions and r, the following table rows with the same key
	 * join tempTable and one row per cursor row is emitted through fillRowReversed.
	 */
	private Sequence getJoin(int n) {
		// 必须按关联字段有序时才匹配
		if (eof || n < 1)
			return null;

		if (filters != null)
			return getFilterJoin(n);

		int keyCount = this.keyCount;
		int len = resultStruct.getFieldCount();
		IArray[] keys2 = new IArray[keyCount];

		// keys2 is filled here for a new batch and filled again below from mems2.
		if (cache == null || cache.length() == 0) {
			cache = (PureTable) cursor.fetch(ICursor.FETCHCOUNT);
			cur2Row = 1;
			for (int i = 0; i < keyCount; i++) {
				keys2[i] = cache.getFieldValueArray(cursorKeyIndex[i]);
			}

			// 首次取数时定位数据块
			if (seekFirst) {
				Object[] objs = new Object[keyCount];
				for (int i = 0; i < keyCount; i++) {
					objs[i] = cache.getFieldValue(1, cursorKeyIndex[i]);
				}

				seekBlock(objs);
				seekFirst = false;
			}
		}

		int cur1 = cur1Row;
		int len1 = savedLen1;
		if (cur1 == -1) {
			len1 = readNextBlock();
			cur1 = cur1Row;
			if (resultArrays == null)
				initResultArrays();
		}

		BlockLinkReader2[] colReaders = this.colReaders;
		int colCount = colReaders.length; // 字段的个数，包含非取数表达式的字段
		BufferReader[] bufReaders = this.bufReaders;
		int cur2 = cur2Row;
		PureTable cache = this.cache;
		IArray[] mems2 = cache.getColDatas();
		int len2 = cache.length();
		int[] fieldIndex1 = allIndex;
		int[] fieldIndex2 = cursorIndex;
		int[] keyIndex2 = cursorKeyIndex;

		boolean hasR = hasRepeat;
		boolean hasExps = this.hasExps;
		ICursor cursor2 = cursor;

		IArray[] objs = blockArrays;
		int resultCount = 0;
		int initSize;
		PureTable newTable;
		if (n > INITSIZE) {
			newTable = newResultTable(INITSIZE);
			initSize = INITSIZE;
		} else {
			newTable = newResultTable(n);
			initSize = n;
		}

		IArray[] result = newTable.getColDatas(); // 结果集中各字段值序列
		PureTable tempTable = this.tempTable; // 用于构建的临时序列
		// The temp table takes the structure of the table columns, since it collects table rows.
		if (tempTable == null && hasExps) {
			PureTable cache1 = new PureTable(allStruct, objs);
			tempTable = this.tempTable = newTempTable(cache1);
		}

		PureRecord record2;
		try {
			record2 = new PureRecord(cache, cur2);
			for (int i = 0; i < keyCount; i++) {
				keys2[i] = mems2[keyIndex2[i]];
			}

			while (true) {
				int cmp = compareRows(keys2, cur2, objs, cur1, keyCount);
				if (cmp == 0) {
					for (int f = keyCount; f < colCount; ++f) {
						bufReaders[f].readObject(objs[f], cur1);
					}

					if (++resultCount > initSize) {
						initSize = ensureSize(newTable, resultCount);
					}

					// With expressions the table row goes into tempTable; the result row is
					// written later by fillRowReversed in the r branch.
					if (hasExps) {
						tempTable.newLast(objs, cur1);
					} else {
						for (int i = 0; i < len; i++) {
							int idx = fieldIndex1[i];
							if (idx < 0) {
								result[i].set(resultCount, mems2[fieldIndex2[i]], cur2);
							} else {
								result[i].set(resultCount, objs[idx], cur1);
							}
						}
					}

					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						objs = blockArrays;
						if (len1 < 0) {
							eof = true;
							break;
						}
					}

					if (hasR) { // r选项
						if (hasExps) {
							// Following table rows equal to the cursor key are decoded and added,
							// then the group is evaluated with the cursor row on the compute
							// stack. Example: cursor key 3 and table keys 3, 3, 3 give one row
							// whose sum covers three table rows.
							while (true) {
								if (compareRows(keys2, cur2, objs, cur1, keyCount) != 0) {
									break;
								}

								for (int f = keyCount; f < colCount; ++f) {
									bufReaders[f].readObject(objs[f], cur1);
								}

								tempTable.newLast(objs, cur1);
								if (++cur1 > len1) {
									cur1 = 1;
									len1 = readNextBlock();
									objs = blockArrays;
									if (len1 < 0) {
										eof = true;
										break;
									}
								}
							}
							record2.setRow(cur2);
							fillRowReversed(result, resultCount, tempTable, record2, len); // 复制新字段值
						}

						// The cursor row is consumed, fetching a new batch when needed.
						if (++cur2 > len2) {
							cur2 = 1;
							cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
							record2.setTable(cache);
							if (cache == null || cache.length() == 0) {
								eof = true;
								break;
							}

							mems2 = cache.getColDatas();
							len2 = cache.length();
							for (int i = 0; i < keyCount; i++) {
								keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
							}
						}
					}

				} else if (cmp > 0) {
					for (int f = keyCount; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						objs = blockArrays;
						if (len1 < 0) {
							eof = true;
							break;
						}
					}
				} else if (cmp < 0) {
					if (++cur2 > len2) {
						cur2 = 1;
						cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
						record2.setTable(cache);
						if (cache == null || cache.length() == 0) {
							eof = true;
							break;
						}

						mems2 = cache.getColDatas();
						len2 = cache.length();
						for (int i = 0; i < keyCount; i++) {
							keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
						}
					}
				}

				if (resultCount >= n) {
					break;
				}
			}

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}

		savedLen1 = len1;
		this.colReaders = colReaders;
		this.bufReaders = bufReaders;
		this.cache = cache;
		cur1Row = cur1;
		cur2Row = cur2;
		blockArrays = objs;

		if (resultCount > 0) {
			for (IArray array : result) {
				array.setSize(resultCount);
			}

			return newTable;
		} else {
			return null;
		}
	}

	/**
	 * Same join as getJoin for tables with filters: rows failing the filters are passed over, keys
	 * come through keyColIndex and row-by-row values start at valueOffset.
	 */
	private Sequence getFilterJoin(int n) {
		// 必须按关联字段有序时才匹配
		if (eof || n < 1)
			return null;

		int keyCount = this.keyCount;
		int len = resultStruct.getFieldCount();
		IArray[] keys2 = new IArray[keyCount];
		IArray[] keys1 = savedKeys1;

		if (cache == null || cache.length() == 0) {
			cache = (PureTable) cursor.fetch(ICursor.FETCHCOUNT);
			cur2Row = 1;
			// 首次取数时定位数据块
			if (seekFirst) {
				Object[] objs = new Object[keyCount];
				for (int i = 0; i < keyCount; i++) {
					objs[i] = cache.getFieldValue(1, cursorKeyIndex[i]);
				}

				seekBlock(objs);
				seekFirst = false;
			}
		}

		for (int i = 0; i < keyCount; ++i) {
			keys2[i] = cache.getFieldValueArray(cursorKeyIndex[i]);
		}

		int cur1 = cur1Row;
		int len1 = savedLen1;
		if (cur1 == -1) {
			len1 = readNextBlock();
			if (len1 < 0) {
				eof = true;
				return null;
			} else {
				cur1 = cur1Row;
			}

			if (resultArrays == null)
				initResultArrays();
		}

		BlockLinkReader2[] colReaders = this.colReaders;
		int colCount = colReaders.length; // 字段的个数，包含非取数表达式的字段
		BufferReader[] bufReaders = this.bufReaders;
		int cur2 = cur2Row;
		PureTable cache = this.cache;
		IArray[] mems2 = cache.getColDatas();
		int len2 = cache.length();
		int[] fieldIndex1 = allIndex;
		int[] fieldIndex2 = cursorIndex;
		int[] keyIndex2 = cursorKeyIndex;

		boolean hasR = hasRepeat;
		boolean hasExps = this.hasExps;
		ICursor cursor2 = cursor;
		int keyOffset = filterColCount;
		int valueOffset = keyOffset + otherKeyCount;
		int[] keyColIndex = this.keyColIndex;

		IArray[] objs = blockArrays;
		boolean[] matchResult = matchFlags;
		int resultCount = 0;
		int initSize;
		PureTable newTable;
		if (n > INITSIZE) {
			newTable = newResultTable(INITSIZE);
			initSize = INITSIZE;
		} else {
			newTable = newResultTable(n);
			initSize = n;
		}

		IArray[] result = newTable.getColDatas(); // 结果集中各字段值序列
		PureTable tempTable = this.tempTable; // 存放关联上的定位表记录的临时表
		if (tempTable == null && hasExps) {
			PureTable cache1 = new PureTable(allStruct, objs);
			tempTable = this.tempTable = newTempTable(cache1);
		}

		boolean flag;
		try {
			PureRecord record2;
			if (keys1 == null) {
				keys1 = new IArray[keyCount];
				for (int i = 0; i < keyCount; i++) {
					keys1[i] = objs[keyColIndex[i]];
				}

				while (true) {
					flag = matchResult[cur1];
					if (flag) {
						break;
					}

					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					if (++cur1 > len1) {
						cur1 = 1;
						len1 = readNextBlock();
						objs = blockArrays;
						matchResult = matchFlags;
						for (int i = 0; i < keyCount; i++) {
							keys1[i] = objs[keyColIndex[i]];
						}

						if (len1 < 0) {
							eof = true;
							return null;
						}
					}
				}
			}

			record2 = new PureRecord(cache, cur2);
			for (int i = 0; i < keyCount; i++) {
				keys2[i] = mems2[keyIndex2[i]];
			}

			joinLoop: while (true) {
				int cmp = compareRows(keys2, cur2, keys1, cur1, keyCount);
				if (cmp == 0) {
					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].readObject(objs[f], cur1);
					}

					if (++resultCount > initSize) {
						initSize = ensureSize(newTable, resultCount);
					}

					if (hasExps) {
						tempTable.newLast(objs, cur1);
					} else {
						for (int i = 0; i < len; i++) {
							int idx = fieldIndex1[i];
							if (idx < 0) {
								result[i].set(resultCount, mems2[fieldIndex2[i]], cur2);
							} else {
								result[i].set(resultCount, objs[idx], cur1);
							}
						}
					}

					// After a match cur1 moves to the next passing row; the r handling runs there,
					// once a passing row is found.
					while (true) {
						if (++cur1 > len1) {
							cur1 = 1;
							len1 = readNextBlock();
							objs = blockArrays;
							matchResult = matchFlags;
							for (int i = 0; i < keyCount; i++) {
								keys1[i] = objs[keyColIndex[i]];
							}

							if (len1 < 0) {
								eof = true;
								break joinLoop;
							}
						}

						flag = matchResult[cur1];
						if (flag) {
							if (hasR) { // r选项
								if (hasExps) {
									// Following passing table rows equal to the cursor key join
									// tempTable; failing rows between them are skipped.
									while (true) {
										if (compareRows(keys2, cur2, keys1, cur1, keyCount) != 0) {
											break;
										}

										for (int f = valueOffset; f < colCount; ++f) {
											bufReaders[f].readObject(objs[f], cur1);
										}

										tempTable.newLast(objs, cur1);

										while (true) {
											if (++cur1 > len1) {
												cur1 = 1;
												len1 = readNextBlock();
												matchResult = matchFlags;
												objs = blockArrays;
												for (int i = 0; i < keyCount; i++) {
													keys1[i] = objs[keyColIndex[i]];
												}

												if (len1 < 0) {
													eof = true;
													break joinLoop;
												}
											}

											flag = matchResult[cur1];
											if (flag) {
												break;
											}

											for (int f = valueOffset; f < colCount; ++f) {
												bufReaders[f].skipObject();
											}
										}
									}

									record2.setRow(cur2);
									fillRowReversed(result, resultCount, tempTable, record2, len); // 复制新字段值
								}

								if (++cur2 > len2) {
									cur2 = 1;
									cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
									record2.setTable(cache);
									if (cache == null || cache.length() == 0) {
										eof = true;
										break joinLoop;
									}

									mems2 = cache.getColDatas();
									len2 = cache.length();
									for (int i = 0; i < keyCount; i++) {
										keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
									}
								}
							}

							break;
						}

						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f].skipObject();
						}
					}

				} else if (cmp > 0) {
					for (int f = valueOffset; f < colCount; ++f) {
						bufReaders[f].skipObject();
					}

					while (true) {
						if (++cur1 > len1) {
							cur1 = 1;
							len1 = readNextBlock();
							matchResult = matchFlags;
							objs = blockArrays;
							for (int i = 0; i < keyCount; i++) {
								keys1[i] = objs[keyColIndex[i]];
							}

							if (len1 < 0) {
								eof = true;
								break joinLoop;
							}
						}

						flag = matchResult[cur1];
						if (flag) {
							break;
						}

						for (int f = valueOffset; f < colCount; ++f) {
							bufReaders[f].skipObject();
						}
					}
				} else if (cmp < 0) {
					if (++cur2 > len2) {
						cur2 = 1;
						cache = (PureTable) cursor2.fetch(ICursor.FETCHCOUNT);
						record2.setTable(cache);
						if (cache == null || cache.length() == 0) {
							eof = true;
							break;
						}

						mems2 = cache.getColDatas();
						len2 = cache.length();
						for (int i = 0; i < keyCount; i++) {
							keys2[i] = cache.getFieldValueArray(keyIndex2[i]);
						}
					}
				}

				if (resultCount >= n) {
					break;
				}
			}

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}

		savedLen1 = len1;
		savedKeys1 = keys1;
		this.colReaders = colReaders;
		this.bufReaders = bufReaders;
		this.cache = cache;
		cur1Row = cur1;
		cur2Row = cur2;
		blockArrays = objs;

		if (resultCount > 0) {
			for (IArray array : result) {
				array.setSize(resultCount);
			}

			return newTable;
		} else {
			return null;
		}
	}

	// 按关联字段比较两行
	private int compareRows(IArray[] arrs1, int row1, IArray[] arrs2, int row2, int len) {
		// Compares key columns in order and returns the first non-zero result, so later keys
		// decide only on ties: (1, 5) against (1, 7) is decided by the second key.
		for (int i = 0; i < len; ++i) {
			int cmp = arrs1[i].compareTo(row1, arrs2[i], row2);
			if (cmp != 0) {
				return cmp;
			}
		}

		return 0;
	}

	// 调整结果表各列的大小和容量
	private int ensureSize(PureTable table, int newSize) {
		// Each column is first set to newSize - 1, the rows already written, then given room for
		// newSize rows; the first column's size is returned as the caller's new limit.
		IArray[] arrays = table.getColDatas();
		for (IArray array : arrays) {
			array.setSize(newSize - 1);
			array.ensureCapacity(newSize);
		}

		return arrays[0].size();
	}

	// 把一条结果记录的字段值写入结果集，记录来自定位表，临时表存放关联上的第二路记录
	private void fillRow(IArray[] result, int cur, PureTable tempTable, PureRecord r, int len) {
		// For each result field: a table field from row cur1 of r's table, a cursor field from the
		// first collected row, otherwise its node evaluated with tempTable as the dot-left object.
		// tempTable is reset at the end so the next group starts empty.
		IArray[] datas1 = r.getTable().getColDatas();
		IArray[] datas2 = tempTable.getColDatas();
		int cur1 = r.getRow();
		Node[] nodes = this.nodes;
		int[] fieldIndex1 = allIndex;
		int[] fieldIndex2 = cursorIndex;
		for (int i = 0; i < len; ++i) {
			if (fieldIndex1[i] >= 0) {
				result[i].set(cur, datas1[fieldIndex1[i]], cur1);
			} else if (fieldIndex2[i] >= 0) {
				result[i].set(cur, datas2[fieldIndex2[i]], 1);
			} else {
				Node node = nodes[i];
				node.setDotLeftObject(tempTable);
				result[i].set(cur, node.calculate(ctx));
			}
		}

		tempTable.reset();
	}

	// 与fillRow相反，记录来自第二路游标，临时表存放关联上的定位表记录
	private void fillRowReversed(IArray[] result, int cur, PureTable tempTable, PureRecord r, int len) {
		// Here table fields come from the first collected row and cursor fields from r's row. The
		// cursor record is pushed on the compute stack while a node runs, so the node can name its
		// fields; popping in finally keeps the stack balanced if it throws.
		IArray[] datas2 = r.getTable().getColDatas();
		IArray[] datas1 = tempTable.getColDatas();
		int cur2 = r.getRow();
		Node[] nodes = this.nodes;
		int[] fieldIndex1 = allIndex;
		int[] fieldIndex2 = cursorIndex;
		for (int i = 0; i < len; ++i) {
			if (fieldIndex1[i] >= 0) {
				result[i].set(cur, datas1[fieldIndex1[i]], 1);
			} else if (fieldIndex2[i] >= 0) {
				result[i].set(cur, datas2[fieldIndex2[i]], cur2);
			} else {
				Context ctx = this.ctx;
				Node node = nodes[i];
				node.setDotLeftObject(tempTable);
				ComputeStack stack = ctx.getComputeStack();

				try {
					stack.push(r);
					result[i].set(cur, node.calculate(ctx));
				} finally {
					stack.pop();
				}
			}
		}

		tempTable.reset();
	}

	protected long skipOver(long n) {
		// Skips by fetching and dropping batches of at most FETCHCOUNT rows and returns the rows
		// actually passed, fewer than n when the join ends. Example: n of FETCHCOUNT + 10 makes
		// two get calls.
		long count = 0;
		Sequence data;
		for (long rest = n; rest != 0; rest -= data.length()) {
			if (rest > FETCHCOUNT) {
				data = get(FETCHCOUNT);
			} else {
				data = get((int) rest);
			}

			if (data == null) {
				break;
			}

			count += data.length();
		}

		return count;
	}

	/**
	 * 关闭当前游标
	 */
	public void close() {
		super.close();
		eof = true;
		cache = null;

		// The second cursor is closed too, and the readers are dropped; reset reopens them through
		// openReaders.
		cursor.close();
		try {
			// Only the segment readers are closed here; a failure is rethrown as RQException after
			// finally has cleared the references.
			if (segmentReaders != null) {
				for (ObjectReader reader : segmentReaders) {
					if (reader != null) {
						reader.close();
					}
				}
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			blockLinkReader = null;
			colReaders = null;
			segmentReaders = null;
		}
	}

	/**
	 * Opens the column and segment readers of columns (the ones close drops) and the table's
	 * segment reader.
	 */
	private void openReaders() {
		int colCount = columns.length;
		colReaders = new BlockLinkReader2[colCount];
		segmentReaders = new ObjectReader[colCount];
		for (int i = 0; i < colCount; i++) {
			// Slots for null columns are left without readers.
			if (columns[i] == null) {
				continue;
			}

			colReaders[i] = ColumnMetaDataReader.getColReader(columns[i]);
			segmentReaders[i] = columns[i].getSegmentReader();
		}

		blockLinkReader = ((ColPhyTable) phyTable).getSegmentReader();
	}

	/**
	 * The position state is reset and the readers dropped by close are rebuilt here.
	 */
	public boolean reset() {
		close();
		// After close, the second cursor must reset for this cursor to restart; otherwise false is
		// returned and this cursor stays closed.
		if (!cursor.reset()) {
			return false;
		} else {
			eof = false;
			// cur1Row of -1 makes the next get read the first block again, and cache was cleared
			// by close, so a new batch is fetched. seekFirst keeps its value, so a seek already
			// done is not repeated.
			cur1Row = -1;
			cur2Row = -1;
			blockIndex = 0;
			savedLen1 = 0;
			savedKeys1 = null;
			tempTable = null;
			if (phyTable instanceof ColPhyTable && columns != null) {
				openReaders();
			}
			return true;
		}
	}

	/**
	 * Turns a fetch expression into a node that runs on a sequence: Moves becomes New, a field
	 * name a FieldRef, and sum, count, min, max, avg or top the same-named sequence function with
	 * the same parameters. Other functions and forms give null.
	 */
	private static Node createNode(Expression exp, Context ctx) {
		Node home = exp.getHome();
		Object o = null;
		if (home instanceof Moves) {
			o = new New();
			((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
		} else if (home instanceof UnknownSymbol) {
			o = new FieldRef(exp.getFieldName());
		} else if (home instanceof Function) {
			String fname = ((Function) home).getFunctionName();
			if (fname.equals("sum")) {
				o = new Sum();
				((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
			} else if (fname.equals("count")) {
				o = new Count();
				((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
			} else if (fname.equals("min")) {
				o = new Min();
				((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
			} else if (fname.equals("max")) {
				o = new Max();
				((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
			} else if (fname.equals("avg")) {
				o = new Avg();
				((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
			} else if (fname.equals("top")) {
				o = new com.quatafen.expression.mfn.sequence.Top();
				((Function) o).setParameter(null, ctx, ((Function) exp.getHome()).getParamString());
			}
		}

		return (Node) o;
	}

	/**
	 * 判断是否为没有补文件的列存表
	 * 
	 * @param table
	 *            定位表
	 * @return
	 */
	public static boolean isColTable(Object table) {
		// True only for a ColPhyTable with no modify records; null gives false.
		if (table == null) {
			return false;
		} else if (table instanceof ColPhyTable && ((ColPhyTable) table).getModifyRecords() == null) {
			return true;
		}

		return false;
	}

	// 不支持
	public void setAppendData(Sequence seq) {
	}

	// 不支持分段
	public void setSegment(int startBlock, int endBlock) {
	}

	/**
	 * No table metadata is exposed; this returns null.
	 */
	public PhyTable getTableMetaData() {
		return null;
	}

	// 不支持取块
	protected Sequence getStartBlockData(int n) {
		return null;
	}

	/**
	 * Ignored: batches come from the second cursor through the join paths.
	 */
	public void setCache(Sequence cache) {
	}

	/**
	 * The block range is not tracked here, so the start and end block are reported as 0 and the
	 * setter does nothing.
	 */
	public int getStartBlock() {
		return 0;
	}

	public int getEndBlock() {
		return 0;
	}

	public void setEndBlock(int endBlock) {
	}
}
