// Stand-in for the missing IDE framework: logs out of the chosen cloud stores.
package com.quatafen.ide.spl.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.dialog.RQDialog;
import com.quatafen.ide.common.swing.JListEx;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JScrollPane;

public abstract class DialogCloudLogout extends RQDialog {
	private static final long serialVersionUID = 1L;

	private final JListEx list = new JListEx();

	/**
	 * cloudName: the store selected first.
	 */
	public DialogCloudLogout(Frame parent, ImageIcon icon, String cloudName) {
		super(parent, null, 320, 280);
		setTitle(mm.getMessage("dialogcloudlogout.title"));
		if (icon != null) {
			setIconImage(icon.getImage());
		}
		Vector<String> names = getCloudNames();
		if (names != null) {
			list.x_setData(names, names);
			if (cloudName != null) {
				list.setSelectedValue(cloudName, true);
			}
		}
		panelCenter.add(new JScrollPane(list));
	}

	public abstract Vector<String> getCloudNames();

	public abstract void deleteCloud(String cloudName);

	protected boolean okAction(ActionEvent e) {
		List<Object> sel = list.getSelectedValuesList();
		if (sel.isEmpty()) {
			GM.messageDialog(this, mm.getMessage("dialogcloudlogout.select"));
			return false;
		}
		for (Object o : sel) {
			try {
				deleteCloud(String.valueOf(o));
			} catch (Throwable t) {
				GM.showException(this, t);
			}
		}
		return true;
	}
}
