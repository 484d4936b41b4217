/*
 * Unit for plain text. Its first getWord or selectWord call wraps the covered text in an
 * UnknownWord and keeps it, ignoring the index.
 */
package com.quatafen.dm.query.search;

class TextUnit extends SentenceUnit {

	public TextUnit(String sentence, int startPos, int endPos) {
		super(sentence, startPos, endPos);
	}	

	public Word getWord(int i) {
		if (selectedWord == null)
			selectedWord = new UnknownWord( getName() );
		
		return selectedWord;
	}

	public void selectWord(int i) {
		if (selectedWord == null)
			selectedWord = new UnknownWord( getName() );	
	}	
	
	public int getSelectedPos() {
		return 0;
	}	
}
