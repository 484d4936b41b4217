/*
 * Translates one operator node of an expression tree into a line of Java source text plus a static
 * result type, so that compiled expressions use either plain Java operators or calls to runtime
 * helpers such as Variant, MathLib, SequenceLib and OperatorLib. parseNode is the entry point. It
 * asks the NodeParser to parse the operands, then derives flags from their types: nullable, same
 * type, and concrete numeric. After that it dispatches on the node's class. Relational nodes go
 * through parseRelation, which uses getRelationSymbol and then makeCompareCode for numeric pairs
 * or the Variant.compare fallback for other types. When both operands are non-nullable concrete
 * numbers, canOptimize lets arithmetic emit native operators. Otherwise library calls are emitted,
 * and compound assignments are returned either as an AssignItem or as an inline "x=..." string.
 */
package com.quatafen.compile.parser;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.compile.AssignItem;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.CompilerUtil;
import com.quatafen.compile.ConstItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.VarItem;
import com.quatafen.expression.Node;
import com.quatafen.expression.operator.Add;
import com.quatafen.expression.operator.AddAssign;
import com.quatafen.expression.operator.And;
import com.quatafen.expression.operator.Comma;
import com.quatafen.expression.operator.Conj;
import com.quatafen.expression.operator.ConjAssign;
import com.quatafen.expression.operator.Diff;
import com.quatafen.expression.operator.Divide;
import com.quatafen.expression.operator.DivideAssign;
import com.quatafen.expression.operator.Equals;
import com.quatafen.expression.operator.Greater;
import com.quatafen.expression.operator.ISect;
import com.quatafen.expression.operator.ISectAssign;
import com.quatafen.expression.operator.IntDivideAssign;
import com.quatafen.expression.operator.MemAdd;
import com.quatafen.expression.operator.MemDivide;
import com.quatafen.expression.operator.MemIntDivide;
import com.quatafen.expression.operator.MemMod;
import com.quatafen.expression.operator.MemMultiply;
import com.quatafen.expression.operator.MemSubtract;
import com.quatafen.expression.operator.Mod;
import com.quatafen.expression.operator.ModAssign;
import com.quatafen.expression.operator.Multiply;
import com.quatafen.expression.operator.MultiplyAssign;
import com.quatafen.expression.operator.Negative;
import com.quatafen.expression.operator.Not;
import com.quatafen.expression.operator.NotEquals;
import com.quatafen.expression.operator.NotGreater;
import com.quatafen.expression.operator.NotSmaller;
import com.quatafen.expression.operator.Or;
import com.quatafen.expression.operator.Plus;
import com.quatafen.expression.operator.Smaller;
import com.quatafen.expression.operator.Subtract;
import com.quatafen.expression.operator.SubtractAssign;
import com.quatafen.expression.operator.Union;
import com.quatafen.expression.operator.UnionAssign;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.Variant;

public class OperatorParser {

	/**
	 * Prefers the left type when both operands are Sequences and returns null when neither is.
	 * Diff and Mod then keep their common type, but the intersection, member-wise and union
	 * branches pass this value straight through as their result type.
	 */
	public static DataType ifHasSequenceType(DataType leftType,
			DataType rightType) {
		if (leftType.isType("Sequence")) {
			return leftType;
		}
		if (rightType.isType("Sequence")) {
			return rightType;
		}
		return null;
	}

	/**
	 * Turns any item into a Java boolean expression. Primitive boolean items pass through as is;
	 * anything else is wrapped in Variant.isTrue, so the generated && and || always have boolean
	 * operands.
	 */
	private static String toBoolString(CodeItem item) {
		if (item.getType().isType("boolean")) {
			return item.toString();
		}
		return "Variant.isTrue(" + item + ")";
	}

	/**
	 * Builds the cast prefix placed in front of the generated SequenceLib.mod call. Any non-Object
	 * type becomes its string form inside parentheses.
	 */
	private static String formatTypeStr(DataType type) {
		// 将不必要的"(Object)"过滤掉
		if (type.isType("Object")) {
			return "";
		} else {
			return "(" + type + ")";
		}
	}

	/**
	 * Accepts exactly the six relational node classes that parseNode tests before calling
	 * parseRelation. Any other node throws a ParseNodeException carrying the node's text.
	 */
	private static String getRelationSymbol(Node relation)
			throws ParseNodeException {
		if (relation instanceof Greater) {
			return ">";
		}
		if (relation instanceof NotGreater) {
			return "<=";
		}
		if (relation instanceof Smaller) {
			return "<";
		}
		if (relation instanceof NotSmaller) {
			return ">=";
		}
		if (relation instanceof Equals) {
			return "==";
		}
		if (relation instanceof NotEquals) {
			return "!=";
		}
		throw new ParseNodeException(relation.toString());
	}

