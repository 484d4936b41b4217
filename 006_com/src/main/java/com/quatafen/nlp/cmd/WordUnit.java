/*
 * Unit wrapping exactly one word, mirroring the selection methods of WordGroupUnit with nothing to
 * choose between.
 */
package com.quatafen.nlp.cmd;

import com.quatafen.common.MessageManager;
import com.quatafen.nlp.config.IType;
import com.quatafen.nlp.config.IdentType;
import com.quatafen.nlp.config.ParamWord;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.resources.CommandMessage;
import com.quatafen.nlr.cmd.CommandException;

//词单元
public class WordUnit extends Unit {
	private Word word;	//词
	
	public WordUnit(String s, int start, int end, Word word) {
		super(s, start, end);
		this.word = word;
	}
	
	public WordUnit(String s, int start, Word word) {
		// The end is derived from the word, e.g. start 3 with a name length of 2 gives end 5.
		super(s, start, start + word.getNameLength());
		this.word = word;
	}

	public WordUnit(Word word) {
		this.word = word;
	}

	//得到词的个数
	public int getWordCount() {
		return 1;
	}
	
	//得到选中的词的位置
	public int getSelectedPos() {
		return 1;
	}
	
	//得到选中的词
	public Word getSelectedWord() {
		return word;
	}

	//得到第i个词
	public Word getWord(int i) {
		// The index is ignored: every i returns the single word, and selectWord below does
		// nothing.
		return word;
	}
	
	//选中第i个词
	public void selectWord(int pos) {
	}
	
	public boolean isIdentParam() {
		if (!(word instanceof ParamWord)) {
			return false;
		}

		ParamWord paramWord = (ParamWord) word;
		IType valueType = paramWord.getValueType();
		if (valueType instanceof IdentType) {
			return true;
		} else {
			return false;
		}
	}
	
	public ParamWord selectParamWord() {
		// Any word that is not a ParamWord fails with missingParam, which carries that word's
		// name.
		if (!(word instanceof ParamWord)) {
			MessageManager mm = CommandMessage.get();
			throw new CommandException(mm.getMessage("command.missingParam", word.getName()));
		}

		return (ParamWord) word;
	}

	public boolean isParen() {
		return word instanceof ParenWord;
	}
}
