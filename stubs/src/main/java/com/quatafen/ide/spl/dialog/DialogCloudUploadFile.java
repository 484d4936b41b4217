// Stand-in for the missing IDE framework: uploads a local file to a directory of a cloud store.
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.ide.common.swing.JComboBoxEx;
import com.quatafen.ide.spl.FileFilter;
import com.quatafen.ide.spl.ICloudClientIDE;
import com.quatafen.ide.spl.base.FileTreeEE;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogCloudUploadFile extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final String exts;
	private final JComboBoxEx jCBCloud = new JComboBoxEx();
	private final JTextField jTFLocal = new JTextField();
	private final JTextField jTFRemote = new JTextField();
	private final JLabel jLArea = new JLabel();
	private byte area = 2;
	private boolean uploaded = false;

	/**
	 * exts: the extensions offered; cloudName: the store chosen first; cloudPath: the
	 * directory to upload to.
	 */
	public DialogCloudUploadFile(Frame parent, ImageIcon icon, String exts, String cloudName, String cloudPath) {
		super(parent, null, 480, 200);
		this.exts = exts;
		setTitle(mm.getMessage("dialogclouduploadfile.title"));
		if (icon != null) {
			setIconImage(icon.getImage());
		}
		Vector<String> names = getCloudNames();
		if (names != null) {
			jCBCloud.x_setData(names, names);
		}
		if (cloudName != null) {
			jCBCloud.x_setSelectedCodeItem(cloudName);
		}
		jTFRemote.setText(cloudPath == null ? "" : cloudPath);
		JButton jBLocal = new JButton(mm.getMessage("button.select"));
		JButton jBRemote = new JButton(mm.getMessage("button.select"));
		JPanel p = new JPanel(new GridBagLayout());
		p.add(new JLabel(mm.getMessage("dialogclouduploadfile.cloud")), GM.getGBC(0, 0));
		p.add(jCBCloud, GM.getGBC(0, 1, true));
		p.add(jLArea, GM.getGBC(0, 2));
		p.add(new JLabel(mm.getMessage("dialogclouduploadfile.local")), GM.getGBC(1, 0));
		p.add(jTFLocal, GM.getGBC(1, 1, true));
		p.add(jBLocal, GM.getGBC(1, 2));
		p.add(new JLabel(mm.getMessage("dialogclouduploadfile.remote")), GM.getGBC(2, 0));
		p.add(jTFRemote, GM.getGBC(2, 1, true));
		p.add(jBRemote, GM.getGBC(2, 2));
		panelCenter.add(p);
		jBLocal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				File f = GM.dialogSelectFile(DialogCloudUploadFile.this, DialogCloudUploadFile.this.exts);
				if (f != null) {
					FileFilter ff = getFileFilter();
					if (ff != null && !ff.isValidFile(f.getName())) {
						GM.messageDialog(DialogCloudUploadFile.this, mm.getMessage("dialogclouduploadfile.badfile"));
						return;
					}
					jTFLocal.setText(f.getAbsolutePath());
				}
			}
		});
		jBRemote.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String name = (String) jCBCloud.x_getSelectedItem();
				String path = dialogSelectCloudPath(name);
				if (path != null) {
					jTFRemote.setText(path);
				}
			}
		});
	}

	public Vector<String> getCloudNames() {
		return FileTreeEE.getCloudNames();
	}

	public ICloudClientIDE getCloud(String cloudName) {
		return FileTreeEE.getCloud(cloudName);
	}

	public void setCloudSelected(String cloudName) {
		FileTreeEE.setSelectedCloudName(cloudName);
	}

	/**
	 * Chooses a directory of the store; null when cancelled.
	 */
	protected String dialogSelectCloudPath(final String cloudName) {
		DialogSelectCloudFile d = new DialogSelectCloudFile(this, null, cloudName) {
			private static final long serialVersionUID = 1L;

			public ICloudClientIDE getCloudByName(String name) {
				return getCloud(name);
			}

			public void selectCloud(String name) {
				setCloudSelected(name);
			}
		};
		d.setVisible(true);
		if (d.getOption() == 0) {
			area = d.getArea();
			return d.getSelectedNodePath();
		}
		return null;
	}

	/**
	 * Files offered for upload; null offers all.
	 */
	protected FileFilter getFileFilter() {
		return null;
	}

	/**
	 * The extension of a file name (lower case), or null.
	 */
	protected String splitSuffix(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? null : fileName.substring(dot + 1).toLowerCase();
	}

	/**
	 * True when the extension is one of those offered.
	 */
	protected boolean isValidSuffix(String suffix) {
		if (!StringUtils.isValidString(exts)) {
			return true;
		}
		for (String e : exts.replace("\"", "").split(",")) {
			if (e.trim().equalsIgnoreCase(suffix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The area of the store the file goes to.
	 */
	public void setArea(byte area) {
		this.area = area;
	}

	public void setDispArea(String dispArea) {
		jLArea.setText(dispArea);
	}

	public boolean isUploadFile() {
		return uploaded;
	}

	protected boolean okAction(ActionEvent e) {
		String local = jTFLocal.getText().trim();
		File f = new File(local);
		if (!f.isFile()) {
			GM.messageDialog(this, mm.getMessage("dialogclouduploadfile.nofile"));
			return false;
		}
		String name = (String) jCBCloud.x_getSelectedItem();
		ICloudClientIDE cloud = name == null ? null : getCloud(name);
		if (cloud == null) {
			GM.messageDialog(this, mm.getMessage("dialogclouduploadfile.nocloud"));
			return false;
		}
		String dir = jTFRemote.getText().trim();
		String path = dir.length() == 0 ? f.getName() : (dir.endsWith("/") ? dir : dir + "/") + f.getName();
		try {
			cloud.upload(path, f, true, area);
			setCloudSelected(name);
			uploaded = true;
			return true;
		} catch (Throwable t) {
			GM.showException(this, t);
			return false;
		}
	}
}
