// Stand-in for the missing IDE framework: the look and feel chosen in ConfigOptions.iLookAndFeel.
package com.quatafen.ide.common;

import java.util.Vector;

import javax.swing.UIManager;

public class LookAndFeelManager {
	public static final byte LNF_SYSTEM = 1;
	public static final byte LNF_WINDOWS = 2;
	public static final byte LNF_NIMBUS = 3;

	private static final String NIMBUS = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
	private static final String WINDOWS = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

	private static boolean isAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/** Codes in the order of listLNFDisp. */
	public static Vector<Byte> listLNFCode() {
		Vector<Byte> v = new Vector<Byte>();
		if (isAvailable(NIMBUS)) {
			v.add(new Byte(LNF_NIMBUS));
		}
		if (isAvailable(WINDOWS)) {
			v.add(new Byte(LNF_WINDOWS));
		}
		v.add(new Byte(LNF_SYSTEM));
		return v;
	}

	public static Vector<String> listLNFDisp() {
		Vector<String> v = new Vector<String>();
		if (isAvailable(NIMBUS)) {
			v.add("Nimbus");
		}
		if (isAvailable(WINDOWS)) {
			v.add("Windows");
		}
		v.add("System");
		return v;
	}

	/** Class name of the configured look and feel; the system one when it is not there. */
	public static String getLookAndFeelName() {
		byte lnf = ConfigOptions.iLookAndFeel == null ? LNF_NIMBUS : ConfigOptions.iLookAndFeel.byteValue();
		if (lnf == LNF_WINDOWS && isAvailable(WINDOWS)) {
			return WINDOWS;
		}
		if (lnf == LNF_NIMBUS && isAvailable(NIMBUS)) {
			return NIMBUS;
		}
		return UIManager.getSystemLookAndFeelClassName();
	}
}
