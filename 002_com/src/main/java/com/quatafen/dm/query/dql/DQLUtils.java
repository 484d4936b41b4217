package com.quatafen.dm.query.dql;

import com.quatafen.common.Escape;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.AliasField;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.ITable;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * DQLUtils 类提供了一组静态方法，主要用于 DQL 查询语句的解析。
 * 该类的功能包括但不限于：
 * 
 * - 将字符串转换为 JSON 字符串
 * - 获取外键所指表中的右字段
 * - 查找字段（根据字段名或表名）
 * - 判断字段之间是否可以转换
 * - 扫描表达式和函数节点
 * - 替换别名字段
 * - 转换字段表达式
 */
public class DQLUtils {
	/**
	 * 将字符串转换为 JSON 兼容的字符串。
	 * 如果字符串为 null，则返回一对双引号 ""。
	 * 对于非 null 字符串，将其添加转义符并用双引号括起来。
	 */
	public static String toJSONString(String str) {
		if (str == null)
			return "\"\"";
		return Escape.addEscAndQuote(str);
	}
	
	/**
	 * 该方法用于获取左字段外键所指表中的右字段。
	 * 如果存在级别函数，则以级别函数的目标维作为左字段。
	 * 右字段指定了表名时在对应的表或附表中查找，否则先在所指表中查找，再在其附表中查找。
	 */
	public static IField getRightField(IField leftField, LevelFunction level,
			FieldNode rightFieldNode) {
			if (level != null) {
				leftField = level.getDestDim();
			}
			
			Table table = leftField.getRefTable();
			if (table == null) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(leftField.getName() + mm.getMessage("field.illegalFK"));
			}
			
			String fieldName = rightFieldNode.getFieldName();
			String tableName = rightFieldNode.getTableName();
			IField result;
			if (tableName != null) {
				if (!table.isEquals(tableName)) {
					table = table.getAnnexTableByName(tableName);
					if (table == null) {
						MessageManager mm = ParseMessage.get();
						throw new RQException(tableName + mm.getMessage("syntax.unknownTable"));
					}
				}
				
				result = table.getField(fieldName);
			} else {
				result = table.getField(fieldName);
				if (result == null) {
					result = table.getAnnexTableField(fieldName);
				}
			}
			
