// Stand-in for the missing IDE framework: constants shared by the IDE screens.
package com.quatafen.ide.common;

import java.awt.Font;

public class GC {
	/** Font of the tables and editors; the options dialog may replace it. */
	public static Font font = new Font("Dialog", Font.PLAIN, 12);

	public static final String IMAGES_PATH = "/com/quatafen/ide/common/resources/";
	public static final String MENU_IMAGES_PATH = IMAGES_PATH + "menu/";

	public static final String FILE_SPL = "spl";
	public static final String FILE_SPLX = "splx";
}
