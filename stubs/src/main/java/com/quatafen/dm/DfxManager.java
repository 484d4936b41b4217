// Stand-in for the missing calculation engine: reads script (cell set) files for calls.
package com.quatafen.dm;

import java.io.InputStream;

import com.quatafen.cellset.datamodel.PgmCellSet;
import com.quatafen.common.RQException;
import com.quatafen.util.CellSetUtil;

public class DfxManager {
	public static PgmCellSet readDfx(String fileName, Context ctx) {
		return readDfx(new FileObject(fileName, null, "s", ctx), ctx);
	}

	public static PgmCellSet readDfx(FileObject fo, Context ctx) {
		InputStream in = fo.getInputStream();
		try {
			PgmCellSet pcs = CellSetUtil.readPgmCellSet(in);
			pcs.setName(fo.getFileName());
			return pcs;
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {
			}
		}
	}
}
