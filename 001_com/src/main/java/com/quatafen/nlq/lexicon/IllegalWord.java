/*
 * Word subclass for query terms that could not be recognized; it adds a free-text message. Each
 * way of copying its state handles the inherited part first and the message second. deepClone
 * calls cloneWord and then copies the message. Externalization writes or reads the inherited
 * fields, then a one-byte marker, then the message, so readExternal and writeExternal must stay in
 * the same order. The JSON constructor and toJSONString extend the inherited JSON with a "message"
 * key.
 */
package com.quatafen.nlq.lexicon;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 非法词，所有无法识别的查询词都是非法词
 */
public class IllegalWord extends Word
{
	private static final long serialVersionUID = 1L;
	private String message;

	public IllegalWord()
	{
		super();
	}

	public IllegalWord(String name)
	{
		super(name);
	}

	public String getWordType()
	{
		return "非法词";
	}

	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	public Object deepClone()
	{
		IllegalWord ret = new IllegalWord();
		super.cloneWord(ret);
		ret.setMessage(message);
		return ret;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		super.readExternal(in);
		// The marker byte written as 1 by writeExternal is read and discarded. It must still be
		// consumed so that the following readObject starts at the message.
		in.readByte();
		message = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		out.writeByte(1);
		out.writeObject(message);
	}
	
	//以下为JSON转化程序
	private final static String KEY_MESSAGE = "message";
	/**
	 * A null object leaves the word with only its inherited default state. When the key is absent,
	 * getString leaves message null.
	 */
	public IllegalWord(JSONObject jo)
	{
		if(jo ==null)return;
		super.setJSONObject(jo);
		message = getString(jo, KEY_MESSAGE);
	}
	
	/**
	 * 生成对象的json串
	 * @return json串
	 * @throws JSONException
	 */
	public String toJSONString() throws JSONException
	{
		JSONObject jo = new JSONObject();
		super.putJSONString(jo);
		// org.json drops a key whose value is null, so a null message is omitted and comes back as
		// null through the JSON constructor.
		jo.put(KEY_MESSAGE, message);
		return jo.toString();
	}
}
