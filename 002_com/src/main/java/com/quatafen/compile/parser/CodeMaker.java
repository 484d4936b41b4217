/*
 * Generates Java source for loop-based operations over numbers, sequences, tables and records.
 * Each generate method opens a parser scope and a current-element context, parses the given
 * expressions inside them, then closes both and emits a private static helper method whose text is
 * stored in parser.funCodeMap under a name built from a fresh constPool id. The returned LineItem
 * holds only the call to that helper, passing left plus any parent variables the parsed code used,
 * with a DataType for the result. Variable definitions and parent-variable lists are read before
 * the scope is popped, and several methods write type information back onto left or the parser's
 * variables.
 */
package com.quatafen.compile.parser;

import com.quatafen.common.RQException;
import com.quatafen.compile.CodeItem;
import com.quatafen.compile.CurContext;
import com.quatafen.compile.CurContextItem;
import com.quatafen.compile.DataType;
import com.quatafen.compile.LineItem;
import com.quatafen.compile.NumberCurContext;
import com.quatafen.compile.ParseNodeException;
import com.quatafen.compile.StructType;
import com.quatafen.compile.VarItem;
import com.quatafen.expression.Expression;
import com.quatafen.expression.Node;
import com.quatafen.expression.operator.Assign;

/**
 * 生成各种赋值、计算、操作语句
 *
 */
public class CodeMaker {
	/**
	 * Turns a parsed condition into Java boolean text. Items typed boolean or Boolean are used as
	 * they are; any other item x becomes Variant.isTrue(x).
	 */
	private static String toBoolString(CodeItem item) {
		if (item.getType().isType("boolean") || item.getType().isType("Boolean")) {
			return item.toString();
		}
		return new StringBuilder("Variant.isTrue(").append(item).append(")")
				.toString();
	}

	/**
	 * Only ICursor types are checked. A cursor without a struct type is rejected with
	 * ParseNodeException, while any other type passes even when its struct type is null.
	 */
	private static void checkLeftStructType(CodeItem left) {
		DataType type = left.getType();
		if (type.isType("ICursor")) {
			if (type.getStructType() == null)
				throw new ParseNodeException(left + " need struct type");
		}
	}

