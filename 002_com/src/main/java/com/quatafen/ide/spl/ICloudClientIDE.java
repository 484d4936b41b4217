package com.quatafen.ide.spl;

import java.awt.Component;
import java.io.File;

import javax.swing.ImageIcon;

/**
 * Cloud client as the IDE uses it: the file and debugger calls of ICloudClient, plus the
 * dialogs that show a transfer to the user and the choice of a virtual machine after login.
 */
public interface ICloudClientIDE extends ICloudClient {
	/**
	 * Icon of the dialogs the client shows.
	 */
	public void setImageIcon(ImageIcon icon);

	/**
	 * After login, lets the user choose the virtual machine to work on.
	 * 
	 * @return true chosen, false stay in the login dialog, null cancelled
	 */
	public Boolean selectVM();

	/**
	 * Downloads a file while showing the progress in a dialog.
	 * 
	 * @param area
	 *            the directory area of the path, see ICloudClient
	 */
	public void dialogDownloadFile(Component parent, String path, File saveAs, byte area);

	/**
	 * Downloads a directory while showing the progress in a dialog.
	 * 
	 * @param isDeep
	 *            whether subdirectories are downloaded too
	 * @param option
	 *            what to do with existing files: 0 replace, 1 skip
	 */
	public void dialogDownloadDir(Component parent, String path, File directory, boolean isDeep, int option,
			byte area);
}
