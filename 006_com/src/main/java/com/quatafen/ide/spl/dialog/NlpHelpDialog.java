/*
 * Lets the user type a command and write it into the selected cell of the active SheetSpl sheet. A
 * text area at the top holds the command. Below it, one tab shows a help tree built from the
 * LexiconConfig and another shows a data tree of the sheet's table parameters; double-clicking a
 * node in either appends text to the area through the static commandArea accessor. The set button,
 * which is also the default button, runs runCommand, while the close button and Escape call
 * closeDialog. initTree must run after construction to fill both trees.
 */
package com.quatafen.ide.spl.dialog;

import com.quatafen.cellset.INormalCell;
import com.quatafen.cellset.datamodel.PgmNormalCell;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.ParamList;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.control.CellRect;
import com.quatafen.ide.spl.AtomicCell;
import com.quatafen.ide.spl.SheetSpl;
import com.quatafen.ide.spl.control.SplEditor;
import com.quatafen.ide.spl.resources.IdeSplMessage;
import com.quatafen.nlp.LexiconConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * 代码辅助工具主界面
 *
 */
public class NlpHelpDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JButton setButton = new JButton(IdeSplMessage.get().getMessage(
			"nlphelp.set"));
	private JButton closeButton = new JButton(IdeSplMessage.get().getMessage(
			"nlphelp.close"));

	private JTextArea commandArea = new JTextArea();
	private NlpHelpTree helpTree = new NlpHelpDialogHelpTree(this);
	private NlpDataTree dataTree = new NlpHelpDialogDataTree(this);

	private JTabbedPane tabbedPane = new JTabbedPane();

	private LexiconConfig lexiconConfig;

	public NlpHelpDialog(JFrame parent, LexiconConfig lc) {
		// Non-modal (the last argument is false), so the main window stays usable while a command
		// is composed.
		super(parent, IdeSplMessage.get().getMessage("nlphelp.title"), false);
		this.lexiconConfig = lc;
		try {
			buildLayout();
			setSize(460, 440);

			getRootPane().setDefaultButton(setButton);
			setButton.requestFocus();
			GM.centerWindow(this);
			setResizable(true);
			bindEscapeKey(this);
		} catch (Exception ex) {
			// Construction errors are shown to the user instead of thrown, so the dialog is still
			// returned, possibly only partly built.
			GM.showException(ex);
		}
	}

	/**
	 * Only hides the window; the typed text and both trees are kept for the next showing.
	 */
	public void closeDialog() {
		setVisible(false);
	}

	/**
	 * Must be called to fill the trees, because construction leaves the help tree showing its
	 * loading label. It reads the parameter list at call time, so calling it again after the
	 * active sheet changes refreshes the data tab.
	 */
	public void initTree() {
		try {
			helpTree.setConfig(lexiconConfig);
			dataTree.setParamList(getParamList());
			closeButton.requestFocusInWindow();
		} catch (Exception ex) {
			GM.showException(ex);
		}
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (c == null)
			return;
		if (c.equals(setButton)) {
			// The finally block restores the normal cursor even when runCommand throws.
			try {
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				runCommand();
			} finally {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		} else if (c.equals(closeButton)) {
			closeDialog();
		}
	}

	/**
	 * 获取主界面的表匹配参数列表
	 */
	private ParamList getParamList() {
		try {
			// Every failure, including any Throwable, yields null, which setParamList shows as an
			// empty data tab.
			if (!(GV.appSheet instanceof SheetSpl))
				return null;
			SheetSpl sheet = (SheetSpl) GV.appSheet;
			if (sheet.splControl == null || sheet.splControl.cellSet == null)
				return null;
			return sheet.splControl.cellSet.getContext().getParamList();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * 对主界面的选中单元格执行命令
	 */
	private void runCommand() {
		// The checks run in order, and each failure shows a message and returns before any cell is
		// touched.
		String command = commandArea.getText();
		if (!StringUtils.isValidString(command)) {
			JOptionPane.showMessageDialog(this, IdeSplMessage.get().getMessage(
					"nlphelp.nocmd"));
			return;
		}
		if (!(GV.appSheet instanceof SheetSpl)) {
			JOptionPane.showMessageDialog(this, IdeSplMessage.get().getMessage(
					"nlphelp.nosheet"));
			return;
		}
		SheetSpl sheet = (SheetSpl) GV.appSheet;
		SplEditor splEditor = sheet.splEditor;
		if (splEditor == null) {
			JOptionPane.showMessageDialog(this, IdeSplMessage.get().getMessage(
					"nlphelp.nosheet"));
			return;
		}
		CellRect rect = splEditor.getSelectedRect();
		if (rect == null) {
			JOptionPane.showMessageDialog(this, IdeSplMessage.get().getMessage(
					"nlphelp.nocell"));
			return;
		}
		// Only the top-left cell of the selected rectangle receives the command.
		INormalCell cell = sheet.splControl.cellSet.getCell(rect.getBeginRow(),
				rect.getBeginCol());
		if( !( cell instanceof PgmNormalCell ) ){
			JOptionPane.showMessageDialog(this, IdeSplMessage.get().getMessage(
			"nlphelp.nocell"));
			return;
		}
		// The edit is wrapped in an AtomicCell and run through the editor's executeCmd, then the
		// sheet is refreshed so the new cell text appears.
		AtomicCell ac = new AtomicCell(splEditor.getComponent(), (PgmNormalCell) cell);
		ac.setProperty((byte) 1);
		ac.setValue(command);
		splEditor.executeCmd(ac);
		sheet.refresh();
	}

	/** 事件绑定 */
	private void bindEscapeKey(JDialog dialog) {
		// WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component has focus, such
		// as the command area.
		InputMap inputMap = dialog.getRootPane().getInputMap(
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = dialog.getRootPane().getActionMap();
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "closeDialog");
		actionMap.put("closeDialog", new NlpHelpDialogCloseAction(this));
	}

	/**
	 * 初始化按钮
	 */
	private void initButton(JButton button) {
		initButton(button, 60);
	}

	/**
	 * 初始化按钮
	 */
	private void initButton(JButton button, int width) {
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setPreferredSize(new Dimension(width, 22));
		button.addActionListener(this);
	}

	/**
	 * 布局
	 */
	private void buildLayout() {
		this.getContentPane().setLayout(new BorderLayout());

		// With DO_NOTHING_ON_CLOSE, the window's own close control does not hide it through the
		// default operation; closeDialog does that.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		// 上面部分
		JPanel panelNorth = new JPanel(new GridBagLayout());
		panelNorth.add(new JPanel(), GM.getGBC(2, 1, true, false, 0, 0));
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		panelButtons.add(setButton);
		panelButtons.add(closeButton);
		panelNorth.add(panelButtons, GM.getGBC(2, 2, false, false, 5, 0));
		GridBagConstraints gbc = GM.getGBC(1, 0, true, true, 5, 5);
		gbc.gridwidth = 3;
		panelNorth.add(new JScrollPane(commandArea), gbc);

		// 分隔组件
		JSplitPane jSPMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSPMain.setOneTouchExpandable(true);
		jSPMain.setDividerSize(8);
		// The upper part, holding the command area and the buttons, starts 150 pixels tall, and
		// the tabs take the rest.
		jSPMain.setDividerLocation(150);
		jSPMain.setTopComponent(panelNorth);
		jSPMain.setBottomComponent(tabbedPane);

		// 添加组件
		JPanel panelHelp = new JPanel(new BorderLayout());
		panelHelp.add(new JScrollPane(helpTree), BorderLayout.CENTER);

		JPanel panelDS = new JPanel(new BorderLayout());
		panelDS.add(new JScrollPane(dataTree), BorderLayout.CENTER);

		// 设置边框
		tabbedPane.setBorder(null);
		helpTree.setBorder(null);
		jSPMain.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));

		tabbedPane.addTab(IdeSplMessage.get().getMessage("nlphelp.title"),
				panelHelp);
		tabbedPane.addTab(IdeSplMessage.get().getMessage("nlphelp.datatable"),
				panelDS);
		this.getContentPane().add(jSPMain, BorderLayout.CENTER);

		commandArea.setLineWrap(true);
		commandArea.setRequestFocusEnabled(true);
		commandArea.setFocusable(true);

		// Registers this dialog as the listener of both buttons, which actionPerformed tells apart
		// by event source; a button not passed here would ignore clicks.
		initButton(closeButton);
		initButton(setButton);
	}

	/**
	 * 命令输入框，供树节点双击时追加文本
	 */
	static JTextArea commandArea(NlpHelpDialog dialog) {
		return dialog.commandArea;
	}

}
