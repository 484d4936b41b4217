/*
 * Turns the parsed phrase list into one or more DQL query strings, each wrapped in a QueryInfo
 * with the display text and a JSON form of the words. analyze is the entry point: it builds the
 * display text, pulls stand-alone aggregate phrases out of the list, and then classifies the
 * remaining phrases to choose the top-N, multi-table summary, single-table summary or detail
 * route. Most routes first narrow each phrase's candidate tables or field views. crossJoin then
 * expands the per-phrase alternatives into every combination, and one query (or a query pair) is
 * emitted per combination. phraseList is shared state that is changed in place: aggregate phrases
 * are removed, and field sets and aggregate words are replaced. Each query's JSON is produced by
 * resetting and refilling the sentence's units.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.IntArrayList;
import com.quatafen.common.MessageManager;
import com.quatafen.dm.query.dql.DQLUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.resources.ParseMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 解释词组并组织查询语句
 *
 */
class PhraseAnalyzer {
	private Sentence sentence; // 查询语句
	private String wordsJSON; // 词组的json序列化字符串

	private String displayStatement; // 要显示的查询语句

	/**
	 * Held by reference, so the removals in checkUnmatchAggrPhrase and the field-set changes in
	 * the summary routes also change the caller's list.
	 */
	private ArrayList<Phrase> phraseList; // 词组列表

	/**
	 * Only the first stand-alone aggregate phrase is kept. When it is set, analyze takes the
	 * single-table summary route even if no field carries an aggregate.
	 */
	private AggrPhrase unmatchAggrPhrase; // 没有与字段词组组合的聚合词组

	/**
	 * 创建词组解释器
	 * 
	 * @param sentence   查询语句
	 * @param phraseList 词组列表
	 * @param wordsJSON  词组的json序列化字符串
	 */
	public PhraseAnalyzer(Sentence sentence, ArrayList<Phrase> phraseList, String wordsJSON) {
		this.sentence = sentence;
		this.phraseList = phraseList;
		this.wordsJSON = wordsJSON;
	}

	/**
	 * 获取查询语句
	 * 
	 * @return
	 */
	public Sentence getSentence() {
		return sentence;
	}

	/**
	 * 获取json格式的词列表
	 * 
	 * @return
	 */
	public String getWordsJSON() {
		return wordsJSON;
	}

	/**
	 * 获取缺省的聚合词
	 * 
	 * @return
	 */
	private AggrWord getDefaultSumWord() {
		// Can be null; listDetail falls back to a fixed label when there is no default sum word.
		return sentence.getLexicon().getDefaultSumWord();
	}

