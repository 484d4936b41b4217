/*
 * Compiles record method calls on a left-hand operand. FieldName is handled directly: it emits a
 * RecordLib.fieldName call on the cast left operand. FieldValue goes through
 * parser.parseFunctionToGeneric with an Object return type. Any other RecordFunction raises
 * ParseNodeException.
 */
package com.quatafen.compile.parser;

import com.quatafen.common.MessageManager;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.expression.IParam;
import com.quatafen.expression.RecordFunction;
import com.quatafen.expression.mfn.record.FieldName;
import com.quatafen.expression.mfn.record.FieldValue;
import com.quatafen.resources.EngineMessage;

/**
 * 解析取字段名、取字段值等与记录相关的函数
 *
 */
public class RecordFunctionParser {

	private static CodeItem parseFieldName(NodeParser parser, FieldName node, CodeItem left)
			throws ParseNodeException {
		IParam param = node.getParam();
		// With no parameter, RecordLib.fieldName(left) is emitted and returns the field names as a
		// sequence of strings.
		if (param == null) {
			String line = String.format("RecordLib.fieldName(%s)", left.cast());
			return new LineItem(line, DataType.newSequenceType("String"));
		} else if (param.isLeaf()) {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			String line = String.format("RecordLib.fieldName(%s, %s)", left.cast(), obj);
			return new LineItem(line, DataType.StringType);
		} else {
			// More than one parameter is rejected with ParseNodeException.
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("sum" + mm.getMessage("function.invalidParam"));
		}

	}

	private static CodeItem parseCommon(NodeParser parser, RecordFunction node, CodeItem left)
			throws ParseNodeException {
		// A field's value can be of any type, so it is typed Object.
		if (node instanceof FieldValue) {
			DataType returnType = DataType.ObjectType;
			return parser.parseFunctionToGeneric(node, left, node.getFunctionName(), returnType, parser);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	/**
	 * 解析取字段名、取字段值等与记录相关的函数
	 * 
	 * @param parser
	 * @param node
	 * @param left
	 * @return
	 * @throws ParseNodeException
	 */
	public static CodeItem parseNode(NodeParser parser, RecordFunction node, CodeItem left) throws ParseNodeException {
		if (node instanceof FieldName) {
			return parseFieldName(parser, (FieldName) node, left);
		} else if (node instanceof RecordFunction) {
			return parseCommon(parser, node, left);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}
}
