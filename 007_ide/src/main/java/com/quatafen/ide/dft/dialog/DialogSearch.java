/*
 * Non-modal find and replace window over a grid of cells. setControl wraps either a
 * SequenceControl (row 0 and column 0 are headers) or a zero-based JTableEx in a SearchTarget
 * adapter, so the search and replace code only uses inclusive bounds, get and set, and selection.
 * Find scans row by row from the cell after the current selection and wraps around. Replace
 * changes the last found cell only if it is still selected and still matches, then finds the next
 * match. Replace All rewrites every matching cell. foundRow and foundCol are shared between
 * searchNext and Replace, and setControl clears them.
 */
package com.quatafen.ide.dft.dialog;

import com.quatafen.common.Area;
import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.SheetCalculator;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.spl.control.SequenceControl;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * 计算表单中查找、替换单元格内容的浮动窗口
 *
 */
public class DialogSearch extends JDialog {
	private static final long serialVersionUID = 1L;

	MessageManager mm = DftMessage.get();

	JLabel labelSearch = new JLabel("查找内容");
	JTextField tfSearch = new JTextField();
	JLabel labelReplace = new JLabel("替换为");
	JTextField tfReplace = new JTextField();
	JCheckBox cbCase = new JCheckBox("区分大小写");

	JButton jBSearch = new JButton();
	JButton jBReplace = new JButton();
	JButton jBReplaceAll = new JButton();
	JButton jBCancel = new JButton();

	/**
	 * 查找的表格
	 */
	private transient SearchTarget target;

	/**
	 * 上次找到的单元格
	 */
	private int foundRow = -1, foundCol = -1;

	/**
	 * 查找的表格：行列范围、取值、赋值及选中单元格
	 */
	private abstract static class SearchTarget {
		/**
		 * All four bounds are inclusive, and searchNext treats last < first as an empty grid.
		 */
		abstract int firstRow();

		abstract int lastRow();

		abstract int firstCol();

		abstract int lastCol();

		abstract Object getValue(int row, int col);

		/**
		 * 赋值，由表格生成新的可撤销步骤
		 */
		abstract void setValue(Object value, int row, int col);

		abstract void select(int row, int col);

		abstract int currentRow();

		abstract int currentCol();
	}

