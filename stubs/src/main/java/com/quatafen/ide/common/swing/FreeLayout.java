// Stand-in for the missing IDE framework: a layout that places each component at its FreeConstraints.
package com.quatafen.ide.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.HashMap;

public class FreeLayout implements LayoutManager2 {
	private final HashMap<Component, FreeConstraints> places = new HashMap<Component, FreeConstraints>();

	public void addLayoutComponent(Component comp, Object constraints) {
		if (constraints instanceof FreeConstraints) {
			places.put(comp, (FreeConstraints) constraints);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
		places.remove(comp);
	}

	private Dimension size(Component c, FreeConstraints fc) {
		Dimension p = c.getPreferredSize();
		return new Dimension(fc.width < 0 ? p.width : fc.width, fc.height < 0 ? p.height : fc.height);
	}

	public Dimension preferredLayoutSize(Container parent) {
		Dimension d = new Dimension(0, 0);
		for (Component c : parent.getComponents()) {
			FreeConstraints fc = places.get(c);
			if (fc == null) {
				continue;
			}
			Dimension s = size(c, fc);
			d.width = Math.max(d.width, fc.x + s.width);
			d.height = Math.max(d.height, fc.y + s.height);
		}
		return d;
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public void layoutContainer(Container parent) {
		for (Component c : parent.getComponents()) {
			FreeConstraints fc = places.get(c);
			if (fc == null) {
				continue;
			}
			Dimension s = size(c, fc);
			c.setBounds(fc.x, fc.y, s.width, s.height);
		}
	}

	public float getLayoutAlignmentX(Container target) {
		return 0f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0f;
	}

	public void invalidateLayout(Container target) {
	}
}
