package com.quatafen.dm.query.search;

import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Field;

import java.util.ArrayList;
import java.util.List;

// 数值短语，数值前可带有关系词，数值后可带有量词
class ValuePhrase extends IIlIllIIllIIIIlI {
	private ArrayList<ValueWord> valueWords = new ArrayList<ValueWord>(); // Sentence
																			// Phrase
																			// Units，值词集合
	private MeasureWord measureWord; // Optional，度量衡词

	/**
	 * A measure word carried by the first value word also sets fieldSet and tableSet to that
	 * measure's sets.
	 */
	public ValuePhrase(llIIlllIIlIIllIl[] words, int start, int end, ValueWord valueWord) {
		super(words, start, end);
		valueWords.add(valueWord);
		MeasureWord measureWord = valueWord.getMeasureWord();
		if (measureWord != null) setMeasureWord(measureWord);
	}

	public ValuePhrase(ValuePhrase valuePhrase) {
		super(valuePhrase);
		// Shares the same valueWords list, so values combined into the copy also appear in the
		// original.
		this.valueWords = valuePhrase.valueWords;
		this.measureWord = valuePhrase.measureWord;
	}

	public IIlIllIIllIIIIlI newInstance() {
		return new ValuePhrase(this);
	}

	private void setMeasureWord(MeasureWord measureWord) {
		this.measureWord = measureWord;
		fieldSet = measureWord.getFieldSet();
		tableSet = measureWord.getTableSet();
	}

	/**
	 * Null when no conversion is needed; otherwise the factor is this phrase's measure ratio over
	 * the field's. For example, 1000 over 1 gives "1000.0", so a value 5 becomes "5*1000.0".
	 */
	private String getRatioString(FieldView field) {
		if (measureWord == null) return null;
		
		MeasureWord fieldMeasure = field.getMeasureWord();
		if (fieldMeasure == measureWord) return null;
		return Double.toString(measureWord.getRatio() / fieldMeasure.getRatio());
	}

	// 是否是有效的短语
	public void checkValidity() {
		// A value phrase needs either a table set or a dimension; otherwise RQException.
		if (tableSet == null && getDim() == null) {
			throw new RQException();
		}
	}

	public int getDataType() {
		return valueWords.get(0).getDataType();
	}

	/**
	 * 设置限定条件词
	 * 
	 * @param phrase
	 *            IIlIlIlIllIlllll
	 * @return boolean
	 */
	public boolean setLimitPhrase(IIlIlIlIllIlllll phrase) {
		// Only one limit phrase is accepted; later calls return false and change nothing.
		if (limitPhrase != null) return false;
		// With no own field set, the limit phrase's fields are filtered by the value word's
		// dimension, else by number or string type.
		if (fieldSet == null) {
			fieldSet = phrase.getFieldSet();
			
			// 保证fieldSet中的字段和值词相匹配
			ValueWord valueWord = valueWords.get(0);
			FieldView fieldViews[];
			Field dim = valueWord.getDim();			
			if (dim != null) {
				// 维度
				fieldViews = Analyzer.isect(fieldSet, dim);
			} else if (valueWord.isNumber()) {
				// 数值
				fieldViews = Analyzer.isect(fieldSet, Lexicon.DATATYPE_NUMBER);
			} else {
				fieldViews = Analyzer.isect(fieldSet, Lexicon.DATATYPE_STRING);
			}
			// The identity test tells whether filtering returned the limit phrase's own array.
			// Only then is its table set reused; otherwise it is rebuilt from the narrowed fields.
			if (fieldViews != fieldSet) {
				if (fieldViews == null || fieldViews.length == 0) return false;
				fieldSet = fieldViews;
				tableSet = Analyzer.getTableSet(fieldViews);
			} else {
				tableSet = phrase.getTableSet();
			}
				
			limitPhrase = phrase;
			return true;
		}
		// With a field set already present, only fields shared with the limit phrase survive; no
		// common field rejects the phrase.
		FieldView[] fieldSet = Analyzer.isect(this.fieldSet, phrase.getFieldSet()); // 求交集
		if (fieldSet.length > 0) {
			this.fieldSet = fieldSet;
			tableSet = Analyzer.getTableSet(this.fieldSet);
			limitPhrase = phrase;
			return true;
		}
		return false;
	}

	public Field getDim() {
		return valueWords.get(0).getDim();
	}

