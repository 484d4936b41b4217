/*
 * Modal dialog that edits three settings held in static ConfigOptions fields: opening recent files
 * at start, the IDE console, and the rows per page that SheetCtx uses for paging. load copies the
 * current values into the controls. OK writes them back, saves the configuration and closes, while
 * cancel or the close box closes without writing. Callers read getOption afterwards to learn how
 * the dialog closed.
 */
package com.quatafen.ide.dft.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.dft.resources.DftMessage;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * DFT的选项：启动时打开最近文件、IDE控制台、游标每页行数
 *
 */
public class DialogOptions extends JDialog {
	private static final long serialVersionUID = 1L;

	MessageManager mm = DftMessage.get();

	/**
	 * Starts as CLOSED_OPTION and is set only by close: OK_OPTION after a successful save,
	 * CANCEL_OPTION for the cancel button and CLOSED_OPTION for the close box.
	 */
	private int m_option = JOptionPane.CLOSED_OPTION;

	JCheckBox cbAutoOpen = new JCheckBox("自动打开最近文件");
	JCheckBox cbIdeConsole = new JCheckBox("启用IDE控制台");
	JLabel labelRowCount = new JLabel("每页行数");
	/**
	 * The row count ranges from 1 to 1000000 in steps of 100; load replaces the starting 100 with
	 * the configured value.
	 */
	JSpinner jSRowCount = new JSpinner(new SpinnerNumberModel(100, 1, 1000000, 100));

	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();

	public DialogOptions() {
		super(GV.appFrame, "选项", true);
		try {
			rqInit();
			resetLangText();
			// If any step throws, the error is shown and the later steps, such as load and sizing,
			// are skipped.
			load();
			setSize(450, 200);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	private void resetLangText() {
		setTitle(mm.getMessage("dialogoptions.title"));
		cbAutoOpen.setText(mm.getMessage("dialogoptions.autoopen"));
		cbIdeConsole.setText(mm.getMessage("dialogoptions.ideconsole"));
		labelRowCount.setText(mm.getMessage("dialogoptions.rowcount"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
	}

	private void rqInit() {
		getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new GridBagLayout());
		panelCenter.add(cbAutoOpen, GM.getGBC(1, 1, true));
		panelCenter.add(cbIdeConsole, GM.getGBC(2, 1, true));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(labelRowCount, GM.getGBC(1, 1));
		tmp.add(jSRowCount, GM.getGBC(1, 2, true));
		panelCenter.add(tmp, GM.getGBC(3, 1, true));
		panelCenter.add(new JLabel(), GM.getGBC(4, 1, true, true));

		JPanel panelRight = new JPanel(new VFlowLayout());
		jBOK.setMnemonic('O');
		jBCancel.setMnemonic('C');
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == jBOK) {
					jBOK_actionPerformed();
				} else {
					close(JOptionPane.CANCEL_OPTION);
				}
			}
		};
		jBOK.addActionListener(al);
		jBCancel.addActionListener(al);
		panelRight.add(jBOK);
		panelRight.add(jBCancel);
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close(JOptionPane.CLOSED_OPTION);
			}
		});
	}

	private void load() {
		cbAutoOpen.setSelected(ConfigOptions.bAutoOpen);
		cbIdeConsole.setSelected(ConfigOptions.bIdeConsole);
		jSRowCount.setValue(ConfigOptions.iRowCount.intValue());
	}

	public int getOption() {
		return m_option;
	}

	void jBOK_actionPerformed() {
		ConfigOptions.bAutoOpen = cbAutoOpen.isSelected();
		ConfigOptions.bIdeConsole = cbIdeConsole.isSelected();
		// The value is read through Number so the int conversion works whatever numeric type the
		// model returns.
		ConfigOptions.iRowCount = ((Number) jSRowCount.getValue()).intValue();
		try {
			// The static fields are set before saving. If save throws, the new values stay in
			// memory, the error is shown, and the dialog stays open with getOption unchanged.
			ConfigOptions.save(false, true);
		} catch (Throwable x) {
			GM.showException(x);
			return;
		}
		close(JOptionPane.OK_OPTION);
	}

	private void close(int option) {
		m_option = option;
		GM.setWindowDimension(this);
		dispose();
	}
}
