/*
 * Describes one query entity of a table view: its name, default display field names, an optional
 * field cluster name, a string of entity word names and a filter. Those five values are the ones
 * carried by the JSON constructor, toJSONString, readExternal, writeExternal and deepClone;
 * tableView, displayFieldViews and fieldCluster are runtime links set from outside and left null
 * by all of these paths. getTableEntityWordList expands the word name string into TableEntityWord
 * objects that hold a reference back to this entity, which their view, cluster and display field
 * getters then read.
 */
package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;
import com.quatafen.common.StringUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询实体<br/>
 */
public class TableEntity extends IJSONObject implements Externalizable, ICloneable
{
	/**
	 * 实体名称
	 */
	private String name;
	
	/**
	 * 缺省显示列表
	 */
	private List<String> displayFieldList;
	
	/**
	 * 指定的字段簇，可以没有
	 */
	private String fieldClusterName;

	/**
	 * 实体词，要与表名一起作为一个词来使用
	 */
	private String tableEntityWordNames;
	
	/**
	 * 过滤条件
	 */
	private String filter;
	
	/**
	 * 所在的表视图
	 */
	private TableView tableView; 
	
	/**
	 * 显示字段
	 */
	private FieldView[] displayFieldViews;
	
	/**
	 * 字段簇
	 */
	private FieldCluster fieldCluster;
	
	public TableEntity()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return 显示字段列表
	 */
	public List<String> getDisplayFieldList()
	{
		return displayFieldList;
	}

	/**
	 * 设置显示字段列表
	 * @param displayFieldList 显示字段列表
	 */
	public void setDisplayFieldList(List<String> displayFieldList)
	{
		this.displayFieldList = displayFieldList;
	}

	/**
	 * @return 字段簇名称
	 */
	public String getFieldClusterName()
	{
		return fieldClusterName;
	}

	/**
	 * 设置字段簇名称
	 * @param fieldClusterName 字段簇名称
	 */
	public void setFieldClusterName(String fieldClusterName)
	{
		this.fieldClusterName = fieldClusterName;
	}
	
	/**
	 * 获取实体词名称列表
	 * @return 实体词名称列表
	 */
	public String getTableEntityWordNames()
	{
		return tableEntityWordNames;
	}

	/**
	 * 设置实体词名称列表
	 * @param tableEntityWordNames 实体词名称列表
	 */
	public void setTableEntityWordNames(String tableEntityWordNames)
	{
		this.tableEntityWordNames = tableEntityWordNames;
	}

	/**
	 * 获取过滤条件
	 * @return the filter
	 */
	public String getFilter()
	{
		return filter;
	}

	/**
	 * 设置过滤条件
	 * @param filter 
	 */
	public void setFilter(String filter)
	{
		this.filter = filter;
	}

	/**
	 * 根据实体词名称生成实体词列表
	 * @param tableName
	 * @return
	 */
	public List<TableEntityWord> getTableEntityWordList(String tableName)
	{
		List<TableEntityWord> wordList = new ArrayList<TableEntityWord>();
		
		String wordNames = getTableEntityWordNames();
		// When isValidString rejects the names, the returned list is empty rather than null.
		if(StringUtils.isValidString(wordNames))
		{
			wordNames = wordNames.trim();
			// How the string is cut into names is decided by LexiconConfig.splitWordNames; each
			// name becomes one word.
			String[] names = LexiconConfig.splitWordNames(wordNames);
			
			for(String name:names)
			{
				TableEntityWord word = new TableEntityWord();
				word.setName(name);
				word.setTableName(tableName);
				word.setTableEntityName(this.getName());//增加所在实体的名称
				
				// The word keeps this very object, not a copy, so fields set on this entity later
				// are seen through the word.
				word.setTableEntity(this);
				
				wordList.add(word);
			}
		}
		
		return wordList;
	}


	/**
	 * 获取所在的表视图
	 * @return
	 */
	public TableView getTableView()
	{
		return tableView;
	}


	/**
	 * 设置
	 * @param tableView
	 */
	public void setTableView(TableView tableView)
	{
		this.tableView = tableView;
	}

	/**
	 * 返回显示字段
	 * @return
	 */
	public FieldView[] getDisplayFieldViews()
	{
		return displayFieldViews;
	}


