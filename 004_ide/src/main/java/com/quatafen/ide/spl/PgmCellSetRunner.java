/*
 * A thread that runs the cell set in a new context with space-separated arguments. It either
 * prints each result with its cell location or just runs the cell set. It then signals the finish,
 * and in finally it closes the job space and the automatically opened databases.
 */
package com.quatafen.ide.spl;

import com.quatafen.app.common.AppUtil;
import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.CellLocation;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.JobSpaceManager;
import com.quatafen.util.CellSetUtil;
import com.quatafen.util.DatabaseUtil;

class PgmCellSetRunner extends Thread {

	PgmCellSet cellSet;
	String[] args = null;
	boolean printResult = false;

	public PgmCellSetRunner(PgmCellSet cellSet, String argStr, boolean printResult) {
		this.cellSet = (PgmCellSet)cellSet.deepClone();
		// args stays null for an invalid string. The split uses a single space, so "a  b" yields
		// ["a", "", "b"].
		if(StringUtils.isValidString(argStr)) args = argStr.split(" ");
		this.printResult = printResult;
	}

	public void run() {
		Context context = AppUtil.prepareEnv(null);
		cellSet.setContext(context);
		try {
			CellSetUtil.putArgStringValue(cellSet, args);
			if(printResult) {
				cellSet.calculateResult();
				while (cellSet.hasNextResult()) {
					CellLocation cl = cellSet.nextResultLocation();
					// A blank line goes to stdout, then the result's cell location goes to stderr,
					// before each value is printed.
					System.out.println();
					if(cl != null) {
						String msg = cl + ":";
						System.err.println(msg);
					}
					Object result = cellSet.nextResult();
					VSCodeApi.printResult(result);
				}
			} else {
				cellSet.run();
			}
			VSCodeApi.addFinish();
		} catch (Exception x) {
			System.err.println(AppUtil.getThrowableString(x));
		} finally {
			// This runs on success and on failure alike, so the job space and databases opened by
			// prepareEnv are always released.
			if (context.getJobSpace() != null) {
				String sid = context.getJobSpace().getID();
				if (sid != null) JobSpaceManager.closeSpace(sid);
			}
			DatabaseUtil.closeAutoDBs(context);
		}
	}
}
