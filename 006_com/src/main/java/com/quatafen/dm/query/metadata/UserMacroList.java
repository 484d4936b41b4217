/*
 * Keeps one macro list per user, found by user name through the IList base, and converts to and
 * from a JSON object whose keys are user names and whose values are the users' macro objects. The
 * string constructor adds one entry per key. get, set and remove work by name, and set adds the
 * user when the name is not present.
 */
package com.quatafen.dm.query.metadata;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * 各用户的环境变量清单<br>
 * 不需要国际化
 *
 */
public class UserMacroList extends IList<UserMacro> implements JSONString {
	private static final long serialVersionUID = 1L;

	/**
	 * 构造函数
	 */
	public UserMacroList() {
	}

	/**
	 * 从以下json串中初始化
	 * <pre>
	 * {"用户名":{"环境变量名":"环境变量值"...}...}
	 * </pre>
	 * @param json 用于初始化的json串
	 * @throws JSONException 转换异常
	 */
	public UserMacroList(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		Iterator it = jo.keys();
		while (it.hasNext()) {
			// JSONObject keys are strings, so the cast holds. A value that is not a JSON object
			// makes getJSONObject throw JSONException, which ends construction.
			String user = (String) it.next();
			MacroList macroList = new MacroList(jo.getJSONObject(user));
			add(new UserMacro(user, macroList));
		}
	}

	@Override
	public String getObjectName(UserMacro um) {
		return um.getUser();
	}

	public Object deepClone() {
		UserMacroList list = new UserMacroList();
		for (int i = 0; i < this.size(); i++) {
			list.add((UserMacro) get(i).deepClone());
		}
		return list;
	}

	/**
	 * 添加用户的环境变量清单
	 * @param user 用户名
	 * @param macroList 环境变量清单
	 */
	public void add(String user, MacroList macroList) {
		add(new UserMacro(user, macroList));
	}

	/**
	 * 取用户的环境变量清单
	 * @param user 用户名
	 * @return 用户不存在时返回null
	 */
	public MacroList get(String user) {
		UserMacro um = getByName(user);
		return um == null ? null : um.getMacroList();
	}

	/**
	 * 设置用户的环境变量清单，用户不存在时添加
	 * @param user 用户名
	 * @param macroList 环境变量清单
	 */
	public void set(String user, MacroList macroList) {
		UserMacro um = getByName(user);
		if (um == null) {
			add(user, macroList);
		} else {
			um.setMacroList(macroList);
		}
	}

	/**
	 * 删除用户
	 * @param user 用户名
	 */
	public void remove(String user) {
		removeByName(user);
	}

	/**
	 * 输出为json格式使用
	 * @return 返回各用户环境变量对应的json串
	 */
	public String toJSONString() {
		JSONObject jo = new JSONObject();
		for (int i = 0, size = size(); i < size; i++) {
			UserMacro um = get(i);
			try {
				MacroList ml = um.getMacroList();
				// A null macro list is written as an empty object. If a user's list cannot be
				// parsed, the stack trace is printed and that user is left out of the output.
				jo.put(um.getUser(), new JSONObject(ml == null ? "{}" : ml.toJSONString()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jo.toString();
	}

	@Override
	public String toString() {
		return toJSONString();
	}
}
