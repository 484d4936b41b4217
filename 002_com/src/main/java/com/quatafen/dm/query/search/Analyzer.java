package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.Sentence;
import com.quatafen.dm.query.dql.DQLUtils;
import com.quatafen.dm.query.dql.FieldNode;
import com.quatafen.dm.query.dql.INode;
import com.quatafen.dm.query.dql.NormalNode;
import com.quatafen.dm.query.dql.TableNode;
import com.quatafen.dm.query.dql.Token;
import com.quatafen.dm.query.dql.Tokenizer;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 语义解析工具类
 */

public final class Analyzer {
	// 词之间的分隔符
	public static char WORD_SEPARATOR = ' ';

	// 字段分隔符
	public static char FIELD_SEPARATOR = '.';

	public static boolean isSymbol(char ch) {
		return isWhitespace(ch) || isQuotation(ch) || isPhraseSeparator(ch);
	}

	public static boolean isWhitespace(char c) {
		return Character.isWhitespace(c) || c == '、' ||
				c == '.' || isBracket(c);
	}

	private static boolean isOpenBracket(char c) {
		return c == '(' || c == '（';
	}

	private static boolean isCloseBracket(char c) {
		return c == ')' || c == '）';
	}

	private static boolean isBracket(char c) {
		return c == '[' || c == ']' || c == '{' || c == '}';
	}

	public static boolean isPhraseSeparator(char c) {
		return c == ',' || c == ';' ||
				c == '，' || c == '。' || c == '；';
	}

	public static boolean isQuotation(char c) {
		return c == '\"' || c == '\'' || c == '“' ||
				c == '”' || c == '‘' || c == '’';
	}

	private static int findClosingQuote(String sentence, int pos) {
		char quote = sentence.charAt(pos);
		switch (quote) {
		case '“':
			quote = '”';
			break;
		case '”':
			return -1;
		case '‘':
			quote = '’';
			break;
		case '’':
			return -1;
		}

		pos++;
		int len = sentence.length();
		while (pos < len) {
			char ch = sentence.charAt(pos);
			if (ch == '\\') {
				pos += 2;
			} else if (ch == quote) {
				return pos;
			} else {
				pos++;
			}
		}

		return -1;
	}

	public static Unit[] splitSentence(String sentence, Lexicon lexicon) {
		int index = 0;
		int len = sentence.length();

		ArrayList<Unit> list = new ArrayList<Unit>();
		while (index < len) {
			char c = sentence.charAt(index);
			if (isWhitespace(c)) {
				index++;
				Unit prevUnit = null;
				if (list.size() > 0) {
					prevUnit = list.get(list.size() - 1);
				}

				if (prevUnit instanceof UnitSeparator) {
					prevUnit.setEndPos(index);
				} else {
					prevUnit = new UnitSeparator(sentence, index - 1, index);
					list.add(prevUnit);
				}
			} else if (isOpenBracket(c)) {
				index++;
				ParenUnit unit = new ParenUnit(sentence, index - 1, index, true);
				list.add(unit);
			} else if (isCloseBracket(c)) {
				index++;
				ParenUnit unit = new ParenUnit(sentence, index - 1, index, false);
				list.add(unit);
			} else if (isPhraseSeparator(c)) {
				index++;
				Unit prevUnit = null;
				if (list.size() > 0) {
					prevUnit = list.get(list.size() - 1);
				}

				if (prevUnit instanceof PhraseSeparator) {
					prevUnit.setEndPos(index);
				} else {
					prevUnit = new PhraseSeparator(sentence, index - 1, index);
					list.add(prevUnit);
				}
			} else if (isQuotation(c)) {
				int end = findClosingQuote(sentence, index);
				if (end == -1) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(sentence.charAt(index) + mm.getMessage("mark.notMatch"));
				}

				index++;
				String value = sentence.substring(index, end);
				ValueWord valueWord = new ValueWord('"' + value + '"');
				valueWord.setDataType(Lexicon.DATATYPE_STRING);

				WordUnit unit = new WordUnit(sentence, index, end, valueWord);
				list.add(unit);

				index = end + 1;
			} else {
				Unit unit = lexicon.matchSentenceUnit(sentence, index);
				if (unit != null) {
					index = unit.getEndPos();
					Word word = unit.getWord(0);
					if (word instanceof MacroWord) {
						String exp = ((MacroWord)word).getValue();
						Unit []units = splitSentence(exp, lexicon);
						if (units != null) {
							for (Unit u : units) {
								list.add(u);
							}
						}
					} else {
						list.add(unit);
					}
				} else {
					index++;
					Unit prevUnit = null;
					if (list.size() > 0) {
						prevUnit = list.get(list.size() - 1);
					}

					if (prevUnit instanceof UnknownUnit) {
						prevUnit.setEndPos(index);
					} else {
						unit = new UnknownUnit(sentence, index - 1, index);
						list.add(unit);
					}
				}
			}
		}

