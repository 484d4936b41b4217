/*
 * Builds a prepared Lexicon for query search from a configuration of twelve lists of words and
 * word configs, and reads and writes that configuration as JSON. prepare links the pieces
 * together: measure words to their schemas, field views to table words, measure words and field
 * clusters, and field sets to const and relation words. It then groups every word by identical
 * name and buckets the groups by name length into the lexicon's word arrays. splitWordList turns a
 * comma-separated name into one word copy per name, both in prepare and in getWordList. The JSON
 * constructor and toJSONString use the same twelve keys, and deepClone copies each list element by
 * element.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LevelFunction;
import com.quatafen.dm.query.metadata.LevelFunctionList;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every list field starts null and stays null unless a setter or the JSON constructor fills it.
 * prepare, getWordList and deepClone skip a null list.
 */
public class LexiconConfig extends IJSONObject implements ICloneable {
	private List<MeasureSchemaConfig> measureSchemaConfigList;
	private List<FieldViewConfig> fieldViewConfigList;
	private List<TableWord> tableWordList;
	private List<FieldWord> fieldWordList;
	private List<DimConfig> dimConfigList;
	private List<RelationWord> relationWordList;
	private List<SortWord> sortWordList;
	private List<VerbWord> verbWordList;
	private List<AggrWord> aggrWordList;
	private List<ConjWord> conjWordList;
	private List<MacroWord> macroWordList;
	private List<UselessWord> uselessWordList;

	/**
	 * A word name holding this separator, such as "sales,revenue", is expanded by splitWordList
	 * into one cloned word per part.
	 */
	public final static String WORD_SEP = ",";

	/**
	 * The constructor reads each list under one of these keys, and toJSONString writes each list
	 * back under the same key.
	 */
	private static final String KEY_MEASURE_SCHEMA_CONFIG_LIST = "measureSchemaConfigList";
	private static final String KEY_FIELD_VIEW_CONFIG_LIST = "fieldViewConfigList";
	private static final String KEY_DIM_CONFIG_LIST = "dimConfigList";
	private static final String KEY_TABLE_WORD_LIST = "tableWordList";
	private static final String KEY_FIELD_WORD_LIST = "fieldWordList";
	private static final String KEY_RELATION_WORD_LIST = "relationWordList";
	private static final String KEY_VERB_WORD_LIST = "verbWordList";
	private static final String KEY_AGGR_WORD_LIST = "aggrWordList";
	private static final String KEY_CONJ_WORD_LIST = "conjWordList";
	private static final String KEY_MACRO_WORD_LIST = "macroWordList";
	private static final String KEY_USELESS_WORD_LIST = "uselessWordList";
	private static final String KEY_SORT_WORD_LIST = "sortWordList";

	public LexiconConfig() {
	}

	public List<MeasureSchemaConfig> getMeasureSchemaConfigList() {
		return this.measureSchemaConfigList;
	}

	public void setMeasureSchemaConfigList(List<MeasureSchemaConfig> measureSchemaConfigList) {
		this.measureSchemaConfigList = measureSchemaConfigList;
	}

	public List<FieldViewConfig> getFieldViewConfigList() {
		return this.fieldViewConfigList;
	}

	public void setFieldViewConfigList(List<FieldViewConfig> fieldViewConfigList) {
		this.fieldViewConfigList = fieldViewConfigList;
	}

	public List<TableWord> getTableWordList() {
		return this.tableWordList;
	}

	public void setTableWordList(List<TableWord> tableWordList) {
		this.tableWordList = tableWordList;
	}

	public List<FieldWord> getFieldWordList() {
		return this.fieldWordList;
	}

	public void setFieldWordList(List<FieldWord> fieldWordList) {
		this.fieldWordList = fieldWordList;
	}

	public List<DimConfig> getDimConfigList() {
		return this.dimConfigList;
	}

	public void setDimConfigList(List<DimConfig> dimConfigList) {
		this.dimConfigList = dimConfigList;
	}

	public List<RelationWord> getRelationWordList() {
		return this.relationWordList;
	}

	public void setRelationWordList(List<RelationWord> relationWordList) {
		this.relationWordList = relationWordList;
	}

	public List<SortWord> getSortWordList() {
		return this.sortWordList;
	}

	public void setSortWordList(List<SortWord> sortWordList) {
		this.sortWordList = sortWordList;
	}

	public List<VerbWord> getVerbWordList() {
		return this.verbWordList;
	}

	public void setVerbWordList(List<VerbWord> verbWordList) {
		this.verbWordList = verbWordList;
	}

	public List<AggrWord> getAggrWordList() {
		return this.aggrWordList;
	}

