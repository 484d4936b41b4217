/*
 * Gathers what the lexicon knows about one table: field views, entities, metrics, field clusters,
 * verb words and edit cluster words, plus a metric cursor flag. Those persisted parts move through
 * the JSON constructor, toJSONString, readExternal, writeExternal and deepClone in the same field
 * order. Other state is attached or built at runtime and not persisted: the metadata Table, the
 * default cluster, extra field views, cluster words and the primary key list. After loading,
 * prepare must run with table set and fieldViewList non-null; it chooses the default cluster,
 * links field views to cluster words and fills pkList.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;
import com.quatafen.nlq.metadata.Field;
import com.quatafen.nlq.metadata.FieldList;
import com.quatafen.nlq.metadata.Table;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表视图
 *
 */
public class TableView extends IJSONObject implements Externalizable, ICloneable
{
	/**表的名称*/
	private String tableName;
	
	/**字段视图列表*/
	private List<FieldView> fieldViewList;
	
	/**实体列表*/
	private List<TableEntity> entityList;
	
	/**指标列表*/
	private List<Metric> metricList;
	
	/**字段簇列表*/
	private List<FieldCluster> fieldClusterList;
	
	/**动词列表*/
	private List<VerbWord> verbWordList = null;
	
	/**建立指标是否用cursor，默认不用*/
	private boolean ifMetricUseCursor = false;
	
	/**编辑词列表*/
	private List<ClusterWord> editClusterWordList = null;
	
	
	public TableView()
	{
		
	}

	/** JSON字符串特征量 */
	private static final String KEY_TABLE_NAME = "tableName";
	private static final String KEY_FIELD_VIEW_LIST = "fieldViewList";
	private static final String KEY_ENTITY_LIST = "entityList";
	private static final String KEY_METRIC_LIST = "metricList";
	private static final String KEY_FIELD_CLUSTER_LIST = "fieldClusterList";
	private static final String KEY_VERB_WORD_LIST = "verbWordList";
	private static final String KEY_CLUSTER_WORD_LIST = "clusterWordList";
	private static final String KEY_IF_METRIC_USE_CURSOR = "ifMetricUseCursor";

	
	/**
	 * 表
	 */
	private Table table;
	
	public Table getTable()
	{
		return table;
	}

	public void setTable(Table table)
	{
		this.table = table;
	}

	/**
	 * 获取表名
	 * @return
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * 设置表名
	 * @param tableName
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	/**
	 * 获取实体列表
	 * @return
	 */
	public List<TableEntity> getEntityList()
	{
		return entityList;
	}

	/**
	 * 设置实体列表
	 * @param entityList
	 */
	public void setEntityList(List<TableEntity> entityList)
	{
		this.entityList = entityList;
	}

	/**
	 * 按名称获取指标，忽略大小写
	 */
	public Metric getMetric(String metricName)
	{
		// Requires metricList to be non-null; the JSON constructor always creates it, but the
		// no-arg constructor does not. Names match ignoring case and the first match in list order
		// wins.
		Iterator<Metric> iter = metricList.iterator();
		while(iter.hasNext())
		{
			Metric metric = iter.next();
			if(metric.getName().equalsIgnoreCase(metricName))
			{
				return metric;
			}
		}
		return null;
	}
	
	/**
	 * 获取指标列表
	 * @return
	 */
	public List<Metric> getMetricList()
	{
		return metricList;
	}

	/**
	 * 设置指标列表
	 * @param metricList
	 */
	public void setMetricList(List<Metric> metricList)
	{
		this.metricList = metricList;
	}

	/**
	 * 获取字段视图列表
	 * @return
	 */
	public List<FieldView> getFieldViewList()
	{
		return fieldViewList;
	}
	
