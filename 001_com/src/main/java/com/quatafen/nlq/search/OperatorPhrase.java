/*
 * Joins two phrases with an operator word into a single phrase that is both a compute phrase and a
 * filter phrase. setComputePhrase must be called first to validate and store both operands. The
 * other methods then delegate to the operands for positions, aggregates, table entities, clusters
 * and data types, and toPhraseInfo joins the operands' MQL into one expression.
 */
package com.quatafen.nlq.search;

import com.quatafen.nlq.lexicon.FieldCluster;
import com.quatafen.nlq.lexicon.OperatorWord;
import com.quatafen.nlq.lexicon.TableView;
import com.quatafen.nlq.resources.SearchMessage;

import java.util.List;

class OperatorPhrase extends Phrase {
	private OperatorWord operatorWord;
	private Phrase leftPhrase;
	private Phrase rightPhrase;
	private boolean isInParen; 

	public OperatorPhrase(Unit[] units, int start, int end, OperatorWord operatorWord) {
		super(units,  start,  end);
		this.operatorWord = operatorWord;
	}
	
	public String getOperatorName() {
		return operatorWord.getName();
	}
	
	public boolean isInParen() {
		return isInParen;
	}
	
	public void setInParen(boolean isInParen) {
		this.isInParen = isInParen;
	}
	
	public void setComputePhrase(Phrase left, Phrase right) {
		// Aggregate operands are rejected, as are operand pairs with no table view or with two
		// different table views; each case throws SearchException with code 10 and the operator
		// name.
		if (left.isAggr() || right.isAggr()) {
			throw new SearchException(SearchMessage.get().getMessage("search.relationError", operatorWord.getName()), 10);			
		}		
		tableView = left.getTableView();
		if (tableView==null) {
			tableView = right.getTableView();
			if (tableView == null) {
				throw new SearchException(SearchMessage.get().getMessage("search.relationError", operatorWord.getName()), 10);
			}
		} else {
			TableView tableView2 = right.getTableView();
			if (tableView2 != null) {
				if (tableView != tableView2) { // 夸表了
					throw new SearchException(SearchMessage.get().getMessage("search.relationError", operatorWord.getName()), 10);
				}
			}
		}
		this.leftPhrase = left;
		this.rightPhrase = right;
	}

	public void getAggrPhrase(List<AbstractFieldPhrase> aggrList) {
		leftPhrase.getAggrPhrase(aggrList);
		rightPhrase.getAggrPhrase(aggrList);
	}
	
	public TableEntityPhrase getTableEntityPhrase() {
		TableEntityPhrase tableEntityPhrase = leftPhrase.getTableEntityPhrase();
		if (tableEntityPhrase != null) return tableEntityPhrase;
		return rightPhrase.getTableEntityPhrase();
	}
	
	// 返回短语的描述
	public String toString() {
		return leftPhrase.toString() + ' ' + operatorWord.getName() + ' ' + rightPhrase.toString();
	}
	
	// 返回开始的字符串位置
	public int getStartPos() {
		// The span runs from the left operand's start to the end of the right operand's last unit,
		// so the operator and everything between the operands are included.
		return leftPhrase.getStartPos();
	}
	
	// 返回从开始到结束位置的字符串长度
	public int getLen() {
		int startPos = getStartPos();
		int end = rightPhrase.getEnd();
		return units[end - 1].getEndPos() - startPos;
	}
	
	public boolean isFilterPhrase() {
		return true;
	}
	
	public boolean isComputePhrase() {
		return true;
	}
	
	public FieldCluster getFieldCluster() {
		FieldCluster fc = leftPhrase.getFieldCluster();
		if (fc != null) {
			return fc;
		} else {
			return rightPhrase.getFieldCluster();
		}
	}
	
	public void checkValidity() {
		// Fails with the same relation error when setComputePhrase was never called, because the
		// operands are then unset.
		if (leftPhrase == null) {
			throw new SearchException(SearchMessage.get().getMessage("search.relationError", operatorWord.getName()), 10);			
		}		
	}
	
	// 得到数据类型，0-主键，8-数值，9-字符串，10-日期，11-日期时间
	public int getDataType() {
		// Only subtracting two operands of type 8 produces type 13; every other combination
		// reports 0.
		if (operatorWord.isSubtract() && leftPhrase.getDataType() == 8 && rightPhrase.getDataType() == 8) {
			return 13;
		} else {
			return 0;
		}
	}

	// 分析计算表达式，形成信息
	public PhraseInfo toPhraseInfo(FieldCluster fieldCluster) {
		PhraseInfo leftInfo = leftPhrase.toPhraseInfo();
		PhraseInfo rightInfo = rightPhrase.toPhraseInfo();
		String mql;
		// Subtracting two type-8 operands becomes subx(left,right), and adding a type-13 right
		// operand to a type-8 left becomes addx(left,right). Otherwise the operator text joins the
		// two MQL strings, wrapped in parentheses when isInParen is set, e.g. "(a+b)".
		if (operatorWord.isSubtract() && leftPhrase.getDataType() == 8 && rightPhrase.getDataType() == 8) {
			mql = "subx(" + leftInfo.getMQL() + "," + rightInfo.getMQL() + ")";
		} else if (operatorWord.isAdd() && leftPhrase.getDataType() == 8 && rightPhrase.getDataType() == 13) {
			mql = "addx(" + leftInfo.getMQL() + "," + rightInfo.getMQL() + ")";
		} else if (isInParen) {
			mql = "(" + leftInfo.getMQL() + operatorWord.getOperator() + rightInfo.getMQL() + ")";
		} else {
			mql = leftInfo.getMQL() + operatorWord.getOperator() + rightInfo.getMQL();			
		}
		PhraseInfo phraseInfo = new PhraseInfo(this, mql);		
		// The left info is added before the right, keeping the operand order of the expression.
		phraseInfo.addFieldInfo(leftInfo);
		phraseInfo.addFieldInfo(rightInfo);
		return phraseInfo;
	}	
}
