/*
 * Holds a lexicon configuration (measure schemas, table views, dimension configs and several word
 * lists), reads and writes it as JSON, and builds a prepared Lexicon from it. The JSON constructor
 * fills each list on its own. Under certain function points it then checks a stored signature
 * against an MD5 of the ISV text plus a hash of the table views; toJSONString(signature) writes
 * that signature back. prepare links cloned table views to a LogicMetaData, creates and prepares
 * the words, resolves foreign-key cluster references last, and indexes the words into WordGroups
 * by name length. Static helpers split comma-separated word names for most of the word-producing
 * steps.
 */
package com.quatafen.nlq.lexicon;

import com.brirotec.report.model.engine.ExtCellSet;
import com.quatafen.common.ICloneable;
import com.quatafen.common.MD5;
import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.FieldList;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.metadata.Table;
import com.quatafen.nlq.resources.IdeMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses the IJSONObject helpers setList, getJSONObject and getString for JSON. Any of the nine list
 * fields may be null, and the methods below check for that before iterating.
 */
public class LexiconConfig extends IJSONObject implements ICloneable {
	/**
	 * 度量衡计量常量设置
	 */
	private List<MeasureSchema> measureSchemaList;

	/**
	 * 数据表配置信息
	 */
	private List<TableView> tableViewList;

	/**
	 * 维字段配置
	 */
	private List<DimConfig> dimConfigList;

	/**
	 * 关系词表
	 */
	private List<RelationWord> relationWordList;

	/**
	 * 聚合表
	 */
	private List<AggrWord> aggrWordList;

	/**
	 * 结合词配置
	 */
	private List<ConjWord> conjWordList;

	/**
	 * 宏
	 */
	private List<MacroWord> macroWordList;

	/**
	 * 无关词配置
	 */
	private List<UselessWord> uselessWordList;

	/**
	 * 屏蔽词配置
	 */
	private List<IllegalWord> illegalWordList;

	/**
	 * JSON keys shared by the JSON constructor and toJSONString, so a list written under one key
	 * is read back under the same key.
	 */
	private static final String KEY_MEASURE_SCHEMA_LIST = "measureSchemaList";
	private static final String KEY_TABLE_VIEW_LIST = "tableViewList";
	private static final String KEY_DIM_CONFIG_LIST = "dimConfigList";
	private static final String KEY_RELATION_WORD_LIST = "relationWordList";
	private static final String KEY_AGGR_WORD_LIST = "aggrWordList";
	private static final String KEY_CONJ_WORD_LIST = "conjWordList";
	private static final String KEY_MACRO_WORD_LIST = "macroWordList";
	private static final String KEY_USELESS_WORD_LIST = "uselessWordList";
	private static final String KEY_ILLEGAL_WORD_LIST = "illegalWordList";
	private static final String KEY_SIGNATURE = "signature";

	// 聚合函数名定义
	public static final String AGGR_SUM = "sum";// 求和
	public static final String AGGR_COUNT = "count";// 计数
	public static final String AGGR_AVG = "avg";// 平均
	public static final String AGGR_MAX = "max";// 最大值
	public static final String AGGR_MIN = "min";// 最小值
	public static final String AGGR_MAXP = "maxp";// 最大值所在位置
	public static final String AGGR_MINP = "minp";// 最小值所在位置

	/**
	 * Leaves every list null; deepClone starts from this and sets only the lists that are non-null
	 * in the source.
	 */
	public LexiconConfig() {

	}