	/**
	 * Passing false makes the dialog non-modal, so it can stay open while the user edits the
	 * sheet.
	 */
	public DialogSearch(String title) {
		super(GV.appFrame, title, false);
		try {
			rqInit();
			resetLangText();
			setSize(450, 180);
			GM.setDialogDefaultButton(this, jBSearch, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	/**
	 * 设置查找的计算表单
	 * 
	 * @param sheet
	 *            计算表单
	 * @param replace
	 *            是否替换
	 */
	public void setControl(SheetCalculator sheet, boolean replace) {
		final SequenceControl sc = sheet.getSequenceControl();
		// 第0行是列标题，第0列是行号
		target = new SearchTarget() {
			int firstRow() {
				return 1;
			}

			int lastRow() {
				// Returns the count itself rather than count - 1 because the inclusive range
				// starts at 1.
				return sc.getRowCount();
			}

			int firstCol() {
				return 1;
			}

			int lastCol() {
				return sc.getColumnCount();
			}

			Object getValue(int row, int col) {
				return sc.getValueAt(row, col);
			}

			void setValue(Object value, int row, int col) {
				sc.setValueAt(value, row, col);
			}

			void select(int row, int col) {
				// Selects a one-cell Area, so the found cell becomes the current row and column
				// that the next search starts after.
				sc.setSelectedArea(new Area(row, col, row, col));
			}

			int currentRow() {
				return sc.getSelectedRow();
			}

			int currentCol() {
				return sc.getSelectedColumn();
			}
		};
		setReplace(replace);
	}

	/**
	 * 设置查找的计算表单
	 * 
	 * @param sheet
	 *            计算表单
	 * @param replace
	 *            是否替换
	 */
	public void setControl(com.quatafen.ide.btx.etl.SheetCalculator sheet, boolean replace) {
		final JTableEx table = sheet.getTableData();
		target = new SearchTarget() {
			int firstRow() {
				return 0;
			}

			int lastRow() {
				// Zero-based indices, so the last index is count - 1; an empty table gives -1,
				// which searchNext rejects as an empty range.
				return table.getRowCount() - 1;
			}

			int firstCol() {
				return 0;
			}

			int lastCol() {
				return table.getColumnCount() - 1;
			}

			Object getValue(int row, int col) {
				return table.getValueAt(row, col);
			}

			void setValue(Object value, int row, int col) {
				table.setValueAt(value, row, col);
			}

			void select(int row, int col) {
				// With toggle and extend both false, this replaces the whole selection with this
				// single cell.
				table.changeSelection(row, col, false, false);
			}

			int currentRow() {
				return table.getSelectedRow();
			}

			int currentCol() {
				return table.getSelectedColumn();
			}
		};
		setReplace(replace);
	}

	/**
	 * Shows or hides the replace controls for find-only mode. It clears the last found cell so
	 * that Replace cannot act on a cell found in a previous target.
	 */
	private void setReplace(boolean replace) {
		labelReplace.setVisible(replace);
		tfReplace.setVisible(replace);
		jBReplace.setVisible(replace);
		jBReplaceAll.setVisible(replace);
		foundRow = -1;
		foundCol = -1;
	}

	private void resetLangText() {
		labelSearch.setText(mm.getMessage("dialogsearch.search"));
		labelReplace.setText(mm.getMessage("dialogsearch.replace"));
		cbCase.setText(mm.getMessage("dialogsearch.casesensitive"));
		jBSearch.setText(mm.getMessage("button.search"));
		jBReplace.setText(mm.getMessage("button.replace"));
		jBReplaceAll.setText(mm.getMessage("button.replaceall"));
		jBCancel.setText(mm.getMessage("button.close"));
	}

	private void rqInit() {
		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(labelSearch, GM.getGBC(1, 1));
		panelCenter.add(tfSearch, GM.getGBC(1, 2, true));
		panelCenter.add(labelReplace, GM.getGBC(2, 1));
		panelCenter.add(tfReplace, GM.getGBC(2, 2, true));
		panelCenter.add(cbCase, GM.getGBC(3, 2, true));
		panelCenter.add(new JLabel(), GM.getGBC(4, 2, true, true));

		JPanel panelRight = new JPanel(new VFlowLayout());
		jBSearch.setMnemonic('F');
		jBReplace.setMnemonic('R');
		jBReplaceAll.setMnemonic('A');
		jBCancel.setMnemonic('C');
		jBSearch.addActionListener(new DialogSearch_jBSearch_actionAdapter(this));
		jBReplace.addActionListener(new DialogSearch_jBReplace_actionAdapter(this));
		jBReplaceAll.addActionListener(new DialogSearch_jBReplaceAll_actionAdapter(this));
		jBCancel.addActionListener(new DialogSearch_jBCancel_actionAdapter(this));
		panelRight.add(jBSearch);
		panelRight.add(jBReplace);
		panelRight.add(jBReplaceAll);
		panelRight.add(jBCancel);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		addWindowListener(new DialogSearch_this_windowAdapter(this));
	}

	/**
	 * 单元格的显示串是否含有查找内容
	 */
	private boolean matches(Object value, String text) {
		// A null cell never matches. In the case-insensitive branch, both the cell text and the
		// search text are lowercased before the substring test.
		if (value == null) {
			return false;
		}
		String str = Variant.toString(value);
		if (cbCase.isSelected()) {
			return str.indexOf(text) >= 0;
		}
		return str.toLowerCase().indexOf(text.toLowerCase()) >= 0;
	}

	/**
	 * 从当前单元格之后按行查找，到末尾后从头开始
	 * 
	 * @return 是否找到
	 */
	private boolean searchNext() {
		String text = tfSearch.getText();
		// No target or empty search text means nothing to find; the Find button then reports not
		// found.
		if (target == null || text == null || text.length() == 0) {
			return false;
		}
		int r0 = target.firstRow(), r1 = target.lastRow();
		int c0 = target.firstCol(), c1 = target.lastCol();
		if (r1 < r0 || c1 < c0) {
			return false;
		}
		int row = target.currentRow(), col = target.currentCol();
		// With no valid selection (for example -1), the start is placed one cell before the first
		// cell, so the first cell checked is (r0, c0).
		if (row < r0 || col < c0) {
			row = r0;
			col = c0 - 1;
		}
		// Flattens (row, col) to a row-major position. Example: rows 1..3 and cols 1..4 give cols
		// 4 and total 12. Current (2,4) gives pos 7, so i=1 checks p=8, which is (3,1). i=5 wraps
		// to p=0, which is (1,1). The current cell itself is checked last, at i=total.
		int cols = c1 - c0 + 1;
		int total = (r1 - r0 + 1) * cols;
		int pos = (row - r0) * cols + (col - c0);
		for (int i = 1; i <= total; i++) {
			int p = (pos + i) % total;
			int r = r0 + p / cols;
			int c = c0 + p % cols;
			if (matches(target.getValue(r, c), text)) {
				foundRow = r;
				foundCol = c;
				target.select(r, c);
				return true;
			}
		}
		return false;
	}

	/**
	 * 替换单元格显示串中的查找内容
	 */
	private void replaceCell(int row, int col) {
		// Callers only reach this after matches succeeded, so the value is not null. The cell
		// receives a String, so a non-text cell becomes its display text.
		Object value = target.getValue(row, col);
		String str = Variant.toString(value);
		String text = tfSearch.getText();
		String newStr;
		if (cbCase.isSelected()) {
			newStr = str.replace(text, tfReplace.getText());
		} else {
			// The (?iu) flags make the match case-insensitive, including Unicode case.
			// Pattern.quote keeps the search text literal, and quoteReplacement keeps any $ or \
			// in the replacement literal.
			newStr = str.replaceAll("(?iu)" + java.util.regex.Pattern.quote(text),
					java.util.regex.Matcher.quoteReplacement(tfReplace.getText()));
		}
		target.setValue(newStr, row, col);
	}

	private void notFound() {
		JOptionPane.showMessageDialog(this, mm.getMessage("dialogsearch.notfound", tfSearch.getText()));
	}

	void jBSearch_actionPerformed(ActionEvent e) {
		if (!searchNext()) {
			notFound();
		}
	}

	void jBReplace_actionPerformed(ActionEvent e) {
		// Replaces only if a cell was found, the selection is still on it, and it still matches.
		// If the user moved the selection or edited the cell after Find, this step is skipped and
		// only the next search runs.
		if (foundRow >= 0 && foundRow == target.currentRow() && foundCol == target.currentCol()
				&& matches(target.getValue(foundRow, foundCol), tfSearch.getText())) {
			replaceCell(foundRow, foundCol);
		}
		// Moves on to the next match. If the replacement text itself contains the search text, the
		// wrap-around can land on the same cell again.
		if (!searchNext()) {
			notFound();
		}
	}

	void jBReplaceAll_actionPerformed(ActionEvent e) {
		String text = tfSearch.getText();
		if (target == null || text == null || text.length() == 0) {
			return;
		}
		int count = 0;
		// Counts cells, not occurrences: a cell holding "ab ab" with search "ab" adds 1.
		for (int r = target.firstRow(); r <= target.lastRow(); r++) {
			for (int c = target.firstCol(); c <= target.lastCol(); c++) {
				if (matches(target.getValue(r, c), text)) {
					replaceCell(r, c);
					count++;
				}
			}
		}
		JOptionPane.showMessageDialog(this, mm.getMessage("dialogsearch.replaced", count + ""));
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}

	void this_windowClosing(WindowEvent e) {
		GM.setWindowDimension(this);
		dispose();
	}
}
