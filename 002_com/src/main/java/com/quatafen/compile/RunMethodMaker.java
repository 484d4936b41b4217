/*
 * Turns the expression tree of a sequence's run(x,...) into Java source for a method that loops
 * over the sequence members. parse walks the tree node by node, emits statements through addLine
 * and addLine2, and returns a code item holding the value's text and type. Variables met along the
 * way are collected in vars. searchVar and the adjustVarType methods settle variable types and
 * which variables are globals. finish then wraps the collected code in declarations, the 1-based
 * member loop and the write-back of globals. seqType must be set before finish, since the loop and
 * untyped variables use it.
 */
package com.quatafen.compile;

import com.quatafen.array.BoolArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.StringArray;
import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Constant;
import com.quatafen.expression.CurrentElement;
import com.quatafen.expression.CurrentSeq;
import com.quatafen.expression.ElementRef;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.ValueList;
import com.quatafen.expression.VarParam;
import com.quatafen.expression.fn.If;
import com.quatafen.expression.fn.math.Rand;
import com.quatafen.expression.mfn.sequence.Len;
import com.quatafen.expression.mfn.sequence.PMin;
import com.quatafen.expression.operator.Add;
import com.quatafen.expression.operator.AddAssign;
import com.quatafen.expression.operator.Assign;
import com.quatafen.expression.operator.Comma;
import com.quatafen.expression.operator.DotOperator;
import com.quatafen.expression.operator.Equals;
import com.quatafen.expression.operator.Greater;
import com.quatafen.expression.operator.Multiply;
import com.quatafen.expression.operator.NotSmaller;
import com.quatafen.expression.operator.Or;
import com.quatafen.expression.operator.Smaller;
import com.quatafen.expression.operator.Subtract;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * run方法构造器：把序列的run(x,...)参数生成为对序列成员逐个循环的java方法。
 * 当前元素~写为currentVar（如datas[i]），当前序号#写为currentSeq（如i），
 * 序列的成员类型为seqType。生成的方法属于SequenceFunc_XXX的子类。
 */
public class RunMethodMaker extends MethodMaker {
	// 序列成员的类型
	protected String seqType;

	// 当前元素的代码
	protected String currentVar;

	// 当前序号的代码
	protected String currentSeq;

	// 序列所在的变量名（单元格名）
	protected String currentVarName;

	// if函数用的临时变量序号
	protected int ifVarId;

	/**
	 * Constructor
	 * @param name 方法名
	 * @param option 方法修饰符
	 * @param retType 返回类型
	 */
	public RunMethodMaker(String name, String option, String retType) {
		super(name, option, retType);
	}

	/**
	 * 按序列成员的存储类型调用calculate_int、calculate_long或calculate_double，
	 * 其它类型由基类按原run计算。
	 */
	public static String defaultRunMethod() {
		// The generated calculate chooses the typed method by the member storage of srcSequence,
		// so an IntArray sequence runs calculate_int; any other storage goes to calculateDefault.
		StringBuffer sb = new StringBuffer();
		appendLine(sb, "public Object calculate(Context ctx) {");
		appendLine(sb, "IArray mems = srcSequence.getMems();");
		appendLine(sb, "if (mems instanceof IntArray) {");
		appendLine(sb, "return calculate_int(ctx);");
		appendLine(sb, "} else if (mems instanceof LongArray) {");
		appendLine(sb, "return calculate_long(ctx);");
		appendLine(sb, "} else if (mems instanceof DoubleArray) {");
		appendLine(sb, "return calculate_double(ctx);");
		appendLine(sb, "} else {");
		appendLine(sb, "return calculateDefault(ctx);");
		appendLine(sb, "}");
		sb.append("}");
		return sb.toString();
	}

	/**
	 * 取出序列成员的数组，开始循环
	 */
	protected void startCycle(StringBuffer out) {
		// The loop runs i from 1 to len inclusive, so datas is read with 1-based indexes.
		out.append(seqType + "[] datas = (" + seqType + "[])getDatas(seq);");
		out.append(System.lineSeparator());
		out.append("for (int i = 1; i <= len; i++) {");
		out.append(System.lineSeparator());
	}