	/**
	 * 设置显示字段
	 * @param displayFieldViews
	 */
	public void setDisplayFieldViews(FieldView[] displayFieldViews)
	{
		this.displayFieldViews = displayFieldViews;
	}

	/**
	 * 获取字段簇
	 * @return
	 */
	public FieldCluster getFieldCluster()
	{
		return fieldCluster;
	}
	
	
	/**
	 * 设置字段簇
	 * @param fieldCluster
	 */
	public void setFieldCluster(FieldCluster fieldCluster)
	{
		this.fieldCluster = fieldCluster;
	}


	/**
	* 深度克隆
	*/
	public Object deepClone()
	{
		TableEntity te = new TableEntity();
		te.setName(name);
		// A null list stays null on the copy; otherwise the copy gets its own ArrayList holding
		// the same strings, so adding to one list does not change the other.
		if(displayFieldList!=null)
		{
			List<String> cloneList = new ArrayList<String>();
			cloneList.addAll(displayFieldList);
			te.setDisplayFieldList(cloneList);
		}
		te.setFieldClusterName(fieldClusterName);
		te.setTableEntityWordNames(tableEntityWordNames);
		te.setFilter(filter);
		// tableView, displayFieldViews and fieldCluster are not copied and stay null on the clone.
		return te;
	}
	
	/**
	 * 读入
	 * @param in ObjectInput
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version byte is consumed and ignored; the reads must keep the exact order of
		// writeExternal.
		in.readByte();//version
		name = (String)in.readObject();
		displayFieldList = (List<String>)in.readObject();
		fieldClusterName = (String)in.readObject();
		tableEntityWordNames = (String)in.readObject();
		filter = (String)in.readObject();
	}
	

	/**
	 * 写出
	 * @param out ObjectOutput
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeByte(1);//version
		out.writeObject(name);
		out.writeObject(displayFieldList);
		out.writeObject(fieldClusterName);
		out.writeObject(tableEntityWordNames);
		out.writeObject(filter);
	}
	

	/**
	 *  JSON字符串特征量
	 */
	private static final String KEY_NAME = "name";
	private static final String KEY_DISPLAY_FIELD_LIST = "displayFieldList";
	private static final String KEY_FIELD_CLUSTER_NAME = "fieldClusterName";
	private static final String KEY_TABLE_ENTITY_WORD_NAMES = "tableEntityWordNames";
	private static final String KEY_FILTER = "filter";
	
	/**
	 * 构造
	 * @param jo JSONObject
	 */
	public TableEntity(JSONObject jo)
	{
		// A null object leaves every field null.
		if(jo==null) return;
		
		name = getString(jo, KEY_NAME);
		try
		{
			// org.json throws when the key is missing or not an array; the empty catch then leaves
			// displayFieldList null, and if a later element fails to read, the list keeps only the
			// entries read before it.
			JSONArray ja = jo.getJSONArray(KEY_DISPLAY_FIELD_LIST);
			if(ja!=null)
			{
				displayFieldList = new ArrayList<String>();
				for(int i=0; i<ja.length(); i++)
				{
					displayFieldList.add(ja.getString(i));
				}
			}
		}catch(Exception ex){}
		fieldClusterName = getString(jo, KEY_FIELD_CLUSTER_NAME);
		tableEntityWordNames = getString(jo, KEY_TABLE_ENTITY_WORD_NAMES);
		filter = getString(jo, KEY_FILTER);
	}
	
	/**
	 * 返回
	 * @return 转为JSON字符串
	 * @throws JSONException JSON异常
	 */
	public String toJSONString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		// org.json's put with a null value removes the key, so null fields are left out of the
		// output.
		jo.put(KEY_NAME, name);//实体名称
		setList(jo, KEY_DISPLAY_FIELD_LIST, displayFieldList);//缺省显示列表
		jo.put(KEY_FIELD_CLUSTER_NAME, fieldClusterName);//指定的字段簇，可以没有
		jo.put(KEY_TABLE_ENTITY_WORD_NAMES, tableEntityWordNames);//实体词，要与表名一起作为一个词来使用
		jo.put(KEY_FILTER, filter);//过滤条件
		return jo.toString();
	}
}
