package com.quatafen.ide.spl;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.docker.client.Client;
import com.quatafen.ide.common.ConfigFile;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.common.XMLFile;
import com.quatafen.ide.spl.base.FileTreeEE;
import com.quatafen.ide.spl.dialog.DialogCloudLogin;
import com.quatafen.ide.spl.dialog.DialogCloudLogout;
import com.quatafen.ide.spl.dialog.DialogCloudUploadFile;
import com.quatafen.ide.spl.dialog.DialogDockerLogin;
import com.quatafen.ide.spl.dialog.DialogOptionsEE;
import com.quatafen.ide.spl.dialog.DialogSelectCloudFile;

import java.io.File;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Commands of the enterprise IDE menus: options, the docker login and the AIO cloud. The menus
 * offer every command here first; a command not handled returns false and goes on to the SE
 * handler.
 */
public class GMSplEE {
	/**
	 * Commands that need an AIO login; they are enabled while one is held.
	 */
	private static final short[] AIO_LOGIN_IDS = new short[] { GCSplEE.iAIO_LOGOUT, GCSplEE.iAIO_UPDATE_SYSTEM, GCSplEE.iAIO_UPLOAD_EXTLIB, GCSplEE.iAIO_UPLOAD_DRIVER, GCSplEE.iAIO_UPLOAD_FILE, GCSplEE.iAIO_DOWNLOAD_FILE };

	public static boolean executeCmd(short cmdId) throws Exception {
		switch (cmdId) {
		case 110: // 选项
			DialogOptionsEE doe = new DialogOptionsEE();
			doe.setVisible(true);
			((IDEBase) GV.appFrame).refreshOptions();
			return true;
		case GCSplEE.iDOCKER: // docker登录或注销
			dockerLoginOrLogout();
			return true;
		case GCSplEE.iAIO_LOGIN: // AIO登录
			newDialogCloudLogin().setVisible(true);
			refreshAIOMenu();
			return true;
		case GCSplEE.iAIO_LOGOUT: // AIO注销
			cloudLogout();
			refreshAIOMenu();
			return true;
		case GCSplEE.iAIO_UPLOAD_FILE: // 上传文件
			uploadFile();
			return true;
		case GCSplEE.iAIO_DOWNLOAD_FILE: // 下载文件
			downloadFile();
			return true;
		}
		return false;
	}

	/**
	 * With a docker session open the command logs out, otherwise it shows the login dialog. The
	 * menu text follows the session.
	 */
	private static void dockerLoginOrLogout() throws Exception {
		if (GVSplEE.dockerSession >= 0) {
			try {
				Client.logout(GVSplEE.dockerIP, GVSplEE.dockerPort, GVSplEE.dockerSession);
			} finally {
				GVSplEE.dockerSession = -1;
			}
		} else {
			DialogDockerLogin ddl = new DialogDockerLogin();
			ddl.setVisible(true);
		}
		if (GV.appMenu instanceof MenuBaseEE) {
			((MenuBaseEE) GV.appMenu).resetDockerMenu();
		} else if (GV.appMenu instanceof MenuSplEE) {
			((MenuSplEE) GV.appMenu).resetDockerMenu();
		}
	}

	private static void refreshAIOMenu() {
		FileTreeEE tree = GVSplEE.getResourceTree();
		boolean hasCloud = tree != null && tree.isAIOLogin();
		if (GV.appMenu != null) {
			GV.appMenu.setEnable(AIO_LOGIN_IDS, hasCloud);
		}
		if (tree != null) {
			tree.refreshCloud();
		}
	}

