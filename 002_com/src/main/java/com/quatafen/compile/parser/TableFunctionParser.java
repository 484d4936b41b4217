/*
 * Compiles the table functions alter and rename, applied to a left code item, into generated Java
 * helper methods. parseNode wraps a left expression whose text starts with a parenthesis and then
 * dispatches on the node class. Each branch works out a field-name array and registers a private
 * static method text in parser.funCodeMap, named with an id from parser.constPool. It then
 * replaces the struct type on left's type and on that type's member type, and returns a call to
 * the helper with left as its argument. Because left's type object is modified in place, the
 * returned item and left share the updated structure.
 */
package com.quatafen.compile.parser;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.StructType;
import com.quatafen.dm.DataStruct;
import com.quatafen.expression.IParam;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.TableFunction;
import com.quatafen.expression.mfn.table.Alter;
import com.quatafen.expression.mfn.table.Rename;
import com.quatafen.resources.EngineMessage;

import java.util.ArrayList;

public class TableFunctionParser {
	/**
	 * Builds the new field order in three steps. Fields listed before the semicolon come first, in
	 * the order written. Original fields not listed follow, in their original order. Fields after
	 * the semicolon are dropped. Example: old fields a,b,c,d with the parameter "c,x;b" marks b as
	 * -1 and c as 1, so the list is c,x then a,d, giving [c,x,a,d].
	 */
	private static CodeItem parseAlter(NodeParser parser, Alter node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("alter" + mm.getMessage("function.missingParam"));
		}

		DataStruct ds = left.getType().getStructType().dataStruct();
		String []oldFields = ds.getFieldNames();
		int oldCount = oldFields.length;
		// 字段的状态 -1：删除的字段，不会写入新表 1：已在参数中列出的原字段 0：未列出的原字段
		int []state = new int[oldCount];
		ArrayList<String> newFieldList = new ArrayList<>(oldCount);

		IParam oldParam;
		// The semicolon form must have exactly two parts, the kept list and the delete list; any
		// other count throws invalidParam.
		if (param.getType() == ';') { // 分号后为要删除的字段
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("alter" + mm.getMessage("function.invalidParam"));
			}

			oldParam = param.getSub(0);
			IParam deleteParam = param.getSub(1);
			if (deleteParam == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("alter" + mm.getMessage("function.invalidParam"));
			}

