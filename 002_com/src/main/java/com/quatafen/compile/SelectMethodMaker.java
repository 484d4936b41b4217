/*
 * Generates the Java source of a filter method over a table's records and returns it as text.
 * finishTable writes a header that reads the source sequence's members and declares one local per
 * variable, taking the type from a field or from a global cell or parameter. It then writes a
 * 1-based loop that loads field values into those locals, evaluates the condition held in code,
 * and collects matching positions into a result array returned as a new Sequence. The
 * adjustVarType and adjustVarTypeByTip methods rewrite variable types in place, so they take
 * effect only when called before finish.
 */
package com.quatafen.compile;

import com.quatafen.array.BoolArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.StringArray;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.quatafen.pdm.PureTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * select自动编译
 * 
 *
 */
public class SelectMethodMaker extends MethodMaker {
	/**
	 * 表格
	 */
	protected Table table;

	/**
	 * 数据结构
	 */
	protected DataStruct ds; 
	
	/**
	 * 是否有[]运算，如：#3
	 */
	protected boolean hasUnknownExp;
	
	/**
	 * When non-null, this text is inserted verbatim after the generated len declaration and before
	 * the variable declarations.
	 */
	private String initCode;
	
	/**
	 * 按函数名称构造
	 * @param name 函数名称
	 */
	public SelectMethodMaker(String name) {
		// Leaves table and ds null, so finish returns null for a maker built this way.
		super(name);
	}

	/**
	 * 构造一个对序表的过滤函数
	 * 
	 * @param name 函数名称
	 * @param table  列表表格
	 * @param option 函数类型
	 * @param retType 返回类型
	 */
	public SelectMethodMaker(Table table, String name, String option, String retType) {
		// ds is taken from the table here because getFieldIndex and getFieldType read it, and with
		// a null table it stays null.
		super(name, option, retType);
		this.table = table;
		if (table != null) {
			ds = table.dataStruct();
		}
	}

	/**
	 * Writes an open 1-based loop header over seq, which the caller must close with endCycle.
	 */
	protected void startCycle(StringBuffer out) {
		out.append("int len = seq.length();");
		out.append(System.lineSeparator());
		out.append("for (int i = 1; i <= len; i++) {");
		out.append(System.lineSeparator());
	}

	/**
	 * Writes only the closing brace; finishTable uses it to close the record loop it opened
	 * itself.
	 */
	protected void endCycle(StringBuffer out) {
		out.append("}");
		out.append(System.lineSeparator());
	}

	/**
	 * 结束编译，输出函数内容，选项有vars:声明变量, 外部可覆写
	 * 
	 * @return String 完整的函数内容
	 */
	public String finish() {
		// With no table there is nothing to generate, so null is returned; a PureTable is rejected
		// with an unchecked exception, and any other table goes through finishTable.
		if (table == null) {
			return null;
		} else {
			if (table instanceof PureTable) {
				throw new RuntimeException();
			} else {
				return finishTable();
			}
		}
	}
	
	/**
	 * A negative index means the name is not a field of ds; finishTable uses this to choose
	 * between a per-record field load and a global declaration.
	 */
	private int getFieldIndex(String field) {
		return ds.getFieldIndex(field);
	}
	
