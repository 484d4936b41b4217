package com.quatafen.nlr.config;

import com.quatafen.common.ICloneable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 词抽象类
 *
 */
public abstract class Word extends IJSONObject implements Comparable<Object>,
		ICloneable, Externalizable {
	private static final long serialVersionUID = 1L;

	public static final int PS_LEFT = 1; // << 的左侧
	public static final int PS_RIGHT = 2; // << 的右侧
	public static final int PS_MIDDLE = 3; // << 的两侧
	public static final int PS_NONE = 4; // 不是<<

	/**
	 * 词名
	 */
	protected String name;

	private static final String NAME_KEY = "name";

	/**
	 * 构造词
	 */
	public Word() {
	}

	/**
	 * 构造词
	 * 
	 * @param name
	 *            词名
	 */
	public Word(String name) {
		this.name = name;
	}

	/**
	 * 读取词名
	 * 
	 * @return 词名
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置词名
	 * 
	 * @param name
	 *            词名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 是否相等
	 * 
	 * @param o
	 *            对象
	 * @return true：相等，false：不等
	 */
	public boolean equals(Object o) {
		// Equality follows the name comparison in Lexicon.compareName, so a Word can equal a plain
		// String with a matching name. Any other type is never equal.
		if (!(o instanceof Word) && !(o instanceof String))
			return false;
		return compareTo(o) == 0;
	}

	public int hashCode() {
		// Equality is decided by Lexicon.compareNames, so every word shares one hash value to stay
		// consistent with equals.
		return 0;
	}

	/**
	 * 比较
	 * 
	 * @param o
	 *            对象
	 * @return 比较结果
	 */
	public int compareTo(Object o) {
		// Accepts a Word or a String; any other type throws ClassCastException.
		String otherName;
		if (o instanceof Word) {
			otherName = ((Word) o).name;
		} else {
			otherName = (String) o;
		}

		return Lexicon.compareNames(name, otherName);
	}

	/**
	 * 预处理
	 */
	protected void prepare(Lexicon lexicon) {
	}

	/**
	 * 拷贝词
	 * 
	 * @param word
	 *            词
	 */
	protected void cloneWord(Word word) {
		word.setName(name);
	}

	/**
	 * 读外部对象
	 * 
	 * @param in
	 *            输入流
	 * @exception IOException
	 *                Read trouble
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Skips the version byte written by writeExternal before reading the name.
		in.readByte();
		name = (String) in.readObject();
	}

	/**
	 * 写外部对象
	 * 
	 * @param out
	 *            输出流
	 * @exception IOException
	 *                Write trouble
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version byte first, then the name; subclasses append their own data after this.
		out.writeByte(1);
		out.writeObject(name);
	}

	/**
	 * 以JSON数据对象构造词
	 * 
	 * @param jo JSONObject
	 */
	public void setJSONObject(JSONObject jo) {
		if (jo == null)
			return;

		// Only the name is read here; subclasses read their own keys after calling this.
		name = getString(jo, NAME_KEY);
	}

	/**
	 * 填充JSON对象
	 * 
	 * @param jo JSONObject
	 */
	public void putJSONString(JSONObject jo) throws JSONException {
		if (jo == null)
			return;
		
		jo.put(NAME_KEY, name);
	}

	/**
	 * 是否是常量词
	 * 
	 * @return 是否是常量
	 */
	public boolean isConst() {
		return false;
	}

	/**
	 * 是否是数值词
	 * 
	 * @return 是否是数值词
	 */
	public boolean isData() {
		return false;
	}

	/**
	 * 返回词类型
	 * 
	 * @return 词类型
	 */
	public IType getValueType() {
		return null;
	}

	/**
	 * 返回是否单元格
	 * 
	 * @return 是否单元格
	 */
	public boolean isCell() {return false;}

	/**
	 * 返回是否字段
	 * 
	 * @return 是否字段
	 */
	public boolean isField() {return false;}

	/**
	 * 转为解析用的表达式
	 * @param ifAddDsName 是否添加数据集名参数
	 * @return
	 */
	public abstract String toExpression(boolean ifAddDsName);
}
