/*
 * Merges several sorted LoserTreeNode sources by repeatedly popping the smallest current node into
 * a result table. tree[0] holds the winning node index and each inner slot holds the loser of its
 * match. Sources without data are dropped at construction, and a source that empties is removed
 * before the tree is rebuilt.
 */
package com.quatafen.pdm.cursor;

import com.quatafen.pdm.PureTable;

public class LoserTree {
	private LoserTreeNode[] nodes;
	private int []tree;
	private int count; // 叶子数量

	public LoserTree(LoserTreeNode[] nodes) {
		int q = 0;
		int len = nodes.length;
		for (int i = 0; i < len; i++) {
			if (nodes[i].hasNext()) {
				if (i != q) nodes[q] = nodes[i];
				q++;
			}
		}
		
		this.nodes = nodes;
		count = q;
		tree = new int[q];
		build();
	}

	private void build() {
		int size = count;
		for (int i = 0; i < size; ++i) {
			tree[i] = -1;
		}

		for (int i = size - 1; i >= 0; --i) {
			insertLeaf(i);
		}
	}

	private void insertLeaf(int s) {
		LoserTreeNode[] nodes = this.nodes;
		int []tree = this.tree;
		// With count leaves, leaf s's parent is (s+count)/2; for count=4, leaf 3 climbs slots 3
		// then 1, and leaf 0 climbs 2 then 1.
		int t = (s + count) / 2; // 叶子s的父节点下标
		
		while (t > 0) {
			int p = tree[t];
			if (p == -1) {
				tree[t] = s;
				tree[0] = -1;
				return;
			}

			if (nodes[s].compareTo(nodes[p]) > 0) {
				tree[t] = s;
				s = p;
			}

			t /= 2;
		}
		
		tree[0] = s;
	}

	private void adjustLeaf(int s) {
		LoserTreeNode[] nodes = this.nodes;
		int [] tree = this.tree; //败者树
		int t = (s + count) / 2; //叶子s的父节点下标，s记获胜叶子下标
		while (t > 0) {
			int p = tree[t];
			int cmp = nodes[s].compareTo(nodes[p]);

			// On equal nodes the higher index loses, so among ties the lower-indexed source pops
			// first.
			if (cmp > 0 || (cmp == 0 && s > p)) {
				tree[t] = s;
				s = p;
			}

			t /= 2;
		}
		
		tree[0] = s;
	}
	
	public boolean hasNext() {
		return count > 0;
	}
	
	public void pop(PureTable result) {
		int p = tree[0];
		nodes[p].popCurrent(result);
		if (nodes[p].hasNext()) {
			adjustLeaf(p);
		} else {
			count--;
			//将下面的叶子数据往前移动
			int size = count;
			System.arraycopy(nodes, p+1, nodes, p, size-p);
			build();
		}
	}
}
