/*
 * Collects log files and a date range, counts words from them on a background thread and hands the
 * word-to-count map to the abstract showNewWords. Button handlers on the Swing thread set the
 * shared state field, and the worker reads it after every word, so Pause and Stop take effect
 * between words. A Swing Timer ticks every 100 ms to animate a progress bar showing the running
 * count. It uses the dialog's own bar while the dialog is visible and the external bar otherwise.
 * Subclasses supply showNewWords, setBarVisible and saveConfig, and saveConfig runs before each
 * new run and on every close.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.nlq.dql.LogReader;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.base.JTableEx;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * 生词分析对话框
 * 
 */
public abstract class DialogNewWordAnalyze extends JDialog implements
		ActionListener {

	private static final long serialVersionUID = 1L;
	private JButton openButton = new JButton(); // 选择日志文件按钮
	private JButton pauseButton = new JButton(); // 暂停分析按钮
	private JButton stopButton = new JButton(); // 停止分析按钮
	private JButton quitButton = new JButton(); // 关闭对话框按钮
	private JButton runButton = new JButton(); // 执行分析按钮
	private JButton runBackButton = new JButton(); // 后台运行按钮
	private JButton addRowButton = GMDql.getIconButton((byte) 1); // 增加行
	private JButton deleteRowButton = GMDql.getIconButton((byte) 2); // 删除行
	private MessageManager messages = IdeDqlMessage.get(); // 界面消息管理类
	private final int STATE_SPARE = 1; // 暂停状态
	/**
	 * Column 1 of each row holds a log file path, and getLogFiles and setLogFiles read and write
	 * only that column; a double click in it opens the file chooser.
	 */
	private JTableEx logTable = new JTableEx(messages
			.getMessage("dialognewwordanalyze.jtablefile")) {
		private static final long serialVersionUID = 1L;

		// 双击选择日志文件
		public void doubleClicked(int xpos, int ypos, int row, int col,
				MouseEvent e) {
			if (col == 1) { // 日志文件列
				chooseLogFiles();
			}
		}
	}; // 日志文件表
	private JTextField startDateField = new JTextField(); // 开始日期
	private JTextField endDateField = new JTextField(); // 结束日期
	private JProgressBar dialogProgressBar; // 对话框进度条
	private Timer refreshTimer; // 刷新进度条定时器
	/**
	 * Together with compactDateFormat this turns the yyyy-MM-dd text of the date fields into an
	 * eight-digit yyyyMMdd integer, which keeps date order, so a later date always gives a larger
	 * number.
	 */
	private SimpleDateFormat dashDateFormat = new SimpleDateFormat("yyyy-MM-dd"); // 带"-"日期格式
	private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd"); // 压缩日期格式
	/**
	 * Supplied by the caller and used instead of the dialog's bar whenever the dialog is hidden;
	 * it must be assigned before initComponents, which resets it.
	 */
	private JProgressBar backProgressBar; // 后台分析进度条
	private final int STATE_NORMAL = 0; // 分析状态：待命
	private final int STATE_PAUSED = 1; // 分析状态：暂停
	private final int STATE_STOPPED = 2; // 分析状态： 停止
	/**
	 * Written by button handlers on the Swing thread and read by the worker after each word;
	 * PAUSED keeps logReader open for a resume, STOPPED makes the worker close it.
	 */
	private int state = STATE_NORMAL; // 分析状态 ，0-待命，1-暂停，2-停止退出
	private Thread analyzeThread; // 分析线程
	private LogReader logReader; // 日志读取器
	/**
	 * Total words read in the current run, repeats included; only the progress bar text shows it.
	 */
	private int wordCount = 0; // 分析行数
	/**
	 * showNewWords receives this map itself, and resetAnalysis clears it in place when the next
	 * new run starts.
	 */
	private Map wordCounts = new HashMap(); // 生词计数，键为词，值为出现次数
	/**
	 * Not a real measure of progress: it climbs by one per timer tick and wraps after 100, so the
	 * bar only animates.
	 */
	private int progressValue = 0; // 进度条的进度值，0-100之间

	// 构造器
	public DialogNewWordAnalyze(JProgressBar backBar) {
		// Modal dialog owned by the application frame; backProgressBar is set before
		// initComponents because resetProgressBars there writes to it.
		super(GVDql.appFrame, IdeDqlMessage.get().getMessage(
				"dialognewwordanalyze.title"), true);
		backProgressBar = backBar;
		initComponents();
		// The default range ends today and starts six months earlier, both shown as yyyy-MM-dd.
		Calendar c = Calendar.getInstance();
		Date to = c.getTime();
		c.add(Calendar.MONTH, -6);
		Date from = c.getTime();
		startDateField.setText(dashDateFormat.format(from));
		endDateField.setText(dashDateFormat.format(to));
		setSize(400, 320);
		GMDql.centerWindow(this);
	}

	// 从外部重设日志列表、起始日期、结束日期
	public void setConfig(List files, String fromDate, String toDate) {
		// Replaces every table row, and a null list leaves the table empty, while blank dates keep
		// the current field text.
		setLogFiles(files);
		if (StringUtils.isValidString(fromDate)) {
			startDateField.setText(fromDate);
		}
		if (StringUtils.isValidString(toDate)) {
			endDateField.setText(toDate);
		}
	}

	// 设置参数并后台开始分析
	public void backStart() {
		// The dialog is hidden right after the worker starts; if the input is refused, showMessage
		// shows the dialog again.
		startAnalyze(true);
		minimizeToBar();
	}

	// 设置按钮大小
	private void setButtonSize(JButton b) {
		Dimension d = new Dimension(22, 22);
		b.setMaximumSize(d);
		b.setMinimumSize(d);
		b.setPreferredSize(d);
	}

	/**
	 * 查看生词的结果
	 * 
	 * @param counts
	 *            生词计数，键为词，值为出现次数
	 */
	public abstract void showNewWords(Map counts);

	/**
	 * 对话框按钮响应
	 * 
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// Pause only flags the worker, which returns from countWords after the word in hand with
		// logReader still open, so Run can resume it.
		if (source.equals(pauseButton)) {
			runButton.setEnabled(true);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(true);
			runBackButton.setEnabled(true);
			if (refreshTimer != null) {
				refreshTimer.stop();
			}
			if (analyzeThread != null) {
				state = STATE_PAUSED;
			}
		} else if (source.equals(runButton)) {
			// Run either resumes a paused analysis or starts a new one, and the worker decides by
			// the state it finds.
			startAnalyze(false);
		} else if (source.equals(stopButton)) {
			if (analyzeThread != null) {
				state = STATE_STOPPED;
			}
			runButton.setEnabled(true);
			pauseButton.setEnabled(false);
			stopButton.setEnabled(false);
			runBackButton.setEnabled(false);
			// The worker's cleanup skips the stopped state, so the bars are stopped and reset here.
			if (refreshTimer != null) {
				refreshTimer.stop();
			}
			resetProgressBars();
		} else if (source.equals(quitButton)) {
			quitDialog();
		} else if (source.equals(openButton)) {
			chooseLogFiles();
		} else if (source.equals(runBackButton)) {
			minimizeToBar();
		} else if (source.equals(addRowButton)) {
			logTable.addRow();
		} else if (source.equals(deleteRowButton)) {
			logTable.deleteSelectedRows();
		}
	}

	/**
	 * 显示信息
	 * 
	 * @param message
	 *            String, 要显示的信息
	 * @param backStart
	 *            boolean, 是否为后台开始分析
	 */
	private void showMessage(String message, boolean backStart) {
		// In a background start the dialog is hidden, so it is shown again and the external bar
		// hidden, letting the user correct the input there.
		if (backStart) {
			setVisible(true);
			setBarVisible(false);
		}
		JOptionPane.showMessageDialog(this, message);
	}

	// 开始分析，并将结果传给外部处理
	private void startAnalyze(final boolean backStart) {
		// Each Run makes a new thread; a resume and a new run differ only in whether state is
		// PAUSED when this thread starts.
		analyzeThread = new Thread() {
			public void run() {
				try {
					if (state == STATE_PAUSED && analyzeThread != null) {
						// 接上次暂停的地方继续
						state = STATE_NORMAL;
					} else {
						// A new run leaves the state of a stopped one, so the cleanup below also
						// runs when the input is refused.
						state = STATE_NORMAL;
						// Aborts on the first table row with an empty path, after a message naming
						// its 1-based row number.
						ArrayList<String> fl = getLogFiles(true, backStart);
						if (fl == null) {
							return;
						}
						String from = startDateField.getText();
						String to = endDateField.getText();
						if (!StringUtils.isValidString(from)) {
							showMessage(messages
									.getMessage("dialognewwordanalyze.emptystartdate"),
									backStart);
							return;
						}
						if (!StringUtils.isValidString(to)) {
							showMessage(messages
									.getMessage("dialognewwordanalyze.emptyenddate"),
									backStart);
							return;
						}
						int startDate;
						try {
							// Text the pattern cannot parse throws, and the catch turns that into
							// the start-date error message, ending the run before any log is read.
							Date fromDate = dashDateFormat.parse(from);
							// 将含“-”的日期转为不含“-”的整数日期
							String intStr = compactDateFormat.format(fromDate);
							startDate = Integer.parseInt(intStr);
						} catch (Throwable t) {
							showMessage(messages
									.getMessage("dialognewwordanalyze.errorstartdate"),
									backStart);
							return;
						}
						int endDate;
						try {
							Date toDate = dashDateFormat.parse(to);
							String intStr = compactDateFormat.format(toDate);
							endDate = Integer.parseInt(intStr);
						} catch (Throwable t) {
							showMessage(messages
									.getMessage("dialognewwordanalyze.errorenddate"),
									backStart);
							return;
						}
						// The config is saved before reading, so the file list and dates are kept
						// even if the analysis later fails or is stopped.
						saveCurrentConfig();
						// Counts left by a paused earlier run are dropped only here, when a new
						// run starts.
						resetAnalysis();
						logReader = new LogReader(fl, startDate, endDate);
					}
					countWords();
					// After a full read the dialog closes and the results go out; quitDialog sets
					// STOPPED because analyzeThread is non-null, so the finally block then skips
					// its reset.
					if (state != STATE_PAUSED && state != STATE_STOPPED) {
						quitDialog();
						showNewWords(wordCounts);
					}
				} catch (Throwable t) {
					// The state is left as it was, so the finally block below restores the buttons
					// unless the run was paused or stopped.
					GMDql.showException(DialogNewWordAnalyze.this, t);
				} finally {
					// When paused, the buttons stay as the Pause handler set them; when stopped,
					// the Stop handler or the disposed dialog has already dealt with them.
					if (state != STATE_PAUSED && state != STATE_STOPPED) {
						runButton.setEnabled(true);
						pauseButton.setEnabled(false);
						stopButton.setEnabled(false);
						runBackButton.setEnabled(false);
						if (refreshTimer != null) {
							refreshTimer.stop();
						}
						if (analyzeThread == null || state != STATE_PAUSED) {
							resetProgressBars();
						}
					}
				}
			}
		};
		// One timer is kept for the dialog's life and restarted on each Run, while pausing,
		// stopping and quitting only stop it.
		if (refreshTimer == null) {
			refreshTimer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					updateProgress();
				}
			});
		}
		// The buttons switch before the thread starts, so Run is disabled while this analysis is
		// active.
		runButton.setEnabled(false);
		pauseButton.setEnabled(true);
		stopButton.setEnabled(true);
		runBackButton.setEnabled(true);
		refreshTimer.start();
		analyzeThread.start();
	}

	// 重置后再开始分析
	private void resetAnalysis() {
		state = STATE_NORMAL;
		wordCount = 0;
		wordCounts.clear();
	}

	// 统计词个数，并判断是否退出
	private void countWords() {
		String newWord;
		// next returns null at the end of the input, which ends the loop with state still NORMAL.
		while ((newWord = logReader.next()) != null) {
			wordCount++;
			// Example: the words a, b, a give wordCount 3 and the map a=2, b=1.
			Object tmp = wordCounts.get(newWord);
			if (tmp == null) {
				wordCounts.put(newWord, new Integer(1));
			} else {
				wordCounts.put(newWord, new Integer(((Integer) tmp).intValue() + 1));
			}
			// A pause ends the loop and keeps the reader open, so the next Run goes on from here.
			// Only STATE_STOPPED closes the reader.
			switch (state) {
			// The word just read is already counted, so a resume loses nothing.
			case STATE_PAUSED:
				return;
			case STATE_STOPPED:
				// A failing close is only printed, and the loop still ends.
				try {
					logReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}

		}
	}

	// 获取日志文件列表
	private ArrayList<String> getLogFiles(boolean showMsg, boolean backStart) {
		ArrayList<String> fl = new ArrayList<String>();
		// With showMsg false, blank rows are skipped and the result is never null: rows a.log,
		// empty, b.log give a.log and b.log, while with showMsg true the same table gives a
		// message for row 2 and null.
		for (int i = 0; i < logTable.getRowCount(); i++) {
			Object tmp = logTable.data.getValueAt(i, 1);
			if (!StringUtils.isValidString(tmp)) {
				if (showMsg) {
					showMessage(messages.getMessage(
							"dialognewwordanalyze.emptynamerow", i + 1),
							backStart);
					return null;
				}
			} else {
				fl.add((String) tmp);
			}
		}
		return fl;
	}

	// 最小化至后台进度条并继续分析
	private void minimizeToBar() {
		// updateProgress is called at once so the external bar shows the current count without
		// waiting for the next tick.
		setVisible(false);
		setBarVisible(true);
		updateProgress();
	}

	// 显示外部分析进度条，如果true，外部就显示它，否则，外部不显示
	public abstract void setBarVisible(boolean visible);

	// 退出前保存当前配置，并关闭对话框
	private void quitDialog() {
		// Once any analysis has started, a running worker is flagged to close its reader after its
		// next word, and the dialog is disposed without waiting for it.
		if (analyzeThread != null) {
			state = STATE_STOPPED;
		}
		if (refreshTimer != null) {
			refreshTimer.stop();
		}
		saveCurrentConfig();
		dispose();
	}

	// 显示保存当前配置
	private void saveCurrentConfig() {
		// Uses getLogFiles without messages, so blank rows are left out of the saved list.
		saveConfig(getLogFiles(false, false), startDateField.getText(),
				endDateField.getText());
	}

	/**
	 * 显示保存当前分析配置
	 * 
	 * @param files
	 *            List, 日志列表
	 * @param fromDate
	 *            String, 开始日期
	 * @param toDate
	 *            String, 结束日期
	 */
	public abstract void saveConfig(List files, String fromDate, String toDate);

	// 刷新进度条
	private void updateProgress() {
		// Does nothing until the first Run or background start assigns analyzeThread.
		if (analyzeThread == null) {
			return;
		}
		// Example: at 100 the next tick gives 101, which resets to 0, so with ticks every 100 ms
		// one sweep takes about 10 seconds.
		progressValue++;
		if (progressValue > 100) {
			progressValue = 0;
		}
		int count = wordCount;
		// Only one bar moves at a time: the dialog's bar while the dialog is visible, the external
		// bar otherwise.
		if (isVisible()) {
			dialogProgressBar.setValue(progressValue);
			dialogProgressBar.setString(messages.getMessage(
					"dialognewwordanalyze.analyzerow", count));
			dialogProgressBar.repaint();
		} else {
			backProgressBar.setValue(progressValue);
			backProgressBar.setString(messages.getMessage(
					"dialognewwordanalyze.analyzerow", count));
			backProgressBar.repaint();
		}
	}

	// 重置进度条
	private void resetProgressBars() {
		// Also called from initComponents, so both bars must already exist by then.
		dialogProgressBar.setValue(0);
		dialogProgressBar.setString("");
		dialogProgressBar.repaint();
		backProgressBar.setValue(0);
		backProgressBar.setString("");
		backProgressBar.repaint();
	}

	// 显示文件选择对话框，选择日志文件
	void chooseLogFiles() {
		// The chooser opens in the folder of the first listed file when there is one, otherwise in
		// GVDql.lastDirectory; a bare file name with no parent part passes null.
		String oldDirectory = GVDql.lastDirectory;
		List fl = getLogFiles(false, false);
		File[] oldFiles = null;
		if (fl != null && !fl.isEmpty()) {
			try {
				oldFiles = new File[fl.size()];
				for (int i = 0; i < fl.size(); i++) {
					oldFiles[i] = new File((String) fl.get(i));
					if (i == 0) {
						oldDirectory = oldFiles[i].getParent();
					}
				}
			} catch (Throwable t) {
			}
		}
		// The current files are passed for preselection, and a null result means cancel and leaves
		// the table unchanged.
		File[] files = GMDql.dialogSelectFiles(this, "log", oldDirectory, "",
				oldFiles);
		if (files == null) {
			return;
		}
		List list = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			// The absolute paths replace all rows, so files not picked again are removed.
			list.add(files[i].getAbsolutePath());
		}
		setLogFiles(list);
	}

	// 将外部传来的日志文件列表列出来
	private void setLogFiles(List files) {
		// Existing rows are dropped first, then one row per file is added with its path in column
		// 1.
		logTable.acceptText();
		logTable.clearSelection();
		logTable.removeAllRows();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.size(); i++) {
			logTable.addRow();
			logTable.data.setValueAt(files.get(i), i, 1);
		}
	}

	// 弹出日期选择对话框，选中后填入文本框
	private void chooseDate(JTextField text) {
		// A null result leaves the field unchanged; the picked text is checked only when a run
		// parses it.
		String newDate = GMDql.dialogSelectDate(this, text.getText());
		if (newDate != null)
			text.setText(newDate);
	}

	/**
	 * 界面初始化
	 */
	private void initComponents() {
		setResizable(false); // 大小不能改变

		Container pane = getContentPane();

		// panelCenter stacks the log header, the file table, the date row and the bar-and-buttons
		// row in one GridBagLayout.
		JPanel panelCenter = new JPanel(new GridBagLayout());
		dialogProgressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
		dialogProgressBar.setStringPainted(true);
		// Runs only after dialogProgressBar exists and the constructor has set backProgressBar,
		// since it writes to both.
		resetProgressBars();

		JPanel panelLog = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = GMDql.getGBC(1, 1, true);
		gbc.insets = new Insets(0, 3, 0, 3);
		panelLog.add(new JLabel(messages
				.getMessage("dialognewwordanalyze.logfile")), gbc);
		gbc = GMDql.getGBC(1, 2);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLog.add(openButton, gbc);
		gbc = GMDql.getGBC(1, 3);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLog.add(addRowButton, gbc);
		gbc = GMDql.getGBC(1, 4);
		gbc.insets = new Insets(3, 3, 3, 3);
		panelLog.add(deleteRowButton, gbc);
		gbc = GMDql.getGBC(1, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(panelLog, gbc);

		gbc = GMDql.getGBC(2, 1, true, true);
		gbc.gridwidth = 4;
		panelCenter.add(new JScrollPane(logTable), gbc);
		GMDql.initTable(logTable);

		panelCenter.add(new JLabel(messages
				.getMessage("dialognewwordanalyze.startdate")), GMDql.getGBC(3,
				1));
		panelCenter.add(startDateField, GMDql.getGBC(3, 2, true));
		panelCenter.add(new JLabel(messages
				.getMessage("dialognewwordanalyze.enddate")), GMDql.getGBC(3,
				3));
		panelCenter.add(endDateField, GMDql.getGBC(3, 4, true));

		JPanel panelBar = new JPanel(new GridBagLayout());
		gbc = GMDql.getGBC(1, 1, true);
		gbc.insets = new Insets(0, 0, 0, 0);
		panelBar.add(dialogProgressBar, gbc);

		JPanel panelButton = new JPanel(new FlowLayout());
		gbc = GMDql.getGBC(1, 2);
		gbc.insets = new Insets(0, 8, 0, 0);
		panelBar.add(panelButton, gbc);

		gbc = GMDql.getGBC(7, 1, true);
		gbc.gridwidth = 4;
		panelCenter.add(panelBar, gbc);

		pane.add(panelCenter, BorderLayout.CENTER);

		openButton.setIcon(GMDql.getImageIcon(this, "/com/quatafen/ide/spl/dql/images/m_open.gif"));
		openButton.addActionListener(this);

		runButton.setIcon(GMDql.getImageIcon(this, "/com/quatafen/ide/spl/dql/images/m_exec.gif"));
		runButton.addActionListener(this);

		pauseButton.setIcon(GMDql.getImageIcon(this, "/com/quatafen/ide/spl/dql/images/m_pause.gif"));
		pauseButton.addActionListener(this);
		// Run, Quit, open and the row buttons start enabled, while Pause, Stop and the background
		// button wait for a run.
		pauseButton.setEnabled(false);

		stopButton.setIcon(GMDql.getImageIcon(this, "/com/quatafen/ide/spl/dql/images/m_stop.gif"));
		stopButton.addActionListener(this);
		stopButton.setEnabled(false);

		quitButton.setIcon(GMDql.getImageIcon(this, "/com/quatafen/ide/spl/dql/images/m_quit.gif"));
		quitButton.addActionListener(this);

		runBackButton.setIcon(GMDql.getImageIcon(this, "/com/quatafen/ide/spl/dql/images/m_min.gif"));
		runBackButton.setToolTipText(messages
				.getMessage("dialognewwordanalyze.runback"));
		runBackButton.addActionListener(this);
		runBackButton.setEnabled(false);

		addRowButton.addActionListener(this);
		deleteRowButton.addActionListener(this);
		panelButton.add(runButton);
		panelButton.add(pauseButton);
		panelButton.add(stopButton);
		panelButton.add(quitButton);
		panelButton.add(runBackButton);

		setButtonSize(openButton);
		setButtonSize(runButton);
		setButtonSize(pauseButton);
		setButtonSize(stopButton);
		setButtonSize(quitButton);
		setButtonSize(runBackButton);

		// Closing by the window button also goes through quitDialog, so the config is saved and
		// any worker stopped, as with Quit.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quitDialog();
			}
		});

		// A double click on either date field opens the date picker for it.
		startDateField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					chooseDate(startDateField);
				}
			}
		});

		endDateField.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					chooseDate(endDateField);
				}
			}
		});

		String tip = messages.getMessage("dialognewwordanalyze.dateformat");
		startDateField.setToolTipText(tip);
		endDateField.setToolTipText(tip);
	}

}
