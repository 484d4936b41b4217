/*
 * Describes a grouping step and renders it as a group or groups call on lastName. The group fields
 * form the first argument list. Unless the option contains "1", aggregate expressions with their
 * aliases follow a semicolon. With details on, each aggregate is prefixed with "~." and the whole
 * group is added under the DETAILS name.
 */
package com.quatafen.ide.btx.etl.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.btx.etl.dialog.DialogGroup;
import com.quatafen.ide.btx.etl.dialog.IStepEditor;
import com.quatafen.ide.common.GM;

import java.util.ArrayList;

public class Group extends Step {
	/**
	 * Evaluated once when the class loads, from the IDE language setting.
	 */
	public static String DETAILS = GM.isChineseLanguage() ? "明细" : "Details";
	ArrayList<String> groupFields = null;
	ArrayList<String> aggregateFields = null;
	ArrayList<String> aggregateAlias = null;
	String option = null;
	boolean hasDetails = false;
	
	public Group() {
		super();		
		
	}
	
	public boolean hasDetails(){
		return hasDetails;
	}
	
	public void setHasDetails(boolean b){
		hasDetails = b;
	}	

	public ArrayList<String> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(ArrayList<String> groupFields) {
		this.groupFields = groupFields;
	}

	public ArrayList<String> getAggregateFields() {
		return aggregateFields;
	}

	public void setAggregateFields(ArrayList<String> aggregateFields) {
		this.aggregateFields = aggregateFields;
	}

	public ArrayList<String> getAggregateAlias() {
		return aggregateAlias;
	}

	public void setAggregateAlias(ArrayList<String> aggregateAlias) {
		this.aggregateAlias = aggregateAlias;
	}

	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		str.append(lastName);
		if(hasDetails){
			str.append(".group");
		}else{
			str.append(".groups");
		}
		if(StringUtils.isValidString(option))
			str.append("@"+option);
		str.append("(");

		if(groupFields!=null){
			int size = groupFields.size();
			for(int i = 0; i < size; i++){
				if(i > 0)
					str.append(",");
				String field = groupFields.get(i);
				str.append(field);
			}
		}
		// An option containing "1" drops the whole aggregate section, semicolon included.
		if(option == null || option.indexOf("1")<0){
			str.append(";");
			StringBuffer outFields = new StringBuffer();
			int size = aggregateFields == null ? 0 : aggregateFields.size();
			for(int i=0;i<size;i++){
				if(i>0) outFields.append(",");
				if(hasDetails) outFields.append("~.");
				String field = aggregateFields.get(i);
				outFields.append(field+":");
				// The alias is read at the same index, so aggregateAlias must hold at least as
				// many entries as aggregateFields.
				String alias = aggregateAlias.get(i);
				outFields.append(alias);
			}
			// E.g. lastName A, groupFields [dept], aggregate sum(x) aliased total, details on:
			// A.group(dept;~.sum(x):total,~:Details) with the English label.
			if(hasDetails){
				if(size>0) outFields.append(",");
				outFields.append("~:"+DETAILS);
			}
			str.append(outFields);
		}
		str.append(")");		
		return str.toString();
	}

	/**
	 * Lists are passed by reference, so the copy shares them with this step.
	 */
	public void clone(Group g) {
		super.clone(g);
		g.setGroupFields(groupFields);
		g.setAggregateFields(aggregateFields);
		g.setAggregateAlias(aggregateAlias);
		g.setHasDetails(hasDetails);
		g.setOption(option);
	}

	public Object deepClone() {
		Group g = new Group();
		clone(g);
		return g;
	}
	
	public String getType() {
		return GROUP;
	}
	
	public IStepEditor getEditor() {
		return new DialogGroup();
	}	


}
