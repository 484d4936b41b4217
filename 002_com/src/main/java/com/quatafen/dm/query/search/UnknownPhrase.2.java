package com.quatafen.dm.query.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A phrase built from words not found in the lexicon. It is resolved against string fields through
 * its limit phrase.
 */
class UnknownPhrase extends IIlIllIIllIIIIlI {
	private ArrayList<IllllIlIIllIIllI> unknownWords = new ArrayList<IllllIlIIllIIllI>();
	
	public UnknownPhrase(SentenceUnit[] units, int start, int end, IllllIlIIllIIllI unknownWord) {
		super(units, start, end);

		unknownWords.add(unknownWord);
	}
	
	/**
	 * The copy shares the same unknownWords list. Combining into either instance also changes the
	 * other.
	 */
	public UnknownPhrase(UnknownPhrase np) {
		super(np);
		this.unknownWords = np.unknownWords;
	}
	
	public IIlIllIIllIIIIlI newInstance() {
		return new UnknownPhrase(this);
	}

	/**
	 * Unknown phrases merge only when they hold the identical relation word object.
	 */
	public boolean canCombine(IIlIlIlIllIlllll another) {
		if (another instanceof UnknownPhrase) {
			UnknownPhrase up = (UnknownPhrase) another;
			// 前面的关系词相同
			return relationWord == up.relationWord;
		} else {
			return false;
		}
	}

	/**
	 * The caller must have checked canCombine, because another is cast to UnknownPhrase unchecked.
	 * The range is extended to the other phrase's end.
	 */
	public void combineValue(IIlIlIlIllIlllll another) {
		UnknownPhrase up = (UnknownPhrase) another;

		setEnd( up.getEnd() );
		unknownWords.addAll( up.unknownWords );
	}
	
	/**
	 * fieldSet stays null until setLimitPhrase succeeds. Without it, the first unknown word is
	 * reported as an error.
	 */
	public void checkValidity() {
		if (fieldSet == null) {
			String name = unknownWords.get(0).getName();
			throw new SearchException("未知的词：" + name);
		}
	}
	
	/**
	 * Accepted only once. Only string-typed fields are kept, and if none remain the phrase is
	 * rejected and nothing is changed.
	 */
	public boolean setLimitPhrase(IIlIlIlIllIlllll newPhrase) {
		if (limitPhrase != null)
			return false;
		
		fieldSet = newPhrase.getFieldSet();
		FieldView[] fields = Analyzer.isect(fieldSet, Lexicon.DATATYPE_STRING);
		// An unchanged array from isect means every field was already a string field, so the limit
		// phrase's table set can be reused.
		if (fields != fieldSet) {
			if (fields == null || fields.length == 0) {
				return false;
			}

			fieldSet = fields;
			tableSet = Analyzer.getTableSet( fieldSet );
		} else {
			tableSet = newPhrase.getTableSet();
		}
		
		limitPhrase = newPhrase;		
		return true;
	}
	
	/**
	 * Builds one condition per matched field of the table. Several values are joined with && when
	 * conj type is 0 and with || otherwise. For example, values x and y with type 0 give "(f rel
	 * x)&&(f rel y)".
	 */
	public List<IlIlIlllIlIllIII> toPhraseInfo(TableWord tableWord) {
		ArrayList<IllllIlIIllIIllI> wordList = unknownWords;
		RelationWord relationWord = this.relationWord;

		FieldView[] fields = Analyzer.isect(tableWord.getTable(), fieldSet);
		List<IlIlIlllIlIllIII> result = new ArrayList<IlIlIlllIlIllIII>(fields.length);
		int valueCount = wordList.size();
		AggrWord aggrWord = getAggrWord();
		boolean isAggr = (aggrWord != null);
		String aliasName = null;
		if (limitPhrase instanceof IIlIIIllIIllllII) {
			// 显式指定要查询的字段，按该字段处理
			aliasName = ((IIlIIIllIIllllII)limitPhrase).toAliasName();
		}
		
		if (valueCount == 1) {
			String value = wordList.get(0).getName();
			for (FieldView field : fields) {
				// The alias is fixed by the first field and then reused for every later field.
				if (aliasName == null)
					aliasName = field.getName();
				
				String fieldExp = getLimitExpression(field);
				String exp = Analyzer.toExpression(fieldExp, relationWord, value);
				IlIlIlllIlIllIII info = new IlIlIlllIlIllIII(this, exp ,isAggr);
				info.addFieldExp(fieldExp, aliasName);
				setUnitFieldView(info, field);				
				result.add(info);
			}
		} else {
			String conj;
			if (getConjType() == 0) {
				conj = "&&";
			} else {
				conj = "||";
			}

			for (FieldView field : fields) {
				if (aliasName == null)
					aliasName = field.getName();
				
				StringBuffer sb = new StringBuffer();
				String fieldExp = getLimitExpression(field);
				for (int i = 0; i < valueCount; ++i) {
					if (i > 0) sb.append(conj);
					String value = wordList.get(i).getName();
					String exp = Analyzer.toExpression(fieldExp, relationWord, value);
					sb.append('(');
					sb.append(exp);
					sb.append(')');
				}

				IlIlIlllIlIllIII info = new IlIlIlllIlIllIII(this, sb.toString(), isAggr);
				info.addFieldExp(fieldExp, aliasName);
				setUnitFieldView(info, field);				
				result.add(info);
			}
		}

		return result;
	}

