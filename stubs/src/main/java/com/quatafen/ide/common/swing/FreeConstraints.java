// Stand-in for the missing IDE framework: the place of a component in a free (absolute) layout; -1 means the preferred size.
package com.quatafen.ide.common.swing;

public class FreeConstraints {
	public int x, y, width, height;

	public FreeConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
