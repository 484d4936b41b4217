/*
 * Extends the shared Swing table with validation helpers for the Dql screens. Each check walks the
 * rows in order and stops at the first offending row. It selects that row and returns a localized
 * message, or returns null when every row passes. getVerifyColumnMessage checks one column for
 * blank and repeated values, and checkRepeatRow compares whole rows over a range of columns.
 * showErrorMessage shows such a message as a warning dialog over the application frame.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * Dql界面使用的表格类
 *
 */
public class JTableEx extends com.quatafen.ide.common.swing.JTableEx {
	private static final long serialVersionUID = 1L;

	/**
	 * 信息管理器
	 */
	private MessageManager messages = IdeDqlMessage.get();

	/**
	 * 构造函数
	 * 
	 * @param colNames
	 *            列名组
	 */
	public JTableEx(String[] colNames) {
		super(colNames);
	}

	/**
	 * 构造函数
	 * 
	 * @param columnNames
	 *            表格头
	 */
	public JTableEx(String columnNames) {
		super(columnNames);
	}

	/**
	 * 验证表格某一列是否允许空和重复值,若存在空或重复则返回错误信息,并且选中存在空或重复的行
	 * 
	 * @param colIndex
	 *            列索引
	 * @param colDesc
	 *            列描述，返回的错误信息带上这个描述。 例如colDesc=参数名
	 * @return 返回错误信息
	 */
	public String getVerifyColumnMessage(int colIndex, String colDesc) {
		return getVerifyColumnMessage(colIndex, colDesc, true);
	}

	/**
	 * 验证表格某一列是否允许空和重复值,若存在空或重复则返回错误信息,并且选中存在空或重复的行
	 * 
	 * @param colIndex
	 *            列索引
	 * @param colDesc
	 *            列描述，返回的错误信息带上这个描述。 例如colDesc=参数名
	 * @param caseRepeat
	 *            是否检查重复值
	 * @return 返回错误信息
	 */
	public String getVerifyColumnMessage(int colIndex, String colDesc, boolean caseRepeat) {
		acceptText();
		// 使用HashSet缓存取过的值,加快重复验证效率
		HashSet<String> keys = new HashSet<String>();
		int r = getRowCount();
		for (int i = 0; i < r; i++) {
			// Blanks are checked before repeats, and the message uses the 1-based row number: a
			// blank in the third row (i = 2) reports "3" together with colDesc.
			String key = (String) data.getValueAt(i, colIndex);
			// ----空值
			if (!StringUtils.isValidString(key)) {
				selectRow(i);
				return messages.getMessage("jtableex.null", String.valueOf(i + 1), colDesc);
			}
			// ----重复值
			if (caseRepeat && keys.contains(key)) {
				selectRow(i);
				return messages.getMessage("jtableex.repeat", colDesc, key);
			}
			keys.add(key);
		}
		return null;
	}

	/**
	 * 验证整个表格内容是否有重复行,包括第1列至最后一列
	 * 
	 * @return 重复行的提示信息，无重复时返回null
	 */
	public String checkRepeatRow() {
		// Column 0 is left out of the default range: for a 4-column table this compares columns 1
		// to 3 inclusive.
		return checkRepeatRow(1, getColumnCount() - 1);
	}

	/**
	 * 验证表格内容是否有重复行
	 * 
	 * @param startCol
	 *            开始列
	 * @param endCol
	 *            结束列
	 * @return 重复行的提示信息，无重复时返回null
	 */
	public String checkRepeatRow(int startCol, int endCol) {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String COL_SEP = "_,_";
		int count = getRowCount();
		String rowData;
		for (int row = 0; row < count; row++) {
			rowData = "";
			// Joins the cells of the range into one key with the "_,_" separator, so row values a
			// and b become "a_,_b". A null cell is appended as the text "null" by string
			// concatenation.
			for (int col = startCol; col <= endCol; col++) {
				if (col > startCol)
					rowData += COL_SEP;
				rowData += data.getValueAt(row, col);
			}
			// map keeps the first row index seen for each key, so the message names the earlier
			// row and the current row, both 1-based. Rows at indices 1 and 4 matching give 2 and
			// 5.
			if (map.containsKey(rowData)) {
				selectRow(row);
				GMDql.scrollTableRowToVisible(this, row);
				return messages.getMessage("jtableex.reprowdef", (map.get(rowData) + 1), (row + 1));
			}
			map.put(rowData, row);
		}
		return null;
	}

	/**
	 * 显示错误信息
	 * 
	 * @param message
	 *            错误信息
	 */
	public void showErrorMessage(String message) {
		JOptionPane.showMessageDialog(GVDql.appFrame, message, messages.getMessage("public.note"), JOptionPane.WARNING_MESSAGE);
	}
}