	/**
	 * 准备词典对象
	 * 
	 * @param lmd 语义层对象
	 * @return Lexicon对象
	 */
	public Lexicon prepare(LogicMetaData lmd) {
		Lexicon lexicon = new Lexicon();
		lexicon.setLogicMetaData(lmd);

		// 这里要对tableViewList进行克隆，以便不影响原有对象的计算结果
		List<TableView> tvl = new ArrayList<TableView>();
		if (tableViewList != null) {
			for (TableView tv : tableViewList) {
				tvl.add((TableView) tv.deepClone());
			}
		}
		// Only table views are copied; measure schemas, dimension configs and word objects used
		// later are this config's own instances and are linked and prepared in place.
		lexicon.setTableViewList(tvl);

		lexicon.prepare();
		// Back-links each Units to its owning schema; since these are the config's own objects,
		// each prepare call sets the same links again.
		if (measureSchemaList != null) {
			for (MeasureSchema ms : measureSchemaList) {
				List<Units> unitsList = ms.getUnitsList();
				if (unitsList != null) {
					for (Units units : unitsList) {
						units.setMeasureSchema(ms);
					}
				}
			}
		}
		List<Word> wordList = new ArrayList<Word>();

		if (tvl != null) {// 准备主题词配置类中的数据表对象
			for (TableView tv : tvl) {
				String tableName = tv.getTableName();
				// The view's table comes from the metadata by name; the default-cluster step below
				// allows this table to be null.
				tv.setTable(lmd.getTableByName(tableName));
			}
		}

		// 主要任务：完成TableView与FieldView对象关联，Units与FieldView的对象关联
		if (tvl != null) {
			for (TableView tv : tvl) {
				List<FieldView> fvl = tv.getFieldViewList();
				List<FieldCluster> fcl = tv.getFieldClusterList();
				if (fvl != null) {
					// Each field view gets its Units by name (null when it has no valid unit
					// name), the first cluster listing its name, and its owning view, all before
					// its own prepare runs.
					for (FieldView fv : fvl) {
						String unitName = fv.getUnitName();
						if (StringUtils.isValidString(unitName)) {
							Units units = getUnits(unitName);
							fv.setUnits(units);
						} else {
							fv.setUnits((Units) null);
						}
						FieldCluster fc = findFieldClusterByViewName(fcl, fv.getName());
						fv.setFieldCluster(fc);
						fv.setTableView(tv);
						fv.prepare(lexicon);
					}
				}
				List<TableEntity> tel = tv.getEntityList();
				if (tel != null) {
					for (TableEntity te : tel) {
						te.setTableView(tv);
						List<String> dispFieldList = te.getDisplayFieldList();
						if (dispFieldList != null && !dispFieldList.isEmpty()) {
							// Each display name is looked up on its own, so a name with no
							// matching view leaves a null slot at that position. E.g. names [x, y]
							// where only y exists gives [null, yView].
							FieldView[] displayFieldViews = new FieldView[dispFieldList.size()];
							for (int n = 0; n < dispFieldList.size(); n++) {
								displayFieldViews[n] = findFieldView(fvl, dispFieldList.get(n));
							}
							te.setDisplayFieldViews(displayFieldViews);
						}
						te.setFieldCluster(findFieldCluster(fcl, te.getFieldClusterName()));
					}
				}
				// Collects the field view names covered by any explicit cluster; the
				// default-cluster step uses it to decide which views are still uncovered.
				List<String> fieldClusterNames = new ArrayList<String>();
				if (fcl != null) {
					for (FieldCluster fc : fcl) {
						List<String> fieldViewNameList = fc.getFieldViewNameList();
						// Resolved views keep the order of the table view's field list, not the
						// order of the cluster's name list.
						FieldView[] fieldViews = getFieldViews(fvl, fieldViewNameList);
						fc.setFieldViews(fieldViews);
						fc.setTableView(tv);
						List<String> markFieldNames = fc.getMarkFieldViewNames();
						if (markFieldNames != null && !markFieldNames.isEmpty()) {// 设定实体字段簇对象中的mark字段对象
							FieldView[] markFieldViews = getFieldViews(fvl, markFieldNames);
							fc.setMarkFieldViews(markFieldViews);
						} else if (fieldViews != null && fieldViews.length != 0) {// 默认使用第一个字段
							fc.setMarkFieldViews(new FieldView[] { fieldViews[0] });
						} else {
							fc.setMarkFieldViews(null);
						}
						if (fieldViewNameList != null) {
							fieldClusterNames.addAll(fieldViewNameList);
						}
					}
				}
				List<Metric> metricList = tv.getMetricList();// 设定复合度量对象
				if (metricList != null) {
					// Reassigned for each metric that names referenced views; a metric without
					// such names does not call setFieldViews.
					FieldView[] fieldViews = null;
					for (Metric metric : metricList) {
						metric.setTableView(tv);
						List<String> fvNames = metric.getRefFieldViewNames();
						if (fvNames != null && !fvNames.isEmpty()) {
							fieldViews = new FieldView[fvNames.size()];
							for (int n = 0; n < fvNames.size(); n++) {
								fieldViews[n] = findFieldView(fvl, fvNames.get(n));
							}
							metric.setFieldViews(fieldViews);
						}
						String fcName = metric.getFieldClusterName();
						FieldCluster fc;
						if (StringUtils.isValidString(fcName)) {// 获取字段簇对象
							fc = findFieldCluster(fcl, fcName);
						} else {
							fc = null;
						}
						List<String> dimNames = metric.getInherentDimNameList();
						// Each inherent dimension name is resolved through the metadata to that
						// dimension table's primary key field, in list order, and the cluster
						// (possibly null) is passed along. Without dimension names,
						// setFieldCluster is called only when a cluster was found.
						if (dimNames != null && !dimNames.isEmpty()) {// 取出dim中设定的PK作为度量的内在维度字段
							Field[] dimFields = new Field[dimNames.size()];
							for (int i = 0; i < dimFields.length; i++) {
								Table table = lmd.getDim(dimNames.get(i));
								dimFields[i] = table.getPKField();
							}
							metric.setFieldCluster(fc, dimFields);
						} else if (fc != null) {
							metric.setFieldCluster(fc);
						}
					}
				}
				// 系统自动生成一个字段簇,该簇包括不属于显示实体簇的所有字段
				boolean createDefaultCluster = false;
				if (fvl != null) {
					for (FieldView fv : fvl) {
						if (!fieldClusterNames.contains(fv.getName())) {
							createDefaultCluster = true;
							break;
						}
					}
				}
				if (createDefaultCluster) {
					FieldCluster defaultFieldCluster = new FieldCluster();// 默认实体簇对象
					defaultFieldCluster.setTableView(tv);
					defaultFieldCluster.setFieldViews(fvl.toArray(new FieldView[fvl.size()]));

					Table table = tv.getTable();
					// fvl is non-empty here, because createDefaultCluster is only set while
					// iterating one of its views.
					FieldView[] markFieldViews = new FieldView[] { fvl.get(0) };// 构造一个临时的mark视图字段
					if (table != null) {// 查找出主键对应的视图字段，如果视图字段表中不具有所有的主键字段，就仍然使用这个取出的视图字段作为mark字段，否则使用找到的主键字段视图作为mark字段
						FieldList pks = table.getPKFieldList();
						if (pks != null && !pks.isEmpty()) {
							List<FieldView> pkFieldViews = new ArrayList<FieldView>();
							for (int k = 0; k < pks.size(); k++) {
								Field field = pks.get(k);
								if (field != null) {
									for (FieldView fv : fvl) {
										// Key fields are matched by identity against each view's
										// final field, and the first matching view wins. If any
										// key has no view, the counts differ and the first-view
										// mark stays; e.g. keys k1, k2 where only k1 has a view
										// keeps fvl.get(0).
										if (field == fv.getFinalField()) {
											pkFieldViews.add(fv);
											break;
										}
									}
								}
							}
							if (pkFieldViews.size() == pks.size()) {
								markFieldViews = pkFieldViews.toArray(new FieldView[pkFieldViews.size()]);
							}
						}
					}
					defaultFieldCluster.setMarkFieldViews(markFieldViews);
					for (FieldView fv : fvl) {
						if (!fieldClusterNames.contains(fv.getName())) {
							fv.setFieldCluster(defaultFieldCluster);
						}
					}
					// When the view has no cluster list, one is created and stored on the view, so
					// later calls to tv.getFieldClusterList() include the default cluster.
					if (fcl == null) {
						fcl = new ArrayList<FieldCluster>();
						tv.setFieldClusterList(fcl);
					}
					fcl.add(defaultFieldCluster);
				}
			}
		}
		if (tvl != null) {
			for (TableView tv : tvl) {
				// Metric words are derived from each metric's comma-separated word names; see
				// getMetricWords.
				List<MetricWord> mwList = getMetricWords(tv);
				if (mwList != null) {
					wordList.addAll(mwList);
				}
			}
		}

		Map<ClusterWord, FieldView> fkClusterWordMap = new HashMap<ClusterWord, FieldView>();// 使用外键簇字段对应的字词,等到所有的字词都生成后，才能根据外键簇字段的id再在词典中找到左外键
		Map<VerbWord, FieldView> fkVerbWordLeftMap = new HashMap<VerbWord, FieldView>();
		Map<VerbWord, FieldView> fkVerbWordRightMap = new HashMap<VerbWord, FieldView>();
		if (tvl != null) {// 完成tableview对象的4个字词对象与tableview的绑定
			for (TableView tv : tvl) {
				String tableName = tv.getTableName();
				List<TableEntityWord> twl = tv.getTableEntityWordList();
				List<FieldView> fvl = tv.getFieldViewList();
				List<FieldCluster> fcl = tv.getFieldClusterList();
				if (twl != null) {
					for (TableEntityWord tw : twl) {
						TableEntity te = findTableEntity(tv.getEntityList(), tw.getTableEntityName());
						tw.setTableEntity(te);
						tw.prepare(lexicon);
						wordList.add(tw);
					}
				}
				// Maps the names of field views flagged as foreign-key clusters. Verb words whose
				// left or right cluster ID is found here are deferred until after the table views
				// are prepared.
				HashMap<String, FieldView> fkIds = new HashMap<String, FieldView>();
				if (fvl != null) {
					for (FieldView fv : fvl) {
						if (fv.isForeignKeyCluster()) {
							fkIds.put(fv.getName(), fv);
						}
						// Field words are split per comma piece, and each piece is bound to the
						// view named by its own getFieldViewName, looked up in this table view's
						// field list.
						List<FieldWord> fwl = fv.getFieldWordList(tableName);
						if (fwl != null) {
							List<FieldWord> list = (List<FieldWord>) splitWordList(fwl);
							for (FieldWord fw : list) {
								fv = findFieldView(fvl, fw.getFieldViewName());
								fw.setFieldView(fv);
								fw.setTableView(tv);
								fw.prepare(lexicon);
								wordList.add(fw);
							}
						}
					}
				}
				List<VerbWord> vwl = tv.getVerbWordList();
				if (vwl != null) {
					vwl = (List<VerbWord>) splitWordList(vwl);
					for (VerbWord vw : vwl) {
						String leftClusterId = vw.getLeftFieldClusterID();
						FieldView fkFieldView = fkIds.get(leftClusterId);
						if (fkFieldView != null) {// 根据引用字段簇的ID判断其是不是外键字段，如果是外键字段，直接在tableview中找不到，所以暂时不设置该字段
							fkVerbWordLeftMap.put(vw, fkFieldView);
						} else {
							FieldCluster leftCluster = findFieldCluster(fcl, leftClusterId);
							vw.setLeftFieldCluster(leftCluster);
						}
						String rightClusterId = vw.getRightFieldClusterID();
						fkFieldView = fkIds.get(rightClusterId);
						if (fkFieldView != null) {// 根据引用字段簇的ID判断其是不是外键字段，如果是外键字段，直接在tableview中找不到，所以暂时不设置该字段
							fkVerbWordRightMap.put(vw, fkFieldView);
						} else {
							FieldCluster rightCluster = findFieldCluster(fcl, rightClusterId);
							vw.setRightFieldCluster(rightCluster);
						}
						vw.prepare(lexicon);
						wordList.add(vw);
					}
				}
				// A cluster word names either a cluster ID, bound now, or a field view ID, queued
				// for the foreign-key pass; the cluster ID wins when both are valid. The split
				// list replaces the view's cluster word list.
				List<ClusterWord> cwl = tv.getEditClusterWordList();
				if (cwl != null) {
					List<ClusterWord> list = (List<ClusterWord>) splitWordList(cwl);
					for (ClusterWord cw : list) {
						String fcId = cw.getFieldClusterID();
						String fvId = cw.getFieldViewID();
						if (StringUtils.isValidString(fcId)) {
							FieldCluster fc = findFieldCluster(fcl, fcId);
							cw.setFieldCluster(fc);
						} else if (StringUtils.isValidString(fvId)) {
							FieldView fkFieldView = findFieldView(fvl, fvId);
							fkClusterWordMap.put(cw, fkFieldView);
						}
						cw.prepare(lexicon);
					}
					tv.setClusterWordList(list);
					wordList.addAll(list);
				}
			}
		}
		// getMeasureWords returns an empty list rather than null, so the sort further down always
		// receives a list.
		List<MeasureWord> measureWordList = getMeasureWords();// 设置单位和统计量的绑定关系
		if (measureWordList != null) {
			for (MeasureWord mw : measureWordList) {
				mw.prepare(lexicon);
			}
		}

		// Table views are prepared only after all of their words above have been prepared.
		if (tvl != null) {// 准备主题配置类对象
			for (TableView tv : tvl) {
				tv.prepare(lexicon);
			}
		}

		// 用外键簇字段对象设置ClusterWord和谓词对象中的字段簇对象
		Iterator<ClusterWord> fkClusterWords = fkClusterWordMap.keySet().iterator();
		// These foreign-key passes run after every table view is prepared and pass the lexicon in
		// for the binding. An entry with a null view is skipped; this only arises for cluster
		// words whose view ID matched no field view.
		while (fkClusterWords.hasNext()) {
			ClusterWord cw = fkClusterWords.next();
			FieldView fkFieldView = fkClusterWordMap.get(cw);
			if (fkFieldView != null && cw != null) {
				cw.setFieldCluster(fkFieldView, lexicon);
			}
		}

		Iterator<VerbWord> fkVerbWords = fkVerbWordLeftMap.keySet().iterator();
		while (fkVerbWords.hasNext()) {
			VerbWord vw = fkVerbWords.next();
			FieldView fkFieldView = fkVerbWordLeftMap.get(vw);
			if (fkFieldView != null && vw != null) {
				vw.setLeftFieldCluster(fkFieldView, lexicon);
			}
		}

		fkVerbWords = fkVerbWordRightMap.keySet().iterator();
		while (fkVerbWords.hasNext()) {
			VerbWord vw = fkVerbWords.next();
			FieldView fkFieldView = fkVerbWordRightMap.get(vw);
			if (fkFieldView != null && vw != null) {
				vw.setRightFieldCluster(fkFieldView, lexicon);
			}
		}

		// 按名称长度从长到短排列度量词
		Collections.sort(measureWordList, new Comparator<MeasureWord>() {
			// Longer names sort first. Equal lengths compare as 0 and keep their schema order,
			// because Collections.sort is stable. E.g. ab, abcd, abc becomes abcd, abc, ab.
			public int compare(MeasureWord w1, MeasureWord w2) {
				if (w1 == null) {
					return -1;
				} else if (w2 == null) {
					return 1;
				}
				String n1 = w1.getName();
				String n2 = w2.getName();
				if (n1.length() == n2.length()) {
					return 0;
				} else {
					return n1.length() > n2.length() ? -1 : 1;
				}

			}
		});

		lexicon.setMeasureWordList(measureWordList);

		// Dim words are prepared as stored. Const words are split per comma piece and tagged with
		// their dimension's name before prepare.
		if (dimConfigList != null) {
			for (DimConfig dc : dimConfigList) {
				List<DimWord> dwl = dc.getDimWordList();
				if (dwl != null) {
					for (DimWord dw : dwl) {
						dw.prepare(lexicon);
						wordList.add(dw);
					}
				}
				List<ConstWord> cwl = dc.getConstWordList();
				if (cwl != null) {
					cwl = (List<ConstWord>) splitWordList(cwl);
					for (ConstWord cw : cwl) {
						cw.setDimName(dc.getDimName());
						cw.prepare(lexicon);
						wordList.add(cw);
					}
				}
			}
		}
		// After the next check splitRelationWordList is never null, so the between words always
		// have a list to join.
		List<RelationWord> splitRelationWordList = null;
		if (relationWordList != null) {
			splitRelationWordList = (List<RelationWord>) splitWordList(relationWordList);
		}
		if (splitRelationWordList == null) {// 关系词
			splitRelationWordList = new ArrayList<RelationWord>();
		}
		// Between words are built as middle-position relation words and appended after the
		// configured relation words.
		if (RelationWord.BETWEEN_WORDS != null && RelationWord.BETWEEN_WORDS.length != 0) {// 增加between的词条
			if (RelationWord.BETWEEN_WORDS != null && RelationWord.BETWEEN_WORDS.length != 0) {
				for (String name : RelationWord.BETWEEN_WORDS) {
					RelationWord rw = new RelationWord();
					rw.setName(name);
					rw.setPositionStyle(Word.PS_MIDDLE);
					splitRelationWordList.add(rw);
				}
			}
		}
		for (RelationWord rw : splitRelationWordList) {
			rw.prepare(lexicon);
			wordList.add(rw);
		}

		// An aggregate word whose name is not a built-in function gets an Aggregate built from its
		// name and function. The first word whose aggregate name is max, ignoring case, becomes
		// the default max word; none is set when aggrWordList is null.
		List<AggrWord> splitAggrWordlist = null;// 聚合词
		if (aggrWordList != null) {
			splitAggrWordlist = (List<AggrWord>) splitWordList(aggrWordList);
			AggrWord defaultMaxWord = null;
			for (AggrWord aw : splitAggrWordlist) {
				String aggrName = aw.getAggregateName();
				if (isCustomAggrFunction(aggrName)) {
					Aggregate aggregate = new Aggregate();
					aggregate.setName(aggrName);
					aggregate.setFunction(aw.getFunction());
					aw.setAggregate(aggregate);
				}
				if (defaultMaxWord == null && LexiconConfig.AGGR_MAX.equalsIgnoreCase(aggrName)) {
					defaultMaxWord = aw;
				}
				wordList.add(aw);
			}
			lexicon.setDefaultMaxWord(defaultMaxWord);
		}
		List<ConjWord> splitConjWordList = null;
		if (conjWordList != null) {// 结合词
			splitConjWordList = (List<ConjWord>) splitWordList(conjWordList);
			wordList.addAll(splitConjWordList);
		}
		if (macroWordList != null) {// 宏
			List<MacroWord> list = (List<MacroWord>) splitWordList(macroWordList);
			wordList.addAll(list);
		}

		if (uselessWordList != null) {// 无关词,保持原样不变
			wordList.addAll(uselessWordList);
		}
		if (illegalWordList != null) {// 屏蔽词
			wordList.addAll(illegalWordList);
		}

		// The null and not-null phrases from ExpConstWord are added as expression words on every
		// build, whatever the configuration holds.
		for (String name : ExpConstWord.NULL_WORDS) {
			ExpConstWord word = new ExpConstWord(name);
			word.setExpression(ExpConstWord.NULL_EXP);
			wordList.add(word);
		}
		for (String name : ExpConstWord.NOTNULL_WORDS) {
			ExpConstWord word = new ExpConstWord(name);
			word.setExpression(ExpConstWord.NOTNULL_EXP);
			wordList.add(word);
		}

		// Words are bucketed by exact name. Words of different kinds with the same name share one
		// bucket, so one WordGroup holds every meaning of that name.
		Map<String, List<Word>> wordNameMap = new HashMap<String, List<Word>>();
		for (Word word : wordList) {// 所有的字词必须添加到词典
			String wordName = word.getName();
			List<Word> sameNameWords = wordNameMap.get(wordName);
			if (sameNameWords != null) {
				sameNameWords.add(word);
			} else {
				sameNameWords = new ArrayList<Word>();
				sameNameWords.add(word);
				wordNameMap.put(wordName, sameNameWords);
			}
		} // 完成同名词分类
		Map<Integer, List<WordGroup>> wordGroupMap = new HashMap<Integer, List<WordGroup>>();
		Iterator<String> it = wordNameMap.keySet().iterator();
		int maxLen = 0;
		// Each bucket becomes one WordGroup, filed by the length of the group's word name, while
		// maxLen tracks the longest length.
		while (it.hasNext()) {// 依次处理对应的每个分组, 在每个分组中完成对应名称的wordgroup创建
			String wordName = it.next();
			List<Word> sameNameWords = wordNameMap.get(wordName);
			if (sameNameWords == null) {// 如果对应的同名词列表为空则跳过该名称
				continue;
			}
			WordGroup wg = new WordGroup(sameNameWords.toArray(new Word[sameNameWords.size()]));
			wordName = wg.getWordName();
			int len = wordName.length();
			maxLen = Math.max(len, maxLen);
			List<WordGroup> wordGroupList = wordGroupMap.get(len);
			if (wordGroupList != null) {
				wordGroupList.add(wg);
			} else {
				wordGroupList = new ArrayList<WordGroup>();
				wordGroupList.add(wg);
				wordGroupMap.put(len, wordGroupList);
			}
		}

		WordGroup[][] wordArrays = new WordGroup[maxLen + 1][];// 所有的定位字段是从1开始的，所以进行了+1操作
		// Example: groups named ab, xy and abcd give maxLen 4, wordArrays[2] holding the two
		// sorted two-character groups, wordArrays[4] holding one group, and slots 0, 1 and 3 left
		// null.
		for (int i = 1; i <= maxLen; i++) {
			List<WordGroup> wordGroupList = wordGroupMap.get(i);
			if (wordGroupList != null) {
				Collections.sort(wordGroupList);
				wordArrays[i] = wordGroupList.toArray(new WordGroup[wordGroupList.size()]);
			}
		}

		lexicon.setWordArrays(wordArrays);

		// The default sum word is the first split aggregate word whose aggregate name equals sum
		// exactly, which is case-sensitive unlike the max match above.
		if (splitAggrWordlist != null) {// 设置缺省的sum词
			for (AggrWord aw : splitAggrWordlist) {
				if (AGGR_SUM.equals(aw.getAggregateName())) {
					lexicon.setDefaultSumWord(aw);
					break;
				}
			}
		}
		// The default equal word is the first relation word reporting isEqualRelation, with
		// configured words checked before the between words; the default and word is the first
		// conj word whose relation is AND.
		if (splitRelationWordList != null) {// 设置缺省的等号
			for (RelationWord rw : splitRelationWordList) {
				if (rw.isEqualRelation()) {
					lexicon.setDefaultEqualWord(rw);
					break;
				}
			}
		}
		if (splitConjWordList != null) {// 设置缺省的and连接
			for (ConjWord cw : splitConjWordList) {
				if (cw.getRelation() == ConjWord.AND) {
					lexicon.setDefaultAndWord(cw);
					break;
				}
			}
		}
		return lexicon;
	}

