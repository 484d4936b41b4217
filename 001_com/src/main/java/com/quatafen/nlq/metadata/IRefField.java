/*
 * Anything that can point at a referenced table.
 */
package com.quatafen.nlq.metadata;

public interface IRefField {

	public Table getRefTable();

}
