/*
 * Maps the editor's look-and-feel codes to Swing class names and offers a list of choices that
 * depends on whether the Nimbus class can be loaded. listLNFCode and listLNFDisp return parallel
 * lists in the same order, so index i of one labels index i of the other.
 */
package com.quatafen.nlp.editor;

import java.util.Vector;

import javax.swing.UIManager;

public class LookAndFeelManager {
	public static final byte LNF_SYSTEM = 1;
	public static final byte LNF_WINDOWS = 2;
	public static final byte LNF_NIMBUS = 3;

	public LookAndFeelManager(){
	}

	public static Vector<Byte> listLNFCode(){
		Vector<Byte> v = new Vector<Byte>();
		if (isNimbusVisible()){
			v.add(new Byte(LNF_NIMBUS));
		}
		v.add(new Byte(LNF_WINDOWS));
		v.add(new Byte(LNF_SYSTEM));
		return v;
	}

	public static Vector<String> listLNFDisp(){
		Vector<String> v = new Vector<String>();
		if (isNimbusVisible()){
			v.add("Nimbus");
		}
		v.add("Windows");
		v.add("System");
		return v;
	}

	/**
	 * Code 2 is always accepted. Codes 3 and 1 are accepted only when Nimbus loads, and anything
	 * else, including null, falls back. For example, 3 without Nimbus hits the break and returns
	 * 1, and 7 with Nimbus returns 3.
	 */
	public static Byte getValidLookAndFeel(Byte lnf){
		if (lnf != null){
			switch (lnf.byteValue()){
			case LNF_NIMBUS:
			case LNF_SYSTEM:
				if (isNimbusVisible()){
					return lnf;
				}
				break;
			case LNF_WINDOWS:
				return lnf;
			}
		}
		return isNimbusVisible()?new Byte(LNF_NIMBUS):new Byte(LNF_SYSTEM);
	}

	private static boolean isNimbusVisible(){
		try {
			// Class.forName either returns a class or throws, so the result comes down to whether
			// loading succeeds; any exception means false.
			Class c = Class.forName("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");
			if (c != null){
				return true;
			} else {
				return false;
			}
		} catch (Exception e){
			return false;
		}
	}

	public static String getLookAndFeelName(){
		// Code 3, and any value other than 1 or 2, falls to the default case, which uses Nimbus
		// when available and the system look and feel otherwise.
		switch (ConfigOptions.iLookAndFeel){
		case LookAndFeelManager.LNF_SYSTEM:
			return UIManager.getSystemLookAndFeelClassName();
		case LookAndFeelManager.LNF_WINDOWS:
			return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		default:
			if (isNimbusVisible()){
				return "com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel";
			} else {
				return UIManager.getSystemLookAndFeelClassName();
			}
		}
	}
}
