/*
 * Turns one table of the query into an executable plan. prepare collects the field nodes used by
 * the where clause, the on-clause condition, grouping, aggregates or select columns, prepares
 * those rooted at this node, and adds the filters to a fresh TableConvertor. execute then either
 * returns the plain cursor or groups it, while unionExecute projects dimension values and
 * aggregate arguments for the query to merge and group. Sub-table aggregates are computed per
 * primary key by SubTableNode, joined onto the main cursor and re-aggregated here. The by fields
 * and their result names are cached in byFieldList and groupByNames.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.op.New;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.expression.Expression;

import java.util.ArrayList;

/**
 * from子句中的表节点，负责把表上的字段、条件、分组和聚合转换成计算并执行
 *
 */
public class TableNode extends ITableNode {
	/**
	 * Aggregate result fields are named _gather1, _gather2 and so on. A sub-table partial result
	 * keeps the same number after SUB_GATHER_PREFIX, because getSubGatherName strips the first
	 * GATHER_PREFIX.length() characters of the field id.
	 */
	private static final String GATHER_PREFIX = "_gather";
	private static final String SUB_GATHER_PREFIX = "_subgather";

	private DQL dql; // 所属的查询，只用于解析时为null
	private Table table; // 逻辑表
	private String aliasName; // 别名
	private ExpNode where; // where条件
	private ArrayList<FieldNode> byFieldList; // by分组字段
	private ArrayList<SubTableNode> subTableList = new ArrayList<SubTableNode>(); // 子表聚合用到的子表
	/**
	 * Cached by getGroupByNames; setByFields clears it so the names are rebuilt for the new list.
	 */
	private String[] groupByNames; // 分组字段在分组结果中的名字

	/**
	 * 只用于解析字段的表节点
	 * @param table 逻辑表
	 */
	public TableNode(Table table) {
		this(null, table, null);
	}

	/**
	 * 查询中的表节点
	 * @param dql 所属的查询
	 * @param table 逻辑表
	 * @param aliasName 别名，可以为null
	 */
	public TableNode(DQL dql, Table table, String aliasName) {
		this.dql = dql;
		this.table = table;
		this.aliasName = aliasName;
	}

	public Table getTable() {
		return table;
	}

	public String getAliasName() {
		if (aliasName == null) {
			return table.getName();
		} else {
			return aliasName;
		}
	}

	/**
	 * 判断名字是否是此表，有别名时只和别名比较
	 * @param name 表名或别名
	 * @return
	 */
	public boolean isEquals(String name) {
		if (aliasName != null) {
			return LogicMetaData.equalSymbol(aliasName, name);
		} else {
			return table.isEquals(name);
		}
	}

	public boolean isTableName(String name) {
		return isEquals(name);
	}

	public ExpNode getWhere() {
		return where;
	}

	public void setWhere(ExpNode where) {
		this.where = where;
	}

	/**
	 * 设置by分组字段
	 * @param byFieldList
	 */
	public void setByFields(ArrayList<FieldNode> byFieldList) {
		this.byFieldList = byFieldList;
		this.groupByNames = null;
	}

	/**
	 * 是否用by分组
	 * @return
	 */
	public boolean hasBy() {
		return byFieldList != null && byFieldList.size() > 0;
	}

	/**
	 * 取分组字段，有on子句而没写by时按维找出对应的字段
	 * @return
	 */
	public ArrayList<FieldNode> getByFieldList() {
		// Derived once and stored. getByFieldIndex reads byFieldList directly and sees these
		// generated fields only after this method has run. The derivation throws if some dimension
		// has no matching field.
		if (byFieldList == null && dql != null && dql.getOn() != null) {
			byFieldList = createDimFields(dql.getOn());
		}
		return byFieldList;
	}

