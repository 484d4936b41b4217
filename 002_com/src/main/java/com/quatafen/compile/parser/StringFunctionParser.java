/*
 * Compiles string method calls on a left-hand operand. A left operand whose text begins with "("
 * is first wrapped in another pair of parentheses that keep its type. Split then goes through
 * parser.parseFunctionToGeneric with a sequence type chosen by its option, and other nodes raise
 * ParseNodeException.
 */
package com.quatafen.compile.parser;

import com.quatafen.compile.CodeItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.expression.StringFunction;
import com.quatafen.expression.mfn.string.Split;

/**
 * 解析例如split()等与字符串相关的函数
 *
 */
public class StringFunctionParser {
	private static CodeItem parseCommon(NodeParser parser, StringFunction node, CodeItem left) throws ParseNodeException {
		if (node instanceof Split) {
			DataType returnType;
			String option = node.getOption();
			
			// Option p gives a sequence of ints; otherwise, including when there is no option,
			// split gives a sequence of strings.
			if (option != null && option.indexOf('p') != -1) {
				returnType = DataType.newSequenceType(DataType.IntType);
			} else {
				returnType = DataType.newSequenceType(DataType.StringType);
			}
			return parser.parseFunctionToGeneric(node, left, node.getFunctionName(), returnType, parser);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	/**
	 * 解析例如split()等与字符串相关的函数
	 * 
	 * @param parser
	 * @param node
	 * @param left
	 * @return
	 * @throws ParseNodeException
	 */
	public static CodeItem parseNode(NodeParser parser, StringFunction node, CodeItem left) throws ParseNodeException {
		String leftStr = left.toString();
		// For example, the left text "(s)" becomes "((s))" and keeps the same type.
		if (leftStr.startsWith("(")) {
			left = new LineItem("(" + leftStr + ")", left.getType());
		}
		if (node instanceof StringFunction) {
			return parseCommon(parser, node, left);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}
}
