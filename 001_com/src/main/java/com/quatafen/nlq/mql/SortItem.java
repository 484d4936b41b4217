/*
 * Pairs a sort expression with an optional order word; DQL output appends the word after a space
 * only when it is present.
 */
package com.quatafen.nlq.mql;

class SortItem {
	public static final int ASC = 1;
	public static final int DESC = -1;
	
	private INode sortExp;//排序表达式
	private String order;//升序/降序
	
	public SortItem(INode sortExp, String order) {
		this.sortExp = sortExp;
		this.order = order;
	}
	
	public INode getSortExp() {
		return sortExp;
	}

	public void setSortExp(INode sortExp) {
		 this.sortExp = sortExp;
	}

	public void toDQL(StringBuffer out) {
		sortExp.toDQL(out);
		if (order != null) {
			out.append(' ');
			out.append(order);
		}
	}
	
	public boolean isAsc() {
		// Null, or ASC in any case, is ascending; any other word counts as descending.
		if (order == null || order.equalsIgnoreCase("ASC")) {
			return true;
		} else {
			return false;
		}
	}

}
