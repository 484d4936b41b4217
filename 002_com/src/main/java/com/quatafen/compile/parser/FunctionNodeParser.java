/*
 * Turns function nodes of a parsed expression tree into fragments of Java source text, each
 * wrapped in a CodeItem that carries an inferred DataType. parseNode picks a translator by the
 * node's class, and each translator calls NodeParser.parse on its arguments and pastes the
 * returned text into a call such as FunLib.xxx(...) or into a Java ?: chain. Function types not
 * listed in parseNode go to MathNodeParser and then to parseCommon, which picks a return type and
 * hands off to the parser's generic path. The func, call, env, cell-set and M F N translators
 * compile bodies into private static helper methods stored in the parser's funCodeMap. They push
 * the parser's variable stack before each nested compile and pop it after.
 */
package com.quatafen.compile.parser;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.NormalCell;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.compile.AssignItem;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.CompilerUtil;
import com.quatafen.compile.ConstItem;
import com.quatafen.compile.CurContext;
import com.quatafen.compile.DataType;
import com.quatafen.compile.FunCodeItem;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.StructType;
import com.quatafen.compile.VarItem;
import com.quatafen.dm.Context;
import com.quatafen.dm.DfxManager;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Param;
import com.quatafen.dm.ParamList;
import com.quatafen.expression.CSVariable;
import com.quatafen.expression.Constant;
import com.quatafen.expression.CurrentElement;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.expression.Move;
import com.quatafen.expression.Node;
import com.quatafen.expression.ParamInfo2;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.fn.Call;
import com.quatafen.expression.fn.Create;
import com.quatafen.expression.fn.CreateFile;
import com.quatafen.expression.fn.EnvSet;
import com.quatafen.expression.fn.Eval;
import com.quatafen.expression.fn.Func;
import com.quatafen.expression.fn.If;
import com.quatafen.expression.fn.New;
import com.quatafen.expression.fn.Output;
import com.quatafen.expression.fn.Register;
import com.quatafen.expression.fn.To;
import com.quatafen.expression.fn.algebra.Var;
import com.quatafen.expression.fn.convert.IfSequence;
import com.quatafen.expression.fn.convert.IfVariable;
import com.quatafen.expression.fn.convert.IsAlpha;
import com.quatafen.expression.fn.convert.ToAsc;
import com.quatafen.expression.fn.convert.ToChar;
import com.quatafen.expression.fn.convert.ToString;
import com.quatafen.expression.fn.convert.Typeof;
import com.quatafen.expression.fn.datetime.Day;
import com.quatafen.expression.fn.datetime.Days;
import com.quatafen.expression.fn.datetime.Interval;
import com.quatafen.expression.fn.datetime.Month;
import com.quatafen.expression.fn.datetime.Now;
import com.quatafen.expression.fn.datetime.ToDate;
import com.quatafen.expression.fn.datetime.WorkDay;
import com.quatafen.expression.fn.datetime.Year;
import com.quatafen.expression.fn.gather.Average;
import com.quatafen.expression.fn.gather.Max;
import com.quatafen.expression.fn.gather.Min;
import com.quatafen.expression.fn.math.Rand;
import com.quatafen.expression.fn.string.Fill;
import com.quatafen.expression.fn.string.Left;
import com.quatafen.expression.fn.string.Len;
import com.quatafen.expression.fn.string.Lower;
import com.quatafen.expression.fn.string.Mid;
import com.quatafen.expression.fn.string.Pos;
import com.quatafen.expression.fn.string.Right;
import com.quatafen.expression.fn.string.Upper;
import com.quatafen.resources.EngineMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds no state of its own; all shared state is in the NodeParser passed to each method, mainly
 * funCodeMap, funcParamVarsMap, constPool and the variable scope stack.
 */
public class FunctionNodeParser {

	/**
	 * An item whose type is already boolean is returned unchanged; any other item is wrapped in
	 * Variant.isTrue(...) so its text can stand as a Java condition in the ?: chains built by
	 * parseIf.
	 */
	private static CodeItem toBoolItem(CodeItem item) {
		if (item.getType().isType("boolean")) {
			return item;
		}
		return new LineItem("Variant.isTrue(" + item + ")", DataType.BooleanType);
	}
	
	/**
	 * Keeps an assignment used as a ?: operand in one piece: in the last branch of a Java
	 * conditional, an unparenthesised assignment would bind to the whole conditional instead.
	 */
	private static String handleParentheses(CodeItem item) {
		if (item instanceof AssignItem) {
			return "(" + item + ")";
		}
		return item.toString();
	}
	
	
	/**
	 * Only LineItem carries a secondary line type; for any other item this returns null, which
	 * calcLineType treats as adding nothing.
	 */
	private static DataType getLineType(CodeItem item) {
		if (item instanceof LineItem) {
			return ((LineItem)item).getLineType();
		}
		return null;
	}
	
