/*
 * Turns the parsed expression trees of a derive step into Java source text for a generated class,
 * then builds the method that runs that code once per row and appends computed fields. parse walks
 * each Node recursively and returns a CodeItem, which pairs a Java expression string with a
 * DataType. Statements and variables go into inherited shared state through addLine, addVar and
 * setVar. Each variable that becomes a new field is registered with addAssignVar right after its
 * code is added, so its offset in the code buffer is known. The adjustVarType methods and
 * adjustVarTypeByTip then resolve placeholder types. Last, finish emits either a columnar loop for
 * a PureTable or a record-by-record loop: it loads inputs, runs the code, stores the new fields
 * and writes globals back.
 */
package com.quatafen.compile;

import com.quatafen.array.IArray;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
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
import com.quatafen.pdm.PureTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the source table and its structure so that field names in expressions can be mapped to
 * column indexes and element types; the generated statements go into the inherited code buffer.
 */
public class DeriveMethodMaker extends RunMethodMaker {

	protected Table table;
	protected DataStruct ds;
	/**
	 * Entries are the VarItems taken from vars, so they share DataType objects with them. The list
	 * order fixes the order of the new columns, which are all placed after the source fields.
	 */
	protected List<VarItem> assignVars;// 赋值的字段名
	/**
	 * Runs parallel to assignVars and holds the length of the code buffer when each variable was
	 * registered. finishTable uses these offsets to split the code and store each new field right
	 * after it is computed.
	 */
	private List<Integer> assignEnds = new ArrayList<Integer>();
	/**
	 * Set when any expression falls back to runtime evaluation through exps[index]. finishTable
	 * then pushes Current objects for the result and source sequences so those expressions can see
	 * the current row.
	 */
	protected boolean hasUnknownExp;
	protected boolean isSequenceDerive; // 序列的derive()函数
	/**
	 * Extra statements that finishTable places ahead of the variable declarations; finishPureTable
	 * does not emit them.
	 */
	private String initCode;

	public DeriveMethodMaker(Table table, String name, String option,
			String retType) {
		// ds stays null when table is null, and finish then returns null.
		super(name, option, retType);
		this.table = table;
		if (table != null) {
			ds = table.dataStruct();
		}
	}

	/**
	 * Always throws a RuntimeException with no message.
	 */
	public static String defaultRunMethod() {
		throw new RuntimeException();
	}

	/**
	 * Emits a no-argument constructor for the generated class that passes null to the superclass
	 * constructor.
	 */
	public String constructorMethod(String clsName) {
		return new StringBuilder("public ").append(clsName).append("() {\r\n").
				append("\t\tsuper(null);\r\n").
				append("\t}").toString();
	}

	/**
	 * Emits duplicate(Context), which ignores the context and returns a fresh instance of the
	 * generated class.
	 */
	public String duplicateMethod(String clsName) {
		return new StringBuilder("\tpublic Operation duplicate(Context ctx) {\r\n").
				append("\t\treturn new ").append(clsName).append("();\r\n").append("\t}").toString();
	}

	/**
	 * 增加一个方法用于构建新数据结构
	 * @return
	 */
	public String newDataStructMethod() {
		// The field counts are written into the generated text as literals. Example: with 3 source
		// fields and assigned variables a and b, it emits names = {"a","b",} and a totalNames
		// array of length 5, with the old names copied to slots 0 to 2 and a and b to slots 3 and
		// 4. The trailing comma is legal in a Java array initializer.
		int oldColCount = ds.getFieldCount();
		int newColCount = oldColCount + assignVars.size();
		String names = "";
		for (VarItem v : assignVars) {
			names += "\"";
			names += v.getName();
			names += "\",";
		}
		// The generated getNewDataStruct builds the widened structure once and caches it in newDs.
		// Every later call returns the cached structure, whatever sequence is passed to it.
		return new StringBuilder("protected String[] names = {").append(names).append("};\r\n").
				append("\tprotected DataStruct newDs;\r\n").
				append("\tprotected DataStruct getNewDataStruct(Sequence seq) {\r\n").
				append("\t\tif (newDs == null) {\r\n").
				append("\t\t\tDataStruct ds = seq.dataStruct();\r\n").
				append("\t\t\tString []oldNames = ds.getFieldNames();\r\n").
				append("\t\t\tString []totalNames = new String[").append(newColCount).append("];\r\n").
				append("\t\t\tSystem.arraycopy(oldNames, 0, totalNames, 0, ").append(oldColCount).append(");\r\n").
				append("\t\t\tSystem.arraycopy(names, 0, totalNames, ").append(oldColCount).append(", names.length);\r\n").
				append("\t\t\tnewDs = ds.create(totalNames);\r\n").
				append("\t\t}\r\n").
				append("\t\treturn newDs;\r\n").
				append("\t}").toString();
	}

	/**
	 * Opens the row loop used by finishPureTable: i runs from 1 to seq.length() inclusive, and the
	 * body indexes the name_arr column arrays with i directly.
	 */
	protected void startCycle(StringBuffer out) {
		out.append("int len = seq.length();");
		out.append(System.lineSeparator());
		out.append("for (int i = 1; i <= len; i++) {");
		out.append(System.lineSeparator());
	}

