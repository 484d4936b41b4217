/*
 * Shows the application's open sheets as a row of fixed-width tabs, followed by an overflow label
 * and minimize, restore and close buttons for the active sheet. refresh rebuilds every child from
 * GVDql.appFrame's sheet list and width. The constructor only prepares the shared buttons and
 * their listeners, so the strip stays empty until refresh is first called. Tab presses activate a
 * sheet and then call refreshSheet, which moves the highlight when the sheet already has a tab and
 * falls back to refresh when it does not. The sheetButtons array and the windowList popup are the
 * state shared by these paths.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.DQL;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.GVDql;
import com.quatafen.ide.spl.dql.ISheetDql;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * 窗口列表，显示所有打开的窗口
 *
 */
public class ToolBarWindow extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Stand-alone harness that places the strip in an 800 by 800 frame; refresh is never called
	 * here, so no tabs appear.
	 */
	public static void main(String[] args) {
		JFrame jf = new JFrame();
		jf.setSize(800, 800);
		jf.add(new ToolBarWindow());
		jf.setVisible(true);
	}
	
	/**
	 * Holds tabs only for the sheets that fit, in getAllSheets order; null before the first
	 * refresh and whenever no sheet is open.
	 */
	private SheetTabButton[] sheetButtons = null;
	/**
	 * Fixed pixel width of each tab, used both to size SheetTabButton and in refresh to work out
	 * how many tabs fit.
	 */
	private final int buttonWidth = 180;
	private JLabel moreLabel = new JLabel();
	/**
	 * Popup listing the sheets; kept across refreshes so an open one can be moved or closed when
	 * the tab count changes.
	 */
	private JWindowList windowList;
	/**
	 * True only while the overflow label is handling a left press; the popup reads it through
	 * isClickButton.
	 */
	private boolean buttonClicking = false;
	private JButton minButton = new JButton();
	private JButton resumeButton = new JButton();
	private JButton closeButton = new JButton();
	private MessageManager messages = IdeDqlMessage.get();
	
	/**
	 * 构造函数
	 */
	public ToolBarWindow() {
		setLayout(new GridBagLayout());
		// Height is pinned at 30 pixels, with a minimum width of 0 so the strip can shrink
		// horizontally.
		setMinimumSize(new Dimension(0, 30));
		setPreferredSize(new Dimension(1, 30)); // 设置高
		setVisible(true);

		minButton.setToolTipText(messages.getMessage("toolbarwindow.min"));
		resumeButton.setToolTipText(messages.getMessage("toolbarwindow.resume"));
		closeButton.setToolTipText(messages.getMessage("toolbarwindow.close"));
		minButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_min1.gif"));
		resumeButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_resume1.gif"));
		closeButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_close1.gif"));
		minButton.setBorder(null);
		resumeButton.setBorder(null);
		closeButton.setBorder(null);
		Dimension d = new Dimension(25, 25);
		minButton.setMaximumSize(d);
		minButton.setPreferredSize(d);
		resumeButton.setMaximumSize(d);
		resumeButton.setPreferredSize(d);
		closeButton.setMaximumSize(d);
		closeButton.setPreferredSize(d);
		moreLabel.setBorder(null);

		// Minimizes the active sheet, then rebuilds the strip; these three buttons are shown only
		// while GVDql.activeSheet is set, maximized and not iconified.
		minButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					GVDql.activeSheet.setIcon(true);
				} catch (PropertyVetoException e1) {
					e1.printStackTrace();
				}
				refresh();
			}
		});
		// Hover swaps between the b_min1 and b_min2 icons; resume and close follow the same
		// pattern.
		minButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				minButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_min2.gif"));
			}

			public void mouseExited(MouseEvent e) {
				minButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_min1.gif"));
			}
		});

		// Restores the active sheet from maximized; only button visibility is updated, because the
		// set of tabs does not change.
		resumeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					GVDql.activeSheet.setMaximum(false);
				} catch (PropertyVetoException e1) {
					e1.printStackTrace();
				}
				updateButtonsVisibility();
			}
		});
		resumeButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				resumeButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_resume2.gif"));
			}

			public void mouseExited(MouseEvent e) {
				resumeButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_resume1.gif"));
			}
		});
		
		// Closes the active sheet through GVDql.getDQL(); this listener does not refresh the strip
		// itself.
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				GVDql.getDQL().closeSheet(GVDql.activeSheet);
			}
		});
		closeButton.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				closeButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_close2.gif"));
			}
			public void mouseExited(MouseEvent e) {
				closeButton.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_close1.gif"));
			}
		});

		moreLabel.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				try {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					// Set before the popup is built so that JWindowList can learn through
					// isClickButton that this press is in progress; finally clears it on every
					// exit path.
					buttonClicking = true;

					// A second press while the popup is showing closes it instead of opening
					// another one.
					if (windowList != null && windowList.isVisible()) {
						windowList.dispose();
						return;
					}

					windowList = new JWindowList(sheetButtons.length) {
						private static final long serialVersionUID = 1L;

						// Compares the chosen entry with each open sheet's title, activates the
						// first match and moves the tab highlight to it. Returns true on a match
						// even if activation threw, and false when no title matches or there are
						// no sheets.
						public boolean showSheet(String filePath) {
							JInternalFrame[] sheets = GVDql.appFrame.getAllSheets();
							if (sheets != null) {
								for (int i = 0; i < sheets.length; i++) {
									ISheetDql sheet = (ISheetDql) sheets[i];
									if (sheet.getSheetTitle().equals(filePath)) {
										try {
											GVDql.getDQL().showSheet(sheet);
											ToolBarWindow.this.refreshSheet(sheet);
										} catch (Exception e) {
											GMDql.showException(GV.appFrame, e);
										}
										return true;
									}
								}
								return false;
							} else {
								return false;
							}
						}

						public boolean isClickButton() {
							return ToolBarWindow.this.isButtonClicking();
						}
					};
					// Places the popup directly below the label, using the label's absolute
					// position from GMDql.getAbsolutePos plus its height.
					Rectangle rect = moreLabel.getBounds();
					int x = GMDql.getAbsolutePos(moreLabel, true);
					int y = GMDql.getAbsolutePos(moreLabel, false);
					windowList.setPos(x, y + rect.height);
					windowList.setVisible(true);
				} finally {
					buttonClicking = false;
				}
			}

			public void mouseEntered(MouseEvent e) {
				moreLabel.setBorder(BorderFactory.createEtchedBorder());
			}

			public void mouseExited(MouseEvent e) {
				moreLabel.setBorder(null);
			}
		});
	}

	public boolean isButtonClicking() {
		return buttonClicking;
	}

	/**
	 * Rebuilds all children from scratch in this order: the tabs that fit, an overflow label
	 * counting the rest, a blank filler panel, then the three window buttons.
	 */
	public void refresh() {
		JInternalFrame[] sheets = GVDql.appFrame.getAllSheets(); // 从0开始
		removeAll(); // 先移除所有的组件
		// With no sheets, the panel is left empty and the method returns before the window buttons
		// are re-added or the layout is redone.
		if (sheets == null || sheets.length == 0) {
			sheetButtons = null;
			return;
		}

		int width = GVDql.appFrame.getWidth(); // 总宽度
		int size; // 按钮个数
		// All tabs fit when the frame width minus 85 exceeds their total width; otherwise 210
		// pixels are kept back for the label and buttons. Example: width 1000 with 5 sheets gives
		// 915 > 900, so all 5 show; with 6 sheets, 915 < 1080, so size = 790 / 180 = 4 and the
		// label reads ">>2".
		if (width - 85 > buttonWidth * sheets.length) { // 是否显示更多
			size = sheets.length;
		} else {
			size = (width - 210) / buttonWidth;
			// A frame narrower than 210 pixels would otherwise give a negative count.
			if (size < 0) {
				size = 0;
			}
		}

		JInternalFrame activeSheet = GVDql.appFrame.getActiveSheet();
		// Caps the count so the fallback formula never exceeds the number of sheets.
		size = Math.min(size, sheets.length);
		sheetButtons = new SheetTabButton[size];
		// This one Insets object is shared by the window-button constraints. Each sheet button
		// takes its own copy, so left=2 stays on the first button only.
		Insets bInsets = new Insets(0, 0, 0, 0);
		for (int i = 0; i < sheetButtons.length; i++) {
			sheetButtons[i] = new SheetTabButton(sheets[i]);
			GridBagConstraints gbc = GMDql.getGBC(0, i);
			gbc.insets = (Insets) bInsets.clone();
			if (i == 0) {
				gbc.insets.left = 2;
			}
			add(sheetButtons[i], gbc);
			// The highlight is decided by identity against the frame's active sheet.
			sheetButtons[i].setSelected(sheets[i] == activeSheet);
		}

		// Sheets beyond the visible count can be reached only through the popup.
		int otherSize = sheets.length - size;
		if (otherSize > 0) { // 显示更多
			moreLabel.setText(">>" + otherSize);
			moreLabel.setMaximumSize(new Dimension(100, 24));
			moreLabel.setPreferredSize(new Dimension(40, 24));
			GridBagConstraints gbc = GMDql.getGBC(0, sheetButtons.length);
			gbc.insets = new Insets(3, 2, 3, 0);
			add(moreLabel, gbc);
		}

		add(new JPanel(), GMDql.getGBC(0, sheetButtons.length + 1, true));
		GridBagConstraints gbc = GMDql.getGBC(0, sheetButtons.length + 2);
		gbc.insets = bInsets;
		add(minButton, gbc);
		gbc = GMDql.getGBC(0, sheetButtons.length + 3);
		gbc.insets = bInsets;
		add(resumeButton, gbc);
		gbc = GMDql.getGBC(0, sheetButtons.length + 4);
		gbc.insets = bInsets;
		// GridBagLayout keeps its own copy of the constraints when a component is added, so this
		// change to the shared bInsets affects only the close button.
		gbc.insets.right = 2;
		add(closeButton, gbc);

		// An open popup is disposed once every sheet has a tab; otherwise it is moved under the
		// label's new position with a fixed 200 by 300 size.
		if (windowList != null && windowList.isVisible()) {
			if (otherSize == 0) {
				windowList.dispose();
			} else {
				Rectangle rect = moreLabel.getBounds();
				int x = GMDql.getAbsolutePos(moreLabel, true);
				int y = GMDql.getAbsolutePos(moreLabel, false);
				windowList.setBounds(x, y + rect.height, 200, 300);
			}
		}

		updateButtonsVisibility();
		// Revalidation and repainting are needed because the children were replaced while the
		// panel may already be on screen.
		revalidate();
		repaint();
	}
	
	/**
	 * The three window buttons appear only when there is an active sheet that is maximized and not
	 * iconified; in every other case they are hidden.
	 */
	private void updateButtonsVisibility() {
		boolean vis = false;
		if (GVDql.activeSheet != null) {
			vis = GVDql.activeSheet.isMaximum() && !GVDql.activeSheet.isIcon();
		}
		minButton.setVisible(vis);
		resumeButton.setVisible(vis);
		closeButton.setVisible(vis);
	}

	/**
	 * Fast path: if the sheet has a visible tab, only the highlight and button visibility change.
	 * A null sheet, no tabs, or a sheet whose tab is in the overflow leads to a full refresh.
	 */
	public void refreshSheet(JInternalFrame sheet) {
		if (sheet != null && sheetButtons != null) {
			for (int i = 0; i < sheetButtons.length; i++) {
				if (sheetButtons[i].getSheet() == sheet) {
					for (int j = 0; j < sheetButtons.length; j++) {
						sheetButtons[j].setSelected(false);
					}
					sheetButtons[i].setSelected(true);
					updateButtonsVisibility();
					return;
				}
			}
		}
		refresh();
	}

	/**
	 * 窗口Buttons
	 */
	class SheetButton extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Same layout and behavior as SheetTabButton, but it calls the strip's methods through the
		 * implicit outer instance; refresh builds SheetTabButton, not this class.
		 */
		private JInternalFrame sheet;
		private JLabel labelText = new JLabel();

		public SheetButton(final JInternalFrame sheet) {
			this.sheet = sheet;
			setLayout(new BorderLayout());
			final JLabel labelIcon = new JLabel();
			final JLabel labelClose = new JLabel();
			String iconName = GMDql.getSheetIcon((ISheetDql) sheet);
			labelIcon.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/" + iconName));
			// The label shows only the file name taken from the sheet title, and every part's
			// tooltip carries the full title; if building the File throws, the whole title is
			// used.
			String filePath = ((ISheetDql) sheet).getSheetTitle();
			String fileName = filePath;
			try {
				File f = new File(filePath);
				fileName = f.getName(); // 文件名
			} catch (Exception e2) {
			}

			labelText.setText(fileName);
			labelText.setToolTipText(filePath);
			setToolTipText(filePath);
			labelIcon.setToolTipText(filePath);
			labelClose.setToolTipText(filePath);
			add(labelText, BorderLayout.CENTER);
			add(labelIcon, BorderLayout.WEST);
			add(labelClose, BorderLayout.EAST);

			// A press on the icon or the text activates the sheet, and refreshSheet runs even when
			// activation fails; a left double click toggles maximize on GVDql.activeSheet.
			MouseAdapter showSheetListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					try {
						GVDql.appFrame.showSheet(sheet);
					} catch (Exception e1) {
						GMDql.showException(GV.appFrame, e1);
					}

					refreshSheet(sheet);
				}

				public void mouseClicked(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					if (e.getClickCount() == 2) {
						try {
							GVDql.activeSheet.setMaximum(!GVDql.activeSheet.isMaximum());
						} catch (PropertyVetoException e1) {
							e1.printStackTrace();
						}
						updateButtonsVisibility();
					}
				}
			};
			labelIcon.addMouseListener(showSheetListener);
			labelText.addMouseListener(showSheetListener);
			// Hovering the icon or text shows a close icon in the right-hand label; leaving clears
			// it again.
			MouseAdapter closeSheetListener = new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					labelClose.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_closesheet.gif"));
				}

				public void mouseExited(MouseEvent e) {
					labelClose.setIcon(null);
				}
			};
			labelIcon.addMouseListener(closeSheetListener);
			labelText.addMouseListener(closeSheetListener);

			labelClose.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					labelClose.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/m_removetable.gif"));
				}

				public void mouseExited(MouseEvent e) {
					labelClose.setIcon(null);
				}
			});
			// A left press closes this tab's sheet, which requires GVDql.appFrame to be a DQL.
			labelClose.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					((DQL) GVDql.appFrame).closeSheet((ISheetDql) sheet);
				}
			});
			// The width matches buttonWidth so the fit calculation in refresh holds.
			Dimension d = new Dimension(buttonWidth, 25);
			setMaximumSize(d);
			setMinimumSize(d);
			setPreferredSize(d);
		}

		/**
		 * New JTable and JPanel instances are created only to read the current look-and-feel
		 * colors.
		 */
		public void setSelected(boolean isSelected) {
			if (isSelected) {
				setBorder(BorderFactory.createEtchedBorder());
				setBackground((new JTable()).getSelectionBackground());
			} else {
				setBorder(BorderFactory.createRaisedBevelBorder());
				setBackground((new JPanel()).getBackground());
			}
		}

		public JInternalFrame getSheet() {
			return sheet;
		}

		public void rename(String newName) {
			labelText.setText(newName);
			repaint();
		}
	}
	
	/**
	 * 窗口Buttons
	 */
	class SheetTabButton extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * The frame this tab activates and closes; refreshSheet and changeFileName find the tab by
		 * identity against it.
		 */
		private JInternalFrame sheet;
		private JLabel labelText = new JLabel();
		
		/**
		 * Explicit reference to the enclosing strip, used by the listeners to call refreshSheet
		 * and updateButtonsVisibility.
		 */
		final ToolBarWindow owner;
		
		public SheetTabButton(final JInternalFrame sheet) {
			this.owner = ToolBarWindow.this;
			this.sheet = sheet;
			setLayout(new BorderLayout());
			final JLabel labelIcon = new JLabel();
			final JLabel labelClose = new JLabel();
			String iconName = GMDql.getSheetIcon((ISheetDql) sheet);
			labelIcon.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/" + iconName));
			String filePath = ((ISheetDql) sheet).getSheetTitle();
			String fileName = filePath;
			try {
				File f = new File(filePath);
				// Example: a title "dir/q1.txt" puts "q1.txt" on the tab and the full title in the
				// tooltips.
				fileName = f.getName(); // 文件名
			} catch (Exception ex) {
			}

			labelText.setText(fileName);
			labelText.setToolTipText(filePath);
			setToolTipText(filePath);
			labelIcon.setToolTipText(filePath);
			labelClose.setToolTipText(filePath);
			add(labelText, BorderLayout.CENTER);
			add(labelIcon, BorderLayout.WEST);
			add(labelClose, BorderLayout.EAST);

			MouseAdapter showSheetListener = new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					try {
						GVDql.appFrame.showSheet(sheet);
					} catch (Exception e1) {
						GMDql.showException(GV.appFrame, e1);
					}

					// Runs after showSheet whether or not it threw, so the highlight follows the
					// press.
					owner.refreshSheet(sheet);
				}

				public void mouseClicked(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					// Toggles whichever sheet GVDql.activeSheet holds; the preceding press has
					// already asked the frame to show this tab's sheet.
					if (e.getClickCount() == 2) {
						try {
							GVDql.activeSheet.setMaximum(!GVDql.activeSheet.isMaximum());
						} catch (PropertyVetoException e1) {
							e1.printStackTrace();
						}
						owner.updateButtonsVisibility();
					}
				}
			};
			labelIcon.addMouseListener(showSheetListener);
			labelText.addMouseListener(showSheetListener);
			// Reveals the close icon while the pointer is over the icon or text, so the right-hand
			// label stays blank otherwise.
			MouseAdapter closeSheetListener = new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					labelClose.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/b_closesheet.gif"));
				}

				public void mouseExited(MouseEvent e) {
					labelClose.setIcon(null);
				}
			};
			labelIcon.addMouseListener(closeSheetListener);
			labelText.addMouseListener(closeSheetListener);

			labelClose.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e) {
					labelClose.setIcon(GMDql.getImageIcon("/com/quatafen/ide/spl/dql/images/m_removetable.gif"));
				}

				public void mouseExited(MouseEvent e) {
					labelClose.setIcon(null);
				}
			});
			// A left press closes the sheet through the frame cast to DQL; the strip is not
			// refreshed from here.
			labelClose.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					if (e.getButton() != MouseEvent.BUTTON1) {
						return;
					}
					((DQL) GVDql.appFrame).closeSheet((ISheetDql) sheet);
				}
			});
			// Size is fixed in all three dimensions so the GridBagLayout cannot stretch or shrink
			// the tab.
			Dimension d = new Dimension(buttonWidth, 25);
			setMaximumSize(d);
			setMinimumSize(d);
			setPreferredSize(d);
		}

		public void setSelected(boolean isSelected) {
			if (isSelected) {
				setBorder(BorderFactory.createEtchedBorder());
				setBackground((new JTable()).getSelectionBackground());
			} else {
				setBorder(BorderFactory.createRaisedBevelBorder());
				setBackground((new JPanel()).getBackground());
			}
		}

		public JInternalFrame getSheet() {
			return sheet;
		}

		/**
		 * Only the visible text changes; changeFileName updates the tooltips separately.
		 */
		public void rename(String newName) {
			labelText.setText(newName);
			repaint();
		}
	}

	/**
	 * 执行自动刷新的重命名改变动作
	 * @param sheet
	 * @param newFile
	 */
	public void changeFileName(ISheetDql sheet, String newFile) {
		// Finds the tab by identity and shows only the file name part of newFile, with the full
		// path as the tooltip. A sheet without a visible tab, or a call made before the first
		// refresh, leaves everything unchanged.
		if (sheetButtons != null) {
			for (int i = 0; i < sheetButtons.length; i++) {
				if (sheetButtons[i].getSheet() == sheet) {
					sheetButtons[i].rename(new File(newFile).getName());
					sheetButtons[i].setToolTipText(newFile);
					// The cast to JLabel holds because a SheetTabButton contains only its text,
					// icon and close labels.
					for (Component c : sheetButtons[i].getComponents()) {
						((JLabel) c).setToolTipText(newFile);
					}
					return;
				}
			}
		}
	}
}
