/*
 * Compiles the splx file named by the first argument, or a built-in default path, and prints a
 * message for the outcome. On success it runs the resulting class; function libraries are loaded
 * once beforehand.
 */
package com.quatafen.compile;

import com.quatafen.expression.FunctionLib;
import com.quatafen.ide.spl.Esprocx;

/**
 * Manual entry point: compiles one splx file (the first argument), then runs the resulting class.
 */
public class CompilerTest {

	public static void main(String[] args) {
		String fp = args.length > 0 ? args[0] : "D:/TEST/天文台2-.splx";
		loadFunctions();
		
		boolean compile = true;
		boolean run = true;
		
		ClassInfo info = null;
		if (compile) {
			info = (ClassInfo) SplxCompiler.compileSplxFile(fp, "-d");
			if (info == null) {
				System.out.println("编译失败");
				return;
			} else {
				System.out.println("编译成功");
			}
		}
		
		if (run) {
			SplxCompiler.run(info);
			System.out.println("运行成功");
		}
	}
	
	private static boolean loaded = false;
	public static void loadFunctions() {
		// Any error while loading is swallowed and the flag is still set, so a failed load is not
		// retried on later calls.
		if(loaded) return;
		try {
			Esprocx.initEnv();
			FunctionLib.loadCustomFunctions("splfunctions.properties");
		} catch (Throwable e) {
		}
		loaded = true;
	}
}
