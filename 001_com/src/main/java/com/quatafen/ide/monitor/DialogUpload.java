/*
 * Modal dialog that uploads local files to a directory on the server reached through a
 * ServerClient. The constructor asks the server for its named upload targets and fills the combo
 * box, and the chosen entry's text is shown in the path label. The file list first holds File
 * objects added through a chooser. Uploading walks the list, checks each destination on the
 * server, asks about overwrites and replaces each File entry with a padded status string, so rows
 * already turned into text are skipped on a later upload.
 */
package com.quatafen.ide.monitor;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.common.swing.JListEx;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.monitor.resources.MonitorMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DialogUpload extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JButton buttonUpload = new JButton(
			mm.getMessage("button.upload"));
	private JButton buttonClose = new JButton(
			mm.getMessage("button.close"));

	private JLabel labelTarget = new JLabel(
			mm.getMessage("DialogUpload.target"));
	JComboBoxEx cbTarget = new JComboBoxEx();
	private JLabel labelPath = new JLabel(
			mm.getMessage("DialogUpload.targetpath"));
	private JLabel labelPathValue = new JLabel();
	private JLabel labelFiles = new JLabel(
			mm.getMessage("DialogUpload.filelist"));
	private JButton btAdd, btDelete;

	JListEx jListFiles = new JListEx();
	/**
	 * Longest absolute path added so far plus padding, used to line up the status text after each
	 * file name in one column.
	 */
	private int maxFileNameLen = 0;
	ServerClient sc;
	JFrame parent;

	static MessageManager mm = MonitorMessage.get();

	public DialogUpload(ServerClient sc) {
		super(GV.appFrame, mm.getMessage("DialogUpload.title"), true);
		this.sc = sc;
		init();
		this.setSize(600, 380);
		GM.centerWindow(this);
	}

	private void init() {
		buttonUpload.setMnemonic('U');
		buttonUpload.addActionListener(this);
		buttonClose.setMnemonic('C');
		buttonClose.addActionListener(this);

		btAdd = Util.createButton("add",
				mm.getMessage("button.add"),
				this);
		btDelete = Util.createButton("delete",
				mm.getMessage("button.delete"),
				this);

		this.getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new GridBagLayout());
		JPanel panelEast = new JPanel(new VFlowLayout());
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelEast, BorderLayout.EAST);

		panelEast.add(buttonUpload);
		panelEast.add(buttonClose);
		panelCenter.add(labelTarget, GM.getGBC(1, 1));
		panelCenter.add(cbTarget, GM.getGBC(1, 2, true));
		panelCenter.add(labelPath, GM.getGBC(2, 1));
		panelCenter.add(labelPathValue, GM.getGBC(2, 2, true));
		panelCenter.add(labelFiles, GM.getGBC(3, 1));
		JPanel tmp = new JPanel(new GridBagLayout());
		tmp.add(new JLabel(""), GM.getGBC(1, 1, true));
		tmp.add(btAdd, GM.getGBC(1, 2));
		tmp.add(btDelete, GM.getGBC(1, 3));
		panelCenter.add(tmp, GM.getGBC(3, 2, true));
		GridBagConstraints gbc = GM.getGBC(4, 1, true, true);
		gbc.gridwidth = 2;
		jListFiles.setSelectedIndex(0);

		try {
			Vector<String> codeData = new Vector<String>();
			Vector<String> dispData = new Vector<String>();
			// The server answers with two parallel lists read by the same index: paths[0] gives
			// display names and paths[1] the matching directories, so both must have the same
			// length.
			Object[] paths = sc.getUploadPaths();
			ArrayList<String> key = (ArrayList<String>) paths[0];
			ArrayList<String> val = (ArrayList<String>) paths[1];
			for (int i = 0; i < key.size(); i++) {
				String name = key.get(i);
				String path = val.get(i);
				codeData.add(path);
				dispData.add(name);
			}
			cbTarget.x_setData(codeData, dispData);
			// The listener is attached before the last entry is selected, so that selection fires
			// actionPerformed and fills the path label; with no entries the index becomes -1 and
			// nothing is selected.
			cbTarget.addActionListener(this);
			cbTarget.setSelectedIndex(cbTarget.getItemCount() - 1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		panelCenter.add(new JScrollPane(jListFiles), gbc);
	}

	public void actionPerformed(ActionEvent e) {
		Object c = e.getSource();
		if (buttonUpload == c) {
			uploadFile();
		} else if (buttonClose == c) {
			this.dispose();
		} else if (btAdd == c) {
			addFile();
		} else if (cbTarget == c) {
			String item = (String) cbTarget.x_getSelectedItem();
			labelPathValue.setText(item);
		} else if (btDelete == c) {
			jListFiles.removeSelectedItems();
			if (!jListFiles.data.isEmpty()) {
				jListFiles.setSelectedIndex(0);
			}
		}
	}

	private void addFile() {
		File[] files = GM.dialogSelectFiles("");
		if (files != null) {
			File f;
			for (int i = 0; i < files.length; i++) {
				f = files[i];
				// contains uses File.equals, so a path already listed is not added twice; rows
				// already turned into status strings never match a File.
				if (!jListFiles.data.contains(f)) {
					if (f.getAbsolutePath().length() > maxFileNameLen) {
						maxFileNameLen = f.getAbsolutePath().length();
					}
					jListFiles.data.addElement(f);
				}
			}
			// The padding width grows by five after every non-null chooser result.
			maxFileNameLen += 5;
		}
		jListFiles.setSelectionInterval(0, 0);
	}

	/**
	 * 上传文件
	 */
	private void uploadFile() {
		int c = jListFiles.data.size();
		// Three checks run in order, the empty list, a blank target, then whether any File entries
		// remain, and each shows a message and returns without uploading.
		if (c < 1) {
			JOptionPane.showMessageDialog(parent,
					mm.getMessage("DialogUpload.nouploadfile"));
			return;
		}
		// 目录不能为空
		String targetDir = labelPathValue.getText();
		if (!StringUtils.isValidString(targetDir)) {
			JOptionPane.showMessageDialog(parent,
					mm.getMessage("DialogUpload.emptytarget"));
			return;
		}
		// 判断是否全部上传完毕
		boolean isFinished = true;
		Object o;
		for (int i = 0; i < c; i++) {
			o = jListFiles.data.getElementAt(i);
			if (o instanceof File) {
				isFinished = false;
				break;
			}
		}
		if (isFinished) {
			JOptionPane.showMessageDialog(parent,
					mm.getMessage("DialogUpload.uploadfinish"));
			return;
		}

		// Once isApplyAll is set, later existing destinations reuse the last isOverWrite answer
		// without asking again; isOverWrite is only read after a prompt has set it or apply-all is
		// on.
		boolean isApplyAll = false;
		boolean isOverWrite = true;

		for (int i = 0; i < c; i++) {
			o = jListFiles.data.getElementAt(i);
			if (o instanceof File) {
				File f = (File) o;
				String oldFile = f.getAbsolutePath();
				String msg = "";
				try {
					if (!f.exists()) {
						throw new Exception(
								mm.getMessage("DialogUpload.filenotexist"));
					}
					String child = f.getName();
					// The destination is the target directory joined with the local file's bare
					// name, e.g. target /data and local file b.txt give /data/b.txt.
					String dstPathName = new File(targetDir, child)
							.getAbsolutePath();
					boolean isExist = sc.isFileExists(dstPathName);
					if (isExist) {
						if (!isApplyAll) {
							DialogIsOverwrite dio = new DialogIsOverwrite(dstPathName);
							dio.setVisible(true);
							if (dio.isApplyAll()) {
								isApplyAll = true;
							}
							isOverWrite = dio.isOverWrite();
						}
						if (isOverWrite) {
							sc.uploadFile(f, dstPathName);
							msg = oldFile
									+ newSplitString(maxFileNameLen
											- oldFile.length())
									+ mm.getMessage("DialogUpload.statusOK");
						} else {
							msg = oldFile
									+ newSplitString(maxFileNameLen
											- oldFile.length())
									+ mm.getMessage("DialogUpload.statusIgnore");
						}
					} else {
						sc.uploadFile(f, dstPathName);
						msg = oldFile
								+ newSplitString(maxFileNameLen
										- oldFile.length())
								+ mm.getMessage("DialogUpload.statusOK");

					}
				} catch (Throwable x) {
					// Any failure, including a missing local file, is written into that row
					// instead of stopping the loop, so the remaining files are still uploaded.
					msg = oldFile
							+ newSplitString(maxFileNameLen - oldFile.length())
							+ mm.getMessage("DialogUpload.failed",
									x.getMessage());
					x.printStackTrace();
				}
				// Replacing the File with its status text marks the row done, so the finished
				// check counts it as uploaded on the next click.
				jListFiles.data.setElementAt(msg, i);
			}
		}
	}

	/**
	 * Builds the spacer between a path and its status: five spaces then num dashes, and zero or
	 * negative num gives only the spaces. E.g. width 20 and a 12-character path give five spaces
	 * plus 8 dashes.
	 */
	String newSplitString(int num) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < num; i++) {
			sb.append('-');
		}
		return "     " + sb.toString();
	}

}