			return result;
		}

	/**
	 * 该方法用于获取表中的字段。
	 * 它根据表对象和字段节点来确定应该使用的字段。
	 * 如果字段节点指定了表名，则在对应的表或附表中查找；
	 * 否则先在本表中查找，找不到时再在其它附表中查找。
	 */
	public static IField getField(ITable table, FieldNode fieldNode) {
		String fieldName = fieldNode.getFieldName();
		String tableName = fieldNode.getTableName();
		if (tableName != null) {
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
	 * 判断两个 IField 字段之间是否可以进行转换。
	 * 如果 el 为 null，表示无法进行转换。
	 * 如果 el 和 er 相等或者 el 的 Dim 和 er 相等，表示可以进行转换。
	 * 否则，需要检查 el 和 er 之间是否存在 LevelFunction，如果存在则表示可以进行转换。
	 */
	public static boolean canConvertTo(IField el, Field er){
		if (el == null) return false;
		if (el == er || el.getDim() == er) return true;
		LevelFunction l = getLevel(el, er);
		return l != null;
	}
	
	/**
	 * 用于获取两个 IField 字段之间的 LevelFunction 函数。
	 * 它根据 el 的 Dim 和 er 来确定应该使用的 LevelFunction。
	 * 如果 el、el 的 Dim 或 er 为 null，或者 el 的 Dim 与 er 相等，则返回 null。
	 * 否则，它将遍历 el 的 Dim 的 LevelFunction 列表，并返回第一个目标维与 er 相等的 LevelFunction。
	 */
	public static LevelFunction getLevel(IField el, Field er){
		if (el == null) return null;
		Field dim1 = el.getDim();
		if (dim1 == null || er == null) return null;
		if (dim1 == er) return null;
		List<LevelFunction> list = dim1.getLevelFunctionList();
		if (list == null) return null;
		for (LevelFunction l : list){
			if (l.getDestDim() == er) return l;
		}
		return null;
	}
	
	/**
	 * 从 start 之后开始扫描字段表达式，返回字段表达式结束后的位置。
	 * 遇到 '#' 或 '@' 时继续扫描；遇到 '.' 时其后必须是标识符，否则抛出语法错误。
	 * 遇到其他类型的 Token 时返回其位置；扫描到 next 时返回 next。
	 */
	public static int getFieldNext(Token[] tokens, int start, int next) {
		for (start++; start < next; start++) {
			char type = tokens[start].getType();
			if (type == '.') {
				if (++start == next || tokens[start].getType() != '\u0001') {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + tokens[start - 1].getPos());
				}
			} else if (type != '#' && type != '@') {
				return start;
			}
		}
		
		return next;
	}
	
	/**
	 * 判断两个 Table 对象是否为同一个表或互为附表。
	 * 如果两个表相同或者表的 AnnexTableList 相同，则返回 true。
	 */
	public static boolean isAnnexTables(Table t1, Table t2) {
		return t1 == t2 || (t1.getAnnexTableList() != null && t1.getAnnexTableList() == t2.getAnnexTableList());
	}

	/**
	 * 该方法用于获取表中的字段节点。
	 * 如果字段前带有本表的表名和 '.'，则跳过表名，从其后的字段开始扫描；
	 * 否则直接扫描字段。
	 */
	public static FieldNode scanTableField(ITableNode tableNode, Token[] tokens, int start, int next) {
		String name = tokens[start].getString();
		if (tableNode.isTableName(name) && start + 2 < next && tokens[start + 1].getType() == '.') {
			start += 2;
			if (tokens[start].getType() != '\u0001') {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
			
			return scanField(tableNode, tokens, start, next);
		} else {
			return scanField(tableNode, tokens, start, next);
		}
	}
	
	/**
	 * 用于扫描表达式中的字段节点。
	 * 它根据输入的 Token 数组和当前指针位置来确定应该返回哪个字段节点。
	 */
	public static FieldNode scanField(INode leftNode, Token[] tokens, int start, int next) {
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
		if (start == next) {
			return fieldNode;
		} else if (tokens[start].getType() == '.') {
			if (++start == next || tokens[start].getType() != '\u0001') {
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
	 * 扫描并构造一个名为 ExpNode 的表达式节点对象。
	 * 该方法会遍历给定的 Token 数组，并根据不同的 Token 类型构造相应的节点。
	 * 例如，对于字段节点、括号节点等，会分别为它们创建对应的节点对象。
	 * 最后，该方法会返回一个包含这些节点的表达式节点对象。
	 */
	public static ExpNode scanExp(ITableNode table, Token[] tokens, int start, int next) {
		if (start == next) {
			return null;
		}
		
		ArrayList<INode> nodeList = new ArrayList<INode>();
		for (int i = start; i < next; ++i) {
			Token token = tokens[i];
			char type = token.getType();
			if (type == '\u0001') {
				int pos = i + 1;
				if (pos == next) {
					INode fieldNode = new FieldNode(table, token.getString());
					fieldNode = replaceAliasField(fieldNode);
					nodeList.add(fieldNode);
				} else if (tokens[pos].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos, next);
					FunctionNode node = scanFunction(table, tokens, i, end);
					nodeList.add(node);
					i = end;
				} else if (tokens[pos].getType() == '@' && pos + 1 < next && tokens[pos + 1].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos + 1, next);
					INode node = scanFunction(table, tokens, i, end);
					nodeList.add(node);
					i = end;
				} else {
					int fieldNext = getFieldNext(tokens, i, next);
					INode node = scanTableField(table, tokens, i, fieldNext);
					node = replaceAliasField(node);
					nodeList.add(node);
					i = fieldNext - 1;
				}
			} else if (type == '(') {
				int end = Tokenizer.scanParen(tokens, i, next);
				ExpNode expNode = scanExp(table, tokens, i + 1, end);
				ParenNode node = new ParenNode(expNode);
				nodeList.add(node);
				i = end;
			} else if (type == '\0' && i + 1 < next && tokens[i + 1].getType() == '(') {
				try {
					int end = Tokenizer.scanParen(tokens, i + 1, next);
					FunctionNode node = scanFunction(table, tokens, i, end);
					nodeList.add(node);
					i = end;
				} catch (Exception e) {
					NormalNode node = new NormalNode(token);
					nodeList.add(node);
				}
			} else if (type == '\0' && i + 2 < next && tokens[i + 1].getType() == '@' && tokens[i + 2].getType() == '(') {
				try {
					int end = Tokenizer.scanParen(tokens, i + 2, next);
					FunctionNode node = scanFunction(table, tokens, i, end);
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
	
	/**
	 * 该方法用于从 Token 数组中扫描出一个 FunctionNode 对象。
	 * 它根据给定的起始索引和结束索引来确定函数名、参数和选项。
	 */
	public static FunctionNode scanFunction(ITableNode table, Token[] tokens, int start, int end) {
		String name = tokens[start].getString();
		String opt = null;
		int paramPos;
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
	 * 该方法用于扫描一个维度表达式，并返回一个 ExpNode 对象。
	 * 它遍历给定的 Token 数组，并根据不同的 Token 类型来构造相应的节点。
	 */
	public static ExpNode scanDimExp(IOnNode onNode, Token[] tokens, int start, int next, TableNode destTable) {
		if (start == next) {
			return null;
		}
		
		ArrayList<INode> nodeList = new ArrayList<INode>();
		for (int i = start; i < next; ++i) {
			Token token = tokens[i];
			char type = token.getType();
			if (type == '\u0001') {
				int pos = i + 1;
				if (pos == next) {
					FieldNode fieldNode = scanDimField(onNode, tokens, i, pos, destTable);
					nodeList.add(fieldNode);
				} else if (tokens[pos].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos, next);
					FunctionNode node = scanDimFunction(onNode, tokens, i, end, destTable);
					nodeList.add(node);
					i = end;
				} else if (tokens[pos].getType() == '@' && pos + 1 < next && tokens[pos + 1].getType() == '(') {
					int end = Tokenizer.scanParen(tokens, pos + 1, next);
					FunctionNode node = scanDimFunction(onNode, tokens, i, end, destTable);
					nodeList.add(node);
					i = end;
				} else {
					int fieldNext = getFieldNext(tokens, i, next);
					INode node = scanDimField(onNode, tokens, i, fieldNext, destTable);
					nodeList.add(node);
					i = fieldNext - 1;
				}
			} else if (type == '(') {
				int end = Tokenizer.scanParen(tokens, i, next);
				ExpNode expNode = scanDimExp(onNode, tokens, i + 1, end, destTable);
				ParenNode node = new ParenNode(expNode);
				nodeList.add(node);
				i = end;
			} else if (type == '\0' && i + 1 < next && tokens[i + 1].getType() == '(') {
				try {
					int end = Tokenizer.scanParen(tokens, i + 1, next);
					FunctionNode node = scanDimFunction(onNode, tokens, i, end, destTable);
					nodeList.add(node);
					i = end;
				} catch (Exception e) {
					NormalNode node = new NormalNode(token);
					nodeList.add(node);
				}
			} else if (type == '\0' && i + 2 < next && tokens[i + 1].getType() == '@' && tokens[i + 2].getType() == '(') {
				try {
					int end = Tokenizer.scanParen(tokens, i + 2, next);
					FunctionNode node = scanDimFunction(onNode, tokens, i, end, destTable);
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

	/**
	 * 该方法用于从 Token 数组中扫描出一个 FieldNode 对象。
	 * 它根据给定的起始索引和结束索引来确定维度名和维度索引，然后构造出一个 FieldNode 对象。
	 */
	private static FieldNode scanDimField(IOnNode onNode, Token[] tokens, int start, int next,
			TableNode destTable) {
		String dimName = tokens[start].getString();
		int index = onNode.getDimIndex(dimName);
		if (index == -1) {
			if (onNode.getDimCount() == 1) {
				FieldNode fieldNode = destTable.getByField(0);
				return scanField(fieldNode, tokens, start, next);
			} else {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + tokens[start].getPos());
			}
		}
		
		start++;
		FieldNode fieldNode = destTable.getByField(index);
		if (start == next) {
			return fieldNode;
		} else if (tokens[start].getType() == '.') {
			if (++start == next || tokens[start].getType() != '\u0001') {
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
	 * 用于扫描一个函数节点。
	 * 它根据给定的 Token 数组和起始/结束索引来确定函数名和选项，然后构造一个 FunctionNode 对象。
	 */
	private static FunctionNode scanDimFunction(IOnNode onNode, Token[] tokens, int start, int end,
			TableNode destTable) {
		String name = tokens[start].getString();
		String opt = null;
		int paramPos;
		if (tokens[start + 1].getType() == '@') {
			opt = tokens[start + 1].getOriginString();
			paramPos = start + 3;
		} else {
			paramPos = start + 2;
		}

		ExpNode param = scanDimExp(onNode, tokens, paramPos, end, destTable);
		return new FunctionNode(name, opt, param);
	}
	
	/**
	 * 将级别函数公式中的 "?" 替换为给定的字段表达式。
	 */
	public static String convert(String fieldExp, LevelFunction level) {
		String formula = level.getFormula();
		return StringUtils.replace(formula, "?", fieldExp);
	}

	/**
	 * 该方法用于替换节点中的别名字段。
	 * 如果节点不是FieldNode类的实例，则直接返回该节点。
	 * 否则，获取FieldNode中的字段，并检查它是否是AliasField类的实例。
	 * 如果是，则获取其表达式节点，并将其中的表节点替换为原始节点的左节点。
	 * 创建一个新的ParenNode类型的节点，并将其别名名称设置为字段名称，然后返回该节点。
	 */
	public static INode replaceAliasField(INode node) {
		if (!(node instanceof FieldNode)) {
			return node;
		}
		
		FieldNode fieldNode = (FieldNode)node;
		IField field = fieldNode.getField();
		if (field instanceof AliasField) {
			ExpNode expNode = ((AliasField) field).getExpNode();
			expNode.replaceTableNode(fieldNode.getLeft());
			ParenNode paren = new ParenNode(expNode);
			paren.setAliasName(field.getName());
			return paren;
		}
		
		return node;
	}
}
