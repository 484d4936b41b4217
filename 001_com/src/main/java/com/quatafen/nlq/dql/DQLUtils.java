/*
 * Turns a token range of a query expression into a tree of expression nodes and resolves field
 * names against table metadata. scanExp walks the tokens and hands identifiers to scanFunction, or
 * to getFieldNext, scanTableField and scanField, which build chains of FieldNode.
 * replaceAliasField then swaps alias fields for parenthesized alias expressions. getField and
 * getRightField look a name up first in the named or current table and then among its annex
 * tables. getLevel and canConvertTo test whether a field's dimension reaches a target dimension,
 * directly or through a level function.
 */
package com.quatafen.nlq.dql;

import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.nlq.metadata.AliasField;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.ITable;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.metadata.TableList;
import com.quatafen.nlq.resources.ParseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询语句解析用到的静态工具方法
 */
public class DQLUtils {
	/**
	 * 转成JSON串，null时返回""
	 */
	public static String toJSONString(String str) {
		// A null input still yields a quoted JSON string made of two quote characters, so callers
		// can splice the result in directly.
		if (str == null)
			return "\"\"";
		return Escape.addEscAndQuote(str);
	}

	/**
	 * 取左字段外键所指表中的右字段；有层次函数时以层次函数的目标维为左字段。
	 * 右字段指定了表名时在对应的表或附表中找，否则先在所指表中找，再在其附表中找
	 */
	public static IField getRightField(IField leftField, LevelFunction level, FieldNode rightFieldNode) {
		// With a level function the lookup starts from its target dimension, so that dimension's
		// foreign key picks the table, not the given field's.
		if (level != null) {
			leftField = level.getDestDim();
		}

		// A field without a referenced table cannot have a right field; the error message starts
		// with the field's name.
		Table table = leftField.getRefTable();
		if (table == null) {
			MessageManager mm = ParseMessage.get();
			throw new RQException(leftField.getName() + mm.getMessage("field.illegalFK"));
		}

		String fieldName = rightFieldNode.getFieldName();
		String tableName = rightFieldNode.getTableName();
		if (tableName != null) {
			// A table name equal to the referenced table selects it as is; any other name must be
			// one of its annex tables. The field lookup in the chosen table may still return null.
			if (!table.isEquals(tableName)) {
				table = table.getAnnexTableByName(tableName);
				if (table == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownTable"));
				}
			}

			return table.getField(fieldName);
		}

		// With no table name the referenced table wins over its annex tables; null when neither
		// has the field.
		IField result = table.getField(fieldName);
		if (result == null) {
			result = table.getAnnexTableField(fieldName);
		}

		return result;
	}

	/**
	 * 取表中的字段。字段节点指定了表名时在对应的表或附表中找，否则先在本表中找，再在其它附表中找
	 */
	public static IField getField(ITable table, FieldNode fieldNode) {
		String fieldName = fieldNode.getFieldName();
		String tableName = fieldNode.getTableName();
		if (tableName != null) {
			// As in getRightField, the table's own name selects it; otherwise the name must be in
			// its annex list, and a missing list counts as an unknown table.
			if (!table.isEquals(tableName)) {
				TableList tableList = table.getAnnexTableList();
				if (tableList == null || (table = tableList.getTableByName(tableName)) == null) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(tableName + mm.getMessage("syntax.unknownTable"));
				}
			}

			return table.getField(fieldName);
		}

		IField field = table.getField(fieldName);
		if (field != null) {
			return field;
		}

		TableList tableList = table.getAnnexTableList();
		if (tableList == null) {
			return null;
		}

		// The annex list may hold the table itself, which is skipped by identity since it was
		// searched above; the first annex table holding the name wins.
		for (Table annexTable : tableList) {
			if (annexTable != table) {
				field = annexTable.getField(fieldName);
				if (field != null) {
					return field;
				}
			}
		}