	/**
	 * Aggregate phrases give no where condition, and null is also returned when no field relates
	 * to aggrField.
	 */
	public IlIlIlllIlIllIII toWhere(FieldView aggrField) {
		if (isAggr()) {
			// 不处理聚合短语
			return null;
		}
		
		FieldView field = Analyzer.getRelationField(fieldSet, aggrField);
		if (field == null)
			return null;
		
		int valueCount = unknownWords.size();
		String fieldExp = field.getExpString();
		
		if (valueCount == 1) {
			String value = unknownWords.get(0).getName();
			fieldExp = Analyzer.toExpression(fieldExp, relationWord, value);
			IlIlIlllIlIllIII wi = new IlIlIlllIlIllIII(this, fieldExp, false);
			setUnitFieldView(wi, field);			
			return wi;
		} else {
			String conj;
			if (getConjType() == 0) {
				conj = "&&";
			} else {
				conj = "||";
			}
			
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < valueCount; ++i) {
				if (i > 0) sb.append(conj);
				
				String value = unknownWords.get(i).getName();
				String exp = Analyzer.toExpression(fieldExp, relationWord, value);
				sb.append('(');
				sb.append(exp);
				sb.append(')');
			}

			IlIlIlllIlIllIII wi = new IlIlIlllIlIllIII(this, sb.toString(), false);
			setUnitFieldView(wi, field);
			return wi;
		}
	}

	/**
	 * limitPhrase must be an IIlIIIllIIllllII, or the cast throws. Conditions are written against
	 * its alias name rather than a field expression.
	 */
	public String toHavingString(IlIlIlllIlIllIII[] whereInfos) {
		int valueCount = unknownWords.size();
		IIlIIIllIIllllII wp = (IIlIIIllIIllllII) limitPhrase;
		String fieldExp = wp.toAliasName();
		
		if (valueCount == 1) {
			String value = unknownWords.get(0).getName();
			return Analyzer.toExpression(fieldExp, relationWord, value);
		} else {
			String conj;
			if (getConjType() == 0) {
				conj = "&&";
			} else {
				conj = "||";
			}
			
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < valueCount; ++i) {
				if (i > 0) sb.append(conj);
				
				String value = unknownWords.get(i).getName();
				String exp = Analyzer.toExpression(fieldExp, relationWord, value);
				sb.append('(');
				sb.append(exp);
				sb.append(')');
			}

			return sb.toString();
		}
	}
	
	/**
	 * Values are joined with '、', or with the conjunction word when there is one. Relation and
	 * limit phrases go after the values when positionStyle is 2, and before them otherwise.
	 */
	public String toString() {
		String s = null;
		for (IllllIlIIllIIllI vw : unknownWords) {
			if (s == null) {
				s = vw.getName();
			} else {
				if (conjWord == null) {
					s += '、' + vw.getName();
				} else {
					s += ' ' + conjWord.getName() + ' ' + vw.getName();
				}
			}
		}
		
		if (relationWord != null) {
			if (relationWord.getPositionStyle() == 2) {
				s += ' ' + relationWord.getName();
			} else {
				s = relationWord.getName() + ' ' + s;
			}
		}
		
		if (limitPhrase != null) {
			if (limitPhrase.getPositionStyle() == 2) {
				s += ' ' + limitPhrase.toString();
			} else {
				s = limitPhrase.toString() + ' ' + s;
			}
		}
		
		return s;
	}	
	
	/**
	 * The call requires a limit phrase, which exists only after setLimitPhrase has succeeded.
	 */
	public void setUnitFieldView(IlIlIlllIlIllIII wi, FieldView fieldView) {
		limitPhrase.setUnitFieldView(wi, fieldView);
	}
	
	public boolean isSameFieldFilter(IIlIlIlIllIlllll np) {
		if (np instanceof UnknownPhrase) {
			return limitPhrase != ((UnknownPhrase)np).limitPhrase;
		} else {
			return false;
		}
	}
	
	public boolean isSameTypeFilter(IIlIlIlIllIlllll np) {
		return (np instanceof UnknownPhrase);
	}	
}
