/*
 * Maps the three look-and-feel codes to choice lists and class names, offering Nimbus only when
 * its class can be loaded.
 */
package com.quatafen.nlq.ide;

import java.util.Vector;

import javax.swing.UIManager;

/**
 * 统一所有的LookAndFeel 处理
 *
 */
public class LookAndFeelManager {

	// 选择LookAndFeel Code 列表
	public static final byte LNF_SYSTEM = 1;
	public static final byte LNF_WINDOWS = 2;
	public static final byte LNF_NIMBUS = 3;

	//下拉列表的值
	public static Vector<Byte> listLNFCode() {
		// Must keep the same order as listLNFDisp so that index i names the same choice in both
		// lists.
		Vector<Byte> v = new Vector<Byte>();
		if (isNimbusAvailable()) {
			v.add(new Byte(LNF_NIMBUS));
		}
		v.add(new Byte(LNF_WINDOWS));
		v.add(new Byte(LNF_SYSTEM));
		return v;
	}

	//下拉列表的显示
	public static Vector<String> listLNFDisp() {
		Vector<String> v = new Vector<String>();
		if (isNimbusAvailable()) {
			v.add("Nimbus");
		}
		v.add("Windows");
		v.add("System");
		return v;
	}

	public static Byte getValidLookAndFeel(Byte lnf) {
		if (lnf != null) {
			switch (lnf) {
			case LNF_SYSTEM: // JDK自适应风格
			case LNF_WINDOWS: {
				return lnf;
			}
			}
		}

		// Null, LNF_NIMBUS and unknown codes all land here; for example, 3 on a runtime without
		// Nimbus becomes 1.
		return isNimbusAvailable() ? new Byte(LNF_NIMBUS) : new Byte(
				LNF_SYSTEM);
	}

	//Nimbus不是默认风格，需要判断是否有
	private static boolean isNimbusAvailable() {
		// forName either returns a class or throws, so only a failed load yields false.
		try {
			Class c = Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			return (c != null);
		} catch (Exception e) {
			return false;
		}
	}

	//根据配置选择风格代码
	public static String getLookAndFeelName() {
		// The default branch covers LNF_NIMBUS and any unknown value, falling back to the system
		// class name when Nimbus is missing.
		switch (ConfigOptions.iLookAndFeel) {
		case LNF_SYSTEM:
			return UIManager.getSystemLookAndFeelClassName();
		case LNF_WINDOWS:
			return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		default:
			if (isNimbusAvailable()) {
				return "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
			} else {
				return UIManager.getSystemLookAndFeelClassName();
			}
		}
	}

	
}
