/*
 * Turns a parsed list of phrases into candidate DQL query strings, each added to the caller's list
 * as a QueryInfo with display text and, in most builders, a words JSON. analyze is the entry
 * point: it builds the display text before removing standalone aggregate phrases, classifies what
 * remains, and then hands off to one builder: top-N aggregation, aggregation over dimension
 * phrases, aggregation by field, or a plain detail listing. Builders that allow several readings
 * per phrase expand them with crossJoin and emit one query per combination. getWordJSON rewrites
 * the field views held by the sentence's shared units, so each words JSON must be taken right
 * after its query is built.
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
 * 短语组合分析
 *
 */
class PhraseAnalyzer {
	private SentenceParser sentence;
	private ArrayList<Phrase> phraseList;
	private String wordsJSON;
	private Table table;
	/**
	 * Phrases joined by generateDisplayString; every QueryInfo built here uses this text, and the
	 * summary query in listDetail appends an aggregate word to a local copy of it.
	 */
	private String displayStatement;
	/**
	 * First standalone AggrPhrase taken out of the list by checkUnmatchAggrPhrase; analyze only
	 * checks whether it is non-null, which sends the phrases to listAggrByField.
	 */
	private AggrPhrase unmatchAggrPhrase;

	/**
	 * 构造
	 * @param sentence 句子
	 * @param phraseList 短语列表
	 * @param wordsJSON JSON格式的单词列表
	 * @param table 查询的表
	 */
	public PhraseAnalyzer(SentenceParser sentence, ArrayList<Phrase> phraseList,
			String wordsJSON, Table table) {
		this.sentence = sentence;
		this.phraseList = phraseList;
		this.wordsJSON = wordsJSON;
		this.table = table;
	}
	
	/**
	 * 取句子
	 * @return
	 */
	public SentenceParser getSentence() {
		return this.sentence;
	}
	
	/**
	 * 取JSON格式的单词列表
	 * @return
	 */
	public String getWordsJSON() {
		return wordsJSON;
	}

	/**
	 * Aggregate word attached to field phrases that get turned into sums when no aggregate word
	 * was given.
	 */
	private AggrWord getDefaultSumWord() {
		return sentence.getLexicon().getDefaultAggrWord();
	}
	