			// A non-leaf delete part names several fields. A null entry or a name not in the
			// structure throws.
			if (!deleteParam.isLeaf()) {
				int size = deleteParam.getSubSize();
				for (int i = 0; i < size; ++i) {
					IParam sub = deleteParam.getSub(i);
					if (sub == null) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("alter" + mm.getMessage("function.invalidParam"));
					}

					String field = sub.getLeafExpression().getIdentifierName();
					int index = ds.getFieldIndex(field);
					if (index == -1) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(field + mm.getMessage("ds.fieldNotExist"));
					} else {
						state[index] = -1;
					}
				}
			} else {
				// A leaf delete part names a single field, and it must exist in the structure.
				String field = deleteParam.getLeafExpression().getIdentifierName();
				int index = ds.getFieldIndex(field);
				if (index == -1) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(field + mm.getMessage("ds.fieldNotExist"));
				} else {
					state[index] = -1;
				}
			}
		} else {
			// Without a semicolon nothing is deleted, and the whole parameter is the list of
			// fields.
			oldParam = param;
		}

		// 解析新表的字段列表，已删除的字段不能再列出
		if (oldParam != null) {
			if (!oldParam.isLeaf()) {
				int size = oldParam.getSubSize();
				for (int i = 0; i < size; ++i) {
					IParam sub = oldParam.getSub(i);
					if (sub == null) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("alter" + mm.getMessage("function.invalidParam"));
					}

					String field = sub.getLeafExpression().getIdentifierName();
					int index = ds.getFieldIndex(field);
					// A name that is not in the structure is kept as a new field. A name that is
					// found is replaced by its spelling in oldFields and marked 1, so it is not
					// appended again later.
					if (index != -1) {
						// A field already marked for deletion cannot also be kept, so listing it
						// again throws invalidParam.
						if (state[index] == -1) {
							MessageManager mm = EngineMessage.get();
							throw new RQException("alter" + mm.getMessage("function.invalidParam"));
						}

						state[index] = 1;
						field = oldFields[index];
					}

					newFieldList.add(field);
				}
			} else {
				// A leaf parameter lists a single field and follows the same rules as each list
				// entry above.
				String field = oldParam.getLeafExpression().getIdentifierName();
				int index = ds.getFieldIndex(field);
				if (index != -1) {
					if (state[index] == -1) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("alter" + mm.getMessage("function.invalidParam"));
					}

					state[index] = 1;
					field = oldFields[index];
				}

				newFieldList.add(field);
			}
		}

		// Only state 0, an original field that was neither listed nor deleted, is appended here.
		for (int i = 0; i < oldCount; ++i) {
			if (state[i] != -1 && state[i] != 1) {
				newFieldList.add(oldFields[i]);
			}
		}

		int newCount = newFieldList.size();
		String []newFields = new String[newCount];
		newFieldList.toArray(newFields);

		String fileds = parser.generateStrArrConstVar(newFields);
		// The constPool id makes each generated helper name unique within funCodeMap.
		String methodName = "alter_" + parser.constPool.generateNextId();
		String line = String.format("table.alter(%s);return table;", fileds);
		String method = String.format("private static Table %s(Table table) {%s}", methodName, line);

		parser.funCodeMap.put(methodName, new LineItem(method));
		// The table is altered in place, so its type takes the new field list as rename does:
		// kept fields keep their types and new fields are objects.
		DataType []newTypes = new DataType[newCount];
		for (int i = 0; i < newCount; ++i) {
			// Types are looked up by name in the old structure. In [c,x,a,d], x gives -1 and so
			// becomes ObjectType.
			int index = ds.getFieldIndex(newFields[i]);
			newTypes[i] = index == -1 ? DataType.ObjectType : left.getType().getStructType().getFieldType(index);
		}

		StructType newStructType = new StructType(newFields, newTypes, parser);
		// Both the value type and its member type get the same new StructType, and the returned
		// LineItem reuses this updated type.
		left.getType().setStructType(newStructType);
		left.getType().getMemberType().setStructType(newStructType);
		return new LineItem(methodName + "(" + left + ")", left.getType());
	}

	/**
	 * Renames fields in the compile-time structure by position and emits a helper that calls
	 * table.rename with both name arrays.
	 */
	private static CodeItem parseRename(NodeParser parser, Rename node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		// 解析要重命名的字段，语法: 原字段:新字段
		ParamInfo2 pi = ParamInfo2.parse(param, "rename", true, false);
		String []srcFields = pi.getExpressionStrs1();
		String []newFields = pi.getExpressionStrs2();

		StructType structType = left.getType().getStructType();
		DataStruct ds = structType.dataStruct();
		// The names are cloned so that the old DataStruct's array is not overwritten by the new
		// names.
		String []structFields = ds.getFieldNames().clone();
		for (int i = 0; i < srcFields.length; ++i) {
			int index = ds.getFieldIndex(srcFields[i]);
			// Source names missing from the structure leave the types untouched but are still
			// passed to the generated rename call. Example: fields a,b with "b:y,z:w" gives the
			// struct [a,y], and the call receives [b,z] and [y,w].
			if (index != -1) {
				structFields[index] = newFields[i];
			}
		}

		// The field types are reused in their old order, and renamed fields keep their position,
		// so each name is paired with the type at the same position.
		StructType newStructType = new StructType(structFields, structType.getFieldTypes(), parser);
		// 用新字段名更新StructType
		left.getType().setStructType(newStructType);
		left.getType().getMemberType().setStructType(newStructType);

		String methodName = "rename_" + parser.constPool.generateNextId();
		String srcArr = parser.generateStrArrConstVar(srcFields);
		String newArr = parser.generateStrArrConstVar(newFields);

		String line = String.format("table.rename(%s, %s);return table;", srcArr, newArr);
		String method = String.format("private static Table %s(Table table) {%s}", methodName, line);

		parser.funCodeMap.put(methodName, new LineItem(method));
		return new LineItem(methodName + "(" + left + ")", left.getType());
	}

	/**
	 * Entry point for table function nodes; any other TableFunction subclass throws
	 * ParseNodeException carrying the node text.
	 */
	public static CodeItem parseNode(NodeParser parser, TableFunction node, CodeItem left) throws ParseNodeException {
		String leftStr = left.toString();
		// Text that starts with "(" gets an extra pair of parentheses, so a left of "(a)" is
		// passed to the helper as "((a))", with its type unchanged.
		if (leftStr.startsWith("(")) {
			left = new LineItem("(" + leftStr + ")", left.getType());
		}

		if (node instanceof Alter) {
			return parseAlter(parser, (Alter)node, left);
		} else if (node instanceof Rename) {
			return parseRename(parser, (Rename)node, left);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}
}
