package com.quatafen.dm.query.dql;

import com.quatafen.dm.Context;
import com.quatafen.dm.query.metadata.LogicMetaData;
import com.quatafen.dm.query.metadata.MacroList;
import com.quatafen.dm.query.metadata.Visibility;

/**
 * 用户信息，用于查询引擎的执行
 *
 */
public class User {
	/**
	 * Holds the metadata, visibility, macros and context used to run a query.
	 */
	private LogicMetaData lmd;
	private Visibility visibility;
	private Context ctx;
	private MacroList macroList;
	
	/**
	 * Every member stays null until it is set.
	 */
	public User() {
	}
	
	/**
	 * 构造函数
	 * @param ctx 上下文对象
	 */
	public User(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Returns null until setLmd is called.
	 */
	public LogicMetaData getLmd() {
		return lmd;
	}
	
	/**
	 * 设置逻辑元数据
	 * @param lmd 逻辑元数据对象
	 */
	public void setLmd(LogicMetaData lmd) {
		this.lmd = lmd;
	}

	/**
	 * 获取权限控制对象
	 * @return Visibility
	 */
	public Visibility getVisibility() {
		return visibility;
	}

	/**
	 * 设置权限控制对象
	 * @param visibility 权限控制对象
	 */
	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	/**
	 * Returns null when the no-argument constructor was used and setContext was never called.
	 */
	public Context getContext() {
		return ctx;
	}
	
	/**
	 * 设置上下文
	 * @param ctx 上下文对象
	 */
	public void setContext(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * 获取宏定义对象
	 * @return MacroList
	 */
	public MacroList getMacroList() {
		return macroList;
	}
	
	/**
	 * 设置宏定义对象
	 * @param ml 宏定义对象
	 */
	public void setMacroList(MacroList ml) {
		this.macroList = ml;
	}
}
