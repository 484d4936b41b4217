/*
 * Shows a map of candidate words and their counts as a table, re-sorts it when the name or
 * frequency header is double-clicked, and jumps to the first row matching text typed in the filter
 * field. setWordList turns the map into NewWord objects and hands them to fillTable, which
 * rebuilds the rows and keeps the same list in wordList. sortByColumn later sorts that cached list
 * in place and refills the table from it. The analyze button calls analyzeNewWord, which
 * subclasses supply.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.table.JTableHeader;

/**
 * 新词分析面板
 * 
 *
 */
public abstract class PanelNewWord extends JPanel{
	private MessageManager messages = IdeDqlMessage.get();

	private static final long serialVersionUID = 1L;
	private JLabel wordKeyLabel = new JLabel(messages.getMessage("panelnewword.wordkey"));
	/**
	 * Model column indices: column 0 is the index column, then name, frequency, and a hidden
	 * column that holds the NewWord object for each row.
	 */
	private final byte TYPE_NAME = 1, TYPE_FREQ = 2, TYPE_WORD = 3;
	private final String TITLE_WORD = "TITLE_WORD";
	// 分析表表结构
	private final String indexTitle = messages.getMessage("tableselectname.index"), // 序号
			newWordTitle = messages.getMessage("panelnewword.newwordname"), // 新词
			freqTitle = messages.getMessage("panelnewword.freq") // 频率
			;
	private JTableEx table = new JTableEx(indexTitle + "," + newWordTitle
			+ ","+freqTitle +"," + TITLE_WORD);
	/**
	 * Direction for the next sort, flipped after each header sort; sortColumn is -1 until a header
	 * has been double-clicked.
	 */
	private boolean sortDesc = false;
	private int sortColumn = -1;
	private JTextField filterField = new JTextField();
	// 分析按钮图标
	private JButton analyzeButton = GMDql.getIconButton((byte) 10);
	private List wordList;

	public PanelNewWord() {
		initUI();
	}

	/**
	 * 设置新词列表
	 * 
	 * @param map
	 */
	public void setWordList(Map map) {
		List wordList = new ArrayList();
		if (map != null) {
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				// Each key must be a String and each value a non-null Integer, or the cast or
				// unboxing throws.
				int time = (Integer) map.get(name);
				NewWord nw = new NewWord(name, time);
				wordList.add(nw);
			}
		}
		fillTable(wordList, true);
	}

	/**
	 * 填充表格，同时缓存新词列表
	 * 
	 * @param words
	 * @param sort
	 */
	private void fillTable(List words, boolean sort) {
		table.acceptText();
		table.removeAllRows();
		table.clearSelection();
		// The list is cached even when it is null or empty, so a later header sort works on the
		// very list shown in the table.
		wordList = words;
		if (words == null || words.isEmpty()) {
			return;
		}
		if (sort)
			Collections.sort(words, new NewWordComparator((byte) 0, sortDesc));
		for (int i = 0; i < words.size(); i++) {
			NewWord word = (NewWord) words.get(i);
			int row = table.addRow();
			table.data.setValueAt(word.wordName, row, TYPE_NAME);
			table.data.setValueAt(new Integer(word.time), row, TYPE_FREQ);
			table.data.setValueAt(word, row, TYPE_WORD);
		}
	}

	/**
	 * 根据指定的列排序分析表
	 * 
	 * @param col
	 */
	private void sortByColumn(int col) {
		byte sortType;
		switch (col) {
		case TYPE_NAME:
			sortType = 0;
			break;
		case TYPE_FREQ:
			sortType = 1;
			break;
		default:
			return;
		}
		// Switching to another column restarts at ascending; on the same column the flip after the
		// sort alternates. Example: double-clicking frequency twice sorts with desc=false, then
		// desc=true.
		if (col != sortColumn) {
			sortDesc = false;
			sortColumn = col;
		}
		// Returning here skips the flip, so the direction waits for the first real sort.
		if (wordList == null)
			return;
		Collections.sort(wordList, new NewWordComparator(sortType, sortDesc));
		fillTable(wordList, false);
		sortDesc = !sortDesc;
	}

	/**
	 * 根据过滤文字查找分析表行号
	 * 
	 * @param startWith
	 *            true为匹配头字符，false为任意匹配
	 * @return
	 */
	private int findRow(boolean startWith) {
		String filter = filterField.getText();
		if (!StringUtils.isValidString(filter)) {
			return -1;
		}
		Pattern p = null;
		// An invalid pattern such as "a(" still allows the literal prefix search, but makes the
		// anywhere search give -1.
		try {
			p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		} catch (Throwable t) {
			if (!startWith)
				return -1;
		}
		int count = table.getRowCount();
		for (int i = 0; i < count; i++) {
			Object o = table.data.getValueAt(i, TYPE_NAME);
			if (o != null) {
				String name = (String) o;
				Matcher m;
				if (startWith) {
					// The prefix test is literal and case-insensitive; regex characters in the
					// filter have no special meaning here.
					if (name.toLowerCase().startsWith(filter.toLowerCase())) {
						return i;
					}
				} else if (p != null) {
					m = p.matcher(name);
					if (m.find()) {
						return i;
					}
				}
			}
		}
		return -1;
	}

	/**
	 * 界面布局
	 */
	private void initUI() {
		setLayout(new GridBagLayout());
		add(wordKeyLabel, GMDql.getGBC(1, 1));
		add(filterField, GMDql.getGBC(1, 2, true));
		add(analyzeButton, GMDql.getGBC(1, 3));

		GridBagConstraints gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 3;
		JScrollPane jSPTable = new JScrollPane(table);
		add(jSPTable, gbc);

		// 初始化分析表
		GMDql.initTable(table);
		// Both visible columns are read-only, and the hidden TITLE_WORD column keeps the NewWord
		// behind each row.
		table.setColumnEditable(TYPE_NAME, false);
		table.setColumnEditable(TYPE_FREQ, false);
		table.setColumnVisible(TITLE_WORD, false);
		JTableHeader header = table.getTableHeader();
		header.setToolTipText(messages.getMessage("panelnewword.clicktip")); // 双击列头排序
		// 双击分析表标题排序
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int col = table.columnAtPoint(e.getPoint());
					sortByColumn(col);
				}
			}
		});
		// 候选词过滤
		filterField.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// A name that starts with the text wins first; only if none does is the text used
				// as a regex found anywhere in a name.
				int row = findRow(true);
				if (row == -1)
					row = findRow(false);
				if (row > -1) {
					table.selectRow(row);
					int height = table.getRowHeight();
					// Scrolling to one row above the match keeps a row of context visible; for row
					// 0 the negative value is clamped by the scroll bar's range model.
					jSPTable.getVerticalScrollBar().setValue(
							height * (row - 1));
					jSPTable.getVerticalScrollBar().revalidate();
				}
			}
		});
		// 分析新词
		analyzeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				analyzeNewWord();
			}
		});
	}

	/**
	 * 分析新词
	 */
	public abstract void analyzeNewWord();

}
