/*
 * Represents a phrase that names a field, a table or a table-qualified field, optionally with an
 * aggregate and a sort, and turns it into DQL field expressions. The constructors fix tableWord,
 * fieldWord and the candidate fieldSet and tableSet. setAggrPhrase then widens the unit span and
 * narrows the fields to the aggregate's data type. toExpression, toAliasName and the two
 * toPhraseInfo methods read that state and emit one PhraseInfo per candidate field, or a single
 * table-level entry when there is no field word.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.List;

class FieldPhrase extends AbstractFieldPhrase {
	// 由TableWord和FieldWord组成
	private TableWord tableWord;
	private FieldWord fieldWord;

	// 字段所在的单元，应用于列名、列别名和派生列的“字段名:”中
	private Unit fieldUnit;
	// 聚合短语
	private AggrPhrase aggrPhrase;
	private SortPhrase sortPhrase;

	public FieldPhrase(Unit []units, int start, int end, FieldWord fw) { // count，fs.id
		super(units, start, end);
		fieldWord = fw;
		fieldSet = fw.getFieldSet();
		tableSet = Analyzer.getTableSet(fieldSet);

		// The first unit is the field name itself, recorded so setUnitFieldView can link it to the
		// chosen field.
		fieldUnit = units[start];
	}
	
	/**
	 * For a table-only phrase, fieldWord, fieldSet and fieldUnit stay null. It acts as a table
	 * phrase, or as table.count(1) once a count aggregate is attached.
	 */
	public FieldPhrase(Unit []units, int start, int end, TableWord tw) { // 度量表格名id（内有关联）
		super(units, start, end);
		tableWord = tw;
		tableSet = tw.getTableSet();
	}

	// 创建FieldWord短语
	public FieldPhrase(Unit []units, int start, int end, TableWord tw, FieldWord fw) { // NY.month
		super(units, start, end);

		tableWord = tw;
		tableSet = tw.getTableSet();

		if (fw != null) {
			// The field unit follows the table unit, as in NY.month, where units[start] is NY and
			// units[start + 1] is month.
			fieldUnit = units[start + 1];
			
			// 减少表格N时，count
			fieldWord = fw;

			Table table = tw.getTable();
			// Keeps only the field word's candidates that belong to this table. If none do, the
			// phrase is rejected with a syntax error at the table unit's position.
			fieldSet = Analyzer.isect(table, fw.getFieldSet());
			if (fieldSet.length == 0) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + units[start].getStartPos());
			}
		}
	}

	public int getType() {
		return TYPE_FIELD;
	}

	/**
	 * 取表格词
	 * @return TableWord
	 */
	public TableWord getTableWord() {
		return tableWord;
	}

	public void setTableWord(TableWord tw) {
		tableWord = tw;
	}

	/**
	 * 取字段词
	 * @return FieldWord
	 */
	public FieldWord getFieldWord() {
		return fieldWord;
	}
	
	public boolean isAggr() {
		if (aggrPhrase != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isTopAggr() {
		if (aggrPhrase != null && aggrPhrase.isTopAggr()) {
			return true;
		} else {
			return false;
		}
	}
	
	public AggrPhrase getAggrPhrase() {
		return aggrPhrase;
	}

	/**
	 * A phrase takes only one aggregate. Without a field word only count (type 2) fits. With a
	 * field word, sum (1) and avg (5) also need an aggregatable field, and any other type is
	 * accepted.
	 */
	public boolean isValidAggr(AggrPhrase ap) {
		if (aggrPhrase != null) {
			return false;
		}

		int aggrType = ap.getType();
		if (fieldWord == null) {
			if (aggrType == 2) { // count
				return true;
			} else {
				return false;
			}
		} else {
			if (aggrType == 1 || aggrType == 5) { // sum、avg
				return fieldWord.isAggrField();
			} else {
				return true;
			}
		}
	}

	public boolean isTablePhrase() {
		if (fieldWord == null && aggrPhrase == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 取聚合词
	 * @return AggrWord
	 */
	public AggrWord getAggrWord() {
		if (aggrPhrase == null) {
			return null;
		} else {
			return aggrPhrase.getAggrWord();
		}
	}

	/**
	 * 设置聚合短语
	 * @param ap AggrPhrase
	 */
	public void setAggrPhrase(AggrPhrase ap) {
		aggrPhrase = ap;

		// The span grows toward the aggregate. An aggregate that starts earlier moves start back;
		// otherwise end moves to the aggregate's end.
		if (ap.start < start) {
			start = ap.start;
		} else {
			end = ap.end;
		}

		int aggrType = ap.getDataType();
		// Narrows the candidates to fields matching the aggregate's data type. If the same array
		// reference comes back, nothing was filtered and tableSet is left as is.
		FieldView []newFieldSet = Analyzer.isect(fieldSet, aggrType);
		if (newFieldSet != fieldSet) {
			if (newFieldSet.length == 0) {
				MessageManager mm = ParseMessage.get();
				throw new RQException(mm.getMessage("syntax.error") + units[start].getStartPos());
			}

			fieldSet = newFieldSet;
			tableSet = Analyzer.getTableSet(newFieldSet);
		}
	}
	
	/**
	 * 设置聚合词
	 * @param aw AggrWord
	 */
	public void setAggrWord(AggrWord aw) {
		// Unlike setAggrPhrase, this leaves the span and fieldSet untouched.
		aggrPhrase = new AggrPhrase(aw);
	}
	
	public SortPhrase getSortPhrase() {
		return sortPhrase;
	}
	
	public void setSortPhrase(SortPhrase sp) {
		sortPhrase = sp;
	}
	
	public String toExpression(FieldView field) {
		if (aggrPhrase == null) {
			return field.getExpString();
		} else {
			// Example for table T and field amt: sum gives T.sum(amt), and count gives
			// T.icount(amt), or T.count(1) without a field word. An unknown type yields plain amt.
			String tableName = field.getStartTable().getName();
			String fieldName = field.getExpString();
			int type = aggrPhrase.getType();
			
			switch (type) {
			case 1: // sum
				return tableName + ".sum(" + fieldName + ")";
			case 2: // count
				if (fieldWord == null) {
					return tableName + ".count(1)";
				} else {
					return tableName + ".icount(" + fieldName + ")";
				}
			case 3: // max
				return tableName + ".max(" + fieldName + ")";
			case 4: // min
				return tableName + ".min(" + fieldName + ")";
			case 5: // avg
				return tableName + ".avg(" + fieldName + ")";
			default:
				return fieldName;
			}
		}
	}

	public String toDisplayString(FieldView fieldView) {
		String field = fieldView.getTableName() + Analyzer.FIELD_SEPARATOR + fieldView.getId();
		if (aggrPhrase != null) {
			if (aggrPhrase.getPositionStyle() == 1) { // 聚合词在前
				field = aggrPhrase.toString() + Analyzer.WORD_SEPARATOR + field;
			} else {
				field = field + Analyzer.WORD_SEPARATOR + aggrPhrase.toString();
			}
		}

		return field;
	}

	/**
	 * Requires an aggregate word and a table word. Position style 1 puts the aggregate name first,
	 * joined by WORD_SEPARATOR.
	 */
	public String toCountDisplayString() {
		AggrWord aggr = getAggrWord();
		if (aggr.getPositionStyle() == 1) {
			return aggr.getName() + Analyzer.WORD_SEPARATOR + tableWord.getName();
		} else {
			return tableWord.getName() + Analyzer.WORD_SEPARATOR + aggr.getName();
		}
	}

	/**
	 * Names are joined with no separator: aggregate count placed before table word order gives
	 * countorder. Without a field word, an aggregate word and tableWord are required. With a field
	 * word and no aggregate, the result is the field word's name alone.
	 */
	public String toAliasName() {
		AggrWord aggr = getAggrWord();
		if (fieldWord == null) {
			if (aggr.getPositionStyle() == 1) {
				return aggr.getName() + tableWord.getName();
			} else {
				return tableWord.getName() + aggr.getName();
			}
		} else {
			if (aggr == null) {
				return fieldWord.getName();
			} else {
				if (aggr.getPositionStyle() == 1) {
					return aggr.getName() + fieldWord.getName();
				} else {
					return fieldWord.getName() + aggr.getName();
				}
			}
		}
	}
	
	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		// The parameter shadows the tableWord field. It chooses the table to expand, while
		// toAliasName still reads the field.
		Table table = tableWord.getTable();
		if (fieldWord == null) { // 没有字段词，例如仅有count
			List<PhraseInfo> result = new ArrayList<PhraseInfo>(1);
			
			if (aggrPhrase == null) { // 没有聚合
				// 创建表格.*短语
				String fieldExp = table.getName() + ".*";
				PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp);
				phraseInfo.addFieldExp(fieldExp, tableWord.getName());
				result.add(phraseInfo);
			} else {
				String fieldExp = table.getName() + ".count(1)";
				PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, true);
				phraseInfo.addFieldExp(fieldExp, toAliasName());
				result.add(phraseInfo);
			}
			return result;
		}

		// Only candidates on the given table produce entries. All entries share one alias, and
		// each records the field unit link that addFieldViewToUnit later applies.
		FieldView []fields = Analyzer.isect(table, fieldSet);
		List<PhraseInfo> result = new ArrayList<PhraseInfo>(fields.length);

		boolean isAggr = aggrPhrase == null ? false : true;
		String aliasName = toAliasName();
		for (FieldView field : fields) {
			String fieldExp = toExpression(field);
			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, isAggr);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			phraseInfo.setFieldView(field);
			setUnitFieldView(phraseInfo, field);
			result.add(phraseInfo);
		}
		return result;
	}
	
	public List<PhraseInfo> toPhraseInfo() {
		String aliasName = toAliasName();
		if (fieldWord == null) {
			List<PhraseInfo> result = new ArrayList<PhraseInfo>(1);
			String fieldExp = tableWord.getTableName() + ".count(1)"; // 度量短语只能是表格.count(1)
			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, true);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			result.add(phraseInfo);
			return result;
		}

		// Unlike the table-specific overload, this emits an entry for every candidate field and
		// records no unit-to-field links.
		List<PhraseInfo> result = new ArrayList<PhraseInfo>(fieldSet.length);

		boolean isAggr = aggrPhrase == null ? false : true;
		for (FieldView field : fieldSet) {
			String fieldExp = toExpression(field);
			PhraseInfo phraseInfo = new PhraseInfo(this, fieldExp, isAggr);
			phraseInfo.addFieldExp(fieldExp, aliasName);
			phraseInfo.setFieldView(field);
			result.add(phraseInfo);
		}
		return result;
	}
	
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		if (aggrPhrase != null) {
			aggrList.add(this);
		}
	}
	
	/**
	 * Produces the table-qualified field or table name, then the aggregate before it (position
	 * style 1) or after it, then the sort phrase, all space-separated.
	 */
	public String toString() {
		String name;
		if (fieldWord == null) {
			name = tableWord.getName();
		} else {
			name = fieldWord.getName();
			if (tableWord != null) {
				name = tableWord.getName() + '.' + name;
			}
		}

		if (aggrPhrase != null) {
			if (aggrPhrase.getPositionStyle() == 1) {
				name = aggrPhrase.toString() + ' ' + name;
			} else {
				name = name + ' ' + aggrPhrase.toString();
			}
		}
		
		if (sortPhrase != null) {
			name = name + ' ' + sortPhrase.toString();
		}
		
		return name;
	}

	public void setUnitFieldView(PhraseInfo phraseInfo, FieldView fieldView) {
		// Records only the field unit, so table-only phrases add no link.
		if (fieldUnit != null) {
			phraseInfo.addUnitFieldView(fieldUnit, fieldView);
		}
	}
}
