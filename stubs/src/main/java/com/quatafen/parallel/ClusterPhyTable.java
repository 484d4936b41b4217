// Stand-in for the missing calculation engine: a table of a composite table held by cluster nodes (the
// stand-in has no cluster, so none is ever made).
package com.quatafen.parallel;

import com.quatafen.dw.IPhyTable;

public abstract class ClusterPhyTable implements IPhyTable {
}
