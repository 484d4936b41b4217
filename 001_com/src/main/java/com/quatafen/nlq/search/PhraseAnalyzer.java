package com.quatafen.nlq.search;

import com.quatafen.common.MessageManager;
import com.quatafen.nlq.dql.DQLUtils;
import com.quatafen.nlq.lexicon.AggrWord;
import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.FieldView;
import com.quatafen.nlq.lexicon.Metric;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.FieldList;
import com.quatafen.nlq.metadata.ForeignKey;
import com.quatafen.nlq.metadata.ForeignKeyList;
import com.quatafen.nlq.metadata.IField;
import com.quatafen.nlq.metadata.LevelFunction;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.SearchMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 分析词语组的合法性并生成MQL
 *
 */
class PhraseAnalyzer {
	// 常用SQL子句
	private static final String SELECT = "SELECT ";
	/**
	 * Each clause fragment carries its own leading and trailing spaces, so builders can append it
	 * straight after an expression without adding separators. SELECT has only a trailing space
	 * because it opens the statement.
	 */
	private static final String AS = " AS ";
	private static final String ON = " ON ";
	private static final String FROM = " FROM ";
	private static final String BY = " BY ";
	private static final String WHERE = " WHERE ";
	private static final String FULLJOIN = " FULL JOIN ";
	private static final String LEFTJOIN = " LEFT JOIN ";
	private static final String JOIN = " JOIN ";
	private static final String HAVING = " HAVING ";
	private static final String ORDERBY = " ORDER BY ";
	private static final String AND = " AND ";

	// 句子
	private Sentence sentence;
	// 词组列表
	private ArrayList<Phrase> phraseList;
	// 原始输入语句对应的词语JSON
	private String wordsJSON;
	// 显示语句
	private String displayStatement;
	// 未绑定模型字段的聚合词组
	private AggrPhrase unmatchAggrPhrase;
	// 分析出的未知名称的字段名
	private String unknownJSON = null;

	/**
	 * 构造函数
	 *
	 * @param sentence   Sentence 句子
	 * @param phraseList ArrayList 词组列表
	 * @param wordsJSON  原始输入语句对应的词语JSON
	 */
	public PhraseAnalyzer(Sentence sentence, ArrayList<Phrase> phraseList, String wordsJSON) {
		// The list is kept by reference. checkPhrase removes entries from it and listAggrByField
		// appends to lists derived from it, so the caller's list changes once analyze has run.
		this.sentence = sentence;
		this.phraseList = phraseList;
		this.wordsJSON = wordsJSON;
	}

	/**
	 * 取句子
	 *
	 * @return Sentence
	 */
	public Sentence getSentence() {
		return sentence;
	}

	/**
	 * 取词语JSON
	 *
	 * @return String
	 */
	public String getWordsJSON() {
		return wordsJSON;
	}

	/**
	 * 取默认求和词语
	 *
	 * @return AggrWord
	 */
	private AggrWord getDefaultSumWord() {
		// This word comes from the sentence's lexicon. The aggregation builders use it as the
		// aggregate when no standalone aggregate phrase was left unbound in the sentence.
		return sentence.getLexicon().getDefaultSumWord();
	}

	/**
	 * 取默认求最大词语
	 *
	 * @return AggrWord
	 */
	private AggrWord getDefaultMaxWord() {
		// listAggrByField uses this word for non-dimension fields that are field clusters or
		// cannot be summed with the current sum word.
		return sentence.getLexicon().getDefaultMaxWord();
	}

	/**
	 * 词组合法性检查
	 */
	private void checkPhrase() {
		ArrayList<Phrase> phraseList = this.phraseList;
		int size = phraseList.size();
		// The index advances only when nothing is removed. remove(i) shifts the next phrase into
		// slot i, and size is decremented in step so the bound stays correct. For example, with
		// [Aggr, F], Aggr is removed and F is then checked at index 0.
		for (int i = 0; i < size;) {
			Phrase phrase = phraseList.get(i);
			// Each phrase validates itself before any type-specific handling. Whatever it throws
			// ends analyze before the phrase can be pruned.
			phrase.checkValidity();
			if (phrase instanceof AggrPhrase) {
				AggrPhrase aggrPhrase = (AggrPhrase) phrase;
				AggrWord aggrWord = aggrPhrase.getAggrWord();
				// An aggregate word that requires a field cannot stand alone in the sentence. It
				// is reported at the LEVEL_COMBINEAGGR level.
				if (aggrWord.isNeedMatch()) {
					// 聚合词{1}需要绑定到一个字段
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.aggrMatchError", aggrWord.getName());
					throw new SearchException(msg, Sentence.LEVEL_COMBINEAGGR);
				}
				// Only the first standalone aggregate phrase is recorded here. Every one of them
				// is still removed from the list, so builders see only the recorded one through
				// unmatchAggrPhrase.
				if (unmatchAggrPhrase == null) {
					unmatchAggrPhrase = aggrPhrase;
				}
				// 去掉聚合词组
				phraseList.remove(i);
				size--;
				continue;
			} else if (phrase instanceof UnknownPhrase) {
				UnknownPhrase unknownPharse = (UnknownPhrase) phrase;
				// An unknown phrase survives only when it is tied to a limit phrase or a relation
				// word. Otherwise its text goes into the unknown-name JSON array and the phrase is
				// dropped.
				if (unknownPharse.getLimitPhrase() == null && unknownPharse.getRelationWord() == null) {
					if (unknownJSON == null) {
						// The array is built incrementally and left open. Two unknown phrases
						// rendering as a and b give ["a","b"] once the closing bracket is added
						// after the loop.
						unknownJSON = new StringBuilder("[\"").append(unknownPharse.toString()).append('"').toString();
					} else {
						unknownJSON = new StringBuilder(unknownJSON).append(",\"").append(unknownPharse.toString())
								.append('"').toString();
					}
					// 去掉不知道名字的词组
					phraseList.remove(i);
					size--;
					continue;
				}
			}
			i++;
		}
		if (unknownJSON != null) {
			// The bracket is added only when at least one name was collected, so unknownJSON stays
			// null for sentences with no unattached unknown names.
			unknownJSON = new StringBuilder(unknownJSON).append("]").toString();
		}
	}

	/**
	 * 生成显示语句，使用单值关联词语配对
	 */
	private void generateDisplayString() {
		// Runs on the full list before checkPhrase prunes it, so standalone aggregate words and
		// unknown names still appear in the display text. Phrases are joined with a full-width
		// comma.
		ArrayList<Phrase> phraseList = this.phraseList;
		int size = phraseList.size();
		StringBuffer displayBuffer = new StringBuffer(256);
		for (int i = 0; i < size; i++) {
			if (i > 0) {
				displayBuffer.append('，');
			}
			Phrase phrase = phraseList.get(i);
			// A single-value phrase that is not last tries to pair with its right neighbour. When
			// they pair, both are rendered as one piece and i++ skips the neighbour. For [V, F, G]
			// with V pairing F, the output is the joint text of V and F, a comma, then G.
			if (phrase instanceof AbstractValuePhrase && i + 1 < size) {
				// 单值词组尝试与后面的词组配对
				AbstractValuePhrase valuePhrase = (AbstractValuePhrase) phrase;
				Phrase rightPhrase = phraseList.get(i + 1);
				if (valuePhrase.isPaired(rightPhrase)) {
					displayBuffer.append(valuePhrase.toString(rightPhrase));
					i++;
				} else {
					displayBuffer.append(phrase.toString());
				}
			} else {
				displayBuffer.append(phrase.toString());
			}
		}
		displayStatement = displayBuffer.toString();
	}

	/**
	 * 根据词组列表生成MQL，并放到结果列表中
	 *
	 * @param result List 存放结果的列表
	 */
	public void analyze(List<QueryInfo> result) {
		// An empty list adds nothing to result. It also leaves displayStatement and unknownJSON
		// untouched.
		if (phraseList.size() == 0) {
			return;
		}
		// 生成显示语句
		generateDisplayString();
		// 检查词组合法性
		checkPhrase();
		// 是否有维词
		boolean hasDim = false;
		// 明细实体
		TableEntityPhrase tablePhrase = null;
		// 主表
		TableView tableView = null;
		// 是否涉及到多个主表
		boolean isMultiTable = false;
		// 统计所有的聚合字段词组
		ArrayList<AbstractFieldPhrase> aggrPhraseList = new ArrayList<AbstractFieldPhrase>();
		// Single pass over the pruned list. getAggrPhrase collects aggregate field phrases into
		// the shared list, and TableView instances are compared by identity to detect when a
		// second main table appears.
		for (Phrase phrase : phraseList) {
			// 取出所有的聚合字段词组
			phrase.getAggrPhrase(aggrPhraseList);
			// 判断是否有多个主表
			TableView tv = phrase.getTableView();
			if (tv != null) {
				if (tableView == null) {
					tableView = tv;
				} else if (tableView != tv) {
					isMultiTable = true;
				}
			}
			if (phrase instanceof DimPhrase) {// 维词
				hasDim = true;
			} else if (phrase instanceof AggrPhrase) {// 聚合词
				// 可能有多个不绑字段，暂时保留最后一个
				unmatchAggrPhrase = (AggrPhrase) phrase;
			} else if (phrase instanceof TableEntityPhrase) {// 明细实体引用
				if (tablePhrase == null) {
					tablePhrase = (TableEntityPhrase) phrase;
				} else {
					// 不支持多明细实体展示
					MessageManager mm = SearchMessage.get();
					// Only one detail entity may be shown. A second one ends analysis with level
					// 7.
					throw new SearchException(mm.getMessage("search.multiEntity"), 7);
				}
			}
		}
		int aggrCount = aggrPhraseList.size();
		// The top-N ranking path is taken only when exactly one aggregate field exists and all
		// phrases share one main table. It returns immediately, so the table-view check below does
		// not apply to it.
		if (aggrCount == 1 && !isMultiTable) {// 只有一个聚合字段
			AbstractFieldPhrase fieldPhrase = aggrPhraseList.get(0);
			if (fieldPhrase.isTopAggr()) {// 排名汇总
				listTopAggr(fieldPhrase, result);
				return;
			}
		}
		// Reached when no phrase resolved to a main table. Level 9 marks a sentence with too
		// little data to query.
		if (tableView == null) {
			// 语句中没有明细字段
			MessageManager mm = SearchMessage.get();
			throw new SearchException(mm.getMessage("search.lessDataPhrase"), 9);
		}

		// Dispatch order matters: a table entity is checked first, then dimension words, then
		// plain detail, then aggregation. A sentence holding both an entity and dimension words is
		// rejected rather than routed.
		if (tablePhrase != null) {// 语句中有明细表实体
			if (hasDim) {
				// 不支持明细实体与维词同时使用
				MessageManager mm = SearchMessage.get();
				throw new SearchException(mm.getMessage("search.dimEntity"), 7);
			}
			// An entity with aggregates over a single table becomes aggregation by field.
			// Otherwise it falls back to the entity query, which joins any other tables involved.
			if ((aggrCount > 0 || unmatchAggrPhrase != null) && !isMultiTable) {
				// 生成按字段聚合
				listAggrByField(tableView, aggrPhraseList, result);
			} else {
				// 明细表实体没有聚合字段词组或有多个主表，只生成明细查询
				listTableEntity(tablePhrase, result);
			}
		} else if (hasDim) {// 语句中只有维
			// 生成左连接的维聚合结果
			listAggrOnDim(aggrPhraseList, result);
		} else if (aggrCount <= 0 && unmatchAggrPhrase == null) {// 语句中只有明细不带聚合
			// Plain detail across several main tables is rejected, because listDetail reads from
			// one table only.
			if (isMultiTable) {
				// 引用多个主表明细字段暂不支持
				MessageManager mm = SearchMessage.get();
				throw new SearchException(mm.getMessage("search.multiTableDetail"), 7);
			}
			// 生成只有条件的明细查询
			listDetail(tableView, result);
		} else {// 包含聚合字段词组生成按字段聚合
			// Aggregates spanning several main tables can only be combined through the full-join
			// dimension builder. That builder aligns them on shared dimensions.
			if (isMultiTable) {
				// 使用左连接的维聚合（语句中引用字段字段属于多个主表，要求聚合字段词组必须引用维）
				listAggrOnDim(aggrPhraseList, result);
			} else {
				listAggrByField(tableView, aggrPhraseList, result);
			}
		}
	}

