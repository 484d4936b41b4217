/*
 * Turns the phrases parsed from one question into DQL query strings, each wrapped in a QueryInfo
 * with a word-list JSON and a display text, and appends them to the caller's list. analyze is the
 * entry point: it builds the display text, strips unified aggregation phrases, classifies what is
 * left, then picks one branch: top-N, dimension join, aggregated table fields, or per-table
 * queries. Most branches turn each phrase into a list of candidate PhraseInfo objects, expand the
 * lists with combinePhrases, and build one query per combination. The phrase list, the FieldPhrase
 * objects and the sentence's units are shared state, and several steps change them in place.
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
import java.util.List;

/**
 * 查询生成器
 *
 */
class QueryGenerator {
	// 分析后的句子
	private SentenceParser sentence;
	// 待处理短语列表
	private ArrayList<Phrase> phraseList;
	// 对应的单词JSON串
	private String wordsJSON;
	// 句中出现的表名词
	private Table table;
	// 问句
	private String displayStatement;
	// 统一汇总短语，如果有多个，仅保留第一个
	private AggrPhrase firstAggrPhrase;

	/**
	 * Keeps the given list itself, with no copy, so removals made by analyze through
	 * extractAggrPhrases also change the caller's list.
	 */
	public QueryGenerator(SentenceParser sentence,
			ArrayList<Phrase> phraseList, String wordsJSON, Table table) {
		this.sentence = sentence;
		this.phraseList = phraseList;
		this.wordsJSON = wordsJSON;
		this.table = table;
	}

	/**
	 * 获取分析出的句子
	 */
	public SentenceParser getSentence() {
		return this.sentence;
	}

	public String getWordsJSON() {
		return this.wordsJSON;
	}

	private AggrWord getAggrWord() {
		// Supplies the default aggregation word from the lexicon, used to turn plain field phrases
		// into aggregated ones. It may be null, which buildAggrQueries handles when it names the
		// summary query.
		return sentence.getLexicon().getDefaultAggrWord();
	}