	/**
	 * 取第i个分组字段
	 * @param i 序号，从0开始
	 * @return
	 */
	public FieldNode getByField(int i) {
		ArrayList<FieldNode> list = getByFieldList();
		// An index past the list, or no list at all, is reported as a by/on mismatch.
		if (list == null || i < 0 || i >= list.size()) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.byNotMatchOn") + table.getName());
		}
		return list.get(i);
	}

	/**
	 * 取分组字段的序号
	 * @param fieldNode
	 * @return 不是分组字段时返回-1
	 */
	public int getByFieldIndex(FieldNode fieldNode) {
		if (byFieldList != null) {
			for (int i = 0, size = byFieldList.size(); i < size; i++) {
				if (byFieldList.get(i).isEquals(fieldNode)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 取分组字段在分组结果中的名字，有on子句时是维名
	 * @return
	 */
	public String[] getGroupByNames() {
		if (groupByNames != null) {
			return groupByNames;
		}

		// With an on clause the dimension names are used as they are, whatever the by fields are
		// called.
		if (dql != null && dql.getOn() != null) {
			groupByNames = dql.getOn().getFieldNames();
		} else if (byFieldList == null) {
			groupByNames = new String[0];
		} else {
			int count = byFieldList.size();
			groupByNames = new String[count];
			for (int i = 0; i < count; i++) {
				FieldNode fieldNode = byFieldList.get(i);
				String name = fieldNode.getFieldName();
				// A level suffix keeps levels of the same field apart; field date at level year is
				// named date_year.
				if (fieldNode.getLevelName() != null) {
					name = name + "_" + fieldNode.getLevelName();
				}
				// One pair of surrounding single quotes is stripped, so 'order date' becomes order
				// date. A single quote character alone, of length 1, is left unchanged.
				if (name.length() > 1 && name.charAt(0) == '\'' && name.charAt(name.length() - 1) == '\'') {
					name = name.substring(1, name.length() - 1);
				}

				String uniqueName = name;
				// A duplicate gets a counter from 2 upward, checked only against the names already
				// assigned, so a, a, a become a, a2, a3.
				for (int n = 2; contains(groupByNames, uniqueName, i); n++) {
					uniqueName = name + n;
				}
				groupByNames[i] = uniqueName;
			}
		}
		return groupByNames;
	}

	/**
	 * Only the first count entries are compared, because the later slots are still null while the
	 * names are being filled.
	 */
	private static boolean contains(String[] names, String name, int count) {
		for (int i = 0; i < count; i++) {
			if (name.equals(names[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 取表的所有字段节点，用于select *
	 * @return
	 */
	public ArrayList<FieldNode> getFieldNodeList() {
		ArrayList<FieldNode> list = new ArrayList<FieldNode>();
		FieldList fieldList = table.getFieldList();
		if (fieldList != null) {
			for (Field field : fieldList) {
				list.add(new FieldNode(this, field.getName()));
			}
		}
		return list;
	}

	/**
	 * 取子表节点，同一个子表只生成一个节点
	 * @param subTable 子表
	 * @return
	 */
	public SubTableNode getSubTableNode(Table subTable) {
		// Identity comparison keeps one node per sub-table object, so all aggregates on that
		// sub-table share one grouping pass.
		for (SubTableNode node : subTableList) {
			if (node.getSubTable() == subTable) {
				return node;
			}
		}
		SubTableNode node = new SubTableNode(this, subTable);
		subTableList.add(node);
		return node;
	}

	// 有on子句而没写by时，为每个维找出能转成它的字段
	private ArrayList<FieldNode> createDimFields(DimContainer on) {
		// For each dimension, the first field that is the dimension or has it as its dim wins.
		// Only if there is none is the first field with a level function to it used, together with
		// that level's name. A dimension matching neither way throws.
		ArrayList<FieldNode> list = new ArrayList<FieldNode>();
		for (DimNode dimNode : on.getDimList()) {
			Field dim = dimNode.getDim();
			FieldNode fieldNode = null;
			FieldList fieldList = table.getFieldList();
			if (fieldList != null) {
				// 先找维相同的字段，再找可以用层次函数转换的字段
				for (Field field : fieldList) {
					if (field == dim || field.getDim() == dim) {
						fieldNode = new FieldNode(this, field.getName());
						break;
					}
				}
				if (fieldNode == null) {
					for (Field field : fieldList) {
						LevelFunction level = DQLUtils.getLevel(field, dim);
						if (level != null) {
							fieldNode = new FieldNode(this, field.getName(), null, level.getName());
							break;
						}
					}
				}
			}
			if (fieldNode == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(dimNode.getAliasName() + mm.getMessage("syntax.byNotMatchOn") + table.getName());
			}
			list.add(fieldNode);
		}
		return list;
	}

	// 给聚合节点分配存放结果的字段名
	private static void setGatherFieldIds(ArrayList<GatherNode> gatherNodes) {
		for (int i = 0, size = gatherNodes.size(); i < size; i++) {
			GatherNode gather = gatherNodes.get(i);
			// Ids already assigned are kept. Numbering follows list position, so a third aggregate
			// without an id gets _gather3.
			if (gather.getFieldId() == null) {
				gather.setFieldId(GATHER_PREFIX + (i + 1));
			}
		}
	}

	// 取子表聚合节点所在的子表，不是子表聚合返回null
	private SubTableNode getSubTableNode(GatherNode gather) {
		// An aggregate whose argument resolves on this table counts as a main-table aggregate,
		// even if a sub-table would also match.
		if (gather.getExpNode(this) != null) {
			return null;
		}
		for (SubTableNode node : subTableList) {
			if (gather.getExpNode(node) != null) {
				return node;
			}
		}
		return null;
	}

	// 取on子句中的where条件，维名换成本表的分组字段
	private ExpNode getDimWhere() {
		if (dql == null) {
			return null;
		}
		DimContainer on = dql.getOn();
		if (on == null || on.getWhere() == null) {
			return null;
		}
		NodeArray nodes = on.getWhere();
		// The on condition is rescanned from its token slice with this table, so dimension names
		// resolve to this table's by fields.
		return DQLUtils.scanDimExp(on, nodes.getTokens(), nodes.getStart(), nodes.getNext(), this);
	}

	/**
	 * 准备表的转换：收集用到的字段并生成字段转换对象
	 * @param gatherNodes 查询的所有聚合节点
	 * @param isGroup 是否分组
	 * @param dimWhere on子句的条件
	 */
	private void prepare(ArrayList<GatherNode> gatherNodes, boolean isGroup, ExpNode dimWhere) {
		// Uses dql, which is null for nodes built with the one-argument constructor.
		Context ctx = dql.getContext();
		tableConvertor = new TableConvertor(table, ctx);

		ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>();
		if (where != null) {
			where.listFieldNode(fieldList);
		}
		if (dimWhere != null) {
			dimWhere.listFieldNode(fieldList);
		}

		// Grouping reads the by fields and the aggregate arguments; without grouping, only the
		// fields of the select columns are read.
		if (isGroup) {
			ArrayList<FieldNode> byList = getByFieldList();
			if (byList != null) {
				fieldList.addAll(byList);
			}
			for (GatherNode gather : gatherNodes) {
				ExpNode exp = gather.getExpNode(this);
				if (exp != null) {
					exp.listFieldNode(fieldList);
				}
			}
			// 分组取前几名时选出列在组内计算
			if (gatherNodes.size() == 0 && dql.canUseTopN()) {
				for (Column column : dql.getColumns()) {
					column.listFieldNode(fieldList);
				}
			}
		} else {
			Column[] columns = dql.getColumns();
			if (columns != null) {
				for (Column column : columns) {
					column.listFieldNode(fieldList);
				}
			}
		}

		for (FieldNode fieldNode : fieldList) {
			// Fields rooted at another table node are left to that node. A field rooted at
			// anything other than a table node is rejected.
			if (fieldNode.getStartNode() == this) {
				fieldNode.prepare();
			} else if (!(fieldNode.getStartNode() instanceof ITableNode)) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(fieldNode.getFieldName() + mm.getMessage("syntax.illSelectedField"));
			}
		}

		// Filters are added after analyse; the where and on conditions are added as two separate
		// filters.
		tableConvertor.analyse();

		if (where != null) {
			StringBuffer sb = new StringBuffer();
			where.toExpression(sb);
			tableConvertor.addFilter(new Expression(ctx, sb.toString()), ctx);
		}
		if (dimWhere != null) {
			StringBuffer sb = new StringBuffer();
			dimWhere.toExpression(sb);
			tableConvertor.addFilter(new Expression(ctx, sb.toString()), ctx);
		}
	}

	/**
	 * 检查表上的字段、条件、分组和聚合是否合法
	 * @param gatherNodes 查询的所有聚合节点
	 */
	public void checkValidity(ArrayList<GatherNode> gatherNodes) {
		// Runs the same preparation as execute without building a cursor, so illegal fields and
		// by/on mismatches raise their errors without reading data. Sub-tables are prepared as
		// well.
		setGatherFieldIds(gatherNodes);
		prepare(gatherNodes, dql.hasGroupBy(), getDimWhere());
		for (SubTableNode subTableNode : subTableList) {
			subTableNode.prepare(gatherNodes);
		}
	}

	/**
	 * 单表查询：不分组时返回游标，分组时返回分组结果
	 * @param gatherNodes 查询的所有聚合节点
	 * @return ICursor或Sequence
	 */
	public Object execute(ArrayList<GatherNode> gatherNodes) {
		setGatherFieldIds(gatherNodes);
		boolean isGroup = dql.hasGroupBy();
		prepare(gatherNodes, isGroup, getDimWhere());

		Context ctx = dql.getContext();
		// Sub-table partial results are joined on before grouping, so that getGatherExpression can
		// refer to them as ~._subgatherN.
		ICursor cs = joinSubTables(gatherNodes, ctx);
		if (!isGroup) {
			return cs;
		}

		// 分组表达式
		String[] byNames = getGroupByNames();
		ArrayList<FieldNode> byList = getByFieldList();
		int byCount = byNames.length;
		// Without on, byNames comes from byFieldList, so the sizes agree. With on, the number of
		// dimensions must equal the number of by fields.
		if (byCount > 0 && (byList == null || byList.size() != byCount)) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.byNotMatchOn") + table.getName());
		}

		Expression[] byExps = new Expression[byCount];
		for (int i = 0; i < byCount; i++) {
			StringBuffer sb = new StringBuffer();
			byList.get(i).toExpression(sb);
			byExps[i] = new Expression(ctx, sb.toString());
		}

		// 聚合表达式
		Expression[] gatherExps;
		String[] gatherNames;
		// Top-N without aggregates computes one expression supplied by the query in each group,
		// under the bare prefix name.
		if (gatherNodes.size() == 0 && dql.canUseTopN()) {
			gatherExps = new Expression[] { new Expression(ctx, dql.getTopExpression()) };
			gatherNames = new String[] { GATHER_PREFIX };
		} else {
			int gatherCount = gatherNodes.size();
			gatherExps = new Expression[gatherCount];
			gatherNames = new String[gatherCount];
			for (int i = 0; i < gatherCount; i++) {
				GatherNode gather = gatherNodes.get(i);
				gatherNames[i] = gather.getFieldId();
				gatherExps[i] = new Expression(ctx, getGatherExpression(gather));
			}
		}

		// Grouping with neither keys nor aggregates has nothing to compute and is rejected.
		if (byCount == 0 && gatherExps.length == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.illSelectedField"));
		}

		return cs.groups(byExps, byNames, gatherExps, gatherNames, null, ctx);
	}

	// 本表上的聚合表达式，子表聚合对按主键汇总好的值再聚合
	private String getGatherExpression(GatherNode gather) {
		SubTableNode subTableNode = getSubTableNode(gather);
		StringBuffer sb = new StringBuffer();
		if (subTableNode == null) {
			gather.setCurrentTable(this);
			gather.toExpression(sb);
		} else {
			// Partial results are aggregated again. sum and count combine by sum, so per-key
			// counts 2 and 3 give 5, while max and min reuse their own function.
			sb.append(getRegatherFunction(gather.getFnName()));
			sb.append("(~.");
			sb.append(getSubGatherName(gather));
			sb.append(')');
		}
		return sb.toString();
	}

	// 对部分聚合的结果再聚合时使用的函数
	private static String getRegatherFunction(String fnName) {
		if (fnName.equals("sum") || fnName.equals("count")) {
			return "sum";
		} else if (fnName.equals("max") || fnName.equals("min")) {
			return fnName;
		} else {
			// Any other function, such as avg, is rejected, both here and in unionExecute.
			MessageManager mm = ParseMessage.get();
			throw new RQException(fnName + mm.getMessage("syntax.invalidSubTableGather"));
		}
	}

	private static String getSubGatherName(GatherNode gather) {
		// Field id _gather2 gives _subgather2.
		return SUB_GATHER_PREFIX + gather.getFieldId().substring(GATHER_PREFIX.length());
	}

	// 生成表的游标，子表聚合时把子表按主表主键汇总后关联到主表上
	private ICursor joinSubTables(ArrayList<GatherNode> gatherNodes, Context ctx) {
		ArrayList<Sequence> dataList = new ArrayList<Sequence>();
		ArrayList<String[]> nameList = new ArrayList<String[]>();
		for (SubTableNode subTableNode : subTableList) {
			ArrayList<GatherNode> subGathers = new ArrayList<GatherNode>();
			for (GatherNode gather : gatherNodes) {
				if (getSubTableNode(gather) == subTableNode) {
					subGathers.add(gather);
				}
			}
			// Sub-tables with no aggregate in this query are not read.
			if (subGathers.size() == 0) {
				continue;
			}

			int gatherCount = subGathers.size();
			String[] names = new String[gatherCount];
			for (int i = 0; i < gatherCount; i++) {
				names[i] = getSubGatherName(subGathers.get(i));
			}
			dataList.add(subTableNode.gather(subGathers, names));
			nameList.add(names);
		}

		int joinCount = dataList.size();
		if (joinCount == 0) {
			// With no join needed, the cursor of the prepared main table is returned directly.
			return tableConvertor.cursor(false);
		}

		// 子表按主表的主键关联
		String[] keys = tableConvertor.getPrimaryKey();
		int keyCount = keys.length;
		for (String key : keys) {
			// The key fields are selected so the join can match on them even if the query does not
			// use them.
			tableConvertor.addSelectField(key);
		}
		ICursor cs = tableConvertor.cursor(false);

		Expression[][] fkExps = new Expression[joinCount][];
		Sequence[] dimTables = new Sequence[joinCount];
		Expression[][] keyExps = new Expression[joinCount][];
		Expression[][] dimExps = new Expression[joinCount][];
		String[][] dimNames = new String[joinCount][];
		for (int j = 0; j < joinCount; j++) {
			fkExps[j] = new Expression[keyCount];
			keyExps[j] = new Expression[keyCount];
			for (int k = 0; k < keyCount; k++) {
				// Each join matches the main row's key fields, in order, against the first
				// keyCount columns of the grouped sub-table result, which gather lays out as keys
				// followed by aggregates.
				fkExps[j][k] = new Expression(ctx, "~." + FieldConvertor.getFieldRefExp(keys[k]));
				keyExps[j][k] = new Expression(ctx, "#" + (k + 1));
			}

			String[] names = nameList.get(j);
			dimTables[j] = dataList.get(j);
			dimNames[j] = names;
			dimExps[j] = new Expression[names.length];
			for (int i = 0; i < names.length; i++) {
				// The aggregate values follow the keys, so with 2 keys the first aggregate is
				// column #3; they are added under the _subgather names.
				dimExps[j][i] = new Expression(ctx, "#" + (keyCount + i + 1));
			}
		}
		return (ICursor)cs.join(null, null, fkExps, dimTables, keyExps, dimExps, dimNames, null, ctx);
	}

	/**
	 * 多表合并查询：返回由维值和聚合参数值构成的游标，由查询再合并分组
	 * @param gatherNodes 查询的所有聚合节点
	 * @return 游标
	 */
	public ICursor unionExecute(ArrayList<GatherNode> gatherNodes) {
		DimContainer on = dql.getOn();
		if (on == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("lessOn"));
		}

		setGatherFieldIds(gatherNodes);
		// Always prepared as grouped, because the query merges and groups the rows of all tables.
		prepare(gatherNodes, true, getDimWhere());
		Context ctx = dql.getContext();
		ICursor cs = joinSubTables(gatherNodes, ctx);

		String[] byNames = on.getFieldNames();
		int byCount = byNames.length;
		int gatherCount = gatherNodes.size();
		Expression[] exps = new Expression[byCount + gatherCount];
		String[] names = new String[byCount + gatherCount];
		for (int i = 0; i < byCount; i++) {
			StringBuffer sb = new StringBuffer();
			getByField(i).toExpression(sb);
			exps[i] = new Expression(ctx, sb.toString());
			names[i] = byNames[i];
		}

		for (int i = 0; i < gatherCount; i++) {
			GatherNode gather = gatherNodes.get(i);
			StringBuffer sb = new StringBuffer();
			ExpNode exp = gather.getExpNode(this);
			SubTableNode subTableNode = getSubTableNode(gather);
			if (exp != null) {
				exp.toExpression(sb);
			} else if (subTableNode != null) {
				// Called only for its check, so an aggregate that cannot be aggregated again fails
				// here too. The raw per-key partial value is emitted for the query to aggregate.
				getRegatherFunction(gather.getFnName());
				sb.append("~.");
				sb.append(getSubGatherName(gather));
			} else {
				// An aggregate that belongs to another table gets a null column, so every table
				// yields the same column layout.
				sb.append("null");
			}
			exps[byCount + i] = new Expression(ctx, sb.toString());
			names[byCount + i] = gather.getFieldId();
		}

		New newOp = new New(exps, names, null);
		cs.addOperation(newOp, ctx);
		return cs;
	}

	/**
	 * 表节点只和自身相等
	 */
	public boolean isEquals(INode node) {
		return node == this;
	}

	DQL getDQL() {
		return dql;
	}
}
