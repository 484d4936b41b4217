/*
 * Translates parsed expression trees into Java source fragments (CodeItem) for a generated class,
 * and tracks variables, their inferred types and the constants and helper methods that the
 * fragments rely on. compileNode records the cell being compiled and calls parse. parse dispatches
 * on the node's class: assignments, symbols, cell references, constants and value lists are
 * handled here, while member calls, operators and functions go to the helper parsers, which call
 * back into parse. pushStack/popStack save and restore vars, parentVars, assignVars and isDFX
 * around each nested method. A lookup that reaches an enclosing method or an outer loop context is
 * recorded in parentVars so the value can be passed in or held as a static field. Constants go
 * into constPool as private static final lines, and generated helpers go into funCodeMap.
 */
package com.quatafen.compile.parser;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.ConstItem;
import com.quatafen.compile.ConstPool;
import com.quatafen.compile.CurContext;
import com.quatafen.compile.DataType;
import com.quatafen.compile.FunCodeItem;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.StructType;
import com.quatafen.compile.VarItem;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Calc;
import com.quatafen.expression.Constant;
import com.quatafen.expression.CurrentCell;
import com.quatafen.expression.CurrentElement;
import com.quatafen.expression.CurrentSeq;
import com.quatafen.expression.ElementRef;
import com.quatafen.expression.Expression;
import com.quatafen.expression.FieldRef;
import com.quatafen.expression.FileFunction;
import com.quatafen.expression.ForCellCurSeq;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Node;
import com.quatafen.expression.Operator;
import com.quatafen.expression.RecordFunction;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.expression.StringFunction;
import com.quatafen.expression.TableFunction;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.ValueList;
import com.quatafen.expression.VarParam;
import com.quatafen.expression.fn.Ifn;
import com.quatafen.expression.fn.PCSFunction;
import com.quatafen.expression.fn.convert.ToInteger;
import com.quatafen.expression.mfn.cursor.Fetch;
import com.quatafen.expression.mfn.db.CreateCursor;
import com.quatafen.expression.operator.Assign;
import com.quatafen.expression.operator.DotOperator;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.CellSetUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeParser {
	
	/**
	 * Type table supplied by the caller; it stays null when the no-argument constructor is used.
	 */
	protected ConcurrentHashMap<String, DataType> types;
	/**
	 * Generated helper methods and static field lines, keyed by name. parse also checks this map
	 * so that a symbol naming an entry is treated as a function rather than registered as a
	 * variable.
	 */
	protected HashMap<String, CodeItem> funCodeMap;
	/**
	 * Supplies the increasing ids that make every generated constant and helper name unique.
	 */
	protected ConstPool constPool;
	/**
	 * Saved variable state of the enclosing methods, filled by pushStack and drained by popStack.
	 */
	protected CompilationContextStack stack;
	/**
	 * Variables of the method now being compiled. It is a LinkedHashMap, so getVarsDefinition
	 * emits declarations in registration order.
	 */
	protected HashMap<String, VarItem> vars;
	/**
	 * Innermost iteration context, linked to the enclosing contexts through getParentCur.
	 */
	protected CurContext curContext;

	/**
	 * Values this method takes from outside. Keys are usually variable names, but searchCur and
	 * searchCurSeq key an entry by the outer expression's code and give its VarItem a local name.
	 */
	protected HashMap<String, VarItem> parentVars = new HashMap<String, VarItem>();
	/**
	 * Variables assigned in the current method. An outer variable that appears here is emitted as
	 * a static field instead of a parameter.
	 */
	protected List<VarItem> assignVars = new ArrayList<VarItem>();
	
	/**
	 * Cell set by compileNode. addVar reads its row, column and expression, and CurrentCell reads
	 * its id.
	 */
	private PgmNormalCell cell;
	/**
	 * Set through setRetry while a parse runs, so that compileNode parses the same node once more.
	 */
	private boolean retry;
	public boolean isDFX;
	
    /**
     * Maps a cell set's file name, with dots replaced by underscores, to the name of its generated
     * constant, so each cell set is emitted only once.
     */
    protected HashMap<String, String> cellSetMap = new HashMap<>();
    /**
     * Maps a func() cell's method name to the outer variables its calls pass after the argument.
     */
    protected HashMap<String, String> funcParamVarsMap = new HashMap<>();
	
	/**
	 * The type table stays null.
	 */
	public NodeParser() {
		this(null);
	}
	
	public NodeParser(ConcurrentHashMap<String, DataType> types) {
		this.types = types;
		vars = new LinkedHashMap<String, VarItem>();
		funCodeMap = new HashMap<String, CodeItem>();
		constPool = new ConstPool();
		stack = new CompilationContextStack();
	}
	
	/**
	 * Saves the current method's variable state and starts empty state for a nested method. Every
	 * call must be matched by popStack, or the outer method's variables stay hidden.
	 */
	public void pushStack() {
		stack.push(vars, parentVars, assignVars, isDFX);
		vars = new LinkedHashMap<String, VarItem>();
		parentVars = new HashMap<String, VarItem>();
		assignVars = new ArrayList<VarItem>();
		isDFX = false;
	}
	
	/**
	 * Restores the state saved by the matching pushStack and discards whatever the nested method
	 * collected in the live fields.
	 */
	public void popStack() {
		CompilationContextStack.MethodCompilationInfo info = stack.pop();
		vars = info.getVars();
		parentVars = info.getParentVars();
		assignVars = info.getAssignVars();
		isDFX = info.isDFX();
	}
	
	public int getStackLevel() {
		return stack.size();
	}
	
	/**
	 * Links the new context to the current one and records the method depth at which it was
	 * opened.
	 */
	public void pushCurContext(CurContext curContext) {
		curContext.setParentCur(this.curContext);
		curContext.setStackLevel(stack.size());
		this.curContext = curContext;
	}
	
	/**
	 * Builds a table iteration context from the given names and struct type, then pushes it as the
	 * innermost context.
	 */
	public void pushCurContext(String cellName, String tableName,
			String recName, StructType structType, boolean isTable, String iStr) throws ParseNodeException {
		CurContext cur = CurContext.newTableCurItem(cellName, tableName, recName, iStr, structType);
		pushCurContext(cur);
	}
	
	/**
	 * Makes the parent context current again and returns the one that was removed.
	 */
	public CurContext popCurContext() {
		CurContext curContext = this.curContext;
		this.curContext = this.curContext.getParentCur();
		return curContext;
	}
	
	/**
	 * Builds the parameter list for a nested method from its outer values. An outer value that is
	 * also assigned inside the method is registered in funCodeMap as a private static field keyed
	 * by its map key. Any other outer value becomes "type name". For example, with a:int and
	 * b:String where only b is assigned, the result is "int a" and funCodeMap gets "private static
	 * String b;". An empty map gives the empty string.
	 */
	protected String makeParamVarsDefinition(HashMap<String, VarItem> paramVars, List<VarItem> assignVars) {
		if (paramVars.size() == 0) {
			return "";
		} else {
			String lines = "";
			for (Map.Entry<String, VarItem> entry : paramVars.entrySet()) {
				String name = entry.getKey();
				VarItem item = entry.getValue();
				if (assignVars.contains(item)) {
					LineItem lineitem = new LineItem(String.format("private static %s %s;", item.getType(), name));
					funCodeMap.put(name, lineitem);
				} else {
					// Uses the VarItem's own name, while makeParamVars uses the map key. For
					// entries added by searchCur, the caller therefore passes the outer expression
					// into a parameter named like cellName__cur.
					lines += item.getType() + " " + item.getName() + ",";
				}
			}
			
			// Drops the trailing comma. If every entry was assigned, no comma was added and the
			// result stays empty.
			if (lines.length() > 0) {
				lines = lines.substring(0, lines.length() - 1);
			}
			
			return lines;
		}
	}
	
	/**
	 * Builds the argument list that matches makeParamVarsDefinition. It walks the same map, skips
	 * the same assigned entries and emits each map key, so the arguments line up with the
	 * parameters as long as the map does not change between the two calls.
	 */
	protected String makeParamVars(HashMap<String, VarItem> paramVars, List<VarItem> assignVars) {
		if (paramVars.size() == 0) {
			return "";
		} else {
			String lines = "";
			for (Map.Entry<String, VarItem> entry : paramVars.entrySet()) {
				String name = entry.getKey();
				VarItem item = entry.getValue();
				if (!assignVars.contains(item)) {
					lines += name + ",";
				}
			}
			
			// Every entry was assigned, so the call takes no arguments.
			if (lines.length() == 0) {
				return lines;
			}
			
			lines = lines.substring(0, lines.length() - 1);
			return lines;
		}
	}
	
	/**
	 * Emits local declarations such as "int a;String s;" for the current method. Globals, cell
	 * variables and parameters are skipped because they are declared elsewhere. No initial value
	 * is written here.
	 */
	protected String getVarsDefinition() {
		String lines = "";
		if (vars.size() == 0) {
			return lines;
		} else {
			for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
				String name = entry.getKey();
				VarItem item = entry.getValue();
				if (!item.isGlobal() && !item.isCell()) {
					if (!item.isParamVar()) {
						lines += item.getType() + " " + name + ";";
					}
				}
			}
			
			return lines;
		}
	}
	
	protected String getParentVarsDefinition() {
		return makeParamVarsDefinition(parentVars, assignVars);
	}
	
	protected String getParentVars() {
		return makeParamVars(parentVars, assignVars);
	}
	
	/**
	 * Looks only in the current method, and never registers anything.
	 */
	public VarItem getVar(String var) {
		if (vars.containsKey(var)) {
			return vars.get(var);
		}
		
		return null;
	}
	
	/**
	 * Checks the current method, then the values already taken from outside. It does not search
	 * enclosing methods and does not record a hit.
	 */
	public VarItem findVar(String var) {
		if (vars.containsKey(var)) {
			return vars.get(var);
		}
		
		if (parentVars != null && parentVars.containsKey(var)) {
			return parentVars.get(var);
		}
		
		return null;
	}
	
	
	/**
	 * Resolves a name as a field of the current record structure, then of the parent context's
	 * structure. Only one parent level is checked. A parent-level hit is added to parentVars
	 * because the value belongs to an outer loop.
	 */
	private VarItem searchVarInCurContext(String varName) {
		if (curContext == null)
			return null;
		
		
		if (curContext.getStructType() != null) {
			VarItem var = curContext.getStructType().getFieldVar(varName);
			if (var != null)
				return var;
		}
		
		if (curContext.getParentCur() != null
				&& curContext.getParentCur().getStructType() != null) {
			VarItem var = curContext.getParentCur().getStructType().getFieldVar(varName);
			if (var != null) {
				parentVars.put(varName, var);
				return var;
			}
		}
		
		return null;
	}
	
	/**
	 * Resolves name.~ to the current element of the named iteration. For the innermost context the
	 * element code is inlined. For the parent context, the outer element's cast code is recorded
	 * in parentVars and a local named like A1__cur is used. Any other name gives null.
	 */
	private CodeItem searchCur(String name) {
		if (curContext == null) {
			return null;
		}
		if (name.equals(curContext.getCellName())) {
			return new LineItem(curContext.formatCur(), curContext.getMemberType(), DataType.ObjectType);
		} else if (curContext.getParentCur() != null && name.equals(curContext.getParentCur().getCellName())) {
			String varName = name + "__cur";
			DataType type = curContext.getParentCur().getMemberType();
			LineItem lt = new LineItem(curContext.getParentCur().formatCur(), type, DataType.ObjectType);
			parentVars.put(lt.cast().toString(), new VarItem(varName, type));
			return new LineItem(varName, type, DataType.ObjectType);
		}
		
		return null;
	}
	
	/**
	 * Same as searchCur, for the sequence number (#) of the named iteration. A parent-level hit
	 * becomes a local named like A1__curSeq of type int.
	 */
	private CodeItem searchCurSeq(String name) {
		if (curContext == null) {
			return null;
		}
		
		if (name.equals(curContext.getCellName())) {
			return new LineItem(curContext.getSeq(), DataType.IntType);
		} else if (curContext.getParentCur() != null && name.equals(curContext.getParentCur().getCellName())) {
			String varName = name + "__curSeq"; 
			LineItem lt = new LineItem(curContext.getParentCur().getSeq(), DataType.IntType);
			parentVars.put(lt.cast().toString(), new VarItem(varName, DataType.IntType));
			return new LineItem(varName, DataType.IntType);
		}
		return null;
	}
	
	/**
	 * Looks a name up in the enclosing methods and records it in parentVars of the current method.
	 * The loop then adds it to each saved level, innermost first, until it reaches a level that
	 * owns the variable. This lets the value be passed down through every nesting level between
	 * the owner and here.
	 */
	private VarItem searchVarInStack(String varName) {
		if (stack.size() == 0)
			return null;
		
		VarItem var = stack.searchVar(varName);
		if (var == null)
			return null;
		
		parentVars.put(varName, var);
		
		CompilationContextStack.MethodCompilationInfo info = stack.peek();
		while (true) {
			if (info == null || info.hasVar(varName)) {
				break;
			} else {
				info.getParentVars().put(varName, var);
				info = info.getParentInfo();
			}
		}
		return var;
	}
	
	public void addVars(VarItem[] vars) throws ParseNodeException {
		for (VarItem var : vars) {
			addVar(var);
		}
	}
	
	/**
	 * Registers a variable and returns the item that callers must use from then on, which may not
	 * be the one passed in. If the name is already present, a stored UnknownType entry is
	 * replaced; otherwise the stored entry is kept and only its missing member type and initial
	 * value are filled in. A new unknown-typed name is resolved through the loop context, then the
	 * enclosing methods. If still unresolved, a cell becomes a Sequence of Object and anything
	 * else throws.
	 */
	public VarItem addVar(VarItem var) throws ParseNodeException {
		String name = var.getName();
		if (vars.containsKey(name)) {
			VarItem oldVar = vars.get(name);
			if (oldVar.getType().isType("UnknownType")) {
				vars.put(name, var);
				return var;
			} else {
				if (oldVar.getType().getMemberType() == null) {
					oldVar.getType().setMemberType(var.getType().getMemberType());
				}
				if (oldVar.getInitValue() == null) {
					oldVar.setInitValue(var.getInitValue());
				}
				return oldVar;
			}
			
			
		}
		
		
		if (var.getType().isType("UnknownType")) {
			VarItem vi = searchVarInCurContext(name);
			if (vi != null)
				return vi;
			vi = searchVarInStack(name);
			if (vi == null) {
				if (var.isCell()) {
					// 如果找不到那么认为是一个集合
					var.setType(DataType.newSequenceType(DataType.ObjectType));
					var.setInitValue(var.getType().getInitStr());
					vars.put(name, var);
					return var;
				} else {
					throw new ParseNodeException(
							"unknown type :" +var.getName());
				}
			}
			
			return vi;
		}
		
		// A plain local (not a cell, parameter or field) gets its type's default initial value,
		// unless the cell's top node is an assignment.
		if (!var.isCell() && cell != null && !var.isParamVar() && !var.isField()) {
			if (cell.getExpression() != null &&
					!(cell.getExpression().getHome() instanceof Assign)) {
				var.setInitValue(var.getType().getInitStr());
			}
		}
		
		// A cell variable gets a default initial value when it refers to a cell that comes before
		// the cell being compiled. For example, while compiling B3, A2 qualifies (row 3 > 2), but
		// C3 does not (same row, column 2 < 3). This step relies on compileNode having set cell.
		if (var.isCell()) {
			int r = var.getR(), c = var.getC();
			if (cell.getRow() > r ||
					cell.getRow() == r && cell.getCol() > c) {
				var.setInitValue(var.getType().getInitStr());
			}
		}
		
		vars.put(name, var);
		
		return var;
	}
	
	/**
	 * Records a newly inferred type. A null or UnknownType type is ignored. A field in the loop
	 * context gets the type on both the struct (the current one if it has the field, else the
	 * parent's) and the VarItem. Any other name must already be in vars, or the call throws.
	 */
	public void setVarType(String name, DataType type) throws ParseNodeException {
		if (type == null || type.isType("UnknownType"))
			return;
		
		VarItem var = searchVarInCurContext(name);
		if (var != null && var.isField()) {
			StructType st = curContext.getStructType();
			if (st == null || st.getFieldVar(name) == null) {
				st = curContext.getParentCur().getStructType();
			}
			st.setFieldType(name, type);
			var.setType(type);
			return;
		}
		
		if (vars.containsKey(name)) {
			var = vars.get(name);
			var.setType(type);
		} else {
			throw new ParseNodeException(
					"unknown var : " + name);
		}
	}
	
	protected boolean hasVar(String var) {
		return vars.containsKey(var);
	}
	
	protected DataType getVarType(String var) {
		if (vars.containsKey(var)) {
			VarItem v = vars.get(var);
			return v.getType();
		}
		return null;
	}
	
	protected static String getVarName(UnknownSymbol us) {
		return us.getName();
	}
	
	protected static String getVarName(VarParam vp) {
		return vp.getParam().getName();
	}
	
	/**
	 * Turns text into a Java string literal. Only carriage return, newline, tab, double quote and
	 * backslash are escaped. For example, a"b followed by a newline becomes "a\"b\n" with the
	 * quotes. A null input gives the bare word null.
	 */
	public static String toMacroString(String str) {
		if (str == null)
			return "null";
		
		StringBuilder sb = new StringBuilder();
		sb.append("\"");
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			switch (c) {
			case '\r':
				sb.append("\\r");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			default:
				sb.append(c);
				break;
			}
		}
		sb.append("\"");
		return sb.toString();
	}
	
	/**
	 * Builds a cell name from a 1-based column and a row, using a single character for the column.
	 * For example, col 2 and row 5 give "B5".
	 */
	public static String col2varName(int col, int row) {
		char ch = (char) ('A' + col - 1);
		return "" + ch + row;
	}
	
	protected static String getVarName(CSVariable cs) {
		return col2varName(cs.getSourceCell().getCol(), cs.getSourceCell().getRow());
	}

	
	/**
	 * Gives the variable name for the three kinds of name node, and null for any other node.
	 */
	protected static String getVarName(Node node) {
		if (node instanceof UnknownSymbol) {
			return getVarName((UnknownSymbol) node);
		} else if (node instanceof CSVariable) {
			return getVarName((CSVariable) node);
		} else if (node instanceof VarParam) {
			return getVarName((VarParam) node);
		}
		
		return null;
	}
	
	protected CurContext getCurContext() {
		return curContext;
	}
	
	public HashMap<String, CodeItem> getFunCodeMap() {
		return funCodeMap;
	}

	public ConcurrentHashMap<String, DataType> getTypes() {
		return types;
	}

	public void setTypes(ConcurrentHashMap<String, DataType> types) {
		this.types = types;
	}

	public ConstPool getConstPool() {
		return constPool;
	}

	public HashMap<String, VarItem> getVars() {
		return vars;
	}

	public void setVars(HashMap<String, VarItem> vars) {
		this.vars = vars;
	}
	
	/**
	 * Collects variables from the current method, then from each saved method from innermost
	 * outward. The same name can appear more than once.
	 */
	public List<VarItem> getAllVars() {
		List<VarItem> list = new ArrayList<VarItem>();
		for (VarItem var : vars.values()) {
			list.add(var);
		}
		
		if (stack.size() > 0) {
			CompilationContextStack.MethodCompilationInfo info = stack.peek();
			while (info != null) {
				for (VarItem var : info.getVars().values()) {
					list.add(var);
				}
				info = info.getParentInfo();
			}
		} else {
			return list;
		}
		
		return list;
	}
	
	/**
	 * Maps a runtime value to its compile-time type. Table is tested before Sequence, so swapping
	 * the tests would change the result for any value that is both. Null and unlisted classes give
	 * ObjectType.
	 */
	public static DataType getObjectType(Object obj) {
		if (obj instanceof Integer)
			return DataType.IntType;
		if (obj instanceof Long)
			return DataType.LongType;
		if (obj instanceof Double)
			return DataType.DoubleType;
		if (obj instanceof String)
			return DataType.StringType;
		if (obj instanceof Table)
			return DataType.newTableType();
		if (obj instanceof Sequence)
			return DataType.newSequenceType();
		return DataType.ObjectType;
	}
	
	/**
	 * Gives a type wide enough for both inputs, and is used to fold element types over a list.
	 * Null means no type yet, so the other input wins. Mixed numbers widen (int with nullable long
	 * gives LongTypeNullable, int with double gives DoubleType), and the result is nullable if
	 * either input is. Sequences keep their member type only when both member types match. All
	 * other mixes give ObjectType.
	 */
	protected static DataType calcCommonType(DataType type1, DataType type2) {
		if (type1 == null)
			return type2;
		
		if (type2 == null)
			return type1;
		
		if (type1 == type2)
			return type1;
		
		if (type1.isNumber() && type2.isNumber()) {
			if (type1.equals(type2))
				return type1;
			String t1 = type1.getBaseTypeName();
			String t2 = type2.getBaseTypeName();
			
			if (t1.equals("int") && t2.equals("int")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.IntType;
				} else {
					return DataType.IntTypeNullable;
				}
			}
			
			if (t1.equals("long") && t2.equals("long")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.LongType;
				} else {
					return DataType.LongTypeNullable;
				}
			}
			
			if (t1.equals("int") && t2.equals("long")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.LongType;
				} else {
					return DataType.LongTypeNullable;
				}
			}
			
			if (t1.equals("long") && t2.equals("int")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.LongType;
				} else {
					return DataType.LongTypeNullable;
				}
			}
			
			if (t1.equals("double") || t2.equals("double")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.DoubleType;
				} else {
					return DataType.DoubleTypeNullable;
				}
			}
			
			// Numbers whose base names match none of the pairs above, such as a generic number
			// type, fall back to ObjectType.
			return DataType.ObjectType;
		} else if (type1.isType("Sequence") && type2.isType("Sequence")) {
			if (type1.getMemberType() == null || type2.getMemberType() == null) {
				return DataType.newSequenceType(DataType.ObjectType);
			} else {
				if (type1.getMemberType().equalTo(type2.getMemberType())) {
					return type1;
				} else {
					return DataType.newSequenceType(DataType.ObjectType);
				}
			}
		} else {
			return DataType.ObjectType;
		}
	}
	
	/**
	 * Narrows two types for ifn's result. Object gives way to the other type, equal numbers keep
	 * their type, and double with any number gives double. Int with long gives NumberType rather
	 * than long. Two types that are neither numbers nor Object throw ParseNodeException.
	 */
	protected static DataType calcMinType(DataType type1, DataType type2) throws ParseNodeException {
		if (type1 == null)
			return type2;
		
		if (type2 == null)
			return type1;
		
		if (type1 == type2)
			return type1;
		
		if (type1.isType("Object"))
			return type2;
		
		if (type2.isType("Object"))
			return type1;

		if (type1.isNumber() && type2.isNumber()) {
			if (type1.equals(type2))
				return type1;
			String t1 = type1.getBaseTypeName();
			String t2 = type2.getBaseTypeName();
			
			if (t1.equals("int") && t2.equals("int")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.IntType;
				} else {
					return DataType.IntTypeNullable;
				}
			}
			
			if (t1.equals("long") && t2.equals("long")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.LongType;
				} else {
					return DataType.LongTypeNullable;
				}
			}
			
			if (t1.equals("double") || t2.equals("double")) {
				if (!type1.isNullable() && !type2.isNullable()) {
					return DataType.DoubleType;
				} else {
					return DataType.DoubleTypeNullable;
				}
			}
			
			return DataType.NumberType;
		}
		throw new ParseNodeException("error type : " + type1 + "," + type2);  
	}
	
	/**
	 * Only a LineItem's text is wrapped in parentheses; other items keep their own text.
	 */
	protected static String checkIfNeedParentheses(CodeItem item) {
		if (item instanceof LineItem) {
			return "(" + item + ")";
		} else {
			return item.toString();
		}
	}
	
	// 调整代码块里的元素类型
	protected void adjustType(CodeItem item, DataType newType) throws ParseNodeException {
		if (item == null)
			return;
		// Recurses through getRelatedVar, so every variable linked to the item receives the new
		// type too. addVar re-registers a VarItem, but for a name already present it only fills
		// gaps unless the stored type is still unknown.
		item.adjustType(newType);
		
		// 调整类型后，重新加入到集合中
		if (item instanceof VarItem && !item.getType().getTypeName().equals("UnknownType")) {
			VarItem var = (VarItem)item;
			addVar(var);
		}
		
		if (item.getRelatedVar() != null) {
			adjustType(item.getRelatedVar(), newType);
		}
	}
	
	/*
	 * 提取所有未知类型的变量
	 * 查找传入的集合，如果有则处理类型
	 * 否则使用默认配置	
	 */
	protected void adjustVarTypeByTip(ConcurrentHashMap<String, String> types) {
		// A tip for the variable's own name takes precedence over the "default" tip. The name is
		// set on the shared DataType object, so every item holding that object sees the change.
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
	
	/**
	 * Copies the type name of a matching global onto each variable that is still unknown. Any
	 * variable found in global, typed or not, is marked global and takes the global's cell flag
	 * and coordinates, so getVarsDefinition no longer declares it locally.
	 */
	protected void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType")) {
				if (global.containsKey(name)) {
					VarItem gvar = global.get(name);
					type.setTypeName(gvar.getType().getTypeName());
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
	 * Infers types from the current values held in the cell set's cells or context parameters. A
	 * lookup that throws, including a missing parameter that makes getValue fail, skips that
	 * variable. A null value yields ObjectType and overwrites the type name.
	 */
	protected void adjustVarType(PgmCellSet cellSet) {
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
				//不输出类型错误，待完善
				continue;
			}
			
			DataType newType = getObjectType(obj);
			if (newType != null && !newType.isType("UnknownType")) {
				type.setTypeName(newType.getTypeName());
				type.setArray(newType.isArray());
			}
		}
	}
	
	/**
	 * Adds an Expression constant built from the source text and returns its generated name,
	 * expression_<id>.
	 */
	protected String generateExpressionConstVar(String expStr) {
		int id = constPool.generateNextId();
		String varName = "expression_" + id;
		String line = String.format("private static final Expression %s = new Expression(%s)", varName, toMacroString(expStr));
		constPool.addItem(new LineItem(line));
		
		return varName;
	}
	
	/**
	 * Adds an Expression[] constant. A null entry stays null, and a null array gives a null
	 * constant. For example, {"a+1", null} yields {new Expression("a+1"),null,}; Java accepts the
	 * trailing comma in array initializers.
	 */
	protected String generateExpArrConstVar(String[] expStrs) {
		String code = "";
		if (expStrs != null) {
			for (String str : expStrs) {
				if (str == null) {
					code += "null,";
				} else {
					code += String.format("new Expression(%s),", toMacroString(str));
				}
			}
			
			code = "{" + code + "}";
		} else {
			code = "null";
		}
		
		int id = constPool.generateNextId();
		String varName = "expressions_" + id;
		String line = String.format("private static final Expression[] %s = %s", varName, code);
		constPool.addItem(new LineItem(line));
		return varName;
	}
	
	/**
	 * Adds a String constant and returns its name. Each call makes a new constant, even for the
	 * same text.
	 */
	protected String generateStrConstVar(String str) {
		String code;
		if (str == null) {
			code = "null";
		} else {
			code = toMacroString(str);
		}
		int id = constPool.generateNextId();
		String varName = "string_" + id;
		
		String line = String.format("private static final String %s = %s", varName, code);
		constPool.addItem(new LineItem(line));
		
		return varName;
	}
	
	/**
	 * Adds a String[] constant. A null array becomes null, and a null entry becomes null through
	 * toMacroString.
	 */
	protected String generateStrArrConstVar(String[] strs) {
		String code = "";
		if (strs != null) {
			for (String str : strs) {
				code += String.format("%s,", toMacroString(str));
			}
			code = "{" + code + "}";
		} else {
			code = "null";
		}
		int id = constPool.generateNextId();
		String varName = "strings_" + id;
		
		String line = String.format("private static final String[] %s = %s", varName, code);
		constPool.addItem(new LineItem(line));
		return varName;
	}
	
	/**
	 * Adds a char[] constant, writing each character raw between single quotes.
	 */
	protected String generateCharArrConstVar(char[] chars) {
		String code = "";
		for (char ch : chars) {
			code += String.format("'%c',", ch);
		}
		int id = constPool.generateNextId();
		String varName = "chars_" + id;
		
		String line = String.format("private static final char[] %s = {%s}", varName, code);
		constPool.addItem(new LineItem(line));
		return varName;
	}
	
	/**
	 * Adds a DataStruct constant whose field names are the given strings, in order.
	 */
	protected String generateDataStructConstVar(String[] strs) {
		String code = "";
		for (String str : strs) {
			code += String.format("%s,", toMacroString(str));
		}
		
		int id = constPool.generateNextId();
		String varName = "ds_" + id;
		
		String line = String.format("private static final DataStruct %s = new DataStruct(new String[]{%s})", varName, code);
		constPool.addItem(new LineItem(line));
		
		return varName;
	}
	
	/**
	 * Adds a constant whose name is the type name followed by an id.
	 */
	public String generateConstVar(String varTypeName, String varInitStr) {
		int id = constPool.generateNextId();
		String varName = varTypeName + "_" + id;
		
		String line = String.format("private static final %s %s = %s", varTypeName, varName, varInitStr);
		constPool.addItem(new LineItem(line));
		
		return varName;
	}

	/**
	 * Same as the method above, but the name uses the given prefix instead of the type name.
	 */
	public String generateConstVar(String varTypeName, String prefix, String varInitStr) {
		int id = constPool.generateNextId();
		String varName = prefix + "_" + id;
		
		String line = String.format("private static final %s %s = %s", varTypeName, varName, varInitStr);
		constPool.addItem(new LineItem(line));
		
		return varName;
	}
	
	/**
	 * Serializes the cell set and embeds its bytes in a byte[] constant, then adds a PgmCellSet
	 * constant that loads from those bytes. A line break follows bytes 0, 32, 64 and so on. A
	 * write failure is rethrown as RQException. The cache key is the file name alone, and the key
	 * is shared with generatePgmCellSetVar.
	 */
	public String generatePgmCellSetVar0(PgmCellSet cellSet) {
		String setName = cellSet.getName();
		FileObject fo = new FileObject(setName);
		setName = fo.getFileName();
		setName = setName.replace(".", "_");
		
		if (cellSetMap.containsKey(setName)) {
			return cellSetMap.get(setName);
		}
		
		int id = constPool.generateNextId();
		String varName = setName + "_" + id;
		String bytesName = setName + "_bytes_" + id;
		
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(10 * 1024);
			CellSetUtil.writePgmCellSet(os, cellSet);
			os.close();
			byte[] bytes = os.toByteArray();
			String bytesStr = "";
			int len = bytes.length;
			for (int i = 0; i < len; ++i) {
				byte by = bytes[i];
				
				bytesStr += by + ", ";
				if (i % 32 == 0) {
					bytesStr += System.lineSeparator();
				}
			}
			
			String line = String.format("private static final byte[] %s = {%s}", bytesName, bytesStr);
			constPool.addItem(new LineItem(line));
			
			line = String.format("private static final PgmCellSet %s = FunLib.loadCellSet(%s)", varName, bytesName);
			constPool.addItem(new LineItem(line));
		} catch (Exception e) {
			throw new RQException(e);
		} 

		cellSetMap.put(setName, varName);
		return varName;
	}
    
	/**
	 * Adds a constant that loads the cell set by its full name when the class loads. Because
	 * cellSetMap is shared with generatePgmCellSetVar0, whichever method runs first for a file
	 * name decides the form.
	 */
	public String generatePgmCellSetVar(PgmCellSet cellSet) {
		String setName = cellSet.getName();
		FileObject fo = new FileObject(setName);
		setName = fo.getFileName();
		setName = setName.replace(".", "_");
		
		if (cellSetMap.containsKey(setName)) {
			return cellSetMap.get(setName);
		}
		
		int id = constPool.generateNextId();
		String varName = setName + "_" + id;
		
		String line = String.format("private static final PgmCellSet %s = FunLib.loadCellSet(%s)", varName, toMacroString(cellSet.getName()));
		
		constPool.addItem(new LineItem(line));

		cellSetMap.put(setName, varName);
		
		return varName;
	}
	
	/**
	 * Compiles ifn(a,b,c) into nested calls built from the last argument backward, which gives
	 * FunLib.ifn(a, FunLib.ifn(b, c)). Arguments whose code is "null" are skipped. For example,
	 * (a, null) gives FunLib.ifn(a, null). Each variable argument becomes nullable. The result
	 * type is calcMinType folded over every argument and can throw for incompatible types.
	 */
	private CodeItem parseIfn(IParam params) throws ParseNodeException {
		CodeItem[] items = parseParams0(params);
		String result = "null";

		
		for (int i = items.length - 1; i >= 0; --i) {
			String itemRef = items[i].toString();
			if (itemRef.equals("null")) {
				continue;
			}
			
			if (i == items.length - 1) {
				result = itemRef;
			} else {
				result = String.format("FunLib.ifn(%s, %s)", itemRef, result);
			}
			if (items[i] instanceof VarItem) {
				setVarType(((VarItem)items[i]).getName(), DataType.toNullable(items[i].getType()));
			}
		} 
		
		DataType ty = null;
		for (int i = 0, size = items.length; i < size; ++i) {
			ty = calcMinType(ty, items[i].getType());
		}
		
		return new LineItem(result, ty, DataType.ObjectType);
	}

	/**
	 * Parses a leaf into one item, or each sub-parameter into one item each. A null sub-parameter
	 * throws with the parameter text.
	 */
	public CodeItem[] parseParams0(IParam param) throws ParseNodeException {
		if(param.isLeaf()) {
			CodeItem item = parse(param.getLeafExpression().getHome());
			return new CodeItem[] { item };
		} else {
			int size = param.getSubSize();
			CodeItem[] items = new CodeItem[size];
			for(int i = 0; i < size; ++i) {
				IParam sub = param.getSub(i);
				if(sub == null) {
					throw new ParseNodeException(param.toString());
				} else {	
					items[i] = parse(sub.getLeafExpression().getHome());
				}
			}
			
			return items;
		}
	}
	
	/**
	 * Compiles call arguments into one comma-separated line typed by calcCommonType. A null
	 * parameter gives an empty line. For a function that marks an argument as a macro, the
	 * argument's source text is passed as a string constant instead of compiled code. A leaf
	 * parameter is parsed and returned directly.
	 */
	protected CodeItem parseParams(IParam param, PgmCellSet.FuncInfo funcInfo) throws ParseNodeException {
		if (param == null) {
			return new LineItem("");
		} 
		
		int size = param.getSubSize();
		CodeItem[] items = new CodeItem[size];
		DataType ty = null;
		
		boolean[] isMacroArg = new boolean[size];
		if (funcInfo != null) {
			for (int i = 0; i < size; i++) {
				isMacroArg[i]=funcInfo.isMacroArg(i);
			}
		}
		
		if (param.isLeaf()) {
			return parse(param.getLeafExpression().getHome());
		} else {
			for (int i = 0; i < size; ++i) {
				IParam sub = param.getSub(i);
				if (sub == null) {
					throw new ParseNodeException(param.toString());
				}
				if(isMacroArg[i]){
					items[i] = parse(new Constant(sub.getLeafExpression().toString()));
				} else {
					items[i] = parse(sub.getLeafExpression().getHome());
				}
				ty = calcCommonType(ty, items[i].getType());
				
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < items.length; ++i) {
				sb.append(items[i].toString());
				if (i < items.length - 1)
					sb.append(",");
			}
			String line = sb.toString();
			
			return new LineItem(line, ty);
		}
	}
	
	/**
	 * Central dispatch from node to code. DotOperator and Assign are tested ahead of the general
	 * Operator branch, and Ifn, ToInteger and PCSFunction ahead of the general Function branch, so
	 * moving those tests would change which parser handles them. A node type that no branch
	 * handles throws with the node's text.
	 */
	public CodeItem parse(Node node) throws ParseNodeException {
		Node left = node.getLeft();
		Node right = node.getRight();
		
		if (node instanceof DotOperator) {
			// 成员字段引用及结构体函数调用
			if (right instanceof FieldRef) {
				// Without a known record structure, the field is read at run time by name. A
				// BaseRecord reads it by index. Any other type reads it by name but keeps the
				// field's type. The field type is made nullable because the value can be missing.
				CodeItem s2r = parse(left);
				String fieldName = ((FieldRef)right).getName();

				// 未知类型,使用operatorlib里的FieldRef函数处理
				if (s2r.getType().getStructType() == null) {
					String line = String.format("OperatorLib.fieldRef(%s, \"%s\", ctx)", s2r, fieldName);
					return new LineItem(line, DataType.ObjectType);
				}
				DataType type = s2r.getType().getStructType().getFieldType(fieldName);
				type = DataType.toNullable(type);
				
				if (s2r.getType().isType("BaseRecord")) {
					String idxStr = s2r.getType().getStructType().getFieldIndexStr(fieldName);
					String line = String.format("FunLib.getField(%s, %s)", s2r.cast("BaseRecord"), idxStr);
					return new LineItem(line, type, DataType.ObjectType);
				} else {
					String line = String.format("OperatorLib.fieldRef(%s, \"%s\", ctx)", s2r, fieldName);
					return new LineItem(line, type, DataType.ObjectType);
				}
			} else if (right instanceof SequenceFunction) {
				CodeItem leftItem = parse(left);
				// 左侧为整数时，需要将其转为序列
				if (leftItem.getType().isType("int") || leftItem.getType().isType("Integer")) {
					// For example, an int n on the left becomes FunLib.To(n), typed as a Sequence
					// of n's type.
					leftItem = new LineItem("FunLib.To(" + leftItem + ")", DataType.newSequenceType(leftItem.getType()));
				}
				return SequenceNodeParser.parseNode(this, (SequenceFunction)right, leftItem);
			} else if (right instanceof StringFunction) {
				CodeItem leftItem = parse(left);
				return StringFunctionParser.parseNode(this, (StringFunction)right, leftItem);
			} else if (right instanceof RecordFunction) {
				CodeItem leftItem = parse(left);
				return RecordFunctionParser.parseNode(this, (RecordFunction)right, leftItem);
			} else if (right instanceof FileFunction) {
				CodeItem leftItem = parse(left);
				return FileFunctionParser.parseNode(this, (FileFunction)right, leftItem);
			} else if (right instanceof TableFunction) {
				CodeItem leftItem = parse(left);
				return TableFunctionParser.parseNode(this, (TableFunction)right, leftItem);
			} else if (right instanceof Calc) {
				// Options are not compiled and throw. Only the leaf expression of the parameter is
				// passed on.
				if (((Calc)right).getOption() != null)
					throw new ParseNodeException("todo");
				
				IParam ip = ((Calc)right).getParam();
				Expression exp = ip.getLeafExpression();
				
				return CodeMaker.generateCalc(this, parse(left), exp);
			} else if (right instanceof CreateCursor) {
				String funName = "cursor";
				CodeItem leftItem = parse(node.getLeft());
				return FunctionNodeParser.parseCommonMFN(this, (Function)right, leftItem, funName, DataType.ICURSOR);
			} else if (right instanceof Fetch) {
				CodeItem leftItem = parse(node.getLeft());
				return CursorFunctionNodeParser.parseNode(this, (Function)right, leftItem);
			} else if (right instanceof CurrentElement) {
				// Handles A1.~, the current element of a named iteration. This gives null when the
				// name is neither the current context's cell nor its parent's.
				String leftName;
				if (left instanceof UnknownSymbol) {
					leftName = getVarName((UnknownSymbol) left);
				} else if (left instanceof CSVariable) {
					leftName = getVarName((CSVariable) left);
				} else if (left instanceof VarParam) {
					leftName = ((VarParam) left).getParam().getName();
				} else {
					throw new ParseNodeException(left.toString());
				}
				
				return searchCur(leftName);
				
			} else if (right instanceof CurrentSeq) {
				// Handles A1.#, the sequence number of a named iteration, with the same null case.
				String leftName;
				if (left instanceof UnknownSymbol) {
					leftName = getVarName((UnknownSymbol) left);
				} else if (left instanceof CSVariable) {
					leftName = getVarName((CSVariable) left);
				} else if (left instanceof VarParam) {
					leftName = ((VarParam) left).getParam().getName();
				} else {
					throw new ParseNodeException(left.toString());
				}
				
				return searchCurSeq(leftName);
			}else {
				throw new ParseNodeException(right.toString());
			}
		} else if (node instanceof Assign) {
			// 变量赋值
			String leftName;
			if (left instanceof UnknownSymbol) {
				leftName = getVarName((UnknownSymbol) left);
			} else if (left instanceof CSVariable) {
				leftName = getVarName((CSVariable) left);
			} else if (left instanceof VarParam) {
				leftName = ((VarParam) left).getParam().getName();
			} else if (left instanceof CurrentElement) {
				// ~=value writes into the current element and needs an active iteration context.
				CodeItem rightItem = parse(right);
				
				if (curContext == null) {
					throw new ParseNodeException(node.toString());
				}
				String line = curContext.formatCurAssign(rightItem);
				return new LineItem(line, DataType.VoidType);
			} else if (left instanceof ElementRef) {
				// The right side is parsed first, so its type can be pushed into the element being
				// assigned.
				CodeItem rightItem = parse(right);
				CodeItem leftItem = parseElementRef((ElementRef)left);
				if (rightItem.getType() != null) {
					adjustType(leftItem, rightItem.getType());
				}
				return leftItem.makeAssign(rightItem);
			} else if (left instanceof Assign) {
				// 连续赋值 如：a1=b1=c1=d1
				Node n = new Assign();
				n.setLeft(left.getRight());
				n.setRight(right);
				
				CodeItem valueItem1 = parse(n);
				
				n = new Assign();
				n.setLeft(left.getLeft());
				n.setRight(right);
				parse(n);
				
				CodeItem leftItem0 = parse(left.getLeft());
				
				return leftItem0.makeAssign(valueItem1);
			} else {
				throw new ParseNodeException(left.toString());
			}
			
			// Parsed before the target is looked up, so a new variable takes the right side's
			// type.
			CodeItem rightItem = parse(right);
			
			// A field of the loop context takes precedence over a variable of the same name.
			VarItem leftItem = searchVarInCurContext(leftName);
			if (leftItem == null) {
				leftItem = findVar(leftName);
			}
			
			if (leftItem == null) {
				// A new variable takes the right side's type. When that type is unknown, addVar
				// tries to resolve it through the context and the enclosing methods.
				VarItem vi = new VarItem(leftName, rightItem.getType());
				if (left instanceof CSVariable) {
					CSVariable csv = (CSVariable)left;
					vi.setCell(true);
					vi.setR(csv.getSourceCell().getRow());
					vi.setC(csv.getSourceCell().getCol());
				}
				leftItem = addVar(vi);
			}
			
			// Recorded so that an outer value assigned here is emitted as a static field. The list
			// can hold the same item more than once.
			assignVars.add(leftItem);
			
			if (leftItem.isField()) {
				// A field target is written into the current record. Code the right side needs to
				// run first is carried over through setPreItem.
				String line = curContext.formatFieldRefAssign(leftName, rightItem);
				LineItem item = new LineItem(line, rightItem.getType(), DataType.ObjectType);
				item.setPreItem(rightItem.getPreItem());
				
				return item;
			} else {
				return leftItem.makeAssign(rightItem);
			}
			
			
		} else if (node instanceof UnknownSymbol) {
			// A symbol is looked up in vars first, but a field of the current record structure
			// overrides it and is bound to this context. Only the innermost context's structure is
			// checked here.
			String varName = getVarName((UnknownSymbol) node);
			DataType type = getVarType(varName);
			VarItem varItem = getVar(varName);
			if (varItem == null) {
				varItem = new VarItem(varName, type, null);
			}
			
			if (curContext != null &&
					curContext.getStructType() != null &&
					curContext.getStructType().hasField(varName)) {
				varItem = curContext.getStructType().getFieldVar(varName);
				varItem.setCurContext(curContext);
				
				return varItem;
			}
			// Names in funCodeMap are not registered, so parseElementRef can later treat them as
			// function calls.
			if (!funCodeMap.containsKey(varName) && !hasVar(varName)) {
				varItem = addVar(varItem);
			}
			// UnknownSymbol只有可能是变量
			return varItem;
			
		} else if (node instanceof VarParam) {
			// A parameter reference is registered like a symbol, but without the field check.
			String var = getVarName((VarParam) node);
			DataType type = getVarType(var);
			VarItem varItem = new VarItem(var, type, null);
			if (!hasVar(var))
				varItem = addVar(varItem);
			
			return varItem;
		} else if (node instanceof CurrentCell) {
			// Uses the id of the cell being compiled. The reference count grows on every use.
			String cellName = cell.getCellId();
			VarItem var = getVar(cellName);
			if (var == null) {
				var = new VarItem(cellName);
				var.setCell(true);
				var.refCountIncrease();
				return addVar(var);
			} else {
				var.refCountIncrease();
				return var;
			}
		} else if (node instanceof CSVariable) {
			// A cell reference is looked up in the current method, then in the enclosing methods,
			// where a hit is marked global. An unknown cell is registered with no type, and addVar
			// resolves it. A reference count is added only when an existing item was found.
			String var = getVarName((CSVariable) node);
			VarItem item = vars.get(var);
			if (item == null) {
				item = searchVarInStack(var);
				if (item != null) {
					item.setGlobal(true);
				}
			}
			
			if (item == null) {
				item = new VarItem(var, null);
				item.setCell(true);
				item = addVar(item);
				return item;
			} else {
				item.refCountIncrease();
				return item;
			}
			
		} else if (node instanceof Operator) {
			return OperatorParser.parseNode(node, this);
		} else if (node instanceof ForCellCurSeq) {
			if (curContext == null) {
				throw new ParseNodeException(node.toString());
			}
			return new LineItem(curContext.getSeq(), DataType.IntType);
		} else if (node instanceof CurrentElement) {
			if (curContext == null) {
				throw new ParseNodeException(node.toString());
			}
			return new LineItem(curContext.formatCur(), curContext.getMemberType(), DataType.ObjectType);
		} else if (node instanceof CurrentSeq) {
			if (curContext == null) {
				throw new ParseNodeException(node.toString());
			}
			return new LineItem(curContext.getSeq(), DataType.IntType);
		} else if (node instanceof Constant) {
			// Evaluated with no context because a constant needs none. For example, Long 10
			// becomes 10L, Integer 3 becomes 3, and strings go to the constant pool. Infinities
			// and NaN map to dedicated items because their toString text is not valid Java.
			Object obj = node.calculate(null);
			if (obj == null) {
				return LineItem.NULL;
			}
			if (obj instanceof Double || obj instanceof Float) {
				double value = ((Number)obj).doubleValue();
				if (value == Double.NEGATIVE_INFINITY) {
					return ConstItem.NEGATIVE_INFINITY;
				} else if (value == Double.POSITIVE_INFINITY) {
					return ConstItem.POSITIVE_INFINITY;
				} else if (Double.isNaN(value)) {
					return ConstItem.NaN;
				}
			}
			if (obj instanceof String) {
				return new ConstItem(generateStrConstVar((String)obj), DataType.StringType, obj);
			}
			return new ConstItem(obj instanceof Long ? obj + "L" : obj.toString(), getObjectType(obj), obj);
		} else if (node instanceof ValueList) {
			return parseValueList((ValueList)node);
		} else if (node instanceof ElementRef) {
			return parseElementRef((ElementRef) node);
		} else if (node instanceof PCSFunction) {
			// A call to a func() cell. If that function is already being compiled, as in a
			// recursive call, only the call text is emitted. Otherwise it is marked as compiling
			// and its body is compiled through parsePCSFunction. A name without a FunCodeItem
			// becomes a plain call typed by its registered item, or untyped when none is
			// registered.
			String fname = ((PCSFunction) node).getFuncInfo().getFnName();
			CodeItem func = funCodeMap.get(fname);
			if (func instanceof FunCodeItem) {
				if (((FunCodeItem)func).isCompiling()) {
					CodeItem item = parseParams(((PCSFunction) node).getParam(),((PCSFunction) node).getFuncInfo());
					return new LineItem(fname + "(" + item + ")",DataType.ObjectType);
				} else {
					PgmCellSet.FuncInfo info = ((FunCodeItem)func).getFunc();
				    // 设置正在编译
					((FunCodeItem)func).setCompiling(true);
					return FunctionNodeParser.parsePCSFunction(this, (PCSFunction)node, info);
				}
				
			} else {
				DataType dt = func==null?null:func.getType();
				
				CodeItem item = parseParams(((PCSFunction) node).getParam(),((PCSFunction) node).getFuncInfo());
				return new LineItem(fname + "(" + item + ")",dt);
			}
		} else if (node instanceof Ifn) {
			IParam param = ((Ifn) node).getParam();
			return parseIfn(param);
		} else if (node instanceof ToInteger) {
			// int() needs exactly one leaf argument, or it throws RQException with a localized
			// message. An argument that is already int is returned unchanged. Anything else is
			// converted at run time to a nullable int.
			IParam param = ((ToInteger) node).getParam();
			if(param == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("int" + mm.getMessage("function.missingParam"));
			} else if (!param.isLeaf()) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("int" + mm.getMessage("function.invalidParam"));
			}
			CodeItem item = parse(param.getLeafExpression().getHome());
			if (item.getType().isType("int")) {
				return item;
			}
			return new LineItem(String.format("FunLib.ToInteger(%s)", item), DataType.IntTypeNullable);
		} else if (node instanceof Function) {
			return FunctionNodeParser.parseNode(this, (Function) node);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}

	/**
	 * Checks for a Java-style identifier: a letter or underscore first, then letters, digits or
	 * underscores. Keywords are not checked. For example, "a1" passes and "x.get(1)" fails. The
	 * result decides whether parseElementRef wraps the left side in parentheses.
	 */
	protected static boolean isValidVariableName(String name) {
	    if (name == null || name.isEmpty()) {
	        return false;
	    }

	    char firstChar = name.charAt(0);
	    if (!Character.isLetter(firstChar) && firstChar != '_') {
	        return false;
	    }

	    for (int i = 1; i < name.length(); i++) {
	        char c = name.charAt(i);
	        if (!Character.isLetterOrDigit(c) && c != '_') {
	            return false;
	        }
	    }

	    return true;
	} 

	/**
	 * Compiles X(i). If X's code names a funCodeMap entry, this is a call: a FunCodeItem is
	 * compiled as a full function, and any other entry becomes a plain call. Otherwise X must have
	 * a member type and is indexed; a sequence index returns a sequence of the same type. For
	 * example, A1 as a Sequence of String with index i gives (String)A1.get(i). An assign template
	 * keeps a %s placeholder for the value.
	 */
	private CodeItem parseElementRef(ElementRef node) throws ParseNodeException {
		CodeItem left = parse(node.getLeft());
		if (left == null)
			return null;
		
		String line = left.toString();
		if (funCodeMap.containsKey(left.toString())) {
			CodeItem func = funCodeMap.get(left.toString());
			PgmCellSet.FuncInfo info = null;
			if (func instanceof FunCodeItem) {
				info = ((FunCodeItem)func).getFunc();
				return FunctionNodeParser.parsePCSFunction(this, node, info);
			} 
			
			CodeItem item = parseParams(node.getParam(),info);
			return new LineItem(left.toString() + "(" + item + ")", func.getType());
			
		}
		if (left.getType() != null && left.getType().getMemberType() != null) {
			CodeItem idxNode = parse(node.getExp().getHome());
			if (!isValidVariableName(line)) {
				line = "(" + line + ")";
			}
			if (idxNode.getType().isType("Sequence")) {
				line += ".get(" + idxNode + ")";
				LineItem item = new LineItem(line, left.getType(), DataType.ObjectType);
				String assignStr = String.format("SequenceLib.elementAssign(%s,%s,%%s)", left, idxNode);
				item.setAssignStr(assignStr);
				return item;
			}
			line = line + ".get(" + idxNode.cast() + ")";
			if (!left.getType().getMemberType().isType("Object")) {
				line = "(" + left.getType().getMemberType() + ")" + line;
			}
			LineItem item = new LineItem(line, left.getType().getMemberType(), DataType.ObjectType);
			String assignStr = String.format("(%s).set(%s, %%s)",left, idxNode.cast());
			item.setAssignStr(assignStr);
			return item;
		}
		
		// The left side has no member type and is not a function, so it cannot be indexed.
		throw new ParseNodeException(node.toString());
	}
	
	/**
	 * Tells whether a parameter tree holds only literals. For example, [1,2,[3]] is constant and
	 * [1,a] is not. A null parameter counts as constant. A non-leaf counts only when its separator
	 * is a comma or colon and every part is constant.
	 */
	static boolean isConstValue(IParam param) {
		if (param == null)
			return true;
		
		if (param.isLeaf()) {
			Node home = param.getLeafExpression().getHome();
			if (home instanceof ValueList) {
				return isConstValue(((ValueList)home).getParam());
			} else {
				return home instanceof Constant;
			}
		} else {
			char type = param.getType();
			if (type != ',' && type != ':') {
				return false;
			}
			
			for (int i = 0; i < param.getSubSize(); ++i) {
				if (!isConstValue(param.getSub(i)))
					return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Decides whether a parameter's text mentions any known variable, at any method level. The
	 * test is by substring, so a name that appears inside a longer token also counts. With an
	 * active iteration context, ~ or # anywhere in the text also counts.
	 */
	private boolean containVars(IParam param) {
		if (param == null)
			return false;
		
		if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			String expStr = exp.toString();
			if (expStr == null) {
				return false;
			}
			List<VarItem> list = getAllVars();
			for (VarItem var : list) {
				if (expStr.indexOf(var.getName()) != -1) {
					return true;
				}
			}
			if ((expStr.indexOf("~") != -1 || expStr.indexOf("#") != -1) && (curContext != null)) {
				return true;
			}
		} else {
			int size = param.getSubSize();
			for (int i = 0; i < size; ++i) {
				if (containVars(param.getSub(i)))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Adds each distinct variable whose name occurs in the parameter's text to the caller's list,
	 * using the same substring test as containVars but without the ~/# check.
	 */
	public void searchVarsInParam(IParam param, List<VarItem> vars) {
		if (param == null)
			return;
		
		if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			String expStr = exp.toString();
			if (expStr == null) {
				return;
			}
			List<VarItem> list = getAllVars();
			for (VarItem var : list) {
				if (expStr.indexOf(var.getName()) != -1 && !vars.contains(var)) {
					vars.add(var);
				}
			}
		} else {
			int size = param.getSubSize();
			for (int i = 0; i < size; ++i) {
				searchVarsInParam(param.getSub(i), vars);
			}
		}
	}
	
	// 将序列转成函数调用
	protected static CodeItem sequenceToCode(Sequence seq) {
		// Element types are folded with calcCommonType, and nested sequences are compiled
		// recursively. Strings are quoted and other values are written with their toString. For
		// example, [1,"x"] gives new Sequence(new Object[] { 1, "x" }) as a Sequence of Object. An
		// empty sequence gets member type Object.
		DataType ty = null;
		StringBuilder sb = new StringBuilder();
		sb.append("new Sequence(new Object[] { ");
		int len = seq.length();
		for (int i = 1; i <= len; ++i) {
			Object obj = seq.get(i);
			if ( i != 1)
				sb.append(", ");
			
			if (obj instanceof Sequence) {
				CodeItem item = sequenceToCode((Sequence)obj);
				ty = calcCommonType(ty, item.getType());
				sb.append(item);
				
			} else {
				ty = calcCommonType(ty, getObjectType(obj));
				if (obj instanceof String) {
					sb.append(toMacroString((String)obj));
				} else {
					sb.append(obj);
				}
			}
		}
		
		if (ty == null)
			ty = DataType.ObjectType;
		sb.append(" })");
		String line = sb.toString();
		return new LineItem(line, DataType.newSequenceType(ty));
	}
	
	/**
	 * Expands a cell range using single-letter columns, listed column by column. For example, A1
	 * to B2 gives A1, A2, B1, B2.
	 */
	static String[] getRange(String start, String end) {
		int sCol = start.charAt(0) - 'A';
		int eCol = end.charAt(0) - 'A';
		
		int sRow = Integer.parseInt(start.substring(1));
		int eRow = Integer.parseInt(end.substring(1));

		int total = (eCol - sCol + 1) * (eRow - sRow + 1);
		String[] result = new String[total];

		int idx = 0;
		for (int c = sCol; c <= eCol; c++) {
			char col = (char)('A' + c);
			for (int r = sRow; r <= eRow; r++) {
				result[idx++] = String.valueOf(col) + String.valueOf(r);
			}
		}
		
		return result;
	}
	
	/**
	 * A value list made only of literals is evaluated now and embedded. Otherwise the separator
	 * decides the form: '\0' wraps a single expression, ',' compiles each element, and ':' expands
	 * a cell range. Any other separator throws.
	 */
	private CodeItem parseValueList(ValueList node) throws ParseNodeException {
		IParam param = node.getParam();
		if (isConstValue(param)) {
			CodeItem item = sequenceToCode((Sequence)node.calculate(null));
			String line = item.toString();
			return new LineItem(line, item.getType());
		} else {
			char type = param.getType();
			if (type == '\0') {
				Expression exp = param.getLeafExpression();
				CodeItem item = parse(exp.getHome());
				DataType ty = item.getType();
				String line = String.format("new Sequence(new Object[]{%s})", item);
				return new LineItem(line, DataType.newSequenceType(ty));
			} else if (type == ',') {
				int size = param.getSubSize();
				DataType ty = null;
				String line = "new Sequence(new Object[]{";
				for (int i = 0; i < size; ++i) {
					IParam sub = param.getSub(i);
					if (sub == null) {
						// An empty element makes the element type Object. Any later calcCommonType
						// with Object stays Object, so the whole list is typed as Object.
						line += "null, ";
						ty = DataType.ObjectType;
					} else if (sub.isLeaf()) {
						Expression exp = sub.getLeafExpression();
						CodeItem item = parse(exp.getHome());
						line += item.toString() + ",";
						ty = calcCommonType(ty, item.getType());
						
					} else {
						throw new ParseNodeException(node.toString());
					}
				}
				line += "})";
				return new LineItem(line, DataType.newSequenceType(ty));
			} else if (type == ':') {
				String start = param.getSub(0).getLeafExpression().toString();
				String end = param.getSub(1).getLeafExpression().toString();
				
				// A cell in the range that is not yet a known variable is registered as a cell.
				String[] cells = getRange(start, end);
				
				DataType ty = null;
				String line = "new Sequence(new Object[]{";
				for (int i = 0, size = cells.length; i < size; ++i) {
					CodeItem item = getVar(cells[i]);
					if (item == null) {
						VarItem vi = new VarItem(cells[i], null);
						vi.setCell(true);
						item = addVar(vi);
					}
					line += item.toString() + ",";
					ty = calcCommonType(ty, item.getType());
				}
				line += "})";
				
				return new LineItem(line, DataType.newSequenceType(ty));
			} else {
				throw new ParseNodeException(node.toString());
			}
		}
		
	}
	
	/**
	 * Flattens a parameter tree into parallel lists of item code and separators. Bare symbols are
	 * kept as plain names without being registered. A separator is added after every
	 * sub-parameter, so for a;b,c the items are a, b, c and the separators are ';', ',', ',', ';'.
	 */
	private void splitParam(IParam param, List<Character> seps, List<String> items) throws ParseNodeException {
		if (param == null)
			return;
		
		if (!param.isLeaf()) {
			int size = param.getSubSize();
			char sep = param.getType();
			for (int i = 0; i < size; ++i) {
				IParam sub = param.getSub(i);
				if (sub == null) {
					items.add("null");
					seps.add(sep);
				} else {
					splitParam(sub, seps, items);
					seps.add(sep);
				}
			}
		} else {
			Node node = param.getLeafExpression().getHome();
			if (node instanceof UnknownSymbol) {
				items.add(getVarName((UnknownSymbol) node));
			} else {
				items.add(parse(node).toString());
			}
		}
	}
	
	/**
	 * Falls back to running a function by name at run time through FunctionExecutor, wrapped in a
	 * generated helper funName__id whose result is cast to returnType. Without variables in the
	 * parameters, the parameter text itself is passed and the helper takes no arguments beyond
	 * left. Otherwise each split item becomes an argument obj0, obj1 and so on, with the
	 * separators in a char[] constant. For example, items x and y give f__8(x,y).
	 */
	protected CodeItem parseFunctionToGeneric(Function node, CodeItem left, String funName, DataType returnType, NodeParser parser) throws ParseNodeException {
		IParam param = node.getParam();
		String option = toMacroString(node.getOption());
		
		String sepStr = "null";
		List<Character> seps = new ArrayList<Character>();
		List<String> items = new ArrayList<String>();
		
		// Only the case with a left side and no parameter uses this to choose the overload without
		// an option.
		boolean optionNull = option.equals("null");
		// A null parameter is handled by the general branch below.
		if (param != null && !containVars(param)) {
			String paramStr = toMacroString(node.getParamString());
			String line;
			
			if (left == null) {
				line = String.format("FunctionExecutor.calculateFN(\"%s\", %s, %s)", funName, option, paramStr);
			} else {
				line = String.format("FunctionExecutor.calculateMFN(%s, \"%s\", %s, %s)", "left", funName, option, paramStr);
			}
			
			// The helper name and its key in funCodeMap come from the parser argument's pool.
			int seq = parser.constPool.generateNextId();
			String tempFunName = funName + "__" + seq;
			String funStr;
			
			if (left == null) {
				funStr = String.format("private static %s %s(){return (%s) %s;}", returnType, tempFunName, returnType, line);
			} else {
				funStr = String.format("private static %s %s(Object left){return (%s) %s;}", returnType, tempFunName, returnType, line);
			}
			
			parser.funCodeMap.put(tempFunName, new LineItem(funStr));
			
			if (left == null) {
				line = tempFunName + "()";
			} else {
				line = tempFunName + "(" + left + ")";
			}
			
			return new LineItem(line, returnType);
		} else {
			splitParam(param, seps, items); 
			// With no separators, sepStr stays the literal null.
			if (seps.size() > 0) {
				int size = seps.size();
				char[] sepArr = new char[size];
				for (int i = 0; i < size; ++i) {
					sepArr[i] = seps.get(i);
				}
				sepStr = generateCharArrConstVar(sepArr);
			}
			
			String objStr = "";
			String objStr2 = "null";
			// objStr holds the caller's argument code, and objStr2 the matching parameter names.
			if (items.size() > 0) {
				objStr = String.join(",", items);
				objStr2 = "";
				for (int i = 0; i < items.size(); ++i) {
					if (i == 0) {
						objStr2 += "obj" + i; 
					} else {
						objStr2 += ",obj" + i; 
					}
				}
			}
			
			String line;
			if (left == null) {
				if (param == null) {
					line = String.format("FunctionExecutor.calculateFN(\"%s\", %s)", funName, option);
				} else {
					line = String.format("FunctionExecutor.calculateFN(\"%s\", %s, %s, %s)", funName, option, sepStr, objStr2);
				}
			} else {
				if (param == null) {
					if (!optionNull) {
						line = String.format("FunctionExecutor.calculateMFN(%s, \"%s\", %s)", "left", funName, option);
					} else {
						line = String.format("FunctionExecutor.calculateMFN(%s, \"%s\")", "left", funName);
					}
				} else {
					line = String.format("FunctionExecutor.calculateMFN(%s, \"%s\", %s, %s, %s)", "left", funName, option, sepStr, objStr2);
				}
			}
			
			int seq = parser.constPool.generateNextId();
			String tempFunName = funName + "__" + seq;
			
			
			String tempParam = "";
			for (int i = 0; i < items.size(); ++i) {
				if (i != 0) {
					tempParam += ",";
				}
				tempParam += "Object obj" + i;
			}
			
			String funStr;
			if (left == null) {
				funStr = String.format("private static %s %s(%s){return (%s) %s;}", returnType, tempFunName, tempParam, returnType, line);
			} else {
				// The leading comma joins the obj parameters after left.
				if (tempParam.length() > 0) {
					tempParam = "," + tempParam;
				}
				funStr = String.format("private static %s %s(Object left %s){return (%s) %s;}", returnType, tempFunName, tempParam, returnType, line);
			}
			
			parser.funCodeMap.put(tempFunName, new LineItem(funStr));
			if (left == null) {
				line = tempFunName + "(" + objStr + ")";
			} else {
				if (objStr.length() > 0) {
					objStr = "," + objStr;
				}
				line = tempFunName + "(" + left + objStr + ")";
			}
			
			return new LineItem(line, returnType);
		}
		
	}
	
	/**
	 * Entry point for compiling one cell's node. cell must be set before parsing, because addVar
	 * and CurrentCell read it. If setRetry(true) was called during the first parse, the node is
	 * parsed again and the flag cleared, so at most one retry happens per call.
	 */
	public CodeItem compileNode(Node node, PgmNormalCell cell) throws ParseNodeException {
		this.cell = cell;
		CodeItem item = parse(node);
		// 编译原表达式类型错误时，使用调整后的类型进行编译
		if (retry) {
			item = parse(node);
			retry = false;
		}
		return item;
	}
	
	public void setRetry(boolean b) {
		retry = b;
	}
}
