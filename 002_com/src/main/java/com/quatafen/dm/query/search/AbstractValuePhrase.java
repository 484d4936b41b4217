/*
 * Base for relation phrases, which attach a relation word, a conjunction and a limiting phrase to
 * the candidate fields inherited from Phrase. Whichever of setRelationWord or setLimitPhrase first
 * runs while fieldSet is null seeds fieldSet and tableSet, and later calls narrow them to the
 * compatible fields. The conjunction type and name fall back from the explicit conjunction to the
 * relation word. Subclasses supply copying, table-cover checks and value merging, while the
 * display helpers build readable text from a field, an aggregate, a relation and a value.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.dql.DQLUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.List;

/*   第二类短语，关系短语
* 短语带有关系词、连接词和限制短语
*/

abstract class AbstractValuePhrase extends Phrase {
	/**
	 * 关系word
	 */
	protected RelationWord relationWord; // 字级别关系词，不是条件关系词
	protected ConjWord conjWord; // 连接词
	protected Phrase limitPhrase; // 限制短语
	/**
	 * Defaults to true and is changed only through setSelectField.
	 */
	protected boolean isSelectField=true; //是否select后的字段列表需要返回
	public AbstractValuePhrase(Unit []units, int start, int end) {
		super(units, start, end);
	}
	
	/**
	 * Copies references, so the copy shares the relation word, conjunction and limit phrase
	 * objects with the source.
	 */
	public AbstractValuePhrase(AbstractValuePhrase phrase) {
		super(phrase);
		this.relationWord = phrase.relationWord;
		this.conjWord = phrase.conjWord ;
		this.limitPhrase = phrase.limitPhrase;
	}
	
	public abstract AbstractValuePhrase newInstance();
	
	public void setRelationPhrase(RelationPhrase phrase) {
		// Only the relation word is taken from the phrase; the narrowing is done by
		// setRelationWord.
		setRelationWord(phrase.getRelationWord());
	}
	
	public RelationWord getRelationWord() {
		return relationWord;
	}
	
	public void setRelationWord(RelationWord word) {
		this.relationWord = word;
		// The first call seeds fieldSet and tableSet straight from the word, so relationWord must
		// be non-null here.
		if (fieldSet == null) {
			fieldSet = relationWord.getFieldSet(); //假定在截取前已经检查为非空
			this.tableSet = relationWord.getTableSet();
			
		} else {
			int dataType = relationWord.getDataType();
			// Later calls keep only the fields matching the word's data type; a result that is the
			// same array reference leaves tableSet untouched.
			FieldView []cols = Analyzer.isect(fieldSet, dataType);
			if (cols != fieldSet) {
				// An empty result means the relation fits no candidate field, and it is reported
				// as a syntax error at the source position of the first unit.
				if (cols.length == 0) {
					MessageManager mm = ParseMessage.get();
					throw new RQException(mm.getMessage("syntax.error") + units[start].getStartPos());
				}
	
				fieldSet = cols;
				this.tableSet = Analyzer.getTableSet(cols);
			}
		}
	}
	
	public ConjWord getConjWord() {
		return conjWord;
	}
	
	public void setConjWord(ConjWord word) {
		conjWord = word;
	}
	
	//返回连接词的类型
	public int getConjType() {
		// An explicit conjunction wins. Otherwise a relation whose isEqualRelation is false
		// defaults to intersection (0), and an equality relation or a missing one defaults to
		// union (1).
		if (conjWord != null) {
			return conjWord.getRelation();
		} else if (relationWord != null && !relationWord.isEqualRelation()) {
			return 0; //交
		} else {
			return 1; //并
		}
	}
	
	public String getConjName() {
		// Mirrors getConjType and returns a fixed name for each fallback case.
		if (conjWord != null) {
			return conjWord.getName();
		} else if (relationWord != null && !relationWord.isEqualRelation()) {
			return "\u4e14";
		} else {
			return "\u6216";
		}
	}
	
