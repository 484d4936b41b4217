/*
 * Holds a structure-change step and builds the SPL text that rebuilds the previous step's table
 * with the listed columns, in the listed order. getSPLExp looks up the previous step by lastName
 * in the owning EtlSteps to learn which fields already exist. Any listed column that the previous
 * step does not produce becomes a null column. clone shares the column list with the copy.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 修改结构：按列的顺序生成新序表，上阶没有的列为新加的空列
 *
 */
public class Alter extends Step {
	/**
	 * 修改后的所有列
	 */
	ArrayList<String> columns = null;

	public ArrayList<String> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<String> columns) {
		this.columns = columns;
	}

	/**
	 * 如T.new(id,name,null:Field,price)
	 */
	public String getSPLExp() {
		// lastFields stays null when there is no EtlSteps, no previous step or no known fields,
		// and then every column is written plainly, with none turned into null.
		List<String> lastFields = null;
		if (es != null) {
			Step last = es.get(lastName);
			if (last != null && last.getFields() != null) {
				lastFields = Arrays.asList(last.getFields());
			}
		}
		StringBuffer str = new StringBuffer();
		str.append(toLegalName(lastName) + ".new(");
		// Example: columns [id,Field] with previous fields [id,name] gives T.new(id,null:Field).
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				str.append(",");
			}
			String col = columns.get(i);
			if (lastFields != null && !lastFields.contains(col)) {
				str.append("null:" + col);
			} else {
				str.append(col);
			}
		}
		str.append(")");
		return str.toString();
	}

	public void clone(Alter a) {
		super.clone(a);
		// The same list object is handed over, so editing columns on one step changes the copy as
		// well.
		a.setColumns(columns);
	}

	public Object deepClone() {
		Alter a = new Alter();
		this.clone(a);
		return a;
	}

	public String getType() {
		return Step.ALTER;
	}

	public IStepEditor getEditor() {
		return null;
	}
}
