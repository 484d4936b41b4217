// Stand-in for the missing calculation engine: a cursor made of parallel paths.
package com.quatafen.dm.cursor;

public interface IMultipath {
	ICursor[] getParallelCursors();
}
