/*
 * Runs a natural-language search against a lexicon, lists the candidate queries it produces, shows
 * each one's JSON detail, and executes the selected query in a background worker whose rows appear
 * in a browse tab. A separate tab lists words from the subclass's getWordNames, filtered by a
 * case-insensitive regex on a background thread that restarts on every edit of the filter field.
 * The logic metadata and lexicon are built on the first search and reused afterwards. queryInfos
 * and resultList share indices, so a selected row maps straight to its QueryInfo. dqlQueryThread
 * marks the running query worker; the stop button and the worker's own cleanup both depend on it.
 */
package com.quatafen.nlq.ide.dialog;

import com.quatafen.app.common.AppUtil;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.nlq.ide.GMQuery;
import com.quatafen.nlq.ide.GVQuery;
import com.quatafen.nlq.lexicon.Lexicon;
import com.quatafen.nlq.lexicon.LexiconConfig;
import com.quatafen.nlq.lexicon.QueryUtils;
import com.quatafen.nlq.metadata.LogicMetaData;
import com.quatafen.nlq.resources.IdeMessage;
import com.quatafen.nlq.search.QueryInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract only so that subclasses can supply the word list. The dialog is modal over
 * GVQuery.appFrame and is its own ActionListener: actionPerformed routes every button by comparing
 * the event source.
 */