	/**
	 * Closes both the loop from startCycle and the loop header that finishTable writes itself.
	 */
	protected void endCycle(StringBuffer out) {
		out.append("}");
		out.append(System.lineSeparator());
	}

	/**
	 * 解析if节点。
	 * @param node
	 * @return
	 * @throws ParseNodeException
	 */
	private CodeItem parseIf(If node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param.isLeaf()) {
			// 如果if函数退化到只有1个参数，直接处理。
			return parse(param.getLeafExpression().getHome());

		}

		// Three sub-parameters are read in order: condition, then-value and else-value. The
		// statement form is written out at once, and only the temporary's name is returned as the
		// value.
		IParam sub0 = param.getSub(0);
		IParam sub1 = param.getSub(1);
		IParam sub2 = param.getSub(2);

		// 分支结果存入临时变量，供后续代码引用
		CodeItem item0 = parse(sub0.getLeafExpression().getHome());
		// The name is fixed before the branches are parsed. Example: with ifVarId 0 the emitted
		// lines are if (c){, then ifVar0=x;}else{, then ifVar0=y;}.
		String tempVar = "ifVar" + ifVarId; // 为if模式使用的变量名
		String line = "if (" + item0.toString() + "){";
		addLine2(line); // if模式的代码无法在后续的分支中处理，需要直接加到代码行。

		// sub1
		CodeItem item1 = parse(sub1.getLeafExpression().getHome());
		line = tempVar + "=" + item1 + ";}else{";
		addLine2(line);

		// sub2
		CodeItem item2 = parse(sub2.getLeafExpression().getHome());
		line = tempVar + "=" + item2 + ";}";
		addLine2(line);
		// The temporary takes the wider of the then-branch and else-branch types.
		DataType ifType = MethodMaker.calcMaxType(item1.getType(), item2.getType());
		// The temporary is declared after its lines are emitted; this works because both finish
		// methods write all declarations from vars ahead of the code.
		addVar(tempVar, ifType, null);
		ifVarId++; // if模式用的变量名自增。

