/*
 * Compiles file-related method calls on a left-hand operand into code items. parseNode first puts
 * an extra pair of parentheses around a left operand whose text starts with "(". It then sends
 * ISelect to FunctionNodeParser.parseCommonMFN as iselect_ with the ICURSOR type, and sends the
 * other nodes to parseCommon. parseCommon only picks a return type from the node's class and
 * option letters, then hands code generation to parser.parseFunctionToGeneric.
 */
package com.quatafen.compile.parser;

import com.quatafen.compile.CodeItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.StructType;
import com.quatafen.expression.FileFunction;
import com.quatafen.expression.IParam;
import com.quatafen.expression.mfn.file.ISelect;
import com.quatafen.expression.mfn.file.Import;
import com.quatafen.expression.mfn.file.Open;
import com.quatafen.expression.mfn.file.Read;

/**
 * 解析例如import()/read()/open()/iselect()等与文件相关的函数
 *
 */
public class FileFunctionParser {

	private static CodeItem parseCommon(NodeParser parser, FileFunction node, CodeItem left) throws ParseNodeException {
		DataType returnType;
		String option = node.getOption();
		if (node instanceof Read) {
			// For Read, option n gives a sequence of strings, b gives a byte array, and no
			// matching letter gives a string. Because n is tested first, option "nb" yields a
			// string sequence.
			if (option != null && option.indexOf('n') != -1) {
				returnType = DataType.newSequenceType(DataType.StringType);
			} else if (option != null && option.indexOf('n') != -1) {
				returnType = DataType.newSequenceType(DataType.ObjectType);
			} else if (option != null && option.indexOf('b') != -1) {
				returnType = DataType.ByteArray;
			} else {
				returnType = DataType.StringType;
			}
		} else if (node instanceof Import) {
			// Without option i, the result is a table whose struct has one Object field per
			// parameter, named from that parameter's field name. For example, two sub-parameters a
			// and b give the fields (a, b), both typed Object. With option i, the result is a
			// plain sequence.
			if (option == null || option.indexOf('i') == -1) {
				IParam param = node.getParam();
				int fcount;
				// A leaf parameter counts as a single field, so the loop below reads the parameter
				// itself rather than getSub(i).
				if (param.isLeaf())
					fcount = 1;
				else
					fcount = param.getSubSize();
				String[] fieldNames = new String[fcount];
				DataType[] fieldTypes = new DataType[fcount];
				for (int i = 0; i < fcount; i++) {
					fieldNames[i] = (param.isLeaf() ? param : param.getSub(i)).getLeafExpression().getFieldName();
					fieldTypes[i] = DataType.ObjectType;
				}
				StructType structType = new StructType(fieldNames, fieldTypes, parser);
				returnType = DataType.newTableType(structType);
			} else {
				returnType = DataType.newSequenceType();
			}
		} else if (node instanceof Open) {
			// Open yields a type named only by the string PhyTable.
			returnType = new DataType("PhyTable");
		} else {
			throw new ParseNodeException(node.toString());
		}
		return parser.parseFunctionToGeneric(node, left, node.getFunctionName(), returnType, parser);
	}

	private static CodeItem parseISelect(NodeParser parser, ISelect node, CodeItem left) throws ParseNodeException {
		String funName = "iselect_";
		return FunctionNodeParser.parseCommonMFN(parser, node, left, funName, DataType.ICURSOR);
	}

	/**
	 * 解析文件相关的函数
	 * 
	 * @param parser
	 * @param node
	 * @param left
	 * @return
	 * @throws ParseNodeException
	 */
	public static CodeItem parseNode(NodeParser parser, FileFunction node, CodeItem left) throws ParseNodeException {
		String leftStr = left.toString();
		// The wrapped item keeps the original type. For example, the text "(a+b)" becomes
		// "((a+b))".
		if (leftStr.startsWith("(")) {
			left = new LineItem("(" + leftStr + ")", left.getType());
		}

		if (node instanceof ISelect) {
			return parseISelect(parser, (ISelect) node, left);
		} else if (node instanceof FileFunction) {
			return parseCommon(parser, node, left);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}
}
