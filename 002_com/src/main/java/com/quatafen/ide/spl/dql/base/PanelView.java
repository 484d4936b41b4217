/*
 * Draws a diagram of table views in a left and a right column and dimension views in a centre
 * column, with lines from table fields to the dimension view their field points to. A ViewConfig
 * passes through applyViewConfig, which keeps the selected and visible views and has layoutViews
 * assign coordinates; paint then draws whatever overlaps the viewport. Mouse handlers toggle
 * expansion, select, edit and open a popup menu, and drag and drop reorders views of the same
 * kind. Subclasses supply each view's Table and receive every change through the abstract methods.
 * The layout sizes are static, so every panel shares them, and the advanced dialog rewrites them.
 */
package com.quatafen.ide.spl.dql.base;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.query.metadata.Field;
import com.quatafen.dm.query.metadata.FieldList;
import com.quatafen.dm.query.metadata.IField;
import com.quatafen.dm.query.metadata.Table;
import com.quatafen.dm.query.metadata.TableList;
import com.quatafen.ide.common.GV;
import com.quatafen.ide.spl.dql.GCDql;
import com.quatafen.ide.spl.dql.GMDql;
import com.quatafen.ide.spl.dql.dialog.DialogViewAdvance;
import com.quatafen.ide.spl.dql.resources.IdeDqlMessage;
import com.quatafen.nlq.ide.base.TransferableObject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

public abstract class PanelView extends JPanel {
	private static final long serialVersionUID = 1L;

	// 界面相关的配置
	private final Color tableBgColor = new Color(128, 160, 192).brighter();
	private final Color tableFontColor = Color.BLACK;
	private final Color dimBgColor = new Color(203, 254, 203);
	private final Color dimFontColor = Color.BLACK;
	private final Color fieldBgColor = Color.WHITE;
	private final Color fieldFontColor = Color.BLACK;
	private final Color selectedBorderColor = Color.DARK_GRAY;
	/**
	 * Height of the title row and of each field row; getViewHeight, drawView and the relation-line
	 * offsets all step by this same amount.
	 */
	private final int rowHeight = 20;

	private final int iconSize = 20; // 展开收起图标大小
	/**
	 * Static and mutable, so a change made in showViewAdvance affects every PanelView. With the
	 * defaults the minimum content width is 3*200 + 2*30 + 2*100 = 860, and a table whose x equals
	 * SEP_SIZE counts as being in the left column.
	 */
	public static int VIEW_WIDTH = 200;
	public static int SEP_SIZE = 30;
	public static int CENTER_SEP = 100;

	// 定义
	private JScrollPane scrollPane;
	private View[] tableViews; // 左右侧表对象对应的View
	private View[] dimViews; // 中间的维表
	/**
	 * Refers to an element of tableViews or dimViews, so it must be looked up again by name
	 * whenever those arrays are replaced.
	 */
	private View selectedView;
	private final int margin = 5;
	/**
	 * Content height set by layoutViews and reset to 1 when the config is cleared;
	 * getPreferredSize uses it when it exceeds the viewport height.
	 */
	private int panelHeight = 1;

	private MessageManager messageManager = IdeDqlMessage.get();
	private boolean dimTableVisible = true; // 显示维表

	/**
	 * The scroll pane is kept because layout, painting and preferred size all read its viewport
	 * rectangle; the listeners are installed once, here.
	 */
	public PanelView(JScrollPane parent) {
		this.scrollPane = parent;
		setFont(GCDql.font);
		initListeners();
	}

	/**
	 * Type 1 looks the old selection up in tableViews and any other type in dimViews; a name that
	 * no longer exists clears the selection. Nothing is repainted here.
	 */
	public void setViewConfig(ViewConfig vc) {
		applyViewConfig(vc);

		// 按名称重新定位选中的View
		if (selectedView != null) {
			selectedView = findView(selectedView.type == 1 ? tableViews
					: dimViews, selectedView.name);
		}
	}

	/**
	 * Any type other than 1 or 2 returns without touching the selection, while an unknown name
	 * clears the selection but still refreshes.
	 */
	public void selectView(String name, byte type) {
		View view = null;
		switch (type) {
		case 1:
			view = findView(tableViews, name);
			break;
		case 2:
			view = findView(dimViews, name);
			break;
		default:
			return;
		}

		selectedView = view;
		refreshSelected();
	}

