/*
 * Cursor context over a sequence whose current item is the index text itself. It builds source
 * fragments that read, set or move relative to that index.
 */
package com.quatafen.compile;

public class NumberCurContext extends CurContext {
	public NumberCurContext(String seqName, String iStr, DataType memberType) {
		super(null, seqName, iStr, memberType);
	}
	
	public String formatCur() {
		return iStr;
	}
	
	public String formatCurAssign(String value) {
		//seq.set(i, value)
		String line = seqName + ".set(" + iStr + ", %s)";
		return String.format(line, value);
	}
	
	public String formatCurMove(String posStr) {
		String recIdx = getSeq() + "+" + posStr;
		// For example, seqName s, getSeq() text i and posStr 1 give (i+1 < 1 || i+1 > s.length())
		// ? null : i+1, so an out-of-range position yields null.
		return "(" + recIdx + " < 1 || " + recIdx + " > " + seqName + ".length()) ? null : " + recIdx;
	}
	
	public String formatCurMoveAssign(String posStr, String value) {
		String recIdx = getSeq() + "+" + posStr;
		return "SequenceLib.setNullable(" + seqName + ", " + recIdx + ", " + value + ")";
	}
}
