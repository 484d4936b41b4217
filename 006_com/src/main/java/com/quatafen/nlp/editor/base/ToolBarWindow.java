/*
 * Window bar of the main frame, with one toggle button per open sheet, labeled with the file name
 * and showing the full title as its tooltip. refresh rebuilds every button from the frame.
 * refreshSheet only moves the selection when the sheet is known, and changeFileName rebuilds.
 * sheets and sheetButtons are set together by refresh and run in parallel: button i belongs to
 * sheet i.
 */
package com.quatafen.nlp.editor.base;

import com.quatafen.nlp.editor.GMQuery;
import com.quatafen.nlp.editor.GVQuery;
import com.quatafen.nlp.editor.ISheetQuery;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * 窗口列表，每个打开的窗口一个按钮，点击按钮显示该窗口
 *
 */
public class ToolBarWindow extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int BUTTON_WIDTH = 180;

	private JToggleButton[] sheetButtons = null;
	private JInternalFrame[] sheets = null;

	public ToolBarWindow() {
		super(new FlowLayout(FlowLayout.LEFT, 2, 2));
		setMinimumSize(new Dimension(0, 30));
		setPreferredSize(new Dimension(1, 30));
	}

	/**
	 * Rebuilds the buttons from the sheets of the main frame; the active sheet's button is
	 * selected.
	 */
	public void refresh() {
		removeAll();
		sheets = GVQuery.appFrame.getAllSheets();
		if (sheets == null || sheets.length == 0) {
			// Clearing this makes refreshSheet fall back to a full refresh while no sheet is open.
			sheetButtons = null;
			revalidate();
			repaint();
			return;
		}
		JInternalFrame activeSheet = GVQuery.appFrame.getActiveSheet();
		sheetButtons = new JToggleButton[sheets.length];
		for (int i = 0; i < sheets.length; i++) {
			// A final copy so the anonymous listener keeps this iteration's sheet.
			final JInternalFrame sheet = sheets[i];
			JToggleButton b = new JToggleButton(getSheetName(sheet));
			b.setToolTipText(getSheetTitle(sheet));
			b.setPreferredSize(new Dimension(BUTTON_WIDTH, 24));
			b.setFocusable(false);
			b.setSelected(sheet == activeSheet);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						GVQuery.appFrame.showSheet(sheet);
					} catch (Exception x) {
						GMQuery.showException(GVQuery.appFrame, x);
					}
					// This runs even when showSheet failed. It redraws the selection, so a click
					// that toggled a selected button off turns it back on.
					refreshSheet(sheet);
				}
			});
			sheetButtons[i] = b;
			add(b);
		}
		revalidate();
		repaint();
	}

	/**
	 * Moves the selection to the sheet's button; the bar is rebuilt when the sheet has none.
	 */
	public void refreshSheet(JInternalFrame sheet) {
		if (sheet != null && sheetButtons != null) {
			for (int i = 0; i < sheets.length; i++) {
				if (sheets[i] == sheet) {
					for (int j = 0; j < sheetButtons.length; j++) {
						sheetButtons[j].setSelected(j == i);
					}
					return;
				}
			}
		}
		// Reached for a null sheet, before the first refresh, or for a sheet not found in the
		// arrays.
		refresh();
	}

	/**
	 * The sheet was saved under a new file name.
	 */
	public void changeFileName(JInternalFrame sheet, String newFile) {
		// The rebuild reads every label again from the sheets' titles.
		refresh();
	}

	private String getSheetTitle(JInternalFrame sheet) {
		if (sheet instanceof ISheetQuery) {
			return ((ISheetQuery) sheet).getSheetTitle();
		}
		return sheet.getTitle();
	}

	/**
	 * The file name of the sheet's title, without its folder.
	 */
	private String getSheetName(JInternalFrame sheet) {
		String title = getSheetTitle(sheet);
		if (title == null) {
			return "";
		}
		// A title holding a path gives only its last part, the file name with its extension.
		return new File(title).getName();
	}
}