	/**
	 * Scrolls the selected view's box, the title plus its current height, into view after the
	 * layout has been revalidated.
	 */
	private void refreshSelected() {
		this.revalidate();
		this.repaint();
		if (selectedView != null) {
			Rectangle rect = new Rectangle(selectedView.x, selectedView.y,
					VIEW_WIDTH, selectedView.height);
			if (scrollToShow(scrollPane.getViewport(), rect)) {
				repaint(); // 使scrollpane定位好了后才重置选取框
			}
		}
	}
	
	/**
	 * Returns false without scrolling when the rectangle already lies fully inside the viewport.
	 * Otherwise it scrolls so the rectangle ends SEP_SIZE inside the edge it crossed, clamped to
	 * the view's right and bottom ends. Example: viewport x 0..500 and a rectangle at 600 with
	 * width 200 give 800 - 500 + 30 = 330, so 600..800 shows with a 30 pixel gap.
	 */
	private boolean scrollToShow(JViewport viewport, Rectangle fieldArea) {
		Rectangle viewArea = viewport.getViewRect();
		if (viewArea.contains(fieldArea)) {
			return false;// 单元格完全显示 返回false
		} else {
			Point pos = new Point();

			int sep = SEP_SIZE;
				
			// 以滚动条在显示区的位置作为初位置
			pos.x = viewArea.x;
			// 如果显示区域右边超过了界面最右边
			if ((fieldArea.x + fieldArea.width) > (viewArea.x + viewArea.width)) {
				pos.x = fieldArea.x + fieldArea.width - viewArea.width;
				pos.x += sep;
			}
			// 如果显示区域跑到了界面左边
			pos.x = pos.x > fieldArea.x ? fieldArea.x - sep : pos.x;
			// 如果超过滚动条区域跑到了单元格的最右边
			if ((pos.x + viewArea.width) > viewport.getView().getWidth()) {
				pos.x = viewport.getView().getWidth() - viewArea.width;
			}
			// 以滚动条在显示区的位置作为初位置
			pos.y = viewArea.y;
			// 如果超过了最下边
			if ((fieldArea.y + fieldArea.height) > (viewArea.y + viewArea.height)) {
				pos.y = fieldArea.y + fieldArea.height - viewArea.height;
				pos.y += sep;
			}
			// 如果超过了最上边
			pos.y = pos.y > fieldArea.y ? fieldArea.y - sep : pos.y;
			if ((pos.y + viewArea.height) > viewport.getView().getHeight()) {
				pos.y = viewport.getView().getHeight() - viewArea.height;
			}
			viewport.setViewPosition(pos);
			return true;
		}
	}

	/**
	 * Draws in order: tables, dimension views, relation lines, then the selection frame, so the
	 * lines and the frame lie on top of the boxes. drawView also rewrites each view's height,
	 * which means the hit areas used by the mouse handlers follow the last paint.
	 */
	public void paint(Graphics g) {
		Dimension d = getPreferredSize(); // 理论有多大就画多大
		// Clears 9999 pixels past the preferred size in each direction as well as the preferred
		// area itself.
		g.clearRect(0, 0, d.width + 9999, d.height + 9999);
		Rectangle dispWin = scrollPane.getViewport().getViewRect();

		// 画表
		if (tableViews != null) {
			for (int i = 0; i < tableViews.length; i++) {
				if (isViewVisible(tableViews[i], dispWin)) {
					drawView(g, tableViews[i]);
				}
			}
		}

		// 画维表
		if (dimViews != null) {
			for (int i = 0; i < dimViews.length; i++) {
				if (isViewVisible(dimViews[i], dispWin)) {
					drawView(g, dimViews[i]);
				}
			}
		}

		// 画关系线
		if (tableViews != null && dimViews != null) {
			g.setColor(Color.BLACK);
			for (int i = 0; i < tableViews.length; i++) {
				if (isViewVisible(tableViews[i], dispWin)) {
					Table t = getViewTable(tableViews[i]);
					String[] fields = tableViews[i].fields;
					boolean[] fieldsVisible = tableViews[i].fieldsVisible;
					FieldList fl = t.getFieldList();
					if (fl != null && fields != null) {
						// Counts the visible fields up to and including the current one. For the
						// third visible field of an expanded table, y1 = y + 10 + 60, the middle
						// of that field's row.
						int visibleFieldCount = 0;
						for (int j = 0; j < fields.length; j++) {
							// fieldsVisible is read at the same index as fields, and null means
							// every field is shown.
							if (fieldsVisible != null && !fieldsVisible[j])
								continue;
							visibleFieldCount++;
							Field f = fl.getFieldByName(fields[j]);
							if (f == null)
								continue;
							String dimName = getDimTableName(f);
							if (!StringUtils.isValidString(dimName))
								continue;
							View dimView = findView(dimViews, dimName);
							if (dimView != null) {
								// 找到了字段的维表，画关系线
								int x1 = tableViews[i].x;
								int x2 = dimView.x;
								// A left-column table connects from its right edge to the
								// dimension view's left edge; any other table connects from its
								// left edge to the dimension view's right edge.
								if (tableViews[i].x == SEP_SIZE) {
									x1 += VIEW_WIDTH;
								} else {
									x2 += VIEW_WIDTH;
								}
								int y1 = tableViews[i].y + rowHeight / 2;
								int y2 = dimView.y + rowHeight / 2;
								// A collapsed table draws lines only for primary-key fields,
								// starting from the middle of its title row.
								if (tableViews[i].isExpand || f.isPrimary()) {
									if (tableViews[i].isExpand) {
										y1 += rowHeight * visibleFieldCount;
									}
									g.drawLine(x1, y1, x2, y2);
								}
							}
						}
					}
				}
			}
		}

		// 画选取框
		if (selectedView != null && isViewVisible(selectedView, dispWin)) {
			// Three nested rectangles, one to three pixels outside the box, form a frame three
			// pixels thick.
			g.setColor(selectedBorderColor);
			g.drawRect(selectedView.x - 1, selectedView.y - 1, VIEW_WIDTH + 2,
					selectedView.height + 2);
			g.drawRect(selectedView.x - 2, selectedView.y - 2, VIEW_WIDTH + 4,
					selectedView.height + 4);
			g.drawRect(selectedView.x - 3, selectedView.y - 3, VIEW_WIDTH + 6,
					selectedView.height + 6);
		}
		// TODO 画拖拽框
	}

