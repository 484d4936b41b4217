/*
 * Holds the shared behaviour of Where and Having value phrases: a relation word, a connective to
 * the previous condition, and a limit phrase that names the constrained field. setRelationWord and
 * setLimitPhrase narrow the inherited fieldSet and tableSet step by step. The first call with no
 * fieldSet adopts the incoming sets, and later calls intersect with them. Whether the phrase is
 * aggregated, taken from the limit phrase, decides if it counts as Where or Having, and the
 * display helpers render the field, relation word and value in the order each word's position
 * style asks for.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.dql.DQLUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.List;

/*
 * 抽象值语组，用于封装Where和Having的相同特性
 * 之所以并不直接采用ValuePhrase。是因为Having的FieldPhrase中，fieldSet和tableSet不一定已经设置
 * 所以要重写一次检查tableSet是否为空
 * 
 */

abstract class AbstractValuePhrase extends Phrase {
	protected RelationWord relationWord;//关系词，限定子句由关系词+值组语组成，如："北京的销售额"，relationWord为"的"，valueString为"北京"
	protected ConjWord conjWord;	//与上一个条件子句的连接词，如果为空，默认为并列词
	protected Phrase limitPhrase;//限制语，如："北京的销售额"中的"销售额"就是限定子句
	/**
	 * Defaults to true and is not taken over by the copy constructor, so a copy starts as true.
	 */
	protected boolean isSelectField = true;
	public AbstractValuePhrase(Unit[] units, int start, int end) {
		super(units, start, end);
	}
	
	/**
	 * Copies references only; the relation word, connective and limit phrase are shared with the
	 * source.
	 */
	public AbstractValuePhrase(AbstractValuePhrase phrase){
		super(phrase);
		this.relationWord = phrase.relationWord;
		this.conjWord = phrase.conjWord;
		this.limitPhrase = phrase.limitPhrase;
	}
	
	public abstract AbstractValuePhrase newInstance();
	
	public void setRelationPhrase(RelationPhrase relationPhrase){
		setRelationWord(relationPhrase.getRelationWord());
	}
	
	public void setRelationWord(RelationWord relationWord){
		this.relationWord = relationWord;
		//对于教育程度 大于 小学的情况，比如初中，此时的字段集为{教育程度字段，附加字段}
		//此时再和>这个关系词合成，因为>的合成规则是集合交上数据类型，会导致附加字段被过滤掉
		//所以这里增加个规则，如果当前已经有字符集，那么直接求交而不需要再和当前的关系词交运算了
		if(fieldSet == null){
			fieldSet = relationWord.getFieldSet();
			tableSet = relationWord.getTableSet();
		}else{
			int dataType = relationWord.getDataType();
			FieldView[] fieldViews = Analyzer.isect(fieldSet, dataType);
			// The same array coming back means the type filter removed nothing, so both sets are
			// left as they are.
			if(fieldViews != fieldSet){
				// An empty intersection is a syntax error, reported with the source position of
				// the phrase's first unit.
				if(fieldViews.length == 0){
					MessageManager mm = ParseMessage.get();				
					throw new RQException(mm.getMessage("syntax.error") + units[start].getStartPos());
				}
				fieldSet = fieldViews;
				tableSet = Analyzer.getTableSet(fieldViews);
			}
		}
	}
	
	public ConjWord getConjWord(){
		return this.conjWord;
	}
	
	public void setConjWord(ConjWord conjWord){
		this.conjWord = conjWord;
	}
	
	
	public int getConjType(){
		if(conjWord != null){
			return conjWord.getRelation();
		}else if(relationWord != null && !relationWord.isEqualRelation()){
			return 0; // 且
		}else{
			return 1; // 或
		}
	}
	
	/**
	 * Returns the display name matching getConjType's choice.
	 */
	public String getConjName(){
		if(conjWord != null){
			return conjWord.getName();
		}else if(relationWord != null && !relationWord.isEqualRelation()){
			return "且";
		}else{
			return "或";
		}
	}
	
	public boolean isSameConjType(ConjWord word){
		// A phrase with no connective of its own is treated as compatible with any word.
		if(this.conjWord == null){
			return true;
		}else if(this.conjWord.getRelation() == word.getRelation()){
			return true;
		}else{
			return false;
		}
	}
	
	public Phrase getLimitPhrase() {
		return limitPhrase;
	}
	
	/**
	 * 获得指定字段的表达式
	 * @param fieldView
	 * @return
	 */
	public String getLimitExpression(FieldView fieldView){
		if(limitPhrase instanceof FieldPhrase){
			FieldPhrase field = (FieldPhrase)limitPhrase;
			return field.toExpression(fieldView);
		}else{
			return fieldView.getExpString();
		}
	}
	
