// Stand-in for the missing calculation engine: a memory table held by cluster nodes (the stand-in
// has no cluster, so none is ever made).
package com.quatafen.parallel;

public class ClusterMemoryTable {
}
