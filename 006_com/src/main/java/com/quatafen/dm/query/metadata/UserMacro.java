/*
 * Pairs a user name with that user's macro list. deepClone copies the list through the list's own
 * deepClone, keeps the same name string and leaves a null list null.
 */
package com.quatafen.dm.query.metadata;

import com.quatafen.common.ICloneable;

/**
 * 用户和他的环境变量清单
 */
public class UserMacro implements ICloneable {
	private String user;
	private MacroList macroList;

	public UserMacro() {
		this(null, null);
	}

	public UserMacro(String user, MacroList macroList) {
		this.user = user;
		this.macroList = macroList;
	}

	public Object deepClone() {
		MacroList list = macroList == null ? null : (MacroList) macroList.deepClone();
		return new UserMacro(user, list);
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public MacroList getMacroList() {
		return macroList;
	}

	public void setMacroList(MacroList macroList) {
		this.macroList = macroList;
	}
}
