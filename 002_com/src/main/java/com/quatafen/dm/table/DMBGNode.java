package com.quatafen.dm.table;

import com.quatafen.dm.Sequence;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The class represents a binary tree node.
 *
 */
class DMBGNode {
	public DMBGObject mid = null;// Middle value

	public int count = 0;// Total value number

	public DMDataColumn column = null;// Splits through the column in each node

	public DMDataColWriter writer = null;

	public DMBGTable table = null;

	public DMBGColumn vcolumn = null;

	public DMBGNode left = null;// Left node

	public DMBGNode right = null;// Right node

	/**
	 * Read the data of this node's column, sort it and split it into subnodes
	 * 
	 * @throws IOException
	 * @throws Exception
	 */
	public void divide() throws IOException, Exception {
		// The writer must finish first: that flushes the last partial segment and sets the
		// column's record count, which the read loop below relies on.
		writer.finish();
		writer = null;

		Sequence seq = new Sequence();
		DMDataColReader reader = new DMDataColReader(column);

		// Read data to a sequence

		while (reader.hasNext()) {
			DMBGObject obj = new DMBGObject();
			obj.load(reader);
			seq.add(obj);
		}

		reader.finish();

		// After this the column's blocks are released, so this node's values exist only in seq.
		table.deleteLink(column);

		// Sort
		seq.sort("o");

		// Each entry is a range of 1-based positions in the sorted seq.
		ArrayList<TempSeqNode> list = new ArrayList<TempSeqNode>();

		int countTemp = 0;
		int repeat = 0;
		int prev = 0;
		DMBGObject objCur = null;
		DMBGObject objRepeat = null;
		// Join and locate segment
		for (int i = 1; i <= seq.length(); i++) {
			objCur = (DMBGObject) seq.get(i);
			if (objRepeat != null && objCur.compare(objRepeat) == 0) {
				repeat++;
				if (repeat >= vcolumn.getMaxSeqSize() / 100
						&& i - repeat != prev) {
					TempSeqNode node = new TempSeqNode();
					node.start = prev + 1;
					node.end = i - repeat;
					node.count = i - repeat - prev;
					list.add(node);
					prev = node.end;
					countTemp -= repeat;
				}
			} else {
				if (repeat >= vcolumn.getMaxSeqSize() / 100) {
					TempSeqNode node = new TempSeqNode();
					node.start = prev + 1;
					node.end = i - 1;
					node.count = i - 1 - prev;
					list.add(node);
					prev = node.end;
					repeat = 1;
					countTemp = 0;
				} else if (countTemp >= vcolumn.getMaxSeqSize() / 8) {
					TempSeqNode node = new TempSeqNode();
					node.start = prev + 1;
					node.end = i - 1;
					node.count = i - 1 - prev;
					list.add(node);
					prev = node.end;
					repeat = 1;
					countTemp = 0;
				}
				repeat = 1;
				objRepeat = objCur;
			}
			// The last element closes whatever segment is still open.
			if (i == seq.length() && countTemp != 0) {
				TempSeqNode node = new TempSeqNode();
				node.start = prev + 1;
				node.end = i;
				node.count = i - prev;
				list.add(node);
				prev = node.end;
				repeat = 1;
				countTemp = 0;
			}
			countTemp++;

		}

		// The recursive split below adds columns, which needs the block file open.
		if (table.getBlockFile() == null) {
			table.initByFile(table.strFileName, true);
		}

		divide(seq, list, 0, list.size() - 1, seq.length());

		column = null;
	}

