package com.quatafen.ide.dft.step.meta;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.dft.step.dialog.IStepEditor;

import java.util.ArrayList;

/**
 * Step that renames columns of the previous result.
 */
public class Rename extends Step {
	ArrayList<String> oldNames;
	ArrayList<String> newNames;	
	String option = "";

	public Rename() {
		super();
			
		
	}
	
	public ArrayList<String> getOldNames() {
		return oldNames;
	}

	public void setOldNames(ArrayList<String> oldNames) {
		this.oldNames = oldNames;
	}

	public ArrayList<String> getNewNames() {
		return newNames;
	}
	
	public void setNewNames(ArrayList<String> newNames) {
		this.newNames = newNames;
	}
	
	public void setOption(String o) {
		option = o;
	}

	public String getOption() {
		return option;
	}

	public String getSPLExp() {
		StringBuffer str = new StringBuffer();
		// derive() with no arguments produces a new table, so the rename acts on that rather than
		// on the table named by lastName.
		str.append(lastName + ".derive().rename");
		if(StringUtils.isValidString(option))
			str.append("@"+option);
		str.append("(");
		int size = oldNames.size();
		for (int i = 0; i < size; i++) {
			if(i>0) str.append(",");
			String oldName = oldNames.get(i);
			// newNames is read by the same index as oldNames. For example, [a,b] to [x,y] gives
			// "rename(a:x,b:y)".
			String newName = newNames.get(i);
			str.append(oldName + ":" + newName);
		}
		str.append(")");
		return str.toString();
	}

	public void clone(Rename r) {
		super.clone(r);
		r.setOldNames(oldNames);
		r.setNewNames(newNames);
		r.setOption(option);
	}

	public Object deepClone() {
		Rename r = new Rename();
		clone(r);
		return r;
	}
	
	public String getType() {
		return RENAME;
	}
	
	public IStepEditor getEditor() {
		return null;
	}	


}
