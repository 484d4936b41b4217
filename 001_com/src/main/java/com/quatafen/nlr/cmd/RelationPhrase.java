/*
 * Represents a comparison between a left value and a right value joined by a relation word, whose
 * value type is always the lexicon's boolean type. The right side is set through setRightPhrase,
 * while the left side may be filled once later through setLeftValuePhrase. When no left side was
 * stored, toExpression substitutes "@" if the parameter targets a cell and otherwise throws a
 * CommandException. The right phrase must be set before setLeftValuePhrase, the contain checks,
 * toString or toExpression, since each of them reads it without a null test.
 */
package com.quatafen.nlr.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlr.config.EnumType;
import com.quatafen.nlr.config.IType;
import com.quatafen.nlr.config.Lexicon;
import com.quatafen.nlr.config.Parameter;
import com.quatafen.nlr.config.RelationWord;
import com.quatafen.nlr.resources.CommandMessage;

/**
 * 存储于调用句的内部关系描述
 *
 */
class RelationPhrase extends IValuePhrase{
	private IValuePhrase leftPhrase; // 左值句
	private RelationWord relationWord; // 关系词
	private IValuePhrase rightPhrase; // 右值句
	/**
	 * Set once in the constructor and returned unchanged by getValueType.
	 */
	private IType type;

	/**
	 * 构造函数
	 * @param lexicon 词典对象
	 * @param relationWord 关系词
	 */
	public RelationPhrase(Lexicon lexicon, RelationWord relationWord) {
		this.relationWord = relationWord;
		this.type = lexicon.getBoolType();
	}

	/**
	 * 转为字符串
	 * @return 字符串
	 */
	public String toString(){
		// Needs both sides set; leftPhrase is still null when no left value was ever accepted.
		return leftPhrase.toString() + relationWord.getName() + rightPhrase.toString();
	}

	/**
	 * 判断是否布尔类型
	 * @return true：是，否则false
	 */
	public boolean isBoolType(){
		return true;
	}

	/**
	 * 获取左值句
	 * @return 左值句
	 */
	public Phrase getLeftPhrase() {
		return leftPhrase;
	}

	/**
	 * 判断是否有左值
	 */
	public boolean hasLeftValuePhrase(){
		if(leftPhrase != null)return true;
		else return false;
	}

	/**
	 * 判断设置的左值是否能对应
	 * @param phrase 左值对象
	 * @return true：匹配，否则false
	 */
	public boolean setLeftValuePhrase(IValuePhrase phrase){
		// A left value is accepted at most once; a second call is refused.
		if(leftPhrase != null){
			return false;
		}else{
			// 枚举可以和左值比较，但不可以自动改为左值
			IType leftType = phrase.getValueType();
			IType rightType = rightPhrase.getValueType();
			// For enums the match is reported but the phrase is not stored, so leftPhrase stays
			// null; e.g. two sides of the same EnumType return true and toExpression later uses
			// "@" or throws.
			if(leftType instanceof EnumType || rightType instanceof EnumType){
				if(leftType == rightType)return true;
				else return false;
			}
			
			leftPhrase = phrase;
			return true;
		}
	}

	/**
	 * 获取关系词
	 * @return 关系词
	 */
	public RelationWord getRelationWord() {
		return relationWord;
	}

	/**
	 * 设置关系词
	 * @param relationWord 关系词
	 */
	public void setRelationWord(RelationWord relationWord) {
		this.relationWord = relationWord;
	}

	/**
	 * 获取使用的右值
	 * @return 右值
	 */
	public IValuePhrase getRightPhrase() {
		return rightPhrase;
	}

	/**
	 * 设置使用右值
	 * @param rightPhrase 右值
	 */
	public void setRightPhrase(IValuePhrase rightPhrase) {
		this.rightPhrase = rightPhrase;
	}

	/**
	 * 获取位置信息
	 * @return 位置
	 */
	public int getPositionStyle(){
		return relationWord.getPositionStyle();
	}

	/**
	 * 判断是否包含表或表列
	 * @return true：包含，否则false
	 */
	public boolean containCell(){
		// The right side is checked first because it is always present; the left side only counts
		// once it has been set.
		if(rightPhrase.containCell())return true;
		if(leftPhrase != null){
			return leftPhrase.containCell();
		}else{
			return false;
		}
	}
	
	/**
	 * 判断是否包含字段
	 * @return true：包含，否则false
	 */
	public boolean containField(){
		if(rightPhrase.containField())return true;
		if(leftPhrase != null){
			return leftPhrase.containField();
		}else{
			return false;
		}
		
	}
	
	/**
	 * 判断是否包含单元格或字段
	 * @return true：包含，否则false
	 */
	public boolean containCellOrField(){
		if(rightPhrase.containCellOrField())return true;
		if(leftPhrase != null){
			return leftPhrase.containCellOrField();
		}else{
			return false;
		}
	}

	/**
	 * 返回表达式
	 * @param param 函数参数
	 * @return 表达式
	 */
	public String toExpression(Parameter param) {
		String leftExp;
		if(leftPhrase == null){
			// Without a left value the expression is allowed only when the parameter targets a
			// cell.
			if(!param.isTargetCell()){
				MessageManager mm = CommandMessage.get();
				String msg = mm.getMessage("command.missingLeftValue", relationWord.getName());
				throw new CommandException(msg);
			}
			
			// Uses the same "@" placeholder that MethodPhrase puts in place of a missing first
			// argument.
			leftExp = "@";
		}else{
			leftExp = leftPhrase.toExpression(param);
		}
		
		String rightExp = rightPhrase.toExpression(param);
		return relationWord.toExpression(leftExp, rightExp);
	}

	/**
	 * 获取词的名字
	 * @return 名字
	 */
	public String getWordName() {
		return relationWord.getName();
	}

	/**
	 * 获取值的类型
	 * @return 类型
	 */
	public IType getValueType(){
		return type;
	}

	/**
	 * 判断类型是否一样
	 * @param phrase 要比较的句
	 * @return true:是，否则false
	 */
	public boolean isSameType(IValuePhrase phrase){
		if(phrase instanceof RelationPhrase){
			if(getValueType() == phrase.getValueType())return true;
			else return false;
		}else{
			return false;
		}
	}
}