	/**
	 * With several arguments each one is parsed and joined by commas, and the result is typed
	 * NumberType; with one argument the result takes the element type of a sequence argument, or
	 * else the argument's own type.
	 */
	private static CodeItem parseAverage(NodeParser parser, Average node)
			throws ParseNodeException {
		IParam param = node.getParam();
		CodeItem item;
		String line;
		DataType ty;
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("avg" + mm.getMessage("function.missingParam"));
		} else if (!param.isLeaf()) {
			// For avg(a,b,c) this loop builds paramStr "a,b,c", where each name is the parsed
			// item's text, giving "FunLib.avg(a,b,c)".
			int size = param.getSubSize();
			String paramStr = "";
			
			for (int i = 0; i < size; i++) {
				item = parser.parse(param.getSub(i).getLeafExpression().getHome());
				
				if (i != 0) {
					paramStr += ",";
				}
				paramStr += item;
			}

			ty = DataType.NumberType;
			line = String.format("FunLib.avg(%s)", paramStr);
		} else {
			item = parser.parse(param.getLeafExpression().getHome());
			// A non-null member type means the argument is a collection, so the average is typed
			// like its elements rather than like the collection.
			if (item.getType().getMemberType() != null) {
				ty = item.getType().getMemberType();
			} else {
				ty = item.getType();
			}
			line = String.format("FunLib.avg(%s)", item);
		}
		// ObjectType is passed as the line type, so calcLineType turns any combination that
		// includes this item into ObjectType.
		return new LineItem(line, ty, DataType.ObjectType);
		
	}
	
	/**
	 * Combines two line types. A null side yields the other, which lets a null start be seeded by
	 * the first branch; Object on either side wins; otherwise the common type is used. For example
	 * (null, int) gives int and (int, Object) gives Object.
	 */
	private static DataType calcLineType(DataType t1, DataType t2) {
		if (t1 == null) {
			return t2;
		}
		
		if (t2 == null) {
			return t1;
		}
		
		if (t1.isType("Object") || t2.isType("Object")) {
			return DataType.ObjectType;
		}

		return NodeParser.calcCommonType(t1, t2);
	}
	
	/**
	 * Handles three call shapes. A leaf param is just a boolean test. A ';' param holds
	 * condition/result pairs followed by a default. A ',' param holds either pairs ending in an
	 * implicit null, or a positional (cond, a[, b]). type collects the common type of every result
	 * branch and lineType collects their line types.
	 */
	private static CodeItem parseIf(NodeParser parser, If node)
			throws ParseNodeException {

		IParam param = node.getParam();
		CodeItem item;
		CodeItem obj;
		Node leafExp;
		IParam sub0, sub, cond;
		String line = "";
		DataType type = null;
		DataType lineType = null;
		// if(x) with no branches returns only the condition, converted to boolean.
		if (param.isLeaf()) {
			leafExp = param.getLeafExpression().getHome();
			obj = parser.parse(leafExp);
			return toBoolItem(obj);
		} else if (param.getType() == ';') {
			// The ';' form must have exactly two parts: the condition section and the default
			// result.
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("if" + mm.getMessage("function.invalidParam"));
			}

			// multi条件
			sub0 = param.getSub(0);
			if (sub0 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("if" + mm.getMessage("function.invalidParam"));
			}
			
			line = "";
			// Each pair becomes "(cond) ? result:" and the pieces are chained, so pairs (c1,r1),
			// (c2,r2) with default d give "(c1) ? r1:(c2) ? r2:d".
			if (sub0.getType() == ',') { // 多个条件式
				int size = sub0.getSubSize();
				for (int i = 0; i < size; i++) {
					sub = sub0.getSub(i);
					if (sub == null || sub.getSubSize() != 2) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("if" + mm.getMessage("function.invalidParam"));
					}
					
					cond = sub.getSub(0); // 获取条件式
					if (cond == null) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("if" + mm.getMessage("function.invalidParam"));
					}
					
					leafExp = cond.getLeafExpression().getHome();
					obj = parser.parse(leafExp);
					
					line += "(" + toBoolItem(obj) + ") ? ";

					cond = sub.getSub(1);  // 解释结果式
					if (cond != null) {
						item = parser.parse(cond.getLeafExpression().getHome());
						// type starts as null and absorbs each result's type in turn, so the chain
						// is typed by all of its branches together.
						type = NodeParser.calcCommonType(type, item.getType());
						lineType = calcLineType(lineType, getLineType(item));
						line += handleParentheses(item);
					} else {
						// A missing result emits a literal null, so type is set to ObjectType
						// before any later branches are combined with it.
						type = DataType.ObjectType;
						line += "null";
					}
					line += ":";
				}
				
				// The default after ';' is always the last operand of the chain.
				sub = param.getSub(1);
				if (sub != null) {
					item = parser.parse(sub.getLeafExpression().getHome());
					type = NodeParser.calcCommonType(type, item.getType());
					lineType = calcLineType(lineType, getLineType(item));
					line += handleParentheses(item);
				} else {
					type = DataType.ObjectType;
					line += "null";
				}

			} else { // 单个条件式
				// The single-pair form also requires two parts, giving "cond?result:default".
				if (sub0.getSubSize() != 2) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("if" + mm.getMessage("function.invalidParam"));
				}
				
				sub = sub0.getSub(0);
				if (sub == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("if" + mm.getMessage("function.invalidParam"));
				}
				
				leafExp = sub.getLeafExpression().getHome();
				obj = parser.parse(leafExp);
				obj = toBoolItem(obj);
				line = obj + "?";
				
				sub = sub0.getSub(1);
				if (sub == null) {
					type = DataType.ObjectType;
					line += "null";
				} else {
					item = parser.parse(sub.getLeafExpression().getHome());
					type = NodeParser.calcCommonType(type, item.getType());
					lineType = calcLineType(lineType, getLineType(item));
					line += handleParentheses(item);
				}
				
				line += ":";
				sub = param.getSub(1);
				if (sub == null) {
					type = DataType.ObjectType;
					line += "null";
				} else {
					item = parser.parse(sub.getLeafExpression().getHome());
					type = NodeParser.calcCommonType(type, item.getType());
					lineType = calcLineType(lineType, getLineType(item));
					line += handleParentheses(item);
				}
			}
			return new LineItem(line, type, lineType);
		} else if (param.getType() == ',') {
			int size = param.getSubSize();
			sub = param.getSub(0);
			if (sub == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("if" + mm.getMessage("function.invalidParam"));
			} else if (!sub.isLeaf()) { // 多个条件式
				for (int i = 0; i < size; i++) {
					sub = param.getSub(i);
					if (sub == null || sub.getSubSize() != 2) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("if" + mm.getMessage("function.invalidParam"));
					}
					
					cond = sub.getSub(0); // 获取条件式
					if (cond == null) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("if" + mm.getMessage("function.invalidParam"));
					}
					
					leafExp = cond.getLeafExpression().getHome();
					obj = parser.parse(leafExp);
					line += toBoolItem(obj) + "?";
					
					cond = sub.getSub(1); // 解释结果式
					if (cond != null) {
						item = parser.parse(cond.getLeafExpression().getHome());
						type = NodeParser.calcCommonType(type, item.getType());
						lineType = calcLineType(lineType, getLineType(item));
						line += item; 
					} else {
						type = DataType.ObjectType;
						line += "null";
					}
					
					line += ":";
				}

				// The chain always ends in null, so the whole expression is typed ObjectType
				// whatever its branches were, e.g. two pairs give "c1?r1:c2?r2:null".
				type = DataType.ObjectType;
				line += "null";
			} else {
				// The positional form accepts at most three parts: condition, result when true,
				// and result when false.
				if (size > 3) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("if" + mm.getMessage("function.invalidParam"));
				}

				// With two parts, a void result is a statement, so it is emitted as an if block
				// that runs only when the condition holds. Any other result becomes
				// "(cond)?value:null", and its type is made nullable to admit that null.
				if(size == 2) {
					leafExp = sub.getLeafExpression().getHome();
					obj = parser.parse(leafExp);
					CodeItem obj2 = parser.parse(param.getSub(1).getLeafExpression().getHome());
					type = obj2.getType();
					lineType = calcLineType(lineType, getLineType(obj2));
					if(type.isType("void")) {
						line = String.format("if(%s) { \n%s;\n}", toBoolItem(obj), obj2);
					} else {
						type = DataType.toNullable(type);
						line = String.format("(%s)?%s:null", toBoolItem(obj), obj2.cast());
					}
				} else {
					leafExp = sub.getLeafExpression().getHome();
					obj = parser.parse(leafExp);
					line = toBoolItem(obj) + "?";

					sub = param.getSub(1);
					if (sub == null) {
						type = DataType.ObjectType;
						line += "null";
					} else {
						item = parser.parse(sub.getLeafExpression().getHome());
						type = NodeParser.calcCommonType(type, item.getType());
						lineType = calcLineType(lineType, getLineType(item));
						line += handleParentheses(item);
					}

					line += ":";
					// A third part supplies the false branch; without one, null is emitted and
					// type becomes ObjectType.
					if (size > 2) {
						sub = param.getSub(2);
						if (sub == null) {
							type = DataType.ObjectType;
							line += "null";
						} else {
							item = parser.parse(sub.getLeafExpression().getHome());
							type = NodeParser.calcCommonType(type, item.getType());
							lineType = calcLineType(lineType, getLineType(item));
							line += handleParentheses(item);
						}
					} else {
						type = DataType.ObjectType;
						line += "null";
					}
				}
			}
			return new LineItem(line, type, lineType);
		}

		// Any separator other than ';' or ',' on a non-leaf param is rejected.
		MessageManager mm = EngineMessage.get();
		throw new RQException("if" + mm.getMessage("function.invalidParam"));
	}
	
	/**
	 * With no argument the result is a double drawn from the context's random source; a single
	 * argument becomes a call to FunLib.rand typed as a nullable int; more than one argument is
	 * rejected.
	 */
	private static CodeItem parseRand(NodeParser parser, Rand node) throws ParseNodeException {
		IParam param = node.getParam();
		String line;
		if (param == null) {
			// The emitted text refers to a ctx variable, which must be in scope wherever this line
			// is placed in the generated code.
			line = "ctx.getRandom().nextDouble()";
			return new LineItem(line, DataType.DoubleType);
		}
		
		if (param.isLeaf()) {
			CodeItem obj = parser.parse(param.getLeafExpression().getHome());
			String option = NodeParser.toMacroString(node.getOption());
			return new LineItem(String.format("FunLib.rand(%s, %s, ctx)", obj, option),
					DataType.IntTypeNullable);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("rand" + mm.getMessage("function.invalidParam"));
		}
	}
	
	private static CodeItem parseOutput(NodeParser parser, Output node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("output" + mm.getMessage("function.missingParam"));
		} 
		
		// Each argument is prefixed with a comma, so the option comes first: output(a,b) with
		// option text o gives "FunLib.output(o,a,b)".
		Expression[] exps = node.getParamExpressions("output", false);
		String paramStr = "";
		
		for (int i = 0, len = exps.length; i < len; i++) {
			Expression exp = exps[i];
			CodeItem item = parser.parse(exp.getHome());
			paramStr += "," + item;
		}
		
		String option = NodeParser.toMacroString(node.getOption());
		return new LineItem(String.format("FunLib.output(%s%s)", option, paramStr),
				DataType.ObjectType);
	}
	
	/**
	 * Only the leaf expression of the parameter is translated; the option is passed as the second
	 * argument.
	 */
	private static CodeItem parseTypeof(NodeParser parser, Typeof node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("typeof" + mm.getMessage("function.missingParam"));
		} 
		
		CodeItem item = parser.parse(param.getLeafExpression().getHome());
		String option = NodeParser.toMacroString(node.getOption());
		return new LineItem(String.format("FunLib.typeof(%s, %s)", item, option),
				DataType.StringType);
	}
	
	/**
	 * Exactly two non-null arguments are needed; the option text goes third in the emitted call
	 * and the result is typed NumberType.
	 */
	private static CodeItem parseInterval(NodeParser parser, Interval node)
			throws ParseNodeException {
		IParam param = node.getParam();
		String opt = NodeParser.toMacroString(node.getOption());

		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("interval" + mm.getMessage("function.missingParam"));
		} else if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("interval" + mm.getMessage("function.invalidParam"));
		}

		IParam sub1 = param.getSub(0);
		IParam sub2 = param.getSub(1);
		if (sub1 == null || sub2 == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("interval" + mm.getMessage("function.invalidParam"));
		}

		Expression exp1 = sub1.getLeafExpression();
		Expression exp2 = sub2.getLeafExpression();
		CodeItem item1 = parser.parse(exp1.getHome());
		CodeItem item2 = parser.parse(exp2.getHome());
		return new LineItem(String.format("FunLib.interval(%s, %s, %s)", item1, item2, opt), DataType.NumberType);
	}

	/**
	 * Builds an empty table from field names only. Names come from the identifier text of each
	 * argument; a leading '#' marks a primary key and is stripped. For create(#id,name), names are
	 * {"id","name"} and the key list is {"id"}.
	 */
	private static CodeItem parseCreate(NodeParser parser, Create node)
			throws ParseNodeException {
		IParam param = node.getParam();
		String fieldStr;
		ArrayList<String> pkList;
		
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("create" + mm.getMessage("function.missingParam"));
		}
		
		Expression[] exps = node.getParamExpressions("create", true);
		int size = exps.length;
		String[] names = new String[size];
		pkList = null;
		for (int i = 0; i < size; i++) {
			// An empty argument slot leaves its name null in the names array.
			if (exps[i] != null) {
				fieldStr = exps[i].getIdentifierName();
				if (fieldStr != null && fieldStr.length() > 0 && fieldStr.charAt(0) == '#') {
					fieldStr = fieldStr.substring(1);
					if (pkList == null) {
						pkList = new ArrayList<String>();
					}
					pkList.add(fieldStr);
				}
				names[i] = fieldStr;
			}
		}
		
		// pkNames stays null when no name starts with '#', and that null array is what is passed
		// to generateStrArrConstVar.
		String[] pkNames = null;
		if (pkList != null) {
			int count = pkList.size();
			pkNames = new String[count];
			pkList.toArray(pkNames);
		}
		
		// No values are known at creation, so every field is typed ObjectTypeFixed.
		DataType[] newTypes = new DataType[size];
		for (int i = 0; i < size; i++) {
			newTypes[i] = DataType.ObjectTypeFixed;
		}
		
		// Both arrays are turned into generated constants, and the emitted call refers to them by
		// variable name.
		String namesConst = parser.generateStrArrConstVar(names);
		String pkConst = parser.generateStrArrConstVar(pkNames);
		
		// The result's table type carries the field names and types, so later field access on it
		// can be typed.
		StructType structType = new StructType(names, newTypes, parser);
		DataType returnType = DataType.newTableType(structType);
		return new LineItem(String.format("FunLib.create(%s, %s)", namesConst, pkConst),
						returnType);
	}
	
	/**
	 * Needs exactly two argument slots; an empty slot is emitted as LineItem.NULL text rather than
	 * rejected.
	 */
	private static CodeItem parseRight(NodeParser parser, Right node)
			throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("right" + mm.getMessage("function.missingParam"));
		} else if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("right" + mm.getMessage("function.invalidParam"));
		}

		CodeItem item1;
		CodeItem item2;
		IParam sub1 = param.getSub(0);
		IParam sub2 = param.getSub(1);
		if (sub1 == null) {
			item1 = LineItem.NULL;
		} else {
			Expression exp1 = sub1.getLeafExpression();
			item1 = parser.parse(exp1.getHome());
		}
		if (sub2 == null) {
			item2 = LineItem.NULL;
		} else {
			Expression exp2 = sub2.getLeafExpression();
			item2 = parser.parse(exp2.getHome());
		}
		
		return new LineItem(String.format("FunLib.right(%s, %s)", item1, item2),
							DataType.StringType);
	}
	
	/**
	 * Accepts two or three arguments, and the third becomes LineItem.NULL when left out. Errors
	 * here are thrown as ParseNodeException rather than RQException.
	 */
	private static CodeItem parseWorkDay(NodeParser parser, WorkDay node)
			throws ParseNodeException {

		IParam param = node.getParam();
		String opt = NodeParser.toMacroString(node.getOption());

		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("workday" + mm.getMessage("function.missingParam"));
		}

		int size = param.getSubSize();
		if (size != 2 && size != 3) {
			MessageManager mm = EngineMessage.get();
			throw new ParseNodeException("workday" + mm.getMessage("function.invalidParam"));
		}

		CodeItem item1 = parser.parse(param.getSub(0).getLeafExpression().getHome());
		CodeItem item2 = parser.parse(param.getSub(1).getLeafExpression().getHome());
		// 第三个参数可省略
		CodeItem item3 = size > 2 ? parser.parse(param.getSub(2).getLeafExpression().getHome()) : LineItem.NULL;
		return new LineItem(String.format("FunLib.workDay(%s, %s, %s, %s)", item1, item2, item3, opt),
							DataType.DateType);

	}
	
	private static CodeItem parseMaxF(NodeParser parser, Max node)
			throws ParseNodeException {
		IParam param = node.getParam();
		if (param.isLeaf()) { // 单个参数
			return parser.parse(param.getLeafExpression().getHome());
		} else {
			String line;
			int size = param.getSubSize();
			// parseParams joins all arguments into one item, and its type is used as the combined
			// type ty of the result.
			CodeItem item = parser.parseParams(param, null);
			DataType ty = item.getType();
			CodeItem item0, item1;
			// Two int, long or double arguments map straight onto Math.max with the joined text.
			// Other types reparse each argument so that constants can be cast to ty before
			// FunLib.max receives them.
			if (size == 2) {
				if (ty.isType("int") || ty.isType("long") || ty.isType("double")) {
					line = String.format("Math.max(%s)", item);
					return new LineItem(line, ty);
				}
				// The two arguments are parsed a second time here, separately from the joined
				// parse above.
				item0 = parser.parse(param.getSub(0).getLeafExpression().getHome());
				item1 = parser.parse(param.getSub(1).getLeafExpression().getHome());
				if (item0 instanceof ConstItem) {
					item0 = item0.cast(ty.getTypeName());
				}
				if (item1 instanceof ConstItem) {
					item1 = item1.cast(ty.getTypeName());
				}
				line = String.format("FunLib.max(%s, %s)", item0, item1);
			} else {
				line = String.format("FunLib.max(%s)", item);
			}
			// Both FunLib.max and Math.max results are given ObjectType as their line type.
			return new LineItem(line, ty, DataType.ObjectType);
		}
	}
	
	/**
	 * Works like parseMaxF, except that constant arguments are not cast before FunLib.min is
	 * called.
	 */
	private static CodeItem parseMinF(NodeParser parser, Min node)
			throws ParseNodeException {
		IParam param = node.getParam();
		if (param.isLeaf()) { // 单个参数
			return parser.parse(param.getLeafExpression().getHome());
		} else {
			String line;
			int size = param.getSubSize();
			CodeItem item = parser.parseParams(param, null);
			DataType ty = item.getType();
			// Math.min is used only for exactly two arguments whose combined type is int, long or
			// double.
			if (size == 2) {
				if (ty.isType("int") || ty.isType("long") || ty.isType("double")) {
					line = String.format("Math.min(%s)", item);
				} else {
					line = String.format("FunLib.min(%s)", item);
				}
			} else {
				line = String.format("FunLib.min(%s)", item);
			}
			return new LineItem(line, ty, DataType.ObjectType);
		}
	}
	
	/**
	 * Builds a record, or a table when the option contains 't', from value and name pairs split by
	 * ParamInfo2. Field types follow the parsed values, and any pre-statements the values need are
	 * gathered and attached to the result.
	 */
	private static CodeItem parseNewF(NodeParser parser, New node)
			throws ParseNodeException {
		IParam param = node.getParam();
		String option = node.getOption();
		boolean isRec;
		CodeItem[] items;
		CodeItem item;
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("new" + mm.getMessage("function.missingParam"));
		} 
		
		ParamInfo2 pi = ParamInfo2.parse(param, "new", false, false);
		Expression[] exps = pi.getExpressions1();
		String[] names = pi.getExpressionStrs2();
		int colCount = names.length;
		items = new CodeItem[colCount];
		for (int i = 0; i < colCount; i++) {
			// A column without an explicit name takes the field name derived from its value
			// expression.
			if ((names[i] == null || names[i].length() == 0) && exps[i] != null) {
				names[i] = exps[i].getFieldName();
			}
			// An empty value slot stays null here, is emitted as "null" below, and is typed
			// ObjectType.
			items[i] = exps[i] == null ? null : parser.parse(exps[i].getHome());
		}
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			item = items[i];
			if (item != null) {
				sb.append(item.toString());
			} else {
				sb.append("null");
			}
			if (i < items.length - 1) {
				sb.append(",");
			}
		}
		
		// isRec is true unless the option contains 't', so a null option gives a record.
		isRec = option == null || option.indexOf('t') == -1;
		
		String itemsStr = sb.toString();
		String namesConst = parser.generateStrArrConstVar(names);

		DataType[] fieldTypes = new DataType[colCount];
		String preLine = "";
		for (int i = 0; i < colCount; i++) {
			fieldTypes[i] = items[i] == null ? DataType.ObjectType : items[i].getType();
			item = items[i];
			// 考虑WithItem参数的preItem代码
			if (item != null && item.getPreItems() != null && item.getPreItems().size() > 0) {
				// Pre-items are statements that must run before the value expression; they are
				// joined with ';' and attached to the result as a single pre-item so the caller
				// emits them first.
				for(CodeItem citem : item.getPreItems()) {
					preLine += citem.toString() + ";";
				}
			}
		}
		
		if (isRec) {
			DataType type = DataType.newRecordType(new StructType(names, fieldTypes, parser));
			String line = String.format("FunLib.NewRecord(%s, %s)", namesConst, itemsStr);
			item = new LineItem(line, type);
		} else {
			DataType type = DataType.newTableType(new StructType(names, fieldTypes, parser));
			String line = String.format("FunLib.NewTable(%s, %s)", namesConst, itemsStr);
			item = new LineItem(line, type);
		}
		
		if(preLine.length() > 0) {
			item.setPreItem(new LineItem(preLine));
		}
		return item;
	}

	/**
	 * to(n) and to(a,b) both produce an int sequence. The option is passed only in the
	 * two-argument form.
	 */
	private static CodeItem parseTo(NodeParser parser, To node)
			throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		String line;
		CodeItem o;
		if (param.isLeaf()) {
			o = parser.parse(param.getLeafExpression().getHome());
			line = String.format("FunLib.To(%s)", o);
			return new LineItem(line, DataType.newSequenceType("int"));
		} else if (param.getSubSize() == 2) {
			IParam sub1 = param.getSub(0);
			IParam sub2 = param.getSub(1);
			if (sub1 == null || sub2 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("to" + mm.getMessage("function.invalidParam"));
			}
			CodeItem o1 = parser.parse(sub1.getLeafExpression().getHome());
			CodeItem o2 = parser.parse(sub2.getLeafExpression().getHome());
			line = String.format("FunLib.To(%s, %s, %s)", o1, o2, option);
			return new LineItem(line, DataType.newSequenceType("int"));
		}
		
		MessageManager mm = EngineMessage.get();
		throw new RQException("to" + mm.getMessage("function.invalidParam"));
	}
	
	
	/**
	 * Translates only the leaf argument; the result is always typed StringType.
	 */
	private static CodeItem parseToChar(NodeParser parser, ToChar node)
			throws ParseNodeException {
		IParam param = node.getParam();
		CodeItem obj = parser.parse(param.getLeafExpression().getHome());
		String line = String.format("FunLib.ToChar(%s)", obj);
		return new LineItem(line, DataType.StringType);
	}
	
	/**
	 * Accepts string(v) or string(v, x), where x is either a leaf format or a two-part format and
	 * locale. Any part left out is emitted as LineItem.NULL text.
	 */
	private static CodeItem parseToString(NodeParser parser, ToString node)
			throws ParseNodeException {
		IParam param = node.getParam();
		CodeItem val, fmt = LineItem.NULL, locale = LineItem.NULL;
		String line;
		String option = NodeParser.toMacroString(node.getOption());

		if (param.isLeaf()) {
			val = parser.parse(param.getLeafExpression().getHome());
		} else if (param.getSubSize() == 2) {
			IParam sub0 = param.getSub(0);
			IParam sub1 = param.getSub(1);
			if (sub0 == null || sub1 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("string" + mm.getMessage("function.invalidParam"));
			}
			val = parser.parse(sub0.getLeafExpression().getHome());
			if (sub1.isLeaf()) {
				fmt = parser.parse(sub1.getLeafExpression().getHome());
			} else {
				IParam fmtParam = sub1.getSub(0),
					locParam = sub1.getSub(1);
				if (fmtParam == null || locParam == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("string" + mm.getMessage("function.invalidParam"));
				}
				fmt = parser.parse(fmtParam.getLeafExpression().getHome());
				locale = parser.parse(locParam.getLeafExpression().getHome());
			}
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("string" + mm.getMessage("function.invalidParam"));
		}
		
		line = String.format("FunLib.ToString(%s, %s, %s, %s)",
				val, fmt.toString(), locale.toString(), option);
	
		return new LineItem(line, DataType.StringType);
	}
	
	/**
	 * Compiles the cell block that starts at the referenced cell into one private static method
	 * and returns a call to it. The first argument after the cell becomes the method's parameter,
	 * named after the start cell. Outer variables the body reads are added as extra parameters,
	 * and a recursive body is compiled twice so its return type is known.
	 */
	private static CodeItem parseFunc(NodeParser parser, Func node)
			throws ParseNodeException {
		
		IParam param = node.getParam(), sub0;
		int size;
		CodeItem args[];
		Expression exp;
		CodeItem item;
		String line;
		// Maps the start cell's variable name to the argument type; this map is the type scope
		// used to compile the body.
		ConcurrentHashMap<String, DataType> types = new ConcurrentHashMap<String, DataType>();
		
		if (param.isLeaf()) { // func(A1)
			args = null;
			exp = param.getLeafExpression();
		} else {
			sub0 = param.getSub(0);
			if (sub0 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("func" + mm.getMessage("function.invalidParam"));
			}
			
			size = param.getSubSize();
			// args holds the parsed arguments that follow the cell reference, so func(A1,x) gives
			// one entry; only args[0] reaches the generated method.
			args = new CodeItem[size - 1];
			exp = sub0.getLeafExpression();
			for (int i = 1; i < size; i++) {
				IParam sub = param.getSub(i);
				if (sub != null) {
					item = parser.parse(sub.getLeafExpression().getHome());
					args[i - 1] = item.cast();
				} 
			}
		}
		
		
		// Only a cell reference can be compiled; any other first argument ends in
		// ParseNodeException.
		if (exp.getHome() instanceof CSVariable) {
			INormalCell cell = exp.calculateCell(null);
			PgmCellSet cellSet = (PgmCellSet) cell.getCellSet();
			int col = cell.getCol();
			int row = cell.getRow();
			// The body runs from column col+1 of the start row down to endRow, which the cell set
			// works out from the start cell.
			int endRow = cellSet.getFuncEndRow(row, col);
			// The method name comes from the cell position, so every call site for the same cell
			// shares one generated method.
			String funcName = "func_" + NodeParser.col2varName(col, row);
			// The function is already compiled, or is being compiled higher up the stack during
			// recursion. Only a call expression is emitted, typed from the stored entry, so the
			// body is generated at most once per funcName. It passes the same outer variables as
			// the first call, known once the first pass over the body is done.
			if (parser.funCodeMap.containsKey(funcName)) {
				// The argument and the stored outer variables are joined with a comma only when
				// both are present; with no argument the variables are passed alone.
				String arg = args == null ? "" : args[0].toString();
				String vars = parser.funcParamVarsMap.getOrDefault(funcName, "");
				line = String.format("%s(%s%s)", funcName, arg, arg.length() > 0 && vars.length() > 0 ? "," + vars : vars);
				return new LineItem(line, parser.funCodeMap.get(funcName).getType());
			}
			
			// A placeholder type stands for the still-unknown return type during the first pass,
			// and recursive calls inside the body take it from the funCodeMap entry through the
			// early return above.
			String replaceTypeStr = "_" + funcName + "_return_type";
			DataType replaceType = new DataType(replaceTypeStr);
			
			parser.funCodeMap.put(funcName, new LineItem("", replaceType));
			if (args != null && args[0] != null) {
				types.put(NodeParser.col2varName(col, row), args[0].getType());
			}
			parser.pushStack();
			parser.setTypes(types);
			
			// 第一次
			FunCodeItem fci = CompilerUtil.compilePgmCellSet(cellSet, row, col + 1, endRow, parser);
			// The outer-variable definitions and names must be read before popStack, because they
			// describe the scope pushed for this body.
			String paramVarsDefine = parser.getParentVarsDefinition();
			String paramVars = parser.getParentVars();
			parser.popStack();
			parser.funcParamVarsMap.put(funcName, paramVars);
			
			List<String> lines = fci.getLines();
			DataType returnType = fci.getType();
			
			// Recursion is found by text: any compiled line containing the method name counts as a
			// recursive call.
			boolean recursive = false;
			for (String line2 : lines) {
				if (line2.indexOf(funcName) != -1) {
					recursive = true;
					break;
				}
			}
			
			
			if (recursive) { // 递归函数，需要知道返回值类型，需要重新编译一次，不能直接赋值给returnType
				// 第二次
				parser.pushStack();
				parser.setTypes(types);
				// The second pass replaces the placeholder with the first-pass return type, so
				// recursive calls inside the body compile against a real type.
				parser.funCodeMap.put(funcName, new LineItem("", returnType));
				fci = CompilerUtil.compilePgmCellSet(cellSet, row, col + 1, endRow, parser);
				parser.popStack();
				
				lines = fci.getLines();
				returnType = fci.getType();
				
			}

			StringBuilder result = new StringBuilder();
			int size2 = lines.size();
			// Joins every line but the last, adding ';' unless the line opens or closes a block.
			for (int i = 0; i < size2 - 1; i++) {
				String line2 = lines.get(i);
				result.append(line2);
				if (!line2.startsWith("}") && !line2.endsWith("{")) {
					result.append(";");
				}
			}
			
			// The last line becomes the return value. For example, lines "int x=1" and "x+1" give
			// "int x=1;return x+1;". A closing brace is kept, and a return of the type's default
			// value follows it.
			String lastLine = lines.get(size2 - 1).trim();
			if (!lastLine.equals("}")) {
				if (lastLine.startsWith("return")) {
					result.append(lastLine);
				} else {
					result.append("return ").append(lastLine);
				}
				result.append(";");
			} else {
				result.append(lastLine);
				result.append("return ").append(returnType.getDefaultValueStr());
				result.append(";");
			}
			
			String str;
			if (args != null) {
				String[] argNames = new String[args.length];
				for (int i = 0; i < args.length; i++) {
					// A parameter with no known type prints an error naming the cell set and cell,
					// and returns null to the caller.
					if (args[i] != null && args[i].getType().isType("UnknownType")) {
						String err = String.format("ERROR: %s %s func() parameter %s missing type definition",
								cellSet.getName(), NodeParser.col2varName(col, row), args[i].toString());
						System.out.println(err);
						return null;
					}
					argNames[i] = args[i].getType() + " " + args[i].toString();
				}

				// The signature lists the first argument's type and the start cell's name,
				// followed by the outer variable definitions.
				String arg = String.format("%s %s%s", args[0].getType().toString(),NodeParser.col2varName(col, row),
						paramVarsDefine.length() > 0 ? "," + paramVarsDefine : "");
				
				str = String.format("private static %s %s(%s) {%s}",
						returnType.getTypeName(), funcName, arg, result);
			} else {
				String arg = paramVarsDefine;
				str = String.format("private static %s %s(%s) {%s}",
						returnType.getTypeName(), funcName, arg, result);
			}
			
			LineItem li = new LineItem(str, returnType);
			// The finished method replaces the placeholder entry, so later calls for this cell
			// take the early-return branch.
			parser.funCodeMap.put(funcName, li);
			
			// The call site passes the argument and then the outer variables; for example, one
			// argument 5 and outer variable y give "func_<cell>(5,y)".
			line = String.format("%s(%s%s)", funcName, args == null ? "" : args[0],
					args != null && paramVars.length() > 0 ? "," + paramVars : paramVars);
			
			return new LineItem(line, parser.funCodeMap.get(funcName).getType());
		}
		throw new ParseNodeException();
	}
	
	
	/**
	 * 脚本中包含子脚本调用
	 * @param parser NodeParser
	 * @param funcCellSet
	 * @param funcInfo
	 * @param paramItems	实参计算结果
	 * @return
	 * @throws ParseNodeException
	 */
	private static CodeItem parsePCSFunc(NodeParser parser, Function node,
			PgmCellSet funcCellSet, PgmCellSet.FuncInfo funcInfo,
			CodeItem[] paramItems) throws ParseNodeException {

		// Each call site gets its own copy of the method, because the name carries a fresh
		// constPool id; this lets the body be typed from that call's own argument types.
		PgmNormalCell cell = funcInfo.getCell();
		ConcurrentHashMap<String, DataType> types = new ConcurrentHashMap<String, DataType>();
		ConcurrentHashMap<String, DataType> tipTypes = new ConcurrentHashMap<String, DataType>();
		String line;
		String funcName = funcInfo.getFnName() + "_" + parser.constPool.generateNextId();
		// 解析tip中的参数类型
		CompilerUtil.parseTip(tipTypes, cell.getTip(), parser);

		// 设置脚本中使用的变量名<->参数实际类型，如果脚本中有tip，以tip为准
		String[] argNames = funcInfo.getArgNames();
		int size = argNames.length;
		for (int i = 0; i < size; i++) {
			// A type declared in the cell's tip wins over the argument's inferred type. LineItem
			// arguments are cast to it, and other items have their type set directly.
			DataType type = tipTypes.get(argNames[i]);
			if (type != null) {
				if (paramItems[i] instanceof LineItem) {
					paramItems[i] = paramItems[i].cast(type.getTypeName());
				} else {
					paramItems[i].setType(type);
				}
			}
			types.put(argNames[i], paramItems[i].getType());
		}

		int row = cell.getRow();
		int col = cell.getCol() + 1;
		int endRow = funcInfo.getEndRow();

		// 首次编译
		parser.pushStack();
		parser.setTypes(types);
		// Tip-declared names that are not parameters are declared as variables in the pushed
		// scope.
		for (Map.Entry<String, DataType> entry: tipTypes.entrySet()) {
			String name = entry.getKey();
			DataType type = entry.getValue();
			if (!types.containsKey(name)) {
				parser.addVar(new VarItem(name, type));
			}
		}

		FunCodeItem fci = CompilerUtil.compilePgmCellSet(funcCellSet, row, col, endRow, parser);
		// The variable table is taken before popStack because it records the types the body
		// settled on for each parameter.
		HashMap<String, VarItem> vars = parser.getVars();
		parser.popStack();
		// A null compile result makes this return null, and parsePCSFunction then emits a runtime
		// call instead.
		if (fci == null) {
			return null;
		}

		// 如果参数类型发生增宽，需要重新编译，实际上要拿参数变量的定义类型和参数的实际取值类型进行增宽
		boolean changed = false;
		// When the body's type for a parameter differs from the argument's type, calcMinType picks
		// one type for both and the argument is cast to it. The scope is updated and the body
		// compiled again, so signature and call agree.
		for (int i = 0, length = argNames.length; i < length; ++i) {
			CodeItem item = paramItems[i];
			String name = argNames[i];
			VarItem var = vars.get(name);
			if (var != null && !item.getType().equalTo(var.getType())) {
				DataType newType = NodeParser.calcMinType(item.getType(), var.getType());
				paramItems[i] = item.cast(newType.toString());
				types.put(argNames[i], newType);
				changed = true;
			}
		}

		// 再次编译
		if (changed) {
			parser.pushStack();
			parser.setTypes(types);
			fci = CompilerUtil.compilePgmCellSet(funcCellSet, row, col, endRow,
					parser);
			parser.popStack();

			if (fci == null) {
				return null;
			}
		}

		List<String> lines = fci.getLines();
		DataType returnType = fci.getType();
		StringBuilder result = new StringBuilder();
		int count = lines.size();
		// Lines are joined as in parseFunc, except that no default return is added after a closing
		// brace.
		for (int i = 0; i < count - 1; i++) {
			String line2 = lines.get(i);
			result.append(line2);
			if (!line2.startsWith("}") && !line2.endsWith("{")) {
				result.append(";");
			}
		}
		String lastLine = lines.get(count - 1).trim();
		if (!lastLine.equals("}")) {
			if (lastLine.startsWith("return")) {
				result.append(lastLine);
			} else {
				result.append("return ").append(lastLine);
			}
			result.append(";");
		} else {
			result.append(lastLine);
		}

		// 生成自定义函数语句
		String p = "";
		count = argNames.length;
		for (int i = 0; i < count; i++) {
			// Macro arguments are left out of both the signature and the call; parsePCSFunction
			// places their values in the cell set's context instead.
			if (!funcInfo.isMacroArg(i)) {
				String type = paramItems[i].getType().getTypeName();
				if (p.length() != 0) {
					p += ",";
				}
				p += type + " " + argNames[i];
			}
		}

		String str = String.format("private static %s %s(%s) {%s}",
				returnType.getTypeName(), funcName, p, result);
		LineItem li = new LineItem(str, returnType);
		parser.funCodeMap.put(funcName, li);
		
		p = "";
		count = argNames.length;
		for (int i = 0; i < count; i++) {
			if (!funcInfo.isMacroArg(i)) {
				if (p.length() != 0) {
					p += ",";
				}
				// Arguments are passed through cast(), in the same order and with the same macro
				// skips as the signature built above.
				p += paramItems[i].cast();
			}
		}

		line = String.format("%s(%s)", funcName, p);
		return new LineItem(line, returnType);
	}
	
	/**
	 * 通过反射读取funcInfo的外部类引用，获得函数所在的网格
	 * @param funcInfo
	 * @return
	 */
	private static PgmCellSet getPgmCellSet(PgmCellSet.FuncInfo funcInfo) {
		PgmCellSet funcCellSet = null;

		try {
			// "this$0" is the synthetic field Java gives a non-static inner class for its
			// enclosing instance. Any failure is printed and null is returned, and the caller then
			// skips compiling.
			Field field = funcInfo.getClass().getDeclaredField("this$0");
			field.setAccessible(true);
			funcCellSet = (PgmCellSet) field.get(funcInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return funcCellSet;
	}
	
	/**
	 *  解析点函数
	 * @param parser
	 * @param node
	 * @param funcInfo
	 * @return
	 * @throws ParseNodeException
	 */
	public static CodeItem parsePCSFunction(NodeParser parser,
			Function node, PgmCellSet.FuncInfo funcInfo) throws ParseNodeException {
		IParam param = node.getParam();
		String option = node.getOption();
		String macroExp = funcInfo.getMacroExpression();
		String fopt = funcInfo.getOption();
		
		// 宏展开		
		if (fopt != null && fopt.indexOf('m') != -1) {
			Expression exp = new Expression(macroExp);
			
			return parser.parse(exp.getHome());
		}

		// 把实参绑定到形参上
		Object[] args = funcInfo.getDefaultValues();
		int len = args == null ? 0 : args.length;
		boolean []needParse = new boolean[len];
		CodeItem[] argItems = new CodeItem[len];
		for (int i = 0; i < len; i++) needParse[i] = true;
		boolean hasOptParam = funcInfo.hasOptParam();
		
		if (param != null) {
			// In the option form, slot 0 holds the call's option string and explicit arguments
			// shift up by one, so two explicit arguments need at least three slots.
			if (hasOptParam) { //特殊语法parseOption_param,如func(optparam)
				if (!param.isLeaf()) { //多参数
					int size = param.getSubSize();
					if (args == null || args.length < size + 1) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(funcInfo.getFnName() + mm.getMessage("function.invalidParam"));
					}
					
					args[0] = option;
					for (int i = 0; i < size; i++) {
						IParam sub = param.getSub(i);
						if (sub != null) {
							// A macro argument keeps its source text as the slot value instead of
							// being translated.
							if (funcInfo.isMacroArg(i + 1)) {
								args[i+1] = sub.getLeafExpression().toString();
							} else {
								argItems[i+1] = parser.parse(sub.getLeafExpression().getHome());
								needParse[i+1] = false;
							}
						}
					}
				} else { //单参数
					if (args == null || args.length < 2) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(funcInfo.getFnName() + mm.getMessage("function.invalidParam"));
					}
					
					args[0] = option;
					if (funcInfo.isMacroArg(1)) {
						args[1] = param.getLeafExpression().toString();
					} else {
						argItems[1] = parser.parse(param.getLeafExpression().getHome());
						needParse[1] = false;
					}
				}
			} else { //normal_param 或 parseOption_param_suffix
				if (!param.isLeaf()) { //多参数
					int size = param.getSubSize();
					if (args == null || args.length < size) {
						MessageManager mm = EngineMessage.get();
						throw new RQException(funcInfo.getFnName() + mm.getMessage("function.invalidParam"));
					}
					
					for (int i = 0; i < size; i++) {
						IParam sub = param.getSub(i);
						if (sub != null) {
							if (funcInfo.isMacroArg(i)) {
								args[i] = sub.getLeafExpression().toString();
							} else {
								argItems[i] = parser.parse(sub.getLeafExpression().getHome());
								needParse[i] = false;
							}
						}
					}
				} else { //单参数
					if (funcInfo.isMacroArg(0)) {
						args[0] = param.getLeafExpression().toString();
					} else {
						argItems[0] = parser.parse(param.getLeafExpression().getHome());
						needParse[0] = false;
					}
				}
			}
		} else {
			// A call with no parameters still passes its option in slot 0 when the function takes
			// one.
			if (hasOptParam) { //func
				args[0] = option;
				needParse[0] = true;
			}
		}
		
		// Every slot not filled by a parsed expression becomes a constant item from its default
		// value, option or macro text.
		for(int i = 0; i < len; i++) {
			if (needParse[i]) {
				argItems[i] = parser.parse(new Constant(args[i]));
			}
		}
		
		PgmCellSet funcCellSet = getPgmCellSet(funcInfo);
		String tip = funcInfo.getCell().getTip();
		boolean skip = false;
		// A tip containing "skip" turns off compiling, so only the runtime call below is emitted.
		if (tip != null && tip.indexOf("skip") != -1) {
			skip = true;
		}
		
		if (!skip && funcCellSet != null) {
			Context ctx = funcCellSet.getContext();
			String []names = funcInfo.getArgNames();
			// Constant-valued slots are also stored as parameters in the function's cell-set
			// context before its body is compiled.
			for (int i = 0; i < len; i++) {
				if (needParse[i]) {
					ctx.setParamValue(names[i], args[i]);
				}
			}
			
			CodeItem item2 = parsePCSFunc(parser, node, funcCellSet, funcInfo, argItems);
			if (item2 != null) {
				return item2;
			}
		}
		
		// Fallback: each argument is prefixed with a comma and passed to FunLib.runPCSFunction
		// together with the function name, ctx and a variable for the cell set. The result is
		// typed ObjectType.
		String paramVars = "";
		for (int i = 0; i < len; i++) {
			paramVars += ",";
			paramVars += argItems[i];
		}
		
		String cellSetVar = parser.generatePgmCellSetVar(funcCellSet);
		String line = String.format("FunLib.runPCSFunction(\"%s\" , ctx,%s %s)",
									funcInfo.getFnName(), cellSetVar, paramVars);
		return new LineItem(line, DataType.ObjectType);
	}
	
	private static CodeItem parseCall(NodeParser parser, Call node)
			throws ParseNodeException {
		IParam param = node.getParam();
		String opt = node.getOption();
		// Option 'f' makes the call compile to a no-op.
		if(opt != null && opt.indexOf('f') != -1) {
			return LineItem.NOP;
		}
		CodeItem obj;
		String funcName = "call_" + parser.constPool.generateNextId();
		
		if (param.isLeaf()) { // call(A1)
			obj = parser.parse(param.getLeafExpression().getHome());
		} else {
			IParam sub0 = param.getSub(0);
			if (sub0 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("call" + mm.getMessage("function.invalidParam"));
			} else {
				obj = parser.parse(sub0.getLeafExpression().getHome());
			}
		}

		// Only a constant file reference, either a FileObject or a path string, can be compiled.
		// The script is read at compile time with a new Context, and other constants are rejected.
		if (obj instanceof ConstItem) {
			PgmCellSet pcs;
			Object file = ((ConstItem)obj).getValue();
			if (file instanceof FileObject) {
				pcs = DfxManager.readDfx((FileObject) file, new Context());
			} else if (file instanceof String) {
				pcs = DfxManager.readDfx((String) file, new Context());
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("call" + mm.getMessage("function.paramTypeError"));
			}
			
			boolean skip = false;
			if (pcs == null) {
				skip = true;
			} else {
				// A script that cannot be read, or whose cell A1 has a tip containing "skip",
				// becomes a generic runtime call.
				String tip = ((NormalCell)pcs.getCell("A1")).getTip();
				if (tip != null && tip.indexOf("skip") != -1) {
					skip = true;
				}
			}
			
			if (skip) {
				return parser.parseFunctionToGeneric(node, null, "call", DataType.ObjectType, parser);
			}
			
			String paramStr = "";
			String paramStr2 = "";
			// 对子脚本设置参数变量
			List<VarItem> paramVars = new ArrayList<VarItem>();
			ParamList list = pcs.getParamList();
			if (list != null) {
				// size counts the file argument too, so subs 1 to size-1 pair with declared
				// parameters 0 to size-2. An empty slot takes the declared parameter's default
				// value.
				int size = param.getSubSize();
				// 调用时的参数个数可能大于定义的参数个数，此时将丢弃多余参数
				if (size - 1 > list.count()) {
					size = list.count() + 1;
				}
				CodeItem[] paramItems = new CodeItem[size];
				for (int i = 1; i < size; i++) {
					IParam sub = param.getSub(i);
					Param p = list.get(i - 1);
					if (sub != null) {
						paramItems[i] = parser.parse(sub.getLeafExpression().getHome());
					} else {
						paramItems[i] = parser.parse(new Constant(p.getValue()));
					}
				}

				for (int i = 1; i < size; i++) {
					CodeItem item = paramItems[i];
					if (i == 1) {
						paramStr += item;
					} else {
						paramStr += "," + item;
					}
				}

				// Builds the "type name" parameter list of the helper method and the matching
				// variables for compiling the sub-script.
				for (int i = 1; i < size; i++) {
					CodeItem item = paramItems[i];
					Param p = list.get(i - 1);
					if (i == 1) {
						paramStr2 += item.getType() + " " + p.getName();
					} else {
						paramStr2 += "," + item.getType() + " " + p.getName();
					}
					paramVars.add(new VarItem(p.getName(), item.getType()));
				}
			}

			parser.pushStack();
			CodeItem code;
			try {
				// Error printing is off while the sub-script compiles and is turned back on in
				// both the success and the failure path.
				parser.isDFX = true;
				CompilerUtil.printError = false;
				code = CompilerUtil.processPgmCellSet(pcs, parser, paramVars);
				CompilerUtil.printError = true;
			} catch (Exception e) {
				parser.popStack();
				CompilerUtil.printError = true;
				return parser.parseFunctionToGeneric(
						node, null, node.getFunctionName(), DataType.ObjectType, parser);
			}
			parser.popStack();
			
			// The sub-script becomes a helper method typed by its compiled code, and the call site
			// passes the translated argument text.
			String method = String.format(
					"private static %s %s(%s) {%s}",
					code.getType(), funcName, paramStr2, code);
			parser.funCodeMap.put(funcName, new LineItem(method));
			String line = String.format("%s(%s)", funcName, paramStr);
			return new LineItem(line, code.getType());
		} else {
			return parser.parseFunctionToGeneric(
					node, null, node.getFunctionName(), DataType.ObjectType, parser);
		}
	}
	
	/**
	 * Only the two-argument form env(name, value) is translated. It declares name as a static
	 * variable, registers a helper that stores the value in Env and returns it, and assigns the
	 * helper's result to the variable, e.g. "v=envSet_N(3)".
	 */
	private static CodeItem parseEnvSet(NodeParser parser, EnvSet node)
			throws ParseNodeException {
		IParam param = node.getParam();
		if (param.isLeaf()) {
			throw new RQException("todo");
		} else {
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("env" + mm.getMessage("function.invalidParam"));
			}
			
			IParam sub0 = param.getSub(0);
			if (sub0 != null && sub0.isLeaf()) {
				String name = sub0.getLeafExpression().getIdentifierName();
				IParam sub1 = param.getSub(1);
				if (sub1 != null && sub1.isLeaf()) {
					CodeItem item = parser.parse(sub1.getLeafExpression().getHome());
					// 1.参数定义
					VarItem var = new VarItem(name, item.getType());
					// Marking the variable static is what parseIfVariable checks for.
					var.setStatic(true);
					parser.addVar(var);
					
					// 2.函数定义
					String funcName = "envSet_" + parser.constPool.generateNextId();
					String code = String.format("com.quatafen.dm.Env.setParamValue(\"%s\", obj);return obj;", name, item);
					String method = String.format("private static %s %s(%s obj) {%s}", item.getType(), funcName, item.getType(), code);
					parser.funCodeMap.put(funcName, new LineItem(method));
					
					// 3.变量传递
					String line = name + "=" + funcName + "(" + item + ")";
					return new LineItem(line, item.getType());
				} else {
					MessageManager mm = EngineMessage.get();
					throw new RQException("env" + mm.getMessage("function.invalidParam"));
				}
				
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException("env" + mm.getMessage("function.invalidParam"));
			}
		}
	}
	
	/**
	 * Evaluated at compile time: the result is the constant TRUE only when the name resolves to a
	 * static variable, such as one declared through env; otherwise it is FALSE.
	 */
	private static CodeItem parseIfVariable(NodeParser parser, IfVariable node) throws ParseNodeException {
		IParam param = node.getParam();
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("ifv" + mm.getMessage("function.missingParam"));
		} else if (param.isLeaf()) {
			String name = param.getLeafExpression().getIdentifierName();
			VarItem var = parser.findVar(name);
			if (var != null && var.isStatic()) {
				return ConstItem.TRUE;
			} else {
				return ConstItem.FALSE;
			}
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("ifv" + mm.getMessage("function.invalidParam"));
		}
	}
	
	private static CodeItem parseMove(NodeParser parser, Move node)
			throws ParseNodeException {
		
		IParam param = node.getParam();
		if (param.isLeaf()) {
			Expression pos = param.getLeafExpression();
			CodeItem posObj = parser.parse(pos.getHome());
			String posStr;
			// A non-int offset is unboxed through Number.intValue() so the generated move call
			// gets an int.
			if (!posObj.getType().isType("int")) {
				posStr = "((Number)" + posObj + ").intValue()";
			} else {
				posStr = posObj.toString();
			}
			
			Node left = node.getLeft();
			// A current-element left side moves over the current sequence; a bare name moves over
			// that field of the current element. Either result is nullable, because the target
			// position may not exist.
			if (left instanceof CurrentElement) {
				// 1[0]
				CurContext cur = parser.getCurContext();
				String line = cur.formatCurMove(posStr);
				return new LineItem(line, DataType.toNullable(cur.getMemberType()), DataType.ObjectType);
			} else if (left instanceof UnknownSymbol) {
				// Name[0]
				CurContext cur = parser.getCurContext();
				String field = ((UnknownSymbol)left).getName();
				String line = cur.formatFieldMove(field, posStr);
				DataType type = cur.getStructType().getFieldType(field);
				return new LineItem(line, DataType.toNullable(type), DataType.ObjectType);
			}
		} else {
			// In the range form an omitted bound is passed as LineItem.NULL text, and the result
			// is a sequence of the element or field type.
			CodeItem start = LineItem.NULL;
			CodeItem end = LineItem.NULL;
			if (param.getSubSize() != 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("[]" + mm.getMessage("function.invalidParam"));
			}
			
			IParam startParam = param.getSub(0);
			IParam endParam = param.getSub(1);
			if (startParam != null) {
				CodeItem obj = parser.parse(startParam.getLeafExpression().getHome());
				start = obj;
			}

			if (endParam != null) {
				CodeItem obj = parser.parse(endParam.getLeafExpression().getHome());
				end = obj;
			}
			
			Node left = node.getLeft();
			if (left instanceof CurrentElement) {
				// (1)[:5]
				CurContext cur = parser.getCurContext();
				String line = cur.formatCurMoves(start.toString(), end.toString());
				DataType type = DataType.newSequenceType(DataType.toNullable(cur.getMemberType()));
				return new LineItem(line, type);
			} else if (left instanceof UnknownSymbol) {
				// [:5]
				CurContext cur = parser.getCurContext();
				String field = ((UnknownSymbol)left).getName();
				String line = cur.formatFieldMoves(field, start.toString(), end.toString());
				DataType type = cur.getStructType().getFieldType(field);
				type = DataType.newSequenceType(type);
				return new LineItem(line, type);
			}
		}
		
		// Any other left operand, such as a parameter that yields neither form, is rejected.
		throw new ParseNodeException();
	}
	
	/**
	 * M F N
	 * 
	 * @param parser
	 * @param node
	 * @param left
	 * @param funName
	 * @param returnType
	 * @return
	 * @throws ParseNodeException
	 */
	public static CodeItem parseCommonMFN(NodeParser parser, Function node, CodeItem left,
			String funName, DataType returnType) throws ParseNodeException {
		IParam param = node.getParam();
		String option = NodeParser.toMacroString(node.getOption());
		String paramStr = NodeParser.toMacroString(node.getParamString());
		
		// Variables used in the parameter text are collected. The helper takes them as arguments
		// and stores each one in ctx by name, so the runtime call can see them.
		List<VarItem> vars = new ArrayList<VarItem>();
		parser.searchVarsInParam(param, vars);
		// 静态字段赋值
		String params = "", paramsDef = "", preLine = "";
		for (VarItem var : vars) {
			preLine += String.format("ctx.setParamValue(\"%s\", %s);", var, var);
			params += "," + var;
			paramsDef += "," + var.getType() + " " + var;
			// Each collected variable's reference count is raised because the helper call now uses
			// it.
			var.refCountIncrease();
		}
		
		// "left" here is the helper's own parameter name, not a value from the caller.
		String line = String.format("FunctionExecutor.calculateMFN(%s, \"%s\", %s, %s)",
				"left", funName, option, paramStr);
		String tempFunName = funName + "__" + parser.constPool.generateNextId();
		// For one int variable x, the helper reads "private static T f__N(Object left ,int
		// x){ctx.setParamValue("x", x); return (T) FunctionExecutor.calculateMFN(left, ...);}",
		// where T is returnType.
		String funStr = String.format("private static %s %s(Object left %s){%s return (%s) %s;}",
				returnType, tempFunName, paramsDef, preLine, returnType, line);
		// 声明临时命名函数
		parser.funCodeMap.put(tempFunName, new LineItem(funStr));
		
		if (left == null) {
			// With no left operand, null is passed for left, followed by the bare variable names
			// held by params.
			line = tempFunName + "(null" + params + ")";
		} else {
			line = tempFunName + "(" + left + params + ")";
		}
		return new LineItem(line, returnType);
	}
	
	/**
	 * Gives only a return type to functions with no dedicated translator, and hands them to the
	 * generic path. Register compiles to a no-op, eval returns a string when its option has 's',
	 * and any unlisted class throws ParseNodeException.
	 */
	private static CodeItem parseCommon(NodeParser parser, Function node) throws ParseNodeException {
		String option = node.getOption();
		DataType returnType;
		
		if (node instanceof Mid) {
			returnType = DataType.StringType;
		} else if (node instanceof Day) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof Days) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof Month) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof ToDate) {
			returnType = DataType.DateType;
		} else if (node instanceof Fill) {
			returnType = DataType.StringType;
		} else if (node instanceof Now) {
			returnType = DataType.DateType;
		} else if (node instanceof CreateFile) {
			returnType = DataType.FileObjectType; 
		} else if (node instanceof IsAlpha) {
			returnType = DataType.BooleanType;
		} else if (node instanceof Lower) {
			returnType = DataType.StringType;
		} else if (node instanceof Eval) {
			if ((option != null && option.indexOf('s') != -1)) {
				returnType = DataType.StringType;
			} else {
				returnType = DataType.ObjectType;
			}
		} else if (node instanceof Var) {
			returnType = DataType.DoubleTypeNullable;
		} else if (node instanceof Output) {
			returnType = DataType.ObjectType;
		} else if (node instanceof Pos) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof Year) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof IfSequence) {
			returnType = DataType.BooleanType;
		} else if (node instanceof Register) {
			return LineItem.NOP;
		} else if (node instanceof Len) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof ToAsc) {
			returnType = DataType.IntTypeNullable;
		} else if (node instanceof Left) {
			returnType = DataType.StringType;
		} else if (node instanceof Upper) {
			returnType = DataType.StringType;
		} else {
			throw new ParseNodeException(node.toString());
		}
		
		return parser.parseFunctionToGeneric(node, null, node.getFunctionName(),
				returnType, parser);
	}

	/**
	 * The dedicated translators are tried first. A null from MathNodeParser means it does not
	 * handle the node, and the node then goes to parseCommon.
	 */
	public static CodeItem parseNode(NodeParser parser, Function node) throws ParseNodeException {
		if (node instanceof Average) {
			return parseAverage(parser, (Average)node);
		} else if (node instanceof Rand) {
			return parseRand(parser, (Rand)node);
		} else if (node instanceof WorkDay) {
			return parseWorkDay(parser, (WorkDay)node);
		} else if (node instanceof If) {
			return parseIf(parser, (If)node);
		} else if (node instanceof Max) {
			return parseMaxF(parser, (Max)node);
		} else if (node instanceof Min) {
			return parseMinF(parser, (Min)node);
		} else if (node instanceof New) {
			return parseNewF(parser, (New)node);
		} else if (node instanceof To) {
			return parseTo(parser, (To)node);
		} else if (node instanceof ToString) {
			return parseToString(parser, (ToString)node);
		} else if (node instanceof ToChar) {
			return parseToChar(parser, (ToChar)node);
		} else if (node instanceof Func) {
			return parseFunc(parser, (Func)node);
		} else if (node instanceof Move) {
			return parseMove(parser, (Move)node);
		} else if (node instanceof Interval) {
			return parseInterval(parser, (Interval)node);
		} else if (node instanceof Output) {
			return parseOutput(parser, (Output)node);
		} else if (node instanceof Typeof) {
			return parseTypeof(parser, (Typeof)node);
		} else if (node instanceof Create) {
			return parseCreate(parser, (Create)node);
		} else if (node instanceof Right) {
			return parseRight(parser, (Right)node);
		} else if (node instanceof Call) {
			return parseCall(parser, (Call)node);
		} else if (node instanceof EnvSet) {
			return parseEnvSet(parser, (EnvSet)node);
		} else if (node instanceof IfVariable) {
			return parseIfVariable(parser, (IfVariable)node);
		}

		CodeItem item = MathNodeParser.parseNode(parser, node);
		if (item != null) {
			return item;
		}

		if (node instanceof Function) {
			return parseCommon(parser, node);
		}

		throw new ParseNodeException(node.toString());
	}
	
}
