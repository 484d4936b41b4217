package com.quatafen.pdm.op;

/**
 * 整数链条
 *
 */
public class IntLink {
	int value;
	IntLink next;
	
	/**
	 * 创建单个节点
	 * @param value
	 */
	public IntLink(int value) {
		this.value = value;
	}
	
	/**
	 * 创建新的链条并将原来头部的链条链在新节点后面
	 * @param value 输入值
	 * @param next 下一个节点
	 */
	public IntLink(int value, IntLink next) {
		this.value = value;
		this.next = next;
	}
	
	/**
	 * 返回链条中的值
	 * @return
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * 返回链条中的下一个节点
	 * @return
	 */
	public IntLink getNext() {
		return next;
	}
}