	/**
	 * 是否可以与短语进行合并
	 * 
	 * @param phrase
	 *            IIlIlIlIllIlllll
	 * @return boolean
	 */
	public boolean canCombine(IIlIlIlIllIlllll phrase) {
		// Combinable only with a value phrase that has the same relation word and the same
		// dimension. Measure words must match unless either side has none.
		if (phrase instanceof ValuePhrase) {
			ValuePhrase valuePhrase = (ValuePhrase) phrase;
			if (relationWord != valuePhrase.relationWord) return false;
			if (measureWord != valuePhrase.measureWord
				&& measureWord != null
				&& valuePhrase.measureWord != null) return false;
			return getDim() == valuePhrase.getDim();
		} else return false;
	}

	/**
	 * Callers must check canCombine first. The other phrase's measure word, if any, wins and
	 * resets fieldSet and tableSet.
	 */
	public void combineValue(IIlIlIlIllIlllll phrase) {
		ValuePhrase valuePhrase = (ValuePhrase) phrase;
		setEnd(valuePhrase.getEnd());
		valueWords.addAll(valuePhrase.valueWords); // 合并
		if (valuePhrase.measureWord != null) setMeasureWord(valuePhrase.measureWord);
	}

	/**
	 * Builds one condition per candidate: table fields in fieldSet, else dimension fields, else
	 * the table's row count. Several values are each parenthesised and joined by && when conj type
	 * is 0, else ||, e.g. "(a)||(b)".
	 */
	public List<IlIlIlllIlIllIII> toPhraseInfo(TableWord tableWord) {
		ArrayList<ValueWord> milestoneWords = valueWords;
		RelationWord relationWord = this.relationWord;
		List<IlIlIlllIlIllIII> list = new ArrayList<IlIlIlllIlIllIII>();
		int count = milestoneWords.size();
		
		Field dim = getDim();
		String aliasName = null;
		boolean isSelect = isSelectField();
		if (limitPhrase instanceof IIlIIIllIIllllII) {
			aliasName = ((IIlIIIllIIllllII) limitPhrase).toAliasName();
		}
		if (fieldSet != null) {
			// 找出表中符合条件的字段
			FieldView fieldViews[] = Analyzer.isect(tableWord.getTable(), fieldSet);
			
			AggrWord aggrWord = getAggrWord();
			boolean isAggr = aggrWord != null;
			if (count == 1) {
				ValueWord valueWord = milestoneWords.get(0);
				String valueName = valueWord.getValue();

				for (FieldView fieldView : fieldViews) {
					String fieldExp = getLimitExpression(fieldView, dim);
					if (fieldExp != null) {
						String ratio = getRatioString(fieldView);
						String fieldValue = valueName;
						if (ratio != null) fieldValue += "*" + ratio; // 换算比率
						String expString = Analyzer.toExpression(fieldExp, relationWord, fieldValue);

						IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, expString, isAggr);
						if (isSelect) {
							// The alias is taken from the first matching field and then reused for
							// all later fields.
							if (aliasName == null) aliasName = fieldView._$1();
							phraseInfo.addFieldExp(fieldExp, aliasName);
						}
						setUnitFieldView(phraseInfo, fieldView);
						list.add(phraseInfo);
					}
				}
			} else {
				String conjString;
				if (getConjType() == 0) conjString = "&&";
				else conjString = "||";
				for (FieldView fieldView : fieldViews) {
					String fieldExp = getLimitExpression(fieldView, dim);
					if (fieldExp != null) {
						String ratio = getRatioString(fieldView);
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < count; ++i) {
							if (i > 0) sb.append(conjString);
							ValueWord valueWord = milestoneWords.get(i);
							String valueName = valueWord.getValue();
							if (ratio != null) valueName += "*" + ratio; // 换算比率
							String expString = Analyzer.toExpression(fieldExp, relationWord, valueName);
							sb.append('(');
							sb.append(expString);
							sb.append(')');
						}
						IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, sb.toString(), isAggr);
						if (isSelect) {
							if (aliasName == null) aliasName = fieldView._$1();
							phraseInfo.addFieldExp(fieldExp, aliasName);
						}
						setUnitFieldView(phraseInfo, fieldView);
						list.add(phraseInfo);
					}
				}
			}
		} else if (dim != null) {
			// With no alias from a limit phrase, the dimension's table name is used.
			if (aliasName == null) aliasName = dim.getTable().getName();
			ArrayList<IllIIllIlIIlIIlI> fieldExps = Analyzer.getDimFields(tableWord, dim);
			if (count == 1) {
				ValueWord valueWord = milestoneWords.get(0);
				String valueName = valueWord.getValue();

				for (IllIIllIlIIlIIlI fieldExp : fieldExps) {
					String dimField = fieldExp.getExp();
					String expString = Analyzer.toExpression(dimField, relationWord, valueName);
					IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, expString, false);
					phraseInfo.addFieldExp(dimField, aliasName);
					setUnitFieldView(phraseInfo, fieldExp.getFieldView());
					list.add(phraseInfo);
				}
			} else {
				String conjString;
				if (getConjType() == 0) conjString = "&&";
				else conjString = "||";
				for (IllIIllIlIIlIIlI fieldExp : fieldExps) {
					StringBuffer sb = new StringBuffer();
					String dimField = fieldExp.getExp();
					for (int i = 0; i < count; ++i) {
						if (i > 0) sb.append(conjString);
						ValueWord valueWord = milestoneWords.get(i);
						String valueName = valueWord.getValue();
						String expString = Analyzer.toExpression(dimField, relationWord, valueName);
						sb.append('(');
						sb.append(expString);
						sb.append(')');
					}
					IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, sb.toString(), false);
					phraseInfo.addFieldExp(dimField, aliasName);
					setUnitFieldView(phraseInfo, fieldExp.getFieldView());
					list.add(phraseInfo);
				}
			}
		} else {
			if (count == 1) {
				ValueWord valueWord = milestoneWords.get(0);
				String valueName = valueWord.getValue();

				// With neither fields nor dimension, the value is compared with the table's row
				// count, and the condition is marked as aggregate.
				String fieldExp = tableWord.getTableName() + ".count(1)";
				String expString = Analyzer.toExpression(fieldExp, relationWord, valueName);
				IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, expString, true);
				phraseInfo.addFieldExp(fieldExp, aliasName);
				list.add(phraseInfo);

			} else {
				String conjString;
				if (getConjType() == 0) conjString = "&&";
				else conjString = "||";

				StringBuffer sb = new StringBuffer();
				String fieldExp = tableWord.getTableName() + ".count(1)";
				for (int i = 0; i < count; ++i) {
					if (i > 0) sb.append(conjString);
					ValueWord valueWord = milestoneWords.get(i);
					String valueName = valueWord.getValue();
					String expString = Analyzer.toExpression(fieldExp, relationWord, valueName);
					sb.append('(');
					sb.append(expString);
					sb.append(')');
				}
				IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, sb.toString(), true);
				phraseInfo.addFieldExp(fieldExp, aliasName);
				list.add(phraseInfo);
			}
		}
		return list;
	}

	/**
	 * Returns null for aggregate phrases or when no field relates to aggrField.
	 */
	public IlIlIlllIlIllIII toWhere(FieldView aggrField) {
		if (isAggr()) return null;
		
		Field dim = getDim(); // 限定条件为维度
		String ratio = null;
		String fieldExp;
		FieldView fieldView;
		if (dim == null ) {
			// 设置来源字段
			fieldView = Analyzer.getRelationField(fieldSet, aggrField);
			if (fieldView == null) return null;
			
			ratio = getRatioString(fieldView);
			fieldExp = fieldView.getExpString();
		} else {
			// The dimension path applies no measure conversion, so ratio stays null.
			IllIIllIlIIlIIlI fe = Analyzer.getRelationField(fieldSet, dim, aggrField);
			fieldView = fe.getFieldView();
			fieldExp = fe.getExp();
		}
		if (fieldExp == null) return null;
		
		int count = valueWords.size();
		if (count == 1) {
			ValueWord valueWord = valueWords.get(0);
			String valueName = valueWord.getValue();
			if (ratio != null) valueName += "*" + ratio; // 换算比率
			String expString = Analyzer.toExpression(fieldExp, relationWord, valueName);
			IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, expString, false);
			setUnitFieldView(phraseInfo, fieldView);
			return phraseInfo;
		} else {
			String conjString;
			if (getConjType() == 0) conjString = "&&";
			else conjString = "||";

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < count; ++i) {
				if (i > 0) sb.append(conjString);
				ValueWord valueWord = valueWords.get(i);
				String valueName = valueWord.getValue();
				if (ratio != null) valueName += "*" + ratio; // 换算比率
				String expString = Analyzer.toExpression(fieldExp, relationWord, valueName);
				sb.append('(');
				sb.append(expString);
				sb.append(')');
			}
			IlIlIlllIlIllIII phraseInfo = new IlIlIlllIlIllIII(this, sb.toString(), false);
			setUnitFieldView(phraseInfo, fieldView);
			return phraseInfo;
		}
	}

	public String toHavingString(IlIlIlllIlIllIII[] phraseInfos) {
		int count = valueWords.size();

		// Only valid when the limit phrase is a IIlIIIllIIllllII; the condition compares its alias
		// name, not a field expression.
		IIlIIIllIIllllII aggrPhrase = (IIlIIIllIIllllII) limitPhrase;
		String fieldExp = aggrPhrase.toAliasName();
		String ratio = null;
		// The conversion factor uses the field of the phrase info that belongs to the limit
		// phrase.
		if (measureWord != null) {
			FieldView fieldView = null;
			for (IlIlIlllIlIllIII pi : phraseInfos) {
				if (pi.getPhrase() == aggrPhrase) {
					fieldView = pi.getFieldView();
					break;
				}
			}
			ratio = getRatioString(fieldView);
		}
		if (count == 1) {
			ValueWord valueWord = valueWords.get(0);
			String valueName = valueWord.getValue();
			if (ratio != null) valueName += "*" + ratio; // 换算比率
			return Analyzer.toExpression(fieldExp, relationWord, valueName);
		} else {
			String conjString;
			if (getConjType() == 0) conjString = "&&";
			else conjString = "||";

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < count; ++i) {
				if (i > 0) sb.append(conjString);
				ValueWord valueWord = valueWords.get(i);
				String valueName = valueWord.getValue();
				if (ratio != null) valueName += "*" + ratio; // 换算比率
				String expString = Analyzer.toExpression(fieldExp, relationWord, valueName);
				sb.append('(');
				sb.append(expString);
				sb.append(')');
			}
			return sb.toString();
		}
	}

	/**
	 * 得到短语的字符串显示
	 * 
	 * @return String
	 */
	public String toString() {
		String str = null;
		// Values are joined with '、' when there is no conjunction word. Position style 2 puts the
		// relation and limit words after the values; any other style puts them before.
		for (ValueWord valueWord : valueWords) {
			if (str == null) {
				str = valueWord.getName();
			} else if (conjWord == null) {
				str += '、' + valueWord.getName();
			} else {
				str += ' ' + conjWord.getName() + ' ' + valueWord.getName();
			}
		}
		if (measureWord != null) str += ' ' + measureWord.getName();
		if (relationWord != null) {
			if (relationWord.getPositionStyle() == 2) {
				str = str + ' ' + relationWord.getName();
			} else {
				str = relationWord.getName() + ' ' + str;
			}
		}
		if (limitPhrase != null) {
			if (limitPhrase.getPositionStyle() == 2) {
				str = str + ' ' + limitPhrase.toString();
			} else {
				str = limitPhrase.toString() + ' ' + str;
			}
		}
		return str;
	}

	/**
	 * The limit phrase tags its own units first; then every unit in [start, end) whose selected
	 * word is a value word gets the field.
	 */
	public void setUnitFieldView(IlIlIlllIlIllIII phraseInfo, FieldView fieldView) {
		if (limitPhrase != null) {
			limitPhrase.setUnitFieldView(phraseInfo, fieldView);
		}
		for (int i = start; i < end; ++i) {
			if (units[i].getSelectedWord() instanceof ValueWord) {
				phraseInfo.addUnitFieldView(units[i], fieldView);
			}
		}
	}

	/**
	 * 判断当前短语与短语是否是相同字段的过滤条件
	 * @param phrase IIlIlIlIllIlllll
	 * @return boolean
	 */
	public boolean isSameFieldFilter(IIlIlIlIllIlllll phrase) {
		if (phrase instanceof ValuePhrase) {
			ValuePhrase valuePhrase = (ValuePhrase)phrase;
			// Unlike isSameTypeFilter, this also requires the very same limit phrase instance.
			if (limitPhrase != valuePhrase.limitPhrase) return false;
			
			Field dim = getDim();
			if (dim != null) return valuePhrase.getDim() == dim;
			else if (fieldSet != null) {
				return Analyzer.isEquals(fieldSet, valuePhrase.fieldSet);
			}
			else {
				return getDataType() == valuePhrase.getDataType();
			}
		} else return false;
	}
	
	/**
	 * 判断当前短语与短语是否是相同类型的过滤条件
	 * @param phrase IIlIlIlIllIlllll
	 * @return boolean
	 */
	public boolean isSameTypeFilter(IIlIlIlIllIlllll phrase) {
		if (phrase instanceof ValuePhrase) {
			ValuePhrase valuePhrase = (ValuePhrase)phrase;
			Field dim = getDim();
			if (dim != null) return valuePhrase.getDim() == dim;
			else if (fieldSet != null) {
				return Analyzer.isEquals(fieldSet, valuePhrase.fieldSet);
			}
			else {
				return getDataType() == valuePhrase.getDataType();
			}
		} else return false;
	}
}
