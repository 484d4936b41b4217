/*
 * Holds a dimension word and maps its dimension to a field expression. getFieldExp scans field
 * views in order and returns the first one that has the same dimension or can be leveled to it.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.lexicon.DimWord;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LevelFunction;

/**
 * 维度短语（如 销售额的型号）
 * 
 */
class DimPhrase extends Phrase {
	private DimWord dimWord; // 维度词

	public DimPhrase(Unit[] units, int start, int end, DimWord dimWord) {
		super(units, start, end);
		this.dimWord = dimWord;
	}

	public int getType() {
		return TYPE_DIM;
	}

	public DimWord getDimWord() {
		return dimWord;
	}

	public void setDimWord(DimWord dimWord) {
		this.dimWord = dimWord;
	}
	
	public Field getDim(){
		return dimWord.getDim();
	}

	public String toString() {
		return dimWord.getName();
	}

	public String getDimName() {
		return FieldInfo.getDimName(getDim());
	}

	/**
	 * First match wins, so an earlier view needing a level function beats a later exact match. It
	 * returns "F#L" for field F and level L, or null if no view fits.
	 */
	public String getFieldExp(FieldView[] fieldViews) {
		Field dim = getDim();
		for (FieldView fv : fieldViews) {
			Field fdim = fv.getDim();
			if (dim == fdim) {
				return fv.getName();
			} else if (fdim != null) { 
				LevelFunction level = DQLUtils.getLevel(fdim, dim);
				if (level != null) {
					return fv.getName() + "#" + level.getName();
				}
			}
		}
		return null;
	}
}
