// Stand-in for the missing IDE framework: the options of the script IDE: general options, the environment and the serial number; subclasses add their own.
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.ide.spl.base.PanelEnv;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class DialogOptions extends JDialog {
	private static final long serialVersionUID = 1L;

	protected MessageManager mm = IdeCommonMessage.get();

	protected JTabbedPane tabMain = new JTabbedPane();
	/** The general options, in a grid of two columns. */
	protected GridLayout ideOptLayout = new GridLayout(4, 2);
	protected JPanel jPIdeOpt = new JPanel(ideOptLayout);

	protected JCheckBox jCBIdeConsole = new JCheckBox(mm.getMessage("dialogoptions.ideconsole"));
	protected JCheckBox jCBAutoOpen = new JCheckBox(mm.getMessage("dialogoptions.autoopen"));
	protected JCheckBox jCBAutoBackup = new JCheckBox(mm.getMessage("dialogoptions.autobackup"));
	protected JCheckBox jCBLogException = new JCheckBox(mm.getMessage("dialogoptions.logexception"));
	protected JCheckBox jCBShowDBStruct = new JCheckBox(mm.getMessage("dialogoptions.showdbstruct"));
	protected JCheckBox jCBWindowSize = new JCheckBox(mm.getMessage("dialogoptions.windowsize"));

	protected JTextField jTFSerialNo = new JTextField();
	protected JButton jBSerialNo = new JButton(mm.getMessage("dialogoptions.editsn"));

	protected PanelEnv panelEnv;
	protected JButton jBOK = new JButton(mm.getMessage("button.ok"));
	protected JButton jBCancel = new JButton(mm.getMessage("button.cancel"));
	private int option = JOptionPane.CLOSED_OPTION;
	protected boolean funcVisible = false;

	public DialogOptions() {
		super(GV.appFrame, IdeCommonMessage.get().getMessage("dialogoptions.title"), true);
		jPIdeOpt.add(jCBIdeConsole);
		jPIdeOpt.add(jCBAutoOpen);
		jPIdeOpt.add(jCBAutoBackup);
		jPIdeOpt.add(jCBLogException);
		jPIdeOpt.add(jCBShowDBStruct);
		jPIdeOpt.add(jCBWindowSize);
		JPanel general = new JPanel(new BorderLayout());
		general.add(jPIdeOpt, BorderLayout.NORTH);
		tabMain.add(general, mm.getMessage("dialogoptions.panel0"));
		panelEnv = new PanelEnv(this, (byte) 1) {
			private static final long serialVersionUID = 1L;

			public void selectEnvTab() {
				tabMain.setSelectedIndex(1);
			}
		};
		tabMain.add(panelEnv, mm.getMessage("dialogoptions.panel1"));
		JPanel sn = new JPanel(new GridBagLayout());
		sn.add(new JLabel(mm.getMessage("dialogoptions.serialno")), GM.getGBC(0, 0));
		jTFSerialNo.setEditable(false);
		sn.add(jTFSerialNo, GM.getGBC(0, 1, true));
		sn.add(jBSerialNo, GM.getGBC(0, 2));
		sn.add(new JPanel(), GM.getGBC(1, 0, false, true));
		tabMain.add(sn, mm.getMessage("dialogoptions.panel2"));
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		south.add(jBOK);
		south.add(jBCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabMain, BorderLayout.CENTER);
		getContentPane().add(south, BorderLayout.SOUTH);
		jBOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (save()) {
					option = JOptionPane.OK_OPTION;
					dispose();
				}
			}
		});
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				option = JOptionPane.CANCEL_OPTION;
				dispose();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
		load();
		setSize(560, 420);
		GM.setDialogDefaultButton(this, jBOK, jBCancel);
		GM.centerWindow(this);
	}

	/**
	 * A new options dialog, with the settings read anew.
	 */
	public static DialogOptions getDialog() {
		return new DialogOptions();
	}

	/**
	 * Whether the function options are offered; the stand-in dialog has none of its own.
	 */
	public void setFuncVisible(boolean visible) {
		funcVisible = visible;
	}

	/**
	 * The serial number field of the dialog.
	 */
	public static JTextField getSerialNoField(DialogOptions d) {
		return d.jTFSerialNo;
	}

	public static JTextField getSerialNoText(DialogOptions d) {
		return d.jTFSerialNo;
	}

	protected boolean isExtEnabled() {
		return true;
	}

	protected boolean isExtLibsEnabled() {
		return true;
	}

	private void load() {
		jCBIdeConsole.setSelected(ConfigOptions.bIdeConsole.booleanValue());
		jCBAutoOpen.setSelected(ConfigOptions.bAutoOpen.booleanValue());
		jCBAutoBackup.setSelected(ConfigOptions.bAutoBackup.booleanValue());
		jCBLogException.setSelected(ConfigOptions.bLogException.booleanValue());
		jCBShowDBStruct.setSelected(ConfigOptions.bShowDBStruct.booleanValue());
		jCBWindowSize.setSelected(ConfigOptions.bWindowSize.booleanValue());
		if (GV.config != null && GV.config.getRalbetixSerialNo() != null) {
			jTFSerialNo.setText(GV.config.getRalbetixSerialNo());
		}
		panelEnv.load();
	}

	/**
	 * Options of a subclass, saved with the others.
	 */
	protected void saveCustom() {
	}

	private boolean save() {
		if (!panelEnv.checkValid()) {
			return false;
		}
		ConfigOptions.bIdeConsole = jCBIdeConsole.isSelected();
		ConfigOptions.bAutoOpen = jCBAutoOpen.isSelected();
		ConfigOptions.bAutoBackup = jCBAutoBackup.isSelected();
		ConfigOptions.bLogException = jCBLogException.isSelected();
		ConfigOptions.bShowDBStruct = jCBShowDBStruct.isSelected();
		ConfigOptions.bWindowSize = jCBWindowSize.isSelected();
		panelEnv.save();
		saveCustom();
		try {
			ConfigOptions.save();
			ConfigUtilIde.writeConfig();
		} catch (Throwable t) {
			GM.showException(this, t);
			return false;
		}
		return true;
	}

	public int getOption() {
		return option;
	}
}
