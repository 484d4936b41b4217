package com.quatafen.dm.query.dql.sql;

import com.quatafen.common.ArgumentTokenizer;
import com.quatafen.common.IntArrayList;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.ForeignKey;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;
import com.quatafen.dm.query.utils.IOUtil;
import com.quatafen.dm.sql.FunInfoManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * SQL parser
 *
 */
public class SQL {

	/**
	 * The logic metadata.
	 */
	private LogicMetaData lmd = null;

	/**
	 * SQL statement.
	 */
	private String sql;

	/**
	 * The alias names list in column list.
	 */
	private HashSet<String> aliasNames = new HashSet<String>();

	/**
	 * The table node list.
	 */
	private ArrayList<TableNode> tableNodes = new ArrayList<TableNode>();

	/**
	 * The main table node.
	 */
	private TableNode mainTable;

	/**
	 * The WHERE clause tokens.
	 */
	private TokenArray whereTokens;

	/**
	 * The group by expression list.
	 */
	private ArrayList<GroupBy> groupByList = new ArrayList<GroupBy>();

	/**
	 * Parsed DQL statement.
	 */
	private String dql;

	/**
	 * SQL parser.
	 */
	public SQL(LogicMetaData lmd, String sql) {
		this.lmd = lmd;
		this.sql = sql;
	}

	/**
	 * Use ignore case mode to compare.
	 * 
	 * @param src source object.
	 * @param dest dest object.
	 */
	public static boolean equalSymbol(String src, String dest) {
		return src.equalsIgnoreCase(dest);
	}

	/**
	 * Parse to an DQL statement.
	 * 
	 * @return DQL statement.
	 */
	public String toDQL() {
		if (dql == null) {
			generateDql();
		}

		return dql;
	}

	private void generateDql() {
		Token[] tokens = Tokenizer.parseSQL(sql);

		// Convert '?' to '?1', '?2', '?3', ...
		int paramSeq = 0;
		for (Token token : tokens) {
			if (token.getType() == '?') {
				paramSeq++;
				token.setString("?" + paramSeq);
			}
		}

		StringBuffer dqlBuffer = new StringBuffer();
		parseSelect(tokens, 0, tokens.length, dqlBuffer);

		dql = dqlBuffer.toString();
	}

	private static int firstValidPos(int ...a) {
		for (int i : a) {
			if (i != -1) {
				return i;
			}
		}

		return -1;
	}

	// Parse SELECT column list FROM table list [WHERE condition] [GROUP BY expression list] [HAVING condition] [ORDER BY ...] [LIMIT ...]
	private void parseSelect(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		if (tokens[start].isKeyWord("SELECT")) {
			dqlBuffer.append("SELECT ");
			start++;
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		start = parseHint(tokens, start, next, dqlBuffer);
		start = parseTop(tokens, start, next, dqlBuffer);

		int colStart = start;
		int fromPos = -1;
		int groupByPos = -1;
		int havingPos = -1;
		int orderPos = -1;
		int limitPos = -1;

		// Search for the boundary position
		for (int i = start; i < next; i++) {
			Token token = tokens[i];
			if (token.isKeyWord()) {
				if (fromPos == -1 && token.equals("FROM")) {
					fromPos = i;
				} else if (groupByPos == -1 && token.equals("GROUP")) {
					groupByPos = i;
				} else if (havingPos == -1 && token.equals("HAVING")) {
					havingPos = i;
				} else if (orderPos == -1 && token.equals("ORDER")) {
					orderPos = i;
				} else if (limitPos == -1 && token.equals("LIMIT")) {
					limitPos = i;
					break;
				}
			} else if (token.getType() == '(') {
				i = Tokenizer.scanParen(tokens, i, next);
			}
		}

		if (fromPos == -1 || fromPos < 0) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.lessTable"));
		}

		int fromEnd = firstValidPos(groupByPos, havingPos, orderPos, limitPos, next);

		// FROM table list
		parseFrom(tokens, fromPos, fromEnd);

		// GROUP BY expression list
		if (groupByPos != -1) {
			int groupByEnd = firstValidPos(havingPos, orderPos, limitPos, next);
			parseGroupBy(tokens, groupByPos, groupByEnd);
		}

		// Column list
		appendSelectItems(tokens, colStart, fromPos, dqlBuffer);

		dqlBuffer.append(" FROM ");
		dqlBuffer.append(mainTable.getTable().getName());
		dqlBuffer.append(" AS ");
		dqlBuffer.append(mainTable.getAliasName());

		// WHERE condition
		if (whereTokens != null) {
			dqlBuffer.append(" WHERE ");
			appendExpression(whereTokens.getTokens(), whereTokens.getStart(), whereTokens.getNext(), false, dqlBuffer);
		}

		// GROUP BY expression list
		int byCount = groupByList.size();
		if (byCount > 0) {
			dqlBuffer.append(" BY ");

			for (int i = 0; i < byCount; i++) {
				if (i > 0) {
					dqlBuffer.append(',');
				}

				dqlBuffer.append(groupByList.get(i).toDql());
			}
		}

		// HAVING condition
		if (havingPos != -1) {
			dqlBuffer.append(" HAVING ");
			int havingEnd = firstValidPos(orderPos, limitPos, next);
			appendExpression(tokens, havingPos + 1, havingEnd, true, dqlBuffer);
		}

		// ORDER BY
		if (orderPos != -1) {
			int orderEnd = firstValidPos(limitPos, next);
			appendOrderBy(tokens, orderPos, orderEnd, dqlBuffer);
		}

		// LIMIT
		if (limitPos != -1) {
			for (int i = limitPos; i < next; ++i) {
				dqlBuffer.append(' ');
				dqlBuffer.append(tokens[i].getString());
			}
		}
	}

