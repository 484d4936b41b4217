/*
 * Holds a column of DMBGObject values, first buffered unsorted in memory and, once the buffer
 * reaches max_seq_size or a whole sequence is handed over, sorted and split into a binary tree of
 * DMBGNode leaves. Each leaf either stands for one repeated value through mid and count, or stores
 * its records in a column of the owning DMBGTable through a DMDataColWriter; inner nodes keep
 * their subtree's record count and, as mid, the first object of their right side. calculate works
 * on the buffer or walks the tree to get the distinct-value count and the median, while the inner
 * Iterator reads the leaves in sorted order and answers per-group distinct counts and quantiles, a
 * group being a stretch of objects with equal index and index2. Open leaf writers must be finished
 * before leaf data is read, which getIterator and the read paths do first.
 */
package com.quatafen.dm.table;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.Variant;

import java.io.IOException;
import java.util.ArrayList;

public class DMBGColumn {

	/**
	 * Buffer limit and segment size: 4,194,304 objects. Reaching it in add(DMBGObject) triggers
	 * the tree build, divide closes a mixed segment at the first value change once it holds this
	 * many, and one hundredth of it (41,943) is the run length that earns a segment of its own.
	 */
	public int max_seq_size = 1024 * 1024 * 4;

	/**
	 * Null until divide runs; while it is null all data lives in memData.
	 */
	protected DMBGNode root = null;
	/**
	 * Results of calculate: resICount accumulates distinct-value counts over the leaves visited,
	 * resMiddle holds the median object found.
	 */
	protected int resICount = 0;
	protected DMBGObject resMiddle = null;
	protected Sequence memData = null;

	/**
	 * Supplies the block file and the storage columns that column leaves write to.
	 */
	protected DMBGTable table = null;

	public DMBGColumn(DMBGTable table) {
		this.table = table;
	}