		Unit[] units = new Unit[list.size()];
		list.toArray(units);
		return units;
	}

	/**
	 * 解析维字段，如果exp不是字段表达式，返回是null
	 * @param exp 字段表达式
	 * @param lmd 模型的元数据
	 * @return 维字段，如果exp不是字段表达式，返回是null
	 */
	public static Field scanDim(String exp, LogicMetaData lmd) {
		if (exp == null || exp.length() == 0)
			return null;

		// 如果exp是维表达式，则维字段就是主键
		Table dim = lmd.getDim(exp);
		if (dim != null) {
			if (dim.getPKCount() == 1)
				return dim.getPKField();
			else
				return null;
		}

		// exp是表名.字段名的表达式
		try {
			Token[] tokens = Tokenizer.parse(exp);
			INode node = scanFieldNode(tokens, 0, tokens.length, lmd);
			if (! (node instanceof FieldNode))
				return null;
			
			return ((FieldNode)node).getDim();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 解析exp，如果exp只含有字段和单常量，则解析并返回节点数组，
	 * 否则返回null
	 * @param exp 表达式
	 * @param lmd 模型的元数据
	 * @return 节点数组
	 */
	public static INode[] scanExp(String exp, LogicMetaData lmd) {
		if (exp == null || exp.length() == 0)
			return null;
		
		Token[] tokens = Tokenizer.parse(exp);
		return scanNodes(tokens, 0, tokens.length, lmd);
	}

	private static INode[] scanNodes(Token[] tokens, int start, int next, LogicMetaData lmd) {
		ArrayList<INode> nodeList = new ArrayList<INode>();
		for (int i = start; i < next; ++i) {
			Token token = tokens[i];
			// 名字后跟'.'时按表名.字段名解析
			if (token.getType() == '\u0001' &&
					i + 1 < next && tokens[i + 1].getType() == '.') {
				int fieldNext = DQLUtils.getFieldNext(tokens, i, next);
				INode node = scanFieldNode(tokens, i, fieldNext, lmd);
				if (node == null) {
					return null;
				}

				nodeList.add(node);
				i = fieldNext - 1; // 循环末尾会再加1
			} else {
				NormalNode node = new NormalNode(token);
				nodeList.add(node);
			}
		}

		int size = nodeList.size();
		INode[] nodes = new INode[size];
		nodeList.toArray(nodes);
		return nodes;
	}

	private static INode scanFieldNode(Token[] tokens, int start, int next, LogicMetaData lmd) {
		Table table = lmd.getTableByName(tokens[start].getString());
		if (table == null) {
			return null;
		}

		if (start + 3 > next ||
				tokens[start + 1].getType() != '.' ||
				tokens[start + 2].getType() != '\u0001') {
			return null;
		}

		start += 2;
		TableNode tableNode = new TableNode(table);
		return DQLUtils.scanField(tableNode, tokens, start, next);
	}

	/**
	 * 排序后返回这些字段
	 * @param fieldList 字段列表
	 * @return 字段列表排序后的数组
	 */
	public static FieldView []sort(List<FieldView> fieldList) {
		FieldView []fieldSet = new FieldView[fieldList.size()];
		fieldList.toArray(fieldSet);
		Arrays.sort(fieldSet);
		return fieldSet;
	}

	/**
	 * 返回表列表
	 * @param fieldSet 已经排序过的字段列表
	 * @return 字段集合中包含的表
	 */
	public static Table []getTableSet(FieldView []fieldSet) {
		ArrayList<Table> tableList = new ArrayList<Table>();
		for (FieldView field : fieldSet) {
			Table table = field.getTable();
			if (!tableList.contains(table))
				tableList.add(table);
		}
		
		Table []tableSet = new Table[tableList.size()];
		tableList.toArray(tableSet);
		return tableSet;
	}

	/*
	 * 选出维字段
	 * @param fields 字段列表
	 * @return 字段数组，没有维字段时返回null
	 */
	public static FieldView []getDimFieldViews(FieldView []fields) {
		int dcount = 0;
		for (FieldView field : fields) {
			if (field.getDim() != null) {
				dcount++;
			}
		}

		if (dcount == 0)
			return null;

		if (dcount == fields.length)
			return fields;

		FieldView []result = new FieldView[dcount];
		int q = 0;
		for (FieldView field : fields) {
			if (field.getDim() != null) {
				result[q++] = field;
			}
		}
		return result;
	}

	public static FieldView []getAggrFieldViews(FieldView []fields) {
		int aggrCount = 0;
		for (FieldView field : fields) {
			if (field.isAggrField()) {
				aggrCount++;
			}
		}

		if (aggrCount == 0)
			return null;

		if (aggrCount == fields.length)
			return fields;

		FieldView []result = new FieldView[aggrCount];
		int q = 0;
		for (FieldView field : fields) {
			if (field.isAggrField())
				result[q++] = field;
		}
		return result;
	}

	public static String getDimTableFields(FieldView []fields, Table []dimTables) {
		for (FieldView field : fields) {
			IField refField = field.getRefField();
			if (refField != null) {
				Table table = refField.getTable();
				for (Table dimTable : dimTables) {
					if (dimTable == table) {
						return table.getName() + "." + refField.getName();
					}
				}
			}
		}

		return null;
	}

	// 两个字段集合的交集
	public static FieldView []isect(FieldView []fields1, FieldView []fields2) {
		if (fields1 == null)
			return fields2;
		
		if (fields2 == null)
			return fields1;
		
		int len1 = fields1.length;
		int len2 = fields2.length;
		int i = 0, j = 0;
		ArrayList<FieldView> list = new ArrayList<FieldView>(len1 < len2 ? len1 : len2);
		while (i < len1 && j < len2) {
			int cmp = fields1[i].compareTo(fields2[j]);
			if (cmp < 0) {
				i++;
			} else if (cmp > 0) {
				j++;
			} else {
				list.add(fields1[i]);
				i++;
				j++;
			}
		}
		
		FieldView []result = new FieldView[list.size()];
		list.toArray(result);
		return result;
	}

	// table中的字段集合与指定的字段集合的交集
	public static FieldView []isect(Table table, FieldView []fields) {
		int len = fields.length;
		int count = 0;
		for (FieldView field : fields) {
			if (field.getTable() == table)
				count++;
		}

		if (count == len)
			return fields;

		if (count == 0)
			return new FieldView[0];

		FieldView []result = new FieldView[count];
		int i = 0;
		for (FieldView field : fields) {
			if (field.getTable() == table)
				result[i++] = field;
		}
		return result;
	}

	// fields中与指定数据类型相符的字段
	public static FieldView []isect(FieldView []fields, int dataType) {
		if (fields == null) {
			return null;
		}

		if (dataType == Lexicon.DATATYPE_DEFAULT) {
			return fields;
		}

		int len = fields.length;
		int count = 0;
		for (FieldView field : fields) {
			int type = field.getDataType();
			if (type == dataType || type == Lexicon.DATATYPE_DEFAULT)
				count++;
		}

		if (count == len)
			return fields;

		if (count == 0)
			return new FieldView[0];

		FieldView []result = new FieldView[count];
		int i = 0;
		for (FieldView field : fields) {
			int type = field.getDataType();
			if (type == dataType || type == Lexicon.DATATYPE_DEFAULT)
				result[i++] = field;
		}
		return result;
	}


	// fields中维可以转换成指定维的字段
	public static FieldView []isect(FieldView []fields, Field dim) {
		if (fields == null) {
			return null;
		}

		int len = fields.length;
		int count = 0;
		for (FieldView field : fields) {
			if (DQLUtils.canConvertTo(field.getDim(), dim))
				count++;
		}

		if (count == len)
			return fields;

		if (count == 0)
			return new FieldView[0];

		FieldView []result = new FieldView[count];
		int i = 0;
		for (FieldView field : fields) {
			if (DQLUtils.canConvertTo(field.getDim(), dim))
				result[i++] = field;
		}
		return result;
	}

	/**
	 * 两个表集合的交集
	 * @param tables1 表集合
	 * @param tables2 表集合
	 * @return 两个表集合的交集
	 */
	public static Table []isect(Table []tables1, Table []tables2) {
		if (tables1 == null)
			return tables2;
		
		if (tables2 == null)
			return tables1;
		
		ArrayList<Table> list = new ArrayList<Table>();
		for (Table table1 : tables1)
			for (Table table2 : tables2) {
				if (table1 == table2) {
					list.add(table1);
					break;
				}
			}
		
		Table []result = new Table[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * 如果两个字段集合相同，返回true；否则返回false
	 * @param fields1 字段集合
	 * @param fields2 字段集合
	 * @return 如果两个字段集合相同，返回true；否则返回false
	 */
	public static boolean isEquals(FieldView []fields1, FieldView []fields2) {
		if (fields1 == null || fields2 == null)
			return false;

		int len = fields1.length;
		if (fields2.length != len)
			return false;

		for (int i = 0; i < len; ++i) {
			if (fields1[i] != fields2[i])
				return false;
		}

		return true;
	}

	/**
	 * 根据sql的条件语句和对象构造表达式
	 * @param exp 条件语句
	 * @param param1 字段
	 * @param param2 值
	 * @return 生成的表达式
	 */
	public static String replaceParam(String exp, String param1, String param2) {
		int len = exp.length();
		StringBuffer sb = new StringBuffer(len + 64);

		boolean isFind = false;
		for (int i = 0; i < len; i++) {
			char ch = exp.charAt(i);
			if (ch == '\'' || ch == '"') { // 不替换字符串里面的参数
				int pos = Sentence.scanQuotation(exp, i);
				if (pos == -1) {
					sb.append(exp.substring(i));
					break;
				}
				sb.append(exp.substring(i, pos + 1));
				i = pos;
			} else if (ch == '?') {
				i++;
				if (i >= len) {
					sb.append(param2);
					break;
				}

				ch = exp.charAt(i);
				if (ch == '1') {
					sb.append(param1);
				} else if (ch == '2') {
					sb.append(param2);
				} else if (isFind) {
					sb.append(param2);
					i--;
				} else {
					sb.append(param1);
					isFind = true;
					i--;
				}
			} else {
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	// 根据关系获取条件表达式
	public static String toExpression(String fieldExp, RelationWord relationWord, String value) {
		if (relationWord == null) {
			return fieldExp + "==" + value;
		}

		String exp = relationWord.getExpression();
		return replaceParam(exp, fieldExp, value);
	}

	public static String toExpression(String fieldExp, RelationWord relationWord, Object obj) {
		if (obj instanceof List<?>) {
			List<Object> list = (List<Object>)obj;
			StringBuffer sb = new StringBuffer();
			if (relationWord == null) {
				for (Object value : list) {
					if (sb.length() == 0) {
						sb.append('[');
					} else {
						sb.append(',');
					}

					sb.append(value);
				}

				if (sb.length() == 0) sb.append('[');
				sb.append("].contain(");
				sb.append(fieldExp);
				sb.append(')');
			} else {
				String exp = relationWord.getExpression();
				String conj;
				if (relationWord.isEqualRelation()) {
					conj = "||";
				} else {
					conj = "&&";
				}

				for (Object value : list) {
					if (sb.length() == 0) {
						sb.append('(');
					} else {
						sb.append(')');
						sb.append(conj);
						sb.append('(');
					}

					String newExp = replaceParam(exp, fieldExp, String.valueOf(value));
					sb.append(newExp);
				}

				sb.append(')');
			}

			return sb.toString();
		} else {
			String value = String.valueOf(obj);
			if (relationWord == null) {
				return fieldExp + "==" + value;
			}

			String exp = relationWord.getExpression();
			return replaceParam(exp, fieldExp, value);
		}
	}

	// 以下是维字段语义消歧专有的方法
	/**
	 * 返回表中与维相同相同维的字段数组和与维有层次关系的字段数组
	 * @param table 表
	 * @param dim 维
	 * @return 与维相同相同维的字段数组和与维有层次关系的字段数组
	 */
	public static ArrayList<FieldExp> getDimFields(TableWord table, Field dim) {
		ArrayList<FieldExp> result = new ArrayList<FieldExp>();
		FieldView []fieldSet = table.getFieldSet();
		for (FieldView field : fieldSet) {
			Field curDim = field.getDim();
			if (curDim == dim) {
				result.add(new FieldExp(field));
			} else {
				LevelFunction level = DQLUtils.getLevel(curDim, dim);
				if (level != null) {
					result.add(new FieldExp(field, level));
				}
			}
		}

		return result;
	}
	
	/**
	 * 获取与度量有数据依赖关系的维字段对象
	 * @param fieldSet 维字段数组
	 * @param aggrField 度量
	 */
	public static FieldView getRelationField(FieldView []fieldSet, FieldView aggrField) {
		if (fieldSet == null)
			return null;
	
		int len = fieldSet.length;
		FieldCluster fieldCluster = aggrField.getFieldCluster();
		if (fieldCluster != null) {
			FieldView []fieldSet2 = fieldCluster.getFieldSet();
			int len2 = fieldSet2.length;
			int i = 0;
			int j = 0;
			while (i < len && j < len2) {
				int cmp = fieldSet[i].compareTo(fieldSet2[j]);
				if (cmp < 0) {
					i++;
				} else if (cmp > 0) {
					j++;
				} else {
					return fieldSet[i];
				}
			}
		}
	
		Table table = aggrField.getTable();
		for (FieldView field : fieldSet) {
			if (field.getTable() == table)
				return field;
		}
	
		return null;
	}
	
	/**
	 * 计算维和度量的依赖关系，fieldSet和dim只有一个可以为null
	 * 如果fieldSet和dim都不为null，那么维字段、维、度量字段三者之间必需有相关联系
	 * @param fieldSet 维字段数组
	 * @param dim 维
	 * @param aggrField 度量字段
	 * @return 与度量有数据依赖关系的维字段
	 */
	public static FieldExp getRelationField(FieldView []fieldSet, Field dim, FieldView aggrField) {
		if (fieldSet == null) { // 维字段集合为空
			if (dim == null) // 维为null
				return null;
	
			// 根据聚合字段的所在集簇寻找与给定的维有依赖关系的字段
			return findDimField(dim, aggrField);
		}
	
		int len = fieldSet.length;
		FieldCluster fieldCluster = aggrField.getFieldCluster();
		if (fieldCluster != null) {
			FieldView []fieldSet2 = fieldCluster.getFieldSet();
			int len2 = fieldSet2.length;
			int i = 0;
			int j = 0;
			while (i < len && j < len2) {
				int cmp = fieldSet[i].compareTo(fieldSet2[j]);
				if (cmp < 0) {
					i++;
				} else if (cmp > 0) {
					j++;
				} else { // 找到了同维字段
					if (dim == null) // 返回找到的与聚合字段存在依赖关系的字段
						return new FieldExp(fieldSet[i]);
	
					Field curDim = fieldSet[i].getDim();
					if (curDim == dim) {
						return new FieldExp(fieldSet[i]);
					}
					
					LevelFunction level = DQLUtils.getLevel(curDim, dim);
					if (level != null) {
						return new FieldExp(fieldSet[i], level);
					}
	
					i++;
					j++;
				}
			}
		}
	
		Table table = aggrField.getTable();
		for (FieldView field : fieldSet) {
			if (field.getTable() == table) {
				if (dim == null) {
					return new FieldExp(field);
				} else {
					Field curDim = field.getDim();
					if (curDim == dim) {
						return new FieldExp(field);
					}
	
					LevelFunction level = DQLUtils.getLevel(curDim, dim);
					if (level != null) {
						return new FieldExp(field, level);
					}
				}
			}
		}
	
		return null;
	}
	
	private static FieldExp findDimField(Field dim, FieldView aggrField) {
		FieldCluster fieldCluster = aggrField.getFieldCluster();
		FieldView fieldSet[] = fieldCluster != null ? fieldCluster.getFieldSet() : new FieldView[0];
		for (FieldView field : fieldSet) {
			Field curDim = field.getDim();
			if (curDim == dim) {
				return new FieldExp(field);
			}
	
			LevelFunction level = DQLUtils.getLevel(curDim, dim);
			if (level != null) {
				return new FieldExp(field, level);
			}
		}
	
		TableWord tableWord = aggrField.getTableWord();
		FieldView tableFieldSet[] = tableWord.getFieldSet();
		if (fieldSet == tableFieldSet) {
			return null;
		}
	
		for (FieldView field : tableFieldSet) {
			Field curDim = field.getDim();
			if (curDim == dim) {
				return new FieldExp(field);
			}
	
			LevelFunction level = DQLUtils.getLevel(curDim, dim);
			if (level != null) {
				return new FieldExp(field, level);
			}
		}
	
		return null;
	}
}
