// Stand-in for the missing IDE framework: the bar of open sheets; one button per sheet shows it, its right-click menu closes it.
package com.quatafen.ide.common;

import com.quatafen.ide.common.resources.IdeCommonMessage;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

public abstract class ToolBarWindow extends JPanel {
	private static final long serialVersionUID = 1L;

	public ToolBarWindow() {
		super(new FlowLayout(FlowLayout.LEFT, 2, 1));
		setBorder(BorderFactory.createEmptyBorder());
	}

	public abstract void closeSheet(IPrjxSheet sheet);

	public abstract void dispSheet(IPrjxSheet sheet) throws Exception;

	public abstract ImageIcon getLogoImage();

	/**
	 * Name of the icon of the sheet buttons; null for none.
	 */
	public String getSheetIconName() {
		return null;
	}

	/**
	 * Icon of the sheet's button; by default from getSheetIconName.
	 */
	public ImageIcon getSheetIconName(JInternalFrame sheet) {
		String name = getSheetIconName();
		return name == null ? null : GM.getImageIcon(GC.IMAGES_PATH + name);
	}

	/**
	 * Rebuilds the buttons from the sheets of the main window.
	 */
	public void refresh() {
		removeAll();
		if (GV.appFrame != null) {
			JInternalFrame active = GV.appFrame.getActiveSheet();
			for (final JInternalFrame sheet : GV.appFrame.getAllSheets()) {
				String title = sheet.getTitle();
				JToggleButton b = new JToggleButton(title == null ? "" : new File(title).getName());
				b.setToolTipText(title);
				b.setIcon(getSheetIconName(sheet));
				b.setSelected(sheet == active);
				b.setFocusable(false);
				b.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						if (sheet instanceof IPrjxSheet) {
							try {
								dispSheet((IPrjxSheet) sheet);
							} catch (Exception x) {
								GM.showException(x);
							}
						}
						refresh();
					}
				});
				b.addMouseListener(new MouseAdapter() {
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
							JPopupMenu pm = new JPopupMenu();
							JMenuItem mi = new JMenuItem(IdeCommonMessage.get().getMessage("toolbarwindow.close"));
							mi.addActionListener(new ActionListener() {
								public void actionPerformed(ActionEvent e) {
									if (sheet instanceof IPrjxSheet) {
										closeSheet((IPrjxSheet) sheet);
									}
									refresh();
								}
							});
							pm.add(mi);
							pm.show(e.getComponent(), e.getX(), e.getY());
						}
					}
				});
				add(b);
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * Marks the sheet's button as the selected one.
	 */
	public void refreshSheet(JInternalFrame sheet) {
		refresh();
	}

	public void changeFileName(JInternalFrame sheet, String newName) {
		refresh();
	}
}