	// 从短语列表中抽取统一汇总短语
	private void extractAggrPhrases() {
		// Uses an index loop that advances by hand because removal shifts later elements left. For
		// [A(aggr), B(aggr), C]: A is removed at index 0, B moves to 0 and is removed, C then sits
		// at index 0 and i becomes 1, which ends the loop with firstAggrPhrase = A.
		ArrayList<Phrase> phraseList = this.phraseList;
		int size = phraseList.size();
		for (int i = 0; i < size;) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof AggrPhrase) {
				AggrPhrase aggrPhrase = (AggrPhrase) phrase;
				AggrWord aggrWord = aggrPhrase.getAggrWord();
				// Any aggregation word whose type is not 1 aborts the whole analysis with a
				// SearchException and a localized message, so no queries are produced.
				if (aggrWord.getType() != 1) { // 统一汇总词必须用于字段
					MessageManager mm = ParseMessage.get();
					throw new SearchException(aggrWord.getName()
							+ mm.getMessage("search.needFieldWord"));
				}
				// Only the first unified phrase is kept. Later ones are still removed from the
				// list and are simply lost.
				if (this.firstAggrPhrase == null) {
					this.firstAggrPhrase = aggrPhrase;
				}
				phraseList.remove(i); // 丢弃该统一汇总短语
				size--;
			} else {
				i++;
			}
		}
	}

	private void buildDisplayStatement() {
		// Joins the toString of every phrase with a full-width comma. analyze calls this before
		// extractAggrPhrases, so the text still contains the unified aggregation phrases.
		StringBuffer displayBuffer = new StringBuffer(256);
		for (Phrase phrase : phraseList) {
			if (displayBuffer.length() > 0) {
				displayBuffer.append('，');
			}
			displayBuffer.append(phrase.toString());
		}
		this.displayStatement = displayBuffer.toString();
	}

	public void analyze(List<QueryInfo> result) {
		// An empty phrase list leaves result untouched. Otherwise the display text has to be built
		// before extraction, because extraction removes phrases from the same list.
		if (this.phraseList.size() == 0) {
			return;
		}
		buildDisplayStatement();
		extractAggrPhrases();

		boolean hasDim = false;
		boolean hasFieldDim = false;
		boolean hasTablePhrase = false;
		int aggrCount = 0;
		FieldPhrase topAggr = null; // top汇总短语
		// Classifies each phrase. aggrCount counts field phrases that carry an aggregation and
		// other aggregated phrases; field phrases without an aggregation set hasTablePhrase or
		// hasFieldDim; DimPhrase instances set hasDim.
		for (Phrase phrase : phraseList) {
			phrase.checkValidity();
			if (phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				AggrPhrase aggrPhrase = fieldPhrase.getAggrPhrase();
				if (aggrPhrase != null) {
					aggrCount++;
					int aggrType = aggrPhrase.getType();
					if (aggrType == 3 || aggrType == 4) { // top或bottom汇总
						// The first type 3 or 4 field phrase becomes topAggr, and a later one
						// replaces it only if isTopAggr. So with [bottom X, top Y], Y is chosen,
						// and with [top X, bottom Y], X stays.
						if (topAggr == null || aggrPhrase.isTopAggr()) {
							topAggr = fieldPhrase;
						}
					}
				} else if (fieldPhrase.isTablePhrase()) {
					hasTablePhrase = true;
				} else if (fieldPhrase.isDim()) {
					hasFieldDim = true;
				}
			} else if (phrase instanceof DimPhrase) {
				hasDim = true;
			} else {
				if (phrase.isAggr()) {
					aggrCount++;
				}
			}
		}

		// A question with both dimension phrases and dimension field phrases produces no query at
		// all.
		if (hasDim && hasFieldDim) {
			return;
		} else if (topAggr != null) {
			// A top aggregation is used only when it is the single aggregation present. If it is
			// not, the method returns with nothing, and none of the later branches are tried.
			if (topAggr.isTopAggr()) {
				if (aggrCount == 1) { // 只能有一个汇总短语
					analyzeTop(topAggr, result);
				}
				return;
			} else if (hasTablePhrase && aggrCount == 1) {
				FieldPhrase partnerPartnerField = topAggr;
				// 有表名词时只取一条
				AggrPhrase aggrPhrase = partnerPartnerField.getAggrPhrase();
				aggrPhrase.setCountParam("1");
				analyzeTop(partnerPartnerField, result);
				return;
			}
		}

		// Branch priority when no top query was produced: dimension phrases first, then any
		// aggregation (including a unified one removed earlier), else plain per-table queries.
		if (hasDim) {
			analyzeDimJoin(result);
		} else if (aggrCount > 0 || firstAggrPhrase != null) {
			analyzeTableFields(result);
		} else {
			analyzeByTable(result);
		}
	}

	/**
	 * 对各短语的短语信息列表做排列组合
	 * 
	 * @param list
	 *            List 每个元素是一个短语对应的短语信息列表
	 * @return 返回PhraseInfo[]列表
	 */
	private List<PhraseInfo[]> combinePhrases(List<List<PhraseInfo>> list) {
		// Produces the Cartesian product of the lists in odometer order, with the last list
		// varying fastest. For sizes [2,3] it returns 6 arrays:
		// (0,0),(0,1),(0,2),(1,0),(1,1),(1,2). Every inner list must be non-empty, because get(0)
		// is called on each. An empty outer list yields a single empty array.
		int phraseCount = list.size(); // 短语个数
		// 转换为数组，提高循环效率
		List<PhraseInfo>[] piLists = new List[phraseCount];
		list.toArray(piLists);

		// 构建排列组合序列
		int[] counts = new int[phraseCount]; // 每序列的元素个数
		int[] seqs = new int[phraseCount]; // 每序列的元素索引
		PhraseInfo[] pis = new PhraseInfo[phraseCount]; // 当前的元素
		List<PhraseInfo[]> result = new ArrayList<PhraseInfo[]>();
		for (int i = 0; i < phraseCount; i++) {
			counts[i] = piLists[i].size();
			seqs[i] = 0;
			pis[i] = piLists[i].get(0);
		}
		// The current pis array is reused as the odometer changes, so each stored combination must
		// be a separate copy.
		PhraseInfo[] dupArray = new PhraseInfo[phraseCount];
		System.arraycopy(pis, 0, dupArray, 0, phraseCount);
		result.add(dupArray);
		int last = phraseCount - 1;
		nextCombination:
		while (true) {
			// Moves the rightmost index forward. If an index passes its count, it is reset to 0
			// and the carry moves one list left. When the leftmost index also wraps, the for loop
			// ends and every combination has been emitted.
			for (int i = last; i >= 0; i--) {
				seqs[i]++;
				if (seqs[i] < counts[i]) {
					pis[i] = piLists[i].get(seqs[i]);
					// 复制
					dupArray = new PhraseInfo[phraseCount];
					System.arraycopy(pis, 0, dupArray, 0, phraseCount);
					result.add(dupArray);
					continue nextCombination;
				} else {
					seqs[i] = 0;
					pis[i] = piLists[i].get(0);
				}
			}

			return result; // 循环完成
		}
	}

	/**
	 * 生成全字段语句
	 * 
	 * @param table
	 *            Table
	 * @param dql
	 *            StringBuffer
	 */
	private void appendFieldList(Table table, StringBuffer dql) {
		// Prefers the table word's display fields and falls back to its full field set. An empty
		// set yields "select * ". Otherwise it yields "e1 as n1,e2 as n2", where each expression
		// is aliased to its field name.
		TableWord tableWord = sentence.getLexicon().getTableWord(table);
		FieldView[] fieldSet = tableWord.getDisplayFields();
		if (fieldSet == null || fieldSet.length == 0) {
			fieldSet = tableWord.getFieldSet();
		}

		int count = fieldSet.length;
		if (count == 0) {
			dql.append("* ");
		} else {
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					dql.append(',');
				}
				dql.append(fieldSet[i].getExpString()); // 为避免同名字段，使用表达式做表达列
				dql.append(" as ");
				dql.append(fieldSet[i].getFieldName()); // 用字段名做别名
			}
		}
	}

	/**
	 * 处理指定表名词或全部表名词
	 * 
	 * @param result
	 *            List
	 */
	private void analyzeByTable(List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		Lexicon lexicon = sentence.getLexicon();
		// With a bound table, only that table is used. Table phrases add no candidate list. Any
		// field phrase switches to aggregated queries, and otherwise simple queries are built, one
		// or two per combination.
		if (this.table != null) { // 绑定表名词
			TableWord tableWord = lexicon.getTableWord(this.table);
			boolean hasTableWord = false;
			boolean hasFieldPhrase = false;
			List<List<PhraseInfo>> list = new ArrayList<List<PhraseInfo>>();
			for (Phrase phrase : phraseList) {
				if (phrase.isTablePhrase()) {
					hasTableWord = true;
				} else {
					List<PhraseInfo> piList = phrase.toPhraseInfo(tableWord);
					list.add(piList);
					if (phrase instanceof FieldPhrase) {
						hasFieldPhrase = true;
					}
				}
			}

			if (list.size() > 0) { // 从各短语中取出单词，组合成单词列表
				List<PhraseInfo[]> piList = combinePhrases(list);
				if (hasFieldPhrase) { // 包含字段时，生成聚集查询
					for (PhraseInfo[] piArray : piList) {
						buildAggrQueries(this.table, piArray, result);
					}
				} else { // 生成普通查询
					for (PhraseInfo[] piArray : piList) {
						buildSimpleQuery(this.table, piArray, result);
					}
				}
			} else if (hasTableWord) { // 无短语，只有表名词
				StringBuffer buffer = new StringBuffer(256);
				buffer.append("select ");
				appendFieldList(this.table, buffer);
				buffer.append(" from ");
				buffer.append(this.table.getName());
				QueryInfo qi = new QueryInfo(getWordsJSON(),
						buffer.toString(), this.displayStatement);
				result.add(qi);
			}
		} else { // 未绑定表名词
			// 各短语计算出交集
			Table[] tableSet = null;
			// Narrows the candidate tables to those shared by every phrase that reports a table
			// set. Phrases that report null add no constraint. An empty intersection, or no table
			// set at all, ends the method with no queries.
			for (Phrase phrase : phraseList) {
				Table[] tables = phrase.getTableSet();
				if (tables != null) {
					tableSet = Analyzer.isect(tableSet, tables);
					if (tableSet.length == 0) {
						return;
					}
				}
			}

			if (tableSet == null) {
				return;
			}

			// 根据交集中每表名词分别分析
			for (Table table : tableSet) {
				TableWord tableWord = lexicon.getTableWord(table);
				boolean hasTableWord = false;
				boolean hasFieldPhrase = false;
				List<List<PhraseInfo>> list = new ArrayList<List<PhraseInfo>>();
				for (Phrase phrase : phraseList) {
					if (phrase.isTablePhrase()) {
						hasTableWord = true;
					} else {
						List<PhraseInfo> piList = phrase.toPhraseInfo(tableWord);
						list.add(piList);
						if (phrase instanceof FieldPhrase) {
							hasFieldPhrase = true;
						}
					}
				}

				if (list.size() > 0) { // 从各短语中取出单词，组合成单词列表
					List<PhraseInfo[]> piList = combinePhrases(list);
					if (hasFieldPhrase) { // 包含字段时，生成聚集查询
						for (PhraseInfo[] piArray : piList) {
							buildAggrQueries(table, piArray, result);
						}
					} else { // 生成普通查询
						for (PhraseInfo[] piArray : piList) {
							buildSimpleQuery(table, piArray, result);
						}
					}
				} else if (hasTableWord) { // 无短语，但有表名词
					StringBuffer buffer = new StringBuffer(256);
					buffer.append("select ");
					appendFieldList(table, buffer);
					buffer.append(" from ");
					buffer.append(table.getName());
					QueryInfo qi = new QueryInfo(getWordsJSON(),
							buffer.toString(), this.displayStatement);
					result.add(qi);
				}
			}
		}
	}

	private void buildAggrQueries(Table table, PhraseInfo[] pis,
			List<QueryInfo> result) {
		// 构建单表DQL
		StringBuffer dqlBuffer = new StringBuffer(256);
		// Always emits a detail query first. Every PhraseInfo, filters included, adds its field
		// expressions with aliases to the select list, and filters are combined as " where
		// (f1)&&(f2)".
		dqlBuffer.append("select ");
		boolean isFirstField = true;
		boolean canAggr = true;
		for (PhraseInfo pi : pis) {
			// canAggr becomes false at the first field-type info whose field view is not an
			// aggregation field, and it stays false from then on.
			if (canAggr && pi.getType() == Phrase.TYPE_FIELD) {
				FieldView fieldView = pi.getFieldView();
				if (!fieldView.isAggrField()) {
					canAggr = false;
				}
			}
			ArrayList<String> expList = pi.getFieldExpList();
			ArrayList<String> nameList = pi.getAliasNameList();
			int count = expList.size();
			for (int i = 0; i < count; i++) {
				if(isFirstField) {
					isFirstField = false;
				}
				else {
					dqlBuffer.append(',');
				}
				dqlBuffer.append(expList.get(i));
				dqlBuffer.append(" as ");
				dqlBuffer.append(nameList.get(i));
			}
		}
		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());
		int whereCount = 0;
		for (PhraseInfo pi : pis) {
			if (pi.getType() == Phrase.TYPE_FILTER) {
				if (whereCount == 0) {
					dqlBuffer.append(" where ");
				} else {
					dqlBuffer.append("&&");
				}
				whereCount++;
				dqlBuffer.append('(');
				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
			}
		}

		String dql = dqlBuffer.toString();
		// Also resets the sentence's units to this combination's field views, which is why it is
		// called once per query.
		String wordJSON = wordsJSONOf(pis); // 构建单词列表JSON串
		QueryInfo qi = new QueryInfo(wordJSON, dql, this.displayStatement);
		result.add(qi);
		
		// When every field-type info is an aggregation field, a second summary query is built.
		// Aggregation fields become "T.sum(e) as n", other fields are selected as they are, the
		// same filters are applied, and dimension fields are grouped under " by ".
		if (canAggr) { // 所有字段全是汇总字段，生成一个汇总查询
			dqlBuffer.setLength(0);
			dqlBuffer.append("select ");
			isFirstField = true;
			for (PhraseInfo pi : pis) {
				if (pi.getType() == Phrase.TYPE_FIELD) {
					if(isFirstField) {
						isFirstField = false;
					}
					else {
						dqlBuffer.append(',');
					}
					if(pi.getFieldView().isAggrField()) {
						dqlBuffer.append(table.getName());
						dqlBuffer.append(".sum(");
						dqlBuffer.append(pi.getFieldExp());
						dqlBuffer.append(')');
						dqlBuffer.append(" as ");
						dqlBuffer.append(pi.getFieldAliasName());
					} else {
						dqlBuffer.append(pi.getFieldExp());
						dqlBuffer.append(" as ");
						dqlBuffer.append(pi.getFieldAliasName());
					}
				}
			}
			
			// No field-type info was seen, so a summary query would have an empty select list.
			// Only the detail query is kept.
			if (isFirstField) {// 一个字段也没有，则不生成汇总查询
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
					whereCount++;
					dqlBuffer.append('(');
					dqlBuffer.append(pi.getDql());
					dqlBuffer.append(')');
				}
			}

			int byCount = 0;
			for (PhraseInfo pi : pis) {
				// Groups only by field-type infos whose field view has a dimension, listed in
				// combination order.
				if (pi.getType() == Phrase.TYPE_FIELD && pi.getFieldView().getDim() != null) {
					if (byCount == 0) {
						dqlBuffer.append(" by ");
					} else {
						dqlBuffer.append(',');
					}
					byCount++;
					dqlBuffer.append(pi.getFieldExp());
				}
			}

			dql = dqlBuffer.toString();
			// The summary query's display text adds the default aggregation word's name, or the
			// literal " 汇总" when there is none.
			AggrWord aggrWord = sentence.getLexicon().getDefaultAggrWord();
			String statement = this.displayStatement;
			if (aggrWord == null) {
				statement += " 汇总";
			} else {
				statement += ' ' + aggrWord.getName();
			}
			qi = new QueryInfo(wordJSON, dql, statement);
			result.add(qi);			
		}
	}

	// 生成普通查询语句
	private void buildSimpleQuery(Table table, PhraseInfo[] pis, List<QueryInfo> result) {
		// 构建单表DQL
		StringBuffer dqlBuffer = new StringBuffer(256);
		// Selects the table's listed fields, as appendFieldList does, and filters with every
		// filter-type info as " where (a)&&(b)". Field-type infos do not change this query.
		dqlBuffer.append("select ");
		appendFieldList(table, dqlBuffer);
		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());
		int whereCount = 0;
		for (PhraseInfo pi : pis) {
			if (pi.getType() == Phrase.TYPE_FILTER) {
				if (whereCount == 0) {
					dqlBuffer.append(" where ");
				} else {
					dqlBuffer.append("&&");
				}
				whereCount++;
				dqlBuffer.append('(');
				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
			}
		}

		String dql = dqlBuffer.toString();
		String wordJSON = wordsJSONOf(pis); // 构建单词列表JSON串
		QueryInfo qi = new QueryInfo(wordJSON, dql, this.displayStatement);
		result.add(qi);
	}

	/**
	 * 对没有维度词的词组处理，k值与词组各个单词
	 * 
	 * @param result
	 *            List 返回处理结果
	 */
	private void analyzeTableFields(List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		// 将普通字段短语的字段集换成维字段或汇总字段
		for (Phrase phrase : phraseList) {
			if (phrase instanceof FieldPhrase) {
				if (phrase.isAggr()) { // 已是汇总字段
					continue;
				} else if (phrase.isTablePhrase()) {
					continue; // 表词短语不用处理
				}

				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				FieldView[] fieldSet = fieldPhrase.getFieldSet();
				FieldView[] dimFieldSet = Analyzer.getDimFieldViews(fieldSet);
				if (dimFieldSet == null) {
					FieldView[] aggrFieldSet = Analyzer.getAggrFieldViews(fieldSet);
					if (aggrFieldSet != null) { // 普通字段短语换成汇总字段短语
						fieldPhrase.setFieldSet(aggrFieldSet);
						fieldPhrase.setAggrWord(getAggrWord());
					}
				} else { // 字段短语换成维短语
					fieldPhrase.setFieldSet(dimFieldSet);
				}
			}
		}

		Lexicon lexicon = sentence.getLexicon();
		// Candidates are built against the bound table's word. A null candidate list from any
		// phrase stops the method before any query is added.
		TableWord tableWord = lexicon.getTableWord(table); // 表名词
		List<List<PhraseInfo>> list = new ArrayList<List<PhraseInfo>>();
		for (Phrase phrase : phraseList) {
			if (phrase.isTablePhrase()) { // 表词短语
				continue;
			} else { // 非表词短语
				List<PhraseInfo> piList = phrase.toPhraseInfo(tableWord);
				if (piList == null) {
					return;
				}
				list.add(piList);
			}
		}

		List<PhraseInfo[]> piList = combinePhrases(list);
		for (PhraseInfo[] pis : piList) {
			buildPlainQuery(this.table, pis, result);
		}
	}

	// 创建普通查询语句
	private void buildPlainQuery(Table table, PhraseInfo[] pis, List<QueryInfo> result) {
		// 构建单表DQL
		StringBuffer dqlBuffer = new StringBuffer(256);
		// Places aggregated phrases and field-type infos in select, non-aggregated filters in
		// where, non-aggregated dimension fields in by (using their DQL), and aggregated filters
		// in having. For example: "select ... from T where (a) by d1,d2 having (h)".
		dqlBuffer.append("select ");
		boolean isFirstField = true;
		for (PhraseInfo pi : pis) {
			Phrase phrase = pi.getPhrase();
			if (phrase.isAggr() || pi.getType() == Phrase.TYPE_FIELD) {
				ArrayList<String> expList = pi.getFieldExpList();
				ArrayList<String> nameList = pi.getAliasNameList();
				int count = expList.size();
				for (int i = 0; i < count; i++) {
					if(isFirstField) {
						isFirstField = false;
					}
					else {
						dqlBuffer.append(',');
					}
					dqlBuffer.append(expList.get(i));
					dqlBuffer.append(" as ");
					dqlBuffer.append(nameList.get(i));
				}				
			}
		}

		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());

		int whereCount = 0;
		for (PhraseInfo pi : pis) {
			if (!pi.isAggr() && pi.getType() == Phrase.TYPE_FILTER) {
				if (whereCount == 0) {
					dqlBuffer.append(" where ");
				} else {
					dqlBuffer.append("&&");
				}
				whereCount++;
				dqlBuffer.append('(');
				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
			}
		}

		// k值
		int byCount = 0;
		for (PhraseInfo pi : pis) {
			if ((!pi.isAggr()) && pi.isDimField()) {
				if (byCount == 0) {
					dqlBuffer.append(" by ");
				} else {
					dqlBuffer.append(",");
				}
				byCount++;
				dqlBuffer.append(pi.getDql());
			}
		}

		int havingeCount = 0;
		for (PhraseInfo pi : pis) {
			if (pi.isAggr() && pi.getType() == Phrase.TYPE_FILTER) {
				if (havingeCount == 0) {
					dqlBuffer.append(" having ");
				} else {
					dqlBuffer.append("&&");
				}
				havingeCount++;
				dqlBuffer.append('(');
				dqlBuffer.append(pi.getDql());
				dqlBuffer.append(')');
			}
		}

		String dql = dqlBuffer.toString();
		String wordJSON = wordsJSONOf(pis); // 构建单词列表JSON串
		QueryInfo qi = new QueryInfo(wordJSON, dql, this.displayStatement);
		result.add(qi);
	}

	private void analyzeDimJoin(List<QueryInfo> result) {
		// 关联查询必须绑定表名词
		if (this.table == null) {
			return;
		}

		ArrayList<Phrase> phraseList = this.phraseList;
		ArrayList<DimPhrase> dimPhraseList = new ArrayList<DimPhrase>();
		boolean containHaving = false;
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				dimPhraseList.add((DimPhrase) phrase);
			} else if (phrase.isHaving()) {
				containHaving = true;
			}
		}

		// lookup维表达式
		int dimCount = dimPhraseList.size();
		// dimTables and dimFields run parallel to dimPhraseList, so index j refers to the same
		// dimension in all three arrays.
		Table[] dimTables = new Table[dimCount]; // 维短语对应的维表
		Field[] dimFields = new Field[dimCount]; // 维短语的取值
		for (int i = 0; i < dimCount; i++) {
			DimPhrase dimPhrase = dimPhraseList.get(i);
			DimWord dimWord = dimPhrase.getDimWord();
			dimFields[i] = dimWord.getDim();
			dimTables[i] = dimFields[i].getTable();
		}

		ArrayList<FieldPhrase> aggrList = new ArrayList<FieldPhrase>();
		IntArrayList posList = new IntArrayList();

		// 对所有短语做分类处理，对必要的短语做调整
		int count = phraseList.size();
		StringBuffer dimFieldBuffer = null;
		// A plain field phrase that points into a dimension table becomes an "exp as alias" select
		// item and takes no further part. Any other plain field phrase must have aggregation
		// fields, and if one does not, the whole join is abandoned.
		for (int i = 0; i < count; i++) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof FieldPhrase && !phrase.isAggr()) {
				FieldPhrase fieldPhrase = (FieldPhrase) phrase;
				FieldView[] fieldSet = fieldPhrase.getFieldSet();
				if (fieldSet == null) {
					continue;
				}

				String dimField = Analyzer.getDimTableFields(fieldSet, dimTables);
				if (dimField != null) { // 维表字段短语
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
				if (fieldSet == null) { // 有些短语没有汇总字段，就不能处理
					return;
				} else {
					fieldPhrase.setFieldSet(fieldSet);
					fieldPhrase.setAggrWord(getAggrWord()); // 默认的汇总词
				}
			}

			phrase.getAggrPhrase(aggrList);
			// posList grows so that each new aggregation phrase records the index i of the phrase
			// it came from. For example, with [filter0, dim1, field2] the aggregation from field2
			// is stored with position 2. Later, phrases 0 and 1 are tested as its where
			// conditions.
			int diff = aggrList.size() - posList.size();
			for (int j = 0; j < diff; j++) { // 每个汇总短语生成一个插入点位
				posList.addInt(i);
			}
		}

		int aggrCount = aggrList.size();
		// At least one aggregation phrase is needed. Without one, no join query is possible.
		if (aggrCount == 0) { // 至少要有一个汇总短语
			return;
		}

		List<List<PhraseInfo>> list = new ArrayList<List<PhraseInfo>>();
		for (int i = 0; i < aggrCount; i++) {
			FieldPhrase fieldPhrase = aggrList.get(i);
			List<PhraseInfo> piList = fieldPhrase.toPhraseInfo();
			if (piList == null) { // 有些短语没有汇总字段，就不能处理
				return;
			}
			list.add(piList);
		}

		String dimRefFields = null;
		if (dimFieldBuffer != null) {
			dimRefFields = dimFieldBuffer.toString();
		}

		// The having text is rebuilt for each combination from every having phrase's
		// toHavingString(pis), joined as "(h1)&&(h2)". The buffer is cleared afterwards so it can
		// be reused.
		StringBuffer havingBuffer = (containHaving ? new StringBuffer(32) : null);
		String having = null;
		List<PhraseInfo[]> piList = combinePhrases(list);
		for (PhraseInfo[] pis : piList) {
			if (containHaving) { // 在度量表达式中带有having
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

			buildJoinQuery(pis, posList, dimPhraseList, dimFields, dimRefFields, having, result);
		}
	}

	private void buildJoinQuery(PhraseInfo[] aggrPhrases, IntArrayList posList,
			ArrayList<DimPhrase> dimPhraseList,
			Field[] dimFields, String dimRefFields, String having, List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		// Each aggregation is placed in a sub-table. An aggregation joins an existing sub-table
		// when that table is compatible. Otherwise it gets grouping fields that cover every
		// dimension and a where clause made from the phrases before it. Any failure leaves result
		// unchanged.
		int aggrCount = aggrPhrases.length;
		int dimCount = dimFields.length;
		ArrayList<AggrTable> tableList = new ArrayList<AggrTable>(); // 生成的分表
		ArrayList<PhraseInfo> phraseInfoList = new ArrayList<PhraseInfo>();

		// 短语信息列表加入维短语
		for (DimPhrase dimPhrase : dimPhraseList) {
			// Dimension infos go in first, at indices 0 to dimCount-1. Later additions are
			// appended after them, so phraseInfoList.get(j) always matches dimPhraseList.get(j) in
			// the grouping step.
			PhraseInfo pi = new PhraseInfo(dimPhrase, null);
			phraseInfoList.add(pi);
		}

		for (int i = 0; i < aggrCount; i++) {
			PhraseInfo aggrPhrase = aggrPhrases[i];
			phraseInfoList.add(aggrPhrase);
			FieldView aggrField = aggrPhrase.getFieldView(); // 汇总短语对应的度量字段
			FieldView[] dimFieldSet;
			// An aggregation without a field view uses its count table's first field as the
			// measure and that table's full field set as the grouping candidates. That field set
			// must be non-empty. With a field view, the field cluster is used, and a missing
			// cluster abandons the whole query.
			if (aggrField == null) {
				// 无字段的汇总短语暂时取第一个字段做为度量字段
				dimFieldSet = aggrPhrase.getCountTable().getFieldSet();
				aggrField = dimFieldSet[0];
			} else {
				FieldCluster fieldCluster = aggrField.getFieldCluster();
				if (fieldCluster == null) {
					return;
				}
				dimFieldSet = fieldCluster.getFieldSet();
			}

			// 按字段-汇总字段组是否能共享where
			boolean isCompat = false;
			for (AggrTable table : tableList) {
				if (table.isCompatible(aggrPhrase)) {
					isCompat = true;
					table.addAggrPhrase(aggrPhrase);
					break;
				}
			}

			if (isCompat) {
				continue;
			}

			// 创建新表
			String[] byFields = new String[dimCount]; // 获取维短语的取值表达式
			int matchCount = 0;
			for (FieldView dimField : dimFieldSet) { // 找出度量字段-汇总字段组能覆盖的所有维
				Field dim = dimField.getDim();
				if(dim == null) {
					continue; // 不是维字段
				}
				
				for (int j = 0; j < dimCount; j++) {
					if (byFields[j] == null && DQLUtils.canConvertTo(dim, dimFields[j])) {
						if (dim == dimFields[j]) { // 相同的字段
							byFields[j] = dimField.getExpString();
						} else { // 需要用层次函数
							LevelFunction level = DQLUtils.getLevel(dim, dimFields[j]);
							byFields[j] = dimField.getExpString() + '#' + level.getName();
						}
						// Records on the dimension's info which field view served it. This changes
						// the words JSON built at the end.
						dimPhraseList.get(j).setUnitFieldView(phraseInfoList.get(j), dimField);
						matchCount++;
						break;
					}
				}

				if (matchCount == dimCount) { // 全部匹配上了
					break;
				}
			}

			// If some dimension is not covered by this measure's fields, no query is produced.
			if (matchCount < dimCount) { // 无法覆盖所有维度，行不通
				return;
			}

			// 找出这段度量字段能共享的where
			String where = null;
			int whereCount = 0;
			int pos = posList.getInt(i);
			for (int j = 0; j < pos; j++) {
				Phrase phrase = phraseList.get(j);
				PhraseInfo pi = phrase.toWhere(aggrField);
				if (pi != null) {
					phraseInfoList.add(pi);
					if (where == null) {
						where = pi.getDql();
					} else if (whereCount == 1) {
						where = '(' + where + ')' + "&&" + '(' + pi.getDql() + ')';
					} else {
						where = where + "&&(" + pi.getDql() + ')';
					}
					whereCount++;
				}
			}

			AggrTable aggrTable = new AggrTable(aggrPhrase, byFields, where);
			// 按表名是否能共享
			isCompat = false;
			for (AggrTable table : tableList) {
				if (table.isCompatible(aggrTable)) {
					isCompat = true;
					table.addAggrPhrase(aggrPhrase);
					break;
				}
			}
			if (!isCompat) {
				tableList.add(aggrTable);
			}
		}

		// 为分表指定别名
		int tableCount = tableList.size();
		// A sub-table that repeats an earlier table gets an alias built from the nearest earlier
		// match's alias, or from the table name, plus "_1". For tables [T, T, T] the aliases are
		// none, "T_1" and "T_1_1".
		for (int i = 1; i < tableCount; i++) {
			AggrTable aggrTable = tableList.get(i);
			Table table = aggrTable.getTable();
			String aliasName = null;
			for (int j = i - 1; j >= 0; j--) {
				AggrTable prev = tableList.get(j);
				if (prev.getTable() == table) { // 表相同，就要设置别名
					aliasName = prev.getAliasName();
					if (aliasName == null) {
						aliasName = table.getName();
					}
					aliasName += "_1";
					aggrTable.setAliasName(aliasName);
					break;
				}
			}
		}

		// 构建单表DQL
		StringBuffer dqlBuffer = new StringBuffer(256);
		// Output shape: "select dimFields,measures on D1 as p1,D2 as p2 from T1 where w by b1,b2
		// union T1 as T1_1 ... having h". Every sub-table has a by clause because every dimension
		// was covered.
		dqlBuffer.append("select ");
		if (dimRefFields != null) {
			dqlBuffer.append(dimRefFields);
			dqlBuffer.append(',');
		}

		int fcount = 0;
		for (AggrTable aggrTable : tableList) { // 度量字段
			ArrayList<PhraseInfo> aggrList = aggrTable.getAggrList();
			for (PhraseInfo aggr : aggrList) {
				if (fcount > 0) {
					dqlBuffer.append(',');
				}
				fcount++;
				dqlBuffer.append(aggr.getFieldExp());
				dqlBuffer.append(" as ");
				dqlBuffer.append(aggr.getFieldAliasName());
			}
		}

		dqlBuffer.append(" on ");
		for (int i = 0; i < dimCount; i++) { // 关联条件
			if (i > 0) {
				dqlBuffer.append(',');
			}
			String dimName = dimFields[i].getTable().getName();
			dqlBuffer.append(dimName); // 维表
			dqlBuffer.append(" as ");
			dqlBuffer.append(dimPhraseList.get(i).toString()); // 用dim表达式做别名：employee#sex
		}

		dqlBuffer.append(" from "); // 分表（度量字段-where）
		for (int i = 0; i < tableCount; i++) {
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
			for (int j = 0; j < byFields.length; j++) {
				if (j > 0) {
					dqlBuffer.append(',');
				}
				dqlBuffer.append(byFields[j]);
			}
		}

		if (having != null) {
			dqlBuffer.append(" having ");
			dqlBuffer.append(having);
		}

		String dql = dqlBuffer.toString();
		// Built from every info gathered: dimensions, aggregations and where conditions.
		String wordJSON = wordsJSONOf(phraseInfoList); // 构建单词列表JSON串
		QueryInfo qi = new QueryInfo(wordJSON, dql, this.displayStatement);
		result.add(qi);
	}

	private void analyzeTop(FieldPhrase topAggr, List<QueryInfo> result) {
		// A type 4 aggregation sorts ascending and any other sorts descending. One top query is
		// tried for each field in the phrase's field set, and the count parameter string is
		// inserted into the DQL exactly as it is.
		FieldView[] fieldSet = topAggr.getFieldSet();
		if (fieldSet != null) {
			AggrPhrase aggrPhrase = topAggr.getAggrPhrase();
			String count = aggrPhrase.getCountParam();
			String order;
			if (aggrPhrase.getType() == 4) { // bottom汇总取升序
				order = "asc";
			} else {
				order = "desc";
			}

			for (FieldView fieldView : fieldSet) {
				buildTopQuery(fieldView, count, order, result);
			}
		}
	}

	// 生成topn语句
	private void buildTopQuery(FieldView topField, String count, String order, List<QueryInfo> result) {
		// Fields without a cluster are skipped. The query always reads the top field's own table.
		FieldCluster fieldCluster = topField.getFieldCluster();
		if (fieldCluster == null) {
			return;
		}

		ArrayList<Phrase> phraseList = this.phraseList;
		StringBuffer dqlBuffer = new StringBuffer(256);
		FieldView[] clusterFields = fieldCluster.getFieldSet();
		Table table = topField.getTable(); // TopN不考虑分表
		dqlBuffer.append("select top ");
		dqlBuffer.append(count);
		dqlBuffer.append(' ');
		appendFieldList(table, dqlBuffer);
		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());

		// Each phrase that can act as a filter on this field adds a condition, giving " where
		// (a)&& (b)".
		int whereCount = 0;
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
				whereCount++;
			}
		}

		int byCount = 0;
		// Every dimension phrase must map to a cluster field, either by the same dimension or
		// through a level function. A table phrase must name this table first, and every plain
		// field phrase needs a dimension field of this table. Any miss drops the query for this
		// field.
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				Field dim = ((DimPhrase) phrase).getDim();
				boolean match = false;
				for (FieldView field : clusterFields) { // 找出维对应的字段
					Field curDim = field.getDim();
					if (curDim == dim) {
						if (byCount == 0) {
							dqlBuffer.append(" by ");
						} else {
							dqlBuffer.append(',');
						}
						dqlBuffer.append(field.getExpString());
						byCount++;
						match = true;
						break;
					} else if (DQLUtils.canConvertTo(curDim, dim)) {
						if (byCount == 0) {
							dqlBuffer.append(" by ");
						} else {
							dqlBuffer.append(',');
						}
						LevelFunction level = DQLUtils.getLevel(curDim, dim);
						dqlBuffer.append(field.getExpString());
						dqlBuffer.append('#');
						dqlBuffer.append(level.getName());
						byCount++;
						match = true;
						break;
					}
				}

				if (!match) { // 维字段没找到
					return;
				}
			} else if (phrase.isTablePhrase()) { // 表词短语
				Table[] tableSet = phrase.getTableSet();
				if (tableSet[0] != table) { // 不是这个表词短语
					return;
				}
			} else if (phrase instanceof FieldPhrase && (!phrase.isAggr())) {
				FieldView[] fieldSet = phrase.getFieldSet();
				boolean match = false;
				for (FieldView field : fieldSet) { // 找出k值字段
					// top语句的分组字段必须和原表相同，不考虑分表
					if (field.getTable() == table && field.getDim() != null) {
						if (byCount == 0) {
							dqlBuffer.append(" by ");
						} else {
							dqlBuffer.append(',');
						}
						dqlBuffer.append(field.getExpString());
						byCount++;
						match = true;
						break;
					}
				}

				if (!match) { // k字段没找到
					return;
				}
			}
		}

		dqlBuffer.append(" order by ");
		dqlBuffer.append(topField.getExpString());
		dqlBuffer.append(' ');
		dqlBuffer.append(order);
		String dql = dqlBuffer.toString();
		// Uses the JSON passed to the constructor rather than one rebuilt from the units.
		QueryInfo qi = new QueryInfo(getWordsJSON(), dql, this.displayStatement);
		result.add(qi);
	}

	private String wordsJSONOf(PhraseInfo[] pis) {
		// The units belong to the shared sentence, so every call first clears all their field
		// views and then adds only this combination's views. The JSON therefore reflects just the
		// query being built at the time of the call.
		Unit[] units = sentence.getUnits();
		for (Unit unit : units) {
			unit.clearFieldView();
		}

		for (PhraseInfo pi : pis) {
			pi.addFieldViewToUnit();
		}

		return SentenceParser.toWordsJSON(units);
	}

	/**
	 * Same as the array version, for the list gathered while a join query is built.
	 */
	private String wordsJSONOf(List<PhraseInfo> pis) {
		Unit[] units = sentence.getUnits();
		for (Unit unit : units) {
			unit.clearFieldView();
		}

		for (PhraseInfo pi : pis) {
			pi.addFieldViewToUnit();
		}

		return SentenceParser.toWordsJSON(units);
	}
}
