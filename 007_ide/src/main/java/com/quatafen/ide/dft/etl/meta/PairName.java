/*
 * Holds two column names; FromTable.getFromExp uses name1 as the main-table column and name2 as
 * the joined-table column of one join condition.
 */
package com.quatafen.ide.dft.etl.meta;

import com.quatafen.ide.IdeJsonObject;

public class PairName extends IdeJsonObject{
	String name1;
	String name2;
	
	public PairName(){
		
	}
	
	public PairName(String name1,String name2){
		this.name1 = name1;
		this.name2 = name2;
	}
	
	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public void clone(PairName pn) {
		pn.setName1(name1);
		pn.setName2(name2);
	}
	
	@Override
	public String toString(){
		// Joins both names with "_", so ("id","oid") gives "id_oid"; a null part prints as "null".
		return this.name1 + "_"+ this.name2;
	}

	public Object deepClone() {
		PairName pn = new PairName();
		clone(pn);
		return pn;
	}
}
