/*
 * Holds a field, a level function and a TableConvertor together; it only stores and returns the
 * three values given to the constructor.
 */
package com.quatafen.nlq.dql;

import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.LevelFunction;

class JoinOperation {
	private IField field;
	private LevelFunction level;
	private TableConvertor tableConvertor;
	
	public JoinOperation(IField field, LevelFunction level, TableConvertor tableConvertor) {
		this.field = field;
		this.level = level;
		this.tableConvertor = tableConvertor;
	}
	
	public IField getField() {
		return field;
	}
	
	public LevelFunction getLevel() {
		return level;
	}
	
	public TableConvertor getTableConvertor() {
		return tableConvertor;
	}
}
