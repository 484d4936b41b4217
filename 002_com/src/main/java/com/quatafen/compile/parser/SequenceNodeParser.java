/*
 * Turns sequence member-function nodes from a parsed expression into lines of generated Java
 * source. Each line is returned as a CodeItem that carries its text and an inferred DataType.
 * parseNode is the single public entry: it picks a per-function method by the node's concrete
 * class, and any other SequenceFunction goes to parseCommon. Every method gets the
 * already-translated left operand and the NodeParser. It reads the node's parameter tree and
 * option string, then formats a call, hands typed special cases to CodeMaker, or delegates to
 * parser.parseFunctionToGeneric with a chosen return type. Some paths change parser state: they
 * retype variables, and they push and pop scopes or current contexts around nested parsing.
 */
package com.quatafen.compile.parser;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.CurContext;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.StructType;
import com.quatafen.compile.VarItem;
import com.quatafen.expression.Constant;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.SequenceFunction;
import com.quatafen.expression.mfn.sequence.Align;
import com.quatafen.expression.mfn.sequence.Avg;
import com.quatafen.expression.mfn.sequence.Concat;
import com.quatafen.expression.mfn.sequence.Conj;
import com.quatafen.expression.mfn.sequence.Count;
import com.quatafen.expression.mfn.sequence.Delete;
import com.quatafen.expression.mfn.sequence.Derive;
import com.quatafen.expression.mfn.sequence.Group;
import com.quatafen.expression.mfn.sequence.Groups;
import com.quatafen.expression.mfn.sequence.Id;
import com.quatafen.expression.mfn.sequence.Insert;
import com.quatafen.expression.mfn.sequence.Len;
import com.quatafen.expression.mfn.sequence.MGet;
import com.quatafen.expression.mfn.sequence.Max;
import com.quatafen.expression.mfn.sequence.Maxp;
import com.quatafen.expression.mfn.sequence.Merge;
import com.quatafen.expression.mfn.sequence.Min;
import com.quatafen.expression.mfn.sequence.New;
import com.quatafen.expression.mfn.sequence.PMin;
import com.quatafen.expression.mfn.sequence.PSeg;
import com.quatafen.expression.mfn.sequence.PSelect;
import com.quatafen.expression.mfn.sequence.PSort;
import com.quatafen.expression.mfn.sequence.PTop;
import com.quatafen.expression.mfn.sequence.Pos;
import com.quatafen.expression.mfn.sequence.RecordValue;
import com.quatafen.expression.mfn.sequence.Run;
import com.quatafen.expression.mfn.sequence.Rvs;
import com.quatafen.expression.mfn.sequence.Select;
import com.quatafen.expression.mfn.sequence.Sort;
import com.quatafen.expression.mfn.sequence.Step;
import com.quatafen.expression.mfn.sequence.Sum;
import com.quatafen.expression.mfn.sequence.To;
import com.quatafen.expression.mfn.sequence.Top;
import com.quatafen.expression.mfn.sequence.Union;
import com.quatafen.resources.EngineMessage;

/**
 * 后缀为函数的解析类
 *
 */
public class SequenceNodeParser {
	
	/**
	 * A parameter is required, and a missing one raises RQException. The result type is a sequence
	 * whose member type is the left operand's whole type, so a Sequence on the left yields a
	 * sequence of sequences.
	 */
	private static CodeItem parseAlign(NodeParser parser, Align node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		if(param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("align" + mm.getMessage("function.missingParam"));
		}
		
		return parser.parseFunctionToGeneric(node, left, "align", DataType.newSequenceType(left.getType()), parser);
	}
	
	private static CodeItem parsePMin(NodeParser parser, PMin node,
			CodeItem left) throws ParseNodeException {
		// Only the parameterless form is supported. It emits "pmin(<left>)" typed int, and any
		// parameter raises ParseNodeException carrying the node's text.
		IParam param = node.getParam();
		if(param == null) {
			String line = "pmin(" + left + ")";
			return new LineItem(line, new DataType("int"));
		}else {
			throw new ParseNodeException(node.toString());
		}
	}
	
