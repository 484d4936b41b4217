package com.quatafen.ide.spl.dql;

import com.quatafen.ide.spl.ICloudClientIDE;

/**
 * Cloud client of the DQL designer: runs a DQL query against the metadata on the server.
 */
public interface ICloudClientDql extends ICloudClientIDE {
	/**
	 * Runs the DQL query on the server.
	 * 
	 * @param dispRows
	 *            the most rows to return
	 * @return the result, as DialogDQLQuery shows it
	 */
	public Object dqlQuery(String strDql, int dispRows);
}
