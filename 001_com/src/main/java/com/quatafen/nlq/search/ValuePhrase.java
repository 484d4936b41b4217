/*
 * Holds one or more value words taken from a parsed sentence, with an optional unit word and the
 * parameter positions they fill, and turns them into a filter condition. A phrase first tries to
 * bind to a limiting field, through either setLimitPhrase overload, matching by dimension, by
 * measure schema or by data type. It may then absorb neighbouring values, as a conjunction list
 * through canCombine and combineValue or as a range through combineInterval, and checkValidity
 * rejects a phrase left with nothing to match on. toPhraseInfo finally resolves the target field,
 * from the limit phrase or by searching a field cluster, and builds the MQL text. The state shared
 * across these steps is wordList, measureWord and argPos, plus the inherited limitPhrase,
 * limitFieldView, limitPhrasePosition and relationWord.
 */
package com.quatafen.nlq.search;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.lexicon.ConjWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.FieldWord;
import com.quatafen.nlq.lexicon.IFieldView;
import com.quatafen.nlq.lexicon.MeasureSchema;
import com.quatafen.nlq.lexicon.MeasureWord;
import com.quatafen.nlq.lexicon.RelationWord;
import com.quatafen.nlq.lexicon.Units;
import com.quatafen.nlq.lexicon.ValueWord;
import com.quatafen.nlq.lexicon.Word;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.resources.SearchMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 值短语类，分为明确值短语和参数值短语两类。
 * 一般的单词或组合结构，一个值，一个或多个数值，是明确值短语。
 * 参数值短语指实际值应该是参数，该短语实际上相当于一个参数占位符，实际值在执行的时候确定。
 */
class ValuePhrase extends AbstractValuePhrase {
	// 属性
	private ArrayList<ValueWord> wordList = new ArrayList<ValueWord>();
	/**
	 * When set, field matching goes by measure schema instead of data type, and getRatio scales
	 * values whose unit differs from the field's.
	 */
	private MeasureWord measureWord; // 单位词，用于对应度量
	/**
	 * Comma-separated parameter indexes, for example "1,3", grown by combineValue and
	 * combineInterval and emitted by getArgJSON.
	 */
	private String argPos; // 出现在语句中的哪些位置
	
	/**
	 * 构建值短语。本方法一般用于词典值短语
	 * @param units 分析单元数组
	 * @param start 开始位置
	 * @param end 结束位置
	 * @param valueWord 值类型词
	 */
	public ValuePhrase(Unit[] units, int start, int end, ValueWord valueWord) {
		// A phrase starts with exactly one word; later words only arrive through combineValue or
		// combineInterval.
		super(units, start, end);
		wordList.add(valueWord);
		// The unit word comes from the value word itself, so a value such as "5 km" carries its
		// unit into field matching.
		MeasureWord measureWord = valueWord.getMeasureWord();
		if (measureWord != null) {
			setMeasureWord(measureWord);
		}
		// An index of -1 means the word is not a parameter, so argPos stays null; an index of 2
		// gives argPos "2".
		int index = valueWord.getParamIndex();
		if (index != -1) {
			argPos = Integer.toString(index);
		}
	}
	
	/**
	 * 构建值短语。本方法一般用于值短语的复制
	 * @param phrase 源值短语
	 */
	public ValuePhrase(ValuePhrase phrase) {
		super(phrase);
		// The word list is copied, so combining values into the copy leaves the source's list as it
		// was.
		this.wordList = new ArrayList<ValueWord>(phrase.wordList);
		// The unit word is the same object as the source's, while the word list is new.
		this.measureWord = phrase.measureWord;
		this.argPos = phrase.argPos;
	}