	/**
	 * A blank string leaves every list null and skips the signature check. Malformed JSON is
	 * printed and rethrown as RQException.
	 */
	public LexiconConfig(String json) {
		if (!StringUtils.isValidString(json)) {
			return;
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new RQException(e.getMessage());
		}
		JSONArray ja;

		// Each list is read in its own try block. A missing key or a bad entry is swallowed, so
		// that list alone stays null or keeps the entries added before the failing one, and
		// reading continues with the next list.
		try {
			ja = jo.getJSONArray(KEY_MEASURE_SCHEMA_LIST);
			if (ja != null) {
				measureSchemaList = new ArrayList<MeasureSchema>();
				for (int i = 0; i < ja.length(); i++) {
					measureSchemaList.add(new MeasureSchema(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_TABLE_VIEW_LIST);
			if (ja != null) {
				tableViewList = new ArrayList<TableView>();
				for (int i = 0; i < ja.length(); i++) {
					tableViewList.add(new TableView(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_DIM_CONFIG_LIST);
			if (ja != null) {
				dimConfigList = new ArrayList<DimConfig>();
				for (int i = 0; i < ja.length(); i++) {
					dimConfigList.add(new DimConfig(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_RELATION_WORD_LIST);
			if (ja != null) {
				relationWordList = new ArrayList<RelationWord>();
				for (int i = 0; i < ja.length(); i++) {
					relationWordList.add(new RelationWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_AGGR_WORD_LIST);
			if (ja != null) {
				aggrWordList = new ArrayList<AggrWord>();
				for (int i = 0; i < ja.length(); i++) {
					aggrWordList.add(new AggrWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_CONJ_WORD_LIST);
			if (ja != null) {
				conjWordList = new ArrayList<ConjWord>();
				for (int i = 0; i < ja.length(); i++) {
					conjWordList.add(new ConjWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_MACRO_WORD_LIST);
			if (ja != null) {
				macroWordList = new ArrayList<MacroWord>();
				for (int i = 0; i < ja.length(); i++) {
					macroWordList.add(new MacroWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_USELESS_WORD_LIST);
			if (ja != null) {
				uselessWordList = new ArrayList<UselessWord>();
				for (int i = 0; i < ja.length(); i++) {
					uselessWordList.add(new UselessWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		try {
			ja = jo.getJSONArray(KEY_ILLEGAL_WORD_LIST);
			if (ja != null) {
				illegalWordList = new ArrayList<IllegalWord>();
				for (int i = 0; i < ja.length(); i++) {
					illegalWordList.add(new IllegalWord(getJSONObject(ja.get(i))));
				}
			}
		} catch (Exception ex) {
		}

		// The signature stays null when the key is absent.
		String signature = null;
		if (jo.has(KEY_SIGNATURE)) {
			signature = getString(jo, KEY_SIGNATURE);
		}
		// Runs only when function points 13 and 14 are both on. An ISV containing the marker
		// string returns early. Otherwise the signature must equal the MD5 of the ISV text
		// followed by the decimal getNlqHashCode of the parsed table views; e.g. ISV X with hash
		// -5 hashes X-5. A missing or different signature throws.
		if (ExtCellSet.getFunctionPoint(13) && ExtCellSet.getFunctionPoint(14)) {
			String isv = ExtCellSet.getISV();
			if (isv == null) {
				isv = "";
			}
			if (isv.contains("示例供应商")) {// 厂商自身的设计器，不进行nlq用户名检查
				return;
			}
			if (signature == null) {
				MessageManager mm = IdeMessage.get();
				throw new RQException(mm.getMessage("license.userinconsistent"));
			} else {// 完成nlq用户名检查
				isv += getNlqHashCode(tableViewList);
				MD5 md5 = new MD5();
				if (!signature.equals(md5.getMD5ofStr(isv))) {
					MessageManager mm = IdeMessage.get();
					throw new RQException(mm.getMessage("license.userinconsistent"));
				}
			}
		}
	}

	/**
	 * Writes no signature key.
	 */
	@Override
	public String toJSONString() throws JSONException {
		return toJSONString(null);
	}

	/**
	 * Writes the lists under the keys the constructor reads; the signature is added only when
	 * StringUtils.isValidString accepts it.
	 */
	public String toJSONString(String signature) throws JSONException {
		JSONObject jo = new JSONObject();
		setList(jo, KEY_MEASURE_SCHEMA_LIST, measureSchemaList);
		setList(jo, KEY_TABLE_VIEW_LIST, tableViewList);
		setList(jo, KEY_DIM_CONFIG_LIST, dimConfigList);
		setList(jo, KEY_RELATION_WORD_LIST, relationWordList);
		setList(jo, KEY_AGGR_WORD_LIST, aggrWordList);
		setList(jo, KEY_CONJ_WORD_LIST, conjWordList);
		setList(jo, KEY_MACRO_WORD_LIST, macroWordList);
		setList(jo, KEY_USELESS_WORD_LIST, uselessWordList);
		setList(jo, KEY_ILLEGAL_WORD_LIST, illegalWordList);
		if (StringUtils.isValidString(signature)) {
			jo.put(KEY_SIGNATURE, signature);
		}
		return jo.toString();
	}

	/**
	 * 计算数据表配置的哈希值
	 * 
	 * @param tableViewList
	 * @return 哈希值
	 */
	public static int getNlqHashCode(List<TableView> tableViewList) {
		// Sums String.hashCode of each table view's JSON, letting int overflow wrap. Because it
		// adds, list order does not change the result, and null views or null JSON add nothing. A
		// null or empty list gives 0.
		int hash = 0;
		if (tableViewList != null) {
			for (int i = 0; i < tableViewList.size(); i++) {
				TableView t = tableViewList.get(i);
				if (t != null) {
					String tStr = t.toJSONString();
					if (tStr != null) {
						hash += tStr.hashCode();
					}
				}
			}
		}
		return hash;
	}

	public List<MeasureSchema> getMeasureSchemaList() {
		return measureSchemaList;
	}

	public void setMeasureSchemaList(List<MeasureSchema> measureSchemaList) {
		this.measureSchemaList = measureSchemaList;
	}

	public List<TableView> getTableViewList() {
		return tableViewList;
	}

	public void setTableViewList(List<TableView> tableViewList) {
		this.tableViewList = tableViewList;
	}

	public List<DimConfig> getDimConfigList() {
		return dimConfigList;
	}

	public void setDimConfigList(List<DimConfig> dimConfigList) {
		this.dimConfigList = dimConfigList;
	}

	/**
	 * 取所有的主维名
	 * 
	 * @return
	 */
	public Vector<String> getDimNames() {
		// Returns dimension names in config order; a null config list gives an empty Vector.
		Vector<String> dimNames = new Vector<String>();
		if (dimConfigList != null) {
			for (DimConfig dc : dimConfigList) {
				dimNames.add(dc.getDimName());
			}
		}
		return dimNames;
	}

	public List<RelationWord> getRelationWordList() {
		return relationWordList;
	}

	public void setRelationWordList(List<RelationWord> relationWordList) {
		this.relationWordList = relationWordList;
	}

	public List<AggrWord> getAggrWordList() {
		return aggrWordList;
	}

	public void setAggrWordList(List<AggrWord> aggrWordList) {
		this.aggrWordList = aggrWordList;
	}

	public List<ConjWord> getConjWordList() {
		return conjWordList;
	}

	public void setConjWordList(List<ConjWord> conjWordList) {
		this.conjWordList = conjWordList;
	}

	public List<MacroWord> getMacroWordList() {
		return macroWordList;
	}

	public void setMacroWordList(List<MacroWord> macroWordList) {
		this.macroWordList = macroWordList;
	}

	public List<UselessWord> getUselessWordList() {
		return uselessWordList;
	}

	public void setUselessWordList(List<UselessWord> uselessWordList) {
		this.uselessWordList = uselessWordList;
	}

	public List<IllegalWord> getIllegalWordList() {
		return illegalWordList;
	}

	public void setIllegalWordList(List<IllegalWord> illegalWordList) {
		this.illegalWordList = illegalWordList;
	}

	// 将数据类型映射为DQL检索使用的类型
	public static int getDqlSearchDataType(int dataType) {
		// Types 1 to 7 map to 1, types 8 to 10 map to 8, 11 and 12 map to themselves, and any
		// other value maps to 0.
		switch (dataType) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		case 8:
		case 9:
		case 10:
			return 8;
		case 11:
			return 11;
		case 12:
			return 12;
		default:
			return 0;
		}
	}

	/**
	 * 对于wordList中，如果名称中带有逗号的所有Word,先拆解后，生成多个相应的词,否则的话，仍为它自身 识别名称中的多个词使用，进行分割
	 * 
	 * @param wordList
	 * @return
	 */
	public static List<? extends Word> splitWordList(List<? extends Word> wordList) {
		// A name splitting into two or more pieces yields one deep clone per piece, renamed to
		// that piece. With fewer pieces the original word is kept unchanged, name included. Words
		// with a null name are dropped. E.g. a word named a,b gives clones a and b, while a word
		// named a stays the same object.
		List<Word> splitWordList = new ArrayList<Word>();
		if (wordList == null) {
			return splitWordList;
		}
		for (Word word : wordList) {
			String name = word.getName();
			if (name != null) {
				String[] names = splitWordNames(name);
				if (names.length > 1) {
					for (String subName : names) {
						Word subWord = (Word) word.deepClone();
						subWord.setName(subName);
						splitWordList.add(subWord);
					}
				} else {
					splitWordList.add(word);
				}
			}
		}
		return splitWordList;
	}

	/**
	 * Returns the first Units with this name, searching schemas and then their units in list
	 * order, or null.
	 */
	private Units getUnits(String unitsName) {
		if (measureSchemaList == null || unitsName == null) {
			return null;
		}
		for (MeasureSchema ms : measureSchemaList) {
			List<Units> unitsList = ms.getUnitsList();
			if (unitsList != null) {
				for (Units units : unitsList) {
					if (unitsName.equals(units.getName())) {
						return units;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first word whose table name equals tableName, or null.
	 */
	private TableEntityWord findTableEntityWord(List<TableEntityWord> tableEntityWordList, String tableName) {
		if (tableEntityWordList == null || tableName == null) {
			return null;
		}
		for (TableEntityWord tw : tableEntityWordList) {
			if (tableName.equals(tw.getTableName())) {
				return tw;
			}
		}
		return null;
	}

	/**
	 * Matches the entity by name; prepare passes the entity word's entity name here.
	 */
	private TableEntity findTableEntity(List<TableEntity> list, String tableName) {
		if (list != null && tableName != null) {
			for (TableEntity table : list) {
				if (tableName.equals(table.getName())) {
					return table;
				}
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Returns null when either list is null. Otherwise the result follows the order of
	 * totalFieldViewList, and repeated IDs add nothing; e.g. views [a, b, c] with IDs [c, a, c]
	 * gives [a, c].
	 */
	private FieldView[] getFieldViews(List<FieldView> totalFieldViewList, List<String> fieldIdList) {
		List<FieldView> fvl = new ArrayList<FieldView>();
		if (totalFieldViewList == null || fieldIdList == null) {
			return null;
		}
		for (FieldView fv : totalFieldViewList) {
			if (fieldIdList.contains(fv.getName())) {
				fvl.add(fv);
			}
		}
		return fvl.toArray(new FieldView[fvl.size()]);
	}

	/**
	 * Returns the first view whose name equals fieldViewID, or null.
	 */
	private FieldView findFieldView(List<FieldView> totalFieldViewList, String fieldViewID) {
		if (totalFieldViewList == null || fieldViewID == null) {
			return null;
		}
		for (FieldView fv : totalFieldViewList) {
			if (fieldViewID.equals(fv.getName())) {
				return fv;
			}
		}
		return null;
	}

	/**
	 * Matches clusters by getId, not by name.
	 */
	private FieldCluster findFieldCluster(List<FieldCluster> totalFieldClusterList, String fcId) {
		if (totalFieldClusterList == null || fcId == null) {
			return null;
		}
		for (FieldCluster fc : totalFieldClusterList) {
			if (fcId.equals(fc.getId())) {
				return fc;
			}
		}
		return null;
	}

	/**
	 * Returns the first cluster whose name list contains the view name, so a view listed in two
	 * clusters belongs to the earlier one.
	 */
	private FieldCluster findFieldClusterByViewName(List<FieldCluster> fieldClusterList, String fieldViewName) {
		if (fieldClusterList == null || fieldViewName == null) {
			return null;
		}
		for (FieldCluster fc : fieldClusterList) {
			List<String> fieldViewNameList = fc.getFieldViewNameList();
			if (fieldViewNameList != null && fieldViewNameList.contains(fieldViewName)) {
				return fc;
			}
		}
		return null;
	}

	/**
	 * Blank names count as custom. A name equal, ignoring case, to an entry of AGGR_FUNCS is
	 * built-in, and anything else is custom.
	 */
	public static boolean isCustomAggrFunction(Object aggrFuncName) {
		if (!StringUtils.isValidString(aggrFuncName)) {
			return true;
		}
		for (String afn : LexiconConfig.AGGR_FUNCS) {
			if (afn.equalsIgnoreCase((String) aggrFuncName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Collects the words this config defines without a Lexicon: nothing is prepared or linked.
	 * Each table view's cluster word list is still replaced by its split form. Verb, dim, useless
	 * and illegal words are added as stored, other kinds are split per comma piece, and the
	 * between and null/not-null words that prepare adds are not included.
	 */
	public ArrayList<Word> getWordList() {
		ArrayList<Word> wordList = new ArrayList<Word>();

		if (tableViewList != null) {
			for (TableView tv : tableViewList) {
				String tableName = tv.getTableName();

				List<TableEntityWord> tableWordList = tv.getTableEntityWordList();
				if (tableWordList != null) {
					List<TableEntityWord> list = (List<TableEntityWord>) splitWordList(tableWordList);
					wordList.addAll(list);
				}

				List<FieldView> fvl = tv.getFieldViewList();
				if (fvl != null) {
					for (FieldView fv : fvl) {
						List<FieldWord> fieldWordList = fv.getFieldWordList(tableName);
						if (fieldWordList != null) {
							List<FieldWord> list = (List<FieldWord>) splitWordList(fieldWordList);
							wordList.addAll(list);
						}
					}
				}
				List<ClusterWord> cwl = tv.getEditClusterWordList();
				if (cwl != null && !cwl.isEmpty()) {
					List<ClusterWord> list = (List<ClusterWord>) splitWordList(cwl);
					tv.setClusterWordList(list);
					wordList.addAll(list);
				}

				List<VerbWord> vwl = tv.getVerbWordList();
				if (vwl != null && !vwl.isEmpty()) {
					for (VerbWord vw : vwl) {
						wordList.add(vw);
					}
				}

				List<MetricWord> mwList = getMetricWords(tv);
				if (mwList != null) {
					wordList.addAll(mwList);
				}
			}
		}
		if (dimConfigList != null) {
			for (int i = 0; i < dimConfigList.size(); i++) {
				DimConfig dc = dimConfigList.get(i);
				if (dc.getDimWordList() != null) {
					wordList.addAll(dc.getDimWordList());
				}
				if (dc.getConstWordList() != null) {
					List<ConstWord> cwl = dc.getConstWordList();
					cwl = (List<ConstWord>) splitWordList(cwl);
					for (ConstWord cw : cwl) {
						cw.setDimName(dc.getDimName());
					}
					wordList.addAll(cwl);
				}
			}
		}
		if (relationWordList != null) {
			List<RelationWord> list = (List<RelationWord>) splitWordList(relationWordList);
			wordList.addAll(list);
		}
		if (aggrWordList != null) {
			List<AggrWord> list = (List<AggrWord>) splitWordList(aggrWordList);
			wordList.addAll(list);
		}
		if (conjWordList != null) {
			List<ConjWord> list = (List<ConjWord>) splitWordList(conjWordList);
			wordList.addAll(list);
		}
		if (macroWordList != null) {
			List<MacroWord> list = (List<MacroWord>) splitWordList(macroWordList);
			wordList.addAll(list);
		}
		if (uselessWordList != null) {
			wordList.addAll(uselessWordList);
		}
		if (illegalWordList != null) {
			wordList.addAll(illegalWordList);
		}

		if (measureSchemaList != null) {
			List<MeasureWord> measureWordList = getMeasureWords();
			wordList.addAll(measureWordList);
		}
		return wordList;
	}

	/**
	 * Returns null for a null view or a view without metrics, otherwise a list, possibly empty,
	 * with one MetricWord per comma piece of each metric's word names.
	 */
	private List<MetricWord> getMetricWords(TableView tv) {
		if (tv == null) {
			return null;
		}
		List<Metric> metricList = tv.getMetricList();
		if (metricList == null) {
			return null;
		}
		List<MetricWord> wordList = new ArrayList<MetricWord>();
		for (Metric metric : metricList) {
			String mwNames = metric.getMetricWordNames();
			if (StringUtils.isValidString(mwNames)) {
				String[] wordNames = splitWordNames(mwNames);
				if (wordNames != null) {
					for (String wordName : wordNames) {
						MetricWord mw = new MetricWord();
						mw.setName(wordName);
						mw.setMetricName(metric.getName());
						mw.setMetric(metric);
						mw.setTableName(tv.getTableName());
						wordList.add(mw);
					}
				}
			}
		}
		return wordList;
	}

	/**
	 * Never returns null. Each units entry yields one MeasureWord per comma piece of its measure
	 * word names, carrying the schema type and the units.
	 */
	private List<MeasureWord> getMeasureWords() {
		List<MeasureWord> measureWordList = new ArrayList<MeasureWord>();
		if (measureSchemaList == null) {
			return measureWordList;
		}
		for (MeasureSchema ms : measureSchemaList) {
			List<Units> unitsList = ms.getUnitsList();
			if (unitsList == null) {
				continue;
			}
			for (Units units : unitsList) {
				String measureWordNames = units.getMeasureWordNames();
				if (StringUtils.isValidString(measureWordNames)) {
					String[] wordNames = splitWordNames(measureWordNames);
					if (wordNames != null) {
						for (String wordName : wordNames) {
							MeasureWord mw = new MeasureWord();
							mw.setName(wordName);
							mw.setMeasureSchemaType(ms.getType());
							mw.setUnitName(units.getName());
							mw.setUnits(units);
							measureWordList.add(mw);
						}
					}
				}
			}
		}
		return measureWordList;
	}

	/**
	 * 取出现在与当前对象相关的所有字词名称
	 * 
	 * @return
	 */
	public ArrayList<String> getWordNames() {
		// One entry per word from getWordList, so a name defined more than once appears more than
		// once.
		List<Word> wordList = getWordList();
		ArrayList<String> wordNames = new ArrayList<String>();
		for (Word word : wordList) {
			wordNames.add(word.getName());
		}
		return wordNames;
	}

	@Override
	public Object deepClone() {
		// Each non-null list is rebuilt from deepClone of every element; null lists stay null in
		// the copy.
		LexiconConfig lc = new LexiconConfig();
		if (measureSchemaList != null) {
			List<MeasureSchema> cloneList = new ArrayList<MeasureSchema>();
			for (MeasureSchema config : measureSchemaList) {
				cloneList.add((MeasureSchema) config.deepClone());
			}
			lc.setMeasureSchemaList(cloneList);
		}
		if (tableViewList != null) {
			List<TableView> cloneList = new ArrayList<TableView>();
			for (TableView config : tableViewList) {
				cloneList.add((TableView) config.deepClone());
			}
			lc.setTableViewList(cloneList);
		}
		if (dimConfigList != null) {
			List<DimConfig> cloneList = new ArrayList<DimConfig>();
			for (DimConfig config : dimConfigList) {
				cloneList.add((DimConfig) config.deepClone());
			}
			lc.setDimConfigList(cloneList);
		}
		if (relationWordList != null) {
			List<RelationWord> cloneList = new ArrayList<RelationWord>();
			for (RelationWord word : relationWordList) {
				cloneList.add((RelationWord) word.deepClone());
			}
			lc.setRelationWordList(cloneList);
		}
		if (aggrWordList != null) {
			List<AggrWord> cloneList = new ArrayList<AggrWord>();
			for (AggrWord word : aggrWordList) {
				cloneList.add((AggrWord) word.deepClone());
			}
			lc.setAggrWordList(cloneList);
		}
		if (conjWordList != null) {
			List<ConjWord> cloneList = new ArrayList<ConjWord>();
			for (ConjWord word : conjWordList) {
				cloneList.add((ConjWord) word.deepClone());
			}
			lc.setConjWordList(cloneList);
		}
		if (macroWordList != null) {
			List<MacroWord> cloneList = new ArrayList<MacroWord>();
			for (MacroWord word : macroWordList) {
				cloneList.add((MacroWord) word.deepClone());
			}
			lc.setMacroWordList(cloneList);
		}
		if (uselessWordList != null) {
			List<UselessWord> cloneList = new ArrayList<UselessWord>();
			for (UselessWord word : uselessWordList) {
				cloneList.add((UselessWord) word.deepClone());
			}
			lc.setUselessWordList(cloneList);
		}
		if (illegalWordList != null) {
			List<IllegalWord> cloneList = new ArrayList<IllegalWord>();
			for (IllegalWord word : illegalWordList) {
				cloneList.add((IllegalWord) word.deepClone());
			}
			lc.setIllegalWordList(cloneList);
		}
		return lc;
	}

	/**
	 * Refers to the same array object as AggrWord.AGGREGATE_NAMES.
	 */
	public static final String[] AGGR_FUNCS = AggrWord.AGGREGATE_NAMES;

	/**
	 * Separator used by nameList2String and string2NameList.
	 */
	public static final String WORD_SEP = ",";

	/**
	 * 将一个多个词名的字符串分割为词名数组
	 * 
	 * @param wordName 词名(可能多个)
	 * @return 词名数组
	 */
	public static String[] splitWordNames(String wordName) {
		// Returns null only for a null input; otherwise an array, possibly empty.
		List<String> nameList = string2NameList(wordName);
		if (nameList == null) {
			return null;
		}
		return nameList.toArray(new String[nameList.size()]);
	}

	/**
	 * 将一个名字列表使用分割串联接为单个名字字符串
	 * 
	 * @param nameList 名字列表
	 * @return 连接而成的字符串
	 */
	public static String nameList2String(List<String> nameList) {
		// A null or empty list gives null; otherwise the names are joined with WORD_SEP, e.g. [a,
		// b] gives a,b.
		if (nameList == null || nameList.isEmpty()) {
			return null;
		}
		StringBuffer buf = new StringBuffer();
		for (String name : nameList) {
			if (buf.length() > 0) {
				buf.append(LexiconConfig.WORD_SEP);
			}
			buf.append(name);
		}
		return buf.toString();
	}

	/**
	 * 对于wordName，其中可能有多个名称，利用,分隔，需要将其提取为一个列表
	 * 
	 * @param wordName 名称表示字符串
	 * @return 词名称表
	 */
	public static List<String> string2NameList(String wordName) {
		// Full-width commas are first turned into ASCII commas so both kinds separate names, and
		// pieces rejected by StringUtils.isValidString are dropped. E.g. a，b,c gives [a, b, c].
		if (wordName == null) {
			return null;
		}
		List<String> nameList = new ArrayList<String>();
		wordName = wordName.replaceAll("，", ",");
		String[] wordNames = wordName.split(WORD_SEP);
		for (String name : wordNames) {
			if (StringUtils.isValidString(name)) {
				nameList.add(name);
			}
		}
		return nameList;
	}
}
