package com.quatafen.ide.common;

/**
 * 原子操作指令接口
 *
 *
 */
public interface IAtomicCmd {
	/**
	 * 取原子指令的信息，用于Undo、Redo等
	 * 
	 * @return
	 */
	public String toString();

	/**
	 * 执行原子指令
	 * 
	 * @return
	 */
	public IAtomicCmd execute();
}
