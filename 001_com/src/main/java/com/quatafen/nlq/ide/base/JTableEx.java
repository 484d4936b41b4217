/*
 * Table subclass adding checks that report the first problem found as a localized message, select
 * the offending row, and return null when all rows pass. getVerifyColumnMessage checks one column
 * for blank and, optionally, repeated values. checkRepeatRow compares whole rows over a range of
 * columns. showErrorMessage shows such a message as a warning dialog over the main frame.
 */
package com.quatafen.nlq.ide.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.resources.IdeMessage;

import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JOptionPane;

/**
 * 列表编辑框扩展
 *
 */
public class JTableEx extends com.quatafen.ide.common.swing.JTableEx {
	private static final long serialVersionUID = 1L;

	/**
	 * 信息管理类
	 */
	private MessageManager messages = IdeMessage.get();

	/**
	 * 构建表格
	 *
	 * @param colNames
	 *            列名数组
	 */
	public JTableEx(String[] colNames) {
		super(colNames);
	}

	public JTableEx(String colNames) {
		super(colNames);
	}

	/**
	 * 判断某列的值是否有效
	 * 
	 * @param colIndex
	 *            列下标
	 * @param colDesc
	 *            列描述
	 * @return 错误信息，如有效则返回null
	 */
	public String getVerifyColumnMessage(int colIndex, String colDesc) {
		// Checks for repeated values by default.
		return getVerifyColumnMessage(colIndex, colDesc, true);
	}

	/**
	 * 判断某列的值是否有效
	 * 
	 * @param colIndex
	 *            列下标
	 * @param colDesc
	 *            列描述
	 * @param caseRepeat
	 * @return 错误信息，如有效则返回null
	 */
	public String getVerifyColumnMessage(int colIndex, String colDesc, boolean caseRepeat) {
		acceptText();
		HashSet<String> keys = new HashSet<String>();
		int r = getRowCount();
		String key;
		// Rows are scanned in order, so the first blank or repeat wins. Cells are cast to String,
		// and repeats are exact, case-sensitive matches. Passing false for caseRepeat skips the
		// repeat check. Row numbers in messages are 1-based, so a blank at index 2 is reported as
		// row 3.
		for (int i = 0; i < r; i++) {
			key = (String) data.getValueAt(i, colIndex);
			if (!StringUtils.isValidString(key)) {
				selectRow(i);
				return messages.getMessage("jtableex.null", String.valueOf(i + 1), colDesc);
			} else {
				if (caseRepeat) {
					if (keys.contains(key)) {
						selectRow(i);
						return messages.getMessage("jtableex.repeat", colDesc, key);
					} else {
						keys.add(key);
					}
				}
			}
		}
		return null;
	}

	/**
	 * 判断表格是否存在完全重复的行
	 * 
	 * @return 错误信息，如不存在重复行则返回null
	 */
	public String checkRepeatRow() {
		// The default range skips column 0 and covers every later column.
		return checkRepeatRow(1, getColumnCount() - 1);
	}

	/**
	 * 判断指定列范围内是否存在完全重复的行
	 * 
	 * @param startCol
	 *            开始列，从0开始
	 * @param endCol
	 *            结束列
	 * @return 错误信息，如不存在重复行则返回null
	 */
	public String checkRepeatRow(int startCol, int endCol) {
		// Each row's cells from startCol to endCol inclusive are joined into one key with the
		// separator "_,_", so cells a and b give a_,_b, and a null cell becomes the text null. On
		// a repeat, the message names the earlier row and this row, both 1-based, and this row is
		// selected and scrolled into view.
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		String COL_SEP = "_,_";
		int count = getRowCount();
		for (int row = 0; row < count; row++) {
			String rowData = "";
			for (int col = startCol; col <= endCol; col++) {
				if (col > startCol) {
					rowData += COL_SEP;
				}
				rowData += data.getValueAt(row, col);
			}
			if (map.containsKey(rowData)) {
				selectRow(row);
				GMQuery.scrollTableRowToVisible(this, row);
				return messages.getMessage(
						"jtableex.reprowdef",
						map.get(rowData) + 1, row + 1);
			} else {
				map.put(rowData, row);
			}
		}
		return null;
	}

	/**
	 * 弹出错误消息
	 * 
	 * @param message
	 *            消息
	 */
	public void showErrorMessage(String message) {
		// 提示
		JOptionPane.showMessageDialog(GVQuery.appFrame, message, messages.getMessage("public.note"),
				JOptionPane.WARNING_MESSAGE);
	}
}
