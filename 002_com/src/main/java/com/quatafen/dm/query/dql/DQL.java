package com.quatafen.dm.query.dql;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ConjxCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MultipathCursors;
import com.quatafen.dm.op.New;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.expression.Expression;
import com.quatafen.util.CursorUtil;

import java.util.ArrayList;
import java.util.List;

public class DQL {
	private static final String TEMP_PARAM_PREFIX = "dql_temp_param_";
	private LogicMetaData metaData = null; // 高级目录
	private Context context = null; // 计算上下文
	private String dql;
	private List<Object> paramList;
	private Token[] tokens = null;

	private int limit = -1; // Limit
	private int offset = 0; // Offset
	private int topN = -1; //【TOP N】

	private Column[] columns;
	private DimContainer onClause;
	private From fromClause;
	private ExpNode havingExp;
	private OrderBy orderBy;
	private ArrayList<GatherNode> gatherNodes = new ArrayList<GatherNode>();
	private DataStruct dataStruct;
	private Object result;
	private boolean hasDim = false;

	public DQL(LogicMetaData lmd, String dql, List<Object> paramList) {
		this(lmd, lmd.getContext(), dql, paramList);
	}

	public DQL(LogicMetaData lmd, Context ctx, String dql, List<Object> paramList) {
		if (paramList != null && paramList.size() > 0) {
			long now = System.currentTimeMillis();
			String prefix = TEMP_PARAM_PREFIX + now + "_";
			int seq = 1;
			ctx = new Context(ctx);
			for (Object val : paramList) {
				Param param = new Param(prefix + seq, (byte) 0, val);
				ctx.addParam(param);
				seq++;
			}
		}
		this.metaData = lmd;
		this.context = ctx;
		this.dql = dql;
		this.paramList = paramList;
	}

	public DimContainer getOn() {
		return onClause;
	}

	public int getParallel() {
		return Env.getCursorParallelNum();
	}

	private DataStruct buildDataStruct() {
		if (dataStruct == null) {
			ArrayList<String> nameList = new ArrayList<String>();
			if (onClause != null) {
				this.hasDim = true;
				ArrayList<DimNode> dimList = onClause.getDimList();
				for (DimNode dim : dimList) {
					nameList.add(dim.getAliasName());
				}
			}
			for (Column column : columns) {
				nameList.add(column.getAliasName());
			}
			String[] names = new String[nameList.size()];
			nameList.toArray(names);
			dataStruct = new DataStruct(names);
		}
		return dataStruct;
	}

