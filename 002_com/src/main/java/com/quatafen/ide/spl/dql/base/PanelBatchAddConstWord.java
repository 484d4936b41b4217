package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.common.swing.JTableEx;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.util.Variant;

import java.awt.BorderLayout;
import java.util.HashSet;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Many constant words at once: the values are typed or pasted, one a line. Each value becomes a
 * constant word whose name is the value's text.
 */
public class PanelBatchAddConstWord extends JPanel {
	private static final long serialVersionUID = 1L;

	private MessageManager mm = IdeDqlMessage.get();

	private JTextArea valueArea = new JTextArea();

	/**
	 * Whether the text of a value is read as a number, date or boolean where it is one.
	 */
	private boolean parseValue;

	public PanelBatchAddConstWord(boolean parseValue) {
		this.parseValue = parseValue;
		setLayout(new BorderLayout());
		add(new JLabel(mm.getMessage("panelbatchaddconstword.values")), BorderLayout.NORTH);
		add(new JScrollPane(valueArea), BorderLayout.CENTER);
	}

	/**
	 * The values, in order; blank lines are skipped. Null when there are none.
	 */
	public Sequence getValue() {
		Sequence seq = new Sequence();
		StringTokenizer st = new StringTokenizer(valueArea.getText(), "\r\n");
		while (st.hasMoreTokens()) {
			String line = st.nextToken().trim();
			if (line.length() == 0) {
				continue;
			}
			seq.add(parseValue ? Variant.parse(line) : line);
		}
		return seq.length() == 0 ? null : seq;
	}

	/**
	 * Adds a row to the constant table for each value: column 1 is the name, column 2 the value.
	 * 
	 * @param skipExist
	 *            values whose name the table has already are left out
	 */
	public static void addConstWords(Sequence seq, JTableEx constTable, boolean skipExist) {
		if (seq == null) {
			return;
		}
		constTable.acceptText();
		HashSet<Object> names = new HashSet<Object>();
		for (int i = 0; i < constTable.getRowCount(); i++) {
			names.add(constTable.data.getValueAt(i, 1));
		}
		int first = -1;
		for (int i = 1; i <= seq.length(); i++) {
			Object val = seq.get(i);
			if (val == null) {
				continue;
			}
			String name = val.toString();
			if (skipExist && names.contains(name)) {
				continue;
			}
			names.add(name);
			int row = constTable.addRow();
			if (first < 0) {
				first = row;
			}
			constTable.data.setValueAt(name, row, 1);
			constTable.data.setValueAt(val, row, 2);
		}
		if (first >= 0) {
			GMDql.scrollTableRowToVisible(constTable, first);
		}
	}
}
