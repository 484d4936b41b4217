/*
 * Unit holding several candidate words for one span, one of which is chosen by selectWord. Until
 * that call, the selected position is 0 and the selected word is null.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.IdentType;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

//词组单元
class WordGroupUnit extends Unit {
	private Word []words;	//词
	private int selectedPos;	//选中词的位置
	private Word selectedWord;	//选中的词

	public WordGroupUnit(String s, int start, int end, Word []words) {
		super(s, start, end);
		this.words = words;
	}
	
	public WordGroupUnit(Word []words) {
		this.words = words;
	}
	
	public Word [] getWords() {
		return words;
	}

	public void setWords(Word [] words) {
		this.words = words;
	}

	public int getWordCount() {
		return words.length;
	}

	public Word getWord(int i) {
		return words[i];
	}
	
	public void selectWord(int pos) {
		selectedPos = pos;
		// An out-of-range pos throws ArrayIndexOutOfBoundsException after selectedPos has already
		// been changed.
		selectedWord = words[pos];
	}
	
	public int getSelectedPos() {
		return selectedPos;
	}
	
	public Word getSelectedWord() {
		return selectedWord;
	}

	public boolean isIdentParam() {
		// True only if every word is a ParamWord with an IdentType value; any non-ParamWord
		// returns false, and an empty array returns true.
		for (Word word : words) {
			if (word instanceof ParamWord) {
				ParamWord paramWord = (ParamWord) word;
				IType valueType = paramWord.getValueType();
				if (valueType instanceof IdentType) {
					continue;
				}
			}
			
			return false;
		}

		return true;
	}	
	
	public ParamWord selectParamWord() {
		// Returns the first ParamWord in array order; if there is none, the error message names
		// the first word.
		for (Word word : words) {
			if (word instanceof ParamWord) {
				return (ParamWord) word;
			}
		}

		MessageManager mm = CommandMessage.get();
		throw new CommandException(mm.getMessage("command.missingParam", words[0].getName()));
	}	
}
