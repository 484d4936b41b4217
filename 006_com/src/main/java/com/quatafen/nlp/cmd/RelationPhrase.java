/*
 * Models a comparison between a left and a right value phrase joined by a RelationWord, always
 * typed as the lexicon's bool type. The right phrase must be set through setRightPhrase before
 * setLeftValuePhrase, toString or toExpression, since each of them dereferences it. toExpression
 * requires a left side, adapts time and year formatting between the two sides, and hands both
 * strings to the relation word to build the result.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.EnumType;
import com.quatafen.nlp.config.ITime;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.config.RelationWord;
import com.quatafen.nlp.config.TimeInterval;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

//比较词条
class RelationPhrase extends IValuePhrase {
	private RelationWord relationWord;	//比较词
	private IValuePhrase leftPhrase;	//左侧词组
	private IValuePhrase rightPhrase;	//右侧词组
	private IType type;	//词类型
	
	public RelationPhrase(Lexicon lexicon, RelationWord relationWord) {
		this.relationWord = relationWord;
		type = lexicon.getBoolType();
	}
	
	public String toString() {
		if (leftPhrase == null) {
			return relationWord.getName() + rightPhrase.toString();
		} else {
			return leftPhrase.toString() + relationWord.getName() + rightPhrase.toString();
		}
	}
	
	public boolean isBoolType() {
		return true;
	}

	public Phrase getLeftPhrase() {
		return leftPhrase;
	}

    public boolean hasLeftValuePhrase() {
        return leftPhrase != null;
    }
    
    public boolean setLeftValuePhrase(IValuePhrase valuePhrase) {
        if (leftPhrase != null) {
            return false;
        }
        // Only one left side is accepted; when either side is an EnumType, both types must be the
        // same object, so an enum left against a non-enum right is rejected, while two non-enum
        // types are always accepted.
        IType leftType = valuePhrase.getValueType();
        IType rightType = rightPhrase.getValueType();
        if (leftType instanceof EnumType || rightType instanceof EnumType) {
            if (leftType == rightType) {
                leftPhrase = valuePhrase;
                return true;
            } else {
                return false;
            }
        }
        leftPhrase = valuePhrase;
        return true;
    }

	public RelationWord getRelationWord() {
		return relationWord;
	}
	
	public void setRelationWord(RelationWord relationWord) {
		this.relationWord = relationWord;
	}

	public IValuePhrase getRightPhrase() {
		return rightPhrase;
	}

	public void setRightPhrase(IValuePhrase rightPhrase) {
		this.rightPhrase = rightPhrase;
	}
	
	public int getPositionStyle() {
		return relationWord.getPositionStyle();
	}
	
	public String toExpression() {
		String rightExp = rightPhrase.toExpression();

		// A time interval on the right can only be compared against a ComputePhrase that renders
		// itself as an interval; otherwise, or when that rendering is null, missingLeftValue is
		// thrown.
		ITime time = rightPhrase.getTimeValue();
		if (time instanceof TimeInterval) {
			if (leftPhrase instanceof ComputePhrase) {
				ComputePhrase leftPhrase2 = (ComputePhrase) leftPhrase;
				String leftExp = leftPhrase2.toTimeInterval();
				if (leftExp == null) {
					MessageManager mm = CommandMessage.get();
					throw new CommandException(mm.getMessage("command.missingLeftValue", relationWord.getName()));
				} else {
					return relationWord.toExpression(leftExp, rightExp);
				}
			} else {
				MessageManager mm = CommandMessage.get();
				throw new CommandException(mm.getMessage("command.missingLeftValue", relationWord.getName()));
			}
		}
		
		if (leftPhrase == null) {
			MessageManager mm = CommandMessage.get();
			throw new CommandException(mm.getMessage("command.missingLeftValue", relationWord.getName()));
		}
		String leftExp = leftPhrase.toExpression();
		// At most one side is reformatted: a time value on the right formats the left expression,
		// and failing that, a time value on the left formats the right.
		if (time != null) {
			leftExp = time.format(leftExp);
		} else if (leftPhrase != null && (time = leftPhrase.getTimeValue()) != null) {
			rightExp = time.format(rightExp);
		} else if (relationWord.isDateType()) {
			if (rightPhrase.isNumberPhrase()) {
				leftExp = "year(" + leftExp + ")";
			} else if (leftPhrase.isNumberPhrase()) {
				rightExp = "year(" + rightExp + ")";
			}
		}
		
		return relationWord.toExpression(leftExp, rightExp);
	}

	public String getWordName() {
		return relationWord.getName();
	}

	/**
	 * This differs from getValueType: it returns the lexicon's condition type, not the bool type
	 * fixed in the constructor.
	 */
	public IType getType(Lexicon lexicon) {
		return lexicon.getConditionType();
	}
	
    public IType getValueType() {
        return type;
    }

    public boolean isSameType(IValuePhrase valuePhrase) {
    	if (valuePhrase instanceof RelationPhrase) {
    		if (getValueType() == valuePhrase.getValueType()) {
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public boolean needRightPhrase() {
    	return true;
    }
}
