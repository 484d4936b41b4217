/*
 * Lays out the steps of an EtlSteps model as a grid of boxes inside a scroll pane, paints them,
 * and lets the user select, expand, collapse, edit and delete steps with the mouse. Each refresh
 * throws away the View array, rebuilds it from the current step list, looks up the remembered
 * selected name again, scrolls that box into view and tells the selection listener. Painting
 * colours the field rows of steps named by the selected step's references and of its sub
 * references differently. setEtlSteps, setEditListener and setSelectionListener must be called
 * before any refresh or mouse event, since those paths use the three fields without null checks.
 */
package com.quatafen.ide.dft.etl.control;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.ConfigOptions;
import com.quatafen.ide.common.EditListener;
import com.quatafen.ide.common.GC;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.dft.Consts;
import com.quatafen.ide.dft.etl.SelectionListener;
import com.quatafen.ide.dft.resources.DftMessage;
import com.quatafen.ide.dft.step.dialog.IStepEditor;
import com.quatafen.ide.dft.step.meta.EtlSteps;
import com.quatafen.ide.dft.step.meta.Step;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public class PanelSteps extends JPanel {
	private static final long serialVersionUID = 1L;

	// 右键菜单翻译
	static MessageManager mm = DftMessage.get();

	// ---------------------------------------
	// 背景颜色
	private final Color TABLE_HEADER_COLOR_EMPTY = ConfigOptions.iValueBColor;
	private final Color TABLE_HEADER_COLOR_TABLE = ConfigOptions.iValueBColor;
	/**
	 * Header background for steps whose result type is TYPE_CURSOR; empty and all other result
	 * types share the configured value background.
	 */
	private final Color TABLE_HEADER_COLOR_CURSOR = Color.YELLOW.brighter();
	private final Color TABLE_HEADER_FORE_COLOR = ConfigOptions.iValueFColor;

	/**
	 * Outline colour for the selected box, drawn after every other box so it lies on top.
	 */
	private final Color COLOR_SELECT = Color.RED;

	// ---------------------------------------

	private int ICON_SIZE = 20;

	/**
	 * Recomputed on every paint as the font height, but never below 20; ICON_SIZE is kept equal to
	 * it, so icons are square cells of one row.
	 */
	private int ROW_HEIGHT = 20;

	/**
	 * Pixel width of every box; layout, hit testing, scrolling and drawing all rely on it.
	 */
	public static int VIEW_WIDTH = 200;

	// 游标间隔
	public static int SEP_SIZE = 30;

	// ---------------------------------------

	private JScrollPane parent; // 父窗口

	// 已经加载过的游标视图对象
	private View[] srcViews;

	/**
	 * The selection is kept by name because the View objects are recreated on each refresh;
	 * selectedView is then found again from this name.
	 */
	private String selectedName = null;
	private View selectedView = null;
	private Font font;

	transient EditListener editListener;

	transient SelectionListener selectionListener;

	/**
	 * The step model that this panel shows and changes.
	 */
	transient EtlSteps es;

	/**
	 * Image file names, appended to Consts.IMAGE_SRC when loaded.
	 */
	transient String IMG_EXPAND = "m_expand.gif";
	transient String IMG_COLLAPSE = "m_collapse.gif";

	/**
	 * 构造函数
	 */
	public PanelSteps(JScrollPane parent) {
		this.parent = parent;
		font = GC.font;
		// Registers the mouse handlers that drive selection, expansion, the popup menu and
		// editing.
		init();
	}

	public void setEditListener(EditListener el) {
		editListener = el;
	}

	public void setSelectionListener(SelectionListener sl) {
		selectionListener = sl;
	}

	public void setEtlSteps(EtlSteps steps) {
		es = steps;
	}

	/**
	 * 刷新界面
	 */
	public void refresh() {
		// Views are rebuilt before repainting so paint and hit testing see the current steps and
		// heights.
		resetViews();
		repaint();
	}

	public void add(Step step) {
		es.add(step);
		// Selecting by name runs refresh, so the new step gets a box and is scrolled into view.
		selectView(step.getName());
		editListener.editChanged(null);
	}

	public String currentStepName() {
		if (selectedView == null) {
			return null;
		}
		return selectedView.getName();
	}

	public void edit() {
		if (selectedView == null) {
			return;
		}
		Step step = selectedView.getStep();
		String oldName = step.getName();
		// The position is taken before the editor runs so the edited step can be written back to
		// the same slot even if its name changes.
		int index = es.indexOf(step);
		IStepEditor ise = step.getEditor();
		ise.setStep(es, step);
		ise.setVisible(true);
		// Cancelling the dialog leaves the model and the selection as they were.
		if (ise.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			step = ise.getStep();
			editListener.editChanged(null);
			String newName = step.getName();
			// A change in letter case alone does not call es.rename; the step is still stored with
			// the new name.
			if (!oldName.equalsIgnoreCase(newName)) {
				es.rename(oldName, newName);
			}
			es.set(index, step);
			// Reselects by the new name so the rebuilt box of the edited step stays selected.
			selectView(newName);
			es.checkNames();
		} catch (Exception x) {
			GM.showException(x);
		}
	}

	public void delete() {
		if (selectedView == null) {
			return;
		}
		Step step = selectedView.getStep();
		int index = es.indexOf(step);
		es.delete(step);
		// After deleting, the previous step is selected; for example deleting the step at index 3
		// selects the one now at index 2, deleting the first selects the new first, and an empty
		// model clears the selection.
		if (index > 0) {
			step = es.get(index - 1);
			selectView(step.getName());
		} else if (es.size() > 0) {
			step = es.get(0);
			selectView(step.getName());
		} else {
			selectView(null);
		}
		editListener.editChanged(null);
	}

	/**
	 * 设置选中视图对象
	 */
	public void selectView(Object view) {
		// Accepts null, a View or a step name as a String; the name is what is kept, since the
		// rebuild in refresh creates new View objects.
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
	 * Scroll to the selected view.
	 */
	private void scroll2SelectedView() {
		// revalidate lets the scroll pane pick up the new preferred size before the viewport is
		// moved.
		revalidate();
		repaint();
		if (selectedView != null) {
			// Scroll to the selected view.
			Rectangle rect = new Rectangle(selectedView.x, selectedView.y,
					VIEW_WIDTH, selectedView.getHeight());
			if (scrollToVisible(parent.getViewport(), rect)) {
				repaint();
			}
		}
	}

	/**
	 * 只移动显示一部分矩形
	 * 
	 * @param viewport
	 * @param fieldArea
	 *            the field area
	 * @return true, 有移动
	 */
	private boolean scrollToVisible(JViewport viewport, Rectangle fieldArea) {
		// If the box already lies fully inside the visible rectangle the viewport is left alone
		// and false is returned.
		Rectangle viewArea = viewport.getViewRect();
		if (viewArea.contains(fieldArea)) {
			return false;
		}
		Point pos = new Point();
		int sep = SEP_SIZE;

		// Horizontal pos.
		pos.x = viewArea.x;
		// When the box sticks out on the right, the view is moved so its right edge plus SEP_SIZE
		// shows; for view x 0, width 500 and a box at x 600, width 200, the new x is 800 - 500 +
		// 30 = 330.
		if ((fieldArea.x + fieldArea.width) > (viewArea.x + viewArea.width)) {
			pos.x = (fieldArea.x + fieldArea.width - viewArea.width) + sep;
		}
		// If that position is right of the box's left edge, the box's left edge minus SEP_SIZE
		// wins instead; with the view at x 400 and a box at x 100 this gives 70.
		pos.x = pos.x > fieldArea.x ? fieldArea.x - sep : pos.x;
		// Clamps so the viewport never runs past the right edge of this panel; the vertical steps
		// below do the same with heights.
		if ((pos.x + viewArea.width) > viewport.getView().getWidth()) {
			pos.x = viewport.getView().getWidth() - (viewArea.width);
		}

		// Vertical pos.
		pos.y = viewArea.y;
		if ((fieldArea.y + fieldArea.height) > (viewArea.y + viewArea.height)) {
			pos.y = (fieldArea.y + fieldArea.height - viewArea.height) + sep;
		}
		pos.y = pos.y > fieldArea.y ? fieldArea.y - sep : pos.y;
		if ((pos.y + viewArea.height) > viewport.getView().getHeight()) {
			pos.y = viewport.getView().getHeight() - (viewArea.height);
		}
		viewport.setViewPosition(pos);
		return true;
	}

	/**
	 * 画游标视图
	 */
	@Override
	public void paint(Graphics g) {
		Dimension d = getPreferredSize();
		g.setColor(ConfigOptions.iConstBColor);
		// The background fill reaches far beyond the preferred size so a viewport larger than the
		// panel is covered too.
		g.fillRect(0, 0, d.width + 9999, d.height + 9999);
		Rectangle dispWin = parent.getViewport().getViewRect();
		Font f = new Font("Dialog", Font.PLAIN,
				ConfigOptions.iFontSize.shortValue());
		g.setFont(f);
		FontMetrics fm = g.getFontMetrics();
		// Row height comes from the current font; View heights computed later, including the
		// layout in resetViews, use whatever value the last paint left here.
		ROW_HEIGHT = fm.getHeight() > 20 ? fm.getHeight() : 20;
		ICON_SIZE = ROW_HEIGHT;
		if (srcViews == null) {
			return;
		}
		ArrayList<String> parents = new ArrayList<>();
		ArrayList<String> subs = new ArrayList<>();
		// Reference highlighting is only worked out while the selected box is on screen; otherwise
		// every box draws plainly.
		if (selectedView != null && isDisplayView(selectedView, dispWin)) {
			parents = selectedView.getStep().getReferenceNames();
			subs = es.listSubReferences(selectedView.getStep());
		}
		for (int i = 0; i < srcViews.length; i++) {
			if (isDisplayView(srcViews[i], dispWin)) {
				// Only boxes inside the visible window are drawn, and a step that is both a
				// reference and a sub reference is drawn as a reference.
				boolean isParent = parents.contains(srcViews[i].getName());
				if (isParent) {
					srcViews[i].drawAsParent(g);
				} else {
					boolean isSub = subs.contains(srcViews[i].getName());
					if (isSub) {
						srcViews[i].drawAsSub(g);
					} else {
						srcViews[i].draw(g);
					}
				}
			}
		}
		if (selectedView != null) {
			selectedView.drawSelect(g, COLOR_SELECT);
		}
	}

	/**
	 * 判断视图是否在显示区域内
	 * 
	 * @param v
	 * @param dispWin
	 * @return boolean
	 */
	private boolean isDisplayView(View v, Rectangle dispWin) {
		// A missing view or window counts as visible, so nothing is skipped.
		if (v == null || dispWin == null) {
			return true;
		}
		int x1 = dispWin.x;
		int x2 = dispWin.x + dispWin.width;
		int y1 = dispWin.y;
		int y2 = dispWin.y + dispWin.height;
		// A box passes horizontally when its left or right edge lies inside the window; with the
		// window at 0..500, a box at x 450 is drawn, one at x 520 (right edge 720) is skipped.
		if (!((x1 <= v.x && v.x <= x2) || (x1 <= v.x + VIEW_WIDTH && v.x
				+ VIEW_WIDTH <= x2))) {
			return false;
		}
		// The same test vertically, using the box's current height, which depends on whether it is
		// expanded.
		if (!((y1 <= v.y && v.y <= y2) || (y1 <= v.y + v.getHeight() && v.y
				+ v.getHeight() <= y2))) {
			return false;
		}
		return true;
	}

	/**
	 * 获取所有游标展示图的最大宽度和高度
	 */
	@Override
	public Dimension getPreferredSize() {
		if (srcViews == null) {
			return new Dimension(1, 1);
		}
		Rectangle dispWin = parent.getViewport().getViewRect();
		int w = 1;
		int h = 1;
		for (View v : srcViews) {
			// Size reaches the farthest box plus one SEP_SIZE margin on the right and bottom.
			w = Math.max(v.x + v.w + SEP_SIZE, w);
			h = Math.max(v.y + v.getHeight() + SEP_SIZE, h);
		}
		if (dispWin != null) {
			// Never smaller than the visible viewport, so the panel always fills it.
			w = Math.max(dispWin.width, w);
			h = Math.max(dispWin.height, h);
		}
		return new Dimension(w, h);
	}

	/**
	 * 画字段文本
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param hasIcon
	 *            是否包含图标
	 */
	private void drawText(Graphics g, String text, int x, int y, boolean hasIcon) {
		// VIEW_WIDTH 200 leaves 197 pixels; with icons and ICON_SIZE 20 this drops to 157, keeping
		// text clear of the type icon on the left and the expand icon on the right.
		int width = VIEW_WIDTH - 3; // 除去左右边距1,2
		if (hasIcon) { // 包含图标，排除图标部分
			width -= ICON_SIZE * 2;
		}
		drawText(g, text, x, y, width);
	}

	/**
	 * 画字段文本，超出宽度时截断
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param maxWidth
	 */
	private void drawText(Graphics g, String text, int x, int y, int maxWidth) {
		if (text == null || text.length() == 0) {
			return;
		}
		// Line breaks and tabs become spaces so the text stays on a single row.
		text = text.replaceAll("\r\n", " ");
		text = text.replaceAll("\r", " ");
		text = text.replaceAll("\n", " ");
		text = text.replaceAll("\t", " ");
		text = text.trim();
		FontMetrics fm = g.getFontMetrics();

		// 计算文本显示宽度
		int tempWidth = 0;
		int index = -1;
		int len = text.length();
		// Character widths are summed until the limit is passed; with maxWidth 157 and 8-pixel
		// characters the total reaches 160 at i 19, so 19 characters (152 pixels) are drawn.
		for (int i = 0; i < len; i++) {
			tempWidth += fm.charWidth(text.charAt(i));
			if (tempWidth > maxWidth) {
				// Cuts the text to the characters that fit. The substring end is exclusive, so
				// index is the first character that does not fit.
				index = i;
				break;
			}
		}
		if (index > -1) {
			text = text.substring(0, index);
		}
		// Text sits 3 pixels in from x, with its baseline 4 pixels above the bottom of the row.
		g.drawString(text, x + 3, y + ROW_HEIGHT - 4);
	}

	/**
	 * 根据名字获取视图对象
	 */
	private View getView(String name) {
		if (srcViews == null || name == null) {
			return null;
		}
		for (int i = 0; i < srcViews.length; i++) {
			// Names are matched exactly and case-sensitively; the first match wins.
			if (srcViews[i].getName().equals(name)) {
				return srcViews[i];
			}
		}
		return null;
	}

	/**
	 * Hit test in layout order; the expand icon square at each box's top right is checked before
	 * the box itself, and all bounds are strict, so border pixels miss.
	 */
	private View clickView(int x, int y) {
		View[] views = srcViews;
		if (views == null) {
			return null;
		}
		int x1, x2, y1, y2;
		for (int i = 0; i < views.length; ++i) {
			x2 = views[i].x + VIEW_WIDTH;
			x1 = x2 - ICON_SIZE;
			y1 = views[i].y;
			y2 = y1 + ICON_SIZE;
			if (x1 < x && x < x2 && y1 < y && y < y2) {
				// Clicking the icon toggles the step's expand flag, reports an edit, and still
				// returns the view so the press also selects it.
				expandView(views[i], !views[i].isExpand());
				editListener.editChanged(null);
				return views[i];
			}

			// Otherwise the whole box, including any expanded field rows, counts as a hit.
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

	private void resetViews() {
		srcViews = null;
		selectedView = null;
		List<Step> steps = es.getSteps();
		if (steps == null || steps.isEmpty()) {
			selectionListener.selectionChanged(null);
			return;
		}
		int size = steps.size();
		srcViews = new View[size];
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int screenWidth = screenSize.width;
		// Column count follows the screen width: 4 columns, 5 above 1500 pixels, 6 above 1900.
		int cols = 4;
		if (screenWidth > 1500) {
			cols++;
		}
		if (screenWidth > 1900) {
			cols++;
		}
		// One extra row is allowed for; with 8 steps and 4 columns that is 3 rows, and the third
		// row stops at once because count reaches size.
		int rows = size / cols + 1;
		int lastX = 0;
		int lastY = 0;
		int count = 0;
		int rowMaxHeight = 0;
		for (int row = 0; row < rows; row++) {
			lastX = 0;
			// Each row starts below the lowest bottom edge reached so far, so tall expanded boxes
			// push the next row down.
			lastY = rowMaxHeight;
			for (int col = 0; col < cols; col++) {
				count = row * cols + col;
				if (count >= size) {
					break;
				}
				Step step = steps.get(count);
				srcViews[count] = new View(step, count + 1);
				if (col > 0) {
					// Boxes follow the previous box in the row with a SEP_SIZE gap; with width 200
					// the first sits at x 30 and the second at 30 + 200 + 30 = 260.
					lastX = srcViews[count - 1].x + srcViews[count - 1].w;
				}
				srcViews[count].x = lastX + SEP_SIZE;
				srcViews[count].y = lastY + SEP_SIZE;
				srcViews[count].w = VIEW_WIDTH;
				srcViews[count].row = row;
				srcViews[count].col = col;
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
			// The remembered name is looked up among the new views, marked, scrolled into view,
			// and its step is passed to the selection listener.
			selectedView = getView(selectedName);
			selectedView.isSelected = true;
			scroll2SelectedView();
			selectionListener.selectionChanged(selectedView.step);
		}

	}

	public void resizePanel() {
	}

	private void init() {
		// A press selects what clickView returns, so a press on empty space clears the selection;
		// a double click then opens the editor for the box the press selected.
		addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					edit();
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				int x = e.getX();
				int y = e.getY();
				View view = clickView(x, y);
				selectView(view);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// The popup menu opens only when the right button is released.
				if (e.getButton() != MouseEvent.BUTTON3) {
					return;
				}
				JPopupMenu pop = new JPopupMenu();
				JMenuItem mi;
				// Expand and collapse act on the selected box, or on every box when none is
				// selected.
				mi = new JMenuItem(mm.getMessage("label.expand"));
				mi.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + IMG_EXPAND));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						expandTables(true);
					}
				});
				pop.add(mi);
				mi = new JMenuItem(mm.getMessage("label.collapse"));
				mi.setIcon(GM.getImageIcon(Consts.IMAGE_SRC + IMG_COLLAPSE));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						expandTables(false);
					}
				});
				pop.add(mi);

				// Edit and delete appear only while a box is selected; delete is disabled when the
				// model says the step cannot be removed.
				if (selectedView != null) {
					mi = new JMenuItem(mm.getMessage("button.edit"));
					mi.setIcon(GM
							.getImageIcon(Consts.IMAGE_SRC + "m_edit.gif"));
					mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							edit();
						}
					});
					pop.add(mi);
				}
				if (selectedView != null) {
					mi = new JMenuItem(mm.getMessage("button.delete"));
					mi.setIcon(GM.getImageIcon(Consts.IMAGE_SRC
							+ "m_delete.gif"));
					mi.setEnabled(es.canDelete(selectedView.step));
					mi.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							delete();
						}
					});
					pop.add(mi);
				}
				if (pop != null) {
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	private void expandView(View view, boolean expand) {
		// The flag lives on the Step, so it survives the view rebuilds.
		view.getStep().setExpand(expand);
	}

	private void expandTables(boolean isExpand) {
		if (srcViews == null) {
			return;
		}
		if (selectedView == null) {
			for (int i = 0; i < srcViews.length; i++) {
				expandView(srcViews[i], isExpand);
			}
		} else {
			expandView(selectedView, isExpand);
		}

		// Heights changed, so the layout is rebuilt and the panel is set again as the viewport's
		// view before repainting.
		resetViews();
		parent.getViewport().setView(this);
		editListener.editChanged(null);
		repaint();
	}

	/**
	 * 游标视图对象
	 * 
	 */
	class View {

		/**
		 * One-based position in the step list, set as count + 1 in resetViews.
		 */
		int index = 0; // Index.

		/**
		 * 游标
		 */
		Step step;
		/**
		 * 是否选中
		 */
		boolean isSelected = false;

		// ---------------------------------------
		transient int x; // Field X.
		transient int y; // Field Y.

		transient int w = VIEW_WIDTH; // Block width.
		/**
		 * Grid row and column assigned in resetViews.
		 */
		transient int row; // Field R.
		transient int col; // Field C.

		transient View last = null;

		/**
		 * At most this many field rows are shown for an expanded box.
		 */
		transient int MAX_ROWS = 5;

		// ---------------------------------------

		/**
		 * 构造函数
		 * 
		 * @param step
		 */
		public View(Step step, int index) {
			this.step = step;
			this.index = index;
		}

		/**
		 * 获取游标名字
		 * 
		 * @return String
		 */
		public String getName() {
			return step.getName();
		}

		public Step getStep() {
			return step;
		}

		public boolean isExpand() {
			return step.isExpand();
		}

		/**
		 * Collapsed boxes are one row tall; expanded ones add a row per field up to MAX_ROWS, so
		 * with 20-pixel rows 3 fields give 80 and 8 fields give 120.
		 */
		public int getHeight() {
			int h = ROW_HEIGHT;
			String[] fields = step.getFields();
			if (isExpand() && fields != null) {
				int min = Math.min(fields.length, MAX_ROWS);
				h += (min * ROW_HEIGHT);
				return h;
			}
			return h;
		}

		public void draw(Graphics g) {
			draw(g, false, false);
		}

		public void drawAsParent(Graphics g) {
			draw(g, true, false);
		}

		public void drawAsSub(Graphics g) {
			draw(g, true, true);
		}

		/**
		 * reverse and useColor2 only change the field rows: references get black fill with red
		 * text and borders, sub references dark gray with green.
		 */
		private void draw(Graphics g, boolean reverse, boolean useColor2) {
			Color fillColor = ConfigOptions.iValueBColor;
			Color borderColor = ConfigOptions.iValueFColor;
			Color hbc;
			if (step.getResultType() == Step.TYPE_CURSOR) {
				hbc = TABLE_HEADER_COLOR_CURSOR;
			} else if (step.getResultType() == Step.TYPE_EMPTY) {
				hbc = TABLE_HEADER_COLOR_EMPTY;
			} else {
				hbc = TABLE_HEADER_COLOR_TABLE;
			}
			Color hfc = TABLE_HEADER_FORE_COLOR;

			g.setColor(hbc);
			g.fillRect(x, y, VIEW_WIDTH, ROW_HEIGHT);

			int x1 = x;
			int y1 = y;
			g.setColor(fillColor);
			// Left icon cell holding the step's own image.
			g.fillRect(x1, y1, ICON_SIZE, ICON_SIZE);
			g.setColor(borderColor);
			g.drawRect(x1, y1, ICON_SIZE, ICON_SIZE);

			Image img = step.getImageIcon().getImage();
			g.drawImage(img, x + 1, y + 1, ICON_SIZE, ICON_SIZE, null);

			g.setColor(hfc);
			Font f = new Font("Dialog", Font.BOLD,
					ConfigOptions.iFontSize.shortValue());
			g.setFont(f);
			String name = getName();
			drawText(g, name, x + ICON_SIZE, y, true);

			String sIcon;
			if (!isExpand()) {
				sIcon = IMG_EXPAND;
			} else {
				sIcon = IMG_COLLAPSE;
			}
			// The expand or collapse icon cell sits at the top right, exactly where clickView
			// tests for a toggle.
			int iconX = x + VIEW_WIDTH - ICON_SIZE;
			g.setColor(fillColor);
			g.fillRect(iconX, y, ICON_SIZE, ICON_SIZE);
			g.setColor(borderColor);
			g.drawRect(iconX, y, ICON_SIZE, ICON_SIZE);

			String sIndex = String.valueOf(index) + "  "; // Index
			FontMetrics fm = g.getFontMetrics(f);
			fm.stringWidth(sIndex);
			g.setColor(Color.BLUE);
			img = GM.getImageIcon(Consts.IMAGE_SRC + sIcon).getImage();
			g.drawImage(img, iconX + 1, y + 1, ICON_SIZE, ICON_SIZE, null);

			g.setColor(borderColor);
			g.drawRect(x, y, VIEW_WIDTH, ROW_HEIGHT);

			String[] fields = step.getFields();
			// Collapsed boxes and steps without fields stop after the header row.
			if (!isExpand() || fields == null) {
				return;
			}

			int size = fields.length;
			y1 = y;
			g.setFont(new Font("Dialog", Font.PLAIN,
					ConfigOptions.iFontSize.shortValue()));
			if (reverse) {
				fillColor = Color.BLACK;
				borderColor = Color.RED.brighter();
				if (useColor2) {
					fillColor = Color.DARK_GRAY;
					borderColor = Color.GREEN.brighter();
				}
			}
			String dispField;
			for (int i = 0; i < size; i++) {
				y1 += ROW_HEIGHT;
				g.setColor(fillColor);
				g.fillRect(x, y1, VIEW_WIDTH, ROW_HEIGHT);
				g.setColor(borderColor);
				dispField = fields[i];
				// When there are more than MAX_ROWS fields, the last shown row is bold and ends in
				// an ellipsis; the loop then stops, matching getHeight.
				if (i == MAX_ROWS - 1 && size > MAX_ROWS) {
					g.setFont(new Font("Dialog", Font.BOLD,
							ConfigOptions.iFontSize.shortValue()));
					dispField += "   ...";
				}
				drawText(g, dispField, x + ICON_SIZE - 5, y1, true);

				g.setColor(borderColor);
				g.drawRect(x, y1, VIEW_WIDTH, ROW_HEIGHT);
				if (i == MAX_ROWS - 1) {
					break;
				}
			}
		}

		/**
		 * 画边框
		 * 
		 * @param g
		 * @param color
		 */
		public void drawSelect(Graphics g, Color color) {
			Graphics2D g2 = (Graphics2D) g;
			Stroke old = g2.getStroke();
			g2.setColor(color);
			BasicStroke bs = new BasicStroke(3f);
			g2.setStroke(bs);
			// The outline sits 2 pixels outside the box with a 3-pixel stroke, and the previous
			// stroke is put back afterwards.
			g2.drawRect(x - 2, y - 2, VIEW_WIDTH + 4, getHeight() + 4);
			g2.setStroke(old);
		}

		/**
		 * 画虚线边框
		 * 
		 * @param g
		 * @param color
		 */
		public void drawVirtualSelect(Graphics g, Color color) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setColor(color);
			// Dashed outline of 5 pixels drawn and 2 left blank, at the same offset as drawSelect.
			float[] dash = { 5f, 2f };
			BasicStroke bs = new BasicStroke(2f, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER, 1f, dash, 0f);
			g2.setStroke(bs);
			g2.drawRect(x - 2, y - 2, VIEW_WIDTH + 4, getHeight() + 4);
		}
	}

}
