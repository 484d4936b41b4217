package com.quatafen.nlq.search;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.resources.SearchMessage;

import java.util.ArrayList;

/**
 * 不认识的词组
 *
 */
class UnknownPhrase extends AbstractValuePhrase {
	//词语列表。合并词组时会追加另一个词组的词语。
	private ArrayList<UnknownWord> wordList = new ArrayList<UnknownWord>();

	/**
	 * 构造函数
	 * @param units 完整的分句词语单元。
	 * @param start Unit位置
	 * @param end Unit位置
	 * @param word 词语
	 */
	public UnknownPhrase(Unit[] units, int start, int end, UnknownWord word) {
		super(units, start, end);
		wordList.add(word);
	}
	
	/**
	 * 复制构造函数
	 * @param phrase 值词组
	 */
	public UnknownPhrase(UnknownPhrase phrase) {
		super(phrase);
		// The copy gets its own word list, so a later combineValue on either phrase leaves the other
		// as it was.
		this.wordList = new ArrayList<UnknownWord>(phrase.wordList);
	}
	
	/**
	 * 创建一个新的实体
	 * @return 新的值词组
	 */
	public AbstractValuePhrase newInstance() {
		return new UnknownPhrase(this);
	}
	
	/**
	 * 查询是否可以合并
	 * @return 是否可以合并
	 */
	public boolean canCombine(Phrase another) {
		if (another instanceof UnknownPhrase) {
			UnknownPhrase valuePhrase = (UnknownPhrase) another;
			//关系词相同
			if (this.relationWord == valuePhrase.relationWord) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 合并值词组的词语
	 * @param another 另一个值词组
	 */
	public void combineValue(Phrase another) {
		UnknownPhrase valuePhrase = (UnknownPhrase) another;
		// The merged phrase spans up to the other phrase's end; its words are appended after this
		// phrase's words, keeping sentence order.
		setEnd(valuePhrase.getEnd());
		this.wordList.addAll(valuePhrase.wordList);
	}
	
	/**
	 * 设置限定词组
	 * @param field 限定字段
	 * @return 是否设置成功。
	 */
	public boolean setLimitPhrase(AbstractFieldPhrase field) {
		//只允许设置一次限定词组
		if (limitPhrase != null) {
			return false;
		}
		IFieldView fieldView = field.getFieldView();
		int type = fieldView.getDataType();
		// Only data types 11 and 0 are accepted as limit fields; any other type leaves the phrase
		// unlimited and returns false.
		if (type == 11 || type == 0) {
			this.setLimitField(field, fieldView);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 设置限定概念词组。
	 * 不认识的词不支持限定概念词组
	 * @param concept 概念词组
	 * @param views 可选字段列表
	 * @param pos 扩展用途。无用
	 * @return false
	 */
	public boolean setLimitPhrase(Phrase concept, FieldView[] views, int pos) {
		//不认识的词不支持限定概念词组。
		return false;
	}
	
	/**
	 * 显示词组
	 * @return 词组
	 */
	public String toString() {
		String result = null;
		for (UnknownWord word : wordList) {
			if (result == null) {
				result = word.getName();
			} else {
				if (conjWord == null) {
					// Without a conjunction word, values are joined with the Chinese enumeration
					// comma, e.g. "A、B".
					result += "、" + word.getName();
				} else {
					result += " " + conjWord.getName() + " " + word.getName();
				}
			}
		}
		
		if (relationWord != null) {
			// Position style 2 puts the relation word after the values; any other style puts it in
			// front.
			if (relationWord.getPositionStyle() == Word.PS_RIGHT) {
				result += " " +  relationWord.getName();
			} else {
				result = relationWord.getName() + " " + result;
			}
		}

		// Position 4 keeps the limit phrase out of the displayed text; 2 appends it, anything else
		// prefixes it.
		if (limitPhrase != null && limitPhrasePosition != 4) {
			if (limitPhrasePosition == 2) {
				result += " " +  limitPhrase.toString();
			} else {
				result = limitPhrase.toString() + " " + result;
			}
		}
		return result;
	}

	/**
	 * 是否相同的过滤条件。同一种类型只能设置一次过滤条件。
	 * 不同的不认识的词也不能同时做过滤条件。
	 * @param phrase 另一个词组
	 * @return 是否相同的过滤条件
	 */
	public boolean isSameFieldFilter(Phrase phrase) {
		if (phrase instanceof UnknownPhrase) {
			// Returns true when the limit field views are the same, as ValuePhrase does.
			if (this.limitFieldView == ((UnknownPhrase)phrase).limitFieldView) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * 是否相同类型的过滤条件。
	 * 只要同为UnknownPhrase即可，更具体的可以 加上isSameFieldFilter
	 * @param phrase 另一个词组
	 * @return 是否相同类型的过滤条件
	 */
	public boolean isSameTypeFilter(Phrase phrase) {
		if (phrase instanceof UnknownPhrase) {
			return true;
		} else {
			return false;
		}	
	}

	/**
	 * 返回 PhraseInfo
	 * 
	 * @param fieldCluster 字段簇
	 * @return PhraseInfo
	 */
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		IFieldView fieldView = this.limitFieldView;
		if (limitPhrase == null) {
			if (fieldCluster == null) {
				throw new SearchException(SearchMessage.get().getMessage(
						"search.valueMatchError",
						this.toString()),
						Sentence.LEVEL_DATAMATCH //此词组无法对字段做任何过滤
						);
			}
			//找第一个字符串字段。常作为默认字段。
			FieldView[] views = fieldCluster.getFieldViews();
			// With no limit phrase, the first field of type 11 or 0 in the cluster becomes the
			// default; if none exists, the search fails with code 8.
			for (FieldView view : views) {
				int type = view.getDataType();
				if (type == 11 || type == 0) {
					fieldView = view;
					break;
				}
			}
			
			if (fieldView == null) {
				throw new SearchException(SearchMessage.get().getMessage(
						"search.valueMatchError",
						this.toString()),
						Sentence.LEVEL_DATAMATCH //此词组无法对字段做任何过滤
						);
			}
		}

		String fieldName;
		String aliasName;
		String aggr = null;
		// A field phrase supplies its own expression, alias and aggregation; otherwise the plain
		// field view names are used and aggr stays null.
		if (limitPhrase instanceof AbstractFieldPhrase) {
			AbstractFieldPhrase fieldPhrase = (AbstractFieldPhrase) limitPhrase;
			//fieldName 替换
			fieldName = fieldPhrase.toMQL();
			aliasName = ((AbstractFieldPhrase)limitPhrase).toAliasName();
			aggr = fieldPhrase.getAggrName();
		} else {
			fieldName = fieldView.getName();
			aliasName = fieldView.getAliasName();
		}
		
		//表达式
		String searchExp = null;
		int size = wordList.size();
		if (size == 1) { //只有一个值时，语句会简洁很多
			String valueName = wordList.get(size - 1).getName();
			searchExp = Analyzer.toExpression(fieldName, relationWord, valueName);
		} else {
			String conj = null;
			// Conjunction type 0 joins the values with AND, any other type with OR; each value is
			// wrapped in parentheses, e.g. "(f=A) OR (f=B)".
			if (getConjType() == ConjWord.AND) {
				conj = " AND ";
			} else {
				conj = " OR ";
			}
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					buffer.append(conj);
				}
				String valueName = wordList.get(i).getName();
				String exp = Analyzer.toExpression(fieldName, relationWord, valueName);
				buffer.append('(');
				buffer.append(exp);
				buffer.append(')');
			}
			searchExp = buffer.toString();
		}	
		
		PhraseInfo phraseInfo = new PhraseInfo(this, searchExp);
		phraseInfo.setWhere(toString());

		FieldInfo field = new FieldInfo(fieldView, fieldName, aliasName);
		field.setDim(fieldView.getDim());
		field.setAggr(aggr);
		phraseInfo.addFieldInfo(field);
		
		// Reached with a null fieldCluster only when a limit phrase exists, which would fail here
		// if tableView is also null.
		if (this.tableView == null) {
			phraseInfo.setTableView(fieldCluster.getTableView());
		}
		
		return phraseInfo;
	}

	/**
	 * 只有一个词语时返回以该词语为表达式的 PhraseInfo，否则报错。
	 * @return PhraseInfo
	 */
	public PhraseInfo toPhraseInfo() {
		// Only a single word can stand alone as an expression; the error names the relation word,
		// or the phrase itself when combined words have none.
		if (wordList.size() != 1) {
			throw new SearchException(SearchMessage.get().getMessage(
					"search.relationError",
					relationWord == null ? toString() : relationWord.getName()
					),
					Sentence.LEVEL_COMBINERELATION //相关关系无法识别
					);
		} else {
			String searchExp = wordList.get(0).getName();
			return new PhraseInfo(this, searchExp);
		}
	}
}
