/*
 * Provides the abstract base for condition phrases built step by step from a relation word, a
 * limit phrase and a conjunction word. Setting the relation word or the limit phrase either adopts
 * that part's field and table sets or narrows the inherited fieldSet and tableSet. Impossible
 * narrowings are reported as a syntax error or a false result. Whether the condition is a row
 * filter or a group filter follows from whether the limit phrase aggregates. Subclasses supply
 * newInstance, canCombine and combineValue, while the display helpers build user-facing text from
 * a field, an aggregate word, a relation word and a value.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.dql.DQLUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.List;

abstract class WherePhrase extends Phrase {
	protected RelationWord relationWord; // 关系词
	protected ConjWord conjWord; // 连词
	protected Phrase limitPhrase; // 限定词
	/**
	 * Defaults to true; the copy constructor does not copy it, so copies always start as true.
	 */
	protected boolean isSelectField = true; // 是否返回字段

	public WherePhrase(Unit[] wordArray, int start,
			int end) {
		super(wordArray, start, end);
	}

	/**
	 * 复制一个对象
	 * @param src
	 */
	public WherePhrase(WherePhrase src) {
		super(src);
		this.relationWord = src.relationWord;
		this.conjWord = src.conjWord;
		this.limitPhrase = src.limitPhrase;
	}

	/**
	 * 返回一个新实例，可对其设置内容
	 * @return WherePhrase
	 */
	abstract public WherePhrase newInstance();

	/**
	 * 设置关系短语
	 * @param cp	比较短语
	 */
	public void setRelationPhrase(ComparePhrase cp) {
		// Only the relation word is taken from the comparison; its operand phrases are ignored.
		setRelationWord(cp.getRelationWord());
	}

	/**
	 * 返回关系词
	 * @return RelationWord
	 */
	public RelationWord getRelationWord() {
		return relationWord;
	}

	/**
	 * 设置关系词 
	 * @param relationWord
	 */
	public void setRelationWord(RelationWord relationWord) {
		this.relationWord = relationWord;
		// When no field set exists yet, the relation word's field and table sets are adopted
		// unchanged.
		if (fieldSet == null) {
			fieldSet = relationWord.getFieldSet();
			tableSet = relationWord.getTableSet();
		} else { // 已有字段集时，按关系词的数据类型取交集
			int type = relationWord.getDataType();
			// Otherwise the fields are filtered by the relation word's data type. When isect
			// returns the same array object, both sets are left as they are.
			FieldView[] fieldViewArray = Analyzer.isect(fieldSet, type);
			if (fieldViewArray != fieldSet) {
				if (fieldViewArray.length == 0) {
					MessageManager mm = ParseMessage.get();
					// The message ends with the source position of this phrase's first unit.
					throw new RQException(mm.getMessage("syntax.error") + units[start].getStartPos());
					// 交集为空，属于语法错误
				}
				fieldSet = fieldViewArray;
				tableSet = Analyzer.getTableSet(fieldViewArray);
			}
		}
	}

	/**
	 * 返回连词
	 * @return ConjWord
	 */
	public ConjWord getConjWord() {
		return conjWord;
	}

	/**
	 * 设置连词
	 * @param cw
	 */
	public void setConjWord(ConjWord cw) {
		this.conjWord = cw;
	}

	/**
	 * 返回本条件与之后条件的连接关系（与或）
	 * @return 0表示与，1表示或
	 */
	public int getConjType() {
		// An explicit conjunction wins. Otherwise a non-equality relation joins with AND (0), so
		// "price > 10" narrows; an equality relation or a missing relation joins with OR (1), so
		// "city = A" adds alternatives.
		if (conjWord != null) {
			return conjWord.getRelation();
		} else if (relationWord != null && !relationWord.isEqualRelation()) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * 返回连词的名称
	 * @return
	 */
	public String getConjName() {
		// The same decision as getConjType, returned as a display name.
		if (conjWord != null) {
			return conjWord.getName();
		} else if (relationWord != null && !relationWord.isEqualRelation()) {
			return "且";
		} else {
			return "或";
		}
	}

	/**
	 * 两表达式的连词是否内在的连接关系一致
	 * @param other	
	 * @return true：一致
	 */
	public boolean isSameConjType(ConjWord other) {
		// A phrase without its own conjunction is considered compatible with any other.
		if (conjWord == null) {
			return true;
		} else {
			return conjWord.getRelation() == other.getRelation();
		}
	}

	/**
	 * 返回关系词之后的部分。短语类型可能是字段、表达式或者度量短语
	 * @return Phrase
	 * @see FieldPhrase
	 */
	public Phrase getLimitPhrase() {
		return limitPhrase;
	}

	/**
	 * 返回限定表达式
	 * @param fieldView 字段视图
	 * @return String
	 */
	public String getLimitExpression(FieldView fieldView) {
		// A FieldPhrase builds its own expression, which may wrap the field in an aggregate; any
		// other limit phrase falls back to the bare field expression.
		if (limitPhrase instanceof FieldPhrase) {
			FieldPhrase fied = (FieldPhrase) limitPhrase;
			return fied.toExpression(fieldView);
		} else {
			return fieldView.getExpString();
		}
	}

	/**
	 * 限定表达式
	 * @param fieldView 字段视图
	 * @param dim 维
	 * @return String
	 */
	public String getLimitExpression(FieldView fieldView, Field dim) {
		if (dim == null) {
			return getLimitExpression(fieldView);

		} else {
			Field cdim = fieldView.getDim();
			// The dimensions are compared by identity; the same dimension object needs no level
			// conversion.
			if (cdim == dim) {
				return fieldView.getExpString();
			} else {
				// 返回表达式 字段#层函数名
				LevelFunction f = DQLUtils.getLevel(cdim, dim);
				if (f == null) {
					return null;
				} else {
					return fieldView.getExpString() + '#' + f.getName();
				}
			}
		}
	}

	/**
	 * 关系词之后的部分，必须是字段词或表达式或度量词
	 * @param limitPhrase 限定短语
	 * @return boolean	
	 */
	public boolean setLimitPhrase(Phrase limitPhrase) {
		// Only one limit phrase is accepted; a second call returns false and changes nothing.
		if (this.limitPhrase != null) {
			return false;
		}
		// The first part to arrive defines the field and table sets.
		if (fieldSet == null) {
			fieldSet = limitPhrase.getFieldSet();
			tableSet = limitPhrase.getTableSet();
			this.limitPhrase = limitPhrase;
			return true;
		}
		// Otherwise the limit phrase must share at least one field view; if it shares none, false
		// is returned and nothing changes.
		FieldView[] fieldViewArray = Analyzer.isect(fieldSet, limitPhrase.getFieldSet());
		if (fieldViewArray.length > 0) {
			fieldSet = fieldViewArray;
			tableSet = Analyzer.getTableSet(fieldSet);
			this.limitPhrase = limitPhrase;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 返回对应的聚合词
	 * @return 如果子短语不是聚合短语则返回null
	 */
	public AggrWord getAggrWord() {
		if (limitPhrase instanceof FieldPhrase) {
			return ((FieldPhrase) limitPhrase).getAggrWord();
		} else {
			return null;
		}
	}

	/**
	 * 是否聚合的结果
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isAggr() {
		// Without a limit phrase, the condition counts as non-aggregate and is therefore a row
		// filter.
		if (limitPhrase != null) {
			return limitPhrase.isAggr();
		} else {
			return false;
		}
	}

	/**
	 * 判断短语有效性
	 */
	@Override
	public void checkValidity() {
		// Fails when neither a relation word nor a limit phrase has set tableSet.
		if (tableSet == null) {
			throw new RQException();
		}
	}

	/**
	 * 是否为关联表达式
	 * 
	 * @return true：是；false：否
	 */
	@Override
	public boolean isRelation() {
		return true;
	}

	/**
	 * 是否为筛选条件
	 * 
	 * @return true：是；false：否
	 */
	@Override
	public boolean isWhere() {
		return !isAggr();
	}

	/**
	 * 是否为分组筛选条件
	 * 
	 * @return true：是；false：否
	 */
	@Override
	public boolean isHaving() {
		return isAggr();
	}

	/**
	 * 判断另一个短语单元是否可以合并
	 * @param other	要合并的短语单元
	 * @return true：可以合并
	 */
	abstract public boolean canCombine(Phrase other);

	/**
	 * 合并值信息
	 * @param other	要合并的短语单元
	 */
	abstract public void combineValue(Phrase other);

	/**
	 * 返回可显示给用户的表达式
	 * @param fieldView	字段
	 * @param aggrWord	聚合词
	 * @param relationWord	关系词
	 * @param value	比较的值
	 * @return	String
	 */
	public String toDisplayString(FieldView fieldView, AggrWord aggrWord, RelationWord relationWord, String value) {
		// The field is shown as table name, separator and field id. An aggregate word goes before
		// or after it according to its position style.
		String strField = fieldView.getTableName() + Analyzer.FIELD_SEPARATOR + fieldView.getId();
		if (aggrWord != null) {
			if (aggrWord.getPositionStyle() == Word.PS_LEFT) {
				strField = aggrWord.getName() + Analyzer.WORD_SEPARATOR + strField;
			} else {
				strField += Analyzer.WORD_SEPARATOR + aggrWord.getName();
			}
		}
		// A missing relation word is shown as an equality.
		if (relationWord == null) {
			return strField + " 等于 " + value;
		} if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
			return strField + Analyzer.WORD_SEPARATOR + value + Analyzer.WORD_SEPARATOR + relationWord.getName();
		} else {
			return strField + Analyzer.WORD_SEPARATOR + relationWord.getName() + Analyzer.WORD_SEPARATOR + value;
		}
	}
	
	/**
	 * 返回以限定短语的计数形式显示给用户的表达式
	 * @param relationWord	关系短语
	 * @param value		取值
	 * @return
	 */
	public String toCountDisplayString(RelationWord relationWord, String value) {
		// limitPhrase must already be set, or this throws NullPointerException.
		String strField = limitPhrase.toCountDisplayString();
		if (relationWord == null) {
			return strField + " 等于 " + value;
		} if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
			return strField + Analyzer.WORD_SEPARATOR + value + Analyzer.WORD_SEPARATOR + relationWord.getName();
		} else {
			return strField + Analyzer.WORD_SEPARATOR + relationWord.getName() + Analyzer.WORD_SEPARATOR + value;
		}
	}	

	/**
	 * 返回聚合短语
	 * @param aggrList	聚合短语列表
	 */
	@Override
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		// Without a limit phrase, nothing is added to the list.
		if (limitPhrase != null) {
			limitPhrase.getAggrPhrase(aggrList);
		}
	}

	/**
	 * 是否要返回该字段内容
	 * @return true：返回
	 */
	public boolean isSelectField() {
		return isSelectField;
	}

	/**
	 * 设置是否要返回该字段内容
	 * @param isSelectField
	 */
	public void setSelectField(boolean isSelectField) {
		this.isSelectField = isSelectField;
	}
	
	
}
