/*
 * Phrase wrapping a TableFieldWord; its text is the word's name, it is never a valid left value,
 * and it reports needing a right-hand phrase.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.nlp.config.TableField;
import com.quatafen.nlp.config.TableFieldWord;

//实体属性词条
class TableFieldPhrase extends Phrase {
	private TableFieldWord tableFieldWord;	//实体属性词
	
	public TableFieldPhrase(TableFieldWord tableFieldWord) {
		this.tableFieldWord = tableFieldWord;
	}
	
	public String toString() {
		return tableFieldWord.getName();
	}

	public TableFieldWord getTableFieldWord() {
		return tableFieldWord;
	}

	public void setTableFieldWord(TableFieldWord tableFieldWord) {
		this.tableFieldWord = tableFieldWord;
	}

	public String getWordName() {
		return tableFieldWord.getName();
	}

	public boolean isValidLeftValue() {
		return false;
	}
	
	public String toExpression() {
		throw new RuntimeException();
	}
	
	public boolean isField(TableField field) {
		TableField tableField = tableFieldWord.getTableField();
		// Matches either the same TableField object or one whose id is equal by equals.
		if (tableField == field || tableField.getId().equals(field.getId())) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean needRightPhrase() {
		return true;
	}
}