	// 生成对1到n的每个数做循环计算的代码
	private static CodeItem generateNumberCalc(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		String codeline = "";
		// Opens a fresh variable scope. It and the context pushed below are popped in reverse
		// order after the body text and variable lists have been read.
		parser.pushStack();
		// One id names the helper and its loop variables. With id 7 the helper is numberCalc_7
		// using i_7 and len_7, so generated helpers and their counters do not clash.
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		DataType curType = left.getType();
		// Inside the expression the current value is the counter i_N itself. The result sequence
		// is named result, matching the variable the generated method declares.
		CurContext cur = new NumberCurContext("result",iStr,curType);
		parser.pushCurContext(cur);

		CodeItem item = parser.parse(exp.getHome());

		// Statements the item needs beforehand are emitted first, each ended with a semicolon,
		// ahead of result.add(...).
		if (item.getPreItems() != null && item.getPreItems().size() > 0) {
			for (CodeItem citem : item.getPreItems()) {
				codeline = new StringBuilder(codeline).append(citem.toString())
						.append(";").toString();
			}
		}
		codeline = new StringBuilder(codeline).append("result.add(")
				.append(item).append(");").toString();
		// Local definitions and the parent variables used by the expression are read while the
		// inner scope is still pushed. The parent ones become extra parameters of the helper and
		// extra arguments of its call.
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		// A leading comma is added only when the lists are non-empty. With none, the call stays
		// numberCalc_7(n); with parent variables a, b it becomes numberCalc_7(n, a, b).
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("numberCalc_").append(id)
				.toString();
		// The helper loops from 1 to the int value of src inclusive. With src 3 it returns a
		// three-member Sequence of the expression evaluated at 1, 2 and 3; with 0 or less it
		// returns an empty Sequence.
		String method = new StringBuilder("private static Sequence ")
				.append(methodName).append("(Number src").append(paramVarsDefine)
				.append(") {")
				.append(locVars)
				.append("int ").append(lenStr).append(" = ((Number)src).intValue();")
				.append("Sequence result = new Sequence(").append(lenStr)
				.append(");").append("for (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {")
				.append(codeline).append("}")
				.append("return result;").append("}").toString();

		// The helper body is registered under its name. Only the call is returned, typed as a
		// sequence of the expression's type.
		parser.funCodeMap.put(methodName, new LineItem(method));
		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, DataType.newSequenceType(item.getType()));
	}

	// 生成对序列的每个成员做计算并返回结果序列的代码
	private static CodeItem generateSequenceCalc(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		String codeline = "";
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		// The cast form of left serves both as the context's name and as the call argument.
		String leftName = left.cast().toString();
		DataType curType = left.getType().getMemberType();
		// The context ties the current member to src and the counter i_N, typed by left's member
		// type.
		CurContext cur = CurContext.newSequenceCurItem(leftName, "src", null,
				iStr, curType);
		parser.pushCurContext(cur);

		CodeItem item = parser.parse(exp.getHome());

		if (item.getPreItems() != null && item.getPreItems().size() > 0) {
			for (CodeItem citem : item.getPreItems()) {
				codeline = new StringBuilder(codeline).append(citem.toString())
						.append(";").toString();
			}
		}
		codeline = new StringBuilder(codeline).append("result.add(")
				.append(item).append(");").toString();
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("sequenceCalc_").append(id)
				.toString();
		// The generated helper returns null for a null source. Otherwise it returns a new Sequence
		// with one computed value per member, for positions 1 to src.length().
		String method = new StringBuilder("private static Sequence ")
				.append(methodName).append("(Sequence src").append(paramVarsDefine)
				.append(") {")
				.append(locVars)
				.append("if(src==null)return null;")
				.append("int ")
				.append(lenStr).append(" = src.length();")
				.append("Sequence result = new Sequence(").append(lenStr)
				.append(");").append("for (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {")
				.append(codeline).append("}")
				.append("return result;").append("}").toString();

		parser.funCodeMap.put(methodName, new LineItem(method));
		String line = String
				.format("%s(%s%s)", methodName, left.cast(), paramVars);

		return new LineItem(line, DataType.newSequenceType(item.getType()));
	}

	// 生成对数据表的每条记录做计算并返回结果序列的代码
	private static CodeItem generateTableCalc(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		String codeline = "";
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		StructType structType = left.getType().getStructType();
		// Pushes a record context over src with the current record named rec and the counter i_N.
		// It uses left's struct type, so field names in the expression resolve against that
		// struct.
		parser.pushCurContext(leftName, "src", "rec", structType, true, iStr);

		CodeItem item = parser.parse(exp.getHome());

		if (item.getPreItems() != null && item.getPreItems().size() > 0) {
			for (CodeItem citem : item.getPreItems()) {
				codeline = new StringBuilder(codeline).append(citem.toString())
						.append(";").toString();
			}
		}
		codeline = new StringBuilder(codeline).append("result.add(")
				.append(item).append(");").toString();
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		// The helper shares the sequenceCalc_ prefix with the sequence form; the id keeps the name
		// distinct.
		String methodName = new StringBuilder("sequenceCalc_").append(id)
				.toString();
		// Each pass binds rec to the member at i_N, cast to BaseRecord, before the body runs, so
		// field references in the body read from that record.
		String method = new StringBuilder("private static Sequence ")
				.append(methodName).append("(Sequence src").append(paramVarsDefine)
				.append(") {")
				.append(locVars)
				.append("if(src==null)return null;")
				.append("int ")
				.append(lenStr).append(" = src.length();")
				.append("Sequence result = new Sequence(").append(lenStr)
				.append(");").append("for (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {")
				.append("BaseRecord rec = (BaseRecord)src.get(").append(iStr).append(");")
				.append(codeline).append("}")
				.append("return result;").append("}").toString();

		parser.funCodeMap.put(methodName, new LineItem(method));
		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, DataType.newSequenceType(item.getType()));
	}

	/**
	 * 生成对记录执行计算的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exps 等号右边的表达式数组
	 * @param assignExps 等号左边的表达式数组
	 * @return 计算代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateRecordRun(NodeParser parser, CodeItem left,
			Expression[] exps, Expression[] assignExps) throws ParseNodeException {
		String codeline = "";
		String leftName = left.toString();
		parser.pushStack();
		// The id only names the helper recordRun_N; no loop is generated for a single record.
		int id = parser.constPool.generateNextId();
		// Inside the expressions the record being run on is visible as rec, typed by left's type.
		CurContext cur = CurContext.newRecordCurItem(leftName,
				"rec", left.getType());
		parser.pushCurContext(cur);

		// exps and assignExps are paired by index. When assignExps is given, it must be at least
		// as long as exps.
		for (int i = 0, size = exps.length; i < size; ++i) {
			Expression exp = exps[i];
			Node node = exp.getHome();
			// When an assignment target exists at i, the pair is rebuilt as an Assign node target
			// = expression and parsed as an assignment. Otherwise the expression is parsed alone.
			if (assignExps != null) {
				Expression assignExp = assignExps[i];
				if (assignExp != null) {
					Assign assign = new Assign();
					assign.setLeft(assignExp.getHome());
					assign.setRight(exp.getHome());
					node = assign;
				}
			}

			try {
				CodeItem item = parser.parse(node);
				// A single preItem, when present, is emitted as its own statement before the item.
				if (item.getPreItem() != null) {
					codeline = new StringBuilder(codeline).append(
							item.getPreItem()).append(";").toString();
				}
				codeline = new StringBuilder(codeline).append(item)
						.append(";").toString();
			} catch (Exception e) {
				parser.popCurContext();
				parser.popStack();
				throw new RQException(e);
			}
		}
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("recordRun_").append(id).toString();
		// The helper returns null for a null record. Otherwise it runs every statement in order on
		// rec and returns that same record.
		String method = new StringBuilder("private static BaseRecord ").append(methodName)
				.append("(BaseRecord rec").append(paramVarsDefine)
				.append(") {").append(locVars)
				.append("if (rec == null) return null;").append(codeline).append("return rec;").append("}")
				.toString();
		
		// The struct type the record context holds after parsing is set on left's type.
		left.getType().setStructType(cur.getStructType());
		parser.funCodeMap.put(methodName, new LineItem(method));
		
		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		// The call keeps left's type, since the helper returns the record it was given.
		return new LineItem(line, left.getType());
	}

	/**
	 * 生成对序列的每个元素做循环计算的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exps 等号右边的表达式数组
	 * @param assignExps 等号左边的表达式数组
	 * @return 计算代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceRun(NodeParser parser, //
			CodeItem left, Expression[] exps, Expression[] assignExps) throws ParseNodeException {
		String codeline = "";
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		DataType curType = left.getType().getMemberType();
		CurContext cur = CurContext.newSequenceCurItem(leftName, "src", null, iStr, curType);
		parser.pushCurContext(cur);
		
		// When left has a struct type, its field variables are added to the inner scope so the
		// expressions can name fields directly.
		if (left.getType().getStructType() != null) {
			parser.addVars(left.getType().getStructType().getFieldVars());
		}
		for (int i = 0, size = exps.length; i < size; ++i) {
			Expression exp = exps[i];
			Node node = exp.getHome();
			// Uses the same pairing as generateRecordRun: a non-null assignExps entry turns the
			// expression into an Assign on that target.
			if (assignExps != null && assignExps[i] != null) {
				Assign assign = new Assign();
				assign.setLeft(assignExps[i].getHome());
				assign.setRight(exp.getHome());
				node = assign;
			}
			CodeItem item = parser.parse(node);
			if (item.getPreItem() != null) {
				codeline = new StringBuilder(codeline).append(
						item.getPreItem()).append(";").toString();
			}
			codeline = new StringBuilder(codeline).append(item)
					.append(";").toString();
		}
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();
		
		String methodName = new StringBuilder("sequenceRun_").append(id).toString();
		// The helper runs every statement once per member, for positions 1 to length, and returns
		// src itself. A null src gives null.
		String method = new StringBuilder("private static Sequence ").append(methodName)
				.append("(Sequence src").append(paramVarsDefine)
				.append(") {").append(locVars)
				.append("if(src==null)return null;")
				.append("int ").append(lenStr).append(" = src.length();")
				.append("for (int ").append(iStr).append(" = 1; ").append(iStr).append(" <= ").append(lenStr).append("; ").append(iStr).append("++) {")
				.append(codeline).append("}")
				.append("return src;").append("}")
				.toString();

		// The member type the context holds after the statements were parsed is set on left's
		// type.
		left.getType().setMemberType(cur.getMemberType());
		parser.funCodeMap.put(methodName, new LineItem(method));

		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, left.getType());
	}

	/**
	 * 生成对数据表的每条记录做循环计算的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exps 等号右边的表达式数组
	 * @param assignExps 等号左边的表达式数组
	 * @return 计算代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateTableRun(NodeParser parser, //
			CodeItem left, Expression[] exps, Expression[] assignExps)
			throws ParseNodeException {
		String codeline = "";
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		StructType structType = left.getType().getStructType();
		// Uses a record context over src with rec and i_N, typed by left's struct type.
		parser.pushCurContext(leftName, "src", "rec", structType, true, iStr);

		for (int i = 0, size = exps.length; i < size; ++i) {
			Expression exp = exps[i];
			// With assignExps given but a null entry at i, the expression is evaluated on its own.
			Node node = exp.getHome();
			if (assignExps != null) {
				Expression assignExp = assignExps[i];
				if (assignExp != null) {
					Assign assign = new Assign();
					assign.setLeft(assignExp.getHome());
					assign.setRight(exp.getHome());
					node = assign;
				}
			} else {
				node = exp.getHome();
			}

			// As in generateRecordRun, a parse failure pops context and scope before rethrowing as
			// RQException.
			try {
				CodeItem item = parser.parse(node);
				if (item.getPreItem() != null) {
					codeline = new StringBuilder(codeline).append(
							item.getPreItem()).append(";").toString();
				}
				codeline = new StringBuilder(codeline).append(item).append(";")
						.toString();
			} catch (Exception e) {
				parser.popCurContext();
				parser.popStack();
				throw new RQException(e);
			}
		}
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}

		// A rec local for the current record is declared only when needed: when any assigned
		// variable is a field, or, further below, when any field variable is read.
		String recInit = "";
		// parser.assignVars is scanned while the inner scope is still pushed; the first field
		// found is enough.
		for (VarItem var : parser.assignVars) {
			if (var.isField()) {
				recInit = new StringBuilder("BaseRecord rec = src.getRecord(").append(iStr).append(");").toString();
				break;
			}
		}

		String fieldInit = "";
		// Field variables of the current struct with refCount above 0 were referenced by the
		// statements. Each gets a local declared as type, name and the text formatFieldRef gives
		// for that name.
		VarItem[] fieldVars = parser.getCurContext().getStructType()
				.getFieldVars();
		for (VarItem var : fieldVars) {
			if (var.refCount > 0) {
				String varName = var.getName();
				String line = String.format("%s %s = %s;",
					var.getType(), varName, parser.getCurContext().formatFieldRef(varName));
				fieldInit = new StringBuilder(fieldInit).append(line).toString();
			}
		}
		// The field locals read through rec, so rec is declared here if the assignment scan did
		// not already declare it.
		if (fieldInit.length() > 0) {
			if (recInit.length() == 0) {
				recInit = new StringBuilder("BaseRecord rec = src.getRecord(").append(iStr).append(");").toString();
			}
		}
		
		// The context is popped only here because the field scan above reads
		// parser.getCurContext().
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("tableRun_").append(id).toString();
		// On each pass the helper declares rec and the field locals first, then runs the
		// statements. It returns the same Table, or null for a null source.
		String method = new StringBuilder("private static Table ").append(methodName)
				.append("(Table src").append(paramVarsDefine)
				.append(") {").append(locVars)
				.append("if(src==null)return null;")
				.append("int ").append(lenStr).append(" = src.length();")
				.append("for (int ").append(iStr).append(" = 1; ").append(iStr).append(" <= ")
				.append(lenStr).append("; ").append(iStr).append("++) {")
				.append(recInit).append(fieldInit).append(codeline).append("}").append("return src;").append("}")
				.toString();
		parser.funCodeMap.put(methodName, new LineItem(method));

		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, left.getType());
	}

	/**
	 * 生成循环计算代码块
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateCalc(NodeParser parser, CodeItem left, Expression exp) throws ParseNodeException {
		// Sequence is checked before Table. Any other type goes to the counting loop, where left
		// is used as the count n.
		if (left.getType().isType("Sequence")) {
			return CodeMaker.generateSequenceCalc(parser, left, exp);
		}
		if (left.getType().isType("Table")) {
			return CodeMaker.generateTableCalc(parser, left, exp);
		}
		return CodeMaker.generateNumberCalc(parser, left, exp);
	}

	/**
	 * 生成对一个序列所有元素做累加的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceSum(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		String codeline = "";
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();
		// init will hold the declaration of the accumulator result.
		String init = "";

		String leftName = left.toString();
		DataType curType = left.getType().getMemberType();
		CurContext cur = CurContext.newSequenceCurItem(leftName, "src", null, iStr, curType);
		parser.pushCurContext(cur);

		CodeItem item = parser.parse(exp.getHome());

		if (item.getPreItems() != null && item.getPreItems().size() > 0) {
			for (CodeItem citem : item.getPreItems()) {
				codeline = new StringBuilder(codeline).append(citem.toString())
						.append(";").toString();
			}
		}
		// The accumulator type comes from the summed expression, passed through
		// DataType.ifIntToLong. result is declared with that type's default value text when there
		// is one, and left unassigned otherwise.
		DataType type = item.getType();
		type = DataType.ifIntToLong(type);
		if (type.getDefaultValueStr() == null) {
			init = type + " result;";
		} else {
			init = type + " result = " + type.getDefaultValueStr() + ";";
		}
		// There are three ways to add. A non-nullable number uses +=; a non-numeric type goes
		// through Variant.add; a nullable number uses MathLib.add on the cast item and casts the
		// sum back to the accumulator type.
		if (type.isNumber() && !type.isNullable()) {
			codeline = new StringBuilder(codeline).append("result += ")
					.append(item).append(";").toString();
		} else if (!type.isNumber()) {
			codeline = new StringBuilder(codeline)
					.append("result = Variant.add(result,").append(item)
					.append(");").toString();
		} else {
			codeline = new StringBuilder(codeline).append("result = (")
					.append(type).append(")MathLib.add(result,")
					.append(item.cast()).append(");").toString();
		}
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("sequenceSum_").append(id)
				.toString();
		// The helper returns the nullable form of the accumulator type so it can return null for a
		// null source. An empty source returns result as initialised.
		String method = new StringBuilder("private static ")
				.append(DataType.toNullable(type)).append(" ")
				.append(methodName).append("(Sequence src").append(paramVarsDefine)
				.append(") {")
				.append(locVars)
				.append("if (src == null) return null;")
				.append("int ")
				.append(lenStr).append(" = src.length();")
				.append(init)
				.append("for (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {")
				.append(codeline).append("}")
				.append("return result;").append("}").toString();

		parser.funCodeMap.put(methodName, new LineItem(method));
		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, DataType.toNullable(type), DataType.toNullable(type));
	}

	/**
	 * 生成给序列添加新字段的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param names 字段名数组
	 * @param exps 表达式数组
	 * @param opt 选项
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceDerive(NodeParser parser, //
			CodeItem left, String[] names, Expression[] exps, String opt) throws ParseNodeException {

		boolean hasO = false;
		// Option o is detected by the letter anywhere in opt, such as "o" or "xo". It makes the
		// helper extend the source records in place instead of building new ones.
		if (opt != null && opt.indexOf("o") != -1) {
			hasO = true;
		}
		int len = names.length;
		// fieldTypes gathers the type of each new field, in the order of names, for the result
		// struct.
		DataType[] fieldTypes = new DataType[len];
		int colCount;

		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		// A cursor without a struct type stops here with ParseNodeException, before any scope is
		// pushed.
		checkLeftStructType(left);
		DataType memberType = left.getType().getMemberType();
		// Expressions see the current member as srcRec, the name the generated loop gives it.
		CurContext cur = CurContext.newSequenceCurItem(leftName, "src", "srcRec", iStr, memberType);
		parser.pushCurContext(cur);

		// New field values are written after the existing ones, at index colCount+i. For example,
		// 3 existing fields and 2 new ones are written at indexes 3 and 4. Without a struct type the
		// indexes are unknown, and the generic derive call is used instead.
		if (left.getType().getStructType() == null) {
			parser.popCurContext();
			parser.popStack();
			return null;
		}
		colCount = left.getType().getStructType().getFieldCount();

		String codeline = "", line = "";
		// With o, the source record itself is rebound to newDs. Without o, a new Record over newDs
		// takes the source values through set, and the new fields are written after that.
		if (hasO) {
			line = String.format(new StringBuilder("Record srcRec = (Record)src.get(").append(iStr)
					.append(");Record r = srcRec;r.derive(newDs);").toString());
		} else {
			line = String.format(new StringBuilder("Record srcRec = (Record)src.get(").append(iStr)
					.append(");Record r = new Record(newDs);r.set(srcRec);").toString());
		}
		CodeItem[] items = new CodeItem[len];
		for (int i = 0; i < len; ++i) {
			String expStr;
			// A null expression writes a null field typed Object. Otherwise the parsed item
			// supplies both the value text and the field type.
			if (exps[i] == null) {
				expStr = "null";
				fieldTypes[i] = DataType.ObjectType;
			} else {
				CodeItem item;
				try {
					item = items[i] = parser.parse(exps[i].getHome());
				} catch (Exception e) {
					parser.popCurContext();
					parser.popStack();
					return null;
				}
				if (item.getPreItems() != null && item.getPreItems().size() > 0) {
					for (CodeItem citem : item.getPreItems()) {
						line = new StringBuilder(line).append(citem.toString()).append(";").toString();
					}
				}
				expStr = item.toString();
				fieldTypes[i] = item.getType();
			}
			if (hasO) {
				line = new StringBuilder(line)
						.append(String.format("r.setNormalFieldValue(%d, %s);", colCount+i, expStr))
						.toString();
			} else {
				line = new StringBuilder(line)
					.append(String.format("r.setNormalFieldValue(%d, %s);", colCount+i, expStr))
					.toString();
			}
		}
		// Only new records are collected into resultMems; with o the records stay in src.
		if (!hasO) {
			line = new StringBuilder(line)
					.append(String.format("resultMems.add(r);", iStr)).toString();
		}
		codeline = line;

		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("sequenceDerive_").append(id)
				.toString();
		String method;
		// With o, the helper takes a Table, sets newDs as its data struct after the loop and
		// returns it. Otherwise it fills a new Table over newDs, sized to src, and returns that.
		if (hasO) {
			method = new StringBuilder("\tprivate static Table ").append(methodName)
					.append("(Table src, DataStruct newDs").append(paramVarsDefine)
					.append(") {\r\n")
					.append(locVars)
					.append("\t\tif(src==null)return null;")
					.append("int ")
					.append(lenStr).append(" = src.length();")
					.append("\t\tfor (int ").append(iStr).append(" = 1; ")
					.append(iStr).append(" <= ").append(lenStr).append("; ")
					.append(iStr).append("++) {")
					.append("\t\t\t").append(codeline)
					.append("\r\n\t\t}\r\n").append("src.setDataStruct(newDs);")
					.append("\t\treturn src;\r\n")
					.append("\t}").toString();
		} else {
			method = new StringBuilder("\tprivate static Table ").append(methodName)
					.append("(Sequence src, DataStruct newDs").append(paramVarsDefine)
					.append(") {\r\n")
					.append(locVars)
					.append("\t\tint ").append(lenStr)
					.append(" = src.length();")
					.append("\t\tTable tbl = new Table(newDs, ").append(lenStr).append(");")
					.append("\t\tIArray resultMems = tbl.getMems();")
					.append("\t\tfor (int ").append(iStr).append(" = 1; ")
					.append(iStr).append(" <= ").append(lenStr).append("; ")
					.append(iStr).append("++) {")
					.append("\t\t\t").append(codeline)
					.append("\r\n\t\t}\r\n")
					.append("\t\treturn tbl;\r\n")
					.append("\t}").toString();
		}
		parser.funCodeMap.put(methodName, new LineItem(method));

		DataType returnType;
		String[] newNames = null;
		// The result struct appends the new names and types after the existing ones, so fields a,
		// b, c plus d, e give a, b, c, d, e with matching types. A cursor stays a cursor type;
		// anything else becomes a table type.
		if (left.getType().getStructType() != null) {
			String[] arr = left.getType().getStructType().getFieldNames();
			newNames = new String[arr.length + names.length];
			System.arraycopy(arr, 0, newNames, 0, arr.length);
			System.arraycopy(names, 0, newNames, arr.length, names.length);
			DataType[] arr1 = left.getType().getStructType().getFieldTypes();
			DataType[] newTypes = new DataType[arr1.length + fieldTypes.length];
			System.arraycopy(arr1, 0, newTypes, 0, arr1.length);
			System.arraycopy(fieldTypes, 0, newTypes, arr1.length, fieldTypes.length);
			StructType structType = new StructType(newNames, newTypes, parser);
			if (left.getType().isType("ICursor")) {
				returnType = DataType.newCursorType(structType);
			} else {
				returnType = DataType.newTableType(structType);
			}
		} else {
			returnType = DataType.newTableType(null);
		}
		// With o, left is changed in place, so its type and its variable's type in the parser both
		// become the result type. The cast requires left to be a VarItem.
		if (opt != null && opt.indexOf("o") != -1) {
			left.setType(returnType);
			parser.setVarType(((VarItem) left).getName(), returnType);
		}
		// newNames is set: a left side without a struct type returned null above.
		String newDs = parser.generateDataStructConstVar(newNames);
		// newDs is a data-struct constant built from the combined names, passed as the helper's
		// second argument.
		line = String.format("%s(%s, %s%s)", methodName, left, newDs, paramVars);
		return new LineItem(line, returnType);
	}

	/**
	 * 生成子序列并接方法调用的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @param option 选项
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceConj(NodeParser parser, //
			CodeItem left, Expression exp, String option)
			throws ParseNodeException {
		// A sequence whose members are cursors is rejected with a RuntimeException before any code
		// is generated.
		if (left.getType().getMemberType().isType("ICursor")) {
			throw new RuntimeException();
		}
		String line;
		// With an expression, each member is first mapped through a generated sequenceCalc helper
		// and the mapped sequence is concatenated. Without one, left is concatenated directly.
		// option is inserted as the second argument text as it stands.
		if (exp != null) {
			CodeItem item = CodeMaker.generateSequenceCalc(parser, left, exp);
			line = String.format("SequenceLib.conj(%s,%s)", item, option);
		} else {
			line = String.format("SequenceLib.conj(%s,%s)", left, option);
		}
		return new LineItem(line, left.getType());
	}

	/**
	 * 生成从序列中选出满足条件的成员的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceSelect(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String methodName = new StringBuilder("sequenceSelect_").append(id)
				.toString();
		String iStr = new StringBuilder("i_").append(id).toString();
		String recStr = "rec";
		String sequenceStr = "src";
		String lenStr = new StringBuilder("len_").append(id).toString();
		
		String leftName = left.toString();
		StructType structType = left.getType().getStructType();
		// cur is built only to render curItem below. An equivalent table context over the same
		// names is pushed on the parser for parsing the condition.
		CurContext cur = CurContext.newTableCurItem(leftName, sequenceStr, recStr, iStr, structType);
		parser.pushCurContext(leftName, sequenceStr, recStr, structType, true, iStr);

		// curItem's text is placed in the helper ahead of the condition test, built from the same
		// src, rec and i_N names.
		CurContextItem curItem = new CurContextItem("", cur, parser);
		// The condition is forced to boolean text, so a non-boolean result is tested through
		// Variant.isTrue.
		String expStr = toBoolString(parser.parse(exp.getHome()));
		
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();

		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		// The helper returns null for a null or empty source. Otherwise it adds each member whose
		// condition holds, as rec, to a new Sequence in source order; the call keeps left's type.
		String method = new StringBuilder("\tprivate static Sequence ").append(methodName)
				.append("(Sequence src").append(paramVarsDefine).append(") {")
				.append(locVars)
				.append("\t\tif(src==null||src.length()==0)return null;")
				.append("int ").append(lenStr).append(" = src.length();")
				
				.append("\t\tSequence seq = new Sequence(").append(lenStr).append(");\r\n")
				.append("\t\tIArray resultMems = seq.getMems();\r\n")
				.append(curItem).append(";")
				
				.append("\t\t\tif (").append(expStr).append(") resultMems.add(rec);").append("\t\t}")
				.append("\t\treturn seq;").append("\t}")
				.toString();

		parser.funCodeMap.put(methodName, new LineItem(method));

		String line = String.format("%s(%s%s)", methodName, left.cast(), paramVars);
		return new LineItem(line, left.getType());
	}

	/**
	 * 生成从序列中选出满足条件的成员的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceSelect2(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		// Differs from generateSequenceSelect in two ways: the call passes left as it is rather
		// than left.cast(), and the helper checks only for an empty source, returning null in that
		// case.
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String methodName = new StringBuilder("sequenceSelect_").append(id)
				.toString();
		String iStr = new StringBuilder("i_").append(id).toString();
		String recStr = "rec";
		String sequenceStr = "src";
		String lenStr = new StringBuilder("len_").append(id).toString();
		
		String leftName = left.toString();
		StructType structType = left.getType().getStructType();
		CurContext cur = CurContext.newTableCurItem(leftName, sequenceStr, recStr, iStr, structType);
		parser.pushCurContext(leftName, sequenceStr, recStr, structType, true, iStr);

		CurContextItem curItem = new CurContextItem("", cur, parser);
		String expStr = toBoolString(parser.parse(exp.getHome()));
		
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();

		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String method = new StringBuilder("\tprivate static Sequence ").append(methodName)
				.append("(Sequence src").append(paramVarsDefine).append(") {")
				.append(locVars)
				.append("\t\tint ").append(lenStr).append(" = src.length();if(src.length()==0)return null;")
				
				.append("\t\tSequence seq = new Sequence(").append(lenStr).append(");\r\n")
				.append("\t\tIArray resultMems = seq.getMems();\r\n")
				.append(curItem).append(";")
				
				.append("\t\t\tif (").append(expStr).append(") resultMems.add(rec);").append("\t\t}")
				.append("\t\treturn seq;").append("\t}")
				.toString();

		parser.funCodeMap.put(methodName, new LineItem(method));

		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, left.getType());
	}
	/**
	 * 生成从数据表中选出满足条件的记录的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateTableSelect(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String methodName = new StringBuilder("tableSelect_").append(id)
				.toString();
		String iStr = new StringBuilder("i_").append(id).toString();
		String recStr = "rec";
		String tableStr = "src";
		String lenStr = new StringBuilder("len_").append(id).toString();
		
		String leftName = left.toString();
		StructType structType = left.getType().getStructType();
		CurContext cur = CurContext.newTableCurItem(leftName, tableStr, recStr, iStr, structType);
		parser.pushCurContext(leftName, tableStr, recStr, structType, true, iStr);
		
		CurContextItem curItem = new CurContextItem("", cur, parser);
		String expStr = toBoolString(parser.parse(exp.getHome()));
		
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();

		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		// The result Table reuses src's data struct. Null or empty sources give null, and matching
		// records are added as they are.
		String method = new StringBuilder("\tprivate static Table ").append(methodName)
				.append("(Table src").append(paramVarsDefine).append(") {")
				.append(locVars)
				.append("\t\tif(src==null)return null;")
				.append("int ").append(lenStr).append(" = src.length();if(src.length()==0)return null;")
				
				.append("\t\tTable tbl = new Table(src.dataStruct(), ").append(lenStr).append(");\r\n")
				.append("\t\tIArray resultMems = tbl.getMems();\r\n")
				.append(curItem).append(";")
				
				.append("\t\t\tif (").append(expStr).append(") resultMems.add(rec);").append("\t\t}")
				.append("\t\treturn tbl;").append("\t}")
				.toString();

		parser.funCodeMap.put(methodName, new LineItem(method));

		String line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, left.getType());
	}
	/**
	 * 生成新建序列的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param names 列名数组
	 * @param exps 表达式数组
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceNew(NodeParser parser,
			CodeItem left, String[] names, Expression[] exps) throws ParseNodeException {
		// names and exps are paired by index and must have the same length.
		int len = names.length;
		String codeline = "";
		DataType[] fieldTypes = new DataType[len];
		String methodName, line;

		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		DataType curType = left.getType().getMemberType();
		CurContext cur = CurContext.newSequenceCurItem(leftName, "src",
				null, iStr, curType);
		// Expressions see each source member through a sequence context over src and i_N.
		parser.pushCurContext(cur);

		CodeItem[] items = new CodeItem[len];
		for (int i = 0; i < len; ++i) {
			line = "";
			CodeItem item = items[i] = parser.parse(exps[i].getHome());
			if (item.getPreItems() != null && item.getPreItems().size() > 0) {
				for (CodeItem citem:item.getPreItems()) {
					line = new StringBuilder(line).append(citem.toString()).append(";").toString();
				}
			}

			String expStr = item.cast().toString();
			fieldTypes[i] = item.getType();
			// Each column is added to the scope as a field variable named after the column, so
			// later column expressions can refer to earlier columns by name.
			VarItem vi = new VarItem(names[i], item.getType());
			vi.setField(true);
			parser.addVar(vi);
			// Every column but the last also stores its value into that named variable inside the
			// field write. With names a, b, the first write stores a=expr while the last stores
			// only its value, since no later expression reads it.
			if (i == len - 1) {
				line = new StringBuilder(line)
						.append(String.format("r.setNormalFieldValue(%d, %s);", i, expStr))
						.toString();
			} else {
				line = new StringBuilder(line)
						.append(String.format("r.setNormalFieldValue(%d, %s=%s);", i, names[i], expStr))
						.toString();
			}

			codeline = new StringBuilder(codeline).append(line).toString();
		}

		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}

		parser.popCurContext();
		parser.popStack();

		methodName = new StringBuilder("sequenceNew_").append(id).toString();

		// Each pass adds the new Record to resultMems before writing its fields, so the Table has
		// one record per source member, in order. A null source gives null.
		String method = new StringBuilder("\tprivate static Table ").append(methodName)
				.append("(Sequence src, DataStruct ds, Context ctx").append(paramVarsDefine).append(") {\r\n")
				.append(locVars).append("\r\n")
				.append("\t\tif(src==null)return null;int ").append(lenStr).append(" = src.length();")
				.append("\t\tTable tbl = new Table(ds, ").append(lenStr).append(");")
				.append("\t\tIArray resultMems = tbl.getMems();")
				.append("\t\tfor (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {")
				.append("\t\t\tRecord r = new Record(ds);")
				.append("\t\t\t\t\tresultMems.add(r);")
				.append("\t\t\t").append(codeline)
				.append("\r\n\t\t}\r\n")
				.append("\t\treturn tbl;\r\n")
				.append("\t}").toString();

		parser.funCodeMap.put(methodName, new LineItem(method));

		// The data-struct constant is built from names. The call passes left, that constant, ctx
		// and any parent variables, and is typed as a table of the parsed field types.
		String ds = parser.generateDataStructConstVar(names);
		line = String.format("%s(%s, %s, ctx%s)", methodName, left, ds, paramVars);
		StructType structType = new StructType(names, fieldTypes, parser);
		return new LineItem(line, DataType.newTableType(structType));
	}

	/**
	 * 生成计算序列中满足条件的成员个数的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequenceCount(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		String line = null;
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		DataType curType = left.getType().getMemberType();
		CurContext cur = CurContext.newSequenceCurItem(leftName, "src", null, iStr, curType);
		parser.pushCurContext(cur);

		// The condition is parsed in the member context and forced to boolean text.
		String expStr = toBoolString(parser.parse(exp.getHome()));
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine)
					.toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		String methodName = new StringBuilder("sequenceCount_").append(id).toString();

		// The helper returns 0 for a null source and otherwise the number of members for which the
		// condition is true.
		String method = new StringBuilder("\tprivate static int ").append(methodName)
				.append("(Sequence src").append(paramVarsDefine).append(") {")
				.append(locVars)
				.append("\t\tif(src==null)return 0;")
				.append("int ").append(lenStr)
				.append(" = src.length();int count = 0;")
				.append("\t\tfor (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {")
				
				.append("\t\t\tif (").append(expStr).append(") {count++;}").append("\t\t}")
				.append("\t\treturn count;").append("\t}")
				.toString();
		parser.funCodeMap.put(methodName, new LineItem(method));
		
		line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, DataType.IntType);
	}
	/**
	 * 生成返回序列中第一个满足条件的成员序号的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param exp 表达式对应的节点
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateSequencePSelect(NodeParser parser, //
			CodeItem left, Expression exp) throws ParseNodeException {
		String line = null;
		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String methodName = new StringBuilder("sequencePSelect_").append(id).toString();
		
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();
		
		String leftName = left.toString();
		// A Table source gets a record context with rec; any other source gets a plain member
		// context.
		if (left.getType().isType("Table")) {
			StructType structType = left.getType().getStructType();
			parser.pushCurContext(leftName, "src", "rec", structType, true, iStr);
		} else {
			DataType curType = left.getType().getMemberType();
			CurContext cur = CurContext.newSequenceCurItem(leftName, "src", null, iStr, curType);
			parser.pushCurContext(cur);
		}
		
		String expStr;
		// A parse failure pops context and scope before rethrowing as RQException.
		try {
			expStr = toBoolString(parser.parse(exp.getHome()));
		} catch (Exception e) {
			parser.popCurContext();
			parser.popStack();
			throw new RQException(e);
		}
		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}
		parser.popCurContext();
		parser.popStack();

		// The helper returns the 1-based position of the first member that meets the condition,
		// e.g. 3 when members 1 and 2 fail and 3 passes. It returns null for a null or empty
		// source or when nothing matches, hence the nullable Integer type.
		String method = new StringBuilder("\tprivate static Integer ").append(methodName).append("(Sequence src")
				.append(paramVarsDefine).append(") {")
				.append(locVars)
				.append("\t\tif(src==null)return null;")
				.append("int ").append(lenStr).append(" = src.length();if(src.length()==0)return null;")
				.append("\t\tfor (int ").append(iStr).append(" = 1; ").append(iStr).append(" <= ").append(lenStr).append("; ").append(iStr).append("++) {")
				.append("\t\t\tif (").append(expStr).append(") return ").append(iStr).append(";")
				.append("\t\t}").append("\t\treturn null;").append("\t}")
				.toString();
		parser.funCodeMap.put(methodName, new LineItem(method));
		
		line = String.format("%s(%s%s)", methodName, left, paramVars);
		return new LineItem(line, DataType.IntTypeNullable);
	}

	/**
	 * 生成新建数据表的代码
	 * @param parser 语法分析器
	 * @param left 左侧对象对应的代码项
	 * @param names 列名数组
	 * @param exps 表达式数组
	 * @return 对应的代码项
	 * @throws ParseNodeException 
	 */
	public static CodeItem generateTableNew(NodeParser parser, //
			CodeItem left, String[] names, Expression[] exps) throws ParseNodeException {
		int len = names.length;
		String codeline = "", line, methodName;
		DataType[] fieldTypes = new DataType[len];

		parser.pushStack();
		int id = parser.constPool.generateNextId();
		String iStr = new StringBuilder("i_").append(id).toString();
		String lenStr = new StringBuilder("len_").append(id).toString();

		String leftName = left.toString();
		StructType structType = left.getType().getStructType();
		// Expressions see the current source record as srcRec, the name the helper binds from
		// src.getRecord(i_N).
		parser.pushCurContext(leftName, "src", "srcRec", structType, true, iStr);

		CodeItem[] items = new CodeItem[len];
		for (int i = 0; i < len; ++i) {
			line = "";
			CodeItem item = items[i] = parser.parse(exps[i].getHome());
			if (item.getPreItems() != null && item.getPreItems().size() > 0) {
				for (CodeItem citem:item.getPreItems()) {
					line = new StringBuilder(line).append(citem.toString()).append(";").toString();
				}
			}

			String expStr = item.toString();
			fieldTypes[i] = item.getType();
			boolean flag = false;
			// A column becomes a new field variable only when the source struct has no field of
			// that name and the name is not a parent variable. Otherwise the name already
			// resolves, and no local is declared.
			if (structType.dataStruct().getFieldIndex(names[i]) == -1 && !parser.parentVars.containsKey(names[i])) {
				VarItem vi = new VarItem(names[i], item.getType());
				vi.setField(true);
				parser.addVar(vi);
				flag = true;
			}
			
			// Only newly declared, non-last columns store their value into the variable as well as
			// the field.
			if (i != len - 1 && flag) {
				line = new StringBuilder(line)
						.append(String.format("r.setNormalFieldValue(%d, %s=%s);", i, names[i], expStr)).toString();
			} else {
				line = new StringBuilder(line)
						.append(String.format("r.setNormalFieldValue(%d, %s);", i, expStr)).toString();
			}

			codeline = new StringBuilder(codeline).append(line).toString();
		}

		String locVars = parser.getVarsDefinition();
		String paramVarsDefine = parser.getParentVarsDefinition();
		String paramVars = parser.getParentVars();
		if (paramVarsDefine.length() != 0) {
			paramVarsDefine = new StringBuilder(", ").append(paramVarsDefine).toString();
		}
		if (paramVars.length() != 0) {
			paramVars = new StringBuilder(", ").append(paramVars).toString();
		}

		parser.popCurContext();
		parser.popStack();

		methodName = new StringBuilder("tableNew_").append(id).toString();

		// The helper builds one new Record per source record, adds it to the result before filling
		// it, and returns the new Table. A null source gives null.
		String method = new StringBuilder("\tprivate static Table ").append(methodName)
				.append("(Table src, DataStruct ds, Context ctx").append(paramVarsDefine).append(") {")
				.append(locVars).append("\r\n")
				.append("\t\tif(src==null)return null;int ").append(lenStr).append(" = src.length();\r\n")
				.append("\t\tTable tbl = new Table(ds, ").append(lenStr).append(");\r\n")
				.append("\t\tIArray resultMems = tbl.getMems();\r\n")
				.append("\t\tfor (int ").append(iStr).append(" = 1; ")
				.append(iStr).append(" <= ").append(lenStr).append("; ")
				.append(iStr).append("++) {\r\n")
				.append("\t\t\tBaseRecord srcRec = src.getRecord(").append(iStr).append(");")
				.append("\t\t\tRecord r = new Record(ds);\r\n")
				.append("\t\t\t\t\tresultMems.add(r);\r\n")
				.append("\t\t\t").append(codeline).append("\r\n")
				.append("\t\t}\r\n").append("\t\treturn tbl;\r\n")
				.append("\t}").toString();

		parser.funCodeMap.put(methodName, new LineItem(method));
		String ds = parser.generateDataStructConstVar(names);
		line = String.format("%s(%s, %s, ctx%s)", methodName, left, ds, paramVars);
		// The result type is a table whose struct pairs names with the parsed column types.
		return new LineItem(line, DataType.newTableType(new StructType(names, fieldTypes, parser)));
	}

}