		return null;
	}

	/**
	 * 字段el能否转成维er：相同、el的维就是er或el的维有指向er的层次函数
	 */
	public static boolean canConvertTo(IField el, Field er) {
		if (el == null) return false;
		// The direct cases are checked here; getLevel would return null for them anyway, because
		// it rejects a dimension equal to er.
		if (el == er || el.getDim() == er) return true;
		return getLevel(el, er) != null;
	}

	/**
	 * 取el的维上目标维为er的层次函数，没有时返回null
	 */
	public static LevelFunction getLevel(IField el, Field er) {
		if (el == null) return null;
		Field dim = el.getDim();
		if (dim == null || er == null || dim == er) return null;
		List<LevelFunction> list = dim.getLevelFunctionList();
		if (list == null) return null;
		for (LevelFunction level : list) {
			if (level.getDestDim() == er) return level;
		}

		return null;
	}

	/**
	 * 从start后扫描字段表达式，返回其结束位置；'#'、'@'属于字段，'.'后必须是标识符
	 */
	private static int getFieldNext(Token[] tokens, int start, int next) {
		// Starts after the leading identifier and keeps going over '@' and '#' tokens and over
		// dot-identifier pairs. For tokens a . b + c with start 0, it checks the dot at 1 and b at
		// 2, then stops at '+' and returns 3.
		for (start++; start < next; start++) {
			char type = tokens[start].getType();
			if (type == '.') {
				if (++start == next || tokens[start].getType() != Tokenizer.IDENT) {
					MessageManager mm = ParseMessage.get();
					// After the increment, start - 1 is the dot, so the error points at the dot
					// that lacks a following identifier.
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			} else if (type != '#' && type != '@') {
				return start;
			}
		}

		return next;
	}

	/**
	 * 扫描表的字段，字段前带有本表表名和'.'时跳过表名
	 */
	private static FieldNode scanTableField(ITableNode tableNode, Token[] tokens, int start, int next) {
		String name = tokens[start].getString();
		// The first token is read as a table prefix only when it equals the node's table and is
		// followed by a dot and at least one more token, so T.x scans as field x; otherwise the
		// first token is the field name itself.
		if (tableNode.isSameTable(name) && start + 2 < next && tokens[start + 1].getType() == '.') {
			start += 2;
			if (tokens[start].getType() != Tokenizer.IDENT) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		}

		return scanField(tableNode, tokens, start, next);
	}

	/**
	 * 扫描字段节点：字段名[@表名][#层次名][.字段...]
	 */
	private static FieldNode scanField(INode leftNode, Token[] tokens, int start, int next) {
		// The optional '@' part is read before the '#' part, so a table part after a level part
		// falls to the syntax error below.
		String fieldName = tokens[start++].getString();
		String tableName = null;
		if (start < next && tokens[start].getType() == '@') {
			tableName = tokens[start++].getTableName();
		}

		String levelName = null;
		if (start < next && tokens[start].getType() == '#') {
			levelName = tokens[start++].getLevelName();
		}

		FieldNode fieldNode = new FieldNode(leftNode, fieldName, tableName, levelName);
		// Each dot recurses with the node just built as the left node, so a.b.c returns the node
		// for c, whose left is b, whose left is a, whose left is the starting node.
		if (start == next) {
			return fieldNode;
		} else if (tokens[start].getType() == '.') {
			if (++start == next || tokens[start].getType() != Tokenizer.IDENT) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
			}

			return scanField(fieldNode, tokens, start, next);
		} else {
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
		}
	}

	/**
	 * 把start到next之间的标记扫描成表达式节点
	 */
	public static ExpNode scanExp(ITableNode table, Token[] tokens, int start, int next) {
		// An empty range yields null, and so do empty parentheses and an empty argument list.
		if (start == next) {
			return null;
		}

		ArrayList<INode> nodeList = new ArrayList<INode>();
		for (int i = start; i < next; ++i) {
			Token token = tokens[i];
			char type = token.getType();
			if (type == Tokenizer.IDENT) {
				int pos = i + 1;
				// An identifier that ends the range becomes a plain field of the table node,
				// without the table-prefix check that scanTableField makes.
				if (pos == next) {
					INode fieldNode = new FieldNode(table, token.getString());
					nodeList.add(replaceAliasField(fieldNode));
				} else if (tokens[pos].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos, next);
					nodeList.add(scanFunction(table, tokens, i, end));
					i = end;
				} else if (tokens[pos].getType() == '@' && pos + 1 < next && tokens[pos + 1].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos + 1, next);
					nodeList.add(scanFunction(table, tokens, i, end));
					i = end;
				} else {
					int fieldNext = getFieldNext(tokens, i, next);
					INode node = scanTableField(table, tokens, i, fieldNext);
					nodeList.add(replaceAliasField(node));
					// i is set one before fieldNext because the loop's increment moves it onto the
					// first token after the field.
					i = fieldNext - 1;
				}
			} else if (type == '(') {
				int end = Tokenizer.scanParen(tokens, i, next);
				ExpNode expNode = scanExp(table, tokens, i + 1, end);
				nodeList.add(new ParenNode(expNode));
				i = end;
			} else if (type == Tokenizer.KEYWORD && i + 1 < next && tokens[i + 1].getType() == '(') {
				int end = Tokenizer.scanParen(tokens, i + 1, next);
				nodeList.add(scanFunction(table, tokens, i, end));
				i = end;
			} else {
				nodeList.add(new NormalNode(token));
			}
		}

		INode[] nodes = new INode[nodeList.size()];
		nodeList.toArray(nodes);
		return new ExpNode(nodes);
	}

	/**
	 * 扫描函数节点：函数名[@选项](参数)，end为右括号的位置
	 */
	private static FunctionNode scanFunction(ITableNode table, Token[] tokens, int start, int end) {
		String name = tokens[start].getString();
		String opt = null;
		int paramPos;
		// For sum@x(a) the tokens are sum, @x, (, a and ). The option comes from the '@' token,
		// and the arguments start at index 3 and end before the ')' at 4.
		if (tokens[start + 1].getType() == '@') {
			opt = tokens[start + 1].getOriginString();
			paramPos = start + 3;
		} else {
			paramPos = start + 2;
		}

		ExpNode param = scanExp(table, tokens, paramPos, end);
		return new FunctionNode(name, opt, param);
	}

	/**
	 * 把层次函数公式中的"?"换成字段表达式
	 */
	public static String convert(String fieldExp, LevelFunction level) {
		// For a formula year(?) and the expression d, the result is year(d).
		return StringUtils.replace(level.getFormula(), "?", fieldExp);
	}

	/**
	 * 字段是别名字段时换成以它的表达式构成的括号节点，别名为字段名
	 */
	private static INode replaceAliasField(INode node) {
		if (!(node instanceof FieldNode)) {
			return node;
		}

		FieldNode fieldNode = (FieldNode) node;
		// Only a field that resolves to an AliasField is replaced; other nodes pass through
		// unchanged.
		IField field = fieldNode.getField();
		if (field instanceof AliasField) {
			ExpNode expNode = ((AliasField) field).getExpNode();
			// The alias expression is rebound to the table node the field was reached from, so its
			// fields resolve there; the alias name lets the result keep the field's name.
			expNode.replaceTableNode(fieldNode.getLeft());
			ParenNode paren = new ParenNode(expNode);
			paren.setAliasName(field.getName());
			return paren;
		}

		return node;
	}
}