	public void setAggrWordList(List<AggrWord> aggrWordList) {
		this.aggrWordList = aggrWordList;
	}

	public List<ConjWord> getConjWordList() {
		return this.conjWordList;
	}

	public void setConjWordList(List<ConjWord> conjWordList) {
		this.conjWordList = conjWordList;
	}

	public List<MacroWord> getMacroWordList() {
		return this.macroWordList;
	}

	public void setMacroWordList(List<MacroWord> macroWordList) {
		this.macroWordList = macroWordList;
	}

	public List<UselessWord> getUselessWordList() {
		return this.uselessWordList;
	}

	public void setUselessWordList(List<UselessWord> uselessWordList) {
		this.uselessWordList = uselessWordList;
	}

	/**
	 * prepare changes the config's own objects in place, not copies: field views, clusters, dim
	 * and const words, and any word whose name did not split. Call deepClone first if this config
	 * must stay unchanged. The order of steps matters. Measure words are linked before field views
	 * so that each field view can find its measure word. Field views are prepared before table,
	 * field, const and relation words, because those words take their field sets from the field
	 * views.
	 */
	public Lexicon prepare(LogicMetaData lmd) {
		Lexicon lexicon = new Lexicon();
		lexicon.setLogicMetaData(lmd);
		List<Word> wordList = new ArrayList();
		List<MeasureWord> measureWordList = new ArrayList();
		if (this.measureSchemaConfigList != null) {
			Iterator<MeasureSchemaConfig> mscIt = this.measureSchemaConfigList.iterator();

			while (mscIt.hasNext()) {
				MeasureSchemaConfig msc = mscIt.next();
				MeasureSchema ms = msc.getMeasureSchema();
				// The schema's field list is cleared so that it holds only the field views linked
				// by this call. If it were not cleared, calling prepare again on the same config
				// would append the same field views a second time at the later add.
				ms.setFieldList(null);
				List<MeasureWord> mwl = msc.getMeasureWordList();
				// The schema is attached after splitting, so every clone made from a
				// comma-separated name gets it too.
				mwl = (List<MeasureWord>) splitWordList(mwl);
				if (mwl != null) {
					Iterator<MeasureWord> mwIt = mwl.iterator();

					while (mwIt.hasNext()) {
						MeasureWord mw = mwIt.next();
						mw.setMeasureSchema(ms);
						measureWordList.add(mw);
					}
				}
			}
		}

		// Table words are split once here and the same list is used twice: field views look up
		// their table word in it, and the table-word loop below prepares it. Both therefore see
		// the same objects.
		List<TableWord> tws = (List<TableWord>) splitWordList(this.tableWordList);
		List<FieldView> fieldViewList = new ArrayList();
		List<FieldCluster> fieldClusterList = new ArrayList();
		Map<String, FieldView[]> tableFieldMap = new HashMap();
		Map<Integer, List<FieldView>> typeFieldMap = new HashMap();
		if (this.fieldViewConfigList != null) {
			// Sequence numbers run on across all configs. If the first config has three fields
			// they get 1, 2 and 3, and the next config's first field gets 4.
			int fvSeq = 1;
			for (FieldViewConfig fvc : this.fieldViewConfigList) {
				List<FieldView> fvl = fvc.getFieldList();
				List<FieldCluster> fcl = fvc.getFieldClusterList();
				String tableName = fvc.getTableName();
				FieldCluster defaultFieldCluster = new FieldCluster();
				if (fvl != null) {
					defaultFieldCluster.setFieldList(new ArrayList());
					// The lookup is by table name and returns the first match. If a table word was
					// split into clones, the first clone is the one attached.
					TableWord tw = this.findTableWord(tws, tableName);

					for (FieldView fv : fvl) {
						fv.setTableWord(tw);
						fv.setSeq(fvSeq);
						++fvSeq;
						fv.prepare(lmd);

						fieldViewList.add(fv);
						// Only field views with a non-default data type are collected per type.
						// These per-type lists later give typed relation words their field and
						// table sets.
						if (fv.getDataType() != Lexicon.DATATYPE_DEFAULT) {
							List<FieldView> typeFieldList = typeFieldMap.get(fv.getDataType());
							if (typeFieldList == null) {
								typeFieldList = new ArrayList<FieldView>();
								typeFieldMap.put(fv.getDataType(), typeFieldList);
							}
							typeFieldList.add(fv);
						}
						defaultFieldCluster.getFieldList().add(fv);
						// The measure word is matched by exact name against all measure words
						// gathered above. A field view whose name matches none gets null and is
						// not added to any schema.
						MeasureWord measureWord = findMeasureWord(measureWordList, fv.getMeasureWordName());
						fv.setMeasureWord(measureWord);
						if (measureWord != null) {
							List<FieldView> measureFieldList = measureWord.getMeasureSchema().getFieldList();
							if (measureFieldList == null) {
								measureFieldList = new ArrayList<FieldView>();
								// The list is created on first use because every schema's list was
								// reset to null at the start.
								measureWord.getMeasureSchema().setFieldList(measureFieldList);
							}
							measureFieldList.add(fv);
						}
					}
					// The map is keyed by the config's table name. A later config with the same
					// table name replaces the earlier entry.
					tableFieldMap.put(tableName, fvl.toArray(new FieldView[fvl.size()]));
					defaultFieldCluster.fieldSet = Analyzer.sort(defaultFieldCluster.getFieldList());
				}

				List<String> clusterFields = new ArrayList<String>();
				if (fcl != null) {
					for (FieldCluster fc : fcl) {
						List<String> fieldIDList = fc.getFieldIDList();
						// Cluster field IDs are resolved only against this config's own field
						// views. When this config has no field views, findFieldViews returns null
						// and the cluster gets a null field list.
						List<FieldView> fcvl = this.findFieldViews(fvl, fieldIDList);
						fc.setFieldList(fcvl);
						fc.prepare();
						fieldClusterList.add(fc);
						if (fieldIDList != null) {
							clusterFields.addAll(fieldIDList);
						}
					}
				}
				
				// Fields named by no explicit cluster of this config fall into the default
				// cluster. For example, with fields f1, f2 and f3 and one cluster listing f2, only
				// f1 and f3 get the default cluster. The default cluster is never added to
				// fieldClusterList, so verb words cannot refer to it by ID.
				if ( fvl != null ) {
					for (FieldView fv : fvl) {
						if ( !clusterFields.contains(fv.getId()) ) 
							fv.setFieldCluster(defaultFieldCluster);
					}
				}
			}
		}

		// Measure words are prepared only now, after every field view has been appended to its
		// schema, so that each schema's field list is complete.
		if (measureWordList != null) {
			Iterator<MeasureWord> mwIt = measureWordList.iterator();

			while (mwIt.hasNext()) {
				MeasureWord measureWord = mwIt.next();
				measureWord.prepare(lmd);
			}
		}

		// The sort puts longer names first: "revenue" (7) comes before "cost" (4). Equal lengths
		// compare as 0, and Collections.sort is stable, so names of the same length keep their
		// gathered order. A null element sorts ahead of the others.
		Collections.sort(measureWordList, new Comparator<MeasureWord>() {
			public int compare(MeasureWord w1, MeasureWord w2) {
				if (w1 == null)
					return -1;
				if (w2 == null)
					return 1;

				String n1 = w1.getName();
				String n2 = w2.getName();
				if (n1.length() == n2.length())
					return 0;

				return n1.length() > n2.length() ? -1 : 1;
			}
		});

		lexicon.setMeasureWordList(measureWordList);
		if (tws != null) {
			Iterator<TableWord> twIt = tws.iterator();

			while (twIt.hasNext()) {
				TableWord tw = twIt.next();
				String tableName = tw.getTableName();
				// The Table comes from the metadata by name and is null when lmd or the name is
				// null. fieldSet is null when no field view config named this table.
				Table table = this.findTable(lmd, tableName);
				tw.setTable(table);
				tw.fieldSet = tableFieldMap.get(tableName);
				tw.prepare(lmd);
				// Only the first table word for a given Table is registered in the lexicon's table
				// map. Later words for the same table, such as split clones, still go into the
				// word list.
				if (lexicon.getTableWord(table) == null)
					lexicon.putTableWord(table, tw);

				wordList.add(tw);
			}
		}

		if (this.fieldWordList != null) {
			List<FieldWord> fws = (List<FieldWord>) splitWordList(this.fieldWordList);
			for (FieldWord fw : fws) {
				// Field words resolve their IDs against the field views of all configs, unlike
				// clusters, which look only within their own config. A field word with a null ID
				// list gets a null field list.
				List<FieldView> fvl = this.findFieldViews(fieldViewList, fw.getFieldIDList());
				fw.setFieldList(fvl);
				fw.prepare(lmd);
				wordList.add(fw);
			}
		}
		
		if (this.dimConfigList != null) {
			for ( DimConfig dc : dimConfigList ) {
				// Dim words and const words are taken as configured and are not split on the
				// separator.
				List<DimWord> dwl = dc.getDimWordList();
				if ( dwl != null ) {
					for ( DimWord dw : dwl ) {
						dw.prepare(lmd);
						wordList.add(dw);
					}
				}
				List<ConstWord> cwl = dc.getConstWordList();
				if ( cwl != null ) {
					for ( ConstWord cw : cwl ) {
						// The dim name is set before prepare, and getDim is read only after
						// prepare. Keep this order when changing the loop.
						cw.setDimName(dc.getDimName());
						cw.prepare(lmd);
						// The field set takes the field views whose field is the dim itself or the
						// source dim of one of its level functions. It is null only when the dim
						// is null, and tableSet follows it.
						cw.fieldSet = findFieldViewsByDim(fieldViewList, cw.getDim());
						cw.tableSet = cw.fieldSet == null ? null : Analyzer.getTableSet(cw.fieldSet);
						wordList.add(cw);
					}
				}
			}
		}

		List<RelationWord> splitRelationWordList = null;
		if (this.relationWordList != null) {
			// Field and table sets are built per data type only when relation words exist. A
			// relation word whose type has no field views gets null sets from the map lookups,
			// just as a default-typed word does.
			Map<Integer, FieldView[]> fieldSetMap = new HashMap<Integer, FieldView[]>();
			Map<Integer, Table[]> tableSetMap = new HashMap<Integer, Table[]>();
			for ( Integer i : typeFieldMap.keySet() ) {
				int type = i.intValue();
				List<FieldView> fieldList = typeFieldMap.get(type);
				if ( fieldList == null || fieldList.isEmpty() ) continue;
				FieldView[] fieldSet = Analyzer.sort(fieldList);
				Table[] tableSet = Analyzer.getTableSet(fieldSet);
				fieldSetMap.put(type, fieldSet);
				tableSetMap.put(type, tableSet);
			}
			splitRelationWordList = (List<RelationWord>) splitWordList(this.relationWordList);
			for (RelationWord rw : splitRelationWordList) {
				if ( rw.getDataType() != Lexicon.DATATYPE_DEFAULT ) {
					rw.fieldSet = fieldSetMap.get(rw.getDataType());
					rw.tableSet = tableSetMap.get(rw.getDataType());
				} else {
					rw.fieldSet = null;
					rw.tableSet = null;
				}
				rw.prepare(lmd);
				wordList.add(rw);
			}
		}

		if (this.sortWordList != null) {
			List<SortWord> sws = (List<SortWord>) splitWordList(this.sortWordList);
			for (SortWord sw : sws) {
				sw.prepare(lmd);
				wordList.add(sw);
			}
		}

		List<VerbWord> vwl;
		if (this.verbWordList != null) {
			vwl = (List<VerbWord>) splitWordList(this.verbWordList);
			for (VerbWord vw : vwl) {
				// Verb words resolve their cluster IDs against the explicit clusters of all
				// configs. A null ID list gives a null cluster list.
				List<FieldCluster> fcl = this.findFieldClusters(fieldClusterList, vw.getFieldClusterIDList());
				vw.setFieldClusterList(fcl);
				vw.prepare(lmd);
				wordList.add(vw);
			}
		}

		List<AggrWord> splitAggrWordlist = null;
		if (this.aggrWordList != null) {
			splitAggrWordlist = (List<AggrWord>) this.splitWordList(this.aggrWordList);
			// Aggregate, conjunction and macro words are split but not prepared here. Useless
			// words below are neither split nor prepared.
			wordList.addAll(splitAggrWordlist);
		}

		List<ConjWord> splitConjWordList = null;
		if (this.conjWordList != null) {
			splitConjWordList = (List<ConjWord>) this.splitWordList(this.conjWordList);
			wordList.addAll(splitConjWordList);
		}

		List<MacroWord> mwl;
		if (this.macroWordList != null) {
			mwl = (List<MacroWord>) this.splitWordList(this.macroWordList);
			wordList.addAll(mwl);
		}

		if (this.uselessWordList != null) {
			wordList.addAll(this.uselessWordList);
		}

		// Words are grouped by exact name, so a table word and a field word both named "sales"
		// form one group of two.
		Map<String, List<Word>> sameWordMap = new HashMap<String, List<Word>>();
		Iterator<Word> wordIt = wordList.iterator();
		int m = 0;
		Word word;
		while (wordIt.hasNext()) {
			word = wordIt.next();
			String wordName = word.getName();
			List<Word> sameNameWords = (List) sameWordMap.get(wordName);
			if (sameNameWords != null) {
				sameNameWords.add(word);
			} else {
				sameNameWords = new ArrayList<Word>();
				sameNameWords.add(word);
				sameWordMap.put(wordName, sameNameWords);
			}
		}

		// group the words by name length
		Map<Integer, List<WordGroup>> gwl = new HashMap();
		int maxLength = 0;
		Iterator<String> nameIt = sameWordMap.keySet().iterator();

		while (nameIt.hasNext()) {
			String wordName = nameIt.next();
			List<Word> gws = (List) sameWordMap.get(wordName);
			if (gws != null) {
				// The bucket length comes from the group's own word name. That group of two named
				// "sales" goes into the bucket for length 5.
				WordGroup wg = new WordGroup((Word[]) gws.toArray(new Word[gws.size()]));
				wordName = wg.getWordName();
				m = wordName.length();
				maxLength = Math.max(m, maxLength);
				List<WordGroup> wgl = (List) gwl.get(Integer.valueOf(m));
				if (wgl != null) {
					wgl.add(wg);
				} else {
					wgl = new ArrayList<WordGroup>();
					wgl.add(wg);
					gwl.put(m, wgl);
				}
			}
		}

		// The array is sized maxLength + 1 so that the index equals the name length. For names
		// "sum" and "sales", the array has length 6, only indexes 3 and 5 are filled, and the rest
		// stay null. Only lengths 1 to maxLength are copied, so index 0 is always null.
		WordGroup[][] wordArrays = new WordGroup[maxLength + 1][];

		for (int i = 1; i <= maxLength; ++i) {
			List<WordGroup> wgl = (List) gwl.get(Integer.valueOf(i));
			if (wgl != null) {
				// Each bucket is ordered by WordGroup's natural ordering.
				Collections.sort(wgl);
				wordArrays[i] = (WordGroup[]) wgl.toArray(new WordGroup[wgl.size()]);
			}
		}

		lexicon.setWordArrays(wordArrays);
		// The default aggregate word is the first split aggregate word of type 1. If there is
		// none, it is never set.
		if (splitAggrWordlist != null) {
			for ( AggrWord aw : splitAggrWordlist ) {
				if ( aw.getType() == 1 ) {
					lexicon.setDefaultAggrWord(aw);
					break;
				}
			}
		}

		// The equal relation word is the first split relation word that reports isEqualRelation.
		// If there is none, it is never set.
		if (splitRelationWordList != null) {
			for ( RelationWord rw : splitRelationWordList ) {
				if ( rw.isEqualRelation() ) {
					lexicon.setEqualRelationWord(rw);
					break;
				}
			}
		}

		if (splitConjWordList != null) {
			for ( ConjWord cw : splitConjWordList ) {
				// the first conjunction with relation 0 is the default one
				if ( cw.getRelation() == 0 ) {
					lexicon.setConjWord(cw);
					break;
				}
			}
		}

		// lexicon.prepare runs last, after the word arrays and all default words have been set.
		lexicon.prepare();
		return lexicon;
	}

