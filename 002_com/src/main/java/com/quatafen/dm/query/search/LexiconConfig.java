/*
 * Holds the configuration of a search vocabulary and turns it into a prepared Lexicon against a
 * LogicMetaData. The configuration covers measure schemas, table views with their fields and field
 * clusters, dimensions, and free lists of relation, aggregation, conjunction, macro and useless
 * words. prepare links each word to its field view, table, cluster or measure schema, splits
 * comma-joined names into separate words, and groups words of the same name into WordGroups
 * bucketed by name length. It also picks the default aggregation, relation and conjunction words.
 * getWordList gives a flat, unprepared view of the same words, deepClone copies every list, and
 * the String constructor and toJSONString read and write the eight lists under fixed keys. Both
 * prepare and getWordList call setters on the objects the config lists hand out.
 */
package com.quatafen.dm.query.search;

import com.quatafen.common.ICloneable;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.IField;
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
 * Any of the lists may be null; prepare, getWordList and deepClone each skip a null list.
 */
public class LexiconConfig extends IJSONObject implements ICloneable{

	private List<MeasureSchemaConfig> measureSchemaConfigList ;	
	private List<TableViewConfig> tableViewConfigList;	
	private List<DimConfig> dimConfigList;

	/**
	 * Vocabulary not tied to a table or dimension; prepare and getWordList split all of these
	 * except uselessWordList by WORD_SEP.
	 */
	private List<RelationWord> relationWordList;
	private List<AggrWord> aggrWordList;	
	private List<ConjWord> conjWordList;
	private List<MacroWord> macroWordList;	
	private List<UselessWord> uselessWordList;
	
	/**
	 * Separator inside one configured word name; splitWordList turns a name like "sum,total" into
	 * the two words "sum" and "total".
	 */
	public static final String WORD_SEP = ",";	
	
	/**
	 * Leaves every list null; fill them through the setters or use the JSON constructor.
	 */
	public LexiconConfig(){

	}
	
	public List<MeasureSchemaConfig> getMeasureSchemaConfigList() {
		return measureSchemaConfigList;
	}

	public void setMeasureSchemaConfigList(
			List<MeasureSchemaConfig> measureSchemaConfigList) {
		this.measureSchemaConfigList = measureSchemaConfigList;
	}

	public List<TableViewConfig> getTableViewConfigList() {
		return tableViewConfigList;
	}

	public void setTableViewConfigList(List<TableViewConfig> tableViewConfigList) {
		this.tableViewConfigList = tableViewConfigList;
	}

	

	public List<DimConfig> getDimConfigList() {
		return dimConfigList;
	}

