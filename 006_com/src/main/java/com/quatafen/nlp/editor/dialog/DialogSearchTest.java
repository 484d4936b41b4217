/*
 * A modal Swing dialog for trying out natural-language search commands against a lexicon built
 * from a LexiconConfig. The constructor prepares the lexicon, caches the word names and builds the
 * components. On a search, each non-blank line of the search text becomes a cell of a one-column
 * cell set, a Command converts it to an SPL expression, and the results fill a list; selecting one
 * shows it as indented JSON on a second card. The word list tab is filtered by a case-insensitive
 * regex on a background thread that restarts on every filter edit, and double-clicking a word
 * inserts it into the search text. The results list, the list items and the Select button's label
 * are shared state that must stay in step.
 */
package com.quatafen.nlp.editor.dialog;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.dialog.DialogInputText;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.base.PanelValue;
import com.quatafen.nlp.LexiconConfig;
import com.quatafen.nlp.cmd.Command;
import com.quatafen.nlp.config.Lexicon;
import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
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
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索实验对话框
 *
 */
public class DialogSearchTest extends JDialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	private LexiconConfig lc;

	/**
	 * 构造函数
	 * 
	 * @param lc
	 * @param search
	 */
	public DialogSearchTest(LexiconConfig lc, String search) {
		super(GVQuery.appFrame, "搜索实验", true);
		try {
			this.lc = lc;
			try {
				// If preparing the lexicon throws, the constructor returns before the word names
				// are loaded and before init runs, so the dialog has no components.
				lexicon = lc.prepare();
			} catch (Exception e) {
				GMQuery.showException(e);
				return;
			}
			// Loaded once, before init, so the filter thread started when the window opens has a
			// list to scan.
			wordNames = getWordNames();
			init();
			textSearch.setText(search);

			setTitle(mm.getMessage("dialogsearch.title"));
			setSize(700, 600);
			GMQuery.setDialogDefaultButton(this, jBSearch, jBExit);
			setResizable(true);
		} catch (Exception e) {
			GMQuery.showException(this, e);
		}
	}

	/**
	 * 返回所有词语
	 * 
	 * @return
	 */
	public List<String> getWordNames() {
		// Delegates to the config on each call; the constructor caches the result in wordNames for
		// the filter thread.
		return lc.getWordNames();
	}

	/**
	 * 获取搜索词
	 * 
	 * @return 搜索词
	 */
	public String getSearch() {
		return textSearch.getText();
	}

	/**
	 * 选择文件
	 * 
	 * @param jTF
	 * @param suf
	 */
	public void selectFile(JTextField jTF, String suf) {
		// A null file leaves the field's text unchanged.
		File f = GMQuery.dialogSelectFile(this, suf);
		if (f == null)
			return;
		jTF.setText(f.getAbsolutePath());
	}

	/**
	 * 按钮
	 */
	public void actionPerformed(ActionEvent e) {
		// Dispatches by comparing the event source with each component this dialog registered as a
		// listener.
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(jBExit)) {
			close();
		} else if (c.equals(jBCopy)) {
			textSearch.requestFocus();
			textSearch.selectAll();
			GMQuery.clipBoard(textSearch.getText());
		} else if (c.equals(jBClear)) {
			textSearch.setText(null);
		} else if (c.equals(jBSearch) || c.equals(textSearch)) {
			searchTest();
		} else if (c.equals(jBSelect)) {
			// The button's label records which card is showing: LABEL_SELECT means the list is
			// visible and the click opens the selected result; otherwise the detail card is
			// visible and the click goes back.
			if (jBSelect.getText().equals(LABEL_SELECT)) {
				select();
			} else {
				cl.show(panelResult, CARD_LIST);
				jBSelect.setText(LABEL_SELECT);
			}
		} else if (c.equals(jBCopyJson)) {
			String str;
			// While the list card shows, the selected list items are copied; while the detail card
			// shows, the JSON text is copied.
			if (jBSelect.getText().equals(LABEL_SELECT)) {
				str = listSearch.getSelectedItems();
			} else {
				str = textJSON.getText();
			}
			try {
				Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
				cb.setContents(new StringSelection(str), null);
			} catch (HeadlessException e1) {
				GMQuery.showException(this, e1);
			}
		} else if (c.equals(jBDataSetField)) {
			DialogInputText dit = new DialogInputText(this, true);
			dit.setText(lastDataSetFields);
			dit.setVisible(true);
			if (dit.getOption() == JOptionPane.OK_OPTION) {
				lastDataSetFields = dit.getText();
				// Each comma-separated entry "ds.field" is filed under its dataset name. An entry
				// without a dot, or one starting with a dot, goes under "ds1" whole. For example,
				// "sales.amount,price" gives {sales=[amount], ds1=[price]}.
				HashMap<String, List<String>> dsFieldsMap = new HashMap<String, List<String>>();
				if (StringUtils.isValidString(lastDataSetFields)) {
					String[] strs = lastDataSetFields.split(",");
					for (String s : strs) {
						int index = s.indexOf(".");
						String dsName = "ds1";
						String fieldName = s;
						if (index > 0) {
							dsName = s.substring(0, index);
							fieldName = s.substring(index + 1, s.length());
						}
						List<String> fieldNames = dsFieldsMap.get(dsName);
						if (fieldNames == null) {
							fieldNames = new ArrayList<String>();
						}
						fieldNames.add(fieldName);
						dsFieldsMap.put(dsName, fieldNames);
					}

				}
			}
		}
	}

	/**
	 * Static, so the text entered last is offered again in later dialogs.
	 */
	private static String lastDataSetFields = null;

	/**
	 * 搜索测试：每行指令作为一列单元格中的一格，按打开的词库转换成SPL表达式
	 */
	private void searchTest() {
		String search = textSearch.getText();
		// An empty search shows a prompt and leaves the previous results untouched.
		if (!StringUtils.isValidString(search)) {
			JOptionPane.showMessageDialog(this, mm.getMessage("dialogsearch.inputsearchword"));
			return;
		}
		// The old results are cleared first, so a failed line never leaves stale entries.
		labelErr.setText(null);
		listSearch.clearSelection();
		listSearch.data.removeAllElements();
		textJSON.setText(null);
		results.clear();
		cl.show(panelResult, CARD_LIST);

		// Line n is cell An, so a command can name the cells of the lines above it, and a function
		// with an object parameter takes the previous line's cell.
		String[] lines = search.split("\r?\n");
		// One row per line and one column, so line i goes into row i+1. For example, "a", "", "b"
		// become A1 "=a", A2 empty, A3 "=b". String.split drops trailing empty strings, so
		// trailing blank lines add no rows.
		PgmCellSet pcs = new PgmCellSet(lines.length, 1);
		for (int i = 0; i < lines.length; i++) {
			// Every cell is filled before the first command is analyzed, so each command sees the
			// complete cell set.
			pcs.getPgmNormalCell(i + 1, 1).setExpString(
					StringUtils.isValidString(lines[i]) ? "=" + lines[i] : null);
		}
		StringBuffer errors = new StringBuffer();
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < lines.length; i++) {
			// Blank lines add neither a result nor a list entry, so list indices can differ from
			// line numbers but always match indices in results.
			if (!StringUtils.isValidString(lines[i])) {
				continue;
			}
			PgmNormalCell cell = pcs.getPgmNormalCell(i + 1, 1);
			String cellId = cell.getCellId();
			try {
				Command command = new Command(lexicon, cell, GVQuery.context);
				String spl = command.analyze();
				results.add(new String[] { cellId, lines[i].trim(), spl });
				items.add(cellId + ": " + spl);
			} catch (RuntimeException e) {
				String msg = e.getMessage() == null ? e.toString() : e.getMessage();
				if (errors.length() > 0) {
					errors.append("  ");
				}
				errors.append(cellId).append(": ").append(msg);
			}
		}
		listSearch.setListData(items.toArray());
		labelErr.setText(errors.toString());
		jBSelect.setText(LABEL_SELECT);
		// Select is enabled only when at least one line converted.
		jBSelect.setEnabled(listSearch.data.size() > 0);
		if (listSearch.data.size() > 0)
			listSearch.setSelectedIndex(0);
		jBCopyJson.setEnabled(!listSearch.isSelectionEmpty());
		// Switches to the search result tab, which init adds second.
		if (jTResult.getSelectedIndex() != TAB_RESULT) {
			jTResult.setSelectedIndex(TAB_RESULT);
		}
	}

	/**
	 * 选择：显示选中结果的单元格、指令和SPL表达式
	 */
	private void select() {
		int index = listSearch.getSelectedIndex();
		// The index is checked against results because list items and results are appended
		// together in searchTest.
		if (index < 0 || index >= results.size())
			return;
		String[] result = results.get(index);
		try {
			JSONObject jo = new JSONObject();
			jo.put("cell", result[0]);
			jo.put("command", result[1]);
			jo.put("spl", result[2]);
			// Indented by four spaces for reading in the text area.
			textJSON.setText(jo.toString(4));
		} catch (JSONException e) {
			GMQuery.showException(this, e);
			return;
		}
		cl.show(panelResult, CARD_DQL);
		jBSelect.setText(LABEL_BACK);
		jBSelect.setEnabled(true);
		jBCopyJson.setEnabled(true);
	}

	/**
	 * Cell id, command and SPL expression of each line converted by the last search, in list
	 * order.
	 */
	private List<String[]> results = new ArrayList<String[]>();

	/**
	 * Names of the two cards of panelResult: the result list and the JSON detail.
	 */
	private final String CARD_LIST = "LIST";
	private final String CARD_DQL = "DQL";

	/**
	 * 初始化
	 */
	private void init() {
		this.getContentPane().setLayout(new BorderLayout());

		panelValue = new PanelValue();
		panelValue.valueBar.setVisible(false);

		jBExit.addActionListener(this);
		jBExit.setText(mm.getMessage("dialogsearch.close"));
		jBExit.setMnemonic('X');
		jBCopy.setMnemonic('C');
		jBClear.setMnemonic('R');

		jBCopy.addActionListener(this);
		jBClear.addActionListener(this);

		jBSearch.addActionListener(this);
		jBSearch.setText(mm.getMessage("dialogsearch.search"));
		jBSearch.setMnemonic('S');

		JPanel panelTop = new JPanel(new GridBagLayout());
		panelTop.add(new JLabel(mm.getMessage("dialogsearch.searchword")), GMQuery.getGBC(2, 0)); // 搜索词
		GridBagConstraints gbc = GMQuery.getGBC(3, 0, true, true);
		gbc.gridwidth = 3;
		JScrollPane jSPSearch = new JScrollPane(textSearch);
		panelTop.add(jSPSearch, gbc);

		JSplitPane jSPMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSPMain.setOneTouchExpandable(true);
		jSPMain.setDividerSize(9);
		// The search area starts 260 pixels tall above the tabs.
		jSPMain.setDividerLocation(260);
		jSPMain.setTopComponent(panelTop);
		jSPMain.setBottomComponent(jTResult);
		getContentPane().add(jSPMain, BorderLayout.CENTER);

		VFlowLayout vf = new VFlowLayout(0);
		JPanel panelEast = new JPanel(vf);
		panelEast.add(jBSearch); // 搜索
		panelEast.add(jBExit);
		// An empty panel spaces Search and Close apart from the other buttons.
		panelEast.add(new JPanel());
		panelEast.add(jBDataSetField);
		panelEast.add(jBCopy);
		panelEast.add(jBClear);
		jBDataSetField.addActionListener(this);

		getContentPane().add(panelEast, BorderLayout.EAST);

		labelErr.setForeground(Color.RED);

		JScrollPane jSPWord = new JScrollPane(listWord);
		JPanel panelBottom = new JPanel(new GridBagLayout());
		panelBottom.add(labelErr, GMQuery.getGBC(0, 0, true, false, 20));
		panelBottom.add(jBCopyJson, GMQuery.getGBC(0, 1));
		panelBottom.add(jBSelect, GMQuery.getGBC(0, 2));
		gbc = GMQuery.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelBottom.add(panelResult, gbc);
		JPanel panelWordList = new JPanel(new GridBagLayout());
		gbc = GMQuery.getGBC(0, 1, true, true);
		gbc.gridwidth = 2;
		panelWordList.add(jSPWord, gbc);
		panelWordList.add(new JLabel(mm.getMessage("panelwordlist.labelfilter")), GMQuery.getGBC(1, 1));
		panelWordList.add(textFilter, GMQuery.getGBC(1, 2, true));
		// Tabs are added in this order so the result tab has index TAB_RESULT (1).
		jTResult.add(mm.getMessage("dialogsearchtest.wordlist"), panelWordList); // 词库
		jTResult.add(mm.getMessage("dialogsearchtest.searchresult"), panelBottom); // 搜索结果
		panelResult.add(new JScrollPane(listSearch), CARD_LIST);
		JPanel panelDql = new JPanel(new BorderLayout());
		panelDql.add(new JScrollPane(textJSON), BorderLayout.CENTER);
		panelResult.add(panelDql, CARD_DQL);
		// The dialog starts on the list card with Select and Copy disabled until a search produces
		// results.
		cl.show(panelResult, CARD_LIST);
		jBSelect.setText(LABEL_SELECT);
		jBSelect.setEnabled(false);
		jBSelect.addActionListener(this);
		jBCopyJson.setEnabled(false);
		jBCopyJson.addActionListener(this);

		listSearch.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listSearch.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A left double-click in the results does the same as the Select button.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
					select();
				}
			}
		});

		textJSON.setLineWrap(true);
		listWord.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		listWord.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					// An empty list, an empty selection or a blank selected text inserts nothing.
					if (listWord.getModel().getSize() <= 0)
						return;
					if (listWord.isSelectionEmpty())
						return;
					String str = listWord.getSelectedItems();
					if (!StringUtils.isValidString(str))
						return;
					GMQuery.addText(textSearch, str);
				}
			}
		});

		// Any change to the filter text restarts filtering from scratch.
		textFilter.getDocument().addDocumentListener(new DocumentListener() {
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

		this.addWindowListener(new WindowAdapter() {
			// The word list stays empty until this first filter run when the window opens.
			public void windowOpened(WindowEvent e) {
				try {
					filter();
				} catch (Exception ex) {
					GMQuery.showException(DialogSearchTest.this, ex);
				}
			}

			// Closing from the window frame takes the same path as the Close button.
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		textJSON.setEditable(false);
	}

	/**
	 * 关闭窗口
	 */
	private void close() {
		GMQuery.setWindowDimension(this);
		dispose();
	}

	private FilterThread filterThread = null;

	/**
	 * Synchronized, and the previous thread is stopped and joined before a new one starts, so
	 * calls through this method never leave two filter threads running.
	 */
	private synchronized void filter() {
		if (filterThread != null) {
			filterThread.stopThread();
			try {
				filterThread.join();
			} catch (InterruptedException e1) {
			}
		}
		filterThread = new FilterThread();
		filterThread.start();
	}

	class FilterThread extends Thread {
		/**
		 * Volatile so a stop requested from the event thread is seen by the running filter loop.
		 */
		private volatile boolean isStopped = false;

		public FilterThread() {
		}

		public void stopThread() {
			this.isStopped = true;
		}

		public void run() {
			Pattern p = null;
			String filter = textFilter.getText();
			if (StringUtils.isValidString(filter)) {
				try {
					// An invalid regex is reported and p stays null, so every word is listed.
					p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
				} catch (Throwable t) {
					GMQuery.showException(DialogSearchTest.this, t);
				}
			}
			if (wordNames == null)
				return;

			final List<String> filterWordNames = new ArrayList<String>();
			Matcher m;
			for (int i = 0; i < wordNames.size(); i++) {
				// A stopped thread returns without touching the list, so only the newest filter's
				// result is shown.
				if (isStopped) {
					return;
				}
				boolean isValid = false;

				if (p == null) {
					isValid = true;
				} else {
					m = p.matcher(wordNames.get(i));
					// find() matches anywhere in the word, so filter "ab" keeps "Cab".
					if (m.find()) {
						isValid = true;
					} else {
						isValid = false;
					}
				}

				if (isValid) {
					filterWordNames.add(wordNames.get(i));
				}
			}
			// The Swing list is updated on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					listWord.setListData(filterWordNames);
				}
			});
		}
	}

	/**
	 * Declared above the buttons and labels whose initializers call it, since field initializers
	 * run in textual order.
	 */
	private MessageManager mm = IdeMessage.get();

	private JButton jBExit = new JButton();
	private JButton jBSearch = new JButton();
	private JButton jBCopyJson = new JButton(mm.getMessage("dialogsearch.copy")); // 拷贝
	private JButton jBSelect = new JButton();
	private JButton jBCopy = new JButton(mm.getMessage("button.copy")); // 拷贝
	private JButton jBClear = new JButton(mm.getMessage("button.clear")); // 清除

	private JTextArea textSearch = new JTextArea(); // 搜索词
	private JListEx listWord = new JListEx(); // 词库列表

	private JLabel labelErr = new JLabel();
	// 搜索结果
	private JListEx listSearch = new JListEx();
	private JTextArea textJSON = new JTextArea();
	private CardLayout cl = new CardLayout();
	private JPanel panelResult = new JPanel(cl);

	/**
	 * Index of the search result tab in jTResult.
	 */
	private static final int TAB_RESULT = 1;
	private JTabbedPane jTResult = new JTabbedPane();

	private Lexicon lexicon = null;
	private PanelValue panelValue;
	/**
	 * Button labels compared with jBSelect's text to tell which result card is showing.
	 */
	private final String LABEL_SELECT = mm.getMessage("dialogsearch.select");
	private final String LABEL_BACK = mm.getMessage("dialogsearch.back");

	private List<String> wordNames;
	private JTextField textFilter = new JTextField();
	private JButton jBDataSetField = new JButton("数据集");

}
