package com.quatafen.dm.table;

import com.quatafen.dm.table.blockfile.BlockFile;

import java.util.ArrayList;

/**
 * Table of DMBG columns; strFileName is what DMBGNode.divide opens when no block file exists yet.
 */
public class DMBGTable extends DMDataTable {
	protected ArrayList<DMBGColumn> vcolList = new ArrayList<DMBGColumn>();
	protected String strFileName = null;


	protected DMBGColumn createColumn(){
		DMBGColumn col = new DMBGColumn(this);
		return col;
	}

	/**
	 * Add a DMBG column to the table
	 * 
	 * @return Added DMBG column object
	 */
	public DMBGColumn addVolColumn() {
		DMBGColumn col = createColumn();
		vcolList.add(col);
		return col;
	}

	/**
	 * Get file
	 * 
	 * @return File object
	 */
	@Override
	public BlockFile getBlockFile() {
		// With no manager there is no file yet, and callers such as DMBGNode.divide test for null
		// and open it.
		if (null == manager) {
			return null;
		}
		return manager.getBlockFile();
	}

	/**
	 * Set the table file path
	 * 
	 * @param pathName
	 */
	public void setPathName(String pathName) {
		strFileName = pathName;
	}
}
