// Stand-in for the missing IDE framework: text helpers of the cell controls.
package com.quatafen.ide.common.control;

import java.awt.FontMetrics;
import java.util.ArrayList;

public class ControlUtilsBase {
	/**
	 * The lines of the text as shown in the width: split at line ends, then wrapped where a line
	 * gets too wide. There is at least one line.
	 */
	public static ArrayList<String> wrapString(String text, FontMetrics fm, int width) {
		ArrayList<String> rows = new ArrayList<String>();
		if (text == null) {
			text = "";
		}
		String[] lines = text.split("\r\n|\n|\r", -1);
		for (String line : lines) {
			if (width <= 0 || fm.stringWidth(line) <= width) {
				rows.add(line);
				continue;
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				if (sb.length() > 0 && fm.stringWidth(sb.toString() + c) > width) {
					rows.add(sb.toString());
					sb.setLength(0);
				}
				sb.append(c);
			}
			rows.add(sb.toString());
		}
		if (rows.isEmpty()) {
			rows.add("");
		}
		return rows;
	}
}