	public void setDimConfigList(List<DimConfig> dimConfigList) {
		this.dimConfigList = dimConfigList;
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
	

	//公用的预处理
	public Lexicon prepare(LogicMetaData lmd){
		// Builds the Lexicon in one pass whose order matters. Measure words come first so fields
		// can find them by name. Then, per table, it handles fields, clusters, table words and
		// field words. Measure words are prepared once every schema has its fields. Dimensions,
		// typed relations and the remaining lists follow. The length-indexed word arrays and the
		// default words are set last, before lexicon.prepare().
		Lexicon lexicon = new Lexicon();
		lexicon.setLogicMetaData(lmd);
		
		List<Word> wordList = new ArrayList<Word>();
		
		// 度量
		List<MeasureWord> measureWordList = new ArrayList<MeasureWord>();
		if(measureSchemaConfigList != null){
			for(MeasureSchemaConfig msc : measureSchemaConfigList){
				// 压入度量schema
				MeasureSchema ms = msc.getMeasureSchema();
				// Reset so the schema's field list holds only fields linked during this call; the
				// field loop below recreates it lazily when the first field names one of the
				// schema's measure words.
				ms.setFieldList(null);
				// 对度量词进行拆分
				List<MeasureWord> mwl = msc.getMeasureWordList();
				// Comma-joined names become separate words, all pointing at the same schema.
				mwl = (List<MeasureWord>)splitWordList(mwl);
				if(mwl != null){
					for(MeasureWord mw : mwl){
						mw.setMeasureSchema(ms);
						measureWordList.add(mw);
					}
				}
			}
		}
		
		// 字段和表
		List<FieldView> fieldViewList = new ArrayList<FieldView>();
		List<FieldCluster> fieldClusterList = new ArrayList<FieldCluster>();
		Map<String, FieldView[]> tableFieldMap = new HashMap<String, FieldView[]>();
		Map<Integer, List<FieldView>> typeFieldMap = new HashMap<Integer, List<FieldView>>();
		if(tableViewConfigList != null){
			// Sequence numbers run across all tables, not per table: with two views of 3 and 2
			// fields, the second view's fields get 4 and 5.
			int fvSeq = 1;
			for(TableViewConfig tvc : tableViewConfigList){
				List<TableWord> twl = tvc.getTableWordList();
				List<FieldViewConfig> fvcl = tvc.getFieldViewConfigList();
				List<FieldClusterConfig> fccl = tvc.getFieldClusterConfigList();
				String tableName = tvc.getTableName();
				// Collects every field of this table that no configured cluster lists by ID;
				// fields are pointed at it after the cluster loop.
				FieldCluster defaultFieldCluster = new FieldCluster();
				
				List<FieldView> fvl = new ArrayList<FieldView>();
				if(fvcl != null){
					// 字段签章集合
					defaultFieldCluster.setFieldList(new ArrayList<FieldView>());
					// 表要压在字段前面
					TableWord tw = findTableWord(twl, tableName);
					// 处理字段
					for(FieldViewConfig fvConfig : fvcl){
						FieldView fv = fvConfig.getFieldView();						
						fvl.add(fv);				
						fv.setTableWord(tw);
						fv.setSeq(fvSeq++);
						// field及fieldName matchPattern
						fv.prepare(lmd);
						fieldViewList.add(fv);						
						// Only fields with a concrete search data type are grouped; these groups
						// later supply the per-type field and table sets of relation words.
						if(fv.getDataType() != Lexicon.DATATYPE_DEFAULT){
							List<FieldView> typeFieldList = typeFieldMap.get(fv.getDataType());
							if(typeFieldList == null){
								typeFieldList = new ArrayList<FieldView>();
								typeFieldMap.put(fv.getDataType(), typeFieldList);
							}
							typeFieldList.add(fv);
						}
						
						defaultFieldCluster.getFieldList().add(fv);

						// 压入度量词
						MeasureWord measureWord = findMeasureWord(measureWordList, fv.getMeasureWordName());
						// Exact match on the field's measure word name, first hit in the merged
						// list of all schemas; a null name or no match leaves the field without a
						// measure word.
						fv.setMeasureWord(measureWord);
						// 给度量词表schema的字段集合添加字段
						if(measureWord != null){
							List<FieldView> measureFieldList = measureWord.getMeasureSchema().getFieldList();
							if(measureFieldList == null){
								measureFieldList = new ArrayList<FieldView>();
								measureWord.getMeasureSchema().setFieldList(measureFieldList);
							}
							measureFieldList.add(fv);
						}						
					}
					// 子表中的字段集合
					tableFieldMap.put(tableName, fvl.toArray(new FieldView[fvl.size()]));
					
					// 默认签章的字段集合
					defaultFieldCluster.fieldSet = Analyzer.sort(defaultFieldCluster.getFieldList());
				}
				// 属于字段签章的字段ID
				List<String> clusterFields = new ArrayList<String>();
				if(fccl != null){
					for(FieldClusterConfig fcc : fccl){
						FieldCluster fc = fcc.getFieldCluster();
						List<String> fieldIDList = fc.getFieldIDList();
						// Keeps, in table order, the fields of this table whose IDs the cluster
						// lists; a null ID list gives the cluster a null field list, not an empty
						// one.
						List<FieldView> fcvl = filterFieldViews(fvl, fieldIDList);
						fc.setFieldList(fcvl);
						// Resolved from metadata by the view's table name, not through the table
						// words.
						fc.setTable(lmd.getTableByName(tableName));
						fc.prepare();
						fieldClusterList.add(fc);
						// 字段集合中的字段ID都压进来
						if(fieldIDList != null){
							// These IDs decide in the next loop which fields are not pointed at
							// the default cluster.
							clusterFields.addAll(fieldIDList);
						}
						
						List<ClusterWord> cwl = fcc.getClusterWordList();
						if(cwl != null){
							for(ClusterWord cw : cwl){
								// Cluster words are prepared and added as configured, without
								// splitting by WORD_SEP.
								cw.setFieldCluster(fc);
								cw.prepare(lmd);
								wordList.add(cw);
							}
						}
					}
				}
				
				if(fvcl != null){
					for(FieldViewConfig fvConfig : fvcl){					
						FieldView fv = fvConfig.getFieldView();		
						// 不在签章里的都指向缺省签章
						if(!clusterFields.contains(fv.getId())){
							fv.setFieldCluster(defaultFieldCluster);
						}
					}
				}
				
				
				// 表
				if(twl != null){
					for(TableWord tw : twl){
						// table
						tableName = tw.getTableName();
						Table table = findTable(lmd, tableName);
						tw.setTable(table);
						// 显示字段
						tw.setDisplayFields(tvc.getDisplayFields());
						// 设置子表中的所有字段
						tw.fieldSet = tableFieldMap.get(tableName);
						tw.prepare(lmd);
						
						// 表和表词的映射
						if(lexicon.getTableWord(table) == null)
							lexicon.putTableWord(table, tw);
						
						wordList.add(tw);	
					}
				}
				
				// 字段词
				if(fvcl != null){
					for(FieldViewConfig fvConfig : fvcl){
						List<FieldWord> fwl = fvConfig.getFieldWordList();	
						if(fwl != null){
							// Split before lookup, so each part of a comma-joined name becomes its
							// own word tied to the same field view.
							List<FieldWord> list = (List<FieldWord>)splitWordList(fwl);
							
							for(FieldWord fw : list){							
								// field
								FieldView fv = findFieldView(fvl, fw.getFieldViewID());
								fw.setFieldView(fv);
								fw.prepare(lmd);
								wordList.add(fw);
							}
						}
					}
				}
			}
		}
		
		// Prepared only now, after every table has attached its fields to the measure schemas.
		if(measureWordList != null){
			for(MeasureWord mw : measureWordList){
				mw.prepare(lmd);
			}
		}
		
		// 将度量词的字符长由大到小排序
		java.util.Collections.sort(measureWordList, new Comparator<MeasureWord>(){
			public int compare(MeasureWord w1, MeasureWord w2) {
				if(w1 == null){
					return -1;
				}				
				if(w2 == null){
					return 1;
				}
				
				String n1 = w1.getName();
				String n2 = w2.getName();
				
				if(n1.length() == n2.length()){
					return 0;
				}
				
				return n1.length() > n2.length() ? -1: 1;				
			}
		});
		
		lexicon.setMeasureWordList(measureWordList);
		
		// dim
		if(dimConfigList != null){
			for(DimConfig dc : dimConfigList){
						
				// Dimension words are prepared and added without splitting by WORD_SEP.
				List<DimWord> dwl = dc.getDimWordList();
				if(dwl != null){
					for(DimWord dw : dwl){
						dw.prepare(lmd);
						wordList.add(dw);
					}
				}
				
				List<ConstWord> cwl = dc.getConstWordList();
				if(cwl != null){
					for(ConstWord cw : cwl){
						// The dim name is set before prepare, and getDim is read only after
						// prepare.
						cw.setDimName(dc.getDimName());
						cw.prepare(lmd);
						// 设置维对应的字段集合
						cw.fieldSet = getFieldViewsByDim(fieldViewList, cw.getDim());
						// 从字段集合里获取表集合
						cw.tableSet = cw.fieldSet == null ? null: Analyzer.getTableSet(cw.fieldSet);
						wordList.add(cw);
					}
				}
			}
		}
		
		
		List<RelationWord> splitRelationWordList = null;
		// 关联
		if(relationWordList != null){
			
			// Builds one sorted field array and its table set per concrete data type, shared by
			// every relation word of that type.
			Map<Integer, FieldView[]> fieldSetMap = new HashMap<Integer, FieldView[]>();
			Map<Integer, Table[]> tableSetMap = new HashMap<Integer, Table[]>();
			Iterator<Integer> types = typeFieldMap.keySet().iterator();
			while(types.hasNext()){
				int type = types.next().intValue();
				List<FieldView> fieldList = typeFieldMap.get(type);
				if(fieldList == null || fieldList.isEmpty()){
					continue;
				}
				
				FieldView[] fieldSet = Analyzer.sort(fieldList);
				Table[] tableSet = Analyzer.getTableSet(fieldSet);
				fieldSetMap.put(type, fieldSet);
				tableSetMap.put(type, tableSet);
			}
			
			splitRelationWordList = (List<RelationWord>)splitWordList(relationWordList);
			for(RelationWord rw : splitRelationWordList){
				// Typed relation words get that type's sets, which are null when no field has the
				// type; default-typed words get null sets.
				if(rw.getDataType() != Lexicon.DATATYPE_DEFAULT){
					rw.fieldSet = fieldSetMap.get(rw.getDataType());
					rw.tableSet = tableSetMap.get(rw.getDataType());
				} else{
					rw.fieldSet = null;
					rw.tableSet = null;
				}
				rw.prepare(lmd);	
				wordList.add(rw);
			}
		}
		
		List<AggrWord> splitAggrWordlist = null;
		// 聚合
		if(aggrWordList != null){
			// Aggregation, conjunction and macro words are split and added without being prepared
			// here.
			splitAggrWordlist = (List<AggrWord>)splitWordList(aggrWordList);
			wordList.addAll(splitAggrWordlist);			
		}
		
		List<ConjWord> splitConjWordList = null;
		if(conjWordList != null){
			splitConjWordList = (List<ConjWord>)splitWordList(conjWordList);
			wordList.addAll(splitConjWordList);			
		}
		
		// 宏词
		if(macroWordList != null){
			List<MacroWord> list = (List<MacroWord>)splitWordList(macroWordList);
			
			wordList.addAll(list);			
		}
		
		// 无用词
		if(uselessWordList != null){
			// Useless words are added without splitting.
			wordList.addAll(uselessWordList);			

		}
		
		// Groups every word by name across all categories: a field word and a dimension word both
		// named "region" end up in one list and later in one WordGroup.
		Map<String, List<Word>> wordNameMap = new HashMap<String, List<Word>>();
		for(Word word : wordList){
			String wordName = word.getName();
			// 同名词放在一个列表，再放入到词簇里
			List<Word> sameNameWords = wordNameMap.get(wordName);
			if(sameNameWords != null){
				sameNameWords.add(word);
			} else{
				sameNameWords = new ArrayList<Word>();
				sameNameWords.add(word);
				wordNameMap.put(wordName, sameNameWords);
			}		
		}
		
		Map<Integer, List<WordGroup>> wordGroupMap = new HashMap<Integer, List<WordGroup>>();
		Iterator<String> it = wordNameMap.keySet().iterator();
		int maxLen = 0;
		while(it.hasNext()){
			String wordName = it.next();
			List<Word> sameNameWords = wordNameMap.get(wordName);
			if(sameNameWords == null){
				continue;
			}
			
			WordGroup wg = new WordGroup(sameNameWords.toArray(new Word[sameNameWords.size()]));
			
			// The bucket length comes from the group's own word name, not from the map key.
			wordName = wg.getWordName();
			int len = wordName.length();
			maxLen = Math.max(len, maxLen);
			List<WordGroup> wordGroupList = wordGroupMap.get(len);
			if(wordGroupList != null){
				wordGroupList.add(wg);
			} else{
				wordGroupList = new ArrayList<WordGroup>();
				wordGroupList.add(wg);
				wordGroupMap.put(len, wordGroupList);
			}
		}
				
		// Indexed by name length: with the names "sum" and "sales", maxLen is 5 and the array has
		// 6 slots, with 3 and 5 filled and 0, 1, 2 and 4 null. Slot 0 is always null, and an empty
		// word list gives a one-slot array.
		WordGroup[][] wordArrays = new WordGroup[maxLen + 1][];
		for(int i = 1; i <= maxLen; i++){
			List<WordGroup> wordGroupList = wordGroupMap.get(i);
			if(wordGroupList != null){
				// Each length bucket is ordered by WordGroup's own compareTo.
				java.util.Collections.sort(wordGroupList);
				wordArrays[i] = wordGroupList.toArray(new WordGroup[wordGroupList.size()]);
			}
		}
		lexicon.setWordArrays(wordArrays);
		
		// 聚合词
		if(splitAggrWordlist != null){			
			// The first split aggregation word of type 1 becomes the default; when none exists, no
			// default is set.
			for(AggrWord aw : splitAggrWordlist){
				if(aw.getType() == 1){
					lexicon.setDefaultAggrWord(aw);
					break;
				}
			}
		}
		
		// 关联词 =（等于）
		if(splitRelationWordList != null){			
			for(RelationWord rw : splitRelationWordList){
				// The first split relation word that is an equal relation becomes the default
				// relation word.
				if(rw.isEqualRelation()){
					lexicon.setDefaultRelationWord(rw);
					break;
				}
			}
		}
		
		if(splitConjWordList != null){
			for(ConjWord cw : splitConjWordList){
				// The first split conjunction word with the AND relation becomes the default
				// conjunction word.
				if(cw.getRelation() == ConjWord.AND){					
					lexicon.setDefaultConjWord(cw);
					break;
				}				
			}
		}
		
		// Called last, once the word arrays, measure words and defaults are all set on the
		// lexicon.
		lexicon.prepare();
		
		return lexicon;
	}
	
	// 函数里先执行字段的prepare
	public static void updateFieldViewDataType(FieldView fv, LogicMetaData lmd){
		// Only fills in a missing type. A view whose type is already set is left alone, and one
		// whose field is not a Field keeps the default type. For example, a Field of metadata type
		// 9 makes the view DATATYPE_DATE.
		if(fv.getDataType() == Lexicon.DATATYPE_DEFAULT){
			fv.prepare(lmd);
			IField field = fv.getField();
			if(field instanceof Field){
				int dt = ((Field)field).getDataType();
				int searchDt = getDqlSearchDataType(dt);
				fv.setDataType(searchDt);
			}
		}
	}
	
	// 元数据字段类型转换为搜索数据类型
	public static int getDqlSearchDataType(int dataType){
		// Codes 1 through 7 map to number, 8 through 10 to date, 11 to string and 12 to boolean;
		// 0, negative codes and codes above 12 fall to the default type.
		switch (dataType){
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			return Lexicon.DATATYPE_NUMBER;
		case 8:
		case 9:
		case 10:
			return Lexicon.DATATYPE_DATE;
		case 11:
			return Lexicon.DATATYPE_STRING;
		case 12:
			return Lexicon.DATATYPE_BOOL;
		default:
			return Lexicon.DATATYPE_DEFAULT;
		}
	}
	
	// 拆分 xx,yy	
	public static List<? extends Word> splitWordList(List<? extends Word> wordList){
		// A null list is returned as null.
		if(wordList != null){
		
			List<Word> splitWordList = new ArrayList<Word>();
			for(Word word : wordList){
				String name = word.getName();
								
				// Words with a null name are left out of the split list.
				if(name == null){
					continue;
				}
				// String.split drops trailing empty parts, so "a," gives a single part and that
				// word is kept unchanged with the name "a,".
				String[] names = name.split(WORD_SEP);
				if(names.length > 1){
					for(String subName : names){
						// Each part gets a deep clone of the original word carrying the part as
						// its name; the original word itself is not in the result.
						Word subWord = (Word)word.deepClone();
						subWord.setName(subName);
						splitWordList.add(subWord);
					}
				} else{
					splitWordList.add(word);
				}
			}
			
			// The split list replaces the input only when it is strictly longer, which means at
			// least one name split; otherwise the caller gets its own list back, not a copy.
			if(splitWordList.size() > wordList.size()){
				wordList = splitWordList;
			}
		}
		return wordList;
	}
	
	/**
	 * First word whose name equals wordName exactly; a null list or name gives null.
	 */
	private MeasureWord findMeasureWord(List<MeasureWord> measureWordList, String wordName){
		if(measureWordList == null || wordName == null){
			return null;
		}
		
		for(MeasureWord word : measureWordList){
			if(wordName.equals(word.getName())){
				return word;
			}
		}
		
		return null;
	}
	
	
	/**
	 * First table word whose table name equals tableName; a null list or name gives null.
	 */
	private TableWord findTableWord(List<TableWord> tableWordList, String tableName){
		if(tableWordList == null || tableName == null){
			return null;
		}
		
		for(TableWord tw : tableWordList){
			if(tableName.equals(tw.getTableName())){
				return tw;
			}
		}
		
		return null;
	}
	
	/**
	 * A null metadata object or table name gives null without asking the metadata.
	 */
	private Table findTable(LogicMetaData lmd, String tableName){
		if(lmd == null || tableName == null){
			return null;
		}
		return lmd.getTableByName(tableName);
	}
	
	/**
	 * Returns null, not an empty list, when either input is null; otherwise returns the matching
	 * views in the order of the total list.
	 */
	private List<FieldView> filterFieldViews(List<FieldView> totalFieldViewList, List<String> fieldIdList){
		List<FieldView> fvl = new ArrayList<FieldView>();
		if(totalFieldViewList == null || fieldIdList == null){
			return null;
		}
		
		for(FieldView fv : totalFieldViewList){
			if(fieldIdList.contains(fv.getId())){
				fvl.add(fv);
			}
		}
		
		return fvl;
	}	
	
	/**
	 * First view whose ID equals fieldViewID; a null list or ID gives null.
	 */
	private FieldView findFieldView(List<FieldView> totalFieldViewList, String fieldViewID){
		if(totalFieldViewList == null || fieldViewID == null){
			return null;
		}
		
		for(FieldView fv : totalFieldViewList){
			if(fieldViewID.equals(fv.getId())){
				return fv;
			}
		}
		return null;
	}
	
	private List<FieldCluster> filterFieldClusters(List<FieldCluster> totalFieldClusterList, List<String> fcIdList){
		List<FieldCluster> fcl = new ArrayList<FieldCluster>();
		if(totalFieldClusterList == null || fcIdList == null){
			return null;
		}
		
		for(FieldCluster fc : totalFieldClusterList){
			if(fcIdList.contains(fc.getId())){
				fcl.add(fc);
			}
		}
		
		return fcl;
	}	
	
	private FieldCluster findFieldCluster(List<FieldCluster> totalFieldClusterList, String fcId){
		if(totalFieldClusterList == null || fcId == null){
			return null;
		}
		
		for(FieldCluster fc : totalFieldClusterList){
			if(fcId.equals(fc.getId())){
				return fc;
			}
		}
		return null;
	}	
	
	/**
	 * Matching uses List.contains, which compares with Field.equals. Once dim is non-null the
	 * result is never null, though it may be an empty array.
	 */
	private FieldView[] getFieldViewsByDim(List<FieldView> totalFieldViewList, Field dim){
		if(totalFieldViewList == null || dim == null){
			return null;
		}
		List<Field> dimList = new ArrayList<Field>();
		dimList.add(dim);
		LevelFunctionList levelRefList = dim.getLevelFunctionRefList();
		if(levelRefList != null){
			for(int i=0; i < levelRefList.size(); i++){
				LevelFunction level = levelRefList.get(i);
				Field srcDim = level.getSrcDim();
				if(srcDim != null){
					dimList.add(srcDim);
				}
			}
		}
		
		List<FieldView> fvl = new ArrayList<FieldView>();		
		for(FieldView fv : totalFieldViewList){
			if(dimList.contains(fv.getDim())){
				fvl.add(fv);
			}
		}
		return fvl.toArray(new FieldView[fvl.size()]);
	}		
	
	/**
	 * Gathers the configured words without preparing anything. Table, field, cluster, relation,
	 * aggregation, conjunction, macro and measure words are split by WORD_SEP; dimension, constant
	 * and useless words are not.
	 */
	public ArrayList<Word> getWordList(){
				
		ArrayList<Word> wordList = new ArrayList<Word>();
		
		// 表级
		if(tableViewConfigList != null){						
			for(TableViewConfig tvc : tableViewConfigList){
				
				// 表词
				List<TableWord> tableWordList = tvc.getTableWordList();
				if(tableWordList != null){
					List<TableWord> list = (List<TableWord>)splitWordList(tableWordList);					
					wordList.addAll(list);
				}

				// 字段词
				List<FieldViewConfig> fvcl = tvc.getFieldViewConfigList();
				if(fvcl != null){
					for(FieldViewConfig fvc : fvcl){	
						List<FieldWord> fieldWordList = fvc.getFieldWordList();
						if(fieldWordList != null){							
							List<FieldWord> list = (List<FieldWord>)splitWordList(fieldWordList);
							
							wordList.addAll(list);
						}
					}
				}
				
				// 字段签章
				List<FieldClusterConfig> fccl = tvc.getFieldClusterConfigList();
				if(fccl != null){
					for(FieldClusterConfig fcc : fccl){
						List<ClusterWord> cwl = fcc.getClusterWordList();
						if(cwl != null){
							List<ClusterWord> list = (List<ClusterWord>)splitWordList(cwl);							
							for(ClusterWord cw : list){
								// When no name in the cluster list splits, these are the
								// configured objects themselves, so their cluster link is set in
								// place.
								cw.setFieldCluster(fcc.getFieldCluster());
								wordList.add(cw);
							}
						}
					}
				}					
			}
		}
		

		if(dimConfigList != null){
			for(int i = 0; i < dimConfigList.size(); i++){
				DimConfig dc = dimConfigList.get(i);
				
				if(dc.getDimWordList() != null)
					wordList.addAll(dc.getDimWordList());
				
				if(dc.getConstWordList() != null){
					List<ConstWord> cwl = dc.getConstWordList();
					for(ConstWord cw : cwl){
						// Sets the dim name on the configured constant words themselves, as
						// prepare does.
						cw.setDimName(dc.getDimName());
					}
					
					wordList.addAll(cwl);
				}
			}
		}
		
		if(relationWordList != null){
			List<RelationWord> list = (List<RelationWord>)splitWordList(relationWordList);			
			wordList.addAll(list);
		}
		
		if(aggrWordList != null){
			List<AggrWord> list = (List<AggrWord>)splitWordList(aggrWordList);		
			wordList.addAll(list);
		}
		
		if(conjWordList != null){
			List<ConjWord> list = (List<ConjWord>)splitWordList(conjWordList);		
			wordList.addAll(list);
		}
		
		if(macroWordList != null){
			List<MacroWord> list = (List<MacroWord>)splitWordList(macroWordList);					
			wordList.addAll(list);
		}
		
		if(uselessWordList != null){
			wordList.addAll(uselessWordList);
		}
				
		// Measure words come last in this list, unlike in prepare; null schema configs are
		// skipped.
		if(measureSchemaConfigList != null){
			for(MeasureSchemaConfig config : measureSchemaConfigList){
				if(config != null && config.getMeasureWordList() != null){
					List<MeasureWord> list = (List<MeasureWord>)splitWordList(config.getMeasureWordList());
					wordList.addAll(list);
				}
			}
		}
		
		return wordList;
	}
	
	/**
	 * One name per word, in getWordList order; duplicates are kept, and it has the same side
	 * effects on the config objects as getWordList.
	 */
	public ArrayList<String> getWordNames(){
		List<Word> wordList = getWordList();
		ArrayList<String> wordNames = new ArrayList<String>();
		for(Word word : wordList){
			wordNames.add(word.getName());
		}
		
		return wordNames;
	}

	/**
	 * Copies list by list through each element's deepClone; a null list stays null in the copy.
	 */
	public Object deepClone() {
		LexiconConfig lc = new LexiconConfig();
		
		if(measureSchemaConfigList != null){
			List<MeasureSchemaConfig> cloneList = new ArrayList<MeasureSchemaConfig>();
			for(MeasureSchemaConfig config : measureSchemaConfigList){
				cloneList.add((MeasureSchemaConfig)config.deepClone());
			}
			lc.setMeasureSchemaConfigList(cloneList);
		}
		
		if(tableViewConfigList != null){
			List<TableViewConfig> cloneList = new ArrayList<TableViewConfig>();
			for(TableViewConfig config : tableViewConfigList){
				cloneList.add((TableViewConfig)config.deepClone());
			}
			lc.setTableViewConfigList(cloneList);
		}
		
		if(dimConfigList != null){
			List<DimConfig> cloneList = new ArrayList<DimConfig>();
			for(DimConfig config : dimConfigList){
				cloneList.add((DimConfig)config.deepClone());
			}
			lc.setDimConfigList(cloneList);
		}

		
		if(relationWordList != null){
			List<RelationWord> cloneList = new ArrayList<RelationWord>();
			for(RelationWord word : relationWordList){
				cloneList.add((RelationWord)word.deepClone());
			}
			lc.setRelationWordList(cloneList);
		}
		
		if(aggrWordList != null){
			List<AggrWord> cloneList = new ArrayList<AggrWord>();
			for(AggrWord word : aggrWordList){
				cloneList.add((AggrWord)word.deepClone());
			}
			lc.setAggrWordList(cloneList);
		}		
		
		if(conjWordList != null){
			List<ConjWord> cloneList = new ArrayList<ConjWord>();
			for(ConjWord word : conjWordList){
				cloneList.add((ConjWord)word.deepClone());
			}
			lc.setConjWordList(cloneList);
		}
		
		if(macroWordList != null){
			List<MacroWord> cloneList = new ArrayList<MacroWord>();
			for(MacroWord word : macroWordList){
				cloneList.add((MacroWord)word.deepClone());
			}
			lc.setMacroWordList(cloneList);
		}		
		
		if(uselessWordList != null){
			List<UselessWord> cloneList = new ArrayList<UselessWord>();
			for(UselessWord word : uselessWordList){
				cloneList.add((UselessWord)word.deepClone());
			}
			lc.setUselessWordList(cloneList);
		}			
		
		
		return lc;
	}

	//----------------JSONObject-------------------------------
	
	private static final String KEY_MEASURE_SCHEMA_CONFIG_LIST = "measureSchemaConfigList";
	private static final String KEY_TABLE_VIEW_CONFIG_LIST = "tableViewConfigList";
		
	private static final String KEY_DIM_CONFIG_LIST = "dimConfigList";	
	
	private static final String KEY_RELATION_WORD_LIST = "relationWordList";
	private static final String KEY_CLUSTER_WORD_LIST = "clusterWordList";	
	private static final String KEY_AGGR_WORD_LIST = "aggrWordList";
	private static final String KEY_CONJ_WORD_LIST = "conjWordList";	
	private static final String KEY_MACRO_WORD_LIST = "macroWordList";	
	private static final String KEY_USELESS_WORD_LIST = "uselessWordList";
	
	/**
	 * A string that StringUtils rejects, or JSON that fails to parse, leaves every list null; the
	 * parse error is only printed.
	 */
	public LexiconConfig(String json){
		if(!StringUtils.isValidString(json)){
			return;
		}
		JSONObject jo;
		try {
			jo = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		JSONArray ja;
		
		// Each list is read in its own try block, so a missing key or a failing entry affects only
		// that list. An entry that throws ends that list, and the entries read before it are kept.
		try {
			ja = jo.getJSONArray(KEY_MEASURE_SCHEMA_CONFIG_LIST);
			if(ja != null){
				this.measureSchemaConfigList = new ArrayList<MeasureSchemaConfig>();
				for(int i = 0; i < ja.length(); i++)
					this.measureSchemaConfigList.add(new MeasureSchemaConfig(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_TABLE_VIEW_CONFIG_LIST);
			if(ja != null){
				this.tableViewConfigList = new ArrayList<TableViewConfig>();
				for(int i = 0; i < ja.length(); i++)
					this.tableViewConfigList.add(new TableViewConfig(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_DIM_CONFIG_LIST);
			if(ja != null){
				this.dimConfigList = new ArrayList<DimConfig>();
				for(int i = 0; i < ja.length(); i++)
					this.dimConfigList.add(new DimConfig(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_RELATION_WORD_LIST);
			if(ja != null){
				this.relationWordList = new ArrayList<RelationWord>();
				for(int i = 0; i < ja.length(); i++)
					this.relationWordList.add(new RelationWord(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_AGGR_WORD_LIST);
			if(ja != null){
				this.aggrWordList = new ArrayList<AggrWord>();
				for(int i = 0; i < ja.length(); i++)
					this.aggrWordList.add(new AggrWord(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_CONJ_WORD_LIST);
			if(ja != null){
				this.conjWordList = new ArrayList<ConjWord>();
				for(int i = 0; i < ja.length(); i++)
					this.conjWordList.add(new ConjWord(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_MACRO_WORD_LIST);
			if(ja != null){
				this.macroWordList = new ArrayList<MacroWord>();
				for(int i = 0; i < ja.length(); i++)
					this.macroWordList.add(new MacroWord(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
		
		try {
			ja = jo.getJSONArray(KEY_USELESS_WORD_LIST);
			if(ja != null){
				this.uselessWordList = new ArrayList<UselessWord>();
				for(int i = 0; i < ja.length(); i++)
					this.uselessWordList.add(new UselessWord(getJSONObject(ja.get(i))));
			}
		}catch(Exception e){
		}
	}

	@Override
	public String toJSONString() throws JSONException {
		// Writes the eight lists under the same keys the String constructor reads.
		JSONObject jo = new JSONObject();
		
		setList(jo, KEY_MEASURE_SCHEMA_CONFIG_LIST, this.measureSchemaConfigList);
		setList(jo, KEY_TABLE_VIEW_CONFIG_LIST, this.tableViewConfigList);
		setList(jo, KEY_DIM_CONFIG_LIST, this.dimConfigList);
		setList(jo, KEY_RELATION_WORD_LIST, this.relationWordList);
		setList(jo, KEY_AGGR_WORD_LIST, this.aggrWordList);
		setList(jo, KEY_CONJ_WORD_LIST, this.conjWordList);
		setList(jo, KEY_MACRO_WORD_LIST, this.macroWordList);
		setList(jo, KEY_USELESS_WORD_LIST, this.uselessWordList);		
		
		return jo.toString();
	}
}
