package com.quatafen.ide.spl.dql;

import java.util.Vector;

import javax.swing.UIManager;

/**
 * Look and feel choices of the DQL designer, read from ConfigOptions.iLookAndFeel.
 */
public class LookAndFeelManager {
	public static final byte LNF_SYSTEM = 1;
	public static final byte LNF_WINDOWS = 2;
	public static final byte LNF_NIMBUS = 3;

	private static final String NIMBUS = "javax.swing.plaf.nimbus.NimbusLookAndFeel";
	private static final String WINDOWS = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";

	/**
	 * Codes in the same order as listLNFDisp.
	 */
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

	private static boolean isAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Class name of the configured look and feel; a code whose class is missing falls back to the
	 * system look and feel.
	 */
	public static String getLookAndFeelName() {
		byte lnf = ConfigOptions.iLookAndFeel == null ? LNF_NIMBUS : ConfigOptions.iLookAndFeel.byteValue();
		switch (lnf) {
		case LNF_WINDOWS:
			if (isAvailable(WINDOWS)) {
				return WINDOWS;
			}
			break;
		case LNF_NIMBUS:
			if (isAvailable(NIMBUS)) {
				return NIMBUS;
			}
			break;
		}
		return UIManager.getSystemLookAndFeelClassName();
	}
}