	// 将selectFieldExps中没有包含的显示字段加到select字段中
	private int addDisplayFields(FieldView[] displayFields, List<String> selectFieldExps, StringBuffer mqlBuffer,
			StringBuffer fieldBuffer) {
		// Fields already present in selectFieldExps are skipped by name. Commas are decided from
		// fieldBuffer's length rather than mqlBuffer, because mqlBuffer already holds the SELECT
		// prefix and earlier columns. The return value is added to the caller's colCount.
		int addCount = 0;
		// 查找主表选中的字段
		for (FieldView fieldView : displayFields) {
			String fieldExp = fieldView.getName();
			// Names added by this loop are not written back into selectFieldExps, so only names
			// the caller recorded beforehand are filtered out.
			if (!selectFieldExps.contains(fieldExp)) {
				if (fieldBuffer.length() > 0) {
					// 不是第一列，加逗号
					mqlBuffer.append(',');
					fieldBuffer.append(',');
				}
				mqlBuffer.append(fieldExp);
				String fieldJSON = FieldInfo.toFieldJSON(fieldView);
				fieldBuffer.append(fieldJSON);
				addCount++;
			}
		}
		return addCount;
	}

	// 将displayFields中的显示字段都加到select字段中
	private int addDisplayFields(List<FieldView> displayFields, StringBuffer mqlBuffer, StringBuffer fieldBuffer) {
		// Unlike the array overload, this one does no filtering. listTableEntity relies on
		// getDisplayFields having already removed fields that appear in the phrases.
		int addCount = 0;
		// 查找主表选中的字段
		for (FieldView fieldView : displayFields) {
			String fieldExp = fieldView.getName();
			if (fieldBuffer.length() > 0) {
				// 不是第一列，加逗号
				mqlBuffer.append(',');
				fieldBuffer.append(',');
			}
			mqlBuffer.append(fieldExp);
			String fieldJSON = FieldInfo.toFieldJSON(fieldView);
			fieldBuffer.append(fieldJSON);
			addCount++;
		}
		return addCount;
	}