	/**
	 * Maps an array class or a boxed scalar to the Java type name used in generated declarations;
	 * for example, both IntArray and Integer give "int", while null or any other object gives
	 * "Object".
	 */
	private static String getType(Object v) {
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

	/**
	 * Returns a pair of class name and declared type name, or null if a PureTable lacks the field.
	 * The types map is tried first by instantiating the mapped class; a class without a public
	 * no-argument constructor throws there, and the lookup falls through to the table. For an
	 * ordinary table the first record's value decides the type, so a Double gives
	 * {"java.lang.Double","double"}, and an empty table or a null value gives Object.
	 */
	private String[] getFieldType(String name) {
		// 通过名字
		if (types != null && types.containsKey(name)) {
			String typeName = types.get(name).toLowerCase();
			Class<?> cls = CompilerUtil.toJavaType(typeName);
			if (cls != null) {
				String[] types = new String[2];
				types[0] = cls.getName();
				try {
					Object o = cls.newInstance();
					types[1] = getType(o);
				} catch (Exception e) {
					types = null;
				}
				if (types != null)
					return types;
			}
		}
		// 通过表
		if (table instanceof PureTable) {
			int index = ds.getFieldIndex(name);
			if (index < 0)
				return null;
			else {
				IArray arr = ((PureTable) table).getFieldValueArray(index);
				String[] types = new String[2];
				types[0] = arr.getClass().getName();
				types[1] = getType(arr); 
				return types;
			}
		} else {
			// Only record 1 is sampled, so later records are assumed to hold the same value class.
			BaseRecord r = table.getRecord(1);
			Object v = r == null ? null : r.getFieldValue(name);
			String[] types = new String[2];
			types[0] = v == null ? Object.class.getName() : v.getClass().getName();
			types[1] = getType(v);
			return types;
		}
	}

	/**
	 * The defaults for option and retType are written back into the fields, so a later call reuses
	 * them.
	 */
	private String finishTable() {
		StringBuffer result = new StringBuffer();
		if (option == null)
			option = "public ";
		if (retType == null)
			retType = "Sequence ";
		result.append(option);
		result.append(retType);
		result.append(name);
		result.append(System.lineSeparator());
		result.append("Sequence seq = srcSequence;");
		result.append(System.lineSeparator());
		result.append("if (seq == null) return seq;");
		result.append(System.lineSeparator());
		// The generated loop runs i from 1 to len inclusive, matching the 1-based seq.get(i) and
		// resultArray.add(mems, i).
		result.append("IArray mems = seq.getMems();");
		result.append(System.lineSeparator());
		result.append("int len = mems.size();");
		result.append(System.lineSeparator());
		if (initCode != null) {
			result.append(initCode);
			result.append(System.lineSeparator());
		}
		// Declaration pass: SeqDefaultType and UnknownType are first resolved through the types
		// map. A field variable is declared without a value because the loop assigns it per
		// record. A global is initialised once from getObject when it is a cell, or else from the
		// context parameter. Any other variable gets only the terminating semicolon.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("SeqDefaultType")) {
				String ty = CompilerUtil.getType(item.getName(), null, types);
				type.setTypeName(ty);
			}
			if (type != null && type.isType("UnknownType")) {
				String ty = CompilerUtil.getType(item.getName(), null, types);
				type.setTypeName(ty);
			}

			String name = item.getName();
			int index = getFieldIndex(name);
			if (index >= 0) {
				String[] types = getFieldType(name);
				String define = types[1] + " " + name;
				result.append(define);
			} else {
				if (item.isGlobal()) {
					result.append(type); // 外部变量
					result.append(" ");
					result.append(item.getName());
					if (item.isCell()) {
						result.append(" = (" + type + ")getObject(\"" + item.getName() + "\")");
					} else {
						result.append(" = (" + type + ")ctx.getParam(\"" + item.getName() + "\").getValue()");
					}
				}
			}
			result.append(";");
			result.append(System.lineSeparator());
		}

		// resultArray is a fresh array of the same kind as mems, which gathers the members that
		// pass the condition.
		result.append("IArray resultArray = mems.newInstance(15);");
		result.append(System.lineSeparator());

		// With an indexed expression such as #3, a Current over seq is pushed on the context's
		// compute stack before the loop and popped in the finally at the end, so the stack stays
		// balanced even if evaluation throws.
		if (hasUnknownExp) {
			appendLine(result, "ComputeStack stack = ctx.getComputeStack();");
			appendLine(result, "Current current = new Current(seq);");
			appendLine(result, "stack.push(current);");
			appendLine(result, "try {");
		}
		result.append("for (int i = 1; i <= len; ++i) {");
		result.append(System.lineSeparator());
		result.append("BaseRecord r = (BaseRecord)seq.get(i);");
		result.append(System.lineSeparator());
		// hasUnknownExp 有[]运算，如：#3
		if (hasUnknownExp) {
			// Keeps the pushed Current pointing at the record being tested, so indexed expressions
			// resolve against row i.
			result.append("current.setCurrent(i);");
			result.append(System.lineSeparator());
		}