	public void checkValidity() {
		prepareParse();

		// 检查是否有非法的from表达式
		ArrayList<TableNode> tableList = fromClause.getTableList();
		for (TableNode tableNode : tableList) {
			tableNode.checkValidity(gatherNodes);
		}

		if (hasGroupBy()) {
			boolean hasFieldNode = false;
			for (Column column : columns) {
				if (column.isFieldNode()) {
					hasFieldNode = true;
					break;
				} else if (!column.isGatherNode()) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.illSelectedField"));
				}
			}
			if (hasFieldNode) {
				String[] byFields = fromClause.getTableNode(0).getGroupByNames();
				Table groupsResult = new Table(byFields);
				com.quatafen.dm.query.metadata.Table tempTable = createGroupTempTable(groupsResult);
				TempTableNode tempTableNode = new TempTableNode(this, tempTable);
				for (Column column : columns) {
					column.changeDimField(tempTableNode);
				}
			}
		}
	}

	// 执行
	public Object execute() {
		if (result != null) {
			return result;
		}

		prepareParse();

		ArrayList<TableNode> tableList = fromClause.getTableList();
		if (tableList.size() == 1) {
			executeSingleTable(tableList.get(0));
		} else {
			executeMultiTable(tableList);
		}
		if (result == null) {
			// 返回空表
			result = new Table(buildDataStruct());
			return result;
		}

		if (orderBy != null && !canUseTopN()) {
			result = orderBy.sort(result, context);
		}
		if (limit != -1 || offset > 0) {
			if (result instanceof Sequence) {
				Sequence sequence = (Sequence) result;
				int start = 1;
				int next = sequence.length() + 1;
				int end = next;
				if (offset > 0) {
					start += offset;
				}
				if (limit != -1) {
					end = start + limit;
					if (end > next) {
						end = next;
					}
				}
				if (start < end) {
					result = sequence.get(start, end);
				} else {
					result = null;
				}
			} else {
				ICursor cs = (ICursor) result;
				if (offset > 0) {
					cs.skip(offset);
				}
				if (limit != -1) {
					result = cs.fetch(limit);
				}

			}
		}
		if (result == null) {
			result = new Table(buildDataStruct());
		} else if (result instanceof ICursor) {
			((ICursor) result).setDataStruct(buildDataStruct());
		}
		return result;
	}

	// 根据分组的返回值，生成临时维表
	private com.quatafen.dm.query.metadata.Table createGroupTempTable(Sequence groupsResult) {
		TableNode tableNode = fromClause.getTableNode(0);
		String[] fieldNames = tableNode.getGroupByNames();
		int dcount = fieldNames.length;

		// 在维的字段上加入维
		Field[] dims = new Field[dcount];
		if (onClause != null) { // on
			ArrayList<DimNode> dimList = onClause.getDimList();
			for (int i = 0; i < dcount; i++) {
				dims[i] = dimList.get(i).getDim();
			}
		} else { // from+by
			ArrayList<FieldNode> fieldList = tableNode.getByFieldList();
			for (int i = 0; i < dcount; i++) {
				IField field = fieldList.get(i).getField();
				dims[i] = field.getDim();
			}
		}

		com.quatafen.dm.query.metadata.Table table = new com.quatafen.dm.query.metadata.Table();
		table.setSourceObject(groupsResult);

		FieldList fieldList = table.getFieldList();
		for (int i = 0; i < dcount; i++) {
			Field field = new Field();
			field.setTable(table);
			field.setPrimary(true);
			field.setName(fieldNames[i]);
			field.setSource(fieldNames[i]);
			field.setDim(dims[i]);
			fieldList.add(field);
		}
		table.setPKFieldList(fieldList);
		return table;
	}

	// 把groupsResult转换为结果表
	private Table buildResultTable(Sequence groupsResult) {
		DataStruct ds = buildDataStruct();
		if (groupsResult == null || groupsResult.length() == 0) {
			return new Table(ds);
		}

		int fcount = ds.getFieldCount();
		Context ctx = getContext();
		Expression[] exps = new Expression[fcount];
		int findex = 0;

		// 以on方式的查询，维字段使用#1 #2等作为字段表达式
		if (hasDim) {
			int dcount = onClause.getDimCount();
			for (int i = 1; i <= dcount; i++) {
				exps[findex++] = new Expression(ctx, "#" + i);
			}
		}

		if (canUseTopN()) {
			// 在已有维的基础上创建结果集
			for (Column column : columns) {
				StringBuffer sb = new StringBuffer();
				column.toExpression(sb);
				exps[findex++] = new Expression(ctx, sb.toString());
			}
			return groupsResult.newTable(ds, exps, null, ctx);
		}

		boolean hasFieldNode = false;
		for (Column column : columns) {
			if (column.isFieldNode()) {
				hasFieldNode = true;
				break;
			}
		}
		if (hasFieldNode) { // 生成分组的中间临时表
			com.quatafen.dm.query.metadata.Table tempTable = createGroupTempTable(groupsResult);
			TempTableNode tempTableNode = new TempTableNode(this, tempTable);
			for (Column column : columns) {
				column.changeDimField(tempTableNode);
			}
			groupsResult = tempTableNode.analyse();
		}
		for (Column column : columns) {
			StringBuffer sb = new StringBuffer();
			column.toFinalExpression(sb);
			exps[findex++] = new Expression(ctx, sb.toString());
		}
		return groupsResult.newTable(ds, exps, null, ctx);
	}

	private void executeMultiTable(ArrayList<TableNode> tableList) {
		if (topN > 0) {
			limit = topN;
		}

		int tableCount = tableList.size();
		ICursor[] cursors = new ICursor[tableCount];
		for (int i = 0; i < tableCount; i++) {
			TableNode tableNode = tableList.get(i);
			cursors[i] = tableNode.unionExecute(gatherNodes);
		}
		ICursor cs;
		int parallel = getParallel();
		if (parallel > 1) {
			// 构造多路游标
			ArrayList<ICursor>[] lists = new ArrayList[parallel];
			for (int i = 0; i < parallel; i++) {
				lists[i] = new ArrayList<ICursor>();
			}
			for (ICursor cursor : cursors) {
				if (cursor instanceof MultipathCursors) {
					ICursor[] subCursors = ((MultipathCursors) cursor).getCursors();
					for (int p = 0; p < subCursors.length; p++) {
						lists[p].add(subCursors[p]);
					}
				} else {
					lists[0].add(cursor);
				}
			}
			int pathCount = parallel;
			// 遇到没有游标的路时截断路数
			for (int i = 0; i < parallel; i++) {
				if (lists[i].size() == 0) {
					pathCount = i;
					break;
				}
			}
			if (pathCount > 1) {
				ConjxCursor[] conjCursors = new ConjxCursor[pathCount];
				for (int p = 0; p < pathCount; p++) {
					ICursor[] curCursors = new ICursor[lists[p].size()];
					lists[p].toArray(curCursors);
					conjCursors[p] = new ConjxCursor(curCursors);
				}
				cs = new MultipathCursors(conjCursors, context);
			} else {
				cs = new ConjxCursor(cursors);
			}
		} else {
			cs = new ConjxCursor(cursors);
		}

		int gatherCount = gatherNodes.size();
		String[] byNames = onClause.getFieldNames();
		int byCount = byNames.length;
		Expression[] byExps = new Expression[byCount];
		for (int i = 0; i < byCount; i++) {
			byExps[i] = new Expression(context, "~." + byNames[i]);
		}

		Expression[] gatherExps = null;
		String[] gatherNames = null;
		if (gatherCount > 0) {
			gatherExps = new Expression[gatherCount];
			gatherNames = new String[gatherCount];
			for (int i = 0; i < gatherCount; i++) {
				GatherNode node = gatherNodes.get(i);
				gatherNames[i] = node.getFieldId();
				String exp = node.getFnName() + "(#" + (byCount + i + 1) + ")";
				gatherExps[i] = new Expression(context, exp);
			}
		}
		
		Sequence sequence = cs.groups(byExps, byNames, gatherExps, gatherNames, null, context);
		if (havingExp != null) {
			StringBuffer sb = new StringBuffer();
			havingExp.toFinalExpression(sb);
			Expression exp = new Expression(context, sb.toString());
			sequence = (Sequence) sequence.select(exp, "t", context);
		}
		result = buildResultTable(sequence);
	}

	// 以维为键，合并各个表的聚合值。join: "LEFT"-左联接; "FULL"-全外联接; 其它-内联接
	static Table mergeJoinTables(Table[] tables, int dcount, String joinType) {
		int type = 0;
		if (joinType != null) {
			if (joinType.equalsIgnoreCase("LEFT")) {
				type = 1;
			} else if (joinType.equalsIgnoreCase("FULL")) {
				type = 2;
			}
		}

		int tableCount = tables.length;
		int[] gatherCounts = new int[tableCount];
		Expression[][] exps = new Expression[tableCount][];
		String[] names = new String[tableCount];
		Context ctx = new Context();

		ArrayList<String> nameList = new ArrayList<String>();
		for (int t = 0; t < tableCount; t++) {
			DataStruct ds = tables[t].dataStruct();
			int fcount = ds.getFieldCount();
			if (t == 0) { // 第一个表要包含维字段所有字段名
				for (int f = 0; f < fcount; f++) {
					nameList.add(ds.getFieldName(f));
				}
			} else { // 其余的表只包含非维字段的名字
				for (int f = dcount; f < fcount; f++) {
					nameList.add(ds.getFieldName(f));
				}
			}

			names[t] = "t" + (t + 1);
			gatherCounts[t] = fcount - dcount;

			Expression[] curExps = new Expression[dcount];
			exps[t] = curExps;
			for (int d = 0; d < dcount; d++) {
				curExps[d] = new Expression(ctx, "#" + (d + 1));
			}
		}

		Table joinResult = CursorUtil.mergeJoin(tables, exps, names, type, ctx);

		// 整理结果表
		int resultLen = joinResult.length();
		String[] resultNames = new String[nameList.size()];
		nameList.toArray(resultNames);
		Table table = new Table(resultNames, resultLen);
		for (int i = 1; i <= resultLen; i++) {
			BaseRecord r = (BaseRecord) joinResult.get(i);
			BaseRecord tr = table.newLast();
			boolean isDimSet = false; // 维字段是否已经设置
			int findex = 0;
			for (int t = 0; t < tableCount; t++) {
				BaseRecord cur = (BaseRecord) r.getNormalFieldValue(t);
				if (cur != null) {
					if (t == 0) { // 设置所有字段
						tr.set(cur);
						findex = cur.getFieldCount();
					} else { // 只设置非维字段
						int fcount = cur.getFieldCount();
						for (int f = dcount; f < fcount; f++) {
							tr.setNormalFieldValue(findex++, cur.getNormalFieldValue(f));
						}
						if (!isDimSet) {
							for (int f = 0; f < dcount; f++) {
								tr.setNormalFieldValue(f, cur.getNormalFieldValue(f));
							}
						}
					}
					isDimSet = true;
				} else { // 这一个表的值为空
					findex += gatherCounts[t];
					if (t == 0) {
						findex += dcount;
					}
				}
			}
		}

		return table;
	}

	private void executeSingleTable(TableNode tableNode) {
		result = tableNode.execute(gatherNodes);
		if (topN > 0 && !canUseTopN()) {
			limit = topN;
		}

		if (hasGroupBy()) {
			if (havingExp != null) {
				StringBuffer sb = new StringBuffer();
				havingExp.toFinalExpression(sb);
				Expression exp = new Expression(context, sb.toString());
				result = ((Sequence) result).select(exp, "t", context);
			}
			result = buildResultTable((Sequence) result);
		} else {
			if (havingExp != null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + "having");
			}
			Column[] columnNodes = columns;
			int colCount = columnNodes.length;
			ICursor cs = (ICursor) result;
			Expression[] exps = new Expression[colCount];
			String[] names = new String[colCount];
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < colCount; i++) {
				names[i] = columnNodes[i].getAliasName();
				ExpNode expNode = columnNodes[i].getExpNode();
				expNode.toExpression(sb);
				exps[i] = new Expression(context, sb.toString());
				sb.setLength(0);
			}
			New newOp = new New(exps, names, null);
			cs.addOperation(newOp, context);
		}
	}

	private void prepareParse() {
		if (tokens != null) {
			return;
		}

		tokens = Tokenizer.parse(dql);
		// 将参数设置到DQL的令牌中。比如：?1改写成临时参数名
		if (paramList != null && paramList.size() > 0) {
			ParamList params = context.getParamList();
			for (Token token : tokens) {
				if (token.getType() == '?') {
					int seq = Integer.parseInt(token.getString());
					if (seq > params.count()) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("function.paramError") + token.getPos());
					}
					Param param = params.get(seq - 1);
					token.setString(param.getName());
				}
			}
		}

		parseSelect(tokens, 0, tokens.length);
		buildDataStruct();
	}

	boolean hasGroupBy() {
		return gatherNodes.size() != 0 || onClause != null || fromClause.getTableNode(0).hasBy();
	}

	private void parseSelect(Token[] tokens, int start, int next) {
		if (tokens[start].isKeyWord("SELECT")) {
			if (++start >= next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		start = parseTop(tokens, start, next);

		int colStart = start;
		int colEnd = -1;
		while (start < next) {
			Token token = tokens[start];
			if (token.isKeyWord("ON")) {
				colEnd = start;
				start = parseOn(tokens, start, next);
				break;
			} else if (token.isKeyWord("FROM")) {
				colEnd = start;
				break;
			} else if (token.getType() == '(') {
				start = Tokenizer.scanParen(tokens, start, next);
			}
			start++;
		}

		if (start == next || !tokens[start].isKeyWord("FROM")) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("lessTable"));
		}
		start = parseFrom(tokens, start, next);

		// 解析选出列
		parseColumns(tokens, colStart, colEnd);

		if (start < next && tokens[start].isKeyWord("HAVING")) {
			start++;
			int havingNext = scanHavingEnd(tokens, start, next);
			havingExp = parseExpNode(tokens, start, havingNext);
			start = havingNext;
		}

		if (start < next && tokens[start].isKeyWord("ORDER")) {
			start = parseOrderBy(tokens, start, next);
		}

		if (start < next) {
			if (tokens[start].isKeyWord("LIMIT")) {
				parseLimit(tokens, start, next);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		}
	}

	private int parseTop(Token[] tokens, int start, int next) {
		Token token = tokens[start];
		if (token.isKeyWord("TOP")) {
			if (++start >= next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + token.getString());
			}
			try {
				topN = Integer.parseInt(tokens[start].getString());
				if (++start >= next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + token.getString());
				}
			} catch (NumberFormatException nfe) {
				topN = 0;
			}
		}
		return start;
	}

	private int parseOn(Token[] tokens, int start, int next) {
		onClause = new DimContainer();
		if (++start == next || tokens[start].getType() != '\u0001') { // 没找到维表
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getString());
		}

		Token token;
		while (true) {
			token = tokens[start];
			if (token.getType() == '\u0001') {
				String tableName = token.getString();

				com.quatafen.dm.query.metadata.Table table = metaData.getDim(tableName);
				if (table == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownDim") + token.getPos());
				}
				// 维表只能有一个主键字段
				if (table.getPKCount() != 1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownDim") + token.getPos());
				}

				String aliasName = null; // 别名
				if (++start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + token.getPos());
				}

				if (tokens[start].isKeyWord("AS")) {
					if (++start == next || tokens[start].getType() != '\u0001') {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}
					aliasName = tokens[start].getString();
					if (++start == next || tokens[start].getType() == '\u0001') { // 别名后面只能是,或者from
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}
				} else if (tokens[start].getType() == '\u0001') {
					aliasName = tokens[start].getString();
					if (++start == next || tokens[start].getType() == '\u0001') { // 别名后面只能是,或者from
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}
				}
				onClause.addDim(table, aliasName);
			} else if (token.isComma()) {
				if (++start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + token.getPos());
				}
			} else {
				break;
			}
		}

		// 取得Where部分的表达式
		if (token.isKeyWord("WHERE")) {
			start++;
			int whereNext = Tokenizer.scanKeyWord("FROM", tokens, start, next);
			if (whereNext == -1) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("lessTable"));
			}
			NodeArray exp = new NodeArray(tokens, start, whereNext);
			onClause.setWhere(exp);
			return whereNext; // 返回from关键字的位置
		} else if (token.isKeyWord("FROM")) {
			return start; // 返回from关键字的位置
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + token.getPos());
		}
	}

	private static int scanWhereEnd(Token[] tokens, int start, int next) {
		while (start < next) {
			// 将from子句中的括号内容都跳过，避免关键字误判
			Token token = tokens[start];
			if (token.isKeyWord()) {
				if (token.equals("BY") || token.equals("JOIN") || token.isFromEnd()) {
					return start;
				}
			} else if (token.getType() == '(') { // 跳过括号
				start = Tokenizer.scanParen(tokens, start, next);
			}
			start++;
		}
		return next;
	}

	private int parseFrom(Token[] tokens, int start, int next) {
		fromClause = new From();
		if (++start == next || tokens[start].getType() != '\u0001') { // 没找到表
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		Token token;
		while (true) {
			token = tokens[start];
			if (token.getType() == '\u0001') {
				String tableName = token.getString();

				com.quatafen.dm.query.metadata.Table table = metaData.getTableByName(tableName);
				if (table == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownTable") + token.getPos());
				}

				if (++start == next) { // from 的最后一个表，就退出
					TableNode tableNode = new TableNode(this, table, null);
					fromClause.addTable(tableNode);
					return start;
				}

				String aliasName = null; // 别名
				if (tokens[start].isKeyWord("AS")) {
					if (++start == next || tokens[start].getType() != '\u0001') {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}
					aliasName = tokens[start].getString();
					start++;
				} else if (tokens[start].getType() == '\u0001') {
					aliasName = tokens[start].getString();
					start++;
				}

				TableNode tableNode = new TableNode(this, table, aliasName);
				if (start < next && tokens[start].isKeyWord("WHERE")) {
					if (++start == next) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}
					int end = scanWhereEnd(tokens, start, next);
					ExpNode where = DQLUtils.scanExp(tableNode, tokens, start, end);
					tableNode.setWhere(where);
					start = end;
				}

				// 设置【by】分组的字段
				if (start < next && tokens[start].isKeyWord("BY")) {
					ArrayList<FieldNode> byFieldList = new ArrayList<FieldNode>();
					start++;
					int fieldEnd = start;
					while (fieldEnd != next && !tokens[fieldEnd].isKeyWord()) {
						if (tokens[fieldEnd].isComma()) { // 逗号是分组中的字段分隔符
							if (start == fieldEnd) {
								MessageManager mm = ParseMessage.get();
								throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
							}
							FieldNode fieldNode = DQLUtils.scanTableField(tableNode, tokens, start, fieldEnd);
							byFieldList.add(fieldNode);
							fieldEnd++;
							start = fieldEnd;
						} else {
							fieldEnd++;
						}
					}
					// 处理最后一个字段
					if (start == fieldEnd) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
					}
					FieldNode fieldNode = DQLUtils.scanTableField(tableNode, tokens, start, fieldEnd);
					byFieldList.add(fieldNode);
					start = fieldEnd;
					tableNode.setByFields(byFieldList);
				}

				fromClause.addTable(tableNode);

				if (start == next) { // from 的最后一个表，就退出
					return start;
				}
			} else if (token.isKeyWord("UNION")) {
				// union要求有【on】，否则报错：未找到【on维表】定义。
				if (onClause == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("lessOn"));
				}
				if (++start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + token.getPos());
				}
			} else {
				break;
			}
		}

		if (token.isFromEnd()) {
			return start;
		}
		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("syntax.error") + token.getPos());
	}

	private void parseColumns(Token[] tokens, int start, int next) {
		ArrayList<Column> columnList = new ArrayList<Column>();
		while (start < next) {
			// 先找逗号
			int comma = Tokenizer.scanComma(tokens, start, next);
			if (comma >= 0) {
				if (start < comma) {
					parseColumn(tokens, start, comma, columnList);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
				start = comma + 1;
				if (start == next) { // 逗号后面没有字段
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			} else {
				parseColumn(tokens, start, next, columnList);
				break;
			}
		}

		// 检查字段节点
		int size = columnList.size();
		if (size == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}
		columns = new Column[size];
		columnList.toArray(columns);
	}

	private void parseColumn(Token[] tokens, int start, int next, ArrayList<Column> columnList) {
		if (start + 1 == next && tokens[start].equals("*")) {
			if (fromClause.isSingleTable()) {
				ArrayList<FieldNode> list = fromClause.getTableNode(0).getFieldNodeList();
				for (FieldNode fieldNode : list) {
					ExpNode expNode = new ExpNode(new INode[] { fieldNode });
					Column column = new Column(expNode, null);
					columnList.add(column);
				}
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		} else if (start + 3 == next && tokens[start + 1].getType() == '.' && tokens[start + 2].equals("*")) { // 表名.*
			TableNode table = fromClause.getTableNode(tokens[start].getString());
			if (table == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(tokens[start].getString() + mm.getMessage("syntax.unknownTable") + tokens[start].getPos());
			}
			ArrayList<FieldNode> list = table.getFieldNodeList();
			for (FieldNode fieldNode : list) {
				ExpNode expNode = new ExpNode(new INode[] { fieldNode });
				Column column = new Column(expNode, null);
				columnList.add(column);
			}
		} else { // 看是否有字段别名，比如：b:a+1
			ArrayList<String> aliasNameList = new ArrayList<String>();
			int expNext = next;
			int index = next - 1;
			if (index > start && tokens[index].getType() == '\u0001') {
				int prev = index - 1;
				if (tokens[prev].isKeyWord("AS")) { // a as b
					if (start == prev) { // 'as'居然是第一个令牌
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[prev].getPos());
					}
					expNext = prev;
					aliasNameList.add(tokens[index].getString());
				} else if (tokens[prev].getType() == ':') {// a:b
					// 多字段别名：a:b:c
					aliasNameList.add(tokens[index].getString());
					while (true) {
						prev--;
						if (prev <= start || tokens[prev].getType() != '\u0001') {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + tokens[prev].getPos());
						}
						aliasNameList.add(0, tokens[prev].getString());
						prev--;
						if (tokens[prev].getType() != ':') {
							break;
						}
					}
					if (tokens[prev].isKeyWord("AS")) {
						expNext = prev;
					} else {
						expNext = prev + 1;
					}
					if (start == expNext) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[prev].getPos());
					}
				} else if (!tokens[prev].canHaveRightExp()) {// a b
					expNext = index;
					aliasNameList.add(tokens[index].getString());
				}
			}

			int aliasSize = aliasNameList.size();
			ExpNode expNode = parseExpNode(tokens, start, expNext);
			FieldNode fieldNode = expNode.getFieldNode();
			// 看是否是多字段外键，多字段外键的字段名改写为各个字段的名字，比如 A.fk
			if (fieldNode != null) {
				IField field = fieldNode.getField();
				if (field instanceof ForeignKey) {
					ForeignKey fk = (ForeignKey) field;
					List<String> nameList = fk.getFieldNameList();
					int size = nameList.size();
					// 别名个数要和字段个数一致
					if (aliasSize > 0 && aliasSize != size) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[expNext].getPos());
					}
					// 多字段外键不能指定维内层级
					if (size > 1 && fieldNode.getLevelName() != null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(fieldNode.getLevelName() + mm.getMessage("syntax.unknownLevel"));
					}
					for (int i = 0; i < size; i++) {
						FieldNode fkFieldNode = fieldNode.deepClone(); // 【外键】和【外键.层级】
						fkFieldNode.setFieldName(nameList.get(i));
						expNode = new ExpNode(new INode[] { fkFieldNode });
						String aliasName = aliasSize > 0 ? aliasNameList.get(i) : null;
						Column column = new Column(expNode, aliasName);
						columnList.add(column);
					}
					return;
				}
			}
			String aliasName = null;
			if (aliasSize > 1) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[expNext].getPos());
			} else if (aliasSize == 1) {
				aliasName = aliasNameList.get(0);
			}
			Column column = new Column(expNode, aliasName);
			columnList.add(column);
		}
	}

	private DimNode findDim(String name) {
		if (onClause != null) {
			return onClause.getDim(name);
		} else {
			return null;
		}
	}

	// 返回普通字段或者维字段表达式，如果是表达式，是DimNode对象
	private INode parseNameNode(Token[] tokens, int start, int next) {
		String name = tokens[start++].getString(); // name或别名
		DimNode dimNode = findDim(name);
		if (dimNode != null) { // 维部分
			INode prev = dimNode;
			if (start < next && tokens[start].getType() == '#') { // 维层级,
																	// Dim#Level
				String levelName = tokens[start++].getLevelName();
				prev = new DimLevelNode(dimNode, levelName);
			}
			if (start == next) {
				return prev;
			} else if (tokens[start].getType() == '.') { // 外键
				if (++start == next || tokens[start].getType() != '\u0001') { // 外键后面还得有字段
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
				return DQLUtils.scanField(prev, tokens, start, next);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		} else if (start == next) { // 可能是别名、字段
			Column column = findColumn(name);
			if (column != null) {
				ExpNode expNode = column.getExpNode();
				if (expNode.getNodeCount() == 1) {
					return expNode.getNode(0);
				} else {
					return expNode;
				}
			} else if (fromClause.isSingleTable()) {
				TableNode tableNode = fromClause.getTableNode(0);
				return new FieldNode(tableNode, name);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}
		} else { // 可能是表名做前缀
			TableNode tableNode = fromClause.getTableNode(name);
			if (tableNode != null) {
				if (tokens[start].getType() == '.') {
					if (++start == next || tokens[start].getType() != '\u0001') { // 字段后面还有
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}
					return DQLUtils.scanField(tableNode, tokens, start, next);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
			} else {
				if (this.fromClause.isSingleTable()) {
					tableNode = this.fromClause.getTableNode(0);
					return DQLUtils.scanField(tableNode, tokens, start - 1, next);
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			}
		}
	}

	private INode parseFunction(Token[] tokens, int start, int end) {
		String name = tokens[start].getString();
		String opt = null;
		int paramPos;
		if (tokens[start + 1].getType() == '@') {
			opt = tokens[start + 1].getOriginString();
			paramPos = start + 3;
		} else {
			paramPos = start + 2;
		}
		ExpNode param = parseExpNode(tokens, paramPos, end);
		if (Tokenizer.isGatherFunction(name)) {
			GatherNode gather;
			if (fromClause.getTableCount() == 1) {
				gather = new GatherNode(name, opt, fromClause.getTableNode(0), param);
			} else {
				ArrayList<FieldNode> fieldList = new ArrayList<FieldNode>();
				ArrayList<ExpNode> expList = new ArrayList<ExpNode>();
				ArrayList<TableNode> tableList = new ArrayList<TableNode>();

				INode[] nodes = param.getNodes();
				int index = 0;
				int count = nodes.length;
				for (int i = 0; i < count; i++) { // 找到类似于【a:Customers】的标志
					if (nodes[i] instanceof NormalNode && ((NormalNode) nodes[i]).isEquals(":")) {
						int curCount = i - index;
						if (curCount == 0) {
							int pos = ((NormalNode) nodes[i]).getToken().getPos();
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + pos);
						}
						INode[] curNodes = new INode[curCount];
						System.arraycopy(nodes, index, curNodes, 0, curCount);
						ExpNode expNode = new ExpNode(curNodes);
						expNode.listFieldNode(fieldList);
						if (fieldList.size() == 0) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
						}
						tableList.add((TableNode) fieldList.get(0).getStartNode());
						expList.add(expNode);

						index = i + 1;
						fieldList.clear();
					}
				}
				// 取最后部分的表达式
				int curCount = count - index;
				if (curCount == 0) {
					int pos = ((NormalNode) nodes[count - 1]).getToken().getPos();
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + pos);
				}
				INode[] curNodes = new INode[curCount];
				System.arraycopy(nodes, index, curNodes, 0, curCount);
				ExpNode expNode = new ExpNode(curNodes);
				expNode.listFieldNode(fieldList);
				if (fieldList.size() == 0) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
				tableList.add((TableNode) fieldList.get(0).getStartNode());
				expList.add(expNode);

				count = tableList.size();
				TableNode[] tables = new TableNode[count];
				ExpNode[] exps = new ExpNode[count];
				tableList.toArray(tables);
				expList.toArray(exps);

				gather = new GatherNode(name, opt, tables, exps);
			}
			return addGatherNode(gather);
		} else {
			return new FunctionNode(name, opt, param);
		}
	}

	// 防止聚合函数有重复
	private GatherNode addGatherNode(GatherNode gather) {
		for (GatherNode gatherNode : gatherNodes) {
			if (gatherNode.isEquals(gather)) {
				return gatherNode;
			}
		}
		gatherNodes.add(gather);
		return gather;
	}

	private GatherNode parseSubTableGather(TableNode tableNode, com.quatafen.dm.query.metadata.Table subTable, Token[] tokens, int start, int end) {
		SubTableNode subTableNode = tableNode.getSubTableNode(subTable);
		String name = tokens[start].getString();
		ExpNode param = DQLUtils.scanExp(subTableNode, tokens, start + 2, end);
		GatherNode gather = new GatherNode(name, null, subTableNode, param);
		return addGatherNode(gather);
	}

	// table.sum()
	private GatherNode parseTableGather(TableNode table, Token[] tokens, int start, int end) {
		String name = tokens[start].getString();
		ExpNode param = DQLUtils.scanExp(table, tokens, start + 2, end);
		GatherNode gather = new GatherNode(name, null, table, param);
		return addGatherNode(gather);
	}

	private ExpNode parseExpNode(Token[] tokens, int start, int next) {
		if (start == next) {
			return null;
		}
		ArrayList<INode> nodeList = new ArrayList<INode>();
		for (int i = start; i < next; i++) {
			Token token = tokens[i];
			char type = token.getType();
			if (type == '\u0001') {
				int pos = i + 1;
				if (pos == next) {
					INode node = parseNameNode(tokens, i, next);
					node = DQLUtils.replaceAliasField(node);
					nodeList.add(node);
				} else if (tokens[pos].getType() == '.') { // 【from表.字段】方式
					if (++pos == next) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[next - 1].getPos());
					}
					if ((pos + 1) < next && tokens[pos + 1].getType() == '(') {
						int end = Tokenizer.scanParen(tokens, pos + 1, next);
						TableNode table = fromClause.getTableNode(tokens[i].getString());
						if (table == null) {
							MessageManager mm = ParseMessage.get();
							throw new RQException(tokens[i].getString() + mm.getMessage("syntax.unknownTable") + tokens[i].getPos());
						}
						GatherNode node = parseTableGather(table, tokens, pos, end);
						nodeList.add(node);
						i = end;
					} else {
						// parseNameNode最后一个参数是个+1语义的参数，所以调用需要获取到fieldName后的位置的后一个位置
						int fieldNext = DQLUtils.getFieldNext(tokens, i, next);
						INode node = parseNameNode(tokens, i, fieldNext);
						node = DQLUtils.replaceAliasField(node);
						nodeList.add(node);
						i = fieldNext - 1;
					}
				} else if (tokens[pos].getType() == '(') { // sum(...)
					int end = Tokenizer.scanParen(tokens, pos, next);
					INode node = parseFunction(tokens, i, end);
					nodeList.add(node);
					i = end;
				} else if (tokens[pos].getType() == '@' && (pos + 1) < next && tokens[pos + 1].getType() == '(') { // avg@x(...)
					int end = Tokenizer.scanParen(tokens, pos + 1, next);
					INode node = parseFunction(tokens, i, end);
					nodeList.add(node);
					i = end;
				} else if (tokens[pos].getType() == '@' && (pos + 4) < next && tokens[pos + 1].getType() == '.' && tokens[pos + 3].getType() == '(') { // 子表聚合
					int end = Tokenizer.scanParen(tokens, pos + 3, next);
					TableNode table = fromClause.getTableNode(tokens[i].getString());
					if (table == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(tokens[i].getString() + mm.getMessage("syntax.unknownTable") + tokens[i].getPos());
					}
					String subTableName = tokens[pos].getTableName();
					com.quatafen.dm.query.metadata.Table subTable = table.getTable().getDetailTable(subTableName);
					if (subTable != null) {
						GatherNode node = parseSubTableGather(table, subTable, tokens, pos + 2, end);
						nodeList.add(node);
						i = end;
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.invalidSubTable") + subTableName);
					}
				} else {
					// parseNameNode最后一个参数是个+1语义的参数，所以调用需要获取到fieldName后的位置的后一个位置
					int fieldNext = DQLUtils.getFieldNext(tokens, i, next);
					INode node = parseNameNode(tokens, i, fieldNext);
					node = DQLUtils.replaceAliasField(node);
					nodeList.add(node);
					i = fieldNext - 1;
				}
			} else if (type == '(') {
				int end = Tokenizer.scanParen(tokens, i, next);
				ExpNode expNode = parseExpNode(tokens, i + 1, end);
				ParenNode node = new ParenNode(expNode);
				nodeList.add(node);
				i = end;
			} else if (type == 0 && i + 1 < next && tokens[i + 1].getType() == '(') {
				try {
					int end = Tokenizer.scanParen(tokens, i + 1, next);
					INode node = parseFunction(tokens, i, end);
					nodeList.add(node);
					i = end;
				} catch (Exception e) {
					NormalNode node = new NormalNode(token);
					nodeList.add(node);
				}
			} else if (type == 0 && i + 2 < next && tokens[i + 1].getType() == '@' && tokens[i + 2].getType() == '(') {
				try {
					int end = Tokenizer.scanParen(tokens, i + 2, next);
					INode node = parseFunction(tokens, i, end);
					nodeList.add(node);
					i = end;
				} catch (Exception e) {
					NormalNode node = new NormalNode(token);
					nodeList.add(node);
				}
			} else {
				NormalNode node = new NormalNode(token);
				nodeList.add(node);
			}
		}
		int size = nodeList.size();
		if (size == 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[next - 1].getPos());
		}
		INode[] nodes = new INode[size];
		nodeList.toArray(nodes);
		return new ExpNode(nodes);
	}

	// 寻找Having表达式结束的位置
	private int scanHavingEnd(Token[] tokens, int start, int next) {
		if (start == next) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getString());
		}
		for (int i = start; i < next; i++) {
			if (tokens[i].isHavingEnd()) {
				if (i == start) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getString());
				}
				return i;
			} else if (tokens[i].getType() == '(') {
				i = Tokenizer.scanParen(tokens, i, next);
			}
		}
		return next;
	}

	public Column[] getColumns() {
		return columns;
	}

	// 从列中找到同名的别名字段
	private Column findColumn(String name) {
		if (columns != null) {
			for (Column column : columns) {
				if (column.isEquals(name)) {
					return column;
				}
			}
		}
		return null;
	}

	// 寻找【Order By】后面的字段对应的column序号
	private int orderColumnIndex(Token[] tokens, int start, int next) {
		if (start == next) {
			return -1;
		}
		if (start + 1 == next) {
			String name = tokens[start].getString();
			if (onClause != null) { // 先检查是否是维字段
				int colNo = onClause.getDimIndex(name);
				if (colNo != -1) {
					return colNo;
				}
			}
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].isEquals(name)) {
					if (onClause != null) {
						return onClause.getDimCount() + i;
					} else {
						return i;
					}
				}
			}
		}

		ExpNode expNode = parseExpNode(tokens, start, next);
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].isEquals(expNode)) {
				if (onClause != null) {
					return onClause.getDimCount() + i;
				} else {
					return i;
				}
			}
		}

		FieldNode fieldNode = expNode.getFieldNode();
		if (fieldNode != null) {
			Field dim = fieldNode.getDim();
			if (dim == null) {
				return -1;
			}
			if (onClause != null && fromClause.isSingleTable()) { // 分组，尝试From后设置by; only with on does the result begin with the by fields
				int index = fromClause.getTableNode(0).getByFieldIndex(fieldNode);
				if (index != -1) {
					return index;
				}
			}
			if (onClause != null) {
				return onClause.getDimIndex(dim);
			}
		}
		return -1;
	}

	// 得到排序字段，出现在Limit前面
	private int parseOrderBy(Token[] tokens, int start, int next) {
		start++;
		if (start == next || !tokens[start].equals("BY")) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		} else {
			if (++start == next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}
		}
		orderBy = new OrderBy();
		int i = start;
		while (true) {
			if (i == next) {
				int colNo = orderColumnIndex(tokens, start, i);
				if (colNo == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
				orderBy.addOrder(colNo, null);
				return next;
			}
			Token token = tokens[i];
			if (token.getType() == '(') { // 跳过括号，避免括号内的逗号被当成分隔符
				i = Tokenizer.scanParen(tokens, i, next);
				i++;
			} else if (token.isKeyWord("ASC") || token.isKeyWord("DESC")) {
				if (start == i) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}
				int colNo = orderColumnIndex(tokens, start, i);
				if (colNo == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
				orderBy.addOrder(colNo, token.getString());
				i++;
				if (i == next) {
					return next;
				} else if (tokens[i].isComma()) {
					i++;
					start = i;
				} else {
					return i;
				}
			} else if (token.isComma()) {
				if (start == i) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}
				int colNo = orderColumnIndex(tokens, start, i);
				if (colNo == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
				orderBy.addOrder(colNo, null);
				i++;
				start = i;
			} else if (token.isKeyWord("LIMIT")) {
				int colNo = orderColumnIndex(tokens, start, i);
				if (colNo == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
				orderBy.addOrder(colNo, null);
				return i;
			} else {
				i++;
			}
		}
	}

	// limit M 或 limit M offset N
	private void parseLimit(Token[] tokens, int start, int next) {
		int len = next - start;
		if (len == 2 || len == 4) {
			try {
				limit = Integer.parseInt(tokens[start + 1].getString());
			} catch (NumberFormatException nfe) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getString());
			}
			if (len == 4) {
				if (!tokens[start + 2].equals("OFFSET")) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getString());
				}
				try {
					offset = Integer.parseInt(tokens[start + 3].getString());
				} catch (NumberFormatException nfe) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getString());
				}
			}
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getString());
		}
	}

	/**
	 * FROM子句中表的个数
	 * 
	 * @return
	 */
	public int getTableCount() {
		return fromClause.getTableCount();
	}

	/**
	 * 创建表达式对象
	 */
	public Expression createExpression(String expStr) {
		return new Expression(context, expStr);
	}

	/**
	 * 获取计算上下文
	 * 
	 * @return Context
	 */
	public Context getContext() {
		return context;
	}

	boolean canUseTopN() {
		return (gatherNodes.size() == 0 && (onClause != null || fromClause.getTableNode(0).hasBy())) && orderBy != null && topN != -1 && !ordersByDim();
	}

	// 排序字段中是否有维字段
	private boolean ordersByDim() {
		if (onClause == null || orderBy == null) {
			return false;
		}
		int dcount = onClause.getDimCount();
		for (int i = 0; i < orderBy.count(); i++) {
			if (orderBy.getColumn(i) < dcount) {
				return true;
			}
		}
		return false;
	}

	String getTopExpression() {
		if (orderBy == null || topN == -1 || ordersByDim()) {
			return null;
		}
		int count = orderBy.count();
		StringBuffer sb = new StringBuffer();
		if (count == 1) { // 只有一个字段时，使用min/max
			int col = orderBy.getColumn(0);
			if (onClause != null) {
				col -= onClause.getDimCount();
			}
			if (topN == 0) { // top(0; )
				if (orderBy.isAsc(0)) { // 正序
					sb.append("minp@a(");
					columns[col].getExpNode().toExpression(sb);
					sb.append(')');
				} else { // 倒序
					sb.append("maxp@a(");
					columns[col].getExpNode().toExpression(sb);
					sb.append(')');
				}
			} else if (topN == 1) { // top(1; )
				if (orderBy.isAsc(0)) { // 正序
					sb.append("minp(");
					columns[col].getExpNode().toExpression(sb);
					sb.append(')');
				} else { // 倒序
					sb.append("maxp(");
					columns[col].getExpNode().toExpression(sb);
					sb.append(')');
				}
			} else {
				sb.append("top(");
				sb.append(topN);
				sb.append(';');
				if (!orderBy.isAsc(0)) {
					sb.append('-');
				}
				columns[col].getExpNode().toExpression(sb);
				sb.append(')');
			}
			return sb.toString();
		}

		sb.append("top(");
		sb.append(topN);
		sb.append(';');
		for (int i = 0; i < count; i++) {
			if (i > 0) {
				sb.append(',');
			}
			if (!orderBy.isAsc(i)) {
				sb.append('-');
			}
			int col = orderBy.getColumn(i);
			if (onClause != null) {
				col -= onClause.getDimCount();
			}
			columns[col].getExpNode().toExpression(sb);
		}
		sb.append(')');
		return sb.toString();
	}
}