	// 只有明细没有聚汇的查询
	private void listDetail(TableView tableView, List<QueryInfo> result) {
		// prevCluster carries the field cluster of the most recent field phrase forward. Filter
		// phrases without their own cluster are resolved against it.
		ArrayList<Phrase> phraseList = this.phraseList;
		FieldCluster prevCluster = null;
		int phraseCount = phraseList.size();
		ArrayList<PhraseInfo> piList = new ArrayList<PhraseInfo>(phraseCount);
		boolean hasFieldPhrase = false;
		// 取phraseinfo，用MQL没有机会补充FieldPhrase前面的Filter
		for (int i = 0; i < phraseCount; i++) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof AbstractFieldPhrase) {
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				piList.add(pi);
				prevCluster = phrase.getFieldCluster();
				hasFieldPhrase = true;
			} else if (phrase.isFilterPhrase()) {
				FieldCluster fc = phrase.getFieldCluster();
				// A filter with no cluster borrows the first cluster found in a later phrase. For
				// example, [filter, fieldX] resolves the filter against fieldX's cluster. If no
				// later phrase has one, the earlier prevCluster is kept.
				if (fc == null) {
					// 从后面找到一个有字段簇的往前补
					for (int p = i + 1; p < phraseCount; p++) {
						fc = phraseList.get(p).getFieldCluster();
						if (fc != null) {
							prevCluster = fc;
							break;
						}
					}
				} else {
					prevCluster = fc;
				}
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				// A filter that cannot be converted aborts this builder silently, and no QueryInfo
				// is added.
				if (pi == null) {
					return;
				}
				piList.add(pi);
			}
		}
		if (!hasFieldPhrase) {
			// 语句中没有明细字段
			MessageManager mm = SearchMessage.get();
			throw new SearchException(mm.getMessage("search.lessDataPhrase"), 9);
		}

		List<String> fieldExpList = new ArrayList<String>();
		StringBuffer mqlBuffer = new StringBuffer(256);
		mqlBuffer.append(SELECT);
		int colCount = 0;
		// 按字段输出
		for (PhraseInfo pi : piList) {
			List<FieldInfo> fiList = pi.getFieldInfoList();
			for (FieldInfo fi : fiList) {
				// 可能有多个疑问词绑定到同一个字段，需要去重
				String fieldExp = fi.getFieldExp();
				// Compares full field expressions, so the same field reached through different
				// phrases becomes a single column.
				if (fieldExpList.contains(fieldExp)) {
					continue;
				}
				if (colCount > 0) {
					mqlBuffer.append(',');
				}
				fieldExpList.add(fieldExp);
				mqlBuffer.append(fieldExp);
				mqlBuffer.append(AS);
				mqlBuffer.append(fi.getAliasName());
				colCount++;
			}
		}
		// from子句输出
		mqlBuffer.append(FROM);
		mqlBuffer.append(tableView.getTableName());

		// where子句
		int whereCount = 0;
		// Only filter infos contribute conditions here. Each one is wrapped in parentheses and
		// joined with AND, e.g. WHERE (a) AND (b).
		for (PhraseInfo pi : piList) {
			if (pi.isFilter()) {
				if (whereCount == 0) {
					mqlBuffer.append(WHERE);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append('(');
				mqlBuffer.append(pi.getMQL());
				mqlBuffer.append(')');
				whereCount++;
			}
		}

		// 生成查询信息
		String tableName = tableView.getTableName();
		String mql = mqlBuffer.toString();
		QueryInfo qi = new QueryInfo(wordsJSON, displayStatement, mql);
		// 集算器脚本中的数据提取from(...)脚本
		String fromJSON = toFromJSON(tableName, piList, true, null);
		qi.setFromJSON(new StringBuilder("[").append(fromJSON).append("]").toString());
		// 列数
		qi.setColCount(colCount);
		// 没有匹配的疑问词
		qi.setUnknownJSON(unknownJSON);
		result.add(qi);
	}

	// 显示为聚汇字段以内的字段
	private String toMQL(FieldView fieldView, LevelFunction level) {
		// With a level function the hierarchy level is addressed through '#'. For example, a field
		// named d with level y gives d#y.
		if (level == null) {
			// 没有使用维的层级，直接用字段
			return fieldView.getName();
		} else {
			// 使用维的层级，查找匹配的层级字段
			return new StringBuilder(fieldView.getName()).append("#").append(level.getName()).toString();
		}
	}

	// 按维字段聚合的查询，select字段中不能有聚合以外的字段，有维以外的字段需要加到by中
	private void listAggrByField(TableView tableView, List<AbstractFieldPhrase> aggrPhraseList, List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		AggrWord sumWord;
		// The unbound aggregate word, if any, replaces the default sum for every field that gets
		// an implicit aggregate.
		if (unmatchAggrPhrase != null) {
			sumWord = unmatchAggrPhrase.getAggrWord();
		} else {
			sumWord = getDefaultSumWord();
		}
		// Starts true when a standalone aggregate word exists. The loop below also sets it when
		// any field phrase already carries its own aggregate word.
		boolean hasAggr = (unmatchAggrPhrase != null);
		// 继承属性指标
		Metric metric = null;
		// by字段
		ArrayList<FieldPhrase> byList = new ArrayList<FieldPhrase>();
		// 明细实体
		TableEntityPhrase tablePhrase = null;
		// Picks the first table entity reachable from an aggregate field and checks that every
		// metric phrase is compatible with the previous one. The last metric seen is the one kept.
		for (AbstractFieldPhrase phrase : aggrPhraseList) {
			if (tablePhrase == null) {
				// 取明细实体
				tablePhrase = phrase.getTableEntityPhrase();
			}
			if (phrase.getAggrWord() != null) {
				hasAggr = true;
			}
			if (phrase instanceof MetricPhrase) {
				MetricPhrase metricPhrase = (MetricPhrase) phrase;
				Metric m = metricPhrase.getMetric();
				if (metric != null) {
					// 多个指标，检查是否冲突
					if (!metric.isCompaitble(m)) {
						MessageManager mm = SearchMessage.get();
						throw new SearchException(mm.getMessage("search.metricConflict"), 1);
					}
				}
				metric = m;
			}
		}
		// The second pass sorts non-aggregate field phrases. Dimension fields other than primary
		// keys become BY fields; every other field receives an implicit aggregate and is appended
		// to aggrPhraseList, which is the caller's list.
		for (Phrase phrase : phraseList) {
			if (phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				if (!fieldPhrase.isAggr()) {
					if (fieldPhrase.isDim()) {
						// 维字放入by字段列表
						if (!fieldPhrase.isPrimaryKey()) {// 去除主键
							byList.add(fieldPhrase);
						}
						continue;
					} else if (!fieldPhrase.isClusterField() && fieldPhrase.isValidAggr(sumWord)) {
						// 没有聚合词也要加默认的取总和
						fieldPhrase.setAggrWord(sumWord);
					} else {
						// 字段簇或不能求和的加上默认的取最大值
						AggrWord maxWord = getDefaultMaxWord();
						fieldPhrase.setAggrWord(maxWord);
						// The max aggregate is applied without adding the aggregate's name to the
						// field, so the column keeps the plain field label.
						fieldPhrase.setIfAddAggrName(false);
					}
					aggrPhraseList.add(fieldPhrase);
				}
			} else if (phrase instanceof TableEntityPhrase) {
				// 支持间接明细实体引用
				tablePhrase = (TableEntityPhrase) phrase;
			}
		}
		// With neither aggregates nor implicit ones there is nothing to select. The builder
		// returns without a result.
		if (aggrPhraseList.size() == 0) {
			return;
		}
		int byCount = byList.size();

		// An explicit aggregate disables the metric's inherent dimensions. Metric phrases without
		// their own aggregate phrase take sumWord, so every metric column is aggregated the same
		// way.
		if (hasAggr) {
			// 有聚合词时不使用属性指标，未绑定聚合的指标取总和
			metric = null;
			for (Phrase phrase : aggrPhraseList) {
				if (phrase instanceof MetricPhrase) {
					MetricPhrase metriPhrase = (MetricPhrase) phrase;
					if (metriPhrase.getAggrPhrase() == null) {
						metriPhrase.setAggrWord(sumWord);
					}
				}
			}
		}
		int phraseCount = phraseList.size();
		// 统计phraseinfo局部是为了把filter信息补齐
		ArrayList<PhraseInfo> piList = new ArrayList<PhraseInfo>(phraseCount);
		FieldCluster prevCluster = null;
		// Only aggregate field phrases and filters become PhraseInfo here. The same forward
		// borrowing of clusters as in listDetail applies to filters.
		for (int i = 0; i < phraseCount; i++) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof AbstractFieldPhrase) {
				if (phrase.isAggr()) {
					// 加入聚合字段
					PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
					piList.add(pi);
					prevCluster = phrase.getFieldCluster();
				}
			} else if (phrase.isFilterPhrase()) {
				FieldCluster fc = phrase.getFieldCluster();
				if (fc == null) {
					// 从后面找到一个有字段簇的往前补
					for (int p = i + 1; p < phraseCount; p++) {
						fc = phraseList.get(p).getFieldCluster();
						if (fc != null) {
							prevCluster = fc;
							break;
						}
					}
				} else {
					prevCluster = fc;
				}
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				if (pi == null) {
					return;
				}
				piList.add(pi);
			}
		}

		// 统计用的字段总数
		int colCount = 0;
		// select子句输出聚合字段
		StringBuffer mqlBuffer = new StringBuffer(256);
		mqlBuffer.append(SELECT);
		// The SELECT list holds aggregate columns only. Dimension columns come later in the ON
		// clause.
		for (PhraseInfo pi : piList) {
			if (pi.isAggrField()) {
				List<FieldInfo> fiList = pi.getFieldInfoList();
				for (FieldInfo fi : fiList) {
					if (colCount > 0) {
						mqlBuffer.append(',');
					}
					mqlBuffer.append(fi.getFieldExp());
					mqlBuffer.append(AS);
					mqlBuffer.append(fi.getAliasName());
					colCount++;
				}
			}
		}
		// by的字段脚本，为JSON生成做准备
		String byJSON = null;
		String onJSON = null;
		String byFieldExp = null;
		int byFieldCount = 0;
		// 补充维词以外的字段集合
		if (byCount > 0) {// 按维度来聚合
			mqlBuffer.append(ON);
			byJSON = "[";
			onJSON = "[";

			// With a metric carrying inherent dimensions, the user's BY dimensions are emitted
			// first, and sameSigns marks each inherent dimension already matched by identity. The
			// unmatched ones are appended afterwards with their own name as alias. For example,
			// user dims [region] and inherent [region, month] give ON region AS alias, month AS
			// month.
			if (metric != null && metric.getInherentDims() != null) {
				Field[] inherentDims = metric.getInherentDims();
				FieldView[] inherentFields = metric.getInherentFields();
				LevelFunction[] inherentFieldLevels = metric.getInherentFieldLevels();
				int dimCount = inherentDims.length;
				boolean[] sameSigns = new boolean[dimCount];
				for (int d = 0; d < byCount; d++) {
					if (d > 0) {
						mqlBuffer.append(',');
						byJSON = new StringBuilder(byJSON).append(',').toString();
						onJSON = new StringBuilder(onJSON).append(',').toString();
					}
					FieldPhrase fieldPhrase = byList.get(d);
					FieldView fieldView = fieldPhrase.getNormalFieldView();
					Field dim = fieldView.getDim();
					String dimName = FieldInfo.getDimName(dim);
					String aliasName = fieldPhrase.toAliasName();
					mqlBuffer.append(dimName);
					mqlBuffer.append(AS);
					mqlBuffer.append(aliasName);
					byJSON = new StringBuilder(byJSON).append(FieldInfo.toByJSON(fieldView)).toString();
					onJSON = new StringBuilder(onJSON).append(FieldInfo.toOnJSON(dim, aliasName)).toString();
					for (int i = 0; i < dimCount; i++) {
						if (dim == inherentDims[i]) {
							sameSigns[i] = true;
							break;
						}
					}
				}
				// Each inherent dimension not named by the user adds one ON column and one BY
				// expression. byFieldCount records how many, so the column count can include them
				// later.
				for (int i = 0; i < dimCount; i++) {
					if (!sameSigns[i]) {
						mqlBuffer.append(',');
						// 没有同名的维可以用，输出属性指标自带的
						String dimName = FieldInfo.getDimName(inherentDims[i]);
						mqlBuffer.append(dimName);
						mqlBuffer.append(AS);
						mqlBuffer.append(dimName);
						byJSON = new StringBuilder(byJSON).append(',').toString();
						onJSON = new StringBuilder(onJSON).append(',').toString();

						byJSON = new StringBuilder(byJSON).append(FieldInfo.toByJSON(inherentFields[i])).toString();
						onJSON = new StringBuilder(onJSON).append(FieldInfo.toOnJSON(inherentDims[i], dimName))
								.toString();
						byFieldCount++;
						// byFieldExp取字段，从最后的维表展开可以取到相应的维
						if (byFieldExp == null) {
							// The BY expression is taken from the metric's inherent field, with
							// its level appended when it has one.
							byFieldExp = toMQL(inherentFields[i], inherentFieldLevels[i]);
						} else {
							byFieldExp = new StringBuilder(byFieldExp).append(',')
									.append(toMQL(inherentFields[i], inherentFieldLevels[i])).toString();
						}
					}
				}
			} else {
				for (int d = 0; d < byCount; d++) {
					if (d > 0) {
						mqlBuffer.append(',');
						byJSON = new StringBuilder(byJSON).append(',').toString();
						onJSON = new StringBuilder(onJSON).append(',').toString();
					}
					FieldPhrase fieldPhrase = byList.get(d);
					FieldView fieldView = fieldPhrase.getNormalFieldView();
					Field dim = fieldView.getDim();
					String dimName = FieldInfo.getDimName(dim);
					String aliasName = fieldPhrase.toAliasName();
					mqlBuffer.append(dimName);
					mqlBuffer.append(AS);
					mqlBuffer.append(aliasName);
					byJSON = new StringBuilder(byJSON).append(FieldInfo.toByJSON(fieldView)).toString();
					onJSON = new StringBuilder(onJSON).append(FieldInfo.toOnJSON(dim, aliasName)).toString();
				}
			}
			byJSON = new StringBuilder(byJSON).append(']').toString();
			onJSON = new StringBuilder(onJSON).append(']').toString();
		} else if (metric != null && metric.getInherentDims() != null) {
			// 不按维聚合先参考属性指标
			mqlBuffer.append(ON);
			byJSON = "[";
			onJSON = "[";
			Field[] inherentDims = metric.getInherentDims();
			FieldView[] inherentFields = metric.getInherentFields();
			LevelFunction[] inherentFieldLevels = metric.getInherentFieldLevels();
			int dimCount = inherentDims.length;
			for (int i = 0; i < dimCount; i++) {
				if (i > 0) {
					mqlBuffer.append(',');
					byJSON = new StringBuilder(byJSON).append(',').toString();
					onJSON = new StringBuilder(onJSON).append(',').toString();
				}
				// 没有同名的维可以用，输出属性指标自带的
				String dimName = FieldInfo.getDimName(inherentDims[i]);
				mqlBuffer.append(dimName);
				mqlBuffer.append(AS);
				mqlBuffer.append(dimName);

				byJSON = new StringBuilder(byJSON).append(FieldInfo.toByJSON(inherentFields[i])).toString();
				onJSON = new StringBuilder(onJSON).append(FieldInfo.toOnJSON(inherentDims[i], dimName)).toString();
				byFieldCount++;
				// byFieldExp取字段，从最后的维表展开可以取到相应的维
				if (byFieldExp == null) {
					byFieldExp = toMQL(inherentFields[i], inherentFieldLevels[i]);
				} else {
					byFieldExp = new StringBuilder(byFieldExp).append(',')
							.append(toMQL(inherentFields[i], inherentFieldLevels[i])).toString();
				}
			}
			byJSON = new StringBuilder(byJSON).append(']').toString();
			onJSON = new StringBuilder(onJSON).append(']').toString();
		}

		// from子句输出
		mqlBuffer.append(FROM);
		mqlBuffer.append(tableView.getTableName());

		// where子句
		int whereCount = 0;
		// Filters that belong before grouping go into WHERE. Those marked as having go into HAVING
		// further down.
		for (PhraseInfo pi : piList) {
			if (pi.isWhere()) {
				if (whereCount == 0) {
					mqlBuffer.append(WHERE);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append('(');
				mqlBuffer.append(pi.getMQL());
				mqlBuffer.append(')');
				whereCount++;
			}
		}
		// 提取表达式
		String tableName = tableView.getTableName();
		// The entity's name replaces the table name only in the from JSON. The FROM clause keeps
		// the main table name, and the entity's filter is added as one more WHERE condition.
		if (tablePhrase != null) {
			// 有间接的明细实体引用，使用实体的表名
			tableName = tablePhrase.getName();
			String filter = tablePhrase.getFilter();
			if (filter != null) {
				if (whereCount == 0) {
					mqlBuffer.append(WHERE);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append('(');
				mqlBuffer.append(filter);
				mqlBuffer.append(')');
				whereCount++;
			}
		}
		// The BY clause lists the user dimension expressions first, then the expressions added for
		// the metric. colCount grows by both counts so it matches the ON columns.
		if (byCount > 0) {
			mqlBuffer.append(BY);
			// 按维度聚合
			colCount += byCount; // 维词
			for (int i = 0; i < byCount; i++) {
				if (i > 0) {
					mqlBuffer.append(',');
				}
				FieldPhrase fieldPhrase = byList.get(i);
				mqlBuffer.append(fieldPhrase.toBy());
			}
			if (byFieldExp != null) {
				// 有根据属性指标补充的维以外字段
				colCount += byFieldCount;
				mqlBuffer.append(',');
				mqlBuffer.append(byFieldExp);
			}
		} else if (byFieldExp != null) {
			// 有根据属性指标补充的维以外字段
			colCount += byFieldCount;
			mqlBuffer.append(BY);
			mqlBuffer.append(byFieldExp);
		}

		// HAVING conditions are parenthesized and joined with AND, the same way as WHERE.
		int havingCount = 0;
		for (PhraseInfo pi : piList) {
			if (pi.isHaving()) {
				if (havingCount == 0) {
					mqlBuffer.append(HAVING);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append('(');
				mqlBuffer.append(pi.getMQL());
				mqlBuffer.append(')');
				havingCount++;
			}
		}
		String mql = mqlBuffer.toString();
		QueryInfo qi = new QueryInfo(wordsJSON, displayStatement, mql);
		// 集算器脚本中的数据提取from(...)脚本
		String fromJSON = toFromJSON(tableName, piList, false, byJSON);
		qi.setFromJSON(new StringBuilder("[").append(fromJSON).append("]").toString());
		// 列数
		qi.setColCount(colCount);
		// 同名维词、度量参数
		if (onJSON == null) {
			qi.setOnJSON("[]");
		} else {
			qi.setOnJSON(onJSON);
		}
		// 没有匹配的疑问词
		qi.setUnknownJSON(unknownJSON);
		result.add(qi);
	}

	// 取主表选中的字段，用于拼table.field(...)的field脚本
	private String toFromJSON(String tableName, List<PhraseInfo> piList, boolean selectWhere, String by) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("{table:\"");
		sb.append(tableName);
		sb.append("\", field:[");

		// 查找主表选中的字段
		int seq = 0;
		int count = piList.size();
		for (int i = 0; i < count; i++) {
			PhraseInfo pi = piList.get(i);
			// For adjacent same-field value filters with argPos 1 and 2, the later phrase's argPos
			// becomes 1,2. The earlier filter is emitted only when it has an argPos and the later
			// phrase is not a ValuePhrase. This mutates the later phrase, so repeated calls over
			// the same list keep adding positions.
			if (i + 1 < count && piList.get(i + 1).isSameFieldFilter(pi)) {
				// 不输出前面位置的条件值，只保留后面的，并将标识加上
				Phrase phrase = pi.getPhrase();
				if (phrase instanceof ValuePhrase) {
					String argPos = ((ValuePhrase) phrase).getArgPos();
					if (argPos != null) {
						phrase = piList.get(i + 1).getPhrase();
						if (phrase instanceof ValuePhrase) {
							ValuePhrase valuePhrase = (ValuePhrase) phrase;
							String argPos2 = valuePhrase.getArgPos();
							if (argPos2 == null) {
								valuePhrase.setArgPos(argPos);
							} else {
								valuePhrase.setArgPos(new StringBuilder(argPos).append(",").append(argPos2).toString());
							}
						} else {
							if (seq > 0) {
								sb.append(",");
							}
							seq++;
							pi.toFieldJSON(sb, selectWhere);
						}
					}
				}
			} else {
				if (seq > 0) {
					sb.append(",");
				}
				seq++;
				pi.toFieldJSON(sb, selectWhere);
			}
		}
		sb.append("],by:");
		sb.append(by);
		sb.append("}");
		return sb.toString();
	}

	// 取查询要用到的字段，用于拼表连接from(...)的field脚本
	private String toFromJSON(String tabneName, List<PhraseInfo> aggrList, List<PhraseInfo> whereList, String by) {
		StringBuffer sb = new StringBuffer(256);
		sb.append("{table:\"");
		sb.append(tabneName);
		sb.append("\", field:[");

		// 查找主表选中的字段
		int seq = 0;
		for (PhraseInfo pi : aggrList) {
			if (seq > 0) {
				sb.append(",");
			}
			seq++;
			pi.toFieldJSON(sb, false);
		}
		// 附加上过滤字段
		int count = whereList.size();
		for (int i = 0; i < count; i++) {
			PhraseInfo pi = whereList.get(i);
			if (i + 1 < count && whereList.get(i + 1).isSameFieldFilter(pi)) {
				// 不输出前面位置的条件值，只保留后面的，并将标识加上
				Phrase phrase = pi.getPhrase();
				if (phrase instanceof ValuePhrase) {
					String argPos = ((ValuePhrase) phrase).getArgPos();
					if (argPos != null) {
						phrase = whereList.get(i + 1).getPhrase();
						if (phrase instanceof ValuePhrase) {
							ValuePhrase valuePhrase = (ValuePhrase) phrase;
							String argPos2 = valuePhrase.getArgPos();
							if (argPos2 == null) {
								valuePhrase.setArgPos(argPos);
							} else {
								valuePhrase.setArgPos(new StringBuilder(argPos).append(",").append(argPos2).toString());
							}
						} else {
							if (seq > 0) {
								sb.append(",");
							}
							seq++;
							pi.toFieldJSON(sb, false);
						}
					}
				}
			} else {
				if (seq > 0) {
					sb.append(",");
				}
				seq++;
				pi.toFieldJSON(sb, false);
			}
		}
		sb.append("],by:");
		sb.append(by);
		sb.append("}");
		return sb.toString();
	}

	// 检查子表是否有外键指向主表
	private boolean checkExistsValidity(TableView tableView, TableView subTableView) {
		// Matches the main table by name, ignoring case, against every foreign key of the sub
		// table. getByFieldList matches by table identity instead.
		Table subTable = subTableView.getTable();
		ForeignKeyList fkList = subTable.getForeignKeyList();
		String dimTableName = tableView.getTableName();
		for (ForeignKey fk : fkList) {
			if (fk.getRefTableName().equalsIgnoreCase(dimTableName)) {
				return true;
			}
		}
		return false;
	}

	// 取主表需要显示的字段，已经在词组中出现的就不再显示了
	private List<FieldView> getDisplayFields(ArrayList<PhraseInfo> piList, TableEntityPhrase tablePhrase) {
		// A display field is dropped when its name equals the expression of any field info already
		// produced from the phrases.
		FieldView[] displayFields = tablePhrase.getDisplayFields();
		// 去掉已经在词组中出现的字段
		List<FieldView> resultList = new ArrayList<FieldView>();
		for (FieldView fieldView : displayFields) {
			String field = fieldView.getName();
			boolean exists = false;
			for (PhraseInfo pi : piList) {
				List<FieldInfo> fiList = pi.getFieldInfoList();
				for (FieldInfo fi : fiList) {
					String fieldExp = fi.getFieldExp();
					if (fieldExp.equals(field)) {
						exists = true;
						break;
					}
				}
				if (exists) {
					break;
				}
			}
			if (!exists) {
				resultList.add(fieldView);
			}
		}
		return resultList;
	}

	// 取两个表根据外键链接的主键
	private List<FieldView> getByFieldList(TableView dimTable, TableView subTable) {
		// Uses the first foreign key whose referenced table is the main table's Table object.
		// Returns null when no such key exists, or when any key column has no source field view in
		// the sub table.
		ForeignKeyList fkList = subTable.getTable().getForeignKeyList();
		Table mainTable = dimTable.getTable();
		ForeignKey fk = null;
		for (ForeignKey f : fkList) {
			if (f.getRefTable() == mainTable) {
				fk = f;
				break;
			}
		}
		if (fk == null) {
			return null;
		}
		FieldList fkFieldList = fk.getFieldList();
		List<FieldView> fieldViewList = subTable.getFieldViewList();
		List<FieldView> byFieldList = new ArrayList<FieldView>();
		for (Field field : fkFieldList) {
			FieldView fieldView = null;
			for (FieldView v : fieldViewList) {
				if (v.getFinalField() == field && v.isSourceField()) {
					fieldView = v;
					break;
				}
			}
			if (fieldView == null) {
				return null;
			}
			byFieldList.add(fieldView);
		}
		return byFieldList;
	}

	// 查询明细实体，如果有跨主表的聚合字段生成连接
	private void listTableEntity(TableEntityPhrase tablePhrase, List<QueryInfo> result) {
		// The entity's own table is the main table. Other tables enter only as joined sub-queries.
		TableView tableView = tablePhrase.getTableView();
		ArrayList<Phrase> phraseList = this.phraseList;
		FieldCluster prevCluster = null;
		int phraseCount = phraseList.size();
		ArrayList<PhraseInfo> piList = new ArrayList<PhraseInfo>(phraseCount);
		ArrayList<PhraseInfo> subPhraseInfoList = new ArrayList<PhraseInfo>(phraseCount);
		boolean hasAggr = false;
		// 取phraseinfo，用MQL没有机会补充FieldPhrase前面的Filter
		for (int i = 0; i < phraseCount; i++) {
			Phrase phrase = phraseList.get(i);
			// Aggregates must come from other tables and are routed to the sub list. An aggregate
			// on the entity's own table is rejected with level 7.
			if (phrase.isAggr()) {
				if (phrase.getTableView() == tableView) {
					// 表实体中不支持按字段聚合
					MessageManager mm = SearchMessage.get();
					throw new SearchException(mm.getMessage("search.aggrEntity"), 7);
				}
				hasAggr = true;
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				subPhraseInfoList.add(pi);
				prevCluster = phrase.getFieldCluster();
			} else if (phrase instanceof AbstractFieldPhrase) {
				// Plain fields must belong to the entity's table. Filters are routed to the main
				// list or the sub list according to their table view.
				if (phrase.getTableView() != tableView) {
					// 不支持别的主表的明细字段引用
					MessageManager mm = SearchMessage.get();
					throw new SearchException(mm.getMessage("search.entitySubField"), 7);
				}
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				piList.add(pi);
				prevCluster = phrase.getFieldCluster();
			} else if (phrase.isFilterPhrase()) {
				FieldCluster fc = phrase.getFieldCluster();
				if (fc == null) {
					// 从后面找到一个有字段簇的往前补
					for (int p = i + 1; p < phraseCount; p++) {
						fc = phraseList.get(p).getFieldCluster();
						if (fc != null) {
							prevCluster = fc;
							break;
						}
					}
				} else {
					prevCluster = fc;
				}
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				if (pi == null) {
					return;
				}
				if (pi.getTableView() == tableView) {
					piList.add(pi);
				} else {
					subPhraseInfoList.add(pi);
				}
			}
		}

		int subCount = subPhraseInfoList.size();
		// A standalone aggregate word with nothing from another table to aggregate cannot be
		// applied to an entity query.
		if (subCount == 0 && unmatchAggrPhrase != null) {
			// 不支持只有聚合词组
			MessageManager mm = SearchMessage.get();
			throw new SearchException(mm.getMessage("search.aggrEntity"), 7);
		}

		StringBuffer fieldBuffer = new StringBuffer(256);
		StringBuffer mqlBuffer = new StringBuffer(256);
		mqlBuffer.append(SELECT);
		// 统计用的字段总数
		int colCount = 0;
		// 取主表显示字段
		List<FieldView> displayFields = getDisplayFields(piList, tablePhrase);

		// The entity's display fields are inserted just before the first field whose phrase starts
		// after the entity phrase, so the column order follows the sentence.
		int tablePos = tablePhrase.getStart();
		boolean tableSelected = false; // 主表显示字段是否已输出
		String on = null;
		// The ON list names every primary-key dimension of the main table. A display field that is
		// part of the key is moved out of SELECT and becomes that dimension's alias, e.g. dimA AS
		// alias,dimB.
		if (subCount > 0) {
			// 取主表的主键
			FieldList pkList = tableView.getTable().getPKFieldList();
			for (int i = 0; i < pkList.size(); i++) {
				Field key = pkList.get(i);
				if (i > 0) {
					on = new StringBuilder(on).append(',').append(FieldInfo.getDimName(key)).toString();
				} else {
					on = FieldInfo.getDimName(key);
				}
				// 查找主表显示字段中的主键，移到ON中用别名输出
				int fcount = displayFields.size();
				for (int f = 0; f < fcount; f++) {
					FieldView fieldView = displayFields.get(f);
					if (fieldView.isPrimaryKeyPart() && fieldView.getDim() == key.getDim()) {
						// 主表对应的主键字段
						displayFields.remove(f);
						on = new StringBuilder(on).append(AS).append(fieldView.getAliasName()).toString();
						break;
					}
				}
			}
		}

		for (PhraseInfo pi : piList) {
			// Position is compared using the phrase start offsets. If every field comes before the
			// entity, the display fields are appended after the loop instead.
			if (!tableSelected && pi.getPhrase().getStart() > tablePos) {
				tableSelected = true;
				// 先输出主表字段
				colCount += addDisplayFields(displayFields, mqlBuffer, fieldBuffer);
			}
			List<FieldInfo> fiList = pi.getFieldInfoList();
			String where = pi.getWhere();
			for (FieldInfo fi : fiList) {
				if (colCount > 0) {
					mqlBuffer.append(',');
					fieldBuffer.append(',');
				}
				String fieldExp = fi.getFieldExp();
				mqlBuffer.append(fieldExp);
				mqlBuffer.append(AS);
				mqlBuffer.append(fi.getAliasName());
				fi.toFieldJSON(fieldBuffer, true, where);
				colCount++;
			}
		}
		if (!tableSelected) {
			// 放到最后的主表字段
			colCount += addDisplayFields(displayFields, mqlBuffer, fieldBuffer);
		}
		String joinMQL = null;
		String havingMQL = null;
		String subTableJSON = null;
		int tableCount = 1;
		if (subCount > 0) {
			boolean[] signs = new boolean[subCount];
			// Each pass claims all unclaimed sub infos belonging to the first unclaimed table
			// view, and signs records what is taken. For sub tables [T1, T2, T1], pass one takes
			// entries 0 and 2, pass two takes entry 1, and pass three finds none, writes ON and
			// stops.
			while (true) {
				TableView subTableView = null;
				TableEntityPhrase subTablePhrase = null;
				// 一次只能取一个子表的字段，多少子表，循环多少次
				ArrayList<PhraseInfo> curPhraseInfoList = new ArrayList<PhraseInfo>();
				for (int i = 0; i < subCount; i++) {
					if (!signs[i]) {
						PhraseInfo pi = subPhraseInfoList.get(i);
						if (subTableView == null || pi.getTableView() == subTableView) {
							signs[i] = true;
							subTableView = pi.getTableView();
							curPhraseInfoList.add(pi);
							if (subTablePhrase == null) {
								subTablePhrase = pi.getTableEntityPhrase();
							}
						}
					}
				}
				if (subTableView == null) {
					// 没有子表了，输出主键连接
					mqlBuffer.append(ON);
					mqlBuffer.append(on);
					break;
				}
				// The sub table must reference the main table directly. Without that, there is no
				// key to join on.
				if (!checkExistsValidity(tableView, subTableView)) {
					// 子表必须直接能关联到主表
					MessageManager mm = SearchMessage.get();
					throw new SearchException(mm.getMessage("search.invalidSubTable"), 7);
				}
				tableCount++;
				// 如果有聚合字段，用左连接
				String exists = hasAggr ? LEFTJOIN : JOIN;
				exists = new StringBuilder(exists).append(subTableView.getTableName()).toString();
				// 收集查询的字段
				String where = null;
				// Aggregate infos add their columns to the main SELECT, and their filter part goes
				// to the shared HAVING text. Other infos become WHERE conditions inside this join.
				for (PhraseInfo pi : curPhraseInfoList) {
					String mql = pi.getMQL();
					if (pi.isAggrField()) {
						// 将聚合字段加入主语句
						List<FieldInfo> fiList = pi.getFieldInfoList();
						for (FieldInfo fi : fiList) {
							if (colCount > 0) {
								mqlBuffer.append(',');
							}
							mqlBuffer.append(fi.getFieldExp());
							mqlBuffer.append(AS);
							mqlBuffer.append(fi.getAliasName());
							colCount++;
						}
						// 有可能是等值过滤条件，加到having中
						if (pi.isFilter()) {
							if (havingMQL == null) {
								havingMQL = new StringBuilder(HAVING).append('(').append(mql).append(')').toString();
							} else {
								havingMQL = new StringBuilder(havingMQL).append(AND).append('(').append(mql).append(')')
										.toString();
							}
						}
					} else {
						// 单值过滤
						if (where == null) {
							where = new StringBuilder(WHERE).append('(').append(mql).append(')').toString();
						} else {
							where = new StringBuilder(where).append(AND).append('(').append(mql).append(')').toString();
						}
					}
				}
				String tableName = subTableView.getTableName();
				// A sub entity phrase supplies the name used in that table's JSON and adds its own
				// filter to the join's WHERE.
				if (subTablePhrase != null) {
					tableName = subTablePhrase.getName();
					String filter = subTablePhrase.getFilter();
					if (filter != null) {
						if (where == null) {
							where = new StringBuilder(WHERE).append('(').append(filter).append(')').toString();
						} else {
							where = new StringBuilder(where).append(AND).append('(').append(filter).append(')')
									.toString();
						}
					}
				}
				if (where != null) {
					exists = new StringBuilder(exists).append(where).toString();
				}
				// The join is grouped by the sub table's foreign-key fields that point to the main
				// table.
				List<FieldView> byList = getByFieldList(tableView, subTableView);
				if (byList == null) {
					// 子表不能关联到主表
					MessageManager mm = SearchMessage.get();
					throw new SearchException(mm.getMessage("search.invalidSubTable"), 7);
				}
				exists = new StringBuilder(exists).append(BY).toString();
				for (int i = 0; i < byList.size(); i++) {
					if (i > 0) {
						exists = new StringBuilder(exists).append(",").toString();
					}
					exists = new StringBuilder(exists).append(byList.get(i).getName()).toString();
				}
				// Each join fragment starts with its own JOIN keyword, so fragments are
				// concatenated without a separator.
				if (joinMQL == null) {
					joinMQL = exists;
				} else {
					joinMQL = new StringBuilder(joinMQL).append(exists).toString();
				}
				String fromJSON = toFromJSON(tableName, curPhraseInfoList, false, null);
				if (subTableJSON == null) {
					subTableJSON = fromJSON;
				} else {
					subTableJSON = new StringBuilder(subTableJSON).append(',').append(fromJSON).toString();
				}
			}
		}
		// from子句输出
		mqlBuffer.append(FROM);
		mqlBuffer.append(tableView.getTableName());

		// where子句加上phraseinfo
		int whereCount = 0;
		// 主表的过滤
		for (PhraseInfo pi : piList) {
			if (pi.isFilter()) {
				if (whereCount == 0) {
					mqlBuffer.append(WHERE);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append('(');
				mqlBuffer.append(pi.getMQL());
				mqlBuffer.append(')');
				whereCount++;
			}
		}
		// 加上明细实体过滤
		String filter = tablePhrase.getFilter();
		if (filter != null) {
			if (whereCount == 0) {
				mqlBuffer.append(WHERE);
			} else {
				mqlBuffer.append(AND);
			}
			mqlBuffer.append('(');
			mqlBuffer.append(filter);
			mqlBuffer.append(')');
			whereCount++;
		}

		// When joins exist, the main table is grouped by its primary-key fields, the joins follow,
		// and HAVING comes last. A main table without a key list is rejected.
		if (joinMQL != null) {
			List<FieldView> byList = tableView.getPkList();
			if (byList == null || byList.size() == 0) {
				// 子表不能关联到主表
				MessageManager mm = SearchMessage.get();
				throw new SearchException(mm.getMessage("search.invalidSubTable"), 7);
			}
			mqlBuffer.append(BY);
			for (int i = 0; i < byList.size(); i++) {
				if (i > 0) {
					mqlBuffer.append(',');
				}
				mqlBuffer.append(byList.get(i).getName());
			}
			mqlBuffer.append(joinMQL);
			if (havingMQL != null) {
				mqlBuffer.append(havingMQL);
			}
		}

		String mql = mqlBuffer.toString();
		QueryInfo qi = new QueryInfo(wordsJSON, displayStatement, mql);
		// 总表数
		qi.setTableCount(tableCount);
		// 主表与子表的数据提取脚本
		String fromJSON = new StringBuilder("[{table:\"").append(tablePhrase.getName()).append("\", field:[")
				.toString();
		fromJSON = new StringBuilder(fromJSON).append(fieldBuffer.toString()).append("],by:null}").toString();
		if (subTableJSON != null) {
			fromJSON = new StringBuilder(fromJSON).append(',').append(subTableJSON).append(']').toString();
		} else {
			fromJSON = new StringBuilder(fromJSON).append(']').toString();
		}
		qi.setFromJSON(fromJSON);
		// 列数
		qi.setColCount(colCount);
		// 没有匹配的疑问词
		qi.setUnknownJSON(unknownJSON);
		result.add(qi);
	}

	// 根据聚合字段、维词和过滤词组生成聚合表
	private AggrTable toAggrTable(AbstractFieldPhrase aggrPhrase, List<DimPhrase> dimList, List<Phrase> filterList) {
		// Each dimension word is matched to a field in the aggregate's cluster, either by the same
		// dimension or through a level of that field's dimension. The BY expression takes the form
		// name#level in the second case.
		TableView tableView = aggrPhrase.getTableView();
		AggrTable aggrTable = new AggrTable(tableView, aggrPhrase);
		// 取字段对应的DIM
		int dimCount = dimList.size();
		FieldCluster fieldCluster = aggrPhrase.getFieldCluster();
		if (dimCount > 0) {
			// 有维的处理
			FieldView[] fieldViews = fieldCluster.getFieldViews();
			FieldView[] byFieldViews = new FieldView[dimCount];
			String[] byFieldExps = new String[dimCount];
			for (int i = 0; i < dimCount; i++) {
				Field dim = dimList.get(i).getDim();
				boolean find = false;
				for (FieldView fieldView : fieldViews) {
					// 找到对应的字段需要完全匹配，或者用的是维的层级
					Field fieldDim = fieldView.getDim();
					if (fieldDim == dim) {
						byFieldViews[i] = fieldView;
						byFieldExps[i] = fieldView.getName();
						find = true;
						break;
					} else if (fieldDim != null) {
						// 判断是否是字段的层级
						LevelFunction level = DQLUtils.getLevel(fieldDim, dim);
						if (level != null) {
							byFieldViews[i] = fieldView;
							byFieldExps[i] = new StringBuilder(fieldView.getName()).append("#")
									.append(level.getName()).toString();
							find = true;
							break;
						}
					}
				}
				// A dimension with no field in this aggregate's cluster cannot be grouped. It is
				// reported at the LEVEL_DIM_UNMATCH level.
				if (!find) {
					// 不能确定维对应的字段
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.dimUnmatch", dimList.get(i).toString());
					throw new SearchException(msg, Sentence.LEVEL_DIM_UNMATCH);
				}
			}
			aggrTable.setByFields(byFieldViews, byFieldExps);
		}
		// 加入单值条件
		for (Phrase filter : filterList) {
			TableView tv = filter.getTableView();
			// Filters on other main tables are skipped here and left for their own aggregate
			// tables. A filter with no table view is applied to this one too.
			if (tv == null || tv == tableView) {
				PhraseInfo pi = filter.toPhraseInfo(fieldCluster);
				if (pi == null) {
					// 结构不正确
					return null;
				}
				aggrTable.addWhere(pi);
			}
		}
		return aggrTable;
	}

	// 聚合字段和维词都有的语句
	private void listAggrOnDim(List<AbstractFieldPhrase> aggrPhraseList, List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		AggrWord sumWord;
		// Aggregate fields without an aggregate phrase of their own take this word. Plain numeric
		// fields get it as well.
		if (unmatchAggrPhrase != null) {
			sumWord = unmatchAggrPhrase.getAggrWord();
		} else {
			sumWord = getDefaultSumWord();
		}

		// 维词
		ArrayList<DimPhrase> dimPhraseList = new ArrayList<DimPhrase>();
		// 过滤条件
		ArrayList<Phrase> filterPhraseList = new ArrayList<Phrase>();
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				DimPhrase dimPhrase = (DimPhrase) phrase;
				dimPhraseList.add(dimPhrase);
			} else if (phrase instanceof AbstractFieldPhrase) {
				AbstractFieldPhrase fieldPhrase = (AbstractFieldPhrase) phrase;
				// A dimension field, or a field that cannot take sumWord, makes this builder
				// return without a result.
				if (fieldPhrase.isAggr()) {
					if (fieldPhrase.getAggrPhrase() == null) {
						fieldPhrase.setAggrWord(sumWord);
					}
				} else if (fieldPhrase.isDim()) {
					// 不支持维字段
					return;
				} else if (fieldPhrase.isValidAggr(sumWord)) {
					fieldPhrase.setAggrWord(sumWord);
					aggrPhraseList.add(fieldPhrase);
				} else {
					// 不能取总和
					return;
				}
			} else if (phrase.isFilterPhrase()) {
				filterPhraseList.add(phrase);
			}
		}

		int dimCount = dimPhraseList.size();
		int aggrCount = aggrPhraseList.size();
		// Without any aggregate field there is nothing to select, so no query is produced.
		if (aggrCount == 0) {
			return;
		}
		// 每个聚合字段前的单值条件独立生成子表与主表关联
		ArrayList<AggrTable> aggrTableList = new ArrayList<AggrTable>(aggrCount);
		// 每个字段前的单值条件都独立存成子查询，然后与最外层连接，同表的查询用别名
		Table table = null;
		boolean isSingleTable = true;
		for (AbstractFieldPhrase fieldPhrase : aggrPhraseList) {
			if (table == null) {
				table = fieldPhrase.getTable();
			} else if (table != fieldPhrase.getTable()) {
				// 聚合字段来自不同的主表
				isSingleTable = false;
				break;
			}
		}
		// With a single main table that has a one-column key, only the first dimension phrase
		// belonging to that table is removed from the dimension list.
		if (isSingleTable && table.getPKCount() == 1) {
			// 聚合字段都来自一张表，且有单一主键，从维词中去掉该表对应的维
			for (int i = 0; i < dimCount; i++) {
				DimPhrase dimPhrase = dimPhraseList.get(i);
				if (dimPhrase.getDim().getTable() == table) {
					dimPhraseList.remove(i);
					dimCount--;
					break;
				}
			}
		}

		// Each aggregate field becomes an AggrTable and is merged into the first earlier table
		// that reports itself compatible. Otherwise it starts a new entry.
		for (AbstractFieldPhrase fieldPhrase : aggrPhraseList) {
			AggrTable aggrTable = toAggrTable(fieldPhrase, dimPhraseList, filterPhraseList);
			if (aggrTable == null) {
				// 字段结构没有正确解析出来
				return;
			}
			boolean hasCompatible = false;
			for (AggrTable prev : aggrTableList) {
				if (prev.isCompatible(aggrTable)) {
					// 可以做为一体
					prev.combine(aggrTable);
					hasCompatible = true;
					break;
				}
			}
			// 没有兼容的就只能加入新的
			if (!hasCompatible) {
				aggrTableList.add(aggrTable);
			}
		}

		int tableCount = aggrTableList.size();
		// 已被聚合表用到的过滤词组
		ArrayList<Phrase> usedWhereList = new ArrayList<Phrase>();
		// 同一主表出现多次时，后面的用别名
		for (int i = 0; i < tableCount; i++) {
			AggrTable aggrTable = aggrTableList.get(i);
			TableView tableView = aggrTable.getTableView();
			ArrayList<PhraseInfo> whereList = aggrTable.getWhereList();
			for (PhraseInfo pi : whereList) {
				Phrase where = pi.getPhrase();
				if (!usedWhereList.contains(where)) {
					usedWhereList.add(where);
				}
			}
			for (int j = 0; j < i; j++) {
				if (aggrTableList.get(j).getTableView() == tableView) {
					// 有同名的就用别名
					aggrTable.setAliasName(i);
					break;

				}
			}
		}

		// Filters that no aggregate table could use are counted by size. The first unused filter
		// is named in the error at the LEVEL_DATAMATCH level.
		if (usedWhereList.size() < filterPhraseList.size()) {
			filterPhraseList.removeAll(usedWhereList);
			MessageManager mm = SearchMessage.get();
			String msg = mm.getMessage("search.valueMatchError", filterPhraseList.get(0).toString());
			throw new SearchException(msg, Sentence.LEVEL_DATAMATCH);
		}

		StringBuffer mqlBuffer = new StringBuffer(256);
		mqlBuffer.append(SELECT);
		int colCount = 0;
		String fromJSON = null;
		// select中所有子表中的聚合字段
		for (AggrTable aggrTable : aggrTableList) {
			String tableName = aggrTable.getDisplayTableName();
			List<PhraseInfo> piList = aggrTable.getAggrPhraseInfoList();
			ArrayList<PhraseInfo> whereList = aggrTable.getWhereList();
			String byJSON = aggrTable.getByJSON();
			String tableJSON = toFromJSON(tableName, piList, whereList, byJSON);
			if (fromJSON == null) {
				fromJSON = new StringBuilder("[").append(tableJSON).toString();
			} else {
				fromJSON = new StringBuilder(fromJSON).append(",").append(tableJSON).toString();
			}
			for (PhraseInfo pi : piList) {
				// 加入聚合字段
				if (colCount > 0) {
					mqlBuffer.append(',');
				}
				FieldInfo fi = pi.getFieldInfo();
				mqlBuffer.append(fi.getFieldExp());
				mqlBuffer.append(AS);
				mqlBuffer.append(fi.getAliasName());
				colCount++;
			}
		}

		String onJSON = null;
		// Each dimension adds one output column. The alias is the dimension phrase's own text,
		// which the onJSON entry repeats next to the dimension name.
		if (dimCount > 0) {// 有维词
			colCount += dimCount;
			mqlBuffer.append(ON);
			onJSON = "[";
			for (int d = 0; d < dimCount; d++) {
				if (d > 0) {
					mqlBuffer.append(',');
					onJSON = new StringBuilder(onJSON).append(',').toString();
				}
				DimPhrase dimPhrase = dimPhraseList.get(d);
				String dimName = dimPhrase.getDimName();
				String aliasName = dimPhrase.toString();
				mqlBuffer.append(dimName);
				mqlBuffer.append(AS);
				mqlBuffer.append(aliasName);
				onJSON = new StringBuilder(onJSON).append("{name:\"").append(aliasName).append("\",dim:\"")
						.append(dimName).append("\"}").toString();
			}
			onJSON = new StringBuilder(onJSON).append(']').toString();
		}

		// from子句输出
		mqlBuffer.append(FROM);
		// Aggregate tables are chained with FULL JOIN. Each one carries its own alias, WHERE and
		// BY, so its conditions stay local to that table.
		for (int i = 0; i < tableCount; i++) {
			AggrTable aggrTable = aggrTableList.get(i);
			if (i > 0) {
				mqlBuffer.append(FULLJOIN);
			}
			mqlBuffer.append(aggrTable.getTableName());
			String aliasName = aggrTable.getAliasName();
			if (aliasName != null) {
				mqlBuffer.append(AS);
				mqlBuffer.append(aliasName);
			}
			String where = aggrTable.getWhereMQL();
			if (where != null) {
				mqlBuffer.append(WHERE);
				mqlBuffer.append(where);
			}
			String[] byFieldExps = aggrTable.getByFieldExps();
			if (byFieldExps != null) {
				mqlBuffer.append(BY);
				for (int f = 0; f < byFieldExps.length; f++) {
					if (f > 0) {
						mqlBuffer.append(',');
					}
					mqlBuffer.append(byFieldExps[f]);
				}
			}
		}

		// having子句，汇总各聚合表的having条件
		int havingCount = 0;
		// The having conditions of all aggregate tables are joined with AND into one HAVING
		// clause.
		for (int i = 0; i < tableCount; i++) {
			AggrTable aggrTable = aggrTableList.get(i);
			String mql = aggrTable.getHavingMQL();
			if (mql != null) {
				if (havingCount == 0) {
					mqlBuffer.append(HAVING);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append(mql);
				havingCount++;
			}
		}

		String mql = mqlBuffer.toString();
		QueryInfo qi = new QueryInfo(wordsJSON, displayStatement, mql);
		// 总表数
		qi.setTableCount(tableCount);
		// 各聚合表的数据提取脚本
		qi.setFromJSON(new StringBuilder(fromJSON).append("]").toString());
		// 列数
		qi.setColCount(colCount);
		// 维名与同名的度量参数
		qi.setOnJSON(onJSON);
		// 没有匹配的疑问词
		qi.setUnknownJSON(unknownJSON);
		result.add(qi);
	}

	// 排名聚合字段，取topN，支持间接明细表实体引用
	private void listTopAggr(AbstractFieldPhrase topAggr, List<QueryInfo> result) {
		// Builds SELECT TOP n, ranked by the single aggregate field. colCount starts at 1 for the
		// ranked column, and selectFieldExps records what is already selected.
		TableEntityPhrase tablePhrase = null;
		TableView tableView = topAggr.getTableView();
		String tableName = tableView.getTableName();
		ArrayList<Phrase> phraseList = this.phraseList;
		ArrayList<IField> dimFieldList = new ArrayList<IField>();
		boolean needGroup = false;
		AggrPhrase aggrPhrase = topAggr.getAggrPhrase();
		FieldCluster fieldCluster = topAggr.getFieldCluster();
		String count = aggrPhrase.getCountParam();
		PhraseInfo topFieldPhraseInfo = topAggr.toTopPhraseInfo();
		StringBuffer mqlBuffer = new StringBuffer(256);
		ArrayList<String> selectFieldExps = new ArrayList<String>();
		int colCount = 1;
		mqlBuffer.append("SELECT TOP ");
		mqlBuffer.append(count);
		mqlBuffer.append(' ');
		FieldInfo topFieldInfo = topFieldPhraseInfo.getFieldInfo();
		String topFieldExp = topFieldInfo.getFieldExp();
		mqlBuffer.append(topFieldExp);
		mqlBuffer.append(AS);
		mqlBuffer.append(topFieldInfo.getAliasName());
		selectFieldExps.add(topFieldExp);

		StringBuffer fieldBuffer = new StringBuffer(256);
		topFieldInfo.toFieldJSON(fieldBuffer, true, null);
		// 查看除了topAggr之外有没有维词，与有没有维字段以外的字段
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				Field dim = ((DimPhrase) phrase).getDim();
				FieldList pkList = tableView.getTable().getPKFieldList();
				if (pkList.size() == 1 && pkList.get(0).getDim() == dim) {
					// 维与主表主键对应，不支持
					return;
				}
				needGroup = true;
				break;
			} else if (phrase instanceof TableEntityPhrase) {
				tablePhrase = (TableEntityPhrase) phrase;
				tableName = tablePhrase.getName();
			} else if (phrase != topAggr && phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				FieldView fieldView = fieldPhrase.getNormalFieldView();
				if (fieldView.getDim() != null) {
					IField field = fieldView.getFinalField();
					dimFieldList.add(field);
				}
			}
		}
		// Grouping is also forced when the listed dimension fields do not cover every primary key.
		// With key (a,b) and field a only, b is missing, so rows are grouped.
		if (!needGroup && dimFieldList.size() > 0) {
			FieldList pkList = tableView.getTable().getPKFieldList();
			for (IField key : pkList) {
				if (!dimFieldList.contains(key)) {
					// 维字段没有覆盖全部主键，强制分组
					needGroup = true;
					break;
				}
			}
		}

		FieldCluster prevCluster = fieldCluster;
		// In the ungrouped path, filter fields and other field phrases are selected in sentence
		// order, and each filter adds one WHERE condition.
		if (!needGroup) {
			String whereDQL = null;
			int phraseCount = phraseList.size();
			for (int i = 0; i < phraseCount; i++) {
				Phrase phrase = phraseList.get(i);
				if (phrase.isFilterPhrase()) {
					FieldCluster fc = phrase.getFieldCluster();
					// A filter's cluster defaults to the ranked field's cluster. It is otherwise
					// replaced by its own cluster or by the next phrase that has one.
					if (fc == null) {
						// 从后面找到一个有字段簇的往前补
						for (int p = i + 1; p < phraseCount; p++) {
							fc = phraseList.get(p).getFieldCluster();
							if (fc != null) {
								prevCluster = fc;
								break;
							}
						}
					} else {
						prevCluster = fc;
					}
					PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
					if (pi == null) {
						return;
					}
					String where = pi.getWhere();
					List<FieldInfo> fiList = pi.getFieldInfoList();
					for (FieldInfo fi : fiList) {
						// 过滤条件中出现的字段都可以加进去
						String fieldExp = fi.getFieldExp();
						mqlBuffer.append(',');
						mqlBuffer.append(fieldExp);
						mqlBuffer.append(AS);
						mqlBuffer.append(fi.getAliasName());
						selectFieldExps.add(fieldExp);
						fieldBuffer.append(',');
						fi.toFieldJSON(fieldBuffer, true, where);
						colCount++;
					}
					if (whereDQL == null) {
						whereDQL = WHERE;
					} else {
						whereDQL = new StringBuilder(whereDQL).append(AND).toString();
					}
					whereDQL = new StringBuilder(whereDQL).append('(').append(pi.getMQL()).append(')').toString();
				} else if (phrase != topAggr && phrase instanceof FieldPhrase) {
					// 其它字段词组直接加入select字段
					PhraseInfo pi = phrase.toPhraseInfo(fieldCluster);
					List<FieldInfo> fiList = pi.getFieldInfoList();
					for (FieldInfo fi : fiList) {
						String fieldExp = fi.getFieldExp();
						mqlBuffer.append(',');
						mqlBuffer.append(fieldExp);
						mqlBuffer.append(AS);
						mqlBuffer.append(fi.getAliasName());
						selectFieldExps.add(fieldExp);
						fieldBuffer.append(',');
						fi.toFieldJSON(fieldBuffer, true, null);
						colCount++;
					}
				}
			}
			// Display fields come from the entity when one is present, otherwise from the
			// cluster's marked fields. Names already selected are skipped.
			if (tablePhrase != null) {
				// 所有相同主表的字段
				FieldView[] displayFields = tablePhrase.getDisplayFields();
				colCount += addDisplayFields(displayFields, selectFieldExps, mqlBuffer, fieldBuffer);
			} else {
				FieldView[] displayFields = fieldCluster.getMarkFieldViews();
				colCount += addDisplayFields(displayFields, selectFieldExps, mqlBuffer, fieldBuffer);
			}
			mqlBuffer.append(FROM);
			mqlBuffer.append(tableView.getTableName());

			if (tablePhrase != null) {
				String filter = tablePhrase.getFilter();
				if (filter != null) {
					if (whereDQL == null) {
						whereDQL = WHERE;
					} else {
						whereDQL = new StringBuilder(whereDQL).append(AND).toString();
					}
					whereDQL = new StringBuilder(whereDQL).append('(').append(filter).append(')').toString();
				}
			}
			if (whereDQL != null) {
				mqlBuffer.append(whereDQL);
			}
			// Rows are ordered by the ranked expression in the direction the aggregate phrase
			// gives.
			mqlBuffer.append(ORDERBY);
			mqlBuffer.append(topFieldExp);
			mqlBuffer.append(' ');
			mqlBuffer.append(aggrPhrase.getOrder());
			String mql = mqlBuffer.toString();
			QueryInfo qi = new QueryInfo(wordsJSON, displayStatement, mql);
			// 集算器脚本中的数据提取from(...)脚本
			String fromJSON = new StringBuilder("[{table:\"").append(tableName).append("\", field:[").toString();
			fromJSON = new StringBuilder(fromJSON).append(fieldBuffer.toString()).append("],by:null}]").toString();
			qi.setFromJSON(fromJSON);
			// 列数
			qi.setColCount(colCount);
			// 没有匹配的疑问词
			qi.setUnknownJSON(unknownJSON);
			result.add(qi);
			return;
		}

		// In the grouped path, ON and BY fragments grow in parallel strings. The first dimension
		// opens each string and later ones add a comma, so the n-th ON entry pairs with the n-th
		// BY entry.
		String onJSON = null;
		String onExps = null;
		String byJSON = null;
		String byExps = null;
		// 过滤器对应的PhraseInfo
		ArrayList<PhraseInfo> wherePhraseInfoList = new ArrayList<PhraseInfo>();
		FieldView[] fieldViews = fieldCluster.getFieldViews();
		int phraseCount = phraseList.size();
		for (int i = 0; i < phraseCount; i++) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof DimPhrase) {
				DimPhrase dimPhrase = (DimPhrase) phrase;
				Field dim = dimPhrase.getDim();
				String dimName = FieldInfo.getDimName(dim);
				String aliasName = dimPhrase.toString();
				FieldView dimFieldView = null;
				String dimFieldExp = null;
				// Dimension matching follows the same rules as toAggrTable: an identical
				// dimension, or a level of a field's dimension, written as name#level.
				for (FieldView fieldView : fieldViews) {
					// 找到对应的字段需要完全匹配，或者用的是维的层级
					Field fieldDim = fieldView.getDim();
					if (fieldDim == dim) {
						dimFieldView = fieldView;
						dimFieldExp = fieldView.getName();
						break;
					} else if (fieldDim != null) {
						// 判断是否是字段的层级
						LevelFunction level = DQLUtils.getLevel(fieldDim, dim);
						if (level != null) {
							dimFieldView = fieldView;
							dimFieldExp = new StringBuilder(fieldView.getName()).append("#").append(level.getName())
									.toString();
							break;
						}
					}
				}
				if (dimFieldView == null) {
					// 不能确定维对应的字段
					MessageManager mm = SearchMessage.get();
					String msg = mm.getMessage("search.dimUnmatch", aliasName);
					throw new SearchException(msg, Sentence.LEVEL_DIM_UNMATCH);
				}
				if (onJSON == null) {
					onJSON = "[";
					onExps = ON;
					byJSON = "[";
					byExps = BY;
				} else {
					onJSON = new StringBuilder(onJSON).append(',').toString();
					onExps = new StringBuilder(onExps).append(',').toString();
					byJSON = new StringBuilder(byJSON).append(',').toString();
					byExps = new StringBuilder(byExps).append(',').toString();
				}
				onJSON = new StringBuilder(onJSON).append("{name:\"").append(aliasName).append("\",dim:\"")
						.append(dimName).append("\"}").toString();
				onExps = new StringBuilder(onExps).append(dimName).append(AS).append(aliasName).toString();
				byJSON = new StringBuilder(byJSON).append(FieldInfo.toByJSON(dimFieldView)).toString();
				byExps = new StringBuilder(byExps).append(dimFieldExp).toString();
				colCount++;
			} else if (phrase.isFilterPhrase()) {
				FieldCluster fc = phrase.getFieldCluster();
				if (fc == null) {
					// 从后面找到一个有字段簇的往前补
					for (int p = i + 1; p < phraseCount; p++) {
						fc = phraseList.get(p).getFieldCluster();
						if (fc != null) {
							prevCluster = fc;
							break;
						}
					}
				} else {
					prevCluster = fc;
				}
				PhraseInfo pi = phrase.toPhraseInfo(prevCluster);
				if (pi == null) {
					return;
				}
				wherePhraseInfoList.add(pi);
			} else if (phrase != topAggr && phrase instanceof FieldPhrase) {
				// 维字段作为分组字段
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				Field dim = fieldPhrase.getDim();
				// A field phrase without a dimension cannot serve as a grouping column, so no
				// query is produced.
				if (dim == null) {
					return;
				}
				if (onJSON == null) {
					onJSON = "[";
					onExps = ON;
					byJSON = "[";
					byExps = BY;
				} else {
					onJSON = new StringBuilder(onJSON).append(',').toString();
					onExps = new StringBuilder(onExps).append(',').toString();
					byJSON = new StringBuilder(byJSON).append(',').toString();
					byExps = new StringBuilder(byExps).append(',').toString();
				}
				String aliasName = fieldPhrase.toString();
				String dimName = FieldInfo.getDimName(dim);
				onJSON = new StringBuilder(onJSON).append("{name:\"").append(aliasName).append("\",dim:\"")
						.append(dimName).append("\"}").toString();
				onExps = new StringBuilder(onExps).append(dimName).append(AS).append(aliasName).toString();
				byJSON = new StringBuilder(byJSON).append(FieldInfo.toByJSON(fieldPhrase.getNormalFieldView()))
						.toString();
				byExps = new StringBuilder(byExps).append(fieldPhrase.toBy()).toString();
				colCount++;
			}
		}
		// 补充过滤条件
		for (PhraseInfo pi : wherePhraseInfoList) {
			List<FieldInfo> fiList = pi.getFieldInfoList();
			String where = pi.getWhere();

			for (FieldInfo fi : fiList) {
				// 过滤条件中出现的字段都可以加进去
				String fieldExp = fi.getFieldExp();
				mqlBuffer.append(',');
				mqlBuffer.append(fieldExp);
				mqlBuffer.append(AS);
				mqlBuffer.append(fi.getAliasName());
				selectFieldExps.add(fieldExp);
				fieldBuffer.append(',');
				fi.toFieldJSON(fieldBuffer, true, where);
				colCount++;
			}
		}

		if (tablePhrase != null) {
			// 所有相同主表的字段
			FieldView[] displayFields = tablePhrase.getDisplayFields();
			colCount += addDisplayFields(displayFields, selectFieldExps, mqlBuffer, fieldBuffer);
		} else {// 将指标中带出的字段加进去
			FieldView[] displayFields = fieldCluster.getMarkFieldViews();
			colCount += addDisplayFields(displayFields, selectFieldExps, mqlBuffer, fieldBuffer);
		}
		// The ON list is written after all selected columns, just before FROM.
		if (onExps != null) {
			mqlBuffer.append(onExps);
		}
		mqlBuffer.append(FROM);
		mqlBuffer.append(tableView.getTableName());
		// where子句
		int whereCount = 0;
		// 过滤器放到where的末尾
		for (PhraseInfo pi : wherePhraseInfoList) {
			if (whereCount == 0) {
				mqlBuffer.append(WHERE);
			} else {
				mqlBuffer.append(AND);
			}
			mqlBuffer.append('(');
			mqlBuffer.append(pi.getMQL());
			mqlBuffer.append(')');
			whereCount++;
		}
		if (tablePhrase != null) {
			String filter = tablePhrase.getFilter();
			if (filter != null) {
				if (whereCount == 0) {
					mqlBuffer.append(WHERE);
				} else {
					mqlBuffer.append(AND);
				}
				mqlBuffer.append('(');
				mqlBuffer.append(filter);
				mqlBuffer.append(')');
				whereCount++;
			}
		}
		if (byExps != null) {
			mqlBuffer.append(byExps);
		}
		mqlBuffer.append(ORDERBY);
		mqlBuffer.append(topFieldExp);
		mqlBuffer.append(' ');
		mqlBuffer.append(aggrPhrase.getOrder());

		// The JSON arrays are closed only when they were opened. Otherwise byJSON is written as
		// by:null and onJSON is passed on as null.
		if (onJSON != null) {
			onJSON = new StringBuilder(onJSON).append("]").toString();
			byJSON = new StringBuilder(byJSON).append("]").toString();
		}
		String mql = mqlBuffer.toString();
		QueryInfo qi = new QueryInfo(wordsJSON, displayStatement, mql);
		// 集算器脚本中的数据提取from(...)脚本
		String fromJSON = new StringBuilder("[{table:\"").append(tableName).append("\", field:[").toString();
		fromJSON = new StringBuilder(fromJSON).append(fieldBuffer.toString()).append("],by:").append(byJSON)
				.append("}]").toString();
		qi.setFromJSON(fromJSON);
		// 列数
		qi.setColCount(colCount);
		// 维度对应的疑问词与指标使用的字段信息
		qi.setOnJSON(onJSON);
		// 没有匹配的疑问词
		qi.setUnknownJSON(unknownJSON);
		result.add(qi);
	}

}
