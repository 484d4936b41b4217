/*
 * Generates the Java source of a run method that loops over a table's records. While expressions
 * are parsed, it notes which table fields get assigned, and finish then writes out the method
 * text. Variables whose names match fields of the table's data structure become typed locals. Each
 * is loaded from the record at the top of the loop body and, if assigned, stored back after the
 * body. Field types come from an explicit types entry or from scanning every record's value.
 */
package com.quatafen.compile;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.quatafen.expression.Node;
import com.quatafen.expression.UnknownSymbol;
import com.quatafen.expression.operator.Assign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 序表run方法构造器：对序表的记录逐条循环，同名的字段变量在每条记录开始时从记录读出，
 * 被赋值的字段变量在这条记录结束时写回记录。
 */
public class RunMethodMaker2 extends RunMethodMaker {
	protected Table table;
	protected DataStruct ds;

	// 被赋值的字段名
	private List<String> assignFields = new ArrayList<String>();

	public RunMethodMaker2(Table table, String name, String option, String retType) {
		super(name, option, retType);
		this.table = table;
		this.ds = table.dataStruct();
		// Matches the BaseRecord r declared inside the generated loop in finish, so generated
		// field access refers to the current record.
		this.currentVar = "r";
	}

	private int getFieldIndex(String name) {
		return ds.getFieldIndex(name);
	}

	/**
	 * 字段的java类型，按第一条记录的字段值确定，其它记录的值与之不一致时用Object
	 */
	private String getFieldType(String name) {
		if (types != null && types.containsKey(name)) {
			Class<?> cls = CompilerUtil.toJavaType(types.get(name).toLowerCase());
			if (cls != null) {
				return cls.getSimpleName();
			}
		}
		if (table.length() == 0) {
			return "Object";
		}
		BaseRecord rec = table.getRecord(1);
		String type = getType(rec.getFieldValue(name));
		for (int i = 2, len = table.length(); i <= len; i++) {
			Object val = table.getRecord(i).getFieldValue(name);
			// A null under a type starting lowercase (a primitive) cannot be held, and a value of
			// another type cannot either, so both widen to Object; e.g. if the first record gives
			// a primitive type and a later record holds null, the field is declared Object.
			if (val == null ? Character.isLowerCase(type.charAt(0)) : !type.equals(getType(val))) {
				return "Object";
			}
		}
		return type;
	}

	protected boolean isOtherVar(VarItem item) {
		return getFieldIndex(item.getName()) >= 0;
	}

	protected CodeItem parse(Node node) throws ParseNodeException {
		if (node instanceof Assign && node.getLeft() instanceof UnknownSymbol) {
			String leftName = getVarName((UnknownSymbol)node.getLeft());
			// Each assigned field is listed once, so finish writes it back with a single set call
			// per record.
			if (getFieldIndex(leftName) >= 0 && !assignFields.contains(leftName)) {
				assignFields.add(leftName);
			}
		}
		return super.parse(node);
	}

	public String finish() {
		// Without a table no method text is produced and the caller gets null.
		if (table == null) return null;
		StringBuffer result = new StringBuffer();
		if (option == null) option = "public ";
		if (retType == null) retType = "void ";
		result.append(option);
		result.append(retType);
		result.append(name);
		result.append(System.lineSeparator());
		appendLine(result, "Sequence seq = srcSequence;");
		appendLine(result, "if (seq == null) return seq;");
		appendLine(result, "java.util.Random random = ctx.getRandom();");
		appendLine(result, "int len = seq.length();");

		if (seqType == null || seqType.equals(SeqDefaultType) || seqType.equals("UnknownType")) {
			seqType = "Object";
		}

		List<String> fields = new ArrayList<String>();
		// Only variables naming a field of the data structure are declared here, with their field
		// type; other variables are left to appendVarDefines.
		for (Map.Entry<String, VarItem> entry : vars.entrySet()) {
			String name = entry.getKey();
			if (getFieldIndex(name) >= 0) {
				fields.add(name);
				appendLine(result, getFieldType(name) + " " + name + ";");
			}
		}
		appendVarDefines(result);

		appendLine(result, "for (int i = 1; i <= len; i++) {");
		appendLine(result, "BaseRecord r = (BaseRecord)seq.get(i);");
		for (String name : fields) {
			String type = getFieldType(name);
			String box = type;
			// The record value is cast to the wrapper class and then unboxed into the primitive
			// local; getFieldType already widened columns holding null to Object.
			if (type.equals("int")) {
				box = "Integer";
			} else if (type.equals("long")) {
				box = "Long";
			} else if (type.equals("double")) {
				box = "Double";
			} else if (type.equals("boolean")) {
				box = "Boolean";
			}
			appendLine(result, name + " = (" + box + ")r.getNormalFieldValue(" + getFieldIndex(name) + ");");
		}

		result.append(code);
		// Write-back comes after the body code and before endCycle closes the loop, so assignments
		// made for a record land in that same record.
		for (String name : assignFields) {
			appendLine(result, "r.setNormalFieldValue(" + getFieldIndex(name) + ", " + name + ");");
		}
		endCycle(result);
		appendWriteBack(result);

		appendLine(result, "return seq;");
		result.append("}");
		return result.toString();
	}
}