	private static CodeItem parseSelect(NodeParser parser, Select node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		// The option is converted once and reused by the three emitted select calls.
		String option = NodeParser.toMacroString(node.getOption());
		String line;
		if (param == null) {
			line = String.format("SequenceLib.select(%s, %s, ctx)", left, option);
		} else if(!param.isLeaf()){
			// (f,v:f1,v1,...)形式合并为一个 f1==v1 && f2==v2... 的过滤表达式
			ParamInfo2 pi = ParamInfo2.parse(param, "select", true, true);
			String []exps1 = pi.getExpressionStrs1();
			String []exps2 = pi.getExpressionStrs2();
			StringBuilder sb = new StringBuilder();
			for (int i = 0, size = exps1.length; i < size; i++) {
				if(i > 0) {
					sb.append(" && ");
				}
				sb.append(exps1[i]).append("==").append(exps2[i]);
			}
			// The filter text is not written into the call directly: it goes through
			// generateExpressionConstVar, and the returned string is what the call receives.
			String expStr = parser.generateExpressionConstVar(sb.toString());
			line = String.format("SequenceLib.select(%s, %s, %s, ctx)", left, expStr, option);
		}else {
			// Tables and record-typed sequences get specialised code from CodeMaker, which is
			// returned as is. The check on the member type keeps sequences of unknown members out
			// of the record path.
			if(left.getType().isType("Table")) {
				return CodeMaker.generateTableSelect(parser, left, param.getLeafExpression());
			}
			if(left.getType().isType("Sequence") && left.getType().getMemberType() != null && left.getType().getMemberType().isType("BaseRecord")) {
				return CodeMaker.generateSequenceSelect(parser, left, param.getLeafExpression());
			}
			String expStr = parser.generateExpressionConstVar(param.getLeafExpression().toString());
			// Fallback path: the left value is cast to Sequence so that SequenceLib.select
			// receives it whatever its static type.
			line = String.format("SequenceLib.select(%s, %s, %s, ctx)", left.cast("Sequence"), expStr, option);
		}
		// Filtering keeps the element type, so the result reuses the left operand's type.
		return new LineItem(line,left.getType());
	}
	
	private static CodeItem parseSum(NodeParser parser, Sum node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		
		// 左值是变量且不是序列或表时，把变量类型改为序列
		if(left instanceof VarItem && !left.getType().isType("Sequence") && !left.getType().isType("Table")) {
			parser.setVarType(((VarItem)left).getName(), DataType.newSequenceType());
		}
		
		if (param == null){
			String line = left.cast().toString() + ".sum()";
			// With no parameter the member type passes through DataType.ifIntToLong before it
			// becomes the result type.
			DataType type = DataType.ifIntToLong(left.getType().getMemberType());
			return new LineItem(line,type,DataType.ObjectType);
		}else if(param.isLeaf()){
			Expression exp = param.getLeafExpression();
			return CodeMaker.generateSequenceSum(parser, left, exp);
		}
		MessageManager mm = EngineMessage.get();
		throw new ParseNodeException("sum" + mm.getMessage("function.invalidParam"));
	}
	
	private static CodeItem parseLen(NodeParser parser, Len node,
			CodeItem left) throws ParseNodeException {
		// Parameters are never inspected here. The left value is always cast to Sequence, and the
		// result is a nullable int.
		String line = "SequenceLib.len("+left.cast("Sequence")+")";
		return new LineItem(line, DataType.IntTypeNullable);
	}
	
	private static CodeItem parseUnion(NodeParser parser, Union node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		// With no parameter, union is called on the left value itself. With one expression, the
		// left value is first mapped through CodeMaker.generateCalc and union is applied to that
		// result. Both keep the left type.
		if (param == null) {
			return new LineItem(String.format("%s.union(%s)", left, option), left.getType());
		}else if(param.isLeaf()){
			Expression exp = param.getLeafExpression();
			CodeItem leftItem = CodeMaker.generateCalc(parser, left, exp);
			return new LineItem(String.format("%s.union(%s)", leftItem, option), left.getType());
		}
		MessageManager mm = EngineMessage.get();
		throw new RQException("union" + mm.getMessage("function.invalidParam"));
	}
	
	private static CodeItem parseInsert(NodeParser parser, Insert node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		// Exactly two sub-parameters are needed. The first is a position and the second is the
		// value to insert, and only the value is mandatory. A null param is not checked here.
		if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("insert" + mm.getMessage("function.invalidParam"));
		}
		
		CodeItem val;
		IParam sub = param.getSub(1);
		if (sub == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("insert" + mm.getMessage("function.invalidParam"));
		}
		
