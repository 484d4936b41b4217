package com.quatafen.nlq.lexicon;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单位<br/>
 */
public class Units extends IJSONObject implements Externalizable, ICloneable
{
	
	public Units()
	{
	}

	/** JSON字符串特征量 */
	private static final String KEY_NAME = "name";
	private static final String KEY_RATIO = "ratio";
	private static final String KEY_MEASURE_WORD_NAMES = "measureWordNames";
	
	/**单位名称*/
	private String name;
	
	/**单位比例，如万=10000.0，亿=100000000.0*/
	private double ratio;
	
	/**所属计量方式*/
	private MeasureSchema measureSchema;
	
	/**量词*/
	private String measureWordNames;

	
	/**
	 * 获取单位名称
	 * @return
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * 设置单位名称
	 * @param name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * 获取单位比率
	 * @return
	 */
	public double getRatio()
	{
		return ratio;
	}

	
	/**
	 * 设置单位比率
	 * @param ratio
	 */
	public void setRatio(double ratio)
	{
		this.ratio = ratio;
	}

	
	/**
	 * 获取单位所属计量方式
	 * @return
	 */
	public MeasureSchema getMeasureSchema()
	{
		return measureSchema;
	}

	/**
	 * 设置单位所属计量方式
	 * @param measureSchema
	 */
	public void setMeasureSchema(MeasureSchema measureSchema)
	{
		this.measureSchema = measureSchema;
	}
	
	/**
	 * 获取量词列表
	 * @return
	 */
	public String getMeasureWordNames()
	{
		return measureWordNames;
	}

	/**
	 * 设置量词列表
	 * @param measureWordNames
	 */
	public void setMeasureWordNames(String measureWordNames)
	{
		this.measureWordNames = measureWordNames;
	}

	/**
	 * 深度克隆
	 */
	public Object deepClone()
	{
		// measureSchema is not copied, and it is not serialized or written to JSON either. It has
		// to be set again after cloning or reading.
		Units un = new Units();
		un.setName(name);
		un.setRatio(ratio);
		un.setMeasureWordNames(measureWordNames);
		return un;
	}
	
	/**
	 * 写出
	 * @param out ObjectOutput
	 * @throws IOException IO异常
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		// The stream layout is a version byte, the name, the ratio as a double, then the measure
		// word names. readExternal must mirror this order.
		out.writeByte(1);//version
		out.writeObject(name);
		out.writeDouble(ratio);
		out.writeObject(measureWordNames);
	}

	/**
	 * 读入
	 * @param in ObjectInput
	 * @throws IOException IO异常
	 * @throws ClassNotFoundException 类未找到
	 */

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version byte is read and ignored.
		in.readByte();//version
		name = (String)in.readObject();
		ratio = in.readDouble();
		measureWordNames = (String)in.readObject();
	}

	/**
	 * 构造
	 * @param jo JSONObject
	 */
	public Units(JSONObject jo)
	{
		// A null JSON object leaves ratio at 0.0 and the name fields null.
		if(jo==null) return;
		
		name = getString(jo, KEY_NAME);
		ratio = getDouble(jo, KEY_RATIO);
		measureWordNames = getString(jo, KEY_MEASURE_WORD_NAMES);
	}
	
	/**
	 * @return 转为JSON字符串
	 * @throws JSONException JSON异常
	 */
	public String toJSONString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put(KEY_NAME, name);
		// ratio is written as a JSON number, for example 10000.0 for 万.
		jo.put(KEY_RATIO, ratio);
		jo.put(KEY_MEASURE_WORD_NAMES, measureWordNames);
		return jo.toString();
	}
}