	/**
	 * Fallback for types without a direct Java comparison: the Variant.compare result is tested
	 * against zero using the same symbol. For example, "<=" on a and b becomes
	 * "(Variant.compare(a, b) <= 0)". The final throw is reached only when the symbol is not one
	 * of the six.
	 */
	private static String makeDefaultCompareCode(CodeItem leftItem,
			CodeItem rightItem, String relationSymbol)
			throws ParseNodeException {
		String lineStr;
		if (">".equals(relationSymbol)) {
			lineStr = "(Variant.compare(" + leftItem + ", " + rightItem
					+ ") > 0)";
		} else if ("<".equals(relationSymbol)) {
			lineStr = "(Variant.compare(" + leftItem + ", " + rightItem
					+ ") < 0)";
		} else if (">=".equals(relationSymbol)) {
			lineStr = "(Variant.compare(" + leftItem + ", " + rightItem
					+ ") >= 0)";
		} else if ("<=".equals(relationSymbol)) {
			lineStr = "(Variant.compare(" + leftItem + ", " + rightItem
					+ ") <= 0)";
		} else if ("==".equals(relationSymbol)) {
			lineStr = "(Variant.compare(" + leftItem + ", " + rightItem
					+ ") == 0)";
		} else if ("!=".equals(relationSymbol)) {
			lineStr = "(Variant.compare(" + leftItem + ", " + rightItem
					+ ") != 0)";
		} else {
			throw new ParseNodeException("Unsupported operator for Object: "
					+ relationSymbol);
		}
		return lineStr;
	}

	/**
	 * Unlike makeCompareCode, this builder returns a finished boolean LineItem and wraps the
	 * comparison in parentheses. It chooses the comparison form from the declared type names of
	 * both sides.
	 */
	protected static CodeItem makeCompareCode2(CodeItem leftItem,
			CodeItem rightItem, String relationSymbol)
			throws ParseNodeException {
		String lineStr;
		DataType leftType = leftItem.getType();
		DataType rightType = rightItem.getType();

		// A literal null on either side of "==" is emitted as a reference test before any casts or
		// compare helpers are built. "!=" against null does not take this path and falls through
		// to the type rules below.
		if (relationSymbol.equals("==")
				&& (leftItem.toString().equals("null") || rightItem.toString().equals("null"))) {
			lineStr = leftItem + "==" + rightItem;
			return new LineItem(lineStr, DataType.BooleanType);
		}

		// When either side is nullable and the two types differ, Variant.compare is used, because
		// no single Java operator can take both declared types.
		if ((leftType.isNullable() || rightType.isNullable())
				&& !leftType.equalTo(rightType)) {
			lineStr = makeDefaultCompareCode(leftItem, rightItem,
					relationSymbol);
			return new LineItem(lineStr, DataType.BooleanType);
		}
		String les = leftType.getTypeName(), res = rightType.getTypeName();
		// Specialized code is used only when both numeric types have the same name. For example,
		// int against long falls through to the Variant.compare call in the final else branch.
		if (leftType.isNumber() && rightType.isNumber()
				&& les.equals(res)) {
			// For primitive double, equality and the inclusive comparisons use Double.compare.
			// Under Double.compare, NaN equals NaN and -0.0 is less than 0.0. The strict "<" and
			// ">" keep the raw Java operators.
			if ("double".equals(les)) {
				if ("==".equals(relationSymbol)) {
					lineStr = "(Double.compare(" + leftItem + ", " + rightItem
							+ ") == 0)";
				} else if ("!=".equals(relationSymbol)) {
					lineStr = "(Double.compare(" + leftItem + ", " + rightItem
							+ ") != 0)";
				} else if (">=".equals(relationSymbol)) {
					lineStr = "(Double.compare(" + leftItem + ", " + rightItem
							+ ") >= 0)";
				} else if ("<=".equals(relationSymbol)) {
					lineStr = "(Double.compare(" + leftItem + ", " + rightItem
							+ ") <= 0)";
				} else if (">".equals(relationSymbol)) {
					lineStr = "(" + leftItem + " > " + rightItem + ")";
				} else if ("<".equals(relationSymbol)) {
					lineStr = "(" + leftItem + " < " + rightItem + ")";
				} else {
					throw new ParseNodeException(
							"Unsupported operator for double: "
									+ relationSymbol);
				}
			} else if ("Double".equals(les)) {
				// Boxed Double operands are cast to Double and compared through MathLib.compare
				// for all six symbols.
				if ("==".equals(relationSymbol)) {
					lineStr = "(MathLib.compare(" + leftItem.cast("Double") + ", " + rightItem.cast("Double")
							+ ") == 0)";
				} else if ("!=".equals(relationSymbol)) {
					lineStr = "(MathLib.compare(" + leftItem.cast("Double") + ", " + rightItem.cast("Double")
							+ ") != 0)";
				} else if (">=".equals(relationSymbol)) {
					lineStr = "(MathLib.compare(" + leftItem.cast("Double") + ", " + rightItem.cast("Double")
							+ ") >= 0)";
				} else if ("<=".equals(relationSymbol)) {
					lineStr = "(MathLib.compare(" + leftItem.cast("Double") + ", " + rightItem.cast("Double")
							+ ") <= 0)";
				} else if (">".equals(relationSymbol)) {
					lineStr = "(MathLib.compare(" + leftItem.cast("Double") + ", " + rightItem.cast("Double")
							+ ") > 0)";
				} else if ("<".equals(relationSymbol)) {
					lineStr = "(MathLib.compare(" + leftItem.cast("Double") + ", " + rightItem.cast("Double")
							+ ") < 0)";
				} else {
					throw new ParseNodeException(
							"Unsupported operator for double: "
									+ relationSymbol);
				}
			} else if ("int".equals(les) || "long".equals(les)) {
				// int and long pairs compare with the native operator after cast(). For example,
				// "<" gives "(a < b)".
				lineStr = "(" + leftItem.cast() + " " + relationSymbol + " "
						+ rightItem.cast() + ")";
			} else if ("boolean".equals(les)) {
				// Booleans only support equality and inequality; any ordering symbol throws.
				if ("==".equals(relationSymbol) || "!=".equals(relationSymbol)) {
					lineStr = "(" + leftItem + " " + relationSymbol + " "
							+ rightItem + ")";
				} else {
					throw new ParseNodeException(
							"Unsupported operator for boolean: "
									+ relationSymbol);
				}
			} else {
				lineStr = makeDefaultCompareCode(leftItem, rightItem,
						relationSymbol);
			}
		} else {
			lineStr = makeDefaultCompareCode(leftItem, rightItem, relationSymbol);
		}
		return new LineItem(lineStr, DataType.BooleanType);
	}

