/*
 * Shows a list of Word objects in a three-column table (position, name, type), with a regex filter
 * box above it and double-click sorting on the header. setWordList keeps the caller's list, may
 * sort it in place, then calls filter(), which queues a FilterThread on the Swing event thread to
 * rebuild the rows. While a filter is active, dispWordList holds just the shown words, so a
 * double-clicked row can be mapped back to its Word and passed to the subclass's switch2Word.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlp.config.Word;
import com.quatafen.nlp.editor.GCQuery;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;
import com.quatafen.nlq.ide.base.JTableEx;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.JTableHeader;

public abstract class PanelWordList extends JPanel{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Column positions in the table and in each row array that FilterThread builds; COL_INDEX is
	 * also the comparator key setWordList sorts by.
	 */
	private final byte COL_INDEX = 0;
	private final byte COL_NAME = 1;
	private final byte COL_KIND = 2;
	
	/**
	 * 本地信息类
	 */
	private MessageManager mm = IdeMessage.get();
	
	private final String TITLE_INDEX = mm.getMessage("tableselectname.index");
	private final String TITLE_TYPE = mm.getMessage("panelwordlist.type");
	
	//序号、名称、类型
	private JTableEx tableWord = new JTableEx(new String[]{TITLE_INDEX, GCQuery.TITLE_NAME, TITLE_TYPE}){
		private static final long serialVersionUID = 1L;
		public void doubleClicked(int xpos,int ypos,int row, int col,MouseEvent e){
			// Rows line up with dispWordList while a filter is active and with the full list
			// otherwise; a negative row means the click hit no row.
			if (row < 0) return;
			Object word;
			if (dispWordList == null) {
				word = wordList.get(row);
			} else {
				word = dispWordList.get(row);
			}
			switch2Word((Word) word);
		}
	}; 
	/**
	 * 排序方式
	 */
	private boolean desc = false;
	
	/**
	 * 上一排序列
	 */
	private int lastCol = -1;
	
	/**
	 * 过滤框
	 */
	private JTextField textFilter = new JTextField();
	
	//当前列表
	private List wordList;
	
	public PanelWordList() {
		init();
	}
	
	/**
	 * 显示单词列表（排序）
	 * @param wordList
	 */
	public void setWordList(List wordList) {
		setWordList(wordList, true);
	}
	
	/**
	 * 显示单词列表；sort为true表示需要排序
	 * @param wordList
	 * @param sort
	 */
	public void setWordList(List wordList, boolean sort) {
		// The list is kept by reference and sorted in place, so the caller sees the new order too.
		this.wordList = wordList;
		tableWord.acceptText();
		tableWord.removeAllRows();
		tableWord.clearSelection();
		if(wordList == null) {
			return;
		}
		if(sort) {
			Collections.sort(wordList, new WordComparator(COL_INDEX, desc));
		}
		filter();
	}
	
	/**
	 * 切换当前展示的Word Sheet
	 * @param word
	 */
	public abstract void switch2Word(Word word);
	
	/**
	 * 初始化界面
	 */
	private void init() {
		setLayout(new GridBagLayout());
		add(new JLabel(mm.getMessage("panelwordlist.labelfilter")), GMQuery.getGBC(1, 1));
		add(textFilter, GMQuery.getGBC(1, 2, true));

		GridBagConstraints gbc = GMQuery.getGBC(2, 1, true, true);
		gbc.gridwidth=2;
		JScrollPane jSPTable = new JScrollPane(tableWord);
		add(jSPTable, gbc);
		
		String tip = mm.getMessage("tablelistview.labelclick");
		jSPTable.setToolTipText(tip);
		GMQuery.initTable(tableWord);
		tableWord.setToolTipText(tip);
		tableWord.setColumnEditable(COL_NAME, false);
		tableWord.setColumnEditable(COL_KIND, false);
		//双击表头进行排序
		JTableHeader header = tableWord.getTableHeader();
		header.setToolTipText(mm.getMessage("tablelistview.labelsort"));
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int col = tableWord.columnAtPoint(e.getPoint());
					sort(col);
				}
			}
		});		
		
		//过滤文字变化时重新过滤
		textFilter.getDocument().addDocumentListener(new DocumentListener(){
			public void insertUpdate(DocumentEvent e) {
				filter();
			}
		    public void removeUpdate(DocumentEvent e) {
		    	filter();
		    }
		    public void changedUpdate(DocumentEvent e) {
		    	filter();
		    }
		});
	}
	
	/**
	 * 列表排序，col决定排序方式；
	 * 序号、名称、类型
	 * @param col
	 */
	private void sort(int col) {
		if(wordList == null) {
			return;
		}
		byte sortType;
		switch(col) {
		// Only the name (1) and type (2) columns sort, as comparator keys 0 and 1; the position
		// column and -1 (outside any column) return unchanged.
		case 1:
			sortType = 0;
			break;
		case 2:
			sortType = 1;
			break;
		default:
			return;
		}
		// Double-clicking a new column resets desc to false, and desc flips after each sort, so
		// double-clicks on name, name, type pass desc false, true, false to the comparator.
		if(col != lastCol) {
			desc = false;
			lastCol = col;
		}
		Collections.sort(wordList, new WordComparator(sortType, desc));
		setWordList(wordList, false);
		desc = !desc;
	}
	
	/**
	 * 过滤线程
	 */
	private FilterThread filterThread = null;
	private void filter() {
		// Stops the previous filter run if it has not yet filled the table; each run fills the
		// table on the event thread, one after another.
		if(filterThread != null) {
			filterThread.stopThread();
		}
		if(wordList == null) {
			return;
		}
		filterThread = new FilterThread();
		SwingUtilities.invokeLater(filterThread);
	}
	
	private Vector<Word> dispWordList = null;
	/**
	 * Passed to invokeLater rather than started, so run() executes on the event dispatch thread;
	 * the volatile flag lets a later filter() call make it return at its next row check.
	 */
	class FilterThread extends Thread{
		private volatile boolean isStopped = false;
		
		/**
		 * 构造函数
		 */
		public FilterThread() {
		}
		
		public void stopThread() {
			isStopped = true;
		}
		
		public void run() {
			tableWord.acceptText();
			tableWord.removeAllRows();
			tableWord.clearSelection();
			
			Pattern p = null;
			String filter = textFilter.getText();
			// Non-empty text is compiled as a case-insensitive regex; on a syntax error the error
			// is shown and p stays null, so every word is listed while dispWordList is still
			// filled.
			if(StringUtils.isValidString(filter)) {
				try {
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
					GMQuery.showException(GVQuery.appFrame, t);
				}
				dispWordList = new Vector<Word>();
			} else {
				dispWordList = null;
			}
			for(int i = 0; i < wordList.size(); i++) {
				if(isStopped) return;
				Word word = (Word) wordList.get(i);
				Matcher m = null;
				if(p != null) {
					m = p.matcher(word.getName());
					// find() accepts a match anywhere in the name, so filter "ab" keeps "CAB".
					if(!m.find()) {
						continue;
					}
				}
				if(dispWordList != null){
					dispWordList.add(word);
				}
				String kind = GMQuery.getWordTypeName(word);
				
				Object[] rowData=new Object[3];
				// Holds the word's position in the full list, not the row number: with words [a,
				// b, c] and filter b, the only row shows 1.
				rowData[COL_INDEX]=new Integer(i);
				rowData[COL_NAME]=word.getName();
				rowData[COL_KIND]=kind;
			    tableWord.insertRow(-1,rowData, false);
			}
			tableWord.resetIndex();
			if(tableWord.getRowCount() > 0) {
				tableWord.setRowSelectionInterval(0, 0);
			}
		}
	}
}