	/**
	 * A null input returns null. Each word whose name has two or more comma-separated parts is
	 * replaced by one deep clone per part, while other words are kept as they are. A word with a
	 * null name is not copied into the new list. The new list is returned only when it is longer
	 * than the input; otherwise the input list itself is returned. For ["a,b", "c"], the new list
	 * holds clones "a" and "b" plus the original "c", which is three items against two, so the new
	 * list is returned.
	 */
	public static List<? extends Word> splitWordList(List<? extends Word> words) {
		if (words != null) {
			List<Word> splitWordList = new ArrayList();
			Iterator<? extends Word> it = words.iterator();

			// The outer loop runs once: the inner loop drains the iterator and the break always
			// follows.
			while (true) {
				while (it.hasNext()) {
					Word word = (Word) it.next();
					String name = word.getName();
					if (name != null) {
						String[] namesArr = name.split(WORD_SEP);
						if (namesArr.length > 1) {
							for (int i = 0; i < namesArr.length; ++i) {
								String subName = namesArr[i];
								Word subWord = (Word) word.deepClone();
								subWord.setName(subName);
								splitWordList.add(subWord);
							}
						} else {
							splitWordList.add(word);
						}
					}
				}

				if (splitWordList.size() > words.size()) {
					words = splitWordList;
				}
				break;
			}
		}

		return words;
	}

