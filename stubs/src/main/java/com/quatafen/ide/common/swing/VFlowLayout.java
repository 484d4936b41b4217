// Stand-in for the missing IDE framework: lays components out top to bottom (a vertical flow layout).
package com.quatafen.ide.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * Stacks the visible components top to bottom at their preferred heights, with gaps of 5 between
 * and around them, and places the stack by TOP, MIDDLE or BOTTOM. Each width is capped at the
 * inner width, or set to it when horizontal fill is on.
 */
public class VFlowLayout extends FlowLayout {
	private static final long serialVersionUID = 1L;

	public static final int TOP = 0;
	public static final int MIDDLE = 1;
	public static final int BOTTOM = 2;

	private boolean hFill = false;

	public VFlowLayout() {
		this(TOP);
	}

	public VFlowLayout(int align) {
		super(align, 5, 5);
	}

	/**
	 * The components take the width of the container.
	 */
	public void setHorizontalFill(boolean fill) {
		hFill = fill;
	}

	public boolean getHorizontalFill() {
		return hFill;
	}

	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Dimension d = new Dimension(0, 0);
			int n = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension cd = preferred ? c.getPreferredSize() : c.getMinimumSize();
				d.width = Math.max(d.width, cd.width);
				d.height += cd.height;
				n++;
			}
			if (n > 0) {
				d.height += (n - 1) * getVgap();
			}
			Insets in = target.getInsets();
			d.width += in.left + in.right + 2 * getHgap();
			d.height += in.top + in.bottom + 2 * getVgap();
			return d;
		}
	}

	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	public Dimension minimumLayoutSize(Container target) {
		return layoutSize(target, false);
	}

	public void layoutContainer(Container target) {
		synchronized (target.getTreeLock()) {
			Insets in = target.getInsets();
			int width = target.getWidth() - in.left - in.right - 2 * getHgap();
			int total = 0;
			for (Component c : target.getComponents()) {
				if (c.isVisible()) {
					total += c.getPreferredSize().height + getVgap();
				}
			}
			int free = target.getHeight() - in.top - in.bottom - 2 * getVgap() - total + getVgap();
			int y = in.top + getVgap();
			int align = getAlignment();
			if (align == MIDDLE) {
				y += Math.max(0, free / 2);
			} else if (align == BOTTOM) {
				y += Math.max(0, free);
			}
			for (Component c : target.getComponents()) {
				if (!c.isVisible()) {
					continue;
				}
				Dimension d = c.getPreferredSize();
				int w = hFill ? width : Math.min(d.width, width);
				c.setBounds(in.left + getHgap(), y, w, d.height);
				y += d.height + getVgap();
			}
		}
	}
}