	/**
	 * Removes every AggrPhrase from the phrase list and keeps the first one. An aggregate word
	 * whose type is not 1 raises a SearchException, so the removal stops at that phrase.
	 */
	private void checkUnmatchAggrPhrase() {
		ArrayList<Phrase> phraseList = this.phraseList;
		int size = phraseList.size();
		int i = 0;
		while (i < size) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof AggrPhrase) {
				AggrPhrase aggrPhrase = (AggrPhrase)phrase;
				AggrWord aggrWord = aggrPhrase.getAggrWord();
				if (aggrWord.getType() != 1) {
					MessageManager mm = ParseMessage.get();
					throw new SearchException(aggrWord.getName() + mm.getMessage("search.needFieldWord"));
				}
				if (unmatchAggrPhrase == null) {
					unmatchAggrPhrase = aggrPhrase;
				}
				// The index only moves forward when nothing is removed, because remove shifts
				// later items left: for [A, Agg, B], i stays at 1 after the removal and then sees
				// B.
				phraseList.remove(i);
				size--;
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Joins the phrase texts with a full-width comma. analyze calls it before
	 * checkUnmatchAggrPhrase, so removed aggregate phrases still show in the display text.
	 */
	private void generateDisplayString() {
		StringBuffer displayBuffer = new StringBuffer(256);
		for (Phrase phrase : phraseList) {
			if (displayBuffer.length() > 0) {
				displayBuffer.append('，');
			}
			displayBuffer.append(phrase.toString());
		}
		
		displayStatement = displayBuffer.toString();
	}
	
	/**
	 * 对短语列表进行分析，得到查询语句列表
	 * @param result 用于存放最后的查询语句列表
	 */
	public void analyze(List<QueryInfo> result) {
		// An empty phrase list adds nothing to result.
		if (phraseList.size() == 0) {
			return;
		}
		
		generateDisplayString();
		checkUnmatchAggrPhrase();
		
		boolean hasDim = false;
		boolean hasFieldDim = false;
		boolean hasTablePhrase = false;
		int aggrCount = 0;
		FieldPhrase topAggr = null;
		// Counts aggregates, both field phrases that carry an AggrPhrase and other phrases that
		// report isAggr, and records dimension and table phrases. Among field phrases whose
		// aggregate type is 3 or 4 (listTopAggr sorts ascending for 4, descending otherwise), the
		// first one is kept unless a later one's aggregate reports isTopAggr.
		for (Phrase phrase : phraseList) {
			phrase.checkValidity();
			if (phrase instanceof FieldPhrase) {
				FieldPhrase fieldPhrase = (FieldPhrase)phrase;
				AggrPhrase aggrPhrase = fieldPhrase.getAggrPhrase();
				if (aggrPhrase != null) {
					aggrCount++;
					int aggrType = aggrPhrase.getType();
					if (aggrType == 3 || aggrType == 4) {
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
			} else if (phrase.isAggr()) {
				aggrCount++;
			}
		}
		
		// A dimension phrase together with a dimensional field phrase yields no query at all.
		if (hasDim && hasFieldDim) {
			return;
		} else if (topAggr != null) {
			// A top aggregate only gives a query when it is the sole aggregate; with more
			// aggregates nothing is returned.
			if (topAggr.isTopAggr()) {
				if (aggrCount == 1) {
					// 返回top聚合
					listTopAggr(topAggr, result);
				}
				
				// 其他情况也是top在前提下才成立，所以直接结束
				return;
			} else if (hasTablePhrase && aggrCount == 1) {
				// 返回top聚合
				topAggr.getAggrPhrase().setCountParam("1");
				listTopAggr(topAggr, result);
				return;
			}
		}
		
		// Dimension phrases come first, then any aggregate, including one removed as unmatched;
		// otherwise a detail listing is built.
		if (hasDim) {
			listAggrOnDim(result);
		} else if (aggrCount > 0 || unmatchAggrPhrase != null) {
			listAggrByField(result);
		} else {
			listDetail(result);
		}
	}
	
	/**
	 * Cartesian product of the per-phrase reading lists, walked like an odometer with the last
	 * list changing fastest. For [[a1,a2],[b1,b2,b3]] it yields
	 * (a1,b1),(a1,b2),(a1,b3),(a2,b1),(a2,b2),(a2,b3). Each inner list needs at least one item
	 * because get(0) is read, and an empty outer list gives one empty array.
	 */
	private List<PhraseInfo[]> crossJoin(List<List<PhraseInfo>> lists) {
		int phraseCount = lists.size();
		
		List<?> []l = new List[phraseCount];
		lists.toArray(l);
		List<?> []piLists = l;
		int []counts = new int[phraseCount];
		int []seqs = new int[phraseCount];
		PhraseInfo []pis = new PhraseInfo[phraseCount];
		List<PhraseInfo[]> result = new ArrayList<PhraseInfo[]>();
		
		for (int i = 0; i < phraseCount; ++i) {
			counts[i] = piLists[i].size();
			seqs[i] = 0;
			pis[i] = (PhraseInfo)piLists[i].get(0);
		}
		
		// pis is reused across steps, so each combination is copied into a fresh array before it
		// is stored.
		PhraseInfo []dupArray = new PhraseInfo[phraseCount];
		System.arraycopy(pis, 0, dupArray, 0, phraseCount);
		result.add(dupArray);
		
		// Advance the rightmost position; on overflow reset it to its first item and carry left,
		// and after any successful step restart at the rightmost. The walk ends when the carry
		// passes index 0.
		for (int i = phraseCount - 1; i >= 0; ) {
			seqs[i]++;
			if (seqs[i] < counts[i]) {
				pis[i] = (PhraseInfo)piLists[i].get(seqs[i]);
				
				dupArray = new PhraseInfo[phraseCount];
				System.arraycopy(pis, 0, dupArray, 0, phraseCount);
				result.add(dupArray);
				i = phraseCount - 1;
			} else {
				seqs[i] = 0;
				pis[i] = (PhraseInfo)piLists[i].get(0);
				i--;
			}
		}
		
		return result;
	}
	
	/**
	 * Prefers the table word's display fields and falls back to its full field set. Each field is
	 * written as "exp as alias" with commas between, and with no fields at all "* " is written.
	 */
	private void addAllFields(Table table, StringBuffer dql) {
		TableWord tableWord = sentence.getLexicon().getTableWord(table);
		FieldView []fieldSet = tableWord.getDisplayFields();
		if (fieldSet == null || fieldSet.length == 0) {
			fieldSet = tableWord.getFieldSet();
		}
		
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
	 * With a fixed table only that table is used; otherwise the tables common to every phrase that
	 * names tables are used. Table phrases add no reading list. If field phrases are present, the
	 * columns come from the phrases; if not, all fields are selected; if only table phrases exist,
	 * a plain select of all fields is built.
	 */
	private void listDetail(List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		Lexicon lexicon = sentence.getLexicon();
		
		if (table != null) {
			TableWord tableWord = lexicon.getTableWord(table);
			boolean hasTableWord = false;
			boolean hasFieldPhrase = false;
			List<List<PhraseInfo>> lists = new ArrayList<List<PhraseInfo>>();
			for (Phrase phrase : phraseList) {
				if (phrase.isTablePhrase()) {
					hasTableWord = true;
				} else {
					List<PhraseInfo> list = phrase.toPhraseInfo(tableWord);
					
					lists.add(list);
					if (phrase instanceof FieldPhrase) {
						hasFieldPhrase = true;
					}
				}
			}
			
			if (lists.size() > 0) {
				List<PhraseInfo[]> pis = crossJoin(lists);
				if (hasFieldPhrase) {
					for (PhraseInfo[] piArray : pis) {
						listDetail(table, piArray, result);
					}
				} else {
					for (PhraseInfo[] piArray : pis) {
						listTableDetail(table, piArray, result);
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
			
			return;
		}
		
		Table []tableSet = null;
		for (Phrase phrase : phraseList) {
			Table []tables = phrase.getTableSet();
			if (tables != null) {
				// tableSet starts as null, and phrases without a table set do not narrow it; an
				// empty intersection ends with no query.
				tableSet = Analyzer.isect(tableSet, tables);
				if (tableSet.length == 0) {
					return;
				}
			}
		}
		
		// No phrase named any table, so there is nothing to query.
		if (tableSet == null) {
			return;
		}
		
		for (Table table : tableSet) {
			TableWord tableWord = lexicon.getTableWord(table);
			
			boolean hasTableWord = false;
			boolean hasFieldPhrase = false;
			List<List<PhraseInfo>> lists = new ArrayList<List<PhraseInfo>>();
			for (Phrase phrase : phraseList) {
				if (phrase.isTablePhrase()) {
					hasTableWord = true;
				} else {
					List<PhraseInfo> list = phrase.toPhraseInfo(tableWord);

					lists.add(list);
					if (phrase instanceof FieldPhrase) {
						hasFieldPhrase = true;
					}
				}
			}
			
			if (lists.size() > 0) {
				List<PhraseInfo[]> pis = crossJoin(lists);
				if (hasFieldPhrase) {
					for (PhraseInfo[] piArray : pis) {
						listDetail(table, piArray, result);
					}
				} else {
					for (PhraseInfo[] piArray : pis) {
						listTableDetail(table, piArray, result);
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
	 * Builds "select exp as alias,... from T where (f1)&&(f2)" from one combination. canAggr stays
	 * true only while every field reading's view is aggregatable, and if it is still true at the
	 * end a second, summed query is added.
	 */
	private void listDetail(Table table, PhraseInfo []pis, List<QueryInfo> result) {
		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");
		
		boolean isFirstField = true;
		boolean canAggr = true;
		for (PhraseInfo pi : pis) {
			// Once canAggr is false, later field readings are not checked.
			if (canAggr && pi.getType() == Phrase.TYPE_FIELD) {
				FieldView fieldView = pi.getFieldView();
				if (!fieldView.isAggrField()) {
					canAggr = false;
				}
			}
			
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
		String wordJSON = getWordJSON(pis);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
		
		// 聚合
		if (canAggr) {
			// The buffer is reused for the summed query: aggregatable fields become T.sum(exp) as
			// alias, the filters are repeated, and fields with a dimension are listed after " by
			// ".
			dqlBuffer.setLength(0);
			dqlBuffer.append("select ");
			isFirstField = true;
			for (PhraseInfo pi : pis) {
				if (pi.getType() == Phrase.TYPE_FIELD) {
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
			}
			
			// No field reading in this combination, so only the detail query is added.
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
					
					whereCount++;
					dqlBuffer.append('(');
					dqlBuffer.append(pi.getDql());
					dqlBuffer.append(')');
				}
			}
			
			int byCount = 0;
			for (PhraseInfo pi : pis) {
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
			AggrWord aggrWord = sentence.getLexicon().getDefaultAggrWord();
			String displayStatement = this.displayStatement;
			// The summary display gets the default aggregate word's name, or a fixed summary label
			// when the lexicon has none.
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
	 * Used when no field phrase is present: it selects all of the table's fields and applies only
	 * the filter readings.
	 */
	private void listTableDetail(Table table, PhraseInfo []pis, List<QueryInfo> result) {
		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");
		
		addAllFields(table, dqlBuffer);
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
		String wordJSON = getWordJSON(pis);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
	}
	
	/**
	 * Rewrites each plain field phrase in place: a phrase with dimension field views keeps only
	 * those, so it groups. A phrase without them is narrowed to its aggregatable views and given
	 * the default sum word. A phrase with neither is left unchanged.
	 */
	private void listAggrByField(List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		for (Phrase phrase : phraseList) {
			if (phrase instanceof FieldPhrase && !phrase.isAggr() && !phrase.isTablePhrase()) {
				FieldPhrase fieldPhrase = (FieldPhrase)phrase;
				FieldView []fieldSet = fieldPhrase.getFieldSet();
				FieldView []dimFieldSet = Analyzer.getDimFieldViews(fieldSet);
				if (dimFieldSet == null) {
					// 不是维字段，是不是可汇总的字段
					FieldView []aggrFieldSet = Analyzer.getAggrFieldViews(fieldSet);
					if (aggrFieldSet != null) {
						fieldPhrase.setFieldSet(aggrFieldSet);
						fieldPhrase.setAggrWord(getDefaultSumWord());
					}
				} else {
					// 如果有维，取其中的维作为分组字段
					fieldPhrase.setFieldSet(dimFieldSet);
				}
			}
		}
		
		Lexicon lexicon = sentence.getLexicon();
		TableWord tableWord = lexicon.getTableWord(table);
		List<List<PhraseInfo>> lists = new ArrayList<List<PhraseInfo>>();
		for (Phrase phrase : phraseList) {
			if (!phrase.isTablePhrase()) {
				List<PhraseInfo> list = phrase.toPhraseInfo(tableWord);
				// A phrase with no reading against this table drops the whole query set.
				if (list == null) {
					return;
				}
				
				lists.add(list);
			}
		}
		
		List<PhraseInfo[]> pis = crossJoin(lists);
		for (PhraseInfo[] piArray : pis) {
			listAggrByField(table, piArray, result);
		}
	}
	
	/**
	 * Shapes one combination as "select ... from T where (...) by ... having (...)". Aggregate and
	 * field readings become columns, non-aggregate filters go to where, non-aggregate dimension
	 * fields go to by (written with their DQL), and aggregate filters go to having.
	 */
	private void listAggrByField(Table table, PhraseInfo []pis, List<QueryInfo> result) {
		StringBuffer dqlBuffer = new StringBuffer(256);
		dqlBuffer.append("select ");
		
		boolean isFirstField = true;
		for (PhraseInfo pi : pis) {
			Phrase phrase = pi.getPhrase();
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
		
		int byCount = 0;
		for (PhraseInfo pi : pis) {
			if (!pi.isAggr() && pi.isDimField()) {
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
		String wordJSON = getWordJSON(pis);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
	}

	/**
	 * Requires a fixed table. It records each dimension phrase's dimension field and that field's
	 * table. Non-aggregate field phrases that resolve to those dimension tables become reference
	 * columns; every other one is turned into a default-sum aggregate, and the method gives up if
	 * that is not possible.
	 */
	private void listAggrOnDim(List<QueryInfo> result) {
		if (table == null) {
			return;
		}
		
		ArrayList<Phrase>	phraseList = this.phraseList;
		ArrayList<DimPhrase> dimPhraseList = new ArrayList<DimPhrase>();
		boolean containHaving = false;
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				dimPhraseList.add((DimPhrase)phrase);
			} else if (phrase.isHaving()) {
				containHaving = true;
			}
		}
		
		Table []dimTables;
		Field []dimFields;

		int dimCount = dimPhraseList.size();
		dimTables = new Table[dimCount];
		dimFields = new Field[dimCount];
		for (int i = 0; i < dimCount; ++i) {
			DimWord dimWord = dimPhraseList.get(i).getDimWord();
			dimFields[i] = dimWord.getDim();
			dimTables[i] = dimFields[i].getTable();
		}
		
		ArrayList<FieldPhrase>	aggrList = new ArrayList<FieldPhrase>();
		IntArrayList posList = new IntArrayList();
		int count = phraseList.size();
		StringBuffer dimFieldBuffer = null;
		for (int i = 0; i < count; ++i) {
			Phrase phrase = phraseList.get(i);
			if (phrase instanceof FieldPhrase && !phrase.isAggr()) {
				FieldPhrase fieldPhrase = (FieldPhrase)phrase;
				
				FieldView []fieldSet = fieldPhrase.getFieldSet();
				if (fieldSet == null) {
					continue;
				}
				
				// A field that hits a dimension table only adds a select column and is not
				// aggregated.
				String dimField = Analyzer.getDimTableFields(fieldSet, dimTables);
				if (dimField != null) {
					// 命中维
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
			
			// posList is kept parallel to aggrList: each aggregate appended here records the index
			// of the phrase that produced it. If phrase 2 adds two aggregates, 2 is added twice,
			// and later only the phrases before that index can filter that aggregate.
			phrase.getAggrPhrase(aggrList);
			int diff = aggrList.size() - posList.size();
			while (diff > 0) {
				posList.addInt(i);
				diff--;
			}
		}
		
		int aggrCount = aggrList.size();
		if (aggrCount == 0) {
			return;
		}
		
		List<List<PhraseInfo>> lists = new ArrayList<List<PhraseInfo>>();
		for (int i = 0; i < aggrCount; ++i) {
			FieldPhrase fieldPhrase = aggrList.get(i);
			List<PhraseInfo> list = fieldPhrase.toPhraseInfo();
			if (list == null) {
				return;
			}
			
			lists.add(list);
		}
		
		String having = null;
		String dimRefFields = null;
		if (dimFieldBuffer != null) {
			dimRefFields = dimFieldBuffer.toString();
		}
		
		// toHavingString depends on the readings chosen, so the having text is rebuilt for each
		// combination and the buffer is cleared afterwards.
		StringBuffer havingBuffer = containHaving ? new StringBuffer(32) : null;
		List<PhraseInfo[]> pis = crossJoin(lists);
		for (PhraseInfo[] piArray : pis) {
			if (containHaving) {
				for (Phrase phrase : phraseList) {
					if (phrase.isHaving()) {
						if (havingBuffer.length() > 0) {
							havingBuffer.append("&&");
						}
						
						havingBuffer.append('(');
						havingBuffer.append(phrase.toHavingString(piArray));
						havingBuffer.append(')');
					}
				}
				
				having = havingBuffer.toString();
				havingBuffer.setLength(0);
			}
			
			listAggrOnDim(piArray, posList, dimPhraseList, dimFields, dimRefFields, having, result);
		}
	}
	
	/**
	 * Builds one query of the form "select refs,aggs on D as dim,... from T1 [as a] where ... by
	 * ... union T2 ... having ...". phraseInfoList starts with one entry per dimension phrase in
	 * the same order, so index d matches dimPhraseList index d for setUnitFieldView. Any aggregate
	 * that cannot be placed drops the whole query.
	 */
	private void listAggrOnDim(PhraseInfo []aggrPhrases, IntArrayList posList,
			ArrayList<DimPhrase> dimPhraseList, Field []dimFields, String dimRefFields,
			String having, List<QueryInfo> result) {
		ArrayList<Phrase> phraseList = this.phraseList;
		int aggrCount = aggrPhrases.length;
		int dimCount = dimFields.length;
		ArrayList<AggrTable> tableList = new ArrayList<AggrTable>();
		ArrayList<PhraseInfo> phraseInfoList = new ArrayList<PhraseInfo>();
		
		for (DimPhrase dimPhrase : dimPhraseList) {
			PhraseInfo pi = new PhraseInfo(dimPhrase, null);
			phraseInfoList.add(pi);
		}
		
		for (int i = 0; i < aggrCount; ++i) {
			PhraseInfo aggrPhrase = aggrPhrases[i];
			
			// 不兼容或者过滤条件涉及到的字段不在同一个表，则需要另建一个聚合表
			phraseInfoList.add(aggrPhrase);
			FieldView aggrField = aggrPhrase.getFieldView();
			FieldView []fieldSet;
			
			// Aggregates without a field view take the count table's field set and use its first
			// field as the anchor for filters; the others need a field cluster.
			if (aggrField == null) {
				// count，找格子与其他字段计算
				fieldSet = aggrPhrase.getCountTable().getFieldSet();
				aggrField = fieldSet[0];
			} else {
				FieldCluster fieldCluster = aggrField.getFieldCluster();
				if (fieldCluster == null) {
					return;
				}
				
				fieldSet = fieldCluster.getFieldSet();
			}
			
			boolean isAdded = false;
			// An aggregate is first merged into an existing compatible aggregate table.
			for (AggrTable table : tableList) {
				if (table.isCompatible(aggrPhrase)) {
					table.addAggrPhrase(aggrPhrase);
					isAdded = true;
					break;
				}
			}
			
			if (isAdded) {
				continue;
			}
			
			// 试图全部命中
			String []byFields = new String[dimCount];
			int matchCount = 0;
			FIND_DIM:
			for (FieldView field : fieldSet) {
				Field dim = field.getDim();
				if (dim == null) {
					continue;
				}
				
				for (int d = 0; d < dimCount; ++d) {
					if (byFields[d] != null) {
						continue;
					}
					
					if (DQLUtils.canConvertTo(dim, dimFields[d])) {
						if (dim == dimFields[d]) {
							// 层次相同
							byFields[d] = field.getExpString();
						} else {
							// 找层次函数
							LevelFunction level = DQLUtils.getLevel(dim, dimFields[d]);
							byFields[d] = field.getExpString() + '#' + level.getName();
						}
						
						dimPhraseList.get(d).setUnitFieldView(phraseInfoList.get(d), field);
						matchCount++;
						if (matchCount == dimCount) {
							break FIND_DIM;
						}
						
						break;
					}
				}
			}
			
			// Every dimension must be matched, otherwise no query is built for this combination.
			if (matchCount < dimCount) {
				return;
			}
			
			// 找到，新建聚合表对象
			String where = null;
			int whereCount = 0;
			// Filters come only from phrases before this aggregate's position. The first stays
			// bare, the second wraps both in parentheses, and later ones append &&(...), giving a,
			// then (a)&&(b), then (a)&&(b)&&(c).
			int pos = posList.getInt(i);
			for (int p = 0; p < pos; ++p) {
				Phrase phrase = phraseList.get(p);
				PhraseInfo pi = phrase.toWhere(aggrField);
				if (pi != null) {
					phraseInfoList.add(pi);
					if (where == null) {
						where = pi.getDql();
					} else {
						if (whereCount == 1) {
							where = '(' + where + ')' + "&&" + '(' + pi.getDql() + ')';
						} else {
							where += "&&(" + pi.getDql() + ')';
						}
					}
					
					whereCount++;
				}
			}
			
			AggrTable aggrTable = new AggrTable(aggrPhrase, byFields, where);
			// The new table may still match an existing one now that its by-fields and where are
			// known, in which case only the aggregate is merged.
			for (AggrTable table : tableList) {
				if (table.isCompatible(aggrTable)) {
					table.addAggrPhrase(aggrPhrase);
					aggrTable = null;
					break;
				}
			}
			
			if (aggrTable != null) {
				tableList.add(aggrTable);
			}
		}
		
		int tableCount = tableList.size();
		// A later aggregate table on the same Table as an earlier one takes the nearest earlier
		// alias (or the table name) plus "_1": T, T, T become T, T_1, T_1_1.
		for (int t = 1; t < tableCount; ++t) {
			AggrTable aggrTable = tableList.get(t);
			Table table = aggrTable.getTable();
			for (int j = t - 1; j >= 0; --j) {
				AggrTable prev = tableList.get(j);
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

		// Dimension reference columns come first, then each table's aggregates in table order.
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
				
				fcount++;
				
				dqlBuffer.append(aggr.getFieldExp());
				dqlBuffer.append(" as ");
				dqlBuffer.append(aggr.getFieldAliasName());
			}
		}
		
		// Each dimension's table is named after its dimension phrase text in the on clause.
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
		for (int t = 0; t < tableCount; ++t) {
			AggrTable aggrTable = tableList.get(t);
			if (t > 0) {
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
			String []byFields = aggrTable.getByFields();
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
		// The words JSON covers the dimension, aggregate and filter readings collected above.
		String wordJSON = getWordJSON(phraseInfoList);
		QueryInfo qi = new QueryInfo(wordJSON, dql, displayStatement);
		result.add(qi);
	}
	
	/**
	 * Type 4 sorts ascending and anything else descending, and one query is built for each field
	 * view of the top phrase.
	 */
	private void listTopAggr(FieldPhrase topAggr, List<QueryInfo> result) {
		FieldView []fieldSet = topAggr.getFieldSet();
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
	 * Builds "select top N <all fields> from S where (...) by ... order by exp asc|desc" on the
	 * field's start table S. Every phrase that yields a filter for this field adds a where term.
	 */
	private void listTopAggr(FieldView topField, String count, String order, List<QueryInfo> result) {
		FieldCluster fieldCluster = topField.getFieldCluster();
		if (fieldCluster == null) {
			return;
		}
		
		ArrayList<Phrase> phraseList = this.phraseList;
		StringBuffer dqlBuffer = new StringBuffer(256);
		FieldView []clusterFields = fieldCluster.getFieldSet();
		Table table = topField.getStartTable();
		dqlBuffer.append("select top ");
		dqlBuffer.append(count);
		dqlBuffer.append(' ');
		addAllFields(table, dqlBuffer);
		dqlBuffer.append(" from ");
		dqlBuffer.append(table.getName());
		int whereCount = 0;
		for (Phrase phrase : phraseList) {
			PhraseInfo pi = phrase.toWhere(topField);
			if (pi == null) {
				continue;
			} else if (whereCount == 0) {
				dqlBuffer.append(" where ");
			} else {
				dqlBuffer.append("&& ");
			}
			
			dqlBuffer.append('(');
			dqlBuffer.append(pi.getDql());
			dqlBuffer.append(')');
			whereCount++;
		}
		
		int byCount = 0;
		// Grouping rules: a dimension phrase needs a cluster field with the same dimension, or one
		// that converts to it with a level function. A table phrase must name S as its first
		// table. A plain field phrase needs a dimension field starting at S. Any failure ends with
		// no query, and other phrases are skipped.
		PHRASE_LOOP:
		for (Phrase phrase : phraseList) {
			if (phrase instanceof DimPhrase) {
				Field dim = ((DimPhrase)phrase).getDim();
				
				for (FieldView field : clusterFields) {
					Field curDim = field.getDim();
					if (curDim == dim) {
						if (byCount == 0) {
							dqlBuffer.append(" by ");
						} else {
							dqlBuffer.append(',');
						}
						
						dqlBuffer.append(field.getExpString());
						byCount++;
						continue PHRASE_LOOP;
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
						continue PHRASE_LOOP;
					}
				}
				
				// 维在当前字段簇里找不到对应的字段
				return;
			} else if (phrase.isTablePhrase()) {
				Table []tableSet = phrase.getTableSet();
				// 表级短语只能限制很表
				if (tableSet[0] != table) {
					return;
				}
				
				continue;
			} else if (phrase instanceof FieldPhrase && !phrase.isAggr()) {
				FieldView []fieldSet = phrase.getFieldSet();
				
				for (FieldView field : fieldSet) {
					Table startTable = field.getStartTable();
					if (startTable != table || field.getDim() == null) {
						continue;
					}
					
					if (byCount == 0) {
						dqlBuffer.append(" by ");
					} else {
						dqlBuffer.append(',');
					}
					
					dqlBuffer.append(field.getExpString());
					byCount++;
					continue PHRASE_LOOP;
				}
				
				// 没有同表的维字段可作分组
				return;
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
	 * Clears the field views on every shared unit, lets each reading add its own, and then
	 * serializes the units. The result reflects only the readings passed in and is overwritten by
	 * the next call.
	 */
	private String getWordJSON(PhraseInfo []pis) {
		Unit []units = sentence.getUnits();
		for (Unit unit : units) {
			unit.clearFieldView();
		}
		
		for (PhraseInfo pi : pis) {
			pi.addFieldViewToUnit();
		}
		
		return SentenceParser.toWordsJSON(units);
	}
	
	/**
	 * Same as the array form, for the list built in listAggrOnDim.
	 */
	private String getWordJSON(List<PhraseInfo> pis) {
		Unit []units = sentence.getUnits();
		for (Unit unit : units) {
			unit.clearFieldView();
		}
		
		for (PhraseInfo pi : pis) {
			pi.addFieldViewToUnit();
		}
		
		return SentenceParser.toWordsJSON(units);
	}
}
