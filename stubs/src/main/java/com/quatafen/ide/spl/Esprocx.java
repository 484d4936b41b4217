// Stand-in for the missing IDE framework: runs a script file from the command line (file, then its arguments) and prints its results.
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.app.config.BrirotecConfig;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.ide.common.ConfigUtilIde;
import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.GV;
import com.quatafen.util.CellSetUtil;

public class Esprocx {
	/**
	 * Reads the configuration of start.home (its paths and data sources).
	 */
	public static void initEnv() {
		try {
			BrirotecConfig c = ConfigUtilIde.loadConfig(true);
			if (c != null) {
				GV.config = c;
			}
		} catch (Throwable t) {
			GM.outputMessage(t);
		}
	}

	public static void main(String[] args) {
		if (args == null || args.length == 0) {
			System.out.println("Esprocx script-file [arguments]");
			return;
		}
		initEnv();
		try {
			PgmCellSet cs = AppUtil.readCellSet(args[0]);
			String[] cargs = new String[args.length - 1];
			System.arraycopy(args, 1, cargs, 0, cargs.length);
			CellSetUtil.putArgStringValue(cs, cargs);
			cs.calculateResult();
			while (cs.hasNextResult()) {
				VSCodeApi.printResult(cs.nextResult());
			}
		} catch (Throwable t) {
			System.err.println(AppUtil.getThrowableString(t));
			System.exit(1);
		}
	}
}
