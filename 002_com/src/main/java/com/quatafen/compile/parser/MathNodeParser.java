/*
 * Compiles math function nodes into code items. parseNode dispatches on the node's class. abs,
 * power and sqrt get dedicated handlers that check the arguments and emit Java or MathLib calls
 * directly. Inf returns a constant item. Every other listed function is passed to
 * parser.parseFunctionToGeneric with a fixed name and a result type. When the node matches none of
 * these classes, the result is null.
 */
package com.quatafen.compile.parser;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.ConstItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.fn.math.Abs;
import com.quatafen.expression.fn.math.And;
import com.quatafen.expression.fn.math.Arccos;
import com.quatafen.expression.fn.math.Arccosh;
import com.quatafen.expression.fn.math.Arcsin;
import com.quatafen.expression.fn.math.Arcsinh;
import com.quatafen.expression.fn.math.Arctan;
import com.quatafen.expression.fn.math.Arctanh;
import com.quatafen.expression.fn.math.Bin;
import com.quatafen.expression.fn.math.Bit1;
import com.quatafen.expression.fn.math.Ceiling;
import com.quatafen.expression.fn.math.Cos;
import com.quatafen.expression.fn.math.Cosh;
import com.quatafen.expression.fn.math.Digit;
import com.quatafen.expression.fn.math.Digits;
import com.quatafen.expression.fn.math.Exp;
import com.quatafen.expression.fn.math.Fact;
import com.quatafen.expression.fn.math.Floor;
import com.quatafen.expression.fn.math.Gcd;
import com.quatafen.expression.fn.math.Hash;
import com.quatafen.expression.fn.math.Hex;
import com.quatafen.expression.fn.math.Inf;
import com.quatafen.expression.fn.math.Lcm;
import com.quatafen.expression.fn.math.Log;
import com.quatafen.expression.fn.math.Loga;
import com.quatafen.expression.fn.math.Not;
import com.quatafen.expression.fn.math.Or;
import com.quatafen.expression.fn.math.Permut;
import com.quatafen.expression.fn.math.Pi;
import com.quatafen.expression.fn.math.Pow;
import com.quatafen.expression.fn.math.Product;
import com.quatafen.expression.fn.math.Remainder;
import com.quatafen.expression.fn.math.Round;
import com.quatafen.expression.fn.math.Shift;
import com.quatafen.expression.fn.math.Sign;
import com.quatafen.expression.fn.math.Sin;
import com.quatafen.expression.fn.math.Sinh;
import com.quatafen.expression.fn.math.Sqrt;
import com.quatafen.expression.fn.math.Tan;
import com.quatafen.expression.fn.math.Tanh;
import com.quatafen.expression.fn.math.Xor;
import com.quatafen.resources.EngineMessage;

/**
 * 解析Abs()/Ceiling()/Digits()/Log()/Pow()等与数学和统计相关的函数
 *
 */
