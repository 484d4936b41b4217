// Stand-in for the missing IDE framework: a list of (code, display) pairs; data holds the displays.
package com.quatafen.ide.common.swing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;

public class JListEx extends JList<Object> {
	private static final long serialVersionUID = 1L;

	/** The shown items. */
	public DefaultListModel<Object> data = new DefaultListModel<Object>();
	/** Codes by shown item; an item added to data directly is its own code. */
	private List<Object> codes = new ArrayList<Object>();

	public JListEx() {
		setModel(data);
	}

	private Object codeAt(int i) {
		Object disp = data.getElementAt(i);
		if (i < codes.size() && codes.get(i) != null) {
			return codes.get(i);
		}
		return disp;
	}

	private void syncCodes() {
		while (codes.size() < data.size()) {
			codes.add(null);
		}
		while (codes.size() > data.size()) {
			codes.remove(codes.size() - 1);
		}
	}

	public void setListData(Object[] items) {
		data.removeAllElements();
		codes.clear();
		if (items != null) {
			for (Object o : items) {
				data.addElement(o);
				codes.add(o);
			}
		}
	}

	public void setListData(List<?> items) {
		setListData(items == null ? null : items.toArray());
	}

	public void x_setData(List codeList, List dispList) {
		data.removeAllElements();
		codes.clear();
		int n = codeList == null ? 0 : codeList.size();
		for (int i = 0; i < n; i++) {
			codes.add(codeList.get(i));
			data.addElement(dispList != null && i < dispList.size() ? dispList.get(i) : codeList.get(i));
		}
	}

	public void x_addElement(Object code, String disp) {
		syncCodes();
		data.addElement(disp);
		codes.add(code);
	}

	public void x_removeElement(int index) {
		syncCodes();
		data.remove(index);
		codes.remove(index);
	}

	public void x_removeAllElements() {
		data.removeAllElements();
		codes.clear();
	}

	public void x_removeSelectedItems() {
		syncCodes();
		int[] idx = getSelectedIndices();
		for (int i = idx.length - 1; i >= 0; i--) {
			data.remove(idx[i]);
			codes.remove(idx[i]);
		}
	}

	public void removeSelectedItems() {
		x_removeSelectedItems();
	}

	/**
	 * The code of the item shown as disp, or disp when there is none.
	 */
	public Object x_getCodeItem(String disp) {
		syncCodes();
		for (int i = 0; i < data.size(); i++) {
			Object d = data.getElementAt(i);
			if (d != null && d.toString().equals(disp)) {
				return codeAt(i);
			}
		}
		return disp;
	}

	/**
	 * Moves the item one place up (or down) with its code.
	 */
	public void x_shiftElement(int index, boolean isUp) {
		syncCodes();
		int to = isUp ? index - 1 : index + 1;
		if (index < 0 || index >= data.size() || to < 0 || to >= data.size()) {
			return;
		}
		Object d = data.getElementAt(index);
		Object c = codes.get(index);
		data.remove(index);
		codes.remove(index);
		data.add(to, d);
		codes.add(to, c);
		setSelectedIndex(to);
	}

	/**
	 * Sorts the items by display, ascending or descending; ignoreCase compares letters
	 * regardless of case.
	 */
	public void x_sort(final boolean ascending, final boolean ignoreCase) {
		syncCodes();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			order.add(i);
		}
		final List<Object> disps = new ArrayList<Object>();
		for (int i = 0; i < data.size(); i++) {
			disps.add(data.getElementAt(i));
		}
		Collections.sort(order, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				String s1 = String.valueOf(disps.get(a));
				String s2 = String.valueOf(disps.get(b));
				int r = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
				return ascending ? r : -r;
			}
		});
		List<Object> newCodes = new ArrayList<Object>();
		data.removeAllElements();
		List<Object> oldCodes = codes;
		for (int i : order) {
			data.addElement(disps.get(i));
			newCodes.add(oldCodes.get(i));
		}
		codes = newCodes;
	}

	/**
	 * The selected displays separated by commas, or null when none is selected.
	 */
	public String getSelectedItems() {
		List<Object> sel = getSelectedValuesList();
		if (sel.isEmpty()) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < sel.size(); i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(sel.get(i));
		}
		return sb.toString();
	}

	public String selectedItems() {
		return getSelectedItems();
	}
}