	/**
	 * 按指定的名称获取字段视图
	 * @param name 名称
	 * @return 视图
	 */
	public FieldView getFieldView(String name)
	{
		// Declared views are searched before extra views, so a declared view shadows an extra one
		// that matches the same name; FieldView.isEquals decides the match. Throws
		// NullPointerException when fieldViewList is null, as after the JSON constructor finds no
		// field view array.
		Iterator<FieldView> iter = fieldViewList.iterator();
		while(iter.hasNext())
		{
			FieldView fieldView = iter.next();
			if(fieldView.isEquals(name))
			{
				return fieldView;
			}
		}
		Iterator<FieldView> extraIter = extraFieldViews.iterator();
		while(extraIter.hasNext())
		{
			FieldView fieldView = extraIter.next();
			if(fieldView.isEquals(name))
			{
				return fieldView;
			}
		}
		return null;
	}
	
	/**
	 * 新增附加字段视图
	 * @param fieldView 视图
	 */
	void addFieldView(FieldView fieldView)
	{
		// Extra views are only held in memory: they are not written, cloned or put in JSON, and
		// getFieldView consults them only after the declared views.
		extraFieldViews.add(fieldView);
	}

	/**
	 * 设置字段视图列表
	 * @param fieldViewList 字段视图列表
	 */
	public void setFieldViewList(List<FieldView> fieldViewList)
	{
		this.fieldViewList = fieldViewList;
	}
	
	/**
	 * 获取字段簇列表
	 * @return 字段簇列表
	 */
	public List<FieldCluster> getFieldClusterList()
	{
		return fieldClusterList;
	}

	/**
	 * 设置字段簇列表
	 * @param fieldClusterList 字段簇列表
	 */
	public void setFieldClusterList(List<FieldCluster> fieldClusterList)
	{
		this.fieldClusterList = fieldClusterList;
	}

	
	/**
	 * 返回动词列表
	 * @return
	 */
	public List<VerbWord> getVerbWordList()
	{
		return this.verbWordList;
	}
	
	/**
	 * 设置动词
	 * @param verbWordList 动词列表
	 */
	public void setVerbWordList(List<VerbWord> verbWordList)
	{
		this.verbWordList=verbWordList;
	}
	

	/**
	 * 返回编辑词列表
	 * @return
	 */
	public List<ClusterWord> getEditClusterWordList()
	{
		return this.editClusterWordList;
	}
	
	/**
	 * 设置编辑词
	 * @param editClusterWordList 编辑词列表
	 */
	public void setEditClusterWordList(List<ClusterWord> editClusterWordList)
	{
		this.editClusterWordList=editClusterWordList;
	}
	
	
	/**
	 * 返回缺省默认显示字段簇
	 * @return
	 */
	public FieldCluster getDefaultFieldCluster()
	{
		return defaultFieldCluster;
	}

	
	/**
	 * 设置缺省默认显示字段簇
	 * @param defaultFieldCluster
	 */
	public void setDefaultFieldCluster(FieldCluster defaultFieldCluster)
	{
		this.defaultFieldCluster = defaultFieldCluster;
	}
	
	/**
	 * 获取所在表的所有全部实体词
	 * @return
	 */
	public List<TableEntityWord> getTableEntityWordList()
	{
		// Collects the words of each entity in list order, each stamped with this view's table
		// name; a null entityList gives an empty list.
		List<TableEntityWord> tableEntityWordList = new ArrayList<TableEntityWord>();
		
		String tableName = getTableName();
		if(entityList!=null)
		{
			Iterator<TableEntity> teIter = entityList.iterator();
			while(teIter.hasNext())
			{
				TableEntity te = teIter.next();
				List<TableEntityWord> tmp = te.getTableEntityWordList(tableName);
				if(tmp!=null)
				{
					tableEntityWordList.addAll(tmp);
				}
			}
		}
		return tableEntityWordList;
	}

	/**
	 * 建立指标是否用cursor
	 * @return
	 */
	public boolean isIfMetricUseCursor()
	{
		return ifMetricUseCursor;
	}

	/**
	 * 设置建立指标是否用cursor
	 * @param ifEditModify
	 */
	public void setIfMetricUseCursor(boolean ifEditModify)
	{
		this.ifMetricUseCursor = ifEditModify;
	}

