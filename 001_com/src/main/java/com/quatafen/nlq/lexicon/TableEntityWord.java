/*
 * A word built from a TableEntity rather than read from the dictionary file, holding the table
 * name, the entity name and a reference to the entity itself. Both serial forms store the parent's
 * data plus the two names only; the entity reference is neither written nor cloned. The delegating
 * getters at the end need that reference, which TableEntity.getTableEntityWordList sets.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实体词，TableEntityWord不在中文词库文件中，而是根据实体来生成
 *
 */
public class TableEntityWord extends Word
{
	private static final long serialVersionUID = 1L;
		
	/**
	 * 表名
	 */
	private String tableName;

	/**
	 * 实体名
	 */
	private String tableEntityName;
	
	/**
	 * 实体
	 */
	private TableEntity tableEntity;

	public TableEntityWord()
	{
		
	}
	
	public TableEntityWord(String name)
	{
		super(name);
	}
	
	/**
	* 返回词类型
	* @return 词类型
	*/
	public String getWordType()
	{
		return "实体词";
	}
	
	/**
	 * 获取表名称
	 * @return 表名称
	 */
	public String getTableName()
	{
		return tableName;
	}

	/**
	 * 设置表名称
	 * @param tableName 表名称
	 */
	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}
	
	
	/**
	 * 获取实体名
	 * @return
	 */
	public String getTableEntityName()
	{
		return tableEntityName;
	}

	
	/**
	 * 设置实体名
	 * @param tableEntityName
	 */
	public void setTableEntityName(String tableEntityName)
	{
		this.tableEntityName = tableEntityName;
	}

	
	/**
	 * 获取实体词对应的实体对象
	 * @return
	 */
	public TableEntity getTableEntity()
	{
		return tableEntity;
	}


	/**
	 * 设置实体
	 * @param tableEntity
	 */
	public void setTableEntity(TableEntity tableEntity)
	{
		this.tableEntity = tableEntity;
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone()
	{
		TableEntityWord word = new TableEntityWord();
		super.cloneWord(word);
		
		word.setTableName(tableName);
		// The entity reference is not copied, so the clone's delegating getters fail until
		// setTableEntity is called on it.
		word.setTableEntityName(tableEntityName);
		
		return word;
	}
	
	/**
	 * 读入
	 * @param in ObjectInput
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// Read after the parent's data and before the names, matching the order writeExternal
		// uses.
		in.readByte();//version
		tableName = (String)in.readObject();
		tableEntityName = (String)in.readObject();
	}
	

	/**
	 * 写出
	 * @param out ObjectOutput
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeByte(1);//version
		out.writeObject(tableName);
		out.writeObject(tableEntityName);
	}
	
	/**
	 *  JSON字符串特征量
	 */
	private static final String KEY_TABLE_NAME = "tableName";
	private static final String KEY_TABLE_ENTITY_NAME = "tableEntityName";
	
	/**
	 * 构造
	 * @param jo JSONObject
	 */
	public TableEntityWord(JSONObject jo)
	{
		// A null object also skips the parent's setJSONObject.
		if(jo==null) return;
		
		super.setJSONObject(jo);
		
		tableName = getString(jo, KEY_TABLE_NAME);
		tableEntityName = getString(jo, KEY_TABLE_ENTITY_NAME);
	}
	
	/**
	 * @return 转为JSON字符串
	 * @throws JSONException JSON异常
	 */
	public String toJSONString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		
		jo.put(KEY_TABLE_NAME, tableName);
		jo.put(KEY_TABLE_ENTITY_NAME, tableEntityName);	
		return jo.toString();
	}
	
	public TableView getTableView(){
		// Throws NullPointerException when no entity was set, as after readExternal, the JSON
		// constructor or deepClone.
		return tableEntity.getTableView();
	}
	
	public FieldCluster getFieldCluster(){//用于限制语义规则针对的字段簇
		return tableEntity.getFieldCluster();
	}
	
	/**
	 * Returns the same cluster as getFieldCluster; both read the entity's fieldCluster.
	 */
	public FieldCluster getLimitFieldCluster(){//一个值字段限制哪些字段能用
		return tableEntity.getFieldCluster();
	}
	
	
	/**
	 * Returns the entity's array itself, which stays null until something sets displayFieldViews
	 * on the entity.
	 */
	public FieldView[] getDisplayFields(){
		return tableEntity.getDisplayFieldViews();
	}
}
