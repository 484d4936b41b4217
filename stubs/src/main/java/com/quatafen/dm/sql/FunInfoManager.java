// Stand-in for the missing calculation engine: the table that maps database functions to script
// expressions. The stand-in has no mapping, so every function is reported unknown (null) and
// callers write it out unchanged.
package com.quatafen.dm.sql;

public class FunInfoManager {
	/** The expression for function name of database dbType with the given arguments, null when unknown. */
	public static String getFunctionExp(String dbType, String name, String[] params) {
		return null;
	}
}