	/**
	 * 是否是参数值短语
	 * @return true是，false否
	 */
	@Override
	public boolean isParam() {
		// Only the first word is examined, and only an index strictly above zero counts, although
		// the constructor records any index other than -1 in argPos.
		if (wordList.get(0).getParamIndex() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 新建一个结构相同的值短语。一般用于有连接词并列的查询条件，需要复制一份前面的查询条件
	 */
	@Override
	public ValuePhrase newInstance() {
		// Goes through the copy constructor, so values later combined into the copy leave this
		// phrase's word list unchanged.
		return new ValuePhrase(this);
	}
	
	/**
	 * 取度量词
	 * @return MeasureWord
	 */
	public MeasureWord getMeasureWord() {
		return this.measureWord;
	}
	
	/**
	 * 设置度量单位词
	 * @param measureWord 度量单位词
	 */
	private void setMeasureWord(MeasureWord measureWord) {
		this.measureWord = measureWord;
	}
	
	/**
	 * 取与值一起出现的单位词对应的度量，如果度量的单位和当前值短语使用的单位不同，取倍率
	 * @param field 字段视图
	 * @return 倍率。返回空表示不需要倍率
	 */
	private String getRatio(IFieldView field) {
		// Returns null when there is no unit word, or when the unit and field refer to the same
		// Units object (a reference comparison).
		if (measureWord == null) {
			return null;
		}
		Units units = measureWord.getUnits();
		Units fieldUnits = field.getUnits();
		if (units == fieldUnits) {
			return null;
		} else {
			// This pattern prints up to fifteen decimals with trailing zeros dropped. A unit ratio
			// of 1000 over a field ratio of 1 gives "1000", and 1 over 1000 gives "0.001".
			DecimalFormat df = new DecimalFormat("0.###############");
			if (fieldUnits == null) {
				// A field without units is treated as having ratio 1, so the unit's own ratio is
				// used.
				return df.format(units.getRatio());
			} else {
				return df.format(units.getRatio() / fieldUnits.getRatio());
			}
		}
	}
	
	/**
	 * 取值的个数，一个值没有连接词，两个值是between结构，若干值是有连接词的并列结构
	 * @return 值个数
	 */
	@Override
	public int getValueCount() {
		// One word is a single value, two may be a between range, and more form a conjunction
		// list.
		return wordList.size();
	}
	
	/**
	 * 取指定值的类型，只指具体的值，不包括单位词的类型
	 * @return int
	 */
	@Override
	public int getDataType() {
		// 值的类型都是一样的，取第一个值即可
		return wordList.get(0).getDataType();
	}
	
	/**
	 * 判断该值短语是否适用于指定字段短语
	 * @param phrase 字段短语。一般是FieldPhrase类型，少数情况下是ValuePhrase类型
	 * @return 如果适用，设置限定短语，返回true
	 */
	@Override
	public boolean setLimitPhrase(AbstractFieldPhrase phrase) {
		// 已经有限定短语了，或者已经是*聚合，则不再设限定短语
		if (limitPhrase != null || phrase.isTopAggr()) {
			// Only the first successful match binds, and a field phrase flagged as a top aggregate
			// never takes a value limit.
			return false;
		}
		
		// A field phrase is matched on its field word; any other phrase kind, such as a value
		// phrase, falls to the final branch.
		if (phrase instanceof FieldPhrase) {
			FieldPhrase fieldPhrase = (FieldPhrase)phrase;
			FieldWord fieldWord = fieldPhrase.getFieldWord();
			ValueWord valueWord = wordList.get(0);
			MeasureWord measureWord = this.getMeasureWord();
			Field dim = valueWord.getDim();
			// With no field word the phrase is an aggregate. Only a plain value, with no dimension
			// and no unit, of type code 0 or 1 binds to it, and the limit field view is left null.
			if (fieldWord == null) { // 聚合词
				if (dim != null) { // 有维，不匹配
					return false;
				} else if (measureWord != null) { // 有度量，不匹配
					return false;
				} else {
					int dataType;
					// A relation word's data type overrides the value's own type here and in the
					// other type checks.
					if (relationWord == null) {
						dataType = valueWord.getDataType();
					} else {
						dataType = relationWord.getDataType(); // relationWord的类型只可能是数值类型或日期类型
					}
					if (dataType == 0 || dataType == 1) {
						setLimitField(phrase, null);
						return true;
					}
				}
				
				return false;
			} else {
				// DQLUtils.canConvertTo decides whether the field's dimension can reach the
				// value's dimension.
				if (dim != null) { // 值是某个维，要找到与之有父子关系的字段作为限定字段，比如是床号，要找到床位字段作限定
					FieldView fieldView = fieldWord.getFieldView();
					Field fieldDim = fieldView.getDim();
					if (DQLUtils.canConvertTo(fieldDim, dim)) { // 可以用字段找到有父子关系的维，则采用
						setLimitField(phrase, fieldView);
						return true;
					} else {
						return false;
					}
				} else if (measureWord != null) { // 值是某个度量的单位词，比如千米
					FieldView fieldView = fieldWord.getFieldView();
					MeasureSchema ms = measureWord.getMeasureSchema();
					if (fieldView.getMeasureSchema() == ms) {
						setLimitField(phrase, fieldView);
						return true;
					} else {
						return false;
					}
				} else { // 类似（1号教室的床号，或昨天的消费），取的是普通值，看数据类型是否一致，不一致也不能设定
					int dataType;
					if (relationWord == null) {
						dataType = valueWord.getDataType();
					} else {
						dataType = relationWord.getDataType(); // relationWord的类型只可能是数值类型或日期类型
					}
					FieldView fieldView = fieldWord.getFieldView();
					int type = fieldView.getDataType();
					// A type code of 0 on either side matches any type.
					if (type == dataType || type == 0 || dataType == 0) {
						setLimitField(phrase, fieldView);
						return true;
					}
				}
			}
		} else { // 限定短语是参数值短语时，比如第1号教室
			// A value phrase acting as the limit is accepted whenever this phrase has no
			// dimension, and its field view is adopted unchecked.
			ValueWord valueWord = wordList.get(0);
			if (valueWord.getDim() != null) {
				return false;
			}
			
			IFieldView fieldView = phrase.getFieldView();
			setLimitField(phrase, fieldView);
			return true;
		}
		
		// Reached when a plain value's type does not fit the field.
		return false;
	}
	
	/**
	 * 判断该值短语是否适用于指定字段短语
	 * @param phrase 字段短语
	 * @param fieldViews 字段视图列表
	 * @param ps 位置
	 * @return 如果适用，设置限定短语，返回true
	 */
	@Override
	public boolean setLimitPhrase(Phrase phrase, FieldView[] fieldViews, int ps) {
		// Field views are scanned in array order and the first match wins, so order decides
		// between several candidates; ps is recorded before binding.
		if (limitPhrase != null) { // 已经有限定短语
			return false;
		}
		
		// 对于无单位词无维的值短语，不尝试把前面出现的字段短语当做相关短语。比如：我没有3件行李，其中3属于值短语，件在前面也出现了，但不应该认为是相关短语
		if (this.measureWord == null && this.getDim() == null) {
			return false;
		}
		
		// Because the check above returns early, one of dim and measureWord is non-null past this
		// point.
		ValueWord valueWord = wordList.get(0);
		MeasureWord measureWord = this.getMeasureWord();
		Field dim = valueWord.getDim();
		if (dim != null) {
			for (FieldView fieldView : fieldViews) {
				Field fieldDim = fieldView.getDim();
				if (DQLUtils.canConvertTo(fieldDim, dim)) { // 可以用字段找到有父子关系的维，则采用
					limitPhrasePosition = ps;
					setLimitField(phrase, fieldView);
					return true;
				}
			}
		} else if (measureWord != null) {
			MeasureSchema ms = measureWord.getMeasureSchema();
			for (FieldView fieldView : fieldViews) {
				if (fieldView.getMeasureSchema() == ms) {
					limitPhrasePosition = ps;
					setLimitField(phrase, fieldView);
					return true;
				}
			}
		} else {
			int dataType;
			if (relationWord == null) {
				dataType = valueWord.getDataType();
			} else {
				dataType = relationWord.getDataType(); // relationWord的类型只可能是数值类型或日期类型
			}
			for (FieldView fieldView : fieldViews) {
				int type = fieldView.getDataType();
				if (type == dataType || type == 0 || dataType == 0) {
					limitPhrasePosition = ps;
					setLimitField(phrase, fieldView);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * 对语句分析后做最后的校验
	 */
	@Override
	public void checkValidity() {
		// A phrase is valid if it has any one of a limit phrase, a unit word or a dimension;
		// otherwise the search fails at LEVEL_DATAMATCH with the phrase text.
		if (limitPhrase == null && measureWord == null && getDim() == null) { // 该值短语应该有关联短语或单位词或对应的维
			MessageManager mm = SearchMessage.get();
			String strError = mm.getMessage("search.valueMatchError", toString());
			throw new SearchException(strError, Sentence.LEVEL_DATAMATCH);
		}
	}
	
	/**
	 * 取短语对应的维
	 * @return 维
	 */
	@Override
	public Field getDim() {
		// The first word's dimension stands for the whole phrase; combineInterval may set it on
		// that word.
		return wordList.get(0).getDim();
	}
	
	/**
	 * 判断当前值短语是否可以和前面一个值组合成并列值短语
	 * @param another 前面的值短语
	 * @return 可以组合返回true
	 */
	@Override
	public boolean canCombine(Phrase another) {
		// 关联词相同，限定字段相同，度量词不冲突，且对应的维相同
		if (another instanceof ValuePhrase) {
			ValuePhrase valuePhrase = (ValuePhrase)another;

			// All checks here compare references, so equal but distinct objects do not combine.
			if (relationWord != valuePhrase.relationWord) return false; // 关联词要相同
			
			if (limitFieldView != valuePhrase.limitFieldView) return false; // 限定短语不同，则不能并列
			
			// 并列两边的度量词必须一样
			if (measureWord != valuePhrase.measureWord && measureWord != null && valuePhrase.measureWord != null) {
				// A null unit on either side is compatible; combineValue then takes the other's
				// unit.
				return false;
			}

			// between出现的值短语不能和其它short value phrase组合成并列查询条件
			if (relationWord != null && relationWord.isBetween()) {
				// A between phrase already holds its two bounds and cannot grow into a list.
				return false;
			}

			// Two phrases with no dimension also pass this test.
			if (getDim() == valuePhrase.getDim()) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * 合并两个值短语
	 * @param another 前面的值短语
	 */
	@Override
	public void combineValue(Phrase another) {
		// Unchecked cast: callers must have had canCombine return true. The phrase end moves to
		// the other phrase's end.
		ValuePhrase valuePhrase = (ValuePhrase)another;
		this.setEnd(valuePhrase.getEnd());
		// 将前面的值词全部加入当前词列表
		this.wordList.addAll(valuePhrase.wordList);
		// 如果前面是度量值短语，则一定有单位词
		if (valuePhrase.measureWord != null) {
			// The other phrase's unit replaces this one's only when present, so a unit on either
			// side survives.
			this.setMeasureWord(valuePhrase.measureWord);
		}
		if (valuePhrase.argPos != null) {
			if (this.argPos == null) {
				this.argPos = valuePhrase.argPos;
			} else {
				// Positions accumulate in call order, for example "1" followed by "3" gives "1,3".
				this.argPos = argPos + "," + valuePhrase.argPos;
			}
		}
	}
	
	/**
	 * 并列两个值短语，变成between语句
	 * @param value 前面的值短语
	 * @return boolean
	 */
	@Override
	public boolean combineInterval(AbstractValuePhrase value) {
		// 二者必须是值短语，且对应的维或度量要相同
		if (!(value instanceof ValuePhrase)) {
			// Unlike canCombine, a limit field or relation word is not checked here.
			return false;
		}
		ValuePhrase rightValue = (ValuePhrase)value;
		
		Field dim = rightValue.getDim();
		if (dim != null) {
			ValueWord valueWord = wordList.get(0);
			if (valueWord.getDim() == null) {
				// The dimension is written onto the shared ValueWord object itself, so every
				// phrase holding that word sees it, including copies made by newInstance.
				valueWord.setDim(dim);
			} else if (valueWord.getDim() != dim) {
				return false;
			}
		} else if (rightValue.measureWord != null) {
			// 对应的度量要相同
			if (this.measureWord == null) {
				// Likewise a unit-less start value takes the end value's unit.
				this.setMeasureWord(rightValue.measureWord);
			} else if (this.measureWord != rightValue.measureWord) {
				return false;
			}
		}
		
		// Afterwards index 0 holds the start bound and index 1 the end bound, which toString and
		// toPhraseInfo depend on.
		this.setEnd(rightValue.getEnd());
		this.wordList.addAll(rightValue.wordList);
		
		if (rightValue.argPos != null) {
			if (this.argPos == null) {
				this.argPos = rightValue.argPos;
			} else {
				this.argPos = argPos + "," + rightValue.argPos;
			}
		}
		
		// If the other phrase has neither dimension nor unit, no compatibility check applies and
		// the interval always forms.
		return true;
	}
	
	/**
	 * 把单位词对应的值短语转化成字符串
	 * @return 单位词对应的值短语
	 */
	@Override
	public String toString() {
		// The between form uses the limit phrase's own position style, while the list form below
		// uses limitPhrasePosition.
		if (isBetween()) { // between语句
			String startValue = wordList.get(0).getName();
			String endValue = wordList.get(1).getName();
			if (measureWord != null) {
				startValue += ' ' + measureWord.getName();
				endValue += ' ' + measureWord.getName();
			}
			// Values "8000" and "9000" with a unit named "元" give "8000 元 <relation> 9000 元"
			// followed by BETWEEN_RIGHT.
			String value = startValue + ' ' + relationWord.getName() + ' ' + endValue + RelationWord.BETWEEN_RIGHT;
			if (limitPhrase != null) { // 有关联短语
				if (limitPhrase.getPositionStyle() == Word.PS_RIGHT) { // between型的单位词在关联短语前面
					value += ' ' + limitPhrase.toString();
				} else {
					value = limitPhrase.toString() + ' ' + value;
				}
			}
			return value;
		}
		
		String value = null;
		// Without a conjunction word the values join with '、', as "1、2、3"; with one they join as
		// "1 <conj> 2".
		for (ValueWord valueWord : wordList) {
			if (value == null) {
				value = valueWord.getName();
			} else if (conjWord == null) {
				value += '、' + valueWord.getName();
			} else {
				value += ' ' + conjWord.getName() + ' ' + valueWord.getName();
			}
		}
		
		if (measureWord != null) {
			value += ' ' + measureWord.getName();
		}
		
		if (relationWord != null) { // 有关联短语
			if (relationWord.getPositionStyle() == Word.PS_RIGHT) { // 关联词在字段后面
				value += ' ' + relationWord.getName();
			} else {
				value = relationWord.getName() + ' ' + value;
			}
		}
		// A limitPhrasePosition of 4 leaves the limit phrase out, 2 appends it, and any other
		// value puts it first.
		if (limitPhrase != null && limitPhrasePosition != 4) { // 有关联短语
			if (limitPhrasePosition == 2) { // between型的单位词在关联短语前面
				value += ' ' + limitPhrase.toString();
			} else {
				value = limitPhrase.toString() + ' ' + value;
			}
		}
		return value;
	}
	
	/**
	 * 是否是和其它值短语可以表示在同一个字段的过滤条件中的。比如工资在8000和9000之间的员工，字段可以合并在一起的。
	 * 注意：本判断并不做对应关联词比如大于、小于、等于的判断，也不做连接词的判断，因为还需要把这样的值短语分成4组
	 * @param phrase 值短语
	 * @return true可以合并，false不可以合并
	 */
	@Override
	public boolean isSameFieldFilter(Phrase phrase) {
		// Requires the same limit field view object, then the same dimension, or the same data
		// type when there is no dimension.
		if (phrase instanceof ValuePhrase) {
			ValuePhrase valuePhrase = (ValuePhrase)phrase;
			if (this.limitFieldView != valuePhrase.limitFieldView) {
				return false;
			}
			Field dim = getDim();
			if (dim != null) {
				if (valuePhrase.getDim() == dim) {
					return true;
				} else {
					return false;
				}
			} else {
				// 类型相同
				if (this.getDataType() == valuePhrase.getDataType()) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 是否是和其它值短语可以表示在同一个维的过滤条件中的。比如工资在8000和9000之间的员工、工资大于1000小于500的员工才可以
	 * 与isSameFieldFilter不同的是不判断字段是否相同，用于值区的值短语和query态查询条件合并处理。或范围条件中的字段是维层的，和有关联字段的范围条件也可以合并处理
	 * 注意：本判断并不做对应关联词比如大于、小于、等于的判断，也不做连接词的判断，因为还需要把这样的值短语分成4组
	 * @param phrase 值短语
	 * @return true可以合并，false不可以合并
	 */
	@Override
	public boolean isSameTypeFilter(Phrase phrase) {
		// Same rule as isSameFieldFilter but without the limit field view check.
		if (phrase instanceof ValuePhrase) {
			ValuePhrase valuePhrase = (ValuePhrase)phrase;
			Field dim = getDim();
			if (dim != null) {
				if (valuePhrase.getDim() == dim) {
					return true;
				} else {
					return false;
				}
			} else {
				// 类型相同
				if (this.getDataType() == valuePhrase.getDataType()) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 有关联字段，比如大于1000小于5000的工资，其中大于和小于的关联字段都是工资
	 * @param other 其它范围条件
	 * @return boolean
	 */
	public boolean isSameLimitField(ValuePhrase other) {
		// This phrase must have a limit phrase; since the other's must be the very same object, it
		// is non-null there too.
		if (this.limitPhrase == null || this.getDim() != other.getDim()) {
			return false;
		}
		if (this.limitPhrase != other.limitPhrase || this.limitFieldView != other.limitFieldView) {
			return false;
		}
		return true;
	}
	
	/**
	 * 取出现的位置
	 * @return 设置字符串
	 */
	public String getArgPos() {
		return argPos;
	}
	
	/**
	 * 设置出现的位置
	 * @param argPos 位置字符串
	 */
	public void setArgPos(String argPos) {
		this.argPos = argPos;
	}
	
	/**
	 * 取参数json串
	 * @return json串
	 */
	@Override
	public String getArgJSON() {
		// Gives the JSON literal null or the positions wrapped in quotes, such as "\"1,3\"".
		if (argPos == null) {
			return "null";
		}
		return "\"" + argPos + "\"";
	}
	
	/**
	 * 取出本值短表代表的日期
	 * @param relationWord 关联词
	 * @return 日期时间间隔值参数形式，类似date(xxxx-xx-xx)
	 */
	public String toTimeInterval(RelationWord relationWord) {
		// Only the first word is read; the relation word serves only the error message, raised at
		// level 10.
		String interval = wordList.get(0).getTimeIntervalValue();
		if (interval == null) {
			MessageManager mm = SearchMessage.get();
			String error = mm.getMessage("search.relationError", relationWord.getName());
			throw new SearchException(error, 10);
		}
		return interval;
	}
	
	/**
	 * 分析并变成对应的字符串表达式
	 * @param fieldCluster 字段小组
	 * @return PhraseInfo
	 */
	@Override
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		ArrayList<ValueWord> wordList = this.wordList;
		ValueWord valueWord = wordList.get(0);
		MeasureWord measureWord = this.getMeasureWord();
		Field dim = valueWord.getDim();
		
		IFieldView fieldView = limitFieldView;
		// Without a limit phrase the field comes from the cluster. Unlike setLimitPhrase, a value
		// type code of 0 here does not match every field; only a field type code of 0 does.
		if (limitPhrase == null) { // 没有限定短语，在小组的字段中搜索匹配的字段
			if (fieldCluster == null) {
				MessageManager mm = SearchMessage.get();
				String error = mm.getMessage("search.valueMatchError", this.toString());
				throw new SearchException(error, Sentence.LEVEL_DATAMATCH);
			}
			FieldView[] fieldViews = fieldCluster.getFieldViews();
			if (dim != null) {
				for (FieldView fv : fieldViews) {
					Field fieldDim = fv.getDim();
					if (DQLUtils.canConvertTo(fieldDim, dim)) { // 可以用字段找到有父子关系的维，则采用
						fieldView = fv;
						break;
					}
				}
			} else if (measureWord != null) {
				MeasureSchema ms = measureWord.getMeasureSchema();
				for (FieldView fv : fieldViews) {
					if (fv.getMeasureSchema() == ms) {
						fieldView = fv;
						break;
					}
				}
			} else {
				int dataType;
				if (relationWord == null) {
					dataType = valueWord.getDataType();
				} else {
					dataType = relationWord.getDataType(); // relationWord的类型只可能是数值类型或日期类型
				}
				for (FieldView fv : fieldViews) {
					int type = fv.getDataType();
					if (type == dataType || type == 0) {
						fieldView = fv;
						break;
					}
				}
			}
			
			// Reached when no cluster field matched and limitFieldView gave no view either.
			if (fieldView == null) { // 找不到匹配的字段则报错
				MessageManager mm = SearchMessage.get();
				String error = mm.getMessage("search.valueMatchError", this.toString());
				throw new SearchException(error, Sentence.LEVEL_DATAMATCH);
			}
		}
		
		String fieldExp;
		String aliasName;
		String aggrName = null;
		String ratio = null; // 需要乘的倍率
		int fieldDataType; // 字段原类型
		
		// A field phrase limit supplies an expression that may already carry a constructor and
		// level suffix. For a value phrase limit, or no limit, the field view's name is used.
		if (limitPhrase instanceof AbstractFieldPhrase) {
			AbstractFieldPhrase fieldPhrase = (AbstractFieldPhrase)limitPhrase;
			fieldExp = fieldPhrase.toMQL(); // 可能是new Money(1).支出#vendor这种形式
			aliasName = fieldPhrase.toAliasName(); // "支出"这种形式，给自动生成别名用
			aggrName = fieldPhrase.getAggrName();
			fieldDataType = fieldPhrase.getDataType();
		} else {
			fieldExp = fieldView.getName();
			aliasName = fieldView.getAliasName();
			fieldDataType = fieldView.getDataType();
		}
		
		// In the aggregate case fieldView is null, but getRatio returns before using it because
		// such phrases never have a unit word.
		if (dim == null) {
			// 看一下单位词与字段的单位是否不同，不同则需要倍率
			ratio = this.getRatio(fieldView);
		} else { // 和表达式对应的字段比较看是否存在父子级，可能是床号对应客户编码，需要自动加#bedno上去
			Field fieldDim = fieldView.getDim();
			if (fieldDim != dim) {
				// 字段的维和值对应的维不同，则在字段表达式后加上对应的层函数
				LevelFunction level = DQLUtils.getLevel(fieldDim, dim);
				// For example a field expression "客户编码" with level name "bedno" becomes
				// "客户编码#bedno" and the alias "客户编码_bedno".
				fieldExp += '#' + level.getName();
				aliasName += '_' + level.getName();
			}
		}
		
		String mql;
		int valueCount = wordList.size();
		// A ratio turns a value into a product, such as "5" with ratio "1000" giving "5*1000";
		// quoting for field type code 11 and value type code 1 happens only when there is no
		// ratio.
		if (valueCount == 1) { // 单个值的情况，客户编码 = p；年龄 = 18
			String value = valueWord.getValue();
			if (ratio != null) { // 有倍率
				value += "*" + ratio;
			} else if (fieldDataType == 11 && valueWord.getDataType() == 1) { // 按字段类型需要给值加上引号
				value = "'" + value + "'";
			}
			mql = Analyzer.toExpression(fieldExp, relationWord, value);
		} else {
			// Bounds are inclusive, as "(f>=a) AND (f<=b)", and the relation word's own operator
			// is not applied.
			if (this.isBetween()) { // between语句
				String startValue = valueWord.getValue();
				String endValue = wordList.get(1).getValue();
				if (ratio != null) { // 有倍率
					startValue += "*" + ratio;
					endValue += "*" + ratio;
				} else if (fieldDataType == 11 && valueWord.getDataType() == 1) {
					startValue = "'" + startValue + "'";
					endValue = "'" + endValue + "'";
				}
				StringBuffer sb = new StringBuffer(32);
				sb.append('(');
				sb.append(fieldExp);
				sb.append(">=");
				sb.append(startValue);
				sb.append(')');
				sb.append(" AND ");
				sb.append('(');
				sb.append(fieldExp);
				sb.append("<=");
				sb.append(endValue);
				sb.append(')');
				
				mql = sb.toString();
			} else {
				// Each value goes through Analyzer.toExpression with the same relation word and is
				// wrapped in parentheses; any conjunction type other than ConjWord.AND, including
				// none, yields OR.
				String conj;
				if (this.getConjType() == ConjWord.AND) { // 并列查询
					conj = " AND ";
				} else { // 选择性查询
					conj = " OR ";
				}
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < valueCount; i++) {
					if (i > 0) {
						sb.append(conj);
					}
					valueWord = wordList.get(i);
					String value = valueWord.getValue();
					if (ratio != null) { // 有倍率
						value += "*" + ratio;
					} else if (fieldDataType == 11 && valueWord.getDataType() == 1) {
						value = "'" + value + "'";
					}
					String exp = Analyzer.toExpression(fieldExp, relationWord, value);
					sb.append('(');
					sb.append(exp);
					sb.append(')');
				}
				mql = sb.toString();
			}
		}
		// A value without a dimension reports the field's dimension in FieldInfo.
		if (dim == null && fieldView != null) {
			dim = fieldView.getDim(); // 把字段自带的维加上去
		}
		PhraseInfo phraseInfo = new PhraseInfo(this, mql);
		phraseInfo.setWhere(this.toString()); // 生成where子句的描述
		FieldInfo fieldInfo = new FieldInfo(fieldView, dim, fieldExp, aliasName); // 给出字段扩展信息
		fieldInfo.setAggr(aggrName); // 设置表达式中的聚合函数，可能为空
		phraseInfo.addFieldInfo(fieldInfo);
		// The cluster's table view is taken only when the phrase has none.
		if (this.tableView == null) {
			phraseInfo.setTableView(fieldCluster.getTableView()); // 值短语没有对应的表时，从字段小组中取
		}
		
		return phraseInfo;
	}
	
	/**
	 * 分析并变成对应的字符串表达式，只支持单个值
	 * @return PhraseInfo
	 */
	@Override
	public PhraseInfo toPhraseInfo() {
		// Only a single value is accepted; the error names the relation word, or the phrase text
		// when there is none.
		if (this.wordList.size() != 1) {
			MessageManager mm = SearchMessage.get();
			String error = mm.getMessage("search.relationError", relationWord == null ? toString() : relationWord.getName());
			throw new SearchException(error, Sentence.LEVEL_COMBINERELATION);
		}
		ValueWord valueWord = wordList.get(0);
		// A time-interval form, when the word has one, takes precedence over the raw value.
		String value = valueWord.getTimeIntervalValue();
		if (value == null) { // 没有时间表达式，则就是对应的值，电影、某某某之类的
			value = valueWord.getValue();
		}
		
		return new PhraseInfo(this, value);
	}
}