	/**
	 * Returns the first word whose name equals wordName exactly, or null when either argument is
	 * null or nothing matches.
	 */
	private MeasureWord findMeasureWord(List<MeasureWord> wordList, String wordName) {
		if (wordList != null && wordName != null) {
			Iterator<MeasureWord> it = wordList.iterator();

			MeasureWord w;
			do {
				if (!it.hasNext()) {
					return null;
				}

				w = it.next();
			} while (!wordName.equals(w.getName()));

			return w;
		} else {
			return null;
		}
	}

	/**
	 * Returns the first table word whose table name matches, or null when either argument is null
	 * or nothing matches.
	 */
	private TableWord findTableWord(List<TableWord> tws, String tableName) {
		if (tws != null && tableName != null) {
			Iterator<TableWord> it = tws.iterator();

			TableWord tw;
			do {
				if (!it.hasNext()) {
					return null;
				}

				tw = it.next();
			} while (!tableName.equals(tw.getTableName()));

			return tw;
		} else {
			return null;
		}
	}

	/**
	 * Returns null without a lookup when the metadata or the name is null.
	 */
	private Table findTable(LogicMetaData lmd, String tableName) {
		return lmd != null && tableName != null ? lmd.getTableByName(tableName) : null;
	}

	/**
	 * Returns null when either list is null. Otherwise it keeps the order of fvl, not of the ID
	 * list, and returns an empty list when nothing matches. A repeated ID does not add a field
	 * view twice.
	 */
	private List<FieldView> findFieldViews(List<FieldView> fvl, List<String> fvidl) {
		List<FieldView> fvList = new ArrayList();
		if (fvl != null && fvidl != null) {
			Iterator<FieldView> it = fvl.iterator();

			while (it.hasNext()) {
				FieldView fv = it.next();
				if (fvidl.contains(fv.getId())) {
					fvList.add(fv);
				}
			}

			return fvList;
		} else {
			return null;
		}
	}

