/*
 * Builds the Java source text of a single generated method from parsed expression trees. parse
 * walks an expression node recursively and returns a CodeItem holding the Java text and a
 * DataType; it records every variable it meets in the vars table. addExp and the addLine variants
 * append statements to the body buffer. The adjustVarType methods and adjustVarTypeByTip refine
 * variable types from hint tables, global variables or live cell-set values. finish then emits the
 * signature, one typed declaration per variable and the collected body.
 */
package com.quatafen.compile;

import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Constant;
import com.quatafen.expression.CurrentElement;
import com.quatafen.expression.CurrentSeq;
import com.quatafen.expression.ElementRef;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.ValueList;
import com.quatafen.expression.VarParam;
import com.quatafen.expression.fn.If;
import com.quatafen.expression.fn.math.Cos;
import com.quatafen.expression.fn.math.Pow;
import com.quatafen.expression.fn.math.Rand;
import com.quatafen.expression.fn.math.Sin;
import com.quatafen.expression.fn.math.Sqrt;
import com.quatafen.expression.mfn.sequence.PMin;
import com.quatafen.expression.operator.Add;
import com.quatafen.expression.operator.AddAssign;
import com.quatafen.expression.operator.And;
import com.quatafen.expression.operator.Assign;
import com.quatafen.expression.operator.Comma;
import com.quatafen.expression.operator.Divide;
import com.quatafen.expression.operator.DotOperator;
import com.quatafen.expression.operator.Equals;
import com.quatafen.expression.operator.Greater;
import com.quatafen.expression.operator.Multiply;
import com.quatafen.expression.operator.NotGreater;
import com.quatafen.expression.operator.NotSmaller;
import com.quatafen.expression.operator.Or;
import com.quatafen.expression.operator.Smaller;
import com.quatafen.expression.operator.Subtract;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MethodMaker {
	public static final String SeqDefaultType = "SeqDefaultType";

	// 变量表
	protected HashMap<String, VarItem> vars;

	// 方法名
	protected String name;

	// 方法修饰符
	protected String option;

	// 返回值类型
	protected String retType;

	/**
	 * Body text collected by addExp and the addLine variants; finish places it after the variable
	 * declarations.
	 */
	protected StringBuffer code;

	/**
	 * Stored only through setGlobalVars and handed back by getGlobalVars; the global table that
	 * adjustVarType compares against is passed in as an argument instead.
	 */
	protected ConcurrentHashMap<String, VarItem> globalVars;

	/**
	 * Type-hint table mapping a variable name to a type name; the key "default" is the fallback
	 * used by adjustVarTypeByTip.
	 */
	protected ConcurrentHashMap<String, String> types;

	public MethodMaker(String name) {
		this(name, null, null);
	}

	public MethodMaker(String name, String option, String retType) {
		this.name = name;
		this.option = option;
		this.retType = retType;
		vars = new HashMap<String, VarItem>();
		code = new StringBuffer();
	}

	/**
	 * Strict insert: a name already in the table raises a RuntimeException rather than being
	 * overwritten.
	 */
	public void addVar(String name, DataType type, String initVal) {
		if (vars.containsKey(name)) {
			throw new RuntimeException();
		} else {
			VarItem var = new VarItem(name, type, initVal);
			vars.put(name, var);
		}
	}

	/**
	 * Replacing insert: an existing entry with the same name is discarded. Afterwards every
	 * UnknownType variable is re-resolved against the types table set through setTypes.
	 */
	public void addVar(VarItem var) {
		String name = var.getName();
		if (vars.containsKey(name)) {
			vars.remove(name);
			vars.put(name, var);
		} else {
			vars.put(name, var);
		}
		// 按类型提示调整变量类型
		adjustVarTypeByTip(types);
	}

	/**
	 * Merge: for an existing name, a null type or null initVal leaves the current value in place;
	 * otherwise a new entry is created with the given values, nulls included.
	 */
	public void setVar(String name, DataType type, String initVal) {
		if (vars.containsKey(name)) {
			VarItem var = vars.get(name);
			if (type != null)
				var.setType(type);
			if (initVal != null)
				var.setInitValue(initVal);
		} else {
			VarItem var = new VarItem(name, type, initVal);
			vars.put(name, var);
		}
	}

	public boolean hasVar(String var) {
		return vars.containsKey(var);
	}

	/**
	 * Emits a complete statement by adding the semicolon and a line break; addLine2 adds only the
	 * line break, and addLine3 adds neither.
	 */
	public void addLine(String line) {
		code.append(line + ";");
		code.append(System.lineSeparator());
	}

	public void addLine2(String line) {
		code.append(line);
		code.append(System.lineSeparator());
	}

	public void addLine3(String line) {
		code.append(line);
	}

	/**
	 * Column 1 maps to 'A', so column 2, row 5 gives "B5". The column becomes a single character,
	 * so this names cells the way a spreadsheet-style grid labels them.
	 */
	public static String col2varName(int col, int row) {
		char ch = (char) ('A' + col - 1);
		return new StringBuilder().append(ch).append(row).toString();
	}

	/**
	 * 返回范围更大的类型
	 */
	protected static DataType calcMaxType(DataType type1, DataType type2) {
		// A missing type yields the other one unchanged, so combining with null never widens.
		if (type1 == null)
			return type2;
		if (type2 == null)
			return type1;

		String t1 = type1.getTypeName();
		String t2 = type2.getTypeName();

		// Widening order is double, then long, then int. Int with long gives long, and long with
		// double gives double. Any other pair, such as int with String, falls through and returns
		// type1.
		if (t1.equals("double") || t2.equals("double")) {
			return new DataType("double");
		} else if (t1.equals("long") || t2.equals("long")) {
			return new DataType("long");
		} else if (t1.equals("int") && t2.equals("int")) {
			return new DataType("int");
		}

		return (type1 != null) ? type1 : type2;
	}

	/**
	 * For type "int" and field "count" this returns a private field, getCount() and setCount(int
	 * value), in that order. Only the first character is upper-cased to form the accessor suffix.
	 */
	public static String makeFieldCode(String type, String field) {
		String code = "private " + type + " " + field + ";" + System.lineSeparator();
		String field_ = new StringBuilder().append(field.charAt(0)).toString().toUpperCase() + field.substring(1);
		String setter = "public void set" + field_ + "(" + type + " value) { this." + field + "=value;}"
				+ System.lineSeparator();
		String getter = "public " + type + " get" + field_ + "() {return " + field + ";}" + System.lineSeparator();
		return code + getter + setter;
	}

	/**
	 * 生成比较逻辑代码
	 * 
	 * @param left  左表达式
	 * @param right 右表达式
	 * @param op    比较运算符
	 * @param type  类型（int, long, double, boolean, Object, Date等）
	 * @return 比较逻辑或调用
	 */
	protected static String makeCompareCode(String left, String right, String op, String type) {
		// Double.compare is used for the equality and ordering-with-equality operators, so NaN
		// equals itself and -0.0 sorts below 0.0; strict > and < use the raw operators.
		if ("double".equals(type)) {
			if ("==".equals(op)) {
				return "(Double.compare(" + left + ", " + right + ") == 0)";
			} else if ("!=".equals(op)) {
				return "(Double.compare(" + left + ", " + right + ") != 0)";
			} else if (">=".equals(op)) {
				return "(Double.compare(" + left + ", " + right + ") >= 0)";
			} else if ("<=".equals(op)) {
				return "(Double.compare(" + left + ", " + right + ") <= 0)";
			} else if (">".equals(op)) {
				return "(" + left + " " + ">" + " " + right + ")";
			} else if ("<".equals(op)) {
				return "(" + left + " " + "<" + " " + right + ")";
			} else {
				throw new IllegalArgumentException("Unsupported operator for double: " + op);
			}
		} else if ("int".equals(type) || "long".equals(type)) {
			// Integer types pass any operator through unchanged, so an unsupported operator is not
			// rejected here.
			return "(" + left + " " + op + " " + right + ")";
		} else if ("boolean".equals(type)) {
			if ("==".equals(op) || "!=".equals(op)) {
				return "(" + left + " " + op + " " + right + ")";
			} else {
				throw new IllegalArgumentException("Unsupported operator for boolean: " + op);
			}
		} else if ("Date".equals(type)) {
			// Both sides are cast to Date and compared through their millisecond values.
			return "(((Date)" + left + ").getTime() " + op + " ((Date)" + right + ").getTime())";
		} else if ("Object".equals(type)) {
			// Object operands delegate to Variant.compare and test the sign of its result for each
			// of the six operators.
			if (">".equals(op)) {
				return "(Variant.compare(" + left + ", " + right + ") > 0)";
			} else if ("<".equals(op)) {
				return "(Variant.compare(" + left + ", " + right + ") < 0)";
			} else if (">=".equals(op)) {
				return "(Variant.compare(" + left + ", " + right + ") >= 0)";
			} else if ("<=".equals(op)) {
				return "(Variant.compare(" + left + ", " + right + ") <= 0)";
			} else if ("==".equals(op)) {
				return "(Variant.compare(" + left + ", " + right + ") == 0)";
			} else if ("!=".equals(op)) {
				return "(Variant.compare(" + left + ", " + right + ") != 0)";
			} else {
				throw new IllegalArgumentException("Unsupported operator for Object: " + op);
			}
		} else {
			throw new IllegalArgumentException("Unsupported type: " + type);
		}
	}

	/**
	 * Maps a runtime value to the DataType used for generated declarations. Boolean and String use
	 * shared DataType constants, and other recognised classes get fresh instances.
	 */
	public static DataType getObjectType(Object obj) {
		if (obj instanceof Boolean) {
			return DataType.BooleanTypeNullable;
		} else if (obj instanceof Integer) {
			return new DataType("int");
		} else if (obj instanceof Long) {
			return new DataType("long");
		} else if (obj instanceof Double) {
			return new DataType("double");
		} else if (obj instanceof String) {
			return DataType.StringType;
		} else if (obj instanceof Table) {
			return new DataType("table");
		} else if (obj instanceof Sequence) {
			Sequence seq = (Sequence) obj;
			IArray arr = seq.getMems();
			// A sequence is typed by the concrete class of its member array; the three
			// primitive-backed arrays give int, long or double sequences directly.
			if (arr instanceof IntArray) {

				return DataType.newSequenceType("int");
			} else if (arr instanceof LongArray) {
				return DataType.newSequenceType("long");
			} else if (arr instanceof DoubleArray) {
				return DataType.newSequenceType("double");
			} else {
				// For any other member array, the element type is derived recursively from the
				// value returned by arr.ifn().
				DataType subType = getObjectType(arr.ifn());
				return DataType.newSequenceType(subType);
			}
		} else {
			// Values of unrecognised classes, including null, get a DataType built by the
			// no-argument constructor.
			return new DataType();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/*
	 * 表达式转换为代码。
	 * 
	 * @param col 列
	 * 
	 * @param row 行
	 * 
	 * @param exp 表达式
	 * 
	 * @param expStr 表达式字符串形式
	 * 
	 * @throws ParseNodeException
	 */
	public void addExp(int col, int row, Expression exp, String expStr) throws ParseNodeException {
		// A null expression adds nothing. Otherwise the whole tree is translated from its root and
		// emitted as one statement ending in a semicolon.
		if (exp == null)
			return;
		// 表达式入口
		CodeItem item = parse(exp.getHome());
		addLine(item.toString());
	}

	/**
	 * 获取变量类型
	 * 
	 * @param var 变量
	 * @return 类型
	 */
	protected DataType getVarType(String var) {
		if (vars.containsKey(var)) {
			VarItem v = vars.get(var);
			return v.getType();
		}
		return null;
	}

	protected VarItem getVar(String var) {
		if (vars.containsKey(var)) {
			return vars.get(var);
		}
		return null;
	}

	protected static String getVarName(UnknownSymbol us) {
		return us.getName();
	}

	protected static String getVarName(VarParam vp) {
		return vp.getParam().getName();
	}

	protected static String getVarName(CSVariable cs) {
		return col2varName(cs.getSourceCell().getCol(), cs.getSourceCell().getRow());
	}

	/**
	 * Returns null for any node that is not one of the three variable-like kinds.
	 */
	protected static String getVarName(Node node) {
		if (node instanceof UnknownSymbol) {
			return getVarName((UnknownSymbol) node);
		}

		if (node instanceof CSVariable) {
			return getVarName((CSVariable) node);
		}

		if (node instanceof VarParam) {
			return getVarName((VarParam) node);
		}

		return null;
	}

	public HashMap<String, VarItem> getVars() {
		return vars;
	}

	public void setVars(HashMap<String, VarItem> vars) {
		this.vars = vars;
	}

	/**
	 * 转换IDE中表达式为代码。
	 * 
	 * @param node 表达式节点
	 * @return 代码
	 * @throws ParseNodeException
	 */
	protected CodeItem parse(Node node) throws ParseNodeException {
		// Dispatches on the node's concrete class. Each branch returns text plus a type so that
		// the enclosing operator can pick a widened type. Node kinds that are not handled raise
		// ParseNodeException carrying the node text.
		Node left = node.getLeft();
		Node right = node.getRight();

		if (node instanceof DotOperator) {
			// A pmin call on the right of the dot is translated after its receiver, which is
			// parsed recursively; a field reference instead uses only the variable name of the
			// left node.
			if (right instanceof PMin) {
				return parsePMin((PMin) right, parse(left));
			} else if (right instanceof FieldRef) {
				String leftStr = getVarName(node.getLeft());
				return parseFieldRef((FieldRef) right, leftStr);
			}
			throw new ParseNodeException(right.toString());
		} else if (node instanceof Assign) {
			throw new ParseNodeException(node.toString());
		} else if (node instanceof UnknownSymbol) {
			// The returned VarItem is a new object carrying the type recorded so far, or null if
			// none; the table gets an entry only the first time the name appears.
			String var = getVarName((UnknownSymbol) node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			if (!hasVar(var)) {
				addVar(varItem);
			}
			return varItem;
		} else if (node instanceof VarParam) {
			String var = getVarName((VarParam) node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			if (!hasVar(var)) {
				addVar(varItem);
			}
			return varItem;
		} else if (node instanceof CSVariable) {
			// 单元格变量作为全局变量处理
			String var = getVarName((CSVariable) node);

			DataType type = getVarType(var);

			if (!hasVar(var)) {
				setVar(var, type, null);
			}

			VarItem item = new VarItem(var, type, null);
			item.setCell(true);
			item.setGlobal(true);
			addVar(item);
			return item;
		} else if (node instanceof Greater) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Comparisons widen both operand types first, so int > double is emitted through the
			// double form; the result is always typed boolean.
			DataType ty = calcMaxType(leftItem.getType(), rightItem.getType());

			String line = makeCompareCode(leftItem.toString(), rightItem.toString(), ">", ty.getTypeName());

			return new LineItem(line, new DataType("boolean"));
		} else if (node instanceof Smaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);

			DataType ty = calcMaxType(leftItem.getType(), rightItem.getType());

			String line = makeCompareCode(leftItem.toString(), rightItem.toString(), "<", ty.getTypeName());

			return new LineItem(line, new DataType("boolean"));
		} else if (node instanceof Add) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Each operand is parenthesised so its own precedence survives. For example, (a+b)*c
			// becomes ((a)+(b))*(c), typed by widening the operand types.
			return new LineItem("(" + leftItem + ")" + "+" + "(" + rightItem + ")",
					calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof AddAssign) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);

			// No parentheses are added around the left operand, because it must stay an assignable
			// variable in the generated statement.
			return new LineItem(leftItem + "+=" + rightItem, calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Subtract) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);

			return new LineItem("(" + leftItem + ")" + "-" + "(" + rightItem + ")",
					calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Multiply) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);

			return new LineItem("(" + leftItem + ")" + "*" + "(" + rightItem + ")",
					calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Divide) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);

			// When both operand types are int or long, the emitted / is Java integer division,
			// matching the widened result type.
			return new LineItem("(" + leftItem + ")" + "/" + "(" + rightItem + ")",
					calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Equals) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			DataType ty = calcMaxType(leftItem.getType(), rightItem.getType());

			String line = makeCompareCode(leftItem.toString(), rightItem.toString(), "==", ty.getTypeName());

			return new LineItem(line, new DataType("boolean"));

		} else if (node instanceof Or) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem("(" + leftItem + ")" + "||" + "(" + rightItem + ")",
					new DataType("boolean"));
		} else if (node instanceof NotSmaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			DataType ty = calcMaxType(leftItem.getType(), rightItem.getType());

			String line = makeCompareCode(leftItem.toString(), rightItem.toString(), ">=", ty.getTypeName());

			return new LineItem(line, new DataType("boolean"));

		} else if (node instanceof NotGreater) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			DataType ty = calcMaxType(leftItem.getType(), rightItem.getType());

			String line = makeCompareCode(leftItem.toString(), rightItem.toString(), "<=", ty.getTypeName());

			return new LineItem(line, new DataType("boolean"));
		} else if (node instanceof CurrentElement) {
			throw new ParseNodeException(node.toString());
		} else if (node instanceof CurrentSeq) {
			throw new ParseNodeException(node.toString());
		} else if (node instanceof Constant) {
			// Constants are evaluated without a context, and their value is emitted as a Java
			// literal.
			Object obj = node.calculate(null);
			return new LineItem(constantCode(obj), getObjectType(obj));
		} else if ((node instanceof If)) {
			throw new ParseNodeException(node.toString());
		} else if (node instanceof Comma) {
			// The left operand is emitted as its own statement, and the value of the comma
			// expression is that of the right operand.
			this.addLine(parse(node.getLeft()).toString());
			return parse(node.getRight());
		} else if (node instanceof ValueList) {
			return parseValueList((ValueList) node);
		} else if (node instanceof ElementRef) {
			return parseElementRef((ElementRef) node);
		} else if (node instanceof Rand) {
			return parseRand((Rand) node);
		} else if (node instanceof And) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Logical operators only join the operand texts; the operand types are not checked and
			// the result is typed boolean.
			return new LineItem("(" + leftItem + ")" + " " + "&&" + " " + "(" + rightItem + ")", new DataType("boolean"));
		} else if (node instanceof Sqrt) {
			return parseSqrt((Sqrt) node);
		} else if (node instanceof Pow) {
			return parsePow((Pow) node);
		} else if (node instanceof Sin) {
			return parseSin((Sin) node);
		} else if (node instanceof Cos) {
			return parseCos((Cos) node);
		}

		throw new ParseNodeException(node.toString());
	}

	/**
	 * Field a on variable A1 becomes the flat variable name A1__a, with A1 recorded as its owner.
	 */
	private CodeItem parseFieldRef(FieldRef node, String left) throws ParseNodeException {
		String name = node.getName();
		// 字段引用转换为“变量名__字段名”形式的变量
		VarItem item = new VarItem(left + "__" + name);
		item.setFieldRef(left);
		return item;
	}

	/**
	 * Only the bare form with no parameters and no option is accepted. The emitted call reads a
	 * variable named random, which the surrounding generated code must declare.
	 */
	private CodeItem parseRand(Rand node) throws ParseNodeException {
		IParam param = node.getParam();
		Object option = node.getOption();

		if (param != null || option != null) {
			throw new ParseNodeException(node.toString());
		}
		return new LineItem("random.nextDouble()", new DataType("double"));
	}

	/**
	 * Only the parameterless form is translated; the emitted pmin(...) call is typed int.
	 */
	private CodeItem parsePMin(PMin node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			String line = "pmin(" + left + ")";
			return new LineItem(line, new DataType("int"));
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	/**
	 * The container is parsed first and marked as an array; then the index expression is parsed.
	 * An array-typed index selects several elements through getElments and keeps the container
	 * type.
	 */
	private CodeItem parseElementRef(ElementRef node) throws ParseNodeException {
		CodeItem datas = parse(node.getLeft());

		datas.getType().setArray(true);

		String line = datas.toString();
		if (datas.getType() == null) {
			datas.setType(new DataType("UnknownType", true));
		}

		CodeItem idxNode = parse(node.getExp().getHome());

		DataType type = idxNode.getType();
		// 下标为数组时按多个元素取值
		if (type != null && type.isArray()) {
			line = "getElments(" + line + "," + idxNode + ")";
			return new LineItem(line, datas.getType());
		} else {
			// A scalar index becomes plain Java indexing. For example, A1 typed double array with
			// index 3 gives A1[3], typed double with the array flag cleared, and the container is
			// kept as the related variable.
			line = line + "[" + idxNode + "]";
			type = datas.getType();
			LineItem ret;

			if (type != null) {
				type = new DataType(type.getTypeName(), false);
				ret = new LineItem(line, type);
			} else {
				ret = new LineItem(line, null);
			}

			ret.setRelatedVar(datas);
			return ret;
		}
	}

	/**
	 * Every generated array literal starts with an extra 0 element, so index 1 in generated
	 * indexing addresses the first listed value.
	 */
	private CodeItem parseValueList(ValueList node) throws ParseNodeException {
		IParam param = node.getParam();
		char type = param.getType();
		if (type == 0) {
			// 单个元素
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			DataType ty = item.getType();

			// A single-element list [x] becomes new T[]{0,x}, where T is the element type's text,
			// and the list is typed as an array of that element type.
			String line = "new " + ty + "[]" + "{0," + item + "}";
			return new LineItem(line, ty == null ? null : new DataType(ty.getTypeName(), true));
		} else if (type == ',') {
			int size = param.getSubSize();
			DataType ty = null;
			// 样例 new int[]{0,1,2,3,4};
			String line = "[]{0,";
			// Each element must be a plain leaf. The element type is widened across the whole
			// list, so [1, 2.5] becomes a double array; a null or nested sub-parameter is
			// rejected.
			for (int i = 0; i < size; i++) {
				IParam sub = param.getSub(i);
				if (sub == null) {
					throw new ParseNodeException(node.toString());
				}
				if (sub.isLeaf()) {
					Expression exp = sub.getLeafExpression();
					CodeItem item = parse(exp.getHome());
					ty = calcMaxType(ty, item.getType());
					line += item.toString() + ",";
				} else {
					throw new ParseNodeException(node.toString());
				}
			}
			line = "new " + ty + line + "}";
			return new LineItem(line, new DataType(ty.getTypeName(), true));
		} else if (type == ':') {
			throw new ParseNodeException(node.toString());
		}
		throw new ParseNodeException(node.toString());
	}

	/**
	 * Exactly one leaf argument is accepted; a missing or multi-part argument raises
	 * ParseNodeException, and parseSin and parseCos follow the same rule.
	 */
	private CodeItem parseSqrt(Sqrt node) throws ParseNodeException {
		IParam param = node.getParam();

		if (param == null) {
			throw new ParseNodeException(node.toString());
		}

		if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			// The result is typed double; the same holds for sin and cos.
			return new LineItem("Math.sqrt(" + item + ")", new DataType("double"));
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	private CodeItem parsePow(Pow node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			throw new ParseNodeException(node.toString());
		}

		if (param.isLeaf()) {
			throw new ParseNodeException(node.toString());
		} else {
			// Exactly two arguments are required. The result is typed double.
			if (param.getSubSize() != 2) {
				throw new ParseNodeException(node.toString());
			}

			// The two arguments are parsed in order into Math.pow(base, exponent).
			IParam sub1 = param.getSub(0);
			IParam sub2 = param.getSub(1);

			if (sub1 == null || sub2 == null) {
				throw new ParseNodeException(node.toString());
			}

			CodeItem item1 = parse(sub1.getLeafExpression().getHome());
			CodeItem item2 = parse(sub2.getLeafExpression().getHome());
			String line = "Math.pow(" + item1 + ", " + item2 + ")";
			return new LineItem(line, new DataType("double"));
		}
	}

	private CodeItem parseSin(Sin node) throws ParseNodeException {
		IParam param = node.getParam();

		if (param == null) {
			throw new ParseNodeException(node.toString());
		}

		if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			return new LineItem("Math.sin(" + item + ")", new DataType("double"));
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	private CodeItem parseCos(Cos node) throws ParseNodeException {
		IParam param = node.getParam();

		if (param == null) {
			throw new ParseNodeException(node.toString());
		}

		if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			return new LineItem("Math.cos(" + item + ")", new DataType("double"));
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	/**
	 * Missing modifiers and return type default to "public static " and "void ", with their
	 * trailing spaces, and are written back into the fields. The name is placed directly before
	 * the opening brace, so any parameter list has to be part of it.
	 */
	public String finish() {
		StringBuffer result = new StringBuffer();

		if (option == null) {
			option = "public static ";
		}
		if (retType == null) {
			retType = "void ";
		}
		result.append(option);
		result.append(retType);
		result.append(name);
		result.append("{");
		result.append(System.lineSeparator());

		// Every variable is declared with its type's default value, in HashMap iteration order, ahead
		// of all body lines.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			result.append(item.getType());
			result.append(" ");
			result.append(item.getName());
			result.append(" = " + declInitValue(item.getType()));
			result.append(";");
			result.append(System.lineSeparator());
		}

		result.append(code);

		result.append("}");

		return result.toString();
	}

	// 按类型提示表设置未知类型变量的类型
	public void adjustVarTypeByTip(ConcurrentHashMap<String, String> types) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();

			if (type != null && type.isType("UnknownType")) {
				if (types.containsKey(name)) {
					String ty = types.get(name);
					type.setTypeName(ty);
				} else if (types.containsKey("default")) {
					String ty = types.get("default");
					type.setTypeName(ty);
				}
			}
		}
	}

	// 按全局变量调整变量类型
	public void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
		// An UnknownType variable that also appears in the global table takes over the global's
		// type name.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();

			// 类型为未知类型,而且为全局变量
			if (type != null && type.isType("UnknownType") && global.containsKey(name)) {
				VarItem gvar = global.get(name);
				type.setTypeName(gvar.getType().getTypeName());
			}

			// Membership in the global table alone, whatever the type, marks the variable as
			// global and copies its cell flag and its C and R values.
			if (global.containsKey(name)) {
				// 变量是否为全局变量，为之前的类型
				item.setGlobal(true);
				item.setCell(global.get(name).isCell());
				item.setC(global.get(name).getC());
				item.setR(global.get(name).getR());
			}
		}
	}

	// 调整变量类型为param或cell中的类型
	public void adjustVarType(PgmCellSet cellSet) {
		// Resolves types from live values: cell variables are read from the cell with their own
		// name, and the others from the context parameter with the same name.
		Context ctx = cellSet.getContext();

		Object obj;
		DataType newType;

		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();

			try {
				if (item.isCell()) {
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}
			newType = getObjectType(obj);

			// For a usable value, the inferred type name and array flag overwrite the variable's
			// existing DataType. For example, a sequence backed by IntArray becomes an int array
			// type.
			if (newType == null || newType.isType("UnknownType")) {
				continue;
			} else {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}
	}

	public static void appendLine(StringBuffer buf, String str) {
		buf.append(str);
		buf.append(System.lineSeparator());
	}

	public ConcurrentHashMap<String, VarItem> getGlobalVars() {
		return globalVars;
	}

	public void setGlobalVars(ConcurrentHashMap<String, VarItem> globalVars) {
		this.globalVars = globalVars;
	}

	public ConcurrentHashMap<String, String> getTypes() {
		return types;
	}

	public void setTypes(ConcurrentHashMap<String, String> types) {
		this.types = types;
	}

	/**
	 * Maps a scalar type name to the name of its array class; any other name, including array
	 * types, maps to ObjectArray.
	 */
	protected static String getArrayType(String t) {
		if (t.equals("int")) {
			return "IntArray";
		} else if (t.equals("long")) {
			return "LongArray";
		} else if (t.equals("double")) {
			return "DoubleArray";
		} else if (t.equals("String")) {
			return "StringArray";
		} else if (t.equals("Date")) {
			return "DateArray";
		} else if (t.equals("boolean")) {
			return "BoolArray";
		} // 这里的问题没有对数组进行分类，而且是只有一层
		else {
			return "ObjectArray";
		}
	}

	/**
	 * Gives the Java default literal for a type name: zero for numbers, false for boolean, and
	 * null for String, Date and anything else.
	 */
	protected static String getInitValue(String t) {
		if (t.equals("int")) {
			return "0";
		} else if (t.equals("long")) {
			return "0";
		} else if (t.equals("double")) {
			return "0.0";
		} else if (t.equals("String")) {
			return "null";
		} else if (t.equals("Date")) {
			return "null";
		} else if (t.equals("boolean")) {
			return "false";
		} // 这里的问题没有对数组进行分类，而且是只有一层
		else {
			return "null";
		}
	}

	private static String declInitValue(DataType type) {
		// Array variables and variables with no known type are declared as null, since they have
		// no primitive default.
		if (type == null || type.isArray() || type.getTypeName() == null) {
			return "null";
		}
		return getInitValue(type.getTypeName());
	}

	/**
	 * Renders a constant as Java source. In strings, a backslash, a double quote, a newline, a
	 * carriage return and a tab are each turned into their escape sequences.
	 */
	private static String constantCode(Object obj) {
		if (obj == null) {
			return "null";
		} else if (obj instanceof String) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : ((String) obj).toCharArray()) {
				switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default: sb.append(c);
				}
			}
			return sb.append('"').toString();
		} else if (obj instanceof Long) {
			// The L suffix lets long values outside the int range compile as literals; other
			// values, such as Double or Boolean, use their toString text.
			return obj + "L";
		}
		return obj.toString();
	}

}
