/*
 * Translates a parsed expression tree into Java source text for a method that loops over the rows
 * of a PureTable. Each parse step returns a CodeItem holding a code fragment and an inferred
 * DataType, and registers the variables it meets in the inherited vars map. A variable whose name
 * matches a table field is bound to that field's column array and reloaded on every row. Type
 * resolution can be refined by searchVar, adjustType and the adjustVarType overloads. finish then
 * assembles the declarations, the row loop, the accumulated code and the write-back of global
 * variables.
 */
package com.quatafen.compile;

import com.quatafen.array.IArray;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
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

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RunMethodMaker3 extends RunMethodMaker {
	/**
	 * Source of the field names and of the column arrays, whose runtime class and element type fix
	 * how field variables are declared.
	 */
	protected PureTable table;
	/**
	 * Cached structure of table; its field index decides whether a name is treated as a
	 * column-backed variable.
	 */
	protected DataStruct ds;
	
	public RunMethodMaker3(PureTable table, String name, String option, String retType) {
		super(name, option, retType);
		this.table = table;
		this.ds = table.dataStruct();
	}
	
	public static String defaultRunMethod() {
		throw new RuntimeException();
	}
	
	/**
	 * Emits a no-argument constructor for the generated class that passes null to its superclass.
	 */
	public String constructorMethod(String clsName) {
		return "public " + clsName + "() {\r\n" + 
			"\t\tsuper(null);\r\n" + 
			"\t}";
	}
	
	/**
	 * Emits a duplicate(Context) override that ignores the context and returns a fresh instance of
	 * the generated class.
	 */
	public String duplicateMethod(String clsName) {
		return "\tpublic Operation duplicate(Context ctx) {\r\n" + 
				"\t\treturn new " + clsName + "();\r\n" + 
				"\t}";
	}
	
	/**
	 * Opens a 1-based loop over seq, so i runs from 1 to len inclusive; column arrays are indexed
	 * with this same i in finish.
	 */
	protected void startCycle(StringBuffer out) {
		out.append("int len = seq.length();");
		out.append(System.lineSeparator());
		out.append("for (int i = 1; i <= len; i++) {");
		out.append(System.lineSeparator());
	}

	protected void endCycle(StringBuffer out) {
		out.append("}");
		out.append(System.lineSeparator());
	}
	
	/**
	 * A single-parameter if(x) is not a conditional at all and just yields x. With three
	 * parameters, the branches are written as statements that assign to a temp variable, and that
	 * variable stands in for the whole if in the enclosing expression.
	 */
	private CodeItem parseIf(If node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param.isLeaf()) {
			return parse(param.getLeafExpression().getHome());
		}
		IParam sub0 = param.getSub(0);
		IParam sub1 = param.getSub(1);
		IParam sub2 = param.getSub(2);
		
		// The condition is parsed first so any lines it adds land before the opening if.
		CodeItem item0 = parse(sub0.getLeafExpression().getHome());
		String tempVar = "ifVar" + ifVarId;
		String line = "if (" + item0.toString() + "){";
		addLine2(line);
		
		CodeItem item1 = parse(sub1.getLeafExpression().getHome());
		line = tempVar + "=" + item1 + ";}else{";
		addLine2(line);
		
		CodeItem item2 = parse(sub2.getLeafExpression().getHome());
		line = tempVar + "=" + item2 + ";}";
		addLine2(line);
		
		// The temp variable takes the wider of the then-branch and else-branch types.
		DataType ifType = MethodMaker.calcMaxType(item1.getType(), item2.getType());
		// The temp variable is declared only after both branches are parsed, because its type
		// depends on both of them.
		addVar(tempVar, ifType, null);
		ifVarId++;
		return new LineItem(tempVar, ifType);
	}
	
	/**
	 * Dispatches on the node's class. Each branch parses the children recursively and builds the
	 * Java fragment, whose result type decides how later code declares variables. Any node kind
	 * not handled here raises ParseNodeException with the node's text.
	 */
	protected CodeItem parse(Node node) throws ParseNodeException {
		Node left = node.getLeft();
		Node right = node.getRight();

		// Only a parameterless pmin call is supported after a dot; any other member call is
		// rejected.
		if (node instanceof DotOperator) {
			if (right instanceof PMin) {
				return parsePMin((PMin)right, parse(left));
			} else {
				throw new ParseNodeException(right.toString());
			}
		} else if (node instanceof Assign) {
			String leftName;
			if (left instanceof UnknownSymbol) {
				leftName = getVarName((UnknownSymbol)left);
			} else if (left instanceof CSVariable) {
				leftName = getVarName((CSVariable) left);
			} else if (left instanceof CurrentElement) {
				// Assigning to the current element also records the right side's type name as the
				// sequence type, which finish substitutes for SeqDefaultType placeholders.
				CodeItem rightItem = parse(right);
				String line = currentVar + "=" + rightItem;
				setSeqType(rightItem.getType().getTypeName());
				return new LineItem(line, rightItem.getType());
			} else if (left instanceof ElementRef) {
				// The right side is parsed before the element reference so its type can be pushed
				// onto the indexed container and, through its related variable, onto the variable
				// holding it.
				CodeItem rightItem = parse(right);
				CodeItem leftItem = parseElementRef((ElementRef)left);
				if (rightItem.getType() != null) {
					adjustType(leftItem, rightItem.getType());
				}
				String leftText = leftItem.toString();
				String line = leftText + "=" + rightItem;
				return new LineItem(line, rightItem.getType());
			} else {
				throw new ParseNodeException(node.toString());
			}
			
			// The left name is registered with the right side's inferred type before the line is
			// built.
			CodeItem rightItem = parse(right);
			setVar(leftName, rightItem.getType(), null);

			String line;
			if (getFieldIndex(leftName) >= 0) {
				// field variables are also written back to the column array
				line =  leftName + "=" + leftName + "_arr[i]=" + rightItem;
			} else {
				line =  leftName + "=" + rightItem;
			}
			return new LineItem(line, rightItem.getType());
		} else if (node instanceof UnknownSymbol) {
			// A bare symbol becomes a variable, typed by getVarType and added to vars only the
			// first time it is seen.
			String var = getVarName((UnknownSymbol)node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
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
			// A cell variable is always marked as a global cell before it is added, so finish
			// loads it with getObject and writes it back with setObject.
			String var = getVarName((CSVariable)node);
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
			return new LineItem(leftItem + ">" + rightItem, new DataType("boolean")) ;
		} else if (node instanceof Smaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "<" + rightItem, new DataType("boolean")) ;
		} else if (node instanceof Add) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Arithmetic results take the wider of the two operand types via calcMaxType, while
			// every comparison and logical operator yields boolean.
			return new LineItem(leftItem + "+" + rightItem, MethodMaker.calcMaxType(leftItem.getType(), rightItem.getType())) ;
		} else if (node instanceof AddAssign) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "+=" + rightItem,MethodMaker.calcMaxType(leftItem.getType(), rightItem.getType()) ) ;
		} else if (node instanceof Subtract) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "-" + rightItem, MethodMaker.calcMaxType(leftItem.getType(), rightItem.getType())) ;
		} else if (node instanceof Multiply) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "*" + rightItem, MethodMaker.calcMaxType(leftItem.getType(), rightItem.getType())) ;
		} else if (node instanceof Equals) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + "==" + rightItem, new DataType("boolean")) ;
		} else if (node instanceof Or) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			// Both operands are parenthesized so operators inside them cannot bind differently
			// around ||.
			return new LineItem("(" + leftItem + ")||(" + rightItem + ")", new DataType("boolean")) ;
		} else if (node instanceof NotSmaller) {
			CodeItem leftItem = parse(left);
			CodeItem rightItem = parse(right);
			return new LineItem(leftItem + ">=" + rightItem, new DataType("boolean")) ;
		} else if (node instanceof CurrentElement) {
			// SeqDefaultType is a placeholder that finish replaces with the resolved sequence
			// type.
			return new CurrentVarItem(new DataType("SeqDefaultType"), this);
		} else if (node instanceof CurrentSeq) {
			return new CurrentSeqItem(this);
		} else if (node instanceof Constant) {
			// Constants are folded now with a null context and emitted through toString(); strings
			// are emitted as quoted Java string literals.
			Object obj = node.calculate(null);
			return new LineItem(constantText(obj), MethodMaker.getObjectType(obj));
		} else if (node instanceof If) {
			return parseIf((If)node);
		} else if (node instanceof Comma) {
			// The left operand of a comma is emitted as a separate statement, and only the right
			// operand's value is returned to the caller.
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
	
	/**
	 * Only a bare rand() with no parameter and no option is translated; it maps to a double drawn
	 * from a generated random field.
	 */
	private CodeItem parseRand(Rand rand) throws ParseNodeException {
		if (rand.getParam() == null && rand.getOption() == null) {
			return new LineItem("random.nextDouble()", new DataType("double"));
		}
		throw new ParseNodeException(rand.toString());
	}
	
	/**
	 * Wraps the already translated left operand, for example seq.pmin() becoming pmin(<seq code>),
	 * and types the result as int.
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
	 * Parses the container first and marks its type as an array in place. A container with no type
	 * gets an UnknownType array type after its text is captured. An array-typed index selects
	 * several elements through getElments and keeps the container's array type. A scalar index
	 * produces container[idx], typed as the container's element type.
	 */
	private CodeItem parseElementRef(ElementRef node) throws ParseNodeException {
		CodeItem datas = parse(node.getLeft());
		if (datas.getType() != null) {
			datas.getType().setArray(true);
		}
		String line = datas.toString();
		if (datas.getType() == null) {
			datas.setType(new DataType("UnknownType", true));
		}
		
		CodeItem idxNode = parse(node.getExp().getHome());
		DataType type = idxNode.getType();
		if (type != null && type.isArray()) {
			line = "getElments(" + line + "," + idxNode + ")";
			return new LineItem(line, datas.getType());
			
		}
		
		// For example, a double[] variable A indexed by i gives the text A[i] with type double,
		// and A is remembered as the related variable for later type adjustment.
		line = line + "[" + idxNode + "]";
		type = datas.getType();
		LineItem ret;
		if (type != null) {
			type = new DataType(type.getTypeName(), false);
			ret = new LineItem(line, type);
		} else {
			ret = new LineItem(line, null);
		}
		
		// Lets an assignment to this element push its type back to the container through
		// adjustType.
		ret.setRelatedVar(datas);
		return ret;
	}
	
	/**
	 * Builds a Java array literal whose first slot is a 0 filler, so the listed values sit at
	 * indices 1 onward, matching the 1-based row loop. For example, [3,5] with int items becomes
	 * new int[]{0,3,5,}, which Java accepts with its trailing comma.
	 */
	private CodeItem parseValueList(ValueList node) throws ParseNodeException {
		IParam param = node.getParam();
		char type = param.getType();
		if (type == 0) {
			Expression exp = param.getLeafExpression();
			CodeItem item = parse(exp.getHome());
			DataType ty = item.getType();
			String line = "new " + ty + "[]{0," + item + "}";
			return new LineItem(line, ty == null ? null : new DataType(ty.getTypeName(), true));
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
					// The element type is the widest item type seen so far, starting from null.
					ty = MethodMaker.calcMaxType(ty, item.getType());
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
	 * Only exp is used: col, row and expStr are ignored, and a null expression adds nothing.
	 */
	public void addExp(int col, int row, Expression exp, String expStr) throws ParseNodeException {
		if (exp == null)
			return;
		CodeItem item = parse(exp.getHome());
		addLine(item.toString());
	}	
	
	private int getFieldIndex(String name) {
		return ds.getFieldIndex(name);
	}
	
	/**
	 * Returns a pair for a field: the column array's runtime class name, used in the cast, and its
	 * element type name from getType, used in the declaration. Returns null when the name is not a
	 * field.
	 */
	private String[] getFieldType(String name) {
		int idx = ds.getFieldIndex(name);
		if (idx < 0) return null;
		IArray arr = table.getFieldValueArray(idx);
		String types[] = new String[2];
		types[0] = arr.getClass().getName();
		types[1] = getType(arr);
		return types;
	}
	
	/**
	 * Assembles the generated method and returns null when no table was given. A null option or
	 * return type is replaced with public or void, and the replacement is stored in the field. The
	 * method returns seq unchanged when it is null and otherwise returns seq after the loop.
	 */
	public String finish() {
		if (table == null) 	return null;
		StringBuffer result = new StringBuffer();
		if (option == null) 
			option = "public ";

		if (retType == null)
			retType = "void ";
		result.append(option);
		result.append(retType);
		result.append(name);
		result.append(System.lineSeparator());
		
		result.append("if (seq == null) return seq;");
		result.append(System.lineSeparator());
		// The generated code assumes seq is a PureTable and reads every column array up front.
		result.append("IArray[] arrays = ((PureTable)seq).getColDatas();");
		result.append(System.lineSeparator());

		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			DataType type = item.getType();
			// Placeholder types are replaced on a copy, so the stored variable types keep their
			// placeholder names.
			if (type != null && type.isType("SeqDefaultType")) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}
			if (type != null && type.isType("UnknownType")) {
				type = new DataType(type);
				type.setTypeName(seqType);
			}
			
			String name = item.getName();
			int idx = this.getFieldIndex(name);
			// A field variable gets two declarations: its column array, cast from arrays[idx] and
			// unwrapped with getDatas, and a scalar of the element type that the loop fills row by
			// row.
			if (idx >= 0) {
				String types[] = this.getFieldType(name);
				String define = types[1] + "[] " + name + "_arr = ((" + types[0] + ")arrays[" + idx + "]).getDatas();";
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
			// Globals start from their current values: cells from getObject by name and context
			// parameters from ctx.getParam. Array-typed globals go through getDatas instead of a
			// plain cast.
			if (item.isGlobal()) {
				if (item.isCell()) {
					if (!item.getType().isArray()) {
						result.append(" = (" + type + ")getObject(\"" + item.getName() + "\")");
					} else {
						String getObjectExpr = "getObject(\"" + item.getName() + "\")";
						result.append(" = (" + type + ")getDatas(" + getObjectExpr + ")");
					}
				} else {
					if (!item.getType().isArray()) {
						result.append(" = (" + type + ")ctx.getParam(\"" + item.getName() + "\").getValue()");
					} else {
						result.append(" = (" + type + ")getDatas(\"" + item.getName() + "\", ctx)");
					}
				}
			}
			result.append(";");
			result.append(System.lineSeparator());
		}

		startCycle(result);
		// At the top of each iteration, every field variable is loaded from its column at row i
		// before the translated code runs.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			String name = item.getName();
			int idx = this.getFieldIndex(name);
			if (idx >= 0) {
				result.append(name + " = " + name + "_arr[i];");
				result.append(System.lineSeparator());
			}
		}
		result.append(code);
		endCycle(result);
		
		// After the loop, only non-array globals are copied back, cells through setObject with
		// their row and column and parameters through the context.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			if (item.isGlobal()) {
				if (item.isCell()) {
					if (!item.getType().isArray()) {
						result.append("setObject(" + item.getR() + "," + item.getC() + "," + item.getName() + ")");
						result.append(";");
						result.append(System.lineSeparator());
					}
				} else {
					if (!item.getType().isArray()) {
						result.append("ctx.getParam(\"" + item.getName() + "\").setValue(" + item.getName() + ")");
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
	
	public String getSeqType() {
		return seqType;
	}
	
	public void setSeqType(String seqType) {
		this.seqType = seqType;
	}
	
	/**
	 * Walks the assignment targets and gives every UnknownSymbol or CSVariable reached through
	 * Assign nodes the given type. An existing entry's type is overwritten, and other node kinds
	 * are ignored.
	 */
	private static void parseAssinNode(Node node, DataType type, ConcurrentHashMap<String, VarItem> vars) {
		Node left = node.getLeft();
		Node right = node.getRight();
		if (node instanceof Assign) {
			parseAssinNode(left, type, vars);
			parseAssinNode(right, type, vars);
		} else if (node instanceof UnknownSymbol) {
			String name = getVarName((UnknownSymbol)node);
			VarItem var;
			if (vars.containsKey(name)) {
				var = vars.get(name);
				var.setType(type);
			} else {
				var = new VarItem(name, type, null);
			}
			vars.put(name, var);
		} else if (node instanceof CSVariable) {
			String name = getVarName((CSVariable)node);
			VarItem var;
			if (vars.containsKey(name)) {
				var = vars.get(name);
				var.setType(type);
			} else {
				var = new VarItem(name, type, null);
			}
			vars.put(name, var);
		}
	}
	
	/**
	 * A pre-pass type inference for a single assignment. A right side of the form x.len() is typed
	 * int, a constant gets the type of its value, and anything else leaves the type null.
	 */
	public static void searchVar(Node node, ConcurrentHashMap<String, VarItem> vars) {
		Node left = node.getLeft();
		Node right = node.getRight();

		if (node instanceof Assign) {
			DataType rightType = null;
			if (right instanceof DotOperator) {
				right = right.getRight();
				if (right instanceof Len) {
					rightType = new DataType("int");
				}
			} else if (right instanceof Constant) {
				Object obj = right.calculate(null);
				rightType = MethodMaker.getObjectType(obj);
			}
			parseAssinNode(left, rightType, vars);
		}
	}
	
	/**
	 * Applies the new type to the item and re-registers it in vars if it is a variable whose type
	 * is no longer UnknownType. It then repeats along the related-variable chain, so A[i]=2.5 also
	 * retypes A.
	 */
	private void adjustType(CodeItem item, DataType newType) {
		if (item == null) {
			return;
		}
		
		item.adjustType(newType);
		if (item instanceof VarItem && !item.getType().getTypeName().equals("UnknownType")) {
			VarItem var = (VarItem)item;
			this.addVar(var);
		}
		
		if (item.getRelatedVar() != null) {
			adjustType(item.getRelatedVar(), newType);
		}
	}
	
	/**
	 * Resolves the UnknownType variables in place from the matching global's type name, falling
	 * back to seqType. Any name found in global also takes that global's cell flag and its row and
	 * column.
	 */
	public void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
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
	 * Derives types from the live values in the cell set: cell variables read their cell and
	 * others read the context parameter. A variable whose lookup throws is skipped and keeps its
	 * type. Both the type name and the array flag are taken from the value.
	 */
	public void adjustVarType(PgmCellSet cellSet) {
		Context ctx = cellSet.getContext();
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			Object obj;
			try {
				if (item.isCell()) {
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}
			
			DataType newType = getObjectType(obj);
			if (newType != null && !newType.isType("UnknownType")) {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}
		//根据currentVarName单元格的值确定序列类型
		Object obj = cellSet.getCell(currentVarName).getValue();
		DataType newType = getObjectType(obj);
		if (newType != null && !newType.isType("UnknownType")) {
			seqType = newType.getTypeName();
		}
	}
	
	public String getCurrentSeq() {
		return currentSeq;
	}
	public void setCurrentSeq(String currentSeq) {
		this.currentSeq = currentSeq;
	}
	
	/**
	 * The current variable is always an array of the sequence type, or of the SeqDefaultType
	 * placeholder until seqType is known. A known variable returns its stored DataType object, and
	 * any other name gets UnknownType.
	 */
	protected DataType getVarType(String var) {
		if (currentVarName != null && currentVarName.equals(var)) {
			if (seqType != null) {
				return new DataType(seqType, true);
			} else {
				return new DataType("SeqDefaultType", true);
			}
		} else if (vars.containsKey(var)) {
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
	
	public String getCurrentVar() {
		throw new RuntimeException();
	}
	
	public void setCurrentVar(String currentVar) {
		throw new RuntimeException();
	}
	
}