public abstract class DialogSearchTest extends JDialog implements
		ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Non-null while a query worker runs. updateButtonState enables Stop from it, and a worker
	 * clears it in its finally block only if it is still the current worker.
	 */
	private DQLQueryWorker dqlQueryThread = null;
	private final String LIST_CARD = "LIST";
	private final String DQL_CARD = "DQL";
	/**
	 * The most recently started filter thread. restartFilter stops and joins it before it starts
	 * another, so at most one filter thread runs at a time.
	 */
	private FilterWordsThread filterThread = null;

	private MessageManager messages = IdeMessage.get();

	private JButton closeButton = new JButton();
	private JButton selectFileButton = new JButton();
	private JButton searchButton = new JButton();
	private JButton copyResultButton = new JButton(messages
			.getMessage("dialogsearch.copy"));
	private JButton toggleButton = new JButton();
	private JButton copyButton = new JButton(messages
			.getMessage("button.copy"));
	private JButton clearButton = new JButton(messages
			.getMessage("button.clear"));
	private JTextArea searchArea = new JTextArea();
	private JListEx wordList = new JListEx();
	private JLabel messageLabel = new JLabel();
	private JListEx resultList = new JListEx(); // 分析结果
	private JTextArea detailArea = new JTextArea(); // 结果详情
	private JTextField lexiconFileField = new JTextField();
	/**
	 * Static, so the test-JSON choice carries over from one dialog instance to the next.
	 * closeDialog writes it and initComponents reads it.
	 */
	private static boolean rememberTestJson = true;
	private JCheckBox testJsonCheckBox = new JCheckBox(
			messages.getMessage("dialogsearchtest.testjson"));
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);
	/**
	 * These indices follow the order in which initComponents adds the tabs: word list 0, search
	 * result 1, browse data 2. Reordering the tabs requires changing them.
	 */
	private static final int RESULT_TAB = 1;
	private static final int BROWSER_TAB = 2;
	private JTabbedPane tabPane = new JTabbedPane();
	private LexiconConfig lexiconConfig;
	/**
	 * Built lazily in searchTest and then reused. mqlQuery calls it without a null check, which is
	 * only reached after a search has filled the result list.
	 */
	private Lexicon lexicon = null;
	private LogicMetaData logicMetaData;
	private PanelValue panelValue;
	/**
	 * Starts at 100 with a minimum of 1, so the row limit passed to the worker is never below 1.
	 */
	private JSpinner rowsSpinner = new JSpinner(new SpinnerNumberModel(100, 1,
			Integer.MAX_VALUE, 1)); // 显示行数
	// 返回展示的前
	private JLabel rowsLabelBefore = new JLabel(IdeSplMessage.get().getMessage(
			"panelvalue.disprows1"));
	// 返回展示的后
	private JLabel rowsLabelAfter = new JLabel(IdeSplMessage.get().getMessage(
			"panelvalue.disprows2"));
	/**
	 * The toggle button's text also records which card is showing: selectText means the result
	 * list and backText means the JSON detail.
	 */
	private final String selectText = messages
			.getMessage("dialogsearch.select");
	private final String backText = messages.getMessage("dialogsearch.back");
	/**
	 * Sorted in place by doSearch so that index i matches row i of resultList.
	 */
	private List<QueryInfo> queryInfos; // 查询的结果集
	private JButton executeButton = new JButton(); // 执行查询语句
	private JButton stopButton = new JButton(); // 停止执行
	/**
	 * Fetched once in the constructor. Filter threads read it but never change it.
	 */
	private List<String> wordNames;
	private JTextField filterField = new JTextField(); // 过滤单词
	private JButton dataSourceButton = new JButton(
			messages.getMessage("dialogsearch.datasource")); // 选择数据源

	/**
	 * getWordNames runs before initComponents, so the subclass must not rely on any component of
	 * this dialog. Any exception here is shown in a message box rather than thrown, and the caller
	 * still gets a dialog, which may be half built.
	 */
	public DialogSearchTest(LexiconConfig lc, String search) {
		super(GVQuery.appFrame, "搜索实验", true);// 搜索测试
		try {
			lexiconConfig = lc;
			wordNames = getWordNames();
			initComponents();
			// Without a config the path field stays enabled but read-only and the select button
			// stays visible. With a config the button is hidden and the field is disabled.
			if (lc == null) {
				lexiconFileField.setEditable(false);
			} else {
				selectFileButton.setVisible(false);
				lexiconFileField.setEnabled(false);
			}
			searchArea.setText(search);
			setTitle(messages.getMessage("dialogsearch.title"));
			setSize(700, 600);
			GMQuery.setDialogDefaultButton(this, searchButton, closeButton);
			setResizable(true);
		} catch (Exception e) {
			GMQuery.showException(this, e);
		}
	}

	/*
	 * 获得单词名称列表, 由子类实现
	 */
	public abstract List<String> getWordNames();

	/*
	 * 获得当前要搜索的内容
	 */
	public String getSearch() {
		return searchArea.getText();
	}

	/*
	 * 设置逻辑元数据
	 */
	public void setLogicMetaData(LogicMetaData lmd) {
		logicMetaData = lmd;
	}

	/*
	 * 选择文件
	 */
	public void selectFile(JTextField jTF, String suf) {
		// If the chooser returns null, the text field is left unchanged.
		File f = GMQuery.dialogSelectFile(this, suf);
		if (f == null)
			return;
		jTF.setText(f.getAbsolutePath());
	}

	/*
	 * 设置按钮状态
	 */
	private void updateButtonState() {
		// Execute needs a selected result. Stop additionally needs a running worker.
		int index = resultList.getSelectedIndex();
		boolean enabled = index >= 0;
		executeButton.setEnabled(enabled);
		stopButton.setEnabled(enabled && dqlQueryThread != null);// 停止按钮的使用取决于线程启动时间
	}

	/*
	 * 执行搜索
	 */
	public void searchTest(String searchStr) throws Throwable {
		// Loads the metadata from the active connection only on the first search. If there is no
		// connection, it returns and leaves queryInfos as it was.
		if (logicMetaData == null) {
			if (!GMQuery.checkConnection(this)) {
				return;
			}
			LogicMetaData tmpLmd = QueryUtils.readLogicMetaData(GMQuery
					.getActiveConnection());
			// The metadata is prepared before it is stored, so if prepareForSearch throws, the
			// field stays null and the next search tries again.
			tmpLmd.prepareForSearch(GVQuery.context);
			logicMetaData = tmpLmd;
		}
		if (lexicon == null) {
			// Only built while null, so later calls to setLogicMetaData do not rebuild an existing
			// lexicon.
			lexicon = lexiconConfig.prepare(logicMetaData);
		}
		queryInfos = QueryUtils.search(lexicon, searchStr);
	}

	/*
	 * 设置语义模型文件编辑框
	 */
	public void setLexiconFile(String file) {
		lexiconFileField.setText(file);
	}

	/*
	 * 按钮动作
	 */
	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(closeButton)) {
			closeDialog();
		} else if (c.equals(dataSourceButton)) {
			GMQuery.dialogDataSource(this);
		} else if (c.equals(copyButton)) {
			searchArea.requestFocus();
			searchArea.selectAll();
			GMQuery.clipBoard(searchArea.getText());
		} else if (c.equals(clearButton)) {
			searchArea.setText(null);
		} else if (c.equals(selectFileButton)) {
			selectFile(lexiconFileField, "nlq");
		} else if (c.equals(searchButton) || c.equals(searchArea)) {
			doSearch();
		} else if (c.equals(toggleButton)) {
			// The button's current text decides the direction: from the list it opens the detail
			// card, otherwise it returns to the list.
			if (toggleButton.getText().equals(selectText)) {
				showDqlCard();
			} else {
				cardLayout.show(cardPanel, LIST_CARD);
				toggleButton.setText(selectText);
			}
		} else if (c.equals(copyResultButton)) { // 复制当前页关联查询语句
			String str;
			// On the list card it copies the selected row's text; on the detail card it copies the
			// JSON shown there.
			if (toggleButton.getText().equals(selectText)) {
				str = resultList.getSelectedItems();
			} else {
				str = detailArea.getText();
			}
			try {
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				cb.setContents(new StringSelection(str), null);
			} catch (HeadlessException e1) {
				GMQuery.showException(this, e1);
			}
		} else if (c.equals(executeButton)) { // 执行查询语句
			executeDql();
		} else if (c.equals(stopButton)) { // 停止执行查询语句
			// The buttons are reset at once. The stopped worker's finally block later calls
			// updateButtonState again and re-enables Search.
			stopDqlThread();
			executeButton.setEnabled(true);
			stopButton.setEnabled(false);
		}
	}

	/*
	 * 执行DQL语句
	 */
	private void executeDql() {
		if (!GMQuery.checkConnection(this)) {
			return;
		}
		// This index goes straight into queryInfos, which relies on the list and queryInfos
		// sharing order.
		int index = resultList.getSelectedIndex();
		if (index < 0)
			return;
		QueryInfo qi = queryInfos.get(index);
		String strDql = qi.getMQL();

		// The old worker is stopped and the field cleared before a new one starts. The old
		// worker's finally block then sees a different dqlQueryThread and does not clear the new
		// one.
		stopDqlThread();
		dqlQueryThread = null;
		// A blank statement clears the data table instead of running anything.
		if (!StringUtils.isValidString(strDql)) {
			panelValue.tableValue.setValue(null);
			updateButtonState();
			return;
		}

		executeButton.setEnabled(false);
		stopButton.setEnabled(true);
		// Search stays disabled while the worker runs, because a new search would replace
		// queryInfos. The worker re-enables it when it finishes.
		searchButton.setEnabled(false);
		dqlQueryThread = new DQLQueryWorker(strDql,
				((Number) rowsSpinner.getValue()).intValue());
		dqlQueryThread.start();
	}

	/*
	 * 停止DQL语句执行
	 */
	private void stopDqlThread() {
		AppUtil.destroyThread(dqlQueryThread);
	}

	/*
	 * 执行语义识别操作
	 */
	private void doSearch() {
		// Previous results are cleared before searching, so a failed search leaves the list empty
		// rather than stale.
		String searchStr = searchArea.getText();
		if (!StringUtils.isValidString(searchStr)) { // 请输入要搜索的内容
			JOptionPane.showMessageDialog(this,
					messages.getMessage("dialogsearch.inputsearchword"));
			return;
		}
		messageLabel.setText(null);
		resultList.clearSelection();
		resultList.data.removeAllElements();
		detailArea.setText(null);
		try {
			searchTest(searchStr);
		} catch (Throwable t) {
			GMQuery.showException(this, t);
			return;
		}
		if (queryInfos != null) {
			// Puts queries with more columns first: counts 2, 5, 3 become 5, 3, 2.
			// Collections.sort is stable, so equal counts keep the order the search returned.
			Collections.sort(queryInfos, new Comparator<QueryInfo>() {
				public int compare(QueryInfo q1, QueryInfo q2) {
					if (q1.getColCount() == q2.getColCount())
						return 0;
					return q1.getColCount() > q2.getColCount() ? -1 : 1;
				}
			});
			int size = queryInfos.size();
			Object[] datas = new Object[size];
			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < size; i++) {
				QueryInfo qi = queryInfos.get(i);
				// Every query's error message is collected, one per line. If any exist, they are
				// shown and the method returns before the list is filled or the toggle is reset.
				if (StringUtils.isValidString(qi.getErrorMessage())) {
					if (buf.length() > 0) {
						buf.append("\n");
					}
					buf.append(qi.getErrorMessage());
				}
				datas[i] = qi.getDisplayStatement();
			}
			if (buf.length() > 0) {
				JOptionPane.showMessageDialog(this, buf.toString());
				return;
			}
			resultList.setListData(datas);
			cardLayout.show(cardPanel, LIST_CARD);
		}
		toggleButton.setText(selectText);
		// With no rows the toggle is disabled. Otherwise the first row is selected, so Execute and
		// Copy are ready right away.
		toggleButton.setEnabled(resultList.data.size() > 0);
		if (resultList.data.size() > 0)
			resultList.setSelectedIndex(0);
		copyResultButton.setEnabled(!resultList.isSelectionEmpty());
		if (tabPane.getSelectedIndex() != RESULT_TAB) {
			tabPane.setSelectedIndex(RESULT_TAB);
		}
		updateButtonState();
	}

	/*
	 * 显示DQL卡片
	 */
	private void showDqlCard() {
		// showDetail returns null when nothing is selected, and in that case the cards stay as
		// they are.
		QueryInfo qi = showDetail();
		if (qi == null)
			return;
		cardLayout.show(cardPanel, DQL_CARD);
		toggleButton.setText(backText);
		toggleButton.setEnabled(true);
		copyResultButton.setEnabled(true);
	}

	/*
	 * 显示详细信息
	 */
	private QueryInfo showDetail() {
		// Also called by the checkbox listener, so ticking the box re-renders the current row in
		// the other JSON form without leaving the card.
		if (resultList.isSelectionEmpty() || queryInfos == null)
			return null;
		int index = resultList.getSelectedIndex();
		QueryInfo qi = queryInfos.get(index);
		if (qi == null)
			return null;
		String json;
		if (testJsonCheckBox.isSelected()) {
			json = qi.toTestJSON();
		} else {
			json = qi.toJSON();
		}
		detailArea.setText(json);
		return qi;
	}

	/**
	 * Builds the dialog. The top half of a split holds the file path and search text; the bottom
	 * holds the three tabs, whose order must match RESULT_TAB and BROWSER_TAB. The search-result
	 * tab swaps a list card and a JSON card.
	 */
	private void initComponents() {
		getContentPane().setLayout(new BorderLayout());
		panelValue = new PanelValue();
		panelValue.valueBar.setVisible(false);

		closeButton.addActionListener(this);
		closeButton.setText(messages.getMessage("dialogsearch.close"));
		closeButton.setMnemonic('X');
		dataSourceButton.setMnemonic('S');
		copyButton.setMnemonic('C');
		clearButton.setMnemonic('R');
		dataSourceButton.addActionListener(this);
		copyButton.addActionListener(this);
		clearButton.addActionListener(this);
		selectFileButton.addActionListener(this);
		selectFileButton.setText(messages.getMessage("public.select"));
		searchButton.addActionListener(this);
		searchButton.setText(messages.getMessage("dialogsearch.search"));
		searchButton.setMnemonic('S');

		JPanel panelTop = new JPanel(new GridBagLayout());
		panelTop.add(
				new JLabel(messages.getMessage("dialogdqlconfig.nlqfile")),
				GMQuery.getGBC(0, 0));// 语义模型文件
		panelTop.add(lexiconFileField, GMQuery.getGBC(0, 1, true));

		panelTop.add(
				new JLabel(messages.getMessage("dialogsearch.searchword")),
				GMQuery.getGBC(2, 0));// 要搜索的内容
		GridBagConstraints gbc = GMQuery.getGBC(3, 0, true, true);
		gbc.gridwidth = 3;
		JScrollPane jSPSearch = new JScrollPane(searchArea);
		panelTop.add(jSPSearch, gbc);

		JSplitPane jSPMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSPMain.setOneTouchExpandable(true);
		jSPMain.setDividerSize(9);
		// Sets the split's divider position to 260 pixels.
		jSPMain.setDividerLocation(260);

		jSPMain.setTopComponent(panelTop);
		jSPMain.setBottomComponent(tabPane);
		getContentPane().add(jSPMain, BorderLayout.CENTER);

		VFlowLayout vf = new VFlowLayout(0);
		JPanel panelEast = new JPanel(vf);
		panelEast.add(searchButton);
		panelEast.add(closeButton);
		panelEast.add(new JPanel());
		panelEast.add(dataSourceButton);
		panelEast.add(copyButton);
		panelEast.add(clearButton);
		getContentPane().add(panelEast, BorderLayout.EAST);

		messageLabel.setForeground(Color.RED);
		JScrollPane jSPWord = new JScrollPane(wordList);

		JPanel panelBottom = new JPanel(new GridBagLayout());
		panelBottom
				.add(messageLabel, GMQuery.getGBC(0, 0, true, false, 20));
		panelBottom.add(copyResultButton, GMQuery.getGBC(0, 1));
		panelBottom.add(toggleButton, GMQuery.getGBC(0, 2));
		panelBottom.add(executeButton, GMQuery.getGBC(0, 3));
		panelBottom.add(stopButton, GMQuery.getGBC(0, 4));// 停止
		gbc = GMQuery.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelBottom.add(cardPanel, gbc);

		JPanel panelData = new JPanel(new GridBagLayout());
		JPanel panelDataTop = new JPanel(new GridBagLayout());
		panelDataTop.add(rowsLabelBefore, GMQuery.getGBC(0, 2, false, false,
				2));
		panelDataTop.add(rowsSpinner, GMQuery.getGBC(0, 3, false, false, 0));
		panelDataTop.add(rowsLabelAfter, GMQuery.getGBC(0, 4, false, false,
				2));
		panelDataTop.add(new JPanel(), GMQuery.getGBC(0, 5, true));
		panelData.add(panelDataTop, GMQuery.getGBC(0, 0, true));
		panelData.add(panelValue, GMQuery.getGBC(1, 0, true, true));

		JPanel panelWordList = new JPanel(new GridBagLayout());
		gbc = GMQuery.getGBC(0, 1, true, true);
		gbc.gridwidth = 2;
		panelWordList.add(jSPWord, gbc);
		panelWordList.add(
				new JLabel(messages.getMessage("panelwordlist.labelfilter")),
				GMQuery.getGBC(1, 1));// 过滤
		panelWordList.add(filterField, GMQuery.getGBC(1, 2, true));

		tabPane.add(messages.getMessage("dialogsearchtest.wordlist"),
				panelWordList);
		tabPane.add(messages.getMessage("dialogsearchtest.searchresult"),
				panelBottom);
		tabPane.addTab(messages.getMessage("dialogtranssql.browserdata"),
				panelData);

		cardPanel.add(new JScrollPane(resultList), LIST_CARD);
		JPanel panelDql = new JPanel(new BorderLayout());
		panelDql.add(new JScrollPane(detailArea), BorderLayout.CENTER);
		JPanel panelDetails = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelDetails.add(testJsonCheckBox);
		panelDql.add(panelDetails, BorderLayout.SOUTH);
		cardPanel.add(panelDql, DQL_CARD);
		// The list card is shown first, which matches the toggle's initial selectText.
		cardLayout.show(cardPanel, LIST_CARD);

		toggleButton.setText(selectText);
		toggleButton.setEnabled(false);
		toggleButton.addActionListener(this);
		copyResultButton.setEnabled(false);
		copyResultButton.addActionListener(this);
		resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only a left-button double click opens the detail card. Single clicks just select the
		// row.
		resultList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1
						|| e.getClickCount() != 2)
					return;
				showDqlCard();
			}
		});
		detailArea.setLineWrap(true);
		wordList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// A left-button double click on a non-empty selection inserts that word into the search
		// text through GMQuery.addText.
		wordList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() != 2 || e.getButton() != MouseEvent.BUTTON1)
					return;
				if (wordList.getModel().getSize() <= 0)
					return;
				if (wordList.isSelectionEmpty())
					return;
				String str = wordList.getSelectedItems();
				if (!StringUtils.isValidString(str))
					return;
				GMQuery.addText(searchArea, str);
			}
		});
		// Every insert, removal or attribute change in the filter field restarts filtering from
		// scratch.
		filterField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				restartFilter();
			}

			public void removeUpdate(DocumentEvent e) {
				restartFilter();
			}

			public void changedUpdate(DocumentEvent e) {
				restartFilter();
			}
		});

		// The first filter runs when the window opens. An empty filter leaves the pattern null, so
		// the full word list is shown.
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				try {
					restartFilter();
				} catch (Exception ex) {
					GMQuery.showException(DialogSearchTest.this, ex);
				}
			}

			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});
		executeButton.addActionListener(this);
		stopButton.addActionListener(this);

		String text = messages.getMessage("dialogsearchtest.executedql");// 执行查询语句
		// Drops a trailing bracketed part, for example "Execute(E)" becomes "Execute". The check
		// is index > 0, so text that starts with "(" is kept whole.
		int index = text.indexOf("(");
		if (index > 0) {
			text = text.substring(0, index);
		}
		executeButton.setText(text);// 执行查询语句

		text = messages.getMessage("dialogdqlquery.stop");// 停止
		index = text.indexOf("(");
		if (index > 0) {
			text = text.substring(0, index);
		}
		stopButton.setText(text);

		detailArea.setEditable(false);
		testJsonCheckBox.setSelected(rememberTestJson);
		testJsonCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showDetail();
			}
		});
		updateButtonState();
	}

	/**
	 * The close button and the window's close box both lead here, so the test-JSON choice and the
	 * window size are saved whichever way the dialog closes.
	 */
	private void closeDialog() {
		rememberTestJson = testJsonCheckBox.isSelected();
		GMQuery.setWindowDimension(this);
		dispose();
	}

	class DQLQueryThread extends Thread {
		private String strDql;
		private int dispRows;

		public DQLQueryThread(String strDql, int dispRows) {
			this.strDql = strDql;
			this.dispRows = dispRows;
		}

		public void run() {
			try {
				Object data = mqlQuery(strDql, dispRows);
				final Object val = data;
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						try {
							panelValue.tableValue.setValue(val, true);
							tabPane.setSelectedIndex(BROWSER_TAB);
						} catch (final Exception ex) {
							SwingUtilities.invokeLater(new Thread() {
								public void run() {
									GMQuery.showException(
											DialogSearchTest.this, ex);
								}
							});
						}
					}
				});
			} catch (final Throwable ex) {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						GMQuery.showException(DialogSearchTest.this, ex);
					}
				});
			} finally {
				dqlQueryThread = null;
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						updateButtonState();
						searchButton.setEnabled(true);
					}
				});
			}
		}

	}

	/*
	 * 执行查询语句
	 */
	public Object mqlQuery(String strMql, int dispRows) throws Throwable {
		boolean isRalbetixDQL = false;
		// The JDBC driver class of the active data source decides the isRalbetixDQL flag passed with
		// the DB config. A null driver leaves the flag false.
		if (GVQuery.dsActive != null) {
			String driver = GVQuery.dsActive.getDBConfig().getDriver();
			if (driver != null
					&& "com.ralbetix.dql.jdbc.DQLDriver".equals(driver.trim())) {
				isRalbetixDQL = true;
			}
		}
		lexicon.setDBConfig(GMQuery.getActiveDBConfig(), isRalbetixDQL);
		Object data = QueryUtils.mqlQuery(lexicon, strMql);
		if (data != null) {
			if (data instanceof ICursor) {
				ICursor cursor = (ICursor) data;
				// A limit of zero or less fetches everything from the cursor. A positive limit
				// fetches at most that many rows and then closes the cursor, even if the fetch
				// throws.
				if (dispRows <= 0) {
					return cursor.fetch();
				} else {
					try {
						return cursor.fetch(dispRows);
					} finally {
						cursor.close();
					}
				}
			} else if (data instanceof Sequence) {
				Sequence seq = (Sequence) data;
				// Caps the row count at the sequence length and passes 1 and endRow + 1 as bounds.
				// For example, length 250 with limit 100 gives endRow 100, and length 40 with
				// limit 100 gives endRow 40.
				int endRow = Math.min(seq.length(), dispRows);
				return seq.get(1, endRow + 1);
			}
		}
		// Results that are neither a cursor nor a sequence, and null, are returned unchanged.
		return data;
	}

	/*
	 * 线程开始过滤关键词
	 */
	private synchronized void restartFilter() {
		if (filterThread != null) {
			filterThread.stopThread();
			try {
				filterThread.join();
			} catch (InterruptedException e) {
			}
		}
		filterThread = new FilterWordsThread();
		filterThread.start();
	}

	class FilterThread extends Thread {
		private boolean isStopped = false;

		public FilterThread() {

		}

		public void stopThread() {
			isStopped = true;
		}

		public void run() {
			Pattern p = null;
			String filter = filterField.getText();
			if (StringUtils.isValidString(filter)) {
				try {
					// 忽略大小写
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
					GMQuery.showException(DialogSearchTest.this, t);
				}
			}
			if (wordNames == null)
				return;
			final List<String> filterWordNames = new ArrayList<String>();
			for (int i = 0; i < wordNames.size(); i++) {
				if (isStopped) {
					return;
				}
				Matcher m;
				if (p == null || (m = p.matcher(wordNames.get(i))).find()) {
					filterWordNames.add(wordNames.get(i));
				}
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					wordList.setListData(filterWordNames);
				}
			});
		}
	}

	/**
	 * Builds the filtered word list off the event thread and hands it to the list on the event
	 * thread.
	 */
	class FilterWordsThread extends Thread {
		/**
		 * Volatile, so a stop set by restartFilter on the event thread is seen by the running
		 * loop.
		 */
		private volatile boolean stopped = false;

		public FilterWordsThread() {

		}

		public void stopThread() {
			stopped = true;
		}

		public void run() {
			Pattern p = null;
			String filter = filterField.getText();
			if (StringUtils.isValidString(filter)) {
				// Matching uses find with CASE_INSENSITIVE, so "ab" matches "TaBle". If the regex
				// is invalid, the error is shown, the pattern stays null, and every word is
				// listed.
				try {
					// 忽略大小写
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
					GMQuery.showException(DialogSearchTest.this, t);
				}
			}
			if (wordNames == null)
				return;
			final List<String> filterWordNames = new ArrayList<String>();
			for (int i = 0; i < wordNames.size(); i++) {
				// A stopped thread returns without posting anything, so its partial list never
				// replaces the newer thread's result.
				if (stopped) {
					return;
				} else {
					Matcher m;
					if (p == null || (m = p.matcher(wordNames.get(i))).find()) {
						filterWordNames.add(wordNames.get(i));
					}
				}
			}
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					wordList.setListData(filterWordNames);
				}
			});
		}
	}

	// 查询线程
	class DQLQueryWorker extends Thread {
		private String strDql; // DQL
		private int dispRows; // 显示行数

		public DQLQueryWorker(String strDql, int dispRows) {
			this.strDql = strDql;
			this.dispRows = dispRows;
		}

		public void run() {
			try {
				Object data = mqlQuery(strDql, dispRows);
				final Object val = data;
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						try {
							panelValue.tableValue.setValue(val, true);
							tabPane.setSelectedIndex(BROWSER_TAB);
						} catch (final Exception ex) {
							SwingUtilities.invokeLater(new Thread() {
								public void run() {
									GMQuery.showException(
											DialogSearchTest.this, ex);
								}
							});
						}
					}
				});

			} catch (final Throwable ex) {
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						GMQuery.showException(DialogSearchTest.this, ex);
					}
				});
			} finally {
				// Clears the shared field only if this is still the current worker, because
				// executeDql may already have started a newer one.
				if (dqlQueryThread == this)
					dqlQueryThread = null;
				// Runs on the event thread whether the query succeeded, failed or was stopped, so
				// Search is always re-enabled and the Execute/Stop buttons match the current
				// state.
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						updateButtonState();
						searchButton.setEnabled(true);
					}
				});
			}
		}
	}

}