	/**
	 * 获取限制语在dim维上的表达式，比如我要计算 at2.成交额（按省求和）订购人.所属省份 且 at2.成交额（按市求和）订购人.所属省份 = 北京
	 * @param fieldView
	 * @param dim
	 * @return
	 */
	public String getLimitExpression(FieldView fieldView, Field dim){
		if(dim == null){
			return getLimitExpression(fieldView);
		}
		Field curDim = fieldView.getDim();
		// A reference match on the same dimension needs no level function.
		if(curDim == dim){
			return fieldView.getExpString();
		}
		LevelFunction level = DQLUtils.getLevel(curDim, dim);
		if(level == null){
			return null;
		}
		// The result takes the form "<expression>#<level name>", and null means the dimension
		// cannot be reached from the field's own dimension.
		return fieldView.getExpString()+'#'+level.getName();
	}
	
	/**
	 * 设置限制语，比如限定子句 北京的销售额，其中的“销售额”就是限制语
	 * @param phrase
	 * @return 如果增加限制语后，字段字符集为空集，那么返回false，否则返回true
	 */
	public boolean setLimitPhrase(Phrase phrase){
		// Only one limit phrase is accepted; a second call returns false and changes nothing.
		if(limitPhrase != null){
			return false;
		}
		if(fieldSet == null){
			fieldSet = phrase.getFieldSet();
			tableSet = phrase.getTableSet();
			limitPhrase = phrase;
			return true;
		}
		FieldView[] fieldViews = Analyzer.isect(fieldSet, phrase.getFieldSet());
		// When the intersection is empty the existing sets and limit phrase are left unchanged.
		if(fieldViews.length>0){
			fieldSet = fieldViews;
			tableSet = Analyzer.getTableSet(fieldSet);
			limitPhrase = phrase;
			return true;
		}else{
			return false;
		}
	}
	
	public AggrWord getAggrWord(){
		if(limitPhrase instanceof FieldPhrase){
			return ((FieldPhrase)limitPhrase).getAggrWord();
		}else{
			return null;
		}
	}
	
	public boolean isAggr(){
		if(limitPhrase != null){
			return limitPhrase.isAggr();
		}else{
			return false;
		}
	}
	
	public void checkValidity() {
		// Having phrases may still lack a table set at this point, so this check is done here
		// rather than inherited.
		if(tableSet == null){
			throw new RQException();
		}
	}
	
	public boolean isRelation() {
		return true;
	}
	
	public boolean isWhere(){
		// Aggregated limit phrases make this a Having condition; all others are Where conditions.
		return !isAggr();
	}
	
	public boolean isHaving(){
		return isAggr();
	}	
	
	public abstract boolean canCombine(Phrase phrase);
	
	public abstract void combineValue(Phrase phrase);
	
	public String toDisplayString(FieldView fieldView, AggrWord aggr, RelationWord relationWord,String value) {
		String field = fieldView.getTableName() + Analyzer.FIELD_SEPARATOR + fieldView.getId();
		if(aggr != null){
			// 1：聚合词在字段前
			if(aggr.getPositionStyle() == 1){
				field = aggr.getName() + Analyzer.WORD_SEPARATOR + field;
			}else{
				field = field + Analyzer.WORD_SEPARATOR + aggr.getName();
			}
		}

		// With no relation word the value is shown as equal to the field.
		if(relationWord == null){
			return field+" 等于 "+value; 
		}else if(relationWord.getPositionStyle() == 2){ // 2：关系词在值后
			return field + Analyzer.WORD_SEPARATOR + value + Analyzer.WORD_SEPARATOR + relationWord.getName();
		}else{
			return field + Analyzer.WORD_SEPARATOR + relationWord.getName() + Analyzer.WORD_SEPARATOR + value;
		}
	}
	
	public String toCountDisplayString(RelationWord relationWord,String value) {
		// Requires a limit phrase to be set, since its count display string supplies the field
		// part.
		String field = limitPhrase.toCountDisplayString();
		if(relationWord == null){
			return field+" 等于 "+value; 
		}else if(relationWord.getPositionStyle() == 2){ // 2：关系词在值后
			return field + Analyzer.WORD_SEPARATOR + value + Analyzer.WORD_SEPARATOR  + relationWord.getName();
		}else{
			return field + Analyzer.WORD_SEPARATOR + relationWord.getName() + Analyzer.WORD_SEPARATOR + value;
		}
	}
	
	public void getAggrPhrase(List<FieldPhrase> aggrList) {
		// Collects aggregate field phrases only through the limit phrase; without one nothing is
		// added.
		if(limitPhrase != null) limitPhrase.getAggrPhrase(aggrList);
	}

	public boolean isSelectField() {
		return isSelectField;
	}

	public void setSelectField(boolean isSelectField) {
		this.isSelectField = isSelectField;
	}
}
