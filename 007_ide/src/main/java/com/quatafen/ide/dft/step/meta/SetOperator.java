/*
 * Describes a set operation that merges lastName with further tables and renders it as one merge
 * call. The operator code becomes part of the @o option, the tables fill the bracketed list after
 * lastName, and the keys become the call arguments. getDispOperator and getCodeOperator return
 * lists in matching order, so an index picked from the labels selects the code at that index.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.dft.step.dialog.DialogSetOperator;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.resources.DftMessage;

import java.util.ArrayList;
import java.util.Vector;

public class SetOperator extends Step {
	public static String OPERATOR_INTERSECTION = "i";
	public static String OPERATOR_UNION = "u";
	public static String OPERATOR_ADD = "";
	public static String OPERATOR_DIFFERENCE = "d";

	private String operator;
	private ArrayList<String> tables;
	private ArrayList<String> keys;

	public SetOperator() {
		super();
	}

	public static Vector<String> getDispOperator() {
		MessageManager mm = DftMessage.get();
		Vector<String> disps = new Vector<String>();
		disps.add(mm.getMessage("SetOperator.i")); // 交
		disps.add(mm.getMessage("SetOperator.u")); // 并
		disps.add(mm.getMessage("SetOperator.a")); // 添加
		disps.add(mm.getMessage("SetOperator.d")); // 差
		return disps;
	}

	public static Vector<String> getCodeOperator() {
		Vector<String> codes = new Vector<String>();
		codes.add(OPERATOR_INTERSECTION);
		codes.add(OPERATOR_UNION);
		codes.add(OPERATOR_ADD);
		codes.add(OPERATOR_DIFFERENCE);
		return codes;
	}

	public void setOperator(String op) {
		this.operator = op;
	}

	public String getOperator() {
		return operator;
	}

	public void setKeys(ArrayList<String> keys) {
		this.keys = keys;
	}

	public ArrayList<String> getKeys() {
		return keys;
	}

	public void setTables(ArrayList<String> tables) {
		this.tables = tables;
	}

	public ArrayList<String> getTables() {
		return tables;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		// lastName comes first in the bracket, e.g. lastName A, tables [B,C], operator u and keys
		// [id] give [A,B,C].merge@ou(id).
		str.append("[" + lastName);
		int size = tables.size();
		for (int i = 0; i < size; i++) {
			String table = tables.get(i);
			str.append("," + table);
		}
		// mergex is used when hasCursor finds a cursor among the extra tables; lastName itself is
		// not part of that check.
		if (hasCursor(tables, es)) {
			str.append("].mergex@o" + operator);
		} else {
			str.append("].merge@o" + operator);
		}
		str.append("(");
		// Null keys leave the argument list empty, producing "()".
		if (keys != null) {
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.get(i);
				if (i > 0) {
					str.append(",");
				}
				str.append(key);
			}
		}
		str.append(")");
		return str.toString();
	}

	/**
	 * Lists are passed by reference, so the copy shares them with this step.
	 */
	public void clone(SetOperator so) {
		super.clone(so);
		so.setOperator(operator);
		so.setTables(tables);
		so.setKeys(keys);
	}

	public Object deepClone() {
		SetOperator so = new SetOperator();
		clone(so);
		return so;
	}

	public String getType() {
		return SETOPERATOR;
	}

	public IStepEditor getEditor() {
		return new DialogSetOperator();
	}

}
