/*
 * A modal dialog that shows the cloud file tree and lets the user save a selected cloud file to
 * local disk. The constructor builds the layout in rqInit, which also fills the tree from the
 * current cloud client, and then replaces the hardcoded texts with localized ones. The Download
 * button turns the selected node into a cloud path and area and hands them, with a chosen local
 * file, to the cloud client's download dialog. OK and Cancel store the window size, record the
 * choice in m_option and dispose the dialog.
 */
package com.quatafen.ide.btx.cloud;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.btx.BTX;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.swing.VFlowLayout;
import com.quatafen.ide.custom.FileInfo;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.base.FileTreeNodeEE;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 云文件下载的弹出框
 * 
 */
public class DialogCloud extends JDialog {
	private static final long serialVersionUID = -59148641723520230L;
	/**
	 * 多语言资源管理器
	 */
	static MessageManager mm = DftMessage.get();

	/**
	 * 所选择的操作
	 */
	private int m_option = -1; // -1, 0:OK, 2:Cancel

	JPanel panelRight = new JPanel();
	JButton jBOK = new JButton();
	JButton jBCancel = new JButton();
	JButton jBDownload = new JButton();

	JPanel panelCenter = new JPanel(new GridBagLayout());

	JLabel labelFiles = new JLabel("文件");

	/**
	 * Filled by rqInit through addCloud; download reads its current selection.
	 */
	FileTreeC fileTree = new FileTreeC();

	JScrollPane spTree;

	/**
	 * 初始化,设置标题,大小
	 */
	public DialogCloud() {
		// Because the dialog is modal, setVisible blocks the caller until dispose, after which
		// getOption can be read.
		super(GV.appFrame, "文件下载", true);
		// Must exist before rqInit, which adds it to panelCenter.
		spTree = (new JScrollPane(fileTree));
		try {
			rqInit();
			// Runs after rqInit so the localized messages overwrite the Chinese button texts set
			// there.
			resetLangText();
			this.setSize(600, 380);
			GM.setDialogDefaultButton(this, jBOK, jBCancel);
		} catch (Exception x) {
			// A failure during construction is reported, but the dialog object is still created.
			GM.showException(x);
		}
	}

	/**
	 * 获取关闭按钮的标识
	 * 
	 * @return 0:正常关闭 2:取消
	 */
	public int getOption() {
		// Stays -1 when the window is closed from its frame, because windowClose does not change
		// it.
		return m_option;
	}

	/**
	 * 重置多语言文本
	 */
	private void resetLangText() {
		this.setTitle(mm.getMessage("dialogcloud.title"));
		jBOK.setText(mm.getMessage("button.ok"));
		jBCancel.setText(mm.getMessage("button.cancel"));
		jBDownload.setText(mm.getMessage("button.download"));
		labelFiles.setText(mm.getMessage("label.files"));
	}

	/**
	 * 下载
	 */
	private void download() {
		FileTreeNodeEE node = fileTree.getSelectedNode();
		if (node == null)
			return;
		Object obj = node.getUserObject();
		// Only FileInfo nodes are downloadable, so cloud client nodes and area folder nodes, whose
		// user objects are Strings, do nothing.
		if (!(obj instanceof FileInfo))
			return;
		FileInfo fi = (FileInfo) obj;
		int type = fi.getType();
		// FileInfo entries whose getType() is 1 are not downloaded.
		if (type == 1)
			return;
		String fileName = fi.getFilename();
		// 在本地磁盘获取下载文件存储路径文件
		File f = GM.dialogSelectFile(this, "", GV.lastDirectory, null, fileName);
		if (f == null)
			return;
		ICloudClientIDE cloud = BTX.getCloudClient();
		// Built from the node and its FileInfo ancestors, for example "/d/a.btx".
		String cloudPath = FileTreeC.getCloudPath(node);
		// 从云上下载文件
		cloud.dialogDownloadFile(GV.appFrame, cloudPath, f, node.getArea());
	}

	/**
	 * 初始化
	 * 
	 * @throws Exception
	 *             错误信息
	 */
	private void rqInit() throws Exception {
		getContentPane().setLayout(new BorderLayout());
		// One listener serves all three buttons and dispatches on the event source.
		ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == jBDownload) {
					download();
				} else if (src == jBOK) {
					jBOK_actionPerformed();
				} else if (src == jBCancel) {
					jBCancel_actionPerformed();
				}
			}
		};
		// Adds the single current cloud client as a branch and selects its node.
		fileTree.addCloud(BTX.getCloudClient());

		panelRight.setLayout(new VFlowLayout());
		panelRight.setForeground(Color.black);
		jBOK.setDefaultCapable(true);
		jBOK.setMnemonic('O');
		jBOK.setText("确定(O)");
		jBOK.addActionListener(al);
		jBCancel.setMnemonic('C');
		jBCancel.setText("取消(C)");
		jBCancel.setDefaultCapable(false);
		jBCancel.addActionListener(al);
		jBDownload.setMnemonic('D');
		jBDownload.setText("下载(D)");
		jBDownload.addActionListener(al);

		// A frame close saves the size but leaves m_option at -1.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				DialogCloud.this.windowClose();
			}
		});

		panelCenter.add(labelFiles, GM.getGBC(1, 1));
		GridBagConstraints gbc = GM.getGBC(2, 1, true, true);
		gbc.gridwidth = 2;
		panelCenter.add(spTree, gbc);

		panelRight.add(jBOK, null);
		panelRight.add(jBCancel, null);
		// Empty label used as a spacer between Cancel and Download.
		panelRight.add(new JLabel(""), null);
		panelRight.add(jBDownload, null);

		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelRight, BorderLayout.EAST);
		this.setResizable(true);
	}

	/**
	 * 点击确认
	 */
	void jBOK_actionPerformed() {
		// The window size is saved before dispose releases the dialog.
		GM.setWindowDimension(this);
		m_option = 0;
		dispose();
	}

	/**
	 * 点击取消
	 */
	void jBCancel_actionPerformed() {
		GM.setWindowDimension(this);
		m_option = 2;
		dispose();
	}

	/**
	 * 关闭窗口
	 */
	void windowClose() {
		GM.setWindowDimension(this);
		dispose();
	}

	/**
	 * 点击按钮触发事件
	 * 
	 * @param e
	 *            点击事件
	 */
	public void actionPerformed(ActionEvent e) {
		// Any source other than jBOK is treated as Cancel; the cast assumes the source is a
		// JButton.
		JButton btn = (JButton) e.getSource();
		if ( btn == jBOK)
			jBOK_actionPerformed();
		else
			jBCancel_actionPerformed();
	}

}
