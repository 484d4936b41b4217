// Stand-in for the missing IDE framework: the editable script grid of a sheet.
package com.quatafen.ide.spl.control;

public class EditControl extends SplControl {
	private static final long serialVersionUID = 1L;

	public EditControl(int rows, int cols) {
		super(rows, cols);
	}
}