		// if模式返回一个引用参数。
		return new LineItem(tempVar, ifType);
	}

	/**
	 * 解析Node节点，返回的java代码行以分号结尾，多个语句是多行。
	 * @param node
	 * @return
	 * @throws ParseNodeException
	 */
	protected CodeItem parse(Node node) throws ParseNodeException {

		// 一般都有左子树和右子树。
		Node left = node.getLeft();
		Node right = node.getRight();

		// 点运算符处理
		if (node instanceof DotOperator) {
			// After a dot, only pmin with no argument is supported; any other member call fails
			// the parse.
			if (right instanceof PMin) {
				return parsePMin((PMin) right, parse(left));
			} else {
				throw new ParseNodeException(right.toString());
			}
		}

		// 赋值语句，如 a = ...
		if (node instanceof Assign) {
			// leftName is the variable that receives the value. The CurrentElement and ElementRef
			// targets return early because they do not define a named variable.
			String leftName;
			if (left instanceof UnknownSymbol) {
				leftName = getVarName((UnknownSymbol) left);
			} else if (left instanceof CSVariable) {
				leftName = getVarName((CSVariable) left);
			} else if (left instanceof CurrentElement) {
				// 如果左子树是当前元素，则右子树构造是一条直接赋值的语句。
				CodeItem rightItem = parse(right);
				// Assigning to the current element also fixes seqType, which finish uses to
				// replace the SeqDefaultType and UnknownType placeholders.
				String line = currentVar + "=" + rightItem;
				setSeqType(rightItem.getType().getTypeName());
				return new LineItem(line, rightItem.getType());
			} else if (left instanceof ElementRef) {
				// arr[i] = exp;的形式
				CodeItem rightItem = parse(right);
				// The right side is parsed first. Its type is then pushed into the element target
				// and, through the related variable, into the array variable itself.
				CodeItem leftItem = parseElementRef((ElementRef) left);
				if (rightItem.getType() != null) {
					adjustType(leftItem, rightItem.getType());
				}
				String leftName1 = leftItem.toString();
				String line = leftName1 + "=" + rightItem;
				return new LineItem(line, rightItem.getType());
			} else {
				throw new ParseNodeException(node.toString());
			}

			// 右边是一个可以转换为语句的表达式
			CodeItem rightItem = parse(right);
			// Records the variable's type from the right side before the statement text is built.
			setVar(leftName, rightItem.getType(), null);
			String line;
			// 如果是导出字段，需要同时将值传给arr。
			if (table instanceof PureTable && getFieldIndex(leftName) >= 0) {
				// For a source field of a PureTable, a chained assignment updates both the local copy and the
				// column array at row i. An example is x=x_arr[i]=expr.
				line = leftName + "=" + leftName + "_arr[i]=" + rightItem;
			} else {
				// Names that are not source fields get a plain assignment; new fields are copied
				// into their column or record later by finish.
				line = leftName + "=" + rightItem;
			}
			return new LineItem(line, rightItem.getType());
		}

		// 无赋值前必须声明的变量
		if (node instanceof UnknownSymbol) {
			// A symbol read before any assignment is registered with its current best type, often
			// UnknownType, so that a declaration is emitted for it.
			String var = getVarName((UnknownSymbol) node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			if (!hasVar(var)) {
				addVar(varItem);
			}
			return varItem;
		}
		if (node instanceof VarParam) {
			String var = getVarName((VarParam) node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			if (!hasVar(var)) {
				addVar(varItem);
			}
			return varItem;
		}

		// 变量
		if (node instanceof CSVariable) {
			// Cell variables are flagged global and cell. Both finish methods then initialise them
			// with getObject and write the scalar ones back with setObject after the loop.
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
		}

		// 高于比较
		if (node instanceof Greater) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + ">" + rightItem,
					new DataType("boolean"));
		}
		// 小于比较
		if (node instanceof Smaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "<" + rightItem,
					new DataType("boolean"));
		}
		// 加法
		if (node instanceof Add) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "+" + rightItem,
					calcMaxType(leftItem.getType(), rightItem.getType()));
		}
		// +=
		if (node instanceof AddAssign) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "+=" + rightItem,
					calcMaxType(leftItem.getType(), rightItem.getType()));
		}

		// 减法
		if (node instanceof Subtract) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "-" + rightItem,
					calcMaxType(leftItem.getType(), rightItem.getType()));
		}

		// 乘法
		if (node instanceof Multiply) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "*" + rightItem,
					calcMaxType(leftItem.getType(), rightItem.getType()));
		}

		// 相等
		if (node instanceof Equals) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "==" + rightItem,
					new DataType("boolean"));
		}

		// 或
		if (node instanceof Or) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Each operand is wrapped in parentheses so its own operators stay grouped under ||.
			// The other binary operators here join the operand text without parentheses.
			return new LineItem("(" + leftItem + ")||(" + rightItem + ")",
					new DataType("boolean"));
		}

		// 大于等于
		if (node instanceof NotSmaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + ">=" + rightItem,
					new DataType("boolean"));
		}

		if (node instanceof CurrentElement) {
			// The current element starts with the SeqDefaultType placeholder, which finish
			// replaces with seqType.
			return new com.quatafen.compile.CurrentVarItem(new DataType("SeqDefaultType"), this);
		}

		if (node instanceof CurrentSeq) {
			return new CurrentSeqItem(this);
		}

		// 常量对象
		if (node instanceof Constant) {
			// A constant is evaluated once at compile time and emitted as Java source text.
			Object obj = node.calculate(null);
			// A null constant becomes the literal null; the type comes from the runtime class of
			// the value through getObjectType.
			return new LineItem(obj == null ? "null" : constantText(obj), getObjectType(obj));
		}

		if (node instanceof If) {
			return parseIf((If) node);
		}

		// 逗号表达式：先加入左边的语句，再解析右边。
		if (node instanceof Comma) {
			addLine(parse(node.getLeft()).toString());
			return parse(node.getRight());
		}

		// 数组。如new ()、{}等格式。
		if (node instanceof ValueList) {
			return parseValueList((ValueList) node);
		}

		// 数组元素
		if (node instanceof ElementRef) {
			return parseElementRef((ElementRef) node);
		}
		if (node instanceof Rand) {
			return parseRand((Rand) node);
		}
		throw new ParseNodeException(node.toString());
	}

	// 支持Rand()
	private CodeItem parseRand(Rand rand) throws ParseNodeException {
		// Only the bare form, with no parameter and no option, is compiled. The emitted call
		// relies on a member named random in the generated class.
		if(rand.getParam() == null && rand.getOption() == null) {
			return new LineItem("random.nextDouble()", new DataType("double"));
		}
		throw new ParseNodeException(rand.toString());
	}

	// 支持pmin(x),不能指定pmin(x,y)
	private CodeItem parsePMin(PMin node, CodeItem left) throws ParseNodeException {
		// The emitted pmin call takes the already parsed left operand as its argument and is typed
		// int.
		IParam param = node.getParam();
		if (param == null) {
			String line = "pmin(" + left + ")";
			return new LineItem(line, new DataType("int"));
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	// 支持A[?]和A.select[?]之类只有一个参数的形式，不支持多个中括号里的参数。A[?,?]
	private CodeItem parseElementRef(ElementRef node) throws ParseNodeException {
		// The container is parsed first and its type is forced to be an array; a missing type
		// becomes an UnknownType array so that adjustType can fill it in later. This changes the
		// container's DataType object in place, and that object may be shared with its entry in
		// vars.
		CodeItem datas = parse(node.getLeft());
		String line = datas.toString();
		if (datas.getType() == null) {
			datas.setType(new DataType("UnknownType", true));
		}
		datas.getType().setArray(true);
		CodeItem idxNode = parse(node.getExp().getHome());
		//如果参数是数组则可能是从数组中取元素。目前只考虑了一种情况。
		DataType type = idxNode.getType();
		// An array-typed index selects several elements through getElments and keeps the
		// container's array type. Any other index becomes a single subscript, typed as the element
		// type.
		if (type != null && type.isArray()) {
			line = "getElments(" + line + "," + idxNode + ")";
			return new LineItem(line, datas.getType());
		} else {
			line += "[" + idxNode + "]";
			type = datas.getType();
			LineItem ret;
			if (type != null) {
				type = new DataType(type.getTypeName(), false);
				ret = new LineItem(line, type);
			} else {
				ret = new LineItem(line, null);
			}
			// The link to the container lets an assignment to this element push its type back to
			// the array variable.
			ret.setRelatedVar(datas);
			return ret;
		}
	}

	/**
	 * The generated arrays start with a padding 0, so the 1-based positions of the expression
	 * language index them directly. Example: {5,6,7} becomes new T[]{0,5,6,7,}, and A[1] then
	 * yields 5.
	 */
	private CodeItem parseValueList(ValueList node) throws ParseNodeException {
		IParam param = node.getParam();
		char type = param.getType();

		// '\0' marks a single element, which becomes a two-slot array holding the padding 0 and
		// the value.
		if (type == '\0') {
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			DataType ty = item.getType();
			String line = "new " + ty + "[]{0," + item + "}";
			return new LineItem(line, ty == null ? null : new DataType(ty.getTypeName(), true));
		}

		// 支持{1,2,3,4}的形式。
		if (type == ',') {
			int size = param.getSubSize();
			DataType ty = null;
			String line = "[]{0,";
			for (int i = 0; i < size; ++i) {
				IParam sub = param.getSub(i);
				if (sub == null) {
					throw new ParseNodeException(node.toString());
				} else if (sub.isLeaf()) {
					Expression exp = sub.getLeafExpression();
					CodeItem item = parse(exp.getHome());
					// The element type widens as items are read, starting from null.
					ty = MethodMaker.calcMaxType(ty, item.getType());
					line += (item.toString() + ",");
				} else {
					throw new ParseNodeException(node.toString());
				}
			}
			// The type name is put in front only after all items are seen, because the widest type
			// is not known earlier.
			line = "new " + ty + line + "}";
			return new LineItem(line, new DataType(ty.getTypeName(), true));
		}

		// 暂不支持[1:n]的形式。
		if (type == ':') {
			throw new ParseNodeException(node.toString());
		}

		throw new ParseNodeException(node.toString());
	}

	@Override
	public void addExp(int col, int row, Expression exp, String expStr) throws ParseNodeException {
		if (exp == null) {
			return;
		}
		// Each compiled expression becomes one statement in the code buffer; a null expression
		// adds nothing.
		CodeItem item = parse(exp.getHome());
		addLine(item.toString());
	}

	/**
	 * Fallback for an expression that cannot be compiled: the variable is typed Object and is
	 * assigned from exps[index].calculate(ctx) at runtime, using the same chained column store as
	 * parse for PureTable source fields. Setting hasUnknownExp makes finishTable keep up the
	 * Current objects that these expressions read.
	 */
	public void addExp(int index, String leftName) {
		hasUnknownExp = true;
		setVar(leftName, new DataType("Object"), null);
		String right = "exps[" + index + "].calculate(ctx)";
		String line;
		if (table instanceof PureTable && getFieldIndex(leftName) >= 0) {
			line = leftName + "=" + leftName + "_arr[i]=" + right;
		} else {
			line = leftName + "=" + right;
		}
		addLine(line);
	}

	/**
	 * 获取变量名在序表中的位置。
	 * @param name
	 * @return
	 */
	private int getFieldIndex(String name) {
		// Callers treat a negative result as "not a source field" and use it to choose between
		// field, assigned-field and plain-local handling.
		return ds.getFieldIndex(name);
	}

	/**
	 * 支持tip
	 * @param name
	 * @return
	 */
	private String[] getFieldType(String name) {
		// 先查看是否有类型提示。
		if (types != null) {
			// Returns a pair: [0] is the container class name and [1] the Java element type. A
			// type hint wins, lowercased and mapped by CompilerUtil.toJavaType, provided a default
			// instance of that class can be built. If building it fails, the lookup falls through
			// to the table.
			if (types.containsKey(name)) {
				String type = types.get(name).toLowerCase(); // 暂时改成小写
				Class<?> cls = CompilerUtil.toJavaType(type);
				if (cls != null) {
					String types[] = new String[2];
					types[0] = cls.getName();
					try {
						types[1] = getType(cls.newInstance());
					} catch (Exception e) {
						types = null;
					}
					if (types != null) {
						return types;
					}
				}
			}
		}

		// 再查看当前序表是PureTable还是普通序表
		if (table instanceof PureTable) {
			// For a PureTable, the column's IArray class is the container and getType gives the
			// element type; a name that is not a column yields null.
			int idx = ds.getFieldIndex(name);
			if (idx < 0) {
				return null;
			}
			IArray arr = ((PureTable) table).getFieldValueArray(idx);
			String[] types = new String[2];
			types[0] = arr.getClass().getName();
			types[1] = getType(arr);
			return types;
		}
		// 普通序表，按第一条记录的字段值确定类型。
		BaseRecord rec = table.length() == 0 ? null : table.getRecord(1);
		Object obj = rec == null ? null : rec.getFieldValue(name);
		String []types = new String[2];
		types[0] = obj == null ? Object.class.getName() : obj.getClass().getName();
		types[1] = getType(obj);
		return types;
	}

	// 这个比较特殊，在序表中有该字段，在field_arr后加一个下标。
	private String[] getAssignVarType(String name) {
		// Returns three items: [0] the array class for the column, [1] the element type name and
		// [2] the column index in the widened structure. Example: with 4 source fields, the
		// assigned variable at position 1 gets index 5. Returns null when the name was not
		// registered by addAssignVar.
		int len = assignVars.size();
		for (int i = 0; i < len; ++i) {
			VarItem v = assignVars.get(i);
			if (v.getName().equals(name)) {
				String[] types = new String[3];
				types[1] = v.getType().getTypeName();
				types[0] = getArrayType(types[1]);
				types[2] = i + ds.getFieldCount() + "";
				return types;
			}
		}
		return null;
	}

	public String finish() {
		// ds is null when table is null, so there is nothing to generate.
		if (table == null) {
			return null;
		}
		return (table instanceof PureTable)
				? finishPureTable() : finishTable();
	}

	/**
	 * Builds the columnar form. The source PureTable is widened in place with one new column array
	 * per assigned variable, and every variable is declared at the top. The loop then moves values
	 * between the column arrays and the locals at each row.
	 */
	public String finishPureTable() {
		StringBuffer result = new StringBuffer();
		if (option == null)
			option = "public ";
		if (retType == null) {
			retType = "void ";
		}
		result.append(option);
		result.append(retType);
		result.append(this.name);
		result.append(System.lineSeparator());
		// For a sequence derive, the generated body reads its input from srcSequence instead of a
		// seq parameter.
		if (isSequenceDerive) {
			result.append("Sequence seq = srcSequence;");
			result.append(System.lineSeparator());
		}
		result.append("if (seq == null) return seq;");
		result.append(System.lineSeparator());
		result.append("PureTable ptable = (PureTable)seq;");
		result.append(System.lineSeparator());
		result.append("int size = seq.length();");
		result.append(System.lineSeparator());
		result.append("IArray[] arrays = ptable.getColDatas();");
		result.append(System.lineSeparator());

		// Example: 3 source columns and 2 assigned variables give a resultDatas of length 5. The
		// old arrays are copied into slots 0 to 2, and new arrays of size rows are created in
		// slots 3 and 4.
		int newColCount = ds.getFieldCount() + assignVars.size();
		int oldColCount = ds.getFieldCount();
		result.append("IArray []resultDatas = new IArray[" + newColCount + "];");
		result.append(System.lineSeparator());
		result.append("System.arraycopy(arrays, 0, resultDatas, 0, " + oldColCount + ");");
		result.append(System.lineSeparator());

		int len = assignVars.size();
		for (int i = 0; i < len; ++i) {
			VarItem v = assignVars.get(i);
			String name = v.getName();
			String[] types = getAssignVarType(name);
			int idx = oldColCount + i;
			result.append("resultDatas[" + idx + "] = new " + types[0] + "(size);");
			result.append("resultDatas[" + idx + "].setSize(size);");
			result.append(System.lineSeparator());
		}
		result.append("ptable.setColDatas(resultDatas);");
		result.append(System.lineSeparator());
		// The structure is swapped after the new columns are installed, and arrays is then pointed
		// at the widened set, so the column lookups that follow can reach the new columns.
		result.append("ptable.setDataStruct(getNewDataStruct(seq));");
		result.append(System.lineSeparator());
		result.append("arrays = resultDatas;");
		result.append(System.lineSeparator());
		// Declaration pass. A placeholder type is replaced by seqType on a new DataType built from
		// it, so the stored type is left unchanged.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("SeqDefaultType")) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}
			if (type != null && type.isType("UnknownType")) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}

			String name = item.getName();
			// 此处加上导出字段导出变量
			String []types;
			int idx = getFieldIndex(name);
			// Each source field gets a typed view of its column named name_arr and a scalar local
			// of the element type; the loop loads the local at each row.
			if (idx >= 0) {
				types = getFieldType(name);
				String define = types[1] + "[] " + name + "_arr = " + "((" + types[0] + ")arrays[" + idx + "]).getDatas();";
				result.append(define);
				result.append(System.lineSeparator());
				result.append(types[1]);
				result.append(" ");
				result.append(item.getName());
			} else if ((types = getAssignVarType(name)) != null) {
				String define = types[1] + "[] " + name + "_arr = " + "((" + types[0] + ")arrays[" + types[2] + "]).getDatas();";
				result.append(define);
				result.append(System.lineSeparator());
				result.append(types[1]);
				result.append(" ");
				result.append(item.getName());
			} else {
				result.append(type);
				result.append(" ");
				result.append(item.getName());
			}
			// Global values are read once before the loop, from a cell through getObject or from a
			// context parameter; array values are converted through getDatas.
			if (item.isGlobal()) {
				if (item.isCell()) {
					if (!item.getType().isArray()) {
						result.append(
								" = (" + type + ")getObject(\"" + item.getName() + "\")");
					} else {
						String str = "getObject(\"" + item.getName() + "\")";
						result.append(" = (" + type + ")getDatas(" + str + ")");
					}
				} else {
					if (!item.getType().isArray()) {
						result.append(" = (" + type + ")ctx.getParam(\""
								+ item.getName() + "\").getValue()");
					} else {
						result.append(
								" = (" + type + ")getDatas(\"" + item.getName() + "\", ctx)");
					}
				}
			}
			result.append(";");
			result.append(System.lineSeparator());
		}
		startCycle(result);
		// Per-row load: every source field and assigned variable is refreshed from its column
		// before the compiled code runs. Other locals keep their values from one row to the next.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			String name = item.getName();
			int idx = getFieldIndex(name);
			if (idx >= 0) {
				result.append(name + " = " + name + "_arr[i];");
				result.append(System.lineSeparator());
				continue;
			}
			String []types = getAssignVarType(name);
			if (types != null) {
				result.append(name + " = " + name + "_arr[i];");
				result.append(System.lineSeparator());
				continue;
			}
		}
		result.append(code);
		int len1 = assignVars.size();
		// After the code has run, each assigned variable is stored back into its new column at row
		// i.
		for (int i = 0; i < len1; ++i) {
			VarItem v = assignVars.get(i);
			String name = v.getName();
			result.append(name + "_arr[i] = " + name + ";");
			result.append(System.lineSeparator());
		}
		endCycle(result);
		// Scalar globals are written back once after the loop; array-typed globals are not written
		// back.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			if (item.isGlobal()) {
				if (item.isCell()) {
					if (!item.getType().isArray()) {
						result.append("setObject(" + item.getR() + ","
								+ item.getC() + "," + item.getName() + ")");
						result.append(";");
						result.append(System.lineSeparator());
					}
				} else {
					if (!item.getType().isArray()) {
						result.append("ctx.getParam(\"" + item.getName()
								+ "\").setValue(" + item.getName() + ")");
						result.append(";");
						result.append(System.lineSeparator());
					}
				}
			}
		}
		result.append("return seq;");
		result.append(System.lineSeparator());
		result.append("}");
		return result.toString();
	}

	/**
	 * Builds the record form. Each source record is copied into a new Record of newDs, which is
	 * appended to the result table's members. The compiled code then runs, and each new field is
	 * stored as soon as it is computed.
	 */
	public String finishTable() {
		StringBuffer result = new StringBuffer();
		if (option == null)
			option = "public ";
		if (retType == null) {
			retType = "void ";
		}
		result.append(option);
		result.append(retType);
		result.append(this.name);
		result.append(System.lineSeparator());
		// This form returns no value, unlike the columnar form, which returns seq.
		result.append("if (seq == null) return;");
		result.append(System.lineSeparator());
		result.append("IArray mems = seq.getMems();");
		result.append(System.lineSeparator());
		result.append("int len = mems.size();");
		result.append(System.lineSeparator());

		int oldColCount = ds.getFieldCount();
		// The init statements run once, before any variable is declared.
		if (initCode != null) {
			result.append(initCode);
			result.append(System.lineSeparator());
		}

		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("SeqDefaultType")) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}
			if (type != null && type.isType("UnknownType")) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}
			String name = item.getName();
			// 此处加上导出字段导出变量
			String []types;
			// Source fields and assigned variables are declared without an initial value, because
			// they are set inside the loop.
			int idx = getFieldIndex(name);
			if (idx >= 0) {
				types = getFieldType(name);
				String define = types[1] + " " + name;
				result.append(define);
			} else if ((types = getAssignVarType(name)) != null) {
				String define = types[1] + " " + name;
				result.append(define);
			} else if (item.isGlobal()) {
				result.append(type);
				result.append(" ");
				result.append(item.getName());
				if (item.isCell()) {
					result.append(" = (" + type
							+ ")getObject(\"" + item.getName() + "\")");
				} else {
					result.append(" = (" + type
							+ ")ctx.getParam(\"" + item.getName() + "\").getValue()");
				}
			} else {
				result.append(type);
				result.append(" ");
				result.append(item.getName());
				if (item.isCell()) {
					result.append(" = (" + type + ")getObject(\""
							+ item.getName() + "\")");
				} else {
					result.append(" = (" + type + ")ctx.getParam(\""
							+ item.getName() + "\").getValue()");
				}
			}
			result.append(";");
			result.append(System.lineSeparator());
		}
		result.append("IArray resultMems = table.getMems();");
		result.append(System.lineSeparator());

		if (hasUnknownExp) {
			// 如果有表达式，需要声明变量current和#
			appendLine(result,
					"ComputeStack stack = ctx.getComputeStack();");
			// newCurrent follows the row in the result table and current the row in the source;
			// both are pushed on the compute stack.
			appendLine(result,
					"Current newCurrent = new Current(table);");
			appendLine(result, "stack.push(newCurrent);");
			appendLine(result, "Current current = new Current(seq);");
			appendLine(result, "stack.push(current);");
		}

		// The generated loop walks source positions from start up to end, while i counts result
		// rows from 1 and is incremented at the end of each body.
		result.append("for (int i = 1; start < end; ++start) {");
		result.append(System.lineSeparator());
		result.append("Record r = new Record(newDs);");
		result.append(System.lineSeparator());
		result.append("resultMems.add(r);");
		result.append(System.lineSeparator());
		// The new record first takes the source record's values; the new fields after them are
		// left for the code to fill.
		result.append("r.set((BaseRecord)mems.get(start));");
		result.append(System.lineSeparator());

		if (hasUnknownExp) {
			// 如果有表达式，在每次循环时需要更新变量current和#
			result.append("newCurrent.setCurrent(i);");
			result.append(System.lineSeparator());
			result.append("current.setCurrent(start);");
			result.append(System.lineSeparator());
		}

		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			String name = item.getName();
			DataType type = item.getType();
			int idx = getFieldIndex(name);
			if (idx >= 0) {
				// Source fields are read back from the new record by index and cast to the
				// variable's type; the record already holds the copied source values.
				result.append(name + " = (" + type + ")r.getNormalFieldValue(" + idx + ");");
				result.append(System.lineSeparator());
				continue;
			}

			if (assignVars.contains(item)) {
				continue;
			}
		}

		// Each assigned variable is stored into its new field right after the code that computes
		// it, so later expressions of the row see the field.
		int len = assignVars.size();
		// Example: with assignEnds [10, 25] and 30 characters of code, the body is code[0,10),
		// then the store of the first new field at oldColCount, then code[10,25), then the store
		// of the second at oldColCount+1, then code[25,30).
		int start = 0;
		for (int i = 0; i < len; ++i) {
			VarItem v = assignVars.get(i);
			String name = v.getName();
			int idx = oldColCount + i;
			result.append(code.substring(start, assignEnds.get(i)));
			start = assignEnds.get(i);
			result.append("r.setNormalFieldValue(" + idx + ", " + name + ");");
			result.append(System.lineSeparator());
		}
		result.append(code.substring(start));
		appendLine(result, "i++;");
		endCycle(result); 
		// Scalar globals are written back once after the loop, to their cell with setObject or to
		// their context parameter.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			if (item.isGlobal()) {
				if (item.isCell()) {
					if (!item.getType().isArray()) {
						result.append("setObject(" + item.getR() + ","
								+ item.getC() + "," + item.getName() + ")");
						result.append(";");
						result.append(System.lineSeparator());
					}
				} else {
					if (!item.getType().isArray()) {
						result.append("ctx.getParam(\"" + item.getName()
								+ "\").setValue(" + item.getName() + ")");
						result.append(";");
						result.append(System.lineSeparator());
					}
				}
			}
		}
		result.append("}");
		return result.toString();
	}

	public String getSeqType() {
		return seqType;
	}

	public void setSeqType(String seqType) {
		this.seqType = seqType;
	}

	/**
	 * 将所有变量都作为函数变量的声明条件
	 * @param node
	 * @param type
	 * @param vars
	 */
	private static void parseAssinNode(Node node, DataType type,
			ConcurrentHashMap<String, VarItem> vars) {
		// In a chained assignment both sides are walked, so every name in a=b=... gets the same
		// type. Nodes that are neither symbols nor assignments are ignored. An existing entry has
		// its type overwritten, even with null.
		Node left = node.getLeft();
		Node right = node.getRight();

		if (node instanceof Assign) {
			parseAssinNode(left, type, vars);
			parseAssinNode(right, type, vars);
			return;
		}

		String name;
		if (node instanceof UnknownSymbol) {
			name = com.quatafen.compile.MethodMaker.getVarName((UnknownSymbol) node);
		} else if (node instanceof CSVariable) {
			name = com.quatafen.compile.MethodMaker.getVarName((CSVariable) node);
		} else {
			return;
		}
		VarItem var;
		if (vars.containsKey(name)) {
			var = vars.get(name);
			var.setType(type);
		} else {
			var = new VarItem(name, type, null);
		}
		vars.put(name, var);
	}

	/**
	 * 查找一个节点中所有的变量。如果是表达式，引用前此处必须声明的变量。
	 * @param node
	 * @param vars
	 */
	public static void searchVar(Node node, ConcurrentHashMap<String, VarItem> vars) {
		// Only a top-level Assign is examined; any other node records nothing. A type is inferred
		// only for a dotted call ending in len, which gives int, or for a constant, from its
		// value. Any other right side registers the names with a null type.
		Node left = node.getLeft();
		Node right = node.getRight();

		if (node instanceof Assign) {
			DataType rightType = null;
			if (right instanceof DotOperator) {
				right = right.getRight(); // 点运算符只取右子树的返回值
				if (right instanceof Len) {
					rightType = new DataType("int"); // Len返回值
				}
			} else if (right instanceof Constant) {
				Object obj = right.calculate(null);
				rightType = getObjectType(obj);
			}
			parseAssinNode(left, rightType, vars);
		}
	}

	@SuppressWarnings("deprecation")
	private void adjustType(CodeItem item, DataType newType) {
		// Pushes a type learned from an assignment into the target item and then along its chain
		// of related variables, so that arr[i]=expr also types arr. A variable is recorded in vars
		// only once its type is no longer UnknownType.
		if (item == null) {
			return;
		}
		item.adjustType(newType);
		if (item instanceof VarItem && !item.getType().getTypeName().equals("UnknownType")) {
			VarItem var = (VarItem) item;
			addVar(var);
		}
		if (item.getRelatedVar() != null) {
			adjustType(item.getRelatedVar(), newType);
		}
	}

	/**
	 * 根据提示语修改变量类型
	 */
	public void adjustVarTypeByTip(ConcurrentHashMap<String, String> types) {
		// Placeholders are changed in place on the shared DataType objects: a hint for the name
		// wins, otherwise seqType is used. Types that are already known stay as they are, whatever
		// the hint says.
		if (vars != null) {
			for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
				String name = entry.getKey();
				VarItem item = entry.getValue();
				DataType type = item.getType();
				if (type != null && type.isType("UnknownType")) {
					if (types.containsKey(name)) {
						String ty = types.get(name);
						type.setTypeName(ty);
					} else {
						type.setTypeName(seqType);
					}
				}
			}
		}
		if (assignVars != null) {
			for (VarItem item : assignVars) {
				String name = item.getName();
				DataType type = item.getType();
				if (type != null && type.isType("UnknownType")) {
					if (types.containsKey(name)) {
						String ty = types.get(name);
						type.setTypeName(ty);
					} else {
						type.setTypeName(seqType);
					}
				}
			}
		}
	}

	/**
	 * 将全局变量的类型提供
	 * @param global
	 */
	public void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
		// Besides resolving UnknownType from the global entry or from seqType, a name found in
		// global marks the item global. Its cell flag, row and column are copied too, and finish
		// uses them for getObject and setObject.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType")) {
				if (global.containsKey(name)) {
					VarItem gvar = global.get(name);
					type.setTypeName(gvar.getType().getTypeName());
				} else {
					type.setTypeName(seqType);
				}
			}
			if (global.containsKey(name)) {
				item.setGlobal(true);
				item.setCell(global.get(name).isCell());
				item.setC(global.get(name).getC());
				item.setR(global.get(name).getR());
			}
		}
	}

	/**
	 * 根据网格中的当前值修改变量类型
	 * @param cellSet
	 */
	public void adjustVarType(PgmCellSet cellSet) {
		// Types follow the values currently held in cells or context parameters. Any lookup that
		// throws skips that variable, and a null or UnknownType result keeps the old type.
		Context ctx = cellSet.getContext();
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			Object obj;
			try {
				if (item.isCell()) {
					// 对于单元格应该先执行前面的单元格。
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}
			DataType newType = getObjectType(obj);
			if (type != null && newType != null && !newType.isType("UnknownType")) {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}

		for (VarItem item : assignVars) {
			String name = item.getName();
			DataType type = item.getType();
			Object obj;
			try {
				if (item.isCell()) {
					// 对于单元格应该先执行前面的单元格。
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}
			DataType newType = getObjectType(obj);
			if (type != null && newType != null && !newType.isType("UnknownType")) {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}

		// 将#单元格的类型取赋值给seqType。
		if (cellSet.getCell(currentVarName) != null) {
			Object obj = cellSet.getCell(currentVarName).getValue();
			DataType newType = getObjectType(obj);
			if (newType != null && !newType.isType("UnknownType")) {
				seqType = newType.getTypeName();
			}
		}

	}

	public String getCurrentSeq() {
		return currentSeq;
	}

	public void setCurrentSeq(String currentSeq) {
		this.currentSeq = currentSeq;
	}

	protected DataType getVarType(String var) {
		// The current-element name maps to an array of seqType, or to an array of the
		// SeqDefaultType placeholder before seqType is set. A known variable returns its stored
		// DataType object itself, so later in-place changes apply to both. Any other name gets
		// UnknownType.
		if (currentVarName != null && currentVarName.equals(var)) {
			if (seqType != null) {
				return new DataType(seqType, true);
			} else {
				return new DataType("SeqDefaultType", true);
			}
		}
		if (vars.containsKey(var)) {
			VarItem v = vars.get(var);
			return v.getType();
		}
		return new DataType("UnknownType");
	}

	public String getCurrentVarName() {
		return currentVarName;
	}

	public void setCurrentVarName(String currentVarName) {
		this.currentVarName = currentVarName;
	}

	/**
	 * Both getCurrentVar and setCurrentVar always throw; parse reads the inherited currentVar
	 * directly when it assigns to the current element.
	 */
	public String getCurrentVar() {
		throw new RuntimeException();
	}

	public void setCurrentVar(String currentVar) {
		throw new RuntimeException();
	}

	public void addAssignVar(String assignVar) {
		// Only a name already in vars is registered, and the current code length is saved with it.
		// It must therefore be called after the assignment's code is added and before the next
		// statement, so finishTable stores the field at the right point.
		VarItem vi = vars.get(assignVar);
		if (vi != null) {
			if (assignVars == null) {
				assignVars = new ArrayList<>();
			}
			assignVars.add(vi);
			assignEnds.add(code.length());
		}
	}

	public ConcurrentHashMap<String, String> getTypes() {
		return types;
	}

	public void setTypes(ConcurrentHashMap<String, String> types) {
		this.types = types;
	}

	public boolean isSequenceDerive() {
		return isSequenceDerive;
	}

	public void setSequenceDerive(boolean isSequenceDerive) {
		this.isSequenceDerive = isSequenceDerive;
	}

	/**
	 * Each call appends one line; finishTable emits these statements once, ahead of the
	 * declarations.
	 */
	public void addInitCode(String code) {
		if (this.initCode == null) {
			this.initCode = "";
		}
		initCode += code;
		initCode += System.lineSeparator();
	}
}
