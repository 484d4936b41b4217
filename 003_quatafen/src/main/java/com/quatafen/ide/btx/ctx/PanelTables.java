/*
 * Draws a scrollable grid of boxes, one per Attach, and lets the user select or expand them with
 * the mouse. Each box has a header showing its name and, when expanded, one row per field name.
 * resetViews rebuilds the View array from the attach list, lays it out in rows, finds the
 * selection again by name and reports it to the SelectionListener; paint then draws every view and
 * frames the selected one. Mouse presses go through clickView, which may toggle expansion, and
 * then selectView, which stores the name and rebuilds. A listener must be set before the first
 * refresh, since every path of resetViews calls it.
 */
package com.quatafen.ide.btx.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.btx.Consts;
import com.quatafen.ide.btx.MenuBase;
import com.quatafen.ide.btx.etl.meta.Step;
import com.quatafen.ide.btx.resources.BtxMessage;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class PanelTables extends JPanel {
	private static final long serialVersionUID = 1L;

	static MessageManager mm = BtxMessage.get();

	/**
	 * Header and body colours; each select variant equals its normal one, so selection shows only
	 * through the red frame drawn by drawSelect.
	 */
	private final Color TABLE_HEADER_BACK_COLOR = (new Color(128, 160, 192)).brighter();
	private final Color TABLE_HEADER_SELECT_COLOR = TABLE_HEADER_BACK_COLOR;
	private final Color TABLE_HEADER_FORE_COLOR = Color.DARK_GRAY;
	private final Color BODY_BACK_COLOR = Color.WHITE;
	private final Color BODY_SELECT_COLOR = Color.WHITE;
	private final Color BODY_FORE_COLOR = Color.BLACK;

	private final Color COLOR_SELECT = Color.RED;

	/**
	 * Both start at 20 and are reset on every paint to the font's line height, never below 20,
	 * with ICON_SIZE equal to ROW_HEIGHT afterwards; layouts built in resetViews use the value
	 * from the last paint.
	 */
	private int ICON_SIZE = 20;

	private int ROW_HEIGHT = 20;

	/**
	 * Width in pixels of every view box, used for layout, drawing and hit tests alike.
	 */
	public static int VIEW_WIDTH = 200;
	
	/**
	 * Gap in pixels between boxes and the margin around the grid, also the slack left when
	 * scrolling a box into sight.
	 */
	public static int SEP_SIZE = 30;

	public static int CENTER_SEP = 100;

	private JScrollPane parent;

	private View[] srcViews;


	/**
	 * Name of the selected attach, which survives rebuilds; selView is the View found for it in
	 * the latest rebuild, or null.
	 */
	private String selectedName = null;

	private View selView = null;

	private Font font;

	private static final String IMAGES_PATH = "/com/quatafen/ide/btx/resources/";

	transient SelectionListener selectionListener;
	transient ArrayList<Attach> attaches;

	
	transient String IMG_EXPAND = "m_expand.gif";
	transient String IMG_COLLAPSE = "m_collapse.gif";
	public PanelTables(JScrollPane parent) {
		this.parent = parent;
		this.font = GC.font;

		init();
	}

	public void setSelectionListener(SelectionListener sl) {
		this.selectionListener = sl;
	}

	/**
	 * Only stores the list; nothing is laid out until refresh runs.
	 */
	public void setAttaches(ArrayList<Attach> attaches) {
		this.attaches = attaches;
	}

	public ArrayList<Attach> getAttaches() {
		return this.attaches;
	}

	public void refresh() {
		resetViews();
		repaint();
	}

	/**
	 * Accepts a View, a String name or null; any other type fails the String cast. The stored name
	 * then drives a full rebuild, which finds the view again and notifies the listener.
	 */
	public void selectView(Object view) {
		if (view == null) {
			selectedName = null;
		} else if (view instanceof View) {
			selectedName = ((View) view).getName();
		} else {
			selectedName = (String) view;
		}
		refresh();
	}

	/**
	 * Revalidates first so the scroll pane sees the new preferred size before the selected box is
	 * scrolled into view.
	 */
	private void scroll2SelectedView() {
		this.revalidate();
		this.repaint();

		if (this.selView != null) {
			Rectangle rect = new Rectangle(selView.x, selView.y, PanelTables.VIEW_WIDTH, selView.getHeight());
			if (scrollToVisible(parent.getViewport(), rect)) {
				this.repaint();
			}
		}
	}

	/**
	 * Returns false without moving when the area is already fully visible. On each axis it moves
	 * just far enough to show the far edge plus sep; if that hides the near edge, it puts the near
	 * edge sep pixels in instead, then clamps so the view stays inside the panel. Example: view x
	 * 0 and width 500, box x 720 and width 200; 920 exceeds 500, so x becomes 920 - 500 + 30 =
	 * 450, which is not past 720, so pixels 450 to 950 are shown.
	 */
	private boolean scrollToVisible(JViewport viewport, Rectangle fieldArea) {
		Rectangle viewArea = viewport.getViewRect();
		if (viewArea.contains(fieldArea))
			return false;

		Point pos = new Point();
		int sep = PanelTables.SEP_SIZE;

		pos.x = viewArea.x;
		if ((fieldArea.x + fieldArea.width) > (viewArea.x + viewArea.width)) {
			pos.x = fieldArea.x + fieldArea.width - viewArea.width + sep;
		}
		pos.x = (pos.x > fieldArea.x) ? (fieldArea.x - sep) : pos.x;
		if ((pos.x + viewArea.width) > viewport.getView().getWidth()) {
			pos.x = viewport.getView().getWidth() - viewArea.width;
		}
		pos.y = viewArea.y;
		if ((fieldArea.y + fieldArea.height) > (viewArea.y + viewArea.height)) {
			pos.y = fieldArea.y + fieldArea.height - viewArea.height + sep;
		}
		pos.y = (pos.y > fieldArea.y) ? (fieldArea.y - sep) : pos.y;
		if ((pos.y + viewArea.height) > viewport.getView().getHeight()) {
			pos.y = viewport.getView().getHeight() - viewArea.height;
		}

		viewport.setViewPosition(pos);
		return true;
	}

	public void paint(Graphics g) {
		Dimension d = this.getPreferredSize();
		// Clears an area 9999 pixels wider and taller than the preferred size, covering the whole
		// surface outside the current layout too.
		g.clearRect(0, 0, d.width + 9999, d.height + 9999);

		Rectangle dispWin = parent.getViewport().getViewRect();
		// Font size comes from ConfigOptions.iColCount; row height follows its measured line
		// height with 20 as the floor.
		Font f = new Font("Dialog", Font.PLAIN, ConfigOptions.iColCount);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		ROW_HEIGHT = (fm.getHeight() > 20) ? fm.getHeight() : 20;
		ICON_SIZE = ROW_HEIGHT;

		if (srcViews != null) {
			for (int i = 0; i < srcViews.length; i++) {
				// isDisplayView returns true for any input, so every view is drawn whatever the
				// visible window.
				if (isDisplayView(srcViews[i], dispWin))
					srcViews[i].draw(g);
			}

			// The selection frame is drawn after all boxes so a neighbouring box cannot paint over
			// it.
			if (selView != null && isDisplayView(selView, dispWin))
				selView.drawSelect(g, COLOR_SELECT);
			return;
		}
	}

	private boolean isDisplayView(View v, Rectangle dispWin) {
		return true;
	}

	/**
	 * Bounding box of all views plus a SEP_SIZE margin on the right and bottom, widened to at
	 * least the viewport size so the panel fills the visible area; 1 by 1 when nothing is laid
	 * out.
	 */
	public Dimension getPreferredSize() {
		if (this.srcViews == null)
			return new Dimension(1, 1);

		Rectangle dispWin = parent.getViewport().getViewRect();

		int w = 1, h = 1;
		for (View view : srcViews) {
			w = Math.max(view.x + view.w + SEP_SIZE, w);
			h = Math.max(view.y + view.getHeight() + SEP_SIZE, h);
		}
		if (dispWin != null) {
			w = Math.max(dispWin.width, w);
			h = Math.max(dispWin.height, h);
		}
		return new Dimension(w, h);
	}

	/**
	 * Leaves room for the left icon and the right toggle: with width 200 and icon size 20, 200 - 3
	 * - 40 = 157 pixels remain for text.
	 */
	private void drawText(Graphics g, String text, int x, int y, boolean hasIcon) {
		int width = VIEW_WIDTH - 3;
		if (hasIcon) {
			width -= (ICON_SIZE * 2);
		}
		drawText(g, text, x, y, width);
	}

	private void drawText(Graphics g, String text, int x, int y, int maxWidth) {
		if (text == null || text.length() == 0)
			return;

		// Line breaks and tabs become spaces so a name or field always draws on a single line.
		text = text.replaceAll("\r\n", " ");
		text = text.replaceAll("\r", " ");
		text = text.replaceAll("\n", " ");
		text = text.replaceAll("\t", " ");
		text = text.trim();

		FontMetrics fm = g.getFontMetrics();
		int width = 0;
		int index = -1;
		// Cuts the text before the first character that would push the total width past maxWidth.
		// Example: maxWidth 100 and the tenth character (index 9) crossing it keeps indices 0 to
		// 8.
		for (int i = 0; i < text.length(); i++) {
			width += fm.charWidth(text.charAt(i));
			if (width > maxWidth) {
				index = i;
				break;
			}
		}
		if (index > -1) {
			text = text.substring(0, index);
		}
		// Text is indented 3 pixels, with its baseline 4 pixels above the bottom of the row.
		g.drawString(text, x + 3, y + ROW_HEIGHT - 4);
	}

	/**
	 * Linear search returning the first view whose name equals the given one; null when nothing is
	 * laid out or no name is given.
	 */
	private View getView(String name) {
		if (srcViews == null || name == null)
			return null;

		for (int i = 0; i < srcViews.length; i++) {
			if (name.equals(srcViews[i].getName())) {
				return srcViews[i];
			}
		}
		return null;

	}

	/**
	 * Hit test in array order. A press strictly inside the toggle square at a box's top-right
	 * corner flips that box's expansion and returns the box; a press strictly inside the box
	 * returns it unchanged; a press on an outer edge or outside every box gives null.
	 */
	private View clickView(int x, int y) {
		View[] views = srcViews;
		if (views == null)
			return null;

		View v, view = null;
		for (int i = 0; i < views.length; i++) {
			v = views[i];
			int x2 = v.x + VIEW_WIDTH;
			int x1 = x2 - ICON_SIZE;
			int y1 = v.y;
			int y2 = y1 + ICON_SIZE;
			if (x1 < x && x < x2 && y1 < y && y < y2) {
				expandView(v, !views[i].isExpand());
				return v;
			}

			x1 = v.x;
			x2 = v.x + VIEW_WIDTH;
			y1 = v.y;
			y2 = y1 + v.getHeight();
			if (x1 < x && x < x2 && y1 < y && y < y2) {
				view = v;
				return view;
			}
		}
		return null;
	}

	/**
	 * Discards the old views and builds new ones from attaches, so every change of data, expansion
	 * or selection ends up here.
	 */
	private void resetViews() {
		this.srcViews = null;
		selView = null;

		if ((attaches == null) || (attaches.size() == 0)) {
			// With no attaches the panel empties and the listener is told nothing is selected;
			// selView was already cleared above.
			this.selectionListener.selectionChanged(null);
			return;
		}

		int size = attaches.size();
		this.srcViews = new View[size];

		// Boxes per row: 4, plus one each when the screen is wider than 1500 and than 1900 pixels,
		// so a 1920 pixel screen gives 6.
		int COLS = 4;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int w = screenSize.width;
		if (w > 1500)
			COLS++;
		if (w > 1900)
			COLS++;

		// One row more than full rows need; the spare row ends at once through the count check.
		// Example: 10 attaches in 4 columns give 3 rows holding indices 0-3, 4-7 and 8-9.
		int rows = (size / (COLS)) + 1;
		int lastX = 0, lastY = 0, count = 0;
		int rowMaxHeight = 0;

		for (int row = 0; row < rows; row++) {

			// Each row starts SEP_SIZE below the lowest bottom edge of all boxes placed so far, so
			// one expanded box pushes the whole next row down.
			lastY = rowMaxHeight;

			lastX = 0;
			for (int col = 0; col < COLS; col++) {
				count = (row * COLS) + col;
				if (count >= size)
					break;

				Attach attach = attaches.get(count);
				srcViews[count] = new View(attach);
				if (col > 0) {
					// Boxes in a row sit side by side with SEP_SIZE between them; with width 200
					// the x positions are 30, 260, 490 and 720.
					lastX = srcViews[count - 1].x + srcViews[count - 1].w;
				}
				srcViews[count].x = lastX + SEP_SIZE;
				srcViews[count].y = lastY + SEP_SIZE;

				srcViews[count].w = VIEW_WIDTH;
				srcViews[count].row = row;
				srcViews[count].col = col;
				rowMaxHeight = Math.max(rowMaxHeight, srcViews[count].y + srcViews[count].getHeight());
			}

			if (count >= size)
				break;
		}

		if (selectedName == null) {
			this.selectionListener.selectionChanged(null);
		} else {
			// The selected name is looked up among the current attaches by name; when none
			// matches, the listener is told that nothing is selected.
			selView = getView(selectedName);
			if (selView == null) {
				this.selectionListener.selectionChanged(null);
				return;
			}
			// The view is marked, scrolled into sight, and only then reported to the listener with
			// its attach.
			selView.isSelected = true;
			this.scroll2SelectedView();
			this.selectionListener.selectionChanged(selView.getAttach());
		}
	}

	public void resizePanel() {

	}

	private void init() {
		addMouseListener(new MouseAdapter() {
			// A press picks a view, possibly toggling it, then rebuilds with that view selected; a
			// press on empty space clears the selection.
			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				View view = clickView(x, y);
				selectView(view);
			}

			public void mouseReleased(MouseEvent e) {
				// The popup opens only on release of the right button.
				if (e.getButton() != MouseEvent.BUTTON3) {
					return;
				}
				JPopupMenu pop = new JPopupMenu();
				
				JMenuItem mi = new JMenuItem(mm.getMessage("label.expand"));
				mi.setIcon(GM.getImageIcon(IMAGES_PATH + IMG_EXPAND));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						expandTables(true);
					}
				});
				pop.add(mi);

				mi = new JMenuItem(mm.getMessage("label.collapse"));
				mi.setIcon(GM.getImageIcon(IMAGES_PATH + IMG_COLLAPSE));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						expandTables(false);
					}
				});
				pop.add(mi);

				if(selView!=null) {
				// Extra items are cloned from the application menu, which must be a MenuCtx. Each
				// item's name holds the numeric command id that the action parses and runs, and
				// any failure is shown through GM.showException.
				final MenuCtx mc = (MenuCtx) GV.appMenu;

				ActionListener menuAction = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						String menuId = "";
						try {
							JMenuItem mi = (JMenuItem) e.getSource();
							menuId = mi.getName();
							short cmdId = Short.parseShort(menuId);
							mc.executeCmd(cmdId);
						} catch (Exception ex) {
							GM.showException(ex);
						}
					}
				};
				pop.addSeparator();
				pop.add(mc.cloneMenuItem((short) 1135, menuAction));
				pop.add(mc.cloneMenuItem((short) 1140, menuAction));
				pop.add(mc.cloneMenuItem((short) 1150, menuAction));
				pop.add(mc.cloneMenuItem((short) 1155, menuAction));
				}
				if (pop != null) {
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	private void expandView(View view, boolean expand) {
		view.setExpanded(expand);
	}

	/**
	 * Sets every view to the same state, rebuilds the layout with the new heights and puts the
	 * panel back into the viewport so the scroll pane picks up its new size.
	 */
	private void expandTables(boolean isExpand) {
		if (srcViews == null)
			return;
		for (int i = 0; i < srcViews.length; i++) {
			expandView(srcViews[i], isExpand);
		}
		resetViews();
		this.parent.getViewport().setView(this);
		repaint();
	}

	/**
	 * One box for an Attach; the expansion state lives in the Attach and so carries over when
	 * views are rebuilt, while position and size are set by resetViews.
	 */
	class View {
		Attach attach;

		boolean isSelected = false;

		transient int x;

		transient int y;

		transient int w = VIEW_WIDTH;

		transient int row;

		transient int col;
		
		/**
		 * Cap on drawn field rows, shared by getHeight and draw so the box height matches what is
		 * painted.
		 */
		transient int MAX_ROWS = 256;

		public View(Attach attach) {
			this.attach = attach;
		}

		public Attach getAttach() {
			return attach;
		}

		public boolean isExpand() {
			return attach.isExpanded();
		}

		public void setExpanded(boolean b) {
			attach.setExpanded(b);
		}

		/**
		 * Header row plus one row per field when expanded, capped at MAX_ROWS: with row height 20
		 * and 3 fields, 20 + 60 = 80.
		 */
		public int getHeight() {
			int h = ROW_HEIGHT;
			ArrayList<String> fieldNames = attach.fieldNames();

			if (this.isExpand() && fieldNames != null) {
				int min = Math.min(fieldNames.size(),MAX_ROWS);
				h += min * ROW_HEIGHT;
				return h;
			}
			return h;
		}

		/**
		 * Paints the header with the left icon box, the bold name and the expand or collapse
		 * toggle, then, when expanded, one row per field name.
		 */
		public void draw(Graphics g) {
			String sIcon;
			int x1, y1, lineY;
			Color hbc, hfc;

			if (isSelected) {
				hbc = TABLE_HEADER_SELECT_COLOR;
			} else {
				hbc = TABLE_HEADER_BACK_COLOR;
			}
			hfc = TABLE_HEADER_FORE_COLOR;

			g.setColor(hbc);
			g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);

			x1 = x;
			y1 = y;
			g.setColor(Color.WHITE);
			g.fillRect(x1, y1, ICON_SIZE, ICON_SIZE);
			g.setColor(Color.BLACK);
			g.drawRect(x1, y1, ICON_SIZE, ICON_SIZE);

			Image img;
			
			img = MenuBase.getMenuImageIcon(Step.TEXT).getImage();
			g.drawImage(img, x + 1, y + 1, ICON_SIZE, ICON_SIZE, null);

			g.setColor(hfc);
			g.setFont(new Font("Dialog", Font.BOLD, ConfigOptions.iColCount));
			drawText(g, getName(), x + ICON_SIZE, y, true);

			if (!isExpand()) {
				sIcon = IMG_EXPAND;
			} else {
				sIcon = IMG_COLLAPSE;
			}
			x1 = x + VIEW_WIDTH - ICON_SIZE;
			y1 = y;
			g.setColor(Color.WHITE);
			g.fillRect(x1, y1, ICON_SIZE, ICON_SIZE);
			g.setColor(Color.BLACK);
			g.drawRect(x1, y1, ICON_SIZE, ICON_SIZE);
			img = GM.getImageIcon(IMAGES_PATH + sIcon).getImage();
			g.drawImage(img, x1 + 1, y1 + 1, ICON_SIZE, ICON_SIZE, null);

			g.setColor(Color.BLACK);
			g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);

			ArrayList<String> fieldNames = attach.fieldNames();

			if (this.isExpand() && fieldNames != null) {
				int size = fieldNames.size();
				lineY = y;
				g.setFont(new Font("Dialog", Font.PLAIN, ConfigOptions.iColCount));
				
				for (int i = 0; i < size; i++) {
					lineY += ROW_HEIGHT;

					if (isSelected) {
						g.setColor(BODY_SELECT_COLOR);
					} else {
						g.setColor(BODY_BACK_COLOR);
					}
					g.fillRect(x, lineY, VIEW_WIDTH, ROW_HEIGHT);

					// Fields flagged by isDim get an icon in the row's left square; when the
					// attach reports isKey, every flagged row shows the key icon instead of the
					// dimension icon.
					if (this.attach.isDim(i)) {
						if (this.attach.isKey()) {
							img = GM.getImageIcon("/com/quatafen/ide/common/resources/key.png").getImage();
						}else {
							img = GM.getImageIcon(Consts.IMAGE_SRC+"dim.png").getImage();
						}
						g.drawImage(img, x + 1, lineY + 1, ICON_SIZE, ICON_SIZE, null);

					}

					g.setColor(BODY_FORE_COLOR);
					String dispField = fieldNames.get(i);
					// On the last allowed row with more fields left, the name is bolded and
					// followed by an ellipsis, and drawing stops after that row.
					if(i==MAX_ROWS-1 && size > MAX_ROWS) {
						g.setFont(new Font("Dialog", Font.BOLD, ConfigOptions.iColCount));
						dispField += "   ...";
					}

					drawText(g, dispField, x + ICON_SIZE - 5, lineY, true);

					g.setColor(Color.BLACK);
					g.drawRect(x, lineY, VIEW_WIDTH, ROW_HEIGHT);
					if(i==MAX_ROWS-1)
						return;
				}
			}			
		}

		/**
		 * Three nested rectangles 1 to 3 pixels outside the box form a 3 pixel frame.
		 */
		public void drawSelect(Graphics g, Color color) {
			g.setColor(color);
			g.drawRect(x - 1, y - 1, VIEW_WIDTH + 2, getHeight() + 2);
			g.drawRect(x - 2, y - 2, VIEW_WIDTH + 4, getHeight() + 4);
			g.drawRect(x - 3, y - 3, VIEW_WIDTH + 6, getHeight() + 6);
		}

		public void drawHighLight(Graphics g, Color color) {
			drawSelect(g, color);
		}

		public String getName() {
			return attach.getName();
		}

		public String toString() {
			return getName();
		}
	}
}