	protected void endCycle(StringBuffer out) {
		out.append("}");
		out.append(System.lineSeparator());
	}

	/**
	 * A constant as Java source text: a string becomes a quoted literal, a long gets its L
	 * suffix, null stays null, anything else its toString().
	 */
	protected static String constantText(Object obj) {
		if (obj == null) {
			return "null";
		} else if (obj instanceof String) {
			// Backslashes are escaped first so the ones added for quotes and line breaks are not
			// doubled. For example, a"b becomes "a\"b", and a line break becomes \n, keeping the
			// literal on one line.
			String s = ((String) obj).replace("\\", "\\\\").replace("\"", "\\\"")
					.replace("\r", "\\r").replace("\n", "\\n");
			return "\"" + s + "\"";
		} else if (obj instanceof Long) {
			// Long 5 gives 5L so the literal compiles as a long; an Integer or Double keeps its
			// plain toString.
			return obj + "L";
		}
		return obj.toString();
	}

	private CodeItem parseIf(If node) throws ParseNodeException {
		IParam param = node.getParam();
		// A single parameter has no branches, so its own expression is the result.
		if (param.isLeaf()) {
			return parse(param.getLeafExpression().getHome());
		}

		IParam sub0 = param.getSub(0);
		IParam sub1 = param.getSub(1);
		IParam sub2 = param.getSub(2);

		CodeItem item0 = parse(sub0.getLeafExpression().getHome());
		String tempVar = "ifVar" + ifVarId;
		// The condition line is written before the branches are parsed, so any statements a branch
		// emits land inside its braces.
		String line = "if (" + item0.toString() + "){";
		addLine2(line);

		CodeItem item1 = parse(sub1.getLeafExpression().getHome());
		line = tempVar + "=" + item1 + ";}else{";
		addLine2(line);

		CodeItem item2 = parse(sub2.getLeafExpression().getHome());
		line = tempVar + "=" + item2 + ";}";
		addLine2(line);

		// The temporary takes the wider type of the two branch values and is declared once. The
		// counter then advances so an if parsed afterwards gets the next name, e.g. ifVar0 then
		// ifVar1.
		DataType ifType = MethodMaker.calcMaxType(item1.getType(), item2.getType());
		addVar(tempVar, ifType, null);
		ifVarId++;
		return new LineItem(tempVar, ifType);
	}

