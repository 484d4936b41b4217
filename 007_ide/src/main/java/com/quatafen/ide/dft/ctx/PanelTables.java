package com.quatafen.ide.dft.ctx;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.MenuBase;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.meta.Step;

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

/**
 * Canvas to draw tables in the context.
 * 
 */
public class PanelTables extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * resource manager
	 */
	static MessageManager mm = DftMessage.get();

	private final Color TABLE_HEADER_BACK_COLOR = ConfigOptions.iValueBColor;
	private final Color TABLE_HEADER_SELECT_COLOR = TABLE_HEADER_BACK_COLOR;
	private final Color TABLE_HEADER_FORE_COLOR = ConfigOptions.iValueFColor;

	private final Color BODY_BACK_COLOR = ConfigOptions.iConstBColor;
	private final Color BODY_SELECT_COLOR = ConfigOptions.iConstBColor;
	private final Color BODY_FORE_COLOR = ConfigOptions.iValueFColor;

	// Highlight color of select table
	private final Color COLOR_SELECT = Color.RED;

	// attach Image size
	private int ICON_SIZE = 20;
	// row height
	private int ROW_HEIGHT = 20;
	// view width
	public static int VIEW_WIDTH = 200;
	// view separation
	public static int SEP_SIZE = 30;
	// center separation
	public static int CENTER_SEP = 100;

	private JScrollPane parent;

	private View[] srcViews;

	/**
	 * Name of the table selected.
	 */
	private String selectedName = null;

	/**
	 * View of the selected
	 */
	private View selView = null;
	private Font font;

	transient SelectionListener selectionListener;
	/**
	 * List of table attachments
	 */
	transient ArrayList<Attach> attaches;

	/**
	 * Path of the expand image
	 */
	transient String IMG_EXPAND = "m_expand.gif";

	/**
	 * Path of the collapse image
	 */
	transient String IMG_COLLAPSE = "m_collapse.gif";

	/**
	 * Constructor
	 * 
	 * @param parent
	 *            Holds panel
	 */
	public PanelTables(JScrollPane parent) {
		// The scroll pane whose viewport supplies the visible rectangle for painting, sizing and
		// scrolling to the selection.
		this.parent = parent;
		font = GC.font;
		// Must run after parent is set, since the mouse handlers read its viewport.
		init();
	}

	public void setSelectionListener(SelectionListener sl) {
		this.selectionListener = sl;
	}

	/**
	 * Sets attach list.
	 * 
	 * @param attaches
	 *            List of attaches
	 */
	public void setAttaches(ArrayList<Attach> attaches) {
		this.attaches = attaches;
	}

	public ArrayList<Attach> getAttaches() {
		return attaches;
	}

	/**
	 * Refresh the panel.
	 */
	public void refresh() {
		// Rebuilding the views reruns the layout and notifies the selection listener, so every
		// refresh reports the current selection again.
		resetViews();
		repaint();
	}

	/**
	 * Select a table, use name of the table parameter.
	 * 
	 * @param view
	 *            View to be selected,use the view name.
	 */
	public void selectView(Object view) {
		// Accepts null to clear the selection, a View, or a table name String; any other type
		// fails the cast.
		if (view == null) {
			selectedName = null;
		} else {
			if (view instanceof View) {
				selectedName = ((View) view).getName();
			} else {
				selectedName = (String) view;
			}
		}
		refresh();
	}

	// Scroll to the selected table
	private void scroll2SelectedView() {
		// Revalidating first lets the viewport pick up the new preferred size before the scroll
		// position is computed.
		revalidate();
		repaint();
		if (selView == null) {
			return;
		} else {
			Rectangle rect = new Rectangle(selView.x, selView.y, VIEW_WIDTH,
					selView.getHeight());
			if (scrollToVisible(parent.getViewport(), rect)) {
				repaint();
			}
		}
	}

	/**
	 * Scroll the viewport so that the fieldArea becomes visible. The
	 * viewComponent must add to the viewport.
	 * 
	 * @param viewport
	 *            The JViewport for scrolling.
	 * @param fieldArea
	 *            The dispaly rectang,include sceen co-ord or paint co-ord.
	 * @return if scrolled,return true.otherwie,return false.
	 */
	private boolean scrollToVisible(JViewport viewport, Rectangle fieldArea) {
		// The new position keeps SEP_SIZE of margin around the area, clamped so the viewport does
		// not pass the right or bottom edge of the view. With a 400 wide viewport at x 0 and an
		// area from x 500 to 700, x becomes 700 - 400 + 30 = 330.
		Rectangle viewArea = viewport.getViewRect();
		if (viewArea.contains(fieldArea)) {
			return false;
		}
		Point pos = new Point();
		int sep = PanelTables.SEP_SIZE;
		pos.x = viewArea.x;
		if (fieldArea.x + fieldArea.width > viewArea.x + viewArea.width) {
			pos.x = fieldArea.x + fieldArea.width - viewArea.width + sep;
		}
		// An area left of the current position wins over the right-edge move, so its left edge
		// plus margin is shown.
		pos.x = pos.x > fieldArea.x ? fieldArea.x - sep : pos.x;
		if (pos.x + viewArea.width > viewport.getView().getWidth()) {
			pos.x = viewport.getView().getWidth() - viewArea.width;
		}

		pos.y = viewArea.y;
		if (fieldArea.y + fieldArea.height > viewArea.y + viewArea.height) {
			pos.y = fieldArea.y + fieldArea.height - viewArea.height + sep;
		}
		pos.y = pos.y > fieldArea.y ? fieldArea.y - sep : pos.y;
		if (pos.y + viewArea.height > viewport.getView().getHeight()) {
			pos.y = viewport.getView().getHeight() - viewArea.height;
		}

		viewport.setViewPosition(pos);
		return true;
	}

	/**
	 * Draw the panel.
	 */
	public void paint(Graphics g) {
		Dimension d = this.getPreferredSize();

		// Clear screen
		g.setColor(ConfigOptions.iConstBColor);
		// The extra 9999 covers any viewport area beyond the preferred size, so no earlier content
		// remains.
		g.fillRect(0, 0, d.width + 9999, d.height + 9999);

		Rectangle dispWin = parent.getViewport().getViewRect();
		Font f = new Font("Dialog", Font.PLAIN, ConfigOptions.iFontSize);
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		// Row height follows the configured font but never drops below 20 pixels; icons are square
		// at the same size.
		ROW_HEIGHT = fm.getHeight() > 20 ? fm.getHeight() : 20;
		ICON_SIZE = ROW_HEIGHT;

		// Draw tables and attaches
		if (srcViews != null) {

			for (int i = 0; i < srcViews.length; i++) {
				if (isDisplayView(srcViews[i], dispWin)) {
					srcViews[i].draw(g);
				}
			}
			// The selection outline is drawn after all views so no neighbouring view paints over
			// it.
			if (selView != null && isDisplayView(selView, dispWin)) {
				selView.drawSelect(g, COLOR_SELECT);
			}
		}
	}

	/**
	 * Check if the table or attatch should be drawn. Every view is drawn.
	 * 
	 * @param v
	 *            View to be checked
	 * @param dispWin
	 *            Display window
	 * @return Always true.
	 */
	private boolean isDisplayView(View v, Rectangle dispWin) {
		return true;
	}

	/**
	 * Get preferred size of the panel
	 */
	public Dimension getPreferredSize() {
		// A 1 by 1 size before any attaches are set keeps the scroll pane from showing scrollbars.
		if (srcViews == null) {
			return new Dimension(1, 1);
		}

		Rectangle dispWin = parent.getViewport().getViewRect();
		int w = 1;
		int h = 1;
		for (View view : srcViews) {
			// Size covers every view plus a SEP_SIZE margin, and at least fills the visible
			// viewport.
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
	 * Draw text
	 * 
	 * @param g
	 *            Graphics
	 * @param text
	 *            Text content
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param hasIcon
	 *            Has icon or not
	 */
	private void drawText(Graphics g, String text, int x, int y, boolean hasIcon) {
		// The 3 pixels match the left padding added when drawing; with an icon, room for two icons
		// is also removed.
		int width = VIEW_WIDTH - 3;
		if (hasIcon) {
			width -= (ICON_SIZE * 2);
		}
		drawText(g, text, x, y, width);
	}

	/**
	 * Draw text
	 * 
	 * @param g
	 *            Graphics
	 * @param text
	 *            Text Content
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param maxWidth
	 *            Maximum width
	 */
	private void drawText(Graphics g, String text, int x, int y, int maxWidth) {
		if (text == null || text.length() == 0) {
			return;
		}
		// Line breaks and tabs become spaces so the text stays on one row.
		text = text.replaceAll("\r\n", " ");
		text = text.replaceAll("\r", " ");
		text = text.replaceAll("\n", " ");
		text = text.replaceAll("\t", " ");
		text = text.trim();

		FontMetrics fm = g.getFontMetrics();
		int width = 0;
		int index = -1;
		// When the summed char widths exceed maxWidth, the text is cut to end before the character
		// at i, the first that does not fit, so it always fits inside the view.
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

		// The baseline sits 4 pixels above the row bottom.
		g.drawString(text, x + 3, y + ROW_HEIGHT - 4);
	}

	// Get table view with name
	private View getView(String name) {
		if (srcViews == null || name == null) {
			return null;
		}
		for (int i = 0; i < srcViews.length; i++) {
			if (name.equals(srcViews[i].getName())) {
				return srcViews[i];
			}
		}
		return null;
	}

	// Check if a point is in a certain area, if it in the icon, expand table
	private View clickView(int x, int y) {
		// The expand icon in the top right corner is tested before the view body, so a click there
		// both toggles expansion and selects the view. Edges are exclusive.
		View views[] = srcViews;
		if (views == null) {
			return null;
		}

		for (int i = 0; i < views.length; i++) {
			int x2 = views[i].x + VIEW_WIDTH;
			int x1 = x2 - ICON_SIZE;
			int y1 = views[i].y;
			int y2 = y1 + ICON_SIZE;
			if (x1 < x && x < x2 && y1 < y && y < y2) {
				// Clicked the expand icon, toggle expansion
				expandView(views[i], !views[i].isExpand());
				return views[i];
			}
			x1 = views[i].x;
			x2 = views[i].x + VIEW_WIDTH;
			y1 = views[i].y;
			y2 = y1 + views[i].getHeight();
			if (x1 < x && x < x2 && y1 < y && y < y2) {

				return views[i];
			}
		}
		return null;
	}

	/**
	 * Requires a selection listener to be set before the first refresh, since every path calls it.
	 */
	private void resetViews() {
		srcViews = null;
		selView = null;
		if (attaches == null || attaches.size() == 0) {
			selectionListener.selectionChanged(null);
			return;
		}
		int size = attaches.size();
		srcViews = new View[size];

		// More columns are used on wider screens: 4, 5 above 1500 pixels, 6 above 1900.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int screenWidth = screenSize.width;
		int cols = 4;
		if (screenWidth > 1500)
			cols++;
		if (screenWidth > 1900)
			cols++;

		// One row too many is allowed for; the loops stop once count reaches size. With 9 attaches
		// and 4 columns, rows is 3.
		int rows = size / cols + 1;
		int lastX = 0;
		int lastY = 0;
		int rowMaxHeight = 0;
		int count = 0;
		for (int i = 0; i < rows; i++) {
			lastX = 0;
			// Each row starts below the tallest view of the rows above, so expanded tables do not
			// overlap.
			lastY = rowMaxHeight;
			for (int j = 0; j < cols; j++) {
				count = i * cols + j;
				if (count >= size) {
					break;
				}

				Attach attach = attaches.get(count);
				srcViews[count] = new View(attach);
				if (j > 0) {
					lastX = srcViews[count - 1].x + srcViews[count - 1].w;
				}
				srcViews[count].x = lastX + SEP_SIZE;
				srcViews[count].y = lastY + SEP_SIZE;
				srcViews[count].w = VIEW_WIDTH;
				srcViews[count].row = i;
				srcViews[count].col = j;
				rowMaxHeight = Math.max(rowMaxHeight, srcViews[count].y
						+ srcViews[count].getHeight());
			}
			if (count >= size) {
				break;
			}
		}
		if (selectedName == null) {
			selectionListener.selectionChanged(null);
		} else {
			// The selected name is expected to match a view; a name with no matching attach leaves
			// selView null here.
			selView = getView(selectedName);
			if (selView == null) {
				selectionListener.selectionChanged(null);
			} else {
				selView.isSelected = true;
				scroll2SelectedView();
				selectionListener.selectionChanged(selView.getAttach());
			}
		}
	}

	/**
	 * Does nothing.
	 */
	public void resizePanel() {

	}

	// initialization
	private void init() {
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				// A click outside every view returns null and clears the selection.
				View view = clickView(x, y);
				selectView(view);
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3) {
					return;
				} else {
					JPopupMenu pop = new JPopupMenu();
					JMenuItem mi = new JMenuItem(mm.getMessage("label.expand"));
					mi.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + IMG_EXPAND));
					mi.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							expandTables(true);
						}
					});
					pop.add(mi);
					mi = new JMenuItem(mm.getMessage("label.collapse"));
					mi.setIcon(GM
							.getImageIcon(Consts.IMAGE_SRC + IMG_COLLAPSE));
					mi.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent e) {
							expandTables(false);
						}
					});
					pop.add(mi);

					if (selView != null) {
						// The view's commands reuse items from the application menu, which is
						// taken to be a MenuCtx.
						final MenuCtx mc = (MenuCtx) GV.appMenu;
						ActionListener menuAciton = new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								String menuId = "";
								try {
									// Each cloned item carries its command id as its component
									// name, parsed back here to run the command.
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
						pop.add(mc.cloneMenuItem(MenuBase.iFIRST_PAGE, menuAciton));
						pop.add(mc.cloneMenuItem(MenuBase.iNEXT_PAGE, menuAciton));
						pop.add(mc.cloneMenuItem(MenuBase.iPREVIOUS_PAGE, menuAciton));
						pop.add(mc.cloneMenuItem(MenuBase.iLAST_PAGE, menuAciton));
					}

					if (pop != null) {
						pop.show(e.getComponent(), e.getX(), e.getY());
					}

				}
			}
		});
	}

	/**
	 * Expand or collapse a view.
	 * 
	 * @param view
	 *            New expand view
	 * @param bExpand
	 *            If expand or not
	 */
	private void expandView(View view, boolean bExpand) {
		view.setExpanded(bExpand);
	}

	/**
	 * Expand or collapse all tables.
	 * 
	 * @param bExpand
	 *            If true,expand,or,collapse
	 */
	private void expandTables(boolean bExpand) {
		if (srcViews == null) {
			return;
		}
		for (int i = 0; i < srcViews.length; i++) {
			expandView(srcViews[i], bExpand);
		}
		// Heights change with expansion, so the layout is rebuilt and the view reset for the
		// scroll pane to take the new size.
		resetViews();
		parent.getViewport().setView(this);
		repaint();
	}

	/**
	 * View of a table attach drawn on the panel. The expand state is kept in
	 * the attach.
	 */
	class View {

		Attach attach;

		boolean isSelected = false;

		transient int x, y; // location

		transient int w = VIEW_WIDTH; // width

		transient int row;

		transient int col;

		transient int MAX_ROWS = 256; // max rows to expand

		public View(Attach v) {
			attach = v;
		}

		/**
		 * Get attach of the view
		 * 
		 * @return Attach of the view
		 */
		public Attach getAttach() {
			return attach;
		}

		/**
		 * If the view is expanded.
		 * 
		 * @return If the view is expanded.
		 */
		public boolean isExpand() {
			return attach.isExpanded();
		}

		/**
		 * Set expand flag of the view.
		 * 
		 * @param b
		 *            If expand or not
		 */
		public void setExpanded(boolean b) {
			attach.setExpanded(b);
		}

		/**
		 * Get view height
		 * 
		 * @return View height
		 */
		public int getHeight() {
			// A header row plus one row per field when expanded, capped at MAX_ROWS; 300 fields
			// give 257 rows.
			int h = ROW_HEIGHT;
			ArrayList<String> fieldNames = attach.fieldNames();
			if (isExpand() && fieldNames != null) {
				int min = Math.min(fieldNames.size(), MAX_ROWS);
				h += min * ROW_HEIGHT;
			}

			return h;
		}

		/**
		 * Draw table view
		 * 
		 * @param g
		 *            Graphics
		 */
		public void draw(Graphics g) {
			Color fillColor = ConfigOptions.iValueBColor;
			Color borderColor = ConfigOptions.iValueFColor;
			Color hbc;
			if (isSelected) {
				hbc = TABLE_HEADER_SELECT_COLOR;
			} else {
				hbc = TABLE_HEADER_BACK_COLOR;
			}
			Color hfc = TABLE_HEADER_FORE_COLOR;

			// Draw header background
			int x1, y1;
			g.setColor(hbc);
			g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
			x1 = x;
			y1 = y;

			// Draw header Icon
			g.setColor(fillColor);
			g.fillRect(x1, y1, ICON_SIZE, ICON_SIZE);
			g.setColor(borderColor);
			g.drawRect(x1, y1, ICON_SIZE, ICON_SIZE);
			Image img = MenuBase.getMenuImageIcon(Step.TEXT).getImage();
			g.drawImage(img, x + 1, y + 1, ICON_SIZE, ICON_SIZE, null);
			// Draw header text
			g.setColor(hfc);
			g.setFont(new Font("Dialog", Font.BOLD,
					ConfigOptions.iFontSize));
			drawText(g, getName(), x + ICON_SIZE, y, true);
			// Draw expansion button
			String sIcon;
			if (!isExpand()) {
				sIcon = IMG_EXPAND;
			} else {
				sIcon = IMG_COLLAPSE;
			}
			x1 = x + VIEW_WIDTH - ICON_SIZE;
			g.setColor(fillColor);
			g.fillRect(x1, y, ICON_SIZE, ICON_SIZE);
			g.setColor(borderColor);
			g.drawRect(x1, y, ICON_SIZE, ICON_SIZE);
			img = GM.getImageIcon(Consts.IMAGE_SRC + sIcon).getImage();
			g.drawImage(img, x1 + 1, y + 1, ICON_SIZE, ICON_SIZE, null);
			g.setColor(borderColor);
			g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);
			ArrayList<String> fieldNames = attach.fieldNames();
			if (isExpand() && fieldNames != null) {
				// Draw the field rows
				int size = fieldNames.size();
				y1 = y;
				g.setFont(new Font("Dialog", Font.PLAIN,
						ConfigOptions.iFontSize));
				for (int i = 0; i < size; i++) {
					y1 += ROW_HEIGHT;
					if (isSelected) {
						g.setColor(BODY_SELECT_COLOR);
					} else {
						g.setColor(BODY_BACK_COLOR);
					}
					g.fillRect(x, y1, VIEW_WIDTH, ROW_HEIGHT);
					// Draw image
					if (attach.isDim(i)) {
						// Key attaches use the key icon, others the dimension icon
						if (attach.isKey()) {
							img = GM.getImageIcon(
									"/com/quatafen/ide/common/resources/key.png")
									.getImage();
						} else {
							img = GM.getImageIcon(
									Consts.IMAGE_SRC + "dim.png").getImage();
						}
						g.drawImage(img, x + 1, y1 + 1, ICON_SIZE, ICON_SIZE,
								null);
					}
					g.setColor(BODY_FORE_COLOR);

					String dispField = fieldNames.get(i);
					// Mark the last shown row when there are more fields than
					// MAX_ROWS
					if (i == MAX_ROWS - 1 && size > MAX_ROWS) {
						g.setFont(new Font("Dialog", Font.BOLD,
								ConfigOptions.iFontSize));
						dispField += "   ...";
					}
					drawText(g, dispField, x + ICON_SIZE - 5, y1, true);
					g.setColor(borderColor);
					g.drawRect(x, y1, VIEW_WIDTH, ROW_HEIGHT);

					// Stops at MAX_ROWS so drawing matches the height from getHeight.
					if (i == MAX_ROWS - 1) {
						break;
					}
				}
			}
		}

		/**
		 * Draw selection effect
		 * 
		 * @param g
		 *            Graphics
		 * @param color
		 *            Select color
		 */
		public void drawSelect(Graphics g, Color color) {
			g.setColor(color);
			// Three nested rectangles make a 3 pixel border just outside the view.
			g.drawRect(x - 1, y - 1, VIEW_WIDTH + 2, getHeight() + 2);
			g.drawRect(x - 2, y - 2, VIEW_WIDTH + 4, getHeight() + 4);
			g.drawRect(x - 3, y - 3, VIEW_WIDTH + 6, getHeight() + 6);
		}

		/**
		 * Draw highlight
		 * 
		 * @param g
		 *            Graphics
		 * @param color
		 *            Highlight color
		 */
		public void drawHighLight(Graphics g, Color color) {
			drawSelect(g, color);
		}

		/**
		 * Get view name
		 * 
		 * @return View name
		 */
		public String getName() {
			return attach.getName();
		}

		/**
		 * Get view name
		 */
		public String toString() {
			return getName();
		}
	}

}
