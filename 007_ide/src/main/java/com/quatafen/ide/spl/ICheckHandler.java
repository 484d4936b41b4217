/*
 * A callback with one check that reports failure by throwing.
 */
package com.quatafen.ide.spl;

public interface ICheckHandler {
	public void check() throws Exception;
}
