package com.quatafen.dm.query.search;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.resources.ParseMessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维型词
 * <br>有dimName属性，描述此词属于哪个维
 *
 */
public class DimWord extends Word {
	private static final long serialVersionUID = 1L;
	
	//维的名字
	private String dimName;

	// 维字段，此分词来自哪个维字段
	private Field dim;

	/**
	 * 构造函数，dimname与name属性都为空
	 */
	public DimWord() {
	}

	/**
	 * 构造函数
	 * @param name 词的名称
	 */
	public DimWord(String name) {
		super(name);
	}

	/**
	 * 构造函数
	 * @param name 词的名称
	 * @param dimName 词来自哪个维
	 */
	public DimWord(String name, String dimName) {
		super(name);
		this.dimName = dimName;
	}
	
	public String getWordType() {
		return "维词";
	}
	
	/**
	 * 获得此词来自哪个维
	 * @return String，来自哪个维
	 */
	public String getDimName() {
		return dimName;
	}

	/**
	 * 设置此词来自哪个维
	 * @param dimName String，来自哪个维
	 */
	public void setDimName(String dimName) {
		this.dimName = dimName;
	}

	/**
	 * 深度克隆
	 * @return Object，克隆出的DimWord
	 */
	public Object deepClone() {
		// Only dimName is copied; dim stays null until prepare runs on the clone.
		DimWord word = new DimWord();
		super.cloneWord(word);
		word.setDimName(dimName);
		return word;
	}

	/**
	 * 从流读入此对象
	 * @param in ObjectInput
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Order must match writeExternal: superclass data, a version byte, then dimName.
		super.readExternal(in);
		@SuppressWarnings("unused")
		int ver = in.readByte();
		dimName = (String) in.readObject();
	}

	/**
	 * 将此对象写出到流
	 * @param out ObjectOutput
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Only the superclass data and dimName are streamed; dim is rebuilt by prepare.
		out.writeByte(1);
		out.writeObject(dimName);
	}

	private static final String DIM_NAME_KEY = "dimName";

	/**
	 * 根据jo的属性初化DimWord的内容
	 * @param jo JSONObject，待转换的JSONObject
	 */
	public DimWord(JSONObject jo) {
		// A null jo leaves the word as empty as the no-argument constructor does.
		if (jo == null)
			return;
		super.setJSONObject(jo);
		dimName = getString(jo, DIM_NAME_KEY);
	}

	/**
	 * 将此对象转换成JSONString
	 * @return String 转换的JSONString
	 * @throws JSONException
	 */
	public String toJSONString() throws JSONException {
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		jo.put(DIM_NAME_KEY, dimName);
		return jo.toString();
	}

	/**
	 * 获得字段属性，维字段
	 * @return Field维字段
	 */
	public Field getDim() {
		return dim;
	}

	/**
	 * 从元数据中查找此词对应的维字段，找不到时报配置错误
	 * @param lmd LogicMetaData
	 */
	protected void prepare(LogicMetaData lmd) {
		dim = Analyzer.scanDim(dimName, lmd );
		if( dim == null ){
			MessageManager mm = ParseMessage.get();
			throw new RQException(mm.getMessage("search.wordConfigError", getName()));
		}
	}
}
