package com.quatafen.dm.query.metadata;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 环境变量清单<br>
 * 不需要国际化
 *
 */
public class MacroList extends IList<Macro> implements JSONString {

	/**
	 * ID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public MacroList() {
	}

	/**
	 * 从以下json串中初始化，不需要国际化
	 * <pre>
	 * {"环境变量名":"环境变量值"...}
	 * </pre>
	 * @param json 用于初始化的json串
	 * @throws JSONException 转换异常
	 */
	public MacroList(String json) throws JSONException {
		// Any JSON parse error surfaces as JSONException before the list gets any entries.
		this(new JSONObject(json));
	}

	/**
	 * 从以下json串中初始化
	 * <pre>
	 * {"环境变量名":"环境变量值"...}
	 * </pre>
	 * @param jo 初始化json串
	 * @throws JSONException 转换异常
	 */
	public MacroList(JSONObject jo) throws JSONException {
		// Every value must be a JSON string; any other value type fails the String cast with
		// ClassCastException.
		Iterator it = jo.keys();
		while (it.hasNext()) {
			String name = (String) it.next();
			String value = (String) jo.get(name);
			add(new Macro(name, value));
		}
	}

	/**
	 * 取缺省的映射变名
	 * 
	 * @param v 对象
	 * @return 对象对应的缺省映射变名
	 */
	@Override
	public String getObjectName(Macro v) {
		// The macro name is the default mapping name, so lookups key on it.
		return v.getName();
	}

	/**
	 * 复制
	 * @return 返回复制体
	 */
	public Object deepClone() {
		// Each Macro is cloned, so editing the copy never changes this list.
		MacroList list = new MacroList();
		for (int i = 0; i < this.size(); i++)
			list.add((Macro) get(i).deepClone());
		return list;
	}

	/**
	 * 添加
	 * @param name 添加的环境变量名
	 * @param value 添加的环境变量值
	 */
	public void add(String name, String value) {
		// Duplicate names are not rejected; get and delete by name act only on the first match.
		add(new Macro(name, value));
	}

	/**
	 * 删除指定名称的环境变量
	 * @param name 需要删除的环境变量的名称
	 */
	public void delete(String name) {
		// A null name is a no-op, and only the first macro with that name is removed.
		if (name == null) {
			return;
		}
		int size= size();
		for(int i=0; i<size; i++) {
			Macro m = get(i);
			if(name.equals(m.getName())) {
				delete(i);
				break;
			}
		}
	}

	/**
	 * 删除指定序号的环境变量
	 * @param i 需要删除的环境变量的序号
	 */
	public void delete(int i) {
		super.remove(i);
	}

	/**
	 * 修改指定序号的环境变量信息
	 * @param i 需要修改的环境变量的序号
	 * @param name 需要修改的名称
	 * @param value 需要修改的值
	 */
	public void set(int i, String name, String value) {
		Macro m = get(i);
		m.setName(name);
		m.setValue(value);
	}

	/**
	 * 个数
	 * @return 返回环境变量的个数
	 */
	public int count() {
		return size();
	}

	/**
	 * 按名称取环境变量的值
	 * @param name 环境变量的名称
	 * @return 返回有name名称的环境变量值，如果环境变量中无名称为name的环境变量，返回null
	 */
	public String get(String name) {
		// Returns null both for a null name and for a name not in the list.
		if (name == null) {
			return null;
		}
		int size= size();
		for(int i=0; i<size; i++) {
			Macro m = get(i);
			if(name.equals(m.getName())) {
				return m.getValue();
			}
		}
		return null;
	}

	/**
	 * 取指定序号的环境变量名称
	 * @param i 需要获取环境变量名称的环境变量序号
	 * @return 返回指定序号的环境变量的名称
	 */
	public String getName(int i) {
		Macro m = get(i);
		return m.getName();
	}

	/**
	 * 取指定序号的环境变量值
	 * @param i 需要获取环境变量值的环境变量序号
	 * @return 返回指定序号的环境变量的值
	 */
	public String getValue(int i) {
		Macro m = get(i);
		return m.getValue();
	}

	/**
	 * 输出为json格式使用
	 * @return 返回环境变量对应的json串
	 */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		
		int size= size();
		for (int i = 0; i < size; i++) {
			Macro macro = get(i);
			try {
				// With duplicate names the later put overwrites, so the output keeps the last
				// value while get(String) returns the first. A null value leaves the name out.
				jo.put(macro.getName(), macro.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo.toString();
	}

	/**
	 * 输出为json格式使用
	 * @return 返回环境变量对应的json串
	 */
	@Override
	public String toString() {
		return toJSONString();
	}
}