		// When the condition splits into several conjuncts, each one is evaluated in turn and the
		// record is skipped at the first false result. The outs list ensures that each field load
		// is emitted only once, just before the first conjunct that mentions it. For "a>1 && b<2",
		// a is loaded and tested first, and b is read only for records where a>1.
		List<String> strs = CompilerUtil.splitByAnd(code.toString());// 分割条件，进行优化
		if (strs.size() > 1) {
			result.append("boolean flag;");
			result.append(System.lineSeparator());

			List<String> outs = new ArrayList<String>();
			int strCount = strs.size();
			for (int i = 0; i < strCount; i++) {
				String str = strs.get(i);
				// 获取表达式中含有的变量列表
				Set<String> strSets = CompilerUtil.extractVariables(str);
				for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
					VarItem item = entry.getValue();
					String name = item.getName();
					String key = entry.getKey();
					DataType type = item.getType();
					// 包含于表达式串的变量才进行赋值
					if (strSets.contains(key) && !outs.contains(key)) {
						outs.add(key);
						int index = getFieldIndex(name);
						if (index >= 0) {
							result.append(name + " = (" + type + ")r.getNormalFieldValue(" + index + ");");
							result.append(System.lineSeparator());
						}
					}
				}

				// 判断表达式
				result.append("flag = " + str + ";");
				result.append(System.lineSeparator());
				// 只有有可能有下一个判断时
				if (i != strCount - 1) {
					result.append("if (!flag) {\r\n" + "			continue; \r\n" + "		}");
					result.append(System.lineSeparator());
				}
			}
			appendLine(result, "if (flag) {");
			appendLine(result, "resultArray.add(mems, i);");
			appendLine(result, "}");
		}

		else {
			// 给所有变量赋值
			for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
				VarItem item = entry.getValue();
				String name = item.getName();
				DataType type = item.getType();
				int index = getFieldIndex(name);
				if (index >= 0) {
					result.append(name + " = (" + type + ")r.getNormalFieldValue(" + index + ");");
					result.append(System.lineSeparator());
				}
			}
			// 判断表达式
			appendLine(result, "boolean flag = " + code.toString());
			appendLine(result, "if (flag) {");
			appendLine(result, "resultArray.add(mems, i);");
			appendLine(result, "}");
		}

		endCycle(result);
		if (hasUnknownExp) {
			appendLine(result, "} finally {");
			appendLine(result, "stack.pop();");
			appendLine(result, "}");
		}
		appendLine(result, "return new Sequence(resultArray);");
		result.append("}");
		return result.toString();
	}

	public ConcurrentHashMap<String, String> getTypes() {
		return types;
	}

	public void setTypes(ConcurrentHashMap<String, String> types) {
		this.types = types;
	}
	
	/**
	 * Only variables still typed UnknownType whose key appears in tipTypes are renamed; known
	 * types are left unchanged.
	 */
	public void adjustVarTypeByTip(ConcurrentHashMap<String, String> tipTypes) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType") && tipTypes.containsKey(name)) {
				String ty = tipTypes.get(name);
				type.setTypeName(ty);
			}
		}
	}

	/**
	 * Variables that match a global name are marked global and copy its cell flag and C and R
	 * values, so finishTable emits an initializer for them instead of a field load. An UnknownType
	 * is also replaced by the global's type name.
	 */
	public void adjustVarType(ConcurrentHashMap<String, VarItem> gVars) {
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType") && gVars.containsKey(name)) {
				VarItem gvar = gVars.get(name);
				type.setTypeName(gvar.getType().getTypeName());
			}
			if (gVars.containsKey(name)) {
				item.setGlobal(true);
				item.setCell(gVars.get(name).isCell()); // 是否单元格
				item.setC(gVars.get(name).getC());
				item.setR(gVars.get(name).getR());
			}
		}
	}

	/**
	 * Reads each variable's current value from its cell or from a context parameter. Any exception
	 * while reading skips that variable. A null or UnknownType result leaves the type untouched;
	 * otherwise the type name and the array flag are overwritten, even if they were already known.
	 */
	public void adjustVarType(PgmCellSet cellSet) {
		Context ctx = cellSet.getContext();
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			Object obj;
			try {
				if (item.isCell()) { // 是单元格
					obj = cellSet.getCell(item.getName()).getValue();
				} else {
					obj = ctx.getParam(name).getValue();
				}
			} catch (Exception e) {
				continue;
			}

			DataType newType = getObjectType(obj);
			if (newType == null || newType.isType("UnknownType"))
				continue;

			type.setTypeName(newType.getTypeName());
			type.setArray(newType.isArray());
		}
	}

}
