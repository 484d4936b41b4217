/*
 * Builds the expression text for a sequence of phrases that joins a date with a time interval.
 * When the list holds exactly three phrases with an OperatorPhrase in the middle, toExpression
 * wraps the outer two in an addx or subx call, choosing by the right operand's time value. Any
 * other shape falls back to joining each phrase's expression in order. toTimeInterval keeps only
 * the subtract case.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.ITime;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.TimeInterval;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

import java.util.List;

//针对日期+时间段
class ComputePhrase extends IValuePhrase {
	private List<Phrase> phraseList;//给定的时间段与日期的连接
	
	public ComputePhrase(List<Phrase> phraseList) {
		this.phraseList = phraseList;
	}
	
	public String toString() {
		String str = "";
		for(Phrase phrase : phraseList) {
			str += phrase.toString();
		}
		return str;
	}
	
	public IType getValueType() {
		return null;
	}

	/**
	 * getValueType is null for every ComputePhrase, so any two ComputePhrases compare as the same
	 * type.
	 */
	public boolean isSameType(IValuePhrase other) {
		if(!(other instanceof ComputePhrase)) {
			return false;
		}
		if(this.getValueType() == other.getValueType()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "subx(left,right)" only for a three-phrase list whose middle operator subtracts.
	 * Addition, any other shape and any other operator give null.
	 */
	public String toTimeInterval() {
		if(phraseList.size()==3&&phraseList.get(1)instanceof OperatorPhrase){
			OperatorPhrase op = (OperatorPhrase)phraseList.get(1);
			if(op.isSubtract()) {
				Phrase leftPhrase = phraseList.get(0);
				Phrase rightPhrase = phraseList.get(2);
				return "subx("+leftPhrase.toExpression()+","+rightPhrase.toExpression()+")";
			}
		}
		return null;
	}
	
	public String toExpression() {
		if(phraseList.size()==3&&phraseList.get(1)instanceof OperatorPhrase){
			
			Phrase rightPhrase = phraseList.get(2);
			// The right operand's time value picks the branch. A TimeInterval allows add or
			// subtract, while any other non-null time allows only subtract.
			ITime timeValue = rightPhrase.getTimeValue();
			OperatorPhrase op = (OperatorPhrase)phraseList.get(1);
			
			if(timeValue instanceof TimeInterval) {
				Phrase leftPhrase = phraseList.get(0);
				if(op.isAdd()) {
					return "addx("+leftPhrase.toExpression()+","+rightPhrase.toExpression()+")";
				}else if(op.isSubtract()) {
					return "subx("+leftPhrase.toExpression()+","+rightPhrase.toExpression()+")";
				}else {
					// An interval with an operator that neither adds nor subtracts is rejected
					// with the logicError message naming that operator.
					MessageManager mm = CommandMessage.get();
					String msg = mm.getMessage("command.logicError", op.getWordName());
					throw new CommandException(msg);
				}
			}else if(timeValue!=null) {
				if(op.isSubtract()) {
					Phrase leftPhrase = phraseList.get(0);
					return "subx("+leftPhrase.toExpression()+","+rightPhrase.toExpression()+")";
				}
			}
		}
		// Joins the expressions in list order with no separator. result starts as null, so an
		// empty list yields null, not "".
		String result = null;
		for(Phrase phrase : phraseList) {
			if(result == null) {
				result = phrase.toExpression();
			}else {
				result += phrase.toExpression();
			}
		}
		return result;
	}

	public String getWordName() {
		
		return null;
	}
	
}
