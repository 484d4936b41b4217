/*
 * Compiles a cursor method call: a Fetch node goes to FunctionNodeParser.parseCommonMFN under the
 * name fetch with a table return type, and any other node raises ParseNodeException carrying the
 * node's text.
 */
package com.quatafen.compile.parser;

import com.quatafen.compile.CodeItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.expression.Function;
import com.quatafen.expression.mfn.cursor.Fetch;

/**
 * 解析fetch()等与游标相关的函数
 *
 */
public class CursorFunctionNodeParser {
	public static CodeItem parseNode(NodeParser parser, Function node, CodeItem left) throws ParseNodeException {

		if (node instanceof Fetch) {
			String funName = "fetch";
			return FunctionNodeParser.parseCommonMFN(parser, node, left, funName, DataType.newTableType());
		} else {
			throw new ParseNodeException(node.toString());
		}
	}
}