	/**
	 * Behaves like findFieldViews, matching clusters by ID instead: null for a null input, order
	 * taken from fcl, and an empty list when nothing matches.
	 */
	private List<FieldCluster> findFieldClusters(List<FieldCluster> fcl, List<String> fcidl) {
		List<FieldCluster> fcList = new ArrayList();
		if (fcl != null && fcidl != null) {
			Iterator<FieldCluster> it = fcl.iterator();

			while (it.hasNext()) {
				FieldCluster fc = it.next();
				if (fcidl.contains(fc.getId())) {
					fcList.add(fc);
				}
			}

			return fcList;
		} else {
			return null;
		}
	}

	private FieldView[] findFieldViewsByDim(List<FieldView> fvl, Field dim) {
		if (fvl != null && dim != null) {
			List<Field> dimList = new ArrayList<Field>();
			dimList.add(dim);
			// The search set is the dim plus the source dim of each of its level functions. A
			// level function without a source dim adds nothing.
			LevelFunctionList levelRefList = dim.getLevelFunctionRefList();
			if ( levelRefList != null ) {
				for (int i = 0; i < levelRefList.size(); ++i) {
					LevelFunction level = levelRefList.get(i);
					Field srcDim = level.getSrcDim();
					if ( srcDim != null ) dimList.add(srcDim);
				}
			}
			List<FieldView> fvList = new ArrayList<FieldView>();
			for (FieldView fv : fvl) {
				// Matching uses List.contains, so it depends on Field.equals.
				if (dimList.contains(fv.getField())) {
					fvList.add(fv);
				}
			}
			return fvList.toArray(new FieldView[fvList.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Returns a flat list without preparing or linking anything. Table, field, relation, sort,
	 * verb, aggregate, conjunction, macro and measure words are split the same way as in prepare.
	 * Dim, const and useless words are added unsplit. Measure words come last, and a null measure
	 * schema config is skipped.
	 */
	public ArrayList<Word> getWordList() {
		ArrayList<Word> wordList = new ArrayList();
		if (this.tableWordList != null) {
			List<? extends Word> tws = this.splitWordList(this.tableWordList);
			wordList.addAll(tws);
		}

		if (this.fieldWordList != null) {
			List<? extends Word> fws = this.splitWordList(this.fieldWordList);
			wordList.addAll(fws);
		}

		if (this.dimConfigList != null) {
			for (int i = 0; i < this.dimConfigList.size(); ++i) {
				DimConfig dc = (DimConfig) this.dimConfigList.get(i);
				if (dc.getDimWordList() != null) {
					wordList.addAll(dc.getDimWordList());
				}
				if ( dc.getConstWordList() != null ) {
					List<ConstWord> cwl = dc.getConstWordList();
					for ( ConstWord cw : cwl ) {
						// The dim name is written onto the config's own const words here too, as
						// prepare does.
						cw.setDimName(dc.getDimName());
					}
					wordList.addAll(cwl);
				}
			}
		}

		if (this.relationWordList != null) {
			List<? extends Word> rws = this.splitWordList(this.relationWordList);
			wordList.addAll(rws);
		}

		if (this.sortWordList != null) {
			List<? extends Word> sws = this.splitWordList(this.sortWordList);
			wordList.addAll(sws);
		}
		
		if (this.verbWordList != null) {
			List<? extends Word> vws = this.splitWordList(this.verbWordList);
			wordList.addAll(vws);
		}

		if (this.aggrWordList != null) {
			List<? extends Word> aws = this.splitWordList(this.aggrWordList);
			wordList.addAll(aws);
		}

		if (this.conjWordList != null) {
			List<? extends Word> cws = this.splitWordList(this.conjWordList);
			wordList.addAll(cws);
		}

		if (this.macroWordList != null) {
			List<? extends Word> mws = this.splitWordList(this.macroWordList);
			wordList.addAll(mws);
		}

		if (this.uselessWordList != null) {
			wordList.addAll(this.uselessWordList);
		}

		if (this.measureSchemaConfigList != null) {
			for (MeasureSchemaConfig config : this.measureSchemaConfigList) {
				if (config != null && config.getMeasureWordList() != null) {
					List<MeasureWord> mws = (List<MeasureWord>) splitWordList(config.getMeasureWordList());
					wordList.addAll(mws);
				}
			}
		}

		return wordList;
	}

	/**
	 * Names come in the same order as getWordList and can repeat, for example when two kinds of
	 * word share a name.
	 */
	public ArrayList<String> getWordNames() {
		List<Word> wordList = this.getWordList();
		ArrayList<String> wordNames = new ArrayList();
		Iterator<Word> it = wordList.iterator();

		while (it.hasNext()) {
			Word word = (Word) it.next();
			wordNames.add(word.getName());
		}

		return wordNames;
	}

	@SuppressWarnings("unchecked")
	public Object deepClone() {
		LexiconConfig lc = new LexiconConfig();
		if (this.measureSchemaConfigList != null) {
			List<MeasureSchemaConfig> cloneList = new ArrayList<MeasureSchemaConfig>();
			for (MeasureSchemaConfig config : this.measureSchemaConfigList) {
				cloneList.add((MeasureSchemaConfig) config.deepClone());
			}
			lc.setMeasureSchemaConfigList((List<MeasureSchemaConfig>) cloneList);
		}

		if (this.fieldViewConfigList != null) {
			List<FieldViewConfig> cloneList = new ArrayList<FieldViewConfig>();
			for (FieldViewConfig config : this.fieldViewConfigList) {
				cloneList.add((FieldViewConfig) config.deepClone());
			}
			lc.setFieldViewConfigList((List<FieldViewConfig>) cloneList);
		}

		if (this.dimConfigList != null) {
			List<DimConfig> cloneList = new ArrayList<DimConfig>();
			for (DimConfig config : this.dimConfigList) {
				cloneList.add((DimConfig) config.deepClone());
			}
			lc.setDimConfigList((List<DimConfig>) cloneList);
		}

		if (this.tableWordList != null) {
			List<TableWord> cloneList = new ArrayList<TableWord>();
			for (TableWord word : this.tableWordList) {
				cloneList.add((TableWord) word.deepClone());
			}
			lc.setTableWordList((List<TableWord>) cloneList);
		}

		if (this.fieldWordList != null) {
			List<FieldWord> cloneList = new ArrayList<FieldWord>();
			for (FieldWord word : this.fieldWordList) {
				cloneList.add((FieldWord) word.deepClone());
			}
			lc.setFieldWordList((List<FieldWord>) cloneList);
		}

		if (this.relationWordList != null) {
			List<RelationWord> cloneList = new ArrayList<RelationWord>();
			for (RelationWord word : this.relationWordList) {
				cloneList.add((RelationWord) word.deepClone());
			}
			lc.setRelationWordList((List<RelationWord>) cloneList);
		}

		if (this.sortWordList != null) {
			List<SortWord> cloneList = new ArrayList<SortWord>();
			for (SortWord word : this.sortWordList) {
				cloneList.add((SortWord) word.deepClone());
			}
			lc.setSortWordList((List<SortWord>) cloneList);
		}

		if (this.verbWordList != null) {
			List<VerbWord> cloneList = new ArrayList<VerbWord>();
			for (VerbWord word : this.verbWordList) {
				cloneList.add((VerbWord) word.deepClone());
			}
			lc.setVerbWordList((List<VerbWord>) cloneList);
		}

		if (this.aggrWordList != null) {
			List<AggrWord> cloneList = new ArrayList<AggrWord>();
			for (AggrWord word : this.aggrWordList) {
				cloneList.add((AggrWord) word.deepClone());
			}
			lc.setAggrWordList((List<AggrWord>) cloneList);
		}

		if (this.conjWordList != null) {
			List<ConjWord> cloneList = new ArrayList<ConjWord>();
			for (ConjWord word : this.conjWordList) {
				cloneList.add((ConjWord) word.deepClone());
			}
			lc.setConjWordList((List<ConjWord>) cloneList);
		}

		if (this.macroWordList != null) {
			List<MacroWord> cloneList = new ArrayList<MacroWord>();
			for (MacroWord word : this.macroWordList) {
				cloneList.add((MacroWord) word.deepClone());
			}
			lc.setMacroWordList((List<MacroWord>) cloneList);
		}

		if (this.uselessWordList != null) {
			List<UselessWord> cloneList = new ArrayList<UselessWord>();
			for (UselessWord word : this.uselessWordList) {
				cloneList.add((UselessWord) word.deepClone());
			}
			lc.setUselessWordList((List<UselessWord>) cloneList);
		}
		return lc;
	}

	/**
	 * An input rejected by StringUtils.isValidString, or one that fails to parse, leaves all
	 * twelve lists null; a parse failure also prints the stack trace. Each key is read in its own
	 * try block. A missing key, or one that cannot be read as an array, leaves only that list
	 * null. If an element fails partway through, the list keeps the elements read before it.
	 */
	public LexiconConfig(String json) {
		if (!StringUtils.isValidString(json))
			return;

		JSONObject jo;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		JSONArray ja;
		try {
			ja = jo.getJSONArray(KEY_MEASURE_SCHEMA_CONFIG_LIST);
			if (ja != null) {
				this.measureSchemaConfigList = new ArrayList<MeasureSchemaConfig>();
				for (int i = 0; i < ja.length(); ++i) {
					this.measureSchemaConfigList.add(
							new MeasureSchemaConfig(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_FIELD_VIEW_CONFIG_LIST);
			if (ja != null) {
				this.fieldViewConfigList = new ArrayList<FieldViewConfig>();
				for (int i = 0; i < ja.length(); ++i) {
					this.fieldViewConfigList.add(
							new FieldViewConfig(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_DIM_CONFIG_LIST);
			if (ja != null) {
				this.dimConfigList = new ArrayList<DimConfig>();
				for (int i = 0; i < ja.length(); ++i) {
					this.dimConfigList.add(
							new DimConfig(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_TABLE_WORD_LIST);
			if (ja != null) {
				this.tableWordList = new ArrayList<TableWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.tableWordList.add(
							new TableWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_FIELD_WORD_LIST);
			if (ja != null) {
				this.fieldWordList = new ArrayList<FieldWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.fieldWordList.add(
							new FieldWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_RELATION_WORD_LIST);
			if (ja != null) {
				this.relationWordList = new ArrayList<RelationWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.relationWordList.add(
							new RelationWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_SORT_WORD_LIST);
			if (ja != null) {
				this.sortWordList = new ArrayList<SortWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.sortWordList.add(
							new SortWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_VERB_WORD_LIST);
			if (ja != null) {
				this.verbWordList = new ArrayList<VerbWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.verbWordList.add(
							new VerbWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_AGGR_WORD_LIST);
			if (ja != null) {
				this.aggrWordList = new ArrayList<AggrWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.aggrWordList.add(
							new AggrWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_CONJ_WORD_LIST);
			if (ja != null) {
				this.conjWordList = new ArrayList<ConjWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.conjWordList.add(
							new ConjWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_MACRO_WORD_LIST);
			if (ja != null) {
				this.macroWordList = new ArrayList<MacroWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.macroWordList.add(
							new MacroWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

		try {
			ja = jo.getJSONArray(KEY_USELESS_WORD_LIST);

			if (ja != null) {
				this.uselessWordList = new ArrayList<UselessWord>();
				for (int i = 0; i < ja.length(); ++i) {
					this.uselessWordList.add(
							new UselessWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception e) {
		}

	}

	@Override
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, KEY_MEASURE_SCHEMA_CONFIG_LIST, measureSchemaConfigList);
		setList(jo, KEY_FIELD_VIEW_CONFIG_LIST, fieldViewConfigList);
		setList(jo, KEY_DIM_CONFIG_LIST, dimConfigList);
		setList(jo, KEY_TABLE_WORD_LIST, tableWordList);
		setList(jo, KEY_FIELD_WORD_LIST, fieldWordList);
		setList(jo, KEY_RELATION_WORD_LIST, relationWordList);
		setList(jo, KEY_SORT_WORD_LIST, sortWordList);
		setList(jo, KEY_VERB_WORD_LIST, verbWordList);
		setList(jo, KEY_AGGR_WORD_LIST, aggrWordList);
		setList(jo, KEY_CONJ_WORD_LIST, conjWordList);
		setList(jo, KEY_MACRO_WORD_LIST, macroWordList);
		setList(jo, KEY_USELESS_WORD_LIST, uselessWordList);

		return jo.toString();
	}
}
