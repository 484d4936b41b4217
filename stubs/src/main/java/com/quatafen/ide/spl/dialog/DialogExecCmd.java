// Stand-in for the missing IDE framework: runs a script file with arguments in a new Java process and shows its output.
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.dialog.RQDialog;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DialogExecCmd extends RQDialog {
	private static final long serialVersionUID = 1L;

	/** The class that runs a script file from the command line. */
	public static final String RUNNER = "com.quatafen.ide.spl.Esprocx";

	private final JTextField jTFFile = new JTextField();
	private final JTextField jTFArgs = new JTextField();
	private final JTextArea output = new JTextArea();

	public DialogExecCmd() {
		super(GV.appFrame, null, 600, 420);
		setModal(false);
		setTitle(mm.getMessage("dialogexeccmd.title"));
		JPanel top = new JPanel(new GridBagLayout());
		JButton select = new JButton(mm.getMessage("button.select"));
		top.add(new JLabel(mm.getMessage("dialogexeccmd.file")), GM.getGBC(0, 0));
		top.add(jTFFile, GM.getGBC(0, 1, true));
		top.add(select, GM.getGBC(0, 2));
		top.add(new JLabel(mm.getMessage("dialogexeccmd.args")), GM.getGBC(1, 0));
		top.add(jTFArgs, GM.getGBC(1, 1, true));
		panelCenter.add(top, BorderLayout.NORTH);
		output.setEditable(false);
		panelCenter.add(new JScrollPane(output), BorderLayout.CENTER);
		jBOK.setText(mm.getMessage("dialogexeccmd.run"));
		jBCancel.setText(mm.getMessage("button.close"));
		select.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = GM.dialogSelectFile(DialogExecCmd.this, "\"splx,spl\"");
				if (f != null) {
					jTFFile.setText(f.getAbsolutePath());
				}
			}
		});
	}

	public void setSplFile(String file) {
		jTFFile.setText(file);
	}

	/**
	 * Starts the run; the dialog stays open to show the output.
	 */
	protected boolean okAction(ActionEvent e) {
		String file = jTFFile.getText().trim();
		if (!StringUtils.isValidString(file)) {
			GM.messageDialog(this, mm.getMessage("dialogexeccmd.nofile"));
			return false;
		}
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin" + File.separator + "java").getAbsolutePath());
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(RUNNER);
		cmd.add(file);
		for (String a : jTFArgs.getText().trim().split("\\s+")) {
			if (a.length() > 0) {
				cmd.add(a);
			}
		}
		output.setText("");
		final ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		new Thread() {
			public void run() {
				try {
					Process p = pb.start();
					BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line;
					while ((line = br.readLine()) != null) {
						append(line + "\n");
					}
					append("exit " + p.waitFor() + "\n");
				} catch (Exception ex) {
					append(ex.toString() + "\n");
				}
			}
		}.start();
		return false;
	}

	private void append(final String s) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				output.append(s);
			}
		});
	}
}