	/**
	 * In-order walk over the leaves. curNode is the current leaf, stack holds its ancestors,
	 * curSeq holds the sorted objects of a column leaf, and pos is the number of records of the
	 * leaf already consumed. curNode == root marks the end, except when the root is the only
	 * leaf: then the end comes when pos reaches its count.
	 */
	public class Iterator {
		DMBGNode curNode = null;
		/**
		 * Ancestors of curNode from the root down; skip and skip(int) pop the leaf again after
		 * descending, so curNode itself is not left on it.
		 */
		DMBGNodeStack stack = null;
		Sequence curSeq = null;
		int returned = 0;
		int pos = 0;
		/**
		 * A null curNode means reading has not started, so skip() loads the leftmost leaf; when
		 * the loaded sequence or repeated-value count is used up, skip() moves on to the next
		 * leaf.
		 */
		public boolean hasNext() throws IOException, Exception {
			if (null != root && root == curNode && (null != root.left || pos >= root.count)) {
				return false;
			}
			if (null == curNode) {
				skip();
			}
			if (null != curSeq) {
				if (pos < curSeq.length()) {
					return true;
				}
				skip();
			}
			if (null != curNode && curNode.count > 0) {
				if (pos < curNode.count) {
					return true;
				}
				skip();
			}
			if (root != curNode) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the next object in sorted order, or null at the end. With no tree the buffer is
		 * sorted and read directly as curSeq; with a tree, records come from the loaded leaf
		 * sequence, and a repeated-value leaf yields its mid once per counted record. Sequence
		 * positions are 1-based, so get(++pos) with pos at 0 returns element 1.
		 */
		public DMBGObject next() throws IOException, Exception {
			if (root == curNode && (null == root || null != root.left || pos >= root.count)) {
				return null;
			}
			// Tree exists but reading has not started: load the leftmost leaf first.
			if (null == curNode && null == memData && null != root) {
				skip();
				if (null == curNode) {
					return null;
				}
			}
			if (null == curSeq && null == curNode && null != memData) {
				// The buffer is only sorted when reading starts, since add appends in arrival
				// order.
				memData.sort("o");
				curSeq = memData;
				pos = 0;
				if (curSeq.length() > 0) {
					DMBGObject obj = (DMBGObject) curSeq.get(++pos);
					returned++;
					return obj;
				} else {
					return null;
				}
			}
			if (null != curSeq) {
				if (pos < curSeq.length()) {
					DMBGObject obj = (DMBGObject) curSeq.get(++pos);
					returned++;
					return obj;
				}
				skip();
			}
			if (null != curNode && curNode.count > 0) {
				if (pos < curNode.count) {
					pos++;
					returned++;
					return curNode.mid;
				}
				skip();
			}
			// A freshly loaded leaf sequence starts at pos 0, so its first record is element 1 and
			// pos becomes 1.
			if (null != curSeq) {
				returned++;
				pos++;
				return (DMBGObject) curSeq.get(1);
			}
			if (root != curNode) {
				returned++;
				pos++;
				return curNode.mid;
			}
			return null;
		}
		/**
		 * Counts distinct values, by compare, in the group starting at the read position. A leaf
		 * with no column stands for one value, so it adds one and moves on; inside a loaded leaf
		 * the first unread object is the reference and each later change of value within the group
		 * adds one. The scan stops at the first object of another group.
		 */
		public int iCountNextGroup() throws IOException, Exception {
			if (!hasNext()) {
				return 0;
			}
			int count = 0;
			DMBGObject cmpObj = null;
			while (true) {
				if (null != curNode && null == curNode.column) {
					count++;
					cmpObj = curNode.mid;
					skip();
					continue;
				}
				if (null != curSeq) {
					if (null == cmpObj) {
						// Takes the first unread object as reference and marks it consumed.
						cmpObj = (DMBGObject) curSeq.get(pos + 1);
						pos++;
					}
					for (int i = pos + 1; i < curSeq.length(); i++) {
						DMBGObject obj = (DMBGObject) curSeq.get(i);
						// pos is not advanced past this object, so the next read starts with the
						// new group.
						if (obj.index != cmpObj.index || obj.index2 != cmpObj.index2) {
							return count;
						} else if (0 != obj.compare(cmpObj)) {
							count++;
							cmpObj = obj;
						}
						pos++;
					}
					skip();
				}
				if (null != curNode || root == curNode) {
					return count;
				}
			}
		}

		/**
		 * Maps DMBGObjects to their objData values in a new sequence of the same order, reading
		 * 1-based positions.
		 */
		protected Sequence transDMSeqToDBObj(Sequence seq) {
			Sequence resSeq = new Sequence();
			DMBGObject o = new DMBGObject();
			for (int i = 0; i < seq.length(); i++) {
				o = (DMBGObject) seq.get(i + 1);
				resSeq.add(o.objData);
			}
			return resSeq;
		}
		/**
		 * Picks the k/n quantile of objData at 1-based positions start..end of a sorted seq, or,
		 * when k is 0 and n at least 2, a sequence of all n-1 cut points. When len*k/n leaves a
		 * remainder the record just past the cut is taken; when it divides exactly the two
		 * neighbours are averaged with Variant. Example: start 1, len 5, k 1, n 2 gives remainder
		 * 1, so element 3; len 4 gives remainder 0, so elements 2 and 3 are averaged. Any failure
		 * becomes an RQException.
		 */
		protected Object medianDMBGObject(Sequence seq, int start, int end, int k, int n) {
			Sequence resSeq = null;
			double vset = 0;
			if (2 <= n && 0 == k) {
				resSeq = new Sequence();
			} else if (0 == n && 0 == k) {
				n = 1;
				k = 2;
			}
			Object firObj = null;
			Object secObj = null;
			int len = end - start + 1;
			try {
				if (null == resSeq) {
					// A cut beyond the end of seq takes its last element instead.
					if (start + len * k / n - 1 >= seq.length()) {
						firObj = (DMBGObject)seq.get(seq.length());
						return ((DMBGObject) firObj).objData;
					} else if (len * k % n != 0) {
						firObj = (DMBGObject)seq.get(start + len * k / n);
						return ((DMBGObject) firObj).objData;
					} else {
						firObj = (DMBGObject)seq.get(start + len * k / n - 1);
						secObj = (DMBGObject)seq.get(start + len * k / n);
						return Variant.divide(Variant.add(((DMBGObject) firObj).objData, ((DMBGObject) secObj).objData), 2);
					}
				}
				for (int i = 1; i < n; i++) {
					if (start + len * i / n - 1 >= seq.length()) {
						firObj = (DMBGObject)seq.get(seq.length());
						resSeq.add(((DMBGObject) firObj).objData);
					} else if (len * i % n != 0) {
						firObj = (DMBGObject)seq.get(start + len * i / n);
						resSeq.add(((DMBGObject) firObj).objData);
					} else {
						firObj = (DMBGObject)seq.get(start + len * i / n - 1);
						secObj = (DMBGObject)seq.get(start + len * i / n);
						Object obj = Variant.divide(Variant.add(((DMBGObject) firObj).objData, ((DMBGObject) secObj).objData), 2);
						resSeq.add(obj);
					}
				}
				return resSeq;
			}catch(Exception e) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("median" + mm.getMessage("function.invalidParam"));
			}

		}
		/**
		 * Returns the k/n quantile, or all n-1 cut points when k is 0 and n at least 2, of the
		 * group starting at the read position; k and n both zero mean k 1 of n 2. If the group
		 * ends in the current leaf the answer comes from that leaf alone. Otherwise it finds the
		 * subtree holding the group, counts its records from subtree counts without reading them,
		 * moves to each cut point with skip(int), and leaves the iterator at the group's end in
		 * its last leaf.
		 */
		public Object medianNextGroup(int k, int n) throws IOException, Exception {
			int endReadCount = 0;
			Sequence endSeq = null;
			DMBGNodeStack proStack = null;
			DMBGNodeStack endStack = null;
			int dataCount = 0;
			if (!hasNext()) {
				return null;
			}
			Sequence resSeq = null;
			double vset = 0;
			if (2 <= n && 0 == k) {
				resSeq = new Sequence();
			} else if (0 == n && 0 == k) {
				n = 2;
				k = 1;
			}
			// No tree: the group is read straight from the sorted buffer in curSeq.
			if (null != curSeq && null == root) {
				DMBGObject cmpObj = (DMBGObject) curSeq.get(pos);
				int set = 0;
				for (int i = pos; i < curSeq.length(); i++) {
					DMBGObject obj = (DMBGObject) curSeq.get(i + 1);
					if (obj.index == cmpObj.index && obj.index2 == cmpObj.index2) {
					}else {
						set = i;
						break;
					}
				}
				Object obj = null;
				if (0 != set) {
					obj = medianDMBGObject(curSeq, pos + 1, set, k, n);
				}
				else {
					obj = medianDMBGObject(curSeq, pos + 1, curSeq.length() - 1, k, n);
				}
				return obj;
			}
			DMBGNode startNode = curNode;
			DMBGNode endNode = null;
			DMBGNode node = null;
			
			DMBGObject cmpObj = null;
			if (null != curSeq) {
				cmpObj = (DMBGObject)curSeq.get(pos + 1);
			}else {
				cmpObj = curNode.mid;
			}
			// Climbs a copy of the ancestor stack while each ancestor whose left side holds the
			// leaf has a mid in the same group; since mid is the first object of its right side,
			// the group continues there. rootNode becomes the subtree the group stays within.
			DMBGNodeStack upStack = (DMBGNodeStack)stack.clone();
			DMBGNode prvNode=(DMBGNode)upStack.pop(), rootNode = null;
			for (node = curNode; root != prvNode; prvNode=(DMBGNode)upStack.pop()) {
				if (node == prvNode.left) {
					if (prvNode.mid.index == cmpObj.index && prvNode.mid.index2 == cmpObj.index2) {
				
					}
					else
						break;
				}
				node = prvNode;
			}
			
			DMBGNodeStack downStack = (DMBGNodeStack)upStack.clone();
			DMBGNode proNode=null;
			if (prvNode.mid.index == cmpObj.index && prvNode.mid.index2 == cmpObj.index2) {
				rootNode = prvNode;
				node = prvNode;
			}else {
				upStack.push(prvNode);
				rootNode = node;
			}
			// Descends from rootNode toward the leaf where the group ends, going right whenever
			// mid's group index is not beyond cmpObj's.
			while(true) {
				if (null == node.left) {
					break;
				}
				downStack.push(node);
				if (null == node.right.mid) {
					node = node.right;
					break;
				} else {
					int cmp = node.mid.compareIndex(cmpObj);
					if (0 >= cmp) {
						node = node.right;
					} else {
						node = node.left;
					}
				}
			}
			endNode = node;
			// Group ends in the current leaf: a repeated-value leaf is the whole answer, otherwise
			// the group's end comes from a scan of curSeq.
			if (endNode == curNode) {
				if (null == node.column) {
					skip();
					return node.mid;
				}else {
					int set=0;
					for (int i = pos; i < curSeq.length(); i++) {
						DMBGObject obj = (DMBGObject) curSeq.get(i + 1);
						if (obj.index != cmpObj.index || obj.index2 != cmpObj.index2) {
							set = i;
							break;
						}
					}
					Object obj = null;
					if (0 != set) {
						obj = medianDMBGObject(curSeq, pos + 1, set, k, n);
					}
					else {
						obj = medianDMBGObject(curSeq, pos + 1, curSeq.length(), k, n);
					}
					return obj;
				}
			}
			// startCount is what remains in the current leaf; endCount is the group's leading
			// records in the end leaf, which loadNodeData sorts so the group sits at its front.
			int startCount = 0, endCount = 0;
			if (null == curNode.column) {
				startCount = curNode.count;
			}else {
				startCount = curSeq.length() - pos;
			}
			if (null != endNode.column) {
				endSeq = loadNodeData(endNode);
				for (int i = 0; i < endSeq.length(); i++) {
					DMBGObject obj = (DMBGObject)endSeq.get(i + 1);
					if (cmpObj.index == obj.index && cmpObj.index2 == obj.index2) {
						endCount++;
					}
					else {
						break;
					}
				}
			}else {
				endCount = endNode.count;
			}
			endReadCount = endCount;
			int rightCount = endCount;
			int leftCount = startCount;
			int loop = 0;
			if (0 == k) {
				loop = n -1;
			}
			else{
				loop = 1;
			}
			upStack = (DMBGNodeStack)stack.clone();
			endStack = (DMBGNodeStack)downStack.clone();
			node = endNode;
			// Adds the whole subtrees lying between the two leaves: left siblings passed climbing
			// from the end leaf and right siblings passed climbing from the start leaf, both
			// stopping at rootNode.
			for (prvNode=(DMBGNode)downStack.pop(); rootNode != prvNode; prvNode=(DMBGNode)downStack.pop()) {
				if (prvNode.right == node) {
					rightCount += prvNode.left.count;
				}
				node = prvNode;
			}
			node = startNode;
			for (prvNode=(DMBGNode)upStack.pop(); rootNode !=  prvNode; prvNode=(DMBGNode)upStack.pop()) {
				if (prvNode.left == node) {
					leftCount += prvNode.right.count;
				}
				node = prvNode;
			}
			dataCount = leftCount + rightCount;
			int offFirst = 0, offSecond = 0;
			int sepSet = 0;
			// Offsets are 0-based within the group. With a remainder one record is taken; with an
			// exact division offSecond is the next record and the two are averaged. Example:
			// dataCount 5, k 1, n 2 gives offset 2 alone; dataCount 4 gives offsets 2 and 3.
			if (0 == k) {
				sepSet = 1;
			} else {
				sepSet = k;
			}
			if (sepSet == n) {
				offFirst = dataCount -1;
				offSecond = offFirst;
			}else {
				if ((dataCount * sepSet % n) > 0) {
					offFirst = (dataCount * sepSet) / n;
					offSecond = (dataCount * sepSet) / n;
				} else {
					offFirst = (dataCount * sepSet) / n;
					offSecond = offFirst + 1;
				}
			}
			int proPrevSet = 0;
			proStack = (DMBGNodeStack)stack.clone();
			for (int i = 2; i <= loop + 1; i++) {
				// When more than endNode.count group records lie at or after the cut, the iterator
				// skips forward from the previous cut; otherwise the cut is inside the end leaf
				// and pos is set back from endReadCount.
				if (dataCount - offFirst > endNode.count) {
					skip(offFirst - proPrevSet);
				}else {
					curNode = endNode;
					curSeq = endSeq;
					pos =(int) (endReadCount - ( dataCount - offFirst));
				}
				Object res = null;
				if (null == curNode.column) {
					res = curNode.mid.objData;
				}else {
					res = ((DMBGObject)curSeq.get(pos + 1)).objData;
					if (offFirst != offSecond) {
						pos++;
						// next() reads the record following res so the two can be averaged.
						res = Variant.divide(Variant.add(next().objData, res), 2);
						pos--;
					}
				}
				// Single quantile: the iterator is put at the group's end in its last leaf before
				// returning.
				if (null == resSeq) {
					stack = endStack;
					curNode = endNode;
					curSeq = endSeq;
					pos = endReadCount;
					return res;
				}
				resSeq.add(res);
				proPrevSet = offSecond;
				// Next cut point i/n with the same remainder rule; proPrevSet keeps the previous
				// offset so skip(int) advances only by the difference.
				if ((dataCount * i) % n > 0) {
					offFirst = (dataCount * i) / n;
					offSecond = (dataCount * i) / n;
				} else {
					offFirst = (dataCount * i) / n;
					offSecond = offFirst + 1;
				}
			}
			curNode = endNode;
			curSeq = endSeq;
			pos = endReadCount;
			stack = endStack;
			return resSeq;
		}
		/**
		 * With a null node, pushes the root and every left child down to the leftmost leaf and
		 * returns it; this stack form includes the leaf, unlike the one skip keeps.
		 */
		protected DMBGNode getNextNode(DMBGNodeStack stack, DMBGNode node) {
			if (null == root) {
				return null;
			}
			if (null == node) {
				DMBGNode temp = root;
				stack.push(temp);
				while (null != temp.left) {
					temp = temp.left;
					stack.push(temp);
				}
				return temp;
			} else {
				DMBGNode preNode = null;
				DMBGNode tempNode = node;
				preNode = (DMBGNode) stack.pop();
				while (true) {
					if (tempNode == preNode.right) {
						tempNode = preNode;
						if (root == tempNode) {
							return null;
						}
						preNode = (DMBGNode) stack.pop();
						continue;
					} else {
						stack.push(preNode);
						break;
					}
				}
				while (null != tempNode.left) {
					stack.push(tempNode);
					tempNode = tempNode.left;
				}
				return tempNode;
			}
		}
		/**
		 * Reads a leaf's stored records into a new sorted sequence. An open writer is finished
		 * first so every written record can be read, then dropped so this happens once. It reads
		 * exactly node.count records, so count must match what was written. Sets pos to 0 as a
		 * side effect, which callers loading the current leaf rely on.
		 */
		protected Sequence loadNodeData(DMBGNode node) throws IOException, Exception {
			if (null != node.writer) {
				node.writer.finish();
				node.writer = null;
			}
			Sequence temp = new Sequence();
			DMBGObject obj;
			DMDataColReader reader = new DMDataColReader(node.column);
			for (int i = 0; i < node.count; i++) {
				obj = new DMBGObject();
				obj.load(reader);
				temp.add(obj);
			}
			temp.sort("o");
			pos = 0;
			return temp;
		}
		/**
		 * Moves to the next leaf and loads it. The first call builds the stack by descending
		 * leftmost from the root. Later calls climb while the node is a right child; arriving at
		 * the root from its right side sets curNode to root as the end marker. Otherwise the walk
		 * enters the parent's right child, descends leftmost, then pops the leaf so the stack
		 * again holds only ancestors.
		 */
		protected void skip() throws IOException, Exception {
			if (null == root) {
				curSeq = null;
				curNode = null;
				pos = 0;
				return;
			}
			DMBGNode node;
			if (null == stack) {
				stack = new DMBGNodeStack();
				node = root;
				while (null != node.left) {
					stack.push(node);
					node = node.left;
				}
				curNode = node;
				// A leaf without a column is a repeated value: nothing to load, its records are
				// counted through pos against count.
				if (null == node.column) {
					curSeq = null;
					pos = 0;
				}else {
					curSeq = loadNodeData(curNode);
				}
				return;
			}
			node = curNode;
			DMBGNode prvNode = (DMBGNode) stack.pop();
			while (null != node) {
				if (node != prvNode.left) {
					if (prvNode == root && node == prvNode.right) {
						curNode = root;
						curSeq = null;
						pos = 0;
						return;
					}
					node = prvNode;
					prvNode = (DMBGNode) stack.pop();
				} else {
					stack.push(prvNode);
					stack.push(prvNode.right);
					curNode = prvNode.right;
					break;
				}
			}
			while (null != curNode.left) {
				curNode = curNode.left;
				stack.push(curNode);
			}
			stack.pop();
			if (null == curNode.column) {
				pos = 0;
				curSeq = null;
			}else {
				curSeq = loadNodeData(curNode);
			}
		}
		/**
		 * Advances the read position by off records, passing whole subtrees by their counts
		 * without loading them. Example: pos 3 in a leaf of 10 with off 4 just sets pos to 7; with
		 * off 9 the 7 left here are subtracted and 2 remain for later leaves. The climb stops at
		 * the first ancestor whose right subtree holds more than the remainder; the descent goes
		 * left while the remainder is below the left count, else subtracts it and goes right.
		 */
		public void skip(int off) throws IOException, Exception {			
			if ((off + pos) < curNode.count) {
				pos += off;
				return;
			} else {
				off -= curNode.count - pos;
			}
			DMBGNode node = curNode;
			DMBGNode prvNode = (DMBGNode) stack.pop();
			while (null != node) {
				if (node != prvNode.left) {
					if (prvNode == root && node == prvNode.right) {
						curNode = root;
						curSeq = null;
						pos = 0;
						return;
					}
					node = prvNode;
					prvNode = (DMBGNode) stack.pop();
				} else {
					if (prvNode.right.count > off) {
						stack.push(prvNode);
						node = prvNode.right;
						stack.push(node);
						break;
					}
					// Right subtree too small: all its records are passed and the climb continues.
					if (prvNode != root) {
						off -= prvNode.right.count;
						node = prvNode;
						prvNode = (DMBGNode) stack.pop();
						continue;
					} else {
						if (off >= prvNode.right.count) {
							curNode = root;
							curSeq = null;
							pos = 0;
							return;
						} else {
							stack.push(node);
							node = prvNode;
							break;
						}
					}
				}
			}
			while (null != node.left) {
				if (off < node.left.count) {
					node = node.left;
					stack.push(node);
				} else {
					off -= node.left.count;
					node = node.right;
					stack.push(node);
				}
			}
			// Drops the leaf pushed by the descent so the stack holds only ancestors; pos becomes
			// the remainder inside the leaf.
			stack.pop();
			curNode = node;
			if (null == curNode.column) {
				curSeq = null;
			}else {
				curSeq = loadNodeData(curNode);
			}
			pos = off;
		}
	}
	/**
	 * Finishes every open leaf writer so leaf columns can be read; on failure the stack trace is
	 * printed and null is returned, so callers must check for null.
	 */
	public Iterator getIterator() {
		try {
			finishWrite();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new Iterator();
	}

	/**
	 * Before the tree exists objects are buffered in memData; the one that brings it to
	 * getMaxSeqSize triggers divide, which sorts and stores the buffer as a tree, and the buffer
	 * is then dropped. Later objects go to root.add.
	 */
	public void add(DMBGObject obj) throws Exception {
		if (null == root) {
			if (null == memData) {
				memData = new Sequence();
			}
			memData.add(obj);
			if (memData.length() >= getMaxSeqSize()) {
				divide();
				memData = null;
			}
		} else {
			root.add(obj);
		}
	}

	/**
	 * Builds the tree straight from a whole sequence, only when the column is empty; the sequence
	 * serves as memData for divide and that reference is cleared afterwards. A null sequence or
	 * existing data throws.
	 */
	public void add(Sequence seq) throws Exception {
		if (null == memData && null == root) {
			if (null == seq) {
				throw new Exception("DMBGColumn.add seq is null");
			}
			memData = seq;
			divide();
			memData = null;
		} else {
			throw new Exception("DMBGColumn.add This function cannot be called when there is data in the table");
		}
	}

	/**
	 * Requires root, so it is only usable once divide has run.
	 */
	public int getRecordCount() {
		return root.count;
	}

	/**
	 * Visits the leaves in order with an explicit stack, finishing and dropping each open writer.
	 * After each leaf it climbs while coming from a right child and enters the next right subtree;
	 * reaching the root from its right child, or the root itself when it is the only node, ends
	 * the walk.
	 */
	public void finishWrite() throws IOException, Exception {
		if (null == root) {
			return;
		}
		DMBGNodeStack stack = new DMBGNodeStack();
		DMBGNode node = root;
		while (null != node) {
			stack.push(node);
			node = node.left;
		}
		node = (DMBGNode) stack.pop();
		DMBGNode prvNode = null;
		while (node != null) {
			if (null != node.writer) {
				node.writer.finish();
				node.writer = null;
			}
			if (root == node) {
				return;
			}
			prvNode = (DMBGNode) stack.pop();
			while (node == prvNode.right && root != prvNode) {
				node = prvNode;
				prvNode = (DMBGNode) stack.pop();
			}
			if (root == prvNode && node == root.right) {
				return;
			}
			node = prvNode.right;
			stack.push(prvNode);
			while (null != node.left) {
				stack.push(node);
				node = node.left;
			}
		}
	}

	/**
	 * No records come before the root, so the recursion starts with left 0 and the tree's full
	 * count as total.
	 */
	public void calculate(boolean icount, boolean middle) throws IOException, Exception {
		if (null == root) {
			calmem(icount, middle);
		} else {
			calculate(root, icount, middle, 0, root.count);
		}
	}

	/**
	 * Sorts the buffer and takes element (length + 1) / 2 as the median, so 5 objects give the 3rd
	 * and 4 give the 2nd. The distinct count starts at 1 and adds one at each change between
	 * neighbours, which counts distinct values because the buffer is sorted.
	 */
	protected void calmem(boolean icount, boolean middle) {
		if (null == memData || memData.length() == 0) {
			return;
		}
		memData.sort("o");
		resMiddle = (DMBGObject) memData.get((memData.length() + 1) / 2);
		if(icount) {
			DMBGObject objCmp = (DMBGObject)memData.get(1), obj= null;
			int count = 1;
			for (int i = 0 ; i < memData.length(); i++) {
				obj = (DMBGObject)memData.get(i + 1);
				if (0 != obj.compare(objCmp)) {
					count++;
					objCmp = obj;
				}
			}
			resICount = count;
		}
	}

	/**
	 * left is the number of records before this subtree. The median is record total / 2, so the
	 * left side is chosen when left plus the left count reaches it. Example: total 10, left 0,
	 * left count 5 gives 5 == 10 / 2, so the left side. Only distinct counting needs both sides;
	 * for the median alone just the chosen side is visited.
	 */
	protected void calculate(DMBGNode node, boolean icount, boolean middle, int left, int total)
			throws IOException, Exception {
		boolean lm = false, rm = false;
		if (null != node.left) {
			if (middle) {
				if ((left + node.left.count) > total / 2) {
					lm = true;
				} else if ((left + node.left.count) == total / 2) {
					lm = true;
				} else {
					rm = true;
				}
			}
			if (icount) {
				calculate(node.left, icount, lm, left, total);
				calculate(node.right, icount, rm, left + node.left.count, total);
			} else {
				if (lm) {
					calculate(node.left, icount, lm, left, total);
				}
				if (rm) {
					calculate(node.right, icount, rm, left + node.left.count, total);
				}
			}
		} else {
			// A stored leaf is flushed and scanned by countValue, which also catches the median
			// while reading. A repeated-value leaf is one distinct value and holds the median when
			// its range covers record total / 2. Summing per-leaf counts relies on divide keeping
			// all copies of a value in one segment.
			if (icount || middle) {
				if (null != node.column) {
					if (null != node.writer) {
						node.writer.finish();
						node.writer = null;
					}
					resICount += countValue(node.column, icount, middle, left, total);
				} else {
					if (left < total / 2 && (left + node.count) >= total / 2) {
						resMiddle = node.mid;
					}
					resICount++;
				}
			}
		}
	}

	/**
	 * Reads a stored column in order and counts value changes, starting at 1 for the first record;
	 * because divide wrote the leaf from sorted data this is its number of distinct values. With
	 * middle set, left advances per record and the record at position total / 2 becomes resMiddle.
	 */
	protected int countValue(DMDataColumn col, boolean icount, boolean middle, int left, int total) throws IOException, Exception {
		DMDataColReader reader = new DMDataColReader(col);
		DMBGObject obj = null, objr;
		int i = 0, difCount = 0;
		while (reader.hasNext()) {
			objr = new DMBGObject();
			objr.load(reader);
			if (middle) {
				left++;
				if (left == total / 2) {
					resMiddle = objr;
					middle = false;
				}
			}
			if (0 == i && null == obj && null == objr) {
				difCount++;
				i++;
			} else if (0 != i && null == obj && null == objr) {
				i++;
			} else if (null == obj && null != objr) {
				obj = objr;
				difCount++;
				i++;
			} else {
				if (obj.compare(objr) == 0) {
					i++;
				} else {
					obj = objr;
					difCount++;
					i++;
				}
			}
		}
		return difCount;
	}
	protected int countValue(DMDataColumn col) throws IOException, Exception {
		DMDataColReader reader = new DMDataColReader(col);
		DMBGObject obj = null, objr;
		int i = 0, difCount = 0;
		while (reader.hasNext()) {
			objr = new DMBGObject();
			objr.load(reader);
			if (0 == i && null == obj && null == objr) {
				difCount++;
				i++;
			} else if (0 != i && null == obj && null == objr) {
				i++;
			} else if (null == obj && null != objr) {
				difCount++;
				i++;
			} else if (null != obj && null == objr){
				difCount++;
				i++;
			} else{
				if (obj.compare(objr) == 0) {
					i++;
				} else {
					obj = objr;
					difCount++;
					i++;
				}
			}
		}
		return difCount;
	}

	public int resICount() {
		return resICount;
	}

	public Object resMiddle() {
		return resMiddle;
	}

	/**
	 * Sorting puts equal values side by side, which the segmenting needs; the block file is opened
	 * from the table's file name if not yet open, because leaves get storage columns from the
	 * table.
	 */
	protected void divide() throws Exception {
		memData.sort("o");
		if (null == table.getBlockFile()) {
			table.initByFile(table.strFileName, true);
		}
		divide(memData);
	}

	/**
	 * Cuts the sorted sequence into DMBGSegments of 1-based positions, then builds the tree over
	 * them. A run of one value at least getMaxSeqSize() / 100 long becomes its own segment, with
	 * the mixed records before it closed as another. Example with size 1000, so a run needs 10:
	 * three distinct values, twelve copies of one value, then another value give segments 1-3 and
	 * 4-15 when position 16 is reached.
	 */
	protected void divide(Sequence seq) throws Exception {
		ArrayList<DMBGSegment> seqList = new ArrayList<DMBGSegment>();
		int count = 0, repeatCount = 0, start = 1;
		DMBGObject objCmp = (DMBGObject) seq.get(1);
		for (int i = 1; i <= seq.length(); i++) {
			DMBGObject obj = (DMBGObject) seq.get(i);
			if (0 != obj.compare(objCmp)) {
				if (repeatCount >= getMaxSeqSize() / 100) {
					if (count != repeatCount) {
						DMBGSegment node = new DMBGSegment();
						node.start = start;
						node.count = count - repeatCount;
						node.end = start + node.count -1;
						seqList.add(node);						
					}
					DMBGSegment node = new DMBGSegment();
					node.start = i - repeatCount;
					node.count = repeatCount;
					node.end = node.start + node.count -1;
					seqList.add(node);
					count = 0;
					start = i;
				}
				else if (count >= getMaxSeqSize()) {
					DMBGSegment node = new DMBGSegment();
					node.start = start;
					node.count = count;
					node.end = start + node.count -1;
					seqList.add(node);
					// Trailing run: start is counted back from the end of the 1-based sequence, so
					// a run of 5 in a 20-item list starts at 16 here.
					count = 0;
					start = i;
				}
				count++;
				// The differing object starts a new run of length 1 and counts toward the open
				// segment.
				repeatCount = 1;
				objCmp = obj;
			} else {
				repeatCount++;
				count++;
			}
		}
		
		// The last run gets the same rule after the loop; otherwise the remaining records close
		// the final segment.
		if (repeatCount >= getMaxSeqSize() / 100) {
			if (count != repeatCount) {
				DMBGSegment node = new DMBGSegment();
				node.start = start;
				node.count = count - repeatCount;
				node.end = start + node.count -1;
				seqList.add(node);						
			}
			DMBGSegment node = new DMBGSegment();
			node.start = seq.length() - repeatCount + 1;
			node.count = repeatCount;
			node.end = node.start + node.count -1;
			seqList.add(node);
		}
		else {
			DMBGSegment node = new DMBGSegment();
			node.start = start;
			node.count = count;
			node.end = start + node.count -1;
			seqList.add(node);
		}
		root = new DMBGNode();
		// total is memData's length, which equals seq here because both callers set memData to the
		// sequence first.
		divide(root, seq, seqList, 0, seqList.size() - 1, memData.length());
	}

	/**
	 * Builds the subtree over segments start..end holding total records. A single segment becomes
	 * a leaf: if its first and last objects compare equal it is kept only as mid and count, else
	 * its records go to a new table column and the writer is left open. Otherwise segments are
	 * added until half of total is reached; those go left, the rest right. mid is the first object
	 * of the right side.
	 */
	protected void divide(DMBGNode node, Sequence seq, ArrayList<DMBGSegment> list, int start, int end, int total)
			throws Exception {
		int i = 0;
		DMBGSegment seqStart = list.get(start);
		DMBGSegment seqEnd = list.get(end);
		if (start == end) {
			DMBGObject objStart = (DMBGObject) seq.get(seqStart.start);
			DMBGObject objEnd = (DMBGObject) seq.get(seqStart.end);
			if (0 == objStart.compare(objEnd)) {
				node.mid = (DMBGObject) seq.get(seqStart.start);
				node.count = seqStart.end - seqStart.start + 1;
			} else {
				node.column = table.addColumn();
				node.table = table;
				node.writer = new DMDataColWriter(node.column);
				node.count = addData(node.writer, seq, seqStart.start, seqEnd.end);
			}
			node.table = table;
			node.vcolumn = this;
			return;
		}
		int count = 0, nodeCount = 0;
		for (i = start; i <= end; i++) {
			nodeCount = list.get(i).count;
			count += nodeCount;
			if (count < total / 2)
				continue;
			// When half is only reached at the last segment, that segment goes right alone so the
			// right side is never empty.
			if (i == end) {
				node.right = new DMBGNode();
				divide(node.right, seq, list, end, end, nodeCount);
				node.left = new DMBGNode();
				divide(node.left, seq, list, start, end - 1, total - nodeCount);
				node.mid = (DMBGObject) seq.get(list.get(i).start);
			} else {
				node.left = new DMBGNode();
				node.right = new DMBGNode();
				divide(node.left, seq, list, start, i, count);
				divide(node.right, seq, list, i + 1, end, total - count);
				node.mid = (DMBGObject) seq.get(list.get(i + 1).start);
			}
			node.count = total;
			node.table = table;						
			break;
		}
	}

	/**
	 * Saves 1-based positions start..end inclusive and returns how many were written, e.g. 4..9
	 * gives 6.
	 */
	protected int addData(DMDataColWriter writer, Sequence seq, int start, int end) throws IOException, Exception {
		for (int i = start; i <= end; i++) {
			DMBGObject obj = (DMBGObject) seq.get(i);
			obj.save(writer);
		}
		return end - start + 1;
	}

	/**
	 * Only affects later buffering and divide calls; an existing tree is left as it is.
	 */
	public void setMaxSeqSize(int size) {
		max_seq_size = size;
	}

	public int getMaxSeqSize() {
		return max_seq_size;
	}
}