public class MathNodeParser {
	/**
	 * A missing parameter throws RQException with "abs" prepended to the localized
	 * invalid-parameter message.
	 */
	private static CodeItem parseAbs(NodeParser parser, Abs node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("abs" + mm.getMessage("function.invalidParam"));
		}
		CodeItem obj = parser.parse(param.getLeafExpression().getHome());
		// For the primitive types int, long and double, Math.abs keeps the operand's own type, so
		// for example an int x compiles to Math.abs(x) typed int.
		if (obj.getType().isType("int") || obj.getType().isType("long") || obj.getType().isType("double")) {
			String line = new StringBuilder("Math.abs(").append(obj).append(")").toString();
			return new LineItem(line, obj.getType());
		} else {
			// Any other operand type goes through Variant.abs. The line is passed through
			// prefixWithTypeName, and the item records both the operand's type and ObjectType.
			String line = new StringBuilder("Variant.abs(").append(obj).append(")").toString();
			line = obj.getType().prefixWithTypeName(line);
			return new LineItem(line, obj.getType(), DataType.ObjectType);
		}
	}

	private static CodeItem parsePow(NodeParser parser, Pow node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("power" + mm.getMessage("function.invalidParam"));
		} else if (param.isLeaf()) {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			if (obj.getType().isType("int")) {
				String line = String.format("(%s) * (%s)", obj, obj);
				return new LineItem(line, DataType.IntType);
			} else if (obj.getType().isType("long")) {
				String line = String.format("(%s) * (%s)", obj, obj);
				return new LineItem(line, DataType.LongType);
			} else if (obj.getType().isType("double")) {
				String line = String.format("(%s) * (%s)", obj, obj);
				return new LineItem(line, DataType.DoubleType);
			} else {
				// Operands that are not int, long or double are squared by Variant.square, and the
				// result is typed NumberType alongside ObjectType.
				String line = new StringBuilder("Variant.square(").append(obj).append(")").toString();
				return new LineItem(line, DataType.NumberType, DataType.ObjectType);
			}
		} else if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("power" + mm.getMessage("function.invalidParam"));
		} else {
			// The two-argument form, base and exponent, goes through the generic path under the
			// name power and returns a nullable double.
			return parser.parseFunctionToGeneric(node, null, "power", DataType.DoubleTypeNullable, parser);
		}
	}

	private static CodeItem parseSqrt(NodeParser parser, Sqrt node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("sqrt" + mm.getMessage("function.invalidParam"));
		}
		// The one-argument form emits MathLib.sqrt(x), and the two-argument form emits
		// MathLib.sqrt(a, b). Both are typed as nullable double.
		if (param.isLeaf()) {
			CodeItem result = parser.parse(param.getLeafExpression().getHome());
			String line = new StringBuilder("MathLib.sqrt(").append(result).append(")").toString();
			return new LineItem(line, DataType.DoubleTypeNullable);
		} else if (param.getSubSize() == 2) {
			IParam sub0 = param.getSub(0);
			IParam sub1 = param.getSub(1);
			// Either sub-parameter can be null, for example when an argument is left empty, so
			// both are checked before getLeafExpression is called.
			if (sub0 == null || sub1 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("sqrt" + mm.getMessage("function.invalidParam"));
			}
			CodeItem a = parser.parse(sub0.getLeafExpression().getHome());
			CodeItem b = parser.parse(sub1.getLeafExpression().getHome());
			String line = new StringBuilder("MathLib.sqrt(").append(a).append(", ").append(b).append(")").toString();
			return new LineItem(line, DataType.DoubleTypeNullable);
		} else {
			// Three or more arguments are rejected with the same invalid-parameter message.
			MessageManager mm = EngineMessage.get();
			throw new RQException("sqrt" + mm.getMessage("function.invalidParam"));
		}
	}

	/**
	 * 解析与数学和统计相关的函数
	 * 
	 * @param parser
	 * @param node
	 * @return
	 * @throws ParseNodeException
	 */
	public static CodeItem parseNode(NodeParser parser, Function node) throws ParseNodeException {
		if (node instanceof Abs) {
			return parseAbs(parser, (Abs) node);
		} else if (node instanceof And) {
			return parser.parseFunctionToGeneric(node, null, "and", DataType.NumberType, parser);
		} else if ((node instanceof Arccos) || (node instanceof Arccosh) || (node instanceof Arcsin)
				|| (node instanceof Arcsinh) || (node instanceof Arctan) || (node instanceof Arctanh)
				|| (node instanceof Cos) || (node instanceof Cosh) || (node instanceof Sin) || (node instanceof Sinh)
				|| (node instanceof Tan) || (node instanceof Tanh)) {

			return parser.parseFunctionToGeneric(node, null, node.getFunctionName(), DataType.DoubleTypeNullable,
					parser);
		} else if (node instanceof Bin) {
			// bin and hex return typed sequences, of Integer and of String respectively.
			return parser.parseFunctionToGeneric(node, null, "bin", DataType.newSequenceType("Integer"), parser);
		} else if (node instanceof Bit1) {
			return parser.parseFunctionToGeneric(node, null, "bit1", DataType.IntTypeNullable, parser);
		} else if (node instanceof Ceiling) {
			// ceil and floor, together with and, or, not, xor, remainder, shift and sign, are
			// typed NumberType, so the concrete numeric class is left to run time.
			return parser.parseFunctionToGeneric(node, null, "ceil", DataType.NumberType, parser);
		} else if (node instanceof Digit) {
			return parser.parseFunctionToGeneric(node, null, "digit", DataType.LongTypeNullable, parser);
		} else if (node instanceof Digits) {
			return parser.parseFunctionToGeneric(node, null, "digits", DataType.StringType, parser);
		} else if (node instanceof Exp) {
			return parser.parseFunctionToGeneric(node, null, "exp", DataType.DoubleTypeNullable, parser);
		} else if (node instanceof Fact) {
			return parser.parseFunctionToGeneric(node, null, "fact", DataType.LongTypeNullable, parser);
		} else if (node instanceof Floor) {
			return parser.parseFunctionToGeneric(node, null, "floor", DataType.NumberType, parser);
		} else if (node instanceof Gcd) {
			return parser.parseFunctionToGeneric(node, null, "gcd", DataType.LongTypeNullable, parser);
		} else if (node instanceof Hash) {
			return parser.parseFunctionToGeneric(node, null, "hash", DataType.IntTypeNullable, parser);
		} else if (node instanceof Hex) {
			return parser.parseFunctionToGeneric(node, null, "hex", DataType.newSequenceType("String"), parser);
		} else if (node instanceof Inf) {
			// Inf ignores any parameters and returns the shared positive-infinity constant without
			// calling the generic path.
			return ConstItem.POSITIVE_INFINITY;
		} else if (node instanceof Lcm) {
			return parser.parseFunctionToGeneric(node, null, "lcm", DataType.LongTypeNullable, parser);
		} else if (node instanceof Log) {
			return parser.parseFunctionToGeneric(node, null, "log", DataType.DoubleTypeNullable, parser);
		} else if (node instanceof Loga) {
			return parser.parseFunctionToGeneric(node, null, "loga", DataType.DoubleTypeNullable, parser);
		} else if (node instanceof Not) {
			return parser.parseFunctionToGeneric(node, null, "not", DataType.NumberType, parser);
		} else if (node instanceof Or) {
			return parser.parseFunctionToGeneric(node, null, "or", DataType.NumberType, parser);
		} else if (node instanceof Permut) {
			return parser.parseFunctionToGeneric(node, null, "permut", DataType.LongTypeNullable, parser);
		} else if (node instanceof Pi) {
			return parser.parseFunctionToGeneric(node, null, "pi", DataType.DoubleTypeNullable, parser);
		} else if (node instanceof Pow) {
			return parsePow(parser, (Pow) node);
		} else if (node instanceof Product) {
			return parser.parseFunctionToGeneric(node, null, "product", DataType.DoubleTypeNullable, parser);
		} else if (node instanceof Remainder) {
			return parser.parseFunctionToGeneric(node, null, "remainder", DataType.NumberType, parser);
		} else if (node instanceof Round) {
			// round is the only function here typed plain ObjectType.
			return parser.parseFunctionToGeneric(node, null, "round", DataType.ObjectType, parser);
		} else if (node instanceof Shift) {
			return parser.parseFunctionToGeneric(node, null, "shift", DataType.NumberType, parser);
		} else if (node instanceof Sign) {
			return parser.parseFunctionToGeneric(node, null, "sign", DataType.NumberType, parser);
		} else if (node instanceof Sqrt) {
			return parseSqrt(parser, (Sqrt) node);
		} else if (node instanceof Xor) {
			return parser.parseFunctionToGeneric(node, null, "xor", DataType.NumberType, parser);
		} else {
			// Returning null rather than throwing lets an unmatched node pass through this method
			// without an exception.
			return null;
		}
	}
}