	/**
	 * Assign a sequence to this node
	 * 
	 * @param seq
	 *            Sequence to be assigned
	 * @param seqList
	 *            Segmentation list of sequence records
	 * @param start
	 *            Array start
	 * @param end
	 *            Segmentation list end
	 * @param total
	 *            Total records in the list
	 * @throws IOException
	 * @throws Exception
	 */
	public void divide(Sequence seq, ArrayList<TempSeqNode> seqList, int start,
			int end, int total) throws IOException, Exception {
		int i;
		int tempCount = 0;
		// Deposit to node if sequence are segmented in only one segment
		if (start == end) {
			TempSeqNode node = (TempSeqNode) seqList.get(start);
			if (((DMBGObject) seq.get(node.start)).compare((DMBGObject) seq.get(node.end)) != 0) {
				column = table.addColumn();
				writer = new DMDataColWriter(column);
				for (i = node.start; i <= node.end; i++) {
					((DMBGObject) seq.get(i)).save(writer);
				}
				count = node.end - node.start + 1;

				return;
			}
			mid = (DMBGObject) seq.get(node.start);
			count = node.count;

			return;
		}

		// Cut and recurse to subnode
		for (i = start; i <= end; i++) {
			tempCount += seqList.get(i).count;
			if (i == end) {
				// The last segment goes to the right node alone
				tempCount -= seqList.get(i).count;

				left = new DMBGNode();
				left.table = table;
				left.vcolumn = vcolumn;
				left.divide(seq, seqList, start, i - 1, tempCount);

				right = new DMBGNode();
				right.table = table;
				right.vcolumn = vcolumn;
				right.divide(seq, seqList, i, end, total - tempCount);

				mid = (DMBGObject) seq.get(seqList.get(i).start);
				count = total;

				return;
			} else if (tempCount >= total / 2) {
				left = new DMBGNode();
				left.table = table;
				left.vcolumn = vcolumn;
				left.divide(seq, seqList, start, i, tempCount);

				right = new DMBGNode();
				right.table = table;
				right.vcolumn = vcolumn;
				right.divide(seq, seqList, i + 1, end, total - tempCount);
				mid = (DMBGObject) seq.get(seqList.get(i + 1).start);
				count = total;

				return;
			}
		}

	}

	/**
	 * Add a element
	 * 
	 * @param obj
	 *            Element to be added
	 * @throws IOException
	 * @throws Exception
	 */
	public void add(DMBGObject obj) throws IOException, Exception {
		// Counted even when obj equals mid and is otherwise dropped.
		count++;
		// When the node holds only a middle value, split it
		if (left == null && right == null && mid != null) {
			if (obj.compare(mid) == 0) {
				return;
			}
			// A differing value turns a mid-only node into an inner node: a new column leaf
			// receives obj and a new mid-only child keeps the old mid.
			if (obj.compare(mid) < 0) {
				DMBGNode nleft = new DMBGNode();
				nleft.column = table.addColumn();
				nleft.table = table;
				nleft.vcolumn = vcolumn;
				nleft.writer = new DMDataColWriter(nleft.column);

				left = nleft;
				left.add(obj);

				DMBGNode nright = new DMBGNode();
				nright.table = table;
				nright.vcolumn = vcolumn;
				nright.mid = mid;
				nright.count = count - 1;

				right = nright;
			} else {
				DMBGNode nright = new DMBGNode();
				nright.column = table.addColumn();
				nright.table = table;
				nright.vcolumn = vcolumn;
				nright.writer = new DMDataColWriter(nright.column);

				right = nright;
				right.add(obj);

				DMBGNode nleft = new DMBGNode();
				nleft.table = table;
				nleft.vcolumn = vcolumn;
				nleft.mid = mid;
				nleft.count = count - 1;

				left = nleft;
				mid = obj; // mid is the first value of the right subtree
			}
		}
		// When the node is leaf node
		else if (left == null && right == null) {
			// A leaf without a writer drops the value, although count was already raised.
			if (writer == null) {
				return;
			}
			obj.save(writer);
			// A full leaf column is sorted and split into a subtree.
			if (writer.recordCount >= vcolumn.getMaxSeqSize()) {
				divide();
			}
		}
		// Into its subnode when the current node is an index
		else {
			// When the target child is a mid-only leaf, a value that lies between that leaf's value
			// and mid goes to the other side so that leaf keeps holding a single value.
			if (obj.compare(mid) < 0) {
				if (left.ifSingle() && obj.compare(left.mid) > 0) {
					mid = obj;
					right.add(obj);
				} else {
					left.add(obj);
				}
			} else {
				if (right.ifSingle() && !left.ifSingle() && obj.compare(right.mid) < 0) {
					left.add(obj);
				} else {
					right.add(obj);
				}
			}
		}
	}

	/**
	 * Check whether the node is single (no sub node, no column)
	 * 
	 * @return true - single; false - not
	 */
	public boolean ifSingle() {
		// True both for a mid-only leaf and for a node that has neither children nor a column.
		if (left == null && right == null && column == null) {
			return true;
		} else {
			return false;
		}
	}
}
