/*
 * Renders the opening of a generated for loop over the context's sequence, with the init text
 * emitted before it. The loop binds each element to the context's record name as a BaseRecord. The
 * emitted text leaves the brace open and ends the record declaration without a semicolon.
 */
package com.quatafen.compile;

import com.quatafen.compile.parser.NodeParser;

public class CurContextItem extends CodeItem {
	private String init;
	private CurContext cur;

	public CurContextItem(CurContext cur, NodeParser parser) {
		this("", cur, parser);
	}

	public CurContextItem(String init, CurContext cur, NodeParser parser) {
		super(null);
		this.init = init;
		this.cur = cur;
	}

	public CodeItem makeAssign(CodeItem value) throws ParseNodeException {
		throw new RuntimeException();
	}

	public boolean isAssigned() {
		throw new RuntimeException();
	}

	/**
	 * Takes the digits after the last underscore, so "i_3" yields 3. A missing underscore or a
	 * non-numeric suffix yields null, which makes the length variable len__null.
	 */
	private static Integer extractSeq(String idxStr) {
		int underIndex = idxStr.lastIndexOf("_");
		if (underIndex == -1) {
			return null;
		}
		String numStr = idxStr.substring(underIndex + 1);
		try {
			return Integer.parseInt(numStr);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String toString() {
		String idxStr = cur.iStr;
		String lenStr = "len__" + extractSeq(idxStr);
		String tableStr = cur.seqName;
		String line = String.format(
				"for (int %s = 1, %s = %s == null ? 0 : %s.length(); %s <= %s; %s++) { ",
				idxStr, lenStr, tableStr, tableStr, idxStr, lenStr, idxStr) + System.lineSeparator();

		String line2 = String.format("BaseRecord %s = (BaseRecord)%s.get(%s)",
				cur.recName, tableStr, idxStr);

		String fieldInit = "";
		return init + line + line2 + fieldInit;
	}

	public CodeItem cast() {
		throw new RuntimeException();
	}

	public CodeItem cast(String type) {
		throw new RuntimeException();
	}

	public String makeAssignString(String value) {
		throw new RuntimeException();
	}
}
