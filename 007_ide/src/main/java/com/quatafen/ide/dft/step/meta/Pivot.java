/*
 * Holds a pivot step's settings and renders them as an expression of the form
 * lastName.pivot@option(groups;field,data) in getSPLExp. clone passes every setting, including the
 * group list reference, to another Pivot, and deepClone uses it to build a fresh copy. getEditor
 * supplies the dialog that edits the step.
 */
package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.DialogPivot;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * Step that pivots lastName, turning the values of fieldColumn into columns filled from
 * dataColumn.
 */
public class Pivot extends Step {
	ArrayList<String> groupFields = null;
	String fieldColumn;
	String dataColumn;
	String option = null;

	public Pivot() {
		super();
		
		
	}

	public ArrayList<String> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(ArrayList<String> groupFields) {
		this.groupFields = groupFields;
	}

	public String getFieldColumn() {
		return fieldColumn;
	}

	public void setFieldColumn(String fieldColumn) {
		this.fieldColumn = fieldColumn;
	}

	public String getDataColumn() {
		return dataColumn;
	}

	public void setDataColumn(String dataColumn) {
		this.dataColumn = dataColumn;
	}

	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	/**
	 * Example: groups [a,b], field column F, data column D gives "T.pivot(a,b;F,D)".
	 */
	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(lastName);
		str.append(".pivot");
		// The "@option" suffix is added only when StringUtils.isValidString accepts the option, so
		// option "s" gives "T.pivot@s(...)".
		if(StringUtils.isValidString(option))
			str.append("@"+option);
		str.append("(");
		
		// A null group list yields "T.pivot(;F,D)". The semicolon is always written.
		if(groupFields!=null){
			int size = groupFields.size();
			for(int i = 0; i < size; i++){
				if(i > 0)
					str.append(",");
				String field = groupFields.get(i);
				str.append(field);
			}
		}
		str.append(";");
		// StringBuffer.append writes a null fieldColumn or dataColumn as the text "null".
		str.append(fieldColumn);
		str.append(",");
		str.append(dataColumn);
		str.append(")");
		return str.toString();
	}

	public void clone(Pivot p) {
		super.clone(p);
		// The same list object is handed over, so later changes to its contents show in both
		// steps.
		p.setGroupFields(groupFields);
		p.setFieldColumn(fieldColumn);
		p.setDataColumn(dataColumn);
		p.setOption(option);
	}

	public Object deepClone() {
		Pivot p = new Pivot();
		clone(p);
		return p;
	}
	
	public String getType() {
		return PIVOT;
	}
	
	public IStepEditor getEditor() {
		return new DialogPivot();
	}	
		
}
