package com.quatafen.nlr.cmd;

import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.StringType;
import com.quatafen.nlr.config.Word;

import org.json.JSONException;

/**
 * 未知词，是自然语言单位中未登录而又可以构成参数值的词
 * 
 *
 */
class UnknownWord extends Word {
	private IType type; // 类型
	
	/**
	 * 构造函数
	 * @param name 名字
	 * @param stringType 字符串值类型
	 */
	public UnknownWord(String name, StringType stringType) {
		super(name);
		type = stringType;
	}
	
	/**
	 * 构造函数
	 */
	public UnknownWord(){
	}
	
	/**
	 * 返回值类型
	 * @return 值类型
	 */
	public IType getType() {
		return type;
	}

	/**
	 * 设置值类型
	 * @param type 值类型
	 */
	public void setType(IType type) {
		this.type = type;
	}

	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		return name;
	}

	/**
	 * 深层克隆
	 */
	public Object deepClone(){
		throw new RuntimeException();
	}

	/**
	 * 返回JSON格式的字符串
	 */
	public String toJSONString() throws JSONException{
		throw new RuntimeException();
	}

	/**
	 * 判断词是否表示常数
	 * @return true：是常数
	 */
	public boolean isConst() {
		// An unknown word is always treated as constant data.
		return true;
	}

	/**
	 * 判断是否数据
	 * @return true：是数据
	 */
	public boolean isData(){
		return true;
	}

	/**
	 * 返回表达式
	 * @param ifAddDsName true：添加引用
	 * @return 表达式
	 */
	public String toExpression(boolean ifAddDsName) {
		// The name is wrapped in double quotes with no escaping, so a quote inside it ends the
		// literal early.
		return '"' + name + '"';
	}
}