	/**
	 * isNumber means both sides are numeric and neither is declared as the generic Number type.
	 * Only then does makeCompareCode handle the wrapper and primitive rules.
	 */
	private static CodeItem parseRelation(Node relation, CodeItem leftItem,
			CodeItem rightItem, boolean isNumber) throws ParseNodeException {
		String lineStr;
		String relationSymbol = getRelationSymbol(relation);
		if (isNumber) {
			lineStr = makeCompareCode(leftItem, rightItem, relationSymbol);
			return new LineItem(lineStr, DataType.BooleanType);
		}
		// A Date pair yields the MathLib.compare result tested against zero, joined without
		// spaces. For example, ">=" gives "MathLib.compare(a, b)>=0".
		if (leftItem.getType().isType("Date")
				&& rightItem.getType().isType("Date")) {
			lineStr = "MathLib.compare(" + leftItem.cast() + ", "
					+ rightItem.cast() + ")" + relationSymbol + "0";
			return new LineItem(lineStr, DataType.BooleanType);
		}
		lineStr = makeDefaultCompareCode(leftItem, rightItem, relationSymbol);
		return new LineItem(lineStr, DataType.BooleanType, DataType.ObjectType);
	}

	public static CodeItem parseNode(Node node, NodeParser parser)
			throws ParseNodeException {
		// Unary nodes (Not, Negative, Plus) have no left child, so leftItem stays null. The flag
		// computations guard against this, but the relational and binary branches below read
		// leftItem directly and rely on the node having a left operand.
		CodeItem leftItem = (node.getLeft() == null ? null : parser
				.parse(node.getLeft()));
		CodeItem rightItem = parser.parse(node.getRight());

		boolean hasNullable = false;
		boolean isSameDataTypes = false;
		boolean isNumber = false;
		boolean canOptimize = false;

		// 确定操作数是否可能可以直接用Java的运算符代替
		if ((rightItem.getType().isNullable())
				|| (leftItem == null ? false : leftItem.getType().isNullable())) {
			// One nullable operand is enough to keep the Not, And, Or and arithmetic branches off
			// their native-operator forms.
			hasNullable = true;
		}
		if (leftItem == null ? false : leftItem.getType().equalTo(
				rightItem.getType())) {
			isSameDataTypes = true;
		}
		// A declared Number type blocks the native path even when both sides are numeric. For
		// example, int with Number gives isNumber false, so Add emits Variant.add instead of
		// MathLib.add.
		if (leftItem == null ? false : (leftItem.getType().isNumber()
				&& rightItem.getType().isNumber())) {
			if (leftItem.getType().isType("Number")
					|| rightItem.getType().isType("Number")) {
				isNumber = false;
			} else {
				isNumber = true;
			}
		}
		// Native arithmetic requires both flags. For example, two non-nullable ints under Add give
		// "a+b", typed with their common type.
		if (!hasNullable && isNumber) {
			canOptimize = true;
		}

		// 下面根据不同运算符进行分类处理
		if (node instanceof Greater || node instanceof NotGreater
				|| node instanceof NotSmaller || node instanceof Smaller
				|| node instanceof Equals || node instanceof NotEquals) {
			// 关系运算符 > < >= <= == !=
			return parseRelation(node, leftItem, rightItem, isNumber);
		} else if (node instanceof Not) {
			// ! not()
			String lineStr;
			// A nullable operand uses Variant.isFalse instead of Java "!", which needs a boolean
			// expression.
			if (hasNullable) {
				lineStr = "Variant.isFalse(" + rightItem + ")";
			} else {
				lineStr = "!(" + rightItem + ")";
			}
			return new LineItem(lineStr, DataType.BooleanType);
		} else if (node instanceof Negative) {
			// -
			String lineStr;
			// A numeric constant is negated at compile time through Variant.negate. For example,
			// the constant 5 becomes "(-5)"; the parentheses stop a preceding minus from forming
			// "a--5", which Java reads as a decrement.
			if (rightItem.getType().isNumber() && rightItem instanceof ConstItem) {
				ConstItem tmpItem = (ConstItem) rightItem;
				lineStr = Variant.negate(tmpItem.getValue()).toString();
				lineStr = "(" + lineStr + ")";
				return new LineItem(lineStr, rightItem.getType());
			} else if (rightItem.getType().isNumber() && rightItem instanceof VarItem) {
				// A numeric variable gets a plain unary minus in parentheses and keeps its own
				// type.
				lineStr = "(-" + rightItem + ")";
				return new LineItem(lineStr, rightItem.getType());
			}
			// Every other operand goes through Variant.negate at run time. The result type is
			// chosen from the operand: numeric becomes Number, String stays String, Date stays
			// Date, and anything else becomes Object.
			DataType resultType;
			if (rightItem.getType().isNumber()) {
				resultType = DataType.NumberType;
			} else if (rightItem.getType().isType("String")) {
				resultType = DataType.StringType;
			} else if (rightItem.getType().isType("Date")) {
				resultType = DataType.DateType;
			} else {
				resultType = DataType.ObjectType;
			}
			return new LineItem("Variant.negate(" + rightItem.cast() + ")",
					rightItem.getType(), resultType);

		} else if (node instanceof Plus) {
			// +
			if (rightItem.getType().isNumber()) {
				// Unary plus returns a numeric operand unchanged. A non-numeric operand raises an
				// RQException whose text comes from the engine's message resources.
				return rightItem;
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("\"+\""
						+ mm.getMessage("operator.numberRightOperation"));
			}
		}

		// 要计算输出变量的数据类型，需要先找到两个变量的共同类型
		DataType outType = NodeParser.calcCommonType(leftItem.getType(),
				rightItem.getType());

		// 对于列表和列的运算，判断列表类型如果存在
		DataType sequenceType = ifHasSequenceType(leftItem.getType(),
				rightItem.getType());

		String lineStr;
		// These parenthesized forms are used by the native Diff, Mod and Multiply paths and by the
		// native AddAssign target. The other branches assemble their own text from cast() or
		// toString().
		String leftStr = NodeParser.checkIfNeedParentheses(leftItem.cast());
		String rightStr = NodeParser.checkIfNeedParentheses(rightItem.cast());

		if (node instanceof Add || node instanceof AddAssign) {
			// + +=
			if (canOptimize) {
				if (node instanceof Add) {
					lineStr = leftItem.cast() + "+" + rightItem.cast();
					return new LineItem(lineStr, outType);
				} else {
					// The compound form relies on Java's "+=", which casts back to the left
					// variable's type implicitly.
					lineStr = leftStr + "+=" + rightItem.cast();
					return new LineItem(lineStr, outType);
				}
			} else {
				// Result type rules: a numeric pair becomes nullable Double if either side is
				// double or Double, and nullable Long otherwise. String with String keeps the
				// String type, String with a number becomes nullable Long, Date with a number
				// gives Date, and anything else is Object.
				DataType type = null;
				DataType leftDataType = leftItem.getType();
				DataType rightDataType = rightItem.getType();
				if (leftDataType.isNumber() && rightDataType.isNumber()) {
					if (leftDataType.isType("double") || leftDataType.isType("Double")
							|| rightDataType.isType("double") || rightDataType.isType("Double")) {
						type = DataType.DoubleTypeNullable;
					} else {
						type = DataType.LongTypeNullable;
					}
				} else if (leftItem.getType().isType("String")
						&& isSameDataTypes) {
					// 当一个运算元是String时，返回值类型和String类型一致
					type = leftItem.getType();
				} else if (leftItem.getType().isType("String")
						&& rightItem.getType().isNumber()) {
					type = DataType.LongTypeNullable;
				} else if (rightItem.getType().isType("String")
						&& leftItem.getType().isNumber()) {
					type = DataType.LongTypeNullable;
				} else if (leftItem.getType().isType("Date")
						&& rightItem.getType().isNumber()) {
					type = DataType.DateType;
				} else if (rightItem.getType().isType("Date")
						&& leftItem.getType().isNumber()) {
					type = DataType.DateType;
				} else {
					type = DataType.ObjectType;
				}
				if (node instanceof Add) {
					// Concrete numeric pairs that fail canOptimize only because of nullability use
					// MathLib.add with casts. Other pairs use Variant.add on the raw items.
					if (isNumber) {
						lineStr = "MathLib.add(" + leftItem.cast() + ","
								+ rightItem.cast() + ")";
						return new LineItem(lineStr, type, type);
					} else {
						lineStr = "Variant.add(" + leftItem + ","
								+ rightItem + ")";
						return new LineItem(lineStr, type, DataType.ObjectType);
					}
				} else {
					LineItem lineItem;
					// The left item's type is overwritten before cast() is called on the next
					// lines. The cast text and the AssignItem target therefore both use the
					// widened type; moving this call after the casts would change the generated
					// code.
					leftItem.setType(type);
					if (isNumber) {
						lineStr = "MathLib.add(" + leftItem.cast() + ","
								+ rightItem.cast() + ")";
						lineItem = new LineItem(lineStr, type, type);
					} else {
						lineStr = "Variant.add(" + leftItem + ","
								+ rightItem + ")";
						lineItem = new LineItem(lineStr, type, DataType.ObjectType);
					}
					return new AssignItem(leftItem, lineItem);
				}
			}
		} else if (node instanceof And) {
			// &&
			if (leftItem.getType().isType("boolean")
					&& rightItem.getType().isType("boolean") && !hasNullable) {
				// Two non-nullable primitive booleans use native && with parentheses added only as
				// handleParentheses decides. Otherwise each side goes through toBoolString; for
				// example, a boolean b and an Object o give "(b) && (Variant.isTrue(o))".
				lineStr = String.format("%s && %s",
						CompilerUtil.handleParentheses(leftItem.toString()),
						CompilerUtil.handleParentheses(rightItem.toString()));
				return new LineItem(lineStr, DataType.BooleanType);
			} else {
				lineStr = String.format("(%s) && (%s)", toBoolString(leftItem),
						toBoolString(rightItem));
				return new LineItem(lineStr, DataType.BooleanType);
			}
		} else if (node instanceof Comma) {
			// ,
			rightItem.setPreItem(leftItem);
			return rightItem;
		} else if (node instanceof Conj) {
			// 序列连接
			DataType conjType;
			// The member type is taken from a Table operand first (left, then right), then from a
			// Sequence with a known member type. Otherwise calcMinType of both sides is used, and
			// the result is wrapped as a Sequence type.
			if (leftItem.getType().isType("Table")) {
				conjType = leftItem.getType().getMemberType();
			} else if (rightItem.getType().isType("Table")) {
				conjType = rightItem.getType().getMemberType();
			} else if (leftItem.getType().isType("Sequence")
					&& (leftItem.getType().getMemberType() != null)) {
				conjType = leftItem.getType().getMemberType();
			} else if (rightItem.getType().isType("Sequence")
					&& (rightItem.getType().getMemberType() != null)) {
				conjType = rightItem.getType().getMemberType();
			} else {
				conjType = NodeParser.calcMinType(leftItem.getType(),
						rightItem.getType());
			}
			conjType = DataType.newSequenceType(conjType);

			lineStr = String.format("OperatorLib.conj(%s, %s)", leftItem,
					rightItem);
			return new LineItem(lineStr, conjType);
		} else if (node instanceof ConjAssign) {
			// 序列连接并赋值
			DataType conjType;
			// Same member-type rules as Conj, except that Table operands are not checked.
			if (leftItem.getType().isType("Sequence")
					&& (leftItem.getType().getMemberType() != null)) {
				conjType = leftItem.getType().getMemberType();
			} else if (rightItem.getType().isType("Sequence")
					&& (rightItem.getType().getMemberType() != null)) {
				conjType = rightItem.getType().getMemberType();
			} else {
				conjType = NodeParser.calcMinType(leftItem.getType(),
						rightItem.getType());
			}
			conjType = DataType.newSequenceType(conjType);
			LineItem lineItem = new LineItem(String.format(
					"OperatorLib.conj(%s, %s)", leftItem, rightItem), conjType);
			// When the target is a field, the current context formats the field assignment as
			// plain text instead of returning an AssignItem.
			if (leftItem instanceof VarItem && ((VarItem) leftItem).isField()) {
				// 左值为字段时，生成字段赋值代码
				lineStr = parser.getCurContext().formatFieldRefAssign(((VarItem) leftItem).getName(), lineItem);
				return new LineItem(lineStr, conjType, DataType.ObjectType);
			} else {
				return new AssignItem(leftItem, lineItem);
			}
		} else if (node instanceof Diff || node instanceof IntDivideAssign) {
			// \ \=
			if (leftItem.getType().isType("int")
					&& rightItem.getType().isType("int")) {
				if (node instanceof Diff) {
					return new LineItem(leftStr + "/" + rightStr,
							DataType.IntType);
				} else {
					return new LineItem(leftStr + "/=" + rightStr,
							DataType.IntType);
				}
			}
			if (sequenceType != null) {
				outType = sequenceType;
			}
			if (node instanceof Diff) {
				return new LineItem("SequenceLib.diff(" + leftItem + ","
						+ rightItem + ")", outType, DataType.ObjectType);
			} else {
				// The non-int compound form writes the reassignment "x=SequenceLib.diff(x,y)"
				// straight into the text.
				return new LineItem(leftItem + "=SequenceLib.diff(" + leftItem
						+ "," + rightItem + ")", outType);
			}
		} else if (node instanceof Divide || node instanceof DivideAssign) {
			// / /=
			if (!hasNullable && isNumber) {
				if (node instanceof Divide) {
					lineStr = String.format("%s / %s",
							leftItem.cast("double"), rightItem.cast("double"));
					return new LineItem(lineStr, DataType.DoubleType);
				} else {
					lineStr = String.format("%s = %s / %s", leftItem,
							leftItem.cast("double"), rightItem.cast("double"));
					return new LineItem(lineStr, DataType.DoubleType);
				}
			}

			// A String operand makes the result String. An int- or long-family common type becomes
			// nullable Double, so that MathLib.div keeps the fractional part.
			if (rightItem.getType().isType("String")) {
				outType = rightItem.getType();
			} else if (leftItem.getType().isType("String")) {
				outType = leftItem.getType();
			} else if (isNumber && (outType.isType("int") || outType.isType("Integer")
					|| outType.isType("long") || outType.isType("Long"))) {
				outType = DataType.DoubleTypeNullable;
			}
			if (node instanceof Divide) {
				if (isNumber) {
					lineStr = "MathLib.div(" + leftItem.cast() + ","
							+ rightItem.cast() + ")";
					return new LineItem(lineStr, outType, outType);
				} else {
					lineStr = "Variant.divide(" + leftItem + ","
							+ rightItem + ")";
					return new LineItem(lineStr, outType, DataType.ObjectType);
				}
			} else {
				LineItem lineItem;
				if (isNumber) {
					lineStr = "MathLib.div(" + leftItem.cast() + ","
							+ rightItem.cast() + ")";
					lineItem = new LineItem(lineStr, outType, outType);
				} else {
					lineStr = "Variant.divide(" + leftItem + ","
							+ rightItem + ")";
					lineItem = new LineItem(lineStr, outType, DataType.ObjectType);
				}
				return new AssignItem(leftItem, lineItem);
			}
		} else if (node instanceof ISect) {
			// ^
			return new LineItem("SequenceLib.isect(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof ISectAssign) {
			// ^=
			return new LineItem(leftItem + "=SequenceLib.isect(" + leftItem
					+ "," + rightItem + ")", sequenceType);
		} else if (node instanceof MemAdd) {
			// @+
			return new LineItem("SequenceLib.memAdd(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof MemDivide) {
			// @/
			return new LineItem("SequenceLib.memDivide(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof MemIntDivide) {
			// @\
			return new LineItem("SequenceLib.memIntDivide(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof MemMod) {
			// @%
			return new LineItem("SequenceLib.memMod(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof MemMultiply) {
			// @*
			return new LineItem("SequenceLib.memMultiply(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof MemSubtract) {
			// @-
			return new LineItem("SequenceLib.memSubtract(" + leftItem + ","
					+ rightItem + ")", sequenceType);
		} else if (node instanceof Mod || node instanceof ModAssign) {
			// % %=
			if (canOptimize) {
				// Java's % takes the sign of the dividend. For example, -7 and 3 give -1, and 7
				// and -3 give 1.
				if (node instanceof Mod) {
					lineStr = leftStr + "%" + rightStr;
					return new LineItem(lineStr, outType);
				} else {
					lineStr = leftStr + "=" + leftStr + "%" + rightStr;
					return new LineItem(lineStr, outType);
				}
			}

			if (sequenceType != null) {
				outType = sequenceType;
			}
			if (node instanceof Mod) {
				// The cast prefix from formatTypeStr is placed in front of the helper call unless
				// outType is Object.
				lineStr = formatTypeStr(outType) + "SequenceLib.mod("
						+ leftItem + "," + rightItem + ")";
				return new LineItem(lineStr, outType, DataType.ObjectType);
			} else {
				lineStr = leftItem + "=SequenceLib.mod(" + leftItem + ","
						+ rightItem + ")";
				return new LineItem(lineStr, outType, DataType.ObjectType);
			}
		} else if (node instanceof Multiply || node instanceof MultiplyAssign) {
			// * *=
			if (canOptimize) {
				// The compound form uses Java "*=", which narrows back to the left variable's
				// type.
				if (node instanceof Multiply) {
					lineStr = leftStr + " * " + rightStr;
					return new LineItem(lineStr, outType);
				} else {
					lineStr = leftStr + "*=" + rightItem.cast();
					return new LineItem(lineStr, outType);
				}
			} else {
				DataType type;
				// A Sequence operand sets the result type. Otherwise ifIntToLong widens an int
				// common type to long, so the MathLib.mul or Variant.multiply result is typed
				// long.
				if (sequenceType != null) {
					type = sequenceType;
				} else {
					type = DataType.ifIntToLong(outType);
				}

				if (node instanceof Multiply) {
					if (isNumber) {
						lineStr = "MathLib.mul(" + leftItem.cast() + ","
								+ rightItem.cast() + ")";
						return new LineItem(lineStr, type, type);
					} else {
						lineStr = "Variant.multiply(" + leftItem + ","
								+ rightItem + ")";
						return new LineItem(lineStr, type, DataType.ObjectType);
					}
				} else {
					LineItem lineItem;
					if (isNumber) {
						lineStr = "MathLib.mul(" + leftItem.cast() + ","
								+ rightItem.cast() + ")";
						lineItem = new LineItem(lineStr, type, type);
					} else {
						lineStr = "Variant.multiply(" + leftItem + ","
								+ rightItem + ")";
						lineItem = new LineItem(lineStr, type, DataType.ObjectType);
					}
					return new AssignItem(leftItem, lineItem);
				}
			}
		} else if (node instanceof Or) {
			// 逻辑或
			if (leftItem.getType().isType("boolean")
					&& rightItem.getType().isType("boolean") && !hasNullable) {
				// Same rules as And: native || for two non-nullable booleans, otherwise "(x) ||
				// (y)" with each side passed through toBoolString.
				lineStr = String.format("%s || %s",
						CompilerUtil.handleParentheses(leftItem.toString()),
						CompilerUtil.handleParentheses(rightItem.toString()));
				return new LineItem(lineStr, DataType.BooleanType);
			} else {
				lineStr = String.format("(%s) || (%s)", toBoolString(leftItem),
						toBoolString(rightItem));
				return new LineItem(lineStr, DataType.BooleanType);
			}
		} else if (node instanceof Subtract || node instanceof SubtractAssign) {
			// - -=
			if (canOptimize) {
				if (node instanceof Subtract) {
					// Each operand is wrapped in parentheses, so a right side such as b-c keeps
					// its grouping as "(a)-(b-c)".
					lineStr = "(" + leftItem.cast() + ")" + "-("
							+ rightItem.cast() + ")";
					return new LineItem(lineStr, outType);
				} else {
					lineStr = "(" + leftItem + ")" + "-=(" + rightItem.cast()
							+ ")";
					return new LineItem(lineStr, outType);
				}
			} else {
				DataType type;
				DataType leftDataType = leftItem.getType();
				DataType rightDataType = rightItem.getType();
				// Numeric pairs use the common type widened from int to long. Date minus a Date of
				// the same type gives nullable Long, Date minus a number gives Date, and anything
				// else is Object.
				if (leftDataType.isNumber() && rightDataType.isNumber()) {
					type = outType;
					// int 结果类型提升为 long
					type = DataType.ifIntToLong(type);
				} else if (leftItem.getType().isType("Date") && isSameDataTypes) {
					type = DataType.LongTypeNullable;
				} else if (leftItem.getType().isType("Date")
						&& rightItem.getType().isNumber()) {
					type = DataType.DateType;
				} else {
					type = DataType.ObjectType;
				}

				if (node instanceof Subtract) {
					if (isNumber) {
						lineStr = "MathLib.sub(" + leftItem.cast() + ","
								+ rightItem.cast() + ")";
						return new LineItem(lineStr, type, type);
					} else {
						lineStr = "Variant.subtract(" + leftItem + ","
								+ rightItem + ")";
						return new LineItem(lineStr, type, DataType.ObjectType);
					}
				} else {
					LineItem lineItem;
					// As in AddAssign, the target's type must be set before the casts below are
					// built.
					leftItem.setType(type);
					if (isNumber) {
						lineStr = "MathLib.sub(" + leftItem.cast() + ","
								+ rightItem.cast() + ")";
						lineItem = new LineItem(lineStr, type, type);
					} else {
						lineStr = "Variant.subtract(" + leftItem + ","
								+ rightItem + ")";
						lineItem = new LineItem(lineStr, type, DataType.ObjectType);
					}
					return new AssignItem(leftItem, lineItem);
				}
			}
		} else if (node instanceof Union) {
			// 并集
			return new LineItem("OperatorLib.union(" + leftItem + ", "
					+ rightItem + ")", sequenceType);
		} else if (node instanceof UnionAssign) {
			// 并集并赋值
			return new LineItem(leftItem + "=OperatorLib.union(" + leftItem
					+ ", " + rightItem + ")", sequenceType);
		}
		// 到这一步，是没有定义的运算符
		throw new ParseNodeException(node.toString());
	}
	
	// 包装类型（Integer、Long、Double）需调用 MathLib 比较
	private static boolean isWrapperType(String type) {
		// Only these three boxed names count. For example, "Long" is true while "long" and
		// "Number" are false.
		return "Integer".equals(type) || "Long".equals(type) || "Double".equals(type);
	}


	// 根据左右值的类型生成比较代码
	// return：返回生成的比较代码字符串
	public static String makeCompareCode(CodeItem leftItem, CodeItem rightItem, String relationSymbol) {
		// Returns bare comparison text without outer parentheses, unlike makeCompareCode2. If
		// either side is Integer, Long or Double, "==" and "!=" become MathLib.equals (with a
		// leading "!" for "!="), and orderings compare the MathLib.compare result with zero. An
		// unknown symbol throws IllegalArgumentException.
		String leftStr = leftItem.cast().toString();
		String rightStr = rightItem.cast().toString();
		
		String leftType = leftItem.getType().getTypeName();
		String rightType = rightItem.getType().getTypeName();

		boolean hasWrapperType = isWrapperType(leftType) || isWrapperType(rightType);
		boolean hasPrimitiveDouble = "double".equals(leftType) || "double".equals(rightType);
		
		if (hasWrapperType) {
			if ("==".equals(relationSymbol) || "!=".equals(relationSymbol)) {
				String function = "MathLib.equals(" + leftStr + ", " + rightStr + ")";
				return "==".equals(relationSymbol) ? function : "!" + function;
			} else {
				String function = "MathLib.compare(" + leftStr + ", " + rightStr + ")";
				switch (relationSymbol) {
				case ">":
					return function + " > 0";
				case "<":
					return function + " < 0";
				case ">=":
					return function + " >= 0";
				case "<=":
					return function + " <= 0";
				default:
					throw new IllegalArgumentException("不支持的操作符: " + relationSymbol);
				}
			}
		} else {
			// For primitive operands, "<" and ">" are always native, even for double. Only ">=",
			// "<=", "==" and "!=" switch to Double.compare when either side is a primitive double.
			// For example, a double a and an int b with ">=" give "Double.compare(a, b)>=0" after
			// the double casts.
			if (">".equals(relationSymbol) || "<".equals(relationSymbol)) {
				return leftStr + " " + relationSymbol + " " + rightStr;
			} else if (hasPrimitiveDouble) {
				return "Double.compare(" + leftItem.cast("double") + ", " + rightItem.cast("double") + ")" + relationSymbol + "0";
			} else {
				return leftStr + " " + relationSymbol + " " + rightStr;
			}
		}
	}
	
}
