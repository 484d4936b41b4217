// Stand-in for the missing IDE framework: constants shared by the IDE screens.
package com.quatafen.ide.common;

import java.awt.Font;

public class GC {
	/** Font of the tables and editors; the options dialog may replace it. */
	public static Font font = new Font("Dialog", Font.PLAIN, 12);

	public static final String IMAGES_PATH = "/com/quatafen/ide/common/resources/";
	public static final String MENU_IMAGES_PATH = IMAGES_PATH + "menu/";

	/** Language of the screens by the default locale: 0 simplified Chinese, 1 traditional Chinese, 4 other. */
	public static final byte LANGUAGE = languageOf(java.util.Locale.getDefault());

	private static byte languageOf(java.util.Locale l) {
		if (!"zh".equals(l.getLanguage())) {
			return 4;
		}
		String c = l.getCountry();
		return (byte) ("TW".equals(c) || "HK".equals(c) || "MO".equals(c) ? 1 : 0);
	}
}
