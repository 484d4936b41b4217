/*
 * Modal dialog holding three integer spinners for view width, gap between views and gap between
 * tables and views, each limited to 1 through Integer.MAX_VALUE. A caller fills them with
 * setConfig, shows the dialog, then reads getOption and the three getters. Separate adapter
 * classes relay the OK and Cancel buttons and the window close event to package-private handlers.
 * Only the OK handler sets option to 0, so Cancel and closing the window leave it at -1.
 */
package com.quatafen.ide.spl.dql.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 视图高级对话框
 *
 */
public class DialogViewAdvance extends JDialog {
	/**
	 * 序列版本号
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 按钮面板
	 */
	JPanel buttonPanel = new JPanel();
	/**
	 * 按钮布局
	 */
	VFlowLayout buttonLayout = new VFlowLayout();
	/**
	 * 确定键
	 */
	JButton okButton = new JButton();
	/**
	 * 取消键
	 */
	JButton cancelButton = new JButton();
	/**
	 * 中心面板
	 */
	JPanel centerPanel = new JPanel();
	
	/**
	 * 视图宽度微调选择器
	 */
	JSpinner viewWidthSpinner = new JSpinner(new SpinnerNumberModel(new Integer(200), new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));
	/**
	 * 视图间距微调选择器
	 */
	JSpinner viewGapSpinner = new JSpinner(new SpinnerNumberModel(new Integer(30), new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));
	/**
	 * 视图间表间距微调选择器
	 */
	JSpinner tableViewGapSpinner = new JSpinner(new SpinnerNumberModel(new Integer(100), new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));
	
	/**
	 * 按下的键
	 */
	private int option = -1;
	/**
	 * 消息管理器
	 */
	private MessageManager messages = IdeDqlMessage.get();

	/**
	 * 构造视图高级面板
	 */
	public DialogViewAdvance() {
		// The literal title passed to super is replaced by the localized title set after
		// initComponents.
		super(GVDql.appFrame, "视图高级设置", true);
		try {
			initComponents();
			setSize(400, 150);
			setTitle(messages.getMessage("dialogviewadvance.title"));
			// The catch means a failed setup still yields a dialog, only with the error shown.
			GMDql.setDialogDefaultButton(this, okButton, cancelButton);
		} catch (Exception ex) {
			GMDql.showException(this, ex);
		}
	}

	/**
	 * 设置配置信息
	 * 
	 * @param width 视图宽度
	 * @param sep   视图间隔
	 * @param csep  视图间表间隔
	 */
	public void setConfig(int width, int sep, int csep) {
		// Values go straight to the spinner models, which were built with min 1, max
		// Integer.MAX_VALUE and step 1.
		viewWidthSpinner.setValue(new Integer(width));
		viewGapSpinner.setValue(new Integer(sep));
		tableViewGapSpinner.setValue(new Integer(csep));
	}

	/**
	 * @return 返回按下的键
	 */
	public int getOption() {
		return option;
	}

	/**
	 * @return 返回视图宽度
	 */
	public int getViewWidth() {
		// The cast to Integer holds because each spinner model was built with Integer values.
		return ((Integer) viewWidthSpinner.getValue()).intValue();
	}

	/**
	 * @return 返回视图间隔
	 */
	public int getSeparator() {
		return ((Integer) viewGapSpinner.getValue()).intValue();
	}

	/**
	 * @return 返回视图间表间隔
	 */
	public int getCenterSeparator() {
		return ((Integer) tableViewGapSpinner.getValue()).intValue();
	}

	/**
	 * 初始化面板
	 * 
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		centerPanel.setLayout(new GridBagLayout());
		buttonPanel.setLayout(buttonLayout);
		okButton.setMnemonic('O');
		okButton.setText(messages.getMessage("button.ok"));
		// OK is wired through DialogViewAdvanceOkAdapter; DialogViewAdvance_jBOK_actionAdapter
		// calls the same handler but is not registered here.
		okButton.addActionListener(new DialogViewAdvanceOkAdapter(this));
		cancelButton.setMnemonic('C');
		cancelButton.setText(messages.getMessage("button.cancel"));
		cancelButton.addActionListener(new DialogViewAdvance_jBCancel_actionAdapter(this));
		this.addWindowListener(new DialogViewAdvance_this_windowAdapter(this));
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		// Each label and its spinner share one GridBag row (1, 2, 3), with the label in column 1
		// and the spinner in column 2.
		centerPanel.add(new JLabel(messages
				.getMessage("dialogviewadvance.viewwidth")),
				GMDql.getGBC(1, 1));
		centerPanel.add(viewWidthSpinner, GMDql.getGBC(1, 2, true));
		centerPanel
				.add(new JLabel(messages.getMessage("dialogviewadvance.viewgap")), GMDql.getGBC(2, 1));
		centerPanel.add(viewGapSpinner, GMDql.getGBC(2, 2, true));
		centerPanel.add(new JLabel(messages
				.getMessage("dialogviewadvance.tableviewgap")), GMDql.getGBC(3, 1));
		centerPanel.add(tableViewGapSpinner, GMDql.getGBC(3, 2, true));
		// An empty panel placed after the three spinner rows.
		centerPanel.add(new JPanel(), GMDql.getGBC(4, 1, false, true));
	}

	/**
	 * 【确定】按钮
	 * 
	 * @param e 事件
	 */
	void jBOK_actionPerformed(ActionEvent e) {
		// Only this path sets option to 0, so callers test getOption() == 0 before reading the
		// spinners.
		option = 0;
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 【取消】按钮
	 * 
	 * @param e 事件
	 */
	void jBCancel_actionPerformed(ActionEvent e) {
		// Cancel and window closing differ from OK only in leaving option at -1.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 窗口关闭事件
	 * 
	 * @param e 事件
	 */
	void this_windowClosing(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}
}