	/**
	 * 把表达式节点转换为代码
	 */
	protected CodeItem parse(Node node) throws ParseNodeException {
		Node left = node.getLeft();
		Node right = node.getRight();

		if (node instanceof DotOperator) {
			if (right instanceof PMin) {
				// Only a parameterless pmin() is handled after a dot; any other member call fails
				// the parse.
				return parsePMin((PMin)right, parse(left));
			} else {
				throw new ParseNodeException(right.toString());
			}
		} else if (node instanceof Assign) {
			String leftName;
			if (left instanceof UnknownSymbol) {
				leftName = getVarName((UnknownSymbol)left);
			} else if (left instanceof CSVariable) {
				leftName = getVarName((CSVariable)left);
			} else if (left instanceof CurrentElement) {
				// ~=x 直接给当前元素赋值，序列成员类型取右边的类型
				CodeItem rightItem = parse(right);
				// E.g. a right side typed double sets seqType to double, which then types datas
				// and the untyped variables in finish.
				String line = currentVar + "=" + rightItem;
				setSeqType(rightItem.getType().getTypeName());
				return new LineItem(line, rightItem.getType());
			} else if (left instanceof ElementRef) {
				CodeItem rightItem = parse(right);
				CodeItem leftItem = parseElementRef((ElementRef)left);
				if (rightItem.getType() != null) {
					// A known right-side type is pushed into the element reference and, through
					// its related variable, into the array it indexes.
					adjustType(leftItem, rightItem.getType());
				}
				String line = leftItem.toString() + "=" + rightItem;
				return new LineItem(line, rightItem.getType());
			} else {
				throw new ParseNodeException(node.toString());
			}

			CodeItem rightItem = parse(right);
			// setVar records the left variable with the right side's type before the assignment
			// text is built.
			setVar(leftName, rightItem.getType(), null);
			String line = leftName + "=" + rightItem;
			return new LineItem(line, rightItem.getType());
		} else if (node instanceof UnknownSymbol) {
			String var = getVarName((UnknownSymbol)node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			// The variable is added only when new, so a type stored earlier is kept.
			if (!hasVar(var)) {
				addVar(varItem);
			}
			return varItem;
		} else if (node instanceof VarParam) {
			String var = getVarName((VarParam)node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			if (!hasVar(var)) {
				addVar(varItem);
			}
			return varItem;
		} else if (node instanceof CSVariable) {
			// 单元格变量作为全局变量处理
			String var = getVarName((CSVariable)node);
			DataType type = getVarType(var);
			if (!hasVar(var)) {
				setVar(var, type, null);
			}
			VarItem item = new VarItem(var, type, null);
			// The cell's row and column are kept so the declaration reads that cell and the
			// write-back stores into it.
			item.setCell(true);
			item.setGlobal(true);
			INormalCell cell = ((CSVariable)node).getSourceCell();
			item.setR(cell.getRow());
			item.setC(cell.getCol());
			addVar(item);
			return item;
		} else if (node instanceof Greater) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + ">" + rightItem, new DataType("boolean"));
		} else if (node instanceof Smaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "<" + rightItem, new DataType("boolean"));
		} else if (node instanceof Add) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "+" + rightItem, calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof AddAssign) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "+=" + rightItem, calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Subtract) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "-" + rightItem, calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Multiply) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "*" + rightItem, calcMaxType(leftItem.getType(), rightItem.getType()));
		} else if (node instanceof Equals) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "==" + rightItem, new DataType("boolean"));
		} else if (node instanceof Or) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Each side is wrapped in parentheses so an operand with its own operators keeps its
			// grouping.
			return new LineItem("(" + leftItem + ")||(" + rightItem + ")", new DataType("boolean"));
		} else if (node instanceof NotSmaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + ">=" + rightItem, new DataType("boolean"));
		} else if (node instanceof CurrentElement) {
			return new CurrentVarItem(new DataType(SeqDefaultType), this);
		} else if (node instanceof CurrentSeq) {
			return new CurrentSeqItem(this);
		} else if (node instanceof Constant) {
			// A constant needs no context, so it is calculated with null and written out as source
			// text.
			Object obj = node.calculate(null);
			return new LineItem(constantText(obj), getObjectType(obj));
		} else if (node instanceof If) {
			return parseIf((If)node);
		} else if (node instanceof Comma) {
			// The left operand becomes a statement of its own and the right one gives the value,
			// so a,b emits a and yields b.
			addLine(parse(node.getLeft()).toString());
			return parse(node.getRight());
		} else if (node instanceof ValueList) {
			return parseValueList((ValueList)node);
		} else if (node instanceof ElementRef) {
			return parseElementRef((ElementRef)node);
		} else if (node instanceof Rand) {
			return parseRand((Rand)node);
		}

		throw new ParseNodeException(node.toString());
	}

	private CodeItem parseRand(Rand rand) throws ParseNodeException {
		// Only rand() with neither parameter nor option maps to the method's Random; any other
		// form fails the parse.
		if (rand.getParam() == null && rand.getOption() == null) {
			return new LineItem("random.nextDouble()", new DataType("double"));
		}
		throw new ParseNodeException(rand.toString());
	}

	private CodeItem parsePMin(PMin node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			String line = "pmin(" + left + ")";
			return new LineItem(line, new DataType("int"));
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	private CodeItem parseElementRef(ElementRef node) throws ParseNodeException {
		CodeItem datas = parse(node.getLeft());
		if (datas.getType() != null) {
			// The indexed value is treated as an array; with no known type it becomes an
			// UnknownType array, to be settled later by adjustVarType.
			datas.getType().setArray(true);
		}
		String line = datas.toString();
		if (datas.getType() == null) {
			datas.setType(new DataType("UnknownType", true));
		}

		CodeItem idxNode = parse(node.getExp().getHome());
		DataType type = idxNode.getType();
		// An array index selects several members through getElments and keeps the array type. A
		// scalar index gives plain subscripting with the member type, e.g. A(i) on an int array
		// gives A[i] of type int.
		if (type != null && type.isArray()) {
			line = "getElments(" + line + "," + idxNode + ")";
			return new LineItem(line, datas.getType());
		}

		line = line + "[" + idxNode + "]";
		type = datas.getType();
		LineItem ret;
		if (type != null) {
			type = new DataType(type.getTypeName(), false);
			ret = new LineItem(line, type);
		} else {
			ret = new LineItem(line, null);
		}

		// The array is remembered so a later assignment to this element can adjust the array's
		// type.
		ret.setRelatedVar(datas);
		return ret;
	}

	private CodeItem parseValueList(ValueList node) throws ParseNodeException {
		IParam param = node.getParam();
		char type = param.getType();
		if (type == 0) {
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			DataType ty = item.getType();
			// The leading 0 fills slot 0 so the listed values sit at 1..n, matching the 1-based
			// loop, e.g. [x] gives new T[]{0,x} for x of type T.
			String line = "new " + ty + "[]{0," + item + "}";
			ty = ty == null ? null : new DataType(ty.getTypeName(), true);
			return new LineItem(line, ty);
		} else if (type == ',') {
			int size = param.getSubSize();
			DataType ty = null;
			String line = "[]{0,";
			for (int i = 0; i < size; i++) {
				IParam sub = param.getSub(i);
				if (sub == null) {
					throw new ParseNodeException(node.toString());
				} else if (sub.isLeaf()) {
					Expression exp = sub.getLeafExpression();
					CodeItem item = parse(exp.getHome());
					// The element type is widened item by item, starting from null.
					ty = calcMaxType(ty, item.getType());
					line += item.toString() + ",";
				} else {
					throw new ParseNodeException(node.toString());
				}
			}
			line = "new " + ty + line + "}";
			return new LineItem(line, new DataType(ty.getTypeName(), true));
		}

		throw new ParseNodeException(node.toString());
	}

	/**
	 * 由子类另行声明和回写的变量
	 */
	protected boolean isOtherVar(VarItem item) {
		// Returns false for every variable here; subclasses return true for variables they declare
		// and write back themselves.
		return false;
	}

	/**
	 * 生成变量的声明，全局变量从单元格或参数取初值
	 */
	protected void appendVarDefines(StringBuffer def) {
		for (Map.Entry<String, VarItem> varEntry : vars.entrySet()) {
			VarItem item = varEntry.getValue();
			if (isOtherVar(item)) {
				continue;
			}
			DataType type = item.getType();
			// Member and unknown types are written as seqType on a copy, so the variable's own
			// type is left unchanged.
			if (type != null && (type.isType(SeqDefaultType) || type.isType("UnknownType"))) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}

			def.append(type);
			def.append(" ");
			def.append(item.getName());

			if (item.isGlobal()) {
				if (item.isCell()) {
					// Cell globals read the cell at their row and column, e.g. getObject(2,3);
					// arrays go through getDatas to reach the member array.
					String obj = "getObject(" + item.getR() + "," + item.getC() + ")";
					if (!item.getType().isArray()) {
						def.append(" = (" + type + ")" + obj);
					} else {
						def.append(" = (" + type + ")getDatas(" + obj + ")");
					}
				} else {
					if (!item.getType().isArray()) {
						// Other globals read the context parameter of the same name; non-global
						// variables are declared without a value.
						def.append(" = (" + type + ")ctx.getParam(\"" + item.getName() + "\").getValue()");
					} else {
						def.append(" = (" + type + ")getDatas(\"" + item.getName() + "\", ctx)");
					}
				}
			}
			def.append(";");
			def.append(System.lineSeparator());
		}
	}

	/**
	 * 把全局变量的值写回单元格或参数，数组变量是原数据不用写回
	 */
	protected void appendWriteBack(StringBuffer def) {
		for (Map.Entry<String, VarItem> varEntry : vars.entrySet()) {
			VarItem item = varEntry.getValue();
			// Locals and variables that subclasses handle are skipped, so only scalar globals are
			// stored after the loop.
			if (isOtherVar(item) || !item.isGlobal() || item.getType().isArray()) {
				continue;
			}
			if (item.isCell()) {
				def.append("setObject(" + item.getR() + "," + item.getC() + "," + item.getName() + ");");
			} else {
				def.append("ctx.getParam(\"" + item.getName() + "\").setValue(" + item.getName() + ");");
			}
			def.append(System.lineSeparator());
		}
	}

	/**
	 * 生成方法：声明变量，对序列成员循环执行代码，回写全局变量，返回序列
	 */
	public String finish() {
		StringBuffer def = new StringBuffer();
		if (option == null) option = "public ";
		if (retType == null) retType = "void ";
		def.append(option);
		def.append(retType);
		def.append(name);
		// name is followed directly by the brace, so it must carry the parameter list. The body
		// uses ctx, so that list must declare a Context named ctx, e.g. calculate_int(Context
		// ctx).
		def.append("{");
		def.append(System.lineSeparator());
		def.append("java.util.Random random = ctx.getRandom();");
		def.append(System.lineSeparator());
		def.append("Sequence seq = srcSequence;");
		def.append(System.lineSeparator());
		def.append("int len = seq.length();");
		def.append(System.lineSeparator());

		// Declarations come before the loop so values carry over from one member to the next, and
		// the write-back after it stores only the final values.
		appendVarDefines(def);
		startCycle(def);
		def.append(code);
		endCycle(def);
		appendWriteBack(def);

		def.append("return seq;");
		def.append(System.lineSeparator());
		def.append("}");
		return def.toString();
	}

	public String getSeqType() {
		return seqType;
	}

	public void setSeqType(String seqType) {
		this.seqType = seqType;
	}

	public String getCurrentVar() {
		return currentVar;
	}

	public void setCurrentVar(String currentVar) {
		this.currentVar = currentVar;
	}

	public String getCurrentSeq() {
		return currentSeq;
	}

	public void setCurrentSeq(String currentSeq) {
		this.currentSeq = currentSeq;
	}

	public String getCurrentVarName() {
		return currentVarName;
	}

	public void setCurrentVarName(String currentVarName) {
		this.currentVarName = currentVarName;
	}

	/**
	 * 存储数组或值对应的java类型名
	 */
	public static String getType(Object v) {
		// Storage arrays are checked before boxed values; each maps to the Java type of one
		// member, and anything else gives Object.
		if (v instanceof IntArray) {
			return "int";
		} else if (v instanceof LongArray) {
			return "long";
		} else if (v instanceof DoubleArray) {
			return "double";
		} else if (v instanceof StringArray) {
			return "String";
		} else if (v instanceof DateArray) {
			return "Date";
		} else if (v instanceof BoolArray) {
			return "boolean";
		} else if (v instanceof Integer) {
			return "int";
		} else if (v instanceof Long) {
			return "long";
		} else if (v instanceof Double) {
			return "double";
		} else if (v instanceof String) {
			return "String";
		} else if (v instanceof Date) {
			return "Date";
		} else if (v instanceof Boolean) {
			return "boolean";
		} else {
			return "Object";
		}
	}

	private static void parseAssinNode(Node node, DataType type, ConcurrentHashMap<String, VarItem> vars) {
		Node left = node.getLeft();
		Node right = node.getRight();
		if (node instanceof Assign) {
			// In a chain such as a=b=1 both sides are visited, so every assigned name gets the
			// type.
			parseAssinNode(left, type, vars);
			parseAssinNode(right, type, vars);
			return;
		}

		String name;
		if (node instanceof UnknownSymbol) {
			name = getVarName((UnknownSymbol)node);
		} else if (node instanceof CSVariable) {
			name = getVarName((CSVariable)node);
		} else {
			return;
		}

		VarItem var;
		if (vars.containsKey(name)) {
			var = vars.get(name);
			// A known variable keeps its earlier type when this assignment's type is unknown.
			if (type != null) {
				var.setType(type);
			}
		} else {
			var = new VarItem(name, type, null);
		}
		vars.put(name, var);
	}

	/**
	 * 查找赋值表达式中的变量，能确定类型的记下类型
	 */
	public static void searchVar(Node node, ConcurrentHashMap<String, VarItem> vars) {
		Node left = node.getLeft();
		Node right = node.getRight();

		// Only an assignment at this node is examined; its right side gives a type when it is
		// .len(), which is int, or a constant.
		if (node instanceof Assign) {
			DataType rightType = null;
			if (right instanceof DotOperator) {
				right = right.getRight();
				if (right instanceof Len) {
					rightType = new DataType("int");
				}
			} else if (right instanceof Constant) {
				Object obj = right.calculate(null);
				rightType = getObjectType(obj);
			}
			parseAssinNode(left, rightType, vars);
		}
	}

	private void adjustType(CodeItem item, DataType newType) {
		if (item == null) {
			return;
		}

		item.adjustType(newType);
		// A variable whose type is now known is stored again through addVar; its related array is
		// then adjusted in turn.
		if (item instanceof VarItem && !item.getType().isType("UnknownType")) {
			addVar((VarItem)item);
		}

		if (item.getRelatedVar() != null) {
			adjustType(item.getRelatedVar(), newType);
		}
	}

	/**
	 * 按全局变量调整变量类型，未知类型取序列成员类型
	 */
	public void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			// An unknown type takes the type of the global of that name when there is one, else
			// seqType; the type object is changed in place.
			if (type != null && type.isType("UnknownType")) {
				if (global.containsKey(name)) {
					VarItem gvar = global.get(name);
					type.setTypeName(gvar.getType().getTypeName());
				} else {
					type.setTypeName(seqType);
				}
			}
			// A name found among the globals is marked global and takes that global's cell flag
			// and, for a cell, its position.
			if (global.containsKey(name)) {
				VarItem gvar = global.get(name);
				item.setGlobal(true);
				item.setCell(gvar.isCell());
				if (gvar.isCell()) {
					item.setC(gvar.getC());
					item.setR(gvar.getR());
				}
			}
		}
	}

	/**
	 * 按单元格或参数的当前值调整变量类型，序列成员类型取序列所在单元格的值
	 */
	public void adjustVarType(PgmCellSet cellSet) {
		Context ctx = cellSet.getContext();
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			Object obj;
			try {
				// Cell variables are looked up by name in the cell set and others as context
				// parameters; a lookup that throws leaves the variable's type as it was.
				if (item.isCell()) {
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}

			DataType newType = getObjectType(obj);
			// The type is changed in place, including whether it is an array, but only when the
			// current value gives a known type.
			if (newType != null && !newType.isType("UnknownType")) {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}

		if (currentVarName == null) {
			return;
		}
		INormalCell cell = cellSet.getCell(currentVarName);
		if (cell != null) {
			DataType newType = getObjectType(cell.getValue());
			// When the member type of the sequence cell's value is known, it becomes seqType.
			DataType memberType = newType.getMemberType();
			if (memberType != null && !memberType.isType("UnknownType")) {
				seqType = memberType.getTypeName();
			}
		}
	}

	protected DataType getVarType(String var) {
		// 序列所在的变量是成员类型的数组
		if (currentVarName != null && currentVarName.equals(var)) {
			// The sequence variable reads as an array of its member type, falling back to
			// SeqDefaultType before seqType is set; names never seen give UnknownType.
			if (seqType != null) {
				return new DataType(seqType, true);
			} else {
				return new DataType(SeqDefaultType, true);
			}
		} else if (vars.containsKey(var)) {
			return vars.get(var).getType();
		}
		return new DataType("UnknownType");
	}
}
