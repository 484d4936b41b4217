/*
 * Holds the field, level function and table convertor given to the constructor; the three getters
 * only return them, and nothing here changes them afterwards.
 */
package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LevelFunction;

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