		// The value is parsed before the position, so its code is generated first.
		val = parser.parse(sub.getLeafExpression().getHome());
		
		sub = param.getSub(0);
		String line;
		if (sub != null) {
			CodeItem obj = parser.parse(sub.getLeafExpression().getHome());
			// The position is forced to int with cast("int").
			line = String.format("SequenceLib.insert(%s,%s,%s,%s)", left, obj.cast("int"), val, option);
		} else {
			// With no position, String.format writes the literal text "null" into the call, e.g.
			// "SequenceLib.insert(s,null,v,opt)".
			line = String.format("SequenceLib.insert(%s,%s,%s,%s)", left, null, val, option);
		}
		return new LineItem(line, left.getType());
	}
	
	private static CodeItem parseMax(NodeParser parser, Max node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		// Both short forms type the result by the left operand's member type. With an expression,
		// the members are first mapped through CodeMaker.generateCalc.
		if(param == null) return new LineItem(left.toString()+".max()",left.getType().getMemberType(),DataType.ObjectType);
		if(param.isLeaf()){
			Expression exp = param.getLeafExpression();
			CodeItem leftItem = CodeMaker.generateCalc(parser, left, exp);
			return new LineItem(leftItem.toString()+".max()",left.getType().getMemberType(),DataType.ObjectType);
		}
		// Two-part form: the second part is the count expression and must be present, while the
		// first part is optional.
		if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("max" + mm.getMessage("function.invalidParam"));
		}
		
		IParam param0 = param.getSub(0);
		IParam param1 = param.getSub(1);
		
		if (param1 == null) {
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("max" + mm.getMessage("function.invalidParam"));
		}
		
		String countExpStr = parser.generateExpressionConstVar(param1.getLeafExpression().toString());
		if (param0 == null) {
			// 不带参数
			String line = String.format("%s.max(%s)", left, countExpStr);
			return new LineItem(line,  left.getType().getMemberType(), DataType.ObjectType);
		} else {
			// 带参数
			Expression exp = param0.getLeafExpression();
			String expStr = parser.generateExpressionConstVar(exp.toString());
			// With a first part, each member is evaluated through calc with option "o", and
			// max(count) is applied to the results.
			String line = String.format("%s.calc(%s, \"o\", ctx).max(%s)", left, expStr, countExpStr);
			return new LineItem(line,  left.getType().getMemberType(), DataType.ObjectType);
		}
	}
	
	private static CodeItem parseMin(NodeParser parser, Min node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		// Unlike max, the single-expression form here does not use CodeMaker. It emits calc with
		// option "o" followed by a parameterless min().
		if(param == null) return new LineItem(left.toString()+".min()",left.getType().getMemberType(),DataType.ObjectType);
		if(param.isLeaf()){
			Expression exp = param.getLeafExpression();
			String expStr = parser.generateExpressionConstVar(exp.toString());
			String line = String.format("%s.calc(%s, \"o\", ctx).min()", left, expStr);
			return new LineItem(line,  left.getType().getMemberType(),DataType.ObjectType);
		}
		// Same two-part rules as max: the count (second part) is required, and the expression
		// (first part) is optional.
		if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("min" + mm.getMessage("function.invalidParam"));
		}
		
		IParam param0 = param.getSub(0);
		IParam param1 = param.getSub(1);
		
		if (param1 == null) {
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("min" + mm.getMessage("function.invalidParam"));
		}
		
		String countExpStr = parser.generateExpressionConstVar(param1.getLeafExpression().toString());
		if (param0 == null) {
			// 不带参数
			String line = String.format("%s.min(%s)", left, countExpStr);
			return new LineItem(line,  left.getType().getMemberType(), DataType.ObjectType);
		} else {
			// 带参数
			Expression exp = param0.getLeafExpression();
			String expStr = parser.generateExpressionConstVar(exp.toString());
			String line = String.format("%s.calc(%s, \"o\", ctx).min(%s)", left, expStr, countExpStr);
			return new LineItem(line,  left.getType().getMemberType(), DataType.ObjectType);
		}
	}
	
	private static CodeItem parseMGet(NodeParser parser, MGet node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		// Single-argument form. The result is one member, so the member type is made nullable; an
		// unknown member type stays null.
		if (param.isLeaf()) {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			
			String line = String.format("SequenceLib.MGet(%s, %s, %s)", left, obj, option);
			DataType type = left.getType().getMemberType();
			type = type == null ? null : DataType.toNullable(type);
			return new LineItem(line, type, DataType.ObjectType);
			
		} else if (param.getType() == ':') {
			int subSize = param.getSubSize();
			if (subSize != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("m" + mm.getMessage("function.invalidParam"));
			}
			
			IParam sub0 = param.getSub(0);
			IParam sub1 = param.getSub(1);
			CodeItem obj0 = LineItem.NULL;
			CodeItem obj1 = LineItem.NULL;
			if (sub0 != null) {
				obj0 = parser.parse(sub0.getLeafExpression().getHome());
			}
			if (sub1 != null) {
				obj1 = parser.parse(sub1.getLeafExpression().getHome());
			}
			String line = String.format("SequenceLib.MGet(%s, %s, %s, %s)", left, obj0, obj1, option);
			return new LineItem(line, left.getType());
		} else {
			throw new ParseNodeException();
		}
	}
	
	private static CodeItem parseNew(NodeParser parser, New node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		ParamInfo2 pi = ParamInfo2.parse(param, "new", false, false);
		Expression []exps = pi.getExpressions1();
		String []names = pi.getExpressionStrs2();
		// Each column with an empty or null name, but with an expression, takes the field name the
		// expression reports.
		int colCount = names.length;
		for (int i = 0; i < colCount; ++i) {
			// 表达式有字段名，但name无字段名，设置表达式的字段名
			if ((names[i] == null || names[i].length() == 0) && exps[i] != null) {
				names[i] = exps[i].getFieldName();
			}
		}
		// CodeMaker is tried first for Sequence and Table operands. A null result from it falls
		// through to the generic newTable call.
		if(left.getType().isType("Sequence")) {
			CodeItem item = CodeMaker.generateSequenceNew(parser, left, names, exps);
			if(item != null) {
				return item;
			}
		}else if(left.getType().isType("Table")) {
			CodeItem item = CodeMaker.generateTableNew(parser, left, names, exps);
			if(item != null) {
				return item;
			}
		}
		String result1 = parser.generateExpArrConstVar(pi.getExpressionStrs1());
		String result2 = parser.generateStrArrConstVar(names);
		String opt = NodeParser.toMacroString(node.getOption());
		String line = String.format("%s.newTable(%s, %s, %s, ctx)", left, result2, result1, opt);
		// The generic path knows no column types, so the result is a table type built without a
		// structure.
		return new LineItem(line, DataType.newTableType());
	}
	
	private static CodeItem parseDerive(NodeParser parser, Derive node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String opt = node.getOption();
		Expression []exps = null;
		String []names = null;
		ParamInfo2 pi = null;
		if (param != null) {
			pi = ParamInfo2.parse(param, "derive", false, false);
			exps = pi.getExpressions1();
			names = pi.getExpressionStrs2();
			
			// The CodeMaker shortcut is tried only when there is no option or the option is
			// exactly "o". Other options always use the generic derive call below.
			if (opt == null || opt.equals("o")) {
				CodeItem item = CodeMaker.generateSequenceDerive(parser, left, names, exps, opt);
				if(item != null) {
					return item;
				}
			}
		}
		
		String preLine = "";
		DataType returnType = null;
		if (names != null) {
			DataType []types = new DataType[exps.length];
			for (int i = 0; i < exps.length; i++) {
				// One type is inferred per derived column. A missing expression gives Object, a
				// constant gives the type of its value, and anything else is parsed to read its
				// type.
				if (exps[i] == null) {
					types[i] = DataType.ObjectType;
				} else {
					// 表达式是常量，按照计算结果的类型赋值
					if (exps[i].getHome() instanceof Constant) {
						Object obj = ((Constant) exps[i].getHome()).getValue();
						types[i] = NodeParser.getObjectType(obj);
					} else {
						// The expression is parsed in a fresh scope that holds the left
						// structure's fields as variables. The pop must follow, or those fields
						// would stay visible to later parsing.
						parser.pushStack();
						if (left.getType().getStructType() != null) {
							parser.addVars(left.getType().getStructType().getFieldVars());
						}
						CodeItem curItem = parser.parse(exps[i].getHome());
						// Each outer variable the expression references gets a ctx.setParamValue
						// statement in preLine. preLine grows across columns, so a variable used
						// by two columns is set twice.
						if(parser.parentVars.size() > 0) {
							for (String var : parser.parentVars.keySet()) {
								preLine += String.format("ctx.setParamValue(\"%s\", %s);",var, var);
							}
						}
						parser.popStack();
						types[i] = curItem.getType();
					}
				}
			}
			
			// 计算派生后的结构：原字段加上派生字段及其类型
			if(left.getType().getStructType() != null) {
				String []arr = left.getType().getStructType().getFieldNames();
				String []newNames = new String[arr.length + names.length];
				System.arraycopy(arr, 0, newNames, 0, arr.length);
				System.arraycopy(names, 0, newNames, arr.length, names.length);
				
				DataType []arr1 = left.getType().getStructType().getFieldTypes();
				DataType []newTypes = new DataType[arr1.length + types.length];
				System.arraycopy(arr1, 0, newTypes, 0, arr1.length);
				System.arraycopy(types, 0, newTypes, arr1.length, types.length);
				
				StructType structType = new StructType(newNames, newTypes, parser);
				returnType = DataType.newTableType(structType);
			}else {
				returnType = DataType.newTableType(null);
			}
			
			// Any option containing "o" retypes the left item, and the parser's record of a
			// variable, to the derived table, so later references see the new fields.
			if (opt != null && opt.indexOf("o") != -1) {
				left.setType(returnType);
				if(left instanceof VarItem) {
					parser.setVarType(((VarItem)left).getName(), returnType);
				}
			}
		}
		
		// Without parameters nothing was derived, so the left type is kept and null is passed to
		// both array generators.
		if(param == null) returnType = left.getType(); 
		
		String result1;
		String result2;
		if(param == null) {
			result1 = parser.generateExpArrConstVar(null);
			result2 = parser.generateStrArrConstVar(null);
		}else {
			result1 = parser.generateExpArrConstVar(pi.getExpressionStrs1());
			result2 = parser.generateStrArrConstVar(names);
		}
		opt = NodeParser.toMacroString(node.getOption());
		String line = String.format("%s.derive(%s, %s, %s, ctx)", left, result2, result1, opt);
		LineItem item = new LineItem(line, returnType);
		// The assignment statements collected above go out as a pre-item. This is an empty line
		// when no outer variables were used.
		item.setPreItem(new LineItem(preLine));
		return item;
	}
	
	private static CodeItem parsePos(NodeParser parser, Pos node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		DataType retType;
		String typeStr;
		// Option "a" returns every position as a sequence of int. Otherwise a single nullable
		// Integer is returned, and the matching cast text is prefixed to the call.
		if (option != null && option.indexOf('a') != -1) {
			retType = DataType.newSequenceType("int"); // 返回序列
			typeStr = "(Sequence)";
		} else {
			retType = DataType.IntTypeNullable;
			typeStr = "(Integer)";
		}
		// The cast prefix binds tighter than the call, so a compound left expression may need
		// parentheses for the cast to apply to the pos result.
		String leftStr = NodeParser.checkIfNeedParentheses(left);
		if (param.isLeaf()) {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			
			String line = String.format("%s%s.pos(%s, %s)", typeStr, leftStr, obj, option);
			return new LineItem(line, retType);
		} else if (param.getSubSize() == 2){
			IParam sub0 = param.getSub(0);
			IParam sub1 = param.getSub(1);
			if (sub0 == null || sub1 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("pos" + mm.getMessage("function.invalidParam"));
			}
			
			
			// The second part is the start position, and it is parsed before the searched value. A
			// non-int type is converted with ((Number)x).intValue().
			CodeItem posVal = parser.parse(sub1.getLeafExpression().getHome());
			String posStr;
			if (!posVal.getType().isType("int")) {
				// 强制转Integer
				posStr = "((Number)" + posVal + ")." + "intValue()";
			} else {
				posStr = posVal.toString();
			}
			CodeItem val = parser.parse(sub0.getLeafExpression().getHome());
			
			String line = String.format("%s%s.pos(%s, %s, %s)", typeStr, leftStr, val, posStr, option);
			return new LineItem(line, retType);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("pos" + mm.getMessage("function.invalidParam"));
		}
	}

	private static CodeItem parsePSelect(NodeParser parser, PSelect node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		// Any option sends the call to the generic path with an Object result, before the
		// parameter is even looked at.
		if (node.getOption() != null) {
			return parser.parseFunctionToGeneric(node, left, "pselect", DataType.ObjectType, parser);
		}
		if (param == null) {
			String option = NodeParser.toMacroString(node.getOption());
			// With no parameter, null is passed as the condition and the result is typed as a
			// sequence of int positions.
			String line = String.format("(Sequence)%s.pselect(null, %s, ctx)", left, option);
			return new LineItem(line, DataType.newSequenceType("int"));
		}
		if(param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			return CodeMaker.generateSequencePSelect(parser, left, exp);
		}
		return parser.parseFunctionToGeneric(node, left, "pselect", DataType.ObjectType, parser);
	}
	
	private static CodeItem parseStep(NodeParser parser, Step node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		CodeItem interval;
		CodeItem seqs;
		// The first part is the interval, and every following part is a position inside each
		// interval. A missing part raises RQException.
		if (!param.isLeaf()) {
			IParam sub = param.getSub(0);
			if (sub == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("step" + mm.getMessage("function.invalidParam"));
			}
			
			CodeItem obj = parser.parse(sub.getLeafExpression().getHome());
			if (obj.getType().isType("int")) {
				interval = obj;
			} else {
				interval = new LineItem("((Number)" + obj + ")." + "intValue()");
			}
			
			int size = param.getSubSize();
			// For example, step(3,1,2) gives interval 3 and "new int[]{1,2,}". The trailing comma
			// is legal in a Java array initializer.
			String seqsStr = "new int[]{";
			for (int i = 1; i < size; i++) {
				sub = param.getSub(i);
				if (sub == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("step" + mm.getMessage("function.invalidParam"));
				}
				
				obj = parser.parse(sub.getLeafExpression().getHome());
				if (obj.getType().isType("int")) {
					seqsStr += obj + ",";
				} else {
					seqsStr += "((Number)" + obj + ")." + "intValue()" + ",";
				}
			}
			seqsStr += "}";
			
			seqs = new LineItem(seqsStr);
		} else {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			if (obj.getType().isType("int")) {
				interval = obj;
			} else {
				interval = new LineItem("((Number)" + obj + ")." + "intValue()");
			}
			// A single argument is only the interval, and the positions default to {1}.
			seqs = new LineItem("new int[]{1}");
		}
		
		// An int or Integer left operand is first turned into a sequence with FunLib.To. The
		// result then takes that sequence type, because left is reassigned before the return.
		if(left.getType().isType("int") || left.getType().isType("Integer")) {
			// 左值是整数时先转成序列
			left = new LineItem("FunLib.To("+left+")", DataType.newSequenceType(left.getType()));
		}
		
		return new LineItem(String.format("%s.step(%s, %s)", left, interval, seqs), left.getType());
	}
	
	private static CodeItem parseTo(NodeParser parser, To node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		
		// With no parameter, the left value is wrapped in a new Sequence and keeps its type. Any
		// parameter uses the generic path.
		if(param == null) {
			return new LineItem("new Sequence(" + left + ")", left.getType());
		}
		return parser.parseFunctionToGeneric(node, left, "to", left.getType(), parser);
	}
	
	private static CodeItem parseConcat(NodeParser parser, Concat node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		// The default separator is the macro form of an empty string, used when no parameter is
		// given.
		String sep = NodeParser.toMacroString("");
		if (param != null) {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			if (obj.getType().isType("String")) {
				sep = obj.toString();
			} else if (obj.getType().isType("Sequence")) {
				String lens = "((Sequence)" + obj + ").toIntArray()";
				String line = String.format("com.quatafen.expression.mfn.sequence.concat(%s, %s, %s)", left, lens, option);
				return new LineItem(line, DataType.StringType);
			} else {
				// Any argument type other than String or Sequence raises paramTypeError.
				MessageManager mm = EngineMessage.get();
				throw new RQException("concat" + mm.getMessage("function.paramTypeError"));
			}
		}
		
		String line = String.format("(%s).toString(%s, %s)", left, sep, option);
		return new LineItem(line, DataType.StringType);
	}
	
	private static CodeItem parseCount(NodeParser parser, Count node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			// A bare count() is typed as a non-nullable int, unlike len.
			String line = String.format("%s.count()", left);
			return new LineItem(line, DataType.IntType);
		} else if (param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			return CodeMaker.generateSequenceCount(parser, left, exp);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("count" + mm.getMessage("function.invalidParam"));
		}
	}
	
	private static CodeItem parseId(NodeParser parser, Id node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		if (param == null) {
			return new LineItem(String.format("%s.id(%s)", left, option), left.getType());
		}
		
		DataType curType = left.getType().getMemberType();
		// Parameters are parsed inside a sequence context named "src" with the member type, so
		// member references in them resolve against the left sequence's elements.
		CurContext cur = CurContext.newSequenceCurItem(left.toString(), "src", null, null, curType);
		parser.pushCurContext(cur);
		// These items serve only to infer the type. The code itself comes from
		// parseFunctionToGeneric, which receives the node again.
		CodeItem []items = parser.parseParams0(param);
		parser.popCurContext();
		
		DataType returnType;
		// One parameter gives a sequence of its type. Several give a sequence of sequences.
		if (items.length == 1) {
			returnType = DataType.newSequenceType(items[0].getType());
		} else {
			returnType = DataType.newSequenceType("Sequence");
		}
		return parser.parseFunctionToGeneric(node, left, "id", returnType, parser);
	}
	
	private static CodeItem parseRecordValue(NodeParser parser, RecordValue node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		CodeItem o1;
		CodeItem o2;
		// The three accepted shapes are no parameter, one expression, or exactly two non-empty
		// parts. Missing arguments are passed as LineItem.NULL.
		if (param == null) {
			o1 = LineItem.NULL;
			o2 = LineItem.NULL;
		} else if (param.isLeaf()) {
			o1 = parser.parse(param.getLeafExpression().getHome());
			o2 = LineItem.NULL;
		} else if (param.getSubSize() == 2) {
			IParam sub1 = param.getSub(0);
			IParam sub2 = param.getSub(1);
			if (sub1 == null || sub2 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("record" + mm.getMessage("function.invalidParam"));
			}
			
			o1 = parser.parse(sub1.getLeafExpression().getHome());
			o2 = parser.parse(sub2.getLeafExpression().getHome());
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("record" + mm.getMessage("function.invalidParam"));
		}
		String line = String.format("SequenceLib.recordValue(%s, %s, %s, %s)", left, o1, o2, option);
		return new LineItem(line, left.getType(), DataType.newSequenceType());
		
	}

	private static CodeItem parseConj(NodeParser parser, Conj node,
			CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		
		Expression exp = null;
		// Only a single expression is passed on. No parameter, or a multi-part one, gives a null
		// expression to CodeMaker.generateSequenceConj.
		if (param != null && param.isLeaf()) {
			exp = param.getLeafExpression();
		}
		
		return CodeMaker.generateSequenceConj(parser, left, exp, option);
	}

	private static CodeItem parseRun(NodeParser parser, Run node, CodeItem left) throws ParseNodeException {
		IParam param = node.getParam();
		Expression []assignExps = null;
		Expression []exps;
		// With no parameter, the left item is returned unchanged and no call is emitted.
		if(param == null) return left;
		if(param.isLeaf()) {
			Expression exp = param.getLeafExpression();
			exps = new Expression[] {exp};
		}else {
			// Multi-part form: the first expression of each pair is the evaluated expression, and
			// the second goes into assignExps.
			ParamInfo2 pi = ParamInfo2.parse(param, "run", true, false);
			exps = pi.getExpressions1();
			assignExps = pi.getExpressions2();
		}
		// Only Sequence, Table and BaseRecord operands are handled, each by CodeMaker. A null from
		// CodeMaker, or any other type, ends in an RQException without a message.
		if(left.getType().isType("Sequence")) {
			CodeItem item = CodeMaker.generateSequenceRun(parser, left, exps, assignExps);
			if(item != null) {
				return item;
			}
		}else if(left.getType().isType("Table")) {
			CodeItem item = CodeMaker.generateTableRun(parser, left, exps, assignExps);
			if(item != null) {
				return item;
			}
		}else if(left.getType().isType("BaseRecord")){
			CodeItem item = CodeMaker.generateRecordRun(parser, left, exps, assignExps);
			if(item != null) {
				return item;
			}
		}
		throw new RQException();
	}
	
	private static CodeItem parseCommon(NodeParser parser, SequenceFunction node,
			CodeItem left) throws ParseNodeException {
		// 其它函数
		String option = node.getOption();
		
		DataType returnType;
		// For a Table, each group becomes a sequence of records of the table's structure. So a
		// Table yields a sequence of sequences of those records, and other types yield a sequence
		// of the left type.
		if (node instanceof Group) {
			DataType type = left.getType();
			if (type.isType("Table")) {
				DataType memberType = DataType.newRecordType(type.getStructType());
				type = DataType.newSequenceType(memberType);
			}
			returnType = DataType.newSequenceType(type);
		} else if (node instanceof Groups) {
			returnType = DataType.newTableType();
		} else if (node instanceof Sort) {
			returnType = left.getType();
		} else if (node instanceof Maxp) {
			if (option != null && option.indexOf("a") != -1) {
				returnType = left.getType();
			} else {
				returnType = left.getType().getMemberType();
			}
		} else if (node instanceof Conj) {
			returnType = left.getType();
		}else if (node instanceof Merge) {
			String funName = "merge";
			return FunctionNodeParser.parseCommonMFN(parser, node, left, funName, left.getType().getMemberType());
		}else if (node instanceof Rvs) {
			return new LineItem(left + ".rvs()", left.getType());
		}else if (node instanceof Top) {
			returnType = left.getType();
		}else if (node instanceof Insert) {
			// 表或带@n选项时按通用函数处理，否则按序列插入处理
			if(left.getType().isType("Table") || (option != null && option.indexOf('n') != -1)) {
				returnType = left.getType();
			}else {
				return parseInsert(parser, (Insert) node, left);
			}
		}else if (node instanceof Delete) {
			returnType = left.getType();
		}else if (node instanceof Avg) {
			returnType = DataType.DoubleTypeNullable;
		}else if (node instanceof PSeg) {
			returnType = DataType.IntTypeNullable;
		}else if (node instanceof PSort) {
			returnType = DataType.newSequenceType(DataType.IntTypeNullable);
		}else if (node instanceof PTop) {
			returnType = DataType.newSequenceType(DataType.IntTypeNullable);
		}else {
			throw new ParseNodeException(node.toString());
		} 
		
		return parser.parseFunctionToGeneric(node, left, node.getFunctionName(), returnType, parser);
	}
	
	public static CodeItem parseNode(NodeParser parser, SequenceFunction node,
			CodeItem left) throws ParseNodeException {
		// Specific classes are tested first. The SequenceFunction test near the end catches every
		// remaining subclass and routes it to parseCommon.
		if (node instanceof Align) {
			return parseAlign(parser, (Align) node, left);
		} else if (node instanceof PMin) {
			return parsePMin(parser, (PMin) node, left);
		} else if (node instanceof Select) {
			return parseSelect(parser, (Select) node, left);
		} else if (node instanceof Sum) {
			return parseSum(parser, (Sum) node, left);
		} else if (node instanceof Max) {
			return parseMax(parser, (Max) node, left);
		} else if (node instanceof Min) {
			return parseMin(parser, (Min) node, left);
		} else if (node instanceof MGet) {
			return parseMGet(parser, (MGet) node, left);
		} else if (node instanceof New) {
			return parseNew(parser, (New) node, left);
		} else if (node instanceof Step) {
			return parseStep(parser, (Step) node, left);
		} else if (node instanceof Pos) {
			return parsePos(parser, (Pos) node, left);
		} else if (node instanceof To) {
			return parseTo(parser, (To) node, left);
		} else if (node instanceof Concat) {
			return parseConcat(parser, (Concat) node, left);
		} else if (node instanceof Count) {
			return parseCount(parser, (Count) node, left);
		} else if (node instanceof PSelect) {
			return parsePSelect(parser, (PSelect) node, left);
		} else if (node instanceof Len) {
			return parseLen(parser, (Len) node, left);
		} else if (node instanceof Union) {
			return parseUnion(parser, (Union) node, left);
		} else if (node instanceof Id) {
			return parseId(parser, (Id) node, left);
		} else if (node instanceof Conj) {
			return parseConj(parser, (Conj) node, left);
		} else if (node instanceof RecordValue) {
			return parseRecordValue(parser, (RecordValue) node, left);
		} else if (node instanceof Run) {
			return parseRun(parser, (Run) node, left);
		} else if (node instanceof Derive) {
			return parseDerive(parser, (Derive) node, left);
		} else if (node instanceof SequenceFunction) {
			return parseCommon(parser, node, left);
		} else {
			throw new ParseNodeException(node.toString());
		}
	}
}
