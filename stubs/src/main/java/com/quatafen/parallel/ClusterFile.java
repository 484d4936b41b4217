// Stand-in for the missing calculation engine: a file spread over cluster nodes (the stand-in has
// no cluster, so none is ever made).
package com.quatafen.parallel;

public class ClusterFile {
	public Object openGroupTable(com.quatafen.dm.Context ctx) {
		throw new com.quatafen.common.RQException("cluster files are not supported by the stand-in engine");
	}
}
