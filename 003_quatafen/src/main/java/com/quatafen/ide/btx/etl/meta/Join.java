/*
 * Describes a join of several named tables and renders it as join or joinx followed by a new()
 * projection. tableNames and joinKeys are parallel: each table is written as name:name followed by
 * its own keys, and tables are separated by semicolons. fieldNames and fieldAlias are also
 * parallel and give the output columns with optional renames.
 */
package com.quatafen.ide.btx.etl.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.btx.etl.dialog.DialogJoin;
import com.quatafen.ide.btx.etl.dialog.IStepEditor;

import java.util.ArrayList;

public class Join extends Step {
	ArrayList<String> tableNames;
	ArrayList<ArrayList<String>> joinKeys;
	int joinType = 1;
	ArrayList<String> fieldNames = null;
	ArrayList<String> fieldAlias = null;
	String option = null;
	
	public Join() {
		super();
		
		
	}
	
	public void setTableNames(ArrayList<String> names) {
		tableNames = names;
	}
	
	public ArrayList<String> getTableNames() {
		return tableNames;
	}
	
	public void setJoinKeys(ArrayList<ArrayList<String>> keys) {
		joinKeys = keys;
	}
	
	public ArrayList<ArrayList<String>> getJoinKeys() {
		return joinKeys;
	}
	
	public int getJoinType() {
		return joinType;
	}
	
	public void setJoinType(int joinType) {
		this.joinType = joinType;
	}
	
	public ArrayList<String> getFieldNames() {
		return fieldNames;
	}

	public void setFieldNames(ArrayList<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public ArrayList<String> getFieldAlias() {
		return fieldAlias;
	}

	public void setFieldAlias(ArrayList<String> fieldAlias) {
		this.fieldAlias = fieldAlias;
	}

	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		// joinx is chosen when hasCursor reports a cursor among the listed tables.
		if(hasCursor(tableNames, es)){
			str.append("joinx");
		}else{
			str.append("join");
		}
		// Join type 0 adds the @1 option; the default 1 adds none.
		if(joinType==0)
			str.append("@1");
		str.append("(");
		int size = tableNames.size();
		for(int i=0;i<size;i++){
			if(i>0) str.append(";");
			String table = tableNames.get(i);
			// E.g. tables [A,B] with keys [[id],[id]] give join(A:A,id;B:B,id); joinKeys needs an
			// entry for every table.
			str.append(table+":"+table);
			ArrayList<String> keys = joinKeys.get(i);
			int n = keys.size();
			for(int j=0;j<n;j++){
				str.append(",");
				str.append(keys.get(j));
			}
		}
		str.append(").new(");
		size = fieldNames.size();
		for (int i = 0; i < size; i++) {
			if(i>0) str.append(",");
			String field = fieldNames.get(i);
			// A blank alias keeps the field's own name, e.g. field x with alias y gives ~.x:y, and
			// with no alias just ~.x.
			String alia = fieldAlias.get(i);
			str.append("~." + field);
			if(StringUtils.isValidString(alia)){
				str.append(":");
				str.append(alia);
			}
		}
		str.append(")");
		return str.toString();
	}

	/**
	 * Lists are passed by reference, so the copy shares them with this step.
	 */
	public void clone(Join j) {
		super.clone(j);
		j.setTableNames(tableNames);
		j.setJoinKeys(joinKeys);
		j.setJoinType(joinType);
		j.setFieldNames(fieldNames);
		j.setFieldAlias(fieldAlias);
		j.setOption(option);
	}

	public Object deepClone() {
		Join j = new Join();
		clone(j);
		return j;
	}
	
	public String getType() {
		return JOIN;
	}
	
	public IStepEditor getEditor() {
		return new DialogJoin();
	}	
		
}