	/**
	 * The login dialog of the AIO cloud; its settings are kept in the user config file and a client
	 * that logs in joins the resource tree.
	 */
	private static DialogCloudLogin newDialogCloudLogin() throws Exception {
		final ConfigFile cf;
		try {
			cf = ConfigFile.getConfigFile();
		} catch (Exception e) {
			throw e;
		} catch (Throwable t) {
			throw new Exception(t.getMessage(), t);
		}
		XMLFile xmlFile = cf.xmlFile();
		return new DialogCloudLogin(GV.appFrame, GM.getLogoImage(true), GM.getLogoImage(false), xmlFile) {
			private static final long serialVersionUID = 1L;

			public String getRootName() {
				return ConfigFile.PATH_ROOT;
			}

			public void setConfigNode(String node) {
				cf.setConfigNode(node);
			}

			public String getConfigNode() {
				return cf.getConfigNode();
			}

			public String getAttrValue(String name) {
				return cf.getAttrValue(name);
			}

			public void setAttrValue(String name, Object obj) {
				cf.setAttrValue(name, obj);
			}

			public void saveConfig() {
				try {
					cf.save();
				} catch (Throwable e) {
					Logger.error(e);
				}
			}

			public void addCloud(ICloudClientIDE cc) {
				GVSplEE.getResourceTree().addCloud(cc);
			}

			public Vector<String> getCloudNames() {
				return FileTreeEE.getCloudNames();
			}

			public void outputMessage(Object msg) {
				GM.outputMessage(msg);
			}
		};
	}

	private static void cloudLogout() {
		final FileTreeEE tree = GVSplEE.getResourceTree();
		Vector<String> names = FileTreeEE.getCloudNames();
		if (names == null || names.isEmpty()) {
			return;
		}
		String cloudName = names.get(0);
		DialogCloudLogout dcl = new DialogCloudLogout(GV.appFrame, GM.getLogoImage(true), cloudName) {
			private static final long serialVersionUID = 1L;

			public Vector<String> getCloudNames() {
				return FileTreeEE.getCloudNames();
			}

			public void deleteCloud(String name) {
				tree.deleteCloud(FileTreeEE.getCloud(name));
			}
		};
		dcl.setVisible(true);
	}

	private static void uploadFile() {
		Vector<String> names = FileTreeEE.getCloudNames();
		if (names == null || names.isEmpty()) {
			return;
		}
		String cloudName = names.get(0);
		FileTreeEE.setSelectedCloudName(cloudName);
		DialogCloudUploadFile dcuf = new DialogCloudUploadFile(GV.appFrame, GM.getLogoImage(true),
				"\"splx,spl,dfx\"", cloudName, null);
		dcuf.setVisible(true);
		if (dcuf.isUploadFile()) {
			GVSplEE.getResourceTree().refreshCloud();
		}
	}

	/**
	 * Picks a file on a logged-in cloud and downloads it to a local file.
	 */
	private static void downloadFile() {
		Vector<String> names = FileTreeEE.getCloudNames();
		if (names == null || names.isEmpty()) {
			return;
		}
		final String[] cloudName = new String[] { names.get(0) };
		DialogSelectCloudFile dscf = new DialogSelectCloudFile((JDialog) null, GM.getLogoImage(true), cloudName[0]) {
			private static final long serialVersionUID = 1L;

			public ICloudClientIDE getCloudByName(String name) {
				return FileTreeEE.getCloud(name);
			}

			public void selectCloud(String name) {
				cloudName[0] = name;
				FileTreeEE.setSelectedCloudName(name);
			}
		};
		dscf.setVisible(true);
		if (dscf.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		String cloudPath = dscf.getSelectedNodePath();
		if (!StringUtils.isValidString(cloudPath)) {
			return;
		}
		File f = GM.dialogSelectFile(GV.appFrame, "", GV.lastDirectory, null, new File(cloudPath).getName());
		if (f == null) {
			return;
		}
		ICloudClientIDE cloud = FileTreeEE.getCloud(cloudName[0]);
		cloud.dialogDownloadFile(GV.appFrame, cloudPath, f, dscf.getArea());
	}

	/**
	 * The client of a cloud server. No cloud client is installed with this program, so every
	 * login is refused.
	 * 
	 * @param type
	 *            ICloudClient.TYPE_AIO or TYPE_ECLOUD
	 */
	public static ICloudClientIDE newCloudClientInstance(String name, String url, byte type) {
		throw new RQException("No cloud client is installed: cannot connect " + name + " to " + url + ".");
	}

	/**
	 * Cloud paths use forward slashes.
	 */
	public static String replaceSlash(String path) {
		if (path == null) {
			return null;
		}
		return path.replace('\\', '/');
	}
}