	private boolean isViewVisible(View v, Rectangle dispWin) {
		if (v == null || dispWin == null)
			return true;
		int x1 = dispWin.x;
		int x2 = dispWin.x + dispWin.width;
		int y1 = dispWin.y;
		int y2 = dispWin.y + dispWin.height;
		// A view counts as visible when its area overlaps the viewport, including a view larger
		// than the viewport on both sides.
		if ((v.x <= x2 && x1 <= v.x + VIEW_WIDTH)
				&& (v.y <= y2 && y1 <= v.y + v.height)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1x1 when there are no views. Otherwise the width is the larger of the viewport width
	 * and the three-column minimum, and the height is the larger of the viewport height and
	 * panelHeight, so the panel at least fills the viewport.
	 */
	public Dimension getPreferredSize() {
		if (tableViews == null && dimViews == null)
			return new Dimension(1, 1);

		Rectangle dispWin = scrollPane.getViewport().getViewRect();
		int w = 3 * VIEW_WIDTH + 2 * SEP_SIZE + 2 * CENTER_SEP;
		int h = 1;
		if (dispWin != null) {
			w = Math.max(dispWin.width, w);
			h = dispWin.height;
		}
		h = Math.max(h, panelHeight);
		return new Dimension(w, h);
	}

	/**
	 * Type 1 uses the table colour unless isDimTable is set, type 2 always uses the dimension
	 * colour, and any other type is not drawn. Only type 1 gets the expand or collapse icon square
	 * at the right end of the title row.
	 */
	private void drawView(Graphics g, View view) {
		Color hbc; // 标题行背景色
		Color hfc; // 标题行前景色
		switch (view.type) {
		case 1:
			hbc = view.isDimTable ? dimBgColor : tableBgColor;
			hfc = tableFontColor;
			break;
		case 2:
			hbc = dimBgColor;
			hfc = dimFontColor;
			break;
		default:
			return;
		}

		int x = view.x;
		int y = view.y;
		// 画标题
		g.setColor(hbc);
		g.fillRect(x, y, VIEW_WIDTH, rowHeight);
		g.setColor(hfc);
		// Tables pass hasIcon so the title text leaves room for the icon square.
		drawText(g, (view.dispName != null ? view.dispName : view.name), x, y,
				view.type == 1);

		g.setColor(Color.BLACK);
		g.drawRect(x, y, VIEW_WIDTH, rowHeight);

		// 选择展开收缩的图标
		String sIcon;
		if (view.isExpand) {
			sIcon = "shrinkview.gif";
		} else {
			sIcon = "expandview.gif";
		}

		// 画展开收起图标
		if (view.type == 1) {
			int iconX = x + VIEW_WIDTH - iconSize;
			g.setColor(Color.WHITE);
			g.fillRect(iconX, y, iconSize, iconSize);
			g.setColor(Color.BLACK);
			g.drawRect(iconX, y, iconSize, iconSize);
			Image img = GMDql.getImageIcon(
					"/com/quatafen/ide/spl/dql/images/" + sIcon).getImage();
			g.drawImage(img, iconX + 1, y + 1, iconSize, iconSize, null);
			//TODO 字符串范围也要重设一下
		}

		view.setPosition(x, y, VIEW_WIDTH, rowHeight);

		if (view.isExpand) {
			// 画表的所有字段
			String[] fields = view.fields;
			if (fields == null)
				return;
			int size = fields.length;
			// The height restarts at one title row and grows by one row for each visible field
			// drawn; a collapsed view keeps the height that layoutViews gave it.
			view.height = rowHeight;
			Image img = GMDql.getImageIcon(
					"/com/quatafen/ide/spl/dql/images/pk.png").getImage();
			String[] disps = view.fieldDisps;
			for (int i = 0; i < size; i++) {
				if (view.fieldsVisible == null || view.fieldsVisible[i]) {
					y += rowHeight;
					view.height += rowHeight;
					g.setColor(fieldBgColor);
					g.fillRect(x, y, VIEW_WIDTH, rowHeight);

					if (isPrimaryField(view, fields[i])) {
						g.drawImage(img, x + 3, y + 3, 14, 14, null);
					}

					g.setColor(fieldFontColor);
					String dispField = fields[i];
					if (disps != null && disps[i] != null) {
						dispField = disps[i];
					}
					// The text starts at x + 15, which drawText shifts to x + 18, clear of the
					// 14-pixel key icon drawn from x + 3.
					drawText(g, dispField, x + rowHeight - margin, y, true);
					g.setColor(Color.BLACK);
					g.drawRect(x, y, VIEW_WIDTH, rowHeight);
				}
			}
		}
	}

	/**
	 * Only type-1 views can have key fields; a name that the view's table doesn't know returns
	 * false.
	 */
	private boolean isPrimaryField(View view, String field) {
		if (view == null || field == null)
			return false;
		switch (view.type) {
		case 1:
			Table t = getViewTable(view);
			IField f = t.getField(field);
			if (f == null) {
				return false;
			}
			return f.isPrimary();
		default:
			return false;
		}
	}

	/**
	 * The available width is VIEW_WIDTH - 3, less one row height when an icon shares the row: 197
	 * or 177 pixels with the defaults.
	 */
	private void drawText(Graphics g, String text, int x, int y, boolean hasIcon) {
		int width = VIEW_WIDTH - 3;
		if (hasIcon) {
			width -= rowHeight;
		}
		drawText(g, text, x, y, width);
	}

	/**
	 * Turns line breaks and tabs into spaces, trims, then truncates by summing character widths of
	 * GCDql.font rather than the current graphics font. Example: with 10-pixel characters and a
	 * limit of 177, the sum first exceeds the limit at i = 17, so index = 16 and 16 characters are
	 * drawn.
	 */
	private void drawText(Graphics g, String text, int x, int y, int maxWidth) {
		if (text == null || text.length() == 0) {
			return;
		}
		text = text.replaceAll("\r\n", " ");
		text = text.replaceAll("\r", " ");
		text = text.replaceAll("\n", " ");
		text = text.replaceAll("\t", " ");

		text = text.trim();

		FontMetrics fm = g.getFontMetrics(GCDql.font);
		int width = 0;
		int index = -1;

		for (int i = 0; i < text.length(); i++) {
			width += fm.charWidth(text.charAt(i));
			if (width > maxWidth) {
				index = i - 1;
				break;
			}
		}

		if (index > -1) {
			text = text.substring(0, index);
		}
		// The baseline sits four pixels above the bottom of the row that starts at y.
		g.drawString(text, x + 3, y + rowHeight - 4);
	}

	// 接口
	abstract public Table getViewTable(View view);

	abstract public void setNodeExpand(View view); // 通知外界节点的展开状态

	/**
	 * Called from the popup menu with the new dimension-visibility flag; this class itself draws
	 * every dimension view whatever the flag.
	 */
	abstract public void setDimTableVisible(boolean bVisible);

	/**
	 * Gives the name of the table that owns the field's dim field, or null when the field has no
	 * dim or that dim has no table; a relation line appears only if a dimension view has that
	 * name.
	 */
	private String getDimTableName(Field f) {
		Field dim = f.getDim();
		if (dim == null)
			return null;
		Table t = dim.getTable();
		if (t == null)
			return null;
		return t.getName();
	}

	/**
	 * Returns the first view whose name matches exactly, with case counted; null for a null array
	 * or name.
	 */
	private View findView(View[] views, String name) {
		if (views == null || name == null)
			return null;
		for (int i = 0; i < views.length; i++) {
			if (name.equals(views[i].name)) {
				return views[i];
			}
		}
		return null;
	}

	// 根据坐标找到点在展开收起图标上的view对象，并切换其展开状态
	private View toggleExpandAt(View[] views, int x, int y) {
		if (views == null)
			return null;
		int x1, x2, y1, y2;
		for (int i = 0; i < views.length; i++) {
			x2 = views[i].x + VIEW_WIDTH;
			x1 = x2 - iconSize;
			y1 = views[i].y;
			y2 = y1 + rowHeight;
			// Bounds are exclusive, and only type-1 views toggle; the caller must run layoutViews
			// afterwards because positions depend on the new heights.
			if (views[i].type == 1 && (x1 < x && x < x2) && (y1 < y && y < y2)) {
				views[i].isExpand = !views[i].isExpand;
				setNodeExpand(views[i]);
				return views[i];
			}
		}
		return null;
	}

	// 根据坐标找到所在的view对象
	private View viewAt(View[] views, int x, int y) {
		return viewAt(views, x, y, false);
	}

	// 根据坐标找到所在的view对象
	private View viewAt(View[] views, int x, int y, boolean caseIcon) {
		if (views == null)
			return null;
		int x1, x2, y1, y2;
		for (int i = 0; i < views.length; i++) {
			// With caseIcon set, a point inside views[i]'s icon square returns null before
			// views[i] or any later view is tested, so a double-click on an icon doesn't open the
			// editor.
			if (caseIcon) {
				// 排除图标点击
				x2 = views[i].x + VIEW_WIDTH;
				x1 = x2 - iconSize;
				y1 = views[i].y;
				y2 = y1 + rowHeight;
				if ((x1 < x && x < x2) && (y1 < y && y < y2)) {
					return null;
				}
			}
			x1 = views[i].x;
			x2 = x1 + views[i].width;
			y1 = views[i].y;
			y2 = y1 + views[i].height;
			if ((x1 < x && x < x2) && (y1 < y && y < y2)) {
				return views[i];
			}
		}
		return null;
	}

	/**
	 * Searches tables first, then dimension views; this is the lookup used to start a drag.
	 */
	private View viewAt(int x, int y) {
		View view = viewAt(tableViews, x, y);
		if (view == null) {
			view = viewAt(dimViews, x, y);
		}
		return view;
	}

	/**
	 * Pads the box by SEP_SIZE plus margin horizontally and by SEP_SIZE/2 plus margin vertically.
	 * With the defaults and a view at x = 30, x must fall within -5 < x < 265 and y within view.y
	 * - 20 < y < view.y + height + 20.
	 */
	private boolean isNearView(View view, int x, int y) {
		int x1 = view.x - SEP_SIZE;
		int x2 = view.x + VIEW_WIDTH + SEP_SIZE;
		if ((x1 - margin) < x && x < (x2 + margin)) {
			int y1 = view.y - SEP_SIZE / 2;
			int y2 = view.y + view.height + SEP_SIZE / 2;
			return (y1 - margin) < y && y < (y2 + margin);
		}
		return false;
	}

	/**
	 * A type-1 source swaps only with table views and any other type only with dimension views,
	 * and the first view near the drop point wins. Neither this method nor swapViews moves
	 * coordinates or repaints; only the array order changes.
	 */
	private void dropViewAt(View srcView, int x, int y) {
		if (srcView == null)
			return;
		if (srcView.type == 1) {
			if (tableViews == null || tableViews.length == 0)
				return;
			for (int i = 0; i < tableViews.length; i++) {
				if (isNearView(tableViews[i], x, y)) {
					swapViews(tableViews, srcView, tableViews[i]);
					return;
				}
			}
		} else {
			if (dimViews == null || dimViews.length == 0)
				return;
			for (int i = 0; i < dimViews.length; i++) {
				if (isNearView(dimViews[i], x, y)) {
					swapViews(dimViews, srcView, dimViews[i]);
					return;
				}
			}
		}
	}

	/**
	 * Finds both views by name and swaps their slots. Afterwards views[i1] holds v2, so
	 * exchangeView receives (type, v2.name, v1.name).
	 */
	private void swapViews(View[] views, View v1, View v2) {
		if (v1.name.equals(v2.name))
			return;
		int i1 = -1, i2 = -1;
		for (int i = 0; i < views.length; i++) {
			if (views[i].name.equals(v1.name)) {
				i1 = i;
				if (i2 > -1)
					break;
			} else if (views[i].name.equals(v2.name)) {
				i2 = i;
				if (i1 > -1)
					break;
			}
		}
		View tmp = views[i1];
		views[i1] = views[i2];
		views[i2] = tmp;
		exchangeView(v1.type, views[i1].name, views[i2].name);
	}

	abstract public void exchangeView(byte type, String src, String dst); // 通知外界:同步先后顺序表和维表左右两侧的排列顺序

	/**
	 * Called on a double left-click with the name and type of the view under the pointer.
	 */
	abstract public void editObject(String name, byte type);

	/**
	 * Called after a left press selects a view, including a press that toggled expansion.
	 */
	abstract public void viewSelected(View view);

	/**
	 * Called after the popup menu's expand-all or collapse-all has relaid the tables.
	 */
	abstract public void expandAllTable(boolean bExpand);
	
	/**
	 * Clears both arrays and the height first, so a null config leaves an empty panel. The kept
	 * views are the config's own View objects in config order, so the layout writes coordinates
	 * into them.
	 */
	private void applyViewConfig(ViewConfig vc) {
		tableViews = null;
		dimViews = null;
		panelHeight = 1;

		if (vc == null) {
			return;
		}

		tableViews = getSelectedViews(vc.tableViews);
		dimViews = getSelectedViews(vc.dimViews);

		// 布置
		layoutViews();
	}

	/**
	 * Default column x positions are 30, 330 and 630. When the viewport is wider than the minimum,
	 * for example 1200 wide at x = 0, the centre becomes (1200 - 200) / 2 = 500 and the right
	 * column 1200 - 30 - 200 = 970.
	 */
	private void layoutViews() {
		// 位置算法实现
		Rectangle dispWin = scrollPane.getViewport().getViewRect();
		int leftX = SEP_SIZE;
		int centerX = SEP_SIZE + VIEW_WIDTH + CENTER_SEP;
		int rightX = SEP_SIZE + 2 * VIEW_WIDTH + 2 * CENTER_SEP;
		if (dispWin != null) {
			int width = dispWin.width;
			if (width > 3 * VIEW_WIDTH + 2 * SEP_SIZE + 2 * CENTER_SEP) {
				centerX = (dispWin.width - VIEW_WIDTH) / 2;
				rightX = dispWin.x + dispWin.width - SEP_SIZE - VIEW_WIDTH;
			}
		}

		// 布置表
		if (tableViews != null) {
			HashSet<String> usedTables = new HashSet<String>();
			int leftY = 0; // 左侧表当前y坐标
			int rightY = 0; // 右侧表当前y坐标

			for (int i = 0; i < tableViews.length; i++) {
				String tableName = tableViews[i].name;
				if (usedTables.contains(tableName)) {
					continue; // 已作为附表布置过，跳过
				}
				// Each top-level table goes to the shorter column, with ties going left. Example:
				// a first table 80 high sits left at y = 30, making leftY 110, so the next one
				// goes right at y = 30.
				boolean isLeft = leftY <= rightY; // 左右布局，给布局高度小的地方画
				tableViews[i].x = isLeft ? leftX : rightX;
				tableViews[i].y = (isLeft ? leftY : rightY) + SEP_SIZE;
				tableViews[i].height = getViewHeight(tableViews[i]); // 更新本图当前高度
				if (isLeft) {
					leftY = tableViews[i].y + tableViews[i].height; // 更新左侧积累高度
				} else {
					rightY = tableViews[i].y + tableViews[i].height; // 更新右侧积累高度
				}

				// 按次序布置子表
				Table t = getViewTable(tableViews[i]);
				if (t == null) {
					continue;
				}

				TableList tl = t.getAnnexTableList();
				if (tl == null) {
					continue;
				}

				for (int k = 0; k < tl.size(); k++) {
					Table gt = tl.getTable(k);
					if (gt == null) {
						continue;
					}

					View gv = findView(tableViews, gt.getName());
					if (gv == null) {
						continue;
					}
					if (gv.name.equals(tableName)) {
						continue; // 子表是本表
					}

					gv.x = tableViews[i].x;
					// Annex tables are stacked directly under their parent with no gap, and the
					// usedTables set skips them when the outer loop reaches them later.
					gv.y = isLeft ? leftY : rightY;
					gv.height = getViewHeight(gv);
					usedTables.add(gv.name); // 标记已用过，避免重复布置
					if (isLeft) {
						leftY = gv.y + gv.height;
					} else {
						rightY = gv.y + gv.height;
					}
				}
			}
			// The content height is the bottom of the taller column.
			panelHeight = Math.max(leftY, rightY);
		}

		// 布置维表
		if (dimViews != null) {
			// Each dimension view steps down SEP_SIZE + rowHeight and keeps a single row height:
			// 50, 100, 150 and so on with the defaults.
			int centerY = 0;
			for (int i = 0; i < dimViews.length; i++) {
				centerY += SEP_SIZE + rowHeight;
				dimViews[i].x = centerX;
				dimViews[i].y = centerY;
				dimViews[i].height = rowHeight;
			}
			panelHeight = Math.max(panelHeight, centerY);
		}

		// Adds a bottom margin of SEP_SIZE.
		panelHeight += SEP_SIZE;
	}

	/**
	 * Example: an expanded view with 5 fields, 2 of them hidden, gives 20 + 3 * 20 = 80; a
	 * collapsed view is always one row.
	 */
	private int getViewHeight(View view) {
		int h = rowHeight;
		if (view.isExpand && view.fields != null) {
			int fs = view.fields.length;
			if (view.fieldsVisible != null) {
				for (int v = 0; v < view.fieldsVisible.length; v++) {
					if (!view.fieldsVisible[v]) {
						fs--;
					}
				}
			}
			h += fs * rowHeight;
		}
		return h;
	}

	/**
	 * Recomputes the column x positions as layoutViews does, but only moves tables not in the left
	 * column to the right column and all dimension views to the centre; y values are left as they
	 * are, and nothing is repainted.
	 */
	public void resizePanel() {
		Rectangle dispWin = scrollPane.getViewport().getViewRect();
		int rightX = SEP_SIZE + 2 * VIEW_WIDTH + 2 * CENTER_SEP;
		int centerX = SEP_SIZE + VIEW_WIDTH + CENTER_SEP;
		if (dispWin != null) {
			int width = dispWin.width;
			if (width > 3 * VIEW_WIDTH + 2 * SEP_SIZE + 2 * CENTER_SEP) {
				centerX = (dispWin.width - VIEW_WIDTH) / 2;
				rightX = dispWin.x + dispWin.width - SEP_SIZE - VIEW_WIDTH;
			}
		}
		
		// 算法没有变。可以直接移动原有的位置

		if (tableViews != null) {
			for (int i = 0; i < tableViews.length; i++) {
				if (tableViews[i].x != SEP_SIZE) {
					tableViews[i].x = rightX;
				}
			}
		}
		if (dimViews != null) {
			for (int i = 0; i < dimViews.length; i++) {
				dimViews[i].x = centerX;
			}
		}
	}
	
	private void initListeners() {
		// 添加事件监听
		this.addMouseListener(new MouseAdapter() {
			// A left press first tries the icon toggle, which relays the view out, then the view
			// bodies. A press on empty space keeps the previous selection.
			public void mousePressed(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1)
					return;

				int x = e.getX();
				int y = e.getY();
				View view = toggleExpandAt(tableViews, x, y);
				if (view == null) {
					view = toggleExpandAt(dimViews, x, y);
				}
				if (view != null) {
					layoutViews();
					revalidate();
				} else {
					view = viewAt(tableViews, x, y);
					if (view == null) {
						view = viewAt(dimViews, x, y);
					}
				}
				if (view != null) {
					selectedView = view;
					repaint(); // 啥也不干也得重画一下，为了清除之前的选取框
					viewSelected(selectedView);
				}
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON1)
					return;

				// Table hits exclude the icon square, while dimension views are searched without
				// that exclusion.
				if (e.getClickCount() == 2) {
					int x = e.getX();
					int y = e.getY();
					View view = viewAt(tableViews, x, y, true);
					if (view == null) {
						view = viewAt(dimViews, x, y);
					}
					if (view != null) {
						editObject(view.name, view.type);
					}
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (e.getButton() != MouseEvent.BUTTON3)
					return;
				// A new menu is built on every right-button release, so the dimension item's label
				// matches the current flag.
				JPopupMenu pop = new JPopupMenu();
				JMenuItem mi = new JMenuItem(messageManager
						.getMessage("panelview.expandtable"));
				mi.setIcon(GMDql
						.getImageIcon("/com/quatafen/ide/spl/dql/images/m_addrow.gif"));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						setAllExpanded(true);
					}
				});
				pop.add(mi);

				mi = new JMenuItem(messageManager
						.getMessage("panelview.closetable"));
				mi
						.setIcon(GMDql
								.getImageIcon("/com/quatafen/ide/spl/dql/images/m_removerow.gif"));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						setAllExpanded(false);
					}
				});
				pop.add(mi);

				mi = new JMenuItem(dimTableVisible ? messageManager
						.getMessage("panelview.hidedim") : messageManager
						.getMessage("panelview.showdim"));
				mi.setIcon(GMDql.getMenuImageIcon("blank"));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						dimTableVisible = !dimTableVisible;
						setDimTableVisible(dimTableVisible);
					}
				});
				pop.add(mi);

				mi = new JMenuItem(messageManager
						.getMessage("panelview.viewadvance"));
				mi.setIcon(GMDql.getMenuImageIcon("blank"));
				mi.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						showViewAdvance();
					}
				});
				pop.add(mi);
				
				if (pop != null) {
					pop.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		// 拖放事件
		DragGestureListener dgl = new DragGestureListener() {
			// Starts a move drag carrying the view under the drag origin, which may be null; the
			// drop then completes with false. Any failure is shown in the application frame.
			public void dragGestureRecognized(DragGestureEvent dge) {
				try {
					Point p = dge.getDragOrigin();
					View dragView = viewAt(p.x, p.y);
					Transferable tf = new TransferableObject(dragView);
					dge.startDrag(Cursor
							.getPredefinedCursor(Cursor.MOVE_CURSOR), tf);
				} catch (Exception x) {
					GMDql.showException(GV.appFrame, x);
				}
			}
		};
		DragSource ds = DragSource.getDefaultDragSource();
		ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE,
				dgl);

		DropTargetListener dtl = new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent dtde) {
			}

			public void dragOver(DropTargetDragEvent dtde) {
			}

			public void dropActionChanged(DropTargetDragEvent dtde) {
			}

			// Accepts the move, reads the dragged View back and reorders at the drop point; a read
			// failure completes the drop with false and shows the error.
			public void drop(DropTargetDropEvent dtde) {
				Transferable trans = dtde.getTransferable();
				try {
					dtde.acceptDrop(DnDConstants.ACTION_MOVE);
					View view = (View) (trans
							.getTransferData(TransferableObject.objectFlavor));

					if (view == null) {
						dtde.dropComplete(false);
						return;
					}
					Point p = dtde.getLocation();
					dropViewAt(view, p.x, p.y);
					dtde.dropComplete(true);
				} catch (Exception ex) {
					dtde.dropComplete(false);
					GMDql.showException(GV.appFrame, ex);
				}
			}

			public void dragExit(DropTargetEvent dte) {
			}
		};
		DropTarget dt = new DropTarget(this, dtl);
		this.setDropTarget(dt);
	}	
	
	/**
	 * Reads the option after setVisible returns. On OK it overwrites the shared static sizes,
	 * relays the view out and sets this panel as the viewport view again.
	 */
	private void showViewAdvance() {
		DialogViewAdvance dva = new DialogViewAdvance();
		dva.setConfig(VIEW_WIDTH, SEP_SIZE, CENTER_SEP);
		dva.setVisible(true);
		if (dva.getOption() == JOptionPane.OK_OPTION) {
			VIEW_WIDTH = dva.getViewWidth();
			SEP_SIZE = dva.getSeparator();
			CENTER_SEP = dva.getCenterSeparator();
			layoutViews();
			scrollPane.getViewport().setView(this);
		}
	}
	
	/**
	 * Drops views whose selectedState is 0 or that aren't visible, and returns null rather than an
	 * empty array, which layout and paint treat as nothing to show.
	 */
	private View[] getSelectedViews(View[] views) {
		List<View> list = new ArrayList<View>();
		if (views != null) {
			for (int i = 0; i < views.length; i++) {
				if (views[i].selectedState == 0 || !views[i].isVisible) {
					continue;
				}
				list.add(views[i]);
			}
		}
		
		if (list.isEmpty()) {
			return null;
		}
		
		int size = list.size();
		View[] visibleViews = new View[size];
		for (int i = 0; i < size; i++) {
			visibleViews[i] = list.get(i);
		}
		
		return visibleViews;
	}
	
	/**
	 * Affects only table views. It relays the view out, sets the panel as the viewport view again
	 * so the new size is picked up, then notifies the subclass.
	 */
	private void setAllExpanded(boolean isExpand) {
		if (tableViews == null) {
			return;
		}

		for (int i = 0; i < tableViews.length; i++) {
			tableViews[i].isExpand = isExpand;
		}
		layoutViews();
		scrollPane.getViewport().setView(this);
		expandAllTable(isExpand);
	}
}