	/**
	* 深度克隆
	*/
	public Object deepClone()
	{
		// Each element of each non-null list is cloned with its own deepClone, and a null list
		// stays null. table, defaultFieldCluster and clusterWordList are not copied;
		// extraFieldViews and pkList start empty from their initializers.
		TableView tv = new TableView();
		tv.setTableName(tableName);
		if(fieldViewList!=null)
		{
			List<FieldView> cloneList = new ArrayList<FieldView>();
			Iterator<FieldView> fvIter = fieldViewList.iterator();
			while(fvIter.hasNext())
			{
				FieldView fv = fvIter.next();
				cloneList.add((FieldView)fv.deepClone());
			}
			tv.setFieldViewList(cloneList);
		}
		if(entityList!=null)
		{
			List<TableEntity> cloneList = new ArrayList<TableEntity>();
			Iterator<TableEntity> teIter = entityList.iterator();
			while(teIter.hasNext())
			{
				TableEntity te = teIter.next();
				cloneList.add((TableEntity)te.deepClone());
			}
			tv.setEntityList(cloneList);
		}
		if(metricList!=null)
		{
			List<Metric> cloneList = new ArrayList<Metric>();
			Iterator<Metric> metricIter = metricList.iterator();
			while(metricIter.hasNext())
			{
				Metric metric = metricIter.next();
				cloneList.add((Metric)metric.deepClone());
			}
			tv.setMetricList(cloneList);
		}
		if(fieldClusterList!=null)
		{
			List<FieldCluster> cloneList = new ArrayList<FieldCluster>();
			Iterator<FieldCluster> fcIter = fieldClusterList.iterator();
			while(fcIter.hasNext())
			{
				FieldCluster fc = fcIter.next();
				cloneList.add((FieldCluster)fc.deepClone());
			}
			tv.setFieldClusterList(cloneList);
		}
		if(verbWordList!=null)
		{
			List<VerbWord> cloneList = new ArrayList<VerbWord>();
			Iterator<VerbWord> vwIter = verbWordList.iterator();
			while(vwIter.hasNext())
			{
				VerbWord vw = vwIter.next();
				cloneList.add((VerbWord)vw.deepClone());
			}
			tv.setVerbWordList(cloneList);
		}
		
		
		if(editClusterWordList!=null)
		{
			List<ClusterWord> cloneList = new ArrayList<ClusterWord>();
			Iterator<ClusterWord> vwIter = editClusterWordList.iterator();
			while(vwIter.hasNext())
			{
				ClusterWord word = vwIter.next();
				cloneList.add((ClusterWord)word.deepClone());
			}
			tv.setEditClusterWordList(cloneList);
		}
		
		tv.ifMetricUseCursor = ifMetricUseCursor;
		
		return tv;
	}
	
