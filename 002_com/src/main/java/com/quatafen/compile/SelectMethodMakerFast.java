/*
 * Generates Java source for a method that filters a table-backed sequence row by row, keeping each
 * member for which the collected condition code is true. Each entry in vars becomes a declaration.
 * A non-global field gets its column index looked up once and its value read from every row. A
 * global is read once from a cell or a context parameter. When the condition splits into several
 * && parts, each part first loads only the fields it uses that are not yet loaded, and the row is
 * skipped at the first false part. finish reads the type names that the adjustVarType* and
 * adjustVarTypeByTip methods set, so those methods take effect only if they are called before it.
 */
package com.quatafen.compile;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.dm.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SelectMethodMakerFast extends MethodMaker {
	/** 是否有未定表达式 */
	protected boolean hasUnknownExp;

	/**
	 * Optional code placed after the len declaration and before the variable declarations; it is
	 * skipped when null.
	 */
	private String initCode;

	public SelectMethodMakerFast(String name) {
		super(name);
	}

	public SelectMethodMakerFast(String name, String option, String retType) {
		super(name, option, retType);
	}

	/**
	 * Emits a loop bounded by seq.length(); finishTable writes its own loop header over mems and
	 * uses only endCycle.
	 */
	protected void startCycle(StringBuffer out) {
		out.append("int len = seq.length();");
		out.append(System.lineSeparator());
		out.append("for (int i = 1; i <= len; i++) {");
		out.append(System.lineSeparator());
	}

	/**
	 * Closes the per-row for loop that finishTable opens.
	 */
	protected void endCycle(StringBuffer out) {
		out.append("}");
		out.append(System.lineSeparator());
	}

	/**
	 * 生成方法代码
	 * 
	 * @return 方法代码
	 */
	@Override
	public String finish() {
		return finishTable();
	}

	private String finishTable() {
		StringBuffer result = new StringBuffer();
		// These defaults are written back into the fields, so later calls see them as already set.
		if (option == null) {
			option = "public ";
		}
		if (retType == null) {
			retType = "void ";
		}
		result.append(option);
		result.append(retType);
		result.append(name);
		result.append(System.lineSeparator());

		result.append("Sequence seq = srcSequence;");
		result.append(System.lineSeparator());
		// The generated method returns a null source as is, before any cast or member access.
		result.append("if (seq == null) return seq;");
		result.append(System.lineSeparator());
		// The generated code casts the source to Table, so it requires the source sequence to be a
		// Table.
		result.append("DataStruct ds = ((Table)seq).dataStruct();");
		result.append(System.lineSeparator());
		result.append("IArray mems = seq.getMems();");
		result.append(System.lineSeparator());
		result.append("int len = mems.size();");
		result.append(System.lineSeparator());
		if (initCode != null) {
			result.append(initCode);
			result.append(System.lineSeparator());
		}
		Iterator<Entry<String, VarItem>> it = vars.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, VarItem> entry = it.next();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			// SeqDefaultType and UnknownType variables take their type name from the types map
			// through CompilerUtil.getType before they are declared.
			if (type != null && type.isType("SeqDefaultType")) {
				String t = CompilerUtil.getType(item.getName(), null, this.types);
				type.setTypeName(t);
			}
			if (type != null && type.isType("UnknownType")) {
				String t = CompilerUtil.getType(item.getName(), null, this.types);
				type.setTypeName(t);
			}
			String name = item.getName();
			String typeName = type.getTypeName();
			// For a field named amt this emits "final int idx_amt = ds.getFieldIndex("amt");" and
			// then declares amt without a value; it is assigned per row inside the loop.
			if (!item.isGlobal()) {
				String idxVarName = new StringBuilder("idx_").append(name).toString();
				result.append(new StringBuilder("final int ").append(idxVarName).append(" = ds.getFieldIndex(\"")
						.append(name).append("\");").toString());
				result.append(System.lineSeparator());
				String define = String.format("%s %s", typeName, item.getName());
				result.append(define);
			} else {
				result.append(type);
				result.append(" ");
				result.append(item.getName());
				// A global is initialised once, before the loop: a cell through getObject(name),
				// otherwise through the context parameter's value, cast to its type.
				if (item.isCell()) {
					result.append(new StringBuilder(" = (").append(type).append(")getObject(\"").append(item.getName())
							.append("\")").toString());
				} else {
					result.append(new StringBuilder(" = (").append(type).append(")ctx.getParam(\"").append(item.getName())
							.append("\").getValue()").toString());
				}
			}
			result.append(";");
			result.append(System.lineSeparator());
		}
		// Matches are collected into a new array of the same kind as mems, with an initial
		// capacity of 256.
		result.append("IArray resultArray = mems.newInstance(256);");
		result.append(System.lineSeparator());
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
		if (hasUnknownExp) {
			result.append("current.setCurrent(i);");
			result.append(System.lineSeparator());
		}

		/**
		 * 分解
		 */
		List<String> strs = CompilerUtil.splitByAnd(code.toString());
		// For example, "a > 1 && b < 2" splits into two parts: the first loads a, sets flag and
		// continues to the next row if it is false; the second loads b and decides flag. The last
		// part has no continue because the final if uses its flag.
		if (strs.size() > 1) {
			result.append("boolean flag;");
			result.append(System.lineSeparator());
			List<String> outs = new ArrayList<String>();
			int strCount = strs.size();
			for (int i = 0; i < strCount; i++) {
				String str = strs.get(i);
				Set<String> strSets = CompilerUtil.extractVariables(str);
				// 取字段值变量
				it = vars.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, VarItem> entry = it.next();
					VarItem item = entry.getValue();
					String name = item.getName();
					String key = entry.getKey();
					DataType type = item.getType();
					// outs holds the keys already loaded for this generated row, so each field is
					// read at most once even if several parts use it.
					if (strSets.contains(key) && !outs.contains(key)) {
						outs.add(key);
						if (!item.isGlobal()) {
							result.append(new StringBuilder(String.valueOf(name)).append(" = (").append(type).append(")r.getNormalFieldValue(idx_")
									.append(name).append(");").toString());
							result.append(System.lineSeparator());
						}
					}
				}
				result.append(new StringBuilder("flag = ").append(str).append(";").toString());
				result.append(System.lineSeparator());
				if (i != strCount - 1) {
					result.append("if (!flag) {\r\n\t\t\tcontinue; \r\n\t\t}");
					result.append(System.lineSeparator());
				}
			}
			appendLine(result, "if (flag) {");
			appendLine(result, "resultArray.add(mems, i);");
			appendLine(result, "}");
		} else {
			// With a single part, every non-global field is loaded before the whole condition is
			// evaluated.
			it = vars.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, VarItem> entry = it.next();
				VarItem item = entry.getValue();
				String name = item.getName();
				DataType type = item.getType();
				if (!item.isGlobal()) {
					result.append(new StringBuilder(String.valueOf(name)).append(" = (").append(type).append(")r.getNormalFieldValue(idx_")
							.append(name).append(");").toString());
					result.append(System.lineSeparator());
				}
			}

			appendLine(result, new StringBuilder("boolean flag = ").append(code.toString()).toString());
			appendLine(result, "if (flag) {");
			appendLine(result, "resultArray.add(mems, i);");
			appendLine(result, "}");
		}
		endCycle(result);
		// The finally block pops the pushed Current even when the condition throws.
		if (hasUnknownExp) {
			appendLine(result, "} finally {");
			appendLine(result, "stack.pop();");
			appendLine(result, "}");
		}
		appendLine(result, "return new Sequence(resultArray);");
		result.append("}");
		return result.toString();
	}

	/**
	 * 获取代码里定义的局部变量类型
	 */
	@Override
	public ConcurrentHashMap<String, String> getTypes() {
		return this.types;
	}

	/**
	 * 设置变量类型
	 *
	 * @param types
	 */
	@Override
	public void setTypes(ConcurrentHashMap<String, String> types) {
		this.types = types;
	}

	/**
	 * 用类型提示信息调整未知类型变量的类型
	 *
	 * @param types 类型提示信息
	 */
	@Override
	public void adjustVarTypeByTip(ConcurrentHashMap<String, String> types) {
		// Only variables still typed UnknownType that have an entry in the hint map are renamed;
		// all other types are left as they are.
		Iterator<Entry<String, VarItem>> it = vars.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, VarItem> entry = it.next();
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType") && types.containsKey(name)) {
				String ty = types.get(name);
				type.setTypeName(ty);
			}
		}
	}

	/**
	 * 调整变量的类型
	 */
	@Override
	public void adjustVarType(ConcurrentHashMap<String, VarItem> global) {
		// Besides resolving UnknownType names from the global variable, any name found in global
		// is marked global and given its cell flag and position. finish then reads it from the
		// cell or parameter instead of from each row.
		Iterator<Entry<String, VarItem>> it = vars.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, VarItem> entry = it.next();
			String name = entry.getKey();
			VarItem item = entry.getValue();
			DataType type = item.getType();
			if (type != null && type.isType("UnknownType") && global.containsKey(name)) {
				VarItem gvar = global.get(name);
				type.setTypeName(gvar.getType().getTypeName());
			}

			if (global.containsKey(name)) {
				item.setGlobal(true);
				item.setCell(global.get(name).isCell());
				item.setC(global.get(name).getC());
				item.setR(global.get(name).getR());
			}
		}
	}


	@Override
	public void adjustVarType(PgmCellSet cellSet) {
		// Each variable's current value is read from its cell or context parameter, and a variable
		// whose lookup throws is skipped. When getObjectType yields a known type, its name and
		// array flag replace the existing ones, whatever the old type was.
		Context ctx = cellSet.getContext();
		Iterator<Entry<String, VarItem>> it = vars.entrySet().iterator();

		while (it.hasNext()) {
			Entry<String, VarItem> entry = it.next();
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
	}


}