	public boolean isSameConjType(ConjWord word) {
		// A phrase with no conjunction yet accepts any word; otherwise the two relation codes must
		// be equal.
		if (conjWord == null) {
			return true;
		} else {
			if (conjWord.getRelation() == word.getRelation()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public Phrase getLimitPhrase() {
		return limitPhrase;
	}
	
	public String getLimitExpression(FieldView field) {
		// Only a FieldPhrase limit rewrites the expression; any other limit, or none, leaves the
		// field's own expression.
		if (limitPhrase instanceof FieldPhrase) {
			FieldPhrase fp = (FieldPhrase)limitPhrase;
			return fp.toExpression(field);
		}
		return field.getExpString();
	}
	
	public String getLimitExpression(FieldView field, Field dim) {
		// The same dimension object gives the plain expression; otherwise '#' and the level name
		// are appended, e.g. "d" and level "year" give "d#year", or null when DQLUtils finds no
		// level.
		if (dim == null) return getLimitExpression(field);
		Field fieldDim = field.getDim();
		if (fieldDim == dim) {
			return field.getExpString();
		}
		
		LevelFunction levelf = DQLUtils.getLevel(fieldDim, dim);
		if (levelf == null) return null;
		return field.getExpString() + '#' + levelf.getName();
	}
	
	public boolean setLimitPhrase(Phrase phrase) {
		// A phrase takes at most one limit phrase; a second call returns false and changes
		// nothing.
		if (limitPhrase != null) return false;
		
		if (fieldSet == null) {
			fieldSet = phrase.getFieldSet();
			this.tableSet = phrase.getTableSet();
			this.limitPhrase = phrase;
			return true;
		}
		
		// The limit must share at least one field with the current candidates; on success the
		// candidates shrink to the shared fields.
		FieldView []fields = Analyzer.isect(fieldSet, phrase.getFieldSet());
		if (fields.length > 0) {
			fieldSet = fields;
			this.tableSet = Analyzer.getTableSet(fieldSet);
			this.limitPhrase = phrase;
			return true;
		} else {
			return false;
		}
	}
	
	public AggrWord getAggrWord() {
		// The aggregation word is reported only for FieldPhrase limits, while isAggr asks any kind
		// of limit phrase.
		if (limitPhrase instanceof FieldPhrase) {
			return ((FieldPhrase)limitPhrase).getAggrWord();
		} else {
			return null;
		}
	}
	
	public boolean isAggr() {
		if (limitPhrase != null) {
			return limitPhrase.isAggr();
		} else {
			return false;
		}
	}
	
	public void checkValidity() {
		// Throws while tableSet is still null.
		if (tableSet == null) throw new RQException();
	}
	
	public boolean isRelation() {
		return true;
	}
	
	public boolean isWhere() {
		// Aggregate phrases belong to having and all others to where, so the two answers are
		// always opposite.
		return !isAggr();
	}
	
	public boolean isHaving() {
		return isAggr();
	}
	
	//检查是否表覆盖
	public abstract boolean canCombine(Phrase o);
	
	//合并值
	public abstract void combineValue(Phrase o);
	
	//显示短语
	public String toDisplayString(FieldView field, AggrWord aggr, RelationWord relationWord, String value) {
		// The field reads as the table name, a separator and the id; the aggregate word goes
		// before it for PS_LEFT and after it otherwise.
		String fieldName = field.getTableName() + Analyzer.FIELD_SEPARATOR + field.getId();
		if (aggr != null) {
			if (aggr.getPositionStyle() == Word.PS_LEFT) { // 前置
				fieldName = aggr.getName() + Analyzer.WORD_SEPARATOR + fieldName;
			} else {
				fieldName += Analyzer.WORD_SEPARATOR + aggr.getName();
			}
		}
		
		// A missing relation reads as equality; the parameter shadows the field relationWord, and
		// PS_RIGHT puts the relation after the value.
		if (relationWord == null) return fieldName + " 等于 " + value;
		
		if (relationWord.getPositionStyle() == Word.PS_RIGHT) { // 后置
			return fieldName + Analyzer.WORD_SEPARATOR + value + Analyzer.WORD_SEPARATOR + relationWord.getName();
		} else {
			return fieldName + Analyzer.WORD_SEPARATOR + relationWord.getName() + Analyzer.WORD_SEPARATOR + value;
		}
	}
	
	//显示推荐用语短语
	public String toCountDisplayString(RelationWord relationWord, String value) {
		// Uses the same layout as toDisplayString, but the field part comes from limitPhrase,
		// which must be non-null.
		String fieldName = limitPhrase.toCountDisplayString();
		if (relationWord == null) return fieldName + " 等于 " + value;
		
		if (relationWord.getPositionStyle() == Word.PS_RIGHT) { // 后置
			return fieldName + Analyzer.WORD_SEPARATOR + value + Analyzer.WORD_SEPARATOR + relationWord.getName();
		} else {
			return fieldName + Analyzer.WORD_SEPARATOR + relationWord.getName() + Analyzer.WORD_SEPARATOR + value;
		}
	}
	
	//聚合短语
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		// Aggregate field phrases are gathered only through the limit phrase.
		if (limitPhrase != null) limitPhrase.getAggrPhrase(aggrList);
	}
	
	public boolean isSelectField() {
		return isSelectField;
	}
	
	public void setSelectField(boolean isSelectField) {
		this.isSelectField = isSelectField;
	}
}