	/**
	 * 写出
	 * @param out ObjectOutput
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The version byte is written first, and readExternal must read the fields back in this
		// exact order.
		out.writeByte(1);//version
		out.writeObject(tableName);
		out.writeObject(fieldViewList);
		out.writeObject(entityList);
		out.writeObject(metricList);
		out.writeObject(fieldClusterList);
		out.writeObject(verbWordList);
		// Only editClusterWordList is written; clusterWordList, set through setClusterWordList, is
		// not part of the stream.
		out.writeObject(editClusterWordList);
		out.writeBoolean(ifMetricUseCursor);
	}

	/**
	 * 读入
	 * @param in ObjectInput
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到
	 */
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		in.readByte();//version
		tableName = (String)in.readObject();
		fieldViewList = (List<FieldView>)in.readObject();
		entityList = (List<TableEntity>)in.readObject();
		metricList = (List<Metric>)in.readObject();
		fieldClusterList = (List<FieldCluster>)in.readObject();
		verbWordList = (List<VerbWord>)in.readObject();
		editClusterWordList = (List<ClusterWord>)in.readObject();
		ifMetricUseCursor = in.readBoolean();
	}

	
	/**
	 * 构造
	 * @param jo JSONObject
	 */
	public TableView(JSONObject jo)
	{
		if(jo==null) return;
		tableName = getString(jo, KEY_TABLE_NAME);
		
		JSONArray ja;
		try
		{
			// Each array is parsed in its own try, so one bad array does not stop the others.
			// fieldViewList and entityList are created only after getJSONArray succeeds, so a
			// missing key leaves them null; a failing element leaves the entries read before it.
			ja = jo.getJSONArray(KEY_FIELD_VIEW_LIST);
			if(ja!=null)
			{
				fieldViewList = new ArrayList<FieldView>();
				for(int i=0; i<ja.length(); i++)
				{
					fieldViewList.add(new FieldView(getJSONObject(ja.get(i))));
				}
			}
		}catch(Exception ex){}
		
		try
		{
			ja = jo.getJSONArray(KEY_ENTITY_LIST);
			if(ja!=null)
			{
				entityList = new ArrayList<TableEntity>();
				for(int i=0; i<ja.length(); i++)
				{
					entityList.add(new TableEntity(getJSONObject(ja.get(i))));
				}
			}
		}catch(Exception ex){}
		
		// Created before the try, so metricList, like fieldClusterList below, is an empty list
		// rather than null when its array is missing or fails.
		metricList = new ArrayList<Metric>();
		try
		{
			ja = jo.getJSONArray(KEY_METRIC_LIST);
			if(ja!=null)
			{
				for(int i=0; i<ja.length(); i++)
				{
					metricList.add(new Metric(getJSONObject(ja.get(i))));
				}
			}
		}catch(Exception ex){}
		

		fieldClusterList = new ArrayList<FieldCluster>();
		try
		{
			ja = jo.getJSONArray(KEY_FIELD_CLUSTER_LIST);
			if(ja!=null)
			{
				for(int i=0; i<ja.length(); i++)
				{
					FieldCluster fc = new FieldCluster(getJSONObject(ja.get(i)));
					fieldClusterList.add(fc);
				}
			}
		}catch(Exception ex){}
		
		verbWordList = new ArrayList<VerbWord>();
		try
		{
			// Checking has first means a missing key gives an empty list without an exception;
			// each verb word, like each cluster word below, is given this view's table name.
			ja = null;
			if(jo.has(KEY_VERB_WORD_LIST))
			{
				ja = jo.getJSONArray(KEY_VERB_WORD_LIST);
			}
			if(ja!=null)
			{
				for(int i=0; i<ja.length(); i++)
				{
					VerbWord word = new VerbWord(getJSONObject(ja.get(i)));
					word.setEditTableName(tableName);
					verbWordList.add(word);
				}
			}
		}catch(Exception ex){}
		
		editClusterWordList = new ArrayList<ClusterWord>();
		try
		{
			ja = null;
			if(jo.has(KEY_CLUSTER_WORD_LIST))
			{
				ja = jo.getJSONArray(KEY_CLUSTER_WORD_LIST);
			}
			if(ja!=null)
			{
				for(int i=0; i<ja.length(); i++)
				{
					ClusterWord word = new ClusterWord(getJSONObject(ja.get(i)));
					word.setEditTableName(tableName);
					editClusterWordList.add(word);
				} 
			}
		}catch(Exception ex){}
		
		ifMetricUseCursor = getBoolean(jo, KEY_IF_METRIC_USE_CURSOR);
	}
	
	/**
	 * @return 转为JSON字符串
	 * @throws JSONException JSON异常
	 */
	public String toJSONString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put(KEY_TABLE_NAME, tableName);
		setList(jo, KEY_FIELD_VIEW_LIST, fieldViewList);
		setList(jo, KEY_ENTITY_LIST, entityList);
		setList(jo, KEY_METRIC_LIST, metricList);
		setList(jo, KEY_FIELD_CLUSTER_LIST, fieldClusterList);//字段簇表
		setList(jo, KEY_VERB_WORD_LIST, verbWordList);//动词列表
		setList(jo, KEY_CLUSTER_WORD_LIST, editClusterWordList);//编辑词列表
		jo.put(KEY_IF_METRIC_USE_CURSOR, ifMetricUseCursor);
		return jo.toString();
	}
	
	/**
	 * 是否是该表视图
	 * @param name 表视图名称
	 * @return 是否是
	 */
	public boolean isEquals(String name)
	{
		// name must not be null; a null tableName makes the result false.
		return name.equalsIgnoreCase(tableName);
	}
	
	/**
	 * 缺省默认显示字段簇
	 */
	private FieldCluster defaultFieldCluster;
	/**
	 * With no clusters, every field view is marked as in the default cluster and
	 * defaultFieldCluster is left as it was; this needs fieldViewList non-null. Otherwise all
	 * cluster default flags are cleared and the default is the field cluster of the first entity
	 * that has one, else the first cluster in the list. Example: clusters [A, B] and entities e1
	 * without a cluster and e2 with B give B; with no entity cluster, A is chosen.
	 */
	private void setupDefaultCluster()
	{
		//找默认显示
		if(fieldClusterList==null || fieldClusterList.size()==0)
		{
			//没有定义字段簇，把所有字段放入缺省簇
			for(FieldView fieldView : fieldViewList)
			{
				fieldView.setInDefaultCluster(true);
			}
		}
		else
		{
			for(FieldCluster fieldCluster : fieldClusterList)
			{
				fieldCluster.setDefault(false);
			}
			
			//先找默认实体
			FieldCluster cluster = null;
			if(entityList!=null)
			{
				for(TableEntity tableEntity : entityList)
				{
					cluster = tableEntity.getFieldCluster();
					if(cluster != null) {
						break;
					}
				}
			}
			if(cluster == null) {
				cluster = fieldClusterList.get(0);
			}
			// Only true is ever set on field views here; views outside the chosen cluster keep
			// whatever flag they already had.
			cluster.setDefault(true);
			setDefaultFieldCluster(cluster);
			FieldView[] fieldViews = cluster.getFieldViews();
			for(FieldView fieldView : fieldViews)
			{
				fieldView.setInDefaultCluster(true);
			}
		}
	}
	
	/**
	 * 设置编辑词
	 * @param clusterWordList 编辑词列表
	 */
	public void setClusterWordList(List<ClusterWord> clusterWordList)
	{
		this.clusterWordList = clusterWordList;
	}
	
	/**额外字段视图列表*/
	private List<FieldView> extraFieldViews = new ArrayList<FieldView>();
	
	/**字段簇词列表*/
	private List<ClusterWord> clusterWordList;

	/**
	 * 预处理
	 * 整个字库加载完成后调用prepare方法，比较词、字段词，再次处理
	 * 
	 * @param lexicon 词库
	 */
	protected void prepare(Lexicon lexicon)
	{
		// The default cluster is chosen first, then field views are linked to cluster words, then
		// the primary key list is built.
		setupDefaultCluster();
		if(clusterWordList != null)
		{
			for(ClusterWord clusterWord : clusterWordList) {
				FieldCluster fieldCluster = clusterWord.getFieldCluster();
				if(fieldCluster!=null)
				{
					FieldView[] fieldViews = fieldCluster.getFieldViews();
					for(FieldView fieldView : fieldViews)
					{
						fieldView.setInClusterWord(true);
						// A field view found in clusters of several cluster words ends up linked
						// to the last one in list order.
						fieldView.setFieldCluster(fieldCluster);
					}
				}
			}
		}
		
		// table must have been set before prepare, or this line throws NullPointerException.
		FieldList pkFieldList = table.getPKFieldList();
		List<FieldView> fieldViewList = this.getFieldViewList();
		
	     // For each key field in order, the first view whose final field is that same object
	     // (compared with ==) and that is flagged primary key is appended, and the outer loop
	     // moves on. If any key field finds no such view, pkList is cleared and the loop stops, so
	     // the list holds either a view for every key field or nothing. Example: keys (id, day)
	     // with only id matched gives an empty list. pkList is not cleared first, so each prepare
	     // call appends to what is there.
	     OU:
		for(Field field : pkFieldList)
		{
			for(FieldView fieldView : fieldViewList)
			{
				if(fieldView.getFinalField() == field && fieldView.isPrimaryKey())
				{
					pkList.add(fieldView);
					continue OU;
				}
			}
			pkList.clear();
			break;
		}
	}
	
	/**
	 * 获取主键列表
	 * @return 主键列表
	 */
	public List<FieldView> getPkList(){
		// Returns the live list; it stays empty until prepare matches every key field.
		return pkList;
	}
	/**主键列表*/
	private List<FieldView> pkList = new ArrayList<FieldView>();
}
