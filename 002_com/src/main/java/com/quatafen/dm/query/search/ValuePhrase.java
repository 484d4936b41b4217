/*
 * Groups one or more value words from a span of units into a single filter condition and renders
 * it as expression strings. A phrase starts from one ValueWord. canCombine and combineValue then
 * merge later value phrases that have the same relation word and dimension and a compatible
 * measure word, which extends the span and the value list. setLimitPhrase narrows the candidate
 * field and table sets through a limiting phrase, while setMeasureWord replaces both sets.
 * toPhraseInfo, toWhere and toHavingString render each value against bound fields, a dimension's
 * fields or a table count, join several values with && or || by conjunction type, and scale values
 * where measures differ.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Field;

import java.util.ArrayList;
import java.util.List;

class ValuePhrase extends AbstractValuePhrase{
	private ArrayList <ValueWord>wordList=new ArrayList <ValueWord>();
	private MeasureWord measureWord;
	/**
	 * Starts with a single value. If that value carries a measure word, the phrase takes the
	 * measure's field and table sets at once, so it is bound to fields before any limit phrase
	 * arrives.
	 */
	public ValuePhrase(Unit[] finder, int start, int end, ValueWord vw) {
		super(finder, start, end);
		wordList.add(vw);
		MeasureWord mw=vw.getMeasureWord();
		if(mw!=null){
			setMeasureWord(mw);
		}
	}

	public ValuePhrase(ValuePhrase vp){
		super(vp);
		// The list is copied, so combineValue on a copy does not append to the source phrase.
		wordList=new ArrayList<ValueWord>(vp.wordList);
		measureWord=vp.measureWord;
	}

	public ValuePhrase newInstance(){
		return new ValuePhrase(this);
	}
	/**
	 * Overwrites fieldSet and tableSet with the measure word's sets, which discards any narrowing
	 * done earlier by setLimitPhrase.
	 */
	private void setMeasureWord(MeasureWord mw){
		measureWord=mw;
		fieldSet = mw.getFieldSet();
		tableSet = mw.getTableSet();
	}
	/**
	 * Gives the factor that converts this phrase's measure to the field's measure, or null when no
	 * scaling is needed because this phrase has no measure word or the field uses the same one.
	 * For example, ratios 10000 and 1 yield "10000.0", which callers append to a value as
	 * "*10000.0".
	 */
	private String getRatio(FieldView field){
		if(measureWord==null)return null;
		MeasureWord mw=field.getMeasureWord();
		if(mw==measureWord)return null;
		return Double.toString(measureWord.getRatio()/mw.getRatio());
	}
	/**
	 * Throws when the phrase has neither a bound table set nor a dimension on its first value,
	 * leaving nothing to filter on.
	 */
	public void checkValidity(){
		if(tableSet==null&&getDim()==null){
			throw new RQException();
		}
	}
	/**
	 * Only the first value word is consulted, even after values are combined.
	 */
	public int getDataType(){
		return wordList.get(0).getDataType();
	}
	/**
	 * Accepts at most one limit phrase, and returns false if one is already set or if narrowing
	 * leaves no field. With no field set yet, it adopts the limit's fields and filters them by the
	 * first value's dimension, or else by number versus string type. With fields already set, it
	 * intersects them with the limit's fields.
	 */
	public boolean setLimitPhrase(Phrase newLimitPhrase) {
		if (limitPhrase != null)return false;

		if(fieldSet==null){
			fieldSet= newLimitPhrase.getFieldSet();
			ValueWord vw = wordList.get(0);
			FieldView[] newFields;
			Field dim=vw.getDim();
			if(dim!=null){
				newFields=Analyzer.isect(fieldSet, dim);
			}else{
				if(vw.isNumber()){
					newFields=Analyzer.isect(fieldSet, Lexicon.DATATYPE_NUMBER);
				}else{
					newFields=Analyzer.isect(fieldSet, Lexicon.DATATYPE_STRING);
				}
			}
			
			// An identical array is taken to mean nothing was filtered out, so the limit's own
			// table set is kept. Otherwise the tables are recomputed from the surviving fields.
			if(newFields!=fieldSet){
				if(newFields==null||newFields.length==0){
					return false;
				}
				fieldSet=newFields;
				tableSet=Analyzer.getTableSet(fieldSet);
			}else{
				tableSet=newLimitPhrase.getTableSet();
			}
			limitPhrase=newLimitPhrase;
			return true;
		}
		FieldView[] newFields= Analyzer.isect(fieldSet, newLimitPhrase.getFieldSet());

		// In this branch an empty intersection rejects the limit and leaves fieldSet, tableSet and
		// limitPhrase untouched.
		if (newFields.length > 0) {
			fieldSet = newFields;
			tableSet = Analyzer.getTableSet(fieldSet);
			limitPhrase = newLimitPhrase;
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Taken from the first value word. canCombine only merges phrases whose dimensions match, so
	 * every combined value shares it.
	 */
	public Field getDim(){
		return wordList.get(0).getDim();
	}

	/**
	 * Phrases combine only when they hold the same relation word instance (both may be null) and
	 * the same dimension, and their measure words are equal or at least one is missing.
	 */
	public boolean canCombine(Phrase another){
		if(another instanceof ValuePhrase){
			ValuePhrase vp=(ValuePhrase)another;
			if(relationWord!=vp.relationWord){
				return false;
			} else if (measureWord != vp.measureWord && measureWord != null && vp.measureWord != null) {
				return false;
			}
			if(getDim()==vp.getDim()){
				return true;
			}
		}
		return false;
	}
	/**
	 * Expects canCombine to have returned true. The span end moves to the other phrase's end and
	 * its values are appended in order. If the other phrase has a measure word, it replaces this
	 * phrase's field and table sets.
	 */
	public void combineValue(Phrase another) {
		ValuePhrase vp = (ValuePhrase) another;
		setEnd(vp.getEnd());
		wordList.addAll(vp.wordList);
		if(vp.measureWord!=null)setMeasureWord(vp.measureWord);
	}
    
	/**
	 * Returns one PhraseInfo per matching field of the given table. There are three cases: bound
	 * fields are intersected with the table, rendered through getLimitExpression and scaled by
	 * ratio; a dimension is rendered over the table's fields for that dimension, unscaled; with
	 * neither, the value is compared with the table's row count.
	 */
	public List<PhraseInfo> toPhraseInfo(TableWord tableWord) {
		ArrayList<ValueWord> wordList = this.wordList;
		RelationWord relationWord = this.relationWord;
		List<PhraseInfo> result = new ArrayList<PhraseInfo>();
		String expression;
		int valueCount = wordList.size();
		Field dim=getDim();
		String aliasName=null;
		// When the phrase is also an output column, each PhraseInfo records the field expression
		// under the limiting field's alias, falling back to the field's own alias.
		boolean outputField=isSelectField();
		if(limitPhrase instanceof FieldPhrase){
			aliasName =((FieldPhrase)limitPhrase).toAliasName();
		}

		if(fieldSet!=null){
			FieldView[] views = Analyzer.isect(tableWord.getTable(), fieldSet);
			AggrWord aw=this.getAggrWord();
			boolean isAggr=aw!=null;
			String fieldExp;
			if(valueCount==1){
				ValueWord vw=wordList.get(0);
				String wordName = vw.getValue();
				for (FieldView fv : views) {
					 fieldExp=getLimitExpression(fv, dim);
					 // A field whose limit expression is null is skipped, so the result can be
					 // empty.
					 if(fieldExp!=null){
						 String ratio=getRatio(fv);
						 String fieldValue = wordName;
						 if(ratio!=null){
							 fieldValue = wordName+"*"+ratio;
						 }
						 expression = Analyzer.toExpression(fieldExp,relationWord, fieldValue);
						 PhraseInfo pi = new PhraseInfo(this,expression,isAggr);
						 if(outputField){
							//当生成过滤表达式时的输出字段
							 String fieldAlias = aliasName;
							 if(fieldAlias==null){
								 fieldAlias = fv.getAliasName();
							 }
							 pi.addFieldExp(fieldExp,fieldAlias);
						 }
						 setUnitFieldView(pi,fv);
						 result.add(pi);
					 }
				}
			}else{
				String conjStr;
				// A conjunction type of 0 joins values with &&, and any other type joins them with
				// ||. Each comparison from toExpression is wrapped in parentheses, so two values
				// give (c1)||(c2).
				if(getConjType()==0){
					conjStr = "&&";
				}else{
					conjStr = "||";
				}
				for (FieldView fv : views) {
					fieldExp=getLimitExpression(fv, dim);
					if (fieldExp != null) {
						String ratio = getRatio(fv);
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < valueCount; i++) {
							if (i > 0) {
								sb.append(conjStr);
							}
							ValueWord vw = wordList.get(i);
							String wordName = vw.getValue();
							if (ratio != null) {
								wordName += "*" + ratio;
							}

							expression = Analyzer.toExpression(fieldExp,relationWord, wordName);
							sb.append('(');
							sb.append(expression);
							sb.append(')');
						}
						expression = sb.toString();

						PhraseInfo pi = new PhraseInfo(this, expression,
								isAggr);
						if (outputField) {
							// 当生成过滤表达式时的输出字段
							String fieldAlias = aliasName;
							if (fieldAlias == null) {
								fieldAlias = fv.getAliasName();
							}
							pi.addFieldExp(fieldExp, fieldAlias);
						}
						setUnitFieldView(pi,fv);
						result.add(pi);
					}
				}
			}
		}else if(dim!=null){
			// With no field limit phrase, the alias defaults to the dimension table's name.
			if(aliasName==null){
				aliasName=dim.getTable().getName();
			}
			ArrayList<FieldExp> arrayList= Analyzer.getDimFields(tableWord,dim);
			String wordName;
			if(valueCount==1){
				ValueWord vw=wordList.get(0);
				wordName = vw.getValue();
				for(FieldExp field:arrayList){
					String fieldExp=field.getExp();
					expression=Analyzer.toExpression(fieldExp,relationWord,wordName);
					PhraseInfo pi = new PhraseInfo(this,expression,false);
					pi.addFieldExp(fieldExp,aliasName);
					setUnitFieldView(pi,field.getFieldView());
					result.add(pi);
				}
			}else{
				String conjStr;
				if(getConjType()==0){
					conjStr = "&&";
				}else{
					conjStr = "||";
				}
				for(FieldExp field:arrayList){
					StringBuffer sb=new StringBuffer();
					String fieldExp=field.getExp();
					for (int i = 0; i < valueCount; i++) {
						if (i > 0) {
							sb.append(conjStr);
						}
						ValueWord vw = wordList.get(i);
						wordName = vw.getValue();
						expression = Analyzer.toExpression(fieldExp,relationWord, wordName);
						sb.append('(');
						sb.append(expression);
						sb.append(')');
					}
					expression = sb.toString();

					PhraseInfo pi = new PhraseInfo(this, expression, false);
					pi.addFieldExp(fieldExp, aliasName);
					setUnitFieldView(pi,field.getFieldView());
					result.add(pi);
				}
			}
		}else{
			if (valueCount == 1) {
				ValueWord vw = wordList.get(0);
				String wordName = vw.getValue();
				// With neither fields nor a dimension, the value is compared with the table's
				// count(1), so the PhraseInfo is flagged as aggregate.
				String fieldExp = tableWord.getTableName() + ".count(1)";
				expression = Analyzer.toExpression(fieldExp,relationWord, wordName);
				PhraseInfo pi = new PhraseInfo(this, expression, true);
				pi.addFieldExp(fieldExp, aliasName);
				result.add(pi);
			} else {
				String conjStr;
				if (getConjType() == 0) {
					conjStr = "&&";
				} else {
					conjStr = "||";
				}
				StringBuffer sb = new StringBuffer();
				String fieldExp = tableWord.getTableName() + ".count(1)";
				for (int i = 0; i < valueCount; i++) {
					if (i > 0) {
						sb.append(conjStr);
					}
					ValueWord vw = wordList.get(i);
					String wordName = vw.getValue();
					expression = Analyzer.toExpression(fieldExp,relationWord, wordName);
					sb.append('(');
					sb.append(expression);
					sb.append(')');
				}
				expression = sb.toString();
				PhraseInfo pi = new PhraseInfo(this, expression, true);
				pi.addFieldExp(fieldExp, aliasName);
				result.add(pi);
			}
		}
		return result;
	}
	
	/**
	 * Builds a non-aggregate condition on the field related to aggrField. It returns null if this
	 * phrase is itself aggregate, if no related field is found or if the field has no expression.
	 * Ratio scaling applies only when there is no dimension.
	 */
	public PhraseInfo toWhere(FieldView aggrField) {
		if(isAggr()) return null;
		String fieldExp;
		Field dim = getDim();
		FieldView fv;
		String ratio=null;
		if (dim == null) {
			fv = Analyzer.getRelationField(fieldSet, aggrField);
			if (fv == null)return null;
			ratio=getRatio(fv);
			fieldExp = fv.getExpString();
		} else {
			FieldExp fe = Analyzer.getRelationField(fieldSet, dim, aggrField);
			fv = fe.getFieldView();
			fieldExp = fe.getExp();
		}
		if(fieldExp==null)return null;
		PhraseInfo pi=null;
		String expression;
		int valueCount=wordList.size();
		if(valueCount==1){
			ValueWord vw = wordList.get(0);
			String wordName = vw.getValue();
			if (ratio != null) {
				wordName += "*" + ratio;
			}
			expression = Analyzer.toExpression(fieldExp, relationWord, wordName);
			pi = new PhraseInfo(this,expression,false);
			setUnitFieldView(pi,fv);
			return pi;
		}
		
		String conjStr;
		if(getConjType()==0){
			conjStr = "&&";
		}else{
			conjStr = "||";
		}
		StringBuffer sb=new StringBuffer();
		for (int i = 0; i < valueCount; i++) {
			if (i > 0) {
				sb.append(conjStr);
			}
			ValueWord vw = wordList.get(i);
			String wordName = vw.getValue();
			if (ratio != null) {
				wordName += "*" + ratio;
			}
			expression = Analyzer.toExpression(fieldExp, relationWord, wordName);
			sb.append('(');
			sb.append(expression);
			sb.append(')');
		}
		expression = sb.toString();
		pi = new PhraseInfo(this,expression,false);
		setUnitFieldView(pi,fv);
		return pi;
	}
	/**
	 * 转化成having中的过滤表达式
	 */
	public String toHavingString(PhraseInfo[] pis){
		// Casts the limit phrase to FieldPhrase and compares values against its alias name. The
		// field view for ratio scaling comes from the entry in pis that was produced by that same
		// limit phrase.
		int valueCount = wordList.size();
		FieldPhrase fp=(FieldPhrase)limitPhrase;
		String fieldExp=fp.toAliasName();
		String ratio=null;
		if (measureWord != null) {
			FieldView fv = null;
			for (PhraseInfo i : pis) {
				if (i.getPhrase() == fp) {
					fv = i.getFieldView();
					break;
				}
			}
			ratio = getRatio(fv);
		}
		String expression;
		if(valueCount==1){
			ValueWord vw=wordList.get(0);
			String wordName=vw.getValue();
			 if(ratio!=null){
				 wordName+="*"+ratio;
			 }
			 expression = Analyzer.toExpression(fieldExp,relationWord, wordName);
		}else{
			String conjStr;
			if(getConjType()==0){
				conjStr = "&&";
			}else{
				conjStr = "||";
			}
			StringBuffer sb=new StringBuffer();
			for (int i = 0; i < valueCount; i++) {
				if (i > 0) {
					sb.append(conjStr);
				}
				ValueWord vw = wordList.get(i);
				String wordName = vw.getValue();
				if (ratio != null) {
					wordName += "*" + ratio;
				}
				expression = Analyzer.toExpression(fieldExp,relationWord, wordName);
				sb.append('(');
				sb.append(expression);
				sb.append(')');
			}
			expression = sb.toString();

		}
		return expression;
	}
	/**
	 * Rebuilds readable text. Values are joined by '、' or by the conjunction word, then the
	 * measure word follows. Relation and limit phrase text go after the values for PS_RIGHT and
	 * before them otherwise.
	 */
	public String toString() {
		String text = null;
		
		for (ValueWord vw : wordList) {
			if (text == null) {
				text = vw.getName();
			} else {
				if (conjWord == null) {
					text += '、' + vw.getName();
				} else {
					text += ' ' + conjWord.getName() + ' '
							+ vw.getName();
				}
			}
		}
		if(measureWord!=null){
			text+=' '+measureWord.getName();
		}
		if (relationWord != null) {
			if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
				text += " " + relationWord.getName();
			} else {
				text = relationWord.getName() + " " + text;
			}
		}

		if (limitPhrase != null) {
			if (limitPhrase.getPositionStyle() == Word.PS_RIGHT) {
				text += " " + limitPhrase.toString();
			} else {
				text = limitPhrase.toString() + " " + text;
			}
		}

		return text;
	}
	/**
	 * Lets the limit phrase record fv for its own units first. It then records fv for each unit in
	 * [start, end) whose selected word is a value word.
	 */
	public void setUnitFieldView(PhraseInfo pi,FieldView fv) {
		if (limitPhrase != null)limitPhrase.setUnitFieldView(pi, fv);
		for (int i = start; i < end; i++) {
			if (units[i].getSelectedWord() instanceof ValueWord) {
				pi.addUnitFieldView(units[i], fv);
			}
		}
	}
	/**
	 * Requires the same limit phrase instance. After that, in order of precedence: the same
	 * dimension if this phrase has one, equal field sets if bound, or otherwise the same data
	 * type.
	 */
	public boolean isSameFieldFilter(Phrase another) {
		if (another instanceof ValuePhrase) {
			ValuePhrase vp = (ValuePhrase) another;
			if (limitPhrase != vp.limitPhrase) {
				return false;
			}
			Field dim=getDim();
			if(dim!=null){
				return (vp.getDim() == dim);
			}

			if (fieldSet != null) {
				return Analyzer.isEquals(fieldSet, vp.fieldSet);
			} else {
				if (getDataType() == vp.getDataType()) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}
	/**
	 * Applies the same tests as isSameFieldFilter but ignores the limit phrase.
	 */
	public boolean isSameTypeFilter(Phrase another) {
		if (another instanceof ValuePhrase) {
			ValuePhrase vp = (ValuePhrase) another;

			Field dim=getDim();
			if(dim!=null){
				return (vp.getDim() == dim);
			}

			if (fieldSet != null) {
				return Analyzer.isEquals(fieldSet, vp.fieldSet);
			} else {
				if (getDataType() == vp.getDataType()) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
	}

}