	/**
	 * 判断是否有没有组合到字段上的聚合词组
	 */
	private void checkUnmatchAggrPhrase() {
		// Removes every AggrPhrase from the list in place. The index advances only when nothing is
		// removed, so the element that shifts into position i is examined next. For [agg A, B, agg
		// C]: A is removed and i stays 0; B moves i to 1; C is removed and size drops to 1, which
		// ends the loop.
		ArrayList<Phrase> phraseList = this.phraseList;
		for (int i = 0, size = phraseList.size(); i < size;) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof AggrPhrase) {
				AggrPhrase aggrPhrase = (AggrPhrase) phrase;
				AggrWord aggrWord = aggrPhrase.getAggrWord();
				// Only aggregate words of type 1 may stand without a field word; any other type
				// throws SearchException with the word's name followed by the
				// "search.needFieldWord" message.
				if (((AggrWord) aggrWord).getType() != 1) {
					MessageManager mm = ParseMessage.get();
					throw new SearchException(((AggrWord) aggrWord).getName() + mm.getMessage("search.needFieldWord"));
				}
				if (unmatchAggrPhrase == null) {
					unmatchAggrPhrase = aggrPhrase;
				}
				phraseList.remove(i);
				size--;
			} else {
				i++;
			}
		}
	}

	/**
	 * 生成要显示的查询语句
	 */
	private void generateDisplayString() {
		// Joins the text of all phrases with a full-width comma, for example "A，B，C".
		StringBuffer displayBuffer = new StringBuffer(256);
		for (Phrase phrase : phraseList) {
			if (displayBuffer.length() > 0) {
				displayBuffer.append('，');
			}

			displayBuffer.append(phrase.toString());
		}

		displayStatement = displayBuffer.toString(); // 显示语句
	}

	/**
	 * 解释词组，创建查询语句
	 * 
	 * @param result 结果，查询语句列表
	 */
	public void analyze(List<QueryInfo> result) {
		// Must run before checkUnmatchAggrPhrase so that the stand-alone aggregate phrases still
		// appear in the display text after they are removed from the list.
		generateDisplayString();
		checkUnmatchAggrPhrase();

		boolean hasDim = false;
		boolean hasTablePhrase = false; // 包含指定主表的词组
		int aggrCount = 0;
		FieldPhrase topAggr = null;
		// Classifies the phrases. aggrCount counts field phrases that carry an aggregate, plus
		// non-field, non-dimension phrases that report isAggr. Aggregate types 3 and 4 are top
		// aggregations: the first one found is kept unless a later one reports isTopAggr, which
		// replaces it.
		for (Phrase phrase : phraseList) {
			phrase.checkValidity();

			if (phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				AggrPhrase aggrPhrase = fieldPhrase.getAggrPhrase();
				if (aggrPhrase != null) {
					aggrCount++;

					int aggrType = aggrPhrase.getType();
					if ((aggrType == 3 || aggrType == 4)) {
						if (topAggr == null || aggrPhrase.isTopAggr()) {
							topAggr = fieldPhrase;
						}
					}
				} else if (fieldPhrase.isTablePhrase()) {
					hasTablePhrase = true;
				}
			} else if (phrase instanceof DimPhrase) {
				hasDim = true;
			} else if (phrase.isAggr()) {
				aggrCount++;
			}
		}

		if (topAggr != null) {
			// A true top aggregation produces queries only when it is the only aggregation;
			// otherwise analyze returns with no queries at all instead of falling through to the
			// summary routes.
			if (topAggr.isTopAggr()) { // 最前或最后n条记录
				if (aggrCount == 1) {
					listTopAggr(topAggr, result);
				}
				return;
			} else if (hasTablePhrase && aggrCount == 1) { // 指定主表的topN
				topAggr.getAggrPhrase().setCountParam("1");
				listTopAggr(topAggr, result);
				return;
			}
		}

		// Priority order: any dimension phrase selects the multi-table summary; otherwise any
		// aggregation selects the single-table summary; otherwise a detail listing is produced.
		if (hasDim) { // 多表汇总
			listMultiTableAggr(result);
		} else if (aggrCount > 0 || unmatchAggrPhrase != null) { // 单表汇总
			listSingleTableAggr(result);
		} else { // 明细
			listDetail(result);
		}
	}

	/**
	 * 把字段信息进行交叉组合
	 * 
	 * @param lists 按字段分类的字段信息列表
	 * @return
	 */
	private List<PhraseInfo[]> crossJoin(List<List<PhraseInfo>> lists) {
		// Builds the Cartesian product of the lists in odometer order, with the last list varying
		// fastest. For [[a1,a2],[b1,b2,b3]] the result is a1b1, a1b2, a1b3, a2b1, a2b2, a2b3.
		// Every inner list must be non-empty because get(0) is read unconditionally. An empty
		// outer list yields one empty array.
		int phraseCount = lists.size();
		List<PhraseInfo>[] piLists = new List[phraseCount];
		lists.toArray(piLists);

		int[] counts = new int[phraseCount];
		int[] seqs = new int[phraseCount];

		PhraseInfo[] pis = new PhraseInfo[phraseCount];
		List<PhraseInfo[]> result = new ArrayList<>();
		for (int i = 0; i < phraseCount; ++i) {
			counts[i] = piLists[i].size();
			seqs[i] = 0;
			pis[i] = piLists[i].get(0);
		}

		// pis is reused as the running combination, so each combination is stored as a fresh copy.
		PhraseInfo[] dupArray = new PhraseInfo[phraseCount];
		System.arraycopy(pis, 0, dupArray, 0, phraseCount);
		result.add(dupArray);
		for (int i = phraseCount - 1; i >= 0; --i) {
			// Advances position i. If it overflows, position i is reset to its first element and
			// the carry moves to i-1. A carry out of position 0 ends the loop.
			++seqs[i];
			if (seqs[i] < counts[i]) {
				pis[i] = piLists[i].get(seqs[i]);
				dupArray = new PhraseInfo[phraseCount];
				System.arraycopy(pis, 0, dupArray, 0, phraseCount);
				result.add(dupArray);
				// Setting i to phraseCount makes the loop's --i restart at the last position after
				// each new combination.
				i = phraseCount;
			} else {
				seqs[i] = 0;
				pis[i] = piLists[i].get(0);
			}
		}

		return result;
	}

	/**
	 * Writes the table word's field views as "exp as alias" joined by commas, for example "e1 as
	 * a1,e2 as a2". When the table word has no field views it writes "* " instead.
	 */
	private void addAllFields(Table table, StringBuffer dql) {
		TableWord tableWord = sentence.getLexicon().getTableWord(table);
		FieldView[] fieldSet = tableWord.getFieldSet();
		int count = fieldSet.length;
		if (count == 0) {
			dql.append("* ");
			return;
		}

		for (int i = 0; i < count; ++i) {
			if (i > 0) {
				dql.append(',');
			}

			dql.append(fieldSet[i].getExpString());
			dql.append(" as ");
			dql.append(fieldSet[i].getAliasName());
		}
	}

	/**
	 * 生成明细查询语句
	 * 
	 * @param result 结果，查询语句列表
	 */
	private void listDetail(List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;

		// Intersects the table sets of all phrases that name tables; phrases that return null are
		// ignored. An empty intersection, or no phrase naming any table, produces no queries.
		Table[] tableSet = null;
		for (Phrase phrase : phraseList) {
			Table[] tables = phrase.getTableSet();
			if (tables == null) {
				continue;
			}

			tableSet = Analyzer.isect(tableSet, tables);
			if (tableSet.length == 0) { // 不在一个表
				return;
			}
		}

		if (tableSet == null) {
			return;
		}

		Lexicon lexicon = sentence.getLexicon();
		for (Table table : tableSet) {
			TableWord tableWord = lexicon.getTableWord(table);
			boolean hasTableWord = false;
			// Becomes true when any field phrase lacks a sort phrase. In that case the phrase
			// fields themselves are selected; otherwise, when there are only sorts and filters,
			// every field of the table is listed.
			boolean hasFieldPhrase = false; // 包含没有排序词组的字段

			List<List<PhraseInfo>> lists = new ArrayList<>();
			for (Phrase phrase : phraseList) {
				if (phrase.isTablePhrase()) {
					hasTableWord = true;
					continue;
				}

				List<PhraseInfo> list = phrase.toPhraseInfo(tableWord);
				lists.add(list);
				if (phrase instanceof FieldPhrase) {
					if (((FieldPhrase) phrase).getSortPhrase() == null) {
						hasFieldPhrase = true;
					}
				}
			}

			if (lists.size() > 0) {
				List<PhraseInfo[]> piList = crossJoin(lists);
				if (hasFieldPhrase) { // 列出字段，可汇总时同时列出汇总
					for (PhraseInfo[] pis : piList) {
						listDetail(table, pis, result);
					}
				} else { // 列出主表的所有字段
					for (PhraseInfo[] pis : piList) {
						listTableDetail(table, pis, result);
					}
				}
			} else if (hasTableWord) {
				StringBuffer buffer = new StringBuffer(256);
				buffer.append("select ");
				addAllFields(table, buffer);
				buffer.append(" from ");
				buffer.append(table.getName());
				QueryInfo qi = new QueryInfo(this, buffer.toString(), displayStatement);
				result.add(qi);
			}
		}
	}

	/**
	 * 生成明细查询语句
	 * 
	 * @param table  主表
	 * @param pis    词组信息数组
	 * @param result 结果，查询语句列表
	 */
	private void listDetail(Table table, PhraseInfo[] pis, List<QueryInfo> result) {
		// Emits a detail query for one combination and, when possible, a second summary query with
		// the same filters and ordering.
		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");

		String orderBy = null;
		String countParam = null;
		boolean isFirstField = true;
		// Stays true only if every field-type info has an aggregation field view, or if there are
		// no field-type infos.
		boolean canAggr = true;
		for (PhraseInfo pi : pis) {
			if (canAggr && pi.getType() == Phrase.TYPE_FIELD) {
				FieldView fieldView = pi.getFieldView();
				if (!fieldView.isAggrField()) {
					canAggr = false;
				}
			}

			// An info can contribute several select items, with expressions and aliases matched by
			// position.
			ArrayList<String> expList = pi.getFieldExpList();
			ArrayList<String> nameList = pi.getAliasNameList();
			int count = expList.size();
			for (int k = 0; k < count; ++k) {
				if (isFirstField) {
					isFirstField = false;
				} else {
					dqlBuffer.append(',');
				}

				dqlBuffer.append(expList.get(k));
				dqlBuffer.append(" as ");
				dqlBuffer.append(nameList.get(k));
			}

			SortPhrase sortPhrase = pi.getSortPhrase();
			if (sortPhrase != null) {
				if (orderBy == null) {
					orderBy = pi.getFieldAliasName() + sortPhrase.getOrder();
				} else {
					orderBy += "," + pi.getFieldAliasName() + sortPhrase.getOrder();
				}

				// Overwritten on every sort phrase, so the count parameter of the last sort phrase
				// decides the limit, even when that value is null.
				countParam = sortPhrase.getCountParam();
			}
		}

		int whereCount = 0;
		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());
		// Each filter is wrapped in parentheses and filters are joined with &&, for example "
		// where (f1)&&(f2)".
		for (PhraseInfo pi : pis) {
			if (pi.getType() == Phrase.TYPE_FILTER) {
				if (whereCount == 0) {
					dqlBuffer.append(" where ");
				} else {
					dqlBuffer.append("&&");
				}

				++whereCount;
				dqlBuffer.append('(');
				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
			}
		}

		if (orderBy != null) {
			dqlBuffer.append(" order by ");
			dqlBuffer.append(orderBy);

			if (countParam != null) {
				dqlBuffer.append(" limit  ");
				dqlBuffer.append(countParam);
			}
		}

		String dql = dqlBuffer.toString();
		String wordJSON = getWordJSON(pis);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);

		// The summary query wraps each aggregation field as table.sum(exp); for table T, exp
		// amount and alias x this gives "T.sum(amount) as x".
		if (canAggr) {
			dqlBuffer.setLength(0);
			dqlBuffer.append("select ");

			isFirstField = true;
			for (PhraseInfo pi : pis) {
				if (pi.getType() != Phrase.TYPE_FIELD) {
					continue;
				}

				if (isFirstField) {
					isFirstField = false;
				} else {
					dqlBuffer.append(',');
				}

				if (pi.getFieldView().isAggrField()) {
					dqlBuffer.append(table.getName());
					dqlBuffer.append(".sum(");
					dqlBuffer.append(pi.getFieldExp());
					dqlBuffer.append(") as ");
					dqlBuffer.append(pi.getFieldAliasName());
				} else {
					dqlBuffer.append(pi.getFieldExp());
					dqlBuffer.append(" as ");
					dqlBuffer.append(pi.getFieldAliasName());
				}
			}

			// 没有字段时不生成汇总语句
			if (isFirstField) {
				return;
			}

			dqlBuffer.append(" from ");
			dqlBuffer.append(table.getName());
			whereCount = 0;
			for (PhraseInfo pi : pis) {
				if (pi.getType() == Phrase.TYPE_FILTER) {
					if (whereCount == 0) {
						dqlBuffer.append(" where ");
					} else {
						dqlBuffer.append("&&");
					}

					++whereCount;
					dqlBuffer.append('(');
					dqlBuffer.append(pi.getDql());
					dqlBuffer.append(')');
				}
			}

			// Groups by each field-type info whose field view has a dimension, using the info's
			// field expression.
			int byCount = 0;
			for (PhraseInfo pi : pis) {
				if (pi.getType() == Phrase.TYPE_FIELD) {
					if (pi.getFieldView().getDim() == null) {
						continue;
					}

					if (byCount == 0) {
						dqlBuffer.append(" by ");
					} else {
						dqlBuffer.append(',');
					}

					++byCount;
					dqlBuffer.append(pi.getFieldExp());
				}
			}

			if (orderBy != null) {
				dqlBuffer.append(" order by ");
				dqlBuffer.append(orderBy);

				if (countParam != null) {
					dqlBuffer.append(" limit  ");
					dqlBuffer.append(countParam);
				}
			}

			dql = dqlBuffer.toString();
			AggrWord aggrWord = sentence.getLexicon().getDefaultSumWord();
			// A local copy, so the suffix is added to this summary query's label only, not to the
			// shared display text.
			String displayStatement = this.displayStatement;
			if (aggrWord == null) {
				displayStatement += " 汇总";
			} else {
				displayStatement += ' ' + aggrWord.getName();
			}

			qi = new QueryInfo(wordJSON, dql, displayStatement);
			result.add(qi);
		}
	}

	/**
	 * 生成明细查询语句，列出主表的所有字段
	 * 
	 * @param table  主表
	 * @param pis    词组信息数组
	 * @param result 结果，查询语句列表
	 */
	private void listTableDetail(Table table, PhraseInfo[] pis, List<QueryInfo> result) {
		// Lists every field of the table and applies the combination's filters and sorts. Sort
		// keys use the field view's own alias name.
		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");
		addAllFields(table, dqlBuffer);

		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());
		int whereCount = 0;
		String orderBy = null;
		String countParam = null;
		for (PhraseInfo pi : pis) {
			if (pi.getType() == Phrase.TYPE_FILTER) {
				if (whereCount == 0) {
					dqlBuffer.append(" where ");
				} else {
					dqlBuffer.append("&&");
				}

				++whereCount;
				dqlBuffer.append('(');
				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
			}

			SortPhrase sortPhrase = pi.getSortPhrase();
			if (sortPhrase != null) {
				if (orderBy == null) {
					orderBy = pi.getFieldView().getAliasName() + sortPhrase.getOrder();
				} else {
					orderBy += "," + pi.getFieldView().getAliasName() + sortPhrase.getOrder();
				}

				countParam = sortPhrase.getCountParam();
			}
		}

		if (orderBy != null) {
			dqlBuffer.append(" order by ");
			dqlBuffer.append(orderBy);

			if (countParam != null) {
				dqlBuffer.append(" limit  ");
				dqlBuffer.append(countParam);
			}
		}

		String dql = dqlBuffer.toString();
		String wordJSON = getWordJSON(pis);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
	}

	/**
	 * 生成单表汇总查询，单表汇总需要包含字段、聚合、分组和存在对应表的过滤
	 * 
	 * @param result 结果，查询语句列表
	 */
	private void listSingleTableAggr(List<QueryInfo> result) {
		// First narrows each plain field phrase (not aggregated and not a table phrase). If it
		// maps to dimension views, only those are kept so they can be grouped by. Otherwise, if it
		// maps to aggregation views, only those are kept and the default sum word is attached,
		// which turns it into an aggregate. If it maps to neither, it is left unchanged. For
		// example, views [region(dim), sales(aggr)] are narrowed to [region]. These changes are
		// made on the shared phrases.
		ArrayList<Phrase> phraseList = this.phraseList;

		for (Phrase phrase : phraseList) {
			if (!(phrase instanceof FieldPhrase) || phrase.isAggr() || phrase.isTablePhrase()) {
				continue;
			}

			FieldPhrase fieldPhrase = (FieldPhrase) phrase;
			FieldView[] fieldSet = fieldPhrase.getFieldSet();
			FieldView[] dimFieldSet = Analyzer.getDimFieldViews(fieldSet);
			if (dimFieldSet == null) {
				FieldView[] aggrFieldSet = Analyzer.getAggrFieldViews(fieldSet);
				if (aggrFieldSet != null) {
					fieldPhrase.setFieldSet(aggrFieldSet);
					fieldPhrase.setAggrWord(getDefaultSumWord());
				}
			} else {
				fieldPhrase.setFieldSet(dimFieldSet);
			}
		}

		Table[] tableSet = null;
		for (Phrase phrase : phraseList) {
			Table[] tables = phrase.getTableSet();
			if (tables == null) {
				continue;
			}

			tableSet = Analyzer.isect(tableSet, tables);
			if (tableSet.length == 0) { // 不在一个表
				return;
			}
		}

		if (tableSet == null) {
			return;
		}

		Lexicon lexicon = sentence.getLexicon();
		// A table is skipped as soon as any non-table phrase has no info for it, so every emitted
		// query covers all phrases.
		nextTable: for (Table table : tableSet) {
			TableWord tableWord = lexicon.getTableWord(table);
			List<List<PhraseInfo>> lists = new ArrayList<>();
			for (Phrase phrase : phraseList) {
				if (phrase.isTablePhrase()) {
					continue;
				}

				List<PhraseInfo> list = phrase.toPhraseInfo(tableWord);
				if (list != null) {
					lists.add(list);
				} else { // 词组在此表中没有对应，跳过此表
					continue nextTable;
				}
			}

			List<PhraseInfo[]> piList = crossJoin(lists);
			for (PhraseInfo[] pis : piList) {
				listSingleTableAggr(table, pis, result);
			}
		}
	}

	/**
	 * 生成单表汇总查询
	 * 
	 * @param table  主表
	 * @param pis    词组信息数组
	 * @param result 结果，查询语句列表
	 */
	private void listSingleTableAggr(Table table, PhraseInfo[] pis, List<QueryInfo> result) {
		// Builds a query in the form "select … from T where … by … having … order by … limit n".
		// Non-aggregate filters go to where, aggregate filters go to having, and dimension fields
		// go to by.
		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");
		boolean isFirstField = true;
		String orderBy = null;
		String countParam = null;

		for (PhraseInfo pi : pis) {
			Phrase phrase = pi.getPhrase();
			// Items are selected when the source phrase is an aggregate or the info is of field
			// type; the sort phrase is also read from the source phrase.
			if (phrase.isAggr() || pi.getType() == Phrase.TYPE_FIELD) {
				ArrayList<String> expList = pi.getFieldExpList();
				ArrayList<String> nameList = pi.getAliasNameList();
				int count = expList.size();
				for (int k = 0; k < count; ++k) {
					if (isFirstField) {
						isFirstField = false;
					} else {
						dqlBuffer.append(',');
					}

					dqlBuffer.append(expList.get(k));
					dqlBuffer.append(" as ");
					dqlBuffer.append(nameList.get(k));
				}
			}

			SortPhrase sortPhrase = phrase.getSortPhrase();
			if (sortPhrase != null) {
				if (orderBy == null) {
					orderBy = pi.getFieldAliasName() + sortPhrase.getOrder();
				} else {
					orderBy += "," + pi.getFieldAliasName() + sortPhrase.getOrder();
				}

				countParam = sortPhrase.getCountParam();
			}
		}

		int whereCount = 0;
		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());
		for (PhraseInfo pi : pis) {
			if (pi.isAggr() || pi.getType() != Phrase.TYPE_FILTER) {
				continue;
			}

			if (whereCount == 0) {
				dqlBuffer.append(" where ");
			} else {
				dqlBuffer.append("&&");
			}

			++whereCount;
			dqlBuffer.append('(');
			dqlBuffer.append(pi.getDql());
			dqlBuffer.append(')');
		}

		int byCount = 0;
		for (PhraseInfo pi : pis) {
			if (pi.isAggr() || !pi.isDimField()) {
				continue;
			}

			if (byCount == 0) {
				dqlBuffer.append(" by ");
			} else {
				dqlBuffer.append(",");
			}

			++byCount;
			dqlBuffer.append(pi.getDql());
		}

		// Aggregate filters are applied after grouping, joined with && and each wrapped in
		// parentheses.
		int havingeCount = 0;
		for (PhraseInfo pi : pis) {
			if (!pi.isAggr() || pi.getType() != Phrase.TYPE_FILTER) {
				continue;
			}

			if (havingeCount == 0) {
				dqlBuffer.append(" having ");
			} else {
				dqlBuffer.append("&&");
			}

			++havingeCount;
			dqlBuffer.append('(');
			dqlBuffer.append(pi.getDql());
			dqlBuffer.append(')');
		}

		if (orderBy != null) {
			dqlBuffer.append(" order by ");
			dqlBuffer.append(orderBy);

			if (countParam != null) {
				dqlBuffer.append(" limit  ");
				dqlBuffer.append(countParam);
			}
		}

		String dql = dqlBuffer.toString();
		String wordJSON = getWordJSON(pis);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
	}

	/**
	 * 生成多表汇总查询
	 * 
	 * @param result 结果，查询语句列表
	 */
	@SuppressWarnings("unchecked")
	private void listMultiTableAggr(List<QueryInfo> result) {
		// Builds summary queries that combine aggregates drawn from several tables on shared
		// dimensions.
		ArrayList<Phrase> phraseList = this.phraseList;

		// 收集分组词组和主表词组
		ArrayList<DimPhrase> dimPhraseList = new ArrayList<>();
		// Stays null when no phrase names a main table. Otherwise it holds the distinct first
		// table of each table phrase, and every combination must start from all of them.
		ArrayList<Table> tableList = null; // 指定了主表的词组，生成的汇总取指定主表的汇总，没有指定时从所有表中选
		boolean containHaving = false; // 包含having
		for (Phrase phrase : phraseList) {
			if (phrase.isTablePhrase()) {
				if (tableList == null) {
					tableList = new ArrayList<>();
				}

				Table[] tables = phrase.getTableSet();
				if (!tableList.contains(tables[0])) {
					tableList.add(tables[0]);
				}
			} else if (phrase instanceof DimPhrase) {
				dimPhraseList.add((DimPhrase) phrase);
			} else if (phrase.isHaving()) {
				containHaving = true;
			}
		}

		// dimFields and dimTables line up with dimPhraseList by index.
		int dimCount = dimPhraseList.size();
		Table[] dimTables = new Table[dimCount];
		Field[] dimFields = new Field[dimCount];
		for (int i = 0; i < dimCount; ++i) {
			DimWord dimWord = dimPhraseList.get(i).getDimWord();
			dimFields[i] = dimWord.getDim();
			dimTables[i] = dimFields[i].getTable();
		}

		// 混合词组中的字段、属性字段、维表字段和维表关联
		ArrayList<FieldPhrase> aggrList = new ArrayList<>();
		IntArrayList posList = new IntArrayList();
		int count = phraseList.size();
		StringBuffer dimFieldBuffer = null; // 属性字段和维表关联
		// A plain field phrase whose fields belong to a dimension table becomes a select item
		// ("exp as alias") in dimFieldBuffer and adds no aggregate. Otherwise it is narrowed to
		// aggregation views and given the default sum word. If it has no aggregation views, no
		// query is produced at all.
		for (int i = 0; i < count; ++i) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof FieldPhrase && !phrase.isAggr()) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				FieldView[] fieldSet = fieldPhrase.getFieldSet();
				if (fieldSet == null) {
					continue;
				}

				String dimField = Analyzer.getDimTableFields(fieldSet, dimTables);
				if (dimField != null) {
					if (dimFieldBuffer == null) {
						dimFieldBuffer = new StringBuffer(32);
					} else {
						dimFieldBuffer.append(',');
					}

					dimFieldBuffer.append(dimField);
					dimFieldBuffer.append(" as ");
					dimFieldBuffer.append(fieldPhrase.toAliasName());
					continue;
				}

				fieldSet = Analyzer.getAggrFieldViews(fieldSet);
				if (fieldSet == null) {
					return;
				}

				fieldPhrase.setFieldSet(fieldSet);
				fieldPhrase.setAggrWord(getDefaultSumWord());
			}

			// posList records the source phrase index once for each aggregate that is added, so
			// posList[k] is the position of aggrList[k]. If phrase 0 adds one aggregate and phrase
			// 2 adds two, posList is [0,2,2].
			int former = aggrList.size();
			phrase.getAggrPhrase(aggrList);
			int diff = aggrList.size() - former;
			for (; diff > 0; --diff) {
				posList.addInt(i);
			}
		}

		int aggrCount = aggrList.size();
		if (aggrCount == 0) { // 没有聚合词组
			return;
		}

		List<List<PhraseInfo>> lists = new ArrayList<>();
		for (int i = 0; i < aggrCount; ++i) {
			FieldPhrase fieldPhrase = aggrList.get(i);
			List<PhraseInfo> list = fieldPhrase.toPhraseInfo();
			// Any aggregate with no field alternative stops the whole method; this also keeps
			// crossJoin's inner lists non-empty.
			if (list == null) {
				return;
			}

			lists.add(list);
		}

		// 拼出完整的SQL Select中出现的维引用字段定义
		String dimRefFields = null;
		if (dimFieldBuffer != null) {
			dimRefFields = dimFieldBuffer.toString();
		}

		StringBuffer havingBuffer = containHaving ? new StringBuffer(32) : null;
		String having = null;
		List<PhraseInfo[]> piList = crossJoin(lists);
		for (PhraseInfo[] pis : piList) {
			if (tableList != null) {
				// isAllTableUsed rejects a combination that does not start from every named main
				// table.
				if (!isAllTableUsed(tableList, pis)) {
					continue;
				}
			}

			// 生成having
			if (containHaving) {
				// The having text is rebuilt for each combination because toHavingString depends
				// on the chosen infos; the buffer is cleared afterward for the next combination.
				for (Phrase phrase : phraseList) {
					if (phrase.isHaving()) {
						if (havingBuffer.length() > 0) {
							havingBuffer.append("&&");
						}

						havingBuffer.append('(');
						havingBuffer.append(phrase.toHavingString(pis));
						havingBuffer.append(')');
					}
				}

				having = havingBuffer.toString();
				havingBuffer.setLength(0);
			}

			listMultiTableAggr(pis, posList, dimPhraseList, dimFields, dimRefFields, having, result);
		}
	}

	/**
	 * Returns true when every listed table is the start table of at least one info, compared by
	 * identity. An empty list returns true.
	 */
	private boolean isAllTableUsed(ArrayList<Table> tableList, PhraseInfo[] pis) {
		for (Table table : tableList) {
			boolean isFound = false;
			for (PhraseInfo pi : pis) {
				if (pi.getStartTable() == table) {
					isFound = true;
					break;
				}
			}

			if (!isFound) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 生成多表汇总查询
	 * 
	 * @param aggrPhrases   聚合词组
	 * @param posList       聚合词组前面对应的混合词组位置
	 * @param dimPhraseList 分组词组
	 * @param dimFields     分组维
	 * @param dimRefFields  属性字段和维表关联
	 * @param having        过滤
	 * @param result        结果，查询语句列表
	 */
	private void listMultiTableAggr(PhraseInfo[] aggrPhrases, IntArrayList posList, ArrayList<DimPhrase> dimPhraseList,
			Field[] dimFields, String dimRefFields, String having, List<QueryInfo> result) {
		// Each aggregate is placed into an AggrTable, which is either merged with a compatible one
		// or created with its own by fields and where text. The resulting tables are joined with
		// union on the shared dimensions.
		ArrayList<Phrase> phraseList = this.phraseList;

		int aggrCount = aggrPhrases.length;
		int dimCount = dimFields.length;
		ArrayList<AggrTable> tableList = new ArrayList<>();
		ArrayList<PhraseInfo> phraseInfoList = new ArrayList<>(); // 保存SQL对应的词组

		// The first dimCount entries are the dimension infos in order, which is why
		// phraseInfoList.get(d) below refers to the d-th dimension.
		for (DimPhrase dimPhrase : dimPhraseList) {
			PhraseInfo pi = new PhraseInfo(dimPhrase, null);
			phraseInfoList.add(pi);
		}

		for (int i = 0; i < aggrCount; ++i) {
			PhraseInfo aggrPhrase = aggrPhrases[i];
			phraseInfoList.add(aggrPhrase);

			Table countTable;
			FieldView fieldSet[];
			FieldView aggrField = aggrPhrase.getFieldView();
			// A count aggregate has no field view; it uses its count table's fields, and the first
			// of those serves as the field for its filters.
			if (aggrField == null) {
				countTable = aggrPhrase.getCountTable();
				fieldSet = countTable.getFieldSet();
				aggrField = fieldSet[0];
			} else {
				FieldCluster fieldCluster = aggrField.getFieldCluster();
				// No field cluster means the aggregate's dimensions cannot be resolved, so no
				// query is produced.
				if (fieldCluster == null) {
					return;
				}

				fieldSet = fieldCluster.getFieldSet();
			}

			for (AggrTable aggrTable : tableList) {
				if (aggrTable.isCompatible(aggrPhrase)) {
					aggrTable.addAggrPhrase(aggrPhrase);
					aggrPhrase = null;
					break;
				}
			}

			if (aggrPhrase == null) {
				continue;
			}

			// 收集聚合词组对应字段的分组维
			String[] byFields = new String[dimCount];
			int matchCount = 0;
			// Fills each grouping dimension with the first field whose dimension equals it or can
			// be converted to it. An exact match uses the expression as is; a different level
			// appends '#' and the level function's name. Each field fills at most one dimension.
			for (FieldView field : fieldSet) {
				Field dim = field.getDim();
				if (dim == null) {
					continue;
				}

				for (int d = 0; d < dimCount; ++d) {
					if (byFields[d] != null || !DQLUtils.canConvertTo(dim, dimFields[d])) {
						continue;
					}

					if (dim == dimFields[d]) {
						byFields[d] = field.getExpString();
					} else { // 不同层次的维使用层次函数转换
						LevelFunction level = DQLUtils.getLevel(dim, dimFields[d]);
						byFields[d] = field.getExpString() + '#' + level.getName();
					}

					// 记录替换后的字段到混合词组信息中
					dimPhraseList.get(d).setUnitFieldView(phraseInfoList.get(d), field);
					++matchCount;
					break;
				}

				if (matchCount == dimCount) {
					break;
				}
			}

			// Every grouping dimension must be covered by this aggregate's table, or the
			// combination yields no query.
			if (matchCount < dimCount) { // 聚合字段无法按所有分组维汇总
				return;
			}

			// 处理聚合本身字段相关的过滤
			String where = null;
			int whereCount = 0;
			int pos = posList.getInt(i);
			// Only phrases before the aggregate's source phrase are turned into filters. The first
			// filter stays bare and the second wraps it, giving a, then (a)&&(b), then
			// (a)&&(b)&&(c).
			for (int p = 0; p < pos; ++p) {
				Phrase phrase = phraseList.get(p);
				PhraseInfo pi = phrase.toWhere(aggrField);
				if (pi != null) {
					phraseInfoList.add(pi);
					if (where == null) {
						where = pi.getDql();
					} else {
						if (whereCount == 1) {
							where = '(' + where + ')';
							where += "&&(" + pi.getDql() + ')';
						} else {
							where += "&&(" + pi.getDql() + ')';
						}
					}

					++whereCount;
				}
			}

			AggrTable aggrTable = new AggrTable(aggrPhrase, byFields, where);
			AggrTable table;
			// Checked again against the full table, including its by fields and where text; if no
			// existing table is compatible, the new one is appended.
			for (Iterator<AggrTable> iter = tableList.iterator();;) {
				if (!iter.hasNext()) {
					tableList.add(aggrTable);
					break;
				}

				table = iter.next();
				if (table.isCompatible(aggrTable)) {
					table.addAggrPhrase(aggrPhrase);
					break;
				}
			}
		}

		// 重复的表取别名
		for (int i = 1, tableCount = tableList.size(); i < tableCount; ++i) {
			AggrTable aggrTable = tableList.get(i);
			Table table = aggrTable.getTable();
			for (int k = i - 1; k >= 0; --k) {
				AggrTable prev = tableList.get(k);
				if (prev.getTable() != table) {
					continue;
				}

				String aliasName = prev.getAliasName();
				if (aliasName == null) {
					aliasName = table.getName();
				}

				aliasName += "_1";
				aggrTable.setAliasName(aliasName);
				break;
			}
		}

		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");
		if (dimRefFields != null) {
			dqlBuffer.append(dimRefFields);
			dqlBuffer.append(',');
		}

		int fcount = 0;
		for (AggrTable aggrTable : tableList) {
			ArrayList<PhraseInfo> aggrList = aggrTable.getAggrList();
			for (PhraseInfo aggr : aggrList) {
				if (fcount > 0) {
					dqlBuffer.append(',');
				}

				++fcount;
				dqlBuffer.append(aggr.getFieldExp());
				dqlBuffer.append(" as ");
				dqlBuffer.append(aggr.getFieldAliasName());
			}
		}

		// Each dimension table is named after its dimension phrase text, in the same order as the
		// by fields of every union part.
		dqlBuffer.append(" on ");
		for (int d = 0; d < dimCount; ++d) {
			if (d > 0) {
				dqlBuffer.append(',');
			}

			String dimName = dimFields[d].getTable().getName();
			dqlBuffer.append(dimName);
			dqlBuffer.append(" as ");
			dqlBuffer.append(dimPhraseList.get(d).toString());
		}

		dqlBuffer.append(" from ");
		// Each aggregate table becomes one union part with its own alias, where text and by
		// fields.
		for (int i = 0, tableCount = tableList.size(); i < tableCount; ++i) {
			AggrTable aggrTable = tableList.get(i);
			if (i > 0) {
				dqlBuffer.append(" union ");
			}

			dqlBuffer.append(aggrTable.getTable().getName());
			String aliasName = aggrTable.getAliasName();
			if (aliasName != null) {
				dqlBuffer.append(" as ");
				dqlBuffer.append(aliasName);
			}

			String where = aggrTable.getWhere();
			if (where != null) {
				dqlBuffer.append(" where ");
				dqlBuffer.append(where);
			}

			dqlBuffer.append(" by ");
			String[] byFields = aggrTable.getByFields();
			for (int f = 0; f < byFields.length; ++f) {
				if (f > 0) {
					dqlBuffer.append(',');
				}

				dqlBuffer.append(byFields[f]);
			}
		}

		if (having != null) {
			dqlBuffer.append(" having ");
			dqlBuffer.append(having);
		}

		String dql = dqlBuffer.toString();
		String wordJSON = getWordJSON(phraseInfoList);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
	}

	/**
	 * 生成最前或最后n条记录
	 * 
	 * @param topAggr 最前或最后
	 * @param result  结果，查询语句列表
	 */
	private void listTopAggr(FieldPhrase topAggr, List<QueryInfo> result) {
		// One query is produced for each field view of the phrase. Type 4 sorts ascending, any
		// other type sorts descending; a null field set produces nothing.
		FieldView fieldSet[] = topAggr.getFieldSet();
		if (fieldSet == null) {
			return;
		}

		AggrPhrase aggrPhrase = topAggr.getAggrPhrase();
		String count = aggrPhrase.getCountParam();
		String order;
		if (aggrPhrase.getType() == 4) {
			order = "asc";
		} else {
			order = "desc";
		}

		for (FieldView fieldView : fieldSet) {
			listTopAggr(fieldView, count, order, result);
		}
	}

	/**
	 * 生成最前或最后n条记录
	 * 
	 * @param topField 最前或最后字段
	 * @param count    条数
	 * @param order    asc/desc
	 * @param result   结果，查询语句列表
	 */
	private void listTopAggr(FieldView topField, String count, String order, List<QueryInfo> result) {
		// Builds "select top n" over all fields of the field's start table. It returns without a
		// query when any dimension phrase, table phrase or plain field phrase cannot be matched to
		// that table.
		FieldCluster fieldCluster = topField.getFieldCluster();
		if (fieldCluster == null) {
			return;
		}

		ArrayList<Phrase> phraseList = this.phraseList;
		StringBuffer dqlBuffer = new StringBuffer(256);
		FieldView[] clusterFields = fieldCluster.getFieldSet();
		Table table = topField.getStartTable();
		dqlBuffer.append("select top ");
		dqlBuffer.append(count);
		dqlBuffer.append(' ');
		addAllFields(table, dqlBuffer);

		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());

		int whereCount = 0;
		// Every phrase is offered the chance to filter on this field; filters are joined as "
		// where (a)&& (b)".
		for (Phrase phrase : phraseList) {
			PhraseInfo pi = phrase.toWhere(topField);
			if (pi != null) {
				if (whereCount == 0) {
					dqlBuffer.append(" where (");
				} else {
					dqlBuffer.append("&& (");
				}

				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
				++whereCount;
			}
		}

		int byCount = 0;
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				Field dim = ((DimPhrase) phrase).getDim();
				boolean isFound = false;

				// 按字段顺序找相同的维或可转换的维
				for (FieldView field : clusterFields) {
					Field curDim = field.getDim();
					if (curDim == dim) {
						if (byCount == 0) {
							dqlBuffer.append(" by ");
						} else {
							dqlBuffer.append(',');
						}

						dqlBuffer.append(field.getExpString());
						++byCount;
						isFound = true;
						break;
					}

					if (DQLUtils.canConvertTo(curDim, dim)) {
						if (byCount == 0) {
							dqlBuffer.append(" by ");
						} else {
							dqlBuffer.append(',');
						}

						LevelFunction level = DQLUtils.getLevel(curDim, dim);
						dqlBuffer.append(field.getExpString());
						dqlBuffer.append('#');
						dqlBuffer.append(level.getName());
						++byCount;
						isFound = true;
						break;
					}
				}

				if (!isFound) {
					return;
				}
			} else if (phrase.isTablePhrase()) {
				Table[] tableSet = phrase.getTableSet();
				// A table phrase naming a different table rules out this field entirely.
				if (tableSet[0] != table) {
					return;
				}
			} else if (phrase instanceof FieldPhrase && !phrase.isAggr()) {
				FieldView[] fieldSet = phrase.getFieldSet();
				boolean isFound = false;
				for (FieldView field : fieldSet) {
					if (field.getStartTable() == table) {
						Field dim = field.getDim();
						if (dim != null) {
							if (byCount == 0) {
								dqlBuffer.append(" by ");
							} else {
								dqlBuffer.append(',');
							}

							dqlBuffer.append(field.getExpString());
							++byCount;
							isFound = true;
							break;
						}
					}
				}

				if (!isFound) {
					return;
				}
			}
		}

		dqlBuffer.append(" order by ");
		dqlBuffer.append(topField.getExpString());
		dqlBuffer.append(' ');
		dqlBuffer.append(order);

		String dql = dqlBuffer.toString();
		QueryInfo qi = new QueryInfo(this, dql, displayStatement);
		result.add(qi);
	}

	/**
	 * The units belong to the sentence and are reset before being filled, so the JSON reflects
	 * only the field views of the given infos.
	 */
	private String getWordJSON(PhraseInfo[] pis) {
		Unit[] units = sentence.getUnits();
		for (Unit unit : units) {
			unit.clearFieldView();
		}

		for (PhraseInfo pi : pis) {
			pi.addFieldViewToUnit();
		}

		return Sentence.toWordsJSON(units);
	}

	/**
	 * Same as the array version, for the list built in listMultiTableAggr.
	 */
	private String getWordJSON(List<PhraseInfo> pis) {
		Unit[] units = sentence.getUnits();
		for (Unit unit : units) {
			unit.clearFieldView();
		}

		for (PhraseInfo pi : pis) {
			pi.addFieldViewToUnit();
		}

		return Sentence.toWordsJSON(units);
	}
}
