/*
 * Phrase for a single dimension word. Its field and table sets are taken from that word at
 * construction. getType reports TYPE_DIM, and the dimension and display name delegate to the word.
 */
package com.quatafen.dm.query.search;

import com.quatafen.dm.query.metadata.Field;

/**
 * 维度短语
 * 
 */
class DimPhrase extends Phrase {
	private DimWord dimWord;

	public DimPhrase(Unit[] units, int beginUnit, int endUnit, DimWord dimWord) {
		super(units, beginUnit, endUnit);
		this.dimWord = dimWord;
		this.fieldSet = dimWord.getFieldSet();
		this.tableSet = dimWord.getTableSet();
	}

	public int getType() {
		return Phrase.TYPE_DIM;
	}

	public DimWord getDimWord() {
		return dimWord;
	}

	public void setDimWord(DimWord dimWord) {
		this.dimWord = dimWord;
	}

	public Field getDim() {
		return dimWord.getDim();
	}

	public String toString() {
		return dimWord.getName();
	}
}
