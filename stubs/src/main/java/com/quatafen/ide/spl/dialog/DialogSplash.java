// Stand-in for the missing IDE framework: the splash window shown while a product starts (its image, with room for messages).
package com.quatafen.ide.spl.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.swing.FreeConstraints;
import com.quatafen.ide.common.swing.FreeLayout;

import java.awt.Dimension;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class DialogSplash extends JWindow {
	private static final long serialVersionUID = 1L;

	/** The image; messages are placed on it with FreeConstraints. */
	protected JPanel panelImage = new JPanel(new FreeLayout());

	/**
	 * splashImage: a file (or class path resource) of the image; without one the default image
	 * of the product is shown.
	 */
	public DialogSplash(String splashImage) {
		ImageIcon ii = null;
		if (StringUtils.isValidString(splashImage)) {
			ii = new File(splashImage).isFile() ? GM.getImageIcon(splashImage, false) : GM.getImageIcon(splashImage);
		}
		if (ii == null || ii.getIconWidth() <= 16) {
			ii = GM.getImageIcon("/com/quatafen/ide/common/resources/" + getDefaultImageName() + ".png");
		}
		int w = Math.max(ii.getIconWidth(), 400);
		int h = Math.max(ii.getIconHeight(), 360);
		panelImage.add(new JLabel(ii), new FreeConstraints(0, 0, w, h));
		panelImage.setPreferredSize(new Dimension(w, h));
		getContentPane().add(panelImage);
		setSize(w, h);
		GM.centerWindow(this);
	}

	/**
	 * Name of the default image (without extension).
	 */
	protected String getDefaultImageName() {
		return "splash";
	}

	public void closeWindow() {
		setVisible(false);
		dispose();
	}
}
