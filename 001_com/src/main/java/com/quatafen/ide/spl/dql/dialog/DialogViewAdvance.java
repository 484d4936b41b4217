/*
 * Modal dialog for three positive integer settings of a view, each edited in a spinner. A caller
 * seeds the spinners with setConfig, shows the dialog, then checks getOption for
 * JOptionPane.OK_OPTION before reading getViewWidth, getSeparator and getCenterSeparator. OK,
 * Cancel and closing the window all save the window size and then dispose the dialog, and only OK
 * moves option away from -1.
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
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 视图的高级参数设置
 *
 */
public class DialogViewAdvance extends JDialog {
	private static final long serialVersionUID = 1L;
	
	JPanel buttonPanel = new JPanel(); // 按钮
	VFlowLayout buttonLayout = new VFlowLayout();
	JButton okButton = new JButton();
	JButton cancelButton = new JButton();

	JPanel centerPanel = new JPanel(); // 参数
	/**
	 * Each spinner accepts integers from 1 to Integer.MAX_VALUE in steps of 1; the defaults are
	 * 200, 30 and 100 until setConfig overwrites them.
	 */
	JSpinner viewWidthSpinner = new JSpinner(new SpinnerNumberModel(
			new Integer(200), new Integer(1), new Integer(Integer.MAX_VALUE),
			new Integer(1)));
	JSpinner separatorSpinner = new JSpinner(new SpinnerNumberModel(new Integer(30),
			new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));
	JSpinner centerSeparatorSpinner = new JSpinner(new SpinnerNumberModel(new Integer(100),
			new Integer(1), new Integer(Integer.MAX_VALUE), new Integer(1)));
	// 选项值
	private int option = -1;

	private MessageManager messages = IdeDqlMessage.get();

	/**
	 * 构造函数
	 */
	public DialogViewAdvance() {
		// The localized title set after initComponents replaces this literal title.
		super(GVDql.appFrame, "视图高级设置", true);
		try {
			initComponents();
			this.setSize(400, 150);
			this.setTitle(messages.getMessage(
					"dialogviewadvance.title"));
			GMDql.setDialogDefaultButton(this, okButton,
					cancelButton);
		} catch (Exception ex) {
			GMDql.showException(ex);
		}
	}

	/**
	 * 设置配置
	 * 
	 * @param width
	 * @param sep
	 * @param csep
	 */
	public void setConfig(int width, int sep, int csep) {
		// Call this before showing the dialog, because showing the modal dialog blocks until it is
		// closed.
		viewWidthSpinner.setValue(new Integer(width));
		separatorSpinner.setValue(new Integer(sep));
		centerSeparatorSpinner.setValue(new Integer(csep));
	}

	/**
	 * 取选择的操作
	 */
	public int getOption() {
		return option;
	}

	public int getViewWidth() {
		return ((Integer) viewWidthSpinner.getValue()).intValue();
	}

	public int getSeparator() {
		return ((Integer) separatorSpinner.getValue()).intValue();
	}

	public int getCenterSeparator() {
		return ((Integer) centerSeparatorSpinner.getValue()).intValue();
	}

	/**
	 * 生成界面
	 * 
	 * @throws Exception
	 */
	private void initComponents() throws Exception {
		centerPanel.setLayout(new GridBagLayout());
		
		buttonPanel.setLayout(buttonLayout);
		
		okButton.setMnemonic('O');
		okButton.setText(messages.getMessage("button.ok"));
		// okPressed is the only path that records acceptance; the other two handlers only close
		// the dialog.
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				okPressed(e);
			}
		});
		
		cancelButton.setMnemonic('C');
		cancelButton.setText(messages.getMessage("button.cancel"));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelPressed(e);
			}
		});
		
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow(e);
			}
		});
		
		// 组件布局
		getContentPane().add(buttonPanel, BorderLayout.EAST);
		buttonPanel.add(okButton, null);
		buttonPanel.add(cancelButton, null);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		// 条件区
		centerPanel.add(new JLabel(messages
				.getMessage("dialogviewadvance.viewwidth")),
				GMDql.getGBC(1, 1));
		centerPanel.add(viewWidthSpinner, GMDql.getGBC(1, 2, true));
		centerPanel.add(new JLabel(messages
				.getMessage("dialogviewadvance.viewgap")),
				GMDql.getGBC(2, 1));
		centerPanel.add(separatorSpinner, GMDql.getGBC(2, 2, true));
		centerPanel.add(new JLabel(messages
				.getMessage("dialogviewadvance.tableviewgap")),
				GMDql.getGBC(3, 1));
		centerPanel.add(centerSeparatorSpinner, GMDql.getGBC(3, 2, true));
		centerPanel.add(new JPanel(), GMDql.getGBC(4, 1, false, true));
	}

	/**
	 * 确定
	 */
	void okPressed(ActionEvent e) {
		// OK_OPTION is set before dispose, so the caller sees it once the modal show returns.
		option = JOptionPane.OK_OPTION;
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 取消
	 */
	void cancelPressed(ActionEvent e) {
		// Cancel leaves option at -1, the same value that closing the window gives.
		GMDql.setWindowDimension(this);
		dispose();
	}

	/**
	 * 窗口关闭
	 */
	void closeWindow(WindowEvent e) {
		GMDql.setWindowDimension(this);
		dispose();
	}

}
