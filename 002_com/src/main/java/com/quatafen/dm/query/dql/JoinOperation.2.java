package com.quatafen.dm.query.dql;

import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.LevelFunction;

/**
 * One pending join: the foreign field or key, an optional level function applied to its value, and
 * the referenced table's convertor.
 */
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