	// /* hint */
	private int parseHint(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		if (tokens[start].equals("/")) {
			dqlBuffer.append(tokens[start].getString());
			for (int i = start + 1; i < next; i++) {
				dqlBuffer.append(tokens[i].getString());
				if (tokens[i].equals("/")) {
					dqlBuffer.append(' ');
					return i + 1;
				}
			}

			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		} else {
			return start;
		}
	}

	// TOP NUMBER
	private int parseTop(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		Token token = tokens[start];
		if (token.isKeyWord("TOP")) {
			if (++start >= next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + token.getString());
			}

			dqlBuffer.append(token.getString());
			dqlBuffer.append(' ');
			token = tokens[start];

			if (++start >= next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + token.getString());
			}

			dqlBuffer.append(token.getString());
			dqlBuffer.append(' ');
		}

		return start;
	}

	// Add a table
	private int parseTableRef(Token []tokens, int start, int next) {
		if (tokens[start].getType() != '\u0001') {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		String tableName = tokens[start].getString();
		Table table = lmd.getTableIgnoreCase(tableName);
		if (table == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(tableName + mm.getMessage("syntax.unknownTable") + tokens[start].getPos());
		}

		String aliasName = null;
		if (++start < next) {
			if (tokens[start].getType() == '\u0001') {
				aliasName = tokens[start].getString();
				start++;
			} else if (tokens[start].isKeyWord("AS")) {
				if (++start == next || tokens[start].getType() != '\u0001') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}

				aliasName = tokens[start].getString();
				start++;
			}
		}

		TableNode tableNode = new TableNode(table, aliasName, tableNodes.size());
		tableNodes.add(tableNode);
		return start;
	}

	// Search for the table field by optional table name and field name
	TableField findTableField(String tableName, String fieldName) {
		for (TableNode tableNode : tableNodes) {
			Field field = tableNode.getTableField(tableName, fieldName);
			if (field != null) {
				return new TableField(tableNode, field);
			}
		}

		return null;
	}

	// Set the handling of table relationships
	private void linkTables(TableNode tableNode1, ArrayList<String> fieldList1, TableNode tableNode2, ArrayList<String> fieldList2) {
		// First, search the primary keys of table 2 to see if they are the primary keys of a foreign key of table 1.
		Table t1 = tableNode1.getTable();
		Table t2 = tableNode2.getTable();
		if (t2.isPK(fieldList2)) {
			List<String> pkList2 = t2.getPK();
			int pkCount = pkList2.size();
			List<ForeignKey> fkList1 = t1.getForeignKeyList();
			l1:
			for (ForeignKey fk1 : fkList1) {
				if (fk1.getRefTable() == t2) {
					// There is a reference foreign key, the number of foreign key fields is the same as the number of primary keys, and the field order is the same
					List<String> fieldList = fk1.getFieldNameList();
					for (int i = 0; i < pkCount; ++i) {
						String fieldName = fieldList.get(i);
						int j = fieldList1.indexOf(fieldName);
						if (j == -1 || !pkList2.get(i).equals(fieldList2.get(j))) {
							continue l1;// Foreign key, primary key does not exist or order does not match
						}
					}

					// Set the left association node and foreign key of the table
					if (pkCount == 1) {
						Field field = fk1.getFieldList().get(0);
						tableNode2.setLeftTableNode(tableNode1, field);
					} else {
						tableNode2.setLeftTableNode(tableNode1, fk1);
					}

					return;
				}
			}
		}

		// Secondly, check whether the primary key of table 1 is the primary key of foreign key of table 2.
		if (t1.isPK(fieldList1)) {
			List<String> pkList1 = t1.getPK();
			int pkCount = pkList1.size();
			List<ForeignKey> fkList2 = t2.getForeignKeyList();
			l2:
			for (ForeignKey fk2 : fkList2) {
				if (fk2.getRefTable() == t1) {
					// Referencing foreign keys, the number of foreign key fields is the same as the number of primary keys, and the field order is the same
					List<String> fieldList = fk2.getFieldNameList();
					for (int i = 0; i < pkCount; ++i) {
						String fieldName = fieldList.get(i);
						int j = fieldList2.indexOf(fieldName);
						if (j == -1 || !pkList1.get(i).equals(fieldList1.get(j))) {
							continue l2;// Foreign key, primary key does not exist or order does not match
						}
					}

					// Set the left join node and foreign key of the table
					if (pkCount == 1) {
						Field field = fk2.getFieldList().get(0);
						tableNode1.setLeftTableNode(tableNode2, field);
					} else {
						tableNode1.setLeftTableNode(tableNode2, fk2);
					}

					return;
				}
			}
		}

		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("sql.lessForeignKey"));//No valid foreign key reference was found between the two tables
	}

	// Analyze the join conditions of Join operator ON a=b and a=b
	private int parseJoinOn(Token []tokens, int start,  int next) {
		++start;
		TableNode table1 = null;
		TableNode table2 = tableNodes.get(tableNodes.size() - 1);
		ArrayList<String> fieldList1 = new ArrayList<String>();
		ArrayList<String> fieldList2 = new ArrayList<String>();

		// Parse multiple splicing conditions
		while (true) {
			// Parse table 1 and field
			Token token = tokens[start];
			if (token.getType() != '\u0001') {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + token.getPos());
			}

			if (++start == next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + token.getPos());
			}

			String leftTable = null;
			String leftField;
			if (tokens[start].getType() == '.') {
				leftTable = token.getString();

				if (++start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}

				if (tokens[start].getType() != '\u0001') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}

				leftField = tokens[start].getString();
				if (++start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			} else {
				leftField = token.getString();
			}

			if (!tokens[start].equals("=")) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error")  + tokens[start - 1].getPos());
			}

			if (++start == next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}

			// Analysis Table 2 and Field
			String rightTable = null;
			String rightField;
			token = tokens[start];
			if (token.getType() != '\u0001') {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}

			if (++start >= next || tokens[start].getType() != '.') {
				rightField = token.getString();
			} else {
				rightTable = token.getString();

				if (++start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}

				if (tokens[start].getType() != '\u0001') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}

				rightField = tokens[start].getString();
				++start;
			}

			Field field = table2.getTableField(rightTable, rightField);
			if (field != null) {
				// The right side belongs to table 2, the left side to table 1
				rightField = field.getName();
				if (fieldList2.contains(rightField)) {
					// Field must not appear twice.
					MessageManager mm = ParseMessage.get();
					throw new RQException(leftField + mm.getMessage("sql.joinFieldError"));
				}

				fieldList2.add(rightField);

				// The table information on the left has not been determined yet, search for table 1
				if (table1 == null) {
					TableField tableField = findTableField(leftTable, leftField);
					if (tableField == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(leftField + mm.getMessage("sql.joinFieldError"));
					} else {
						table1 = tableField.getTable();
						leftField = tableField.getFieldName();
					}
				} else {
					// If it already exists, it will be found in the left table
					field = table1.getTableField(leftTable, leftField);
					if (field == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(rightField + mm.getMessage("sql.joinFieldError"));
					}

					leftField = field.getName();
				}

				// Field must not appear twice.
				if (fieldList1.contains(leftField)) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(leftField + mm.getMessage("sql.joinFieldError"));
				}
				
				fieldList1.add(leftField);
			} else {
				// The right side belongs to table 1, the left side to table 2
				if (table1 == null) {
					TableField tableField = findTableField(rightTable, rightField);
					if (tableField == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(rightField + mm.getMessage("sql.joinFieldError"));
					}

					table1 = tableField.getTable();
					rightField = tableField.getFieldName();
				} else {
					field = table1.getTableField(rightTable, rightField);
					if (field == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(rightField + mm.getMessage("sql.joinFieldError"));
					}
					
					rightField = field.getName();
				}

				// Field must not appear twice.
				if (fieldList1.contains(rightField)) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(leftField + mm.getMessage("sql.joinFieldError"));
				} else {
					fieldList1.add(rightField);
				}

				field = table2.getTableField(leftTable, leftField);
				if (field == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(rightField + mm.getMessage("sql.joinFieldError"));
				}
				
				leftField = field.getName();
				if (fieldList2.contains(leftField)) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(leftField + mm.getMessage("sql.joinFieldError"));
				} else {
					fieldList2.add(leftField);
				}
			}

			// There are no more splicing conditions.
			if (start == next || !tokens[start].isKeyWord("AND")) {
				break;
			}

			// There are more splicing conditions.
			if (++start == next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}
		}

		linkTables(table1, fieldList1, table2, fieldList2);
		return start;
	}

	// Analysis of Join associations o.odate=d.date
	private JoinRelation parseJoinRelation(Token []tokens, int start, int next) {
		if (next - start < 3) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		// Parse table 1 and field
		Token token = tokens[start];
		if (token.getType() != '\u0001') {
			return null;
		}

		start++;
		String leftTable = null;
		String leftField;
		if (tokens[start].getType() == '.') {
			leftTable = token.getString();
			start++;
			if (tokens[start].getType() != '\u0001') {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}

			leftField = tokens[start].getString();
			if (++start == next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}
		} else {
			leftField = token.getString();
		}

		if (!tokens[start].equals("=")) {
			return null;
		}

		if (++start == next) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		// Read Table 2 and Fields
		String rightTable = null;
		String rightField;
		token = tokens[start];
		if (token.getType() != '\u0001') {
			return null;
		}

		if (++start >= next || tokens[start].getType() != '.') {
			rightField = token.getString();
		} else {
			rightTable = token.getString();

			if (++start == next) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}

			if (tokens[start].getType() != '\u0001') {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}

			rightField = tokens[start].getString();
			++start;
		}

		// Convert to TableField and check for the existence of each field.
		TableField leftTableField = findTableField(leftTable, leftField);
		if (leftTableField == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(leftField + mm.getMessage("sql.joinFieldError"));
		}

		TableField rightTableField = findTableField(rightTable, rightField);
		if (rightTableField == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(rightField + mm.getMessage("sql.joinFieldError"));
		}

		return new JoinRelation(leftTableField, rightTableField);
	}

	// Split join conditions and WHERE conditions
	private void splitJoinConditions(Token []tokens, int start, int next, ArrayList<JoinRelation> relationList, ArrayList<Token> where) {
		if (start == next) {
			return;
		}

		boolean hasParen = false;
		while (start < next && tokens[start].getType() == '(') {
			// Scan the parentheses to the next position
			int pos = Tokenizer.scanParen(tokens, start, next);
			if (pos + 1 == next) {
				// The parentheses enclose the whole condition
				start++;
				next = pos;
				hasParen = true;
				if (start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}
			} else {
				break;
			}
		}

		IntArrayList andPosList = new IntArrayList();
		for (int i = start; i < next; ++i) {
			if (tokens[i].getType() == '(') {
				i = Tokenizer.scanParen(tokens, i, next);
			} else if (tokens[i].isKeyWord("AND")) {
				andPosList.addInt(i);
			} else if (tokens[i].isKeyWord("OR")) {
				// If there is OR, all of them are put into WHERE.
				if (hasParen) {
					start--;
					next++;
				}

				if (where.size() > 0) {
					Token token = new Token('\0', "AND", tokens[start - 1].getPos(), "AND");
					where.add(token);
				}

				for (int j = start; j < next; ++j) {
					where.add(tokens[j]);
				}

				return;
			}
		}

		int andCount = andPosList.size();
		if (andCount > 0) {
			for (int i = 0; i < andCount; ++i) {
				int pos = andPosList.getInt(i);
				splitJoinConditions(tokens, start, pos, relationList, where);
				start = pos + 1;
			}

			splitJoinConditions(tokens, start, next, relationList, where);
		} else {
			JoinRelation joinRelation = parseJoinRelation(tokens, start, next);
			if (joinRelation != null) {
				relationList.add(joinRelation);
			} else {
				// If the join conditions cannot be parsed, switch to writing in WHERE.
				if (hasParen) {
					start--;
					next++;
				}

				if (where.size() > 0) {
					Token token = new Token('\0', "AND", tokens[start - 1].getPos(), "AND");
					where.add(token);
				}

				for (int j = start; j < next; ++j) {
					where.add(tokens[j]);
				}
			}
		}
	}

	// FROM table, table WHERE
	private void parseFrom(Token []tokens, int start,  int next) {
		if (++start == next || tokens[start].getType() != '\u0001') {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		// Parse the table list and set the association
		start = parseTableRef(tokens, start, next);

		// If there are other tables.
		if (start != next) {
			if (tokens[start].getType() == ',') {
				do {
					start = parseTableRef(tokens, start + 1, next);
				} while (start < next && tokens[start].getType() == ',');

				// FROM table, table WHERE field=field
				// Must have WHERE conditions.
				if (start == next || !tokens[start].isKeyWord("WHERE")) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}

				// Analysis of WHERE conditions
				++start;
				ArrayList<JoinRelation> relationList = new ArrayList<JoinRelation>();
				ArrayList<Token> whereList = new ArrayList<Token>();
				splitJoinConditions(tokens, start, next, relationList, whereList);
				int relationCount = relationList.size();
				if (relationCount == 0) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}

				boolean[] signs = new boolean[relationCount];
				for (int i = 0; i < relationCount; ++i) {
					if (signs[i]) {
						continue;
					}

					JoinRelation joinRelation = relationList.get(i);
					ArrayList<String> fieldList1 = new ArrayList<String>();
					ArrayList<String> fieldList2 = new ArrayList<String>();
					TableNode table1 = joinRelation.getLeftTable();
					TableNode table2 = joinRelation.getRightTable();
					fieldList1.add(joinRelation.getLeftTableField());
					fieldList2.add(joinRelation.getRightTableField());

					for (int j = i + 1; j < relationCount; ++j) {
						JoinRelation tmp = relationList.get(j);
						if (joinRelation.isSameTable(tmp)) {
							signs[j] = true;
							fieldList1.add(tmp.getLeftTableField());
							fieldList2.add(tmp.getRightTableField());
						}
					}

					linkTables(table1, fieldList1, table2, fieldList2);
				}

				int whereCount = whereList.size();
				if (whereCount > 0) {
					Token[] whereTokenArray = new Token[whereCount];
					whereList.toArray(whereTokenArray);
					whereTokens = new TokenArray(whereTokenArray, 0, whereCount);
				}
			} else if (tokens[start].isKeyWord("JOIN")) {
				// table JOIN table ON condition [JOIN ...]
				do {
					// Add the corresponding table
					start = parseTableRef(tokens, start + 1, next);

					if (start == next || !tokens[start].isKeyWord("ON")) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					} else {
						start = parseJoinOn(tokens, start, next);

						// There is a table join
						if (start < next && tokens[start].isKeyWord("JOIN")) {
							continue;
						}

						if (start < next) {
							if (!tokens[start].isKeyWord("WHERE")) {
								MessageManager mm = ParseMessage.get();
								throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
							}

							whereTokens = new TokenArray(tokens, start + 1, next);
						}

						break;
					}
				} while (true);
			} else if (start < next){
				if (!tokens[start].isKeyWord("WHERE")) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
				}

				whereTokens = new TokenArray(tokens, start + 1, next);
			}
		}

		// Search for tables that have no association, there should be only one main table.
		for (TableNode tableNode : tableNodes) {
			if (tableNode.getLeftTableNode() == null) {
				if (mainTable == null) {
					mainTable = tableNode;
				} else {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.invalidJoinRelation"));//After the table associations are linked, there should be only one primary table
				}
			}
		}
	}

	// GROUP BY Expression list, last position, HAVING or ORDER BY or LIMIT
	private void parseGroupBy(Token []tokens, int start, int next) {
		if (++start == next || !tokens[start].equals("BY")) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		if (++start == next) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		// Parse multiple grouping expressions
		while (start < next) {
			int comma = Tokenizer.scanComma(tokens, start, next);
			if (comma < 0) {
				GroupBy groupByNode = new GroupBy(tokens, start, next);
				groupByNode.analyse(this);
				groupByList.add(groupByNode);
				break;
			} else {
				GroupBy groupByNode = new GroupBy(tokens, start, comma);
				groupByNode.analyse(this);
				groupByList.add(groupByNode);
				start = comma + 1;
				if (start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			}
		}
	}

	// Column List
	private void appendSelectItems(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		while (start < next) {
			int comma = Tokenizer.scanComma(tokens, start, next);
			if (comma < 0) {
				appendSelectItem(tokens, start, next, dqlBuffer);
				break;
			} else {
				appendSelectItem(tokens, start, comma, dqlBuffer);
				dqlBuffer.append(',');
				start = comma + 1;
				if (start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			}
		}
	}

	private GroupBy findGroupBy(Token []tokens, int start, int next) {
		for (GroupBy groupBy : groupByList) {
			if (groupBy.isEquals(tokens, start, next)) {
				return groupBy;
			}
		}

		return null;
	}

	// Record an alias name of the column list.
	private void addAlias(String name) {
		aliasNames.add(name);
	}

	private void appendSelectItem(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		String aliasName = null;
		if (next - 1 > start) {
			Token alias = tokens[next - 1];
			if (alias.getType() == '\u0001') {
				// last token is identifier.
				Token prevToken = tokens[next - 2];
				if (prevToken.isKeyWord("AS")) {
					next -= 2;
					aliasName = alias.getString();
				} else if (!prevToken.canHaveRightExp()) {
					next -= 1;
					aliasName = alias.getString();
				}
			}
		}

		// Check if it's in grouping expression
		GroupBy groupBy = findGroupBy(tokens, start, next);
		if (groupBy == null) {// Not a grouping expression
			appendExpression(tokens, start, next, false, dqlBuffer);
		} else {
			String dql = groupBy.toDql();
			dqlBuffer.append(dql);
		}

		if (aliasName != null) {
			addAlias(aliasName);
			dqlBuffer.append(" AS ");
			dqlBuffer.append(aliasName);
		}
	}

	private static void appendFunction(String fnName, String paramExp, StringBuffer out) {
		fnName = fnName.toLowerCase();
		String []params;
		if (paramExp == null || paramExp.length() == 0) {
			params = new String[0];
		} else {
			ArgumentTokenizer arg = new ArgumentTokenizer(paramExp);
			ArrayList<String> argList = new ArrayList<String>();
			while (arg.hasNext()) {
				argList.add(arg.next());
			}

			params = new String[argList.size()];
			argList.toArray(params);
		}

		String exp = FunInfoManager.getFunctionExp("RALBETIX", fnName, params);
		if (exp != null) {
			out.append(exp);
		} else {
			out.append(fnName);
			out.append('(');
			out.append(paramExp);
			out.append(')');
		}
	}

	// Parse an expression
	private void appendExpression(Token []tokens, int start, int next, boolean canRefAliasName, StringBuffer dqlBuffer) {
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < next; ++i) {
			Token token = tokens[i];

			// Parse field or constant or function
			if (token.getType() == '\u0001') {
				int pos = i + 1;
				if (pos < next && tokens[pos].getType() == '(') {
					// Function or aggregate function
					int end = Tokenizer.scanParen(tokens, pos, next);
					String fnName = token.getString();
					if (Tokenizer.isGatherFunction(fnName)) {
						// Aggregate function
						sb.append(mainTable.getAliasName());
						sb.append('.');
						sb.append(fnName.toLowerCase());

						sb.append('(');
						if (end - pos == 2
								&& tokens[pos + 1].equals("*")
								&& equalSymbol(fnName, "count")) {
							sb.append("1");
						} else {
							appendExpression(tokens, pos + 1, end, canRefAliasName, sb);
						}

						sb.append(')');
					} else {
						// Function
						StringBuffer paramBuffer = new StringBuffer();
						appendExpression(tokens, pos + 1, end, canRefAliasName, paramBuffer);
						String paramExp = paramBuffer.toString();
						appendFunction(fnName, paramExp, sb);
					}

					i = end;
				} else if (pos < next && tokens[pos].getType() == '.') {
					// Table name.Field name
					if (++pos == next) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[next - 1].getPos());
					}

					TableField tableField = findTableField(token.getString(), tokens[pos].getString());
					if (tableField == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(token.getString() + mm.getMessage("field.notExist"));
					} else {
						tableField.toDql(sb);
						i = pos;
					}
				} else {
					// Field name
					TableField tableField = findTableField(null, token.getString());
					if (tableField != null) {
						tableField.toDql(sb);
					} else if (canRefAliasName && aliasNames.contains(token.getString())) {
						// Column alias, allowed in HAVING and ORDER BY
						sb.append(token.getString());
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(token.getString() + mm.getMessage("field.notExist"));
					}
				}
			} else if (token.getType() == '(') {
				// ()
				int end = Tokenizer.scanParen(tokens, i, next);
				sb.append('(');
				appendExpression(tokens, i + 1, end, canRefAliasName, sb);
				sb.append(')');
				i = end;
			} else if (token.isKeyWord("AND")) {
				dqlBuffer.append(sb);
				dqlBuffer.append("&&");
				sb.setLength(0);
			} else if (token.isKeyWord("OR")) {
				dqlBuffer.append(sb);
				dqlBuffer.append("||");
				sb.setLength(0);
			} else if (tokens[i].isKeyWord("NOT")) {
				if (i + 1 == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				} else {
					token = tokens[i + 1];
					if (token.isKeyWord("LIKE") ||
						token.isKeyWord("IN") ||
						token.isKeyWord("BETWEEN")) {
						dqlBuffer.append('!');
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
					}
				}
			} else if (token.isKeyWord("LIKE")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				int end = Tokenizer.scanLogicalOperator(tokens, i, next);
				if (end == -1) {
					end = next;
				}

				dqlBuffer.append("like@s(");
				dqlBuffer.append(sb);
				dqlBuffer.append(',');
				appendExpression(tokens, i, end, canRefAliasName, dqlBuffer);
				dqlBuffer.append(')');
				sb.setLength(0);
				i = end - 1;
			} else if (token.isKeyWord("IN")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				if (tokens[i].getType() != '(') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}

				int end = Tokenizer.scanParen(tokens, i, next);
				dqlBuffer.append('[');
				appendExpression(tokens, i + 1, end, canRefAliasName, dqlBuffer);
				dqlBuffer.append(']');
				dqlBuffer.append(".contain(");
				dqlBuffer.append(sb);
				dqlBuffer.append(')');
				sb.setLength(0);
				i = end;
			} else if (token.isKeyWord("BETWEEN")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				int end = Tokenizer.scanKeyWord("AND", tokens, i, next);
				if (end == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}

				dqlBuffer.append("between(");
				dqlBuffer.append(sb);
				dqlBuffer.append(',');
				appendExpression(tokens, i, end, canRefAliasName, dqlBuffer);
				dqlBuffer.append(':');
				i = end + 1;

				if (i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				end = Tokenizer.scanLogicalOperator(tokens, i, next);
				if (end == -1) {
					end = next;
				}

				appendExpression(tokens, i, end, canRefAliasName, dqlBuffer);
				dqlBuffer.append(')');
				sb.setLength(0);
				i = end - 1;
			} else if (token.isKeyWord("CASE")) {
				i = parseCaseExpression(tokens, i, next, canRefAliasName, sb);
			} else if (token.isKeyWord("IS")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				if (tokens[i].isKeyWord("NULL")) {
					sb.append("==null");
				} else if (tokens[i].isKeyWord("NOT")) {
					if (++i == next || !tokens[i].isKeyWord("NULL")) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
					} else {
						sb.append("!=null");
					}
				}
			} else if (token.equals("=")) {
				sb.append("==");
			} else if (token.equals("<")) {
				// Judging " < >"
				if (i + 1 < next && tokens[i + 1].equals(">")) {
					sb.append("!=");
					i++;
				} else {
					sb.append("<");
				}
			} else {
				sb.append(token.getString());
			}
		}

		dqlBuffer.append(sb);
	}

	// Used in GROUP BY
	static void appendSimpleExpression(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		StringBuffer sb = new StringBuffer();
		for (int i = start; i < next; ++i) {
			Token token = tokens[i];

			// Parse fields or constants or functions
			if (token.getType() == '\u0001') {
				int pos = i + 1;
				if (pos < next && tokens[pos].getType() == '(') {
					// Function or aggregate function
					int end = Tokenizer.scanParen(tokens, pos, next);
					String fnName = token.getString();

					// Function
					StringBuffer paramBuffer = new StringBuffer();
					appendSimpleExpression(tokens, pos + 1, end, paramBuffer);
					String paramExp = paramBuffer.toString();
					appendFunction(fnName, paramExp, sb);
					i = end;
				} else if (pos < next && tokens[pos].getType() == '.') {
					// Table name.Field name
					if (++pos == next) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[next - 1].getPos());
					}

					sb.append(token.getString());
					sb.append('.');
					sb.append(tokens[pos].getString());
					i = pos;
				} else {
					sb.append(token.getString());
				}
			} else if (token.getType() == '(') {
				// ()
				int end = Tokenizer.scanParen(tokens, i, next);
				sb.append('(');
				appendSimpleExpression(tokens, i + 1, end, sb);
				sb.append(')');
				i = end;
			} else if (token.isKeyWord("AND")) {
				dqlBuffer.append(sb);
				dqlBuffer.append("&&");
				sb.setLength(0);
			} else if (token.isKeyWord("OR")) {
				dqlBuffer.append(sb);
				dqlBuffer.append("||");
				sb.setLength(0);
			} else if (tokens[i].isKeyWord("NOT")) {
				if (i + 1 == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				} else {
					token = tokens[i + 1];
					if (token.isKeyWord("LIKE") ||
						token.isKeyWord("IN") ||
						token.isKeyWord("BETWEEN")) {
						dqlBuffer.append('!');
					} else {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
					}
				}
			} else if (token.isKeyWord("LIKE")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				int end = Tokenizer.scanLogicalOperator(tokens, i, next);
				if (end == -1) {
					end = next;
				}

				dqlBuffer.append("like@s(");
				dqlBuffer.append(sb);
				dqlBuffer.append(',');
				appendSimpleExpression(tokens, i, end, dqlBuffer);
				dqlBuffer.append(')');
				sb.setLength(0);
				i = end - 1;
			} else if (token.isKeyWord("IN")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				if (tokens[i].getType() != '(') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}

				int end = Tokenizer.scanParen(tokens, i, next);
				dqlBuffer.append('[');
				appendSimpleExpression(tokens, i + 1, end, dqlBuffer);
				dqlBuffer.append(']');
				dqlBuffer.append(".contain(");
				dqlBuffer.append(sb);
				dqlBuffer.append(')');
				sb.setLength(0);
				i = end;
			} else if (token.isKeyWord("BETWEEN")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				int end = Tokenizer.scanKeyWord("AND", tokens, i, next);
				if (end == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}

				dqlBuffer.append("between(");
				dqlBuffer.append(sb);
				dqlBuffer.append(',');
				appendSimpleExpression(tokens, i, end, dqlBuffer);
				dqlBuffer.append(':');
				i = end + 1;

				if (i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				end = Tokenizer.scanLogicalOperator(tokens, i, next);
				if (end == -1) {
					end = next;
				}

				appendSimpleExpression(tokens, i, end, dqlBuffer);
				dqlBuffer.append(')');
				sb.setLength(0);
				i = end - 1;
			} else if (token.isKeyWord("CASE")) {
				i = parseSimpleCase(tokens, i, next, sb);
			} else if (token.isKeyWord("IS")) {
				if (++i == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				if (tokens[i].isKeyWord("NULL")) {
					sb.append("==null");
				} else if (tokens[i].isKeyWord("NOT")) {
					if (++i == next || !tokens[i].isKeyWord("NULL")) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
					} else {
						sb.append("!=null");
					}
				}
			} else if (token.equals("=")) {
				sb.append("==");
			} else if (token.equals("<")) {
				// Determining " < >"
				if (i + 1 < next && tokens[i + 1].equals(">")) {
					sb.append("!=");
					i++;
				} else {
					sb.append("<");
				}
			} else {
				sb.append(token.getString());
			}
		}

		dqlBuffer.append(sb);
	}

	// Analyze the CASE clause:
	// CASE v WHEN n1 THEN e1 ... WHEN nn THEN en ELSE e0 END
	private int parseCaseExpression(Token []tokens, int start,
			int next, boolean canRefAliasName, StringBuffer dqlBuffer) {
		++start;
		if (start == next || tokens[start].isKeyWord("WHEN")) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		int pos = Tokenizer.scanKeyWord("WHEN", tokens, start + 1, next);
		if (pos == -1) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		dqlBuffer.append("case(");
		appendExpression(tokens, start, pos, canRefAliasName, dqlBuffer);
		start = pos + 1;// WHEN
		loop:
		while (start != next && !tokens[start].isKeyWord("THEN")) {
			pos = Tokenizer.scanKeyWord("THEN", tokens, start + 1, next);
			if (pos == -1) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}

			dqlBuffer.append(',');
			appendExpression(tokens, start, pos, canRefAliasName, dqlBuffer);
			dqlBuffer.append(':');
			start = pos + 1;// THEN
			for (int i = start; i < next; ++i) {
				if (tokens[i].isKeyWord("WHEN")) {
					// Process the expression
					appendExpression(tokens, start, i, canRefAliasName, dqlBuffer);
					start = i + 1;// WHEN
					continue loop;
				} else if (tokens[i].isKeyWord("ELSE")) {
					appendExpression(tokens, start, i, canRefAliasName, dqlBuffer);
					start = i + 1;// ELSE
					if (start == next || tokens[start].isKeyWord("END")) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}

					pos = Tokenizer.scanKeyWord("END", tokens, start + 1, next);
					if (pos == -1) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
					}

					dqlBuffer.append(';');
					appendExpression(tokens, start, pos, canRefAliasName, dqlBuffer);
					dqlBuffer.append(')');
					return pos;
				} else if (tokens[i].getType() == '(') {
					// Skip the parenthesized part.
					i = Tokenizer.scanParen(tokens, i, next);
				}
			}

			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
	}

	// Used in GROUP BY
	// CASE v WHEN n1 THEN e1 ... WHEN nn THEN en ELSE e0 END
	private static int parseSimpleCase(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		++start;
		if (start == next || tokens[start].isKeyWord("WHEN")) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		int pos = Tokenizer.scanKeyWord("WHEN", tokens, start + 1, next);
		if (pos == -1) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		dqlBuffer.append("case(");
		appendSimpleExpression(tokens, start, pos, dqlBuffer);
		start = pos + 1;//WHEN
		loop:
		while (start != next && !tokens[start].isKeyWord("THEN")) {
			pos = Tokenizer.scanKeyWord("THEN", tokens, start + 1, next);
			if (pos == -1) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}

			dqlBuffer.append(',');
			appendSimpleExpression(tokens, start, pos, dqlBuffer);
			dqlBuffer.append(':');
			start = pos + 1; // THEN
			for (int i = start; i < next; ++i) {
				if (tokens[i].isKeyWord("WHEN")) {
					// Process the expression
					appendSimpleExpression(tokens, start, i, dqlBuffer);
					start = i + 1;// WHEN
					continue loop;
				} else if (tokens[i].isKeyWord("ELSE")) {
					appendSimpleExpression(tokens, start, i, dqlBuffer);
					start = i + 1;// ELSE
					if (start == next || tokens[start].isKeyWord("END")) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
					}

					pos = Tokenizer.scanKeyWord("END", tokens, start + 1, next);
					if (pos == -1) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
					}

					dqlBuffer.append(';');
					appendSimpleExpression(tokens, start, pos, dqlBuffer);
					dqlBuffer.append(')');
					return pos;
				} else if (tokens[i].getType() == '(') {
					// Skip the parenthesized part.
					i = Tokenizer.scanParen(tokens, i, next);
				}
			}

			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}

		MessageManager mm = ParseMessage.get();
		throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
	}

	private void appendOrderBy(Token []tokens, int start, int next, StringBuffer dqlBuffer) {
		if (++start == next || !tokens[start].equals("BY")) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		if (++start == next) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
		}

		dqlBuffer.append(" ORDER BY ");

		// Parse multiple sort expressions
		for (int i = start; i <= next; ++i) {
			if (i == next) {
				if (start == next) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i - 1].getPos());
				}

				appendExpression(tokens, start, next, true, dqlBuffer);
				break;
			}

			Token token = tokens[i];

			// ()
			if (token.getType() == '(') {
				i = Tokenizer.scanParen(tokens, i, next);
				continue;
			}

			if (token.isKeyWord("ASC") || token.isKeyWord("DESC")) {
				if (start == i) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}

				appendExpression(tokens, start, i, true, dqlBuffer);
				dqlBuffer.append(' ');
				dqlBuffer.append(token.getString());

				if (++i == next || !tokens[i].isComma()) {
					break;
				} else {
					dqlBuffer.append(',');
					start = i + 1; // Jump over comma
				}
			} else if (token.isComma()) {
				if (start == i) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[i].getPos());
				}

				appendExpression(tokens, start, i, true, dqlBuffer);
				dqlBuffer.append(',');
				start = i + 1; // Jump over comma
			}
		}
	}

	public static String test(String lmdFile, String strSql) throws Exception {
		Context ctx = new Context();
		LogicMetaData lmd = IOUtil.readLogicMetaData(lmdFile);
		lmd.prepare(ctx);
		SQL sql = new SQL(lmd, strSql);
		return sql.toDQL();
	}
}
